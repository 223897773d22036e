/*
 * initScreen copies the maze tables from the init stream into the current slot once, and
 * startRound picks a round's maps from them, so it must run first. buildStage lays out each picked
 * map in turn, and update drives the states: 1 leads to 2, 2 to 3, and 3 back to 2 or on to 4. The
 * static fields picks, stage, map, col and row carry the stage between ticks. Every stage resets
 * writePos to m[46], so its panel and sprites always reuse the space after the tables.
 */
package unnamed;

import java.io.IOException;

/**
 * Map (game 1, state 14): a maze. Each stage draws a map of paths and walls (image 9) with the
 * flag, and the figure (image 13) on its start; the player walks the figure one cell a press
 * with the arrow keys or 2, 4, 6, 8 to the flag. A step into a wall or off the map is a miss: the
 * figure stays and the stage's clock gains a second. Reaching the flag solves the stage (a hit,
 * counted in solvedCount, which the tutorial script waits on); once its time and misses pass the
 * time bar's last mark, the stage is lost. Each stage's grade passes by, then the next map
 * follows, and after the level's maps the round's result.
 */
public final class MapScreen extends GameState {

   /** The maps' byte offsets from currentShorts[54] on, then groupBase: each group's first map. */
   private static short groupBase;
   private static int groupCount;
   /** The levels' rows of picks, groupCount bytes each. */
   private static short levelBase;
   /** This round's maps, stageCount bytes from picks; stage is the one played. */
   private static short picks;
   private static int stageCount;
   private static int stage;
   /** The stage's map (its offset), its left and top on the screen, the figure and its cell. */
   static int map;
   private static int left;
   private static int top;
   private static short walker;
   static int col;
   static int row;

   /**
    * Reads this game's section of /init.bin (a 16-bit length, then the table) into the current
    * slot: the maps' bytes, their offsets from short 54, the groups, the levels' rows; [53] the
    * level count, [45] the first free byte and [46] the first free short, as in the other tables.
    */
   public static void initScreen() throws IOException {
      short[] m = currentShorts;
      // The section's length is read and dropped; the counts that follow fix its extent.
      Canvas.readShort();
      short at = 0;
      writePos = 54;
      for (int n = Canvas.readValue(); n > 0; n--) {
         // Each map is an 8-byte header (width, height, then six grade bytes) followed by width ×
         // height cell bytes.
         m[writePos++] = at;
         at = Canvas.readBytes(currentBytes, at, 8);
         // at - 8 and at - 7 are the width and height in the header just read.
         at = Canvas.readBytes(currentBytes, at, currentBytes[at - 8] * currentBytes[at - 7]);
      }
      groupBase = writePos;
      groupCount = Canvas.readValue();
      m[writePos++] = 0;
      for (int g = 0; g < groupCount; g++, writePos++) {
         // A running sum of group sizes: sizes 3 and 2 give 0, 3, 5, so group g's maps lie from
         // m[groupBase+g] up to m[groupBase+g+1].
         m[writePos] = (short)(m[writePos - 1] + Canvas.readValue());
      }
      levelBase = at;
      m[53] = (short)Canvas.readValue();
      // The level rows take level count × groupCount bytes, and the picks are later written just
      // after them.
      m[45] = Canvas.readBytes(currentBytes, at, m[53] * groupCount);
      m[46] = writePos;
   }

   /**
    * Starts a round of the level: its row's maps drawn from each group without repeats (maps 0
    * and 1 while the game plays itself), their grade times summed into shorts 47..52 in tenths,
    * the first stage built and its intro shown.
    */
   public static void startRound(int level) {
      short[] m = currentShorts;
      byte[] b = currentBytes;
      currentLevel = (byte)level;
      gameId = 1;
      // Auto play follows byte 188 of record 1 being zero, but mode 4 forces it on and mode 2 off.
      autoPlay = BitUtil.readByte(1, 188) == 0;
      if (mode == 4) {
         autoPlay = true;
      } else if (mode == 2) {
         autoPlay = false;
      }
      picks = m[45];
      stageCount = 0;
      if (autoPlay) {
         b[picks] = 0;
         b[picks + 1] = 1;
         stageCount = 2;
      } else {
         for (int g = 0; g < groupCount; g++) {
            // Deals over the group's size, so each draw is relative and gets the group's first map
            // added: a group starting at 3 with 2 maps yields 3 or 4.
            Canvas.deal(m[groupBase + g + 1] - m[groupBase + g]);
            // The level row's byte for group g says how many maps to draw from it; zero draws
            // none.
            for (int n = b[levelBase + level * groupCount + g]; n > 0; n--) {
               b[picks + stageCount++] = (byte)(m[groupBase + g] + Canvas.nextShuffled());
            }
         }
      }
      for (int i = 0; i < 6; i++) {
         m[47 + i] = 0;
         for (int s = 0; s < stageCount; s++) {
            // Each of the six grade bytes, summed over the round's maps and multiplied by 10.
            m[47 + i] += (b[m[54 + b[picks + s]] + 2 + i] & 255) * 10;
         }
      }
      // Starts at -1 because buildStage increments before use, so the first stage is 0.
      stage = -1;
      roundTime = 0;
      solvedCount = 0;
      buildStage();
      if (!autoPlay) {
         showNode(introSlot);
      }
      state = 1;
      if (autoPlay) {
         SequencePlayer.startScript(0);
      }
      Effects.clearEffects();
      Effects.startEffects();
   }

