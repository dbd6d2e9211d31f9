/**
 * Piece coordinate with an optional value, used as a sprite frame for marks.
 */
public final class GridPoint {
    public GridPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public GridPoint(Cell cell, int value) {
        this.x = cell.row;
        this.y = cell.col;
        this.value = value;
    }

    public int x;
    public int y;
    public int value;
}
