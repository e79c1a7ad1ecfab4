import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The more-games portal with the shipped JAD's promotions: open it from the main menu, leave it,
 * open it again, browse, and choose an entry: its URL goes to platformRequest and the game quits.
 */
public class PortalTest {
    private static void key(int code, String what, java.util.function.BooleanSupplier done) {
        Emulator.press(code);
        Emulator.waitFor(what, done);
        Emulator.frames(2);
    }

    private static void open() {
        Emulator.choose(4); // "More games" is item 4 while the portal has entries
        Emulator.waitFor("the portal's pages", () -> Emulator.getInt("screenId") == 31 && Emulator.getInt("phase") == 1);
        Emulator.frames(2);
    }

    @Test
    public void chosenEntryGoesToPlatformRequest() {
        Emulator.toMainMenu();
        if (Emulator.midlet().getAppProperty("URL-PR1") == null) {
            Emulator.restart(); // started without the JAD: start again as the start command does
        }
        assertEquals("3 promotions, the demo, 2 lists", 6, Emulator.getInt("itemCount"));
        Emulator.frames(2);
        open();
        key(-21, "the main menu", () -> Emulator.getInt("screenId") == 3);
        open();
        assertEquals(0, Emulator.getInt("currentItem"));
        key(-2, "the last page", () -> Emulator.getInt("currentItem") == 6 && Emulator.getInt("phase") == 1);
        key(-2, "the first list", () -> Emulator.getInt("currentItem") == 5 && Emulator.getInt("phase") == 1);
        key(-6, "the list's second row", () -> Emulator.getInt("selectedRow") == 1);
        Emulator.platformRequests.clear();
        Emulator.press(-20);
        Emulator.waitForEnd();
        Emulator.waitFor("platformRequest", () -> !Emulator.platformRequests.isEmpty());
        assertEquals("http://localhost/kbpb/new/2", Emulator.platformRequests.get(0));
        Emulator.restart();
    }
}
