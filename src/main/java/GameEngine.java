import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The top of the canvas chain: images, random numbers, fixed point with 12 fraction bits, the
 * sound object, the keys held down and the frame counter.
 */
public abstract class GameEngine extends Canvas {

    public static final int FIXED_ONE = 4096;
    /** Gravity added to a falling sprite's speed every frame, in fixed point. */
    public static int DEFAULT_GRAVITY = FIXED_ONE / 2;

    public static int width;
    public static int height;
    public static boolean soundEnabled = true;
    public static SoundBackend audio;
    public static SoundBackend player;
    static MIDlet midlet;
    private static Random randomizer = new Random();
    private static int keys;

    /** Set by the games to ask for a redraw; nothing reads them, as every frame is painted whole. */
    public int redraw;
    public int fullRedraw;
    int frame;

    public GameEngine() {
        audio = new AudioPlayer(this);
        player = audio;
    }

    public static MIDlet getMIDlet() {
        return midlet;
    }

    public static Image createImage(String name) throws IOException {
        return Image.createImage(MenuScreen.pathSeparator + name);
    }

    /**
     * A mutable image filled with one colour (0xRRGGBB).
     */
    public static Image createBlankImage(int w, int h, int color) {
        Image image = Image.createImage(Math.max(w, 1), Math.max(h, 1));
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        return image;
    }

    public static Image createBuffer(int w, int h, int color) {
        return createBlankImage(w, h, color);
    }

    public static int random(int n) {
        return randomizer.nextInt(n);
    }

    public static int toFixed(int pixels) {
        return pixels << 12;
    }

    public static int toPixels(int fixed) {
        return fixed >> 12;
    }

    public static int roundToPixels(int fixed) {
        return (fixed + FIXED_ONE / 2) >> 12;
    }

    public static int multiply(int a, int b) {
        return (int) (((long) a * b) >> 12);
    }

    public static int divide(int a, int b) {
        return (int) (((long) a << 12) / b);
    }

    public static int fixedMul(int a, int b) {
        return multiply(a, b);
    }

    public static int fixedDiv(int a, int b) {
        return divide(a, b);
    }

    /**
     * Non-zero while a key with that game action is held down.
     */
    public static int getKeyState(int action) {
        return action < 32 ? keys & (1 << action) : 0;
    }

    static void clearKeys() {
        keys = 0;
    }

    public boolean isKeyHeld(int action) {
        return getKeyState(action) != 0;
    }

    public boolean isActionHeld(int action) {
        return isKeyHeld(action);
    }

    /**
     * True once every n frames.
     */
    public boolean hasTicked(int n) {
        return frame % n == 0;
    }

    /**
     * The Canvas game action where there is one; the soft keys give 15 (left) and 17 (right), and
     * any other key gives its own code.
     */
    public int getGameAction(int keyCode) {
        if (keyCode == MenuScreen.softKeyLeft || keyCode == -6) {
            return 15;
        }
        if (keyCode == MenuScreen.softKeyRight || keyCode == -7) {
            return 17;
        }
        int action = super.getGameAction(keyCode);
        return action != 0 ? action : keyCode;
    }

    protected synchronized void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (action >= 0 && action < 32) {
            keys |= 1 << action;
        }
        handleKey(keyCode);
    }

    protected synchronized void keyReleased(int keyCode) {
        int action = getGameAction(keyCode);
        if (action >= 0 && action < 32) {
            keys &= ~(1 << action);
        }
    }

    public abstract void handleKey(int keyCode);
}
