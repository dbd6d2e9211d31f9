/**
 * Callback whose run calls the owning controller's resetPending.
 */
final class ResetPendingAction implements Action {
   private final Controller owner;

   ResetPendingAction(Controller owner) {
      this.owner = owner;
   }

   public final void run() {
      this.owner.resetPending();
   }
}
