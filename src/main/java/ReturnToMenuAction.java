/**
 * Sends the controller back to its menu.
 */
final class ReturnToMenuAction implements Action {
    public final void run() {
        this.menu.returnToMenu();
    }

    ReturnToMenuAction(Controller menu) {
        this.menu = menu;
    }

    private final Controller menu;
}
