/**
 * Adapter that runs Controller.detachToEnd when the action fires.
 */
final class DetachToEndAction implements Action {
 private final Controller controller;

 DetachToEndAction( Controller controller ) {
  this.controller = controller;
 }

 /**
  * Each run calls detachToEnd on the controller fixed at construction.
  */
 public final void run() {
  controller.detachToEnd();
 }
}
