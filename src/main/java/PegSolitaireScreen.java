/*
 * Runs a 7×7 peg solitaire game screen covering level selection, peg picking, jump direction,
 * undo, scoring, saving and end-of-game dialogs. Key presses are routed by the integer `state`: 4
 * picks a level, 1 moves the cursor and selects a peg, and 2 waits for a jump direction when more
 * than one jump is possible. Each jump goes through makeMove, which edits the board, pushes a
 * MoveRecord for undo, redraws the board image, and then either saves the position or ends the
 * game. Dialog and animation callbacks come back through onSpriteEvent and showMessage, keyed by
 * sprite tags, and move the state on to the game-over dialog and finishGame. The board, score,
 * start position and starting peg count are written to and read from the save in the same fixed
 * order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PegSolitaireScreen extends BaseScreen {

	// Game core board representation (7x7, values: 0 = empty, 1 = peg, 2 = no hole)
	public byte[][] board;
	// Current peg count on the board
	public int pegCount = 0;
	// Peg count when the current level started (used for the start position bonus)
	private int startPegCount = 0;

	// Board layout constants depending on the unit size
	private static int boardOffsetY;
	/**
	 * Set once by the static block below from BaseScreen.unit; cellToScreen, drawBoard and the peg
	 * tile cuts all step by this many pixels per cell.
	 */
	private static int cellSize;

	// Board rendering
	private static Image boardImage;
	private static Image pegImage;

	// Undo stack
	private Vector undoStack;

	// ── Game state ────────────────────────────────────────────────
	// The board sprite (full 7×7 board)
	private SpriteGroup boardGroup;

	/**
	 * Column and row of the cursor cell, indexed like board as [x][y]; after each jump it points
	 * at the landing cell.
	 */
	public int cursorPos[] = new int[2];

	/**
	 * Cell of the peg whose jump is being chosen, copied from cursorPos on select and read back in
	 * state 2.
	 */
	private int selectedPos[] = new int[2];

	/**
	 * Origin cell of the first jump of the current game, or -1,-1 from showMenu until that jump,
	 * so that no cell is highlighted; the end bonus compares the final cursor cell with it.
	 */
	private int startPos[] = new int[2];

	/**
	 * Slots 0 to 3 hold the up, down, left and right direction arrows shown when a peg has several
	 * jumps; a null slot means no arrow is shown.
	 */
	private Sprite arrows[] = new Sprite[4];

	private static int theme = -1;

	private TileSet pegTiles;

	private TileSet pegCursorTiles;

	private TileSet boardTiles;

	private TileSet emptyCursorTiles;

	private TileSet selectedTiles;

	private TileSet arrowUpTiles;

	private TileSet arrowDownTiles;

	private TileSet arrowLeftTiles;

	private TileSet arrowRightTiles;

	private TileSet backgroundTiles;

	private Sprite boardBackground;

	private Sprite background;

	private Sprite cursor;

	private Sprite undoButton;

	private SpriteGroup levelMenu;

	/**
	 * Index of the level chosen in the menu, kept in 0..6 by the wrapping in keyPressed to match
	 * the cases in loadLevel.
	 */
	private int level;

	private static int clearSound = -1;
	
	private static int failSound = -1;
	
	private static int moveSound = -1;
	
	private int colors[];

	private int score;

	// Host sprites
	private ImageSprite host2;
	private ImageSprite host1;

