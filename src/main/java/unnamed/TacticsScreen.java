/*
 * Runs a timed path-building minigame on shared arrays. loadLevelData parses level bytes into
 * offset tables in currentShorts and currentBytes. playTurn picks the boards for a turn into a
 * countdown list. buildScreen turns the next board into sprite records, and updateFrame drives a
 * state machine through the prompt, play, scoring, grading and result phases. During play the
 * cursor record moves cell to cell, only onto a cell showing the next character of the level
 * type's string, numbering steps, completing runs and ending the path when no neighbour fits.
 * loadLevelData must run before playTurn, and drawTile and updateUnit act on the record at
 * writePos according to the low 13 bits of its kind word.
 */
package unnamed;

import java.io.IOException;

public final class TacticsScreen extends Registers {
    private static int groupCount;
    /**
     * Global record indices drawn for the group playTurn processed most recently, with
     * historyCount saying how many are current. The next group processed, including group 0 of the
     * next playTurn call, passes those that fall inside it to Canvas.discard.
     */
    private static short[] history = new short[10];
    private static short scanRec;
    private static int weightsPos = 0;
    /**
     * Index in currentShorts of the first group offset, set by loadLevelData; playTurn and
     * buildScreen reach the group table and the 8-byte record table through it.
     */
    private static int tableOffset;
    private static int boardWidth;
    private static int boardHeight;
    /**
     * Number of runs the board asks for, read from its third header byte; it is shown after the
     * slash in the counter and used in the final-step test in tryMoveTo.
     */
    private static int runTotal;
    /**
     * Length of the level type's string from TextPrinter.getStringLength; cell characters, the
     * cursor phase and run lengths are all taken modulo it.
     */
    private static int colorCount;
    /**
     * Starts at -1 so the discard loop in the first playTurn call runs zero times.
     */
    private static int historyCount = -1;
    private static int pendingFrame;
    /**
     * Set by updateUnit when the player sprite ends its motion; state 13 clears it before starting
     * a motion and state 10 waits for it.
     */
    private static boolean unitFinished;
    /**
     * Sprite handle made in buildScreen; state 13 waits for its word 6 to reach 2 and uses its
     * words 10 and 11 as the flash position.
     */
    private static int selectedUnit = 0;
    /**
     * Grade band computed in state 4, from 0 to 5, and passed to unlockLevel, endStage and
     * showGrade.
     */
    private static short levelBand;
    private static short nextState;
    private static short promptWindow;
    /**
     * Boards in the current turn: the sum of the turn record's bytes, or 2 in auto play. State 10
     * compares the boards still left with half of it.
     */
    private static short turnBoards;

    public static void touchFrame(int i) {
        pendingFrame = pendingFrame;
    }

    /**
     * Reads three tables from the Canvas stream: boards indexed from currentShorts[63], groups of
     * 8-byte records indexed from tableOffset, and 4-byte turn records indexed from
     * currentShorts[62]. Payload bytes go into currentBytes from offset 0, and the table entries
     * are those byte offsets kept as shorts, so all the data has to fit below 32768 bytes. It ends
     * with currentShorts[45] and [46] at the first free byte and short.
     */
    public static void loadLevelData() throws IOException {
        // The first short of the stream is read and not kept.
        Canvas.readShort();
        writePos = 63;
        int boardCount = Canvas.readValue();
        short off = 0;
        for (int i = 0; i < boardCount; i++) {
            // currentShorts[63 + n] holds the byte offset of board n: three header bytes (width,
            // height, runTotal) followed by width*height cell bytes. buildScreen finds boards through
            // this slot.
            currentShorts[writePos++] = off;
            currentBytes[off++] = (byte) Canvas.readValue();
            currentBytes[off++] = (byte) Canvas.readValue();
            currentBytes[off++] = (byte) Canvas.readValue();
            // The cell count is width times height from the two header bytes just stored. A 5 by 4
            // board reads 20 cell bytes and takes 23 bytes in all.
            off = Canvas.readBytes(currentBytes, off, currentBytes[off - 3] * currentBytes[off - 2]);
        }
        // The returned value of readBytes becomes the next write offset. Each table ends with
        // one extra offset, so an entry's size is always the next offset minus its own.
        currentShorts[writePos++] = off;
        tableOffset = writePos;
        // groupCount is the number of groups; currentShorts[tableOffset + g] holds group g's first byte.
        groupCount = Canvas.readValue();
        for (int i = 0; i < groupCount; i++) {
            currentShorts[writePos++] = off;
            // A group is read as a record count shifted left by 3, so a group of 3 records takes
            // 24 bytes.
            off = Canvas.readBytes(currentBytes, off, Canvas.readValue() << 3);
        }
        currentShorts[writePos++] = off;
        currentShorts[62] = writePos;
        // Each turn record is read as exactly 4 bytes.
        short turnCount = (short) Canvas.readValue();
        currentShorts[53] = turnCount;
        for (int i = 0; i < turnCount; i++) {
            currentShorts[writePos++] = off;
            off = Canvas.readBytes(currentBytes, off, 4);
        }
        currentShorts[writePos++] = off;
        // currentShorts[62] points to the per-turn table and currentShorts[53] holds its entry count.
        // currentShorts[45] holds the first free byte and currentShorts[46] the first free short after all
        // tables; playTurn and buildScreen allocate from these.
        currentShorts[45] = off;
        currentShorts[46] = writePos;
    }

    /**
     * Fills the shared text buffer with a space, the run count, a slash and runTotal, then returns
     * the width of that buffer, which getTextWidth reaches through Short.MAX_VALUE. State 2 calls
     * it again because buildScreen later fills the buffer with the prompt text.
     */
    private static int renderCounter(int runs) {
        TextPrinter.clearBuffer();
        TextPrinter.appendChar(' ');
        TextPrinter.appendInt(runs);
        TextPrinter.appendChar('/');
        TextPrinter.appendInt(runTotal);
        return TextPrinter.getTextWidth(Short.MAX_VALUE);
    }

