/**
 * Moves a sprite's y coordinate with fixed-point physics. Each update adds the speed, or a smaller
 * pendingStep, to the position, adds gravity in free flight, and on a positive-speed crossing of
 * limit bounces with bounceLoss removed until the speed runs out or maxBounces is reached. The
 * position is kept in fixed point but re-read from the sprite whenever its pixel y was changed
 * from outside. Properties are read and written through integer keys, with unknown keys passed to
 * SpriteControl, and state changes go through tryState, whose false result makes update return
 * before moving the sprite.
 */
public final class ScrollState extends SpriteControl {

    /**
     * Fixed-point y; the sprite's coords[1] receives its rounded pixel value.
     */
    private int position;
    private int scrollSpeed;
    /**
     * Fixed-point step set through key 18101001; when nonzero and no larger than the speed, it
     * replaces the speed as the move, in the speed's direction.
     */
    private int pendingStep;
    private int gravity;
    private int bounceLoss;
    private int maxSpeed;
    /**
     * Fixed-point position where positive-speed motion bounces; starts at Integer.MAX_VALUE until
     * key 21100213 sets it.
     */
    private int limit;
    private int maxBounces;
    private int bounceCount;
    /**
     * Holds the pixel y written by the last update so outside moves can be noticed; during update
     * it briefly holds the previous fixed-point position for the bounce split.
     */
    private int lastPosition;

    public ScrollState(Sprite target) {
        super(target, 0x10);
        pendingStep = 0;
        reset(target, 0x10);
    }

    /**
     * Restores defaults: maxSpeed of 10 pixels in fixed point, no set limit, bounce count 0, speed
     * 0 through key 3 and state 90801 through key 2. lastPosition is set to Integer.MAX_VALUE so
     * the first update re-reads the sprite's y.
     */
    public final void reset(Sprite target, int mode) {
        super.reset(target, mode);
        gravity = GameEngine.DEFAULT_GRAVITY;
        bounceLoss = 409;
        maxSpeed = GameEngine.toFixed(10);
        limit = Integer.MAX_VALUE;
        maxBounces = 127;
        lastPosition = Integer.MAX_VALUE;
        bounceCount = 0;
        setProperty(3, 0);
        setProperty(2, 90801);
        super.setProperty(0, GameEngine.toPixels(limit));
        position = GameEngine.toFixed(target.coords[1]);
    }

