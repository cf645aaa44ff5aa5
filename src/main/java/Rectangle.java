/**
 * A rectangle x, y, w, h; the type of the screens' click areas.
 */
public class Rectangle {

    public int x;
    public int y;
    public int w;
    public int h;
}
