/*
 * Loads what one sparkler variant needs on a background thread while painting a background and an
 * animated loading message. setVariant stores the variant and switches here, and paint starts the
 * thread once offsetX is 0. run loads images chosen by variant, six spark frames through
 * ImageLoader with that variant's sparkPower and sparkOffsets, and the burn path file. It then
 * sizes the path and opens SparklerView. Command 6 sets the volatile stopped and releases images;
 * run checks stopped between steps and releases again in its finally block.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

final public class SparklerLoader extends GameState2 implements Runnable {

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
    /**
     * Set when paint starts a thread and cleared by layout, so each layout allows one new start.
     */
    private boolean started;
    /**
     * Written by the UI thread on cancel and read by the loader thread, hence volatile.
     */
    private volatile boolean stopped;
    /**
     * True from thread start until run's finally block; paint starts no second thread while it is
     * set.
     */
    private volatile boolean running;
    
    /**
     * Stays -2 until initState runs; setVariant before that passes -2 to changeState.
     */
    public static int screenId = -2;
    /**
     * Index 0 to 5 into sparkPower and sparkOffsets; it also picks image slots 37 + 2 * variant
     * and 38 + 2 * variant and the file /path(variant + 1).bin.
     */
    private static int variant;

    // Per-variant arguments used when loading the spark images
    public static final int[] sparkPower = {256, 240, 209, 65, 174, 128};
    /**
     * Six entries each, so only variants 0 to 5 can be loaded.
     */
    public static final int[] sparkOffsets = {0, 5, 5, 5, 5, 5};
    
    private static int drawString(Graphics g, String s, int x, int y) {
        return SparklerScreen.drawText(g, s, x, y);
    }

    private static int measureText(int idx) {
        return SparklerScreen.getStringWidth(idx);
    }

    private static void setFont(int font, int image) {
        SparklerScreen.setFontAndImage(font, image);
    }

    /**
     * Right soft key 6 is the command onCommand treats as cancel; noHistory and mode 2 mark this as a
     * loading screen.
     */
    public final void initState() {
        screenId = Canvases.stateCount;
        topTextId = -1;
        bottomLeftTextId = -1;
        bottomRightTextId = 6;
        noHistory = true;
        layoutBars(2);
    }

    // Selects the sparkler variant to load and switches to this screen
    public static void setVariant(int v) {
        SparklerLoader.variant = v;
        Canvases.changeState(screenId);
    }

    public final void run() {
        try {
            // Load the stick images of the selected variant
            SparklerScreen.loadImage(52);
            // Example: variant 2 loads slots 41 and 42.
            SparklerScreen.loadImage(37 + variant * 2);
            GameCanvas.sleep(5L);
            SparklerScreen.loadImage(38 + variant * 2);
            GameCanvas.sleep(5L);

            // Load the six spark images with this variant's parameters
            SparklerView.frameCount = 0;
            if (stopped) {
                return;
            }
            try {
                // frameCount starts at 0 and rises with i, so each frame lands in slot 25 + i, and
                // frameCount counts the frames loaded.
                for (int i = 0; i < 6; i++) {
                    try {
                        SparklerScreen.images[25 + SparklerView.frameCount] = 
                                ImageLoader.load(SparklerScreen.imagePaths[25 + i], sparkPower[variant], sparkOffsets[variant]);
                    }
                    catch (Throwable th) {
                        // Fallback: load the plain image
                        SparklerScreen.loadImage(25 + SparklerView.frameCount);
                        // If the plain load also leaves the slot empty, the exception leaves the
                        // loop through the catch below. frameCount then holds the number of frames
                        // that did load, and loading goes on.
                        if (SparklerScreen.images[25 + SparklerView.frameCount] == null) {
                            throw new Exception("could not load image");
                        }
                    }
                    SparklerView.frameCount++;
                    GameCanvas.sleep(5L);
                    if (stopped) {
                        return;
                    }
                }
            }
            catch (Throwable th2) {
            }

            // Load stick center images (49-51) for variant 0 only
            try {
                // Failures here are swallowed as well; releaseImages unloads these slots for every
                // variant.
                if (variant == 0) {
                    for (int i2 = 0; i2 < 3; i2++) {
                        SparklerScreen.loadImage(49 + i2);
                    }
                }
            }
            catch (Throwable th3) {
            }

            GameCanvas.sleep(5L);
            if (stopped) {
                return;
            }

            // Set sparkler type and load burn path from path<N>.bin
            SparklerView.sparklerType = variant;
            // sparklerType is already set, so a failing loadPath leaves it changed; variant 0
            // reads /path1.bin and variant 5 reads /path6.bin.
            StringBuffer sb5 = new StringBuffer();
            sb5.append("/path").append(variant + 1).append(".bin");
            loadPath(sb5.toString());
            
            if (stopped) {
                return;
            }

            // Calculate bounds of burn path body
            int minX = 10000, maxX = -10000;
            int minY = 10000, maxY = -10000;
            // Coordinates are read as unsigned bytes 0 to 255. Example: x values 10, 200 and 45
            // give minX 10, maxX 200 and bodyWidth 190. With no points the sentinels remain and
            // the width is -20000.
            for (int i3 = 0; i3 < SparklerView.burnDuration; i3++) {
                if ((SparklerView.offsetsX[i3] & 0xFF) < minX) {
                    minX = SparklerView.offsetsX[i3] & 0xFF;
                }
                if ((SparklerView.offsetsY[i3] & 0xFF) < minY) {
                    minY = SparklerView.offsetsY[i3] & 0xFF;
                }
                if ((SparklerView.offsetsX[i3] & 0xFF) > maxX) {
                    maxX = SparklerView.offsetsX[i3] & 0xFF;
                }
                if ((SparklerView.offsetsY[i3] & 0xFF) > maxY) {
                    maxY = SparklerView.offsetsY[i3] & 0xFF;
                }
            }
            
            if (stopped) {
                return;
            }

            SparklerView.bodyWidth = maxX - minX;
            SparklerView.bodyHeight = maxY - minY;
            // Opened only if the last stopped check saw no cancel.
            SparklerView.reopen();
        }
        catch (Throwable th) {
            th.printStackTrace();
            // Any failure not caught above, including a missing or short path file, is printed and
            // reported.
            HelpState.showError("Error loading sparkler: " + th);
        }
        finally {
            // A cancel may release the images before this thread loads them, so it releases them
            // again once it has stopped.
            if (stopped) {
                releaseImages();
            }
            running = false;
        }
    }

    /**
     * Reads a big-endian layout: an unsigned 16-bit count N, then N x,y byte pairs, an unsigned
     * 16-bit count M, and M records of a 16-bit id plus a flag byte. Two tip bytes end it.
     * Example: N = 2 and M = 1 take 2 + 4 + 2 + 3 + 2 = 13 bytes.
     */
    private static void loadPath(String pathFile) throws Throwable {
        DataInputStream dis = null;
        InputStream is = null;
        try {
            Object o = new Object();
            is = o.getClass().getResourceAsStream(pathFile);
            // getResourceAsStream gives null for an absent file; the first read then throws, and
            // run reports it.
            dis = new DataInputStream(is);

            // number of burn path points
            int numPoints = dis.readUnsignedShort();

            // read x,y offsets for each burn point
            SparklerView.offsetsX = new byte[numPoints];
            SparklerView.offsetsY = new byte[numPoints];
            // burnDuration equals the point count and bounds the bounds loop in run.
            SparklerView.burnDuration = numPoints;
            for (int i = 0; i < numPoints; i++) {
                SparklerView.offsetsX[i] = (byte) dis.read();
                SparklerView.offsetsY[i] = (byte) dis.read();
            }

            // number of start points
            int numStarts = dis.readUnsignedShort();

            // read start point indices and their flags
            SparklerView.sparkIds = new int[numStarts];
            SparklerView.visibleFlags = new boolean[numStarts];
            for (int j = 0; j < numStarts; j++) {
                SparklerView.sparkIds[j] = dis.readUnsignedShort();
                // Any nonzero flag byte counts as true.
                SparklerView.visibleFlags[j] = (byte) dis.read() != 0;
            }

            // tip position
            SparklerView.tipX = dis.read() & 0xFF;
            SparklerView.tipY = dis.read() & 0xFF;
        }
        catch (Throwable th) {
            throw th;
        }
        finally {
            // Both streams are closed on success and on failure; the caught throwable is rethrown
            // unchanged.
            GameCanvas.closeStream(dis);
            GameCanvas.closeStream(is);
        }
    }

    public final void layout() {
        // Clearing started lets a later paint start a fresh loading thread once any earlier one
        // has ended.
        this.started = false;
    }

    public final void paint(Graphics g) {
        g.setClip(offsetX, offsetY, viewWidth, viewHeight);
        g.setColor(0);
        g.fillRect(offsetX, offsetY, viewWidth, viewHeight);
        drawBackground(g, 13);

        // Animated dots: ".", "..", "..." cycling every 500ms
        int dotState = (int)((System.currentTimeMillis() / 500L) % 3L);
        String dots;
        if (dotState == 0) {
            dots = ".";
        } else if (dotState == 1) {
            dots = "..";
        } else {
            dots = "...";
        }
        setFont(0, 7);
        // Measures string 10 without the dots, so the text is centred and the dots extend to its
        // right; it sits a third of the way down the view.
        int textW = measureText(10);
        int textX = offsetX + (viewWidth - textW) / 2;
        StringBuffer sb = new StringBuffer();
        sb.append(SparklerScreen.strings[10]).append(dots);
        drawString(g, sb.toString(), textX, offsetY + viewHeight / 3);

        // Repainting every frame animates the dots and lets paint notice when offsetX reaches 0.
        Canvases.requestRepaint();

        // Start the loading thread once the screen has reached its place and a cancelled one has
        // ended
        if (offsetX == 0 && !started && !running) {
            started = true;
            running = true;
            // stopped is cleared before the thread starts, so a cancel that comes after this point
            // is seen by run.
            stopped = false;
            new Thread(this).start();
        }
    }

    private static void releaseImages() {
        // Covers every slot run may fill for the current variant, plus slots 49 to 51.
        SparklerScreen.unloadImage(52);
        SparklerScreen.unloadImage(37 + variant * 2);
        SparklerScreen.unloadImage(38 + variant * 2);
        for (int i = 0; i < 6; i++) {
            SparklerScreen.unloadImage(25 + i);
        }
        for (int j = 0; j < 3; j++) {
            SparklerScreen.unloadImage(49 + j);
        }
        System.gc();
    }

    public final void onShow() {
    }

// Called on command
public final void handleAction(int cmd) {
    switch (cmd) {
        case 6: {
            // Setting stopped first makes run return at its next check; its finally block releases
            // images loaded after this call.
            stopped = true;
            releaseImages();
            Canvases.goBack();
            break;
        }
        default: {
            break;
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
