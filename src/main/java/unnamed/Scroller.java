/*
 * Moves one menu band at a time. scrollTo records the band, its start and end y and the duration.
 * Each step works out word 23 from the time spent and passes the bounds to Canvas.setBounds.
 */
package unnamed;

/**
 * Slides the main menu's band, the kind-22 record GameMenu builds (+20/+21 its size, +22/+23 its
 * top left), up and down with the selected row. One band moves at a time.
 */
public final class Scroller {

   private static int band;
   private static int fromY;
   private static int toY;
   private static int time;
   private static int length;

   /**
    * Starts moving band so that it runs from x 12 to x, 4 pixels high, centred on y, in ms
    * milliseconds.
    */
   public static void scrollTo(int rec, int x, int y, int ms) {
      band = rec;
      // The width is x - 12, so a band whose left edge is at 12 ends at x.
      GameState.currentShorts[rec + 20] = (short)(x - 12);
      GameState.currentShorts[rec + 21] = 4;
      fromY = GameState.currentShorts[rec + 23];
      // Taking 2 off y centres the 4-pixel height on y.
      toY = y - 2;
      time = 0;
      length = ms;
   }

   /** Ends the move at once. */
   public static void finish() {
      step(length);
   }

   /** Moves the band on by ms milliseconds (each tick, from GameState.pollFrame). */
   static void step(int ms) {
      time = Math.min(time + ms, length);
      short[] m = GameState.currentShorts;
      // When time reaches length, toY is set directly, so a length of 0 never divides. Otherwise y
      // is interpolated: from 100 to 60 over 300 ms, 150 ms in gives 80.
      m[band + 23] = (short)(time == length ? toY : fromY + (toY - fromY) * time / length);
      Canvas.setBounds(m, band, m[band + 22], m[band + 23], m[band + 20], m[band + 21]);
   }
}
