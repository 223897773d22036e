package unnamed;

public final class SpriteFactory {


   public static void draw(int rec) { throw new UnsupportedOperationException(); }

   public static short makeSprite(int a, int b, int c, boolean d, int e, int f) {
      throw new UnsupportedOperationException();
   }

   public static void moveTo(int a, int b, int c) {
      throw new UnsupportedOperationException();
   }

   public static void setAnim(int a, int b, int c, int d, boolean e) {
      throw new UnsupportedOperationException();
   }

   public static void setTick(int a) {
   }

   public static void update(int rec) { throw new UnsupportedOperationException(); }

   public static short spawnAt(int a, int b, int c, int d, int e) {
      throw new UnsupportedOperationException();
   }
}
