package unnamed;

public final class MenuScreen {


   public static void buildScreen() {
      throw new UnsupportedOperationException();
   }

   public static void drawScreen() {
      throw new UnsupportedOperationException();
   }

   public static void openPage(int a) {
      throw new UnsupportedOperationException();
   }

   public static void setTick(int a) {
   }
}
