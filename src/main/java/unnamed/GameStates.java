/*
 * Runs a two-player mode as a numbered state machine. Each player first picks one of three
 * choices, then a game is picked from an eight-entry menu and played once by each player. The
 * lower recorded time wins the round, and an eight-by-two table of wins sums the rounds in a
 * summary. enterState builds the screen for a state once and stores the state number; updateState
 * is then called repeatedly, reads the keys for the current state and moves to the next one. The
 * state number and the shared currentShorts slots carry the data between the two methods: 45 and
 * 46 hold the picks, 47 the chosen entry, 49 and 50 the two times, 51–58 the first player's wins
 * per entry and 59–66 the second player's.
 */
package unnamed;

public final class GameStates extends GameState
{
    private static int frameCounter;
    /**
     * Set when the entry menu is built and used to seed the random generator before each run, so
     * both players' runs start from the same random sequence.
     */
    private static long startTime;
    /**
     * While set, states 4 and 6 go back to the entry menu without storing a time.
     */
    public static boolean replaying;
    
    public static void setCounter(final int n) {
        GameStates.frameCounter = GameStates.frameCounter;
    }
    
    /**
     * Every branch builds from writePos 67 with no items and mode 2, so each screen replaces the
     * one before instead of adding to it.
     */
    public static void enterState(final int state) {
        GameState.writePos = 67;
        GameState.itemCount = 0;
        GameState.mode = 2;
        switch (state) {
            case 0: {
                // Starting over clears both players' win counters for all eight entries, so the
                // summary only counts rounds played since this point.
                for (int i = 0; i < 8; ++i) {
                    GameState.currentShorts[i + 51] = 0;
                    GameState.currentShorts[i + 59] = 0;
                }
                Display2.showPanel(7, 166);
                break;
            }
            case 1: {
                // The first player's pick is masked out of the three choices, so the second player
                // can't take the same one. For example, pick 1 gives 7 & ~2 = 5.
                Display2.showPanel(7 & ~(1 << GameState.currentShorts[45]), 167);
                break;
            }
            case 2: {
                GameStates.startTime = System.currentTimeMillis();
                Display2.setPanel(168, 89, 90);
                beginFrame();
                TextPrinter.selectFont(1);
                int labelTop = 58;
                for (int j = 0; j < 8; ++j) {
                    // Each label's top is read from slot 3 of the record the previous call
                    // returned, so the eight labels are stacked one under the next.
                    labelTop = GameState.currentShorts[SpriteOps.createSprite(50, labelTop, 220, TextPrinter.lineHeight << 1, 1, TextPrinter.lineHeight, 1, j + 55) + 3];
                }
                // The markers sit at the vertical middle of entry 0's top and bottom edges plus 2.
                // For example, edges 58 and 78 give 70. Slot 47 is reset to 0 below to match this.
                final int markerY = (GameState.currentShorts[74] + GameState.currentShorts[76] >> 1) + 2;
                SpriteFactory.makeSprite(12, 1, 0, false, GameState.currentShorts[73] - 3, markerY);
                SpriteFactory.makeSprite(12, 2, 0, false, GameState.currentShorts[75] + 3, markerY);
                GameState.currentShorts[47] = 0;
                break;
            }
            case 3:
			case 5: {
                Display2.setPanel(-32768, 88, (state == 3) ? 90 : 87);
                // Drawing goes to screenGraphics until Canvas.graphics is reset to null below.
                Canvas.graphics = GameState.screenGraphics;
                // State 3 shows the first player's pick and state 5 the second player's, as frames
                // 59 to 61.
                final int pickFrame = 59 + GameState.currentShorts[(state == 3) ? 45 : 46];
                Background.getFrameBounds(12, pickFrame, 0, 0, Canvas.bounds);
                final int left = Canvas.bounds[0];
                final int top = Canvas.bounds[1];
                final int height = Canvas.bounds[3] - top;
                final int width = Canvas.bounds[2] - left;
                TextPrinter.selectFont(2);
                final int titleHeight = TextPrinter.measureHeight(186, 280, TextPrinter.lineHeight);
                final int nameId = 55 + GameState.currentShorts[47];
                final int nameHeight = TextPrinter.measureHeight(nameId, 280, TextPrinter.lineHeight);
                final int promptId = (state == 3) ? 190 : 191;
                final int promptHeight = TextPrinter.measureHeight(promptId, 280, TextPrinter.lineHeight);
                // The whole block is centred in a height of 235, since the subtraction binds
                // before the shift. For example, heights 20, 20, 60 and 20 give (235 − 120) >> 1 =
                // 57.
                final int titleY = 235 - (titleHeight + nameHeight + height + promptHeight) >> 1;
                TextPrinter.drawText(186, 20, titleY, 280, 1, TextPrinter.lineHeight);
                final int nameY = titleY + titleHeight;
                TextPrinter.drawText(nameId, 20, nameY, 280, 1, TextPrinter.lineHeight);
                final int pictureY = nameY + (nameHeight + 5);
                // The x offset puts the middle of the frame's bounds at x 160.
                Background.drawLayer(12, pickFrame, 160 - left - (width >> 1), pictureY - top);
                TextPrinter.drawText(promptId, 20, pictureY + (height + 5), 280, 1, TextPrinter.lineHeight);
                Canvas.graphics = null;
                beginFrame();
                break;
            }
            case 7: {
                final short gamesStart = GameMain.mem[9][121];
                // The panel title is looked up in buffer 9 from a start index kept in mem[9][121],
                // plus the chosen entry.
                Display2.setPanel(GameMain.buffer[9][gamesStart + GameState.currentShorts[47]], 89, 87);
                Canvas.graphics = GameState.screenGraphics;
                short firstTime = GameState.currentShorts[49];
                short secondTime = GameState.currentShorts[50];
                TextPrinter.selectFont(2);
                // Equal times are drawn as a tie and change neither player's counter.
                if (firstTime != secondTime) {
                    short firstPick = GameState.currentShorts[45];
                    short secondPick = GameState.currentShorts[46];
                    // the lower result is shown first and counts as the round's win
                    if (firstTime > secondTime) {
                        firstTime = GameState.currentShorts[50];
                        secondTime = GameState.currentShorts[49];
                        firstPick = GameState.currentShorts[46];
                        secondPick = GameState.currentShorts[45];
                        ++GameState.currentShorts[59 + GameState.currentShorts[47]];
                    }
                    else {
                        ++GameState.currentShorts[51 + GameState.currentShorts[47]];
                    }
                    final int firstFrame = firstPick + 59;
                    Background.getFrameBounds(12, firstFrame, 0, 0, Canvas.bounds);
                    // These offsets put the frame's centre at (130, 80); the second frame below is
                    // centred at (130, 180), with each time drawn to its right at x 170.
                    Background.drawLayer(12, firstFrame, 160 - (Canvas.bounds[0] + Canvas.bounds[2] >> 1) - 30, 120 - (Canvas.bounds[1] + Canvas.bounds[3] >> 1) - 50 + 10);
                    TextPrinter.drawTime(firstTime, 170, 70 - (TextPrinter.lineHeight >> 1) + 10, 4);
                    TextPrinter.drawText(firstPick + 139, 0, 120 - (TextPrinter.lineHeight >> 1) + 10, 320, 1, TextPrinter.lineHeight);
                    final int secondFrame = secondPick + 59;
                    Background.getFrameBounds(12, secondFrame, 0, 0, Canvas.bounds);
                    Background.drawLayer(12, secondFrame, 160 - (Canvas.bounds[0] + Canvas.bounds[2] >> 1) - 30, 120 - (Canvas.bounds[1] + Canvas.bounds[3] >> 1) + 50 + 10);
                    TextPrinter.drawTime(secondTime, 170, 170 - (TextPrinter.lineHeight >> 1) + 10, 4);
                }
                else {
                    // In a tie the two picks are drawn side by side, centred at x 110 and 210,
                    // with the shared time between them.
                    TextPrinter.drawText(188, 0, 120 - (TextPrinter.lineHeight >> 1) - 40, 320, 1, TextPrinter.lineHeight);
                    final int leftFrame = 59 + GameState.currentShorts[45];
                    Background.getFrameBounds(12, leftFrame, 0, 0, Canvas.bounds);
                    Background.drawLayer(12, leftFrame, 160 - (Canvas.bounds[0] + Canvas.bounds[2] >> 1) - 50, 120 - (Canvas.bounds[1] + Canvas.bounds[3] >> 1) + 10);
                    final int rightFrame = 59 + GameState.currentShorts[46];
                    Background.getFrameBounds(12, rightFrame, 0, 0, Canvas.bounds);
                    Background.drawLayer(12, rightFrame, 160 - (Canvas.bounds[0] + Canvas.bounds[2] >> 1) + 50, 120 - (Canvas.bounds[1] + Canvas.bounds[3] >> 1) + 10);
                    TextPrinter.drawTime(firstTime, 160, 120 - (TextPrinter.lineHeight >> 1) + 10, 1);
                }
                Canvas.graphics = null;
                beginFrame();
                // The command and the effect are only sent when the round has a winner.
                if (firstTime != secondTime) {
                    CommandSender.sendCommand(0);
                    Effects.playEffect(5, 1000, 0, 160, 90, 100, 0);
                    break;
                }
                break;
            }
            case 8: {
                Display2.setPanel(-32768, 88, 87);
                Canvas.graphics = GameState.screenGraphics;
                int firstWins = 0;
                int secondWins = 0;
                // The totals decide which of the two pictures gets the overlay of frame 80. Equal
                // totals get no overlay.
                for (int k = 0; k < 8; ++k) {
                    firstWins += GameState.currentShorts[k + 51];
                    secondWins += GameState.currentShorts[k + 59];
                }
                final int firstFrame = 59 + GameState.currentShorts[45];
                Background.getFrameBounds(12, firstFrame, 0, 0, Canvas.bounds);
                final int firstCx = Canvas.bounds[0] + Canvas.bounds[2] >> 1;
                final int firstCy = Canvas.bounds[1] + Canvas.bounds[3] >> 1;
                // The first pick is centred at (43, 43) and the second at (277, 43).
                Background.drawLayer(12, firstFrame, 43 - firstCx, 43 - firstCy);
                if (firstWins > secondWins) {
                    Background.drawLayer(12, 80, 43 - firstCx, 43 - firstCy);
                }
                final int secondFrame = 59 + GameState.currentShorts[46];
                Background.getFrameBounds(12, secondFrame, 0, 0, Canvas.bounds);
                final int secondCx = Canvas.bounds[0] + Canvas.bounds[2] >> 1;
                final int secondCy = Canvas.bounds[1] + Canvas.bounds[3] >> 1;
                Background.drawLayer(12, secondFrame, 277 - secondCx, 43 - secondCy);
                if (secondWins > firstWins) {
                    Background.drawLayer(12, 80, 277 - secondCx, 43 - secondCy);
                }
                TextPrinter.selectFont(2);
                TextPrinter.drawText(189, 0, 43 - (TextPrinter.lineHeight >> 1), 320, 1, TextPrinter.lineHeight);
                Background.drawLayer(8, 66, 160, 43 + (TextPrinter.lineHeight >> 1) + 4);
                TextPrinter.selectFont(1);
                int rowY = 67;
                int firstTotal = 0;
                int secondTotal = 0;
                // Each row prints an entry's name between the two players' win counts for it. Its
                // height is measured so the next row starts 6 below it.
                for (int l = 0; l < 8; ++l) {
                    TextPrinter.drawText(l + 55, 50, rowY, 220, 1, TextPrinter.lineHeight);
                    final int rowHeight = TextPrinter.measureHeight(l + 55, 220, -32768);
                    // This is the row's vertical centre, rowY + (rowHeight - lineHeight) / 2. For
                    // example, 67, 20 and 10 give 72.
                    final int rowMidY = rowY + rowY + rowHeight - TextPrinter.lineHeight >> 1;
                    rowY += rowHeight + 6;
                    final short firstCount = GameState.currentShorts[l + 51];
                    firstTotal += firstCount;
                    TextPrinter.drawInt(firstCount, 40, rowMidY, 1);
                    final short secondCount = GameState.currentShorts[l + 59];
                    secondTotal += secondCount;
                    TextPrinter.drawInt(secondCount, 280, rowMidY, 1);
                }
                // rowY now lies just below the last row, where the closing layer is drawn, before
                // the totals line at fixed y 224.
                Background.drawLayer(8, 67, 160, rowY);
                TextPrinter.drawText(176, 35, 224, 250, 1, 10);
                TextPrinter.drawInt(firstTotal, 92, 224, 1);
                TextPrinter.drawInt(secondTotal, 228, 224, 1);
                Canvas.graphics = null;
                beginFrame();
                // The dialog is built along with the summary but kept hidden; the back key in
                // state 8 shows node 73 and moves to state 9.
                hideNode(BoardLogic.buildDialog(192, 0, 88, 87));
                break;
            }
        }
        // writePos is set back to 67 after the branch, whose calls build above it.
        GameState.writePos = 67;
        finishFrame();
        GameState.state = state;
        // Pressed keys are cleared so that a press already handled is not read again by the new
        // state.
        Input.pressed = 0;
    }
    
