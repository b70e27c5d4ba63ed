/*
 * Checks the helpers the screens rely on, each called by reflection inside a running emulator.
 * They cover text measuring and wrapping, string table decoding, state history, the key queue and
 * key map, platform parsing, price text, save recovery, image recolouring and list pointer
 * handling. Fields are set directly where a case needs a state the keys cannot reach quickly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.app.util.MIDletSystemProperties;

/** The rules the jobs rest on, in the game as the host runs it. */
public class RulesTest {

	@Test
	public void textIsWrappedMeasuredAndCountedByLines() throws Exception {
		Emulator phone = Emulator.atList();
		// glyphs are 5 wide with an advance of 6; the last glyph counts its own width
		assertEquals(17, phone.call("SparklerScreen", "measureWidth", "ABC"));
		assertEquals(35, phone.call("SparklerScreen", "measureWidth", "AB\u00a7ABCDEF"));
		assertEquals(36, phone.call("SparklerScreen", "measureWidth", "ABCDEF\u00a7AB"));

		String words = "ONE TWO THREE FOUR FIVE SIX";
		String wrapped = (String) phone.call("SparklerScreen", "wrapString", words, 60);
		assertEquals(words, wrapped.replace('\u00a7', ' '));
		assertEquals(3, phone.call("SparklerScreen", "countLines", wrapped));
		assertTrue((Integer) phone.call("SparklerScreen", "measureWidth", wrapped) <= 61);

		// a word wider than the line is broken by a flagged char
		String word = (String) phone.call("SparklerScreen", "wrapString", "ABCDEFGHJKLMNOPQRSTUVWXYZ", 60);
		assertEquals(word.length(), word.replace("\u00a7", "").length());
		assertTrue((Integer) phone.call("SparklerScreen", "countLines", word) >= 2);
		assertTrue((Integer) phone.call("SparklerScreen", "measureWidth", word) <= 61);

		assertEquals(3, phone.call("SparklerScreen", "countLines", "A\u00a7B\nC"));
		assertEquals(2, phone.call("SparklerScreen", "countLines", "A\r\nB"));
		assertEquals(words, phone.call("SparklerScreen", "wrapString", words, 9));
	}

	@Test
	public void stringTablesMapHighBytesToLatin1OrCyrillic() throws Exception {
		Emulator phone = Emulator.atList();
		phone.call("SparklerScreen", "loadOffsets", "/t_de");
		phone.call("SparklerScreen", "loadStrings", "/t_de");
		assertEquals("Zur\u00fcck", ((String[]) phone.get("SparklerScreen", "strings"))[6]);

		phone.set("LoadingScreen", "language", "ru");
		phone.call("SparklerScreen", "loadStrings", "/t_de");
		// Under ru the same byte 0xFC maps to 0xFC + 864 = 1116 instead of its Latin-1 value.
		assertEquals("Zur" + (char) (0xFC + 864) + "ck", ((String[]) phone.get("SparklerScreen", "strings"))[6]);
		assertEquals(null, ((String[]) phone.get("SparklerScreen", "strings"))[0]);
	}

	@Test
	public void historyGoesBackSkipsNoHistoryStatesAndPopsToAStateAlreadyIn() throws Exception {
		Emulator phone = Emulator.atList();
		phone.set("Canvases", "paused", true);
		int list = (Integer) phone.get("SelectionList", "screenId");
		int price = (Integer) phone.get("PriceScreen", "screenId");
		int loader = (Integer) phone.get("SparklerLoader", "screenId");
		int thanks = (Integer) phone.get("GameState", "stateId");
		phone.call("Canvases", "changeState", price);
		phone.call("Canvases", "changeState", loader);
		phone.call("Canvases", "changeState", thanks);
		// Going list, price, loader, thanks, goBack lands on the price screen and skips the
		// loader.
		phone.call("Canvases", "goBack");
		assertEquals("PriceScreen", phone.state());

		phone.call("Canvases", "changeState", thanks);
		phone.call("Canvases", "changeState", price);
		// Changing to a state already in the history pops back to it; the list stays at
		// history[1], and goBack returns to it.
		assertEquals("PriceScreen", phone.state());
		Object[] history = (Object[]) phone.get("Canvases", "stateHistory");
		assertEquals("SelectionList", history[1].getClass().getName());
		phone.call("Canvases", "goBack");
		assertEquals(list, phone.get("Canvases", "currentStateIndex"));
	}

