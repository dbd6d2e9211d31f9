/**
 * Action that calls refresh on the given walker when run.
 */
final class StopTask implements Action {

    private final PathWalker controller;

    StopTask(PathWalker controller) {
        this.controller = controller;
    }

    public final void run() {
        controller.refresh();
    }
}
