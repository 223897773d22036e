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

   public static short[] bounds;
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

   public static void attachImage(int a, Image b) {
      throw new UnsupportedOperationException();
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

   public static boolean isVisible(int a, int b, boolean c) {
      throw new UnsupportedOperationException();
   }

   public static void layoutSprite(short[] a, int b, int c, int d, int e, int f) {
      throw new UnsupportedOperationException();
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

   public static void placeSprite(int a, int b, int c, int d) {
      throw new UnsupportedOperationException();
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

   public static void setFrame(int a, int b, int c, int d) {
      throw new UnsupportedOperationException();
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
