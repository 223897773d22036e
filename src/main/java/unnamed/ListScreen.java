/*
 * Holds one tick hook whose body does nothing.
 */
package unnamed;

public final class ListScreen {


   public static void setTick(int a) {
   }
}
