package unnamed;

import java.util.Random;

public final class Display2 {


   public static int getSelection() {
      throw new UnsupportedOperationException();
   }

   public static int nextRandom() {
      throw new UnsupportedOperationException();
   }

   public static void setPanel(int a, int b, int c) {
      throw new UnsupportedOperationException();
   }

   public static void setTick(int a) {
   }

   public static void showPanel(int a, int b) {
      throw new UnsupportedOperationException();
   }
}
