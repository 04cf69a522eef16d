/**
 * Wraps the d.n() call as a Runnable for a thread or executor.
 */
final class Runner implements Runnable {
   public Runner() {
   }

   public final void run() {
      GameLogic.openUrl();
   }
}