    public final void update() {
        // Update does nothing in state 90800; setting key 2 to 90803 puts the state back to 90801
        // and clears the bounce count.
        if (state == 90800) {
            return;
        }
        // A differing pixel y means something else moved the sprite, so the position restarts from
        // it and drops the old fraction.
        if (((Sprite) super.target).coords[1] != lastPosition) {
            position = GameEngine.toFixed(((Sprite) super.target).coords[1]);
        }
        lastPosition = position;
        int prevSpeed = scrollSpeed;
        // With speed 3.0, a step of 1.0 moves 1.0 in the speed's direction, while a step of 5.0
        // falls back to moving 3.0.
        if (pendingStep != 0 && Math.abs(pendingStep) <= Math.abs(scrollSpeed)) {
            position += scrollSpeed > 0 ? pendingStep : -pendingStep;
        } else {
            position += scrollSpeed;
        }
        if (position >= limit && scrollSpeed > 0) {
            // 127 means there is no cap on the number of rebounds.
            if (bounceCount >= maxBounces && maxBounces != 127) {
                // With the bounce budget spent, mode 9 of property 4 snaps to the limit and any
                // other mode enters state 10; a failed transition ends the update before the
                // sprite moves.
                if (getProperty(4) == 9) {
                    if (!snapTo(limit)) {
                        return;
                    }
                } else if (!tryState(10)) {
                    return;
                }
            } else {
                int overshoot = position - limit;
                int ratio;
                // ratio is the share of last frame's move that happened before reaching limit,
                // used to split gravity before and after the bounce.
                int motionDelta = limit - lastPosition;
                if (prevSpeed != 0) {
                    // Example: last position 90.0, limit 100.0 and speed 20.0 give a ratio of 0.5,
                    // so half the frame's gravity is added before the bounce and half after it.
                    ratio = GameEngine.divide(motionDelta, prevSpeed);
                } else {
                    ratio = GameEngine.FIXED_ONE;
                }
                scrollSpeed += Math.abs(GameEngine.multiply(gravity, ratio));
                // Each bounce removes bounceLoss; speed at or below zero after that settles at
                // limit.
                scrollSpeed -= bounceLoss;
                if (scrollSpeed <= 0) {
                    if (!snapTo(limit)) {
                        return;
                    }
                } else {
                    // A remaining positive speed is reversed for the rebound, and the frame's
                    // gravity after the bounce is added to it.
                    scrollSpeed = -scrollSpeed;
                    if (ratio != GameEngine.FIXED_ONE) {
                        scrollSpeed += Math.abs(GameEngine.multiply(gravity, GameEngine.FIXED_ONE - ratio));
                    }
                }
                // Unless key 2 reads 90800, as snapTo sets it, the overshoot is mirrored back
                // (110.0 past a 100.0 limit becomes 90.0) and state 8 is entered.
                if (getProperty(2) != 90800) {
                    position = limit - overshoot;
                    if (!tryState(8)) {
                        return;
                    }
                }
                bounceCount++;
            }
        } else {
            int prev = scrollSpeed;
            scrollSpeed += gravity;
            // In mode 20 of property 4, the frame where a negative speed turns non-negative is the
            // turning point; entering state 20 there stops the control and zeroes gravity.
            if (getProperty(4) == 20 && prev < 0 && scrollSpeed >= 0) {
                if (tryState(20)) {
                    scrollSpeed = 0;
                    gravity = 0;
                }
            }
        }
        // Clamping comes after bounce and gravity, so neither leaves the speed beyond plus or
        // minus maxSpeed for the next frame.
        if (scrollSpeed <= -maxSpeed) {
            scrollSpeed = -maxSpeed;
        } else if (scrollSpeed > maxSpeed) {
            scrollSpeed = maxSpeed;
        }
        ((Sprite) super.target).coords[1] = GameEngine.roundToPixels(position);
        // The next update compares the sprite against this value to detect outside moves.
        lastPosition = ((Sprite) super.target).coords[1];
    }

    /**
     * Stops exactly at pos and sets key 2 to 90800, which makes the bounce code skip the
     * mirroring; returns whether state 9 was entered.
     */
    private final boolean snapTo(int pos) {
        scrollSpeed = 0;
        position = pos;
        setProperty(2, 90800);
        return tryState(9);
    }

    /**
     * Key 3 reports the speed in whole pixels and key 10220220 the raw fixed-point value; the
     * other keys return fields as stored.
     */
    public final int getProperty(int key) {
        switch (key) {
        case 21100216:
            return position;
        case 3:
            return GameEngine.toPixels(scrollSpeed);
        case 21100210:
            return gravity;
        case 21100211:
            return bounceLoss;
        case 21100212:
            return maxSpeed;
        case 21100213:
            return limit;
        case 21100214:
            return maxBounces;
        case 10220220:
            return scrollSpeed;
        default:
            return super.getProperty(key);
        }
    }

    /**
     * Key 3 takes whole pixels and converts them, while 10220220 takes raw fixed point; maxSpeed
     * keeps only the magnitude, so -5 and 5 give the same cap. Setting limit also passes its pixel
     * value to SpriteControl property 0.
     */
    public final boolean setProperty(int key, int value) {
        switch (key) {
        case 2:
            if (value == 90803) {
                state  = 90801;
                bounceCount = 0;
                return true;
            }
            return super.setProperty(key, value);
        case 3:
            scrollSpeed = GameEngine.toFixed(value);
            return true;
        case 21100216:
            position = value;
            return true;
        case 18101001:
            pendingStep = GameEngine.toFixed(value);
            return true;
        case 10220220:
            scrollSpeed = value;
            return true;
        case 21100210:
            gravity = value;
            return true;
        case 21100211:
            bounceLoss = value;
            return true;
        case 21100212:
            maxSpeed = Math.abs(value);
            return true;
        case 21100213:
            limit = value;
            super.setProperty(0, GameEngine.toPixels(limit));
            return true;
        case 21100214:
            maxBounces = value;
            return true;
        default:
            return super.setProperty(key, value);
        }
    }
}
