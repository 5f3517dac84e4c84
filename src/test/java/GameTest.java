/*
 * Tests the game end to end: one MicroEmulator Headless instance runs the MIDlet for the whole
 * class, and each test first returns the shared canvas to the menu. Keys are delivered one at a
 * time on the display's event thread, and each waits for its handler. States the game thread
 * changes on its own are awaited by polling with a timeout. Everything printed is recorded, and
 * any exception or error text fails the test that printed it. Screen states are plain numbers,
 * such as 100 for the menu and 300 for play.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GAMEMIDlet in MicroEmulator's Headless host and drives its GameCanvas as the phone does:
 * key presses go through the display's event queue, then the public state is read.
 */
public class GameTest {
    /**
     * Key codes as the canvas receives them: negative values for the soft keys, select and arrows,
     * and the standard number-key codes for 1, 2, 3 and 5 (49 equals Canvas.KEY_NUM1).
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2;
    static final int KEY1 = 49, KEY2 = 50, KEY3 = 51, KEY5 = 53;

    /**
     * Shared by every test: the MIDlet is started once and only restarted by the exit test. Each
     * test therefore begins wherever the last one left the game.
     */
    static GAMEMIDlet midlet;
    static GameCanvas game;
    /**
     * Each distinct screenState seen during startup, in order, with repeats collapsed.
     */
    static final List<Integer> introStates = new ArrayList<Integer>();

