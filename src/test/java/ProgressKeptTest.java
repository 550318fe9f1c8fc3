/*
 * Ends the first round by peace, copies both rosters and checks the stored records against them
 * slot by slot. A restart must then resume at the second opponent's briefing with equal rosters,
 * and KEY_5 must reach fight prep with the friends kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Job 16: after a finished round a restart resumes the run at the next briefing with the same rosters. */
public class ProgressKeptTest {

    @Test
    public void restartResumesTheStoredRun() throws Exception {
        GameDriver.start();
        GameDriver.newGame();
        String player = GameDriver.player().name;
        GameDriver.makePeace();
        // Clones keep the expected rosters fixed even if the live vectors change later.
        Vector enemies = (Vector) ((Vector) GameDriver.get("enemies")).clone();
        Vector friends = (Vector) ((Vector) GameDriver.get("friends")).clone();

        // The fixed layout: index, player, wins, seven opponents, four friend slots, then the beaten slots.
        assertEquals(1, GameDriver.record(3).readInt());
        assertEquals(player, GameDriver.record(4).readUTF());
        assertEquals(0, GameDriver.record(5).readInt());
        for (int i = 0; i < 7; i++) {
            assertEquals(enemies.elementAt(i), GameDriver.record(6 + i).readUTF());
        }
        for (int i = 0; i < 4; i++) {
            // Friend slots past the current friends hold empty strings, and after a peace round
            // all four beaten slots are empty.
            assertEquals(i < friends.size() ? friends.elementAt(i) : "", GameDriver.record(13 + i).readUTF());
            assertEquals("", GameDriver.record(17 + i).readUTF());
        }

        GameDriver.restart();
        GameDriver.await("the resumed briefing", 10000, () -> GameDriver.is("loaded"));
        assertTrue(GameDriver.inState("stateBriefing"));
        assertEquals(player, GameDriver.player().name);
        // enemyIndex was 1 after the peace, so the resumed opponent is the second enemy.
        assertEquals(enemies.elementAt(1), GameDriver.enemy().name);
        assertEquals(enemies, GameDriver.get("enemies"));

        GameDriver.key(GameDriver.KEY_5);
        assertTrue(GameDriver.inState("stateFightPrep"));
        assertEquals(friends, GameDriver.get("friends"));
        assertEquals(0, GameDriver.getInt("winCount"));
    }
}
