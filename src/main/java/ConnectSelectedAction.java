/**
 * Adapter that runs Controller.connectSelected when the action fires.
 */
final class ConnectSelectedAction implements Action {
 private final Controller controller;

 ConnectSelectedAction( Controller controller ) {
  this.controller = controller;
 }

 /**
  * Each run calls connectSelected on the controller given at construction.
  */
 public final void run() {
  this.controller.connectSelected();
 }
}
