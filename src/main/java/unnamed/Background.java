package unnamed;

import javax.microedition.lcdui.Image;

public final class Background {

   public static int layer;
   public static short[][] layers;

   public static void drawLayer(int a, int b, int c, int d) {
      throw new UnsupportedOperationException();
   }

   public static void drawLayerBounds(int a, int b, int c, int d, short[] e) {
      throw new UnsupportedOperationException();
   }

   public static short frameAt(int a, int b, int c) {
      throw new UnsupportedOperationException();
   }

   public static int frameCount(int a, int b) {
      throw new UnsupportedOperationException();
   }

   public static void paintSpriteTo(int a, int b, int[] c, int d, int e, int[] f, int g) {
      throw new UnsupportedOperationException();
   }

   public static void renderFrame(int a, int b, int c, int d, Image e) {
      throw new UnsupportedOperationException();
   }
}
