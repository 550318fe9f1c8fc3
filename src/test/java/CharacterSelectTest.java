/*
 * Opens the character carousel from main menu row 0 and checks that its eight fighters carry
 * FightCanvas.characterNames in order, each with frame 2 loaded. It then turns the carousel both
 * ways and picks a fighter. The helper turn presses a key and waits up to three seconds for the
 * animating flag to clear, so each index check sees a carousel at rest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: NEW GAME shows the carousel of the eight fighters; 4/6 turn it, 5 picks. */
public class CharacterSelectTest {

    private static void turn(int key) throws Exception {
        GameDriver.key(key);
        GameDriver.await("the carousel to stop", 3000, () -> !GameDriver.is("animating"));
    }

    @Test
    public void carouselTurnsBothWaysAndPicks() throws Exception {
        GameDriver.start();
        GameDriver.chooseMenuRow(0);
        assertTrue(GameDriver.inState("stateCharSelect"));
        Fighter[] fighters = (Fighter[]) GameDriver.get("fighters");
        assertEquals(8, fighters.length);
        for (int i = 0; i < 8; i++) {
            assertEquals(FightCanvas.characterNames[i], fighters[i].name);
            assertNotNull(((Object[]) GameDriver.get(fighters[i], "frames"))[2]);
        }

        // From selection 0, one turn with 6 gives 1 with neighbours 0 and 2. Two turns with 4 then
        // go from 1 to 0 and wrap to 7, the last fighter.
        turn(GameDriver.KEY_6);
        assertEquals(1, GameDriver.getInt("selection"));
        assertEquals(0, GameDriver.getInt("leftIndex"));
        assertEquals(2, GameDriver.getInt("rightIndex"));
        turn(GameDriver.KEY_4);
        turn(GameDriver.KEY_4);
        assertEquals(7, GameDriver.getInt("selection"));

        // The pick starts a load, so the briefing is checked only once loaded turns true, which
        // may take up to ten seconds.
        GameDriver.key(GameDriver.KEY_5);
        GameDriver.await("the briefing", 10000, () -> GameDriver.is("loaded"));
        assertTrue(GameDriver.inState("stateBriefing"));
        assertEquals(FightCanvas.characterNames[7], GameDriver.player().name);
    }
}
