/**
 * Something that moves a sprite a little every frame; the loop calls update() once a frame until
 * property 2, the run state, is 90800 (stopped). Properties 0 to 4 are kept here: 0 the upper
 * limit in pixels, 1 the lower limit, 2 the run state, 3 the speed in pixels and 4 the end mode.
 */
public abstract class SpriteControl {

    protected Object target;
    protected int state;
    private int[] values = new int[5];

    public SpriteControl(Sprite target, int mode) {
        reset(target, mode);
    }

    /**
     * Attaches the control to a sprite and sets it running; no control here needs the mode.
     */
    public void reset(Sprite target, int mode) {
        this.target = target;
        state = 90801;
    }

    public abstract void update();

    public int getProperty(int key) {
        if (key == 2) {
            return state;
        }
        return key >= 0 && key < values.length ? values[key] : 0;
    }

    public boolean setProperty(int key, int value) {
        if (key == 2) {
            state = value;
        } else if (key >= 0 && key < values.length) {
            values[key] = value;
        } else {
            return false;
        }
        return true;
    }

    public void set(int key, int value) {
        setProperty(key, value);
    }

    /**
     * Entering an event state (a bounce, settling, a cap reached): every one goes on here.
     */
    protected boolean tryState(int event) {
        return true;
    }
}
