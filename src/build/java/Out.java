/*
 * Extends ByteArrayOutputStream with chainable writers in the widths the game reads, checking
 * ranges before writing. pack lays a chunk list out in the pack layout, and save puts bytes on
 * disk.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/** A byte buffer written in the widths the game's readers take (see unnamed.Canvas). */
public class Out extends ByteArrayOutputStream {

   public Out u8(int value) {
      if (value < -128 || value > 255) {
         throw new IllegalArgumentException("not a byte: " + value);
      }
      // write keeps only the low eight bits, so -1 and 255 both give 0xFF.
      write(value);
      return this;
   }

   /** Little-endian 16 bits, as Canvas.readShort and the pack sizes read them. */
   public Out s16(int value) {
      if (value < -32768 || value > 65535) {
         throw new IllegalArgumentException("not 16 bits: " + value);
      }
      // Low byte first; -1 and 65535 both give FF FF.
      write(value);
      write(value >> 8);
      return this;
   }

   /** 7 bits a byte, low group first, top bit set on all but the last: Canvas.readValue. */
   public Out value(int value) {
      // 300 gives 0xAC (low group 44 with the top bit set), then 0x02; a negative value shifts
      // unsigned and takes five bytes.
      while ((value & ~127) != 0) {
         write(value & 127 | 128);
         value >>>= 7;
      }
      write(value);
      return this;
   }

   public Out bytes(byte[] data) {
      write(data, 0, data.length);
      return this;
   }

   /** GameMain.openResourceFile's pack: count, a skipped byte, 16-bit sizes, the chunks. */
   public static byte[] pack(List<byte[]> chunks) {
      Out out = new Out();
      // u8 caps a pack at 255 chunks, and s16 caps each chunk at 65535 bytes.
      out.u8(chunks.size()).u8(0);
      for (byte[] chunk : chunks) {
         out.s16(chunk.length);
      }
      for (byte[] chunk : chunks) {
         out.bytes(chunk);
      }
      return out.toByteArray();
   }

   public static void save(File file, byte[] data) throws IOException {
      // Missing parent directories are created before the file is written.
      file.getParentFile().mkdirs();
      try (FileOutputStream out = new FileOutputStream(file)) {
         out.write(data);
      }
   }
}
