import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class pacmanparty extends MIDlet 
{
    private static GameCanvas can;
    private static Display display;

    public final void startApp()
    {
        // The first start builds the canvas and begins the game; later resumes only show it again,
        // so game state survives a pause.
        if( can == null )
        {
            display = Display.getDisplay( this );
            can = new GameCanvas( this, display );
            display.setCurrent( can );
            new Thread( can ).start();
        }
        else
        {
            display = Display.getDisplay( this );
            display.setCurrent( can );
        }
    } 

    public final void pauseApp()
    {
        if( can != null )
        {
            // Ignored if the app is paused before it has started.
            GameCanvas.pauseGame();
        }
    }

    public final void destroyApp(boolean u)
    {
        if( can != null )
        {
            GameCanvas.stopGame();
        }
    }
}
