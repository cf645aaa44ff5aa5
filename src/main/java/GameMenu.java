/*
 * Sets up a puzzle-collection front end on Platform. The constructor writes shared Platform and
 * BaseScreen settings, takes HUD border, spacing and arrow-tile size from Platform.screenSize,
 * sets the audio volume and loads the HUD font. createScreen maps super.screenId to one of four
 * game screens and, for two size classes, adds a HUD image sheet; getTitle, the delay methods,
 * showsHud and the initHud methods give values per game id or size class. loadMenu plays the theme
 * and places a background and two host images, releaseMenu frees them, and handleKey toggles the
 * hosts before passing the key on.
 */
import javax.microedition.lcdui.Image;

public class GameMenu extends Platform {

    /**
     * Repeat delay that getRepeatDelay returns for every id other than 1 and 2.
     */
    private static final int DEFAULT_DELAY = 1000;
    private BitmapFont hudFont;
    private TileSet menuImages;
    private Sprite background;
    private ImageSprite leftHost;
    private ImageSprite rightHost;
    /**
     * Size of one arrows.png tile, set by the constructor from screenSize; the fields are static,
     * so loadHudImages uses the size chosen by the most recent constructor.
     */
    private static int arrowWidth;
    private static int arrowHeight;

    public GameMenu() {
        super(GameEngine.getMIDlet(), -1, -1);

        // These are static Platform fields, so building a menu resets them for all code that reads
        // them.
        Platform.layoutMode = 3;
        Platform.fullScreen = true;
        Platform.volumeLevel = 100;
        Platform.buttonStyle = 2;
        Platform.vibrate = false;
        Platform.paletteColors = new int[] { 0x47, 0x2B, 0x10 };
        Platform.autoScale = true;
        Platform.debugDraw = false;
        // Half of the size class, for example 12 for size class 24.
        halfScreenSize = Platform.screenSize / 2;
        BaseScreen.defaultFont = Platform.defaultFont;
        BaseScreen.backgroundColors = new int[] { 214, 200, 152 };
        BaseScreen.highlightColor = Platform.highlight;
        BaseScreen.shadowColor = Platform.shadow;
        // Expected size classes are 8, 12, 18, 24, 36 and 48; any other value leaves border,
        // spacing and arrow size unchanged.
        switch (Platform.screenSize) {
        case 8:
            Platform.hudBorder = 1;
            arrowWidth = 9;
            arrowHeight = 9;
            Platform.hudSpacing = 2;
            break;
        case 12:
            Platform.hudBorder = 3;
            arrowWidth = 13;
            arrowHeight = 13;
            Platform.hudSpacing = 4;
            break;
        case 18:
            Platform.hudBorder = 5;
            arrowWidth = 17;
            arrowHeight = 17;
            Platform.hudSpacing = 4;
            break;
        case 24:
            Platform.hudBorder = 6;
            arrowWidth = 21;
            arrowHeight = 21;
            Platform.hudSpacing = 9;
            break;
        case 36:
            Platform.hudBorder = 10;
            arrowWidth = 34;
            arrowHeight = 34;
            Platform.hudSpacing = 10;
            break;
        case 48:
            Platform.hudBorder = 12;
            arrowWidth = 42;
            arrowHeight = 42;
            Platform.hudSpacing = 15;
            break;
        }

        // Passes the 100 just assigned to the audio backend, which also becomes the level for
        // clips loaded later.
        GameEngine.audio.setVolume(Platform.volumeLevel);
        // getHudFont calls this again if hudFont is still null.
        loadHudFont();
        Platform.splashImage = "splash_2.jpg";
    }

    @Override
    public final void onShow() {
        super.onShow();
    }

    @Override
    public final void onHide() {
        super.onHide();
    }

    /**
     * Returning null means this menu supplies no overlay sprite.
     */
    @Override
    public final Sprite getOverlay() {
        return null;
    }

