/**
 * Action that pops the host's undo history each time it is invoked.
 */
final class CommandCallback implements Action {
   private final SelectStep host;

   CommandCallback(SelectStep host) {
      this.host = host;
   }

   public final void run() {
      this.host.history.pop();
   }
}
