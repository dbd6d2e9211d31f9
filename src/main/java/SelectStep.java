/**
 * Undo step of a selection: undoes the given piece's moves, then a CommandCallback pops the history.
 */
public final class SelectStep extends Task {

    private Piece piece;

    public SelectStep(UndoHistory context, Piece piece) {
        super(context);
        this.piece = piece;
    }

    public final void execute() {
        // Each execute makes a fresh callback bound to this step and its history.
        piece.undoStep(new CommandCallback(this));
    }
}
