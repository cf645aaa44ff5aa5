/**
 * A text frame whose string can be changed, as Minesweeper's cell counts are.
 */
public class TextSprite extends TextBlock {

    public TextSprite(Font font, TextStyle style, String text, int[] unused) {
        super((BitmapFont) font, style, text, unused);
    }

    public void setText(String text) {
        layout(text);
    }
}
