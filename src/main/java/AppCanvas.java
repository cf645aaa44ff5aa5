/**
 * The running canvas as Sudoku reaches it, with the colour helpers and the immediate repaint.
 */
public abstract class AppCanvas extends GameEngine {

    public static AppCanvas instance;
    public static SoundBackend music;

    public AppCanvas() {
        instance = this;
        music = audio;
    }

    /**
     * Each channel less the amount, no lower than 0.
     */
    public static int[] darken(int[] rgb, int[] amount) {
        return shift(rgb, amount, -1);
    }

    /**
     * Each channel plus the amount, no higher than 255.
     */
    public static int[] lighten(int[] rgb, int[] amount) {
        return shift(rgb, amount, 1);
    }

    private static int[] shift(int[] rgb, int[] amount, int sign) {
        int[] result = new int[3];
        for (int i = 0; i < 3; i++) {
            result[i] = Math.max(0, Math.min(255, rgb[i] + sign * amount[i]));
        }
        return result;
    }

    /**
     * Paints the screen now, for work that holds the event thread.
     */
    public void refresh() {
        repaint();
        serviceRepaints();
    }
}
