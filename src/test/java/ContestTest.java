import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Contests from the main menu: a contest, a player and a tier, then the contest itself. A won
 * contest goes back to the tiers (the last open one opens the next), a lost one to the retry page.
 */
public class ContestTest {
    private static int i(String name) {
        return Emulator.getInt(name);
    }

    private static byte[] save() {
        return (byte[]) Emulator.get("saveData");
    }

    /** A field of players[n]. */
    static int unit(int n, String field) {
        return Emulator.intField(((Object[]) Emulator.get("players"))[n], field);
    }

    /** A cheat code, one key a frame (CheatCodeTest). */
    static void keys(int... codes) {
        for (int code : codes) {
            Emulator.press(code);
            Emulator.frames(2);
        }
    }

    /** From the main menu or the tiers: contest c (0 shooting, 1 head-to-head), tier t; waits for its opening prompt. */
    static void play(int c, int t) {
        Emulator.frames(2);
        if (i("screenId") == 3) {
            Emulator.choose(3);
            Emulator.waitFor("the contests", () -> i("screenId") == 10);
            if (c == 1) {
                SeasonTest.pressUntil(-6, "the second contest", () -> i("menuCursor") == 1);
            }
            Emulator.press(-20);
            Emulator.waitFor("the players", () -> i("currentScreen") == 11);
            Emulator.frames(2);
            Emulator.press(-20);
            Emulator.waitFor("the tiers", () -> i("currentScreen") == 37 + c);
        }
        while (i("menuCursor") != t) {
            final int at = i("menuCursor");
            SeasonTest.pressUntil(at < t ? -6 : -1, "the tier", () -> i("menuCursor") != at);
        }
        SeasonTest.pressUntil(-20, "the tutorial offer or loading", () -> i("screenId") == 21 || i("screenId") == 4);
        if (i("screenId") == 21) {
            SeasonTest.pressUntil(-21, "loading", () -> i("screenId") == 4);
        }
        Emulator.waitFor("loading to end", 30000, () -> i("loadStep") >= 26);
        SeasonTest.pressUntil(-20, "the contest", () -> i("screenId") == 5);
        Emulator.waitFor("the opening prompt", () -> unit(c == 0 ? 0 : 5, "subState") == 0);
    }

    /**
     * The shooting contest from its opening prompt with the score set to points: cheat C, whose 5
     * starts the clock, ends it at once; then fire on the result.
     */
    static void shoot(int points, int screen) {
        Emulator.onEventThread(() -> ((short[]) Emulator.get("teamStats"))[0] = (short) points);
        keys(54, 35, 53, 42, 54);
        result(screen);
    }

    /** The shooting contest's result, taken with fire; waits for the screen it leads to. */
    static void result(int screen) {
        Emulator.waitFor("the result", 20000, () -> unit(0, "subState") == 104);
        SeasonTest.pressUntil(-20, "the result to be taken", () -> unit(0, "subState") == 105);
        Emulator.waitFor("screen " + screen, 20000, () -> i("screenId") == screen);
        Emulator.frames(2);
    }

    /** From the tiers back to the main menu: players, contests, menu. */
    static void tiersToMainMenu() {
        SeasonTest.pressUntil(-21, "the players", () -> i("currentScreen") == 11);
        SeasonTest.pressUntil(-21, "the contests", () -> i("currentScreen") == 10);
        SeasonTest.pressUntil(-21, "the main menu", () -> i("screenId") == 3);
    }

