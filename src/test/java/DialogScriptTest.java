/*
 * Checks how DialogScript reads the dialog files under /res/: the friend and enemy speech lists,
 * two-branch choice talks, the final sections and the cutting of long phrases into bubbles. The
 * device starts once, and a single TextLayout on /res/Images.res is built for all tests. Each test
 * builds a fresh script configured with that layout, a width of 146 px and three lines. Private
 * lists are read through GameDriver.get, and the private wrapLines is called by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** DialogScript on the shipped dialog files. */
public class DialogScriptTest {
    private static TextLayout layout;

    @BeforeClass
    public static void startDevice() throws Exception {
        GameDriver.start();
        layout = new TextLayout("/res/Images.res");
    }

    private static DialogScript script() {
        DialogScript script = new DialogScript("/res/");
        script.configure(layout, 146, 3);
        return script;
    }

    /**
     * Gives one branch of the last loaded choice talk; the tests read index 0 as the fight talk
     * and index 1 as the peace talk.
     */
    private static Vector branch(DialogScript script, int index) throws Exception {
        return ((Vector[]) GameDriver.get(script, "optionPhrases"))[index];
    }

    /**
     * Joins the speaker character of each phrase, so a talk of left, right, left, right reads
     * "LRLR".
     */
    private static String speakers(Vector phrases) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < phrases.size(); i++) {
            s.append(((Phrase) phrases.elementAt(i)).speaker);
        }
        return s.toString();
    }

    @Test
    public void speechSectionsFillTheFriendAndEnemyLists() {
        DialogScript script = script();
        script.loadSpeech("Soldat", 1);
        script.loadSpeech("Raper", 2);
        // In list 1, phrases 0 and 3 must match while phrase 2 differs; list 2 must not repeat
        // list 1's first text.
        script.selectList(1, 0);
        String first = script.textAt(0);
        assertFalse(first.equals(script.textAt(2)));
        assertEquals(first, script.textAt(3));
        script.selectList(2, 0);
        assertFalse(first.equals(script.textAt(0)));
        assertFalse(script.textAt(2).equals(script.textAt(0)));
    }

    @Test
    public void choicesReadBothBranchesAndMarkTheLastPhrase() throws Exception {
        DialogScript script = script();
        // Gopnik's sections for Metal come first in its file and those for Raper last.
        String[] opponents = {"Metal", "Raper"};
        for (int o = 0; o < opponents.length; o++) {
            // The same script loads both opponents in turn, and each branch must still read
            // exactly four speakers, so a second load has to replace the lists rather than add to
            // them.
            script.loadChoices("Gopnik", opponents[o]);
            Vector fight = branch(script, 0);
            assertEquals("LRLR", speakers(fight));
            for (int i = 0; i < fight.size(); i++) {
                // Only the last phrase of the fight branch may carry endsTurn.
                assertEquals(i == fight.size() - 1, ((Phrase) fight.elementAt(i)).endsTurn);
            }
            // The peace talk's long reply is cut into bubbles of at most three lines.
            Vector peace = branch(script, 1);
            assertEquals("LRRL", speakers(peace));
            assertFalse(((Phrase) peace.elementAt(2)).endsTurn);
            assertTrue(((Phrase) peace.elementAt(3)).endsTurn);
            for (int i = 1; i < 3; i++) {
                assertTrue(layout.countLines(((Phrase) peace.elementAt(i)).text, 146) <= 3);
            }
        }
    }

    @Test
    public void aCutPhraseKeepsItsEndOfTurnMarkOnItsLastPart() throws Exception {
        StringBuffer text = new StringBuffer("12");
        for (int i = 0; i < 40; i++) {
            text.append(" 12");
        }
        Vector list = new Vector();
        list.addElement(Phrase.create(text.toString(), 'L', true));
        list.addElement(Phrase.create("12", 'R', true));
        // The text is 41 groups of "12" with 40 spaces between them, which is 652 px at 6 px a
        // digit and 4 px a space. That is more than three 146 px lines can hold, so the left
        // phrase is cut into two parts.
        Method wrap = DialogScript.class.getDeclaredMethod("wrapLines", Vector.class);
        wrap.setAccessible(true);
        Vector parts = (Vector) wrap.invoke(script(), list);
        assertEquals("LLR", speakers(parts));
        // The end-of-turn mark moves to the last part of the cut phrase, and the short right
        // phrase stays whole.
        assertFalse(((Phrase) parts.elementAt(0)).endsTurn);
        assertTrue(((Phrase) parts.elementAt(1)).endsTurn);
    }

    @Test
    public void talkEndsAtItsLastPhrase() {
        DialogScript script = script();
        script.loadChoices("Anime", "Komper");
        script.selectList(0, 1);
        // Starting at phrase 0, three advances reach the first end-of-turn phrase at index 3. One
        // more advance moves on to index 4, which also ends a turn.
        script.phraseIndex = 0;
        int steps = 0;
        while (!script.isTurnEnd()) {
            script.advance();
            steps++;
        }
        assertEquals(3, steps);
        script.advance();
        assertEquals(4, script.phraseIndex);
        assertTrue(script.isTurnEnd());
    }

    @Test
    public void finalSectionsGiveFriendAndEnemyLines() throws Exception {
        DialogScript script = script();
        script.loadFinal();
        assertEquals(3, ((Vector) GameDriver.get(script, "friendPhrases")).size());
        Vector enemies = (Vector) GameDriver.get(script, "enemyPhrases");
        assertEquals(8, enemies.size());
        assertFalse(((Phrase) enemies.elementAt(0)).text.equals(((Phrase) enemies.elementAt(7)).text));
    }
}
