/**
 * A region that can be set from an {x, y, w, h} array; Sprite keeps its own bounds in one.
 */
public class RectRegion extends Region {

    public RectRegion(int x, int y, int w, int h) {
        super(x, y, w, h);
    }

    public void set(int[] bounds) {
        x = bounds[0];
        y = bounds[1];
        w = bounds[2];
        h = bounds[3];
    }
}
