/**
 * Opens the info URL (GameLogic.openUrl) on the thread that runs this object.
 */
final class Runner implements Runnable {
   public Runner() {
   }

   public final void run() {
      GameLogic.openUrl();
   }
}
