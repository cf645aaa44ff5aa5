import javax.microedition.lcdui.Canvas;

/**
 * The calls the games and the engine make on the sound object, GameEngine.audio; AudioPlayer is
 * the one that plays them.
 */
public interface SoundBackend {

    int loadSound(byte[] data, int type);

    void playTrack(int index, int loops);

    void stopTrack(int index);

    void stopAll();

    void setFullScreen(Canvas canvas);

    void setVolume(int level);
}
