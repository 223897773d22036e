package unnamed;

public class BoardLogic extends GameState {

    private static int sink;
    public static boolean visible;
    public static short replayQuestion;
    private static short savedState;

    // no-op
    public static void clearSink(int checkSink) { sink = BoardLogic.sink; }

    // walk count widgets from slot (recursing into containers), return the last slot of type 7 or -32768
    private static int findKeyPanel(short slot, int count) {
        int res = -32768;
        for (;count > 0; count--) {
            short type = GameState.currentShorts[slot+4];
            // A widget with bit 0x2000 is neither inspected nor searched into, but it is still
            // counted and stepped over.
            if ((type & 0x2000) == 0) {
                int btype = type & 0x1FFF;
                switch (btype) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 9:
                    case 14:
                    case 15: {
                        // A container keeps its child count at +5 and its first child slot at +6,
                        // the same layout the builders below write.
                        int sub = findKeyPanel(currentShorts[slot+6], currentShorts[slot+5]);
                        if (sub != -32768) {
                            // A later match always replaces an earlier one, so the last type 7 in
                            // walk order wins, even one nested inside a container.
                            res = sub;
                        }
                        break;
                    }

                    case 7:
                        res = slot;
                        break;
                    default:
                        break;
                }
            }
            // The walk advances by the stride stored in memory at the index given by the type,
            // read unsigned so strides up to 65535 words work. It runs even for skipped widgets,
            // which keeps the walk aligned.
            slot += GameState.currentShorts[type & 0x1FFF] & 0xFFFF;
        }
        return res;
    }

    // find the widget of type 7 and return its value, or -32768
    public static int rightKeyLabel() {
        int target = findKeyPanel(GameState.writePos, GameState.itemCount);
        if (target == -32768) {
            return -32768;
        }
        return GameState.currentShorts[target+19+6];
    }

    // build a panel (type 7) with one label on the left and one on the right
    public static short buildPanel(int leftLabel, int rightLabel) {
        // -32761 is 0x8007 as a short, which is type 7 with the top bit set. This is the same kind
        // | 0x8000 form that buildWindow writes.
        GameState.currentShorts[GameState.writePos+4] = -32761;
        Canvas.layoutSprite(GameState.currentShorts, GameState.writePos, 12, 16, 160, 240);
        final short start = GameState.writePos;
        final int savedCount = GameState.itemCount;
        // The header is 7 words: +0..+3 bounds, +4 type, +5 child count, +6 first child. Children
        // are allocated right after it.
        GameState.writePos += 7;
        GameState.currentShorts[start+6] = GameState.writePos;
        SpriteFactory.makeSprite(12, -32768, 16, false, 160, 240);
        int labelY = Canvas.bounds[1] + 22;
        // The left label sits 17 px in from the left bound and the right one at bounds[2] minus
        // leftX, both 22 px below the top. With bounds 20..300, left lands at 37 and right at 263.
        int leftX = Canvas.bounds[0] + 0x11;
        SpriteFactory.spawnAt(12, -32768, rightLabel, Canvas.bounds[2] - leftX, labelY);
        SpriteFactory.spawnAt(12, -32768, leftLabel, leftX, labelY);
        // Size is narrowed to a byte, so a frame must stay under 128 words. writePos is rewound to
        // the header, and the number of items added since savedCount goes to +5.
        byte size = (byte)(GameState.writePos - start);
        GameState.writePos = start;
        GameState.currentShorts[GameState.writePos+5] = (short)(GameState.itemCount - savedCount);
        GameState.itemCount = savedCount;
        return GameState.makeHandle(size);
    }

    // set the frame of the item at slot+19
    public static short setRightLabel(final short slot, int value) {
        GameState.markDirty(slot + 19);
        SpriteFactory.setAnim((short)(slot+19), 12, -32768, value, false);
        return slot;
    }

    // set the frame of the item at slot+31
    public static short setLeftLabel(final short slot, int value) {
        GameState.markDirty(slot + 31);
        SpriteFactory.setAnim((short)(slot+31), 12, -32768, value, false);
        return slot;
    }

    // tear down sub-widgets if flag 0x40 is set (and 0x20 too), then clear the flags
    public static void restartClock(int slot) {
        if ((GameState.currentShorts[slot+4] & 0x2000) != 0) {
            return;
        }
        int penaltyLabel = slot + 26;
        short flags;
        // Nothing happens unless 0x40 is set. When it is, the flags word is cleared whether or not
        // 0x20 was set.
        if (((flags = GameState.currentShorts[slot+13]) & 64) != 0) {
            if ((flags & 32) != 0) {
                GameState.showNode(penaltyLabel);
                GameState.hideNode((short)(slot+14));
                GameState.hideNode(slot+40);
                GameState.hideNode(slot+33);
            }
            GameState.currentShorts[slot+13] = 0;
        }
    }

    // add delta to the score counters (-1 adds the slot's target above clockTime) and update the display
    public static void applyScoreDelta(int slot, int delta) {
        if ((GameState.currentShorts[slot+4] & 0x2000) != 0) {
            return;
        }
        // The target is stored in hundreds. This word is also the sixth threshold that
        // dropPassedMarks compares.
        int target = GameState.currentShorts[slot+12] * 100;
        int flags = GameState.currentShorts[slot+13];
        int penaltyLabel = slot + 26;
        if (delta == -1) {
            if (target > clockTime) {
                // The excess over clockTime is rounded to whole thousands. A target of 5000 over a
                // base of 2300 gives (2700+500)/1000 = 3.
                int secondsLabel = SpriteOps.setNumber(slot+40, (target - clockTime + 500)/1000, 1);
                SpriteOps.alignSprite(slot + 33, currentShorts[secondsLabel] - 1, currentShorts[secondsLabel+1] - 1, 8);
                // All three counters get the same amount. Only shownPenalty is shown (in
                // hundreds), and only penaltyTime feeds dropPassedMarks.
                pointsA += target - clockTime;
                shownPenalty += target - clockTime;
                penaltyTime += target - clockTime;
                GameState.hideNode(penaltyLabel);
                // Bit 0x20 records that the bonus sprites were placed, so restartClock detaches
                // them later.
                flags |= 0x20;
            }
        }
        else if (delta != 0) {
            pointsA += delta;
            shownPenalty += delta;
            penaltyTime += delta;
        }
        SpriteOps.setLabelText(penaltyLabel, shownPenalty / 100, currentShorts[penaltyLabel+2], currentShorts[penaltyLabel+1]);
        GameState.showNode(slot + 14);
        // Only a delta of 0 or -1 writes the flags word with 0x40 set. A positive delta leaves the
        // word as it was.
        if (delta == 0 || delta == -1) {
            GameState.currentShorts[slot+13] = (short)(flags | 0x40);
        }
        dropPassedMarks(slot);
    }

    // detach the entries whose threshold lies below the current score
    public static void dropPassedMarks(int slot) {
        int score = clockTime + penaltyTime;
        int i = 0, mark = slot + 50;
        while (i < 6) {
            // Thresholds at +7..+12 are in hundreds, and an entry goes only when its threshold is
            // strictly below the score; an equal value keeps it. Entries start at +50, 19 words
            // apart, and each one drops its slot and the part 12 words in.
            if ((GameState.currentShorts[slot+7+i] * 100) < score) {
                GameState.hideNode((short)mark);
                GameState.hideNode(mark+12);
            }
            i++;
            mark += 19;
        }
    }

    // build a type 3 window, wrapper around buildWindow
    public static short buildMenu(final short value) {
        return buildWindow((short)3, value, 0x2, 89, 99);
    }

    // build a type 4 window, wrapper around buildWindow
    public static short buildSummary() {
        return buildWindow((short)4, (short)-32768, 2, 99, 99);
    }

    // build a type 9 window, wrapper around buildWindow
    public static short buildDialog(int textId, int font, int leftLabel, int rightLabel) {
        return buildWindow((short)9, (short)textId, font, (short)leftLabel, (short)rightLabel);
    }

    // core window builder: back panel + left/right sprites + text + optional two-label panel
    private static short buildWindow(short kind, final short value, final int font, int leftLabel, int rightLabel) {
        // The layoutSprite frame is 12 for kinds 3 and 9 and 0 otherwise. The first child
        // sprite reuses the same value.
        int frame = 0;
        if (kind == 3 || kind == 9) {
            frame = 12;
        }
        GameState.currentShorts[GameState.writePos+4] = (short)(kind | 0x8000);
        Canvas.layoutSprite(GameState.currentShorts, GameState.writePos, 12, frame, 160, 120);
        // The bounds that layoutSprite wrote into the header are read before writePos moves past it.
        short left = GameState.currentShorts[GameState.writePos];
        short top = GameState.currentShorts[GameState.writePos+1];
        short right = GameState.currentShorts[GameState.writePos+2];
        short bottom = GameState.currentShorts[GameState.writePos+3];
        final short start = GameState.writePos;
        final int savedCount = GameState.itemCount;
        GameState.writePos += 7;
        GameState.currentShorts[start+6] = GameState.writePos;
        SpriteFactory.makeSprite(12, -32768, frame, false, 160, 120);
        short leftSprite = SpriteFactory.makeSprite(12, 2, 0, false, (short)(left+2), (short)(bottom-32));
        short rightSprite = SpriteFactory.makeSprite(12, 1, 0, false, (short)(right-2), (short)(top+27));
        // Kind 3 creates the side sprites and detaches them at once, so they still take their
        // slots in the frame.
        if (kind == 3) {
            GameState.hideNode(leftSprite);
            GameState.hideNode(rightSprite);
        }

        if (kind == 4) {
            TextPrinter.selectFont(font);
            int x = (left + right) >> 1;
            int y = (top + bottom - TextPrinter.lineHeight) >> 1;
            SpriteOps.createLabel(x, (short)y, value, font);
        }
        else {
            // Kind 2 uses a fixed line height of 20 and other kinds use the current font height.
            // Kind 4 gets one label centred on the panel.
            if (kind == 2) {
                // The text fills the panel less 15 px on each side and 10 px at top and bottom, so
                // a panel 280 wide gives a text width of 250.
                SpriteOps.centerSprite((short)SpriteOps.createSprite(
                    (short)(left+15), (short)(top+10), (short)(right-left-30), (short)(bottom-top-20), font, 20, 1, value));
            }
            else {
                TextPrinter.selectFont(font);
                SpriteOps.centerSprite((short)SpriteOps.createSprite(
                    (short)(left+15), (short)(top+10), (short)(right-left-30), (short)(bottom-top-20), font, TextPrinter.lineHeight, 1, value));
            }
        }
        // -32768 means no label. buildMenu and buildSummary always pass both labels, so they
        // always get the panel.
        if (leftLabel != -32768 || rightLabel != -32768) {
            Canvas.widenBounds(start, buildPanel(leftLabel, rightLabel));
        }
        byte size = (byte)(GameState.writePos - start);
        GameState.writePos = start;
        GameState.currentShorts[GameState.writePos+5] = (short)(GameState.itemCount - savedCount);
        GameState.itemCount = savedCount;
        return GameState.makeHandle(size);
    }

    // build a type 5 panel with a title, a text body and a two-label panel
    public static short buildBoard(int titleId, int bodyId, int leftLabel, int rightLabel) {
        GameState.currentShorts[GameState.writePos+4] = -32763;
        Canvas.layoutSprite(GameState.currentShorts, GameState.writePos, 12, 58, 160, 120);
        final short start = GameState.writePos;
        final int savedCount = GameState.itemCount;
        // The text column is inset 40 px from each side of the panel bounds.
        short x1 = (short)(GameState.currentShorts[GameState.writePos] + 40);
        short y1 = GameState.currentShorts[GameState.writePos+1];
        short w1 = (short)(GameState.currentShorts[GameState.writePos+2] - x1 - 40);
        short h1 = (short)(GameState.currentShorts[GameState.writePos+3] - y1);
        // This header has 9 words: +7 holds the body text height and +8 its line height (font
        // height plus 3).
        GameState.writePos += 9;
        GameState.currentShorts[start+6] = GameState.writePos;
        SpriteFactory.makeSprite(12, -32768, 58, false, 160, 120);
        TextPrinter.selectFont(2);
        // The title box is two lines tall and starts 11 px above the panel top.
        SpriteOps.centerSprite(SpriteOps.createSprite(x1, y1-11, w1, TextPrinter.lineHeight<<1, 2, TextPrinter.lineHeight-11, 1, titleId));
        SpriteFactory.makeSprite(12, -32768, 72, false, 160, 120);
        TextPrinter.selectFont(1);
        GameState.currentShorts[start+8] = (short)(TextPrinter.lineHeight+3);
        SpriteOps.createSprite(x1, 40, w1, h1-58, 1, GameState.currentShorts[start+8], 1, bodyId);
        SpriteFactory.makeSprite(12, -32768, 73, false, 160, 120);
        SpriteFactory.makeSprite(12, -32768, 74, false, 160, 120);
        // The body is measured with the same width and line height it was drawn with, so +7
        // matches what is on screen.
        GameState.currentShorts[start+7] = (short)TextPrinter.measureHeight(bodyId, w1, GameState.currentShorts[start+8]);
        // The right label is always string 90.
        buildPanel(leftLabel, 90);
        short size = (short)(GameState.writePos - start);
        GameState.writePos = start;
        GameState.currentShorts[GameState.writePos+5] = (short)(GameState.itemCount - savedCount);
        GameState.itemCount = savedCount;
        return GameState.makeHandle(size);
    }

    // release the children of the current frame, then mark it with flag 0x4000
    public static void popFrame() {
        final short start = GameState.writePos;
        final int savedCount = GameState.itemCount;
        // release works on the current frame, so writePos and itemCount are pointed at the
        // children first and both are restored afterwards.
        GameState.itemCount = GameState.currentShorts[GameState.writePos+5];
        GameState.writePos = GameState.currentShorts[GameState.writePos+6];
        GameState.release();
        GameState.itemCount = savedCount;
        GameState.writePos = start;
        // Bit 0x4000 falls outside the 0x1FFF mask, so the walks here still see the widget's plain
        // type.
        GameState.currentShorts[GameState.writePos+4] |= 0x4000;
    }

    // set flag 0x4000 on the widget and its direct children
    public static void flagChildren(final short slot) {
        short count = GameState.currentShorts[slot+5];
        short child = GameState.currentShorts[slot+6];
        GameState.currentShorts[slot+4] |= 0x4000;
        // Only direct children are flagged; nested containers keep their inner flags.
        for (int i = 0; i < count; i++) {
            short kind = GameState.currentShorts[child+4];
            GameState.currentShorts[child+4] |= 0x4000;
            child += GameState.currentShorts[kind & 0x1FFF] & 0xFFFF;
        }
    }

    // store both bounds in hundreds, each clamped to the sum of the six entries
    public static void setBounds(int slot, int start, int end) {
        // Inputs are stored in hundreds with truncation: start 1250 and end 300 give 12 and 15.
        // Only the upper side is clamped.
        GameState.currentShorts[slot+16] = (short) (start / 100);
        GameState.currentShorts[slot+17] = (short) ((start+end)/100);
        short max = 0;
        for (int i = 0; i < 6; i++) {
            // The sum is kept in a short, so it wraps if the six entries add up to more than
            // 32767.
            max += GameState.currentShorts[slot+8+i];
        }
        if (GameState.currentShorts[slot+16] > max) {
            GameState.currentShorts[slot+16] = max;
        }
        if (GameState.currentShorts[slot+17] > max) {
            GameState.currentShorts[slot+17] = max;
        }
    }

    // check level move result mode, advance or replay
    public static int checkMoveResult(final short slot) {
        // Returns 0 to keep playing, 1 when the level is over, and 2 while trap state 9 is active.
        // A state below 4 with +14 at zero is forced to 7 and returns 0.
        if (GameState.mode != 2 && GameState.currentShorts[slot+7] < 4 && GameState.currentShorts[slot+14] == 0) {
            GameState.currentShorts[slot+7] = 7;
            return 0;
        }
        if (GameState.mode == 2 || GameState.currentShorts[slot+7] >= 6) {
            // A demo's round completes no day or bonus round: played to its end, its tutorial
            // counts as seen, as leaving it does, and the player's round comes next.
            if (GameState.autoPlay) {
                GameState.autoPlay = false;
                BitUtil.setByte(GameState.gameId, 188, 1);
                CalendarGame.bonusRoundPlaying = false;
                GameStates.replaying = false;
                return 1;
            }
            // Modes other than 1 and 3 finish here without touching the progress counters.
            if (GameState.mode != 1 && GameState.mode != 3) {
                GameStates.replaying = false;
                return 1;
            }
            if (GameState.currentShorts[slot+7] == 9) {
                GameState.hideNode(GameState.rowId);
                GameState.hideNode(replayQuestion);
                return 2;
            }
            // Mode 1 advances the main index and sets menuState to 2; mode 3 advances the extra
            // index.
            if (GameState.mode == 1) {
                CalendarGame.currentIndex++;
                CalendarGame.menuState = 2;
            }
            else {
                CalendarGame.extraIndex++;
            }
            CalendarGame.totalScore += CalendarGame.roundScore;
            CalendarGame.totalWeight += CalendarGame.roundWeight;
            CalendarGame.bonusRoundPlaying = false;
            BitUtil.saveCalendar();
            GameStates.replaying = false;
            return 1;
        }

        return 0;
    }

    // state machine: state 8 saves the state and switches to 9, state 9 restores it
    public static boolean toggleReplayQuestion(final short slot) {
        // Every path returns false, so the only effect is on the state word at +7. Only mode 1
        // acts.
        if (GameState.mode == 1) {
            if (GameState.currentShorts[slot+7] == 9) {
                GameState.hideNode(replayQuestion);
                GameState.currentShorts[slot+7] = savedState;
            }
            else {
                if (GameState.currentShorts[slot+7] == 8) {
                    // Entering state 9 is refused while menuState is -1.
                    if (CalendarGame.menuState != -1) {
                        GameState.showNode(replayQuestion);
                        BoardLogic.flagChildren(replayQuestion);
                        // savedState only ever receives 8 here, so leaving state 9 returns to 8.
                        savedState = GameState.currentShorts[slot+7];
                        GameState.currentShorts[slot+7] = 9;
                    }
                    else {
                        return false;
                    }
                }
                else {
                    return false;
                }
            }
        }
        return false;
    }

    // build a type 6 panel with two sprites above a text block
    public static short buildHeader() {
        int textX, textWidth;
        GameState.currentShorts[GameState.writePos+4] = -32762;
        Background.getFrameBounds(12, 58, 160, 0, Canvas.bounds);
        textX = Canvas.bounds[0] + 10;
        short y = Canvas.bounds[1];
        textWidth = Canvas.bounds[2] - textX - 10;
        TextPrinter.selectFont(1);
        int fh = TextPrinter.lineHeight;
        // The height is the larger of strings 100 and 101, so the layout fits either one, though
        // only 101 is drawn.
        int h1 = Math.max(TextPrinter.measureHeight(101, textWidth, fh), TextPrinter.measureHeight(100, textWidth, fh));
        // The text block is anchored 10 px above 240, so a 60 px block starts at y 170.
        int textY = 240 - h1 - 10;
        Background.getFrameBounds(12, 59, 0, 0, Canvas.rect);
        int spriteX = -Canvas.rect[0];
        int spriteY = textY - Canvas.rect[3];
        final short start = GameState.writePos;
        final int savedCount = GameState.itemCount;
        GameState.writePos += 7;
        GameState.currentShorts[start+6] = GameState.writePos;
        // The background sprite reaches down to 15 px above the text.
        Canvas.copyBounds(SpriteFactory.makeSprite(12, -32768, 58, false, 160, textY-15-y), start);

        Canvas.widenBounds(start, SpriteFactory.makeSprite(12, -32768, 59, false, spriteX, spriteY));
        SpriteOps.createSprite(textX, textY, textWidth, h1, 1, fh, 4, 101);
        byte size = (byte) (GameState.writePos - start);
        GameState.writePos = start;
        GameState.currentShorts[GameState.writePos+5] = (short)(GameState.itemCount - savedCount);
        GameState.itemCount = savedCount;
        return GameState.makeHandle(size);
    }

    // set the text at slot+31 and the sprite frame at slot+19
    public static void fillResultPanel(short slot, int textId, int picture) {
        SpriteOps.updateSprite((short)(slot+31), textId);
        SpriteOps.centerSprite((short)(slot+31));
        SpriteFactory.setAnim((short)(slot+19), 12, -32768, picture, false);
    }

    // place the panel at the top (position 0) or bottom from its text height and rebuild its text area
    public static void layoutPanel(int slot, int textId, int ignored, int position) {
        int width = GameState.currentShorts[slot+2] - GameState.currentShorts[slot];
        TextPrinter.selectFont(1);
        // The height is measured at the panel width less 20, using the line height stored at +29.
        int textHeight = TextPrinter.measureHeight(textId, width-20, GameState.currentShorts[slot+19+10]);
        int y;
        // position == 0 gives textHeight - 70 and anything else gives 240 - textHeight + 65. With
        // textHeight 100 that is 30 or 205.
        if (position == 0) {
            y = textHeight - 70;
        }
        else {
            y = 240 - textHeight + 65;
        }
        SpriteFactory.moveTo(slot+7, 160, y);
        SpriteFactory.setAnim(slot+7, 12, -32768, 58, false);
        Canvas.layoutSprite(GameState.currentShorts, slot, 12, 58, 160, y);
        Background.getFrameBounds(12, 58, 160, y, Canvas.bounds);
        Canvas.intersectRects(Canvas.makeRect(Canvas.rect, 0, 0, 320, 206), Canvas.bounds);
        Canvas.growRect(Canvas.rect, -10, -8);
        SpriteOps.centerSprite(SpriteOps.setSpriteRect(slot + 19, textId, Canvas.rect[0], Canvas.rect[1], Canvas.rect[2]-Canvas.rect[0], Canvas.rect[3]-Canvas.rect[1]));
    }

    // mark the soft-key panel and its labels changed at each menu step
    public static void updateHeader(short panel) {
        flagChildren(panel);
    }
}