    /**
     * Starts turn turnIdx. It chooses auto or manual play, writes the boards for the turn into a
     * countdown list at the first free byte, and totals the six weights of the chosen records in
     * currentShorts[47..52]. It then paints the static backdrop, builds the first board and leaves
     * updateFrame in state 1. State 11 calls it again with currentLevel to replay the turn.
     */
    public static void playTurn(int turnIdx) {
        short lo;
        short hi;
        short listPos = currentShorts[45];
        currentLevel = (byte) turnIdx;
        gameId = 4;
        // Auto play is on while stored byte 188 is 0, and quitting from auto play in updateFrame
        // sets that byte to 1. Mode 4 forces auto play and mode 2 forces manual play, whatever the
        // byte holds.
        autoPlay = BitUtil.readByte(4, 188) == 0;
        if (mode == 4) {
            autoPlay = true;
        } else if (mode == 2) {
            autoPlay = false;
        }
        // Each byte of the turn record is the number of boards to draw from the group of the same
        // index. Their sum, turnBoards, is the number of boards in the turn.
        int tOff = currentShorts[62] + turnIdx;
        // Every turn record is 4 bytes, so the difference of neighbouring offsets makes
        // groupsInTurn 4.
        int groupsInTurn = currentShorts[tOff + 1] - currentShorts[tOff];
        turnBoards = 0;
        for (short g = 0; g < groupsInTurn; g++) {
            turnBoards += currentBytes[currentShorts[tOff] + g];
        }
        // Slot 61 keeps the list position for buildScreen and for the boards-left count in state
        // 10.
        currentShorts[61] = listPos;
        if (autoPlay) {
            // Auto play ignores the turn record's counts and plays exactly two boards, records 0
            // and 1.
            turnBoards = 2;
        }
        // The board counter is stored one above the number of boards so buildScreen can decrement
        // before reading. With 3 boards it holds 4 and the ids go to listPos+3, listPos+2, listPos+1 in
        // draw order. The first buildScreen reads listPos+3, so boards play in the order they were
        // drawn.
        currentBytes[listPos] = (byte) (turnBoards + 1);
        baseCost = 0;
        roundTime = 0;
        // Clears the six weight totals before they are summed again for this turn.
        for (int i = 0; i < 6; i++) {
            currentShorts[i + 47] = 0;
        }
        int recordsBefore = 0;
        int listEnd = listPos + 1 + turnBoards;
        // The list takes one counter byte plus one byte per board. Moving the first free byte past
        // it means the next playTurn call starts its list after this one.
        currentShorts[45] = (short) listEnd;
        int recordBase = currentShorts[tableOffset];
        // Auto play stores record 0 at listEnd-1 and record 1 just below it. With the counter at
        // 3, buildScreen takes record 0 first and then record 1.
        if (autoPlay) {
            hi = (short) (listEnd - 1);
            currentBytes[hi] = 0;
            lo = (short) (hi - 1);
            currentBytes[lo] = 1;
            for (int i = 0; i < 12; i++) {
                // The index skips the two leading bytes of each record. i from 0 to 5 reads record
                // 0's bytes 2 to 7, and i from 6 to 11 reads record 1's bytes 2 to 7, because i /
                // 6 * 2 adds 2 once i reaches 6. Weights 3 and 5 in the same position give a total
                // of 80.
                currentShorts[47 + i % 6] += (currentBytes[recordBase + 2 + i + i / 6 * 2] & 255) * 10;
            }
        } else {
            // Manual play draws from each group in turn inside one Canvas batch, filling the list
            // downwards from listEnd.
            Canvas.beginBatch();
            int slot = listEnd;
            for (short g = 0; g < groupsInTurn; g = (short) (g + 1)) {
                short groupStart = currentShorts[tableOffset + g];
                int groupSize = (currentShorts[tableOffset + (g + 1)] - groupStart) / 8;
                Canvas.deal(groupSize);
                // Earlier draws are turned into indices local to this group. Only those strictly
                // between 0 and groupSize reach Canvas.discard, so index 0 and indices belonging
                // to other groups are never passed.
                for (int h = 0; h < historyCount; h++) {
                    int inGroup = history[h] - recordsBefore;
                    if (inGroup > 0 && inGroup < groupSize) {
                        Canvas.discard(inGroup);
                    }
                }
                // Once the discards are done, history is refilled with this group's draws, so the
                // next group processed tests against them.
                historyCount = currentBytes[currentShorts[tOff] + g];
                for (int k = 0; k < historyCount; k++) {
                    slot--;
                    // nextShuffled gives an index within the current group. Adding recordsBefore, the count of
                    // records in earlier groups, turns it into an index into the whole table of
                    // 8-byte records that starts at currentShorts[tableOffset].
                    currentBytes[slot] = (byte) (Canvas.nextShuffled() + recordsBefore);
                    history[k] = currentBytes[slot];
                    for (int w = 0; w < 6; w++) {
                        // Bytes 2 to 7 of each drawn record are six weights. Their totals times
                        // ten, over all boards of the turn, collect in currentShorts[47..52].
                        currentShorts[w + 47] = (short) (currentShorts[w + 47] + ((currentBytes[recordBase + (currentBytes[slot] << 3) + 2 + w] & 255) * 10));
                    }
                }
                // recordsBefore grows by each group's size. With groups of 5 and 4 records before
                // it, a draw of 2 from the third group is stored as 11.
                recordsBefore += groupSize;
            }
            Canvas.endBatch();
        }
        // The backdrop, frame and icons are drawn into screenGraphics, and Canvas.graphics is
        // reset to null afterwards.
        Canvas.graphics = screenGraphics;
        Background.drawLayer(0, 28, 160, 120);
        GameState.drawFrame(160, 120);
        GameState.drawIcons(101, 110, 220, 110, 4);
        Canvas.graphics = null;
        // Builds the first board of the list. Its records start hidden until the prompt states
        // show them.
        buildScreen();
        if (!autoPlay) {
            GameState.showNode(introSlot);
        }
        // State 1 waits for a key, or passes straight on in auto play, to state 0 and the prompt.
        state = 1;
        if (autoPlay) {
            SequencePlayer.startScript(6);
        }
        Effects.clearEffects();
        Effects.startEffects();
    }

