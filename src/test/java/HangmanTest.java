/*
 * Plays Hangman, game id 2, inside the shared emulator by pressing keys as a player would, and
 * reads the scene's private fields by reflection to check word, score, lives, found letters and
 * the figure's level. Each test deletes save 2 before opening, so it starts on a fresh game, and
 * ends with Emulator.back(), so the next test starts on the main menu. Several tests leave and
 * reopen the game, or restart the program, to check that the state comes back from the record
 * store. Back-buffer pixels stand in for the drawn figure, and HUD rows for the shown numbers.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class HangmanTest {

    /** A failed test may stop inside the game: go back to the menu, so the next one starts there. */
    @After
    public void backToTheMenu() throws Exception {
        if (!Emulator.menuShowing()) {
            Emulator.back();
        }
    }

    @Test
    public void guessedLetterIsRevealedScoredAndComesBackAfterBack() throws Exception {
        HangmanScene game = openAfresh();
        HangmanState s = state(game);
        String word = s.word;
        char c = word.charAt(0);
        // The word's first letter is sure to be in the word, so this guess always hits at least
        // once.
        guess(game, c);
        Sprite[] letters = (Sprite[]) Emulator.get(game, "letterSprites");
        int hits = 0;
        for (int i = 0; i < word.length(); i++) {
            boolean hit = word.charAt(i) == c;
            assertEquals(word + " " + i, hit, letters[i].hasFlag(Sprite.VISIBLE));
            hits += hit ? 1 : 0;
        }
        // The expected score is the number of hits times the letter's entry in the static
        // letterScores table, indexed by c - 'a'; passing the class makes Emulator.get read the
        // static field. For example, two hits of a letter worth 3 give 6.
        assertEquals(hits * ((int[]) Emulator.get(HangmanScene.class, "letterScores"))[c - 'a'], s.score);
        assertEquals(s.score, hud(0));
        assertFalse(alphabet(game)[c - 'a'].hasFlag(Sprite.VISIBLE));
        // Waits until the state field is back to 1, the same state guess waits for before moving
        // the cursor, so the game is not left mid-reveal.
        waitForPlay(game);
        Emulator.back();

        HangmanScene again = open();
        HangmanState t = state(again);
        // A new scene object, so the equal fields below come from the saved game and not from an
        // object kept alive.
        assertNotSame(game, again);
        assertEquals(word, t.word);
        assertEquals(s.score, t.score);
        assertEquals(s.lives, t.lives);
        assertArrayEquals(s.found, t.found);
        assertArrayEquals(s.letterFree, t.letterFree);
        // Letter 0 is the letter guessed above, so it must show again after the reopen.
        assertTrue(((Sprite[]) Emulator.get(again, "letterSprites"))[0].hasFlag(Sprite.VISIBLE));
        assertFalse(alphabet(again)[c - 'a'].hasFlag(Sprite.VISIBLE));
        Emulator.back();
    }

    @Test
    public void wrongGuessesDrawTheFigureAndNineCostALife() throws Exception {
        HangmanScene game = openAfresh();
        HangmanState s = state(game);
        // Pixels before any wrong guess, to compare against once the figure is drawn.
        int[] blank = buffer(game);
        guess(game, miss(s.word, 0));
        // Twelve frames after a miss the figure is still unchanged; the first piece appears later,
        // when level reaches 1.
        Emulator.frames(12);
        assertEquals(0, s.level);
        assertArrayEquals(blank, buffer(game));
        Emulator.waitFor(() -> s.level == 1, 5000);
        assertFalse(Arrays.equals(blank, buffer(game)));
        assertEquals(0, s.score);
        assertEquals(2, s.lives);
        // Eight more misses make nine in all, which costs a life: lives drops from 2 to 1, level
        // goes back to 0 and the figure is cleared.
        for (int n = 1; n < 9; n++) {
            guess(game, miss(s.word, n));
        }
        Emulator.waitFor(() -> s.lives == 1, 10000);
        assertEquals(0, s.level);
        assertEquals(1, hud(1));
        waitForPlay(game);
        assertArrayEquals(blank, buffer(game));
        Emulator.back();
        // The lost life and the cleared level survive leaving and reopening.
        HangmanState t = state(open());
        assertEquals(1, t.lives);
        assertEquals(0, t.level);
        Emulator.back();
    }

    @Test
    public void solvedWordGivesFivePerUnusedLetterThenANewRound() throws Exception {
        HangmanScene game = openAfresh();
        HangmanState s = state(game);
        String word = s.word;
        // One miss first, so used counts it: used is 1 plus the word's distinct letters. For a
        // word with four distinct letters, used is 5 and the expected bonus is (26 - 5) × 5 = 105.
        guess(game, miss(word, 0));
        int used = 1;
        for (char c = 'a'; c <= 'z'; c++) {
            if (word.indexOf(c) >= 0) {
                guess(game, c);
                used++;
            }
        }
        int score = s.score;
        // left while "Word complete!" shows, the solved word goes on when it is reopened
        Emulator.frames(60);
        Emulator.back();
        HangmanScene again = open();
        HangmanState t = state(again);
        // The bonus is added only after the reopen, so the test waits for the score to move before
        // checking it.
        Emulator.waitFor(() -> t.score != score, 10000);
        assertEquals(score + (26 - used) * 5, t.score);
        Emulator.waitFor(() -> !t.word.equals(word), 10000);
        waitForPlay(again);
        // Starting the new round leaves the score as the bonus made it.
        assertEquals(score + (26 - used) * 5, t.score);
        assertEquals(0, t.level);
        assertEquals(2, t.lives);
        assertArrayEquals(new boolean[t.word.length()], t.found);
        for (int i = 0; i < 26; i++) {
            assertTrue(t.letterFree[i]);
            assertTrue(alphabet(again)[i].hasFlag(Sprite.VISIBLE));
        }
        Emulator.back();
    }

    @Test
    public void wordPointerGoesOnBetweenRunsAndStartsOverAtTheEnd() throws Exception {
        Emulator.start();
        List<String> words = new ArrayList<>();
        // words.txt holds readUTF strings one after another, each a two-byte length and its bytes,
        // read until the stream is empty.
        DataInputStream in = new DataInputStream(HangmanTest.class.getResourceAsStream("/words.txt"));
        while (in.available() > 0) {
            words.add(in.readUTF());
        }
        Emulator.deleteSave(2);
        String first = state(open()).word;
        // The stored pointer is the index after the word just used, so the first word is
        // words.get(pointer - 1).
        int pointer = pointer();
        assertTrue(pointer > 0);
        assertEquals(words.get(pointer - 1), first);
        Emulator.back();
        // A restart keeps the record store, so the next word follows on at words.get(pointer).
        Emulator.restart();
        Emulator.deleteSave(2);
        assertEquals(words.get(pointer), state(open()).word);
        assertEquals(pointer + 1, pointer());
        Emulator.back();

        // Sets the pointer to words.size(), one past the last word, as a four-byte big-endian int
        // in record 1; setRecord needs record 1 to exist, which the opens above created.
        Emulator.onEventThread(() -> {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                new DataOutputStream(bytes).writeInt(words.size());
                RecordStore store = RecordStore.openRecordStore("word_pointer", true);
                store.setRecord(1, bytes.toByteArray(), 0, 4);
                store.closeRecordStore();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Emulator.deleteSave(2);
        // From past the end the choice wraps to word 0 and the pointer becomes 1.
        assertEquals(words.get(0), state(open()).word);
        assertEquals(1, pointer());
        Emulator.back();
    }

    static int pointer() throws Exception {
        int[] value = new int[1];
        Emulator.onEventThread(() -> {
            try {
                RecordStore store = RecordStore.openRecordStore("word_pointer", false);
                // Runs on the event thread so the read cannot overlap the game writing the same
                // record.
                value[0] = new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1))).readInt();
                store.closeRecordStore();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return value[0];
    }

    static HangmanScene open() throws Exception {
        return (HangmanScene) Emulator.open(2);
    }

    /** Opens a new game: the program started, with no save kept. */
    static HangmanScene openAfresh() throws Exception {
        Emulator.start();
        Emulator.deleteSave(2);
        return open();
    }

    /** The value the HUD shows in row i (0 score, 1 lives). */
    static int hud(int i) {
        // Each HUD row is an Object[] whose element 3 is an int[] holding the shown value at index
        // 1.
        return ((int[]) ((Object[]) ((Vector<?>) Emulator.get(Emulator.canvas(), "hud")).elementAt(i))[3])[1];
    }

    static HangmanState state(Object game) {
        return (HangmanState) Emulator.get(game, "state_data");
    }

    static Sprite[] alphabet(Object game) {
        return (Sprite[]) Emulator.get(game, "sprite_alphabet");
    }

    static void waitForPlay(Object game) throws Exception {
        Emulator.waitFor(() -> ((Integer) Emulator.get(game, "state")) == 1, 10000);
    }

    static int[] buffer(Object game) throws Exception {
        Image image = (Image) Emulator.get(game, "backBuffer");
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        // Copies the pixels on the event thread, so no frame is drawn into the buffer during the
        // copy.
        Emulator.onEventThread(() -> image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight()));
        return rgb;
    }

    /** The n-th letter of the alphabet that is not in the word. */
    static char miss(String word, int n) {
        // Counts n down on each letter missing from the word; for "cab" and n = 1, 'd' is the 0th
        // miss and 'e' is returned.
        for (char c = 'a';; c++) {
            if (word.indexOf(c) < 0 && n-- == 0) {
                return c;
            }
        }
    }

    /** Moves the cursor to the letter as a player does, RIGHT along its row, DOWN to the next, and presses FIRE. */
    static void guess(Object game, char c) throws Exception {
        waitForPlay(game);
        Sprite letter = alphabet(game)[c - 'a'];
        // Presses RIGHT while the cursor's row is the letter's parent row and DOWN otherwise,
        // stopping when the letter is selected or after 40 presses; the assert then names the
        // letter that could not be reached.
        for (int i = 0; i < 40 && Emulator.get(game, "sprite_selected_letter") != letter; i++) {
            Vector<?> rows = (Vector<?>) Emulator.get(game, "rows");
            Object row = rows.elementAt((Integer) Emulator.get(game, "rowPos"));
            Emulator.key(row == Emulator.get(letter, "parent") ? Emulator.RIGHT : Emulator.DOWN);
        }
        assertSame("cursor on " + c, letter, Emulator.get(game, "sprite_selected_letter"));
        Emulator.key(Emulator.FIRE);
    }
}
