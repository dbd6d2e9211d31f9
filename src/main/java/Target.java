/**
 * A target cell on the level, with a flag for whether it has been reached.
 */
public final class Target {

  /** Whether this target has been reached */
  public boolean reached;

  /** Grid position of this target */
  public Cell position;

  /**
   * Creates a target at the given grid position.
   * Starts in an unreached state.
   */
  public Target(Cell position) {
    // Stores the cell reference, so any change to that cell moves the target.
    this.position = position;
    this.reached = false;
  }
}
