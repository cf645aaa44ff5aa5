/*
 * Drives every frame: after a splash it shows the main menu, starts the chosen game's screen, and
 * on each step walks the sprite tree, running tile animation, motion, animation and countdown
 * timers and sending finished events to each sprite's listener screen. It paints the background,
 * sprites, HUD bar, titles and overlay in that order, and keeps HUD rows and the saves and best
 * scores in the record store. The screen and menu fields decide where keys go and what is painted.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The shell: the splash, the main menu and its four titles, starting a game and leaving it, the
 * sprites' frame step, the HUD, messages and timers, and the high scores. GameMenu fills in the
 * settings and the hooks.
 */
public abstract class Platform extends MainCanvas {

    private static final int GAMES = 4;
    /**
     * 25 frames at 40 milliseconds each keep the splash up for one second.
     */
    private static final int SPLASH_FRAMES = 25;

    public static int layoutMode;
    public static boolean fullScreen;
    public static int volumeLevel;
    public static int buttonStyle;
    public static boolean vibrate;
    /** The colour text is drawn in. */
    public static int[] paletteColors;
    public static boolean autoScale;
    public static boolean debugDraw;
    public static int halfScreenSize;
    /** The size class the screens lay out by; BaseScreen.unit holds the same. */
    public static int screenSize;
    public static int screenWidth;
    public static int screenHeight;
    public static int WIDTH;
    public static int HEIGHT;
    public static BitmapFont defaultFont;
    public static int[] highlight;
    public static int[] shadow;
    public static int hudBorder;
    public static int hudSpacing;
    /** The width left free between the hosts on the main menu. */
    public static int hostGap;
    public static int hudSize;
    public static int hudTop;
    public static int hudOffset;
    public static String splashImage;
    /** The menus' selection cursor: the menu icon once loadHudImages has run. */
    public static TileSet cursor;
    public static final int[] MENU_TEXT = { 71, 43, 16 };
    public static final int[] MENU_HIGHLIGHT = { 255, 255, 255 };
    public static final int[] MENU_BACKGROUND = { 157, 93, 32 };

    /**
     * Root of every sprite drawn and stepped; games, timers and messages all hang from it.
     */
    public SpriteGroup spriteLayer = new SpriteGroup();
    public TileSet[] buttons;
    /** The arrow tiles, up, left, down and right: the buttons loadHudImages cuts. */
    public TileSet[] arrowTiles;
    public TileSet menuIcon;
    public BitmapFont smallFont;
    /**
     * Null on the splash and the main menu; set only between startScreen and leave.
     */
    private BaseScreen screen;
    private boolean menu;
    /**
     * Laid out with the screen width less two size units, 240 - 24 = 216 on a 240-wide screen with
     * unit 12; those sizes are read when the canvas is made, so initialize must run first.
     */
    private TextStyle textStyle = new TextStyle(-1, 0, 0, screenWidth - 2 * screenSize);
    /**
     * Each row is an Object[] of label, icon, prefix text and an int[] of {digits, value}.
     */
    private Vector hud = new Vector();

    /**
     * GameMenu passes the MIDlet initialize kept and -1 for both sizes, so the measured
     * full-screen size stands.
     */
    public Platform(MIDlet midlet, int width, int height) {
    }

    public abstract Sprite getOverlay();

    public abstract Screen createScreen();

    public abstract void loadMenu();

    public abstract void releaseMenu();

    public abstract String getTitle();

    public abstract boolean showsHud();

    public abstract void playMenuTheme();

    public abstract void loadHudImages();

    public abstract void loadSmallFont();

    public abstract BitmapFont getHudFont();

    protected abstract void initHudSize();

    protected abstract void initHudTop();

    protected abstract void initHudOffset();

    public void onShow() {
        repaint();
    }

    public void onHide() {
        prepareSuspend();
    }

    protected void showNotify() {
        onShow();
    }

    protected void hideNotify() {
        onHide();
    }

