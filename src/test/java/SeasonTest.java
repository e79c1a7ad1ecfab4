/*
 * Drives season mode through the emulator's key presses and checks the results in the save array:
 * setting up a new season, simulating games from the hub, continuing after a restart, the
 * play-offs and their trophy, and the mid-season game with its two contests. pressUntil and
 * holdUntil send a key until a predicate on the game's state holds. newSeason, simulateNextGame
 * and hubToMainMenu chain them into menu paths that each test reuses after toMainMenu. Each test
 * runs inside keepingSaveData, and some write save bytes or call playMatchday on the event thread
 * to skip ahead; wins is shared with the season-rules tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A season from the main menu: set-up, the hub, a simulated game, continuing it after a restart,
 * the mid-season game and its contests, the play-offs.
 */
public class SeasonTest {
    private static int i(String name) {
        return Emulator.getInt(name);
    }

    private static byte[] save() {
        return (byte[]) Emulator.get("saveData");
    }

    /** Wins of team t: bits 5-7 of its row of the schedule matrix. */
    static int wins(byte[] save, int t) {
        int total = 0;
        for (int o = 0; o < 30; o++) {
            // Masking with 255 before the shift keeps a byte with bit 7 set from reading as
            // negative: byte -96 (0xA0) gives 160 >> 5 = 5 wins, where -96 >> 5 would give -3.
            total += (save[78 + t * 30 + o] & 255) >> 5;
        }
        return total;
    }

    /** Presses key and waits until done holds; the key is pressed again if a screen change dropped it. */
    static void pressUntil(int key, String what, java.util.function.BooleanSupplier done) {
        // The condition is checked before each press, so nothing is pressed when it already holds,
        // and there are at most three presses.
        for (int attempt = 0; attempt < 3 && !done.getAsBoolean(); attempt++) {
            Emulator.frames(2);
            Emulator.press(key);
            try {
                // Each attempt waits a shorter 1500 rather than waitFor's usual limit, leaving
                // time for a retry.
                Emulator.waitFor(what, 1500, done);
            } catch (AssertionError e) {
                // Timeouts on the first two attempts are swallowed so the key is pressed again;
                // only the third one fails the test.
                if (attempt == 2) {
                    throw e;
                }
            }
        }
    }

    /** Holds key until done holds: the season options read held keys, which a press and release in one frame never sets. */
    static void holdUntil(int key, String what, java.util.function.BooleanSupplier done) {
        Emulator.frames(2);
        Emulator.keyDown(key);
        try {
            Emulator.waitFor(what, done);
        } finally {
            // The release sits in finally so a failed wait never leaves the key held for the next
            // step.
            Emulator.keyUp(key);
            Emulator.frames(2);
        }
    }

    static void newSeason(int length) {
        newSeason(length, false);
    }

    /**
     * From the main menu to a new season of team 1 with the given length (0..2), at the hub. With
     * options, the difficulty goes one up and the first rule is switched.
     */
    static void newSeason(int length, boolean options) {
        Emulator.frames(2);
        // Main-menu item 2 leads to the season set-up, screen 6.
        Emulator.choose(2);
        Emulator.waitFor("the season set-up", () -> i("screenId") == 6);
        // Without a saved season, the steps below expect the team picker to be showing already.
        if (i("screenState") == 0) { // a season is saved: "new", then SK2 confirms the reset
            pressUntil(-6, "the cursor on new", () -> i("menuCursor") == 1);
            pressUntil(-20, "the reset confirm", () -> i("screenState") == 1);
            pressUntil(-22, "the team picker", () -> i("screenState") == 2);
        }
        // One press is expected to move the picker onto team 1, with pressUntil's retries if it is
        // dropped.
        pressUntil(-5, "team 1", () -> i("userTeam") == 1);
        pressUntil(-20, "the season options", () -> i("screenState") == 3);
        if (options) {
            // Held rather than pressed, because these options read held keys; one step up makes
            // the difficulty 1.
            holdUntil(-5, "the difficulty to change", () -> i("difficulty") == 1);
            // Each press must move the cursor off its previous row before the next one, until row
            // 5, which opens the rules screen (16).
            while (i("menuCursor") != 5) {
                final int at = i("menuCursor");
                pressUntil(-1, "the cursor to move up", () -> i("menuCursor") != at);
            }
            holdUntil(-20, "the rules", () -> i("screenId") == 16);
            // The first rule's value is read before it is toggled, so the hold can wait for a
            // change, and save[31] must later hold the flipped value.
            final int rule = ((byte[]) Emulator.get("rulesOff"))[0];
            holdUntil(-5, "the first rule to change", () -> ((byte[]) Emulator.get("rulesOff"))[0] != rule);
            pressUntil(-21, "the season options again", () -> i("screenId") == 6 && i("screenState") == 3);
            assertEquals("the rule is kept for the season", 1 - rule, save()[31]);
        }
        // Row 3 is the season-length row that the loop below changes.
        while (i("menuCursor") != 3) {
            final int at = i("menuCursor");
            pressUntil(-6, "the cursor to move", () -> i("menuCursor") != at);
        }
        // Each hold moves the length on by one value, so the loop keeps going until it reaches the
        // requested one.
        while (save()[41] != length) {
            final int was = save()[41];
            holdUntil(-5, "the season length to change", () -> save()[41] != was);
        }
        // SK2 from the options starts the season and opens the hub, screen 37.
        pressUntil(-22, "the hub", () -> i("screenId") == 37);
    }

