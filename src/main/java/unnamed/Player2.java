package unnamed;

public final class Player2 {

   public static int facing;
}
