import java.io.IOException;

/**
 * What the four games share: the canvas under the names they use, the size class, their sprites
 * (kept in the Platform's sprite layer), timers and messages whose events come back to the
 * listener, the HUD rows, the save and the way back to the main menu.
 */
public abstract class BaseScreen extends Screen {

    /** The size class: 8, 12, 18, 24, 36 or 48. */
    public static int unit;
    public static int UNIT;
    public static int gridSize;
    /** The height of a bar above the screen; this platform has none. */
    public static int unitGap;
    public static int BAR_HEIGHT;
    public static int topMargin;
    public static BitmapFont defaultFont;
    public static int[] backgroundColors;
    public static int[] highlightColor;
    public static int[] shadowColor;

    public MainCanvas canvas;
    public Platform platform;
    public Platform engine;
    public Platform game;
    /** The game's state; -1 before it starts and 23010805 once it has been left. */
    public int state = -1;
    /** Gets the events of the screen's timers and messages. */
    public BaseScreen listener = this;
    int[] screenColors = backgroundColors;
    TileSet hudTiles;

    public BaseScreen(MainCanvas canvas) {
        this.canvas = canvas;
        platform = (Platform) canvas;
        engine = platform;
        game = platform;
    }

    public void resume() {
        if (!canResume()) {
            newGame();
        }
    }

    /**
     * Starts a game afresh; Peg Solitaire starts from its own level menu instead.
     */
    public void newGame() {
    }

    public abstract void restoreGame() throws IOException;

    /**
     * True once restoreGame has brought back this game's save; whatever a failed restore built
     * is cleared away.
     */
    public boolean canResume() {
        try {
            restoreGame();
            return true;
        } catch (Exception e) {
            game.prepareScreen();
            return false;
        }
    }

    public boolean tryRestore() {
        return canResume();
    }

    public void addSprite(Sprite sprite) {
        game.addSprite(sprite);
    }

    public void add(Sprite sprite) {
        addSprite(sprite);
    }

    public void insertSprite(Sprite sprite, int index) {
        game.spriteLayer.insert(sprite, index);
    }

    /**
     * Adds a sprite at a depth: it is drawn over lower depths and under higher ones.
     */
    public void addLayer(Sprite sprite, int depth) {
        sprite.depth = depth;
        addSprite(sprite);
    }

    /**
     * After some frames the listener gets a sprite event carrying the code.
     */
    public void scheduleAction(int code, int frames) {
        game.schedule(new Sprite(null), listener, code, frames);
    }

    /**
     * After some frames the listener gets showMessage(sprite, id).
     */
    public void scheduleEvent(int frames, int id) {
        Sprite timer = new Sprite(null);
        timer.data[1] = 1;
        game.schedule(timer, listener, id, frames);
    }

    public void showMessage(String text, short code, int frames) {
        game.showDialog(listener, text, code, frames);
    }

    public void showMessage(Sprite sprite, int id) {
    }

    /**
     * A sprite's event arrives here, then goes on to onAction and to onSpriteEvent(sprite, event)
     * unless the screen takes it on the way.
     */
    public void onSpriteEvent(Sprite sprite) {
        onAction(sprite);
    }

    public void onAction(Sprite sprite) {
        onSpriteEvent(sprite, sprite.event);
    }

    public void onSpriteEvent(Sprite sprite, int event) {
    }

    public void onMenuSelect(Sprite sprite, int item) {
    }

    public void placeHud(String label, int digits) {
        addTextRow(label, null, null, digits, 0);
    }

    public void addTextRow(String label, int digits) {
        placeHud(label, digits);
    }

    public void createScoreLabel(String label, int digits) {
        placeHud(label, digits);
    }

    public void addTextRow(String label, TileSet icon, String separator, int digits, int value) {
        game.addHudRow(label, icon, separator, digits, value);
    }

    public void setHudValue(String label, int value) {
        game.setHudValue(label, value);
    }

    public void setCounter(String label, int value) {
        setHudValue(label, value);
    }

    public void updateScoreLabel(String label, int value) {
        setHudValue(label, value);
    }

    public void refreshHud() {
        game.repaint();
    }

    public void showOverlays() {
        refreshHud();
    }

    public void refresh() {
        refreshHud();
    }

    /**
     * The picture drawn on the HUD bar.
     */
    public void setHud(TileSet tiles) {
        hudTiles = tiles;
    }

    /**
     * The colour the screen is cleared to.
     */
    public void setColors(int[] rgb) {
        screenColors = rgb;
    }

    /**
     * Leaves for the main menu; the save stays.
     */
    public void goBack() {
        game.quit();
    }

    public void flush() {
        game.prepareScreen();
    }

    public void releaseResources() {
        flush();
    }

    /**
     * Housekeeping the screens call through super; the base keeps no count or score to reset.
     */
    public void tick() {
    }

    public void reset() {
    }

    public void resetScore() {
    }

    /**
     * The screen's place: {x, y, w, h}.
     */
    public int[] getScreenBounds() {
        return new int[] { 0, 0, Platform.WIDTH, Platform.HEIGHT };
    }

    public int[] getPosition() {
        return getScreenBounds();
    }

    public int[] position() {
        return getScreenBounds();
    }
}
