package unnamed;

public final class PageSequence extends GameState
{
  private static int tick;

  public static void touchTick(int t) {
    tick = tick;
  }

  public static short tableStart;
  public static short recordBase;
  public static short recordCount;
  private static short listStart;
  public static short totalCount;
  public static short offsetBase;
  public static short groupCount;
  public static short indexBase;
  public static short statsBase;
  public static short entryIndex;
  public static short rightEdge;
  public static short resultA;
  public static short summaryWindow;
  public static short questionText;

  public static short answersStart;
  public static short slotsStart;
  public static short rightMark;
  public static short labelsStart;
  public static short quitDialog;

  public static short currentSlot;
  public static short slotCount;
  public static short rightRow;
  public static short timeoutMs;
  public static short usedMask;

  public static short extraA;
  public static byte activeFlag;

  public static boolean loadSequence(int index) {
    currentLevel = (byte)index;
    gameId  = 7;

    short start = currentShorts[indexBase + index];
    // The next table entry marks the end, so indexBase + index + 1 must exist. Offsets 10 and 13
    // give 3 groups.
    int len = currentShorts[indexBase + index + 1] - start;
    short bytePos = currentShorts[45];

    accumA = 0;
    accumB = 0;
    accumC = 0;

    for (int k = 0; k < 6; k++)
      currentShorts[k + 47] = 0;

    autoPlay = BitUtil.readByte(gameId, 188) == 0;
    if      (mode == 4) autoPlay = true;
    else if (mode == 2) autoPlay = false;

    listStart  = bytePos;
    totalCount = 0;
    for (int idx = 0; idx < len; idx++) {
      byte count  = currentBytes[start + idx];
      short groupStart = currentShorts[offsetBase + idx];
      int groupLen = (currentShorts[offsetBase + idx + 1] - groupStart) / 5;
      // Records are 5 bytes wide. For example, groupStart = recordBase + 15 gives firstRecord 3,
      // and a next offset 10 bytes further gives groupLen 2.
      int firstRecord = (groupStart - recordBase) / 5;

      totalCount += count;

      Canvas.beginBatch();
      Canvas.deal(groupLen);

      // auto play keeps the group order, otherwise a value is drawn per entry
      for (int c = 0; c < count; c++) {
        if (autoPlay) {
          // Stored as a byte and read back signed by advanceEntry, so record indexes must stay
          // within 0..127.
          currentBytes[bytePos++] = (byte)(firstRecord + c);
        } else {
          currentBytes[bytePos++] = (byte)(firstRecord + Canvas.nextShuffled());
        }
      }
      int rowBase = tableStart + idx * 6;
      for (int k2 = 0; k2 < 6; k2++) {
        // Adds up the six row values weighted by count, for example count 2 and a byte of 3 adds
        // 6.
        currentShorts[k2 + 47] += count * (currentBytes[rowBase + k2] & 0xff);
      }

      Canvas.endBatch();
    }

    // Starts at -1 because advanceEntry pre-increments, so the first entry read is 0.
    entryIndex = -1;
    boolean advanced;
    if (advanced = advanceEntry()) {
      setRoundTime(clockTime);

      if (!autoPlay) showNode(introSlot);
      state = 0;
      hideNode(questionText);

      short records = answersStart;
      for (int k = 0; k < slotCount; k++, records += 14)
        hideNode(records);

      short slots = slotsStart;
      for (int j = 0; j < slotCount; j++, slots += 24)
        hideNode(slots);

      hideNode(slotsStart + ((currentSlot << 1) + 1) * 12);
      if (autoPlay) SequencePlayer.startScript(3);
    }

    Effects.playEffects();
    Effects.clearEffects();
    return advanced;
  }

