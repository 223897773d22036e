package unnamed;

public final class MapScreen {


   public static void initScreen() {
      throw new UnsupportedOperationException();
   }

   public static void loadMap(int a) {
      throw new UnsupportedOperationException();
   }

   public static void redraw() {
      throw new UnsupportedOperationException();
   }

   public static void setTick(int a) {
   }
}
