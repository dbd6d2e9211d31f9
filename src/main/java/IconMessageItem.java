import javax.microedition.lcdui.Graphics;

/**
 * Text item with a sprite icon. Text flows beside the icon when there is
 * enough room, otherwise the icon is drawn centered above the text.
 */
public final class IconMessageItem extends TextLabel {

  /** Sprite resource ID and frame index */
  private int iconId;
  private int iconIndex;

  /** X offset of text start (icon width + gap) */
  private int textOffset;

  /** Number of text lines wrapped on the icon side */
  private int wrapRows;

  /**
   * Creates an icon message item with the given sprite ID and frame.
   *
   * @param textId Value passed on to the text label
   * @param iconId Sprite resource ID
   * @param iconIndex Frame index within the sprite
   */
  public IconMessageItem(int textId, short iconId, short iconIndex) {
    super(textId, (byte) 0);
    this.iconId = iconId;
    this.iconIndex = iconIndex;
  }

  @Override
  public final void onLayout() {
    int lineH = GameAssets.getFontHeight(lineSpacing);
    int iconW = 0;
    int iconH = 0;
    if (GameAssets.hasSprite(iconId)) {
      iconW = GameAssets.getFrameWidth(iconId, iconIndex);
      iconH = GameAssets.getFrameHeight(iconId, iconIndex);
      // The 5-pixel gap between icon and text must match the offsets used in paint.
      textOffset = iconW + 5;
      // Text goes beside the icon only if more than 40 pixels remain. wrapRows covers the icon
      // height plus one line; for example, a 20-pixel icon with 12-pixel lines gives 2 rows.
      if (owner.itemsWidth - iconW - 5 > 40)
        wrapRows = iconH / lineH + 1;
      else
        wrapRows = 0;
    } else {
      textOffset = 0;
      wrapRows = 0;
    }
    lines = GameAssets.wrapTextRanged(text, GameAssets.getFont(lineSpacing),
        owner.itemsWidth, wrapRows, textOffset);

    if (wrapRows == 0) {
      // Text below icon
      height = lines.length * lineH + iconH;
      if (GameAssets.hasSprite(iconId))
        height += 5; // spacing between icon and text
    } else {
      // Text beside icon
      height = Math.max(lines.length * lineH, iconH);
    }
  }

  @Override
  public final void paint(Graphics g) {
    int lineH = GameAssets.getFontHeight(lineSpacing);

    int iconW = 0;
    int iconH = 0;
    if (GameAssets.hasSprite(iconId)) {
      iconW = GameAssets.getFrameWidth(iconId, iconIndex);
      iconH = GameAssets.getFrameHeight(iconId, iconIndex);
    }

    // Render text beside icon
    if (wrapRows != 0) {
      // Draw icon at left edge
      GameAssets.drawSpriteFrame(g, MenuScreen.drawX,
          MenuScreen.drawY, iconId, iconIndex, Graphics.TOP | Graphics.LEFT);

      // Draw first lines of text beside icon
      MenuScreen.drawX += iconW + 5;
      // Lines 0 to wrapRows are drawn indented beside the icon; the shared drawX is restored right
      // after.
      owner.drawStringRange(g, lines, 0, wrapRows,
          1, 4, positioned, x, y);
      MenuScreen.drawX -= iconW + 5;

      // Move below the lines beside the icon
      MenuScreen.drawY += wrapRows * lineH;
    }
    // Render icon centered above the text
    else if (GameAssets.hasSprite(iconId)) {
      GameAssets.drawSpriteFrame(g,
          MenuScreen.drawX + MenuScreen.drawWidth / 2,
          MenuScreen.drawY, iconId, iconIndex, Graphics.TOP | Graphics.HCENTER);
      MenuScreen.drawY += iconH + 5;
    }
    // This draws the remaining lines. With wrapRows 0, that is every line.
    owner.drawStringRange(g, lines, wrapRows, lines.length,
        1, 4, positioned, x, y);
  }
}
