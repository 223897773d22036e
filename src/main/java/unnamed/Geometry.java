/*
 * Turns the packed language list and per-language text banks into 16-bit character records, then
 * measures, wraps and draws them with a font cut from one glyph strip. The font and the Graphics
 * target are static state shared by every drawing and measuring call, so setFont and setTarget
 * must come first. loadText reads both banks, so both must be loaded by loadBanks before any text
 * is fetched. A text id travels from loadText into a TerrainSource, then to drawTextAt, or through
 * wrapText and drawWrapped.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.ea.hpc.HPMGMidlet;

/**
 * The text engine: the language list, the texts of the current language and the bitmap fonts.
 *
 * /base.bin chunk 0 (loadLanguageList): u8 count, then per language u8 length + ASCII code
 * ("en") and u8 length + Latin-1 name. Names are drawn as text id -1 - language.
 *
 * /strings.bin, two banks per language (loadBanks): part A is the s16 first id, then a u16 end
 * offset per text; part B the Latin-1 bytes of the texts back to back, each text starting where
 * the one before it ends.
 *
 * A font (createFont) is {glyph image, short[] table}; its metrics chunk is u8 line height, u8
 * count, then count times u8 character code and u8 width, the glyphs lying side by side in the
 * image in that order. The table holds [0] line height, [1] extra spacing, [2] leading, then x
 * and width of each character code at 3 + 2 * code.
 */
public final class Geometry {

   /**
    * Each language's name as a character record, in the same order as languages, filled by
    * loadLanguageList.
    */
   public static TerrainSource[] languageNames;
   public static String[] languages;
   /**
    * Per bank, its index as read by loadBanks: [0] the signed first id, then the end offsets, read
    * as unsigned.
    */
   private static short[][] banks = new short[2][];
   private static byte[][] bankTexts = new byte[2][];
   /**
    * Scratch text reused by every drawTextId call, so each call overwrites the last one's
    * characters.
    */
   private static TerrainSource text = new TerrainSource();
   private static Object[] font;
   private static Graphics target;

   public static Object createFont(Image glyphs, byte[] metrics) {
      // Three header slots plus an x and width pair for each of the 256 codes; codes missing from
      // the metrics keep width 0, so they are never drawn but still advance by the spacing.
      short[] table = new short[3 + 512];
      table[0] = metrics[0];
      int x = 0;
      // x sums the widths in metrics order, so it is each glyph's left edge in the strip: widths 7
      // then 6 put the first glyph at 0, the second at 7 and the next at 13.
      for (int i = 0; i < (metrics[1] & 255); i++) {
         int code = metrics[2 + 2 * i] & 255;
         table[3 + 2 * code] = (short)x;
         // The width is stored and added to x in one step; it is a signed byte.
         x += table[4 + 2 * code] = metrics[3 + 2 * i];
      }
      return new Object[] {glyphs, table};
   }

   /** Draws text on one line at y, its left end at x (align 0 or 4), its middle (1) or right end (8). */
   public static void drawTextAt(TerrainSource text, int x, int y, int align) {
      drawLine(text, 0, text.length, x, y, align);
   }

   private static void drawLine(TerrainSource text, int from, int to, int x, int y, int align) {
      Image glyphs = (Image)font[0];
      short[] table = (short[])font[1];
      // Centring moves the start left by half the measured width, right alignment by all of it:
      // width 40 at x 100 starts at 80 for align 1 and at 60 for align 8.
      if (align == 1 || align == 8) {
         x -= measureRange(text, from, to) / (align == 1 ? 2 : 1);
      }
      for (int i = from; i < to; i++) {
         // Only the low 8 bits of a character select its table pair.
         int at = 3 + 2 * (text.chars[i] & 255);
         if (table[at + 1] > 0) {
            // Copies the glyph's column of the strip at the image's full height; anchor 20 puts
            // the top left corner at x, y.
            target.drawRegion(glyphs, table[at], 0, table[at + 1], glyphs.getHeight(), 0, x, y, 20);
         }
         // The advance adds the spacing in table[1], which may be negative and pull glyphs closer.
         x += table[at + 1] + table[1];
      }
   }

   public static void drawTextId(int id, int x, int y, int align) {
      drawTextAt(loadText(id, text), x, y, align);
   }

   /** Draws lines first..last (1-based) of a wrapText result, lineHeight apart from y down. */
   public static void drawWrapped(TerrainSource text, int[] lines, int first, int last, int lineHeight, int x, int y, int align) {
      for (int i = first; i <= last; i++) {
         // lines[2i-1] is the line's first character and lines[2i] the end, which is excluded.
         drawLine(text, lines[2 * i - 1], lines[2 * i], x, y, align);
         y += lineHeight;
      }
   }

   /**
    * The saved language (BitUtil.init leaves it here, or -1 when none was saved), else the one
    * whose code starts the microedition.locale property, else -1: the choice opens on language 0.
    */
   public static int findLanguage(int language, HPMGMidlet midlet) {
      if (language >= 0) {
         return language;
      }
      String locale = System.getProperty("microedition.locale");
      // A null locale skips the loop and returns -1; startsWith lets a code such as "en" match a
      // locale like "en-GB".
      for (int i = 0; locale != null && i < languages.length; i++) {
         if (locale.startsWith(languages[i])) {
            return i;
         }
      }
      return -1;
   }

   public static int fontHeight() {
      short[] table = (short[])font[1];
      return table[0] + table[2];
   }

