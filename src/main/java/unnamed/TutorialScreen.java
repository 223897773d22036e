/*
 * Tick hook with an empty body; the value passed in is ignored.
 */
package unnamed;

public final class TutorialScreen {


   public static void setTick(int a) {
   }
}
