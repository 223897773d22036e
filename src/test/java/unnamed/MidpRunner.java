/*
 * Sets up a windowless MicroEmulator device once per JVM. For every test class it then builds a
 * new MIDlet class loader holding the test and game classes, so each class runs on its own copy of
 * the game's static state. JUnit, MicroEmulator and the runner stay with the parent loader and are
 * shared. The record store manager is replaced for each class, so saved progress does not carry
 * over between classes.
 */
package unnamed;

import java.io.InputStream;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs a test class the way the MIDP host loads the game: through MicroEmulator's MIDlet class
 * loader, which sends the game's getResourceAsStream calls to the MIDlet's class path, on
 * MicroEmulator's default device without a window (lcdui images and canvases need one) and with
 * an in-memory record store.
 */
public class MidpRunner extends BlockJUnit4ClassRunner {

   static {
      // The static block runs once, before any test class is loaded, and installs the device and
      // the emulator for the whole JVM.
      J2SEDevice device = new J2SEDevice();
      EmulatorContext context = new EmulatorContext() {
         DisplayComponent component = new NoUiDisplayComponent();
         InputMethod input = new J2SEInputMethod();
         DeviceDisplay display = new J2SEDeviceDisplay(this);
         FontManager fonts = new J2SEFontManager();

         public DisplayComponent getDisplayComponent() { return component; }
         public InputMethod getDeviceInputMethod() { return input; }
         public DeviceDisplay getDeviceDisplay() { return display; }
         public FontManager getDeviceFontManager() { return fonts; }
         // Resource and platform requests through the context are answered with null and false.
         public InputStream getResourceAsStream(String name) { return null; }
         public boolean platformRequest(String url) { return false; }
      };
      device.init(context);
      DeviceFactory.setDevice(device);
      MIDletBridge.setMicroEmulator(new Common(context));
   }

   public MidpRunner(Class<?> test) throws Exception {
      super(load(test));
   }

   private static Class<?> load(Class<?> test) throws Exception {
      MIDletClassLoader loader = new MIDletClassLoader(MidpRunner.class.getClassLoader()) {
         // Besides what MIDletClassLoader already delegates, JUnit, MicroEmulator and this runner
         // come from the parent, so JUnit's annotations and the emulator's singletons match across
         // loaders; the game and test classes are defined again.
         public boolean classLoadByParent(String name) {
            return super.classLoadByParent(name) || name.startsWith("org.junit.") || name.startsWith("org.microemu.")
               || name.startsWith(MidpRunner.class.getName());
         }
      };
      // Both the test's and the game's class-path roots are added; they may be the same place.
      loader.addURL(test.getProtectionDomain().getCodeSource().getLocation());
      loader.addURL(GameMain.class.getProtectionDomain().getCodeSource().getLocation());
      // Replaced for each test class, so the game classes loaded next read their resources through
      // this loader.
      MIDletResourceLoader.classLoader = loader;
      // each test class starts as a new player, with a record store of its own
      ((Common)MIDletBridge.getMicroEmulator()).setRecordStoreManager(new MemoryRecordStoreManager());
      // Returns the loader's copy of the test class, which BlockJUnit4ClassRunner then creates and
      // runs.
      return loader.loadClass(test.getName());
   }
}
