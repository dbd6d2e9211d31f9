/**
 * Adapter that runs Controller.reset when the action fires.
 */
final class ResetAction implements Action {
 private final Controller controller;

 ResetAction( Controller controller ) {
  this.controller = controller;
 }

 public final void run() {
  controller.endDrag();
 }
}
