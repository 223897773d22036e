package unnamed;

import java.io.IOException;

public final class TacticsScreen extends Registers {
    private static int moveCount;
    private static short[] history = new short[10];
    private static short cursor;
    private static int dataPos = 0;
    private static int tableOffset;
    private static int boardWidth;
    private static int boardHeight;
    private static int depth;
    private static int colorCount;
    private static int lastIndex = -1;
    private static int pendingFrame;
    private static boolean pendingRetreat;
    private static int selectedUnit = 0;
    private static short levelBand;
    private static short nextState;
    private static short scoreValue;
    private static short totalCost;

    public static void touchFrame(int i) {
        pendingFrame = pendingFrame;
    }

    public static void loadLevelData() throws IOException {
        Canvas.readShort();
        writePos = 63;
        int uns = Canvas.readValue();
        short off = 0;
        for (int i = 0; i < uns; i++) {
            // currentShorts[63 + n] holds the byte offset of board n: three header bytes (width,
            // height, depth) followed by width*height cell bytes. buildScreen finds boards through
            // this slot.
            currentShorts[writePos++] = off;
            currentBytes[off++] = (byte) Canvas.readValue();
            currentBytes[off++] = (byte) Canvas.readValue();
            currentBytes[off++] = (byte) Canvas.readValue();
            off = (short) Canvas.readBytes(currentBytes, off, currentBytes[off - 3] * currentBytes[off - 2]);
        }
        // The returned value of readBytes becomes the next write offset. Each table ends with
        // one extra offset, so an entry's size is always the next offset minus its own.
        currentShorts[writePos++] = off;
        tableOffset = writePos;
        // moveCount is the number of groups; currentShorts[tableOffset + g] holds group g's first byte.
        moveCount = Canvas.readValue();
        for (int i2 = 0; i2 < moveCount; i2++) {
            currentShorts[writePos++] = off;
            // A group's byte count is its record count shifted left 3, so every record is 8 bytes.
            // Byte 0 selects a board, byte 1 is the type code tested against 71, 72, 73, 76 and
            // 78, and bytes 2 to 7 are the six weights.
            off = (short) Canvas.readBytes(currentBytes, off, Canvas.readValue() << 3);
        }
        currentShorts[writePos++] = off;
        currentShorts[62] = writePos;
        short uns2 = (short) Canvas.readValue();
        currentShorts[53] = uns2;
        for (int i3 = 0; i3 < uns2; i3++) {
            currentShorts[writePos++] = off;
            off = (short) Canvas.readBytes(currentBytes, off, 4);
        }
        currentShorts[writePos++] = off;
        // currentShorts[62] points to the per-turn table and currentShorts[53] holds its entry count.
        // currentShorts[45] holds the first free byte and currentShorts[46] the first free short after all
        // tables; playTurn and buildScreen allocate from these.
        currentShorts[45] = off;
        currentShorts[46] = writePos;
    }

    private static int renderCounter(int j) {
        TextPrinter.clearBuffer();
        TextPrinter.appendChar(' ');
        TextPrinter.appendInt(j);
        TextPrinter.appendChar('/');
        TextPrinter.appendInt(depth);
        return TextPrinter.getTextWidth(Short.MAX_VALUE);
    }

    public static void playTurn(int turnIdx) {
        short lo;
        short hi;
        short curSp = currentShorts[45];
        currentLevel = (byte) turnIdx;
        gameId = 4;
        // Mode 4 always auto plays and mode 2 never does, whatever the random draw.
        autoPlay = BitUtil.readByte(4, 188) == 0;
        if (mode == 4) {
            autoPlay = true;
        } else if (mode == 2) {
            autoPlay = false;
        }
        // Each byte of the turn record is the number of boards to draw from the group of the same
        // index. Their sum, totalCost, is the number of boards in the turn.
        int tOff = currentShorts[62] + turnIdx;
        short i4 = currentShorts[tOff];
        short i5 = currentShorts[tOff + 1];
        int i6 = i5 - i4;
        totalCost = 0;
        for (short i7 = 0; i7 < i6; i7++) {
            totalCost += currentBytes[currentShorts[tOff] + i7];
        }
        currentShorts[61] = curSp;
        if (autoPlay) {
            totalCost = 2;
        }
        int tc = totalCost;
        // The board counter is stored one above the number of boards so buildScreen can decrement
        // before reading. With 3 boards it holds 4 and the ids go to curSp+3, curSp+2, curSp+1 in
        // draw order. The first buildScreen reads curSp+3, so boards play in the order they were
        // drawn.
        currentBytes[curSp] = (byte) (tc + 1);
        baseCost = 0;
        roundTime = 0;
        for (int i8 = 0; i8 < 6; i8++) {
            currentShorts[i8 + 47] = 0;
        }
        int i9 = 0;
        int curSp2 = curSp + 1;
        int sp = curSp2 + totalCost;
        // Reserves the board ids in byte memory; the next turn's list starts after them.
        currentShorts[45] = (short) sp;
        int i32 = currentShorts[tableOffset];
        if (autoPlay) {
            // Auto play always uses exactly two boards, record 0 then record 1. Record 0 goes in
            // the highest slot, which buildScreen reads first.
            hi = (short) (sp - 1);
            currentBytes[hi] = 0;
            lo = (short) (hi - 1);
            currentBytes[lo] = 1;
            for (int i15 = 0; i15 < 12; i15++) {
                currentShorts[47 + i15 % 6] += (currentBytes[i32 + 2 + i15 + i15 / 6 * 2] & 255) * 10;
            }
        } else {
            Canvas.beginBatch();
            int sp2 = sp;
            for (short i10 = 0; i10 < i6; i10 = (short) (i10 + 1)) {
                short s = currentShorts[tableOffset + i10];
                // Groups are contiguous, so the record count is the byte distance to the next
                // group's offset divided by 8.
                int i11 = (currentShorts[tableOffset + (i10 + 1)] - s) / 8;
                Canvas.deal(i11);
                for (int i12 = 0; i12 < lastIndex; i12++) {
                    int i13 = history[i12] - i9;
                    if (i13 > 0 && i13 < i11) {
                        Canvas.discard(i13);
                    }
                }
                lastIndex = currentBytes[currentShorts[tOff] + i10];
                // history has room for 10 entries, so no byte of a turn record may exceed 10.
                for (int i14 = 0; i14 < lastIndex; i14++) {
                    sp2--;
                    // nextShuffled gives an index within the current group. Adding i9, the count of
                    // records in earlier groups, turns it into an index into the whole table of
                    // 8-byte records that starts at currentShorts[tableOffset].
                    currentBytes[sp2] = (byte) (Canvas.nextShuffled() + i9);
                    history[i14] = (short) currentBytes[sp2];
                    for (int i15 = 0; i15 < 6; i15++) {
                        // Bytes 2 to 7 of each drawn record are six weights. Their totals times
                        // ten, over all boards of the turn, collect in currentShorts[47..52].
                        currentShorts[i15 + 47] = (short) (currentShorts[i15 + 47] + ((currentBytes[i32 + (currentBytes[sp2] << 3) + 2 + i15] & 255) * 10));
                    }
                }
                i9 += i11;
            }
            Canvas.endBatch();
        }
        Canvas.graphics = screenGraphics;
        Background.drawLayer(0, 28, 160, 120);
        GameState.drawFrame(160, 120);
        GameState.drawIcons(101, 110, 220, 110, 4);
        Canvas.graphics = null;
        buildScreen();
        if (!autoPlay) {
            GameState.showNode(introSlot);
        }
        state = 1;
        if (autoPlay) {
            SequencePlayer.startScript(6);
        }
        Effects.clearEffects();
        Effects.startEffects();
    }

