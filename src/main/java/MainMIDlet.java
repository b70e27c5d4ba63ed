/*
 * Starts the application and handles the soft commands the platform delivers. The first startApp
 * builds the game canvas, shows it and starts its loop; later calls show it again and resume it,
 * while pauseApp pauses it. Every handled command puts the canvas back on screen and resumes it;
 * back then pops the screen history, and take shot and gallery pass ids 5 and 7 to the current
 * screen. If handling throws, the canvas is still shown again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class MainMIDlet extends MIDlet implements CommandListener
{
    /**
     * Set by the constructor so other code can reach the running MIDlet.
     */
    public static MainMIDlet instance;

    private Display display;
    private GameCanvas gameCanvas;
    public TextBox textBox;
    /**
     * commandAction compares commands by identity, so screens must attach these same static
     * objects for them to be recognised.
     */
    public static Command cancelCommand = new Command( "Cancel", Command.CANCEL, 1 );
    public static Command okCommand = new Command( "OK", Command.OK, 1 );
    public static Command backCommand = new Command( "Back", Command.BACK, 1 );
    public static Command takeShotCommand = new Command( "Take shot", Command.OK, 1 );
    public static Command galleryCommand = new Command( "Gallery", Command.SCREEN, 1 );

    public MainMIDlet()
    {
        instance = this;
    }

    public void commandAction( Command command, Displayable screen )
    {
        try
        {
            // ------------------------------------------------- custom commands
            if( command == MainMIDlet.cancelCommand )
            {
                display = Display.getDisplay( this );
                display.setCurrent( gameCanvas );
                GameCanvas.resume();
            }
            else if( command == MainMIDlet.okCommand )
            {
                textBox.getString();
                // Detaches the listener and drops the reference so the text box is not used again.
                textBox.setCommandListener( null );
                textBox = null;
                display = Display.getDisplay( this );
                display.setCurrent( gameCanvas );
                GameCanvas.resume();
            }
            else if( command == backCommand )
            {
                display = Display.getDisplay( this );
                display.setCurrent( gameCanvas );
                GameCanvas.resume();
                // The canvas is resumed first, so the history pop runs with the game screen
                // showing.
                Canvases.goBack();
            }
            else if( command == takeShotCommand )
            {
                display = Display.getDisplay( this );
                display.setCurrent( gameCanvas );
                GameCanvas.resume();
                // Reaches the current screen's handleAction; GameState turns both 5 and 7 into
                // reopening the selection list.
                Canvases.sendCommand( 5 );
            }
            
            else if( command == galleryCommand )
            {
                display = Display.getDisplay( this );
                display.setCurrent( gameCanvas );
                GameCanvas.resume();
                Canvases.sendCommand( 7 );
            }
        }
        catch( Exception e )
        {
            // Any failure still returns the display to the canvas, though without calling resume.
            display = Display.getDisplay( this );
            display.setCurrent( gameCanvas );
        }
    }

    public void startApp()
    {
        // A null display means this is the first start, so the canvas is built only once.
        if( display == null )
        {
            // Get a reference to the Display object, which manages all
            // UI operations
            display = Display.getDisplay( this );

            gameCanvas = new GameCanvas( this, display );

            display.setCurrent( gameCanvas );
            // The loop starts only after the canvas is made current.
            gameCanvas.startLoop();
            
        }
        else
        {
            if( gameCanvas != null )
            {
                display = Display.getDisplay( this );
                display.setCurrent( gameCanvas );
                GameCanvas.resume();
            }
        }
    }

    public void pauseApp()
    {
        // Does nothing when no canvas has been built.
        if( gameCanvas != null )
            GameCanvas.pause();
    }

    public void destroyApp( boolean unconditional )
    {

    }

}
