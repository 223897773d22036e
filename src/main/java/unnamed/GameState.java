/*
 * The state and the list are static and shared. Screens build their records through open, close
 * and makeHandle, which leave writePos at the list start and itemCount at its top-level count.
 * walk visits those records for both the tick (pollFrame) and the paint (refreshScreen), and
 * restores writePos afterwards. tickState runs the clocks and then hands the tick to the screen on
 * top of GameMain's stack. endStage and endRound add up the times, and showResult turns the result
 * into the result panel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The display list and the state the screens share. A screen builds its content as records in
 * currentShorts from writePos on: words 0-3 the bounds (left, top, right, bottom), word 4 the kind
 * with flag 0x2000 hidden and 0x4000 changed, then the kind's own words; currentShorts[kind] holds
 * the length of that kind's records. A container keeps its child count in word 5 and its first
 * child in word 6. Once built, (writePos, itemCount) describe the list: each tick pollFrame
 * advances it, and each frame drawBackdrop paints the backdrop the screen drew through
 * screenGraphics and refreshScreen draws every shown record over it.
 */
public class GameState {

   public static int accumA;
   public static int accumB;
   public static int accumC;
   public static int activeCount;
   public static boolean autoPlay;
   /**
    * Screens paint their backdrop into this image once, through screenGraphics; drawBackdrop
    * copies it to the screen on every frame.
    */
   public static Image background = Image.createImage(320, 240);
   public static int baseCost;
   public static int clockTime;
   public static int counter;
   public static byte[] currentBytes;
   public static short[] currentShorts;
   public static int elapsed;
   public static int roundTime;
   public static short timeBar;
   public static short introSlot;
   public static int itemCount;
   public static byte currentLevel;
   public static int levelPtr;
   public static int maxTicks;
   public static boolean menuOpen;
   public static short clockWindow;
   public static int misses;
   public static int mode;
   public static short resultPanel;
   public static int gameId;
   public static short panelId;
   public static short gradeWindow;
   public static int battleTime;
   public static int pendingCount;
   /**
    * 76800 = 320 * 240, one ARGB int per screen pixel, which the kind-37 draw turns into an image.
    */
   public static int[] pixels = new int[76800];
   public static int pointsA;
   public static int shownPenalty;
   public static int penaltyTime;
   public static short rootId;
   public static short rowId;
   public static int score;
   public static Graphics screenGraphics = background.getGraphics();
   public static int watchedState;
   public static int solvedCount;
   public static int state;
   public static short[] tileBuffer;
   public static int timer;
   public static int totalTime;
   public static short trackId;
   /**
    * Holds the build cursor while a screen is being built. During walk it holds the record being
    * handled.
    */
   public static short writePos;

   /** Starts a screen build; as every frame is drawn whole, nothing is to be done. */
   public static void beginFrame() {
   }

