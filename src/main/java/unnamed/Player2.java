package unnamed;

/** The figure of Which Way? (PlayerScreen). */
public final class Player2 {

   /** The digit key of the way the figure looks: 1-4 and 6-9 as they lie on the keypad. */
   public static int facing;
}
