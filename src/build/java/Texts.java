import java.io.File;

public class Texts {

   public static void write(File data, File out) throws Exception {
   }
}
