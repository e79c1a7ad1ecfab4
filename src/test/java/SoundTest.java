import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import org.junit.Test;

/**
 * Music with sound on: Effects plays one track at a time through one Player. The device's player
 * is stood in for here by one that keeps a given state, and whose start may fail.
 */
public class SoundTest {
    /** A player in the given state that notes the calls it gets; startFails makes start throw. */
    private static Player player(int state, boolean startFails, List<String> calls) {
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, m, args) -> {
                    calls.add(m.getName());
                    if (m.getName().equals("start") && startFails) {
                        throw new MediaException("busy");
                    }
                    if (m.getName().equals("getState")) {
                        return state;
                    }
                    return m.getReturnType() == long.class ? (Object) 0L : null;
                });
    }

    @Test
    public void aTrackThatEndedOrFailedToStartIsStartedAnew() {
        Emulator.toMainMenu();
        final boolean sound = (Boolean) Emulator.get("soundOn");
        Emulator.onEventThread(() -> {
            Emulator.set("soundOn", true);
            try {
                Emulator.callStatic("Effects", "loadTrack", 5);
                // track 5 has played to its end: the player is kept, back in PREFETCHED (300)
                List<String> calls = new ArrayList<>();
                Player ended = player(300, false, calls);
                Emulator.setStatic("Effects", "player", ended);
                Emulator.setStatic("Effects", "currentTrack", 5);
                Emulator.callStatic("Effects", "playTrack", 5, true);
                assertTrue("the ended player closed: " + calls, calls.contains("close"));
                assertNotSame(ended, Emulator.getStatic("Effects", "player"));
                assertEquals(5, Emulator.getStatic("Effects", "currentTrack"));

                // a player whose start fails, with no track current, is let go
                Emulator.callStatic("Effects", "stopPlayer");
                List<String> failed = new ArrayList<>();
                Emulator.setStatic("Effects", "player", player(300, true, failed));
                Emulator.callStatic("Effects", "playTrack", 2, false);
                assertTrue("the failed player closed: " + failed, failed.contains("close"));
                assertNull(Emulator.getStatic("Effects", "player"));
            } finally {
                Emulator.callStatic("Effects", "stopPlayer");
                Emulator.setStatic("Effects", "player", null);
                Emulator.set("soundOn", sound);
            }
        });
    }
}
