/*
 * Runs a calendar-style campaign on top of the shared GameState tables. loadLevels stores offsets
 * of 5-byte level records and 2-byte extra records in currentShorts from slot 54, and keeps the
 * record bytes in currentBytes. Every screen builder later rewinds GameState.writePos to the slot
 * saved in currentShorts[46] before it builds. updateState is a per-frame state machine: state 0
 * waits on the title, states 6 and 7 page through the year's intro or end text, states 3 and 4
 * browse the month grid built by selectDay, states 1 and 2 show and animate the level dialog, and
 * states 8, 9 and 11 reveal the bonus summary and final rank. loadLevels, and loadMask for the
 * lighting in startLevel, must run before any screen is built.
 */
package unnamed;

import java.io.IOException;

public final class CalendarGame extends GameState
{
	private static int tick;
	private static short leftArrow, rightArrow;
	public static byte figure;
	/**
	 * month starts at -1 so the first selectDay always rebuilds the grid, and startLevel sets it
	 * back to -1 for the same reason. selected is the level index shown on the calendar, while
	 * currentIndex is the next level to play.
	 */
	private static int resultDialog, game, gameLevel, weekday, levelDay, levelMonth, season, month = -1, selected;
	/**
	 * These hold node ids returned by GameState.hideNode, and they are also used as base indices
	 * into currentShorts, as with dayGauge + 1 and + 2.
	 */
	private static short dayGauge, dayDot, monthWindow, weekdayWindow, gameWindow, remainingWindow;
	/**
	 * roundWeight is set to 5, 10 or 15 before a level or extra is handed to GameMain. totalWeight
	 * is zeroed in startGame and feeds getRank. currentIndex becomes -1 or levelCount when the
	 * intro or the year's end is left.
	 */
	public static int totalWeight, roundWeight, currentIndex;
	private static int levelCount, extraCount;
	public static int extraIndex;
	/**
	 * -1 means no rank yet. The summary only ever lowers it, so it keeps the best (smallest) rank.
	 */
	public static int bestRank = -1;
	/**
	 * nextState is the state that state 2 switches to once the dialog animation ends. The node
	 * bases gridStart and markerStart are fixed by startLevel and reused by selectDay and
	 * updateState.
	 */
	private static short nextState, dialogId = -1, monthLabel, gridStart, cursorSprite, markerStart;
	/**
	 * Number of marker nodes currently in use, 0 to 3. The loops in states 2 and 3 show or hide
	 * exactly this many.
	 */
	private static byte markerCount;
	private static short gameLabel, gradeLabel;
	/**
	 * effectId -1 and secondEffectId -1 mean there is no effect to stop. startLevel stops the old
	 * ones before starting the season's effect.
	 */
	private static int page, effectId = -1, secondEffectId = -1;
	/**
	 * Day number the cursor sits on during the walk in state 4. A value of 0 places it one cell
	 * before day 1.
	 */
	private static byte cursorDay;
	/**
	 * Holds one byte per screen pixel and is filled by loadMask. startLevel reads it at every
	 * index up to 320 * 240 - 1, so the mask must cover the full screen.
	 */
	private static byte[] mask;
	/**
	 * gameLabelStart and gradeMarkStart are the first node ids of the eight summary rows. The code
	 * steps by 14 slots between game labels and by 7 between grade marks.
	 */
	private static int revealIndex = 0, titleLabel = 0, gameLabelStart = 0, gradeMarkStart = 0;
	/**
	 * Sub-phase of state 8: 0 and 1 are delays, 2 reveals the rows, 3 waits for confirm, and 4
	 * skips straight to the finished reveal.
	 */
	private static int bonusPhase;
	public static boolean bonusRoundPlaying = false;

