/*
 * Creates OUT_DIR, then runs every writer in turn: args[0] is the data directory, args[1] the
 * output. The first exception stops the whole build.
 */
import java.io.File;

/**
 * Makes the game's resource files from the readable sources in src/main/data. The Maven build
 * runs it before the resources are copied: Generate DATA_DIR OUT_DIR.
 */
public class Generate {

   public static void main(String[] args) throws Exception {
      File data = new File(args[0]);
      File out = new File(args[1]);
      out.mkdirs();
      Texts.write(data, out);
      Fonts.write(data, out);
      Sprites.write(data, out);
      Images.write(data, out);
      Sounds.write(data, out);
      Init.write(data, out);
      Lights.write(data, out);
   }
}
