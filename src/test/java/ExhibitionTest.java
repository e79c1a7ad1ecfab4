/*
 * Drives an exhibition match through the menus with key presses, then checks that the chosen
 * teams, the quarter length and one rule reach the match, that the user side can hold the ball
 * through a shot clock at 0 with no violation banner, and that the pause menu leads back to the
 * main menu. It all runs inside keepingSaveData, so the save data and its record stores are put
 * back even when an assertion fails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * An exhibition from the main menu: both teams, the match set-up and its rules, then the match
 * with them.
 */
public class ExhibitionTest {
    private static int i(String name) {
        return Emulator.getInt(name);
    }

    /** Presses key until the game's field reaches value, one step at a time. */
    private static void step(String field, int key, int value) {
        // Each pass notes the field's current value and waits for any change before checking
        // again, so a frame that paints slowly is not pressed twice.
        while (i(field) != value) {
            final int at = i(field);
            SeasonTest.pressUntil(key, field + " to move", () -> i(field) != at);
        }
    }

    @Test
    public void theChosenTeamsSetUpAndRulesGoIntoTheMatch() {
        Emulator.toMainMenu();
        Emulator.keepingSaveData(() -> {
            Emulator.frames(2);
            Emulator.choose(1);
            Emulator.waitFor("the teams", () -> i("screenId") == 17);
            step("userTeam", -5, 2);
            SeasonTest.pressUntil(-20, "the away side", () -> !(Boolean) Emulator.get("selectingHome"));
            step("opponent", -5, 3);
            SeasonTest.pressUntil(-20, "the set-up", () -> i("screenId") == 14);
            step("menuCursor", -6, 2);
            // The next of the four quarter lengths, wrapping: from 3 it becomes 0, so the value
            // always differs from the saved one.
            final int quarter = (i("quarterLength") + 1) % 4;
            SeasonTest.holdUntil(-5, "the quarter length", () -> i("quarterLength") == quarter);
            step("menuCursor", -6, 4);
            SeasonTest.holdUntil(-20, "the rules", () -> i("screenId") == 16);
            step("menuCursor", -6, 2);
            // The array is read live inside the lambda, so the check sees the game's own write.
            final byte[] rules = (byte[]) Emulator.get("rulesOff");
            SeasonTest.holdUntil(-5, "the shot clock off", () -> rules[2] == 1);
            SeasonTest.pressUntil(-21, "the set-up again", () -> i("screenId") == 14);
            assertEquals("the rule is kept", 1, ((byte[]) Emulator.get("saveData"))[24]);
            SeasonTest.pressUntil(-22, "the match to load", () -> i("screenId") != 14);
            // Presses through whichever screen shows until the match (screen 5) is reached,
            // waiting three frames after each press so the key is not cleared by a screen change.
            Emulator.waitFor("the match", 40000, () -> {
                int screen = i("screenId");
                if (screen != 5 && screen != 8) {
                    // no tutorial; past the loading hint; start from the line-up
                    Emulator.press(screen == 21 ? -21 : screen == 35 ? -22 : -20);
                    Emulator.frames(3);
                }
                return screen == 5;
            });
            byte[][] teams = (byte[][]) Emulator.get("teamRecords");
            // The first player's code is ten times the team number, so team 2 gives 20.
            assertEquals("team 2's first player at home", 20, teams[0][13]);
            assertEquals("team 3's away", 30, teams[1][13]);
            final long clock = (Long) Emulator.get("gameClock");
            final int length = ((int[]) Emulator.get("periodLengths"))[quarter];
            // Play may have begun, so the clock may already be up to 10000 below the chosen
            // quarter's length.
            assertTrue("the quarter's length: " + clock, clock <= length && clock > length - 10000);

            // the user's side keeps the ball while the shot clock runs out
            Emulator.waitFor("live play", 60000, () -> (Boolean) Emulator.get("shotClockRunning")
                    && Emulator.intField(Emulator.get("board"), "holderIndex") >= 0);
            // Run between two paints so the action and the shot clock change land in the same
            // frame.
            Emulator.onEventThread(() -> {
                Emulator.call(null, "applyAction", 0, 1);
                Emulator.set("shotClock", 1);
            });
            Emulator.waitFor("the shot clock at 0", 20000, () -> i("shotClock") == 0);
            final long t = (Long) Emulator.get("frameTime");
            // Every poll checks for the banner until more than 12 frames have passed.
            Emulator.waitFor("a second at 0", () -> {
                assertNotEquals("no shot-clock violation", 2, i("bannerCode"));
                return (Long) Emulator.get("frameTime") > t + 12;
            });

            Emulator.press(-22);
            Emulator.waitFor("the pause menu", () -> i("screenId") == 33);
            Emulator.frames(2);
            Emulator.choose(5);
            Emulator.waitFor("the quit question", () -> i("currentScreen") == 17);
            Emulator.frames(2);
            Emulator.press(-22);
            Emulator.waitFor("the main menu", 20000, () -> i("screenId") == 3);
            Emulator.frames(2);
        });
    }
}
