/*
 * Runs loading steps on a background thread and plays music. The thread calls
 * GameCanvas.runLoadingStep while the game state is 4 and otherwise yields, pausing fadeOffset ms
 * between passes. Track bytes come from the resource "/s_g.bin" through loadTrack into trackData.
 * play builds a Player from those bytes, and playerUpdate stops it on end of media or error. Every
 * play and stop call does nothing unless GameCanvas.exitRequested2 is set.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class ScreenManager extends java.lang.Thread implements PlayerListener {
    private static Player player;
    /**
     * Holds pairs of (track id, format): 1 is WAV, 2 is AMR and anything else is MIDI, read by
     * createPlayer at index trackId * 2 + 1.
     */
    static final int[]  trackInfo       = new int[]{
            0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10, 0, 11, 1, 12, 1, 13, 0, 14, 0, 15, 0, 16, 1, 17, 0, 18, 0, 19, 1, 20, 0, 21, 0, 22, 0, 23, 0
    };
    private static int[]        shortTrackList     = new int[]{9, 15, 2};
    private static int[]        fullTrackList      = new int[]{3, 4, 6, 2, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23};
    private static int[]        trackListFromZero  = new int[]{0, 3, 4, 2, 15};
    private static int[]        trackListFromOne   = new int[]{1, 3, 4, 2, 15};
    public static int           currentTrack    = -1;
    public static byte[][]      trackData;
    public static boolean       running      = true;

    @Override
    public final void playerUpdate(Player p, String event, Object evtData) {
        try {
            // Stopping resets currentTrack to -1, so a later play() of the same track starts it
            // again. A looping player posts end-of-media at the end of every pass but stays
            // started until its last one.
            if (event == PlayerListener.END_OF_MEDIA && p.getState() != Player.STARTED || event.equals(PlayerListener.ERROR)) {
                stopPlayer();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public final synchronized void run() {
        while (running) {
            if (GameCanvas.gameState == 4) {
                GameCanvas.runLoadingStep();
            } else {
                Thread.yield();
            }
            try {
                Thread.sleep(GameCanvas.fadeOffset);
            } catch (Exception e) {
            }
        }
    }

    static void play(int trackId, boolean loop) {
        // tracks 10, 18 and 20 are never played
        if (GameCanvas.exitRequested2 && trackId != -1 && trackId != 18 && trackId != 20 && trackId != 10) {
            // A track that failed to load or was never loaded is skipped silently.
            if (trackData[trackId] == null) {
                return;
            }
            if (GameCanvas.screenWidthCode == 8 || GameCanvas.screenWidthCode == 16) {
                // On screen width codes 8 and 16, tracks 0 and 1 cannot interrupt track 2, and
                // while track 0 or 1 plays only tracks 2, 3 and 4 may replace it.
                if ((trackId == 1 || trackId == 0) && currentTrack == 2) {
                    return;
                }
                if ((currentTrack == 0 || currentTrack == 1) && trackId != 2 && trackId != 4 && trackId != 3) {
                    return;
                }
            }
            // Asking for the track already playing does nothing, so it is not restarted.
            if (currentTrack != trackId) {
                stopPlayer();
                player = createPlayer(trackId);
                if (player != null) {
                    try {
                        player.addPlayerListener(GameCanvas.navigator);
                        if (loop) {
                            // Looping plays the track 30 times rather than indefinitely.
                            player.setLoopCount(30);
                        }
                        player.start();
                        // currentTrack is set only after start succeeds, so a failed start leaves
                        // it at -1.
                        currentTrack = trackId;
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    static void stopPlayer() {
        if (!GameCanvas.exitRequested2) {
            return;
        }

        if (player != null) {
            try {
                // The listener is detached before closing, and close errors are ignored so the
                // state below is still reset.
                player.removePlayerListener(GameCanvas.navigator);
                player.close();
            } catch (Exception e) {
            }
            currentTrack = -1;
            player = null;
        }
    }

    static void play(int trackId) {
        play(trackId, false);
    }

    static void stopIfEnabled() {
        if (!GameCanvas.exitRequested2) {
            return;
        }

        stopPlayer();
    }

    public static void clearTracks() {
        trackData = null;
        // Has 24 slots, one per pair in trackInfo.
        trackData = new byte[24][];
    }

    public static void loadTrack(int trackId) {
        try {
            // Any read failure leaves the slot null, which play then skips.
            trackData[trackId] = GameCanvas.readEntry(GameCanvas.openResource("/s_g.bin"), trackId);
        } catch (Exception e) {
        }
    }

    private static Player createPlayer(int trackId) {
        Player player = null;

        try {
            String mimeType = trackInfo[trackId * 2 + 1] == 1 ? "audio/x-wav" : (trackInfo[trackId * 2 + 1] == 2 ? "audio/amr" : "audio/midi");
            ByteArrayInputStream stream;
            player = Manager.createPlayer(stream = new ByteArrayInputStream(trackData[trackId]), mimeType);
            // Closing the stream right after creation relies on the player already holding the
            // data.
            stream.close();
            try {
                // A failed realize is ignored and the unrealized player is still returned; a
                // failure to create it returns null.
                player.realize();
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
        }
        return player;
    }

}
