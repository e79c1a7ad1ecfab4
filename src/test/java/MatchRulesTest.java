import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a quick match rests on, in one match: baskets count for the shooter's side, a pass
 * is caught or cut off, the shot clock and the period clock run out, a substitution from the
 * pause menu comes on at the next dead ball, fouls give free throws, a change of formation lays
 * out the user's side, and the commentary names a side's best scorer. Players 0-4 are the
 * user's side. The fouls' rules are off but in the tests of fouls, so that play elsewhere goes
 * as the dice say.
 */
public class MatchRulesTest {
    private static byte[] saved;
    private static Random dice;

    @BeforeClass
    public static void startMatch() {
        Emulator.toMainMenu();
        saved = ((byte[]) Emulator.get("saveData")).clone();
        dice = (Random) Emulator.get("random");
        Emulator.choose(0);
        Emulator.waitFor("the match", 40000, () -> {
            int screen = Emulator.getInt("screenId");
            // nothing while the main menu is still shown: a key that lands on the offer after it
            // would start the tutorial
            if (screen != 5 && screen != 8 && screen != 3) {
                // no tutorial; past the loading hint; start from the line-up
                Emulator.press(screen == 21 ? -21 : screen == 35 ? -22 : -20);
                Emulator.frames(3);
            }
            return screen == 5;
        });
        for (int k : new int[] {0, 4, 5, 6}) {
            rule(k, false);
        }
    }

    /** Switches a rule of the Rules screen on or off for this match (rulesOff: 1 is off). */
    private static void rule(int k, boolean on) {
        ((byte[]) Emulator.get("rulesOff"))[k] = (byte) (on ? 0 : 1);
    }

    private static short stat(int side, int k) {
        return ((short[]) Emulator.get("teamStats"))[(side == 0 ? 0 : 19) + k];
    }

    @AfterClass
    public static void quitMatch() {
        Emulator.set("random", dice);
        Emulator.waitFor("the match screen", 30000, () -> Emulator.getInt("screenId") == 5);
        pause();
        Emulator.choose(5);
        Emulator.waitFor("the quit question", () -> Emulator.getInt("currentScreen") == 17);
        Emulator.frames(2);
        Emulator.press(-22);
        Emulator.waitFor("the main menu", 20000, () -> Emulator.getInt("screenId") == 3);
        Emulator.frames(2);
        Emulator.putSaveData(saved);
    }

    /** SK2 during play opens the pause menu. */
    private static void pause() {
        Emulator.frames(2);
        Emulator.press(-22);
        Emulator.waitFor("the pause menu", () -> Emulator.getInt("screenId") == 33);
        Emulator.frames(2);
    }

    /** Every roll of the game's dice gives the lowest value (0: a shot goes in, a pass is cut) or 99. */
    static void loaded(int roll) {
        Emulator.set("random", new Random() {
            @Override
            protected int next(int bits) {
                return roll;
            }
        });
    }

    private static Object player(int i) {
        return ((Object[]) Emulator.get("players"))[i];
    }

    private static Object ball() {
        return Emulator.get("board");
    }

    private static int holder() {
        return Emulator.intField(ball(), "holderIndex");
    }

    /** Live play: the match screen, no replay, a side holds the ball and the shot clock runs. */
    private static void waitForPlay() {
        Emulator.waitFor("live play", 60000, () -> {
            if (Emulator.getInt("screenId") == 39) {
                Emulator.press(-20); // past the quarter-break summary
                Emulator.frames(3);
            }
            int h = holder();
            if (h >= 0 && h < 5 && Emulator.intField(player(h), "state") == 10) {
                Emulator.press(53); // the user's throw-in
                Emulator.frames(3);
            }
            return Emulator.getInt("screenId") == 5 && !(Boolean) Emulator.get("replaying")
                    && (Boolean) Emulator.get("shotClockRunning") && h >= 0
                    && (Emulator.intField(player(h), "state") == 0 || Emulator.intField(player(h), "state") == 7);
        });
        Emulator.frames(2);
    }

    /** Hands the ball to player k as a catch does (action 1), on the event thread. */
    private static void give(int k) {
        Emulator.call(null, "applyAction", k, 1);
    }

