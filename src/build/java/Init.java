/*
 * Joins every file in data/init, each followed by a newline, and assembles the result into
 * init.bin. assemble works on any text; the name is used only in error messages. A stack of
 * enclosing buffers lets blocks nest.
 */
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * /init.bin: the files of data/init in name order (A-..., B-..., a section of the load steps
 * each, or a part of one), read as one list of numbers:
 *   12, -3, 0x1F   one byte (-128..255)
 *   w:300         a little-endian 16-bit value (Canvas.readShort)
 *   v:65536       a number as Canvas.readValue reads it
 *   { ... }       a block led by its 16-bit length in bytes
 *   # ...         a comment to the end of the line
 */
public class Init {

   public static void write(File data, File out) throws Exception {
      File[] parts = new File(data, "init").listFiles();
      // listFiles gives no set order, so sorting by path fixes the order in which the sections are
      // joined.
      Arrays.sort(parts);
      StringBuilder all = new StringBuilder();
      for (File part : parts) {
         all.append(new String(Files.readAllBytes(part.toPath()), StandardCharsets.UTF_8)).append('\n');
      }
      Out.save(new File(out, "init.bin"), assemble(all.toString(), "init"));
   }

   public static byte[] assemble(String text, String name) {
      Deque<Out> blocks = new ArrayDeque<Out>();
      Out out = new Out();
      int line = 1;
      for (String row : text.split("\n", -1)) {
         int hash = row.indexOf('#');
         // Comment text is cut off before splitting; an empty or comment-only row yields one empty
         // token, skipped below.
         for (String token : (hash < 0 ? row : row.substring(0, hash)).trim().split("\\s+")) {
            try {
               if (token.isEmpty()) {
                  continue;
               } else if (token.equals("{")) {
                  // The enclosing buffer is saved and a fresh one collects the block body.
                  blocks.push(out);
                  out = new Out();
               } else if (token.equals("}")) {
                  byte[] body = out.toByteArray();
                  out = blocks.pop();
                  // The length is the body's size in bytes, nested length prefixes included: { 1 2
                  // } gives 02 00 01 02.
                  out.s16(body.length).bytes(body);
               } else if (token.startsWith("w:")) {
                  out.s16(Integer.decode(token.substring(2)));
               } else if (token.startsWith("v:")) {
                  out.value(Integer.decode(token.substring(2)));
               } else {
                  // Integer.decode takes decimal, 0x hex and 0-led octal, so 010 is 8; u8 rejects
                  // values outside -128..255.
                  out.u8(Integer.decode(token));
               }
            } catch (RuntimeException e) {
               // Any bad number, out-of-range value or } without a { becomes one message with the
               // name, row and token.
               throw new IllegalArgumentException(name + ":" + line + ": " + token + ": " + e.getMessage());
            }
         }
         line++;
      }
      if (!blocks.isEmpty()) {
         throw new IllegalArgumentException(name + ": unclosed {");
      }
      return out.toByteArray();
   }
}
