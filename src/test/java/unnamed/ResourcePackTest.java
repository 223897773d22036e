/*
 * Tests the chunked resource pack reader on a small pack of three chunks, written to the class
 * output directory so that "/pack.bin" opens. The pack is read two ways: preloaded, where every
 * chunk is filled at open, or lazily, where the private readResourceChunk skips to one chunk and
 * caches it for getResourceChunk. A missing file makes the open return -1.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpRunner.class)
public class ResourcePackTest {

   /** Writes a pack as GameMain lays it out: count, a skipped byte, little-endian sizes, data. */
   private static void writePack(String name, byte[] pack) throws Exception {
      File dir = new File("target/test-classes");
      try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
         out.write(pack);
      }
   }

   /**
    * Three chunks, then the skipped byte 99, then little-endian sizes 2, 0 and 0x2C + 1 * 256 =
    * 300, then chunk 0's two bytes; chunk 2's data is appended by pack().
    */
   private static final byte[] PACK = {
      3, 99,
      2, 0,  0, 0,  (byte)0x2C, 1,
      10, 11,
   };

   private static byte[] pack() {
      // The third chunk is 300 bytes, so its size needs the high byte.
      byte[] pack = new byte[PACK.length + 300];
      System.arraycopy(PACK, 0, pack, 0, PACK.length);
      for (int i = 0; i < 300; i++) {
         // The cast wraps, so the last byte is (byte) 299, which the tests compare against.
         pack[PACK.length + i] = (byte)i;
      }
      return pack;
   }

   @Test
   public void preloadReadsEveryChunkAndLeavesEmptyOnesNull() throws Exception {
      writePack("pack.bin", pack());
      assertEquals(0, GameMain.openResourceFile("/pack.bin", true));
      assertArrayEquals(new byte[] {10, 11}, GameMain.getResourceChunk(0));
      // A zero-size chunk is left null when preloading, while a lazy read of it yields an empty
      // array.
      assertNull(GameMain.getResourceChunk(1));
      byte[] last = GameMain.getResourceChunk(2);
      assertEquals(300, last.length);
      assertEquals((byte)299, last[299]);
   }

   @Test
   public void lazyReadSkipsToTheChunkAndCachesIt() throws Exception {
      writePack("pack.bin", pack());
      assertEquals(0, GameMain.openResourceFile("/pack.bin", false));
      assertNull(GameMain.getResourceChunk(2));
      Method read = GameMain.class.getDeclaredMethod("readResourceChunk", int.class);
      read.setAccessible(true);
      // The lazy open left chunk 2 null; this read fills it, and the assertSame below shows the
      // cache now holds the same array.
      byte[] last = (byte[])read.invoke(null, 2);
      assertEquals(300, last.length);
      assertEquals((byte)0, last[0]);
      assertSame(last, GameMain.getResourceChunk(2));
      assertEquals(0, ((byte[])read.invoke(null, 1)).length);
   }

   @Test
   public void missingFileFails() {
      assertEquals(-1, GameMain.openResourceFile("/no-such.bin", true));
   }
}
