package unnamed;

public final class SlotList {


   public static void setSlot(int a, int b) {
      throw new UnsupportedOperationException();
   }
}
