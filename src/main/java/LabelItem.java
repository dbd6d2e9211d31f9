/**
 * Text label with maxWidth 1 and no line spacing, positioned from palette values 12 and 13.
 */
public final class LabelItem extends TextLabel {
   public LabelItem() {
      this.maxWidth = 1;
      this.lineSpacing = 0;
      setPosition(GameAssets.getPaletteColor(12), GameAssets.getPaletteColor(13));
   }

   public LabelItem(int key_id) {
      this();
      this.text = GameAssets.getString(key_id);
   }
}