   /**
    * Builds a stage's HUD and the round's panels, all hidden, and starts the stage's time at 0.
    * timeBar, the time bar (kind 14): +7..+12 the six grade thresholds a..f in tenths of a second,
    * +13 flags (0x40 stops the clock), then +14 the penalty mark, +26 the penalty time, +33 and
    * +40 the "+" and seconds of a time-out (BoardLogic.applyScoreDelta), from +50 six marks of 19
    * words (a point and the grade's letter, dropped once the time passes their threshold) and at
    * +164 the clock. introSlot shows the game's name textId; resultPanel is the result panel (kind
    * 15: +7 its step, +8 ms in the step, +14 ms before a key may skip the steps, +19 a picture and
    * +31 the text BoardLogic.fillResultPanel fills, +45 the replay question, +59 the soft keys);
    * gradeWindow a window a stage's grade passes by in (showGrade); clockWindow a clock window
    * (showClock).
    */
   public static void buildHud(int a, int b, int c, int d, int e, int f, int textId) {
      short[] m = currentShorts;
      // Thresholds are in tenths of a second. f is the divisor of every mark's x, so it must not
      // be 0, and f itself lands at 104 + 200 = 304.
      int[] marks = {a, b, c, d, e, f};
      // Each stage starts with both the clock and the penalty at 0.
      clockTime = shownPenalty = penaltyTime = 0;
      // The bar's 14-word header comes first; its children start at +14.
      short bar = open(14, 14);
      Canvas.setBounds(m, bar, 0, 0, 320, 40);
      for (int i = 0; i < 6; i++) {
         m[bar + 7 + i] = (short)marks[i];
      }
      hideNode(SpriteFactory.makeSprite(12, -32768, 96, false, 8, 30));
      SpriteOps.createLabel(84, 24, 0, 0);
      SpriteOps.createIconSprite('+', 1);
      SpriteOps.createGauge(84, 24, 1);
      TextPrinter.selectFont(1);
      for (int i = 0; i < 6; i++) {
         // Example: a = 300 and f = 600 put the first mark at 104 + 100 = 204.
         int x = 104 + 200 * marks[i] / f;
         // The marks take the characters 85 down to 80, one per threshold.
         char letter = TextPrinter.getCharAt(85 - i);
         SpriteFactory.makeSprite(12, -32768, 96, false, x, 5);
         // Half the letter's width is taken off so the letter is centred on the mark's x.
         SpriteOps.createTextSprite(x - (TextPrinter.measureChar(letter) >> 1), 9, letter, 1);
      }
      SpriteOps.createLabel(84, 4, 0, 0);
      // close also hides the bar, so the clocks in tickState stay stopped until a screen shows it.
      timeBar = rowId = close(bar);
      introSlot = hideNode(BoardLogic.buildDialog(textId, 2, 89, 90));
      short panel = open(15, 19);
      // The panel's bounds come from layer-12 frame 78 centred at 160, 120, the same frame walk
      // draws for kind 15.
      Canvas.layoutSprite(m, panel, 12, 78, 160, 120);
      // Keys cannot skip the panel's steps during its first 500 ms.
      m[panel + 14] = 500;
      SpriteFactory.makeSprite(12, -32768, 70, false, 160, 150);
      TextPrinter.selectFont(2);
      SpriteOps.createSprite(40, 30, 240, 100, 2, TextPrinter.lineHeight + 4, 1, -32768);
      BoardLogic.replayQuestion = hideNode(SpriteOps.createSprite(40, 184, 240, 20, 1, 14, 1, 102));
      BoardLogic.buildPanel(89, 99);
      resultPanel = close(panel);
      // The window and the clock window are built hidden and are shown by showGrade and showClock.
      gradeWindow = hideNode(SpriteOps.createWindow(0, 100, 320, 40, 2, 20, 1, -32768));
      clockWindow = hideNode(BoardLogic.buildSummary());
   }

   /** Starts a container of kind at writePos with a header of size words, zeroed after the kind. */
   private static short open(int kind, int size) {
      short rec = writePos;
      // Header words from +5 are zeroed; word 4 and the bounds are left to the caller.
      for (int i = 5; i < size; i++) {
         currentShorts[rec + i] = 0;
      }
      // The 0x8000 bit lies outside walk's 0x1FFF kind mask, so it does not change the kind.
      currentShorts[rec + 4] = (short)(kind | 0x8000);
      writePos += size;
      currentShorts[rec + 6] = writePos;
      // Only one itemCount is saved, so open calls cannot nest; buildHud always closes one
      // container before opening the next.
      opened = itemCount;
      return rec;
   }

   /** Ends the container open began: its children are counted, it joins the list hidden. */
   private static short close(short rec) {
      // The children were added with makeHandle, which raised itemCount and moved writePos past
      // them. close takes the rise in itemCount as the child count, puts itemCount back so the
      // container counts as one item, and reruns makeHandle from rec, so the container's length
      // covers its header and children. Example: a 14-word header with 200 words of children gives
      // 214.
      int size = writePos - rec;
      writePos = rec;
      currentShorts[rec + 5] = (short)(itemCount - opened);
      itemCount = opened;
      return hideNode(makeHandle(size));
   }

