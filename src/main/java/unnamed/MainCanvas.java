package unnamed;

/** The base SoundPlayer extends; the stream helpers are Canvas's. */
public class MainCanvas extends Canvas {
}
