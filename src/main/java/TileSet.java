import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The frames a sprite shows: one whole image, a strip of frames cut from a sheet, or one frame
 * source such as a rectangle or a text. The current frame lives here, so sprites sharing a tile
 * set show the same frame; copy() gives a sprite its own. With a frame delay the frames play by
 * themselves, once per loop count (0 loops for ever).
 */
public class TileSet {

    ImageSource[] frames;
    int frame;
    private int anchor = -1;
    private int[] bounds;
    private int delay;
    private int loops;
    private int played;
    private int ticks;
    private int step = 1;
    private TileSet background;

    public TileSet() {
        frames = new ImageSource[0];
    }

    public TileSet(Image image) {
        this(new ImageSource(image));
    }

    public TileSet(ImageSource source) {
        frames = new ImageSource[] { source };
    }

    public TileSet(Image image, int x, int y, int w, int h, int count) {
        this(image, x, y, w, h, count, 0, 127);
    }

    /**
     * Cuts count frames of w by h from x, y: left to right, or top to bottom when flags holds 16.
     * A delay other than 127 plays them once, that many frames each.
     */
    public TileSet(Image image, int x, int y, int w, int h, int count, int flags, int delay) {
        frames = new ImageSource[count];
        for (int i = 0; i < count; i++) {
            frames[i] = (flags & 16) != 0 ? new ImageSource(image, x, y + i * h, w, h)
                : new ImageSource(image, x + i * w, y, w, h);
        }
        if (delay != 127) {
            this.delay = delay;
            loops = 1;
        }
    }

    public TileSet copy() {
        TileSet copy = new TileSet();
        copy.frames = frames;
        copy.frame = frame;
        copy.anchor = anchor;
        copy.bounds = bounds;
        copy.delay = delay;
        copy.loops = loops;
        copy.step = step;
        copy.background = background;
        return copy;
    }

    public ImageSource[] getFrames() {
        return frames;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public void setFrameDelay(int delay) {
        this.delay = delay;
    }

    public void setLoopCount(int loops) {
        this.loops = loops;
    }

    /**
     * Style 4 plays the frames backwards.
     */
    public void setAnimationStyle(int style) {
        step = style == 4 ? -1 : 1;
    }

    /**
     * Mode 1 plays the frames once, so the sprite goes when they have played.
     */
    public void setMode(int mode) {
        loops = mode;
    }

    /**
     * Places the frames by Graphics anchor bits instead of centring them.
     */
    public void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    public void setBackground(TileSet background) {
        this.background = background;
    }

    /**
     * Sets the box the tile set reports; the frames are drawn as before.
     */
    public void setBounds(int[] bounds) {
        this.bounds = bounds;
    }

    public void setFrameRect(int[] bounds) {
        setBounds(bounds);
    }

    public void prepare() {
        for (int i = 0; i < frames.length; i++) {
            frames[i] = frames[i].cut();
        }
    }

    public void clear() {
        frames = new ImageSource[0];
        frame = 0;
    }

    /**
     * The current frame's box relative to the sprite's point: {x, y, w, h}.
     */
    public int[] getBounds() {
        if (bounds != null) {
            return bounds;
        }
        return frames.length == 0 ? new int[4] : place(anchor, frames[frame].getBounds());
    }

    public int[] area() {
        return getBounds();
    }

    public void draw(Graphics g, int x, int y) {
        if (background != null) {
            background.draw(g, x, y);
        }
        if (frames.length > 0) {
            int[] own = frames[frame].getBounds();
            int[] placed = place(anchor, own);
            frames[frame].draw(g, x + placed[0] - own[0], y + placed[1] - own[1]);
        }
    }

    /**
     * Moves on one frame of the animation; false once a counted animation has played.
     */
    boolean animate() {
        if (delay == 0 || frames.length == 0 || ++ticks < delay) {
            return true;
        }
        ticks = 0;
        frame += step;
        if (frame >= 0 && frame < frames.length) {
            return true;
        }
        frame = step > 0 ? 0 : frames.length - 1;
        return loops == 0 || ++played < loops;
    }

    /**
     * A w by h box placed at the anchor point by the Graphics anchor bits; -1 keeps it as it is.
     */
    static int[] place(int anchor, int[] box) {
        if (anchor < 0) {
            return box;
        }
        int x = (anchor & Graphics.HCENTER) != 0 ? -box[2] / 2 : (anchor & Graphics.RIGHT) != 0 ? -box[2] : 0;
        int y = (anchor & Graphics.VCENTER) != 0 ? -box[3] / 2 : (anchor & Graphics.BOTTOM) != 0 ? -box[3] : 0;
        return new int[] { x, y, box[2], box[3] };
    }
}
