/*
 * Runs the pointer-setting game. initScreen loads groups of 8-byte records and the level rows, and
 * startRound picks the round's records into the free bytes and totals their grade times. Each
 * buildStage draws the scale, picks target and value, and makes the pointer, the labels and the
 * HUD. update moves through 1 (the wait before a stage), 0 (setting), 2 (waiting for the grade to
 * slide out, then the next stage) and 3 (the result).
 */
package unnamed;

import java.io.IOException;

/**
 * Game 6, "Set It Right" (state 9, slot 6, layer 3): a scale of notches with a pointer under it.
 * A number is shown at the top; the player moves the pointer with left and right (or 4 and 6),
 * the value above the pointer following it, and sets it with fire or 5. A setting that does not
 * match the number is wrong: it is counted in misses and costs a second; a right one (counted in
 * counter) ends the stage. Each stage is one record of the table; the round is the records the
 * level picks, then the shared result.
 */
public final class SettingsScreen extends GameState {

   /** The current value (a notch, 0 at the left) and the one to set. */
   public static short value;
   public static short target;
   /**
    * The short index where the levels' byte starts begin, one per level plus the end.
    */
   private static short levelBase;
   private static short stageStart;
   private static short stageCount;
   private static short stageIndex;
   /**
    * The stage record's byte offset, its index times 8.
    */
   private static int record;
   /**
    * Handles of the pointer sprite and of the value and target labels, which buildStage makes anew
    * for each stage.
    */
   private static short pointer;
   private static short valueLabel;
   private static short targetLabel;

   /**
    * Reads this game's section of /init.bin: a 16-bit length, the groups (a count, then per group
    * its record count and 8-byte records: notches on the scale, the value of a notch, six grade
    * times of the stage in tenths of a second) and the levels (a count, then per level its length
    * and a byte per group: the records to pick from it). From short 54 on: the start of each group
    * and the end, then of each level and the end; [53] the level count, [45] the first free byte
    * and [46] the first free short.
    */
   public static void initScreen() throws IOException {
      Canvas.readShort();
      writePos = 54;
      short offset = 0;
      int groups = Canvas.readValue();
      for (int i = 0; i < groups; i++) {
         currentShorts[writePos++] = offset;
         // Records are 8 bytes each, so the record count is shifted left by 3.
         offset = Canvas.readBytes(currentBytes, offset, Canvas.readValue() << 3);
      }
      currentShorts[writePos++] = offset;
      levelBase = writePos;
      currentShorts[53] = (short)Canvas.readValue();
      for (int i = 0; i < currentShorts[53]; i++) {
         currentShorts[writePos++] = offset;
         // Each level row reads its own length from the file, so levels may cover different
         // numbers of groups.
         offset = Canvas.readBytes(currentBytes, offset, Canvas.readValue());
      }
      currentShorts[writePos++] = offset;
      currentShorts[45] = offset;
      currentShorts[46] = writePos;
   }

   /**
    * Starts a round of level: picks its records (repeats allowed; records 0 and 1 when the game
    * plays itself), sums their grade times into [47..52] and builds the first stage.
    */
   public static void startRound(int level) {
      currentLevel = (byte)level;
      gameId = 6;
      autoPlay = BitUtil.readByte(gameId, 188) == 0;
      if (mode == 4) {
         autoPlay = true;
      } else if (mode == 2) {
         autoPlay = false;
      }
      stageStart = currentShorts[45];
      stageCount = 0;
      short levelRow = currentShorts[levelBase + level];
      // A level's length is how many groups it picks from: starts 120 and 123 mean groups 0 to 2.
      int groups = currentShorts[levelBase + level + 1] - levelRow;
      if (autoPlay) {
         currentBytes[stageStart] = 0;
         currentBytes[stageStart + 1] = 1;
         stageCount = 2;
      } else {
         for (int g = 0; g < groups; g++) {
            // groups start at byte 0 and follow each other, so a byte offset / 8 is a record index
            int first = currentShorts[54 + g] >> 3;
            int size = (currentShorts[55 + g] >> 3) - first;
            // Byte g of the level row is how many records to pick from group g.
            for (int i = 0; i < currentBytes[levelRow + g]; i++) {
               currentBytes[stageStart + stageCount++] = (byte)(first + Canvas.nextRandom(size));
            }
         }
      }
      for (int i = 0; i < 6; i++) {
         currentShorts[47 + i] = 0;
         for (int s = 0; s < stageCount; s++) {
            // Bytes 2..7 of each picked record are its grade times; they are read unsigned and
            // added to the round's totals.
            currentShorts[47 + i] += currentBytes[(currentBytes[stageStart + s] << 3) + 2 + i] & 255;
         }
      }
      roundTime = 0;
      counter = 0;
      misses = 0;
      // Set to -1 because buildStage counts up before it reads.
      stageIndex = -1;
      buildStage();
      if (autoPlay) {
         SequencePlayer.startScript(7);
      } else {
         showNode(introSlot);
      }
      Effects.clearEffects();
   }

   /** The x of notch i of a scale of n notches, 40 to 280. */
   private static int notchX(int i, int n) {
      return 40 + 240 * i / (n - 1);
   }

