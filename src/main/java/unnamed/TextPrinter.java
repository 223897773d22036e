package unnamed;

// Text drawing, measuring and wrapping with the game fonts, plus a shared text buffer.
public final class TextPrinter extends Canvas {

    private static int sink;
    public static byte lineHeight;
    static Object[] fonts;
    static Object currentFont;
    private static int currentStyle;
    public static TerrainSource scratch;
    public static TerrainSource textBuffer;

    static {
        fonts = new Object[3];
        // -1 matches no style, so the first selectFont call always applies. The fonts array holds
        // styles' fonts at indexes 0..2.
        currentStyle = -1;
        // textBuffer is not created here, so clearBuffer must run before any append or any use of
        // id 32767.
        scratch = new TerrainSource();
    }

    // no-op
    public static void noopInit(int ignored) { sink = sink; }

    // switch to the font style if it changed
    public static void selectFont(int style) {
        // Caching by style assumes nothing else changes the Geometry font between calls. The draw
        // methods re-apply currentFont before drawing.
        if (currentStyle == style) {
            return;
        }

        // An unknown style is still recorded, so lineHeight keeps the previous font's value.
        currentStyle = style;
        switch (style) {
            case 0:
                Geometry.setFont(currentFont = fonts[0]);
                Geometry.setFontAttr(currentFont, Strings.get(24));
                // The line height, narrowed to a byte.
                lineHeight = (byte)Geometry.fontHeight();
                break;

            case 1:
                Geometry.setFont(currentFont = fonts[1]);
                Geometry.setFontAttr(currentFont, Strings.get(26));
                lineHeight = (byte)Geometry.fontHeight();
                break;

            case 2:
                Geometry.setFont(currentFont = fonts[2]);
                Geometry.setFontAttr(currentFont, Strings.get(25));
                // Style 2 also gets attribute -1 and leading 5.
                Geometry.setFontAttr(currentFont, -1);
                Geometry.setLeading(5);
                lineHeight = (byte)Geometry.fontHeight();
                break;

            case 3:
                Geometry.setFont(currentFont = fonts[0]);
                Geometry.setFontAttr(currentFont, Strings.get(20));
                // Styles 3 and 4 report 3 px less than the font height.
                lineHeight = (byte)(Geometry.fontHeight()-3);
                break;

            case 4:
                Geometry.setFont(currentFont = fonts[0]);
                Geometry.setFontAttr(currentFont, Strings.get(21));
                lineHeight = (byte)(Geometry.fontHeight()-3);
                break;

            case 5:
                Geometry.setFont(currentFont = fonts[1]);
                Geometry.setFontAttr(currentFont, Strings.get(22));
                lineHeight = (byte)Geometry.fontHeight();
                break;

            case 6:
                Geometry.setFont(currentFont = fonts[2]);
                Geometry.setFontAttr(currentFont, Strings.get(18));
                lineHeight = (byte)Geometry.fontHeight();
                return;

            case 7:
                Geometry.setFont(currentFont = fonts[2]);
                Geometry.setFontAttr(currentFont, Strings.get(23));
                lineHeight = (byte)Geometry.fontHeight();
                return;

            case 8:
                Geometry.setFont(currentFont = fonts[1]);
                Geometry.setFontAttr(currentFont, Strings.get(27));
                lineHeight = (byte)Geometry.fontHeight();
                return;

            default:
                break;
        }
    }

    // return width of single char
    public static int measureChar(char c) {
        return Geometry.measure(new TerrainSource("" +c, (byte)2));
    }

    // draw single char, return new x
    public static int drawChar(char c, int x, int y) {
        TerrainSource ch = new TerrainSource("" +c, (byte)2);
        Geometry.setFont(currentFont);
        Geometry.setTarget(Canvas.graphics);
        Geometry.drawTextAt(ch, x, y, 0);
        return x + Geometry.measure(ch);
    }

    // draw text: negative id = language name, 32767 = text buffer, else string id
    public static void drawString(int id, int x, int y, int align) {
        Geometry.setFont(currentFont);
        Geometry.setTarget(Canvas.graphics);
        if (id < 0) {
            // A negative id maps to languageNames[-id-1], so -1 is languageNames[0] and -2 is languageNames[1]. 32767 is
            // reserved for textBuffer.
            Geometry.drawTextAt(Geometry.languageNames[-id - 1], x, y, align);
            return;
        }
        if (id == 32767) {
            Geometry.drawTextAt(textBuffer, x, y, align);
            return;
        }
        Geometry.drawTextId(id, x, y, align);
    }

    // first character of string id
    public static char getCharAt(int id) {
        TerrainSource ch = Geometry.loadText(id, null);
        // Assumes string id is non-empty.
        return (char)ch.charAt(0);
    }

    // draw first char of string id at x=90
    public static void drawCharAt(int id, int x, int y) {
        TerrainSource ch = Geometry.loadText(id, null);
        char c = (char)ch.charAt(0);
        x = 90;
        drawChar(c, x, y);
    }

