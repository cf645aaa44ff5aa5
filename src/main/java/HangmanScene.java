/*
 * Runs one hangman game on a BaseScreen: an on-screen alphabet grid and a hidden word row are
 * built, the player moves a cursor with direction keys and presses fire to guess. Reveals, growth
 * of the figure, bonus, life loss and game over then follow as numbered actions that onAction
 * handles one after another. All progress lives in state_data (score, lives, level, word, found,
 * letterFree); saveState writes it after each guess and restoreGame reads it back. Background,
 * figure and word row are painted into an off-screen image shown by a full-screen layer. newGame
 * and restoreGame run initGraphics before any step that uses the buffer, font, alphabet or cursor.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HangmanScene extends BaseScreen{
	
	/**
	 * Track handle set by loadTheme; updateMusic plays it and onPauseChanged stops it.
	 */
	private static int themeId = -1;

	public HangmanScene(Platform platform){
		super(platform);
	}
	
	/**
	 * Points per letter, indexed by the guessed letter minus 'a'; keyPressed adds them once per
	 * occurrence in the word, so guessing 'e' (index 4, 10 points) in a word with two e's adds 20.
	 */
	private static int[] letterScores = new int[]{	10, 30, 30, 20, 10, 
												40, 20, 40, 10,  8,
												50, 10, 30, 10, 10,
												30, 100, 10, 10, 10,
												10, 40, 40,  8, 40,
												100};
	
	/**
	 * Sheet positions and spacing, fixed once per BaseScreen.unit by the static block below;
	 * initGraphics cuts the cursor frame, shadow strip and button tiles out of "hangman.png" with
	 * them.
	 */
	private static int originX, 
					   originY, 
					   figureWidth,
					   figureHeight,
					   buttonX,
					   buttonY,
					   buttonWidth,
					   buttonHeight,
					   spriteOffsetX,
					   spriteOffsetY,
					   spriteWidth,
					   spriteHeight,
					   letterGap,
					   rowGap,
					   margin;
	
	static{
		// Any unit not listed takes the default branch. In each branch the button tile sits right
		// of the cursor frame (buttonX = figureWidth) and the shadow strip sits just below it
		// (spriteOffsetY = figureHeight). Spacing uses integer division of unit, e.g. unit 12
		// gives letterGap 3, rowGap 4 and margin 12.
		switch(BaseScreen.unit){
		case 8:
			originX  = 0;
			originY  = 0;
			figureWidth = 0x000000010;
			figureHeight = 0x000000010;
			buttonX = figureWidth;
			buttonY = 0;
			buttonWidth = BaseScreen.unit;
			buttonHeight = BaseScreen.unit;
			letterGap = BaseScreen.unit / 4;
			rowGap = BaseScreen.unit / 3;
			margin = BaseScreen.unit;
			spriteOffsetX = 0;
			spriteOffsetY = figureHeight;
			spriteWidth = figureWidth;
			spriteHeight = 4;

			break;
			
		case 12:
			originX  = 0;
			originY  = 0;
			figureWidth = 0x000000016;
			figureHeight = 0x000000015;
			buttonX = figureWidth;
			buttonY = 0;
			buttonWidth = BaseScreen.unit;
			buttonHeight = BaseScreen.unit;
			letterGap = BaseScreen.unit / 4;
			rowGap = BaseScreen.unit / 3;
			margin = BaseScreen.unit;
			spriteOffsetX = 0;
			spriteOffsetY = figureHeight;
			spriteWidth = figureWidth;
			spriteHeight = 3;
			break;
			
		case 18:
			originX  = 0;
			originY  = 0;
			figureWidth = 0x000000020;
			figureHeight = 0x000000020;
			buttonX = figureWidth;
			buttonY = 0;
			buttonWidth = BaseScreen.unit;
			buttonHeight = BaseScreen.unit;
			letterGap = BaseScreen.unit / 4;
			rowGap = BaseScreen.unit / 3;
			margin = BaseScreen.unit;
			spriteOffsetX = 0;
			spriteOffsetY = figureHeight;
			spriteWidth = figureWidth;
			spriteHeight = 4;
			break;
			
		case 24:
			originX  = 0;
			originY  = 0;
			figureWidth = 0x00000002C;
			figureHeight = 0x00000002B;
			buttonX = figureWidth;
			buttonY = 0;
			buttonWidth = BaseScreen.unit;
			buttonHeight = BaseScreen.unit;
			letterGap = BaseScreen.unit / 4;
			rowGap = BaseScreen.unit / 3;
			margin = BaseScreen.unit;
			spriteOffsetX = 0;
			spriteOffsetY = figureHeight;
			spriteWidth = figureWidth;
			spriteHeight = 5;
			break;
			
		case 36:
			originX  = 0;
			originY  = 0;
			figureWidth = 0x00000040;
			figureHeight = 0x00000040;
			buttonX = figureWidth;
			buttonY = 0;
			buttonWidth = BaseScreen.unit;
			buttonHeight = BaseScreen.unit;
			letterGap = BaseScreen.unit / 4;
			rowGap = BaseScreen.unit / 3;
			margin = BaseScreen.unit;
			spriteOffsetX = 0;
			spriteOffsetY = figureHeight;
			spriteWidth = figureWidth;
			spriteHeight = 8;
			break;
		
		default:
			originX  = 0;
			originY  = 0;
			figureWidth = 0x00000058;
			figureHeight = 0x00000058;
			buttonX = figureWidth;
			buttonY = 0;
			buttonWidth = BaseScreen.unit;
			buttonHeight = BaseScreen.unit;
			letterGap = BaseScreen.unit / 4;
			rowGap = BaseScreen.unit / 3;
			margin = BaseScreen.unit;
			spriteOffsetX = 0;
			spriteOffsetY = figureHeight;
			spriteWidth = figureWidth;
			spriteHeight = 8;
			break;
		}
	}
	
	/**
	 * Font for every letter, underscore and the 'm' width probe; its tileWidth and tileHeight also
	 * set the vertical centre used for the cursor and guess markers.
	 */
	private TileGrid font;
	
	private TileSet sprite_bg;
	 
	private TileSet sprite_buffer;
	 
	private TileSet sprite_cursor_frame;
	 
	private TileSet sprite_button;
	 
	private TileSet sprite_shadow;
	 
	/**
	 * Off-screen image holding background, figure and word row; graph draws into it, and the
	 * background sprite puts it on screen.
	 */
	private Image backBuffer;
	
	private Graphics graph;
	 
	private Sprite background;
	 
	private SpriteGroup scene_letters;
	
	private SpriteGroup scene_word;
	
	/**
	 * The 26 letter sprites indexed from 'a'; a hidden one has already been guessed, which the
	 * cursor moves and the bonus count both rely on.
	 */
	private Sprite[] sprite_alphabet;
	
	private Sprite sprite_cursor, sprite_selected_letter;
	
	/**
	 * One SpriteGroup per alphabet row, top to bottom; rowPos picks the row and cursorPos picks
	 * the letter within it.
	 */
	private Vector rows;
	
	private int cursorPos=0,
		 	rowPos = 0,
		    rowCount;
	
	private long lastKeyPressTime;
	 
	private long lastCursorMoveTime;
	
	private HangmanState state_data;
	
	/**
	 * Count of words handed out from the word list, stored under "word_pointer" so a later
	 * loadWords skips them.
	 */
	private int wordPointer = 0;
	 
	private Vector words;
	 
	private ImageSprite left, right;
	
	/**
	 * Handles the action chain. After a hit, 28 returns to play or, when solved, goes to 31
	 * (message), then 29 (bonus), then 30 (next word). After a miss, 36 grows the figure and then
	 * 32 checks for a full figure. A full figure leads to 37, which costs a life (then 38) or ends
	 * the game (then 34, 35 and possibly 33). Any other code goes to super.onAction.
	 */
	public final void onAction(Sprite sprite){
		switch(sprite.data[2]){
		case 28:
			// Returning to play calls moveNextLetter, which moves the cursor off the letter just
			// hidden, because it skips letters that are not visible.
			if(isWordSolved()){
				this.left.stopAnimation();
				this.right.stopAnimation();
				scheduleAction(31, 24);
			}
			else{
				enterPlayState();
				moveNextLetter();
			}
			break;
			
		case 29:
			{
				// bonus for every letter left unused in the alphabet
				int unused = 0;
				// Letters still visible (Sprite.VISIBLE) were never guessed. Each one is worth 5
				// points, e.g. 10 unused letters give 50.
				for(int i = 0; i < 26; i++){
					if(sprite_alphabet[i].hasFlag(Sprite.VISIBLE))
						unused++;
				}
				// The bonus message repeats the same sum as text, e.g. "... : 10 x 5 = 50".
				addScore(unused * 5);
				showMessage(platform.getProperty("M_HANGMAN_BONUS") + ": " + unused + " x " + 5 + " = " + (unused * 5), (short)30, 96);
			}
			break;
			
		case 30:
			// clear the sprite lists
			scene_letters.clear();
			scene_word.clear();
			
			// Repaints the whole buffer from hbg.png, which wipes the figure and the previous word
			// row before the alphabet, word and cursor are rebuilt; score and lives are kept.
			drawBackground();
			
			// reset the hangman figure
			state_data.level = 0;
			
			// build the scene
			buildAlphabet();
			
			// set the word
			setWord();
			
			// switch to player turn mode
			enterPlayState();
			
			// place the cursor
		    layoutCursor();
		    
		    // Saving after the new word is in place lets a resumed game continue with this word;
		    // save errors are ignored and play goes on.
		    try{
				saveState();
			}
			catch(Exception e){}
			
			// force a redraw
			platform.redraw = 1;
			break;
			
		case 31:
			showMessage(platform.getProperty("M_HANGMAN_WORD_COMPLETE"), (short)29, 128);
			break;
			
		case 32:
			// Case 36 draws stage level and then increments it, so level reaches 9 only after nine
			// misses (images h0 to h8 drawn).
			if(state_data.level == 9){
				scheduleAction(37, 24);
			}
			else{
				enterPlayState();
				moveNextLetter();
				
				// the miss is saved once the figure has grown
				try{
					saveState();
				}
				catch(Exception e){}
			}
			break;
			
		case 33:
			platform.endGame();
			break;
			
		case 34:
			showMessage(platform.getProperty("G_GAME_OVER"), (short)35, 96);
			break;
			
		case 35:
			if(platform.checkHighScore(state_data.score))
				showMessage(platform.getProperty("G_NEW_HIGH_SCORE"), (short)33, 96);
			else
				platform.endGame();
			break;
			
		// Loads image h<level>.png into the buffer, then counts it, so level equals the number of
		// stages shown; restoreGame draws level - 1 for that reason.
		case 36:
			drawFigure(state_data.level);
			state_data.level++;
			scheduleAction(32, 6);
			break;
		
		case 37:
			// With 1 life left the player still continues at 0; the game ends only when a full
			// figure is reached with no lives left.
			if(state_data.lives > 0)
			{
				
				addLives(-1);
				state_data.level = 0;
				showMessage(platform.getProperty("G_LOST_LIFE"), (short)38, 96);
				
				try{
					saveState();
				}
				catch(Exception e){}
			}
			else
			{
				platform.clearHud();
				
				int len = state_data.word.length();
				
				// reveal the letters the player missed
				for(int i = 0; i < len; i++){
					if(!(letterSprites[i].hasFlag(Sprite.VISIBLE))){
						letterSprites[i].show();
						
						// Marks each letter revealed at loss with the same marker tile a guess
						// gets, centred by the formula layoutCursor uses.
						addSprite(new Sprite(letterSprites[i].pos[0] + scene_word.pos[0],
										 letterSprites[i].getBounds()[1] + (font.tileWidth + font.tileHeight) / 2 + scene_word.pos[1],
										 sprite_button.copy()));
					}
				}
				
				// draw the word row
				drawWordRow();
				
				// show the game over message
				scheduleAction(34, 48);
			}
			
			break;
			
		case 38:
			// Repainting the background clears the figure; the word, its revealed letters and the
			// used alphabet stay, so the same word continues with a fresh figure.
			platform.redraw = 1;
			drawBackground();
			drawWordRow();
			moveNextLetter();
			enterPlayState();
			break;
			
		default:
			super.onAction(sprite);
			break;
		}
	}
	
	public final void onPause(){
	}
	
	/**
	 * Walks the current row's linked children to the cursorPos-th one and makes it the selected
	 * letter. The cursor is placed by adding the letter, row and scene_letters offsets, vertically
	 * at the letter's top plus (tileWidth + tileHeight) / 2. If cursorPos is past the row's end
	 * the child is null, the exception is caught, some values are printed and the cursor stays
	 * where it was.
	 */
	private final void layoutCursor(){
		SpriteGroup current_row = (SpriteGroup)rows.elementAt(rowPos);
		int i=0;
		Sprite child = current_row.getFirst();
		
		while(child != null){
			if(i == cursorPos)
				break;
			
			i++;
			
			child = child.next;
		}
		
		sprite_selected_letter = child;
		
		try{
			sprite_cursor.pos[0] = sprite_selected_letter.pos[0] + current_row.pos[0] + scene_letters.pos[0];
			sprite_cursor.pos[1] = sprite_selected_letter.getBounds()[1] + (font.tileWidth + font.tileHeight) / 2 + current_row.pos[1] + scene_letters.pos[1];
		}
		catch(NullPointerException e){
			System.out.println("sprite_cursor is " + sprite_cursor);
			System.out.println("sprite_selected_letter is " + sprite_selected_letter);
			System.out.println("row is " + current_row);
			System.out.println("scene_letters is " + scene_letters);
			return;
		}
	}
	
	/**
	 * Counts the row's letters by following next links from the first child, so each call walks
	 * the whole row.
	 */
	private final int letterCountInRow(){
		SpriteGroup current_row = (SpriteGroup)rows.elementAt(rowPos);
		Sprite child = current_row.getFirst();
		int i = 0;
		while(child != null){
			child = child.next;
			i++;
		}
		return i;
	}
	
	/**
	 * Must run after buildAlphabet, because buildWordLayout places the word one unit above
	 * scene_letters. All 26 letters are freed and found is sized to the new word, all false.
	 */
	private final void setWord(){
		String w = nextWord();
		state_data.word = w;
		state_data.wordLength = w.length();
		state_data.found = new boolean[state_data.wordLength];
		
		// reset letters in alphabet
		for(int i =0; i < 26; i++)
			state_data.letterFree[i] = true;
		
		buildWordLayout();		
	}
	
	private final void buildWordLayout(){
		// build the word: one hidden sprite per character, each centred in a
		// cell as wide as an 'm', with an underscore placed below it
		String s = state_data.word;
		
		int len = s.length();
		
		letterSprites = new Sprite[len];
		
		scene_word = new SpriteGroup();
		
		TileSet underscore_tiles = new TileSet(new TileSource(font,
				platform.getAssets(),
				"_",
				null));
		
		// w is the width of 'm', used as a fixed cell for every letter; each letter is centred in
		// its cell, e.g. w 10 and a letter 6 wide gives an offset of 2, and the next cell starts w
		// + letterGap further right.
		int x = 0, c, w = (new Sprite(new TileSet(new TileSource(font, 
						      platform.getAssets(),
						      "m",
						      null)
			  ))).getBounds()[2];
		
		for(int i = 0; i < len; i++){
			Sprite letter_sprite = new Sprite(new TileSet(new TileSource(font,
					platform.getAssets(),
					String.valueOf(s.charAt(i)),
					null)));
			
			letterSprites[i] = letter_sprite;
			
			scene_word.add(letter_sprite);
			
			c = letter_sprite.getBounds()[2];
			
			letter_sprite.setX(x + (w - c) / 2);
			
			x += w + letterGap;
			
			// Letters start hidden; isWordSolved and the reveal at game over both go by this
			// visibility.
			letter_sprite.hide();

			// add the underscore sprite
			Sprite underscore = new Sprite(underscore_tiles);
			
			underscore.pos[0] = letter_sprite.pos[0];
			
			// The underscore's bottom lies tileWidth + 3 × tileHeight below the letter's top, or 4
			// × tileHeight for units 24 and 48.
			underscore.setBottom(letter_sprite.getBounds()[1] + font.tileWidth + font.tileHeight * ((BaseScreen.unit == 24 || BaseScreen.unit == 48) ? 4 : 3));
			
			// Underscores go in at index 0 of the group, while letterSprites holds only the
			// letters, so its indexes match character positions in the word.
			scene_word.insert(underscore, 0);
		}
		
		scene_word.layout();
		
		scene_word.setBottom(scene_letters.getBounds()[1] - BaseScreen.unit);
		
		// Centres the row horizontally on the screen using the group's total width.
		scene_word.setX((Platform.screenWidth - scene_word.getBounds()[2]) / 2);
		
		addLayer(scene_word, 50);
		
		// draw the world row to form the initial background
		drawWordRow();
	}
	
	private Sprite[] letterSprites;
	
	/**
	 * Reloads when the list is empty, then takes the first word. The pointer is incremented and
	 * stored after each word, so a restart skips every word already handed out.
	 */
	private final String nextWord(){
		try{
			if(words == null || words.size() == 0){
				loadWords();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		String w = (String)words.elementAt(0);
		
		words.removeElementAt(0);
		
		wordPointer++;
		
		saveWordPointer();
		
		return w;
	}
	
	/**
	 * Lays out 'a' to 'z' in rows centred on the screen. A row keeps taking letters while its
	 * width plus one more cell (w + letterGap) stays below the screen width minus twice the
	 * margin. data[2] holds the letter index plus one, and tag holds the letter as a string, which
	 * keyPressed reads to score a guess.
	 */
	private final void buildAlphabet(){
		sprite_alphabet = new Sprite[26];
	
		scene_letters = new SpriteGroup();
		
		rows = new Vector();
		
		int x = 0, y = 0, w = (new Sprite(new TileSet(new TileSource(font, 
			      platform.getAssets(),
				      "m",
				      null)
			  ))).getBounds()[2]; // letter width
	
		for(char i = 0; i < 26;){
			// create a new row
		 	SpriteGroup row = new SpriteGroup();
	
		 	String name = String.valueOf((char)('a' + i));
		 	
			// create the first letter of the row
		 	Sprite letter = new Sprite(new TileSet(new TileSource(font, 
			      platform.getAssets(),
				     name, 
					 null)));
		 	// Widens each letter's bounds to a full cell, starting half a cell to the left and
		 	// extended by half a rowGap above and below, so the rows' measured widths grow by
		 	// whole cells.
		 	letter._bounds.set(new int[]{0 - (w + letterGap) / 2, letter.getBounds()[1] - rowGap / 2, w + letterGap, letter.getBounds()[3] + rowGap});
	
		 	// start adding letters...
	 		while(i < 26 && row.getBounds()[2] + (w + letterGap) < Platform.screenWidth - (margin << 1)){
				row.add(letter);
				
				// associate the letter with a string
				letter.tag = name;
				letter.listener = this;
				letter.data[2] = (short)(i + 1);
				sprite_alphabet[i] = letter;
				
				letter.setX(x + (w - letter.getBounds()[2]) / 2);
				x += w + letterGap;
				
				i++;
				
				// create the next letter
			 	letter = new Sprite(new TileSet(new TileSource(font, 
				      platform.getAssets(),
					     String.valueOf((char)('a' + i)), 
						 null)));
			 	letter._bounds.set(new int[]{0 - (w + letterGap) / 2, letter.getBounds()[1] - rowGap / 2, w + letterGap, letter.getBounds()[3] + rowGap});
			 	
			 	name = String.valueOf((char)('a' + i));
			}
			
			// Bounds are refreshed before the row is centred and the next row's y is taken from
			// its bottom.
			row.updateBounds();
			
			row.setY(y);
			
			row.setX((Platform.screenWidth - row.getBounds()[2]) / 2);
			
			scene_letters.add(row);
			
			rows.addElement(row);
			
			y = row.getBottom() + rowGap;
			x = 0;
		}
		
		// The whole grid ends one unit above the screen bottom; the word row and hosts are then
		// placed relative to its top.
		scene_letters.setBottom(Platform.screenHeight - BaseScreen.unit);
		
		addLayer(scene_letters, 50);
		
		rowCount = rows.size();	
	}

	private void drawBackground(){
		drawRegion(0, 0, Platform.screenWidth, Platform.screenHeight);
	}
	
	private void drawRegion(int x, int y, int width, int height){
		// Clipping to the band from y to y + height means only that band of the background image
		// is restored; the image is drawn centred horizontally and aligned to the bottom of the
		// screen.
		graph.setClip(0, y, width, height);
		sprite_bg.draw(graph, Platform.screenWidth / 2, Platform.screenHeight - sprite_bg.getBounds()[3] / 2);
		graph.setClip(0, 0, Platform.screenWidth, Platform.screenHeight);
	}
	
	/**
	 * Calling it with 0 only refreshes the score on the HUD, as newGame and restoreGame do.
	 */
	private void addScore(int points){
		state_data.score += points;
		setHudValue(platform.getProperty("G_SCORE"), state_data.score);
		refreshHud();
	}
	
	private void addLives(int count){
		state_data.lives += count;
		setHudValue(platform.getProperty("G_LIVES"), state_data.lives);
		refreshHud();
	}
	
	private void enterPlayState(){
		// State 1 is the only state in which keyPressed and updateInput react to keys.
		state = 1;
		sprite_cursor.show();
	}
	

	// maps accented Latin-1 letters to their plain form
	private static char stripAccent(char s){
		// Guesses compare the letter's lower-case tag with stripAccent of each word character,
		// e.g. 'é' maps to 'e' and matches a guess of 'e'.
		switch(s){
		case '\u00c0':
		case '\u00c1':
		case '\u00c2':
		case '\u00c3':
		case '\u00c4':
			return 'A';
		case '\u00c7':
			return 'C';
		case '\u00c8':
		case '\u00c9':
		case '\u00ca':
		case '\u00cb':
			return 'E';
		case '\u00cc':
		case '\u00cd':
		case '\u00ce':
		case '\u00cf':
			return 'I';
		case '\u00d1':
			return 'N';
		case '\u00d2':
		case '\u00d3':
		case '\u00d4':
		case '\u00d5':
		case '\u00d6':
		case '\u00d8':
			return 'O';
		case '\u00d9':
		case '\u00da':
		case '\u00db':
		case '\u00dc':
			return 'U';
		case '\u00e0':
		case '\u00e1':
		case '\u00e2':
		case '\u00e3':
		case '\u00e4':
			return 'a';
		case '\u00e7':
			return 'c';
		case '\u00e8':
		case '\u00e9':
		case '\u00ea':
		case '\u00eb':
			return 'e';
		case '\u00ec':
		case '\u00ed':
		case '\u00ee':
		case '\u00ef':
			return 'i';
		case '\u00f1':
			return 'n';
		case '\u00f2':
		case '\u00f3':
		case '\u00f4':
		case '\u00f5':
		case '\u00f6':
		case '\u00f8':
			return 'o';
		case '\u00f9':
		case '\u00fa':
		case '\u00fb':
		case '\u00fc':
			return 'u';
		}
		
		return s;
	}

	private void drawFigure(int index){
		try{
			// Each call loads stage image h<index>.png and draws it centred horizontally. Its top
			// is offset by a third of the space above the word row, floored at 0, e.g. word row
			// top 150 and image 90 high give offset 20 and a centre y of 65.
			TileSet sprite_hangman = new TileSet(GameEngine.createImage("h" + index + ".png"));
			int offsetY;
			if((offsetY = (scene_word.getBounds()[1] - sprite_hangman.getBounds()[3]) / 3) < 0)
				offsetY = 0;
			
			sprite_hangman.draw(graph, Platform.screenWidth / 2, sprite_hangman.getBounds()[3] / 2 + offsetY);
			platform.redraw = 1;
		}
		catch(Exception e){e.printStackTrace();}
	}
	
	private boolean isWordSolved(){
		// The word is solved when every letter sprite is visible; this holds also for letters
		// revealed through restoreGame.
		int len = state_data.word.length();
		
		for(int i = 0; i < len; i++){
			if(!letterSprites[i].hasFlag(Sprite.VISIBLE))
				return false;
		}
		
		return true;
	}
	
	private void drawWordRow(){
		// The group is shown only while it is drawn into the buffer and hidden again right after,
		// so the word row appears through the buffer image rather than as a separate layer.
		drawRegion(0, scene_word.getBounds()[1], Platform.screenWidth, scene_word.getBounds()[3]);
		scene_word.show();
		scene_word.draw(0, 0, graph);
		scene_word.hide();
	}
	
	/////////////////////////////////////////////////////////////////////////////
	// 						   Game State								   //
	/////////////////////////////////////////////////////////////////////////////
		
	private void saveWordPointer(){
		// Stores wordPointer as a single int; any failure is ignored and the old stored value
		// remains.
		try{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			
			DataOutputStream dos = new DataOutputStream(bos);
			
			dos.writeInt(wordPointer);
			
			dos.close();
			
			Platform.saveRecord("word_pointer", bos.toByteArray());
		}
		catch(Exception e){}
	}
	
	/**
	 * Reads the stored pointer, skips that many UTF strings in the language's word resource and
	 * collects the next ones, up to 50. Reaching the end of the file throws inside readUTF, which
	 * is caught, so the list may hold fewer words.
	 */
	private final void loadWords(){
		String language = platform.languageSuffix;
		
		System.out.println("Language Suffix is '" + language + "'");
		
		InputStream s = Assets.getResourceAsStream("/words" + language + ".txt");
		int i;
		DataInputStream dis = new DataInputStream(s);
		String word = null;
		
		words = new Vector();
		
		try{
			DataInputStream pointer = Platform.loadRecord("word_pointer");
			wordPointer = pointer.readInt();
			pointer.close();
		}
		catch(Exception e){}
		
		try{
			for(i = 0; i < wordPointer; i++){
				dis.readUTF();
			}
		}
		catch(Exception e){}
		
		i = 0;
		
		try{
			// readUTF runs before i < 50 is tested, so a full batch reads one extra string without
			// storing it; wordPointer counts only words handed out, so the next load comes back to
			// it.
			while((word = dis.readUTF()) != null && i < 50){
				words.addElement(word);
				i++;
			}
		}
		catch(Exception e){}
		
		try{
			dis.close();
		}
		catch(Exception e){}
		
		// reset the pointer if you're at the end of the word file
		if(word == null){
			// word is still null only when no string was read after the skip, i.e. the pointer was
			// at or past the end; the pointer is then reset and, with nothing loaded, the list is
			// read again from the start.
			wordPointer = 0;
			saveWordPointer();
			if(words.size() == 0)
				loadWords();
		}
	}
	
	public final void loadState(DataInputStream dis) throws IOException{
		// Reads from the stream platform.openSaveStream returns.
		dis = platform.openSaveStream();
		
		// read the state data
		state_data = new HangmanState();
		state_data.read(dis);
		
		// close the stream
		dis.close();
	}
	
	private void saveState()
	throws IOException{
		// Serialises state_data with HangmanState.write into memory, then hands the bytes to
		// platform.saveData.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		
		// write the state data
		state_data.write(dos);
		
		// close the stream
		dos.close();
		
		// store the data
		platform.saveData(bos.toByteArray());
	}
	
	public final void resume(){
		// canResume decides; when it returns false a fresh game starts.
		if(!canResume())
			newGame();
	}
	
	public final void newGame(){
		// initGraphics comes first because setWord places the word above scene_letters, which
		// initGraphics builds. addScore(0) and addLives(0) then put the starting values on the
		// HUD.
		initGraphics();
		state_data = new HangmanState();
		addScore(0);
		addLives(0);		
		setWord();
		enterPlayState();
	}
	
	public final void restoreGame()
	throws IOException{
		// State is read before initGraphics, and the saved word is rebuilt with buildWordLayout
		// rather than setWord, so the word pointer does not move. The figure, found letters, used
		// alphabet letters and HUD are then restored from state_data.
		DataInputStream dis = platform.openSaveStream();
		state_data = new HangmanState();
		state_data.read(dis);
		dis.close();
		initGraphics();
		
		// set up the scene
		HangmanScene scene = this;
		scene.state_data = state_data;
		scene.buildWordLayout();
		
		
		// draw the appropriate hangman icon
		if(state_data.level > 0)
			scene.drawFigure(state_data.level  - 1);
		
		// reveal the appropriate letters in the word row
		for(int i = 0; i < state_data.wordLength; i++){
			if(state_data.found[i])
				scene.letterSprites[i].show();
			else
				scene.letterSprites[i].hide();
		}
		
		// reveal the appropriate letters in the alphabet
		for(int i = 0; i < 26; i++){
			if(state_data.letterFree[i])
				scene.sprite_alphabet[i].show();
			else
				scene.sprite_alphabet[i].hide();
		}
		
		// set the score and lives display
		scene.addScore(0);
		scene.addLives(0);
		
		// draw the word row
		scene.drawWordRow();
		
		// reset the cursor
		scene.cursorPos = 0;
		scene.rowPos = 0;
		
		// Index 0 is 'a', the first letter of the first row; if it was used, the cursor steps to
		// the next free letter.
		if(!state_data.letterFree[0])
			scene.moveNextLetter();
		
		// A word saved solved goes on through case 28, as a correct guess does; else play resumes.
		if(isWordSolved())
			scheduleAction(28, 24);
		else
			enterPlayState();
	}
	
	private final void initGraphics(){
	   // The font must be set before buildAlphabet and layoutCursor, which measure letters with
	   // it.
	   font = platform.getFont();
	   
	   platform.getFont();
	   
	   // build a background buffer
	   backBuffer = GameEngine.createBuffer(Platform.screenWidth, Platform.screenHeight, 0);
	   graph = backBuffer.getGraphics();
	   
	   sprite_buffer = new TileSet(backBuffer);
	   
	   // get the layout sprite
	   Image i_layout = null;
	   
	   try{
		   	sprite_bg = new TileSet(GameEngine.createImage("hbg.png"));
			i_layout = GameEngine.createImage("hangman.png");
	   }
	   catch(Exception e){
		   e.printStackTrace();
	   }
	   
	   // The cursor frame is the top-left figureWidth × figureHeight area of the sheet; the shadow
	   // strip below it and the button tile to its right come from the same image.
	   sprite_cursor_frame = new TileSet(i_layout, originX, originY, figureWidth, figureHeight, 1);
	   
	   sprite_shadow = new TileSet(i_layout, spriteOffsetX, spriteOffsetY, spriteWidth, spriteHeight, 1);
	   
	   sprite_button = new TileSet(i_layout, buttonX, buttonY, buttonWidth, buttonHeight, 1 << 3, (1 << 4) - 1, 4);
	   sprite_button.setFrame(1);
	   sprite_button.setBackground((TileSet)null);
	   sprite_button.setAnchor(Graphics.VCENTER);
	   
	   new TileSet();
	   
	   // The buffer image becomes a full-screen sprite at 0,0, so anything drawn through graph
	   // shows up on screen once a redraw happens.
	   background = new Sprite(sprite_buffer);
	   background.setX(0);
	   background.setY(0);
	   addLayer(background, 0);
	   
	   drawBackground();
	   
	   buildAlphabet();
	   
	   sprite_cursor = new Sprite(sprite_cursor_frame);
	   
	   addLayer(sprite_cursor, 10);
	   
	   layoutCursor();
	   
	   try{
		   Image person = GameEngine.createImage("host_2_left.png");
		   
		  left = new ImageSprite(person);
		  // The hosts stand three units above the alphabet with a shared bottom; the left image
		  // sits at the right edge and the right image at the left edge, each a quarter unit in.
		  // Shadows are added only when the unit is above 8, one depth below their host.
		  left.setBottom(scene_letters.getBounds()[1] - (BaseScreen.unit * 3));
		  left.setRight(Platform.screenWidth - BaseScreen.unit/4);
		  addSprite(left);
	
		  Sprite shadow;
		  if(BaseScreen.unit > 8){
			  shadow = new Sprite(sprite_shadow);
			  shadow.pos[0] = left.pos[0];
			  shadow.pos[1] = left.getBottom();
			  shadow.depth = left.depth - 1;
			  addSprite(shadow);
		 }
		   
		   person = GameEngine.createImage("host_1_right.png");
			   
		   right = new ImageSprite(person);
		   right.setBottom(left.getBottom());
		   right.setX(BaseScreen.unit/4);
		   addSprite(right);
		   
		   if(BaseScreen.unit > 8){
			   shadow = new Sprite(sprite_shadow);
			   shadow.pos[0] = right.pos[0];
			   shadow.pos[1] = right.getBottom();
			   shadow.depth = right.depth - 1;
			   addSprite(shadow);
		   }
		 }
	   catch(Exception e){
		   e.printStackTrace();
	   }
	   
	   // set up the heads up display
		placeHud(platform.getProperty("G_SCORE"), 7);
		placeHud(platform.getProperty("G_LIVES"), 1);
		
		updateMusic();
	}
	
	// moves the cursor while a direction key is held
 	public final boolean updateInput(){
		// Only one direction is handled per call, checked in the order left, right, up, down, and
		// each move is gated by canRepeatKey.
		switch(state){
		case 1: // player's turn
			if(platform.isActionHeld(Canvas.LEFT) && canRepeatKey()){ // left
				movePrevLetter();
			}
			else if(platform.isActionHeld(Canvas.RIGHT) && canRepeatKey()){ // right
				moveNextLetter();
			}
			else if(platform.isActionHeld(Canvas.UP) && canRepeatKey()){ // up
				movePrevRow();
			}
			else if(platform.isActionHeld(Canvas.DOWN) && canRepeatKey()){ // down
				moveNextRow();
			}
			
			break;
			
		default:
			break;
		}
		
		return true;
	}
	
 	private final boolean canRepeatKey(){
		// keyPressed sets lastKeyPressTime and clears lastCursorMoveTime, so a held key first
		// repeats after 250 ms and then every 100 ms, e.g. a press at 0 repeats at 250, 350 and
		// 450.
		long time = System.currentTimeMillis();
		
		if(lastCursorMoveTime == 0 &&  time - lastKeyPressTime >= 250){
			lastCursorMoveTime = time;
			return true;
		}
		else if(lastCursorMoveTime > 0 && time - lastCursorMoveTime >= 100){
			lastCursorMoveTime = time;
			return true;
		}
		
		return false;
	}
	
	public final void keyPressed(int key){
		// Zeroing lastCursorMoveTime makes canRepeatKey wait the full 250 ms before the first
		// repeat.
		lastKeyPressTime = System.currentTimeMillis();
		lastCursorMoveTime = 0;
		int action = platform.getGameAction(key);
		
		switch(state){
		case 1: // player's turn
			switch(action){
			case Canvas.UP: // up
				movePrevRow();
				break;
			case Canvas.LEFT: // left
				movePrevLetter();
				break;
			case Canvas.RIGHT: // right
				moveNextLetter();
				break;
			case Canvas.DOWN: // down
				moveNextRow();
				break;
			case Canvas.FIRE: // fire
				// State 2 ignores further keys until case 28, 32 or 38 calls enterPlayState.
				state = 2;
				sprite_cursor.hide();
				
				// remove the letter from the alphabet
				sprite_selected_letter.hide();
				
				// Puts a marker on the chosen letter at the cursor's position.
				addSprite(new Sprite(sprite_cursor.pos[0], sprite_cursor.pos[1], sprite_button.copy()));
				
				// check if the letter is in the word
				char c = ((String)sprite_selected_letter.tag).charAt(0);
				
				// flag the letter as being used
				state_data.letterFree[c - 'a'] = false;
				
				String word = state_data.word;
				
				boolean found = false;
				
				for(int k = 0; k < word.length(); k++){
					word.getBytes();
					if(c == stripAccent(word.charAt(k)))
							{found = true; break;}
				}
				
				if(found){
					// hold the hosts
					left.stopAnimation();
					right.stopAnimation();
					// reveal the letter
					int len = state_data.word.length();
					
					c = ((String)sprite_selected_letter.tag).charAt(0);
					for(int i = 0; i < len; i++){
						if(c == stripAccent(state_data.word.charAt(i)))
						{
							letterSprites[i].show();
							addSprite(new Sprite(letterSprites[i].pos[0] + scene_word.pos[0],
											 letterSprites[i].getBounds()[1] + (font.tileWidth + font.tileHeight) / 2 + scene_word.pos[1],
											 sprite_button.copy()));
							// Scores each matching position separately, so repeated letters pay
							// more than once.
							addScore(letterScores[c - 'a']);
							state_data.found[i] = true;
						}
					}
					
					// draw the word row
					drawWordRow();
					
					scheduleAction(28, 24);	
				}
				else{
					// A miss leads to case 36, which draws the next figure stage.
					scheduleAction(36, 24);
				}
				
				try{
					// Saved right after the guess; on a miss, level is not yet incremented, so
					// case 32 saves again after the figure grows.
					saveState();
				}
				catch(Exception e){}
				
				break;
			}
			break;
			
		default:
			break;
		}
	}
	
	private final void movePrevLetter(){
		int first = cursorPos;
		
		// Steps left and wraps within the row, skipping used letters (Sprite.VISIBLE cleared). If it
		// comes back to the start, the row has nothing free, so the cursor moves to another row.
		do{
			cursorPos-=1;
			
			if(cursorPos < 0)
				cursorPos = letterCountInRow() - 1;
			
			layoutCursor();
		}while(!sprite_selected_letter.hasFlag(Sprite.VISIBLE) && cursorPos != first);
		
		// Coming back to first also happens when the starting letter is the row's only free one,
		// or the row holds a single letter; in each case the cursor moves on through moveNextRow.
		if(cursorPos == first)
			moveNextRow();
	}
	
	private final void moveNextLetter(){
		// Same as movePrevLetter in the other direction: steps right with wrap, skips used
		// letters, and after a full lap hands over to movePrevRow.
		int first = cursorPos;
		
		do{
			cursorPos+=1;
			
			if(cursorPos == letterCountInRow())
				cursorPos = 0;
			
			layoutCursor();
		}while(!sprite_selected_letter.hasFlag(Sprite.VISIBLE) && cursorPos != first);
		
		if(cursorPos == first)
			movePrevRow();
	}
	
	private final void movePrevRow(){
		int oldCount, newCount;
		
		oldCount = letterCountInRow();
		
		rowPos-=1;
		
		if(rowPos < 0)
			rowPos = rowCount - 1;
		
		newCount = letterCountInRow();
		
		// Rows are centred, so the column shifts by half the difference in row length to stay
		// under the same spot, e.g. going from a 9-letter row to a 5-letter row at cursor 4 gives
		// 4 - 2 = 2.
		cursorPos -= (oldCount - newCount)/2;
		
		if(cursorPos < 0)
			cursorPos = 0;
		
		if(cursorPos >= newCount)
			cursorPos = newCount - 1;
		
		layoutCursor();
		
		// Landing on a used letter searches forward for a free one.
		if(!sprite_selected_letter.hasFlag(Sprite.VISIBLE))
		{
			moveNextLetter();
		}
	}
	
	private final void moveNextRow(){
		int oldCount, newCount;
		
		oldCount = letterCountInRow();
		
		rowPos+=1;
		
		if(rowPos == rowCount)
			rowPos = 0;
		
		newCount = letterCountInRow();
		
		// Same column shift as movePrevRow, e.g. from 8 letters to 9 at cursor 3 gives 3 - (-1 /
		// 2) = 3, since integer division truncates.
		cursorPos -= (oldCount - newCount)/2;
		
		if(cursorPos < 0)
			cursorPos = 0;
		
		if(cursorPos >= newCount)
			cursorPos = newCount - 1;
		
		layoutCursor();
		
		// Landing on a used letter searches backward for a free one.
		if(!sprite_selected_letter.hasFlag(Sprite.VISIBLE))
		{
			movePrevLetter();
		}
	}
	
	public final void keyReleased(int key){
		platform.getGameAction(key);
	}
	
	public final void loadTheme(){
		// The handle is kept in themeId for updateMusic and onPauseChanged.
		themeId = platform.loadTrack("theme");
	}
	
	public final int getScore(){
		// Returns 0 while state holds 23010805 or -1, or before any state_data exists.
		if(state == 23010805 || state == -1 || state_data == null)
			return 0;
		else
			return state_data.score;
	}
	
	public final void onPauseChanged(boolean isPaused){
		super.onPauseChanged(isPaused);
		
		
		// Pausing stops the theme; resuming redraws the HUD and restarts music through
		// updateMusic, which skips it in state 23010805.
		if(isPaused){
			GameEngine.audio.stopTrack(themeId);
		}
		else
		{
			refreshHud();
			
			updateMusic();
		}
	}
	
	public final void updateMusic(){
		if(state == 23010805)
			return;
		
		Platform.playMusic(themeId, 0);
	}


	public final boolean handleBack(){
		goBack();
		return false;
	}
	
	public final void resetScore(){
		// The local score is cleared before the base class reset runs.
		state_data.score = 0;
		super.resetScore();
	}

	public final Rectangle getClickArea(){
		// The clickable area reaches unitGap above the screen's position and spans the full screen
		// width, with its height extended by the same unitGap.
		return new Region(getPosition()[0], getPosition()[1] - BaseScreen.unitGap, Platform.screenWidth, Platform.screenHeight + BaseScreen.unitGap);
	}
}
