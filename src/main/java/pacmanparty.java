/*
 * MIDlet lifecycle hooks around one static game canvas: the first start creates, shows and starts
 * it, while pause and destroy forward to GameCanvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class pacmanparty extends MIDlet 
{
    private static GameCanvas canvas;
    private static Display display;

    public final void startApp()
    {
        // Later starts, such as resuming after pauseApp, only show the existing canvas again
        // instead of starting a second thread.
        if( canvas == null )
        {
            display = Display.getDisplay( this );
            canvas = new GameCanvas( this, display );
            display.setCurrent( canvas );
            new Thread( canvas ).start();
        }
        else
        {
            display = Display.getDisplay( this );
            display.setCurrent( canvas );
        }
    } 

    public final void pauseApp()
    {
        if( canvas != null )
        {
            GameCanvas.pauseGame();
        }
    }

    public final void destroyApp(boolean unconditional)
    {
        if( canvas != null )
        {
            GameCanvas.stopGame();
        }
    }
}
