import javax.microedition.lcdui.Image;

/**
 * Sudoku's host beside the soft keys; it reacts to each digit entered.
 */
public class HostPanel extends ImageSprite {

    public HostPanel(Image image) {
        super(image);
    }

    public void notifyInput() {
        react();
    }
}
