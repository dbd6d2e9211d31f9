/**
 * Background loading run: mode 0 first resets input and loads language, sprites, entries, player
 * and more-games data, then every mode enters itself with arg, loads images, releases the player,
 * reloads menu data and strings, sets progress to 100, waits 200 ms and resets level flags. Any
 * Throwable stops the work and sets status to -1.
 */
final class LoadThread extends Thread {
   protected int mode;
   protected int arg;
   protected int status;
   protected int progress = 0;

   protected LoadThread(int mode, int arg, int status) {
      this.mode = mode;
      this.arg = arg;
      this.status = status;
   }

   public final void run() {
      try {
         switch(this.mode) {
         case 0:
            HG.resetInput();
            GameAssets.loadLanguage();
            GameAssets.loadSprites("/gt");
            GameAssets.loadSprites("/c");
            GameAssets.loadSprites("/f");
            HG.gameStarted = true;
            GameAssets.loadEntries();
            GameAssets.initPlayer();
            MenuScreen.initMoreGames();
         }

         HG.enterMode(this.mode, this.arg);
         GameAssets.loadImages(true);
         GameAssets.releasePlayer();
         MenuScreen.loadData();
         GameAssets.refreshStrings();
         this.progress = 100;
         HG.sleepMillis(200L);
         HG.resetLevelFlags(this.mode);
         System.gc();
      } catch (Throwable e) {
         this.status = -1;
         e.getMessage();
      }

   }
}
