/*
 * Builds and runs the menu screens on the currentShorts and currentBytes heap inherited from
 * GameState. buildTable must run before any screen. It stores each menu's entry offset and enable
 * mask from heap[117] on, and records the table's end in heap[46], where every screen builder
 * restarts writePos. showMainMenu creates the five list rows, the cursor, the arrows and the
 * dialogs; refreshSelection fills the rows from the top frame of a menu stack rooted at heap[61],
 * and updateCursor places the cursor and hint. handleInput runs once per step, dispatches on
 * state, pushes and pops menu frames, and opens the statistics, graph and text screens, which
 * return to the list through showMainMenu, while pageIndex and seriesIndex persist between
 * redraws.
 */
package unnamed;

import java.io.IOException;

/**
 * Draws the menu, statistics, graph and text screens and handles their keys. GameState.state picks
 * the screen: 0 is the menu list, 1 the statistics pages, 2 the graph pages, and 3 to 10 the text
 * boards, dialogs and the language change.
 */
public class GameMenu extends GameState
{

    private static int tick;

    /** Data series shown on the graph page (0..3). */
    private static byte seriesIndex = 0;
 
    /** Node id of the menu selection cursor. */
    private static int cursorId;
    
    /** Page shown on the statistics and graph screens (8 is the totals page). */
    private static byte pageIndex;
	
	public static void syncTick(int t)
	{
		tick = tick;
	}

	/**
	 * Builds the menu table: each menu takes two shorts at heap[117 + 2 * id],
	 * the offset of its first entry in bytes and a mask of its enabled entries.
	 */
	public static void buildTable() throws IOException
	{
		// The first block is read into currentBytes at offset 0, and the offset returned is where
		// menu 0's entry bytes begin; each later read likewise returns the start of the next menu.
		short next = Canvas.readBytes(currentBytes, 0, Canvas.readValue());
		writePos = 117;
		int count = Canvas.readValue();
		for (int i = 0; i < count; i++)
		{
			// A menu's entry count is later taken as the next menu's start minus its own, so
			// starts must be written in id order.
			currentShorts[writePos++] = next;
			short mask = -1;
			// Menu 6 holds two pairs of alternatives and keeps one of each pair enabled: sound on
			// clears bit 1 (entry 0 stays), sound off clears bit 0; vibrate on clears bit 3, off
			// clears bit 2. Example: sound on and vibrate off give ~2 & ~4, leaving entries 0, 3
			// and 4 onward.
			if (i == 6)
			{
				mask = (short)(~(1 << (GameMain.soundPlayer.soundEnabled ? 1 : 0)) & ~(1 << (GameMain.soundPlayer.vibrateEnabled ? 3 : 2)));
				// Entry 4 of menu 6 is disabled when there is at most one language to pick.
				if (Geometry.languageNames.length < 2)
					mask = (short)(mask & ~(1 << 4));
			}
			else if (i == 0 && GameMain.moreGameMode == 0)
				mask = -257;
			// -257 is ~256, so when moreGameMode is 0 entry 8 is the one disabled entry of menu 0.
			currentShorts[writePos++] = mask;
			next = Canvas.readBytes(currentBytes, next, Canvas.readValue());
		}
		// One extra menu follows, id == count, listing the languages. Its entry bytes are
		// -1, -2, ... (entry i is -i - 1) so they can't clash with real entry ids.
		currentShorts[writePos++] = next;
		currentShorts[writePos++] = -1;
		for (int i = 0; i < Geometry.languageNames.length; i++)
			currentBytes[next++] = (byte)(-i - 1);
		// This closing offset lets the language menu compute its entry count the same way as the
		// others.
		currentShorts[writePos++] = next;
		// heap[45] keeps the first byte offset past all entry bytes.
		currentShorts[45] = next;
		// Everything below heap[46] is the menu table. Each screen resets writePos here before building,
		// so screen nodes never overwrite the table.
		currentShorts[46] = writePos;
		// heap[61] is the menu stack pointer; it starts at the root frame in heap[62] on: menu 0,
		// opened from entry 0, item 0 selected, and stored cursor y 67 in heap[66].
		currentShorts[61] = 62;
		currentShorts[62] = 0;
		currentShorts[63] = 0;
		currentShorts[64] = 0;
		currentShorts[66] = 67;
	}

