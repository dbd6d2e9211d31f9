import javax.microedition.lcdui.Graphics;

/**
 * Button drawn with palette colours 7 and 8 when selected, 5 and 6 otherwise.
 */
public final class IconButton extends BaseItem {
  public IconButton(int iconId, int frame) {
    super(iconId, frame, 0);
  }

  @Override
  public final void paint(Graphics g) {
    // Border width is 1 in both states; only the palette colours change.
    if (isSelected()) {
      borderWidth = 1;
      borderColor = GameAssets.getPaletteColor(7);
      fillColor = GameAssets.getPaletteColor(8);
    } else {
      borderWidth = 1;
      borderColor = GameAssets.getPaletteColor(5);
      fillColor = GameAssets.getPaletteColor(6);
    }
    // The border is painted before the content so the content draws on top.
    paintBorder(g);
    paintContent(g);
  }
}
