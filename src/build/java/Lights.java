import java.io.File;

public class Lights {

   public static void write(File data, File out) throws Exception {
   }
}
