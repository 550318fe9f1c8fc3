/*
 * Runs a whole fighting game on one fixed 176x208 scene that is centred on the real screen.
 * startGame() starts a game thread, and run() on that thread loads resources behind two splash
 * screens and then loops. Each pass of the loop handles the one pending key, advances timers and
 * fights in updateGame(), and repaints through waitFrame(), which blocks until paint() has drawn
 * the frame. Screens are integer state codes in currentState, and drawState() both renders the
 * current one and turns a pointer tap into a pendingKey, so touch input reaches handleKeyInput()
 * one pass later, the same way a key does. A run picks a character and builds a shuffled enemy
 * list; for each enemy it shows a loading briefing, a fight-or-peace choice, a dialogue and then a
 * fight, and it collects beaten enemies and friends for a closing march. Sound settings and run
 * progress are kept in the "Options" record store, which is written after each opponent and read
 * at launch.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class FightCanvas extends Canvas implements Runnable {
    /**
     * Top-left corner of the box used by the main menu, help and credits screens, in scene
     * coordinates. The box only drifts when bouncing is true.
     */
    private int menuX;

    private int menuY;

    private int menuWidth;

    private int menuHeight;

    /**
     * Drift direction of the menu box, +1 or -1 on each axis. updateGame moves the box 1 px across
     * and 2 px up or down per tick, and flips the sign at each scene edge.
     */
    private int dirX;

    private int dirY;

    /**
     * Enables the drifting menu box. The constructor sets it to false, so run() and updateGame()
     * leave the box at (20, 60) unless it is changed.
     */
    private boolean bouncing;

    /**
     * Left inset of the pause panel. innerWidth is the scene width minus this inset on both sides:
     * 176 - 2 * 13 = 150.
     */
    private int margin;

    private int innerWidth;

    /**
     * Slide of the pause panel. panelY is its top edge, and updateGame moves it by panelSpeed per
     * tick between 208 - panelHeight (fully shown at 123) and 208 (hidden below the scene).
     */
    private int panelHeight;

    private int panelY;

    private int panelSpeed;

    /**
     * Entries 1 and 2 are the two sound labels. drawMenuItems shows only the one that matches
     * soundOn, so the menu has one row fewer than this array has entries.
     */
    private final String[] mainMenuItems;

    /**
     * Pause menu texts, with the same pair of sound labels at index 1 and 2 as the main menu.
     */
    private final String[] fightMenuItems;

    /**
     * Baseline where both fighters stand. They are placed spriteGap pixels left and right of the
     * scene centre, at x 80 and x 96.
     */
    private int groundY;

    private int spriteGap;

    /**
     * Width and line count handed to the dialogue script, which uses them to wrap the text of
     * speech bubbles.
     */
    private int textWidth;

    private int textLines;

    /**
     * Set only after every image for the coming fight has loaded. Until then the briefing shows
     * the moving loading pill, and the select key does nothing there.
     */
    private boolean loaded;

    /**
     * Folder prefix for fighter frame resources. The constructor picks the high- or low-resolution
     * folder from lowRes.
     */
    private String resPath;

    /**
     * Rendered text images shared by several screens. Each screen transition re-renders the arrays
     * that the new screen reads, so their content depends on the most recent transition.
     */
    private Image[] labelImages;

    private Image[] menuImages;

    private Image[] infoImages;

    private Image[] optionImages;

    private Image[] panelImages;

    private Image[] dialogImages;

    /**
     * Highlighted row of the current menu, or the centre fighter on the character carousel.
     * handleKeyInput wraps it back into range after each move.
     */
    private int selection;

    /**
     * Fight-prep row saved when the pause panel opens, and given back to selection when play
     * resumes in fight prep.
     */
    private int savedSelection;

    private boolean running;

    /**
     * Key codes set by detectPlatform: keyUp and keyDown hold 4 and 6, keyLeft and keyRight hold 2
     * and 8, and keySelect holds 5.
     */
    private int keySelect;

    private int keyUp;

    private int keyDown;

    private int keyLeft;

    private int keyRight;

    /**
     * Soft key codes found by detectPlatform. They are 0 when no soft key was identified.
     */
    private int softKeyLeft;

    private int softKeyRight;

    /**
     * One timer shared by the menu drift, the pause panel slide and the carousel animation. Each
     * of them resets it after stepping, so they pace one another.
     */
    private long lastMoveTime;

    /**
     * Tick length in ms for those movements (200 ms). The carousel steps every half tick, which is
     * 100 ms.
     */
    private long bounceDelay;

    /**
     * Seven carousel slots. x rises 29 px per slot, and y follows an arc whose lowest point is
     * slot 3, the centre where the selected fighter stands.
     */
    private int[] itemOffsetX;

    private int[] itemOffsetY;

    /**
     * Carousel indices. While the carousel is still, they are the neighbours of selection. During
     * a slide, leftIndex is the outgoing fighter and rightIndex the incoming one.
     */
    private int leftIndex;

    private int rightIndex;

    /**
     * Slide animation state. animFrame counts 0 to 2, and animDir is +1 when moving to the
     * previous fighter and -1 when moving to the next one.
     */
    private int animFrame;

    private int animDir;

    private boolean animating;

    /**
     * Single-slot key queue, filled by keyPressed and by touch hit tests in drawState. run()
     * handles it and clears it once per pass, so a second key that arrives before then replaces
     * the first. 0 means no key.
     */
    private int pendingKey;

    /**
     * Digit text for the key being handled, or an empty string for keys that are not number keys.
     */
    private String digitKey;

    /**
     * Counter the constructor uses to give out the consecutive state codes 0 to 10. The code only
     * compares states with ==, so only their distinctness is used.
     */
    public int stateIdCounter;

    private final int stateMainMenu;

    private final int stateCharSelect;

    private final int stateBriefing;

    private final int stateFight;

    private final int stateFightPrep;

    private final int stateVictoryScroll;

    private final int stateOptions;

    private final int stateCredits;

    private final int stateDefeat;

    private final int stateLoadingNext;

    private final int stateResults;

    /**
     * State to return to when the help or credits screen closes.
     */
    private int prevState;

    /**
     * State that was active when the pause panel opened. Opening pause does not change
     * currentState; continuing writes this value back.
     */
    private int returnState;

    private int currentState;

    /**
     * True while the pause panel is in use. It freezes menu drift and fight reactions, and makes
     * updateGame slide the panel in.
     */
    private boolean inPause;

    /**
     * True while the pause panel is on screen. It stays true after unpausing until the panel has
     * slid fully out.
     */
    private boolean panelOpen;

    /**
     * Shows the game-over banner while handleKeyInput waits before returning to the main menu.
     */
    private boolean gameOverShown;

    private TextLayout textRenderer;

    private Fighter playerLeft;

    private Fighter playerRight;

    /**
     * Set when the player wins the fight. updateGame ends the round victoryDelay ms after that.
     */
    private boolean victoryShown;

    /**
     * Counter that gives the dialogue sub-states the codes 0 to 2.
     */
    public int subStateCounter;

    private final int subSpawn;

    private final int subOutro;

    private final int subIdle;

    /**
     * Dialogue phase used in the fight and the finale: subSpawn while a conversation is showing,
     * subOutro on its last bubble, and subIdle when no conversation is active.
     */
    private int currentSubState;

    /**
     * Mode chosen in fight prep: 0 for fight and 1 for peace. It selects the dialogue list, and a
     * value of 1 ends the round as soon as the conversation returns to subIdle.
     */
    private int talkBranch;

    private DialogScript dialog;

    /**
     * Start times of the last player phrase (introStart) and the last enemy phrase (hitStart).
     * Whichever is later decides how long the fight bubble stays, using introDuration or
     * hitDuration.
     */
    private long introStart;

    private long introDuration;

    private long hitStart;

    private long hitDuration;

    /**
     * Keeps the latest fight bubble visible while the game is paused. drawState clears it once the
     * bubble's display time has run out outside the pause.
     */
    private boolean hitFlag;

    /**
     * Time of the last loss. On the defeat screen, select does nothing until defeatDelay ms have
     * passed.
     */
    private long defeatTime;

    private long defeatDelay;

    private long victoryTime;

    private long victoryDelay;

    /**
     * Opponents of the current run in order, seven names once built or loaded. enemyIndex points
     * at the current one.
     */
    private Vector enemies;

    /**
     * Characters the run ended with peacefully. A new run starts this list with the player's own
     * character, and the finale shows each entry as a portrait.
     */
    private Vector friends;

    /**
     * Enemies defeated in this run, in order. The finale marches them across the screen one by
     * one.
     */
    private Vector beatenEnemies;

    private Vector portraitImages;

    /**
     * Index into enemies of the current opponent. It is saved after each opponent, and a stored 0
     * means there is no run to resume.
     */
    private int enemyIndex;

    /**
     * Whether music and effects play. It is persisted as record 1.
     */
    private boolean soundOn;

    /**
     * When true, a 25 px debug grid is drawn over the fight screens.
     */
    private boolean gridVisible;

    /**
     * Flipped by the left soft key or star while on the main menu.
     */
    private boolean flickerFlag;

    /**
     * Volume from 10 to 100. Keys change it by 10 and the bar sets any value. It is persisted as
     * record 2.
     */
    private int soundVolume;

    /**
     * Combo digits typed so far. They are cleared when they stop being a prefix of the player's
     * combo, or after typeTimeout ms without a key.
     */
    private String typedCode;

    /**
     * Copy of typedCode, shown briefly after a completed combo because typedCode itself is cleared
     * at once.
     */
    private String typedDisplay;

    private long lastTypeTime;

    private long typeTimeout;

    /**
     * A completed combo sets hintShown for hintDelay ms, so the finished code stays drawn for that
     * time.
     */
    private long lastHintTime;

    private long hintDelay;

    private boolean hintShown;

    /**
     * Fight-prep rows: row 0 is fight and row 1 is peace. On the last round only row 0 is shown
     * and selected.
     */
    private final String[] modeItems;

    public static final String[] characterNames;

    /**
     * Help pages. Pages 0 to 3 cycle on the help screen, page 1 is the briefing text, and pages 2
     * and 3 alternate on the loading screen between opponents.
     */
    private String[] hintTexts;

    /**
     * Current help page, 0 to 3. Page 0 adds a heading; the other pages shift their text up into
     * that space.
     */
    private int previewIndex;

    /**
     * Title lines for each character, built in the same row order as characterNames. They are
     * drawn under the carousel for the selected fighter.
     */
    private String[][] characterTitles;

    /**
     * Fighters shown on the character carousel. They are released when a character is picked and
     * rebuilt on return to the main menu.
     */
    private Fighter[] fighters;

    /**
     * Loading indicator. bobPos is the offset of the pill within 0 to bobMax and moves every
     * bobDelay ms; bobFlag blinks the press-5 prompt.
     */
    private int bobPos;

    private int bobMax;

    private int bobDir;

    private long bobTime;

    private long bobDelay;

    private boolean bobFlag;

    /**
     * Wins in this run. It raises enemy health and damage, feeds the last-round test, and is
     * persisted as record 5.
     */
    private int winCount;

    /**
     * Becomes true once the enemies left are no more than the wins still needed (totalRounds -
     * winCount). It hides the peace row and the peace offer, so every remaining opponent must be
     * fought.
     */
    private boolean lastRound;

    /**
     * Finale images: the backdrop behind the march, a side overlay, and a banner drawn over the
     * march window.
     */
    private Image introImage;

    private Image sideImage;

    private Image bannerImage;

    /**
     * Finale march. The beaten enemy moves from (scrollX, scrollY) by (scrollStepX, scrollStepY)
     * every scrollDelay ms until scrollY passes 268.
     */
    private long scrollTime;

    private long scrollDelay;

    private int scrollX;

    private int scrollY;

    private int scrollStepX;

    private int scrollStepY;

    /**
     * blinkCounter cycles 0 to 9 on each march step. blinkOffset lifts the walker by 2 px for half
     * of that cycle.
     */
    private int blinkCounter;

    private int blinkOffset;

    /**
     * Phrase index for the finale bubble: the enemy's kind for its own line, or a random pick for
     * the player's reply.
     */
    private int finalPhraseIndex;

    /**
     * Position in beatenEnemies of the enemy now marching in the finale.
     */
    private int nextIndex;

    /**
     * Text shown in brackets in the header of the loading screen. detectPlatform writes a probe
     * label into it, and each opponent change overwrites it with the value returned by
     * Fighter.applyHighResPreset.
     */
    private String platformName;

    /**
     * Code entry on the main menu and results screens. Digits go into inputBuffer, which
     * updateGame clears when it times out or stops being a prefix of the expected code.
     */
    private long lastInputTime;

    private long inputTimeout;

    private String inputBuffer;

    private String expectedCode;

    private String pendingCode;

    /**
     * Scores shown on the results screen. minusCount grows each time updateGame discards a
     * non-empty entry.
     */
    private int plusCount;

    private int minusCount;

    /**
     * Peace offer. hintAnswer is the code shown on the panel, and hintInput is what the player has
     * typed toward it.
     */
    private String hintInput;

    private String hintAnswer;

    /**
     * Handshake with paint(). waitFrame clears it and then spins until paint sets it again.
     */
    private boolean frameDone;

    /**
     * True until start-up loading ends. While running is false, the splash image is drawn instead
     * of a game screen.
     */
    private boolean splashShowing;

    private Image splashImage;

    /**
     * Soft key labels drawn in the bottom corners of the fight screens.
     */
    private Image cornerImageRight;

    private Image cornerImageLeft;

    private Image backgroundImage;

    /**
     * Time of the last periodic System.gc call. run() repeats the call every gcInterval ms.
     */
    private long lastGcTime;

    private long gcInterval;

    /**
     * kickMusic and hitSound are set to the same player object in run(), so the player's hits and
     * the enemy's hits use one sound.
     */
    private MusicPlayer menuMusic;

    private MusicPlayer winMusic;

    private MusicPlayer finalMusic;

    private MusicPlayer kickMusic;

    private MusicPlayer hitSound;

    /**
     * True while the peace offer panel is shown. Digit keys then feed hintInput, and
     * handleKeyInput ignores every other use of the key.
     */
    private boolean hintVisible;

    /**
     * Set when the peace code is typed correctly. updateGame then ends the round and files the
     * enemy under friends.
     */
    private boolean retry;

    /**
     * Losses to the current opponent. It is reset for each opponent, and a value above 1 unlocks
     * the peace offer and its soft key.
     */
    private int lossCount;

    /**
     * Alternates between 0 and 1 for each new opponent. It picks help page 3 or page 2 and the
     * matching text position on the loading screen.
     */
    public int variantIndex;

    /**
     * FPS overlay. Frames are counted over 500 ms windows, and the count is doubled into fps.
     */
    private boolean showFps;

    private long fpsTime;

    private int frameCount;

    private int fps;

    /**
     * Background variant, from 0 to bonusCount - 1. Variant 0 also draws the extra bonusImage.
     */
    private int bonusIndex;

    private int bonusCount;

    /**
     * Combo bubble. speechBubble rises from the bottom by bubbleOffset (0 to bubbleMax) in steps
     * every bubbleDelay ms while the player can type a combo.
     */
    private Image healthBar;

    private Image speechBubble;

    private int bubbleOffset;

    private int bubbleMax;

    private int bubbleStep;

    private long bubbleTime;

    private long bubbleDelay;

    private Image stageBackground;

    private Image bonusImage;

    private Image tileImage;

    private Image borderTop;

    private Image borderBottom;

    private Image cornerTopLeft;

    private Image cornerBottomLeft;

    /**
     * Speech bubble used for dialogue and fight phrases, created for the 176x208 scene.
     */
    private SpeechBubble talkBubble;

    /**
     * When true, the low-resolution fighter folder is used. The constructor sets it to false.
     */
    public static boolean lowRes;

    /**
     * Last pointer position in scene coordinates, that is, the screen position minus the centring
     * offset.
     */
    private int pointerX;

    private int pointerY;

    /**
     * 3x3 hit box at the last pointer position. After the frame that handled a tap, run() parks it
     * at (-10, -10) so the tap acts only once.
     */
    private Rect pointer;

    /**
     * pointerReleased is set by the pointer event; run() turns it into pointerPressed for one
     * frame of hit testing.
     */
    private boolean pointerPressed;

    private boolean pointerReleased;

    /**
     * Scratch rectangle reused by every hit test during drawing.
     */
    private Rect buttonRect;

    /**
     * Wins target used in the last-round test.
     */
    private int totalRounds;

    /**
     * When true, the volume bar under the sound row is drawn taller and lower.
     */
    private boolean largeButtons;

    /**
     * Extra top inset of the main menu box, in pixels.
     */
    private int menuShift;

    /**
     * Offset that centres the 176x208 scene on the real screen. run() computes it from the canvas
     * size, and paint and the pointer handlers apply it.
     */
    private int offsetX;

    private int offsetY;

    /**
     * Marker drawn on both sides of the highlighted menu row.
     */
    private Image arrowImage;

    static {
        // Eight playable characters. This list is also the pool of opponents, and run() and the
        // return to the main menu reorder it together with the titles through
        // RenderUtil.shuffleRows.
        characterNames = new String[] {"Gopnik", "Emogirl", "Metal", "Soldat", "Raper", "Footfan", "Anime", "Komper"};
        lowRes = false;
    }

    /**
     * Clears the scene to black inside the 176x208 clip. Once running, it draws the current game
     * screen; before that, it draws the splash image centred at (88, 104).
     */
    private void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 176, 208);
        if (running) {
            drawState(graphics);
        } else if (splashShowing && splashImage != null) {
            graphics.drawImage(splashImage, 88, 104, 3);
        }
    }

    /**
     * Draws the scene shifted by the centring offset, fills the margins around it in magenta, and
     * then tells waitFrame that this frame is done.
     */
    public final void paint(Graphics graphics) {
        graphics.translate(offsetX, offsetY);
        drawBackground(graphics);
        graphics.translate(-offsetX, -offsetY);
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setColor(0xff00ff);
        // Bands above and below the scene, each offsetY tall. On a 240x320 screen offsetY is 56,
        // so the lower band starts at 208 + 56 = 264.
        if (offsetY != 0) {
            graphics.fillRect(0, 0, getWidth(), offsetY);
            graphics.fillRect(0, 208 + offsetY, getWidth(), offsetY);
        }
        // Bands to the left and right, each offsetX wide. The right band starts at 176 + offsetX.
        if (offsetX != 0) {
            graphics.fillRect(0, offsetY, offsetX, getHeight());
            graphics.fillRect(176 + offsetX, offsetY, offsetX, getHeight());
        }
        // Set last, so waitFrame returns only after the whole frame, margins included, has been
        // drawn.
        frameDone = true;
    }

    /**
     * Blocks the game thread with yields until the next paint has finished. Loading code calls it
     * between steps so the loading screen visibly updates.
     */
    private void waitFrame() {
        frameDone = false;
        repaint();
        while (!frameDone) {
            Thread.yield();
        }
    }

    /**
     * Builds the run's opponents: every character except the chosen one, in shuffled order. With
     * eight characters and the chosen one among them, seven remain, which is the count the record
     * store layout writes and reads.
     */
    private void buildEnemyList(String selectedName) {
        int[] order = new int[8];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Each of the 24 passes swaps slot 0 with slot 1 + randomInt(7).
        for (int i = 0; i < 24; i++) {
            int swapIndex = 1 + RenderUtil.randomInt(order.length - 1);
            int temp = order[swapIndex];
            order[swapIndex] = order[0];
            order[0] = temp;
        }
        enemies.removeAllElements();
        for (int i = 0; i < order.length; i++) {
            String name = characterNames[order[i]];
            // Matches by name, so the chosen character is left out wherever the shuffle put it.
            if (!name.equals(selectedName)) {
                enemies.addElement(name);
                System.out.println("yes: " + name);
            }
        }
    }

    /**
     * Starts the game thread. run() does all loading, updating and input handling on that thread.
     */
    public final void startGame() {
        new Thread(this).start();
    }

    /**
     * Sets up the first fight after the briefing; round is the run's win count. A new run (enemy
     * index 0) also clears the rosters and makes the player their own first friend.
     */
    private void prepareRound(int round) {
        // Clears any peace offer left over from the previous opponent.
        hintVisible = false;
        if (enemyIndex == 0) {
            beatenEnemies.removeAllElements();
            friends.removeAllElements();
        }
        // The player stands left of centre at x 80 with fixed damage of 10 and 50, while the enemy
        // starts from the base damage values; stronger later opponents are set up in
        // handleKeyInput's next-opponent branch, not here.
        playerLeft.canCounter = true;
        playerLeft.setPosition(88 - spriteGap, groundY);
        playerLeft.flipped = true;
        playerLeft.lightDamage = 10;

        playerLeft.heavyDamage = 50;
        // Enemy index 0 means a new run. A resumed run keeps the rosters loaded from the store.
        if (enemyIndex == 0) {
            friends.addElement(playerLeft.name);
            lastRound = false;
        }
        // On a resumed run this is the stored win count, so the health and damage scaling continue
        // from where the run stopped.
        winCount = round;
        playerRight.setPosition(88 + spriteGap, groundY);
        playerRight.flipped = false;
        playerRight.lightDamage = Fighter.baseLightDamage;
        playerRight.heavyDamage = Fighter.baseHeavyDamage;
        // A new script is made for each run. It loads both fighters' speech and the choices
        // between them, and it needs textRenderer, which run() creates before the main loop
        // starts.
        dialog = new DialogScript("/res/");
        dialog.configure(textRenderer, textWidth, textLines);
        if (textRenderer == null) {
            System.out.println("font is null.");
        }
        dialog.loadSpeech(playerLeft.name, 1);
        dialog.loadSpeech(playerRight.name, 2);
        dialog.loadChoices(playerLeft.name, playerRight.name);
        healthBar = RenderUtil.loadImage("/res/ImgFor_176x208.res", 6);
        speechBubble = RenderUtil.loadImage("/res/Images.res", 18);
        // The menu music is stopped here, so on a resumed run it keeps playing through the
        // briefing until the first fight is set up.
        menuMusic.stop();
    }

    /**
     * Game thread body: start-up loading, then the main loop until running is cleared, and finally
     * saving and shutting the midlet down.
     */
    public final void run() {
        // The name passed here matches none of detectPlatform's fixed names, so the soft keys are
        // found by probing.
        detectPlatform("emulator");
        itemOffsetX = new int[7];
        itemOffsetY = new int[7];
        // Slots are 29 px apart, from x 0 to x 174. The y values below form an arc whose lowest
        // point, 150, is the centre slot 3.
        for (int i = 0; i < 7; i++) {
            itemOffsetX[i] = i * 29;
        }
        itemOffsetY[0] = 135;
        itemOffsetY[1] = 141;
        itemOffsetY[2] = 146;
        itemOffsetY[3] = 150;
        itemOffsetY[4] = 146;
        itemOffsetY[5] = 141;
        itemOffsetY[6] = 135;

        // Only when bouncing is on does the menu box start at a random spot and a random
        // direction.
        if (bouncing) {
            menuX = RenderUtil.randomInt(176 - menuWidth);
            menuY = RenderUtil.randomInt(208 - menuHeight);
            if (RenderUtil.randomInt(100) < 50) {
                dirX = -1;
            }
            if (RenderUtil.randomInt(100) < 50) {
                dirY = -1;
            }

        }

        friends = new Vector();
        beatenEnemies = new Vector();
        portraitImages = new Vector();
        enemies = new Vector();
        // Row i holds the title lines for characterNames[i], one or two lines each. drawState
        // raises two-line titles higher.
        characterTitles= new String[ 8] [];

        characterTitles[0]= new String[2];
        characterTitles[0][0]="РЕАЛЬНЫЙ";  characterTitles[0][1]="ПАЦАН";


        characterTitles[1]= new String[2];
        characterTitles[1][0]=  "Э М О" ;
        characterTitles[1][1]=  "ДЕВОЧКА";


        characterTitles[2]= new String[1];
        characterTitles[2][0]="МЕТАЛЛИСТ";


        characterTitles[3]= new String[1];
        characterTitles[3][0]="СОЛДАТ";


        characterTitles[4]= new String[1];
        characterTitles[4][0]="РЭПЕР";


        characterTitles[5]= new String[2];
        characterTitles[5][0]="ФУТБОЛЬНЫЙ";
        characterTitles[5][1]="ФАНАТ";


        characterTitles[6]= new String[1];


        characterTitles[6][0]="АНИМЕШНИЦА";

        characterTitles[7]= new String[2];
        characterTitles[7][0]="К О М П Ь Ю";
        characterTitles[7][1]="ТЕРЩИК";


        // Called before createFighters below, which reads characterNames in its current order.
        RenderUtil.shuffleRows(characterNames, characterTitles, 20);
        // Centres the fixed scene. On a 240x320 screen the offsets are 32 and 56; on a screen
        // smaller than 176x208 they become negative.
        offsetX = (getWidth() - 176) / 2;
        offsetY = (getHeight() - 208) / 2;
        System.out.println("scrDX: " + offsetX);
        System.out.println("scrDY: " + offsetY);
        RenderUtil.freeMemoryKb();
        // First splash. textRenderer is created while it is up, and waitFrame makes sure the
        // splash was painted before the reference is dropped.
        splashImage = RenderUtil.loadImage("/res/Images.res", 0);

        textRenderer = new TextLayout("/res/Images.res");
        waitFrame();
        splashImage = null;
        collectGarbage();
        // The second splash stays for at least one second, counted from the start of its own load,
        // so a fast load still shows it.
        long splashStart = System.currentTimeMillis();
        splashImage = RenderUtil.loadImage("/res/ImgFor_176x208.res", 0);
        if ((System.currentTimeMillis() - splashStart) < 1000L) {
            sleepMillis(1000L - (System.currentTimeMillis() - splashStart));
        }
        waitFrame();
        splashImage = null;
        collectGarbage();
        // The rest of the loading is padded to at least 1.5 s, counted from here.
        long loadStart = System.currentTimeMillis();
        cornerImageLeft = RenderUtil.loadImage("/res/Images.res", 1);
        cornerImageRight = RenderUtil.loadImage("/res/Images.res", 2);
        talkBubble = new SpeechBubble(176, 208);
        talkBubble.loadFrames("/res/Images.res", 3);
        fighters = Fighter.createFighters(characterNames, resPath);
        tileImage = RenderUtil.loadImage("/res/Images.res", 14);
        borderTop = RenderUtil.loadImage("/res/Images.res", 17);
        borderBottom = RenderUtil.loadImage("/res/Images.res", 13);
        cornerTopLeft = RenderUtil.loadImage("/res/Images.res", 16);
        cornerBottomLeft = RenderUtil.loadImage("/res/Images.res", 15);
        arrowImage = RenderUtil.loadImage("/res/Images.res", 20);
        stageBackground = RenderUtil.loadImage("/res/ImgFor_176x208.res", 4);
        menuMusic = new MusicPlayer("/res/sound/menu.mid");
        winMusic = new MusicPlayer("/res/sound/win.mid");
        finalMusic = new MusicPlayer("/res/sound/final.mid");
        // One player object serves both hit sounds.
        hitSound = kickMusic = new MusicPlayer("/res/sound/kick.mid");
        // Applies the default volume of 70 until loadFromRecordStore replaces it.
        setMusicVolume(soundVolume);
        if ((System.currentTimeMillis() - loadStart) < 1500L) {
            sleepMillis(1500L - (System.currentTimeMillis() - loadStart));
        }
        splashShowing = false;
        menuImages = textRenderer.renderCapitalTexts(mainMenuItems, 0xff000000);
        collectGarbage();
        // If a saved run exists, this switches straight to the briefing and loads both fighters
        // before the main loop starts.
        loadFromRecordStore("Options");
        playIfEnabled(menuMusic, soundOn);
        running = true;
        // Drops any key pressed during loading.
        pendingKey = 0;
        lastGcTime = System.currentTimeMillis();
        try {
            while (running) {

                // Spins with yields while the midlet is paused or the canvas is not shown, so no
                // key handling or update happens during that time.
                while (Midlet.onPause||!isShown()) {

                    Thread.yield();
                }
                // Every 500 ms the frame count is doubled into frames per second; for example, 14
                // frames in one window shows fps 28.
                if (showFps) {
                    if (System.currentTimeMillis() - fpsTime >= 500L) {
                        fps = frameCount * 2;
                        frameCount = 0;
                        fpsTime = System.currentTimeMillis();
                    } else {
                        frameCount++;
                    }
                }
                // The key from the last pass, or a tap converted during the last paint, is handled
                // before updating and then cleared.
                if (pendingKey != 0) {
                    handleKeyInput();
                    pendingKey = 0;
                }
                // A tap reported since the last pass becomes pointerPressed for exactly this pass,
                // so the following paint can hit-test it.
                if (pointerReleased) {
                    pointerPressed = true;
                }
                // Game logic first, then a blocking repaint. handleKeyInput and updateGame may
                // also call waitFrame themselves while they load resources.
                updateGame();
                waitFrame();
                // Periodic collection, about every 1.2 s.
                if (System.currentTimeMillis() - lastGcTime > gcInterval) {
                    System.gc();
                    lastGcTime = System.currentTimeMillis();
                }
                // After the frame that saw the tap, the pointer box is parked at (-10, -10),
                // outside the scene, so the tap is not reused and hover highlights stop.
                if (pointerPressed) {
                    pointerReleased = false;
                    pointerPressed = false;
                    pointer.left = -10;
                    pointer.top = -10;
                }
                try {
                    // About 20 ms of pause between passes, in addition to the frame time.
                    Thread.sleep(20L);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Saving with index 0 marks that there is no run to resume, so the next launch starts at
        // the main menu with only the sound settings restored.
        saveToRecordStore("Options", soundOn, 0, true);
        Midlet.midlet.shutdown();

    }

    /**
     * Per-pass logic. It keeps the menu music alive, moves the menu box and the pause panel,
     * expires typed codes, updates both fighters, and in an idle fight reacts to their results.
     * Those reactions can end the round and then load the next opponent or the finale.
     */
    private void updateGame() {
        if (currentState == stateMainMenu &&
            soundOn) {
            // ensurePlaying keeps the menu tune going while on the main menu with sound on.
            menuMusic.ensurePlaying();
        }
        if (!inPause && (currentState == stateMainMenu || currentState == stateOptions || currentState == stateCredits)) {
            // Steps at most once per bounceDelay (200 ms), moving 1 px across and 2 px up or down.
            if (bouncing &&
                System.currentTimeMillis() - lastMoveTime > bounceDelay) {
                menuX += dirX;
                menuY += dirY * 2;
                // Clamps and reverses at each edge. With menuWidth 135 the box turns at x 0 and x
                // 41, and with menuHeight 128 at y 0 and y 80.
                if (menuX <= 0) {
                    menuX = 0;
                    dirX *= -1;
                }
                if (menuX + menuWidth >= 176) {
                    menuX = 176 - menuWidth;
                    dirX *= -1;
                }
                if (menuY <= 0) {
                    menuY = 0;
                    dirY *= -1;
                }
                if (menuY + menuHeight >= 208) {
                    menuY = 208 - menuHeight;
                    dirY *= -1;
                }
                lastMoveTime = System.currentTimeMillis();
            }
            // Drops the typed digits once they are more than inputTimeout ms old or no longer form
            // the start of expectedCode.
            if (System.currentTimeMillis() - lastInputTime > inputTimeout ||
                !expectedCode.startsWith(inputBuffer)) {
                inputBuffer = "";
            }
        }
        // Slides the panel up 20 px per tick. From 208 it goes to 188, 168 and 148, then clamps at
        // 123, where its bottom meets the bottom of the scene.
        if (inPause &&
            (System.currentTimeMillis() - lastMoveTime) > bounceDelay) {
            if (panelY + panelHeight > 208) {
                panelY -= panelSpeed;
            }
            if (panelY + panelHeight < 208) {
                panelY = 208 - panelHeight;
            }
            lastMoveTime = System.currentTimeMillis();
        }
        // Slides the panel back down. For example 123, 143, 163, 183, 203, then 223 is clamped to
        // 208, at which point the panel is closed and its images are released.
        if (!inPause &&
            (System.currentTimeMillis() - lastMoveTime) > bounceDelay) {
            if (panelY < 208) {
                panelY += panelSpeed;
            }
            if (panelY > 208) {
                panelY = 208;
                panelOpen = false;
                panelImages = null;
            }
            lastMoveTime = System.currentTimeMillis();
        }
        // On the results screen, an entry that timed out or went wrong counts as a miss if it held
        // any digits, and the score line is re-rendered.
        if (currentState == stateResults &&
            (System.currentTimeMillis() - lastInputTime > inputTimeout ||
            !pendingCode.startsWith(inputBuffer))) {
            if (!inputBuffer.equals("")) {
                minusCount++;
                infoImages = textRenderer.renderLines(
                    "+" + plusCount + " / -" + minusCount, 0xff000000, false);
            }
            inputBuffer = "";
        }
        // Peace code entry expires the same way, checked against hintAnswer and typeTimeout.
        if (hintVisible &&
            (System.currentTimeMillis() - lastTypeTime > typeTimeout ||
            !hintAnswer.startsWith(hintInput))) {
            hintInput = "";
        }
        int playerResult = 0;
        int enemyResult = 0;
        // Both fighters are updated against each other on all three fight screens. Only the
        // idle-fight branch below acts on their results.
        if ((currentState == stateFight || currentState == stateFightPrep || currentState == stateDefeat) && playerLeft != null && playerRight != null) {
            playerResult = playerLeft.update(playerRight, false, kickMusic, soundOn);
            enemyResult = playerRight.update(playerLeft, true, hitSound, soundOn);
        }
        // Fight reactions run only during actual fighting: no conversation active, no pause and no
        // peace offer on screen.
        if (currentState == stateFight && currentSubState == subIdle && !inPause && !hintVisible) {
            // Combo entry resets when the next digit comes too late or does not match.
            if (playerLeft.blocking &&
                (System.currentTimeMillis() - lastTypeTime > typeTimeout ||
                !playerLeft.combo.startsWith(typedCode))) {
                typedCode = "";
            }
            if (hintShown &&
                System.currentTimeMillis() - lastHintTime > hintDelay) {
                hintShown = false;
            }
            // Every 150 ms the combo bubble rises 5 px while the player is blocking and the enemy
            // still has health; otherwise it sinks 5 px. It stays within 0 to 26, so rising fully
            // takes six steps: 5, 10, 15, 20, 25, 26.
            if (System.currentTimeMillis() - bubbleTime > bubbleDelay) {
                if (playerLeft.blocking) {
                    if (playerRight.health > 0) {
                        bubbleStep = 5;
                    } else {
                        bubbleStep = -5;
                    }
                } else {
                    bubbleStep = -5;
                }
                bubbleOffset += bubbleStep;
                if (bubbleOffset < 0) {
                    bubbleOffset = 0;
                }
                if (bubbleOffset > bubbleMax) {
                    bubbleOffset = bubbleMax;
                }
                bubbleTime = System.currentTimeMillis();
            }
            // A result of 2 from the player's update starts the win once. Both bubble timers are
            // moved back by their full duration, so any phrase bubble disappears at once.
            if (playerResult == 2 && !victoryShown) {
                victoryShown = true;
                String[] victoryText = new String[] {"П О Б Е Д А"};
                dialogImages = textRenderer.renderCapitalTexts(victoryText, 0xff000000);
                introStart = System.currentTimeMillis() - introDuration;
                hitStart = System.currentTimeMillis() - hitDuration;
                playerRight.setState(playerRight.stateHit);
                playIfEnabled(winMusic, soundOn);
                victoryTime = System.currentTimeMillis();
            }
            // Enemy results are ignored after a win or once the peace code has been entered.
            if (!victoryShown && !retry) {
                // A result of 2 from the enemy's update is treated as the player's loss: the
                // defeat screen takes over and this pass stops here.
                if (enemyResult == 2) {
                    lossCount++;
                    defeatTime = System.currentTimeMillis();
                    String[] defeatText = new String[] {
                        "Вы проиграли бой!", "Нажмите 5 чтобы",
                        "начать бой заново."};
                    textRenderer.maxWidth = 166;
                    dialogImages = textRenderer.renderTexts(defeatText,
                        0xffffffff);
                    playerLeft.setState(playerLeft.stateIdle);
                    bubbleOffset = 0;
                    currentState = stateDefeat;
                    return;
                }
                // A result of 1 makes the enemy pick its next state. The chance passed to
                // rollState grows by 4 per win, with counts of 5 or more lowered by one; 3 wins
                // give base + 12 and 6 wins give base + 20.
                if (enemyResult == 1) {
                    int index = winCount;
                    if (index >= 5) {
                        index--;
                    }
                    playerRight.rollState(Fighter.baseBlockChance + 4 * index);
                    playerRight.setState(playerRight.state);
                    playerRight.rollRandomPhrase();
                    dialog.selectList(2, talkBranch);
                    hitStart = System.currentTimeMillis();
                    hitFlag = true;
                    talkBubble.createBubble(dialog.textAt(playerRight.
                        randomPhrase), textRenderer, 'R', -1);
                }
            }
            // The round ends on a peaceful pick (talkBranch 1), after victoryDelay has elapsed
            // following a win, or after a successful peace code.
            if (talkBranch == 1 ||
                (victoryShown && System.currentTimeMillis() - victoryTime >=
                victoryDelay) || retry) {
                // enemyIndex still points at the opponent that has just finished.
                String enemyName = (String) enemies.elementAt(enemyIndex);
                // A win counts the enemy and files it under beaten. A peaceful end, through the
                // peace choice or the peace code, files it under friends.
                if (victoryShown) {
                    winCount++;
                    victoryShown = false;
                    beatenEnemies.addElement(enemyName);
                } else {
                    friends.addElement(enemyName);
                }
                selection = 0;
                retry = false;
                lossCount = 0;
                enemyIndex++;
                // Progress is saved after every opponent with the already advanced index, so a
                // resume starts at the next opponent.
                saveToRecordStore("Options", soundOn,enemyIndex, true);
                // Example: with seven enemies and totalRounds 4, three peaceful ends leave 7 - 3 =
                // 4 enemies against 4 - 0 = 4 wins still needed, so all the rest must be fought.
                if (enemies.size() - enemyIndex <= totalRounds - winCount) {
                    lastRound = true;
                }
                // More opponents remain: switch to the loading screen and load the next one, with
                // waitFrame between steps so the loading pill animates.
                if (enemyIndex < enemies.size()) {
                    String nextName = (String) enemies.elementAt(enemyIndex);
                    platformName = Fighter.applyHighResPreset(nextName, null);
                    dialog.loadSpeech(nextName, 2);
                    dialog.loadChoices(playerLeft.name, nextName);
                    // Old references are dropped and collected before the new fighter's frames are
                    // loaded.
                    playerRight = null;
                    backgroundImage = null;
                    bonusImage = null;
                    collectGarbage();
                    playerRight = new Fighter(nextName);
                    bobPos = 0;
                    bobDir = 1;
                    // Switches which help page and text position the loading screen uses.
                    variantIndex = (variantIndex + 1) % 2;
                    loaded = false;
                    String[] lines = new String[3];
                    lines[0] = "[" + platformName + "]";
                    lines[1] = "Загрузка...";
                    lines[2] = "Загрузка... ок";
                    labelImages = textRenderer.renderTexts(lines,
                        0xffffffff);
                    textRenderer.maxWidth = 131;
                    if (variantIndex == 1) {
                        infoImages = textRenderer.renderLines(hintTexts[2],
                            0xffffff, true);
                    } else {
                        infoImages = textRenderer.renderLines(hintTexts[3],
                            0xffffff, true);
                    }
                    optionImages = textRenderer.renderLines("Нажмите \'5\'",
                        0xffffff, false);
                    currentState = stateLoadingNext;
                    waitFrame();
                    // Background variants cycle 0, 1, 2, using resources 2 to 4. Variant 0 also
                    // loads resource 5 as bonusImage.
                    bonusIndex = (bonusIndex + 1) % bonusCount;
                    backgroundImage = RenderUtil.loadImage(
                        "/res/ImgFor_176x208.res", 2 + bonusIndex);
                    waitFrame();
                    playerRight.loadFrames(resPath + playerRight.name, -1);
                    waitFrame();
                    if (bonusIndex == 0) {
                        bonusImage = RenderUtil.loadImage(
                            "/res/ImgFor_176x208.res", 5);
                    }
                    waitFrame();
                    loaded = true;
                    return;
                }

                // Every opponent is done, so the run is over: the saved index goes back to 0, and
                // the finale march starts with the first beaten enemy.
                winCount = 0;
                saveToRecordStore("Options", soundOn,  0, true);
                nextIndex = 0;
                String selectedName = (String) beatenEnemies.elementAt(
                    nextIndex);
                // Both fighters are dropped. playerRight is rebuilt flipped so it can walk across
                // the finale.
                playerLeft = null;
                playerRight = null;
                backgroundImage = null;
                bonusImage = null;
                collectGarbage();
                playerRight = new Fighter(selectedName);
                playerRight.loadFrames(resPath + selectedName, 1);
                playerRight.flipped = true;
                introImage = RenderUtil.loadImage(
                    "/res/ImgFor_176x208.res", 2);
                sideImage = RenderUtil.loadImage("/res/ImgFor_176x208.res",
                    8);
                bannerImage = RenderUtil.loadImage(
                    "/res/ImgFor_176x208.res", 7);
                // One portrait per friend, taken from the first image in that character's resource
                // file. In a new run the player's own character is the first friend.
                for (int i = 0; i < friends.size(); i++) {
                    String friendName = (String) friends.elementAt(i);
                    Image[] images = RenderUtil.loadImages(resPath +
                        friendName + ".res", 1);
                    portraitImages.addElement(images[0]);
                }
                dialog.loadFinal();
                // The march starts at (50, 95) and moves 2 px right and 1 px down per step.
                scrollX = 50;
                scrollY = 95;
                scrollStepX = 2;
                scrollStepY = 1;
                currentState = stateVictoryScroll;
            }
        }
    }

    /**
     * Draws a vertical list of text images on black backings, hit-tests each row against the
     * pointer, and puts arrows around the highlighted row. mode 0 is fight prep (a single row on
     * the last round), 1 the main menu and 2 the pause panel; modes 1 and 2 carry two sound labels
     * at index 1 and 2 and show one of them. y 777 places the list against the bottom of the
     * scene, and alignX or alignY 1 centres while 2 aligns right or bottom.
     */
    private void drawMenuItems(Graphics graphics, Image[] images,
                               int mode, int x, int y, int alignX, int alignY,
                               int highlight) {
        if (images == null) {
            return;
        }
        int alignDx = 0;
        int alignDy = 0;
        // The row spacing for every row is taken from the first image's height plus 9 px.
        int itemHeight = images[0].getHeight();
        int itemStep = itemHeight + 9;
        int count = images.length;
        // Example: the six main-menu images give five rows.
        if (mode > 0) {
            count--;
        } else if (lastRound) {
            count = 1;
        }
        // Bottom placement: with rows 15 px tall (step 24) and 5 rows, the list starts at 208 -
        // 120 - 2 = 86.
        int startY = 208 - count * itemStep - 2;
        if (alignY == 1) {
            alignDy = -itemHeight / 2;
        }
        if (alignY == 2) {
            alignDy = -itemHeight;
        }
        if (y != 777) {
            startY = y;
        }
        int baseY = startY + alignDy;
        // The single last-round row is lowered by 10 px.
        if (lastRound && mode == 0) {
            baseY += 10;
        }
        for (int index = 0; index < count; index++) {
            Image image;
            // Row 1 shows the sound-on label at images[1] or the sound-off label at images[2]. The
            // rows after it skip one entry, so row 2 draws images[3].
            if (mode > 0 && index != 0) {
                if (index != 1) {
                    image = images[index + 1];
                } else {
                    if (soundOn) {
                        image = images[index];
                    } else {
                        image = images[index + 1];
                    }
                }
            } else {
                image = images[index];
            }
            if (alignX == 1) {
                alignDx = -image.getWidth() / 2;
            }
            if (alignX == 2) {
                alignDx = -image.getWidth();
            }
            int width = image.getWidth();
            int drawX = x + alignDx;
            graphics.setColor(0x000000);
            graphics.fillRoundRect(drawX - 3, baseY + itemStep * index, width + 6,
                                   itemHeight, 5, 5);
            graphics.drawImage(image, drawX, baseY + itemStep * index, 0);

            // The hit box is the row padded by 5 px on the sides and 3 px above and below.
            // Hovering selects and highlights the row, and a tap also queues the select key.
            buttonRect.left = drawX - 5;
            buttonRect.top = baseY + itemStep * index - 3;
            buttonRect.width = image.getWidth() + 10;
            buttonRect.height = image.getHeight() + 6;
            if (buttonRect.intersects(pointer)) {
                selection = index;
                highlight = index;
                if (pointerPressed) {
                    pendingKey = keySelect;
                }
            }
            if (index == highlight) {
                int leftArrowX = drawX - 10;
                int rightArrowX = drawX + width + 1;
                int arrowY = baseY + itemStep * index + 2;
                int extraY = 0;
                int barH = 6;
                if (largeButtons) {
                    extraY = 4;
                    barH = 8;
                }
                // On the sound row with sound on, a volume bar 82 px wide appears just below the
                // row, with one 7 px segment every 8 px per 10 volume; volume 70 fills 7 segments.
                if (index == 1 && soundOn && (mode == 1 || mode == 2)) {
                    graphics.setColor(0xddee00);
                    graphics.drawRect(drawX + 1, baseY + itemStep + itemHeight + 1 + extraY,
                                      82, barH);
                    int filled = soundVolume / 10;
                    graphics.setColor(0x00ee00);
                    for (int seg = 0; seg < filled; seg++) {
                        graphics.fillRect(drawX + seg * 8 + 3,
                                          baseY + itemStep + itemHeight + 3 + extraY, 7,
                                          barH - 3);
                    }
                    buttonRect.left = drawX + 1;
                    buttonRect.top = baseY + itemStep + itemHeight + 1 + extraY;
                    buttonRect.width = 82;
                    buttonRect.height = 8;
                    // Tapping the bar sets the volume to 7 + offset * 100 / 82, kept within 10 to
                    // 100. A tap 41 px in gives 7 + 50 = 57, which is applied and saved without
                    // touching the round records.
                    if (buttonRect.intersects(pointer)) {
                        int oldVolume = soundVolume;
                        soundVolume = 7 +
                            (pointer.left - buttonRect.left) * 100 /
                            buttonRect.width;
                        if (soundVolume < 10) {
                            soundVolume = 10;
                        }
                        if (soundVolume > 100) {
                            soundVolume = 100;
                        }
                        if (soundVolume != oldVolume) {
                            setMusicVolume(soundVolume);
                            saveToRecordStore("Options", soundOn,  0, false);
                        }
                    }
                }
                graphics.drawImage(arrowImage, leftArrowX, arrowY, 0);
                graphics.drawImage(arrowImage, rightArrowX, arrowY, 0);
            }
        }
    }

    /**
     * Paints the current screen and, on several screens, checks the tap against fixed button
     * rectangles, turning a hit into a pendingKey that run() handles on its next pass. Most checks
     * return after the first hit, so one tap yields one key.
     */
    private void drawState(Graphics graphics) {
        if (currentState == stateCharSelect) {
            graphics.drawImage(stageBackground, 0, 0, 0);
            // During a slide with animDir > 0, the outgoing fighter moves from slot 3 to the right
            // while the incoming one moves from slot 0 toward the centre. With animDir < 0, the
            // outgoing fighter moves left from slot 3 and the incoming one comes in from slot 6.
            if (animating) {
                if (animDir > 0) {
                    fighters[leftIndex].drawAnimated(graphics, itemOffsetX[3 +
                        animFrame], itemOffsetY[3 + animFrame], 1, 2);
                    fighters[rightIndex].drawAnimated(graphics, itemOffsetX[animFrame],
                        itemOffsetY[animFrame], 1, 2);
                } else {
                    fighters[leftIndex].drawAnimated(graphics, itemOffsetX[3 -
                        animFrame], itemOffsetY[3 - animFrame], 1, 2);
                    fighters[rightIndex].drawAnimated(graphics, itemOffsetX[6 -
                        animFrame], itemOffsetY[6 - animFrame], 1, 2);
                }
                // Frames advance every 100 ms. After the third frame the slide ends and the
                // neighbours are recomputed with wraparound, so selection 0 gets left 7 and right
                // 1.
                if ((System.currentTimeMillis() - lastMoveTime) >
                    bounceDelay / 2) {
                    animFrame++;
                    if (animFrame >= 3) {
                        animating = false;
                        animFrame = 0;
                        leftIndex = selection - 1;
                        if (leftIndex < 0) {
                            leftIndex = fighters.length - 1;
                        }
                        rightIndex = selection + 1;
                        if (rightIndex > fighters.length - 1) {
                            rightIndex = 0;
                        }
                    }
                    System.out.println("mf: " + animFrame);
                    lastMoveTime = System.currentTimeMillis();
                }
            }
            if (!animating) {
                fighters[selection].drawAnimated(graphics, itemOffsetX[3],
                                                 itemOffsetY[3], 1, 2);
                fighters[leftIndex].drawAnimated(graphics, itemOffsetX[0],
                                                 itemOffsetY[0], 1, 2);
                fighters[rightIndex].drawAnimated(graphics, itemOffsetX[6],
                                                  itemOffsetY[6], 1, 2);
            }
            // Titles sit 19 px above the bottom edge, or 25 px for two-line titles.
            int textY = 19;
            if (characterTitles[selection].length > 1) {
                textY = 25;
            }
            textRenderer.drawCenteredLines(graphics, 88, 208 - textY,
                                   characterTitles[selection]);

            // Touch zones. The first two lie outside the 176x208 scene and can only be hit in a
            // screen margin. The centre zone picks the shown fighter, and the side zones send
            // keyUp (previous) or keyDown (next).
            buttonRect.left = 4;
            buttonRect.top = 284;
            buttonRect.width = 35;
            buttonRect.height = 30;
            if (pointerPressed && buttonRect.intersects(pointer)) {
                pendingKey = keyUp;
                return;
            }
            buttonRect.left = 200;
            buttonRect.top = 284;
            buttonRect.width = 35;
            buttonRect.height = 30;
            if (pointerPressed && buttonRect.intersects(pointer)) {
                pendingKey = keyDown;
                return;
            }
            buttonRect.left = 80;
            buttonRect.top = 110;
            buttonRect.width = 74;
            buttonRect.height = 125;
            if (pointerPressed && buttonRect.intersects(pointer)) {
                pendingKey = keySelect;
                return;
            }
            buttonRect.left = 0;
            buttonRect.top = 85;
            buttonRect.width = 40;
            buttonRect.height = 125;
            if (pointerPressed && buttonRect.intersects(pointer)) {
                pendingKey = keyUp;
                return;
            }
            buttonRect.left = 136;
            buttonRect.top = 85;
            buttonRect.width = 40;
            buttonRect.height = 125;
            if (pointerPressed && buttonRect.intersects(pointer)) {
                pendingKey = keyDown;
                return;
            }
        }
        // The briefing and the between-opponent loading share one screen: a header with the
        // opponent label and a loading line, a help text, and at the bottom either the moving
        // loading pill or the blinking press-5 prompt.
        if (currentState == stateBriefing || currentState == stateLoadingNext) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 176, 208);
            drawPanel(graphics, 20, 6, 136, 43, 0xffffff);
            if (labelImages[0] != null) {
                graphics.drawImage(labelImages[0], 88, 13, 17);
            }
            if (!loaded) {
                if (labelImages[1] != null) {
                    graphics.drawImage(labelImages[1], 88, 28, 17);
                }
            } else {
                if (labelImages[2] != null) {
                    graphics.drawImage(labelImages[2], 88, 28, 17);
                }
            }
            drawPanel(graphics, 15, 54, 146, 123, 0xffffff);
            if (infoImages != null) {
                // The text starts 64 px down on the briefing, and 74 or 61 px down on the loading
                // screen, depending on which help page variantIndex picked.
                if (currentState == stateBriefing) {
                    for (int i = 0; i < infoImages.length; i++) {
                        graphics.drawImage(infoImages[i], 88, 64 + i * 15, 17);
                    }
                } else {
                    if (variantIndex == 1) {
                        for (int i = 0; i < infoImages.length; i++) {
                            graphics.drawImage(infoImages[i], 88, 74 + i * 15, 17);
                        }
                    } else {
                        for (int i = 0; i < infoImages.length; i++) {
                            graphics.drawImage(infoImages[i], 88, 61 + i * 15, 17);
                        }
                    }
                }
            }
            // Every 50 ms the pill moves by bobDir * randomInt(10) while loading, or by 1 px once
            // loaded, reversing past 0 or bobMax (50). Landing on a multiple of 5 flips bobFlag,
            // which blinks the prompt.
            if (System.currentTimeMillis() - bobTime > bobDelay) {
                if (bobPos > bobMax) {
                    bobDir = -1;
                    bobPos = bobMax;
                } else {
                    if (bobPos < 0) {
                        bobDir = 1;
                        bobPos = 0;
                    }
                }
                if (!loaded) {
                    bobPos += bobDir * RenderUtil.randomInt(10);
                } else {
                    bobPos += bobDir;
                }
                bobTime = System.currentTimeMillis();
                if (bobPos % 5 == 0) {
                    bobFlag = !bobFlag;
                }
            }
            if (loaded) {
                drawPanel(graphics, 43, 181, 90, 25, 0xffffff);
                if (bobFlag) {
                    if (optionImages[0] != null) {
                        graphics.drawImage(optionImages[0], 88, 187, 17);
                    }
                }
                // Tapping the prompt acts as the select key, which leads to fight prep.
                buttonRect.left = 49;
                buttonRect.top = 187;
                buttonRect.width = 78;
                buttonRect.height = 13;
                if (pointerPressed && buttonRect.intersects(pointer)) {
                    pendingKey = keySelect;
                    return;
                }
            } else {
                drawPanel(graphics, 43, 181, 90, 25, 0x000000);
                graphics.setColor(250, 240, 120);
                graphics.fillRoundRect(50 + bobPos, 188, 25, 11, 5, 5);
            }
        }
        // The menu, help and credits screens share the stage background and a box at (menuX,
        // menuY).
        if (currentState == stateMainMenu || currentState == stateOptions || currentState == stateCredits) {
            if (stageBackground != null) {
                graphics.drawImage(stageBackground, 0, 0, 0);
            }
            if (currentState == stateMainMenu) {
                drawPanel(graphics, menuX, menuY + menuShift, menuWidth,
                          menuHeight - menuShift, 0x000000);
                drawMenuItems(graphics, menuImages, 1, menuX + menuWidth / 2,
                              menuY + 20 + menuShift, 1, 0, selection);
            }
            // The help screen is drawn here only outside pause; help opened from the pause panel
            // is drawn inside that panel further below.
            if (currentState == stateOptions && !inPause) {
                drawPanel(graphics, menuX, menuY, menuWidth, menuHeight,
                          0xffffff);
                int shiftY = 0;
                // Page 0 has an underlined heading and a subheading. The other pages move their
                // text 35 px up into that space.
                if (previewIndex == 0) {
                    if (labelImages[0] != null) {
                        graphics.drawImage(labelImages[0], menuX + menuWidth / 2,
                                           menuY + 7, 17);
                        graphics.setColor(0);
                        graphics.drawLine(88 - labelImages[0].getWidth() / 2,
                                          menuY + 7 +
                                          labelImages[0].getHeight(),
                                          88 + labelImages[0].getWidth() / 2,
                                          menuY + 7 +
                                          labelImages[0].getHeight());
                    }
                    if (infoImages[0] != null) {
                        graphics.drawImage(infoImages[0], menuX + 10,
                                           menuY + 25, 0);
                    }
                } else {
                    shiftY = -35;
                }
                if (optionImages != null) {
                    for (int i = 0; i < optionImages.length; i++) {
                        graphics.drawImage(optionImages[i], menuX + 10,
                                           menuY + 42 + i * 15 + shiftY,
                                           0);
                    }
                }
                // Left and right arrow triangles, with the page number between them.
                graphics.setColor(200, 200, 200);
                graphics.fillTriangle(menuX + menuWidth / 2 - 23,
                                      menuY + menuHeight - 13,
                                      menuX + menuWidth / 2 - 17,
                                      menuY + menuHeight - 17,
                                      menuX + menuWidth / 2 - 17,
                                      menuY + menuHeight - 9);
                graphics.fillTriangle(menuX + menuWidth / 2 + 17,
                                      menuY + menuHeight - 17,
                                      menuX + menuWidth / 2 + 17,
                                      menuY + menuHeight - 9,
                                      menuX + menuWidth / 2 + 23,
                                      menuY + menuHeight - 13);
                textRenderer.drawWrapped(graphics,
                                      "[ " + (previewIndex + 1) + " ]",
                                      menuX + menuWidth / 2,
                                      menuY + menuHeight - 20, 1, 0, false);
                // The right arrow and the page number go to the next page, and the left arrow to
                // the previous one. Any other tap sends the select key, which closes help.
                buttonRect.left = menuX + menuWidth / 2 + 14;
                buttonRect.top = menuY + menuHeight - 18;
                buttonRect.width = 9;
                buttonRect.height = 9;
                if (pointerPressed && buttonRect.intersects(pointer)) {
                    pendingKey = keyDown;
                    return;
                }
                buttonRect.left = menuX + menuWidth / 2 - 24;
                buttonRect.top = menuY + menuHeight - 18;
                buttonRect.width = 9;
                buttonRect.height = 9;
                if (pointerPressed && buttonRect.intersects(pointer)) {
                    pendingKey = keyUp;
                    return;
                }
                buttonRect.left = menuX + menuWidth / 2 - 8;
                buttonRect.top = menuY + menuHeight - 19;
                buttonRect.width = 14;
                buttonRect.height = 11;
                if (pointerPressed && buttonRect.intersects(pointer)) {
                    pendingKey = keyDown;
                    return;
                }
                if (pointerPressed) {
                    pendingKey = keySelect;
                    return;
                }
            }
            if (currentState == stateCredits) {
                drawPanel(graphics, menuX, menuY, menuWidth, menuHeight,
                          0xffffff);
                if (labelImages[0] != null) {
                    graphics.drawImage(labelImages[0], menuX + menuWidth / 2,
                                       menuY + 7, 17);
                    graphics.setColor(0);
                    graphics.drawLine(88 - labelImages[0].getWidth() / 2,
                                      menuY + 7 + labelImages[0].getHeight(),
                                      88 + labelImages[0].getWidth() / 2,
                                      menuY + 7 + labelImages[0].getHeight());
                }
                // Credits alternate row by row: odd rows are indented 5 px, even rows lowered 2
                // px, and the last row is indented 5 px and raised 2 px.
                if (infoImages != null) {
                    for (int i = 0; i < infoImages.length; i++) {
                        int dx;
                        int dy;
                        if (i % 2 == 1) {
                            dx = 5;
                            dy = 0;
                        } else {
                            dx = 0;
                            dy = 2;
                        }
                        if (i == infoImages.length - 1) {
                            dx = 5;
                            dy = -2;
                        }
                        graphics.drawImage(infoImages[i],
                                           menuX + 15 + dx, menuY + 20 + i * 15 + dy,
                                           0);
                    }
                }
                // Any tap closes the credits.
                if (pointerPressed) {
                    pendingKey = keySelect;
                    return;
                }
            }
        }
        // Fight screens, including help opened from the pause panel, which keeps the fight visible
        // as a backdrop.
        if (currentState == stateFight || currentState == stateFightPrep || currentState == stateDefeat ||
            (currentState == stateOptions && inPause)) {
            if (backgroundImage != null) {
                graphics.drawImage(backgroundImage, 0, 0, 0);
            }
            // Background variant 0 carries the extra bonus image at (118, 128).
            if (bonusIndex == 0) {
                graphics.drawImage(bonusImage, 118, 128, 0);
            }
            Fighter.drawPair(playerLeft, playerRight, graphics, 0, 2);
            if (currentState == stateFight) {
                // During a conversation the bubble always shows. In the fight, the newer of the
                // player phrase (introStart) and the enemy phrase (hitStart) shows for its
                // duration, or stays while paused if hitFlag is set.
                if (currentSubState != subIdle) {
                    talkBubble.draw(graphics, !hintVisible);
                } else if (introStart > hitStart) {
                    if (System.currentTimeMillis() - introStart < introDuration ||
                        (inPause && hitFlag)) {
                        talkBubble.draw(graphics, !hintVisible);
                    } else {
                        hitFlag = false;
                    }
                } else if (System.currentTimeMillis() - hitStart < hitDuration ||
                           (inPause && hitFlag)) {
                    talkBubble.draw(graphics, !hintVisible);
                } else {
                    hitFlag = false;
                }
                // During a conversation, a tap on the bubble advances it. While fighting, a tap in
                // the area from x 83 to 153, up to 115 px above the ground, attacks.
                if (currentSubState != subIdle) {
                    // The +1 moves the test point to the centre of the 3x3 pointer box.
                    if (pointerPressed &&
                        talkBubble.containsPoint(pointerX + 1, pointerY + 1)) {
                        pendingKey = keySelect;
                    }
                } else {
                    buttonRect.left = 83;
                    buttonRect.top = groundY - 115;
                    buttonRect.width = 70;
                    buttonRect.height = 115;
                    if (pointerPressed && buttonRect.intersects(pointer)) {
                        pendingKey = keySelect;
                    }
                }
            } else if (currentState == stateFightPrep) {
                // The fight/peace choice in a panel, and the opponent's name in a white box at the
                // top right.
                if (!inPause) {
                    drawPanel(graphics, 38, 22, 100, 55, 0x000000);
                    drawMenuItems(graphics, menuImages, 0, 88, 32, 1, 0, selection);
                    graphics.setColor(0xffffff);
                    graphics.fillRoundRect(176 - labelImages[0].getWidth() - 8, 4,
                                           labelImages[0].getWidth() + 12,
                                           13, 5, 5);
                    if (labelImages[0] != null) {
                        graphics.drawImage(labelImages[0],
                                           176 - labelImages[0].getWidth() - 4, 4, 0);
                    }
                }
            } else if (currentState == stateDefeat) {
                drawPanel(graphics, 24, 20, 128, 60, 0xffffff);
                if (dialogImages != null) {
                    for (int i = 0; i < dialogImages.length; i++) {
                        graphics.drawImage(dialogImages[i], 88, 27 + i * 15, 17);
                    }
                }
                // A tap on the defeat panel acts as select, which retries the fight once
                // defeatDelay has passed.
                buttonRect.left = 30;
                buttonRect.top = 26;
                buttonRect.width = 116;
                buttonRect.height = 48;
                if (pointerPressed && buttonRect.intersects(pointer)) {
                    pendingKey = keySelect;
                }
            }
            // Peace offer panel. handleKeyInput renders the hint lines into labelImages, and the
            // digits typed so far are drawn at (68, 56), on the line where the code itself is
            // drawn.
            if (hintVisible) {
                drawPanel(graphics, 24, 20, 128, 60, 0xb4b400);
                if (dialogImages != null) {
                    for (int i = 0; i < dialogImages.length - 1; i++) {
                        graphics.drawImage(labelImages[i], 88, 26 + i * 15, 17);
                    }
                    graphics.drawImage(labelImages[dialogImages.length - 1], 68,
                                       26 + (labelImages.length - 1) * 15, 0);
                }
                textRenderer.drawWrapped(graphics, hintInput, 68, 56, 0, 0, true);
            }
            if (victoryShown) {
                drawPanel(graphics, 33, 40, 110, 32, 0x000000);
                if (dialogImages[0] != null) {
                    graphics.drawImage(dialogImages[0], 88, 50, 17);
                }
            }
            // Health bars appear only in fight mode once the dialogue is over. Black fills cover
            // the lost share of 77 px, growing outward from the centre; 60 of 100 health lost
            // gives 46 px.
            if (currentState == stateFight) {
                if (talkBranch == 0 &&
                    currentSubState == subIdle) {
                    graphics.drawImage(healthBar,
                                       88 - healthBar.getWidth() - 1, 1, 0);
                    RenderUtil.drawImageRegion(graphics, healthBar, 89, 1, 0, Sprite.TRANS_MIRROR);
                    int leftBar = 77 * (playerLeft.maxHealth - playerLeft.health) /
                                  playerLeft.maxHealth;
                    int rightBar = 77 * (playerRight.maxHealth - playerRight.health) /
                                   playerRight.maxHealth;
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(83 - leftBar, 5, leftBar, 6);
                    graphics.fillRect(93, 5, rightBar, 6);
                }
                // Combo bubble with the combo and the typed digits. For hintDelay ms after a
                // completed combo, the finished code in typedDisplay is drawn over it.
                if (playerLeft.blocking) {
                    graphics.drawImage(speechBubble, 88, 208 - bubbleOffset, 17);
                    textRenderer.drawCounters(graphics, 88, 208 - bubbleOffset + 11,
                                             playerLeft.combo, typedCode);
                    if (hintShown) {
                        textRenderer.drawCounters(graphics, 88, 208 - bubbleOffset + 11,
                                                 playerLeft.combo, typedDisplay);
                    }
                }
            }
            // The pause panel shows the pause menu or, when help was opened from it, the controls
            // text. In that case any tap closes help.
            if (panelOpen) {
                drawPanel(graphics, margin, panelY, innerWidth, panelHeight,
                          0x000000);
                if (currentState != stateOptions) {
                    drawMenuItems(graphics, panelImages, 2, margin + innerWidth / 2,
                                  panelY + 10, 1, 0, selection);
                } else {
                    drawPanel(graphics, margin, panelY, innerWidth, panelHeight,
                              0xffffff);
                    if (infoImages[0] != null) {
                        graphics.drawImage(infoImages[0], margin + innerWidth / 2,
                                           panelY + 10, 17);
                    }
                    if (optionImages != null) {
                        for (int i = 0; i < optionImages.length; i++) {
                            graphics.drawImage(optionImages[i], margin + 10,
                                               panelY + 27 + i * 15, 0);
                        }
                    }
                    if (pointerPressed) {
                        pendingKey = keySelect;
                    }
                }
            }
            // Debug grid, every 25 px.
            if (gridVisible) {
                graphics.setColor(100, 100, 100);
                for (int i = 25; i < 176; i += 25) {
                    graphics.drawLine(i, 0, i, 208);
                }
                for (int i = 25; i < 208; i += 25) {
                    graphics.drawLine(0, i, 176, i);
                }
            }
        }
        // Results screen: title, score line, prompt, and the digits typed so far.
        if (currentState == stateResults) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 176, 208);
            if (labelImages[0] != null) {
                graphics.drawImage(labelImages[0], 88, 20, 17);
            }
            if (infoImages[0] != null) {
                graphics.drawImage(infoImages[0], 88, 50, 17);
            }
            if (optionImages[0] != null) {
                graphics.drawImage(optionImages[0], 65, 192, 0);
            }
            textRenderer.drawWrapped(graphics, inputBuffer, 65, 192, 0, 0, true);
        }
        // Finale march, stepping every 50 ms until scrollY reaches 268.
        if (currentState == stateVictoryScroll) {
            graphics.drawImage(introImage, 0, 0, 0);
            if (System.currentTimeMillis() - scrollTime > scrollDelay &&
                scrollY < 268) {
                // The 10-step counter lifts the walker by 2 px from step 9 through step 3, giving
                // a small hop every 10 steps.
                blinkCounter = (blinkCounter + 1) % 10;
                if (blinkCounter == 9) {
                    blinkOffset = 2;
                }
                if (blinkCounter == 4) {
                    blinkOffset = 0;
                }
                // From x 145 on, each step adds 5 to the fall speed and slows horizontal movement
                // to 1 px. Starting at (50, 95) with a step of 2, x first reaches 146 after 48
                // steps.
                if (scrollX >= 145) {
                    scrollStepY += 5;
                    scrollStepX = 1;
                    blinkOffset = 0;
                }
                scrollX += scrollStepX;
                scrollY += scrollStepY;
                scrollTime = System.currentTimeMillis();
                // Once the walker is off the bottom, the enemy's closing line, picked by its kind,
                // appears and waits for select.
                if (scrollY > 268) {
                    dialog.selectList(2, talkBranch);
                    currentSubState = subSpawn;
                    finalPhraseIndex = playerRight.kind;
                    talkBubble.createBubble(dialog.textAt(finalPhraseIndex),
                                       textRenderer, 'R', 1);
                    talkBubble.lifted = true;
                }
            }
            // The walker is visible only in the window x 86 to 175, y 0 to 157, with the banner
            // drawn over it next.
            graphics.setClip(86, 0, 90, 158);
            playerRight.setPosition(scrollX, scrollY + blinkOffset);
            playerRight.draw(graphics, 1, 2);
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(bannerImage, 86, 0, 0);
            graphics.drawImage(sideImage, 118, 146, 0);
            // Friends' portraits sit at fixed spots for the first three, and every later one goes
            // at (45, 203). With fewer than three portraits they sit 15 px lower. Each image is
            // mirrored and bottom-aligned.
            for (int i = 0; i < portraitImages.size(); i++) {
                Image image = (Image) portraitImages.elementAt(i);
                int height = image.getHeight();
                int portraitX;
                int portraitBottom;
                if (i == 0) {
                    portraitX = 25;
                    portraitBottom = 188;
                } else {
                    if (i == 1) {
                        portraitX = 70;
                        portraitBottom = 188;
                    } else if (i == 2) {
                        portraitX = 2;
                        portraitBottom = 206;
                    } else {
                        portraitX = 45;
                        portraitBottom = 203;
                    }
                }
                if (portraitImages.size() < 3) {
                    portraitBottom += 15;
                }
                RenderUtil.drawImageRegion(graphics, image, portraitX, portraitBottom - height, 0, Sprite.TRANS_MIRROR);
            }
            // A tap on the bubble advances the finale dialogue.
            if (currentSubState != subIdle) {
                talkBubble.draw(graphics, true);
                if (pointerPressed &&
                    talkBubble.containsPoint(pointerX + 1, pointerY + 1)) {
                    pendingKey = keySelect;
                }
            }
        }
        // Game-over banner, shown while handleKeyInput waits before returning to the main menu.
        if (gameOverShown) {
            drawPanel(graphics, 28, 50, 120, 32, 0x000000);
            if (dialogImages[0] != null) {
                graphics.drawImage(dialogImages[0], 88, 60, 17);
            }
        }
        // Right soft key label. Its tap zone at (200, 310) lies outside the scene, in a screen
        // margin.
        if (!inPause &&
            (currentState == stateFight || currentState == stateFightPrep || currentState == stateResults || currentState == stateDefeat)) {
            buttonRect.left = 200;
            buttonRect.top = 310;
            buttonRect.width = 40;
            buttonRect.height = 10;
            graphics.drawImage(cornerImageRight,
                               176 - cornerImageRight.getWidth() - 1,
                               208 - cornerImageRight.getHeight(), 0);
            if (pointerPressed && buttonRect.intersects(pointer)) {
                pendingKey = softKeyRight;
                return;
            }
        }
        // Left soft key label, shown only while the peace offer can be toggled: after two losses
        // to this opponent and not on the last round.
        if (!lastRound && !inPause && lossCount > 1 &&
            (currentState == stateFight || currentState == stateFightPrep || currentState == stateDefeat)) {
            buttonRect.left = 0;
            buttonRect.top = 310;
            buttonRect.width = 45;
            buttonRect.height = 10;
            graphics.setColor(0xeeeeee);
            graphics.fillRect(buttonRect.left, buttonRect.top, buttonRect.width,
                              buttonRect.height);
            graphics.drawImage(cornerImageLeft, 1,
                               208 - cornerImageLeft.getHeight(), 0);
            if (pointerPressed && buttonRect.intersects(pointer)) {
                pendingKey = softKeyLeft;
                return;
            }
        }
        // Frame rate overlay at the top left.
        if (showFps) {
            textRenderer.drawWrapped(graphics, "fps: " + fps, 0, 0, 0, 0, true);
        }
    }

    /**
     * Only records the key. The game thread handles it on its next pass.
     */
    public final void keyPressed(int keyCode) {
        pendingKey = keyCode;
    }
    /**
     * Releases are stored and turned into a one-frame press by run(). Screen coordinates are moved
     * into the centred scene, where the buttons are laid out.
     */
    public final void pointerReleased(int x, int y) {
        pointerX = x - offsetX;
        pointerY = y - offsetY;
        pointer.left = pointerX ;
        pointer.top = pointerY;
        pointerReleased = true;
    }

    /**
     * Moves the pointer box without making a tap, so dragging over menu rows only changes the
     * highlight.
     */
    public final void pointerDragged(int x, int y) {
        pointerX = x - offsetX;
        pointerY = y - offsetY;
        pointer.left = pointerX;
        pointer.top = pointerY;
    }

    /**
     * Handles one key on the game thread. Left soft or star toggles the peace offer, and right
     * soft or pound opens the pause panel during fights. Every other key is first taken as a combo
     * or code digit, then as navigation or select for the current state. Several branches load
     * resources and call waitFrame, so they hold up the loop until they finish.
     */
    private void handleKeyInput() {
        if (pendingKey != softKeyLeft && pendingKey != KEY_STAR) {
            // Outside the fight screens, or while paused, right soft and pound also land in this
            // branch and act like any other key.
            if (pendingKey != softKeyRight && pendingKey != KEY_POUND ||
                inPause||(currentState != stateFight &&
                       currentState != stateFightPrep &&
                       currentState != stateDefeat)) {
                // A number key gives its digit; any other key contributes an empty string.
                digitKey = "";
                if (pendingKey == KEY_NUM0) {
                    digitKey = "0";
                }
                if (pendingKey == KEY_NUM1) {
                    digitKey = "1";
                }
                if (pendingKey == KEY_NUM2) {
                    digitKey = "2";
                }
                if (pendingKey == KEY_NUM3) {
                    digitKey = "3";
                }
                if (pendingKey == KEY_NUM4) {
                    digitKey = "4";
                }
                if (pendingKey == KEY_NUM5) {
                    digitKey = "5";
                }
                if (pendingKey == KEY_NUM6) {
                    digitKey = "6";
                }
                if (pendingKey == KEY_NUM7) {
                    digitKey = "7";
                }
                if (pendingKey == KEY_NUM8) {
                    digitKey = "8";
                }
                if (pendingKey == KEY_NUM9) {
                    digitKey = "9";
                }
                // Digits count toward the combo while the player is blocking before a win, and
                // toward the peace code while the offer is shown.
                if ((currentState == stateFight ||
                     currentState == stateDefeat) && !inPause &&
                    ((playerLeft.blocking &&
                      !victoryShown) ||
                     hintVisible)) {
                    typedCode += digitKey;
                    hintInput += digitKey;
                    typedDisplay = typedCode;
                    hintShown = false;
                }
                // The main menu and results screens collect digits for code entry.
                if (currentState == stateMainMenu ||
                    currentState == stateResults) {
                    inputBuffer += digitKey;
                }
                // A complete combo puts the player into stateBlock with a phrase. A complete peace
                // code ends the round peacefully through retry. Otherwise the time of this key
                // restarts the typing timeout.
                if ((currentState == stateFight ||
                     currentState == stateDefeat) &&
                    ((playerLeft.blocking ||
                      hintVisible))) {
                    if (typedCode.equals(playerLeft.combo)) {
                        playerLeft.setState(playerLeft.stateBlock);
                        playerLeft.rollRandomPhrase();
                        introStart = System.currentTimeMillis();
                        dialog.selectList(1, talkBranch);
                        typedCode = "";
                        hintShown = true;
                        lastHintTime = System.currentTimeMillis();
                        return;
                    }
                    if (hintInput.equals(hintAnswer) && hintVisible) {
                        retry = true;
                        hintVisible = false;
                        currentSubState = subIdle;
                        hintInput = "";
                        playerLeft.setState(playerLeft.stateIdle);
                        currentState = stateFight;
                        return;
                    }
                    lastTypeTime = System.currentTimeMillis();
                }
                // While the peace offer is up, keys have no other effect.
                if (hintVisible) {
                    return;
                }
                // On help or credits, 6 or right and 4 or left turn the help pages (0 to 3,
                // wrapping) when not opened from pause. Any other key returns to prevState after
                // re-rendering the images that screen reads.
                if (currentState == stateOptions || currentState == stateCredits) {
                    if ((pendingKey == keyDown ||
                         RIGHT == getGameAction(pendingKey)) &&
                        currentState == stateOptions && !panelOpen) {
                        previewIndex++;
                        if (previewIndex > 3) {
                            previewIndex = 0;
                        }
                        optionImages = textRenderer.renderLines(hintTexts[previewIndex],
                            0xffffffff, true);
                        return;
                    }
                    if ((pendingKey == keyUp ||
                         LEFT == getGameAction(pendingKey)) &&
                        currentState == stateOptions && !panelOpen) {
                        previewIndex--;
                        if (previewIndex < 0) {
                            previewIndex = 3;
                        }
                        optionImages = textRenderer.renderLines(hintTexts[previewIndex],
                            0xffffffff, true);
                        return;
                    }
                    if (prevState == stateMainMenu) {
                        menuImages = textRenderer.renderCapitalTexts(mainMenuItems,
                            0xff000000);
                    } else {
                        // Returning to a fight screen restores the opponent label for fight prep
                        // and puts the player's combo text into optionImages.
                        if (prevState == stateFightPrep &&
                            playerRight != null) {
                            labelImages = textRenderer.renderLines(playerRight.
                                displayName, 0xffffffff, false);
                        }
                        optionImages = textRenderer.renderLines(playerLeft.combo,
                            0xff6464c8, false);
                    }
                    currentState = prevState;
                } else {
                    // Carousel movement is handled only in character select and only when no slide
                    // is running. The main menu, fight prep and pause panel move selection with 8
                    // or down and 2 or up.
                    if (currentState != stateMainMenu && currentState != stateFightPrep && !inPause) {
                        if (currentState == stateCharSelect && !animating) {
                            // Next fighter: the current one slides out and the next comes in from
                            // slot 6. selection may reach 8 here and is wrapped below.
                            if (RIGHT == getGameAction(pendingKey) ||
                                pendingKey == keyDown) {
                                leftIndex = selection;
                                rightIndex = selection + 1;
                                if (rightIndex > fighters.length - 1) {
                                    rightIndex = 0;
                                }
                                selection++;

                                for (int i = 0; i < fighters.length; i++) {
                                    fighters[i].resetSequence();
                                }
                                animDir = -1;
                                animating = true;
                            }
                            // Previous fighter, mirrored. selection may reach -1 here before it is
                            // wrapped.
                            if (LEFT == getGameAction(pendingKey) ||
                                pendingKey == keyUp) {
                                leftIndex = selection;
                                rightIndex = selection - 1;
                                if (rightIndex < 0) {
                                    rightIndex = fighters.length - 1;
                                }
                                selection--;

                                for (int i = 0; i < fighters.length; i++) {
                                    fighters[i].resetSequence();
                                }
                                animDir = 1;
                                animating = true;
                            }
                        }
                    } else {
                        if (DOWN == getGameAction(pendingKey) ||
                            pendingKey == keyRight) {
                            selection++;
                        }
                        if (UP == getGameAction(pendingKey) ||
                            pendingKey == keyLeft) {
                            selection--;
                        }
                    }
                    // Row counts per screen: 5 main menu rows, 8 fighters, 2 prep choices (forced
                    // to row 0 on the last round) and 4 pause rows. Any other screen gets 0, which
                    // pins selection to 0.
                    int itemCount = 0;
                    if (currentState == stateMainMenu) {
                        itemCount = mainMenuItems.length - 1;
                    }
                    if (currentState == stateCharSelect) {
                        itemCount = characterNames.length;
                    }
                    if (currentState == stateFightPrep && !inPause) {
                        itemCount = modeItems.length;
                        if (lastRound) {
                            selection = 0;
                        }
                    }
                    if (inPause) {
                        itemCount = fightMenuItems.length - 1;
                    }
                    if (selection >= itemCount) {
                        selection = 0;
                    }
                    if (selection < 0) {
                        selection = itemCount - 1;
                    }
                    // On the sound row with sound on, 6 or right raises and 4 or left lowers the
                    // volume by 10 within 10 to 100, for example 70 to 80. The change is applied
                    // and saved at once.
                    if ((currentState == stateMainMenu || panelOpen) &&
                        selection == 1 && soundOn) {
                        int oldVolume = soundVolume;
                        if (RIGHT == getGameAction(pendingKey) ||
                            pendingKey == keyDown) {
                            soundVolume += 10;

                            if (soundVolume > 100) {
                                soundVolume = 100;
                            }
                        }
                        if (LEFT == getGameAction(pendingKey) ||
                            pendingKey == keyUp) {
                            soundVolume -= 10;
                            if (soundVolume < 10) {
                                soundVolume = 10;
                            }
                        }
                        if (oldVolume != soundVolume) {
                            setMusicVolume(soundVolume);
                            saveToRecordStore("Options", soundOn, enemyIndex, false);
                        }
                    }

                    if (FIRE == getGameAction(pendingKey) ||
                        pendingKey == keySelect) {
                        if (currentState == stateMainMenu) {
                            // New game: opens the carousel at fighter 0, with neighbours 7 and 1.
                            if (selection == 0) {
                                leftIndex = 7;
                                rightIndex = 1;
                                stageBackground = RenderUtil.loadImage(
                                        "/res/ImgFor_176x208.res", 1);
                                currentState = stateCharSelect;
                            }

                            // The sound toggle saves at once, and starts or stops the menu music
                            // to match.
                            if (selection == 1) {
                                soundOn = !soundOn;
                                saveToRecordStore("Options", soundOn,  enemyIndex, false);
                                if (soundOn) {
                                    playIfEnabled(menuMusic, soundOn);
                                } else {
                                    menuMusic.stop();
                                }
                            }

                            if (selection == 2) {
                                labelImages = textRenderer.renderLines(
                                "П О М О Щ Ь", 0xffffffff, false);
                                infoImages = textRenderer.renderLines(
                                "Управление", 0xffffffff, false);
                                textRenderer.maxWidth = menuWidth - 15;
                                previewIndex = 0;
                                optionImages = textRenderer.renderLines(hintTexts[0],
                                    0xffffffff, true);
                                prevState = currentState;
                                currentState = stateOptions;
                            }
                            if (selection == 3) {
                                labelImages = textRenderer.renderLines(
                                "А В Т О Р Ы", 0xffffffff, false);
                                String[] credits = new String[] {
                                                   "Гейм дизайн:",
                                                   "Иван Петров", "Программирование:",
                                                   "Сергей Орлов", "Графика:",
                                                   "Алексей Морозов",
                                                   "Анна Соколова"};
                                infoImages = textRenderer.renderTexts(credits,
                                    0xffffffff);
                                prevState = currentState;
                                currentState = stateCredits;
                            }
                            // Exit: the loop in run() ends, then run() saves and shuts the midlet
                            // down.
                            if (selection == 4) {
                                running = false;
                            }
                            return;
                        }
                        if (inPause) {
                            // Continue: fight prep gets its saved row back, and updateGame slides
                            // the panel out.
                            if (selection == 0) {
                                if (returnState == stateFightPrep) {
                                    selection = savedSelection;
                                }
                                inPause = false;
                                currentState = returnState;
                                pendingKey = 0;
                                return;
                            }
                            // In the pause panel, the sound toggle only changes and saves the
                            // flag.
                            if (selection == 1) {
                                soundOn = !soundOn;
                                saveToRecordStore("Options", soundOn,  enemyIndex, false);
                            }
                            if (selection == 2) {
                                infoImages = textRenderer.renderLines("Управление", 0xffffffff,
                                    false);
                                textRenderer.maxWidth = innerWidth - 10;
                                String[] controls = new String[] {
                                                    "5 - совершить удар.",
                                                    "1,2,3 - кнопки комбо."};
                                optionImages = textRenderer.renderTexts(controls,
                                    0xffffffff);
                                prevState = currentState;
                                currentState = stateOptions;
                            }
                            // Quit to menu: frees the fight, reloads the menu resources and
                            // rebuilds the carousel fighters, which were released when the fight
                            // started.
                            if (selection == 3) {
                                clearResources();
                                selection = 0;
                                inPause = false;
                                stopMusic();
                                menuImages = textRenderer.renderCapitalTexts(mainMenuItems,
                                                       0xff000000);
                                stageBackground = RenderUtil.loadImage(
                                        "/res/ImgFor_176x208.res", 4);
                                lastRound = false;
                                currentState = stateMainMenu;
                                RenderUtil.shuffleRows(characterNames,
                                characterTitles, 20);
                                fighters = Fighter.createFighters(characterNames,
                                    resPath);
                                playIfEnabled(menuMusic, soundOn);
                                pendingKey = 0;
                            }
                            return;
                        }
                        // Character chosen: builds the opponents, shows the briefing, and loads
                        // both fighters and a random background, repainting between steps so the
                        // loading pill moves.
                        if (currentState == stateCharSelect) {
                            String selectedName = characterNames[selection];
                            buildEnemyList(selectedName);
                            enemyIndex = 0;
                            String firstName = (String) enemies.elementAt(
                                enemyIndex);
                            platformName = Fighter.applyHighResPreset(firstName, null);
                            loaded = false;
                            bobPos = 0;
                            bobDir = 1;
                            String[] lines = new String[3];
                            lines[0] = "[" + platformName + "]";
                            lines[1] = "Загрузка...";
                            lines[2] = "Загрузка... ок";
                            labelImages = textRenderer.renderTexts(lines,
                                0xffffffff);
                            textRenderer.wrapEnabled = true;
                            textRenderer.maxWidth = 131;
                            infoImages = textRenderer.renderLines(hintTexts[1],
                                0xffffffff, true);
                            optionImages = textRenderer.renderLines("Нажмите \'5\'",
                                0xffffffff, false);
                            currentState = stateBriefing;
                            // Carousel resources and earlier fighters are released and collected
                            // before the fight images load.
                            stageBackground = null;
                            fighters = null;
                            playerLeft = null;
                            playerRight = null;
                            collectGarbage();
                            playerLeft = new Fighter(selectedName);
                            playerRight = new Fighter(firstName);
                            bonusIndex = RenderUtil.randomInt(bonusCount);
                            backgroundImage = RenderUtil.loadImage(
                                    "/res/ImgFor_176x208.res", 2 + bonusIndex);
                            waitFrame();
                            playerLeft.loadFrames(resPath + playerLeft.name, -1);
                            waitFrame();
                            playerRight.loadFrames(resPath + playerRight.name, -1);
                            waitFrame();
                            if (bonusIndex == 0) {
                                bonusImage = RenderUtil.loadImage(
                                        "/res/ImgFor_176x208.res", 5);
                            }
                            waitFrame();
                            loaded = true;
                            return;
                        }
                        // Once the briefing or next-opponent screen has finished loading, select
                        // sets up the fighters and shows the fight/peace choice with the
                        // opponent's name.
                        if ((currentState == stateBriefing ||
                             currentState == stateLoadingNext) && loaded) {
                            if (currentState == stateBriefing) {
                                // A resumed run (enemyIndex above 0) continues from its stored win
                                // count; a new run starts from 0.
                                prepareRound(enemyIndex == 0 ? 0 : winCount);
                            } else {
                                playerRight.setPosition(88 + spriteGap,
                                    groundY);
                                playerRight.flipped = false;
                                // Later opponents hit harder: light damage +2 and heavy damage +4
                                // per win, with counts of 5 or more lowered by one. 3 wins give +6
                                // and +12.
                                int index = winCount;
                                if (index >= 5) {
                                    index--;
                                }
                                playerRight.lightDamage = Fighter.baseLightDamage +
                                    2 * index;
                                playerRight.heavyDamage = Fighter.baseHeavyDamage +
                                    4 * index;
                                playerLeft.setState(playerLeft.stateIdle);
                                playerRight.setState(playerLeft.stateIdle);
                                // From three wins on, the player is set to face right.
                                if (winCount > 2) {
                                    playerLeft.setFacingRight(true);
                                }
                            }
                            selection = 0;
                            labelImages = textRenderer.renderLines(playerRight.
                                    displayName, 0xffffffff, false);
                            menuImages = textRenderer.renderCapitalTexts(modeItems, 0xff000000);

                            currentState = stateFightPrep;
                            return;
                        }
                        if (currentState == stateFightPrep ||
                            currentState == stateDefeat) {
                            // On the defeat screen, select retries as a fight, and only after
                            // defeatDelay (1.5 s).
                            if (currentState == stateDefeat) {
                                selection = 0;
                                if (System.currentTimeMillis() - defeatTime <
                                    defeatDelay) {
                                    return;
                                }
                            }
                            // Row 0 is fight and row 1 is peace. talkBranch selects the matching
                            // dialogue list.
                            if (selection == 0) {
                                talkBranch = 0;
                            } else {
                                talkBranch = 1;
                            }
                            // The conversation for the chosen branch starts from its first phrase.
                            dialog.selectList(0, talkBranch);
                            dialog.phraseIndex = 0;
                            talkBubble.createBubble(dialog.currentText(),
                                               textRenderer,
                                               dialog.getSpeaker(0), -1);
                            currentSubState = subSpawn;
                            // Both sides get 60 extra health per win, and the enemy 20 more per
                            // win counted as above. With 2 wins the player gets +120 and the enemy
                            // +160.
                            int offset = winCount * 60;
                            playerLeft.setHealth(Fighter.fullHealth + offset);
                            int index = winCount;
                            if (index >= 5) {
                                index--;
                            }
                            playerRight.setHealth(Fighter.fullHealth + 20 * index +
                                offset);
                            Fighter.buildCombo(5, playerLeft);
                            playerLeft.setBlocking(false);
                            selection = 0;
                            currentState = stateFight;
                            return;
                        }
                        if (currentState == stateFight) {
                            // While fighting, select attacks if the player is idle and has not
                            // won. During a conversation it shows the next bubble, and the press
                            // after the turn's last bubble returns to subIdle, where fighting
                            // starts or, in peace mode, updateGame ends the round.
                            if (currentSubState == subIdle) {
                                if (playerLeft.state == playerLeft.stateIdle &&
                                    !victoryShown) {
                                    playerLeft.setState(playerLeft.stateAttack);
                                    playerLeft.rollRandomPhrase();
                                    introStart = System.currentTimeMillis();
                                    dialog.selectList(1, talkBranch);
                                    hitFlag = true;
                                    talkBubble.createBubble(dialog.textAt(
                                        playerLeft.randomPhrase),
                                        textRenderer, 'L', -1);
                                    return;
                                }
                            } else {
                                if (currentSubState == subOutro) {
                                    currentSubState = subIdle;
                                    return;
                                }
                                dialog.advance();
                                if (dialog.isTurnEnd()) {
                                    currentSubState = subOutro;
                                }
                                talkBubble.createBubble(dialog.currentText(),
                                                   textRenderer,
                                                   dialog.getSpeaker(dialog.
                                        phraseIndex), -1);
                            }
                            return;
                        }
                        // Finale. These checks run in order on one press, so the press that closes
                        // the player's reply (subOutro to subIdle) also moves on to the next
                        // beaten enemy or to game over.
                        if (currentState == stateVictoryScroll) {
                            if (currentSubState == subOutro) {
                                currentSubState = subIdle;
                            }
                            // The enemy's closing line is answered by a random player phrase from
                            // list 1.
                            if (currentSubState == subSpawn) {
                                dialog.selectList(1, 0);
                                finalPhraseIndex = RenderUtil.randomInt(3);
                                currentSubState = subOutro;
                                talkBubble.createBubble(dialog.textAt(finalPhraseIndex),
                                                   textRenderer, 'L', 1);
                                talkBubble.lifted = true;
                            }
                            if (currentSubState == subIdle && scrollY > 268) {
                                nextIndex++;
                                if (nextIndex < beatenEnemies.size()) {
                                    String nextName = (String) beatenEnemies.
                                                      elementAt(nextIndex);
                                    playerRight = null;
                                    collectGarbage();
                                    playerRight = new Fighter(nextName);
                                    playerRight.loadFrames(resPath + nextName, 1);
                                    playerRight.flipped = true;
                                    scrollX = 50;
                                    scrollY = 95;
                                    scrollStepX = 2;
                                    scrollStepY = 1;
                                    return;
                                }
                                // Last beaten enemy done: shows game over, resets to the main
                                // menu, and holds the banner until 2 s after it appeared.
                                String[] finalText = new String[] {
                                        "КОНЕЦ ИГРЫ"};
                                dialogImages = textRenderer.renderCapitalTexts(finalText,
                                    0xff000000);
                                gameOverShown = true;
                                playIfEnabled(finalMusic, soundOn);
                                lastMoveTime = System.currentTimeMillis();
                                waitFrame();
                                clearResources();
                                stopMusic();
                                selection = 0;
                                menuImages = textRenderer.renderCapitalTexts(mainMenuItems,
                                                       0xff000000);
                                stageBackground = RenderUtil.loadImage(
                                        "/res/ImgFor_176x208.res", 4);
                                // Busy-waits on the game thread, so no input or updates are
                                // processed during the wait.
                                while (System.currentTimeMillis() - lastMoveTime <
                                       2000L) {
                                    Thread.yield();
                                }
                                lastRound = false;
                                currentState = stateMainMenu;
                                gameOverShown = false;
                                waitFrame();
                                RenderUtil.shuffleRows(characterNames,
                                characterTitles, 20);
                                fighters = Fighter.createFighters(characterNames,
                                    resPath);
                                playIfEnabled(menuMusic, soundOn);
                            }
                            return;
                        }
                    }
                    return;
                }
            } else {
                // Right soft or pound during a fight: remembers the state and the row, then opens
                // the pause panel, which starts below the scene.
                returnState = currentState;
                savedSelection = selection;
                selection = 0;
                inPause = true;
                panelOpen = true;
                panelY = 208;
                panelImages = textRenderer.renderCapitalTexts(fightMenuItems, 0xff000000);
            }
            return;
        }
        // The left soft key or star flips flickerFlag on the main menu.
        if (currentState == stateMainMenu) {
            flickerFlag = !flickerFlag;
        }
        // After two losses to this opponent, outside the last round and outside pause, the same
        // key toggles the peace offer. Every press draws a new code, so reopening the offer shows
        // a different one.
        if (lossCount > 1 && !lastRound && !inPause) {
            hintVisible = !hintVisible;
            hintAnswer = Fighter.buildCombo(7, null);
            if (hintVisible) {
                String[] hintLines = new String[] {
                                     "Если  вы  хотите",
                                     "помириться, наберите",
                                     hintAnswer};
                labelImages = textRenderer.renderTexts(hintLines, 0xffb4b400);
            }
        }
    }

    /**
     * Draws a framed box: a fill in the given colour inset 3 px, top and bottom border tiles
     * between the corners, left side tiles and mirrored right side tiles, and four corners with
     * the right ones mirrored. Tile counts round up by one and the clip trims the excess; the clip
     * is reset to the full scene before returning, which also discards any clip the caller had
     * set.
     */
    private void drawPanel(Graphics graphics, int x, int y, int w, int h,
                           int color) {
        int tilesX = w / borderBottom.getWidth() + 1;
        int tilesY = h / borderBottom.getHeight() + 1;
        graphics.setColor(color);
        graphics.fillRect(x + 3, y + 3, w - 6, h - 6);
        graphics.setClip(x + cornerTopLeft.getWidth(), y,
                         w - cornerTopLeft.getWidth() * 2, h);
        for (int i = 0; i < tilesX; i++) {
            graphics.drawImage(borderTop,
                               x + cornerTopLeft.getWidth() +
                               i * borderTop.getWidth(), y, 0);
            graphics.drawImage(borderBottom,
                               x + cornerTopLeft.getWidth() +
                               i * borderBottom.getWidth(),
                               y + h - borderBottom.getHeight(), 0);
        }
        graphics.setClip(x, y + cornerTopLeft.getHeight(), w,
                         h - cornerTopLeft.getHeight() * 2);
        for (int i = 0; i < tilesY; i++) {
            graphics.drawImage(tileImage, x,
                               y + cornerTopLeft.getHeight() +
                               i * tileImage.getHeight(), 0);
            RenderUtil.drawImageRegion(graphics, tileImage, x + w - tileImage.getWidth(),
                                   y + cornerTopLeft.getHeight() +
                                   i * tileImage.getHeight(), 0, Sprite.TRANS_MIRROR);
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(cornerTopLeft, x, y, 0);
        RenderUtil.drawImageRegion(graphics, cornerTopLeft,
                               x + w - cornerTopLeft.getWidth(), y, 0, Sprite.TRANS_MIRROR);
        graphics.drawImage(cornerBottomLeft, x, y + h - cornerBottomLeft.getHeight(),
                           0);
        RenderUtil.drawImageRegion(graphics, cornerBottomLeft,
                               x + w - cornerBottomLeft.getWidth(),
                               y + h - cornerBottomLeft.getHeight(), 0, Sprite.TRANS_MIRROR);
    }

    /**
     * Requests a collection, then yields until free memory rises above its level before the call,
     * giving up after at most twelve checks.
     */
    private static void collectGarbage() {
        long freeMemory = Runtime.getRuntime().freeMemory();
        int attempts = 0;
        System.gc();
        while (Runtime.getRuntime().freeMemory() <= freeMemory) {
            Thread.yield();
            if (attempts > 10) {
                return;
            }
            attempts++;
        }
    }

    /**
     * Sleeps for the given time and ignores an interruption.
     */
    private static void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Stops only the menu tune; the other players are left as they are.
     */
    public final void stopMusic() {
        if (menuMusic != null) {
            menuMusic.stop();
        }
    }

    /**
     * Persists settings and progress as a fixed record layout in the named store. Record 1 holds
     * the sound flag and record 2 the volume; both are always written. When saveRound is true,
     * record 3 holds the enemy index. When that index is above zero, records 4 and 5 hold the
     * player name and win count, records 6 to 12 hold the seven enemy names, records 13 to 16 hold
     * up to four friends and records 17 to 23 hold up to seven beaten enemies. Unused friend and
     * beaten slots are written as empty strings so the record ids stay fixed.
     */
    private void saveToRecordStore(String recordStoreName, boolean enabled,
                                   int index, boolean saveRound) {
        try {
            // The store is created if missing. recordCount, taken once here, decides for each
            // record whether to add it or overwrite it; because new record ids count up from 1,
            // adding in this fixed order gives each value its intended id.
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            int recordCount = store.getNumRecords();
            System.out.println("write to RMS. reccount is " + recordCount);
            ByteArrayOutputStream buffer1 = new ByteArrayOutputStream();
            DataOutputStream out1 = new DataOutputStream(buffer1);
            out1.writeBoolean(enabled);
            out1.flush();
            byte[] bytes1 = buffer1.toByteArray();
            // For example, the first save ever adds records 1 and 2, and a round save with an
            // index above 0 then adds records 3 to 23 in order.
            if (recordCount == 0) {
                store.addRecord(bytes1, 0, bytes1.length);
            } else {
                store.setRecord(1, bytes1, 0, bytes1.length);
            }
            out1.close();
            buffer1.close();
            ByteArrayOutputStream buffer2 = new ByteArrayOutputStream();
            DataOutputStream out2 = new DataOutputStream(buffer2);
            out2.writeInt(soundVolume);
            out2.flush();
            byte[] bytes2 = buffer2.toByteArray();
            if (recordCount < 2) {
                store.addRecord(bytes2, 0, bytes2.length);
            } else {
                store.setRecord(2, bytes2, 0, bytes2.length);
            }
            out2.close();
            buffer2.close();
            // Settings-only saves stop after records 1 and 2 and leave any round records
            // untouched.
            if (!saveRound) {
                store.closeRecordStore();
                return;
            }
            ByteArrayOutputStream buffer3 = new ByteArrayOutputStream();
            DataOutputStream out3 = new DataOutputStream(buffer3);
            out3.writeInt(
                    index);
            out3.flush();
            byte[] bytes3 = buffer3.toByteArray();
            if (recordCount < 3) {
                store.addRecord(bytes3, 0, bytes3.length);
            } else {
                store.setRecord(3, bytes3, 0, bytes3.length);
            }
            out3.close();
            buffer3.close();
            // Names and lists are written only for a run in progress. Index 0 leaves the old
            // records 4 to 23 in place, and loading ignores them when record 3 is 0.
            if (index > 0) {
                ByteArrayOutputStream buffer4 = new ByteArrayOutputStream();
                DataOutputStream out4 = new DataOutputStream(buffer4);
                out4.writeUTF(playerLeft.name);
                out4.flush();
                byte[] bytes4 = buffer4.toByteArray();
                if (recordCount < 4) {
                    store.addRecord(bytes4, 0, bytes4.length);
                } else {
                    store.setRecord(4, bytes4, 0, bytes4.length);
                }
                out4.close();
                buffer4.close();
                ByteArrayOutputStream buffer5 = new ByteArrayOutputStream();
                DataOutputStream out5 = new DataOutputStream(buffer5);
                out5.writeInt(winCount);
                out5.flush();
                byte[] bytes5 = buffer5.toByteArray();
                if (recordCount < 5) {
                    store.addRecord(bytes5, 0, bytes5.length);
                } else {
                    store.setRecord(5, bytes5, 0, bytes5.length);
                }
                out5.close();
                buffer5.close();
                // Writes enemies 0 to 6, so the list must hold at least seven names.
                for (int i = 0; i < 7; i++) {
                    ByteArrayOutputStream buffer6 = new ByteArrayOutputStream();
                    DataOutputStream out6 = new DataOutputStream(buffer6);
                    out6.writeUTF((String) enemies.
                            elementAt(i));
                    out6.flush();
                    byte[] bytes6 = buffer6.toByteArray();
                    if (recordCount < 6) {
                        store.addRecord(bytes6, 0, bytes6.length);
                    } else {
                        store.setRecord(6 + i, bytes6, 0, bytes6.length);
                    }
                    out6.close();
                    buffer6.close();
                }
                // Only the first four friends fit. Empty strings fill unused slots, and loading
                // skips them.
                for (int i = 0; i < 4; i++) {
                    ByteArrayOutputStream buffer6 = new ByteArrayOutputStream();
                    DataOutputStream out6 = new DataOutputStream(buffer6);
                    out6.writeUTF(i < friends.size() ?
                            (String) friends.elementAt(i) : "");
                    out6.flush();
                    byte[] bytes6 = buffer6.toByteArray();
                    if (recordCount < 13) {
                        store.addRecord(bytes6, 0, bytes6.length);
                    } else {
                        store.setRecord(13 + i, bytes6, 0, bytes6.length);
                    }
                    out6.close();
                    buffer6.close();
                }
                for (int i = 0; i < 7; i++) {
                    ByteArrayOutputStream buffer6 = new ByteArrayOutputStream();
                    DataOutputStream out6 = new DataOutputStream(buffer6);
                    out6.writeUTF(i < beatenEnemies.size()
                            ? (String) beatenEnemies.elementAt(i) : "");
                    out6.flush();
                    byte[] bytes6 = buffer6.toByteArray();
                    if (recordCount < 17) {
                        store.addRecord(bytes6, 0, bytes6.length);
                    } else {
                        store.setRecord(17 + i, bytes6, 0, bytes6.length);
                    }
                    out6.close();
                    buffer6.close();
                }
            }
            System.out.println("write to RMS. onPlaySound is " + soundOn);
            System.out.println("write to RMS. reccount is " + store.
                               getNumRecords());
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restores the settings and, when record 3 is above 0, a run in progress: it rebuilds the
     * enemy, friend and beaten lists, recomputes lastRound, then prepares the briefing for
     * enemies[enemyIndex] and loads both fighters the same way picking a character does. A missing
     * store or record, for example when only the two settings records exist, raises an exception,
     * and the method returns with whatever it read before that point.
     */
    private void loadFromRecordStore(String recordStoreName) {
        try {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, false);
            if (store != null) {
                System.out.println("rs is not null");
            }
            // Records 1 to 3 are read only when record 1 holds data.
            if (store.getRecordSize(1) > 0) {
                ByteArrayInputStream input1 = new ByteArrayInputStream(
                        store.getRecord(1));
                DataInputStream in1 = new DataInputStream(input1);
                soundOn = in1.readBoolean();
                System.out.println("read from RMS. onPlaySound is " + soundOn);
                in1.close();
                input1.close();
                ByteArrayInputStream input2 = new ByteArrayInputStream(
                        store.getRecord(2));
                DataInputStream in2 = new DataInputStream(input2);
                soundVolume = in2.readInt();
                System.out.println("read from RMS. soundVolume is " +
                                   soundVolume);
                in2.close();
                input2.close();
                // Applies the stored volume to every music player right away.
                setMusicVolume(soundVolume);
                ByteArrayInputStream input3 = new ByteArrayInputStream(
                        store.getRecord(3));
                DataInputStream in3 = new DataInputStream(input3);
                enemyIndex = in3.readInt();
                System.out.println("read from RMS. indVraga is " + enemyIndex);
                in3.close();
                input3.close();
                if (enemyIndex > 0) {
                    ByteArrayInputStream input4 = new ByteArrayInputStream(store.getRecord(4));
                    DataInputStream in4 = new DataInputStream(input4);
                    String playerName = in4.readUTF();
                    in4.close();
                    input4.close();
                    ByteArrayInputStream input5 = new ByteArrayInputStream(store.getRecord(5));
                    DataInputStream in5 = new DataInputStream(input5);
                    winCount = in5.readInt();
                    in5.close();
                    input5.close();
                    enemies.removeAllElements();
                    for (int i = 0; i < 7; i++) {
                        ByteArrayInputStream input6 = new ByteArrayInputStream(store.getRecord(6 + i));
                        DataInputStream in6 = new DataInputStream(input6);
                        enemies.addElement(in6.readUTF());
                        in6.close();
                        input6.close();
                    }
                    // Empty entries mark unused slots and are skipped.
                    friends.removeAllElements();
                    String entry;
                    for (int i = 0; i < 4; i++) {
                        ByteArrayInputStream input6 = new ByteArrayInputStream(store.getRecord(13 + i));
                        DataInputStream in6 = new DataInputStream(input6);
                        entry = in6.readUTF();
                        if (!entry.equals("")) {
                            friends.addElement(entry);
                        }
                        in6.close();
                        input6.close();
                    }
                    beatenEnemies.removeAllElements();
                    for (int i = 0; i < 7; i++) {
                        ByteArrayInputStream input6 = new ByteArrayInputStream(store.getRecord(17 + i));
                        DataInputStream in6 = new DataInputStream(input6);
                        entry = in6.readUTF();
                        if (!entry.equals("")) {
                            beatenEnemies.addElement(entry);
                        }
                        in6.close();
                        input6.close();
                    }
                    // Same last-round test that updateGame applies after each opponent.
                    if (enemies.size() - enemyIndex <= totalRounds - winCount) {
                        lastRound = true;
                    }
                    System.out.println("условие: " + (enemies.size() - enemyIndex) +
                                       " <= " + (totalRounds - winCount));
                    System.out.println("игрок: " + playerName);
                    System.out.println("побед: " + winCount);
                    System.out.println("порядок:");
                    for (int i = 0; i < enemies.size(); i++) {
                        System.out.println("elem: " + enemies.elementAt(i));
                    }
                    System.out.println("друзья:");
                    for (int i = 0; i < friends.size(); i++) {
                        System.out.println("elem: " + friends.elementAt(i));
                    }
                    System.out.println("враги:");
                    for (int i = 0; i < beatenEnemies.size(); i++) {
                        System.out.println("elem: " + beatenEnemies.elementAt(i));
                    }
                    store.closeRecordStore();
                    // From here on, the set-up mirrors picking a character, but with the stored
                    // player and the stored next opponent.
                    String nextName = (String) enemies.elementAt(enemyIndex);
                    platformName = Fighter.applyHighResPreset(nextName, null);
                    bobPos = 0;
                    bobDir = 1;
                    String[] lines = new String[3];
                    lines[0] = "[" + platformName + "]";
                    lines[1] = "Загрузка...";
                    lines[2] = "Загрузка... ок";
                    labelImages = textRenderer.renderTexts(lines, 0xffffffff);
                    textRenderer.wrapEnabled = true;
                    textRenderer.maxWidth = 131;
                    infoImages = textRenderer.renderLines(hintTexts[1],
                        0xffffffff, true);
                    optionImages = textRenderer.renderLines("Нажмите \'5\'",
                        0xffffffff, false);
                    currentState = stateBriefing;
                    stageBackground = null;
                    fighters = null;
                    playerLeft = null;
                    playerRight = null;
                    collectGarbage();
                    playerLeft = new Fighter(playerName);
                    playerRight = new Fighter(nextName);
                    bonusIndex = RenderUtil.randomInt(bonusCount);
                    waitFrame();
                    backgroundImage = RenderUtil.loadImage("/res/ImgFor_176x208.res",
                        2 + bonusIndex);
                    waitFrame();
                    playerLeft.loadFrames(resPath + playerLeft.name, -1);
                    waitFrame();
                    playerRight.loadFrames(resPath + playerRight.name, -1);
                    waitFrame();
                    if (bonusIndex == 0) {
                        bonusImage = RenderUtil.loadImage(
                                "/res/ImgFor_176x208.res", 5);
                    }
                    waitFrame();
                    loaded = true;
                } else {
                    store.closeRecordStore();
                }
            }
        } catch (RecordStoreNotOpenException ex) {
            return;
        } catch (InvalidRecordIDException ex) {
            return;
        } catch (RecordStoreException ex) {
            return;
        } catch (IOException ex) {
            return;
        }
    }

    /**
     * Drops references to the fighters and the fight and finale images, then collects garbage. The
     * carousel fighters and the text images are handled by the callers.
     */
    private void clearResources() {
        playerLeft = null;
        playerRight = null;
        backgroundImage = null;
        bonusImage = null;
        introImage = null;
        sideImage = null;
        bannerImage = null;
        panelImages = null;
        stageBackground = null;
        healthBar = null;
        speechBubble = null;
        portraitImages.removeAllElements();
        collectGarbage();
    }

    /**
     * Sets the number key codes and works out the soft key codes. Four fixed device-family names
     * map directly to known codes. Any other name probes for vendor-specific classes, then asks
     * getKeyName for key names containing SOFT, with later matches overriding earlier ones.
     */
    private void detectPlatform(String name) {
        keyUp = KEY_NUM4;
        keyDown = KEY_NUM6;
        keyLeft = KEY_NUM2;
        keyRight = KEY_NUM8;
        keySelect = KEY_NUM5;
        // Here the name of key -21 decides between the codes -21/-22 and 21/22.
        if (name.toUpperCase().equals("MOTOROLA")) {
            if (getKeyName( -21).toUpperCase().indexOf("SOFT") >= 0) {
                softKeyLeft = -21;
                softKeyRight = -22;
            } else {
                softKeyLeft = 21;
                softKeyRight = 22;
            }
        } else {
            if (name.toUpperCase().equals("LG")) {
                softKeyLeft = -202;
                softKeyRight = -203;
            } else {
                if (name.toUpperCase().equals("NOKIA")) {
                    softKeyLeft = -6;
                    softKeyRight = -7;
                } else {
                    if (name.toUpperCase().equals("SIEMENS")) {
                        softKeyLeft = -1;
                        softKeyRight = -4;
                    } else {
                        // Defaults for when none of the probes below matches: no soft keys.
                        softKeyLeft = 0;
                        softKeyRight = 0;
                        platformName = "нет";
                        // определение телефона по классам производителя, затем по именам клавиш
                        try {
                            Class.forName("com.siemens.mp.game.Light");
                            softKeyLeft = -1;
                            softKeyRight = -4;
                            platformName = "сименс";
                        } catch (ClassNotFoundException err1) {
                            try {
                                Class.forName("com.motorola.phonebook.PhoneBookRecord");
                                if (getKeyName( -21).toUpperCase().indexOf("SOFT") >= 0) {
                                    softKeyLeft = -21;
                                    softKeyRight = -22;
                                } else {
                                    softKeyLeft = 21;
                                    softKeyRight = 22;
                                }
                                platformName = "моторола";
                            } catch (ClassNotFoundException err2) {
                                try {
                                    // Each matching test overwrites the one before it, so -6/-7
                                    // wins if several of these keys report SOFT.
                                    if (getKeyName( 21).toUpperCase().indexOf("SOFT") >=
                                        0) {
                                        softKeyLeft = 21;
                                        softKeyRight = 22;
                                        platformName = "+двадцать один";
                                    }
                                    if (getKeyName( -21).toUpperCase().indexOf("SOFT") >=
                                        0) {
                                        softKeyLeft = -21;
                                        softKeyRight = -22;
                                        platformName = "-двадцать один";
                                    }
                                    if (getKeyName( -6).toUpperCase().indexOf("SOFT") >=
                                        0) {
                                        softKeyLeft = -6;
                                        softKeyRight = -7;
                                        platformName = "-шесть";
                                    }
                                } catch (Exception err3) {
                                }
                                // Then scans codes -127 to 126. A SOFT key whose name contains 1
                                // becomes the left soft key, and one whose name contains 2 the
                                // right. A lookup that throws resets both to -6/-7, and later
                                // matches in the scan can overwrite them again.
                                for (int keyCode = -127; keyCode < 127; keyCode++) {
                                    try {
                                        if (getKeyName( keyCode).toUpperCase()
                                            .indexOf("SOFT") >= 0) {
                                            if (getKeyName( keyCode).
                                                    indexOf("1") >= 0) {
                                                softKeyLeft = keyCode;
                                            }
                                            if (getKeyName( keyCode).
                                                    indexOf("2") >= 0) {
                                                softKeyRight = keyCode;
                                            }
                                        }
                                        platformName = "в цикле";
                                    } catch (Exception err3) {
                                        softKeyLeft = -6;
                                        softKeyRight = -7;
                                        platformName = "другие";
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Plays the given player only when sound is on.
     */
    private static void playIfEnabled(MusicPlayer player, boolean enabled) {
        if (!enabled) {
            return;
        }
        player.play();
    }

    /**
     * Applies the volume to each player created so far. Before run() creates them, the calls are
     * skipped.
     */
    private void setMusicVolume(int volume) {
        if (menuMusic != null) {
            menuMusic.setVolume(volume);
        }
        if (kickMusic != null) {
            kickMusic.setVolume(volume);
        }
        if (hitSound != null) {
            hitSound.setVolume(volume);
        }
        if (finalMusic != null) {
            finalMusic.setVolume(volume);
        }
        if (winMusic != null) {
            winMusic.setVolume(volume);
        }
    }

    /**
     * Sets layout constants, menu texts, timings and state codes. Resources, key codes and screen
     * offsets are set up later on the game thread in run().
     */
    public FightCanvas() {
        menuX = 20;
        menuY = 60;
        menuWidth = 135;
        menuHeight = 128;
        dirX = 1;
        dirY = 1;
        bouncing = false;
        margin = 13;
        innerWidth = 176 - margin * 2;
        panelHeight = 85;
        // The panel starts fully raised but closed, and updateGame slides it down to 208 during
        // the first ticks.
        panelY = 208 - panelHeight;
        panelSpeed = 20;

        mainMenuItems = new String[] {
            "НОВАЯ ИГРА", "ЗВУК: ВКЛ.",
            "ЗВУК: ВЫКЛ.", "ПОМОЩЬ",
            "АВТОРЫ", "ВЫХОД"};
        fightMenuItems = new String[] {
                         "ПРОДОЛЖИТЬ", "ЗВУК: ВКЛ.",
                         "ЗВУК: ВЫКЛ.", "ПОМОЩЬ", "ВЫХОД"};

        groundY = 198;
        spriteGap = 8;
        textWidth = 146;
        textLines = 3;

        labelImages = null;
        menuImages = null;
        infoImages = null;
        optionImages = null;
        panelImages = null;
        dialogImages = null;

        selection = 0;


        bounceDelay = 200L;



        pendingKey = 0;
        digitKey = "";

        stateIdCounter = 0;


        // State codes are given out in order, from 0 to 10.
        stateMainMenu = stateIdCounter++;
        stateCharSelect = stateIdCounter++;
        stateBriefing = stateIdCounter++;
        stateFight = stateIdCounter++;
        stateFightPrep = stateIdCounter++;
        stateVictoryScroll = stateIdCounter++;
        stateOptions = stateIdCounter++;
        stateCredits = stateIdCounter++;
        stateDefeat = stateIdCounter++;
        stateLoadingNext = stateIdCounter++;
        stateResults = stateIdCounter++;


        currentState = stateMainMenu;

        // Placeholder fighters with empty names, used until a character is chosen.
        playerLeft = new Fighter("");
        playerRight = new Fighter("");


        subStateCounter = 0;


        // Sub-state codes 0, 1 and 2.
        subSpawn = subStateCounter++;
        subOutro = subStateCounter++;


        subIdle = subStateCounter++;

        currentSubState = subIdle;
        talkBranch = 0;

        introDuration = 1000L;

        hitDuration = 1000L;

        defeatDelay = 1500L;

        victoryDelay = 3000L;

        // Default volume, used until a stored one is loaded.
        soundVolume = 70;

        typedCode = "";
        typedDisplay = "";

        // Each combo or code digit must follow the one before it within 1 s.
        typeTimeout = 1000L;

        // How long a finished combo stays drawn, in ms.
        hintDelay = 200L;

        modeItems = new String[] {
                    "ДРАКА", "МИРНО"};

        hintTexts = new String[] {
                    "2, 8 - навигация по меню. 4, 6 - выбор персонажа. 5 - действие, удар.",
                    "После двух ударов вы можете нанести супер-удар, для этого быстро наберите комбинацию цифр в нижней части экрана.",
                    "Помните, дружить со всеми нельзя. Выбирайте друзей с умом.",
                    "После двух поражений в нижней части экрана может появиться надпись МИРНО, значащая что можно помириться с противником.",
                    "Приготовься к бою!"};

        previewIndex = 0;
        characterTitles = null;
        bobMax = 50;
        bobDir = 1;
        bobDelay = 50L;
        scrollDelay = 50L;
        // Starting march position; the finale itself resets it to (50, 95).
        scrollX = 50;
        scrollY = 100;
        scrollStepX = 2;
        scrollStepY = 1;


        blinkCounter = 1;
        blinkOffset = 0;

        platformName = "нет";
        inputTimeout = 1000L;

        expectedCode = "1397";
        pendingCode = "";

        hintInput = "";
        hintAnswer = "";

        splashShowing = true;

        gcInterval = 1234L;

        // bonusIndex gets a real value from randomInt before the first background loads.
        bonusIndex = -1;
        bonusCount = 3;

        // The combo bubble can rise up to 26 px. The step value is replaced by +5 or -5 during
        // fights.
        bubbleMax = 26;
        bubbleStep = 9;

        bubbleDelay = 150L;

        pointer = new Rect();
        buttonRect = new Rect();
        // Wins target for the last-round rule.
        totalRounds = 4;
        // Full screen is set here, before run() reads the canvas size to centre the scene.
        setFullScreenMode(true);
        lowRes = false;
        if (!lowRes) {
            resPath = "/res/percs_high/";
        } else {
            resPath = "/res/percs_low/";
        }
        // The pointer is a 3x3 box, so a tap hits any button it overlaps.
        pointer.width = 3;
        pointer.height = 3;

        largeButtons = false;
    }
}
