package unnamed;

import java.io.IOException;

public final class PlayerScreen {


   public static void drawScreen() {
      throw new UnsupportedOperationException();
   }

   /**
    * Reads this game's section of /init.bin (a 16-bit length, then the table) into the current
    * bytes; [45] keeps the first free byte and [46] the first free short, as in the other tables.
    */
   public static void initScreen() throws IOException {
      GameState.currentShorts[45] = Canvas.decodeStep(GameState.currentBytes, 0, Canvas.readShort());
      GameState.currentShorts[46] = 54;
   }

   public static void selectItem(int a) {
      throw new UnsupportedOperationException();
   }

   public static void setTick(int a) {
   }

   /** One tick of the game (GameState.tickState, state 11). */
   public static void update() {
      throw new UnsupportedOperationException();
   }
}
