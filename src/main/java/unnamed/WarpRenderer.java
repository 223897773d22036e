/*
 * Renders a rippling copy of the answer sprite. warpImage reads the source from a 64-pixel-wide
 * work area at index 4480 of pixels and writes a packed (width+10)×(height+10) image from index 0,
 * so width and height must be set first. Each output pixel is sampled at a point shifted by
 * lookupWave.
 */
package unnamed;

public final class WarpRenderer extends StageLoader {
   public static int width;
   public static int height;
   private static int warpSeed;
   public static int offsetX;
   public static int offsetY;

   public static void clearTick(int unused) {
      warpSeed = warpSeed;
   }

   /**
    * A 512-step wave: the 129 entries from waveStart cover steps 0..128, are mirrored for 128..255,
    * and negated when bit 256 is set.
    */
   public static int lookupWave(int angle) {
      // For example, angle 200 folds to 200 - 128 = 72 past the peak, giving entry 128 - 72 = 56.
      byte value = GameMain.buffer[0][waveStart + 128 - Math.abs((Math.abs(angle) & 255) - 128)];
      return (angle & 256) != 0 ? -value : value;
   }

   // coordinates are in 1/64 pixel units; the distortion fades out as elapsed grows
   public static void warpImage() {
      int columns = width + 10;
      int rows = height + 10;
      // Starting at -320, five pixels in 1/64 units, centres the sprite in its 10-pixel border.
      int y = -320;
      int target = 0;

      for(int row = 0; row < rows; ++row) {
         int x = -320;

         for(int column = 0; column < columns; ++column) {
            int duration = getStageValue(5) * 100;
            int strength;
            if (elapsed < duration) {
               // Strength falls linearly from 10 to 0; halfway through the duration it is 5.
               strength = 10 - 10 * elapsed / duration;
            } else {
               strength = 0;
            }

            int warpedY = y + strength * lookupWave((x - elapsed << 6) / 320);
            int warpedX = x + strength * lookupWave((y - elapsed << 6) / 448);
            // Adding 32 rounds to the nearest pixel before the shift.
            int sourceX = warpedX + 32 >> 6;
            int sourceY = warpedY + 32 >> 6;
            pixels[target] = sourceX >= 0 && sourceY >= 0 && sourceX < width && sourceY < height ? pixels[4480 + (sourceY << 6) + sourceX] : 0;
            x += 64;
            ++target;
         }

         y += 64;
      }

   }
}
