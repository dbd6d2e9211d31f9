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
    // Font 1 in both states; only the palette colours change.
    if (isActive()) {
      selectedIndex = 1;
      selectedX = GameAssets.getPaletteColor(7);
      selectedY = GameAssets.getPaletteColor(8);
    } else {
      normalIndex = 1;
      normalX = GameAssets.getPaletteColor(5);
      normalY = GameAssets.getPaletteColor(6);
    }
    // The border is painted before the content so the content draws on top.
    paintBorder(g);
    paintContent(g);
  }
}
