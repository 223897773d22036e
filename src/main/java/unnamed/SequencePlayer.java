/*
 * Plays scripted input sequences stored in one flat int array that loadScript fills from Canvas
 * reads. startScript finds a script by walking past earlier ones, so scriptPos points at its first
 * command and scriptEnd just past its last. Each update pass runs the current command through
 * runCurrentCommand; a command either waits, injects key bits into Input.pressed or shows a
 * message, and it calls advance once it is done. While keyLatched is false, update also handles
 * the skip key and opens a pause prompt on other player keys. showKeyHint records a key mask that
 * drawKeyHint draws each frame until its timer runs out.
 */
package unnamed;

import java.io.IOException;

/**
 * Scripted demo / sequence playback. Uses a state machine that parses a bytecode-like script where
 * each command has an argument count for easy skipping.
 */
public final class SequencePlayer
{

    private static int savedSlot;

    /* Script data: per script a command count, then per command an opcode, an argument count and the arguments. */
    private static int[] script = new int[4096];
    /**
     * Index in script of the current command's opcode; its argument count is at scriptPos + 1 and
     * its arguments start at scriptPos + 2.
     */
    private static int scriptPos;
    /**
     * One past the last value of the running script; advance ends playback once scriptPos reaches
     * it.
     */
    private static int scriptEnd;
    /**
     * Opcode index of the final command of the script last started; the skip key jumps here and
     * command 3 compares against it.
     */
    private static int lastCommandPos;
    /**
     * Accumulates GameMain.frameMs for the timed commands 0 and 7; advance resets it to zero.
     */
    private static int waitTicks;

    /** True while a scripted sequence is playing. */
    public static boolean running;

    /** Sprite for the message/prompt window. */
    private static int messageWindow = -1;

    /** Second sprite built next to the message window. */
    private static int softKeys = -1;

    /**
     * A script message is shown and waits for confirmation.
     */
    public static boolean waitingInput;

    /**
     * When true, update skips all player-input handling and commands that press keys keep the bits
     * already set; resetState sets it to true and command 4 changes it.
     */
    private static boolean keyLatched;

    /** The time bar's clock runs (stopped and restarted by command 5). */
    private static boolean clockRunning = true;

    /**
     * Two-phase key commands set this after pressing a key, so the next pass releases it and
     * advances; the key is therefore held for exactly one update.
     */
    private static boolean releasePending;

    /** Pause prompt shown after a key press during playback. */
    public static boolean pauseFlag;

    /**
     * Set to 512 when the pause prompt opens and counted down by frameMs in update, never going
     * below zero.
     */
    private static int cooldown;

    /**
     * Key mask whose hint glyph drawKeyHint() draws; -1 means none.
     */
    private static int hintMask = -1;

    /**
     * Ticks left before the hint is cleared; showKeyHint() sets it to 512.
     */
    private static int hintTimer = -1;

    public static void setSlot(int v) { savedSlot = savedSlot; }

    /*
     * ── Script Loading ───────────────────────────────────────────────
     */

    public static void loadScript() throws IOException
    {
        Canvas.readShort();
        // Stream layout after the discarded header value: script count, then per script a command
        // count and per command an opcode, an argument count n and n values. A script holding one
        // wait of 500 is stored as 1, 0, 1, 500. All values must fit in the 4096 ints of script.
        int scriptCount = Canvas.readValue();
        int pos = 0;
        for (int i = 0; i < scriptCount; i++)
        {
            // The counts are stored along with the values, so startScript and advance can skip
            // commands without knowing each opcode.
            int numCommands = Canvas.readValue();
            script[pos++] = numCommands;
            for (int j = 0; j < numCommands; j++)
            {
                script[pos++] = Canvas.readValue();
                int n = Canvas.readValue();
                script[pos++] = n;
                for (int k = 0; k < n; k++)
                    script[pos++] = Canvas.readValue();
            }
        }
    }

