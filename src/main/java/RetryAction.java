/**
 * Runs the command's action again when it is dequeued.
 */
final class RetryAction implements Action {
    public final void run() {
        this.command.display.pop();
    }

    RetryAction(ChainedCommand command) {
        this.command = command;
    }

    private final ChainedCommand command;
}
