import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules a season rests on, through the game's own methods on its event thread: the schedule
 * for each season length, a whole simulated season, the standings order, and the play-off series.
 * Each test puts the save data and the statics it touches back.
 */
public class SeasonRulesTest {
    private static byte[] save() {
        return (byte[]) Emulator.get("saveData");
    }

    private static Object call(String name, Object... args) {
        return Emulator.call(null, name, args);
    }

    /** Runs steps on the event thread with a fresh season state, then restores what it changed. */
    private static void withSeason(Runnable steps) {
        Emulator.toMainMenu();
        Emulator.keepingSaveData(() -> {
            final Object[] kept = {Emulator.get("userTeam"), Emulator.get("gameMode"), Emulator.get("favourUserTeam")};
            try {
                Emulator.onEventThread(() -> {
                    Emulator.set("gameMode", 4);
                    Emulator.set("favourUserTeam", false);
                    call("resetSeason", true);
                    steps.run();
                });
            } finally {
                Emulator.set("userTeam", kept[0]);
                Emulator.set("gameMode", kept[1]);
                Emulator.set("favourUserTeam", kept[2]);
            }
        });
    }

    @Test
    public void eachSeasonLengthIsPlayedInFull() {
        withSeason(() -> {
            byte[] save = save();
            int[] lengths = {82, 58, 29};
            for (int type = 0; type < 3; type++) {
                save[41] = (byte) type;
                Emulator.set("userTeam", 3);
                call("startSeason");
                assertEquals(3, save[40]);
                for (int t = 0; t < 30; t++) {
                    int owed = 0;
                    for (int o = 0; o < 30; o++) {
                        owed += save[78 + t * 30 + o] & 7;
                        assertEquals("owed both ways", save[78 + t * 30 + o] & 7, save[78 + o * 30 + t] & 7);
                    }
                    assertEquals("games owed by team " + t + " in type " + type, lengths[type], owed);
                }
            }
            // the short season, simulated round by round to its end
            int rounds = 0;
            while (save[47] != 2 && rounds < 100) {
                for (int t = 0; t < 30; t++) { // each round pairs teams that still owe each other a game, one of them at home
                    int o = save[1158 + t] & 63;
                    if (o != 30) {
                        assertEquals("pairings are mutual", t, save[1158 + o] & 63);
                        assertTrue("one home side", ((save[1158 + t] ^ save[1158 + o]) & 64) != 0);
                        assertTrue("a game is owed", (save[78 + t * 30 + o] & 7) > 0);
                    }
                }
                call("playMatchday", false);
                rounds++;
            }
            assertEquals("the league is finished", 2, save[47]);
            assertEquals("one day per round", rounds, save[46]);
            int wins = 0;
            for (int t = 0; t < 30; t++) {
                assertEquals("games played by team " + t, 29, save[48 + t]);
                wins += SeasonTest.wins(save, t);
                for (int o = 0; o < 30; o++) {
                    assertEquals("nothing owed", 0, save[78 + t * 30 + o] & 7);
                }
            }
            assertEquals("one win per game", 29 * 30 / 2, wins);
            assertStandings(save);
        });
    }

    /** Each conference's half of 1518..1547 holds its 15 teams; groups and halves are in order of wins. */
    private static void assertStandings(byte[] save) {
        for (int half = 0; half < 2; half++) {
            boolean[] seen = new boolean[30];
            for (int k = 0; k < 15; k++) {
                int t = save[1518 + half * 15 + k];
                assertEquals("team " + t + " in its conference's half", half, t / 15);
                seen[t] = true;
                if (k != 3 && k < 14) { // 0..3 are sorted, and 3..14 were before the top four were
                    int next = save[1518 + half * 15 + k + 1];
                    assertTrue("standings in order of wins at " + k, SeasonTest.wins(save, t) >= SeasonTest.wins(save, next));
                }
            }
        }
        for (int g = 0; g < 6; g++) {
            int leader = save[1488 + g * 5];
            boolean topFour = false;
            for (int k = 0; k < 4; k++) {
                topFour |= save[1518 + (g / 3) * 15 + k] == leader;
            }
            assertTrue("group " + g + "'s leader in the top four", topFour);
            for (int k = 0; k < 4; k++) {
                assertTrue("group " + g + " in order", SeasonTest.wins(save, save[1488 + g * 5 + k]) >= SeasonTest.wins(save, save[1488 + g * 5 + k + 1]));
            }
        }
    }

