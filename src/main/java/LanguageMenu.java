/*
 * Shows a vertical list of language names built from a code list, moves a highlight with cursor
 * commands or pointer taps, and passes the chosen code to LoadingScreen.setLanguage.
 * buildLanguageList fills the static labels and switches here, so initState must already have set
 * screenId. paint lays out the rows and records each row's top in itemTops, which the pointer
 * handlers hit-test. A press selects a row, and a release on that same row sends command 5, which
 * handleAction turns into the language choice.
 */
import javax.microedition.lcdui.Graphics;

final public class LanguageMenu extends GameState2 {

    public static byte[] fontHeights = {(byte)9};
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
    /**
     * Pairs of code and display name: the even index holds the code and the next index the name
     * shown, so 28 entries make 14 languages.
     */
    public static final String[] languageTable = {
        "en", "English", "fr", "Fran\u00e7ais", "it", "Italiano", "de", 
        "Deutsch", "es", "Espa\u00f1ol", "nl", "Nederlands", "da", "Dansk", "pt", "Portuguese", 
        "ru", "\u0420\u0443\u0441\u0441\u043a\u0438\u0439", "cz", "\u010ce\u0160tina", 
        "tr", "T\u00dcRK\u00c7E", "gr", "\u0395\u039b\u039b\u0397\u039d\u0399\u039a\u0391", 
        "pl", "Polski", "cr", "Croatian"
    };
    
    /**
     * Stays -2 until initState runs; a buildLanguageList call before that passes -2 to
     * changeState.
     */
    public static int screenId = -2;
    /**
     * The cursor commands keep it between 0 and itemCount - 1; rebuilding the list does not reset
     * it.
     */
    public static int selectedIndex;
    public static String[] labels;
    public static int itemCount;
    /**
     * Top y of each row from the last paint, relative to the view, read by update and release;
     * rows not yet painted hold 0.
     */
    public static int[] itemTops;
    
    private static int drawString(Graphics g, String s, int x, int y) {
        return SparklerScreen.drawMultiline(g, s, x, y);
    }

    private static void setFont(int font, int image) {
        SparklerScreen.setFontAndImage(font, image);
    }

    // Registers this screen and sets up its soft keys
public final void initState() {
    screenId = Canvases.stateCount;
    topTextId = -1;
    bottomLeftTextId = -1;
    bottomRightTextId = -1;
    layoutBars(0);
}

// Builds the menu from the available language codes and switches to this screen
public static void buildLanguageList(String cspList) {
    // Room for a row for every known language.
    labels = new String[languageTable.length / 2];
    itemTops = new int[languageTable.length / 2];
    // Resetting the count makes a second call rebuild the list instead of appending to it.
    itemCount = 0;
    // Add the display name of every known language whose code appears in the list
    for(int i = 0; i < languageTable.length; i += 2) {
        // indexOf matches a code anywhere in the string, so "de,en" still yields English then
        // Deutsch in table order, not list order.
        if(cspList.indexOf(languageTable[i]) != -1) {
            addLabel(languageTable[i + 1]);
        }
    }
    Canvases.changeState(screenId);
}

public final void onShow() {
}

    private static void addLabel(String s) {
        labels[itemCount] = s;
        itemCount++;
    }

    public final void paint(Graphics g) {
        // needsLayout and needsRepaint come from GameState2; rows are redrawn only after a repaint
        // request such as invalidate or a cursor move.
        if(needsLayout) {
            needsLayout = false;
            relayout();
        }
        if(needsRepaint) {
            needsRepaint = false;
            g.setClip(offsetX, offsetY, viewWidth, viewHeight);
            g.setColor(0);
            g.fillRect(offsetX, offsetY, viewWidth, viewHeight);
            drawBackground(g, 13);

            // Row height from the font height plus padding
            int itemH = fontHeights[0] + 10 + 1;
            // Center vertically
            int itemY = (Canvases.screenHeight - itemH * itemCount) / 2;
            // With fontHeights[0] = 9 each row is 20 pixels; three rows on a 320-pixel screen
            // start at (320 - 60) / 2 = 130, then 150 and 170.
            for(int i = 0; i < itemCount; i++) {
                drawItem(g, labels[i], itemY, i == selectedIndex);
                itemTops[i] = itemY;
                itemY += itemH;
            }
            return;
        }
        return;
    }

    private static void drawItem(Graphics g, String s, int y, boolean isSelected) {
        // The selected row uses font image 6 and the others image 7; text is centred on the screen
        // width, 5 pixels below the row top.
        setFont(0, isSelected ? 6 : 7);
        drawString(g, s, Canvases.screenWidth / 2, y + 5);
    }

// Handles menu commands
    public final void handleAction(int cmd) {
        switch (cmd) {
            case 1: {   // cursor up
                if(selectedIndex > 0) {
                    selectedIndex--;
                }
                Canvases.requestRepaint();
                GameCanvas.keyRepeatActive = true;
                break;
            }
            case 2: {   // cursor down
                if(selectedIndex < itemCount - 1) {
                    selectedIndex++;
                }
                Canvases.requestRepaint();
                GameCanvas.keyRepeatActive = true;
                return;
            }
            case 6: {
                GameCanvas.exitApp();
                return;
            }
            case 7:
            case 5: {
                // Fallback code by row position. Rows skip languages missing from the list, so the
                // loop below looks up the code by the row's name. With "en,de", row 1 is Deutsch
                // while table position 1 holds "fr", and the loop finds "de".
                String lang = languageTable[selectedIndex * 2];
                // Use the code of the language whose name is shown in the selected row
                for(int i = 0; labels != null && i < languageTable.length; i += 2) {
                    if(languageTable[i + 1].equals(labels[selectedIndex])) {
                        lang = languageTable[i];
                        break;
                    }
                }
                LoadingScreen.setLanguage(lang);
                return;
            }
        }
    }

// Called on pointer pressed
public final void update() {
    // Uses the same 20-pixel row height as paint, with the stored tops shifted by offsetY; a hit
    // selects that row and invalidates so it repaints.
    int itemH = fontHeights[0] + 10 + 1;
    for(int i = 0; i < itemCount; i++) {
        if(SparklerScreen.instance.pointerY >= offsetY + itemTops[i] && SparklerScreen.instance.pointerY < offsetY + itemTops[i] + itemH) {
            selectedIndex = i;
            invalidate();
        }
    }
}

// Called on pointer released
    public final void release() {
    int itemH = fontHeights[0] + 10 + 1;
    for(int i = 0; i < itemCount; i++) {
        // Only a release on the row already selected sends command 5, so pressing and releasing on
        // one row confirms it and a release elsewhere does nothing.
        if(SparklerScreen.instance.pointerY >= offsetY + itemTops[i] && SparklerScreen.instance.pointerY < offsetY + itemTops[i] + itemH && 
        selectedIndex == i) {
            Canvases.sendCommand(5);
        }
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
