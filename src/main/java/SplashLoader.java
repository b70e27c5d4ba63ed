/*
 * Runs start-up loading on a background thread that onShow starts each time this screen is shown,
 * then hands over to language selection. run allocates SparklerScreen.images if needed, calls
 * GameCanvas.loadGame, initialises fonts 0 to 2, loads images 6 and 7, and reads the Languages
 * application property. A comma in that list leads to LanguageMenu.buildLanguageList, and a single
 * code goes straight to LoadingScreen.setLanguage. paint draws nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class SplashLoader extends GameState2 implements Runnable {

    private static final byte[] fontHeights = {(byte)9};
    private static final byte[] fontOffsets = {(byte)0};
    private static final byte[] fontSpacings = {(byte)6};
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
    "/stick_handle.png"
    };
    
    public static int screenId = -2;
    
    // Registers this screen and sets up its soft keys
public final void initState() {
    screenId = Canvases.stateCount;
    topTextId = -1;
    bottomLeftTextId = -1;
    bottomRightTextId = -1;
    layoutBars(0);
}

// Entry point for the loading thread
    public final void run() {
    
        // Initialize image array if not allocated
    if(SparklerScreen.images == null) {
        // Sized to SparklerScreen.imagePaths so every index loadImage uses has a slot; an existing
        // array keeps its images.
        SparklerScreen.images = new Image[SparklerScreen.imagePaths.length];
    }
    
    GameCanvas.loadGame();
    GameCanvas.instance.repaint();
    
        // Initialize fonts 0, 1 and 2
    for(int fontId = 0; fontId < 3; fontId++) {
        SparklerScreen.initFont(fontId);
        // A repaint is requested after each step so the canvas can redraw while loading goes on.
        GameCanvas.instance.repaint();
    }
    
    SparklerScreen.loadImage(6);
    SparklerScreen.loadImage(7);

    releaseMemory();
    // skipTransition is true only across the state change below and is cleared after it.
    Canvases.skipTransition = true;
    
        // Read language list from the application properties; default to English if missing
    String langList;
    if((langList = MainMIDlet.instance.getAppProperty("Languages")) == null) {
        langList = "en";
    }
    // Example: "en,fr,de" opens the menu with English, Français and Deutsch; "de" alone or the
    // default "en" skips it.
    if(langList.indexOf(",") != -1) {
            // Multiple languages available; show language menu
        LanguageMenu.buildLanguageList(langList);
    } else {
            // Single language; skip language menu
        LoadingScreen.setLanguage(langList);
    }
    
    Canvases.skipTransition = false;
}

// Starts a new loading thread
public final void onShow() {
    // Each call starts another thread, so showing this screen again repeats the whole load.
    new Thread(this).start();
}

// Paints the screen
    public final void paint(Graphics g) {
    }
// Requests garbage collection
    private static void releaseMemory() {
        System.gc();
    }

// Returns screen ID
    public final int getStateId() {
        return screenId;
    }

// Returns string representation of this object        
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("").append(getClass().getName()).append(" (id = ").append(screenId).append(")");
        return sb.toString();
    }
    
}
