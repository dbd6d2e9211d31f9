/**
 * Mutable tile type and value pair with public fields.
 */
public final class Tile {
   public int type;
   public int value;

   public Tile(int type, int value) {
      this.type = type;
      this.value = value;
   }
}
