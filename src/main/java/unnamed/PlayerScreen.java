package unnamed;

public final class PlayerScreen {


   public static void drawScreen() {
      throw new UnsupportedOperationException();
   }

   public static void initScreen() {
      throw new UnsupportedOperationException();
   }

   public static void selectItem(int a) {
      throw new UnsupportedOperationException();
   }

   public static void setTick(int a) {
   }
}