    /**
     * Slot is a zero-based script index. Example: with scripts stored as 1,0,1,500 then 2,…, slot
     * 1 skips the first script's 4 values and starts reading at index 4.
     */
    public static void startScript(int slot)
    {
        resetState();
        // scriptEnd is cleared as well, since it is only recomputed after the walk below.
        scriptPos = scriptEnd = 0;
        for (int i = 0; i < slot; i++)
        {
            // Skip past previous scripts
            int entries = script[scriptPos++];
            for (int j = 0; j < entries; j++)
            {
                scriptPos++; // skip opcode
                int argCount = script[scriptPos++];
                scriptPos += argCount; // skip values
            }
        }
        // After the skip loop scriptPos sits on the target script's command count; reading it
        // leaves scriptPos on the first opcode.
        int entries = script[scriptPos++];
        // scriptEnd walks the same commands as scriptPos did above and finishes one past the last
        // argument; the last command's start is kept for the skip key and command 3.
        scriptEnd = scriptPos;
        for (int i = 0; i < entries; i++)
        {
            // With zero commands this line never runs and lastCommandPos keeps its old value.
            if (i == entries - 1) lastCommandPos = scriptEnd;
            scriptEnd++; // skip opcode
            int argCount = script[scriptEnd++];
            scriptEnd += argCount; // skip values
        }
        // From here update stops returning early and runs commands.
        running = true;
    }

    /**
     * Moves past opcode, argument count and arguments; ends playback and calls resetState when the
     * script is used up.
     */
    private static void advance()
    {
        // Example: a wait command stored as 0, 1, 500 moves scriptPos by 2 + 1 = 3.
        scriptPos += 2 + script[scriptPos + 1];
        if (scriptPos >= scriptEnd)
        {
            running = false;
            resetState();
        }
        // Cleared on every advance so the next timed command counts from zero.
        waitTicks = 0;
    }

    /**
     * Builds the message window and the panel from BoardLogic.buildPanel, then hides both.
     * Commands and update show and hide them by these handles, so this must run before playback;
     * until then both stay -1 and resetState skips them.
     */
    public static void setupSprites()
    {
        GameState.currentShorts[GameState.writePos + 4] = (short) 32778;
        Canvas.layoutSprite(GameState.currentShorts, GameState.writePos, 12, 58, 160, -115);
        // The frame's x and y come from the first two shorts after layoutSprite; the text sprite
        // is inset 10 on each side (width minus 20) and placed 8 below the frame's top.
        short frameX = GameState.currentShorts[GameState.writePos];
        short frameY = GameState.currentShorts[GameState.writePos + 1];
        int frameWidth = Canvas.bounds[2] - frameX;
        // Start of the dialog block in currentShorts; the block is built upward from here and
        // handed to makeHandle.
        short dialogSprite = GameState.writePos;

        // Open the block: its children are counted from here
        int savedCount = GameState.itemCount;
        // Reserves a 7-short header for the dialog node; word 6 records where its children begin.
        GameState.writePos += 7;
        GameState.currentShorts[dialogSprite + 6] = GameState.writePos;
        SpriteFactory.makeSprite(12, -32768, 58, false, 160, -115);

        TextPrinter.selectFont(1);
        SpriteOps.centerSprite(SpriteOps.createSprite((short) (frameX + 10), frameY + 8, (short) (frameWidth - 20), 40, 1, TextPrinter.lineHeight, 1, 95));

        // The block size counts the header plus every child written after it; writePos is rewound
        // so the block's space is given to makeHandle instead of staying in the shared buffer.
        byte dialogSize = (byte) (GameState.writePos - dialogSprite);
        GameState.writePos = dialogSprite;
        // Word 5 gets the number of items the children added; example: itemCount going from 10 to
        // 12 stores 2, then itemCount is restored to 10.
        GameState.currentShorts[dialogSprite + 5] = (short) (GameState.itemCount - savedCount);
        GameState.itemCount = savedCount;

        // Both handles are hidden right after creation, so nothing shows until a command or the
        // pause prompt calls showNode.
        messageWindow = GameState.makeHandle(dialogSize);
        softKeys = BoardLogic.buildPanel(99, 87);
        GameState.hideNode(messageWindow);
        GameState.hideNode(softKeys);
    }

