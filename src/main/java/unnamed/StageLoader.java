package unnamed;

public class StageLoader extends GameState {
   public static short warpHandle;
   public static short summaryWindow;
   public static short frameHandle;
   public static int mode;
   public static short frameDelay;
   public static short waveStart;
   public static short stageIndex;
   public static short lastIndex;
   public static short scratchBase;
   public static short variableBase;
   public static short rowBase;
   public static short groupCount;
   public static short marksStart;
   public static short stageCount;
   public static short groupBase;
   public static short entryBase;
   public static short tableBase;
   public static short spriteCount;
   private static short stageStart;
   private static int tick;
   public static short ready;

   public static void clearTick(int unused) {
      tick = tick;
   }

   /**
    * Builds this run's stage list: each entry under stageId adds data[firstEntry + entry] randomly
    * chosen records from its row, repeats allowed. Bytes 1..6 of every pick are totalled into
    * slots 47..52. Returns false when the list comes out empty.
    */
   public static boolean loadStage(int stageId) {
      currentLevel = (byte)stageId;
      gameId = 0;
      short firstEntry = currentShorts[entryBase + stageId];
      int entryCount = currentShorts[entryBase + stageId + 1] - firstEntry;
      short writeIndex = currentShorts[45];
      totalTime = 0;
      activeCount = 0;
      pendingCount = 0;

      for(int i = 0; i < 6; ++i) {
         currentShorts[i + 47] = 0;
      }

      stageStart = writeIndex;
      stageCount = 0;

      for(int entry = 0; entry < entryCount; ++entry) {
         int picks = currentBytes[firstEntry + entry];
         stageCount = (short)(stageCount + picks);
         short rowStart = currentShorts[rowBase + entry];
         // Row bounds are byte offsets into the 8-byte record table, so a 24-byte row holds 3
         // records and rowOffset counts whole records from tableBase.
         int rowSize = (currentShorts[rowBase + entry + 1] - rowStart) / 8;
         int rowOffset = (rowStart - tableBase) / 8;

         for(int pick = 0; pick < picks; ++pick) {
            int chosen = rowOffset + Canvas.nextRandom(rowSize);
            // Record indices are stored one byte each from slots[45]; drawNextStage reads them
            // back from stageStart.
            currentBytes[writeIndex++] = (byte)chosen;
            // each table record is 8 bytes; bytes 1..6 are summed into slots 47..52
            int record = tableBase + (chosen << 3);

            for(int i = 0; i < 6; ++i) {
               currentShorts[i + 47] = (short)(currentShorts[i + 47] + currentBytes[record + 1 + i]);
            }
         }
      }

      // drawNextStage pre-increments, so -1 makes the first stage index 0.
      stageIndex = -1;
      autoPlay = BitUtil.readByte(gameId, 188) == 0;
      // Mode 4 makes the game play itself and mode 2 never does, whatever the seen flag says.
      if (GameState.mode == 4) {
         autoPlay = true;
      } else if (GameState.mode == 2) {
         autoPlay = false;
      }

      boolean loaded;
      if (loaded = drawNextStage()) {
         playTrack(trackId);
         if (!autoPlay) {
            showNode(introSlot);
         }

         // This runs after drawNextStage, so it replaces the state 13 that call set.
         state = 0;
         if (autoPlay) {
            SequencePlayer.startScript(1);
         }
      }

      Effects.prepare();
      Effects.apply();
      return loaded;
   }

