import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Bitmap font rendering, text tables, paging, record store access and
 * fixed-point helpers.
 */
public final class BitmapText {
	private BitmapText() {
	}

	public static byte fontSet = 0;
	private static byte[][] charIndex = null;
	private static byte[][][] glyphTable = null;
	private static byte[][] glyphMetrics = null;
	private static byte[] spaceCode = null; // glyph index of the space
											// character per font
	private static byte[][] lines0 = null;
	private static byte[][] lines1 = null;
	private static byte[][] lines2 = null;

	private static Image[] fontImages = null; // one image per font

	/**
	 * Set by setPageFromLines or setPageFromText; drawPage and turnPage read these.
	 */
	private static int linesPerPage = -1;
	private static int pageStart = -1;

	public static byte[][] pagedLines = null;

	public static boolean hasPrevPage = false;

	public static boolean hasNextPage = false;

	/**
	 * Loads the fonts and the first text table of /pf7.
	 */
	public static final void loadMenu() {
		loadFonts();
		// This is the same first table that selectFontSet loads for set 0.
		lines0 = splitLines(readResourceEntry(0, "/pf7"), (byte) 0);
	}

	/**
	 * Selects a font set and loads its three text tables.
	 */
	public static final void selectFontSet(byte fontSet) {
		int offset = -1;
		BitmapText.fontSet = fontSet;
		// Sets 0 to 4 read /pf7 to /pf11.
		switch (fontSet) {
		case 0:
			offset = 7;
			break;
		case 1:
			offset = 8;
			break;
		case 2:
			offset = 9;
			break;
		case 3:
			offset = 10;
			break;
		case 4:
			offset = 11;
			break;
		default:
			break;
		}
		byte[][][] textTables = readResourceTables("/pf" + offset);
		// Table N is encoded with font N, because glyph indices differ per font.
		lines0 = splitLines(textTables[0][1], (byte) 0);
		lines1 = splitLines(textTables[1][1], (byte) 1);
		lines2 = splitLines(textTables[2][1], (byte) 2);
	}

	/**
	 * Reads all tables of a resource file. Each entry holds the type byte and
	 * the XOR-decoded data of one table.
	 * 
	 * @param filename
	 *            Name of the file.
	 * @return The tables, or null if the file could not be read.
	 */
	public static final byte[][][] readResourceTables(String filename) {
		byte[][][] fontResourceData = null;
		try {
			InputStream rs = (new String()).getClass()
					.getResourceAsStream(filename);
			// arr_length is first byte
			byte ntables = (byte) (rs.read() & 0xFF);
			byte[] buf = null;
			// The header is a count byte, then a 3-byte length and a type byte per table; all
			// table data follows in the same order.
			int[] lengths = new int[ntables];
			fontResourceData = new byte[ntables][2][];

			// from now on it's just data - first all the length bytes
			for (int i = 0; i < ntables; i++) {
				buf = new byte[1];

				// get the fileLeng first in 3 bytes
				for (int j = 0; j < 3; j++) {
					// Little-endian: bytes 0x10 0x02 0x00 give 0x10 | 0x02 << 8 = 528.
					lengths[i] |= (rs.read() & 0xFF) << (j << 3);
				}
				// get the "type" of file
				buf[0] = (byte) (rs.read() & 0xFF);
				fontResourceData[i][0] = buf; // data to go into first entry of
												// [i]-th table
			}

			for (int i = 0; i < ntables; i++) {
				buf = new byte[lengths[i]];
				// read may return fewer bytes than asked; readFully reads on to the table's end.
				new DataInputStream(rs).readFully(buf);
				fontResourceData[i][1] = buf;
				for (int j = 0; j < fontResourceData[i][1].length; j++) {
					fontResourceData[i][1][j] = (byte) (fontResourceData[i][1][j] ^ 0x59);
				}
			}

			rs.close();
		} catch (Exception e) {
			// can't help much if can't read media or data at all
		}
		// A failure before the header is read returns null; a later one leaves the remaining
		// entries null.
		return fontResourceData;
	}

