/*
 * Shows a price message taken from SparklerScreen.strings, with the SMS-Price application property
 * filled in and the text wrapped to the view width. initState stores the instance that the static
 * selectPrice then changes, so it must run first. selectPrice sets the soft-key texts and switches
 * here. layout uses bottomRightTextId to choose which string to show, and paint draws it over
 * background 12. Commands 5 and 7 confirm through SettingsState, and 6 reopens SelectionList.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final public class PriceScreen extends GameState2 {

    /**
     * Per-font line height and spacing indexed by SparklerScreen.currentFont; only font 0 has
     * entries.
     */
    public static byte[] lineHeight = {9};
    private static final byte[] yOffset = {0};
    public static byte[] lineSpacing = {6};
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
    
    private int textWidth;
    private String priceText;
    public static PriceScreen instance;
    public static int screenId = -2;
    
    private static int drawString(Graphics g, String s, int x, int y) {
        return SparklerScreen.drawMultiline(g, s, x, y);
    }

    private static int countLines(String s) {
        return SparklerScreen.countLines(s);
    }

    private static String wrapText(String s, int w) {
    return SparklerScreen.wrapString(s, w);
}

            // Height of the text: lines times the font's line height plus the spacing between lines
private static int textHeight(String s) {
    // Example: three lines of font 0 give 9 * 3 + 6 * 2 = 39 pixels; one line gives 9.
    int n = countLines(s);
    return lineHeight[SparklerScreen.currentFont] * n + 
           lineSpacing[SparklerScreen.currentFont] * (n - 1);
}

    private static void setFont(int font, int image) {
        SparklerScreen.setFontAndImage(font, image);
    }

        // Selects the current font
private static void setFont(int font) {
    SparklerScreen.setFont(font);
}

// Registers this screen and sets up its soft keys
public final void initState() {
    // Gives the static selectPrice a screen to change; until initState runs, instance is null.
    screenId = Canvases.stateCount;
    instance = this;
    topTextId = -1;
    bottomLeftTextId = 4;
    bottomRightTextId = 6;
    layoutBars(0);
}

// Sets the soft keys for the chosen price text and switches to this screen
public static void selectPrice(boolean isShort) {
    // Both cases use left text 9; right text 6 or 8 later selects string 24 or 23 in layout.
    if(isShort) {
        instance.bottomLeftTextId = 9;
        instance.bottomRightTextId = 6;
    } else {
        instance.bottomLeftTextId = 9;
        instance.bottomRightTextId = 8;
    }
    Canvases.changeState(screenId);
}

        // Builds the wrapped price text
public final void layout() {
    // Example: a 240-pixel view gives textWidth 192, and the text wraps at 192 - 28 = 164 pixels.
    textWidth = viewWidth * 4 / 5;
    priceText = SparklerScreen.strings[bottomRightTextId == 8 ? 23 : 24];
    // Read SMS-Price property, default to 100 USD
    String priceVal;
    // A missing property and an empty one both fall back to the default.
    if((priceVal = ((MIDlet)MainMIDlet.instance).getAppProperty("SMS-Price")) == null || "".equals(priceVal)) {
        priceVal = "100 USD";
    }
    priceText = GameCanvas.replaceAll(priceText, "${0}", priceVal);
    // A price containing "-" puts string 26 in place of "${1}"; otherwise the placeholder is
    // removed, as with "100 USD".
    if(priceVal.indexOf("-") != -1) {
        priceText = GameCanvas.replaceAll(priceText, "${1}", SparklerScreen.strings[26]);
    } else {
        priceText = GameCanvas.replaceAll(priceText, "${1}", "");
    }
    // Font 0 is selected before wrapping so the widths match the font paint uses.
    setFont(0);
    priceText = wrapText(priceText, textWidth - 28);
    textHeight(priceText);
}
// Paints the screen
    public final void paint(Graphics g) {
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(0);
        g.fillRect(offsetX, offsetY, viewWidth, viewHeight);
        drawBackground(g, 12);

            // Draw the price text centered near the top
        setFont(0, 7);
        int cx = viewWidth / 2;
        drawString(g, priceText, cx, 14);

        // Requesting a repaint on every paint keeps this screen redrawing each frame.
        Canvases.requestRepaint();
    }

        // Loads the image this screen needs
public final void onShow() {
    SparklerScreen.loadImage(0);
}

        // Releases the images
public final void onHide() {
    releaseImages();
    return;
}

        // Rebuilds the screen if it is the current one
public final void refreshIfCurrent() {
    // Rebuilds the text and reloads image 0 only while this screen is showing, without a state
    // change.
    if(Canvases.currentStateIndex == screenId) {
        layout();
        onShow();
    }
}

// Release all images
private static void releaseImages() {
    // Unloads images 0 to 3, including the one onShow loads.
    for(int i = 0; i < 4; i++) {
        SparklerScreen.unloadImage(i);
    }
    System.gc();
}

// Called on command
public final void handleAction(int cmd) {
    // Commands 5 and 7 share the confirm path, 6 goes to SelectionList.reopen, and any other
    // command is ignored.
    switch (cmd) {
        case 5:
        case 7:
            SettingsState.confirm();
            return;
        case 6:
            if(bottomRightTextId != 6) {}
            SelectionList.reopen();
            break;
        default:
            break;
    }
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
