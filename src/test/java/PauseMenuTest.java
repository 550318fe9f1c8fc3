/*
 * Plays one run through a won first fight into a second fight, opens the pause there and picks
 * each row in turn with KEY_8 then KEY_5, checking the game state after every pick. The highlight
 * stays where the last pick left it, so each KEY_8 moves one row further down, and the exit row
 * comes last because it ends the run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 15: `#` or the right soft key pauses; continue, sound, controls help, exit to the main menu. */
public class PauseMenuTest {

    @Test
    public void everyPauseRowDoesItsJob() throws Exception {
        GameDriver.start();
        GameDriver.newGame();
        GameDriver.toFight();
        GameDriver.winFight();
        // Waiting on both the state and the loaded flag makes the second toFight start from a
        // ready briefing, not one still loading.
        GameDriver.await("the next briefing", 10000, () -> GameDriver.inState("stateLoadingNext") && GameDriver.is("loaded"));
        GameDriver.toFight();
        GameDriver.key(GameDriver.KEY_POUND);
        assertTrue(GameDriver.is("inPause"));
        assertEquals(5, ((Image[]) GameDriver.get("panelImages")).length);
        GameDriver.key(GameDriver.KEY_5);
        assertFalse(GameDriver.is("inPause"));
        assertTrue(GameDriver.inState("stateFight"));

        GameDriver.key(GameDriver.getInt("softKeyRight"));
        assertTrue(GameDriver.is("inPause"));
        GameDriver.keys(GameDriver.KEY_8, GameDriver.KEY_5);
        assertTrue(GameDriver.is("soundOn"));
        // Record 1 holds the sound flag, so a toggle in the pause menu is stored at once.
        assertTrue(GameDriver.record(1).readBoolean());

        GameDriver.keys(GameDriver.KEY_8, GameDriver.KEY_5);
        assertTrue(GameDriver.inState("stateOptions"));
        assertEquals(2, ((Image[]) GameDriver.get("optionImages")).length);
        // Leaving controls help returns to the fight with the pause still open.
        GameDriver.key(GameDriver.KEY_5);
        assertTrue(GameDriver.inState("stateFight"));
        assertTrue(GameDriver.is("inPause"));

        GameDriver.keys(GameDriver.KEY_8, GameDriver.KEY_5);
        assertTrue(GameDriver.inState("stateMainMenu"));
        assertFalse(GameDriver.is("inPause"));
        assertNull(GameDriver.player());
        assertEquals(8, ((Fighter[]) GameDriver.get("fighters")).length);

        // A new game after leaving a run with a win starts from nothing.
        GameDriver.newGame();
        GameDriver.key(GameDriver.KEY_5);
        assertEquals(0, GameDriver.getInt("winCount"));
        assertEquals(0, ((Vector) GameDriver.get("beatenEnemies")).size());
        assertEquals(1, ((Vector) GameDriver.get("friends")).size());
    }
}
