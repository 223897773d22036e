package unnamed;

public final class BitUtil {

   public static int bitPos;
   public static byte[] bitTable;
   public static int[] counts;
   public static long elapsed;
   public static int losses;
   public static int timeLeft;
   public static int wins;

   public static void clear() {
      throw new UnsupportedOperationException();
   }

   public static void init() {
      throw new UnsupportedOperationException();
   }

   public static void nextBits() {
      throw new UnsupportedOperationException();
   }

   public static int readField(int a, int b) {
      throw new UnsupportedOperationException();
   }

   public static int readValue(int a, int b) {
      throw new UnsupportedOperationException();
   }

   public static void resetBits(int a) {
   }

   public static void saveProgress() {
      throw new UnsupportedOperationException();
   }

   public static void setBits(int a, int b, int c) {
      throw new UnsupportedOperationException();
   }

   public static void unlockLevel(int a) {
      throw new UnsupportedOperationException();
   }
}
