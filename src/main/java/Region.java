/**
 * A rectangle made from its four values.
 */
public class Region extends Rectangle {

    public Region(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }
}
