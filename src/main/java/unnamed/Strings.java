/*
 * Keeps a 28-slot table of lcdui images by id. Slots fill on demand from PNG resources, or
 * directly from font PNG bytes that callers hand in. initImages must run first, because every
 * other method indexes the array it creates. loadFontVariant makes a recoloured glyph by putting a
 * new palette chunk into a copy of the base PNG's bytes.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Strings {

   /** The images by id: 0-17 load on demand, 18 and 20-27 come from /fonts.bin. */
   public static Image[] images;

   /** The handle Geometry.setFontAttr takes for font image id: the id itself. */
   public static int get(int id) {
      return id;
   }

   /** images[id], read from /image<id>.png first when not loaded (images 0-17). */
   public static Image getImage(int id) {
      // Any exception while loading is swallowed and leaves the slot null, so null is returned and
      // the next call tries the resource again.
      if (images[id] == null) {
         try {
            images[id] = Image.createImage("".getClass().getResourceAsStream("/image" + id + ".png"));
         } catch (Exception e) {
         }
      }
      return images[id];
   }

   public static void initImages(int ignored) {
      // The argument is not read; a new array replaces the old one, so every image loaded before
      // is dropped.
      images = new Image[28];
   }

   /** A font's glyph image from its PNG bytes. */
   public static void loadFontImage(int id, byte[] png) {
      images[id] = Image.createImage(png, 0, png.length);
   }

   /**
    * A colour variant of a glyph image: palette is a whole PLTE chunk (length, type, colours, CRC)
    * of the PNG's own length, put in place of the PNG's own, which follows IHDR at byte 33.
    */
   public static void loadFontVariant(int id, byte[] png, byte[] palette) {
      // The copy keeps the caller's png bytes unchanged, so the same base can take several
      // palettes.
      byte[] copy = new byte[png.length];
      System.arraycopy(png, 0, copy, 0, png.length);
      // Offset 33 is the 8-byte PNG signature plus the 25-byte IHDR chunk (4 length, 4 type, 13
      // data, 4 CRC).
      System.arraycopy(palette, 0, copy, 33, palette.length);
      images[id] = Image.createImage(copy, 0, copy.length);
   }

   public static void unloadImage(int id) {
      images[id] = null;
   }
}
