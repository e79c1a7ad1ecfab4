/*
 * Starts the emulator, waits until a GameCanvas is shown and its frameTime exceeds the first
 * reading by more than two, then checks a midlet exists.
 */
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class GameStartTest {
    @Test
    public void startsOnGameCanvasAndRunsFrames() {
        Emulator.start();
        Emulator.waitFor("a GameCanvas as the current Displayable",
                () -> Emulator.game().isInstance(Emulator.currentDisplayable()));
        final long t = (Long) Emulator.get("frameTime");
        Emulator.waitFor("GameCanvas.frameTime to advance", () -> (Long) Emulator.get("frameTime") > t + 2);
        assertNotNull(Emulator.get("midlet"));
    }
}