   /**
    * Builds the next stage (state 1, the clock and the number hidden); false once the picks are
    * used. The pointer starts off the number (at 0, the number at notch 2, when the game plays
    * itself).
    */
   private static boolean buildStage() {
      if (++stageIndex == stageCount) {
         return false;
      }
      writePos = currentShorts[46];
      itemCount = 0;
      elapsed = 0;
      record = currentBytes[stageStart + stageIndex] << 3;
      int n = currentBytes[record];
      if (autoPlay) {
         target = 2;
         value = 0;
      } else {
         target = (short)Canvas.nextRandom(n);
         // A draw at or above target is moved up by one, so value never equals target. With target
         // 2, draws 0, 1, 2 and 3 give 0, 1, 3 and 4.
         value = (short)Canvas.nextRandom(n - 1);
         if (value >= target) {
            value++;
         }
      }
      Canvas.graphics = screenGraphics;
      Background.drawLayer(3, 0, 160, 120);
      Background.drawLayer(3, 1, 160, 150);
      // One notch is drawn per value, all on the backdrop, at the spacing notchX gives.
      for (int i = 0; i < n; i++) {
         Background.drawLayer(3, 2, notchX(i, n), 150);
      }
      Canvas.graphics = null;
      TextPrinter.selectFont(1);
      SpriteOps.createSprite(0, 54, 320, 20, 1, TextPrinter.lineHeight, 1, 500);
      targetLabel = SpriteOps.createGauge(160, 72, 2);
      // Labels show notch times the record's step: with a step of 5, notch 3 reads 15.
      SpriteOps.setNumber(targetLabel, target * currentBytes[record + 1], 1);
      // The target stays hidden until state 1 ends, so the number is not shown during the intro.
      hideNode(targetLabel);
      pointer = SpriteFactory.makeSprite(3, -32768, 3, false, notchX(value, n), 160);
      valueLabel = SpriteOps.createGauge(notchX(value, n), 120, 2);
      SpriteOps.setNumber(valueLabel, value * currentBytes[record + 1], 1);
      panelId = BoardLogic.buildPanel(99, 90);
      buildHud(currentBytes[record + 2] & 255, currentBytes[record + 3] & 255, currentBytes[record + 4] & 255,
            currentBytes[record + 5] & 255, currentBytes[record + 6] & 255, currentBytes[record + 7] & 255, 61);
      if (autoPlay) {
         SequencePlayer.setupSprites();
      }
      writePos = currentShorts[46];
      state = 1;
      return true;
   }

   /** Draws the display list, and the tutorial's key hint while it plays. */
   public static void drawScreen() {
      drawGame();
   }

   public static void setTick(int a) {
   }

   /**
    * One tick of the game (GameState.tickState, state 9). States: 1 before a stage (the first
    * waits behind the intro for a key), 0 setting, 2 set right (the stage's grade passes by), 3 the
    * result. Back leaves while the soft keys offer it.
    */
   public static void update() {
      if (leaveOnBack(gameId)) {
         return;
      }
      int n = currentBytes[record];
      switch (state) {
      case 1:
         // Only the first stage waits for a key; later stages, which buildStage leaves in state 1,
         // go on at once.
         if (stageIndex > 0 || autoPlay || Input.isDown(49184)) {
            Input.pressed = 0;
            hideNode(introSlot);
            showNode(timeBar);
            showNode(targetLabel);
            state = 0;
         }
         break;
      case 0:
         if (Input.isDown(8208 | 2112)) {
            // The value is clamped to 0..n-1, so pressing left at notch 0 leaves it at 0.
            value = (short)Math.max(0, Math.min(n - 1, value + (Input.isDown(8208) ? -1 : 1)));
            SpriteFactory.moveTo(pointer, notchX(value, n), 160);
            // Word 7 of the value label gets the pointer's new x, so the number stays above the
            // pointer.
            currentShorts[valueLabel + 7] = (short)notchX(value, n);
            SpriteOps.setNumber(valueLabel, value * currentBytes[record + 1], 1);
            Input.pressed = 0;
         } else if (Input.isDown(16416)) {
            Input.pressed = 0;
            if (value != target) {
               misses++;
               GameMain.soundPlayer.play(1, false);
               GameMain.soundPlayer.vibrate(300);
               // A wrong setting restarts the pointer's animation 3 from step 0, played once.
               SpriteFactory.setAnim(pointer, 3, 0, 0, false);
               BoardLogic.applyScoreDelta(timeBar, 1000);
               // Leaving the switch keeps state 0, so the player can move and set the pointer
               // again.
               break;
            }
            counter++;
            GameMain.soundPlayer.play(8, false);
            BoardLogic.applyScoreDelta(timeBar, 0);
            BoardLogic.setRightLabel(panelId, 99);
            // the stage's grade: the first of its times (tenths) that its time with the
            // penalties keeps within, else 5
            int band = 0;
            while (band < 5 && elapsed + penaltyTime > (currentBytes[record + 2 + band] & 255) * 100) {
               // With grade times 30, 40 and 50, a total of 4500 passes 3000 and 4000 and stops at
               // band 2.
               band++;
            }
            endStage(band);
            showGrade(band);
            state = 2;
         }
         break;
      case 2:
         if (SpriteOps.hasSlidOut(gradeWindow)) {
            // When another stage is built, it returns in state 1 and case 1 goes on at once.
            if (!buildStage()) {
               showResult(roundTime);
               state = 3;
            }
         }
         break;
      case 3:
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
