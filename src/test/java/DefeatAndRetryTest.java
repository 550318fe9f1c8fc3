/*
 * Enters a fight without hitting back, so the enemy knocks the player out, and checks the defeat
 * panel's three dialog images. A 5 pressed at once must leave the game in the defeat state. After
 * sleeping defeatDelay milliseconds, a second 5 restarts the fight at its spawn sub-state with the
 * player back at full health.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 13: a knocked-out player sees "you lost"; 5 after the delay restarts the fight. */
public class DefeatAndRetryTest {

    @Test
    public void defeatPanelThenFiveAfterTheDelayRestarts() throws Exception {
        GameDriver.start();
        GameDriver.newGame();
        GameDriver.toFight();
        GameDriver.loseFight();
        assertEquals(0, GameDriver.player().health);
        assertEquals(3, ((Image[]) GameDriver.get("dialogImages")).length);

        GameDriver.key(GameDriver.KEY_5);
        assertTrue(GameDriver.inState("stateDefeat"));
        Thread.sleep(((Long) GameDriver.get("defeatDelay")).longValue());
        GameDriver.key(GameDriver.KEY_5);
        assertTrue(GameDriver.inState("stateFight"));
        assertEquals(GameDriver.getInt("subSpawn"), GameDriver.getInt("currentSubState"));
        assertEquals(Fighter.fullHealth, GameDriver.player().health);
    }
}
