/*
 * Plays Minesweeper, game id 1, through the emulator's keys and reads the screen's private fields
 * by reflection. The board is a byte[][] in which each byte packs two cells as nibbles of opened,
 * marked, mine and queued bits; the helpers turn it into counts over the n by n grid, with
 * predicates for a cell, its eight neighbours and their mines. play() starts a fresh game at a
 * chosen level, moveTo() walks the cursor, and dig() presses FIRE and waits out the dig. The tests
 * check scoring, the first dig and its flood, refused keys, flag limits, the cleared-board bonus,
 * the game over, pausing and reopening.
 */
import static org.junit.Assert.*;

import java.util.Vector;
import java.util.function.BiPredicate;
import java.util.stream.IntStream;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MinesweeperTest {

    /**
     * Bits within one cell's nibble; QUEUED cells count as part of the flood together with opened
     * ones.
     */
    private static final int OPENED = 1, MARKED = 2, MINE = 4, QUEUED = 8, FIRE = Emulator.FIRE;
    private MinesweeperScreen ms;
    private Sprite board;
    private int n;

    private int i(String field) {
        return (Integer) Emulator.get(ms, field);
    }

    private boolean is(int x, int y, int bits) {
        // Two columns share a byte: even x sits in the high nibble (shift 4), odd x in the low one
        // (shift 0), so x = 3 reads byte [1][y] unshifted. All the given bits must be set, so
        // OPENED | MINE matches only opened mines.
        return (((byte[][]) Emulator.get(ms, "board"))[x / 2][y] >> 4 * (1 - x % 2) & bits) == bits;
    }

    private int count(BiPredicate<Integer, Integer> test) {
        // k walks the grid row by row, with x = k % n and y = k / n.
        return (int) IntStream.range(0, n * n).filter(k -> test.test(k % n, k / n)).count();
    }

    private int count(int bits) {
        return count((a, b) -> is(a, b, bits));
    }

    private int around(int x, int y, BiPredicate<Integer, Integer> test) {
        // Chebyshev distance 1 picks the eight neighbours and never the cell itself; neighbours
        // off the board are not counted, because count only visits board cells.
        return count((a, b) -> Math.max(Math.abs(a - x), Math.abs(b - y)) == 1 && test.test(a, b));
    }

    private int mines(int x, int y) {
        return around(x, y, (a, b) -> is(a, b, MINE));
    }

    private int[] hidden(boolean mine) {
        int k = 0;
        // Returns the first cell in row order that is neither opened nor marked and whose mine bit
        // equals mine.
        while (is(k % n, k / n, OPENED) || is(k % n, k / n, MARKED) || is(k % n, k / n, MINE) != mine) {
            k++;
        }
        return new int[] { k % n, k / n };
    }

    private void play(int level) throws Exception {
        Emulator.start();
        Emulator.deleteSave(1);
        ms = (MinesweeperScreen) Emulator.open(1);
        // State 5 is the level menu; each DOWN moves one level on, and FIRE starts play in state
        // 1.
        assertEquals(5, i("state"));
        for (int k = 0; k < level; k++) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(FIRE);
        assertEquals(1, i("state"));
        n = i("cols");
        board = (Sprite) Emulator.get(ms, "rootSprite");
    }

    private void moveTo(int[] xy) throws Exception {
        while (i("cursorCol") != xy[0] || i("cursorRow") != xy[1]) {
            // Goes RIGHT until the column matches, then DOWN; reaching a smaller column or row
            // depends on the cursor wrapping at the edge.
            Emulator.key(i("cursorCol") != xy[0] ? Emulator.RIGHT : Emulator.DOWN);
        }
    }

    /** A first dig that clears the board digs the next one. */
    private void dig(boolean first) throws Exception {
        Emulator.key(FIRE);
        // State 3 lasts while a dig is handled; if a first dig leaves state 4, the board was
        // cleared at once, so the test waits for the next board and digs it.
        Emulator.waitFor(() -> i("state") != 3, 20000);
        if (first && i("state") == 4) {
            Emulator.waitFor(() -> i("state") == 1, 20000);
            dig(true);
        }
    }

    private static String text(String key) {
        return Emulator.canvas().getProperty(key);
    }

    private static int hud(String key) {
        Vector<Object[]> rows = (Vector<Object[]>) Emulator.get(Emulator.canvas(), "hud");
        // Finds the row whose label, element 0, is the text for key, and returns the value at
        // index 1 of element 3.
        return rows.stream().filter(r -> r[0].equals(text(key))).mapToInt(r -> ((int[]) r[3])[1]).findFirst().getAsInt();
    }

    private static String message() {
        for (Sprite s = Emulator.canvas().spriteLayer.getFirst(); s != null; s = s.next) {
            if (s instanceof SpriteGroup && s.timer > 0) {
                // The message is the first sprite group with a running timer; its third child's
                // first frame holds the text lines, joined with spaces.
                return String.join(" ", (Vector<String>) Emulator.get(((SpriteGroup) s).getFirst().next.next.tiles.frames[0], "lines"));
            }
        }
        return null;
    }

    /** 7 frames: flag marker, 8: burst piece. */
    private static int sprites(int frames) {
        int c = 0;
        for (Sprite s = Emulator.canvas().spriteLayer.getFirst(); s != null; s = s.next) {
            // Counts sprites whose tile set has exactly that many frames, the only way the test
            // tells markers and burst pieces apart.
            c += s.tiles != null && s.tiles.frames.length == frames ? 1 : 0;
        }
        return c;
    }

    private int pixel(int[] xy) {
        int[] rgb = new int[1];
        ((Image) Emulator.get(ms, "boardImage")).getRGB(rgb, 0, 1, xy[0] * i("cellSize"), xy[1] * i("cellSize"), 1, 1);
        return rgb[0];
    }

    @After
    public void backToMenu() throws Exception {
        if (!Emulator.menuShowing()) {
            Emulator.back();
        }
    }

    @Test
    public void picksEasyDigsAndScores() throws Exception {
        play(0);
        dig(true);
        int opened = count(OPENED), score = i("score"), time = i("timeLeft");
        moveTo(hidden(false));
        dig(false);
        assertTrue(count(OPENED) > opened);
        // Five points for each newly opened cell: opening 12 more cells adds 60.
        assertEquals(score + 5 * (count(OPENED) - opened), hud("G_SCORE"));
        // About 49 frames later the HUD's time has counted down.
        Emulator.frames(49);
        assertTrue(hud("M_MINESWEEPER_TIME") < time);
    }

    @Test
    public void firstDigIsSafeAndFloodStopsAtNumberedCells() throws Exception {
        for (int level = 0; level < 3; level++) {
            play(level);
            // Levels 0, 1 and 2 give boards of 8, 12 and 16 with 8, 18 and 32 mines.
            assertEquals(8 + 4 * level, n);
            for (int k = 0; k <= n; k++) {
                // n / 2 presses RIGHT, then n / 2 + 1 presses UP, which should leave the cursor in
                // column 0 on the bottom row.
                Emulator.key(k < n / 2 ? Emulator.RIGHT : Emulator.UP);
            }
            int x = i("cursorCol"), y = i("cursorRow");
            assertEquals(n - 1, y - x); // wrapped to bottom left
            Emulator.key(FIRE);
            BiPredicate<Integer, Integer> flood = (a, b) -> is(a, b, OPENED) || is(a, b, QUEUED);
            assertEquals(new int[] { 8, 18, 32 }[level], count(MINE));
            // No flooded cell is a mine and the dug cell has no mine beside it, so the first dig
            // is safe and opens more than one cell.
            assertEquals(0, count((a, b) -> flood.test(a, b) && is(a, b, MINE)) + mines(x, y));
            // empty cells open their neighbours, numbered ones no more
            assertEquals(0, count((a, b) -> flood.test(a, b) && mines(a, b) == 0 && around(a, b, (c, d) -> !flood.test(c, d)) > 0));
            // Each flooded cell other than the dug one touches a flooded empty cell, so the flood
            // reached it only through empty cells.
            assertEquals(0, count((a, b) -> flood.test(a, b) && (a != x || b != y) && around(a, b, (c, d) -> flood.test(c, d) && mines(c, d) == 0) == 0));
            Emulator.back();
        }
    }

    @Test
    public void refusalsShakeAndFlagsCannotExceedMines() throws Exception {
        play(0);
        // Flagging before the first dig is refused: the board shakes and nothing is marked, and 14
        // frames later the shake is over.
        Emulator.keys('#', '#');
        assertNotNull(board.animation);
        assertEquals(0, count(MARKED));
        Emulator.frames(14);
        assertNull(board.animation);
        Emulator.key('*');
        dig(true);
        int opened = count(OPENED);
        // FIRE on the cell just dug, which is already open, is refused with a shake.
        Emulator.key(FIRE);
        assertNotNull(board.animation);
        moveTo(hidden(false));
        Emulator.keys('#', '#');
        // One flag marker appears on the flagged hidden cell; after '*', '*' on it the board
        // shakes, nothing opens, and 16 frames later no marker is left.
        assertEquals(1, sprites(7));
        Emulator.frames(14);
        Emulator.keys('*', '*');
        assertNotNull(board.animation);
        assertEquals(opened, count(OPENED));
        Emulator.frames(16);
        assertEquals(0, sprites(7));
        Emulator.keys('#', '#');
        assertEquals(i("startMines"), i("minesLeft"));
        // Each FIRE on a hidden mine adds a flag until minesLeft reaches 0; one more FIRE on a
        // safe cell then adds none, and the message asks for flags to be removed.
        while (i("minesLeft") > 0) {
            moveTo(hidden(true));
            Emulator.key(FIRE);
        }
        moveTo(hidden(false));
        Emulator.key(FIRE);
        assertEquals(i("startMines"), count(MARKED));
        Emulator.frames(25);
        assertEquals(text("M_MINESWEEPER_REMOVE_FLAGS"), message());
    }

    @Test
    public void clearedBoardGivesBonusAndNextBoardThenAMineEndsTheGame() throws Exception {
        play(0);
        dig(true);
        int mines = count(MINE);
        while (i("state") == 1) {
            moveTo(hidden(false));
            dig(false);
        }
        // The bonus is ten points per second left: 42 seconds give 420, and the message ends " x
        // 10 = 420".
        int bonus = i("timeLeft") * 10, score = i("score") + bonus;
        Emulator.waitFor(() -> message() != null && message().endsWith(" x 10 = " + bonus), 9000);
        assertEquals(score, i("score"));
        Emulator.waitFor(() -> i("state") == 1, 9000);
        // The next board has one mine more, and neither opened cells nor burst pieces are left
        // over from the last.
        assertEquals(mines + 1, hud("M_MINESWEEPER_MINES"));
        assertEquals(0, count(OPENED) + sprites(8));
        dig(true);
        int all = count(MINE);
        moveTo(hidden(true));
        Emulator.key(FIRE);
        // Digging a mine opens just that one and shakes the board; then every mine is opened, the
        // game-over and high-score messages follow, and the menu returns.
        assertEquals(1, count(OPENED | MINE));
        assertNotNull(board.animation);
        Emulator.waitFor(() -> count(OPENED | MINE) == all, 9000);
        Emulator.waitFor(() -> text("G_GAME_OVER").equals(message()), 9000);
        Emulator.waitFor(() -> text("G_NEW_HIGH_SCORE").equals(message()), 9000);
        Emulator.waitFor(Emulator::menuShowing, 9000);
        ms = (MinesweeperScreen) Emulator.open(1);
        // After a finished game, opening it again shows the level menu.
        assertEquals(5, i("state"));
    }

    @Test
    public void boardSurvivesPauseAndPlaysOnWhenReopened() throws Exception {
        play(1);
        dig(true);
        int[] open = { i("cursorCol"), i("cursorRow") };
        moveTo(hidden(false));
        dig(false);
        moveTo(hidden(false));
        Emulator.keys('#', '#');
        // lit is the colour of an opened cell, shut that of a hidden one, and they must differ.
        int lit = pixel(open), shut = pixel(hidden(false)), score = i("score"), time = i("timeLeft"), mines = i("minesLeft");
        assertNotEquals(shut, lit);
        // While paused the opened cell reads in the hidden colour, and resuming draws it open
        // again.
        MIDletBridge.getMIDletAccess().pauseApp();
        int paused = pixel(open);
        MIDletBridge.getMIDletAccess().startApp();
        assertEquals(shut, paused);
        assertEquals(lit, pixel(open));
        Object cells = Emulator.get(ms, "board");
        Emulator.back();
        ms = (MinesweeperScreen) Emulator.open(1);
        assertEquals(12, i("cols"));
        // The reopened level 1 board, 12 columns wide, matches the old one byte for byte, HUD
        // included.
        assertArrayEquals((byte[][]) cells, (byte[][]) Emulator.get(ms, "board"));
        assertEquals(score, hud("G_SCORE"));
        assertEquals(time, hud("M_MINESWEEPER_TIME"));
        assertEquals(mines, hud("M_MINESWEEPER_MINES"));
        int opened = count(OPENED), mined = count(MINE);
        moveTo(hidden(false));
        dig(false);
        // Digging after the reopen opens more cells and leaves the mines where they were.
        assertEquals(mined, count(MINE));
        assertTrue(count(OPENED) > opened);
        Emulator.back();
        Emulator.deleteSave(1);
        ms = (MinesweeperScreen) Emulator.open(1);
        // With no save, a pause and resume on the level menu still let FIRE start play.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Emulator.key(FIRE);
        assertEquals(1, i("state"));
    }
}
