/*
 * Keeps item labels and their ids in two parallel vectors, moves a selection index with the keys,
 * and paints every row itself, centred on the sprite's position inside a box sized by local. An
 * optional title takes one extra row above the items that can never be chosen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu of items on buttons, one above the other: UP and DOWN move the choice, FIRE hands the
 * chosen item's id to listener.onMenuSelect. The button tile set has the plain frame first and
 * the chosen one second.
 */
public class LevelMenu extends SpriteGroup {

    private TileSet button;
    private BitmapFont font;
    /**
     * Same index as ids, so addItem must always add to both.
     */
    private Vector labels = new Vector();
    private Vector ids = new Vector();
    /**
     * Index into labels; starts at 0, the first item.
     */
    private int selected;
    private int padding;
    private int spacing;
    private int[] textColor = Platform.MENU_TEXT;
    private int[] highlightColor = Platform.MENU_HIGHLIGHT;
    private int[] backgroundColor = Platform.MENU_BACKGROUND;
    private TileSet cursor;
    private String title;

    /**
     * The font must be a BitmapFont, as the cast requires.
     */
    public LevelMenu(BaseScreen listener, TileSet button, Font font) {
        this.listener = listener;
        this.button = button;
        this.font = (BitmapFont) font;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public void setTextColor(int[] rgb) {
        textColor = rgb;
    }

    public void setHighlightColor(int[] rgb) {
        highlightColor = rgb;
    }

    public void setBackgroundColor(int[] rgb) {
        backgroundColor = rgb;
    }

    public void setCursor(TileSet cursor) {
        this.cursor = cursor;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Adds an item; no item here has an icon.
     */
    public void addItem(String label, Image icon, int id) {
        labels.addElement(label);
        ids.addElement(new Integer(id));
    }

    private int rows() {
        return labels.size() + (title == null ? 0 : 1);
    }

    /**
     * Box centred on the sprite's point: with buttons 20 high, spacing 4, padding 6 and three
     * items plus a title, h = 4 * 24 - 4 + 12 = 104, so the box runs from -52 to 52.
     */
    int[] local() {
        int[] box = button.getBounds();
        int w = box[2] + 2 * padding;
        int h = rows() * (box[3] + spacing) - spacing + 2 * padding;
        return new int[] { -w / 2, -h / 2, w, h };
    }

    public void handleKey(int keyCode) {
        int action = AppCanvas.instance.getGameAction(keyCode);
        int count = labels.size();
        if (action == Canvas.UP) {
            // Adding count - 1 keeps the index non-negative and wraps: with three items, UP from 0
            // gives 2.
            selected = (selected + count - 1) % count;
        } else if (action == Canvas.DOWN) {
            selected = (selected + 1) % count;
        } else if (action == Canvas.FIRE) {
            listener.onMenuSelect(this, ((Integer) ids.elementAt(selected)).intValue());
        }
    }

    public void close() {
        remove();
    }

    public void paint(int dx, int dy, Graphics g) {
        if (!hasFlag(VISIBLE)) {
            return;
        }
        int[] box = getBounds();
        int step = button.getBounds()[3] + spacing;
        // x is the box's centre line; y starts at the middle of the first row, each row being step
        // pixels tall.
        int x = dx + box[0] + box[2] / 2;
        int y = dy + box[1] + padding + step / 2;
        g.setColor(backgroundColor[0], backgroundColor[1], backgroundColor[2]);
        g.fillRect(dx + box[0], dy + box[1], box[2], box[3]);
        // The title, when set, is row -1 and gets no button; since selected is never negative it
        // is always drawn in textColor.
        for (int row = title == null ? 0 : -1; row < labels.size(); row++, y += step) {
            String text = row < 0 ? title : (String) labels.elementAt(row);
            int[] color = row == selected ? highlightColor : textColor;
            if (row >= 0) {
                button.setFrame(row == selected ? 1 : 0);
                button.draw(g, x, y);
            }
            if (row == selected && cursor != null) {
                cursor.draw(g, x - box[2] / 2, y);
            }
            g.setColor(color[0], color[1], color[2]);
            // Centres the text on the row, horizontally by its width and vertically by the font
            // height.
            font.draw(g, text, x - font.stringWidth(text, null) / 2, y - font.height / 2);
        }
    }
}
