import java.io.File;

public class Sounds {

   public static void write(File data, File out) throws Exception {
   }
}
