/**
 * Runs the wrapped command's action when invoked.
 */
final class BackAction2 implements Action {
    public final void run() {
        this.command.display.pop();
    }

    BackAction2(ChainedCommand command) {
        this.command = command;
    }

    private final ChainedCommand command;
}
