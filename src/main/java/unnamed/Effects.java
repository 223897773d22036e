package unnamed;

public final class Effects {

   public static short[] buffer;
   public static Object cache;
   public static int offsetA;
   public static int offsetB;
   public static int stride;

   public static void apply() {
      throw new UnsupportedOperationException();
   }

   public static void beginEffects() {
      throw new UnsupportedOperationException();
   }

   public static void clearEffects() {
      throw new UnsupportedOperationException();
   }

   public static void draw() { throw new UnsupportedOperationException(); }

   public static void endEffects() {
      throw new UnsupportedOperationException();
   }

   public static void flash(int a, int b, int c, int d, int e, int f) {
      throw new UnsupportedOperationException();
   }

   public static void init() {
      throw new UnsupportedOperationException();
   }

   public static void load() {
      throw new UnsupportedOperationException();
   }

   public static int playEffect(int a, int b, int c, int d, int e, int f, int g) {
      throw new UnsupportedOperationException();
   }

   public static void playEffects() {
      throw new UnsupportedOperationException();
   }

   public static void prepare() {
      throw new UnsupportedOperationException();
   }

   public static void spawnEffect(int a, int b, int c, int d, int e, int f, int g, int h, int i, int j) {
      throw new UnsupportedOperationException();
   }

   public static void startEffects() {
      throw new UnsupportedOperationException();
   }

   public static void stopEffect(int a) {
      throw new UnsupportedOperationException();
   }

   public static void update() { throw new UnsupportedOperationException(); }
}