static {
	// Only the unit sizes listed get a tuned vertical offset; for every other case cellSize is
	// unit plus a third, e.g. unit 12 gives 12 + 4 = 16 pixels and unit 24 gives 32. Unit 8 is
	// fixed at 12 rather than the 10 the formula would give.
	switch (BaseScreen.unit) {
	case 8: boardOffsetY = 20; cellSize = 12; break;
	case 12: boardOffsetY = 25; cellSize = BaseScreen.unit + BaseScreen.unit / 3; break;
	case 24: boardOffsetY = 78; cellSize = BaseScreen.unit + BaseScreen.unit / 3; break;
	case 36: boardOffsetY = 78; cellSize = BaseScreen.unit + BaseScreen.unit / 3; break;
	case 48: boardOffsetY = 105; cellSize = BaseScreen.unit + BaseScreen.unit / 3; break;
	default: boardOffsetY = 39; cellSize = BaseScreen.unit + BaseScreen.unit / 3; break;
	}
}

	// ─────────────────────────────────────────────────────────────
	// Init
	// ─────────────────────────────────────────────────────────────

	public final void loadTheme() {
		theme = super.engine.loadSound("theme");
	}

	public final void onShown() {
	}

	/**
	 * Starts in state -1, which makes getScore report 0 and lets startGame create the cursor at
	 * once when a saved game is restored.
	 */
	public PegSolitaireScreen(Platform mid) {
		super(mid);
		listener = this;
		state = -1;
		int clearColor[] = { 100, 100, 27 };
		colors = clearColor;
		setColors(clearColor);
	}

	/**
	 * Pausing stops the theme and hides the undo button. Resuming shows the button again only when
	 * there is a move to undo and state is not 23010805.
	 */
	public final void onPauseChanged(boolean p) {
		super.onPauseChanged(p);
		if (p) {
			GameEngine.audio.stopTrack(theme);
			undoButton.hide();
			return;
		}
		refresh();
		playTheme();
if (state != 23010805 && undoStack.size() > 0) undoButton.show();
	}

	// ─────────────────────────────────────────────────────────────
	// Helpers
	// ─────────────────────────────────────────────────────────────

	private void addScore(int points) {
		// Every change goes through setScore so the on-screen label is refreshed too. Undo passes
		// -100 here.
		score += points;
		setScore(score);
	}

	/**
	 * Reports 0 in state 23010805 and in the initial state -1, so nothing scores before a game has
	 * been set up.
	 */
	public final int getScore() {
		return (state == 23010805 || state == -1) ? 0 : score;
	}

	/**
	 * Overwrites the score instead of adding to it, which is how restoreGame puts back the saved
	 * total after startGame.
	 */
	private void setScore(int score) {
		this.score = score;
		updateScoreLabel(super.engine.getProperty("G_SCORE"), this.score);
		refresh();
	}

	// ─────────────────────────────────────────────────────────────
	// Draw the board
	// ─────────────────────────────────────────────────────────────

	public final void drawBoard() {
		// Repaints the whole board into the shared boardImage that boardTiles wraps, so the board
		// sprite shows the new position without being rebuilt.
		Graphics g = boardImage.getGraphics();
		boardBackground.setX((boardImage.getWidth() - boardBackground.position()[2]) / 2);
		boardBackground.setY((boardImage.getHeight() - boardBackground.position()[3]) / 2);
		// This second setY replaces the centred Y set on the line above, so the background part is
		// taken relative to the main background sprite.
		boardBackground.setY(background.position()[1]-boardOffsetY);
		boardBackground.paint(0, 0, g);
		Sprite tmp = new Sprite(pegTiles);
		// Cells are placed at x*cellSize, y*cellSize inside the image; with cellSize 16, cell
		// (3,2) is drawn at pixel (48,32).
		for (int y = 0, py = 0; y < 7; y++, py += cellSize) {
			for (int x = 0, px = 0; x < 7; x++, px += cellSize) {
				tmp.setX(px);
				tmp.setY(py);
				// The start-position highlight is painted first so that a peg on that cell is
				// drawn over it.
				boolean selected = (x == startPos[0] && y == startPos[1]);
				pegTiles.setFrame(1);
				if (selected) {
					tmp.setTiles(selectedTiles);
					tmp.paint(0, 0, g);
					tmp.setTiles(pegTiles);
				}
				// Only value 1 paints a peg; empty (0) and no-hole (2) cells are left showing the
				// background.
				switch (board[x][y]) {
				case 1: tmp.paint(0, 0, g); break;
				case 0: pegTiles.setFrame(0); break;
				}
			}
		}
	}

	// ─────────────────────────────────────────────────────────────
	// Make a move
	// ─────────────────────────────────────────────────────────────

	private void makeMove(int x, int y, int dir) {
		if (GameEngine.random(2) == 0) host2.react();
		else host1.react();
		Platform.playSound(moveSound, 1);
		undoButton.show();
		// A peg count still at startPegCount means no jump stands on the level's board, so this is
		// the first jump of the game and its origin becomes the start position checked for the bonus.
		if (pegCount == startPegCount) {
			startPos[0] = selectedPos[0];
			startPos[1] = selectedPos[1];
			cellToScreen(startPos[0], startPos[1]);
		}
		// The order is: clear the origin, take one peg off the count, and add 100 points; the
		// jumped-over peg is the one removed, and the landing cell is filled in the switch below.
		board[x][y] = 0;
		pegCount--;
		addScore(100);
		// dir uses the bits returned by getJumpMask: 1 up, 2 down, 4 left, 8 right. Each case
		// records from, over and to cells for undo, then fills the landing cell, empties the
		// middle one and moves the cursor to the landing cell.
		switch (dir) {
		case 1:
		undoStack.addElement(new MoveRecord(this, x, y, x, y - 1, x, y - 2));
		board[x][y - 2] = 1; board[x][y - 1] = 0;
		cursorPos[0] = x; cursorPos[1] = y - 2;
			break;
		case 8:
		undoStack.addElement(new MoveRecord(this, x, y, x + 1, y, x + 2, y));
		board[x + 2][y] = 1; board[x + 1][y] = 0;
		cursorPos[0] = x + 2; cursorPos[1] = y;
			break;
		case 4:
		undoStack.addElement(new MoveRecord(this, x, y, x - 1, y, x - 2, y));
		board[x - 2][y] = 1; board[x - 1][y] = 0;
		cursorPos[0] = x - 2; cursorPos[1] = y;
			break;
		case 2:
		undoStack.addElement(new MoveRecord(this, x, y, x, y + 1, x, y + 2));
		board[x][y + 2] = 1; board[x][y + 1] = 0;
		cursorPos[0] = x; cursorPos[1] = y + 2;
			break;
		}
		drawBoard();
		// The game ends when no peg on the board has a legal jump. A single peg left counts as a
		// clear (state 9); anything else is a failure (state 10) that reports the remaining count.
		boolean gameOver = true;
		for (int i = 0; gameOver && i < 7; i++) {
			for (int j = 0; j < 7; j++) {
				if (board[i][j] == 1) {
					if (getJumpMask(i, j) > 0) { gameOver = false; break; }
				}
			}		}
		if (gameOver) {
			// The cursor and arrows are removed because no further selection is possible; the
			// scheduled event later brings up the result dialog.
			if (cursor != null) cursor.remove();
			for (int i = 0; i < 4; i++) { if (arrows[i] != null) { arrows[i].remove(); arrows[i] = null; } }
			if (pegCount == 1) {
				state = 9;
				scheduleEvent(36, 9);
				Platform.playSound(clearSound, 1);
			} else {
				state = 10;
				scheduleEvent(36, 10);
				Platform.playSound(failSound, 1);
			}
		} else {
			try {
				// While moves remain, the position is saved after each jump in the layout that
				// restoreGame reads.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(baos);
				for (int i = 0; i < 7; i++) {
					for (int j = 0; j < 7; j++) {
						// Cells are written row by row (y outer, x inner), 49 bytes in all, and
						// restoreGame and readBoard read them in the same order.
						out.writeByte(board[j][i]);
					}
				}
				// Four ints follow the cells in a fixed order: score, start X, start Y, starting
				// peg count.
				out.writeInt(getScore()); out.writeInt(startPos[0]); out.writeInt(startPos[1]); out.writeInt(startPegCount);
				out.close();
				super.engine.saveGame(baos.toByteArray());
			} catch (Exception e) {}
			// Puts the screen back into peg picking (state 1) with a fresh cursor on the landing
			// cell.
			resetCursor();
		}
	}

	/**
	 * Returns -1 when (x,y) holds no peg. Otherwise it returns a bit set of legal jumps, where
	 * each one needs a peg in the adjacent cell and an empty cell two steps away: 1 up, 2 down, 4
	 * left, 8 right. For example, with a peg above and an empty cell two above, and the same to
	 * the right, the result is 1|8 = 9.
	 */
	private int getJumpMask(int x, int y) {
		int mask = 0;
		// This test comes before the bounds checks, so a non-peg cell never reports a jump.
		if(board[x][y] != 1) return -1;
if (y - 2 >= 0 && board[x][y - 2] == 0 && board[x][y - 1] == 1) mask |= 1;
		if (y + 2 < 7 && board[x][y + 2] == 0 && board[x][y + 1] == 1) mask |= 2;
		if (x - 2 >= 0 && board[x - 2][y] == 0 && board[x - 1][y] == 1) mask |= 4;
		if (x + 2 < 7 && board[x + 2][y] == 0 && board[x + 1][y] == 1) mask |= 8;
		return mask;
	}

	/**
	 * The level tables are written as rows of text, so swapping the indices makes board[x][y]
	 * match what the table shows at column x, row y.
	 */
	private void transposeBoard() {
		byte[][] transposed = new byte[board[0].length][board.length];
		for (int y = 0; y < 7; y++) {
			for (int x = 0; x < 7; x++) transposed[x][y] = board[y][x];
		}
		board = transposed;
	}

	// ─────────────────────────────────────────────────────────────
	// Start game
	// ─────────────────────────────────────────────────────────────

	private void startGame() {
		playTheme();
		// A new game starts with an empty undo history; this includes a restored game, so moves
		// made before saving cannot be undone.
		undoStack = new Vector();
		createScoreLabel(super.engine.getProperty("G_SCORE"), 7);

		// One extra row of cellSize is added below the 7×7 grid.
		boardImage = GameEngine.createBlankImage(7 * cellSize, 7 * cellSize + cellSize, 0);

		try {
			backgroundTiles = new TileSet(GameEngine.createImage("pegsolitaire_bg.png"));
		} catch (Exception e) {}

		background = new Sprite(backgroundTiles);
		boardBackground = new Sprite(backgroundTiles);
		background.setY(0);
		background.center[0] = Platform.screenWidth / 2;
		add(background);

		try {
			pegImage = GameEngine.createImage("soli.png");
		} catch (Exception e) {}
		boardTiles = new TileSet(boardImage);
		// The board sprite group is sized to the image area, so cellToScreen can offset cells from
		// boardTiles.area() to put cursor and arrows over the drawn cells.
		boardGroup = new SpriteGroup(boardTiles.area()[0], boardTiles.area()[1], boardTiles.area()[2], boardTiles.area()[3]);
		boardGroup.setTiles(boardTiles);
		boardGroup.tags[2] = 15;
		boardGroup.listener = this;
		centerBoard();
		
		// The peg sheet is cut into cellSize squares: two frames on the first row for pegs, and
		// the second row holds the cursor over a peg (left) and over an empty hole (right).
		pegTiles = new TileSet(pegImage, 0, 0, cellSize, cellSize, 2);
		pegCursorTiles = new TileSet(pegImage, 0, cellSize, cellSize, cellSize, 1);
		emptyCursorTiles = new TileSet(pegImage, cellSize, cellSize, cellSize, cellSize, 1);
		selectedTiles = new TileSet(pegImage, 0, 0, cellSize, cellSize, 1);

		// Offsetting the frame by half a cell centres each arrow on the point it is placed at,
		// which keyPressed sets to the middle of the landing cell.
		int arrowRect[] = { 0 - cellSize/2, 0 - cellSize/2, cellSize, cellSize };

		arrowUpTiles = super.engine.arrowTiles[0];
		arrowUpTiles.setFrameRect(arrowRect);

		arrowDownTiles = super.engine.arrowTiles[2];
		arrowDownTiles.setFrameRect(arrowRect);

		arrowRightTiles = super.engine.arrowTiles[3];
		arrowRightTiles.setFrameRect(arrowRect);

		arrowLeftTiles = super.engine.arrowTiles[1];
		arrowLeftTiles.setFrameRect(arrowRect);

		drawBoard();
		add(boardGroup);
		// Steps down column 3 from the centre, wrapping, to the first peg. A column 3 with no peg,
		// as a saved game can have, ends the search back on the centre.
		cursorPos[0] = 3;
		cursorPos[1] = 3;
		do {
			cursorPos[1] = (cursorPos[1] < 6) ? cursorPos[1] + 1 : 0;
		} while (board[cursorPos[0]][cursorPos[1]] != 1 && cursorPos[1] != 3);
		// Recounted from the board here because a restored board does not go through loadLevel.
		pegCount = 0;
		for (int y = 0; y < 7; y++) {
			for (int x = 0; x < 7; x++) {
				if (board[x][y] == 1) {
					pegCount++;
				}
			}
		}
		// Only a restored game (state still -1) goes straight to peg picking; showMenu has already
		// set state 4, so the cursor waits until a level is confirmed.
		if (state == -1) {
			resetCursor();
		}
		// The undo label text is rendered once into its own image, and that image becomes a
		// tappable sprite tagged 14 at the bottom left.
		Sprite txt = super.engine.createText(new SpriteGroup(), super.engine.getProperty("M_PEG_UNDO"), (short)14, 0);
		Image buf = GameEngine.createBlankImage(txt.position()[2] + 1, txt.position()[3] + 1, 0);
		Graphics g = buf.getGraphics();
		TileSet t = new TileSet(buf);
		txt.setX(0);
		txt.setY(0);
		txt.paint(0, 0, g);
		txt.remove();
		undoButton = new Sprite(t);
		undoButton.setX(0);
		undoButton.setBottom(Platform.screenHeight);
		undoButton.tags[2] = 14;
		undoButton.listener = this;
		add(undoButton);
		undoButton.hide();
		try {
			Image img = GameEngine.createImage("host_2_left.png");
			host2 = new ImageSprite(img);
			host2.setBottom(Platform.screenHeight);
			host2.setRight(Platform.screenWidth - BaseScreen.unit * 3);
			add(host2);
			img = GameEngine.createImage("host_1_left.png");
			host1 = new ImageSprite(img);
			host1.setBottom(Platform.screenHeight);
			host1.setX(host2.getRight() - BaseScreen.unit / 2);
			add(host1);
		} catch (Exception e) { e.printStackTrace(); }
	}

	// ─────────────────────────────────────────────────────────────
	// Load level data (0 = empty, 1 = peg, 2 = invalid)
	// ─────────────────────────────────────────────────────────────

	private void loadLevel(int level) {
		// Each level is a 7×7 table in which every row and column has at least one cell that is
		// not 2, which the wrapping cursor loops in keyPressed need in order to end.
		switch (level) {
		case 0:
			board = new byte[][] {
				{ 2, 2, 1, 1, 1, 2, 2 },
				{ 2, 2, 1, 1, 1, 2, 2 },
				{ 1, 1, 1, 1, 1, 1, 1 },
				{ 1, 1, 1, 0, 1, 1, 1 },
				{ 1, 1, 1, 1, 1, 1, 1 },
				{ 2, 2, 1, 1, 1, 2, 2 },
				{ 2, 2, 1, 1, 1, 2, 2 },
			};
			break;
		case 1:
			board = new byte[][] {
				{ 2, 2, 0, 1, 0, 2, 2 },
				{ 2, 2, 1, 1, 1, 2, 2 },
				{ 0, 1, 1, 1, 1, 1, 0 },
				{ 1, 1, 1, 0, 1, 1, 1 },
				{ 0, 1, 1, 1, 1, 1, 0 },
				{ 2, 2, 1, 1, 1, 2, 2 },
				{ 2, 2, 0, 1, 0, 2, 2 },
			};
			break;
		case 2:
			board = new byte[][] {
				{ 2, 2, 0, 0, 0, 2, 2 },
				{ 2, 2, 0, 1, 0, 2, 2 },
				{ 0, 0, 1, 1, 1, 0, 0 },
				{ 0, 1, 1, 1, 1, 1, 0 },
				{ 1, 1, 1, 1, 1, 1, 1 },
				{ 2, 2, 0, 0, 0, 2, 2 },
				{ 2, 2, 0, 0, 0, 2, 2 },
			};
			break;
		case 3:
			board = new byte[][] {
				{ 2, 2, 0, 1, 0, 2, 2 },
				{ 2, 2, 1, 1, 1, 2, 2 },
				{ 0, 1, 1, 1, 1, 1, 0 },
				{ 0, 0, 0, 1, 0, 0, 0 },
				{ 0, 0, 0, 1, 0, 0, 0 },
				{ 2, 2, 1, 1, 1, 2, 2 },
				{ 2, 2, 1, 1, 1, 2, 2 },
			};
			break;
		case 4:
			board = new byte[][] {
				{ 2, 2, 1, 1, 1, 2, 2 },
				{ 2, 2, 1, 1, 1, 2, 2 },
				{ 0, 0, 1, 1, 1, 0, 0 },
				{ 0, 0, 1, 0, 1, 0, 0 },
				{ 0, 0, 0, 0, 0, 0, 0 },
				{ 2, 2, 0, 0, 0, 2, 2 },
				{ 2, 2, 0, 0, 0, 2, 2 },
			};
			break;
		case 5:
			board = new byte[][] {
				{ 2, 2, 0, 0, 0, 2, 2 },
				{ 2, 2, 0, 1, 0, 2, 2 },
				{ 0, 0, 0, 1, 0, 0, 0 },
				{ 0, 1, 1, 1, 1, 1, 0 },
				{ 0, 0, 0, 1, 0, 0, 0 },
				{ 2, 2, 0, 1, 0, 2, 2 },
				{ 2, 2, 0, 0, 0, 2, 2 },
			};
			break;
		case 6:
			board = new byte[][] {
				{ 2, 2, 0, 0, 0, 2, 2 },
				{ 2, 2, 0, 1, 0, 2, 2 },
				{ 0, 0, 1, 1, 1, 0, 0 },
				{ 0, 0, 0, 1, 0, 0, 0 },
				{ 0, 0, 0, 1, 0, 0, 0 },
				{ 2, 2, 0, 1, 0, 2, 2 },
				{ 2, 2, 0, 0, 0, 2, 2 },
			};
			break;
		}
		startPegCount = 0;
		pegCount = 0;
		for (int y = 0; y < 7; y++) {
			for (int x = 0; x < 7; x++) {
				if (board[x][y] == 1) {
					pegCount++;
				}
			}
		}
		// startPegCount holds the level's full count, e.g. 32 for level 0, and sets both the
		// first-jump test in makeMove and the start bonus of 32 × 50 = 1600.
		startPegCount = pegCount;
		// Transposing after counting is safe because the count does not depend on orientation.
		transposeBoard();
	}

	// ─────────────────────────────────────────────────────────────
	// Resume a saved game or show the level selection
	// ─────────────────────────────────────────────────────────────

	public final void resume() {
		// A failed restore falls back to the level menu.
		if (!tryRestore()) {
			showMenu();
		}
	}

	/**
	 * State 12 waits for the game-over dialog, whose tag 13 leads to finishGame in onSpriteEvent.
	 */
	private final void showGameOver() {
		state = 12;
		super.engine.showDialog(this, super.engine.getProperty("G_GAME_OVER"),
				(short)13,
				48);
	}

	// ─────────────────────────────────────────────────────────────
	// Recreate the cursor and return to peg selection
	// ─────────────────────────────────────────────────────────────

	private void resetCursor() {
		// Any earlier cursor and arrows are removed first, so repeated calls never leave duplicate
		// sprites in the board group.
		if (cursor != null) {
			cursor.remove();
		}
		for (int i = 0; i < 4; i++) {
			if (arrows[i] != null) {
				arrows[i].remove();
				arrows[i] = null;
			}
		}
		state = 1;
		cursor = new Sprite(pegCursorTiles);
		cursor.blinkRate = 100;
		updateCursor();
		boardGroup.add(cursor);
	}

	/**
	 * A peg cell shows the peg cursor with anchor 0, while an empty or no-hole cell shows the
	 * empty-hole cursor anchored LEFT.
	 */
	public final void updateCursor() {
		int pos[] = cellToScreen(cursorPos[0], cursorPos[1]);
		cursor.setX(pos[0]);
		cursor.setY(pos[1]);
		if (board[cursorPos[0]][cursorPos[1]] == 1) {
			cursor.setTiles(pegCursorTiles);
			cursor.setAnchor(0);
		} else {
			cursor.setTiles(emptyCursorTiles);
			cursor.setAnchor(Graphics.LEFT);
		}
	}

	/**
	 * Converts a cell to coordinates in the board group's space; with cellSize 16 and area origin
	 * (ax,ay), cell (3,2) maps to (ax+48, ay+32).
	 */
	private int[] cellToScreen(int col, int row) {
		return new int[] { col * cellSize + boardTiles.area()[0], row * cellSize + boardTiles.area()[1] };
	}

	/**
	 * Shakes the board and sets state to id (5 or 7), so key presses do nothing until the dialog
	 * tagged 6 or 8 returns the screen to state 1.
	 */
	private void showFailure(byte id) {
		Platform.playSound(failSound, 1);
		ShakeAnimation shake = new ShakeAnimation(boardGroup, 15);
		shake.setProperty(3, 2);
		shake.setProperty(1, boardGroup.center[0] - 1);
		shake.setProperty(0, boardGroup.center[0] + 1);
		shake.setProperty(10220222, 127);
		boardGroup.setAnimation(shake);
		scheduleEvent(12, id);
		state = id;
	}

	/**
	 * Restores the board's resting position, which showMessage relies on after a shake has moved
	 * it.
	 */
	private void centerBoard() {
		boardGroup.center[0] = Platform.screenWidth / 2;
		boardGroup.setY(boardOffsetY);
	}

	// ─────────────────────────────────────────────────────────────
	// Sprite events
	// ─────────────────────────────────────────────────────────────

	public final void onSpriteEvent(Sprite sp) {
		// Dispatches on the tag of the sprite or dialog that finished; unknown tags, including the
		// arrow tags 16 to 19, go to the base screen.
		switch (sp.tags[2]) {
		case 6:
		case 8:
			state = 1;
			break;
		case 9:
			// After a clear, the cursor sits on the last landing cell, so the bonus is given when
			// the final jump ends where the first jump began.
			if (cursorPos[0] == startPos[0] && cursorPos[1] == startPos[1]) {
				addScore(startPegCount * 50);
				super.engine.showDialog(this, super.engine.getProperty("M_PEG_START_POSITION_BONUS"), (short)11, 36);
			} else {
				showGameOver();
			}
			break;
		case 10:
			showGameOver();
			break;
		case 11:
			showGameOver();
			break;
		// Closing the game-over dialog ends the game session.
		case 13:
			super.engine.finishGame();
			break;
		default:
			super.onSpriteEvent(sp);
		}
	}

	public final void showMessage(Sprite sp, int id) {
		switch (id) {
		// Message ids match the failure and end states; each dialog carries the tag that
		// onSpriteEvent handles next: 6 and 8 back to picking, 9 and 10 on to the result.
		case 5: super.engine.showDialog(this, super.engine.getProperty("M_PEG_CANT_MOVE"), (short) 6, 24); break;
		case 7: super.engine.showDialog(this, super.engine.getProperty("M_PEG_NO_PEG"), (short) 8, 24); break;
		case 9: super.engine.showDialog(this, super.engine.getProperty("M_PEG_BOARD_CLEAR"), (short) 9, 36); break;
		case 10: super.engine.showDialog(this, pegCount + " " + super.engine.getProperty("M_PEG_REMAINING"), (short) 10, 36); break;
		}
		// Every message resets the board position and stops the shake so the board is still while
		// the dialog is shown.
		centerBoard();
		boardGroup.setAnimation(null);
	}

	// ─────────────────────────────────────────────────────────────
	// Input – MIDP native key events
	// ─────────────────────────────────────────────────────────────

	public final void keyPressed(int keyCode) {
		// Both the game action and raw keypad codes are matched, so the number keys 2, 4, 6, 8 and
		// 5 work as well as the direction keys.
		int act = super.engine.getGameAction(keyCode);
		switch (state) {
		case 1: // picking a peg
			switch (act) {
			case Canvas.UP: case Canvas.KEY_NUM2: { // UP
				// Each direction wraps from one edge to the opposite one and keeps stepping past
				// no-hole cells (value 2), so the cursor only stops on playable cells.
				do {
					cursorPos[1] = (cursorPos[1] > 0) ? cursorPos[1] - 1 : 6;
				} while (board[cursorPos[0]][cursorPos[1]] == 2);
				break;
			}
			case Canvas.RIGHT: case Canvas.KEY_NUM6: { // RIGHT
				do {
					cursorPos[0] = (cursorPos[0] < 6) ? cursorPos[0] + 1 : 0;
				} while (board[cursorPos[0]][cursorPos[1]] == 2);
				break;
			}
			case Canvas.DOWN: case Canvas.KEY_NUM8: { // DOWN
				do {
					cursorPos[1] = (cursorPos[1] < 6) ? cursorPos[1] + 1 : 0;
				} while (board[cursorPos[0]][cursorPos[1]] == 2);
				break;
			}
			case Canvas.LEFT: case Canvas.KEY_NUM4: { // LEFT
				do {
					cursorPos[0] = (cursorPos[0] > 0) ? cursorPos[0] - 1 : 6;
				} while (board[cursorPos[0]][cursorPos[1]] == 2);
				break;
			}
			case Canvas.FIRE: case Canvas.KEY_NUM5: { // SELECT
				// A mask with exactly one bit set is played at once without arrows; only pegs with
				// two or more jumps go on to the arrow display and state 2.
				int jump = getJumpMask(cursorPos[0], cursorPos[1]);
				if (jump == -1) { showFailure((byte) 7); return; }
				else if (jump == 0) { showFailure((byte) 5); return; }
				else if (jump == 1 || jump == 2 || jump == 4 || jump == 8) { selectedPos[0] = cursorPos[0]; selectedPos[1] = cursorPos[1]; makeMove(cursorPos[0], cursorPos[1], jump); return; }
				selectedPos[0] = cursorPos[0]; selectedPos[1] = cursorPos[1];
				jump = getJumpMask(selectedPos[0], selectedPos[1]);
				// One arrow is placed over the landing cell of each possible jump, two cells away
				// from the selected peg in that direction.
				if ((jump & 1) > 0) {
					int dest[] = cellToScreen(cursorPos[0], cursorPos[1] - 2);
					arrows[0] = new Sprite(dest[0] + cellSize / 2, dest[1] + cellSize / 2, arrowUpTiles);
					arrows[0].setAnchor(Graphics.LEFT);
					arrows[0].tags[2] = 16;
					arrows[0].listener = this;
					boardGroup.add(arrows[0]);
				}
				if ((jump & 2) > 0) {
					int dest[] = cellToScreen(cursorPos[0], cursorPos[1] + 2);
					arrows[1] = new Sprite(dest[0] + cellSize / 2, dest[1] + cellSize / 2, arrowDownTiles);
					arrows[1].setAnchor(Graphics.LEFT);
					arrows[1].tags[2] = 17;
					arrows[1].listener = this;
					boardGroup.add(arrows[1]);
				}
				if ((jump & 4) > 0) {
					int dest[] = cellToScreen(cursorPos[0] - 2, cursorPos[1]);
					arrows[2] = new Sprite(dest[0] + cellSize / 2, dest[1] + cellSize / 2, arrowLeftTiles);
					arrows[2].setAnchor(Graphics.LEFT);
					arrows[2].tags[2] = 18;
					arrows[2].listener = this;
					boardGroup.add(arrows[2]);
				}
				if ((jump & 8) > 0) {
					int dest[] = cellToScreen(cursorPos[0] + 2, cursorPos[1]);
					arrows[3] = new Sprite(dest[0] + cellSize / 2, dest[1] + cellSize / 2, arrowRightTiles);
					arrows[3].setAnchor(Graphics.LEFT);
					arrows[3].tags[2] = 19;
					arrows[3].listener = this;
					boardGroup.add(arrows[3]);
				}
				// State 2 keeps the arrows up until a direction with a set bit is pressed or the
				// selection is cancelled.
				state = 2;
				updateCursor();
				return;
			}
			case 15: case Canvas.KEY_STAR: // UNDO
				// Undo reverses the latest MoveRecord: origin and jumped cell get pegs back, the
				// landing cell is emptied, one peg is added back, and the 100 points are taken off
				// again.
				if (undoStack.size() != 0) {
					MoveRecord r = (MoveRecord)undoStack.elementAt(undoStack.size() - 1);
					r.screen.board[r.fromX][r.fromY] = 1;
					r.screen.board[r.overX][r.overY] = 1;
					r.screen.board[r.toX][r.toY] = 0;
					r.screen.drawBoard();
					// Only one peg is added back because a jump removes exactly one.
					r.screen.pegCount++;
					r.screen.cursorPos[0] = r.fromX;
					r.screen.cursorPos[1] = r.fromY;
					r.screen.updateCursor();
					addScore(-100);
					undoStack.removeElementAt(undoStack.size() - 1);
					if (undoStack.size() == 0) undoButton.hide();
				}
				break;
			default: break;
			}
			break;
		case 2: { // choosing a jump direction
			// The mask is recomputed from the board on each key, so a direction is only accepted
			// if that jump is still legal.
			int jump = getJumpMask(selectedPos[0], selectedPos[1]);
			switch (act) {
			case Canvas.LEFT: case Canvas.KEY_NUM4: if ((jump & 4) > 0) { makeMove(selectedPos[0], selectedPos[1], 4); return; } break;
			case Canvas.RIGHT: case Canvas.KEY_NUM6: if ((jump & 8) > 0) { makeMove(selectedPos[0], selectedPos[1], 8); return; } break;
			case Canvas.DOWN: case Canvas.KEY_NUM8: if ((jump & 2) > 0) { makeMove(selectedPos[0], selectedPos[1], 2); return; } break;
			case Canvas.UP: case Canvas.KEY_NUM2: if ((jump & 1) > 0) { makeMove(selectedPos[0], selectedPos[1], 1); return; } break;
			// Cancelling returns to picking through resetCursor, which also removes the arrows.
			case 15: case Canvas.KEY_STAR: resetCursor(); break;
			default: break;
			}
			updateCursor();
			return;
		}
		case 4: // level selection
			switch (act) {
			// Left and right cycle through levels 0 to 6 with wrap-around and reload and redraw
			// the preview at once.
			case Canvas.LEFT: case Canvas.KEY_NUM4: if (level > 0) { level--; } else level = 6; loadLevel(level); drawBoard(); return;
			case Canvas.RIGHT: case Canvas.KEY_NUM6: { level = (level < 6) ? level + 1 : 0; } loadLevel(level); drawBoard(); return;
			// Confirming keeps the previewed board and starts peg picking on it.
			case Canvas.FIRE: case Canvas.KEY_NUM5: if (levelMenu != null) levelMenu.remove(); resetCursor(); break;
			}
			return;
		}
		updateCursor();
	}

	public final void keyReleased(int keyCode) {}

	/**
	 * Reads the layout written in makeMove: 49 cell bytes row by row, then score, start X, start Y
	 * and starting peg count. startGame runs before setScore because startGame creates the score
	 * label that setScore updates.
	 */
	public final void restoreGame() throws IOException {
		DataInputStream in = super.engine.openSave();
		// A new array is allocated here because restoring can happen before any level has been
		// loaded.
		board = new byte[7][7];
		for (int y = 0; y < 7; y++) {
			for (int x = 0; x < 7; x++) {
				board[x][y] = in.readByte();
			}
		}
		int score = in.readInt();
		startPos[0] = in.readInt();
		startPos[1] = in.readInt();
		startPegCount = in.readInt();
		in.close();
		startGame();
		setScore(score);
	}

	/**
	 * Loads level 0 as the preview and enters state 4. The arrow sprites beside the board are
	 * placed from the board group's bounds, so they must be set up after startGame.
	 */
	public final void showMenu() {
		level = 0;
		// -1 marks that no first jump exists yet, so drawBoard highlights no cell.
		startPos[0] = -1;
		startPos[1] = -1;
		state = 4;
		loadLevel(0);
		startGame();
		try { GameEngine.createImage("menu_items.png"); } catch (Exception e) {}
		levelMenu = new SpriteGroup();
Sprite left = new Sprite(0, boardGroup.center[1], super.engine.arrowTiles[1]);
		left.setRight(boardGroup.position()[0] - BaseScreen.unit / 2);
		levelMenu.add(left);
		Sprite right = new Sprite(0, boardGroup.center[1], super.engine.arrowTiles[3]);
		right.setX(boardGroup.getRight() + BaseScreen.unit / 2);
		levelMenu.add(right);
		add(levelMenu);
		levelMenu.setAnchor(5);
	}

	/**
	 * Fills the existing board array in the save's order, then reads past the four trailing ints;
	 * board must already be allocated.
	 */
	public final void readBoard(DataInputStream in) throws IOException {
		for (int y = 0; y < 7; y++) {
			for (int x = 0; x < 7; x++) {
				board[x][y] = in.readByte();
			}
		}
		in.readInt();
		in.readInt();
		in.readInt();
		in.readInt();
		in.close();
	}

	public final boolean supportsSave() { return true; }

	public final void playTheme() {
		// No theme is played in state 23010805; onPauseChanged depends on this when resuming.
		if (state == 23010805) return;
		Platform.playSound(theme, 0);
	}

	public final boolean handleBack() {
		// Returns false after delegating to goBack.
		goBack();
		return false;
	}

	public final Rectangle getBounds() {
		// The bounds start topMargin above the screen's own Y and are that much taller than the
		// screen, so they cover the top margin area as well.
		return new Region(position()[0], position()[1] - BaseScreen.topMargin, Platform.screenWidth, Platform.screenHeight + BaseScreen.topMargin);
	}
}
