/*
 * Renders text either from a glyph atlas image or through a platform Font, chosen once by whether
 * the constructor receives an image. In atlas mode the constructor reads glyph metrics from the
 * stream into parallel arrays and records each character's array index in an open-addressed hash
 * table. glyphIndex looks characters up in that table, and stringWidth and drawString use the
 * index to read advance, atlas position, height and ascent. Without an image, width, height and
 * drawing delegate to the Font, adding a one-pixel outline in shadowColor unless it is -1.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	Image glyphImage;
	Font systemFont;
	byte[] advance;
	boolean hasShadow;
	int spacing;
	private int color;
	private int shadowColor;
	private int ascent;
	private int descent;
	private byte[] glyphX;
	private short[] glyphY;
	private byte[] glyphHeight;
	private byte[] glyphAscent;
	/**
	 * Each nonzero entry packs a character in the high 16 bits and its glyph index in the low 16,
	 * and zero marks an empty slot; the length is a power of two so lookups can mask the probe
	 * position.
	 */
	private int[] charTable;

	public BitmapFont(Image image, DataInputStream stream, Font font, int color, int shadowColor)
			throws IOException {
		if (image != null) {
			glyphImage = image;
			int count = stream.readShort();
			spacing = stream.readByte();
			ascent = stream.readByte();
			descent = stream.readByte();
			int size;
			// Grows the table to the smallest power of two not below count*4/3, which keeps it at
			// most three-quarters full; for 96 glyphs, (96*4)/3 = 128, so size ends at 128.
			for (size = 1; size < (count << 2) / 3; size <<= 1)
				;
			charTable = new int[size];
			glyphX = new byte[count];
			glyphY = new short[count];
			advance = new byte[count];
			glyphHeight = new byte[count];
			glyphAscent = new byte[count];

			// The stream holds runs, each a byte length followed by a starting character;
			// consecutive characters in a run take descending indices counting down from count-1,
			// so the last run read fills index 0.
			while (count > 0) {
				int run = stream.read();
				char ch = stream.readChar();
				while (run-- > 0) {
					int index = --count;
					glyphX[index] = stream.readByte();
					glyphY[index] = stream.readShort();
					advance[index] = stream.readByte();
					glyphHeight[index] = stream.readByte();
					glyphAscent[index] = stream.readByte();
					insert(ch, (short) index);
					ch++;
				}
			}
		} else {
			systemFont = font;
			this.color = color;
			this.shadowColor = shadowColor;
			hasShadow = shadowColor != -1;
		}
	}

	/**
	 * Falls back to the space glyph for characters the font lacks, and returns -1 if space is also
	 * missing.
	 */
	final int glyphIndex(char ch) {
		int idx;
		if ((idx = find(ch)) == -1) {
			idx = find(' ');
		}
		return idx;
	}

	public final int stringWidth(String string) {
		if (glyphImage != null) {
			int i = 0;
			for (int j = 0; j < string.length(); j++) {
				int idx = glyphIndex(string.charAt(j));
				i += advance[idx] + spacing;
			}
			// Each character adds its trailing spacing, and a negative spacing is added back once
			// so the last glyph is not trimmed; two glyphs of advance 5 with spacing -1 give
			// (5-1)*2 = 8, then 8+1 = 9.
			if (spacing < 0) {
				i -= spacing;
			}
			return i;
		}
		// The 2 extra pixels cover the one-pixel shadow that drawString adds on each side.
		return systemFont.stringWidth(string) + (hasShadow ? 2 : 0);
	}

	public final int getHeight() {
		if (glyphImage != null) {
			return ascent + descent;
		}
		return systemFont.getHeight() + (hasShadow ? 2 : 0);
	}

	public final void drawString(Graphics graphics, String string, int x, int y, int anchor) {
		if (glyphImage != null) {
			if ((anchor & Graphics.HCENTER) != 0) {
				x -= stringWidth(string) >> 1;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				x -= stringWidth(string);
			}
			// y becomes the baseline: a TOP anchor moves it down by the ascent, and BOTTOM moves
			// it up by the descent.
			if ((anchor & Graphics.TOP) != 0) {
				y += ascent;
			} else if ((anchor & Graphics.BOTTOM) != 0) {
				y -= descent;
			}
			// VCENTER is not handled in atlas mode, so the call draws nothing.
			if ((anchor & Graphics.VCENTER) != 0) {
				return;
			}

			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();

			for (int j = 0; j < string.length(); j++) {
				char ch = string.charAt(j);
				int idx = glyphIndex(ch);
				byte adv = advance[idx];
				if (ch != ' ') {
					byte asc = glyphAscent[idx];
					byte h = glyphHeight[idx];
					int clipRight = clipX + clipWidth;
					int clipBottom = clipY + clipHeight;
					// The clip is the intersection of the caller's clip with this glyph's cell,
					// which runs from x to x+advance and from baseline-ascent down by the glyph
					// height; the max calls keep width and height at zero rather than negative
					// when the two do not overlap.
					int left = Math.max(clipX, x);
					int top = Math.max(clipY, y - asc);
					int right = Math.min(clipRight, x + adv);
					int bottom = Math.min(clipBottom, y - asc + h);
					int clipW = Math.max(left, right) - left;
					int clipH = Math.max(top, bottom) - top;
					graphics.setClip(left, top, clipW, clipH);

					// The whole atlas is drawn shifted so that the glyph's atlas position, with X
					// read as an unsigned byte, lands at the cell's top-left, and the clip hides
					// everything else.
					int dx = x - (glyphX[idx] & 0xFF);
					int dy = y - glyphY[idx] - asc;
					graphics.drawImage(glyphImage, dx, dy, Graphics.TOP | Graphics.LEFT);
				}
				x += adv + spacing;
			}

			// Restores the clip that was replaced for each glyph.
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			return;
		}
		graphics.setFont(systemFont);
		int oldColor = graphics.getColor();
		if (hasShadow) {
			// Moves the text one pixel inward from the anchored edge so the outline stays inside
			// the box implied by the extra 2 pixels of width and height.
			if ((anchor & Graphics.LEFT) != 0) {
				x++;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				x--;
			}
			if ((anchor & Graphics.TOP) != 0) {
				y++;
			} else if ((anchor & Graphics.BOTTOM) != 0) {
				y--;
			}
			// Four copies offset one pixel up, left, right and down form the outline before the
			// main text is drawn over them.
			graphics.setColor(shadowColor);
			graphics.drawString(string, x, y - 1, anchor);
			graphics.drawString(string, x - 1, y, anchor);
			graphics.drawString(string, x + 1, y, anchor);
			graphics.drawString(string, x, y + 1, anchor);
		}
		graphics.setColor(color);
		graphics.drawString(string, x, y, anchor);
		graphics.setColor(oldColor);
	}

	private void insert(char ch, short value) {
		int slot = hash(ch);
		for (int i = 0; i < charTable.length; i++) {
			// Linear probing: the slot is masked into range, which also turns a negative
			// overflowed hash into a valid index, and the loop gives up after one pass over the
			// table.
			if (charTable[slot & charTable.length - 1] == 0) {
				charTable[slot & charTable.length - 1] = ch << 16 | value & 0xFFFF;
				return;
			}
			slot++;
		}
	}

	private int find(char ch) {
		int slot = hash(ch);
		int i = 0;
		for (;;) {
			if (i >= charTable.length) {
				return -1;
			}
			int entry;
			// The search stops at the first empty slot, since insert would have placed the
			// character there.
			if ((entry = charTable[slot & charTable.length - 1]) != 0) {
				if (entry >>> 16 == ch) {
					return entry & 0xFFFF;
				}
				slot++;
				i++;
				continue;
			}
			return -1;
		}
	}

	private static int hash(char ch) {
		return (ch + 0x1234) * (ch + 0x4321);
	}
}
