/*
 * Shows a vertically scrolling list of six sparkler entries, each a 50 px icon in a frame beside a
 * wrapped label. onShow builds the items and lays them out, and paint draws the background, corner
 * images, visible items and a scrollbar. Keys, pointer taps and drags change the selected index or
 * the scroll position. Scrolling is animated: scrollToSelected sets a target and a fixed step, and
 * each paint moves the offset one step closer and asks for another repaint until the target is
 * reached. onHide releases the item and frame images.
 */
import javax.microedition.lcdui.Graphics;

public final class SelectionList extends GameState2
{
  /**
   * One-element tables giving the text line height and gap in pixels, used to centre a label's
   * lines beside its icon.
   */
  public static byte[] lineHeight = { 9 };

  public static byte[] lineSpacing = { 6 };

  public static int screenId = -2;
  /**
   * Parallel per-item arrays with room for 16 entries; only the first itemCount slots are valid,
   * and positions are in content coordinates before scrolling.
   */
  public int[] imageIds;
  public String[] labels;
  private int[] itemX;
  private int[] itemY;
  private int[] itemWidths;
  private int[] itemHeights;
  private int selectedIndex;
  private int itemCount;
  /**
   * scrollOffset is the pixel offset now drawn; targetScroll is where animation is heading;
   * scrollStep is the per-frame increment set by scrollToSelected.
   */
  private int scrollOffset;
  private int targetScroll;
  private int contentHeight;
  private int scrollStep;
  private int scrollbarWidth;
  /**
   * Scroll offset captured in update and used by handleKey as the base for scrollbar dragging.
   */
  private int savedScroll;
  private boolean dragging;

  /**
   * Loads the image on first use, so frame images 9 and 10 appear without being preloaded.
   */
  private static void drawIcon(Graphics g, int imageIndex, int x, int y)
  {
    if (SparklerScreen.images[imageIndex] == null) {
      SparklerScreen.loadImage(imageIndex);
    }
    g.drawImage(SparklerScreen.images[imageIndex], x, y, 0);
  }

  private static int drawText(Graphics graphics, String text, int x, int y)
  {
    return SparklerScreen.drawText(graphics, text, x, y);
  }

  private static int countLines(String text) {
    return SparklerScreen.countLines(text);
  }

  private static String wrapText(String text, int maxWidth) {
    return SparklerScreen.wrapString(text, maxWidth);
  }

  private static void setFont(int font, int image) {
    SparklerScreen.setFontAndImage(font, image);
  }

  public void initState()
  {
    screenId = Canvases.stateCount;
    topTextId = 19;
    bottomLeftTextId = 4;
    bottomRightTextId = 5;
    layoutBars(0);
  }

  public static void reopen()
  {
    Canvases.changeState(screenId);
  }

  public void onShow()
  {
    // Item arrays are rebuilt on every show but selectedIndex and targetScroll are kept, so the
    // list reopens at the previous choice; items use images 31–36 and strings 13–18.
    imageIds = new int[16];
    labels = new String[16];
    itemX = new int[16];
    itemY = new int[16];
    itemWidths = new int[16];
    itemHeights = new int[16];
    itemCount = 0;

    for (int i = 0; i < 6; i++) {
      addItem(31 + i, SparklerScreen.strings[(13 + i)]);
    }
    // Jumps straight to the target so reopening does not animate.
    scrollOffset = targetScroll;
  }

  public void onHide()
  {
    unloadItemImages();
  }

  public void paint(Graphics g)
  {
    if (needsLayout) {
      needsLayout = false;
      relayout();
    }
    if (needsRepaint) {
      needsRepaint = false;
      g.setClip(offsetX, offsetY, viewWidth, viewHeight);
      g.setColor(0);
      g.fillRect(offsetX, offsetY, viewWidth, viewHeight);

      // Decided before the corner images are placed so they sit left of the scrollbar when it is
      // present.
      scrollbarWidth = contentHeight <= viewHeight ? 0 : 11;
      drawBackground(g, 12);

      SparklerScreen.loadImage(5);
      SparklerScreen.loadImage(4);
      g.drawImage(SparklerScreen.images[5], offsetX + viewWidth - SparklerScreen.images[5].getWidth() - scrollbarWidth, offsetY, 0);
      g.drawImage(SparklerScreen.images[4], offsetX + viewWidth - SparklerScreen.images[4].getWidth() - scrollbarWidth, offsetY + viewHeight - SparklerScreen.images[4].getHeight(), 0);
      drawItems(g, 0, 0);
      drawScrollbar(g);
      // Runs after drawing, so each frame shows the old offset and requests another repaint while
      // the target is not yet reached.
      updateScroll();
    }
  }

