/*
 * Drives each game job end to end through Emulator: key and pointer events, host commands, MIDlet
 * lifecycle calls, record store reads and the emulator's SMS network flags. Each test then checks
 * the current state's class name and fields. Every test starts its own emulator at the sparkler
 * list through Emulator.atList. readSave decodes the record the game writes, so tests can check
 * what start, loading and purchase leave behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job the game offers, run as the host runs it. */
public class JobsTest {

	/**
	 * Reads record 1 of sparkler.rms and decodes its first two big-endian ints; a record shorter
	 * than 8 bytes makes readInt throw EOFException.
	 */
	static int[] readSave(Emulator phone) throws Exception {
		byte[] data = (byte[]) phone.call("GameCanvas", "readRecord", "sparkler.rms", 1);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		return new int[] { in.readInt(), in.readInt() };
	}

	@Test
	public void startSavesANewGameAndALaterStartFindsIt() throws Exception {
		Emulator phone = Emulator.atList();
		assertEquals(2, readSave(phone)[0]);
		assertEquals(100, readSave(phone)[1]);

		// the next start reads the save and leaves it as it is
		phone.call("GameCanvas", "writeRecord", "sparkler.rms", 1, new byte[] { 0, 0, 0, 2, 0, 0, 0, 7 });
		// The bytes hold the ints 2 and 7; loadGame returns true and keeps 7, so a save of the
		// current kind is not rewritten.
		assertTrue((Boolean) phone.call("GameCanvas", "loadGame"));
		assertEquals(7, readSave(phone)[1]);
	}

	@Test
	public void listKeysMoveTheSelectionIntoViewAndFireOpensIt() throws Exception {
		Emulator phone = Emulator.atList();
		Object list = phone.current();
		for (int i = 0; i < 4; i++)
			phone.key(Emulator.DOWN);
		phone.key(Emulator.UP);
		phone.key(Emulator.DOWN);
		// From row 0, four DOWNs reach 4, UP returns to 3 and DOWN to 4 again.
		assertEquals(4, phone.get(list, "selectedIndex"));
		// row 4 ends at 2 + 4 * 62 + 60 + 2 = 312, below the 280 px view
		phone.waitFor(() -> (Integer) phone.get(list, "scrollOffset") == 32);

		// FIRE opens the selected row, and SparklerView takes its index as sparklerType.
		phone.key(Emulator.FIRE);
		phone.waitForState("SparklerView");
		assertEquals(4, phone.get("SparklerView", "sparklerType"));
	}

	@Test
	public void loaderLoadsTheRecolouredSparksAndThePathThenOpensTheView() throws Exception {
		Emulator phone = Emulator.atList();
		phone.key(Emulator.DOWN);
		phone.key(Emulator.DOWN);
		phone.press(Emulator.FIRE);
		phone.waitForState("SparklerLoader");
		phone.waitForState("SparklerView");
		assertEquals(6, phone.get("SparklerView", "frameCount"));
		assertEquals(200, phone.get("SparklerView", "burnDuration"));
		assertEquals(199, phone.get("SparklerView", "bodyHeight"));
		// variant 2 scales by 209 / 256 and adds 5: (255, 224, 128) becomes (213, 187, 109)
		Image spark = (Image) ((Object[]) phone.get("SparklerScreen", "images"))[25];
		int[] pixel = new int[1];
		spark.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		// 0xD5BB6D is (213, 187, 109); the mask drops the alpha byte.
		assertEquals(0xD5BB6D, pixel[0] & 0xFFFFFF);
	}

	@Test
	public void backOnTheLoaderCancelsToTheList() throws Exception {
		Emulator phone = Emulator.atList();
		// nothing is painted, so the loader has not started when Back comes
		phone.set("Canvases", "paused", true);
		phone.key(Emulator.FIRE);
		assertEquals("SparklerLoader", phone.state());
		phone.key(Emulator.RIGHT_SOFT);
		assertEquals("SelectionList", phone.state());
		phone.set("Canvases", "paused", false);
		phone.frames(10);
		assertEquals("SelectionList", phone.state());
		// Ten unpaused frames later the list is still current and the state at index 4 still reads
		// tickCount -1.
		assertEquals(-1, phone.get(((Object[]) phone.get("Canvases", "states"))[4], "tickCount"));
	}

