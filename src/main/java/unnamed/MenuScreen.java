/*
 * Runs the picture-matching game as a small state machine. initScreen loads the record table once,
 * and startRound writes the round's page records into the free bytes after it, then builds the
 * first page. update runs once a tick: 1 is the intro, 2 is choosing, 3 waits for the grade to
 * slide out, and 4 is the result. Each page is rebuilt on the display list from currentShorts[46],
 * so a new page overwrites the last one. MenuState holds the page's choice, which update and the
 * demo's handleChoice both read and write.
 */
package unnamed;

import java.io.IOException;

/**
 * Pick One (game 3, state 8, slot 3, images 1 and 2): a page shows a picture on the left and a
 * menu of pictures on the right, one of them the same; the player moves the cursor with up and
 * down (2, 8) and chooses with fire or 5 (MenuState). A wrong pick is struck out and costs a
 * second; the right one ends the page, graded by its time as a stage of the round. The round
 * plays the pages its level picks, then the shared result and statistics follow.
 */
public final class MenuScreen extends GameState {

   /** The groups of the table: their byte starts in shorts 54.., then the level rows' start. */
   private static short groupCount;
   /** The round's pages, their record indexes as bytes from pickStart; page is the one shown. */
   private static short pickStart;
   /**
    * How many record indexes startRound wrote from pickStart, and the page now shown (-1 before
    * the first build, because buildPage counts up first).
    */
   private static int pageCount;
   private static int page;
   /** Row i's picture is at rowsStart + 24 i, its strike bar 12 words further. */
   private static short rowsStart;
   private static short cursorSprite;
   /**
    * The keys down at the last tick: a key acts as it goes down, so one held (as the demo holds
    * its keys, for SequencePlayer to show them) acts once.
    */
   private static int held;

   /**
    * Reads this game's section of /init.bin (its 16-bit length passed over) into the current
    * bytes: the groups of 7-byte records from byte 0 (the pictures offered, six grade times in
    * seconds), the byte start of each group in shorts 54.. and the end after them; then the
    * levels, a row of pages picked from each group. [53] keeps the level count, [45] the first
    * free byte and [46] the first free short, as in the other tables.
    */
   public static void initScreen() throws IOException {
      // The section's length is not needed, because the counts that follow say how much to read.
      Canvas.readShort();
      writePos = 54;
      groupCount = (short)Canvas.readValue();
      short offset = 0;
      for (int i = 0; i < groupCount; i++) {
         currentShorts[writePos++] = offset;
         // readBytes hands back the offset after what it read, so the groups lie end to end from
         // byte 0.
         offset = Canvas.readBytes(currentBytes, offset, Canvas.readValue() * 7);
      }
      // This closing start lets a group's record count be read as (shorts[55+g] - shorts[54+g]) /
      // 7, as startRound does.
      currentShorts[writePos++] = offset;
      currentShorts[53] = (short)Canvas.readValue();
      // The level rows come level after level, groupCount bytes each; byte g of a row is how many
      // pages to draw from group g.
      currentShorts[45] = Canvas.readBytes(currentBytes, offset, currentShorts[53] * groupCount);
      currentShorts[46] = writePos;
   }

   /** Paints the display list, and the demo's key hint while it plays. */
   public static void drawScreen() {
      drawGame();
   }

   /**
    * Starts a round of level: the level's row picks records at random from each group (the demo
    * plays records 0 and 1), their grade times summed into shorts 47..52 in tenths; the first
    * page is built and waits behind the game's name (state 1).
    */
   public static void startRound(int level) {
      currentLevel = (byte)level;
      gameId = 3;
      // The demo plays when byte 188 of game 3 is zero; mode 4 forces it on and mode 2 forces it
      // off.
      autoPlay = BitUtil.readByte(3, 188) == 0;
      if (mode == 4) {
         autoPlay = true;
      } else if (mode == 2) {
         autoPlay = false;
      }
      // The six totals are cleared because addPage only adds to them.
      roundTime = counter = misses = 0;
      for (int i = 0; i < 6; i++) {
         currentShorts[47 + i] = 0;
      }
      pickStart = currentShorts[45];
      pageCount = 0;
      if (autoPlay) {
         addPage(0);
         addPage(1);
      } else {
         // For example, with groupCount 3, level 2's row starts 6 bytes past the level rows'
         // start.
         int row = currentShorts[54 + groupCount] + level * groupCount;
         for (int g = 0; g < groupCount; g++) {
            for (int k = currentBytes[row + g]; k > 0; k--) {
               // Record index = the group's byte start / 7 plus a random pick within its record
               // count; a group from byte 35 to byte 63 gives index 5 plus nextRandom(4).
               addPage(currentShorts[54 + g] / 7 + Canvas.nextRandom((currentShorts[55 + g] - currentShorts[54 + g]) / 7));
            }
         }
      }
      page = -1;
      buildPage();
      // buildPage ends by showing timeBar, so it is hidden again here for the intro; state 1 shows
      // it once the player starts.
      hideNode(timeBar);
      state = 1;
      if (autoPlay) {
         SequencePlayer.startScript(2);
      } else {
         showNode(introSlot);
      }
      Effects.clearEffects();
   }

   private static void addPage(int record) {
      currentBytes[pickStart + pageCount++] = (byte)record;
      for (int i = 0; i < 6; i++) {
         // Each of the six grade times is summed over every page of the round, giving the round's
         // totals.
         currentShorts[47 + i] += time(record * 7 + 1 + i);
      }
   }

