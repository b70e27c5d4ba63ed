/*
 * Renders bitmap-font text and routes touch and key input for the sparkler app, while screen logic
 * lives in Canvases. Font metrics come from a binary glyph table loaded into glyphData and
 * charIndex. Localized strings come from a resource cut up by textOffsets, so loadOffsets must run
 * before loadStrings. wrapText marks line breaks inside the string itself, by turning spaces into
 * '§' or setting bit 0x4000 on a character, and measureWidth, drawText, drawMultiline and
 * countLines all read those same markers. Touch handling keeps pressed flags in the shared
 * hitAreas table, and pointer and key events end up as Canvases.sendCommand calls.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SparklerScreen {

	/**
	 * Per-font metrics are one-element arrays indexed by currentFont, so only font 0 has entries
	 * here.
	 */
	public static byte[] lineHeight = {9};
	public static byte[] yOffset = {0};
	public static byte[] lineSpacing = {6};
	/**
	 * glyphData holds 7 bytes per glyph: sheet x, sheet y, image width, image height, horizontal
	 * offset, vertical offset and advance, in the order drawText reads them. charIndex maps a
	 * mapChar result to a glyph number, with -1 (255 after & 0xFF) for characters the font lacks.
	 */
	public static byte[][] glyphData;
	public static byte[][] charIndex;

	/** The width of whitespace characters in pixels. */
	public static byte[] spaceWidth = {6};

	/**
	 * currentFont selects the row of the per-font tables that measuring, wrapping and drawing use;
	 * imageIndex picks the entry of images that drawText cuts glyphs from, which must already be
	 * loaded with loadImage.
	 */
	public static int currentFont;
	public static int imageIndex;

	public static void setFontAndImage(int fontIndex, int imageIdx){
		currentFont = fontIndex;
		imageIndex = imageIdx;
	}

	public static void setFont(int fontIndex){
		currentFont = fontIndex;
	}

	/**
	 * strings[i] spans textOffsets[i-1] up to textOffsets[i] in the decoded text, so strings[0] is
	 * never filled.
	 */
	public static short[] textOffsets;
	public static String strings[];

	/**
	 * Index 0 only allocates the one-slot tables and index 1 fills slot 0, so initFont(0) has to
	 * run before initFont(1) or loadFontData has no arrays to write into.
	 */
	public static void initFont(int index){
		if(index == 0){
			glyphData = new byte[1][];
			charIndex = new byte[1][];
			return;
		}
		if(index == 1){
			loadFontData(0, "/font_medium");
			currentFont = 0;
		}
	}

    /**
     * Folds a UTF-16 code into the range 0..342, which matches the 343 charIndex slots: codes up
     * to 255 pass through, 1025..1105 shift down to 256..336, six punctuation and currency codes
     * take 337..342, and anything else becomes '?'.
     */
    private static int mapChar(int c) {
        if (c <= 255) {
            return c;
        }
        // For example 1040 maps to 1040 - 769 = 271.
        if (c >= 1025 && c <= 1105) {
            //кириллица
            return c - 769;
        } else if (c == 8211) {
            //длинный дефис (тире)
            return 337;
        } else if (c == 8212) {
            //длиннее тире
            return 338;
        } else if (c == 8220) {
            //английские кавычки открывающие
            return 339;
        } else if (c == 8221) {
            //английские кавычки закрывающие
            return 340;
        } else if (c == 8222) {
            //европейские кавычки открывающие
            return 341;
        } else if (c == 8364) {
            //символ €
            return 342;
        }
        return '?'; //знак вопроса
    }

	/**
	 * Image ids used by loadImage and imageIndex are positions in this array, so inserting or
	 * reordering entries shifts every id after that point.
	 */
	public static final String[] imagePaths = {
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
		"/stick_handle.png",
	};

	public static Image images[];

    /**
     * Reads a glyph count and then, per glyph, a 2-byte character code followed by 7 metric bytes.
     * Any read error is swallowed, leaving the glyphs read so far registered and the rest at -1.
     */
    private static void loadFontData(final int fontType, final String fontPath) {
        // Every slot starts at -1, so unlisted characters read back as 255 and are treated as a
        // 6-pixel gap.
        charIndex[fontType] = new byte[343];
        for (int i = 0; i < charIndex[fontType].length; ++i) {
            charIndex[fontType][i] = -1;
        }
        DataInputStream is = null;
        InputStream stream = null;
        try {
            stream = (new Object()).getClass().getResourceAsStream(fontPath + ".bin");
            if (stream != null) {
                is = new DataInputStream(stream);

                //Количество символов в файле
                int glyphCount = is.readUnsignedShort();

                //по 7 байт данных на каждый символ
                glyphData[fontType] = new byte[glyphCount * 7];
                for (int index = 0; index < glyphCount; ++index) {
                    int charCode = is.readUnsignedShort();
                    final int lowerCode = GameCanvas.toLowerCase(charCode);
                    final int ch = mapChar(charCode);
/*
Координаты расположения каждого символа (x, y)
Его высота и длина (w, h)
Смещение картинки символа (относительно базовой линии)
Ширина символа (сколько шагать дальше по оси)
*/
                    glyphData[fontType][index * 7 + 0] = (byte) is.read();
                    glyphData[fontType][index * 7 + 1] = (byte) is.read();
                    glyphData[fontType][index * 7 + 2] = (byte) is.read();
                    glyphData[fontType][index * 7 + 3] = (byte) is.read();
                    glyphData[fontType][index * 7 + 4] = (byte) is.read();
                    glyphData[fontType][index * 7 + 5] = (byte) is.read();
                    glyphData[fontType][index * 7 + 6] = (byte) is.read();
                    charIndex[fontType][ch] = (byte) index;
                    // The same glyph is also registered under the code GameCanvas.toLowerCase
                    // gives, so both codes draw one image.
                    charIndex[fontType][mapChar(lowerCode)] = (byte) index;
                }
            }
        }
        catch (Exception e) {
        }
        finally {
            // Both wrappers are closed whether or not reading succeeded.
            GameCanvas.closeStream(is);
            GameCanvas.closeStream(stream);
        }
    }

	/**
	 * Allocates a fresh zeroed table first, so a missing file or a nonzero leading short leaves
	 * all 29 offsets at 0, and loadStrings then builds only empty strings.
	 */
	public static void loadOffsets(final String fileName) {
		textOffsets = new short[29];
		DataInputStream is = null;
		InputStream stream = null;
		try {
			stream = (new Object()).getClass().getResourceAsStream(fileName);
			if (stream == null) {
				return;
			}
			is = new DataInputStream(stream);
			// The leading unsigned short must be 0 for the offsets to be read; any other value
			// returns with the zero table.
			if (is.readUnsignedShort() == 0) {
				for (int offset = 0; offset < 29; ++offset) {
					textOffsets[offset] = (short) is.readUnsignedShort();
				}
				return;
			}
			return;
		}
		catch (Exception ex) {
		}
		finally {
			GameCanvas.closeStream(is);
			GameCanvas.closeStream(stream);
		}
	}

	/**
	 * Decodes a single-byte text resource into chars and cuts it into strings[1..28] with
	 * textOffsets, so loadOffsets must run first. The byte-to-char conversion depends on
	 * LoadingScreen.language.
	 */
	public static void loadStrings(final String fileName) {
		strings = new String[29];
		InputStream is = null;
		try {
			is = (new Object()).getClass().getResourceAsStream(fileName);
			if (is != null) {
				final char[] strChars;
				int pointer = 0;
				// The 60 skipped bytes equal the size of a 2-byte header plus 29 two-byte offsets,
				// the layout loadOffsets reads.
				is.skip(60L);
				// The char buffer is sized from available() after the skip, one char per remaining
				// byte.
				strChars = new char[is.available()];
				int ch = -1;
				int convMode = 2;
				// Mode 1 is used only for "ru"; every other language uses mode 2.
				if ("ru".equals(LoadingScreen.language)) {
					convMode = 1;
				}
				while ((ch = is.read()) != -1) {
					switch (convMode) {
					case 1: {
						// In mode 1, byte 253 becomes the '§' line-break marker, and other bytes
						// above 160 shift by 864; for example, 192 becomes 1056, which mapChar
						// then places at 287.
						if (ch == 253) {
							strChars[pointer] = '§';
						}
						else if (ch > 160) {
							strChars[pointer] = (char) (ch + 864);
						}
						else {
							strChars[pointer] = (char) ch;
						}
						break;
					}
					case 2: {
						// Mode 2 keeps bytes as code points of the same value except the eight
						// replaced by the characters shown; '€' then maps to glyph slot 342.
						if (ch == 164) {
							strChars[pointer] = '€';
						}
						else if (ch == 166) {
							strChars[pointer] = 'Š';
						}
						else if (ch == 168) {
							strChars[pointer] = 'š';
						}
						else if (ch == 180) {
							strChars[pointer] = 'Ž';
						}
						else if (ch == 184) {
							strChars[pointer] = 'ž';
						}
						else if (ch == 188) {
							strChars[pointer] = 'Œ';
						}
						else if (ch == 189) {
							strChars[pointer] = 'œ';
						}
						else if (ch == 190) {
							strChars[pointer] = 'Ÿ';
						}
						else {
							strChars[pointer] = (char) ch;
						}
						break;
					}
					}
					++pointer;
				}
				// Each string is cut with a length of textOffsets[i] - textOffsets[i-1]; for
				// example, offsets 0 and 12 give strings[1] the first 12 chars.
				for (int i = 1; i < 29; ++i) {
					final int startIndex = textOffsets[i - 1];
					final int numChars = textOffsets[i] - textOffsets[i - 1];
					strings[i] = new String(strChars, startIndex, numChars);
					// Clears GameCanvas.repaintBlocked at i = 7, 14, 21 and 28.
					if (i % 7 == 0) {
						GameCanvas.repaintBlocked = false;
					}
				}
				return;
			}
		}
		catch (Exception ex) {
		}
		finally {
			GameCanvas.closeStream(is);
		}
	}
	/**
	 * Ids of 0 or below measure as 0 without touching strings.
	 */
	public static int getStringWidth(final int n) {
		if (n <= 0) {
			return 0;
		}
		return measureWidth(strings[n]);
	}
	/**
	 * Returns the width in pixels of the widest line, or -1 when the text or the current font is
	 * not loaded. Lines end at '§' or at a character carrying the 0x4000 flag, which itself
	 * belongs to the next line.
	 */
	public static int measureWidth(final String text) {
		if (text == null) {
			return -1;
		}
		if (glyphData == null){
			return -1;
		}
		if (glyphData[currentFont] == null){
			return -1;
		}
		int maxWidth = 0;
		int width = 0;
		final int length = text.length();
		final int fontId = currentFont;
		final byte[] index = charIndex[fontId];
		final byte[] data = glyphData[fontId];
		for (int i = 0; i < length; ++i) {
			char ch = text.charAt(i);
			if (ch == ' ') {
				width += spaceWidth[fontId];
			}
			else if (ch == '§') {
				if (width > maxWidth) {
					maxWidth = width;
				}
				width = 0;
			}
			else {
				// A flagged character closes the current line and is then measured as the plain
				// character with the flag bit removed.
				if ((ch & 0x4000) != 0x0) {
					if (width > maxWidth) {
						maxWidth = width;
					}
					width = 0;
					ch &= ~0x4000;
				}
				int glyph = index[mapChar(ch)] & 0xFF;
				// Missing glyphs count 6 pixels. The last character adds its image width (byte 2)
				// instead of its advance (byte 6), so spacing after the final glyph is not
				// counted.
				if (glyph == 255) {
					width += 6;
				}
				else if (i == length - 1) {
					width += data[glyph * 7 + 2];
				}
				else {
					width += data[glyph * 7 + 6];
				}
			}
		}
		// For multi-line text the result is the widest line, the last one included.
		if (width > maxWidth) {
			return width;
		}
		return maxWidth;
	}
	/**
	 * Ids of 0 or below give an empty string; other ids wrap strings[stringID] in the current
	 * font.
	 */
	public static String getWrappedString(final int stringID, final int wrapWidth) {
		if (stringID <= 0) {
			return "";
		}
		return wrapString(strings[stringID], wrapWidth);
	}

	public static String wrapString(final String s, final int wrapWidth) {
		return wrapText(s, wrapWidth, 0);
	}
	/**
	 * Returns a copy of str with break markers added so lines stay within about wrapWidth pixels.
	 * It returns null if the text or font is missing, and str unchanged for widths under 10 or on
	 * any exception. Existing '\n', '§' and flagged characters reset the line width.
	 */
	private static String wrapText(final String str, final int wrapWidth, final int startWidth) {
		if (str == null)
			return null;
		else if (glyphData == null)
			return null;
		else if (glyphData[currentFont] == null)
			return null;

		if (wrapWidth < 10) {
			return str;
		}
		// A line may take up to lineLimit pixels. lineWidth is the width used on the current line,
		// starting from startWidth.
		final int lineLimit = wrapWidth + 1;
		int lineWidth = startWidth;
		try {
			final int length = str.length();
			int offset = 0;
			final int fontId = currentFont;
			final char[] value = str.toCharArray();
			final byte[] index = charIndex[fontId];
			final byte[] data = glyphData[fontId];
			for (int i = 0; i < length; ++i) {
				if (value[i] != '\r') {
					// At each word boundary the following word is measured by advance widths,
					// stopping early once it already exceeds lineLimit.
					if (value[i] == ' ' || i == 0 || value[i] == '\n' || value[i] == '§' || (value[i] & 0x4000) != 0x0) {
						int word_width = 0;
						int word_end = i + 1;
						for (; word_end < length && value[word_end] != ' ' && value[word_end] != '\n' && value[word_end] != '§' && word_width <= lineLimit; ++word_end) {
							if (value[word_end] != '\r') {
								word_width += data[(index[mapChar(value[word_end])] & 0xFF) * 7 + 6];
							}
						}
						// Example: wrapWidth 100 gives lineLimit 101; with lineWidth 90, a
						// 10-pixel word and a 6-pixel space, 90 + 10 + 6 = 106 > 101, so the
						// boundary space becomes '§' and the word starts the next line.
						if (lineWidth + word_width + spaceWidth[fontId] > lineLimit) {
							// A word wider than a whole line is split: the measuring loop stops
							// one past the character that pushed it over, so word_end - 2 is the
							// character before that one, and bit 0x4000 makes it start a new line.
							if (word_width > lineLimit) {
								final int breakIndex = word_end - 2;
								value[breakIndex] |= 0x4000;
							}
							if (value[i] == ' ' && i != length - 1) {
								value[i] = '§';
							}
						}
						else {
							// When the word fits, only the space is counted here; the word's own
							// characters are added one by one as the outer loop reaches them.
							lineWidth += ((value[i] == ' ') ? spaceWidth[fontId] : 0);
						}
					}
					// Markers and spaces add nothing here; every other character adds its advance.
					lineWidth += ((value[i] != '\n' && value[i] != '§' && value[i] != ' ' && (value[i] & 0x4000) == 0x0) ? data[(index[mapChar(value[i])] & 0xFF) * 7 + 6] : 0);
					if (value[i] == '\n' || value[i] == '§' || (value[i] & 0x4000) != 0x0) {
						lineWidth = 0;
					}
				}
			}
			return new String(value);
		}
		catch (Exception ex) {
			return str;
		}
	}
	/**
	 * Draws each line centred on x, cutting at '§', '\n' and flagged characters, and moves down by
	 * lineHeight plus lineSpacing per line. Returns the number of lines drawn, or 1 for null text.
	 */
	public static int drawMultiline(final Graphics graphics, final String str, final int x, int y) {
		if (str == null) {
			return 1;
		}
		int lineCount = 0;
		final int len = str.length();
		String currentLine = "";
		int lineY = y;
		for (int i = 0; i < len; ++i) {
			final char c = str.charAt(i);
			if (c == '§' || (c & 0x4000) != 0x0 || c == '\n' || i == len - 1) {
				// The final character closes the last line, so it is appended before that line is
				// drawn.
				if (i == len - 1) {
					currentLine += c;
				}
				++lineCount;
				// Subtracting half of measureWidth centres the line on x; for example, a 60-pixel
				// line at x = 120 starts at 90.
				drawText(graphics, currentLine, x - measureWidth(currentLine) / 2, lineY);
				lineY += lineHeight[currentFont] + lineSpacing[currentFont];
				currentLine = "";
				// A flagged char starts the next line.
				if ((c & 0x4000) != 0x0) {
					currentLine += (char) (str.charAt(i) & ~0x4000);
				}
			}
			else {
				currentLine += c;
			}
		}
		return lineCount;
	}
	/**
	 * Ids of 0 or below draw nothing and return 0.
	 */
	public static int drawStringAt(final Graphics graphics, final int n, final int x, final int y) {
		if (n <= 0) {
			return 0;
		}
		return drawText(graphics, strings[n], x, y);
	}
	/**
	 * Draws text from the given top-left point and returns the number of lines started, counting
	 * from 1. '\r' is ignored and spaces advance by spaceWidth. '§', '\n' and flagged characters
	 * return to the start x one line lower, and drawing stops once y passes GameCanvas.height.
	 */
	public static int drawText(final Graphics g, final String text, final int currentX, final int currentY) {
		if (text == null) {
			return 0;
		}
		int lineNumber = 1;
		final int startX = currentX;
		int x = currentX;
		int y = currentY;
		final int fontId = currentFont;
		final int len = text.length();
		final byte[] data = glyphData[fontId];
		final byte[] index = charIndex[fontId];
		final Image fontSheet = images[imageIndex];
		for (int i = 0; i < len; ++i) {
			char ch = text.charAt(i);
			if (ch != '\r') {
				if (ch == ' ') {
					x += spaceWidth[fontId];
				}
				else {
					if (ch == '§' || ch == '\n' || (ch & 0x4000) != 0x0) {
						x = startX;
						y += lineHeight[fontId] + lineSpacing[fontId];
						++lineNumber;
						if (y > GameCanvas.height) {
							break;
						}
						if ((ch & 0x4000) == 0x0) {
							// Plain markers are consumed here; a flagged character is also a real
							// glyph, so it drops its flag and is drawn at the start of the new
							// line.
							continue;
						}
						ch &= ~0x4000;
					}
					// Lines more than one line height above the top are not drawn and do not
					// advance x.
					if (y < -lineHeight[fontId]) {
						continue;
					}
					final int glyph = index[mapChar(ch)] & 0xFF;
					final int glyphIndex = glyph * 7;
					// Characters without a glyph leave a 6-pixel gap, the same width measureWidth
					// counts.
					if (glyph == 255) {
						x += 6;
					}
					else {
						final int srcX = data[glyphIndex + 0] & 0xFF;
						final int srcY = data[glyphIndex + 1] & 0xFF;
						final byte imgW = data[glyphIndex + 2];
						final byte imgH = data[glyphIndex + 3];
						final byte hOffset = data[glyphIndex + 4];
						final int vOffset = data[glyphIndex + 5] + yOffset[fontId];
						final byte width = data[glyphIndex + 6];
						// The clip is set to the glyph's rectangle and the whole sheet is drawn
						// shifted by the glyph's sheet position, so only that glyph shows; the
						// clip stays at this rectangle after the call.
						g.setClip(x + hOffset, y + vOffset, imgW, imgH);
						g.drawImage(fontSheet, x - srcX + hOffset, y - srcY + vOffset, 0);
						x += width;
					}
				}
			}
		}
		return lineNumber;
	}
	/**
	 * Counts one line plus one for each '§', each flagged character, each '\r' and each '\n' not
	 * preceded by '\r', so "\r\n" counts once. Null text counts as one line.
	 */
	public static int countLines(final String str) {
		if (str == null) {
			return 1;
		}
		int lineCount = 1;
		final int len = str.length();
		for (int i = 0; i < len; ++i) {
			final char c = str.charAt(i);
			final char prev = (i > 0) ? str.charAt(i - 1) : '\0';
			final char next = (i < len - 1) ? str.charAt(i + 1) : '\0';
			if (c == '§' || (c & 0x4000) != 0x0 || (c == '\n' && prev != '\r')) {
				++lineCount;
			}
			else if (c == '\r') {
				++lineCount;
			}
		}
		return lineCount;
	}
	/**
	 * Creates the images array on first use, sized to imagePaths, and loads each image at most
	 * once; a failed load leaves its slot null, so a later call tries again.
	 */
	public static void loadImage(final int n) {
		final int length = imagePaths.length;
		if (images == null) {
			images = new Image[length];
		}
		try {
			if (images[n] == null) {
				images[n] = Image.createImage(imagePaths[n]);
			}
		}
		catch (Throwable t) {
			images[n] = null;
		}
	}
	/**
	 * Expects loadImage to have created the images array first.
	 */
	public static void unloadImage(final int index) {
		if (images[index] != null) {
			images[index] = null;
		}
	}
	/**
	 * pointerX and pointerY hold the current event position, and pressX and pressY hold where the
	 * press started; isNearPress compares the two.
	 */
	public int pointerX;
	public int pointerY;
	public int pressX;
	public int pressY;

	// По 6 значений на область: x, y, ширина, высота, команда, признак нажатия
	public static int hitAreas[];
	/**
	 * Only the first hitAreaCount areas of hitAreas are searched or cleared.
	 */
	public static int hitAreaCount;

	// Ищет область нажатия, содержащую точку
	private static int findHitArea(int x, int y){
		// Areas are tested in order and the first one containing the point wins, so earlier areas
		// take priority where they overlap; right and bottom edges are exclusive.
		for (int i = 0; i < hitAreaCount; i++) {
			int b = i*6;
			int x0 = hitAreas[b + 0];
			int y0 = hitAreas[b + 1];
			int x1 = hitAreas[b + 2];
			int y1 = hitAreas[b + 3];
		   if (x >= x0 && y >= y0 && x < (x0+x1) && y < (y0+y1)) {
			   return i;
		   }
		}
		return -1;
	}

	/**
	 * Clears the pressed flag of every area and requests a repaint so highlights disappear.
	 */
	private void clearSelections(){
		for (int i = 0; i < hitAreaCount; i++) {
			hitAreas[i*6 + 5] = 0;
		}
		repaint();
	}

	public boolean dragged = false;

	/**
	 * A press inside an area only marks it pressed; the command is sent on release. A press
	 * outside all areas goes to Canvases.updateCurrent.
	 */
	public final void pointerPressed() {
		dragged = false;
		int b;
		if ((b = findHitArea(pointerX, pointerY)) != -1) {
			hitAreas[b * 6 + 5] = 1;
			repaint();
		}else{
	        Canvases.updateCurrent();
		}
	}

	public final void pointerReleased() {
		int b;
		// The command fires only if the release lands on an area that is marked pressed, so
		// sliding off a button cancels it. Area codes 0..7 are translated to Canvases command
		// numbers; other codes send nothing.
		if ((b = findHitArea(pointerX, pointerY)) != -1 && hitAreas[b * 6 + 5] == 1) {
			switch(hitAreas[b * 6 + 4]){
				case 0:
					Canvases.sendCommand(3);
					break;
				case 1:
					Canvases.sendCommand(1);
					break;
				case 2:
					Canvases.sendCommand(4);
					break;
				case 3:
					Canvases.sendCommand(13);
					break;
				case 4:
					Canvases.sendCommand(19);
					break;
				case 5:
					Canvases.sendCommand(2);
					break;
				case 6:
					Canvases.sendCommand(17);
					break;
				case 7:
					Canvases.sendCommand(11);
					break;
			}
			clearSelections();
			return;
		}
		clearSelections();
		// Outside the areas, a release counts as a tap only when isNearPress holds. Taps in the
		// left or right zones send commands 7 or 6, and any other release goes to
		// Canvases.releaseCurrent.
		if(isNearPress()){
			if(isInLeftZone()){
				Canvases.sendCommand(7);
			}else if(isInRightZone()){
				Canvases.sendCommand(6);
			}else{
				Canvases.releaseCurrent();
				return;
			}
		}else{
			Canvases.releaseCurrent();
		}
	}

	/**
	 * Once the pointer leaves the 13-pixel box around the press, dragged stays true until the next
	 * press, so the later release no longer counts as a tap.
	 */
	public final void pointerDragged(int dx, int dy) {
		Canvases.handleEvent(dx, dy);
		if(isNearPress() == false) dragged = true;
	}

    /**
     * Normally the zone is the left third of a strip bottomBarHeight + 20 pixels tall at the
     * bottom; when Canvases.isReversed() it is the right third of that strip. For a 240-pixel
     * width the thirds split at x 80 and 160.
     */
    private boolean isInLeftZone() {
		boolean reversed = Canvases.isReversed();
        if (reversed) {
			int x = (GameCanvas.width * 2) / 3;
			int y = GameCanvas.height - Canvases.bottomBarHeight - 20;
			if (pointerX >= x && pointerY >= y && pointerX < GameCanvas.width && pointerY < GameCanvas.height) {
				return true;
			}
			return false;
		}
		int y = GameCanvas.height - Canvases.bottomBarHeight - 20;
		if (pointerX >= 0 && pointerY >= y && pointerX < GameCanvas.width / 3 && pointerY < GameCanvas.height) {
			return true;
		}
		return false;
    }

    /**
     * Normally the bottom-right third of the same strip; when reversed it is the top-right third,
     * from y 0 down to bottomBarHeight + 20.
     */
    private boolean isInRightZone() {
		boolean reversed = Canvases.isReversed();
        if (reversed) {
			int y = Canvases.bottomBarHeight + 20;
			if (pointerX >= (GameCanvas.width * 2) / 3 && pointerY >= 0 && pointerX < GameCanvas.width && pointerY < y) {
				return true;
			}
			return false;
		}
		int y = GameCanvas.height - Canvases.bottomBarHeight - 20;
		if (pointerX >= (GameCanvas.width * 2) / 3 && pointerY >= y && pointerX < GameCanvas.width && pointerY < GameCanvas.height) {
			return true;
		}
		return false;
    }

    /**
     * True when no drag happened and the pointer is within 13 pixels of the press on both axes,
     * inclusive; for example, a 13-pixel move still counts and a 14-pixel move does not.
     */
    public final boolean isNearPress() {
		if(dragged) return false;
		if (pointerY - pressY > 13) return false;
		if (pointerY - pressY < -13) return false;
		if (pointerX - pressX > 13) return false;
		if (pointerX - pressX < -13) return false;
		return true;
    }

	/**
	 * skipTransition is set only around the first changeState so the splash screen appears without
	 * a transition; resize handling then runs through init.
	 */
	public SparklerScreen( GameCanvas gameCanvas ) {
		instance = this;
		Canvases.init();
		Canvases.skipTransition = true;
		Canvases.changeState(SplashLoader.screenId);
		Canvases.skipTransition = false;
		init();
	}

	public static void init() {
		Canvases.onResize();
	}

	public static void updateFrame() throws IOException {
		Canvases.updateFrame();
	}

	public static void paint(final Graphics g) {
		Canvases.paint(g);
	}

	public static SparklerScreen instance;

	// Глобальные данные приложения
	public static Random random = new Random();

	public static int sparklersAvailable;

	public static int titleImage = 9999;
	public static int titleImageLandscape = 9998;

	private int cheatIndex = 0;
	/**
	 * Entering these key codes in order toggles cheatEnabled; any non-matching key sends progress
	 * back to the first position.
	 */
	private int[] cheatSequence = {10, 18, 10, 19, 10};

	// Комбинация нажатий включает и выключает отладочные команды
	private boolean cheatEnabled = false;

	public final void keyPressed(final int key_num) throws IOException {
		try {
			if (key_num == cheatSequence[cheatIndex]) {
				cheatIndex++;
			}
			else {
				cheatIndex = 0;
			}
			if (cheatIndex == cheatSequence.length) {
				cheatIndex = 0;
				cheatEnabled = !cheatEnabled;
			}

			// With key 10 held or cheatEnabled set, keys 11 to 15 run a debug action instead of
			// reaching Canvases. Each one clears cheatEnabled, so the sequence must be entered
			// again before the next.
			if ((GameCanvas.keysHeld[10] || cheatEnabled) && key_num == 11) {
				GameCanvas.debugKeysEnabled = !GameCanvas.debugKeysEnabled;
				repaint();
				cheatEnabled = false;
				return;
			}
			if ((GameCanvas.keysHeld[10] || cheatEnabled) && key_num == 12) {
				final Runtime runtime = Runtime.getRuntime();
				log("free: " + runtime.freeMemory() + ", total: " + runtime.totalMemory());
				cheatEnabled = false;
				return;
			}
			if ((GameCanvas.keysHeld[10] || cheatEnabled) && key_num == 13) {
				cheatEnabled = false;
				return;
			}
			if ((GameCanvas.keysHeld[10] || cheatEnabled) && key_num == 14) {
				GameCanvas.stopLogging = !GameCanvas.stopLogging;
				log("stopLogging = " + GameCanvas.stopLogging);
				cheatEnabled = false;
				return;
			}
			if ((GameCanvas.keysHeld[10] || cheatEnabled) && key_num == 15) {
				cheatEnabled = false;
				return;
			}

			// Every key not consumed above, including each key of the cheat sequence, is forwarded
			// as a command.
			Canvases.sendCommand(key_num);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// Обрабатываем интерфейс отладки
	public static void moveDebugOffsets(int key) throws IOException {
		if (GameCanvas.debugKeysEnabled) {
			// Only while GameCanvas.debugKeysEnabled is set do these keys step the two values by 15.
			if (key == 14 || key == 3) {
				GameCanvas.debugOffsetX += 15;
			}
			else if (key == 16 || key == 4) {
				GameCanvas.debugOffsetX -= 15;
			}
			else if (key == 12 || key == 1) {
				GameCanvas.debugOffsetY += 15;
			}
			else if (key == 18 || key == 2) {
				GameCanvas.debugOffsetY -= 15;
			}
		}
	}

	/**
	 * Repaints are requested through Canvases rather than drawn here.
	 */
	public static void repaint() {
		Canvases.requestRepaint();
	}

	// Перерисовываем
	public final void update() throws IOException {
		repaint();
	}

	// Сохраняем количество доступных бенгальских огней
	public static boolean save(DataOutputStream dos)
	{
		try
		{
			// The save record is this single int, the same one load reads back; a write failure
			// returns false.
			dos.writeInt(sparklersAvailable);
		} catch (Exception ex) {
			return false;
		}

		return true;
	}

	// Читаем сохранённое значение; после чтения оно всё равно выставляется в 100
	public final boolean load(final DataInputStream dis)
	{
		resetSparklers();
		// The return value reports only whether the int could be read.
		boolean result = true;
		try
		{
			sparklersAvailable = dis.readInt();
		}
		catch ( Exception e ) {
			result = false;
		}
		sparklersAvailable = 100;
		return result;
	}

	/** Resets the save data to its default settings, namely, making 100
	  * Sparklers available. */
	public static void resetSparklers()
	{
		sparklersAvailable = 100;
	}

	/**
	 * Debug messages are shown through GameCanvas.showDialog rather than printed.
	 */
	private static void log(final String message) {
		GameCanvas.showDialog(message);
	}
}
