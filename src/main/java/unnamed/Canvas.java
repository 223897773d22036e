/*
 * All state here is static and shared by every screen, so each reader needs input set first, and
 * each draw that goes through Background needs graphics set first. The record helpers address
 * GameState.currentShorts by a record offset rec: words 0-3 hold the bounds, word 4 the kind and
 * its flags, and words 5-7 the animation, step and ms. deal, nextShuffled and discard share deck
 * and dealt, and every random draw here goes through rng.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * Helpers shared by the screens: the resource stream readers, rectangles, record frames and the
 * random draws. The generator writes the resource files in the widths these readers take:
 * readShort a little-endian 16-bit value, readValue a number in 7-bit groups, low group first,
 * with the top bit set on every byte but the last (so a value below 128 is one plain byte).
 */
public class Canvas {

   /**
    * Scratch rectangle that layoutSprite fills through Background.getFrameBounds. It keeps the
    * bounds of the last frame laid out until the next call overwrites them.
    */
   public static short[] bounds = new short[4];
   public static Graphics graphics;
   public static InputStream input;
   /** The keys of StageLoader's positions 0..3: up or 2, right or 6, down or 8, left or 4. */
   public static int[] keyMasks = {1028, 2112, 4352, 8208};
   public static int readyMask;
   public static short[] rect = new short[4];
   public static short[] rectA = new short[4];
   public static short[] rectB = new short[4];
   public static Random rng;
   public static Random rngA;
   public static Random effectsRng;
   /** The image GameMenu renders its menu band into (Background.tileFrame); the band draws it. */
   public static Image scrollerImage = Image.createImage(320, 240);
   public static short[] shortsA;
   public static short[] shortsB;
   public static short[] frameBounds;
   /** The numbers deal dealt; the first dealt of them are still to be drawn. */
   private static short[] deck;
   /**
    * deck[0..dealt) are the undrawn numbers; a draw moves the last undrawn one into the gap, so
    * nothing has to be shifted.
    */
   private static int dealt;

   /** Gives record rec (GameMenu's scroller) its image: kept in scrollerImage, marked changed. */
   public static void attachImage(int rec, Image image) {
      // Only one scroller image is kept, so a second call replaces the image for every kind-22
      // record; the record rec itself only gets its changed flag.
      scrollerImage = image;
      GameState.currentShorts[rec + 4] |= 0x4000;
   }

   /** Widens the bounds of the container parent to take in those of its child. */
   public static void widenBounds(int parent, int child) {
      // Example: parent (10, 10, 50, 50) and child (0, 20, 60, 40) leave the parent at (0, 10, 60,
      // 50).
      short[] m = GameState.currentShorts;
      m[parent] = (short)Math.min(m[parent], m[child]);
      m[parent + 1] = (short)Math.min(m[parent + 1], m[child + 1]);
      m[parent + 2] = (short)Math.max(m[parent + 2], m[child + 2]);
      m[parent + 3] = (short)Math.max(m[parent + 3], m[child + 3]);
   }

   /**
    * Brackets the draws that build a level. They all come from rng, which GameStates reseeds, so
    * nothing more is needed.
    */
   public static void beginBatch() {
   }

   public static void fillBuffer(int[] buffer, int value) {
      for (int i = 0; i < buffer.length; i++) {
         buffer[i] = value;
      }
   }

   /** Passes over count bytes of the stream. */
   public static void skipBytes(int count) throws IOException {
      // Stops early at the end of the stream, where read returns -1, without throwing.
      while (count > 0 && input.read() >= 0) {
         count--;
      }
   }

   /** Reads count bytes into data from offset on and returns the offset after them. */
   public static short readBytes(byte[] data, int offset, int count) throws IOException {
      while (count > 0) {
         // read may hand back fewer bytes than asked for, so the loop runs until count reaches 0.
         // A -1 (end of stream) throws instead of leaving the rest of data as it was.
         int read = input.read(data, offset, count);
         if (read < 0) {
            throw new IOException();
         }
         offset += read;
         count -= read;
      }
      return (short)offset;
   }

   public static void endBatch() {
   }

   /** Leaves in a the part of rectangle a (left, top, right, bottom) that lies in b. */
   public static void intersectRects(short[] a, short[] b) {
      // If the two rectangles do not overlap, a ends up with left > right or top > bottom.
      // Example: a (0, 0, 100, 100) and b (50, 50, 200, 200) give (50, 50, 100, 100).
      a[0] = (short)Math.max(a[0], b[0]);
      a[1] = (short)Math.max(a[1], b[1]);
      a[2] = (short)Math.min(a[2], b[2]);
      a[3] = (short)Math.min(a[3], b[3]);
   }

   /**
    * Steps the animation of record rec (+5 animation, +6 step, +7 ms in the step) by
    * GameMain.frameMs; true while it runs, false once the record shows a static frame.
    */
   public static boolean animate(int layer, int rec, boolean loop) {
      // layer and loop are passed on to Background.advance unchanged.
      return Background.advance(layer, rec, loop, 7);
   }

