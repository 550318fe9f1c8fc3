/*
 * Draws text from bitmap glyph sheets. At construction every sheet in the resource pack is cut
 * into one image per glyph. selectGlyph then maps each character to a sheet row and glyph index,
 * leaving the result in the shared fields fontRow, glyphIndex and rowShift, which every measuring
 * and drawing loop reads right after the call. Text can be drawn straight to a Graphics with
 * wrapping and alignment, or pre-rendered into one opaque image per line. A second glyph set of
 * capitals with its own index map serves drawCapitals, drawCenteredLines and renderCapitalTexts,
 * and drawCounters draws rows of small symbols from a separate sheet.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextLayout {

    /**
     * Indexed [row][glyph]. Rows 0 to 3 match the glyphWidths rows; row 4 is a second set of digit
     * images sized like row 2, reached when rowShift adds 2 to row 2.
     */
    private Image[][] glyphImages;
    private int[][] glyphWidths;
    /**
     * Glyph height in pixels for each row, used as the cut height in loadImages.
     */
    private static int[] rowY = {13, 11, 8, 11};
    /**
     * Number of glyphs cut from each row's sheet; it must not exceed the length of that row's
     * glyphWidths array.
     */
    private int[] rowCounts = {33, 33, 10, 12};
    /**
     * Vertical offset added to y when drawing a glyph of each row, so shorter rows sit lower
     * within the 13-pixel line.
     */
    private int[] rowOffsets = {0, 2, 3, 2};
    /**
     * Widths of the three counter symbols that drawCounters draws for '1', '2' and '3'.
     */
    private int[] symbolWidths = {5, 10, 12};
    /**
     * Widths of the 34 glyphs indexed by capitalIndex, in the order they are cut from their sheet;
     * the last two belong to '.' and ':'.
     */
    private int[] capitalWidths = {9, 10, 11, 10, 11, 10, 11,
        10, 10, 10, 10, 9, 11, 10, 11, 10, 10, 11, 10, 10, 11, 10, 10, 11, 10, 11,
        11, 11, 10, 10, 11, 10, 2, 2};
    private Image[] capitalImages;
    /**
     * Advance for a space or for any character without a glyph. Every advance, this one included,
     * adds one more pixel of gap, so a space moves the pen 4 pixels.
     */
    private int spaceWidth = 3;
    /**
     * Height of every rendered line image and the vertical step between wrapped lines in
     * drawWrapped.
     */
    private int lineHeight = 13;
    /**
     * Output of selectGlyph, overwritten on each call, so callers must read it before selecting
     * another character.
     */
    private int fontRow;
    private int glyphIndex;
    /**
     * Added to fontRow when choosing the image set. selectGlyph sets it to 2 for digits when
     * pressed is true, so row 2 digits draw from set 4.
     */
    public int rowShift;
    public char wrapSeparator = ' ';
    /**
     * Wrap limit in pixels; loadImages sets it to 176 at construction.
     */
    public int maxWidth;
    /**
     * When false, drawWrapped draws the whole text as a single line.
     */
    public boolean wrapEnabled = true;
    private String resourcePath;
    private Image symbolSheet;

    public TextLayout(String path) {
        this.resourcePath = path;
        // Fills the glyph arrays and maxWidth, which every measuring and drawing method needs.
        loadImages();
    }

    /**
     * Sums each glyph's width plus one pixel of gap, using the unpressed mapping. Example: "1 2"
     * gives (5+1) + (3+1) + (5+1) = 16.
     */
    private int measureWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            selectGlyph(text.charAt(i), false);
            if (this.glyphIndex == -1) {
                width += this.spaceWidth + 1;
            } else {
                width += this.glyphWidths[this.fontRow][this.glyphIndex] + 1;
            }
        }
        return width;
    }

    private void loadImages() {
        this.maxWidth = 176;
        this.fontRow = 0;
        this.glyphIndex = 0;
        this.rowShift = 0;
        this.glyphImages = new Image[5][];
        this.glyphWidths = new int[4][];
        int[] widths0 = {6, 6, 6, 5, 7, 5, 9, 6, 6, 6, 7, 6, 7, 6, 7, 6, 5, 7, 7, 6, 7, 6, 7, 6, 9, 10, 8, 8, 5, 7, 9, 7, 5};
        this.glyphWidths[0] = widths0;
        int[] widths1 = {5, 5, 5, 4, 7, 5, 7, 4, 5, 5, 5, 6, 5, 5, 5, 5, 5, 5, 5, 5, 7, 5, 6, 5, 7, 8, 7, 7, 5, 5, 8, 5, 5};
        this.glyphWidths[1] = widths1;
        int[] widths2 = {5, 5, 5, 5, 6, 5, 5, 4, 5, 5};
        this.glyphWidths[2] = widths2;
        int[] widths3 = {1, 2, 1, 4, 1, 7, 3, 9, 3, 3, 6, 5};
        this.glyphWidths[3] = widths3;
        int rowCount = 0;
        Image sheet = null;
        this.fontRow = 0;
        // Resources 7 to 10 in the pack hold rows 0 to 3, one strip sheet per row.
        for (;this.fontRow < 4; this.fontRow++) {
            rowCount = this.rowCounts[this.fontRow];
            this.glyphImages[this.fontRow] = new Image[rowCount];
            int x = 0;
            sheet = RenderUtil.loadImage(this.resourcePath, 7 + this.fontRow);
            for (int i = 0; i < rowCount; i++) {
                int width = this.glyphWidths[this.fontRow][i];
                // Glyphs lie side by side, so glyph i is cut at x equal to the sum of the widths
                // before it, and the width tables must follow sheet order. Example: row 0 cuts
                // glyph 0 at x 0 with width 6 and glyph 1 at x 6.
                this.glyphImages[this.fontRow][i] = Image.createImage(sheet, x, 0, width, rowY[this.fontRow], 0);
                x += width;
            }
        }
        // Resets fontRow, which the loop left at 4, then reuses row 2's count, widths and height
        // to cut the alternate digit set from resource 11 into slot 4.
        this.fontRow = 2;
        rowCount = this.rowCounts[this.fontRow];
        this.glyphImages[4] = new Image[rowCount];
        int px = 0;
        sheet = RenderUtil.loadImage(this.resourcePath, 11);
        for (int i = 0; i < rowCount; i++) {
            int width = this.glyphWidths[this.fontRow][i];
            this.glyphImages[4][i] = Image.createImage(sheet, px, 0, width, rowY[this.fontRow], 0);
            px += width;
        }
        // Kept whole, because drawCounters copies regions from it instead of using pre-cut images.
        this.symbolSheet = RenderUtil.loadImage(this.resourcePath, 19);
        // The second glyph set is cut the same way, at a fixed height of 9 pixels.
        Image capitalSheet = RenderUtil.loadImage(this.resourcePath, 12);
        int capitalCount = this.capitalWidths.length;
        this.capitalImages = new Image[capitalCount];
        int ox = 0;
        for (int j = 0; j < capitalCount; j++) {
            int width = this.capitalWidths[j];
            this.capitalImages[j] = Image.createImage(capitalSheet, ox, 0, width, 9, 0);
            ox += width;
        }
        System.gc();
    }

    /**
     * The checks run in sequence, so a later match overrides an earlier one. A character that
     * matches nothing leaves glyphIndex at -1, which every caller treats as a space.
     */
    private void selectGlyph(char ch, boolean pressed) {
        this.rowShift = 0;
        this.glyphIndex = -1;
        // Punctuation and the letters 'G' and 'F' live in row 3; this default means those checks
        // only need to set an index.
        this.fontRow = 3;
        if (ch == ' ') {
            this.glyphIndex = -1;
        }
        if (ch == '!') {
            this.glyphIndex = 2;
        }
        if (ch == '@') {
            this.glyphIndex = 7;
        }
        if (ch == '#') {
            this.glyphIndex = 5;
        }
        if (ch == '-' || ch == '\u2013') {
            this.glyphIndex = 6;
        }
        if (ch == ',') {
            this.glyphIndex = 1;
        }
        if (ch == '.') {
            this.glyphIndex = 0;
        }
        if (ch == ':') {
            this.glyphIndex = 4;
        }
        if (ch == '[') {
            this.glyphIndex = 8;
        }
        if (ch == ']') {
            this.glyphIndex = 9;
        }
        if (ch == '?') {
            this.glyphIndex = 3;
        }
        if (ch == 'G') {
            this.glyphIndex = 10;
        }
        if (ch == 'F') {
            this.glyphIndex = 11;
        }
        int code = ch;
        // Code points 1040 to 1071 map to row 0 at indices 0 to 31, and 1072 to 1103 map to row 1
        // at the same indices. Example: 1041 gives row 0, glyph 1.
        if (code >= 1040 && code <= 1071) {
            this.glyphIndex = code - 1040;
            this.fontRow = 0;
        }
        if (code >= 1072 && code <= 1103) {
            this.glyphIndex = code - 1072;
            this.fontRow = 1;
        }
        // Code points 1025 and 1105 take index 32, the last slot of rows 0 and 1.
        if (code == 1025) {
            this.glyphIndex = 32;
            this.fontRow = 0;
        }
        if (code == 1105) {
            this.glyphIndex = 32;
            this.fontRow = 1;
        }
        // Digits map to row 2 at their numeric value, so '7' becomes row 2, glyph 7.
        if (ch >= '0' && ch <= '9') {
            this.glyphIndex = ch - '0';
            this.fontRow = 2;
        }
        // Only digits take the pressed look; every other character ignores the flag.
        if (pressed && this.fontRow == 2) {
            this.rowShift = 2;
        }
    }

    /**
     * Draws one line from the left edge of g with no wrapping or alignment. It fills the
     * pre-rendered line images, so x starts at 0 and y is only the row offset.
     */
    private void drawLine(Graphics g, String line) {
        int x = 0;
        int width = 0;
        for (int i = 0; i < line.length(); i++) {
            selectGlyph(line.charAt(i), false);
            if (this.glyphIndex == -1) {
                x += this.spaceWidth + 1;
            } else {
                width = this.rowOffsets[this.fontRow];
                g.drawImage(this.glyphImages[this.fontRow + this.rowShift][this.glyphIndex], x, width, 0);
                x += this.glyphWidths[this.fontRow][this.glyphIndex] + 1;
            }
        }
    }

    /**
     * Breaks lines at the last wrapSeparator that fits within maxWidth. align 0, 1 and 2 anchor
     * each line's left edge, centre or right edge at x; valign 0, 1 and 2 anchor the top, middle
     * or bottom of the first line at y. pressed selects the alternate digit images.
     */
    public final void drawWrapped(Graphics g, String text, int x, int y, int align, int valign, boolean pressed) {
        int i = 0;
        int lineWidth = 0;
        int xPos = 0;
        int dx = 0;
        int dy = 0;
        int prevEnd = -1;
        int lineStart = 0;
        // With lineHeight 13, valign 1 moves the first line up 6 pixels and valign 2 moves it up
        // 13.
        if (valign == 1) {
            dy = -this.lineHeight / 2;
        }
        if (valign == 2) {
            dy = -this.lineHeight;
        }
        // Left-aligned text may only use the space from x to maxWidth. Centred and right-aligned
        // lines are measured against the full maxWidth.
        if (align == 0) {
            xPos = x;
        }
        // Setting i to the last index and prevEnd to the length makes the loop run once and draw
        // the whole text, skipping the width scan.
        if (!this.wrapEnabled) {
            i = text.length() - 1;
            lineWidth = this.maxWidth;
            prevEnd = text.length();
        }
        for (; i < text.length(); i++) {
            // Adds widths from the current position and remembers the last separator in prevEnd,
            // stopping when the limit is crossed or the text ends. The overflow check runs before
            // the end check, so an overflowing final glyph still ends the line at the last
            // separator.
            while (this.wrapEnabled) {
                if (text.charAt(i) == this.wrapSeparator) {
                    prevEnd = i;
                }
                selectGlyph(text.charAt(i), false);
                if (this.glyphIndex == -1) {
                    lineWidth += this.spaceWidth + 1;
                } else {
                    lineWidth += this.glyphWidths[this.fontRow][this.glyphIndex] + 1;
                }
                if (lineWidth + xPos > this.maxWidth) {
                    break;
                }
                if (i == text.length() - 1) {
                    prevEnd = text.length();
                    break;
                }
                i++;
            }
            // The line stops before the separator and the next one starts after it. i is set to
            // the separator, and the loop increment steps past it. Example with maxWidth 20 and
            // align 1: "12 34" overflows at '3' (6+6+4+6 = 22), so "12" is drawn, then "34" one
            // line lower. A line with no separator is cut before the overflowing character, which
            // starts the next line.
            if (prevEnd < lineStart) {
                prevEnd = i;
            }
            String substring = text.substring(lineStart, prevEnd);
            if (prevEnd < text.length() && text.charAt(prevEnd) != this.wrapSeparator
                && prevEnd > lineStart) {
                prevEnd--;
            }
            lineStart = prevEnd + 1;
            i = prevEnd;
            lineWidth = 0;
            // Centred and right-aligned lines are measured again with measureWidth once the line
            // is known.
            if (align == 1) {
                dx = -measureWidth(substring) / 2;
            }
            if (align == 2) {
                dx = -measureWidth(substring);
            }
            int penX = x + dx;
            for (int k = 0; k < substring.length(); k++) {
                // Here selectGlyph receives the pressed flag, so digits may draw from image set 4
                // while still advancing by row 2's widths.
                selectGlyph(substring.charAt(k), pressed);
                if (this.glyphIndex == -1) {
                    penX += this.spaceWidth + 1;
                } else {
                    int penY = y + dy + this.rowOffsets[this.fontRow];
                    g.drawImage(this.glyphImages[this.fontRow + this.rowShift][this.glyphIndex], penX, penY, 0);
                    penX += this.glyphWidths[this.fontRow][this.glyphIndex] + 1;
                }
            }
            dy += this.lineHeight;
        }
    }

    /**
     * Counts lines with the same scan wrapLines uses. A line ends at the last separator once the
     * width exceeds maxLineWidth. The end-of-text check comes before the width check, so the final
     * character never starts a new line. Example with a limit of 20: "12 34" gives 2.
     */
    public final int countLines(String text, int maxLineWidth) {
        int width = 0;
        int splitIndex = -1;
        int start = -1;
        int lineCount = 0;
        for (int i = 0; i < text.length(); i++) {
            while (true) {
                if (text.charAt(i) == this.wrapSeparator) {
                    splitIndex = i;
                }
                selectGlyph(text.charAt(i), false);
                if (this.glyphIndex == -1) {
                    width += this.spaceWidth + 1;
                } else {
                    width += this.glyphWidths[this.fontRow][this.glyphIndex] + 1;
                }
                if (i == text.length() - 1) {
                    splitIndex = text.length();
                    break;
                }
                if (width <= maxLineWidth) {
                    i++;
                } else {
                    // If splitIndex still equals start, no new separator was seen on this line, so
                    // the break falls before the overflowing character, which starts the next line.
                    if (splitIndex == start) {
                        splitIndex = i - 1 > start ? i - 1 : i;
                    }
                    break;
                }
            }
            i = splitIndex;
            start = splitIndex;
            width = 0;
            lineCount++;
        }
        // Prints the count to standard output on every call.
        System.out.println("fnGetLinesCount(): " + lineCount);
        return lineCount;
    }

    /**
     * With wrap true, the array is sized by countLines against maxWidth and filled by the same
     * scan, so the two methods must keep their break rules in step or lineIndex runs past the end.
     * Each line leaves out the separator it broke at. With wrap false, the text is returned
     * unchanged as the only element.
     */
    public final String[] wrapLines(String text, boolean wrap) {
        int lineIndex = 0;
        int width = 0;
        int start = 0;
        int splitIndex = -1;
        int lineStart = 0;
        int lineCount = 1;
        if (wrap) {
            lineCount = countLines(text, this.maxWidth);
        }
        String[] lines = new String[lineCount];
        if (!wrap) {
            lines[0] = text;
            return lines;
        }
        for (; start < text.length(); start++) {
            while (true) {
                if (text.charAt(start) == this.wrapSeparator) {
                    splitIndex = start;
                }
                selectGlyph(text.charAt(start), false);
                if (this.glyphIndex == -1) {
                    width += this.spaceWidth + 1;
                } else {
                    width += this.glyphWidths[this.fontRow][this.glyphIndex] + 1;
                }
                if (start == text.length() - 1) {
                    splitIndex = text.length();
                    break;
                }
                if (width <= this.maxWidth) {
                    start++;
                } else {
                    // lineStart - 1 is the separator that ended the previous line, or -1 before
                    // the first. If splitIndex has not moved past it, this line is cut before the
                    // overflowing character, which starts the next line.
                    if (splitIndex == lineStart - 1) {
                        splitIndex = start;
                    }
                    break;
                }
            }
            // Example with maxWidth 20: "12 34" yields "12" and "34".
            lines[lineIndex] = text.substring(lineStart, splitIndex);
            if (splitIndex < text.length() && text.charAt(splitIndex) != this.wrapSeparator
                && splitIndex > lineStart) {
                splitIndex--;
            }
            lineStart = splitIndex + 1;
            start = splitIndex;
            width = 0;
            lineIndex++;
        }
        return lines;
    }

    /**
     * Pre-renders each line into its own image, as wide as measureWidth reports and lineHeight
     * tall. The image is filled with color first, so the glyphs sit on a solid background. Digits
     * use the unpressed images.
     */
    public final Image[] renderLines(String text, int color, boolean wrap) {
        Graphics g = null;
        int lineCount = 1;
        int width = 0;
        if (wrap) {
            lineCount = countLines(text, this.maxWidth);
        }
        Image[] images = new Image[lineCount];
        String[] lines = wrapLines(text, wrap);
        for (int i = 0; i < lineCount; i++) {
            width = measureWidth(lines[i]);
            images[i] = Image.createImage(width, this.lineHeight);
            g = images[i].getGraphics();
            g.setColor(color);
            g.fillRect(0, 0, width, this.lineHeight);
            drawLine(images[i].getGraphics(), lines[i]);
        }
        return images;
    }

    /**
     * Works like renderLines but takes strings the caller has already split, making one image per
     * string with no wrapping.
     */
    public final Image[] renderTexts(String[] texts, int color) {
        Graphics g = null;
        int width = 0;
        Image[] images = new Image[texts.length];
        for (int i = 0; i < images.length; i++) {
            width = measureWidth(texts[i]);
            images[i] = Image.createImage(width, this.lineHeight);
            g = images[i].getGraphics();
            g.setColor(color);
            g.fillRect(0, 0, width, this.lineHeight);
            drawLine(images[i].getGraphics(), texts[i]);
        }
        return images;
    }

    /**
     * Draws the symbols named by '1', '2' and '3' in counters1 as a row centred on x, copying
     * 8-pixel-high regions of symbolSheet. If counters2 is not null, it is drawn over the same row
     * from the same left edge.
     */
    public final void drawCounters(Graphics g, int x, int y, String counters1, String counters2) {
        int spacing = 0;
        int symX = 0;
        int totalWidth = 0;
        // Each symbol adds its width plus a 2-pixel gap. Example: "12" gives (5+2) + (10+2) = 19,
        // so drawing starts at x - 9.
        for (int i = 0; i < counters1.length(); i++) {
            if (counters1.charAt(i) == '1') {
                totalWidth = totalWidth + this.symbolWidths[0];
            }
            if (counters1.charAt(i) == '2') {
                totalWidth = totalWidth + this.symbolWidths[1];
            }
            if (counters1.charAt(i) == '3') {
                totalWidth = totalWidth + this.symbolWidths[2];
            }
            totalWidth = totalWidth + 2;
        }
        spacing = totalWidth;
        int penX = x - totalWidth / 2;
        int startX = penX;
        for (int i = 0; i < counters1.length(); i++) {
            if (counters1.charAt(i) == '1') {
                spacing = this.symbolWidths[0];
                // The sheet holds two runs of the three symbols, each run 5 + 10 + 12 = 27 pixels
                // wide. counters1 uses the run at 27, 32 and 42; counters2 uses the run at 0, 5
                // and 15.
                symX = 27;
            }
            if (counters1.charAt(i) == '2') {
                spacing = this.symbolWidths[1];
                symX = 32;
            }
            if (counters1.charAt(i) == '3') {
                spacing = this.symbolWidths[2];
                symX = 42;
            }
            g.drawRegion(this.symbolSheet, symX, 0, spacing, 8, 0, penX, y, 0);
            penX += spacing + 2;
        }
        if (counters2 == null) {
            return;
        }
        // Starts from counters1's left edge and ignores counters2's own width.
        penX = startX;
        for (int i = 0; i < counters2.length(); i++) {
            if (counters2.charAt(i) == '1') {
                spacing = this.symbolWidths[0];
                symX = 0;
            }
            if (counters2.charAt(i) == '2') {
                spacing = this.symbolWidths[1];
                symX = 5;
            }
            if (counters2.charAt(i) == '3') {
                spacing = this.symbolWidths[2];
                symX = 15;
            }
            g.drawRegion(this.symbolSheet, symX, 0, spacing, 8, 0, penX, y, 0);
            penX += spacing + 2;
        }
    }

    /**
     * Draws with the second glyph set. align 1 centres the text on x and align 2 ends it at x,
     * both using measureCapitals. Characters outside capitalIndex's map advance like a space.
     */
    private void drawCapitals(Graphics g, int x, int y, int align, String text) {
        int width = 0;
        int glyph = 0;
        if (align != 0) {
            width = measureCapitals(text);
            if (align == 1) {
                x -= width / 2;
            } else if (align == 2) {
                x -= width;
            }
        }
        for (int i = 0; i < text.length(); i++) {
            if ((glyph = capitalIndex(text.charAt(i))) == -1) {
                x += this.spaceWidth + 1;
            } else {
                g.drawImage(this.capitalImages[glyph], x, y, 0);
                x += this.capitalWidths[glyph] + 1;
            }

        }
    }

    /**
     * Centres each string on x and steps y down 12 pixels per line. Half the line width is
     * subtracted at each glyph's draw position, not from the pen start.
     */
    public final void drawCenteredLines(Graphics g, int x, int y, String[] lines) {
        int width = 0;
        int targetIndex = 0;
        int startX = x;
        for (int i = 0; i < lines.length; i++) {
            width = measureCapitals(lines[i]);
            int penX = startX;
            for (int j = 0; j < lines[i].length(); j++) {
                if ((targetIndex = capitalIndex(lines[i].charAt(j))) == -1) {
                    penX += this.spaceWidth + 1;
                } else {
                    g.drawImage(this.capitalImages[targetIndex], penX - width / 2, y, 0);
                    penX += this.capitalWidths[targetIndex] + 1;
                }
            }
            y += 12;
        }
    }

    /**
     * Same sum as measureWidth, but over the second set: glyph width plus one pixel per character,
     * and 4 for unmapped ones. Example: ".." gives (2+1) + (2+1) = 6.
     */
    private int measureCapitals(String text) {
        int width = 0;
        int glyphIndex = 0;
        for (int i = 0; i < text.length(); i++) {
            if ((glyphIndex = capitalIndex(text.charAt(i))) == -1) {
                width += this.spaceWidth + 1;
            } else {
                width += this.capitalWidths[glyphIndex] + 1;
            }
        }
        return width;
    }

    /**
     * Maps code points 1040 to 1071 to indices 0 to 31, '.' to 32 and ':' to 33, matching the
     * order of capitalWidths; anything else gives -1.
     */
    private static int capitalIndex(char ch) {
        int code = ch;
        int index = -1;
        if (code >= 1040 && code <= 1071) {
            index = code - 1040;
        }
        if (ch == '.') {
            index = 32;
        }
        if (ch == ':') {
            index = 33;
        }
        return index;
    }

    /**
     * Makes one opaque image per string, 10 pixels tall to hold the 9-pixel glyphs, filled with
     * color and drawn left-aligned from (0, 0).
     */
    public final Image[] renderCapitalTexts(String[] texts, int color) {
        Graphics g = null;
        int width = 0;
        Image[] images = new Image[texts.length];
        for (int i = 0; i < images.length; i++) {
            width = measureCapitals(texts[i]);
            images[i] = Image.createImage(width, 10);
            g = images[i].getGraphics();
            g.setColor(color);
            g.fillRect(0, 0, width, 10);
            drawCapitals(images[i].getGraphics(), 0, 0, 0, texts[i]);
        }
        return images;
    }

}
