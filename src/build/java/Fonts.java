import java.io.File;

public class Fonts {

   public static void write(File data, File out) throws Exception {
   }
}