    /**
     * Takes the next board from the list built by playTurn and lays out its records from
     * currentShorts[46] on: the player sprite, one cell per board square, the cursor, the title
     * and the run counter. Each record carries its kind word in word 4, and its length is held in
     * currentShorts[kind]. It ends by hiding the board and setting state 0, so updateFrame leads
     * through the prompt again for each board.
     */
    private static boolean buildScreen() {
        elapsed = 0;
        misses = 0;
        gameId = 4;
        writePos = currentShorts[46];
        itemCount = 0;
        short listPos = currentShorts[61];
        // When the decremented counter is 0 the list is used up, and the method returns before
        // writing any record or changing state.
        byte remaining = (byte) (currentBytes[listPos] - 1);
        currentBytes[listPos] = remaining;
        int boardSlot = listPos + remaining;
        if (remaining == 0) {
            return false;
        }
        int recordBase = currentShorts[tableOffset];
        byte record = currentBytes[boardSlot];
        // levelPtr and weightsPos both point into the chosen 8-byte record. weightsPos skips the board
        // and type bytes, so cellWeight(0..5) and the band search in updateFrame read the six
        // weights.
        levelPtr = recordBase + ((record & 255) << 3);

        weightsPos = recordBase + ((record & 255) << 3) + 2;
        GameState.beginFrame();

        SpriteFactory.makeSprite(4, 0, 0, true, 101, 110);
        SpriteFactory.makeSprite(0, 3, 0, true, 101, 110);
        SpriteFactory.makeSprite(4, 1, 0, true, 220, 110);
        SpriteFactory.makeSprite(0, 3, 3, true, 220, 110);
        short playerRec = writePos;
        currentShorts[30] = 12;
        // Word 4 of every record holds 0x8000 plus the record kind, and currentShorts[kind] holds that
        // kind's length. Here -32738 is 0x801E, whose low 13 bits give 30, the case drawTile and
        // updateUnit take for this player sprite. currentShorts[30] = 12 above is its length.
        currentShorts[playerRec + 4] = -32738;
        // The start x depends on the type byte: 71 starts at 40 and walks right, 78 starts at 280
        // and walks left, 72, 73 and 76 start at 80, and any other value starts at 0.
        currentShorts[playerRec + 8] = (short) (currentBytes[levelPtr + 1] != 76 ? currentBytes[levelPtr + 1] != 71 ? currentBytes[levelPtr + 1] != 72 ? currentBytes[levelPtr + 1] != 73 ? currentBytes[levelPtr + 1] != 78 ? 0 : 280 : 80 : 80 : 40 : 80);
        currentShorts[playerRec + 9] = 176;
        short typ;
        // typ is the third argument to Canvas.setFrame for the player: 1 for 71, 73 and 78, 2 for
        // 72, 3 for 76 and 0 otherwise.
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
        Canvas.setFrame(11, playerRec, typ, 0);
        Canvas.layoutSprite(currentShorts, writePos, 11, Background.frameAt(11, currentShorts[writePos + 5], currentShorts[writePos + 6]), currentShorts[writePos + 8], currentShorts[writePos + 9]);
        // Motion state 0 keeps updateUnit from moving the player until state 13 gives it a motion.
        currentShorts[writePos + 10] = 0;

        writePos = (short) (writePos + 12);
        itemCount = (short) (itemCount + 1);
        currentShorts[59] = playerRec;

        // Cell values are mapped onto characters of this string, so a run lasts colorCount steps.
        colorCount = (byte) TextPrinter.getStringLength(currentBytes[levelPtr + 1]);
        // The board number is byte 0 of the record; its byte offset comes from the table
        // loadLevelData wrote at currentShorts[63].
        int board = currentShorts[63 + currentBytes[levelPtr]];
        boardWidth = currentBytes[board];
        int heightPos = board + 1;
        boardHeight = currentBytes[heightPos];
        int runsPos = heightPos + 1;
        runTotal = currentBytes[runsPos];

        // one 14-short record per board cell
        currentShorts[54] = writePos;
        int cellPos = runsPos + 1;
        short startCol = 0;
        short startRow = 0;
        for (short row = 0; row < boardHeight; row++) {
            for (short col = 0; col < boardWidth; col++) {
                short cell = currentBytes[cellPos];
                currentShorts[32] = 14;
                // The grid is centred in a 320 by 240 area with 16-pixel cells, shifted 4 pixels
                // down. A width of 10 gives a left edge of 80, so column 3 sits at x 128.
                int x = ((320 - (boardWidth << 4)) >> 1) + (col << 4);
                int y = ((240 - (boardHeight << 4)) >> 1) + (row << 4) + 4;
                Canvas.layoutSprite(currentShorts, writePos, 0, 22, x, y);
                // -32736 is 0x8020, which is kind 32, the cell case of drawTile and updateUnit;
                // currentShorts[32] = 14 above is its length.
                currentShorts[writePos + 4] = -32736;
                currentShorts[writePos + 8] = (short) x;
                currentShorts[writePos + 9] = (short) y;
                // Word 12 is the step number on the path: 0 for the start cell and -1 for a cell
                // not yet visited. Frame 23 marks visited cells and frame 22 unvisited ones, and
                // updateUnit case 32 restores these frames.
                if (cell == 0) {
                    currentShorts[writePos + 12] = 0;
                    Canvas.setFrame(0, writePos, -32768, 23);
                } else {
                    currentShorts[writePos + 12] = -1;
                    Canvas.setFrame(0, writePos, -32768, 22);
                }
                // Word 10 is the cell's character and word 11 its value. A value v of 0 or more
                // shows character v % colorCount. A value of -1 shows nothing. Any other negative
                // v shows character (-(v+1)) % colorCount but keeps word 11 at -1, so the leftover
                // scans in states 3 and 9 skip it. With colorCount 3, -5 shows character 1.
                if (cell >= 0) {
                    currentShorts[writePos + 10] = Geometry.loadText(currentBytes[levelPtr + 1], null).charAt(cell % colorCount);
                    currentShorts[writePos + 11] = cell;
                } else {
                    if (cell != -1) {
                        currentShorts[writePos + 10] = Geometry.loadText(currentBytes[levelPtr + 1], null).charAt((-(cell + 1)) % colorCount);
                    } else {
                        currentShorts[writePos + 10] = -1;
                    }
                    currentShorts[writePos + 11] = -1;
                }
                // Word 13 flags the cell: 0 untouched, 1 marked as part of a finished or ended
                // run, 2 flagged as a leftover in state 9.
                currentShorts[writePos + 13] = 0;

                writePos = (short) (writePos + 14);
                itemCount = (short) (itemCount + 1);
                cellPos = cellPos + 1;
                // When several cells hold 0, the last one in row-major order becomes the cursor
                // start; with none, the cursor starts at column 0, row 0.
                if (cell == 0) {
                    startRow = row;
                    startCol = col;
                }
            }
        }
        // The cursor keeps its grid column and row in words 8 and 9 rather than pixels, and
        // drawTile case 33 looks up the cell's position. -32735 is 0x8021, kind 33, with its
        // length 12 in currentShorts[33].
        short cursorRec = writePos;
        currentShorts[33] = 12;
        currentShorts[writePos + 8] = startCol;
        currentShorts[writePos + 9] = startRow;
        int x = ((320 - (boardWidth << 4)) >> 1) + (currentShorts[writePos + 8] << 4);
        int y = ((240 - (boardHeight << 4)) >> 1) + (currentShorts[writePos + 9] << 4) + 4;
        Canvas.layoutSprite(currentShorts, writePos, 0, 22, x, y);
        currentShorts[writePos + 4] = -32735;
        // Word 11 is a hint countdown in milliseconds. Word 10 is the phase, the index of the
        // character the next step must show, and word 12 is the end flag state 3 waits for. Phase
        // 1 follows the start cell's character 0.
        currentShorts[writePos + 11] = 3000;
        currentShorts[writePos + 10] = 1;
        currentShorts[writePos + 12] = 0;
        Canvas.setFrame(0, writePos, 1, 0);
        writePos = (short) (writePos + 12);
        itemCount = (short) (itemCount + 1);
        currentShorts[55] = cursorRec;

        short typeCode = currentBytes[levelPtr + 1];
        short titleX = 160;
        short titleY = 25;
        short titleRec = writePos;
        currentShorts[29] = 14;
        // -32739 is 0x801D, kind 29, with its length 14 in currentShorts[29]. Word 10 is a string
        // id taken from the type byte, and word 11 is that string's length.
        currentShorts[writePos + 4] = -32739;
        currentShorts[writePos + 8] = titleX;
        currentShorts[writePos + 9] = titleY;
        currentShorts[writePos + 10] = typeCode;
        currentShorts[writePos + 11] = (short) TextPrinter.getStringLength(typeCode);
        Canvas.setFrame(12, writePos, -32768, 81);
        Canvas.layoutSprite(currentShorts, writePos, 12, 81, titleX, titleY);
        TextPrinter.selectFont(1);
        int width = TextPrinter.getTextWidth(currentShorts[writePos + 10]);
        // Words 0 to 3 are the bounds written by layoutSprite: left, top, right, bottom, as the
        // off-screen test in updateUnit reads them. The text is centred between them, with
        // lineHeight used as the line height and 2 pixels added down.
        currentShorts[writePos + 12] = (short) ((currentShorts[writePos] + currentShorts[writePos + 2] - width) >> 1);
        currentShorts[writePos + 13] = (short) (((currentShorts[writePos + 1] + currentShorts[writePos + 3] - TextPrinter.lineHeight) >> 1) + 2);

        writePos = (short) (writePos + 14);
        itemCount = (short) (itemCount + 1);
        currentShorts[60] = titleRec;

        CommandSender.sendCommand(1);
        TextPrinter.selectFont(2);
        panelId = BoardLogic.buildPanel(99, 90);
        short counterLength = 13;
        short counterRec = writePos;
        currentShorts[31] = counterLength;
        // -32737 is 0x801F, kind 31, with its length 13 in currentShorts[31]. Word 10 is label
        // string 77, word 11 the run count and word 12 the label's width.
        currentShorts[writePos + 4] = -32737;
        TextPrinter.selectFont(2);
        currentShorts[writePos + 8] = 48;
        // The counter sits near the bottom edge. With lineHeight 14, (34 + 14) >> 1 is 24, so y is
        // 240 - 24 + 2 = 218.
        currentShorts[writePos + 9] = (short) (240 - ((34 + TextPrinter.lineHeight) >> 1) + 2);
        currentShorts[writePos + 10] = 77;
        currentShorts[writePos + 11] = 0;
        currentShorts[writePos + 12] = (short) TextPrinter.getTextWidth(77);
        // renderCounter fills the text buffer with " count/runTotal", e.g. " 2/5", and returns its
        // width. drawTile case 31 draws that buffer after string 77, offset by word 12.
        Canvas.setBounds(currentShorts, writePos, currentShorts[writePos + 8], currentShorts[writePos + 9], currentShorts[writePos + 12] + renderCounter(currentShorts[writePos + 11]), TextPrinter.lineHeight);
        writePos = (short) (writePos + counterLength);
        itemCount = (short) (itemCount + 1);
        currentShorts[56] = counterRec;
        currentShorts[57] = (short) SpriteOps.createSprite(5, 220, 310, 20, 2, 25, 1, 74);
        selectedUnit = SpriteFactory.makeSprite(12, 5, 0, false, 280, 170);
        // The prompt is composed in the text buffer as string 69, the board title and string 70,
        // and buildMenu reads it through Short.MAX_VALUE.
        TextPrinter.clearBuffer();
        TextPrinter.appendString(69);
        TextPrinter.appendChar(' ');
        TextPrinter.appendString(currentShorts[currentShorts[60] + 10]);
        TextPrinter.appendChar(' ');
        TextPrinter.appendString(70);
        promptWindow = BoardLogic.buildMenu(Short.MAX_VALUE);
        // The HUD gets the six weights of this board, each times ten.
        GameState.buildHud(cellWeight(0), cellWeight(1), cellWeight(2), cellWeight(3), cellWeight(4), cellWeight(5), 59);
        if (autoPlay) {
            SequencePlayer.setupSprites();
        }
        // Rewinds writePos to the start of the record area; the records stay in currentShorts and are
        // reached through slots 54 to 60.
        writePos = currentShorts[46];
        // Every record built here starts hidden. State 17 shows the prompt, state 2 the counter
        // and title, and state 8 the cursor and cells.
        GameState.hideNode(currentShorts[60]);
        GameState.hideNode(timeBar);
        GameState.hideNode(currentShorts[55]);
        GameState.hideNode(currentShorts[56]);
        GameState.hideNode(selectedUnit);
        GameState.hideNode(currentShorts[57]);
        GameState.hideNode(promptWindow);
        int cellsEnd = currentShorts[55];
        // Cell records are contiguous and end exactly where the cursor record starts, so
        // currentShorts[55] bounds every walk over the cells.
        for (int rec = currentShorts[54]; rec < cellsEnd; rec += 14) {
            GameState.hideNode((short) rec);
        }
        // State 0 hands control to the prompt sequence in updateFrame.
        state = 0;
        GameState.finishFrame();
        return true;
    }

