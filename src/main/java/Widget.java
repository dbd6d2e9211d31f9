/*
 * Base for items held by a MenuScreen: input handlers return false and isFocusable is false unless
 * a subclass overrides them, and owner must be set before isActive is called.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    public void onLayout() {
    }

    public final boolean isActive() {
        return this == this.owner.getSelected();
    }

    public boolean handleKey(int keyCode) {
        return false;
    }

    public boolean handleDrag(int x, int y, boolean end) {
        return false;
    }

    public boolean handleTap(int x, int y) {
        return false;
    }

    public boolean isFocusable() {
        return false;
    }

    public void paint(Graphics g) {
    }

    /**
     * New widgets start enabled and not dirty, with height 0 until a subclass sets it in onLayout.
     */
    protected Widget() {
        this.dirty = false;
        this.enabled = true;
        this.height = 0;
    }

    public MenuScreen owner;
    public boolean dirty;
    public boolean enabled;
    public int height;
}
