/**
 * Task that adds a CommandCallback to the given board when executed.
 */
public final class LoadCommand extends Task {

    private Board queue;

    public LoadCommand(Context context, Board pBoard) {
        super(context);
        queue = pBoard;
    }

    public final void execute() {
        queue.undoStep(new CommandCallback(this));
    }
}
