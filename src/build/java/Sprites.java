import java.io.File;

public class Sprites {

   public static void write(File data, File out) throws Exception {
   }
}
