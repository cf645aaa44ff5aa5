import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One frame: a region of an image, drawn centred on the point it is given. The image is drawn as
 * it is when the frame is drawn, so a buffer painted later shows its new content.
 */
public class ImageSource {

    protected Image image;
    protected int x;
    protected int y;
    protected int w;
    protected int h;

    public ImageSource(Image image) {
        this(image, 0, 0, image.getWidth(), image.getHeight());
    }

    ImageSource(Image image, int x, int y, int w, int h) {
        this.image = image;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /**
     * The frame's box relative to the point it is drawn at.
     */
    public int[] getBounds() {
        return new int[] { -w / 2, -h / 2, w, h };
    }

    public void draw(Graphics g, int cx, int cy) {
        g.drawRegion(image, x, y, w, h, 0, cx - w / 2, cy - h / 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The same frame as an image of its own, cut out of the sheet once.
     */
    ImageSource cut() {
        return image == null ? this : new ImageSource(Image.createImage(image, x, y, w, h, 0));
    }
}
