/**
 * Undo step of a drag: hands the piece back to the history's owner, then pops the history.
 */
public final class DragStep extends Task {
  /** The piece to hand back */
  private Piece piece;

  public DragStep(UndoHistory context, Piece piece) {
    super(context);
    this.piece = piece;
  }

  @Override
  public final void execute() {
    // The piece is handed over before pop() so the refresh reflects it.
    history.owner.selectForDrag(piece);
    // pop removes this step from its group and runs the next older step.
    history.pop();
  }
}
