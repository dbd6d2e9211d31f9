/**
 * Pops the command's undo history, so the next step in its group runs.
 */
final class PopHistoryAction implements Action {
    public final void run() {
        // history is read from the command at run time, not at construction.
        this.command.history.pop();
    }

    PopHistoryAction(ChainedCommand command) {
        this.command = command;
    }

    private final ChainedCommand command;
}
