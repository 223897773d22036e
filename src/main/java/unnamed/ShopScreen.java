/*
 * Holds only an empty setTick, so calling it does nothing.
 */
package unnamed;

public final class ShopScreen {


   public static void setTick(int a) {
   }
}
