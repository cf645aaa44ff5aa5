import javax.microedition.lcdui.Image;

/**
 * A frame showing a whole image.
 */
public class ImageFrame extends ImageSource {

    public ImageFrame(Image image) {
        super(image);
    }
}