  public static boolean advanceEntry() {
    writePos = currentShorts[46];
    itemCount = 0;

    // Returns false once all totalCount entries have been used. writePos is still reset first.
    if (++entryIndex == totalCount) return false;

    byte record = currentBytes[listStart + entryIndex];
    int entry  = recordBase + record * 5;

    currentSlot = 0;
    slotCount   = currentBytes[entry + 2];
    // The record holds a 1-based selection, so 0 becomes -1 and matches no row.
    rightRow  = (short)(currentBytes[entry + 3] - 1);
    // For example, a byte of 5 gives 500.
    timeoutMs = (short)(currentBytes[entry + 4] * 100);

    elapsed = 0;
    misses = 0;
    usedMask = 0;

    // find the group the entry record belongs to
    int group = 0;
    while (entry >= currentShorts[offsetBase + group + 1]) group++;

    statsBase = writePos;
    int rowBase = tableStart + group * 6;
    for (int j = 0; j < 6; j++)
      currentShorts[writePos++] = (short)(currentBytes[rowBase + j] & 0xff);

    short endPos = writePos;

    beginFrame();
    Canvas.graphics = screenGraphics;
    Canvas.graphics.setColor(0);
    Canvas.graphics.fillRect(0, 0, 320, 240);
    Background.drawLayer(8, 0, 160, 120);
    drawFrame(160, 100);
    drawIcon(35, 180, 7);
    Canvas.graphics = null;

    SpriteFactory.makeSprite(4, 0,  0, true, 35, 180);
    SpriteFactory.makeSprite(8, 2,  0, true, 35, 180);

    TextPrinter.selectFont(1);
    // Little-endian 16-bit value from the first two record bytes.
    int textId = (currentBytes[entry] & 0xff)
               | ((currentBytes[entry + 1] & 0xff) << 8);
    questionText = (short)SpriteOps.createSprite(
      73, 53, 190, 240, 1, TextPrinter.lineHeight, 1, textId);

    int rowY = currentShorts[questionText + 3] + 6;
    SpriteFactory.spawnAt(8, -32768, 44, 168, rowY);
    rowY += 6;

    Canvas.beginBatch();

    answersStart = writePos;
    byte answerCount = currentBytes[entry + 2];
    Canvas.deal(answerCount);
    Canvas.deal(answerCount);

    // the first row showing the stored selection becomes rightRow
    boolean selFound = false;
    for (short idx = 0; idx < answerCount; idx++) {
      int value = Canvas.nextShuffled();
      // nextShuffled is still called in auto play, so the value stream is consumed the same way.
      if (autoPlay) value = idx;
      if (value == rightRow && !selFound) {
        selFound    = true;
        rightRow = idx;
      }
      int handle = SpriteOps.createSprite(
        97, rowY, 170, 240, 1,
        TextPrinter.lineHeight, 4, textId + 1 + value);
      // Each row starts 2 above the bottom of the previous sprite.
      rowY = currentShorts[handle + 3] - 2;
    }

    slotsStart = writePos;
    for (short idx = 0; idx < answerCount; idx++) {
      int rec = answersStart + idx * 14;
      short rowTop = currentShorts[rec + 7];
      int labelY = rowTop + 7;
      SpriteFactory.spawnAt(8, -32768, 42, 91, labelY);
      hideNode(SpriteFactory.spawnAt(8, -32768, 43, 91, labelY));
    }

    TextPrinter.selectFont(1);
    labelsStart = writePos;
    for (short idx = 0; idx < answerCount; idx++) {
      int rec = answersStart + idx * 14;
      int anim = 4;
      // Vertical midpoint, for example rows 100 to 110 give 105.
      int labelY = currentShorts[rec + 1]
                 + ((currentShorts[rec + 3] - currentShorts[rec + 1]) >> 1);
      // Rows taller than the font are anchored near their top instead of centered.
      if (currentShorts[rec + 3] - currentShorts[rec + 1] > TextPrinter.lineHeight) {
        anim = 6;
        labelY = currentShorts[rec + 1] + (TextPrinter.lineHeight >> 1);
      } else if (currentShorts[rec + 2] - currentShorts[rec] > 85) {
        anim = 5;
      }
      hideNode(SpriteFactory.makeSprite(8, anim, 0, false, 97, labelY));
    }

    Canvas.endBatch();

    resultA = SpriteFactory.makeSprite(8, 1, 0, true, 210, 208);

    rightMark = hideNode(SpriteFactory.makeSprite(8, 3, 0, false, 0, 0));

    panelId = BoardLogic.buildPanel(91, 90);
    summaryWindow     = BoardLogic.buildSummary();

    TextPrinter.selectFont(0);
    quitDialog = hideNode(BoardLogic.buildDialog(108, 0, 88, 87));

    buildHud(readState(0), readState(1), readState(2),
             readState(3), readState(4), readState(5), 62);

    if (autoPlay) SequencePlayer.setupSprites();

    // Rewinds to just after the six row values copied at statsBase, which readState reads.
    writePos    = endPos;
    hideNode(summaryWindow);
    // Slot s uses the second 12-wide half of its 24-wide block, so slot 2 is at slotsStart + 60.
    showNode(slotsStart + ((currentSlot << 1) + 1) * 12);

    state      = 2;
    activeFlag = 1;
    finishFrame();

    return true;
  }

  private static short readState(int i) {
    return currentShorts[statsBase + i];
  }

  // moves to the previous slot not marked in usedMask, wrapping around
  public static short prevSlot() {
    int slot = currentSlot;

    do {
      if (--slot < 0) slot = slotCount - 1;
      // If every other slot is marked used, nothing is detached and currentSlot is returned
      // unchanged.
      if (slot == currentSlot) return currentSlot;
    } while ((usedMask & (1 << slot)) != 0);

    int oldPos;
    markDirty(oldPos = slotsStart + ((currentSlot << 1) + 1) * 12);
    hideNode(oldPos);

    int newPos;
    markDirty(newPos = slotsStart + ((slot << 1) + 1) * 12);
    showNode(newPos);

    // currentSlot is not updated here, so the caller must store the result.
    return (short)slot;
  }

