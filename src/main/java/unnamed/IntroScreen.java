package unnamed;

public final class IntroScreen {


   public static void init() {
      throw new UnsupportedOperationException();
   }

   public static void reset(int a) {
   }
}
