/**
 * The hooks the Platform calls on the running game: when it starts (loadTheme, onEnter, resume),
 * on every frame (updateInput), for the keys, on pause and resume, and when it is left.
 */
public abstract class Screen {

    public abstract void loadTheme();

    public void onEnter() {
    }

    public abstract void resume();

    /**
     * Called once a frame after the sprites have moved, for the keys held down.
     */
    public boolean updateInput() {
        return true;
    }

    public abstract void keyPressed(int keyCode);

    public abstract void keyReleased(int keyCode);

    /**
     * Called with the back key; the screens leave through goBack or ask first.
     */
    public abstract boolean handleBack();

    public void onPauseChanged(boolean paused) {
    }

    public abstract void releaseResources();
}
