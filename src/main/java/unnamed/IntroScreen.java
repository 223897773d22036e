/*
 * Hooks called during loading and reset; both bodies do nothing.
 */
package unnamed;

public final class IntroScreen {


   /** Load step 1: the loading screen itself is GameMain's state 1, so nothing is set up here. */
   public static void init() {
   }

   public static void reset(int a) {
   }
}
