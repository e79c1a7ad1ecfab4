import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Runs first (alphabetical order): boot, sound prompt, splash, main menu. */
public class BootTest {
    @Test
    public void bootsThroughSoundPromptAndSplashToMainMenu() {
        Emulator.toMainMenu();
        // "no" at the prompt leaves sound off; the main menu runs its own script
        assertFalse((Boolean) Emulator.get("soundOn"));
        assertEquals(28, Emulator.getInt("currentScreen"));
        String[] strings = (String[]) Emulator.get("stringTable");
        assertEquals(406, strings.length);
    }
}
