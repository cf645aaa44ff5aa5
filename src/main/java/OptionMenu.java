/**
 * The sideways shake as Minesweeper and Peg Solitaire create it.
 */
public class OptionMenu extends Menu {

    public OptionMenu(Sprite target, int frames) {
        super(target, frames);
    }

    public void setParam(int key, int value) {
        setProperty(key, value);
    }
}