    private static boolean buildScreen() {
        elapsed = 0;
        misses = 0;
        gameId = 4;
        writePos = currentShorts[46];
        itemCount = (short) 0;
        short cp = currentShorts[61];
        // Decrement first: a counter of 1 means every board has been played, and false is returned
        // with nothing built.
        byte b = (byte) (currentBytes[cp] - 1);
        currentBytes[cp] = b;
        int i = cp + b;
        if (b == 0) {
            return false;
        }
        int tableOffset = currentShorts[TacticsScreen.tableOffset];
        byte b2 = currentBytes[i];
        // levelPtr and dataPos both point into the chosen 8-byte record. dataPos skips the board
        // and type bytes, so cellWeight(0..5) and the band search in updateFrame read the six
        // weights.
        levelPtr = tableOffset + ((b2 & 255) << 3);

        TacticsScreen.dataPos = tableOffset + ((b2 & 255) << 3) + 2;
        GameState.beginFrame();

        SpriteFactory.makeSprite(4, 0, 0, true, 101, 110);
        SpriteFactory.makeSprite(0, 3, 0, true, 101, 110);
        SpriteFactory.makeSprite(4, 1, 0, true, 220, 110);
        SpriteFactory.makeSprite(0, 3, 3, true, 220, 110);
        short sp = writePos;
        currentShorts[30] = 12;
        // Word 4 of every record holds 0x8000 plus the record kind, and currentShorts[kind] holds that
        // kind's length. Here -32738 is 0x801E, whose low 13 bits give 30, the case drawTile and
        // updateUnit take for this player sprite. currentShorts[30] = 12 above is its length.
        currentShorts[sp + 4] = -32738;
        int i2 = sp + 8;
        // Start x for the player sprite by type code: 71 gives 40, 78 gives 280, 72, 73 and 76
        // give 80, any other code 0. updateUnit moves 71 right and 78 left by 5 per update.
        currentShorts[i2] = (short) (currentBytes[levelPtr + 1] != 76 ? currentBytes[levelPtr + 1] != 71 ? currentBytes[levelPtr + 1] != 72 ? currentBytes[levelPtr + 1] != 73 ? currentBytes[levelPtr + 1] != 78 ? 0 : 280 : 80 : 80 : 40 : 80);
        currentShorts[sp + 9] = (short) 176;
        short typ;
        switch (currentBytes[levelPtr + 1]) {
            case 71, 73, 78 -> {
                typ = 1;
            }
            case 72 -> {
                typ = 2;
            }
            case 76 -> {
                typ = 3;
            }
            default -> {
                typ = 0;
            }
        }
        Canvas.setFrame(11, sp, typ, 0);
        Canvas.layoutSprite(currentShorts, writePos, 11, Background.frameAt(11, currentShorts[writePos + 5], currentShorts[writePos + 6]), currentShorts[writePos + 8], currentShorts[writePos + 9]);
        currentShorts[writePos + 10] = 0;

        writePos = (short) (writePos + 12);
        itemCount = (short) (itemCount + 1);
        currentShorts[59] = sp;

        // colorCount is the modulus for every tile pick and for the cursor's colour phase, so it
        // must not be zero; % by zero throws ArithmeticException.
        colorCount = (byte) TextPrinter.getStringLength(currentBytes[levelPtr + 1]);
        int i3 = currentShorts[63 + currentBytes[levelPtr]];
        boardWidth = currentBytes[i3];
        int i4 = i3 + 1;
        boardHeight = currentBytes[i4];
        int i5 = i4 + 1;
        depth = currentBytes[i5];

        // one 14-short record per board cell
        currentShorts[54] = writePos;
        int i6 = i5 + 1;
        short i7 = 0;
        short i8 = 0;
        for (short s5 = 0; s5 < boardHeight; s5++) {
            for (short s6 = 0; s6 < boardWidth; s6++) {
                short b3 = currentBytes[i6];
                short s7 = s5;
                short s8 = s6;
                currentShorts[32] = 14;
                // Cells are 16 pixels and the grid is centred on a 320x240 screen. With 8 columns
                // the left edge is (320 - 128) / 2 = 96, so column 3 starts at x = 144. Rows get 4
                // extra pixels down.
                int i10 = (((320 - (boardWidth << 4)) >> 1) + (s8 << 4));
                int i11 = (((240 - (boardHeight << 4)) >> 1) + (s7 << 4) + 4);
                Canvas.layoutSprite(currentShorts, writePos, 0, 22, i10, i11);
                currentShorts[writePos + 4] = -32736;
                currentShorts[writePos + 8] = (short) i10;
                currentShorts[writePos + 9] = (short) i11;
                // A 0 byte marks the start cell: its step word (12) is 0, while every other cell
                // starts at -1, meaning not on the path.
                if (b3 == 0) {
                    currentShorts[writePos + 12] = 0;
                    Canvas.setFrame(0, writePos, -32768, 23);
                } else {
                    currentShorts[writePos + 12] = -1;
                    Canvas.setFrame(0, writePos, -32768, 22);
                }
                // Word 10 is the tile shown (-1 for none) and word 11 the cell value. A byte below
                // -1 shows tile -(b+1) mod colorCount, so -3 gives 2, but has value -1; the
                // end-of-board scan in states 3 and 9 never counts it.
                if (b3 >= 0) {
                    currentShorts[writePos + 10] = Geometry.loadText(currentBytes[levelPtr + 1], null).charAt(b3 % colorCount);
                    currentShorts[writePos + 11] = b3;
                } else {
                    if (b3 != -1) {
                        currentShorts[writePos + 10] = Geometry.loadText(currentBytes[levelPtr + 1], null).charAt((-(b3 + 1)) % colorCount);
                    } else {
                        currentShorts[writePos + 10] = -1;
                    }
                    currentShorts[writePos + 11] = -1;
                }
                // Word 13 is the mark state: 0 untouched, 1 marked as part of a finished run, 2
                // counted at the end of the board.
                currentShorts[writePos + 13] = 0;

                writePos = (short) (writePos + 14);
                itemCount = (short) (itemCount + 1);
                i6 = i6 + 1;
                // If several cells hold 0, the last in row-major order becomes the cursor's start.
                // With none, the cursor starts at column 0, row 0.
                if (b3 == 0) {
                    i8 = s5;
                    i7 = s6;
                }
            }
        }
        short s9 = i7;
        short s10 = i8;
        short i12 = writePos;
        currentShorts[33] = 12;
        // Unlike the cells, the cursor record keeps grid column and row in words 8 and 9.
        // cellIndex and drawTile case 33 turn them into the cell's pixel position.
        currentShorts[writePos + 8] = s9;
        currentShorts[writePos + 9] = s10;
        int i13 = (((320 - (boardWidth << 4)) >> 1) + (currentShorts[writePos + 8] << 4));
        int i14 = (((240 - (boardHeight << 4)) >> 1) + (currentShorts[writePos + 9] << 4) + 4);
        Canvas.layoutSprite(currentShorts, writePos, 0, 22, i13, i14);
        currentShorts[writePos + 4] = -32735;
        // Word 11 is an idle timer in frame ticks and word 10 the colour phase, starting at 1.
        // Word 12 becomes 1 when the path can go no further.
        currentShorts[writePos + 11] = (short) 3000;
        currentShorts[writePos + 10] = 1;
        currentShorts[writePos + 12] = 0;
        Canvas.setFrame(0, writePos, 1, 0);
        writePos = (short) (writePos + 12);
        itemCount = (short) (itemCount + 1);
        currentShorts[55] = i12;

        short levelByte = (short) currentBytes[levelPtr + 1];
        short s12 = 160;
        short s13 = 25;
        short i15 = writePos;
        currentShorts[29] = 14;
        currentShorts[writePos + 4] = -32739;
        currentShorts[writePos + 8] = s12;
        currentShorts[writePos + 9] = s13;
        currentShorts[writePos + 10] = levelByte;
        currentShorts[writePos + 11] = (short) TextPrinter.getStringLength(levelByte);
        Canvas.setFrame(12, writePos, -32768, 81);
        Canvas.layoutSprite(currentShorts, writePos, 12, 81, s12, s13);
        TextPrinter.selectFont(1);
        int width = TextPrinter.getTextWidth(currentShorts[writePos + 10]);
        // Words 0 to 3 are the bounds written by layoutSprite: left, top, right, bottom, as the
        // off-screen test in updateUnit reads them. The text is centred between them, with
        // lineHeight used as the line height and 2 pixels added down.
        currentShorts[writePos + 12] = (short) ((((currentShorts[writePos] + currentShorts[writePos + 2]) - width) >> 1));
        currentShorts[writePos + 13] = (short) ((((currentShorts[writePos + 1] + currentShorts[writePos + 3]) - TextPrinter.lineHeight) >> 1) + 2);

        writePos = (short) (writePos + 14);
        itemCount = (short) (itemCount + 1);
        currentShorts[60] = i15;

        CommandSender.sendCommand(1);
        TextPrinter.selectFont(2);
        panelId = BoardLogic.buildPanel(99, 90);
        short s14 = 13;
        short i16 = writePos;
        currentShorts[31] = s14;
        currentShorts[writePos + 4] = -32737;
        TextPrinter.selectFont(2);
        currentShorts[writePos + 8] = 48;
        currentShorts[writePos + 9] = (short) (240 - ((34 + TextPrinter.lineHeight) >> 1) + 2);
        currentShorts[writePos + 10] = 77;
        currentShorts[writePos + 11] = 0;
        currentShorts[writePos + 12] = (short) TextPrinter.getTextWidth(77);
        // renderCounter fills the text buffer with " count/depth", e.g. " 2/5", and returns its
        // width. drawTile case 31 draws that buffer after string 77, offset by word 12.
        Canvas.setBounds(currentShorts, writePos, currentShorts[writePos + 8], currentShorts[writePos + 9], currentShorts[writePos + 12] + renderCounter(currentShorts[writePos + 11]), TextPrinter.lineHeight);
        writePos = (short) (writePos + s14);
        itemCount = (short) (itemCount + 1);
        currentShorts[56] = i16;
        currentShorts[57] = (short) SpriteOps.createSprite(5, 220, 310, 20, 2, 25, 1, 74);
        selectedUnit = SpriteFactory.makeSprite(12, 5, 0, false, 280, 170);
        TextPrinter.clearBuffer();
        TextPrinter.appendString(69);
        TextPrinter.appendChar(' ');
        TextPrinter.appendString(currentShorts[currentShorts[60] + 10]);
        TextPrinter.appendChar(' ');
        TextPrinter.appendString(70);
        scoreValue = BoardLogic.buildMenu(Short.MAX_VALUE);
        GameState.buildHud(cellWeight(0), cellWeight(1), cellWeight(2), cellWeight(3), cellWeight(4), cellWeight(5), 59);
        if (autoPlay) {
            SequencePlayer.setupSprites();
        }
        // Rewinds writePos to the start of the record area; the records stay in currentShorts and are
        // reached through slots 54 to 60.
        writePos = currentShorts[46];
        GameState.hideNode(currentShorts[60]);
        GameState.hideNode(timeBar);
        GameState.hideNode(currentShorts[55]);
        GameState.hideNode(currentShorts[56]);
        GameState.hideNode(selectedUnit);
        GameState.hideNode(currentShorts[57]);
        GameState.hideNode(scoreValue);
        int i17 = currentShorts[55];
        // Cell records are contiguous and end exactly where the cursor record starts, so
        // currentShorts[55] bounds every walk over the cells.
        for (int i18 = currentShorts[54]; i18 < i17; i18 += 14) {
            GameState.hideNode((short) i18);
        }
        state = 0;
        GameState.finishFrame();
        return true;
    }

