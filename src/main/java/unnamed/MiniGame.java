/*
 * Holds only an empty setTick, so calling it does nothing.
 */
package unnamed;

public final class MiniGame {


   public static void setTick(int a) {
   }
}