    /** Puts player i at distance dx in front of the basket its side attacks, level with it. */
    private static void place(int i, int dx) {
        Object u = player(i);
        Object rim = ((Object[]) Emulator.get("hoops"))[(Boolean) Emulator.field(u, "attacksRight") ? 1 : 0];
        int dir = (Boolean) Emulator.field(u, "attacksRight") ? -1 : 1;
        Emulator.setField(u, "posX", Emulator.intField(rim, "posX") + dir * dx);
        Emulator.setField(u, "posY", Emulator.intField(rim, "posY"));
    }

    private static int score(int side) {
        return ((short[]) Emulator.get("teamStats"))[side == 0 ? 0 : 19];
    }

    @Test
    public void basketsCountTwoOrThreeForTheShootersSide() {
        waitForPlay();
        int user = score(0);
        int computer = score(1);
        loaded(0);
        try {
            // the user's jump shot from beyond the arc, with the '0' key
            Emulator.onEventThread(() -> {
                give(0);
                place(0, 31000);
                for (int i = 5; i < 10; i++) {
                    place(i, 8000); // at the other end
                }
            });
            Emulator.press(48);
            Emulator.waitFor("the three-pointer", 20000, () -> score(0) != user);
            assertEquals("three for the user's side", user + 3, score(0));
            assertEquals(computer, score(1));

            // the computer's player close to the basket shoots by himself
            waitForPlay();
            Emulator.onEventThread(() -> {
                give(7);
                place(7, 5000);
                for (int i = 0; i < 5; i++) {
                    place(i, 8000);
                }
            });
            Emulator.waitFor("the computer's basket", 20000, () -> score(1) != computer);
            assertEquals("two for the computer's side", computer + 2, score(1));
            assertEquals(user + 3, score(0));
        } finally {
            Emulator.set("random", dice);
        }
    }

    /**
     * A pass by the user's worst passer to a teammate away from the basket (no lob); cut is
     * whether the computer's players stand on its way.
     */
    private static int pass(boolean cut) {
        waitForPlay();
        final int[] to = {-1};
        int worst = 0;
        for (int i = 1; i < 5; i++) {
            if (passing(i) < passing(worst)) {
                worst = i;
            }
        }
        final int passer = worst;
        Emulator.onEventThread(() -> {
            give(passer);
            place(passer, 40000);
            place((passer + 1) % 5, 20000);
            for (int i = 0; i < 10; i++) {
                if (i != passer && i != (passer + 1) % 5) {
                    place(i, i < 5 ? 90000 : 8000);
                }
            }
        });
        Emulator.press(53);
        Emulator.waitFor("the pass caught", () -> {
            Emulator.onEventThread(() -> {
                Object b = ball();
                if (Emulator.intField(b, "stateFlags") == 2) {
                    to[0] = Emulator.intField(b, "receiver");
                    for (int i = 5; cut && i < 10; i++) {
                        // wherever the ball is, frame by frame, until it comes down within reach
                        Emulator.setField(player(i), "posX", Emulator.intField(b, "posX"));
                        Emulator.setField(player(i), "posY", Emulator.intField(b, "posY"));
                    }
                }
            });
            return to[0] >= 0 && holder() >= 0;
        });
        assertTrue("the pass went to a teammate", to[0] != passer && to[0] < 5);
        return cut ? holder() : holder() - to[0];
    }

    /** A player's passing rating, byte 5 of his record. */
    private static int passing(int i) {
        return ((byte[]) Emulator.field(player(i), "attributes"))[5] & 0xFF;
    }

    @Test
    public void aPassReachesItsTargetOrIsCutOff() {
        int difficulty = Emulator.getInt("difficulty");
        loaded(99);
        try {
            assertEquals("caught by its target", 0, pass(false));
            loaded(0);
            Emulator.set("difficulty", 2); // the hardest computer reads passes best
            assertTrue("cut off by the computer's side", pass(true) >= 5);
        } finally {
            Emulator.set("difficulty", difficulty);
            Emulator.set("random", dice);
        }
    }

