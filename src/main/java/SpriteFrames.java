import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sudoku's name for a tile set, with the frame stepping its tool cursor uses.
 */
public class SpriteFrames extends TileSet {

    public SpriteFrames() {
    }

    public SpriteFrames(Image image) {
        super(image);
    }

    public SpriteFrames(ImageSource source) {
        super(source);
    }

    public SpriteFrames(Image image, int x, int y, int w, int h, int count) {
        super(image, x, y, w, h, count);
    }

    public void centerAnchor() {
        setAnchor(Graphics.HCENTER | Graphics.VCENTER);
    }

    public int getFrame() {
        return frame;
    }

    public void nextFrame() {
        setFrame((frame + 1) % frames.length);
    }
}
