/**
 * A sideways drift: x moves by the speed (property 10220220, fixed point) every frame, and the
 * speed falls by the damping (property 21100211, fixed point) until it is spent.
 */
public class Wobble extends Animation {

    private int x;
    private int speed;
    private int damping;

    public Wobble(Sprite target) {
        super(target);
        x = GameEngine.toFixed(target.pos[0]);
    }

    public boolean setProperty(int key, int value) {
        if (key == 10220220) {
            speed = value;
        } else if (key == 21100211) {
            damping = value;
        } else {
            return super.setProperty(key, value);
        }
        return true;
    }

    public void update() {
        x += speed;
        ((Sprite) target).pos[0] = GameEngine.roundToPixels(x);
        if (Math.abs(speed) <= damping) {
            state = 90800;
        }
        speed -= speed > 0 ? damping : -damping;
    }
}
