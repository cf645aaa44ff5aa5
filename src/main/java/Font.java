/**
 * A font as the games measure it: the height of one line in pixels.
 */
public abstract class Font {

    public int height;
}
