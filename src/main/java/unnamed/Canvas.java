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

   public static short[] bounds = new short[4];
   public static Graphics graphics;
   public static InputStream input;
   public static int[] keyMasks;
   public static int readyMask;
   public static short[] rect;
   public static short[] rectA;
   public static short[] rectB;
   public static Random rng;
   public static Random rngA;
   public static Random rngB;
   public static Image scratch;
   public static short[] shortsA;
   public static short[] shortsB;
   public static short[] shortsC;

   /** Gives record rec (GameMenu's scroller) its image: kept in scratch, marked changed. */
   public static void attachImage(int rec, Image image) {
      scratch = image;
      GameState.currentShorts[rec + 4] |= 0x4000;
   }

   public static void attachNode(int a, int b) {
      throw new UnsupportedOperationException();
   }

   public static void beginBatch() {
      throw new UnsupportedOperationException();
   }

   public static void clearBuffer(int[] a, int b) {
      throw new UnsupportedOperationException();
   }

   /** Passes over count bytes of the stream. */
   public static void decodeEntry(int count) throws IOException {
      while (count > 0 && input.read() >= 0) {
         count--;
      }
   }

   /** Reads count bytes into data from offset on and returns the offset after them. */
   public static short decodeStep(byte[] data, int offset, int count) throws IOException {
      while (count > 0) {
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
      throw new UnsupportedOperationException();
   }

   public static void intersectRects(short[] a, short[] b) {
      throw new UnsupportedOperationException();
   }

   /**
    * Steps the animation of record rec (+5 animation, +6 step, +7 ms in the step) by
    * GameMain.runTicks; true while it runs, false once the record shows a static frame.
    */
   public static boolean isVisible(int layer, int rec, boolean loop) {
      return Background.advance(layer, rec, loop, 7);
   }

   /** Puts the bounds of the frame anchored at x, y into bounds and words 0-3 of record rec. */
   public static void layoutSprite(short[] mem, int rec, int layer, int frame, int x, int y) {
      Background.drawLayerBounds(layer, frame, x, y, bounds);
      System.arraycopy(bounds, 0, mem, rec, 4);
   }

   public static void link(int a, int b) {
      throw new UnsupportedOperationException();
   }

   public static short[] makeRect(short[] a, int b, int c, int d, int e) {
      throw new UnsupportedOperationException();
   }

   public static int nextRandom(int a) {
      throw new UnsupportedOperationException();
   }

   public static int nextShuffled() {
      throw new UnsupportedOperationException();
   }

   public static void offsetRect(short[] a, int b, int c) {
      throw new UnsupportedOperationException();
   }

   /** Draws the current frame of record rec (+5 animation, +6 step or frame) at x, y. */
   public static void placeSprite(int layer, int rec, int x, int y) {
      Background.drawLayer(layer, Background.frameAt(layer, GameState.currentShorts[rec + 5], GameState.currentShorts[rec + 6]), x, y);
   }

   public static short readShort() throws IOException {
      int low = input.read();
      return (short)(low & 255 | input.read() << 8);
   }

   public static int readValue() throws IOException {
      int value = 0;
      int shift = 0;
      int b;
      do {
         b = input.read();
         value |= (b & 127) << shift;
         shift += 7;
      } while (b >= 128);
      return value;
   }

   public static int remainingCount() {
      throw new UnsupportedOperationException();
   }

   public static void setBounds(short[] a, int b, int c, int d, int e, int f) {
      throw new UnsupportedOperationException();
   }

   public static void setDelay(int a) {
      throw new UnsupportedOperationException();
   }

   /** Starts animation anim at step frame (or shows frame with anim -32768) on record rec. */
   public static void setFrame(int layer, int rec, int anim, int frame) {
      short[] mem = GameState.currentShorts;
      mem[rec + 5] = (short)anim;
      mem[rec + 6] = (short)frame;
      mem[rec + 7] = 0;
      mem[rec + 4] |= 0x4000;
   }

   public static void setSeed(int a) {
      throw new UnsupportedOperationException();
   }

   public static void shiftSprite(short[] a, int b, int c, int d) {
      throw new UnsupportedOperationException();
   }

   public static void skipStep(int a) {
      throw new UnsupportedOperationException();
   }
}