   /** Puts the bounds of the frame anchored at x, y into bounds and words 0-3 of record rec. */
   public static void layoutSprite(short[] mem, int rec, int layer, int frame, int x, int y) {
      // bounds is overwritten by every call; the copy into mem makes the frame's bounds the
      // record's words 0-3.
      Background.getFrameBounds(layer, frame, x, y, bounds);
      System.arraycopy(bounds, 0, mem, rec, 4);
   }

   /** Gives the container parent the bounds of its child. */
   public static void copyBounds(int child, int parent) {
      // Unlike widenBounds, the source comes first here: the child's four words overwrite the
      // parent's.
      System.arraycopy(GameState.currentShorts, child, GameState.currentShorts, parent, 4);
   }

   /** Stores x, y, width and height in r as left, top, right, bottom and returns r. */
   public static short[] makeRect(short[] r, int x, int y, int width, int height) {
      // Example: x 10, y 20, width 30, height 40 give (10, 20, 40, 60).
      setBounds(r, 0, x, y, width, height);
      return r;
   }

   /** A number in [0, count) from rng. */
   public static int nextRandom(int count) {
      // count must be above 0, or Random.nextInt throws IllegalArgumentException.
      return rng.nextInt(count);
   }

   /** The next of the numbers deal dealt, in random order, or -1 once all are drawn. */
   public static int nextShuffled() {
      if (dealt == 0) {
         return -1;
      }
      // Example: after deal(3) the deck is {0, 1, 2} with dealt 3. Drawing i = 1 returns 1 and
      // moves 2 into slot 1, which leaves {0, 2} with dealt 2, so each number comes out once.
      int i = nextRandom(dealt);
      short value = deck[i];
      deck[i] = deck[--dealt];
      return value;
   }

   /** Grows r by dx on the left and right and by dy at the top and bottom (negative: shrinks). */
   public static void growRect(short[] r, int dx, int dy) {
      // Example: (10, 10, 50, 50) grown by dx 5, dy -2 becomes (5, 12, 55, 48).
      r[0] -= dx;
      r[1] -= dy;
      r[2] += dx;
      r[3] += dy;
   }

   /** Draws the current frame of record rec (+5 animation, +6 step or frame) at x, y. */
   public static void placeSprite(int layer, int rec, int x, int y) {
      // Word 6 is turned into a frame by Background.frameAt. The frame is drawn at x, y, not at
      // the record's bounds.
      Background.drawLayer(layer, Background.frameAt(layer, GameState.currentShorts[rec + 5], GameState.currentShorts[rec + 6]), x, y);
   }

   public static short readShort() throws IOException {
      int low = input.read();
      // The low byte is masked to 0..255, and the cast to short sign-extends the high byte.
      // Example: bytes 0x34 0x12 give 4660, and 0xFF 0xFF give -1.
      return (short)(low & 255 | input.read() << 8);
   }

   public static int readValue() throws IOException {
      int value = 0;
      int shift = 0;
      int b;
      do {
         b = input.read();
         // Example: bytes 0xAC 0x02 give 44 | 2 << 7 = 300, and a single byte 0x05 gives 5.
         value |= (b & 127) << shift;
         shift += 7;
      } while (b >= 128);
      return value;
   }

   /** The states stacked under the top one: on leaving from the base menu, none. */
   public static int remainingCount() {
      return GameMain.stackTop;
   }

   /** Sets the bounds of record rec of m from x, y, width and height. */
   public static void setBounds(short[] m, int rec, int x, int y, int width, int height) {
      m[rec] = (short)x;
      m[rec + 1] = (short)y;
      m[rec + 2] = (short)(x + width);
      m[rec + 3] = (short)(y + height);
   }

   /** The frame delay of the loop, in ms. */
   public static void setDelay(int ms) {
      GameMain.loopDelay = ms;
   }

   /** Starts animation anim at step frame (or shows frame with anim -32768) on record rec. */
   public static void setFrame(int layer, int rec, int anim, int frame) {
      short[] mem = GameState.currentShorts;
      // Clearing word 7 starts the new step at 0 ms; the 0x4000 flag marks the record changed.
      mem[rec + 5] = (short)anim;
      mem[rec + 6] = (short)frame;
      mem[rec + 7] = 0;
      mem[rec + 4] |= 0x4000;
   }

   /** Deals the numbers 0 to count - 1 for nextShuffled. */
   public static void deal(int count) {
      // A fresh array replaces the old one, so any numbers left from an earlier deal are dropped.
      deck = new short[count];
      for (dealt = 0; dealt < count; dealt++) {
         deck[dealt] = (short)dealt;
      }
   }

   /** Moves the bounds of record rec of m by dx, dy. */
   public static void shiftSprite(short[] m, int rec, int dx, int dy) {
      // All four words move together, so the width and height stay the same.
      m[rec] += dx;
      m[rec + 1] += dy;
      m[rec + 2] += dx;
      m[rec + 3] += dy;
   }

   /** Takes value out of the numbers left to nextShuffled. */
   public static void discard(int value) {
      // Looks only among the undrawn numbers and removes the first match. A value already drawn,
      // or never dealt, leaves the deck unchanged.
      for (int i = 0; i < dealt; i++) {
         if (deck[i] == value) {
            deck[i] = deck[--dealt];
            return;
         }
      }
   }
}
