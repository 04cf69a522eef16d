final class GameThread implements Runnable {

    public GameThread() {}

    public final void run()
    {
        // Runs the music worker loop on the thread that runs this object.
        GameLogic.musicLoop();
    }
}
