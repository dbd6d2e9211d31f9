/**
 * Task that hands a board to the context's game and then updates the context.
 */
public final class ConfirmAction extends Task {
  /** The board to pass on */
  private Board board;

  public ConfirmAction(Context context, Board boardRef) {
    super(context);
    board = boardRef;
  }

  @Override
  public final void execute() {
    // The board is handed over before update() so the refresh reflects it.
    display.owner.selectForDrag(board);
    display.pop();
  }
}
