package unnamed;

import java.util.Random;

public final class Display2 {

   private static int picks;

   public static int getSelection() {
      throw new UnsupportedOperationException();
   }

   /** One of the characters showPanel shows, at random. */
   public static int nextRandom() {
      int pick;
      do {
         pick = Canvas.nextRandom(3);
      } while ((picks & 1 << pick) == 0);
      return pick;
   }

   public static void setPanel(int a, int b, int c) {
      throw new UnsupportedOperationException();
   }

   public static void setTick(int a) {
   }

   /**
    * Builds a screen from writePos: text textId on the text panel, under it the characters
    * (layer-12 frames 59 + pick) whose bit is set in mask, and the soft keys OK and back.
    */
   public static void showPanel(int mask, int textId) {
      picks = mask;
      Canvas.graphics = GameState.screenGraphics;
      GameState.drawBackground();
      Background.drawLayer(12, 58, 160, 120);
      TextPrinter.selectFont(1);
      TextPrinter.drawText(textId, 40, 30, 240, 1, TextPrinter.fontIndex);
      for (int pick = 0; pick < 3; pick++) {
         if ((mask & 1 << pick) != 0) {
            Background.drawLayer(12, 59 + pick, 90 + 70 * pick, 150);
         }
      }
      Canvas.graphics = null;
      GameState.beginFrame();
      BoardLogic.buildPanel(89, 90);
   }
}