    /** Records wins games of a over b in the schedule matrix (bits 5-7). */
    private static void beat(byte[] save, int a, int b, int wins) {
        save[78 + a * 30 + b] = (byte) ((save[78 + a * 30 + b] & 31) | wins << 5);
    }

    private static int rank(int first, int second) {
        return (Integer) call("compareRank", first, second);
    }

    @Test
    public void standingsOrderAndTieBreaks() {
        withSeason(() -> {
            byte[] save = save();
            // more wins first (1 = the first team ranks above, 0 = below)
            beat(save, 3, 20, 2);
            beat(save, 4, 20, 1);
            assertEquals(1, rank(3, 4));
            assertEquals(0, rank(4, 3));
            // equal wins: wins inside the conference decide
            beat(save, 5, 6, 1);
            beat(save, 7, 21, 1);
            assertEquals(1, rank(5, 7));
            assertEquals(0, rank(7, 5));
            // equal in both: the head-to-head record; fewer wins against the other ranks below
            beat(save, 8, 9, 2);
            beat(save, 9, 8, 1);
            beat(save, 9, 10, 1);
            assertEquals(0, rank(9, 8));
        });
    }

    @Test
    public void playOffSeriesAndPairings() {
        withSeason(() -> {
            byte[] save = save();
            assertEquals("wins to take a series", 4, call("winsNeeded"));
            save[40] = 30; // no team of the player's in the bracket
            // a single final between the conference leaders without the bracket option
            save[42] = 0;
            call("setupKnockoutRound", 8);
            assertEquals(1, save[1558]);
            assertTrue((save[1560] == 0 && save[1561] == 15) || (save[1560] == 15 && save[1561] == 0));

            save[42] = 1;
            call("setupKnockoutRound", 8);
            assertEquals(8, save[1558]);
            for (int i = 0; i < 4; i++) {
                assertEquals("seed " + i, i, save[1560 + i * 2]);
                assertEquals("meets seed " + (7 - i), 7 - i, save[1560 + i * 2 + 1]);
                assertEquals(15 + i, save[1568 + i * 2]);
                assertEquals(22 - i, save[1568 + i * 2 + 1]);
            }
            int[] expected = {0, 7, 1, 6, 2, 5, 3, 4, 15, 22, 16, 21, 17, 20, 18, 19};
            for (int ties = 8; ties >= 1; ties /= 2) {
                for (int k = 0; k < ties * 2; k++) {
                    assertEquals("round of " + ties + " ties, slot " + k, expected[k], save[1560 + k]);
                    assertEquals("no wins yet", 0, save[1576 + k]);
                }
                int legs = 0;
                while (save[1662] == 0 && legs < 10) {
                    call("playMatchday", false);
                    legs++;
                }
                assertEquals("legs counted", legs, save[1559]);
                assertTrue("a round lasts 4 to 7 legs: " + legs, legs >= 4 && legs <= 7);
                int[] w = new int[ties];
                for (int t = 0; t < ties; t++) {
                    int a = save[1576 + t * 2];
                    int b = save[1576 + t * 2 + 1];
                    assertTrue("one side took tie " + t + ": " + a + "-" + b, (a == 4) != (b == 4) && a <= 4 && b <= 4);
                    w[t] = save[1560 + t * 2 + (a == 4 ? 0 : 1)];
                }
                if (ties == 8) { // in each half the winner of the first tie meets the last's
                    expected = new int[] {w[0], w[3], w[1], w[2], w[4], w[7], w[5], w[6]};
                } else if (ties == 4) {
                    expected = w;
                } else if (ties == 2) {
                    call("setupKnockoutRound", 1);
                    expected = save[1560] == w[0] ? w : new int[] {w[1], w[0]}; // the final's sides in random order
                    continue;
                } else {
                    break;
                }
                call("setupKnockoutRound", ties / 2);
            }
        });
    }
}
