/**
 * Renames a PositionTriple's start, middle and end cells as start, end and barrier.
 */
public final class Marker {
    public Cell start;
    public Cell end;
    public Cell barrier;

    public Marker(PositionTriple tuple) {
        this.start = tuple.start;
        this.end = tuple.middle;
        this.barrier = tuple.end;
    }
}
