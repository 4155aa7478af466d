/*
 * Drives the game's menu front end on a GameCanvas: a Runnable loop calls tick on each pass while
 * not paused. tick moves the static nextState into currentState, runs that state's handler, then
 * updates soft-key commands and flushes the frame. Key and command callbacks record an action code
 * and a held-key bitmask between frames, and resetFrameInput copies the action into prevAction,
 * which the menu drawers read to move a cursor or report a choice. Menu screens share one set of
 * fields that setMenu fills, drawMenu draws and closeMenu clears, and the cursor hint from
 * closeMenu carries into the next setMenu. Text comes from a language pack of '}'-separated
 * strings loaded from a resource, and choosing a driver or track builds a RaceSession and a
 * ResultScreen.
 */
package racing;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A full-screen canvas that is both the listener for its own soft-key commands and the body of the
 * game-loop thread.
 */
public final class GameScreen extends GameCanvas implements CommandListener,Runnable{
	
	
    private Command backCommand;
    private Command okCommand;
    /**
     * Set to 2 on entering the championship state; run tests it for 1 after its loop ends.
     */
    private int phase;
    public int gameMode;
    /**
     * Millisecond step by which run advances its next-tick mark.
     */
    private static int baseFrameDelay=500;
    
    
    private long frameDelay=baseFrameDelay;
    private boolean running;
    /**
     * Volatile because pauseGame, resume and the race-start paths set it while the loop thread
     * reads it on every pass; while it is true, tick is not called.
     */
    public volatile boolean paused = false;
    private int screenWidth;
    private int screenHeight;
    public boolean soundEnabled = GameUtils.sound.isSoundEnabled();
    public boolean vibrationEnabled = GameUtils.sound.isVibrationEnabled();
    /**
     * Index of the loaded language pack; -1 means the locale matched no pack, which makes the
     * constructor start in the language menu.
     */
    public static int languageIndex = -1;
    /**
     * State ids; tick switches on the matching literals, so a new state needs both a field here
     * and a case there.
     */
    public final int stateNone;
    public final int stateChampionship;
    public final int stateSingleRace;
    public final int stateBestTimes;
    public final int stateOptions;
    public final int stateInfo;
    public final int stateHelp;
    public final int stateExit;
    public final int stateMainMenu;
    public final int stateLanguage;
    public final int stateTrackSelect;
    public final int stateFinish;

    /**
     * Static, so every instance shares them; nextState holds -1 when no change is requested, and
     * tick copies any other value into currentState at the start of the next frame.
     */
    public static int currentState;
    public static int nextState;
    /**
     * True only during the first frame of a state, when handlers build their menus and load
     * resources.
     */
    public boolean enteringState;
    /**
     * lastKey and lastAction collect input between frames; resetFrameInput moves them into prevKey
     * and prevAction and clears them.
     */
    private int lastKey;
    private int lastAction;
    /**
     * Accumulates every bit set since the last poll, so a key pressed and released between two
     * polls is still reported once.
     */
    private int pendingKeys;
    /**
     * Bitmask of keys currently down: up 1, down 2, left 4, right 8, fire 16, and 32, 64, 128 and
     * 256 for keys 1, 7, 3 and 9.
     */
    private int heldKeys;
    private boolean keysPolled;
    private int polledKeys;
    public int prevKey;
    public int currentKey;
    public int prevAction;
    /**
     * Mirrors lastAction when a key is pressed and is cleared to 0 on any release.
     */
    public int action;
    private int frameCount;
    public int driver;
    private int trackIndex;
    private List trackList;
    private int menuSelection;
    private String[] driverTitleLines;
    /**
     * Cursor on the track list; it persists across frames because drawSelectableList returns the
     * moved value and the caller stores it here.
     */
    public int levelCursor;
    /**
     * Count of selectable tracks, read from the stored "unlocked" record and 1 when that record is
     * absent.
     */
    public int unlockedLevels;
    public final int defaultMaxRows;
    public final int defaultSpacing;
    public int bottomY;
    private String leftLabel;
    private String rightLabel;
    private boolean softKeysSet;
    private int softKeyParam;
    private boolean softKeyFlag;
    private boolean hasLeftLabel;
    private boolean hasRightLabel;
    private Command leftCommand;
    private Command rightCommand;
    private String prevLeftLabel;
    private String prevRightLabel;
    public char[] languageChars;
    public final int textColorDark;
    public final int textColorLight;
    public final int highlightColor;
    public final int secondaryColor;
    /**
     * ANDed with tickCount, so while it is 1 the cursor row changes palette on every frame.
     */
    private int blinkMask;
    private int tickCount;
    public int fontIndex;
    
    private Image background;
    private String menuLeftLabel;
    private String menuRightLabel;
    private String[] menuItems;
    private boolean scrollable;
    private int cursorIndex;
    /**
     * Cursor position that closeMenu leaves for the next scrollable setMenu.
     */
    private int initialCursor;
    private int titleHeight;
    /**
     * Rows that fit below the title, never more than the item count; firstRowY is where the first
     * of them is drawn.
     */
    private int visibleRows;
    private int firstRowY;
    private int scrollOffset;
    /**
     * Per-item marker for scrollable menus: 0 unset, 1 off, 2 on; an item marked 2 gets an "O"
     * beside it.
     */
    private int[] itemMarks;
    private Font font;
    private String[] levelNames;
    private String levelsTitle;
    private Image headerImage;
    /**
     * Three entries per track (name, scorer with time, blank), so twelve entries hold four tracks.
     */
    private String[] highscoreLines;
    
