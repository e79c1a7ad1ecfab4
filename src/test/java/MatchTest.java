import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A quick match played with the keys, from the main menu to the final statistics and back. */
public class MatchTest {
    private static final int[] ARROWS = {-1, -6, -2, -5};
    private int held;
    private int shooting;

    private void holdArrows(int want) {
        for (int k = 0; k < 4; k++) {
            int bit = 1 << k;
            if ((want & bit) != 0 && (held & bit) == 0) {
                Emulator.keyDown(ARROWS[k]);
            } else if ((want & bit) == 0 && (held & bit) != 0) {
                Emulator.keyUp(ARROWS[k]);
            }
        }
        held = want;
    }

    /** The user's side: carry the ball to the basket and shoot ('0' held), or chase the ball; free throws. */
    private void play() {
        Object[] players = (Object[]) Emulator.get("players");
        Object ball = Emulator.get("board");
        if (shooting > 0) {
            if (--shooting == 0) {
                Emulator.keyUp(48);
            }
            return;
        }
        if (Emulator.getInt("gameMode") == 64) {
            // a free throw: '0' held a moment, then let go
            holdArrows(0);
            Emulator.keyDown(48);
            shooting = 8;
            return;
        }
        Object me = players[Emulator.getInt("activeUnit")];
        if (Emulator.intField(me, "state") == 10) {
            holdArrows(0);
            Emulator.press(53);
            return;
        }
        Object rim = ((Object[]) Emulator.get("hoops"))[(Boolean) Emulator.field(me, "attacksRight") ? 1 : 0];
        Object goal = (Boolean) Emulator.field(me, "hasBall") ? rim : ball;
        int dx = Emulator.intField(goal, "posX") - Emulator.intField(me, "posX");
        int dy = Emulator.intField(goal, "posY") - Emulator.intField(me, "posY");
        if (goal == rim && Math.abs(dx) < 9000 && Math.abs(dy) < 4000) {
            holdArrows(0);
            Emulator.keyDown(48);
            shooting = 8;
            return;
        }
        holdArrows((dy < -1500 ? 1 : 0) | (dy > 1500 ? 2 : 0) | (dx < -2000 ? 4 : 0) | (dx > 2000 ? 8 : 0));
        if (goal == ball && Math.random() < 0.05) {
            Emulator.press(53);
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aQuickMatchIsPlayedToTheStatisticsAndBack() {
        Emulator.toMainMenu();
        Emulator.keepingSaveData(() -> {
            Emulator.choose(0);
            boolean statistics = false;
            boolean playerOfTheMatch = false;
            short[] result = null;
            long end = System.currentTimeMillis() + 8 * 60000;
            while (System.currentTimeMillis() < end) {
                int screen = Emulator.getInt("screenId");
                if (screen == 5) {
                    // short periods: each one, overtime too, starts its clock at 12 s
                    if ((Long) Emulator.get("gameClock") > 12000L) {
                        Emulator.onEventThread(() -> {
                            if ((Long) Emulator.get("gameClock") > 12000L) {
                                Emulator.set("gameClock", 12000L);
                            }
                        });
                    }
                    play();
                } else {
                    holdArrows(0);
                    if (screen == 9) {
                        statistics = true;
                        result = ((short[]) Emulator.get("teamStats")).clone();
                    } else if (screen == 22 && statistics) {
                        playerOfTheMatch = true;
                    } else if (screen == 3 && statistics) {
                        break;
                    }
                    // skip the tutorial offer, start from the line-up, then go on with '5'; keys
                    // pressed while loading would pass the next screen unseen, and one pressed
                    // while the main menu is still shown could land on the offer
                    if (screen != 8 && screen != 3) {
                        Emulator.press(screen == 21 ? -21 : screen == 14 ? -22 : 53);
                    }
                    pause(250);
                }
                pause(20);
            }
            assertTrue("the statistics screen", statistics);
            assertTrue("the player of the match", playerOfTheMatch);
            assertEquals("back at the main menu", 3, Emulator.getInt("screenId"));
            assertTrue("points were scored: " + result[0] + ":" + result[19], result[0] + result[19] > 0);
        });
    }
}
