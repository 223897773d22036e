package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.InputStream;
import java.util.Random;

public class Canvas {

   public static short[] bounds;
   public static Graphics graphics;
   public static InputStream input;
   public static int[] keyMasks;
   public static int random;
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

   public static void decodeEntry(int a) {
      throw new UnsupportedOperationException();
   }

   public static short decodeStep(byte[] a, int b, int c) {
      throw new UnsupportedOperationException();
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

   public static short readShort() {
      throw new UnsupportedOperationException();
   }

   public static int readValue() {
      throw new UnsupportedOperationException();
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
