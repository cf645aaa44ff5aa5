import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * A font the games draw with. It draws with a MIDP system font; a .gfnt resource names that font
 * with face=, style= and size= lines holding the javax.microedition.lcdui.Font constants.
 */
public class BitmapFont extends TileGrid {

    private javax.microedition.lcdui.Font font;

    BitmapFont(javax.microedition.lcdui.Font font) {
        this.font = font;
        height = font.getHeight();
        tileWidth = font.getBaselinePosition();
        tileHeight = height - tileWidth;
    }

    public BitmapFont(String path) throws IOException {
        this(load(Assets.readTable(path)));
    }

    private static javax.microedition.lcdui.Font load(Hashtable table) {
        return javax.microedition.lcdui.Font.getFont(Integer.parseInt((String) table.get("face")),
            Integer.parseInt((String) table.get("style")), Integer.parseInt((String) table.get("size")));
    }

    public int stringWidth(String text, TextStyle style) {
        return font.stringWidth(text);
    }

    /**
     * Draws one line with its top left corner at x, y in the palette colour.
     */
    public void draw(Graphics g, String text, int x, int y) {
        g.setFont(font);
        g.setColor(Platform.paletteColors[0], Platform.paletteColors[1], Platform.paletteColors[2]);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
