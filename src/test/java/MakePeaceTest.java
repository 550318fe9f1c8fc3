import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Job 12: PEACE in fight prep; after the peace talk the opponent becomes a friend and the next one comes. */
public class MakePeaceTest {

    @Test
    public void peaceTalkMakesTheOpponentAFriend() throws Exception {
        GameDriver.start();
        GameDriver.newGame();
        String opponent = GameDriver.enemy().name;
        GameDriver.makePeace();

        assertTrue(((Vector) GameDriver.get("friends")).contains(opponent));
        assertEquals(0, ((Vector) GameDriver.get("beatenEnemies")).size());
        assertEquals(1, GameDriver.getInt("enemyIndex"));
        assertEquals(0, GameDriver.getInt("winCount"));
    }
}
