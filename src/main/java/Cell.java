/**
 * Mutable grid coordinate; copy returns a new Cell with the same row and col.
 */
public final class Cell {
    public int row;
    public int col;

    public Cell(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public final Cell copy() {
        return new Cell(this.row, this.col);
    }
}
