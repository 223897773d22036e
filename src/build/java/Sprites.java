/*
 * Reads layer, frame and animation lines into sixteen sorted maps. It then lays each layer's
 * frames out on a sheet, appends the layer's shorts to mfa.bin and saves the sheet as image k.
 * Frame ids run densely up to the highest one given: gaps become zero-sized frames, and gaps among
 * animations become empty ones. A sheet is as wide as its widest row and as tall as its rows
 * together, at least 1 x 1.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * /mfa.bin and the sheet images image0..15.png from data/sprites.txt (its head tells the lines).
 * /mfa.bin is 16 times a 16-bit count and that many 16-bit values (GameMain load step 3), layer by
 * layer in the form Background reads:
 *   F, A, F x {sx, sy, w, h, ax, ay}, A x start, then the animations: n, n x {frame, ms}
 * The frames are laid out in rows of at most 320 pixels on the sheet, in id order.
 */
public class Sprites {

   public static void write(File data, File out) throws Exception {
      List<TreeMap<Integer, int[]>> frames = new ArrayList<>();
      List<TreeMap<Integer, int[]>> anims = new ArrayList<>();
      for (int k = 0; k < 16; k++) {
         frames.add(new TreeMap<>());
         anims.add(new TreeMap<>());
      }
      int layer = -1;
      int lineNumber = 0;
      for (String line : Files.readAllLines(new File(data, "sprites.txt").toPath())) {
         lineNumber++;
         String[] fields = line.split("#")[0].trim().split("\\s+");
         // "layer K" applies to every later line; an f or a line before any layer line fails at
         // index -1.
         if (fields[0].equals("layer")) {
            layer = Integer.parseInt(fields[1]);
         } else if (fields[0].equals("f")) {
            // "f A-B W H AX AY" gives every id from A to B the same size and anchor; "f ID ..."
            // gives one id.
            String[] ids = fields[1].split("-");
            for (int id = Integer.parseInt(ids[0]); id <= Integer.parseInt(ids[ids.length - 1]); id++) {
               frames.get(layer).put(id, new int[] {Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), Integer.parseInt(fields[4]), Integer.parseInt(fields[5])});
            }
         } else if (fields[0].equals("a")) {
            // "a ID frame:ms ..." stores frame, ms pairs. Every ms must be positive:
            // Background.advance loops while the time left is at least ms, so a 0-ms step would
            // never end.
            int[] steps = new int[(fields.length - 2) * 2];
            for (int i = 2; i < fields.length; i++) {
               String[] step = fields[i].split(":");
               steps[i * 2 - 4] = Integer.parseInt(step[0]);
               steps[i * 2 - 3] = Integer.parseInt(step[1]);
               if (steps[i * 2 - 3] <= 0) {
                  throw new IllegalArgumentException("sprites.txt:" + lineNumber + ": a step needs a time");
               }
            }
            anims.get(layer).put(Integer.parseInt(fields[1]), steps);
         } else if (!fields[0].isEmpty()) {
            throw new IllegalArgumentException("sprites.txt:" + lineNumber + ": " + line);
         }
      }
      Out mfa = new Out();
      for (int k = 0; k < 16; k++) {
         TreeMap<Integer, int[]> layerFrames = frames.get(k);
         TreeMap<Integer, int[]> layerAnims = anims.get(k);
         // Counts run to the highest id plus one.
         int frameCount = layerFrames.isEmpty() ? 0 : layerFrames.lastKey() + 1;
         int animCount = layerAnims.isEmpty() ? 0 : layerAnims.lastKey() + 1;
         List<Integer> shorts = new ArrayList<>();
         List<int[]> rects = new ArrayList<>();
         shorts.add(frameCount);
         shorts.add(animCount);
         int x = 0, y = 0, rowHeight = 0, width = 1;
         for (int id = 0; id < frameCount; id++) {
            int[] frame = layerFrames.getOrDefault(id, new int[4]);
            // A frame that would pass 320 pixels starts a new row below the tallest frame so far;
            // a frame wider than 320 still starts at x 0.
            if (x + frame[0] > 320) {
               x = 0;
               y += rowHeight;
               rowHeight = 0;
            }
            // Zero-width frames get no rectangle but still get their sheet position and size
            // entries.
            if (frame[0] > 0) {
               rects.add(new int[] {x, y, frame[0], frame[1], Images.colour(k, id, frame[0] * frame[1])});
            }
            // Six shorts per frame: the sheet position, then w, h, ax, ay from the line.
            shorts.add(x);
            shorts.add(y);
            for (int v : frame) {
               shorts.add(v);
            }
            x += frame[0];
            width = Math.max(width, x);
            rowHeight = Math.max(rowHeight, frame[1]);
         }
         // start is the index just after the start table: 2 frames and 1 animation give 2 + 12 + 1
         // = 15, where animation 0's step count sits.
         int start = shorts.size() + animCount;
         List<Integer> steps = new ArrayList<>();
         for (int id = 0; id < animCount; id++) {
            int[] anim = layerAnims.getOrDefault(id, new int[0]);
            // Each start entry is an index into this layer's shorts, pointing at that animation's
            // step count.
            shorts.add(start + steps.size());
            steps.add(anim.length / 2);
            for (int i = 0; i < anim.length; i++) {
               // Only a reference at or above frameCount that is not a defined id fails. A lower,
               // undefined id passes and shows a zero-width frame, which draws nothing.
               if (i % 2 == 0 && !layerFrames.containsKey(anim[i]) && anim[i] >= frameCount) {
                  throw new IllegalArgumentException("layer " + k + " animation " + id + ": no frame " + anim[i]);
               }
               steps.add(anim[i]);
            }
         }
         shorts.addAll(steps);
         // Each layer is led by its count of shorts.
         mfa.s16(shorts.size());
         for (int v : shorts) {
            mfa.s16(v);
         }
         Images.save(out, k, width, Math.max(1, y + rowHeight), rects.toArray(new int[0][]));
      }
      Out.save(new File(out, "mfa.bin"), mfa.toByteArray());
   }
}
