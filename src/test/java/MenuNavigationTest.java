import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: 2/8 or a tap move the highlight, wrapping over NEW GAME, SOUND, HELP, AUTHORS, EXIT. */
public class MenuNavigationTest {

    @Test
    public void keysAndTapsMoveTheHighlightAndWrap() throws Exception {
        GameDriver.start();
        for (int row = 1; row <= 4; row++) {
            GameDriver.key(GameDriver.KEY_8);
            assertEquals(row, GameDriver.getInt("selection"));
        }
        GameDriver.key(GameDriver.KEY_8);
        assertEquals(0, GameDriver.getInt("selection"));
        GameDriver.key(GameDriver.KEY_2);
        assertEquals(4, GameDriver.getInt("selection"));

        // Rows are 19 px apart from menuY + 20, centred on the panel; a tap on HELP also selects it.
        // The host gives screen coordinates, and the scene sits offsetX, offsetY into the screen:
        // this tap near HELP's lower edge would hit AUTHORS without that shift.
        int x = GameDriver.getInt("menuX") + GameDriver.getInt("menuWidth") / 2;
        GameDriver.tap(x + GameDriver.getInt("offsetX"),
            GameDriver.getInt("menuY") + 20 + 2 * 19 + 9 + GameDriver.getInt("offsetY"));
        assertEquals(2, GameDriver.getInt("selection"));
        assertTrue(GameDriver.inState("stateOptions"));
    }
}
