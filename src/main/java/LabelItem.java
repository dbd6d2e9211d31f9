/**
 * Label with maxWidth 1, no line spacing and a position taken from palette entries 12 and 13.
 */
public final class LabelItem extends TextLabel {
   public LabelItem() {
      this.maxWidth = 1;
      this.lineSpacing = 0;
      setPosition(Util.getPaletteColor(12), Util.getPaletteColor(13));
   }

   public LabelItem(int key_id) {
      this();
      this.text = Util.getString(key_id);
   }
}