   /**
    * Advances to the next picked record and builds its screen; returns false once all stageCount
    * picks are used. Record byte 0 is the number of answer candidates, bytes 1..6 become
    * getStageValue(0..5), and byte 7 packs four 2-bit categories.
    */
   public static boolean drawNextStage() {
      // Every stage starts from the same slots[46] base, so the previous stage's values are
      // overwritten.
      writePos = currentShorts[46];
      itemCount = 0;
      if (++stageIndex == stageCount) {
         return false;
      } else {
         int record = tableBase + (currentBytes[stageStart + stageIndex] << 3);
         elapsed = 0;
         misses = 0;
         variableBase = writePos;

         int i;
         for(i = 0; i < 6; ++i) {
            currentShorts[writePos++] = currentBytes[record + 1 + i];
         }

         Canvas.beginBatch();

         for(i = 0; i < 4; ++i) {
            currentShorts[i + 62] = -1;
            currentShorts[i + 54] = -1;
            currentShorts[i + 66] = 0;
         }

         int usedGroups = 0;

         // Each category gets a distinct random group, and each placement a distinct item from
         // that group and a distinct free position 0..3. The probing loops end only if groupCount
         // covers the distinct categories and each group has more items than its category appears.
         for(i = 0; i < 4; ++i) {
            int category = currentBytes[record + 7] >> (i << 1) & 3;
            if (currentShorts[category + 62] == -1) {
               int freeGroup = Canvas.nextRandom(groupCount);

               while((usedGroups & 1 << freeGroup) != 0) {
                  freeGroup = (freeGroup + 1) % groupCount;
               }

               usedGroups |= 1 << freeGroup;
               currentShorts[category + 62] = (byte)freeGroup;
            }

            short groupIndex = currentShorts[category + 62];
            int groupStart = groupBase + groupIndex;
            int groupSize = currentShorts[groupStart + 1] - currentShorts[groupStart];
            short usedItems = currentShorts[category + 66];

            int item;
            for(item = Canvas.nextRandom(groupSize); (usedItems & 1 << item) != 0; item = (item + 1) % groupSize) {
            }

            currentShorts[category + 66] = (short)(currentShorts[category + 66] | 1 << item);
            int position = Canvas.nextRandom(4);

            while(currentShorts[position + 54] != -1) {
               position = position + 1 & 3;
            }

            currentShorts[position + 54] = currentBytes[currentShorts[groupBase + groupIndex] + item];
            // Only the first data[record] placements are answer candidates; slots[58] receives the
            // chosen one's position.
            if (i < currentBytes[record]) {
               currentShorts[i + 70] = (byte)position;
            }
         }

         currentShorts[58] = currentShorts[Canvas.nextRandom(currentBytes[record]) + 70];
         Canvas.endBatch();
         Canvas.graphics = screenGraphics;
         Canvas.graphics.setColor(0);
         Canvas.graphics.fillRect(0, 0, 320, 240);
         Background.drawLayer(0, 21, 160, 120);
         drawFrame(160, 120);

         for(i = 0; i < 4; ++i) {
            Background.drawLayer(0, currentShorts[i + 54], 160 + currentBytes[i << 1], 120 + currentBytes[(i << 1) + 1]);
         }

         Background.drawLayer(0, 0, 180, 108);
         Canvas.graphics = null;
         short savedPos = writePos;
         beginFrame();
         short answerSprite = currentShorts[54 + currentShorts[58]];
         currentShorts[writePos + 4] = -32731;
         currentShorts[writePos + 5] = answerSprite;
         Background.getFrameBounds(0, answerSprite, 0, 0, Canvas.bounds);
         WarpRenderer.width = Canvas.bounds[2] - Canvas.bounds[0];
         WarpRenderer.height = Canvas.bounds[3] - Canvas.bounds[1];
         // Centres the sprite, shifted 90 left and 45 down, less a 5-pixel margin; a 40x30 sprite
         // gives offsets 45 and 145.
         WarpRenderer.offsetX = (320 - WarpRenderer.width >> 1) - 90 - 5;
         WarpRenderer.offsetY = (240 - WarpRenderer.height >> 1) + 45 - 5;
         Canvas.setBounds(currentShorts, writePos, WarpRenderer.offsetX, WarpRenderer.offsetY, WarpRenderer.width + 10, WarpRenderer.height + 10);
         Canvas.fillBuffer(pixels, 0);
         Background.paintSpriteTo(0, answerSprite, pixels, 0, WarpRenderer.width, pixels, 70 << 6);

         // Rows 70..139 of a 64-wide grid are cleared, so the sprite has to fit 64 pixels wide and
         // 70 rows high.
         for(i = 70 << 6; i < 140 << 6; ++i) {
            pixels[i] = 0;
         }

         // copy the packed sprite rows into a 64-pixel-wide work area at 4480
         int source = 0;

         for(int row = 0; row < WarpRenderer.height; ++row) {
            int target = 4480 + (row << 6);

            for(int column = 0; column < WarpRenderer.width; ++column) {
               pixels[target++] = pixels[source++];
            }
         }

         // The warp writes (width+10)*(height+10) pixels from index 0 while reading from 4480, so
         // that product has to stay below 4480.
         WarpRenderer.warpImage();
         warpHandle = makeHandle(6);
         hideNode(warpHandle);
         marksStart = writePos;

         for(i = 0; i < 4; ++i) {
            int spriteX = currentBytes[i << 1] + 160;
            int spriteY = currentBytes[(i << 1) + 1] + 120;
            hideNode(SpriteFactory.makeSprite(0, -32768, 54, false, spriteX, spriteY));
            hideNode(SpriteFactory.makeSprite(0, -32768, 55, false, spriteX, spriteY));
         }

         CommandSender.sendCommand(1);
         summaryWindow = hideNode(BoardLogic.buildSummary());
         panelId = BoardLogic.buildPanel(99, 90);
         frameHandle = hideNode(SpriteFactory.makeSprite(12, 5, 0, false, 320, 240));
         buildHud(getStageValue(0), getStageValue(1), getStageValue(2), getStageValue(3), getStageValue(4), getStageValue(5), 55);
         playTrack(trackId);
         if (autoPlay) {
            SequencePlayer.setupSprites();
         }

         writePos = savedPos;
         lastIndex = -1;
         state = 13;
         finishFrame();
         return true;
      }
   }

