import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The two codes read on the main menu: unlock everything (D) and the always-win season (F). */
public class CheatCodeTest {
    /** Types a code as a player does: each key is taken (and its frame over) before the next. */
    private static void type(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            final int next = (i + 1) % 5;
            Emulator.press(keys[i]);
            Emulator.waitFor("key " + (i + 1) + " of the code",
                    () -> Emulator.getInt("cheatIndex") == next && Emulator.getInt("keyBits") == 0);
            Emulator.frames(1);
        }
    }

    @Test
    public void unlockAndHardModeCodes() {
        Emulator.toMainMenu();
        Emulator.keepingSaveData(() -> {
            Emulator.frames(2);
            type(42, 35, 52, 54, 35); // * # 4 6 #
            byte[] save = (byte[]) Emulator.get("saveData");
            assertArrayEquals(new byte[] {5, 8, 50, 1, 1, 8},
                    new byte[] {save[14], save[15], save[18], save[19], save[20], save[21]});

            final boolean hard = (Boolean) Emulator.get("favourUserTeam");
            type(56, 42, 35, 35, 54); // 8 * # # 6
            assertEquals(!hard, Emulator.get("favourUserTeam"));
            type(56, 42, 35, 35, 54);
            assertEquals(hard, Emulator.get("favourUserTeam"));
            while (Emulator.getInt("menuCursor") != 0) { // '8' also moved the menu cursor down
                final int at = Emulator.getInt("menuCursor");
                Emulator.press(-1);
                Emulator.waitFor("the menu cursor to move up", () -> Emulator.getInt("menuCursor") != at);
            }
        });
    }
}
