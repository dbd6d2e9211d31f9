/**
 * Task that adds a CommandCallback to the given piece when executed.
 */
public final class LoadCommand extends Task {

    private Piece piece;

    public LoadCommand(Context context, Piece piece) {
        super(context);
        this.piece = piece;
    }

    public final void execute() {
        piece.undoStep(new CommandCallback(this));
    }
}