	@Test
	public void viewBurnsPausesRestartsAndGoesBackToTheList() throws Exception {
		Emulator phone = Emulator.atList();
		phone.key(Emulator.FIRE);
		phone.waitForState("SparklerView");
		Object view = phone.current();
		phone.waitFor(() -> (Integer) phone.get(view, "burnPosition") > 1000);

		phone.key(Emulator.LEFT_SOFT);
		int paused = (Integer) phone.get(view, "burnPosition");
		phone.frames(5);
		assertEquals(paused, phone.get(view, "burnPosition"));
		// While paused, the position holds for five frames and the left soft key text becomes
		// string 20; resuming turns it to 21.
		assertEquals(20, phone.get(view, "bottomLeftTextId"));

		phone.key(Emulator.FIRE);
		phone.waitFor(() -> (Integer) phone.get(view, "burnPosition") > paused);
		assertEquals(21, phone.get(view, "bottomLeftTextId"));

		// Jumping near the end lets the burn finish: state turns 2 and the left text 22, after
		// which FIRE starts again from a lower position.
		phone.set(view, "burnPosition", 199000);
		phone.waitFor(() -> (Integer) phone.get(view, "state") == 2);
		phone.waitFor(() -> (Integer) phone.get(view, "bottomLeftTextId") == 22);
		phone.key(Emulator.FIRE);
		assertTrue((Integer) phone.get(view, "burnPosition") < 199000);

		phone.key(Emulator.RIGHT_SOFT);
		assertEquals("SelectionList", phone.state());
	}

	@Test
	public void loadAndPaintFailuresShowTheErrorScreenAndBackReturns() throws Exception {
		Emulator phone = Emulator.atList();
		// there is no seventh sparkler, so its burn path is missing
		phone.call("SparklerLoader", "setVariant", 6);
		phone.waitForState("HelpState");
		assertTrue(((String) phone.get("HelpState", "message")).startsWith("Error loading sparkler: "));
		phone.key(Emulator.RIGHT_SOFT);
		assertEquals("SelectionList", phone.state());

		Object[] images = (Object[]) phone.get("SparklerScreen", "images");
		Object header = images[8];
		// Clearing image 8 makes the next list paint throw, and the NullPointerException text
		// becomes the error message; the image is put back before Back so the list can paint
		// again.
		images[8] = null;
		phone.call("Canvases", "requestRepaint");
		phone.waitForState("HelpState");
		assertTrue(((String) phone.get("HelpState", "message")).startsWith("java.lang.NullPointerException"));
		images[8] = header;
		phone.key(Emulator.RIGHT_SOFT);
		assertEquals("SelectionList", phone.state());
	}

	@Test
	public void buyingBySmsIsRefusedUnlessTheNetworkDeliversThenAllSparklersAreAvailable() throws Exception {
		Emulator phone = Emulator.atList();
		// With no sparklers available, FIRE on the list goes to the price screen instead of the
		// view.
		phone.set("SparklerScreen", "sparklersAvailable", 0);
		phone.key(Emulator.FIRE);
		assertEquals("PriceScreen", phone.state());
		phone.key(Emulator.RIGHT_SOFT);
		assertEquals("SelectionList", phone.state());

		phone.key(Emulator.FIRE);
		String text = (String) phone.get(phone.current(), "priceText");
		String range = ((String[]) phone.get("SparklerScreen", "strings"))[26];
		// The price text must hold "1-2" and the first three chars of the trimmed string 26.
		assertTrue(text.indexOf("1-2") != -1 && text.indexOf(range.trim().substring(0, 3)) != -1);

		phone.key(Emulator.LEFT_SOFT);
		phone.waitForState("HelpState");
		// Without delivery the send ends with lastStatus 1, the error shows string 28 and nothing
		// is unlocked.
		assertEquals(1, phone.get("SmsSender", "lastStatus"));
		assertEquals(((String[]) phone.get("SparklerScreen", "strings"))[28], phone.get("HelpState", "message"));
		assertEquals(0, phone.get("SparklerScreen", "sparklersAvailable"));
		phone.key(Emulator.RIGHT_SOFT);
		// SettingsState has noHistory, so Back from the error skips it and returns to the price
		// screen.
		assertEquals("PriceScreen", phone.state());

		Emulator.smsNetwork("deliver").set(null, true);
		try {
			phone.key(Emulator.FIRE);
			assertEquals("SettingsState", phone.state());
			phone.waitForState("GameState");
		} finally {
			// Reset in finally so the static delivery flag cannot leak into later tests.
			Emulator.smsNetwork("deliver").set(null, false);
		}
		// The emulator records the send as number and text; success then makes 100 sparklers
		// available and saves 100.
		assertEquals("5550100: SPARKLER", ((java.util.Vector) Emulator.smsNetwork("sent").get(null)).lastElement());
		assertEquals(100, phone.get("SparklerScreen", "sparklersAvailable"));
		assertEquals(100, readSave(phone)[1]);
		phone.key(Emulator.RIGHT_SOFT);
		assertEquals("SelectionList", phone.state());
	}

