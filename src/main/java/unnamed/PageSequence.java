package unnamed;

public final class PageSequence extends GameState
{
  private static int tick;

  public static void touchTick(int t) {
    tick = tick;
  }

  public static short tableStart;
  public static short recordBase;
  public static short leftEdge;
  private static short listStart;
  public static short totalCount;
  public static short offsetBase;
  public static short topEdge;
  public static short indexBase;
  public static short cursor;
  public static short entryIndex;
  public static short rightEdge;
  public static short resultA;
  public static short resultB;
  public static short menuIndex;

  public static short recordsStart;
  public static short slotsStart;
  public static short resultC;
  public static short labelsStart;
  public static short resultD;

  public static short currentSlot;
  public static short slotCount;
  public static short selectedIndex;
  public static short timeoutMs;
  public static short usedMask;

  public static short extraA;
  public static byte activeFlag;

  public static boolean loadSequence(int index) {
    pageIndex = (byte)index;
    flagBits  = 7;

    short start = shorts[indexBase + index];
    // The next table entry marks the end, so indexBase + index + 1 must exist. Offsets 10 and 13
    // give 3 groups.
    int len = shorts[indexBase + index + 1] - start;
    short bytePos = shorts[45];

    accumA = 0;
    accumB = 0;
    accumC = 0;

    for (int k = 0; k < 6; k++)
      shorts[k + 47] = 0;

    compact = BitUtil.bitAt(flagBits, 188) == 0;
    if      (mode == 4) compact = true;
    else if (mode == 2) compact = false;

    listStart  = bytePos;
    totalCount = 0;
    for (int idx = 0; idx < len; idx++) {
      byte count  = bytes[start + idx];
      short startX = shorts[offsetBase + idx];
      int groupLen = (shorts[offsetBase + idx + 1] - startX) / 5;
      // Records are 5 bytes wide. For example, startX = recordBase + 15 gives ofs 3, and a next
      // offset 10 bytes further gives groupLen 2.
      int ofs = (startX - recordBase) / 5;

      totalCount += count;

      Canvas.beginGroup();
      Canvas.writeCount(groupLen);

      // compact mode keeps the group order, otherwise a value is drawn per entry
      for (int c = 0; c < count; c++) {
        if (compact) {
          // Stored as a byte and read back signed by advanceEntry, so record indexes must stay
          // within 0..127.
          bytes[bytePos++] = (byte)ofs;
        } else {
          bytes[bytePos++] = (byte)(ofs + Canvas.nextValue());
        }
      }
      int rowBase = tableStart + idx * 6;
      for (int k2 = 0; k2 < 6; k2++) {
        // Adds up the six row values weighted by count, for example count 2 and a byte of 3 adds
        // 6.
        shorts[k2 + 47] += count * (bytes[rowBase + k2] & 0xff);
      }

      Canvas.endGroup();
    }

    // Starts at -1 because advanceEntry pre-increments, so the first entry read is 0.
    entryIndex = -1;
    boolean advanced;
    if (advanced = advanceEntry()) {
      setBase((int)baseValue);

      if (!compact) attachSlot(savedLimit);
      stage = 0;
      addEntry(menuIndex);

      short records = recordsStart;
      for (int k = 0; k < slotCount; k++, records += 14)
        addEntry(records);

      short slots = slotsStart;
      for (int j = 0; j < slotCount; j++, slots += 24)
        addEntry(slots);

      addEntry(slotsStart + ((currentSlot << 1) + 1) * 12);
      if (compact) SequencePlayer.startScript(3);
    }

    Effects.playEffects();
    Effects.clearEffects();
    return advanced;
  }