    /*
     * ── Command Dispatch ───────────────────────────────────────────── advance() skips to the next command using
     * script[scriptPos + 1] as the argument count.
     */

    private static void runCurrentCommand()
    {
        // A case that returns without calling advance leaves scriptPos unchanged, so the same
        // command runs again on the next update.
        switch (script[scriptPos])
        {
        case 31: // wait for a menu choice
        {
            // The argument goes to MenuState.handleChoice, and the hint shows whatever the player
            // is currently pressing.
            int right = script[scriptPos + 2];
            showKeyHint(Input.pressed);
            if (MenuState.handleChoice(right))
                advance();
        }
            return;

        case 0: // wait a number of ticks
        {
            // Unless latched, player keys are cleared every pass, so only the script drives input
            // during the wait.
            if (!keyLatched) Input.pressed = 0;
            waitTicks += GameMain.frameMs;
            // Example: with frameMs 40 and an argument of 500, the command advances on the 13th
            // pass, when waitTicks reaches 520.
            if (waitTicks >= script[scriptPos + 2])
                advance();
        }
            return;

        case 1: // wait until a slot holds the given value
        {
            if (!keyLatched) Input.pressed = 0;
            int val;
            // Selector 0 reads watchedState and 1 reads solvedCount; any other selector yields -1,
            // so it matches only a target of -1.
            switch (script[scriptPos + 2])
            {
            case 0:
                val = GameState.watchedState;
                break;
            case 1:
                val = GameState.solvedCount;
                break;
            default:
                val = -1;
                break;
            }
            if (val == script[scriptPos + 3])
                advance();
        }
            return;

        case 2: // press a key, release it on the next pass
        {
            // Second pass: unlatched clears every key, latched clears only this command's mask;
            // the hint is refreshed so it stays up after the release.
            if (releasePending)
            {
                if (!keyLatched) Input.pressed = 0;
                else
                    Input.pressed &= ~script[scriptPos + 2];
                showKeyHint(script[scriptPos + 2]);
                releasePending = false;
                advance();
            }
            else
            {
                if (!keyLatched) Input.pressed = 0;
                Input.pressed |= script[scriptPos + 2];
                showKeyHint(script[scriptPos + 2]);
                releasePending = true;
            }
        }
            return;

        case 3: // show a message and wait for confirmation
        {
            boolean onPanel = false;
            // Arguments are style, mode and a flag; a positive flag targets GameState.panelId
            // instead of softKeys.
            if (script[scriptPos + 4] > 0) onPanel = true;
            // Once shown, later passes wait for Input.isDown(49184); then the window hides,
            // softKeys shows, the left label goes back to 99 and the script advances.
            if (waitingInput)
            {
                if (Input.isDown(49184))
                {
                    GameState.hideNode(messageWindow);
                    GameState.showNode(softKeys);
                    if (onPanel) BoardLogic.setLeftLabel(GameState.panelId, 99);
                    else BoardLogic.setLeftLabel((short) softKeys, 99);
                    waitingInput = false;
                    GameState.flushFrame();
                    advance();
                }
            }
            else
            {
                GameState.showNode(messageWindow);
                hintTimer = 0;
                if (onPanel) BoardLogic.setLeftLabel(GameState.panelId, 89);
                else BoardLogic.setLeftLabel((short) softKeys, 89);
                // Only when this message is the script's final command is the right label also set
                // to 99.
                if (scriptPos == lastCommandPos)
                {
                    if (onPanel) BoardLogic.setRightLabel(GameState.panelId, 99);
                    else BoardLogic.setRightLabel((short) softKeys, 99);
                }
                // style and mode go to BoardLogic.layoutPanel.
                int style = script[scriptPos + 2];
                int mode = script[scriptPos + 3];
                // Mode 2 is laid out as mode 0, with softKeys released.
                if (mode == 2)
                {
                    mode = 0;
                    GameState.hideNode(softKeys);
                }
                BoardLogic.layoutPanel(messageWindow, style, 1, mode);
                GameState.flushFrame();
                waitingInput = true;
            }
            // Both nodes are marked dirty on every pass, including the waiting ones, so they keep
            // being redrawn.
            GameState.markDirty(messageWindow);
            GameState.markDirty(softKeys);
            if (!keyLatched) Input.pressed = 0;
        }
            return;

        case 4: // set or clear the key latch
        {
            // Argument 1 latches. When unlatching, argument 2 chooses hiding over releasing
            // softKeys.
            if (script[scriptPos + 2] > 0)
            {
                // Latching also hides softKeys.
                keyLatched = true;
                GameState.hideNode(softKeys);
            }
            else
            {
                keyLatched = false;
                if (script[scriptPos + 3] > 0) GameState.showNode(softKeys);
                else GameState.hideNode(softKeys);
            }
            // This command clears pressed keys and advances in the same pass.
            Input.pressed = 0;
            advance();
            return;
        }

        case 5: // stop or restart the time bar's clock
        {
            // clockRunning tracks the state so resetState can restart a clock this command
            // stopped.
            if (script[scriptPos + 2] > 0)
            {
                BoardLogic.restartClock(GameState.timeBar);
                clockRunning = true;
            }
            else
            {
                // Stops the clock; resetState() restarts it when clockRunning is false, so
                // playback never leaves it stopped.
                BoardLogic.applyScoreDelta(GameState.timeBar, 0);
                clockRunning = false;
            }
            advance();
            return;
        }

        case 6:
        {
            // A positive argument is used as the left-label value of softKeys; zero or below falls
            // back to 99.
            if (script[scriptPos + 2] > 0)
                BoardLogic.setLeftLabel((short) softKeys, script[scriptPos + 2]);
            else
                BoardLogic.setLeftLabel((short) softKeys, 99);
            GameState.flushFrame();
            advance();
            return;
        }

        case 7: // hold a key for a number of ticks
        {
            // The mask (argument 2) is ORed in on every pass, so the key stays down until
            // waitTicks reaches argument 1.
            if (!keyLatched) Input.pressed = 0;
            Input.pressed |= script[scriptPos + 3];
            showKeyHint(script[scriptPos + 3]);
            releasePending = true;
            waitTicks += GameMain.frameMs;
            // Example: a hold of 300 with frameMs 100 presses the key for 3 passes, then clears
            // keys if unlatched and advances.
            if (waitTicks >= script[scriptPos + 2])
            {
                if (!keyLatched) Input.pressed = 0;
                advance();
            }
        }
            return;

        case 8: // release a key
        {
            // Same release as the second phase of command 2, done in one pass.
            if (!keyLatched) Input.pressed = 0;
            else
                Input.pressed &= ~script[scriptPos + 2];
            showKeyHint(script[scriptPos + 2]);
            releasePending = false;
            advance();
        }
            return;

        case 11:
        {
            // A positive argument uses the mask at Canvas.keyMasks[currentShorts[58]]; both phases
            // clear all keys first, whatever the latch.
            if (script[scriptPos + 2] > 0)
            {
                if (releasePending)
                {
                    Input.pressed = 0;
                    // GameState.currentShorts[58] indexes Canvas.keyMasks; argument 0 instead picks the
                    // first of masks 0 to 3 that differs from it.
                    showKeyHint(Canvas.keyMasks[GameState.currentShorts[58]]);
                    releasePending = false;
                    advance();
                }
                else
                {
                    Input.pressed = 0;
                    Input.pressed |= Canvas.keyMasks[GameState.currentShorts[58]];
                    showKeyHint(Canvas.keyMasks[GameState.currentShorts[58]]);
                    releasePending = true;
                }
            }
            else
            {
                for (int i = 0; i < 4; i++)
                    if (i != GameState.currentShorts[58])
                    {
                        if (releasePending)
                        {
                            Input.pressed = 0;
                            showKeyHint(Canvas.keyMasks[i]);
                            releasePending = false;
                            advance();
                        }
                        else
                        {
                            Input.pressed = 0;
                            showKeyHint(Canvas.keyMasks[i]);
                            Input.pressed |= Canvas.keyMasks[i];
                            releasePending = true;
                        }
                        // Only the first index that differs from currentShorts[58] is used.
                        return;
                    }
            }
        }
            return;

        case 12:
        {
            int bit;
            // With argument 0 the bit is 9, or 8 if rightDigit is 9, so it differs from
            // rightDigit; example: rightDigit 9 gives bit 8, mask 256.
            if (script[scriptPos + 2] > 0) bit = BattleScreen.rightDigit;
            else
                bit = (BattleScreen.rightDigit != 9) ? 9 : 8;
            if (releasePending)
            {
                Input.pressed = 0;
                showKeyHint(1 << bit);
                releasePending = false;
                advance();
            }
            else
            {
                Input.pressed = 0;
                Input.pressed |= 1 << bit;
                showKeyHint(1 << bit);
                releasePending = true;
            }
        }
            return;

        case 21:
        {
            if (script[scriptPos + 2] == 0)
            {
                // Argument 0 presses the bit next to Player2.facing: facing + 1 below 9, else
                // facing - 1; example: facing 3 gives bit 4, facing 9 gives bit 8.
                int bit = (Player2.facing < 9) ? Player2.facing + 1 : Player2.facing - 1;
                if (releasePending)
                {
                    Input.pressed = 0;
                    showKeyHint(1 << bit);
                    releasePending = false;
                    advance();
                }
                else
                {
                    Input.pressed = 0;
                    Input.pressed |= 1 << bit;
                    showKeyHint(1 << bit);
                    releasePending = true;
                }
            }
            else
            {
                // Any other argument presses and releases the facing bit itself.
                if (releasePending)
                {
                    Input.pressed = 0;
                    showKeyHint(1 << Player2.facing);
                    releasePending = false;
                    advance();
                }
                else
                {
                    Input.pressed = 0;
                    Input.pressed |= 1 << Player2.facing;
                    showKeyHint(1 << Player2.facing);
                    releasePending = true;
                }
            }
        }
            return;
        }
    }

