/**
 * Queues a retry on the fallback queue instead of acting now.
 */
final class ShowHintAction implements Action {
    public final void run() {
        this.command.to.startReturn(new RetryAction(this.command));
    }

    ShowHintAction(ChainedCommand command) {
        this.command = command;
    }

    private final ChainedCommand command;
}