    private final String version;
   
    
    public GameScreen()			{
    	
    	// false keeps the key event callbacks active, which keyPressed and keyReleased rely on.
    	super(false);
    	
    	this.stateNone=-1;
    	this.stateChampionship=0;
    	this.stateSingleRace=1;
    	this.stateBestTimes=2;
    	this.stateOptions=3;
    	this.stateInfo=4;
    	this.stateHelp=5;
    	this.stateExit=6;
    	this.stateMainMenu=7;
    	this.stateLanguage=8;
    	this.stateTrackSelect=33;
    	this.stateFinish=35;
    	this.enteringState=false;
    	this.driver = 0;

    	this.trackIndex=1 ;
    	this.menuSelection=0;
    	this.levelCursor=0;
    	this.unlockedLevels=1;
    	this.defaultMaxRows=4;
    	this.defaultSpacing=2;
    	this.leftCommand=null;
    	this.rightCommand=null;
    	this.textColorDark=-16;
    	this.textColorLight=255;
    	this.highlightColor=16745024;
    	this.secondaryColor=14676352;
    	this.blinkMask=1;
    	this.fontIndex=0;
    	this.highscoreLines = new String[12];
    	// Read once here; expandVersion inserts it into the help text.
    	this.version = GameUtils.midlet.getAppProperty("MIDlet-Version");
    	
    	
        
    	this.screenWidth=this.getWidth();
    	this.screenHeight=this.getHeight();

    	this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    	
        // Must come before every getString call, because it loads pack 0, which getString reads
        // from.
        detectLanguage();

       // Check if we need to load a language pack
       if(languageIndex>0){	
      	   // detectLanguage has already loaded pack 0, so only a higher index needs a second load.
      	   loadLanguage(languageIndex);
       }

       
        // Built after the pack is loaded so that the labels use the chosen language.
        this.backCommand = new Command(getString(66), Command.BACK, 1);
        this.okCommand = new Command(getString(67), Command.SCREEN, 1);
        // No pack matched the locale, so the player picks one first.
        if(languageIndex==-1){
        	currentState=stateLanguage;
        	nextState=stateLanguage;
        }else{
        	currentState=stateMainMenu;
        	nextState=stateMainMenu;
        }
        // Registers this canvas as its own command listener.
        init();
        
    }
    
    
    public void run() {
    	
        running = true;
        long nextTick = System.currentTimeMillis() + this.frameDelay;

        
        // Calls tick on every pass while not paused and yields in both cases, so a paused canvas
        // keeps looping without drawing.
        while (this.running) {
        	
            if (!this.paused) {

            	tick();

                // nextTick moves forward by frameDelay each time the clock passes it; the loop
                // does not wait on it, so tick runs as often as the thread is scheduled.
                if (System.currentTimeMillis() > nextTick) {
                    nextTick += this.frameDelay;
                }
                
          
            }
            Thread.yield();
        }
        
        if (this.phase == 1) {

        }
        
    }
    
    
    
 /**
  * One frame: it clears this frame's input and soft keys, applies any requested state change, runs
  * the state's handler, then updates commands, polls keys and flushes the off-screen buffer.
  */
 public void tick() {
     this.tickCount++;
     Graphics g = getGraphics();
     resetFrameInput();
     resetSoftKeys();

     // A handler that sets nextState during a frame makes the next frame its entering frame,
     // because nextState is reset to -1 right after this check.
     this.enteringState = this.nextState != -1;
     if (this.enteringState) {
         this.currentState = this.nextState;
     }
     this.nextState = -1;


     switch (this.currentState) {
     
         // Championship: gameMode 1 makes drawDriverSelect start the race as soon as a driver is
         // chosen.
         case 0:
             this.phase = 2;
             this.gameMode = 1;
             drawDriverSelect();
             break;
         // Single race: gameMode 2 makes drawDriverSelect continue to track selection.
         case 1:
             this.gameMode = 2;
             drawDriverSelect();
             break;
         case 2:
             drawHighscores(g);
             break;
         case 3:
             if (this.enteringState) {
                 String[] optionItems = new String[2];
                 optionItems[0] = getString(11);
                 optionItems[1] = getString(13);
                 setMenu(optionItems, "menubackground", "", getString(66), true, 60, g);
             }
             // The marks are refreshed from the flags every frame so a toggle shows at once; item
             // 0 is sound and item 1 is vibration.
             setMark(0, this.soundEnabled);
             setMark(1, this.vibrationEnabled);
             int i = drawMenu(g);
             
             // drawMenu returns 1 for back and 2 + cursor for a selection, so 2 toggles sound and
             // 3 toggles vibration.
             switch (i) {
                 case 1:
                     nextState = stateMainMenu;
                     closeMenu(false, 3);
                     // The settings reach the sound manager only when the screen is left; until
                     // then toggles live in these fields alone.
                     GameUtils.sound.setSoundEnabled(this.soundEnabled);
                     GameUtils.sound.setVibrationEnabled(this.vibrationEnabled);
                     break;
                 case 2:
                     this.soundEnabled = !this.soundEnabled;
                     break;
                 case 3:
                     this.vibrationEnabled = !this.vibrationEnabled;
                     break;
                 
         
                 default:
                     break;
             }
             break;
         case 4:
             if (this.enteringState) {
                  // Non-scrollable text page: up and down scroll the lines, and any select or back
                  // returns to the main menu.
                  setMenu(loadTextLines(19), "menubackground", "", getString(66), false, 60, g);
             }
             
             if (drawMenu(g) != 0) {
                 closeMenu(false, 4);
                 nextState = stateMainMenu;
             }
             break;
         case 5:
             if (this.enteringState) {
            	 
                 String[] helpLines = loadTextLines(65);
                 // Only the last help line goes through expandVersion, which puts the version
                 // where a '%' appears.
                 helpLines[(helpLines.length - 1)] = expandVersion(helpLines[(helpLines.length - 1)]);
                 setMenu(helpLines, "menubackground", "", getString(66), false, 60, g);
             }
             if (drawMenu(g) != 0) {
                 closeMenu(false, 5);
                 nextState = stateMainMenu;
             }
             break;
         case 6:
             // Ends the MIDlet from the loop thread.
             GameUtils.midlet.destroyApp(false);
             GameUtils.midlet.notifyDestroyed();
             break;
       
         case 7:
             drawMainMenu();
             break;
         case 8:
             drawLanguageMenu();
             break;
         case 33:
             drawTrackSelect(g);
             break;
         // Reached after a race has been started; on the following frame it goes straight back to
         // the main menu.
         case 35:
             nextState = stateMainMenu;
             break;
     }
     
     this.frameCount++;
     // Order matters here: handlers have already called setSoftKeys or drawMenu, and
     // updateSoftKeys acts only when they did.
     updateSoftKeys(g);
     resetSoftKeysFrame();
     flushGraphics();
 }
    
    

    /**
     * Moves the input gathered since the last frame into prevKey and prevAction, so handlers in
     * this frame read one stable value while the callbacks start filling lastKey and lastAction
     * afresh.
     */
    private final void resetFrameInput() {
         this.prevKey = this.lastKey;
         this.lastKey = 0;
         this.prevAction = this.lastAction;
         this.lastAction = 0;
         // Allows pollKeys to take one new snapshot in this frame.
         this.keysPolled = false;
     }

     private final void resetSoftKeysFrame() {
         // Polls at the end of each frame so that pendingKeys is rebased on heldKeys for the next
         // one.
         pollKeys();
     }
     
