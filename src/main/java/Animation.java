/**
 * A control in a sprite's animation slot; when it stops, a sprite with setEvent(8, ...) sends
 * its event.
 */
public abstract class Animation extends SpriteControl {

    public Animation(Sprite target) {
        super(target, 0);
    }

    public void setValue(int key, int value) {
        setProperty(key, value);
    }
}
