/*
 * Tests text measurement, line wrapping and the choice of language from the default locale. load
 * reads the language list and three fonts' metrics from two packs, frees those resources and loads
 * one language's strings. The wrap result is an int[] whose element 0 is the line count, followed
 * by a start and end index for each line.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidpRunner.class)
public class TextTest {

   /** The language list, the fonts' metrics (no glyph images: measuring needs none) and one language. */
   private static void load(int language) {
      Strings.initImages(0);
      GameMain.openResourceFile("/base.bin", true);
      Geometry.loadLanguageList(GameMain.getResourceChunk(0));
      GameMain.openResourceFile("/fonts.bin", true);
      TextPrinter.fonts[0] = Geometry.createFont(null, GameMain.getResourceChunk(0));
      // The font slots take the pack's chunks out of order: slot 1 gets chunk 2 and slot 2 gets
      // chunk 1.
      TextPrinter.fonts[1] = Geometry.createFont(null, GameMain.getResourceChunk(2));
      TextPrinter.fonts[2] = Geometry.createFont(null, GameMain.getResourceChunk(1));
      GameMain.releaseResources();
      GameMain.language = language;
      GameMain.loadLanguage();
   }

   @Test
   public void measuresAndWrapsAtBreaksAndSpacesInEachLanguage() {
      for (int language = 0; language < 2; language++) {
         load(language);
         TextPrinter.selectFont(1);
         // The sound question twice, split by a hard break.
         TextPrinter.clearBuffer();
         TextPrinter.appendString(110);
         TextPrinter.appendChar('|');
         TextPrinter.appendString(110);
         int width = TextPrinter.getTextWidth(110) - 2;
         // Two lines, one per half of the text, give a height of 20, so each line is 10 high.
         assertEquals(20, TextPrinter.measureHeight(32767, width, 10));
         // One pixel less and each half breaks at its last space, which is dropped like the break.
         int[] lines = Geometry.wrapText(TextPrinter.textBuffer, null, width - 1, '|');
         assertEquals(4, lines[0]);
         int chars = 0;
         for (int i = 1; i <= 4; i++) {
            // Line i spans lines[2i - 1] up to lines[2i], with the end excluded.
            chars += lines[2 * i] - lines[2 * i - 1];
            assertNotEquals(' ', TextPrinter.textBuffer.charAt(lines[2 * i - 1]));
         }
         // Three characters are dropped, the break and one space in each half, so 4 lines hold
         // length - 3 characters.
         assertEquals(TextPrinter.textBuffer.length - 3, chars);
         // A word wider than the line is cut: one letter a line at width 1.
         TextPrinter.clearBuffer();
         TextPrinter.appendString(72);
         // At width 1 every letter gets its own line, so the line count equals the text length.
         assertEquals(TextPrinter.textBuffer.length, Geometry.wrapText(TextPrinter.textBuffer, null, 1, '|')[0]);
      }
   }

   @Test
   public void findsTheLanguageOfTheLocaleElseOffersTheChoice() {
      load(0);
      Locale locale = Locale.getDefault();
      try {
         Locale.setDefault(Locale.GERMANY);
         assertEquals("de", Geometry.languages[Geometry.findLanguage(-1, null)]);
         assertEquals(0, Geometry.findLanguage(0, null));
         Locale.setDefault(Locale.FRANCE);
         // No loaded language matches French, so -1 is returned to offer the choice; the finally
         // block restores the real default for the other tests.
         assertEquals(-1, Geometry.findLanguage(-1, null));
      } finally {
         Locale.setDefault(locale);
      }
   }
}
