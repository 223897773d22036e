/*
 * Writes a fixed 320 x 240 header, then one run for every row of every rectangle, in file order.
 * Each run repeats the rectangle's light value once per pixel.
 */
import java.io.File;
import java.nio.file.Files;

/**
 * /lights.msk from data/lights.txt (rectangles X Y W H LIGHT), as CalendarGame.loadMask reads it:
 * the width and height (16 bits), then runs till the end: x (16 bits), y (16 bits), the length
 * and the light of each pixel (Canvas.readValue), one run a row of a rectangle.
 */
public class Lights {

   public static void write(File data, File out) throws Exception {
      Out mask = new Out().s16(320).s16(240);
      for (String line : Files.readAllLines(new File(data, "lights.txt").toPath())) {
         String[] fields = line.split("#")[0].trim().split("\\s+");
         if (fields.length >= 5) {
            // Fields are X Y W H LIGHT after # comments are dropped; lines with fewer than five
            // fields are skipped.
            int x = Integer.parseInt(fields[0]), y = Integer.parseInt(fields[1]), w = Integer.parseInt(fields[2]);
            for (int row = y; row < y + Integer.parseInt(fields[3]); row++) {
               // Rectangle 10 20 3 2 5 gives the run 10, 20, 3, 5, 5, 5, then the same run at row
               // 21.
               mask.s16(x).s16(row).value(w);
               for (int i = 0; i < w; i++) {
                  mask.value(Integer.parseInt(fields[4]));
               }
            }
         }
      }
      Out.save(new File(out, "lights.msk"), mask.toByteArray());
   }
}
