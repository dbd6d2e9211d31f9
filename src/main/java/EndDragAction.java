/**
 * Adapter that runs Controller.endDrag when the action fires.
 */
final class EndDragAction implements Action {
 private final Controller controller;

 EndDragAction( Controller controller ) {
  this.controller = controller;
 }

 /**
  * Each run calls endDrag on the controller given at construction.
  */
 public final void run() {
  controller.endDrag();
 }
}