    @Test
    public void substitutionComesOnAtTheShotClockViolation() {
        waitForPlay();
        Emulator.onEventThread(() -> {
            place(0, 20000); // in his front court: the shot clock runs out, not the eight seconds
            give(0);
        });
        pause();
        Emulator.choose(2);
        Emulator.waitFor("the line-up", () -> Emulator.getInt("screenId") == 35);
        Emulator.frames(2);
        byte[] order = ((byte[]) Emulator.get("slotOrder")).clone();
        Emulator.choose(0); // the first of the five on court
        Emulator.choose(5); // for the first on the bench
        Emulator.press(-21);
        Emulator.waitFor("the pause menu", () -> Emulator.getInt("screenId") == 33);
        Emulator.frames(2);
        Emulator.choose(0);
        Emulator.waitFor("the match", () -> Emulator.getInt("screenId") == 5);
        assertEquals("not before a dead ball", order[0], ((byte[]) Emulator.get("slotOrder"))[0]);

        Emulator.onEventThread(() -> Emulator.set("shotClock", 1));
        Emulator.waitFor("the violation", 20000, () -> Emulator.getInt("bannerCode") == 2);
        Emulator.waitFor("the ball to the computer's side", 20000, () -> holder() >= 5);
        byte[] now = (byte[]) Emulator.get("slotOrder");
        assertEquals("the bench player comes on", order[5], now[0]);
        assertEquals(order[0], now[5]);
    }

    @Test
    public void periodClockEndsTheQuarter() {
        waitForPlay();
        int period = Emulator.getInt("period");
        Emulator.onEventThread(() -> Emulator.set("gameClock", 1000L));
        Emulator.waitFor("the quarter break", 30000, () -> Emulator.getInt("screenId") == 39);
        Emulator.frames(2);
        Emulator.waitFor("the next quarter", 30000, () -> {
            if (Emulator.getInt("screenId") == 39) {
                Emulator.press(-20); // the summary takes the key once it is shown
                Emulator.frames(3);
            }
            return Emulator.getInt("screenId") == 5;
        });
        assertEquals(period + 1, Emulator.getInt("period"));
        assertTrue("a full clock", (Long) Emulator.get("gameClock") > 1000L);
    }

    @Test
    public void aFoulOnAShooterGivesFreeThrowsTakenWithTheKeys() {
        waitForPlay();
        int user = score(0);
        int fouls = stat(1, 11);
        int made = stat(0, 9);
        loaded(0);
        rule(4, true);
        try {
            // the user's jump shot with '0' held, and a computer's player beside him, who jumps
            // to block it and meets the shooter before the ball leaves his hand
            Emulator.onEventThread(() -> {
                // the computer's side below the bonus: a foul on a shooter gives free throws anyway
                ((short[]) Emulator.get("teamStats"))[19 + 14 + Emulator.getInt("period")] = 0;
                give(0);
                place(0, 12000);
                for (int i = 5; i < 10; i++) {
                    place(i, 8000); // at the other end
                }
            });
            Emulator.keyDown(48);
            Emulator.waitFor("the foul on the shooter", () -> {
                Emulator.onEventThread(() -> {
                    if (Emulator.intField(player(6), "state") != 5) {
                        Emulator.setField(player(6), "posX", Emulator.intField(player(0), "posX") + 1500);
                        Emulator.setField(player(6), "posY", Emulator.intField(player(0), "posY"));
                    }
                });
                return Emulator.getInt("bannerCode") == 4;
            });
            Emulator.keyUp(48);
            assertEquals("a foul of the computer's side", fouls + 1, stat(1, 11));
            Emulator.waitFor("the free throws' panel", 20000, () -> Emulator.getInt("screenId") == 41);
            Emulator.frames(2);
            Emulator.press(53);
            for (int k = 1; k <= 2; k++) {
                final int attempt = 90 + k;
                Emulator.waitFor("free throw " + k, () -> Emulator.getInt("gameMode") == 64
                        && Emulator.intField(player(0), "subState") == attempt
                        && (Boolean) Emulator.field(player(0), "hasBall"));
                Emulator.keyDown(48);
                Emulator.frames(3);
                Emulator.keyUp(48);
                final int before = made + k - 1;
                Emulator.waitFor("free throw " + k + " made", () -> stat(0, 9) > before);
            }
            assertEquals("a point each", user + 2, score(0));
            // the last one made, the computer's side throws in and play goes on
            Emulator.waitFor("play going on", 20000, () -> Emulator.getInt("gameMode") <= 4
                    && holder() >= 5 && (Boolean) Emulator.get("shotClockRunning"));
            assertEquals(made + 2, stat(0, 9));
        } finally {
            rule(4, false);
            Emulator.set("random", dice);
        }
    }

