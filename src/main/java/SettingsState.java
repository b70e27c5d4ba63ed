import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The SMS purchase: sends the SMS and shows "Sending" until SmsSender is done, then either makes
 * every sparkler available or shows the failure.
 */
public final class SettingsState extends GameState2 implements Runnable
{
    public static int screenId = -2;

    public final void initState()
    {
        screenId = Canvases.stateCount;
        // Going back skips the "Sending" screen, so Back from the failure reaches the price
        // screen.
        noHistory = true;
        topTextId = -1;
        bottomLeftTextId = -1;
        bottomRightTextId = -1;
        layoutBars( 0 );
    }

    // OK on the price screen
    public static void confirm()
    {
        MIDlet midlet = (MIDlet) MainMIDlet.instance;
        // Number and text come from the application properties.
        SmsSender.send( midlet.getAppProperty( "SMS-Number" ), midlet.getAppProperty( "SMS-Text" ) );
        // The state changes before the thread starts. If the send ended first, this change would
        // cover the success or error screen that run picks.
        Canvases.changeState( screenId );
        // Polled once per purchase, not on each show: going back passes through this state.
        new Thread( (Runnable) Canvases.states[ screenId ] ).start();
    }

    public final void run()
    {
        // Polls every 100 ms on its own thread, so the game loop keeps painting "Sending".
        while( SmsSender.isSending )
            GameCanvas.sleep( 100L );

        // Status 0 counts as delivered. Any other status shows string 28 and leaves the sparklers
        // as they were.
        if( SmsSender.lastStatus == 0 )
        {
            SparklerScreen.resetSparklers();
            // Saved at once so the purchase is kept after a restart.
            GameCanvas.saveGame();
            GameState.enterState();
        }
        else
        {
            HelpState.showError( 28 );
        }
    }

    public final void paint( Graphics g )
    {
        g.setClip( offsetX, offsetY, viewWidth, viewHeight );
        g.setColor( 0 );
        g.fillRect( offsetX, offsetY, viewWidth, viewHeight );

        SparklerScreen.setFontAndImage( 0, 7 );
        SparklerScreen.drawMultiline( g, SparklerScreen.strings[ 27 ], offsetX + viewWidth / 2, offsetY + viewHeight / 3 );

        Canvases.requestRepaint();
    }

    public final int getStateId()
    {
        return screenId;
    }
}
