package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The display list and the state the screens share. A screen builds its content as records in
 * currentShorts from writePos on: words 0-3 the bounds (left, top, right, bottom), word 4 the kind
 * with flag 0x2000 hidden and 0x4000 changed, then the kind's own words; currentShorts[kind] holds
 * the length of that kind's records. A container keeps its child count in word 5 and its first
 * child in word 6. Once built, (writePos, itemCount) describe the list: each tick pollFrame
 * advances it, and each frame pollMoreGames paints the backdrop the screen drew through
 * screenGraphics and refreshScreen draws every shown record over it.
 */
public class GameState {

   public static int accumA;
   public static int accumB;
   public static int accumC;
   public static int activeCount;
   public static boolean autoPlay;
   public static Image background = Image.createImage(320, 240);
   public static int baseCost;
   public static int baseValue;
   public static int counter;
   public static byte[] currentBytes;
   public static short[] currentShorts;
   public static int elapsed;
   public static int hitCount;
   public static short iconB;
   public static short introSlot;
   public static int itemCount;
   public static byte levelArg;
   public static int levelPtr;
   public static int maxTicks;
   public static boolean menuOpen;
   public static short menuSlot;
   public static int misses;
   public static int mode;
   public static short msgSlot;
   public static int nextResetCount;
   public static short panelId;
   public static short panelSlot;
   public static int pending;
   public static int pendingCount;
   public static int[] pixels = new int[76800];
   public static int pointsA;
   public static int pointsB;
   public static int pointsC;
   public static short rootId;
   public static short rowId;
   public static int score;
   public static Graphics screenGraphics = background.getGraphics();
   public static int slotA;
   public static int slotB;
   public static int state;
   public static short[] tileBuffer;
   public static int timer;
   public static int totalSprites;
   public static short trackId;
   public static short writePos;

   /** Starts a screen build; as every frame is drawn whole, nothing is to be done. */
   public static void beginFrame() {
   }

   public static void buildRow(int a, int b, int c, int d, int e, int f, int g) {
      throw new UnsupportedOperationException();
   }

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

   public static void finishFrame(int a) {
      throw new UnsupportedOperationException();
   }

   public static void flushFrame() {
      throw new UnsupportedOperationException();
   }

   public static short hideNode(int rec) {
      currentShorts[rec + 4] |= 0x2000;
      return (short)rec;
   }

   /**
    * Adds the record written at writePos to the list: its kind's length becomes size, and its
    * index, returned as its handle, is passed over.
    */
   public static short makeHandle(int size) {
      short rec = writePos;
      currentShorts[currentShorts[rec + 4] & 0x1FFF] = (short)size;
      writePos += size;
      itemCount++;
      return rec;
   }

   public static void markDirty(int rec) {
      currentShorts[rec + 4] |= 0x4000;
   }

   public static void openWindow(int a, int b) {
      throw new UnsupportedOperationException();
   }

   public static void playTrack(int a) {
      throw new UnsupportedOperationException();
   }

   /** Advances the list and the effects by one tick. */
   public static void pollFrame() {
      short list = writePos;
      walk(list, itemCount, false);
      writePos = list;
      Effects.update();
   }

