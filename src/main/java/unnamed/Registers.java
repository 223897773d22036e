package unnamed;

/** The base TacticsScreen extends; the operations are GameState's. */
public class Registers extends GameState {
}
