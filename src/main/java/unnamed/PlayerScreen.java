/*
 * Runs the way-pressing game. initScreen loads the record groups and level rows, and startRound
 * writes the round's picked record indexes from currentShorts[45] and totals their grade times.
 * update moves through 1 (the intro), 2 (pressing, where each right key calls turn until the
 * record's turns run out), 3 (waiting for the grade to slide out, then buildStage and showStage)
 * and 11 (the result). Player2.facing is the state that turn sets and update tests.
 */
package unnamed;

import java.io.IOException;

/**
 * Which Way? (game 5, state 11): a figure in the middle of the screen looks one of the eight ways
 * of the keypad, and the player presses that digit (1 up left, 2 up ... 9 down right). A right
 * key turns it another way, a wrong one costs a second. A stage is a record's number of turns
 * against its six grade times; the round is the stages of the records picked for the level, then
 * the shared result and statistics.
 */
public final class PlayerScreen extends GameState {

   /** Shorts from here: the byte offset of each group of 7-byte records, and one past the last. */
   private static short groupBase;
   /**
    * The number of record groups, which is also the length of each level row.
    */
   private static int groupCount;
   /** Byte offset of the levels' rows, a byte a group: the records to pick from it. */
   private static short levelStart;
   /** The picked records, a byte each from currentShorts[45]: the stage's, and one past the last. */
   private static int stage;
   private static int stageEnd;
   /** The stage's record: the turns, then the six grade times in tenths of a second. */
   private static int record;
   private static int turns;
   /**
    * Handles of the figure and its mark; the mark's position shows the way the figure looks.
    */
   private static short figure;
   private static short mark;

   public static void drawScreen() {
      drawGame();
   }

   /**
    * Reads this game's section of /init.bin (load step 7): a 16-bit length, the groups of records
    * (a count, then each group's record count and records), the levels (a count, then each a row
    * of picks). [45] keeps the first free byte and [46] the first free short.
    */
   public static void initScreen() throws IOException {
      Canvas.readShort();
      short off = 0;
      writePos = groupBase = 54;
      groupCount = Canvas.readValue();
      for (int i = 0; i < groupCount; i++) {
         currentShorts[writePos++] = off;
         off = Canvas.readBytes(currentBytes, off, Canvas.readValue() * 7);
      }
      currentShorts[writePos++] = off;
      // The level rows start right after the last group.
      levelStart = off;
      currentShorts[45] = Canvas.readBytes(currentBytes, off, Canvas.readValue() * groupCount);
      currentShorts[46] = writePos;
   }

   /**
    * Starts a round of level: picks its records (the tutorial plays record 0 alone), sums their
    * grade times into shorts 47..52 and builds the first stage behind the game's name.
    */
   public static void startRound(int level) {
      currentLevel = (byte)level;
      gameId = 5;
      autoPlay = BitUtil.readByte(5, 188) == 0;
      if (mode == 4) {
         autoPlay = true;
      } else if (mode == 2) {
         autoPlay = false;
      }
      // Picks are written into the free bytes after the table; stage starts at the first of them.
      stage = stageEnd = currentShorts[45];
      if (autoPlay) {
         currentBytes[stageEnd++] = 0;
      } else {
         for (int g = 0; g < groupCount; g++) {
            int first = currentShorts[groupBase + g] / 7;
            for (int n = currentBytes[levelStart + level * groupCount + g]; n > 0; n--) {
               // The record index is the group's first index plus a random one within it: a group
               // spanning bytes 14 to 42 gives 2 plus nextRandom(4).
               currentBytes[stageEnd++] = (byte)(first + Canvas.nextRandom(currentShorts[groupBase + g + 1] / 7 - first));
            }
         }
      }
      // A facing of 0 lets the first turn take any of the eight ways.
      roundTime = Player2.facing = 0;
      for (int i = 0; i < 6; i++) {
         currentShorts[47 + i] = 0;
         for (int p = stage; p < stageEnd; p++) {
            // The raw bytes are summed, the same values time() hands to buildHud.
            currentShorts[47 + i] += currentBytes[currentBytes[p] * 7 + 1 + i] & 255;
         }
      }
      // Stepped back by one because buildStage counts up before it reads.
      stage--;
      buildStage();
      if (!autoPlay) {
         showNode(introSlot);
      }
      state = 1;
      if (autoPlay) {
         SequencePlayer.startScript(5);
      }
      Effects.clearEffects();
   }