  /**
   * Codes 5 and 7 open the selected variant if its index is below sparklersAvailable, otherwise
   * the price screen; 6 exits; 1 and 2 move the selection within 0..itemCount-1, scroll it into
   * view and enable key repeat.
   */
  public void handleAction(int keyCode) { switch (keyCode) {
    case 5:
    case 7:
      if (selectedIndex < SparklerScreen.sparklersAvailable) {
        SparklerLoader.setVariant(selectedIndex); }
      else
        PriceScreen.selectPrice(false); return;

    case 6:
      GameCanvas.exitApp(); return;
    case 1:
      if (selectedIndex > 0) {
        selectedIndex -= 1;
      }
      scrollToSelected();
      Canvases.requestRepaint();
      GameCanvas.keyRepeatActive = true;
      break;
    case 2:
      if (selectedIndex < itemCount - 1) {
        selectedIndex += 1;
      }
      scrollToSelected();
      Canvases.requestRepaint();
      GameCanvas.keyRepeatActive = true;
    }
  }

  private void unloadItemImages()
  {
    for (int i = 0; i < itemCount; i++) {
      SparklerScreen.unloadImage(31 + i);
    }
    SparklerScreen.unloadImage(10);
    SparklerScreen.unloadImage(9);
    SparklerScreen.unloadImage(5);
    SparklerScreen.unloadImage(4);
    System.gc();
  }

  public int getStateId() {
    return screenId;
  }

  public String toString() {
    return new StringBuffer().append("").append(getClass().getName()).append(" (id = ").append(screenId).append(")").toString();
  }

  private void addItem(int imageId, String text)
  {
    imageIds[itemCount] = imageId;
    // Wrap width leaves room for the 50 px icon, gaps of 4 and 6 and the 11 px scrollbar; for a
    // 240 px view that is 169 px.
    labels[itemCount] = wrapText(text, viewWidth - 50 - 4 - 6 - 11);
    itemCount += 1;

    SparklerScreen.loadImage(imageId);

    // Re-laid out after every add so contentHeight always covers all items added so far.
    layoutItems();
    Canvases.requestRepaint();
  }

  private void drawItems(Graphics g, int originX, int originY)
  {
    int adjustedY = originY - scrollOffset;
    for (int i = 0; i < itemCount; i++) {
      // Skips items lying wholly below or above the visible area.
      if ((itemY[i] - scrollOffset > viewHeight) || (itemY[i] - scrollOffset + itemHeights[i] < 0))
        continue;
      boolean selected = i == selectedIndex;
      g.setClip(offsetX, offsetY, viewWidth, viewHeight);
      // Centres the 50 px icon in its row: a 60 px row gives pad 5, and the frame image is drawn 1
      // px up and left of the icon.
      int pad = (itemHeights[i] - 50) / 2;
      int drawX = itemX[i] + pad;
      int drawY = itemY[i] + pad;
      g.setColor(selected ? 15597568 : 245439);
      drawIcon(g, selected ? 10 : 9, offsetX + originX + drawX - 1, offsetY + adjustedY + drawY - 1);
      // Clips to the 50×50 icon box so larger item images are cropped around their centre.
      g.setClip(offsetX + originX + drawX, offsetY + adjustedY + drawY, 50, 50);
      if (SparklerScreen.images[imageIds[i]] != null) {
        int iconWidth = SparklerScreen.images[imageIds[i]].getWidth();
        int iconHeight = SparklerScreen.images[imageIds[i]].getHeight();
        g.drawImage(SparklerScreen.images[imageIds[i]], offsetX + originX + drawX + (50 - iconWidth) / 2, offsetY + adjustedY + drawY + (50 - iconHeight) / 2, 0);
      }

      setFont(0, selected ? 6 : 7);
      int textLines = countLines(labels[i]);
      // For a two-line label the text starts (50 - 18 - 6) / 2 = 13 px below the icon top.
      drawX += 54;
      // center the text block vertically beside the 50px icon
      drawY += (50 - lineHeight[0] * textLines - lineSpacing[0] * (textLines - 1)) / 2;
      drawText(g, labels[i], offsetX + originX + drawX, offsetY + adjustedY + drawY);
    }
  }

