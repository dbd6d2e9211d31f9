/**
 * Adapter that runs Controller.beginDrag when the action fires.
 */
final class BeginDragAction implements Action {
 private final Controller controller;

 /**
  * The controller is fixed at construction and used on every run.
  */
 BeginDragAction( Controller controller ) {
  this.controller = controller;
 }

 public final void run() {
  controller.beginDrag();
 }
}
