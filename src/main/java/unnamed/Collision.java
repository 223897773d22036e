package unnamed;

public final class Collision {


   public static short pickSprite(int a, int b, int c) {
      throw new UnsupportedOperationException();
   }

   public static void setTick(int a) {
   }
}
