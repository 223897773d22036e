package unnamed;

public final class Scroller {


   public static void finish() {
      throw new UnsupportedOperationException();
   }

   public static void scrollTo(int a, int b, int c, int d) {
      throw new UnsupportedOperationException();
   }
}
