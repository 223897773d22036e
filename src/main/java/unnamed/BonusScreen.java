/*
 * Holds an empty setTick hook; whatever tick it is given changes nothing.
 */
package unnamed;

public final class BonusScreen {


   public static void setTick(int a) {
   }
}
