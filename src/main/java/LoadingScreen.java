/*
 * Runs the start-up loading sequence on its own thread. It loads a background and a title image
 * for the screen's orientation, then the text offsets and strings for the chosen language, then
 * several more images. It holds for a short counted delay, releases the loading art and opens the
 * selection list. setLanguage is the entry point: it picks the title image index and switches to
 * this state, whose onShow starts the thread. Meanwhile paint draws whichever loading images are
 * already present.
 */
import javax.microedition.lcdui.Graphics;

public final class LoadingScreen
  extends GameState2
  implements Runnable
{
  /**
   * Stays -2 until initState copies Canvases.stateCount, so setLanguage only reaches this screen
   * after initState has run.
   */
  public static int screenId = -2;

  private int progress;

  /**
   * Language code appended to "/t_" to build the text resource path, for example "/t_fr"; it is
   * null until setLanguage sets it.
   */
  public static String language = null;

  public void initState() {
    screenId = Canvases.stateCount;
    topTextId = -1;
    bottomLeftTextId = -1;
    bottomRightTextId = -1;
    layoutBars(0);
  }

  public void run()
  {
    // The landscape image 12 is preferred on wide screens, but if it is null or at most 3 px wide
    // it counts as absent and portrait image 11 is loaded instead; paint applies the same test.
    if (GameCanvas.width > GameCanvas.height) {
      SparklerScreen.loadImage(12);
      if ((SparklerScreen.images[12] == null) || (SparklerScreen.images[12].getWidth() <= 3))
        SparklerScreen.loadImage(11);
    } else {
      SparklerScreen.loadImage(11);
    }
    // A repaint after each load lets the background show before the title and the remaining
    // resources are loaded.
    GameCanvas.instance.repaint();
    if (GameCanvas.width > GameCanvas.height) {
      SparklerScreen.loadImage(SparklerScreen.titleImageLandscape);
      if ((SparklerScreen.images[SparklerScreen.titleImageLandscape] == null) || (SparklerScreen.images[SparklerScreen.titleImageLandscape].getWidth() <= 3))
        SparklerScreen.loadImage(SparklerScreen.titleImage);
    } else {
      SparklerScreen.loadImage(SparklerScreen.titleImage);
    }
    GameCanvas.instance.repaint();
    GameCanvas.sleep(10L);
    SparklerScreen.loadOffsets(new StringBuffer().append("/t_").append(language).toString());
    SparklerScreen.loadStrings(new StringBuffer().append("/t_").append(language).toString());
    SparklerScreen.loadImage(8);
    SparklerScreen.loadImage(9);
    SparklerScreen.loadImage(10);
    SparklerScreen.loadImage(23);
    SparklerScreen.loadImage(24);
    // Waits 15 steps of 100 ms, about 1.5 s, repainting each time; progress is never reset, so a
    // second run on the same instance skips the wait.
    while (progress < 15) {
      progress += 1;
      GameCanvas.instance.repaint();
      GameCanvas.sleep(100L);
    }
    Canvases.paused = true;
    // Both orientation variants of the background and title are unloaded, whichever of them were
    // actually loaded.
    unloadLoadingImages();
    SelectionList.reopen();
    Canvases.paused = false;
  }

  /**
   * Maps a language code to a portrait title image index, and the landscape index is always the
   * next one (for example "fr" gives 19 and 20); "de" and "ru" share 13, and any other code keeps
   * the previous titleImage.
   */
  public static void setLanguage(String lang) {
    language = lang;
    if ("en".equals(language)) {
      SparklerScreen.titleImage = 15;
    }

    if ("fr".equals(language)) {
      SparklerScreen.titleImage = 19;
    }

    if ("it".equals(language)) {
      SparklerScreen.titleImage = 21;
    }

    if ("de".equals(language)) {
      SparklerScreen.titleImage = 13;
    }

    if ("es".equals(language)) {
      SparklerScreen.titleImage = 17;
    }

    if ("ru".equals(language)) {
      SparklerScreen.titleImage = 13;
    }

    SparklerScreen.titleImageLandscape = (SparklerScreen.titleImage + 1);

    Canvases.changeState(screenId);
  }

  public void onShow()
  {
    // Loading runs off the UI thread so paint can show the loading art meanwhile.
    new Thread(this).start();
  }

  public void paint(Graphics g)
  {
    int sx = Canvases.screenWidth;
    int sy = Canvases.screenHeight;

    g.setClip(0, 0, sx, sy);
    g.setColor(0);
    g.fillRect(0, 0, sx, sy);
    try
    {
      int loadBgIndex = 11;
      if ((sx > sy) && (SparklerScreen.images[12] != null) && (SparklerScreen.images[12].getWidth() > 3)) {
        loadBgIndex = 12;
      }
      int w = SparklerScreen.images[loadBgIndex].getWidth();
      int h = SparklerScreen.images[loadBgIndex].getHeight();

      g.drawImage(SparklerScreen.images[loadBgIndex], (sx - w) / 2, (sy - h) / 2, 0);

      int titleIndex = SparklerScreen.titleImage;
      if ((sx > sy) && (SparklerScreen.images[SparklerScreen.titleImageLandscape] != null) && (SparklerScreen.images[SparklerScreen.titleImageLandscape].getWidth() > 3)) {
        titleIndex = SparklerScreen.titleImageLandscape;
      }

      // The title uses the background's width and height for placement, so its top-left corner
      // matches the centred background rather than being centred on its own size.
      g.drawImage(SparklerScreen.images[titleIndex], (sx - w) / 2, (sy - h) / 2, 0);
    } catch (Exception e) {
    }
  }

  private static void unloadLoadingImages() {
    SparklerScreen.unloadImage(11);
    SparklerScreen.unloadImage(SparklerScreen.titleImage);
    SparklerScreen.unloadImage(12);
    SparklerScreen.unloadImage(SparklerScreen.titleImageLandscape);
    System.gc();
  }

  public int getStateId() {
    return screenId;
  }

  public String toString() {
    return new StringBuffer().append("").append(getClass().getName()).append(" (id = ").append(screenId).append(")").toString();
  }
}
