/*
 * Reads the languages, then each language's texts, and checks that all of them use the first
 * language's ids. Each language's texts are split into two banks of an index chunk and a byte
 * chunk. chunks thus holds four entries per language, in languages.txt order, and base.bin gets
 * the codes and names.
 */
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * /base.bin and /strings.bin from data/text: languages.txt lists the languages (code and name,
 * one a line, in menu order), CODE.txt holds that language's texts, one a line: the id, a space
 * and the text, '|' breaking the line; a text in double quotes keeps its edge spaces. Lines that
 * start with # are comments. Every language has the same ids.
 *
 * /base.bin is one chunk: u8 count, per language u8 length + code, u8 length + Latin-1 name.
 * /strings.bin has four chunks per language, two banks of two parts (unnamed.Geometry.loadBanks):
 * the ids below half the top id, then the rest. Part A: s16 first id, then a u16 end offset per
 * id; part B: the texts' Latin-1 bytes back to back (an id without a text is empty).
 */
public class Texts {

   public static void write(File data, File out) throws Exception {
      File dir = new File(data, "text");
      Out base = new Out();
      List<String[]> languages = languages(dir);
      base.u8(languages.size());
      List<byte[]> chunks = new ArrayList<byte[]>();
      TreeMap<Integer, String> first = null;
      for (String[] language : languages) {
         // Codes are ASCII and names Latin-1; a character above 255 or a length over 255 stops the
         // build.
         byte[] code = language[0].getBytes(StandardCharsets.US_ASCII);
         byte[] name = latin1(language[1]);
         base.u8(code.length).bytes(code).u8(name.length).bytes(name);
         TreeMap<Integer, String> texts = texts(new File(dir, language[0] + ".txt"));
         if (first == null) {
            first = texts;
         } else if (!first.keySet().equals(texts.keySet())) {
            throw new IllegalArgumentException(language[0] + ".txt: other ids than " + languages.get(0)[0] + ".txt");
         }
         // The split is half of the top id plus one: ids 0..9 give end 10, banks 0..4 and 5..9. An
         // empty text file fails at lastKey.
         int end = texts.lastKey() + 1;
         bank(texts, 0, end / 2, chunks);
         bank(texts, end / 2, end, chunks);
      }
      List<byte[]> baseChunks = new ArrayList<byte[]>();
      baseChunks.add(base.toByteArray());
      Out.save(new File(out, "base.bin"), Out.pack(baseChunks));
      Out.save(new File(out, "strings.bin"), Out.pack(chunks));
   }

   private static void bank(TreeMap<Integer, String> texts, int from, int to, List<byte[]> chunks) {
      // Part A starts with from, then the running byte count after each id. Texts "ab", "" and "c"
      // give offsets 2, 2, 3, so each text runs from the previous offset (0 for the first) to its
      // own.
      Out index = new Out().s16(from);
      Out bytes = new Out();
      for (int id = from; id < to; id++) {
         bytes.bytes(latin1(texts.getOrDefault(id, "")));
         index.s16(bytes.size());
      }
      chunks.add(index.toByteArray());
      chunks.add(bytes.toByteArray());
   }

   /** Code and name of each language, in order. */
   public static List<String[]> languages(File dir) throws Exception {
      List<String[]> languages = new ArrayList<String[]>();
      for (String line : Files.readAllLines(new File(dir, "languages.txt").toPath(), StandardCharsets.UTF_8)) {
         if (!line.isEmpty() && !line.startsWith("#")) {
            // Splits at the first space only, so the name keeps its inner spaces; a line without a
            // space has no name and fails when the name is read.
            languages.add(line.split(" ", 2));
         }
      }
      return languages;
   }

   public static TreeMap<Integer, String> texts(File file) throws Exception {
      TreeMap<Integer, String> texts = new TreeMap<Integer, String>();
      for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
         if (line.isEmpty() || line.startsWith("#")) {
            continue;
         }
         String[] parts = line.split(" ", 2);
         // A line with only an id gives an empty text.
         String text = parts.length < 2 ? "" : parts[1];
         // Only a text longer than one character that both starts and ends with a quote loses its
         // quotes, so a pair of quotes becomes empty; '|' is kept as it is.
         if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
            text = text.substring(1, text.length() - 1);
         }
         // Integer.valueOf rejects a non-numeric id, and a repeated id stops the build.
         if (texts.put(Integer.valueOf(parts[0]), text) != null) {
            throw new IllegalArgumentException(file.getName() + ": id " + parts[0] + " twice");
         }
      }
      return texts;
   }

   private static byte[] latin1(String text) {
      for (char c : text.toCharArray()) {
         if (c > 255) {
            throw new IllegalArgumentException("not Latin-1: " + c + " in " + text);
         }
      }
      return text.getBytes(StandardCharsets.ISO_8859_1);
   }
}
