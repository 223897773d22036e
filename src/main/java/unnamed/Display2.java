/*
 * The panel state is shared across calls. setPanel paints onto the backdrop through screenGraphics
 * and adds a kind-26 record. showScreen then paints the figures and records which ones are
 * offered. showPanel adds two mark sprites and stores the first one's handle in the record's +5,
 * and from then on step moves the marks with the keys.
 */
package unnamed;

/**
 * A titled panel with soft keys (setPanel), on it the three figures (showScreen) or a choice of
 * them (showPanel): layer-12 frames 59..61 with their names 136..138, picked with left and right.
 */
public final class Display2 {

   /** The figures the last showScreen shows (bit i: figure i), 0 on a plain panel. */
   private static int offered;
   private static int selection;

   /** The figure picked on the panel shown. */
   public static int getSelection() {
      return selection;
   }

   /** One of the figures the last showScreen shows, at random (Canvas.rng). */
   public static int randomFigure() {
      int pick;
      // Needs at least one figure offered: it redraws from rng until the pick's bit is set. For
      // example, offered 0b101 accepts only 0 or 2.
      while ((offered >> (pick = Canvas.nextRandom(3)) & 1) == 0) {
      }
      return pick;
   }

   /**
    * Paints a panel on the backdrop, for the caller to paint on: the menu backdrop, the title
    * textId at its top (-32768: none) and the soft-key bar with the labels left and right (layer-12
    * frames). Its one record at writePos (kind 26, 6 words: +5 the first of the choice's two marks)
    * offers no choice.
    */
   public static void setPanel(int textId, int left, int right) {
      Canvas.graphics = GameState.screenGraphics;
      Background.drawLayer(12, 33, 160, 120);
      if (textId != -32768) {
         TextPrinter.selectFont(2);
         TextPrinter.drawText(textId, 10, 12, 300, 1, TextPrinter.lineHeight);
      }
      Background.drawLayer(12, 16, 160, 240);
      Background.drawLayer(12, left, 17, 232);
      Background.drawLayer(12, right, 303, 232);
      Canvas.graphics = null;
      // -32742 is 0x801A: kind 26 with the top bit set. +5 at 0 makes step ignore the keys until
      // showPanel stores the marks.
      GameState.currentShorts[GameState.writePos + 4] = -32742;
      GameState.currentShorts[GameState.writePos + 5] = 0;
      GameState.makeHandle(6);
      offered = 0;
   }

   /** Advances choice record rec a tick: left and right move the pick and its marks over the figures offered. */
   static void step(int rec) {
      // 10320 = 8192 (left) + 2048 (right) + 64 (key 6) + 16 (key 4). Left or 4 steps by 2 mod 3,
      // which is one figure back.
      if (GameState.currentShorts[rec + 5] != 0 && Input.isDown(10320)) {
         int way = Input.isDown(8208) ? 2 : 1;
         do {
            // Example: offered 0b011, selection 1, left pressed gives (1 + 2) % 3 = 0, which is
            // offered, so the loop stops.
            selection = (selection + way) % 3;
         } while ((offered >> selection & 1) == 0);
         // Clearing every pressed bit makes a held key move the pick only once.
         Input.pressed = 0;
         mark(GameState.currentShorts[rec + 5]);
      }
   }

   private static void mark(int rec) {
      // The figure is drawn at 70 + 90 * selection, so the two marks sit 39 pixels to its left and
      // right.
      SpriteFactory.moveTo(rec, 31 + 90 * selection, 130);
      SpriteFactory.moveTo(rec + 12, 109 + 90 * selection, 130);
   }

   public static void setTick(int a) {
   }

   /** A panel titled textId (soft keys select and back) showing the figures of mask. */
   public static void showScreen(int mask, int textId) {
      setPanel(textId, 88, 90);
      Canvas.graphics = GameState.screenGraphics;
      TextPrinter.selectFont(1);
      // Counting down from 2 leaves selection at the lowest offered figure.
      for (int i = 2; i >= 0; i--) {
         if ((mask >> i & 1) != 0) {
            Background.drawLayer(12, 59 + i, 70 + 90 * i, 130);
            TextPrinter.drawText(136 + i, 25 + 90 * i, 170, 90, 1, TextPrinter.lineHeight);
            selection = i;
         }
      }
      Canvas.graphics = null;
      offered = mask;
   }

   /** showScreen offering the figures of mask as a choice, the first of them picked. */
   public static void showPanel(int mask, int textId) {
      showScreen(mask, textId);
      // No record is added between setPanel and here, so the panel's 6-word record ends at
      // writePos.
      int rec = GameState.writePos - 6;
      GameState.currentShorts[rec + 5] = SpriteFactory.makeSprite(12, 1, 0, false, 0, 0);
      // mark reaches this second sprite at the first one's handle + 12, so it must follow the
      // first directly.
      SpriteFactory.makeSprite(12, 2, 0, false, 0, 0);
      mark(GameState.currentShorts[rec + 5]);
   }
}
