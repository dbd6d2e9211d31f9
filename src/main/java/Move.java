import java.util.Vector;

/**
 * One recorded step of a rolling piece: the cell it left and the routes it had before the step,
 * so a backward replay can restore both.
 */
public final class Move {
    public Cell cell;
    /**
     * path holds the piece's routes reference as it was before the step.
     */
    public Vector path;

    public Move(Cell cell, Vector path) {
        this.cell = cell;
        this.path = path;
    }
}