    /**
     * Returns weight i of the current record times ten. A weight byte of 7 gives 70, and & 255
     * reads bytes above 127 as positive.
     */
    private static int cellWeight(int i) {
        return (currentBytes[weightsPos + i] & 255) * 10;
    }

    /**
     * Redraws the backdrop and screen, and also the key hint while an auto-play script is running.
     */
    public static void refreshView() {
        GameState.drawBackdrop();
        GameState.refreshScreen();
        if (autoPlay && SequencePlayer.running) {
            SequencePlayer.drawKeyHint();
        }
    }

    // start of the 14-short record of the cell at (col, row)
    private static int cellIndex(int col, int row) {
        // Cells are stored row by row at 14 shorts each. With width 10, column 2 of row 1 starts
        // 12 * 14 = 168 shorts after currentShorts[54].
        return currentShorts[54] + (row * boardWidth + col) * 14;
    }

    /**
     * Draws the record at writePos according to the kind in the low 13 bits of its kind word;
     * kinds other than 29 to 33 draw nothing.
     */
    public static void drawTile(int kindWord) {
        switch (kindWord & 8191) {
            case 29 -> {
                // Title: the sprite first, then string word 10 at the centred position stored in
                // words 12 and 13.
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
                short x = currentShorts[writePos + 8];
                short y = currentShorts[writePos + 9];
                char c = (char) currentShorts[writePos + 10];
                // A char of 65535 is the -1 stored for a blank cell, so such a cell draws nothing
                // at all.
                if (c != 65535) {
                    Canvas.placeSprite(0, writePos, x, y);
                    TextPrinter.selectFont(1);
                    // The glyph is centred in the 16-pixel cell; a character 6 pixels wide sits 5
                    // pixels in from x.
                    TextPrinter.drawChar(c, x + ((16 - TextPrinter.measureChar(c)) >> 1), y + ((16 - TextPrinter.lineHeight) >> 1));
                }
            }
            case 33 -> {
                int cell = cellIndex(currentShorts[writePos + 8], currentShorts[writePos + 9]);
                Canvas.placeSprite(0, writePos, currentShorts[cell + 8], currentShorts[cell + 9]);
            }
        }
    }

