import javax.microedition.lcdui.Graphics;

/**
 * A sprite holding other sprites, linked by next from getFirst(), in the group's coordinates and
 * drawn in order after the group's own frames. Its box is the one it was made with, or the union
 * of its children's boxes.
 */
public class SpriteGroup extends Sprite {

    private Sprite first;
    private int[] color;

    public SpriteGroup() {
        super(null);
    }

    public SpriteGroup(int x, int y, int w, int h) {
        this();
        _bounds.set(new int[] { x, y, w, h });
    }

    public Sprite getFirst() {
        return first;
    }

    /**
     * Adds a child after every child of the same or a lower depth.
     */
    public void add(Sprite sprite) {
        Sprite after = null;
        int index = 0;
        for (Sprite child = first; child != null && child.depth <= sprite.depth; child = child.next) {
            after = child;
            index++;
        }
        link(sprite, after, index);
    }

    /**
     * Adds a child at an index; a larger index adds it last.
     */
    public void insert(Sprite sprite, int index) {
        Sprite after = null;
        int at = 0;
        for (Sprite child = first; child != null && at < index; child = child.next) {
            after = child;
            at++;
        }
        link(sprite, after, at);
    }

    private void link(Sprite sprite, Sprite after, int index) {
        sprite.remove();
        sprite.parent = this;
        sprite.layer = index;
        if (after == null) {
            sprite.next = first;
            first = sprite;
        } else {
            sprite.next = after.next;
            after.next = sprite;
        }
    }

    void removeChild(Sprite sprite) {
        if (first == sprite) {
            first = sprite.next;
        }
        for (Sprite child = first; child != null; child = child.next) {
            if (child.next == sprite) {
                child.next = sprite.next;
            }
        }
        sprite.parent = null;
        sprite.next = null;
    }

    public void clear() {
        while (first != null) {
            removeChild(first);
        }
    }

    int[] local() {
        if ((_bounds.w | _bounds.h) != 0) {
            return super.local();
        }
        int[] union = new int[4];
        for (Sprite child = first; child != null; child = child.next) {
            int[] box = child.getBounds();
            if (child == first) {
                union = box;
            } else {
                int right = Math.max(union[0] + union[2], box[0] + box[2]);
                int bottom = Math.max(union[1] + union[3], box[1] + box[3]);
                union[0] = Math.min(union[0], box[0]);
                union[1] = Math.min(union[1], box[1]);
                union[2] = right - union[0];
                union[3] = bottom - union[1];
            }
        }
        return union;
    }

    /**
     * Fixes the group's box to the union of its children as they stand now.
     */
    public void updateBounds() {
        _bounds.set(new int[4]);
        _bounds.set(local());
    }

    public void layout() {
        updateBounds();
    }

    public void setColor(int[] rgb) {
        color = rgb;
    }

    public int[] getColor() {
        return color;
    }

    public void paint(int dx, int dy, Graphics g) {
        if (hasFlag(VISIBLE)) {
            super.paint(dx, dy, g);
            for (Sprite child = first; child != null; child = child.next) {
                child.paint(dx + pos[0], dy + pos[1], g);
            }
        }
    }

    public void draw(int dx, int dy, Graphics g) {
        paint(dx, dy, g);
    }
}
