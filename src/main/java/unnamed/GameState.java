package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameState {

   public static int accumA;
   public static int accumB;
   public static int accumC;
   public static int activeCount;
   public static boolean autoPlay;
   public static Image background;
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
   public static int[] pixels;
   public static int pointsA;
   public static int pointsB;
   public static int pointsC;
   public static short rootId;
   public static short rowId;
   public static int score;
   public static Graphics screenGraphics;
   public static int slotA;
   public static int slotB;
   public static int state;
   public static short[] tileBuffer;
   public static int timer;
   public static int totalSprites;
   public static short trackId;
   public static short writePos;

   public static void beginFrame() {
      throw new UnsupportedOperationException();
   }

   public static void buildRow(int a, int b, int c, int d, int e, int f, int g) {
      throw new UnsupportedOperationException();
   }

   public static void drawBackground() {
      throw new UnsupportedOperationException();
   }

   public static void drawFrame(int a, int b) {
      throw new UnsupportedOperationException();
   }

   public static void drawIcon(int a, int b, int c) {
      throw new UnsupportedOperationException();
   }

   public static void drawIcons(int a, int b, int c, int d, int e) {
      throw new UnsupportedOperationException();
   }

   public static void finishFrame() {
      throw new UnsupportedOperationException();
   }

   public static void finishFrame(int a) {
      throw new UnsupportedOperationException();
   }

   public static void flushFrame() {
      throw new UnsupportedOperationException();
   }

   public static short hideNode(int a) {
      throw new UnsupportedOperationException();
   }

   public static short makeHandle(int a) {
      throw new UnsupportedOperationException();
   }

   public static void markDirty(int a) {
      throw new UnsupportedOperationException();
   }

   public static void openWindow(int a, int b) {
      throw new UnsupportedOperationException();
   }

   public static void playTrack(int a) {
      throw new UnsupportedOperationException();
   }

   public static void pollFrame() {
      throw new UnsupportedOperationException();
   }

   public static void pollMoreGames() {
      throw new UnsupportedOperationException();
   }

   public static void refreshScreen() {
      throw new UnsupportedOperationException();
   }

   public static void release() {
      throw new UnsupportedOperationException();
   }

   public static void releaseResources() {
      throw new UnsupportedOperationException();
   }

   public static void releaseSprites() {
      throw new UnsupportedOperationException();
   }

   public static void releaseText(int a) {
      throw new UnsupportedOperationException();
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

   public static void showNode(int a) {
      throw new UnsupportedOperationException();
   }

   public static void tickState() {
      throw new UnsupportedOperationException();
   }
}