    /** Live play with the computer's player 7 holding the ball in his back court, the user's far off. */
    private static void computerHolds() {
        waitForPlay();
        Emulator.onEventThread(() -> {
            // a change of possession: a new shot clock, and the ball noted in the back court
            place(7, 70000);
            give(0);
            give(7);
            for (int i = 0; i < 5; i++) {
                place(i, 90000);
            }
        });
        Emulator.frames(2);
    }

    /** The user's player reaches for the ball from the holder's spot with '5', until a foul is called. */
    private static void reach(int times) {
        for (int k = 0; k < times && Emulator.getInt("bannerCode") < 0; k++) {
            Emulator.onEventThread(() -> {
                Object me = player(Emulator.getInt("activeUnit"));
                Emulator.setField(me, "posX", Emulator.intField(player(holder()), "posX"));
                Emulator.setField(me, "posY", Emulator.intField(player(holder()), "posY"));
            });
            Emulator.press(53);
            Emulator.frames(3);
        }
    }

    /** A reach of the user's side in the back court (code 5); then the computer's free throws or inbound. */
    private static boolean reachGivesFreeThrows(int period, int foulsBefore) {
        computerHolds();
        ((short[]) Emulator.get("teamStats"))[14 + period] = (short) foulsBefore;
        int made = stat(1, 9);
        reach(20);
        assertEquals("the reach finds the holder", 5, Emulator.getInt("bannerCode"));
        assertEquals(foulsBefore + 1, stat(0, 14 + period));
        loaded(0); // the computer's free throws go in
        Emulator.waitFor("free throws or the inbound", 20000, () -> stat(1, 9) == made + 2
                || Emulator.getInt("bannerCode") < 0 && holder() >= 5 && Emulator.intField(player(holder()), "state") == 10);
        loaded(99);
        return stat(1, 9) == made + 2;
    }

    @Test
    public void theBonusGivesFreeThrowsFromTheFifthFoulOfAQuarterAndTheFourthInOvertime() {
        int period = Emulator.getInt("period");
        loaded(99); // a reach always misses the ball and finds the holder
        try {
            computerHolds();
            int fouls = stat(0, 11);
            reach(5);
            assertEquals("rules 5 and 6 off: nothing called", -1, Emulator.getInt("bannerCode"));
            assertEquals(fouls, stat(0, 11));
            rule(5, true);
            rule(6, true);
            assertTrue("the 4th foul of a quarter: an inbound", !reachGivesFreeThrows(period, 3));
            assertTrue("the 5th: two free throws", reachGivesFreeThrows(period, 4));
            assertEquals(fouls + 2, stat(0, 11));
            Emulator.set("period", 4);
            assertTrue("the 4th in overtime: two free throws", reachGivesFreeThrows(4, 3));
        } finally {
            Emulator.set("period", period);
            rule(5, false);
            rule(6, false);
            Emulator.set("random", dice);
        }
    }

