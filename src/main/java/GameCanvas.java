/*
 * Runs a two-sided push game on a MIDP full-screen canvas. The thread started by the constructor
 * walks a state machine kept in the static screenState, sleeping between steps and requesting
 * repaints. paint and paintScene draw whatever that state names, and keyPressed, on the UI thread,
 * moves the state or changes game fields. Play runs from a splash sequence through the title menu,
 * credits, per-stage loading, a typed taunt exchange and a round countdown to the fight in state
 * 300, then optional special attacks, a results wipe, and the next round, next stage, game-over or
 * ending screen. In the fight, keys 1 and 2 must match the bottom chip of a four-chip queue. Hits
 * and the enemy's timed actions call pushEnemyBack or pushPlayerBack, which shift three shared
 * parallax offsets and take health on each wrap.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds every image and game counter as plain fields shared by the game thread and the key
 * callbacks. Only the four push and score methods are synchronized; the drawing and state changes
 * elsewhere read and write the same fields without locking.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Background fill of the fight scene, indexed by stage - 1, so stage must be 1 to 4 whenever
     * states 250 to 381 are painted.
     */
    final public static int[] stageColors1 = new int[]{3368601, 11599871, 9619167, 8425648};
    /**
     * Fill for the dialogue screens, the bottom chip panels and the score strip, also indexed by
     * stage - 1.
     */
    final public static int[] stageColors2 = new int[]{3368601, 3381657, 10066227, 10053171};
    public Thread gameThread = null;
    public GAMEMIDlet app;
    /**
     * Width and height start at the 176 by 208 layout that every drawing call uses as literals, so
     * centerCanvas yields zero offsets unless these are changed first.
     */
    public int screenWidth = 176;
    public int screenHeight = 208;
    /**
     * Translation applied at the start of paint and undone at its end, so the fixed layout sits
     * centered on a larger screen.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Set in the constructor before the game thread starts, so run can use fontHeight when it
     * computes the end of the credit scroll.
     */
    public static Font defaultFont = null;
    public static int fontHeight;
    /**
     * When set, the main loop in run ends and quitApp closes the MIDlet; menu entry 3 sets it.
     */
    public static boolean exitRequested = false;
    /**
     * Volatile because keyPressed writes it on the UI thread while run polls it. Values used: 0
     * reload title, 10 to 80 splash, 100 menu, 110 help, 120 scores, 200 to 202 credits and
     * loading, 210 and 220 taunts, 250 and 260 countdown, 300 fight, 350 and 360 specials, 380 and
     * 381 results, 900 and 901 pause, 930 game over, 940 ending.
     */
    public static volatile int screenState;
    /**
     * The screen the pause panel is drawn over and returned to when the player chooses to resume.
     */
    public static int previousState;
    /**
     * A shared splash counter: arc angle in degrees for states 60 and 65, ellipse half-height for
     * 70, and a row-slide step for 80.
     */
    public int swingAngle;
    /**
     * Counts 0 to 10 during state 10, one step per 100 ms, to reveal the splash row.
     */
    public int introStep;
    /**
     * Colors cycled by flashIndex for the three nested border rectangles on the menu, help and
     * score screens.
     */
    public final int[] flashColors = {0xFF0000, 0x00FF00, 0x0000FF};
    public int flashIndex = 0;
    /**
     * Row chosen in the title menu (0 to 3) or the pause panel (0 or 1); the key handlers wrap it
     * at both ends.
     */
    public int menuSelection;
    /**
     * Slider scroll in pixels (0 to 176, 3 per tick) on menu screens; during state 381 it is
     * reused as a 0 to 9 counter whose parity picks the bomb frame.
     */
    public int scrollX;
    /**
     * Loaded from GameUtils.loadScores when the score screen opens; paint reads the first three
     * entries.
     */
    public long[] highScores;
    /**
     * Countdown geometry. Each piece is displaced by slideFrame squared, so slideFrame 9 puts it
     * 81 pixels away and 0 puts it at rest.
     */
    public static int slideHeight = 150;
    public static int slideY = 83;
    /**
     * Runs from 9 down to 0 in state 250 and from 9 down to -8 in state 260.
     */
    public static int slideFrame;
    public static int slideLeftX = 44;
    public static int slideRightX = 99;
    public static int slideCenterX = 81;
    /**
     * Current stage, 1 to 4 during play and 0 before the first; state 202 increments it before
     * loading.
     */
    public static int stage;
    /**
     * Best run of hits or reversed misses in the current round, shown on the results screen.
     */
    public int bestCombo;
    public int roundScore;
    /**
     * Even entries are captions and odd entries are values; the round-ending branches overwrite
     * entries 1, 3 and 5 with two leading spaces before the number.
     */
    public String[] scoreLabels = new String[]{"本局得分:", "0", "最高连击数:", "0", "总分:", "0"};
    /**
     * Parallax offsets of the far, middle and near scenery layers. A push moves them by 3, 5 and 8
     * pixels, and -88 is the balanced starting point.
     */
    public int farLayerOffset = -88;
    public int midLayerOffset = -88;
    public int nearLayerOffset = -88;
    /**
     * -1 means not yet captured. pushPlayerBack and pushEnemyBack record the layer offsets the
     * first time the near layer passes its threshold, then reuse them on every later wrap.
     */
    public int farForwardAnchor = -1;
    public int farBackAnchor = -1;
    public int midForwardAnchor = -1;
    public int midBackAnchor = -1;
    /**
     * Player health, 0 to 100. Each wrap in pushPlayerBack costs 20, and every tenth miss in
     * reversed mode restores 20.
     */
    public int health;
    /**
     * Enemy health, 0 to 100, lowered by 20 on each wrap in pushEnemyBack.
     */
    public int health2;
    /**
     * Enemy special gauge: 5 is added after every fifth enemy hit, and it is spent at once with
     * the same tiers as key 3.
     */
    public int gauge2;
    /**
     * Player special gauge, 0 to 100: every tenth combo hit adds 5, and health overflow in
     * reversed mode adds 10.
     */
    public int bonusGauge;
    /**
     * Consecutive misses. Outside reversed mode it counts up to 5 and resets; inside reversed mode
     * it counts misses that score like hits.
     */
    public int missStreak;
    public int combo;
    /**
     * Consecutive successful enemy actions; a failed action resets it.
     */
    public int enemyCombo;
    /**
     * 1 until the enemy first acts in a round, then 2. It picks the enemy frame in state 300 and
     * the idle pose after a key timeout.
     */
    public int attackMode;
    /**
     * Fight ticks of 50 ms left before the enemy acts again.
     */
    public int enemyTimer;
    /**
     * Player pose: 1 idle, 2 after a key press, 3 after being pushed back. paintScene maps each
     * pose and half of the animTick cycle to a row of stageRanges.
     */
    public int playerMode;
    /**
     * Rounds won and lost in the current match; reaching 2 on either side ends the match when the
     * results screen is dismissed.
     */
    public int winCount;
    public int loseCount;
    /**
     * Number of paints that still show the miss cross on the left chip panel; scoreMiss sets it to
     * 2.
     */
    public int flashTimer;
    /**
     * Kick offsets set negative on input (-3 for digits, -2 for chips). Each paint of state 300
     * raises them by one until they reach 0, so the bounce lasts a few frames.
     */
    public int digitOffset1;
    public int slotOffset1;
    public int digitOffset2;
    public int slotOffset2;
    /**
     * Paints left showing the cross on the right chip panel after a failed enemy action.
     */
    public int redTimer;
    /**
     * Set by the fifth consecutive miss. While set, wrong keys score and push the enemy, and the
     * left number shows missStreak.
     */
    public boolean reversedMode;
    /**
     * Two taunt lines, the player's then the enemy's, typed out on the dialogue screen.
     */
    public String[] wordLines = null;
    /**
     * Characters typed so far across both taunt lines, from 0 up to the sum of their lengths.
     */
    public int charIndex = 0;
    /**
     * Player sprite position, set to 48 and 46 by resetGame and not changed elsewhere.
     */
    public int playerX;
    public int playerY;
    public Image imgTitle1;
    public Image imgTitle2;
    /**
     * Fight animation tick, 0 to 7 at 50 ms a step; values below 4 select the first of two sprite
     * frame sets.
     */
    public int animTick;
    /**
     * Time of the last key 1 or 2 press; 1000 ms later run returns the player to a resting pose.
     */
    public long startTime;
    /**
     * Score carried across stages and rounds; only a fresh match at stage 1 zeroes it.
     */
    public long totalScore;
    /**
     * Shown as a single digit in the round countdown, and raised each time the results screen is
     * dismissed.
     */
    public int roundNumber;
    /**
     * Set while either side's special is running. Normal sprites and combo digits are then hidden,
     * and pushes apply the special's rules.
     */
    public boolean specialActive;
    /**
     * Special strength 1 to 3, chosen by how much gauge was spent.
     */
    public int specialLevel;
    /**
     * X of the player's sprite during the player's own special: it moves left by 8 while slideMode
     * is 1 and back to playerX while slideMode is 2.
     */
    public int slideX;
    /**
     * 0 to 7 during specials; its parity toggles the boss frame and shakes sprites by a pixel.
     */
    public int animFrame;
    /**
     * Ticks of 200 ms since a special began; level 1 ends at 18.
     */
    public int frameCount;
    /**
     * 0 after a won round, 1 after a lost one; it picks the face frame and the result character on
     * the results screen.
     */
    public static int lastWinFlag = 0;
    /**
     * 1 while the player's special advances, 2 while the sprite returns.
     */
    public int slideMode;
    /**
     * Height of the opening pause panel. Its clip is twice as wide, so at the final 80 the panel
     * is 160 by 80.
     */
    public int panelWidth;
    /**
     * Right edge of the black wipe in state 380; from 14 downward it drives the label slide in
     * state 381.
     */
    public int panelX;
    public final String[] gameOverLines = {"我会继续修炼", "卷土重来，", "重新夺取掌门人位置！"};
    public final String[] endingLines = {"努力过就会有收获。", "水丸终于成为了", "水门一族的新掌门人！"};
    /**
     * Chip queues, with values compared against 1 and 2 by the key checks. Index 3 of leftSlots is
     * the chip the player must answer; on the enemy side a new chip enters at index 3.
     */
    public int[] leftSlots = new int[4];
    public int[] rightSlots = new int[4];
    /**
     * Random per-row widths for the ragged edge of the results wipe.
     */
    public int[] waveHeights;
    public Image imgMountain;
    public Image imgEnemy;
    public Image imgLogo;
    public Image imgBox;
    public Image imgCover;
    public Image imgMenuBg;
    public Image imgSlider;
    public Image imgDigits;
    public Image imgScoreLabel;
    public Image imgScoreLabelAlt;
    public Image imgSmallDigits;
    public Image imgChips;
    public Image imgBarrier;
    public Image imgTimer;
    public Image imgBoss;
    public Image imgCross;
    public Image imgStar;
    public Image imgRed;
    public Image imgBomb;
    public Image imgPlayer;
    public Image imgIcp;
    public Image imgGameOver;
    public Image imgEnding;
    /**
     * Index 0 is a strip of 25-pixel faces for the player; index 1 is the current stage's opponent
     * icon.
     */
    public Image[] imgIcons;
    public Image[] imgLeftObjs = null;
    public Image[] imgRightObjs = null;
    public Image[] imgHud;
    /**
     * x offset and width of six frames laid end to end in imgPlayer, one row per frame.
     */
    public int[][] stageRanges;
    /**
     * x offset and width of the four enemy frames in imgEnemy, set per stage.
     */
    public int[][] slotRanges;

    /**
     * The fonts are read before the thread starts because run uses fontHeight. Starting the thread
     * here means the splash sequence begins as soon as the canvas exists.
     */
    public GameCanvas(GAMEMIDlet app) {
        this.app = app;
        this.centerCanvas();
        defaultFont = Font.getDefaultFont();
        fontHeight = defaultFont.getHeight();
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    /**
     * Centers the 176 by 208 layout. A 240 by 320 screen would give offsets of 32 and 56; the
     * default size gives 0 and 0.
     */
    public final void centerCanvas() {
        this.offsetX = (this.screenWidth - 176) / 2;
        this.offsetY = (this.screenHeight - 208) / 2;
    }

    /**
     * Refills both chip queues and sets the enemy's first delay to randomRange(4) + 5 ticks.
     */
    public final void randomizeSlots() {
        for (int i = 0; i < this.leftSlots.length; ++i) {
            this.leftSlots[i] = GameUtils.randomRange(2);
        }

        for (int i = 0; i < this.rightSlots.length; ++i) {
            this.rightSlots[i] = GameUtils.randomRange(2);
        }

        this.enemyTimer = GameUtils.randomRange(4) + 5;
    }

    /**
     * Clears the whole screen to black, then draws the splash, menu and end screens here and hands
     * every other state to paintScene. State 0 leaves only the black fill.
     */
    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        g.translate(this.offsetX, this.offsetY);
        switch (screenState) {
            case 0:
                break;
            case 10:
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(this.imgMountain, 88, 40, 17);
                // A filled strip at y 130 covers everything to the right of the reveal point,
                // which moves 14 pixels per introStep plus 6 more after every five steps. Step 7
                // gives 14 * 7 + 6 = 104 pixels past the start.
                g.fillRect((this.screenWidth - this.imgMountain.getWidth()) / 2 + 2 + 14 * this.introStep + (this.introStep / 5) * 6, 130, this.screenWidth - ((this.screenWidth - this.imgMountain.getWidth()) / 2 + 2 + 14 * this.introStep + (this.introStep / 5) * 6), 25);
                break;
            case 50:
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 208);
                // Anchor 24 is TOP with RIGHT, so the image hangs from the top-right corner at x
                // 176; anchor 3 centers the logo on (88, 114).
                g.drawImage(this.imgBox, 176, 24, 24);
                g.drawImage(this.imgLogo, 88, 114, 3);
                break;
            case 60:
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(this.imgBox, 176, 24, 24);
                g.drawImage(this.imgLogo, 88, 114, 3);
                g.setColor(0);
                // Four black sectors of a 290-pixel circle centered on (88, 110), larger than the
                // screen. Each begins swingAngle degrees into its quadrant, so as swingAngle falls
                // from 90 to 0 they widen until the screen is black.
                g.fillArc(-57, -35, 290, 290, 0 + this.swingAngle, 90 - this.swingAngle);
                g.fillArc(-57, -35, 290, 290, 90 + this.swingAngle, 90 - this.swingAngle);
                g.fillArc(-57, -35, 290, 290, 180 + this.swingAngle, 90 - this.swingAngle);
                g.fillArc(-57, -35, 290, 290, 270 + this.swingAngle, 90 - this.swingAngle);
                break;
            case 65:
                g.drawImage(this.imgCover, 0, 0, 20);
                g.setColor(0);
                // Here the sectors start at the quadrant edges and shrink as swingAngle rises,
                // uncovering the cover image. At 90 they would have zero extent, so drawing is
                // skipped.
                if (this.swingAngle != 90) {
                    g.fillArc(-57, -35, 290, 290, 0, 90 - this.swingAngle);
                    g.fillArc(-57, -35, 290, 290, 90, 90 - this.swingAngle);
                    g.fillArc(-57, -35, 290, 290, 180, 90 - this.swingAngle);
                    g.fillArc(-57, -35, 290, 290, 270, 90 - this.swingAngle);
                }
                break;
            case 70:
                g.drawImage(this.imgCover, 0, 0, 20);
                g.setColor(0);
                // A full ellipse centered at y 104 whose height is twice swingAngle; swingAngle
                // climbs by 6 up to 150, closing the cover to black.
                g.fillArc(-57, 104 - this.swingAngle, 290, 2 * this.swingAngle, 0, 360);
                break;
            case 80:
                for (int row = 0; row < 4; ++row) {
                    // Each menu row slides in from the left at x = 25 - (swingAngle - (3 - row))
                    // squared. A row is at x 25 when swingAngle equals 3 - row; row 3 starts 169
                    // pixels left of it at swingAngle 13.
                    g.setClip(25 - (this.swingAngle - (3 - row)) * (this.swingAngle - (3 - row)), 30 + 42 * row, 126, 20);
                    g.setColor(16777215);
                    g.fillRect(25 - (this.swingAngle - (3 - row)) * (this.swingAngle - (3 - row)), 30 + 42 * row, 126, 20);
                    // The menu image holds four 20-pixel labels stacked vertically. Moving it up
                    // by row * 20 puts label n into the clip of row n.
                    g.drawImage(this.imgMenuBg, 25 - (this.swingAngle - (3 - row)) * (this.swingAngle - (3 - row)), 30 + 42 * row - row * 20, 20);
                }

                g.setClip(0, 0, 176, 208);
                break;
            case 100:
                int row;
                // The selected row shows the slider image twice, 176 pixels apart, so the scroll
                // wraps without a gap; other rows get a plain fill.
                for (row = 0; row < 4; ++row) {
                    g.setClip(25, 30 + 42 * row, 126, 20);
                    if (row == this.menuSelection) {
                        g.drawImage(this.imgSlider, this.scrollX, 30 + 42 * row, 20);
                        g.drawImage(this.imgSlider, this.scrollX - 176, 30 + 42 * row, 20);
                    } else {
                        g.setColor(16777215);
                        g.fillRect(25, 30 + 42 * row, 126, 20);
                    }

                    g.drawImage(this.imgMenuBg, 25, 30 + 42 * row - row * 20, 20);
                    g.setClip(0, 0, 176, 208);
                }

                // scrollX moves in steps of 3, so this test passes on multiples of 24, and the
                // border colors rotate once in every eight steps.
                if (this.scrollX % 8 == 0) {
                    ++this.flashIndex;
                    this.flashIndex = this.flashIndex % 3;
                }

                for (row = 0; row < 3; ++row) {
                    g.setColor(this.flashColors[(this.flashIndex + row) % 3]);
                    // Three rectangles inset by 2 pixels each; rotating the color index makes the
                    // colors appear to march inward.
                    g.drawRect(2 + 2 * row, 2 + 2 * row, 172 - row * 4, 204 - row * 4);
                }
                break;
            case 110:
                g.setColor(16777215);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

                // Shows one page of 7 help lines from GameUtils.helpFirstLine. The paging keys keep
                // helpFirstLine between 0 and helpTexts.length - 7.
                for (int line = 0; line < 7; ++line) {
                    g.drawString(GameUtils.helpTexts[GameUtils.helpFirstLine + line], 88, 30 + line * 20, 17);
                }

                g.setColor(16776960);
                // Right-aligns the label 8 pixels from the edge using the width of the small font
                // that is active here.
                g.drawString("返回", 176 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("返回") - 8, 180, 20);
                // Restores the medium font so later screens do not inherit the small one.
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
                if (this.scrollX % 8 == 0) {
                    ++this.flashIndex;
                    this.flashIndex = this.flashIndex % 3;
                }

                for (int border = 0; border < 3; ++border) {
                    g.setColor(this.flashColors[(this.flashIndex + border) % 3]);
                    g.drawRect(2 + 2 * border, 2 + 2 * border, 172 - border * 4, 204 - border * 4);
                }
                break;
            case 120:
                g.setColor(16777215);

                int rank;
                for (rank = 0; rank < 3; ++rank) {
                    g.drawString("第" + (rank + 1) + "名: ", 10, 13 + rank * 35, 20);
                    // highScores must hold at least three entries here.
                    g.drawString("" + this.highScores[rank], 20, 30 + rank * 35, 20);
                }

                if (this.scrollX % 8 == 0) {
                    ++this.flashIndex;
                    this.flashIndex = this.flashIndex % 3;
                }

                for (rank = 0; rank < 3; ++rank) {
                    g.setColor(this.flashColors[(this.flashIndex + rank) % 3]);
                    g.drawRect(2 + 2 * rank, 2 + 2 * rank, 172 - rank * 4, 204 - rank * 4);
                }

                g.setColor(16776960);
                g.drawString("返回", 176 - Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth("返回") - 8, 180, 20);
                break;
            case 900:
            case 901:
                // The paused screen is drawn first with previousState, then the panel goes on top.
                this.paintScene(previousState, g);
                if (screenState == 900) {
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0);
                    g.fillRect(20, 76, 136, 58);
                    g.drawImage(this.imgTitle2, 8, 72, 20);
                    g.drawImage(this.imgTitle2, 8, 134, 20);
                    g.drawImage(this.imgTitle1, 15, 65, 20);
                    g.drawImage(this.imgTitle1, 155, 65, 20);
                    g.setColor(16777215);
                    g.fillRect(25, 77, 126, 54);
                    // Only the selected row shows the scrolling slider; rows are 34 pixels apart,
                    // starting at y 77.
                    g.setClip(25, 77 + this.menuSelection * 34, 126, 20);
                    g.drawImage(this.imgSlider, this.scrollX, 77 + this.menuSelection * 34, 20);
                    g.drawImage(this.imgSlider, this.scrollX - 176, 77 + this.menuSelection * 34, 20);
                    g.setClip(0, 0, 176, 208);
                    g.drawImage(this.imgMenuBg, 25, 77, 20);
                } else if (screenState == 901) {
                    g.setClip(0, 0, 176, 208);
                    // The clip grows with panelWidth, so the panel opens from its top-left corner
                    // while state 901 runs.
                    g.setClip(8, 65, this.panelWidth * 2, this.panelWidth);
                    g.setColor(0);
                    g.fillRect(20, 76, 136, 58);
                    g.drawImage(this.imgTitle2, 8, 72, 20);
                    g.drawImage(this.imgTitle2, 8, 134, 20);
                    g.drawImage(this.imgTitle1, 15, 65, 20);
                    g.drawImage(this.imgTitle1, 155, 65, 20);
                    g.setColor(16777215);
                    g.fillRect(25, 77, 126, 54);
                    g.drawImage(this.imgMenuBg, 25, 77, 20);
                }
                break;
            case 930:
                if (this.imgIcp != null) {
                    // The 25-pixel clip at x 75, with the image drawn at 50, shows the frame at
                    // offset 25 of the strip. The fight loads the same resource as imgIcons[0], so
                    // this is the face used for pose 3.
                    g.setClip(75, 20, 25, 25);
                    g.drawImage(this.imgIcp, 50, 20, 20);
                    g.setClip(0, 0, 176, 208);
                }

                if (this.imgGameOver != null) {
                    // Centered horizontally, with its bottom 10 pixels above the screen edge.
                    g.drawImage(this.imgGameOver, 88, 208 - this.imgGameOver.getHeight() - 10, 17);
                }

                g.setColor(16777215);

                for (int line = 0; line < this.gameOverLines.length; ++line) {
                    g.drawString(this.gameOverLines[line], 88, 60 + line * 20, 17);
                }
                break;
            case 940:
                if (this.imgEnding != null) {
                    g.drawImage(this.imgEnding, 88, 10, 17);
                }

                g.setColor(16777215);

                for (int line = 0; line < this.endingLines.length; ++line) {
                    g.drawString(this.endingLines[line], 88, 145 + line * 20, 17);
                }

                break;
            default:
                this.paintScene(screenState, g);
        }
        g.translate(-this.offsetX, -this.offsetY);
    }

    /**
     * Draws one in-game state. Overlay states first call paintScene(300) so the fight scene lies
     * underneath; the pause panel reaches this method through previousState.
     */
    public final void paintScene(int state, Graphics g) {
        switch (state) {
            case 201:
                if (this.imgCover != null) {
                    g.drawImage(this.imgCover, 0, 0, 20);
                }

                // The credits scroll inside a window at the bottom of the screen.
                // GameUtils.creditsY is the y of the first line, and run() decreases it.
                g.setClip(0, this.screenHeight - slideHeight, this.screenWidth, slideHeight - 5);
                g.setColor(16777215);

                for (int line = 0; line < GameUtils.introTexts.length; ++line) {
                    g.drawString(GameUtils.introTexts[line], 88, GameUtils.creditsY + line * 20, 17);
                }
                break;
            case 202:
                g.setColor(16776960);
                // Returns before any other drawing, so the loading text sits on the black screen
                // left by paint.
                g.drawString("加载中...", 5, 208 - fontHeight - 5, 20);
                return;
            case 210:
            case 220:
                // Both dialogue states share this drawing; stage must be at least 1. The two icons
                // are clipped to 25 by 25.
                g.setColor(stageColors2[stage - 1]);
                g.fillRect(0, 0, 176, 208);
                g.setClip(12, 27, 25, 25);
                g.drawImage(this.imgIcons[0], 12, 27, 20);
                g.setClip(12, 133, 25, 25);
                g.drawImage(this.imgIcons[1], 12, 133, 20);
                g.setClip(0, 0, 176, 208);
                g.setColor(16777215);

                // Typewriter effect: the first 7 characters of each line go beside the icon, the rest below it
                if (this.charIndex < this.wordLines[0].length()) {
                    if (this.charIndex < 7) {
                        g.drawString(this.wordLines[0].substring(0, this.charIndex), 50, 27, 20);
                    } else {
                        g.drawString(this.wordLines[0].substring(0, 7), 50, 27, 20);
                        g.drawString(this.wordLines[0].substring(7, this.charIndex), 12, 57, 20);
                    }

                    // While the first line is still typing, the second line is not drawn.
                    return;
                }

                // The full-line branch takes substring(0, 7) and substring(7), so it needs
                // wordLines[0] to have at least 7 characters.
                g.drawString(this.wordLines[0].substring(0, 7), 50, 27, 20);
                g.drawString(this.wordLines[0].substring(7), 12, 57, 20);

                // The second line's count is charIndex minus the first line's length. With a
                // 12-character first line, charIndex 16 shows 4 characters beside the icon;
                // charIndex 22 shows 7 beside it and characters 7 to 9 below.
                if (this.charIndex <= this.wordLines[0].length() + 7) {
                    g.drawString(this.wordLines[1].substring(0, this.charIndex - this.wordLines[0].length()), 50, 133, 20);
                } else {
                    g.drawString(this.wordLines[1].substring(0, 7), 50, 133, 20);
                    g.drawString(this.wordLines[1].substring(7, this.charIndex - this.wordLines[0].length()), 12, 163, 20);
                }
                break;
            case 250:
                this.paintScene(300, g);
                // Round-number countdown. Two red halves and the roundNumber digit are pushed away
                // by slideFrame squared (81 pixels at slideFrame 9) and meet at 0.
                g.setClip(slideLeftX - slideFrame * slideFrame, slideY, 33, 33);
                g.drawImage(this.imgRed, slideLeftX - slideFrame * slideFrame, slideY, 20);
                g.setClip(slideRightX + slideFrame * slideFrame, slideY, 33, 33);
                // Drawing 33 pixels left of a 33-pixel clip shows columns 33 to 65 of the image,
                // its right half, while the left clip shows columns 0 to 32.
                g.drawImage(this.imgRed, slideRightX + slideFrame * slideFrame - 33, slideY, 20);
                g.setClip(slideCenterX, slideY - slideFrame * slideFrame + 6, 14, 20);
                // Digits are 14-pixel frames, so shifting the strip left by roundNumber * 14 puts
                // that digit in the clip. The digit falls from y 8 at slideFrame 9 to y 89 at 0.
                g.drawImage(this.imgDigits, slideCenterX - this.roundNumber * 14, slideY - slideFrame * slideFrame + 6, 20);
                g.setClip(0, 0, 176, 208);
                break;
            case 260:
                this.paintScene(300, g);
                // The stars use the same motion, but slideFrame runs on to -8, so the squared
                // offset shrinks to 0 and grows again: the halves meet and part.
                g.setClip(slideLeftX - slideFrame * slideFrame, slideY, 33, 33);
                g.drawImage(this.imgStar, slideLeftX - slideFrame * slideFrame, slideY, 20);
                g.setClip(slideRightX + slideFrame * slideFrame, slideY, 33, 33);
                g.drawImage(this.imgStar, slideRightX + slideFrame * slideFrame - 33, slideY, 20);
                break;
            case 300:
                // The far layer moves 3 pixels per push, the middle 5 and the near 8, which gives
                // the scene its depth as the fight shifts.
                g.setColor(stageColors1[stage - 1]);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(this.imgLeftObjs[2], 112 + this.farLayerOffset, 50, 20);
                g.drawImage(this.imgLeftObjs[1], 15 + this.farLayerOffset, 42, 20);
                g.drawImage(this.imgLeftObjs[1], 174 + this.farLayerOffset, 18, 20);
                g.drawImage(this.imgLeftObjs[0], -140 + this.midLayerOffset, 0, 20);
                g.drawImage(this.imgLeftObjs[0], 252 + this.midLayerOffset, 0, 20);
                g.drawImage(this.imgRightObjs[0], 162 + this.midLayerOffset, 62, 20);
                g.drawImage(this.imgRightObjs[1], 120 + this.midLayerOffset, 78, 20);
                g.drawImage(this.imgRightObjs[1], 210 + this.midLayerOffset, 78, 20);

                // Middle ground tiles repeat every 80 pixels, and near tiles every 76 and 74
                // pixels, so five or four copies cover the range of the offsets.
                for (int tile = 0; tile < 5; ++tile) {
                    g.drawImage(this.imgRightObjs[2], tile * 80 + this.midLayerOffset, 91, 20);
                }

                for (int tile = 0; tile < 5; ++tile) {
                    g.drawImage(this.imgRightObjs[3], tile * 76 + this.nearLayerOffset, 110, 20);
                }

                for (int tile = 0; tile < 4; ++tile) {
                    g.drawImage(this.imgRightObjs[4], 28 + tile * 74 + this.nearLayerOffset, 110, 20);
                }

                // Barriers ride the near layer, 48 and 287 pixels along it. At the player's wrap
                // point (near -40) the left one is at x 8; at the enemy's (near -136) the right
                // one is at 151.
                g.setClip(48 + this.nearLayerOffset, 38, 13, 80);
                g.drawImage(this.imgBarrier, 48 + this.nearLayerOffset, 38, 20);
                g.setClip(287 + this.nearLayerOffset, 38, 13, 80);
                // The right barrier is drawn 13 pixels left of its clip, so it shows the image
                // from column 13 onward.
                g.drawImage(this.imgBarrier, 287 + this.nearLayerOffset - 13, 38, 20);
                g.setClip(0, 0, 176, 208);
                g.setColor(16776960);
                g.fillRect(5, 5, 70, 4);
                g.fillRect(101, 5, 70, 4);
                g.setColor(16711680);
                // Each bar is filled first, then the lost share is painted over it. Health 60
                // paints 70 * 40 / 100 = 28 pixels from the left on the player's bar.
                g.fillRect(5, 5, 70 * (100 - this.health) / 100, 4);
                // The enemy's lost share is painted from the right end. At health2 60 it starts at
                // 101 + 42 = 143 and runs 28 pixels to 171.
                g.fillRect(101 + 70 * this.health2 / 100, 5, 70 * (100 - this.health2) / 100, 4);
                g.drawImage(this.imgHud[0], 0, 0, 20);
                g.drawImage(this.imgHud[0], 176 - this.imgHud[0].getWidth(), 0, 20);
                g.setColor(65280);
                // The player's gauge grows rightward from 42, up to 36 pixels. The enemy's is
                // right-aligned in a 38-pixel span, so it grows leftward.
                g.fillRect(42, 22, 36 * this.bonusGauge / 100, 4);
                g.fillRect(136 - this.imgHud[1].getWidth() + 2 + 38 * (100 - this.gauge2) / 100, 22, 38 * this.gauge2 / 100, 4);
                g.drawImage(this.imgHud[1], 40, 20, 20);
                g.drawImage(this.imgHud[1], 136 - this.imgHud[1].getWidth(), 20, 20);
                g.drawImage(this.imgHud[2], 0, 20, 20);
                g.drawImage(this.imgHud[2], 176 - this.imgHud[2].getWidth(), 20, 20);
                g.setClip(5, 25, 25, 25);

                // imgIcons[0] holds three 25-pixel faces side by side. The draw x picks face 2
                // (offset 50) in reversed mode, face 1 (offset 25) in pose 3, and face 0 otherwise.
                if (this.reversedMode) {
                    g.drawImage(this.imgIcons[0], -45, 25, 20);
                } else if (this.playerMode == 3) {
                    g.drawImage(this.imgIcons[0], -20, 25, 20);
                } else {
                    g.drawImage(this.imgIcons[0], 5, 25, 20);
                }

                g.setClip(145, 25, 25, 25);

                // During the player's special the opponent icon shifts by 25 pixels to its second
                // frame.
                if (screenState == 350) {
                    g.drawImage(this.imgIcons[1], 120, 25, 20);
                } else {
                    g.drawImage(this.imgIcons[1], 145, 25, 20);
                }

                g.setClip(0, 0, 176, 208);

                // Each won round adds a mark moving right from x 40; each lost round adds one
                // moving left from the enemy's gauge.
                for (int win = 0; win < this.winCount; ++win) {
                    g.drawImage(this.imgHud[3], 40 + 20 * win, 33, 20);
                }

                for (int loss = 0; loss < this.loseCount; ++loss) {
                    g.drawImage(this.imgHud[3], 136 - this.imgHud[3].getWidth() - 20 * loss, 33, 20);
                }

                // Shows the first 14 by 9 frame of the timer image.
                g.setClip(81, 3, 14, 9);
                g.drawImage(this.imgTimer, 81, 3, 20);
                g.setClip(0, 0, 176, 208);
                int slot;
                // During a special the normal sprites are hidden, because states 350 and 360 draw
                // their own.
                if (!this.specialActive) {
                    // In the first half of the animTick cycle the player is drawn before the
                    // enemy, and in the second half after it, so the one drawn last overlaps the
                    // other.
                    if (this.animTick % 8 < 4) {
                        switch (this.playerMode) {
                            case 1:
                                // The clip is the frame width and the image moves left by the
                                // frame offset. Pose 2 in the first half uses row 1: columns 40 to
                                // 83 of imgPlayer.
                                g.setClip(this.playerX, this.playerY, this.stageRanges[0][1], 70);
                                g.drawImage(this.imgPlayer, this.playerX - this.stageRanges[0][0], this.playerY, 20);
                                break;
                            case 2:
                                g.setClip(this.playerX, this.playerY, this.stageRanges[1][1], 70);
                                g.drawImage(this.imgPlayer, this.playerX - this.stageRanges[1][0], this.playerY, 20);
                                break;
                            case 3:
                                g.setClip(this.playerX, this.playerY, this.stageRanges[4][1], 70);
                                g.drawImage(this.imgPlayer, this.playerX - this.stageRanges[4][0], this.playerY, 20);
                            default:
                                break;
                        }

                        // Before the enemy's first action it shows frame 0. After it, each stage
                        // has its own clip and draw x for the attack frame, which are hard-coded
                        // rather than read from slotRanges.
                        switch (this.attackMode) {
                            case 1:
                                g.setClip(90, 115 - this.imgEnemy.getHeight(), this.slotRanges[0][1], this.imgEnemy.getHeight());
                                g.drawImage(this.imgEnemy, 90, 115 - this.imgEnemy.getHeight(), 20);
                                break;
                            case 2:
                                if (stage == 1) {
                                    g.setClip(60, 115 - this.imgEnemy.getHeight(), 68, this.imgEnemy.getHeight());
                                    g.drawImage(this.imgEnemy, -49, 115 - this.imgEnemy.getHeight(), 20);
                                } else if (stage == 2) {
                                    g.setClip(63, 115 - this.imgEnemy.getHeight(), 63, this.imgEnemy.getHeight());
                                    g.drawImage(this.imgEnemy, -12, 115 - this.imgEnemy.getHeight(), 20);
                                } else if (stage == 3) {
                                    g.setClip(68, 115 - this.imgEnemy.getHeight(), 59, this.imgEnemy.getHeight());
                                    g.drawImage(this.imgEnemy, 31, 115 - this.imgEnemy.getHeight(), 20);
                                } else if (stage == 4) {
                                    g.setClip(72, 115 - this.imgEnemy.getHeight(), 72, this.imgEnemy.getHeight());
                                    g.drawImage(this.imgEnemy, -44, 115 - this.imgEnemy.getHeight(), 20);
                                }
                            default:
                                break;
                        }
                    } else {
                        switch (this.attackMode) {
                            case 1:
                                g.setClip(90, 115 - this.imgEnemy.getHeight(), this.slotRanges[0][1], this.imgEnemy.getHeight());
                                g.drawImage(this.imgEnemy, 90, 115 - this.imgEnemy.getHeight(), 20);
                                break;
                            case 2:
                                if (stage == 1) {
                                    g.setClip(54, 115 - this.imgEnemy.getHeight(), 72, this.imgEnemy.getHeight());
                                    g.drawImage(this.imgEnemy, 17, 115 - this.imgEnemy.getHeight(), 20);
                                } else if (stage == 2) {
                                    g.setClip(70, 115 - this.imgEnemy.getHeight(), 51, this.imgEnemy.getHeight());
                                    g.drawImage(this.imgEnemy, 46, 115 - this.imgEnemy.getHeight(), 20);
                                } else if (stage == 3) {
                                    g.setClip(71, 115 - this.imgEnemy.getHeight(), 55, this.imgEnemy.getHeight());
                                    g.drawImage(this.imgEnemy, -25, 115 - this.imgEnemy.getHeight(), 20);
                                } else if (stage == 4) {
                                    g.setClip(60, 115 - this.imgEnemy.getHeight(), 74, this.imgEnemy.getHeight());
                                    g.drawImage(this.imgEnemy, 18, 115 - this.imgEnemy.getHeight(), 20);
                                }
                            default:
                                break;
                        }

                        switch (this.playerMode) {
                            case 1:
                                g.setClip(this.playerX, this.playerY, this.stageRanges[0][1], 70);
                                g.drawImage(this.imgPlayer, this.playerX - this.stageRanges[0][0], this.playerY, 20);
                                break;
                            case 2:
                                g.setClip(this.playerX, this.playerY, this.stageRanges[2][1], 70);
                                g.drawImage(this.imgPlayer, this.playerX - this.stageRanges[2][0], this.playerY, 20);
                                break;
                            case 3:
                                g.setClip(this.playerX, this.playerY, this.stageRanges[3][1], 70);
                                g.drawImage(this.imgPlayer, this.playerX - this.stageRanges[3][0], this.playerY, 20);
                            default:
                                break;
                        }
                    }
                }

                g.setClip(0, 0, 176, 208);
                g.setColor(0);
                // The bottom panel: a black band, two panels in the stage color and two white chip
                // windows.
                g.fillRect(0, 132, 176, 76);
                g.setColor(stageColors2[stage - 1]);
                g.fillRect(2, 135, 85, 52);
                g.fillRect(89, 135, 85, 52);
                g.setColor(16777215);
                g.fillRect(2, 145, 77, 30);
                g.fillRect(97, 145, 77, 30);
                // bob alternates 0 and 1 with the animTick cycle. Even and odd chips move in
                // opposite directions, and the right queue mirrors the left.
                int bob = this.animTick % 8 < 4 ? 0 : 1;

                for (slot = 0; slot < this.leftSlots.length; ++slot) {
                    switch (slot) {
                        case 0:
                        case 2:
                            // Chips sit 19 pixels apart in 14-pixel clips, and the chip frame is
                            // chosen by value - 1. After a key press slotOffset1 is -2, so the
                            // queue starts 12 pixels left and settles over two paints.
                            g.setClip(4 + slot * 19 + this.slotOffset1 * 6, 148 + bob, 14, 24);
                            g.drawImage(this.imgChips, 4 + slot * 19 + this.slotOffset1 * 6 - 14 * (this.leftSlots[slot] - 1), 148 + bob, 20);
                            break;
                        case 1:
                        case 3:
                            g.setClip(4 + slot * 19 + this.slotOffset1 * 6, 148 - bob, 14, 24);
                            g.drawImage(this.imgChips, 4 + slot * 19 + this.slotOffset1 * 6 - 14 * (this.leftSlots[slot] - 1), 148 - bob, 20);
                    }
                }

                g.setClip(0, 0, 176, 208);
                // Recovery is counted in paints rather than time, so the kick lasts as many frames
                // as paint is called.
                ++this.slotOffset1;
                if (this.slotOffset1 > 0) {
                    this.slotOffset1 = 0;
                }

                for (int rightSlot = 0; rightSlot < this.rightSlots.length; ++rightSlot) {
                    switch (rightSlot) {
                        case 0:
                        case 2:
                            // The enemy queue subtracts its kick, so it jolts right instead of
                            // left.
                            g.setClip(101 + rightSlot * 19 - this.slotOffset2 * 6, 148 - bob, 14, 24);
                            g.drawImage(this.imgChips, 101 + rightSlot * 19 - this.slotOffset2 * 6 - 14 * (this.rightSlots[rightSlot] - 1), 148 - bob, 20);
                            break;
                        case 1:
                        case 3:
                            g.setClip(101 + rightSlot * 19 - this.slotOffset2 * 6, 148 + bob, 14, 24);
                            g.drawImage(this.imgChips, 101 + rightSlot * 19 - this.slotOffset2 * 6 - 14 * (this.rightSlots[rightSlot] - 1), 148 + bob, 20);
                    }
                }

                g.setClip(0, 0, 176, 208);
                ++this.slotOffset2;
                if (this.slotOffset2 > 0) {
                    this.slotOffset2 = 0;
                }

                g.drawImage(this.imgHud[4], 5, 135, 20);
                // Crosses are only shown in state 300, so the pause overlay neither draws them nor
                // uses up their timers.
                if (this.flashTimer != 0 && screenState == 300) {
                    g.drawImage(this.imgCross, 58, 143, 20);
                    --this.flashTimer;
                }

                if (this.redTimer != 0 && screenState == 300) {
                    g.drawImage(this.imgCross, 99, 143, 20);
                    --this.redTimer;
                }

                if (!this.specialActive) {
                    // In reversed mode the top-left number shows missStreak with the alternate label.
                    // Otherwise it shows combo.
                    if (this.reversedMode) {
                        // Numbers use the 14-pixel digit strip, with up to three digits at x 5, 19
                        // and 33. Combo 123 draws 1, 2 and 3 in that order; values of 1000 or more
                        // show only their last three digits.
                        if (this.missStreak >= 100) {
                            // digitOffset1 is subtracted from y, so a kick of -3 drops the number
                            // 3 pixels and it rises back.
                            g.setClip(5, 66 - this.digitOffset1, 14, 20);
                            g.drawImage(this.imgDigits, 5 - this.missStreak / 100 % 10 * 14, 66 - this.digitOffset1, 20);
                            g.setClip(19, 66 - this.digitOffset1, 14, 20);
                            g.drawImage(this.imgDigits, 19 - this.missStreak / 10 % 10 * 14, 66 - this.digitOffset1, 20);
                            g.setClip(33, 66 - this.digitOffset1, 14, 20);
                            g.drawImage(this.imgDigits, 33 - this.missStreak % 10 * 14, 66 - this.digitOffset1, 20);
                        } else if (this.missStreak >= 10) {
                            g.setClip(5, 66 - this.digitOffset1, 14, 20);
                            g.drawImage(this.imgDigits, 5 - this.missStreak / 10 % 10 * 14, 66 - this.digitOffset1, 20);
                            g.setClip(19, 66 - this.digitOffset1, 14, 20);
                            g.drawImage(this.imgDigits, 19 - this.missStreak % 10 * 14, 66 - this.digitOffset1, 20);
                        } else {
                            g.setClip(5, 66 - this.digitOffset1, 14, 20);
                            g.drawImage(this.imgDigits, 5 - this.missStreak % 10 * 14, 66 - this.digitOffset1, 20);
                        }

                        g.setClip(0, 0, 176, 208);
                        g.drawImage(this.imgScoreLabelAlt, 5, 92 - this.digitOffset1, 20);
                    } else {
                        if (this.combo >= 100) {
                            g.setClip(5, 66 - this.digitOffset1, 14, 20);
                            g.drawImage(this.imgDigits, 5 - this.combo / 100 % 10 * 14, 66 - this.digitOffset1, 20);
                            g.setClip(19, 66 - this.digitOffset1, 14, 20);
                            g.drawImage(this.imgDigits, 19 - this.combo / 10 % 10 * 14, 66 - this.digitOffset1, 20);
                            g.setClip(33, 66 - this.digitOffset1, 14, 20);
                            g.drawImage(this.imgDigits, 33 - this.combo % 10 * 14, 66 - this.digitOffset1, 20);
                        } else if (this.combo >= 10) {
                            g.setClip(5, 66 - this.digitOffset1, 14, 20);
                            g.drawImage(this.imgDigits, 5 - this.combo / 10 % 10 * 14, 66 - this.digitOffset1, 20);
                            g.setClip(19, 66 - this.digitOffset1, 14, 20);
                            g.drawImage(this.imgDigits, 19 - this.combo % 10 * 14, 66 - this.digitOffset1, 20);
                        } else {
                            g.setClip(5, 66 - this.digitOffset1, 14, 20);
                            g.drawImage(this.imgDigits, 5 - this.combo % 10 * 14, 66 - this.digitOffset1, 20);
                        }

                        g.setClip(0, 0, 176, 208);
                        g.drawImage(this.imgScoreLabel, 5, 92 - this.digitOffset1, 20);
                    }

                    // The enemy's combo uses the same scheme at x 132, 146 and 160 and recovers
                    // through digitOffset2.
                    if (this.enemyCombo >= 100) {
                        g.setClip(132, 66 - this.digitOffset2, 14, 20);
                        g.drawImage(this.imgDigits, 132 - this.enemyCombo / 100 % 10 * 14, 66 - this.digitOffset2, 20);
                        g.setClip(146, 66 - this.digitOffset2, 14, 20);
                        g.drawImage(this.imgDigits, 146 - this.enemyCombo / 10 % 10 * 14, 66 - this.digitOffset2, 20);
                        g.setClip(160, 66 - this.digitOffset2, 14, 20);
                        g.drawImage(this.imgDigits, 160 - this.enemyCombo % 10 * 14, 66 - this.digitOffset2, 20);
                    } else if (this.enemyCombo >= 10) {
                        g.setClip(132, 66 - this.digitOffset2, 14, 20);
                        g.drawImage(this.imgDigits, 132 - this.enemyCombo / 10 % 10 * 14, 66 - this.digitOffset2, 20);
                        g.setClip(146, 66 - this.digitOffset2, 14, 20);
                        g.drawImage(this.imgDigits, 146 - this.enemyCombo % 10 * 14, 66 - this.digitOffset2, 20);
                    } else {
                        g.setClip(132, 66 - this.digitOffset2, 14, 20);
                        g.drawImage(this.imgDigits, 132 - this.enemyCombo % 10 * 14, 66 - this.digitOffset2, 20);
                    }

                    g.setClip(0, 0, 176, 208);
                    g.drawImage(this.imgScoreLabel, 132, 92 - this.digitOffset2, 20);
                }

                g.setColor(stageColors2[stage - 1]);
                g.fillRect(2, 189, 172, 16);

                long remaining = this.totalScore;

                int digit = 0;

                // Draw the score right to left, one digit at a time
                while (true) {
                    g.setClip(163 - 9 * digit, 191, 9, 12);
                    // Score digits are 9-pixel frames placed from x 163 leftward. A score of 4500
                    // draws 0, 0, 5 and 4 at x 163, 154, 145 and 136. A zero score still draws one
                    // 0, because the test comes after the draw.
                    g.drawImage(this.imgSmallDigits, (int) (163 - 9 * digit - remaining % 10L * 9L), 191, 20);
                    remaining /= 10L;
                    if (remaining == 0L) {
                        g.setClip(0, 0, 176, 208);
                        // The digit and label kicks recover only on this path, which ends state
                        // 300's drawing with a return instead of a break.
                        ++this.digitOffset1;
                        if (this.digitOffset1 > 0) {
                            this.digitOffset1 = 0;
                        }

                        ++this.digitOffset2;
                        if (this.digitOffset2 > 0) {
                            this.digitOffset2 = 0;
                        }

                        return;
                    }

                    ++digit;
                }

            // The player's special: the enemy shows its last frame with a 2-pixel shake.
            case 350:
                this.paintScene(300, g);
                g.setClip(90, 115 - this.imgEnemy.getHeight() + this.animFrame % 2 * 2, this.slotRanges[3][1], this.imgEnemy.getHeight());
                g.drawImage(this.imgEnemy, 90 - this.slotRanges[3][0], 115 - this.imgEnemy.getHeight() + this.animFrame % 2 * 2, 20);
                if (this.slideMode == 1) {
                    g.setClip(76, 58, 40, 35);
                    // While the player advances, the boss image alternates between two 40-pixel
                    // frames, and the player uses frame 5 (offset 217, width 51) at slideX.
                    g.drawImage(this.imgBoss, 76 - this.animFrame % 2 * 40, 58, 20);
                    g.setClip(this.slideX, this.playerY, 51, 70);
                    g.drawImage(this.imgPlayer, this.slideX - 217, this.playerY + this.animFrame % 2 * 1, 20);
                    return;
                }

                if (this.slideMode == 2) {
                    // On the way back the clip at offset 0 with width 40 shows frame 0 of
                    // imgPlayer.
                    g.setClip(this.slideX, this.playerY, 40, 70);
                    g.drawImage(this.imgPlayer, this.slideX, this.playerY, 20);
                }
                break;
            // The enemy's special: the player holds frame 4, while the enemy and the boss shake by
            // one pixel using per-stage clips and positions.
            case 360:
                this.paintScene(300, g);
                g.setClip(this.playerX, this.playerY, this.stageRanges[4][1], 70);
                g.drawImage(this.imgPlayer, this.playerX - this.stageRanges[4][0], this.playerY, 20);
                switch (stage) {
                    case 1:
                        g.setClip(75 + this.animFrame % 2, 115 - this.imgEnemy.getHeight(), 70, this.imgEnemy.getHeight());
                        g.drawImage(this.imgEnemy, 38 + this.animFrame % 2, 115 - this.imgEnemy.getHeight(), 20);
                        g.setClip(62, 40, 41, 35);
                        g.drawImage(this.imgBoss, -18 - this.animFrame % 2 * 41, 40, 20);
                        break;
                    case 2:
                        g.setClip(76 + this.animFrame % 2, 115 - this.imgEnemy.getHeight(), 70, this.imgEnemy.getHeight());
                        g.drawImage(this.imgEnemy, 1 + this.animFrame % 2, 115 - this.imgEnemy.getHeight(), 20);
                        g.setClip(62, 55, 41, 35);
                        g.drawImage(this.imgBoss, -18 - this.animFrame % 2 * 41, 55, 20);
                        break;
                    case 3:
                        g.setClip(80 + this.animFrame % 2, 115 - this.imgEnemy.getHeight(), 68, this.imgEnemy.getHeight());
                        g.drawImage(this.imgEnemy, 43 + this.animFrame % 2, 115 - this.imgEnemy.getHeight(), 20);
                        g.setClip(62, 41, 41, 35);
                        g.drawImage(this.imgBoss, -18 - this.animFrame % 2 * 41, 41, 20);
                        break;
                    case 4:
                        g.setClip(78 + this.animFrame % 2, 115 - this.imgEnemy.getHeight(), 65, this.imgEnemy.getHeight());
                        g.drawImage(this.imgEnemy, 36 + this.animFrame % 2, 115 - this.imgEnemy.getHeight(), 20);
                        g.setClip(62, 55, 41, 35);
                        g.drawImage(this.imgBoss, -18 - this.animFrame % 2 * 41, 55, 20);
                    default:
                }

                break;
            case 380:
                this.paintScene(300, g);
                g.setColor(0);
                // The wipe blacks out everything left of panelX, then extends each row by its
                // waveHeights entry, giving a ragged edge.
                g.fillRect(0, 0, this.panelX, 208);

                for (int line = 0; line < this.waveHeights.length; ++line) {
                    g.drawLine(this.panelX, line + 1, this.panelX + this.waveHeights[line], line + 1);
                }
                break;
            case 381:
                // Labels slide in from the right to x = 10 + offset squared, where offset is
                // max(0, panelX + label), and appear only while offset squared is below 176. At
                // panelX 0, label 0 is at x 10 and label 5 is at 35; from panelX -5 on, all are at
                // 10.
                for (int label = 0; label < 6; ++label) {
                    int offset = this.panelX + label < 0 ? 0 : this.panelX + label;
                    if (offset * offset < 176) {
                        if (label % 2 == 0) {
                            g.setColor(16711680);
                            // Captions are drawn twice, one pixel apart in two colors, as a
                            // shadow; values are drawn once.
                            g.drawString(this.scoreLabels[label], 10 + offset * offset + 1, 10 + 30 * label + 1, 20);
                            g.setColor(16776960);
                            g.drawString(this.scoreLabels[label], 10 + offset * offset, 10 + 30 * label, 20);
                        } else {
                            g.setColor(65280);
                            g.drawString(this.scoreLabels[label], 10 + offset * offset, 10 + 30 * label, 20);
                        }
                    }
                }

                g.setColor(65280);
                g.drawRect(145, 4, 27, 27);
                g.setClip(146, 5, 25, 25);
                // The face frame comes from lastWinFlag: frame 0 after a win and frame 1 after a
                // loss, each followed by the matching character.
                g.drawImage(this.imgIcons[0], 146 - lastWinFlag * 25, 5, 20);
                g.setClip(0, 0, 176, 208);
                g.setColor(65280);
                if (lastWinFlag == 0) {
                    g.drawString("胜", 146, 5 + 30, 20);
                } else if (lastWinFlag == 1) {
                    g.drawString("败", 146, 5 + 30, 20);
                }

                g.setClip(82, 208 - this.imgBomb.getHeight() - 5, 12, 11);
                // The bomb image alternates between two 12-pixel frames with the parity of
                // scrollX.
                g.drawImage(this.imgBomb, 82 - this.scrollX % 2 * 12, 208 - this.imgBomb.getHeight() - 5, 20);
                break;
            default:
        }
    }

    /**
     * Runs on the UI thread. On the game-over and ending screens any key drops their images and
     * sets state 0, so run reloads the title. The key then goes through the rest of the handler,
     * where state 0 matches nothing.
     */
    public final void keyPressed(int keyCode) {
        if (screenState == 930 || screenState == 940) {
            this.imgGameOver = null;
            this.imgIcp = null;
            this.imgEnding = null;
            System.gc();
            stage = 0;
            screenState = 0;
        }

        // -6 and -7 are the soft keys; any other key skips the current intro or result screen
        if (keyCode != -6 && keyCode != -7) {
            // Skipping the credits goes to 202, which increments stage; run had set stage to 0 on
            // entering the credits, so play starts at stage 1.
            if (screenState == 201) {
                screenState = 202;
                this.imgCover = null;
                return;
            }

            if (screenState == 210) {
                // Jumps the typing to its end so the dialogue shows both full lines.
                this.charIndex = this.wordLines[0].length() + this.wordLines[1].length();
                screenState = 220;
                return;
            }

            if (screenState == 220) {
                slideFrame = 9;
                screenState = 250;
                return;
            }

            if (screenState == 381) {
                // Advances the round number shown in the countdown.
                ++this.roundNumber;
                // With two wins, stage 4 leads to the ending screen; otherwise state 202 loads the
                // next stage and resets the match.
                if (this.winCount == 2) {
                    if (stage == 4) {
                        screenState = 940;
                        this.releaseImages();
                        this.imgEnding = GameUtils.loadImage("ed");
                        this.repaint();
                        return;
                    }

                    screenState = 202;
                    return;
                }

                // With two losses the match is over: fight images are released and the game-over
                // images loaded.
                if (this.loseCount == 2) {
                    screenState = 930;
                    this.releaseImages();
                    this.imgGameOver = GameUtils.loadImage("gv");
                    this.imgIcp = GameUtils.loadImage("icp");
                    this.repaint();
                    return;
                }

                // Neither side has two wins yet: mode 2 resets health and queues but keeps the
                // win, loss and round counts, and the countdown runs again.
                this.resetGame(stage, 2);
                screenState = 250;
            }
        }

        switch (keyCode) {
            case -7:
                // The back key returns from help or scores to the menu. In any play state from 201
                // to 899 except 202 it opens the pause panel with a zero-height opening.
                if (screenState == 110 || screenState == 120) {
                    screenState = 100;
                    break;
                }

                if (screenState > 200 && screenState < 900 && screenState != 202) {
                    previousState = screenState;
                    this.menuSelection = 0;
                    this.panelWidth = 0;
                    screenState = 901;
                }
                break;
            case -6:
            case -5:
                switch (screenState) {
                    case 100:
                        // Entry 0 swaps the menu image for the pause panel's and starts the
                        // credits; entry 2 reads the saved scores first.
                        if (this.menuSelection == 0) {
                            this.loadPauseImages();
                            screenState = 200;
                        } else if (this.menuSelection == 1) {
                            GameUtils.helpFirstLine = 0;
                            screenState = 110;
                        } else if (this.menuSelection == 2) {
                            this.highScores = GameUtils.loadScores();
                            screenState = 120;
                        } else if (this.menuSelection == 3) {
                            exitRequested = true;
                        }
                        break;
                    case 900:
                        // Pause entry 0 resumes the stored screen. Entry 1 frees the game images
                        // and returns to state 0, which reloads the title images released here.
                        if (this.menuSelection == 0) {
                            screenState = previousState;
                        } else if (this.menuSelection == 1) {
                            this.releaseImages();
                            stage = 0;
                            screenState = 0;
                        }
                }
                break;
            case -2:
                // -2 moves the selection forward and -1 moves it back, wrapping within four title
                // rows or two pause rows. In help they page by 7 lines, kept within 0 and
                // helpTexts.length - 7.
                if (screenState == 100) {
                    ++this.menuSelection;
                    if (this.menuSelection == 4) {
                        this.menuSelection = 0;
                    }
                } else if (screenState == 110) {
                    GameUtils.helpFirstLine += 7;
                    if (GameUtils.helpFirstLine > GameUtils.helpTexts.length - 7) {
                        GameUtils.helpFirstLine = GameUtils.helpTexts.length - 7;
                    }
                } else if (screenState == 900) {
                    ++this.menuSelection;
                    if (this.menuSelection == 2) {
                        this.menuSelection = 0;
                    }
                }
                break;
            case -1:
                if (screenState == 100) {
                    --this.menuSelection;
                    if (this.menuSelection < 0) {
                        this.menuSelection = 3;
                    }
                } else if (screenState == 110) {
                    GameUtils.helpFirstLine -= 7;
                    if (GameUtils.helpFirstLine < 0) {
                        GameUtils.helpFirstLine = 0;
                    }
                } else if (screenState == 900) {
                    --this.menuSelection;
                    if (this.menuSelection < 0) {
                        this.menuSelection = 1;
                    }
                }
                break;
            case KEY_NUM1:
                // Keys 1 and 2 are judged alike. The bottom chip, leftSlots[3], must
                // match the key. The queue then moves down one place and a new chip enters at
                // index 0.
                if (screenState == 300) {
                    // Restarts the one-second timer after which run puts the pose back to rest.
                    this.startTime = System.currentTimeMillis();
                    this.playerMode = 2;
                    if (this.leftSlots[3] == 1) {
                        this.scoreHit();
                    } else {
                        this.scoreMiss();
                    }

                    this.leftSlots[3] = this.leftSlots[2];
                    this.leftSlots[2] = this.leftSlots[1];
                    this.leftSlots[1] = this.leftSlots[0];
                    this.leftSlots[0] = GameUtils.randomRange(2);
                    // Sets the kick values that make the queue jolt and the combo digits drop for
                    // a few paints.
                    this.slotOffset1 = -2;
                    this.digitOffset1 = -3;
                }
                break;
            case KEY_NUM2:
                if (screenState == 300) {
                    this.startTime = System.currentTimeMillis();
                    this.playerMode = 2;
                    if (this.leftSlots[3] == 2) {
                        this.scoreHit();
                    } else {
                        this.scoreMiss();
                    }

                    this.leftSlots[3] = this.leftSlots[2];
                    this.leftSlots[2] = this.leftSlots[1];
                    this.leftSlots[1] = this.leftSlots[0];
                    this.leftSlots[0] = GameUtils.randomRange(2);
                    this.slotOffset1 = -2;
                    this.digitOffset1 = -3;
                }
                break;
            case KEY_NUM3:
                // Key 3 spends the bonus gauge on a special attack. At 100 it spends
                // everything for level 3; at least 60 costs 60 for level 2; at least 30 costs 30
                // for level 1. For example, 75 gives level 2 and leaves 15. Below 30 nothing
                // happens.
                if (screenState == 300) {
                    if (this.bonusGauge == 100) {
                        this.specialLevel = 3;
                        this.bonusGauge = 0;
                        this.specialActive = true;
                    } else if (this.bonusGauge >= 60) {
                        this.specialLevel = 2;
                        this.bonusGauge -= 60;
                        this.specialActive = true;
                    } else if (this.bonusGauge >= 30) {
                        this.specialLevel = 1;
                        this.bonusGauge -= 30;
                        this.specialActive = true;
                    } else {
                        this.specialActive = false;
                    }

                    if (this.specialActive) {
                        // The slide starts from the player's current x; state 350 then moves it
                        // every 200 ms.
                        this.slideMode = 1;
                        this.frameCount = 0;
                        this.slideX = this.playerX;
                        screenState = 350;
                    }
                }
                break;
            default:
                break;
        }

        // Repaints after every key, including keys no state handles.
        this.repaint();
    }

    /**
     * Plays the splash sequence as straight-line code with fixed sleeps, then loops over
     * screenState until exitRequested is set. Each pass handles one step of the current state, so
     * a key press that changes screenState takes effect on the next pass.
     */
    public final void run() {
        screenState = 0;
        this.animTick = 0;
        this.loadSplashImages();
        screenState = 10;
        this.introStep = 0;
        // 11 steps at 100 ms reveal the splash row, followed by the logo for 800 ms.
        while (this.introStep < 11) {
            this.repaint();

            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }

            ++this.introStep;
        }
        screenState = 50;
        this.repaint();

        try {
            Thread.sleep(800L);
        } catch (Exception e) {
        }

        this.swingAngle = 90;
        screenState = 60;

        // 90 down to 0 in steps of 5: 19 frames of 50 ms to close the sectors over the logo.
        while (this.swingAngle >= 0) {
            this.repaint();

            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }

            this.swingAngle -= 5;
        }

        this.swingAngle = 0;
        screenState = 65;

        // 0 up to 90 in steps of 5 opens the sectors on the cover image, which is then held for a
        // second.
        while (this.swingAngle <= 90) {
            this.repaint();

            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }

            this.swingAngle += 5;
        }

        try {
            Thread.sleep(1000L);
        } catch (Exception e) {
        }

        // Random edge heights; the stage 1 setup replaces this array with one entry per screen
        // row.
        this.waveHeights = new int[176];

        for (int i = 0; i < this.waveHeights.length; ++i) {
            this.waveHeights[i] = GameUtils.randomRange(30);
        }

        this.swingAngle = 0;
        screenState = 70;

        // swingAngle climbs 0, 6, ..., 144 while the ellipse closes over the cover.
        while (this.swingAngle <= 145) {
            this.repaint();

            try {
                Thread.sleep(40L);
            } catch (Exception e) {
            }

            this.swingAngle += 6;
        }

        // The splash images are dropped before the title images load, so both sets are never held
        // at once.
        this.unloadSplashImages();
        this.loadTitleImages();
        this.swingAngle = 14;
        screenState = 80;

        // Pre-decrement, so the rows slide in over swingAngle values 13 down to 0.
        while (--this.swingAngle >= 0) {
            this.repaint();

            try {
                Thread.sleep(40L);
            } catch (Exception e) {
            }

        }

        screenState = 0;
        exitRequested = false;

        while (!exitRequested) {
            switch (screenState) {
                case 0:
                    // State 0 always reloads the title images, because releaseImages drops them
                    // when a game is quit.
                    this.loadTitleImages();
                    this.menuSelection = 0;
                    screenState = 100;
                    break;
                case 100:
                case 110:
                case 120:
                case 900:
                    // The menu slider moves 3 pixels every 50 ms and wraps to 0 once it passes
                    // 176.
                    this.scrollX += 3;
                    if (this.scrollX > 176) {
                        this.scrollX = 0;
                    }

                    try {
                        Thread.sleep(50L);
                    } catch (Exception e) {
                    }

                    this.repaint();
                    break;
                case 200:
                    // Credits start at the bottom edge and rise 2 pixels every 50 ms. They stop
                    // once creditsY is no longer above minus the line count times fontHeight: with
                    // 10 lines and a 16-pixel font, at -160, after 184 steps.
                    GameUtils.creditsY = this.screenHeight;
                    this.imgCover = GameUtils.loadImage("cv");
                    screenState = 201;
                    break;
                case 201:
                    GameUtils.creditsY -= 2;
                    if (GameUtils.creditsY > -GameUtils.introTexts.length * fontHeight) {
                        try {
                            Thread.sleep(50L);
                        } catch (Exception e) {
                        }

                        this.repaint();
                        break;
                    }

                    stage = 0;
                    screenState = 202;
                    this.imgCover = null;
                    break;
                case 202:
                    // Repaints the loading text before the slow image loads that follow.
                    this.repaint();
                    ++stage;
                    // Mode 1 is used for every stage, so each stage starts a fresh match.
                    // totalScore is kept after stage 1.
                    this.resetGame(stage, 1);
                    // Shared fight images load only when stage is 1. Later stages keep them, and
                    // only the icon, enemy and frame table change.
                    if (stage == 1) {
                        this.imgLeftObjs = null;
                        this.imgRightObjs = null;
                        System.gc();
                        this.imgLeftObjs = new Image[3];
                        this.imgRightObjs = new Image[5];

                        try {
                            this.imgLeftObjs[0] = GameUtils.loadImage("h1");
                            this.imgLeftObjs[1] = GameUtils.loadImage("h2");
                            this.imgLeftObjs[2] = GameUtils.loadImage("h3");
                            this.imgRightObjs[0] = GameUtils.loadImage("b1");
                            this.imgRightObjs[1] = GameUtils.loadImage("b2");
                            this.imgRightObjs[2] = GameUtils.loadImage("s1");
                            this.imgRightObjs[3] = GameUtils.loadImage("w1");
                            this.imgRightObjs[4] = GameUtils.loadImage("g1");
                        } catch (Exception e) {
                            // A failed scenery load is printed, and setup continues with the other
                            // images.
                            System.out.println("eee: " + e);
                        }

                        this.imgScoreLabel = GameUtils.loadImage("ht");
                        this.imgScoreLabelAlt = GameUtils.loadImage("htV");
                        this.imgDigits = GameUtils.loadImage("hn");
                        this.imgSmallDigits = GameUtils.loadImage("sc");
                        this.imgChips = GameUtils.loadImage("12");
                        this.imgHud = new Image[5];
                        this.imgHud[0] = GameUtils.loadImage("l1");
                        this.imgHud[1] = GameUtils.loadImage("l2");
                        this.imgHud[2] = GameUtils.loadImage("l3");
                        this.imgHud[3] = GameUtils.loadImage("l4");
                        this.imgHud[4] = GameUtils.loadImage("dg");
                        this.imgBarrier = GameUtils.loadImage("hrt");
                        this.imgTimer = GameUtils.loadImage("t");
                        this.imgIcons = new Image[2];
                        this.imgIcons[0] = GameUtils.loadImage("icp");
                        this.imgBoss = GameUtils.loadImage("bo");
                        this.imgCross = GameUtils.loadImage("x");
                        this.imgStar = GameUtils.loadImage("st");
                        this.imgRed = GameUtils.loadImage("rd");
                        this.imgBomb = GameUtils.loadImage("bt");
                        // One random edge width per screen row for the results wipe.
                        this.waveHeights = new int[208];
                        for (int i = 0; i < this.waveHeights.length; ++i) {
                            this.waveHeights[i] = GameUtils.randomRange(40);
                        }

                        this.imgPlayer = GameUtils.loadImage("pl");
                        // The six player frames lie end to end: each offset is the previous offset
                        // plus its width, 0 + 40 = 40, 40 + 44 = 84, up to 175 + 42 = 217.
                        this.stageRanges = new int[6][2];
                        this.stageRanges[0][0] = 0;
                        this.stageRanges[1][0] = 40;
                        this.stageRanges[2][0] = 84;
                        this.stageRanges[3][0] = 142;
                        this.stageRanges[4][0] = 175;
                        this.stageRanges[5][0] = 217;
                        this.stageRanges[0][1] = 40;
                        this.stageRanges[1][1] = 44;
                        this.stageRanges[2][1] = 58;
                        this.stageRanges[3][1] = 33;
                        this.stageRanges[4][1] = 42;
                        this.stageRanges[5][1] = 51;
                    }

                    // Each slot is cleared before its reload so the previous stage's image can be
                    // collected first; the resource name ends with the stage number.
                    this.imgIcons[1] = null;
                    this.imgIcons[1] = GameUtils.loadImage("ice" + stage);
                    this.imgEnemy = null;
                    this.imgEnemy = GameUtils.loadImage("e" + stage);
                    this.slotRanges = null;
                    this.slotRanges = new int[4][2];
                    // Enemy frames are also contiguous: at stage 1 the offsets are 0, 37, 37 + 72
                    // = 109 and 109 + 68 = 177.
                    switch (stage) {
                        case 1:
                            this.slotRanges[0][0] = 0;
                            this.slotRanges[1][0] = 37;
                            this.slotRanges[2][0] = 109;
                            this.slotRanges[3][0] = 177;
                            this.slotRanges[0][1] = 37;
                            this.slotRanges[1][1] = 72;
                            this.slotRanges[2][1] = 68;
                            this.slotRanges[3][1] = 47;
                            break;
                        case 2:
                            this.slotRanges[0][0] = 0;
                            this.slotRanges[1][0] = 24;
                            this.slotRanges[2][0] = 75;
                            this.slotRanges[3][0] = 138;
                            this.slotRanges[0][1] = 24;
                            this.slotRanges[1][1] = 51;
                            this.slotRanges[2][1] = 63;
                            this.slotRanges[3][1] = 46;
                            break;
                        case 3:
                            this.slotRanges[0][0] = 0;
                            this.slotRanges[1][0] = 37;
                            this.slotRanges[2][0] = 96;
                            this.slotRanges[3][0] = 151;
                            this.slotRanges[0][1] = 37;
                            this.slotRanges[1][1] = 59;
                            this.slotRanges[2][1] = 55;
                            this.slotRanges[3][1] = 48;
                            break;
                        case 4:
                            this.slotRanges[0][0] = 0;
                            this.slotRanges[1][0] = 42;
                            this.slotRanges[2][0] = 116;
                            this.slotRanges[3][0] = 188;
                            this.slotRanges[0][1] = 42;
                            this.slotRanges[1][1] = 74;
                            this.slotRanges[2][1] = 72;
                            this.slotRanges[3][1] = 36;
                    }

                    this.wordLines = new String[2];
                    // randomRange(n) - 1 is used as an array index, choosing one taunt for each
                    // side.
                    this.wordLines[0] = GameUtils.playerTaunts[GameUtils.randomRange(GameUtils.playerTaunts.length) - 1];
                    this.wordLines[1] = GameUtils.enemyTaunts[GameUtils.randomRange(GameUtils.enemyTaunts.length) - 1];
                    screenState = 210;
                    this.charIndex = 0;
                    break;
                case 210:
                    // One more character every 150 ms. Past the combined length the count is
                    // clamped and the dialogue moves to state 220.
                    ++this.charIndex;
                    if (this.charIndex > this.wordLines[0].length() + this.wordLines[1].length()) {
                        this.charIndex = this.wordLines[0].length() + this.wordLines[1].length();
                        screenState = 220;
                    }

                    try {
                        Thread.sleep(150L);
                    } catch (Exception e) {
                    }

                    this.repaint();
                    break;
                case 220:
                    // Holds the full dialogue for a second, then resets the countdown pieces to
                    // their start positions.
                    try {
                        Thread.sleep(1000L);
                    } catch (Exception e) {
                    }

                    this.repaint();
                    slideFrame = 9;
                    slideLeftX = 44;
                    slideRightX = 99;
                    slideCenterX = 81;
                    screenState = 250;
                    // falls through to start the round countdown
                case 250:
                    // The round digit and halves converge over 9 frames of 50 ms. Once slideFrame
                    // passes 0 the result is held for 700 ms, then the star phase begins.
                    --slideFrame;
                    if (slideFrame < 0) {
                        try {
                            Thread.sleep(700L);
                        } catch (Exception e) {
                        }

                        slideFrame = 9;
                        screenState = 260;
                    } else {
                        try {
                            Thread.sleep(50L);
                        } catch (Exception e) {
                        }

                        this.repaint();
                    }
                    break;
                case 260:
                    // The stars meet at frame 0, where they pause 500 ms, and part by -8. Then the
                    // fight starts, with slideFrame back at 9.
                    --slideFrame;
                    if (slideFrame < -8) {
                        slideFrame = 9;
                        screenState = 300;
                    } else {
                        try {
                            Thread.sleep(50L);
                            this.repaint();
                            if (slideFrame == 0) {
                                Thread.sleep(500L);
                            }
                        } catch (Exception e) {
                        }
                    }
                    break;
                case 300:
                    // A second after the last key, the pose returns to 1, or to 3 once the enemy
                    // has acted. Pose 3 is left alone here, so only a key press clears it.
                    if (System.currentTimeMillis() - this.startTime > 1000L && this.playerMode != 3) {
                        if (this.attackMode == 2) {
                            this.playerMode = 3;
                        } else {
                            this.playerMode = 1;
                        }
                    }

                    // The animation tick wraps at 8, so sprite frames swap every 200 ms.
                    ++this.animTick;
                    if (this.animTick == 8) {
                        this.animTick = 0;
                    }

                    --this.enemyTimer;
                    if (this.enemyTimer == 0) {
                        // The next delay is randomRange(4) + (6 - stage) ticks, shorter at later
                        // stages. rollPercent gets 65 at stage 1 and 95 at stage 4.
                        this.enemyTimer = GameUtils.randomRange(4) + (6 - stage);
                        if (GameUtils.rollPercent(55 + stage * 10)) {
                            ++this.enemyCombo;
                            // Every fifth enemy hit adds 5 to gauge2, and the same tiers as key 3
                            // are checked at once. A resulting special moves to state 360.
                            if (this.enemyCombo > 0 && this.enemyCombo % 5 == 0) {
                                this.gauge2 += 5;
                                if (this.gauge2 > 100) {
                                    this.gauge2 = 100;
                                }

                                if (this.gauge2 == 100) {
                                    this.specialLevel = 3;
                                    this.gauge2 = 0;
                                    this.specialActive = true;
                                } else if (this.gauge2 >= 60) {
                                    this.specialLevel = 2;
                                    this.gauge2 -= 60;
                                    this.specialActive = true;
                                } else if (this.gauge2 >= 30) {
                                    this.specialLevel = 1;
                                    this.gauge2 -= 30;
                                    this.specialActive = true;
                                } else {
                                    this.specialActive = false;
                                }

                                if (this.specialActive) {
                                    this.frameCount = 0;
                                    screenState = 360;
                                }
                            }

                            // A successful enemy action pushes the player back. A failure shows
                            // the right cross for two paints, breaks the enemy's combo and pushes
                            // the enemy back instead.
                            this.pushPlayerBack();
                        } else {
                            this.redTimer = 2;
                            this.enemyCombo = 0;
                            this.pushEnemyBack();
                        }

                        // The enemy queue advances the opposite way: index 0 leaves and a new chip
                        // enters at index 3.
                        this.rightSlots[0] = this.rightSlots[1];
                        this.rightSlots[1] = this.rightSlots[2];
                        this.rightSlots[2] = this.rightSlots[3];
                        this.rightSlots[3] = GameUtils.randomRange(2);
                        this.slotOffset2 = -2;
                        this.digitOffset2 = -3;
                        this.attackMode = 2;
                    }

                    try {
                        Thread.sleep(50L);
                        this.repaint();
                    } catch (Exception e) {
                    }
                    break;
                case 350:
                    // Player attack. Every 200 ms the sprite moves 8 pixels and the enemy is
                    // pushed back. Level 1 ends after 18 ticks; the others end when
                    // pushEnemyBack wraps and sets slideMode 2.
                    if (this.slideMode == 1) {
                        ++this.animFrame;
                        if (this.animFrame > 7) {
                            this.animFrame = 0;
                        }

                        // The sprite moves left 8 pixels per 200 ms tick, and each tick pushes the
                        // enemy once.
                        this.slideX -= 8;
                        this.pushEnemyBack();
                        ++this.frameCount;
                        if (this.frameCount >= 18 && this.specialLevel == 1) {
                            this.slideMode = 2;
                        }

                        try {
                            Thread.sleep(200L);
                            this.repaint();
                        } catch (Exception e) {
                        }
                    } else if (this.slideMode == 2) {
                        // The return runs faster, 8 pixels per 50 ms, and the fight resumes once
                        // the sprite reaches playerX.
                        this.slideX += 8;
                        if (this.slideX >= this.playerX) {
                            this.specialActive = false;
                            screenState = 300;
                        }

                        try {
                            Thread.sleep(50L);
                            this.repaint();
                        } catch (Exception e) {
                        }
                    }
                    break;
                case 360:
                    ++this.animFrame;
                    if (this.animFrame > 7) {
                        this.animFrame = 0;
                    }

                    // Enemy attack, pushing every 200 ms. Level 1 ends after 18 ticks, and any
                    // wrap in pushPlayerBack ends levels 1 and 2. Level 3 costs 40 health per
                    // wrap until health runs out.
                    this.pushPlayerBack();
                    ++this.frameCount;
                    if (this.frameCount >= 18 && this.specialLevel == 1) {
                        this.specialActive = false;
                        screenState = 300;
                    }

                    try {
                        Thread.sleep(200L);
                        this.repaint();
                    } catch (Exception e) {
                    }
                    break;
                case 380:
                    // The wipe crosses the screen at 10 pixels per 50 ms. After 18 steps it
                    // reaches 176 and the labels start with panelX at 14.
                    this.panelX += 10;

                    try {
                        Thread.sleep(50L);
                        this.repaint();
                    } catch (Exception e) {
                    }

                    if (this.panelX >= 176) {
                        this.panelX = 14;
                        screenState = 381;
                    }
                    break;
                case 381:
                    // panelX keeps falling with no lower bound; the labels rest at x 10 from -5
                    // on, and a key press moves on to the next round.
                    --this.panelX;

                    try {
                        Thread.sleep(50L);
                        this.repaint();
                    } catch (Exception e) {
                    }

                    ++this.scrollX;
                    if (this.scrollX > 9) {
                        this.scrollX = 0;
                    }
                    break;
                case 901:
                    // The panel opens 10 pixels per 50 ms and the pause menu starts after 8 steps
                    // at 80.
                    this.panelWidth += 10;
                    if (this.panelWidth >= 80) {
                        this.panelWidth = 80;
                        screenState = 900;
                    }

                    try {
                        Thread.sleep(50L);
                        this.repaint();
                    } catch (Exception e) {
                    }
            }
        }

        // Reached only when exitRequested ends the loop.
        this.quitApp(0);
    }

    // mode 1 starts a fresh match, mode 2 continues with the next round
    private void resetGame(int stageNumber, int mode) {
        // Always resets both sides' health, gauges, combos, poses, queues and layer offsets. The
        // parallax returns to -88, the midpoint between the two wrap points.
        this.health = 100;
        this.bonusGauge = 0;
        this.combo = 0;
        this.missStreak = 0;
        this.playerMode = 1;
        this.playerX = 48;
        this.playerY = 46;
        this.flashTimer = 0;
        // The score is zeroed only for a fresh match at stage 1, so it accumulates across rounds
        // and stages.
        if (stageNumber == 1 && mode == 1) {
            this.totalScore = 0L;
        }

        this.bestCombo = 0;
        this.roundScore = 0;
        this.reversedMode = false;
        this.health2 = 100;
        this.gauge2 = 0;
        this.enemyCombo = 0;
        this.attackMode = 1;
        this.enemyTimer = GameUtils.randomRange(4) + 5;
        this.redTimer = 0;
        // Only a fresh match clears the win and loss counts and restarts the round digit at 1.
        if (mode == 1) {
            this.winCount = 0;
            this.loseCount = 0;
            this.roundNumber = 1;
        }

        this.randomizeSlots();
        this.farLayerOffset = -88;
        this.midLayerOffset = -88;
        this.nearLayerOffset = -88;
        this.specialActive = false;
    }

    /**
     * Moves the scene toward the player's side. The near layer climbs 8 per push: from -88 it
     * reaches -40 after 6 pushes and passes 0 after 12. It then snaps back to -40, with the other
     * layers at their captured positions, and 6 more pushes reach the next wrap.
     */
    private synchronized void pushPlayerBack() {
        this.farLayerOffset += 3;
        this.midLayerOffset += 5;
        this.nearLayerOffset += 8;
        if (this.nearLayerOffset >= -40 && this.farForwardAnchor == -1) {
            this.farForwardAnchor = this.farLayerOffset;
            this.midForwardAnchor = this.midLayerOffset;
        }

        if (this.nearLayerOffset > 0) {
            this.nearLayerOffset = -40;
            this.farLayerOffset = this.farForwardAnchor;
            this.midLayerOffset = this.midForwardAnchor;
            this.playerMode = 3;
            // Each wrap costs 20 health, so a full bar lasts 5 wraps.
            this.health -= 20;
            // Lost round: the best combo takes the larger of combo and missStreak, the result
            // labels and saved score are updated, and after one second the results wipe begins.
            // The sleep runs on the calling thread, which is the key thread when reached from
            // scoreMiss.
            if (this.health <= 0) {
                ++this.loseCount;
                lastWinFlag = 1;
                this.panelX = 0;
                if (this.combo > this.bestCombo) {
                    this.bestCombo = this.combo;
                }

                if (this.missStreak > this.bestCombo) {
                    this.bestCombo = this.missStreak;
                }

                this.scoreLabels[1] = "  " + this.roundScore;
                this.scoreLabels[3] = "  " + this.bestCombo;
                this.scoreLabels[5] = "  " + this.totalScore;
                GameUtils.saveScore(this.totalScore);
                this.repaint();

                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                }

                screenState = 380;
                return;
            }

            // During the enemy's special, level 3 costs another 20 on each wrap. Levels 1 and 2
            // end the attack here.
            if (this.specialActive) {
                if (this.specialLevel == 3) {
                    this.health -= 20;
                    if (this.health <= 0) {
                        ++this.loseCount;
                        lastWinFlag = 1;
                        this.panelX = 0;
                        if (this.combo > this.bestCombo) {
                            this.bestCombo = this.combo;
                        }

                        if (this.missStreak > this.bestCombo) {
                            this.bestCombo = this.missStreak;
                        }

                        this.scoreLabels[1] = "  " + this.roundScore;
                        this.scoreLabels[3] = "  " + this.bestCombo;
                        this.scoreLabels[5] = "  " + this.totalScore;
                        GameUtils.saveScore(this.totalScore);
                        this.repaint();

                        try {
                            Thread.sleep(1000L);
                        } catch (Exception e) {
                        }

                        screenState = 380;
                        return;
                    }
                } else {
                    this.specialActive = false;
                    screenState = 300;
                }
            }
        }

    }

    /**
     * Mirror of pushPlayerBack for the enemy side. The near layer reaches -136 after 6 pushes and
     * passes -176 after 12; it then snaps to -136 and the enemy loses 20 health.
     */
    private synchronized void pushEnemyBack() {
        // Pushes the scene toward the enemy's side, 3, 5 and 8 pixels per layer, and keeps the
        // anchors captured at the -136 threshold.
        this.farLayerOffset -= 3;
        this.midLayerOffset -= 5;
        this.nearLayerOffset -= 8;
        if (this.nearLayerOffset <= -136 && this.farBackAnchor == -1) {
            this.farBackAnchor = this.farLayerOffset;
            this.midBackAnchor = this.midLayerOffset;
        }

        if (this.nearLayerOffset < -176) {
            this.nearLayerOffset = -136;
            this.farLayerOffset = this.farBackAnchor;
            this.midLayerOffset = this.midBackAnchor;
            this.health2 -= 20;
            if (this.health2 <= 0) {
                // Round won. Only combo is considered for the best-combo label.
                ++this.winCount;
                lastWinFlag = 0;
                this.panelX = 0;
                if (this.combo > this.bestCombo) {
                    this.bestCombo = this.combo;
                }

                this.scoreLabels[1] = "  " + this.roundScore;
                this.scoreLabels[3] = "  " + this.bestCombo;
                this.scoreLabels[5] = "  " + this.totalScore;
                GameUtils.saveScore(this.totalScore);
                this.repaint();

                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                }

                screenState = 380;
                return;
            }

            // When health2 runs out here the method does not return, so slideMode is still set to
            // 2 below.
            if (this.specialActive) {
                if (this.specialLevel == 3) {
                    this.health2 -= 20;
                    if (this.health2 <= 0) {
                        ++this.winCount;
                        lastWinFlag = 0;
                        this.panelX = 0;
                        if (this.combo > this.bestCombo) {
                            this.bestCombo = this.combo;
                        }

                        this.scoreLabels[1] = "  " + this.roundScore;
                        this.scoreLabels[3] = "  " + this.bestCombo;
                        this.scoreLabels[5] = "  " + this.totalScore;
                        GameUtils.saveScore(this.totalScore);
                        this.repaint();

                        try {
                            Thread.sleep(1000L);
                        } catch (Exception e) {
                        }

                        screenState = 380;
                    }
                }

                // Any wrap during the player's special ends its slide, whatever the level.
                this.slideMode = 2;
            }
        }

    }

    /**
     * Each hit raises combo, and every tenth hit adds 5 to bonusGauge, capped at 100. The first
     * nine hits score 100 each; from the tenth on a hit scores combo squared times 100, so combo
     * 10 gives 10,000 and combo 12 gives 14,400.
     */
    private synchronized void scoreHit() {
        ++this.combo;
        if (this.combo > 0 && this.combo % 10 == 0) {
            this.bonusGauge += 5;
            if (this.bonusGauge > 100) {
                this.bonusGauge = 100;
            }
        }

        if (this.combo < 10) {
            this.totalScore += 100L;
            this.roundScore += 100;
        } else {
            this.totalScore += this.combo * this.combo * 100;
            this.roundScore += this.combo * this.combo * 100;
        }

        // A hit ends reversed mode and resets the miss streak.
        this.reversedMode = false;
        // The miss streak counts toward the best combo before it is cleared.
        if (this.missStreak > this.bestCombo) {
            this.bestCombo = this.missStreak;
        }

        this.missStreak = 0;
        // Every hit pushes the enemy one step.
        this.pushEnemyBack();
    }

    /**
     * Wrong key: breaks the combo. Outside reversed mode, each miss lets the enemy push twice,
     * and the fifth consecutive miss switches to reversed mode. In it, misses score like hits and
     * every 10th restores 20 health; health that would pass 100 becomes 10 bonus gauge instead.
     */
    private synchronized void scoreMiss() {
        this.flashTimer = 2;
        if (this.combo > this.bestCombo) {
            this.bestCombo = this.combo;
        }

        this.combo = 0;
        if (!this.reversedMode) {
            ++this.missStreak;
            // missStreak is cleared on entering reversed mode, so the reversed count starts from
            // zero.
            if (this.missStreak == 5) {
                this.missStreak = 0;
                this.reversedMode = true;
            }

            // Two pushes move the near layer 16 pixels toward the player per miss.
            this.pushPlayerBack();
            this.pushPlayerBack();
        } else {
            ++this.missStreak;
            // On every tenth reversed miss, health 90 becomes 110 and is capped at 100, and the
            // overflow adds 10 to bonusGauge.
            if (this.missStreak > 0 && this.missStreak % 10 == 0) {
                this.health += 20;
                if (this.health > 100) {
                    this.health = 100;
                    this.bonusGauge += 10;
                    if (this.bonusGauge > 100) {
                        this.bonusGauge = 100;
                    }
                }
            }

            if (this.missStreak < 10) {
                this.totalScore += 100L;
                this.roundScore += 100;
            } else {
                // From the tenth reversed miss on, misses score missStreak squared times 100, like
                // hits.
                this.totalScore += this.missStreak * this.missStreak * 100;
                this.roundScore += this.missStreak * this.missStreak * 100;
            }

            this.pushEnemyBack();
        }

    }

    /**
     * Drops the fight images and the menu images. State 0 reloads the menu images, and state 202
     * loads the fight images again at stage 1.
     */
    public final void releaseImages() {
        this.imgPlayer = null;
        this.imgEnemy = null;
        this.imgScoreLabel = null;
        this.imgScoreLabelAlt = null;
        this.imgDigits = null;
        this.imgSmallDigits = null;
        this.imgChips = null;
        this.imgHud = null;
        this.imgBarrier = null;
        this.imgTimer = null;
        this.imgIcons = null;
        this.imgBoss = null;
        this.imgCross = null;
        this.imgStar = null;
        this.imgRed = null;
        this.imgBomb = null;
        this.imgMenuBg = null;
        this.imgSlider = null;
        System.gc();
    }

    /**
     * Loads the images the splash states draw; unloadSplashImages drops them once the splash ends.
     */
    private void loadSplashImages() {
        this.imgMountain = GameUtils.loadImage("mtn");
        this.imgLogo = GameUtils.loadImage("lg");
        this.imgBox = GameUtils.loadImage("bx");
        this.imgCover = GameUtils.loadImage("cv");
    }

    private void unloadSplashImages() {
        this.imgMountain = null;
        this.imgLogo = null;
        this.imgBox = null;
        this.imgCover = null;
        System.gc();
    }

    /**
     * Loads the title menu labels and slider; a failed load is ignored and the previous fields
     * stay cleared.
     */
    private void loadTitleImages() {
        try {
            this.imgMenuBg = null;
            this.imgMenuBg = GameUtils.loadImage("mn");
            this.imgSlider = GameUtils.loadImage("sl");
        } catch (Exception e) {
        }

    }

    /**
     * Entering play replaces the title labels with the pause panel's labels and its edge pieces,
     * which states 900 and 901 draw.
     */
    private void loadPauseImages() {
        this.imgMenuBg = null;
        this.imgMenuBg = GameUtils.loadImage("mn2");
        this.imgTitle1 = GameUtils.loadImage("t1");
        this.imgTitle2 = GameUtils.loadImage("t2");
        System.gc();
    }

    /**
     * Ends the MIDlet through notifyDestroyed.
     */
    public final void quitApp(int code) {
        this.app.notifyDestroyed();
    }

    /**
     * Empty, so hiding the canvas does not pause the game thread's loop.
     */
    public final void showNotify() {
    }

    public final void hideNotify() {
    }

    /**
     * Empty: only key presses drive the game.
     */
    public final void keyReleased(int keyCode) {
    }
}
