/**
 * Pairs a Piece with a Cell; both fields stay public and mutable.
 */
public final class Binding {
   public Piece view;

   public Cell layout;

   public Binding(Piece view, Cell layout) {
      this.view = view;
      this.layout = layout;
   }

   public static Binding of(Piece view, Cell layout) {
      return new Binding(view, layout);
   }
}