    /** Leaves the hub: SK1 opens the exit overlay, SK2 goes to the main menu. */
    static void hubToMainMenu() {
        pressUntil(-21, "the exit overlay", () -> (Boolean) Emulator.get("exitPrompt"));
        pressUntil(-22, "the main menu", () -> i("screenId") == 3);
        // The main menu opens with its cursor back on item 0.
        assertEquals(0, i("menuCursor"));
    }

    /** Hub item 0 (next game), then Simulate; waits for the results panel. */
    static void simulateNextGame() {
        // The day (46) advances for a league game and the leg count (1559) for a play-off game, so
        // either one marks the game as played.
        final int day = save()[46];
        final int leg = save()[1559];
        pressUntil(-2, "the hub cursor on item 0", () -> i("menuCursor") == 0);
        // A panel counts as open once it has stopped sliding and its top is above 164; at 164 or
        // more it counts as closed.
        pressUntil(-20, "the next-game panel", () -> i("panelSlide") == 0 && i("panelTop") < 164);
        pressUntil(-5, "simulate", () -> i("cursorRow") == 1);
        pressUntil(-20, "the game to be played", () -> save()[46] == day + 1 || save()[1559] == leg + 1);
        // After the game, the hub cursor sits on item 1 with the results panel shown.
        Emulator.waitFor("the results panel", () -> i("menuCursor") == 1 && i("panelSlide") == 0);
    }

    @Test
    public void aNewSeasonAndOneSimulatedGame() {
        Emulator.toMainMenu();
        Emulator.keepingSaveData(() -> {
            newSeason(2, true);
            byte[] save = save();
            assertEquals("team", 1, save[40]);
            assertEquals("difficulty", 1, save[1]);
            assertEquals("day", 0, save[46]);
            int owed = 0;
            for (int o = 0; o < 30; o++) {
                // Team 1's row starts at 78 + 30; the low three bits of each byte count the games
                // still owed to that opponent.
                owed += save[78 + 30 + o] & 7;
            }
            assertEquals("a season of 29 games", 29, owed);
            int[] before = new int[30];
            int fixtures = 0;
            for (int t = 0; t < 30; t++) {
                before[t] = wins(save, t);
                // The low six bits of a pairing byte name today's opponent, and 30 means no game.
                int o = save[1158 + t] & 63;
                // Both sides of a pairing are counted, so fixtures is twice the number of games:
                // 28 paired teams give 14 games and 14 new wins.
                if (o != 30) {
                    assertEquals("pairings are mutual", t, save[1158 + o] & 63);
                    fixtures++;
                }
            }
            assertTrue("team 1 has a game", (save[1158 + 1] & 63) != 30);
            simulateNextGame();
            int games = 0;
            int newWins = 0;
            for (int t = 0; t < 30; t++) {
                games += save[48 + t];
                newWins += wins(save, t) - before[t];
            }
            assertEquals("each fixture played once", fixtures, games);
            assertEquals("one win per game", fixtures / 2, newWins);
            assertEquals("team 1 played", 1, save[48 + 1]);
            pressUntil(-21, "the panel to close", () -> i("panelTop") >= 164);
            for (int item = 2; item <= 5; item++) { // fixtures, groups, conferences, top scorers
                final int k = item;
                pressUntil(-5, "hub item " + k, () -> i("menuCursor") == k);
                pressUntil(-20, "panel " + k, () -> i("panelMenu") == k && i("panelSlide") == 0 && i("panelTop") < 164);
                if (k == 4) {
                    pressUntil(-5, "the second conference", () -> i("cursorRow") == 1);
                }
                pressUntil(-21, "the panel to close", () -> i("panelTop") >= 164);
            }
            hubToMainMenu();
        });
    }