	/**
	 * Reads one XOR-decoded table of a resource file.
	 * 
	 * @param index
	 *            Index of the table.
	 * @param filename
	 *            Name of the file.
	 * @return The table data, or null if it could not be read.
	 */
	public static final byte[] readResourceEntry(int index, String filename) {
		byte[] fontResource = null;
		try {
			InputStream rs = (new String()).getClass()
					.getResourceAsStream(filename);
			byte[] buf = null;
			// arr_length is first byte
			byte ntables = (byte) (rs.read() & 0xFF);
			buf = new byte[ntables];
			int[] lengths = new int[ntables];

			// from now on it's just data - first all the length bytes
			for (int i = 0; i < ntables; i++) {
				// get the fileLeng first in 3 bytes
				for (int j = 0; j < 3; j++) {
					lengths[i] |= (rs.read() & 0xFF) << (j << 3);
				}
				// get the "type" of file
				buf[i] = (byte) (rs.read() & 0xFF);
			}
			// Earlier tables are skipped by the sum of their lengths; index 2 with lengths 100 and
			// 40 skips 140 bytes.
			fontResource = new byte[lengths[index]];

			int skip = 0;
			for (int i = 0; i < index; i++) {
				skip += lengths[i];
			}
			// skip and read may stop short; readFully does not, and a short file throws.
			DataInputStream data = new DataInputStream(rs);
			data.readFully(new byte[skip]);
			data.readFully(fontResource, 0, fontResource.length);
			for (int i = 0; i < fontResource.length; i++) {
				fontResource[i] = (byte) (fontResource[i] ^ 0x59);
			}
			rs.close();
		} catch (Exception e) {
			fontResource = null;
		}

		return fontResource;
	}

	/**
	 * Loads the font images and the glyph tables from /pf1.
	 */
	private static final void loadFonts() {

		// just load the raw fonts from storage
		byte[][][] fontResourceData = readResourceTables("/pf1");
		int fontCount = 0;
		// Table 0 holds the glyph metrics and tables 1 to n the images, so image i belongs to font
		// i.
		fontImages = new Image[fontResourceData.length - 1];
		int offset = 0;
		try {
			for (int i = 0; i < fontImages.length; i++) {
				fontImages[i] = Image.createImage(fontResourceData[i + 1][1], 0,
						fontResourceData[i + 1][1].length);
			}
			// get general fontRes information
			fontCount = fontResourceData[0][1][offset++];
			glyphTable = new byte[fontCount][][];
			charIndex = new byte[fontCount][256];
			glyphMetrics = new byte[fontCount][];
			spaceCode = new byte[fontCount];
			// next get character information; each character is associated with
			// a character code
			for (int i = 0; i < fontCount; i++) {
				glyphMetrics[i] = new byte[5];
				glyphMetrics[i][0] = fontResourceData[0][1][offset++]; // line height
				glyphMetrics[i][1] = fontResourceData[0][1][offset++]; // glyph spacing

				int glyphTableLen = fontResourceData[0][1][offset++];
				glyphTable[i] = new byte[glyphTableLen][3];

				byte[] glyphCodeTableTemp = new byte[glyphTableLen];

				for (int j = 0; j < glyphTableLen; j++) {
					glyphTable[i][j][0] = fontResourceData[0][1][offset++]; // X pixel coordinate 0-256
					glyphTable[i][j][1] = fontResourceData[0][1][offset++]; // Y pixel coordinate 0-256
					glyphTable[i][j][2] = fontResourceData[0][1][offset++]; // size [width:height] 4:4 bits
					glyphCodeTableTemp[j] = fontResourceData[0][1][offset++]; // character code 0-256
				}

				// map each character code to the index of its glyph
				for (int j = 0; j < charIndex[i].length; j++) {
					charIndex[i][j] = -1;
				} // clear the mapping
				for (byte j = 0; j < glyphTableLen; j++) {
					charIndex[i][glyphCodeTableTemp[j] & 0xFF] = j; // the glyph for this character code
					if (glyphCodeTableTemp[j] == 0x20) {
						spaceCode[i] = j; // remember the space glyph
					}
					if ((glyphCodeTableTemp[j] & 0xFF) > 0x40
							&& (glyphCodeTableTemp[j] & 0xFF) < 0x5B) {
						// A dedicated lowercase glyph listed later in the table overwrites this
						// slot.
						charIndex[i][(glyphCodeTableTemp[j] & 0xFF) + 32] = j; // lowercase uses the uppercase glyph
					}
				}
			}
		} catch (Exception e) {
		}

		setCharIndex(charIndex);
	}

