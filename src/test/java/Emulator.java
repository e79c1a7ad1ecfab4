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
        return gameClass("GameCanvas");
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
        return call(game(), target, name, args);
    }

    /** A static method of another class of the running game (Effects, ...). */
    static Object callStatic(String className, String name, Object... args) {
        return call(gameClass(className), null, name, args);
    }

    private static Object call(Class<?> c, Object target, String name, Object[] args) {
        for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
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
            // the splash ignores keys while inputBlockFrames counts down
            waitFor("the splash to take keys", () -> getInt("inputBlockFrames") == 0);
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

    // ---- ending and starting the MIDlet again, as a phone does between two runs ----

    /** The JAD the build ships (pom: kbpb.jad), whose properties the start command passes. */
    static java.io.File jad() {
        String path = System.getProperty("kbpb.jad");
        return path == null ? null : new java.io.File(path);
    }

    /** Waits until the game's MIDlet has ended (destroyApp, notifyDestroyed): the emulator's launcher replaces it. */
    static void waitForEnd() {
        waitFor("the MIDlet to end", () -> midlet() == null || !midlet().getClass().getName().equals("GloftKBPB"));
    }

    /** Ends the running game as its own exit does (the run loop stops), unless it has ended already. */
    static void end() {
        if (midlet() != null && midlet().getClass().getName().equals("GloftKBPB")) {
            set("running", false);
        }
        waitForEnd();
    }

    /**
     * Starts GloftKBPB again in the same emulator after end(): a new class loader gives fresh statics,
     * the record stores (in memory) are kept. With the shipped JAD its properties come along, as
     * in the start command. Then boots to the main menu as toMainMenu does.
     */
    static void restart() {
        end();
        try {
            Class<?> c = Class.forName("org.microemu.app.Common");
            java.lang.reflect.Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            Object common = instance.get(null);
            if (jad() != null && jad().exists()) {
                java.lang.reflect.Field f = c.getDeclaredField("propertiesJad");
                f.setAccessible(true);
                f.set(common, jad().toURI().toURL().toString());
            }
            c.getMethod("initMIDlet", boolean.class).invoke(common, true);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        waitFor("the game to start again", () -> midlet() != null
                && midlet().getClass().getName().equals("GloftKBPB") && currentDisplayable() != null);
        menuReached = false;
        toMainMenu();
    }

    /** The URLs the MIDlet hands to platformRequest, as the emulator reports them. */
    static final java.util.List<String> platformRequests = new java.util.concurrent.CopyOnWriteArrayList<>();

    static {
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> {
            String prefix = "MIDlet requests that the device handle the following URL: ";
            if (text != null && text.startsWith(prefix)) {
                platformRequests.add(text.substring(prefix.length()));
            }
        });
    }

    /** A field of one of the game's objects (a Unit, the Board), on its class or a superclass. */
    static java.lang.reflect.Field member(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }

    static Object field(Object o, String name) {
        try {
            return member(o, name).get(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static int intField(Object o, String name) {
        return ((Number) field(o, name)).intValue();
    }

    static void setField(Object o, String name, Object value) {
        try {
            member(o, name).set(o, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Class<?> gameClass(String className) {
        try {
            return Class.forName(className, true, midlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A static field of another class of the running game (Effects, GloftKBPB, ...). */
    static Object getStatic(String className, String name) {
        try {
            java.lang.reflect.Field f = gameClass(className).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void setStatic(String className, String name, Object value) {
        try {
            java.lang.reflect.Field f = gameClass(className).getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Moves a menu's cursor (menuCursor) down to item with the down key, then presses fire. Each step
     * waits for the cursor to move: a slow paint (a sound starting) can span several frames.
     */
    static void choose(int item) {
        for (int i = 0; i < 12 && getInt("menuCursor") != item; i++) {
            final int at = getInt("menuCursor");
            press(-6);
            waitFor("the menu cursor to move", () -> getInt("menuCursor") != at);
            frames(1);
        }
        if (getInt("menuCursor") != item) {
            throw new AssertionError("menu item " + item + " not reached: cursor at " + getInt("menuCursor"));
        }
        press(-20);
        frames(2);
    }

    /** Runs steps, then puts the save data and its record stores back as they were before. */
    static void keepingSaveData(Runnable steps) {
        final byte[] before = ((byte[]) get("saveData")).clone();
        try {
            steps.run();
        } catch (RuntimeException | Error e) {
            try {
                putSaveData(before);
            } catch (RuntimeException | Error again) {
                e.addSuppressed(again);
            }
            throw e;
        }
        putSaveData(before);
    }

    static void putSaveData(byte[] data) {
        onEventThread(() -> {
            System.arraycopy(data, 0, (byte[]) get("saveData"), 0, data.length);
            call(null, "persistSaveData", true);
        });
    }

    /** Writes the headless display's last painted frame to a PNG file, taken between two paints. */
    static void screenshot(String path) {
        onEventThread(() -> {
            try {
                Object image = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
                javax.imageio.ImageIO.write((java.awt.image.RenderedImage)
                        ((org.microemu.device.j2se.J2SEMutableImage) image).getImage(), "png", new java.io.File(path));
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
    }
}
