/*
 * Main menu row 3 must open the credits with seven info images, and a key 8 must lead straight
 * back to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 5: AUTHORS shows the credits list; a key goes back. */
public class CreditsTest {

    @Test
    public void creditsListThenBack() throws Exception {
        GameDriver.start();
        GameDriver.chooseMenuRow(3);
        assertTrue(GameDriver.inState("stateCredits"));
        assertEquals(7, ((Image[]) GameDriver.get("infoImages")).length);

        GameDriver.key(GameDriver.KEY_8);
        assertTrue(GameDriver.inState("stateMainMenu"));
    }
}
