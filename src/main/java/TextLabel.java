/*
 * A Widget showing text wrapped to its owner's item width. Text is given directly or looked up by
 * key through GameAssets.getString, with maxWidth 4 and lineSpacing 1 by default. onLayout must
 * run before paint, since it builds the lines that paint hands to owner.drawStrings.
 */
import javax.microedition.lcdui.Graphics;

public class TextLabel extends Widget{
    public TextLabel() {}

    /**
     * align is not stored; the label takes the key constructor's defaults.
     */
    public TextLabel(int textKey, byte align) {
        this(textKey);
    }

    private TextLabel(int textKey) {
        this(textKey, 4, 1);
    }

    public TextLabel(int textKey, int maxWidth, int lineSpacing) {
        this(GameAssets.getString(textKey), maxWidth, lineSpacing);
    }

    public TextLabel(String text) {
        this(text, 4);
    }

    public TextLabel(String text, int maxWidth) {
        this(text, maxWidth, 1);
    }

    public TextLabel(String text, int maxWidth, int lineSpacing) {
        this.text = text;
        // Both values are cast to byte, so anything above 127 wraps.
        this.maxWidth = (byte)maxWidth;
        this.lineSpacing = (byte)lineSpacing;
    }

    /**
     * positioned stays 0 until this call sets it to 1; it goes to drawStrings with x and y.
     */
    public final void setPosition(int px, int py) {
        this.positioned = 1;
        this.x = px;
        this.y = py;
    }

    public void onLayout() {
        // Needs owner to be set first; height then holds the total text height.
        this.lines = GameAssets.wrapText(this.text, GameAssets.getFont(this.lineSpacing), this.owner.itemsWidth);
        this.height = this.lines.length * GameAssets.getFontHeight(this.lineSpacing);
    }

    public void paint(Graphics g) {
        this.owner.drawStrings(g, this.lines, this.lineSpacing, this.maxWidth, this.positioned, this.x, this.y);
    }

    public String text;
    protected String[] lines;
    protected byte maxWidth;
    protected byte lineSpacing;
    protected byte positioned = 0;
    protected int x = GameAssets.getPaletteColor(14);
    protected int y = 0;
}
