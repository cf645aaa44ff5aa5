/**
 * Shakes a sprite sideways: its x moves by the speed (property 3) every frame and turns back at
 * the limits, property 0 the right one and property 1 the left one. The shake lasts its frames
 * times property 10220222, the repeat count (1 unless set; 127 shakes until removed).
 */
public class ShakeAnimation extends Animation {

    private int frames;
    private int framesLeft;
    private int repeats = 1;

    public ShakeAnimation(Sprite target, int frames) {
        super(target);
        this.frames = frames;
        framesLeft = frames;
    }

    public boolean setProperty(int key, int value) {
        if (key == 10220222) {
            repeats = value;
            return true;
        }
        return super.setProperty(key, value);
    }

    public void update() {
        int[] pos = ((Sprite) target).pos;
        pos[0] += getProperty(3);
        if (pos[0] >= getProperty(0) || pos[0] <= getProperty(1)) {
            pos[0] = Math.max(getProperty(1), Math.min(getProperty(0), pos[0]));
            setProperty(3, -getProperty(3));
        }
        if (--framesLeft == 0) {
            framesLeft = frames;
            if (repeats != 127 && --repeats == 0) {
                state = 90800;
            }
        }
    }
}