   /**
    * Builds the next stage, or returns false once the round's maps are played: the map painted on
    * the backdrop, the soft keys, the figure and the time bar with the map's grade times.
    */
   private static boolean buildStage() {
      short[] m = currentShorts;
      byte[] b = currentBytes;
      // False once every pick is played, which update takes as the signal to show the result.
      if (++stage == stageCount) {
         return false;
      }
      writePos = m[46];
      itemCount = 0;
      elapsed = 0;
      misses = 0;
      map = m[54 + b[picks + stage]];
      int width = b[map];
      // Cells are 16 px, centred in a 320-wide area: width 10 gives (320 - 160) >> 1 = 80. The
      // shift binds after the subtraction.
      left = 320 - (width << 4) >> 1;
      top = 250 - (b[map + 1] << 4) >> 1;
      // The maze is painted into screenGraphics for the duration, then the redirect is cleared.
      Canvas.graphics = screenGraphics;
      Background.drawLayer(9, 0, 160, 120);
      for (int i = 0; i < width * b[map + 1]; i++) {
         int x = left + (i % width << 4);
         int y = top + (i / width << 4);
         // Cell 1 draws frame 1 and every other cell frame 2; cell 2 marks the start and cell 3
         // gets the flag drawn at its centre.
         Background.drawLayer(9, b[map + 8 + i] == 1 ? 1 : 2, x, y);
         if (b[map + 8 + i] == 2) {
            col = i % width;
            row = i / width;
         } else if (b[map + 8 + i] == 3) {
            Background.drawLayer(13, 1, x + 8, y + 8);
         }
      }
      Canvas.graphics = null;
      panelId = BoardLogic.buildPanel(99, 90);
      walker = SpriteFactory.makeSprite(13, -32768, 0, false, left + (col << 4) + 8, top + (row << 4) + 8);
      buildHud(gradeTime(0), gradeTime(1), gradeTime(2), gradeTime(3), gradeTime(4), gradeTime(5), 56);
      if (autoPlay) {
         SequencePlayer.setupSprites();
      }
      writePos = m[46];
      return true;
   }

   /** Grade time i of the stage's map, in tenths. */
   private static int gradeTime(int i) {
      return (currentBytes[map + 2 + i] & 255) * 10;
   }

   public static void redraw() {
      drawGame();
   }

   public static void setTick(int a) {
   }

   /**
    * One tick of the game (GameState.tickState, state 14): 1 the intro, 2 the play, 3 the stage's
    * grade passing by, 4 the result. Back leaves while the right soft key shows it.
    */
   public static void update() {
      short[] m = currentShorts;
      if (leaveOnBack(1)) {
         return;
      }
      switch (state) {
      case 1:
         // 49184 is left soft key, fire or digit 5.
         if (Input.isDown(49184) || autoPlay) {
            Input.pressed = 0;
            hideNode(introSlot);
            showNode(timeBar);
            state = 2;
         }
         break;
      case 2:
         int c = col;
         int r = row;
         // Masks pair arrow and digit: 1028 up or 2, 4352 down or 8, 8208 left or 4, 2112 right or
         // 6; only one direction is taken per tick, in this order.
         if (Input.isDown(1028)) {
            r--;
         } else if (Input.isDown(4352)) {
            r++;
         } else if (Input.isDown(8208)) {
            c--;
         } else if (Input.isDown(2112)) {
            c++;
         }
         if (c != col || r != row) {
            // Clearing the keys means a held key moves one cell per press.
            Input.pressed = 0;
            int width = currentBytes[map];
            // The bounds are checked before the cell is read, so no index leaves the map.
            if (c < 0 || r < 0 || c >= width || r >= currentBytes[map + 1] || currentBytes[map + 8 + r * width + c] == 1) {
               misses++;
               GameMain.soundPlayer.play(1, false);
               GameMain.soundPlayer.vibrate(300);
               BoardLogic.applyScoreDelta(timeBar, 1000);
            } else {
               col = c;
               row = r;
               SpriteFactory.moveTo(walker, left + (c << 4) + 8, top + (r << 4) + 8);
            }
         }
         // Checked on every tick, move or not.
         boolean solved = currentBytes[map + 8 + row * currentBytes[map] + col] == 3;
         int time = elapsed + penaltyTime;
         // The limit comes from the time bar's short 12.
         if (solved || time > m[timeBar + 12] * 100) {
            BoardLogic.applyScoreDelta(timeBar, 0);
            int band = 0;
            // band is the first grade whose bound the time does not pass, or 5 past them all:
            // bytes 10, 20 and time 15000 give band 1.
            while (band < 5 && time > (currentBytes[map + 2 + band] & 255) * 1000) {
               band++;
            }
            endStage(band);
            showGrade(band);
            if (solved) {
               solvedCount++;
               GameMain.soundPlayer.play(8, false);
            } else {
               SpriteOps.updateSprite(gradeWindow, 100);
            }
            state = 3;
         }
         break;
      case 3:
         // Waits until the grade window has slid out before moving on.
         if (SpriteOps.hasSlidOut(gradeWindow)) {
            if (buildStage()) {
               showNode(timeBar);
               state = 2;
            } else {
               showResult(roundTime);
               state = 4;
            }
         }
         break;
      case 4:
         // 1 returns before pollFrame, and 2 replays the same level.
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
