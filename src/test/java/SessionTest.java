import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The MIDlet's pause and resume, as the emulator calls them, reaching the running game.
 */
public class SessionTest {

    @Test
    public void pauseStopsTheGameAndResumeBringsItBack() throws Exception {
        Emulator.start();
        Emulator.deleteSave(3);
        Object peg = Emulator.open(3);
        Emulator.keys(Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
        assertEquals(31, Emulator.get(peg, "pegCount"));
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
}
