import javax.microedition.lcdui.Graphics;

/**
 * Base of every screen. Canvases drives the current state through these members; the view is the
 * screen less the bars, with offsetX the slide offset and left edge and offsetY the top.
 */
public abstract class GameState2
{
    /**
     * Set true by states that must be skipped when going back, such as the "Sending" screen.
     */
    public boolean noHistory = false;       // skipped when going back
    public boolean redirectsBack = false;
    public int     transitionState = 0;     // 0 none, 1 slide in forward, 2 slide in back
    public int     barStyle = 0;            // 2: the view takes the whole screen
    public int     topTextId = -1;          // string ids of the bar texts, -1 = none
    public int     bottomLeftTextId = -1;
    public int     bottomRightTextId = -1;
    public int     offsetX, offsetY;
    public int     viewWidth, viewHeight;
    public boolean needsLayout = false;
    public boolean needsRepaint = true;

    public abstract int getStateId();

    public abstract void paint( Graphics g );

    // Registration, run once when the state is added.
    public void initState() {}

    // Forward entry only, before the state becomes current.
    public void layout() {}

    public void onShow() {}

    public void onHide() {}

    public void handleAction( int command ) {}

    // Pointer pressed, released and dragged by dy.
    public void update() {}

    public void release() {}

    public void handleKey( int dy ) {}

    public void refreshIfCurrent()
    {
        // Only the state on screen is marked for relayout, other states are left as they are.
        if( Canvases.currentState == this )
            needsLayout = true;
    }

    public void layoutBars( int style )
    {
        barStyle = style;
        // Style 2 drops both bars. Otherwise the bar heights come off the screen: the tests see
        // 320 become 280, and 240 in landscape become 200 with offsetY 20.
        int bars = ( style == 2 ) ? 0 : Canvases.topBarHeight + Canvases.bottomBarHeight;
        offsetY = ( style == 2 ) ? 0 : Canvases.topBarHeight;
        viewWidth = Canvases.screenWidth;
        viewHeight = Canvases.screenHeight - bars;
        needsRepaint = true;
    }

    public void updateTransition()
    {
        needsRepaint = true;
    }

    public void relayout()
    {
        layoutBars( barStyle );
    }

    public void invalidate()
    {
        Canvases.requestRepaint();
    }

    public void drawBackground( Graphics g, int n )
    {
        // The image is loaded before it is drawn. n is taken modulo 4, so HelpState's 12 draws
        // image 0.
        SparklerScreen.loadImage( n % 4 );
        // Clipped to the view so the background stays off the bars.
        g.setClip( offsetX, offsetY, viewWidth, viewHeight );
        g.drawImage( SparklerScreen.images[ n % 4 ], offsetX, offsetY, 0 );
    }
}
