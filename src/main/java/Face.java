/**
 * One face of a piece: level is its value (0 to 5), muted whether it lies turned a quarter.
 */
public final class Face {

    /**
     * Piece gives opposite faces levels summing to 5, such as 2 and 3.
     */
    public int level;
    public boolean muted;
}
