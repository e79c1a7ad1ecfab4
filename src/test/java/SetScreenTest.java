/*
 * Drives setScreen through the Emulator on its event thread. The tests check that each script
 * screen lands on its expected screenId and that screen 34 picks an end-of-match message from the
 * score table and the user's side. withSavedState snapshots six fields first and restores them
 * afterwards, so a test leaves the screen state as it found it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** setScreen maps a logical screen (a script id) to the screenId that drawScreen dispatches. */
public class SetScreenTest {
    private static final String[] STATE = {"screenId", "currentScreen", "menuCursor", "messageId", "teamStats", "userTeamHome"};

    /** Runs r between two paints and puts the screen state back afterwards. */
    private static void withSavedState(Runnable r) {
        Emulator.start();
        Emulator.onEventThread(() -> {
            Object[] saved = new Object[STATE.length];
            for (int i = 0; i < STATE.length; i++) {
                saved[i] = Emulator.get(STATE[i]);
            }
            try {
                r.run();
            } finally {
                // Restoring in finally puts the state back even when an assertion inside r fails,
                // so later tests start from the same screen.
                for (int i = 0; i < STATE.length; i++) {
                    Emulator.set(STATE[i], saved[i]);
                }
            }
        });
    }

    private static void setScreen(int screen, int cursor) {
        Emulator.call(null, "setScreen", screen, cursor);
    }

    @Test
    public void mapsScriptScreensToTheirHandlers() {
        withSavedState(() -> {
            // main menu, pause menu, options, credits, retry page, quick match set-up
            int[][] map = {{28, 3}, {22, 33}, {23, 33}, {5, 36}, {31, 36}, {0, 25}, {1, 45}, {14, 14}, {4, 22}};
            // Each pair is a script screen and the screenId it should dispatch to; for example
            // {28, 3} passes 28 and expects screenId 3, with currentScreen 28 and cursor 2.
            for (int[] m : map) {
                setScreen(m[0], 2);
                assertEquals("screen " + m[0], m[1], Emulator.getInt("screenId"));
                assertEquals(m[0], Emulator.getInt("currentScreen"));
                assertEquals(2, Emulator.getInt("menuCursor"));
            }
        });
    }

    @Test
    public void endOfMatchCommentFollowsTheScoreLine() {
        withSavedState(() -> {
            // An all-zero table of 38 entries gives level scores, which the test expects to be a
            // tie (message 252).
            short[] table = new short[38];
            Emulator.set("teamStats", table);
            Emulator.set("userTeamHome", true);
            setScreen(34, 0);
            assertEquals("a tie", 252, Emulator.getInt("messageId"));
            table[0] = 40;
            setScreen(34, 0);
            int big = Emulator.getInt("messageId");
            assertTrue("a big win", big == 247 || big == 248);
            // The same 40-point table with the user away is expected to read as a big loss.
            Emulator.set("userTeamHome", false);
            setScreen(34, 0);
            int loss = Emulator.getInt("messageId");
            assertTrue("a big loss", loss == 256 || loss == 257);
            // Adding 30 to entry 19 narrows the gap against the 40, so the loss is expected to
            // count as close.
            table[19] = 30;
            setScreen(34, 0);
            int close = Emulator.getInt("messageId");
            assertTrue("a close loss", close >= 253 && close <= 255);
        });
    }
}
