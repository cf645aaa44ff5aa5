/**
 * Minesweeper's name for the sideways shake.
 */
public class Menu extends ShakeAnimation {

    public Menu(Sprite target, int frames) {
        super(target, frames);
    }
}
