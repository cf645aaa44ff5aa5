/*
 * Plays peg solitaire, game id 3, through the emulator's keys, reading the screen's state, board,
 * cursorPos and pegCount fields directly and its score, arrows, undo button and start position by
 * reflection. level() starts a fresh game at a chosen level, moveTo() walks the cursor by way of
 * row 3, jumps() makes a list of jumps, and message() waits for the message box with a given code.
 * States seen here are 4 for the level menu, 1 for play, 2 while a jump direction is chosen, 5 and
 * 7 for refused moves, 9 for a cleared board and 10 for no jump left. The tests cover jumps and
 * their score, level and cursor wrapping, refusals, undo, saved games and the end of a game.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class PegSolitaireTest {

    private static final int U = Emulator.UP, D = Emulator.DOWN, L = Emulator.LEFT, R = Emulator.RIGHT;

    /** Opens a fresh game, steps the level menu right n times and starts that level. */
    private static PegSolitaireScreen level(int n) throws Exception {
        Emulator.start();
        Emulator.deleteSave(3);
        PegSolitaireScreen peg = (PegSolitaireScreen) Emulator.open(3);
        assertEquals(4, peg.state);
        // Each RIGHT on the level menu moves on one level from the one first shown.
        for (int i = 0; i < n; i++) Emulator.key(R);
        Emulator.key(Emulator.FIRE);
        assertEquals(1, peg.state);
        return peg;
    }

    /** Moves the cursor to x, y by way of row 3, all holes on every level. */
    private static void moveTo(PegSolitaireScreen peg, int x, int y) throws Exception {
        // c is the live cursorPos array, so the loops see each move the keys make.
        int[] c = peg.cursorPos;
        while (c[1] != 3) Emulator.key(c[1] < 3 ? D : U);
        while (c[0] != x) Emulator.key(c[0] < x ? R : L);
        while (c[1] != y) Emulator.key(c[1] < y ? D : U);
    }

    /** Jumps as x, y, key: FIRE on the peg, then the key if it has several jumps. */
    private static void jumps(PegSolitaireScreen peg, int... moves) throws Exception {
        for (int i = 0; i < moves.length; i += 3) {
            moveTo(peg, moves[i], moves[i + 1]);
            Emulator.key(Emulator.FIRE);
            // State 2 means the peg has several jumps, so the given key picks one; a peg with one
            // jump jumps on FIRE.
            if (peg.state == 2) Emulator.key(moves[i + 2]);
        }
    }

    private static String cells(PegSolitaireScreen peg, int... xy) {
        String s = "";
        // Joins cell values in order: "001" means the first two cells are empty and the third
        // holds a peg.
        for (int i = 0; i < xy.length; i += 2) s += peg.board[xy[i]][xy[i + 1]];
        return s;
    }

    private static int score(PegSolitaireScreen peg) {
        return (Integer) Emulator.get(peg, "score");
    }

    private static String text(String key) {
        return Emulator.canvas().getProperty(key);
    }

    /** Waits for the message box that sends code; returns its text. */
    private static String message(int code) throws Exception {
        String[] text = new String[1];
        Emulator.waitFor(() -> {
            for (Sprite s = Emulator.canvas().spriteLayer.getFirst(); s != null; s = s.next) {
                // The wanted box is a sprite group with a running timer and the code in data[2];
                // its text is the lines of its third child's first frame, each with a leading
                // space that is trimmed at the end.
                if (s instanceof SpriteGroup && s.timer > 0 && s.data[2] == code) {
                    Sprite box = ((SpriteGroup) s).getFirst().next.next;
                    text[0] = "";
                    for (Object line : (Vector<?>) Emulator.get(box.tiles.frames[0], "lines")) {
                        text[0] += " " + line;
                    }
                    return true;
                }
            }
            return false;
        }, 5000);
        return text[0].trim();
    }

    @Test
    public void choosingLevelOneAndJumpingRemovesAPegAndScores() throws Exception {
        PegSolitaireScreen peg = level(1);
        // Level 1 starts with 24 pegs and the cursor on a peg.
        assertEquals(24, peg.pegCount);
        assertEquals(1, peg.board[peg.cursorPos[0]][peg.cursorPos[1]]);
        // The peg at 3,5 jumps up over 3,4 into 3,3, so the cells read 0, 0, 1, one peg is gone,
        // and the jump scores 100.
        jumps(peg, 3, 5, U);
        assertEquals("001", cells(peg, 3, 5, 3, 4, 3, 3));
        assertEquals(23, peg.pegCount);
        assertEquals(100, score(peg));
        Object[] hudRow = (Object[]) ((Vector<?>) Emulator.get(Emulator.canvas(), "hud")).elementAt(0);
        assertEquals(100, ((int[]) hudRow[3])[1]);
        Emulator.back();
    }

    @Test
    public void levelsWrapAndTheCursorSkipsNoHoleCellsWithWrap() throws Exception {
        Emulator.start();
        Emulator.deleteSave(3);
        PegSolitaireScreen peg = (PegSolitaireScreen) Emulator.open(3);
        // LEFT from the first level shown wraps to the last, which has 7 pegs; RIGHT comes back to
        // a board of 32 pegs.
        Emulator.key(L);
        assertEquals(7, peg.pegCount);
        assertEquals("01", cells(peg, 3, 0, 3, 1));
        Emulator.key(R);
        assertEquals(32, peg.pegCount);
        assertEquals("10", cells(peg, 3, 0, 3, 3));
        Emulator.key(Emulator.FIRE);
        assertArrayEquals(new int[] { 3, 4 }, peg.cursorPos);
        // From 3,4, four UPs reach 3,0 and the fifth wraps to 3,6.
        Emulator.keys(U, U, U, U, U);
        assertArrayEquals(new int[] { 3, 6 }, peg.cursorPos);
        // From 3,6 the first LEFT reaches 2,6 and the second wraps past the cells with no hole to
        // 4,6.
        Emulator.keys(L, L);
        assertArrayEquals(new int[] { 4, 6 }, peg.cursorPos);
        // DOWN wraps from 4,6 to 4,0, and RIGHT skips the cells with no hole and wraps to 2,0.
        Emulator.keys(D, R);
        assertArrayEquals(new int[] { 2, 0 }, peg.cursorPos);
        Emulator.back();
    }

    private static void refused(PegSolitaireScreen peg, int state, int code, String key) throws Exception {
        Sprite board = (Sprite) Emulator.get(peg, "boardGroup");
        int x = board.pos[0];
        // A refused FIRE sets the given state and shakes the board; by the time the message is
        // read the shake is over, the board is back where it was, and play resumes in state 1.
        Emulator.key(Emulator.FIRE);
        assertEquals(state, peg.state);
        assertTrue(board.animation instanceof ShakeAnimation);
        assertEquals(text(key), message(code));
        assertNull(board.animation);
        assertEquals(x, board.pos[0]);
        Emulator.waitFor(() -> peg.state == 1, 3000);
    }

    @Test
    public void aJumpNeedsAPegBesideAndAHoleBeyond() throws Exception {
        PegSolitaireScreen peg = level(1);
        // The starting peg has no jump (state 5, code 6); the empty hole above it has no peg
        // (state 7, code 8).
        refused(peg, 5, 6, "M_PEG_CANT_MOVE");
        Emulator.key(U);
        refused(peg, 7, 8, "M_PEG_NO_PEG");
        moveTo(peg, 2, 2);
        Emulator.key(Emulator.FIRE);
        assertEquals(2, peg.state);
        Sprite[] arrows = (Sprite[]) Emulator.get(peg, "arrows");
        // Arrows at 0 and 2 only: of R and L, only the left jump is made, leaving 0,2 full and 1,2
        // and 2,2 empty.
        assertTrue(arrows[0] != null && arrows[2] != null && arrows[1] == null && arrows[3] == null);
        Emulator.keys(R, L);
        assertEquals(1, peg.state);
        assertEquals("100", cells(peg, 0, 2, 1, 2, 2, 2));
        assertEquals(100, score(peg));
        Emulator.back();
    }

    @Test
    public void undoRestoresTheThreeCellsAndTheScore() throws Exception {
        PegSolitaireScreen peg = level(1);
        Sprite undo = (Sprite) Emulator.get(peg, "undoButton");
        assertFalse(undo.hasFlag(Sprite.VISIBLE));
        jumps(peg, 3, 5, U);
        assertTrue(undo.hasFlag(Sprite.VISIBLE));
        // '*' undoes the jump: the three cells come back, the score returns to 0, the cursor goes
        // back to the jumping peg and the button hides; a second '*' changes nothing.
        Emulator.key('*');
        assertEquals("110", cells(peg, 3, 5, 3, 4, 3, 3));
        assertEquals(0, score(peg));
        assertArrayEquals(new int[] { 3, 5 }, peg.cursorPos);
        assertFalse(undo.hasFlag(Sprite.VISIBLE));
        Emulator.key('*');
        assertEquals(0, score(peg));
        jumps(peg, 3, 5, U);
        moveTo(peg, 2, 2);
        Emulator.key(Emulator.FIRE);
        assertEquals(2, peg.state);
        // In state 2 the first SOFT_LEFT only cancels the choice; the second undoes the last jump.
        Emulator.key(Emulator.SOFT_LEFT);
        assertEquals(1, peg.state);
        assertEquals("001", cells(peg, 3, 5, 3, 4, 3, 3));
        assertEquals(100, score(peg));
        Emulator.key(Emulator.SOFT_LEFT);
        assertEquals("110", cells(peg, 3, 5, 3, 4, 3, 3));
        assertEquals(0, score(peg));
        jumps(peg, 3, 1, D);
        // startPos is the position of the peg that made the first jump, here 3,1.
        assertArrayEquals(new int[] { 3, 1 }, (int[]) Emulator.get(peg, "startPos"));
        Emulator.back();
    }

    @Test
    public void aGameLeftAfterJumpsComesBackOnReopenAndOnTheNextRun() throws Exception {
        PegSolitaireScreen peg = level(1);
        // Two jumps give 22 pegs and 200 points, which come back both on reopen and after a
        // restart.
        jumps(peg, 3, 5, U, 2, 2, L);
        String board = Arrays.deepToString(peg.board);
        int[] start = ((int[]) Emulator.get(peg, "startPos")).clone();
        Emulator.back();
        for (int run = 0; run < 2; run++) {
            if (run == 1) Emulator.restart();
            peg = (PegSolitaireScreen) Emulator.open(3);
            assertEquals(1, peg.state);
            assertEquals(board, Arrays.deepToString(peg.board));
            assertEquals(22, peg.pegCount);
            assertEquals(200, score(peg));
            assertArrayEquals(start, (int[]) Emulator.get(peg, "startPos"));
            Emulator.back();
        }

        peg = level(4);
        jumps(peg, 3, 2, L, 3, 0, D, 3, 2, R);
        Emulator.back();
        peg = (PegSolitaireScreen) Emulator.open(3);
        // After three jumps on level 4 and a reopen, the whole of column 3 is empty, and one more
        // jump leaves 7 pegs with 400 points.
        assertEquals("0000000", cells(peg, 3, 0, 3, 1, 3, 2, 3, 3, 3, 4, 3, 5, 3, 6));
        jumps(peg, 2, 0, D);
        assertEquals(7, peg.pegCount);
        assertEquals(400, score(peg));
        Emulator.back();
    }

    @Test
    public void noJumpLeftEndsTheGameAsAFailOrAClearWithTheStartBonus() throws Exception {
        PegSolitaireScreen peg = level(6);
        // Two jumps on level 6 leave 5 pegs with no jump: state 10, the remaining count, then game
        // over.
        jumps(peg, 3, 2, U, 3, 4, D);
        assertEquals(10, peg.state);
        assertEquals("5 " + text("M_PEG_REMAINING"), message(10));
        assertEquals(text("G_GAME_OVER"), message(13));
        Emulator.waitFor(Emulator::menuShowing, 5000);

        peg = level(5);
        // Eight jumps on level 5 clear the board in state 9 for 8 × 100 = 800 points.
        jumps(peg, 2, 3, L, 4, 3, L, 3, 1, D, 3, 3, L, 0, 3, R, 3, 5, U, 2, 3, R, 4, 3, R);
        assertEquals(9, peg.state);
        assertEquals(text("M_PEG_BOARD_CLEAR"), message(9));
        assertEquals(text("G_GAME_OVER"), message(13));
        assertEquals(800, score(peg));
        Emulator.waitFor(Emulator::menuShowing, 5000);

        peg = level(2);
        // A level 2 game is left after five jumps and finished after a reopen: fifteen jumps in
        // all give 1500, and the start-position bonus (message 11) adds 16 × 50 = 800 more.
        jumps(peg, 3, 3, D, 1, 3, R, 1, 4, R, 4, 3, U, 4, 1, L);
        Emulator.back();
        peg = (PegSolitaireScreen) Emulator.open(3);
        jumps(peg, 2, 1, D, 4, 4, L, 3, 2, D, 3, 4, L, 0, 4, R, 2, 3, D, 2, 5, R, 6, 4, L, 4, 5, U, 5, 3, L);
        assertEquals(9, peg.state);
        assertEquals(text("M_PEG_BOARD_CLEAR"), message(9));
        assertEquals(text("M_PEG_START_POSITION_BONUS"), message(11));
        assertEquals(1500 + 16 * 50, score(peg));
        assertEquals(text("G_GAME_OVER"), message(13));
        Emulator.waitFor(Emulator::menuShowing, 5000);

        // After a finished game the next open shows the level menu again.
        assertEquals(4, ((PegSolitaireScreen) Emulator.open(3)).state);
        Emulator.back();
    }
}