	@Test
	public void keysAreQueuedSixteenDeepAndMappedToActions() throws Exception {
		Emulator phone = Emulator.atList();
		int[] buffer = (int[]) phone.get("GameCanvas", "keyBuffer");
		// All 20 presses are made while the test holds the buffer's monitor; only 16 are counted,
		// and the first slot holds action 2.
		synchronized (buffer) {
			for (int i = 0; i < 20; i++)
				phone.press(Emulator.DOWN);
			phone.releaseKey(Emulator.DOWN);
			assertEquals(16, phone.get("GameCanvas", "keyCount"));
			assertEquals(2, buffer[0]);
		}
		phone.frames(3);
		// 16 DOWN actions from row 0 stop at the last of six rows, 5.
		assertEquals(5, phone.get(phone.current(), "selectedIndex"));

		int[] codes = { -1, -999240, -3, -4, -5, 20, -8, -22, -6, -11, 48, 57, 42, 35, 99 };
		// Code 20 gives 5 like -5; '0' (48) gives 10 and '9' (57) gives 19; '*' and '#' give 20
		// and 21; 99 maps to 0.
		int[] actions = { 1, 2, 3, 4, 5, 5, 8, 6, 7, 9, 10, 19, 20, 21, 0 };
		for (int i = 0; i < codes.length; i++)
			assertEquals(actions[i], phone.call("GameCanvas", "keyCodeToAction", codes[i]));
	}

	@Test
	public void platformNameAndVersionDecideTheSoftKeySide() throws Exception {
		Emulator phone = Emulator.atList();
		try {
			MIDletSystemProperties.setProperty("microedition.platform", "NokiaE71-1/300.21.012");
			// The version is the part between the name and '/', such as E71-1 and K800i, and
			// "Phoney" gives "Emulator".
			assertEquals("Nokia", phone.call("GameCanvas", "getPlatformName"));
			assertEquals("E71-1", phone.call("GameCanvas", "getPlatformVersion"));
			assertTrue((Boolean) phone.call("Canvases", "isReversed"));

			MIDletSystemProperties.setProperty("microedition.platform", "SonyEricssonK800i/R1KG001");
			assertEquals("K800i", phone.call("GameCanvas", "getPlatformVersion"));
			assertFalse((Boolean) phone.call("Canvases", "isReversed"));

			MIDletSystemProperties.setProperty("microedition.platform", "Phoney");
			assertEquals("Emulator", phone.call("GameCanvas", "getPlatformVersion"));
		} finally {
			// Restored in finally so later tests see the emulator's own platform.
			MIDletSystemProperties.setProperty("microedition.platform", "MicroEmulator");
		}
		assertEquals("Unknown", phone.call("GameCanvas", "getPlatformName"));
		assertEquals("Unknown", phone.call("GameCanvas", "getPlatformVersion"));
	}

	@Test
	public void priceTextFallsBackTo100UsdAndReplacesEveryMatchOnce() throws Exception {
		Emulator phone = Emulator.atList("SMS-Price: ");
		// "aaa" gives "aa": the first "aa" becomes "a" and the leftover "a" does not match.
		assertEquals("aa", phone.call("GameCanvas", "replaceAll", "aaa", "aa", "a"));
		assertEquals("1 x 1", phone.call("GameCanvas", "replaceAll", "${0} x ${0}", "${0}", "1"));

		phone.set("SparklerScreen", "sparklersAvailable", 0);
		phone.key(Emulator.FIRE);
		String text = ((String) phone.get(phone.current(), "priceText")).replace('\u00a7', ' ');
		assertEquals("Get all sparklers for 100 USD by SMS?", text);
	}

	static void writeSave(Emulator phone, byte[] data) throws Exception {
		phone.call("GameCanvas", "writeRecord", "sparkler.rms", 1, data);
	}

