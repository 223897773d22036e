/*
 * Builds display nodes in the shared currentShorts heap and keeps their layout up to date. Each
 * create method writes its fields at writePos and then hands the field count (7, 10, 14 or 16) to
 * makeHandle. Text boxes keep a box in fields 6–9 and laid-out bounds in fields 0–3, which
 * updateSprite recomputes when the text id changes. Labels, glyphs and numbers are measured in
 * their selected font and placed through Canvas.setBounds, where align 1 centres and align 8
 * right-aligns. Setters that change layout set bit 0x4000 in field 4, and drawSprite draws the
 * text node at writePos clipped to its box.
 */
package unnamed;

public final class SpriteOps extends GameState {
	private static int lastIndex;

	public static void resetLast(int ignored) {
		lastIndex = lastIndex;
	}

	/**
	 * Fields 5, 10 and 11 hold font, line height and align. Field 12 starts at -32768, meaning no
	 * text, so updateSprite treats any other textId as new and has no old text to release.
	 */
	public static int createSprite(int left, int top, int width, int maxHeight, int font, int lineHeight, int align, int textId) {
		currentShorts[writePos + 4] = -32752;
		currentShorts[writePos + 5] = (short)font;
		currentShorts[writePos + 10] = (short)lineHeight;
		currentShorts[writePos + 11] = (short)align;
		currentShorts[writePos + 12] = -32768;
		currentShorts[writePos + 13] = 0;
		setSpriteRect(writePos, textId, left, top, width, maxHeight);
		return makeHandle(14);
	}

	public static int centerSprite(int sprite) {
		// The shift applies to the whole sum, giving half the unused box height. For example, top
		// 10, box height 60 and bottom 40 give (10+60-40)>>1 = 15, so the node moves down 15 and
		// its box shrinks by 15.
		int offset = currentShorts[sprite + 1] + currentShorts[sprite + 9] - currentShorts[sprite + 3] >> 1;
		Canvas.shiftSprite(currentShorts, sprite, 0, offset);
		currentShorts[sprite + 7] += offset;
		currentShorts[sprite + 9] -= offset;
		return sprite;
	}

	public static int setSpriteRect(int sprite, int textId, int left, int top, int width, int maxHeight) {
		currentShorts[sprite + 6] = (short)left;
		currentShorts[sprite + 7] = (short)top;
		currentShorts[sprite + 8] = (short)width;
		currentShorts[sprite + 9] = (short)maxHeight;
		return updateSprite(sprite, textId);
	}

	public static int updateSprite(int sprite, int textId) {
		short previous = currentShorts[sprite + 12];
		// 32767 marks the shared text buffer, which is always refreshed
		if (textId == previous && textId != 32767) {
			return sprite;
		}

		// Old text is released only when the sprite actually held some.
		currentShorts[sprite + 12] = (short)textId;
		if (previous != -32768) {
			releaseText(sprite);
		}

		if (textId != -32768) {
			currentShorts[sprite + 4] |= 0x4000;
			TextPrinter.selectFont(currentShorts[sprite + 5]);
			int[] lines;
			if (textId == 32767) {
				// Wrapping uses the box width and '|' as the break character, and lines[0] times
				// the line height gives the text height.
				lines = Geometry.wrapText(TextPrinter.textBuffer, null, currentShorts[sprite + 8], '|');
			} else {
				Geometry.loadText(textId, TextPrinter.scratch);
				lines = Geometry.wrapText(TextPrinter.scratch, null, currentShorts[sprite + 8], '|');
			}

			// Height is capped at the box height, so 3 lines of 12 in a 30-high box give 30.
			int height = Math.min(lines[0] * currentShorts[sprite + 10], currentShorts[sprite + 9]);
			short top = currentShorts[sprite + 7];
			int width = currentShorts[sprite + 8];
			int left = currentShorts[sprite + 6];
			int textWidth;
			// Text narrower than the box is shifted by align and its width shrunk to fit, so width
			// 100, text 60 and align 1 add 20 to left. Wider text keeps the box width.
			if ((textWidth = TextPrinter.getTextWidth(textId)) <= width) {
				switch(currentShorts[sprite + 11]) {
				case 1:
					left += width - textWidth >> 1;
					break;
				case 8:
					left += width - textWidth;
					break;
				default:
					break;
				}

				width = textWidth;
			}

			// Bounds are stored as left, top, right and bottom.
			currentShorts[sprite] = (short)left;
			currentShorts[sprite + 1] = (short)top;
			currentShorts[sprite + 2] = (short)(left + width);
			currentShorts[sprite + 3] = (short)(top + height);
		}

		return sprite;
	}