   private static int opened;

   /** Paints the menu screens' backdrop on Canvas.graphics. */
   public static void drawBackground() {
      Background.drawLayer(12, 33, 160, 120);
      drawFrame(160, 120);
   }

   /** The picture over a screen's backdrop, centred on x, y: no frame is named for it, so none. */
   public static void drawFrame(int x, int y) {
   }

   /** The picture under the character of screen slot at x, y: no frame is named for it, so none. */
   public static void drawIcon(int x, int y, int slot) {
   }

   /** drawIcon at two points. */
   public static void drawIcons(int x1, int y1, int x2, int y2, int slot) {
      drawIcon(x1, y1, slot);
      drawIcon(x2, y2, slot);
   }

   /** Ends a screen build, writePos back at the list start; the next frame draws the whole list. */
   public static void finishFrame() {
   }

   /** Shows a stage's grade band: its name passes by in gradeWindow, from the right out to the left. */
   public static void showGrade(int band) {
      // The grade's text is 86 + band, the same text endRound appends.
      SpriteOps.updateSprite(gradeWindow, 86 + band);
      // walk's kind-20 step takes frameMs off this offset every tick, so the window reaches its
      // place after about 320 ms.
      currentShorts[gradeWindow + 15] = 320;
      showNode(gradeWindow);
   }

   /** Asks for the screen to be redrawn: as every frame is drawn whole, nothing is to be done. */
   public static void flushFrame() {
   }

   public static short hideNode(int rec) {
      currentShorts[rec + 4] |= 0x2000;
      // Returns rec, so a call can wrap makeHandle or another builder directly.
      return (short)rec;
   }

   /**
    * Adds the record written at writePos to the list: its kind's length becomes size, and its
    * index, returned as its handle, is passed over.
    */
   public static short makeHandle(int size) {
      short rec = writePos;
      // The low words of currentShorts form a table of lengths indexed by kind (the 0x1FFF mask
      // drops the flags). Every record of one kind must therefore be the same length, and the last
      // makeHandle sets it. Example: Collision.makeSymbol sets currentShorts[36] to 16.
      currentShorts[currentShorts[rec + 4] & 0x1FFF] = (short)size;
      writePos += size;
      itemCount++;
      return rec;
   }

   public static void markDirty(int rec) {
      currentShorts[rec + 4] |= 0x4000;
   }

   /** Shows clock window rec (BoardLogic.buildSummary) with the time value, in tenths, centred. */
   public static void showClock(int rec, int value) {
      showNode(rec);
      // The clock window's font is read from +48 and the label is at +43.
      TextPrinter.selectFont(currentShorts[rec + 48]);
      SpriteOps.setLabelText(rec + 43, value, 160 + (TextPrinter.measureTime(value) >> 1), currentShorts[rec + 44]);
   }

   /** Plays sound clip track once (a stage's start). */
   public static void playTrack(int track) {
      GameMain.soundPlayer.play(track, false);
   }

   /** Advances the list and the effects by one tick. */
   public static void pollFrame() {
      // walk leaves writePos at the last record it visited, so the list start is saved and put
      // back.
      short list = writePos;
      walk(list, itemCount, false);
      writePos = list;
      Effects.update();
   }