	private static final byte[][] splitLines(byte[] array, byte index) {
		byte[][] lines = null;
		StringBuffer sb = null;
		Vector tempIncomingLines = null;
		try {
			tempIncomingLines = new Vector();
			sb = new StringBuffer();
			for (int i = 0; i < array.length; i++) {
				// A line ends only at a CR LF pair, which is dropped; a CR or LF on its own stays
				// in the text, and bytes after the last pair form no line.
				if ((array[i] & 0xFF) == 0x0D
						&& (array[i + 1] & 0xFF) == 0x0A) {
					tempIncomingLines.addElement(sb.toString());
					sb.setLength(0);
					i++; // skip
				} else {
					sb.append((char) (array[i] & 0xFF));
				}
			}
			lines = new byte[tempIncomingLines.size()][];
			for (int i = 0; i < lines.length; i++) {
				lines[i] = encodeText(index, ((String) tempIncomingLines
						.elementAt(i)).getBytes());
			}
		} catch (Exception ex) {
		}
		return lines;
	}

	public static final void setCharIndex(byte[][] index) {
		charIndex = index;
	}

	public static final byte[] encodeText(byte fontIndex, byte[] text) {
		if (text == null) {
			return null;
		}
		byte[] codedLine = new byte[text.length];
		for (int i = 0; i < text.length; i++) {
			// Backslash passes through unmapped so wrapText can break lines on it.
			if (text[i] == '\\') {
				codedLine[i] = text[i];
			} else {
				codedLine[i] = charIndex[fontIndex][text[i] & 0xFF];
			}
		}
		return codedLine;
	}

	public static final int drawWrappedText(Graphics g, byte fontIndex,
			int linesIndex, int gX, int gY, byte align) {
		byte[][] lines = null;
		// An alert text for the current font set replaces the table line; it is encoded with
		// fontIndex, not fontSet.
		if (GameScreen.alertTexts[fontSet] != null) {
			lines = wrapText(
					fontIndex,
					encodeText(fontIndex,
							GameScreen.alertTexts[fontSet].getBytes()),
					GameScreen.screenWidth - 10);
		} else {
			lines = wrapText(fontIndex, lines2[linesIndex],
					GameScreen.screenWidth - 10);
		}
		int len = 0;
		// Returns the number of lines drawn, each one font line height below the last.
		for (int i = 0, lineY = gY; i < lines.length; i++) {
			drawLine(g, fontIndex, 0, lines[i], gX, lineY, align);
			lineY += getLineHeight(fontIndex);
			len++;
		}
		return len;
	}

	public static final int drawLinesByFont(Graphics g, byte fontIndex,
			int lineIndex, int gX, int gY, byte align) {
		// Any fontIndex other than 0 or 1 reads lines2.
		if (fontIndex == 0) {
			return drawLine(g, fontIndex, 0, lines0[lineIndex], gX, gY, align);
		} else if (fontIndex == 1) {
			return drawLine(g, fontIndex, 0, lines1[lineIndex], gX, gY, align);
		} else {
			return drawLine(g, fontIndex, 0, lines2[lineIndex], gX, gY, align);
		}
	}

	public static final int drawLine(Graphics g, byte fontIndex,
			int numInLinesOfIndex, byte[] line, int gX, int gY, byte align) {
		return drawGlyphRun(g, fontIndex, numInLinesOfIndex, line, gX, gY,
				align, 0, 0, GameScreen.screenWidth,
				GameScreen.screenHeight);
	}

	public static final int drawLineInRange(Graphics g, byte fontIndex,
			int lineIndex, int gX, int gY, byte align, int leftX,
			int topY, int rightX, int bottomY) {
		if (fontIndex == 0) {
			return drawGlyphRun(g, fontIndex, 0, lines0[lineIndex], gX, gY,
					align, leftX, topY, rightX, bottomY);
		} else if (fontIndex == 1) {
			return drawGlyphRun(g, fontIndex, 0, lines1[lineIndex], gX, gY,
					align, leftX, topY, rightX, bottomY);
		} else {
			return drawGlyphRun(g, fontIndex, 0, lines2[lineIndex], gX, gY,
					align, leftX, topY, rightX, bottomY);
		}
	}