   public static void loadLanguageList(byte[] data) {
      // The count is a signed byte.
      int count = data[0];
      languages = new String[count];
      languageNames = new TerrainSource[count];
      int at = 1;
      for (int i = 0; i < count; i++) {
         languages[i] = new String(data, at + 1, data[at]);
         at += 1 + data[at];
         languageNames[i] = new TerrainSource();
         // The name's length byte sets both the record length and its array size; the bytes are
         // widened unsigned below.
         languageNames[i].chars = new short[languageNames[i].length = data[at]];
         for (int j = 0; j < languageNames[i].length; j++) {
            languageNames[i].chars[j] = (short)(data[at + 1 + j] & 255);
         }
         at += 1 + data[at];
      }
   }

   public static void loadBanks(int bank, byte[] index, byte[] texts) {
      short[] ends = new short[index.length / 2];
      for (int i = 0; i < ends.length; i++) {
         // Little-endian 16-bit values; readers mask with 0xFFFF, so ends up to 65535 work even
         // though the short is signed.
         ends[i] = (short)(index[2 * i] & 255 | index[2 * i + 1] << 8);
      }
      banks[bank] = ends;
      bankTexts[bank] = texts;
   }

   /** Text id of the current language, into the given text (or a new one when null). */
   public static TerrainSource loadText(int id, TerrainSource into) {
      // Ids below bank 1's first id come from bank 0, so both banks must be loaded.
      int bank = id < banks[1][0] ? 0 : 1;
      short[] ends = banks[bank];
      // Slot 1 holds the first id's end: with first id 200, id 203 gives i 4, start ends[3] and
      // length ends[4] - ends[3]; the first text starts at 0.
      int i = 1 + id - ends[0];
      int start = i == 1 ? 0 : ends[i - 1] & 0xFFFF;
      int length = (ends[i] & 0xFFFF) - start;
      if (into == null) {
         into = new TerrainSource();
      }
      // The target's buffer is reused when large enough and only ever grown; length marks how much
      // of it is valid.
      if (into.chars.length < length) {
         into.chars = new short[length];
      }
      into.length = length;
      for (int j = 0; j < length; j++) {
         into.chars[j] = (short)(bankTexts[bank][start + j] & 255);
      }
      return into;
   }

   public static int measure(TerrainSource text) {
      return measureRange(text, 0, text.length);
   }

   private static int measureRange(TerrainSource text, int from, int to) {
      short[] table = (short[])font[1];
      int width = 0;
      for (int i = from; i < to; i++) {
         // Uses the same advance as drawLine, spacing included after the last glyph too.
         width += table[4 + 2 * (text.chars[i] & 255)] + table[1];
      }
      return width;
   }

   /** Both banks are filled by loadBanks; there is nothing to choose. */
   public static void setBank(int bank) {
   }

   public static void setFont(Object font) {
      Geometry.font = (Object[])font;
   }

   /**
    * An image id (Strings.get) gives the font the glyphs of that colour and clears its spacing and
    * leading; a negative attr is extra spacing between glyphs (-1: 1 px closer).
    */
   public static void setFontAttr(Object font, int attr) {
      Object[] parts = (Object[])font;
      short[] table = (short[])parts[1];
      if (attr >= 0) {
         parts[0] = Strings.images[attr];
         table[2] = 0;
      }
      // A colour choice clears spacing as well as leading; only a negative attr sets spacing.
      table[1] = (short)(attr >= 0 ? 0 : attr);
   }

   /** Extra pixels below each line, counted in fontHeight, until the font's colour is set again. */
   public static void setLeading(int leading) {
      ((short[])font[1])[2] = (short)leading;
   }

   /** The language's texts come with loadBanks; nothing else depends on it. */
   public static void setLanguage(int language) {
   }

   public static void setTarget(Graphics graphics) {
      target = graphics;
   }

   /**
    * Breaks text into lines no wider than width, at the break character or else at the last space
    * (or mid-word when a word alone is too wide). Returns the line count n, then the start and end
    * of lines 1..n.
    */
   public static int[] wrapText(TerrainSource text, TerrainSource unused, int width, char lineBreak) {
      short[] table = (short[])font[1];
      // One slot for the count and two per line; every character being a break gives length + 1
      // lines, which is exactly this size.
      int[] lines = new int[3 + 2 * text.length];
      int next = 0;
      do {
         int start = next;
         int space = -1;
         int lineWidth = 0;
         int end = start;
         while (true) {
            // The end of the text or a break character ends the line without including it, and the
            // next line starts after it.
            if (end == text.length || text.chars[end] == lineBreak) {
               next = end + 1;
               break;
            }
            if (text.chars[end] == ' ') {
               space = end;
            }
            int advance = table[4 + 2 * (text.chars[end] & 255)] + table[1];
            // end > start keeps at least one character per line, so a glyph wider than width still
            // lets the loop progress.
            if (lineWidth + advance > width && end > start) {
               // With advance 10 and width 30, "ab cd" overflows at 'c' after a space at 2, giving
               // the line "ab" (0 to 2) and then "cd" from 3; a space at the line's first
               // character cannot be used, so the word is cut mid-way.
               if (space > start) {
                  end = space;
                  next = space + 1;
               } else {
                  next = end;
               }
               break;
            }
            lineWidth += advance;
            end++;
         }
         lines[0]++;
         lines[2 * lines[0] - 1] = start;
         lines[2 * lines[0]] = end;
      } while (next <= text.length);
      return lines;
   }
}