     /**
      * Keeps the first action of a frame; only commandAction calls it, whereas keyPressed
      * overwrites lastAction directly.
      */
     private final void setAction(int i) {
         if (this.lastAction == 0) {
             this.lastAction = i;
         }
     }
     
     

	  /**
	   * Digit keys are matched first and set a held bit, plus an action for 2, 4, 5, 6 and 8; any
	   * other key falls through to its game action. The action codes are 1 up, 2 down, 3 left, 4
	   * right, 5 fire, and 6 to 9 for game keys A to D.
	   */
	  protected final void keyPressed(int key) {
	        this.lastKey = key;
	        this.currentKey = key;
	        boolean keySet = true;
	        switch (key) {
	            case KEY_NUM8:
	                this.heldKeys |= 2;
	                this.lastAction = 2;
	                break;
	            case KEY_NUM2:
	                this.heldKeys |= 1;
	                this.lastAction = 1;
	                break;
	            case KEY_NUM6:
	                this.heldKeys |= 8;
	                this.lastAction = 4;
	                break;
	            case KEY_NUM4:
	                this.heldKeys |= 4;
	                this.lastAction = 3;
	                break;
	            case KEY_NUM5:
	                this.heldKeys |= 16;
	                this.lastAction = 5;
	                break;
	            // Keys 7, 9, 1 and 3 set only a held bit and no action, so the menus do not react
	            // to them.
	            case KEY_NUM7:
	                this.heldKeys |= 64;
	                break;
	            case KEY_NUM9:
	                this.heldKeys |= 256;
	                break;
	            case KEY_NUM1:
	                
                    this.heldKeys |= 32;
                 
	                break;
	            case KEY_NUM3:
	                this.heldKeys |= 128;
	                break;
	           
	            default:
	                keySet = false;
	                break;
	        }
	        // getGameAction is consulted only for keys that are not digits, so a digit that the
	        // device also maps to a direction keeps the meaning set above.
	        if (!keySet) {
	            switch (getGameAction(key)) {
	              
	                case UP:
	                    this.lastAction = 1;
	                    this.heldKeys |= 1;
	                    break;
	                case DOWN:
	                    this.lastAction = 2;
	                    this.heldKeys |= 2;
	                    break;
	                case LEFT:
	                    this.lastAction = 3;
	                    this.heldKeys |= 4;
	                    break;
	                case RIGHT:
	                    this.lastAction = 4;
	                    this.heldKeys |= 8;
	                    break;
	                
	                case FIRE:
	                    this.lastAction = 5;
	                    this.heldKeys |= 16;
	                    break;
	                // Game keys A to D record an action but no held bit, so keyReleased has
	                // nothing to clear for them.
	                case GAME_A:
	                    this.lastAction = 6;
	                    break;
	                case GAME_B:
	                    this.lastAction = 7;
	                    break;
	                case GAME_C:
	                    this.lastAction = 8;
	                    break;
	                case GAME_D:
	                    this.lastAction = 9;
	                    break;
	            }
	        }
	        // pendingKeys keeps gathering bits until the next poll, so a short press stays visible
	        // even after it is released.
	        this.pendingKeys |= this.heldKeys;
			this.action=this.lastAction;
	    }
	  
	  /**
	   * Clears the bit that the matching press set; each mask is the complement of that bit, for
	   * example -3 is ~2, for key 8 or down.
	   */
	  protected final void keyReleased(int keyCode) {
		  boolean keyReleaseRegistered=true;
	        // Any release clears currentKey and action, even while another key is still held.
	        this.currentKey = 0;
	        this.action=0;
	        switch (keyCode){
	        	case KEY_NUM1:
                    this.heldKeys &= -33;
                    break;
	           
            	case KEY_NUM8:
		                this.heldKeys &= -3;
		                break;
		            case KEY_NUM2:
		                this.heldKeys &= -2;
		                break;
		          
		            case KEY_NUM4:
		                this.heldKeys &= -5;
		                break;
		            case KEY_NUM6:
		                this.heldKeys &= -9;
		                break;
		            
		            case KEY_NUM5:
		                this.heldKeys &= -17; 
		                break;
		            case KEY_NUM7:
		                this.heldKeys &= -65;
		                break;
		            case KEY_NUM9:
		                this.heldKeys &= -257;
		                break;
		                
		            case KEY_NUM3:
		                this.heldKeys &= -129;
		                break;
		            default:
		                keyReleaseRegistered = false;break;
		        }
		        if (!keyReleaseRegistered) {
		            switch (getGameAction(keyCode)) {
		            	case UP:
		                this.heldKeys &= -2;
		                break;
		            case RIGHT:
		                this.heldKeys &= -9;
		                break;
		            case LEFT:
		                this.heldKeys &= -5;
		                break;
		            case DOWN:
		                this.heldKeys &= -3;
		                break;
		            case FIRE:
		                this.heldKeys &= -17;
		                break;
		            }
		        }
	  }
	  
	  protected void pointerReleased(int x, int y) {
	    
	  }


	    /**
	     * Returns the keys seen since the previous poll. The first call in a frame snapshots
	     * pendingKeys and rebases it on the keys still held, and later calls in that frame return
	     * the same snapshot until resetFrameInput clears keysPolled. For example, key 5 pressed
	     * and released between two polls gives 16 once, then 0.
	     */
	    public final int pollKeys() {
	        if (!this.keysPolled) {
	            this.polledKeys = this.pendingKeys;
	            this.pendingKeys = this.heldKeys;
	            this.keysPolled = true;
	        }
	        return this.polledKeys;
	    }
	    