	@Test
	public void pauseAndHideSuspendTheLoopAndResumeBringsTheScreenBack() throws Exception {
		Emulator phone = Emulator.atList();
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		Object list = phone.current();
		phone.call(midlet, "pauseApp");
		phone.waitFor(() -> (Boolean) phone.get("GameCanvas", "suspended"));
		// A key pressed while suspended must not move the selection after resume.
		phone.press(Emulator.DOWN);
		phone.call(midlet, "startApp");
		phone.waitFor(() -> !(Boolean) phone.get("GameCanvas", "suspended"));
		phone.frames(3);
		assertEquals(0, phone.get(list, "selectedIndex"));
		assertEquals("SelectionList", phone.state());

		Object canvas = phone.get("GameCanvas", "instance");
		// hideNotify and showNotify suspend and resume the loop like pauseApp and startApp, and
		// keys work again afterwards.
		phone.call(canvas, "hideNotify");
		phone.waitFor(() -> (Boolean) phone.get("GameCanvas", "suspended"));
		phone.call(canvas, "showNotify");
		phone.waitFor(() -> !(Boolean) phone.get("GameCanvas", "suspended"));
		phone.key(Emulator.DOWN);
		assertEquals(1, phone.get(list, "selectedIndex"));
	}

	@Test
	public void hostCommandsActOnTheCurrentScreen() throws Exception {
		Emulator phone = Emulator.atList();
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		Displayable canvas = (Displayable) phone.get("GameCanvas", "instance");
		// Each host command acts on the current screen: take shot opens the view, gallery sets its
		// state to 1 and back returns to the list.
		phone.call(midlet, "commandAction", phone.get("MainMIDlet", "takeShotCommand"), canvas);
		phone.waitForState("SparklerView");
		Object view = phone.current();
		phone.call(midlet, "commandAction", phone.get("MainMIDlet", "galleryCommand"), canvas);
		phone.frames(2);
		assertEquals(1, phone.get(view, "state"));
		phone.call(midlet, "commandAction", phone.get("MainMIDlet", "backCommand"), canvas);
		assertEquals("SelectionList", phone.state());

		// A TextBox is planted so OK has one to clear, and Cancel puts the canvas back on the
		// display.
		phone.set(midlet, "textBox", new TextBox("Name", "", 10, 0));
		phone.call(midlet, "commandAction", phone.get("MainMIDlet", "okCommand"), canvas);
		assertNull(phone.get(midlet, "textBox"));
		phone.call(midlet, "commandAction", phone.get("MainMIDlet", "cancelCommand"), canvas);
		assertEquals(canvas, javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent());
		assertEquals("SelectionList", phone.state());
	}

	static void debugKeys(Emulator phone, int key) throws Exception {
		for (int code : new int[] { '0', '8', '0', '9', '0', key })
			phone.key(code);
	}

	@Test
	public void debugKeysShowMemoryToggleLoggingAndStepValues() throws Exception {
		Emulator phone = Emulator.atList();
		phone.key('2');
		// A bare '2' opens no dialog; only after the prefix does it show free and total memory.
		assertEquals("", phone.get("GameCanvas", "dialogText"));
		debugKeys(phone, '2');
		String dialog = (String) phone.get("GameCanvas", "dialogText");
		assertTrue(dialog.startsWith("free: ") && dialog.indexOf("total: ") != -1);

		debugKeys(phone, '4');
		assertEquals(true, phone.get("GameCanvas", "stopLogging"));
		assertEquals("stopLogging = true", phone.get("GameCanvas", "dialogText"));

		debugKeys(phone, '1');
		int before = (Integer) phone.get("GameCanvas", "debugOffsetY");
		phone.press(Emulator.DOWN);
		phone.frames(3);
		phone.releaseKey(Emulator.DOWN);
		// After '1', three frames of held DOWN move debugOffsetY up by at least 30.
		assertTrue((Integer) phone.get("GameCanvas", "debugOffsetY") <= before - 30);
	}
}
