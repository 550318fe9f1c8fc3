/*
 * Models one fighter in a two-fighter duel: character animation tables, health, a timed frame
 * sequence that follows the fighter's state, and drawing. createFighters builds each fighter
 * through the constructor, which fills the tables from the low-res or high-res preset depending on
 * FightCanvas.lowRes, then loads the start images. update is called on each tick with the
 * opponent; it steps through the current sequence, deals damage once per sequence when a hit frame
 * is reached, and puts an idle opponent into its hit state. draw and drawPair paint at posX/posY
 * using per-frame offsets and mirroring, while drawAnimated loops the idle frames at any given
 * point. setState, unlike a direct write to state, also swaps the sequence and resets the index
 * and the hit flag.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Fighter {
   public int posX = 0;
   public int posY = 0;
   /**
    * Base combat values kept as static fields, so they are shared by every fighter rather than
    * held per instance.
    */
   public static int baseLightDamage = 5;
   public static int baseHeavyDamage = 15;
   public static int baseBlockChance = 15;
   /**
    * Health given to each new fighter, and the initial maxHealth; setHealth can later change both
    * values for a single fighter.
    */
   public static int fullHealth = 100;
   /**
    * Sized to frameCount in the constructor once the preset has set that count; loadFrames fills
    * it starting from index 0.
    */
   private Image[] frames;
   private int frameCount;
   /**
    * Frame indices at which damage lands; update checks the displayed frame against both of them,
    * and drawPair uses them to decide which fighter is drawn on top.
    */
   private int hitFrameA;
   private int hitFrameB;
   /**
    * Index into frames of the image shown now; it is also the index used into frameDurations and
    * frameOffsets.
    */
   private int frame;
   private int sequenceIndex;
   public int health;
   public int maxHealth = fullHealth;
   public int lightDamage;
   public int heavyDamage;
   public boolean flipped;
   public int randomPhrase;
   private int randomRange = 3;
   public String name;
   public String displayName;
   public boolean blocking;
   /**
    * Field initializers run in textual order, so the four state constants become attack 0, block
    * 1, hit 2 and idle 3, and stateCounter ends at 4.
    */
   private int stateCounter = 0;
   public final int stateAttack = stateCounter++;
   public final int stateBlock = stateCounter++;
   public final int stateHit = stateCounter++;
   public final int stateIdle = stateCounter++;
   public int state;
   /**
    * Time of the last sequence step in update; the next step waits until frameDelay times the
    * current frame's duration has passed.
    */
   private long frameTime;
   /**
    * Time of the last idle-counter tick in update.
    */
   private long idleTime;
   private static long frameDelay = 100L;
   /**
    * Time of the last idle-loop step in drawAnimated, which advances once more than frameInterval
    * (500 ms) has passed.
    */
   private long animTime;
   private long frameInterval = 500L;
   public String combo = " ";
   /**
    * Hits dealt since the last facing change or since blocking was turned off; applyHit only
    * applies the counter logic once this count exceeds 1.
    */
   private int turns;
   private int idleCount;
   public boolean canCounter;
   public int[] startFrames;
   private int[] blockFrames;
   private int[] attackFrames;
   private int[] hitFrames;
   private int[] idleSequence;
   private int[] sequence;
   private long[] frameDurations;
   public int kind;
   /**
    * Per-frame horizontal positions used for alignment. A frame's offset is compared with
    * anchorLeft in drawAnimated and with anchorRight in draw, which shifts frames of different
    * widths onto one reference point.
    */
   private int[] frameOffsets;
   private int anchorLeft;
   private int anchorRight;
   private boolean hitDone;
   private boolean facingRight;

   public Fighter(String n) {
      // Field initializers have already run here, so stateIdle is 3 and the fighter starts idle.
      this.state = this.stateIdle;
      this.name = n;
      this.frameCount = 3;
      if (!FightCanvas.lowRes) {
         this.displayName = applyHighResPreset(this.name, this);
      } else {
         this.displayName = applyLowResPreset(this.name, this);
      }

      this.frames = new Image[this.frameCount];
      this.health = fullHealth;
      // Starts in the idle loop at a random position. If the name matched no preset, idleSequence
      // is null and the index is left at 0.
      this.sequence = this.idleSequence;
      if (this.sequence != null) {
         this.sequenceIndex = RenderUtil.randomInt(this.sequence.length);
      }

   }

   /**
    * Jumps to a random point in the current sequence, so fighters sharing a preset do not animate
    * in step; a null sequence leaves the index unchanged.
    */
   public final void resetSequence() {
      if (this.sequence != null) {
         this.sequenceIndex = RenderUtil.randomInt(this.sequence.length);
      }

   }

   /**
    * Builds one fighter per name, in the same order as the names. Each fighter loads as many
    * images as its preset has start frames (1 in low-res, 3 in high-res) from the resource
    * resPrefix + name + ".res".
    */
   public static Fighter[] createFighters(String[] names, String resPrefix) {
      int loadCount = names.length;
      Fighter[] result = new Fighter[loadCount];

      for(int index = 0; index < names.length; ++index) {
         Fighter fighter = new Fighter(names[index]);
         fighter.loadFrames(resPrefix + names[index], fighter.startFrames.length);
         result[index] = fighter;
      }

      return result;
   }

   /**
    * Low-res preset table. A matching name sets frameCount, and frameDurations and frameOffsets
    * each get frameCount entries. Every value in the start, idle, block, attack and hit arrays,
    * and both hit frames, is a frame index below frameCount. Only frame 0 is a start frame, so the
    * idle loop shows that one image. An unknown name returns an empty label, leaves the target's
    * tables as they are, and sets kind to 0.
    */
   private static String applyLowResPreset(String name, Fighter target) {
      String label = "";
      int kindValue = 0;
      if (name.equals("Gopnik")) {
         label = "\u0420\u0435\u0430\u043b\u044c\u043d\u044b\u0439 \u043f\u0430\u0446\u0430\u043d";
         kindValue = 0;
         if (target != null) {
            target.frameCount = 6;
            long[] frameDurations = {4L, 1L, 2L, 1L, 2L, 3L};
            int[] frameOffsets = {26, 24, 6, 13, 0, 30};
            int[] startFrames = {0};
            int[] idleSequence = {0, 0, 0};
            int[] blockFrames = {1, 2};
            int[] attackFrames = {3, 4, 3};
            int[] hitFrames = {5};
            target.frameOffsets = frameOffsets;
            target.anchorLeft = 26;
            target.anchorRight = 30;
            target.startFrames = startFrames;
            target.idleSequence = idleSequence;
            target.blockFrames = blockFrames;
            target.attackFrames = attackFrames;
            target.hitFrames = hitFrames;
            target.frameDurations = frameDurations;
            target.hitFrameA = 2;
            target.hitFrameB = 4;
         }
      }

      if (name.equals("Metal")) {
         label = "\u041c\u0435\u0442\u0430\u043b\u043b\u0438\u0441\u0442";
         kindValue = 1;
         if (target != null) {
            target.frameCount = 6;
            long[] frameDurations = {4L, 1L, 2L, 2L, 2L, 3L};
            int[] frameOffsets = {8, 8, 6, 8, 0, 20};
            int[] startFrames = {0};
            int[] idleSequence = {0, 0, 0};
            int[] blockFrames = {1, 2, 1, 2, 1};
            int[] attackFrames = {3, 4};
            int[] hitFrames = {5};
            target.frameOffsets = frameOffsets;
            target.anchorLeft = 8;
            target.anchorRight = 20;
            target.startFrames = startFrames;
            target.idleSequence = idleSequence;
            target.blockFrames = blockFrames;
            target.attackFrames = attackFrames;
            target.hitFrames = hitFrames;
            target.frameDurations = frameDurations;
            target.hitFrameA = 2;
            target.hitFrameB = 4;
         }
      }

      if (name.equals("Soldat")) {
         label = "\u0421\u043e\u043b\u0434\u0430\u0442";
         kindValue = 2;
         if (target != null) {
            target.frameCount = 6;
            long[] frameDurations = {4L, 1L, 1L, 2L, 1L, 3L};
            int[] frameOffsets = {36, 11, 0, 41, 4, 36};
            int[] startFrames = {0};
            int[] idleSequence = {0, 0, 0};
            int[] blockFrames = {1, 2, 1, 2};
            int[] attackFrames = {3, 4};
            int[] hitFrames = {5};
            target.frameOffsets = frameOffsets;
            target.anchorLeft = 36;
            target.anchorRight = 41;
            target.startFrames = startFrames;
            target.idleSequence = idleSequence;
            target.blockFrames = blockFrames;
            target.attackFrames = attackFrames;
            target.hitFrames = hitFrames;
            target.frameDurations = frameDurations;
            target.hitFrameA = 2;
            target.hitFrameB = 4;
         }
      }

      if (name.equals("Anime")) {
         label = "\u0410\u043d\u0438\u043c\u0435\u0448\u043d\u0438\u0446\u0430";
         kindValue = 3;
         if (target != null) {
            target.frameCount = 5;
            long[] frameDurations = {4L, 3L, 2L, 2L, 3L};
            int[] frameOffsets = {51, 29, 48, 2, 50};
            int[] startFrames = {0};
            int[] idleSequence = {0, 0, 0};
            int[] blockFrames = {1};
            int[] attackFrames = {2, 3};
            int[] hitFrames = {4};
            target.frameOffsets = frameOffsets;
            target.anchorLeft = 51;
            target.anchorRight = 55;
            target.startFrames = startFrames;
            target.idleSequence = idleSequence;
            target.blockFrames = blockFrames;
            target.attackFrames = attackFrames;
            target.hitFrames = hitFrames;
            target.frameDurations = frameDurations;
            target.hitFrameA = 1;
            target.hitFrameB = 3;
         }
      }

      if (name.equals("Footfan")) {
         label = "\u0424\u0443\u0442. \u0444\u0430\u043d\u0430\u0442";
         kindValue = 4;
         if (target != null) {
            target.frameCount = 7;
            long[] frameDurations = {4L, 2L, 1L, 1L, 1L, 5L, 3L};
            int[] frameOffsets = {31, 24, 22, 0, 31, 17, 34};
            int[] startFrames = {0};
            int[] idleSequence = {0, 0, 0};
            int[] blockFrames = {1, 2, 3};
            int[] attackFrames = {4, 5, 4};
            int[] hitFrames = {6};
            target.frameOffsets = frameOffsets;
            target.anchorLeft = 31;
            target.anchorRight = 34;
            target.startFrames = startFrames;
            target.idleSequence = idleSequence;
            target.blockFrames = blockFrames;
            target.attackFrames = attackFrames;
            target.hitFrames = hitFrames;
            target.frameDurations = frameDurations;
            target.hitFrameA = 3;
            target.hitFrameB = 5;
         }
      }

      if (name.equals("Komper")) {
         label = "\u041a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440\u0449\u0438\u043a";
         kindValue = 5;
         if (target != null) {
            target.frameCount = 5;
            long[] frameDurations = {4L, 2L, 1L, 3L, 3L};
            int[] frameOffsets = {40, 39, 11, 0, 48};
            int[] startFrames = {0};
            int[] idleSequence = {0, 0, 0};
            int[] blockFrames = {1, 2};
            int[] attackFrames = {3};
            int[] hitFrames = {4};
            target.frameOffsets = frameOffsets;
            target.anchorLeft = 40;
            target.anchorRight = 48;
            target.startFrames = startFrames;
            target.idleSequence = idleSequence;
            target.blockFrames = blockFrames;
            target.attackFrames = attackFrames;
            target.hitFrames = hitFrames;
            target.frameDurations = frameDurations;
            target.hitFrameA = 2;
            target.hitFrameB = 3;
         }
      }

      if (name.equals("Emogirl")) {
         label = "\u042d\u043c\u043e-\u0434\u0435\u0432\u043e\u0447\u043a\u0430";
         kindValue = 6;
         if (target != null) {
            target.frameCount = 6;
            long[] frameDurations = {4L, 2L, 2L, 2L, 2L, 3L};
            int[] frameOffsets = {46, 15, 15, 33, 0, 39};
            int[] startFrames = {0};
            int[] idleSequence = {0, 0, 0};
            int[] blockFrames = {1, 2};
            int[] attackFrames = {3, 4};
            int[] hitFrames = {5};
            target.frameOffsets = frameOffsets;
            target.anchorLeft = 46;
            target.anchorRight = 46;
            target.startFrames = startFrames;
            target.idleSequence = idleSequence;
            target.blockFrames = blockFrames;
            target.attackFrames = attackFrames;
            target.hitFrames = hitFrames;
            target.frameDurations = frameDurations;
            target.hitFrameA = 2;
            target.hitFrameB = 4;
         }
      }

      if (name.equals("Raper")) {
         label = "\u0420\u044d\u043f\u0435\u0440";
         kindValue = 7;
         if (target != null) {
            target.frameCount = 5;
            long[] frameDurations = {4L, 2L, 2L, 5L, 3L};
            int[] frameOffsets = {37, 37, 2, 37, 26};
            int[] startFrames = {0};
            int[] idleSequence = {0, 0, 0};
            int[] blockFrames = {1, 2};
            int[] attackFrames = {3};
            int[] hitFrames = {4};
            target.frameOffsets = frameOffsets;
            target.anchorLeft = 37;
            target.anchorRight = 37;
            target.startFrames = startFrames;
            target.idleSequence = idleSequence;
            target.blockFrames = blockFrames;
            target.attackFrames = attackFrames;
            target.hitFrames = hitFrames;
            target.frameDurations = frameDurations;
            target.hitFrameA = 2;
            target.hitFrameB = 3;
         }
      }

      // kind is written even when no name matched, in which case it becomes 0, the same as the
      // first preset.
      if (target != null) {
         target.kind = kindValue;
      }

      return label;
   }

   /**
    * The full preset table, with more frames per fighter than applyLowResPreset. Frames 0 to 2
    * are the start frames and the last frame is the single hit frame. The same length and index
    * rules as in applyLowResPreset apply here.
    */
   public static String applyHighResPreset(String name, Fighter target) {
      // Unknown names behave as in the low-res table: an empty label, tables untouched, and kind
      // set to 0.
      String label = "";
      int kindValue = 0;
      if (name.equals("Gopnik")) {
         label = "\u0420\u0435\u0430\u043b\u044c\u043d\u044b\u0439 \u043f\u0430\u0446\u0430\u043d";
         kindValue = 0;
         if (target != null) {
            target.frameCount = 11;
            long[] frameDurations = {4L, 4L, 4L, 1L, 1L, 2L, 2L, 1L, 1L, 2L, 3L};
            int[] frameOffsets = {26, 23, 29, 28, 25, 24, 6, 22, 13, 0, 30};
            int[] startFrames = {0, 1, 2};
            int[] idleSequence = {1, 0, 2, 0};
            int[] blockFrames = {3, 4, 5, 6};
            int[] attackFrames = {7, 8, 9, 8, 7};
            int[] hitFrames = {10};
            target.frameOffsets = frameOffsets;
            target.anchorLeft = 29;
            target.anchorRight = 30;
            target.startFrames = startFrames;
            target.idleSequence = idleSequence;
            target.blockFrames = blockFrames;
            target.attackFrames = attackFrames;
            target.hitFrames = hitFrames;
            target.frameDurations = frameDurations;
            target.hitFrameA = 6;
            target.hitFrameB = 9;
         }
      }

      if (name.equals("Metal")) {
         label = "\u041c\u0435\u0442\u0430\u043b\u043b\u0438\u0441\u0442";
         kindValue = 1;
         if (target != null) {
            target.frameCount = 10;
            long[] frameDurations = {4L, 4L, 4L, 1L, 1L, 1L, 1L, 1L, 2L, 3L};
            int[] frameOffsets = {8, 6, 13, 8, 8, 6, 8, 0, 4, 20};
            int[] startFrames = {0, 1, 2};
            int[] idleSequence = {0, 1, 0, 2};
            int[] blockFrames = {3, 4, 5, 4, 5, 4, 3};
            int[] attackFrames = {6, 7, 8};
            int[] hitFrames = {9};
            target.frameOffsets = frameOffsets;
            target.anchorLeft = 13;
            target.anchorRight = 20;
            target.startFrames = startFrames;
            target.idleSequence = idleSequence;
            target.blockFrames = blockFrames;
            target.attackFrames = attackFrames;
            target.hitFrames = hitFrames;
            target.frameDurations = frameDurations;
            target.hitFrameA = 5;
            target.hitFrameB = 8;
         }
      }

      if (name.equals("Soldat")) {
         label = "\u0421\u043e\u043b\u0434\u0430\u0442";
         kindValue = 2;
         if (target != null) {
            target.frameCount = 12;
            long[] frameDurations = {4L, 4L, 4L, 1L, 1L, 1L, 1L, 1L, 1L, 1L, 1L, 3L};
            int[] frameOffsets = {36, 33, 33, 11, 11, 0, 27, 23, 41, 4, 6, 36};
            int[] startFrames = {0, 1, 2};
            int[] idleSequence = {1, 0, 1, 2};
            int[] blockFrames = {3, 4, 5, 4, 5, 4, 3};
            int[] attackFrames = {6, 7, 8, 9, 10};
            int[] hitFrames = {11};
            target.frameOffsets = frameOffsets;
            target.anchorLeft = 36;
            target.anchorRight = 41;
            target.startFrames = startFrames;
            target.idleSequence = idleSequence;
            target.blockFrames = blockFrames;
            target.attackFrames = attackFrames;
            target.hitFrames = hitFrames;
            target.frameDurations = frameDurations;
            target.hitFrameA = 5;
            target.hitFrameB = 9;
         }
      }

      if (name.equals("Anime")) {
         label = "\u0410\u043d\u0438\u043c\u0435\u0448\u043d\u0438\u0446\u0430";
         kindValue = 3;
         if (target != null) {
            target.frameCount = 11;
            long[] frameDurations = {4L, 4L, 4L, 1L, 2L, 1L, 1L, 1L, 1L, 2L, 3L};
            int[] frameOffsets = {51, 49, 50, 54, 55, 29, 8, 48, 2, 0, 50};
            int[] startFrames = {0, 1, 2};
            int[] idleSequence = {1, 0, 2, 0};
            int[] blockFrames = {3, 4, 5, 6};
            int[] attackFrames = {7, 8, 9};
            int[] hitFrames = {10};
            target.frameOffsets = frameOffsets;
            target.anchorLeft = 51;
            target.anchorRight = 55;
            target.startFrames = startFrames;
            target.idleSequence = idleSequence;
            target.blockFrames = blockFrames;
            target.attackFrames = attackFrames;
            target.hitFrames = hitFrames;
            target.frameDurations = frameDurations;
            target.hitFrameA = 6;
            target.hitFrameB = 8;
         }
      }

      if (name.equals("Footfan")) {
         label = "\u0424\u0443\u0442. \u0444\u0430\u043d\u0430\u0442";
         kindValue = 4;
         if (target != null) {
            target.frameCount = 11;
            long[] frameDurations = {4L, 4L, 4L, 2L, 1L, 1L, 1L, 1L, 1L, 5L, 3L};
            int[] frameOffsets = {31, 29, 33, 24, 22, 9, 0, 31, 31, 17, 34};
            int[] startFrames = {0, 1, 2};
            int[] idleSequence = {1, 0, 2, 0};
            int[] blockFrames = {3, 4, 5, 6};
            int[] attackFrames = {7, 8, 9, 8, 7};
            int[] hitFrames = {10};
            target.frameOffsets = frameOffsets;
            target.anchorLeft = 33;
            target.anchorRight = 33;
            target.startFrames = startFrames;
            target.idleSequence = idleSequence;
            target.blockFrames = blockFrames;
            target.attackFrames = attackFrames;
            target.hitFrames = hitFrames;
            target.frameDurations = frameDurations;
            target.hitFrameA = 6;
            target.hitFrameB = 9;
         }
      }

      if (name.equals("Komper")) {
         label = "\u041a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440\u0449\u0438\u043a";
         kindValue = 5;
         if (target != null) {
            target.frameCount = 12;
            long[] frameDurations = {4L, 4L, 4L, 1L, 2L, 2L, 1L, 2L, 1L, 1L, 2L, 3L};
            int[] frameOffsets = {40, 38, 43, 36, 37, 39, 11, 40, 42, 42, 0, 48};
            int[] startFrames = {0, 1, 2};
            int[] idleSequence = {1, 0, 2, 0};
            int[] blockFrames = {3, 4, 5, 6, 7};
            int[] attackFrames = {8, 9, 10, 9, 8};
            int[] hitFrames = {11};
            target.frameOffsets = frameOffsets;
            target.anchorLeft = 43;
            target.anchorRight = 48;
            target.startFrames = startFrames;
            target.idleSequence = idleSequence;
            target.blockFrames = blockFrames;
            target.attackFrames = attackFrames;
            target.hitFrames = hitFrames;
            target.frameDurations = frameDurations;
            target.hitFrameA = 6;
            target.hitFrameB = 10;
         }
      }

      if (name.equals("Emogirl")) {
         label = "\u042d\u043c\u043e-\u0434\u0435\u0432\u043e\u0447\u043a\u0430";
         kindValue = 6;
         if (target != null) {
            target.frameCount = 11;
            long[] frameDurations = {4L, 4L, 4L, 2L, 1L, 1L, 1L, 2L, 1L, 2L, 3L};
            int[] frameOffsets = {46, 46, 47, 28, 15, 15, 29, 33, 24, 0, 39};
            int[] startFrames = {0, 1, 2};
            int[] idleSequence = {0, 1, 0, 2};
            int[] blockFrames = {3, 4, 5};
            int[] attackFrames = {6, 7, 8, 9};
            int[] hitFrames = {10};
            target.frameOffsets = frameOffsets;
            target.anchorLeft = 47;
            target.anchorRight = 47;
            target.startFrames = startFrames;
            target.idleSequence = idleSequence;
            target.blockFrames = blockFrames;
            target.attackFrames = attackFrames;
            target.hitFrames = hitFrames;
            target.frameDurations = frameDurations;
            target.hitFrameA = 5;
            target.hitFrameB = 9;
         }
      }

      if (name.equals("Raper")) {
         label = "\u0420\u044d\u043f\u0435\u0440";
         kindValue = 7;
         if (target != null) {
            target.frameCount = 11;
            long[] frameDurations = {4L, 4L, 4L, 1L, 2L, 1L, 1L, 1L, 1L, 5L, 3L};
            int[] frameOffsets = {37, 37, 36, 26, 37, 2, 0, 37, 37, 37, 26};
            int[] startFrames = {0, 1, 2};
            int[] idleSequence = {1, 0, 2, 0};
            int[] blockFrames = {3, 4, 5, 6};
            int[] attackFrames = {7, 8, 9, 8, 7};
            int[] hitFrames = {10};
            target.frameOffsets = frameOffsets;
            target.anchorLeft = 37;
            target.anchorRight = 37;
            target.startFrames = startFrames;
            target.idleSequence = idleSequence;
            target.blockFrames = blockFrames;
            target.attackFrames = attackFrames;
            target.hitFrames = hitFrames;
            target.frameDurations = frameDurations;
            target.hitFrameA = 6;
            target.hitFrameB = 9;
         }
      }

      // As in the low-res table, kind is set whether or not a name matched.
      if (target != null) {
         target.kind = kindValue;
      }

      return label;
   }

   /**
    * Sets state directly, so sequence, sequenceIndex and hitDone keep their old values until
    * setState is called. If randomInt(100) yields 0 to 99, roll is 1 to 100; a threshold of 30
    * then chooses stateBlock on rolls 1 to 30, about 30 percent, a threshold of 0 never does, and
    * 100 always does.
    */
   public final void rollState(int threshold) {
      int roll = 1 + RenderUtil.randomInt(100);
      if (roll <= threshold) {
         this.state = this.stateBlock;
      } else {
         this.state = this.stateAttack;
      }

   }

   // Builds a string of digits 1..3 where no two neighbouring digits are equal.
   public static String buildCombo(int length, Fighter target) {
      // The first digit is chosen before the loop, so a length of 1, 0 or less still returns one
      // digit.
      int value = 1 + RenderUtil.randomInt(3);
      String result = "" + value;
      String last = result;

      for(int index = 0; index < length - 1; ++index) {
         String next;
         // Redraws until the digit differs from the previous one; for example, after "2" only 1 or
         // 3 is accepted, giving strings like "231".
         for(value = 1 + RenderUtil.randomInt(3); (next = "" + value).equals(last); value = 1 + RenderUtil.randomInt(3)) {
         }

         result = result + next;
         last = next;
      }

      // Besides returning the string, stores it on the fighter when one is given; a null target
      // only gets the return value.
      if (target != null) {
         target.combo = result;
      }

      return result;
   }

   /**
    * Changing the facing restarts the hit count that applyHit's counter logic depends on.
    */
   public final void setFacingRight(boolean facingRight) {
      this.facingRight = facingRight;
      this.turns = 0;
   }

   /**
    * Only turning blocking off resets the hit count; turning it on keeps the count.
    */
   public final void setBlocking(boolean blocking) {
      this.blocking = blocking;
      if (!this.blocking) {
         this.turns = 0;
      }

   }

   /**
    * Picks an index below randomRange (3); the phrase table it indexes is kept elsewhere.
    */
   public final void rollRandomPhrase() {
      this.randomPhrase = RenderUtil.randomInt(this.randomRange);
   }

   /**
    * Sets both current and maximum health, so the fighter starts the fight full at the new value.
    */
   public final void setHealth(int amount) {
      this.health = amount;
      this.maxHealth = amount;
   }

   /**
    * Draws at the given point and ignores posX/posY. hAnchor 1 centres and 2 right-aligns, using
    * the width of frame 0 for every frame. vAnchor 1 and 2 do the same vertically but use the
    * current frame's height. Other anchor values leave the point as the top-left corner.
    */
   public final void drawAnimated(Graphics g, int drawX, int drawY, int hAnchor, int vAnchor) {
      int x = drawX;
      int y = drawY;
      if (hAnchor == 1) {
         x = drawX - this.frames[0].getWidth() / 2;
      }

      if (hAnchor == 2) {
         x = drawX - this.frames[0].getWidth();
      }

      if (vAnchor == 1) {
         y = drawY - this.frames[this.frame].getHeight() / 2;
      }

      if (vAnchor == 2) {
         y = drawY - this.frames[this.frame].getHeight();
      }

      // Shifts the frame left by anchorLeft minus its offset. For example, high-res Gopnik on
      // frame 1 (offset 23, anchorLeft 29) is drawn 6 pixels further left.
      if (this.frameOffsets != null) {
         x -= this.anchorLeft - this.frameOffsets[this.frame];
      }

      g.drawImage(this.frames[this.frame], x, y, 0);
      // The frame is advanced after drawing, so the new frame first appears on the next call. The
      // index wraps with modulo, so high-res Gopnik loops through frames 1, 0, 2, 0.
      if (System.currentTimeMillis() - this.animTime > this.frameInterval) {
         if (this.idleSequence != null) {
            this.sequenceIndex = (this.sequenceIndex + 1) % this.idleSequence.length;
            this.frame = this.idleSequence[this.sequenceIndex];
         } else {
            this.frame = 0;
         }

         this.animTime = System.currentTimeMillis();
      }

   }

   /**
    * Deals damage for this fighter's current state. hitDone stops update from calling this again
    * within the same sequence. Health that falls to 0 or below is clamped to 0 and the method
    * returns false, otherwise it returns true.
    */
   private boolean applyHit(Fighter target) {
      ++this.turns;
      this.hitDone = true;
      if (this.state == this.stateAttack) {
         target.health -= this.lightDamage;
      }

      if (this.state == this.stateBlock) {
         target.health -= this.heavyDamage;
      }

      // Counter logic runs from the second hit onward. Facing right, the fighter blocks only while
      // its state is stateAttack; facing left, it always switches to blocking.
      if (this.canCounter && this.facingRight && this.turns > 1) {
         if (this.state == this.stateAttack) {
            this.blocking = true;
         } else {
            this.blocking = false;
         }
      }

      if (this.canCounter && this.turns > 1 && !this.facingRight) {
         this.blocking = true;
      }

      if (target.health <= 0) {
         target.health = 0;
         return false;
      } else {
         return true;
      }
   }

   /**
    * Copies the loaded images into frames from index 0. The array returned by loadImages must have
    * no more entries than frameCount, and any slots after those loaded stay as they were.
    */
   public final void loadFrames(String resourceName, int count) {
      Image[] loaded = RenderUtil.loadImages(resourceName + ".res", count);

      for(int index = 0; index < loaded.length; ++index) {
         this.frames[index] = loaded[index];
      }

   }

   public final void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   /**
    * Picks the frame table for the new state, then restarts it from index 0 and clears hitDone, so
    * the new sequence can deal one hit. A state value outside the four constants leaves the
    * previous sequence in place.
    */
   public final void setState(int nextState) {
      this.state = nextState;
      if (this.state == this.stateIdle) {
         this.sequence = this.idleSequence;
      }

      if (this.state == this.stateAttack) {
         this.sequence = this.blockFrames;
      }

      if (this.state == this.stateBlock) {
         this.sequence = this.attackFrames;
      }

      if (this.state == this.stateHit) {
         this.sequence = this.hitFrames;
      }

      this.sequenceIndex = 0;
      this.hitDone = false;
   }

   /**
    * The fighter whose frame is a hit frame is drawn last, so it appears on top. If both or
    * neither are on a hit frame, left is drawn last. For example, with only right on hitFrameA,
    * left is drawn first and right covers it.
    */
   public static void drawPair(Fighter left, Fighter right, Graphics g, int hAnchor, int vAnchor) {
      if (left.frame != left.hitFrameA && left.frame != left.hitFrameB) {
         if (right.frame != right.hitFrameA && right.frame != right.hitFrameB) {
            right.draw(g, hAnchor, vAnchor);
            left.draw(g, hAnchor, vAnchor);
         } else {
            left.draw(g, hAnchor, vAnchor);
            right.draw(g, hAnchor, vAnchor);
         }
      } else {
         right.draw(g, hAnchor, vAnchor);
         left.draw(g, hAnchor, vAnchor);
      }

   }

   /**
    * Draws at posX/posY. hAnchor becomes a horizontal offset (half or all of frame 0's width), and
    * vAnchor moves y by the current frame's height, as in drawAnimated.
    */
   public final void draw(Graphics g, int hAnchor, int vAnchor) {
      int offset = 0;
      int x = this.posX;
      int y = this.posY;
      if (hAnchor == 1) {
         offset = this.frames[0].getWidth() / 2;
      }

      if (hAnchor == 2) {
         offset = this.frames[0].getWidth();
      }

      if (vAnchor == 1) {
         y = y - this.frames[this.frame].getHeight() / 2;
      }

      if (vAnchor == 2) {
         y = y - this.frames[this.frame].getHeight();
      }

      // When mirrored, flippedOffset subtracts the current frame's width, so with hAnchor 0 the
      // image's right edge sits at x. The alignment shift also reverses sign: for high-res Gopnik
      // on frame 9 (offset 0, anchorRight 30), x moves 30 right when flipped and 30 left when not.
      if (this.flipped) {
         int flippedOffset = offset - this.frames[this.frame].getWidth();
         if (this.frameOffsets != null) {
            x += this.anchorRight - this.frameOffsets[this.frame];
         }

         RenderUtil.drawImageRegion(g, this.frames[this.frame], x + flippedOffset, y, 0, Sprite.TRANS_MIRROR);
      } else {
         if (this.frameOffsets != null) {
            x += this.frameOffsets[this.frame] - this.anchorRight;
         }

         g.drawImage(this.frames[this.frame], x + offset, y, 0);
      }

   }

   // Returns 2 when the target is knocked out at the end of a sequence, 1 when the idle counter runs out.
   public final int update(Fighter target, boolean autoPlay, MusicPlayer player, boolean soundEnabled) {
      // 0 means nothing to report; a knockout (2) or the end of the idle count (1) is reported on
      // the tick it happens.
      int result = 0;
      long frameDuration = 1L;
      if (this.sequence != null) {
         // The wait is taken from the frame now shown, before the step; with frameDelay 100 ms, a
         // duration of 4 holds the frame for more than 400 ms.
         frameDuration = this.frameDurations[this.frame];
      }

      if (this.health <= 0 && autoPlay) {
         frameDuration = 1L;
      }

      if (System.currentTimeMillis() - this.frameTime > frameDelay * frameDuration) {
         if (this.sequence != null && (this.health > 0 || !autoPlay)) {
            this.frame = this.sequence[this.sequenceIndex];
            // Damage is applied only once per sequence, but an idle opponent is switched to its
            // hit state on every step that shows a hit frame.
            if (this.state != this.stateIdle && (this.frame == this.hitFrameA || this.frame == this.hitFrameB)) {
               if (!this.hitDone) {
                  this.applyHit(target);
                  if (soundEnabled) {
                     player.play();
                  }
               }

               if (target.state == target.stateIdle) {
                  target.setState(target.stateHit);
               }
            }

            ++this.sequenceIndex;
            // At the end of a sequence the fighter returns to idle, which also restarts the idle
            // loop from index 0. A fighter knocked out under autoPlay stays in its state. The
            // early return skips the idle counter on this tick.
            if (this.sequenceIndex == this.sequence.length) {
               if (target.health <= 0) {
                  result = 2;
               }

               if (this.health > 0 || !autoPlay) {
                  this.setState(this.stateIdle);
               }

               this.frameTime = System.currentTimeMillis();
               return result;
            }
         } else if (autoPlay) {
            this.frame = this.hitFrames[0];
            this.posX += 5;
         }

         this.frameTime = System.currentTimeMillis();
      }

      // While idle under autoPlay, counts 100 ms ticks; on the 16th tick the count resets and 1 is
      // returned, about every 1.6 seconds.
      if (this.state == this.stateIdle && autoPlay) {
         if (System.currentTimeMillis() - this.idleTime > frameDelay) {
            ++this.idleCount;
            if (this.idleCount > 15) {
               this.idleCount = 0;
               result = 1;
            }

            this.idleTime = System.currentTimeMillis();
         }
      }
      return result;
   }
}
