import javax.microedition.lcdui.Graphics;

/**
 * A frame that is a rectangle at x, y from the point it is drawn at, filled or outlined in one
 * colour. An outline covers w + 1 by h + 1 pixels, as Graphics.drawRect does.
 */
public class FilledRect extends ImageSource {

    public boolean filled = true;
    private int[] color = { 0, 0, 0 };

    public FilledRect(int x, int y, int w, int h) {
        super(null, x, y, w, h);
    }

    public void setColor(int[] rgb) {
        color = rgb;
    }

    public int[] getBounds() {
        return new int[] { x, y, w, h };
    }

    public void draw(Graphics g, int ax, int ay) {
        g.setColor(color[0], color[1], color[2]);
        if (filled) {
            g.fillRect(ax + x, ay + y, w, h);
        } else {
            g.drawRect(ax + x, ay + y, w, h);
        }
    }
}
