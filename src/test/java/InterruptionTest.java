/*
 * One test drives the whole path with two helpers: interrupt puts a Form over the game and
 * restores it after a check, and key presses a key and waits for a condition. It checks that
 * loadStep stays fixed across 20 hidden frames, that the match returns with screenId 33 and
 * currentScreen 22, that the options report currentScreen 5, and that fire flips the replays byte
 * before the match is quit.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.Test;

/**
 * The phone hides the game (a call): loading waits, and a running match comes back on the pause
 * menu. From there the options open and close, and the match is left for the main menu.
 */
public class InterruptionTest {
    /**
     * Captures the shown Displayable first so that the same object is set back after the
     * hidden-time check runs.
     */
    private static void interrupt(Runnable whileHidden) {
        final Displayable game = Emulator.currentDisplayable();
        Emulator.onEventThread(() -> Display.getDisplay(Emulator.midlet()).setCurrent(new Form("Call")));
        Emulator.waitFor("the game hidden", () -> (Boolean) Emulator.get("canvasHidden"));
        whileHidden.run();
        Emulator.onEventThread(() -> Display.getDisplay(Emulator.midlet()).setCurrent(game));
    }

    private static void key(int code, String what, java.util.function.BooleanSupplier done) {
        Emulator.press(code);
        Emulator.waitFor(what, done);
        Emulator.frames(2);
    }

    @Test
    public void hiddenLoadingWaitsAndHiddenMatchComesBackPaused() {
        Emulator.toMainMenu();
        Emulator.keepingSaveData(() -> {
            Emulator.frames(2);
            Emulator.choose(0); // quick match
            // The tutorial offer (21) may or may not come first, so either it or loading (4) ends
            // the wait.
            Emulator.waitFor("the tutorial offer or loading", 20000,
                    () -> Emulator.getInt("screenId") == 21 || Emulator.getInt("screenId") == 4);
            Emulator.frames(2);
            if (Emulator.getInt("screenId") == 21) {
                key(-21, "loading", () -> Emulator.getInt("screenId") == 4); // no tutorial
            }
            interrupt(() -> {
                int step = Emulator.getInt("loadStep");
                Emulator.frames(20);
                assertEquals("loading waits while hidden", step, Emulator.getInt("loadStep"));
            });
            // Each poll presses fire only while screenId is not yet 5, however many screens come
            // in between.
            Emulator.waitFor("loading to finish", 30000, () -> {
                if (Emulator.getInt("screenId") != 5) {
                    Emulator.press(-20); // past the loading hint and the line-up
                    Emulator.frames(3);
                }
                return Emulator.getInt("screenId") == 5;
            });
            Emulator.frames(10);
            interrupt(() -> Emulator.frames(5));
            Emulator.waitFor("the pause menu", () -> Emulator.getInt("screenId") == 33);
            assertEquals(22, Emulator.getInt("currentScreen"));
            Emulator.frames(2);

            Emulator.choose(4); // options, as from the main menu
            Emulator.waitFor("the options", () -> Emulator.getInt("screenId") == 36);
            assertEquals(5, Emulator.getInt("currentScreen"));
            Emulator.frames(2);
            final byte[] save = (byte[]) Emulator.get("saveData");
            final int replays = save[2];
            // Replays is 0 or 1, so fire flips it: from 0 the wait needs save[2] to become 1, and
            // from 1 to become 0.
            key(-20, "replays changed", () -> save[2] == 1 - replays);
            key(-21, "the pause menu", () -> Emulator.getInt("screenId") == 33);

            Emulator.choose(5); // quit the match
            Emulator.waitFor("the quit question", () -> Emulator.getInt("currentScreen") == 17);
            Emulator.frames(2);
            // -22 answers the quit question, which leads back to the main menu.
            Emulator.press(-22);
            Emulator.waitFor("the main menu", 20000, () -> Emulator.getInt("screenId") == 3);
            Emulator.frames(2);
        });
    }
}
