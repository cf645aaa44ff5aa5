/**
 * A font seen as a grid of glyph cells. tileWidth is the ascent and tileHeight the descent of a
 * line, so their sum is the line height and half of it reaches the middle of a glyph.
 */
public abstract class TileGrid extends Font {

    public int tileWidth;
    public int tileHeight;
}