    private static int cellWeight(int i) {
        // A weight byte is read unsigned and scaled by ten: 7 gives 70.
        return (currentBytes[dataPos + i] & 255) * 10;
    }

    public static void refreshView() {
        GameState.drawBackdrop();
        GameState.refreshScreen();
        if (autoPlay && SequencePlayer.running) {
            SequencePlayer.drawKeyHint();
        }
    }

    // start of the 14-short record of the cell at column i, row i2
    private static int cellIndex(int i, int i2) {
        return currentShorts[54] + (((i2 * boardWidth) + i) * 14);
    }

    public static void drawTile(int i) {
        switch (i & 8191) {
            case 29 -> {
                Canvas.placeSprite(12, writePos, currentShorts[writePos + 8], currentShorts[writePos + 9]);
                TextPrinter.selectFont(1);
                TextPrinter.drawString(currentShorts[writePos + 10], currentShorts[writePos + 12], currentShorts[writePos + 13], 4);
            }
            case 30 -> Canvas.placeSprite(11, writePos, currentShorts[writePos + 8], currentShorts[writePos + 9]);
            case 31 -> {
                TextPrinter.selectFont(2);
                TextPrinter.drawString(currentShorts[writePos + 10], currentShorts[writePos + 8], currentShorts[writePos + 9], 4);
                TextPrinter.drawString(Short.MAX_VALUE, currentShorts[writePos + 12] + currentShorts[writePos + 8], currentShorts[writePos + 9] + 2, 4);
            }
            case 32 -> {
                short s = currentShorts[writePos + 8];
                short s2 = currentShorts[writePos + 9];
                // The char cast turns a tile of -1 into 65535, so cells without a tile draw
                // nothing.
                char c = (char) currentShorts[writePos + 10];
                if (c != 65535) {
                    Canvas.placeSprite(0, writePos, s, s2);
                    TextPrinter.selectFont(1);
                    TextPrinter.drawChar(c, s + ((16 - TextPrinter.measureChar(c)) >> 1), s2 + ((16 - TextPrinter.lineHeight) >> 1));
                }
            }
            case 33 -> {
                int cell = cellIndex(currentShorts[writePos + 8], currentShorts[writePos + 9]);
                Canvas.placeSprite(0, writePos, currentShorts[cell + 8], currentShorts[cell + 9]);
            }
        }
    }