	/**
	 * Lays out one statistics page as buffered TextPrinter text and shows it as a board in state
	 * 1. Pages 0 to 7 read that page's saved record through BitUtil, and page 8 shows totals
	 * across all pages. '|' characters are appended between rows of the text.
	 */
	private static void drawStatsPage(int page)
	{
		// Starting at heap[46] puts this screen's nodes right after the menu table, over whatever
		// screen was built there before.
		writePos = currentShorts[46];
		itemCount = 0;
		// Canvas.graphics points at the screen buffer only while the background is drawn, and is
		// cleared before nodes are built.
		Canvas.graphics = GameState.screenGraphics;
		drawBackground();
		Canvas.graphics = null;
		String language = Geometry.languages[GameMain.language];
		boolean german = language.equals("de");
		boolean spanish = language.startsWith("es");
		TextPrinter.clearBuffer();
		int titleId;
		if (page < 8)
		{
			titleId = page + 55;
			int total = 0;
			// The six counts are 2-byte fields at offsets 0, 2, up to 10 of the page record; a
			// zero sum shows string 160 in place of every detail.
			for (int i = 0; i < 6; i++)
				total += BitUtil.readField(page, i << 1);
			if (total == 0)
			{
				TextPrinter.appendChar('|');
				TextPrinter.appendChar('|');
				TextPrinter.appendChar('|');
				TextPrinter.appendString(160);
			}
			else
			{
				TextPrinter.appendString(146);
				TextPrinter.appendChar(' ');
				TextPrinter.appendString(page + 55);
				// A total of 1 appends string 148 alone; larger totals append the number followed
				// by string 147.
				if (total > 1)
				{
					TextPrinter.appendChar(' ');
					TextPrinter.appendInt(total);
					TextPrinter.appendString(147);
				}
				else
                    TextPrinter.appendString(148);
				TextPrinter.appendChar('|');
				TextPrinter.appendChar('|');
				TextPrinter.appendString(149);
				TextPrinter.appendChar('|');
				for (int i = 0; i < 6; i++)
				{
					int count;
					// Counts of zero are skipped, so only labels with a nonzero count get a row;
					// count i is labelled with string 86 + i.
					if ((count = BitUtil.readField(page, i << 1)) > 0)
					{
						TextPrinter.appendString(i + 86);
						TextPrinter.appendChar(':');
						TextPrinter.appendChar(' ');
						TextPrinter.appendInt(count);
						TextPrinter.appendChar('|');
					}
				}
				TextPrinter.appendChar('|');
				TextPrinter.appendString(150);
				TextPrinter.appendChar('|');
				for (int i = 0; i < 4; i++)
				{
					TextPrinter.appendString(i + 51);
					TextPrinter.appendChar('|');
					// Record i keeps its time at 20 + 2i and its day, month and year bytes at 28 +
					// i, 32 + i and 36 + i; for i = 2 those are 24, 30, 34 and 38.
					int time = BitUtil.readField(page, 20 + (i << 1));
					int day = BitUtil.readByte(page, 28 + i);
					int month = BitUtil.readByte(page, 32 + i);
					int year = BitUtil.readByte(page, 36 + i);
					if (i == 2)
						TextPrinter.appendChar(' ');
					// A zero time means the record is empty and prints string 161.
					if (time > 0)
					{
						// time is stored in tenths of a second
						TextPrinter.appendInt(time / 10);
						// Example: a time of 123 prints "12.3s", or "12,3s" when the language code
						// is "de".
						TextPrinter.appendChar(german ? ',' : '.');
						TextPrinter.appendInt(time % 10);
						TextPrinter.appendChar('s');
						TextPrinter.appendChar(' ');
						TextPrinter.appendChar('-');
						TextPrinter.appendChar(' ');
						TextPrinter.appendInt(day);
						if (german)
                            TextPrinter.appendChar('.');
						TextPrinter.appendChar(' ');
						// The month byte picks string 279 + month, and the year byte is added to
						// 2000, so 9 prints 2009.
						TextPrinter.appendString(month + 279);
						TextPrinter.appendChar(' ');
						// Any language code starting with "es" puts "de " before the year.
						if (spanish)
                            TextPrinter.appendText("de ");
						TextPrinter.appendInt(year + 2000);
					}
					else
                        TextPrinter.appendString(161);
					TextPrinter.appendChar('|');
				}
				int bonus;
				// The byte at 187 is one more than a label index: 1 shows string 86, the same
				// label as count 0, and zero shows nothing.
				if ((bonus = BitUtil.readByte(page, 187)) > 0)
				{
					TextPrinter.appendString(158);
					TextPrinter.appendChar('|');
					TextPrinter.appendString(bonus + 86 - 1);
				}
			}
		}
		else
		{
			titleId = 151;
			TextPrinter.appendString(152);
			TextPrinter.appendChar('|');
			// elapsed is in milliseconds. Example: 3725 s gives 1 hour, (3725 - 3600) / 60 = 2
			// minutes and 3725 - 120 - 3600 = 5 seconds; hours and minutes are left out when zero,
			// seconds are printed even when zero.
			int totalSeconds = (int)(BitUtil.elapsed / 1000L);
			int hours = totalSeconds / 3600;
			int minutes = (totalSeconds - hours * 3600) / 60;
			int seconds = totalSeconds - minutes * 60 - hours * 3600;
			if (hours > 0)
			{
				TextPrinter.appendInt(hours);
				TextPrinter.appendString(157);
				TextPrinter.appendChar(' ');
			}
			if (minutes > 0)
			{
				TextPrinter.appendInt(minutes);
				TextPrinter.appendString(155);
				TextPrinter.appendChar(' ');
			}
			TextPrinter.appendInt(seconds);
			TextPrinter.appendString(156);
			TextPrinter.appendChar('|');
			TextPrinter.appendChar('|');
			TextPrinter.appendString(153);
			TextPrinter.appendChar('|');
			TextPrinter.appendInt(BitUtil.wins);
			TextPrinter.appendChar('|');
			TextPrinter.appendString(154);
			TextPrinter.appendChar('|');
			TextPrinter.appendInt(BitUtil.losses);
			TextPrinter.appendChar('|');
			TextPrinter.appendChar('|');
			// The field at 184 is compared across pages 0 to 7; >= lets the later page win a tie,
			// and the bestValue != 0 test below drops the line when every page holds zero, even
			// though bestPage is then 7.
			int bestValue = 0;
			int bestPage = -1;
			for (int i = 0; i < 8; i++)
			{
				int value;
				if ((value = BitUtil.readField(i, 184)) >= bestValue)
				{
					bestValue = value;
					bestPage = i;
				}
			}
			if (bestPage != -1 && bestValue != 0)
			{
				TextPrinter.appendString(162);
				TextPrinter.appendString(bestPage + 55);
			}
			// The rank line appears only when CalendarGame.bestRank is positive; the number
			// printed comes from BitUtil.counts[9].
			if (CalendarGame.bestRank > 0)
			{
				TextPrinter.appendChar('|');
				TextPrinter.appendString(159);
				TextPrinter.appendChar(' ');
				TextPrinter.appendInt(BitUtil.counts[9]);
				// ordinal suffix text
				int suffixId = 99;
				// The suffix text depends on the last digit: 1, 2 and 3 get 96..98, and every
				// other digit gets 99, as do 11, 12 and 13.
				switch (BitUtil.counts[9] % 100 / 10 == 1 ? 0 : BitUtil.counts[9] % 10)
				{
					case 1:
						suffixId = 96;
						break;
					case 2:
						suffixId = 97;
						break;
					case 3:
						suffixId = 98;
						break;
                    default:
                        break;
				}
				// Examples: 22 has last digit 2 and gets string 97; 112 has tens digit 1, so the
				// switch sees 0 and keeps 99.
				TextPrinter.appendString(suffixId);
			}
		}
		
		// The board title is string page + 55, or 151 on the totals page; the two sprites use
		// frames 67 and 66 at x 65 and 255, the same spots the graph page draws them.
		beginFrame();
		BoardLogic.buildBoard(titleId, 32767, 99, 90);
		SpriteFactory.spawnAt(12, -32768, 67, 65, 26);
		SpriteFactory.spawnAt(12, -32768, 66, 255, 26);
		writePos = currentShorts[46];
	    GameState.finishFrame();
	    // state 1 sends later keys to the page switching in handleInput.
	    state = 1;
	}

