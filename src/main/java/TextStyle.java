/**
 * How a block of text is laid out: the fill behind it (-1 for none, else 0xRRGGBB), the gap
 * between its lines and the width at which it wraps.
 */
public class TextStyle {

    public int background;
    public int lineGap;
    public int width;

    public TextStyle(int background, int lineGap, int unused, int width) {
        this.background = background;
        this.lineGap = lineGap;
        this.width = width;
    }
}
