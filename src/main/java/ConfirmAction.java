/**
 * Task that hands a piece to the context's game and then updates the context.
 */
public final class ConfirmAction extends Task {
  /** The piece to pass on */
  private Piece piece;

  public ConfirmAction(Context context, Piece piece) {
    super(context);
    this.piece = piece;
  }

  @Override
  public final void execute() {
    // The piece is handed over before update() so the refresh reflects it.
    display.owner.selectForDrag(piece);
    display.pop();
  }
}
