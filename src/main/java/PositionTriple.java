/**
 * Holds three cell positions in sequence.
 */
public final class PositionTriple {
  /** The three cell positions */
  public Cell start;
  public Cell middle;
  public Cell end;

  /**
   * Creates a triple with three cells.
   */
  public PositionTriple(Cell start, Cell middle, Cell end) {
    // The references are stored as given; the cells are shared with the caller.
    this.start = start;
    this.middle = middle;
    this.end = end;
  }

}