    public static void updateUnit(int i) {
        switch (i & 8191) {
            case 30 -> {
                switch (currentShorts[writePos + 10]) {
                    case 0:
                        return;
                    case 1:
                        switch (currentBytes[levelPtr + 1]) {
                            case 71:
                                currentShorts[writePos + 8] = (short) (currentShorts[writePos + 8] + 5);
                                break;
                            case 78:
                                currentShorts[writePos + 8] = (short) (currentShorts[writePos + 8] - 5);
                                break;
                        }
                        GameState.markDirty(writePos);
                        Canvas.layoutSprite(currentShorts, writePos, 11, Background.frameAt(11, currentShorts[writePos + 5], currentShorts[writePos + 6]), currentShorts[writePos + 8], currentShorts[writePos + 9]);
                        GameState.markDirty(writePos);
                        // Once the sprite's bounds leave the 320x240 screen entirely, it stops
                        // moving and signals state 10 that the board is over.
                        if (320 < currentShorts[writePos] || 0 > currentShorts[writePos + 2] || 240 < currentShorts[writePos + 1] || 0 > currentShorts[writePos + 3]) {
                            currentShorts[writePos + 10] = 0;
                            pendingRetreat = true;
                            return;
                        }
                        return;
                    case 2:
                        GameState.markDirty(writePos);
                        if (Canvas.animate(11, writePos, false)) {
                            Canvas.layoutSprite(currentShorts, writePos, 11, Background.frameAt(11, currentShorts[writePos + 5], currentShorts[writePos + 6]), currentShorts[writePos + 8], currentShorts[writePos + 9]);
                            GameState.markDirty(writePos);
                            return;
                        }
                        pendingRetreat = true;
                        return;
                    case 3:
                        currentShorts[writePos + 9] = (short) (currentShorts[writePos + 9] - 1);
                        // Motion 3 moves up one pixel per update from y = 176 and hands over to
                        // sideways motion 1 once y drops below 146.
                        if (currentShorts[writePos + 9] < 146) {
                            currentShorts[writePos + 10] = 1;
                        }
                        GameState.markDirty(writePos);
                        Canvas.layoutSprite(currentShorts, writePos, 11, Background.frameAt(11, currentShorts[writePos + 5], currentShorts[writePos + 6]), currentShorts[writePos + 8], currentShorts[writePos + 9]);
                        return;
                    default:
                        return;
                }
            }
            case 32 -> {
                short s = currentShorts[writePos + 5];
                if (Canvas.animate(0, writePos, false)) {
                    if (currentShorts[writePos + 13] != 0) {
                        GameState.markDirty(writePos);
                        return;
                    }
                    return;
                }
                // When the animation ends, an unmarked cell returns to frame 23 if on the path or
                // 22 if not. A marked cell instead loses its tile and value, so the end scan skips
                // it.
                if (currentShorts[writePos + 13] == 0) {
                    Canvas.setFrame(0, writePos, -32768, currentShorts[writePos + 12] == -1 ? 22 : 23);
                    return;
                }
                currentShorts[writePos + 11] = (short) -1;
                currentShorts[writePos + 10] = (short) -1;
                if (currentShorts[writePos + 13] == 1 && s != -32768) {
                    // Effect coordinates are passed multiplied by 64; adding 7 puts the effect
                    // near the middle of the 16-pixel cell.
                    Effects.spawnEffect(0, 500, 1, (short) ((currentShorts[writePos + 8] + 7) << 6), (short) ((currentShorts[writePos + 9] + 7) << 6), 0, 0, 7, 5, 0);
                    return;
                }
                return;
            }
            case 33 -> {
                boolean z = false;
                short s2 = currentShorts[writePos + 8];
                short s3 = currentShorts[writePos + 9];
                // Each key mask moves one cell as its coordinate change shows: 1028 row up, 4352
                // row down, 8208 column left, 2112 column right. Bounds are checked before
                // cellIndex, so no record outside the grid is read.
                if (Input.isDown(1028) && s3 > 0 && currentShorts[cellIndex(s2, s3 - 1) + 10] != -1) {
                    z = tryMoveTo(s2, s3 - 1);
                } else if (Input.isDown(4352) && s3 < boardHeight - 1 && currentShorts[cellIndex(s2, s3 + 1) + 10] != -1) {
                    z = tryMoveTo(s2, s3 + 1);
                } else if (Input.isDown(8208) && s2 > 0 && currentShorts[cellIndex(s2 - 1, s3) + 10] != -1) {
                    z = tryMoveTo(s2 - 1, s3);
                } else if (Input.isDown(2112) && s2 < boardWidth - 1 && currentShorts[cellIndex(s2 + 1, s3) + 10] != -1) {
                    z = tryMoveTo(s2 + 1, s3);
                }
                if (z) {
                    currentShorts[writePos + 11] = (short) 3000;
                    int i2 = (((320 - (boardWidth << 4)) >> 1) + (currentShorts[writePos + 8] << 4));
                    int i3 = (((240 - (boardHeight << 4)) >> 1) + (currentShorts[writePos + 9] << 4) + 4);
                    Canvas.layoutSprite(currentShorts, writePos, 0, 22, i2, i3);
                } else {
                    // After 3000 ticks without a move, unvisited neighbours holding the tile of
                    // the current phase get a hint frame, and the timer restarts.
                    if (currentShorts[writePos + 11] < 0) {
                        int i4 = writePos;
                        short pickTile = Geometry.loadText(currentBytes[levelPtr + 1], null).charAt(currentShorts[i4 + 10]);
                        short s4 = currentShorts[i4 + 8];
                        short s5 = currentShorts[i4 + 9];
                        if (currentShorts[i4 + 8] > 0) {
                            int cellIndex = cellIndex(s4 - 1, s5);
                            if (currentShorts[cellIndex(s4 - 1, s5) + 10] == pickTile && currentShorts[cellIndex + 12] == -1) {
                                Canvas.setFrame(0, cellIndex, 0, 0);
                            }
                        }
                        if (currentShorts[i4 + 8] < boardWidth - 1) {
                            int cellIndex2 = cellIndex(s4 + 1, s5);
                            if (currentShorts[cellIndex2 + 10] == pickTile && currentShorts[cellIndex2 + 12] == -1) {
                                Canvas.setFrame(0, cellIndex2, 0, 0);
                            }
                        }
                        if (currentShorts[i4 + 9] > 0) {
                            int cellIndex3 = cellIndex(s4, s5 - 1);
                            if (currentShorts[cellIndex3 + 10] == pickTile && currentShorts[cellIndex3 + 12] == -1) {
                                Canvas.setFrame(0, cellIndex3, 0, 0);
                            }
                        }
                        if (currentShorts[i4 + 9] < boardHeight - 1) {
                            int cellIndex4 = cellIndex(s4, s5 + 1);
                            if (currentShorts[cellIndex4 + 10] == pickTile && currentShorts[cellIndex4 + 12] == -1) {
                                Canvas.setFrame(0, cellIndex4, 0, 0);
                            }
                        }
                        currentShorts[i4 + 11] = (short) 3000;
                    } else {
                        currentShorts[writePos + 11] = (short) (currentShorts[writePos + 11] - GameMain.runTicks);
                    }
                    int cellIndex5 = cellIndex(currentShorts[writePos + 8], currentShorts[writePos + 9]);
                    boolean z2 = false;
                    // Each branch looks for an unvisited neighbour with the tile of the current
                    // phase; only when all four fail does the last branch end the path.
                    if (currentShorts[writePos + 9] > 0 && currentShorts[(cellIndex5 - (boardWidth * 14)) + 12] == -1 && currentShorts[(cellIndex5 - (boardWidth * 14)) + 10] == Geometry.loadText(currentBytes[levelPtr + 1], null).charAt(currentShorts[writePos + 10] % colorCount)) {
                        z2 = false;
                    } else if (currentShorts[writePos + 9] < boardHeight - 1 && currentShorts[(cellIndex5 + (boardWidth * 14)) + 12] == -1 && currentShorts[(cellIndex5 + (boardWidth * 14)) + 10] == Geometry.loadText(currentBytes[levelPtr + 1], null).charAt(currentShorts[writePos + 10] % colorCount)) {
                        z2 = false;
                    } else if (currentShorts[writePos + 8] > 0 && currentShorts[(cellIndex5 - 14) + 12] == -1 && currentShorts[(cellIndex5 - 14) + 10] == Geometry.loadText(currentBytes[levelPtr + 1], null).charAt(currentShorts[writePos + 10] % colorCount)) {
                        z2 = false;
                    } else if (currentShorts[writePos + 8] >= boardWidth - 1 || currentShorts[cellIndex5 + 14 + 12] != -1 || currentShorts[cellIndex5 + 14 + 10] != Geometry.loadText(currentBytes[levelPtr + 1], null).charAt(currentShorts[writePos + 10] % colorCount)) {
                        // no neighbour continues the chain: mark the recent part of the path
                        int i10 = boardHeight * boardWidth;
                        int i11 = currentShorts[54];
                        for (int i12 = 0; i12 < i10; i12++) {
                            // With colorCount 3 and the cursor on step 7, steps 5, 6 and 7
                            // qualify.
                            if ((currentShorts[cellIndex5 + 12] - currentShorts[i11 + 12]) < colorCount && currentShorts[i11 + 12] >= 0 && currentShorts[i11 + 13] == 0) {
                                Canvas.setFrame(0, i11, 4, 0);
                                currentShorts[i11 + 13] = (short) 1;
                            }
                            i11 += 14;
                        }
                        z2 = true;
                    }
                    if (z2) {
                        // Word 12 = 1 tells state 3 of updateFrame that the board is finished.
                        currentShorts[writePos + 12] = (short) 1;
                    }
                }
                GameState.markDirty(writePos);
                Canvas.animate(0, writePos, true);
            }
        }
    }

