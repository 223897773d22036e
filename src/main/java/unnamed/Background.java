/*
 * Static readers over layers, one short array per sheet. Frame records start at index 2, six
 * shorts each, so frame f sits at 2 + 6f, and the animation start table follows at 2 + 6F.
 * drawLayer and getFrameBounds read one record; frameAt, frameCount and advance go through the
 * start table. layers must be loaded before any call, and no index is checked.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The sprite sheets: layers[k] (from /mfa.bin) describes the frames and animations drawn from
 * image k (Strings.getImage). Each layer is
 *   F, A, F x {sx, sy, w, h, ax, ay}, A x start, then the animations: n, n x {frame, ms}
 * Frame f is the w x h region of the image at sx, sy, drawn with its anchor ax, ay (measured from
 * the frame's top-left corner) on the point given, so its bounds at x, y run from x - ax, y - ay
 * to x - ax + w, y - ay + h. A frame 0 pixels wide draws nothing. Animation a starts at index
 * start[a] of the layer: n steps, each a frame shown for ms milliseconds.
 */
public final class Background {

   public static int layer;
   public static short[][] layers;

   public static void drawLayer(int layer, int frame, int x, int y) {
      short[] data = layers[layer];
      // Frame 3's record is data[20..25].
      int at = 2 + frame * 6;
      if (data[at + 2] > 0) {
         // Anchor 20 is TOP | LEFT, so the region's top-left corner lands at x - ax, y - ay.
         Canvas.graphics.drawRegion(Strings.getImage(layer), data[at], data[at + 1], data[at + 2], data[at + 3], Sprite.TRANS_NONE, x - data[at + 4], y - data[at + 5], 20);
      }
   }

   /** Writes left, top, right, bottom of the frame anchored at x, y into out. */
   public static void getFrameBounds(int layer, int frame, int x, int y, short[] out) {
      short[] data = layers[layer];
      int at = 2 + frame * 6;
      out[0] = (short)(x - data[at + 4]);
      out[1] = (short)(y - data[at + 5]);
      // Right and bottom are left and top plus w and h, so they lie just outside the frame.
      out[2] = (short)(out[0] + data[at + 2]);
      out[3] = (short)(out[1] + data[at + 3]);
   }

   /** The frame of step index of animation anim; with anim -32768, index is the frame itself. */
   public static short frameAt(int layer, int anim, int index) {
      if (anim == -32768) {
         return (short)index;
      }
      short[] data = layers[layer];
      // The start table gives the index of the step count n: step i's frame is at +1 + 2i and its
      // ms at +2 + 2i.
      return data[data[2 + data[0] * 6 + anim] + 1 + index * 2];
   }

   public static int frameCount(int layer, int anim) {
      short[] data = layers[layer];
      // Returns n, the number of steps in the animation.
      return data[data[2 + data[0] * 6 + anim]];
   }

   /**
    * Puts the frame's pixels into target (from offset on, scan values a row), all but the
    * transparent ones: they are read into work at workOffset first, a row of the frame's width.
    */
   public static void paintSpriteTo(int layer, int frame, int[] target, int offset, int scan, int[] work, int workOffset) {
      short[] data = layers[layer];
      int at = 2 + frame * 6;
      int width = data[at + 2];
      int height = data[at + 3];
      // getRGB fills work from workOffset, width values a row, so work needs width * height free
      // entries there.
      Strings.getImage(layer).getRGB(work, workOffset, width, data[at], data[at + 1], width, height);
      for (int row = 0; row < height; row++) {
         for (int column = 0; column < width; column++) {
            int pixel = work[workOffset + row * width + column];
            // Only fully transparent pixels are skipped; any other pixel is copied whole, without
            // blending.
            if (pixel >>> 24 != 0) {
               target[offset + row * scan + column] = pixel;
            }
         }
      }
   }

   /**
    * Fills a width x height image with copies of the frame, side by side from the top-left
    * corner. The image drawn into is target when it has that size, else a new one, which becomes
    * Canvas.scrollerImage.
    */
   public static void tileFrame(int layer, int frame, int width, int height, Image target) {
      if (target == null || target.getWidth() != width || target.getHeight() != height) {
         // A new image is stored in Canvas.scrollerImage; a passed target of the right size is
         // drawn into but not stored there.
         target = Canvas.scrollerImage = Image.createImage(width, height);
      }
      Graphics saved = Canvas.graphics;
      // drawLayer draws through Canvas.graphics, so it points at the target's Graphics until the
      // loop ends and is then restored.
      Canvas.graphics = target.getGraphics();
      short[] data = layers[layer];
      int at = 2 + frame * 6;
      for (int y = 0; y < height; y += data[at + 3]) {
         for (int x = 0; x < width; x += data[at + 2]) {
            // Adding the anchor cancels drawLayer's subtraction, so each copy's top-left lands on
            // the grid point; copies past the edge are clipped.
            drawLayer(layer, frame, x + data[at + 4], y + data[at + 5]);
         }
      }
      Canvas.graphics = saved;
   }

   /**
    * Advances the animation of the record at rec of GameState.currentShorts (animation at +5, step
    * at +6, ms spent in the step at rec + clock) by GameMain.frameMs and sets 0x4000 at +4 when
    * the step changes. A looping animation starts over after its last step; a one-shot one ends
    * there: +5 becomes -32768 and +6 its last frame, shown from then on. Returns false once the
    * record shows a static frame.
    */
   static boolean advance(int layer, int rec, boolean loop, int clock) {
      short[] mem = GameState.currentShorts;
      int anim = mem[rec + 5];
      if (anim == -32768) {
         return false;
      }
      short[] data = layers[layer];
      int start = data[2 + data[0] * 6 + anim];
      int count = data[start];
      int step = mem[rec + 6];
      // Time spent carries over between calls in the record's clock slot, so one long frame can
      // pass several steps.
      int time = mem[rec + clock] + GameMain.frameMs;
      int ms;
      // Steps of 100 ms, 30 already spent and frameMs 180 give 210: two steps pass and 10 ms
      // remain in the next.
      while (time >= (ms = data[start + 2 + step * 2])) {
         time -= ms;
         // The flag is set on every step passed; other bits of +4 are kept.
         mem[rec + 4] |= 0x4000;
         if (++step == count) {
            if (!loop) {
               mem[rec + 5] = -32768;
               // data[start + 2 * count - 1] is the frame of the last step.
               mem[rec + 6] = data[start + count * 2 - 1];
               return false;
            }
            // A looping animation wraps to step 0 and keeps subtracting, so leftover time counts
            // toward the new round.
            step = 0;
         }
      }
      mem[rec + 6] = (short)step;
      mem[rec + clock] = (short)time;
      return true;
   }
}
