/*
 * Draws a screen that fills its view with black, draws background image 12 and a wrapped title
 * from text id 25 centred at the top, with a bottom bar showing only the right soft key label. Its
 * id lives in a static field set when Canvases registers it, so enterState can switch to it from
 * anywhere. layout computes the wrapped title that paint draws, and Canvases runs it on a forward
 * entry while refreshIfCurrent runs it after a resize. Leaving the screen unloads images 0 to 3,
 * and commands 5, 6 and 7 reopen the selection list.
 */
import javax.microedition.lcdui.Graphics;

/**
 * This screen's id is fixed when it is registered, from Canvases.stateCount; until then it is -2.
 */
public final class GameState extends GameState2
{	
    /**
     * These arrays are indexed by SparklerScreen.currentFont and hold one entry each, so only font
     * 0 has values.
     */
    public static byte[] lineHeight=   { 9 };
    private static byte[] yOffset=    { 0 };
    public static byte[] lineSpacing=     { 6 };
    
    private static final String[] imagePaths = {
        "/background_01.png", 
        "/background_02.png", 
        "/background_03.png", 
        "/background_04.png", 
        "/corner_bottom_right.png", 
        "/corner_top_right.png", 
        "/font_medium_red.png", 
        "/font_medium_white.png", 
        "/header.png", 
        "/icon_frame.png", 
        "/icon_frame_selected.png", 
        "/main_load_bg.png", 
        "/main_load_bg_landscape.png", 
        "/main_load_title_de.png", 
        "/main_load_title_de_landscape.png", 
        "/main_load_title_en.png", 
        "/main_load_title_en_landscape.png", 
        "/main_load_title_es.png", 
        "/main_load_title_es_landscape.png", 
        "/main_load_title_fr.png", 
        "/main_load_title_fr_landscape.png", 
        "/main_load_title_it.png", 
        "/main_load_title_it_landscape.png", 
        "/slider.png", 
        "/softkeys.png", 
        "/spark_01.png", 
        "/spark_02.png", 
        "/spark_03.png", 
        "/spark_04.png", 
        "/spark_05.png", 
        "/spark_06.png", 
        "/sparkler_icon_1.png", 
        "/sparkler_icon_2.png", 
        "/sparkler_icon_3.png", 
        "/sparkler_icon_4.png", 
        "/sparkler_icon_5.png", 
        "/sparkler_icon_6.png", 
        "/stick_01.png", 
        "/stick_01_burned.png", 
        "/stick_02.png", 
        "/stick_02_burned.png", 
        "/stick_03.png", 
        "/stick_03_burned.png", 
        "/stick_04.png", 
        "/stick_04_burned.png", 
        "/stick_05.png", 
        "/stick_05_burned.png", 
        "/stick_06.png", 
        "/stick_06_burned.png", 
        "/stick_center_01.png", 
        "/stick_center_02.png", 
        "/stick_center_03.png", 
        "/stick_handle.png"};
 
    /**
     * Returns the static id, which every instance shares.
     */
    public final int getStateId()
    {
        return stateId;
    }
    public final String toString()
    {
        return "" + this.getClass().getName() + " (id = " + stateId + ")";
    }
    public static int stateId = -2;
    /**
     * Both are set by layout and read by paint for the title.
     */
    private int       titleWidth;
    private String    titleString;

  
    private static int drawText( Graphics g, String text, int x, int y )
    {
        return SparklerScreen.drawMultiline( g, text, x, y );
    }
    private static int countLines( String text )
    {
        return SparklerScreen.countLines( text );
    }
    private static String wrapString( int textId, int width )
    {
        return SparklerScreen.getWrappedString( textId, width );
    }
    private static int textHeight( String text )
    {
        int rows = countLines( text );
        // Height is line height times the count plus the spacing between each pair; with 9 and 6
        // and a count of 3 this gives 9*3 + 6*2 = 39.
        int height = lineHeight[ SparklerScreen.currentFont ] * rows + lineSpacing[ SparklerScreen.currentFont ] * (rows - 1);
        return height;
    }
    private static void setFont( int font, int image )
    {	
        SparklerScreen.setFontAndImage( font, image );
    }

    private static void setFont( int font )
    {
        SparklerScreen.setFont( font );
    }



    public final void initState()
    {
        // Runs from Canvases.addState before stateCount is counted up, so this is the index in
        // Canvases.states.
        stateId = Canvases.stateCount;
        this.topTextId = -1;
        this.bottomLeftTextId = -1;
        // Only the bottom-right soft key gets a label; the top bar and left key stay empty, so
        // Canvases sizes the top bar to 0 when this screen is shown.
        this.bottomRightTextId = 8;
        this.layoutBars( 0 );
    }



    /**
     * Works only after registration has replaced the -2 with a real index.
     */
    public static void enterState()
    {
        Canvases.changeState( stateId );
    }




    public final void layout()
    {
        // The title width is taken from the view width, four fifths of it; for a width of 240
        // that is 192, and wrapString then gets 164.
        titleWidth = viewWidth * 4 / 5;

        setFont( 0 );
        titleString = wrapString( 25, titleWidth - 28 );
        textHeight( titleString );
    }



    public final void paint( Graphics g )
    {
        // The clip covers the whole view while the fill follows offsetX and offsetY, so the black
        // background moves with a slide.
        g.setClip( 0, 0, viewWidth, viewHeight );
        g.setColor( 0x000000 );
        g.fillRect( offsetX, offsetY, viewWidth, viewHeight );
        drawBackground( g, 12 );

        setFont( 0, 7 );

        int x = viewWidth / 2;
        // The title is drawn from half the view width at y = 14.
        drawText( g, titleString, x, 14 );

        // Canvases.paint clears its pending flag before calling this, so asking again here keeps
        // both bars redrawn on every frame while this screen is shown.
        Canvases.requestRepaint();
    }



    public final void onShow()
    {
    }



    /**
     * Each time the screen is left, background images 0 to 3 are unloaded and garbage is
     * collected.
     */
    public final void onHide()
    {
        releaseMemory();
    }
    
    
    
    
    /**
     * onResize calls this on every screen; only the one Canvases shows re-lays out and re-enters.
     */
    public final void refreshIfCurrent()
    {
        if( Canvases.currentStateIndex == stateId )
        {
            layout();
            onShow();
        }
    }
    
    
    
    
    private static void releaseMemory()
    {
        for( int i = 0; i < 4; i++ )
            SparklerScreen.unloadImage( i );
        System.gc();
    }



    /**
     * Commands 5, 6 and 7 all reopen the selection list; MainMIDlet sends 5 for its take shot
     * command and 7 for its gallery command, and other ids are ignored.
     */
    public final void handleAction( int commandIndex )
    {
        switch( commandIndex )
        {
            case 5:
            case 6:
            case 7:
                SelectionList.reopen();
						break;
            default:
                break;
        }
    }


}