	/**
	 * Draws one series of a page as a line chart. The series comes from seriesIndex: ten points plus
	 * a best value and six reference marks.
	 */
	private static void drawGraphPage(int page)
	{
		// Resets the build position to the table end, as on the statistics page.
		writePos = currentShorts[46];
		itemCount = 0;
		Canvas.graphics = GameState.screenGraphics;
		drawBackground();
		// Unlike the statistics page, Canvas.graphics stays set until every layer and chart line
		// has been drawn into the screen buffer.
		Background.drawLayer(12, 58, 160, 120);
		Background.drawLayer(12, 67, 65, 26);
		Background.drawLayer(12, 66, 255, 26);
		Background.drawLayer(12, 15, 160, 38);
		TextPrinter.selectFont(2);
		// The title is string page + 55, the same one the statistics page uses for this page.
		TextPrinter.drawText(page + 55, 30, 12, 260, 1, 14);
		// Series s is labelled like statistics record s, and its best line below reads that
		// record's time field, 20 + 2s.
		TextPrinter.drawString(51 + seriesIndex, 160, 178, 1);
		Background.drawLayer(12, 14, 160, 206);
		Background.drawLayer(12, 13, 160, 176);
		int total = 0;
		for (int i = 0; i < 6; i++)
			total += BitUtil.readField(page, i << 1);
		if (total == 0)
		{
			TextPrinter.selectFont(1);
			TextPrinter.drawString(160, 160, 100, 1);
		}
		else
		{
			Background.drawLayer(12, 68, 168, 133);
			TextPrinter.selectFont(1);
			TextPrinter.drawString(163, 160, 43, 1);
			int previous = 0;
			byte series = seriesIndex;
			// Marks are six 2-byte fields at 124 + 12s; for series 2 they are offsets 148 to 158.
			int mark0 = BitUtil.readField(page, 124 + (series * 6 << 1));
			int mark1 = BitUtil.readField(page, 126 + (series * 6 << 1));
			int mark2 = BitUtil.readField(page, 128 + (series * 6 << 1));
			int mark3 = BitUtil.readField(page, 130 + (series * 6 << 1));
			int mark4 = BitUtil.readField(page, 132 + (series * 6 << 1));
			int mark5 = BitUtil.readField(page, 134 + (series * 6 << 1));
			// Points are ten 2-byte fields at 40 + 20s; series 3 uses offsets 100 to 118, just
			// below the marks at 124.
			int pointBase = 40 + (series * 10 << 1);
			int maxValue = 0;
			for (int i = 0; i < 10; i++)
			{
				int value;
				if ((value = BitUtil.readField(page, pointBase + (i << 1))) > maxValue)
					maxValue = value;
			}
			// The scale covers the ten points and mark 0 only, so marks 1 to 5 and the best value
			// can map past 100.
			if (maxValue < mark0)
				maxValue = mark0;
			int best = BitUtil.readField(page, 20 + (series << 1));
			// When every point and mark 0 are zero nothing is scaled or drawn, which also keeps
			// the divisions below from dividing by zero.
			if (maxValue != 0)
			{
				// values are scaled to a 100 pixel high chart
				int markY0 = mark0 * 100 / maxValue;
				int markY1 = mark1 * 100 / maxValue;
				int markY2 = mark2 * 100 / maxValue;
				int markY3 = mark3 * 100 / maxValue;
				int markY4 = mark4 * 100 / maxValue;
				int markY5 = mark5 * 100 / maxValue;
				// Example: best 50 with maxValue 200 gives 25, so the best line runs at y 89 from
				// x 105 to 225.
				int bestY = best * 100 / maxValue;
				Canvas.graphics.setColor(16711680);
				Canvas.graphics.drawLine(105, 64 + bestY, 105 + 20 * 6, 64 + bestY);
				Canvas.graphics.setColor(2031616);
				// previous starts at 0, so the first segment and any segment leaving a zero point
				// are skipped; each drawn segment is repeated one pixel to the right.
				for (int i = 0; i < 10; i++)
				{
					int value = BitUtil.readField(page, pointBase + (i << 1));
					int fromY = previous * 100 / maxValue;
					int toY = value * 100 / maxValue;
					previous = value;
					if (fromY > 0)
					{
						// Point i ends at x 105 + 12(i + 1), so point 0 lands at 117 and point 9
						// at 225.
						Canvas.graphics.drawLine(105 + i * 12, 64 + fromY, 105 + 12 * (i + 1), 64 + toY);
						Canvas.graphics.drawLine(105 + i * 12 + 1, 64 + fromY, 105 + 12 * (i + 1) + 1, 64 + toY);
					}
				}
				for (int i = 0; i < 10; i++)
				{
					int value;
					if ((value = BitUtil.readField(page, pointBase + (i << 1))) > 0)
						Background.drawLayer(12, 96, 105 + 12 * (i + 1), 64 + value * 100 / maxValue);
				}
				TextPrinter.selectFont(2);
				// Labels at 115 or more are off the chart and not drawn. Labels 1 and 2 are also
				// dropped when they sit no more than TextPrinter.lineHeight below the label before
				// them.
				if (markY0 < 115)
                    TextPrinter.drawCharAt(85, 90, 64 + markY0 - 5);
				// Example: with lineHeight 12, markY0 20 and markY1 30 differ by 10, so label 1 is
				// dropped.
				if (markY1 < 115 && markY1 - markY0 > TextPrinter.lineHeight)
                    TextPrinter.drawCharAt(84, 90, 64 + markY1 - 5);
				if (markY2 < 115 && markY2 - markY1 > TextPrinter.lineHeight)
                    TextPrinter.drawCharAt(83, 90, 64 + markY2 - 5);
				if (markY3 < 115)
                    TextPrinter.drawCharAt(82, 90, 64 + markY3 - 5);
				if (markY4 < 115)
                    TextPrinter.drawCharAt(81, 90, 64 + markY4 - 5);
				if (markY5 < 115)
                    TextPrinter.drawCharAt(80, 90, 64 + markY5 - 5);
			}
		}
		Canvas.graphics = null;
		beginFrame();
		BoardLogic.buildPanel(99, 90);
		writePos = currentShorts[46];
	    GameState.finishFrame();
	    // state 2 sends later keys to the page and series switching in handleInput.
	    state = 2;
	}

