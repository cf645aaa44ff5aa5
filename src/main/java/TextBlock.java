import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A frame that is text: the string is broken at '\n' and wrapped at the style's width, and the
 * lines are drawn centred on the point the frame is drawn at.
 */
public class TextBlock extends ImageSource {

    protected BitmapFont font;
    protected TextStyle style;
    private Vector lines;
    private int[] color;

    public TextBlock(BitmapFont font, TextStyle style, String text, int[] unused) {
        super(null, 0, 0, 0, 0);
        this.font = font;
        this.style = style;
        layout(text);
    }

    protected void layout(String text) {
        lines = new Vector();
        for (int start = 0; start <= text.length();) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            wrap(text.substring(start, end));
            start = end + 1;
        }
        w = 0;
        for (int i = 0; i < lines.size(); i++) {
            w = Math.max(w, font.stringWidth((String) lines.elementAt(i), style));
        }
        h = lines.size() * (font.height + style.lineGap) - style.lineGap;
    }

    private void wrap(String line) {
        while (font.stringWidth(line, style) > style.width) {
            int cut = line.lastIndexOf(' ');
            while (cut > 0 && font.stringWidth(line.substring(0, cut), style) > style.width) {
                cut = line.lastIndexOf(' ', cut - 1);
            }
            if (cut <= 0) {
                // no break fits: the rest of the line stays whole
                break;
            }
            lines.addElement(line.substring(0, cut));
            line = line.substring(cut + 1);
        }
        lines.addElement(line);
    }

    /**
     * The colour filled behind the text.
     */
    public void setColor(int[] rgb) {
        color = rgb;
    }

    public void draw(Graphics g, int cx, int cy) {
        if (color != null || style.background >= 0) {
            if (color != null) {
                g.setColor(color[0], color[1], color[2]);
            } else {
                g.setColor(style.background);
            }
            g.fillRect(cx - w / 2, cy - h / 2, w, h);
        }
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            font.draw(g, line, cx - font.stringWidth(line, style) / 2, cy - h / 2 + i * (font.height + style.lineGap));
        }
    }
}
