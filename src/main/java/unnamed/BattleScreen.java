package unnamed;

public class BattleScreen extends GameState {
	private static int tickCounter;
	public static short symbolTable;
	public static short symbolKinds;
	public static short cellTable;
	public static short cellCount;
	public static short tableBase;
	private static short pageBase;
	public static short pageCount;
	public static short groupBase;
	public static short indexBase;
	private static short symbolBase;
	private static short symbolCount;
	private static short choiceBase;
	private static short choiceCount;
	public static short spriteBase;
	public static short spriteCount;
	public static short entityBase;
	public static short entityCount;
	public static short summaryWindow;
	public static short leftIcon;
	public static short rightIcon;
	public static short rightMark;
	public static short wrongMark;
	public static short infoIcon;
	public static short statusIcon;
	public static short cursorX;
	public static short stepMs;
	public static short flightMs;
	public static short timeLimit;
	public static short xOffset;
	public static short turnIndex;
	public static boolean isDemo;
	public static short yOffset;
	public static short rightDigit;
	public static short statsBase;
	public static short bonusB;
	public static short bonusC;
	private static short hitChance;
	private static short lastSymbol;
	public static short shownCount;

	public static void resetTick(int ignored) {
		tickCounter = tickCounter;
	}

	/**
	 * picks this turn's table entries into the page at words[45] and sums their six stats into
	 * words[47..52]; returns whether the first battle started
	 */
	public static boolean prepareTurn(int level) {
		currentLevel = (byte)level;
		gameId = 2;
		short countStart = currentShorts[indexBase + level];
		int groupCount = currentShorts[indexBase + level + 1] - countStart;
		short pageStart = currentShorts[45];
		// modes 4 and 2 override the flag bit, forcing auto and manual play
		autoPlay = BitUtil.readByte(gameId, 188) == 0;
		if (mode == 4) {
			autoPlay = true;
		} else if (mode == 2) {
			autoPlay = false;
		}

		score = 0;
		counter = 0;
		battleTime = 0;

		for(int i = 0; i < 6; ++i) {
			currentShorts[i + 47] = 0;
		}

		pageBase = pageStart;
		pageCount = 0;
		if (autoPlay) {
			// auto play takes one entry each from groups 0 and 2 only, so pageCount ends at 2
			groupCount = 3;
		}

		for(int group = 0; group < groupCount; ++group) {
			byte picks;
			if (autoPlay) {
				if (group == 1) {
					continue;
				}

				picks = 1;
			} else {
				picks = currentBytes[countStart + group];
			}

			pageCount += picks;
			short groupStart = currentShorts[groupBase + group];
			// table entries are 15 bytes long
			int entryCount = (currentShorts[groupBase + group + 1] - groupStart) / 15;
			// turns a byte address into an entry index, e.g. a groupStart of tableBase + 45 gives
			// entry 3
			int firstEntry = (groupStart - tableBase) / 15;
			Canvas.beginBatch();

			for(int pick = 0; pick < picks; ++pick) {
				// picks within a group may repeat
				int entry = firstEntry + Math.abs(Canvas.nextRandom(entryCount));
				// the index is read back as a signed byte, so an entry past 127 would come back
				// negative
				currentBytes[pageStart++] = (byte)entry;
				int entryOffset = tableBase + entry * 15;

				for(int i = 0; i < 6; ++i) {
					currentShorts[i + 47] += currentBytes[entryOffset + 1 + i];
				}
			}

			Canvas.endBatch();
		}

		// startBattle pre-increments, so its first call uses page 0
		turnIndex = -1;
		boolean started;
		if (started = startBattle()) {
			removeSprite(rootId);
			if (!autoPlay) {
				showNode(introSlot);
			}

			state = 0;
			if (autoPlay) {
				SequencePlayer.startScript(4);
			}
		}

		Effects.beginEffects();
		Effects.endEffects();
		return started;
	}