	public static final void setPageFromLines(int lineIndex,
			int wrapWidth, int pageHeight, byte fontIndex) {
		// lineIndex selects a line of the font's table. A page height of 120 with 12 px lines
		// gives 10 lines per page.
		pagedLines = wrapLinesAt(fontIndex, lineIndex, wrapWidth);
		linesPerPage = pageHeight / getLineHeight(fontIndex);
		pageStart = 0;
		hasPrevPage = hasNextPage = false; // not ready till drawPage is called
		// at least once
	}

	public static final void setPageFromText(byte[] text, int wrapWidth,
			int pageHeight, byte fontIndex) {
		pagedLines = wrapText(fontIndex, text, wrapWidth);
		linesPerPage = pageHeight / getLineHeight(fontIndex);
		pageStart = 0;
		hasPrevPage = hasNextPage = false; // not ready till drawPage is called
		// at least once
	}

	/**
	 * Draws the current page (linesPerPage lines from pagedLines[ pageStart ]
	 * onwards) and recalculates hasPrevPage & hasNextPage.
	 */
	public static final void drawPage(Graphics g, int gX, int gY, byte fontIndex, byte align) {
		int lineHeight = getLineHeight(fontIndex);
		for (int i = pageStart, lineCount = 0; i < pagedLines.length
				&& lineCount != linesPerPage; i++, lineCount++) {
			drawLine(g, fontIndex, 0, pagedLines[i], gX, gY + (i - pageStart)
					* lineHeight, align);
		}

		hasPrevPage = pageStart != 0;
		// The flags describe the page last drawn, so read them only after drawPage.
		hasNextPage = pageStart + linesPerPage < pagedLines.length;
	}

	/**
	 * Turns the page.
	 * 
	 * @param page
	 *            0 for the previous page, 1 for the next page.
	 */
	public static final void turnPage(byte page) {
		switch (page) {
		case 0:
			// pageStart moves in whole pages, so it stays a non-negative multiple of linesPerPage.
			if (pageStart != 0) {
				pageStart -= linesPerPage;
			}
			break;
		case 1:
			if (pageStart + linesPerPage < pagedLines.length) {
				pageStart += linesPerPage;
			}
			break;
		}
	}

	public static final int[] bytesToInts(byte[] data) {
		// Little-endian, 4 bytes per int; bytes past the last multiple of 4 are ignored. Bytes
		// 0x2C 0x01 0x00 0x00 give 300.
		int[] ints = new int[data.length >> 2];
		for (int i = 0; i < (data.length >> 2); i++) {
			for (int j = 0; j < 4; j++) {
				ints[i] += (data[i * 4 + j] & 0x000000FF) << j * 8;
			}
		}
		return ints;
	}

	public static final byte[] intsToBytes(int[] ints) {
		byte[] data = new byte[ints.length * 4];
		for (int i = 0; i < ints.length; i++) {
			for (int j = 0; j < 4; j++) {
				// Inverse of bytesToInts: 300 gives 0x2C 0x01 0x00 0x00.
				data[i * 4 + j] = (byte) ((ints[i] >> j * 8) & 0x000000FF);
			}
		}
		return data;
	}