  private void layoutItems()
  {
    // Rows are 60 px high with 2 px gaps starting at y 2, so item i sits at 2 + 62·i and six items
    // give contentHeight 374.
    int currentY = 2;
    for (int i = 0; i < itemCount; i++) {
      itemX[i] = 2;
      itemY[i] = currentY;
      itemWidths[i] = (viewWidth - 4 - scrollbarWidth);
      itemHeights[i] = 60;
      currentY += itemHeights[i] + 2;
    }
    contentHeight = currentY;
  }

  private void drawScrollbar(Graphics g)
  {
    if (contentHeight <= viewHeight) {
      scrollbarWidth = 0;
      return;
    }
    scrollbarWidth = 11;

    int trackHeight = viewHeight;
    int thumbX = offsetX + viewWidth - scrollbarWidth;
    // Thumb length is proportional to view over content, with a minimum of 25; a 300 px view over
    // 374 gives 298·300/374 = 239.
    int thumbHeight = (trackHeight - 2) * viewHeight / contentHeight;
    if (thumbHeight < 25) {
      thumbHeight = 25;
    }

    // Thumb position follows scrollOffset over the scrollable range and is then shortened to end 1
    // px above the track bottom; at the maximum offset 74 it gives y 62, and height 239 is cut to
    // 237.
    int thumbY = 1 + (trackHeight - thumbHeight) * scrollOffset / (contentHeight - trackHeight);
    if (thumbY + thumbHeight > trackHeight - 1) {
      thumbHeight = trackHeight - 1 - thumbY;
    }

    int trackY = offsetY;
    thumbY += offsetY;

    g.setClip(offsetX, offsetY, viewWidth, viewHeight);
    g.setColor(4000271);
    g.fillRect(thumbX, trackY, scrollbarWidth, trackHeight);
    g.setColor(0);
    g.fillRect(thumbX + 1, trackY + 1, scrollbarWidth - 2, trackHeight - 2);

    int imageHeight = SparklerScreen.images[23].getHeight();
    g.setClip(thumbX, thumbY, scrollbarWidth, thumbHeight);
    // Fills the thumb by tiling image 23 downwards inside the thumb clip.
    for (int y = thumbY; y < thumbY + thumbHeight; y += imageHeight) {
      g.drawImage(SparklerScreen.images[23], thumbX + 1, y, 0);
    }
  }

  private void updateScroll() {
    if (scrollOffset != targetScroll) {
      Canvases.requestRepaint();
    }
    // Adds the fixed step unless less than one step remains in the step's direction, then snaps;
    // from 0 to 74 with step 14 it goes 14, 28, 42, 56, 70, 74.
    if (((scrollStep <= 0) || (targetScroll - scrollOffset < scrollStep)) && ((scrollStep >= 0) || (targetScroll - scrollOffset > scrollStep)))
      scrollOffset = targetScroll; else
      scrollOffset += scrollStep;
  }

  private void scrollToSelected()
  {
    // The target only changes when the selected row, with a 2 px margin, lies outside the view;
    // otherwise the step becomes zero and no motion follows.
    if (itemY[selectedIndex] - 2 - scrollOffset < 0) {
      targetScroll = (itemY[selectedIndex] - 2);
    }
    if (itemY[selectedIndex] + itemHeights[selectedIndex] + 2 - scrollOffset > viewHeight) {
      targetScroll = (itemY[selectedIndex] + itemHeights[selectedIndex] + 2 - viewHeight);
    }
    // scroll a fifth of the remaining distance per frame, at least one pixel
    scrollStep = (targetScroll - scrollOffset) / 5;
    if (scrollStep == 0 && targetScroll > scrollOffset) {
      scrollStep = 1;
    }
    if (scrollStep == 0 && targetScroll < scrollOffset) {
      scrollStep = -1;
    }
  }

