/*
 * Runs the game on a full-screen canvas: one thread, started by startLoop, repeatedly advances the
 * clock, drains queued key and pointer events into the SparklerScreen game object, updates it and
 * asks for a repaint. paint draws either the game or a splash screen, plus a timed dialog box.
 * Input callbacks only record state (a ring buffer of key actions, pointer flags and coordinates),
 * so game callbacks run on the loop thread. pause and resume only set request flags, which the
 * loop turns into a suspended state. Saves go to a record store under saveLock, with a version
 * number written first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Sum of the clamped frame deltas, in milliseconds; only updateTiming advances it.
	 */
	public static long elapsedTime;

	public static int frameDelta;

	/**
	 * Starts at 0, so the first delta is huge and gets clamped to 200.
	 */
	public static long lastFrameTime;

	public static boolean stopLogging = false;

	public static long currentTime;

	public static int debugOffsetX = 3;

	public static int debugOffsetY = -99999;

	/**
	 * Already wrapped by showDialog; drawn for 1700 ms after dialogShownAt, and a value of 0 there
	 * means no dialog.
	 */
	public static String dialogText = "";
	public static long dialogShownAt;
	public static boolean dialogVisible;

	/**
	 * Handed out when writeRecord gets -1; each store is named prefix plus this number.
	 */
	public static int nextRecordId = 4;

	private static final int CLEAR_COLOR = 13140118;

	/**
	 * Moved far off-screen by updatePointer when a held press times out.
	 */
	public static int pointerX, pointerY;

	/**
	 * Where the current press began.
	 */
	public static int pressX, pressY;
	/**
	 * Position last reported to the game; drag deltas are measured from it.
	 */
	public static int lastX, lastY;

	public static boolean pointerDown;

	public static long lastPointerTime;

	/**
	 * Set on the UI thread and cleared on the loop thread when the event is passed on.
	 */
	private static boolean pressPending;
	private static boolean releasePending;

	public static int width;
	public static int height;

	public static GameCanvas instance;
	public static SparklerScreen game;

	public static boolean debugKeysEnabled;

	/**
	 * Indexed by action code; 24 entries cover codes up to 21.
	 */
	public static boolean[] keysHeld;

	/**
	 * Repeats fire only while true; every press of a key other than the soft keys sets it false.
	 */
	public static boolean keyRepeatActive;
	public static long keyPressTime;
	public static long lastRepeatTime;

	public static int frameCount = 0;

	/**
	 * Counts paints modulo 15 to sample fps.
	 */
	private int paintCounter = 0;
	private long lastFpsTime = 0;

	public static boolean paused = false;

	private static boolean suspended;

	private static boolean hideRequested;

	private static boolean showRequested;

	private static boolean stopRequested;

	public static Object saveLock = new Object();

	/**
	 * When true, updateGame requests no repaint.
	 */
	public static boolean repaintBlocked;
	public static boolean clearScreen = false;

	/**
	 * Guards that make paint skip drawing while a frame is being drawn or the game is being
	 * updated.
	 */
	public static boolean painting = false;
	public static boolean updating = false;

	public static int fps = 20;

	/**
	 * Ring of 16 queued actions, where a set high bit marks a release; access is synchronized on
	 * the array itself.
	 */
	public static int[] keyBuffer = new int[16];

	public static int keyReadIndex;

	public static int keyCount;

	/**
	 * The game object is created only while this is 0.
	 */
	public static int state = 0;

	// action codes passed to the game
	private static final int KEY_UP = 1;
	private static final int KEY_DOWN = 2;
	private static final int KEY_LEFT = 3;
	private static final int KEY_RIGHT = 4;
	private static final int KEY_FIRE = 5;
	private static final int KEY_SOFT_RIGHT = 6;
	private static final int KEY_SOFT_LEFT = 7;
	private static final int KEY_SHOOT = 8;
	private static final int KEY_MUTE = 9;
	private static final int KEY_NUM0 = 10;
	private static final int KEY_NUM1 = 11;
	private static final int KEY_NUM2 = 12;
	private static final int KEY_NUM3 = 13;
	private static final int KEY_NUM4 = 14;
	private static final int KEY_NUM5 = 15;
	private static final int KEY_NUM6 = 16;
	private static final int KEY_NUM7 = 17;
	private static final int KEY_NUM8 = 18;
	private static final int KEY_NUM9 = 19;
	private static final int KEY_STAR = 20;
	private static final int KEY_POUND = 21;

	/**
	 * An interrupt just ends the sleep early.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Example: previous tick at 1000 and now 1450 gives a delta of 450, clamped to 200, so one
	 * slow frame never advances the game by more than 0.2 s.
	 */
	private static void updateTiming() {
		currentTime = System.currentTimeMillis();
		int delta = (int) (currentTime - lastFrameTime);
		lastFrameTime = currentTime;
		if (delta > 200) // clamp at 0.2 seconds
			delta = 200;
		frameDelta = delta;
		elapsedTime += frameDelta;
	}

	/**
	 * Box size follows the text: width is the text width + 8, height is one line + 8, plus (lines
	 * - 1) × (line height + spacing), minus 1. With 3 lines of height 12 and spacing 2 that is 12
	 * + 8 + 28 - 1 = 47.
	 */
	private static void drawDialog(Graphics graphics) {
		if (currentTime - dialogShownAt < 1700 && dialogShownAt != 0) {
			SparklerScreen.setFontAndImage(0, 7);
			int lines = SparklerScreen.countLines(dialogText);
			int dw = SparklerScreen.measureWidth(dialogText) + 8;
			int dh = SparklerScreen.lineHeight[0] + 8
					+ (lines - 1) * (SparklerScreen.lineHeight[0] + SparklerScreen.lineSpacing[0]) - 1;
			graphics.setClip(10, 10, dw, dh);
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(10, 10, dw, dh);
			graphics.setColor(0x3079C6);
			graphics.drawRect(10, 10, dw - 1, dh - 1);
			SparklerScreen.drawText(graphics, dialogText, 14, 14);
			// Restores the full-screen clip that the box drawing narrowed.
			graphics.setClip(0, 0, width, height);
			dialogVisible = true;
		} else {
			// One repaint after the box expires redraws the frame without it.
			if (dialogVisible)
				SparklerScreen.repaint();
			dialogVisible = false;
		}
	}

	/**
	 * Wraps to the width minus 24 so the box at x 10, with text at x 14, fits on screen. The
	 * timestamp is the clock from the last tick, not a fresh reading.
	 */
	public static void showDialog(String text) {
		SparklerScreen.setFont(0);
		text = SparklerScreen.wrapString(text, width - 24);
		dialogText = text;
		dialogShownAt = currentTime;
		SparklerScreen.repaint();
	}

	/**
	 * Reads record 1 of the store named prefix plus number; returns null if the store is missing
	 * or the read fails, and closes the store either way.
	 */
	private static synchronized byte[] readRecord(String prefix, int record) {
		byte[] bytes = null;
		RecordStore rs = null;
		String name = prefix + record;
		try {
			rs = RecordStore.openRecordStore(name, false);
			bytes = rs.getRecord(1);
		} catch (RecordStoreException e) {
			System.out.println("RecordStoreException (1) in getRecord: " + e);
		} finally {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (RecordStoreException e) {
				System.out.println("RecordStoreException (2) in getRecord: " + e);
			}
		}
		return bytes;
	}

	/**
	 * Deletes the store and recreates it, so every write starts empty. setRecord on the fresh
	 * store throws InvalidRecordIDException, and addRecord then stores the data as the first
	 * record, which gets id 1.
	 */
	private static synchronized int writeRecord(String prefix, int record, byte[] bytes, int count) {
		RecordStore rs = null;
		if (record == -1) {
			record = nextRecordId;
			nextRecordId++;
			System.out.println("new record: iRecord = " + record);
		}
		String name = prefix + record;
		try {
			// Fails when the store does not exist yet, which is ignored.
			RecordStore.deleteRecordStore(name);
		} catch (Exception exception) {
		}
		try {
			rs = RecordStore.openRecordStore(name, true);
			try {
				rs.setRecord(1, bytes, 0, count);
			} catch (InvalidRecordIDException e) {
				System.out.println("*** exception: adding record: " + e);
				rs.addRecord(bytes, 0, count);
			}
		} catch (RecordStoreException e) {
			System.out.println("RecordStoreException (1) in saveRecord: " + e);
			record = -1;
		} catch (Exception e) {
			System.out.println("Exception in saveRecord: " + e);
			record = -1;
		} finally {
			try {
				if (rs != null)
					rs.closeRecordStore();
			} catch (RecordStoreException e) {
				System.out.println("RecordStoreException (2) in saveRecord: " + e);
			}
		}

		// The number is returned, or -1 if writing failed.
		return record;
	}

	private static int writeRecord(String prefix, int record, byte[] bytes) {
		return writeRecord(prefix, record, bytes, bytes.length);
	}

	public static final void closeStream(InputStream in) {
		try {
			if (in != null)
				in.close();
		} catch (Exception e) {
		}
	}

	private static void closeStream(OutputStream out) {
		try {
			if (out != null)
				out.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Shifts ASCII A–Z and Cyrillic capitals U+0410–U+042F up by 32 to their lowercase forms, for
	 * example 'A' (65) to 'a' (97); other characters are returned unchanged.
	 */
	public static int toLowerCase(int ch) {
		if (ch >= 'A' && ch <= 'Z')
			return ch + 32;

		if (ch >= '\u0410' && ch <= '\u042F')
			return ch + 32;

		return ch;
	}

	/**
	 * Replaces non-overlapping matches from left to right; for example ("aXbXc", "X", "--") gives
	 * "a--b--c".
	 */
	public static String replaceAll(String text, String from, String to) {
		StringBuffer sb = new StringBuffer();

		int n = text.indexOf(from);
		int p0 = 0;
		int l = from.length();

		while (n != -1) {
			sb.append(text.substring(p0, n)).append(to);
			p0 = n + l;
			n = text.indexOf(from, p0);
		}

		sb.append(text.substring(p0, text.length()));

		return sb.toString();
	}

	/**
	 * Returns a value from min to max inclusive, for example 1 to 6 as 1 + rnd % 6. With no
	 * generator yet, a fixed seed is used, so the sequence repeats each run.
	 */
	public static int randomInt(int min, int max) {
		if (SparklerScreen.random == null)
			SparklerScreen.random = new Random(1231412L);

		int rnd = SparklerScreen.random.nextInt();
		if (rnd < 0)
			rnd = -rnd;
		return min + rnd % (max - min + 1);
	}

	/**
	 * Checks the names in order against the platform property and returns the first that occurs
	 * anywhere in it, so "SonyEricsson" is tested before "Sony Ericsson".
	 */
	public static String getPlatformName() {
		final String phone = System.getProperty("microedition.platform");
		String platform;

		if (phone == null || "".equals(phone))
			return "Unknown";

		if (phone.indexOf("Nokia") != -1) {
			platform = "Nokia";
		} else if (phone.indexOf("SonyEricsson") != -1) {
			platform = "SonyEricsson";
		} else if (phone.indexOf("Sony Ericsson") != -1) {
			platform = "Sony Ericsson";
		} else if (phone.indexOf("Samsung") != -1) {
			platform = "Samsung";
		} else if (phone.indexOf("Motorola") != -1) {
			platform = "Motorola";
		} else if (phone.indexOf("LG") != -1) {
			platform = "LG";
		} else if (phone.indexOf("HTC") != -1) {
			platform = "HTC";
		} else if (phone.indexOf("SunMicrosystems") != -1) {
			platform = "SunMicrosystems";
		} else if (phone.indexOf("Phoney") != -1) {
			platform = "Phoney";
		} else {
			platform = "Unknown";
		}

		return platform;
	}

	/**
	 * Returns the text between the matched name and the first '/' (or the end), trimmed; for
	 * example "Nokia6300/05.00" gives "6300".
	 */
	public static String getPlatformVersion() {
		final String phone = System.getProperty("microedition.platform");

		if (phone == null || "".equals(phone))
			return "Unknown";

		final String s = getPlatformName();
		if ("Unknown".equals(s)) {
			return "Unknown";
		} else if ("Phoney".equals(s)) {
			return "Emulator";
		} else {
			final int v1 = phone.indexOf(s) + s.length();
			int v2 = phone.indexOf("/");
			if (v2 == -1)
				v2 = phone.length();
			return phone.substring(v1, v2).trim();
		}
	}

	/**
	 * Runs on the UI thread and only records; updatePointer passes the press on during the next
	 * tick.
	 */
	public final void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
		pressX = x;
		pressY = y;
		lastX = pointerX;
		lastY = pointerY;

		pointerDown = true;
		lastPointerTime = System.currentTimeMillis();

		pressPending = true;
	}

	/**
	 * The coordinates are ignored; the game sees the last press or drag position.
	 */
	public final void pointerReleased(int x, int y) {
		pointerDown = false;

		releasePending = true;
	}

	public final void pointerDragged(int x, int y) {
		lastPointerTime = System.currentTimeMillis();
		pointerX = x;
		pointerY = y;
	}

	/**
	 * Copies the pointer state into the game's fields before the callback so the game reads
	 * consistent values.
	 */
	private static void dispatchPressed() {
		pressPending = false;
		if (game != null) {
			game.pointerX = pointerX;
			game.pointerY = pointerY;
			game.pressX = pressX;
			game.pressY = pressY;
			game.pointerPressed();
		}
	}

	private static void dispatchReleased() {
		releasePending = false;
		if (game != null) {
			game.pointerX = pointerX;
			game.pointerY = pointerY;
			game.pressX = pressX;
			game.pressY = pressY;
			game.pointerReleased();
		}
	}

	private static void dispatchDrag(int dx, int dy) {
		if (game != null) {
			game.pointerX = pointerX;
			game.pointerY = pointerY;
			game.pressX = pressX;
			game.pressY = pressY;
			game.pointerDragged(dx, dy);
		}
	}

	/**
	 * A press held for over a second without any drag is treated as released, and the pointer is
	 * moved to -10000 so the release lands on nothing. Press is passed on before release, so a tap
	 * inside one tick arrives as both events, in order.
	 */
	private void updatePointer() {
		if (pointerDown && lastPointerTime != 0 && System.currentTimeMillis() - lastPointerTime > 1000) {
			pointerX = -100 * 100;
			pointerY = -100 * 100;
			pointerReleased(0, 0);
		}

		if (pressPending)
			dispatchPressed();
		if (releasePending)
			dispatchReleased();

		// For a drag from (10, 10) to (15, 8), this reports (5, -2) and then moves the reference
		// point.
		if (pointerDown && (pointerX != lastX || pointerY != lastY)) {
			dispatchDrag(pointerX - lastX, pointerY - lastY);
			lastX = pointerX;
			lastY = pointerY;
		}
	}

	/**
	 * instance must be set first because getCanvasWidth reads it.
	 */
	public GameCanvas(MainMIDlet midlet, Display display) {
		instance = this;

		setFullScreenMode(true);

		width = getCanvasWidth();
		height = getCanvasHeight();
		keysHeld = new boolean[24];
	}

	public final void startLoop() {
		repaint();
		new Thread(this).start();
	}

	public static void resume() {
		showRequested = true;
		paused = false;
	}

	public static void pause() {
		hideRequested = true;
		paused = true;
	}

	public final void hideNotify() {
		pause();
	}

	public final void showNotify() {
		setFullScreenMode(true);
		resume();
	}

	/**
	 * Drops queued and held keys so nothing stale fires after suspension.
	 */
	private static void suspendGame() throws IOException {
		clearKeys();

		hideRequested = false;
		if (!suspended)
			suspended = true;
	}

	/**
	 * Refreshes the game once when leaving suspension.
	 */
	private static void resumeGame() throws IOException {
		clearKeys();

		showRequested = false;
		if (suspended) {
			suspended = false;

			if (SparklerScreen.instance != null)
				SparklerScreen.instance.update();
		}
	}

	/**
	 * When both hide and show are requested, hide is handled first: the loop suspends, and the
	 * next pass resumes. An exception in a tick is printed and the loop goes on.
	 */
	public final void run() {
		while (!stopRequested) {
			if (paused)
				sleep(30);

			if (suspended && !showRequested && !hideRequested) {
				sleep(30);
				continue;
			}

			// A canvas that is hidden but not yet suspended requests a pause, so it suspends on
			// the next pass.
			if (!suspended && !isShown()) {
				pause();
			}

			try {
				if (hideRequested) {
					suspendGame();
					continue;
				}

				if (showRequested)
					resumeGame();

				updateTiming();

				processKeys();
				updatePointer();

				updateGame();
				frameCount++;

			} catch (Exception e) {
				e.printStackTrace();
			}

			sleep(30);
			Thread.yield();
		}
	}

	/**
	 * A changed width means the screen was resized, so the layout is rebuilt before drawing.
	 */
	public final void paint(Graphics graphics) {
		if (width != getWidth()) {
			width = getWidth();
			height = getHeight();
			if (SparklerScreen.instance != null)
				SparklerScreen.init();
		}

		// The clear is applied even when the drawing below is skipped.
		if (clearScreen) {
			graphics.setClip(0, 0, width, height);
			graphics.setColor(CLEAR_COLOR);
			graphics.fillRect(0, 0, width, height);
			clearScreen = false;
		}

		if (updating)
			return;

		if (painting)
			return;

		painting = true;

		try {

			drawFrame(graphics);

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("(!) EXCEPTION IN PAINT! " + e);
		}

		drawDialog(graphics);

		paintCounter++;
		paintCounter %= 15;

		// Example: 15 paints over 750 ms gives 1000 × 15 / 750 = 20 fps.
		if (paintCounter == 0) {
			long t = System.currentTimeMillis();
			if (t - lastFpsTime != 0) {
				fps = 1000 * 15 / (int) (t - lastFpsTime);
			}

			lastFpsTime = t;
		}

		painting = false;
	}

	public final void sizeChanged(int w, int h) {
		width = w;
		height = h;
		if (SparklerScreen.instance != null)
			SparklerScreen.init();

		repaint();
	}

	private static int getCanvasWidth() {
		return instance.getWidth();
	}

	private static int getCanvasHeight() {
		return instance.getHeight();
	}

	/**
	 * Ignored while suspended; unmapped codes become action 0.
	 */
	public final void keyPressed(int keyCode) {
		if (suspended)
			return;
		final int key = keyCodeToAction(keyCode);
		enqueueKey(key);
	}

	public final void keyReleased(int keyCode) {
		if (suspended)
			return;
		final int key = keyCodeToAction(keyCode);
		enqueueKey(0x80000000 | key); // 31st bit - flag for "released" key
	}

	/**
	 * When all 16 slots are full, new events are dropped. The write slot is (read + count) % 16;
	 * for example, read 14 and count 3 gives slot 1.
	 */
	private final static void enqueueKey(int key) {
		synchronized (keyBuffer) {
			if (keyCount < keyBuffer.length) {
				keyBuffer[(keyReadIndex + keyCount) % keyBuffer.length] = key;
				keyCount++;
			}
		}
	}

	public final static void clearKeys() {
		synchronized (keyBuffer) {
			keyReadIndex = 0;
			keyCount = 0;
		}
		for (int i = 0; i < keysHeld.length; i++)
			keysHeld[i] = false;
	}

	/**
	 * Drains the whole queue, then gives each held key a repeat check and returns. A dequeued 0
	 * counts as an empty queue.
	 */
	private final static void processKeys() throws IOException {
		while (true) {
			int key = 0;
			synchronized (keyBuffer) {
				if (keyCount > 0) {
					key = keyBuffer[keyReadIndex];
					keyCount--;
					keyReadIndex++;
					if (keyReadIndex == keyBuffer.length)
						keyReadIndex = 0;
				}
			}
			if (key == 0) {
				for (int i = 0; i < keysHeld.length; i++) {
					if (keysHeld[i])
						repeatKey(i);
				}
				return;
			}
			if ((key & 0x80000000) == 0) { // high bit clear - "pressed" key, set - "released" key
				dispatchKey(key);
			} else {
				releaseKey(key & 0x7FFFFFFF); // remove high bit
			}
		}
	}

	/**
	 * Soft keys neither reset the repeat timing nor stay held, so they never repeat.
	 */
	private final static void dispatchKey(int key) throws IOException {
		key &= 0x7FFFFFFF; // remove high bit

		keysHeld[key] = true;

		if (key != KEY_SOFT_RIGHT && key != KEY_SOFT_LEFT) {
			keyRepeatActive = false;
			keyPressTime = System.currentTimeMillis();
			lastRepeatTime = keyPressTime;
		}

		if (game != null)
			game.keyPressed(key);

		if (key == KEY_SOFT_RIGHT || key == KEY_SOFT_LEFT)
			keysHeld[key] = false;
	}

	private final static void releaseKey(int key) throws IOException {
		keysHeld[key & 0x7FFFFFFF] = false; // remove high bit
	}

	/**
	 * Repeats only while keyRepeatActive is set, first after 300 ms and then at most every 120 ms;
	 * for example, a press at 0 repeats at the first tick after 300, then after 420.
	 */
	private final static void repeatKey(int key) throws IOException {
		if (game != null)
			SparklerScreen.moveDebugOffsets(key);

		if (keyRepeatActive) {
			long currentTime = System.currentTimeMillis();
			if (currentTime - keyPressTime > 300 && currentTime - lastRepeatTime > 120) {
				if (game != null)
					game.keyPressed(key);
				lastRepeatTime = currentTime;
			}
		}
	}

	/**
	 * Several device codes map to one action; 48–57, 42 and 35 are the characters '0'–'9', '*' and
	 * '#'.
	 */
	private final static int keyCodeToAction(final int keyCode) {
		switch (keyCode) {
		case -1:
		case -999241:
			return KEY_UP;

		case -2:
		case -999240:
			return KEY_DOWN;

		case -3:
		case -999242:
			return KEY_LEFT;

		case -4:
		case -999243:
			return KEY_RIGHT;

		case -5:
		case -20:
		case 20:
			return KEY_FIRE;
		case -8:
			return KEY_SHOOT;
		case -7:
		case -22:
		case -203:
		case 22:
			return KEY_SOFT_RIGHT;
		case -6:
		case -21:
		case -202:
		case 21:
			return KEY_SOFT_LEFT;
		case -11:
			return KEY_MUTE;
		case 42:
			return KEY_STAR;
		case 35:
			return KEY_POUND;

		case 48:
			return KEY_NUM0;
		case 49:
			return KEY_NUM1;
		case 50:
			return KEY_NUM2;
		case 51:
			return KEY_NUM3;
		case 52:
			return KEY_NUM4;
		case 53:
			return KEY_NUM5;
		case 54:
			return KEY_NUM6;
		case 55:
			return KEY_NUM7;
		case 56:
			return KEY_NUM8;
		case 57:
			return KEY_NUM9;
		}

		return 0;
	}

	public static void exitApp() {
		MainMIDlet.instance.destroyApp(true);
		MainMIDlet.instance.notifyDestroyed();
		MainMIDlet.instance = null;
	}

	/**
	 * The updating flag makes paint skip drawing during updateFrame. The game object is created on
	 * the first tick while state is 0.
	 */
	private void updateGame() throws IOException {
		if (game != null) {
			updating = true;
			SparklerScreen.updateFrame();
			updating = false;
		} else {
			if (state == 0)
				game = new SparklerScreen(this);
		}

		if (!painting && !repaintBlocked)
			this.repaint();
	}

	/**
	 * Allocates an empty image array if none exists, so a missing image throws; the exception is
	 * swallowed, leaving just the black fill. Image 11 is centred, and the title sits at 1/50 of
	 * the height.
	 */
	private static void drawSplash(Graphics graphics) {
		graphics.setClip(0, 0, width, height);
		graphics.setColor(0);
		graphics.fillRect(0, 0, width, height);

		if (SparklerScreen.images == null)
			SparklerScreen.images = new Image[SparklerScreen.imagePaths.length];

		try {

			int w = SparklerScreen.images[11].getWidth();
			int h = SparklerScreen.images[11].getHeight();
			graphics.drawImage(SparklerScreen.images[11], (width - w) / 2, (height - h) / 2, Graphics.TOP | Graphics.LEFT);

			w = SparklerScreen.images[SparklerScreen.titleImage].getWidth();
			h = SparklerScreen.images[SparklerScreen.titleImage].getHeight();
			graphics.drawImage(SparklerScreen.images[SparklerScreen.titleImage], (width - w) / 2, height * 1 / 50, Graphics.TOP | Graphics.LEFT);

		} catch (Exception exception) {
		}
	}

	private static void drawFrame(Graphics graphics) {
		if (game != null) {
			SparklerScreen.paint(graphics);
		} else {
			drawSplash(graphics);
		}
	}

	/**
	 * Writes the format version 2, then whatever SparklerScreen.save writes, always to store 1.
	 */
	public static boolean saveGame() {
		boolean success = false;
		synchronized (GameCanvas.saveLock) {
			DataOutputStream out = null;
			byte[] data;
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				out = new DataOutputStream(bos);
				out.writeInt(2);

				SparklerScreen.save(out);

				data = bos.toByteArray();

				int iRecord = writeRecord("sparkler.rms", 1, data);
				// Counts as success when the store number returned is 1; a failed write returns -1.
				if (iRecord == 1)
					success = true;
			} catch (Exception e) {
				System.out.println("-> Error saving game: " + e);
				success = false;
			} finally {
				closeStream(out);
			}
		}
		System.out.println("-> done, success = " + success);
		return success;
	}

	/**
	 * If no save exists, the version differs, game.load fails or reading throws, the sparklers are
	 * reset and a fresh save is written, and the result of that save is returned. Calling saveGame
	 * while holding saveLock works because Java monitors are reentrant.
	 */
	public static boolean loadGame() {
		boolean success = false;
		synchronized (GameCanvas.saveLock) {
			DataInputStream in = null;
			try {
				byte[] data;
				data = readRecord("sparkler.rms", 1);

				if (data != null) {

					ByteArrayInputStream bis = new ByteArrayInputStream(data);
					in = new DataInputStream(bis);

					int version = in.readInt();

					// Deletes stores 1 to 31, from the first one saves are written to; the first
					// missing one throws and ends the loop.
					if (version != 2) { // saves of another version are deleted
						try {
							for (int i = 1; i < 32; i++) {
								RecordStore.deleteRecordStore("sparkler.rms" + i);
							}
						} catch (Exception e) {
							System.out.println("Could not delete record store" + e);
						}
						success = false;
					} else {

						success = game.load(in);
					}
				}
			} catch (Exception e) {
				System.out.println("<- Error loading game: " + e);
			} finally {
				closeStream(in);
			}
			if (!success) {
				SparklerScreen.resetSparklers();

				success = saveGame();
			}
		}
		System.out.println("<- done, success = " + success);

		return success;
	}

}