	/**
	 * February always has 28 days. firstWeekday and the grid both use this table, so no year has a
	 * leap day.
	 */
	private static byte[] daysInMonth = new byte[] { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
	public static byte menuState = 0;
	public static int totalScore, roundScore;


	public static void setTick(int i) {
		tick = tick;
	}


	/**
	 * Reads the level table from Canvas: a leading short that is discarded, the level count,
	 * levelCount 5-byte records, then the extra count and extraCount 2-byte records. The value
	 * returned by Canvas.readBytes becomes the next record's offset, so each slot holds where its
	 * record begins in currentBytes.
	 */
	public static void loadLevels() throws IOException
	{
		Canvas.readShort();
		short offset = 0;
		// Slots below 54 are left to other code, and the level offsets begin here.
		GameState.writePos = 54;
		levelCount = (short)Canvas.readValue();

		// Slot 54 + i holds the offset of level i's 5-byte record, read as game, gameLevel, weekday,
		// day of month and month index.
		for(int i = 0; i < levelCount; i++) {
			GameState.currentShorts[GameState.writePos++] = offset;
			offset = Canvas.readBytes(GameState.currentBytes, offset, 5);
		}

		// The extra table starts at slot 54 + levelCount, while startBonusRound reads extras from
		// slot 70, so the two agree only when levelCount is 16.
		extraCount = (short)Canvas.readValue();

		for(int i = 0; i < extraCount; i++) {
			GameState.currentShorts[GameState.writePos++] = offset;
			offset = Canvas.readBytes(GameState.currentBytes, offset, 2);
		}

		GameState.currentShorts[GameState.writePos++] = offset;
		// The final offset closes the last record. Slot 45 keeps it, and slot 46 keeps the first
		// free slot after the table, which is the base every screen resets writePos to.
		GameState.currentShorts[45] = offset;
		GameState.currentShorts[46] = GameState.writePos;
	}

	/**
	 * Enters the mode: resets level progress and totalWeight to 0, shows screen 7 and waits in
	 * state 0 for updateState. totalScore is not reset here but when the player leaves state 0.
	 */
	public static void startGame()
	{
		GameState.mode = 1;
		totalWeight = 0;
		currentIndex = 0;
		menuState = 2;
		GameState.writePos = GameState.currentShorts[46];
		GameState.itemCount = 0;
		Display2.showScreen(7, 142);
		// writePos is set again after showScreen so finishFrame starts from the table's end.
		GameState.writePos = GameState.currentShorts[46];
		GameState.finishFrame();
		GameState.state = 0;
	}


	/**
	 * Draws one page of the year text over frame 58 of layer 12 and switches to state 6 or 7. With
	 * yearOver 0, page 0 builds string 169, the title 136 + figure and string 170, and page 1 uses
	 * 266. With any other yearOver, page 0 builds the title and 171, and page 1 uses 267.
	 */
	private static void drawYearScreen(int yearOver)
	{
		// Rewinds to the end of the level table so this screen's nodes replace the previous
		// screen's.
		GameState.writePos = GameState.currentShorts[46];
		GameState.itemCount = 0;
		(Canvas.graphics = GameState.screenGraphics).setColor(0);
		Canvas.graphics.fillRect(0, 0, 320, 240);
		GameState.drawBackground();

		Background.drawLayer(12, 58, 160, 120);

		// Drawing straight to screenGraphics ends here. The text board and the sprite below are
		// built between beginFrame and finishFrame.
		Canvas.graphics = null;
		GameState.beginFrame();

		if(yearOver == 0) {
			TextPrinter.clearBuffer();
			if(page == 1) {
				TextPrinter.appendString(266);
			} else {
				TextPrinter.appendString(169);
				TextPrinter.appendString(136 + figure);
				TextPrinter.appendString(170);
			}
		} else {
			TextPrinter.clearBuffer();
			if(page == 1) {
				TextPrinter.appendString(267);
			} else {
				TextPrinter.appendString(136 + figure);
				TextPrinter.appendString(171);
			}
		}

		TextPrinter.selectFont(1);

		BoardLogic.buildBoard(-32768, 32767, 89, 90);

		if(page == 0) {
			SpriteFactory.spawnAt(12, -32768, yearOver == 0 ? 69 : 70, 38, 31);
		}

		GameState.writePos = GameState.currentShorts[46];
		GameState.finishFrame();
		// yearOver 0 (the new year's intro) leads to state 6 and any other value (the year's end) to
		// state 7. page picks which of the two text pages shows, and the sprite appears on page 0
		// only.
		GameState.state = yearOver == 0 ? 6 : 7;
	}


	/**
	 * Loads lights.msk into mask: two shorts for width and height, then runs of bytes until the
	 * end of the stream. Any exception prints a message and leaves mask filled only as far as it
	 * got, or null if the allocation was not reached.
	 */
	public static void loadMask()
	{
		try {
			Canvas.input = "".getClass().getResourceAsStream("/lights.msk");
			int w = Canvas.readShort();
			int h = Canvas.readShort();
			mask = new byte[w * h];

			int x, runLength;
			short y;

			// runs of bytes: x (little-endian), y, run length, values
			while((x = Canvas.input.read()) != -1) {
				x = x & 255 | Canvas.input.read() << 8;
				y = Canvas.readShort();
				runLength = Canvas.readValue();

				for(int i = 0; i < runLength; i++) {
					// x is advanced per value, so a run fills consecutive bytes from y * w + x. A
					// run longer than the rest of the row continues into the next row.
					mask[y * w + x++] = (byte)Canvas.readValue();
				}
			}

			Canvas.input.close();
			Canvas.input = null;
		} catch (Exception e) {
			System.err.println("exceptie load mask");
		}
	}

	/**
	 * Builds the calendar screen for level currentIndex. It reads the level's record, paints the
	 * season background with edge darkening and the tinted light mask, starts the season's effect,
	 * and draws the rank line. It then creates the dialog windows and the hidden calendar grid
	 * nodes, and calls selectDay to lay out the month. The dialog windows stay hidden until state
	 * 2 shows them.
	 */
	public static void startLevel()
	{
		GameState.mode = 1;
		// Past the last level the year's end screen is shown instead, with currentIndex set to -1.
		if(currentIndex >= levelCount) {
			currentIndex = -1;
			BitUtil.saveCalendar();
			page = 0;
			drawYearScreen(1);
			return;
		}

		GameState.writePos = GameState.currentShorts[46];
		GameState.itemCount = 0;
		// Record layout: offset + 0 game, + 1 gameLevel, + 2 weekday, + 3 day, + 4 month.
		short offset = GameState.currentShorts[54 + currentIndex];
		game = GameState.currentBytes[offset];
		weekday = GameState.currentBytes[offset + 2];
		levelDay = GameState.currentBytes[offset + 3];
		// Months are grouped in threes: (levelMonth + 1) / 3 gives 0 for months 0-1, 1 for 2-4, 2 for
		// 5-7, 3 for 8-10 and 4 for month 11. That 4 wraps to 0, so month 11 shares the colour of
		// months 0-1.
		if((season = ((levelMonth = GameState.currentBytes[offset + 4]) + 1) / 3) == 4) {
			season = 0;
		}
		gameLevel = GameState.currentBytes[offset + 1];
		// Forces selectDay to rebuild the grid, since month -1 matches no record.
		month = -1;
		selected = currentIndex;
		GameState.state = 3;
		Canvas.graphics = GameState.screenGraphics;
		Background.drawLayer(10, season, 160, 120);
		int pixelId = 0;
		// Copies the freshly drawn 320 by 240 background into pixels, with a row stride of 320,
		// for per-pixel shading.
		GameState.background.getRGB(GameState.pixels, 0, 320, 0, 0, 320, 240);
		// The switch below sets the tint for every season from 0 to 3, so the starting value
		// matters only for other values.
		int tint = 0xf7a82b;
		switch(season) {
			case 0: tint = 0x4cb1fb; break;
			case 1: tint = 0xc7f420; break;
			case 2: tint = 0xfefd44; break;
			case 3: tint = 0xf7a82b; break;
		}

		// darken towards the edges and add the tinted light mask
		int rowDistSq = 25600 + 14400;

		for(int y2 = 0; y2 < 240; y2++) {
			int distSq = rowDistSq;
			rowDistSq += (y2 - 120 << 1) + 1;

			for(int x2 = 0; x2 < 320; x2++) {
				int color = GameState.pixels[pixelId];
				int a = color >>> 24;
				int r = color >> 16 & 0xff;
				int g = color >> 8 & 0xff;
				int b = color & 0xff;

				distSq += (x2 - 160 << 1) + 1;
				// Brightness falls linearly with squared distance. The centre gives 255 and a
				// distance of 100 gives 255 - 10000 / 150 = 189. A corner such as (0, 0) gives
				// 39681 / 150 = 264, which is clamped to 255, so brightness is 0. Full black
				// starts at distSq 38250.
				int brightness = 255 - Math.min(distSq / 150, 255);
				// Multiplying by brightness and shifting by 8 divides by 256, so even brightness
				// 255 trims a channel slightly: 255 * 255 >> 8 is 254.
				r = r * brightness >> 8;
				g = g * brightness >> 8;
				b = b * brightness >> 8;
				int light = mask[pixelId] & 255;
				// The tint is added even where the mask is 0, at 10/256 of its colour. Sums can pass
				// 255, hence the clamps below. Alpha is kept from the source pixel.
				light += 10;
				// Each channel adds tint * light / 256. For example, season 0 with mask 0 gives
				// blue 0xfb = 251 and light 10, and 251 * 10 >> 8 = 9.
				r += (tint >> 16 & 255) * light >> 8;
				g += (tint >> 8 & 255) * light >> 8;
				b += (tint & 255) * light >> 8;
				if(r > 255) {
					r = 255;
				}

				if(g > 255) {
					g = 255;
				}

				if(b > 255) {
					b = 255;
				}

				GameState.pixels[pixelId] = a << 24 | r << 16 | g << 8 | b;
				pixelId++;
			}
		}

		Canvas.graphics.drawRGB(GameState.pixels, 0, 320, 0, 0, 320, 240, true);

		Canvas.graphics = null;
		// effectId is not cleared here because every season case below assigns it again.
		// secondEffectId is set only for season 1, so it is reset.
		if(effectId != -1) {
			Effects.stopEffect(effectId);
		}
		if(secondEffectId != -1) {
			Effects.stopEffect(secondEffectId);
			secondEffectId = -1;
		}

		switch(season) {
			case 0: effectId = Effects.playEffect(7, -1024, 1236, 320, 100, 500, 800);
			break;

			case 1: secondEffectId = Effects.playEffect(8, -1024, 1236, 320, 100, 1500, 800);
			effectId = Effects.playEffect(9, -1024, 1236, 320, 100, 1500, 1500);
			break;

			case 2: effectId = Effects.playEffect(9, -1024, 1236, 320, 100, 1000, 1500);
			break;

			case 3: effectId = Effects.playEffect(6, -1024, 1236, 320, 100, 1100, 800);
			break;
		}

		Canvas.graphics = GameState.screenGraphics;
		// The rank line is string 94, a colon and space, the rank and its suffix. For rank 22, 22
		// % 100 / 10 is 2, so the last digit 2 picks 97. For rank 111 the tens test gives 1, so it
		// falls to 99.
		int rank = getRank();
		TextPrinter.clearBuffer();
		TextPrinter.appendString(94);
		TextPrinter.appendChar(':');
		TextPrinter.appendChar(' ');
		TextPrinter.appendInt(rank);
		// The suffix is chosen by the last digit: 1, 2, 3 give strings 96-98 and anything
		// else 99, as do 11, 12 and 13.
		int suffix = 99;

		switch(rank % 100 / 10 == 1 ? 0 : rank % 10) {
			case 1:
				suffix = 96;
				break;
			case 2:
				suffix = 97;
				break;
			case 3:
				suffix = 98;
				break;
		}

		TextPrinter.appendString(suffix);
		Background.drawLayer(12, 95, 160, 0);
		TextPrinter.selectFont(1);
		TextPrinter.drawString(32767, 160, 2, 1);
		Canvas.graphics = null;
		GameState.beginFrame();
		// The dialog sprite uses animation 3. The bounds of that animation's last frame, centred
		// at (160, 120), anchor every window below.
		GameState.markDirty(dialogId = SpriteFactory.makeSprite(10, 3, 0, false, 160, 120));
		Background.getFrameBounds(10, Background.frameAt(10, 3, Background.frameCount(10, 3) - 1), 160, 120, Canvas.bounds);
		short left = Canvas.bounds[0];
		short top = Canvas.bounds[1];
		// Each window is created hidden. State 2 shows them with slide offsets when the dialog
		// opens.
		weekdayWindow = GameState.hideNode(SpriteOps.createWindow(left + 24, top + 11, 100, 22, 5, 22, 4, 117 + weekday));
		SpriteOps.setNumber(dayGauge = SpriteOps.createGauge(left + 32, top + 23, 5), levelDay, 4);
		GameState.hideNode(dayGauge);
		dayDot = GameState.hideNode(SpriteOps.createTextSprite(GameState.currentShorts[dayGauge + 2], GameState.currentShorts[dayGauge + 1], 46, 5));
		monthWindow = GameState.hideNode(SpriteOps.createWindow(left + 50, top + 23, 100, 22, 5, 22, 4, 279 + levelMonth));
		gameWindow = GameState.hideNode(SpriteOps.createWindow(left + 20, top + 39, 115, 60, 6, 22, 4, 55 + game));
		TextPrinter.clearBuffer();
		// remaining includes the current level. String 178 is used when it is 1 and 179 otherwise.
		int remaining = levelCount - currentIndex;
		TextPrinter.appendInt(remaining);
		TextPrinter.appendChar(' ');
		TextPrinter.appendString(remaining == 1 ? 178 : 179);
		TextPrinter.appendChar(' ');
		TextPrinter.appendString(177);
		remainingWindow = GameState.hideNode(SpriteOps.createWindow(left + 20, top + 87, 120, 40, 4, 14, 4, 32767));
		GameState.panelId = BoardLogic.buildPanel(89, 90);
		TextPrinter.selectFont(1);
		monthLabel = GameState.hideNode(SpriteOps.createSprite(93, 67, 100, 25, 1, 25, 1, -32768));
		// gridStart marks the first of 31 day cells, enough for the longest month, and selectDay
		// rewrites them in place.
		gridStart = GameState.writePos;

		for(int i = 0; i < 31; i++) {
			GameState.hideNode(SpriteOps.createGauge(0, 0, 0));
		}

		// Three day markers, then cursorSprite, each 12 slots apart. selectDay fills at most these
		// three, so a month holds at most three played or current levels.
		markerStart = GameState.writePos;
		// Markers are placed and animated by selectDay; here they only reserve nodes.
		GameState.hideNode(SpriteFactory.spawnAt(10, -32768, 27, 0, 0));
		GameState.hideNode(SpriteFactory.spawnAt(10, -32768, 27, 0, 0));
		GameState.hideNode(SpriteFactory.spawnAt(10, -32768, 27, 0, 0));
		markerCount = 0;
		cursorSprite = GameState.hideNode(SpriteFactory.spawnAt(10, -32768, 27, 0, 0));
		TextPrinter.selectFont(3);
		gameLabel = GameState.hideNode(SpriteOps.createSprite(112, 154, 78, 40, 3, TextPrinter.lineHeight, 8, -32768));
		TextPrinter.selectFont(7);
		gradeLabel = GameState.hideNode(SpriteOps.createSprite(98, 162, 50, 50, 7, TextPrinter.lineHeight, 4, 260));
		// month is -1 here, so this call always builds the grid and may switch to state 4 for the
		// cursor walk.
		selectDay(currentIndex);
		CommandSender.sendCommand(1236);
		GameState.writePos = GameState.currentShorts[46];
		GameState.finishFrame();
	}

	/**
	 * When no extras remain, builds the year summary: the heading, text 172, the title between two
	 * arrows, eight game names with grade marks, and a panel. The names, marks, title and arrows
	 * are created hidden, and state 8 then reveals them after a 500 ms delay.
	 */
	public static void startBonusRound()
	{
		GameState.mode = 3;
		roundWeight = 15;
		// While extras remain, each is handed to GameMain with bonusRoundPlaying set and roundWeight
		// 15. After the last one, extraIndex becomes -1 and the summary screen is built.
		if(extraIndex < extraCount) {
			GameState.writePos = GameState.currentShorts[46];
			GameState.itemCount = 0;
			GameState.state = 5;
			short offset = GameState.currentShorts[70 + extraIndex];
			game = GameState.currentBytes[offset];
			gameLevel = GameState.currentBytes[offset + 1];
			bonusRoundPlaying = true;
			GameMain.handleCommand(game, gameLevel);
			return;
		}

		extraIndex = -1;
		GameState.writePos = GameState.currentShorts[46];
		GameState.itemCount = 0;
		Canvas.graphics = GameState.screenGraphics;
		GameState.drawBackground();
		Background.drawLayer(12, 58, 160, 120);
		Background.getFrameBounds(12, 58, 160, 120, Canvas.bounds);
		short left = Canvas.bounds[0];
		short top = Canvas.bounds[1];
		int width = Canvas.bounds[2] - Canvas.bounds[0];
		TextPrinter.selectFont(2);
		TextPrinter.drawString(2, 160, top, 1);
		TextPrinter.selectFont(1);
		TextPrinter.drawText(172, left + 11, top + 20, width - 22, 1, TextPrinter.lineHeight);
		// y is the line just below text 172, where the title row goes.
		int y = top + (20 + TextPrinter.measureHeight(172, width - 22, TextPrinter.lineHeight));
		GameState.beginFrame();
		TextPrinter.selectFont(2);
		int titleWidth = TextPrinter.getTextWidth(136 + figure);
		// Centres the title. The right arrow sits at the mirrored x, 320 - titleX.
		int titleX = 320 - titleWidth >> 1;
		leftArrow = GameState.hideNode(SpriteFactory.makeSprite(12, 1, 0, false, titleX, y + (TextPrinter.lineHeight >> 1)));
		rightArrow = GameState.hideNode(SpriteFactory.makeSprite(12, 2, 0, false, 320 - titleX, y + (TextPrinter.lineHeight >> 1)));
		titleLabel = GameState.hideNode(SpriteOps.createSprite(titleX, y, titleWidth, 25, 2, 25, 1, 136 + figure));
		int listTop = y + TextPrinter.lineHeight;
		TextPrinter.selectFont(1);
		int maxWidth = 0;

		// Finds the widest of the eight game names, strings 55 to 62, to centre the list.
		for(int i = 0; i < 8; i++) {
			int textWidth;
			if((textWidth = TextPrinter.getTextWidth(i + 55)) > maxWidth) {
				maxWidth = textWidth;
			}
		}

		// indent centres a row made of the widest name, a 7-pixel gap and an 8-pixel mark. For
		// example, width 200 and maxWidth 120 give (200 - 120 - 15) >> 1 = 32.
		int indent = width - maxWidth - 7 - 8 >> 1;
		// 112 is eight rows of 14 pixels. After 34 and 28 are also subtracted from the space below
		// the title, half the leftover is added to centre the block.
		int rowY = listTop + (240 - listTop - 34 - 28 - 112 >> 1);
		// The first 7 moves to the divider drawn at rowY, and the second 7 steps past it to the
		// first row.
		rowY += 7;
		Background.drawLayer(8, 44, 160, rowY);
		rowY += 7;
		gameLabelStart = GameState.writePos;

		for(int i = 0; i < 8; i++) {
			GameState.hideNode(SpriteOps.createSprite(left + indent, rowY + i * 14, width - 22 - 8, TextPrinter.lineHeight, 1, TextPrinter.lineHeight, 4, i + 55));
		}

		gradeMarkStart = GameState.writePos;

		for(int i = 0; i < 8; i++) {
			// Reads the grade byte for game i. Grades 0 to 4 pick characters 85 down to 81, and
			// any other value keeps character 80.
			int grade = BitUtil.readByte(i, 186);
			char mark = TextPrinter.getCharAt(80);
			switch(grade) {
				case 0:
					mark = TextPrinter.getCharAt(85);
					break;
				case 1:
					mark = TextPrinter.getCharAt(84);
					break;
				case 2:
					mark = TextPrinter.getCharAt(83);
					break;
				case 3:
					mark = TextPrinter.getCharAt(82);
					break;
				case 4:
					mark = TextPrinter.getCharAt(81);
					break;
			}

			GameState.hideNode(SpriteOps.createTextSprite(left + width - 8 - indent, rowY + i * 14 - 4, mark, 2));
		}

		// 119 is the list's 112 plus 7, which places the closing divider just below the last row.
		rowY += 119;
		Background.drawLayer(8, 44, 160, rowY);
		Canvas.graphics = null;
		GameState.panelId = BoardLogic.buildPanel(89, 87);
		CommandSender.sendCommand(1235);
		// revealIndex, timer and bonusPhase 0 start the staged reveal handled by state 8.
		revealIndex = 0;
		GameState.writePos = GameState.currentShorts[46];
		GameState.finishFrame();
		GameState.state = 8;
		GameState.timer = 500;
		bonusPhase = 0;
	}


	// lays out the rank text; with measureOnly set only the height is measured
	private static int drawDialog(boolean measureOnly, int rank, int x, int y, int width)
	{
		TextPrinter.selectFont(1);
		if(!measureOnly) {
			TextPrinter.drawText(180, x, y, width, 1, TextPrinter.lineHeight);
		}

		// Each step advances y by the measured height minus 1, so lines overlap by one pixel. With
		// measureOnly set and y 0, the return value is the block's full height.
		y += TextPrinter.measureHeight(180, width, TextPrinter.lineHeight) - 1;
		TextPrinter.selectFont(2);
		if(!measureOnly) {
			TextPrinter.drawText(136 + figure, x, y, width, 1, TextPrinter.lineHeight);
		}

		y += TextPrinter.measureHeight(136 + figure, width, TextPrinter.lineHeight) - 1;
		TextPrinter.selectFont(1);
		if(!measureOnly) {
			TextPrinter.drawText(181, x, y, width, 1, TextPrinter.lineHeight);
		}

		y += TextPrinter.measureHeight(181, width, TextPrinter.lineHeight) - 1;
		TextPrinter.selectFont(2);
		TextPrinter.clearBuffer();
		TextPrinter.appendInt(rank);
		int suffix = 99;
		switch (rank % 100 / 10 == 1 ? 0 : rank % 10) {
			case 1:
				suffix = 96;
				break;
			case 2:
				suffix = 97;
				break;
			case 3:
				suffix = 98;
				break;
		}

		TextPrinter.appendString(suffix);
		if(!measureOnly) {
			TextPrinter.drawText(32767, x, y, width, 1, TextPrinter.lineHeight);
		}

		y += TextPrinter.measureHeight(32767, width, TextPrinter.lineHeight) - 1;
		TextPrinter.selectFont(1);
		if(!measureOnly) {
			TextPrinter.drawText(182, x, y, width, 1, TextPrinter.lineHeight);
		}

		// The line before text 1 is measured with lineHeight - 2, and then 6 more pixels of gap
		// are added.
		y += TextPrinter.measureHeight(182, width, TextPrinter.lineHeight - 2) + 2 + 4;
		TextPrinter.selectFont(1);
		if(!measureOnly) {
			TextPrinter.drawText(1, x, y, width, 1, TextPrinter.lineHeight - 2);
		}

		return y + TextPrinter.measureHeight(1, width, TextPrinter.lineHeight);
	}

	// lays out the text for the first rank; with measureOnly set only the height is measured
	private static int drawSummary(boolean measureOnly, int x, int y, int width)
	{
		TextPrinter.selectFont(1);
		if(!measureOnly) {
			TextPrinter.drawText(173, x, y, width, 1, TextPrinter.lineHeight);
		}

		y += TextPrinter.measureHeight(173, width, TextPrinter.lineHeight);
		TextPrinter.selectFont(2);
		if(!measureOnly) {
			TextPrinter.drawText(136 + figure, x, y, width, 1, TextPrinter.lineHeight);
		}

		y += TextPrinter.measureHeight(136 + figure, width, TextPrinter.lineHeight);
		// Icon frame 77 is measured at the origin. Its top bound is subtracted so the icon starts
		// at y, and it is centred horizontally within width.
		Background.getFrameBounds(12, 77, 0, 0, Canvas.bounds);
		short iconTop = Canvas.bounds[1];
		if(!measureOnly) {
			Background.drawLayer(12, 77, x + (width - Canvas.bounds[0] - Canvas.bounds[2] >> 1), y - iconTop);
		}

		y += Canvas.bounds[3] - iconTop;
		TextPrinter.selectFont(1);
		TextPrinter.clearBuffer();
		TextPrinter.appendString(174);
		TextPrinter.appendChar(' ');
		TextPrinter.appendString(1);
		if(!measureOnly) {
			TextPrinter.drawText(32767, x, y, width, 1, TextPrinter.lineHeight);
		}

		return y + TextPrinter.measureHeight(32767, width, TextPrinter.lineHeight);
	}


	public static void restart()
	{
		GameState.releaseSprites();
		GameState.releaseResources();
	}

	/**
	 * Lower is better. Over 400 totalScore always gives 1, and 0 gives 20. Otherwise the first k
	 * where totalScore / 2 reaches (totalWeight + 1) * (39 - k) / 40 decides; e.g. totalWeight
	 * 199 and totalScore 100 give 50 ≥ 5 * (39 - k), first true at k = 29, so rank 30. The
	 * threshold at k = 39 is 0, so 40 comes back only for negative totalScore.
	 */
	public static int getRank()
	{
		if(totalScore > 400) {
			return 1;
		} else if(totalScore == 0) {
			return 20;
		} else {
			// A second example: totalScore 400 is not over 400, and with totalWeight 399,
			// halfScore 200 ≥ 10 * (39 - k) first holds at k = 19, giving rank 20.
			int halfScore = totalScore >> 1;

			for(int k = 0; k < 40; k++) {
				if(halfScore >= ((totalWeight + 1) * (39 - k) / 40)) {
					return k + 1;
				}
			}

			return 40;
		}
	}


	/**
	 * Called once per frame. Branches that act on a press clear Input.pressed so the next screen
	 * does not see the same press. Backing out of state 0, confirming the dialog, leaving state 3
	 * and the final confirm in state 11 return early and skip GameState.pollFrame.
	 */
	public static void updateState()
	{
		switch (GameState.state) {
			case 0:
				if(Input.isDown(114720)) {
					if(Input.isDown(65536)) {
						currentIndex = -1;
						GameMain.popState();
						return;
					}

					// figure changes each game and selects the title string 136 + figure.
					figure = (byte)Display2.randomFigure();
					BitUtil.saveCalendar();
					totalScore = 0;
					page = 0;
					drawYearScreen(0);
					Input.pressed = 0;
				}

				break;

			case 1:
				if(Input.isDown(49184)) {
					// From level index 8 on, the weight is 10; before that it is 5.
					roundWeight = currentIndex >= 8 ? 10 : 5;
					GameMain.handleCommand(game, gameLevel);
					return;
				}

				// Back closes the dialog: animation 2 plays and state 2 waits for it to end before
				// restoring the calendar nodes. The windows are hidden at once.
				if(Input.isDown(65536)) {
					nextState = 3;
					GameState.state = 2;
					SpriteFactory.setAnim(dialogId, 10, 2, 0, false);
					Input.pressed = 0;
					GameState.hideNode(dayGauge);
					GameState.hideNode(dayDot);
					GameState.hideNode(monthWindow);
					GameState.hideNode(weekdayWindow);
					GameState.hideNode(gameWindow);
					GameState.hideNode(remainingWindow);
				}
				break;

			// waits for the dialog animation to finish
			case 2:
				// Slot 5 of the dialog sprite becomes -32768 when its animation ends. Only then is
				// the target saved in nextState applied (1: dialog, 3: calendar).
				if(GameState.currentShorts[dialogId + 5] == -32768) {
					if(nextState == 1) {
						GameState.showNode(dayGauge);
						// dayDot is shown only for the "de" language.
						if(Geometry.languages[GameMain.language].equals("de")) {
							GameState.showNode(dayDot);
						}

						GameState.showNode(monthWindow);
						GameState.showNode(weekdayWindow);
						GameState.showNode(gameWindow);
						GameState.showNode(remainingWindow);
						SpriteOps.setSlideOffset(weekdayWindow, 700);
						SpriteOps.setSlideOffset(monthWindow, 700);
						SpriteOps.setSlideOffset(gameWindow, 700);
						SpriteOps.setSlideOffset(remainingWindow, 1000);
					} else {
						// Only the first daysInMonth[month] cells are shown, 10 slots apart,
						// matching the cells selectDay filled.
						byte days = daysInMonth[month];
						int cell = gridStart;
						int n = 0;

						while(n < days) {
							GameState.markDirty(cell);
							GameState.showNode(cell);
							++n;
							cell += 10;
						}

						GameState.markDirty(monthLabel);
						GameState.showNode(monthLabel);
						GameState.markDirty(cursorSprite);
						GameState.showNode(cursorSprite);
						int i = 0;
						int marker = markerStart;

						while(i < markerCount) {
							GameState.markDirty(marker);
							GameState.showNode(marker);
							++i;
							marker += 12;
						}

						GameState.markDirty(gameLabel);
						GameState.showNode(gameLabel);
						// The grade label belongs only to levels already played.
						if(selected < currentIndex) {
							GameState.showNode(gradeLabel);
						}
					}

					GameState.state = nextState;
				}

				break;

			case 3:
				if(Input.isDown(65536)) {
					GameMain.popState();
					Input.pressed = 0;
					return;
				}

				// Confirm opens the dialog only on the current level. Earlier and later levels can
				// be browsed but not started from here.
				if(Input.isDown(49184) && currentIndex == selected) {
					nextState = 1;
					GameState.state = 2;
					SpriteFactory.setAnim(dialogId, 10, 3, 0, false);
					Input.pressed = 0;
					byte days = daysInMonth[month];
					int cell = gridStart;
					int n = 0;

					while(n < days) {
						GameState.markDirty(cell);
						GameState.hideNode(cell);
						++n;
						cell += 10;
					}

					GameState.markDirty(monthLabel);
					GameState.hideNode(monthLabel);
					GameState.markDirty(cursorSprite);
					GameState.hideNode(cursorSprite);
					int i = 0;
					int marker = markerStart;

					while(i < markerCount) {
						GameState.markDirty(marker);
						GameState.hideNode(marker);
						++i;
						marker += 12;
					}

					GameState.markDirty(gameLabel);
					GameState.hideNode(gameLabel);
					if(selected < currentIndex) {
						GameState.hideNode(gradeLabel);
					}

					break;
				}

				// 8192 or 16 steps back one level, and 2048 or 64 steps forward one. Any other
				// input leaves the state unchanged.
				if(!Input.isDown(8192) && !Input.isDown(16)) {
					if(!Input.isDown(2048) && !Input.isDown(64)) {
						break;
					}

					Input.pressed = 0;
					// selected is clamped to 0 .. levelCount - 1.
					if(++selected >= levelCount) {
						selected = levelCount - 1;
					}

					selectDay(selected);
					break;
				}

				Input.pressed = 0;
				if(--selected < 0) {
					selected = 0;
				}

				selectDay(selected);
				break;

			// moves the cursor day by day towards the selected date
			case 4:
				// Every 50 ms the cursor moves one step, whole weeks first. For example, from
				// cursorDay 0 to day 17 it moves to 7, 14, 15, 16 and 17, and stops on the next
				// tick, for six ticks in all.
				if((GameState.timer -= GameMain.frameMs) < 0) {
					GameState.timer = 50;
					short offset = GameState.currentShorts[54 + selected];
					byte day = GameState.currentBytes[offset + 3];
					if(cursorDay == day) {
						GameState.state = 3;
						GameState.markDirty(cursorSprite);
						// Sets the arrived cursor's animation: 6 on the first level, 5 on the
						// last, 4 otherwise. With a single level, 6 is used.
						if(selected == 0) {
							SpriteFactory.setAnim(cursorSprite, 10, 6, 0, true);
						} else if(selected == levelCount - 1) {
							SpriteFactory.setAnim(cursorSprite, 10, 5, 0, true);
						} else {
							SpriteFactory.setAnim(cursorSprite, 10, 4, 0, true);
						}

						GameState.markDirty(cursorSprite);
					} else if(cursorDay <= day - 7) {
						cursorDay += 7;
					} else if(cursorDay >= day + 7) {
						cursorDay -= 7;
					} else if(cursorDay < day) {
						++cursorDay;
					} else {
						--cursorDay;
					}

					int firstColumn = firstWeekday(month);
					// Finds the grid cell of a day, with columns and rows of 14 pixels from (100,
					// 84). For example, month 0 starts in column 3, so day 10 is cell 12: x = 100
					// + 5 * 14 = 170 and y = 84 + 14 = 98.
					int x = 100 + (firstColumn + cursorDay - 1) % 7 * 14;
					int y = 84 + (firstColumn + cursorDay - 1) / 7 * 14;
					GameState.markDirty(cursorSprite);
					SpriteFactory.moveTo(cursorSprite, x, y);
					GameState.markDirty(cursorSprite);
				}

				break;

			case 6:
			case 7:
				if(Input.isDown(49184)) {
					if(page == 0) {
						page = 1;
						// The state number tells drawYearScreen which text set to redraw.
						drawYearScreen(GameState.state == 6 ? 0 : 1);
						Input.pressed = 0;
						break;
					}

					// On the second page, the year's end starts the bonus rounds from extra 0 and the
					// intro starts the current level.
					if(GameState.state == 7) {
						extraIndex = 0;
						BitUtil.saveCalendar();
						startBonusRound();
					} else {
						startLevel();
					}

					Input.pressed = 0;
					break;
				}

				if(Input.isDown(65536)) {
					if(page == 1) {
						page = 0;
						drawYearScreen(GameState.state == 6 ? 0 : 1);
						Input.pressed = 0;
						break;
					}

					// Leaving the year's end sets currentIndex to levelCount; leaving the intro
					// sets it to -1.
					if(GameState.state == 7) {
						currentIndex = levelCount;
					} else {
						currentIndex = -1;
					}

					GameMain.popState();
					Input.pressed = 0;
				}

				break;

			case 8:
				// Back jumps to phase 4, which shows everything at once. In phase 3 it is ignored,
				// so the summary waits for confirm.
				if(Input.isDown(65536) && bonusPhase != 3) {
					bonusPhase = 4;
				}

				switch(bonusPhase) {
					case 0:
						if((GameState.timer -= GameMain.frameMs) < 0) {
							bonusPhase = 1;
							GameState.timer = 500;
						}

						break;

					case 1:
						if((GameState.timer -= GameMain.frameMs) < 0) {
							GameState.showNode(leftArrow);
							GameState.showNode(rightArrow);
							GameState.showNode(titleLabel);
							Effects.flash(6, 1235, 140, 63, 8, 400);
							Effects.flash(6, 1235, 160, 63, 8, 400);
							Effects.flash(6, 1235, 180, 63, 8, 400);
							bonusPhase = 2;
							GameState.timer = 500;
							revealIndex = -1;
						}

						break;

					case 2:
						if((GameState.timer -= GameMain.frameMs) < 0) {
							if(revealIndex == -1) {
								// The first tick of phase 2 shows all eight names. Each later tick
								// reveals one grade mark with a flash, and the tick after the
								// eighth mark moves to phase 3.
								for(int i = 0; i < 8; i++) {
									GameState.showNode(gameLabelStart + i * 14);
								}
							} else if(revealIndex < 8) {
								int mark = gradeMarkStart + revealIndex * 7;
								// The flash sits at the mark's stored x and 14 below its stored y.
								Effects.flash(6, 1235, GameState.currentShorts[mark], GameState.currentShorts[mark + 1] + 14, 8, 400);
								GameState.showNode(mark);
							} else {
								bonusPhase = 3;
							}

							revealIndex++;
							GameState.timer = 500;
						}

						break;

					case 3:
						BoardLogic.setRightLabel(GameState.panelId, 99);
						if(Input.isDown(49184)) {
							GameState.writePos = GameState.currentShorts[46];
							GameState.itemCount = 0;
							int rank = getRank();
							// firstPlace is 1 only for rank 1. It selects icon 69 with drawSummary
							// instead of drawDialog, and dialog text 184 instead of 183.
							int firstPlace = rank <= 1 ? 1 : 0;
							if(bestRank > rank || bestRank == -1) {
								bestRank = rank;
							}

							BitUtil.saveCalendar();
							Canvas.graphics = GameState.screenGraphics;
							Background.drawLayer(12, 33, 160, 120);
							GameState.drawFrame(160, 120);
							Background.drawLayer(12, 78, 160, 120);
							Background.getFrameBounds(12, 78, 160, 120, Canvas.bounds);
							int textX = Canvas.bounds[0] + 25;
							int textY = Canvas.bounds[1] + 9;
							int textWidth = Canvas.bounds[2] - textX - 15;
							if(firstPlace != 0) {
								Background.getFrameBounds(12, 69, 0, 0, Canvas.bounds);
								Background.drawLayer(12, 69, textX - Canvas.bounds[2] + 10, textY + Canvas.bounds[3] - 10);
								// Measures first with measureOnly set, then draws centred in a
								// 180-pixel band. Both passes must select the same fonts in the
								// same order.
								drawSummary(false, textX, textY + (180 - drawSummary(true, 0, 0, textWidth) >> 1), textWidth);
							} else {
								drawDialog(false, rank, textX, textY + (180 - drawDialog(true, rank, 0, 0, textWidth) >> 1), textWidth);
							}

							GameState.drawIcon(42, 157, 8);
							Canvas.graphics = null;
							GameState.beginFrame();
							SpriteFactory.makeSprite(4, 0, 0, true, 42, 157);
							SpriteFactory.makeSprite(12, 3, 0, true, 42, 157);
							// The result dialog stays hidden until confirm in state 9, and confirm
							// in state 11 leaves the mode.
							GameState.hideNode(resultDialog = BoardLogic.buildDialog(firstPlace != 0 ? 184 : 183, 1, 89, 99));
							if(firstPlace != 0) {
								CommandSender.sendCommand(1235);
								Effects.flash(6, 1235, textX + (textWidth >> 1), textY + 90, 30, 2000);
							}

							BoardLogic.buildPanel(89, 99);
							GameState.writePos = GameState.currentShorts[46];
							GameState.finishFrame();
							GameState.state = 9;
							Input.pressed = 0;
						}

						break;

					// skip the reveal animation
					case 4:
						GameState.showNode(leftArrow);
						GameState.showNode(rightArrow);
						GameState.showNode(titleLabel);

						for(int i = 0; i < 8; i++) {
							GameState.showNode(gameLabelStart + i * 14);
							GameState.showNode(gradeMarkStart + i * 7);
						}

						bonusPhase = 3;
						break;
				}

				break;

			case 9:
				if(Input.isDown(49184)) {
					GameState.showNode(resultDialog);
					Input.pressed = 0;
					GameState.state = 11;
				}

				break;

			case 11:
				if(Input.isDown(49184)) {
					GameMain.popState();
					Input.pressed = 0;
					return;
				}

				break;
		}

		GameState.pollFrame();
	}

	// weekday column of the first day of the given month
	private static int firstWeekday(int month)
	{
		// Month 0 starts in column 3, and each month shifts the start by its length mod 7. For
		// example, month 2 gives 3 + 31 % 7 = 6, then 6 + 28 % 7 = 6, so column 6.
		int result = 3;

		for(int i = 0; i < month; i++) {
			result = (result + daysInMonth[i] % 7) % 7;
		}

		return result;
	}


	/**
	 * Moves the calendar to level id's date. The grid is rebuilt only when the month changes;
	 * otherwise only the cursor walk, game label and grade label are updated.
	 */
	private static void selectDay(int id)
	{
		short offset = GameState.currentShorts[id + 54];
		short newMonth;
		if((newMonth = GameState.currentBytes[offset + 4]) != month) {
			// Moving to a later month starts the walk at 0, before day 1. Moving to an earlier
			// month starts it at the month's length minus 1, for example 30 for a 31-day month.
			if(newMonth > month) {
				cursorDay = 0;
			} else if(newMonth < month) {
				cursorDay = (byte)(daysInMonth[newMonth] - 1);
			}

			month = newMonth;
			SpriteOps.updateSprite(monthLabel, 124 + month);
			GameState.showNode(monthLabel);
			int marker = markerStart;
			markerCount = 0;
			byte days = daysInMonth[month];
			int column = firstWeekday(month);
			int x = 100 + column * 14;
			int y = 84;
			// cell takes each created gauge's id. After the loop, adding 10 points it at the first
			// unused day cell.
			int cell = gridStart - 10;
			short savedWritePos = GameState.writePos;
			// writePos points at gridStart so the gauges created below overwrite the 31 reserved day
			// cells in place; it is restored afterwards.
			GameState.writePos = gridStart;

			for(int i = 0; i < days; i++) {
				// 1: already played, 2: current level, 3: later level, 0: no level on this day
				int status = 0;

				for(int level = 0; level < levelCount; level++) {
					short levelOffset = GameState.currentShorts[level + 54];
					if(GameState.currentBytes[levelOffset + 4] == month && GameState.currentBytes[levelOffset + 3] == i + 1) {
						// The first level whose date matches wins, and its index compared with
						// currentIndex sets the status.
						status = level < currentIndex ? 1 : (level == currentIndex ? 2 : 3);
						break;
					}
				}

				int gauge;
				// Played and current days each take one of the three markers, with frame 28 or 27.
				// A later day only gets gauge style 3.
				if(status == 1) {
					gauge = 3;
					SpriteFactory.moveTo(marker, x, y);
					SpriteFactory.setAnim(marker, 10, -32768, 28, false);
					GameState.showNode(marker);
					markerCount++;
					marker += 12;
				} else if(status == 2) {
					gauge = 3;
					SpriteFactory.moveTo(marker, x, y);
					SpriteFactory.setAnim(marker, 10, -32768, 27, false);
					GameState.showNode(marker);
					markerCount++;
					marker += 12;
				} else if(status == 3) {
					gauge = 3;
				} else {
					gauge = 0;
				}

				SpriteOps.setNumber(cell = SpriteOps.createGauge(x, y, gauge), i + 1, 1);
				x += 14;
				// The grid has seven columns of 14 pixels. After the seventh column, y moves down
				// 14 pixels and x returns to 100.
				if(++column >= 7) {
					column = 0;
					y += 14;
					x = 100;
				}
			}

			cell += 10;
			int rest = days;

			// Cells past the month's length, and markers beyond markerCount, are registered again
			// rather than shown.
			while(rest < 31) {
				GameState.hideNode(cell);
				++rest;
				cell += 10;
			}

			int filled = markerCount;

			while(filled < 3) {
				GameState.hideNode(marker);
				++filled;
				marker += 12;
			}

			// Reduces itemCount by one for each day cell re-created in place. writePos is restored
			// so that later nodes keep their slots.
			GameState.itemCount -= days;
			GameState.writePos = savedWritePos;
			GameState.finishFrame();
		}

		int firstColumn = firstWeekday(month);
		byte day = GameState.currentBytes[offset + 3];
		// If the cursor is already on the day, nothing walks. Otherwise the cursor is drawn at its
		// start day with frame 33, and state 4 walks it.
		if(cursorDay != day) {
			int x = 100 + (firstColumn + cursorDay - 1) % 7 * 14;
			int y = 84 + (firstColumn + cursorDay - 1) / 7 * 14;
			GameState.markDirty(cursorSprite);
			SpriteFactory.moveTo(cursorSprite, x, y);
			SpriteFactory.setAnim(cursorSprite, 10, -32768, 33, false);
			GameState.markDirty(cursorSprite);
			GameState.showNode(cursorSprite);
			GameState.state = 4;
		}

		short levelGame = GameState.currentBytes[offset];
		TextPrinter.selectFont(3);
		// Slot 10 of the label gets font 3's line height before the rect is reset.
		GameState.currentShorts[gameLabel + 10] = TextPrinter.lineHeight;
		// Game 5's name gets a narrower rect at (122, 149). Other games use the 90-pixel rect at
		// (100, 161).
		if(levelGame == 5) {
			SpriteOps.setSpriteRect(gameLabel, levelGame + 55, 122, 149, 68, 40);
		} else {
			SpriteOps.setSpriteRect(gameLabel, levelGame + 55, 100, 161, 90, 40);
		}

		GameState.markDirty(gameLabel);
		GameState.showNode(gameLabel);
		// Levels before currentIndex show their grade label; later ones hide it.
		if(selected < currentIndex) {
			short selectedOffset = GameState.currentShorts[54 + selected];
			// Reads a played level's grade by its game, at index 189 + gameLevel, and shows it as
			// string 260 + grade.
			int grade = BitUtil.readByte(GameState.currentBytes[selectedOffset], 189 + GameState.currentBytes[selectedOffset + 1]);
			SpriteOps.updateSprite(gradeLabel, grade + 260);
			GameState.markDirty(gradeLabel);
			GameState.showNode(gradeLabel);
		} else {
			GameState.markDirty(gradeLabel);
			GameState.hideNode(gradeLabel);
		}

		// The left panel label is 89 only when the selected level is the current one, the only
		// case in which state 3 accepts confirm.
		BoardLogic.setLeftLabel(GameState.panelId, currentIndex != selected ? 99 : 89);
	}
}
