/*
 * Runs a Minesweeper round on a packed byte grid and draws it into an off-screen board image,
 * which a sprite group shows on screen. newGame or restoreGame must first call initGraphics to
 * build the buttons, icons and backdrop; applyLevel then sizes the board and builds the board
 * layout, and startGame clears the grid. The first dig lays the mines away from the cursor. A safe
 * dig marks a flood of cells REVEALED, and timed EVENT_OPEN_NEXT callbacks open them one at a
 * time; hitting a mine starts a timed chain that uncovers every mine before game over. Clearing
 * all safe cells awards a time bonus and starts a harder board of the same size, and saveState
 * records the grid and counters after digs, flags and new boards.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MinesweeperScreen
    extends BaseScreen
{

    /**
     * Values kept in the inherited state field. updateInput and keyPressed only act in MODE_READY
     * and MODE_SELECT. MODE_OVER, MODE_BUSY and MODE_SAFE exist to keep input out while timed
     * events run.
     */
    private final static int MODE_SELECT = 5;
    private final static int MODE_READY = 1;
    private final static int MODE_OVER = 2;
    private final static int MODE_BUSY = 3;
    private final static int MODE_SAFE = 4;

    /**
     * Event codes are stored in a sprite's data[2] and dispatched by onSpriteEvent; they are
     * handed to scheduleAction and showMessage together with a frame count. EVENT_DIG and
     * EVENT_FLAG also serve as the focus values and as the tags on the two buttons.
     */
    private final static int EVENT_READY = 1;
    private final static int EVENT_NO_FLAGS = 2;
    private final static int EVENT_SHOW_MINE = 3;
    private final static int EVENT_MAIN_MENU = 4;
    private final static int EVENT_HIGH_SCORE = 5;
    private final static int EVENT_OPEN_NEXT = 6;
    private final static int EVENT_NEW_GAME = 7;
    private final static int EVENT_BONUS = 8;
    private final static int E_MENU_OPTION_SELECT = 9;
    private final static int EVENT_DIG = 10;
    private final static int EVENT_FLAG = 11;
    private final static int EVENT_SOFT_2 = 13;

    /**
     * Track handle set by loadTheme and -1 until then; because the field is static, every instance
     * shares it.
     */
    private static int themeId = -1;

    // other constants
    private final static int[] BACKGROUND_COLOR = { 210, 62, 44 };

    /**
     * Board sizes per level: 8, 12 or 16 cells, always square. Every size is even, which the
     * packed grid relies on because each byte holds two columns.
     */
    private final static int rowsSmall = 8;
    private final static int rowsMedium = 12;
    private final static int rowsLarge = 16;
    private static int rows;

    private final static int colsSmall = 8;
    private final static int colsMedium = 12;
    private final static int colsLarge = 16;
    private static int cols;

    /**
     * Cell edge in pixels for each level, chosen from UNIT in the static block below. For UNIT 24
     * the large level uses 20-pixel cells, giving a 16 × 20 = 320-pixel board.
     */
    private static int cellSizeSmall;
    private static int cellSizeMedium;
    private static int cellSizeLarge;

    static 
    {
        // Any UNIT other than the five listed falls back to the default sizes.
        switch ( UNIT )
        {
            case 8:
                cellSizeSmall = 16;
                cellSizeMedium = 10;
                cellSizeLarge = 8;
                break;

            case 12:
                cellSizeSmall = 22;
                cellSizeMedium = 14;
                cellSizeLarge = 11;
                break;

            case 24:
                cellSizeSmall = 40;
                cellSizeMedium = 26;
                cellSizeLarge = 20;
                break;

            case 36:
                cellSizeSmall = 60;
                cellSizeMedium = 40;
                cellSizeLarge = 30;
                break;

            case 48:
                cellSizeSmall = 80;
                cellSizeMedium = 52;
                cellSizeLarge = 40;
                break;

            default:
                cellSizeSmall = 30;
                cellSizeMedium = 20;
                cellSizeLarge = 15;
                break;
        }
    }

    /**
     * Derived per level by applyLevel: the cell size, the board's pixel size and screen origin,
     * the starting mine count, the frames per clock tick, the bonus multiplier per unit of time
     * left, and the points per opened cell.
     */
    private static int cellSize;
    private static int boardPixelWidth;
    private static int boardPixelHeight;
    private static int boardOriginX;
    private static int boardOriginY;
    private static int startMines;
    private static int levelTickFrames;
    private static int bonusFactor;
    private static int cellPoints;

    /**
     * Offsets of the four cell images inside the minesweeper_<cellSize>.png strip, all on its top
     * row: hidden at 0, revealed at cellSize, flag at 2 × cellSize and mine at 3 × cellSize.
     */
    private static int hiddenX;
    private static int hiddenY;
    private static int revealedX;
    private static int revealedY;
    private static int flagX;
    private static int flagY;
    private static int mineX;
    private static int mineY;

    private final static int markerX = 0;
    /**
     * Where the flag marker and explosion strips are cut from the sprite sheet; the explosion
     * strip lies just below the marker strip.
     */
    private final static int markerY = UNIT << 2;
    private final static int markerWidth = UNIT;
    private final static int markerHeight = UNIT;

    /**
     * Explosion frames are a fixed 12 pixels square whatever UNIT is, while marker frames are UNIT
     * square.
     */
    private final static int explosionX = 0;
    private final static int explosionY = markerY + markerHeight;
    private final static int explosionWidth = 12;
    private final static int explosionHeight = 12;

    // cell flags, stored twice per byte (upper nibble for even columns)
    private final static int OPENED = 1;
    private final static int MARKED = 2;
    private final static int MINE = 4;
    /**
     * For an even column each flag is tested as flag << 4, so REVEALED there is bit 0x80, the
     * byte's sign bit. The tests still work because masking a sign-extended byte with 0x80 gives a
     * positive 128.
     */
    private final static int REVEALED = 8;

    /**
     * Running total. addScore changes it only while inputLocked is clear, and reset sets it back
     * to zero.
     */
    private int score;

    /**
     * Tiles for the four cell images; applyLevel rebuilds them for the current cellSize.
     */
    private TileSet hiddenTile;
    private TileSet revealedTile;

    private TileSet flagTile;
    private TileSet mineTile;
    private TileSet backdropTile;
    /**
     * Wraps boardImage, the off-screen picture that every cell is painted into.
     */
    private TileSet boardTile;
    private TileSet countLabelTile;
    private TileSet digButtonTile;
    private TileSet flagButtonTile;
    private TileSet markerTile;
    private TileSet explosionTile;
    private TileSet minesIcon;
    private TileSet timeIcon;

    /**
     * Group holding the board image and its border; shakeBoard and stopShake move it.
     */
    private Sprite rootSprite;

    /**
     * Reusable stamp. drawCell and onPauseChanged move it and swap its tile set to paint one cell
     * image into graphics.
     */
    private Sprite cellSprite;

    /**
     * Cursor shown with the revealed-cell tile at the cursor cell's screen position; it is hidden
     * while the game is busy or over.
     */
    private Sprite cursorSprite;
    private Sprite countSprite;
    private Sprite leftButtonSprite;
    private Sprite rightButtonSprite;
    private Sprite highlightSprite;
    private Sprite backdropSprite;

    /**
     * Three outline rectangles centred on the cursor cell.
     */
    private SpriteGroup frameGroup;

    private Image boardImage;

    /**
     * Graphics of boardImage. All cell painting goes through it, so any clip set here must be
     * reset before the next cell is painted.
     */
    private Graphics graphics;

    /**
     * Packed grid indexed [column / 2][row]; see the cell flag constants.
     */
    private byte[][] board;
    private int cursorCol;
    private int cursorRow;
    /**
     * Either EVENT_DIG or EVENT_FLAG; it decides what fire does at the cursor.
     */
    private int focus;
    /**
     * Counts openNextQueued calls. No method resets it, so the every-tenth-burst rhythm carries
     * over between boards.
     */
    private int openCount;
    /**
     * Flags still allowed. It starts at startMines, drops by one per flag and rises when a flag is
     * removed; toggleFlag refuses a new flag at zero. The first dig also uses it as the number of
     * mines to lay.
     */
    private int minesLeft;
    /**
     * Mines still to uncover during the game-over chain.
     */
    private int minesToShow;
    /**
     * Clock starting at 99. updateInput lowers it, and EVENT_BONUS multiplies whatever remains by
     * bonusFactor.
     */
    private int timeLeft;
    /**
     * Frames per clock step. It is copied from levelTickFrames at each start and saved with the
     * game.
     */
    private int tickFrames;
    private int level;
    /**
     * Key-repeat timing used by canRepeat; keyPressed sets lastKeyTime and zeroes lastRepeatTime.
     */
    private long lastKeyTime;
    private long lastRepeatTime;

    /**
     * False until the first dig lays the mines; toggleFlag refuses flags before then.
     */
    private boolean minesPlaced;
    /**
     * While set, addScore ignores its argument. enterPlayState clears it; startGame and
     * EVENT_SOFT_2 set it.
     */
    private boolean inputLocked;

    private Font font;
    private TextSprite countText;
    private LevelMenu levelMenu;

    private ImageSprite hostLeftSprite;
    private ImageSprite hostRightSprite;

    /**
     * Shared two-slot result of cellToImage and cellToPixel. Each call overwrites it, so copy the
     * values before making the next call.
     */
    private int[] scratch = new int[ 2 ];
    /**
     * Counts mines uncovered since the losing dig; bursts thin out after twelve.
     */
    private int flashCount;

    /**
     * Apply the chosen difficulty (small, medium, large).
     */
    private void applyLevel( int level )
    {
        this.level = level;

        // Level 0, or any unknown value, gets the small board. Harder levels give more points per
        // cell and per bonus unit, and more frames per clock tick: 48, 96 or 192.
        switch ( level )
        {
            // medium
            case 1:
                cols = colsMedium;
                rows = rowsMedium;
                cellSize = cellSizeMedium;
                bonusFactor = 20;
                cellPoints = 10;
                levelTickFrames = 96;
                startMines = 18;
                font = game.getFont();
                break;

            // large
            case 2:
                cols = colsLarge;
                rows = rowsLarge;
                cellSize = cellSizeLarge;
                bonusFactor = 30;
                cellPoints = 15;
                levelTickFrames = 192;
                startMines = 32;
                font = game.getSmallFont();
                break;

            // small
            default:
                cols = colsSmall;
                rows = rowsSmall;
                cellSize = cellSizeSmall;
                bonusFactor = 10;
                cellPoints = 5;
                levelTickFrames = 48;
                startMines = 8;
                font = game.getFont();
                break;
        }

        hiddenX = 0;
        hiddenY = 0;

        revealedX = cellSize;
        revealedY = 0;

        flagX = cellSize << 1;
        flagY = 0;

        mineX = cellSize * 3;
        mineY = 0;

        boardPixelWidth = cellSize * cols;
        boardPixelHeight = cellSize * rows;

        // Centres the board across the screen. Vertically, it reserves 2 × UNIT (the button
        // height) and places one third of the remaining space above the board. With a 360 × 400
        // screen, UNIT 24 and the small level (40-pixel cells, a 320-pixel board), the origin is
        // (20, 10).
        boardOriginX = ( Platform.WIDTH - boardPixelWidth ) / 2;
        boardOriginY = ( Platform.HEIGHT - ( UNIT << 1 ) - boardPixelHeight ) / 3;

        // A board taller than the space left would give a negative origin, so it is pinned to the
        // top instead.
        if ( boardOriginY < 0 )
        {
            boardOriginY = 0;
        }

        minesLeft = startMines;
        minesToShow = startMines;
        tickFrames = levelTickFrames;
        timeLeft = 99;

        try
        {
            // The board image is exactly cols × rows cells. drawCell paints into it using
            // cellToImage coordinates that start at (0, 0).
            boardImage = GameEngine.createBlankImage( boardPixelWidth, boardPixelHeight, 0 );
            graphics = boardImage.getGraphics();

            boardTile = new TileSet( boardImage );
            boardTile.setBounds( new int[] { -boardPixelWidth / 2, -boardPixelHeight / 2, 
                                     boardPixelWidth + ( UNIT << 1 ) , boardPixelHeight + ( UNIT << 2 ) } );

            // There is one strip per cell size, so the asset name follows cellSize, for example
            // minesweeper_20.png for 20-pixel cells.
            Image i = GameEngine.createImage( "minesweeper_" + cellSize + ".png" );
            hiddenTile = new TileSet( i, 0, 0, cellSize, cellSize, 1 );
            revealedTile = new TileSet( i, revealedX, 0, cellSize, cellSize, 1 );
            flagTile = new TileSet( i, flagX, 0, cellSize, cellSize, 1 );
            mineTile = new TileSet( i, mineX, 0, cellSize, cellSize, 1 );
            revealedTile.setFrameDelay( 6 );

            // A single text sprite; drawCell rewrites its text before painting each number.
            countText = new TextSprite( font, game.getFontColor(), "0", null );
            countLabelTile = new TileSet( countText );
        }
        catch ( Exception e )
        {
            // On failure the trace is printed and setup continues to buildBoardLayout.
            e.printStackTrace();
        }

        // Needs initGraphics to have run first, because the layout places the host sprites against
        // the button sprites.
        buildBoardLayout();
    }

    private final void startGame()
    {
        // The grid is allocated once per screen, from the cols and rows current at that moment;
        // later starts reuse it and clear it.
        if ( board == null )
        {
            board = new byte[ cols / 2 ][ rows ];
            minesPlaced = false;           
        }

        minesLeft = startMines;
        minesToShow = startMines;
        tickFrames = levelTickFrames;
        timeLeft = 99;

        // Adding zero only refreshes the time and mine counters on screen.
        addTime( 0 );
        addMines( 0 );

        clearBoard();
        // Mines are laid by the first dig rather than here, and away from the cursor, so the first
        // cell dug and its neighbours stay mine-free.
        minesPlaced = false;

        renderBoard();

        // The cursor starts at the centre, for example (4, 4) on the 8 × 8 board.
        cursorCol = cols / 2;
        cursorRow = rows / 2;
        updateCursor();
        setFocus( EVENT_DIG );
        enterPlayState();
        // enterPlayState has just cleared inputLocked and this line sets it again, so addScore
        // ignores points until enterPlayState runs next.
        inputLocked = true;
        try
        {
            // A failed save is ignored so that the new board still starts.
            saveState();
        }
        catch ( Exception e )
        {
        }
    }

    /**
     * Builds the board group, the cursor, the cursor rings, the board border, the number sprite
     * and the two host sprites. It runs after applyLevel has built the tiles and after
     * initGraphics has made the button sprites that the hosts line up against.
     */
    private final void buildBoardLayout()
    {
        rootSprite = new SpriteGroup();

        ( ( SpriteGroup )rootSprite ).add( new Sprite( boardTile ) );

        rootSprite.setLeft( boardOriginX );
        rootSprite.setTop( boardOriginY );

        rootSprite.data[ 2 ] = 12;
        rootSprite.listener = this;

        insertSprite( rootSprite, 10 );

        cellSprite = new Sprite( hiddenTile );

        cursorSprite = new Sprite( revealedTile );
        addSprite( cursorSprite );
        cursorSprite.hide();

        // cursor decoration
        frameGroup = new SpriteGroup();

        // Rectangles are placed relative to the group's position, which updateCursor sets to the
        // cursor cell's centre. Each ring is one pixel larger on every side than the last:
        // cellSize, cellSize + 2, cellSize + 4.
        FilledRect rect = new FilledRect( -cellSize / 2 - 1, -cellSize / 2 - 1, cellSize, cellSize );
        rect.filled = false;
        rect.setColor( BACKGROUND_COLOR );
        frameGroup.add( new Sprite( new TileSet( rect ) ) );

        rect = new FilledRect( -cellSize / 2 - 2, -cellSize / 2 - 2, cellSize + 2, cellSize + 2 );
        rect.filled = false;
        rect.setColor( new int[] { 229, 195, 93 } );
        frameGroup.add( new Sprite( new TileSet( rect ) ) );

        rect = new FilledRect( -cellSize / 2 - 3, -cellSize / 2 - 3, cellSize + 4, cellSize + 4 );
        rect.filled = false;
        rect.setColor( new int[] { 237, 244, 112 } );
        frameGroup.add( new Sprite( new TileSet( rect ) ) );

        // insert the decoration below the cursor
        insertSprite( frameGroup, cursorSprite.layer - 1 );
        frameGroup.hide();

        // frame around the board
        int w = 1;
        // Lines are two pixels thick for UNIT 36 and 48 and one pixel otherwise; drawCell uses the
        // same rule for the grid.
        switch ( UNIT )
        {
            case 36:
            case 48:
                w = 2;
                break;
        }
        for ( int i = 0; i < w; ++i )
        {
            // Pass i draws a ring i pixels further out around the board, in the same centred
            // coordinates as the board tile's bounds.
            rect = new FilledRect( -boardPixelWidth / 2 - 1 - i, 
                                   -boardPixelHeight / 2 - 1 - i,
                                    boardPixelWidth + 1 + ( i << 1 ),
                                    boardPixelHeight + 1 + ( i << 1 ) );
            rect.setColor( BACKGROUND_COLOR );
            rect.filled = false;
            ( ( SpriteGroup )rootSprite ).insert( new Sprite( new TileSet( rect ) ), 0 );
        }
        ( ( SpriteGroup )rootSprite ).updateBounds();

        // Uses the shared text tile; drawCell sets the text and position before each paint.
        countSprite = new Sprite( countLabelTile );

        try
        {
            // host_2_left sits with its right edge at the flag button's left edge, and
            // host_1_right starts at the dig button's right edge; both stand on the bottom of the
            // screen.
            Image i = GameEngine.createImage( "host_2_left.png" );
            hostLeftSprite = new ImageSprite( i );
            hostLeftSprite.setBottom( Platform.HEIGHT );
            hostLeftSprite.setRight( rightButtonSprite.getBounds()[ 0 ] );
            addSprite( hostLeftSprite );

            i = GameEngine.createImage( "host_1_right.png" );
            hostRightSprite = new ImageSprite( i );
            hostRightSprite.setBottom( hostLeftSprite.getBottom() );
            hostRightSprite.setLeft( leftButtonSprite.getRight() );
            addSprite( hostRightSprite );

            // If the left host's top rises above the board's bottom edge less a third of a cell,
            // both hosts are hidden, since they would overlap the board.
            if ( hostLeftSprite.getBounds()[ 1 ] < boardOriginY + boardPixelHeight - ( cellSize / 3 ) )
            {
                hostLeftSprite.hide();
                hostRightSprite.hide();
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    public MinesweeperScreen( Platform midlet )
    {
        super( midlet );
    }

    /**
     * All score gains go through here. With inputLocked set, the call returns before both the
     * addition and the counter refresh.
     */
    private void addScore( int score )
    {
        if ( inputLocked )
        {
            return;
        }

        this.score += score;
        setCounter( game.getProperty( "G_SCORE" ), this.score );
        showOverlays();
    }

    /**
     * A negative num spends a flag and a positive one returns it; zero only refreshes the counter.
     */
    private void addMines( int num )
    {
        minesLeft += num;
        setCounter( game.getProperty( "M_MINESWEEPER_MINES" ), minesLeft );
        showOverlays();
    }

    /**
     * updateInput passes -1 once per tick; zero only refreshes the time counter.
     */
    private void addTime( int t )
    {
        timeLeft += t;
        setCounter( game.getProperty( "M_MINESWEEPER_TIME" ), timeLeft );
        showOverlays();
    }

    /**
     * Only EVENT_DIG and EVENT_FLAG change the button frames. Any other value is
     * stored without visual change.
     */
    private void setFocus( int button )
    {
        focus = button;

        switch ( focus )
        {
            // Frame 0 marks the focused button and frame 1 the other one.
            case EVENT_DIG:
                digButtonTile.setFrame( 0 );
                flagButtonTile.setFrame( 1 );
                break;

            case EVENT_FLAG:
                flagButtonTile.setFrame( 0 );
                digButtonTile.setFrame( 1 );
                break;
        }
    }

    /**
     * Also hides the highlight, which showButtons does not bring back.
     */
    private void hideButtons()
    {
        highlightSprite.hide();
        leftButtonSprite.hide();
        rightButtonSprite.hide();
    }

    private void showButtons()
    {
        leftButtonSprite.show();
        rightButtonSprite.show();
    }

    /**
     * Converts a cell to its pixel position inside boardImage: cell (3, 2) with 20-pixel cells
     * gives (60, 40).
     */
    private int[] cellToImage( int x, int y )
    {
        scratch[ 0 ] = x * cellSize;
        scratch[ 1 ] = y * cellSize;

        return scratch;
    }

    /**
     * Like cellToImage but offset by the board origin, giving screen coordinates. With origin (20,
     * 10), cell (3, 2) and 20-pixel cells give (80, 50).
     */
    private int[] cellToPixel( int x, int y )
    {
        scratch[ 0 ] = boardOriginX + x * cellSize;
        scratch[ 1 ] = boardOriginY + y * cellSize;

        return scratch;
    }

    /**
     * Repaints every cell into boardImage, row by row; used after a new start, after a restore and
     * on unpausing.
     */
    private void renderBoard()
    {
        for ( int y = 0; y < rows; ++y )
        {
            for ( int x = 0; x < cols; ++x )
            {
                drawCell( x, y );
            }
        }
    }

    /**
     * Paints one cell into boardImage. A covered cell gets the hidden image plus any flag. An
     * opened cell gets the backdrop and grid lines, then either a mine (possibly flagged) or its
     * neighbour count, or stays blank when the count is zero.
     */
    private void drawCell( int x, int y )
    {
        // cellToImage and cellToPixel return the same shared scratch array. Any later call
        // overwrites xy, which is why xy is fetched again after the grid loop below.
        int[] xy = cellToImage( x, y );
        cellSprite.setLeft( xy[ 0 ] );
        cellSprite.setTop( xy[ 1 ] );

        if ( !isOpened( x, y ) )
        {
            cellSprite.setTileSet( hiddenTile );
            cellSprite.paint( 0, 0, graphics );

            if ( isFlagged( x, y ) )
            {
                cellSprite.setTileSet( flagTile );
                cellSprite.paint( 0, 0, graphics );
            }

            return;
        }

        // clip the next operation to the opened square
        graphics.setClip( xy[ 0 ], xy[ 1 ], cellSize, cellSize );

        // With the clip set, only the part of the backdrop inside this cell reaches the image, so
        // opened cells show the backdrop through them. The y position subtracts boardOriginY to
        // turn a screen position into board-image coordinates.
        backdropTile.draw( graphics, Platform.WIDTH / 2,
            Platform.HEIGHT - ( backdropTile.getBounds()[ 3 ] / 2 ) - boardOriginY );

        // the frame color
        graphics.setColor( BACKGROUND_COLOR[ 0 ],
            BACKGROUND_COLOR[ 1 ],
            BACKGROUND_COLOR[ 2 ] );

        // draw a frame around every square
        int lineWidth = 1;
        // Same thickness rule as the board border: two pixels for UNIT 36 and 48.
        switch ( UNIT )
        {
            case 36:
            case 48:
                lineWidth = 2;
                break;
        }

        int[] cellXY = null;

        // Outlines every cell, but the clip keeps everything except this cell's own outline out of
        // the image. Each extra pass insets the rectangle by one pixel on every side.
        for ( int y2 = 0; y2 < rows; ++y2 )
        {
            for ( int x2 = 0; x2 < cols; ++x2 )
            {
                cellXY = cellToImage( x2, y2 );
                for ( int i = 0; i < lineWidth; ++i )
                {
                    graphics.drawRect( cellXY[ 0 ] + i, cellXY[ 1 ] + i, cellSize - 1 - ( i << 1 ),
                        cellSize - 1 - ( i << 1 ) );
                }
            }
        }

        int[] first = cellToImage( 0, 0 );

        // a frame around the whole board
        for ( int i = 0; i < lineWidth; ++i )
        {
            graphics.drawRect( first[ 0 ] - 1 - i,
                                first[ 1 ] - 1 - i,
                                boardPixelWidth + 1 + ( i << 1 ),
                                boardPixelHeight + 1 + ( i << 1 ) );
        }

        // remove the clip
        graphics.setClip( 0, 0, Platform.WIDTH, Platform.HEIGHT );

        // is it a mine?
        if ( hasMine( x, y ) )
        {
            // The mine is drawn over the opened cell, with a flag on top if the cell was flagged
            // before the game-over chain uncovered it.
            cellSprite.setTileSet( mineTile );
            cellSprite.paint( 0, 0, graphics );

            if ( isFlagged( x, y ) )
            {
                cellSprite.setTileSet( flagTile );
                cellSprite.paint( 0, 0, graphics );
            }

            return;
        }

        // otherwise, does it have an adjacent mine?
        xy = cellToImage( x, y );
        // The number is centred horizontally through the sprite's x position, and vertically by
        // offsetting its top by half the spare height. With 20-pixel cells and a 12-pixel font,
        // the top is the cell top plus 4.
        int count = countAdjacentMines( x, y );
        if ( count > 0 )
        {
            countText.setText( String.valueOf( count ) );
            countSprite.pos[ 0 ] = xy[ 0 ] + ( cellSize / 2 );
            countSprite.setTop( xy[ 1 ] + ( cellSize - font.height ) / 2 );
            countSprite.paint( 0, 0, graphics );
        } 
    }

    /**
     * Bit test for one cell in the byte board[x / 2][y]: an even x reads the upper nibble through
     * flag << 4, an odd x the lower nibble. For x = 5 the byte is board[2][y] and the lower nibble
     * is used.
     */
    private boolean isRevealed( int x, int y )
    {
        int i = x / 2;
        int j = y;

        if ( x % 2 == 0 )
        {
            if ( ( board[ i ][ j ] & REVEALED << 4 ) > 0 )
            {
                return true;
            }

            return false;
        }

        else if ( ( board[ i ][ j ] & REVEALED ) > 0 )
        {
            return true;
        }

        return false;
    }

    /**
     * Unlike hasMine, this method, isRevealed and isFlagged do no bounds check, so callers must
     * pass a cell on the board or the array index fails.
     */
    private boolean isOpened( int x, int y )
    {
        int i = x / 2;
        int j = y;

        if ( x % 2 == 0 )
        {
            if ( ( board[ i ][ j ] & OPENED << 4 ) > 0 )
            {
                return true;
            }

            return false;
        }
        else if ( ( board[ i ][ j ] & OPENED ) > 0 )
        {
            return true;
        }

        return false;
    }

    private boolean isFlagged( int x, int y )
    {
        int i = x / 2;
        int j = y;

        if ( x % 2 == 0 )
        {
            if ( ( board[ i ][ j ] & MARKED << 4 ) > 0 )
            {
                return true;
            }

            return false;
        }
        else if ( ( board[ i ][ j ] & MARKED ) > 0 )
        {
            return true;
        }

        return false;
    }

    /**
     * Cells off the board count as mine-free, which lets countAdjacentMines probe all eight
     * neighbours of an edge cell without its own checks.
     */
    private boolean hasMine( int x, int y )
    {
        if ( !inBounds( x, y ) )
        {
            return false;
        }

        int i = x / 2;
        int j = y;

        if ( x % 2 == 0 )
        {
            if ( ( board[ i ][ j ] & MINE << 4 ) > 0 )
            {
                return true;
            }

            return false;
        }
        else if ( ( board[ i ][ j ] & MINE ) > 0 )
        {
            return true;
        }

        return false;
    }

    /**
     * Sets the mine bit. Because the bit is only ORed in, planting twice on the same cell still
     * leaves one mine.
     */
    private void plantMine( int x, int y )
    {
        int i = x / 2;
        int j = y;

        if ( x % 2 == 0 )
        {
            board[ i ][ j ] |= MINE << 4;
            return;
        }

        board[ i ][ j ] |= MINE;
    }

    /**
     * Clears only the REVEALED bit of one cell, leaving the opened, flag and mine bits as they
     * are.
     */
    private void clearRevealed( int x, int y )
    {
        int i = x / 2;
        int j = y;

        if ( x % 2 == 0 )
        {
            board[ i ][ j ] &= ~( REVEALED << 4 );
            return;
        }

        board[ i ][ j ] &= ~REVEALED;
    }

    /**
     * Places the cursor sprite at the cell's top-left on screen and the ring group at the cell's
     * centre. Both read scratch before any other call can overwrite it.
     */
    private void updateCursor()
    {
        int[] xy = cellToPixel( cursorCol, cursorRow );
        cursorSprite.setLeft( xy[ 0 ] );
        cursorSprite.setTop( xy[ 1 ] );

        frameGroup.pos[ 0 ] = xy[ 0 ] + cellSize / 2;
        frameGroup.pos[ 1 ] = xy[ 1 ] + cellSize / 2;
    }

    /**
     * Returns to MODE_READY, the only state in which moves and digs are handled, and shows the
     * cursor and buttons again.
     */
    private void enterPlayState()
    {
        state = MODE_READY;
        inputLocked = false;
        cursorSprite.show();

        showButtons();
    }

    /**
     * Moves one column left, wrapping from column 0 to the last column.
     */
    private void moveLeft()
    {
        int oldX = cursorCol;

        cursorCol--;

        if ( cursorCol < 0 )
        {
            cursorCol = cols - 1;
        }

        // wrapped back onto the same column
        if ( cursorCol == oldX )
        {
            // This branch is reached only when cols is 1, since only then does the step land back
            // on oldX; it steps again and also moves up.
            cursorCol--;

            if ( cursorCol < 0 )
            {
                cursorCol = cols - 1;
            }

            moveUp();
        }
        updateCursor();
    }

    /**
     * Mirror of moveLeft: moves one column right, wrapping from the last column to 0.
     */
    private void moveRight()
    {
        int oldX = cursorCol;

        cursorCol++;

        if ( cursorCol == cols )
        {
            cursorCol = 0;
        }

        // wrapped back onto the same column
        if ( cursorCol == oldX )
        {
            cursorCol++;

            if ( cursorCol == cols )
            {
                cursorCol = 0;
            }

            moveDown();
        }
        updateCursor();
    }

    /**
     * Moves one row up, wrapping from row 0 to the bottom row.
     */
    private void moveUp()
    {
        int oldY = cursorRow;

        cursorRow--;
        if ( cursorRow < 0 )
        {
            cursorRow = rows - 1;
        }

        // wrapped back onto the same row
        if ( cursorRow == oldY )
        {
            // Reached only when rows is 1, for the same reason as in moveLeft.
            cursorRow--;
            if ( cursorRow < 0 )
            {
                cursorRow = rows - 1;
            }

            moveLeft();
        }
        updateCursor();
    }

    /**
     * Moves one row down, wrapping from the bottom row to row 0.
     */
    private void moveDown()
    {
        int oldY = cursorRow;

        cursorRow++;

        if ( cursorRow == rows )
        {
            cursorRow = 0;
        }

        // wrapped back onto the same row
        if ( cursorRow == oldY )
        {
            cursorRow++;

            if ( cursorRow == rows )
            {
                cursorRow = 0;
            }

            moveRight();
        }
        updateCursor();
    }

    /**
     * Clear the entire board in preparation for a new game.
     */
    private final void clearBoard()
    {
        for ( int y = 0; y < rows; ++y )
        {
            // The inner bound is cols / 2 because each byte covers two columns; flags, mines and
            // opened bits are all zeroed together.
            for ( int x = 0; x < cols / 2; ++x )
            {
                board[ x ][ y ] = 0;
            }
        }
    }

    /**
     * Used for mine placement; returns true if x and y are next to or on the x1 and y1 point.
     */
    private static boolean isNear( int x, int y, int x1, int y1 )
    {
        // True when both coordinates differ by at most one, i.e. inside the 3 × 3 block centred on
        // (x1, y1). (5, 5) is near (4, 6), but (6, 5) is not near (4, 5).
        if ( ( x == x1 - 1 || x == x1 || x == x1 + 1 ) && ( y == y1 - 1 || y == y1 || y == y1 + 1 ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Place a mine in the middle of the longest empty run of a column, away from the given square.
     */
    private final void placeSpreadMine( int x, int y )
    {
        int bestRun = 0;
        int longX = 0;
        int bestStart = 0;
        int bestEnd = 0;
        int y2 = 0;
        int firstY = 0;

        // Scans each column top to bottom for its longest mine-free run. A tie with the best so
        // far wins with a one-in-two chance, so a later equal column can replace an earlier one.
        for ( int x2 = 0; x2 < cols; ++x2 )
        {
            int run = 0;
            int lineBest = 0;
            // lineStart holds the row of the mine just before the longest run, or -1 when the run
            // starts at the top. lineEnd holds the run's last row.
            int lineStart = -1;
            int lastMine = -1;
            int lineEnd = rows - 1;

            for ( y2 = 0; y2 < rows; ++y2 )
            {
                if ( hasMine( x2, y2 ) )
                {
                    run = 0;
                    lastMine = y2;
                }
                else
                {
                    run++;

                    if ( run > lineBest )
                    {
                        lineBest = run;
                        lineEnd = y2;
                        lineStart = lastMine;
                    }
                }
            }

            if ( lineBest > bestRun || ( lineBest == bestRun && GameEngine.random( 2 ) == 0 ) )
            {
                bestRun = lineBest;
                longX = x2;
                bestStart = lineStart;
                bestEnd = lineEnd;
            }
        }

        // Console output only; it does not affect placement.
        System.out.println( "Col " + longX + " has " + bestRun + " contiguous spaces starting at " +
            bestStart + " and ending at " + bestEnd );

        // try to obtain a safe cell from the center of the spread area
        y2 = GameEngine.random( 2 ) == 0 ? bestStart + bestRun / 2 : bestStart + bestRun / 2 + 1;
        // The start row is bestStart + bestRun / 2, or one more. A mine at row 2 followed by six
        // free rows (3 to 8) gives row 5 or 6, near the middle of the run.
        firstY = y2;

        // The walk direction is random. Both directions wrap inside the run and give up when they
        // return to firstY.
        if ( GameEngine.random( 2 ) == 0 )
        {
            // Walking up, stepping onto bestStart jumps to bestEnd, so the walk cycles through
            // rows bestStart + 1 to bestEnd. From row 5 in the example it visits 4, 3, 8, 7, 6 and
            // then 5, where it stops.
            while ( isNear( longX, y2, x, y ) )
            {
                if ( --y2 == bestStart )
                {
                    y2 = bestEnd;
                }

                if ( y2 == firstY )
                {
                    System.out.println( "Resorting to a random mine..." );
                    placeRandomMine( x, y );
                    return;
                }
            }
        }
        else
        {
            // Walking down, passing bestEnd wraps to bestStart + 1, the first row of the run.
            while ( isNear( longX, y2, x, y ) )
            {
                if ( ++y2 > bestEnd )
                {
                    y2 = bestStart + 1;
                }

                if ( y2 == firstY )
                {
                    System.out.println( "Resorting to a random mine..." );
                    placeRandomMine( x, y );
                    return;
                }
            }
        }

        System.out.println( "Placing distributed mine at " + longX + "," + y2 );

        plantMine( longX, y2 );
    }

    /**
     * Place a mine at a random free square that is not on or next to the given square.
     */
    private final void placeRandomMine( int x, int y )
    {
        // Rejection sampling: draws random cells until one is mine-free and outside the 3 × 3
        // block around (x, y). The loop has no other exit, so it needs such a cell to exist; on an
        // 8 × 8 board at least 55 cells lie outside the block, minus the mines already placed.
        do
        {
            int x2 = GameEngine.random( cols );
            int y2 = GameEngine.random( rows );

            // cant be near the cleared square
            if ( ( x2 == x || x2 == x - 1 || x2 == x + 1 ) && ( y2 == y || y2 == y + 1 ||
                y2 == y - 1 ) )
            {
                continue;
            }

            // cant stack mines
            if ( hasMine( x2, y2 ) )
            {
                continue;
            }

            plantMine( x2, y2 );
            break;
        }
        while ( true );
    }

    /**
     * Sets OPENED for one board cell, clears its REVEALED bit so openNextQueued will not pick it
     * again, then repaints it. Cells off the board or already opened are ignored.
     */
    private void openCell( int x, int y )
    {
        // is there actually a cell here?
        if ( !inBounds( x, y ) )
        {
            return;
        }

        // no need to continue if already opened
        if ( isOpened( x, y ) )
        {
            return;
        }

        int i = x / 2;
        int j = y;

        if ( x % 2 == 0 )
        {
            board[ i ][ j ] |= OPENED << 4;
        }
        else
        {
            board[ i ][ j ] |= OPENED;
        }

        clearRevealed( x, y );
        drawCell( x, y );
    }

    /**
     * Mark an unflagged cell for opening, and expand outwards when the cell has no adjacent
     * mines.
     */
    private boolean revealCell( int x0, int y0 )
    {
        // cant be out of bounds
        if ( !inBounds( x0, y0 ) )
        {
            return false;
        }

        // if revealed already, no need to continue
        if ( isRevealed( x0, y0 ) )
        {
            return false;
        }

        // same if it has been opened
        if ( isOpened( x0, y0 ) )
        {
            return false;
        }

        // or if its marked
        if ( isFlagged( x0, y0 ) )
        {
            return false;
        }

        int i = x0 / 2;
        int j = y0;

        if ( x0 % 2 == 0 )
        {
            board[ i ][ j ] |= REVEALED << 4;
        }
        else
        {
            board[ i ][ j ] |= REVEALED;
        }

        // A mine is still marked revealed but stops the expansion.
        if ( hasMine( x0, y0 ) )
        {
            return false;
        }

        int mines = countAdjacentMines( x0, y0 );

        // Only a cell with no neighbouring mines spreads to all eight neighbours, recursively.
        // Numbered cells are marked but end the spread, which gives an open region with a numbered
        // border. The recursion ends because each cell is marked before its neighbours are
        // visited, and marked cells return at once.
        if ( mines == 0 )
        {
            for ( int y2 = -1; y2 < 2; ++y2 )
            {
                for ( int x2 = -1; x2 < 2; ++x2 )
                {
                    // skip center square
                    if ( y2 == 0 && x2 == 0 )
                    {
                        continue;
                    }

                    int x = x0 + x2;
                    int y = y0 + y2;

                    revealCell( x, y );
                }
            }

            // True tells dig that a whole region opened, which animates both hosts.
            return true;
        }

        return false;
    }

    /**
     * Counts mines among the up to eight neighbours, giving 0 to 8; neighbours off the board count
     * as empty through hasMine.
     */
    private int countAdjacentMines( int x0, int y0 )
    {
        int mines = 0;

        for ( int y2 = -1; y2 < 2; ++y2 )
        {
            for ( int x2 = -1; x2 < 2; ++x2 )
            {
                // skip center square
                if ( y2 == 0 && x2 == 0 )
                {
                    continue;
                }

                int x = x0 + x2;
                int y = y0 + y2;

                if ( hasMine( x, y ) )
                {
                    ++mines;
                }
            }
        }

        return mines;
    }

    /**
     * The limits come from the static cols and rows of the current level.
     */
    private static boolean inBounds( int x, int y )
    {
        if ( ( x < 0 ) || ( x >= cols ) || ( y < 0 ) || ( y >= rows ) )
        {
            return false;
        }

        return true;
    }

    /**
     * Drops leftover REVEALED bits before a new flood, so openNextQueued only opens cells from the
     * current dig.
     */
    private final void clearAllRevealed()
    {
        for ( int y = 0; y < rows; ++y )
        {
            for ( int x = 0; x < cols; ++x )
            {
                clearRevealed( x, y );
            }
        }
    }

    /**
     * Attaches a ShakeAnimation to the board group; stopShake removes it and puts the group back.
     */
    private void shakeBoard()
    {
        ShakeAnimation shake = new ShakeAnimation( rootSprite, 15 );
        // The shake moves the board sideways by UNIT / 8 around the screen center. stopShake
        // restores the board position.
        shake.set( 3, -UNIT / 4 );

        shake.set( 1, Platform.WIDTH / 2 - UNIT / 8 );
        shake.set( 0, Platform.WIDTH / 2 + UNIT / 8 );

        shake.set( 10220222, 127 );
        rootSprite.setAnimation( shake );
    }

    private void stopShake()
    {
        rootSprite.setAnimation( null );
        // Undoes any offset left by the shake.
        rootSprite.pos[ 0 ] = Platform.WIDTH / 2;
        rootSprite.setTop( boardOriginY );
    }

    /**
     * Opens one mine during the game-over chain and schedules the next step.
     */
    private void openMine( int x, int y )
    {
        openCell( x, y );
        // minesToShow starts at startMines, so after a loss it counts the mines still to be shown.
        // When it reaches zero the game-over message follows.
        --minesToShow;
        // Each of the first twelve mines gets a burst; from the thirteenth on, only every other
        // one does. The 13th gets none and the 14th gets one.
        if ( ++flashCount > 12 )
        {
            if ( flashCount % 2 == 0 )
            {
                spawnBurst( x, y, explosionTile );
            }
        }
        else
        {
            spawnBurst( x, y, explosionTile );
        }

        // The next mine follows after 12 frames. After the last one there is a 128-frame pause,
        // then EVENT_SHOW_MINE finds minesToShow at zero and shows game over.
        if ( minesToShow > 0 )
        {
            scheduleAction( EVENT_SHOW_MINE, 12 );
        }
        else
        {
            stopShake();
            scheduleAction( EVENT_SHOW_MINE, 128 );
        }
    }

    /**
     * Adds a marker animation centred on the cell. Each call copies markerTile, so every marker
     * animates on its own.
     */
    private void spawnMarker( int x, int y )
    {
        int[] xy = cellToPixel( x, y );

        Sprite sp = new Sprite( xy[ 0 ] + cellSize / 2, xy[ 1 ] + cellSize / 2, markerTile.copy() );
        addSprite( sp );
    }

    /**
     * Used after a mine is hit. Finds a random unopened mine and opens it. Each opening schedules
     * the next EVENT_SHOW_MINE, so all mines are uncovered one by one.
     */
    private void showNextMine()
    {
        // scan linearly from a random point for a mine that has not been opened
        int x = GameEngine.random( cols );
        int y = GameEngine.random( rows );
        int y2 = y;
        int x2 = x;

        // Visits each cell once in row-major order with wrap-around, starting at the random cell.
        // If no unopened mine is found, it returns without scheduling anything.
        do
        {
            if ( hasMine( x2, y2 ) )
            {
                if ( !isOpened( x2, y2 ) )
                {
                    break;
                }
            }

            x2++;
            if ( x2 == cols )
            {
                x2 = 0;
            }

            if ( x2 == x )
            {
                y2++;

                if ( y2 == rows )
                {
                    y2 = 0;
                }

                if ( y2 == y )
                {
                    return;
                }
            }

        }
        while ( true );

        openMine( x2, y2 );
    }

    /**
     * Opens one cell still marked REVEALED, chosen by a wrapped scan from a random start, and
     * scores it. It returns false when none remain, which ends the EVENT_OPEN_NEXT chain.
     */
    private boolean openNextQueued()
    {
        ++this.openCount;

        // scan linearly from a random point for a cell waiting to be opened
        int x = GameEngine.random( cols );
        int y = GameEngine.random( rows );
        int y2 = y;
        int x2 = x;

        do
        {
            if ( isRevealed( x2, y2 ) )
            {
                addScore( cellPoints );
                openCell( x2, y2 );

                // A burst on every tenth call, for example the 10th and the 20th.
                if ( this.openCount % 10 == 0 )
                {
                    spawnBurst( x2, y2, explosionTile );
                }

                return true;
            }

            x2++;
            if ( x2 == cols )
            {
                x2 = 0;
            }

            if ( x2 == x )
            {
                y2++;
                if ( y2 == rows )
                {
                    y2 = 0;
                }

                if ( y2 == y )
                {
                    return false;
                }
            }

        }
        while ( true );
    }

    /**
     * Scatters nine sprites in a 3 × 3 pattern, UNIT / 3 apart, around the cell centre, each
     * starting on a random frame of tileSet. Each gets a ScrollState whose first value is a
     * fixed-point fraction of UNIT: -UNIT/3 for the top centre, -UNIT/4 for the top corners,
     * -UNIT/6 for the middle row and 0 for the bottom row.
     */
    private final void spawnBurst( int x, int y, TileSet tileSet )
    {
        int[] xy = cellToPixel( x, y );

        int x2 = xy[ 0 ] + cellSize / 2;
        int y2 = xy[ 1 ] + cellSize / 2;

        Sprite splash = new Sprite( x2, y2 - UNIT / 3, randomFrame( tileSet ) );
        addSprite( splash );

        ScrollState motion = new ScrollState( splash );
        motion.set( 10220220, -GameEngine.fixedDiv( GameEngine.toFixed( UNIT ), GameEngine.FIXED_ONE * 3 ) );
        motion.set( 21100210, GameEngine.fixedMul( GameEngine.toFixed( UNIT ), GameEngine.FIXED_ONE / 20 ) );
        motion.set( 21100212, GameEngine.toFixed( UNIT ) / 2 );
        splash.addMotion( motion );

        splash = new Sprite( x2 - UNIT / 3, y2 - UNIT / 3, randomFrame( tileSet ) );
        addSprite( splash );

        motion = new ScrollState( splash );
        motion.set( 10220220, -GameEngine.fixedDiv( GameEngine.toFixed( UNIT ), GameEngine.FIXED_ONE << 2 ) );
        motion.set( 21100210, GameEngine.fixedMul( GameEngine.toFixed( UNIT ), GameEngine.FIXED_ONE / 20 ) );
        motion.set( 21100212, GameEngine.toFixed( UNIT ) / 2 );
        splash.addMotion( motion );

        // Side sprites also get a Wobble: the left column with -UNIT/6 and the right column with
        // +UNIT/6, mirroring each other. The centre column has none.
        Wobble fx = new Wobble( splash );
        fx.set( 10220220, -GameEngine.fixedDiv( GameEngine.toFixed( UNIT ), GameEngine.FIXED_ONE * 6 ) );
        fx.set( 21100211, GameEngine.fixedMul( GameEngine.toFixed( UNIT ), GameEngine.FIXED_ONE / 20 ) );
        splash.setAnimation( fx );

        splash = new Sprite( x2 + UNIT / 3, y2 - UNIT / 3, randomFrame( tileSet ) );
        addSprite( splash );

        motion = new ScrollState( splash );
        motion.set( 10220220, -GameEngine.fixedDiv( GameEngine.toFixed( UNIT ), GameEngine.FIXED_ONE << 2 ) );
        motion.set( 21100210, GameEngine.fixedMul( GameEngine.toFixed( UNIT ), GameEngine.FIXED_ONE / 20 ) );
        motion.set( 21100212, GameEngine.toFixed( UNIT ) / 2 );
        splash.addMotion( motion );

        fx = new Wobble( splash );
        fx.set( 10220220, GameEngine.fixedDiv( GameEngine.toFixed( UNIT ), GameEngine.FIXED_ONE * 6 ) );
        fx.set( 21100211, GameEngine.fixedMul( GameEngine.toFixed( UNIT ), GameEngine.FIXED_ONE / 20 ) );
        splash.setAnimation( fx );

        splash = new Sprite( x2 - UNIT / 3, y2, randomFrame( tileSet ) );
        addSprite( splash );

        motion = new ScrollState( splash );
        motion.set( 10220220, -GameEngine.fixedDiv( GameEngine.toFixed( UNIT ), GameEngine.FIXED_ONE * 6 ) );
        motion.set( 21100210, GameEngine.fixedMul( GameEngine.toFixed( UNIT ), GameEngine.FIXED_ONE / 20 ) );
        motion.set( 21100212, GameEngine.toFixed( UNIT ) / 2 );
        splash.addMotion( motion );

        fx = new Wobble( splash );
        fx.set( 10220220, -GameEngine.fixedDiv( GameEngine.toFixed( UNIT ), GameEngine.FIXED_ONE * 6 ) );
        fx.set( 21100211, GameEngine.fixedMul( GameEngine.toFixed( UNIT ), GameEngine.FIXED_ONE / 20 ) );
        splash.setAnimation( fx );

        splash = new Sprite( x2 + UNIT / 3, y2, randomFrame( tileSet ) );
        addSprite( splash );

        motion = new ScrollState( splash );
        motion.set( 10220220, -GameEngine.fixedDiv( GameEngine.toFixed( UNIT ), GameEngine.FIXED_ONE * 6 ) );
        motion.set( 21100210, GameEngine.fixedMul( GameEngine.toFixed( UNIT ), GameEngine.FIXED_ONE / 20 ) );
        motion.set( 21100212, GameEngine.toFixed( UNIT ) / 2 );
        splash.addMotion( motion );

        fx = new Wobble( splash );
        fx.set( 10220220, GameEngine.fixedDiv( GameEngine.toFixed( UNIT ), GameEngine.FIXED_ONE * 6 ) );
        fx.set( 21100211, GameEngine.fixedMul( GameEngine.toFixed( UNIT ), GameEngine.FIXED_ONE / 20 ) );
        splash.setAnimation( fx );

        splash = new Sprite( x2, y2, randomFrame( tileSet ) );
        addSprite( splash );

        motion = new ScrollState( splash );
        motion.set( 10220220, -GameEngine.fixedDiv( GameEngine.toFixed( UNIT ), GameEngine.FIXED_ONE * 6 ) );
        motion.set( 21100210, GameEngine.fixedMul( GameEngine.toFixed( UNIT ), GameEngine.FIXED_ONE / 20 ) );
        motion.set( 21100212, GameEngine.toFixed( UNIT ) / 2 );
        splash.addMotion( motion );

        splash = new Sprite( x2 - UNIT / 3, y2 + UNIT / 3, randomFrame( tileSet ) );
        addSprite( splash );

        motion = new ScrollState( splash );
        motion.set( 10220220, 0 );
        motion.set( 21100210, GameEngine.fixedMul( GameEngine.toFixed( UNIT ), GameEngine.FIXED_ONE / 20 ) );
        motion.set( 21100212, GameEngine.toFixed( UNIT ) / 2 );
        splash.addMotion( motion );

        fx = new Wobble( splash );
        fx.set( 10220220, -GameEngine.fixedDiv( GameEngine.toFixed( UNIT ), GameEngine.FIXED_ONE * 6 ) );
        fx.set( 21100211, GameEngine.fixedMul( GameEngine.toFixed( UNIT ), GameEngine.FIXED_ONE / 20 ) );
        splash.setAnimation( fx );

        splash = new Sprite( x2 + UNIT / 3, y2 + UNIT / 3, randomFrame( tileSet ) );
        addSprite( splash );

        motion = new ScrollState( splash );
        motion.set( 10220220, 0 );
        motion.set( 21100210, GameEngine.fixedMul( GameEngine.toFixed( UNIT ), GameEngine.FIXED_ONE / 20 ) );
        motion.set( 21100212, GameEngine.toFixed( UNIT ) / 2 );
        splash.addMotion( motion );

        fx = new Wobble( splash );
        fx.set( 10220220, GameEngine.fixedDiv( GameEngine.toFixed( UNIT ), GameEngine.FIXED_ONE * 6 ) );
        fx.set( 21100211, GameEngine.fixedMul( GameEngine.toFixed( UNIT ), GameEngine.FIXED_ONE / 20 ) );
        splash.setAnimation( fx );

        splash = new Sprite( x2, y2 + UNIT / 3, randomFrame( tileSet ) );
        addSprite( splash );

        motion = new ScrollState( splash );
        motion.set( 10220220, 0 );
        motion.set( 21100210, GameEngine.fixedMul( GameEngine.toFixed( UNIT ), GameEngine.FIXED_ONE / 20 ) );
        motion.set( 21100212, GameEngine.toFixed( UNIT ) / 2 );
        splash.addMotion( motion );
    }

    /**
     * Copies the tile set so each sprite animates independently, starts it on a random frame, and
     * flips two separate coins for animation style 4 and mode 1.
     */
    private static TileSet randomFrame( TileSet tileSet )
    {
        TileSet t = tileSet.copy();
        t.setFrame( GameEngine.random( t.getFrames().length ) );

        if ( GameEngine.random( 2 ) == 0 )
        {
            t.setAnimationStyle( 4 );
        }

        if ( GameEngine.random( 2 ) == 0 )
        {
            t.setMode( 1 );
        }

        return t;
    }

    /**
     * Win test: true when every mine-free cell is opened; flags and unopened mines do not matter.
     * It returns false at the first covered safe cell.
     */
    private final boolean allSafeRevealed()
    {
        for ( int y = 0; y < rows; ++y )
        {
            for ( int x = 0; x < cols; ++x )
            {
                if ( !isOpened( x, y ) && !hasMine( x, y ) )
                {
                    return false;
                }
            }
        }

        return true;
    }

    public final void onPauseChanged( boolean pause )
    {
        super.onPauseChanged( pause );

        // While paused, every cell is repainted covered, with flags kept, so the board cannot be
        // studied. Unpausing repaints the real board. While a level is chosen there is no board.
        if ( pause )
        {
            // The state test sits in the loop condition, so the loop does nothing while the level
            // menu is up.
            for ( int y = 0; state != MODE_SELECT && y < rows; ++y )
            {
                for ( int x = 0; x < cols; ++x )
                {
                    int[] xy = cellToImage( x, y );

                    cellSprite.setLeft( xy[ 0 ] );
                    cellSprite.setTop( xy[ 1 ] );
                    cellSprite.setTileSet( hiddenTile );
                    cellSprite.paint( 0, 0, graphics );

                    if ( isFlagged( x, y ) )
                    {
                        cellSprite.setTileSet( flagTile );
                        cellSprite.paint( 0, 0, graphics );
                    }
                }
            }

            hideButtons();
            // The theme stops on pause, and playTheme restarts it when play resumes.
            GameEngine.player.stopTrack( themeId );
            return;
        }

        if ( state != 23010805 && state != MODE_SELECT )
        {
            renderBoard();
            if ( state == MODE_READY )
            {
                showButtons();
            }
        }

        showOverlays();
        playTheme();
    }

    /**
     * Digs the given cell; both callers pass cursorCol and cursorRow. Opened or flagged cells are
     * refused with a shake, and EVENT_READY follows 12 frames later to end it.
     */
    private final void dig( int x, int y )
    {
        if ( !isOpened( x, y ) && !isFlagged( x, y ) )
        {
            // place the mines on the first dig, away from the cursor
            if ( !minesPlaced )
            {
                int avoidX = cursorCol;
                int avoidY = cursorRow;

                // clear board
                clearBoard();

                // we will mix random and spread distribution
                int spreadCount = minesLeft / 2;
                // Half the mines, rounded up, are placed at random and the rest are spread: 8
                // mines give 4 and 4, and 9 mines give 5 random and 4 spread.
                int randomCount = minesLeft - spreadCount;
                for ( int i = 0; i < randomCount; ++i )
                {
                    placeRandomMine( avoidX, avoidY );
                }

                nextMine:
                for ( int i = 0; i < spreadCount; ++i )
                {
                    // Even spread indices use the row scan written out below; odd ones call
                    // placeSpreadMine, which scans columns the same way.
                    if ( i % 2 == 0 )
                    {
                        // try to find a row with a large empty space...
                        int bestRun = 0;
                        int longY = 0;
                        int bestStart = 0;
                        int bestEnd = 0;
                        for ( int y2 = 0; y2 < rows; ++y2 )
                        {
                            int run = 0;
                            int lineBest = 0;
                            int lineStart = -1;
                            int lastMine = -1;
                            int lineEnd = cols - 1;

                            for ( int x2 = 0; x2 < cols; ++x2 )
                            {
                                if ( hasMine( x2, y2 ) )
                                {
                                    run = 0;
                                    lastMine = x2;
                                }
                                else
                                {
                                    run++;

                                    if ( run > lineBest )
                                    {
                                        lineBest = run;
                                        lineEnd = x2;
                                        // lineStart is the column of the mine just before the run, or
                                        // -1 when the run begins at the left edge. The midpoint
                                        // below is therefore start + length / 2, e.g. a mine at 2
                                        // and a run of 6 gives column 5 or 6.
                                        lineStart = lastMine;
                                    }
                                }
                            }

                            // A tie between rows goes to the later row half the time.
                            if ( lineBest > bestRun || ( lineBest == bestRun && GameEngine.random( 2 ) == 0 ) )
                            {
                                bestRun = lineBest;
                                longY = y2;
                                bestStart = lineStart;
                                bestEnd = lineEnd;
                            }
                        }

                        System.out.println( "Row " + longY + " has " + bestRun +
                            " contiguous spaces starting at " + bestStart + " and ending at " +
                            bestEnd );
                        int x3 = GameEngine.random( 2 ) == 0 ? bestStart + bestRun / 2 : bestStart +
                            bestRun / 2 + 1;
                        int firstX = x3;

                        // The same wrapped walk as in placeSpreadMine, but along the columns of
                        // row longY.
                        if ( GameEngine.random( 2 ) == 0 )
                        {
                            while ( isNear( x3, longY, avoidX, avoidY ) )
                            {
                                if ( --x3 == bestStart )
                                {
                                    x3 = bestEnd;
                                }

                                if ( x3 == firstX )
                                {
                                    System.out.println( "Resorting to a random mine..." );
                                    placeRandomMine( avoidX, avoidY );
                                    continue nextMine;
                                }
                            }
                        }
                        else
                        {
                            while ( isNear( x3, longY, avoidX, avoidY ) )
                            {
                                if ( ++x3 > bestEnd )
                                {
                                    x3 = bestStart + 1;
                                }

                                if ( x3 == firstX )
                                {
                                    System.out.println( "Resorting to a random mine..." );
                                    placeRandomMine( avoidX, avoidY );
                                    continue nextMine;
                                }
                            }
                        }

                        System.out.println( "Placing distributed mine at " + x3 + "," +
                            longY );

                        plantMine( x3, longY );
                    }
                    else
                    {
                        placeSpreadMine( avoidX, avoidY );
                    }
                }

                // Set only after all mines are down, so toggleFlag stays refused until this first
                // dig.
                minesPlaced = true;
            }

            // dug into a mine
            if ( hasMine( x, y ) )
            {
                try
                {
                    // A failed vibration is ignored.
                    game.vibrate();
                }
                catch ( Exception e )
                {
                }

                cursorSprite.hide();

                shakeBoard();
                // MODE_OVER blocks input; the reveal chain that starts in openMine leads to the
                // game-over message.
                state = MODE_OVER;
                flashCount = 0;
                openMine( x, y );
                return;
            }

            // MODE_BUSY keeps input out while EVENT_OPEN_NEXT opens the flood one cell per step.
            state = MODE_BUSY;
            cursorSprite.hide();

            clearAllRevealed();

            // Marks the flood from (x, y). A true result means a zero cell opened a region and
            // both hosts animate; otherwise one host, chosen at random, animates.
            if ( revealCell( x, y ) )
            {
                hostLeftSprite.animate();
                hostRightSprite.animate();
            }
            else if ( GameEngine.random( 2 ) == 0 )
            {
                hostLeftSprite.animate();
            }
            else
            {
                hostRightSprite.animate();
            }

            // The dug cell opens at once and loses its REVEALED bit, so the queued openings cover
            // only the rest of the flood.
            openCell( x, y );
            spawnBurst( x, y, explosionTile );

            addScore( cellPoints );
            // The remaining cells open two frames apart.
            scheduleAction( EVENT_OPEN_NEXT, 2 );

            try
            {
                saveState();
            }
            catch ( Exception e )
            {
            }
            return;
        }

        shakeBoard();
        scheduleAction( EVENT_READY, 12 );
    }

    /**
     * Adds or removes a flag at the given cell and saves. It is refused with a shake before the
     * first dig and on opened cells; with no flags left it hides the cursor and shows a message
     * through EVENT_NO_FLAGS.
     */
    private final void toggleFlag( int x, int y )
    {
        // pause if we havent dug first
        if ( !minesPlaced )
        {
            shakeBoard();
            scheduleAction( EVENT_READY, 12 );
            return;
        }

        // pause if opened
        if ( isOpened( x, y ) )
        {
            shakeBoard();
            scheduleAction( EVENT_READY, 12 );
            return;
        }

        // if unmarked, mark
        if ( !isFlagged( x, y ) )
        {
            // too many markers?
            if ( minesLeft == 0 )
            {
                cursorSprite.hide();
                shakeBoard();
                scheduleAction( EVENT_NO_FLAGS, 24 );
                return;
            }
            spawnMarker( x, y );

            System.out.println( "Set Flag at " + x + "," + y );

            // The flag bit goes into the cell's nibble of the packed byte, as in the cell helpers.
            if ( x % 2 == 0 )
            {
                board[ x / 2 ][ y ] |= MARKED << 4;
            }
            else
            {
                board[ x / 2 ][ y ] |= MARKED;
            }

            addMines( -1 );
        }
        else
        {
            // Removing a flag plays the same marker animation as placing one.
            spawnMarker( x, y );

            System.out.println( "Removed Flag at " + x + "," + y );

            if ( x % 2 == 0 )
            {
                board[ x / 2 ][ y ] &= ~( MARKED << 4 );
            }
            else
            {
                board[ x / 2 ][ y ] &= ~MARKED;
            }

            addMines( 1 );
        }

        // redraw cell
        drawCell( x, y );

        try
        {
            saveState();
        }
        catch ( Exception e )
        {
        }
    }

    /**
     * Menu items 1, 2 and 3 map to levels 0, 1 and 2; any other item leaves the level unchanged.
     * The menu is closed and dropped before the level is applied and the board started.
     */
    public final void onMenuSelect( Sprite sp, int item )
    {
        switch ( sp.data[ 2 ] )
        {
            case E_MENU_OPTION_SELECT:
                switch ( item )
                {
                    case 1:
                        level = 0;
                        break;

                    case 2:
                        level = 1;
                        break;

                    case 3:
                        level = 2;
                        break;
                }

                levelMenu.close();
                levelMenu = null;

                game.fullRedraw = 1;
                applyLevel( level );
                startGame();
                break;
        }
    }

    public final void onSpriteEvent( Sprite sp )
    {
        // Central dispatcher for the events tagged in data[2]: timed actions, message dismissals
        // and the soft key.
        switch ( sp.data[ 2 ] )
        {
            case EVENT_READY:
                stopShake();
                enterPlayState();
                break;

            // Once the 48-frame message ends, EVENT_READY returns to play.
            case EVENT_NO_FLAGS:
                stopShake();
                showMessage( game.getProperty( "M_MINESWEEPER_REMOVE_FLAGS" ),
                    ( short )EVENT_READY, 48 );
                break;

            // Repeats through openMine until minesToShow is zero, then shows game over and goes on
            // to the high-score check.
            case EVENT_SHOW_MINE:
                if ( minesToShow == 0 )
                {
                    stopShake();
                    showMessage( game.getProperty( "G_GAME_OVER" ), ( short )EVENT_HIGH_SCORE, 96 );
                    return;
                }

                showNextMine();
                break;

            case EVENT_MAIN_MENU:
                game.showMainMenu();
                break;

            case EVENT_HIGH_SCORE:
                if ( game.isHighScore( score ) )
                {
                    showMessage( game.getProperty( "G_NEW_HIGH_SCORE" ), ( short )EVENT_MAIN_MENU, 96 );
                }
                else
                {
                    game.showMainMenu();
                }
                break;

            // Keeps opening queued cells two frames apart. When none remain, the board is either
            // won or saved before play resumes.
            case EVENT_OPEN_NEXT:
                if ( openNextQueued() )
                {
                    scheduleAction( EVENT_OPEN_NEXT, 2 );
                }
                else
                {
                    if ( allSafeRevealed() )
                    {
                        hostLeftSprite.animate();
                        hostRightSprite.animate();
                        state = MODE_SAFE;
                        scheduleAction( EVENT_BONUS, 48 );
                    }
                    else
                    {
                        try
                        {
                            saveState();
                        }
                        catch ( Exception e )
                        {
                        }
                        enterPlayState();
                    }
                }
                break;

            // Each cleared board makes the next one harder at the same size: one more mine and
            // three fewer frames per clock tick, never below 12. On the small level, 8 mines and
            // 48 frames become 9 and 45, and the floor is reached after 12 boards. applyLevel
            // resets both values.
            case EVENT_NEW_GAME:
                startMines += 1;
                levelTickFrames -= 3;

                if ( levelTickFrames < 12 )
                {
                    levelTickFrames = 12;
                }
                startGame();
                game.fullRedraw = 1;
                break;

            case EVENT_BONUS:
                // The bonus is the time left times the level factor: 40 left on the medium level
                // gives 40 × 20 = 800 points.
                int points = timeLeft * bonusFactor;
                String msg = game.getProperty( "G_LEVEL_COMPLETE" ) + " \n \n ";
                msg += game.getProperty( "M_MINESWEEPER_BONUS" ) + " " + timeLeft + " x " +
                    bonusFactor + " = " + points;
                addScore( points );
                showMessage( msg, ( short )EVENT_NEW_GAME, 96 );
                break;

            // Soft-key fire: digs or flags according to focus, then moves focus to the flag
            // button.
            case EVENT_SOFT_2:
                // fire
                inputLocked = true;
                int x = cursorCol;
                int y = cursorRow;

                if ( focus == EVENT_DIG )
                {
                    dig( x, y );
                }
                else
                {
                    toggleFlag( x, y );
                }
                setFocus( EVENT_FLAG );
                break;
        }
    }

    public final void onShown()
    {
    }

    /**
     * Reads past one saved record without keeping anything; the stream passed in is replaced by
     * game.openState(). It reads the row count and uses it for both dimensions, which matches
     * saveState's layout because every level's board is square.
     */
    public final void readState( DataInputStream is )
        throws IOException
    {
        is = game.openState();
        is.readInt();
        int h = is.readInt();

        for ( int y = 0; y < h; ++y )
        {
            for ( int x = 0; x < h / 2; ++x )
            {
                is.readByte();
            }
        }

        is.readInt();
        is.readInt();
        is.readInt();
        is.readInt();
        is.readInt();
        is.readInt();
        is.close();
    }

    /**
     * Layout: cols, rows, then rows * (cols / 2) bytes in row-major order, then level, minesLeft,
     * minesToShow, timeLeft, tickFrames and score. restoreGame and readState rely on this order.
     */
    private void saveState()
        throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream( baos );

        os.writeInt( cols );
        os.writeInt( rows );

        for ( int y = 0; y < rows; ++y )
        {
            for ( int x = 0; x < cols / 2; ++x )
            {
                // Bytes are written row by row, so the loops in restoreGame must nest the same
                // way.
                os.writeByte( board[ x ][ y ] );
            }
        }

        os.writeInt( level );
        os.writeInt( minesLeft );
        os.writeInt( minesToShow );
        os.writeInt( timeLeft );
        os.writeInt( tickFrames );
        os.writeInt( score );
        os.close();

        // The whole record is handed over at once, after the stream is closed.
        game.saveState( baos.toByteArray() );
    }

    /**
     * Falls back to a fresh game with the level menu when canResume returns false.
     */
    public final void resume()
    {
        if ( !canResume() )
        {
            newGame();
        }
    }

    /**
     * Builds the fixed graphics and shows the level menu in MODE_SELECT. The menu items carry the
     * values 1 to 3, which onMenuSelect maps to levels.
     */
    public final void newGame()
    {
        initGraphics();

        state = MODE_SELECT;

        Image img = Platform.getButtonImage();
        // The button image holds two frames stacked vertically, each half its height.
        TileSet buttonTile = new TileSet( img, 0, 0, img.getWidth(), img.getHeight() / 2, 2, 16, 127 );
        levelMenu = new LevelMenu( this, buttonTile, game.getFont() );
        // Tagging the menu with E_MENU_OPTION_SELECT routes its choice to that case of
        // onMenuSelect.
        levelMenu.data[ 2 ] = E_MENU_OPTION_SELECT;
        levelMenu.setPadding( UNIT / 3 );
        levelMenu.setTextColor( Platform.MENU_TEXT );
        levelMenu.setHighlightColor( Platform.MENU_HIGHLIGHT );
        levelMenu.setBackgroundColor( Platform.MENU_BACKGROUND );

        levelMenu.setSpacing( 4 );
        levelMenu.setCursor( Platform.cursor );
        levelMenu.setTitle( null );
        levelMenu.addItem( game.getProperty( "M_MINESWEEPER_EASY" ), null, 1 );
        levelMenu.addItem( game.getProperty( "M_MINESWEEPER_NORMAL" ), null, 2 );
        levelMenu.addItem( game.getProperty( "M_MINESWEEPER_HARD" ), null, 3 );
        levelMenu.pos[ 0 ] = Platform.WIDTH / 2;
        levelMenu.pos[ 1 ] = Platform.HEIGHT / 2;
        addSprite( levelMenu );
    }

    /**
     * Rebuilds a game from the record that saveState wrote, reading the fields in the same order.
     */
    public final void restoreGame()
        throws IOException
    {
        initGraphics();

        DataInputStream is = game.openState();

        cols = is.readInt();
        rows = is.readInt();

        // The grid size comes from the saved cols and rows and replaces any earlier grid.
        board = new byte[ cols / 2 ][ rows ];

        for ( int y = 0; y < rows; ++y )
        {
            for ( int x = 0; x < cols / 2; ++x )
            {
                board[ x ][ y ] = is.readByte();
            }
        }

        level = is.readInt();
        // applyLevel resets minesLeft, minesToShow, timeLeft and tickFrames to defaults. The saved
        // values must therefore be read after this call, not before.
        applyLevel( level );

        minesLeft = is.readInt();
        minesToShow = is.readInt();
        timeLeft = is.readInt();
        tickFrames = is.readInt();
        score = is.readInt();
        is.close();
        // A board saved before its first dig holds no mines; that dig still lays them.
        for ( int y = 0; y < rows; ++y )
        {
            for ( int x = 0; x < cols; ++x )
            {
                minesPlaced |= hasMine( x, y );
            }
        }
        // Adding zero refreshes the three counters with the restored values.
        addScore( 0 );
        addMines( 0 );

        addTime( 0 );
        renderBoard();
        cursorCol = cols / 2;
        cursorRow = rows / 2;
        updateCursor();

        enterPlayState();
    }

    /**
     * Loads the graphics that do not depend on the level and builds the backdrop, the two buttons,
     * the highlight and the counter rows. It must run before applyLevel, whose layout lines up
     * against the buttons.
     */
    private final void initGraphics()
    {
        try
        {
            Image img = GameEngine.createImage( "minesweeper.png" );
            // In minesweeper.png the flag button sits at x 0 and the dig button at 3 × UNIT, each
            // 3 × UNIT wide and 2 × UNIT tall with two frames; the mine and time icons lie at 6 ×
            // UNIT.
            digButtonTile = new TileSet( img, UNIT * 3, 0, UNIT * 3, UNIT << 1, 2, 16, 127 );
            flagButtonTile = new TileSet( img, 0, 0, UNIT * 3, UNIT << 1, 2, 16, 127 );

            digButtonTile.prepare();
            flagButtonTile.prepare();

            minesIcon = new TileSet( img, UNIT * 6, UNIT << 1, UNIT, UNIT, 1 );
            timeIcon = new TileSet( img, UNIT * 6, UNIT * 3, UNIT, UNIT, 1 );
            // The marker has 7 frames and the explosion 8, in the strips at markerY and
            // explosionY.
            markerTile = new TileSet( img, 0, markerY, markerWidth, markerHeight, 7 );
            markerTile.setFrameDelay( 2 );
            markerTile.setLoopCount( 1 );
            explosionTile = new TileSet( img, 0, explosionY, explosionWidth, explosionHeight, 8 );
            explosionTile.setFrameDelay( 2 );

            backdropTile = new TileSet( GameEngine.createImage( "mbg.png" ) );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        backdropSprite = new Sprite( backdropTile );
        backdropSprite.setBottom( Platform.HEIGHT );
        backdropSprite.pos[ 0 ] = Platform.WIDTH / 2;
        insertSprite( backdropSprite, 0 );

        leftButtonSprite = new Sprite( digButtonTile );
        leftButtonSprite.setBottom( Platform.HEIGHT );
        leftButtonSprite.setLeft( 0 );
        leftButtonSprite.listener = this;
        leftButtonSprite.data[ 2 ] = EVENT_DIG;
        addSprite( leftButtonSprite );

        rightButtonSprite = new Sprite( flagButtonTile );
        rightButtonSprite.setBottom( Platform.HEIGHT );
        rightButtonSprite.setRight( Platform.WIDTH );
        rightButtonSprite.listener = this;
        rightButtonSprite.data[ 2 ] = EVENT_FLAG;
        addSprite( rightButtonSprite );
        // The highlight is an unfilled rectangle the size of a button, placed over the dig button.
        FilledRect rect = new FilledRect( flagButtonTile.getBounds()[ 0 ], flagButtonTile.getBounds()[ 1 ],
            flagButtonTile.getBounds()[ 2 ] - 1, flagButtonTile.getBounds()[ 3 ] - 1 );
        rect.setColor( BACKGROUND_COLOR );
        rect.filled = false;

        highlightSprite = new Sprite( new TileSet( rect ) );
        highlightSprite.setLeft( leftButtonSprite.getBounds()[ 0 ] );
        highlightSprite.setTop( leftButtonSprite.getBounds()[ 1 ] );
        highlightSprite.hide();
        addSprite( highlightSprite );

        // focus is set directly and again through setFocus, so the button frames match it.
        focus = EVENT_DIG;
        setFocus( EVENT_DIG );
        hideButtons();

        addTextRow( game.getProperty( "G_SCORE" ), 7 );
        addTextRow( game.getProperty( "M_MINESWEEPER_TIME" ), timeIcon, ":", 2, 0 );
        addTextRow( game.getProperty( "M_MINESWEEPER_MINES" ), minesIcon, "x", 2, 0 );
        playTheme();
    }

    /**
     * Runs every frame. In MODE_READY it ticks the clock and moves the cursor while a direction
     * key is held; the breaks allow one move per frame, checked in the order left, right, up,
     * down.
     */
    public final boolean updateInput()
    {
        switch ( state )
        {
            case MODE_READY:
                // The clock drops by one every tickFrames frames while playing and stops at zero.
                if ( game.hasTicked( tickFrames ) && timeLeft > 0 )
                {
                    addTime( -1 );
                }

                if ( game.isKeyHeld( Canvas.LEFT ) && canRepeat() )
                {
                    moveLeft();
                    break;
                }

                if ( game.isKeyHeld( Canvas.RIGHT ) && canRepeat() )
                {
                    moveRight();
                    break;
                }

                if ( game.isKeyHeld( Canvas.UP ) && canRepeat() )
                {
                    moveUp();
                    break;
                }

                if ( game.isKeyHeld( Canvas.DOWN ) && canRepeat() )
                {
                    moveDown();
                }
                break;
        }
        return true;
    }

    /**
     * Auto-repeat for held keys: the first repeat comes no earlier than 250 ms after keyPressed,
     * later ones at least 100 ms apart. A key pressed at 0 ms can repeat at 250, 350, 450 ms and
     * so on, and lastRepeatTime of zero marks that no repeat has happened yet.
     */
    private boolean canRepeat()
    {
        long now = System.currentTimeMillis();
        if ( ( lastRepeatTime == 0 ) && now - lastKeyTime >= 250 )
        {
            lastRepeatTime = now;
            return true;
        }

        if ( lastRepeatTime > 0 && now - lastRepeatTime >= 100 )
        {
            lastRepeatTime = now;
            return true;
        }

        return false;
    }

    /**
     * Each press resets the repeat timer and acts once. In MODE_SELECT the raw key goes to the
     * level menu.
     */
    public final void keyPressed( int key )
    {
        // used by canRepeat()
        lastKeyTime = System.currentTimeMillis();
        lastRepeatTime = 0;

        int action = game.getGameAction( key );

        switch ( state )
        {
            case MODE_READY:
                switch ( action )
                {
                    case Canvas.UP:
                        moveUp();
                        return;

                    case Canvas.LEFT:
                        moveLeft();
                        return;

                    case Canvas.RIGHT:
                        moveRight();
                        return;

                    case Canvas.DOWN:
                        moveDown();
                        return;

                    // With flag focus, fire drops through to toggleFlag below.
                    case Canvas.FIRE:
                        if ( focus == EVENT_DIG )
                        {
                            dig( cursorCol, cursorRow );
                            return;
                        }
                        break;

                    // Star or code 15 digs when dig is focused; otherwise it only moves focus to
                    // dig.
                    case Canvas.KEY_STAR:
                    case 15:
                        if ( focus == EVENT_DIG )
                        {
                            dig( cursorCol, cursorRow );
                            return;
                        }
                        setFocus( EVENT_DIG );
                        return;

                    // Pound or code 17 first moves focus to flag; pressed again while flag is
                    // focused, it toggles a flag.
                    case Canvas.KEY_POUND:
                    case 17:
                        if ( focus != EVENT_FLAG )
                        {
                            setFocus( EVENT_FLAG );
                            return;
                        }
                        break;

                    // Any other key does nothing.
                    default:
                        return;
                }
                toggleFlag( cursorCol, cursorRow );
                break;

            case MODE_SELECT:
                levelMenu.handleKey( key );
                return;
        }
    }

    public final void keyReleased( int key )
    {
        game.getGameAction( key );
    }

    /**
     * playTheme and onPauseChanged use the handle stored here.
     */
    public final void loadTheme()
    {
        themeId = game.loadTrack( "theme" );
    }

    /**
     * Reports zero in state -1 and state 23010805, and the score otherwise.
     */
    public final int getScore()
    {
        if ( state != 23010805 && state != -1 )
        {
            return score;
        }

        return 0;
    }

    public final void playTheme()
    {
        if ( state == 23010805 )
        {
            return;
        }

        Platform.playTrack( themeId, 0 );
    }

    public final boolean handleBack()
    {
        goBack();
        return false;
    }

    /**
     * Zeroes the score before the base reset.
     */
    public final void reset()
    {
        score = 0;
        super.reset();
    }

    /**
     * Touch area as wide as the screen, starting BAR_HEIGHT above the top of the screen bounds and
     * extended in height by the same amount.
     */
    public final Rectangle getClickArea()
    {
        return new Region( getScreenBounds()[ 0 ], getScreenBounds()[ 1 ] - BAR_HEIGHT, Platform.WIDTH, Platform.HEIGHT + BAR_HEIGHT );
    }
}