	public static void showMainMenu()
	{
		// heap[120] is the enable mask of menu 1 (117 + 2 * 1 + 1), so entry 0 of menu 1 is
		// enabled only while CalendarGame has a current or extra index.
		if (CalendarGame.currentIndex == -1 && CalendarGame.extraIndex == -1)
			currentShorts[120] = (short)(currentShorts[120] & ~1);
		else
			currentShorts[120] = (short)(currentShorts[120] | 1);
		writePos = currentShorts[46];
		itemCount = 0;
		Canvas.graphics = GameState.screenGraphics;
		Background.drawLayer(12, 33, 160, 120);
		GameState.drawFrame(160, 120);
		Background.drawLayer(12, 11, 160, 120);
		GameState.drawIcon(42, 157, 9);
		Canvas.graphics = null;

		beginFrame();
		SpriteFactory.makeSprite(4, 0, 0, true, 42, 157);
		SpriteFactory.makeSprite(12, 3, 0, true, 42, 157);
		TextPrinter.selectFont(2);
		// heap[52] keeps the header node that refreshSelection retitles with the entry byte the
		// current menu was opened from.
		currentShorts[52] = (short)SpriteOps.createSprite(117, 0, 150, 55, 2, 14, 1, -32768);
		SpriteFactory.makeSprite(12, -32768, 15, false, 192, 48);
		// five visible menu rows, 25 pixels apart
		short rowY = 57;
		// The five row handles go to heap[56] through heap[60]; rows start at y 57 and step 25,
		// down to 157.
		for (int i = 0; i < 5; i++)
		{
			currentShorts[writePos + 4] = -32743;
			Canvas.setBounds(currentShorts, writePos, 118, rowY, 140, 25);
			currentShorts[writePos + 5] = -32768;
			currentShorts[writePos + 6] = 0;
			currentShorts[writePos + 7] = 0;
			currentShorts[i + 56] = GameState.makeHandle(8);
			rowY += 25;
		}
		// heap[53] and heap[54] hold the upper and lower arrows at y 57 and 188, which
		// refreshSelection shows and hides.
		currentShorts[53] = SpriteFactory.makeSprite(12, -32768, 13, false, 249, 57);
		currentShorts[54] = SpriteFactory.makeSprite(12, -32768, 14, false, 249, 188);
		// updateCursor later moves this cursor to y 55 + 25 * row.
		cursorId = SpriteFactory.makeSprite(12, 7, 0, false, 111, 55);
		panelId = BoardLogic.buildPanel(88, 87);
		
		short frame = currentShorts[61];
		// The highlight starts at the top frame's stored cursor y, and at no less than 55 +
		// lineHeight / 2.
		int scrollY = Math.max(55 + (TextPrinter.lineHeight >> 1), currentShorts[frame + 4]);
		currentShorts[writePos + 4] = -32746;
		Scroller.scrollTo(writePos, 111, scrollY, 0);
		Scroller.finish();
		currentShorts[writePos + 7] = 0;
		currentShorts[writePos + 5] = 0;
		short boxW = currentShorts[writePos + 20];
		short boxH = currentShorts[writePos + 21];
		currentShorts[writePos + 22] = 12;
		currentShorts[writePos + 23] = 65;
		// The box takes its size from the node's own fields 20 and 21 and is filled with frame 7
		// tiled into Canvas.scrollerImage.
		Canvas.setBounds(currentShorts, writePos, 12, 65, boxW, boxH);
		Canvas.setFrame(7, writePos + 24, 7, 0);
		Background.tileFrame(7, Background.frameAt(7, 7, 0), boxW, boxH, Canvas.scrollerImage);
		Canvas.attachImage(writePos, Canvas.scrollerImage);
        
		// heap[55] keeps this scrolling highlight node, which pushMenu and the key handler move
		// with Scroller.scrollTo.
		currentShorts[55] = GameState.makeHandle(32);
		// Every dialog starts hidden. heap[47] opens on the 65536 key in menu 0 (state 5),
		// heap[48] on a language change (state 10), heap[50] on a new game while one is in
		// progress (state 8), and heap[49], built only when moreGameMode is 1, from entry 8 of
		// menu 0 (state 7).
		currentShorts[47] = hideNode(BoardLogic.buildDialog(109, 2, 88, 87));
		currentShorts[48] = hideNode(BoardLogic.buildDialog(278, 2, 99, 99));
		currentShorts[50] = hideNode(BoardLogic.buildDialog(111, 2, 88, 87));
		if (GameMain.moreGameMode == 1)
			currentShorts[49] = hideNode(BoardLogic.buildDialog(49, 1, 88, 87));
		currentShorts[writePos + 4] = -32747;
		currentShorts[writePos + 5] = 1;
		currentShorts[writePos + 6] = 35;
		currentShorts[writePos + 7] = 216;
		currentShorts[writePos + 8] = 250;
		currentShorts[writePos + 9] = 28;
		Canvas.setBounds(currentShorts, writePos, 35, 216, 250, 28);
		SpriteOps.setScrollText(writePos, -32768);
		// heap[51] is the hint line that updateCursor fills for menu 0 entries.
		currentShorts[51] = hideNode(GameState.makeHandle(14));
		// Resetting writePos discards scratch entries written above it during the build.
		writePos = currentShorts[46];
		// Rows must be filled before updateCursor, which reads the selected row's text width.
		refreshSelection();
		updateCursor(true);
		GameState.finishFrame();
	    state = 0;
	}

