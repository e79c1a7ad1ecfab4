/*
 * Opens the help pages from the main menu, turns them with right (-5) and left (-2), backs out
 * twice with -21, then opens the credits, waits for scrollY to fall and backs out again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Help pages and credits from the main menu, and back. */
public class HelpCreditsTest {
    /**
     * Presses a key, waits for the given screenId, then lets two frames run before the next input.
     */
    private static void key(int code, String what, int screenId) {
        Emulator.press(code);
        Emulator.waitFor(what, () -> Emulator.getInt("screenId") == screenId);
        Emulator.frames(2);
    }

    private static void page(int code, int page) {
        Emulator.press(code);
        Emulator.waitFor("help page " + (page + 1), () -> Emulator.getInt("menuCursor") == page);
        Emulator.frames(2);
    }

    @Test
    public void helpPagesTurnCreditsScrollAndBothGoBack() {
        Emulator.toMainMenu();
        // Without portal items each later main-menu entry moves up one place: help is entry 6 with
        // them and 5 without, credits 7 or 6.
        final int shift = (Boolean) Emulator.get("hasPortalItems") ? 0 : -1;
        Emulator.frames(2);
        Emulator.choose(6 + shift);
        Emulator.waitFor("the help menu", () -> Emulator.getInt("screenId") == 44);
        Emulator.frames(2);
        Emulator.choose(0);
        Emulator.waitFor("the help pages", () -> Emulator.getInt("screenId") == 26);
        Emulator.frames(2);
        page(-5, 1);
        page(-2, 0);
        page(-2, 5); // back from the first page wraps to the last of six
        key(-21, "the help menu", 44);
        key(-21, "the main menu", 3);

        Emulator.choose(7 + shift);
        Emulator.waitFor("the credits", () -> Emulator.getInt("screenId") == 25);
        Emulator.frames(2);
        final int y = Emulator.getInt("scrollY");
        Emulator.waitFor("the credits to scroll up", () -> Emulator.getInt("scrollY") < y);
        key(-21, "the main menu", 3);
        assertEquals(28, Emulator.getInt("currentScreen"));
    }
}
