import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** Job 9: FIGHT in fight prep plays the branch's bubbles from the dialog file; 5 steps, the last one ends the talk. */
public class TalkTest {

    @Test
    public void fightTalkShowsEachPhraseOnItsSpeakersSide() throws Exception {
        GameDriver.start();
        GameDriver.newGame();
        GameDriver.key(GameDriver.KEY_5);
        GameDriver.key(GameDriver.KEY_5);
        Object stage = GameDriver.get("talkBubble");
        Vector talk = ((Vector[]) GameDriver.get(GameDriver.get("dialog"), "optionPhrases"))[0];
        assertEquals(4, talk.size());
        for (int i = 0; i < talk.size(); i++) {
            assertEquals(GameDriver.getInt(i < 3 ? "subSpawn" : "subOutro"), GameDriver.getInt("currentSubState"));
            assertEquals(((Phrase) talk.elementAt(i)).speaker, GameDriver.get(stage, "side"));
            GameDriver.key(GameDriver.KEY_5);
        }
        assertEquals(GameDriver.getInt("subIdle"), GameDriver.getInt("currentSubState"));
    }
}
