/*
 * Runs the MIDlet's whole life cycle: a single static frame loop, a stack of menu screens, key and
 * touch input, the loading and splash sequences, and the save records for settings and level
 * progress. Each call of run() does one 30 ms frame. It picks a display state from the loader
 * thread, splash image, pause flag, loading transition, more-games view and screen stack, then
 * feeds buffered input to handleKeyEvent or handlePointerEvent for that state and advances the
 * state. Finally it queues itself again through callSerially and repaints, which reaches
 * paintGame. Commands from menus, input and the finished loader all pass through handleCommand,
 * whose top four bits pick a category. setButton and onTouch only record events for the next
 * frame, and setting state to -1 makes the next frame choose the state again.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class HG extends MIDlet implements Runnable {
    /**
     * Set by the constructor so static code, such as the exit command, can reach the running
     * MIDlet and call destroyApp.
     */
    public static HG instance = null;
    public static boolean gameStarted;
    /**
     * Game clock in milliseconds: run() adds 30 per frame only while not paused, and tap,
     * long-press and double-tap timing all compare against it, so those timings freeze during a
     * pause.
     */
    private static int tickCounter = 0;
    private static Canvas canvas;
    private static LoadThread loaderThread;
    private static boolean running;
    private static boolean paused;
    /**
     * Display state chosen by run(): 0 board, 1 menu stack, 2 paused, 3 loading transition, 5
     * loader running, 8 splash image, 9 pending, 10 more-games view. Assigning -1 makes run()
     * choose again, and run() repeats the frame at once when the value is still -1 at the end.
     */
    private static int state;
    /**
     * Has two uses: during the splash sequence it is the number of the splash image shown (s0, s1,
     * ...), and afterwards it selects the game sub-screen (0, 1 or 2) that input and drawGame act
     * on.
     */
    private static int screenId;
    private static Image splashImage;
    /**
     * Milliseconds left for the current splash image or, in state 0, until splashAction fires;
     * each frame subtracts 30, so 3000 lasts 100 frames.
     */
    private static int splashTimer;
    /**
     * Command sent to handleCommand when the state 0 countdown ends; -1 makes that call do
     * nothing.
     */
    private static int splashAction;
    /**
     * Time of the last paint of a board, menu, transition or more-games frame, or -1 when the last
     * paint drew anything else; run() and paintGame both pause the game when it is more than 3000
     * ms old.
     */
    private static long lastRenderTime;

    /**
     * Direction of the loading transition: 1 counts loadingProgress up toward loadingTarget, -1
     * counts it back down, and 0 means no transition, which keeps run() out of state 3.
     */
    private static byte loadingPhase = 0;
    private static int loadingAction = -1;
    private static int loadingProgress = 0;
    private static int loadingTarget = 0;

    /**
     * Menu screens from bottom (index 0) to top (index stackTop); it starts with two slots and
     * pushScreen grows it one slot at a time.
     */
    private static MenuScreen[] screenStack = new MenuScreen[2];
    /**
     * Lowest screen that paintGame draws: the nearest screen at or below the top whose autoHeight
     * is set, or 0. Screens above it are drawn as layers over it.
     */
    private static byte activeScreenIndex = -1;
    /**
     * Index of the top menu screen, or -1 when no menu is open and the board is shown.
     */
    private static byte stackTop = -1;

    /**
     * The newest digit presses on the pause screen, four bits each. It is cleared whenever the
     * game pauses, so a sequence must be typed within one pause.
     */
    private static long keyHistory;
    /**
     * Start of the previous frame, used by run() to hold the 30 ms pace and to spot long gaps
     * between frames.
     */
    private long lastFrameTime = System.currentTimeMillis();
    private long currentTime = System.currentTimeMillis();

    private static int pendingState = -1;
    /**
     * Settings bytes, loaded from record 0 on first use. The buffer is at least 9 bytes long, and
     * only the first 9 are written back.
     */
    private static byte[] saveData = null;
    /**
     * Copy of saveData taken before settings are edited; command 4099 restores from it and command
     * 4098 discards it.
     */
    private static byte[] saveDataBackup = null;

    // Pairs of (key code, mapped code); the pair index is the button index
    private static int[] buttonKeyCodes = new int[]{-6, 94, -7, 95, -1, 81, -3, 79, -4, 80, -2, 78, -5, 77, 48, 82,
            49, 83, 50, 84, 51, 85, 52, 86, 53, 87, 54, 88, 55, 89, 56, 90, 57, 91, 42, 93, 35, 92};
    // Triples per button: (flags, last press tick, key mask)
    private static int[] buttonFlags = new int[]{1, 0, 524227, 1, 0, 128, 3, 0, 516, 3, 0, 2056, 3, 0, 8208, 3, 0,
            32800, 7, 0, 4160, 1, 0, 1, 1, 0, 2, 1, 0, 128, 1, 0, 256, 1, 0, 512, 1, 0, 1024, 1, 0, 2048, 1, 0, 4096,
            1, 0, 8192, 1, 0, 16384, 1, 0, 32768, 1, 0, 65536, 1, 0, 131072, 1, 0, 262144};
    public static String[] modeNames = new String[]{"MAIN", "POINTER"};
    public static int[] modeValues = new int[]{1, 1};

    /**
     * Input source of the latest event: setButton sets 1 and touch events set 2. updateInput
     * copies the value into inputMode each frame.
     */
    private static int inputDirty;
    private static int inputMode;
    /**
     * Physical buttons seen as held, with one bit per pair index in buttonKeyCodes. A press adds
     * the bit, and the bit stays until a release or clearInput marks it in maskedButtons.
     */
    private static int pendingButtons = 0;
    /**
     * Buttons pressed since the last frame; updateInput merges them into pendingButtons and then
     * clears them.
     */
    private static int pressedButtons = 0;
    /**
     * Buttons released, or dropped by clearInput, whose bits still have to be removed from
     * pendingButtons. updateInput removes each one unless that button was pressed again in the
     * same frame.
     */
    private static int maskedButtons = 0;
    /**
     * Logical buttons (triple index in buttonFlags) held in the current frame; the copy kept in
     * prevButtons tells a new press from a held one.
     */
    private static int newButtons = 0;
    private static int prevButtons = 0;
    /**
     * Touch phase set by onTouch and consumed by updateInput: 0 none, 1 touch ended, 2 touch
     * began, 3 dragging, 4 from touch type 4 or from a touch held for 500 ms.
     */
    private static int touchState = 0;
    private static int touchX = 0;
    private static int touchY = 0;
    private static int prevTouchState = 0;
    private static int touchStartX = 0;
    private static int touchStartY = 0;
    /**
     * Tick when the current touch began, used to turn a touch held for 500 ms into state 4.
     */
    private static int lastTouchTime = 0;
    /**
     * Tick of the last touch end that was handled; a later end within 500 ms is flagged as a quick
     * tap.
     */
    private static int lastTouchTick = 0;

    public HG() {
        instance = this;
    }

    /**
     * Returns one settings byte, reading record 0 on first use: the record is a length byte
     * followed by that many bytes. If the record is missing or fails to read,
     * MenuScreen.makeKeyRecord supplies the defaults. An index outside the buffer throws.
     */
    public static byte getSaveByte(int index) {
        if (saveData == null) {
            if (GameAssets.recordExists(0)) {
                try {
                    DataInputStream dis = GameAssets.openRecordInput(0);
                    byte len = dis.readByte();
                    // Allocates at least 9 bytes so indexes 0 to 8 stay valid when the stored
                    // record is shorter; for example, a stored length of 6 still gives a 9-byte
                    // buffer whose last three bytes are zero.
                    saveData = new byte[len < 9 ? 9 : len];
                    dis.read(saveData, 0, len);
                } catch (Throwable t) {
                    // A read failure discards the partly filled buffer so that the defaults below
                    // are used instead.
                    saveData = null;
                }
            }
            if (saveData == null) {
                saveData = MenuScreen.makeKeyRecord();
            }
        }
        return saveData[index];
    }

    /**
     * Calls getSaveByte first so the write never lands in a null buffer and does not replace
     * values still on record; the change reaches storage only when writeSaveData runs.
     */
    public static void setSaveByte(int index, int value) {
        if (saveData == null) {
            getSaveByte(index);
        }
        saveData[index] = (byte) value;
    }

    /**
     * Rewrites record 0 in the layout getSaveByte reads: the length 9, then the first 9 settings
     * bytes. Errors are swallowed, so a failed write leaves the old record in place.
     */
    private static void writeSaveData() {
        try {
            DataOutputStream dos = GameAssets.openRecordOutput(0);
            dos.write(9);
            dos.write(saveData, 0, 9);
            GameAssets.commitRecord();
        } catch (Throwable t) {
        }
    }

    /**
     * Snapshots the settings before an edit so command 4099 can roll them back; the backup buffer
     * is reused across edits.
     */
    public static void backupSaveData() {
        if (saveDataBackup == null)
            saveDataBackup = new byte[9];
        System.arraycopy(saveData, 0, saveDataBackup, 0, saveData.length);
    }

    /**
     * The running flag lets only the first call initialise; when MIDP calls startApp again after a
     * pause, it returns at once.
     */
    protected final void startApp() {
        if (!running) {
            running = true;

            HG game = this;
            // Resets every static field the frame loop reads, so the first frame starts with no
            // loader, splash, screens, pause or typed digits.
            gameStarted = false;
            tickCounter = 0;
            canvas = null;
            new Vector();
            loaderThread = null;
            paused = false;
            state = -1;
            screenId = -1;
            splashImage = null;
            splashTimer = 0;
            splashAction = -1;
            lastRenderTime = -1L;
            loadingPhase = 0;
            loadingAction = -1;
            loadingProgress = 0;
            loadingTarget = 0;
            screenStack = new MenuScreen[2];
            activeScreenIndex = -1;
            stackTop = -1;
            keyHistory = 0L;

            try {
                // The canvas class is looked up by name at run time; if it cannot be created or
                // shown, the MIDlet is destroyed.
                canvas = (Canvas) Class.forName("GameCanvas").newInstance();
                Display.getDisplay(game).setCurrent(canvas);
                GameAssets.screenWidth = canvas.getWidth();
                GameAssets.screenHeight = canvas.getHeight();

                GameAssets.screenHeight = canvas.getHeight();
                GameAssets.screenWidth = canvas.getWidth();
            } catch (Exception e) {
                game.destroyApp(true);
            }

            // Mode 0 loads the first splash image and starts the loader. Its status of -1 makes
            // the finished loader's handleCommand call a no-op, so the splash sequence in run()
            // takes over.
            startLoader(0, 0, -1);
            // Runs the first frame directly; run() queues each later frame itself through
            // callSerially.
            run();
        }
    }

    /**
     * Clearing running stops run() from queuing any further frames.
     */
    protected final void destroyApp(boolean unconditional) {
        running = false;
        notifyDestroyed();
    }

    /**
     * Called by the platform when the app is interrupted; it puts the game into the pause state.
     */
    public final void pauseApp() {
        setPaused(true);
    }

    /**
     * Switches the pause flag and the audio player with it. Before gameStarted is set it does
     * nothing, and a call with the current value is ignored, so the player is paused or resumed
     * only once per change.
     */
    private static void setPaused(boolean flag) {
        if (!gameStarted) {
            return;
        }
        if (paused != flag) {
            paused = flag;
            if (paused) {
                // Forces run() to choose state 2 on the next frame, since the current state would
                // otherwise be kept.
                state = -1;
                GameAssets.pausePlayer();
                keyHistory = 0L;
            } else {
                GameAssets.resumePlayer();
            }
        }
    }

    /**
     * Switches the game sub-screen and closes all menu screens. Screen 0 re-enables board input
     * and, when no piece is selected, moves the cursor onto a piece that is neither frozen nor
     * deadlocked. The loop does not stop at the first match, so the last such piece in the list
     * wins. Screen 1 blocks input.
     */
    public static void setScreen(int id) {
        screenId = id;
        switch (id) {
            case 0:
                inputEnabled = true;
                dragging = false;
                if (board.selected == null) {
                    for (int i = 0; i < board.pieces.size(); i++) {
                        Piece piece;
                        if (!(piece = (Piece) board.pieces.elementAt(i)).frozen && !piece.checkDeadlock()) {
                            board.selection.position.row = piece.position.row;
                            board.selection.position.col = piece.position.col;
                        }
                    }
                }
                GameAssets.changeScene(2);
                break;
            case 1:
                inputEnabled = false;
                dragging = false;
                break;
            default:
                break;
        }
        // Clears every slot and resets both indexes, so open menus disappear and the next frame
        // falls back to the board once state is chosen again.
        int key = screenStack.length;
        while (--key >= 0) {
            screenStack[key] = null;
        }
        activeScreenIndex = -1;
        stackTop = -1;
        state = -1;
    }

    /**
     * Shows page cmd: an open screen is reused through openPage, and held keys are dropped so the
     * press that caused the change does not act on the new page; otherwise a new screen is pushed.
     */
    private static void dispatchCommand(int cmd, int param) {
        if (stackTop != -1) {
            screenStack[stackTop].openPage(cmd, param, true);
            clearInput();
            return;
        }
        pushScreen(new MenuScreen(cmd, param));
    }

    /**
     * Adds a screen on top, lays it out and drops held input. The active index then walks down to
     * the nearest screen with autoHeight, or to 0, which becomes the base that paintGame draws
     * before the layers above it.
     */
    public static final void pushScreen(MenuScreen screen) {

        // When the stack is full it grows by one slot; for example, with 2 slots and stackTop 1 a
        // third slot is added before the push.
        if (stackTop + 1 == screenStack.length) {
            MenuScreen[] arr = new MenuScreen[screenStack.length + 1];
            System.arraycopy(screenStack, 0, arr, 0, screenStack.length);
            screenStack = arr;
        }

        screenStack[++stackTop] = screen;
        activeScreenIndex = stackTop;
        // For example, with stack [A (autoHeight), B, C] after pushing C, the index walks from 2
        // to 1 to 0 and stops at A, so A's background is drawn, then the items of A, B and C.
        while (!screenStack[activeScreenIndex].autoHeight && activeScreenIndex > 0) {
            activeScreenIndex--;
        }
        screen.layout();
        clearInput();
        state = -1;
    }

    public static final boolean hasScreen() {
        if (stackTop > -1) {
            return true;
        }

        return false;
    }

    public static final MenuScreen topScreen() {
        if (stackTop > -1) {
            return screenStack[stackTop];
        }

        return null;
    }

    /**
     * Removes the top screen if there is one and recomputes the base screen the same way as
     * pushScreen. The new top, if any, is laid out again, then held input is dropped and state is
     * reset to -1.
     */
    public static final void popScreen() {
        if (stackTop > -1) {
            screenStack[stackTop] = null;
            --stackTop;
        }
        activeScreenIndex = stackTop;
        // Same walk as in pushScreen, but the bound is checked first, so an empty stack (index -1)
        // never reads the array.
        while (activeScreenIndex > 0 && !screenStack[activeScreenIndex].autoHeight) {
            activeScreenIndex--;
        }

        if (stackTop > -1) {
            screenStack[stackTop].relayout();
        }
        clearInput();
        state = -1;
    }

    /**
     * Starts a background load. Mode 0 also loads the first splash image with a 3000 ms timer and
     * ignores a missing image. Mode 1 clears the scene; every other mode stops all audio entries.
     * When run() later sees that the thread has ended, it passes status and arg to handleCommand.
     */
    public static void startLoader(int mode, int arg, int status) {
        if (mode == 0) {
            try {
                splashImage = Image.createImage("/s0.png");
                splashTimer = 3000;
                screenId = 0;
            } catch (Exception e) {
            }
        }
        if (mode == 1) {
            GameAssets.setScene(-1);
        } else {
            GameAssets.stopAllEntries();
        }
        // While loaderThread is set, run() stays in state 5 and paintGame draws the thread's
        // progress.
        loaderThread = new LoadThread(mode, arg, status);
        loaderThread.start();
        state = -1;
    }

    /**
     * Stores progress on the running loader, which paintGame reads as a percentage (barWidth *
     * progress / 100); yielding gives the UI thread a chance to paint it.
     */
    public static void setLoadProgress(int progress) {
        if (loaderThread != null) {
            loaderThread.progress = progress;
            Thread.yield();
        }
    }

    /**
     * Central command dispatcher. The top four bits (cmd & 0xf000) pick a category and the low
     * twelve bits are its action; for example, 8195 is category 8192 with action 3, which starts
     * loader mode 3. Categories not listed, including 0, reach the top menu screen and then the
     * game commands below. -1 means no command, and any exception ends the command silently.
     */
    public static void handleCommand(int cmd, int param) {
        if (cmd != -1) {
            int category = cmd & 0xf000;
            int action = cmd & 0xfff;

            try {
                switch (category) {
                    case 4096: // system commands
                        switch (cmd) {
                            case 4098: // keep the changed settings
                                // Confirming the settings drops the backup and writes the settings
                                // to record 0 before leaving the screen.
                                saveDataBackup = null;
                                GameAssets.shutdownPlayer();
                                GameAssets.refreshDisplay();
                                writeSaveData();
                                topScreen().goBack();
                                return;
                            case 4099: { // restore the settings backup
                                // Copies the backup over the live settings; if byte 4 is then 0 or
                                // less, any audio entry still active is stopped.
                                System.arraycopy(saveDataBackup, 0, saveData, 0, saveDataBackup.length);
                                saveDataBackup = null;
                                int entry;
                                if (getSaveByte(4) <= 0 && (entry = GameAssets.getActiveEntry()) >= 0) {
                                    GameAssets.stopEntry(entry);
                                }
                                GameAssets.shutdownPlayer();
                                GameAssets.refreshDisplay();
                                topScreen().goBack();
                                return;
                            }
                            case 4100: // exit
                                instance.destroyApp(false);
                                return;
                            case 4101:
                                if (stackTop != -1) {
                                    screenStack[stackTop].goBack();
                                    return;
                                }
                                break;
                            case 4103:
                                return;
                            case 4104:
                                return;
                            // 6145 falls in category 4096 because 6145 & 0xf000 is 4096. run()
                            // sends it when no further splash image loads: it frees the splash,
                            // lays out the board, reads saved progress and opens menu 8.
                            case 6145: // splash finished: load progress and open the menu
                                splashImage = null;
                                BoardRenderer.initLayout();
                                loadProgress();
                                pushScreen(new MenuScreen(8));
                                break;
                            default:
                                break;
                        }
                        return;
                    // The action is the loader mode. The new loader reports status -1, so nothing
                    // is triggered when it finishes.
                    case 8192: // start loading
                        startLoader(action, param, -1);
                        return;
                    // For example, status 12288, used after a restart load, becomes setScreen(0).
                    case 12288: // switch screen
                        setScreen(action);
                        return;
                    // For example, loader status 16390 becomes dispatchCommand(6, arg), and 16384
                    // becomes dispatchCommand(0, arg).
                    case 16384: { // dialog
                        int saveParam = param;
                        dispatchCommand(action, param);
                        return;
                    }
                    // Always pushes a fresh screen opened on page action, whereas category 16384
                    // reuses a screen that is already open.
                    case 20480: {
                        MenuScreen newScreen = new MenuScreen();
                        newScreen.open(action, param);
                        pushScreen(newScreen);
                        return;
                    }
                    case 24576:
                        MenuScreen.moreGamesKey(action);
                        return;
                    // A top screen with layoutType 3 is closed first, and the screen below then
                    // receives the command. The game-level switch runs afterwards whether or not
                    // any screen existed.
                    default:
                        if (hasScreen()) {
                            if (topScreen().layoutType == 3) {
                                popScreen();
                            }
                            MenuScreen.handleCommand(topScreen(), cmd, param);
                        }

                        int old = cmd;
                        switch (cmd) {
                            // Restart: hides every board effect and reloads level param with
                            // loader mode 1; status 12288 returns to board screen 0 once loading
                            // ends.
                            case 2: // restart
                                popupShown = infoShown = menuOpen = confirmShown =
                                        actionShown = hintShown = busy = false;
                                startLoader(1, param, 12288);
                                return;
                            // Clears the result and attempt count of every level, writes that to
                            // storage and opens page 4.
                            case 3: // reset all progress
                                busy = false;
                                currentLevel = 0;

                                for (int i = 0; i < levelStates.length; i++) {
                                    levelStates[i][0] = 0;
                                    levelStates[i][1] = 0;
                                }
                                completedAny = false;
                                saveProgress();
                                dispatchCommand(4, -1);
                                return;
                            case 6:
                                break;
                            // Commands 9 and 10 save progress before leaving the level; command 6
                            // leaves without saving.
                            case 9:
                            case 10:
                                saveProgress();
                                break;
                            case 12:
                                return;
                            case 15: { // level left
                                // Moves left plus 4, capped at 7, picks the text and sound.
                                // moveLimit 20 with moveCount 20 gives 4 (text 145); moveCount 23
                                // gives 1; 17 or fewer give 7. Results of 0 or less use text 141.
                                int moves = session.level.moveLimit - board.moveCount + 4;
                                if (moves > 7)
                                    moves = 7;

                                int move;
                                switch (moves) {
                                    case 1: move = 142; GameAssets.playEntry(4); break;
                                    case 2: move = 143; GameAssets.playEntry(4); break;
                                    case 3: move = 144; GameAssets.playEntry(4); break;
                                    case 4: move = 145; GameAssets.playEntry(6); break;
                                    case 5: move = 146; GameAssets.playEntry(6); break;
                                    case 6: move = 147; GameAssets.playEntry(6); break;
                                    case 7: move = 148; GameAssets.playEntry(5); break;
                                    default: move = 141; GameAssets.playEntry(4); break;
                                }
                                MenuScreen scr = MenuScreen.createFromText("", 19, -1, 19);
                                TextLabel lbl = new TextLabel(move, 1, 0);
                                lbl.setPosition(GameAssets.getPaletteColor(16), GameAssets.getPaletteColor(17));
                                scr.insertItem(lbl, 0);
                                scr.relayout();
                                scr.bottomArg = currentLevel;
                                scr.pageArg = currentLevel;
                                scr.leftArg = currentLevel;
                                scr.rightArg = currentLevel;
                                scr.rightKind = 1;
                                return;
                            }
                            // Builds the level-complete dialog from the status fields, a title and
                            // a closing text whose string and colours depend on overall progress.
                            case 16: { // level completed
                                int style = 1, posArg = 112, fgColor = 17, bgColor = 13, btnColor = 17, justify = 0;
                                // The scan starts at the first level of the current group of eight
                                // (level 13 starts at 8) and looks for the first unfinished level
                                // anywhere after that point. Finding one keeps the default style
                                // and raises progressLevel to that level's group. Finding none
                                // switches to text 17 and other colours, and sets completedAny.
                                // Once completedAny is true the defaults are always used.
                                if (!completedAny) {
                                    int i = (currentLevel / 8) << 3;
                                    while (i < levelStates.length) {
                                        if (levelStates[i][0] != 0) {
                                            i++;
                                            continue;
                                        }
                                        style = 0;
                                        if (progressLevel < i / 8) {
                                            progressLevel = i / 8;
                                            saveProgress();
                                        }
                                        break;
                                    }
                                    if (style != 0) {
                                        posArg = 17;
                                        fgColor = 6;
                                        bgColor = -1;
                                        btnColor = 6;
                                        if (!completedAny)
                                            justify = 1;
                                        completedAny = true;
                                    }
                                }

                                // Each status value goes on its own indented line under its label
                                // string, with percentDone prefixed by a dash and followed by %,
                                // then a blank line and the closing text chosen above.
                                MenuScreen dlg = MenuScreen.createFromText(new StringBuffer().append(GameAssets.getString(50))
                                        .append("\n ").append(stepCount).append("\n").append(GameAssets.getString(49))
                                        .append("\n ").append(bonusPoints).append("\n").append(GameAssets.getString(51))
                                        .append("\n ").append(turnCount).append("\n").append(GameAssets.getString(53))
                                        .append("\n ").append(penaltyPoints).append("\n").append(GameAssets.getString(52))
                                        .append("\n - ").append(percentDone).append("%\n").append(GameAssets.getString(47))
                                        .append("\n ").append(livesLeft).append("\n\n").append(GameAssets.getString(posArg)).toString(),
                                        fgColor, bgColor, btnColor);

                                // A title label goes above the text, and a Spacer(10) goes between
                                // them.
                                TextLabel lbl = new TextLabel(GameAssets.getString(26), 1, 0);
                                lbl.setPosition(GameAssets.getPaletteColor(16), GameAssets.getPaletteColor(17));
                                dlg.insertItem(lbl, 0);
                                dlg.insertItem(new Spacer(10), 1);
                                dlg.relayout();
                                dlg.rightArg = currentLevel;

                                // justify is set only on the pass that set completedAny, so the
                                // extra page 16 dialog appears at most once per run.
                                if (justify != 0) {
                                    MenuScreen.createFromId(16, 1, -1, 1);
                                    return;
                                }
                                return;
                            }
                            // Leaves the board and moves on. nextLevel is the next multiple of 8
                            // above currentLevel: 10 gives 16, 15 gives 16 and 16 gives 24. If the
                            // current group still holds an unfinished level, the next level is
                            // loaded when it is in the same group and unfinished; otherwise page 6
                            // opens for the first unfinished level of the group.
                            case 17: { // go to the next level
                                setScreen(0);
                                busy = false;
                                board = null;
                                int nextLevel;
                                for (nextLevel = currentLevel + 1; nextLevel % 8 != 0; nextLevel++) {
                                }

                                boolean gotoMenu = true;
                                for (int i = nextLevel - 8; i < nextLevel; i++) {
                                    if (levelStates[i][0] != 0)
                                        continue;
                                    gotoMenu = false;
                                    if (currentLevel + 1 < levelStates.length && currentLevel + 1 < nextLevel
                                            && levelStates[currentLevel + 1][0] == 0) {
                                        currentLevel++;
                                        session.loadLevel(currentLevel);
                                        GameAssets.playRandomEntry(5);
                                        levelSaved = false;
                                        handleCommand(18, currentLevel);
                                    } else {
                                        dispatchCommand(6, i);
                                    }
                                    break;
                                }

                                // With the whole group finished, the nine indexes from nextLevel
                                // onward are searched for an already finished level; finding one
                                // loads currentLevel + 1. Otherwise loader mode 3 runs for the
                                // group start, capped at 55 because levelStates has 56 entries,
                                // and finishing group 0 (nextLevel 8) also shows text 27.
                                if (gotoMenu) {
                                    boolean found = false;

                                    for (int i = nextLevel; i < nextLevel + 1 + 8; i++) {
                                        if (i >= levelStates.length || levelStates[i][0] == 0)
                                            continue;
                                        found = true;
                                        currentLevel++;
                                        session.loadLevel(currentLevel);
                                        GameAssets.playRandomEntry(5);
                                        levelSaved = false;
                                        handleCommand(18, currentLevel);
                                        break;
                                    }
                                    if (!found) {
                                        int target = nextLevel / 8 << 3;
                                        if (target >= 56)
                                            target = 55;
                                        startLoader(3, target, 16390);
                                        if (nextLevel / 8 << 3 == 8) {
                                            MenuScreen.createFromText(GameAssets.getString(27), 1, -1, 1);
                                        }
                                    }
                                }
                                busy = false;
                                return;
                            }
                            // Setting introDone stops run() from sending this command again on
                            // every frame.
                            case 18: { // level started
                                introDone = true;
                                // A level finished before (state above 0) gets page 48 the first
                                // time it starts; levelSaved stays set until resetLevelFlags(1).
                                if (param >= 0 && !levelSaved && levelStates[currentLevel][0] > 0) {
                                    levelSaved = true;
                                    setScreen(2);
                                    MenuScreen dlg = MenuScreen.createFromId(48, 18, 13, 18);
                                    dlg.pageArg = param;
                                    dlg.leftArg = param;
                                    dlg.rightArg = param;
                                    dlg.bottomArg = param;
                                    return;
                                }
                                // Parameters up to 7, other than -1, get an intro whose title is
                                // string 29 + param and whose text is string 54 + param, with
                                // string 0x10001 used instead of 54 for level 0. For example,
                                // level 3 uses strings 32 and 57. Any other parameter closes menus
                                // and shows board screen 0.
                                if (param != -1 && param <= 7) {
                                    if (param <= 7) {
                                        setScreen(2);
                                        int t1 = param + 29;
                                        int t2 = param + 54;
                                        if (t2 == 54)
                                            t2 = 0x10001;
                                        MenuScreen dlg = MenuScreen.createFromText(GameAssets.getString(t2), 18, -1, 18);
                                        TextLabel lbl = new TextLabel(GameAssets.getString(t1), 1, 0);
                                        lbl.setPosition(GameAssets.getPaletteColor(16), GameAssets.getPaletteColor(17));
                                        dlg.insertItem(lbl, 0);
                                        dlg.insertItem(new Spacer(10), 1);
                                        dlg.relayout();
                                        dlg.pageArg = -1;
                                        dlg.leftArg = -1;
                                        dlg.bottomArg = -1;
                                        dlg.rightArg = -1;
                                        dlg.rightKind = 1;
                                        return;
                                    }
                                    return;
                                }
                                stackTop = -1;
                                for (int i = 0; i < screenStack.length; i++) {
                                    screenStack[i] = null;
                                }
                                setScreen(0);
                                return;
                            }
                            // Help for the first eight levels: text 18 + level under title 29 +
                            // level, so level 2 uses strings 20 and 31. For -1 and for levels
                            // above 7 it falls back to the level-complete dialog of command 16.
                            case 19: { // level help requested
                                if (currentLevel != -1 && currentLevel <= 7) {
                                    int style = 29 + currentLevel;
                                    MenuScreen dlg = MenuScreen.createFromText(GameAssets.getString(18 + currentLevel), 16, -1, 16);
                                    TextLabel lbl = new TextLabel(GameAssets.getString(style), 1, 0);
                                    lbl.setPosition(GameAssets.getPaletteColor(16), GameAssets.getPaletteColor(17));
                                    dlg.insertItem(lbl, 0);
                                    dlg.insertItem(new Spacer(10), 1);
                                    dlg.relayout();
                                    dlg.rightKind = 1;
                                    return;
                                }
                                handleCommand(16, currentLevel);
                                return;
                            }
                            case 22:
                                hintsDisabled = false;
                                return;
                            // Writes settings byte 0, and sets byte 4 to 50 only when bytes 4 and
                            // 5 are both zero, so a non-zero byte 4 is kept. The record itself is
                            // not written here. Audio then restarts with entry 0.
                            case 23: // sound on
                                setSaveByte(0, 0);
                                if (getSaveByte(4) == 0 && getSaveByte(5) == 0) {
                                    setSaveByte(4, 50);
                                }
                                topScreen().showRoot();
                                GameAssets.stopAllEntries();
                                GameAssets.playEntry(0);
                                return;
                            // Zeroes bytes 4 and 5 in memory only; a later writeSaveData or
                            // saveProgress stores them.
                            case 24: // mute
                                setSaveByte(4, 0);
                                setSaveByte(5, 0);
                                topScreen().showRoot();
                                return;
                            default:
                                return;
                        }
                        // commands 6, 9 and 10 leave the level
                        setScreen(0);
                        // Drops the board and level objects before the loader runs and asks for a
                        // garbage collection, so their memory is free during the load.
                        popScreen();
                        session = null;
                        board = null;
                        busy = false;
                        System.gc();
                        // Command 10 reopens dialog page 6 after the reload (status 16390);
                        // commands 6 and 9 use page 0 (status 16384).
                        if (old == 10) {
                            startLoader(3, currentLevel, 16390);
                            return;
                        }
                        startLoader(3, currentLevel, 16384);
                        return;
                }
            } catch (Throwable t) {
                return;
            }
        }
    }

    /**
     * Handles one logical button (a triple index from buttonFlags) for the current state and
     * returns true when it used the button; updateInput then stops and drops every held key.
     * control carries the double-tap flag and repeat marks a held-key repeat. Exceptions are
     * swallowed and count as unhandled.
     */
    private static boolean handleKeyEvent(int keyCode, boolean control, boolean repeat) {
        boolean handled = false;
        try {
            switch (state) {
                case 0:
                    // Button 1 pauses the game in states 0 and 1 and resumes it in state 2.
                    if (keyCode == 1) {
                        setPaused(true);
                        handled = true;
                        break;
                    }
                    int key = keyCode;
                    boolean result = false;
                    // Board input is ignored while a loader thread runs.
                    if (loaderThread == null) {
                        switch (screenId) {
                            case 0:
                                switch (key) {
                                    // Buttons 2 to 5 are the four directions. While a piece is
                                    // dragged and no menu is open, they ask the board to move the
                                    // selected piece one cell: 2 lowers col, 3 lowers row, 4
                                    // raises row and 5 raises col. Otherwise they move the cursor
                                    // when canPlayerAct allows it.
                                    case 2:
                                        if (dragging && !menuOpen) {
                                            if (board.selected != null) {
                                                board.checkPending(board.selected, new Cell(board.selected.position.row, board.selected.position.col - 1));
                                            }
                                        } else if (inputEnabled && canPlayerAct()) {
                                            board.selection.move(key);
                                        }
                                        result = true;
                                        break;
                                    case 3:
                                        if (dragging && !menuOpen) {
                                            if (board.selected != null) {
                                                board.checkPending(board.selected, new Cell(board.selected.position.row - 1, board.selected.position.col));
                                            }
                                        } else if (inputEnabled && canPlayerAct()) {
                                            board.selection.move(key);
                                        }
                                        result = true;
                                        break;
                                    case 4:
                                        if (dragging && !menuOpen) {
                                            if (board.selected != null) {
                                                board.checkPending(board.selected, new Cell(board.selected.position.row + 1, board.selected.position.col));
                                            }
                                        } else if (inputEnabled && canPlayerAct()) {
                                            board.selection.move(key);
                                        }
                                        result = true;
                                        break;
                                    case 5:
                                        if (dragging && !menuOpen) {
                                            if (board.selected != null) {
                                                board.checkPending(board.selected, new Cell(board.selected.position.row, board.selected.position.col + 1));
                                            }
                                        } else if (inputEnabled && canPlayerAct()) {
                                            board.selection.move(key);
                                        }
                                        result = true;
                                        break;
                                    // Button 6 ends a drag by flushing history. Otherwise it picks
                                    // up the piece under the cursor if that piece is not already
                                    // selected, not frozen and not deadlocked.
                                    case 6:
                                        if (dragging && !menuOpen) {
                                            board.flushHistory();
                                        } else {
                                            PathWalker walker;
                                            if (inputEnabled && !popupShown && !infoShown && !hintShown && !confirmShown && !actionShown
                                                    && (walker = LevelController.findPiece(new GridPoint(board.selection.position.row, board.selection.position.col))) != null
                                                    && walker.owner != board.selected && !walker.owner.frozen && !walker.owner.checkDeadlock()) {
                                                board.select(walker.owner);
                                            }
                                        }
                                        result = true;
                                        break;
                                    // Button 7 flushes history but returns false, so triples with
                                    // lower indexes are still checked in the same frame.
                                    case 7:
                                        if (!popupShown && !infoShown && !hintShown && !confirmShown && !actionShown && !busy) {
                                            board.flushHistory();
                                        }
                                        break;
                                    // Button 8 saves progress and then opens page 7.
                                    case 8:
                                        saveProgress();
                                        dispatchCommand(7, -1);
                                        result = true;
                                        break;
                                    // Selects the next piece after cycleIndex that is neither
                                    // frozen nor deadlocked, wrapping to the start; for example,
                                    // with 5 pieces and cycleIndex 4 the search starts at 0. It
                                    // acts only when nothing is selected and returns false when no
                                    // piece qualifies.
                                    case 19: // select the next piece
                                        if (!popupShown && !infoShown && !hintShown && !confirmShown && !actionShown) {
                                            if (dragging && !menuOpen) {
                                                board.flushHistory();
                                            }

                                            if (board.selected == null) {
                                                if (++cycleIndex >= board.pieces.size()) {
                                                    cycleIndex = 0;
                                                }

                                                boolean found = false;
                                                for (int i = cycleIndex; i < board.pieces.size(); i++) {
                                                    Piece piece;
                                                    if (!(piece = (Piece) board.pieces.elementAt(i)).frozen && !piece.checkDeadlock()) {
                                                        board.select(piece);
                                                        cycleIndex = i;
                                                        found = true;
                                                        break;
                                                    }
                                                }
                                                // The second pass starts at index 0 to cover the
                                                // pieces before the starting point.
                                                if (!found) {
                                                    for (int i = 0; i < board.pieces.size(); i++) {
                                                        Piece piece;
                                                        if (!(piece = (Piece) board.pieces.elementAt(i)).frozen && !piece.checkDeadlock()) {
                                                            board.select(piece);
                                                            cycleIndex = i;
                                                            found = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                                result = found;
                                            }
                                        }
                                        break;
                                    // Mirror of button 19: cycleIndex steps back, wrapping to the
                                    // last piece, and the search runs downward, then again from
                                    // the end.
                                    case 20: // select the previous piece
                                        if (!popupShown && !infoShown && !hintShown && !confirmShown && !actionShown) {
                                            if (dragging && !menuOpen) {
                                                board.flushHistory();
                                            }

                                            if (board.selected == null) {
                                                if (--cycleIndex < 0) {
                                                    cycleIndex = board.pieces.size() - 1;
                                                }

                                                boolean found = false;
                                                for (int i = cycleIndex; i >= 0; i--) {
                                                    Piece piece;
                                                    if (!(piece = (Piece) board.pieces.elementAt(i)).frozen && !piece.checkDeadlock()) {
                                                        board.select(piece);
                                                        cycleIndex = i;
                                                        found = true;
                                                        break;
                                                    }
                                                }
                                                if (!found) {
                                                    for (int i = board.pieces.size() - 1; i >= 0; i--) {
                                                        Piece piece;
                                                        if (!(piece = (Piece) board.pieces.elementAt(i)).frozen && !piece.checkDeadlock()) {
                                                            board.select(piece);
                                                            cycleIndex = i;
                                                            found = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                                result = found;
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            // On board screen 1, button 6 (and any touch in handlePointerEvent)
                            // sets moveRequested and sends command 15, which shows the moves-left
                            // result.
                            case 1:
                                switch (key) {
                                    case 6:
                                        moveRequested = true;
                                        handleCommand(15, currentLevel);
                                        result = true;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    handled = result;
                    break;
                case 1:
                    if (keyCode == 1) {
                        setPaused(true);
                        handled = true;
                        break;
                    }
                    handled = screenStack[stackTop].handleKey(keyCode, repeat);
                    break;
                case 2: // pause screen; digit sequences act as cheat codes
                    if (keyCode == 1) {
                        setPaused(false);
                        handled = true;
                        break;
                    }
                    if (keyCode >= 9 && keyCode <= 18) {
                        // Each digit button from 9 to 18 is stored as keyCode - 9 in the low four
                        // bits, pushing older digits up; for example, buttons 10 then 12 leave a
                        // history ending in 0x13.
                        keyHistory = (keyHistory << 4) | keyCode - 9;

                        // Each branch compares the whole history, so digits typed earlier in the
                        // same pause prevent a match. The branches show results, mark levels 0 to
                        // 54 finished with 999, raise progressLevel to 7, or set the move count to
                        // 99.
                        if (keyHistory == 1145516695L) {
                            GameAssets.vibrate(400);
                            LevelController.showResults(true);
                        } else if (keyHistory == 1148348553L) {
                            for (int c = 0; c < levelStates.length; c++) {
                                if (c < 55)
                                    levelStates[c][0] = 999;
                                else
                                    levelStates[c][0] = 0;
                            }
                            progressLevel = 7;
                            GameAssets.vibrate(400);
                        } else if (keyHistory == 4691585218613L) {
                            GameAssets.vibrate(400);
                            progressLevel = 7;
                        } else if (keyHistory == 1146644279L) {
                            board.moveCount = 99;
                            GameAssets.vibrate(400);
                        }
                    }
                    break;
                // In state 3, a fresh button 0 during the count-up runs the pending action at
                // once; any fresh button 0 ends the transition.
                case 3:
                    if (keyCode == 0 && !repeat) {
                        if (loadingPhase == 1) {
                            handleCommand(loadingAction, 0);
                        }
                        loadingPhase = 0;
                        handled = true;
                    }
                    break;
                // Button 0 ends the current splash image early; run() loads the next image on the
                // following frame.
                case 8:
                    if (keyCode == 0) {
                        splashTimer = 0;
                    }
                    break;
                case 10:
                    handled = MenuScreen.routeMoreGamesKey(keyCode);
                    break;
                default:
                    break;
            }
        } catch (Throwable t) {
        }
        return handled;
    }

    /**
     * Handles one touch event for the current state. As updateInput calls it, pressed is true when
     * a touch ends and false when one begins. The result tells updateInput whether the gesture is
     * finished; states not listed return true, so the touch is discarded.
     */
    private static boolean handlePointerEvent(int x, int y, boolean pressed, boolean doubleClick) {
        boolean handled = true;

        try {
            switch (state) {
                case 0: {
                    boolean handledPtr = false;
                    int ptrX = x, ptrY = y;
                    switch (screenId) {
                        case 0: {
                            // Convert pixel coords to grid coords
                            GridPoint cell = null;
                            // Hit test: i1 steps across size.dx columns by the tile width and col
                            // steps across size.dy rows by the tile height, stopping at the first
                            // cell rectangle that holds the point. Edges are inclusive, so a point
                            // on a shared border goes to the earlier cell; with 20-pixel tiles, x
                            // = boardX + 45 falls in i1 = 40, which is grid x 2.
                            findCell:
                            if (ptrX >= BoardRenderer.boardX && ptrX <= BoardRenderer.boardRight
                                    && ptrY >= BoardRenderer.boardY && ptrY <= BoardRenderer.boardBottom) {
                                for (int i1 = 0; i1 < board.level.size.dx * GameAssets.getSpriteWidth(26); i1 += GameAssets.getSpriteWidth(26)) {
                                    for (int col = 0; col < board.level.size.dy * GameAssets.getSpriteHeight(26); col += GameAssets.getSpriteHeight(26)) {
                                        if (ptrX >= BoardRenderer.boardX + i1 && ptrX <= BoardRenderer.boardX + i1 + GameAssets.getSpriteWidth(26)
                                                && ptrY >= BoardRenderer.boardY + col && ptrY <= BoardRenderer.boardY + col + GameAssets.getSpriteHeight(26)) {
                                            cell = new GridPoint(i1 / GameAssets.getSpriteWidth(26), col / GameAssets.getSpriteHeight(26));
                                            break findCell;
                                        }
                                    }
                                }
                            }

                            // Touching a movable piece selects it, plays entry 12 and starts drag
                            // mode with cursor input off; the selected piece is then asked to move
                            // toward the touched cell. handledPtr stays false, so updateInput
                            // keeps the gesture open.
                            if (cell != null && !popupShown && !infoShown && !hintShown && !confirmShown && !actionShown && !menuOpen) {
                                PathWalker walker;
                                if ((walker = LevelController.findPiece(new GridPoint(cell.x, cell.y))) != null
                                        && walker.owner != board.selected && !walker.owner.frozen && !walker.owner.checkDeadlock()) {
                                    GameAssets.playEntry(12);
                                    board.selection.position.row = cell.x;
                                    board.selection.position.col = cell.y;
                                    board.selection.piece = walker.owner;
                                    board.select(walker.owner);
                                    inputEnabled = false;
                                    dragging = true;
                                }

                                if (board.selected != null) {
                                    board.checkPending(board.selected, new Cell(cell.x, cell.y));
                                }
                                break;
                            }
                            // Pause button: the end of a touch inside a strip 4 pixels plus sprite
                            // 3's width from the right edge, spanning sprite 3's height just above
                            // a bottom band of sprite 2's height. It is reached only when no board
                            // cell took the touch.
                            if (pressed
                                    && ptrX >= GameAssets.screenWidth - 4 - GameAssets.getSpriteWidth(3)
                                    && ptrY <= GameAssets.screenHeight - GameAssets.getSpriteHeight(2)
                                    && ptrY >= GameAssets.screenHeight - GameAssets.getSpriteHeight(2) - GameAssets.getSpriteHeight(3)) {
                                setPaused(true);
                                handledPtr = true;
                            }
                            break;
                        }
                        case 1:
                            moveRequested = true;
                            handleCommand(15, currentLevel);
                            handledPtr = true;
                            break;
                        default:
                            break;
                    }

                    handled = handledPtr;
                    break;
                }
                case 1:
                    handled = screenStack[stackTop].handlePointer(x, y, pressed);
                    break;
                case 2: { // pause screen
                    int xPix = x, yPix = y;
                    boolean cornerTapped = false;
                    // Ten touches in the top-left corner show the results, and ten in the
                    // top-right corner mark levels 0 to 54 finished with 999 and level 55
                    // unfinished. Each counter resets only when it fires, so touches add up across
                    // pauses.
                    if (isInArea(xPix, yPix, 0, 30)) {
                        if (++leftTaps >= 10) {
                            LevelController.showResults(true);
                            GameAssets.vibrate(400);
                            leftTaps = 0;
                        }
                        cornerTapped = true;
                    } else if (isInArea(xPix, yPix, GameAssets.screenWidth - 30, GameAssets.screenWidth)) {
                        if (++rightTaps >= 10) {
                            for (int i = 0; i < levelStates.length; i++) {
                                if (i < 55)
                                    levelStates[i][0] = 999;
                                else
                                    levelStates[i][0] = 0;
                            }

                            GameAssets.vibrate(400);
                            rightTaps = 0;
                        }
                        cornerTapped = true;
                    }
                    if (cornerTapped) {
                        handled = true;
                        break;
                    }

                    boolean resumed;
                    // The end of a touch anywhere inside the screen resumes play.
                    if (pressed && xPix < GameAssets.screenWidth && yPix < GameAssets.screenHeight) {
                        setPaused(false);
                        resumed = true;
                    } else {
                        resumed = false;
                    }
                    if (resumed) {
                        handled = true;
                        break;
                    }

                    if (pressed) {
                        // Splits the screen into a 3x3 grid and sends the cell as a digit button,
                        // col + row * 3 + 10; for example, on a 240x300 screen, x = 170 and y = 20
                        // give col 2, row 0 and button 12.
                        int col = xPix / (GameAssets.screenWidth / 3);
                        int row = yPix / (GameAssets.screenHeight / 3);
                        int cellIndex = col + row * 3;
                        handled = handleKeyEvent(cellIndex + 10, false, false);
                    }
                    break;
                }
                // In states 4 and 6, any touch forces run() to choose a new state.
                case 4:
                case 6:
                    state = -1;
                    handled = true;
                    break;
                case 8:
                    splashTimer = 0;
                    break;
                case 9:
                    break;
                case 10:
                    if (pressed)
                        handled = MenuScreen.handleMoreGamesPointer(x, y);
                    break;
                default:
                    handled = true;
                    break;
            }
        } catch (Throwable t) {
        }
        return handled;
    }

    /**
     * Routes drag movement. In state 1 the top screen receives the current point (x1, y1) and the
     * point from the previous frame or the drag start (x2, y2), and a true result ends the drag in
     * updateInput. States 0 and 10 return false, which keeps the gesture open; other states
     * discard it.
     */
    private static boolean isInRect(int x1, int y1, int x2, int y2) {
        boolean result = true;
        try {
            switch (state) {
                case 0:
                    result = false;
                    break;
                case 1: // screen drag
                    result = screenStack[stackTop].handleDrag(x1, y1, x2, y2);
                    break;
                case 10:
                    result = false;
                    break;
                default:
                    break;
            }
        } catch (Throwable t) {
        }
        return result;
    }

    /**
     * Stores the canvas size that every layout and hit test reads through GameAssets.
     */
    public static void setScreenSize(int width, int height) {
        GameAssets.screenWidth = width;
        GameAssets.screenHeight = height;
    }

    /**
     * Sleeps for the given time and ignores any interruption.
     */
    public static void sleepMillis(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    /**
     * One frame. It holds a 30 ms minimum frame time, pauses after a gap of more than 3000 ms,
     * chooses the display state, processes input and advances that state. Then it either queues
     * itself and repaints, or runs again at once if some step left state at -1. Exceptions drop
     * the rest of the frame but still reschedule while running.
     */
    public final void run() {
        try {
            HG game = this;
            currentTime = System.currentTimeMillis();
            long delta = game.currentTime - game.lastFrameTime;
            if (delta > 3000L || lastRenderTime != -1L && game.currentTime - lastRenderTime > 3000L) {
                setPaused(true);
            }

            // For example, if the previous frame started 12 ms ago, it sleeps 18 ms; slower frames
            // continue at once.
            if (delta < 30L) {
                long sleepTime = 30L - delta;
                sleepMillis(sleepTime);
            }

            game.lastFrameTime = System.currentTimeMillis();
            selectState:
            {
                // States 0, 6 and 7 are kept until something resets state to -1, such as
                // startLoader, setPaused or a screen change. Any other state is recomputed every
                // frame in priority order: loader, splash, pause, loading transition, more-games,
                // menu stack, board.
                if (pendingState != -1) {
                    state = 9;
                } else if (state != 0 && state != 6 && state != 7) {
                    if (loaderThread != null) {
                        state = 5;
                    } else if (splashImage != null) {
                        // Each splash image lasts 3000 ms, or 100 frames. The next file is
                        // /s1.png, then /s2.png and so on, until one fails to load and command
                        // 6145 ends the sequence.
                        if ((splashTimer -= 30) <= 0) {
                            splashTimer = 3000;
                            try {
                                splashImage = Image.createImage(new StringBuffer().append("/s").append(++screenId).append(".png").toString());
                            } catch (Throwable t) {
                                splashImage = null;
                                screenId = -1;
                                // The break skips the rest of the selection, so state stays at the
                                // -1 set by pushScreen inside command 6145 and the frame runs
                                // again right away.
                                handleCommand(6145, 0);
                                break selectState;
                            }
                        }

                        state = 8;
                    } else if (paused) {
                        state = 2;
                    } else if (loadingPhase != 0) {
                        state = 3;
                    } else if (MenuScreen.isMoreGamesActive()) {
                        state = 10;
                    } else if (stackTop != -1) {
                        state = 1;
                    } else {
                        state = 0; // game screen
                    }
                }
            }

            if (!paused) {
                tickCounter += 30;
            }

            // Input is processed after the state is chosen, so the key and touch handlers see this
            // frame's state.
            updateInput();
            switch (state) {
                case 0:
                    // The countdown shares splashTimer with the splash images; when splashAction
                    // is -1 the command it fires does nothing.
                    if (splashTimer != 0 && (splashTimer -= 30) <= 0) {
                        splashTimer = 0;
                        handleCommand(splashAction, 0);
                    }

                    switch (screenId) {
                        case 0:
                            // Sends command 18 once per level start: that command sets introDone,
                            // and resetLevelFlags(1) clears it for the next level.
                            if (!introDone) {
                                GameAssets.playRandomEntry(5);
                                handleCommand(18, currentLevel);
                                board.selected = null;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    if (hasScreen() && stackTop != -1 && stackTop < screenStack.length)
                        screenStack[stackTop].update();
                    break;
                case 3:
                    // Moves the transition one step per frame in the direction of loadingPhase. On
                    // the way up, once progress passes the target the pending action runs and the
                    // count restarts downward from 66; it ends when progress drops below 0, which
                    // takes 67 frames.
                    loadingProgress += loadingPhase;
                    if (loadingPhase == 1) {
                        if (loadingProgress > loadingTarget) {
                            handleCommand(loadingAction, 0);
                            loadingAction = -1;
                            loadingPhase = -1;
                            loadingTarget = loadingProgress = 66;
                        }
                        break;
                    }
                    if (loadingProgress < 0) {
                        loadingPhase = 0;
                    }
                    break;
                case 5:
                    // When the loader thread has ended, its status command runs with its argument
                    // and the game is unpaused. Because state 5 is not kept, the next frame
                    // chooses a new state.
                    if (loaderThread != null && !loaderThread.isAlive()) {
                        handleCommand(loaderThread.status, loaderThread.arg);
                        setPaused(false);
                        loaderThread = null;
                    }
                    break;
                case 10:
                    MenuScreen.tickMoreGames();
                    break;
                default:
                    break;
            }

            // Yielding gives the loader thread time to run between frames.
            Thread.yield();
        } catch (Throwable t) {
        }

        // While a state is set, the next frame is queued on the display's event thread and a paint
        // is requested.
        if (running) {
            if (state != -1) {
                Display.getDisplay(this).callSerially(this);
                canvas.repaint();
                return;
            }
            // A state of -1 means a handler asked for a new state, so the frame runs again
            // immediately instead of painting with no state.
            run();
        }
    }

    /**
     * Canvas paint callback that draws according to the state chosen by run(). Board, menu,
     * transition and more-games frames refresh lastRenderTime, and every other state leaves it at
     * -1, so the 3-second stall check applies only after those frames. Any exception ends the
     * paint.
     */
    public static void paintGame(Graphics g) {
        if (lastRenderTime != -1L && System.currentTimeMillis() - lastRenderTime > 3000L) {
            setPaused(true);
        }

        lastRenderTime = -1L;
        try {
            switch (state) {
                case 0:
                case 1:
                case 3:
                case 7:
                    lastRenderTime = System.currentTimeMillis();
                    // With no menu open the board is drawn. Otherwise the base screen draws its
                    // own background if it has autoHeight, or the board shows behind it. The items
                    // of every screen from the base up to the top are then layered, and the top
                    // screen gets scroll arrows.
                    if (stackTop == -1) {
                        drawGame(g);
                    } else {
                        if (screenStack[activeScreenIndex].autoHeight) {
                            MenuScreen.drawBackground(g, screenStack[activeScreenIndex]);
                        } else {
                            drawGame(g);
                        }

                        for (int i = activeScreenIndex; i <= stackTop; ++i) {
                            MenuScreen.drawItems(g, screenStack[i]);
                        }
                        MenuScreen.drawScrollArrows(g, screenStack[stackTop]);
                    }
                    // The transition bars close in from the top and bottom, each screenHeight *
                    // progress / target / 2 pixels high; for example, height 320, progress 33 and
                    // target 66 give 80-pixel bars. At progress == target the whole screen is
                    // black.
                    if (loadingPhase != 0) {
                        int progress = loadingProgress;
                        int target = loadingTarget;
                        g.setColor(0);
                        if (progress == target) {
                            g.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                            return;
                        }
                        int h = progress == 0 ? 0 : GameAssets.screenHeight * progress / target / 2;
                        g.fillRect(0, 0, GameAssets.screenWidth, h);
                        g.fillRect(0, GameAssets.screenHeight - h, GameAssets.screenWidth, h);
                    }
                    return;
                // Pause screen: a background colour, the label "string 28 + level number" when no
                // menu is open, and a centred block of wrapped help text.
                case 2: {
                    g.setColor(GameAssets.getPaletteColor(9));
                    g.fillRect(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                    String paused = hasScreen() ? "" : new StringBuffer().append(GameAssets.getString(28)).append(" ").append(currentLevel + 1).toString();
                    MenuScreen pauseMenu;
                    (pauseMenu = new MenuScreen()).layout();
                    String[] lines = GameAssets.wrapText(new StringBuffer().append(GameAssets.getString(132)).append('\n').append('\n')
                            .append(GameAssets.getString(65539)).append('\n').append('\n').toString(), GameAssets.getFont(0), pauseMenu.itemsWidth);
                    int top = GameAssets.getSpriteHeight(20);
                    int lineHeight = GameAssets.screenHeight - top;
                    int row = GameAssets.getFontHeight(0);
                    int step = GameAssets.getFontHeight(0);
                    // lineTop is the position of the last line, and lines are drawn upward, so the
                    // block is centred in the area below sprite 20. For example, top 20, an area
                    // of 300 and three 15-pixel lines give 185, 170 and 155.
                    int lineTop = top + (lineHeight + (lines.length - 1) * row) / 2;
                    MenuScreen.drawBackground(g, pauseMenu);
                    if (!hasScreen()) {
                        GameAssets.drawText(g, GameAssets.screenWidth / 2, top + row, paused, 0, 3, 1, GameAssets.getPaletteColor(12), GameAssets.getPaletteColor(13));
                    }
                    int line = lines.length;

                    while (--line >= 0) {
                        GameAssets.drawText(g, GameAssets.screenWidth / 2, lineTop, lines[line], 0, 3, 1, GameAssets.getPaletteColor(16), GameAssets.getPaletteColor(17));
                        lineTop -= step;
                    }
                    return;
                }
                case 4:
                    return;
                case 5:
                    if (loaderThread != null) {
                        int loadType = loaderThread.mode;
                        int progress = loaderThread.progress;
                        // The progress bar is two thirds of the screen width and centred; for
                        // example, width 240 gives a 160-pixel bar at x 40, filled 80 pixels at 50
                        // percent.
                        int barWidth = (GameAssets.screenWidth << 1) / 3;
                        int barX = (GameAssets.screenWidth - barWidth) / 2;
                        int barFill = barWidth * progress / 100;
                        switch (loadType) {
                            case 0: {
                                Image splash = splashImage;
                                GameAssets.fillScreen(g, 16777215);
                                g.drawImage(splash, GameAssets.screenWidth / 2, GameAssets.screenHeight / 2, 3);
                                // The bar sits 10 pixels below the centred splash image, with the
                                // text 10 pixels below the bar's top.
                                int barY = (GameAssets.screenHeight + splash.getHeight()) / 2 + 10;
                                g.setColor(6916527);
                                g.drawRect(barX - 2, barY - 2, barWidth + 3, 8);
                                g.fillRect(barX, barY, barFill, 5);

                                try {
                                    String text = GameAssets.getString(125);
                                    GameAssets.drawText(g, GameAssets.screenWidth / 2, barY + 5 + 5, text, 0, 17, 0, 6916527, 6916527);
                                    return;
                                } catch (Exception e) {
                                    return;
                                }
                            }
                            case 2:
                                return;
                            default: {
                                GameAssets.fillScreen(g, GameAssets.getPaletteColor(25));
                                int iconHeight = GameAssets.getSpriteHeight(5);
                                int iconWidth = GameAssets.getSpriteWidth(5);
                                int iconX = GameAssets.screenWidth / 2 - iconWidth / 2;
                                // For example, a 40-pixel icon at 25 percent gives iconFill 10, so
                                // frame 0 covers the top 30 rows and frame 1 stays visible in the
                                // bottom 10.
                                int iconFill = iconHeight * progress / 100;
                                int top = GameAssets.getSpriteHeight(20);
                                int areaHeight = GameAssets.screenHeight - top;
                                int fontHeight = GameAssets.getFontHeight(0);
                                // The icon and the text are centred as a pair in the area below
                                // sprite 20, with the icon ending just above the text.
                                int iconY = top + (areaHeight - fontHeight / 2) / 2 - iconHeight;
                                int textY = top + (areaHeight + fontHeight / 2) / 2;
                                // draw the empty icon, then the unfilled part of the full one over it
                                GameAssets.drawSprite(g, GameAssets.screenWidth / 2, iconY, 5, 1);
                                g.setClip(iconX, iconY, iconWidth, iconHeight - iconFill);
                                GameAssets.drawSprite(g, GameAssets.screenWidth / 2, iconY, 5, 0);
                                g.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                                String text = GameAssets.getString(125);
                                GameAssets.drawText(g, GameAssets.screenWidth / 2, textY, text, 0, 17, 0, GameAssets.getPaletteColor(26), GameAssets.getPaletteColor(27));
                                return;
                            }
                        }
                    }
                    break;
                case 6:
                    return;
                case 8:
                    // The splash background colour is the palette entry whose number matches the
                    // splash image number.
                    GameAssets.fillScreen(g, GameAssets.getPaletteColor(0 + screenId));
                    g.drawImage(splashImage, GameAssets.screenWidth / 2, GameAssets.screenHeight / 2, 3);
                    return;
                case 9:
                    GameAssets.fillScreen(g, 0);
                    break;
                case 10:
                    lastRenderTime = System.currentTimeMillis();
                    MenuScreen.drawMoreGames(g);
                    return;
                default:
                    break;
            }
            return;
        } catch (Throwable t) {
            return;
        }
    }

    /**
     * Sets both input-mode fields to touch (2).
     */
    public static void resetInput() {
        inputMode = 2;
        inputDirty = 2;
    }

    /**
     * Runs once per frame: it first delivers any pending touch gesture, then turns buffered button
     * bits into handleKeyEvent calls. Triples are checked from last to first, and processing stops
     * at the first event a handler accepts, after which all held buttons are dropped. So at most
     * one key event is accepted per frame.
     */
    private static void updateInput() {
        if (inputMode != inputDirty) {
            inputMode = inputDirty;
        }

        boolean processed = false;

        // Touch phases: the end of a touch after a start (or with none recorded) is reported as a
        // tap, a new touch is reported once, a touch held 500 ms becomes state 4, and a drag goes
        // to isInRect on every frame.
        switch (touchState) {
            case 0:
                processed = true;
                break;
            case 1:
                switch (prevTouchState) {
                    case 0: {
                        // quickTap compares against the tick of the previous handled touch end;
                        // for example, ends at ticks 900 and 1200 make the second one a quick tap.
                        boolean quickTap = tickCounter - lastTouchTick < 500;
                        processed = handlePointerEvent(touchX, touchY, true, quickTap);
                        lastTouchTick = tickCounter;
                        break;
                    }
                    case 2: {
                        boolean quickTap = tickCounter - lastTouchTick < 500;
                        processed = handlePointerEvent(touchX, touchY, true, quickTap);
                        lastTouchTick = tickCounter;
                        if (!processed) {
                            // bottom corners act as the soft keys
                            if (touchX > 0 && touchX < 64 && touchY > GameAssets.screenHeight - 64 && touchY < GameAssets.screenHeight) {
                                setButton(-6, true);
                                setButton(-6, false);
                                inputDirty = 2;
                                processed = true;
                                break;
                            }
                            if (touchX > GameAssets.screenWidth - 64 && touchX < GameAssets.screenWidth && touchY > GameAssets.screenHeight - 64 && touchY < GameAssets.screenHeight) {
                                setButton(-7, true);
                                setButton(-7, false);
                                inputDirty = 2;
                                processed = true;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }

                // The end of a touch always closes the gesture, whether or not a handler used it.
                touchState = 0;
                break;
            case 2:
                switch (prevTouchState) {
                    case 0:
                        processed = handlePointerEvent(touchX, touchY, false, false);
                        lastTouchTime = tickCounter;
                        break;
                    case 2:
                        // After 500 ticks with no end, the touch becomes state 4, which
                        // updateInput does not process.
                        if (tickCounter - lastTouchTime >= 500) {
                            touchState = 4;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                processed = isInRect(touchX, touchY, touchStartX, touchStartY);
                break;
            default:
                break;
        }

        // A handled gesture is reset. An unhandled one is kept in prevTouchState, and its current
        // point becomes the reference for the next drag step.
        if (processed) {
            touchState = 0;
            prevTouchState = 0;
        } else {
            prevTouchState = touchState;
            touchStartX = touchX;
            touchStartY = touchY;
        }

        prevButtons = newButtons;
        newButtons = 0;
        // A bit marked in maskedButtons is removed from pendingButtons unless that button was
        // pressed again this frame; in that case both bits stay and the removal waits one frame,
        // so a press and release inside one frame still fire once.
        pendingButtons |= pressedButtons;
        if (maskedButtons != 0) {
            int released = (maskedButtons &= pendingButtons) & ~pressedButtons;
            maskedButtons &= ~released;
            pendingButtons &= ~released;
        }

        pressedButtons = 0;
        int current = pendingButtons;
        int index = buttonFlags.length;
        boolean consumed;

        // index steps through the triples from last to first, and button is the triple's own
        // number; for example, index 18 is logical button 6.
        do {
            index -= 3;
            if (index < 0) {
                return;
            }
            int button = index / 3;
            consumed = false;
            boolean held = false;
            // wasDown is true when the button was held in the previous frame and its bit is not in
            // maskedButtons, which makes a held button count as a repeat rather than a new press.
            boolean wasDown = (prevButtons & 1 << button) != 0 && (maskedButtons & 1 << button) == 0;
            int flags = buttonFlags[index];
            int mask = buttonFlags[index + 2];
            // The mask lists the physical buttons that drive this logical button. For example,
            // mask 516 has bits 2 and 9, so the key codes at pairs 2 and 9 of buttonKeyCodes both
            // fire logical button 2.
            if ((mask & current) != 0) {
                held = true;
            }
            if (held) {
                newButtons |= 1 << button;
                if (wasDown) {
                    // Flag bit 2 asks for a repeat event on every frame the button stays held.
                    if ((flags & 2) != 0) {
                        consumed = handleKeyEvent(button, false, true);
                    }
                } else {
                    boolean doubleTap = false;
                    int now = tickCounter;
                    checkDouble:
                    {
                        // Flag bit 4 enables double taps: a press within 500 ticks of this
                        // triple's last press counts as one. It is cancelled only by a triple that
                        // shares no physical button with this one and whose recorded press is
                        // later than that last press.
                        if ((flags & 4) != 0) {
                            int last = buttonFlags[index + 1];
                            if (doubleTap = now - last <= 500) {
                                // another button pressed in between cancels the double tap
                                int other = buttonFlags.length;
                                do {
                                    other -= 3;
                                    if (other < 0) {
                                        break checkDouble;
                                    }
                                } while (buttonFlags[other + 1] <= last || (buttonFlags[other + 2] & mask) != 0);
                                doubleTap = false;
                            }
                        }
                    }

                    // The press time is recorded even when nothing fires, so double-tap timing
                    // always measures from the latest press.
                    buttonFlags[index + 1] = now;
                    // Flag bit 1 fires on each fresh press; a double tap fires even without that
                    // flag, with control set.
                    if ((flags & 1) != 0 || doubleTap) {
                        consumed = handleKeyEvent(button, doubleTap, false);
                    }
                }
            } else if (wasDown) {
                consumed = false;
            }
        } while (!consumed);
        // An accepted key drops all held buttons, so none of them can fire again in whatever state
        // the handler set up.
        clearInput();
    }

    /**
     * Records a raw key press or release by the key's position among the even entries of
     * buttonKeyCodes; for example, -7 sits at index 2, so it is button 1. Unknown codes are
     * ignored. A press drops the other held buttons first and sets the input mode to keys; a
     * release only marks the bit for updateInput to remove.
     */
    public static void setButton(int keyCode, boolean pressed) {
        int index = buttonKeyCodes.length;

        int button;
        while (true) {
            index -= 2;
            if (index < 0) {
                button = -1;
                break;
            }
            if (buttonKeyCodes[index] == keyCode) {
                button = index >> 1;
                break;
            }
        }

        if (button != -1) {
            if (pressed) {
                clearInput();
                inputDirty = 1;
                pressedButtons |= 1 << button;
                return;
            }
            maskedButtons |= 1 << button;
        }
    }

    /**
     * Records touch events for updateInput: type 1 ends a touch, type 2 begins one and sets the
     * drag origin, type 3 is a move and type 4 becomes state 4. Moves count only after a started
     * touch was delivered and left open, which is shown by prevTouchState being non-zero.
     */
    public static void onTouch(int x, int y, int type) {
        inputDirty = 2;
        switch (type) {
            case 1:
                touchState = 1;
                touchX = x;
                touchY = y;
                return;
            case 2:
                touchState = 2;
                touchStartX = x;
                touchX = x;
                touchStartY = y;
                touchY = y;
                return;
            case 3:
                if (prevTouchState == 0) {
                    return;
                }
                if (touchState == 3) {
                    touchX = x;
                    touchY = y;
                    return;
                }
                // A move becomes a drag once the summed offset from the origin is more than 32
                // pixels; for example, 40 right and 10 down gives |-50| = 50. Later moves only
                // update the point.
                if (Math.abs(touchStartX - x + touchStartY - y) > 32) {
                    touchState = 3;
                    touchX = x;
                    touchY = y;
                    return;
                }
                break;
            case 4:
                touchState = 4;
                break;
            default:
                break;
        }
    }

    /**
     * Marks every held and just-pressed button for removal and cancels any touch gesture, so keys
     * still down when a screen changes do not act on the new screen.
     */
    private static void clearInput() {
        maskedButtons |= pendingButtons | pressedButtons;
        prevTouchState = 0;
        touchState = 0;
    }

    /**
     * Prepares resources for a mode. Mode 0 shows the shared sprites and marks audio entries 5, 0
     * and 1. Mode 1 loads the level sprite groups and entries, builds a new LevelController, loads
     * the level list and level arg, and makes arg the currentLevel. Mode 2 stops the more-games
     * view. Mode 3 hides the level sprite groups and shows the shared ones again. It always
     * returns -1.
     */
    public static int enterMode(int type, int arg) {
        switch (type) {
            case 0:
                GameAssets.setSpritesByFlag(1, true);
                GameAssets.setSpriteVisible(26, true);
                GameAssets.setSpriteVisible(20, true);
                GameAssets.setSpriteVisible(34, true);
                GameAssets.setSpriteVisible(36, true);
                GameAssets.setSpriteVisible(40, true);
                GameAssets.setSpriteVisible(55, true);
                GameAssets.setSpriteVisible(54, true);
                GameAssets.setSpriteVisible(25, true);
                GameAssets.setSpriteVisible(41, true);
                GameAssets.markEntries(5);
                GameAssets.markEntries(0);
                GameAssets.markEntries(1);
                break;
            case 1:
                GameAssets.setSpritesByFlag(2, true);
                GameAssets.setSpritesByFlag(4, true);
                GameAssets.markEntries(2);
                GameAssets.markEntries(6);
                GameAssets.markEntries(3);
                GameAssets.markEntries(4);
                session = new LevelController();
                LevelLoader.loadLevels();
                currentLevel = arg;
                session.loadLevel(arg);
                LevelController.reset();
                break;
            case 2:
                MenuScreen.stopMoreGames();
                break;
            case 3:
                GameAssets.setSpritesByFlag(4, false);
                GameAssets.setSpritesByFlag(2, false);
                GameAssets.setSpriteVisible(26, true);
                GameAssets.setSpriteVisible(20, true);
                GameAssets.setSpriteVisible(34, true);
                GameAssets.setSpriteVisible(36, true);
                GameAssets.setSpriteVisible(40, true);
                GameAssets.setSpriteVisible(55, true);
                GameAssets.setSpriteVisible(54, true);
                GameAssets.setSpriteVisible(25, true);
                GameAssets.setSpriteVisible(41, true);
                break;
            default:
                break;
        }

        return -1;
    }

    /**
     * Type 1 re-arms the per-level start: run() sends command 18 again, and a finished level shows
     * its page 48 dialog again.
     */
    public static void resetLevelFlags(int type) {
        switch (type) {
            case 1:
                introDone = false;
                levelSaved = false;
                break;
            default:
                break;
        }
    }

    /**
     * True when the point lies in rows 0 to 30 and between left and right inclusive.
     */
    private static boolean isInArea(int ptrX, int ptrY, int left, int right) {
        if (ptrX >= left && ptrX <= right && ptrY >= 0 && ptrY <= 30) {
            return true;
        }
        return false;
    }

    /**
     * Draws the board for the current sub-screen, back to front so pieces end up above tiles.
     * Screen 0 adds the full play layer, the effects and the status bar; screen 1 adds reveal
     * tiles while busy; screen 2 draws only the board and pieces.
     */
    private static void drawGame(Graphics g) {
        switch (screenId) {
            case 0:
                g.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                BoardRenderer.drawTiles(g, showHud);
                BoardRenderer.drawBoard(g);
                BoardRenderer.drawBlocks(g);
                BoardRenderer.drawSprites(g);
                BoardRenderer.drawItems(g);
                BoardRenderer.drawHighlights(g);
                if (menuOpen) {
                    BoardRenderer.drawPieceFrame(g, dialogType, dialogPiece);
                }

                // selectTimer advances 30 per painted frame, not per run frame.
                BoardRenderer.selectTimer -= 30;
                BoardRenderer.drawPieces(g, board.pieces, 40);
                BoardRenderer.drawPieces(g, board.sinks, 55);
                BoardRenderer.drawPieces(g, board.sources, 54);
                BoardRenderer.drawTargets(g);
                BoardRenderer.drawPlayer(g);
                // The status bar shows the selected piece's cell index, or -1 when nothing is
                // selected, along with the moves used and the level's limit.
                if (board.selected != null) {
                    Piece selected = board.selected;
                    BoardRenderer.drawStatusBar(g, LevelController.cellIndex[selected.layout.panel.level][selected.layout.tertiary.level], board.moveCount, session.level.moveLimit);
                } else {
                    BoardRenderer.drawStatusBar(g, -1, board.moveCount, session.level.moveLimit);
                }

                if (popupShown) {
                    BoardRenderer.drawPairEffect(g, dragPiece, dragTarget, dragTargetPos);
                }

                if (infoShown) {
                    BoardRenderer.drawMarkerEffect(g, confirmPiece, confirmPos);
                }

                if (actionShown) {
                    BoardRenderer.drawBurstEffect(g, hintPiece);
                } else if (confirmShown) {
                    BoardRenderer.drawTimedEffect(g, hintPiece, hintPos);
                }

                if (hintShown) {
                    BoardRenderer.drawSideEffect(g, extraPiece, extraPos);
                }
                break;
            case 1:
                g.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                BoardRenderer.drawTiles(g, showHud);
                BoardRenderer.drawBoard(g);
                if (busy) {
                    BoardRenderer.drawRevealTiles(g);
                }

                BoardRenderer.drawSprites(g);
                BoardRenderer.drawPieces(g, board.pieces, 40);
                BoardRenderer.drawPieces(g, board.sinks, 55);
                BoardRenderer.drawPieces(g, board.sources, 54);
                return;
            case 2:
                g.setClip(0, 0, GameAssets.screenWidth, GameAssets.screenHeight);
                BoardRenderer.drawTiles(g, showHud);
                BoardRenderer.drawBoard(g);
                BoardRenderer.drawPieces(g, board.pieces, 40);
                BoardRenderer.drawPieces(g, board.sinks, 55);
                BoardRenderer.drawPieces(g, board.sources, 54);
                return;
            default:
                break;
        }
    }

    /**
     * Reads record 1 in the layout saveProgress writes: completedAny, progressLevel, bestScore,
     * then a result and an attempt count per level. currentLevel becomes the first unfinished
     * level, or -1 when all are finished. A missing record changes nothing, and a failed read
     * keeps the values read before it.
     */
    private static void loadProgress() {
        DataInputStream dis = null;
        int i;
        try {
            if (GameAssets.recordExists(1)) {
                dis = GameAssets.openRecordInput(1);
                completedAny = dis.readBoolean();
                progressLevel = dis.readInt();
                bestScore = dis.readInt();
                currentLevel = -1;
                for (i = 0; i < levelStates.length; i++) {
                    levelStates[i][0] = dis.readInt();
                    levelStates[i][1] = dis.readInt(); // attempts
                    completedAny = true;
                    if (levelStates[i][0] == 0)
                        completedAny = false;
                    // first unfinished level
                    if (currentLevel < 0 && levelStates[i][0] == 0) {
                        currentLevel = i;
                    }
                }
            }
        } catch (Throwable t) {
        }
        try {
            dis.close();
        } catch (Throwable t2) {
        }
    }

    /**
     * Writes record 1, commits it, and then writes settings record 0. Before writing,
     * progressLevel is raised to the group of the first unfinished level; for example, with levels
     * 0 to 19 finished the scan stops at 20 and progressLevel becomes at least 2. When every level
     * is finished the scan stops at index 55.
     */
    public static void saveProgress() {
        DataOutputStream dos = null;
        int lvl = 0;
        try {
            dos = GameAssets.openRecordOutput(1);
            dos.writeBoolean(completedAny);
            for (lvl = 0; levelStates[lvl][0] != 0 && lvl < levelStates.length - 1; lvl++) {
            }
            if (progressLevel < lvl / 8)
                progressLevel = lvl / 8;
            dos.writeInt(progressLevel);
            dos.writeInt(bestScore);

            for (lvl = 0; lvl < levelStates.length; lvl++) {
                dos.writeInt(levelStates[lvl][0]);
                dos.writeInt(levelStates[lvl][1]);
            }
            GameAssets.commitRecord();
            writeSaveData();
        } catch (Throwable t) {
        }

        try {
            dos.close();
        } catch (Throwable t2) {
        }
    }

    /**
     * Counts an attempt only while the level is unfinished and returns the count, so a finished
     * level keeps its final count.
     */
    public static int bumpAttempts(int level) {
        if (levelStates[level][0] == 0) {
            levelStates[level][1]++;
        }
        return levelStates[level][1];
    }

    // BoardState
    public static Controller board = null;
    /**
     * Index into levelStates of the level being played; loadProgress sets it to -1 when every
     * level is finished.
     */
    public static int currentLevel = 0;

    private static boolean showHud = true;
    public static int dialogType = 0;
    public static Piece dialogPiece = null;

    /**
     * True while a touched or picked-up piece follows direction and touch input instead of the
     * cursor.
     */
    public static boolean dragging = false;
    public static Piece dragPiece = null;
    public static Piece dragTarget = null;
    public static Action dragTargetPos = null;

    /**
     * popupShown, infoShown, actionShown, confirmShown and hintShown each make drawGame draw an
     * effect; while any of them is set, canPlayerAct is false and piece selection is blocked.
     */
    public static boolean popupShown = false;
    public static boolean infoShown = false;
    public static Piece confirmPiece = null;
    public static Action confirmPos = null;

    public static boolean actionShown = false;
    public static Piece hintPiece = null;
    public static Action hintPos = null;

    public static boolean confirmShown = false;
    public static boolean hintShown = false;

    public static Piece extraPiece = null;
    public static Action extraPos = null;

    /**
     * While set, drawGame frames dialogPiece and drag moves from the direction buttons are
     * suspended.
     */
    public static boolean menuOpen = false;
    public static boolean inputEnabled = false;
    /**
     * While set, canPlayerAct is false, button 7 does nothing and screen 1 draws reveal tiles.
     */
    public static boolean busy;
    /**
     * Position in board.pieces from which buttons 19 and 20 cycle the selection; it is kept
     * between presses.
     */
    private static int cycleIndex = 0;
    public static boolean moveRequested = false;
    /**
     * Makes run() send command 18 only once per level; resetLevelFlags(1) clears it.
     */
    private static boolean introDone = false;
    /**
     * Limits the page 48 dialog for an already finished level to the first command 18 after each
     * level start.
     */
    private static boolean levelSaved = false;

    // Game
    public static int progressLevel = 0;
    /**
     * Counters for the ten-touch corners of the pause screen.
     */
    private static int leftTaps = 0, rightTaps = 0;
    public static int bestScore = 0;
    private static LevelController session = null;

    /**
     * Per level: [0] is the result, where 0 means unfinished, and [1] is the attempt count, raised
     * by bumpAttempts while the level is unfinished. The code treats the 56 levels as groups of 8.
     */
    public static int[][] levelStates = new int[56][2];
    /**
     * Set once the level-complete dialog finds no unfinished level; it is stored in record 1.
     */
    private static boolean completedAny = false;

    // Status
    public static int stepCount, bonusPoints, turnCount,
            penaltyPoints, percentDone, livesLeft;

    public static boolean soundOn = true, vibrationOn = true;
    /**
     * Cleared by command 22.
     */
    public static boolean hintsDisabled = false;

    /**
     * True only when no board effect or menu is shown and the game is not busy; it guards cursor
     * moves from the direction buttons.
     */
    private static boolean canPlayerAct() {
        if (busy || popupShown || infoShown || menuOpen || confirmShown
                || actionShown || hintShown) {
            return false;
        }
        return true;
    }

}
