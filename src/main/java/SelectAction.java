/**
 * Adapter that runs Controller.select when the action fires.
 */
final class SelectAction implements Action {
 private final Controller controller;

 SelectAction( Controller controller ) {
  this.controller = controller;
 }

 public final void run() {
  this.controller.detachSelected();
 }
}