	public static void drawSprite() {
		short textId;
		if ((textId = currentShorts[writePos + 12]) == -32768) {
			return;
		}

		short left = currentShorts[writePos + 6];
		short top = currentShorts[writePos + 7];
		short width = currentShorts[writePos + 8];
		short height = currentShorts[writePos + 9];
		// clip to the sprite box inside the current clip
		Canvas.intersectRects(Canvas.makeRect(Canvas.rectA, left, top, width, height),
				Canvas.makeRect(Canvas.rectB, Canvas.graphics.getClipX(), Canvas.graphics.getClipY(), Canvas.graphics.getClipWidth(), Canvas.graphics.getClipHeight()));
		// After the intersection, rectA holds edges, so the widths come from subtracting them.
		Canvas.graphics.setClip(Canvas.rectA[0], Canvas.rectA[1], Canvas.rectA[2] - Canvas.rectA[0], Canvas.rectA[3] - Canvas.rectA[1]);
		TextPrinter.selectFont(currentShorts[writePos + 5]);
		// Text is drawn raised by field 13.
		TextPrinter.drawText(textId, left, top - currentShorts[writePos + 13], width, currentShorts[writePos + 11], currentShorts[writePos + 10]);
	}

	public static int createLabel(int right, int top, int value, int ignored) {
		currentShorts[writePos + 4] = 17;
		currentShorts[writePos + 5] = 1;
		// not value, so setLabelText lays the new label out whatever the slot held before
		currentShorts[writePos + 6] = (short)~value;
		setLabelText(writePos, value, right, top);
		return makeHandle(7);
	}

	public static int setLabelText(int sprite, int value, int right, int top) {
		// Relayout is skipped when value, right edge and top all match.
		if (currentShorts[sprite + 6] == value && currentShorts[sprite + 2] == right && currentShorts[sprite + 1] == top) {
			return sprite;
		}

		currentShorts[sprite + 6] = (short)value;
		currentShorts[sprite + 4] |= 0x4000;
		releaseText(sprite);
		TextPrinter.selectFont(currentShorts[sprite + 5]);
		int textWidth = TextPrinter.measureTime(value);
		// Labels are right-aligned, with the left edge at right minus the measured width.
		Canvas.setBounds(currentShorts, sprite, right - textWidth, top, textWidth, TextPrinter.lineHeight);
		return sprite;
	}

	public static short createTextSprite(int x, int y, int glyph, int font) {
		currentShorts[writePos + 4] = 18;
		currentShorts[writePos + 5] = (short)font;
		currentShorts[writePos + 6] = (short)glyph;
		TextPrinter.selectFont(font);
		Canvas.setBounds(currentShorts, writePos, x, y, TextPrinter.measureChar((char)glyph), TextPrinter.lineHeight);
		return makeHandle(7);
	}

	public static short createIconSprite(int glyph, int font) {
		// The node gets no bounds here and keeps bit 0x2000 until alignSprite places it.
		currentShorts[writePos + 4] = 8210;
		currentShorts[writePos + 5] = (short)font;
		currentShorts[writePos + 6] = (short)glyph;
		return makeHandle(7);
	}

