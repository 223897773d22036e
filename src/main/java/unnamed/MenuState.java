package unnamed;

public final class MenuState {


   public static boolean handleChoice(int a) {
      throw new UnsupportedOperationException();
   }
}