	/**
	 * The menu stack starts at heap[61]; each frame holds the menu id, the entry it
	 * was opened from, the selected item, the first visible item and the cursor y.
	 */
	private static void refreshSelection()
	{
		short frame = currentShorts[61];
		short menu = currentShorts[frame];
		short mask = currentShorts[117 + (menu << 1) + 1];
		short start = currentShorts[117 + (menu << 1)];
		short firstVisible = currentShorts[frame + 3];
		// Uses the next menu's start as this menu's end, relying on buildTable's id order.
		int entryCount = currentShorts[117 + (menu << 1) + 2] - start;
		// The header is set again only when the frame's source entry differs from what field 12 of
		// the header node holds.
		if (currentShorts[currentShorts[52] + 12] != currentShorts[frame + 1])
			SpriteOps.centerSprite(SpriteOps.setSpriteRect(currentShorts[52], currentShorts[frame + 1], 117, 0, 150, 55));
		BoardLogic.setRightLabel(panelId, menu == 0 ? 87 : 90);
		byte moreAbove = 0;
		byte moreBelow = 0;
		byte used = 0;
		// Disabled entries take no row. Enabled entries before firstVisible only set moreAbove,
		// the next five fill rows 0 to 4, and a sixth sets moreBelow. Example: seven enabled
		// entries with firstVisible 0 fill five rows and show only the lower arrow.
		for (int i = 0; i < entryCount; i++)
			if ((mask & 1 << i) != 0)
				if (i < firstVisible)
					moreAbove = 1;
				else if (used == 5)
				{
					moreBelow = 1;
					break;
				}
				else
					SlotList.setSlot(currentShorts[56 + used++], currentBytes[start + i]);
		// Leftover rows are set to -32768 so no entry from an earlier menu remains in them.
		while (used < 5)
            SlotList.setSlot(currentShorts[used++ + 56], -32768);
		
		short upArrow = currentShorts[53];
		short downArrow = currentShorts[54];
		// Bit 8192 in field 4 of an arrow node marks it hidden; showNode and hideNode are called
		// only when the state has to change.
		boolean upShown = (currentShorts[upArrow + 4] & 8192) == 0;
		boolean downShown = (currentShorts[downArrow + 4] & 8192) == 0;
		if (moreBelow != 0 && !downShown)
            GameState.showNode(downArrow);
		else if (moreBelow == 0 && downShown)
            GameState.hideNode(downArrow);
		if (moreAbove != 0 && !upShown)
			GameState.showNode(upArrow);
		else if (moreAbove == 0 && upShown)
			GameState.hideNode(upArrow);
	}

	private static void pushMenu(int menu)
	{
		// Clearing Input.pressed keeps the same key press from being handled again by the new
		// menu.
		Input.pressed = 0;
		// The old row highlight is removed while the old frame is still on top of the stack.
		updateCursor(false);
		short frame = currentShorts[61];
		short parent = currentShorts[frame];
		short start = currentShorts[117 + (parent << 1)];
		short selected = currentShorts[frame + 2];
		short mask = currentShorts[117 + (menu << 1) + 1];
		// Frames are five shorts, so pushing moves heap[61] up by 5 and popping in handleInput
		// moves it back by 5.
		short newFrame = currentShorts[61] = (short)(frame + 5);
		currentShorts[newFrame] = (short)menu;
		// The new frame records the parent's entry byte at the selected position, which
		// refreshSelection shows as the header.
		currentShorts[newFrame + 1] = currentBytes[start + selected];
		short first;
		// Selection starts at the first enabled entry; the menu needs at least one enabled entry,
		// or this search does not end.
		for (first = 0; (mask & 1 << first) == 0; first++);
		currentShorts[newFrame + 2] = first;
		currentShorts[newFrame + 3] = first;
		// A new menu's stored cursor y is 67, the same y the highlight is scrolled to below.
		currentShorts[newFrame + 4] = 67;
		refreshSelection();
		Scroller.scrollTo(currentShorts[55], 111, 67, 300);
		updateCursor(true);
	}