   /** Builds the next picked record's stage, all hidden; false once every pick is played. */
   private static boolean buildStage() {
      if (++stage == stageEnd) {
         return false;
      }
      record = currentBytes[stage] * 7;
      // The turns left in the stage; update counts them down on each right key.
      turns = currentBytes[record];
      elapsed = 0;
      misses = 0;
      writePos = currentShorts[46];
      itemCount = 0;
      Canvas.graphics = screenGraphics;
      Background.drawLayer(5, 0, 160, 120);
      Canvas.graphics = null;
      // The handles kept are the values hideNode returns; showStage shows both sprites.
      figure = hideNode(SpriteFactory.makeSprite(5, -32768, 1, false, 160, 130));
      mark = hideNode(SpriteFactory.makeSprite(5, -32768, 2, false, 160, 130));
      panelId = BoardLogic.buildPanel(99, 90);
      buildHud(time(0), time(1), time(2), time(3), time(4), time(5), 480);
      if (autoPlay) {
         SequencePlayer.setupSprites();
      }
      writePos = currentShorts[46];
      return true;
   }

   /** Grade time i of the stage, in tenths of a second. */
   private static int time(int i) {
      return currentBytes[record + 1 + i] & 255;
   }

   public static void setTick(int a) {
   }

   /** Shows the stage: its clock starts and the figure looks its first way. */
   private static void showStage() {
      showNode(timeBar);
      showNode(figure);
      showNode(mark);
      turn();
      state = 2;
   }

   /** Turns the figure another way: its mark goes to that side. */
   private static void turn() {
      int previous = Player2.facing;
      while (Player2.facing == previous) {
         // The draws 1..8 skip 5, the keypad's middle, so 4 stays 4, 5 becomes 6 and 8 becomes 9.
         // Drawing repeats until the way differs from the last one.
         int way = Canvas.nextRandom(8) + 1;
         Player2.facing = way < 5 ? way : way + 1;
      }
      // Digit d maps to column (d-1)%3 and row (d-1)/3, 30 pixels out from the middle: 1 puts the
      // mark at 130,100, 6 at 190,130 and 9 at 190,160.
      SpriteFactory.moveTo(mark, 160 + ((Player2.facing - 1) % 3 - 1) * 30, 130 + ((Player2.facing - 1) / 3 - 1) * 30);
   }

   /** One tick of the game (GameState.tickState, state 11). */
   public static void update() {
      if (leaveOnBack(5)) {
         return;
      }
      switch (state) {
      case 1:
         // the name and the task, until a key (the tutorial goes on at once)
         if (Input.isDown(49184) || autoPlay) {
            Input.pressed = 0;
            hideNode(introSlot);
            showStage();
         }
         break;
      case 2:
         // The right key is bit number facing, so digit 7 tests bit value 128.
         if (Input.isDown(1 << Player2.facing)) {
            // The stage ends on the right key that brings turns to zero.
            if (--turns > 0) {
               turn();
            } else {
               // the stage's grade: the first of its times it keeps within, with the penalties
               BoardLogic.applyScoreDelta(timeBar, 0);
               int band = 0;
               while (band < 5 && elapsed + penaltyTime > time(band) * 100) {
                  band++;
               }
               endStage(band);
               showGrade(band);
               hideNode(figure);
               hideNode(mark);
               state = 3;
            }
         } else if (Input.isDown(1023)) {
            misses++;
            GameMain.soundPlayer.play(1, false);
            GameMain.soundPlayer.vibrate(300);
            BoardLogic.applyScoreDelta(timeBar, 1000);
         }
         // These bits are cleared so that the next tick judges only keys set again after this one.
         Input.pressed &= ~1023;
         break;
      case 3:
         // once the grade has passed by: the next stage, or the result
         if (SpriteOps.hasSlidOut(gradeWindow)) {
            if (buildStage()) {
               showStage();
            } else {
               showResult(roundTime);
               // The result uses its own state number, and case 11 handles its keys.
               state = 11;
            }
         }
         break;
      case 11:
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
