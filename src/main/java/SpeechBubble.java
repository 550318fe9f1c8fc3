/*
 * Lays out and draws a dialog speech bubble: a background image chosen from up to three sizes, a
 * tail toward the speaker's side, and text rendered as one image per line. The constructor sets
 * each frame's width and line limit from the screen size, and loadFrames supplies the images.
 * createBubble picks the frame, renders the text at that frame's width and computes the bubble and
 * tail positions for the screen and speaker. draw and containsPoint both use those positions and
 * raise everything by 15 pixels while lifted is set; createBubble clears it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpeechBubble {
    private int             screenWidth;
    private int             screenHeight;
    private Image[]         bubbleFrames; // Кадры фона пузыря
    private Image           tail;         // Кадры направления хвоста
    /**
     * Index into bubbleFrames, frameWidths and lineCounts, replaced by createBubble.
     */
    private int             frameIndex = 2; // Текущий кадр фона
    /**
     * A width of 0 marks a frame the screen size does not use, and selectFrame skips it.
     */
    private int[]           frameWidths;  // Ширины фоновых кадров
    private int[]           lineCounts;   // Кол-во строк фона
    private Image[]         textImages;   // Готовые строки текста
    /**
     * Tail position set by createBubble; tailY already includes bubbleY.
     */
    private int             tailX = 0;
    private int             tailY = 0;
    private int             leftTailOffset = 0;
    private int             rightTailOffset = 0;
    private int             textOffsetY = 0;
    /**
     * Horizontal center of the bubble, since frames and text are drawn with HCENTER; createBubble
     * derives it from screenWidth/2 plus a signed offset.
     */
    private int             bubbleX =0;
    private int             bubbleY =0;
    /**
     * Passed to drawImageRegion for the tail; createBubble picks it per screen size and speaker
     * side.
     */
    private int             tailFrame = 0;
    private char            side;  // 'L' или 'R'
    /**
     * Raises the bubble, tail and text by 15 pixels in draw, and the hit area in containsPoint.
     */
    public boolean          lifted; // true=сдвиг вверх


    public SpeechBubble(int width, int height) {

        screenWidth         = width;
        screenHeight        = height;
        bubbleFrames        = new Image[3];
        frameWidths         = new int[3];
        lineCounts          = new int[3];

        // Smaller screens get only two frames, leaving frameWidths[2] at 0; if both conditions
        // hold, such as a 176-wide, 160-high screen, the next block overwrites these values.
        if(screenHeight==128|| screenHeight==160 || screenWidth==132){
            frameWidths[0]  = 95;
            lineCounts[0]   = 1;
            frameWidths[1]  = 126;
            lineCounts[1]   = 2;
        }
        if(screenWidth==176||screenWidth==240) {
            frameWidths[0]  = 95;
            lineCounts[0]   = 1;
            frameWidths[1]  = 136;
            lineCounts[1]   = 2;
            frameWidths[2]  = 146;
            lineCounts[2]   = 3;
        }
    }
    /** 	Эта функция возвращает true		*/
    /** если тач-скрин или MouseEvent нажатое	*/
    /**  находится в данном rect'е 		*/
    public final boolean containsPoint(int px, int py) {
        int yOffset = 0;
        if(lifted)
            yOffset = 15;
        // The hit area is the bubble width plus 5 pixels each side, and from 5 above the text top
        // to 5 below it plus 13 pixels per line. Example: width 176, frame 0, speaker 'R' gives
        // bubbleX 108, so x runs 56 to 160, and with bubbleY 30 and textOffsetY 5, y runs 30 to
        // 53.
        if (px >= bubbleX - frameWidths[frameIndex]/2-5 && px <= bubbleX + frameWidths[frameIndex]/2+5
                && py >= bubbleY+textOffsetY-yOffset-5 && py <= bubbleY+textOffsetY-yOffset+5+lineCounts[frameIndex]*13) {
            return true;
        }
        return false;
    }

    // Загружаем три кадра пузыря и один кадр хвоста
    public final void loadFrames(String path, int baseIndex) {
        // The three frames and the tail come from four consecutive indexes from baseIndex; this
        // must run before createBubble, which reads the tail's width.
        bubbleFrames[0] = RenderUtil.loadImage(path,   baseIndex + 0);
        bubbleFrames[1] = RenderUtil.loadImage(path,   baseIndex + 1);
        bubbleFrames[2] = RenderUtil.loadImage(path,   baseIndex + 2);
        tail            = RenderUtil.loadImage(path,   baseIndex + 3);
    }

    // Создаём пузырь под конкретную фразу (dlg)
    public final void createBubble(String dlg, TextLayout measurer, char speaker, int ind) {
        System.out.println("create bubble start.");
        // A non-negative ind forces that frame; a negative one lets selectFrame pick the first
        // frame the text fits.
        if(ind>=0)
            this.frameIndex = ind;
        else
            this.frameIndex = selectFrame(dlg, measurer);
        System.out.println("bubbleInd: "+frameIndex);

        // Text is rendered at the chosen frame's width so its lines fit that background.
        measurer.maxWidth   = frameWidths[frameIndex];

        textImages          = measurer.renderLines(dlg, -1, true);

        if(screenHeight==128) {
            if(frameIndex==0) {
                bubbleY             = 85;
                leftTailOffset      = -15;
                rightTailOffset     = -15;
                textOffsetY         = 5;
                bubbleX             = 5;
            }
            if(frameIndex==1) {
                bubbleY = 80;
                leftTailOffset      = -15;
                rightTailOffset     = -15;
                textOffsetY         = 4;
                bubbleX             = 0;
                // A single line in the two-line frame moves 5 pixels down, so textOffsetY becomes
                // 9.
                if(textImages != null && textImages.length<2){
                    textOffsetY+=5;
                }
            }
            // The left speaker's tail sits left of center by 30 pixels plus its own width, and the
            // offset is negated so the bubble shifts left.
            if (speaker == 'L') {

                tailY = leftTailOffset;
                tailX = screenWidth/2- 30 - tail.getWidth();

                tailFrame = 3;
                bubbleX  *= -1;
            } else if (speaker == 'R') {
                tailY = rightTailOffset;
                tailX = screenWidth/2 + 30;
                tailFrame = 1;
            }
            bubbleX += screenWidth / 2;
            tailY += bubbleY ;
            this.side=speaker;
            System.out.println("bx, by; cx, cy. ind: "+bubbleX+", "+bubbleY+"; "+tailX+", "+tailY+". "+frameIndex);
        }

        if(screenHeight==160) {
            if(frameIndex==0) {
                bubbleY             = 115;
                leftTailOffset      = -15;
                rightTailOffset     = -15;
                textOffsetY         = 5;
                bubbleX             = 5;
            }
            if(frameIndex==1) {
                bubbleY = 110;
                leftTailOffset      = -15;
                rightTailOffset     = -15;
                textOffsetY         = 4;
                bubbleX             = 0;
                if(textImages != null && textImages.length<2){
                    textOffsetY+=5;
                }
            }
            if (speaker == 'L') {

                tailY = leftTailOffset;
                tailX = screenWidth/2- 30 - tail.getWidth();

                tailFrame = 3;
                bubbleX  *= -1;
            } else if (speaker == 'R') {
                tailY = rightTailOffset;
                tailX =  screenWidth/2 + 30;
                tailFrame = 1;
            }
            bubbleX += screenWidth / 2;
            tailY += bubbleY ;
            this.side=speaker;
            System.out.println("bx, by; cx, cy. ind: "+bubbleX+", "+bubbleY+"; "+tailX+", "+tailY+". "+frameIndex);
        }


        if(screenWidth==132) {
            if(frameIndex==0) {
                bubbleY             = 15;
                leftTailOffset      = 22;
                rightTailOffset     = 24;
                textOffsetY         = 5;
                bubbleX             = 10;
            }
            if(frameIndex==1) {
                bubbleY = 5;
                leftTailOffset      = 32;
                rightTailOffset     = 36;
                textOffsetY         = 4;
                bubbleX             = 0;
                if(textImages != null && textImages.length<2){
                    textOffsetY+=5;
                }
            }
            if (speaker == 'L') {
                tailY = leftTailOffset;
                tailX = screenWidth/2- 30 - tail.getWidth();

                tailFrame = 2;
                bubbleX  *= -1;
            } else if (speaker == 'R') {
                tailY = rightTailOffset;
                tailX =  screenWidth/2 + 30;

                tailFrame = 0;
            }
            bubbleX += screenWidth / 2;
            tailY += bubbleY ;
            this.side=speaker;
            System.out.println("bx, by; cx, cy. ind: "+bubbleX+", "+bubbleY+"; "+tailX+", "+tailY+". "+frameIndex);
        }

        if(screenWidth==176) {
            if(frameIndex == 0){
                bubbleY             = 30;
                leftTailOffset      = 22;
                rightTailOffset     = 24;
                textOffsetY         = 5;
                bubbleX             = 20;
            }
            if(frameIndex == 1) {
                bubbleY = 22;
                leftTailOffset      = 32;
                rightTailOffset     = 36;
                textOffsetY         = 4;
                bubbleX             = 10;
                if(textImages != null && textImages.length<2){
                    textOffsetY+=5;
                }
            }
            if(frameIndex == 2) {
                bubbleY = 5;
                leftTailOffset      = 54;
                rightTailOffset     = 50;
                textOffsetY         = 10;
                bubbleX             = 0;
                // The three-line frame moves its text down by 5 when fewer than three lines were
                // rendered.
                if(textImages != null && textImages.length<3){
                    textOffsetY+=5;
                }
            }
            if (speaker == 'L') {
                tailY = leftTailOffset;
                tailX = screenWidth/2- 40 - tail.getWidth();

                tailFrame = 2;
                bubbleX  *= -1;
            } else if (speaker == 'R') {
                tailY = rightTailOffset;
                tailX =  screenWidth/2 + 40;

                tailFrame = 0;
            }
            // Example for frame 0 here: 'L' turns 20 into -20 and then 68, 'R' gives 108, and
            // tailY for 'L' is 22 + 30 = 52.
            bubbleX += screenWidth / 2;
            tailY += bubbleY ;
            this.side=speaker;
            System.out.println("bx, by; cx, cy. ind: "+bubbleX+", "+bubbleY+"; "+tailX+", "+tailY+". "+frameIndex);
        }

        // Same scheme as the 176 block, with the bubble lower and the tail 50 pixels from center.
        if(screenWidth==240) {
            if(frameIndex == 0){
                bubbleY             = 100;
                leftTailOffset      = 22;
                rightTailOffset     = 24;
                textOffsetY         = 5;
                bubbleX             = 40;
            }
            if(frameIndex == 1) {
                bubbleY = 92;
                leftTailOffset      = 32;
                rightTailOffset     = 36;
                textOffsetY         = 4;
                bubbleX             = 30;
                if(textImages != null && textImages.length<2){
                    textOffsetY+=5;
                }
            }
            if(frameIndex == 2) {
                bubbleY = 85;
                leftTailOffset      = 54;
                rightTailOffset     = 50;
                textOffsetY         = 10;
                bubbleX             = 20;
                if(textImages != null && textImages.length<3){
                    textOffsetY+=5;
                }
            }
            if (speaker == 'L') {
                tailY = leftTailOffset;
                tailX = screenWidth/2- 50 - tail.getWidth();

                tailFrame = 2;
                bubbleX  *= -1;
            } else if (speaker == 'R') {
                tailY = rightTailOffset;
                tailX =  screenWidth/2 + 50;

                tailFrame = 0;
            }
            bubbleX += screenWidth / 2;
            tailY += bubbleY ;
            this.side=speaker;
            System.out.println("bx, by; cx, cy. ind: "+bubbleX+", "+bubbleY+"; "+tailX+", "+tailY+". "+frameIndex);
        }

        // Each new bubble starts unlifted.
        lifted = false;
    }

    // Рисуем пузырь + текст. Если withTail=true — ещё и хвост
    public final void draw(Graphics g, boolean withTail) {
        int yOffset = 0;
        if(lifted)
            yOffset = 15;
        g.drawImage(bubbleFrames[frameIndex], bubbleX, bubbleY-yOffset, Graphics.HCENTER | Graphics.TOP);

        if (withTail) {
            // When lifted, side 'R' draws a white triangle in place of the tail image; its top
            // edge rises 15 pixels with the bubble while its tip stays at tailY + 60.
            if(!lifted)
                RenderUtil.drawImageRegion(g, tail, tailX, tailY, 0, tailFrame);
            else if(side=='R') {
                g.setColor(0xffffff);
                g.fillTriangle(tailX-10,tailY-yOffset, tailX+13,tailY-yOffset, tailX+30,tailY+60);
            }
            else
                RenderUtil.drawImageRegion(g, tail, tailX, tailY-yOffset, 0, tailFrame);
        }

        // строки текста
        if (textImages != null) {
            // Lines are drawn 12 pixels apart, centered 2 pixels right of the bubble center.
            for (int i = 0; i < textImages.length; i++) {
                g.drawImage(
                        textImages[i],
                        bubbleX + 2,
                        bubbleY + textOffsetY + i * 12-yOffset,
                        Graphics.HCENTER | Graphics.TOP
                );
            }
        }
    }

    // Выбор кадра по длине текста
    private int selectFrame(String text, TextLayout measurer) {
        // Returns the first frame whose measured line count fits its line limit, or the last frame
        // the screen has (a frame of width 0 is missing) if none fits.
        int count = frameWidths.length;
        // On screens with only two frames the last width is 0, so count drops to 2. Example: text
        // needing 3 lines at width 95 and 2 at width 126 returns frame 1.
        if (frameWidths[count - 1] == 0)
            count--;
        int idx   = 0;
        System.out.println("select bubble ind.");
        for (idx = 0; idx < count; idx++) {
            int lines = measurer.countLines(text, frameWidths[idx]);
            if (lines <= lineCounts[idx])
                return idx;
        }
        return count - 1;
    }
}
