import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The canvas's services to the games: strings, the default font, sound tracks, named records and
 * each game's save, kept in the record store under "save" and the game's screen id.
 */
public abstract class MainCanvas extends MenuScreen {

    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;

    /** The game chosen on the main menu, 0 to 3. */
    public int screenId;
    /** Picks the strings and words files: "" reads /strings.txt and /words.txt. */
    public String languageSuffix = "";
    private Hashtable strings;
    private Hashtable tracks = new Hashtable();

    public static void playMusic(int track, int loops) {
        audio.playTrack(track, loops);
    }

    /**
     * The text for a key from the strings file, or the key itself when the file has none.
     */
    public String getProperty(String key) {
        if (strings == null) {
            try {
                strings = Assets.readTable("/strings" + languageSuffix + ".txt");
            } catch (IOException e) {
                strings = new Hashtable();
            }
        }
        String text = (String) strings.get(key);
        return text == null ? key : text;
    }

    public BitmapFont getFont() {
        return FontLoader.getDefaultFont();
    }

    /**
     * The handle of a MIDI track (/name.mid), loaded once; below 0 when it cannot play.
     */
    public int loadTrack(String name) {
        Integer track = (Integer) tracks.get(name);
        if (track == null) {
            int handle = -1;
            InputStream in = Assets.getResourceAsStream("/" + name + ".mid");
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                for (int b = in.read(); b != -1; b = in.read()) {
                    bytes.write(b);
                }
                handle = audio.loadSound(bytes.toByteArray(), 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            track = new Integer(handle);
            tracks.put(name, track);
        }
        return track.intValue();
    }

    /**
     * Leaves the running game for the main menu, keeping its save.
     */
    public abstract void quit();

    /**
     * A fresh stream on this game's save; IOException when there is none.
     */
    public DataInputStream openSaveData() throws IOException {
        return loadRecord(saveName());
    }

    public void saveData(byte[] data) throws IOException {
        saveRecord(saveName(), data);
    }

    String saveName() {
        return "save" + screenId;
    }

    public static void saveRecord(String name, byte[] data) throws IOException {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            throw new IOException(e.toString());
        }
    }

    public static DataInputStream loadRecord(String name) throws IOException {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (RecordStoreException e) {
            throw new IOException(e.toString());
        }
    }
}