    public static void updateState() {
        // Each case returns straight after GameMain.popState, which skips pollFrame; every other
        // path ends by polling a frame.
        switch (GameState.state) {
            case 0: {
                // 114720 covers both the confirm keys and the back key 65536, which are then told
                // apart.
                if (Input.isDown(114720)) {
                    if (Input.isDown(65536)) {
                        GameMain.popState();
                        return;
                    }
                    // The highlighted choice in the panel becomes the first player's pick.
                    GameState.currentShorts[45] = (short)Display2.getSelection();
                    enterState(1);
                    break;
                }
                break;
            }
            case 1: {
                if (!Input.isDown(114720)) {
                    break;
                }
                if (Input.isDown(65536)) {
                    enterState(0);
                    break;
                }
                GameState.currentShorts[46] = (short)Display2.getSelection();
                int total = 0;
                for (int i = 0; i < 8; ++i) {
                    total += GameState.currentShorts[i + 51] + GameState.currentShorts[i + 59];
                }
                // Any win already counted leads to the summary rather than to the entry menu.
                enterState((total == 0) ? 2 : 8);
                break;
            }
            case 2: {
                // Backing out of the menu goes to the summary if any round has been counted,
                // otherwise it leaves the mode.
                if (Input.isDown(65536)) {
                    int total = 0;
                    for (int j = 0; j < 8; ++j) {
                        total += GameState.currentShorts[j + 51] + GameState.currentShorts[j + 59];
                    }
                    if (total > 0) {
                        enterState(8);
                    }
                    else {
                        GameMain.popState();
                    }
                    Input.pressed = 0;
                    break;
                }
                if (Input.isDown(49184)) {
                    enterState(3);
                    break;
                }
                if (Input.isDown(5120)) {
                    // The addition binds before & 7, so the entry wraps within 0–7. Key 1024 adds
                    // 7, which steps back one (0 becomes 7); other keys add 1 (7 becomes 0).
                    final int entry = GameState.currentShorts[47] + (Input.isDown(1024) ? 7 : 1) & 0x7;
                    final int entryBase = 73 + entry * 14;
                    // The markers are placed as in enterState(2), using the entry's 14-short
                    // record at 73 + entry × 14: left edge at entryBase, right edge at entryBase +
                    // 2, and y from the middle of its top and bottom edges.
                    final short markerY = (short)((GameState.currentShorts[entryBase + 1] + GameState.currentShorts[entryBase + 3] >> 1) + 2);
                    GameState.markDirty(185);
                    // Both markers are marked dirty and then moved in place: the left one 3 pixels
                    // left of the entry's left edge, the right one 3 pixels right of its right
                    // edge.
                    GameState.currentShorts[195] = (short)(GameState.currentShorts[entryBase] - 3);
                    GameState.currentShorts[196] = markerY;
                    SpriteFactory.setAnim(185, 12, 1, 0, false);
                    GameState.markDirty(197);
                    GameState.currentShorts[207] = (short)(GameState.currentShorts[entryBase + 2] + 3);
                    GameState.currentShorts[208] = markerY;
                    SpriteFactory.setAnim(197, 12, 2, 0, false);
                    GameState.currentShorts[47] = (short)entry;
                    Input.pressed = 0;
                    break;
                }
                break;
            }
            case 3: {
                if (Input.isDown(65536)) {
                    enterState(2);
                    break;
                }
                if (Input.isDown(49184)) {
                    Input.pressed = 0;
                    // Slot 48 is set to 4 here and 6 for the second run, the same numbers as the
                    // states that store each run's time.
                    GameStates.replaying = true;
                    GameState.currentShorts[48] = 4;
                    // Seeding with the same startTime for both runs gives both players the same
                    // random sequence for the chosen entry.
                    Canvas.rng.setSeed(GameStates.startTime);
                    // The player's pick is passed to the game as figure before the chosen entry is
                    // started.
                    CalendarGame.figure = (byte)GameState.currentShorts[45];
                    GameMain.handleCommand(GameState.currentShorts[47], 0);
                    break;
                }
                break;
            }
            case 4: {
                if (GameStates.replaying) {
                    enterState(2);
                    break;
                }
                // The first player's time is kept in tenths of the elapsed count. For example,
                // 12345 becomes 123.
                GameState.currentShorts[49] = (short)(GameState.elapsed / 100);
                GameState.currentShorts[48] = 6;
                enterState(5);
                break;
            }
            case 5: {
                if (Input.isDown(65536)) {
                    GameMain.popState();
                    return;
                }
                if (Input.isDown(49184)) {
                    Input.pressed = 0;
                    GameStates.replaying = true;
                    GameState.currentShorts[48] = 6;
                    Canvas.rng.setSeed(GameStates.startTime);
                    CalendarGame.figure = (byte)GameState.currentShorts[46];
                    GameMain.handleCommand(GameState.currentShorts[47], 0);
                    break;
                }
                break;
            }
            case 6: {
                // As in state 4, a set replaying flag goes back to the menu without recording.
                if (GameStates.replaying) {
                    enterState(2);
                    break;
                }
                // With both times stored, state 7 compares them and counts the win.
                GameState.currentShorts[50] = (short)(GameState.elapsed / 100);
                enterState(7);
                break;
            }
            case 7: {
                if (Input.isDown(65536)) {
                    GameMain.popState();
                    return;
                }
                if (Input.isDown(49184)) {
                    // The summary follows every round, whether it was a tie or not.
                    enterState(8);
                    break;
                }
                break;
            }
            case 8: {
                if (Input.isDown(65536)) {
                    // The summary is not rebuilt; only its hidden node is shown, and state is set
                    // without enterState, so the screen stays.
                    GameState.showNode(73);
                    GameState.markDirty(73);
                    GameState.state = 9;
                    Input.pressed = 0;
                    break;
                }
                if (Input.isDown(49184)) {
                    // Confirming starts another round in the entry menu with the counters kept.
                    enterState(2);
                    break;
                }
                break;
            }
            case 9: {
                // 98304 is the back key 65536 plus one more key; any other key leaves state 9
                // unchanged.
                if (!Input.isDown(98304)) {
                    break;
                }
                final boolean back = Input.isDown(65536);
                Input.pressed = 0;
                // Back hides the node again and returns to the summary; the other key leaves the
                // mode.
                if (back) {
                    GameState.hideNode(73);
                    GameState.state = 8;
                    break;
                }
                GameMain.popState();
                return;
            }
        }
        GameState.pollFrame();
    }
}
