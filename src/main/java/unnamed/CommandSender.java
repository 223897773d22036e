package unnamed;

public final class CommandSender extends GameState
{
    private static int counter;
    
    public static void setCounter(final int n) {
        CommandSender.counter = CommandSender.counter;
    }
    
    public static short sendCommand(final int arg) {
        // This writes the code and its argument at offsets 4 and 5 past writePos, then adds the
        // six-short record and returns its handle.
        GameState.currentShorts[GameState.writePos + 4] = -32755;
        GameState.currentShorts[GameState.writePos + 5] = (short)arg;
        return GameState.makeHandle(6);
    }
}
