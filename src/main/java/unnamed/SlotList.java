/*
 * Writes text ids into menu row records, marking each row changed first.
 */
package unnamed;

public final class SlotList {

   /** Puts text textId (-32768 none) in the menu row whose node is node. */
   public static void setSlot(int node, int textId) {
      GameState.markDirty(node);
      GameState.currentShorts[node + 5] = (short)textId;
   }
}