  // moves to the next slot not marked in usedMask, wrapping around
  public static short nextSlot() {
    int slot = currentSlot;

    do {
      if (++slot >= slotCount) slot = 0;
      if (slot == currentSlot) return currentSlot;
    } while ((usedMask & (1 << slot)) != 0);

    int oldPos;
    markDirty(oldPos = slotsStart + ((currentSlot << 1) + 1) * 12);
    hideNode(oldPos);

    int newPos;
    markDirty(newPos = slotsStart + ((slot << 1) + 1) * 12);
    showNode(newPos);

    return (short)slot;
  }

  /**
   * One tick of the game (GameState.tickState, state 12). 0 the game's name until a key (the
   * demo goes on at once), then the question shows; 2 its clock starts; 3 up / down move over the
   * answers not tried and a select checks the one chosen: a wrong one is marked, costs a second
   * and counts a miss, the right one ends the question, and so does the time running out, which
   * counts up to the sixth mark and shows the right answer; 4 a second later the next question,
   * or after the last the round's result (11); 6 Back asks whether to quit, the clocks stopped
   * until No goes back to the question. Back leaves the demo at once, and it counts as seen.
   */
  public static void updatePage() {
    if ((autoPlay || state == 0) && leaveOnBack(gameId)) {
      return;
    }
    if (Input.isDown(65536) && BoardLogic.rightKeyLabel() == 90) {
      if (state == 3) {
        showNode(quitDialog);
        currentShorts[timeBar + 13] |= 0x40;
        state = 6;
      }
      Input.pressed = 0;
    }
    switch (state) {
    case 0:
      if (Input.isDown(49184) || autoPlay) {
        hideNode(introSlot);
        showNode(questionText);
        for (int k = 0; k < slotCount; k++) {
          showNode(answersStart + k * 14);
          showNode(slotsStart + k * 24);
        }
        showNode(slotsStart + ((currentSlot << 1) + 1) * 12);
        Input.pressed = 0;
        state = 2;
      }
      break;
    case 2:
      showNode(timeBar);
      state = 3;
      break;
    case 3:
      if (Input.isDown(1028)) {
        currentSlot = prevSlot();
      } else if (Input.isDown(4352)) {
        currentSlot = nextSlot();
      } else if (Input.isDown(49184)) {
        if (currentSlot != rightRow) {
          GameMain.soundPlayer.play(1, false);
          usedMask |= 1 << currentSlot;
          misses++;
          showNode(labelsStart + currentSlot * 12);
          BoardLogic.applyScoreDelta(timeBar, 1000);
          currentSlot = nextSlot();
        } else {
          GameMain.soundPlayer.play(8, false);
          SpriteFactory.moveTo(rightMark, 91, currentShorts[slotsStart + currentSlot * 24 + 11]);
          SpriteFactory.setAnim(rightMark, 8, 3, 0, false);
          showNode(rightMark);
          BoardLogic.applyScoreDelta(timeBar, 0);
          state = 4;
        }
      } else if (elapsed >= timeoutMs) {
        hideNode(slotsStart + ((currentSlot << 1) + 1) * 12);
        showNode(slotsStart + ((rightRow << 1) + 1) * 12);
        BoardLogic.applyScoreDelta(timeBar, -1);
        state = 4;
      }
      Input.pressed = 0;
      if (state == 4) {
        roundTime += elapsed + penaltyTime;
        timer = 1000;
      }
      break;
    case 4:
      Input.pressed = 0;
      if ((timer -= GameMain.frameMs) >= 0) {
        break;
      }
      if (entryIndex + 1 < totalCount) {
        advanceEntry();
        break;
      }
      BoardLogic.setRightLabel(panelId, 99);
      BoardLogic.fillResultPanel(resultPanel, 32767, endRound(roundTime));
      showNode(resultPanel);
      markDirty(resultPanel);
      state = 11;
      break;
    case 6:
      if (Input.isDown(32768)) {
        GameMain.popState();
        return;
      }
      if (Input.isDown(65536)) {
        hideNode(quitDialog);
        currentShorts[timeBar + 13] &= ~0x40;
        state = 3;
        Input.pressed = 0;
      }
      break;
    case 11:
      // checkMoveResult 1 leaves, 2 plays the level again (the calendar's replay)
      switch (resultKeys()) {
      case 1:
        return;
      case 2:
        loadSequence(currentLevel);
      }
      break;
    }
    pollFrame();
  }
}