   /** Paints the backdrop on Canvas.graphics. */
   public static void drawBackdrop() {
      // Clears any clip left by the previous frame before the backdrop is copied.
      Canvas.graphics.setClip(0, 0, 320, 240);
      Canvas.graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   /** Draws the shown records of the list, then the effects, on Canvas.graphics. */
   public static void refreshScreen() {
      short list = writePos;
      walk(list, itemCount, true);
      writePos = list;
      // The clip is reset after the walk so that the particles are drawn over every record.
      Canvas.graphics.setClip(0, 0, 320, 240);
      Effects.draw();
   }

   /**
    * Draws (draw true) or advances count records from rec on, stepping over hidden ones and going
    * into shown containers. The kinds' own routines read the record at writePos.
    */
   static void walk(int rec, int count, boolean draw) {
      short[] m = currentShorts;
      // Only used when draw is true; on a tick walk Canvas.graphics is not touched.
      Graphics g = Canvas.graphics;
      for (; count > 0; count--) {
         int kind = m[rec + 4] & 0x1FFF;
         // A hidden container is skipped together with its children, since stepping by its kind's
         // length passes over them.
         if ((m[rec + 4] & 0x2000) == 0) {
            // Routines such as SpriteOps.drawSprite take their record from writePos rather than
            // from an argument.
            writePos = (short)rec;
            if (draw) {
               // The clip is reset for every record because kinds 21 and 22 narrow it.
               g.setClip(0, 0, 320, 240);
            }
            switch (kind) {
            case 1:
               if (draw) {
                  SpriteFactory.draw(rec);
               } else {
                  SpriteFactory.update(rec);
               }
               break;
            case 15:
               // the result panel: its picture under its children; a tick takes its step (+7)
               // up every 300 ms to 6 (8 in the calendar, where Back offers a replay), showing the
               // text from step 1, the picture from 3 and the soft keys from 6, and counts down
               // the ms (+14) before a key may skip the steps
               if (draw) {
                  Background.drawLayer(12, 78, 160, 120);
               } else {
                  // The countdown stops at 0.
                  m[rec + 14] = (short)Math.max(m[rec + 14] - GameMain.frameMs, 0);
                  // Example: with 16 ms ticks, +8 reaches 300 after 19 ticks (304 ms), and the 4
                  // ms over 300 are dropped. Step 6 is reached after six such stretches.
                  if (m[rec + 7] < 6 && (m[rec + 8] += GameMain.frameMs) >= 300) {
                     m[rec + 7]++;
                     m[rec + 8] = 0;
                  }
                  if (mode == 1 && (m[rec + 7] == 6 || m[rec + 7] == 7)) {
                     m[rec + 7] = 8;
                  }
                  reveal(rec + 31, m[rec + 7] >= 1);
                  reveal(rec + 19, m[rec + 7] >= 3);
                  reveal(rec + 59, m[rec + 7] >= 6);
               }
               // then its children, as any container's
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 14:
               // A kind-5 board handles its scroll keys before its children take their tick.
               if (kind == 5 && !draw) {
                  scrollBoard(rec);
               }
               walk(m[rec + 6], m[rec + 5], draw);
               break;
            case 16:
               if (draw) {
                  SpriteOps.drawSprite();
               }
               break;
            case 17:
            case 18:
            case 19:
               if (draw) {
                  // a time, a glyph or a number in font +5 at the top left of the bounds
                  TextPrinter.selectFont(m[rec + 5]);
                  if (kind == 17) {
                     TextPrinter.drawTime(m[rec + 6], m[rec], m[rec + 1], 4);
                  } else if (kind == 18) {
                     TextPrinter.drawChar((char)m[rec + 6], m[rec], m[rec + 1]);
                  } else {
                     TextPrinter.drawInt(m[rec + 6], m[rec], m[rec + 1], 4);
                  }
               }
               break;
            case 20:
               // a window slides in from x + offset (+15) to its place; one with no target offset
               // (+14 = -1) slides on out to the left, gone below -500
               if (draw) {
                  // The offset is taken back out right after the draw, so later records are not
                  // shifted.
                  g.translate(m[rec + 15], 0);
                  SpriteOps.drawSprite();
                  g.translate(-m[rec + 15], 0);
               } else {
                  // Example: an offset of 320 with 16 ms ticks goes 304, 288, ... and stops at 0.
                  // With +14 at -1 it keeps going down to -1000.
                  int end = m[rec + 14] == -1 ? -1000 : 0;
                  m[rec + 15] = (short)Math.max(m[rec + 15] - GameMain.frameMs, end);
               }
               break;
            case 21:
               // the hint text runs from 10 pixels right of its box (+10 = box width + 10) to the
               // left, +11 pixels so far, and starts again once it has passed (+13 its width)
               if (draw) {
                  g.clipRect(m[rec + 6], m[rec + 7], m[rec + 8], m[rec + 9]);
                  TextPrinter.selectFont(m[rec + 5]);
                  TextPrinter.drawString(m[rec + 12], m[rec + 6] + m[rec + 10] - m[rec + 11],
                        m[rec + 7] + (m[rec + 9] - TextPrinter.lineHeight >> 1), 4);
               } else if ((m[rec + 11] += GameMain.frameMs >> 4) > m[rec + 10] + m[rec + 13]) {
                  m[rec + 11] = 0;
               }
               break;
            case 22:
               if (draw) {
                  // The image's top-left corner goes at the bounds' top-left corner, and only the
                  // part inside the bounds shows.
                  g.clipRect(m[rec], m[rec + 1], m[rec + 2] - m[rec], m[rec + 3] - m[rec + 1]);
                  g.drawImage(Canvas.scrollerImage, m[rec], m[rec + 1], Graphics.TOP | Graphics.LEFT);
               } else {
                  Scroller.step(GameMain.frameMs);
               }
               break;
            case 25:
               // a menu row: text +5 (-32768 none), in another colour while bit 0 of +6 is set
               if (draw && m[rec + 5] != -32768) {
                  // Bit 0 of +6 selects font 7 instead of font 2.
                  TextPrinter.selectFont((m[rec + 6] & 1) != 0 ? 7 : 2);
                  // The text is centred vertically in the bounds.
                  TextPrinter.drawString(m[rec + 5], m[rec],
                        m[rec + 1] + (m[rec + 3] - m[rec + 1] - TextPrinter.lineHeight >> 1), 4);
               }
               break;
            case 26:
               if (!draw) {
                  Display2.step(rec);
               }
               break;
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
               if (draw) {
                  // Passes word 4 itself, flags included, rather than the record offset.
                  TacticsScreen.drawTile(m[rec + 4]);
               } else {
                  TacticsScreen.updateUnit(m[rec + 4]);
               }
               break;
            case 36:
               if (draw) {
                  Canvas.placeSprite(6, rec, m[rec + 12], m[rec + 13]);
               } else {
                  Collision.update(rec);
               }
               break;
            case 37:
               // the warped picture StageLoader leaves in pixels, as wide as the bounds; made an
               // image so that its clear pixels show what lies under it
               if (draw) {
                  // A new image is made from pixels on every frame. 20 is Graphics.TOP |
                  // Graphics.LEFT, and width times height may not exceed the 76800 ints of pixels.
                  g.drawImage(Image.createRGBImage(pixels, m[rec + 2] - m[rec], m[rec + 3] - m[rec + 1], true), m[rec], m[rec + 1], 20);
               }
               break;
            }
         }
         // The length is read as unsigned, and it is added for hidden records too, which is how a
         // hidden container's children get skipped.
         rec += m[kind] & 0xFFFF;
      }
   }

   /**
    * A text board (BoardLogic.buildBoard): Up / Down (2 / 8) move a body taller than its box by a
    * line (+8), from 0 to its text height (+7) less the box height. The body is the board's
    * fourth child, after a sprite, the title and a sprite.
    */
   private static void scrollBoard(int rec) {
      short[] m = currentShorts;
      // The body sits after two kind-1 records and one kind-16 record, whose lengths are m[1] and
      // m[16]. Example: 12-word sprites and a 20-word title put it at the first child + 44.
      int body = m[rec + 6] + (m[1] << 1) + m[16];
      int end = m[rec + 7] - m[body + 9];
      // 5380 = 4096 (down) + 1024 (up) + 256 (key 8) + 4 (key 2), and 4352 is down or 8, which
      // scrolls forward.
      if (end > 0 && Input.isDown(5380)) {
         int step = Input.isDown(4352) ? m[rec + 8] : -m[rec + 8];
         // Example: text 300 high in a 100-high box with 20-pixel lines gives offsets 0, 20, ...
         // 200.
         m[body + 13] = (short)Math.max(0, Math.min(end, m[body + 13] + step));
         Input.pressed = 0;
      }
   }

   private static void reveal(int rec, boolean shown) {
      if (shown) {
         showNode(rec);
      } else {
         hideNode(rec);
      }
   }

   /** Drops what the list at writePos keeps besides its words: as it is drawn afresh, nothing. */
   public static void release() {
   }

   /** Drops the resource pack's tables (GameMain's). */
   public static void releaseResources() {
      GameMain.releaseResources();
   }

   /** Drops what the sprites keep besides their words: as they are drawn afresh, nothing. */
   public static void releaseSprites() {
   }

   /** Drops what text record rec keeps besides its words: as text is drawn afresh, nothing. */
   public static void releaseText(int rec) {
   }

   /** Drops what record rec keeps besides its words: as every frame is drawn whole, nothing. */
   public static void removeSprite(int rec) {
   }

   public static void resetCounters() {
   }

   /** Starts the round's time, roundTime in ms, at ms. */
   public static void setRoundTime(int ms) {
      roundTime = ms;
   }

   /**
    * Ends a stage (band is its grade, shown by showGrade): its time with the penalties joins the
    * round's, roundTime in ms, and what is left of the round's time for grade 2 goes to
    * BitUtil.timeLeft, in tenths.
    */
   public static void endStage(int band) {
      roundTime += elapsed + penaltyTime;
      // currentShorts[49] is the grade-2 threshold (47 + 2) in tenths. Example: 900 with a
      // roundTime of 60000 ms leaves 300.
      BitUtil.timeLeft = Math.max(currentShorts[49] - roundTime / 100, 0);
   }

   /**
    * Ends a round of time ms: its grade band is the first of the round's thresholds (shorts
    * 47..52, tenths) it keeps within, else 5; BitUtil records it unless the game plays itself.
    * The time stays in elapsed (a two-player run reads it), the run is no longer aborted, and the
    * text buffer holds the result: the title, the time and the grade. Returns the picture of
    * the result panel: win (grade 0..2) or lose. In the calendar the round scores twice its
    * roundWeight at grade 0, a fifth less a grade down, 0 at grade 5 (for CalendarGame.getRank).
    */
   public static int endRound(int ms) {
      int time = ms / 100;
      int band = 0;
      // A time equal to a threshold keeps that grade. Example: thresholds 300, 400, ... and a time
      // of 350 tenths give band 1.
      while (band < 5 && time > currentShorts[47 + band]) {
         band++;
      }
      if (!autoPlay) {
         BitUtil.recordRound(band, ms);
      }
      elapsed = ms;
      // Example: a roundWeight of 10 scores 20 at band 0, 16 at band 1 and 0 at band 5. The
      // integer division floors, so a weight of 3 at band 1 gives 24 / 5 = 4.
      CalendarGame.roundScore = CalendarGame.roundWeight * (5 - band) * 2 / 5;
      GameStates.replaying = false;
      TextPrinter.clearBuffer();
      TextPrinter.appendString(101);
      TextPrinter.appendChar('|');
      // The time in tenths is written as seconds with one decimal: 1234 gives 123.4, with a comma
      // in German.
      TextPrinter.appendInt(time / 10);
      TextPrinter.appendChar(Geometry.languages[GameMain.language].equals("de") ? ',' : '.');
      TextPrinter.appendInt(time % 10);
      TextPrinter.appendChar('s');
      TextPrinter.appendChar('|');
      TextPrinter.appendString(86 + band);
      return band < 3 ? 70 : 69;
   }

   public static void setTick(int a) {
   }

   public static void showNode(int rec) {
      currentShorts[rec + 4] &= ~0x2000;
   }

   /**
    * A tick of the mini-game on top of the stack. While its tutorial script plays, the script
    * goes first (it waits for watchedState, the game's state) and may hold the game; the stage's clocks,
    * elapsed and clockTime in ms, run while the time bar shows and is not stopped, its clock
    * showing the time and its marks dropping as it passes them.
    */
   public static void tickState() {
      // Set before the script runs, so the script compares against this tick's state.
      watchedState = state;
      // While the script holds the game, the clocks do not run either.
      if (autoPlay && !SequencePlayer.update()) {
         return;
      }
      short[] m = currentShorts;
      // The clocks run only while the bar is shown and bit 0x40 of +13 is clear.
      if ((m[timeBar + 4] & 0x2000) == 0 && (m[timeBar + 13] & 0x40) == 0) {
         elapsed += GameMain.frameMs;
         clockTime += GameMain.frameMs;
         // The label shows clockTime in tenths.
         SpriteOps.setLabelText(timeBar + 164, clockTime / 100, m[timeBar + 166], m[timeBar + 165]);
         BoardLogic.dropPassedMarks(timeBar);
      }
      // Only states 7 to 14 have a tick here; any other top state gets none.
      switch (GameMain.stack[GameMain.stackTop]) {
      case 7:
         StageLoader.updateStage();
         break;
      case 8:
         MenuScreen.update();
         break;
      case 9:
         SettingsScreen.update();
         break;
      case 10:
         TacticsScreen.updateFrame();
         break;
      case 11:
         PlayerScreen.update();
         break;
      case 12:
         PageSequence.updatePage();
         break;
      case 13:
         BattleScreen.updateBattle();
         break;
      case 14:
         MapScreen.update();
         break;
      }
   }

   /** A game's frame, as GameMain draws states 7, 12 and 13: the list, and the tutorial's key hint. */
   public static void drawGame() {
      drawBackdrop();
      refreshScreen();
      if (autoPlay && SequencePlayer.running) {
         SequencePlayer.drawKeyHint();
      }
   }

   /** After a round's last stage: the result panel with the round's time and grade (endRound). */
   public static void showResult(int ms) {
      // endRound runs as an argument, before fillResultPanel, so the text buffer already holds the
      // result when the panel is filled.
      BoardLogic.fillResultPanel(resultPanel, 32767, endRound(ms));
      hideNode(gradeWindow);
      showNode(resultPanel);
      markDirty(resultPanel);
   }

   /**
    * Back leaves the game while the soft keys offer it (their right label 90); leaving the
    * tutorial marks it seen on the game's page of the progress record.
    */
   public static boolean leaveOnBack(int page) {
      // 65536 is the bit GameCanvas gives key code -7.
      if (Input.isDown(65536) && BoardLogic.rightKeyLabel() == 90) {
         if (autoPlay) {
            autoPlay = false;
            // Byte 188 of the game's page is set to 1.
            BitUtil.setByte(page, 188, 1);
         }
         GameMain.popState();
         return true;
      }
      return false;
   }

   /**
    * The keys of the result panel (resultPanel), as TacticsScreen takes them: select goes through
    * BoardLogic.checkMoveResult and leaves the game on 1, back toggles the replay question. Returns
    * checkMoveResult's answer (2: play the level again), 0 without select.
    */
   public static int resultKeys() {
      int result = 0;
      // 49184 = 32768 (key code -6) + 16384 (fire) + 32 (key 5).
      if (Input.isDown(49184)) {
         result = BoardLogic.checkMoveResult(resultPanel);
         // Clearing pressed also clears back, so when select and back come in the same tick only
         // select is acted on.
         Input.pressed = 0;
         if (result == 1) {
            GameMain.popState();
         }
      }
      if (Input.isDown(65536)) {
         BoardLogic.toggleReplayQuestion(resultPanel);
         Input.pressed = 0;
      }
      return result;
   }
}