	/**
	 * Draws a line of glyph codes, clipping the glyphs to the vertical range
	 * topY..bottomY. An align of 1 centers the line on gX, 2 right-aligns it.
	 * 
	 * @return The width of the line.
	 */
	public static final int drawGlyphRun(Graphics g, byte fontIndex, int numInLinesOfIndex, byte[] line, int gX, int gY, byte align, int leftX, int topY, int rightX, int bottomY ) {
		int lineWidth = measureText(line, fontIndex);
		
		if (align == 1) {
			gX -= (lineWidth >> 1);
		} else if (align == 2) {
			gX -= lineWidth;
		}
		
		for (int i = 0; i < line.length; i++) {
			// -1 codes are skipped without advancing x.
			if (line[i] == -1) {
				continue;
			}
			// The whole font image is drawn shifted by the glyph's position in it, and the clip
			// leaves only this glyph visible. A glyph at image x 40 drawn at gX 100 places the
			// image at 60.
			int graphicXOffset = (glyphTable[fontIndex][line[i]][0] & 0xFF);
			int graphicYOffset = (glyphTable[fontIndex][line[i]][1] & 0xFF);
			// A size byte of 0x57 gives width 5 and height 7.
			int clipWidth = (glyphTable[fontIndex][line[i]][2] & 0xF0) >> 4;
			int clipHeight = glyphTable[fontIndex][line[i]][2] & 0x0F;
			
			// The range tests use the font line height, while the clip sizes use the glyph height.
			if (gY < topY && gY + glyphMetrics[fontIndex][0] > topY) {// glyph cut at the top
				SoundCanvas.setClipRegion(g, gX, gY + (topY - gY), clipWidth, (clipHeight- (topY - gY)));
				g.drawImage(fontImages[fontIndex], gX - graphicXOffset,
						gY - graphicYOffset, Graphics.TOP | Graphics.LEFT);
			} else if (gY >= topY && gY + glyphMetrics[fontIndex][0] <= bottomY) {// whole glyph inside the range
				SoundCanvas.setClipRegion(g, gX, gY, clipWidth, clipHeight);
				g.drawImage(fontImages[fontIndex], gX - graphicXOffset,
						gY - graphicYOffset, Graphics.TOP | Graphics.LEFT);
			} else if (gY < bottomY && gY + glyphMetrics[fontIndex][0] > bottomY) {// glyph cut at the bottom
				SoundCanvas.setClipRegion(g, gX, gY, clipWidth, (clipHeight - (gY + glyphMetrics[fontIndex][0] - bottomY)));
				g.drawImage(fontImages[fontIndex], gX - graphicXOffset,
						gY - graphicYOffset, Graphics.TOP | Graphics.LEFT);
			} 

			// Glyphs outside the range still advance x, so the rest of the line keeps its place.
			gX += clipWidth + glyphMetrics[fontIndex][1];
		}
		// Without this reset, later drawing would stay clipped to the last glyph.
		SoundCanvas.resetClip(g);
		return (lineWidth);
	}

	public static final int measureLineAt(int lineIndex, byte fontIndex) {
		if (fontIndex == 0) {
			return measureText(lines0[lineIndex], fontIndex);
		} else if (fontIndex == 1) {
			return measureText(lines1[lineIndex], fontIndex);
		} else {
			return measureText(lines2[lineIndex], fontIndex);
		}
	}

	public static final int measureText(byte[] array, byte fontIndex) {
		int lineWidth = 0;
		for (int i = 0; i < array.length; i++) {
			try {
				if (array[i] == -1) {
					continue;
				}
				// Each glyph adds its width plus the font spacing, trailing spacing included:
				// three 5-pixel glyphs with spacing 1 give 18. A code that throws adds nothing.
				lineWidth += ((glyphTable[fontIndex][array[i]][2] & 0xF0) >> 4)
						+ glyphMetrics[fontIndex][1];
			} catch (Exception ex) {
			}
		}
		return lineWidth;
	}

	public static final int getLineHeight(byte fontIndex) {
		// A font that is not loaded reports height 0.
		return (fontIndex < glyphMetrics.length ? glyphMetrics[fontIndex][0]
				: 0);
	}

	public static final byte[][] wrapLinesAt(byte fontIndex, int lineIndex,
			int maxWidth) {
		if (fontIndex == 0) {
			return wrapText(fontIndex, lines0[lineIndex], maxWidth);
		} else if (fontIndex == 1) {
			return wrapText(fontIndex, lines1[lineIndex], maxWidth);
		} else {
			// should be 2 (lines2[])
			return wrapText(fontIndex, lines2[lineIndex], maxWidth);
		}
	}

