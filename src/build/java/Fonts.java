/*
 * Reads the glyph bitmaps, stops the build if any language name or text uses a character without a
 * glyph, then renders three sizes. Each size gets a metrics chunk, a paletted image and two spare
 * palettes. The glyph map keeps file order, so the metrics entries and the glyphs' left-to-right
 * places in the image always line up. Each glyph gets one spacing column per scale step beyond its
 * bitmap width. The shadow, drawn one pixel right and down, uses that room. The twelve chunks are
 * packed in index order.
 */
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * /fonts.bin: the glyphs of data/text/font.txt as the three fonts GameMain's load step 13 takes.
 * Chunks 0, 1, 2 are the metrics of fonts 0, 2 and 1 (unnamed.Geometry.createFont: u8 line
 * height, u8 count, count times u8 character code and u8 width, the glyphs side by side in the
 * image in that order); chunks 3, 6, 9 their glyph images, PNGs with a three-colour palette
 * (clear, ink, shadow) right after IHDR; chunks 4, 5, 7, 8, 10, 11 whole PLTE chunks that
 * unnamed.Strings.loadFontVariant puts in place of the image's own for a colour variant.
 * Every character of the texts must have a glyph.
 */
public class Fonts {

   /** Per metrics chunk 0, 1, 2: scale, line height. */
   private static final int[][] FONTS = {{1, 12}, {2, 20}, {1, 12}};

   /** Ink colour per chunk 3..11: images 24, 20, 21 (font 0), 25, 23, 18 (font 2), 26, 27, 22 (font 1). */
   private static final int[] INK = {
      0xFFFFFF, 0xFFE040, 0xB0B0B0,
      0xFFFFFF, 0xFFE040, 0xA0D0FF,
      0xFFFFFF, 0xFFA040, 0x80FF80,
   };

   public static void write(File data, File out) throws Exception {
      Map<Character, String[]> glyphs = glyphs(new File(data, "text/font.txt"));
      File dir = new File(data, "text");
      // All checks run before any chunk is built, so a missing character stops the build with the
      // text that holds it and writes nothing.
      for (String[] language : Texts.languages(dir)) {
         check(glyphs, language[1]);
         for (String text : Texts.texts(new File(dir, language[0] + ".txt")).values()) {
            check(glyphs, text);
         }
      }
      byte[][] chunks = new byte[12][];
      for (int font = 0; font < 3; font++) {
         int scale = FONTS[font][0];
         Out metrics = new Out().u8(FONTS[font][1]).u8(glyphs.size());
         int width = 0;
         for (Map.Entry<Character, String[]> glyph : glyphs.entrySet()) {
            // Advance width is the bitmap width plus one spacing column, times scale: a 5-wide
            // glyph gets 6 at scale 1 and 12 at scale 2.
            int w = (glyph.getValue()[0].length() + 1) * scale;
            metrics.u8(glyph.getKey()).u8(w);
            width += w;
         }
         // Nine scaled rows plus one row for the shadow: 10 pixels at scale 1, 19 at scale 2.
         int height = 9 * scale + 1;
         byte[] pixels = new byte[width * height];
         int x = 0;
         for (String[] rows : glyphs.values()) {
            for (int row = 0; row < rows.length; row++) {
               for (int column = 0; column < rows[row].length(); column++) {
                  if (rows[row].charAt(column) == '#') {
                     for (int i = 0; i < scale * scale; i++) {
                        // Each '#' becomes a scale x scale block: i / scale picks the sub-row, i %
                        // scale the sub-column, both offset from the glyph's start x.
                        int at = (row * scale + i / scale) * width + x + column * scale + i % scale;
                        pixels[at] = 1;
                        // Shadow index 2 goes one pixel down and right and never covers ink
                        // already set; ink set later always overwrites a shadow.
                        if (pixels[at + width + 1] == 0) {
                           pixels[at + width + 1] = 2;
                        }
                     }
                  }
               }
            }
            // Steps by the same width written to the metrics, so each glyph's image position is
            // the sum of the widths before it.
            x += (rows[0].length() + 1) * scale;
         }
         chunks[font] = metrics.toByteArray();
         // The image carries the first ink of the font's triple; the other two inks are whole PLTE
         // chunks, swapped in for a colour variant.
         chunks[3 + 3 * font] = png(width, height, pixels, palette(INK[3 * font]));
         chunks[4 + 3 * font] = palette(INK[3 * font + 1]);
         chunks[5 + 3 * font] = palette(INK[3 * font + 2]);
      }
      List<byte[]> list = new ArrayList<byte[]>();
      for (byte[] chunk : chunks) {
         list.add(chunk);
      }
      Out.save(new File(out, "fonts.bin"), Out.pack(list));
   }