    private static boolean tryMoveTo(int i, int i2) {
        int i4 = currentShorts[54];
        int cellIndex = cellIndex(currentShorts[writePos + 8], currentShorts[writePos + 9]);
        int cellIndex2 = cellIndex(i, i2);
        // A cell already on the path (step 0 or more) can never be entered again; the feedback
        // only plays if it is not marked.
        if (currentShorts[cellIndex2 + 12] >= 0) {
            if (currentShorts[cellIndex2 + 13] == 0) {
                GameMain.soundPlayer.play(1, false);
                GameMain.soundPlayer.vibrate(300);
                Canvas.setFrame(0, cellIndex2, 2, 0);
            }
            return false;
        } else if (TextPrinter.getCharCode(currentBytes[levelPtr + 1], currentShorts[writePos + 10]) != currentShorts[cellIndex2 + 10]) {
            if (currentShorts[cellIndex2 + 13] != 1) {
                Canvas.setFrame(0, cellIndex2, 2, 0);
                return false;
            }
            return false;
        } else {
            // The new cell's step is one more than the cell left, and the colour phase wraps: with
            // colorCount 3 it runs 1, 2, 0, 1.
            currentShorts[cellIndex2 + 12] = (short) (currentShorts[cellIndex + 12] + 1);
            currentShorts[writePos + 10] = (short) ((currentShorts[writePos + 10] + 1) % colorCount);
            Canvas.setFrame(0, cellIndex, (short) -32768, 23);
            Canvas.setFrame(0, cellIndex2, (short) -32768, 23);
            int i5 = boardHeight * boardWidth;
            // A run is complete when the phase wraps back to 1 or the step reaches colorCount *
            // depth - 1, the last step (11 for colorCount 3 and depth 4). Each completion adds one
            // to the counter label.
            if (currentShorts[writePos + 10] == 1 || currentShorts[cellIndex2 + 12] == (colorCount * depth) - 1) {
                GameMain.soundPlayer.play(8, false);
                GameState.markDirty(currentShorts[56]);
                TextPrinter.selectFont(2);
                short s = (short) (currentShorts[currentShorts[56] + 11] + 1);
                currentShorts[currentShorts[56] + 11] = s;
                Canvas.setBounds(currentShorts, currentShorts[56], currentShorts[currentShorts[56] + 8], currentShorts[currentShorts[56] + 9], currentShorts[currentShorts[56] + 12] + renderCounter(s), TextPrinter.lineHeight);
                short s2 = currentShorts[writePos + 10];
                int i7 = i4;
                for (int i8 = 0; i8 < i5; i8++) {
                    // With colorCount 3 and new step 3, steps 0 to 2 are marked; the new cell
                    // itself is marked only if the phase is now 0.
                    if ((currentShorts[cellIndex2 + 12] - 1) - currentShorts[i7 + 12] < colorCount && currentShorts[i7 + 12] >= 0) {
                        if (cellIndex2 != i7 || s2 == 0) {
                            Canvas.setFrame(0, i7, 4, 0);
                            currentShorts[i7 + 13] = (short) 1;
                        }
                    }
                    i7 += 14;
                }
            }
            // The (byte) cast keeps coordinates correct only below 128 columns and rows.
            currentShorts[writePos + 8] = (byte) i;
            currentShorts[writePos + 9] = (byte) i2;
            // Clearing the key state makes one press move one cell.
            Input.pressed = 0;
            return true;
        }
    }

