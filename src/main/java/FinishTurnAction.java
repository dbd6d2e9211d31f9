/**
 * Runs the walker's finishTurn when this action fires, so PathWalker turn completion can be
 * queued.
 */
final class FinishTurnAction implements Action {

    private final PathWalker controller;

    FinishTurnAction(PathWalker controller) {
        this.controller = controller;
    }

    public final void run() {
        controller.finishTurn();
    }
}
