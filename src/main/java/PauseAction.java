/**
 * Adapter that runs Controller.pause when the action fires.
 */
final class PauseAction implements Action {
 private final Controller controller;

 PauseAction( Controller controller ) {
  this.controller = controller;
 }

 public final void run() {
  controller.beginDrag();
 }
}
