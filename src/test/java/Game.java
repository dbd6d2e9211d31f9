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

    /**
     * The MIDlet seen last; started waits for a different one.
     */
    private static MIDlet current;

    private Game() {
    }

    /** Starts HG in a new emulator with empty record stores. */
    public static void launch() {
        stop();
        // Flags ask for quiet output, the JAD's properties and the game classes from target.
        Headless.main(new String[] {"--quiet", "--propertiesjad", "target/HG.jad", "--appclasspath", "target/classes", "HG"});
        started();
    }

    /** Starts HG, skips the splash and answers the sound prompt with yes, ending on the main menu. */
    public static void toMainMenu() {
        launch();
        waitFor("the splash", () -> getInt("HG", "state") == 8);
        key(FIRE);
        // Each key waits for the page it leads to, so no input is lost.
        waitForPage(8);
        key(FIRE);
        waitForPage(0);
    }

    /** Ends HG and starts it again in the same emulator, whose record stores stay. */
    public static void restart() throws Exception {
        stop();
        // The emulator's shared instance is private and is read by reflection.
        Field instance = Class.forName("org.microemu.app.Common").getDeclaredField("instance");
        instance.setAccessible(true);
        Object common = instance.get(null);
        common.getClass().getMethod("initMIDlet", boolean.class).invoke(common, true);
        started();
    }

    private static void started() {
        // Waiting for a MIDlet other than current avoids taking the one just stopped.
        waitFor("HG running", () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("HG")
                && MIDletBridge.getCurrentMIDlet() != current);
        current = MIDletBridge.getCurrentMIDlet();
    }

    /** Ends the running HG, as its exit command does. */
    public static void stop() {
        // There is nothing to stop before the first launch or after the game has ended itself.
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
            // Game classes must come from the MIDlet's loader, since the test's own loader would
            // give different classes.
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
        // Walks up the superclasses, because getDeclaredField sees the fields of one class only.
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

    public static int getInt(Object target, String field) {
        return ((Number) get(target, field)).intValue();
    }

    public static void set(String className, String field, Object value) {
        try {
            // Unlike get, this looks only in the named class, not in its superclasses.
            Field f = type(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(field, e);
        }
    }

    /** Calls a static method of a game class; int arguments are matched to int parameters. */
    public static Object call(String className, String method, Object... args) {
        // The first method with a matching name and argument count wins. Overloads of equal arity
        // are not told apart.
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
        // Example: top 40, height 200, scroll 10, offset -60 and item height 20 give y 80.
        int top = (Integer) get(menu, "itemsTop") + (Integer) get(menu, "itemsHeight") / 2 - (Integer) get(menu, "scrollPos");
        int y = top + ((int[]) get(menu, "itemOffsets"))[index] + (Integer) get(item(index), "height") / 2;
        int x = ((Integer) get(menu, "itemsLeft") + (Integer) get(menu, "itemsRight")) / 2;
        tap(x, y);
    }

    // ------------------------------------------------------------------ playing a level

    /** Starts a level by the level picker's command and answers its intro, ending on the board. */
    public static void startLevel(int level) {
        command(2, level);
        waitFor("level " + level, () -> getInt("HG", "currentLevel") == level && (Boolean) get("HG", "introDone")
                && get("HG", "loaderThread") == null && getInt("HG", "state") <= 1);
        // Intro screens may need several presses, so fire is pressed until the screen changes.
        while (getInt("HG", "screenId") == 2) {
            key(FIRE);
            frames(2);
        }
        waitForBoard();
    }

    /** Waits until the board, with no screen over it, takes the game's input. */
    public static void waitForBoard() {
        waitFor("the board", () -> getInt("HG", "state") == 0 && getInt("HG", "screenId") == 0);
    }

    public static Object board() {
        return get("HG", "board");
    }

    /** Waits until no die rolls, no effect runs and the board takes input, over a few frames. */
    public static void idle() {
        // Four checks a frame apart, so a flag set late in a frame is still seen.
        for (int i = 0; i < 4; i++) {
            waitFor("a still board", () -> {
                for (String flag : new String[] {"menuOpen", "popupShown", "infoShown", "actionShown", "confirmShown", "hintShown"}) {
                    if ((Boolean) get("HG", flag)) {
                        return false;
                    }
                }
                return !(Boolean) get(board(), "busy");
            });
            frames(1);
        }
    }

    /** Taps the middle of a board cell. */
    public static void tapCell(int x, int y) {
        // Cells are taken as square. Example: size 20, boardX 10 and x 2 give 60.
        int size = ((Number) call("GameAssets", "getSpriteWidth", 26)).intValue();
        tap(getInt("BoardRenderer", "boardX") + x * size + size / 2, getInt("BoardRenderer", "boardY") + y * size + size / 2);
    }

    /**
     * Rolls the die at the first cell along the route through the other cells by taps: the die,
     * the cell where the route turns, then its end.
     */
    public static void roll(int... cells) {
        idle();
        tapCell(cells[0], cells[1]);
        // Direction of the first leg. Example: 1,1 1,2 1,3 2,3 turns at 1,3. A straight route taps
        // only the die and its end.
        int dx = cells[2] - cells[0], dy = cells[3] - cells[1];
        for (int i = 2; i + 3 < cells.length; i += 2) {
            if (cells[i + 2] - cells[i] != dx || cells[i + 3] - cells[i + 1] != dy) {
                idle();
                tapCell(cells[i], cells[i + 1]);
                break;
            }
        }
        idle();
        tapCell(cells[cells.length - 2], cells[cells.length - 1]);
        idle();
    }

    /** The die, source or sink at a cell of one of the board's lists, or null. */
    public static Object at(String list, int x, int y) {
        for (Object die : (java.util.Vector<?>) get(board(), list)) {
            Object cell = get(die, "position");
            // The cell's row is matched to x and col to y, as tapCell uses them.
            if ((Integer) get(cell, "row") == x && (Integer) get(cell, "col") == y) {
                return die;
            }
        }
        return null;
    }

    public static int count(String list) {
        return ((java.util.Vector<?>) get(board(), list)).size();
    }

    /** Waits for the won level's reveal. */
    public static void waitForWin() {
        waitFor("the won level", () -> getInt("HG", "screenId") == 1 && (Boolean) get("HG", "busy"));
    }

    /** Runs one of HG's commands, as a menu item or soft key does. */
    public static void command(int command, int arg) {
        call("HG", "handleCommand", command, arg);
        // Two frames let the game react before the next step.
        frames(2);
    }

    /** Presses and releases a key, then lets the game take it. */
    public static void key(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        // Press and release go back to back, and the frames give the game time to act.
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
            // lastFrameTime changes each frame. The one-second limit per frame stops a stalled
            // game from hanging the test.
            Object frame = get(current, "lastFrameTime");
            long end = System.currentTimeMillis() + 1000;
            while (get(current, "lastFrameTime").equals(frame) && System.currentTimeMillis() < end) {
                sleep(5);
            }
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition) {
        // Polls every 10 ms for up to 20 seconds, then fails.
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
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