   /**
    * Valid only for the current stage, with index 0..5.
    */
   public static short getStageValue(int index) {
      return currentShorts[variableBase + index];
   }

   /**
    * One tick of the game (GameState.tickState, state 7). States: 0 the round's intro, 13 a stage
    * built (drawNextStage), 1 the stage played: the warp re-rendered while it fades, the key of
    * Canvas.keyMasks[i] picking position i; a wrong one is counted in misses and costs a second, the
    * right one stops the clock, adds the stage's time with its penalties to the round's (in
    * totalTime) and shows its grade; 2 the grade passing by, then the next stage or the result;
    * 11 the result shown.
    */
   public static void updateStage() {
      if (leaveOnBack(gameId)) {
         return;
      }
      switch (state) {
      case 0:
         if (!Input.isDown(49184) && !autoPlay) {
            break;
         }
         Input.pressed = 0;
         hideNode(introSlot);
         // then the stage starts as a later one does
      case 13:
         showNode(timeBar);
         showNode(warpHandle);
         state = 1;
         break;
      case 1:
         if (elapsed - GameMain.frameMs < getStageValue(5) * 100) {
            WarpRenderer.warpImage();
            markDirty(warpHandle);
         }
         for (int i = 0; i < 4; i++) {
            if (Input.isDown(Canvas.keyMasks[i])) {
               Input.pressed = 0;
               if (i != currentShorts[58]) {
                  misses++;
                  GameMain.soundPlayer.play(1, false);
                  GameMain.soundPlayer.vibrate(300);
                  showNode(marksStart + 24 * i + 12);
                  BoardLogic.applyScoreDelta(timeBar, 1000);
                  break;
               }
               GameMain.soundPlayer.play(8, false);
               showNode(marksStart + 24 * i);
               BoardLogic.applyScoreDelta(timeBar, 0);
               // the grade is the first of the stage's marks (tenths) its time keeps within
               int band = 0;
               while (band < 5 && elapsed + penaltyTime > getStageValue(band) * 100) {
                  band++;
               }
               totalTime += elapsed + penaltyTime;
               showGrade(band);
               state = 2;
               break;
            }
         }
         break;
      case 2:
         if (SpriteOps.hasSlidOut(gradeWindow)) {
            // (past the last stage drawNextStage would leave the list empty)
            if (stageIndex + 1 < stageCount) {
               drawNextStage();
            } else {
               showResult(totalTime);
               state = 11;
            }
         }
         break;
      case 11:
         // as TacticsScreen's: 1 leaves, 2 (a replay in the calendar) plays the level again
         switch (resultKeys()) {
         case 1:
            return;
         case 2:
            loadStage(currentLevel);
         }
         break;
      }
      pollFrame();
   }
}
