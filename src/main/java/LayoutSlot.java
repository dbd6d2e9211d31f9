/**
 * Public mutable holder that pairs a Cell with a left/top position and a visibility flag.
 */
public final class LayoutSlot {
   public Cell layout;

   public int left;

   public int top;

   public boolean visible;

   public LayoutSlot(Cell layout, int left, int top, boolean visible) {
      this.layout = layout;
      this.left = left;
      this.top = top;
      this.visible = visible;
   }
}
