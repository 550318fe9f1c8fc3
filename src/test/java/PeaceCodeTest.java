/*
 * Loses the first fight twice to reach the peace code: after one defeat `*` shows nothing, after
 * the second it shows a 7-character answer that the left soft key hides and `*` brings back.
 * Typing that answer moves to the next briefing with the opponent among the friends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Job 14: after two defeats `*` shows a 7-digit code; typing it ends the round in peace. */
public class PeaceCodeTest {

    @Test
    public void codeOnlyAfterTwoDefeatsAndTypingItMakesPeace() throws Exception {
        GameDriver.start();
        GameDriver.newGame();
        GameDriver.toFight();
        String opponent = GameDriver.enemy().name;
        GameDriver.loseFight();
        GameDriver.key(GameDriver.KEY_STAR);
        assertFalse(GameDriver.is("hintVisible"));

        // The second attempt waits out defeatDelay before talk(0) starts the rematch.
        Thread.sleep(((Long) GameDriver.get("defeatDelay")).longValue());
        GameDriver.talk(0);
        GameDriver.loseFight();
        GameDriver.key(GameDriver.KEY_STAR);
        assertTrue(GameDriver.is("hintVisible"));
        String code = (String) GameDriver.get("hintAnswer");
        assertEquals(7, code.length());

        GameDriver.key(GameDriver.getInt("softKeyLeft"));
        assertFalse(GameDriver.is("hintVisible"));
        GameDriver.key(GameDriver.KEY_STAR);
        assertTrue(GameDriver.is("hintVisible"));
        assertEquals(7, ((String) GameDriver.get("hintAnswer")).length());

        GameDriver.type((String) GameDriver.get("hintAnswer"));
        GameDriver.await("the next briefing", 10000, () -> GameDriver.inState("stateLoadingNext"));
        assertTrue(((Vector) GameDriver.get("friends")).contains(opponent));
    }
}
