/**
 * Callback whose run calls the owning controller's applySelection.
 */
final class ApplySelectionAction implements Action {
   private final Controller owner;

   ApplySelectionAction(Controller owner) {
      this.owner = owner;
   }

   public final void run() {
      this.owner.applySelection();
   }
}
