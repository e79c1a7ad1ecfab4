import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It makes the one GameCanvas, whose own thread runs the game from then on.
 */
public final class GloftKBPB extends MIDlet {

    // version text shown on the credits screen
    static String versionText = "";

    static GameCanvas canvas;

    public GloftKBPB() {
    }

    protected void startApp() {
        // All GameCanvas state is static, so only the first call makes a canvas. A resume puts it
        // back on the display; showNotify then reopens the pause screen.
        if (GloftKBPB.canvas == null) {
            String version = getAppProperty("MIDlet-Version");
            GloftKBPB.versionText = version == null ? "" : version;
            GloftKBPB.canvas = new GameCanvas(this);
        } else {
            Display.getDisplay(this).setCurrent(GloftKBPB.canvas);
        }
    }

    // Backgrounding is handled by hideNotify. paused must stay untouched: it ends the run loop.
    protected void pauseApp() {
    }

    // GameCanvas.run calls this just before notifyDestroyed.
    protected void destroyApp(boolean unconditional) {
        Effects.stopPlayer();
        GameCanvas.running = false;
    }
}