   /** Paints the backdrop on Canvas.graphics. */
   public static void pollMoreGames() {
      Canvas.graphics.setClip(0, 0, 320, 240);
      Canvas.graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   /** Draws the shown records of the list, then the effects, on Canvas.graphics. */
   public static void refreshScreen() {
      short list = writePos;
      walk(list, itemCount, true);
      writePos = list;
      Canvas.graphics.setClip(0, 0, 320, 240);
      Effects.draw();
   }

   /**
    * Draws (draw true) or advances count records from rec on, stepping over hidden ones and going
    * into shown containers. The kinds' own routines read the record at writePos.
    */
   static void walk(int rec, int count, boolean draw) {
      short[] m = currentShorts;
      Graphics g = Canvas.graphics;
      for (; count > 0; count--) {
         int kind = m[rec + 4] & 0x1FFF;
         if ((m[rec + 4] & 0x2000) == 0) {
            writePos = (short)rec;
            if (draw) {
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
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 14:
            case 15:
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
               // a window slides in from x + depth (+15) to its place; one with no target depth
               // (+14 = -1) slides on out to the left, gone below -500
               if (draw) {
                  g.translate(m[rec + 15], 0);
                  SpriteOps.drawSprite();
                  g.translate(-m[rec + 15], 0);
               } else {
                  int end = m[rec + 14] == -1 ? -1000 : 0;
                  m[rec + 15] = (short)Math.max(m[rec + 15] - GameMain.runTicks, end);
               }
               break;
            case 21:
               // the hint text runs from 10 pixels right of its box (+10 = box width + 10) to the
               // left, +11 pixels so far, and starts again once it has passed (+13 its width)
               if (draw) {
                  g.clipRect(m[rec + 6], m[rec + 7], m[rec + 8], m[rec + 9]);
                  TextPrinter.selectFont(m[rec + 5]);
                  TextPrinter.drawSprite(m[rec + 12], m[rec + 6] + m[rec + 10] - m[rec + 11],
                        m[rec + 7] + (m[rec + 9] - TextPrinter.fontIndex >> 1), 4);
               } else if ((m[rec + 11] += GameMain.runTicks >> 4) > m[rec + 10] + m[rec + 13]) {
                  m[rec + 11] = 0;
               }
               break;
            case 22:
               if (draw) {
                  g.clipRect(m[rec], m[rec + 1], m[rec + 2] - m[rec], m[rec + 3] - m[rec + 1]);
                  g.drawImage(Canvas.scratch, m[rec], m[rec + 1], Graphics.TOP | Graphics.LEFT);
               } else {
                  Scroller.step(GameMain.runTicks);
               }
               break;
            case 25:
               // a menu row: text +5 (-32768 none), in another colour while bit 0 of +6 is set
               if (draw && m[rec + 5] != -32768) {
                  TextPrinter.selectFont((m[rec + 6] & 1) != 0 ? 7 : 2);
                  TextPrinter.drawSprite(m[rec + 5], m[rec],
                        m[rec + 1] + (m[rec + 3] - m[rec + 1] - TextPrinter.fontIndex >> 1), 4);
               }
               break;
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
               if (draw) {
                  TacticsScreen.drawTile(m[rec + 4]);
               } else {
                  TacticsScreen.updateUnit(m[rec + 4]);
               }
               break;
            case 37:
               // the warped picture StageLoader leaves in pixels, as wide as the bounds
               if (draw) {
                  int w = m[rec + 2] - m[rec];
                  g.drawRGB(pixels, 0, w, m[rec], m[rec + 1], w, m[rec + 3] - m[rec + 1], true);
               }
               break;
            }
         }
         rec += m[kind] & 0xFFFF;
      }
   }

   /** Drops what the list at writePos keeps besides its words: as it is drawn afresh, nothing. */
   public static void release() {
   }

   public static void releaseResources() {
      throw new UnsupportedOperationException();
   }

   public static void releaseSprites() {
      throw new UnsupportedOperationException();
   }

   /** Drops what text record rec keeps besides its words: as text is drawn afresh, nothing. */
   public static void releaseText(int rec) {
   }

   public static void removeSprite(int a) {
      throw new UnsupportedOperationException();
   }

   public static void resetCounters() {
   }

   public static void setBase(int a) {
      throw new UnsupportedOperationException();
   }

   public static void setLevelBand(int a) {
      throw new UnsupportedOperationException();
   }

   public static void setTick(int a) {
   }

   public static void showNode(int rec) {
      currentShorts[rec + 4] &= ~0x2000;
   }

   public static void tickState() {
      throw new UnsupportedOperationException();
   }
}