	public static boolean startBattle() {
		writePos = currentShorts[46];
		itemCount = 0;
		// false once every picked entry has been played, or on the first call if pageCount is 0
		if (++turnIndex == pageCount) {
			return false;
		}

		(Canvas.graphics = screenGraphics).setColor(0);
		Canvas.graphics.fillRect(0, 0, 320, 240);
		Background.drawLayer(6, 0, 160, 120);
		drawFrame(160, 120);
		GameState.drawIcon(80, 55, 2);
		Canvas.graphics = null;
		byte entry = currentBytes[pageBase + turnIndex];
		int entryOffset = tableBase + entry * 15;
		elapsed = 0;
		misses = 0;
		statsBase = writePos;

		for(int i = 0; i < 6; ++i) {
			// stats sit in entry bytes 1 to 6; readData reads this copy
			currentShorts[writePos++] = currentBytes[entryOffset + 1 + i];
		}

		Canvas.beginBatch();
		// entry bytes 7/8, 9/10 and 11/12 are min/max pairs for sprites, symbols and choices; min
		// 2 and max 5 rolls over 4 values
		byte minChoices = currentBytes[entryOffset + 11];
		choiceCount = (short)(minChoices + Math.abs(Canvas.nextRandom(currentBytes[entryOffset + 12] - minChoices + 1)));
		choiceBase = writePos;

		// draw distinct choice values
		for(int i = 0; i < choiceCount; ++i) {
			short choice;
			int j;
			// a match leaves j at 0 or above and forces a reroll, so choiceCount must not exceed
			// the distinct values cellCount can give or this never ends
			do {
				choice = (short)Math.abs(Canvas.nextRandom(cellCount));
				for(j = i - 1; j >= 0 && choice != currentShorts[choiceBase + j]; --j) {
				}
			} while(j >= 0);

			currentShorts[writePos++] = choice;
		}

		byte minSymbols = currentBytes[entryOffset + 9];
		symbolCount = (short)(minSymbols + Math.abs(Canvas.nextRandom(currentBytes[entryOffset + 10] - minSymbols + 1)));
		Canvas.deal(symbolKinds);
		symbolBase = writePos;

		for(int i = 0; i < symbolCount; ++i) {
			currentShorts[writePos++] = (short)Canvas.nextShuffled();
		}

		byte minSprites = currentBytes[entryOffset + 7];
		spriteCount = (short)(minSprites + Math.abs(Canvas.nextRandom(currentBytes[entryOffset + 8] - minSprites + 1)));
		spriteBase = writePos;
		writePos += spriteCount;
		entityCount = currentBytes[entryOffset];
		entityBase = writePos;
		writePos += entityCount;
		int assigned = 0;

		// split the sprites among the symbols, 1 to 9 each
		for(int i = 0; i < symbolCount; ++i) {
			int share;
			if (i == symbolCount - 1) {
				// earlier symbols reserve one sprite for each symbol after them and the last takes
				// the remainder; the 1 to 9 clamp means the shares need not add up to spriteCount
				share = spriteCount - (symbolCount - i - 1) - assigned;
			} else {
				share = Canvas.nextRandom(spriteCount - (symbolCount - i - 1) - assigned);
			}

			if (share == 0) {
				share = 1;
			} else if (share > 9) {
				share = 9;
			}

			currentShorts[writePos++] = (short)share;
			assigned += share;
		}

		// byte 13 of 5 gives flightMs 500; it divides the entity velocities below, so it must
		// not be 0
		stepMs = (short)(currentBytes[entryOffset + 14] * 100);
		flightMs = (short)(currentBytes[entryOffset + 13] * 100);
		// heap used from here on is given back when writePos is restored before returning; the
		// tables below stay for the battle
		short savedHeap = writePos;
		beginFrame();
		SpriteFactory.makeSprite(4, 0, 0, true, 80, 55);
		SpriteFactory.makeSprite(6, 2, 0, true, 80, 15);
		SpriteFactory.makeSprite(6, 0, 0, true, 180, 204);
		// all bits set; each drawn symbol may clear its own bit
		Canvas.readyMask = -1;
		Canvas.deal(symbolCount);
		lastSymbol = -1;
		short slot = spriteBase;

		for(int i = 0; i < spriteCount; ++i) {
			short cell = pickCell();
			short x = (short)(160 + currentBytes[cell]);
			short y = currentBytes[cell + 1];
			int symbol;
			// -1 means the shuffle is used up, so reseed and draw again
			if ((symbol = Canvas.nextShuffled()) == -1) {
				Canvas.deal(symbolCount);
				symbol = Canvas.nextShuffled();
			}

			// repeated symbols get a smaller chance to clear their ready bit
			if (lastSymbol != symbol) {
				hitChance = 50;
			} else {
				// a run of the same symbol gets 50, 12, 3, then 0
				hitChance >>= 2;
			}

			if (Canvas.nextRandom(100) <= hitChance) {
				Canvas.readyMask &= ~(1 << symbol);
			}

			lastSymbol = (short)symbol;
			currentShorts[slot++] = hideNode(Collision.makeSymbol(currentShorts[symbolBase + symbol], x, y));
		}

		SpriteFactory.makeSprite(6, 1, 0, true, 180, 204);
		short entitySlot = entityBase;
		int side = 1;

		for(int i = 0; i < entityCount; ++i) {
			short cell = pickCell();
			short x = (short)(160 + currentBytes[cell]);
			short y = currentBytes[cell + 1];
			side = -side;
			// side starts at 1 and flips first, so targets alternate 137, 237, 137
			int targetX = 187 + side * 50;
			currentShorts[entitySlot] = hideNode(Collision.makeSymbol(currentShorts[symbolBase + Math.abs(Canvas.nextRandom(symbolCount))], x, y));
			short sprite = currentShorts[entitySlot];
			short spriteX = currentShorts[sprite + 12];
			short spriteY = currentShorts[sprite + 13];
			// velocity towards the target point at the bottom edge
			currentShorts[sprite + 10] = (short)((targetX - spriteX << 6 << 6) / flightMs);
			currentShorts[sprite + 11] = (short)((240 - spriteY << 6 << 6) / flightMs - (20 * flightMs >> 6));
			currentShorts[sprite + 15] = 1;
			++entitySlot;
		}

		CommandSender.sendCommand(0);
		Canvas.endBatch();
		panelId = BoardLogic.buildPanel(99, 90);
		leftIcon = hideNode(SpriteFactory.makeSprite(7, -32768, 21, false, 107, 120));
		rightIcon = hideNode(SpriteFactory.makeSprite(6, -32768, 0, false, 107, 120));
		rightMark = hideNode(SpriteFactory.makeSprite(6, -32768, 26, false, 122, 120));
		wrongMark = hideNode(SpriteFactory.makeSprite(6, -32768, 27, false, 122, 120));
		infoIcon = hideNode(SpriteFactory.makeSprite(6, -32768, 0, false, 157, 120));
		statusIcon = hideNode(SpriteFactory.makeSprite(12, 5, 0, false, 157, 120));
		summaryWindow = BoardLogic.buildSummary();
		buildHud(readData(0), readData(1), readData(2), readData(3), readData(4), readData(5), 57);
		if (autoPlay) {
			SequencePlayer.setupSprites();
		}

		writePos = savedHeap;
		hideNode(summaryWindow);
		maxTicks = 2500;
		state = 1;
		shownCount = 0;
		finishFrame();
		return true;
	}

