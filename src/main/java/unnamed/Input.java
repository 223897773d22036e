/*
 * Holds the held-key bitmask; isDown is true when any bit of its mask is set, so one mask can
 * cover a key and its digit twin.
 */
package unnamed;

/**
 * The keys held down, one bit a key: digits 0-9 bits 0-9, up 1024, right 2048, down 4096,
 * left 8192, fire 16384, left soft key 32768, right soft key 65536, * 131072, # 262144.
 * GameCanvas sets and clears the bits; the game clears pressed to 0 to consume a press.
 */
public final class Input {

   public static int pressed;

   /** Touched at start-up only. */
   public static int[] keyMap;

   public static boolean isDown(int mask) {
      return (pressed & mask) != 0;
   }

   /** The lowest digit held, 0-9. */
   public static int lowestDigit() {
      int key = 0;
      // Stops at 9, so 9 comes back whenever digits 0-8 are all up, whether 9 is held or not.
      while (key < 9 && (pressed & 1 << key) == 0) {
         key++;
      }
      return key;
   }
}