    /*
     * ── Resources ───────────────────────────────────────────────────
     */

    private static void resetState()
    {
        // Handles are hidden only when above zero, so the -1 defaults before setupSprites are
        // skipped.
        if (messageWindow > 0) GameState.hideNode(messageWindow);
        if (softKeys > 0) GameState.hideNode(softKeys);
        // Undoes a stop made by command 5.
        if (!clockRunning) BoardLogic.restartClock(GameState.timeBar);
        waitingInput = false;
        // Playback starts latched, so player keys are ignored until a command 4 with argument 0
        // unlatches.
        keyLatched = true;
        releasePending = false;
        pauseFlag = false;
        cooldown = 0;
        Input.pressed = 0;
        // Clears the hint; hintTimer is left as it is.
        hintMask = -1;
    }

    /* ── Helpers ─────────────────────────────────────────────────────── */

    private static void showKeyHint(int mask)
    {
        // The hint lasts until drawKeyHint has taken 512 frame milliseconds off the timer.
        hintMask = mask;
        GameState.flushFrame();
        hintTimer = 512;
    }

    public static void drawKeyHint()
    {
        // Called each frame: counts the timer down by frameMs and draws a glyph for the current
        // mask over background layer 82 to 86 at x 292, y 28.
        if (hintTimer > 0) hintTimer -= GameMain.frameMs;
        int cx;
        // Masks without a case, including -1 and most combined masks, draw nothing; some cases
        // also accept a second mask, such as 1028 with 1024.
        switch (hintMask)
        {
        case 1:
            TextPrinter.selectFont(0);
            // The glyph's x is 292 minus half the width of a measured character, then shifted by
            // each case's offset.
            Background.drawLayer(12, 82, 292, 28);
            cx = 292 - (TextPrinter.measureChar('9') >> 1);
            TextPrinter.drawChar('0', cx + 1, 22);
            break;
        case 2:
            TextPrinter.selectFont(0);
            Background.drawLayer(12, 82, 292, 28);
            cx = 292 - (TextPrinter.measureChar('0') >> 1);
            TextPrinter.drawChar('1', cx + 1, 22);
            break;
        case 4:
            TextPrinter.selectFont(0);
            Background.drawLayer(12, 82, 292, 28);
            cx = 292 - (TextPrinter.measureChar('1') >> 1);
            TextPrinter.drawChar('2', cx + 1, 22);
            break;
        case 8:
            TextPrinter.selectFont(0);
            Background.drawLayer(12, 82, 292, 28);
            cx = 292 - (TextPrinter.measureChar('2') >> 1);
            TextPrinter.drawChar('3', cx + 1, 22);
            break;
        case 16:
            TextPrinter.selectFont(0);
            Background.drawLayer(12, 82, 292, 28);
            cx = 292 - (TextPrinter.measureChar('3') >> 1);
            TextPrinter.drawChar('4', cx + 1, 22);
            break;
        case 32:
        case 16384:
            TextPrinter.selectFont(0);
            Background.drawLayer(12, 82, 292, 28);
            cx = 292 - (TextPrinter.measureChar('4') >> 1);
            TextPrinter.drawChar('5', cx + 1, 22);
            break;
        case 64:
            TextPrinter.selectFont(0);
            Background.drawLayer(12, 82, 292, 28);
            cx = 292 - (TextPrinter.measureChar('5') >> 1);
            TextPrinter.drawChar('6', cx + 1, 22);
            break;
        case 128:
            TextPrinter.selectFont(0);
            Background.drawLayer(12, 82, 292, 28);
            cx = 292 - (TextPrinter.measureChar('6') >> 1);
            TextPrinter.drawChar('7', cx + 1, 22);
            break;
        case 256:
            TextPrinter.selectFont(0);
            Background.drawLayer(12, 82, 292, 28);
            cx = 292 - (TextPrinter.measureChar('7') >> 1);
            TextPrinter.drawChar('8', cx + 1, 22);
            break;
        case 512:
            TextPrinter.selectFont(0);
            Background.drawLayer(12, 82, 292, 28);
            cx = 292 - (TextPrinter.measureChar('8') >> 1);
            TextPrinter.drawChar('9', cx + 1, 22);
            break;
        case 1024:
        case 1028:
            TextPrinter.selectFont(0);
            Background.drawLayer(12, 85, 292, 28);
            cx = 292 - (TextPrinter.measureChar('1') >> 1);
            TextPrinter.drawChar('2', cx - 2, 6);
            break;
        case 2048:
        case 2112:
            TextPrinter.selectFont(0);
            Background.drawLayer(12, 84, 292, 28);
            cx = 292 - (TextPrinter.measureChar('5') >> 1);
            TextPrinter.drawChar('6', cx + 17, 22);
            break;
        case 4096:
        case 4352:
            TextPrinter.selectFont(0);
            Background.drawLayer(12, 86, 292, 28);
            cx = 292 - (TextPrinter.measureChar('7') >> 1);
            TextPrinter.drawChar('8', cx, 39);
            break;
        case 8192:
        case 8208:
            TextPrinter.selectFont(0);
            Background.drawLayer(12, 83, 292, 28);
            cx = 292 - (TextPrinter.measureChar('3') >> 1);
            TextPrinter.drawChar('4', cx - 16, 22);
            break;
        case 131072:
            TextPrinter.selectFont(1);
            Background.drawLayer(12, 82, 292, 28);
            cx = 292 - (TextPrinter.measureChar('*') >> 1);
            TextPrinter.drawChar('*', cx + 1, 22);
            break;
        case 262144:
            TextPrinter.selectFont(1);
            Background.drawLayer(12, 82, 292, 28);
            cx = 292 - (TextPrinter.measureChar('#') >> 1);
            TextPrinter.drawChar('#', cx + 1, 22);
            break;
        }
        // Frames are flushed only while a hint is set.
        if (hintMask > 0) GameState.flushFrame();
        // Example: timer 512 and frameMs 100 give 412, 312, 212, 112, 12 and then -88, so the
        // sixth call draws and then clears the hint.
        if (hintTimer <= 0) hintMask = -1;
    }