	private static short pickCell() {
		short choice = currentShorts[choiceBase + Math.abs(Canvas.nextRandom(choiceCount))];
		// cells are two bytes, x offset then y offset, so choice 7 reads cellTable + 14 and 15
		return (short)(cellTable + (choice << 1));
	}

	private static short readData(int index) {
		return currentShorts[statsBase + index];
	}

	/**
	 * One tick of the game (GameState.tickState, state 13). A battle waits maxTicks, then shows its
	 * sprites one by one, each for three quarters of a step (stepMs ms), and sends entity k
	 * off with sprite k. Once all have landed it asks for one of its symbols: rightDigit, the times
	 * that symbol was shown, is the right digit. The clock runs until a digit is pressed; a wrong
	 * one costs 5 s. Right answers count in score, wrong ones in counter, the round's time with
	 * the penalties in battleTime.
	 */
	public static void updateBattle() {
		if (leaveOnBack(gameId)) {
			return;
		}

		switch(state) {
		case 0:
			// the first battle waits under the intro
			if (Input.isDown(49184) || autoPlay) {
				hideNode(introSlot);
				state = 1;
				Input.pressed = 0;
			}
			break;
		case 1:
			if ((maxTicks -= GameMain.frameMs) < 0) {
				tickCounter = stepMs;
				state = 2;
			}
			break;
		case 2:
			if ((tickCounter += GameMain.frameMs) >= stepMs * 3 / 4 && shownCount > 0) {
				hideNode(currentShorts[spriteBase + shownCount - 1]);
			}

			if (tickCounter >= stepMs) {
				if (shownCount == spriteCount) {
					state = 3;
					break;
				}

				tickCounter = 0;
				showNode(currentShorts[spriteBase + shownCount]);
				if (shownCount < entityCount) {
					showNode(currentShorts[entityBase + shownCount]);
				}

				++shownCount;
			}
			break;
		case 3:
			// entities hide once they have left the screen
			int landed = 0;
			while(landed < entityCount && (currentShorts[currentShorts[entityBase + landed] + 4] & 0x2000) != 0) {
				++landed;
			}

			if (landed < entityCount) {
				break;
			}

			short symbol = currentShorts[symbolBase + Canvas.nextRandom(symbolCount)];
			rightDigit = 0;
			// the entity handles follow the sprite handles
			for(int i = spriteBase; i < entityBase + entityCount; ++i) {
				if (currentShorts[currentShorts[i] + 7] == symbol) {
					++rightDigit;
				}
			}

			SpriteFactory.setAnim(rightIcon, 6, -32768, currentBytes[symbolTable + (symbol << 1)], false);
			showNode(leftIcon);
			showNode(rightIcon);
			showNode(statusIcon);
			showNode(timeBar);
			Input.pressed = 0;
			state = 4;
			break;
		case 4:
			if (Input.isDown(1023)) {
				hideNode(statusIcon);
				// stops the clock
				BoardLogic.applyScoreDelta(timeBar, 0);
				if (Input.lowestDigit() == rightDigit) {
					++score;
					showNode(rightMark);
				} else {
					++counter;
					showNode(wrongMark);
					BoardLogic.applyScoreDelta(timeBar, 5000);
				}

				battleTime += elapsed + penaltyTime;
				maxTicks = 1000;
				state = 5;
				Input.pressed = 0;
			}
			break;
		case 5:
			if ((maxTicks -= GameMain.frameMs) < 0) {
				// startBattle empties the list before it finds no entry left
				if (turnIndex + 1 < pageCount) {
					startBattle();
				} else {
					state = 12;
				}
			}
			break;
		case 7:
			GameMain.popState();
			return;
		case 11:
			if (Input.isDown(49184)) {
				int result = BoardLogic.checkMoveResult(resultPanel);
				if (result == 1) {
					state = 7;
				} else if (result == 2) {
					prepareTurn(currentLevel);
				}

				Input.pressed = 0;
			}

			if (Input.isDown(65536)) {
				BoardLogic.toggleReplayQuestion(resultPanel);
				Input.pressed = 0;
			}
			break;
		case 12:
			int picture = endRound(battleTime);
			// after the grade: ", 2/3 right"
			TextPrinter.appendChar(',');
			TextPrinter.appendChar(' ');
			TextPrinter.appendInt(score);
			TextPrinter.appendChar('/');
			TextPrinter.appendInt(score + counter);
			TextPrinter.appendChar(' ');
			TextPrinter.appendString(424);
			BoardLogic.fillResultPanel(resultPanel, 32767, picture);
			hideNode(gradeWindow);
			showNode(resultPanel);
			markDirty(resultPanel);
			state = 11;
		}

		pollFrame();
	}
}
