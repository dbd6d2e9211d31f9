/*
 * Menu item bound to one save byte, shown as on when that byte equals the item's value. Activating
 * it through isFocusable writes save bytes: mode 0 toggles the byte between value and 0. Any other
 * mode sets value and clears the bytes of other items in the owner with the same mode, like a
 * radio group. paint draws an on or off sprite frame, then shifts the shared MenuScreen drawing
 * area right so the border and content paint beside it.
 */
import javax.microedition.lcdui.Graphics;

public final class RgbItem extends BaseItem {
    private byte index;
    private byte mode;
    private byte value;

    public RgbItem(int id, byte index, byte mode, byte value) {
        super(id);
        this.index = index;
        this.mode = mode;
        this.value = value;
    }

    private boolean isOn() {
        return HG.getSaveByte(this.index) == this.value;
    }

    public final boolean isFocusable() {
        int j;
        if (this.mode == 0) {
            HG.setSaveByte(this.index, this.isOn() ? 0 : (int)this.value);
        } else if (!this.isOn()) {
            HG.setSaveByte(this.index, this.value);

            j = this.owner.itemCount;
            while(--j >= 0) {
                if (this.owner.getItem(j) instanceof RgbItem) {
                    RgbItem item = (RgbItem)this.owner.getItem(j);
                    // Items sharing this item's index are skipped, so the byte just written is not
                    // cleared.
                    if (item.mode == this.mode && item.index != this.index) {
                        HG.setSaveByte(item.index, 0);
                    }
                }
            }
        }

        return true;
    }

    public final void paint(Graphics g) {
        int length = GameAssets.getSpriteWidth(6);
        GameAssets.drawSpriteFrame(g, MenuScreen.drawX + 5 + length / 2, MenuScreen.drawMidY, 16, this.isOn() ? 1 : 0, 3);
        MenuScreen.drawX += length + 10;
        MenuScreen.drawWidth -= length + 10;
        this.paintBorder(g);
        this.paintContent(g);
    }

    protected final void drawText(Graphics g, int fontIndex, int colorIndex, int attribute) {
        this.owner.drawText(g, this.text, 0, 6, fontIndex, colorIndex, attribute, this.isActive());
    }
}
