import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the GloftKBPB MIDlet once per JVM in MicroEmulator's headless host and drives it. The
 * MIDlet's classes come from the emulator's own class loader, as in the window (it is what
 * serves the game's resources), so the game's statics are reached through that loader.
 */
final class Emulator {
    static final long TIMEOUT = 10000;
    private static boolean started;

    private Emulator() {}

    /** Starts the MIDlet unless already running and waits for its first Displayable. */
    static synchronized void start() {
        if (!started) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--device", "org/microemu/device/default/kbpb.xml", "GloftKBPB"});
            started = true;
        }
        waitFor("a current Displayable", () -> currentDisplayable() != null);
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    private static DisplayAccess display() {
        MIDlet m = midlet();
        return m == null ? null : MIDletBridge.getMIDletAccess(m).getDisplayAccess();
    }

    static Displayable currentDisplayable() {
        DisplayAccess d = display();
        return d == null ? null : d.getCurrent();
    }

    /** Queues keyPressed then keyReleased for the current Displayable on the emulator's event thread. */
    static void press(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
    }

    /** The running game's GameCanvas class. */
    static Class<?> game() {
        try {
            return Class.forName("GameCanvas", true, midlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static java.lang.reflect.Field field(String name) throws Exception {
        java.lang.reflect.Field f = game().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field of the running game. */
    static Object get(String name) {
        try {
            return field(name).get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(String name) {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) {
        try {
            field(name).set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of the running game by name and argument count; target null for a static one. */
    static Object call(Object target, String name, Object... args) {
        for (java.lang.reflect.Method m : game().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw new AssertionError(e.getCause());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /**
     * From boot to the main menu (screenId 3): "no" at the sound prompt (screen 2), then any key
     * on the splash (screen 29). Does nothing once the main menu was reached.
     */
    static void toMainMenu() {
        start();
        waitFor("the sound prompt or a later screen", 20000, () -> getInt("screenId") == 2 || menuReached);
        if (!menuReached) {
            frames(2);
            press(-20);
            waitFor("the splash", 20000, () -> getInt("screenId") == 29);
            // the splash ignores keys while introStep counts down
            waitFor("the splash to take keys", () -> getInt("introStep") == 0);
            frames(2);
            press(-20);
            waitFor("the main menu", () -> getInt("screenId") == 3);
            menuReached = true;
        }
    }

    private static boolean menuReached;

    /**
     * Lets n frames pass. A key that arrives in the frame that changes the screen may be cleared
     * by that frame, as on a phone, so tests wait a frame or two before they press.
     */
    static void frames(int n) {
        final long t = (Long) get("frameTime");
        waitFor(n + " frames", () -> (Long) get("frameTime") >= t + n);
    }

    /** Holds a key down, as a phone does while it is pressed. */
    static void keyDown(int keyCode) {
        display().keyPressed(keyCode);
    }

    static void keyUp(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** Runs r on the emulator's event thread, between two paints, and waits for it. */
    static void onEventThread(Runnable r) {
        final boolean[] done = new boolean[1];
        final Throwable[] failure = new Throwable[1];
        javax.microedition.lcdui.Display.getDisplay(midlet()).callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                done[0] = true;
            }
        });
        waitFor("the event thread", () -> done[0]);
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        } else if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    static void waitFor(String what, BooleanSupplier done) {
        waitFor(what, TIMEOUT, done);
    }

    static void waitFor(String what, long millis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
