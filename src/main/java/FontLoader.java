/**
 * Holds the default font, the one the HUD, the messages and the games' text use.
 */
public class FontLoader {

    public static int hudRows;
    private static BitmapFont defaultFont;

    public static void setFont(BitmapFont font) {
        defaultFont = font;
    }

    public static BitmapFont getDefaultFont() {
        if (defaultFont == null) {
            defaultFont = new BitmapFont(javax.microedition.lcdui.Font.getDefaultFont());
        }
        return defaultFont;
    }
}
