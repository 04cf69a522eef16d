final class GameThread implements Runnable {

    public GameThread() {}

    public final void run()
    {
        // Runs the game loop on the thread that runs this object.
        GameLogic.musicLoop();
    }
}
