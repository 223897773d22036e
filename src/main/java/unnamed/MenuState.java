/*
 * Shares the page's choice between MenuScreen.update, which acts on keys, and the demo, which
 * writes Input.pressed itself. This way the demo's choice goes through the same key handling as
 * the player's.
 */
package unnamed;

/**
 * The choice on a page of MenuScreen: the rows offered, the row the cursor is on, the right row
 * and the rows struck out by wrong picks (a bit a row); and the demo's way of choosing.
 */
public final class MenuState {

   public static int answer;
   public static int count;
   public static int cursor;
   public static int struck;
   /** The key the demo holds (0 none) and the ms since its last step. */
   private static int key;
   private static int wait;

   /**
    * A tick of the demo's choice (SequencePlayer command 31): every 300 ms it lets go of the key
    * it holds, or holds the key that brings the cursor to the row wanted (right > 0: the right
    * row, else the first wrong row not struck out), fire once the cursor is on it. True once that
    * fire is let go: the choice is made.
    */
   public static boolean handleChoice(int right) {
      // Until 300 ms have gathered, the held key is written back each tick; MenuScreen's edge test
      // then acts on it only once.
      if ((wait += GameMain.frameMs) < 300) {
         // only the demo's key reaches the game while it chooses
         Input.pressed = key;
         return false;
      }
      wait = 0;
      if (key != 0) {
         boolean chosen = key == 16384;
         Input.pressed = key = 0;
         return chosen;
      }
      int row = answer;
      if (right == 0) {
         // The search starts at row 0 and passes over the answer and any struck rows: with answer
         // 0 and row 1 struck, the demo aims at row 2.
         for (row = 0; row == answer || (struck & 1 << row) != 0; row++) {
         }
      }
      // The demo makes one move per press: the key is let go on the next step, and the following
      // key is chosen from the new cursor position.
      Input.pressed = key = cursor == row ? 16384 : cursor < row ? 4096 : 1024;
      return false;
   }
}
