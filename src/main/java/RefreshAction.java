/**
 * Adapter that runs Controller.refresh when the action fires.
 */
final class RefreshAction implements Action {
 private final Controller controller;

 RefreshAction( Controller controller ) {
  this.controller = controller;
 }

 /**
  * Each run calls refresh on the controller fixed at construction.
  */
 public final void run() {
  controller.refresh();
 }
}