    /**
     * One frame: the splash on the first, the main menu once it has shown for a second, then
     * every sprite's frames, motion, animation and timer, then the game's held keys.
     */
    protected void step() {
        if (frame == 1) {
            try {
                Sprite splash = new Sprite(width / 2, height / 2, new TileSet(createImage(splashImage)));
                spriteLayer.add(splash);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (frame == SPLASH_FRAMES) {
            loadHudImages();
            // Shares the very array loadHudImages left in buttons.
            arrowTiles = buttons;
            cursor = menuIcon;
            loadSmallFont();
            showMenu();
        }
        update(spriteLayer);
        if (screen != null) {
            screen.updateInput();
        }
    }

    private void update(SpriteGroup group) {
        // The next sprite is saved first because update may remove the current one; the walk stops
        // once that saved sprite no longer belongs to this group.
        for (Sprite sprite = group.getFirst(); sprite != null && sprite.parent == group;) {
            Sprite next = sprite.next;
            update(sprite);
            sprite = next;
        }
    }

    private void update(Sprite sprite) {
        // When the tile set's animate reports false the sprite is removed and nothing else runs
        // for it this frame.
        if (sprite.tiles != null && !sprite.tiles.animate()) {
            sprite.remove();
            return;
        }
        if (sprite.motion != null) {
            sprite.motion.update();
            int[] box = sprite.getBounds();
            // A motion whose state reaches 90800 is dropped and the sprite stays; otherwise a box
            // wholly below the screen or off either side removes the sprite, while one above the
            // top is kept.
            if (sprite.motion.state == 90800) {
                sprite.motion = null;
            } else if (box[1] > height || box[0] > width || box[0] + box[2] < 0) {
                sprite.remove();
                return;
            }
        }
        if (sprite.animation != null) {
            sprite.animation.update();
            if (sprite.animation.state == 90800) {
                sprite.animation = null;
                if (sprite.event == 8) {
                    fire(sprite);
                }
            }
        }
        // A timer of 0 means none; counting down to 0 removes the sprite before its event is sent,
        // and in that frame a group's children are not stepped.
        if (sprite.timer > 0 && --sprite.timer == 0) {
            sprite.remove();
            fire(sprite);
        } else if (sprite instanceof SpriteGroup) {
            update((SpriteGroup) sprite);
        }
    }

    /**
     * Sends a sprite's event to its listener: onSpriteEvent, or showMessage(sprite, id) for the
     * timers scheduleEvent marks with data[1] = 1.
     */
    private void fire(Sprite sprite) {
        if (sprite.listener != null) {
            if (sprite.data[1] == 1) {
                sprite.listener.showMessage(sprite, sprite.data[2]);
            } else {
                sprite.listener.onSpriteEvent(sprite);
            }
        }
    }

    void schedule(Sprite sprite, BaseScreen listener, int code, int frames) {
        sprite.listener = listener;
        // The cast keeps only 16 bits, so codes outside the short range wrap: 40000 arrives as
        // -25536.
        sprite.data[2] = (short) code;
        // Zero or negative frames still wait one step.
        sprite.timer = Math.max(frames, 1);
        spriteLayer.add(sprite);
    }

    /**
     * A text box in the middle of the screen for some frames; then the listener gets the code.
     */
    public void showDialog(BaseScreen listener, String text, short code, int frames) {
        TextBlock block = new TextBlock(BaseScreen.defaultFont, textStyle, text, null);
        int[] box = block.getBounds();
        int pad = screenSize / 2;
        // Half a size unit of padding on each side; the outline covers the same box as the fill.
        FilledRect back = new FilledRect(box[0] - pad, box[1] - pad, box[2] + 2 * pad, box[3] + 2 * pad);
        back.setColor(highlight);
        FilledRect edge = new FilledRect(box[0] - pad, box[1] - pad, box[2] + 2 * pad, box[3] + 2 * pad);
        edge.filled = false;
        edge.setColor(shadow);
        // The whole message is one timed group, so its expiry removes the box, outline and text
        // together and then fires the code.
        SpriteGroup message = new SpriteGroup();
        message.add(new Sprite(new TileSet(back)));
        message.add(new Sprite(new TileSet(edge)));
        message.add(new Sprite(new TileSet(block)));
        message.pos[0] = width / 2;
        message.pos[1] = height / 2;
        schedule(message, listener, code, frames);
    }

    /**
     * The last parameter is not read; the id goes in data[2].
     */
    public Sprite createText(SpriteGroup parent, String text, short id, int unused) {
        Sprite sprite = new Sprite(new TileSet(new TextSprite(getFont(), textStyle, text, null)));
        sprite.data[2] = id;
        parent.add(sprite);
        return sprite;
    }

    protected void paint(Graphics g) {
        // While no game runs, the shared background colours are used.
        int[] back = screen != null ? screen.screenColors : BaseScreen.backgroundColors;
        g.setColor(back[0], back[1], back[2]);
        g.fillRect(0, 0, width, height);
        spriteLayer.paint(0, 0, g);
        if (screen != null && showsHud()) {
            paintHud(g);
        }
        if (menu) {
            paintTitles(g);
        }
        Sprite overlay = getOverlay();
        if (overlay != null) {
            overlay.paint(0, 0, g);
        }
    }

    private void paintTitles(Graphics g) {
        BitmapFont font = getHudFont();
        int chosen = screenId;
        int line = font.height * 3 / 2;
        // getTitle is called with screenId set to each game in turn, and the chosen id is put back
        // after the loop.
        for (screenId = 0; screenId < GAMES; screenId++) {
            String title = getTitle();
            int y = height / 2 + (screenId - GAMES / 2) * line;
            if (screenId == chosen) {
                g.setColor(highlight[0], highlight[1], highlight[2]);
                g.fillRect((width - hostGap) / 2, y, hostGap, line);
            }
            g.setColor(paletteColors[0], paletteColors[1], paletteColors[2]);
            font.draw(g, title, (width - font.stringWidth(title, textStyle)) / 2, y + (line - font.height) / 2);
        }
        screenId = chosen;
    }

    private void paintHud(Graphics g) {
        g.setColor(highlight[0], highlight[1], highlight[2]);
        g.fillRect(0, hudOffset, width, hudSize);
        if (screen.hudTiles != null) {
            screen.hudTiles.draw(g, width / 2, hudOffset + hudSize / 2);
        }
        BitmapFont font = getHudFont();
        int x = hudBorder;
        for (int i = 0; i < hud.size(); i++) {
            Object[] row = (Object[]) hud.elementAt(i);
            TileSet icon = (TileSet) row[1];
            if (icon != null) {
                int[] box = icon.getBounds();
                // Offsetting by box[0] puts the icon's left edge at x rather than its centre.
                icon.draw(g, x - box[0], hudOffset + hudSize / 2);
                x += box[2];
            }
            int[] number = (int[]) row[3];
            String text = String.valueOf(number[1]);
            // Zero-pads to the row's digit count: digits 3 and value 7 give "007".
            while (text.length() < number[0]) {
                text = "0" + text;
            }
            text = row[2] + text;
            g.setColor(paletteColors[0], paletteColors[1], paletteColors[2]);
            font.draw(g, text, x, hudOffset + (hudSize - font.height) / 2);
            x += font.stringWidth(text, textStyle) + hudSpacing;
        }
    }

    /**
     * A HUD row: the icon and the separator, or the label and a space, then the value in at least
     * digits figures.
     */
    void addHudRow(String label, TileSet icon, String separator, int digits, int value) {
        // Without an icon the label and a space are the prefix, so "Score" with 3 digits shows
        // "Score 007".
        hud.addElement(new Object[] { label, icon, icon == null ? label + " " : separator, new int[] { digits, value } });
    }

    void setHudValue(String label, int value) {
        for (int i = 0; i < hud.size(); i++) {
            Object[] row = (Object[]) hud.elementAt(i);
            // Every row with that label is updated; an unknown label changes nothing.
            if (row[0].equals(label)) {
                ((int[]) row[3])[1] = value;
            }
        }
    }

    public void clearHud() {
        hud.removeAllElements();
    }

    public void handleKey(int keyCode) {
        if (screen != null) {
            // In a game the clear key goes to handleBack and never to keyPressed.
            if (keyCode == clearKey) {
                screen.handleBack();
            } else {
                screen.keyPressed(keyCode);
            }
        } else if (menu) {
            int action = getGameAction(keyCode);
            if (action == UP) {
                // Adding GAMES - 1 wraps upward: UP from game 0 chooses game 3.
                screenId = (screenId + GAMES - 1) % GAMES;
            } else if (action == DOWN) {
                screenId = (screenId + 1) % GAMES;
            } else if (action == FIRE) {
                startScreen();
            }
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        // The held-key bit is cleared before the screen hears the release.
        super.keyReleased(keyCode);
        if (screen != null) {
            screen.keyReleased(keyCode);
        }
    }

    private void startScreen() {
        // Cleared first so the titles stop being painted; the HUD sizes are set before the screen
        // is built, and resume restores the save or starts a new game.
        menu = false;
        releaseMenu();
        initHudSize();
        initHudTop();
        initHudOffset();
        screen = (BaseScreen) createScreen();
        screen.loadTheme();
        screen.onEnter();
        screen.resume();
    }

    private void showMenu() {
        // Clears the game's sprites and HUD rows before the menu is loaded.
        prepareScreen();
        menu = true;
        loadMenu();
    }

    /**
     * Back to the main menu; a finished game's save is deleted so that it does not come back.
     */
    private void leave(boolean finished) {
        if (finished) {
            try {
                // A missing store throws, and that is ignored.
                RecordStore.deleteRecordStore(saveName());
            } catch (Exception e) {
            }
        }
        // Marks the screen as left before its resources go; with screen null, keys return to the
        // menu.
        screen.state = 23010805;
        screen.releaseResources();
        screen = null;
        showMenu();
    }

    public void quit() {
        leave(false);
    }

    public void showMainMenu() {
        leave(true);
    }

    public void endGame() {
        showMainMenu();
    }

    public void finishGame() {
        showMainMenu();
    }

    public synchronized void pause() {
        if (screen != null) {
            screen.onPauseChanged(true);
        } else {
            // On the menu or splash, pausing just stops the sound.
            audio.stopAll();
        }
    }

    public synchronized void resume() {
        if (screen != null) {
            screen.onPauseChanged(false);
        } else if (menu) {
            playMenuTheme();
        }
    }

    /**
     * Clears the sprites and the HUD before another screen is built.
     */
    public void prepareScreen() {
        spriteLayer.clear();
        clearHud();
    }

    public void addSprite(Sprite sprite) {
        spriteLayer.add(sprite);
    }

    /**
     * Records the game's best score; true when this score beats it.
     */
    public boolean checkHighScore(int score) {
        int best = 0;
        try {
            // No record yet leaves best at 0, so only a score above 0 is recorded.
            best = loadRecord("best" + screenId).readInt();
        } catch (IOException e) {
        }
        if (score <= best) {
            return false;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            new DataOutputStream(bytes).writeInt(score);
            // A failed write is printed, yet the score is still reported as a new best.
            saveRecord("best" + screenId, bytes.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    public boolean isHighScore(int score) {
        return checkHighScore(score);
    }

    public void vibrate() {
        if (vibrate) {
            // Vibrates for 500 milliseconds, only when the setting is on.
            Display.getDisplay(midlet).vibrate(500);
        }
    }

    public static Image getButtonImage() {
        try {
            return createImage("menu_items.png");
        } catch (IOException e) {
            // Null when the image cannot be loaded.
            return null;
        }
    }

    public BitmapFont getSmallFont() {
        return smallFont;
    }

    /**
     * The style text on the games' sprites is laid out in.
     */
    public TextStyle getFontColor() {
        // Both getters return the same style object the dialogs and createText use.
        return textStyle;
    }

    public TextStyle getAssets() {
        return textStyle;
    }

    public int findTrack(String name) {
        return loadTrack(name);
    }

    public int loadSound(String name) {
        return loadTrack(name);
    }

    public static void playTrack(int track, int loops) {
        playMusic(track, loops);
    }

    public static void playSound(int track, int loops) {
        playMusic(track, loops);
    }

    public DataInputStream openState() throws IOException {
        return openSaveData();
    }

    public DataInputStream openSaveStream() throws IOException {
        return openSaveData();
    }

    public DataInputStream openSave() throws IOException {
        return openSaveData();
    }

    public void saveState(byte[] data) throws IOException {
        saveData(data);
    }

    public void saveGame(byte[] data) throws IOException {
        saveData(data);
    }
}
