/**
 * Action that runs the host's command each time it is invoked.
 */
final class CommandCallback implements Action {
   private final LoadCommand host;

   CommandCallback(LoadCommand host) {
      this.host = host;
   }

   public final void run() {
      this.host.display.pop();
   }
}
