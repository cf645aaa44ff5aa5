/*
 * Checks, through the emulator's MIDletBridge, that pausing the MIDlet stops frames and hides the
 * peg game's undo sprite, and that resuming restores both. It also checks that a held arrow keeps
 * moving game 2's cursor until the key is released. Each test starts the emulator, deletes the
 * game's save so it opens fresh, opens the game by index, and ends with Emulator.back().
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * What runs under every game: the MIDlet's pause and resume as the emulator calls them, and the
 * keys held down.
 */
public class SessionTest {

    @Test
    public void pauseStopsTheGameAndResumeBringsItBack() throws Exception {
        Emulator.start();
        Emulator.deleteSave(3);
        Object peg = Emulator.open(3);
        Emulator.keys(Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
        // FIRE, DOWN, FIRE makes one move, leaving 31 pegs; after resume, SOFT_LEFT brings the
        // count back to 32, so the undo button still works.
        assertEquals(31, Emulator.get(peg, "pegCount"));
        Sprite undo = (Sprite) Emulator.get(peg, "undoButton");
        assertTrue(undo.hasFlag(Sprite.VISIBLE));
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(Emulator.canvas().paused);
        assertFalse(undo.hasFlag(Sprite.VISIBLE));
        int frame = Emulator.frame();
        // The frame counter must not change over 300 ms while paused, which shows no frames are
        // drawn.
        Thread.sleep(300);
        assertEquals(frame, Emulator.frame());
        MIDletBridge.getMIDletAccess().startApp();
        assertFalse(Emulator.canvas().paused);
        assertTrue(undo.hasFlag(Sprite.VISIBLE));
        Emulator.frames(2);
        Emulator.keys(Emulator.SOFT_LEFT);
        assertEquals(32, Emulator.get(peg, "pegCount"));
        Emulator.back();
    }

    @Test
    public void aHeldArrowKeepsMovingUntilReleased() throws Exception {
        Emulator.start();
        Emulator.deleteSave(2);
        Object hangman = Emulator.open(2);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Emulator.RIGHT);
        // A single press with no release must move the cursor at least three steps within three
        // seconds, or waitFor fails.
        Emulator.waitFor(() -> (Integer) Emulator.get(hangman, "cursorPos") >= 3, 3000);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Emulator.RIGHT);
        // One frame after release lets any step already in flight land, so the ten later frames
        // must leave the position unchanged.
        Emulator.frames(1);
        Object moved = Emulator.get(hangman, "cursorPos");
        Emulator.frames(10);
        assertEquals(moved, Emulator.get(hangman, "cursorPos"));
        Emulator.back();
    }
}
