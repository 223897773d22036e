package unnamed;

public final class SlotList {

   /** Puts text textId (-32768 none) in menu row row. */
   public static void setSlot(int row, int textId) {
      GameState.markDirty(row);
      GameState.currentShorts[row + 5] = (short)textId;
   }
}
