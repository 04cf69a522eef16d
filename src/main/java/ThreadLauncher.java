/**
 * Each run starts a new thread running GameCanvas.runner; INSTANCE is shared.
 */
final class ThreadLauncher implements Runnable {

    public static ThreadLauncher INSTANCE = new ThreadLauncher();

    public final void run()
    {
        new Thread(GameCanvas.runner).start();
    }
}
