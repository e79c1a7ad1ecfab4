import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Tutorials: from the help menu back to the tutorial list, and the one offered before a first
 * match, which gives the match back when it is skipped.
 */
public class TutorialTest {
    private static int i(String name) {
        return Emulator.getInt(name);
    }

    /** Waits for the end of loading and starts the tutorial or match. */
    private static void loaded() {
        Emulator.waitFor("loading", () -> i("screenId") == 4);
        Emulator.waitFor("loading to end", 30000, () -> i("loopIndex") >= 26);
        SeasonTest.pressUntil(-20, "the court", () -> i("screenId") != 4);
    }

    @Test
    public void aTutorialFromTheHelpMenuEndsOnTheTutorialList() {
        Emulator.toMainMenu();
        Emulator.frames(2);
        Emulator.choose((Boolean) Emulator.get("canContinue") ? 6 : 5);
        Emulator.waitFor("the help menu", () -> i("screenId") == 44);
        Emulator.frames(2);
        Emulator.choose(1);
        Emulator.waitFor("the tutorials", () -> i("screenId") == 42);
        Emulator.frames(2);
        Emulator.press(-20); // the first: teams 0 and 1
        loaded();
        assertEquals(32, i("gameMode"));
        Emulator.waitFor("the first prompt", () -> i("bonusTurns") == 1);
        SeasonTest.pressUntil(-20, "the next step", () -> i("bonusTurns") == 2);
        // The later steps need the match's own play; the last step is entered as step 10 does.
        Emulator.onEventThread(() -> {
            Emulator.call(null, "applyCommand", 11, 0);
            Emulator.call(null, "setScreen", 24, 0);
        });
        Emulator.waitFor("the closing text", () -> (Boolean) Emulator.get("confirmed"));
        SeasonTest.pressUntil(-20, "the way back", () -> i("screenId") != 5);
        Emulator.waitFor("the tutorial list", 20000, () -> i("screenId") == 42);
        SeasonTest.pressUntil(-21, "the help menu", () -> i("screenId") == 44);
        SeasonTest.pressUntil(-21, "the main menu", () -> i("screenId") == 3);
    }

    @Test
    public void theTutorialOfferedBeforeAFirstMatchGivesTheMatchBack() {
        Emulator.toMainMenu();
        Emulator.keepingSaveData(() -> {
            Emulator.onEventThread(() -> ((byte[]) Emulator.get("saveData"))[7] = 0);
            Emulator.frames(2);
            Emulator.choose(0); // quick match
            Emulator.waitFor("the offer", () -> i("screenId") == 21);
            final int home = i("leftCursor");
            final int away = i("opponent");
            SeasonTest.pressUntil(-20, "the tutorial", () -> i("gameMode") == 32);
            assertEquals("the match kept aside", 2, i("bonusTimer"));
            loaded();
            Emulator.waitFor("the first prompt", () -> i("bonusTurns") == 1);
            SeasonTest.pressUntil(-21, "the match to load", () -> i("screenId") == 4);
            assertEquals(2, i("gameMode"));
            assertEquals(home, i("leftCursor"));
            assertEquals(away, i("opponent"));
            loaded();
            Emulator.waitFor("the line-up", () -> i("screenId") == 35);
            SeasonTest.pressUntil(-22, "the match", () -> i("screenId") == 5);
            SeasonTest.pressUntil(-22, "the pause menu", () -> i("screenId") == 33);
            Emulator.choose(5);
            SeasonTest.pressUntil(-22, "the way out", () -> i("screenId") == 8);
            Emulator.waitFor("the main menu", 20000, () -> i("screenId") == 3);
        });
    }
}
