import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Reads resources from the jar: raw streams, and the KEY=value text files that hold the strings
 * and the font descriptions.
 */
public class Assets {

    public static InputStream getResourceAsStream(String path) {
        return Assets.class.getResourceAsStream(path);
    }

    /**
     * Reads a UTF-8 file of KEY=value lines; a missing file gives an empty table.
     */
    public static Hashtable readTable(String path) throws IOException {
        Hashtable table = new Hashtable();
        InputStream in = getResourceAsStream(path);
        if (in == null) {
            return table;
        }
        InputStreamReader reader = new InputStreamReader(in, "UTF-8");
        StringBuffer line = new StringBuffer();
        for (int c = reader.read(); c != -1 || line.length() > 0; c = reader.read()) {
            if (c != -1 && c != '\n') {
                line.append((char) c);
                continue;
            }
            String text = line.toString().trim();
            int split = text.indexOf('=');
            if (split > 0) {
                table.put(text.substring(0, split), text.substring(split + 1));
            }
            line.setLength(0);
        }
        reader.close();
        return table;
    }
}