  /**
   * Keeps both offsets within 0..contentHeight - viewHeight, or at 0 when everything fits.
   */
  private void clampScroll()
  {
    if (contentHeight > viewHeight) {
      if (scrollOffset < 0) {
        scrollOffset = 0; }
      if (scrollOffset > contentHeight - viewHeight) {
        scrollOffset = contentHeight - viewHeight; }
      if (targetScroll < 0) {
        targetScroll = 0; }
      if (targetScroll <= contentHeight - viewHeight)
        return;
      targetScroll = (contentHeight - viewHeight);
    } else {
      scrollOffset = 0;
      targetScroll = 0;
    }
  }

  /**
   * Records the offset as a drag base and treats a pointer in the rightmost 20 px as a scrollbar
   * drag; any item under the pointer becomes selected and is scrolled into view.
   */
  public void update()
  {
    savedScroll = scrollOffset;
    dragging = (SparklerScreen.instance.pointerX >= Canvases.screenWidth - 20);

    for (int i = 0; i < itemCount; i++)
    {
      // An itemX of -1 excludes that item from hit testing.
      if (itemX[i] == -1) {
        continue;
      }

      int rx = offsetX + itemX[i];
      int ry = offsetY + itemY[i] - scrollOffset;
      int rw = itemWidths[i];
      int rh = itemHeights[i];
      if ((SparklerScreen.instance.pointerX < rx) || (SparklerScreen.instance.pointerX >= rx + rw) || (SparklerScreen.instance.pointerY < ry) || (SparklerScreen.instance.pointerY >= ry + rh))
        continue;
      selectedIndex = i;
      scrollToSelected();
      Canvases.requestRepaint();
    }
  }

  /**
   * A release close to where the press began, over the item that is already selected, sends
   * command 5, which handleAction treats as activation.
   */
  public void release()
  {
    if (SparklerScreen.instance.isNearPress()) {
      for (int i = 0; i < itemCount; i++)
      {
        if (itemX[i] == -1) {
          continue;
        }

        int rx = offsetX + itemX[i];
        int ry = offsetY + itemY[i] - scrollOffset;
        int rw = itemWidths[i];
        int rh = itemHeights[i];
        if ((SparklerScreen.instance.pointerX < rx) || (SparklerScreen.instance.pointerX >= rx + rw) || (SparklerScreen.instance.pointerY < ry) || (SparklerScreen.instance.pointerY >= ry + rh))
          continue;
        if (selectedIndex != i) continue;
        Canvases.sendCommand(5);
      }
    }
  }

  /**
   * For a pointer that has moved away from its press point outside the right strip, the content
   * follows the pointer by deltaY, with the target kept equal so no animation fights the drag.
   */
  public void handleKey(int deltaY)
  {
    if (!SparklerScreen.instance.isNearPress()) {
      if (SparklerScreen.instance.pointerX < Canvases.screenWidth - 20)
      {
        scrollOffset -= deltaY;
        targetScroll = scrollOffset;
        clampScroll();
        Canvases.requestRepaint();
      }
    }

    // The scrollbar is dragged only while it is shown.
    if (dragging && contentHeight > viewHeight) {
      int visibleHeight = viewHeight;
      int scrollableHeight = contentHeight - visibleHeight;
      int scrollbarHeight = viewHeight;

      int barHeight = visibleHeight * scrollbarHeight / contentHeight;
      if (barHeight < 25) {
        barHeight = 25;
      }

      // Maps pointer travel since the press over the free track to the scroll range: with a 300 px
      // view, 374 content and a 240 px bar, 30 px of travel scrolls 30·74/60 = 37.
      scrollOffset = (savedScroll + (SparklerScreen.instance.pointerY - SparklerScreen.instance.pressY) * scrollableHeight / (scrollbarHeight - barHeight));
      targetScroll = scrollOffset;
      clampScroll();
      Canvases.requestRepaint();
    }
  }
}
