import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** keyPressed/keyReleased turn the phone's key codes into the game's key bits. */
public class InputTest {
    @Test
    public void keyCodesBecomeKeyBits() {
        Emulator.start();
        final GameCanvas canvas = (GameCanvas) Emulator.currentDisplayable();
        Emulator.onEventThread(() -> {
            // up, down, left, right, fire, soft keys, '#', '*', '0', '9'; negatives and positives alike
            int[][] keys = {{-1, 1}, {-6, 2}, {-2, 4}, {-5, 8}, {-20, 16}, {20, 16}, {-21, 1048576},
                    {-22, 2097152}, {35, 524288}, {42, 262144}, {48, 256}, {57, 131072}, {-3, 0}};
            try {
                for (int[] k : keys) {
                    GameCanvas.keyBits = 0;
                    GameCanvas.releasedBits = 0;
                    canvas.keyPressed(k[0]);
                    assertEquals("pressed " + k[0], k[1], GameCanvas.keyBits);
                    canvas.keyReleased(k[0]);
                    assertEquals("released " + k[0], k[1], GameCanvas.releasedBits);
                }
            } finally {
                GameCanvas.keyBits = 0;
                GameCanvas.releasedBits = 0;
            }
        });
    }
}