        /**
         * Builds the seven-item main menu on entry and maps drawMenu's result to the next state,
         * passing each target's item index to closeMenu as the cursor to restore. For example,
         * leaving the options screen closes with hint 3, so the rebuilt main menu starts on its
         * fourth item.
         */
        public final void drawMainMenu() {
        Graphics g = getGraphics();
        if (this.enteringState) {
            String[] mainMenuItems = new String[7];
            mainMenuItems[0] = getString(0);
            mainMenuItems[1] = getString(1);
            mainMenuItems[2] = getString(2);
            mainMenuItems[3] = getString(3);
            mainMenuItems[4] = getString(4);
            mainMenuItems[5] = getString(5);
            mainMenuItems[6] = getString(6);
            setMenu(mainMenuItems, "menubackground", getString(67), "", true, 60, g);
        }
        // Clears the screen to white before drawMenu paints its own background.
        g.setColor(16777215);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        int i = drawMenu(g);
        
        switch (i) {
            // Back moves the cursor onto the last item, index 6, instead of leaving the menu.
            case 1:                    setCursor(6);                    
            	nextState = -1;
                break;


            // The race entries close with true, which drops the background image before a race
            // loads.
            case 2:
                nextState = stateChampionship;
                closeMenu(true, 0);
                break;
            case 3:
                nextState = stateSingleRace;
                closeMenu(true, 0);
                break;
            case 4:
                // Best times are read from the track resources and records before the list screen
                // is built from highscoreLines.
                loadTrackInfo();
                nextState = stateBestTimes;
                closeMenu(false, 2);
                break;
            case 5:
                nextState = stateOptions;
                closeMenu(false, 3);
                break;
            case 6:
                nextState = stateInfo;
                closeMenu(false, 4);
                break;
            case 7:
                nextState = stateHelp;
                closeMenu(false, 5);
                break;
            case 8:
                 nextState = stateExit;
                closeMenu(false, 6);
                break;
            
        }
    }
        
        
        /**
         * The soft-key commands become action 10 for left and 11 for right; the list select branch
         * starts a level from the selected track, using a 1-based index.
         */
        public void commandAction(Command c, Displayable d) {
            if (c == this.leftCommand) {
                setAction(10);

            } else if (c == this.rightCommand) {
                setAction(11);
            }
            if (c == List.SELECT_COMMAND) {
                this.trackIndex = (this.trackList.getSelectedIndex() + 1);
                startLevel(1);
            }
        }
        
        
  
    /**
     * Shows the driver list under a title of one or two lines, so the menu's title area is 60 plus
     * two font heights; the menu result minus 2 becomes driver.
     */
    public final void drawDriverSelect() {

        Graphics g = getGraphics();
        if (this.enteringState) {
            int h = fontHeight(0, g);
            this.driverTitleLines = loadTextLines(20);
            // The names follow this fixed order of string indices, so driver is the position in
            // this list, not a string index.
            String[] driverNames = new String[5];
            driverNames[0] =  getString(25);
            driverNames[1] =  getString(27);
            driverNames[2] =  getString(26);
            driverNames[3] =  getString(24);
            driverNames[4] = getString(28);
            setMenu(driverNames, "menubackground", getString(67), getString(66), true, 60 + (h << 1), g);
        }
        g.setColor(16777215);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        int i = drawMenu(g);

        drawCenteredText(this.driverTitleLines[0], 0, true, 0, false, 60, g);
        // The title may wrap into one or two lines, and only those two are drawn.
        if (this.driverTitleLines.length == 2) {
            int h = fontHeight(0, g);
            drawCenteredText(this.driverTitleLines[1], 0, true, 0, false, 60 + h, g);
        }
        switch (i) {
            case 0:
                nextState = -1;
                break;
            case 1:
                // Back resets the cursor, closes the menu with hint 0 and returns to the main
                // menu.
                setCursor(0);
                closeMenu(false, 0);
                nextState = stateMainMenu;
                this.driverTitleLines = null;
                return;
            default:
                this.driverTitleLines = null;
                this.driver = (i - 2);
                switch (this.gameMode) {
                    // Championship pauses the loop, then startLevel shows the result screen; the
                    // finish state brings the loop back to the main menu after the race.
                    case 1:
                        this.paused = true;
                        closeMenu(true, 0);
                        startLevel(1);
                        this.nextState = stateFinish;
                        return;
                    case 2:
                        closeMenu(false, 0);
                        nextState=stateTrackSelect;
                        break;
                    default:
                        break;
                }
                break;
        }
        return;
    }

    
    
    /**
     * Only state 1 is handled: it loads the track given by trackIndex, then shows the result
     * screen for championship or starts the race directly for a single race, between the MIDlet's
     * loading calls.
     */
    public final void startLevel(int state){
    	
    	GameUtils.midlet.beginLoading();
    	
    	switch (state) {
        
         case 1:
             try {
                 RaceSession raceSession = new RaceSession(this.gameMode, this.trackIndex, "/tracks/", "/");
                 ResultScreen resultScreen = new ResultScreen(this.gameMode, this.driver, raceSession, this);
                  switch (this.gameMode) {
                     case 1:
                    	GameUtils.midlet.getDisplay().setCurrent(resultScreen);
                        break;
                    case 2:
                        raceSession.startRace(this.gameMode, this.driver);
                        break;
                
                }
                 break;
             } catch (IOException e) {
                 // An IOException is rethrown as a RuntimeException carrying its message, which
                 // leaves the method before endLoading runs.
                 throw new RuntimeException(e.getMessage());
             }
     }
    	 GameUtils.midlet.endLoading();
    }

    
    /**
     * Exposes GameCanvas's off-screen graphics publicly for the drawing helpers.
     */
    public Graphics getGraphics() {
		return super.getGraphics();
	}


	/**
	 * Lists the languages of the bundled pack set; string 70 of pack 0 tells which set it is, and
	 * only the set whose second name is "FRENCH" has a seventh entry.
	 */
	public final void drawLanguageMenu() {
        Graphics g = getGraphics();
        if (this.enteringState) {
            String[] languageNames;
            String language = getString(70);
            if (language.equals("FRENCH")) {
                languageNames = new String[7];
            } else {
                languageNames = new String[6];
            }
            languageNames[0] = getString(69);
            languageNames[1] = getString(70);
            languageNames[2] = getString(71);
            languageNames[3] = getString(72);
            languageNames[4] = getString(73);
            languageNames[5] = getString(74);
            if (language.equals("FRENCH")) {
                languageNames[6] = getString(75);
            }
            setMenu(languageNames, "menubackground", getString(67), "", true, 60, g);
        }
        g.setColor(16777215);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        int i = drawMenu(g);
        switch (i) {
            case 0:
                nextState = -1;
                break;
            case 1:
                // Back keeps the current pack and goes to the main menu.
                setCursor(0);
                nextState = stateMainMenu;
                break;
            default:
                // The entry at position p loads pack p, matching the indices detectLanguage
                // assigns; for example, the third entry loads pack 2.
                languageIndex = i - 2;
                loadLanguage(languageIndex);
                nextState = stateMainMenu;
                setCursor(0);
                closeMenu(false, 0);
                break;
            
        }
    }
    
    
	/**
	 * Registers the canvas as listener for its soft-key commands and starts bottomY at the screen
	 * height.
	 */
	private final void init() {
		 this.setCommandListener(this);
	        this.bottomY = this.screenHeight;
	     
	 }