   private static Map<Character, String[]> glyphs(File file) throws Exception {
      Map<Character, String[]> glyphs = new LinkedHashMap<Character, String[]>();
      for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
         // Blank lines and lines starting with # are skipped.
         if (line.startsWith("#") || line.isEmpty()) {
            continue;
         }
         String[] parts = line.split(" ");
         // A one-character first field is the character itself; longer fields are decimal codes.
         // Space (a split delimiter) and '#' (a comment start) can only be given as codes, e.g. 32
         // and 35.
         char c = parts[0].length() == 1 ? parts[0].charAt(0) : (char)Integer.parseInt(parts[0]);
         String[] rows = new String[parts.length - 1];
         System.arraycopy(parts, 1, rows, 0, rows.length);
         for (String row : rows) {
            // Every row must match the first row's width. A repeated character replaces the
            // earlier rows but keeps the earlier place in the map.
            if (row.length() != rows[0].length()) {
               throw new IllegalArgumentException("font.txt: rows of " + c + " differ in width");
            }
         }
         glyphs.put(c, rows);
      }
      return glyphs;
   }

   private static void check(Map<Character, String[]> glyphs, String text) {
      for (char c : text.toCharArray()) {
         if (!glyphs.containsKey(c)) {
            throw new IllegalArgumentException("no glyph for '" + c + "' in: " + text);
         }
      }
   }

   /** A PLTE chunk: clear, ink, black shadow. */
   private static byte[] palette(int ink) {
      // Nine bytes: entry 0 black (made transparent by tRNS), entry 1 the ink as R, G, B, entry 2
      // black for the shadow.
      return chunk("PLTE", new byte[] {0, 0, 0, (byte)(ink >> 16), (byte)(ink >> 8), (byte)ink, 0, 0, 0});
   }

   private static byte[] png(int width, int height, byte[] pixels, byte[] palette) {
      Out header = new Out();
      // IHDR width and height are big-endian 32-bit; the height's top two bytes are written as
      // zeros.
      header.write(width >> 24);
      header.write(width >> 16);
      header.write(width >> 8);
      header.write(width);
      header.write(0);
      header.write(0);
      header.write(height >> 8);
      header.write(height);
      // Bit depth 8, colour type 3 (palette), then compression, filter and interlace methods all
      // 0.
      header.bytes(new byte[] {8, 3, 0, 0, 0});
      Out rows = new Out();
      for (int y = 0; y < height; y++) {
         // Each scanline starts with filter type 0 (none), so the deflated data is the raw palette
         // indices row by row.
         rows.write(0);
         rows.write(pixels, y * width, width);
      }
      Deflater deflater = new Deflater(9);
      deflater.setInput(rows.toByteArray());
      deflater.finish();
      byte[] buffer = new byte[rows.size() + 1024];
      int length = deflater.deflate(buffer);
      byte[] idat = new byte[length];
      System.arraycopy(buffer, 0, idat, 0, length);
      return new Out().bytes(new byte[] {(byte)137, 'P', 'N', 'G', 13, 10, 26, 10})
         .bytes(chunk("IHDR", header.toByteArray())).bytes(palette)
         .bytes(chunk("tRNS", new byte[] {0})).bytes(chunk("IDAT", idat))
         .bytes(chunk("IEND", new byte[0])).toByteArray();
   }

   private static byte[] chunk(String type, byte[] data) {
      Out out = new Out();
      // The CRC covers the type and the data but not the length, as PNG requires.
      byte[] body = new Out().bytes(type.getBytes(StandardCharsets.US_ASCII)).bytes(data).toByteArray();
      CRC32 crc = new CRC32();
      crc.update(body);
      long value = crc.getValue();
      // Chunk layout: big-endian 32-bit data length, type, data, then the CRC's four bytes, high
      // byte first.
      out.write(data.length >> 24);
      out.write(data.length >> 16);
      out.write(data.length >> 8);
      out.write(data.length);
      out.bytes(body);
      out.write((int)(value >> 24));
      out.write((int)(value >> 16));
      out.write((int)(value >> 8));
      out.write((int)value);
      return out.toByteArray();
   }
}