  public static boolean advanceEntry() {
    writePos = shorts[46];
    pendingFlag = 0;

    // Returns false once all totalCount entries have been used. writePos is still reset first.
    if (++entryIndex == totalCount) return false;

    byte count = bytes[listStart + entryIndex];
    int entry  = recordBase + count * 5;

    currentSlot = 0;
    slotCount   = (short)bytes[entry + 2];
    // The record holds a 1-based selection, so 0 becomes -1 and matches no row.
    selectedIndex  = (short)(bytes[entry + 3] - 1);
    // For example, a byte of 5 gives 500.
    timeoutMs = (short)(bytes[entry + 4] * 100);

    counterA = 0;
    counterB = 0;
    usedMask = 0;

    // find the group the entry record belongs to
    int col = 0;
    while (entry >= shorts[offsetBase + col + 1]) col++;

    cursor = writePos;
    int rowBase = tableStart + col * 6;
    for (int j = 0; j < 6; j++)
      shorts[writePos++] = (short)(bytes[rowBase + j] & 0xff);

    short endPos = writePos;

    beginFrame();
    Canvas.graphics = screenGraphics;
    Canvas.graphics.setColor(0);
    Canvas.graphics.fillRect(0, 0, 320, 240);
    Background.drawBackground(8, 0, 160, 120);
    drawHeader(160, 100);
    drawBackdrop(35, 180, (byte)7);
    Canvas.graphics = null;

    Elements.addSprite(4, 0,  0, true, 35, 180);
    Elements.addSprite(8, 2,  0, true, 35, 180);

    int entryBase = entry;
    TextPrinter.selectFont(1);
    // Little-endian 16-bit value from the first two record bytes.
    int spriteData = (bytes[entryBase] & 0xff)
                   | ((bytes[entryBase + 1] & 0xff) << 8);
    menuIndex = (short)SpriteOps.createSprite(
      73, 53, 190, 240, (byte)1, TextPrinter.fontIndex - 4, 1, spriteData);

    int rowY = shorts[menuIndex + 3] + 6;
    Elements.addLabel(8, -32768, 44, 168, rowY);
    rowY += 6;

    Canvas.beginGroup();

    recordsStart = writePos;
    byte count1 = bytes[entryBase + 2];
    Canvas.writeCount(count1);
    Canvas.writeCount(count1);

    // the first row showing the stored selection becomes the selected index
    boolean selFound = false;
    for (short idx = 0; idx < count1; idx++) {
      int value = Canvas.nextValue();
      // nextValue is still called in compact mode, so the value stream is consumed the same way.
      if (compact) value = idx;
      if (value == selectedIndex && !selFound) {
        selFound    = true;
        selectedIndex = idx;
      }
      int handle = SpriteOps.createSprite(
        97, rowY, 170, 240, (byte)1,
        TextPrinter.fontIndex - 4, 4, spriteData + 1 + value);
      // Each row starts 2 above the bottom of the previous sprite.
      rowY = shorts[handle + 3] - 2;
    }

    slotsStart = writePos;
    for (short idx = 0; idx < count1; idx++) {
      int rec = recordsStart + idx * 14;
      short labelX = shorts[rec + 7];
      int   align = 0;
      int labelY = labelX + 7;
      Elements.addLabel(8, -32768, 42, 91, labelY);
      addEntry(Elements.addLabel(8, -32768, 43, 91, labelY));
    }

    TextPrinter.selectFont(1);
    labelsStart = writePos;
    for (short idx = 0; idx < count1; idx++) {
      int rec = recordsStart + idx * 14;
      int align = 4;
      // Vertical midpoint, for example rows 100 to 110 give 105.
      int labelY = shorts[rec + 1]
                 + ((shorts[rec + 3] - shorts[rec + 1]) >> 1);
      // Rows taller than the font are anchored near their top instead of centered.
      if (shorts[rec + 3] - shorts[rec + 1] > TextPrinter.fontIndex) {
        align = 6;
        labelY = shorts[rec + 1] + (TextPrinter.fontIndex >> 1);
      } else if (shorts[rec + 2] - shorts[rec] > 85) {
        align = 5;
      }
      addEntry(Elements.addSprite(8, align, 0, false, 97, labelY));
    }

    Canvas.endGroup();

    resultA = Elements.addSprite(8, 1, 0, true, 210, 208);

    resultC = addEntry(Elements.addSprite(8, 3, 0, false, 0, 0));

    summaryIcon = BoardLogic.buildPanel(91, 90);
    resultB     = BoardLogic.buildSummary();

    TextPrinter.selectFont(0);
    resultD = addEntry(BoardLogic.buildDialog(108, 0, 88, 87));

    addEntry(readState(0), readState(1), readState(2),
             readState(3), readState(4), readState(5), 62);

    if (compact) SequencePlayer.setupSprites();

    // Rewinds to just after the six row values copied at cursor, which readState reads.
    writePos    = endPos;
    addEntry(resultB);
    // Slot s uses the second 12-wide half of its 24-wide block, so slot 2 is at slotsStart + 60.
    attachSlot(slotsStart + ((currentSlot << 1) + 1) * 12);

    stage      = 2;
    activeFlag = 1;
    finishInit();

    return true;
  }

  private static short readState(int i) {
    return shorts[cursor + i];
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
    detachSlot(oldPos = slotsStart + ((currentSlot << 1) + 1) * 12);
    addEntry(oldPos);

    int newPos;
    detachSlot(newPos = slotsStart + ((slot << 1) + 1) * 12);
    attachSlot(newPos);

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
    detachSlot(oldPos = slotsStart + ((currentSlot << 1) + 1) * 12);
    addEntry(oldPos);

    int newPos;
    detachSlot(newPos = slotsStart + ((slot << 1) + 1) * 12);
    attachSlot(newPos);

    return (short)slot;
  }
}
