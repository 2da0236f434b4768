import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the suite jar in headless MicroEmulator, as a phone would, and reaches into the MIDlet
 * it loaded. The host loads the game's classes itself, so they are read through reflection.
 */
class Phone {
    /**
     * The negative key codes the host display takes for arrows, fire and soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static ClassLoader loader;
    static Object midlet;

    interface Check {
        boolean ok() throws Exception;
    }

    static void start() throws Exception {
        // A 128x160 screen. The suite.jar system property names the jar to run.
        Headless.main(new String[] {"--resizableDevice", "128", "160", System.getProperty("suite.jar")});
        midlet = MIDletBridge.getCurrentMIDlet();
        // The game's classes are visible only through the loaded MIDlet's class loader.
        loader = midlet.getClass().getClassLoader();
        waitFor("the canvas", () -> canvas() != null);
    }

    // Starts the MIDlet and goes on to the main menu with short frames.
    static void startToMenu() throws Exception {
        start();
        // Frames are shortened once the legal screens show, so the rest of the start runs quickly.
        waitFor("the legal screens", () -> num("GameMain", "state") == 14);
        set("GameMain", "frameTime", 5L);
        // State 2 alone is not enough: legal must also be cleared.
        waitFor("the main menu", () -> num("GameMain", "state") == 2 && !(Boolean) get("GameMain", "legal"));
    }

    static Object canvas() throws Exception {
        return get("Pop2MIDlet", "canvas");
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        // Static fields only, read with a null receiver.
        return field(loader.loadClass(cls), name).get(null);
    }

    static int num(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(loader.loadClass(cls), name).set(null, value);
    }

    // A field of an object, looked up through its class and superclasses.
    static Object of(Object obj, String name) throws Exception {
        // Walks up the class chain and rethrows the lookup failure once it reaches Object.
        for (Class<?> c = obj.getClass();; c = c.getSuperclass()) {
            try {
                return field(c, name).get(obj);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    static int numOf(Object obj, String name) throws Exception {
        return ((Number) of(obj, name)).intValue();
    }

    static void setOf(Object obj, String name, Object value) throws Exception {
        for (Class<?> c = obj.getClass();; c = c.getSuperclass()) {
            try {
                field(c, name).set(obj, value);
                return;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    // Calls a method by name on an object, or on a class given by its name as a String.
    static Object call(Object target, String name, Object... args) throws Exception {
        // A String names a class, and its static method is called with no receiver.
        Class<?> c = target instanceof String ? loader.loadClass((String) target) : target.getClass();
        Object self = target instanceof String ? null : target;
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matches on name and argument count only, so the first method found wins among
                // overloads with the same count.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(self, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void waitFor(String what, Check check) throws Exception {
        // Polls every 10 ms and fails after 30 s.
        long end = System.currentTimeMillis() + 30000L;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10L);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * A key tap through the host's display, held for a few frames. It lands just after a frame
     * ends, so the next update sees it before the frame's end clears the soft keys.
     */
    static void press(int key) throws Exception {
        // Waits for the frame count to move, so this must not be used while the loop is frozen.
        int frame = num("GameMain", "frameCount");
        while (num("GameMain", "frameCount") == frame) {
            Thread.yield();
        }
        display().keyPressed(key);
        // Held 60 ms so at least one update sees the key down.
        Thread.sleep(60L);
        display().keyReleased(key);
        Thread.sleep(60L);
    }

    // Picks a main-menu item with the right soft key.
    static void choose(int item) throws Exception {
        set("GameMain", "menu", item);
        press(RIGHT_SOFT);
    }

    /**
     * Stops the game loop where it waits for a paint, which no longer comes, so a test can run
     * the game's own update frame by frame.
     */
    static void freeze() throws Exception {
        set("GameMain", "ready", false);
        // Gives the loop time to reach its wait for a paint.
        Thread.sleep(300L);
    }

    // Runs the thirteen loading steps of a level through the game's own update.
    static void load(int level) throws Exception {
        set("GameMain", "level", level);
        set("GameMain", "state", 4);
        // Thirteen frames are the full loading sequence, which ends in play.
        update(13);
    }

    static void update(int frames) throws Exception {
        for (int i = 0; i < frames; i++) {
            call(canvas(), "update");
        }
    }
}
