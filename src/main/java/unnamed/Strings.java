package unnamed;

import javax.microedition.lcdui.Image;

public final class Strings {

   /** The images by id: 0-17 load on demand, 18 and 20-27 come from /fonts.bin. */
   public static Image[] images;

   public static int get(int a) {
      throw new UnsupportedOperationException();
   }

   /** images[id], read from /image<id>.png first when not loaded (images 0-17). */
   public static Image getImage(int id) {
      if (images[id] == null) {
         try {
            images[id] = Image.createImage("".getClass().getResourceAsStream("/image" + id + ".png"));
         } catch (Exception e) {
         }
      }
      return images[id];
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

   public static void unloadImage(int id) {
      images[id] = null;
   }
}