   /** A grade time of the table, in tenths. */
   private static int time(int at) {
      // Masking with 255 reads the byte as unsigned, so a stored 200 gives 2000.
      return (currentBytes[at] & 255) * 10;
   }

   /** The middle of row i of the menu. */
   private static int rowY(int row) {
      // The rows are 34 pixels apart and centred on y 125: with 3 rows they sit at 91, 125 and
      // 159.
      return 125 + (2 * row - MenuState.count + 1) * 17;
   }

   /**
    * Builds the next page (state 2, its clock running): the picture asked for on the backdrop,
    * the rows of the record's count of other pictures, one of them the same, and the stage's
    * HUD with its grade times. False once the round's pages are played, the list left as it is.
    */
   private static boolean buildPage() {
      if (++page == pageCount) {
         return false;
      }
      // The page's sprites are written from the first free short, over those of the page before.
      writePos = currentShorts[46];
      itemCount = 0;
      elapsed = 0;
      // The record's byte offset: record index 4 starts at byte 28.
      int record = currentBytes[pickStart + page] * 7;
      MenuState.count = currentBytes[record];
      MenuState.cursor = MenuState.struck = 0;
      MenuState.answer = Canvas.nextRandom(MenuState.count);
      Canvas.deal(8);
      Canvas.graphics = screenGraphics;
      // Layers drawn while Canvas.graphics is screenGraphics go onto the backdrop. The picture at
      // 90,125 is drawn only for the answer row, so it is the same picture that row shows.
      Background.drawLayer(1, 0, 160, 120);
      Background.drawLayer(1, 1, 90, 125);
      rowsStart = writePos;
      for (int i = 0; i < MenuState.count; i++) {
         int picture = Canvas.nextShuffled() + 1;
         if (i == MenuState.answer) {
            Background.drawLayer(2, picture, 90, 125);
         }
         SpriteFactory.makeSprite(2, -32768, picture, false, 230, rowY(i));
         // Each row's strike bar stays hidden until a wrong pick on that row shows it.
         hideNode(SpriteFactory.makeSprite(1, -32768, 2, false, 230, rowY(i)));
      }
      Canvas.graphics = null;
      // The cursor sits 12 pixels above the row's middle; update keeps that same offset when it
      // moves the cursor.
      cursorSprite = SpriteFactory.makeSprite(12, 7, 0, true, 200, rowY(0) - 12);
      panelId = BoardLogic.buildPanel(99, 90);
      buildHud(time(record + 1), time(record + 2), time(record + 3), time(record + 4), time(record + 5), time(record + 6), 58);
      if (autoPlay) {
         SequencePlayer.setupSprites();
      }
      writePos = currentShorts[46];
      showNode(timeBar);
      state = 2;
      return true;
   }

   public static void setTick(int a) {
   }

   /**
    * One tick of the game (GameState.tickState, state 8): 1 the name shown, OK starts; 2 the
    * page is played; 3 its grade passes by, then the next page or the result; 4 the result
    * panel. Back leaves whenever the right soft key shows it (leaving the demo marks it seen).
    */
   public static void update() {
      // Only keys down now but not down last tick count: held 4 and pressed 1028 give keys 1024.
      int keys = Input.pressed & ~held;
      held = Input.pressed;
      if (leaveOnBack(3)) {
         return;
      }
      switch (state) {
      case 1:
         if (Input.isDown(49184) || autoPlay) {
            hideNode(introSlot);
            showNode(timeBar);
            state = 2;
            Input.pressed = 0;
         }
         break;
      case 2:
         // The cursor stays within 0..count-1, and fire on a row already struck out does nothing.
         if ((keys & 1028) != 0 && MenuState.cursor > 0) {
            MenuState.cursor--;
         } else if ((keys & 4352) != 0 && MenuState.cursor < MenuState.count - 1) {
            MenuState.cursor++;
         } else if ((keys & 16416) != 0 && (MenuState.struck & 1 << MenuState.cursor) == 0) {
            if (MenuState.cursor == MenuState.answer) {
               counter++;
               BoardLogic.applyScoreDelta(timeBar, 0);
               int band = 0;
               // Band is the first grade time that elapsed + penaltyTime stays within, else 5:
               // with times 30 and 40, a total of 3500 stops at band 1.
               while (band < 5 && elapsed + penaltyTime > currentShorts[timeBar + 7 + band] * 100) {
                  band++;
               }
               endStage(band);
               showGrade(band);
               GameMain.soundPlayer.play(8, false);
               state = 3;
            } else {
               misses++;
               // One bit per row: a wrong pick on row 2 sets bit value 4, which blocks fire on
               // that row afterwards.
               MenuState.struck |= 1 << MenuState.cursor;
               showNode(rowsStart + 24 * MenuState.cursor + 12);
               BoardLogic.applyScoreDelta(timeBar, 1000);
               GameMain.soundPlayer.play(1, false);
               GameMain.soundPlayer.vibrate(300);
            }
         }
         SpriteFactory.moveTo(cursorSprite, 200, rowY(MenuState.cursor) - 12);
         break;
      case 3:
         // The next page is built only once the grade window has slid out; when no page is left,
         // the result is shown.
         if (SpriteOps.hasSlidOut(gradeWindow) && !buildPage()) {
            showResult(roundTime);
            state = 4;
         }
         break;
      case 4:
         // Result key 1 returns before pollFrame; key 2 replays the same level.
         switch (resultKeys()) {
         case 1:
            return;
         case 2:
            startRound(currentLevel);
         }
         break;
      }
      pollFrame();
   }
}
