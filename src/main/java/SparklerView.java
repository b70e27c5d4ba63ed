/*
 * Animates a burning sparkler. Each paint draws the background, the holder and the sparkler body,
 * plus the burnt section up to the current burn point. While burning it also draws a flame frame
 * and, for type 0, a glow at that point, then advances the burn and requests another repaint. The
 * burn point is a fixed-point index times 1000 into the offsetsX/offsetsY coordinate tables.
 * handleAction pauses, resumes or restarts it, and onHide releases its images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SparklerView
  extends GameState2
{
  public static int screenId = -2;
  /**
   * frameIndex counts painted frames and picks flame and glow images; burnPosition is in
   * thousandths of an offsets entry and rises by 333 per burning frame, about three frames per
   * entry.
   */
  private int frameIndex;
  private int burnPosition;
  private int backgroundType;
  private int tickCount = -1;
  /**
   * Per-entry spark coordinates relative to the body's top-left, read as unsigned bytes with 0xFF.
   */
  public static byte[] offsetsX;
  public static byte[] offsetsY;
  public static int burnDuration;
  public static int[] sparkIds;
  public static boolean[] visibleFlags;
  public static int tipX;
  public static int tipY;
  public static int bodyWidth;
  public static int bodyHeight;
  public static int sparklerType;
  public static int frameCount;
  /**
   * 0 while burning, 1 when paused, 2 when finished; paint shows a matching bottom-left label for
   * each.
   */
  public int state;
  /**
   * Vertical adjustment for each flame frame, indexed by frameIndex % frameCount, the same way the
   * flame images 25 onward are picked.
   */
  public static final int[] frameOffsets;

  static
  {
    frameOffsets = new int[] { 55, 47, 27, 31, 66, 51 };
  }

  public void initState()
  {
    screenId = Canvases.stateCount;
    topTextId = -1;
    bottomLeftTextId = 21;
    bottomRightTextId = 6;
    layoutBars(2);
  }

  public static void reopen()
  {
    Canvases.changeState(screenId);
  }

  public void layout()
  {
    burnPosition = 0;
    frameIndex = 0;
    state = 0;
  }

  public void paint(Graphics graphics)
  {
    try
    {
      graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
      graphics.setColor(0);
      graphics.fillRect(offsetX, offsetY, viewWidth, viewHeight);
      int handleWidth = SparklerScreen.images[52].getWidth();
      int handleHeight = SparklerScreen.images[52].getHeight();
      // Scaling by 1000/1000 leaves values unchanged; the body and holder are centred, and if they
      // are taller than the view the top is set to 4.
      int left = (viewWidth - bodyWidth * 1000 / 1000) / 2;
      int top = (viewHeight - bodyHeight * 1000 / 1000 - handleHeight) / 2;
      if (top < 0)
        top = 4;
      int sparkX = (0xFF & offsetsX[(burnPosition / 1000)]) * 1000 / 1000;
      int sparkY = (0xFF & offsetsY[(burnPosition / 1000)]) * 1000 / 1000;
      drawBackground(graphics, 153 + backgroundType);
      graphics.drawImage(SparklerScreen.images[52], left + tipX * 1000 / 1000 - handleWidth / 2, top + tipY * 1000 / 1000, 0);
      graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
      // Body image 37 + 2·type is drawn whole; drawSparks reveals its paired image 38 + 2·type
      // only along the burnt path.
      graphics.drawImage(SparklerScreen.images[37 + sparklerType * 2], left, top, 0);
      drawSparks(graphics, 38 + sparklerType * 2, 0, burnPosition, left, top, false);
      if (state == 0)
      {
        graphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
        // The flame frame is drawn 120 px left of and 150 px above the spark point, shifted down
        // by that frame's offset.
        graphics.drawImage(SparklerScreen.images[25 + frameIndex % frameCount], left + sparkX - 120, top + sparkY - 150 + frameOffsets[(frameIndex % frameCount)], 0);
        if (sparklerType == 0)
        {
          // The glow is drawn through progressively narrower clips over the body; the two
          // narrowest passes happen only while burnPosition/burnDuration/10 is below 35.
          graphics.setClip(left, top + 2, 7, bodyHeight * 1000 / 1000);
          int glowWidth = SparklerScreen.images[(49 + frameIndex % 3)].getWidth();
          int glowHeight = SparklerScreen.images[(49 + frameIndex % 3)].getHeight();
          graphics.drawImage(SparklerScreen.images[(49 + frameIndex % 3)], left + sparkX - glowWidth / 2, top + sparkY - glowHeight / 2, 0);
          graphics.setClip(left + 1, top + 2, 4, bodyHeight * 1000 / 1000 + 1);
          graphics.drawImage(SparklerScreen.images[(49 + frameIndex % 3)], left + sparkX - glowWidth / 2, top + sparkY - glowHeight / 2, 0);
          if (burnPosition / burnDuration / 10 < 35)
          {
            graphics.setClip(left + 1, top + 1, 5, viewHeight);
            graphics.drawImage(SparklerScreen.images[(49 + frameIndex % 3)], left + sparkX - glowWidth / 2, top + sparkY - glowHeight / 2, 0);
            graphics.setClip(left + 2, top, 3, viewHeight);
            graphics.drawImage(SparklerScreen.images[(49 + frameIndex % 3)], left + sparkX - glowWidth / 2, top + sparkY - glowHeight / 2, 0);
          }
        }
      }
      frameIndex += 1;
      if (state == 0)
        burnPosition += 333;
      // On reaching the last entry the burn stops there in state 2; with burnDuration 100 this
      // happens on the 301st burning frame, since 301·333 / 1000 = 100.
      if (burnPosition / 1000 >= burnDuration)
      {
        state = 2;
        burnPosition = ((burnDuration - 1) * 1000);
      }
      if (state == 0)
        bottomLeftTextId = 21;
      if (state == 1)
        bottomLeftTextId = 20;
      if (state == 2)
        bottomLeftTextId = 22;
      // A repaint is requested every frame, even when paused or finished, so frameIndex keeps
      // advancing.
      Canvases.requestRepaint();
      return;
    } catch (Throwable e) {
    }
  }

  /**
   * Reveals the burnt overlay by drawing the whole image at the origin through small clips. The
   * first loop steps by end - start - 1, so for start 0 and end 5000 it clips around entries at
   * positions 0 and 4999. The second loop uses larger 36 px clips every 23 entries: with end 47000
   * the marks are at 23000 and 46000.
   */
  private static void drawSparks(Graphics graphics, int imageIndex, int start, int end, int originX, int originY, boolean centered)
  {
    Image image = SparklerScreen.images[imageIndex];
    for (int pos = start; pos < end; pos += end - start - 1)
    {
      int px = originX + (0xFF & offsetsX[(pos / 1000)]) * 1000 / 1000;
      int py = originY + (0xFF & offsetsY[(pos / 1000)]) * 1000 / 1000;
      graphics.setClip(px - 10, py - 10, 20, 20);
      if (centered)
        graphics.drawImage(image, px - image.getWidth() / 2, py - image.getHeight() / 2, 0);
      else
        graphics.drawImage(image, originX, originY, 0);
    }
    int firstMark = (start + 11500) / 23000 * 23000;
    int endMark = (end + 23000) / 23000 * 23000;

    for (int mark = firstMark + 23000; mark < endMark; mark += 23000)
    {
      int markX = originX + (0xFF & offsetsX[(mark / 1000)]) * 1000 / 1000;
      int markY = originY + (0xFF & offsetsY[(mark / 1000)]) * 1000 / 1000;
      graphics.setClip(markX - 18, markY - 18, 36, 36);
      if (centered)
        graphics.drawImage(image, markX - image.getWidth() / 2, markY - image.getHeight() / 2, 0);
      else
        graphics.drawImage(image, originX, originY, 0);
    }
  }

  public void onShow()
  {
    // Chooses background image 153 + randomInt(0, 3), forced to 153 when only one sparkler is
    // available.
    tickCount += 1;
    backgroundType = GameCanvas.randomInt(0, 3);
    if (SparklerScreen.sparklersAvailable == 1)
      backgroundType = 0;
  }

  public void onHide()
  {
    unloadSparkImages();
  }

  private static void unloadSparkImages() {
    // Releases flame frames 25–30, bodies and overlays 37–48, glow 49–51, and the holder image 52.
    for (int i = 0; i < SparklerScreen.imagePaths.length; i++)
      if (((i >= 25) && (i <= 30)) || ((i >= 37) && (i <= 48)) || ((i >= 49) && (i <= 51)))
        SparklerScreen.unloadImage(i);
    SparklerScreen.unloadImage(52);
    System.gc();
  }

  /**
   * Activation toggles between burning and paused, and restarts from the beginning once finished;
   * code 6 returns to the previous screen.
   */
  public void handleAction(int keyCode) {
    switch (keyCode) {
    case 5:
    case 7:
      if (state == 0) {
        state = 1; return;
      }
      if (state == 1) {
        state = 0; return;
      }
      if (state == 2) {
        burnPosition = 0;
        frameIndex = 0;
        state = 0; return;
      }
      break;
    case 6:
      Canvases.goBack();
      break;
    default:
      break;
    }
  }

  public int getStateId()
  {
    return screenId;
  }

  public String toString() {
    return new StringBuffer().append("").append(getClass().getName()).append(" (id = ").append(screenId).append(")").toString();
  }
}