	@Test
	public void anOldOrBrokenSaveIsResetAndSavedAgain() throws Exception {
		Emulator phone = Emulator.atList();
		writeSave(phone, new byte[] { 0, 0, 0, 1, 0, 0, 0, 7 });
		phone.set("SparklerScreen", "sparklersAvailable", 3);
		// A version 1 save is reset: the record is rewritten as 2 and 100, and 100 sparklers
		// become available.
		assertTrue((Boolean) phone.call("GameCanvas", "loadGame"));
		assertEquals(2, JobsTest.readSave(phone)[0]);
		assertEquals(100, JobsTest.readSave(phone)[1]);
		assertEquals(100, phone.get("SparklerScreen", "sparklersAvailable"));

		writeSave(phone, new byte[] { 0, 0, 0, 2 });
		// A 4-byte record holding only the version is reset the same way.
		assertTrue((Boolean) phone.call("GameCanvas", "loadGame"));
		assertEquals(100, JobsTest.readSave(phone)[1]);

		// a current save is read, though the count is always 100
		writeSave(phone, new byte[] { 0, 0, 0, 2, 0, 0, 0, 7 });
		phone.set("SparklerScreen", "sparklersAvailable", 3);
		phone.call("GameCanvas", "loadGame");
		assertEquals(100, phone.get("SparklerScreen", "sparklersAvailable"));
		// A version 2 save keeps its stored 7 while the available count is set to 100.
		assertEquals(7, JobsTest.readSave(phone)[1]);
	}

	static int pixel(Emulator phone, int power, int offset) throws Exception {
		// Recolours spark_01.png with the given power and offset and returns its top-left pixel as
		// ARGB.
		Image image = (Image) phone.call("ImageLoader", "load", "/spark_01.png", power, offset);
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		return rgb[0];
	}

	@Test
	public void imageLoaderScalesAndOffsetsEachChannelUpTo255AndKeepsAlpha() throws Exception {
		Emulator phone = Emulator.atList();
		// the placeholder is (255, 224, 128) at alpha 48
		assertEquals(0xFFE080, pixel(phone, 256, 0) & 0xFFFFFF);
		// 128 / 256 halves each channel and 100 is added: 127 + 100 = 227, 112 + 100 = 212 and 64
		// + 100 = 164. With 200 added, every channel passes 255 and clamps.
		assertEquals(0xE3D4A4, pixel(phone, 128, 100) & 0xFFFFFF);
		assertEquals(0xFFFFFF, pixel(phone, 128, 200) & 0xFFFFFF);
		assertEquals(48, pixel(phone, 128, 100) >>> 24);
	}

	@Test
	public void listPointerTapsOpenDragsScrollAndHeldKeysRepeat() throws Exception {
		Emulator phone = Emulator.atList();
		Object list = phone.current();
		// the scrollbar: 30 px of the 280 - 209 it can travel scroll 30 * 94 / 71 of the 374 - 280
		phone.pointer("Pressed", 235, 30);
		phone.pointer("Dragged", 235, 60);
		phone.pointer("Released", 235, 60);
		// 30 * 94 / 71 = 39 after integer division.
		assertEquals(39, phone.get(list, "scrollOffset"));

		phone.pointer("Pressed", 100, 150);
		phone.pointer("Dragged", 100, 130);
		phone.pointer("Released", 100, 130);
		// A 20 px drag in the list body scrolls by 20, to 59, and opens nothing.
		assertEquals(59, phone.get(list, "scrollOffset"));
		assertEquals("SelectionList", phone.state());

		phone.press(Emulator.DOWN);
		phone.waitFor(() -> (Integer) phone.get(list, "selectedIndex") == 5);
		phone.releaseKey(Emulator.DOWN);
		// Holding DOWN repeats up to row 5, and the list scrolls to its end, 94.
		phone.waitFor(() -> (Integer) phone.get(list, "scrollOffset") == 94);

		// row 2 now spans 20 + 126 - 94 = 52 to 112
		phone.tap(100, 60);
		phone.waitForState("SparklerView");
		assertEquals(2, phone.get("SparklerView", "sparklerType"));
		phone.key(Emulator.RIGHT_SOFT);
		phone.press(Emulator.RIGHT_SOFT);
		// Back returns to the list, and the right soft key on the list exits the app.
		phone.waitFor(() -> phone.get("MainMIDlet", "instance") == null);
	}
}
