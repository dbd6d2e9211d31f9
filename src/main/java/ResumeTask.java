/**
 * Action that ends the walker's turn when run.
 */
final class ResumeTask implements Action {

    private final PathWalker controller;

    ResumeTask(PathWalker controller) {
        this.controller = controller;
    }

    public final void run() {
        controller.finishTurn();
    }
}