	/**
	 * Splits a line of glyph codes into lines no wider than maxWidth,
	 * breaking at spaces and at '\\' marks. The first pass counts the lines,
	 * the second fills them.
	 */
	public static final byte[][] wrapText(byte fontIndex, byte[] line,
			int maxWidth) {
		byte[][] splitLines = null;
		int textLineWidth = 0;
		try {
			// Both passes share the cut logic, and the array sized in pass 0 only fits if pass 1
			// cuts at the same places.
			for (int pass = 0; pass < 2; pass++) {
				int lastCut = 0;
				int lineCount = 0;
				for (int i = 0; i < line.length; i++) {
					if (line[i] != -1) {
						if (line[i] != '\\') {
							textLineWidth += ((glyphTable[fontIndex][line[i]][2] & 0xF0) >> 4)
									+ glyphMetrics[fontIndex][1];
						}
					}
					// A cut happens when the width passes maxWidth, at a backslash, or at the last
					// byte.
					if (textLineWidth > maxWidth || line[i] == '\\'
							|| i == line.length - 1) {
						boolean skipFoundSpace = true;
						int cutEnd;
						if (line[i] == '\\') {
							// The backslash is left out of both lines, since lastCut moves past
							// it.
							cutEnd = i;
						} else if (i == line.length - 1) {
							cutEnd = i + 1;
						} else {
							// break at the last space after the previous cut
							cutEnd = i - 1;
							int lastSpaceIdx;
							for (lastSpaceIdx = cutEnd; lastSpaceIdx > lastCut
									&& line[lastSpaceIdx] != spaceCode[fontIndex]; lastSpaceIdx--) {
							}
							if (lastSpaceIdx != lastCut) {
								cutEnd = lastSpaceIdx;
							}
							// With no space to break at, the next line starts at cutEnd and no
							// byte is dropped.
							if (line[lastSpaceIdx] != spaceCode[fontIndex]) {
								skipFoundSpace = false;
							}
						}

						if (pass == 1) {
							splitLines[lineCount] = new byte[cutEnd
									- lastCut];
							for (int j = lastCut; j < cutEnd; j++) {
								// A -1 code stays -1, so the unmapped byte is skipped when drawn.
								if (line[j] != '\\') {
									splitLines[lineCount][j - lastCut] = line[j];
								}
							}
						}
						lineCount++;
						textLineWidth = 0;
						if (skipFoundSpace) {
							lastCut = cutEnd + 1;
						} else {
							lastCut = cutEnd;
						}
						// The loop's i++ goes on at lastCut, so its glyph is measured too.
						i = lastCut - 1;
					}
				}
				if (pass == 0) {
					splitLines = new byte[lineCount][];
				}
			}
		} catch (Exception ex) {
		}

		// Any exception returns what was built so far, which is null if it occurs in the first
		// pass.
		return splitLines;
	}

	public static final byte[] loadRecord(int slot) {
		byte[] data = null;
		try {
			// Each slot is its own store "s" + slot with a single record at ID 1; a missing store
			// returns null.
			RecordStore rs = RecordStore.openRecordStore("s" + slot, false);
			data = rs.getRecord(1);
			rs.closeRecordStore();
		} catch (Exception ex) {
			// can't load file
		}
		return data;
	}

	public static final void saveRecord(byte[] data, int slot) {
		RecordStore rs = null;
		try {
			// setRecord replaces the record at ID 1, which loadRecord reads, so the old save stays
			// until the new one is written; a new store gets ID 1 from addRecord.
			rs = RecordStore.openRecordStore("s" + slot, true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
		} catch (Exception e) {
		}
		try {
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static final int fixedDivide(int number, int divisor) {
		// Both values are 8.8 fixed point; shifting by 16 then 8 keeps 8 fractional bits. 512
		// (2.0) / 256 (1.0) gives 33554432 / 256 = 131072, then >> 8 gives 512. A zero divisor
		// throws ArithmeticException.
		return (int) ((((long) number << 16) / divisor) >> 8);
	}

	public static final int fixedMultiply(int number, int multi) {
		// 768 (3.0) * 512 (2.0) = 393216, and >> 8 gives 1536 (6.0). The long product keeps large
		// values from overflowing before the shift.
		return (int) (((long) number * multi) >> 8);
	}

	public static final int fixedSqrt(int number) { // Newton iteration on
		// 8.8 fixed-point values
		final int FIXED_ONE = 2 << 7;
		// FIXED_ONE is 256, i.e. 1.0, so the first guess is (number + 1.0) / 2. For 1024 (4.0)
		// it starts at 640 and moves toward 512 (2.0); eight fixed steps bound the cost.
		int square = (number + FIXED_ONE) >> 1;
		for (int i = 0; i < 8; i++) {
			int divide = fixedDivide(number, square);
			square = (square + divide) >> 1;
		}
		return square;
	}
}
