/**
 * Grid dimensions dx and dy, both zero until a caller assigns them.
 */
public final class GridSize {
    public GridSize() {
        this.dx = 0;
        this.dy = 0;
    }

    public int dx;
    public int dy;
}