    /**
     * Ids 0 to 2 give Sudoku, Minesweeper and Hangman, and any other id, including negative ones,
     * gives Peg Solitaire, so the result is never null. The HUD sheet is added only for size class
     * 24 on screens at most 320 pixels wide and for class 48 at most 640 wide; a failed image load
     * is ignored and the screen is returned without it.
     */
    @Override
    public final Screen createScreen() {
        BaseScreen screen;

        prepareScreen();

        switch (super.screenId) {
        case 0:
            screen = new SudokuScreen(this);
            break;
        case 1:
            screen = new MinesweeperScreen(this);
            break;
        case 2:
            screen = new HangmanScene(this);
            break;
        default:
            screen = new PegSolitaireScreen(this);
            break;
        }

        try {
            switch (Platform.screenSize) {
            case 24:
                if (GameEngine.width <= 320) {
                    screen.setHud(new TileSet(GameEngine.createImage("hud_320.png")));
                }
                break;
            case 48:
                if (GameEngine.width <= 640) {
                    screen.setHud(new TileSet(GameEngine.createImage("hud_640.png")));
                }
                break;
            default:
                break;
            }
        } catch (Exception exception) {
        }

        return screen;
    }

    /**
     * The theme starts first, so it plays even if an image fails to load; any load failure skips
     * the remaining placement, leaving only the sprites already added.
     */
    public final void loadMenu() {
        playMenuTheme();

        try {
            Image bgImage = GameEngine.createImage("menubg.jpg");
            ImageSource bgSource = new ImageSource(bgImage);
            background = new Sprite((this.menuImages = new TileSet(bgSource)));
            // The background is centered horizontally and drawn on layer 0 at depth 0.
            background.coords[0] = GameEngine.width / 2;
            background.setLayer(0);
            background.depth = 0;
            super.spriteLayer.add(background);
            Image leftImg = GameEngine.createImage("host_2_left.png");
            leftHost = new ImageSprite(leftImg);
            leftHost.setBottom(GameEngine.height);
            // Places this image right of center by half of hostGap plus screenSize; with width
            // 240, hostGap 20 and size class 12 its left edge is 120 + 10 + 12 = 142.
            leftHost.setX(GameEngine.width / 2 + Platform.hostGap / 2 + Platform.screenSize);
            if (leftHost.getRight() > GameEngine.width) {
                leftHost.setRight(GameEngine.width);
            }
            addSprite(leftHost);
            Image rightImg = GameEngine.createImage("host_1_right.png");
            rightHost = new ImageSprite(rightImg);
            rightHost.setBottom(GameEngine.height);
            // Mirrors the other host: its right edge ends the same distance left of center.
            rightHost.setRight(GameEngine.width / 2 - Platform.hostGap / 2 - Platform.screenSize);
            // A negative left edge would start off-screen, so the image is pinned to x = 0.
            if (rightHost.getBounds()[0] < 0) {
                rightHost.setX(0);
            }
            addSprite(rightHost);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Clears the references so loadMenu can build everything again; both hosts are released when
     * leftHost exists.
     */
    public final void releaseMenu() {
        if (this.menuImages != null) {
            this.menuImages.clear();
            this.menuImages = null;
        }

        if (this.leftHost != null) {
            this.leftHost.release();
            this.rightHost.release();
        }

        this.leftHost = null;
        this.rightHost = null;
    }

    /**
     * Uses the same id mapping as createScreen, so any id other than 0 to 2 is titled Solitaire.
     */
    public final String getTitle() {
        switch (super.screenId) {
        case 0:
            return "Sudoku";
        case 1:
            return "Minesweeper";
        case 2:
            return "Hangman";
        default:
            return "Solitaire";
        }
    }

    /**
     * Takes the id as a parameter rather than reading super.screenId; Minesweeper and Hangman (ids
     * 1 and 2) repeat at 500, all others at 1000.
     */
    public final int getRepeatDelay(int screenId) {
        switch (screenId) {
        case 1:
            return 500;
        case 2:
            return 500;
        default:
            return DEFAULT_DELAY;
        }
    }

    /**
     * The first delay is half the matching getRepeatDelay value for every id: 250 for ids 1 and 2,
     * otherwise 500.
     */
    public final int getFirstDelay(int screenId) {
        switch (screenId) {
        case 1:
        case 2:
            return 250;
        default:
            return 500;
        }

    }

    /**
     * Only id 0 hides the HUD; cases 1 to 3 fall through to default and return true like every
     * other id.
     */
    public final boolean showsHud() {
        switch (super.screenId) {
        case 0:
            return false;
        case 1:
        case 2:
        case 3:
        default:
            return true;
        }
    }

    /**
     * Stops every clip so the theme plays alone, then starts it with loop count 0.
     */
    public final void playMenuTheme() {
        GameEngine.audio.stopAll();
        Platform.playTrack(super.findTrack("theme"), 0);
    }

    /**
     * Fills all four button slots from arrows.png using the constructor's tile size and loads the
     * menu icon. If either image fails, every slot gets an empty TileSet, so no slot is left null,
     * and no menu icon is set.
     */
    public final void loadHudImages() {
        super.buttons = new TileSet[4];

        Image arrows = null;
        try {
            arrows = GameEngine.createImage("arrows.png");
            Image menuIcon = GameEngine.createImage("menu_icon.png");
            super.menuIcon = new TileSet(menuIcon);
        } catch (Exception exception) {
            super.buttons[3] = new TileSet();
            super.buttons[1] = new TileSet();
            super.buttons[0] = new TileSet();
            super.buttons[2] = new TileSet();
            return;
        }

        // The arrow sheet is a 2x2 grid of equally sized tiles.
        super.buttons[1] = new TileSet(arrows, 0, 0, arrowWidth, arrowHeight, 1);
        // Slot 1 is top-left, 3 top-right, 0 bottom-left and 2 bottom-right; with 13-pixel tiles,
        // slot 2 starts at (13, 13).
        super.buttons[3] = new TileSet(arrows, arrowWidth, 0, arrowWidth, arrowHeight, 1);
        super.buttons[0] = new TileSet(arrows, 0, arrowHeight, arrowWidth, arrowHeight, 1);
        super.buttons[2] = new TileSet(arrows, arrowWidth, arrowHeight, arrowWidth, arrowHeight, 1);
    }

    /**
     * Ids 1 to 3 get a HUD size equal to the size class plus a row count in FontLoader.hudRows;
     * every other id, including Sudoku, gets 0. An unmatched size class leaves both values as they
     * were.
     */
    protected final void initHudSize() {
        switch (super.screenId) {
        case 1:
        case 2:
        case 3:
            switch (Platform.screenSize) {
            case 8:
                Platform.hudSize = 8;
                FontLoader.hudRows = 5;
                break;
            case 12:
                Platform.hudSize = 12;
                FontLoader.hudRows = 4;
                break;
            case 18:
                Platform.hudSize = 18;
                FontLoader.hudRows = 6;
                break;
            case 24:
                Platform.hudSize = 24;
                FontLoader.hudRows = 8;
                break;
            case 36:
                Platform.hudSize = 36;
                FontLoader.hudRows = 12;
                break;
            case 48:
                Platform.hudSize = 48;
                FontLoader.hudRows = 16;
                break;
            }
            break;
        default:
            Platform.hudSize = 0;
            break;
        }

        System.out.println("Init HUD Size to " + Platform.hudSize);
    }

    /**
     * A fixed top coordinate per size class; an unmatched class keeps the previous value.
     */
    protected final void initHudTop() {
        switch (Platform.screenSize) {
        case 8:
            Platform.hudTop = 128;
            break;
        case 12:
            Platform.hudTop = 176;
            break;
        case 18:
            Platform.hudTop = 240;
            break;
        case 24:
            Platform.hudTop = 360;
            break;
        case 36:
            Platform.hudTop = 480;
            break;
        case 48:
            Platform.hudTop = 720;
            break;
        }
    }

    /**
     * Subtracts hudSize after choosing the base, so initHudSize must run first; for example, size
     * class 24 with a HUD gives 480 - 24 = 456, and without one it stays 480.
     */
    protected final void initHudOffset() {
        switch (Platform.screenSize) {
        case 8:
            Platform.hudOffset = 160;
            break;
        case 12:
            Platform.hudOffset = 220;
            break;
        case 18:
            Platform.hudOffset = 320;
            break;
        case 24:
            Platform.hudOffset = 480;
            break;
        case 36:
            Platform.hudOffset = 640;
            break;
        case 48:
            Platform.hudOffset = 960;
            break;
        }

        Platform.hudOffset -= Platform.hudSize;
    }

    /**
     * Loads the font on first use and returns whatever loadHudFont stored.
     */
    public final BitmapFont getHudFont() {
        if (this.hudFont == null) {
            loadHudFont();
        }

        return this.hudFont;
    }

    /**
     * Returns at once if a font is cached. The switch maps size classes to font files for
     * FontLoader.setFont; errors there are only printed.
     */
    private final void loadHudFont() {
        if (this.hudFont != null) {
            return;
        }

        try {
            if ("/04b038px.gfnt".equals("")) {
                String font;
                switch (Platform.screenSize) {
                case 8:
                    font = "/ErnestReg10pxCaps.gfnt";
                    break;
                case 12:
                    font = "/04b038px.gfnt";
                    break;
                case 18:
                    font = "/TeachersPetBold8px.gfnt";
                    break;
                case 24:
                    font = "/MaxxiBold20px.gfnt";
                    break;
                case 36:
                    font = "/Gothic821_22px.gfnt";
                    break;
                default:
                    font = "/Gothic821_32px.gfnt";
                    break;
                }
                System.out.println("Init HUD Font to " + font);
                FontLoader.setFont(new BitmapFont(font));
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Set outside the try, so hudFont comes from FontLoader even when setting the font failed.
        this.hudFont = FontLoader.getDefaultFont();
    }

    /**
     * Starts from the 8-pixel font name. In the switch, default sits before 36 and 48, but those
     * values still reach their own cases because Java matches every case before falling back to
     * default. A load error is printed and smallFont keeps its old value.
     */
    public final void loadSmallFont() {
        try {
            String font = "/TeachersPetBold8px.gfnt";
            if ("/TeachersPetBold8px.gfnt".equals("")) {
                switch (Platform.screenSize) {
                case 8:
                    font = "/04b038px.gfnt";
                    break;
                case 12:
                    font = "/TeachersPetBold8px.gfnt";
                    break;
                case 18:
                    font = "/MaxxiBold20px.gfnt";
                    break;
                default:
                    font = "/Gothic821_22px.gfnt";
                    break;
                case 36:
                    font = "/Gothic821_32px.gfnt";
                    break;
                case 48:
                    font = "/Gothic821_52px.gfnt";
                    break;
                }
            }
            super.smallFont = new BitmapFont(font);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Toggling happens only after loadMenu has created the hosts; the key is then passed to
     * Platform in every case.
     */
    public final void handleKey(int keyCode) {
        // FIRE toggles both hosts; other keys toggle one of them, chosen by whether LEFT is held.
        int action = super.getGameAction(keyCode);
        if (leftHost != null) {
            if (action == FIRE) {
                leftHost.toggle();
                rightHost.toggle();
            } else if (GameEngine.getKeyState(LEFT) == 0) {
                leftHost.toggle();
            } else {
                rightHost.toggle();
            }
        }
        super.handleKey(keyCode);
    }
}
