import javax.microedition.lcdui.Image;

/**
 * A sprite showing a whole image, as the hosts do. Its reactions make it hop for a few frames.
 */
public class ImageSprite extends Sprite {

    private int restY;

    public ImageSprite(Image image) {
        super(new TileSet(image));
    }

    /**
     * Starts a hop that lands back where it began; a hop under way is left to finish.
     */
    public void react() {
        if (motion != null) {
            return;
        }
        restY = pos[1];
        ScrollState hop = new ScrollState(this);
        hop.set(21100213, GameEngine.toFixed(restY));
        hop.set(21100214, 0);
        hop.set(4, 9);
        hop.set(3, -BaseScreen.unit / 3);
        addMotion(hop);
    }

    public void animate() {
        react();
    }

    public void toggle() {
        react();
    }

    public void stopAnimation() {
        if (motion != null) {
            motion = null;
            pos[1] = restY;
        }
    }
}
