/**
 * Mutable row and column pair with public fields.
 */
public final class Tile {
   public int row;
   public int column;

   public Tile(int row, int column) {
      this.row = row;
      this.column = column;
   }
}