	    /**
	     * Requests soft-key labels for the current frame; resetSoftKeys clears them at the start
	     * of every tick, so a screen must call this each frame to keep them.
	     */
	    public final void setSoftKeys(String left, String right, boolean set, int param, boolean flag) {
	        this.leftLabel = left;
	        this.rightLabel = right;
	        this.softKeysSet = set;
	        this.softKeyParam = param;
	        this.softKeyFlag = flag;
	    }
	    /**
	     * Resets the per-frame request, so a frame that never calls setSoftKeys leaves the
	     * existing commands untouched.
	     */
	    private final void resetSoftKeys() {
	        this.leftLabel = null;
	        this.rightLabel = null;
	        this.softKeysSet = false;
	        this.softKeyParam = -1;
	        this.softKeyFlag = false;
	    }
	    /**
	     * Adds a command when a label appears and removes it when the label turns null, but only
	     * in frames whose setSoftKeys passed true; an existing command is kept as it is even if
	     * its label text changes.
	     */
	    private final void updateSoftKeys(Graphics g) {
	        this.hasLeftLabel = this.leftLabel != null;
	        this.hasRightLabel = this.rightLabel != null;
	        if (this.softKeysSet) {
	            if (this.leftCommand != null) {
	                if (this.leftLabel == null) {
	                    removeCommand(this.leftCommand);
	                    this.leftCommand = null;
	                }
	            } else if (this.leftLabel != null) {
	                // The left label becomes an OK command and the right one a BACK command, which
	                // commandAction turns into actions 10 and 11.
	                this.leftCommand = new Command(this.leftLabel, Command.OK, 1);
	                addCommand(this.leftCommand);
	            }
	            if (this.rightCommand != null) {
	                if (this.rightLabel == null) {
	                    removeCommand(this.rightCommand);
	                    this.rightCommand = null;
	                }
	            } else if (this.rightLabel != null) {
	                this.rightCommand = new Command(this.rightLabel, Command.BACK, 1);
	                addCommand(this.rightCommand);
	            }
	            this.prevLeftLabel = this.leftLabel;
	            this.prevRightLabel = this.rightLabel;
	        }
	    }
	    
	    /**
	     * Loads pack 0 first, then picks a pack index from the first two letters of the device
	     * locale. English is always 0, other languages map to 1 to 6 depending on which set string
	     * 70 names, and a locale with no match leaves -1.
	     */
	    public void detectLanguage() {
	        languageIndex = -1;
	        loadLanguage(languageIndex + 1);
	        String locale = System.getProperty("microedition.locale");
	        if (locale == null) {
	            return;
	        }
	        // ignoreCase is false, so the comparison is case-sensitive and "EN" would not match.
	        if (locale.regionMatches(false, 0, "en", 0, 2)) {
	            languageIndex = 0;
	            return;
	        }
	        // the second listed language tells which set of language packs is bundled
	        String language = getString(70);
	        if (language.equals("FRENCH")) {
	            if (locale.regionMatches(false, 0, "fr", 0, 2)) {
	                languageIndex = 1;
	            } else if (locale.regionMatches(false, 0, "de", 0, 2)) {
	                languageIndex = 2;
	            } else if (locale.regionMatches(false, 0, "pt", 0, 2)) {
	                languageIndex = 3;
	            } else if (locale.regionMatches(false, 0, "nl", 0, 2)) {
	                languageIndex = 4;
	            } else if (locale.regionMatches(false, 0, "it", 0, 2)) {
	                languageIndex = 5;
	            } else if (locale.regionMatches(false, 0, "es", 0, 2)) {
	                languageIndex = 6;
	            }
	        } else if (language.equals("SLOVENIAN")) {
	            if (locale.regionMatches(false, 0, "sl", 0, 2)) {
	                languageIndex = 1;
	            } else if (locale.regionMatches(false, 0, "sk", 0, 2)) {
	                languageIndex = 2;
	            } else if (locale.regionMatches(false, 0, "cs", 0, 2)) {
	                languageIndex = 3;
	            } else if (locale.regionMatches(false, 0, "hr", 0, 2)) {
	                languageIndex = 4;
	            } else if (locale.regionMatches(false, 0, "pl", 0, 2)) {
	                languageIndex = 5;
	            }
	        } else if (language.equals("HUNGARIAN")) {
	            if (locale.regionMatches(false, 0, "hu", 0, 2)) {
	                languageIndex = 1;
	            } else if (locale.regionMatches(false, 0, "ru", 0, 2)) {
	                languageIndex = 2;
	            } else if (locale.regionMatches(false, 0, "ro", 0, 2)) {
	                languageIndex = 3;
	            } else if (locale.regionMatches(false, 0, "bg", 0, 2)) {
	                languageIndex = 4;
	            } else if (locale.regionMatches(false, 0, "uk", 0, 2)) {
	                languageIndex = 5;
	            }
	        } else if (language.equals("CHINESE")) {
	            if (locale.regionMatches(false, 0, "zh", 0, 2)) {
	                languageIndex = 1;
	            } else if (locale.regionMatches(false, 0, "ar", 0, 2)) {
	                languageIndex = 2;
	            } else if (locale.regionMatches(false, 0, "th", 0, 2)) {
	                languageIndex = 3;
	            } else if (locale.regionMatches(false, 0, "tr", 0, 2)) {
	                languageIndex = 4;
	            } else if (locale.regionMatches(false, 0, "el", 0, 2)) {
	                languageIndex = 5;
	            }
	        }
	    }