    /** What the game and the emulator print, where a missing image or a failed paint shows. */
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /**
     * Every byte still reaches the console and is also appended to printed. The lock is needed
     * because game, emulator and test threads may print at once. Autoflush makes each println
     * reach the target at once.
     */
    static PrintStream recording(PrintStream target) {
        return new PrintStream(new OutputStream() {
            public void write(int b) {
                target.write(b);
                synchronized (printed) {
                    printed.write(b);
                }
            }
        }, true);
    }

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Set before the emulator starts so that AWT runs without a display.
        System.setProperty("java.awt.headless", "true");
        // Streams are swapped before the game starts, so output printed while loading is also
        // caught.
        System.setOut(recording(System.out));
        System.setErr(recording(System.err));
        startGame();
    }

    @After
    public void nothingFailedInPaintOrLoading() {
        synchronized (printed) {
            // Output is cleared after every test, so a message is blamed on the test that produced
            // it. The (?s) flag lets the pattern cross line breaks; it matches Exception, Err:,
            // err:, Error: or error: anywhere.
            String output = printed.toString();
            printed.reset();
            assertFalse(output, output.matches("(?s).*(Exception|[Ee]rr(or)?:).*"));
        }
    }

    static void startGame() throws Exception {
        introStates.clear();
        // screenState is static and outlives a previous MIDlet; without this reset, a stale 100
        // would end the wait below at once.
        GameCanvas.screenState = 0;
        // Record stores are kept in memory rather than in files. The MIDlet must come from the
        // system class loader, or the cast below and the reads of GameCanvas statics would see a
        // different copy of the classes.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GAMEMIDlet"});
        midlet = (GAMEMIDlet) MIDletBridge.getCurrentMIDlet();
        // Polls every 5 ms for up to 20 s until the intro reaches the menu.
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvas.screenState != 100 && System.currentTimeMillis() < end) {
            int state = GameCanvas.screenState;
            if (introStates.isEmpty() || introStates.get(introStates.size() - 1) != state) {
                introStates.add(state);
            }
            Thread.sleep(5);
        }
        assertEquals(100, GameCanvas.screenState);
        // Taken from the display, so the test drives the screen that is actually shown.
        game = (GameCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Runs the action through callSerially and blocks until it ends, so key handling never races
     * with painting and each press is complete before the next assertion. countDown sits in
     * finally so that a throwing handler still releases the wait instead of stalling for 10 s.
     */
    static void onEventThread(Runnable action) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                action.run();
            } finally {
                done.countDown();
            }
        });
        assertTrue("key handled", done.await(10, TimeUnit.SECONDS));
    }

    /**
     * Only keyPressed is sent, never keyReleased; press(DOWN, SELECT) finishes DOWN before SELECT
     * starts.
     */
    static void press(int... keyCodes) throws InterruptedException {
        for (int keyCode : keyCodes) {
            onEventThread(() -> game.keyPressed(keyCode));
        }
    }

    /** Presses the key that matches the bottom chip (hit) or the other one (miss). */
    static void pressChip(boolean match) throws InterruptedException {
        // leftSlots[3] is the bottom chip; chip 1 answers to KEY1 and any other value to KEY2.
        // Example: bottom chip 2 with match true gives (false) == true, which is false, so KEY2 is
        // pressed.
        onEventThread(() -> game.keyPressed((game.leftSlots[3] == 1) == match ? KEY1 : KEY2));
    }

    /**
     * Polls every 5 ms and fails after 15 s, naming the current screenState, for changes that the
     * game thread makes by itself.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what + ", state " + GameCanvas.screenState,
                    System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    static void awaitState(int state) throws InterruptedException {
        await("state " + state, () -> GameCanvas.screenState == state);
    }

    /**
     * Gets back to the menu from any state: KEY5 leaves the screens 930 and 940, the right soft
     * key leaves help (110) and high scores (120), and other states go through the pause panel
     * 900. There, DOWN then SELECT picks the second entry, which quits.
     */
    static void toMenu() throws InterruptedException {
        int state = GameCanvas.screenState;
        if (state == 930 || state == 940) {
            press(KEY5);
        } else if (state == 110 || state == 120) {
            press(RIGHT_SOFT);
        } else if (state != 100) {
            // Taunts are skipped, and timed states are left to end, so that run() does not move
            // on from a state that the pause has just replaced.
            while (GameCanvas.screenState == 202 || GameCanvas.screenState == 210 || GameCanvas.screenState == 220) {
                press(KEY5);
            }
            // Only play (300) and the result panel (381) are waited for before pausing.
            await("a settled state", () -> GameCanvas.screenState == 300 || GameCanvas.screenState == 381);
            press(RIGHT_SOFT);
            awaitState(900);
            press(DOWN, SELECT);
        }
        awaitState(100);
    }

    /**
     * Presses DOWN until the cursor is on the entry. The menu wraps after four entries, so this
     * takes at most three presses; an entry outside 0 to 3 would loop until a press times out.
     */
    static void chooseMenuEntry(int entry) throws InterruptedException {
        toMenu();
        while (game.menuSelection != entry) {
            press(DOWN);
        }
        press(SELECT);
    }

    /**
     * Goes from the menu through credits (201), taunts (210) and the countdown into play. KEY5
     * skips the credits; in a taunt, the first KEY5 shows the whole text and the second moves on.
     */
    static void startRound() throws InterruptedException {
        chooseMenuEntry(0);
        awaitState(201);
        press(KEY5);
        awaitState(210);
        press(KEY5);
        press(KEY5);
        awaitState(300);
    }

    /** Sets the health of one side to 20, then plays until the round ends and the panel shows. */
    static void finishRound(boolean win) throws InterruptedException {
        // At 20, one push to the edge ends the round, since the hit test shows that a push costs
        // 20.
        if (win) {
            game.health2 = 20;
        } else {
            game.health = 20;
        }
        while (GameCanvas.screenState == 300 && game.health > 0 && game.health2 > 0) {
            // To lose, four misses push the player back eight times and the fifth key is a hit,
            // so the reversed mode never starts.
            pressChip(win || game.missStreak == 4);
        }
        // 381 is the result panel, shown once the round is decided.
        awaitState(381);
    }

    @Test
    public void startPlaysIntroToTitleMenuWhoseSelectionWraps() throws Exception {
        // A state shorter than the 5 ms poll can be missed, so the test only requires these states
        // to appear, in any order.
        assertTrue(introStates.toString(),
                introStates.containsAll(Arrays.asList(10, 50, 60, 65, 70, 80)));
        toMenu();
        // The cursor starts at 0, so UP wraps to the last entry, 3.
        press(UP);
        assertEquals(3, game.menuSelection);
        press(DOWN);
        assertEquals(0, game.menuSelection);
        press(DOWN, DOWN, DOWN);
        assertEquals(3, game.menuSelection);
        press(DOWN);
        assertEquals(0, game.menuSelection);
    }

    @Test
    public void newGameRunsCreditsTauntsAndCountdownIntoRound() throws Exception {
        chooseMenuEntry(0);
        awaitState(201);
        // Captured before any wait, so a smaller value later proves the credits move up.
        int top = GameUtils.creditsY;
        await("credits scrolling", () -> GameUtils.creditsY < top);
        // The left soft key is ignored during credits; only KEY5 skips them.
        press(LEFT_SOFT);
        assertEquals(201, GameCanvas.screenState);
        press(KEY5);
        awaitState(210);
        assertEquals(1, GameCanvas.stage);
        // The first KEY5 sets charIndex to the length of both lines, showing the whole taunt at
        // once; the second ends the taunt.
        press(KEY5);
        assertEquals(220, GameCanvas.screenState);
        assertEquals(game.wordLines[0].length() + game.wordLines[1].length(), game.charIndex);
        press(KEY5);
        assertEquals(250, GameCanvas.screenState);
        // 250 and 260 end on their own timers, and play then starts with both sides at 100.
        awaitState(260);
        awaitState(300);
        assertEquals(100, game.health);
        assertEquals(100, game.health2);
    }

    @Test
    public void keysOneAndTwoAreJudgedAgainstTheBottomChip() throws Exception {
        startRound();
        // leftSlots[2] is the chip above the bottom one; a hit shifts the column down, so it
        // becomes the bottom chip.
        int next = game.leftSlots[2];
        pressChip(true);
        assertEquals(1, game.combo);
        assertEquals(100, game.totalScore);
        assertEquals(next, game.leftSlots[3]);
        // A miss resets combo and counts toward missStreak, but takes no score.
        pressChip(false);
        assertEquals(0, game.combo);
        assertEquals(1, game.missStreak);
        assertEquals(100, game.totalScore);
        // Hits push the enemy to its edge, which costs it 20.
        while (game.health2 == 100) {
            pressChip(true);
        }
        assertEquals(80, game.health2);
    }

    @Test
    public void tenthHitScoresComboSquaredAndFillsGauge() throws Exception {
        startRound();
        // The asserts require 100 × combo² per hit. Combo 10 gives 10 × 10 × 100 = 10000, and
        // combo 11 gives 12100. The gauge gains 5 on the tenth hit and nothing on the eleventh.
        game.combo = 9;
        pressChip(true);
        assertEquals(10000, game.totalScore);
        assertEquals(5, game.bonusGauge);
        pressChip(true);
        assertEquals(10000 + 12100, game.totalScore);
        assertEquals(5, game.bonusGauge);
    }

    @Test
    public void fiveMissesInARowSwitchToReversedModeWhereMissesScore() throws Exception {
        startRound();
        for (int miss = 1; miss <= 4; miss++) {
            pressChip(false);
            assertFalse(game.reversedMode);
        }
        assertEquals(0, game.totalScore);
        // The fifth miss turns reversedMode on and clears missStreak.
        pressChip(false);
        assertTrue(game.reversedMode);
        assertEquals(0, game.missStreak);
        // In reversed mode a miss scores 100 and counts toward the streak again; a hit ends the
        // mode.
        pressChip(false);
        assertEquals(100, game.totalScore);
        assertEquals(1, game.missStreak);
        pressChip(true);
        assertFalse(game.reversedMode);
        assertEquals(0, game.missStreak);
    }

    @Test
    public void keyThreeStartsPlayerSpecialAndEnemyGaugeStartsItsOwn() throws Exception {
        startRound();
        // 30 is the least that key 3 accepts, and all of it is spent here.
        game.bonusGauge = 30;
        press(KEY3);
        assertEquals(350, GameCanvas.screenState);
        assertEquals(0, game.bonusGauge);
        awaitState(300);
        // gauge2 and enemyCombo are set again on every poll while play runs, since the game thread
        // can change them between polls; 360 is the enemy special.
        await("enemy special", () -> {
            if (GameCanvas.screenState == 300) {
                game.gauge2 = 25;
                game.enemyCombo = 4;
            }
            return GameCanvas.screenState == 360;
        });
        awaitState(300);
    }

    @Test
    public void keyThreeSpendsGaugeByThresholdAndRefusesBelowThirty() throws Exception {
        startRound();
        // Each row holds the starting gauge, the expected specialLevel and the gauge left. 100
        // spends all of it for level 3, 75 spends 60 for level 2, and 45 spends 30 for level 1.
        int[][] gaugeLevelLeft = {{100, 3, 0}, {75, 2, 15}, {45, 1, 15}};
        for (int[] row : gaugeLevelLeft) {
            awaitState(300);
            // Enemy health is refilled before every row, so that earlier specials do not end the
            // round.
            game.health2 = 100;
            game.bonusGauge = row[0];
            press(KEY3);
            assertEquals(350, GameCanvas.screenState);
            assertEquals(row[1], game.specialLevel);
            assertEquals(row[2], game.bonusGauge);
        }
        awaitState(300);
        // Below 30 the key is refused: play continues and the gauge is untouched.
        game.bonusGauge = 29;
        press(KEY3);
        assertEquals(300, GameCanvas.screenState);
        assertEquals(29, game.bonusGauge);
    }

    @Test
    public void roundWonSavesScoreAndShowsResultPanelThenNextRound() throws Exception {
        startRound();
        // One hit first makes the total score non-zero, so the saved score and labels are checked
        // against a real value.
        pressChip(true);
        finishRound(true);
        assertEquals(1, game.winCount);
        // lastWinFlag is 0 after a win and 1 after a loss.
        assertEquals(0, GameCanvas.lastWinFlag);
        // Labels carry two leading spaces; index 5 holds the total and index 1 the round score.
        assertEquals("  " + game.totalScore, game.scoreLabels[5]);
        assertEquals("  " + game.roundScore, game.scoreLabels[1]);
        long[] scores = GameUtils.loadScores();
        // Earlier tests may have stored higher scores, so the total only has to fall between the
        // best and the third stored score.
        assertTrue(scores[0] >= game.totalScore && game.totalScore >= scores[2]);
        // KEY5 on the panel goes straight to the countdown of round 2, keeping the win and
        // refilling the enemy's health.
        press(KEY5);
        assertEquals(250, GameCanvas.screenState);
        assertEquals(2, game.roundNumber);
        assertEquals(1, game.winCount);
        assertEquals(100, game.health2);
        awaitState(300);
    }

    @Test
    public void roundLostCountsLossAndKeepsScore() throws Exception {
        startRound();
        finishRound(false);
        assertEquals(1, game.loseCount);
        assertEquals(0, game.winCount);
        assertEquals(1, GameCanvas.lastWinFlag);
        assertEquals("  " + game.totalScore, game.scoreLabels[5]);
        press(KEY5);
        assertEquals(250, GameCanvas.screenState);
        assertEquals(1, game.loseCount);
    }

    @Test
    public void twoWinsLoadTheNextStageWithAFreshMatch() throws Exception {
        startRound();
        // With one win preset, this round is the second win, which ends the stage.
        game.winCount = 1;
        finishRound(true);
        // The left soft key is ignored on the result panel.
        press(LEFT_SOFT);
        assertEquals(381, GameCanvas.screenState);
        press(KEY5);
        awaitState(210);
        // The next stage starts with the win count and the round number reset.
        assertEquals(2, GameCanvas.stage);
        assertEquals(0, game.winCount);
        assertEquals(1, game.roundNumber);
    }

    @Test
    public void twoLossesEndInGameOverAndAKeyReturnsToMenu() throws Exception {
        startRound();
        // With one loss preset, this round is the second loss.
        game.loseCount = 1;
        finishRound(false);
        press(KEY5);
        assertEquals(930, GameCanvas.screenState);
        // The screen stays a while, as a player reads it, before the key.
        Thread.sleep(1000);
        press(KEY5);
        awaitState(100);
        // Back at the menu, the stage is 0 again.
        assertEquals(0, GameCanvas.stage);
    }

    @Test
    public void winningStageFourShowsEndingAndAKeyReturnsToMenu() throws Exception {
        startRound();
        // stage is static; at 4, this second win shows the ending (940) instead of loading another
        // stage.
        GameCanvas.stage = 4;
        game.winCount = 1;
        finishRound(true);
        press(KEY5);
        assertEquals(940, GameCanvas.screenState);
        press(RIGHT_SOFT);
        awaitState(100);
    }

    @Test
    public void pausePanelResumesWhereGameWasOrQuitsToMenu() throws Exception {
        startRound();
        // The right soft key first gives 901, which the game thread turns into the pause panel
        // 900, with 300 kept in previousState.
        press(RIGHT_SOFT);
        assertEquals(901, GameCanvas.screenState);
        awaitState(900);
        assertEquals(300, GameCanvas.previousState);
        int[] slots = game.leftSlots.clone();
        // Keys are not judged while paused: the chip column is unchanged.
        press(KEY1);
        assertArrayEquals(slots, game.leftSlots);
        press(UP);
        assertEquals(1, game.menuSelection);
        press(DOWN);
        assertEquals(0, game.menuSelection);
        // SELECT on the first entry resumes play at once.
        press(SELECT);
        assertEquals(300, GameCanvas.screenState);
        press(RIGHT_SOFT);
        awaitState(900);
        // The second entry quits to the menu and resets the stage.
        press(DOWN, SELECT);
        awaitState(100);
        assertEquals(0, GameCanvas.stage);
    }

    @Test
    public void helpPagesSevenLinesAndStopsAtBothEnds() throws Exception {
        // DOWN moves helpFirstLine by 7 and stops at helpTexts.length − 7; UP stops at 0. Example:
        // with 30 lines the stops are 0, 7, 14, 21 and 23, and UP from 23 gives 16.
        chooseMenuEntry(1);
        assertEquals(110, GameCanvas.screenState);
        assertEquals(0, GameUtils.helpFirstLine);
        press(UP);
        assertEquals(0, GameUtils.helpFirstLine);
        press(DOWN);
        assertEquals(7, GameUtils.helpFirstLine);
        int last = GameUtils.helpTexts.length - 7;
        for (int page = 0; page < GameUtils.helpTexts.length / 7 + 1; page++) {
            press(DOWN);
        }
        assertEquals(last, GameUtils.helpFirstLine);
        press(UP);
        assertEquals(last - 7, GameUtils.helpFirstLine);
        press(RIGHT_SOFT);
        assertEquals(100, GameCanvas.screenState);
    }

    @Test
    public void highScoresShowTheStoredTopThreeBestFirst() throws Exception {
        // Earlier tests may have stored higher scores, so the top entry is only checked to be at
        // least 4200.
        GameUtils.saveScore(4200);
        chooseMenuEntry(2);
        assertEquals(120, GameCanvas.screenState);
        // The screen's list must match what the record store holds.
        assertArrayEquals(GameUtils.loadScores(), game.highScores);
        assertTrue(game.highScores[0] >= game.highScores[1] && game.highScores[1] >= game.highScores[2]);
        assertTrue(game.highScores[0] >= 4200);
        press(RIGHT_SOFT);
        assertEquals(100, GameCanvas.screenState);
    }

    @Test
    public void scoreStoreKeepsTopThreeInOrderAndReadsZeroWhenEmpty() throws Exception {
        // Deleting the store starts this test from empty; when there is no store the call throws,
        // and that is ignored.
        try {
            RecordStore.deleteRecordStore("wsScore");
        } catch (Exception e) {
            // no store yet
        }
        assertArrayEquals(new long[] {0, 0, 0}, GameUtils.loadScores());
        GameUtils.saveScore(500);
        assertArrayEquals(new long[] {500, 0, 0}, GameUtils.loadScores());
        // 1L << 40 is beyond int range, so it comes back intact only if scores are kept as longs.
        // Only the three largest survive, largest first, so 500 is pushed out.
        for (long score : new long[] {300, 900, 100, 700, 1L << 40}) {
            GameUtils.saveScore(score);
        }
        assertArrayEquals(new long[] {1L << 40, 900, 700}, GameUtils.loadScores());
    }

    @Test
    public void exitEndsGameLoopAndDestroysMidlet() throws Exception {
        // Read before exit, so the join waits on the loop that was running.
        Thread loop = game.gameThread;
        chooseMenuEntry(3);
        loop.join(5000);
        assertFalse(loop.isAlive());
        // The bridge no longer reports the exited MIDlet as current.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        // The other tests share the static midlet and game and may run after this one, so the game
        // is started again.
        startGame();
    }
}
