import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * What runs across the games: the MIDlet's pause and resume, and saves from one run to the next.
 */
public class SessionTest {

    /** Opens a fresh Peg Solitaire game and makes the first jump of level 0. */
    private static Object jump() throws Exception {
        Emulator.start();
        Emulator.deleteSave(3);
        Object peg = Emulator.open(3);
        Emulator.keys(Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
        assertEquals(31, Emulator.get(peg, "pegCount"));
        return peg;
    }

    @Test
    public void pauseStopsTheGameAndResumeBringsItBack() throws Exception {
        Object peg = jump();
        Sprite undo = (Sprite) Emulator.get(peg, "undoButton");
        assertTrue(undo.hasFlag(Sprite.VISIBLE));
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(Emulator.canvas().paused);
        assertFalse(undo.hasFlag(Sprite.VISIBLE));
        int frame = Emulator.frame();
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
    public void aSaveLastsToTheNextRun() throws Exception {
        jump();
        Emulator.back();
        Emulator.restart();
        Object peg = Emulator.open(3);
        assertEquals(31, Emulator.get(peg, "pegCount"));
        assertEquals(100, peg.getClass().getMethod("getScore").invoke(peg));
        Emulator.back();
    }
}