	    /**
	     * Replaces languageChars with the text of excl_lang<i>.bin; for example, the byte pair
	     * 0x41, 0x00 after the header becomes 'A'.
	     */
	    public void loadLanguage(int i) {
	        System.out.println("load_language_pack{");
	        byte[] filePayload = loadBinary("excl_lang" + i + ".bin");
	        StringBuffer stringBuffer = new StringBuffer();
	        // two-byte header, then little-endian 16-bit characters
	        int j = 2;
	      
	        // A trailing odd byte is dropped, because each character needs both bytes of its pair.
	        while (j + 1 < filePayload.length) {
	            int byte1 = filePayload[j];
	            // Java bytes are signed, so adding 256 turns -1 into 255 before the bytes are
	            // combined.
	            if (byte1 < 0) {
	                byte1 += 256;
	            }
	            int byte2 = filePayload[j + 1];
	           
	            if (byte2 < 0) {
	                byte2 += 256;
	            }
	            stringBuffer.append((char) (byte1 | (byte2 << 8)));
	            j += 2;
	        }
	        languageChars = stringBuffer.toString().toCharArray();
	        System.out.println(languageChars);
	        System.out.println("load_language_pack}");
	    }
	    
	 
	/**
	 * Picks outline and fill colors by type, then draws the string outlined. Type 0 fills with
	 * textColorDark over a textColorLight outline, type 2 uses the highlight pair and resets the
	 * font, and any other type fills light over dark.
	 */
	public final void drawText(String s, int x, int y, int orientation, int type,Graphics g){	
		int color2 = textColorDark;
        int color1 = textColorLight;
        if(type == 0){
            color2 = textColorLight;
            color1 = textColorDark;
        }
        if(type == 2) {
        	color2 = highlightColor;
            color1 = secondaryColor;  
            g.setFont(font);
        }
        drawOutlinedText(g, s, x, y, color2, color1);
	}
	/**
	 * Centers the text on each axis when asked and otherwise uses the margins as coordinates; for
	 * example, a 100-pixel string on a 240-pixel screen starts at x = 70.
	 */
	public final void drawCenteredText(String string, int type, boolean centeredX, int xMargin, boolean centeredY, int yMargin,Graphics g) {
	        int x = xMargin;
	        int y = yMargin;
	        if (centeredX) {
	            x = (this.screenWidth - stringWidth(type,string,g)) >> 1;
	        }
	        if (centeredY) {
	            y = (this.screenHeight - fontHeight(type,g)) >> 1;
	        }
	        drawText(string, x, y, 0, type,g);
	    }
	 /**
	  * Draws the string in color1 at the eight surrounding one-pixel offsets, then in color2 on
	  * top, which gives a one-pixel outline.
	  */
	 private void drawOutlinedText(Graphics g, String s, int x, int y,int color1,int color2) {
	        g.setColor(color1);
	        g.drawString(s, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
	        g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
	        g.drawString(s, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
	        g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
	        g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
	        g.drawString(s, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
	        g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
	        g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
	        g.setColor(color2);
	        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	    }
	    /**
	     * Never returns: the calling thread spins here for good, and it is the stop used for
	     * resource errors.
	     */
	    public void halt() {
	        int i=0;
			while(i==0){
	        	
	        }
	    }

	   
	    /**
	     * On an IOException the thread stops in halt, so in that case the method never returns.
	     */
	    public Image loadImage(String name) {
	    Image result=null;
		try {
			result = RaceCanvas.loadImage("/gfx/" + name + ".png");
		} catch (IOException e) {
			halt();
		}
		return result;
	    }

	   
	   
	    /**
	     * Looks the name up as a resource of this class; a null result means the resource is
	     * absent.
	     */
	    private final InputStream openResource(String name) {
	        return getClass().getResourceAsStream(name);
	    }

	    /**
	     * Finds the length by skipping as far as possible on one stream, then reopens the resource
	     * and reads until that many bytes are in.
	     */
	    private final byte[] readBinary(String filePath) {
	        byte[] fileData = null;
	        try {
	            InputStream inputStream = openResource("/binary/" + filePath);
	            if (inputStream == null) {
	                halt();
	            }
	            // skipping as far as possible yields the resource length
	            int length = (int) inputStream.skip(2147483647L);
	            inputStream.close();
	            InputStream inputStream2 = openResource("/binary/" + filePath);
	            fileData = new byte[length];
	            // read may return fewer bytes than requested, so the loop repeats for the
	            // remaining count.
	            for (int bytesRead = 0; bytesRead < length; bytesRead += inputStream2.read(fileData, bytesRead, length - bytesRead)) {
	            }
	            inputStream2.close();
	        } catch (IOException e) {
	            halt();
	        }
	        return fileData;
	    }

	    
	    /**
	     * Returns the resource bytes or halts, so a caller that gets a result can use it without a
	     * null test.
	     */
	    public final byte[] loadBinary(String filePath) {
	        byte[] data = readBinary(filePath);
	        if (data == null) {
	            halt();
	        }
	        return data;
	    }
	    
	    
	    /**
	     * Wraps the string with the given index through GameUtils.wrapText and splits it at '\n',
	     * dropping '\r'. A final '\n' is appended so the last line is kept, and the lines are
	     * counted first to size the array; for example, "a\nb" yields two lines and "" yields one
	     * empty line.
	     */
	    public final String[] loadTextLines(int returnWithoutBreaks) {
       String text = GameUtils.wrapText(getString(returnWithoutBreaks));
       String terminated = new StringBuffer().append(text).append('\n').toString();
        int numLines = 0;
        int pos = 0;
        while (pos < terminated.length()) {
            if (terminated.charAt(pos) == '\n') {
                numLines++;
            }
            pos++;
        }
       String line = new String();

        String[] lines = new String[numLines];
    
int count1 = 0;
int charIndex = 0;
while (charIndex < terminated.length()) {
    char ch = terminated.charAt(charIndex);
    if (ch != '\n') {
        if (ch != '\r') {
            line = new StringBuffer().append(line).append(ch).toString();
        }
    } else {
        lines[count1++] = line;
        line = "";
    }
    charIndex++;
}
return lines;
}
	

	    // strings of the language pack are separated by '}'
	    public final String getString(int index) {
	        // Skips index separators, then returns the characters up to the next '}' or the end;
	        // for example, in "A}B}C" index 1 gives "B", and an index past the last string gives
	        // "".
	        int currentStr = 0;
	        int i = 0;
	        while (i < languageChars.length && currentStr < index) {
	            if (languageChars[i] == '}') {
	                currentStr++;
	            }
	            i++;
	        }
	       StringBuffer stringBuffer = new StringBuffer();
	        while (i < languageChars.length) {
	            char c = languageChars[i];
	            if (c == '}') {
	                break;
	            }
	            stringBuffer.append(c);
	            i++;
	        }
	        return stringBuffer.toString();
	    }
	    
	   
	    /**
	     * Measures with the Graphics' current font, so the result depends on what was last set on
	     * g.
	     */
	    public final int stringWidth(int font,String s,Graphics g) {
	    	Font f=g.getFont();
			return f.stringWidth(s);
	    }
	    
	    /**
	     * Always the height of this.font, whatever the arguments.
	     */
	    public final int fontHeight(int font,Graphics g) {
    		return this.font.getHeight();
	    }
	    
	    /**
	     * Stores the items and soft-key labels, loads the background and lays out the rows; a
	     * state calls it on its entering frame, before drawMenu.
	     */
	    public void setMenu(String[] items, String backgroundName, String leftSoftKeyLabel,String rightSoftKeyLabel, boolean scrollable, int titleHeight,Graphics g) {
	       this.menuItems=items;
	       this.menuLeftLabel=leftSoftKeyLabel;
	       this.menuRightLabel=rightSoftKeyLabel;
	       this.background=loadImage("menubackground");
	       if(scrollable){
	       	font=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	    	g.setFont(font);
	       } else{
	       	font=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	           g.setFont(font);
	       }
	       this.scrollable=scrollable;
	       this.titleHeight=titleHeight;
	       // Non-scrollable pages use the full height for text.
	       if (!scrollable) {
	       	this.titleHeight = 0;
	       }
	      // For example, with a 320-pixel screen, a title of 60 and a 15-pixel font, y1 is 61 and
	      // 17 rows fit; seven items then start at 61 + (259 - 105) / 2 = 138.
	      int fontHeight = fontHeight(this.fontIndex,g);
	      int y1 = this.titleHeight+1;
		  int h1 = this.screenHeight - y1;
		   this.visibleRows = h1 / fontHeight;
		   if (this.visibleRows > this.menuItems.length) {
		       this.visibleRows = this.menuItems.length;
		   }
		   this.firstRowY = y1 + ((h1 - (this.visibleRows * fontHeight)) / 2);
		   if (scrollable) {
		       this.itemMarks = new int[this.menuItems.length];
		   }
		   this.cursorIndex = 0;
		   this.scrollOffset = 0;
		   // The cursor hint left by closeMenu is used once and then reset, and falls back to 0 if
		   // the new menu is too short for it.
		   if (scrollable) {
		       this.cursorIndex = this.initialCursor;
		       if (this.cursorIndex > this.menuItems.length - 1) {
		           this.cursorIndex = 0;
		       }
		       this.initialCursor = 0;
		   }
  }
	    /**
	     * Tears down the current menu: it can drop the background, discards the marks, removes
	     * both soft-key commands and, for a scrollable menu only, records initialCursor for the
	     * next setMenu.
	     */
	    public void closeMenu(boolean disposeBackground, int initialCursor) {
	        if (disposeBackground) {
	            this.background = null;
	        }
	        this.itemMarks = null;
	        if (this.scrollable) {
	            this.initialCursor = initialCursor;
	        }
	        if (this.leftCommand != null) {
	            removeCommand(this.leftCommand);
	            this.leftCommand = null;
	        }
	        if (this.rightCommand != null) {
	            removeCommand(this.rightCommand);
	            this.rightCommand = null;
	        }
	        this.leftLabel = null;
	        this.rightLabel = null;
	    }
	    /**
	     * Valid only for a scrollable menu, because itemMarks is allocated only then.
	     */
	    public void setMark(int index, boolean selected) {
	        this.itemMarks[index] = selected ? 2 : 1;
	    }
	    /**
	     * Takes effect on the next drawMenu, which scrolls the window to show the row.
	     */
	    public void setCursor(int index) {
	        this.cursorIndex = index;
	    }
  
	    // returns 0 while idle, 1 on back, 2 + cursor on select
	    public int drawMenu(Graphics g){
	        // Draws one frame of the current menu and reacts to the previous frame's action. It
	        // returns 0 while idle, 1 on the right soft key, and 2 + cursor on fire or the left
	        // soft key. Movement is applied after drawing, so it shows on the next frame.
	        setSoftKeys(this.menuLeftLabel,this.menuRightLabel, true, 16777215, false);
	        g.setFont(this.font);
	        if (this.scrollable) {
	            // Keeps the cursor inside the visible window; for example, with 4 rows, offset 0
	            // and cursor 5, the offset becomes 5 - 3 = 2, showing rows 2 to 5.
	            if (this.scrollOffset > this.cursorIndex) {
	                this.scrollOffset = this.cursorIndex;
	            } else if (this.scrollOffset < this.cursorIndex - (this.visibleRows - 1)) {
	                this.scrollOffset = this.cursorIndex - (this.visibleRows - 1);
	            }
	            if (this.background != null) {
	                g.drawImage(this.background, (this.screenWidth - this.background.getWidth()) >> 1, (this.screenHeight - this.background.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);

	            } else {
	                g.setColor(0, 0, 128);
	                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
	            }
	        } else {
	            g.setColor(0, 0, 128);
	            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
	        }
	        int type = 0;
			 int paletteType = type;
	        // While blinkMask is 1, the cursor row uses type 1 on even ticks and type 0 on odd
	        // ones, so it flashes.
	        if (this.scrollable && (this.tickCount & this.blinkMask) == 0) {
	            paletteType = 1;
	        }
	        int fontHeight = fontHeight(type,g);
	        for (int i = 0; i < this.visibleRows; i++) {
	            int row = this.scrollOffset + i;
	            if (row < this.menuItems.length) {
	                int itemPaletteType = row == this.cursorIndex ? paletteType : type;
	                drawCenteredText(this.menuItems[row], itemPaletteType, true, 0, false, (i * fontHeight) + this.firstRowY,g);
	                if (this.scrollable && this.itemMarks[row] == 2) {
	                    drawText("O", 10, (i * fontHeight) + this.firstRowY, 0, itemPaletteType,g);
	                }
	            }
	        }
	        if (this.scrollable) {
	            if (this.prevAction == 1) {
	                if (this.cursorIndex > 0) {
	                    this.cursorIndex--;
	                }
	            } else if (this.prevAction == 2 && this.cursorIndex < this.menuItems.length - 1) {
	                this.cursorIndex++;
	            }
	        } else if (this.prevAction == 1) {
	            if (this.scrollOffset > 0) {
	                this.scrollOffset--;
	            }
	        } else if (this.prevAction == 2 && this.scrollOffset < this.menuItems.length - this.visibleRows) {
	            this.scrollOffset++;
	        }
	        if (this.prevAction == 10 || this.prevAction == 5) {
	            return 2 + this.cursorIndex;
	        } else if (this.prevAction == 11) {
	            return 1;
	        }
   	 return 0;
       }
	    
    /**
     * Draws the header image, the title and the options below mid-screen, moves the cursor from
     * the previous frame's up or down, and returns it. The cursor is bounded by maxSelection, so
     * it never lands on an entry at or past that count.
     */
    private int drawSelectableList(String[] options, int itemCount, int maxSelection, String title, int cursorIndex,Graphics g) {
       g.drawImage(this.headerImage, (this.screenWidth - this.headerImage.getWidth()) >> 1, 0, Graphics.TOP | Graphics.LEFT);
        drawCenteredText(title, 1, true, 0, false, 60,g);
        // Moving down is bounded by maxSelection rather than itemCount; for example, with
        // unlockedLevels 2 the cursor stays on index 0 or 1.
        if (this.prevAction == 2 && cursorIndex < maxSelection - 1) {
            cursorIndex++;
        }
        if (this.prevAction == 1 && cursorIndex > 0) {
            cursorIndex--;
        }
        for (int optionIndex = 0; optionIndex < itemCount; optionIndex++) {
            if (cursorIndex == optionIndex) {
                if ((this.tickCount & this.blinkMask) == 0) {
                    drawCenteredText(options[optionIndex], 1, true, 0, false, (this.screenHeight / 2) + (fontHeight(1,g) * (optionIndex + 1)),g);
                } else {
                    drawCenteredText(options[optionIndex], 0, true, 0, false, (this.screenHeight / 2) + (fontHeight(0,g) * (optionIndex + 1)),g);
                }
            } else {
                drawCenteredText(options[optionIndex], 0, true, 0, false, (this.screenHeight / 2) + (fontHeight(0,g) * (optionIndex + 1)),g);
            }
            // entries that are still locked are struck through
            if (optionIndex >= maxSelection) {
                // Locked entries get two lines across the text width, one pixel above and one
                // below the middle of their row.
                g.setColor(16711680);
                int underlineY = (this.screenHeight / 2) + (fontHeight(0,g) * (optionIndex + 1)) + (fontHeight(0,g) >> 1);
                int textWidth = stringWidth(0,options[optionIndex],g);
                int x1 = (this.screenWidth - textWidth) >> 1;
                g.drawLine(x1, underlineY - 1, x1 + textWidth, underlineY - 1);
                g.drawLine(x1, underlineY + 1, x1 + textWidth, underlineY + 1);
            }
        }
        return cursorIndex;
    }
    /**
     * Handles track choice. On entry it loads the title, header, four level names and the unlocked
     * count, and each frame it lets the player move among unlocked tracks, then go back or start
     * the selected one.
     */
    public void drawTrackSelect(Graphics g) {
        if (this.enteringState) {
            this.levelsTitle = getString(29);
            this.headerImage = loadImage("menubackground");

            setSoftKeys(getString(67), getString(66), true, 16777215, false);
         
            this.levelNames = new String[4];
            for (int i = 0; i < 4; i++) {
                this.levelNames[i] = getLevelName(i);
            }
            // Only the first byte of the record is used.
            byte[] readRecord = GameUtils.readRecord("unlocked");
            this.unlockedLevels = readRecord == null ? (byte) 1 : readRecord[0];
        }
        this.levelCursor = drawSelectableList(this.levelNames, 4, this.unlockedLevels, this.levelsTitle, this.levelCursor,g);
        this.nextState = -1;
        if (this.prevAction == 11) {
            closeMenu(false, 1);
            nextState = stateMainMenu;
        }
        // Starts track levelCursor + 1; the ResultScreen is constructed with this canvas, but this
        // method does not show it.
        if (this.prevAction == 5 || this.prevAction == 10) {
            this.paused = true;
            closeMenu(false, 0);

            int level = this.levelCursor + 1;
            try {
                RaceSession raceSession = new RaceSession(this.gameMode, level, "/tracks/", "/");
                new ResultScreen(this.gameMode, this.driver, raceSession, this);
                raceSession.startRace(this.gameMode, this.driver);
            } catch (IOException e) {
                throw new RuntimeException(e.getMessage());
            }
            this.nextState = stateFinish;
        }
        // Drops the header image whenever the screen is left.
        if (this.nextState != this.currentState && this.nextState != -1) {
            this.headerImage = null;
        }
    }

    /**
     * Level names are consecutive strings starting at index 31.
     */
    private String getLevelName(int levelIndex) {
        return getString(31 + levelIndex);
    }

    
    

	 /**
	  * resume and pauseGame set the flag that makes run skip tick.
	  */
	 public void resume() {
	    	 this.paused=false;
	 }
	 public void pauseGame() {
	    	 this.paused=true;
	    	 
	 }
	 /**
	  * Fills highscoreLines from numbered track folders starting at 1, and stops at the first
	  * folder without info.bin or at any read error.
	  */
	 public void loadTrackInfo() {
		 int index = 0;
		 try {
			 int track = 1;
			 while (true) {
				 InputStream info = ResourceLoader.openResource(new StringBuffer().append("/tracks/").append(track).append("/info.bin").toString());
				 if (info == null) {
					 return;
				 }
				 DataInputStream data = new DataInputStream(info);
				 // The stored short minus 60 is the index passed to getLevelName.
				 int levelNameIndex = data.readShort() - 60;
				 ResourceLoader.readChars(data);
				 String bestScorer;
				 // a saved highscore replaces the default one stored with the track
				 if (GameUtils.readRecord(new StringBuffer().append("highscore").append(track).toString()) != null) {
					 // When a saved record exists, the rest of info.bin is not read; the scorer
					 // and the time come from the record instead.
					 data.close();
					 data = new DataInputStream(new ByteArrayInputStream(GameUtils.readRecord(new StringBuffer().append("highscore").append(track).toString())));
					 bestScorer = data.readUTF();
				 } else {
					 bestScorer = new String(ResourceLoader.readChars(data));
				 }
				 // Both sources end with an int time and then one byte, which is read and not
				 // kept.
				 int score = data.readInt();
				 data.readByte();
				 data.close();
				 String levelName = getLevelName(levelNameIndex);
				 // Each track writes three consecutive entries, so index grows by 3 per track.
				 highscoreLines[index++] = levelName;
				 String scoreLine = new StringBuffer().append(bestScorer).append(" : ").append(GameUtils.formatTime(score)).toString();
				 highscoreLines[index++] = scoreLine;
				 highscoreLines[index++] = "";
				 track++;
			 }
		 } catch (IOException e) {
		 }
	    }

	 /**
	  * Shows the lines from loadTrackInfo as a scrollable list; any select or back returns to the
	  * main menu.
	  */
	 public void drawHighscores(Graphics g) {
		 if (this.enteringState) {
			 setMenu(this.highscoreLines, "menubackground","","", true, 60,g);
	     }
	     if (drawMenu(g) != 0) {
	         this.nextState = stateMainMenu;
	     }
	 }
	 
	 /**
	  * Replaces a '%' and everything after it with the MIDlet version; for example, "Version %"
	  * becomes "Version " followed by the version property.
	  */
	 String expandVersion(String s)
	    {
	        int i = 0;
        for(; i < s.length(); i++)
            if(s.charAt(i) == '%')
                s = new StringBuffer().append(s.substring(0, i)).append(version).toString();

        return s;
	    }

}
