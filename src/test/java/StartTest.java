/*
 * Opens games 0 to 3 from the menu in turn, checks the class of each screen returned, and goes
 * back to the menu between them.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void opensEachGameFromTheMenuAndComesBack() throws Exception {
        Emulator.start();
        String[] names = { "SudokuScreen", "MinesweeperScreen", "HangmanScene", "PegSolitaireScreen" };
        for (int id = 0; id < 4; id++) {
            Object screen = Emulator.open(id);
            assertEquals(names[id], screen.getClass().getName());
            Emulator.back();
        }
    }
}
