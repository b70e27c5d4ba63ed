/*
 * Checks the language menu by keys and taps, its exit, and its absence with one language. It then
 * checks the landscape images, the soft key sides and the relayout after a resize. Each case runs
 * on a fresh emulator built from the manifest's properties plus any overrides.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The language menu, and the layout in landscape and after a resize. */
public class LanguageAndLayoutTest {

	@Test
	public void menuChoosesGermanForTheTitleAndEveryLaterText() throws Exception {
		Emulator phone = new Emulator(240, 320);
		phone.waitForState("LanguageMenu");
		assertEquals(2, phone.get("LanguageMenu", "itemCount"));
		// Only the first itemCount labels are compared.
		assertArrayEquals(new String[] { "English", "Deutsch" }, Arrays.copyOf((String[]) phone.get("LanguageMenu", "labels"), 2));
		phone.key(Emulator.DOWN);
		phone.key(Emulator.UP);
		phone.key(Emulator.DOWN);
		// DOWN, UP, DOWN leaves row 1 selected, so FIRE picks "de".
		phone.key(Emulator.FIRE);
		assertEquals("LoadingScreen", phone.state());
		assertEquals("de", phone.get("LoadingScreen", "language"));
		phone.waitFor(() -> ((Object[]) phone.get("SparklerScreen", "images"))[13] != null);
		phone.waitForState("SelectionList");
		phone.waitFor(() -> (Integer) phone.get(phone.current(), "itemCount") == 6);
		String[] strings = (String[]) phone.get("SparklerScreen", "strings");
		assertEquals("Ausw\u00e4hlen", strings[4]);
		assertEquals("Klassisch", ((String[]) phone.get(phone.current(), "labels"))[0]);

		// a seventh language gets a row too
		Emulator seven = new Emulator(240, 320, "Languages: en,fr,it,de,es,nl,da");
		seven.waitForState("LanguageMenu");
		assertEquals("Dansk", ((String[]) seven.get("LanguageMenu", "labels"))[6]);
	}

	@Test
	public void aTapChoosesARowAndTheRightSoftKeyExits() throws Exception {
		Emulator phone = new Emulator(240, 320);
		phone.waitForState("LanguageMenu");
		int[] tops = (int[]) phone.get("LanguageMenu", "itemTops");
		// Waits for row 1's top to be set before tapping 5 px into that row.
		phone.waitFor(() -> tops[1] > 0);
		phone.tap(120, tops[1] + 5);
		assertEquals("de", phone.get("LoadingScreen", "language"));

		Emulator other = new Emulator(240, 320);
		other.waitForState("LanguageMenu");
		other.press(Emulator.RIGHT_SOFT);
		// The right soft key on the menu exits: MainMIDlet.instance becomes null.
		other.waitFor(() -> other.get("MainMIDlet", "instance") == null);
	}

	@Test
	public void aSingleLanguageSkipsTheMenu() throws Exception {
		Emulator phone = Emulator.atList("Languages: en");
		// With one language the menu never builds labels, and English is set directly.
		assertNull(phone.get("LanguageMenu", "labels"));
		assertEquals("en", phone.get("LoadingScreen", "language"));
	}

	@Test
	public void landscapeLoadsTheLandscapeImagesAndSwapsTheSoftKeySides() throws Exception {
		Emulator phone = new Emulator(320, 240, "Languages: en");
		phone.waitForState("LoadingScreen");
		Object[] images = (Object[]) phone.get("SparklerScreen", "images");
		phone.waitFor(() -> images[16] != null);
		assertNotNull(images[12]);
		assertNull(images[11]);
		assertNull(images[15]);

		phone.waitForState("SelectionList");
		assertTrue((Boolean) phone.call("Canvases", "isReversed"));
		// the bottom right corner is the left soft key here: it opens the sparkler, not exits
		phone.tap(310, 230);
		phone.waitForState("SparklerView");
	}

	@Test
	public void aResizeLaysTheCurrentScreenOutAgain() throws Exception {
		Emulator phone = Emulator.atList();
		Object list = phone.current();
		// Portrait 320 high less 40 px of bars gives 280; after resizing to 240 high the same bars
		// give 200, with the top bar's 20 px as offsetY.
		assertEquals(280, phone.get(list, "viewHeight"));
		phone.resize(320, 240);
		phone.waitFor(() -> (Integer) phone.get(list, "viewHeight") == 200);
		assertEquals(320, phone.get(list, "viewWidth"));
		assertEquals(20, phone.get(list, "offsetY"));
		assertTrue((Boolean) phone.call("Canvases", "isReversed"));
	}
}
