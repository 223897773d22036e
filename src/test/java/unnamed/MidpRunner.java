package unnamed;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class the way the MIDP host loads the game: through MicroEmulator's MIDlet class
 * loader, which sends the game's getResourceAsStream calls to the MIDlet's class path.
 */
public class MidpRunner extends BlockJUnit4ClassRunner {

   public MidpRunner(Class<?> test) throws Exception {
      super(load(test));
   }

   private static Class<?> load(Class<?> test) throws Exception {
      MIDletClassLoader loader = new MIDletClassLoader(MidpRunner.class.getClassLoader()) {
         public boolean classLoadByParent(String name) {
            return super.classLoadByParent(name) || name.startsWith("org.junit.") || name.startsWith("org.microemu.")
               || name.startsWith(MidpRunner.class.getName());
         }
      };
      loader.addURL(test.getProtectionDomain().getCodeSource().getLocation());
      loader.addURL(GameMain.class.getProtectionDomain().getCodeSource().getLocation());
      MIDletResourceLoader.classLoader = loader;
      return loader.loadClass(test.getName());
   }
}
