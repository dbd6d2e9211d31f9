/**
 * Adapter that runs Controller.back when the action fires.
 */
final class BackAction implements Action {
 private final Controller controller;

 BackAction( Controller controller ) {
  this.controller = controller;
 }

 public final void run() {
  this.controller.connectSelected();
 }
}
