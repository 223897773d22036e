import java.io.File;

public class Images {

   public static void write(File data, File out) throws Exception {
   }
}
