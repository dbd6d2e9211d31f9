import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import javax.microedition.midlet.MIDlet;

/**
 * Test harness: runs the real HG MIDlet in MicroEmulator's Headless mode in this JVM. The game's
 * classes are loaded by MicroEmulator's class loader, so they are reached by name through the
 * running MIDlet, and input goes through the display as a device sends it.
 */
public final class Game {
    // MicroEmulator key codes
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private static MIDlet current;

    private Game() {
    }

    /** Starts HG in a new emulator with empty record stores. */
    public static void launch() {
        stop();
        Headless.main(new String[] {"--quiet", "--propertiesjad", "target/HG.jad", "--appclasspath", "target/classes", "HG"});
        started();
    }

    /** Starts HG, skips the splash and answers the sound prompt with yes, ending on the main menu. */
    public static void toMainMenu() {
        launch();
        waitFor("the splash", () -> getInt("HG", "state") == 8);
        key(FIRE);
        waitForPage(8);
        key(FIRE);
        waitForPage(0);
    }

    /** Ends HG and starts it again in the same emulator, whose record stores stay. */
    public static void restart() throws Exception {
        stop();
        Field instance = Class.forName("org.microemu.app.Common").getDeclaredField("instance");
        instance.setAccessible(true);
        Object common = instance.get(null);
        common.getClass().getMethod("initMIDlet", boolean.class).invoke(common, true);
        started();
    }

    private static void started() {
        waitFor("HG running", () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("HG")
                && MIDletBridge.getCurrentMIDlet() != current);
        current = MIDletBridge.getCurrentMIDlet();
    }

    /** Ends the running HG, as its exit command does. */
    public static void stop() {
        if (current != null && isRunning()) {
            command(4100, 0);
            waitFor("HG stopped", () -> !isRunning());
        }
    }

    public static boolean isRunning() {
        return (Boolean) get("HG", "running");
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(current).getDisplayAccess();
    }

    public static Class<?> type(String name) {
        try {
            return Class.forName(name, true, current.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** A static field of a game class. */
    public static Object get(String className, String field) {
        return get(type(className), null, field);
    }

    /** A field of a game object. */
    public static Object get(Object target, String field) {
        return get(target.getClass(), target, field);
    }

    private static Object get(Class<?> type, Object target, String field) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // declared further up
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(field, e);
            }
        }
        throw new IllegalArgumentException(field);
    }

    public static int getInt(String className, String field) {
        return ((Number) get(className, field)).intValue();
    }

    public static void set(String className, String field, Object value) {
        try {
            Field f = type(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(field, e);
        }
    }

    /** Calls a static method of a game class; int arguments are matched to int parameters. */
    public static Object call(String className, String method, Object... args) {
        for (Method m : type(className).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(method, e);
                }
            }
        }
        throw new IllegalArgumentException(method);
    }

    /** The page of the top menu screen, or -1 with none. */
    public static int page() {
        Object top = call("HG", "topScreen");
        return top == null ? -1 : (Integer) get(top, "currentPage");
    }

    public static void waitForPage(int page) {
        waitFor("page " + page, () -> page() == page && getInt("HG", "state") == 1);
    }

    /** The widget at index of the top menu screen. */
    public static Object item(int index) {
        return ((Object[]) get(call("HG", "topScreen"), "items"))[index];
    }

    /** Taps the middle of the item at index of the top menu screen, where drawItems puts it. */
    public static void tapItem(int index) {
        Object menu = call("HG", "topScreen");
        int top = (Integer) get(menu, "itemsTop") + (Integer) get(menu, "itemsHeight") / 2 - (Integer) get(menu, "scrollPos");
        int y = top + ((int[]) get(menu, "itemOffsets"))[index] + (Integer) get(item(index), "layer") / 2;
        int x = ((Integer) get(menu, "itemsLeft") + (Integer) get(menu, "itemsRight")) / 2;
        tap(x, y);
    }

    /** Runs one of HG's commands, as a menu item or soft key does. */
    public static void command(int command, int arg) {
        call("HG", "handleCommand", command, arg);
        frames(2);
    }

    /** Presses and releases a key, then lets the game take it. */
    public static void key(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        frames(3);
    }

    /** Presses and releases the pointer at one point, a frame apart. */
    public static void tap(int x, int y) {
        display().pointerPressed(x, y);
        frames(2);
        display().pointerReleased(x, y);
        frames(3);
    }

    /** Waits until the game has run the given number of frames. */
    public static void frames(int count) {
        for (int i = 0; i < count; i++) {
            int tick = getInt("HG", "tickCounter");
            long end = System.currentTimeMillis() + 1000;
            while (getInt("HG", "tickCounter") == tick && System.currentTimeMillis() < end) {
                sleep(5);
            }
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (Exception e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