	private static void updateCursor(boolean highlight)
	{
		short frame = currentShorts[61];
		short menu = currentShorts[frame];
		short start = currentShorts[117 + (menu << 1)];
		short mask = currentShorts[117 + (menu << 1) + 1];
		short selected = currentShorts[frame + 2];
		short firstVisible = currentShorts[frame + 3];
		short row = -1;
		// row is the count of enabled entries from firstVisible through selected, less one.
		// Example: firstVisible 2, selected 5 and entry 3 disabled count entries 2, 4 and 5, so
		// row is 2 and the cursor goes to y 105.
		for (int i = firstVisible; i <= selected; i++)
			if ((mask & 1 << i) != 0)
				row++;
		
		SpriteFactory.moveTo(cursorId, 111, 55 + row * 25);
		byte frameId = 7;
		TextPrinter.selectFont(2);
		short item = currentShorts[56 + row];
		// Entries whose text is wider than 70 get cursor frame 0 in place of 7.
		if (TextPrinter.getTextWidth(currentShorts[item + 5]) > 70)
		    frameId = 0;
		SpriteFactory.setAnim(cursorId, 12, frameId, 0, false);
		GameState.markDirty(item);
		// Bit 0 of field 6 in the row node carries the highlight, and field 7 is reset after
		// either change.
		if (highlight)
            currentShorts[item + 6] = (short)(currentShorts[item + 6] | 1);
		else
            currentShorts[item + 6] = (short)(currentShorts[item + 6] & ~1);
		currentShorts[item + 7] = 0;
		if (menu == 0)
		{
			// The hint depends on the entry byte, not the position: bytes 1 and 3 to 10 map to
			// strings 268 and 269 to 276; other bytes hide the hint, as do all other menus.
			byte entry = currentBytes[start + selected];
			short hintId = -1;
			if (entry == 1)
				hintId = 268;
			else if (entry == 3)
				hintId = 269;
			else if (entry == 4)
				hintId = 270;
			else if (entry == 5)
				hintId = 271;
			else if (entry == 6)
				hintId = 272;
			else if (entry == 7)
				hintId = 273;
			else if (entry == 8)
				hintId = 274;
			else if (entry == 9)
				hintId = 275;
			else if (entry == 10)
				hintId = 276;
			if (hintId != -1)
                GameState.showNode(SpriteOps.setScrollText(currentShorts[51], hintId));
			else
                GameState.hideNode(currentShorts[51]);
		}
		else
            GameState.hideNode(currentShorts[51]);
	}
    
	public static void redraw()
    {
	    GameState.drawBackdrop();
	    GameState.refreshScreen();
    }

