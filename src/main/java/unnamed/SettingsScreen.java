package unnamed;

public final class SettingsScreen {


   public static void applySetting(int a) {
      throw new UnsupportedOperationException();
   }

   public static void drawScreen() {
      throw new UnsupportedOperationException();
   }

   public static void initScreen() {
      throw new UnsupportedOperationException();
   }

   public static void setTick(int a) {
   }
}
