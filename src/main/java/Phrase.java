/**
 * Holds a text, the speaker's side ('L' or 'R', or '0' outside a talk) and an end-of-turn flag;
 * the three-argument constructor and create() fill the same public fields.
 */
public final class Phrase {

    public String text;
    public boolean endsTurn;
    public char speaker;

    public Phrase() {
    }

    public Phrase(String text, char speaker, boolean endsTurn) {
        this.text = text;
        this.speaker = speaker;
        this.endsTurn = endsTurn;
    }

    public static Phrase create(String text, char speaker, boolean endsTurn) {
        Phrase p = new Phrase();
        p.text = text;
        p.speaker = speaker;
        p.endsTurn = endsTurn;
        return p;
    }

}
