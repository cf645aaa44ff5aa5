/**
 * Sudoku's name for a filled or outlined rectangle frame.
 */
public class RectShape extends FilledRect {

    public RectShape(int x, int y, int w, int h) {
        super(x, y, w, h);
    }
}