	public static void alignSprite(int sprite, int x, int y, int align) {
		// Bit 0x2000 is cleared and 0x4000 set before the node is placed.
		currentShorts[sprite + 4] = (short)(currentShorts[sprite + 4] & ~0x2000 | 0x4000);
		TextPrinter.selectFont(currentShorts[sprite + 5]);
		int glyphWidth = TextPrinter.measureChar((char)currentShorts[sprite + 6]);
		// With align 1, a glyph 10 wide at x 50 starts at 45; with align 8 it ends at x.
		switch(align) {
		case 1:
			x -= glyphWidth >> 1;
			break;
		case 8:
			x -= glyphWidth;
			break;
		default:
			break;
		}

		Canvas.setBounds(currentShorts, sprite, x, y, glyphWidth, TextPrinter.lineHeight);
	}

	public static short createGauge(int x, int y, int font) {
		currentShorts[writePos + 4] = 8211;
		currentShorts[writePos + 5] = (short)font;
		currentShorts[writePos + 7] = (short)x;
		currentShorts[writePos + 8] = (short)y;
		// -32768 until setNumber sets the first value
		currentShorts[writePos + 6] = -32768;
		return makeHandle(10);
	}

	public static int setNumber(int sprite, int value, int align) {
		// Clears bit 0x2000, which createGauge set, and sets 0x4000.
		currentShorts[sprite + 4] = (short)(currentShorts[sprite + 4] & ~0x2000 | 0x4000);
		currentShorts[sprite + 6] = (short)value;
		currentShorts[sprite + 9] = (short)align;
		TextPrinter.selectFont(currentShorts[sprite + 5]);
		short x = currentShorts[sprite + 7];
		short y = currentShorts[sprite + 8];
		int numberWidth = TextPrinter.measureInt(value);
		switch(align) {
		case 1:
			x -= numberWidth >> 1;
			break;
		case 8:
			x -= numberWidth;
			break;
		default:
			break;
		}

		Canvas.setBounds(currentShorts, sprite, x, y, numberWidth, TextPrinter.lineHeight);
		return sprite;
	}

	public static short createWindow(int left, int top, int width, int maxHeight, int font, int lineHeight, int align, int textId) {
		// The window is laid out as a text sprite; its returned handle becomes the write position
		// and its type field is overwritten to 20.
		writePos = (short)createSprite(left, top, width, maxHeight, font, lineHeight, align, textId);
		itemCount--;
		currentShorts[writePos + 4] = 20;
		// Field 14 starts at -1, the value hasSlidOut checks for.
		currentShorts[writePos + 14] = -1;
		return makeHandle(16);
	}

	public static void setSlideOffset(int sprite, int offset) {
		// Both offset fields start equal, and bit 0x8000 is set in field 4.
		currentShorts[sprite + 14] = (short)offset;
		currentShorts[sprite + 15] = (short)offset;
		currentShorts[sprite + 4] |= 0x8000;
	}

	public static boolean hasSlidOut(int sprite) {
		// setSlideOffset writes one value to both fields, so this is false right after it; it
		// turns true only once field 14 is -1 and field 15 has dropped below -500
		if (currentShorts[sprite + 15] < -500 && currentShorts[sprite + 14] == -1) {
			return true;
		}

		return false;
	}

	public static short setScrollText(int sprite, int textId) {
		// Field 13 gets the text width only when there is text. Field 10 starts 10 past the box
		// width, so width 100 gives 110.
		currentShorts[sprite + 12] = (short)textId;
		if (textId != -32768) {
			TextPrinter.selectFont(currentShorts[sprite + 5]);
			currentShorts[sprite + 13] = (short)TextPrinter.getTextWidth(textId);
		}

		currentShorts[sprite + 10] = (short)(currentShorts[sprite + 8] + 10);
		currentShorts[sprite + 11] = 0;
		return (short)sprite;
	}
}
