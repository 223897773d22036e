/*
 * Writes one flat-coloured PNG per line of images.txt. It also supplies the colour and
 * rectangle-drawing helpers Sprites uses for the sheets.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * The game images as PNG files image<id>.png: here the ones of data/images.txt (ID W H, one flat
 * colour each); Sprites writes the sheets 0-15. The art is missing, so nothing is drawn.
 */
public class Images {

   public static void write(File data, File out) throws Exception {
      for (String line : Files.readAllLines(new File(data, "images.txt").toPath())) {
         // Text after # is dropped, so comment and blank lines give fewer than three fields and
         // are skipped.
         String[] fields = line.split("#")[0].trim().split("\\s+");
         if (fields.length >= 3) {
            int id = Integer.parseInt(fields[0]);
            int w = Integer.parseInt(fields[1]);
            int h = Integer.parseInt(fields[2]);
            save(out, id, w, h, new int[][] {{0, 0, w, h, colour(id, 0, 0)}});
         }
      }
   }

   /** A flat colour of its own for frame id of a layer; large frames (backdrops, panels) dark. */
   public static int colour(int layer, int id, int area) {
      // Hue steps by the golden ratio per layer * 7 + id, so neighbouring frames differ. Layer 1,
      // frame 0 gives hue 4.326 % 1 = 0.326. Areas of 20000 pixels or more get brightness 0.35.
      return Color.HSBtoRGB((layer * 7 + id) * 0.618034f % 1, 0.6f, area >= 20000 ? 0.35f : 0.9f);
   }

   /** Writes image<id>.png, transparent but for the rectangles {x, y, w, h, rgb}. */
   public static void save(File out, int id, int width, int height, int[][] rects) throws Exception {
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      for (int[] r : rects) {
         for (int y = r[1]; y < r[1] + r[3]; y++) {
            for (int x = r[0]; x < r[0] + r[2]; x++) {
               // Alpha is forced opaque; pixels outside every rectangle keep the image's initial
               // zero, fully transparent.
               image.setRGB(x, y, r[4] | 0xFF000000);
            }
         }
      }
      ImageIO.write(image, "png", new File(out, "image" + id + ".png"));
   }
}
