/*
 * Checks a cold start: two splashes, then the main menu with its background, six menu images and
 * sound off. It then turns sound on, raises the volume once and restarts, expecting both settings
 * back and applied to the menu music.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 1: two splashes, resources load, main menu over its background; stored settings applied. */
public class StartTest {

    @Test
    public void startShowsTwoSplashesThenTheMenuAndAppliesStoredSettings() throws Exception {
        GameDriver.start();
        assertEquals(2, GameDriver.splashes.size());
        assertTrue(GameDriver.inState("stateMainMenu"));
        assertNotNull(GameDriver.get("stageBackground"));
        assertEquals(6, ((Image[]) GameDriver.get("menuImages")).length);
        assertFalse(GameDriver.is("soundOn"));

        GameDriver.chooseMenuRow(1);
        GameDriver.key(GameDriver.KEY_6);
        // The restart shows the settings come from storage rather than from state kept in memory.
        GameDriver.restart();

        assertTrue(GameDriver.inState("stateMainMenu"));
        assertTrue(GameDriver.is("soundOn"));
        assertEquals(80, GameDriver.getInt("soundVolume"));
        assertEquals(80, GameDriver.get(GameDriver.get("menuMusic"), "volume"));
    }
}
