import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** setScreen maps a logical screen (a script id) to the screenId that drawScreen dispatches. */
public class SetScreenTest {
    private static int[] saved() {
        return new int[] {GameCanvas.screenId, GameCanvas.currentScreen, GameCanvas.cursor2, GameCanvas.bonusLimit};
    }

    private static void restore(int[] s) {
        GameCanvas.screenId = s[0];
        GameCanvas.currentScreen = s[1];
        GameCanvas.cursor2 = s[2];
        GameCanvas.bonusLimit = s[3];
    }

    @Test
    public void mapsScriptScreensToTheirHandlers() {
        Emulator.start();
        Emulator.onEventThread(() -> {
            int[] s = saved();
            try {
                // main menu, pause menu, options, credits, retry page, quick match set-up
                int[][] map = {{28, 3}, {22, 33}, {23, 33}, {5, 36}, {31, 36}, {0, 25}, {1, 45}, {14, 14}, {4, 22}};
                for (int[] m : map) {
                    GameCanvas.setScreen(m[0], 2);
                    assertEquals("screen " + m[0], m[1], GameCanvas.screenId);
                    assertEquals(m[0], GameCanvas.currentScreen);
                    assertEquals(2, GameCanvas.cursor2);
                }
            } finally {
                restore(s);
            }
        });
    }

    @Test
    public void endOfMatchCommentFollowsTheScoreLine() {
        Emulator.start();
        Emulator.onEventThread(() -> {
            int[] s = saved();
            short[] table = GameCanvas.bonusTable;
            boolean swap = GameCanvas.flagSwap;
            try {
                GameCanvas.bonusTable = new short[38];
                GameCanvas.flagSwap = true;
                GameCanvas.setScreen(34, 0);
                assertEquals("a tie", 252, GameCanvas.bonusLimit);
                GameCanvas.bonusTable[0] = 40;
                GameCanvas.setScreen(34, 0);
                assertTrue("a big win", GameCanvas.bonusLimit == 247 || GameCanvas.bonusLimit == 248);
                GameCanvas.flagSwap = false;
                GameCanvas.setScreen(34, 0);
                assertTrue("a big loss", GameCanvas.bonusLimit == 256 || GameCanvas.bonusLimit == 257);
                GameCanvas.bonusTable[19] = 30;
                GameCanvas.setScreen(34, 0);
                assertTrue("a close loss", GameCanvas.bonusLimit >= 253 && GameCanvas.bonusLimit <= 255);
            } finally {
                GameCanvas.bonusTable = table;
                GameCanvas.flagSwap = swap;
                restore(s);
            }
        });
    }
}