    @Test
    public void aWonShootingContestOpensTheNextTier() {
        Emulator.toMainMenu();
        Emulator.keepingSaveData(() -> {
            Emulator.onEventThread(() -> {
                save()[15] = 1;
                save()[17] = 1;
            });
            play(0, 1);
            assertEquals("tier 1 is no longer new", 100, save()[17]);
            final Object dice = Emulator.get("random");
            MatchRulesTest.loaded(0); // every shot goes in
            try {
                SeasonTest.pressUntil(53, "the clock to start", () -> unit(0, "subState") == 1);
                final Object shooter = ((Object[]) Emulator.get("players"))[0];
                for (int n = 1; n <= 10; n++) { // the target of tier 1, shot by shot with 5
                    final int made = n;
                    Emulator.waitFor("the ball", 20000, () -> (Boolean) Emulator.field(shooter, "hasBall"));
                    SeasonTest.pressUntil(53, "shot " + n, () -> !(Boolean) Emulator.field(shooter, "hasBall"));
                    Emulator.waitFor("basket " + n, 20000, () -> ((short[]) Emulator.get("teamStats"))[0] == made);
                }
            } finally {
                Emulator.set("random", dice);
            }
            Emulator.onEventThread(() -> Emulator.set("gameClock", 1000L)); // time is up
            result(10);
            assertEquals("the tiers", 37, i("currentScreen"));
            assertEquals("tier 2 opens", 2, save()[15]);
            assertEquals("and is new", 2, save()[17]);
            tiersToMainMenu();
        });
    }

    @Test
    public void aLostContestOffersARetryOrTheMenu() {
        Emulator.toMainMenu();
        Emulator.keepingSaveData(() -> {
            Emulator.onEventThread(() -> save()[15] = 0);
            play(0, 0);
            shoot(7, 45); // one short of the target
            assertEquals("the retry page", 1, i("currentScreen"));
            assertEquals(0, save()[15]);
            SeasonTest.pressUntil(-22, "the retry", () -> i("screenId") == 5);
            assertEquals("a new contest", 0, unit(0, "subState"));
            assertEquals(0, ((short[]) Emulator.get("teamStats"))[0]);
            assertEquals(25, Emulator.getStatic("Unit", "attemptsLeft"));
            shoot(0, 45);
            SeasonTest.pressUntil(-21, "the way out", () -> i("screenId") == 8);
            Emulator.waitFor("the main menu", 20000, () -> i("screenId") == 3);
        });
    }

    @Test
    public void aWonHeadToHeadStartsFromNilAndGoesBackToItsTierOpeningAPlayerAtTheLastOnly() {
        Emulator.toMainMenu();
        Emulator.keepingSaveData(() -> {
            Emulator.onEventThread(() -> {
                save()[14] = 1;
                save()[16] = 100;
                ((int[]) Emulator.getStatic("Unit", "contestScores"))[1] = 99; // as a lost contest leaves it
            });
            for (int t = 0; t < 2; t++) { // a tier below the last open one, then the last
                play(1, t);
                assertEquals(0, ((int[]) Emulator.getStatic("Unit", "contestScores"))[1]);
                keys(42, 35, 53, 54, 35); // cheat A: the contest is won
                Emulator.waitFor("the result", () -> unit(0, "subState") == 112 && unit(0, "elapsedTicks") >= 60);
                SeasonTest.pressUntil(-20, "the result to be taken", () -> unit(0, "subState") == 117);
                if (t == 1) {
                    Emulator.waitFor("the new player's banner", () -> i("rankBannerCode") >= 0);
                    assertEquals("over the contest", 5, i("screenId"));
                    String[] names = (String[]) Emulator.get("nameTable");
                    int[] lineup = (int[]) Emulator.getStatic("Unit", "contestLineup");
                    assertEquals("it names the player's list's new seventh", names[lineup[6]], names[lineup[i("rankBannerCode") - 26]]);
                }
                Emulator.waitFor("the tiers", 20000, () -> i("screenId") == 10 && i("currentScreen") == 38);
                assertEquals("the cursor on the tier just played", t, i("menuCursor"));
                assertEquals("only the last open tier opens the next", 1 + t, save()[14]);
                assertEquals(t == 0 ? 100 : 2, save()[16]);
            }
            tiersToMainMenu();
        });
    }
}
