/**
 * Adapter that runs Controller.exit when the action fires.
 */
final class ExitAction implements Action {
 private final Controller controller;

 ExitAction( Controller controller ) {
  this.controller = controller;
 }

 public final void run() {
  controller.detachToEnd();
 }
}