    /* ── Main Update ──────────────────────────────────────────────── */

    public static boolean update()
    {
        // Returns true when idle. Returns false while a message waits for confirmation, while
        // paused, or when skip is pressed at the last command with the menu open.
        if (!running) return true;

        // The cooldown is clamped so it never goes negative.
        if (cooldown > 0) cooldown -= GameMain.frameMs;
        if (cooldown < 0) cooldown = 0;

        // Player input counts only while unlatched; latched playback goes straight to the command.
        if (!keyLatched)
        {
            // Snapshot taken before any clearing, so stopping the demo can hand the player's keys
            // back.
            int savedKeys = Input.pressed;

            // Skip key: jump to the last command, or stop playback
            if (Input.isDown(65536))
            {
                // With the menu open, skip jumps to the script's last command and runs it at once;
                // if already there, it clears keys and returns false.
                if (GameState.menuOpen)
                {
                    GameState.flushFrame();
                    if (scriptPos >= lastCommandPos)
                    {
                        Input.pressed = 0;
                        return false;
                    }
                    scriptPos = lastCommandPos;
                    GameState.showNode(softKeys);
                    waitingInput = false;
                    runCurrentCommand();
                }
                else
                {
                    // Without the menu, skip stops playback entirely; leaveOnBack is given the
                    // restored keys.
                    resetState();
                    running = false;
                    // Stopping the demo leaves the game as the game's own Back does.
                    Input.pressed = savedKeys;
                    if (GameState.leaveOnBack(GameState.gameId)) return false;
                }
                Input.pressed = 0;
                return true;
            }

            // Confirm while paused: dismiss the prompt
            if (Input.isDown(49184) && pauseFlag)
            {
                GameState.hideNode(messageWindow);
                BoardLogic.setLeftLabel((short) softKeys, 99);
                pauseFlag = false;
                // The confirm bits are dropped from savedKeys so the same press cannot reopen the
                // prompt below.
                savedKeys &= ~49184;
                GameState.flushFrame();
            }

            // Strip the skip key from saved keys
            int filtered = savedKeys & ~65536;

            // Ignore confirm keys while a prompt is shown, and all keys for key-driven commands
            if (waitingInput || pauseFlag) filtered &= ~49184;
            // Opcode of the command about to run.
            int cmd = script[scriptPos];
            // These commands set Input.pressed themselves, so their bits must not count as player
            // input.
            if (cmd == 2 || cmd == 12 || cmd == 11 || cmd == 31 || cmd == 7) filtered = 0;

            // Any remaining keys: trigger prompt
            if (filtered != 0)
            {
                // Opening the prompt lays out style 193 in mode 0, sets pauseFlag and a 512
                // cooldown, and clears the confirm bits from pressed.
                if (!pauseFlag && !waitingInput)
                {
                    GameState.showNode(messageWindow);
                    BoardLogic.setLeftLabel((short) softKeys, 89);
                    BoardLogic.layoutPanel(messageWindow, 193, 1, 0);
                    GameState.flushFrame();
                    pauseFlag = true;
                    cooldown = 512;
                    Input.pressed &= ~49184;
                }
            }

            // While paused the script does not run; the nodes are only kept dirty.
            if (pauseFlag)
            {
                GameState.markDirty(messageWindow);
                GameState.markDirty(softKeys);
                return false;
            }
        }

        // The command runs after input handling, so any key bits it injects are in pressed for the
        // rest of the frame.
        runCurrentCommand();
        if (waitingInput) return false;
        return true;
    }
}