    // init fresh text buffer
    public static void clearBuffer() {
        textBuffer = null;
        // The old buffer is dropped before gc is requested, so it can be reclaimed before the new
        // one is allocated.
        Runtime.getRuntime().gc();
        textBuffer = new TerrainSource("", (byte)2);
    }

    // append string id to text buffer
    public static void appendString(int id) {
        textBuffer = textBuffer.append(Geometry.loadText(id, null));
    }

    // append string to text buffer
    public static void appendText(final String s) {
        textBuffer = textBuffer.append(new TerrainSource(s, (byte)2));
    }

    // append char to text buffer
    public static void appendChar(char c) {
        textBuffer = textBuffer.append(new TerrainSource("" +c, (byte)2));
    }

    // append int to text buffer
    public static void appendInt(int v) {
        textBuffer = textBuffer.append(new TerrainSource(Integer.toString(v), (byte)2));
    }

    // draw wrapped text with align 1=center, 8=right, else left
    public static void drawText(int id, int x, int y, int width, int align, int rowHeight) {
        TerrainSource text = scratch;
        int txtAlign = 0;
        int anchorX = x;
        switch (align) {
            case 1:
                txtAlign = 1;
                // With x 10 and width 100, centred text is anchored at 60 and right-aligned text
                // at 110.
                anchorX += width/2;
                break;

            case 8:
                txtAlign = 8;
                anchorX += width;
                break;

            default:
                break;
        }

        Geometry.setFont(currentFont);
        Geometry.setTarget(Canvas.graphics);
        if (id == 32767) {
            text = textBuffer;
        }
        else {
            // Other ids are loaded into the shared scratch buffer, overwriting its text.
            Geometry.loadText(id, scratch);
        }
        int[] lines = Geometry.wrapText(text, null, width, '|');
        Geometry.drawWrapped(text, lines, 1, lines[0], rowHeight, anchorX, y, txtAlign);
    }

    // measure int string width
    public static int measureInt(int v) {
        return Geometry.measure(new TerrainSource(Integer.toString(v), (byte)2));
    }

    // draw int value, return its width
    public static int drawInt(int v, int x, int y, int align) {
        TerrainSource s = new TerrainSource(Integer.toString(v), (byte)2);
        Geometry.setFont(currentFont);
        Geometry.setTarget(Canvas.graphics);
        Geometry.drawTextAt(s, x, y, align);
        return Geometry.measure(s);
    }

    // format time and return content width
    public static int measureTime(int time) {
        // time is in tenths of a second: 754 gives 1 minute, 15 seconds and 4 tenths. Minutes are
        // not capped.
        int totalSeconds = time/10;
        int minutes = totalSeconds/60;
        int seconds = totalSeconds%60;
        TerrainSource s = new TerrainSource("", (byte)2);
        if (minutes < 10) {
            s = s.appendNumber(0);
        }

        s = s.appendString(minutes + ":");
        if (seconds < 10) {
            s = s.appendNumber(0);
        }

        s = s.appendString(seconds + "." + (time % 10));
        return Geometry.measure(s);
    }

    // format time and draw with locale separator
    public static void drawTime(int time, int x, int y, int align) {
        int totalSeconds = time/10;
        int minutes = totalSeconds/60;
        int seconds = totalSeconds%60;
        TerrainSource s = new TerrainSource("", (byte)2);
        if (minutes < 10) {
            s = s.appendNumber(0);
        }

        s = s.appendString(minutes + ":");
        if (seconds < 10) {
            s = s.appendNumber(0);
        }

        // The "de" locale code gets a comma, while measureTime always uses a point.
        s = s.appendString(seconds + (Geometry.languages[GameMain.language].equals("de")?",":".") + (time % 10));
        Geometry.setFont(currentFont);
        Geometry.setTarget(Canvas.graphics);
        Geometry.drawTextAt(s, x, y, align);
    }

    public static int getCharCode(int id, int index) {
        Geometry.loadText(id, scratch);
        // Returns the character code at position index of string id, not a pixel width.
        return scratch.charAt(index);
    }

    public static int getStringLength(int id) {
        Geometry.loadText(id, scratch);
        return scratch.length;
    }

    public static int getTextWidth(int id) {
        TerrainSource ts = scratch;
        if (id < 0) {
            ts = Geometry.languageNames[-id - 1];
        }
        else if (id == 32767) {
            ts = textBuffer;
        }
        else {
            Geometry.loadText(id, scratch);
        }
        // Adds 2 px to the measured width.
        return Geometry.measure(ts) + 2;
    }

    // Returns the height required to draw text with given id and maxWidth in pixels
    public static int measureHeight(int msgId, int maxWidth, int rowHeight) {
        TerrainSource ts = scratch;
        // Unlike getTextWidth, this method does not map negative ids to the language names.
        if (msgId == 32767) {
            ts = textBuffer;
        }
        else {
            Geometry.loadText(msgId, scratch);
        }
        int[] lines = Geometry.wrapText(ts, null, maxWidth, '|');
        // -32768 means use the current font height; 3 lines at 14 px give 42.
        if (rowHeight == -32768) {
            rowHeight = Geometry.fontHeight();
        }
        return lines[0] * rowHeight;
    }

}
