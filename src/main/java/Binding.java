/**
 * Pairs a Board with a Cell; both fields stay public and mutable.
 */
public final class Binding {
   public Board view;

   public Cell layout;

   public Binding(Board view, Cell layout) {
      this.view = view;
      this.layout = layout;
   }

   public static Binding of(Board view, Cell layout) {
      return new Binding(view, layout);
   }
}
