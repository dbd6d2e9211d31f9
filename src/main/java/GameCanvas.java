import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's full-screen canvas. Painting, keys, pointer events and size changes are handed to HG,
 * which keeps all game state.
 */
public final class GameCanvas extends Canvas {
    public GameCanvas() {
        // Switching to full-screen mode can trigger sizeChanged, which passes the new size on.
        setFullScreenMode(true);
    }

    protected final void paint(Graphics g) {
        HG.paintGame(g);
    }

    /**
     * Presses and releases both go to setButton, told apart by the flag.
     */
    protected final void keyPressed(int keyCode) {
        HG.setButton(keyCode, true);
    }

    protected final void keyReleased(int keyCode) {
        HG.setButton(keyCode, false);
    }

    /**
     * Touch codes: 2 press, 1 release, 3 drag.
     */
    protected final void pointerPressed(int x, int y) {
        HG.onTouch(x, y, 2);
    }

    protected final void pointerReleased(int x, int y) {
        HG.onTouch(x, y, 1);
    }

    protected final void pointerDragged(int x, int y) {
        HG.onTouch(x, y, 3);
    }

    protected final void sizeChanged(int width, int height) {
        HG.setScreenSize(width, height);
    }
}
