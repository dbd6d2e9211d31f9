/**
 * Starts the return of the command's second piece, which pops the history when done.
 */
final class StartReturnAction implements Action {
    public final void run() {
        // Each run builds a new PopHistoryAction, so runs share no callback.
        this.command.to.startReturn(new PopHistoryAction(this.command));
    }

    StartReturnAction(ChainedCommand command) {
        this.command = command;
    }

    private final ChainedCommand command;
}
