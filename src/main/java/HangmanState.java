import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A Hangman game as it is saved: the word, which of its letters are found, which letters of the
 * alphabet are still free (true), the figure stage, the score and the spare lives.
 */
public final class HangmanState {

    public String word = "";
    public int wordLength;
    public boolean[] found = new boolean[0];
    public boolean[] letterFree = new boolean[26];
    public int level;
    public int score;
    public int lives = 2;

    public void write(DataOutputStream out) throws IOException {
        out.writeUTF(word);
        out.writeInt(level);
        out.writeInt(score);
        out.writeInt(lives);
        for (int i = 0; i < wordLength; i++) {
            out.writeBoolean(found[i]);
        }
        for (int i = 0; i < 26; i++) {
            out.writeBoolean(letterFree[i]);
        }
    }

    public void read(DataInputStream in) throws IOException {
        word = in.readUTF();
        wordLength = word.length();
        level = in.readInt();
        score = in.readInt();
        lives = in.readInt();
        found = new boolean[wordLength];
        for (int i = 0; i < wordLength; i++) {
            found[i] = in.readBoolean();
        }
        for (int i = 0; i < 26; i++) {
            letterFree[i] = in.readBoolean();
        }
    }
}
