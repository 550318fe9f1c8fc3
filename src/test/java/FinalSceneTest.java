/*
 * Plays a whole game: three peace talks, then four fights won from fight prep, after which the
 * game enters the victory scroll. Each beaten opponent, in the order beaten, must in turn become
 * the right-hand fighter, with the scroll past 268 and the bubble on the right. Two presses of 5
 * answer it and move on. After the last one the game returns to the main menu with gameOverShown
 * false, the final music playing and record 3 of Options at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 17: after the last opponent the beaten ones fall past the window with their lines, then GAME OVER. */
public class FinalSceneTest {

    @Test
    public void lastOpponentLeadsToTheFinalSceneAndBackToTheMenu() throws Exception {
        GameDriver.start();
        GameDriver.chooseMenuRow(1);
        GameDriver.newGame();
        for (int round = 0; round < 3; round++) {
            GameDriver.makePeace();
        }
        // Four opponents are left and four wins are needed: from here on only the fight is offered.
        assertTrue(GameDriver.is("lastRound"));
        // In each round, 5 opens fight prep and 8 must leave the selection at 0. The round ends
        // either at the next loaded briefing or, after the fourth win, in the victory scroll.
        for (int round = 0; round < 4; round++) {
            GameDriver.key(GameDriver.KEY_5);
            GameDriver.key(GameDriver.KEY_8);
            assertEquals(0, GameDriver.getInt("selection"));
            GameDriver.talk(0);
            assertEquals(0, GameDriver.getInt("talkBranch"));
            GameDriver.winFight();
            GameDriver.await("the round's end", 10000,
                () -> GameDriver.is("loaded") && GameDriver.inState("stateLoadingNext") || GameDriver.inState("stateVictoryScroll"));
        }
        assertTrue(GameDriver.inState("stateVictoryScroll"));
        Vector beaten = (Vector) GameDriver.get("beatenEnemies");
        assertEquals(4, beaten.size());
        // One portrait image must be loaded for each friend.
        assertEquals(((Vector) GameDriver.get("friends")).size(), ((Vector) GameDriver.get("portraitImages")).size());
        Object stage = GameDriver.get("talkBubble");

        for (int i = 0; i < beaten.size(); i++) {
            GameDriver.await("the fall past the window and its bubble", 10000,
                () -> GameDriver.getInt("currentSubState") == GameDriver.getInt("subSpawn")
                    && GameDriver.get(stage, "side").equals(new Character('R')));
            GameDriver.settle();
            assertEquals(beaten.elementAt(i), GameDriver.enemy().name);
            assertTrue(GameDriver.getInt("scrollY") > 268);
            // The first 5 moves the bubble to the left. The second goes on to the next fall, or
            // after the fourth opponent to the menu.
            GameDriver.key(GameDriver.KEY_5);
            assertEquals(new Character('L'), GameDriver.get(stage, "side"));
            GameDriver.key(GameDriver.KEY_5);
        }
        assertTrue(GameDriver.inState("stateMainMenu"));
        assertFalse(GameDriver.is("gameOverShown"));
        assertEquals(Player.STARTED, ((Player) GameDriver.get(GameDriver.get("finalMusic"), "player")).getState());
        assertEquals(0, GameDriver.record(3).readInt());
    }
}
