/*
 * Holds text as an array of 16-bit character codes plus a length, and builds longer texts by
 * concatenation instead of changing existing ones. Java strings are converted one char at a time.
 * append and its helpers each return a new object and leave both operands as they were.
 */
package unnamed;

/**
 * A piece of text as the text engine draws it: one short per character. Language-pack strings
 * are loaded into it by Geometry.loadText; the rest is built from Java strings.
 */
public final class TerrainSource {

   /** Touched at start-up only. */
   public static TerrainSource source;

   public short[] chars;
   /**
    * Number of characters in use; every constructor and append here sets it equal to chars.length.
    */
   public int length;

   public TerrainSource() {
      // An empty text with no characters and length 0.
      chars = new short[0];
   }

   /** Text of a Java string; the format byte is 2 for every string the game builds. */
   public TerrainSource(String text, byte format) {
      // The format byte is not read; each char is narrowed to a short, so codes above 32767 become
      // negative.
      chars = new short[text.length()];
      length = chars.length;
      for (int i = 0; i < length; i++) {
         chars[i] = (short)text.charAt(i);
      }
   }

   public short charAt(int index) {
      return chars[index];
   }

   /** A new text: this one followed by other. */
   public TerrainSource append(TerrainSource other) {
      TerrainSource joined = new TerrainSource();
      // Only the first length entries of each side are copied: texts of 3 and 2 characters give a
      // 5-short array with other's characters at 3 and 4.
      joined.chars = new short[length + other.length];
      System.arraycopy(chars, 0, joined.chars, 0, length);
      System.arraycopy(other.chars, 0, joined.chars, length, other.length);
      joined.length = joined.chars.length;
      return joined;
   }

   public TerrainSource appendString(String text) {
      return append(new TerrainSource(text, (byte)2));
   }

   /** Appends a number, as the time formats do to pad minutes and seconds with a 0. */
   public TerrainSource appendNumber(int number) {
      return appendString(Integer.toString(number));
   }
}
