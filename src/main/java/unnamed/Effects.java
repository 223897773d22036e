/*
 * take claims rows with a search that starts at searchRow and wraps around. spawnEffect and
 * playEffect fill the claimed rows, update advances them by GameMain.frameMs, and draw paints each
 * particle as a square. Emitters feed particles back in through spawnEffect during update. buffer,
 * firstRow and stride must be set before any other call. beginEffects, playEffects and prepare
 * free every row, while apply, startEffects and endEffects only move the search back to the first
 * row.
 */
package unnamed;

/**
 * Particle effects, kept in rows of stride shorts in buffer from firstRow on (GameMain step 12:
 * the 1616-short tileBuffer, 101 rows of 16). Words of a row:
 *   0 0 free, 1 particle, 2 emitter     1 ms left (an emitter's below 0: until stopEffect)
 *   2 kind (its colour)                 3, 4 particle x, y in 1/64 pixel; emitter area w, h
 *   5, 6 particle velocity in 1/64 pixel per 16 ms; emitter: particles' life, fall velocity
 *   7 particle size in pixels           8 growth in pixels per 100 ms   9 gravity per 16 ms
 *   10 particle life                    11 emitter: ms to its next particle
 * searchRow is the row where the search for a free row starts. The group argument of the callers
 * (the CommandSender layer 0, 1, 1235 or 1236) is not kept: every effect is drawn over the list.
 */
public final class Effects {

   /**
    * Indexed by the row's kind, so kinds run from 0 to 9.
    */
   private static final int[] COLOURS = {0xFFFFFF, 0xFF4040, 0xFFE040, 0x40FF40, 0x40C0FF, 0xFF80FF, 0xFFA020, 0xF0F8FF, 0x80FF80, 0xFFFF80};

   public static short[] buffer;
   public static Object cache;
   public static int firstRow;
   public static int searchRow;
   public static int stride;

   public static void apply() {
      searchRow = firstRow;
   }

   public static void beginEffects() {
      clearEffects();
   }

   /** Frees every row. */
   public static void clearEffects() {
      // Only whole rows are visited. Example: 1616 shorts with stride 16 and firstRow 0 give 101
      // rows, with no short left over.
      for (int row = firstRow; row + stride <= buffer.length; row += stride) {
         buffer[row] = 0;
      }
   }

   public static void endEffects() {
      searchRow = firstRow;
   }

   /** count particles of kind flying apart from x, y (pixels) for life ms. */
   public static void flash(int kind, int group, int x, int y, int count, int life) {
      while (count-- > 0) {
         // Each particle gets a velocity of -48..47 per axis, up to 0.75 pixel per 16 ms (about 47
         // pixels a second), with a size of 4 and no growth or gravity.
         spawnEffect(kind, life, group, x << 6, y << 6, Canvas.effectsRng.nextInt(96) - 48, Canvas.effectsRng.nextInt(96) - 48, 4, 0, 0);
      }
   }

   public static void init() {
      clearEffects();
      searchRow = firstRow;
   }

   /** The kinds are fixed in COLOURS: nothing is read from /init.bin. */
   public static void load() {
   }

   /**
    * Starts an emitter for duration ms (below 0: until stopEffect): every 50 ms a particle of kind
    * at a random point of the area 0..width, 0..height, living life ms and falling speed >> 4
    * (1/64 pixel per 16 ms: 800 is about 50 pixels a second). Returns its id for stopEffect, or -1
    * when every row is taken.
    */
   public static int playEffect(int kind, int duration, int group, int width, int height, int life, int speed) {
      // The id returned is the row's offset, which stopEffect clears directly. A negative duration
      // is never counted down by update.
      int row = take(2, duration, kind);
      if (row >= 0) {
         buffer[row + 3] = (short)width;
         buffer[row + 4] = (short)height;
         buffer[row + 5] = (short)life;
         buffer[row + 6] = (short)(speed >> 4);
         // A 0 here makes the first update after the start emit a particle at once.
         buffer[row + 11] = 0;
      }
      return row;
   }

   public static void playEffects() {
      clearEffects();
   }

   public static void prepare() {
      clearEffects();
   }

