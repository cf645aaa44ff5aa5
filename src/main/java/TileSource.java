/**
 * A text frame made from a font seen as a glyph grid, as Hangman's letters are.
 */
public class TileSource extends TextBlock {

    public TileSource(TileGrid font, TextStyle style, String text, int[] unused) {
        super((BitmapFont) font, style, text, unused);
    }
}
