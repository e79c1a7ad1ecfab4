import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Tutorials: the basic one played with the keys from the help menu back to the tutorial list,
 * and the one offered before a first match, which gives the match back when it is skipped.
 */
public class TutorialTest {
    private static int i(String name) {
        return Emulator.getInt(name);
    }

    /** Waits for the end of loading and starts the tutorial or match. */
    private static void loaded() {
        Emulator.waitFor("loading", () -> i("screenId") == 4);
        Emulator.waitFor("loading to end", 30000, () -> i("loadStep") >= 26);
        SeasonTest.pressUntil(-20, "the court", () -> i("screenId") != 4);
    }

    private static Object unit(int index) {
        return ((Object[]) Emulator.get("players"))[index];
    }

    /**
     * Plays the basic tutorial's steps with the keys, as its prompts ask, up to its closing text
     * (step 11): cross the centre line, pass, shoot, steal from the player the script holds,
     * shoot again with 0 held, steal again, then the timed 5 for the alley-oop.
     */
    private static void playTheSteps() {
        long end = System.currentTimeMillis() + 240000;
        while (i("tutorialStep") != 11) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the tutorial stalled at step " + i("tutorialStep"));
            }
            int step = i("tutorialStep");
            boolean ready = (Boolean) Emulator.get("ready");
            int holder = Emulator.intField(Emulator.get("board"), "holderIndex");
            if (step == 2) {
                SeasonTest.holdUntil(-5, "the centre line", () -> i("tutorialStep") != 2);
            } else if (step == 4) {
                if (!ready || holder >= 0 && holder < 5) {
                    Emulator.press(48);
                }
            } else if (step == 5 || step == 7 && ready) {
                // To the computer's ball carrier; 5 once the script holds him.
                int dx = Emulator.intField(unit(5), "posX") - Emulator.intField(unit(0), "posX");
                int dy = Emulator.intField(unit(5), "posY") - Emulator.intField(unit(0), "posY");
                int[] keys = {dx > 1024 ? -5 : dx < -1024 ? -2 : 0, dy > 512 ? -6 : dy < -512 ? -1 : 0};
                for (int key : keys) {
                    if (key != 0) {
                        Emulator.keyDown(key);
                    }
                }
                Emulator.frames(3);
                for (int key : keys) {
                    if (key != 0) {
                        Emulator.keyUp(key);
                    }
                }
                Emulator.frames(1);
                if ((Boolean) Emulator.field(unit(5), "scripted")) {
                    Emulator.press(-20);
                }
            } else if (step == 7) {
                Emulator.keyDown(48);
                Emulator.frames(8);
                Emulator.keyUp(48);
            } else if (step == 10) {
                // The press counts on beats 5-6 and 14-15.
                if (!ready && (Integer) Emulator.getStatic("Unit", "dribbleBeat") == 4) {
                    Emulator.press(-20);
                }
                Emulator.frames(1);
                continue;
            } else if (!ready) {
                Emulator.press(-20);
            }
            Emulator.frames(3);
        }
    }

    /** From the main menu through the help menu to the tutorial list, then the one picked. */
    private static void startTutorial(int item) {
        Emulator.toMainMenu();
        Emulator.frames(2);
        Emulator.choose((Boolean) Emulator.get("hasPortalItems") ? 6 : 5);
        Emulator.waitFor("the help menu", () -> i("screenId") == 44);
        Emulator.frames(2);
        Emulator.choose(1);
        Emulator.waitFor("the tutorials", () -> i("screenId") == 42);
        Emulator.frames(2);
        Emulator.choose(item);
        loaded();
    }

    /** The closing text, then back to the tutorial list and out to the main menu. */
    private static void backToTheMainMenu() {
        Emulator.waitFor("the closing text", () -> (Boolean) Emulator.get("textLastPage"));
        SeasonTest.pressUntil(-20, "the way back", () -> i("screenId") != 5);
        Emulator.waitFor("the tutorial list", 20000, () -> i("screenId") == 42);
        SeasonTest.pressUntil(-21, "the help menu", () -> i("screenId") == 44);
        SeasonTest.pressUntil(-21, "the main menu", () -> i("screenId") == 3);
    }

    @Test
    public void theBasicTutorialIsPlayedToItsEndAndBackToTheTutorialList() {
        startTutorial(0); // teams 0 and 1
        assertEquals(32, i("gameMode"));
        playTheSteps();
        backToTheMainMenu();
    }

    @Test
    public void contestPracticeIsARunUpAndADunk() {
        startTutorial(1);
        assertEquals(16, i("gameMode"));
        Emulator.waitFor("the run-up", () -> i("tutorialStep") == 12);
        while (i("tutorialStep") == 12) {
            Emulator.press(-20); // speed
            Emulator.frames(2);
        }
        assertEquals("held at the take-off", 13, i("tutorialStep"));
        Emulator.keyDown(48);
        Emulator.waitFor("the dunk", 20000, () -> i("tutorialStep") == 11);
        Emulator.keyUp(48);
        backToTheMainMenu();
    }

    @Test
    public void theTutorialOfferedBeforeAFirstMatchGivesTheMatchBack() {
        Emulator.toMainMenu();
        Emulator.keepingSaveData(() -> {
            Emulator.onEventThread(() -> ((byte[]) Emulator.get("saveData"))[7] = 0);
            Emulator.frames(2);
            Emulator.choose(0); // quick match
            Emulator.waitFor("the offer", () -> i("screenId") == 21);
            final int home = i("userTeam");
            final int away = i("opponent");
            SeasonTest.pressUntil(-20, "the tutorial", () -> i("gameMode") == 32);
            assertEquals("the match kept aside", 2, i("savedGameMode"));
            loaded();
            Emulator.waitFor("the first prompt", () -> i("tutorialStep") == 1);
            SeasonTest.pressUntil(-21, "the match to load", () -> i("screenId") == 4);
            assertEquals(2, i("gameMode"));
            assertEquals(home, i("userTeam"));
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