   /**
    * One particle of kind for life ms at x, y, moving vx, vy (1/64 pixel, per 16 ms), size pixels
    * large and growing growth pixels per 100 ms, its vy gaining gravity per 16 ms.
    */
   public static void spawnEffect(int kind, int life, int group, int x, int y, int vx, int vy, int size, int growth, int gravity) {
      int row = take(1, life, kind);
      if (row >= 0) {
         buffer[row + 3] = (short)x;
         buffer[row + 4] = (short)y;
         buffer[row + 5] = (short)vx;
         buffer[row + 6] = (short)vy;
         buffer[row + 7] = (short)size;
         buffer[row + 8] = (short)growth;
         buffer[row + 9] = (short)gravity;
         buffer[row + 10] = (short)life;
      }
   }

   public static void startEffects() {
      searchRow = firstRow;
   }

   public static void stopEffect(int id) {
      // id must be an offset that playEffect returned, not its -1.
      buffer[id] = 0;
   }

   /** Moves the particles, runs the emitters and frees what has run out; once a tick. */
   public static void update() {
      int ticks = GameMain.frameMs;
      short[] b = buffer;
      for (int row = firstRow; row + stride <= b.length; row += stride) {
         // Rows with ms at 0 or above count down and are freed once they reach 0 or less. Emitters
         // with a negative ms skip the countdown. Example: 100 ms at 16 ms ticks goes 84, 68, ...
         // 4, -12 and is freed on the seventh tick.
         if (b[row] == 0 || b[row + 1] >= 0 && (b[row + 1] = (short)(b[row + 1] - ticks)) <= 0) {
            b[row] = 0;
         } else if (b[row] == 2) {
            if ((b[row + 11] = (short)(b[row + 11] - ticks)) <= 0) {
               // A reset to 50 rather than a carry-over means at most one particle per tick, even
               // when a tick is longer than 50 ms.
               b[row + 11] = 50;
               spawnEffect(b[row + 2], b[row + 5], 0, Canvas.effectsRng.nextInt(b[row + 3] + 1) << 6, Canvas.effectsRng.nextInt(b[row + 4] + 1) << 6, Canvas.effectsRng.nextInt(32) - 16, b[row + 6], 3, 0, 0);
            }
         } else {
            // Velocities are per 16 ms, hence * ticks >> 4. Example: vx 48 over a 16 ms tick moves
            // 48/64 = 0.75 pixel. Gravity changes vy only after the move, so it acts from the next
            // tick.
            b[row + 3] += b[row + 5] * ticks >> 4;
            b[row + 4] += b[row + 6] * ticks >> 4;
            b[row + 6] += b[row + 9] * ticks >> 4;
         }
      }
   }

   /** Draws the particles on Canvas.graphics, after the list. */
   public static void draw() {
      short[] b = buffer;
      for (int row = firstRow; row + stride <= b.length; row += stride) {
         if (b[row] == 1) {
            // life minus the ms left is the particle's age. Example: size 4, growth 10, life 500
            // and 300 ms left give 4 + 10 * 200 / 100 = 24 pixels.
            int size = b[row + 7] + b[row + 8] * (b[row + 10] - b[row + 1]) / 100;
            Canvas.graphics.setColor(COLOURS[b[row + 2]]);
            // The square is centred on the particle's position, converted from 1/64 pixel to
            // pixels.
            Canvas.graphics.fillRect((b[row + 3] >> 6) - (size >> 1), (b[row + 4] >> 6) - (size >> 1), size, size);
         }
      }
   }

   /** Takes a free row for an effect of type 1 or 2 lasting ms, or returns -1 if none is free. */
   private static int take(int type, int ms, int kind) {
      int rows = (buffer.length - firstRow) / stride;
      for (int i = 0; i < rows; i++) {
         // The search starts at searchRow and wraps past the last row. A searchRow just past the
         // end also wraps to firstRow.
         int row = firstRow + (searchRow - firstRow + i * stride) % (rows * stride);
         if (buffer[row] == 0) {
            // The next search starts after the row just taken, so new effects spread over the
            // rows.
            searchRow = row + stride;
            buffer[row] = (short)type;
            buffer[row + 1] = (short)ms;
            buffer[row + 2] = (short)kind;
            return row;
         }
      }
      return -1;
   }
}
