/*
 * Opens menu row 1 first, then starts a new game and steps through the fight talk. It waits for
 * the enemy to cost the player health while the talk bubble sits on the right. A 5 from idle must
 * then start the player's attack, move the bubble to the left and take exactly lightDamage off the
 * enemy. winFight then knocks the enemy out, and the victory dialog, the win music and the next
 * briefing must follow. enemyIndex, winCount and beatenEnemies each advance by one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

/** Job 10: the player hits with 5, the enemy attacks by itself, a knockout shows VICTORY and leads on. */
public class FightAndWinTest {

    @Test
    public void bothSidesHitAndAKnockoutLeadsToTheNextOpponent() throws Exception {
        GameDriver.start();
        GameDriver.chooseMenuRow(1);
        GameDriver.newGame();
        GameDriver.toFight();
        Fighter player = GameDriver.player();
        Fighter enemy = GameDriver.enemy();
        Object stage = GameDriver.get("talkBubble");

        GameDriver.await("the enemy's own attack", 10000,
            () -> player.health < player.maxHealth && GameDriver.get(stage, "side").equals(new Character('R')));
        GameDriver.await("the player to stand", 5000, () -> player.state == player.stateIdle);
        GameDriver.key(GameDriver.KEY_5);
        assertEquals(player.stateAttack, player.state);
        assertEquals(new Character('L'), GameDriver.get(stage, "side"));
        GameDriver.await("the hit", 5000, () -> enemy.health == enemy.maxHealth - player.lightDamage);

        GameDriver.winFight();
        assertEquals(0, enemy.health);
        assertEquals(1, ((Image[]) GameDriver.get("dialogImages")).length);
        // The win music's Player is read from the private player field of the winMusic object;
        // STARTED means it is playing.
        assertEquals(Player.STARTED, ((Player) GameDriver.get(GameDriver.get("winMusic"), "player")).getState());
        GameDriver.await("the next briefing", 10000, () -> GameDriver.inState("stateLoadingNext") && GameDriver.is("loaded"));
        Vector enemies = (Vector) GameDriver.get("enemies");
        assertEquals(1, GameDriver.getInt("enemyIndex"));
        assertEquals(1, GameDriver.getInt("winCount"));
        assertTrue(((Vector) GameDriver.get("beatenEnemies")).contains(enemy.name));
        assertEquals(enemies.elementAt(1), GameDriver.enemy().name);
    }
}
