import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas as MenuMIDlet drives it: the settings it writes, the sizes measured before the
 * canvas is made, and the frame loop. Every frame runs on the display's event thread, as the
 * keys and the painting do, so the games never see two of them at once.
 */
public abstract class MenuScreen extends AppCanvas implements Runnable {

    /** Milliseconds per frame. */
    public static final int FRAME_TIME = 40;

    public static String pathSeparator;
    public static boolean debug;
    public static int levelA;
    public static int levelB;
    public static int softKeyLeft;
    public static int softKeyRight;
    public static int clearKey;
    public static long lastPauseTime;

    public String logText = "";
    public boolean paused;
    private Timer timer;
    private volatile boolean framePending;

    /**
     * Keeps the MIDlet and sets every size before the canvas is made: the full-screen canvas
     * size, and the size class the screens lay out by (8, 12, 18, 24, 36 or 48, from the height).
     */
    public static void initialize(MIDlet m) {
        midlet = m;
        Canvas probe = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        probe.setFullScreenMode(true);
        width = probe.getWidth();
        height = probe.getHeight();
        Platform.screenWidth = Platform.WIDTH = MainCanvas.SCREEN_WIDTH = width;
        Platform.screenHeight = Platform.HEIGHT = MainCanvas.SCREEN_HEIGHT = height;
        Platform.screenSize = height >= 960 ? 48 : height >= 640 ? 36 : height >= 480 ? 24 : height >= 320 ? 18
            : height >= 220 ? 12 : 8;
        BaseScreen.unit = BaseScreen.UNIT = BaseScreen.gridSize = Platform.screenSize;
        Platform.hostGap = width / 2;
        Platform.defaultFont = FontLoader.getDefaultFont();
        Platform.highlight = new int[] { 250, 236, 196 };
        Platform.shadow = new int[] { 122, 49, 17 };
    }

    public void start() {
        if (Platform.fullScreen) {
            audio.setFullScreen(this);
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                if (!framePending) {
                    framePending = true;
                    Display.getDisplay(midlet).callSerially(MenuScreen.this);
                }
            }
        }, 0, FRAME_TIME);
    }

    /**
     * One frame: unless paused, the counter moves on and the shell steps; then the screen is
     * painted.
     */
    public synchronized void run() {
        framePending = false;
        if (!paused) {
            frame++;
            step();
        }
        repaint();
    }

    protected abstract void step();

    /**
     * Forgets the keys held, whose releases a pause may swallow.
     */
    public void prepareSuspend() {
        clearKeys();
    }

    public abstract void pause();

    public abstract void resume();

    public void shutdown() {
        timer.cancel();
        audio.stopAll();
    }
}
