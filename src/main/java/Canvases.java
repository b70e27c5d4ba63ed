/*
 * Keeps a static registry of screen objects and routes painting, key input, commands and updates
 * to whichever one is current. init must run before anything else: it loads the two bar images,
 * sizes the bars from them, allocates the registry and a 32-slot history, and registers every
 * screen in a fixed order. changeState and goBack walk the history and end in activateState, which
 * swaps the current and previous screens, starts a slide and sizes the bars. paint then draws the
 * outgoing screen during a slide, the current screen, its bars, and advances the slide. paint does
 * nothing while changingState or paused is set, and bars redraw only after requestRepaint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Canvases
{
    /**
     * Filled by addState in registration order with room for 20, so a screen's index here is the
     * id changeState takes.
     */
    public static GameState2[]  states;         // all the states
    /**
     * Next free slot in states; a screen's initState reads it before addState counts it up.
     */
    public static int		stateCount = 0;     // number of states added
    public static GameState2	currentState;
    /**
     * Stays -1 until the first activation, and activateState then leaves previousState null.
     */
    public static int		currentStateIndex = -1;
    /**
     * The screen shown before the last activation; paint draws it underneath while the current
     * screen's transitionState is not 0.
     */
    public static GameState2		previousState = null;

    // globals
    public static int screenWidth, screenHeight;
    /**
     * Defaults until init replaces both heights with the bar image heights; activateState later
     * sets either to 0 when the current screen has no text for that bar.
     */
    public static int topBarHeight = 20;
    public static int bottomBarHeight = 20;
    /**
     * Set only by markBarsDirty, which paint calls once per requestRepaint; each bar painter
     * clears its own flag, so a bar is drawn once per request.
     */
    private static boolean topBarDirty = false;
    private static boolean bottomBarDirty = false;
    private static boolean repaintPending = false;
	
	
	
    // navigation
    public static GameState2[]  stateHistory;
    public static boolean	skipTransition = false;
    /**
     * When set, the next changeState skips the history search and pushes; it is set on its own for
     * targets marked noHistory and cleared after the push.
     */
    public static boolean	suppressHistory = false;
    /**
     * While set, paint returns at once so no half-switched screen is drawn.
     */
    private static boolean	changingState = false;
    public static boolean	paused = false;
	
    /**
     * One entry, read at index 0 to centre bar text vertically.
     */
    public static byte[] textHeight = new byte[]{9};




    private static int drawString(Graphics g, int textId, int x, int y){
        return SparklerScreen.drawStringAt(g, textId, x, y);
    }

    private static int measureString(int textId){
        return SparklerScreen.getStringWidth(textId);	 
    }

    private static void setFont( int font, int image ){
        SparklerScreen.setFontAndImage(font, image);
    }

    public static void init()
    {
        // load the bar images
        try
        {
            // Slots 8 and 24 are the top and bottom bar tiles; if loading throws, the exception is
            // swallowed and the heights keep their earlier values.
            SparklerScreen.images[8] = Image.createImage(SparklerScreen.imagePaths[8]);
            SparklerScreen.images[24] = Image.createImage(SparklerScreen.imagePaths[24]);
            topBarHeight = SparklerScreen.images[8].getHeight();
            bottomBarHeight = SparklerScreen.images[24].getHeight();
        }
        catch( Exception e )
        {
        }

        // Ten screens are registered below, so half of the 20 slots are used.
        states = new GameState2[ 20 ];
        stateHistory = new GameState2[ 32 ];
        for( int i = 0; i < 32; ++i )
            stateHistory[ i ] = null;


        
        // A state's id is its position in this order, so reordering these calls changes every id
        // passed to changeState.
        addState( new SplashLoader() );
        addState( new LanguageMenu() );
        addState( new LoadingScreen() );
        addState( new HelpState() );
        addState( new SparklerView() );
        addState( new SparklerLoader() );
        addState( new SelectionList() );
        addState( new PriceScreen() );
        // Registered ninth, so its id is 8.
        addState( new GameState() );
        addState( new SettingsState() );
        
    }

    /**
     * initState runs before stateCount grows, so a screen that reads stateCount there sees its own
     * index; more than 20 calls would run past the array.
     */
    private static void addState( GameState2 state )
    {
        states[ stateCount ] = state;
        state.initState();
        stateCount++;
    }

    /**
     * Order matters: the previous screen first so the current one covers it, bars after the screen
     * so they sit on top, and animateTransition last so offsets move for the next frame.
     */
    public static void paint( Graphics g )
    {
        if( changingState || paused ) return;

        try
        {
            // The pending request is turned into dirty flags here, so both bars draw in this
            // frame.
            if( repaintPending )
            {
                repaintPending = false;
                markBarsDirty();
            }

            if( previousState != null && currentState != null && currentState.transitionState != 0 )
                previousState.paint( g );

            if( currentState != null )
            {
                currentState.paint( g );

                if( currentState.topTextId != -1 )
                    paintTopBar( g );
                // The bottom bar is drawn when either soft key has a label.
                if( currentState.bottomLeftTextId != -1 || currentState.bottomRightTextId != -1 )
                    paintBottomBar( g );
            }

            animateTransition();
        }
        catch( OutOfMemoryError e )
        {
            // On running out of memory it collects garbage, shows error id 11 and waits 200 ms
            // instead of letting the error end the loop.
            e.printStackTrace();
            System.gc();
            HelpState.showError( 11 );
            GameCanvas.sleep( 200L );
        }
        catch( Exception e )
        {
            e.printStackTrace();
            HelpState.showError( e + "" );
        }
    }


    /**
     * Tiles the bar image across the width inside a clip of the bar height; with a 64 wide tile on
     * a 240 wide screen tiles start at 0, 64, 128 and 192, the last one clipped.
     */
    private static void paintTopBar( Graphics g )
    {
        if( !topBarDirty ) return;
        topBarDirty = false;

        int size = SparklerScreen.images[ 8 ].getWidth();
        g.setClip( 0, 0, screenWidth, topBarHeight );
        for( int x = 0; x < screenWidth; x += size )
            g.drawImage( SparklerScreen.images[ 8 ], x, 0, 0 );

        setFont(0, 7);
        int textId = currentState.topTextId;
        int textWidth = measureString(textId);
        // The text is centred: on a 240 wide bar with a text 60 wide it starts at x = 90.
        int dx = ( screenWidth - textWidth ) / 2;
        // With a 20 high bar and text 9 high the text starts at y = 5.
        int dy = ( topBarHeight - textHeight[0] ) / 2;
        drawString(g, textId, dx, dy);
    }



    /**
     * Tiles the bar along the bottom unless barStyle is 2, puts the left label 8 pixels from the
     * left and right-aligns the right label 8 pixels from the right edge; when keys are reversed
     * the left label is right-aligned instead.
     */
    private static void paintBottomBar( Graphics g )
    {
        if( !bottomBarDirty ) return;
        bottomBarDirty = false;

        boolean reversed = isReversed();

        int y = screenHeight - bottomBarHeight;
        if( currentState.barStyle != 2 )
        {
            int size = SparklerScreen.images[ 24 ].getWidth();
            g.setClip( 0, y, screenWidth, bottomBarHeight );
            for( int x = 0; x < screenWidth; x += size )
                g.drawImage( SparklerScreen.images[ 24 ], x, y, 0 );
        }
        setFont(0, 7);
        
        int l=0,lDy=0,r,rDy=0;

        // On a 240 wide screen with a right label 50 wide, r = 240 - 8 - 50 = 182.
        r =  screenWidth - 8 - (currentState.bottomRightTextId == -1 ? 0 : measureString(currentState.bottomRightTextId));
        rDy=(y + (bottomBarHeight - textHeight[0]) / 2);
        l = 8;
        // Centred vertically inside the bar, which starts at y.
        lDy=  (y + (bottomBarHeight - textHeight[0]) / 2);

        // draw the menus
        if( reversed )
        {
            // With keys reversed the left label takes the right-aligned spot.
            l =  screenWidth - 8 - (currentState.bottomLeftTextId == -1 ? 0 : measureString(currentState.bottomLeftTextId));
            rDy=(bottomBarHeight - textHeight[0]) / 2;
        }

        if( currentState.bottomLeftTextId != -1 )
            drawString(g, currentState.bottomLeftTextId, l, lDy);    
        if( currentState.bottomRightTextId != -1 )
            drawString( g, currentState.bottomRightTextId, r, rDy ); 

    }



    /**
     * Returns true if soft keys are reversed.
     *	ex: (left > right) == true
     */
    public static boolean isReversed()
    {
        // The special devices count as reversed in portrait, all others in landscape; a square
        // screen is never reversed.
        boolean reversed = false;

        if( isSpecialDevice() )
        {
            if( screenWidth < screenHeight ) reversed = true;
        }
        else
        {
            if( screenWidth > screenHeight ) reversed = true;
        }

        return reversed;
    }


    /**
     * used on Nokia only
     */
    private static boolean isSpecialDevice()
    {
        // True only when the platform name matches exactly and the version string contains one of
        // the listed substrings.
        if( GameCanvas.getPlatformName().equals( "Nokia" ) )
        {
            if( GameCanvas.getPlatformVersion().indexOf( "E61" ) != -1 ) return true;
            if( GameCanvas.getPlatformVersion().indexOf( "E62" ) != -1 ) return true;
            if( GameCanvas.getPlatformVersion().indexOf( "E63" ) != -1 ) return true;
            if( GameCanvas.getPlatformVersion().indexOf( "N77" ) != -1 ) return true;
            if( GameCanvas.getPlatformVersion().indexOf( "E71" ) != -1 ) return true;
            if( GameCanvas.getPlatformVersion().indexOf( "E72" ) != -1 ) return true;
            if( GameCanvas.getPlatformVersion().indexOf( "E73" ) != -1 ) return true;
            if( GameCanvas.getPlatformVersion().indexOf( "C3" ) != -1 ) return true;
            if( GameCanvas.getPlatformVersion().indexOf( "E5" ) != -1 ) return true;
            if( GameCanvas.getPlatformVersion().indexOf( "X5" ) != -1 ) return true;
        }
        return false;
    }

    public static void updateFrame(){
    }

    /**
     * Forwards a command id to the current screen; with no current screen it does nothing.
     */
    public static void sendCommand( int command ){
        if( currentState != null ) currentState.handleAction( command );
    }

    public static void updateCurrent()
    {
        if( currentState != null ) currentState.update();
    }

    public static void releaseCurrent()
    {
        if( currentState != null ) currentState.release();
    }

    public static void handleEvent( int dx, int dy )
    {
        // Only the dy argument reaches the screen's handleKey.
        if( currentState != null ) currentState.handleKey( dy );
        
    }

    // Navigation
  	



    private static boolean pendingEnter = false;


    /**
     * If the target is already in history (and history is not suppressed), it pops back to it
     * rather than pushing again; otherwise it activates the target as a forward step and pushes it
     * at slot 0.
     */
    public static void changeState( int newStateId )
    {
        // Asking for the screen already shown does nothing.
        if( currentStateIndex == newStateId ) return;

        changingState = true;


        if( states[ newStateId ].noHistory )
            suppressHistory = true;


        if( !suppressHistory )
        {
            for( int i = 0; i < 32; ++i )
            {
                if( stateHistory[ i ] != null && stateHistory[ i ] == states[ newStateId ] )
                {
                    // A redirecting screen found in history sends control first to the screen
                    // recorded just before it, then asks for the target again.
                    if( states[ newStateId ].redirectsBack )
                    {
                        changeState( stateHistory[ i + 1 ].getStateId() );
                        changeState( newStateId );
                        return;
                    }

                    // Counts the pops needed: entries above the target minus those popState skips
                    // on its own; with history [C, B, A] and target A at 2, numStates is 2, so one
                    // silent pop shows B without onShow and the last pop shows A with it.
                    int numStates = i;
                    for( int j = 0; j < i; ++j )
                        if( stateHistory[ j ].noHistory || stateHistory[ j ].redirectsBack )
                            numStates--;

                    changingState = true;

                    for( int j = 0; j < numStates - 1; ++j )
                        popState( false );
                    popState( true );

                    changingState = false;
                    return;
                }
            }
        }

        suppressHistory = false;
 
        // Makes activateState run layout on the new screen; pops leave it false so a returning
        // screen keeps its layout.
        pendingEnter = true;

        activateState( newStateId, false, true );
        // Shifts every entry up one slot, dropping slot 31, to free slot 0 for the new screen.
        for( int i = 31; i != 0; --i )
            stateHistory[ i ] = stateHistory[ i - 1 ];
        stateHistory[ 0 ] = currentState;


        changingState = false;
    }


    public static void goBack()
    {
        popState( true );
    }

    /**
     * Drops the newest entry and shows the one below as a backward slide; screens marked noHistory
     * or redirectsBack are popped past by recursion, so they are never left showing.
     */
    private static void popState( boolean executeEnter )
    {
        for( int i = 0; i < 31; ++i )
            stateHistory[ i ] = stateHistory[ i + 1 ];
        activateState( stateHistory[ 0 ].getStateId(), true, executeEnter );

        if( currentState.noHistory || currentState.redirectsBack )
            popState( executeEnter );
    }

    private static void activateState( int newStateId, boolean backTransition, boolean executeEnter )
    {
        // Negative ids are ignored.
        if( newStateId < 0 ) return;

        // The outgoing screen hears onHide before the switch, so it can free resources while still
        // current.
        if( currentState != null )
            currentState.onHide();
        
        if( pendingEnter )  { states[ newStateId ].layout(); } 
        pendingEnter = false;
           
        
        // Clears held keys and hit areas so input from the old screen does not reach the new one.
        GameCanvas.clearKeys();
        SparklerScreen.hitAreaCount = 0;
        previousState = ( currentStateIndex < 0 ) ? null : states[ currentStateIndex ];
        currentStateIndex = newStateId;
        currentState = states[ currentStateIndex ];

        if( !skipTransition )
        {
            if( currentState != null && previousState != null )
            {
                // Slides run only between two screens with barStyle 0: a forward step starts the
                // new screen one width to the right (state 1), a backward step one width to the
                // left (state 2).
                if( currentState.barStyle == 0 && previousState.barStyle == 0 )
                {
                    if( backTransition )
                    {
                        currentState.transitionState = 2;
                        currentState.offsetX = -GameCanvas.width;
                    }
                    else
                    {
                        currentState.transitionState = 1;
                        currentState.offsetX = GameCanvas.width;
                    }

                    if( previousState.transitionState != 0 )
                        previousState.offsetX = 0;
                }
            }
        }

        // Silent pops skip this block, so bar heights, bar layout and onShow follow only the
        // screen that ends up showing.
        if( executeEnter )
        {
            topBarHeight = ( currentState.topTextId == -1 ) ? 0 : SparklerScreen.images[ 8 ].getHeight();
            bottomBarHeight = ( currentState.bottomLeftTextId == -1 && currentState.bottomRightTextId == -1 ) ? 0 : SparklerScreen.images[ 24 ].getHeight();
            currentState.layoutBars( currentState.barStyle );
            currentState.onShow();
        }

        // Marks the bars for redrawing on the next paint.
        requestRepaint();
    }


    
    
    
    /**
     * The step is width * 8 / fps, with fps at or below 0 taken as 1; a step over two thirds of
     * the width becomes the full width and one under 30 becomes 30; with width 240 and fps 20 the
     * step is 96, with fps 2 it is 240, with fps 100 it is 30.
     */
    private static void animateTransition()
    {
        int offsetDelta = ( GameCanvas.width * 8 / ( GameCanvas.fps <= 0 ? 1 : GameCanvas.fps ) );
        if( offsetDelta > GameCanvas.width * 2 / 3 )
            offsetDelta = GameCanvas.width;
        if( offsetDelta < 30 )
            offsetDelta = 30;

        if( currentState != null && previousState != null && currentState.barStyle == 0 && previousState.barStyle == 0 )
        {
            // Forward slide: both screens move left by the step until the new one reaches 0, then
            // both offsets and transition states reset.
            if( currentState.transitionState == 1 )
            {
                if( currentState.offsetX > 0 )
                {
                    currentState.offsetX -= offsetDelta;
                    previousState.offsetX -= offsetDelta;
                }

                if( currentState.offsetX <= 0 )
                {
                    currentState.offsetX = 0;
                    previousState.offsetX = 0;
                    currentState.transitionState = 0;
                    previousState.transitionState = 0;
                }
                requestRepaint();
                previousState.updateTransition();
            }

            // Backward slide: both screens move right by the step until the new one reaches 0.
            if( currentState.transitionState == 2 )
            {
                if( currentState.offsetX < 0 )
                {
                    currentState.offsetX += offsetDelta;
                    previousState.offsetX += offsetDelta;
                }

                if( currentState.offsetX >= 0 )
                {
                    currentState.offsetX = 0;
                    previousState.offsetX = 0;
                    currentState.transitionState = 0;
                    previousState.transitionState = 0;
                }
                requestRepaint();
                previousState.updateTransition();
            }

            // Puts back any offset left on a screen whose slide has ended.
            if( currentState.transitionState == 0 && currentState.offsetX != 0 )
            {
                currentState.offsetX = 0;
                previousState.offsetX = 0;
                requestRepaint();
            }
        }
    }

	
    /**
     * Sets the flag paint turns into dirty bars and lets the current screen update its transition.
     */
    public static void requestRepaint()
    {
        repaintPending = true;
        if( currentState != null ) currentState.updateTransition();
    }
	
    private static void markBarsDirty()
    {
        topBarDirty = true;
        bottomBarDirty = true;
    }
	
	
    /**
     * Copies the canvas size into the bar globals and into every registered screen's view size,
     * and lets each screen re-lay itself out if it is the current one.
     */
    public static void onResize()
    {
        screenWidth = GameCanvas.width;
        screenHeight = GameCanvas.height;
    
        for( int i = 0; i < stateCount; ++i )
        {
            if( states[ i ] != null )
            {
                states[ i ].viewWidth = screenWidth;
                states[ i ].viewHeight = screenHeight;
                states[ i ].refreshIfCurrent();
            }
        }

        requestRepaint();
    }





}
