/**
 * Runs the wrapped command's action when invoked.
 */
final class BackAction2 implements Action {
    public final void run() {
        this.command.action.run();
    }

    BackAction2(ChainedCommand command) {
        this.command = command;
    }

    private final ChainedCommand command;
}
