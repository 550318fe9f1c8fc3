import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of text layout and hit tests: TextLayout's line breaks and line images, Rect, SpeechBubble. */
public class LayoutTest {
    private static TextLayout layout;

    @BeforeClass
    public static void startDevice() throws Exception {
        GameDriver.start();
        layout = new TextLayout("/res/Images.res");
    }

    private static void assertBreaks(String text, int width, String[] lines) {
        layout.maxWidth = width;
        assertEquals(lines.length, layout.countLines(text, width));
        assertArrayEquals(lines, layout.wrapLines(text, true));
    }

    @Test
    public void countLinesAndWrapLinesBreakAlike() {
        // Digits are 6 px with their gap, a space 4: "12 34" is 22 px.
        assertBreaks("12 34", 20, new String[] {"12", "34"});
        // Only the last character passes the limit: it never starts a line of its own.
        assertBreaks("12 34", 24, new String[] {"12 34"});
        // A line with no separator is cut before the character that overflows, which starts the next.
        assertBreaks("1234567890", 20, new String[] {"123", "456", "7890"});
        assertArrayEquals(new String[] {"12 34"}, layout.wrapLines("12 34", false));
    }

    @Test
    public void renderLinesGivesOneImagePerLine() {
        layout.maxWidth = 20;
        Image[] images = layout.renderLines("1234567890", 0xffffff, true);
        assertEquals(3, images.length);
        assertEquals(18, images[0].getWidth());
        assertEquals(13, images[0].getHeight());
        assertEquals(1, layout.renderLines("1234567890", 0xffffff, false).length);
    }

    @Test
    public void drawnCodeWiderThanItsRoomWrapsAtTheOverflow() {
        // The peace code is typed at x 68; a one-line bubble leaves the width at 95.
        layout.maxWidth = 95;
        Image screen = Image.createImage(176, 208);
        layout.drawWrapped(screen.getGraphics(), "1234567", 68, 56, 0, 0, true);
        // Four digits fit in the 27 px left; the fifth starts the next line, and no digit is lost.
        assertEquals(4, glyphsInRow(screen, 56 + 5));
        assertEquals(3, glyphsInRow(screen, 56 + 13 + 5));
    }

    private static int glyphsInRow(Image screen, int y) {
        int[] row = new int[176];
        screen.getRGB(row, 0, 176, 0, y, 176, 1);
        int runs = 0;
        for (int x = 1; x < 176; x++) {
            if (row[x] != -1 && row[x - 1] == -1) {
                runs++;
            }
        }
        return runs;
    }

    @Test
    public void rectanglesThatTouchIntersect() {
        Rect a = rect(0, 0, 10, 10);
        assertTrue(a.intersects(rect(10, 10, 5, 5)));
        assertTrue(rect(10, 10, 5, 5).intersects(a));
        assertFalse(a.intersects(rect(11, 0, 5, 5)));
        assertFalse(a.intersects(rect(0, 11, 5, 5)));
    }

    private static Rect rect(int left, int top, int width, int height) {
        Rect r = new Rect();
        r.left = left;
        r.top = top;
        r.width = width;
        r.height = height;
        return r;
    }

    @Test
    public void bubbleHitBoxFollowsTheLift() {
        SpeechBubble bubble = new SpeechBubble(176, 208);
        bubble.loadFrames("/res/Images.res", 3);
        // One-line frame on the left: centre x 68, text at y 35, box 5 px wider and taller on each side.
        bubble.createBubble("12", layout, 'L', 0);
        assertTrue(bubble.containsPoint(16, 30));
        assertTrue(bubble.containsPoint(120, 53));
        assertFalse(bubble.containsPoint(15, 40));
        assertFalse(bubble.containsPoint(68, 29));
        assertFalse(bubble.containsPoint(68, 54));
        bubble.lifted = true;
        assertTrue(bubble.containsPoint(68, 15));
        assertFalse(bubble.containsPoint(68, 39));
    }
}
