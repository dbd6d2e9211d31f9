/**
 * Adapter that runs Controller.play when the action fires.
 */
final class PlayAction implements Action {
 private final Controller controller;

 PlayAction( Controller controller ) {
  this.controller = controller;
 }

 public final void run() {
  controller.refresh();
 }
}
