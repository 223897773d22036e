package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.ea.hpc.HPMGMidlet;

public final class Geometry {

   public static TerrainSource[] cache;
   public static String[] languages;

   public static Object createFont(Image a, byte[] b) {
      throw new UnsupportedOperationException();
   }

   public static void drawTextAt(TerrainSource a, int b, int c, int d) {
      throw new UnsupportedOperationException();
   }

   public static void drawTextId(int a, int b, int c, int d) {
      throw new UnsupportedOperationException();
   }

   public static void drawWrapped(TerrainSource a, int[] b, int c, int d, int e, int f, int g, int h) {
      throw new UnsupportedOperationException();
   }

   public static int findLevel(int a, HPMGMidlet b) {
      throw new UnsupportedOperationException();
   }

   public static int fontHeight() {
      throw new UnsupportedOperationException();
   }

   public static void loadBank(byte[] a) {
      throw new UnsupportedOperationException();
   }

   public static void loadBanks(int a, byte[] b, byte[] c) {
      throw new UnsupportedOperationException();
   }

   public static TerrainSource loadText(int a, TerrainSource b) {
      throw new UnsupportedOperationException();
   }

   public static int measure(TerrainSource a) {
      throw new UnsupportedOperationException();
   }

   public static void setBank(int a) {
   }

   public static void setFont(Object a) {
      throw new UnsupportedOperationException();
   }

   public static void setFontAttr(Object a, int b) {
      throw new UnsupportedOperationException();
   }

   public static void setLeading(int a) {
      throw new UnsupportedOperationException();
   }

   public static void setLevel(int a) {
      throw new UnsupportedOperationException();
   }

   public static void setTarget(Graphics a) {
      throw new UnsupportedOperationException();
   }

   public static int[] wrapText(TerrainSource a, TerrainSource b, int c, char d) {
      throw new UnsupportedOperationException();
   }
}
