/*
 * Loads dialog phrases from binary resource files under basePath + "dialogs/", splits long phrases
 * to fit the text area, and steps through them one at a time. Each load method reads UTF strings
 * through DataInputStream.readUTF and looks for a named section opened by a "~speech~" marker. It
 * fills friendPhrases, enemyPhrases or the two optionPhrases lists, then passes them through
 * wrapLines. configure must run before any load, because wrapLines uses the measurer. selectList
 * then points currentList at one list, and getSpeaker, advance, currentText, textAt and isTurnEnd
 * read that list with phraseIndex as the cursor.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class DialogScript {
    private TextLayout measurer;             // измеритель/разбивка текста
    private String basePath;                 // базовый путь к диалогам
    /**
     * List chosen by selectList; every reading method below goes through it, so selectList must
     * run after the matching load and before them.
     */
    private Vector currentList;
    private Vector friendPhrases;            // фразы «друга» после обёртки
    private Vector enemyPhrases;             // фразы «врага» после обёртки
    /**
     * Index 0 holds the section named fileName-branch-1, index 1 the one named fileName-branch-2.
     */
    private Vector[] optionPhrases;            // две ветки диалога
    /**
     * Passed to countLines and copied into the measurer's maxWidth before each wrap.
     */
    public int maxWidth;  // макс.ширина текста в ПИКСЕЛЯХ
    /**
     * A phrase whose counted line count exceeds this is cut into pieces of this many lines each.
     */
    public int maxLines;  // сколько строк помещаем в одну фразу
    /**
     * Cursor into currentList; advance stops it at currentList.size(), one past the last phrase,
     * where isTurnEnd reports true.
     */
    public int phraseIndex; // локальный индекс текущей фразы

    /**
     * basePath is prefixed to every resource name, giving basePath + "dialogs/" + name + ".txt".
     */
    public DialogScript(String path) {
        this.basePath    = path;
    }

    // Инициализация измерителя и параметров обёртки
    public final void configure(TextLayout measurer,
                                 int maxWidth,
                                 int maxLines) {
        this.measurer    = measurer;
        this.maxWidth    = maxWidth;
        this.maxLines= maxLines;
    }

    /**
     * Breaks each phrase into chunks of at most maxLines lines when countLines() reports more
     * than maxLines; a null list is returned as null, so callers keep a null field.
     */
    private Vector wrapLines(Vector list){
        if(list == null) {
            System.out.println("list with frazes is null!");
            return list;
        }

        Vector    outList      = new Vector();
        // The measurer's own width field is set here because its wrapLines call below takes no
        // width argument.
        measurer.maxWidth       = maxWidth;

        // Пройдём по списку фраз
        for (int i = 0; i < list.size(); i++) {
            Phrase p      = (Phrase) list.elementAt(i);
            String txt    = p.text;

            // Example: with maxLines 2, a phrase counted at 2 lines is copied as it is, while one
            // counted at 3 is split.
            int lineCount  = measurer.countLines(txt, maxWidth);
            if (lineCount > maxLines) {
                // слишком длинная — режем на части по maxLines строк
                String[] lines = measurer.wrapLines(txt, true);
                // Example: 7 lines with maxLines 3 give chunks starting at 0, 3 and 6, i.e. "a
                // b c", "d e f", "g".
                for (int idx = 0; idx < lines.length; idx += maxLines) {
                    // Up to maxLines wrapped lines are joined with single spaces, so each piece is
                    // again one string; slots past the end of lines leave it shorter and mark it
                    // last.
                    String line = "";
                    boolean isLast = false;
                    for (int w = 0; w < maxLines; w++) {
                        if (idx + w < lines.length) {
                            if (!line.equals(""))
                                line = line + " ";
                            line = line + lines[idx + w];
                        } else {
                            isLast = true;
                        }
                    }
                    // The last chunk of a phrase counts as last even when it fills all
                    // maxLines slots exactly.
                    if (idx + maxLines >= lines.length)
                        isLast = true;
                    // The last chunk of the list's last phrase ends the talk; the last chunk of
                    // any other phrase keeps that phrase's end-of-turn mark.
                    if (i == list.size() - 1)
                        outList.addElement(new Phrase(line, p.speaker, isLast));
                    else
                        outList.addElement(new Phrase(line, p.speaker, isLast && p.endsTurn));
                }
            } else {
                // влезло в одну строку
                outList.addElement(
                        new Phrase(txt, p.speaker, p.endsTurn)
                );
            }
        }

        // Debug dump of every wrapped phrase as text,speaker,endsTurn.
        for(int i =  0; i < outList.size(); i++){
            Phrase phrase =  (Phrase)outList.elementAt(i);
            String line  = phrase.text + "," + phrase.speaker + "," +phrase.endsTurn;
            System.out.println("dlg: " + line);
        }
        // A new Vector is returned, and callers replace their field with it, so the list passed in
        // is dropped.
        return outList;
    }

    /**
     * isFriend 1 fills friendPhrases and 2 fills enemyPhrases; the phrases come from a single
     * section named exactly fileName inside fileName.txt, one string per phrase.
     */
    public final void loadSpeech(String fileName, int isFriend) {
        String type = null;
        String line = null;
        DataInputStream stream = null;
        boolean isFound = false;
        // The target list is cleared in place or created, so phrases from an earlier load are
        // discarded.
        if(isFriend == 1)
            if(friendPhrases == null)
                friendPhrases = new Vector();
            else
                friendPhrases.removeAllElements();
        if(isFriend == 2)
            if(enemyPhrases == null)
                enemyPhrases = new Vector();
            else
                enemyPhrases.removeAllElements();
        try {
            stream = new DataInputStream(getClass().getResourceAsStream(basePath + "dialogs/" + fileName + ".txt"));
            // The loop ends on a "~konec~" type, after the wanted section is read, or when readUTF
            // throws, for example EOFException at the end of the stream, which lands in the catch
            // below.
            while(true) {
                type = stream.readUTF();
                line = stream.readUTF();
                // Strings are read in pairs; when the second of a pair is the "~speech~" marker,
                // the pair is shifted by one so type becomes the marker and line the section name
                // after it.
                if(line.equals("~speech~")) {
                    type = line;
                    line = stream.readUTF();
                }
                if(type.equals("~konec~"))
                    break;
                if(type.equals("~speech~") && line.equals(fileName)){
                    // Every string up to the next "~speech~" or "~konec~" is one phrase, stored
                    // with speaker '0' and no end-of-turn mark.
                    do {
                        if((type = stream.readUTF()).equals("~speech~") || type.equals("~konec~"))
                            break;
                        if(isFriend == 1)
                            friendPhrases.addElement(Phrase.create(type, '0', false));
                        if(isFriend == 2)
                            enemyPhrases.addElement(Phrase.create(type, '0', false));
                    } while(true);
                    isFound = true;
                }
                if(isFound)
                    break;
            }
            stream.close();
        }
        catch(IOException e) {
            try { stream.close(); } catch(IOException closeError) { }
        }
        // Both lists go through wrapLines even when only one was loaded; a list that was never
        // created stays null.
        friendPhrases = wrapLines(friendPhrases);
        enemyPhrases = wrapLines(enemyPhrases);
    }

    /**
     * Reads Final.txt for two sections, FinalFriend into friendPhrases and FinalVrag into
     * enemyPhrases, both cleared first; it stops once both are read, at "~konec~", or on a read
     * error.
     */
    public final void loadFinal() {
        String type = null;
        String line = null;
        DataInputStream stream = null;
        boolean isFriendFound = false;
        boolean isEnemyFound = false;
        if(friendPhrases == null)
            friendPhrases = new Vector();
        else
            friendPhrases.removeAllElements();
        if(enemyPhrases == null)
            enemyPhrases = new Vector();
        else
            enemyPhrases.removeAllElements();
        try {
            stream = new DataInputStream(getClass().getResourceAsStream(basePath + "dialogs/Final" + ".txt"));
            while(true) {
                type = stream.readUTF();
                line = stream.readUTF();
                if(line.equals("~speech~")) {
                    type = line;
                    line = stream.readUTF();
                }
                if(type.equals("~konec~"))
                    break;
                if(type.equals("~speech~") && line.equals("FinalFriend")){
                    do {
                        if((type = stream.readUTF()).equals("~speech~") || type.equals("~konec~"))
                            break;
                        friendPhrases.addElement(Phrase.create(type, '0', false));
                    } while(true);
                    // The section loop has just consumed the next "~speech~" marker, so the
                    // following string is that section's name; reading it here lets the FinalVrag
                    // check below match in the same pass when the sections are adjacent.
                    line = stream.readUTF();
                    isFriendFound = true;
                }
                if(type.equals("~speech~") && line.equals("FinalVrag")){
                    do {
                        if((type = stream.readUTF()).equals("~speech~") || type.equals("~konec~"))
                            break;
                        enemyPhrases.addElement(Phrase.create(type, '0', false));
                    } while(true);
                    line = stream.readUTF();
                    isEnemyFound = true;
                }
                if(isFriendFound && isEnemyFound)
                    break;
            }
            stream.close();
        }
        catch(IOException ioexception) {
            try { stream.close(); } catch(IOException closeError) { }
        }
        friendPhrases = wrapLines(friendPhrases);
        enemyPhrases = wrapLines(enemyPhrases);
    }

    // Загрузить ветки диалога (optionX-1, optionX-2), заполняет optionPhrases
    public final void loadChoices(String fileName, String branch) {
        String type = null;
        String line = null;
        String name = null;
        DataInputStream stream = null;
        boolean isFound = false;
        // Both branch lists are created once and then cleared on later calls, so the array stays
        // the same object.
        if(optionPhrases == null){
            optionPhrases = new Vector[2];
            optionPhrases[0] = new Vector();
            optionPhrases[1] = new Vector();
        }
        else{
            optionPhrases[0].removeAllElements();
            optionPhrases[1].removeAllElements();
        }
        try {
            stream = new DataInputStream(getClass().getResourceAsStream(basePath + "dialogs/" + fileName + ".txt"));
            while(true) {
                type = stream.readUTF();
                line = stream.readUTF();
                if(line.equals("~speech~")) {
                    type = line;
                    line = stream.readUTF();
                }
                if(type.equals("~konec~"))
                    break;
                // Section names are built by concatenation; for fileName "d3" and branch "a" they
                // are "d3-a-1" and "d3-a-2".
                if(type.equals("~speech~") && line.equals(fileName +"-"+ branch +"-1")){
                    // Each entry here is three strings: a speaker, of which only the first
                    // character is kept, the text, and a flag where "f" means the phrase does not
                    // end the turn and any other value means it does.
                    do {
                        if((type = stream.readUTF()).equals("~speech~") || type.equals("~konec~"))
                            break;
                        line = stream.readUTF();
                        name = stream.readUTF();
                        if(name.equals("f")){
                            optionPhrases[0].addElement(Phrase.create(line, type.charAt(0), false));
                            continue;
                        }
                        optionPhrases[0].addElement(Phrase.create(line, type.charAt(0), true));
                    } while(true);
                    // As in loadFinal, this reads the name after the marker that ended the
                    // section, so a -2 section right after it is matched below in the same pass.
                    line = stream.readUTF();
                    isFound = true;
                }
                if(type.equals("~speech~") && line.equals(fileName + "-"+ branch +"-2")){
                    do {
                        if((type = stream.readUTF()).equals("~speech~") || type.equals("~konec~"))
                            break;
                        line = stream.readUTF();
                        name = stream.readUTF();
                        if(name.equals("f")){
                            optionPhrases[1].addElement(Phrase.create(line, type.charAt(0), false));
                            continue;
                        }
                        optionPhrases[1].addElement(Phrase.create(line, type.charAt(0), true));
                    } while(true);

                    // The search stops only when the -2 section is read after the -1 section was
                    // found; otherwise it goes on to "~konec~" or the end of the stream.
                    if(isFound)
                        break;
                }
            }
            stream.close();
        }
        catch(IOException e) {
            try { stream.close(); } catch(IOException closeError) { }
        }
        // wrapLines keeps each piece's speaker, so the per-phrase speakers read above survive the
        // split.
        optionPhrases[0] = wrapLines(optionPhrases[0]);
        optionPhrases[1] = wrapLines(optionPhrases[1]);
    }

    /**
     * Speaker of the phrase at ind in currentList, as stored by the load method that filled that
     * list.
     */
    public final char getSpeaker(int ind) {
        return ((Phrase)currentList.elementAt(ind)).speaker;
    }

    // Выбрать текущий список для диалога
    // mode: 0=choices,1=friend,2=enemy; branch:0=1-я, 1=2-я
    public final void selectList(int mode, int branch) {
        // Any other mode leaves currentList unchanged; mode 0 needs loadChoices to have run, since
        // optionPhrases starts as null, and branch must be 0 or 1.
        if(mode == 0)
            currentList = optionPhrases[branch];
        if(mode == 1)
            currentList = friendPhrases;
        if(mode == 2)
            currentList = enemyPhrases;
    }

    // Перейти к следующей фразе
    public final void advance() {
        // The index may reach currentList.size() but not pass it, so repeated calls at the end do
        // nothing.
        if (phraseIndex < currentList.size())
            phraseIndex++;
    }

    // Текущий текст для показа
    public final String currentText() {
        // phraseIndex must be below currentList.size() here; Vector.elementAt throws at the
        // one-past-the-end position that advance can reach.
        return ((Phrase)currentList.elementAt(phraseIndex)).text;
    }

    public final String textAt(int index) {
        // An index outside the list falls back to the first phrase; for a list of 4, textAt(7) and
        // textAt(-1) both return the text at 0.
        if(index < 0 || index >= currentList.size())
            index = 0;
        return ((Phrase)currentList.elementAt(index)).text;
    }

    // Проверка: конец реплики или показана последняя фраза
    public final boolean isTurnEnd() {
        // At one past the last phrase this reports true without reading the list; otherwise the
        // phrase's own endsTurn mark decides.
        if (phraseIndex == currentList.size())
            return true;
        return ((Phrase)currentList.elementAt(phraseIndex)).endsTurn;
    }

}
