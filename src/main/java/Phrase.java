/**
 * Holds a text, a hotkey character and a visibility flag; the three-argument constructor and
 * create() fill the same public fields.
 */
public final class Phrase {

    public String text;
    public boolean visible;
    public char hotkey;

    public Phrase() {
    }

    public Phrase(String txt, char hk, boolean vis) {
        this.text = txt;
        this.hotkey = hk;
        this.visible = vis;
    }

    public static Phrase create(String txt, char hk, boolean vis) {
        Phrase p = new Phrase();
        p.text = txt;
        p.hotkey = hk;
        p.visible = vis;
        return p;
    }

}