    /**
     * Advances the record at writePos by one frame according to its kind. Kind 30 runs the player
     * sprite's motion, kind 32 finishes a cell's animation, and kind 33 handles cursor input,
     * hints and the dead-end test.
     */
    public static void updateUnit(int kindWord) {
        switch (kindWord & 8191) {
            case 30 -> {
                // Player word 10 is the motion. 0 is idle, and 1 walks 5 pixels a frame until the
                // sprite leaves the screen. 2 plays its animation through, and 3 rises one pixel a
                // frame before walking.
                switch (currentShorts[writePos + 10]) {
                    case 0:
                        return;
                    case 1:
                        switch (currentBytes[levelPtr + 1]) {
                            case 71:
                                // Type 71 walks right and type 78 walks left, from the start x set
                                // in buildScreen.
                                currentShorts[writePos + 8] = (short) (currentShorts[writePos + 8] + 5);
                                break;
                            case 78:
                                currentShorts[writePos + 8] = (short) (currentShorts[writePos + 8] - 5);
                                break;
                        }
                        // markDirty runs on the bounds both before and after layoutSprite rewrites
                        // them.
                        GameState.markDirty(writePos);
                        Canvas.layoutSprite(currentShorts, writePos, 11, Background.frameAt(11, currentShorts[writePos + 5], currentShorts[writePos + 6]), currentShorts[writePos + 8], currentShorts[writePos + 9]);
                        GameState.markDirty(writePos);
                        // The player counts as gone once its bounds lie wholly outside 320 by 240;
                        // it then goes idle and sets unitFinished.
                        if (320 < currentShorts[writePos] || 0 > currentShorts[writePos + 2] || 240 < currentShorts[writePos + 1] || 0 > currentShorts[writePos + 3]) {
                            currentShorts[writePos + 10] = 0;
                            unitFinished = true;
                            return;
                        }
                        return;
                    case 2:
                        GameState.markDirty(writePos);
                        // Motion 2 lays the sprite out again while Canvas.animate returns true,
                        // and finishes once it returns false.
                        if (Canvas.animate(11, writePos, false)) {
                            Canvas.layoutSprite(currentShorts, writePos, 11, Background.frameAt(11, currentShorts[writePos + 5], currentShorts[writePos + 6]), currentShorts[writePos + 8], currentShorts[writePos + 9]);
                            GameState.markDirty(writePos);
                            return;
                        }
                        unitFinished = true;
                        return;
                    case 3:
                        // Starting from y 176, the sprite rises one pixel a frame. On the 31st
                        // frame y is 145, below 146, and motion 1 takes over from the next call.
                        currentShorts[writePos + 9] = (short) (currentShorts[writePos + 9] - 1);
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
                // anim keeps word 5 from before Canvas.animate runs, for the effect test below.
                short anim = currentShorts[writePos + 5];
                // While the animation runs, only marked cells are marked dirty each frame.
                if (Canvas.animate(0, writePos, false)) {
                    if (currentShorts[writePos + 13] != 0) {
                        GameState.markDirty(writePos);
                        return;
                    }
                    return;
                }
                // An unmarked cell goes back to its resting frame, 22 if still unvisited or 23 if
                // visited. This replaces the frame set by a hint or a refused move.
                if (currentShorts[writePos + 13] == 0) {
                    Canvas.setFrame(0, writePos, -32768, currentShorts[writePos + 12] == -1 ? 22 : 23);
                    return;
                }
                // A marked cell is emptied. Word 10 of -1 makes it blank and blocks the cursor,
                // and word 11 of -1 keeps it out of the leftover scans.
                currentShorts[writePos + 11] = -1;
                currentShorts[writePos + 10] = -1;
                if (currentShorts[writePos + 13] == 1 && anim != -32768) {
                    // The effect is placed at the cell's centre, 7 pixels in, scaled by 64; a cell
                    // at x 128 gives 135 << 6 = 8640.
                    Effects.spawnEffect(0, 500, 1, (short) ((currentShorts[writePos + 8] + 7) << 6), (short) ((currentShorts[writePos + 9] + 7) << 6), 0, 0, 7, 5, 0);
                    return;
                }
                return;
            }
            case 33 -> {
                boolean moved = false;
                short col = currentShorts[writePos + 8];
                short row = currentShorts[writePos + 9];
                // The neighbours are tested in the order above, below, left, right, and at most
                // one move is tried per frame. A neighbour whose character is -1 is never entered.
                if (Input.isDown(1028) && row > 0 && currentShorts[cellIndex(col, row - 1) + 10] != -1) {
                    moved = tryMoveTo(col, row - 1);
                } else if (Input.isDown(4352) && row < boardHeight - 1 && currentShorts[cellIndex(col, row + 1) + 10] != -1) {
                    moved = tryMoveTo(col, row + 1);
                } else if (Input.isDown(8208) && col > 0 && currentShorts[cellIndex(col - 1, row) + 10] != -1) {
                    moved = tryMoveTo(col - 1, row);
                } else if (Input.isDown(2112) && col < boardWidth - 1 && currentShorts[cellIndex(col + 1, row) + 10] != -1) {
                    moved = tryMoveTo(col + 1, row);
                }
                // A move restarts the 3000 ms hint countdown and lays the cursor out at its new
                // cell.
                if (moved) {
                    currentShorts[writePos + 11] = 3000;
                    int x = ((320 - (boardWidth << 4)) >> 1) + (currentShorts[writePos + 8] << 4);
                    int y = ((240 - (boardHeight << 4)) >> 1) + (currentShorts[writePos + 9] << 4) + 4;
                    Canvas.layoutSprite(currentShorts, writePos, 0, 22, x, y);
                } else {
                    // When the countdown has gone negative, each unvisited neighbour showing the
                    // character the next step needs is set to frame 0 as a hint, and the countdown
                    // restarts at 3000.
                    if (currentShorts[writePos + 11] < 0) {
                        int cursorRec = writePos;
                        short pickTile = Geometry.loadText(currentBytes[levelPtr + 1], null).charAt(currentShorts[cursorRec + 10]);
                        short cursorCol = currentShorts[cursorRec + 8];
                        short cursorRow = currentShorts[cursorRec + 9];
                        if (currentShorts[cursorRec + 8] > 0) {
                            int left = cellIndex(cursorCol - 1, cursorRow);
                            if (currentShorts[cellIndex(cursorCol - 1, cursorRow) + 10] == pickTile && currentShorts[left + 12] == -1) {
                                Canvas.setFrame(0, left, 0, 0);
                            }
                        }
                        if (currentShorts[cursorRec + 8] < boardWidth - 1) {
                            int right = cellIndex(cursorCol + 1, cursorRow);
                            if (currentShorts[right + 10] == pickTile && currentShorts[right + 12] == -1) {
                                Canvas.setFrame(0, right, 0, 0);
                            }
                        }
                        if (currentShorts[cursorRec + 9] > 0) {
                            int up = cellIndex(cursorCol, cursorRow - 1);
                            if (currentShorts[up + 10] == pickTile && currentShorts[up + 12] == -1) {
                                Canvas.setFrame(0, up, 0, 0);
                            }
                        }
                        if (currentShorts[cursorRec + 9] < boardHeight - 1) {
                            int down = cellIndex(cursorCol, cursorRow + 1);
                            if (currentShorts[down + 10] == pickTile && currentShorts[down + 12] == -1) {
                                Canvas.setFrame(0, down, 0, 0);
                            }
                        }
                        currentShorts[cursorRec + 11] = 3000;
                    } else {
                        // The countdown drops by the frame time. Only a negative value triggers
                        // the hint, so a countdown landing exactly on 0 waits one more frame.
                        currentShorts[writePos + 11] = (short) (currentShorts[writePos + 11] - GameMain.frameMs);
                    }
                    // The path has ended when no neighbour is both unvisited and showing the
                    // needed character. The first three branches find a way on, and the last fires
                    // only when the right neighbour also fails, including at the right edge.
                    int here = cellIndex(currentShorts[writePos + 8], currentShorts[writePos + 9]);
                    boolean pathEnded = false;
                    if (currentShorts[writePos + 9] > 0 && currentShorts[(here - (boardWidth * 14)) + 12] == -1 && currentShorts[(here - (boardWidth * 14)) + 10] == Geometry.loadText(currentBytes[levelPtr + 1], null).charAt(currentShorts[writePos + 10] % colorCount)) {
                        pathEnded = false;
                    } else if (currentShorts[writePos + 9] < boardHeight - 1 && currentShorts[(here + (boardWidth * 14)) + 12] == -1 && currentShorts[(here + (boardWidth * 14)) + 10] == Geometry.loadText(currentBytes[levelPtr + 1], null).charAt(currentShorts[writePos + 10] % colorCount)) {
                        pathEnded = false;
                    } else if (currentShorts[writePos + 8] > 0 && currentShorts[(here - 14) + 12] == -1 && currentShorts[(here - 14) + 10] == Geometry.loadText(currentBytes[levelPtr + 1], null).charAt(currentShorts[writePos + 10] % colorCount)) {
                        pathEnded = false;
                    } else if (currentShorts[writePos + 8] >= boardWidth - 1 || currentShorts[here + 14 + 12] != -1 || currentShorts[here + 14 + 10] != Geometry.loadText(currentBytes[levelPtr + 1], null).charAt(currentShorts[writePos + 10] % colorCount)) {
                        // no neighbour continues the chain: mark the recent part of the path
                        int cellCount = boardHeight * boardWidth;
                        int rec = currentShorts[54];
                        for (int i = 0; i < cellCount; i++) {
                            // Cells within colorCount steps of the cursor's cell that are not yet
                            // marked get marked. With colorCount 3 and the cursor on step 7, steps
                            // 5, 6 and 7 are marked as the unfinished run.
                            if ((currentShorts[here + 12] - currentShorts[rec + 12]) < colorCount && currentShorts[rec + 12] >= 0 && currentShorts[rec + 13] == 0) {
                                Canvas.setFrame(0, rec, 4, 0);
                                currentShorts[rec + 13] = 1;
                            }
                            rec += 14;
                        }
                        pathEnded = true;
                    }
                    if (pathEnded) {
                        // Word 12 = 1 on the cursor is what state 3 in updateFrame waits for.
                        currentShorts[writePos + 12] = 1;
                    }
                }
                GameState.markDirty(writePos);
                Canvas.animate(0, writePos, true);
            }
        }
    }

    /**
     * Tries to step the cursor onto (col, row) and returns true only if it moved. On success the
     * target gets the next step number, the phase advances, and a completed run is counted and
     * marked.
     */
    private static boolean tryMoveTo(int col, int row) {
        int firstCell = currentShorts[54];
        int from = cellIndex(currentShorts[writePos + 8], currentShorts[writePos + 9]);
        int to = cellIndex(col, row);
        // A cell already on the path is refused. Only one not yet marked gets the sound, the
        // vibration and frame 2.
        if (currentShorts[to + 12] >= 0) {
            if (currentShorts[to + 13] == 0) {
                GameMain.soundPlayer.play(1, false);
                GameMain.soundPlayer.vibrate(300);
                Canvas.setFrame(0, to, 2, 0);
            }
            return false;
        } else if (TextPrinter.getCharCode(currentBytes[levelPtr + 1], currentShorts[writePos + 10]) != currentShorts[to + 10]) {
            if (currentShorts[to + 13] != 1) {
                Canvas.setFrame(0, to, 2, 0);
                return false;
            }
            return false;
        } else {
            // Step numbers grow by one from the start cell's 0, so word 12 gives each visited
            // cell's place on the path.
            currentShorts[to + 12] = (short) (currentShorts[from + 12] + 1);
            // The phase wraps modulo colorCount; with 3 characters it runs 1, 2, 0, 1.
            currentShorts[writePos + 10] = (short) ((currentShorts[writePos + 10] + 1) % colorCount);
            Canvas.setFrame(0, from, -32768, 23);
            Canvas.setFrame(0, to, -32768, 23);
            int cellCount = boardHeight * boardWidth;
            // A run is complete when the phase wraps back to 1 or the step reaches colorCount *
            // runTotal - 1, the last step (11 for colorCount 3 and runTotal 4). Each completion adds one
            // to the counter label.
            if (currentShorts[writePos + 10] == 1 || currentShorts[to + 12] == (colorCount * runTotal) - 1) {
                GameMain.soundPlayer.play(8, false);
                GameState.markDirty(currentShorts[56]);
                TextPrinter.selectFont(2);
                short runs = (short) (currentShorts[currentShorts[56] + 11] + 1);
                currentShorts[currentShorts[56] + 11] = runs;
                Canvas.setBounds(currentShorts, currentShorts[56], currentShorts[currentShorts[56] + 8], currentShorts[currentShorts[56] + 9], currentShorts[currentShorts[56] + 12] + renderCounter(runs), TextPrinter.lineHeight);
                short phase = currentShorts[writePos + 10];
                int rec = firstCell;
                for (int i = 0; i < cellCount; i++) {
                    // Marking covers cells from step to-1 back over colorCount steps. With
                    // colorCount 3, landing on step 3 (phase back to 1) marks steps 0, 1 and 2 but
                    // not the new cell, which starts the next run. On the final step the phase is
                    // 0, so the landing cell is marked too.
                    if ((currentShorts[to + 12] - 1) - currentShorts[rec + 12] < colorCount && currentShorts[rec + 12] >= 0) {
                        if (to != rec || phase == 0) {
                            Canvas.setFrame(0, rec, 4, 0);
                            currentShorts[rec + 13] = 1;
                        }
                    }
                    rec += 14;
                }
            }
            // The column and row are stored through a byte cast, which keeps values under 128
            // unchanged.
            currentShorts[writePos + 8] = (byte) col;
            currentShorts[writePos + 9] = (byte) row;
            // Input.pressed is cleared after a move, as the states in updateFrame clear it after
            // acting on a key.
            Input.pressed = 0;
            return true;
        }
    }

    /**
     * State 5 counts timer down by frameMs, then switches to nextState.
     */
    private static void setNextState(int delay, int next) {
        timer = delay;
        nextState = (short) next;
        state = 5;
    }

    /**
     * Runs one frame of the minigame. A board passes through states 1 (or 6 or 15), 0, 17, 2, 8
     * and 3. It then goes to 9 if leftovers remain and to 4 for the grade, then 16, 14, 13 and 10.
     * From 10 it moves to the next board, the mid-turn clock in 15, or the result panel in 12 and
     * 11. State 5 is the timed wait set by setNextState.
     */
    public static void updateFrame() {
        // Key 65536 quits only while the right label is 90, as state 2 sets it. Leaving auto play
        // stores 1 in byte 188 of game gameId, which is 4 here. The readByte(4, 188) test in
        // playTurn then turns auto play off next time, unless mode 4 forces it.
        if (Input.isDown(65536) && BoardLogic.rightKeyLabel() == 90) {
            if (autoPlay) {
                autoPlay = false;
                BitUtil.setByte(gameId, 188, 1);
            }
            GameMain.popState();
            Input.pressed = 0;
            return;
        }
        switch (state) {
            // State 0 sets the panel labels, hides the intro and moves to 17, which shows the
            // prompt one frame later.
            case 0:
                Input.pressed = 0;
                BoardLogic.setLeftLabel(panelId, 89);
                BoardLogic.setRightLabel(panelId, 99);
                GameState.hideNode(introSlot);
                state = 17;
                break;
            case 1:
                // Key 49184 leaves the intro, and auto play leaves it without a key.
                if (Input.isDown(49184) || autoPlay) {
                    state = 0;
                    Input.pressed = 0;
                    break;
                }
                break;
            case 2:
                // Confirming the prompt hides it, sets right label 90 so the quit key works, and
                // shows the counter and title. After a 1000 ms wait, state 8 shows the board.
                if (Input.isDown(49184)) {
                    GameState.hideNode(promptWindow);
                    BoardLogic.setLeftLabel(panelId, 99);
                    BoardLogic.setRightLabel(panelId, 90);
                    Input.pressed = 0;
                    // The counter text is rendered again because the prompt replaced it in the
                    // shared buffer.
                    renderCounter(currentShorts[currentShorts[56] + 11]);
                    GameState.showNode(currentShorts[56]);
                    GameState.showNode(currentShorts[60]);
                    setNextState(1000, 8);
                    break;
                }
                break;
            case 3:
                // Play continues until the cursor's word 12 becomes 1. Then the right label goes
                // back to 99, the cursor is hidden, and the cells are scanned from the first one
                // for a leftover.
                if (currentShorts[currentShorts[55] + 12] == 1) {
                    GameState.hideNode(currentShorts[56]);
                    GameState.showNode(currentShorts[57]);
                    BoardLogic.setRightLabel(panelId, 99);
                    BoardLogic.applyScoreDelta(timeBar, 0);
                    setNextState(2000, 9);
                    GameState.hideNode(currentShorts[55]);
                    scanRec = currentShorts[54];
                    // A leftover is a cell never stepped on (step -1) that still has a value. The
                    // scan may reach currentShorts[55] itself, the cursor record, whose word 12 is 1 by
                    // now and so never matches.
                    while (true) {
                        if (scanRec <= currentShorts[55]) {
                            if (currentShorts[scanRec + 12] == -1 && currentShorts[scanRec + 11] != -1) {
                                break;
                            } else {
                                scanRec += 14;
                            }
                        } else {
                            break;
                        }
                    }
                    // With no leftover the wait leads straight to grading in state 4; otherwise it
                    // leads to state 9, which starts from scanRec.
                    if (scanRec >= currentShorts[55]) {
                        GameState.hideNode(currentShorts[57]);
                        setNextState(2000, 4);
                        break;
                    }
                }
                break;
            case 4:
                // total adds penaltyTime to elapsed, which buildScreen resets to 0 for each board.
                int total = penaltyTime + elapsed;
                int band;
                int i = 0;
                while (true) {
                    // The band is the first i whose weight times 1000 is at least elapsed +
                    // penalties, or 5 when the total exceeds all six. Weights 2, 4, 6, 8, 10, 12 with
                    // a total of 5000 give band 2.
                    if (i >= 6) {
                        band = i - 1;
                        break;
                    } else if (total <= (currentBytes[weightsPos + i] & 255) * 1000) {
                        band = i;
                        break;
                    } else {
                        i++;
                    }
                }
                levelBand = (short) band;
                // Only manual play unlocks levels.
                if (!autoPlay) {
                    BitUtil.unlockLevel(levelBand);
                }
                GameState.endStage(levelBand);
                int cellsEnd = currentShorts[55];
                GameState.hideNode(currentShorts[55]);
                for (int rec = currentShorts[54]; rec < cellsEnd; rec += 14) {
                    GameState.hideNode((short) rec);
                }
                state = 16;
                GameState.showGrade(levelBand);
                break;
            case 5:
                // Timed wait: the state changes only once timer is negative, so 1000 ms at 50 ms a
                // frame takes 21 frames.
                timer -= GameMain.frameMs;
                if (timer < 0) {
                    state = nextState;
                    break;
                }
                break;
            case 6:
                // Builds the next board, which puts the machine back in state 0.
                buildScreen();
                break;
            case 7:
                GameMain.popState();
                return;
            case 8:
                // Shows the time bar, the cursor and every cell, then starts play in state 3.
                GameState.showNode(timeBar);
                GameState.showNode(currentShorts[55]);
                int cursorRec = currentShorts[55];
                for (int rec = currentShorts[54]; rec < cursorRec; rec += 14) {
                    GameState.showNode((short) rec);
                }
                state = 3;
                break;
            case 9:
                // Flags one leftover per frame: frame 2, word 13 = 2, a flash and 1000 added
                // through applyScoreDelta. scanRec then skips ahead to the next leftover, and
                // reaching the cursor record sends the machine to grading.
                if (scanRec >= currentShorts[55]) {
                    GameState.hideNode(currentShorts[57]);
                    state = 4;
                    break;
                } else {
                    short x = currentShorts[scanRec + 8];
                    short y = currentShorts[scanRec + 9];
                    if (currentShorts[scanRec + 12] == -1 && currentShorts[scanRec + 11] != -1 && currentShorts[scanRec + 13] == 0) {
                        Canvas.setFrame(0, scanRec, 2, 0);
                        currentShorts[scanRec + 13] = 2;
                        Effects.flash(3, 1, x, y, 1, 1000);
                        BoardLogic.applyScoreDelta(timeBar, 1000);
                    }
                    scanRec += 14;
                    while (scanRec <= currentShorts[55] && (currentShorts[scanRec + 12] != -1 || currentShorts[scanRec + 11] == -1)) {
                        scanRec += 14;
                    }
                }
                break;
            case 10:
                if (unitFinished) {
                    // buildScreen has already decremented the counter for the board just played,
                    // so boardsLeft counts boards not yet built. In a 4-board turn it is 2 after
                    // the second board, equal to turnBoards >> 1, which leads to the mid-turn
                    // clock.
                    int boardsLeft = currentBytes[currentShorts[61]] - 1;
                    if (boardsLeft == 0) {
                        // No boards left leads to the result panel after a 1000 ms wait.
                        setNextState(1000, 12);
                        break;
                    } else if (boardsLeft != (turnBoards >> 1) || autoPlay) {
                        setNextState(1000, 6);
                        break;
                    } else {
                        // The remaining time is shared over the boards left, counting the next
                        // one: timeLeft 900 with boardsLeft = 2 gives 300.
                        short share = (short) (BitUtil.timeLeft / (boardsLeft + 1));
                        Input.pressed = 0;
                        timer = 1800;
                        state = 15;
                        GameState.hideNode(gradeWindow);
                        GameState.showClock(clockWindow, share);
                        break;
                    }
                }
                break;
            case 11:
                // On key 49184, choice 1 leaves through state 7 and choice 2 replays the turn
                // through playTurn. Key 65536 toggles the replay question in the panel.
                if (Input.isDown(49184)) {
                    int choice = BoardLogic.checkMoveResult(resultPanel);
                    if (choice == 1) {
                        state = 7;
                    } else if (choice == 2) {
                        playTurn(currentLevel);
                    }
                    Input.pressed = 0;
                }
                if (Input.isDown(65536)) {
                    BoardLogic.toggleReplayQuestion(resultPanel);
                    Input.pressed = 0;
                    break;
                }
                break;
            case 12:
                // Fills the result panel from GameState.endRound(roundTime), shows it and waits
                // for a choice in state 11.
                BoardLogic.fillResultPanel(resultPanel, 32767, GameState.endRound(roundTime));
                GameState.hideNode(gradeWindow);
                GameState.showNode(resultPanel);
                GameState.markDirty(resultPanel);
                state = 11;
                break;
            case 13:
                // Waits for word 6 of the unit sprite to reach 2, then starts the player sprite.
                // Types 71 and 78 walk (motion 3, then 1); the others use motion 2, which runs
                // until Canvas.animate reports false. Either way updateUnit sets unitFinished,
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
                    unitFinished = false;
                    break;
                }
                break;
            case 14:
                // Updates gradeWindow with the board's title string, shows the unit sprite and
                // waits in state 13.
                SpriteOps.updateSprite(gradeWindow, currentShorts[currentShorts[60] + 10]);
                GameState.showNode((short) selectedUnit);
                state = 13;
                break;
            case 15:
                timer -= GameMain.frameMs;
                // The clock stays up for 1800 ms or until key 16384, then the next board is built.
                if (timer < 0 || Input.isDown(16384)) {
                    buildScreen();
                    break;
                }
                break;
            case 16:
                // Once gradeWindow reports it has slid out, a 1000 ms wait leads to state 14.
                if (SpriteOps.hasSlidOut(gradeWindow)) {
                    setNextState(1000, 14);
                    GameState.showNode(selectedUnit);
                    GameState.hideNode((short) selectedUnit);
                    break;
                }
                break;
            case 17:
                // Shows the prompt one frame after state 0 hid the intro; state 2 then waits for
                // it to be confirmed.
                GameState.showNode(promptWindow);
                state = 2;
                break;
        }
        // pollFrame runs at the end of each frame, except when the quit key or state 7 returns
        // early.
        GameState.pollFrame();
    }
}