	public static boolean handleInput()
	{
		// exiting turns true only when state 5 gets the 32768 key, and is returned to the caller.
		boolean exiting = false;
		
		switch (GameState.state)
		{
			case 0:
			{
				BoardLogic.updateHeader(GameState.panelId);
				short frame = currentShorts[61];
				short menu = currentShorts[frame];
				short start = currentShorts[117 + (menu << 1)];
				short mask = currentShorts[117 + (menu << 1) + 1];
				short entryCount = (short)(currentShorts[117 + (menu << 1) + 2] - start);
				short selected = currentShorts[frame + 2];
				// 120100 is 65536 + 49184 + 1028 + 4352, the four key masks handled below, each on
				// distinct bits; a menu whose mask is 0 ignores all of them.
				if (mask != 0 && Input.isDown(120100))
				{
					if (Input.isDown(65536))
                    {
						// On the root menu this opens the heap[47] dialog; deeper menus pop a
						// frame and scroll the highlight back to the y saved in the parent frame.
						if (menu == 0)
						{
							GameState.state = 5;
							GameState.showNode(currentShorts[47]);
							GameState.markDirty(currentShorts[47]);
						}
						else
						{
							updateCursor(false);
							frame = currentShorts[61] = (short)(frame - 5);
							refreshSelection();
							Scroller.scrollTo(currentShorts[55], 111, currentShorts[frame + 4], 300);
							updateCursor(true);
						}
                    }
					else if (Input.isDown(49184))
					{
						switch (menu)
						{
							case 0:
								int submenu = -1;
								// Menu 0 is dispatched by position, not by entry byte: positions
								// 0, 1, 2, 4, 5 and 6 open menus 1, 2, 4, 5, 6 and 7.
								switch (selected)
								{
									case 0:
										submenu = 1;
										break;
									case 1:
										submenu = 2;
										break;
									case 2:
										submenu = 4;
										break;
									case 3:
										// Position 3 hands over to state 16 and returns at once,
										// skipping pollFrame.
										GameMain.pushState((byte)16);
										GameStates.enterState(0);
                                        return false;
									case 4:
										submenu = 5;
										break;
									case 5:
										submenu = 6;
										break;
									case 6:
										submenu = 7;
										break;
									case 7:
										writePos = currentShorts[46];
										GameState.itemCount = 0;
										Canvas.graphics = GameState.screenGraphics;
										drawBackground();
										Canvas.graphics = null;
										beginFrame();
										TextPrinter.clearBuffer();
										TextPrinter.appendString(46);
										TextPrinter.appendChar(' ');
										// MIDlet-Version is the standard MIDP application
										// attribute; its text sits between strings 46 and 47 on
										// the state 4 board.
										TextPrinter.appendText(GameMain.midlet.getAppProperty("MIDlet-Version"));
										TextPrinter.appendString(47);
										BoardLogic.buildBoard(9, 32767, 99, 90);
										writePos = currentShorts[46];
										GameState.finishFrame();
										state = 4;
										break;
									case 8:
										// Position 8 opens the heap[49] dialog in state 7 when
										// moreGameMode is 1, and otherwise shows a text board in
										// state 6.
										if (GameMain.moreGameMode == 1)
										{
											GameState.showNode(currentShorts[49]);
											GameState.markDirty(currentShorts[49]);
											GameState.state = 7;
										}
										else
										{
											writePos = currentShorts[46];
											GameState.itemCount = 0;
											Canvas.graphics = GameState.screenGraphics;
											drawBackground();
											Canvas.graphics = null;
											beginFrame();
											BoardLogic.buildBoard(10, 48, 99, 90);
											writePos = currentShorts[46];
											GameState.finishFrame();
											state = 6;
										}
										break;
									default:
										break;
								}
								if (submenu != -1)
                                    pushMenu(submenu);
								break;
							case 1:
								switch (selected)
								{
									case 0:
										// Position 0 pushes state 15 and resumes whichever of the
										// level or bonus round CalendarGame has pending, the level
										// first.
										GameMain.pushState((byte)15);
										if (CalendarGame.currentIndex != -1)
                                        {
                                            CalendarGame.startLevel();
                                        }
										else if (CalendarGame.extraIndex != -1)
                                        {
                                            CalendarGame.startBonusRound();
                                        }
                                        break;
									case 1:
										// A new game starts at once only when nothing is in
										// progress; otherwise the heap[50] dialog asks first in
										// state 8.
										if (CalendarGame.currentIndex == -1 && CalendarGame.extraIndex == -1)
										{
											GameMain.pushState((byte)15);
											CalendarGame.startGame();
										}
										else
										{
											state = 8;
											GameState.showNode(currentShorts[50]);
											GameState.markDirty(currentShorts[50]);
										}
										break;
									default:
										break;
								}
								break;
                            case 2:
                            {
                                int entry = validateIndex(selected);
                                // heap[124] is menu 3's enable mask (117 + 3 * 2 + 1) and must be
                                // set before pushMenu reads it: a byte of 3 at 192 gives mask 7,
                                // enabling entries 0 to 2.
                                int bits = BitUtil.readByte(entry, 192);
                                currentShorts[124] = (short)((1 << bits) - 1);
                                pushMenu(3);
                                mode = 0;
                            }
                            break;
							case 3:
							    // frame - 5 + 2 is the selected item of the parent frame, the menu
							    // 2 choice that opened menu 3.
							    GameMain.handleCommand(validateIndex(currentShorts[frame - 5 + 2]), selected);
                                break;
							case 4:
								mode = 4;
                                GameMain.handleCommand(validateIndex(selected), 0);
                                break;
							case 5:
                                switch (selected)
                                {
                                    case 0:
                                        pageIndex = 8;
                                        drawStatsPage(8);
                                        break;
                                    case 1:
                                        pageIndex = 0;
                                        seriesIndex = 0;
                                        drawGraphPage(pageIndex);
                                        break;
                                    default:
                                        break;
                                }
                                break;
							case 6:
								// heap[130] is menu 6's enable mask (117 + 6 * 2 + 1), written
								// back after the toggle.
								int flags = currentShorts[130];
								switch (selected)
								{
                                    case 0:
                                    case 1:
                                        // Either sound entry flips the setting; ^3 swaps which of
                                        // entries 0 and 1 is enabled, and the selection and first
                                        // visible item move to the one now enabled.
                                        GameMain.soundPlayer.soundEnabled = !GameMain.soundPlayer.soundEnabled;
                                        if (GameMain.soundPlayer.soundEnabled)
                                        {
                                            currentShorts[frame + 2] = 0;
                                            currentShorts[frame + 3] = 0;
                                            GameMain.soundPlayer.play(5, true);
                                        }
                                        else
                                        {
                                            currentShorts[frame + 2] = 1;
                                            currentShorts[frame + 3] = 1;
                                            GameMain.soundPlayer.stopSilently();
                                        }
                                        flags ^= 3;
                                        break;
                                    case 2:
                                    case 3:
                                        // ^12 swaps which of entries 2 and 3 is enabled, and the
                                        // selection moves to the one now enabled.
                                        GameMain.soundPlayer.vibrateEnabled = !GameMain.soundPlayer.vibrateEnabled;
                                        if (GameMain.soundPlayer.vibrateEnabled)
                                        {
                                            GameMain.soundPlayer.vibrate(300);
                                            currentShorts[frame + 2] = 2;
                                        }
                                        else
                                        {
                                            currentShorts[frame + 2] = 3;
                                        }
                                        flags ^= 12;
                                        break;
									case 4:
										// Entry 4 opens menu 8 and returns at once, skipping the
										// refresh and save below.
										pushMenu(8);
										return false;
									default:
										break;
								}
								currentShorts[130] = (short)flags;
								refreshSelection();
								// Settings are saved right after each toggle.
								BitUtil.saveProgress();
							break;
							case 7:
								// Entry n shows a board with title string 24 + n and text string
								// 35 + n in state 3.
								int textId = selected + 35;
								int titleId = selected + 24;
								writePos = currentShorts[46];
								GameState.itemCount = 0;
								Canvas.graphics = GameState.screenGraphics;
								drawBackground();
								Canvas.graphics = null;
								beginFrame();
								BoardLogic.buildBoard((short)titleId, (short)textId, 99, 90);
								writePos = currentShorts[46];
								GameState.finishFrame();
								state = 3;
								break;
							case 8:
								// Picking the current language does nothing; another choice opens
								// the heap[48] dialog, and state 10 applies it on the next step.
								if (GameMain.language != selected)
								{
									GameState.showNode(currentShorts[48]);
									GameState.markDirty(currentShorts[48]);
									state = 10;
								}
								break;
							default:
								break;
						}
					}
					else if (entryCount == 1)
					{
                        // With a single entry there is nothing to move to, so the step keys are
                        // dropped.
                        Input.pressed = 0;
						return false;
					}
					else
					{
						// 1028 steps backward; the other step key, 4352, steps forward.
						byte step = (byte)(Input.isDown(1028) ? -1 : 1);
						short firstVisible = currentShorts[frame + 3];
						byte scrolled = 0;
						int cursorY;
						updateCursor(false);
						do
                            selected = (short)((selected + entryCount + step) % entryCount);
						while ((mask & 1 << selected) == 0);
						// The do-while wraps and skips disabled entries: with 6 entries and
						// selected 0, a backward step gives (0 + 6 - 1) % 6 = 5.
						currentShorts[frame + 2] = selected;
						// Enabled rows are counted from the selection back to firstVisible; when a
						// sixth turns up, the window starts at the fifth counted row, putting the
						// selection on the last visible line.
						if (selected >= firstVisible)
						{
							// count the enabled rows up to the selection, at most five fit
							byte shown = 0;
							short top = firstVisible;
							for (int row = selected; row >= firstVisible; row--)
                            {
								if ((mask & 1 << row) != 0)
								{
									shown++;
									if (shown <= 5)
									{
										top = (short)row;
									}
									else
									{
										shown--;
										scrolled = 1;
										firstVisible = top;
										break;
									}
								}
                            }
							// Example: shown 1 gives y 67 and shown 5 gives y 163.
							cursorY = 55 + ((shown << 1) - 1) * 12;
						}
						else
						{
							// Moving above the window, including a wrap from the last entry to the
							// first, makes the selection the top row.
							firstVisible = selected;
							cursorY = 55 + (TextPrinter.lineHeight >> 1);
							scrolled = 1;
						}
						currentShorts[frame + 4] = (short)cursorY;
						Scroller.scrollTo(currentShorts[55], 111, cursorY, 300);
						if (scrolled != 0)
						{
							// The frame keeps firstVisible and the cursor y, so popping back to it
							// restores the same view.
							currentShorts[frame + 3] = firstVisible;
							refreshSelection();
						}
						updateCursor(true);
					}
					Input.pressed = 0;
				}
			}
			break;
			case 1:
				// The page keys are tested with separate ifs, so more than one can act in a step;
				// 2112 moves forward through pages 0 to 8 and wraps to 0, 8208 moves back and
				// wraps to 8.
				if (Input.isDown(65536))
				{
					showMainMenu();
					Input.pressed = 0;
				}
				if (Input.isDown(2112))
				{
					if (pageIndex < 8)
						pageIndex++;
					else
						pageIndex = 0;
					drawStatsPage(pageIndex);
					Input.pressed = 0;
				}
				if (Input.isDown(8208))
				{
					if (pageIndex > 0)
						pageIndex--;
					else
						pageIndex = 8;
					drawStatsPage(pageIndex);
					Input.pressed = 0;
				}
			break;
			case 2:
				if (Input.isDown(65536))
				{
					showMainMenu();
				}
				else if (Input.isDown(2112))
				{
					// The graph screen has pages 0 to 7 only, and changing page resets the series
					// to 0.
					if (pageIndex < 7)
						pageIndex++;
					else
						pageIndex = 0;
					seriesIndex = 0;
					drawGraphPage(pageIndex);
				}
				else if (Input.isDown(8208))
				{
					if (pageIndex > 0)
						pageIndex--;
					else
						pageIndex = 7;
					seriesIndex = 0;
					drawGraphPage(pageIndex);
				}
				else if (Input.isDown(4352))
				{
					// 4352 and 1028 cycle the series through 0 to 3 on the same page.
					if (seriesIndex < 3)
						seriesIndex++;
					else
						seriesIndex = 0;
					drawGraphPage(pageIndex);
				}
				else if (Input.isDown(1028))
				{
					if (seriesIndex > 0)
						seriesIndex--;
					else
						seriesIndex = 3;
					drawGraphPage(pageIndex);
				}
				Input.pressed = 0;
			break;
			case 3:
			case 4:
				// States 3 and 4 both return to the list on the 65536 key.
				if (Input.isDown(65536))
				{
					Input.pressed = 0;
					showMainMenu();
					return false;
				}
				// Slows the loop to one step per 128 ms while the text board stays open.
				GameMain.loopDelay = 128;
			break;
			case 5:
				// The 65536 key closes the heap[47] dialog; the 32768 key sets exiting.
				if (Input.isDown(65536))
				{
					state = 0;
					GameState.hideNode(currentShorts[47]);
				}
				else if (Input.isDown(32768))
                    exiting = true;
				Input.pressed = 0;
			break;
			case 6:
				if (Input.isDown(65536))
				{
					Input.pressed = 0;
					showMainMenu();
					return false;
				}
			break;
			case 7:
				if (Input.isDown(65536))
				{
					GameState.hideNode(currentShorts[49]);
					state = 0;
				}
				else if (Input.isDown(32768))
				{
					try
					{
						GameMain.soundPlayer.stopSilently();
						// After the platform request for moreGamesWebUri, the code sleeps 500 ms
						// and yields before destroyApp(true).
						GameMain.midlet.platformRequest(GameMain.moreGamesWebUri);
						Thread.sleep(500L);
						Thread.yield();
						GameMain.midlet.destroyApp(true);
					}
					catch (Exception ex)
					{
						// Any exception from that sequence closes the dialog, returns to the list
						// and sets Status.errorCode to 3.
						GameState.hideNode(currentShorts[49]);
						state = 0;
                        Status.errorCode = 3;
					}
				}
				Input.pressed = 0;
			break;
			case 8:
				if (Input.isDown(65536))
				{
					state = 0;
					GameState.hideNode(currentShorts[50]);
				}
				else if (Input.isDown(32768))
				{
					// Confirming starts a new game in state 15 without going back to the list.
					GameMain.pushState((byte)15);
					CalendarGame.startGame();
				}
				Input.pressed = 0;
			break;
            case 9:
                // Only the 49184 key leaves state 9.
                if (Input.isDown(49184))
                {
                    Input.pressed = 0;
                    showMainMenu();
                    return false;
                }
                GameMain.loopDelay = 128;
            break;
			case 10:
			    // Applies the selected item of menu 8 as the new language index on the next step,
			    // with no key needed, then saves and returns to the list.
			    GameMain.language = currentShorts[currentShorts[61] + 2];
                GameMain.loadLanguage();
                BitUtil.saveProgress();
				GameState.hideNode(currentShorts[48]);
				state = 0;
				GameState.finishFrame();
			break;
			default:
			break;
		}
		// pollFrame runs after every state except on the paths that return early.
		GameState.pollFrame();
		return exiting;
    }

	/**
	 * Returns 0 to 7 unchanged and -1 for any other index.
	 */
	private static int validateIndex(int index)
	{
		switch (index)
		{
			case 0:
				return 0;
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 3;
			case 4:
				return 4;
			case 5:
				return 5;
			case 6:
				return 6;
			case 7:
				return 7;
		}
		return -1;
	}
}
