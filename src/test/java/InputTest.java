/*
 * Calls the canvas's keyPressed and keyReleased directly on the event thread for each key code and
 * checks the exact bit each leaves in keyBits and releasedBits; -3 must leave none.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** keyPressed/keyReleased turn the phone's key codes into the game's key bits. */
public class InputTest {
    @Test
    public void keyCodesBecomeKeyBits() {
        Emulator.start();
        final Object canvas = Emulator.currentDisplayable();
        Emulator.onEventThread(() -> {
            // up, down, left, right, fire, soft keys, '#', '*', '0', '9'; negatives and positives alike
            int[][] keys = {{-1, 1}, {-6, 2}, {-2, 4}, {-5, 8}, {-20, 16}, {20, 16}, {-21, 1048576},
                    {-22, 2097152}, {35, 524288}, {42, 262144}, {48, 256}, {57, 131072}, {-3, 0}};
            try {
                for (int[] k : keys) {
                    // Both fields are zeroed before every key so the exact-value asserts see that
                    // key's bit alone.
                    Emulator.set("keyBits", 0);
                    Emulator.set("releasedBits", 0);
                    Emulator.call(canvas, "keyPressed", k[0]);
                    assertEquals("pressed " + k[0], k[1], Emulator.getInt("keyBits"));
                    Emulator.call(canvas, "keyReleased", k[0]);
                    assertEquals("released " + k[0], k[1], Emulator.getInt("releasedBits"));
                }
            } finally {
                // Zeroed again even when an assert fails, so the game goes on with no key bits
                // left set.
                Emulator.set("keyBits", 0);
                Emulator.set("releasedBits", 0);
            }
        });
    }
}
