/*
 * Plays the Sudoku screen, game 0, by pressing keys and reading its fields through Emulator.get.
 * Each cell is an int array: slot 0 holds a digit in its low four bits with a GIVEN or ENTERED
 * flag, and pencil marks fill the slots with MARK set. Helpers find an empty cell that has both a
 * legal and a repeating digit, steer the cursor, and pick action menu items. With these, the tests
 * cover entries, the board shake, the solver, pencil and eraser, erase and empty, and save, load
 * and quit. Each test begins with fresh(), and the @After step goes back to the menu if a screen
 * is still open.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class SudokuTest {

    private static final int MARK = 0x800, GIVEN = 0x200, ENTERED = 0x400;

    /**
     * Reassigned when a test reopens the game, so later field reads hit the new screen object.
     */
    private Object s;

    /** Opens Sudoku with no save; the intro's yes makes a puzzle, no keeps the board empty. */
    private void fresh(boolean generate) throws Exception {
        Emulator.start();
        Emulator.deleteSave(0);
        s = Emulator.open(0);
        assertEquals(51, mode());
        Emulator.key(generate ? '#' : '*');
        assertEquals(3, mode());
    }

    @After
    public void backToTheMenu() throws Exception {
        // Skips back() when no screen is open, for example when the test failed before opening
        // one.
        if (Emulator.screen() != null) {
            Emulator.back();
        }
    }

    private int mode() {
        return (Integer) Emulator.get(s, "mode");
    }

    private int[][][] board() {
        return (int[][][]) Emulator.get(s, "board");
    }

    /** The board as its save holds it: four slots a cell. */
    private static int[][][] copy(int[][][] b) {
        // Arrays.copyOf truncates or zero-pads each cell to four ints, giving a snapshot that
        // later play cannot change and that compares equal to a reloaded board.
        int[][][] c = new int[9][9][];
        for (int i = 0; i < 81; i++) {
            c[i / 9][i % 9] = java.util.Arrays.copyOf(b[i / 9][i % 9], 4);
        }
        return c;
    }

    private static int digit(int[][][] b, int x, int y) {
        // Pencil marks count as empty: 0x205 gives 5, while 0x805 gives 0.
        return (b[x][y][0] & (GIVEN | ENTERED)) != 0 ? b[x][y][0] & 15 : 0;
    }

    /** d repeats no given or entered digit in the column, row or block of (x, y). */
    private static boolean fits(int[][][] b, int x, int y, int d) {
        for (int i = 0; i < 9; i++) {
            // The third term walks the 3x3 block. For x=4, y=7 the block starts at (3, 6), and i=5
            // reads (5, 7). The cell's own digit also counts, so a filled cell never fits its own
            // digit unless it is cleared first.
            if (digit(b, i, y) == d || digit(b, x, i) == d || digit(b, x / 3 * 3 + i % 3, y / 3 * 3 + i / 3) == d) {
                return false;
            }
        }
        return true;
    }

    /** An empty cell: {x, y, a digit that fits, a digit that repeats one near it}. */
    private int[] emptyCell() {
        int[][][] b = board();
        for (int i = 0; i < 81; i++) {
            int[] m = { i % 9, i / 9, 0, 0 };
            // Only runs when slot 0 is zero, so cells with marks are skipped. Slot 2 ends as the
            // largest fitting digit and slot 3 as the largest repeating one.
            for (int d = 1; b[m[0]][m[1]][0] == 0 && d <= 9; d++) {
                m[fits(b, m[0], m[1], d) ? 2 : 3] = d;
            }
            if (m[2] > 0 && m[3] > 0) {
                return m;
            }
        }
        throw new AssertionError("no empty cell");
    }

    private void moveTo(int x, int y) throws Exception {
        int[] cursor = (int[]) Emulator.get(s, "cursorPos");
        // cursorPos is the live array, so each key press updates it. Only RIGHT and DOWN are
        // pressed, so a target behind the cursor is reached only if the cursor wraps around.
        while (cursor[0] != x) {
            Emulator.key(Emulator.RIGHT);
        }
        while (cursor[1] != y) {
            Emulator.key(Emulator.DOWN);
        }
    }

    private void enter(int x, int y, int d) throws Exception {
        moveTo(x, y);
        // Digit keys are sent as characters, so d=7 sends '7'.
        Emulator.key('0' + d);
    }

    /** Selects action item: 0 Save, 1 Load, 2 Solve, 3 Empty, 4 Erase, 5 New, 6 Cancel, 7 Quit. */
    private void menu(int item) throws Exception {
        Emulator.key('#');
        assertEquals(2, mode());
        // Presses UP until the highlighted action matches, then FIRE runs it.
        while ((Integer) Emulator.get(s, "selectedAction") != item) {
            Emulator.key(Emulator.UP);
        }
        Emulator.key(Emulator.FIRE);
    }

    @Test
    public void playsAGeneratedPuzzleSavesItAndFindsItAgain() throws Exception {
        fresh(true);
        int givens = 0;
        for (int i = 0; i < 81; i++) {
            // The masked flag divided by GIVEN gives 1 or 0, so this counts the given cells.
            givens += (board()[i / 9][i % 9][0] & GIVEN) / GIVEN;
        }
        assertTrue("givens " + givens, givens >= 25 && givens <= 29);
        int[] m = emptyCell();
        enter(m[0], m[1], m[2]);
        assertEquals(m[2] | ENTERED, board()[m[0]][m[1]][0]);
        assertNotNull(Emulator.get(Emulator.get(s, "hostPanel"), "motion"));
        menu(0);
        assertEquals(13, mode());
        // Answers the save prompt. The reopen then goes straight to mode 3 with no intro, because
        // a save now exists.
        Emulator.key('*');
        int[][][] saved = copy(board());
        Emulator.back();
        s = Emulator.open(0);
        assertEquals(3, mode());
        assertArrayEquals(saved, copy(board()));
    }

    @Test
    public void repeatedDigitOrChangedGivenShakesTheBoardAndPlayResumes() throws Exception {
        fresh(true);
        Object root = Emulator.get(s, "rootGroup");
        // pos is the live position array, so the waitFor below sees the shake move the board away
        // from boardOriginX and back again.
        int[] pos = (int[]) Emulator.get(root, "position");
        int origin = (Integer) Emulator.get(s, "boardOriginX");
        int[] m = emptyCell();
        enter(m[0], m[1], m[3]);
        assertEquals(4, mode());
        Emulator.waitFor(() -> pos[0] != origin, 2000);
        Emulator.waitFor(() -> mode() == 3, 3000);
        assertEquals(origin, pos[0]);
        assertEquals(0, board()[m[0]][m[1]][0]);
        // The cursor is still on the cell, so only the digit key is needed.
        Emulator.key('0' + m[2]);
        assertEquals(m[2] | ENTERED, board()[m[0]][m[1]][0]);
        int g = 0;
        while ((board()[g % 9][g / 9][0] & GIVEN) == 0) {
            g++;
        }
        int given = board()[g % 9][g / 9][0];
        // (d % 9) + 1 always gives a different digit from 1 to 9: 9 becomes 1 and 5 becomes 6. The
        // given must come back unchanged after the shake.
        enter(g % 9, g / 9, (given & 15) % 9 + 1);
        assertEquals(4, mode());
        Emulator.waitFor(() -> mode() == 3, 3000);
        assertEquals(given, board()[g % 9][g / 9][0]);
    }

    @Test
    public void solverCompletesAGeneratedPuzzleAndTheLastDigitShowsTheSolvedNotice() throws Exception {
        fresh(true);
        int[][][] puzzle = copy(board());
        menu(2);
        assertEquals(8, mode());
        Emulator.key('#');
        assertEquals(3, mode());
        int[][][] b = copy(board());
        int[] free = null;
        for (int i = 0; i < 81; i++) {
            int x = i % 9, y = i / 9, d = b[x][y][0] & 15;
            int[][][] c = copy(b);
            c[x][y][0] = 0;
            // Clearing the cell first keeps its own digit from counting against it, so this checks
            // that every solved cell is filled and consistent with its row, column and block.
            assertTrue(digit(b, x, y) > 0 && fits(c, x, y, d));
            if ((puzzle[x][y][0] & GIVEN) != 0) {
                assertEquals(puzzle[x][y][0], b[x][y][0]);
            } else {
                // Ends as the last non-given cell in scan order, to be erased and re-entered.
                free = new int[] { x, y, d };
            }
        }
        moveTo(free[0], free[1]);
        // The tests show '*' cycles digit, pencil and eraser modes. Two stars reach the eraser,
        // FIRE clears the cell, and a third star returns to digit mode.
        Emulator.keys('*', '*', Emulator.FIRE, '*');
        assertEquals(0, board()[free[0]][free[1]][0]);
        Emulator.key('0' + free[2]);
        // Re-entering the solved digit completes the board and shows a notice, which '*'
        // dismisses.
        assertEquals(19, mode());
        Emulator.key('*');
        assertEquals(3, mode());
    }

    @Test
    public void pencilKeepsFourMarksAndTheEraserTakesThemBackOneByOne() throws Exception {
        fresh(false);
        Emulator.key('*');
        enter(0, 0, 1);
        // A fifth mark does not fit in four slots: the board shakes and marks 1 to 4 stay.
        Emulator.keys('2', '3', '4', '5');
        assertEquals(4, mode());
        Emulator.waitFor(() -> mode() == 3, 3000);
        assertArrayEquals(new int[] { 1 | MARK, 2 | MARK, 3 | MARK, 4 | MARK }, board()[0][0]);
        // The eraser removes the newest mark first, and typing a digit replaces all the marks with
        // one ENTERED digit.
        Emulator.keys('*', Emulator.FIRE);
        assertArrayEquals(new int[] { 1 | MARK, 2 | MARK, 3 | MARK, 0 }, board()[0][0]);
        Emulator.keys('*', '7');
        assertArrayEquals(new int[] { 7 | ENTERED, 0, 0, 0 }, board()[0][0]);
        Emulator.keys('*', '*', Emulator.FIRE);
        assertArrayEquals(new int[4], board()[0][0]);
    }

    @Test
    public void solveOfADeadEndShowsTheUnsolvableNoticeAndKeepsTheBoard() throws Exception {
        fresh(false);
        // (0, 0) is left no digit: 1-4 in its row, 5-8 in its column, 9 in its block
        for (int d = 1; d <= 4; d++) {
            // Puts 1 to 4 at x 3 to 6 of row 0 and 5 to 8 at y 3 to 6 of column 0.
            enter(2 + d, 0, d);
            enter(0, d + 2, d + 4);
        }
        enter(1, 1, 9);
        int[][][] before = copy(board());
        menu(2);
        Emulator.key('#');
        assertEquals(12, mode());
        // The failed solve must leave every cell as it was.
        assertArrayEquals(before, copy(board()));
        Emulator.key('*');
        assertEquals(3, mode());
    }

    @Test
    public void eraseKeepsTheGivenDigitsAndEmptyClearsTheEntries() throws Exception {
        fresh(true);
        int[][][] puzzle = copy(board());
        int[] m = emptyCell();
        enter(m[0], m[1], m[2]);
        int[] n = emptyCell();
        // Switches to pencil, so n gets a mark rather than a digit.
        Emulator.key('*');
        enter(n[0], n[1], n[2]);
        int[][][] played = copy(board());
        menu(4);
        assertEquals(5, mode());
        // Declining erase keeps the board; accepting it restores the generated puzzle, removing
        // both the entry and the mark.
        Emulator.key('*');
        assertArrayEquals(played, copy(board()));
        menu(4);
        Emulator.key('#');
        assertArrayEquals(puzzle, copy(board()));
        // Two stars move from pencil through eraser back to digit mode, so the next key enters a
        // digit.
        Emulator.keys('*', '*');
        enter(m[0], m[1], m[2]);
        menu(3);
        assertEquals(9, mode());
        Emulator.key('#');
        for (int i = 0; i < 81; i++) {
            if ((puzzle[i % 9][i / 9][0] & GIVEN) == 0) {
                // After Empty, every non-given cell must be all zeros.
                assertArrayEquals(new int[4], board()[i % 9][i / 9]);
            }
        }
    }

    @Test
    public void loadAndSaveBeforeQuitBringBackTheSavedBoard() throws Exception {
        fresh(true);
        int[] m = emptyCell();
        enter(m[0], m[1], m[2]);
        menu(0);
        Emulator.key('*');
        int[][][] saved = copy(board());
        int[] n = emptyCell();
        enter(n[0], n[1], n[2]);
        // BACK with an unsaved change brings up a prompt; '*' closes it, Cancel closes the menu,
        // and Load brings back the saved board.
        Emulator.key(Emulator.BACK);
        assertEquals(6, mode());
        Emulator.key('*');
        menu(6);
        menu(1);
        assertArrayEquals(saved, copy(board()));
        enter(n[0], n[1], n[2]);
        int[][][] played = copy(board());
        menu(7);
        // Quit asks first; two '#' presses reach the menu, and the reopened board shows the move
        // made after loading, so it was saved.
        Emulator.key('#');
        assertEquals(15, mode());
        Emulator.key('#');
        assertTrue(Emulator.menuShowing());
        s = Emulator.open(0);
        assertArrayEquals(played, copy(board()));
    }
}
