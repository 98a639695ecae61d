/*
 * Plays the game end to end through its own key handlers. One MIDlet is started headless on a 128
 * by 128 screen before any test, and each test takes over the screen the one before it left, so
 * the name order fixed above is also the play order. The press helper sends a key, waits until the
 * game's tick clears the matching pressed flag, then releases it, so every check after a press
 * sees that tick's effect. Private fields are read and written by reflection, while public statics
 * such as state, menuSelection and GameState.cellIndex are read directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's Headless mode, once for the whole class, and drives it
 * with the phone's key codes. The tests run in name order on one game; quitting runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PictureMatchTest {

    /**
     * press maps each code to the canvas flag it sets; any code not listed here falls through to
     * the fire flag.
     */
    private static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /**
     * Set in test01 once the title shows; every later helper reads through it, so later tests fail
     * if test01 did not get that far.
     */
    private static PictureMatchCanvas canvas;

    @BeforeClass
    public static void startMidlet() {
        System.setProperty("java.awt.headless", "true");
        // The system class loader makes the emulator load the game from the test's classpath, so
        // the statics read here are the ones the game writes.
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "128", "MainGame"});
    }

    @Test
    public void test01StartShowsSplashThenTitle() throws Exception {
        waitFor("the splash screen", () -> MainGame.display != null && MainGame.display.getCurrent() instanceof SplashCanvas);
        SplashCanvas splash = SplashCanvas.getInstance();
        assertNotNull(get(splash, "netImage"));
        assertNotNull(get(splash, "spImage"));
        // Called directly rather than through press, which waits on flags of the game canvas.
        splash.keyPressed(FIRE);
        assertTrue((Integer) get(splash, "progress") >= 60);
        waitFor("the title screen", () -> MainGame.display.getCurrent() instanceof PictureMatchCanvas);
        canvas = PictureMatchCanvas.getInstance();
        assertEquals(0, PictureMatchCanvas.state);
        for (Field field : PictureMatchCanvas.class.getDeclaredFields()) {
            if (field.getType() == Image.class) {
                assertNotNull(field.getName(), get(canvas, field.getName()));
            }
        }
        // Only tile slots 0 to 5 and 10 to 15 are checked.
        Image[] tiles = (Image[]) get(canvas, "tileImages");
        for (int i = 0; i < 6; i++) {
            assertNotNull(tiles[i]);
            assertNotNull(tiles[10 + i]);
        }
    }

    @Test
    public void test02TitleMenuSkipsEntryOneAndWraps() throws Exception {
        // Right from entry 0 visits 2, 3, 4 and wraps to 0, skipping entry 1; menuOffset is 13 per
        // entry, so entry 3 gives 39.
        int[] entries = {2, 3, 4, 0};
        for (int entry : entries) {
            press(RIGHT);
            assertEquals(entry, PictureMatchCanvas.menuSelection);
            assertEquals(entry * 13, get(canvas, "menuOffset"));
        }
        int[] back = {4, 3, 2, 0};
        for (int entry : back) {
            press(LEFT);
            assertEquals(entry, PictureMatchCanvas.menuSelection);
            assertEquals(entry * 13, get(canvas, "menuOffset"));
        }
        // A tap let go before the game's next tick still moves the selection.
        canvas.keyPressed(RIGHT);
        canvas.keyReleased(RIGHT);
        waitFor("the tapped move", () -> PictureMatchCanvas.menuSelection == 2);
        // Back to entry 0, where the next test expects to start.
        press(LEFT);
    }

    @Test
    public void test03HelpOpensAndReturns() throws Exception {
        // The opened screen's state equals the entry number, and the right soft key goes back to
        // state 0.
        openEntryAndReturn(2);
    }

    @Test
    public void test04AboutOpensAndReturns() throws Exception {
        openEntryAndReturn(3);
    }

    @Test
    public void test05NewGameShowsIntroThenFirstBoard() throws Exception {
        startGame();
        // Level -1 gives boardSize 2 + 0 / 2 = 2, a 2 by 2 board.
        assertEquals(-1, get(canvas, "level"));
        assertEquals(1, oddCells().length);
    }

    @Test
    public void test06PickCostsTimeOrTurnsTheOddTile() throws Exception {
        int odd = oddCells()[0];
        // Any cell but the odd one: cell 0, or cell 1 when the odd tile is at 0.
        moveTo(odd == 0 ? 1 : 0);
        int before = (Integer) get(canvas, "timeLeft");
        press(FIRE);
        // A wrong pick takes at least 100 off timeLeft; the clock may also tick, hence the
        // less-or-equal.
        assertTrue((Integer) get(canvas, "timeLeft") <= before - 100);
        moveTo(odd);
        press(FIRE);
        // A found odd tile turns from -1 to 1.
        assertEquals(1, cells()[odd]);
    }

    /**
     * Plays every level to the win screen. On each board the odd tiles are counted as the intro
     * says, and the cursor is pushed past every edge without leaving the board.
     */
    @Test
    public void test07LevelsRunToTheWinScreen() throws Exception {
        for (int level = 0; level <= 4; level++) {
            // The first pass picks up the board solved in test06.
            waitFor("the solved overlay", () -> (Integer) get(canvas, "revealCounter") > 0);
            press(FIRE);
            assertEquals(5, PictureMatchCanvas.state);
            assertEquals(level, get(canvas, "level"));
            press(SOFT_LEFT);
            // The count alternates: level 0 has (0 + 1) % 2 + 1 = 2 odd tiles, level 1 has 1,
            // level 2 has 2.
            assertEquals((level + 1) % 2 + 1, oddCells().length);
            int size = boardSize();
            // One Left and one Up must leave the cursor on cell 0, so a push past the top-left
            // corner keeps it there.
            press(LEFT);
            press(UP);
            assertEquals(0, GameState.cellIndex);
            // size + 1 presses each way overshoot both edges by one; on a 3 by 3 board the cursor
            // must stop at 8.
            for (int i = 0; i <= size; i++) {
                press(RIGHT);
                press(DOWN);
            }
            assertEquals(size * size - 1, GameState.cellIndex);
            for (int odd : oddCells()) {
                moveTo(odd);
                press(FIRE);
            }
        }
        // After the level 4 board, Fire shows the win screen, state 7, and Right goes back to the
        // title.
        waitFor("the solved overlay", () -> (Integer) get(canvas, "revealCounter") > 0);
        press(FIRE);
        assertEquals(7, PictureMatchCanvas.state);
        press(RIGHT);
        waitFor("the title screen", () -> PictureMatchCanvas.state == 0);
    }

    @Test
    public void test08TimeOutShowsLoseScreen() throws Exception {
        startGame();
        set("timeLeft", 1);
        waitFor("the lose screen", () -> PictureMatchCanvas.state == 6);
        press(FIRE);
        waitFor("the title screen", () -> PictureMatchCanvas.state == 0);
    }

    @Test
    public void test09PauseStopsTheClock() throws Exception {
        startGame();
        press(SOFT_RIGHT);
        assertTrue(PictureMatchCanvas.paused);
        Object timeLeft = get(canvas, "timeLeft");
        // Half a second with no change shows the clock is stopped.
        Thread.sleep(500);
        assertEquals(timeLeft, get(canvas, "timeLeft"));
        press(SOFT_RIGHT);
        assertFalse(PictureMatchCanvas.paused);
        waitFor("the clock", () -> !timeLeft.equals(get(canvas, "timeLeft")));
        // Leaving the screen pauses too, and the game stays paused going into test10.
        canvas.hideNotify();
        assertTrue(PictureMatchCanvas.paused);
    }

    @Test
    public void test10LeaveAndResumeTheSameBoard() throws Exception {
        // Copied so that later changes to the live array cannot alter the snapshot.
        int[] board = cells().clone();
        // Leaving mid-game selects entry 5 at offset 5 × 13 = 65; Fire on it resumes play, state
        // 4, on the same cells.
        press(SOFT_LEFT);
        assertEquals(0, PictureMatchCanvas.state);
        assertEquals(5, PictureMatchCanvas.menuSelection);
        assertEquals(65, get(canvas, "menuOffset"));
        press(FIRE);
        assertEquals(4, PictureMatchCanvas.state);
        assertTrue(Arrays.equals(board, cells()));
    }

    @Test
    public void test11QuitEndsTheGame() throws Exception {
        press(SOFT_LEFT);
        // Entry 4 quits: running goes false and the emulator drops the MIDlet's context.
        select(4);
        press(FIRE);
        assertFalse(PictureMatchCanvas.running);
        waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getMIDletContext(MainGame.midlet) == null);
    }

    private static void openEntryAndReturn(int entry) throws Exception {
        select(entry);
        press(FIRE);
        assertEquals(entry, PictureMatchCanvas.state);
        press(SOFT_RIGHT);
        assertEquals(0, PictureMatchCanvas.state);
    }

    /**
     * Goes from the title through the level intro, state 5, to play, state 4.
     */
    private static void startGame() throws Exception {
        select(0);
        press(FIRE);
        waitFor("the level intro", () -> PictureMatchCanvas.state == 5);
        press(SOFT_LEFT);
        assertEquals(4, PictureMatchCanvas.state);
    }

    private static void select(int entry) throws Exception {
        // Six Right presses are enough to cycle every reachable entry; an entry the menu skips,
        // such as 1, fails the check below.
        for (int i = 0; i < 6 && PictureMatchCanvas.menuSelection != entry; i++) {
            press(RIGHT);
        }
        assertEquals(entry, PictureMatchCanvas.menuSelection);
    }

    private static int boardSize() throws Exception {
        // Level -1 and 0 give 2, levels 1 and 2 give 3, levels 3 and 4 give 4.
        return 2 + ((Integer) get(canvas, "level") + 1) / 2;
    }

    private static void moveTo(int cell) throws Exception {
        int size = boardSize();
        // Fixes the column first, then the row; on a 3 by 3 board, 0 to 5 takes Right, Right,
        // Down. 2 × size presses bound the walk.
        for (int i = 0; i < 2 * size && GameState.cellIndex != cell; i++) {
            int here = GameState.cellIndex;
            if (here % size != cell % size) {
                press(here % size < cell % size ? RIGHT : LEFT);
            } else {
                // With the columns matched, comparing indices tells whether the target row is
                // below or above.
                press(here < cell ? DOWN : UP);
            }
        }
        assertEquals(cell, GameState.cellIndex);
    }

    private static int[] cells() {
        return (int[]) get(canvas, "cells");
    }

    private static int[] oddCells() {
        int[] cells = cells();
        // The odd tiles still to be found are the cells holding -1.
        return IntStream.range(0, cells.length).filter(i -> cells[i] == -1).toArray();
    }

    /** Presses a key as the phone does, waits for the game's tick to take it, then releases it. */
    private static void press(int code) {
        String latch = code == SOFT_LEFT ? "softLeftPressed" : code == SOFT_RIGHT ? "softRightPressed" : code == UP ? "upPressed"
                : code == DOWN ? "downPressed" : code == LEFT ? "leftPressed" : code == RIGHT ? "rightPressed" : "firePressed";
        canvas.keyPressed(code);
        // The tick clears the flag once it has acted on the key, so releasing earlier could lose
        // the press.
        waitFor(latch + " to be taken", () -> !(Boolean) get(canvas, latch));
        canvas.keyReleased(code);
    }

    private static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 20 ms and fails after ten seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static Object get(Object owner, String name) {
        try {
            // Looks only at fields declared on the owner's own class, not on its superclasses.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(String name, int value) throws ReflectiveOperationException {
        Field field = PictureMatchCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(canvas, value);
    }
}
