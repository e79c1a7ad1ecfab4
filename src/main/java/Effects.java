/*
 * Plays MIDI tracks from byte arrays through one shared MMAPI Player, and loads those arrays on
 * demand from one packed resource. loadTrack reads an index of big-endian end offsets once, then
 * reads the data only forward, skipping the bytes of earlier tracks; resetTracks must allocate
 * trackData before any track is loaded. playTrack builds a player from a loaded track, registers
 * GameCanvas.soundManager on it, starts it and records currentTrack. stopPlayer tears that player
 * down, and playerUpdate releases it when a non-looping track ends. All state is static and
 * shared: player, currentTrack, trackData and the loading cursor fields.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class Effects implements PlayerListener  {

    public final void playerUpdate(Player source, String event, Object obj) {
        try {
            // Only end-of-media and error of the current player release it; every other event,
            // and a late one from a player already replaced, leaves it as it is.
            if (source != Effects.player || event != PlayerListener.END_OF_MEDIA && !event.equals(PlayerListener.ERROR)) {
                return;
            }
            
            // Looping tracks and tracks 5 and 6 are not released when they end
            if (Effects.currentTrack == 5 || Effects.currentTrack == 6 ||
                    Effects.currentTrack == 0  || Effects.currentTrack == 1) {
                return;
            }
            
            // stopPlayer resets currentTrack only when it gets past its guard, so the next line
            // also covers its early return, for example while sound is off.
            Effects.stopPlayer();
            Effects.currentTrack = -1;
        } catch (Exception ex) {
        }
    }

    /**
     * Each entry of these lists is a track number from 0 to 10, an index into trackData.
     */
    static final int[] bootTracks = new int[] {
        2, 7, 10
    };
    static final int[] matchTracks = new int[] {
        3, 4, 5, 6, 8, 
        9, 10
    };
    static final int[] contestTracks = new int[] {
        0, 2, 3, 4, 10
    }; 
    static final int[] trainingTracks = new int[] {
        1, 2, 3, 4, 10
    };
    /**
     * -1 means no track; playTrack sets a track number only after start() succeeds.
     */
    public static int currentTrack = -1;
    public static Player player;
    public static byte[][] trackData = null;
    public static boolean titleMusicStarted = false;
    
    static {
        int[] order = new int[] {
            0, 0, 1, 0, 2,
            0, 3, 0, 4, 0, 
            5, 0, 6, 0, 7, 
            0, 8, 0, 10, 0, 
            9, 0, -1, 0
        };
    }
    
    /**
     * Makes one slot for each track number from 0 to 10. loadTrack fills the slots, and playTrack
     * treats a null slot as not loaded.
     */
    public static void resetTracks() {
        Effects.player = null;
        Effects.trackData = new byte[11][];
    }
    
    /**
     * Keeps the array but empties every slot, so playTrack skips every track until loadTrack fills
     * it again.
     */
    public static void releaseTracks() {
        for (int i = 0; i < 11; i ++) {
            if (Effects.trackData == null) {
                break;                
            }

            Effects.trackData[i] = null;
        }
        
        Effects.player = null;
    }
    
    /**
     * Starts a track unless it is already running. Nothing plays while soundOn is false, or
     * when the track's bytes have not been loaded.
     */
    static void playTrack(int trackIndex, boolean repeat) {
        boolean inPlayback = false;
        if (Effects.player != null && Effects.currentTrack >= 0) {
            inPlayback = true;
        }   
        
        if (trackIndex > -1 && GameCanvas.soundOn) {
            if (Effects.trackData == null || Effects.trackData[trackIndex] != null) {
                // currentPlayerState is Player.STARTED only while a track is actually playing.
                int currentPlayerState = 0;
                
                if (inPlayback) {
                    currentPlayerState = Effects.player.getState();
                }
                
                // For tracks 0 and 1 this stops a call that would restart the same looping track
                // while it is still playing.
                if ((trackIndex != 1 && trackIndex != 0) || Effects.currentTrack != trackIndex || 
                        (Effects.player == null || currentPlayerState != Player.STARTED)) {
                    // Track 10 plays only while GameCanvas.screenId is 36, and any other screen
                    // ignores it.
                    if (trackIndex != 10 || GameCanvas.screenId == 36) {
                        // The current track is left running if it is already STARTED; any other
                        // case stops the old player first and starts this track.
                        if (Effects.player == null || currentPlayerState != Player.STARTED || Effects.currentTrack != trackIndex) {
                            // play midi
                            Effects.stopPlayer();
                            
                            try {
                                // Tracks 0 and 1 always loop, whatever the caller passed.
                                if (trackIndex == 1 || trackIndex == 0) {
                                    repeat = true;
                                }
                                
                                // A new player is built from the track's bytes only when
                                // stopPlayer has cleared the old one.
                                if (Effects.player == null) {
                                    ByteArrayInputStream soundDataStream = new ByteArrayInputStream(Effects.trackData[trackIndex]);
                                    Effects.player = Manager.createPlayer(soundDataStream, "audio/midi");
                                }
                                
                                if (Effects.player != null) {
                                    Effects.player.addPlayerListener(GameCanvas.soundManager);
                                    if (repeat) {
                                        // MMAPI counts every play, so a loop count of 30 plays the
                                        // track 30 times and then ends.
                                        Effects.player.setLoopCount(30);
                                    }
                                    
                                    Effects.player.start();
                                    Effects.currentTrack = trackIndex;
                                }
                            } catch (Exception ex) {
                                // Tears down a player that failed to start, so the next call
                                // builds a new one (stopPlayer acts only on a current track).
                                Effects.currentTrack = trackIndex;
                                Effects.stopPlayer();
                                Effects.currentTrack = -1;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Tears the player down along the MIDP state order: stop takes STARTED to PREFETCHED,
     * deallocate frees resources from there, then close. The yields give the player's thread time
     * to finish each change. An early return leaves currentTrack untouched.
     */
    static void stopPlayer() {
        if (!GameCanvas.soundOn || Effects.currentTrack <= -1 || Effects.player == null) {
            return;
        }
        
        try {
            // The listener is removed before stopping, so events raised during teardown do not
            // reach playerUpdate.
            Effects.player.removePlayerListener(GameCanvas.soundManager);
            
            if (Effects.player != null) {
                if (Effects.player.getState() == Player.STARTED) {
                    Effects.player.stop();
                }
                
                if (Effects.player.getState() != Player.PREFETCHED) {
                    Thread.yield();
                }

                // deallocate is called only from PREFETCHED; if the player never reached it, the
                // code goes straight to close.
                if (Effects.player.getState() == Player.PREFETCHED) {
                    Effects.player.deallocate();
                    Thread.yield();
                }
                
                Effects.player.close();
                Effects.player = null;
                Effects.currentTrack = -1;
            }
        } catch (Exception ex) {                         
        }
        
        // currentTrack is cleared even when teardown threw, though player may then still be set.
        Effects.currentTrack = -1;
    }
    
    /**
     * Asks for no repeat, but tracks 0 and 1 still loop because playTrack forces repeat for them.
     */
    static void playOnce(int trackIndex) {
        Effects.playTrack(trackIndex, false);
    }
    
    static void stopIfActive() {
        if (GameCanvas.soundOn) {
            Effects.stopPlayer();
        }
    }

    public static void loadTrack(int trackIndex) {
        try {
            if (Effects.indexTable == null) {
                try {                
                    // index table
                    Effects.dataStream = GameCanvas.openResource("/s_g.bin");
                    Effects.entryCount = Effects.dataStream.readUnsignedShort();
                    Effects.indexTable = new byte[(Effects.entryCount * 4)];
                    Effects.dataStream.readFully(Effects.indexTable);
                    Effects.loadedIndex = -1;
                } catch (Exception ex) {
                }
            }
            
            // Each index entry k holds the end offset of track k, so track k spans from entry k-1
            // (0 for track 0) to entry k. For example, with loadedIndex -1 and trackIndex 2, the
            // loop skips entry 0 bytes, then entry 1 minus entry 0 bytes, leaving loadedIndex 1;
            // it then reads entry 2 minus entry 1 bytes.
            int i = 0;
            if (Effects.trackData[trackIndex] == null) { 
                // skip the data of the tracks before the requested one
                while ((trackIndex - 1) > Effects.loadedIndex) {
                    int offset = 0;
                    if (Effects.loadedIndex >= 0) {
                        offset = GameCanvas.readIntBE(Effects.indexTable, Effects.loadedIndex * 4);
                    }
                    
                    // entryCount is reused here as the byte length of the track being skipped.
                    Effects.entryCount = GameCanvas.readIntBE(Effects.indexTable, (Effects.loadedIndex + 1) * 4) - offset;
                    Effects.dataStream.skip(Effects.entryCount);
                    Effects.loadedIndex++;
                }
                
                if (Effects.loadedIndex >= 0) {
                    i = GameCanvas.readIntBE(Effects.indexTable, Effects.loadedIndex * 4);
                }
                
                Effects.entryCount = GameCanvas.readIntBE(Effects.indexTable, trackIndex * 4) - i;
                Effects.trackData[trackIndex] = new byte[Effects.entryCount];
                Effects.dataStream.readFully(Effects.trackData[trackIndex]);
                Effects.loadedIndex = trackIndex;
            }
            
            // Loading track 10 closes the stream and drops the index. A later call reopens the
            // resource and starts reading again from the first track.
            if (trackIndex == 10) {
                Effects.dataStream.close();
                Effects.indexTable = null;
                Effects.dataStream = null;
            }
            GameCanvas.yieldThread();
        } catch (Exception ex) {
        }
    }
    
    static DataInputStream dataStream;
    /**
     * Holds the index entry count just after the table is opened, then the byte length of the last
     * track skipped or read.
     */
    static int entryCount;
    static byte[] indexTable;
    /**
     * Reset to -1 when the index is read, meaning no track data has been consumed yet; after that
     * it is the last track whose bytes the stream has passed.
     */
    static int loadedIndex = 0;
}
