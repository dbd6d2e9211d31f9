/**
 * Resets the controller's board once the undo history has unwound.
 */
final class ResetBoardAction implements Action {
    public final void run() {
        // Each run calls resetBoard on the controller given at construction.
        this.menu.resetBoard();
    }

    ResetBoardAction(Controller menu) {
        this.menu = menu;
    }

    private final Controller menu;
}
