/*
 * Error screen: showError keeps the text in a static and switches to this state's registered id.
 * The forward-entry layout wraps that text to the view width, and paint draws it centred over a
 * background until Back.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The error screen: shows a message wrapped as the price screen does; Back (string 6) goes back.
 */
public final class HelpState extends GameState2
{
    /**
     * Stays -2 until initState takes Canvases.stateCount as this state's id.
     */
    public static int screenId = -2;
    private static String message;
    private String text;

    public final void initState()
    {
        screenId = Canvases.stateCount;
        topTextId = -1;
        bottomLeftTextId = -1;
        bottomRightTextId = 6;
        layoutBars( 0 );
    }

    public static void showError( int id )
    {
        showError( SparklerScreen.strings[ id ] );
    }

    public static void showError( String text )
    {
        message = text;
        Canvases.changeState( screenId );
    }

    public final void layout()
    {
        SparklerScreen.setFont( 0 );
        // For example, a 240 px view wraps to 240 * 4 / 5 - 28 = 164 px.
        text = SparklerScreen.wrapString( message, viewWidth * 4 / 5 - 28 );
    }

    public final void paint( Graphics g )
    {
        g.setClip( 0, 0, viewWidth, viewHeight );
        g.setColor( 0 );
        g.fillRect( offsetX, offsetY, viewWidth, viewHeight );
        // 12 % 4 draws background image 0.
        drawBackground( g, 12 );

        SparklerScreen.setFontAndImage( 0, 7 );
        SparklerScreen.drawMultiline( g, text, viewWidth / 2, 14 );

        Canvases.requestRepaint();
    }

    public final void handleAction( int command )
    {
        if( command == 6 )
            Canvases.goBack();
    }

    public final int getStateId()
    {
        return screenId;
    }
}
