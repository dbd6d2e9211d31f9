/**
 * Adapter that runs Controller.detachSelected when the action fires.
 */
final class DetachSelectedAction implements Action {
 private final Controller controller;

 DetachSelectedAction( Controller controller ) {
  this.controller = controller;
 }

 /**
  * Each run calls detachSelected on the controller given at construction.
  */
 public final void run() {
  this.controller.detachSelected();
 }
}
