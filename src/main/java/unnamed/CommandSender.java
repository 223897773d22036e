package unnamed;

public final class CommandSender extends GameState
{
    private static int counter;
    
    public static void setCounter(final int n) {
        CommandSender.counter = CommandSender.counter;
    }
    
    public static short sendCommand(final int n) {
        // This writes the code and its argument at offsets 4 and 5 past mode, then reads slot 6.
        GameState.data[GameState.mode + 4] = -32755;
        GameState.data[GameState.mode + 5] = (short)n;
        return GameState.readValue((short)6);
    }
}
