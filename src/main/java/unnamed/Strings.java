package unnamed;

import javax.microedition.lcdui.Image;

public final class Strings {

   /** The images by id: 0-17 load on demand, 18 and 20-27 come from /fonts.bin. */
   public static Image[] images;

   public static int get(int a) {
      throw new UnsupportedOperationException();
   }

   public static Image getImage(int a) {
      throw new UnsupportedOperationException();
   }

   public static void loadPack(int a) {
      images = new Image[28];
   }

   public static void loadPackData(int a, byte[] b) {
      throw new UnsupportedOperationException();
   }

   public static void loadPackPair(int a, byte[] b, byte[] c) {
      throw new UnsupportedOperationException();
   }

   public static void unloadImage(int a) {
      throw new UnsupportedOperationException();
   }
}