    @Test
    public void threeSecondsInItsOwnKeyAreCalledOnADefenderAndCountedAgain() {
        computerHolds();
        rule(0, true);
        int fouls = stat(0, 11);
        final int me = Emulator.getInt("activeUnit");
        try {
            Emulator.onEventThread(() -> {
                Emulator.setField(player(7), "scripted", true); // the holder stays put
                ((short[]) Emulator.get("teamStats"))[14 + Emulator.getInt("period")] = 0;
            });
            // the user's player, who moves only with the keys, outside the key he defends, then in it
            for (int dx : new int[] {20000, 5000}) {
                Emulator.onEventThread(() -> {
                    Object u = player(me);
                    boolean right = (Boolean) Emulator.field(u, "attacksRight");
                    Object rim = ((Object[]) Emulator.get("hoops"))[right ? 0 : 1];
                    Emulator.setField(u, "posX", Emulator.intField(rim, "posX") + (right ? dx : -dx));
                    Emulator.setField(u, "posY", Emulator.intField(rim, "posY"));
                });
                Emulator.frames(20);
                if (dx == 20000) {
                    assertEquals("no count outside it", 7000L, Emulator.field(player(me), "timeout"));
                }
            }
            Emulator.waitFor("the count in the key", () -> (Long) Emulator.field(player(me), "timeout") < 3500L);
            Emulator.waitFor("three seconds", 15000, () -> Emulator.getInt("bannerCode") == 0);
            assertEquals(me, Emulator.getInt("offenderIndex"));
            assertEquals(fouls + 1, stat(0, 11));
            Emulator.frames(2);
            assertEquals("counted again from the start", 7000L, Emulator.field(player(me), "timeout"));
        } finally {
            Emulator.setField(player(7), "scripted", false);
            rule(0, false);
        }
    }

    /**
     * A change of formation lays out the user's teammates anew (layoutUnits 1); a teammate whose
     * new place is the cell the user's player holds takes the user's place in the formation, and
     * his cell says so.
     */
    @Test
    public void aTeammateWhosePlaceTheUserHoldsTakesTheUsersPlaceInTheFormation() {
        waitForPlay();
        Emulator.onEventThread(() -> {
            give(0); // the user's side attacks
            int me = Emulator.getInt("activeUnit");
            int mate = me == 0 ? 1 : 0;
            byte[] offsets = (byte[]) Emulator.get("formationCells");
            int base = Emulator.getInt("userAttackFormation") * 5;
            int ofs = (Boolean) Emulator.field(player(me), "attacksRight") ? 16 : 0;
            int mine = offsets[base + Emulator.intField(player(me), "slot")] + ofs;
            Emulator.setField(player(me), "zone", offsets[base + Emulator.intField(player(mate), "slot")] + ofs);
            Emulator.call(null, "layoutUnits", 1);
            assertEquals(mine, Emulator.intField(player(mate), "cell"));
            assertEquals(mate, ((byte[]) Emulator.get("cellOccupant"))[mine]);
        });
    }

    /** The foul action (30) with no call pending (callCode -1, as every frame starts) does nothing. */
    @Test
    public void theFoulActionWithNoCallPendingDoesNothing() {
        waitForPlay();
        Emulator.onEventThread(() -> {
            int stage = Emulator.getInt("bannerCode");
            Emulator.set("callCode", -1);
            Emulator.call(null, "applyAction", 0, 30);
            assertEquals(stage, Emulator.getInt("bannerCode"));
        });
    }

    /**
     * The quarter-break line "~8 is on fire today" names the best scorer of the side it is about;
     * with no points on that side, the first of its players.
     */
    @Test
    public void theCommentaryNamesTheFirstPlayerOfASideWithNoPoints() {
        waitForPlay();
        Emulator.onEventThread(() -> {
            boolean swap = (Boolean) Emulator.get("userTeamHome");
            short[] table = (short[]) Emulator.get("playerStats");
            short[] kept = table.clone();
            try {
                Emulator.set("userTeamHome", false); // the line is about the away side, slots 10-19
                for (int i = 10; i < 20; i++) {
                    table[i * 19] = 0;
                }
                byte[] pack = ((byte[][]) Emulator.get("teamRecords"))[1];
                String first = ((String[]) Emulator.get("nameTable"))[(pack[12] & 255) << 8 | pack[13] & 255];
                String line = (String) Emulator.call(null, "expandTemplate", 248);
                assertTrue(line, line.endsWith(first + " is on fire today."));
            } finally {
                Emulator.set("userTeamHome", swap);
                System.arraycopy(kept, 0, table, 0, kept.length);
            }
        });
    }
}
