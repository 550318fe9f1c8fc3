/*
 * Starts a fight and lands two plain hits with 5, waiting before each one for the player to stand
 * idle. It then waits for the combo bubble to rise fully to bubbleMax. Typing the player's combo
 * digits must put the player in its block state, and once idle again the enemy must have lost
 * exactly heavyDamage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Job 11: after two hits the combo bubble rises; typing its digits makes the special hit. */
public class ComboTest {

    @Test
    public void typedComboMakesTheHeavyHit() throws Exception {
        GameDriver.start();
        GameDriver.newGame();
        GameDriver.toFight();
        Fighter player = GameDriver.player();
        Fighter enemy = GameDriver.enemy();
        for (int hit = 0; hit < 2; hit++) {
            assertFalse(player.blocking);
            GameDriver.await("the player to stand", 5000, () -> player.state == player.stateIdle);
            GameDriver.key(GameDriver.KEY_5);
        }
        GameDriver.await("the combo bubble", 5000, () -> GameDriver.getInt("bubbleOffset") == GameDriver.getInt("bubbleMax"));
        GameDriver.await("the player to stand", 5000, () -> player.state == player.stateIdle);

        // Health is sampled after the two plain hits have settled, so the check counts only the
        // special hit.
        int health = enemy.health;
        GameDriver.type(player.combo);
        assertEquals(player.stateBlock, player.state);
        GameDriver.await("the special hit", 5000, () -> player.state == player.stateIdle);
        assertEquals(health - player.heavyDamage, enemy.health);
    }
}
