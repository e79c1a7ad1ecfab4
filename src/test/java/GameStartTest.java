import org.junit.Test;

public class GameStartTest {
    @Test
    public void startsOnGameCanvasAndRunsFrames() {
        Emulator.start();
        Emulator.waitFor("a GameCanvas as the current Displayable",
                () -> Emulator.currentDisplayable() instanceof GameCanvas);
        final long t = GameCanvas.frameTime;
        Emulator.waitFor("GameCanvas.frameTime to advance", () -> GameCanvas.frameTime > t + 2);
    }
}