    /**
     * State 5 counts timer down by runTicks, then switches to nextState.
     */
    private static void setNextState(int i, int i2) {
        timer = i;
        nextState = (short) i2;
        state = 5;
    }

    public static void updateFrame() {
        // This exit check runs before the state switch, in every state.
        if (Input.isDown(65536) && BoardLogic.findTargetValue() == 90) {
            if (autoPlay) {
                autoPlay = false;
                BitUtil.setByte(gameId, 188, 1);
            }
            GameMain.popState();
            Input.pressed = 0;
            return;
        }
        switch (state) {
            case 0:
                Input.pressed = 0;
                BoardLogic.showAltItem(panelId, 89);
                BoardLogic.showItem(panelId, 99);
                GameState.hideNode(introSlot);
                state = (short) 17;
                break;
            case 1:
                // playTurn calls buildScreen, which sets state 0, and then sets state 1. So only
                // the first board of a turn waits for a key here; later boards, built from states
                // 6 and 15, go straight to state 0.
                if (Input.isDown(49184) || autoPlay) {
                    state = 0;
                    Input.pressed = 0;
                    break;
                }
                break;
            case 2:
                if (Input.isDown(49184)) {
                    GameState.hideNode(scoreValue);
                    BoardLogic.showAltItem(panelId, 99);
                    BoardLogic.showItem(panelId, 90);
                    Input.pressed = 0;
                    renderCounter(currentShorts[currentShorts[56] + 11]);
                    GameState.showNode(currentShorts[56]);
                    GameState.showNode(currentShorts[60]);
                    setNextState(1000, 8);
                    break;
                }
                break;
            case 3:
                if (currentShorts[currentShorts[55] + 12] == 1) {
                    GameState.hideNode(currentShorts[56]);
                    GameState.showNode(currentShorts[57]);
                    BoardLogic.showItem(panelId, 99);
                    BoardLogic.applyScoreDelta(timeBar, 0);
                    // State 9 is queued first and replaced by state 4 below when the scan finds no
                    // leftover cell.
                    setNextState(2000, 9);
                    GameState.hideNode(currentShorts[55]);
                    cursor = currentShorts[54];
                    // A leftover is a cell never stepped on (step -1) that still has a value. The
                    // scan may reach currentShorts[55] itself, the cursor record, whose word 12 is 1 by
                    // now and so never matches.
                    while (true) {
                        if (cursor <= currentShorts[55]) {
                            if (currentShorts[cursor + 12] == -1 && currentShorts[cursor + 11] != -1) {
                                break;
                            } else {
                                cursor += 14;
                            }
                        } else {
                            break;
                        }
                    }
                    if (cursor >= currentShorts[55]) {
                        GameState.hideNode(currentShorts[57]);
                        setNextState(2000, 4);
                        break;
                    }
                }
                break;
            case 4:
                int i = penaltyTime + elapsed;
                int i2 = 0;
                int i3 = 0;
                while (true) {
                    // The band is the first i3 whose weight times 1000 is at least elapsed +
                    // penalties, or 5 when the total exceeds all six. Weights 2, 4, 6, 8, 10, 12 with
                    // a total of 5000 give band 2.
                    if (i3 >= 6) {
                        i2 = i3 - 1;
                        break;
                    } else if (i <= (currentBytes[dataPos + i3] & 255) * 1000) {
                        i2 = i3;
                        break;
                    } else {
                        i3++;
                    }
                }
                levelBand = (short) i2;
                if (!autoPlay) {
                    BitUtil.unlockLevel(levelBand);
                }
                GameState.endStage(levelBand);
                int i4 = currentShorts[55];
                GameState.hideNode(currentShorts[55]);
                for (int i5 = currentShorts[54]; i5 < i4; i5 += 14) {
                    GameState.hideNode((short) i5);
                }
                state = 16;
                GameState.showGrade(levelBand);
                break;
            case 5:
                timer -= GameMain.runTicks;
                if (timer < 0) {
                    state = (short) nextState;
                    break;
                }
                break;
            case 6:
                buildScreen();
                break;
            case 7:
                GameMain.popState();
                return;
            case 8:
                GameState.showNode(timeBar);
                GameState.showNode(currentShorts[55]);
                int i6 = currentShorts[55];
                for (int i7 = currentShorts[54]; i7 < i6; i7 += 14) {
                    GameState.showNode((short) i7);
                }
                state = (short) 3;
                break;
            case 9:
                if (cursor >= currentShorts[55]) {
                    GameState.hideNode(currentShorts[57]);
                    state = (short) 4;
                    break;
                } else {
                    // One leftover is counted per update: it flashes, is marked 2 so it is not
                    // counted again, and adds 1000 via applyScoreDelta.
                    short s = currentShorts[cursor + 8];
                    short s2 = currentShorts[cursor + 9];
                    if (currentShorts[cursor + 12] == -1 && currentShorts[cursor + 11] != -1 && currentShorts[cursor + 13] == 0) {
                        Canvas.setFrame(0, cursor, 2, 0);
                        currentShorts[cursor + 13] = (short) 2;
                        Effects.flash(3, 1, s, s2, 1, 1000);
                        BoardLogic.applyScoreDelta(timeBar, 1000);
                    }
                    cursor += 14;
                    while (cursor <= currentShorts[55] && (currentShorts[cursor + 12] != -1 || currentShorts[cursor + 11] == -1)) {
                        cursor += 14;
                    }
                }
                break;
            case 10:
                if (pendingRetreat) {
                    int i8 = currentShorts[61];
                    int b = currentBytes[i8] - 1;
                    if (b == 0) {
                        setNextState(1000, 12);
                        break;
                    } else if (b != (totalCost >> 1) || autoPlay) {
                        setNextState(1000, 6);
                        break;
                    } else {
                        // The remaining time is shared over the boards left, counting the next
                        // one: timeLeft 900 with b = 2 gives 300.
                        short s4 = (short) (BitUtil.timeLeft / (b + 1));
                        Input.pressed = 0;
                        timer = 1800;
                        state = (short) 15;
                        GameState.hideNode(gradeWindow);
                        GameState.openWindow(clockWindow, s4);
                        break;
                    }
                }
                break;
            case 11:
                // checkMoveResult 1 leaves the screen through state 7; 2 replays the same turn
                // from scratch.
                if (Input.isDown(49184)) {
                    int checkMoveResult = BoardLogic.checkMoveResult(resultPanel);
                    if (checkMoveResult == 1) {
                        state = (short) 7;
                    } else if (checkMoveResult == 2) {
                        playTurn(currentLevel);
                    }
                    Input.pressed = 0;
                }
                if (Input.isDown(65536)) {
                    BoardLogic.handleTrap(resultPanel);
                    Input.pressed = 0;
                    break;
                }
                break;
            case 12:
                BoardLogic.buildFooter(resultPanel, 32767, GameState.endRound(roundTime));
                GameState.hideNode(gradeWindow);
                GameState.showNode(resultPanel);
                GameState.markDirty(resultPanel);
                state = (short) 11;
                break;
            case 13:
                // Waits for word 6 of the unit sprite to reach 2, then starts the player sprite.
                // Types 71 and 78 walk (motion 3, then 1); the others use motion 2, which runs
                // until Canvas.animate reports false. Either way updateUnit sets pendingRetreat,
                // which state 10 waits for.
                if (currentShorts[selectedUnit + 6] == 2) {
                    GameMain.soundPlayer.play(8, false);
                    setNextState(1000, 10);
                    switch (currentBytes[levelPtr + 1]) {
                        case 71, 78:
                            currentShorts[currentShorts[59] + 10] = 3;
                            break;
                        case 72, 73, 76:
                            currentShorts[currentShorts[59] + 10] = 2;
                            break;
                    }
                    Effects.flash(2, 1235, currentShorts[selectedUnit + 10], currentShorts[selectedUnit + 11], 20, 800);
                    // Cleared here so state 10 reacts only to this board's sprite.
                    pendingRetreat = false;
                    break;
                }
                break;
            case 14:
                SpriteOps.updateSprite(gradeWindow, currentShorts[currentShorts[60] + 10]);
                GameState.showNode((short) selectedUnit);
                state = (short) 13;
                break;
            case 15:
                timer -= GameMain.runTicks;
                // The pause ends after 1800 ticks, or earlier on key mask 16384.
                if (timer < 0 || Input.isDown(16384)) {
                    buildScreen();
                    break;
                }
                break;
            case 16:
                if (SpriteOps.isDead(gradeWindow)) {
                    setNextState(1000, 14);
                    GameState.showNode(selectedUnit);
                    GameState.hideNode((short) selectedUnit);
                    break;
                }
                break;
            case 17:
                GameState.showNode(scoreValue);
                state = (short) 2;
                break;
        }
        GameState.pollFrame();
    }
}
