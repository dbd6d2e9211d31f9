/**
 * Sends the controller back to its menu.
 */
final class ReturnToMenuAction implements Action {
    public final void run() {
        this.menu.resetBoard();
    }

    ReturnToMenuAction(Controller menu) {
        this.menu = menu;
    }

    private final Controller menu;
}
