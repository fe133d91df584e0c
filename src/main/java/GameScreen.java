/*
 * Runs the play screen of a tile-based MIDP game: it loads a level map from the resource named
 * after screenId, keeps a hero and up to 30 actors, scrolls a camera over the map, and draws the
 * map layers, sprites, mini-game overlays and a dialogue panel. tick advances frameTick and then,
 * while eventPending is set, steps the scene script chosen by screenId and stepCounter; otherwise
 * it runs the screen's mini-game checks and moves every actor. paintScreen draws a frame and also
 * advances the banner, save and mini-game states by frameTick. Screen changes set levelKey and
 * call canvas.setState(4); initLevel chooses the rules page and calls loadLevel, which places the
 * hero from spawnPoints and builds actors out of map cells. A Timer runs ScheduledEvent tasks on
 * its own thread, and those tasks move actor 29 or start the fade.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameScreen {
    /**
     * The owning canvas. It supplies screen size, fonts, help text and pages, loaded sprite images
     * and sound. Its hudVisible flag blocks keys in handleKeyPress and is what scene scripts wait
     * on.
     */
    private GameMenuCanvas canvas;

    /**
     * Only the start notice in paintRules uses this font; paintScreen sets canvas.font for
     * everything else.
     */
    protected Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /**
     * Actor slots that addActor keeps in ascending y order, with slot 29 reserved for kind 239.
     * Some screens also write slots 0 to 2 directly, such as the three kind 1000 lane markers of
     * screen 5 and the kind 225 actor in slot 0 on screen 14.
     */
    private MovingPoint[] actors;

    /**
     * The hero, kind 228. It is null after startLevel(0) and from step 10 of runBridgeScene. While
     * it is null, collidesWithActor reports nothing and paintMap skips it, and loadLevel creates a
     * new one when a later load needs it.
     */
    protected MovingPoint player;

    /**
     * Ground images. A cell's ground value n draws mapTiles[n - 1], and 0 draws nothing.
     */
    protected Image[] mapTiles;

    /**
     * Overlay images, drawn after all actors so they cover them; value n draws overlayTiles[n -
     * 1]. Entries 98 and 99 are also drawn under kind 229 actors.
     */
    public Image[] overlayTiles;

    /**
     * Object-layer images, where value n draws decorTiles[n - 1]. Entry 60 is the image of the
     * pushable kind 61 block.
     */
    protected Image[] decorTiles;

    /**
     * Second ground set for screen 5, loaded by loadLevelImages. drawLaneSprite picks from it by
     * tile value minus 21 or minus 30, depending on the lane's state.
     */
    protected Image[] effectImages;

    /**
     * Two image strips per actor kind, indexed [kind - 225][pose], so kind 225 uses row 0 and kind
     * 242 uses row 17. decodeTile and loadLevelImages fill the rows a screen needs from
     * canvas.loadedSprites.
     */
    protected Image[][] spriteImages;

    /**
     * Hero strips indexed by player.pose. Strip 3 is used instead for the single frame after a
     * block push.
     */
    protected Image[] heroImages;

    /**
     * Interface images by index: 2 and 5 are the banners of screenMode 1 and 2, 6 the panel
     * corners, 7 the save screen, 3 the marker under actors, 4 the keypad dots, 9 the keypad
     * backdrop, 8 the lane marks of screen 5, 1 the spot sprite and 0 the fade image.
     */
    protected Image[] uiImages;

    /**
     * Speaker images, indexed by the values in effigyIndexes.
     */
    protected Image[] effigyImages;

    /**
     * Packed cell values by [row][col]. loadLevel stores them after decodeTile has taken actor and
     * hero entries out of the object digits.
     */
    protected long[][] mapData = null;

    /**
     * Maps a levelKey string to a spawn cell string. loadLevel converts the value v into the hero
     * position (v / 100 * 16, v % 100 * 16).
     */
    private Hashtable spawnPoints;

    /**
     * Names the spawn entry the next loadLevel uses. Exits build it as screenId * 100 + trigger,
     * scenes set it directly, and initLevel clears it once the level is loaded. A key missing from
     * spawnPoints leaves the hero where it is.
     */
    protected String levelKey;

    /**
     * Pairs of level key and spawn cell (column*100 + row), loaded into spawnPoints by the
     * constructor. The 84 entries form 42 pairs, which is the constructor's loop bound.
     */
    private String[] spawnTable = new String[] {
            "1", "110", "100", "1505", "102", "918", "201", "800", "203", "107", "206", "0818",
            "302", "1508", "304", "1018", "322", "407", "403", "2809", "602", "801", "607", "101",
            "615", "1117", "706", "1409", "708", "306", "807", "520", "809", "403", "908", "802",
            "910", "502", "912", "701", "1009", "203", "1209", "803", "911", "401", "913", "701",
            "1109", "204", "1309", "803", "1506", "801", "1516", "718", "1617", "715", "1715",
            "1305", "1718", "718", "1720", "1506", "1817", "401", "1819", "1424", "1918", "712",
            "2017", "105", "2021", "818", "2120", "501", "2203", "2010", "2324", "824", "727",
            "406", "2707", "608"
    };

    /**
     * Effigy (speaker image) per dialogue page, with the row chosen by canvas.helpIndex and the
     * column by the page number. -1 draws no effigy. In row 0, entry 6 also tells runOpeningScene
     * to point the camera at the first actor.
     */
    protected int[][] effigyIndexes = new int[][] {
            {-1, 6, 6, 6, 3, 6, -1, 6, -1, 3, 6, 3, 3, 6, 3, 6, 3, 6},
            {-1, 3, -1, 3, -1, 3, -1, 16, 3, 16, 3, 16, 3, 16, 3, 16, 3, 16, 3, 16, 3, 16, 3, 16, 3, 3},
            {-1, -1, 3, 3, 3, -1, 2, 1, -1, 1},
            {-1, 2, 1, 3, 2, 3, 2, 3},
            {-1, 3, 2, 1, 3},
            {2, 1, 9, 1, 2, 9, -1, 9, 15, 2, 9, 2, 9, 2, 9, 15, 9, 15, 9, 2},
            {-1, 10, 3, 10, 3, 10, 3, 10, 3, 10, 3},
            {3, 10, 3},
            {-1, 3},
            {3, -1},
            {-1, 3, -1, 16, 3, 16, 3},
            {3, -1},
            {-1, 3, 16, -1, 16, 3, 16, 3, 3, 3, 16, 3, 16, 3},
            {-1, 4, 8, 5, 3, 8, 5, -1, 12, 13, -1, 3, 12, 3, 14, 13, 3, 12, 3, -1, -1, 5, 4, -1, 3},
            {13, 12, 14, 3, 11, -1, 3, 11, 3, 11, -1, 11, 7, 11, 3, -1, 3, -1, 3},
            {3, -1},
            {7, 11, 3, -1, 7, 11, 7, 11, 3, 11, 3, -1, 8},
            {-1, 3, -1, -1, -1, 3, -1, 3, 3, 3, 3},
            {-1, 3, -1, 3, 4, 3, 4},
            {4, -1, 3, -1, 4, -1, 4, 4}
    };

    /**
     * Cell size in pixels. paintMap, collidesWithTile and the spawn conversion also use the
     * literal 16, so all of them must change together.
     */
    private final int tileSize = 16;

    /**
     * Current map number. It names the map resource and chooses the background color and the
     * mini-game in tick and paintScreen; together with stepCounter it also chooses the scene
     * script.
     */
    protected int screenId;

    private int mapRows;

    private int mapCols;

    private int screenWidth;

    private int screenHeight;

    /**
     * Screen x up to which paintMap draws columns. When the map is narrower than the screen, it is
     * the map width plus half of the spare width, which matches the centered camera.
     */
    public int viewRight;

    /**
     * Screen y up to which paintMap draws rows, computed like viewRight. moveActor also uses it as
     * the distance from the hero beyond which actors stay still.
     */
    public int viewBottom;

    /**
     * Map width minus screen width. When it is negative, both camera methods set cameraX to half
     * of it, which shifts the map right by half the spare width and so centers it.
     */
    private int maxCameraX;

    /**
     * Map height minus screen height, with the same centering rule as maxCameraX.
     */
    private int maxCameraY;

    /**
     * Map coordinate of the screen's left edge; everything on the map is drawn at its map x minus
     * cameraX.
     */
    protected int cameraX;

    protected int cameraY;

    protected int spareCounter;

    private int startValue;

    /**
     * First wrapped help line shown in the panel, which shows three lines from here.
     */
    protected int textOffset;

    /**
     * While this is set, tick runs only the scene script and handleKeyPress ignores keys, so play
     * pauses. Scene scripts clear it when they hand control back.
     */
    boolean eventPending;

    private Random random;

    /**
     * Background fill color, chosen in loadLevel by screenId range.
     */
    private int backColor;

    /**
     * Slot whose actor the hero is drawn just before in paintMap, so actors lower on screen cover
     * the hero. -1 matches no slot and hides the hero.
     */
    private int nearestIndex;

    /**
     * Number of addActor calls since initLevel, with kind 239 excluded. It also caps kind 242
     * actors on screens 10 and 11 and supplies serials in decodeTile.
     */
    private int actorCount;

    /**
     * Story position. Together with screenId it selects the scene in updateScene, some mini-games
     * and some dialogue branches; writeState saves it.
     */
    protected int stepCounter;

    /**
     * Starts at 2. triggerSuccess on screens 11 and 13 takes one away, and the game-over banner on
     * screens 19 and 21 leaves to canvas state 3 when it is 0 or less.
     */
    private byte lives;

    /**
     * One packed entry per spot on screen 19: trigger * 1000000 + x * 1000 + y, or 0 for a spot
     * not yet started. paintEffects unpacks x as (v / 1000) % 1000 and y as v % 1000, so both must
     * stay below 1000.
     */
    private long[] effectPositions;

    /**
     * Second at which each spot was started. It is set back to 0 once the spot has counted, and
     * that also stops the spot from counting again.
     */
    private long[] effectTimes;

    /**
     * Spots completed on screen 19; reaching 20 ends that mini-game.
     */
    protected int spotsCounted;

    /**
     * Story flag that writeState saves. It unlocks trigger 19, spot collection and trigger 55, and
     * turns on the spot display in paintEffects. Touching a kind 225 actor sets it, as does
     * triggerSuccess on screens 11 and 13.
     */
    private boolean alertOn;

    /**
     * Twenty codes of '0' and '1', played in order as gameCounter runs from 0 to 19. paintCodeGame
     * shows '0' as "<" and '1' as ">". Example: "101" is entered RIGHT, LEFT, RIGHT.
     */
    private static final String[] keyCodes = new String[] {
            "01", "001", "101", "0011", "1100", "11011", "00100", "11010", "10110", "111000",
            "000101", "101101", "101010", "010001", "1110001", "1101001", "1011011", "1100010",
            "00110010", "11001101"
    };

    /**
     * Wrapped rules text shown in screenMode 3; it must be set before that mode is entered.
     */
    private String[] rulesLines;

    // The mini-game's counter: mice caught, blocks on their marks, or the current code or prompt
    protected byte gameCounter;

    /**
     * Index of the character in the current code that the next LEFT or RIGHT must match.
     */
    protected byte charIndex;

    /**
     * Set together with lineDone when a whole code was typed correctly; paintCodeGame clears it
     * and moves on.
     */
    protected boolean lineShown;

    /**
     * Set when the current code is over, whether by a full correct entry, a wrong key or
     * checkCodeTimeout.
     */
    protected boolean lineDone;

    /**
     * Wrong answers in the code and prompt games; a count of 4 ends either game.
     */
    protected byte mistakeCount;

    /**
     * Set when the current code ended wrongly. paintCodeGame then shows a warning, and advanceLine
     * clears it.
     */
    private boolean lineWrong;

    /**
     * Answer state of the prompt game, and also the sprite column used for the current pad's dot:
     * 0 before the game starts, 1 while waiting or after a wrong key, 2 after the right key.
     */
    private byte keyState;

    /**
     * Current screen x of the shot on screen 24; it is drawn without subtracting cameraX.
     */
    private int slideX;

    /**
     * Current map y of the shot, drawn with cameraY subtracted.
     */
    private int slideY;

    /**
     * Where the shot goes: 4 px left of the non-leader actor, as set by tickWaterHazard.
     */
    private int targetX;

    private int targetY;

    /**
     * True while the shot is travelling; tickWaterHazard launches a new one only when this is
     * false.
     */
    protected boolean slideActive;

    protected long startSeconds;

    protected long nowSeconds;

    /**
     * Paint counter of the fade, running from 1 to 8. onActorMoved also reads it for kind 237.
     */
    private byte blinkCount;

    /**
     * Single timer thread for all ScheduledEvent tasks. Those tasks write actors[29], savedX,
     * savedY and fadeActive from that thread.
     */
    private Timer timer;

    /**
     * Lets only one scheduleTimer task be pending at a time; paintFade clears it when a fade ends.
     */
    private boolean timerScheduled;

    /**
     * Set by a tag 0 ScheduledEvent or by runEndingScene; paintFade draws while it is true.
     */
    private boolean fadeActive;

    /**
     * Sideways drift in -2..2 that advanceSway subtracts from the hero's x on screen 16.
     */
    protected byte sway;

    /**
     * Round of runSplashFall, from 1 to 4; startLevel(16) sets it to 1.
     */
    protected byte stage;

    /**
     * A remembered map position. It is the fade spot for paintFade, the last wait-marker spot on
     * lane screens, or the hero's spot in runEndingScene.
     */
    protected int savedX;

    protected int savedY;

    protected int spareValue;

    /**
     * 0 for play, 1 for the game-over banner set by triggerGameOver, 2 for the success banner set
     * by triggerSuccess, 3 for the rules list and 4 for the start notice. tick runs mini-game
     * checks and actor moves only in mode 0.
     */
    protected byte screenMode;

    /**
     * For each lane on screen 5, how many 100 ms steps its gauge has been falling. Each step
     * lowers the gauge by 8 times this count.
     */
    private int[] dropStep;

    /**
     * Gauge of each lane on screen 5, starting at 50000. paintGauges draws it gauges / 1000 px
     * wide, switching to the second color from 90000.
     */
    private int[] gauges;

    /**
     * Set by checkActorLane once the hero has stayed in a lane for 500 ms after the last direction
     * key; it lets the active gauge rise.
     */
    private boolean gaugeReady;

    /**
     * True while GAME_D holds a lane on screen 5. A direction key or a finished hold clears it.
     */
    private boolean holding;

    /**
     * Current step of the running scene script. initLevel resets it to 0, and so do
     * triggerGameOver and triggerSuccess on screen 22 before they start another script.
     */
    private int sceneStep;

    /**
     * Slots of the actors a scene controls, taken from addActor's result or found by kind. An
     * entry of the byte array that is never set reads 0.
     */
    private byte[] actorIndices;

    /**
     * Camera target of scene scripts. initLevel sets it to (0, 0), so a script that never sets it
     * keeps the view at the top left.
     */
    private int focusX;

    private int focusY;

    /**
     * Start of the current 10 s interval for markCrossing; startLevel and resetGame restart it on
     * lane screens.
     */
    protected long phaseStart;

    /**
     * Lane 0, 1 or 2 the hero stands in on screen 5, or 4 when it is between lanes.
     */
    protected int activeLane;

    /**
     * Lane n, from 1 to 5, sits at x laneOriginX + (n - 1) * laneSpan / 5 + 8. With 64 and 112,
     * the five lanes are at x 72, 94, 116, 139 and 161.
     */
    protected int laneOriginX;

    protected int unusedX;

    protected int laneSpan;

    /**
     * Start of the running time limit for checkTimeout and tickPrompt. On screen 5 it is instead
     * the 100 ms step clock of paintGauges.
     */
    private long lastTickMillis;

    /**
     * Time of the last lane change on lane screens, the last prompt window start on screen 22, or
     * the last direction key on screen 5.
     */
    private long lastMoveMillis;

    /**
     * Start of a GAME_D hold on screen 5, or the time the last shot arrived on screen 24.
     */
    private long lastPressMillis;

    /**
     * Length of the current time limit in ms, set per screen by startLevel and resetGame.
     */
    private long timeoutMillis;

    /**
     * Frame counter shared by advanceSway, paintWaitMarker, paintSlideTargets, checkCodeTimeout
     * and tickPrompt; each of them resets it when its own count completes.
     */
    private int animTicks;

    /**
     * Hit count of the wait and slide markers on lane screens, and the paint count of advanceLine
     * in the code game.
     */
    private int touchCount;

    /**
     * Makes paintMap draw uiImages[3] under every kind 227 actor; runBridgeScene sets and clears
     * it.
     */
    private boolean showMarker;

    /**
     * Set by checkCollectibles on trigger 68. paintScreen then shows the save screen in place of
     * the map until frame 20.
     */
    private boolean saving;

    private boolean loading;

    private String[] menuLabels;

    /**
     * Incremented by each tick. triggerGameOver, triggerSuccess, the save and runEndingScene reset
     * it to 0, and banners and the save screen are timed by it.
     */
    protected int frameTick;

    /**
     * Hero x as read back by readState; it is not copied into the hero here.
     */
    protected int savedPlayerX;

    protected int savedPlayerY;

    protected boolean unusedFlag;

    /**
     * The field initializers run before this body, so spawnTable already holds its entries when
     * the loop below copies them into spawnPoints.
     */
    GameScreen(GameMenuCanvas canvas) {
        this.spareCounter = 0;
        this.startValue = 2;
        this.textOffset = 0;
        this.eventPending = false;
        this.lives = 2;
        this.alertOn = false;
        this.rulesLines = null;
        this.lineShown = false;
        this.lineDone = false;
        this.mistakeCount = 0;
        this.lineWrong = false;
        this.keyState = 0;
        this.slideActive = false;
        this.timer = new Timer();
        this.timerScheduled = false;
        this.fadeActive = false;
        this.sway = 0;
        this.stage = 1;
        this.savedX = 0;
        this.savedY = 0;
        this.spareValue = 0;
        this.screenMode = 0;
        this.dropStep = new int[]{0, 0, 0};
        // Each screen 5 gauge starts halfway to the 100000 needed for completion.
        this.gauges = new int[]{50000, 50000, 50000};
        this.gaugeReady = false;
        this.holding = false;
        this.laneOriginX = 64;
        this.unusedX = 176;
        this.laneSpan = 112;
        this.saving = false;
        this.loading = false;
        // Four labels, selected by canvas.selectedIndex in paintMenu.
        this.menuLabels = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u91cd\u65b0\u5f00\u59cb",
                "\u8bfb\u53d6\u8bb0\u5f55", "\u8fd4\u56de\u83dc\u5355"};
        this.unusedFlag = false;
        this.canvas = canvas;
        this.screenWidth = canvas.screenWidth;
        this.screenHeight = canvas.screenHeight;
        this.screenId = 26;
        this.stepCounter = 50;
        this.random = new Random();
        // Fixed at 30 slots; addActor, paintMap and clearImages all rely on this length.
        this.actors = new MovingPoint[30];
        this.spawnPoints = new Hashtable();

        // Even entries are keys and odd entries are values. The table holds 42 distinct keys, so
        // no put replaces another.
        for(int i = 0; i < 42; ++i) {
            this.spawnPoints.put(this.spawnTable[i * 2], this.spawnTable[i * 2 + 1]);
        }

    }

    public int getScreenId() {
        return this.screenId;
    }

    public void setScreenId(int screenId) {
        this.screenId = screenId;
    }

    /**
     * Drops the level's image and actor references and requests garbage collection. mapTiles,
     * overlayTiles, effectImages, spriteImages (with both inner entries of every row) and
     * effigyImages must all be non-null, because each one is walked. decorTiles, heroImages and
     * uiImages are left as they are.
     */
    protected void clearImages() {
        int i;
        for(i = 0; i < this.mapTiles.length; ++i) {
            this.mapTiles[i] = null;
        }

        for(i = 0; i < this.overlayTiles.length; ++i) {
            this.overlayTiles[i] = null;
        }

        for(i = 0; i < this.effectImages.length; ++i) {
            this.effectImages[i] = null;
        }

        for(i = 0; i < this.spriteImages.length; ++i) {
            this.spriteImages[i][0] = null;
            this.spriteImages[i][1] = null;
        }

        for(i = 0; i < this.effigyImages.length; ++i) {
            this.effigyImages[i] = null;
        }

        if (this.actors != null) {
            for(i = 0; i < 30; ++i) {
                this.actors[i] = null;
            }
        }

        System.gc();
    }

    /**
     * Draws one frame in layers: the background, the per-screen bands, then the save screen or the
     * map with its actors, then a banner (screenMode 1 or 2), the rules pages (3 and 4) or the
     * screen's mini-game overlay (0), and last the dialogue panel. Several branches also change
     * state, so banners and the save screen progress only as frames are painted.
     */
    public void paintScreen(Graphics g) {
        g.setFont(this.canvas.font);
        g.setColor(this.backColor);
        // Screens 8, 22 and 27 get a black frame with a 160 x 160 field in backColor at (8, 25);
        // every other screen is filled with backColor.
        if (this.screenId != 8 && this.screenId != 22 && this.screenId != 27) {
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(this.backColor);
            g.fillRect(8, 25, 160, 160);
        }

        // The second color fills bands given in map coordinates. Screens 4 and 15 fill the map
        // above y 64; 17 fills everything except the area left of x 224 and above y 286; 18 fills
        // the map above y 160; 20 fills the last 64 map pixels at the bottom. Tiles drawn later
        // cover these bands wherever cells have images.
        g.setColor(14399676);
        if (this.screenId != 4 && this.screenId != 15) {
            if (this.screenId == 17) {
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                g.setColor(this.backColor);
                g.fillRect(0, 0, 224 - this.cameraX, 286 - this.cameraY);
            } else if (this.screenId == 18) {
                g.fillRect(0, 0, this.screenWidth, 160 - this.cameraY);
            } else if (this.screenId == 20) {
                g.fillRect(0, this.screenHeight - (64 - (this.maxCameraY - this.cameraY)), this.screenWidth, 64 - (this.maxCameraY - this.cameraY));
            }
        } else {
            g.fillRect(0, 0, this.screenWidth, 64 - this.cameraY);
        }

        // The save screen replaces the map for 20 frames. For frames 0 to 7 a bar at (37, 109)
        // grows 7 px per frame, and canvas.saveGame runs once at frame 2. Frames 8 to 19 show the
        // second message, and frame 20 clears saving.
        if (this.saving) {
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            if (this.frameTick < 8) {
                g.drawImage(this.uiImages[7], this.screenWidth / 2, 100, 17);
                g.setColor(3496159);
                g.fillRect(37, 109, 7 * this.frameTick, 7);
                g.setColor(16777215);
                g.drawString("\u5b58\u50a8\u4e2d...", 60, 75, 20);
                if (this.frameTick == 2) {
                    this.canvas.saveGame();
                }
            } else if (this.frameTick < 20) {
                g.setColor(16777215);
                g.drawString("\u4fdd\u5b58\u6210\u529f", 65, 90, 20);
            } else if (this.frameTick == 20) {
                this.saving = false;
            }
        } else {
            this.paintMap(g, this.cameraX, this.cameraY);
        }

        // Game-over banner. triggerGameOver reset frameTick, so the image shows for frames 0 to
        // 14. Frames 15 to 29 decide where play goes, and from frame 30 some screens reload or
        // resume.
        if (this.screenMode == 1) {
            if (this.frameTick < 15) {
                g.drawImage(this.uiImages[2], this.canvas.screenWidth / 2, this.canvas.screenHeight / 2, 3);
            } else if (this.frameTick < 30) {
                // At frame 15 on screen 14, or on screen 16 at stepCounter 2, a scene follows:
                // eventPending is set and the canvas goes to state 17. The extra increment moves
                // frameTick past 15 at once, so a second paint in the same tick cannot match
                // again.
                if (this.frameTick == 15 && (this.screenId == 16 && this.stepCounter == 2 || this.screenId == 14)) {
                    ++this.frameTick;
                    this.eventPending = true;
                    this.canvas.setState((byte)17);
                }

                // Screens 5, 10 to 13 and 22 show the restart message in this window. Among the
                // others, screen 16 at stepCounter 16, screens 24 and 26, and screens 19 or 21
                // with no lives left go to canvas state 3 with needsClear set. Any other screen
                // does nothing here.
                if (this.screenId != 5 && this.screenId != 10 && this.screenId != 11 && this.screenId != 12 && this.screenId != 13 && this.screenId != 22) {
                    if (this.screenId == 16 && this.stepCounter == 16 || this.screenId == 24 || this.screenId == 26) {
                        this.canvas.needsClear = true;
                        this.canvas.setState((byte)3);
                    } else if ((this.screenId == 19 || this.screenId == 21) && this.lives <= 0) {
                        this.canvas.needsClear = true;
                        this.canvas.setState((byte)3);
                    }
                } else {
                    g.setColor(0);
                    g.drawString("\u6e38\u620f\u91cd\u65b0\u5f00\u59cb", this.canvas.screenWidth / 2 - 3, this.canvas.screenHeight / 2 - 3, 17);
                }
            } else if (this.screenId != 5 && this.screenId != 22) {
                if (this.screenId != 10 && this.screenId != 11) {
                    if (this.screenId == 12 || this.screenId == 13) {
                        this.levelKey = "912";
                        this.canvas.setState((byte)4);
                    }
                } else {
                    this.levelKey = "910";
                    this.canvas.setState((byte)4);
                }
            } else {
                this.screenMode = 0;
            }
        } else if (this.screenMode == 2) {
            if (this.frameTick < 10) {
                g.drawImage(this.uiImages[5], this.canvas.screenWidth / 2, this.canvas.screenHeight / 2, 3);
            } else if (this.screenId == 26 && this.stepCounter == 90) {
                if (this.frameTick > 25) {
                    this.canvas.needsClear = true;
                    this.canvas.setState((byte)3);
                }

                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.frameTick * 10);
                g.fillRect(0, this.screenHeight - this.frameTick * 10, this.screenWidth, this.frameTick * 10);
                g.setColor(16711680);
                g.drawString("\u672a\u5b8c\u5f85\u7eed...", this.canvas.screenWidth / 2 - 3, this.canvas.screenHeight / 2 - 3, 17);
            }
        } else if (this.screenMode >= 3) {
            this.paintRules(g);
        } else if (this.screenId != 16 && this.screenId != 26) {
            if (this.screenId != 14 && this.screenId != 24) {
                if (this.screenId == 19) {
                    this.paintEffects(g);
                } else if (this.screenId == 22 && this.stepCounter == 41) {
                    this.paintSplash(g);
                    this.paintKeypad(g);
                } else if (this.stepCounter == 27 && this.screenMode == 0) {
                    this.paintCodeGame(g);
                } else if (this.screenId == 5) {
                    this.paintFieldGame(g);
                }
            } else {
                this.paintCatchScene(g);
            }
        } else {
            this.paintSceneEffects(g);
        }

        // The panel is drawn last, so it covers the map and the overlays.
        if (this.canvas.hudVisible) {
            this.paintHud(g);
        }

    }

    /**
     * The entry at canvas.selectedIndex is drawn outlined, and the others are drawn plain.
     */
    protected void paintMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);

        // Labels are centered (anchor 17 is TOP | HCENTER) on rows 25 px apart, starting at y 50.
        for(int i = 0; i < 4; ++i) {
            if (this.canvas.selectedIndex == i) {
                this.canvas.drawOutlinedString(g, this.menuLabels[i], this.screenWidth / 2, i * 25 + 50, 17, 16776960, 0);
            } else {
                g.setColor(16777215);
                g.drawString(this.menuLabels[i], this.screenWidth / 2, 50 + i * 25, 17);
            }
        }

    }

    /**
     * Mode 3 lists rulesLines, which must be set before this mode is entered. Mode 4 shows the
     * start notice for 15 frames and then restarts the level timers, so time counts from the real
     * start.
     */
    private void paintRules(Graphics g) {
        if (this.screenMode == 3) {
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.setColor(16777215);
            g.drawString("[\u6e38\u620f\u89c4\u5219]", 20, 20, 20);

            // Rule lines are drawn 18 px apart from y 42 with no limit, so a long rules text can
            // run past the bottom of the screen.
            for(int i = 0; i < this.rulesLines.length; ++i) {
                g.drawString(this.rulesLines[i], 30, 42 + i * 18, 20);
            }
        } else if (this.screenMode == 4) {
            if (this.frameTick < 15) {
                g.setFont(this.defaultFont);
                g.setColor(0);
                g.drawString("\u6e38\u620f\u5f00\u59cb\uff01", 60, 80, 20);
            } else {
                this.resetGame();
                this.screenMode = 0;
            }
        }

    }

    /**
     * Builds the dialogue panel in the bottom 100 px: corner pieces, bevelled edges, the
     * speaker's effigy and three lines of text.
     */
    private void paintHud(Graphics g) {
        // The corner strip is drawn twice through 9 x 12 clips, once on each side. The right copy
        // starts 9 px further left, so its clip shows columns 9 to 17 of the image while the left
        // clip shows columns 0 to 8.
        byte clipWidth = 9;
        int clipH = 12;
        g.setClip(0, this.screenHeight - 70, clipWidth, clipH);
        g.drawImage(this.uiImages[6], 0, this.screenHeight - 70, 20);
        g.setClip(this.screenWidth - clipWidth, this.screenHeight - 70, clipWidth, clipH);
        g.drawImage(this.uiImages[6], this.screenWidth - clipWidth - 9, this.screenHeight - 70, 20);
        // From here on, drawing is clipped to the bottom 100 px, which is where the effigy starts.
        g.setClip(0, this.screenHeight - 100, this.screenWidth, 100);
        // A step of +1 builds the bevel inward from the left edge, and -1 builds its mirror image
        // inward from the right edge.
        this.paintPanelEdge(g, 0, 1);
        this.paintPanelEdge(g, this.screenWidth - 1, -1);
        // Three lines make the panel's top edge between the corners, and the fill below them is
        // the 64 px text area.
        g.setColor(10459782);
        g.drawLine(clipWidth, this.screenHeight - 67, this.screenWidth - clipWidth - 1, this.screenHeight - 67);
        g.setColor(13946036);
        g.drawLine(clipWidth, this.screenHeight - 66, this.screenWidth - clipWidth - 1, this.screenHeight - 66);
        g.setColor(12499106);
        g.drawLine(clipWidth, this.screenHeight - 65, this.screenWidth - clipWidth - 1, this.screenHeight - 65);
        g.setColor(15459273);
        g.fillRect(6, this.screenHeight - 64, this.screenWidth - 12, 64);
        // The effigyIndexes row is canvas.helpIndex and the column is currentHelpPage.
        // Every row must be long enough for the pages shown with it.
        if (this.effigyIndexes[this.canvas.helpIndex][this.canvas.currentHelpPage] != -1) {
            g.drawImage(this.effigyImages[this.effigyIndexes[this.canvas.helpIndex][this.canvas.currentHelpPage]], 5, this.screenHeight - 100, 20);
        }

        g.setColor(0);

        // At most three lines from textOffset are shown. The row is i % 3, so the lines land in
        // order only when textOffset is a multiple of 3. Row r starts font height * 3 + 10 above
        // the bottom, moved down by r * (font height + 2). For a 12 px font that puts the rows 46,
        // 32 and 18 px above the bottom.
        for(int i = this.textOffset; i < this.textOffset + 3 && i < this.canvas.wrappedHelpLines.length; ++i) {
            g.drawString(this.canvas.wrappedHelpLines[i], 5, this.canvas.screenHeight - (this.canvas.font.getHeight() * 3 + 10) + (this.canvas.font.getHeight() + 2) * (i % 3), 0);
        }

        // The clip is left at the bottom 80 px when the method returns.
        g.setClip(0, this.screenHeight - 80, this.screenWidth, 80);
    }

    /**
     * Runs one step of the script for the current screen and stepCounter. The first matching pair
     * wins, and an unlisted pair runs nothing, so play stays paused while eventPending stays set.
     * Every script has the same shape: sceneStep counts the steps, and showHelpPage with
     * hudVisible opens dialogue. Steps wait until currentHelpPage passes a page or the panel
     * closes. The last step either sets levelKey and calls canvas.setState(4), or changes
     * stepCounter and clears eventPending.
     */
    private void updateScene() {
        if (this.screenId == 0 && this.stepCounter == 0) {
            this.runOpeningScene();
        } else if (this.screenId == 16 && this.stepCounter == 2) {
            this.runDoorScene();
        } else if (this.screenId == 15 && this.stepCounter == 5) {
            this.runPuzzleScene();
        } else if (this.screenId == 7 && this.stepCounter == 5) {
            this.runIntroScene();
        } else if (this.screenId == 18 && this.stepCounter == 25) {
            this.runFallScene();
        } else if (this.screenId == 19 && this.stepCounter == 11) {
            this.runBattleScene();
        } else if (this.screenId == 21 && this.stepCounter == 35) {
            this.runTrolleyScene();
        } else if (this.screenId == 14 && this.stepCounter == 7) {
            this.runBridgeScene();
        } else if (this.screenId == 14 && this.stepCounter == 12) {
            this.runTrainScene();
        } else if (this.screenId == 27 && this.stepCounter == 10) {
            this.runCarScene();
        } else if (this.screenId == 4 && this.stepCounter == 35) {
            this.runLevelScene();
        } else if (this.screenId == 4 && this.stepCounter == 40) {
            this.runRaceScene();
        } else if (this.screenId == 5 && this.stepCounter == 40) {
            this.runChaseScene();
        } else if (this.screenId == 22 && this.stepCounter == 40) {
            this.runFinaleScene();
        } else if (this.screenId == 22 && this.stepCounter == 45) {
            this.runSlideScene();
        } else if (this.screenId == 8 && (this.stepCounter == 12 || this.stepCounter == 11 || this.stepCounter == 15 || this.stepCounter == 17)) {
            this.runBattleScene();
        } else if (this.screenId == 22 && this.stepCounter == 42) {
            this.runBattleScene();
        } else if (this.screenId == 23 && this.stepCounter == 45) {
            this.runPursuitScene();
        } else if (this.screenId == 25 && this.stepCounter == 50) {
            this.runWarningScene();
        } else if (this.screenId == 26 && this.stepCounter == 60) {
            this.runEndingScene();
        }

    }

    /**
     * Screen 7 at stepCounter 5: shows dialogue from page 0. Once the reader is past page 3 it
     * closes the panel and leaves for spawn key "14".
     */
    private void runIntroScene() {
        switch(this.sceneStep) {
            case 0:
                this.canvas.hudVisible = true;
                this.canvas.showHelpPage(0);
                ++this.sceneStep;
                break;
            case 1:
                if (this.canvas.currentHelpPage > 3) {
                    this.levelKey = "14";
                    this.eventPending = false;
                    this.canvas.hudVisible = false;
                    this.canvas.setState((byte)4);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Screen 5 at stepCounter 40, reached when paintGauges completes all three lanes and opens the
     * panel. It has no step state: it waits until the reader is past page 3, then leaves for key
     * "4", and meanwhile keeps the camera on the hero.
     */
    private void runChaseScene() {
        if (this.canvas.currentHelpPage > 3) {
            this.canvas.hudVisible = false;
            this.levelKey = "4";
            this.canvas.setState((byte)4);
        }

        this.centerCamera(this.player.x, this.player.y);
    }

    /**
     * Shared by screen 8 at stepCounter 11, 12, 15 and 17, screen 19 at 11 and screen 22 at 42.
     * Step 0 places the hero on screen 8 and opens the panel at page 0 or 9. Step 1 waits and then
     * picks the next story state.
     */
    private void runBattleScene() {
        switch(this.sceneStep) {
            case 0:
                if (this.screenId == 8) {
                    // The hero is placed at x 48 (tile column 3), y 80.
                    this.player.setPosition(3 * this.tileSize, 80, 1);
                    if (this.stepCounter != 15 && this.stepCounter != 17) {
                        if (this.stepCounter == 12 || this.stepCounter == 11) {
                            this.canvas.showHelpPage(0);
                        }
                    } else {
                        this.canvas.showHelpPage(9);
                    }
                } else if (this.screenId == 19 && this.stepCounter == 11) {
                    this.canvas.showHelpPage(0);
                }

                this.canvas.hudVisible = true;
                ++this.sceneStep;
                break;
            case 1:
                // Screen 8 at 12 resumes play once the reader is past page 8, without waiting for
                // the panel to close by itself. stepCounter 13 has no entry in updateScene, so
                // this script stops running; triggerSuccess later turns 13 into 15.
                if (this.screenId == 8 && this.stepCounter == 12) {
                    if (this.canvas.currentHelpPage > 8) {
                        this.eventPending = false;
                        this.canvas.hudVisible = false;
                        this.stepCounter = 13;
                    }
                    break;
                }

                if (!this.canvas.hudVisible) {
                    // Screen 22 at 42 follows a failed prompt round, as set by triggerGameOver. It
                    // goes back to 41, and startLevel(22) resets the prompt game.
                    if (this.screenId == 22 && this.stepCounter == 42) {
                        this.stepCounter = 41;
                        this.startLevel(22);
                    } else if (this.screenId == 8 && (this.stepCounter == 15 || this.stepCounter == 17)) {
                        if (this.stepCounter == 15) {
                            this.stepCounter = 16;
                        } else if (this.stepCounter == 17) {
                            this.stepCounter = 20;
                        }

                        this.levelKey = "706";
                        this.canvas.setState((byte)4);
                    } else if (this.screenId == 19 && this.stepCounter == 11) {
                        this.levelKey = "1715";
                        this.canvas.setState((byte)4);
                    }

                    this.eventPending = false;
                }
                break;
            default:
                break;
        }

        // This script never sets the focus, so the camera stays where the last focus left it,
        // which is (0, 0) right after initLevel.
        this.centerCamera(this.focusX, this.focusY);
    }

    /**
     * Screen 14 at stepCounter 12, which triggerGameOver sets on that screen. Two actors of kinds
     * 233 and 236 come up to the hero, dialogue plays, and spawn key "7" loads.
     */
    private void runTrainScene() {
        switch(this.sceneStep) {
            case 0:
                this.actors[0] = null;
                this.player.setPosition(80, 96, 1);
                this.player.pose = 0;
                this.player.stepParity = 0;
                this.actorIndices = new byte[2];
                this.actorIndices[0] = -1;
                MovingPoint actor = new MovingPoint(233);
                actor.pose = 1;
                actor.setPosition(this.player.x, (this.mapCols - 1) * this.tileSize, 1);
                // The second actor starts 16 px lower, so addActor inserts it after the first and
                // actorIndices[0] still points at the first.
                this.actorIndices[0] = (byte)this.addActor(actor);
                actor = new MovingPoint(236);
                actor.pose = 1;
                actor.setPosition(this.player.x + 32, this.mapCols * this.tileSize, 1);
                this.actorIndices[1] = (byte)this.addActor(actor);
                ++this.sceneStep;
                break;
            case 1:
                // Each actor moves 3 and then gets the usual tile and actor checks through
                // onActorMoved.
                this.actors[this.actorIndices[0]].move(3);
                this.onActorMoved(this.actors[this.actorIndices[0]]);
                this.actors[this.actorIndices[1]].move(3);
                this.onActorMoved(this.actors[this.actorIndices[1]]);
                // When the second actor reaches the hero's y, both stop and turn to directions 3
                // and 2 (RIGHT and LEFT in handleKeyPress), and the panel opens at page 0.
                if (this.actors[this.actorIndices[1]].y <= this.player.y) {
                    this.actors[this.actorIndices[0]].direction = 3;
                    this.actors[this.actorIndices[1]].direction = 2;
                    this.actors[this.actorIndices[0]].pose = 0;
                    this.actors[this.actorIndices[1]].pose = 0;
                    this.canvas.currentHelpPage = 0;
                    this.canvas.showHelpPage(0);
                    this.canvas.hudVisible = true;
                    ++this.sceneStep;
                }
                break;
            case 2:
                if (!this.canvas.hudVisible) {
                    this.eventPending = false;
                    this.levelKey = "7";
                    this.canvas.setState((byte)4);
                }
                break;
            default:
                break;
        }

        // The camera follows the first of the two actors on every step.
        this.focusX = this.actors[this.actorIndices[0]].x;
        this.focusY = this.actors[this.actorIndices[0]].y;
        this.centerCamera(this.focusX, this.focusY);
    }

    /**
     * Screen 26 at stepCounter 60, which trigger 56 sets together with a success banner. Two
     * actors appear, the fade starts at the hero, and two kind 237 actors walk in. The last step
     * sets stepCounter 90, so the success branch of paintScreen closes the screen.
     */
    private void runEndingScene() {
        switch(this.sceneStep) {
            case 0:
                this.actorIndices = new byte[3];
                MovingPoint actor = new MovingPoint(226);
                actor.setPosition(192, 16, 0);
                this.actorIndices[0] = (byte)this.addActor(actor);
                actor = new MovingPoint(227);
                actor.setPosition(208, 16, 0);
                // This actor's slot is not kept; only the first one is addressed later.
                this.addActor(actor);
                this.canvas.currentHelpPage = 0;
                this.canvas.showHelpPage(0);
                this.canvas.hudVisible = true;
                this.player.x = 208;
                this.player.y = 80;
                this.player.direction = 1;
                this.focusX = this.player.x;
                this.focusY = this.player.y;
                ++this.sceneStep;
                break;
            case 1:
                if (this.canvas.currentHelpPage > 0) {
                    // savedX and savedY mark the spot the fade draws at; paintSceneEffects draws
                    // it on screen 26.
                    this.savedX = this.player.x;
                    this.savedY = this.player.y;
                    this.fadeActive = true;
                    this.player.direction = 0;
                    this.canvas.hudVisible = false;
                    ++this.sceneStep;
                }
                break;
            case 2:
                this.canvas.hudVisible = true;
                this.canvas.showHelpPage(1);
                this.canvas.currentHelpPage = 1;
                ++this.sceneStep;
                break;
            case 3:
                if (this.canvas.currentHelpPage > 4) {
                    actor = new MovingPoint(237);
                    actor.setPosition(192, 112, 1);
                    actor.pose = 1;
                    this.actorIndices[1] = (byte)this.addActor(actor);
                    actor = new MovingPoint(237);
                    actor.setPosition(224, 112, 1);
                    actor.pose = 1;
                    this.actorIndices[2] = (byte)this.addActor(actor);
                    this.canvas.hudVisible = false;
                    ++this.sceneStep;
                }
                break;
            case 4:
                this.actors[this.actorIndices[1]].move(2);
                this.actors[this.actorIndices[2]].move(2);
                // Waits until the second actor is in tile row 5 (y 80 to 95), then both turn to
                // direction 3.
                if (this.actors[this.actorIndices[2]].y / 16 == 5) {
                    this.actors[this.actorIndices[2]].direction = 3;
                    this.actors[this.actorIndices[1]].direction = 3;
                    ++this.sceneStep;
                }
                break;
            case 5:
                this.actors[this.actorIndices[1]].move(2);
                this.actors[this.actorIndices[2]].move(2);
                // The hero walks right 4 px per tick beside them, without collision checks.
                this.player.x += 4;
                // The step ends when the first of the two is in tile column 20, x 320 to 335.
                if (this.actors[this.actorIndices[1]].x / 16 == 20) {
                    this.canvas.hudVisible = true;
                    this.canvas.showHelpPage(5);
                    this.canvas.currentHelpPage = 5;
                    ++this.sceneStep;
                }
                break;
            case 6:
                if (!this.canvas.hudVisible) {
                    this.eventPending = false;
                    // frameTick restarts so that the closing bars in paintScreen start from zero
                    // height.
                    this.frameTick = 0;
                    this.stepCounter = 90;
                }
                break;
            default:
                break;
        }

        this.centerCamera(this.focusX, this.focusY);
    }

    /**
     * Screen 25 at stepCounter 50, which touching a kind 226 or 227 actor sets together with key
     * "25". The hero is placed at (176, 112), two actors are added once the reader is past page 2,
     * and key "26" loads when the panel closes.
     */
    private void runWarningScene() {
        switch(this.sceneStep) {
            case 0:
                this.actorIndices = new byte[2];
                this.player.x = 176;
                this.player.y = 112;
                this.player.direction = 1;
                this.canvas.currentHelpPage = 0;
                this.canvas.showHelpPage(0);
                this.canvas.hudVisible = true;
                this.focusX = this.player.x;
                this.focusY = this.player.y;
                ++this.sceneStep;
                break;
            case 1:
                if (this.canvas.currentHelpPage > 2) {
                    MovingPoint actor = new MovingPoint(226);
                    actor.setPosition(144, 16, 0);
                    this.actorIndices[0] = (byte)this.addActor(actor);
                    actor = new MovingPoint(227);
                    actor.setPosition(160, 16, 0);
                    this.actorIndices[1] = (byte)this.addActor(actor);
                    ++this.sceneStep;
                }
                break;
            case 2:
                if (!this.canvas.hudVisible) {
                    this.eventPending = false;
                    this.levelKey = "26";
                    this.canvas.setState((byte)4);
                }
                break;
            default:
                break;
        }

        this.centerCamera(this.focusX, this.focusY);
    }

    /**
     * Screen 23 at stepCounter 45. The hero walks a path in which each leg runs until moveHero
     * reports a blocked step, so the walls of the map shape the route rather than fixed
     * coordinates. Only the leg of step 9 stops by row, at tile row 9 or above.
     */
    private void runPursuitScene() {
        switch(this.sceneStep) {
            case 0:
                this.player.x = 128;
                this.player.y = 144;
                this.player.direction = 0;
                this.canvas.currentHelpPage = 0;
                this.canvas.showHelpPage(0);
                this.canvas.hudVisible = true;
                this.focusX = this.player.x;
                this.focusY = this.player.y;
                ++this.sceneStep;
                break;
            case 1:
                if (this.canvas.currentHelpPage > 5) {
                    this.player.direction = 3;
                    this.player.pose = 4;
                    this.canvas.hudVisible = false;
                    ++this.sceneStep;
                }
                break;
            case 2:
                if (this.moveHero()) {
                    this.player.direction = 0;
                    ++this.sceneStep;
                }
                break;
            case 3:
                if (this.moveHero()) {
                    this.player.direction = 2;
                    ++this.sceneStep;
                }
                break;
            case 4:
                if (this.moveHero()) {
                    this.player.direction = 0;
                    ++this.sceneStep;
                }
                break;
            case 5:
                if (this.moveHero()) {
                    this.canvas.currentHelpPage = 6;
                    this.canvas.showHelpPage(6);
                    this.canvas.hudVisible = true;
                    this.player.direction = 1;
                    this.focusX = this.player.x;
                    this.focusY = this.player.y;
                    ++this.sceneStep;
                }
            case 6:
                if (this.canvas.currentHelpPage > 8) {
                    this.canvas.hudVisible = false;
                    ++this.sceneStep;
                }
                break;
            case 7:
                if (this.moveHero()) {
                    this.player.direction = 3;
                    ++this.sceneStep;
                }

                this.focusX = this.player.x;
                this.focusY = this.player.y;
                break;
            case 8:
                if (this.moveHero()) {
                    this.player.direction = 1;
                    ++this.sceneStep;
                }

                this.focusX = this.player.x;
                this.focusY = this.player.y;
                break;
            case 9:
                this.moveHero();
                if (this.player.y / 16 <= 9) {
                    this.player.direction = 2;
                    ++this.sceneStep;
                }

                this.focusX = this.player.x;
                this.focusY = this.player.y;
                break;
            case 10:
                if (this.moveHero()) {
                    this.player.direction = 1;
                    this.player.pose = 0;
                    this.player.stepParity = 0;
                    this.actorIndices = new byte[1];
                    this.actorIndices[0] = -1;
                    // A kind 227 actor is added at (96, 176), and the camera follows it while the
                    // last dialogue shows; closing the panel loads key "24".
                    MovingPoint actor = new MovingPoint(227);
                    actor.setPosition(96, 176, 1);
                    actor.pose = 1;
                    this.actorIndices[0] = (byte)this.addActor(actor);
                    this.canvas.currentHelpPage = 8;
                    this.canvas.showHelpPage(8);
                    this.canvas.hudVisible = true;
                    ++this.sceneStep;
                }

                this.focusX = this.player.x;
                this.focusY = this.player.y;
                break;
            case 11:
                this.actors[this.actorIndices[0]].move(3);
                if (!this.canvas.hudVisible) {
                    this.player.pose = 4;
                    this.eventPending = false;
                    this.levelKey = "24";
                    this.canvas.setState((byte)4);
                }

                this.focusX = this.actors[this.actorIndices[0]].x;
                this.focusY = this.actors[this.actorIndices[0]].y;
                break;
            default:
                break;
        }

        this.centerCamera(this.focusX, this.focusY);
    }

    /**
     * Screen 27 at stepCounter 10, which runBridgeScene sets. It finds the actors of kinds 232 to
     * 235 that decodeTile created from the map and plays dialogue. It then drives the kind 232
     * actor until tile row 5 and loads key "615" with stepCounter 16.
     */
    private void runCarScene() {
        switch(this.sceneStep) {
            case 0:
                this.actorIndices = new byte[4];
                this.actorIndices[0] = -1;

                // The search keeps the last slot of each kind. A kind that is not found leaves
                // entry 0 at -1 and entries 1 to 3 at 0.
                for(int k = 0; k < this.actors.length; ++k) {
                    if (this.actors[k] != null) {
                        if (this.actors[k].kind == 232) {
                            this.actorIndices[0] = (byte)k;
                        }

                        if (this.actors[k].kind == 233) {
                            this.actorIndices[1] = (byte)k;
                        }

                        if (this.actors[k].kind == 234) {
                            this.actorIndices[2] = (byte)k;
                        }

                        if (this.actors[k].kind == 235) {
                            this.actorIndices[3] = (byte)k;
                        }
                    }
                }

                this.canvas.currentHelpPage = 0;
                this.canvas.showHelpPage(0);
                this.canvas.hudVisible = true;
                ++this.sceneStep;
                break;
            case 1:
                if (this.canvas.currentHelpPage > 6) {
                    this.actors[this.actorIndices[0]].direction = 0;
                    this.actors[this.actorIndices[0]].pose = 1;
                    this.canvas.hudVisible = false;
                    ++this.sceneStep;
                }
                break;
            case 2:
                this.actors[this.actorIndices[0]].move(2);
                this.onActorMoved(this.actors[this.actorIndices[0]]);
                if (this.actors[this.actorIndices[0]].y / 16 >= 5) {
                    this.actors[this.actorIndices[0]].pose = 0;
                    this.actors[this.actorIndices[0]].stepParity = 0;
                    this.actors[this.actorIndices[0]].direction = 0;
                    this.canvas.showHelpPage(7);
                    this.canvas.hudVisible = true;
                    ++this.sceneStep;
                }
                break;
            case 3:
                if (!this.canvas.hudVisible) {
                    this.levelKey = "615";
                    this.stepCounter = 16;
                    this.canvas.setState((byte)4);
                    this.eventPending = false;
                }
                break;
            default:
                break;
        }

        // The focus is not set in this script, so the camera keeps its last focus.
        this.centerCamera(this.focusX, this.focusY);
    }

    /**
     * Screen 22 at stepCounter 45, which triggerSuccess sets after the prompt game. The kind 235
     * actor moves until tile row 8, jumps 50 px and is placed at (96, 128). It is then moved with
     * move(-2) until row 4 or above, and key "23" loads. This script does not move the camera.
     */
    private void runSlideScene() {
        switch(this.sceneStep) {
            case 0:
                this.player.direction = 1;
                this.player.pose = 4;
                this.player.stepParity = 0;
                this.refreshNearestActor();
                this.canvas.currentHelpPage = 0;
                this.canvas.showHelpPage(0);
                this.canvas.hudVisible = true;
                ++this.sceneStep;
                break;
            case 1:
                if (this.canvas.currentHelpPage > 1) {
                    this.actorIndices = new byte[1];
                    this.actorIndices[0] = -1;

                    for(int j = 0; j < this.actors.length; ++j) {
                        if (this.actors[j] != null && this.actors[j].kind == 235) {
                            this.actorIndices[0] = (byte)j;
                        }
                    }

                    this.actors[this.actorIndices[0]].direction = 0;
                    this.actors[this.actorIndices[0]].pose = 1;
                    this.canvas.hudVisible = false;
                    ++this.sceneStep;
                }
                break;
            case 2:
                this.actors[this.actorIndices[0]].move(2);
                if (this.actors[this.actorIndices[0]].y / 16 >= 8) {
                    // Page 2 opens on the same step in which the actor jumps 50 px.
                    this.actors[this.actorIndices[0]].y += 50;
                    this.canvas.showHelpPage(2);
                    this.canvas.hudVisible = true;
                    ++this.sceneStep;
                }
                break;
            case 3:
                if (this.canvas.currentHelpPage > 2) {
                    this.actors[this.actorIndices[0]].y = 128;
                    this.actors[this.actorIndices[0]].x = 96;
                    ++this.sceneStep;
                }
                break;
            case 4:
                if (this.canvas.currentHelpPage > 3) {
                    this.canvas.hudVisible = false;
                    ++this.sceneStep;
                }
                break;
            case 5:
                this.actors[this.actorIndices[0]].move(-2);
                if (this.actors[this.actorIndices[0]].y / 16 <= 4) {
                    this.canvas.currentHelpPage = 4;
                    this.canvas.showHelpPage(4);
                    this.canvas.hudVisible = true;
                    ++this.sceneStep;
                }
                break;
            case 6:
                if (!this.canvas.hudVisible) {
                    this.levelKey = "23";
                    this.canvas.setState((byte)4);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Screen 22 at stepCounter 40, reached from runRaceScene through key "22". After pages 11 to
     * 15 the hero walks until tile row 2 or above and page 16 shows. Then the rules of the prompt
     * game (help text 10) open with stepCounter 41.
     */
    private void runFinaleScene() {
        switch(this.sceneStep) {
            case 0:
                this.player.direction = 1;
                this.player.x = 112;
                this.player.y = 128;
                this.player.pose = 4;
                this.player.stepParity = 0;
                this.refreshNearestActor();
                this.canvas.currentHelpPage = 11;
                this.canvas.showHelpPage(11);
                this.canvas.hudVisible = true;
                ++this.sceneStep;
                break;
            case 1:
                if (this.canvas.currentHelpPage > 15) {
                    this.canvas.hudVisible = false;
                    ++this.sceneStep;
                }
                break;
            case 2:
                this.moveHero();
                if (this.player.y / 16 <= 2) {
                    this.canvas.currentHelpPage = 16;
                    this.canvas.showHelpPage(16);
                    this.canvas.hudVisible = true;
                    ++this.sceneStep;
                }
                break;
            case 3:
                if (!this.canvas.hudVisible) {
                    this.stepCounter = 41;
                    this.screenMode = 3;
                    this.rulesLines = this.canvas.wrapText(this.canvas.helpTexts[10], this.screenWidth - 40, this.canvas.font);
                    this.eventPending = false;
                    this.canvas.hudVisible = false;
                    // Both prompt clocks restart here, so the 2 s window and the 60 s limit of
                    // tickPrompt count from the end of the scene rather than from startLevel(22).
                    this.lastMoveMillis = System.currentTimeMillis();
                    this.lastTickMillis = System.currentTimeMillis();
                }
                break;
            default:
                break;
        }

        this.centerCamera(this.player.x, this.player.y);
    }

    /**
     * Screen 4 at stepCounter 40, reached from runChaseScene through key "4". The hero walks left
     * from (128, 240) until tile column 5 or less. A kind 235 actor then appears half a screen
     * above the hero and drives until tile row 14, and after page 10 key "22" loads.
     */
    private void runRaceScene() {
        switch(this.sceneStep) {
            case 0:
                this.player.direction = 2;
                this.player.pose = 4;
                this.player.stepParity = 0;
                this.player.x = 128;
                this.player.y = 240;
                ++this.sceneStep;
                break;
            case 1:
                this.moveHero();
                if (this.player.x / 16 <= 5) {
                    this.player.direction = 1;
                    this.actorIndices = new byte[1];
                    MovingPoint m = new MovingPoint(235);
                    m.setPosition(96, this.player.y - this.canvas.screenHeight / 2, 0);
                    m.pose = 1;
                    this.actorIndices[0] = (byte)this.addActor(m);
                    this.canvas.currentHelpPage = 4;
                    this.canvas.showHelpPage(4);
                    this.canvas.hudVisible = true;
                    ++this.sceneStep;
                }
                break;
            case 2:
                if (this.canvas.currentHelpPage > 5) {
                    this.canvas.hudVisible = false;
                    ++this.sceneStep;
                }
                break;
            case 3:
                this.actors[this.actorIndices[0]].move(2);
                this.onActorMoved(this.actors[this.actorIndices[0]]);
                this.player.direction = 1;
                if (this.actors[this.actorIndices[0]].y / 16 >= 14) {
                    this.canvas.currentHelpPage = 7;
                    this.canvas.showHelpPage(7);
                    this.canvas.hudVisible = true;
                    ++this.sceneStep;
                }
                break;
            case 4:
                if (this.canvas.currentHelpPage > 10) {
                    this.levelKey = "22";
                    this.canvas.setState((byte)4);
                }
                break;
            default:
                break;
        }

        this.centerCamera(this.player.x, this.player.y);
    }

    /**
     * Screen 4 at stepCounter 35, which is set when the code game ends. Three actors stand by the
     * hero for pages 0 to 7. Then seven more are added, everyone is repositioned, the hero walks
     * until tile column 10, and the dialogue runs to page 24 before key "5" loads.
     */
    private void runLevelScene() {
        switch(this.sceneStep) {
            case 0:
                this.actorIndices = new byte[10];
                this.actorIndices[0] = -1;
                MovingPoint m = new MovingPoint(225);
                m.setPosition(128, 144, 3);
                this.actorIndices[0] = (byte)this.addActor(m);
                m = new MovingPoint(227);
                m.setPosition(160, 128, 0);
                this.actorIndices[1] = (byte)this.addActor(m);
                m = new MovingPoint(226);
                m.setPosition(176, 144, 2);
                this.actorIndices[2] = (byte)this.addActor(m);
                this.player.direction = 0;
                this.player.pose = 4;
                this.player.stepParity = 0;
                this.canvas.currentHelpPage = 0;
                this.canvas.showHelpPage(0);
                this.canvas.hudVisible = true;
                ++this.sceneStep;
                break;
            case 1:
                if (this.canvas.currentHelpPage > 7) {
                    m = new MovingPoint(238);
                    m.setPosition(96, 224, 0);
                    this.actorIndices[3] = (byte)this.addActor(m);
                    m = new MovingPoint(238);
                    m.setPosition(144, 256, 0);
                    this.actorIndices[4] = (byte)this.addActor(m);
                    m = new MovingPoint(240);
                    m.setPosition(64, 240, 0);
                    this.actorIndices[5] = (byte)this.addActor(m);
                    m = new MovingPoint(240);
                    m.setPosition(128, 208, 0);
                    this.actorIndices[6] = (byte)this.addActor(m);
                    m = new MovingPoint(240);
                    m.setPosition(224, 208, 0);
                    this.actorIndices[7] = (byte)this.addActor(m);
                    m = new MovingPoint(241);
                    m.setPosition(176, 240, 0);
                    this.actorIndices[8] = (byte)this.addActor(m);
                    m = new MovingPoint(241);
                    m.setPosition(208, 208, 0);
                    this.actorIndices[9] = (byte)this.addActor(m);

                    // The slots of kinds 225 to 227 are looked up again, because each of the seven
                    // addActor calls may have shifted them (see addActor).
                    for(int l = 0; l < this.actors.length; ++l) {
                        if (this.actors[l] != null) {
                            if (this.actors[l].kind == 225) {
                                this.actorIndices[0] = (byte)l;
                            }

                            if (this.actors[l].kind == 227) {
                                this.actorIndices[1] = (byte)l;
                            }

                            if (this.actors[l].kind == 226) {
                                this.actorIndices[2] = (byte)l;
                            }
                        }
                    }

                    this.actors[this.actorIndices[0]].x = 240;
                    this.actors[this.actorIndices[0]].y = 64;
                    this.actors[this.actorIndices[1]].x = 288;
                    this.actors[this.actorIndices[1]].y = 64;
                    this.actors[this.actorIndices[2]].x = 304;
                    this.actors[this.actorIndices[2]].y = 74;
                    this.player.x = 16;
                    this.player.y = 192;
                    this.player.direction = 3;
                    this.player.stepParity = 0;
                    this.refreshNearestActor();
                    ++this.sceneStep;
                }

                // While page 4 shows, the camera is on the hero; otherwise it is on the kind 227
                // actor.
                if (this.canvas.currentHelpPage == 4) {
                    this.focusX = this.player.x;
                    this.focusY = this.player.y;
                } else {
                    this.focusX = this.actors[this.actorIndices[1]].x;
                    this.focusY = this.actors[this.actorIndices[1]].y;
                }
                break;
            case 2:
                // The hero walks until tile column 10 and then stands facing direction 0. The step
                // ends once it stands there and the reader is past page 10.
                if (this.player.x / 16 < 10) {
                    this.moveHero();
                } else {
                    this.player.pose = 0;
                    this.player.stepParity = 0;
                    this.player.direction = 0;
                }

                if (this.player.x / 16 >= 10 && this.canvas.currentHelpPage > 10) {
                    ++this.sceneStep;
                }

                this.focusX = this.player.x;
                this.focusY = this.player.y;
                break;
            case 3:
                if (this.canvas.currentHelpPage > 19) {
                    ++this.sceneStep;
                }
                break;
            case 4:
                if (this.canvas.currentHelpPage > 23) {
                    ++this.sceneStep;
                }

                // Steps 4 and 5 move the camera to the kind 225 actor and then to the last kind
                // 241 actor added.
                this.focusX = this.actors[this.actorIndices[0]].x;
                this.focusY = this.actors[this.actorIndices[0]].y;
                break;
            case 5:
                this.focusX = this.actors[this.actorIndices[9]].x;
                this.focusY = this.actors[this.actorIndices[9]].y;
                if (!this.canvas.hudVisible) {
                    this.levelKey = "5";
                    this.eventPending = false;
                    this.canvas.setState((byte)4);
                }
                break;
            default:
                break;
        }

        this.centerCamera(this.focusX, this.focusY);
    }

    /**
     * Screen 21 at stepCounter 35. A kind 229 actor is added, and the hero turns toward tile
     * column 6 (direction 3 when left of it, 2 when right of it) and walks until it is in that
     * column. Dialogue then opens. While the panel shows, the hero keeps stepping while above row
     * 9, and closing the panel loads key "4".
     */
    private void runTrolleyScene() {
        switch(this.sceneStep) {
            case 0:
                this.player.direction = 1;
                this.player.pose = 0;
                this.player.stepParity = 0;
                this.refreshNearestActor();
                this.actorIndices = new byte[1];
                this.actorIndices[0] = -1;
                MovingPoint m = new MovingPoint(229);
                m.setPosition(80, 160, 1);
                this.actorIndices[0] = (byte)this.addActor(m);
                ++this.sceneStep;
                break;
            case 1:
                if (this.player.x / 16 < 6) {
                    this.player.direction = 3;
                } else if (this.player.x / 16 > 6) {
                    this.player.direction = 2;
                }

                this.player.pose = 4;
                ++this.sceneStep;
                break;
            case 2:
                this.moveHero();
                // If the hero already stands in column 6, its direction stays 1 and this step ends
                // after the first move.
                if (this.player.x / 16 == 6) {
                    this.player.direction = 0;
                    this.player.pose = 4;
                    this.player.stepParity = 0;
                    this.canvas.currentHelpPage = 0;
                    this.canvas.showHelpPage(0);
                    this.canvas.hudVisible = true;
                    ++this.sceneStep;
                }
                break;
            case 3:
                if (this.player.y / 16 < 9) {
                    this.moveHero();
                }

                if (!this.canvas.hudVisible) {
                    this.eventPending = false;
                    this.levelKey = "4";
                    this.canvas.setState((byte)4);
                }
                break;
            default:
                break;
        }

        this.focusX = this.player.x;
        this.focusY = this.player.y;
        this.centerCamera(this.focusX, this.focusY);
    }

    /**
     * Screen 18 at stepCounter 25, which is set when the last spot counts on screen 19. A kind 229
     * actor drops from y 0 by 2 px per tick, and dialogue opens when it lands. Closing the panel
     * sets stepCounter 26, at which trigger 55 can start the code game.
     */
    private void runFallScene() {
        switch(this.sceneStep) {
            case 0:
                this.player.setPosition(112, 176, 0);
                this.player.pose = 0;
                this.player.stepParity = 0;
                this.refreshNearestActor();
                this.actorIndices = new byte[4];
                this.actorIndices[0] = -1;
                MovingPoint m = new MovingPoint(229);
                m.setPosition(128, 0, 0);
                this.actorIndices[0] = (byte)this.addActor(m);
                this.canvas.currentHelpPage = 0;
                this.canvas.showHelpPage(1);
                this.canvas.hudVisible = true;
                this.focusX = this.player.x;
                this.focusY = this.player.y;
                ++this.sceneStep;
            case 1:
                if (this.canvas.currentHelpPage > 3) {
                    this.canvas.hudVisible = false;
                    this.player.direction = 1;
                    ++this.sceneStep;
                }

                this.focusX = this.player.x;
                this.focusY = this.player.y;
                break;
            case 2:
                this.actors[this.actorIndices[0]].y += 2;
                // Row 13 spans y 208 to 223. With 2 px steps from 0 it is first reached at y 208,
                // after 104 steps.
                if (this.actors[this.actorIndices[0]].y / 16 == 13) {
                    this.actors[this.actorIndices[0]].direction = 2;
                    this.player.direction = 3;
                    this.canvas.currentHelpPage = 4;
                    this.canvas.showHelpPage(4);
                    this.canvas.hudVisible = true;
                    ++this.sceneStep;
                }

                this.focusX = this.actors[this.actorIndices[0]].x;
                this.focusY = this.actors[this.actorIndices[0]].y;
                break;
            case 3:
                if (!this.canvas.hudVisible) {
                    this.stepCounter = 26;
                    this.eventPending = false;
                    this.player.pose = 4;
                }
                break;
            default:
                break;
        }

        this.centerCamera(this.focusX, this.focusY);
    }

    /**
     * Screen 14 at stepCounter 7, which is set when the hero touches the kind 225 actor. After
     * dialogue the hero is replaced by a kind 234 actor, the kind 225 actor leaves upward, and
     * kinds 233 and 236 arrive. The kind 234 actor then rises to row 0, after which key "27" loads
     * with stepCounter 10.
     */
    private void runBridgeScene() {
        int i;
        switch(this.sceneStep) {
            case 0:
                this.player.setPosition(80, 48, 1);
                this.player.pose = 0;
                this.player.stepParity = 0;
                this.refreshNearestActor();
                this.actorIndices = new byte[4];

                // The kind 225 actor is moved to (80, 32), just above the hero at (80, 48).
                for(i = 0; i < this.actors.length; ++i) {
                    if (this.actors[i] != null && this.actors[i].kind == 225) {
                        this.actors[i].setPosition(80, 32, 1);
                        this.actorIndices[0] = (byte)i;
                    }
                }

                this.actors[this.actorIndices[0]].direction = 0;
                this.canvas.showHelpPage(4);
                this.canvas.hudVisible = true;
                this.focusX = this.player.x;
                this.focusY = this.player.y;
                ++this.sceneStep;
                break;
            case 1:
                if (this.canvas.currentHelpPage > 5) {
                    this.player.direction = 0;
                    this.player.stepParity = 0;
                    this.player.pose = 1;
                    this.canvas.hudVisible = false;
                    this.showMarker = true;
                    ++this.sceneStep;
                }
                break;
            // Reached after steps 2 to 9 have each run the default branch once. A kind 234 actor
            // takes the hero's spot and the hero is dropped, so from here paintMap draws no hero
            // and collidesWithActor finds nothing.
            case 10:
                MovingPoint m = new MovingPoint(234);
                m.setPosition(this.player.x, this.player.y, 0);
                this.actorIndices[1] = (byte)this.addActor(m);
                this.player = null;
                this.nearestIndex = -1;
                this.showMarker = false;
                this.actors[this.actorIndices[0]].direction = 1;
                ++this.sceneStep;
                break;
            case 11:
                this.actors[this.actorIndices[0]].move(3);
                this.onActorMoved(this.actors[this.actorIndices[0]]);
                // Once the kind 225 actor is in tile row 0, its slot is cleared and the next two
                // actors are added.
                if (this.actors[this.actorIndices[0]].y / 16 == 0) {
                    this.actors[this.actorIndices[0]] = null;
                    MovingPoint m1 = new MovingPoint(233);
                    m1.setPosition(this.actors[this.actorIndices[1]].x, (this.mapCols - 1) * this.tileSize, 1);
                    this.actorIndices[2] = (byte)this.addActor(m1);
                    MovingPoint m2 = new MovingPoint(236);
                    m2.setPosition(this.actors[this.actorIndices[1]].x + 32, this.mapCols * this.tileSize, 1);
                    this.actorIndices[3] = (byte)this.addActor(m2);
                    this.canvas.currentHelpPage = 7;
                    this.canvas.showHelpPage(7);
                    this.canvas.hudVisible = true;
                    this.focusX = this.actors[this.actorIndices[2]].x;
                    this.focusY = this.actors[this.actorIndices[2]].y;
                    ++this.sceneStep;
                }
                break;
            case 12:
                if (this.canvas.currentHelpPage > 8) {
                    this.canvas.hudVisible = false;
                    this.actors[this.actorIndices[2]].pose = 1;
                    this.actors[this.actorIndices[3]].pose = 1;
                    ++this.sceneStep;
                }

                this.focusX = this.actors[this.actorIndices[2]].x;
                this.focusY = this.actors[this.actorIndices[2]].y;
                break;
            case 13:
                this.actors[this.actorIndices[2]].move(3);
                this.onActorMoved(this.actors[this.actorIndices[2]]);
                this.actors[this.actorIndices[3]].move(3);
                this.onActorMoved(this.actors[this.actorIndices[3]]);
                // The step ends when the kind 233 actor has come up to the kind 234 actor's y.
                if (this.actors[this.actorIndices[2]].y <= this.actors[this.actorIndices[1]].y) {
                    this.actors[this.actorIndices[2]].direction = 3;
                    this.actors[this.actorIndices[3]].direction = 2;
                    this.actors[this.actorIndices[2]].pose = 0;
                    this.actors[this.actorIndices[3]].pose = 0;
                    this.canvas.currentHelpPage = 9;
                    this.canvas.showHelpPage(9);
                    this.canvas.hudVisible = true;
                    ++this.sceneStep;
                }

                this.focusX = this.actors[this.actorIndices[2]].x;
                this.focusY = this.actors[this.actorIndices[2]].y;
                break;
            case 14:
                if (!this.canvas.hudVisible) {
                    this.actors[this.actorIndices[2]].direction = 1;
                    this.actors[this.actorIndices[3]].direction = 1;
                    this.actors[this.actorIndices[2]].pose = 1;
                    this.actors[this.actorIndices[3]].pose = 1;
                    ++this.sceneStep;
                }
                break;
            case 15:
                // The kind 234 actor rises 4 px per tick with no collision checks, while the other
                // two follow with the normal checks.
                this.actors[this.actorIndices[1]].y -= 4;
                this.actors[this.actorIndices[2]].move(2);
                this.onActorMoved(this.actors[this.actorIndices[2]]);
                this.actors[this.actorIndices[3]].move(2);
                this.onActorMoved(this.actors[this.actorIndices[3]]);
                if (this.actors[this.actorIndices[1]].y / 16 == 0) {
                    this.stepCounter = 10;
                    this.levelKey = "27";
                    // helpIndex 5 selects effigyIndexes row 5 for the next dialogue.
                    this.canvas.helpIndex = 5;
                    this.canvas.setState((byte)4);
                }

                this.focusX = this.actors[this.actorIndices[2]].x;
                this.focusY = this.actors[this.actorIndices[2]].y;
                break;
            default:
                // intermediate steps just toggle the sprite set of the waiting actor
                ++this.actors[this.actorIndices[1]].pose;
                this.actors[this.actorIndices[1]].pose %= 2;
                ++this.sceneStep;
                break;
        }

        this.centerCamera(this.focusX, this.focusY);
    }

    /**
     * Screen 15 at stepCounter 5, which runDoorScene sets. initLevel leaves screenMode alone for
     * this pair, so the banner mode from the previous screen picks the dialogue. Mode 2 starts at
     * page 7 and then moves to page 11; mode 1 starts at page 9 and skips to step 2. A new hero
     * and a kind 229 actor are created here.
     */
    private void runPuzzleScene() {
        switch(this.sceneStep) {
            case 0:
                this.player = new MovingPoint(228);
                this.player.setPosition(176, 128, 2);
                this.player.pose = 0;
                this.player.stepParity = 0;
                this.refreshNearestActor();
                this.actorIndices = new byte[1];
                this.actorIndices[0] = -1;
                MovingPoint m = new MovingPoint(229);
                m.setPosition(144, 128, 3);
                this.actorIndices[0] = (byte)this.addActor(m);
                if (this.screenMode == 2) {
                    this.canvas.showHelpPage(7);
                } else if (this.screenMode == 1) {
                    this.canvas.showHelpPage(9);
                }

                this.canvas.hudVisible = true;
                ++this.sceneStep;
                break;
            case 1:
                if (this.screenMode == 2) {
                    if (this.canvas.currentHelpPage > 8) {
                        this.canvas.showHelpPage(11);
                        this.canvas.hudVisible = true;
                        ++this.sceneStep;
                    }
                    break;
                }

                ++this.sceneStep;
                break;
            case 2:
                if (this.canvas.currentHelpPage > 18) {
                    this.actors[this.actorIndices[0]].direction = 1;
                    this.player.direction = 1;
                    ++this.sceneStep;
                }
                break;
            case 3:
                if (this.canvas.currentHelpPage > 21) {
                    this.player.direction = 0;
                    this.player.pose = 5;
                    this.player.stepParity = 0;
                    ++this.sceneStep;
                }
                break;
            case 4:
                if (this.canvas.currentHelpPage == 23) {
                    this.player.direction = 1;
                    this.player.pose = 0;
                    this.player.stepParity = 0;
                }

                if (this.canvas.currentHelpPage == 24) {
                    // At page 24 the kind 229 actor is removed, which is why the focus update
                    // below checks its slot for null.
                    this.actors[this.actorIndices[0]] = null;
                    this.player.direction = 0;
                    this.player.pose = 5;
                    this.player.stepParity = 0;
                    ++this.sceneStep;
                }
                break;
            case 5:
                if (!this.canvas.hudVisible) {
                    // Returning to mode 0 ends the banner mode carried over from the previous
                    // screen.
                    this.screenMode = 0;
                    this.eventPending = false;
                    this.player.pose = 4;
                }
                break;
            default:
                break;
        }

        if (this.actors[this.actorIndices[0]] != null) {
            this.focusX = this.actors[this.actorIndices[0]].x;
            this.focusY = this.actors[this.actorIndices[0]].y;
        }

        this.centerCamera(this.focusX, this.focusY);
    }

    /**
     * Screen 16 at stepCounter 2, reached when runSplashFall or the game-over banner sets
     * eventPending. A kind 229 actor enters at x 0 on the hero's row and passes the hero. It then
     * pulls the hero along 16 px behind it until tile column 15, after which stepCounter 5 and key
     * "15" load.
     */
    private void runDoorScene() {
        switch(this.sceneStep) {
            case 0:
                this.player.direction = 0;
                this.actorIndices = new byte[1];
                MovingPoint m = new MovingPoint(229);
                m.setPosition(0, this.player.y, 3);
                this.actorIndices[0] = (byte)this.addActor(m);
                ++this.sceneStep;
                break;
            case 1:
                this.actors[this.actorIndices[0]].move(2);
                // The hero is pulled only once the actor is more than 16 px past it.
                if (this.actors[this.actorIndices[0]].x - 16 > this.player.x) {
                    ++this.sceneStep;
                }
                break;
            case 2:
                this.actors[this.actorIndices[0]].move(2);
                // The hero is set 16 px behind the actor on each tick, with no collision check.
                this.player.x = this.actors[this.actorIndices[0]].x - 16;
                if (this.actors[this.actorIndices[0]].x / 16 == 15) {
                    this.stepCounter = 5;
                    this.levelKey = "15";
                    this.canvas.setState((byte)4);
                }
                break;
            default:
                break;
        }

        this.focusX = this.actors[this.actorIndices[0]].x;
        this.focusY = this.actors[this.actorIndices[0]].y;
        this.centerCamera(this.focusX, this.focusY);
    }

    /**
     * Screen 0 at stepCounter 0, the opening. A kind 230 actor walks in to tile column 4 and
     * dialogue runs. The hero is then created and walks a fixed route, ending with a walk right to
     * column 15. That sets screen 1, stepCounter 2 and key "1", whose spawn cell 110 puts the hero
     * at (16, 160).
     */
    private void runOpeningScene() {
        switch(this.sceneStep) {
            case 0:
                this.actorIndices = new byte[1];
                this.actorIndices[0] = -1;

                for(int i = 0; i < this.actors.length; ++i) {
                    if (this.actors[i] != null && this.actors[i].kind == 230) {
                        this.actorIndices[0] = (byte)i;
                    }
                }

                // The actor starts at (0, 64) facing direction 3.
                this.actors[this.actorIndices[0]].direction = 3;
                this.actors[this.actorIndices[0]].x = 0;
                this.actors[this.actorIndices[0]].y = this.tileSize * 4;
                this.actors[this.actorIndices[0]].pose = 1;
                this.focusX = this.actors[this.actorIndices[0]].x;
                this.focusY = this.actors[this.actorIndices[0]].y;
                ++this.sceneStep;
                break;
            case 1:
                this.actors[this.actorIndices[0]].move(1);
                if (this.actors[this.actorIndices[0]].x / 16 == 4) {
                    this.canvas.showHelpPage(0);
                    this.actors[this.actorIndices[0]].stepParity = 0;
                    this.canvas.hudVisible = true;
                    ++this.sceneStep;
                }

                this.focusX = this.actors[this.actorIndices[0]].x;
                this.focusY = this.actors[this.actorIndices[0]].y;
                break;
            case 2:
                // This wait and the later ones test for an exact page rather than for passing it.
                if (this.canvas.currentHelpPage == 6) {
                    this.canvas.hudVisible = false;
                    ++this.sceneStep;
                }
                break;
            case 3:
                // The hero is created only now. initLevel set nearestIndex to -1, and
                // refreshNearestActor makes the hero drawn again.
                this.player = new MovingPoint(228);
                // y = 3 * 16 + 27 = 75.
                this.player.setPosition(80, this.tileSize * 3 + 27, 0);
                this.player.pose = 0;
                this.player.stepParity = 0;
                this.refreshNearestActor();
                this.canvas.showHelpPage(7);
                this.canvas.hudVisible = true;
                ++this.sceneStep;
                break;
            case 4:
                if (this.canvas.currentHelpPage == 8) {
                    this.canvas.hudVisible = false;
                    this.player.pose = 5;
                    ++this.sceneStep;
                }

                // In help set 0, effigy 6 marks the first actor as speaker, so the camera
                // follows it.
                if (this.effigyIndexes[0][this.canvas.currentHelpPage] == 6) {
                    this.focusX = this.actors[this.actorIndices[0]].x;
                    this.focusY = this.actors[this.actorIndices[0]].y;
                } else {
                    this.focusX = this.player.x;
                    this.focusY = this.player.y;
                }
                break;
            case 5:
                this.canvas.showHelpPage(8);
                this.canvas.hudVisible = true;
                ++this.sceneStep;
                break;
            case 6:
                if (this.canvas.currentHelpPage == 13) {
                    this.canvas.hudVisible = false;
                    this.player.pose = 4;
                    this.player.direction = 3;
                    ++this.sceneStep;
                }

                if (this.effigyIndexes[0][this.canvas.currentHelpPage] == 6) {
                    this.focusX = this.actors[this.actorIndices[0]].x;
                    this.focusY = this.actors[this.actorIndices[0]].y;
                } else {
                    this.focusX = this.player.x;
                    this.focusY = this.player.y;
                }
                break;
            case 7:
                this.moveHero();
                if (this.player.x / 16 == 5) {
                    this.player.direction = 2;
                    this.canvas.showHelpPage(13);
                    this.canvas.hudVisible = true;
                    ++this.sceneStep;
                }

                this.focusX = this.player.x;
                this.focusY = this.player.y;
                break;
            case 8:
                if (!this.canvas.hudVisible) {
                    this.player.direction = 3;
                    this.focusX = this.player.x;
                    this.focusY = this.player.y;
                    ++this.sceneStep;
                }

                if (this.effigyIndexes[0][this.canvas.currentHelpPage] == 6) {
                    this.focusX = this.actors[this.actorIndices[0]].x;
                    this.focusY = this.actors[this.actorIndices[0]].y;
                } else {
                    this.focusX = this.player.x;
                    this.focusY = this.player.y;
                }
                break;
            case 9:
                this.moveHero();
                if (this.player.x / 16 == 9) {
                    this.player.direction = 1;
                    ++this.sceneStep;
                }

                this.focusX = this.player.x;
                this.focusY = this.player.y;
                break;
            case 10:
                this.moveHero();
                if (this.player.y / 16 <= 3) {
                    this.player.direction = 3;
                    ++this.sceneStep;
                }

                this.focusX = this.player.x;
                this.focusY = this.player.y;
                break;
            case 11:
                // The last leg calls move directly, so no tile or actor checks apply, until the
                // hero is in column 15 (x 240 to 255).
                this.player.move(2);
                if (this.player.x / 16 == 15) {
                    this.eventPending = false;
                    this.stepCounter = 2;
                    this.screenId = 1;
                    this.levelKey = "1";
                    this.canvas.setState((byte)4);
                }

                this.focusX = this.player.x;
                this.focusY = this.player.y;
                break;
            default:
                break;
        }

        this.centerCamera(this.focusX, this.focusY);
    }

    /**
     * Draws six one-pixel vertical lines from 58 px above the bottom to the bottom, each one step
     * of half further from x, in the panel colors used by paintHud.
     */
    private void paintPanelEdge(Graphics g, int x, int half) {
        g.setColor(12499106);
        g.drawLine(x, this.screenHeight - 58, x, this.screenHeight);
        g.setColor(13946036);
        g.drawLine(x + half, this.screenHeight - 58, x + half, this.screenHeight);
        g.setColor(15459273);
        g.drawLine(x + 2 * half, this.screenHeight - 58, x + 2 * half, this.screenHeight);
        g.setColor(13946036);
        g.drawLine(x + 3 * half, this.screenHeight - 58, x + 3 * half, this.screenHeight);
        g.setColor(12499106);
        g.drawLine(x + 4 * half, this.screenHeight - 58, x + 4 * half, this.screenHeight);
        g.setColor(10459782);
        g.drawLine(x + 5 * half, this.screenHeight - 58, x + 5 * half, this.screenHeight);
    }

    /**
     * Draws the visible part of the map in three passes: ground and object images per cell, then
     * the actors and the hero in slot order, then overlay images over everything. viewCol and
     * viewRow are the first visible cell, and offsetX and offsetY place it on screen. For viewLeft
     * 37, the column is 2 and the offset is 32 - 37 = -5.
     */
    private void paintMap(Graphics g, int viewLeft, int viewTop) {
        int viewCol = viewLeft / 16;
        int viewRow = viewTop / 16;
        int offsetX = viewCol * 16 - viewLeft;
        int offsetY = viewRow * 16 - viewTop;
        // When the map is narrower than the screen, viewLeft is maxCameraX / 2, which is negative,
        // so drawing starts at column 0 shifted right. Example: a 144 px map on a 176 px screen
        // gives maxCameraX -32, viewLeft -16 and offsetX 16.
        if (this.maxCameraX < 0) {
            viewCol = 0;
            offsetX = -viewLeft;
        }

        if (this.maxCameraY < 0) {
            viewRow = 0;
            offsetY = -viewTop;
        }

        int drawY = offsetY;

        // An exception in this pass, such as an index past the map edge, ends the tile loops; the
        // actors and overlays are still drawn.
        try {
            int row = 0;
            while (drawY < this.viewBottom) {
                int drawX = offsetX;
                int col = 0;

                while (drawX < this.viewRight) {
                    // A value of 0 draws nothing, and n draws image n - 1.
                    int tileIndex = (int)(this.mapData[viewRow + row][viewCol + col] % 100L);
                    if (tileIndex != 0 && this.mapTiles[tileIndex - 1] != null) {
                        // Screen 5 draws its ground through drawLaneSprite, which swaps image sets
                        // per lane.
                        if (this.screenId == 5) {
                            this.drawLaneSprite(viewRow, row, drawX, drawY, tileIndex, g);
                        } else {
                            g.drawImage(this.mapTiles[tileIndex - 1], drawX, drawY, 20);
                        }
                    }

                    tileIndex = (int)(this.mapData[viewRow + row][viewCol + col] / 100L % 1000L);
                    if (tileIndex != 0 && this.decorTiles[tileIndex - 1] != null) {
                        g.drawImage(this.decorTiles[tileIndex - 1], drawX, drawY, 20);
                    }

                    drawX += this.tileSize;
                    ++col;
                }

                drawY += this.tileSize;
                ++row;
            }
        } catch (Exception e) {
        }

        // Screen 22 adds a fixed image at screen position (114, 61), independent of the camera.
        if (this.screenId == 22) {
            g.drawImage(this.spriteImages[4][1], 114, 61, 20);
        }

        for(int i = 0; i < 30; ++i) {
            // Drawing the hero just before slot nearestIndex puts it over the actors in earlier
            // slots and under those from this slot on.
            if (i == this.nearestIndex && this.player != null) {
                if (this.player.busy) {
                    // The push pose is shown for a single frame per push. onActorMoved sets
                    // busy when a block moves, and it is cleared here.
                    this.drawSprite(g, this.heroImages[3], this.player.direction, 0, 16, 32, this.player.x - this.cameraX, this.player.y - this.cameraY);
                    this.player.busy = false;
                } else {
                    // The normal hero frame is shifted 3 px right; the push frame is not.
                    this.drawSprite(g, this.heroImages[this.player.pose], this.player.direction, this.player.stepParity, 16, 32, this.player.x + 3 - this.cameraX, this.player.y - this.cameraY);
                }
            }

            // Kinds of 500 or more, such as the kind 1000 lane markers of screen 5, are never
            // drawn.
            if (this.actors[i] != null && this.actors[i].kind < 500) {
                if (this.actors[i].kind == 239) {
                    // Kind 239 uses stepParity as its frame column and drops 9 px when it is 0, so
                    // alternating parity bobs it up and down.
                    this.drawSprite(g, this.spriteImages[14][0], this.actors[i].stepParity, 0, 32, 32, this.actors[i].x - this.cameraX, this.actors[i].y + (this.actors[i].stepParity + 1) % 2 * 9 - this.cameraY);
                } else if (this.actors[i].kind >= 232 && this.actors[i].kind <= 234) {
                    // Cell sizes depend on kind: 232 to 234 are 32 x 32, 236 is 16 x 48, 242 is 16
                    // x 16, and 61 is a single 16 x 16 block image. The rest use 16 x 32.
                    this.drawSprite(g, this.spriteImages[this.actors[i].kind - 225][this.actors[i].pose], this.actors[i].direction, this.actors[i].stepParity, 32, 32, this.actors[i].x - this.cameraX, this.actors[i].y - this.cameraY);
                } else if (this.actors[i].kind == 236) {
                    this.drawSprite(g, this.spriteImages[this.actors[i].kind - 225][this.actors[i].pose], this.actors[i].direction, this.actors[i].stepParity, 16, 48, this.actors[i].x - this.cameraX, this.actors[i].y - this.cameraY);
                } else if (this.actors[i].kind == 242) {
                    this.drawSprite(g, this.spriteImages[this.actors[i].kind - 225][this.actors[i].pose], this.actors[i].direction, this.actors[i].stepParity, 16, 16, this.actors[i].x - this.cameraX, this.actors[i].y - this.cameraY);
                } else if (this.actors[i].kind == 61) {
                    this.drawSprite(g, this.decorTiles[60], 0, 0, 16, 16, this.actors[i].x - this.cameraX, this.actors[i].y - this.cameraY);
                } else if (this.actors[i].kind == 229) {
                    // Kind 229 always uses frame row 0 and gets two overlay tiles 30 px below it,
                    // one under it and one 16 px to its left.
                    this.drawSprite(g, this.spriteImages[this.actors[i].kind - 225][this.actors[i].pose], this.actors[i].direction, 0, 16, 32, this.actors[i].x - this.cameraX, this.actors[i].y - this.cameraY);
                    this.drawSprite(g, this.overlayTiles[99], 0, 0, 16, 16, this.actors[i].x - this.cameraX, this.actors[i].y - this.cameraY + 30);
                    this.drawSprite(g, this.overlayTiles[98], 0, 0, 16, 16, this.actors[i].x - this.cameraX - 16, this.actors[i].y - this.cameraY + 30);
                } else {
                    this.drawSprite(g, this.spriteImages[this.actors[i].kind - 225][this.actors[i].pose], this.actors[i].direction, this.actors[i].stepParity, 16, 32, this.actors[i].x - this.cameraX, this.actors[i].y - this.cameraY);
                }

                if (this.actors[i].kind == 227 && this.showMarker) {
                    this.drawSprite(g, this.uiImages[3], this.actors[i].direction, this.actors[i].stepParity, 16, 80, this.actors[i].x - this.cameraX, this.actors[i].y - this.cameraY + 32);
                }
            }
        }

        // drawSprite leaves a clip on its cell, so the clip is reset before the overlays.
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        int overlayY = offsetY;
        int overlayRow = 0;

        while (overlayY < this.viewBottom) {
            int overlayX = offsetX;
            int overlayCol = 0;

            while (overlayX < this.viewRight) {
                // Overlays use the same start cell and offsets as the ground pass, but they run
                // outside the try block.
                int tileIndex = (int)(this.mapData[viewRow + overlayRow][viewCol + overlayCol] / 100000L % 1000L);
                if (tileIndex != 0 && this.overlayTiles[tileIndex - 1] != null) {
                    g.drawImage(this.overlayTiles[tileIndex - 1], overlayX, overlayY, 20);
                }

                overlayX += this.tileSize;
                ++overlayCol;
            }

            overlayY += this.tileSize;
            ++overlayRow;
        }

    }

    /**
     * Screen 19 with alertOn. After 150 s from startSeconds the round ends. Each started spot
     * shows an animated sprite 32 px above its stored point, with a timer bar under it.
     */
    private void paintEffects(Graphics g) {
        if (this.alertOn && this.screenId == 19) {
            this.nowSeconds = System.currentTimeMillis() / 1000L;
            if (this.nowSeconds - this.startSeconds > 150L) {
                this.eventPending = true;
                this.triggerGameOver();
            }

            for(int i = 0; i < 21; ++i) {
                if (this.effectPositions[i] != 0L) {
                    // The packed entry is unpacked as x = (v / 1000) % 1000 and y = v % 1000.
                    // Example: trigger 80 at (120, 200) stores 80120200, which gives x 120 and y
                    // 200.
                    this.drawSprite(g, this.uiImages[1], this.canvas.frameCounter % 3, 0, 16, 32, (int)(this.effectPositions[i] / 1000L) % 1000 - this.cameraX, (int)this.effectPositions[i] % 1000 - this.cameraY - 32);
                    if (this.effectTimes[i] != 0L) {
                        int lineWidth;
                        int lineColor;
                        // The bar grows 3 px per elapsed second in the first color. After more
                        // than 5 s it becomes a full 15 px bar in another color; checkCollectibles
                        // accepts the spot from 5 s on.
                        if (this.nowSeconds - this.effectTimes[i] > 5L) {
                            lineWidth = 5;
                            lineColor = 65280;
                        } else {
                            lineWidth = (int)(this.nowSeconds - this.effectTimes[i]);
                            lineColor = 16711680;
                        }

                        g.setClip((int)(this.effectPositions[i] / 1000L) % 1000 - this.cameraX, (int)this.effectPositions[i] % 1000 - this.cameraY + 2, lineWidth * 3, 3);
                        g.setColor(lineColor);
                        g.fillRect((int)(this.effectPositions[i] / 1000L) % 1000 - this.cameraX, (int)this.effectPositions[i] % 1000 - this.cameraY + 2, lineWidth * 3, 3);
                    }
                }
            }
        }

    }

    /**
     * Per-screen setup after a map loads: loadLevel calls it for every screen except 0, and
     * runBattleScene and paintGauges call it to restart a mini-game. Indexes without a case do
     * nothing.
     */
    public void startLevel(int index) {
        int i;
        switch(index) {
            case 0:
                // Index 0 resets the whole story to the opening: screen 0, stepCounter 0, 2 lives,
                // no alert and no hero.
                this.screenId = 0;
                this.stepCounter = 0;
                this.eventPending = false;
                this.canvas.hudVisible = false;
                this.alertOn = false;
                this.lives = 2;
                this.levelKey = null;
                this.player = null;
                break;
            case 5:
                this.player.setPosition(145, 60, 0);
                this.player.x = 145;
                this.player.y = 60;
                this.player.stepSize = 4;

                // Slots 0 to 2 become kind 1000 lane markers. They are placed directly rather than
                // through addActor, so actorCount is unchanged. moveActor leaves them still and
                // paintMap does not draw them. The gauges and drop steps restart.
                for(i = 0; i < 3; ++i) {
                    this.actors[i] = null;
                    this.actors[i] = new MovingPoint(1000);
                    this.dropStep[i] = 0;
                    this.gauges[i] = 50000;
                }

                this.gaugeReady = false;
                break;
            case 7:
                // The hero is placed at (96, 336) only at stepCounter 12.
                if (this.stepCounter == 12) {
                    this.player.setPosition(this.tileSize * 6, this.tileSize * 21, 1);
                    this.player.pose = 4;
                }
                break;
            case 10:
            case 11:
                // Screens 10 and 11 get 60 s, and screens 12 and 13 get 250 s, before checkTimeout
                // ends the round.
                this.timeoutMillis = 60000L;
                this.lastTickMillis = System.currentTimeMillis();
                break;
            case 12:
            case 13:
                this.timeoutMillis = 250000L;
                this.lastTickMillis = System.currentTimeMillis();
                break;
            case 14:
                // Screen 14: the hero starts in lane 2 (x 94), 40 px above the map bottom. A kind
                // 225 actor goes straight into slot 0, 80 px further up, and the limit is 72 s.
                // lastTickMillis and phaseStart start together.
                this.player.stepSize = 2;
                this.player.lane = 2;
                this.player.setPosition(this.laneOriginX + (this.player.lane - 1) * this.laneSpan / 5 + 8, this.mapRows * this.tileSize - 40, 1);
                MovingPoint m = new MovingPoint(225);
                m.pose = 1;
                m.stepSize = 2;
                m.lane = 4;
                m.setPosition(this.laneOriginX + (this.player.lane - 1) * this.laneSpan / 5 + 8, this.mapRows * this.tileSize - 120, 1);
                this.actors[0] = m;
                this.timeoutMillis = 72000L;
                this.lastTickMillis = this.phaseStart = System.currentTimeMillis();
                break;
            case 16:
                // Screen 16 starts round 1 with the hero at (112, 288) and a kind 239 actor, which
                // addActor puts in slot 29.
                this.stage = 1;
                this.player.setPosition(112, 288, 1);
                m = new MovingPoint(239);
                m.stepSize = 2;
                m.direction = 3;
                m.pose = 0;
                this.addActor(m);
                this.player.stepSize = 2;
                this.player.direction = 1;
                break;
            case 22:
                // Clears every field of the prompt game and gives it 60 s.
                this.keyState = 0;
                this.mistakeCount = 0;
                this.gameCounter = 0;
                this.lineDone = false;
                this.charIndex = 0;
                this.lineWrong = false;
                this.lineShown = false;
                this.timeoutMillis = 60000L;
                this.lastMoveMillis = System.currentTimeMillis();
                this.lastTickMillis = System.currentTimeMillis();
                break;
            case 24:
                // Screen 24: the hero starts in lane 3 (x 116). The leader, kind 226, starts in
                // lane 5 (x 161) and kind 227 in lane 2 (x 94), both 80 px above the hero. The
                // limit is 90 s.
                this.player.lane = 3;
                this.player.setPosition(this.laneOriginX + (this.player.lane - 1) * this.laneSpan / 5 + 8, this.mapRows * this.tileSize - 40, 1);
                this.player.stepSize = 2;
                m = new MovingPoint(226);
                m.stepSize = 2;
                m.lane = 5;
                m.pose = 1;
                m.leader = true;
                m.setPosition(this.laneOriginX + (m.lane - 1) * this.laneSpan / 5 + 8, this.mapRows * this.tileSize - 120, 1);
                this.addActor(m);
                m = new MovingPoint(227);
                m.stepSize = 2;
                m.lane = 2;
                m.pose = 1;
                m.setPosition(this.laneOriginX + (m.lane - 1) * this.laneSpan / 5 + 8, this.mapRows * this.tileSize - 120, 1);
                this.addActor(m);
                this.timeoutMillis = 90000L;
                this.lastTickMillis = System.currentTimeMillis();
                this.phaseStart = System.currentTimeMillis();
                break;
            default:
                break;
        }

    }

    /**
     * frameTick always advances. While eventPending is set, only the scene step runs, with no
     * camera follow and no actor moves. Otherwise the screen's checks run in play mode and every
     * actor then moves, and in any mode the camera follows the hero. A hero must therefore exist
     * whenever eventPending is false.
     */
    public void tick() {
        ++this.frameTick;
        if (!this.eventPending) {
            int i;
            if (this.screenMode == 0) {
                // Screens 10 to 13 are timed rounds.
                if (this.screenId >= 10 && this.screenId <= 13) {
                    this.checkTimeout();
                } else if (this.screenId == 16) {
                    this.checkGameOverZone();
                    this.advanceSway();
                } else if (this.screenId == 14) {
                    this.checkTimeout();
                    this.pauseHero();
                } else if (this.screenId == 24 && this.stepCounter == 45) {
                    this.pauseHero();
                    this.checkTimeout();
                    this.tickWaterHazard();
                } else if (this.stepCounter == 27) {
                    this.checkCodeTimeout();
                } else if (this.screenId == 5) {
                    // Screen 5 first finds the hero's lane, then checks each lane being held for a
                    // finished hold.
                    this.checkActorLane();

                    for(i = 0; i < this.actors.length; ++i) {
                        if (this.actors[i] != null && this.actors[i].charging) {
                            this.releaseActor(i);
                        }
                    }
                } else if (this.screenId == 22 && this.stepCounter == 41) {
                    this.tickPrompt();
                } else if (this.screenId == 26 && this.stepCounter == 50) {
                    this.scheduleTimer(0);
                }

                for(i = 0; i < this.actors.length; ++i) {
                    if (this.actors[i] != null) {
                        this.moveActor(this.actors[i]);
                    }
                }
            }

            this.updateCamera();
        } else {
            this.updateScene();
        }

    }

    /**
     * Moves one actor according to its kind. Actors farther than viewBottom px from the hero on
     * either axis stay still. Directions follow handleKeyPress: 0 is DOWN, 1 UP, 2 LEFT and 3
     * RIGHT. Kinds that are not listed return without moving.
     */
    private void moveActor(MovingPoint m) {
        int dx = this.player.x - m.x;
        int dy = this.player.y - m.y;
        if (Math.max(Math.abs(dx), Math.abs(dy)) > this.viewBottom) {
            return;
        }

        switch(m.kind) {
            case 225:
                // Kinds 225 to 227 move only on odd frames, which halves their speed.
                if ((this.frameTick & 1) == 0) {
                    return;
                }

                // The round ends when the actor's bottom is above the top of the view, or when it
                // is within 16 px of the map top.
                if (m.y + 32 < this.cameraY || m.y < 16) {
                    this.triggerGameOver();
                }

                // Speed follows lane distance to the hero. In the same lane the hero steps 3
                // against the actor's 2, in adjacent lanes both step 2, and farther apart the hero
                // steps 1 against 3. stepSize is the step passed to move().
                if (Math.abs(m.lane - this.player.lane) == 0) {
                    this.player.stepSize = 3;
                    m.stepSize = 2;
                } else if (Math.abs(m.lane - this.player.lane) == 1) {
                    this.player.stepSize = 2;
                    m.stepSize = 2;
                } else {
                    this.player.stepSize = 1;
                    m.stepSize = 3;
                }

                // paintWaitMarker sets busy on slot 0 while it shows a marker, which also pauses
                // the lane changes.
                if (!this.actors[0].busy) {
                    this.markCrossing();
                    // At most every 600 ms the actor picks one of three outcomes with equal
                    // chance: stay, move one lane right (up to 5) or move one lane left (down to
                    // 1). Its x then snaps to the lane. Example: lane 4 moving right becomes lane
                    // 5 at x 161.
                    if (System.currentTimeMillis() - 600L >= this.lastMoveMillis) {
                        this.lastMoveMillis = System.currentTimeMillis();
                        switch(Math.abs(this.random.nextInt() % 3)) {
                            case 1:
                                if (m.lane < 5) {
                                    ++m.lane;
                                }
                                break;
                            case 2:
                                if (m.lane > 1) {
                                    --m.lane;
                                }
                                break;
                            default:
                                break;
                        }

                        m.x = this.laneOriginX + (m.lane - 1) * this.laneSpan / 5 + 8;
                    }
                }
                break;
            case 226:
            case 227:
                if ((this.frameTick & 1) == 0) {
                    return;
                }

                if (m.y + 32 < this.cameraY || m.y < 16) {
                    this.triggerGameOver();
                }

                // Only the leader actor ties its speed to the hero's lane. The other one
                // keeps step 2.
                if (m.leader) {
                    if (Math.abs(m.lane - this.player.lane) == 0) {
                        this.player.stepSize = 3;
                        m.stepSize = 2;
                    } else if (Math.abs(m.lane - this.player.lane) == 1) {
                        this.player.stepSize = 2;
                        m.stepSize = 2;
                    } else {
                        this.player.stepSize = 1;
                        m.stepSize = 3;
                    }
                } else {
                    m.stepSize = 2;
                }

                if (!m.busy) {
                    this.markCrossing();
                    // At most every 600 ms, a random one of slots 0 and 1 may change lane, and its
                    // x snaps to the new lane.
                    if (System.currentTimeMillis() - 600L >= this.lastMoveMillis) {
                        int target = Math.abs(this.random.nextInt() % 2);
                        switch(Math.abs(this.random.nextInt() % 3)) {
                            case 1:
                                if (this.actors[target].lane < 5) {
                                    ++this.actors[target].lane;
                                }

                                if (m.kind == 226 && m.lane != this.actors[0].lane) {
                                    --this.actors[target].lane;
                                }

                                if (m.kind == 227 && m.lane != this.actors[1].lane) {
                                    --this.actors[target].lane;
                                }
                                break;
                            case 2:
                                if (this.actors[target].lane > 1) {
                                    --this.actors[target].lane;
                                }

                                if (m.kind == 226 && m.lane != this.actors[0].lane) {
                                    ++this.actors[target].lane;
                                }

                                if (m.kind == 227 && m.lane != this.actors[1].lane) {
                                    ++this.actors[target].lane;
                                }
                                break;
                            default:
                                break;
                        }

                        this.actors[target].x = this.laneOriginX + (this.actors[target].lane - 1) * this.laneSpan / 5 + 8;
                        this.lastMoveMillis = System.currentTimeMillis();
                    }
                }
                break;
            case 237:
                break;
            // Kind 239 drifts right 3 px before its normal move, and onActorMoved then runs only
            // its hit test.
            case 239:
                m.x += 3;
                break;
            case 242:
                // Within 30 px on both axes, the actor turns away from the hero: on the horizontal
                // axis when dx < dy, otherwise on the vertical axis. Example: with the hero 10 px
                // to its left and 20 px above it, dx is -10 and dy is -20. The vertical rule
                // applies, and m.y - player.y = 20 gives direction 0, DOWN.
                if (Math.abs(dx) < 30 && Math.abs(dy) < 30) {
                    if (dx < dy) {
                        m.direction = m.x - this.player.x > 0 ? 3 : 2;
                    } else {
                        m.direction = m.y - this.player.y > 0 ? 0 : 1;
                    }
                }
                break;
            default:
                return;
        }

        // Every kind that reaches this point moves by its stepSize and then gets the tile, actor
        // and kind-specific checks.
        m.move(m.stepSize);
        this.onActorMoved(m);
    }

    /**
     * Returns true for the first actor whose feet overlap m1's feet, after running that actor's
     * reaction. An actor counts as m1 itself only when both serial and kind match. Nothing collides
     * while there is no hero.
     */
    private boolean collidesWithActor(MovingPoint m1) {
        int xoff1 = this.spriteOffsetX(m1.kind);
        int hoff1 = this.spriteHeight(m1.kind);
        if (this.player == null) {
            return false;
        }

        for(int i = 0; i < this.actors.length; ++i) {
            if (this.actors[i] != null && (m1.serial != this.actors[i].serial || m1.kind != this.actors[i].kind)) {
                int xoff2 = this.spriteOffsetX(this.actors[i].kind);
                int hoff2 = this.spriteHeight(this.actors[i].kind);
                // Each actor's point is (x + x offset, y + height), near its feet. Two points
                // overlap when their x distance is below the sum of both x offsets and their y
                // distance is below 8. Example: two kinds with offset 6 overlap when their points
                // are less than 12 px apart in x.
                if (this.overlaps(this.actors[i].x + xoff2, this.actors[i].y + hoff2, m1.x + xoff1, m1.y + hoff1, xoff2 + xoff1)) {
                    switch(this.actors[i].kind) {
                        // The hero pushes a kind 61 block: the block takes the hero's direction,
                        // and onActorMoved moves it a step and checks it.
                        case 61:
                            if (m1.kind == 228) {
                                this.actors[i].direction = this.player.direction;
                                this.onActorMoved(this.actors[i]);
                            }
                            break;
                        // Touching the kind 225 actor sets stepCounter 7, which starts
                        // runBridgeScene on screen 14.
                        case 225:
                            this.alertOn = true;
                            this.eventPending = true;
                            this.stepCounter = 7;
                            this.triggerSuccess();
                            break;
                        // Touching a kind 226 or 227 actor leads to screen 25 with stepCounter 50,
                        // which runs runWarningScene.
                        case 226:
                        case 227:
                            this.levelKey = "25";
                            this.stepCounter = 50;
                            this.canvas.setState((byte)4);
                            this.triggerSuccess();
                            break;
                        case 237:
                            this.triggerGameOver();
                            break;
                        // Catching a kind 242 actor removes it. Screen 10 needs 15 catches and
                        // screen 11 needs 25.
                        case 242:
                            ++this.gameCounter;
                            this.actors[i] = null;
                            if (this.gameCounter >= 15 + (this.screenId - 10) * 10) {
                                this.gameCounter = 0;
                                this.triggerSuccess();
                            }
                            break;
                        default:
                            break;
                    }

                    // Any overlap returns true, even for kinds with no reaction, so the caller
                    // undoes the move.
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The y tolerance is a fixed 8 px, whatever the sprite heights.
     */
    private boolean overlaps(int x1, int y1, int x2, int y2, int combinedWidth) {
        return Math.abs(x2 - x1) < combinedWidth && Math.abs(y2 - y1) < 8;
    }

    private boolean collidesWithTile(MovingPoint m) {
        int topY = m.y;
        int leftCol = (m.x + 6) / 16;
        int upperRow = (m.y + this.spriteHeight(m.kind) * 3 / 4) / 16;
        int rightCol = (m.x + 9) / 16;
        int lowerRow = (m.y + this.spriteHeight(m.kind) - 2) / 16;
        if (m.kind == 228) {
            topY = this.player.y + 15;
        } else if (m.kind == 242) {
            upperRow = (m.y + 6) / 16;
            lowerRow = (m.y + 12) / 16;
        } else if (m.kind == 61) {
            upperRow = (m.y + 6) / 16;
            lowerRow = (m.y + 12) / 16;
        }

        if (m.x >= 0 && m.x + 16 - 1 <= this.mapCols * 16 && topY >= 0 && m.y + this.spriteHeight(m.kind) - 1 < this.mapRows * 16) {
            if (this.mapData[lowerRow][leftCol] / 100L % 1000L <= 0L && this.mapData[lowerRow][rightCol] / 100L % 1000L <= 0L && this.mapData[upperRow][leftCol] / 100L % 1000L <= 0L
                    && this.mapData[upperRow][rightCol] / 100L % 1000L <= 0L) {
                if (m.kind == 228 && ((m.x + 8) / 16 != (m.prevX + 8) / 16 || (m.y + 25) / 16 != (m.prevY + 25) / 16)) {
                    int trigger = (int)(this.mapData[(m.y + 25) / 16][(m.x + 8) / 16] / 100000000L);
                    if (trigger > 0 && trigger < 28) {
                        if (trigger != 10 && trigger != 12 || this.stepCounter == 11 || this.stepCounter == 13) {
                            if (trigger == 19 && !this.alertOn) {
                                return false;
                            }

                            this.levelKey = String.valueOf(this.screenId * 100 + trigger);
                            // Outside stepCounter 2 and 16, two keys are redirected to other
                            // entries of spawnPoints.
                            if (this.stepCounter != 2 && this.stepCounter != 16) {
                                if (this.levelKey.equals("1516")) {
                                    this.levelKey = "1617";
                                } else if (this.levelKey.equals("1716")) {
                                    this.levelKey = "1715";
                                }
                            }

                            this.canvas.setState((byte)4);
                            return true;
                        }

                        return false;
                    }

                    if (this.stepCounter == 5 && trigger == 51) {
                        this.eventPending = true;
                    } else if (this.stepCounter == 26 && trigger == 55 && this.alertOn) {
                        this.screenMode = 3;
                        this.rulesLines = this.canvas.wrapText(this.canvas.helpTexts[9], this.screenWidth - 40, this.canvas.font);
                        this.blinkCount = 0;
                        this.mistakeCount = 0;
                        this.stepCounter = 27;
                    } else if (trigger == 56) {
                        this.stepCounter = 60;
                        this.eventPending = true;
                        this.triggerSuccess();
                    }
                }

                return false;
            }

            return true;
        }

        return true;
    }

    private int spriteOffsetX(int spriteId) {
        return spriteId != 232 && spriteId != 233 && spriteId != 239 ? 6 : 14;
    }

    private int spriteHeight(int spriteId) {
        return spriteId == 236 ? 48 : (spriteId != 242 && spriteId != 61 ? 32 : 16);
    }

    private void onActorMoved(MovingPoint m) {
        int i;
        switch(m.kind) {
            case 61:
                this.player.busy = true;
                m.move(m.stepSize);
                break;
            case 237:
                for(i = 0; i < this.actors.length; ++i) {
                    if (this.actors[i] != null && !this.actors[i].flagVisible) {
                        this.actors[i] = null;
                    }
                }

                if (this.blinkCount > 3 && Math.abs(this.savedX - m.x) < 10 && Math.abs(this.savedY - m.y) < 10) {
                    m.flagVisible = false;
                }
                break;
            case 239:
                if (Math.abs(this.actors[29].y - this.player.y - 8) < 7 && Math.abs(this.actors[29].x - this.player.x + 28) < 30) {
                    this.triggerGameOver();
                }
                break;
            default:
                break;
        }

        if (m.kind == 239) {
            return;
        }

        if (this.collidesWithTile(m)) {
            m.x = m.prevX;
            m.y = m.prevY;
            if (m.kind == 61) {
                return;
            }

            if (m.kind != 242 && m.kind != 237) {
                if (this.screenId == 14 || this.screenId == 24) {
                    if (m.lane < 5) {
                        ++m.lane;
                    } else if (m.lane > 1) {
                        --m.lane;
                    }
                }
            } else {
                m.direction = Math.abs(this.random.nextInt() % 4);
            }
        }

        if (this.collidesWithActor(m)) {
            m.x = m.prevX;
            m.y = m.prevY;
            if (m.kind == 61) {
                return;
            }
        }

        // gameCounter counts blocks resting on ground tile 29. It rises when a block moves onto
        // such a tile and falls when one moves off. Screen 12 needs 7 blocks and screen 13 needs
        // 6.
        if (m.kind == 61) {
            // ground tile 29 marks a target spot for pushed blocks
            int preTile = (int)(this.mapData[(m.prevY + 8) / 16][(m.prevX + 8) / 16] % 100);
            int ahead = (int)(this.mapData[(m.y + 8) / 16][(m.x + 8) / 16] % 100);
            if (preTile != 29) {
                if (ahead == 29) {
                    ++this.gameCounter;
                }

                if (this.gameCounter == 7 && this.screenId == 12 || this.gameCounter == 6 && this.screenId == 13) {
                    this.triggerSuccess();
                    this.gameCounter = 0;
                }
            } else if (ahead != 29) {
                --this.gameCounter;
            }
        }

    }

    private void idle() {
    }

    private void updateCamera() {
        this.cameraX = this.maxCameraX > 0 ? Math.min(Math.max(this.player.x - this.screenWidth / 2, 0), this.maxCameraX) : this.maxCameraX / 2;
        this.cameraY = this.maxCameraY > 0 ? Math.min(Math.max(this.player.y - this.screenHeight / 2, 0), this.maxCameraY) : this.maxCameraY / 2;
    }

    private void centerCamera(int targetX, int targetY) {
        this.cameraX = this.maxCameraX > 0 ? Math.min(Math.max(targetX - this.screenWidth / 2, 0), this.maxCameraX) : this.maxCameraX / 2;
        this.cameraY = this.maxCameraY > 0 ? Math.min(Math.max(targetY - this.screenHeight / 2, 0), this.maxCameraY) : this.maxCameraY / 2;
    }

    /**
     * Returns true when the step was blocked, after restoring the previous position. On lane
     * screens 14 and 24, x snaps to the current lane before the move. Screen 16 steps by the
     * hero's stepSize, and every other screen steps 2 px.
     */
    protected boolean moveHero() {
        switch(this.screenId) {
            case 14:
            case 24:
                this.player.x = this.laneOriginX + (this.player.lane - 1) * this.laneSpan / 5 + 8;
                this.player.move(this.player.stepSize);
                break;
            case 16:
                this.player.move(this.player.stepSize);
                break;
            default:
                this.player.move(2);
                break;
        }

        if (this.collidesWithTile(this.player)) {
            this.player.x = this.player.prevX;
            this.player.y = this.player.prevY;
            return true;
        } else if (this.collidesWithActor(this.player)) {
            this.player.x = this.player.prevX;
            this.player.y = this.player.prevY;
            return true;
        } else {
            this.refreshNearestActor();
            return false;
        }
    }

    private void pauseHero() {
        if ((this.frameTick & 1) == 0) {
            this.moveHero();
        }

    }

    private void drawSprite(Graphics g, Image img, int direction, int row, int cellWidth, int cellHeight, int shiftX, int shiftY) {
        g.setClip(shiftX, shiftY, cellWidth, cellHeight);
        g.drawImage(img, shiftX - direction * cellWidth, shiftY - row * cellHeight, 20);
    }

    private void checkCollectibles() {
        int tmp = (int)(this.mapData[(this.player.y + 25) / 16][(this.player.x + 6) / 16] / 100000000L);
        if (this.stepCounter == 20 && this.alertOn && tmp >= 79) {
            if (this.effectPositions[tmp - 79] == 0L) {
                this.effectPositions[tmp - 79] = tmp * 1000000 + this.player.x * 1000 + this.player.y;
                this.effectTimes[tmp - 79] = System.currentTimeMillis() / 1000L;
            } else if (this.effectTimes[tmp - 79] != 0L && System.currentTimeMillis() / 1000L - this.effectTimes[tmp - 79] >= 5L) {
                ++this.spotsCounted;
                this.effectTimes[tmp - 79] = 0L;
                if (this.spotsCounted >= 20) {
                    this.triggerSuccess();
                    this.stepCounter = 25;
                    this.levelKey = "18";
                    this.canvas.setState((byte)4);
                }
            }
        } else if (tmp == 68) {
            this.frameTick = 0;
            this.saving = true;
        }

    }

    /**
     * Keys are ignored while a help page is up, while a scene script runs, and on the rules and
     * start pages (modes 3 and 4).
     */
    public void handleKeyPress(int keyCode) {
        if (!this.canvas.hudVisible && !this.eventPending) {
            if (this.screenMode != 3 && this.screenMode != 4) {
                if (this.screenId == 16) {
                    this.handleKeyPressMove(keyCode);
                    return;
                }

                if (this.screenId != 14 && this.screenId != 24) {
                    if (this.stepCounter == 27) {
                        this.handleKeyPressCode(keyCode);
                        return;
                    }

                    if (this.screenId == 22 && this.stepCounter == 41) {
                        this.handleKeyPressPrompt(keyCode);
                        return;
                    }

                    int action = this.canvas.getGameAction(keyCode);
                    switch(action) {
                        case Canvas.UP:
                        case Canvas.LEFT:
                        case Canvas.RIGHT:
                        case Canvas.DOWN:
                            if (this.screenId == 5) {
                                this.player.pose = 4;
                                this.lastMoveMillis = System.currentTimeMillis();
                                this.lastPressMillis = System.currentTimeMillis();
                                this.holding = false;
                            }

                            switch(action) {
                                case Canvas.UP:
                                    this.player.direction = 1;
                                    break;
                                case Canvas.LEFT:
                                    this.player.direction = 2;
                                    break;
                                case Canvas.RIGHT:
                                    this.player.direction = 3;
                                    break;
                                case Canvas.DOWN:
                                    this.player.direction = 0;
                                    break;
                                default:
                                    break;
                            }

                            this.moveHero();
                            break;
                        case Canvas.GAME_D:
                            if (this.screenId == 5) {
                                // Above 90000 the active lane can be held, and releaseActor
                                // finishes it after a 3 s hold. Below 90000 the key does nothing,
                                // and at exactly 90000 it cancels a hold. Between lanes
                                // (activeLane 4) it does nothing.
                                if (this.activeLane == 4) {
                                    return;
                                }

                                if (this.gauges[this.activeLane] > 90000) {
                                    this.actors[this.activeLane].charging = true;
                                    this.player.pose = 2;
                                    this.player.stepParity = 0;
                                    this.player.direction = 0;
                                    this.holding = true;
                                    this.lastPressMillis = System.currentTimeMillis();
                                    return;
                                }

                                if (this.gauges[this.activeLane] < 90000) {
                                    return;
                                }

                                this.actors[this.activeLane].charging = false;
                                this.player.pose = 4;
                                this.holding = false;
                                return;
                            }

                            this.checkCollectibles();
                            break;
                        default:
                            break;
                    }

                    return;
                }

                this.handleKeyPressSlide(keyCode);
            }
        }
    }

    public void handleKeyPressPrompt(int keyCode) {
        switch(this.canvas.getGameAction(keyCode)) {
            case Canvas.UP:
                if (this.gameCounter != 1) {
                    this.keyState = 1;
                    ++this.mistakeCount;
                } else {
                    this.keyState = 2;
                }
                break;
            case Canvas.LEFT:
                if (this.gameCounter != 4) {
                    this.keyState = 1;
                    ++this.mistakeCount;
                } else {
                    this.keyState = 2;
                }
                break;
            case Canvas.RIGHT:
                if (this.gameCounter != 5) {
                    this.keyState = 1;
                    ++this.mistakeCount;
                } else {
                    this.keyState = 2;
                }
                break;
            case Canvas.DOWN:
                if (this.gameCounter != 3) {
                    this.keyState = 1;
                    ++this.mistakeCount;
                } else {
                    this.keyState = 2;
                }
                break;
            case Canvas.FIRE:
                if (this.gameCounter != 2) {
                    this.keyState = 1;
                    ++this.mistakeCount;
                } else {
                    this.keyState = 2;
                }
                break;
            case Canvas.GAME_C:
                if (this.gameCounter != 7) {
                    this.keyState = 1;
                    ++this.mistakeCount;
                } else {
                    this.keyState = 2;
                }
                break;
            case Canvas.GAME_D:
                if (this.gameCounter != 6) {
                    this.keyState = 1;
                    ++this.mistakeCount;
                } else {
                    this.keyState = 2;
                }
                break;
            default:
                break;
        }

        if (this.mistakeCount >= 4) {
            this.triggerGameOver();
        }

        // A key press restarts the 2 s prompt window that tickPrompt measures.
        this.lastMoveMillis = System.currentTimeMillis();
        this.canvas.pressedKey = -100;
    }

    /**
     * keyCodes[gameCounter] is entered one character at a time at charIndex, with LEFT for '0' and
     * RIGHT for '1'. A wrong key marks the line wrong and counts a mistake. The last correct key
     * marks the line shown.
     */
    public void handleKeyPressCode(int keyCode) {
        switch(this.canvas.getGameAction(keyCode)) {
            case Canvas.LEFT:
                if (keyCodes[this.gameCounter].charAt(this.charIndex) != '0') {
                    this.charIndex = 0;
                    this.lineDone = true;
                    ++this.mistakeCount;
                    this.lineWrong = true;
                } else {
                    ++this.charIndex;
                    if (this.charIndex >= keyCodes[this.gameCounter].length()) {
                        this.lineDone = true;
                        this.lineShown = true;
                        this.charIndex = 0;
                    }
                }
                break;
            case Canvas.RIGHT:
                if (keyCodes[this.gameCounter].charAt(this.charIndex) != '1') {
                    this.charIndex = 0;
                    this.lineDone = true;
                    this.lineWrong = true;
                    ++this.mistakeCount;
                } else {
                    ++this.charIndex;
                    if (this.charIndex >= keyCodes[this.gameCounter].length()) {
                        this.lineDone = true;
                        this.lineShown = true;
                        this.charIndex = 0;
                    }
                }
                break;
            default:
                break;
        }

        this.canvas.pressedKey = -100;
    }

    public void handleKeyPressMove(int keyCode) {
        switch(this.canvas.getGameAction(keyCode)) {
            case Canvas.UP:
                this.player.direction = 1;
                this.player.y -= 3;
                break;
            case Canvas.LEFT:
                --this.player.x;
                break;
            case Canvas.RIGHT:
                ++this.player.x;
                break;
            case Canvas.DOWN:
                this.player.direction = 0;
                this.player.y += 3;
                break;
            default:
                break;
        }

        ++this.player.stepParity;
        this.player.stepParity %= 2;
    }

    public void handleKeyPressSlide(int keyCode) {
        int action = this.canvas.getGameAction(keyCode);
        switch(action) {
            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.DOWN:
                switch(action) {
                    case Canvas.LEFT:
                        this.player.direction = 1;
                        if (this.player.lane > 1) {
                            --this.player.lane;
                        }
                        break;
                    case Canvas.RIGHT:
                        this.player.direction = 1;
                        if (this.player.lane < 5) {
                            ++this.player.lane;
                        }
                        break;
                    default:
                        break;
                }

                this.moveHero();
                this.canvas.pressedKey = -100;
                break;
            default:
                break;
        }

    }

    private void loadLevel(int index) {
        this.screenId = index;
        this.mapRows = 0;
        this.mapCols = 0;
        DataInputStream in = null;
        if (this.player == null && this.stepCounter != 0 && this.screenId != 27) {
            this.player = new MovingPoint(228);
            this.player.setPosition(this.tileSize * 4, this.tileSize * 4, 1);
            this.player.pose = 4;
        }

        String pos = null;
        if (this.levelKey != null) {
            pos = (String)this.spawnPoints.get(this.levelKey);
        }

        if (pos != null) {
            this.player.setPosition(Integer.parseInt(pos) / 100 * 16, Integer.parseInt(pos) % 100 * 16, this.player.direction);
        }

        if (this.screenId >= 23) {
            this.backColor = 9400446;
        } else if (this.screenId >= 17 && this.screenId <= 21) {
            this.backColor = 13218999;
        } else if (this.screenId >= 7 && this.screenId <= 14 || this.screenId == 22) {
            this.backColor = 15523799;
        } else if (this.screenId == 16) {
            this.backColor = 14399676;
        } else {
            this.backColor = 15780274;
        }

        if (this.screenId == 19 && this.stepCounter == 20 && this.alertOn) {
            this.effectPositions = new long[21];
            this.effectTimes = new long[21];
        }

        try {
            in = new DataInputStream(this.getClass().getResourceAsStream(this.screenId + ".map"));
            this.mapCols = in.readInt();
            this.mapRows = in.readInt();
            this.maxCameraY = this.mapRows * 16 - this.screenHeight;
            this.maxCameraX = this.mapCols * 16 - this.screenWidth;
            this.viewBottom = this.maxCameraY < 0 ? this.mapRows * 16 - this.maxCameraY / 2 : this.screenHeight;
            this.viewRight = this.maxCameraX < 0 ? this.mapCols * 16 - this.maxCameraX / 2 : this.screenWidth;
            this.mapData = new long[this.mapRows][this.mapCols];

            for(int row = 0; row < this.mapRows; ++row) {
                for(int col = 0; col < this.mapCols; ++col) {
                    long tileData = in.readLong();
                    this.mapData[row][col] = this.decodeTile(tileData, row, col);
                }
            }

            this.loadLevelImages();
            if (this.screenId != 0) {
                this.startLevel(this.screenId);
            }
        } catch (Exception e) {
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }

        }

    }

    private void loadLevelImages() {
        switch(this.screenId) {
            case 4:
                this.spriteImages[0][0] = this.canvas.loadedSprites[13];
                this.spriteImages[0][1] = this.canvas.loadedSprites[14];
                this.spriteImages[1][0] = this.canvas.loadedSprites[11];
                this.spriteImages[1][1] = this.canvas.loadedSprites[12];
                this.spriteImages[2][0] = this.canvas.loadedSprites[21];
                this.spriteImages[2][1] = this.canvas.loadedSprites[22];
                if (this.stepCounter == 40) {
                    this.spriteImages[10][0] = this.canvas.loadedSprites[26];
                    this.spriteImages[10][1] = this.canvas.loadedSprites[27];
                }
                break;
            case 5:
                this.effectImages = GameMidlet.instance.loadImages("/groundeffect.msr");
                this.effectImages[18] = null;
                this.effectImages[19] = null;
                break;
            case 10:
            case 11:
                this.spriteImages[17][0] = this.canvas.loadedSprites[20];
                break;
            case 14:
                this.spriteImages[0][0] = this.canvas.loadedSprites[13];
                this.spriteImages[0][1] = this.canvas.loadedSprites[14];
                this.spriteImages[8][0] = this.canvas.loadedSprites[1];
                this.spriteImages[8][1] = this.canvas.loadedSprites[2];
                this.spriteImages[9][0] = this.canvas.loadedSprites[31];
                this.spriteImages[9][1] = this.canvas.loadedSprites[32];
                this.spriteImages[11][0] = this.canvas.loadedSprites[3];
                this.spriteImages[11][1] = this.canvas.loadedSprites[4];
                break;
            case 16:
                this.spriteImages[14][0] = this.canvas.loadedSprites[0];
                this.spriteImages[4][0] = this.canvas.loadedSprites[33];
                break;
            case 21:
                this.spriteImages[4][0] = this.canvas.loadedSprites[33];
                break;
            case 22:
                this.spriteImages[4][1] = this.canvas.loadedSprites[19];
                break;
            case 23:
                if (this.stepCounter == 45) {
                    this.spriteImages[2][0] = this.canvas.loadedSprites[21];
                    this.spriteImages[2][1] = this.canvas.loadedSprites[22];
                }
                break;
            case 24:
                this.spriteImages[1][0] = this.canvas.loadedSprites[11];
                this.spriteImages[1][1] = this.canvas.loadedSprites[12];
                this.spriteImages[2][0] = this.canvas.loadedSprites[21];
                this.spriteImages[2][1] = this.canvas.loadedSprites[22];
                break;
            case 25:
                this.spriteImages[1][0] = this.canvas.loadedSprites[11];
                this.spriteImages[1][1] = this.canvas.loadedSprites[12];
                this.spriteImages[2][0] = this.canvas.loadedSprites[21];
                this.spriteImages[2][1] = this.canvas.loadedSprites[22];
                break;
            case 26:
                this.spriteImages[1][0] = this.canvas.loadedSprites[11];
                this.spriteImages[2][0] = this.canvas.loadedSprites[21];
                break;
            default:
                break;
        }

    }

    // A map cell packs ground (% 100), object (/ 100 % 1000), overlay (/ 100000 % 1000) and trigger (/ 100000000) values.
    private long decodeTile(long tile, int row, int col) {
        long value = tile;
        int mainTile = (int)(value / 100L) % 1000;
        if (mainTile == 61 && (this.screenId == 12 || this.screenId == 13)) {
            MovingPoint m = new MovingPoint(61);
            m.setPosition(col * this.tileSize, row * this.tileSize, 2);
            m.stepSize = 3;
            m.setSerial(this.actorCount);
            this.addActor(m);
            value -= mainTile * 100;
        } else if (value == 0L && (this.screenId == 10 || this.screenId == 11)) {
            if (this.actorCount < 15 + (this.screenId - 10) * 10) {
                MovingPoint m = new MovingPoint(242);
                m.stepSize = 4;
                m.pose = 0;
                m.setPosition(col * this.tileSize, row * this.tileSize, 2);
                this.addActor(m);
            }
        } else if (mainTile >= 225) {
            if (mainTile == 228) {
                this.player.setPosition(col * this.tileSize, row * this.tileSize, 2);
                if (this.screenId == 26) {
                    this.player.y += 16;
                }

                return value - mainTile * 100;
            }

            if (this.screenId != 4 || this.stepCounter != 35 && this.stepCounter != 40 || mainTile < 238) {
                MovingPoint m = new MovingPoint(mainTile);
                m.setPosition(col * this.tileSize, row * this.tileSize, 0);
                if (mainTile != 229) {
                    this.addActor(m);
                }

                m.setSerial(this.actorCount);
                if (m.kind == 237) {
                    m.pose = 1;
                    m.y -= 16;
                    m.stepSize = 2;
                }
            }

            switch(mainTile) {
                case 225:
                    this.spriteImages[mainTile - 225][0] = this.canvas.loadedSprites[13];
                    this.spriteImages[mainTile - 225][1] = this.canvas.loadedSprites[14];
                    break;
                case 226:
                    this.spriteImages[mainTile - 225][0] = this.canvas.loadedSprites[11];
                    this.spriteImages[mainTile - 225][1] = this.canvas.loadedSprites[12];
                    break;
                case 227:
                    this.spriteImages[mainTile - 225][0] = this.canvas.loadedSprites[21];
                    this.spriteImages[mainTile - 225][1] = this.canvas.loadedSprites[22];
                    break;
                case 229:
                    this.spriteImages[mainTile - 225][0] = this.canvas.loadedSprites[33];
                    break;
                case 230:
                    this.spriteImages[mainTile - 225][0] = this.canvas.loadedSprites[15];
                    this.spriteImages[mainTile - 225][1] = this.canvas.loadedSprites[16];
                    break;
                case 231:
                    this.spriteImages[mainTile - 225][0] = this.canvas.loadedSprites[25];
                    break;
                case 232:
                    this.spriteImages[mainTile - 225][0] = this.canvas.loadedSprites[23];
                    this.spriteImages[mainTile - 225][1] = this.canvas.loadedSprites[24];
                    break;
                case 233:
                    this.spriteImages[mainTile - 225][0] = this.canvas.loadedSprites[1];
                    this.spriteImages[mainTile - 225][1] = this.canvas.loadedSprites[2];
                    break;
                case 234:
                    this.spriteImages[mainTile - 225][0] = this.canvas.loadedSprites[31];
                    this.spriteImages[mainTile - 225][1] = this.canvas.loadedSprites[32];
                    break;
                case 235:
                    this.spriteImages[mainTile - 225][0] = this.canvas.loadedSprites[26];
                    this.spriteImages[mainTile - 225][1] = this.canvas.loadedSprites[27];
                    break;
                case 236:
                    this.spriteImages[mainTile - 225][0] = this.canvas.loadedSprites[3];
                    this.spriteImages[mainTile - 225][1] = this.canvas.loadedSprites[4];
                    break;
                case 237:
                    this.spriteImages[mainTile - 225][0] = this.canvas.loadedSprites[17];
                    this.spriteImages[mainTile - 225][1] = this.canvas.loadedSprites[18];
                    break;
                case 238:
                    this.spriteImages[mainTile - 225][0] = this.canvas.loadedSprites[28];
                    break;
                case 239:
                    this.spriteImages[mainTile - 225][0] = this.canvas.loadedSprites[0];
                    break;
                case 240:
                    this.spriteImages[mainTile - 225][0] = this.canvas.loadedSprites[29];
                    break;
                case 241:
                    this.spriteImages[mainTile - 225][0] = this.canvas.loadedSprites[30];
                    break;
                case 242:
                    this.spriteImages[mainTile - 225][0] = this.canvas.loadedSprites[19];
                    break;
                default:
                    break;
            }

            value -= mainTile * 100;
        }

        return value;
    }

    private void refreshNearestActor() {
        for(int i = 0; i < this.actorCount; ++i) {
            if (this.actors[i] != null && this.actors[i].y + this.spriteHeight(this.actors[i].kind) - (this.player.y + 32) >= 8) {
                this.nearestIndex = i;
                return;
            }
        }

        this.nearestIndex = 28;
    }

    /**
     * Keeps slots 0..29 sorted by ascending y, so paintMap draws actors lower on the map over
     * higher ones. Id 239 always goes to slot 29 and does not count toward actorCount. Inserting
     * moves the later actors up one slot, as far as the first empty slot below 29, so an index
     * returned earlier can point at a different actor once more actors are added.
     */
    private int addActor(MovingPoint m) {
        if (m.kind == 239) {
            this.actors[29] = m;
            return 29;
        } else {
            ++this.actorCount;

            for(int i = 0; i < 30; ++i) {
                if (this.actors[i] == null) {
                    this.actors[i] = m;
                    return i;
                }

                if (m.y < this.actors[i].y) {
                    int gap = i;
                    while (gap < 28 && this.actors[gap] != null) {
                        ++gap;
                    }

                    for(int j = gap - 1; j >= i; --j) {
                        this.actors[j + 1] = this.actors[j];
                    }

                    this.actors[i] = m;
                    return i;
                }
            }

            return 0;
        }
    }

    /**
     * Field order must match writeState. The two ints written from the hero's x and y are read
     * back into savedPlayerX and savedPlayerY.
     */
    void readState(DataInputStream dataInputStream) throws IOException {
        this.stepCounter = dataInputStream.readInt();
        this.screenId = dataInputStream.readInt();
        this.savedPlayerX = dataInputStream.readInt();
        this.savedPlayerY = dataInputStream.readInt();
        this.lives = dataInputStream.readByte();
        this.alertOn = dataInputStream.readBoolean();
    }

    void writeState(DataOutputStream writer) throws IOException {
        writer.writeInt(this.stepCounter);
        writer.writeInt(this.screenId);
        writer.writeInt(this.player.x);
        writer.writeInt(this.player.y);
        writer.writeByte(this.lives);
        writer.writeBoolean(this.alertOn);
    }

    private void paintSceneEffects(Graphics g) {
        if (this.screenId == 16) {
            this.runSplashFall(g);
        }

        this.paintFade(g);
    }

    private void paintCatchScene(Graphics g) {
        g.setColor(255, 0, 0);
        if (this.screenId == 24 && this.stepCounter == 45) {
            this.moveSlider(g);
            this.paintSlideTargets(g);
        } else {
            this.paintWaitMarker(g);
        }

    }

    private void paintFieldGame(Graphics g) {
        this.paintActorMarks(g);
        this.paintGauges(g);
    }

    protected void checkGameOverZone() {
        if (this.screenId == 16 && (this.player.x > 116 || this.player.x < 104)) {
            this.triggerGameOver();
        }

    }

    protected void scheduleRandomTimer(int actorKind) {
        switch(Math.abs(this.random.nextInt() % 4)) {
            case 0:
                this.timer.schedule(new ScheduledEvent(actorKind), 1L);
                break;
            case 1:
                this.timer.schedule(new ScheduledEvent(actorKind), 1000L);
                break;
            case 2:
                this.timer.schedule(new ScheduledEvent(actorKind), 2000L);
                break;
            case 3:
                this.timer.schedule(new ScheduledEvent(actorKind), 3000L);
                break;
            default:
                break;
        }

    }

    protected void scheduleTimer(int tag) {
        if (!this.timerScheduled) {
            this.timerScheduled = true;
            switch(Math.abs(this.random.nextInt() % 4)) {
                case 0:
                    this.timer.schedule(new ScheduledEvent(tag), 3000L);
                    break;
                case 1:
                    this.timer.schedule(new ScheduledEvent(tag), 1000L);
                    break;
                case 2:
                    this.timer.schedule(new ScheduledEvent(tag), 1000L);
                    break;
                case 3:
                    this.timer.schedule(new ScheduledEvent(tag), 2000L);
                    break;
                default:
                    break;
            }

        }
    }

    private void paintFade(Graphics g) {
        if (this.fadeActive) {
            ++this.blinkCount;
            if (this.blinkCount > 4) {
                if (this.blinkCount > 7) {
                    this.timerScheduled = false;
                    this.fadeActive = false;
                    this.blinkCount = 0;
                }

                if (this.blinkCount % 2 != 0) {
                    g.drawImage(this.uiImages[0], this.savedX - 35 - this.cameraX, this.savedY - 20 - this.cameraY, 20);
                }

                if (Math.abs(this.savedX - this.player.x) < 1 && Math.abs(this.savedY - this.player.y) < 1) {
                    this.eventPending = true;
                    this.triggerGameOver();
                }
            } else {
                g.setColor(16777215);
                g.fillArc(this.savedX - this.cameraX, this.savedY + 30 - this.cameraY, 16, 4, 0, 360);
                g.setColor(15780274);
            }
        }

    }

    protected void advanceSway() {
        ++this.animTicks;
        if (this.animTicks > 8) {
            switch(Math.abs(this.random.nextInt() % 3)) {
                case 0:
                    this.sway = 0;
                    break;
                case 1:
                    if (this.sway < 2) {
                        ++this.sway;
                    }
                    break;
                case 2:
                    if (this.sway > -2) {
                        --this.sway;
                    }
                    break;
                default:
                    break;
            }

            this.player.x -= this.sway;
            this.animTicks = 0;
        }

    }

    /**
     * Each exit past the top (y + 16 <= 0) respawns the hero at (112, 290) and advances the stage.
     * On stepCounter 2, stage 3 ends in triggerSuccess. Otherwise stage 4 leads on to key "1617"
     * with stepCounter 20.
     */
    private void runSplashFall(Graphics g) {
        if (this.player.y + 16 <= 0 && this.stage == 1) {
            this.stage = 2;
            this.player.x = 112;
            this.player.y = 290;
        } else if (this.player.y + 16 <= 0 && this.stage == 2) {
            this.stage = 3;
            this.player.x = 112;
            this.player.y = 290;
        } else if (this.player.y + 16 <= 0 && this.stage == 3) {
            this.player.x = 112;
            this.player.y = 290;
            if (this.stepCounter == 2) {
                this.eventPending = true;
                this.triggerSuccess();
            } else {
                this.stage = 4;
            }
        } else if (this.player.y + 16 <= 0 && this.stage == 4) {
            this.stepCounter = 20;
            this.levelKey = "1617";
            this.canvas.setState((byte)4);
        }

        switch(this.stage) {
            case 1:
                this.scheduleRandomTimer(239);
                break;
            case 2:
                this.scheduleRandomTimer(239);
                break;
            case 3:
                this.scheduleTimer(0);
                this.scheduleRandomTimer(239);
                break;
            default:
                break;
        }

    }

    private void triggerGameOver() {
        this.frameTick = 0;
        this.screenMode = 1;
        this.canvas.playSound(4, 1);
        if (this.screenId == 14) {
            if (this.touchCount == 2) {
                this.canvas.helpIndex = 3;
            } else {
                this.canvas.helpIndex = 4;
            }

            this.canvas.helpPages = GameMidlet.instance.getDialogLines(this.canvas.helpIndex);
            this.touchCount = 0;
            this.stepCounter = 12;
        } else if (this.screenId != 19 && this.screenId != 21) {
            if (this.screenId == 22) {
                this.sceneStep = 0;
                this.canvas.helpIndex = 15;
                this.canvas.helpPages = GameMidlet.instance.getDialogLines(15);
                this.canvas.showHelpPage(0);
                this.eventPending = true;
                this.stepCounter = 42;
            }
        } else {
            this.alertOn = false;
            this.stepCounter = 11;
        }

    }

    /**
     * Shows the mode 2 banner of a won round. Screens 11 and 13 cost a life and move stepCounter
     * from 13 to 15 or from 11 to 17; runBattleScene on screen 8 handles both values.
     */
    private void triggerSuccess() {
        this.frameTick = 0;
        this.screenMode = 2;
        this.canvas.playSound(2, 1);
        switch(this.screenId) {
            case 10:
                this.levelKey = "911";
                this.canvas.setState((byte)4);
                break;
            case 11:
            case 13:
                if (this.stepCounter == 13) {
                    this.stepCounter = 15;
                } else if (this.stepCounter == 11) {
                    this.stepCounter = 17;
                }

                this.alertOn = true;
                this.eventPending = true;
                --this.lives;
                this.levelKey = "708";
                this.canvas.setState((byte)4);
                break;
            case 12:
                this.levelKey = "913";
                this.canvas.setState((byte)4);
                break;
            case 22:
                this.stepCounter = 45;
                this.sceneStep = 0;
                this.canvas.helpIndex = 16;
                this.canvas.helpPages = GameMidlet.instance.getDialogLines(16);
                this.canvas.showHelpPage(0);
                this.eventPending = true;
                this.canvas.hudVisible = true;
                break;
            default:
                break;
        }

    }

    private void resetGame() {
        switch(this.screenId) {
            case 10:
            case 11:
                this.timeoutMillis = 60000L;
                break;
            case 12:
            case 13:
                this.timeoutMillis = 250000L;
                break;
            case 14:
                this.timeoutMillis = 72000L;
                this.phaseStart = System.currentTimeMillis();
                break;
            case 24:
                this.timeoutMillis = 90000L;
                this.phaseStart = System.currentTimeMillis();
                break;
            default:
                break;
        }

        this.lastTickMillis = System.currentTimeMillis();
    }

    public void initLevel() {
        if (this.screenId == 0 && this.stepCounter == 0) {
            this.nearestIndex = -1;
            this.eventPending = true;
        } else {
            this.nearestIndex = 0;
        }

        this.touchCount = 0;
        this.gameCounter = 0;
        this.focusX = 0;
        this.focusY = 0;
        this.sceneStep = 0;
        this.actorCount = 0;
        switch(this.screenId) {
            case 5:
            case 10:
            case 12:
            case 14:
            case 16:
            case 19:
            case 24:
            case 26:
                this.rulesLines = this.canvas.wrapText(this.canvas.helpTexts[this.screenId / 2 - 1], this.screenWidth - 40, this.canvas.font);
                this.screenMode = 3;
                break;
            case 15:
                if (this.stepCounter == 5) {
                    break;
                }

                this.screenMode = 0;
                break;
            default:
                this.screenMode = 0;
                break;
        }

        this.loadLevel(this.screenId);
        this.levelKey = null;
    }

    private void markCrossing() {
        if (System.currentTimeMillis() - 10000L >= this.phaseStart) {
            this.phaseStart = System.currentTimeMillis();
            this.actors[0].markerDue = true;
        }

    }

    private void paintWaitMarker(Graphics g) {
        if (this.actors[0].markerDue) {
            ++this.animTicks;
            this.actors[0].busy = true;
            this.actors[0].pose = 0;
            if (this.animTicks > 3) {
                this.savedX = this.actors[0].x;
                this.savedY = this.actors[0].y + 32;
                g.drawImage(this.uiImages[3], this.actors[0].x - this.cameraX, this.actors[0].y + 32 - this.cameraY, 20);
                if (this.player.x == this.savedX && this.player.y - this.savedY < 60) {
                    ++this.touchCount;
                    if (this.touchCount == 2) {
                        this.triggerGameOver();
                    }
                }

                this.animTicks = 0;
                this.actors[0].markerDue = false;
                this.actors[0].busy = false;
                this.actors[0].pose = 1;
            }
        }

    }

    private void checkTimeout() {
        if (System.currentTimeMillis() - this.lastTickMillis > this.timeoutMillis) {
            this.triggerGameOver();
        }

    }

    /**
     * Also advances the code game. A correctly finished line moves to the next code at once. A
     * wrong line shows a warning for mistakes 1 to 3 and ends the round at 4, and advanceLine
     * moves on after 18 paints. Either way, finishing code 19 sets stepCounter 35 and calls
     * triggerSuccess.
     */
    private void paintCodeGame(Graphics g) {
        if (!this.lineDone) {
            g.setColor(16711680);
        } else {
            if (this.lineShown) {
                this.lineDone = false;
                this.animTicks = 0;
                this.touchCount = 0;
                this.lineShown = false;
                if (this.gameCounter < 19) {
                    ++this.gameCounter;
                    return;
                }

                this.stepCounter = 35;
                this.eventPending = true;
                this.triggerSuccess();
                return;
            }

            g.setColor(16711680);
            if (this.lineWrong) {
                if (this.mistakeCount == 1) {
                    g.drawString("\u54ce\u5440\uff01\u5dee\u70b9\u88ab\u6c34\u51b2\u8d70\u2026\u2026", 0,
                            this.canvas.screenHeight / 2 + this.canvas.font.getHeight() - this.cameraY, 20);
                }

                if (this.mistakeCount == 2) {
                    g.drawString("\u54df\uff01\u5f97\u5c0f\u5fc3\u4e86\uff0c\u4e0d\u80fd\u88ab\u51b2\u8d70.", 0,
                            this.canvas.screenHeight / 2 + this.canvas.font.getHeight() - this.cameraY, 20);
                }

                if (this.mistakeCount == 3) {
                    g.drawString("\u518d\u6709\u4e00\u6b21\u5931\u8bef\uff0c\u8fd9\u4e9b\u7eb8\u5c31\u8981\u6563\u5566\uff01", 0,
                            this.canvas.screenHeight / 2 + this.canvas.font.getHeight() - this.cameraY, 20);
                }

                if (this.mistakeCount >= 4) {
                    this.canvas.helpPages = GameMidlet.instance.getDialogLines(11);
                    this.canvas.showHelpPage(0);
                    this.canvas.hudVisible = true;
                    this.triggerGameOver();
                }
            }

            g.setColor(7829367);
            this.advanceLine();
        }

        String arrows = "";
        int typedWidth = 0;

        for(int i = 0; i < keyCodes[this.gameCounter].length(); ++i) {
            if (keyCodes[this.gameCounter].charAt(i) == '0') {
                arrows = arrows.concat("<");
            } else {
                arrows = arrows.concat(">");
            }

            if (i == this.charIndex - 1 && !this.lineWrong) {
                g.setColor(26112);
                g.drawString(arrows, this.player.x - 2 - this.cameraX, this.player.y - 15 - this.cameraY, 20);
                typedWidth = this.canvas.font.stringWidth(arrows);
                arrows = "";
                g.setColor(16711680);
            } else {
                g.drawString(arrows, this.player.x - 2 + typedWidth - this.cameraX, this.player.y - 15 - this.cameraY, 20);
            }
        }

    }

    private void checkCodeTimeout() {
        ++this.animTicks;
        if (this.animTicks > 60) {
            this.lineDone = true;
            ++this.mistakeCount;
            this.lineWrong = true;
            this.animTicks = 0;
        }

    }

    private void advanceLine() {
        ++this.touchCount;
        if (this.touchCount > 18) {
            this.lineDone = false;
            this.lineWrong = false;
            if (this.gameCounter >= 19) {
                this.stepCounter = 35;
                this.eventPending = true;
                this.triggerSuccess();
                return;
            }

            ++this.gameCounter;
            this.animTicks = 0;
            this.touchCount = 0;
        }

    }

    /**
     * Moves 45 px per axis per paint and snaps once within 45 px. On arrival the leader role
     * swaps between actors 0 and 1, and the 9 s clock restarts.
     */
    private void moveSlider(Graphics g) {
        if (this.slideActive) {
            if (Math.abs(this.slideX - this.targetX) < 45) {
                this.slideX = this.targetX;
            } else if (this.slideX < this.targetX) {
                this.slideX += 45;
            } else {
                this.slideX -= 45;
            }

            if (Math.abs(this.slideY - this.targetY) < 45) {
                this.slideY = this.targetY;
            } else if (this.slideY < this.targetY) {
                this.slideY += 45;
            } else {
                this.slideY -= 45;
            }

            g.setColor(255, 0, 255);
            g.fillRect(this.slideX, this.slideY - this.cameraY, 8, 8);
            g.setColor(255, 0, 0);
            if (this.slideX == this.targetX && this.slideY == this.targetY) {
                this.slideActive = false;
                this.lastPressMillis = System.currentTimeMillis();
                if (this.actors[0].leader) {
                    this.actors[0].leader = false;
                    this.actors[1].leader = true;
                } else {
                    this.actors[0].leader = true;
                    this.actors[1].leader = false;
                }
            }
        }

    }

    /**
     * The leader actor gets a dot. Any actor with markerDue shows a marker after 8 paints, and
     * three hits with the hero at the same x end the run.
     */
    private void paintSlideTargets(Graphics g) {
        g.setColor(255, 0, 255);

        for(int i = 0; i < 2; ++i) {
            if (this.actors[i].leader) {
                g.fillArc(this.actors[i].x + 5 - this.cameraX, this.actors[i].y - this.cameraY, 6, 6, 0, 360);
            }

            if (this.actors[i].markerDue) {
                ++this.animTicks;
                this.actors[i].busy = true;
                if (this.animTicks > 8) {
                    this.actors[i].markerDue = false;
                    if (this.player.x == this.actors[i].x) {
                        ++this.touchCount;
                        if (this.touchCount == 3) {
                            this.touchCount = 0;
                            this.triggerGameOver();
                        }
                    }

                    g.drawImage(this.uiImages[3], this.actors[i].x - this.cameraX, this.actors[i].y + 32 - this.cameraY, 20);
                    this.animTicks = 0;
                    this.actors[i].busy = false;
                }
            }
        }

    }

    /**
     * 9 s after the last arrival, launches a shot from the leader actor toward the other one,
     * aiming 4 px left of each.
     */
    private void tickWaterHazard() {
        if (!this.slideActive && System.currentTimeMillis() - this.lastPressMillis > 9000L) {
            for(int i = 0; i < 2; ++i) {
                if (this.actors[i].leader) {
                    this.slideX = this.actors[i].x - 4;
                    this.slideY = this.actors[i].y;
                } else {
                    this.targetX = this.actors[i].x - 4;
                    this.targetY = this.actors[i].y;
                }
            }

            this.slideActive = true;
        }

    }

    private void paintSplash(Graphics g) {
        g.drawImage(this.uiImages[9], (this.canvas.getWidth() - this.uiImages[9].getWidth()) / 2, (this.canvas.getHeight() - this.uiImages[9].getHeight()) / 2, 0);
    }

    private void paintKeypad(Graphics g) {
        g.setColor(255, 0, 0);
        this.drawSprite(g, this.uiImages[4], 0, 0, 4, 4, this.canvas.screenWidth / 2 - 2, this.canvas.screenHeight / 2 - 60);
        g.drawChar('2', this.canvas.screenWidth / 2 - 6, this.canvas.screenHeight / 2 - 70, 20);
        this.drawSprite(g, this.uiImages[4], 0, 0, 4, 4, this.canvas.screenWidth / 2 - 2, this.canvas.screenHeight / 2 - 30);
        g.drawChar('5', this.canvas.screenWidth / 2 - 6, this.canvas.screenHeight / 2 - 40, 20);
        this.drawSprite(g, this.uiImages[4], 0, 0, 4, 4, this.canvas.screenWidth / 2 - 2, this.canvas.screenHeight / 2);
        g.drawChar('8', this.canvas.screenWidth / 2 - 6, this.canvas.screenHeight / 2 - 10, 20);
        this.drawSprite(g, this.uiImages[4], 0, 0, 4, 4, this.canvas.screenWidth / 2 - this.uiImages[9].getWidth() / 2 + 3, this.canvas.screenHeight / 2);
        g.drawChar('4', this.canvas.screenWidth / 2 - this.uiImages[9].getWidth() / 2 - 3, this.canvas.screenHeight / 2 - 10, 20);
        this.drawSprite(g, this.uiImages[4], 0, 0, 4, 4, this.canvas.screenWidth / 2 + this.uiImages[9].getWidth() / 2 - 8, this.canvas.screenHeight / 2);
        g.drawChar('6', this.canvas.screenWidth / 2 + this.uiImages[9].getWidth() / 2 - 2, this.canvas.screenHeight / 2 - 10, 20);
        this.drawSprite(g, this.uiImages[4], 0, 0, 4, 4, this.canvas.screenWidth / 2 + 2, this.canvas.screenHeight / 2 + 30);
        g.drawChar('#', this.canvas.screenWidth / 2 + 10, this.canvas.screenHeight / 2 + 30, 20);
        this.drawSprite(g, this.uiImages[4], 0, 0, 4, 4, this.canvas.screenWidth / 2 - 8, this.canvas.screenHeight / 2 + 30);
        g.drawChar('*', this.canvas.screenWidth / 2 - 20, this.canvas.screenHeight / 2 + 30, 20);
        switch(this.gameCounter) {
            case 1:
                this.drawSprite(g, this.uiImages[4], this.keyState, 0, 4, 4, this.canvas.screenWidth / 2 - 2, this.canvas.screenHeight / 2 - 60);
                break;
            case 2:
                this.drawSprite(g, this.uiImages[4], this.keyState, 0, 4, 4, this.canvas.screenWidth / 2 - 2, this.canvas.screenHeight / 2 - 30);
                break;
            case 3:
                this.drawSprite(g, this.uiImages[4], this.keyState, 0, 4, 4, this.canvas.screenWidth / 2 - 2, this.canvas.screenHeight / 2);
                break;
            case 4:
                this.drawSprite(g, this.uiImages[4], this.keyState, 0, 4, 4, this.canvas.screenWidth / 2 - this.uiImages[9].getWidth() / 2 + 3, this.canvas.screenHeight / 2);
                break;
            case 5:
                this.drawSprite(g, this.uiImages[4], this.keyState, 0, 4, 4, this.canvas.screenWidth / 2 + this.uiImages[9].getWidth() / 2 - 8, this.canvas.screenHeight / 2);
                break;
            case 6:
                this.drawSprite(g, this.uiImages[4], this.keyState, 0, 4, 4, this.canvas.screenWidth / 2 + 2, this.canvas.screenHeight / 2 + 30);
                break;
            case 7:
                this.drawSprite(g, this.uiImages[4], this.keyState, 0, 4, 4, this.canvas.screenWidth / 2 - 8, this.canvas.screenHeight / 2 + 30);
                break;
            default:
                break;
        }

    }

    /**
     * Blocks the calling thread. When called from tickPrompt, that is the tick loop.
     */
    private void sleepBriefly() {
        try {
            Thread.sleep(3000L);
        } catch (Exception e) {
        }

    }

    /**
     * Every 2 s, an unanswered prompt (keyState not 2) counts as a mistake. A new random prompt
     * then starts with keyState 1. Every tenth prompt pauses the calling thread for 3 s through
     * sleepBriefly. Once the 60 s limit set in startLevel(22) passes, triggerSuccess moves on to
     * stepCounter 45.
     */
    private void tickPrompt() {
        if (System.currentTimeMillis() - this.lastTickMillis > this.timeoutMillis) {
            this.triggerSuccess();
        }

        if (System.currentTimeMillis() - this.lastMoveMillis >= 2000L) {
            if (this.keyState != 2) {
                ++this.mistakeCount;
            }

            if (this.mistakeCount >= 4) {
                this.triggerGameOver();
            }

            // Math.abs of nextInt() % 7 lies in 0..6, so prompts run 1..7 and match paintKeypad's
            // pads.
            this.gameCounter = (byte)(Math.abs(this.random.nextInt() % 7) + 1);
            ++this.animTicks;
            if (this.animTicks == 10) {
                this.animTicks = 0;
                this.sleepBriefly();
            }

            this.keyState = 1;
            this.lastMoveMillis = System.currentTimeMillis();
        }

    }

    private void checkActorLane() {
        if (this.player.y + 16 > 30 && this.player.y + 16 < 100) {
            this.activeLane = 0;
            if (System.currentTimeMillis() - this.lastMoveMillis > 500L) {
                this.gaugeReady = true;
            }
        } else if (this.player.y + 16 > 130 && this.player.y + 16 < 200) {
            this.activeLane = 1;
            if (System.currentTimeMillis() - this.lastMoveMillis > 500L) {
                this.gaugeReady = true;
            }
        } else if (this.player.y + 16 > 230 && this.player.y + 16 < 300) {
            this.activeLane = 2;
            if (System.currentTimeMillis() - this.lastMoveMillis > 500L) {
                this.gaugeReady = true;
            }
        } else {
            this.activeLane = 4;
        }

    }

    public void drawLaneSprite(int viewRow, int row, int x, int y, int tileIndex, Graphics g) {
        if (viewRow + row < 8 && viewRow + row > 0) {
            if (this.actors[0].completed && !this.actors[0].flagVisible && tileIndex != 0) {
                g.drawImage(this.effectImages[tileIndex - 21], x, y, 20);
            } else if (!this.actors[0].completed && !this.actors[0].flagVisible) {
                g.drawImage(this.mapTiles[tileIndex - 1], x, y, 20);
            } else {
                g.drawImage(this.effectImages[tileIndex - 30], x, y, 20);
            }
        }

        if (viewRow + row > 8 && viewRow + row < 14) {
            if (this.actors[1].completed && !this.actors[1].flagVisible && tileIndex != 0) {
                g.drawImage(this.effectImages[tileIndex - 21], x, y, 20);
            } else if (!this.actors[1].completed && !this.actors[1].flagVisible) {
                g.drawImage(this.mapTiles[tileIndex - 1], x, y, 20);
            } else {
                g.drawImage(this.effectImages[tileIndex - 30], x, y, 20);
            }
        }

        if (viewRow + row > 14 && viewRow + row < 20) {
            if (this.actors[2].completed && !this.actors[2].flagVisible && tileIndex != 0) {
                g.drawImage(this.effectImages[tileIndex - 21], x, y, 20);
            } else if (!this.actors[2].completed && !this.actors[2].flagVisible) {
                g.drawImage(this.mapTiles[tileIndex - 1], x, y, 20);
            } else {
                g.drawImage(this.effectImages[tileIndex - 30], x, y, 20);
            }
        }

    }

    private void paintActorMarks(Graphics g) {
        for(int i = 0; i < 3; ++i) {
            if (this.actors[i].flagVisible) {
                if (i == 1) {
                    g.drawImage(this.uiImages[8], 62 - this.cameraX, 40 + 98 * i - this.cameraY, 0);
                } else {
                    g.drawImage(this.uiImages[8], 78 - this.cameraX, 40 + 98 * i - this.cameraY, 0);
                }
            }
        }

    }

    /**
     * A 3 s hold sets charged. Releasing early only clears charging.
     */
    private void releaseActor(int index) {
        if (System.currentTimeMillis() - this.lastPressMillis > 3000L && this.holding) {
            this.actors[index].charged = true;
            this.actors[index].charging = false;
            this.player.pose = 4;
            this.holding = false;
            this.lastPressMillis = System.currentTimeMillis();
        } else if (this.actors[index].charging && !this.holding) {
            this.actors[index].charging = false;
        }

    }

    private void paintGauges(Graphics g) {
        if (System.currentTimeMillis() - this.lastTickMillis > 100L) {
            this.lastTickMillis = System.currentTimeMillis();

            for(int i = 0; i < 3; ++i) {
                if (this.actors[i].flagVisible) {
                    if (i == this.activeLane && this.gaugeReady && !this.actors[i].charging && this.gauges[i] <= 100000) {
                        this.gauges[i] += 1000;
                        this.dropStep[i] = 0;
                    } else if (i == this.activeLane) {
                        this.dropStep[i] = 0;
                    } else if (!this.actors[i].charged) {
                        this.gauges[i] -= 8 * this.dropStep[i];
                        ++this.dropStep[i];
                    }
                } else {
                    this.gauges[i] = 0;
                }
            }

            this.lastTickMillis = System.currentTimeMillis();
        }

        g.setColor(255, 0, 0);

        for(int i = 0; i < 3; ++i) {
            if (this.gauges[i] < 90000) {
                if (i == 1) {
                    g.fillRect(68 - this.cameraX, 49 + 98 * i - this.cameraY, this.gauges[i] / 1000, 7);
                } else {
                    g.fillRect(84 - this.cameraX, 49 + 98 * i - this.cameraY, this.gauges[i] / 1000, 7);
                }
            } else {
                g.setColor(0, 255, 0);
                if (i == 1) {
                    g.fillRect(68 - this.cameraX, 49 + 98 * i - this.cameraY, this.gauges[i] / 1000, 7);
                } else {
                    g.fillRect(84 - this.cameraX, 49 + 98 * i - this.cameraY, this.gauges[i] / 1000, 7);
                }

                g.setColor(255, 0, 0);
            }

            if (this.gauges[i] >= 100000 && this.actors[i].charged) {
                this.actors[i].completed = true;
                this.hideActor(i);
                if (this.actors[0].completed && this.actors[1].completed && this.actors[2].completed) {
                    this.stepCounter = 40;
                    this.triggerSuccess();
                    this.eventPending = true;
                    this.canvas.hudVisible = true;
                }
            }

            if (this.gauges[i] <= 0 && !this.actors[i].completed) {
                this.hideActor(i);
                this.triggerGameOver();
                this.startLevel(5);
            }
        }

    }

    private void hideActor(int index) {
        this.actors[index].flagVisible = false;
    }

    private class ScheduledEvent extends TimerTask {
        int tag;

        private ScheduledEvent(int tag) {
            this.tag = tag;
        }

        public void run() {
            if (this.tag == 239) {
                if (GameScreen.this.actors[29] != null && (GameScreen.this.actors[29].x >= GameScreen.this.canvas.getWidth() || GameScreen.this.actors[29].y < GameScreen.this.cameraY || GameScreen.this.actors[29].y > GameScreen.this.cameraY + GameScreen.this.canvas.getHeight())) {
                    GameScreen.this.actors[29].x = 0;
                    GameScreen.this.actors[29].y = GameScreen.this.player.y + GameScreen.this.canvas.screenWidth / 2 + 30 - Math.abs(GameScreen.this.random.nextInt() % 3) * GameScreen.this.canvas.screenWidth / 2;
                }
            } else {
                GameScreen.this.savedX = GameScreen.this.player.x;
                GameScreen.this.savedY = GameScreen.this.player.y;
                GameScreen.this.fadeActive = true;
            }

        }
    }
}