    @Test
    public void aSavedSeasonContinuesAfterARestart() {
        Emulator.toMainMenu();
        Emulator.keepingSaveData(() -> {
            newSeason(2);
            simulateNextGame();
            pressUntil(-21, "the panel to close", () -> i("panelTop") >= 164);
            hubToMainMenu();
            // A copy is taken so that later changes to the live array cannot alter the snapshot
            // compared after the restart.
            final byte[] saved = save().clone();

            Emulator.restart();
            assertTrue("the season came back", java.util.Arrays.equals(saved, save()));
            Emulator.frames(2);
            Emulator.choose(2);
            Emulator.waitFor("continue or new", () -> i("screenId") == 6 && i("screenState") == 0);
            pressUntil(-20, "the hub", () -> i("screenId") == 37);
            assertEquals("the saved team", 1, i("userTeam"));
            assertEquals("the saved day", 1, save()[46]);
            // The expected count is the games played so far, plus one if team 1 is paired today.
            final int games = save()[48 + 1] + ((save()[1158 + 1] & 63) != 30 ? 1 : 0);
            simulateNextGame();
            assertEquals("day 2", 2, save()[46]);
            assertEquals("team 1's games", games, save()[48 + 1]);
            pressUntil(-21, "the panel to close", () -> i("panelTop") >= 164);
            hubToMainMenu();
        });
    }

    @Test
    public void playOffsAfterTheRegularSeasonAndTheTrophy() {
        Emulator.toMainMenu();
        Emulator.keepingSaveData(() -> {
            newSeason(2);
            // The option's value is kept and put back after the loop, so forcing it only affects
            // the simulated season.
            final boolean hard = (Boolean) Emulator.get("favourUserTeam");
            Emulator.onEventThread(() -> { // the regular season simulated at once; the always-win code keeps team 1 on top
                Emulator.set("favourUserTeam", true);
                // Byte 47 reaches 2 when the league is finished.
                while (save()[47] != 2) {
                    Emulator.call(null, "playMatchday", false);
                }
                Emulator.set("favourUserTeam", hard);
            });
            // Two confirmations follow: the end-of-season panel (6), then the play-offs, set up
            // with 8 ties.
            pressUntil(-20, "the end of the regular season", () -> i("panelMenu") == 6);
            pressUntil(-20, "the play-offs", () -> save()[1558] == 8);
            boolean inBracket = false;
            // The 16 slots from 1560 hold the sides of the 8 ties.
            for (int k = 0; k < 16; k++) {
                inBracket |= save()[1560 + k] == 1;
            }
            assertTrue("team 1 in the bracket", inBracket);
            Emulator.waitFor("the panel to close", () -> i("panelTop") >= 164);
            simulateNextGame();
            assertEquals("one leg", 1, save()[1559]);
            pressUntil(-21, "the panel to close", () -> i("panelTop") >= 164);

            final int unlocked = save()[21];
            Emulator.onEventThread(() -> { // the final just won
                byte[] s = save();
                // Sets up a one-tie round in which team 1 leads team 20 by 4 wins to 0, with byte
                // 1662 set; the trophy step then expects byte 1663 to change from 32 to 64.
                s[1558] = 1;
                s[1560] = 1;
                s[1561] = 20;
                s[1576] = 4;
                s[1577] = 0;
                s[1662] = 1;
                s[1663] = 32;
                s[20] = 0;
            });
            pressUntil(-2, "item 0", () -> i("menuCursor") == 0);
            pressUntil(-20, "the champions' panel", () -> i("panelMenu") == 7);
            pressUntil(-20, "the trophy", () -> save()[1663] == 64);
            // Taking the trophy adds one to the count in save[21].
            assertEquals("a bonus team", unlocked + 1, save()[21]);
            pressUntil(-20, "the main menu", () -> i("screenId") == 3);
            // A team of 30 in byte 40 means that no user team is set.
            assertEquals("the season was reset", 30, save()[40]);
            assertEquals(0, save()[1558]);
            assertEquals(0, i("menuCursor"));
        });
    }

