/**
 * Runs the walker's refresh when this action fires, so a PathWalker update can be queued as an
 * action.
 */
final class RefreshWalkerAction implements Action {

    private final PathWalker controller;

    RefreshWalkerAction(PathWalker controller) {
        this.controller = controller;
    }

    public final void run() {
        controller.refresh();
    }
}
