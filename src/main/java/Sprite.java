import javax.microedition.lcdui.Graphics;

/**
 * A thing on the screen: a tile set drawn at an anchor point, pos (also read as coords, center
 * and position) in its parent's coordinates. The tile set's frames give its box relative to that
 * point; the edge setters move the point so that an edge lands where asked. data[2] (also tags
 * and attributes) is the event code that reaches listener when the sprite's timer runs out or,
 * after setEvent(8, ...), when its animation ends.
 */
public class Sprite {

    public static final int VISIBLE = 4096;

    public int[] pos = new int[2];
    public int[] coords = pos;
    public int[] center = pos;
    public int[] position = pos;
    public short[] data = new short[3];
    public short[] tags = data;
    public short[] attributes = data;
    public BaseScreen listener;
    public Object tag;
    public Object userData;
    public Sprite next;
    /** Groups keep their children in depth order; sprites placed by no layer go on top. */
    public int depth = Integer.MAX_VALUE;
    /** The index the sprite was given when it was added. */
    public int layer;
    /** When above 0, the sprite is hidden every other blinkRate milliseconds. */
    public int blinkRate;
    /** A box set here replaces the one the frames give. */
    public RectRegion _bounds = new RectRegion(0, 0, 0, 0);

    SpriteGroup parent;
    TileSet tiles;
    SpriteControl motion;
    Animation animation;
    int timer;
    int event;
    private int flags = VISIBLE;
    private int anchor = -1;

    public Sprite(TileSet tiles) {
        this.tiles = tiles;
    }

    public Sprite(int x, int y, TileSet tiles) {
        this(tiles);
        pos[0] = x;
        pos[1] = y;
    }

    public void setTileSet(TileSet tiles) {
        this.tiles = tiles;
    }

    public void setTiles(TileSet tiles) {
        setTileSet(tiles);
    }

    public void setFrames(TileSet tiles) {
        setTileSet(tiles);
    }

    /**
     * The box relative to pos: {x, y, w, h}.
     */
    int[] local() {
        if ((_bounds.w | _bounds.h) != 0) {
            return new int[] { _bounds.x, _bounds.y, _bounds.w, _bounds.h };
        }
        return TileSet.place(anchor, tiles == null ? new int[4] : tiles.getBounds());
    }

    /**
     * The box in the parent's coordinates: {left, top, w, h}.
     */
    public int[] getBounds() {
        int[] box = local();
        return new int[] { pos[0] + box[0], pos[1] + box[1], box[2], box[3] };
    }

    public int[] position() {
        return getBounds();
    }

    public int getWidth() {
        return local()[2];
    }

    public int getRight() {
        int[] box = getBounds();
        return box[0] + box[2];
    }

    public int getBottom() {
        int[] box = getBounds();
        return box[1] + box[3];
    }

    public void setX(int left) {
        pos[0] += left - getBounds()[0];
    }

    public void setLeft(int left) {
        setX(left);
    }

    public void setY(int top) {
        pos[1] += top - getBounds()[1];
    }

    public void setTop(int top) {
        setY(top);
    }

    public void setRight(int right) {
        pos[0] += right - getRight();
    }

    public void setBottom(int bottom) {
        pos[1] += bottom - getBottom();
    }

    /**
     * Places the frames by Graphics anchor bits; the sprite stays where it is on the screen.
     */
    public void setAnchor(int anchor) {
        int[] box = getBounds();
        this.anchor = anchor;
        setX(box[0]);
        setY(box[1]);
    }

    public void setLayer(int depth) {
        this.depth = depth;
    }

    public void show() {
        flags |= VISIBLE;
    }

    public void hide() {
        flags &= ~VISIBLE;
    }

    public boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    /**
     * Effect n blinks the sprite, n frames shown and n hidden.
     */
    public void setEffect(int effect) {
        blinkRate = effect * MenuScreen.FRAME_TIME;
    }

    /**
     * Type 8 sends the sprite's event to its listener when its animation ends.
     */
    public void setEvent(int type, byte unused) {
        event = type;
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
    }

    public void addMotion(SpriteControl motion) {
        this.motion = motion;
    }

    public void remove() {
        if (parent != null) {
            parent.removeChild(this);
        }
    }

    public void release() {
        remove();
        tiles.clear();
    }

    /**
     * Draws the current frame at pos moved by dx, dy into any Graphics.
     */
    public void paint(int dx, int dy, Graphics g) {
        if (tiles == null || !hasFlag(VISIBLE) || blinkRate > 0 && System.currentTimeMillis() / blinkRate % 2 != 0) {
            return;
        }
        int[] own = tiles.getBounds();
        int[] placed = TileSet.place(anchor, own);
        tiles.draw(g, dx + pos[0] + placed[0] - own[0], dy + pos[1] + placed[1] - own[1]);
    }
}
