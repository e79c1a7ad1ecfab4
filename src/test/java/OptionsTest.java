import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Options from the main menu, kept in the record stores over the menu's exit and a new start. */
public class OptionsTest {
    @Test
    public void optionsSetBeforeExitAreRestoredOnTheNextStart() {
        Emulator.toMainMenu();
        Emulator.keepingSaveData(() -> {
            byte[] save = (byte[]) Emulator.get("saveData");
            final int replays = save[2];
            final int vibration = save[5];
            final int shift = (Boolean) Emulator.get("hasPortalItems") ? 0 : -1;
            Emulator.frames(2);
            Emulator.choose(5 + shift);
            Emulator.waitFor("the options", () -> Emulator.getInt("screenId") == 36);
            Emulator.frames(2);
            Emulator.press(-20);
            Emulator.waitFor("replays changed", () -> save[2] == 1 - replays);
            Emulator.choose(1); // sound
            Emulator.waitFor("sound on", () -> (Boolean) Emulator.get("soundOn"));
            // a sound or vibration toggle locks the next one for 10 frames, painted ones (a sound
            // starting can hold a paint over several frames)
            Emulator.waitFor("the toggle lock to end", () -> Emulator.getInt("cooldown") < 0);
            Emulator.choose(2); // vibration
            Emulator.waitFor("vibration changed", () -> save[5] == 1 - vibration);

            // back saves; then exit and "yes" end the MIDlet (destroyApp, notifyDestroyed)
            Emulator.press(-21);
            Emulator.waitFor("the main menu", () -> Emulator.getInt("screenId") == 3);
            Emulator.frames(2);
            Emulator.choose(8 + shift);
            Emulator.waitFor("exit to ask first", () -> Emulator.getInt("currentScreen") == 3);
            Emulator.press(-22);
            Emulator.waitForEnd();

            Emulator.restart();
            byte[] restored = (byte[]) Emulator.get("saveData");
            assertEquals("replays restored", 1 - replays, restored[2]);
            assertEquals("vibration restored", 1 - vibration, restored[5]);
            assertFalse("sound is asked at every start", (Boolean) Emulator.get("soundOn"));
            assertNull("with sound off no music starts", Emulator.getStatic("Effects", "player"));
        });
    }
}
