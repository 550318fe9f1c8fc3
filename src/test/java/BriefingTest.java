/*
 * Starts the game, takes NEW GAME through to a loaded briefing and checks what the briefing holds:
 * three label images, info images, a background, every frame slot of both fighters filled, and a
 * list of seven enemy names. The right-hand fighter must carry the first of those names. A 5 then
 * moves to fight prep, which keeps a single label image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 8: after a pick, the briefing names the opponent, shows a hint and loads both fighters and a background. */
public class BriefingTest {

    @Test
    public void briefingLoadsTheFightThenFiveGoesOn() throws Exception {
        GameDriver.start();
        GameDriver.newGame();
        assertEquals(3, ((Image[]) GameDriver.get("labelImages")).length);
        assertNotNull(GameDriver.get("infoImages"));
        assertNotNull(GameDriver.get("backgroundImage"));
        Fighter[] both = {GameDriver.player(), GameDriver.enemy()};
        for (int f = 0; f < both.length; f++) {
            Object[] frames = (Object[]) GameDriver.get(both[f], "frames");
            for (int i = 0; i < frames.length; i++) {
                assertNotNull(frames[i]);
            }
        }
        Vector enemies = (Vector) GameDriver.get("enemies");
        assertEquals(7, enemies.size());
        assertEquals(enemies.elementAt(0), GameDriver.enemy().name);

        GameDriver.key(GameDriver.KEY_5);
        assertTrue(GameDriver.inState("stateFightPrep"));
        assertEquals(1, ((Image[]) GameDriver.get("labelImages")).length);
    }
}
