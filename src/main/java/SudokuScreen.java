/*
 * Runs a Sudoku game screen. It builds the board image and the soft-key, menu and dialog sprites,
 * sends key presses through a numeric mode field, and edits a 9x9 board array whose cells pack a
 * digit together with given, entered and pencil flags. newGame or restoreGame fills the board and
 * then calls buildScreen, which needs the sizes that setupConstants derives from
 * BaseScreen.gridSize in onEnter. Key handling changes the board through enterDigit or the menu
 * actions, and drawCell redraws each change into the board buffer. New puzzles and the solve
 * command share one randomized backtracking solver (fillCandidates, orderCells, solveCells,
 * pickCandidates), and isComplete checks what it produces.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SudokuScreen extends BaseScreen
{

	/**
	 * Theme track loaded by loadTheme. It stays -1 until then and is the id passed to the music
	 * start and stop calls.
	 */
	private static int themeId = -1;

	/**
	 * Screen size copied from MainCanvas in the constructor. The board, the menus and the dialogs
	 * are all placed against it.
	 */
	private int width;

	private int height;

	private static boolean gridReady = false;

	/**
	 * HGAP is the gap between cells inside a 3x3 block, and VGAP the gap between blocks and around
	 * the board edge. setupConstants sets both, together with the sizes below.
	 */
	private static int HGAP;

	private static int VGAP;

	/**
	 * Side of the square board buffer and of one 3x3 block. setupConstants derives both from the
	 * cell size and the gaps.
	 */
	private static int BOARD_SIZE;

	private static int MINIBOARD_SIZE;

	/**
	 * Cell pitch and sprite-sheet tile size. The two are always equal, with one value per grid
	 * size handled in setupConstants.
	 */
	private static int CELL_SIZE;

	private static int TILE_SIZE;

	/**
	 * Colour triplets given to setColor and to the darken/lighten helpers as red, green, blue.
	 */
	private static final int[] warmColors = new int[] {
		212, 178, 104
	};
	
	private static final int[] whiteColors = new int[] {
		255, 255, 255
	};

	private static final int[] frameColors = new int[] {
		122, 49, 17
	};

	private static final int[] fillColors = new int[] {
		157, 93, 32
	};

	private static final int[] buttonColors = warmColors;

	private static final int[] buttonAltColors = warmColors;

	/**
	 * Highlight for the selected action item: the warm colour after AppCanvas.darken with 96 on
	 * each channel.
	 */
	private static final int[] buttonSelColors = AppCanvas.darken(warmColors, new int[] {
		96, 96, 96
	});

	static
	{
		// the results of these are not kept
		AppCanvas.darken(whiteColors, new int[] {
			102, 102, 102
		});
		AppCanvas.lighten(whiteColors, new int[] {
			51, 51, 51
		});
	}

	/**
	 * Sprite sheet held in a static field, so every instance shares it until releaseResources
	 * drops it.
	 */
	private static Image sheetImage;

	/**
	 * Must run before buildScreen, stringWidth or setButtonLabel, because they read the sizes and
	 * the static text renderer and style set here. The default case covers every grid size not
	 * listed, for example 24: cells of 32, HGAP 2, VGAP 6.
	 */
	private static final void setupConstants()
	{
		// grid configuration for boards
		System.out.println("Init Sudoku Constants With Grid Size:" + BaseScreen.gridSize);
		switch(BaseScreen.gridSize)
		{
			case 48:
				CELL_SIZE = 64;
				TILE_SIZE = 64;
				HGAP = 4;
				VGAP = 12;
				break;
	
			case 36:
				CELL_SIZE = 40;
				TILE_SIZE = 40;
				HGAP = 6;
				VGAP = 12;
				break;
	
			default:
				CELL_SIZE = 32;
				TILE_SIZE = 32;
				HGAP = 2;
				VGAP = 6;
				break;
	
			case 18:
				CELL_SIZE = 20;
				TILE_SIZE = 20;
				HGAP = 3;
				VGAP = 6;
				break;
	
			case 12:
				CELL_SIZE = 16;
				TILE_SIZE = 16;
				// For gridSize 12 this gives HGAP 2 and VGAP 3. For gridSize 8, below, it gives
				// HGAP 1 and VGAP 2.
				HGAP = BaseScreen.gridSize / 6;
				VGAP = BaseScreen.gridSize / 4;
				break;
	
			case 8:
				CELL_SIZE = 11;
				TILE_SIZE = 11;
				HGAP = BaseScreen.gridSize / 6;
				VGAP = BaseScreen.gridSize / 4;
				break;
		}
		// Nine cells, two cell gaps in each of the three blocks, and four block gaps (two at the
		// edges, two between blocks). With gridSize 36 the board is 9*40 + 6*6 + 4*12 = 444 pixels
		// and one block is 3*40 + 2*6 = 132.
		BOARD_SIZE = (9 * CELL_SIZE) + (6 * HGAP) + (4 * VGAP);
		MINIBOARD_SIZE = (3 * CELL_SIZE) + (2 * HGAP);
		
		textRenderer = ((MainCanvas) AppCanvas.instance).getFont();
		// Dialogs, soft keys and stringWidth all share this style. Its maximum width is the whole
		// screen.
		textStyle = new TextStyle(-1, //backColour
				3,
				42,
				MainCanvas.SCREEN_WIDTH); //maxWidth
		
		hintCounts = new int[4];
		hintCounts[0] = 0;
		hintCounts[2] = 0;
	}

	/**
	 * Indices into menuLabels, in the order the constructor builds it. Index 0 is the save entry.
	 */
	private static final int actionSave = 0;

	private static final int actionLoad = 1;

	private static final int actionSolve = 2;

	private static final int actionEmpty = 3;

	private static final int actionErase = 4;

	private static final int actionNew = 5;

	private static final int actionCancel = 6;

	private static final int actionQuit = 7;

	private static final int actionHint = -1;

	/**
	 * Loads the sprite sheet on first use. A failed load is swallowed and leaves the result null.
	 */
	private static Image loadSheetImage()
	{
		try
		{
			if (sheetImage == null)
			{
				sheetImage = AppCanvas.createImage("sudoku.png");
			}
		} catch (Exception e) {
		}
		return sheetImage;
	}

	// the image to store the current grid
	private Image boardImage;

	// the graphics object for the image
	private Graphics boardGraphics;

	/**
	 * Frames that wrap boardImage. releaseResources clears them.
	 */
	private SpriteFrames boardFrames;

	// sprites to hold the various digits
	private SpriteFrames digitSprite;

	/**
	 * Digits entered by the player, drawn from the sheet's second row. digitSprite draws the given
	 * digits from the first row.
	 */
	private SpriteFrames enteredSprite;

	/**
	 * Half-size digits for pencil marks, four to a cell.
	 */
	private SpriteFrames pencilSprite;

	// pen, pencil and eraser
	private SpriteFrames toolSprite;

	/**
	 * Empty cell tile that drawTile stamps to clear a cell before it is redrawn.
	 */
	private SpriteFrames blankSprite;

	/**
	 * Optional backdrop drawn under each 3x3 block. It is null when its image fails to load.
	 */
	private SpriteFrames largeTileSprite;

	/**
	 * Tile repeated across the whole board buffer as its background grid.
	 */
	private SpriteFrames gridTileSprite;

	// layers and sprite groups for the puzzle
	private Sprite blankLayer;

	private Sprite largeTileLayer;

	private Sprite gridLayer;

	private Sprite boardGroupLayer;

	/**
	 * Cursor sprite built on toolSprite's frames and moved by updateCursor.
	 */
	private Sprite cursorLayer;

	// the root level group for constructing sprites out of
	private SpriteGroup rootGroup;

	// the soft key buttons
	private SpriteGroup penMenu;

	private SpriteGroup menuBar;

	// the action menu
	private SpriteGroup actionMenu;

	// all the action menu items
	private SpriteGroup[] actionItems;

	// the dialog group
	private SpriteGroup dialogGroup;

	/**
	 * Action menu labels. Their count sets how many action items exist and the range over which
	 * selectedAction wraps.
	 */
	private String[] menuLabels;

	// currently selected menu item
	private int selectedAction = 0;

	// screen modes
	private int mode;

	// sudoku board values
	/*
	 * Element 0 of each cell holds the digit in its lowest 4 bits plus flags:
	 * 0x200 - digit given by the puzzle, 0x400 - digit entered by the player,
	 * 0x800 - pencil mark (or digit assigned by the solver). Elements 1 to 3
	 * hold further pencil marks.
	 */
	private int[][][] board;

	// the cursor position
	private int[] cursorPos = new int[2];

	// the board origin
	private int boardOriginX;

	// set to true if loading from existing game
	private boolean fromLoad;

	/**
	 * Dismissing a notice clears this flag, and solveCells stops searching once it reads false.
	 * generateBoard and solveBoard set it back to true before they solve.
	 */
	private boolean solvable = true;

	/**
	 * Time of the last tick passed on. Starting at 0 lets the first tick() through; with
	 * tickInterval at 60000 ms, BaseScreen.tick runs at most once a minute from here.
	 */
	private long lastTick = 0;

	private long tickInterval = 60000;

	/**
	 * Optional panel beside the soft keys. It stays null if its image fails to load, so enterDigit
	 * checks it before notifying.
	 */
	private HostPanel hostPanel;

	// scratch values for calculating offsets
	private int[] scratchPos = new int[2];

	/**
	 * Sets up the board dimensions for the current grid size.
	 */
	public final void onEnter()
	{
		super.onEnter();
		// Sizes are recomputed on every entry, so a changed grid size applies to the next
		// buildScreen.
		setupConstants();
	}

	/**
	 * Returns <b>false</b> while a dialog is showing.
	 */
	public final boolean isInputActive()
	{
		// Dialog modes equal their message ids. The intro (51), the action menu (2), play (3) and
		// the shake (4) still count as active input.
		switch(mode)
		{
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 19:
			case 52:
			case 53:
				return false;
		}
		return true;
	}

	public final int getKind()
	{
		return 0;
	}

	public final void onPauseChanged(boolean changed)
	{
		super.onPauseChanged(changed);
		if (changed)
		{
			// Pausing stops the theme and hides both soft keys. An open action menu is closed and
			// the mode returns to play.
			AppCanvas.music.stopTrack(themeId);
			penMenu.hide();
			menuBar.hide();
			if (mode == 2)
			{
				mode = 3;
				actionMenu.hide();
			}
		} else
		{
			// Resuming restarts the music through playTheme. The soft keys come back unless
			// state equals 23010805, the same value that makes playTheme skip the music.
			playTheme();
			if (state != 23010805)
			{
				penMenu.show();
				menuBar.show();
			}
		}
	}

	public final void playTheme()
	{
		if (state == 23010805)
		{
			return;
		}
		// Starts the theme chosen in loadTheme.
		MainCanvas.playMusic(themeId, 0);
	}

	/**
	 * Returns the region covered by this screen.
	 */
	public final Region getRenderer()
	{
		// bounds holds x, y, width and height in that order.
		int[] bounds = getScreenBounds();
		return new RectRegion(bounds[0], //x
				bounds[1], //y
				bounds[2], //w
				bounds[3] //h
		);
	}

	public SudokuScreen(MainCanvas mainCanvas)
	{
		super(mainCanvas);
		// This order fixes each entry's action index, which keyPressed compares against the action
		// constants.
		menuLabels = new String[] {
			mainCanvas.getProperty("M_SUDOKU_SAVE"),
			mainCanvas.getProperty("M_SUDOKU_LOAD"),
			mainCanvas.getProperty("M_SUDOKU_SOLVE"),
			mainCanvas.getProperty("M_SUDOKU_EMPTY"),
			mainCanvas.getProperty("M_SUDOKU_ERASE"),
			mainCanvas.getProperty("M_SUDOKU_NEW"),
			mainCanvas.getProperty("M_SUDOKU_CANCEL"),
			mainCanvas.getProperty("M_SUDOKU_QUIT"),
		};
		width = MainCanvas.SCREEN_WIDTH;
		height = MainCanvas.SCREEN_HEIGHT;
	}

	public final void keyReleased(int keyCode)
	{
	}

	/**
	 * Dispatches on mode: 2 is the action menu, 3 is play, and 5 to 9, 15 and 52 are yes/no
	 * dialogs. 10 to 14 and 19 are notices, 53 is the failed-hint notice and 51 the intro. Mode 4,
	 * the shake, has no case, so keys are ignored until onSpriteEvent ends it.
	 */
	public final void keyPressed(int keyCode)
	{
		int pressed = ((AppCanvas) canvas).getGameAction(keyCode);
		switch(mode)
		{
			case 2:
				// the action menu is showing
				if (pressed == Canvas.UP || keyCode == Canvas.KEY_NUM2)
				{
					// Moving up from item 0 wraps to the last of the eight items, and moving down
					// from the last wraps back to 0.
					selectedAction--;
					if (selectedAction < 0)
					{
						selectedAction = menuLabels.length - 1;
					}
					refreshMenu();
					return;
				}
				if (pressed == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
				{
					selectedAction++;
					if (selectedAction > menuLabels.length - 1)
					{
						selectedAction = 0;
					}
					refreshMenu();
					return;
				}
				// 17 is the game action of the right soft key
				if (pressed == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || pressed == 17 || keyCode == Canvas.KEY_POUND)
				{
					// Each branch either returns to play mode or opens a dialog, and that dialog's
					// id becomes the new mode.
					int selected = selectedAction;
					// hide the action menu
					actionMenu.hide();

					// Saving shows its own result dialog, so showDialog sets the mode here.
					if (selected == actionSave)
					{
						// save the game
						saveBoard();
					} else if (selected == actionLoad)
					{
						int[][][] kept = board;
						try
						{
							// readBoard fills a fresh board. A read failure keeps the board as it
							// was and shows the failed notice.
							board = new int[9][9][4];
							readBoard();
						} catch (Exception e)
						{
							board = kept;
							showDialog((short) 14, (short) 17);
							return;
						}
						// continue with this game
						redrawBoard();
						mode = 3;
					} else if (selected == actionCancel)
					{
						// continue game
						mode = 3;
					} else if (selected == actionHint)
					{
						if (board[cursorPos[0]][cursorPos[1]][0] != 0)
						{
							showDialog((short) 53, (short) 17);
							return;
						}
						showDialog((short) 52, (short) 16);
					} else if (selected == actionSolve)
					{
						// show solve dialog
						showDialog((short) 8, (short) 16);
					} else if (selected == actionEmpty)
					{
						// show empty dialog
						showDialog((short) 9, (short) 16);
					} else if (selected == actionErase)
					{
						// show erase dialog
						showDialog((short) 5, (short) 16);
					} else if (selected == actionNew)
					{
						// show new game dialog
						showDialog((short) 7, (short) 16);
					} else if (selected == actionQuit)
					{
						// show quit dialog
						showDialog((short) 6, (short) 16);
					}
					return;
				}
			break;
			case 3:
			{
				int gameAction = ((AppCanvas) canvas).getGameAction(keyCode);
				// the eraser also works with the fire key
				if (toolSprite.getFrame() == 2 && gameAction == Canvas.FIRE)
				{
					// The eraser ignores the digit, so the fire key's code is passed on unchanged.
					enterDigit(keyCode);
					return;
				}
				// 15 is the game action of the left soft key
				if (gameAction == 15 || keyCode == Canvas.KEY_STAR)
				{
					// change the mode
					toolSprite.nextFrame();
					// set the correct menu item
					switch(toolSprite.getFrame())
					{
						// The label follows the new tool frame. The cursor, built on toolSprite's
						// frames, shows the same frame.
						case 0:
							setButtonLabel(penMenu, canvas.getProperty("M_SUDOKU_PEN"));
						break;
						case 1:
							setButtonLabel(penMenu, canvas.getProperty("M_SUDOKU_PENCIL"));
						break;
						case 2:
							setButtonLabel(penMenu, canvas.getProperty("M_SUDOKU_ERASER"));
						break;
					}
					return;
				}
				if (gameAction == 17 || keyCode == Canvas.KEY_POUND)
				{
					// show the menu
					mode = 2;
					// bring the menu sprite into view
					actionMenu.show();
					return;
				}
				// Number keys 1 to 9 are matched by raw key code before the direction keys. So 2,
				// 4, 6 and 8 enter digits here instead of moving the cursor.
				switch(keyCode)
				{
					case Canvas.KEY_NUM1:
					case Canvas.KEY_NUM2:
					case Canvas.KEY_NUM3:
					case Canvas.KEY_NUM4:
					case Canvas.KEY_NUM5:
					case Canvas.KEY_NUM6:
					case Canvas.KEY_NUM7:
					case Canvas.KEY_NUM8:
					case Canvas.KEY_NUM9:
						// enter the chosen digit
						enterDigit(keyCode);
						return;
				}
				switch(gameAction)
				{
					// UP and DOWN move the second index and LEFT and RIGHT the first. Each wraps
					// at the edges, so LEFT from 0 gives 8.
					case Canvas.UP:
						// move cursor
						cursorPos[1]--;
						// keep within range
						if (cursorPos[1] < 0)
						{
							cursorPos[1] = 8;
						}
					break;
					case Canvas.LEFT:
						cursorPos[0]--;
						if (cursorPos[0] < 0)
						{
							cursorPos[0] = 8;
						}
					break;
					case Canvas.RIGHT:
						cursorPos[0]++;
						if (cursorPos[0] > 8)
						{
							cursorPos[0] = 0;
						}
					break;
					case Canvas.DOWN:
						cursorPos[1]++;
						if (cursorPos[1] > 8)
						{
							cursorPos[1] = 0;
						}
					break;
				}
				// update cursor
				updateCursor();
				return;
			}
			// Yes/no dialogs: the left soft key or star answers no, and the right soft key or
			// pound answers yes.
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 15:
			case 52:
				// yes/no dialogs
				if (pressed == 15 || keyCode == Canvas.KEY_STAR)
				{
					// answered no
					if (mode == 15)
					{
						// In the save-before-quit dialog (15), no still quits, only without
						// saving.
						super.canvas.quit();
						return;
					}
					closeMenu();
					mode = 3;
					return;
				}
				// Any key other than the two soft keys leaves the dialog open.
				if (pressed != 17 && keyCode != Canvas.KEY_POUND)
				{
					break;
				}
				// answered yes
				closeMenu();
				// The dialog is already removed at this point. closeMenu only removes the latest
				// dialog, so it must run before a branch opens another one.
				switch(mode)
				{
					// Clears every element of each non-given cell, so player digits and pencil
					// marks go together.
					case 5:
						// erase everything but the given digits
						for (int i = 0; i < 9; i++)
						{
							for (int j = 0; j < 9; j++)
							{
								if ((board[i][j][0] & 0x200) <= 0)
								{
									for (int k = 0; k < 4; k++)
									{
										board[i][j][k] = 0;
									}
								}
							}
						}
						redrawBoard();
					break;
					// These branches return without setting mode 3, because the next dialog or the
					// method called sets the mode itself.
					case 6:
						// ask whether to save before quitting
						showDialog((short) 15, (short) 16);
						return;
					case 7:
						generateBoard();
						return;
					case 8:
						solveBoard(false);
						return;
					// Unlike erase, this replaces every cell, given digits included, leaving an
					// empty board.
					case 9:
						// empty the board
						for (int i = 0; i < 9; i++)
						{
							for (int j = 0; j < 9; j++)
							{
								board[i][j] = new int[4];
							}
						}
						redrawBoard();
					break;
					// saveBoard opens its result dialog before the quit.
					case 15:
						// trigger save procedure
						saveBoard();
						super.canvas.quit();
					break;
					case 52:
						solveBoard(true);
						return;
				}
				mode = 3;
				return;
			// Notices pass on a throttled tick and then fall through to the OK handling they share
			// with mode 53.
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 19:
				tick();
			case 53:
				if (pressed == 15 || keyCode == Canvas.KEY_STAR)
				{
					// remove the dialog
					closeMenu();
					// continue with the game
					mode = 3;
					solvable = false;
					return;
				}
			break;
			// Intro dialog: no keeps the current board, and yes generates a new puzzle.
			case 51:
				if (pressed == 15 || keyCode == Canvas.KEY_STAR)
				{
					closeMenu();
					mode = 3;
					return;
				}
				if (pressed != 17 && keyCode != Canvas.KEY_POUND)
				{
					break;
				}
				closeMenu();
				generateBoard();
				mode = 3;
				return;
		}
	}

	/**
	 * Solves a copy of the board, so the real board changes only when the solve succeeds. With
	 * hint set, only the given digits and the solved digit under the cursor are kept. The solving
	 * notice is shown and the canvas refreshed first, because the solve runs inside this call.
	 */
	private final void solveBoard(boolean hint)
	{
		showDialog((short) 11, (short) 18);
		/* 让系统有机会刷新界面; */
		((AppCanvas) super.canvas).refresh();
		/* 设置问题有解标识为true; */
		solvable = true;
		/* 将board中的所有数字选择都拷贝到board_bak中; */
		int[][][] board_bak = new int[9][9][4];
		// Copies four elements per cell. This relies on board cells holding at least four, which
		// redrawBoard ensures.
		for (int i = 0; i < 9; i++)
		{
			for (int j = 0; j < 9; j++)
			{
				System.arraycopy(board[i][j], 0, board_bak[i][j], 0, 4);
			}
		}
		tick();
		/* 初始化cellsFilled为0，表示已有值的cell个数; */
		int cellsFilled = 0;
		for (int i = 0; i < 9; i++)
		{
			for (int j = 0; j < 9; j++)
			{
				if (hasValue(board_bak, i, j))
				{
					cellsFilled++;
				} else
				{
					// Pencil flags are dropped from empty cells so that isAssigned does not count
					// the player's pencil marks as placed digits while candidates are picked.
					board_bak[i][j][0] = 0;
				}
			}
		}
		// A full board needs no search; it is only checked with isComplete.
		boolean genSuccess;
		/* 假如已填数字不足81个; */
		if (cellsFilled < 81)
		{
			/* 填充候选数字; */
			fillCandidates(board_bak);
			// Each empty cell now holds its shuffled candidate list, or null when no digit fits.
			genSuccess = true;
			// a cell without any candidates cannot be solved
			check: for (int i = 0; i < 9; i++)
			{
				for (int j = 0; j < 9; j++)
				{
					if (board_bak[i][j] == null)
					{
						genSuccess = false;
						break check;
					}
				}
			}
			// solveCells assigns cells in order of fewest choices first. isComplete then confirms
			// that every row, column and block sums to 45.
			if (genSuccess)
			{
				/* 开始解决问题; */
				if (solveCells(orderCells(board_bak), board_bak) && isComplete(board_bak))
				{
					// the solved cells become player entries
					for (int i = 0; i < 9; i++)
					{
						for (int j = 0; j < 9; j++)
						{
							if (!hasValue(board_bak, i, j))
							{
								// Cells the solver filled carry only 0x800. Adding 0x400 makes
								// them count as entered digits, drawn with enteredSprite.
								board_bak[i][j][0] |= 0x400;
							}
						}
					}
				} else
				{
					genSuccess = false;
				}
			}
		} else
		{
			genSuccess = isComplete(board_bak);
		}
		if (!genSuccess)
		{
			if (solvable)
			{
				// closeMenu removes the solving notice before the unsolvable notice replaces it,
				// since only the latest dialog can be removed.
				closeMenu();
				redrawBoard();
				showDialog((short) 12, (short) 17);
				return;
			}
		} else
		{
			// Adopts the solved copy. Its solver-filled cells may hold arrays of other lengths,
			// which redrawBoard then normalizes.
			board = board_bak;
			if (hint)
			{
				// keep only the given digits and the cell under the cursor
				for (int i = 0; i < 9; i++)
				{
					for (int j = 0; j < 9; j++)
					{
						// Every non-given cell except the one under the cursor loses its digit,
						// including the player's own entries.
						if (((board[i][j][0] & 0x200) == 0) && (i != cursorPos[0] || j != cursorPos[1]))
						{
							board[i][j][0] = 0;
						}
					}
				}
			}
			redrawBoard();
		}
		mode = 3;
		closeMenu();
	}
	
	/**
	 * Shows the creating notice and refreshes so it is visible during generation. The new board is
	 * swapped in only when requestBoard returns one; otherwise the old board stays.
	 */
	private final void generateBoard()
	{
		showDialog((short) 10, (short) 18);
		/* 让系统有机会刷新界面; */
		((AppCanvas) super.canvas).refresh();
		/* 设置问题有解标识为true; */
		solvable = true;
		int[][][] board_bak = null;
		if ((board_bak = requestBoard()) != null)
		{
			board = board_bak;
			redrawBoard();
		}

		mode = 3;
		closeMenu();
	}

	/**
	 * Enters the selected digit into the current board structure.
	 * 
	 * @param keyCode the key value to be entered
	 */
	private void enterDigit(int keyCode)
	{
		// Number-key codes are the digit characters, so KEY_NUM7 minus '0' gives 7. For the eraser
		// the result is not used.
		int digit = keyCode - '0';
		// store the current cell value
		int cellVal = board[cursorPos[0]][cursorPos[1]][0];
		// check the digit input mode
		switch(toolSprite.getFrame())
		{
			// Pen mode
			case 0:
				// Not Allowed To Modify Given Or Already Entered Digits
				if ((cellVal & 0x200) > 0 || (cellVal & 0x400) > 0)
				{
					showInvalid();
					return;
				}
				// Check Board Position For Validity (Input Value Must Not
				// Exist In Block, Column, Row)
				else if (!isValidDigit(board, cursorPos[0], cursorPos[1], digit))
				{
					showInvalid();
					return;
				} else
				{
					// set the user defined bit, and the new value
					board[cursorPos[0]][cursorPos[1]][0] = digit | 0x400;
					// notify the host panel
					if (hostPanel != null)
					{
						hostPanel.notifyInput();
					}
					// Element 0 now holds the digit with 0x400, replacing any first pencil mark.
					// drawCell runs before slots 1 to 3 are cleared, which works because it only
					// reads those slots when element 0 carries 0x800.
					drawCell(cursorPos[0], cursorPos[1]);
					// reset the pencil buffer
					for (int i = 1; i < 4; i++)
					{
						board[cursorPos[0]][cursorPos[1]][i] = 0;
					}
					// check and see if the board is solved
					if (isComplete(board))
					{
						// Checked after every pen entry: a full valid board opens the solved
						// notice (19).
						showDialog((short) 19, (short) 17);
					}
					return;
				}
			case 1:
				// pencilling
				// You Cannot Change The Cell, Its A Predefined Digit,
				// Or Already Contains A Number
				if ((cellVal & 0x200) > 0 || (cellVal & 0x400) > 0)
				{
					showInvalid();
					return;
				} else
				{
					// Marks fill the slots from element 0 upward, so the first slot without 0x800
					// is the next free one; with marks in slots 0 and 1, the new mark goes in slot
					// 2. isValidDigit ignores pencil marks, so the same digit can be pencilled
					// twice.
					int i = 0;
					// search for the next free pencil mark
					while (i < 4 && (board[cursorPos[0]][cursorPos[1]][i] & 0x800) > 0)
					{
						i++;
					}
					// only four pencil marks allowed per cell
					if (i < 4 && isValidDigit(board, cursorPos[0], cursorPos[1], digit))
					{
						// Add the new pencil mark
						board[cursorPos[0]][cursorPos[1]][i] = digit | 0x800;
						drawCell(cursorPos[0], cursorPos[1]);
						return;
					}
					showInvalid();
				}
				return;
			case 2:
				// eraser
				// can't erase predefined blocks
				if ((cellVal & 0x200) > 0)
				{
					showInvalid();
					return;
				} else
				{
					// If Cell Contains A User Number Then Remove It
					if ((cellVal & 0x400) > 0)
					{
						// A pen entry already cleared slots 1 to 3, so resetting element 0 empties
						// the cell.
						board[cursorPos[0]][cursorPos[1]][0] = 0;
					} else if ((cellVal & 0x800) > 0)
					{
						// The 0x800 on element 0 means there is at least one mark, so i ends at 1
						// or more. With marks in slots 0 to 2, i ends at 3 and slot 2 is cleared.
						int i = 0;
						// search for the last pencil mark
						while (i < 4 && (board[cursorPos[0]][cursorPos[1]][i] & 0x800) > 0)
						{
							i++;
						}
						// set the last pencil mark to blank
						board[cursorPos[0]][cursorPos[1]][i - 1] = 0;
					}
					drawCell(cursorPos[0], cursorPos[1]);
				}
			break;
		}
	}

	/**
	 * Checks the input value against the enclosing row, column and block.
	 * Returns <b>true</b> if the value is valid and <b>false</b> otherwise.
	 * 
	 * @param board the board to be checked
	 * @param i row
	 * @param j column
	 * @param value valid value
	 */
	private final boolean isValidDigit(int[][][] board, int i, int j, int value)
	{
		// first check along the first index
		for (int k = 0; k < 9; k++)
		{
			// skip the same cell and cells without a digit
			if (k != i && hasValue(board, k, j) && (board[k][j][0] & 0xf) == value)
			{
				return false;
			}
		}
		// then along the second index
		for (int k = 0; k < 9; k++)
		{
			if (k != j && hasValue(board, i, k) && (board[i][k][0] & 0xf) == value)
			{
				return false;
			}
		}
		// now the block is all that remains
		// find the box position
		int row = (i / 3) * 3;
		int col = (j / 3) * 3;
		for (int k = row; k < row + 3; k++)
		{
			for (int z = col; z < col + 3; z++)
			{
				if ((z != j || k != i) && hasValue(board, k, z) && (board[k][z][0] & 0xf) == value)
				{
					return false;
				}
			}
		}
		// Reached only when no given or entered digit in the row, column or block equals value.
		// Pencil marks and solver-only digits never block a value.
		return true;
	}

	/**
	 * Displays the cell invalid indicator.
	 */
	private void showInvalid()
	{
		// show the invalid indicator
		mode = 4;
		// shake the board
		Animation shake = new ShakeAnimation(rootGroup, 15);
		// Mode 4 has no key case, so input is ignored while the board shakes. The animation moves
		// rootGroup around boardOriginX, and onSpriteEvent puts it back.
		shake.setValue(1, boardOriginX - 1);
		shake.setValue(0, boardOriginX + 1);
		shake.setValue(3, 2);
		rootGroup.setAnimation(shake);
		// set the event trap for animation finished
		rootGroup.setEvent(8, (byte) 0);
		// Without this listener onSpriteEvent never runs and the screen would stay in mode 4.
		rootGroup.listener = this;
	}

	/**
	 * Setup the widgets and load in the puzzle graphics.
	 */
	private void buildScreen()
	{
		// Expects setupConstants to have run and board to be set, since it sizes buffers from the
		// constants and draws the board near the end. It starts the theme music first.
		playTheme();
		// display a background image
		try
		{
			// The full-screen background is optional; a load failure skips it.
			Image background = AppCanvas.createImage("sudoku_bg.png");
			Sprite backgroundSprite = new Sprite(new SpriteFrames(background));
			backgroundSprite.position[0] = MainCanvas.SCREEN_WIDTH / 2;
			backgroundSprite.position[1] = MainCanvas.SCREEN_HEIGHT / 2;
			addLayer(backgroundSprite, 0);
		} catch (Exception e){ }
		// load the image
		Image image = loadSheetImage();
		// set up the various sprites
		digitSprite = new SpriteFrames(image, 0, 0, TILE_SIZE, TILE_SIZE, 9);
		digitSprite.centerAnchor();
		enteredSprite = new SpriteFrames(image, 0, TILE_SIZE, TILE_SIZE, TILE_SIZE, 9);
		enteredSprite.centerAnchor();
		SpriteFrames footerSprite = new SpriteFrames(image, 9 * TILE_SIZE, TILE_SIZE, TILE_SIZE, TILE_SIZE, 1);
		// Pencil frames are half a tile square, except that gridSize 8 uses a height of 6.
		pencilSprite = new SpriteFrames(image, 0, TILE_SIZE * 2, TILE_SIZE / 2, BaseScreen.gridSize == 8 ? 6 : TILE_SIZE / 2, 9);
		pencilSprite.centerAnchor();
		toolSprite = new SpriteFrames(image, TILE_SIZE * 5, TILE_SIZE * 2, TILE_SIZE, TILE_SIZE, 3); // 0-2
		toolSprite.centerAnchor();
		blankSprite = new SpriteFrames(image, TILE_SIZE * 8, TILE_SIZE * 2, TILE_SIZE, TILE_SIZE, 1);
		gridTileSprite = new SpriteFrames(image, TILE_SIZE * 9, TILE_SIZE * 2, TILE_SIZE, TILE_SIZE, 1);
		try
		{
			largeTileSprite = new SpriteFrames(AppCanvas.createImage("sudoku_large_tile.png"));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// create root level group
		rootGroup = new SpriteGroup();
		// set up the various layers
		blankLayer = new Sprite(blankSprite);
		if (largeTileSprite != null)
		{
			largeTileLayer = new Sprite(largeTileSprite);
		} else
		{
			largeTileLayer = new Sprite(new SpriteFrames());
		}

		// create the grid layer
		gridLayer = new Sprite(gridTileSprite);
		// create the buffer image
		boardImage = AppCanvas.createBuffer(BOARD_SIZE, BOARD_SIZE, 0);
		boardGraphics = boardImage.getGraphics();
		// create the board image layer
		boardFrames = new SpriteFrames(boardImage);
		boardGroupLayer = new Sprite(width / 2, height / 2, boardFrames);
		// Leaves room for the soft keys (gridSize+1 high) and places the board a third of the way
		// down the free space. With height 320 and gridSize 18, BOARD_SIZE is 222 and y = (320 -
		// 19 - 222) / 3 = 26.
		boardGroupLayer.setY((height - (BaseScreen.gridSize + 1) - BOARD_SIZE) / 3);
		// add the board to the screen
		rootGroup.add(boardGroupLayer);
		// store the boards current pos
		boardOriginX = rootGroup.position[0];
		// set the sprite id
		rootGroup.attributes[2] = 1;
		// Id 1 on these sprites is the one onSpriteEvent handles. boardOriginX, stored above, is
		// where it restores rootGroup after a shake.
		boardGroupLayer.attributes[2] = 1;
		// store the current listener
		boardGroupLayer.listener = this;
		// Two filled rectangles sit behind the board. The frame-coloured one is 2 pixels larger on
		// each side and the fill-coloured one 1 pixel larger, leaving a 1-pixel frame line
		// visible.
		int[] rect = boardGroupLayer.getBounds();
		// create the border object sprites
		RectShape border = new RectShape(rect[0] - 2, rect[1] - 2, rect[2] + 4, rect[3] + 4);
		border.filled = true;
		// define the border color
		border.setColor(frameColors);
		// add the border and backdrop rectangle
		addLayer(new Sprite(new SpriteFrames(border)), 1);
		// move in one
		border = new RectShape(rect[0] - 1, rect[1] - 1, rect[2] + 2, rect[3] + 2);
		border.filled = true;
		border.setColor(fillColors);
		addLayer(new Sprite(new SpriteFrames(border)), 2);
		// fill the grid layer
		int startx = 0, starty = 0;
		// draw out the grid
		for (int y = starty; y < BOARD_SIZE; y += CELL_SIZE)
		{
			// Stamps the mark tile every CELL_SIZE across the full buffer, gaps included.
			for (int x = startx; x < BOARD_SIZE; x += CELL_SIZE)
			{
				gridLayer.setX(x);
				gridLayer.setY(y);
				gridLayer.paint(0, 0, boardGraphics);
			}
		}
		// create a backup copy graphics
		Image blockImage = AppCanvas.createBuffer(MINIBOARD_SIZE, MINIBOARD_SIZE, 0);
		// One 3x3 block is composed once in its own buffer: the large tile centred, then blank
		// cells every CELL_SIZE+HGAP. It is then copied to all nine block positions.
		Graphics blockGraphics = blockImage.getGraphics();
		// offset to center in block
		int tileOffset = (MINIBOARD_SIZE - largeTileLayer.getBounds()[2]) / 2;
		// tileOffset centres the large tile in a block; the same offset serves both axes.
		largeTileLayer.setX(tileOffset);
		largeTileLayer.setY(tileOffset);
		largeTileLayer.paint(0, 0, blockGraphics);
		// set the initial offsets
		startx = starty = 0;
		// create a miniboard
		for (int y = starty; y < MINIBOARD_SIZE; y += (CELL_SIZE + HGAP))
		{
			for (int x = startx; x < MINIBOARD_SIZE; x += (CELL_SIZE + HGAP))
			{
				// add the tile
				drawTile(blockGraphics, x, y);
			}
		}
		// now place these smaller grids in
		startx = starty = VGAP;
		// Block origins step by MINIBOARD_SIZE+VGAP from VGAP, the same positions cellOrigin
		// computes.
		for (int y = starty; y < BOARD_SIZE; y += MINIBOARD_SIZE + VGAP)
		{
			for (int x = startx; x < BOARD_SIZE; x += MINIBOARD_SIZE + VGAP)
			{
				// Each block gets the large tile beneath it, then the composed block image
				// anchored top-left (Graphics.TOP | Graphics.LEFT).
				largeTileLayer.setX(x + tileOffset);
				largeTileLayer.setY(y + tileOffset);
				largeTileLayer.paint(0, 0, boardGraphics);
				// draw in cell
				boardGraphics.drawImage(blockImage, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
		// add the number characters
		redrawBoard();
		// setup the cursor images
		cursorPos[0] = 5;
		cursorPos[1] = 5;
		// The cursor shares toolSprite's frames, so it shows the current tool.
		cursorLayer = new Sprite(toolSprite);
		rootGroup.add(cursorLayer);
		updateCursor();
		// show scene
		addSprite(rootGroup);
		// create the sprite for the items
		SpriteGroup sprite;
		SpriteFrames softKeyFrames = new SpriteFrames();
		// Both soft keys are as wide as M_SUDOKU_MAX_MENU and gridSize+1 high (gridSize+3 for 24).
		// With gridSize 18 they are 19 pixels high.
		sprite = makeButton(buttonColors, // colors
				stringWidth(super.canvas.getProperty("M_SUDOKU_MAX_MENU")), // width
				BaseScreen.gridSize + ((BaseScreen.gridSize == 24) ? 3 : 1) // height
		);
		// store
		this.penMenu = sprite;
		sprite = makeButton(buttonColors, // colors
				stringWidth(super.canvas.getProperty("M_SUDOKU_MAX_MENU")), // width
				BaseScreen.gridSize + ((BaseScreen.gridSize == 24) ? 3 : 1) // height
		);
		// store
		this.menuBar = sprite;
		// add the left menu item
		this.penMenu.setBottom(height);
		this.menuBar.setBottom(height);
		this.penMenu.setX(0);
		penMenu.attributes[2] = 20;
		// Both soft keys get this same frames object. Its bounds reach 2*gridSize above the top
		// and are 4*gridSize high.
		softKeyFrames.setBounds(new int[] {
			0, 0 - (BaseScreen.gridSize << 1), this.penMenu.getBounds()[2], BaseScreen.gridSize << 2
		});
		this.penMenu.setFrames(softKeyFrames);
		this.penMenu.listener = this;
		// add the right menu item
		this.menuBar.setRight(width);
		menuBar.attributes[2] = 21;
		this.menuBar.listener = this;
		this.menuBar.setFrames(softKeyFrames);
		// add the menu items
		addSprite(this.penMenu);
		addSprite(this.menuBar);
		// set the labels accordingly
		setButtonLabel(penMenu, super.canvas.getProperty("M_SUDOKU_PEN"));
		setButtonLabel(menuBar, super.canvas.getProperty("M_SUDOKU_MENU"));
		try
		{
			// show the host panel
			Image panelImage = AppCanvas.createImage("host_1_right.png");
			hostPanel = new HostPanel(panelImage);
			hostPanel.setBottom(MainCanvas.SCREEN_HEIGHT);
			// The host panel sits to the right of the pen button, on the bottom edge.
			hostPanel.setX(penMenu.getRight());
			addSprite(hostPanel);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		// create the action menu
		sprite = new SpriteGroup();
		actionItems = new SpriteGroup[menuLabels.length];
		// Action items are half a grid wider than the soft keys and carry ids from 22 upward. Each
		// one is stacked at the previous item's bottom.
		for (int i = 0; i < menuLabels.length; i++)
		{
			// add in the empty menu tiles
			actionItems[i] = makeButton(buttonColors, // colors
					stringWidth(canvas.getProperty("M_SUDOKU_MAX_MENU")) + (BaseScreen.gridSize / 2), // width
					BaseScreen.gridSize + (BaseScreen.gridSize == 24 ? 3 : 1) // height
			);
			// set the sprite id
			actionItems[i].attributes[2] = (short) (22 + i);
			actionItems[i].listener = this;
			if (i > 0)
			{
				actionItems[i].setY(actionItems[i - 1].getBottom());
			}
			sprite.add(actionItems[i]);
		}
		// set the initial menu items values
		refreshMenu();
		// store the root menu
		actionMenu = sprite;
		// refreshMenu above only needs actionItems, so it can run before actionMenu is assigned.
		// The menu is anchored to the bottom-right corner and starts hidden.
		actionMenu.setBottom(height);
		actionMenu.setRight(width);
		addSprite(actionMenu);
		// hide the box
		actionMenu.hide();
		// A new game opens with the intro dialog (mode 51); a loaded game goes straight to play.
		if (!fromLoad)
		{
			mode = 51;
			showDialog((short) 51, (short) 16);
		} else
		{
			mode = 3;
		}
	}

	/**
	 * Refreshes the action menu items.
	 */
	private void refreshMenu()
	{
		// set the new menu labels
		for (int i = 0; i < menuLabels.length; i++)
		{
			// update the color
			if (i != selectedAction)
			{
				// The colour must be set before the label is redrawn, because setButtonLabel
				// paints its background from the group's colour.
				actionItems[i].setColor(buttonColors);
			} else
			{
				actionItems[selectedAction].setColor(buttonSelColors);
			}
			setButtonLabel(actionItems[i], menuLabels[i]);
		}
	}

	public final boolean handleBack()
	{
		// Back opens the quit confirmation (mode 6).
		showDialog((short) 6, (short) 16);
		return false;
	}

	private void closeMenu()
	{
		// Removes only the dialog held in dialogGroup, the one shown last. It then restores both
		// soft key labels, taking the pen label from the current tool frame.
		dialogGroup.remove();
		// reset the menu value
		setButtonLabel(menuBar, canvas.getProperty("M_SUDOKU_MENU"));
		menuBar.show();
		// set the correct menu item
		String item = null;
		switch(toolSprite.getFrame())
		{
			case 0:
				item = canvas.getProperty("M_SUDOKU_PEN");
			break;
			case 1:
				item = canvas.getProperty("M_SUDOKU_PENCIL");
			break;
			case 2:
				item = canvas.getProperty("M_SUDOKU_ERASER");
			break;
		}
		setButtonLabel(penMenu, item);
	}

	public final void onPause()
	{
	}

	public final void loadState(DataInputStream stream)
	{
	}

	public final boolean supportsSave()
	{
		return true;
	}

	/**
	 * Displays a modal dialog and switches to the mode of the same number.
	 * 
	 * @param nMessage
	 *            The ID of the message, also the new screen mode.
	 * @param nButton
	 *            The layout of the soft key buttons for this dialog.
	 */
	private void showDialog(short nMessage, short nButton)
	{
		// The message id doubles as the new mode, so after this call keyPressed handles the
		// dialog's keys. An id with no case leaves message null.
		String message = null;
		switch(nMessage)
		{
			case 5:
				message = super.canvas.getProperty("M_SUDOKU_DERASE");
			break;
			case 6:
				message = super.canvas.getProperty("M_SUDOKU_DQUIT");
			break;
			case 7:
				message = super.canvas.getProperty("M_SUDOKU_DRANDOM");
			break;
			case 8:
				message = super.canvas.getProperty("M_SUDOKU_DSOLVE");
			break;
			case 9:
				message = super.canvas.getProperty("M_SUDOKU_DCLEAR");
			break;
			case 10:
				message = super.canvas.getProperty("M_SUDOKU_CREATING");
			break;
			case 11:
				message = super.canvas.getProperty("M_SUDOKU_SOLVING");
			break;
			case 12:
				message = super.canvas.getProperty("M_SUDOKU_UNSOLVEABLE");
			break;
			case 13:
				message = super.canvas.getProperty("M_SUDOKU_SAVED");
			break;
			case 14:
				message = super.canvas.getProperty("M_SUDOKU_FAILED");
			break;
			case 15:
				message = super.canvas.getProperty("M_SUDOKU_DSAVE");
			break;
			case 19:
				message = super.canvas.getProperty("M_SUDOKU_SOLVED");
			break;
			case 51:
				message = super.canvas.getProperty("M_SUDOKU_INTRO");
			break;
			case 52:
				message = super.canvas.getProperty("M_SUDOKU_DHINT");
			break;
			case 53:
				message = super.canvas.getProperty("M_SUDOKU_HINT_FAILED");
			break;
		}
		dialogGroup = new SpriteGroup();
		dialogGroup.attributes[2] = nMessage;
		mode = nMessage;
		//set up the font
		TextBlock sprite;
		sprite = new TextBlock(textRenderer, textStyle, message, hintCounts);
		sprite.setColor(buttonColors);
		int[] bounds = null;
		bounds = sprite.getBounds();
		Image image = AppCanvas.createBuffer(bounds[2], bounds[3], 0);
		Graphics g = image.getGraphics();
		sprite.draw(g, bounds[2] / 2, bounds[3] / 2);
		Sprite backdrop = new Sprite(new SpriteFrames(sprite));
		// The backdrop is padded by half a grid on every side. It is a filled button-coloured box,
		// a frame-coloured outline of the same size, and a fill-coloured outline 1 pixel inside
		// it.
		RectShape drawRect = new RectShape(backdrop.getBounds()[0] - (BaseScreen.gridSize / 2), backdrop.getBounds()[1] - (BaseScreen.gridSize / 2), backdrop.getBounds()[2] + (BaseScreen.gridSize), backdrop.getBounds()[3] + BaseScreen.gridSize);
		drawRect.filled = true;
		drawRect.setColor(buttonColors);
		dialogGroup.add(new Sprite(new SpriteFrames(drawRect)));
		drawRect = new RectShape(backdrop.getBounds()[0] - (BaseScreen.gridSize / 2), backdrop.getBounds()[1] - (BaseScreen.gridSize / 2), backdrop.getBounds()[2] + (BaseScreen.gridSize), backdrop.getBounds()[3] + BaseScreen.gridSize);
		drawRect.filled = false;
		drawRect.setColor(frameColors);
		dialogGroup.add(new Sprite(new SpriteFrames(drawRect)));
		// leave a gap
		drawRect = new RectShape(backdrop.getBounds()[0] - (BaseScreen.gridSize / 2) + 1, backdrop.getBounds()[1] - (BaseScreen.gridSize / 2) + 1, backdrop.getBounds()[2] + (BaseScreen.gridSize) - 2, backdrop.getBounds()[3] + BaseScreen.gridSize - 2);
		drawRect.filled = false;
		drawRect.setColor(fillColors);
		dialogGroup.add(new Sprite(new SpriteFrames(drawRect)));
		dialogGroup.add(backdrop);
		// set the position
		dialogGroup.setX((width - dialogGroup.getBounds()[2]) / 2);
		// Centred horizontally and placed a third of the way down the free height.
		dialogGroup.setY((height - dialogGroup.getBounds()[3]) / 3);
		// display the message dialog
		addSprite(dialogGroup);
		// display the toolbar
		switch(nButton)
		{
			// Layout 16 puts No on the left and Yes on the right. Layouts 17 and 18 show only OK
			// or Cancel on the left and hide the right key; 18 also sets effect 24 on the text.
			case 16:
				setButtonLabel(penMenu, super.canvas.getProperty("M_SUDOKU_NO"));
				setButtonLabel(menuBar, super.canvas.getProperty("M_SUDOKU_YES"));
			break;
			case 17:
				setButtonLabel(penMenu, super.canvas.getProperty("M_SUDOKU_OK"));
				menuBar.hide();
			break;
			case 18:
				backdrop.setEffect(24);
				setButtonLabel(penMenu, super.canvas.getProperty("M_SUDOKU_CANCEL"));
				menuBar.hide();
			break;
			default:
				return;
		}
	}

	private static TextStyle textStyle;
	private static BitmapFont textRenderer;
	private static int[] hintCounts;
	
	public final void onResume()
	{
	}

	/**
	 * The group's userData is an overlay sprite, and that sprite's own userData is its image
	 * buffer; setButtonLabel relies on this chain to repaint the label. The outer rectangle uses
	 * the frame colour and the inner one, 1 pixel in, the fill colour.
	 */
	private SpriteGroup makeButton(int[] color, int width, int height)
	{
		// create the group
		SpriteGroup group = new SpriteGroup(0, 0, //x,y, 
				width + 2, height + 2);
		// set the color
		group.setColor(color);
		// create the frame and backdrop rectangle
		RectShape border = new RectShape(0, 0, width + 1, height + 1);
		border.filled = false;
		border.setColor(frameColors);
		RectShape innerBorder = new RectShape(1, 1, width - 1, height - 1);
		innerBorder.filled = false;
		innerBorder.setColor(fillColors);
		Image imageBuffer = AppCanvas.createBuffer(width, height, 0);
		Sprite imageOverlay = new Sprite(new SpriteFrames(imageBuffer));
		imageOverlay.userData = imageBuffer;
		group.userData = imageOverlay;
		group.add(imageOverlay);
		group.add(new Sprite(new SpriteFrames(innerBorder)));
		group.add(new Sprite(new SpriteFrames(border)));
		// A placeholder label, so the overlay has frames before its real label is set.
		setButtonLabel(group, "xxxx");
		return group;
	}

	// grid line colors
	private static int[] gridLineColors = new int[] {
		20, 15, 10
	};

	/**
	 * Repaints the button's buffer: a solid fill in the group colour, every odd row darkened by
	 * gridLineColors, then the text centred and nudged 2 pixels down for grid sizes 24 and 36. The
	 * overlay is then rebuilt and recentred. Only groups from makeButton work, and textRenderer
	 * and textStyle must already be set.
	 */
	private static void setButtonLabel(SpriteGroup group, String str)
	{
		Sprite imgLayer = (Sprite) group.userData;
		Image labelImage = (Image) imgLayer.userData;
		char[] chars = new char[str.length()];
		str.getChars(0, chars.length, chars, 0);
		// the label uses the button color
		int[] color = group.getColor();
		TextBlock tempText;
		new TextStyle(-1, 3, 42, MainCanvas.SCREEN_WIDTH);
		
		tempText = new TextBlock(textRenderer, textStyle, str, null);
		tempText.setColor(color);
		// draw in the background color
		Graphics labelGraphics = labelImage.getGraphics();
		labelGraphics.setColor(color[0], color[1], color[2]);
		labelGraphics.fillRect(0, 0, labelImage.getWidth(), labelImage.getHeight());
		// draw in the grid lines
		int[] gridCol = AppCanvas.darken(color, gridLineColors);
		labelGraphics.setColor(gridCol[0], gridCol[1], gridCol[2]);
		// Rows 1, 3, 5 and so on get the darker line, so a 19-pixel-high label has 9 lines.
		for (int i = 1; i < labelImage.getHeight(); i += 2)
		{
			labelGraphics.drawLine(0, i, labelImage.getWidth(), i);
		}
		int tx = labelImage.getWidth() / 2;
		int ty = labelImage.getHeight() / 2;
		if (BaseScreen.gridSize == 24)
		{
			ty += 2;
		} else if (BaseScreen.gridSize == 36)
		{
			ty += 2;
		}
		tempText.draw(labelGraphics, tx, ty);
		ImageFrame labelFrame = new ImageFrame(labelImage);
		imgLayer.setFrames(new SpriteFrames(labelFrame));
		// set field coordinates
		imgLayer.setY((group.getBounds()[3] - imgLayer.getBounds()[3]) / 2);
		imgLayer.setX((group.getBounds()[2] - imgLayer.getBounds()[2]) / 2);
	}

	/**
	 * Generates boards until a usable one is found.
	 * 
	 * @return The new game board, or <code>null</code> if generation failed.
	 */
	private int[][][] requestBoard()
	{
		// Retries generateCandidate until an attempt succeeds. Cancelling the creating notice, which
		// clears solvable, or an exception ends the loop with null, which makes generateBoard keep
		// the old board.
		int[][][] result = null;
		try
		{
			while ((result = generateCandidate()) == null && solvable)
			{
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		return result;
	}

	/**
	 * Solves a random board and keeps a random set of its cells as the given
	 * digits.
	 * 
	 * @return the new board, or <code>null</code> if this attempt failed
	 */
	private final int[][][] generateCandidate()
	{
		// set up the board structure
		int[][][] cells = new int[9][9][1];
		// fill in candidates
		try
		{
			/* 填充候选数字; */
			fillCandidates(cells);
			/* 优化问题解决顺序; */
			int[][] order = orderCells(cells);
			/* 开始解决问题; */
			if (!solveCells(order, cells))
			{
				// Fails when backtracking runs out. Every cell starts empty with a length-9 list,
				// so orderCells keeps the order it scans them in.
				return null;
			}
		} catch (Exception e)
		{
			// An exception while solving is printed and generation continues. isComplete below
			// rejects any board left incomplete.
			e.printStackTrace();
		}
		// the number of given digits
		int add = 25 + AppCanvas.random(5);
		// The given count is 25 plus AppCanvas.random(5). Cells are picked at random and
		// already-marked ones are skipped, so that many distinct cells get 0x200.
		int cellsFilled = 0;
		while(cellsFilled < add)
		{
			int row = AppCanvas.random(9);
			int col = AppCanvas.random(9);
			if ((cells[row][col][0] & 0x200) <= 0)
			{
				cells[row][col][0] |= 0x200;
				cellsFilled++;
			}
		}
		for (int i = 0; i < 9; i++)
		{
			for (int j = 0; j < 9; j++)
			{
				if ((cells[i][j][0] & 0x200) <= 0)
				{
					cells[i][j][0] |= 0x400;
				}
			}
		}
		// make sure the solved board is complete
		if (!isComplete(cells))
		{
			// Only the low four bits are summed, so the flags do not affect this check.
			return null;
		}
		// clear all cells that are not given
		for (int i = 0; i < 9; i++)
		{
			// Non-given cells become fresh four-element arrays. Given cells keep their solver
			// arrays, with the digit and its flags in element 0.
			for (int j = 0; j < 9; j++)
			{
				if ((cells[i][j][0] & 0x200) <= 0)
				{
					cells[i][j] = new int[4];
				}
			}
		}
		return cells;
	}

	/**
	 * Fills in the candidates of the given board
	 * 
	 * @param cells the board data
	 */
	private final void fillCandidates(int[][][] cells)
	{
		/* 遍历每一个cell; */
		for(int i = 0; i < 9; i++)
		{
			for(int j = 0; j < 9; j++)
			{
				/* 如果这个cell没有值; */
				if(!hasValue(cells, i, j))
				{
					// Cells with a given or entered digit keep their arrays. The others get a
					// shuffled candidate array whose element 0 is the first choice, or null when
					// nothing fits.
					cells[i][j] = pickCandidates(cells, i, j);
				}
			}
		}
	}

	/**
	 * Attempts to fill the board with candidate digits.
	 * 
	 * @return <b>true</b> if the board was filled successfully and <b>false</b> otherwise
	 */
	private final boolean solveCells(int[][] order, int[][][] cells)
	{
		// Depth-first search over order: element 0 of a cell's array is its current choice, and
		// 0x800 marks it assigned. When a cell has no candidate, the search backs up to the
		// nearest earlier unfixed cell with another choice and tries it. Returns false when
		// backing up passes the first cell or solvable turns false.
		int count = 0;
		int i = 0;
		// Skips leading cells that hold a given or entered digit. The first empty cell keeps its
		// first candidate and is marked assigned.
		while(hasValue(cells, order[i][0], order[i][1]))
		{
			i++;
		}
		// assigned a new cell
		cells[order[i][0]][order[i][1]][0] |= 0x800;
		i++;
		while(i < 81 && solvable)
		{
			int[] cellPos = order[i];
			if (!hasValue(cells, cellPos[0], cellPos[1]))
			{
				// check for possibilities
				int[] candidates = null;
				// Candidates are recomputed against the cells assigned so far, replacing the list
				// fillCandidates gave.
				if ((candidates = pickCandidates(cells, cellPos[0], cellPos[1])) == null)
				{
					// step back to a cell with other choices
					while(true)
					{
						if (!hasValue(cells, cellPos[0], cellPos[1]))
						{
							// Each cell backed over keeps only its digit bits, so isAssigned stops
							// counting it. Given and entered cells are left alone.
							cells[cellPos[0]][cellPos[1]][0] &= 0x0F;
						}
						i--;
						if (i > -1)
						{
							cellPos = order[i];
						}
						// Stops at the first earlier cell that is not fixed and still has another
						// choice, or at -1 when none is left.
						if (i == -1 || cells[cellPos[0]][cellPos[1]].length > 1 && !hasValue(cells, cellPos[0], cellPos[1]))
						{
							break;
						}
					}
					// check for complete failure
					if (i == -1)
					{
						return false;
					} else
					{
						// remove the chosen digit
						cells[cellPos[0]][cellPos[1]] = removeValue(cells[cellPos[0]][cellPos[1]], cells[cellPos[0]][cellPos[1]][0]);
						// removeValue dropped element 0, the flagged current choice, so the next
						// candidate moves into element 0 and is marked here. The list [5|0x800, 2,
						// 8] becomes [2|0x800, 8], and the search resumes from the following cell.
						cells[cellPos[0]][cellPos[1]][0] |= 0x800;
					}
				} else
				{
					// valid candidate found
					cells[cellPos[0]][cellPos[1]] = candidates;
					cells[cellPos[0]][cellPos[1]][0] |= 0x800;
				}
			}
			i++;
			count++;
			// Refreshes the canvas on steps that are multiples of 250 or 260, so the screen keeps
			// updating during a long search.
			if (count % 250 == 0 || count % 260 == 0)
			{
				((AppCanvas) super.canvas).refresh();
			}
		}
		if (!solvable)
		{
			return false;
		}
		return true;
	}

	/**
	 * Orders the cells by ascending number of candidates.
	 * 
	 * @param cells the board being checked
	 */
	private int[][] orderCells(int[][][] cells)
	{
		// Builds the order by insertion: each cell goes after every placed cell whose array is no
		// longer than its own, so equal lengths keep scan order and 2 candidates come before 5.
		// Entries hold the first index in [0], which varies fastest during the scan.
		int[][] newPos = new int[0][];
		for(int y = 0; y < 9; y++)
		{
			for(int x = 0; x < 9; x++)
			{
				int[] cell2Place = new int[2];
				cell2Place[0] = x;
				cell2Place[1] = y;
				int[][] oldPos = newPos;
				int newPosIndex = 0;
				int cellSize = 0;
				cellSize = cells[cell2Place[0]][cell2Place[1]].length;
				while(oldPos.length != 0 && newPosIndex != oldPos.length && cells[oldPos[newPosIndex][0]][oldPos[newPosIndex][1]].length <= cellSize)
				{
					newPosIndex++;
				}
				// A new array one longer is built for every insertion, copying the entries before
				// and after the insertion point.
				newPos = new int[oldPos.length + 1][];
				System.arraycopy(oldPos, 0, newPos, 0, newPosIndex);
				newPos[newPosIndex] = cell2Place;
				System.arraycopy(oldPos, newPosIndex, newPos, newPosIndex + 1, oldPos.length - newPosIndex);
			}
		}
		return newPos;
	}

	/**
	 * Checks for a valid completed board.
	 * 
	 * @return <b>true</b> if the generated board is complete and <b>false</b> otherwise
	 */
	private static boolean isComplete(int[][][] cells)
	{
		// Requires every column, row and 3x3 block to sum to 45, the sum of 1 to 9, using only the
		// digit bits of element 0. An empty cell adds 0, so any gap fails.
		int sum = 0;
		// check each column
		for (int i = 0; i < 9; i++)
		{
			sum = 0;
			for (int j = 0; j < 9; j++)
			{
				sum += (cells[j][i][0] & 0x0F);
			}
			if (sum != 45)
			{
				return false;
			}
		}
		// check each row
		for (int i = 0; i < 9; i++)
		{
			sum = 0;
			for (int j = 0; j < 9; j++)
			{
				sum += (cells[i][j][0] & 0x0F);
			}
			if (sum != 45)
			{
				return false;
			}
		}
		// now check each block
		for (int block = 0; block < 9; block += 3)
		{
			// block and left step by 3 over the first and second indices, giving the nine block
			// corners.
			for (int left = 0; left < 9; left += 3)
			{
				sum = 0;
				for (int j = block; j < block + 3; j++)
				{
					for (int k = left; k < left + 3; k++)
					{
						sum += (cells[j][k][0] & 0x0F);
					}
				}
				if (sum != 45)
				{ 
					return false;
				}
			}
		}
		// if that all passed then its solved
		return true;
	}

	/**
	 * Checks to see if the given position holds a given or entered digit.
	 */
	private static boolean hasValue(int[][][] cells, int i, int j)
	{
		// Only given (0x200) or entered (0x400) digits count. Pencil marks and solver digits that
		// carry only 0x800 do not.
		if (((cells[i][j][0] & 0x200) > 0) || ((cells[i][j][0] & 0x400) > 0))
		{
			return true;
		}
		return false;
	}

	private final boolean isAssigned(int[][][] cells, int row, int col)
	{
		// Also counts 0x800, so during solving a cell's current choice blocks that digit for its
		// neighbours.
		if (hasValue(cells, row, col) || ((cells[row][col][0] & 0x800) > 0))
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns the possible list of values for the cell to hold
	 * 
	 * @param cells the board
	 * @param row first index of the cell
	 * @param col second index of the cell
	 * @return the shuffled candidates, or <code>null</code> if there are none
	 */
	private int[] pickCandidates(int[][][] cells, int row, int col)
	{
		// generate the inital candidate array
		int[] candidates = new int[] {
			1, 2, 3, 4, 5, 6, 7, 8, 9
		};
		// jumble so our choice is always a new one
		for (int i = 0; i < 9; i++)
		{
			// Swaps each position with a random one, so the list comes back in random order and
			// the solver's first choice varies between runs.
			int swapIndex = AppCanvas.random(9);
			int temp = candidates[swapIndex];
			candidates[swapIndex] = candidates[i];
			candidates[i] = temp;
		}
		// if we have none left then return as an invalid cell
		for (int i = 0; i < 9; i++)
		{
			// skip our own position and unassigned cells
			if (i != col && cells[row][i] != null && isAssigned(cells, row, i))
			{
				// remove this candidate if in use
				candidates = removeValue(candidates, cells[row][i][0] & 0x0F);
				// check for failure
				if (candidates.length == 0)
				{
					return null;
				}
			}
		}
		// As in the scan above, null cells (already without candidates) and unassigned cells are
		// skipped. An empty list at any point returns null.
		for (int i = 0; i < 9; i++)
		{
			// skip our own position and unassigned cells
			if (i != row && cells[i][col] != null && isAssigned(cells, i, col))
			{
				// remove this candidate if in use
				candidates = removeValue(candidates, cells[i][col][0] & 0x0F);
				// check for failure
				if (candidates.length == 0)
				{
					return null;
				}
			}
		}
		// now check the block
		int rowBlock = (row / 3) * 3;
		// Block corner: row 5 gives 3, and col 8 gives 6.
		int colBlock = (col / 3) * 3;

		for (int i = 0; i < 3; i++)
		{
			for (int j = 0; j < 3; j++)
			{
				if ((rowBlock + i != row || colBlock + j != col) // skip unassigned cells
													&& cells[rowBlock + i][colBlock + j] != null && isAssigned(cells, rowBlock + i, colBlock + j))
				{// remove this candidate if in use
					candidates = removeValue(candidates, cells[rowBlock + i][colBlock + j][0] & 0x0F);
					// check for failure
					if (candidates.length == 0)
					{
						return null;
					}
				}
			}
		}
		return candidates;
	}

	/**
	 * Generates a smaller array with the given value removed.
	 * 
	 * @param arr the array to modify
	 * @param value the value to be removed
	 * @return the modified array
	 */
	private static int[] removeValue(int[] arr, int value)
	{
		// Only the first equal element is removed, and the same array comes back when value is
		// absent. Removing 7 from [3, 7, 9] gives [3, 9].
		int[] newArr = null;
		for (int i = 0; i < arr.length; i++)
		{
			// get the index in the array of the given candidate
			// AND remove that candidate
			if (arr[i] == value)
			{
				// reset the size of the array
				newArr = new int[arr.length - 1];
				// copy the first section
				System.arraycopy(arr, 0, newArr, 0, i);
				// copy up to the next step
				System.arraycopy(arr, i + 1, newArr, i, newArr.length - i);
				break;
			}
		}
		if (newArr != null)
		{
			return newArr;
		}
		return arr;
	}

	/**
	 * Updates cursor position.
	 */
	private void updateCursor()
	{
		// get tile position out of matrix
		int[] tilePos = cellOrigin(cursorPos[0], cursorPos[1]);
		// update cursor drawing position
		cursorLayer.setX(tilePos[0] + boardGroupLayer.getBounds()[0]);
		// Sets the cursor's y a quarter cell up from the cell's bottom edge, in screen
		// coordinates. With CELL_SIZE 40 that is 30 pixels below the cell's top, plus the board
		// layer's top.
		cursorLayer.setY(tilePos[1] + CELL_SIZE - (CELL_SIZE / 4) + boardGroupLayer.getBounds()[1]);
	}

	/**
	 * Returns the position of the given cell on the board image.
	 * 
	 * @param cellX the x cell index
	 * @param cellY the y cell index
	 * @return correct position as an array containing x,y position data
	 */
	private int[] cellOrigin(int cellX, int cellY)
	{
		// Returns the shared scratchPos array, so a caller must read it before the next call. Each
		// axis is VGAP, plus a block step of MINIBOARD_SIZE+VGAP, plus a cell step of
		// CELL_SIZE+HGAP. With gridSize 36, index 4 gives 12 + 144 + 46 = 202.
		scratchPos[0] = cellX;
		scratchPos[1] = cellY;
		// adjust the real positions
		for (int i = 0; i < 2; i++)
		{
			int pos = scratchPos[i];
			// block group distance
			int blockTile = (pos / 3) * (MINIBOARD_SIZE + VGAP);
			// offset to start board
			scratchPos[i] = VGAP;
			// offset count for mini blocks
			scratchPos[i] += blockTile;
			// offset position within mini block
			scratchPos[i] += ((pos % 3) * (CELL_SIZE + HGAP));
		}
		return scratchPos;
	}

	/**
	 * Redraws the board.
	 */
	private void redrawBoard()
	{
		// traverse the table for values to place
		for (int i = 0; i < 9; i++)
		{
			// Normalizes every cell to four elements, since the solver and generator leave null or
			// other-length arrays and later code indexes slots 0 to 3. A shorter array keeps only
			// element 0.
			for (int j = 0; j < 9; j++)
			{
				// check for empty array
				if (board[i][j] == null)
				{
					// resize
					board[i][j] = new int[4];
				} else
				if (board[i][j].length < 4)
				{
					// reformat
					int[] nextEntry = new int[4];
					nextEntry[0] = board[i][j][0];
					board[i][j] = nextEntry;
				}
				// add the sprite for the number
				drawCell(i, j);
			}
		}
	}

	/**
	 * Draws the designated cell.
	 * 
	 * @param row the first index of the cell
	 * @param column the second index of the cell
	 */
	private void drawCell(int row, int column)
	{
		// Clears the cell with the blank tile, then draws one kind of content, checking in this
		// order: given digit, entered digit, pencil marks.
		int[] coords = cellOrigin(row, column);
		// reset to blank
		drawTile(boardGraphics, coords[0], coords[1]);
		int cellVal = board[row][column][0];
		if ((cellVal & 0x200) > 0)
		{
			// get the correct number
			digitSprite.setFrame((cellVal & 0x0f) - 1);
			digitSprite.draw(boardGraphics, coords[0] + (CELL_SIZE / 2), coords[1] + (CELL_SIZE / 2));
		} else if ((cellVal & 0x400) > 0)
		{
			enteredSprite.setFrame((cellVal & 0x0f) - 1);
			enteredSprite.draw(boardGraphics, coords[0] + (CELL_SIZE / 2), coords[1] + (CELL_SIZE / 2));
		} else if ((cellVal & 0x800) > 0)
		{
			// check for pencil sprites
			for (int i = 0; i < 4; i++)
			{
				// Marks fill a 2x2 grid: slot i sits in column i%2 and row i/2, centred in a half
				// cell. With CELL_SIZE 40, slot 3 lands 30, 30 from the cell origin. Drawing stops
				// at the first unmarked slot, and gridSize 8 shifts the first row down 1 pixel and
				// the second row 2.
				if ((board[row][column][i] & 0x800) > 0)
				{
					int val = board[row][column][i] & 0x0f;
					pencilSprite.setFrame(val - 1);
					if (BaseScreen.gridSize == 8)
					{
						pencilSprite.draw(boardGraphics, //graphic to use
								coords[0] + (i % 2) * CELL_SIZE / 2 + CELL_SIZE / 2 / 2, // xpos
								coords[1] + (i / 2) * CELL_SIZE / 2 + CELL_SIZE / 2 / 2 + (i / 2) + 1 // ypos
						);
					} else
					{
						pencilSprite.draw(boardGraphics, //graphic to use
								coords[0] + (i % 2) * CELL_SIZE / 2 + CELL_SIZE / 2 / 2, // xpos
								coords[1] + (i / 2) * CELL_SIZE / 2 + CELL_SIZE / 2 / 2 // ypos
						);
					}
				} else
				{
					break;
				}
			}
		}
	}
	
	private final void drawTile(Graphics g, int x, int y)
	{
		// Stamps the blank tile at x, y, covering whatever was drawn there before.
		blankLayer.setX(x);
		blankLayer.setY(y);
		blankLayer.paint(0, 0, g);
	}

	/**
	 * Calls the base tick at most once per interval.
	 */
	public final void tick()
	{
		// Passes the call on to BaseScreen.tick only when tickInterval has passed since the last
		// call it let through.
		if (System.currentTimeMillis() - lastTick < tickInterval)
		{
			return;
		}
		super.tick();
		lastTick = System.currentTimeMillis();
	}

	public final void newGame()
	{
		// A fresh empty board is set before buildScreen draws it; because fromLoad is false,
		// buildScreen then opens the intro dialog.
		fromLoad = false;
		board = new int[9][9][4];
		tick();
		buildScreen();
	}

	public final void loadTheme()
	{
		themeId = super.canvas.loadTrack("theme");
	}

	public final void releaseResources()
	{
		// Clearing the static sheetImage makes loadSheetImage reload the sheet on the next build.
		super.flush();
		// release all the images
		sheetImage = null;
		boardImage = null;
		boardGraphics = null;
		boardFrames.clear();
	}

	private void readBoard() throws IOException
	{
		// Reads 324 shorts in the order saveBoard writes them, first index outermost and slot
		// innermost. board must already hold four-element cells.
		DataInputStream input = super.canvas.openSaveData();
		// load the board data
		for (int i = 0; i < 9; i++)
		{
			for (int j = 0; j < 9; j++)
			{
				for (int k = 0; k < 4; k++)
				{
					board[i][j][k] = input.readShort();
				}
			}
		}
	}

	/**
	 * Writes 9*9*4 = 324 shorts, or 648 bytes. The flags and digit together stay below 0x1000, so
	 * the short cast keeps them. The outcome is reported with the saved (13) or failed (14)
	 * dialog.
	 */
	private void saveBoard()
	{
		// Creates an output stream that has no destination attached to it
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Wraps the existing stream, converting from byte oriented to a
		// comfortable primitive type oriented
		DataOutputStream dos = new DataOutputStream(baos);
		// Save out the board
		for (int i = 0; i < 9; i++)
		{
			for (int j = 0; j < 9; j++)
			{
				for (int k = 0; k < 4; k++)
				{
					try
					{
						dos.writeShort((short) board[i][j][k]);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		try
		{
			super.canvas.saveData(baos.toByteArray());
			showDialog((short) 13, (short) 17);
		} catch (Exception e)
		{
			showDialog((short) 14, (short) 17);
		}
		try
		{
			baos.close();
		} catch (Exception e)
		{
		}
	}

	/**
	 * The board gets four-element cells before readBoard fills them. A read failure throws before
	 * buildScreen runs.
	 */
	public final void restoreGame() throws IOException
	{
		// set up the board structure
		board = new int[9][9][4];
		// take note of the load state
		fromLoad = true;
		readBoard();
		tick();
		buildScreen();
	}

	/**
	 * Restores the board once its shake animation has finished.
	 */
	public final void onSpriteEvent(Sprite sprite, int event)
	{
		// Only id 1, set on rootGroup and the board layer, is handled: the shake is removed, the
		// group goes back to boardOriginX and play mode returns.
		switch(sprite.attributes[2])
		{
			case 1:
				// reset to old position
				rootGroup.setAnimation(null);
				rootGroup.position[0] = boardOriginX;
				mode = 3;
			break;
		}
	}

	/**
	 * Calculates the width (in pixels) of the specified <code>String</code> as rendered with <code>textStyle</code>.
	 * 
	 * @param string The <code>String</code> for which you wish to calculate the width, in pixels.
	 * @return The width in pixels of the specified <code>String</code>.
	 */
	private static int stringWidth(String string)
	{
		// Depends on textRenderer and textStyle set by setupConstants.
		return textRenderer.stringWidth(string, textStyle);
	}
}
