/*
 * Opens HELP from menu row 2, which the canvas runs as stateOptions, and checks that it starts at
 * page 0 with one label image. Each press of 6 must advance previewIndex and replace the
 * optionImages array with a new one, and 4 must go back. A 5 leaves for the main menu, and a
 * second 5 from the menu opens help again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 4: HELP shows its title, then pages 1-4 with 4/6; any other key goes back to the menu. */
public class HelpTest {

    @Test
    public void pagesTurnBothWaysAndAnotherKeyGoesBack() throws Exception {
        GameDriver.start();
        GameDriver.chooseMenuRow(2);
        assertTrue(GameDriver.inState("stateOptions"));
        assertEquals(1, ((Image[]) GameDriver.get("labelImages")).length);
        assertEquals(0, GameDriver.getInt("previewIndex"));

        // Four presses of 6 from page 0 go to 1, 2 and 3, then wrap to 0; one 4 then wraps back
        // from 0 to 3.
        int[] forward = {1, 2, 3, 0};
        for (int i = 0; i < forward.length; i++) {
            Object before = GameDriver.get("optionImages");
            GameDriver.key(GameDriver.KEY_6);
            assertEquals(forward[i], GameDriver.getInt("previewIndex"));
            assertNotSame(before, GameDriver.get("optionImages"));
        }
        GameDriver.key(GameDriver.KEY_4);
        assertEquals(3, GameDriver.getInt("previewIndex"));

        GameDriver.key(GameDriver.KEY_5);
        assertTrue(GameDriver.inState("stateMainMenu"));
        // Opened again, help starts over at its titled first page.
        GameDriver.key(GameDriver.KEY_5);
        assertTrue(GameDriver.inState("stateOptions"));
        assertEquals(0, GameDriver.getInt("previewIndex"));
    }
}