    @Test
    public void theMidSeasonGameAndItsTwoContests() {
        Emulator.toMainMenu();
        Emulator.keepingSaveData(() -> {
            newSeason(2);
            // By integer division this is day 14.
            final int half = 29 / 2;
            Emulator.onEventThread(() -> {
                // Days are played on the event thread until day 14, so the next hub game is the
                // mid-season game.
                while (save()[46] < half) {
                    Emulator.call(null, "playMatchday", false);
                }
            });
            pressUntil(-2, "item 0", () -> i("menuCursor") == 0);
            pressUntil(-20, "the special game's panel", () -> i("panelTop") < 164);
            pressUntil(-20, "its loading", () -> i("screenId") == 4);
            // The mid-season game uses teams 30 and 31, beyond the league's teams 0 to 29.
            assertEquals("the two picked teams", 30, i("userTeam"));
            assertEquals(31, i("opponent"));
            // short periods; the user's side is ahead when each ends, so there is no overtime
            Emulator.waitFor("the game to be over", 240000, () -> {
                int screen = i("screenId");
                // On screen 5, each poll caps gameClock at 3000 and sets score[0] to two more than
                // score[19], so every period ends with the user's side ahead.
                if (screen == 5) {
                    Emulator.onEventThread(() -> {
                        if ((Long) Emulator.get("gameClock") > 3000L) {
                            Emulator.set("gameClock", 3000L);
                        }
                        short[] score = (short[]) Emulator.get("teamStats");
                        score[0] = (short) (score[19] + 2);
                    });
                    if (i("gameMode") == 64) {
                        Emulator.press(48); // a free throw
                    }
                } else if (screen != 8 && screen != 37) {
                    Emulator.press(screen == 21 ? -21 : screen == 35 ? -22 : -20);
                    Emulator.frames(3);
                }
                return screen == 37;
            });
            // The mid-season game counts as one day.
            assertEquals("the day after the game", half + 1, save()[46]);
            pressUntil(-21, "the results panel to close", () -> i("panelTop") >= 164);
            pressUntil(-2, "item 0", () -> i("menuCursor") == 0);
            pressUntil(-20, "the shooting contest's offer", () -> i("panelMenu") == 10 && i("panelTop") < 164);
            pressUntil(-20, "its players", () -> i("currentScreen") == 11);
            pressUntil(-20, "its loading", () -> i("screenId") == 4);
            // Loading must reach step 26 before the contest can be started.
            Emulator.waitFor("loading to end", 30000, () -> i("loadStep") >= 26);
            pressUntil(-20, "the contest", () -> i("screenId") == 5);
            Emulator.waitFor("the opening prompt", () -> ContestTest.unit(0, "subState") == 0);
            ContestTest.shoot(20, 37);
            // The contest also moves the season on by one day.
            assertEquals("back in the season, a day on", half + 2, save()[46]);

            Emulator.waitFor("the hub", () -> i("panelTop") >= 164);
            pressUntil(-2, "item 0", () -> i("menuCursor") == 0);
            pressUntil(-20, "the head-to-head's offer", () -> i("panelMenu") == 11 && i("panelTop") < 164);
            // Row 1 is skip, and skipping the head-to-head still moves the season on a day.
            pressUntil(-5, "skip", () -> i("cursorRow") == 1);
            pressUntil(-20, "skipped", () -> save()[46] == half + 3);
            hubToMainMenu();
        });
    }
}
