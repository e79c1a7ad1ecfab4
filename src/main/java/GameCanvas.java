import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All state lives in static fields, so a second instance would share and overwrite it. The
 * constructor starts the canvas's own frame thread.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // -------------------------------------------------------------------------
    // LOOKUP TABLES — constant data arrays
    // -------------------------------------------------------------------------

    public static final int[] WAVE_TABLE = new int[] { 104, 104, 104, 106, 109, 112, 117,
            121, 122, 123, 125, 130, 131, 133, 136, 139, 140, 142, 145, 149,

            150, 152, 154, 156, 158, 160, 163, 164, 165, 166, 167, 169, 170,
            172, 173, 174, 175, 176, 176, 177, 178, 179, 179, 180, 181, 181,

            182, 182, 182, 183, 183, 184, 184, 184, 184, 184, 184, 183, 183,
            182, 182, 182, 182, 182, 180, 180, 180, 179, 179, 178, 177, 176,

            176, 175, 174, 174, 173, 171, 170, 169, 169, 168, 167, 165, 164,
            163, 161, 159, 158, 157, 156, 154, 152, 150, 148, 145, 143, 140,

            136, 133, 131, 127, 127, 127, 127 };
    public static final int[] pageCounts = new int[] { 2, 2, 2, 2, 2, 2 };
    public static final int[] SLOT_OFFSETS = new int[] { 172, 120, 74, 36, 10, 47, 162 };
    public static final int[] POINT_PAIRS = new int[] { 40, 80, 58, 90, 14, 57, 96,
            69, 18, 48, 34, 110, 24, 100, 10, 86, 18, 96, 10, 80, 82, 115, 76,
            127, 88, 126, 107, 125, 113, 102, 136, 66, 148, 73, 147, 79, 155,
            73, 161, 68, 108, 69, 130, 80, 110, 78, 119, 89, 122, 74, 141, 135,
            145, 90, 137, 125, 134, 100, 126, 108 };
    public static final int[] ROW_BASES = new int[] { 153, 187, 222, 121, 103 };
    public static final int[] spotDistances = new int[] { 260, 140, 69, 140, 260 };
    static final int[] spawnTable = new int[] { 34816, 36992, 24320, 32896,
            24320, 45184, 41984, 27008, 41984, 51328, 13568, 32896, 13568,
            45184, 33792, 27008, 33792, 51328, 48384, 37760 };
    /**
     * Even entries are 59392 plus a spotDistances value scaled by 394/545 and shifted left by 8. The
     * division truncates before the shift, so the low 8 bits are always zero. For spotDistances[0] =
     * 260: 260 * 394 = 102440, / 545 = 187, << 8 = 47872, + 59392 = 107264. For spotDistances[1] = 140
     * the result is 85248. spotDistances must stay declared above this line.
     */
    static final int[] shootingSpots = new int[] { 59392
                    + ((GameCanvas.spotDistances[0] * 394) / 545 << 8),
            26368,
            59392
                    + ((GameCanvas.spotDistances[1] * 394) / 545 << 8),
            27904,
            59392
                    + ((GameCanvas.spotDistances[2] * 394) / 545 << 8),
            38912,
            59392
                    + ((GameCanvas.spotDistances[3] * 394) / 545 << 8),
            51712,
            59392
                    + ((GameCanvas.spotDistances[4] * 394) / 545 << 8),
            55296 };
    /**
     * Built from shootingSpots, so it must stay declared below it. Static fields initialize in
     * text order, and above it shootingSpots would still be null here. The offsets are 6400
     * (25 << 8) and 3328 (13 << 8), on the same 256 scale as shootingSpots.
     */
    static final int[] trainingSpots = new int[] { shootingSpots[0] - 6400,
            shootingSpots[1] - 3328, shootingSpots[2] - 6400, shootingSpots[3] - 3328,
            shootingSpots[4], shootingSpots[5] - 3328, shootingSpots[6] + 6400,
            shootingSpots[7] - 3328, shootingSpots[8] + 6400, shootingSpots[9] - 3328 };
    static final int[] contestSpots = new int[] { 39680, 38912, 59392, 28928,
            59392, 52224, 66560, 28928, 66560, 52224 };
    static final int[] boardOrder = new int[] { 152, 138, 175, 138, 175 };

    public static GloftKBPB midlet;
    public static Display display;
    public static Graphics graphics;
    public static boolean running;
    public static int screenId;
    public static long startTime;
    public static long frameTime;
    public static Random random = new Random();

    public static boolean paused;
    public static int heldBits;
    public static int pressedBits;
    public static int allBits;
    public static int releasedPressBits;
    public static int keyBits;
    public static int releasedBits;
    public static int keyRepeatFrames;
    public static int lastKeyBit;
    public static SpriteSheet[] sprites;
    public static SpriteSheet activeSprite;
    public static int courtSet;
    public static int courtVariant;
    public static Effects soundManager;
    // frame delay in milliseconds
    public static int frameDelay = 80;
    public static int frameCounter = 0;

    static int mapCols;
    static int mapRows;
    static byte[] tileMap;

    static int cameraX;
    static int cameraY;
    static int shakeX;
    static int shakeY;
    static Unit[] players;
    static Unit[] units;
    static Entity[] hoops;
    static Entity courtBadge;
    static Entity[] items;
    static Board board;

    // -------------------------------------------------------------------------
    // RUNTIME GAME STATE
    // -------------------------------------------------------------------------
    static int loadStep = -1;

    static int screenState;
    public static int difficulty;

    public static int quarterLength;
    public static int userTeam;
    public static int opponent;

    static int contestantId;
    static int rivalContestantId;
    public static boolean userTeamHome;
    static boolean selectingHome;
    static int markedSlot;
    static int cooldown;
    static int selectionTrack = -1;
    static int levelIndex;
    // Never written: the tier list comes back on levelIndex, the tier last chosen.
    static int lastEvent;

    static short[] teamStats;
    static int mvpSlot;
    static short[] playerStats;
    static int messageId;
    /**
     * Reading Effects.bootTracks when GameCanvas is first loaded initializes Effects before this class
     * finishes loading.
     */
    static final int preloadTrackCount = Effects.bootTracks.length;
    static byte[][] teamRecords;
    public static int tipWinnerSide;
    public static int period;

    // interleaved (x, y) pairs
    static final int[] positionTable = new int[] { 55040, 38912, 38144, 34560, 47616,
            43264, 19712, 32512, 27136, 46080, 63744, 38912, 101632, 50944,
            71680, 50944, 80896, 34560, 101120, 39424 };
    static final int[] tunnelPositions = new int[] { 48384, 30720, 37376, 30720, 26112,
            30720, 31744, 45056, 42752, 45056, 70400, 30720, 81408, 30720,
            92672, 30720, 87040, 45056, 76032, 45056 };

    static byte[][][] rosterRecords;

    static byte[] slotOrder;

    static byte[] pendingSubs;

    static String[] nameTable;

    static String[] teamNames;

    static boolean releaseDataOnLoad;

    static boolean loadGraphicsOnLoad;

    static int menuAfterLoad;
    static int loadingTarget;
    static int gameMode;
    static boolean seasonContest;
    static boolean gaugeActive;

    static final String[] categoryUrlKeys = new String[] {"URL-WN", "URL-BS", "URL"};
    static String urlTemplate;

    static boolean useUrlTemplate;
    static Image backBuffer;
    static Graphics backGraphics;
    static Image backdrop;
    static int actionPanelColor;
    static String exitUrl;
    static boolean hasPortalItems;

    static int phase;

    static int currentItem;

    static int itemCursor;

    static int phaseTimer;
    static int portalBarMax;
    static int itemCount;
    static int[] itemIndices;
    static int[][] iconIds = new int[][] { { 16, 17, 18, 19, 24 }, { 20, 21, 22, 23, 24 },
            { 10, 11, 12, 13, 14 } };

    static String[][] categoryUrls;

    static int[][] valueIndices;
    static int[][] stringIndices;
    static int[] rowCounts;

    static int scrollStart;
    static int selectedRow;
    static int visibleRows;
    static int currentCategory;
    static int rowCount;
    static String[] itemUrls;
    static int titleIndex;
    static boolean hasAction;
    static byte cornerIcons;

    static boolean isList;

    static boolean hasBackdrop;

    static int headerIndex;

    static int panelWidth;

    static int panelHeight;

    static int actionPanelY;

    static int actionPanelX;
    static String promoText;
    static boolean orangeMode;

    static String operatorUrl;

    static String operatorText;

    static Unit previewPlayer;
    static int animTick;

    static long animTime;
    public static String timeText;
    static int lastCount;
    static int[] rowCache = new int[10];
    static int selectedItem;
    static int tickerFrame;
    static int contestPanelFrame;
    static int formationIconTimer;
    static int rankBannerCode;
    static boolean hidden;
    static byte[] commandQueue;

    static boolean[] gaugeFull;
    static int[] gaugeLevels;
    static int hitState;
    static int comboBarLevel;
    static int blinkCounter;
    static int comboMode;
    static int comboBarAnim;
    static boolean busy;
    static int bgmTrack;
    static final int[] leftBounds = new int[] { 6, 6, 6, 6, 6, 6, 6 };
    static final int[] rightBounds = new int[] { 9, 10, 11, 12, 13, 14, 8 };
    static int tutorialStep;
    static boolean hintVisible;
    static boolean ready;
    static int savedGameMode;

    static int savedUserTeam;
    static int savedOpponent;

    static boolean savedUserTeamHome;

    static int flickerLevel;
    public static int noiseLevel;
    static int[] barHeights = new int[138];
    static final int CELL_BYTES = Palette.colors.length * 4;
    static final int CELL_BYTES_ALT = CELL_BYTES;
    static final int LINE_HEIGHT = 20 * CELL_BYTES;
    static int pendingCommand;
    static int chargeLevel;
    static boolean walkOutIntro;
    static int offsetX3;
    static int offsetY2;
    static Unit referee;
    public static short[] replayUnitFrames = new short[2500];
    public static short[] replayBallFrames = new short[300];
    public static short[] savedPositions = new short[100];
    public static boolean recording;
    public static int replayStart;
    public static int replayEnd;
    public static int replayMark;
    public static boolean replaying;
    public static int replayCursor;
    public static short[] savedStates = new short[500];
    public static boolean locked = true;
    public static int[] drawOrder = new int[13];
    public static int[] drawDepth = new int[13];
    public static int lastAction;
    public static int activeUnit;
    static byte[] eventQueue;
    static int eventCount;
    public static long lastClockTime;
    public static boolean shotClockRunning;
    public static boolean ballInFrontCourt;
    public static boolean clockRunning;
    public static int shotClock;
    public static final int[] periodLengths = new int[]{180000, 600000, 1200000, 1440000,
        180000, 240000, 600000, 600000};
    public static int callCode;
    public static int offenderIndex;
    public static int freeThrowShooter;
    public static int stepCount;
    public static int bannerCode;
    public static long elapsed;
    public static byte[] rulesOff = new byte[9];
    public static long gameClock;
    public static int currentCell;
    static final int[] cellCoords = new int[] {
           15588,30708,13156,37488,10724,
            45172,22356,30708,22356,37488,
            22356,45172,21104,27408,37328,
            27408,33388,30708,42844,30708,
            33388,37488,42844,37488,33388,
            45172,42844,45172,16240,51816,
            37328,51816,103196,30708,105628,
            37488,108060,45172,96428,30708,
            96428,37488,96428,45172,97680,
            27408,81456,27408,85396,30708,
            75940,30708,85396,37488,75940,
            37488,85396,45172,75940,45172,
            102544,51816,81456,51816,59392,
            39296,
        };

    /**
     * 33 entries, the same length as emptyOccupants and half the 66 values in cellCoords.
     */
    static byte[] cellOccupant = new byte[33];

    /**
     * 33 entries, all -1, matching the length of cellOccupant.
     */
    static final byte[] emptyOccupants = new byte[] {
            -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1,

            -1, -1, -1, -1, -1, -1,

            -1, -1, -1, -1, -1, -1,

            -1, -1, -1 };
    static byte[][] zoneCounts;
    static byte[][] cellRowCounts;

    static final byte[] cellTable = new byte[] {
            2, 0, 6, 1, 4, 0, 2,
            3, 2, 2, 0, 7, 1, 4,
            1, 2, 3, 3, 3, 0, 1,
            4, 1, 2, 3, 1, 4, 4,
            1, 3, 3, 5, 5, 4, 5,
            6, 3, 2, 8, 4, 2, 7,
            3, 3, 10, 4, 2, 9, 5,
            6, 0 };
    static final byte[] formationCells = new byte[] {
            1, 3, 14, 8, 12, 0,
            14, 10, 9, 13, 0, 14,
            8, 12, 11, 1, 2, 10,

            8, 12, 0, 1, 11, 8,

            12, 1, 14, 11, 8, 12,

            1, 0, 2, 8, 12, 1,

            0, 5, 8, 10, 1, 3,

            2, 10, 12, 1, 8, 10,

            12, 32, 0, 8, 4, 14,
            11, 14, 3, 4, 12, 11,

            2, 3, 7, 10, 21 };
    static int userAttackFormation;

    static int cpuAttackFormation;

    static int userDefenceFormation;

    static int cpuDefenceFormation;

    static int userTactics;

    static int cpuTactics;

    public static boolean attackingRight;

    public static int shakeFrames;

    static boolean menuOpen;
    static boolean autoScroll;

    static int maxCameraX;

    static int lastTileX;
    static int lastTileY;
    static int lastTileRight;
    static int lastTileBottom;
    public static short viewTop = 24;
    public static short viewHeight = 180;
    /**
     * Rounds up to whole blocks of 8: (180 + 7) / 8 = 23. This is computed once at class load, so
     * a later change to viewHeight updates neither this nor bufferHeight.
     */
    static short bufferRows = (short) ((GameCanvas.viewHeight + 8 - 1) / 8);

    public static boolean tilesDirty;
    public static Image backgroundImage;
    public static Image logoImage;
    public static int backgroundCols;
    public static int logoCols;
    /**
     * One block more than bufferRows: (23 + 1) * 8 = 192.
     */
    static int bufferHeight = (GameCanvas.bufferRows + 1) * 8;
    static Image bufferImage;
    public static Graphics bufferGraphics;
    private static final byte[] accentGlyphs = new byte[] { 118, 100, 101, 122, 102, 103, 0, 0,
            104, 105, 106, 107, 0, 108, 109, 0, 0, 0, 116, 110, 111, 121, 120, 112, 0, 0, 113,
            114, 0, 115, 0, 0, 117, 100, 101, 122, 102, 103, 0, 0, 104, 105, 106, 107, 99, 108,
            109, 0, 0, 0, 116, 110, 111, 121, 120, 112, 0, 0, 113, 114, 0, 115, 0, 0, 117 };
    static final int[] FONT_SPRITES = new int[] {12, 5, 5, 6};

    public static int textWidth;
    public static int textHeight;
    public static boolean textPaged;
    public static int textPageStart;
    public static int textNextPage;
    public static boolean textLastPage;
    public static boolean drawGlyphs = true;
    static final int[] cheatWin = new int[] { 262144, 524288, 8192, 16384, 524288 };
    static final int[] cheatLose = new int[] { 524288, 16384, 8192, 524288, 262144 };
    static final int[] cheatEndPeriod = new int[] { 16384, 524288, 8192, 262144, 16384 };
    static final int[] cheatUnlockAll = new int[] { 262144, 524288, 4096, 16384, 524288 };
    static final int[] cheatClearScores = new int[] { 4096, 524288, 262144, 262144, 16384 };
    static final int[] cheatSimWins = new int[] { 65536, 262144, 524288, 524288, 16384 };
    static boolean favourUserTeam;
    static int cheatIndex;
    static int activeCheat = -1;
    public static int inputBlockFrames;
    public static boolean canvasHidden;
    public static String[] stringTable = null;
    public static String[] extraStrings;
    public static byte[] rosterData;
    public static byte[] teamStatData;
    public static Image splashImage = null;
    public static boolean soundOn;
    protected static int dataLength;
    protected static byte[] dataHeaders;
    static int[][][] panelLayouts = new int[][][] { { { 138, 0, -1, 130, 1 } }, { { 20, 0, 0, 131, 0 } },
            { { 20, 0, 0, 132, 0 } },
            { { 20, 1, 221, 135, 0 }, { 20, 1, 221, 136, 0 }, { 20, 1, 221, 137, 0 }, { 20, 1, 221, 138, 0 },
                    { 20, 1, 221, 139, 0 }, { 20, 1, 221, 140, 0 } },
            { { 20, 1, 621, 142, 0 }, { 20, 1, 621, 141, 0 } },
            { { 20, 1, 146, 146, 0 } }, { { 138, 0, -1, 130, 1 } }, { { 138, 0, -1, 130, 1 } },
            { { 20, 0, 0, 131, 0 } },
            { { 20, 0, 0, 134, 0 } }, { { 84, 0, 0, 130, 1 } }, { { 84, 0, -1, 130, 1 } },
            { { 138, 0, -1, 130, 1 } },
            { { 138, 0, -1, 130, 1 } } };

    static int panelTop = 164;
    static int panelSlide = -1;

    static int badgeSlide;
    static int badgeOffset = -60;
    static int cursorRow;
    static int panelContentY;
    static int baseY = 7;
    static boolean exitPrompt;
    static int panelMenu = 0;
    static RecordStore recordStore;
    static byte[] saveData = new byte[1664];
    static final int[] seasonLengths = new int[] {82, 58, 29};
    static int scrollY = 47360;
    static int scrollPasses;
    static short[] offsetTable = null;
    static byte[] dataBlob = null;
    static int currentScreen;
    static int menuCursor;
    static int menuItemCount;
    static int messageTimer;
    static boolean transitioning;
    static int highlightOffset;
    static int highlightBonus;
    static int highlightTint;
    static int anchorX;
    static int anchorY;
    static boolean inGame;
    static boolean pauseAllowed = true;
    // x,y of each team's badge (0-29) on the season panel; the positions are not in the data yet
    static int[] spriteOffsets = new int[60];

    static {
        int[] offsetSamples = {75, 83, 71, 92, 158, 67, 89, 133, 114, 121, 104, 103, 122, 101, 66, 128, 122, 53,
                80, 143, 66, 128, 48, 57, 61, 48, 95, 70, 101, 124, 88, 42, 52, 68, 115, 88};
        int[] firstSceneSprites = {20, 0, 115, 0, 20, 720, 115, 1, 27, 199, 124, 0, 27, 117, 110, 0, 27, 509, 124,
                0, 27, 541, 110, 0, 27, 541, 77, 0, 26, 143, 47, 0, 26, 570, 48, 0};
        int[] secondSceneSprites = {21, 0, 132, 0, 21, 720, 132, 1, 28, 17, 85, 0, 28, 702, 84, 1, 29, 127, 80, 0,
                29, 526, 80, 1, 30, 193, 80, 0, 30, 526, 80, 1, 31, 259, 80, 0, 31, 460, 80, 1, 32, 334, 80, 0};
        int[] thirdSceneSprites = {22, 0, 130, 0, 22, 720, 130, 1, 23, 108, 125, 0, 23, 163, 125, 0, 23, 533, 126,
                0, 23, 601, 125, 0, 25, 72, 78, 0, 25, 113, 79, 0, 25, 603, 79, 0};
        int[] menuPoints = {19456, 13312, 30720, 13312, 46080, 13312, 14848, 16384, 25088, 16384};
        int[] stackPoints = {14848, 40448, 10240, 51712, 6144, 67584, 4608, 67584};
        int[] waypointsB = {ROW_BASES[0] << 8, 40192, ROW_BASES[1] << 8, 40192, ROW_BASES[2] << 8, 40192,
                ROW_BASES[3] << 8, 40192, ROW_BASES[4] << 8, 40192};
        int[] rowPoints = {80896, 46080, 96000, 46080, 112640, 46080, 136192, 46080};
        int[] labelPoints = {3072, 17152, 30720, 17152, 55296, 17920, 77824, 17920, 87296, 17920, 94720, 17920,
                106496, 17920, 129536, 17920, 153344, 17152, 180992, 17152, 79104, 28416, 105472, 28416};
    }

    // =========================================================================
    // PUBLIC CONSTRUCTOR
    // Sets up the display and starts the render thread.
    // =========================================================================
    public GameCanvas(GloftKBPB gameMidlet) {
        // Full-screen mode is requested before the canvas is made current.
        this.setFullScreenMode(true);

        GameCanvas.midlet = gameMidlet;
        // running and midlet must be set before the thread starts. With running false, run()
        // leaves its loop at once and destroys the MIDlet through midlet.
        GameCanvas.running = true;
        GameCanvas.display = Display.getDisplay(GameCanvas.midlet);
        GameCanvas.display.setCurrent(this);
        GameCanvas.soundManager = new Effects();
        // Screen 0 runs runLoadStep on the first paint.
        GameCanvas.screenId = 0;

        // The thread is started last, so every static field above is set before the first frame.
        new Thread(this).start();
    }

    // =========================================================================
    // MIDP
    // =========================================================================
    public final void run() {
        // Each pass requests one repaint, then waits until frameDelay milliseconds have passed
        // since startTime. At 80 ms this caps the loop at 12.5 passes per second.
        while (GameCanvas.running) {
            GameCanvas.startTime = System.currentTimeMillis();
            try {
                // repaint only queues a paint request. An exception here is printed and the loop
                // goes on.
                this.repaint();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // This waits with yield instead of sleep, and frameDelay is read again on every check.
            while (System.currentTimeMillis() < (GameCanvas.startTime + GameCanvas.frameDelay)) {
                Thread.yield();
            }
            // Counts loop passes, not milliseconds.
            GameCanvas.frameTime += 1L;

            // Setting paused ends the loop after this pass and hides the canvas.
            if (GameCanvas.paused) {
                Thread.yield();
                GameCanvas.running = false;
                Display.getDisplay(GameCanvas.midlet).setCurrent(null);
            }
        }

        // After a pause exit, exitUrl is handed to platformRequest. Any exception from it is
        // ignored and shutdown continues.
        if (GameCanvas.paused) {
            try {
                ((MIDlet) GameCanvas.midlet).platformRequest(GameCanvas.exitUrl);
            } catch (Exception e) {
            }
        } else {
            Display.getDisplay(GameCanvas.midlet).setCurrent(null);
        }
        // destroyApp runs before notifyDestroyed, and midlet is cleared only after both calls that
        // use it.
        GameCanvas.midlet.destroyApp(true);
        ((MIDlet) GameCanvas.midlet).notifyDestroyed();
        GameCanvas.midlet = null;
    }

    /**
     * The Graphics passed to paint is only valid during this call. It is kept in a static field so
     * the screen routines called below can draw with it.
     */
    public final void paint(Graphics canvasGraphics) {
        GameCanvas.graphics = canvasGraphics;

        // Screen logic and drawing run before updateInput on every paint.
        drawScreen();
        updateInput();

    }

    /**
     * Runs the collector, then yields so other threads can run.
     */
    public static void collectGarbage() {
        System.gc();
        Thread.yield();
    }

    /**
     * Keep-alive after each load step and stream close. It runs inside paint, so it only yields:
     * no drawing and no state change.
     */
    static void yieldThread() {
        Thread.yield();
    }

    // One match frame: the step, then the pause and set keys, then the return that catches the
    // screens 9, 10 and 21 set during this frame.
    private static void runMatchFrame() {
        tickMatch();
        handleMatchKeys();
        handleRoundEnd();
    }

    // Per-frame step before the unit updates.
    private static void prepareFrame() {
        // The controlled player, its marker and the walk to the start positions.
        Unit.beginFrame();
    }

    // Runs each frame while menuOpen is set (from action 0 until action 10 or 31). Free throws:
    // event 10 leaves the players waiting (Unit.lineupStep 0); here they line up (event 10
    // again, from -1), with the ball for freeThrowShooter, who takes them (Unit.updateFreeThrow) while
    // the others stand. The user's side takes them on screen 41 and in mode 64, the computer's
    // in the match.
    private static void lineUpFreeThrows(boolean full) {
        if (Unit.lineupStep != 0) {
            return;
        }
        Unit.lineupStep = -1;
        applyAction(offenderIndex, 10);
        Unit.takingFreeThrows = true;
        for (int i = 0; i < 10; i++) {
            players[i].setState(-1);
        }
        players[freeThrowShooter].subState = 91;
        if (players[freeThrowShooter].firstTeam) {
            screenId = 41;
        }
    }

    // Screen 41 step after paintFrame(false): the free throws' panel needs nothing more.
    private static void clearSelection() {
    }

    // The match objects and the tile buffer are dropped by then; the row cache goes with them.
    private static void releaseSprites(boolean all) {
        resetRowCache(all);
    }

    private static void drawScreen() {
        // A 320 ms delay lasts for one paint only, because the next paint sets it back to 80.
        if (GameCanvas.frameDelay == 320) {
            GameCanvas.frameDelay = 80;
        }

        // While inputBlockFrames is above zero, input is cleared on every paint, so key presses are
        // ignored for that many frames.
        if (GameCanvas.inputBlockFrames > 0) {
            clearInput();
            GameCanvas.inputBlockFrames--;
        }

        // A screenId with no case here draws nothing and runs no logic.
        switch (GameCanvas.screenId) {
            case 0:
                runLoadStep();
                break;

            case 2:
                updateSoundPrompt();
                break;

            case 3:
                updateMainMenu();
                break;

            case 4:
                // This runs on every paint while on screen 4, not only once on entry.
                collectGarbage();
                Effects.stopIfActive();
                drawLoadingScreen();
                break;

            case 5:
                runMatchFrame();
                break;

            case 6:
                updateNewSeasonMenu();
                break;

            case 8:
                advanceState();
                break;

            case 9:
                drawStatsScreen();
                break;

            case 10:
                updateContestMenu();
                break;

            case 14:
                updateMatchSetup();
                break;

            case 16:
                updateRulesMenu();
                break;

            case 17:
                updateTeamSelect();
                break;

            case 19:
                loadContestRoster();
                break;

            case 21:
                updateTutorialOffer();
                break;

            case 22:
                updateMvpScreen();
                break;

            case 25:
                drawCredits();
                break;

            case 26:
                drawPageSelector();
                break;

            case 29:
                updateSplash();
                break;

            case 31:
                // Loaded on the first paint of screen 31 and kept for later visits.
                if (GameCanvas.extraStrings == null) {
                    GameCanvas.extraStrings = loadStrings("/IGP0.bin", 1);
                }
                paintPortal();
                updatePortal();
                break;

            case 33:
                updateInfoMenu();
                break;

            case 34:
                updateTacticsMenu();
                break;

            case 35:
                updateLineupMenu();
                break;

            case 36:
                 updateOptionsMenu();
                 break;
            case 37:
                // Without exitPrompt, the screen shown depends on saveData[1558] and
                // saveData[1663].
                if (!exitPrompt) {
                    if (saveData[1558] == 0) {
                       updateSeasonMenu();
                    } else if (saveData[1663] < 64) {
                        updatePlayoffMenu();
                     } else {
                        runSequence(27, true);
                        drawScriptImage(43, 27, 6, false);
                        rankBannerCode = 50 + saveData[21];
                        drawUnlockBanner();
                        drawScriptText(null, 27, 19, false);
                        if (wasPressed(2105360)) {
                            // The save data is reset before persistSaveData(true), so the reset
                            // contents are what gets written.
                            resetSeason(true);
                            persistSaveData(true);
                            setScreen(28, 0);
                         }
                     }
                    break;
                }
                if (saveData[1558] == 0) {
                    updateSeasonMenu();
                    drawScriptBox(-1, 27, 21);
                    drawScriptText(null, 27, 22, false);
                    drawScriptText(GameCanvas.stringTable[62], 27, 19,false);
                    drawScriptText(GameCanvas.stringTable[65], 27, 20,false);
                 } else {
                    updatePlayoffMenu();
                   drawScriptBox(-1, 27, 21);
                   drawScriptText(null, 27, 22, false);
                   drawScriptText(GameCanvas.stringTable[62], 27, 19,false);
                   drawScriptText(GameCanvas.stringTable[65], 27, 20,false);
                }
                // Both keys clear exitPrompt and the input bits, so the same press is not seen
                // again on the next paint.
                if (wasPressed(2097152)) {
                    setScreen(28, 0);
                    GameCanvas.exitPrompt = false;
                    clearInput();
                    break;
                }

                if (wasPressed(KEY_SOFT_LEFT)) {
                    GameCanvas.exitPrompt = false;
                    clearInput();
                    break;
                }
                break;

            case 39:
                updatePeriodBreak();
                break;
            case 40:
                updateInfoScreen();
                break;
            case 41:
                updateFreeThrowScreen();
                break;

            case 42:
                updateTutorialMenu();
                break;

            case 44:
                updateHelpMenu();
                break;

            case 45:
                updateRetryScreen();
                break;
        }
    }

    /**
     * Ends a round on screens 9, 10 and 21 and sets the loading fields for screen 8. On any other
     * screenId all state is left untouched.
     */
    private static void handleRoundEnd() {

        if ((GameCanvas.screenId == 9) || (GameCanvas.screenId == 10) || (GameCanvas.screenId == 21)) {
            GameCanvas.loadStep = 0;

            if (GameCanvas.screenId == 21) {
                if (GameCanvas.savedGameMode != -1) {
                    // performLoadingStep is called ten times while loadStep runs 0 through 9, and
                    // loadStep is set back to 0 afterwards.
                    while (GameCanvas.loadStep <= 9) {
                        performLoadingStep(true, false);
                        GameCanvas.loadStep++;
                    }
                    GameCanvas.loadStep = 0;

                    // Copies savedGameMode, savedUserTeam, savedOpponent and savedUserTeamHome back into the live
                    // fields before moving to screen 26. This path returns without switching to
                    // screen 8.
                    GameCanvas.gameMode = GameCanvas.savedGameMode;
                    GameCanvas.userTeam = GameCanvas.savedUserTeam;
                    GameCanvas.opponent = GameCanvas.savedOpponent;
                    GameCanvas.userTeamHome = GameCanvas.savedUserTeamHome;
                    if (GameCanvas.savedGameMode == 16) {
                        GameCanvas.tutorialStep = 0;
                    }
                    setScreen(26, 0);
                    return;
                }

                GameCanvas.releaseDataOnLoad = true;
                GameCanvas.loadGraphicsOnLoad = true;
                GameCanvas.menuAfterLoad = 41;
                GameCanvas.loadingTarget = -1;
            } else {
                // releaseDataOnLoad is false only when leaving screen 9.
                GameCanvas.releaseDataOnLoad = GameCanvas.screenId != 9;
                GameCanvas.loadGraphicsOnLoad = true;
                GameCanvas.menuAfterLoad = -1;
                GameCanvas.loadingTarget = GameCanvas.screenId;
                if (GameCanvas.screenId == 10) {
                    if (seasonContest) {
                        GameCanvas.loadingTarget = 37;
                        GameCanvas.badgeSlide = 0;
                        GameCanvas.badgeOffset = -60;
                        // saveData is a byte array, so this counter wraps from 127 to -128 on the
                        // next increment. It is written out right away by persistSaveData(true)
                        // below.
                        GameCanvas.saveData[46]++;
                        panelTop =  164;
                        GameCanvas.difficulty = GameCanvas.saveData[1];
                        persistSaveData(true);
                    } else {
                        setScreen(GameCanvas.gameMode == 16 ? 38: 37, GameCanvas.levelIndex);
                    }
                }
            }
            // Every handled path except the early return above ends on screen 8.
            GameCanvas.screenId = 8;
        }
    }

    private static void handleMatchKeys() {
        if (GameCanvas.wasPressed(2097152) && GameCanvas.pauseAllowed && screenId == 5) {
            // A gameMode from 8 to 64 inclusive leads to screen 23, and every other value leads to
            // 22.
            setScreen(gameMode >= 8 && gameMode <= 64? 23 : 22, 0);

            Effects.stopIfActive();
        }

        if (GameCanvas.wasPressed(2105360) && GameCanvas.pendingCommand == 4) {
            Effects.stopIfActive();
            requestCommand(5);
        }

        // The checks on gameMode, screenId and replaying come first. Because && short-circuits,
        // players[activeUnit] is only read once they pass, and activeUnit must then be a valid
        // index into players.
        if (GameCanvas.wasPressed(524288) && gameMode <= 4 && (screenId == 5)
                && !replaying && (players[activeUnit].state != 36)
                && (players[activeUnit].state != -1) && (gameClock > 0L)) {
            // 2147418112 is 0x7FFF0000, so this tests bits 16 through 30 of controlBits.
            if ((players[activeUnit].controlBits & 2147418112) != 0) {
                setLayout(5);
                // -5 is ~4, so this clears only bit 2 of userTactics and keeps every other bit.
                userTactics &= -5;
                formationIconTimer = 0;
            } else if (!players[activeUnit].hasBall) {
                return;
            } else {
                setLayout(7);
                formationIconTimer = 800;
            }
        }
    }

    private static final int SCR_W = 176;
    private static final int SCR_H = 204;

    public static final int BALL_IN_NET = 32;
    public static final int KEY_CONFIRM = 8208;
    public static final int SHOT_DONE = 4096;
    public static final int KEY_SHOOT = 256;
    public static final int KEY_SOFT_LEFT = 1048576;
    public static final int SCR_TUTORIAL_OFFER = 21;
    public static final int SCR_NEW_PROMPT = 24;



    private static void updateMatch() {
        for (int slot = 0; slot < 10; slot++) {
            // Modes 1, 2 and 4 update all ten field players. Mode 16 updates slots 0 and 5, modes
            // 8 and 64 only slot 0, and mode 32 slots 0, 1, 5 and 6.
            if (gameMode == 2 || gameMode == 1 || gameMode == 4 || gameMode == 16 && (slot == 0 || slot == 5) || (gameMode == 8 || gameMode == 64) && slot == 0
                    || gameMode == 32 && (slot == 0 || slot == 1 || slot == 5 || slot == 6)) {
                players[slot].update();
            }
        }
        // players outside the active slots recover stamina every 12 frames
        if (!replaying && frameTime % 12L == 0L) {
            // Lineup slots 5-9 and 15-19 gain one stamina point per tick and are capped at
            // Player.maxStamina.
            for (int slot = 5; slot < 10; slot++) {
                units[slotOrder[slot]].stamina++;
                if (units[slotOrder[slot]].stamina > Unit.maxStamina) {
                    units[slotOrder[slot]].stamina = Unit.maxStamina;
                }
            }
            for (int slot = 15; slot < 20; slot++) {
                units[slotOrder[slot]].stamina++;
                if (units[slotOrder[slot]].stamina > Unit.maxStamina) {
                    units[slotOrder[slot]].stamina = Unit.maxStamina;
                }
            }
        }
        // Contacts are resolved after the player updates, again after the event target step and
        // again after the controller update. Each later phase therefore starts from resolved
        // positions.
        rebuildSlotCounts();
        // tickMatch clears callCode every tick, so at most one lookup runs per frame, and only
        // while gameClock is non-negative.
        if (gameClock >= 0L && callCode == -1) {
            callCode = updateClockAndRules();
            if (callCode >= 0 && offenderIndex >= 0) {
                players[offenderIndex].postAction(30, 1);
            }
        }
        rebuildSlotCounts();
        board.update();
        rebuildSlotCounts();
        // replay positions are kept in a ring buffer of 50 entries
        if (recording) {
            // Entry n uses index 2n for x and 2n+1 for y. The position is stored before
            // anything moves this frame.
            savedPositions[replayEnd << 1] = (short) cameraX;
            savedPositions[(replayEnd << 1) + 1] = (short) cameraY;
        }
        // Passes false only when key 2097152 is pressed, skipping is allowed and screenId is 5.
        paintFrame(!wasPressed(2097152) || !pauseAllowed || screenId != 5);
        if (recording) {
            // Adding 50 before the modulo has no effect here: 49 wraps to 0.
            replayEnd = (replayEnd + 50 + 1) % 50;
            // When the end catches the start, the oldest entry is dropped. The buffer therefore
            // keeps at most 49 frames, e.g. start 0 becomes 1 once end reaches 0 again.
            if (replayEnd == replayStart) {
                replayStart = (replayStart + 50 + 1) % 50;
            }
        }
        if (replaying) {
            // With replayEnd 0 the test position is 49 and the cursor is moved to 48. The jump is
            // skipped when the cursor already sits on the last recorded entry.
            if (wasPressed(KEY_SOFT_LEFT) && replayCursor != (replayEnd - 1 + 50) % 50) {
                replayCursor = (replayEnd - 1 - 1 + 50) % 50;
            }
            updateReplay();
            resetRowCache(true);
        }
        updateCamera(false);
        processEvents();
    }

    private static void tickMatch() {
        animTime += 1L;
        int track;
        if (gameMode == 16 && players[0].subState != 117 && players[0].subState != 112) {
            track = 0;
            Effects.playTrack(track, true);
        } else if (gameMode == 8 && players[0].subState != 105 && players[0].subState != 104) {
            track = 1;
            Effects.playTrack(track, true);
        }
        if (menuOpen) {
            lineUpFreeThrows(false);
        }
        // These per-frame flags are set before prepareFrame and the update, after any pending
        // reset.
        Unit.frameStarted = true;
        callCode = -1;
        prepareFrame();
        // && binds tighter: mode 32 always runs the tutorial step, and mode 16 only while
        // tutorialStep is non-zero.
        if (gameMode == 32 || gameMode == 16 && tutorialStep != 0) {
            updateTutorial();
        }
        updateMatch();
    }

    private static void updateMainMenu() {
        if (!Effects.titleMusicStarted && (currentScreen == 28 || currentScreen == 29)) {
            Effects.playTrack(7, false);
            Effects.titleMusicStarted = true;
        }
        // without a saved game the "continue" entry is missing, so later entries shift up by one
        int itemShift = -1;
        int menuId;
        // With a save, entries 5-8 keep their index. Without one they sit one lower, so index 4
        // falls through to the branch that opens menu 31.
        if (hasPortalItems) {
            itemShift = 0;
            menuId = 28;
        } else {
            menuId = 29;
        }
        runSequence(menuId, true);
        if (currentScreen != 28) {
            runSequence(currentScreen, true);
            drawScriptAnim(-1, -1, 28, 2);
        } else if (saveData[11] == 1 && hasPortalItems) {
            drawGlyphs = false;
            drawScriptText(null, 28, 21, false);
            drawGlyphs = true;
            drawSprite(11, 5, frameTime, anchorX + textWidth + 5, anchorY, 0, 0);
        }
        if (wasPressed(2105360)) {
            // In menu 3 only key 2097152 within the confirm mask stops the run loop. The other
            // confirm keys do nothing there.
            if (currentScreen == 3) {
                if (wasPressed(2097152)) {
                    running = false;
                }
                return;
            }
            Effects.stopIfActive();
            Effects.playOnce(10);
            if (menuCursor == 0) {
                gameMode = 2;
                loadRuleFlags(0);
                difficulty = saveData[0];
                quarterLength = saveData[12];
                userTeam = Entity.randomRange(0, 30);
                opponent = Entity.randomRange(0, 30);
                setScreen(saveData[7] == 0 ? 18 : 26, 0);
            } else if (menuCursor == 1) {
                menuCursor = 0;
                gameMode = 1;
                screenId = 17;
                userTeam = 0;
                opponent = 1;
                selectingHome = true;
                loadRuleFlags(0);
                difficulty = saveData[0];
                quarterLength = saveData[12];
            } else if (menuCursor == 2) {
                gameMode = 4;
                screenId = 6;
                // Below 30 the screen starts at subState 0. Otherwise a new season starts for team
                // 0 and the settings are stored at once.
                if (saveData[40] < 30) {
                    screenState = 0;
                } else {
                    screenState = 2;
                    userTeam = 0;
                    resetSeason(false);
                    persistSaveData(true);
                }
                menuCursor = 0;
                loadRuleFlags(1);
                difficulty = saveData[1];
                quarterLength = saveData[13];
            } else if (menuCursor == 3) {
                seasonContest = false;
                setScreen(10, 0);
            } else if (menuCursor == 4 && hasPortalItems) {
                openPortal();
                if (saveData[11] == 1) {
                    saveData[11] = 0;
                    persistSaveData(true);
                }
            } else if (menuCursor == 5 + itemShift) {
                setScreen(31, 0);
            } else if (menuCursor == 6 + itemShift) {
                setScreen(21, 0);
            } else if (menuCursor == 7 + itemShift) {
                setScreen(0, 0);
            } else if (menuCursor == 8 + itemShift) {
                setScreen(3, 8 + itemShift);
                messageTimer = 10;
            }
            // Reached by every confirm except the menu 3 path, which returns early.
            userTeamHome = true;
            loadStep = 0;
            return;
        }
        if (wasPressed(KEY_SOFT_LEFT)) {
            if (currentScreen == 3) {
                setScreen(28, 0);
                return;
            }
        } else if (currentScreen == 28 && wasPressed(66563)) {
            messageTimer = 0;
            handleCursorKeys();
        }
    }

    private static void updateTeamSelect() {
        int teamCount;
        // e.g. settings[21] of 5 gives 35 teams, and 12 or more gives the cap of 38.
        if ((teamCount = 30 + saveData[21]) > 38) {
            teamCount = 38;
        }
        runSequence(16, true);
        drawScriptBox(-1, 16, 15);
        drawScriptBox(-1, 16, 5);
        drawScriptText(selectingHome ? null : stringTable[129], 16, 4, false);
        // teamNames holds three strings per team, and the first one is the displayed name.
        drawScriptText(teamNames[userTeam * 3], 16, 29, false);
        for (int stat = 0; stat < 7; stat++) {
            drawScriptBox(-1, 16, 30 + stat);
            // Team stats 12-18 are the seven values shown as gauges.
            drawScriptBox(readStatRecord(userTeam)[12 + stat], 16, 37 + stat, 1);
            drawScriptText(new StringBuffer().append("").append(readStatRecord(userTeam)[12 + stat]).toString(), 16, 74 + stat, false);
            if (stat < 5) {
                // Five icons centred on the current team wrap around the list: team 0 of 30 shows
                // 28, 29, 0, 1, 2.
                drawScriptImage((userTeam - 2 + stat + teamCount) % teamCount, 16, 17 + stat, false);
            }
        }
        if (selectingHome) {
            drawScriptAnim(-1, -1, 16, 68);
            drawScriptAnim(-1, -1, 16, 69);
        }
        for (int row = 0; row < 5; row++) {
            drawScriptImage((opponent - 2 + row + teamCount) % teamCount, 16, 7 + row, false);
        }
        drawScriptText(teamNames[opponent * 3], 16, 67, false);
        for (int stat = 0; stat < 7; stat++) {
            drawScriptBox(-1, 16, 46 + stat);
            // The away stat gauges use item ids 60-66 while the home side is being chosen and
            // 53-59 otherwise.
            drawScriptBox(readStatRecord(opponent)[12 + stat], 16, (selectingHome ? 60 : 53) + stat);
            drawScriptText(new StringBuffer().append("").append(readStatRecord(opponent)[12 + stat]).toString(), 16, 81 + stat, false);
        }
        if (!selectingHome) {
            drawScriptAnim(-1, -1, 16, 70);
            drawScriptAnim(-1, -1, 16, 71);
        }
        if (wasPressed(2105360)) {
            if (selectingHome) {
                selectingHome = false;
            } else {
                setScreen(14, 0);
            }
            Effects.playOnce(10);
        } else {
            // Swaps the side being edited without confirming either team.
            if (wasPressed(66563)) {
                selectingHome = !selectingHome;
                return;
            }
            // held keys repeat every third frame
            if (wasPressed(Unit.KEY_RIGHT) || isHeld(Unit.KEY_RIGHT) && keyRepeatFrames > 0 && keyRepeatFrames % 3 == 0) {
                if (selectingHome) {
                    userTeam = (userTeam + 1) % teamCount;
                    return;
                }
                opponent = (opponent + 1) % teamCount;
                return;
            }
            if (wasPressed(Unit.KEY_LEFT) || isHeld(Unit.KEY_LEFT) && keyRepeatFrames > 0 && keyRepeatFrames % 3 == 0) {
                if (selectingHome) {
                    // Adding teamCount keeps the result non-negative, since Java's % keeps the
                    // sign of a negative operand.
                    userTeam = (userTeam - 1 + teamCount) % teamCount;
                    return;
                }
                opponent = (opponent - 1 + teamCount) % teamCount;
                return;
            }
            if (!wasPressed(KEY_SOFT_LEFT)) {
                return;
            }
            // Back from the home side returns to the main menu. From the away side it only returns
            // to the home side.
            if (selectingHome) {
                setScreen(28, 0);
            } else {
                selectingHome = true;
            }
        }
        // Reached only after a confirm or a back press, because every other branch returns early.
        clearInput();
    }

    private static void updateMatchSetup() {
        runSequence(14, true);
        drawScriptText(stringTable[55 + difficulty], 14, 18, false);
        drawScriptText(saveData[2] == 1 ? null : stringTable[53], 14, 19, false);
        drawScriptText(stringTable[58 + quarterLength], 14, 20, false);
        drawScriptText(userTeamHome ? null : stringTable[170], 14, 32, false);
        drawScriptAnim(-1, -1, 14, 23 + menuCursor * 2);
        drawScriptAnim(-1, -1, 14, 23 + menuCursor * 2 + 1);
        drawScriptBox(-1, 14, 17);
        setClipRect(graphics, 0, 0, 176, 204);
        // Teams 30-38 are shown with tens 1 and ones 10-18, e.g. team 34 gives 1 and 14.
        courtSet = (userTeamHome ? userTeam : opponent) / 10;
        courtVariant = (userTeamHome ? userTeam : opponent) % 10;
        if (courtSet >= 3) {
            courtSet = 1;
            courtVariant += 10;
        }
        drawScriptImage(courtSet, 14, 22, false);
        // Difficulty and time option live only in fields until one of these exits writes them to
        // settings.
        if (wasPressed(2097152)) {
            saveData[0] = (byte) difficulty;
            saveData[12] = (byte) quarterLength;
            persistSaveData(true);
            setScreen(saveData[8] == 0 ? 18 : 26, 0);
            Effects.playOnce(10);
        } else if (isHeld(Unit.KEY_LEFT)) {
            if (menuCursor == 0) {
                // Adding 3 avoids a negative result: 0 steps back to 2.
                difficulty = (difficulty - 1 + 3) % 3;
            } else if (menuCursor == 1) {
                // settings[2] is toggled in place and reaches storage only with the next
                // persistSaveData.
                saveData[2] = (byte) (saveData[2] == 1 ? 0 : 1);
            } else if (menuCursor == 2) {
                quarterLength = (quarterLength - 1 + 4) % 4;
            } else if (menuCursor == 3) {
                userTeamHome = !userTeamHome;
            }
        } else if (isHeld(24600)) {
            if (menuCursor == 0) {
                difficulty = (difficulty + 1) % 3;
            } else if (menuCursor == 1) {
                saveData[2] = (byte) (saveData[2] == 1 ? 0 : 1);
            } else if (menuCursor == 2) {
                quarterLength = (quarterLength + 1) % 4;
            } else if (menuCursor == 3) {
                userTeamHome = !userTeamHome;
            } else if (menuCursor == 4 && wasPressed(KEY_CONFIRM)) {
                saveData[0] = (byte) difficulty;
                saveData[12] = (byte) quarterLength;
                persistSaveData(true);
                setScreen(8, 0);
            }
        } else if (wasPressed(KEY_SOFT_LEFT)) {
            saveData[0] = (byte) difficulty;
            saveData[12] = (byte) quarterLength;
            persistSaveData(true);
            screenId = 17;
        } else {
            handleCursorKeys();
        }
        if (heldBits != 0) {
            clearInput();
        }
    }

    private static void updateRulesMenu() {
        runSequence(8, true);
        // Only eight rules are shown, but nine bytes are copied below, so rulesOff needs at least
        // nine entries.
        for (int rule = 0; rule < 8; rule++) {
            drawScriptText(rulesOff[rule] == 0 ? null : stringTable[53], 8, 23 + rule, false);
        }
        drawScriptAnim(-1, -1, 8, 31 + menuCursor * 2);
        drawScriptAnim(-1, -1, 8, 31 + menuCursor * 2 + 1);
        if (isHeld(Unit.KEY_LEFT)) {
            rulesOff[menuCursor] = (byte) (rulesOff[menuCursor] == 1 ? 0 : 1);
        } else if (isHeld(Unit.KEY_RIGHT)) {
            rulesOff[menuCursor] = (byte) (rulesOff[menuCursor] == 1 ? 0 : 1);
        } else if (wasPressed(KEY_SOFT_LEFT)) {
            if (gameMode == 4) {
                screenId = 6;
                screenState = 3;
                // Mode 4 stores the rules in settings 31-39 and other modes in 22-30, so the two
                // blocks sit side by side.
                System.arraycopy(rulesOff, 0, saveData, 31, 9);
                menuCursor = 5;
            } else {
                System.arraycopy(rulesOff, 0, saveData, 22, 9);
                setScreen(14, 4);
            }
            persistSaveData(true);
        } else if (wasPressed(Unit.KEY_UP)) {
            menuCursor = (menuCursor - 1 + 8) % 8;
        } else if (wasPressed(Unit.KEY_DOWN)) {
            menuCursor = (menuCursor + 1 + 8) % 8;
        } else if (!wasPressed(2105360)) {
            handleCursorKeys();
        }
        if (heldBits != 0) {
            clearInput();
        }
    }

    private static void updateInfoMenu() {
        runSequence(currentScreen, true);
        int pageCount = 0;
        if (currentScreen == 25) {
            int textId;
            int pages;
            // Mode 8 has one page (strings 314-315). Modes 9-16 have three pages from 305 and all
            // others six from 293. Each page uses two strings, e.g. page 2 of the six is 297 and
            // 298.
            if (gameMode >= 8 && gameMode <= 16) {
                if (gameMode == 8) {
                    textId = 314;
                    pages = 1;
                } else {
                    textId = 305 + (menuCursor << 1);
                    pages = 3;
                }
            } else {
                textId = 293 + (menuCursor << 1);
                pages = 6;
            }
            pageCount = pages;
            drawScriptText(stringTable[textId], 25, 4, false);
            drawScriptText(stringTable[textId + 1], 25, 7, false);
            // pageCount stays 0 outside menu 25. The modulo uses below are reached only in menu
            // 25, so they never divide by zero.
            if (pageCount > 1) {
                drawScriptText(new StringBuffer().append(menuCursor + 1).append("/").append(pageCount).toString(), 25, 11, false);
                drawScriptText(null, 25, 9, false);
                drawScriptAnim(-1, -1, 25, 13);
                drawScriptAnim(-1, -1, 25, 14);
            }
        } else if (currentScreen == 3) {
            drawScriptAnim(-1, -1, 3, 2);
        }
        if (transitioning) {
            clearInput();
        }
        if (wasPressed(2105360)) {
            if (currentScreen == 22) {
                // Pause menu 22: index 0 resumes with a 50-frame menu delay. Indices 1-6 open
                // menus 40, 9 (in-match lineup), 25, 5, 17 and 3.
                if (menuCursor == 0) {
                    screenId = 5;
                    lastClockTime = startTime;
                    messageTimer = 50;
                    resetRowCache(true);
                } else if (menuCursor + 1 != 1 || !locked) {
                    int target;
                    if (menuCursor + 1 == 7) {
                        target = 3;
                        setScreen(target, 0);
                    } else if (menuCursor + 1 == 6) {
                        target = 17;
                        setScreen(target, 0);
                    } else if (menuCursor + 1 == 2) {
                        target = 40;
                        setScreen(target, 0);
                    } else if (menuCursor + 1 == 3) {
                        setScreen(9, 0);
                        inGame = true;
                    } else if (menuCursor + 1 == 5) {
                        target = 5;
                        setScreen(target, 0);
                    } else if (menuCursor + 1 == 4) {
                        target = 25;
                        setScreen(target, 0);
                    }
                }
                Effects.playOnce(10);
            } else if (currentScreen == 23) {
                if (menuCursor == 0) {
                    screenId = 5;
                    lastClockTime = startTime;
                    messageTimer = 50;
                    resetRowCache(true);
                } else {
                    setScreen(menuCursor == 4 ? 3 : menuCursor == 3 ? 17 : menuCursor == 2 ? 5 : 25, 0);
                }
                Effects.playOnce(10);
            } else if (currentScreen == 17 && wasPressed(2097152)) {
                inputBlockFrames = 5;
                if (gameMode != 8 && gameMode != 16) {
                    releaseDataOnLoad = true;
                    loadGraphicsOnLoad = true;
                    menuAfterLoad = 28;
                    loadingTarget = -1;
                    screenId = 8;
                    if (gameMode == 4) {}
                    menuCursor = 0;
                } else {
                    releaseDataOnLoad = true;
                    loadGraphicsOnLoad = true;
                    menuAfterLoad = 28;
                    loadingTarget = -1;
                    screenId = 8;
                }
                Effects.playOnce(10);
            } else if (currentScreen == 3 && wasPressed(2097152)) {
                running = false;
            } else if (currentScreen == 25 && wasPressed(2097152)) {
                menuCursor = (menuCursor + 1) % pageCount;
            }
            clearInput();
            return;
        }
        // Back from a submenu returns to the pause menu for the current mode. Back from the pause
        // menu itself resumes play.
        if (wasPressed(KEY_SOFT_LEFT)) {
            if (currentScreen != 22 && currentScreen != 23) {
                setScreen(gameMode >= 8 && gameMode <= 64 ? 23 : 22, 0);
                return;
            }
            screenId = 5;
            lastClockTime = startTime;
            messageTimer = 50;
            resetRowCache(true);
            return;
        }
        if (currentScreen == 25) {
            if (wasPressed(Unit.KEY_LEFT)) {
                menuCursor = (menuCursor + pageCount - 1) % pageCount;
                clearInput();
                return;
            }
            if (wasPressed(Unit.KEY_RIGHT)) {
                menuCursor = (menuCursor + 1) % pageCount;
                clearInput();
                return;
            }
        } else {
            handleCursorKeys();
        }
    }

    private static void updateTacticsMenu() {
        runSequence(40, true);
        // Six flag bits, one per tactic icon.
        drawScriptImage(-1, 40, 8, (userTactics & 1) != 0);
        drawScriptImage(-1, 40, 9, (userTactics & 2) != 0);
        drawScriptImage(-1, 40, 10, (userTactics & 4) != 0);
        drawScriptImage(-1, 40, 11, (userTactics & 8) != 0);
        drawScriptImage(-1, 40, 12, (userTactics & 0x10) != 0);
        drawScriptImage(-1, 40, 13, (userTactics & 0x20) != 0);
        drawScriptText(teamNames[userTeam * 3], 40, 25, false);
        drawScriptText(stringTable[283 + menuCursor], 40, 28, false);
        if (wasPressed(2105360)) {
            // Indices 2-5 each flip a single bit, 4 through 32.
            if (menuCursor != 0 && menuCursor != 1) {
                if (menuCursor == 2) {
                    userTactics ^= 4;
                } else if (menuCursor == 3) {
                    userTactics ^= 8;
                } else if (menuCursor == 4) {
                    userTactics ^= 16;
                } else if (menuCursor == 5) {
                    userTactics ^= 32;
                }
            } else {
                // the first two entries toggle both of the first two flags together
                userTactics ^= 1;
                userTactics ^= 2;
            }
            Effects.playOnce(10);
            return;
        }
        if (wasPressed(KEY_SOFT_LEFT)) {
            setScreen(22, 0);
            return;
        }
        handleCursorKeys();
    }

    private static void updateLineupMenu() {
        if (!inGame) {
            drawScriptBox(-1, 9, 0);
        }
        runSequence(9, true);
        menuItemCount = 10;
        // Field slots add their position plus one to userAttackFormation*6, and bench slots leave the base.
        // e.g. page 1 with slot 3 gives frame 10.
        int cursorFrame = userAttackFormation * 6;
        for (int slot = 0; slot < 10; slot++) {
            // Each player's name index is a 16-bit value at offset 12 + 2*player in the first data
            // table.
            int nameId = readUShortBE(teamRecords[0], 12 + slotOrder[slot] * 2);
            // The selected row and the row marked for swapping are drawn 4 pixels to the left.
            highlightOffset = menuCursor != slot && markedSlot != slot ? 0 : -4;
            if (slot < 5 && menuCursor == slot) {
                cursorFrame += slot + 1;
            }
            drawScriptImage(-1, 9, 5 + slot, menuCursor == slot || markedSlot == slot);
            if (markedSlot == slot) {
                highlightBonus = 2;
            }
            drawScriptText(nameTable[nameId], 9, 28 + slot, slot < 5);
            highlightBonus = 0;
            // Unsubstituted players show an icon from their first stat byte plus 28. Substituted
            // ones show 43 on the bench or 44 on the field.
            drawScriptImage(pendingSubs[slot] == 0 ? rosterRecords[0][slotOrder[slot]][0] + 28 : slot >= 5 ? 43 : 44, 9, 38 + slot, false);
        }
        highlightOffset = 0;
        drawScriptAnim(cursorFrame, -1, 9, 4);
        for (int page = 0; page < 3; page++) {
            drawScriptImage(-1, 9, 25 + page, userAttackFormation == page);
            drawScriptText(null, 9, 71 + page, false);
        }
        // menuCursor is -1 while the resume entry is selected, and no stats are shown then.
        if (menuCursor >= 0) {
            int row = 0;
            for (int stat = 0; stat < 7; stat++) {
                byte value = rosterRecords[0][slotOrder[menuCursor]][5 + stat];
                if (markedSlot == -1) {
                    drawScriptBox(-1, 9, 48 + stat);
                    drawScriptBox(value, 9, 55 + stat);
                    drawScriptText(new StringBuffer().append("").append(value).toString(), 9, 80 + stat, false);
                } else {
                    byte otherValue = rosterRecords[0][slotOrder[markedSlot]][5 + stat];
                    drawScriptText(new StringBuffer().append("").append(otherValue).toString(), 9, 94 + stat, otherValue > value);
                    drawScriptText(new StringBuffer().append("").append(value).toString(), 9, 80 + stat, value > otherValue);
                    drawScriptBox(-1, 9, 87 + stat);
                    // comparison gauge: 50 is equal, moving towards the better player
                    int barValue;
                    if (otherValue != value) {
                        byte high;
                        byte low;
                        if (otherValue - value < 0) {
                            high = value;
                            low = otherValue;
                        } else {
                            high = otherValue;
                            low = value;
                        }
                        int diff = high - low;
                        int sign = otherValue - value > 0 ? 1 : -1;
                        // Up to 10 points of difference moves 2 per point. From 11 to 30 it moves
                        // 20 plus the excess over 10, and beyond that it is capped at 40. e.g. 70
                        // against 55 gives 75, and 55 against 70 gives 25, so values stay within
                        // 10-90.
                        barValue = diff <= 10 ? 50 + diff * sign * 2 : diff <= 30 ? 50 + (20 + (diff - 10)) * sign : 50 + 40 * sign;
                    } else {
                        barValue = 50;
                    }
                    int gaugeValue = barValue;
                    // The colour applies to this one comparison gauge and is reset to 0 right
                    // after.
                    highlightTint = 587294;
                    drawScriptBox(gaugeValue, 9, 87 + stat);
                    highlightTint = 0;
                }
            }
        }
        drawScriptText(teamNames[userTeam * 3], 9, 101, false);
        drawScriptText(null, 9, inGame ? 77 : 76, false);
        drawScriptText(new StringBuffer().append(stringTable[289]).append("    ").append(stringTable[290]).toString(), 9, 102, false);
        if (wasPressed(KEY_CONFIRM)) {
            if (menuCursor == -1) {
                screenId = 5;
                lastClockTime = startTime;
                Effects.playOnce(10);
                return;
            }
            if (markedSlot == -1) {
                // Players already substituted cannot be picked.
                if (pendingSubs[menuCursor] == 0) {
                    markedSlot = menuCursor;
                    Effects.playOnce(10);
                    return;
                }
            } else {
                // Picking the marked slot again cancels the selection.
                if (menuCursor == markedSlot) {
                    markedSlot = -1;
                    return;
                }
                if (pendingSubs[menuCursor] == 0) {
                    byte first = (byte) menuCursor;
                    byte second = (byte) markedSlot;
                    // At least one of the two must be on the field. Two bench players only clear
                    // the selection below.
                    if (first < 5 || second < 5) {
                        if (first < 5 && second < 5) {
                            // both on the field: swap their positions
                            int firstField = units[slotOrder[menuCursor]].channel;
                            int secondField = units[slotOrder[markedSlot]].channel;
                            players[firstField].slot = markedSlot;
                            players[secondField].slot = menuCursor;
                            byte temp = slotOrder[menuCursor];
                            slotOrder[menuCursor] = slotOrder[markedSlot];
                            slotOrder[markedSlot] = temp;
                        } else {
                            int benchSlot;
                            int fieldSlot;
                            if (first < 5) {
                                benchSlot = markedSlot;
                                fieldSlot = menuCursor;
                            } else {
                                fieldSlot = markedSlot;
                                benchSlot = menuCursor;
                            }
                            // During a match the change is queued as command 2 and both slots are
                            // marked substituted. The lineup itself is not touched here.
                            if (inGame) {
                                enqueueCommand(2, fieldSlot, benchSlot);
                                if (first != second) {
                                    pendingSubs[benchSlot] = 1;
                                    pendingSubs[fieldSlot] = 1;
                                }
                            } else {
                                // The outgoing player keeps the field player's stamina and gets
                                // field index 100. The incoming player takes over the freed field
                                // player object.
                                int fieldIndex = units[slotOrder[fieldSlot]].channel;
                                units[slotOrder[fieldSlot]].stamina = players[fieldIndex].stamina;
                                units[slotOrder[fieldSlot]].channel = 100;
                                units[slotOrder[benchSlot]].channel = fieldIndex;
                                players[fieldIndex].assignSlot(slotOrder[benchSlot]);
                                byte temp = slotOrder[menuCursor];
                                slotOrder[menuCursor] = slotOrder[markedSlot];
                                slotOrder[markedSlot] = temp;
                            }
                        }
                    }
                    markedSlot = -1;
                    Effects.playOnce(10);
                    return;
                }
            }
        } else {
            if (inGame && wasPressed(KEY_SOFT_LEFT)) {
                setScreen(22, 0);
                return;
            }
            if (!inGame && wasPressed(2097152)) {
                screenId = 5;
                lastClockTime = startTime;
                return;
            }
            if (wasPressed(Unit.KEY_LEFT)) {
                // Adding 2 steps back one page without going negative.
                userAttackFormation = (userAttackFormation + 2) % 3;
                return;
            }
            if (wasPressed(Unit.KEY_RIGHT)) {
                userAttackFormation = (userAttackFormation + 1) % 3;
                return;
            }
            if (wasPressed(Unit.KEY_DOWN)) {
                // Moving down from -1 lands on slot 0.
                menuCursor = (menuCursor + 1 + menuItemCount) % menuItemCount;
                clearInput();
            }
            if (wasPressed(Unit.KEY_UP)) {
                // Moving up from -1 first treats it as 0, so the cursor wraps to the last slot.
                if (menuCursor == -1) {
                    menuCursor = 0;
                }
                menuCursor = (menuCursor - 1 + menuItemCount) % menuItemCount;
                clearInput();
            }
        }
    }

    private static void updateOptionsMenu() {
        int menuId = 31;
        int optionItem = 8;
        int soundItem = 10;
        int vibrationItem = 12;
        // Counts down every frame. After a sound or vibration toggle sets it to 10, the next
        // toggle needs 11 frames, because it must drop below 0.
        cooldown--;
        if (currentScreen == 5) {
            menuId = 5;
            optionItem = 7;
            soundItem = 15;
            vibrationItem = 17;
        }
        runSequence(currentScreen, true);
        // Option values are drawn only when the menu is not already marked dirty.
        if (!transitioning) {
            drawScriptText(saveData[2] == 1 ? null : stringTable[53], menuId, optionItem, false);
            drawScriptText(soundOn ? null : stringTable[53], menuId, soundItem, false);
            drawScriptText(saveData[5] == 1 ? null : stringTable[53], menuId, vibrationItem, false);
        }
        if (wasPressed(2105360) && cooldown < 0) {
            if (menuCursor == 0) {
                saveData[2] = (byte) (saveData[2] == 1 ? 0 : 1);
            } else if (menuCursor == 1) {
                // Effects calls are gated on soundOn, so the music stops before it clears.
                if (soundOn) {
                    Effects.stopPlayer();
                }
                soundOn = !soundOn;
                cooldown = 10;
            } else if (menuCursor == 2) {
                saveData[5] = (byte) (saveData[5] == 1 ? 0 : 1);
                cooldown = 10;
                if (saveData[5] == 1) {
                    vibrate();
                }
            } else if (menuCursor == 3) {
                // Cycles through 0-6. Both string tables are reloaded right after the change.
                saveData[6] = (byte) ((saveData[6] + 1) % 7);
                stringTable = loadStrings("/0str.bin", 0);
                extraStrings = loadStrings("/IGP0.bin", 1);
            }
            // The click is played after the new sound state is set, so it is heard only when sound
            // was just turned on.
            if (menuCursor == 1) {
                Effects.playOnce(10);
            }
        } else if (wasPressed(KEY_SOFT_LEFT)) {
            int target;
            int selection;
            if (currentScreen == 5) {
                target = gameMode >= 8 && gameMode <= 64 ? 23 : 22;
                selection = 0;
            } else {
                target = 28;
                selection = 0;
            }
            setScreen(target, selection);
            // Options are written to storage only when leaving this menu.
            persistSaveData(true);
        } else if (wasPressed(Unit.KEY_DOWN)) {
            menuCursor = (menuCursor + 1 + 3) % 3;
            clearInput();
        }
        if (wasPressed(Unit.KEY_UP)) {
            menuCursor = (menuCursor - 1 + 3) % 3;
            clearInput();
        }
    }

    private static void updatePeriodBreak() {
        resetRowCache(true);
        Effects.playTrack(period != 1 ? 5 : 6, true);
        runSequence(34, true);

        int rowA = userTeam;
        int rowB = opponent;
        int offsetHome = 19;
        int offsetAway = 0;
        // When not flipped, the two teams swap rows and stat blocks. Offsets 0 and 19 are the two
        // halves of teamStats.
        if (!userTeamHome) {
            rowA = opponent;
            rowB = userTeam;
            offsetHome = 0;
            offsetAway = 19;
        }


        switch (period) {
            case 0:
                drawScriptText(null, 34, 4, false);
                break;
            case 1:
                drawScriptText(null, 34, 24, false);
                break;
            case 2:
                drawScriptText(null, 34, 25, false);
                break;
            case 3:
                drawScriptText(null, 34, 26, false);
                break;
            case 4:
                drawScriptText(null, 34, 27, false);
        }


        drawScriptImage(rowA, 34, 5, false);
        drawScriptImage(rowB, 34, 6, false);
        drawScriptText(teamNames[rowA * 3 + 2], 34, 22, false);
        drawScriptText(teamNames[rowB * 3 + 2], 34, 23, false);

        drawScriptText(new StringBuffer().append("").append(teamStats[offsetAway + 0]).toString(), 34, 12, false);
        drawScriptText(new StringBuffer().append("").append(teamStats[offsetAway + 4]).toString(), 34, 13, false);
        drawScriptText(new StringBuffer().append("").append(teamStats[offsetAway + 7]).toString(), 34, 14, false);
        drawScriptText(new StringBuffer().append("").append(teamStats[offsetAway + 8]).toString(), 34, 15, false);
        drawScriptText(new StringBuffer().append("").append(teamStats[offsetAway + 9]).toString(), 34, 16, false);
        drawScriptText(new StringBuffer().append("").append(teamStats[offsetHome + 0]).toString(), 34, 17, false);
        drawScriptText(new StringBuffer().append("").append(teamStats[offsetHome + 4]).toString(), 34, 18, false);
        drawScriptText(new StringBuffer().append("").append(teamStats[offsetHome + 7]).toString(), 34, 19, false);
        drawScriptText(new StringBuffer().append("").append(teamStats[offsetHome + 8]).toString(), 34, 20, false);
        drawScriptText(new StringBuffer().append("").append(teamStats[offsetHome + 9]).toString(), 34, 21, false);


        // messageTimer is lowered by 5 only for the check and the text drawn under it, then
        // restored, so this frame leaves it unchanged. The message shows only while more than 5
        // remains.
        int saveMsg = messageTimer;
        messageTimer -= 5;
        if (messageTimer > 0 && !transitioning) {
            textPaged = true;
            drawScriptText(expandTemplate(messageId), 6, 1, false);
            textPaged = false;
        }
        messageTimer = saveMsg;

        runSequence(6, false);

        if (wasPressed(2105360)) {
            if (textLastPage) {
                Effects.stopIfActive();
                requestCommand(2);
                screenId = 5;
                // The random 0 or 1 is later passed to Effects.playTrack as the track to play on
                // the selection screen.
                selectionTrack = (Entity.randomRange(0, 2) == 0) ? 0 : 1;
            } else {
                textPageStart = textNextPage;
            }
            Effects.playOnce(10);
        }
    }

    // Replaces each "~N" placeholder of the string with the matching name or number
    private static String expandTemplate(int index) {
        String tmpl = stringTable[index];
        int pos = 0;
        int len = tmpl.length();
        int rowA = userTeam;
        int rowB = opponent;
        if (!userTeamHome) { rowA = opponent; rowB = userTeam; }

        while (pos < len)
            if (tmpl.charAt(pos) == '~') {
                // The character after '~' must be a digit and '~' must never be the last
                // character, or charAt(pos + 1) throws. Keys 0-3, 7 and 8 have their own sources
                // and any other digit falls through to getConferenceRank().
                int key = tmpl.charAt(pos + 1) - 48;
                String replacement;
                if (key == 0)      replacement = teamNames[rowA * 3];
                else if (key == 1) replacement = teamNames[rowB * 3];
                else if (key == 2) replacement = nameTable[contestantId];
                else if (key == 3) replacement = nameTable[rivalContestantId];
                else if (key == 8) {
                    int bestVal = 0;
                    // Key 8 picks the best column-0 value among one side's ten slots (0-9 or
                    // 10-19). Ties keep the earlier slot, and the name index is read from that
                    // side's name pack at byte 12 + 2 * slot.
                    int startIdx = userTeamHome ? 0 : 10;
                    int endIdx   = userTeamHome ? 10 : 20;
                    int bestIdx  = 0;
                    for (int i = startIdx; i < endIdx; i++)
                        if (playerStats[i * 19 + 0] > bestVal) { bestIdx = i - startIdx; bestVal = playerStats[i * 19 + 0]; }
                    int packOffset = userTeamHome ? 0 : 1;
                    replacement = nameTable[readUShortBE(teamRecords[packOffset], 12 + bestIdx * 2)];
                } else if (key == 7) {
                    int packedName = readUShortBE(saveData, 1548);
                    replacement = nameTable[packedName];
                } else {
                    replacement = new StringBuffer().append("").append(getConferenceRank()).toString();
                }
                tmpl = new StringBuffer().append(tmpl.substring(0, pos)).append(replacement).append(tmpl.substring(pos + 2)).toString();
                // The scan steps back one place (clamped at 0) and continues over the inserted
                // text, so a replacement that itself holds "~N" is expanded too.
                pos--;
                // Keeps len equal to the new string length: a 5-character name replacing the
                // 2-character "~2" adds 3.
                len += replacement.length() - 2;
                if (pos < 0) pos = 0;
            } else {
                pos++;
            }
        return tmpl;
    }

    private static void updateFreeThrowScreen() {
        Effects.playTrack(selectionTrack, true);
        paintFrame(false);
        clearSelection();

        drawScriptBox(-1, 12, 0);
        drawScriptText(null, 12, 1, false);

        if (wasPressed(2105360)) {
            screenId = 5;
            // Keeps the previous gameMode in savedGameMode before switching to mode 64.
            savedGameMode = gameMode;
            gameMode = 64;
            // Tests bits 16-30 of the flags and ignores the sign bit.
            if ((players[0].controlBits & 0x7FFF0000) != 0) {
                attackingRight = players[0].attacksRight;
                applyAction(0, 12);
            }
            setupMatchScene();
            Effects.stopIfActive();
        }
    }

    private static void updateContestMenu() {
        // Without seasonContest the team row is fixed at 31.
        byte rowIdx = seasonContest ? saveData[40] : 31;
        runSequence(currentScreen, true);

        if (currentScreen == 11) {
            int[] roster = null;
            int packOffset = 0;
            int titleIndex;
            byte positionByte;

            if (seasonContest) {
                roster = Unit.contestLineup;
                menuItemCount = 10;
                packOffset = rowIdx * 10;
                titleIndex = (gameMode == 16) ? 120 : 118;
                positionByte = rosterRecords[0][menuCursor][(gameMode == 16) ? 8 : 6];
            } else {
                if (gameMode == 16) {
                    menuItemCount = saveData[14] + 5;
                    roster = Unit.contestLineup;
                    titleIndex = 120;
                    positionByte = rosterRecords[0][menuCursor][8];
                } else {
                    menuItemCount = saveData[15] + 5;
                    if (menuItemCount > 10) menuItemCount = 10;
                    roster = Unit.trainingLineup;
                    titleIndex = 118;
                    positionByte = rosterRecords[0][menuCursor][6];
                }
            }

            if (!transitioning) {
                for (int i = 0; i < 10; i++) {
                    // The cursor row is drawn 4 pixels higher. The offset is cleared after the
                    // loop so later draws are not shifted.
                    highlightOffset = (menuCursor == i) ? -4 : 0;
                    drawScriptImage(-1, 11, 2 + i, menuCursor == i);
                    int nameIdx = seasonContest ? (packOffset + i) : roster[i];
                    // Entries past menuItemCount are shown as "????" and get no sprite.
                    drawScriptText((i < menuItemCount) ? nameTable[nameIdx] : "????",
                            11, 12 + i, false);
                    if (i < menuItemCount)
                        drawScriptImage(rosterRecords[0][i][0] + 28, 11, 23 + i, false);
                }
                highlightOffset = 0;
                drawScriptText(stringTable[titleIndex], 11, 35, false);
                drawScriptBox(positionByte, 11, 34);
                drawScriptText(new StringBuffer().append("").append(positionByte).toString(), 11, 46, false);

                int teamRow = seasonContest ? rowIdx : (roster[menuCursor] / 10);
                drawScriptText(teamNames[teamRow * 3], 11, 42, false);

                previewPlayer.setAttributes(rosterRecords[0][menuCursor]);
                previewPlayer.palette = previewPlayer.paletteBase;
                previewPlayer.sheetIndex = 0;
                previewPlayer.rosterColumn = menuCursor;
                previewPlayer.palette = 0;
                sprites[previewPlayer.sheetIndex].drawFrame(graphics,
                        previewPlayer.animId, previewPlayer.frameIndex, 126, 170,
                        previewPlayer.variant, 0, 0, previewPlayer.palette, previewPlayer.rosterColumn);
                previewPlayer.updateFrame();
            }
        } else if (currentScreen == 38) {
            if (!transitioning) {
                menuItemCount = saveData[14] + 1;
                if (menuItemCount > 5) menuItemCount = 5;
                for (int i = 0; i < 5; i++) {
                    drawScriptText(null, 38, 9 + i, i == menuCursor);
                    if (i >= menuItemCount)
                        drawSprite(11, 8, frameTime, 88 + textWidth / 2 + 5, anchorY, 0, 0);
                    else if (i == saveData[16])
                        drawSprite(11, 5, frameTime, 88 + textWidth / 2 + 5, anchorY, 0, 0);
                }
            }
        } else if (currentScreen == 37 && !transitioning) {
            menuItemCount = saveData[15] + 1;
            if (menuItemCount > 8) menuItemCount = 8;
            for (int i = 0; i < 8; i++) {
                drawScriptText(null, 37, 13 + i, i == menuCursor);
                if (i >= menuItemCount)
                    drawSprite(11, 8, frameTime, anchorX + textWidth + 5, anchorY, 0, 0);
                else if (i == saveData[17])
                    drawSprite(11, 5, frameTime, anchorX + textWidth + 5, anchorY, 0, 0);
            }
        }

        if (wasPressed(2105360) && !transitioning) {
            boolean needsSetup = false;
            if (currentScreen == 10) {
                gameMode = (menuCursor == 0) ? 8 : ((menuCursor == 1) ? 16 : gameMode);
                screenId = 19;
                loadStep = 0;
            } else if (currentScreen == 11) {
                if (gameMode == 16) {
                    contestantId = seasonContest ? (rowIdx * 10 + menuCursor) : Unit.contestLineup[menuCursor];
                    if (seasonContest) {
                        needsSetup = true;
                        // Opponent tier per difficulty: pairs 0, 2 or 4 in Unit.contestLineup for this
                        // mode, indices 0, 3 or 7 for the other.
                        levelIndex = (difficulty == 0) ? 0 : ((difficulty == 1) ? 2 : 4);
                    } else {
                        setScreen(38, 0);
                    }
                } else {
                    contestantId = seasonContest ? (rowIdx * 10 + menuCursor) : Unit.trainingLineup[menuCursor];
                    if (seasonContest) {
                        needsSetup = true;
                        levelIndex = (difficulty == 0) ? 0 : ((difficulty == 1) ? 3 : 7);
                    } else {
                        setScreen(37, 0);
                    }
                }
            } else {
                levelIndex = menuCursor;
                needsSetup = true;
            }

            if (needsSetup) {
                releasePreviewPlayer();
                userTeam = rowIdx;
                opponent = 30;
                tutorialStep = 0;
                loadStep = 0;

                if (gameMode == 8) {
                    setScreen(26, 0);
                    // Starting the tier that saveData[17] marks as new clears the mark (100) and
                    // writes the records.
                    if (!seasonContest && saveData[17] == levelIndex) {
                        saveData[17] = 100;
                        persistSaveData(true);
                    }
                } else if (gameMode == 16) {
                    int randomSlot = Entity.randomRange(0, 2);
                    // Picks one of the two teams in the tier's pair at random. If that is the
                    // player's own team, the other team of the pair is used.
                    rivalContestantId = Unit.contestLineup[levelIndex * 2 + randomSlot];
                    if (rivalContestantId == contestantId)
                        rivalContestantId = Unit.contestLineup[1 - randomSlot + levelIndex * 2];
                    setScreen((saveData[10] == 0) ? 18 : 26, 0);
                    if (!seasonContest && saveData[16] == levelIndex) {
                        saveData[16] = 100;
                        persistSaveData(true);
                    }
                }
            }
            Effects.playOnce(10);
        } else if (wasPressed(KEY_SOFT_LEFT)) {
            if (currentScreen == 10) {
                setScreen(28, 0);
            } else if (currentScreen == 11) {
                releasePreviewPlayer();
                if (seasonContest) {
                    initSeasonPanel();
                    menuCursor = 0;
                } else {
                    setScreen(10, 0);
                }
            } else if (currentScreen == 38 || currentScreen == 37) {
                if (previewPlayer == null) {
                    screenId = 19;
                    loadStep = 0;
                } else {
                    setScreen(11, 0);
                }
            }
            clearInput();
        } else {
            handleCursorKeys();
        }
    }

    private static void updateRetryScreen() {
        runSequence(1, true);
        if (wasPressed(2097152)) {
            initMatch();
            setupMatchScene();
            screenId = 5;
            lastClockTime = startTime;
            Effects.playOnce(10);
        } else if (wasPressed(KEY_SOFT_LEFT)) {
            inputBlockFrames = 5;
            releaseDataOnLoad = true;
            loadGraphicsOnLoad = true;
            menuAfterLoad = 28;
            loadingTarget = -1;
            screenId = 8;
            clearInput();
            Effects.playOnce(10);
        }
    }

    private static void drawStatsScreen() {
        runSequence(7, true);
        layoutText(teamNames[userTeam * 3 + 2], 10, 30, 4096);
        layoutText(teamNames[opponent * 3 + 2], 166, 30, 4128);

        for (int i = 0; i <= 11; i++) {
            layoutText(stringTable[199 + i], 88, 40 + i * 12, 4112);
            int homeStyle = 0;
            // Only the strictly greater side gets style +1, so equal values are both drawn plain.
            if (teamStats[i] > teamStats[19 + i]) homeStyle = 1;
            layoutText(new StringBuffer().append("").append(teamStats[i]).toString(), 10, 40 + i * 12, 4096 + homeStyle);

            int awayStyle = 0;
            if (teamStats[19 + i] > teamStats[i]) awayStyle = 1;
            layoutText(new StringBuffer().append("").append(teamStats[19 + i]).toString(), 166, 40 + i * 12, 4128 + awayStyle);
        }

        if (wasPressed(2105360)) {
            Effects.playOnce(10);
            previewPlayer = new Unit(0, 10);
            // mvpSlot / 10 gives the side, and mvpSlot % 10 the slot within it.
            previewPlayer.setAttributes(rosterRecords[mvpSlot / 10][mvpSlot % 10]);
            previewPlayer.palette = previewPlayer.paletteBase + ((mvpSlot < 10) ? 0 : 1);
            previewPlayer.sheetIndex = 0;
            previewPlayer.rosterColumn = mvpSlot % 10;
            setScreen(4, 0);
        }
    }

    static void addStat(int player, int stat, int amount) {
        if (player == -1) return;
        // Home units add to teamStats 0-18 and away units to 19-37. The same amount also goes
        // into the unit's own playerStats row of 19 columns: seats 0-9 for home, 10-19 for away. A
        // player of -1 adds nothing.
        teamStats[stat + (players[player].firstTeam ? 0 : 19)] += amount;
        playerStats[(players[player].firstTeam ? players[player].rosterColumn : players[player].rosterColumn + 10) * 19 + stat] += amount;
    }

    private static void updateMvpScreen() {
        runSequence(4, currentScreen == 4);

        int label = (mvpSlot < 10) ? userTeam : opponent;
        int nameIdx = readUShortBE(teamRecords[mvpSlot / 10], 12 + mvpSlot % 10 * 2);

        drawScriptText(nameTable[nameIdx], 4, 20, false);
        drawScriptImage(label, 4, 22, false);

        for (int i = 0; i <= 11; i++)
            drawScriptText(new StringBuffer().append("").append(playerStats[mvpSlot * 19 + i]).toString(), 4, 23 + i, false);

        sprites[previewPlayer.sheetIndex].drawFrame(graphics,
                previewPlayer.animId, previewPlayer.frameIndex, 139, 137,
                previewPlayer.variant, 0, 0, previewPlayer.palette, previewPlayer.rosterColumn);
        previewPlayer.updateFrame();

        if (currentScreen == 42) drawUnlockBanner();

        if (wasPressed(2105360)) {
            boolean sameScreen = true;
            if (currentScreen == 4) {
                // The visit counter stops at 50. On visits 1, 5, 10, 20 and 30 it also raises
                // saveData[21] and stays on screen 42 instead of leaving. The records are saved
                // either way.
                if (saveData[18] < 50) saveData[18]++;
                if (saveData[18] == 1 || saveData[18] == 5 || saveData[18] == 10 ||
                        saveData[18] == 30 || saveData[18] == 20) {
                    saveData[21]++;
                    rankBannerCode = saveData[21] + 50;
                    sameScreen = false;
                }
                persistSaveData(true);
            }

            if (sameScreen) {
                Effects.stopIfActive();
                if (gameMode == 4)
                    showSeasonPanel(1);
                else
                    setScreen(28, 0);
                // These tables are dropped on leaving. Screens that read them need a new load
                // first.
                rosterRecords = null;
                teamRecords = null;
                teamStats = null;
                playerStats = null;
                releasePreviewPlayer();
            } else {
                Effects.playTrack(2, false);
                setScreen(42, 0);
            }
        }
    }

    private static int pickMvp() {
        for (int i = 0; i < 20; i++) {
            // Rewrites column 2 as a percentage of column 1 and column 13 as a percentage of
            // column 12 for all 20 slots, in place. A second call would scale already-scaled
            // values again.
            adjustStat(i * 19 + 1, i * 19 + 2, false);
            adjustStat(i * 19 + 12, i * 19 + 13, false);
        }

        int bestScore = 0;
        // The side with the higher teamStats total is searched; on a tie the away slots 10-19 are
        // used.
        int startIdx  = (teamStats[0] > teamStats[19]) ? 0 : 10;
        int bestIdx   = startIdx;
        for (int i = startIdx; i < startIdx + 10; i++)
            if (playerStats[i * 19 + 0] > bestScore) {
                bestScore = playerStats[i * 19 + 0];
                bestIdx = i;
            }

        int homeBest = bestIdx;
        bestScore = 0;
        // The runner-up search starts from homeBest's index. If no other slot has a positive
        // column 0, neutralBest ends up equal to homeBest.
        for (int i = startIdx; i < startIdx + 10; i++)
            if (i != homeBest && playerStats[i * 19 + 0] > bestScore) {
                bestScore = playerStats[i * 19 + 0];
                bestIdx = i;
            }

        int neutralBest = bestIdx;
        // A lead of more than 15 wins outright: 40 against 24 returns homeBest, 40 against 25 goes
        // on to the column comparison.
        if (playerStats[homeBest * 19 + 0] > (playerStats[neutralBest * 19 + 0] + 15))
            return homeBest;

        int scoreA = 0;
        int scoreB = 0;

        // Columns 1-6 vote into scoreA and 7-9 into scoreB. Column 10 counts inverted, so the
        // lower value wins there. scoreA decides first, then scoreB, and a full tie falls back to
        // column 0 with ties going to homeBest.
        for (int i = 1; i <= 10; i++) {
            int cmp = 0;
            if (playerStats[homeBest * 19 + i] > playerStats[neutralBest * 19 + i]) cmp = 1;
            else if (playerStats[homeBest * 19 + i] < playerStats[neutralBest * 19 + i]) cmp = -1;

            if (i <= 6) scoreA += cmp;
            else if (i <= 9) scoreB += cmp;
            else scoreB -= cmp;
        }

        if (scoreA > 0) return homeBest;
        if (scoreA < 0) return neutralBest;
        if (scoreB > 0) return homeBest;
        if (scoreB < 0) return neutralBest;
        return (playerStats[homeBest * 19 + 0] >= playerStats[neutralBest * 19 + 0]) ? homeBest : neutralBest;
    }

    private static void adjustStat(int srcIdx, int dstIdx, boolean usesStats) {
        short denominator;
        if (usesStats) {
            if (teamStats[srcIdx] == 0) return;
            denominator = teamStats[srcIdx];
            // Integer percentage, e.g. 3 of 4 gives 75. A zero denominator leaves the target
            // untouched, and results above 32767 wrap when cast to short.
            teamStats[dstIdx] = (short)(teamStats[dstIdx] * 100 / denominator);
        } else {
            if (playerStats[srcIdx] == 0) return;
            denominator = playerStats[srcIdx];
            playerStats[dstIdx] = (short)(playerStats[dstIdx] * 100 / denominator);
        }
    }

    private static void drawLoadingScreen() {
        runSequence(26, true);

        if (loadStep <= 25) {
            drawScriptBox(-1, 26, 5);
            // Progress as a percentage of 25 steps: step 10 shows 40.
            drawScriptBox(loadStep * 100 / 25, 26, 7);
        } else if (frameTime % 8L < 5L) {
            drawScriptText(null, 26, 8, false);
        }

        setClipRect(graphics, 0, 0, 176, 204);
        drawScriptText(stringTable[messageId], 26, 6, false);

        updateLoading();

        if (loadStep > 25) {
            // Holds loadStep at 26 while waiting for the key, so it cannot grow further.
            loadStep = 26;
            if (wasPressed(KEY_CONFIRM)) {
                if (gameMode <= 4)
                    setScreen(9, -1);
                else
                    screenId = 5;

                // Every rowCache entry goes back to -1 before the next screen runs.
                for (int i = 0; i < rowCache.length; i++) rowCache[i] = -1;
                loadStep = 0;
                clearInput();
            }
        }
    }

    private static void updateLoading() {
        frameCounter++;
        // Wraps before the counter reaches 65534, so frameCounter % 4 stays meaningful.
        if (frameCounter >= 65534) frameCounter = 0;

        // Only every fourth frame performs one load step. The other frames just redraw, and
        // nothing loads unless screenId is 4 and canvasHidden is false.
        if (frameCounter % 4 != 0) {
            yieldThread();
        } else if (screenId == 4 && !canvasHidden) {
            if (loadStep == 0) {
                releaseMenuResources();
                int totalCount = teamNames.length;
                int rowA = userTeam * 3;
                int rowB = opponent * 3;
                // Drops every menu label except the three entries of each of the two playing
                // teams. Later code may only index teamNames with userTeam or opponent rows.
                for (int i = 0; i < totalCount; i++)
                    if (i != rowA && i != rowA + 1 && i != rowA + 2 &&
                            i != rowB && i != rowB + 1 && i != rowB + 2)
                        teamNames[i] = null;

                if (gameMode == 8 || gameMode == 16) {
                    sprites[5].frames[2] = null;
                    if (gameMode == 8) sprites[5].frames[1] = null;
                }
            } else if (loadStep == 24) {
                int[] musicList = (gameMode == 16) ? Effects.contestTracks :
                        (gameMode == 8)  ? Effects.trainingTracks  :
                                Effects.matchTracks;
                // loadStep is 24 here, so the loop plays the whole list from index 0. A -1 entry
                // stops sounds instead of starting music.
                for (int i = loadStep - 24; i < musicList.length; i++)
                    prepareTrack(musicList[i]);
            } else if (loadStep == 1) {
                viewTop = 24;
                viewHeight = 180;
                // "+" binds tighter than ">>": this is ceil(viewHeight / 8), and 180 gives 187
                // >> 3 = 23 rows.
                bufferRows = (short) (viewHeight + 8 - 1 >> 3);
                // One tile row more than needed: (23 + 1) << 3 = 192 pixels high.
                bufferHeight = bufferRows + 1 << 3;
                bufferImage = Image.createImage(184, bufferHeight);
                bufferGraphics = bufferImage.getGraphics();
            } else if (loadStep == 2) {
                try {
                    if (gameMode == 32) {
                        courtSet = 2;
                        courtVariant = 0;
                    } else if (gameMode == 4 || gameMode == 2) {
                        // Background set from the team index: index / 10 selects the set, limited
                        // to 0-2, and index % 10 selects the variant. Mode 1 keeps the values from
                        // the previous load.
                        courtSet = ((userTeamHome ? userTeam : opponent) / 10);
                        if (courtSet >= 3) courtSet = 0;
                        courtVariant = (userTeamHome ? userTeam : opponent) % 10;
                    } else if (gameMode != 1) {
                        courtSet = Entity.randomRange(0, 3);
                        courtVariant = Entity.randomRange(0, 10);
                    }
                    DataInputStream fileIn = openResource(stringTable[1 + courtSet * 2]);
                    // At most 6500 bytes of the resource are read into the buffer. Any exception
                    // leaves the image as it was and loading still advances.
                    byte[] buffer = new byte[6500];
                    fileIn.read(buffer, 0, buffer.length);
                    closeQuietly(fileIn);
                    backgroundImage = loadImage(buffer, 0);
                } catch (Exception e) { }
            } else if (loadStep == 3) {
                try {
                    DataInputStream fileIn = openResource(stringTable[2 + courtSet * 2]);
                    byte[] buffer = new byte[6500];
                    fileIn.read(buffer, 0, buffer.length);
                    closeQuietly(fileIn);
                    logoImage = loadImage(buffer, courtVariant);
                    // Depends on step 2 having set backgroundImage. The widths are turned into
                    // 8-pixel tile columns.
                    backgroundCols = backgroundImage.getWidth() / 8;
                    logoCols = logoImage.getWidth() / 8;
                    // Clears the remembered tile bounds to -1.
                    lastTileRight = lastTileX = lastTileBottom = lastTileY = -1;
                } catch (Exception e) { }
            } else if (loadStep == 4) {
                try {
                    tileMap = readChunk(openResource(stringTable[7 + courtSet]), 0);
                    // The chunk starts with big-endian width and height. The copy shifts the pixel
                    // data down over that 4-byte header, leaving the array length unchanged.
                    mapCols = readUShortBE(tileMap, 0);
                    mapRows = readUShortBE(tileMap, 2);
                    System.arraycopy(tileMap, 4, tileMap, 0, tileMap.length - 4);
                } catch (Exception e) { }
            } else if (loadStep >= 5 && loadStep <= 11) {
                loadPlayerSprites(5, loadStep, true);
            } else if (loadStep >= 12 && loadStep <= 20) {
                loadMatchSprites(12, loadStep);
            } else if (loadStep == 21) {
                initMatch();
                if (saveData[46] != seasonLengths[saveData[41]] / 2 || gameMode != 4) {
                    if (saveData[40] == 30) { }
                    loadTeams(userTeam, opponent, false);
                }
                // The roster and stat tables are released here. readStatRecord and
                // readRosterRecord may only run before step 21.
                teamStatData = rosterData = null;
            } else if (loadStep == 22) {
                createPlayers();
                createBallAndGoals();
            } else if (loadStep == 23) {
                startPeriod();
                setupMatchScene();
            }
            yieldThread();
            loadStep++;
        }
    }

    private static void prepareTrack(int action) {
        if (action == -1)
            Effects.resetTracks();
        else
            Effects.loadTrack(action);
    }

    private static void stopSounds() {
        Effects.stopIfActive();
        Effects.stopPlayer();
        Effects.stopPlayer();
    }

    private static byte[] readStatRecord(int row) {
        // Each stat record is 19 bytes at row * 19. A row past the end of teamStatData throws.
        byte[] stats = new byte[19];
        System.arraycopy(teamStatData, row * 19, stats, 0, 19);
        return stats;
    }

    private static byte[] readRosterRecord(int index) {
        // Each roster record is 14 bytes at index * 14.
        byte[] entry = new byte[14];
        System.arraycopy(rosterData, index * 14, entry, 0, 14);
        return entry;
    }

    /**
     * Builds both teams' records for the match; fullStrength false scales the away team's stats by
     * difficulty.
     */
    private static void loadTeams(int homeId, int awayId, boolean fullStrength) {
        teamRecords = new byte[2][32];
        rosterRecords = new byte[2][10][14];
        // Ids outside 0 to 38 leave this side's team and player records all zero.
        if (homeId >= 0 && homeId <= 38) {
            System.arraycopy(readStatRecord(homeId), 0, teamRecords[0], 0, 12);
            for (int slot = 0; slot < 10; slot++) {
                // Outside modes 16 and 8, or with custom teams, a team's players are the ten
                // consecutive ids from team id times 10, so team 3 uses ids 30 to 39.
                int playerId = gameMode == 16 && !seasonContest ? Unit.contestLineup[slot] : gameMode == 8 && !seasonContest ? Unit.trainingLineup[slot] : homeId * 10 + slot;
                rosterRecords[0][slot] = readRosterRecord(playerId);
                // Each player id is stored as a short after the 12 copied team bytes, filling
                // offsets 12 to 31 of the 32-byte record.
                writeShortBE(teamRecords[0], 12 + slot * 2, playerId);
            }
        }
        if (awayId >= 0 && awayId <= 38) {
            System.arraycopy(readStatRecord(awayId), 0, teamRecords[1], 0, 12);
            for (int slot = 0; slot < 10; slot++) {
                int playerId = gameMode == 16 && !seasonContest ? Unit.contestLineup[slot] : gameMode == 8 && !seasonContest ? Unit.trainingLineup[slot] : awayId * 10 + slot;
                rosterRecords[1][slot] = readRosterRecord(playerId);
                writeShortBE(teamRecords[1], 12 + slot * 2, playerId);
            }
            // These overrides sit inside the away branch, so they apply only when the away id is
            // valid, and their returns skip the difficulty scaling.
            if (gameMode == 16) {
                rosterRecords[0][0] = readRosterRecord(contestantId);
                rosterRecords[1][0] = readRosterRecord(rivalContestantId);
                return;
            }
            if (gameMode == 8) {
                rosterRecords[0][0] = readRosterRecord(contestantId);
                return;
            }
            if (!fullStrength) {
                // scale the opponent's skill values by the difficulty percentage
                for (int slot = 0; slot < 10; slot++) {
                    for (int stat = 5; stat <= 12; stat++) {
                        // Integer arithmetic truncates, so a stat of 80 with a scale of 75 becomes
                        // 60.
                        rosterRecords[1][slot][stat] = (byte) (rosterRecords[1][slot][stat] * Unit.difficultyScale[difficulty] / 100);
                    }
                }
            }
        }
    }

    private static void initMatch() {
        cameraX = 144;
        cameraY = 20;
        menuOpen = false;
        autoScroll = true;
        // Rightmost scroll position: map width times 8 minus 176, the width also used to centre
        // the progress bar; a width of 58 gives 288.
        maxCameraX = mapCols * 8 - 176;
        sprites[0].paletteCount = 4;
        sprites[3].paletteCount = 6;
        // startPeriod increments this, so the first period is 0.
        period = -1;
        mvpSlot = -1;
        bgmTrack = 0;
        gaugeLevels = new int[2];
        gaugeFull = new boolean[2];
        teamStats = new short[38];
        playerStats = new short[380];
        if (gameMode == 2 || gameMode == 4 || gameMode == 1) {
            offsetX3 = userTeamHome ? 0 : 5;
            offsetY2 = 24;
        }
        Unit.selectedUnit = -1;
        Unit.controlledUnit = -1;
        hintVisible = false;
        commandQueue = new byte[45];
        pendingSubs = new byte[10];
        userAttackFormation = 0;
        userDefenceFormation = 3;
        userTactics = 33;
        int awayStyle = Entity.randomRange(0, 4);
        cpuAttackFormation = 0;
        cpuDefenceFormation = 3;
        cpuTactics = 34;
        // Styles 0 to 2 pick formation 0 to 2 and tactic 3, 6 or 9; any other style keeps the
        // defaults and sets bit 4 of the settings.
        if (awayStyle < 3) {
            cpuAttackFormation = 0 + awayStyle;
            cpuDefenceFormation = 3 + awayStyle * 3;
        } else {
            cpuTactics |= 4;
        }
        Unit.maxStamina = Unit.staminaLevels[quarterLength];
    }

    private static void startPeriod() {
        shakeFrames = 0;
        pendingCommand = 0;
        callCode = -1;
        selectedItem = -1;
        tickerFrame = -1;
        contestPanelFrame = -1;
        formationIconTimer = -1;
        rankBannerCode = -1;
        bannerCode = -1;
        noiseLevel = 0;
        attackingRight = true;
        eventQueue = new byte[30];
        Unit.actionCounter = 0;
        Unit.passTarget = -1;
        Entity.instanceCounter = -1;
        Unit.shotTaker = -1;
        Unit.comboCount = 0;
        Unit.tackleCount = 0;
        Unit.freeThrowCount = 0;
        Unit.foulPending = false;
        Unit.takingFreeThrows = false;
        Unit.lineupStep = 1;
        animTick = 0;
        // cellOccupant must already hold at least 33 bytes, since the defaults are copied into it
        // rather than replacing it.
        System.arraycopy(emptyOccupants, 0, cellOccupant, 0, 33);
        shotClock = 24;
        clockRunning = false;
        // Period time is counted from the current tick, not from zero.
        lastClockTime = startTime;
        shotClockRunning = false;
        frameDelay = 80;
        Unit.controlsLocked = false;
        // period starts at -1 after initMatch, so the first call makes it 0.
        period++;
        if (period < 4) {
            gameClock = periodLengths[quarterLength];
            if (period == 2) {
                gaugeLevels = new int[2];
                gaugeFull = new boolean[2];
            }
        } else {
            period = 4;
            gameClock = periodLengths[4 + quarterLength];
        }
        // Teams change ends in periods 2 and 3.
        boolean homeOnLeft = differ(userTeamHome, period == 2 || period == 3);
        for (int index = 0; index < 10; index++) {
            if (period < 4) {
                players[index].attacksRight = index < 5 ? homeOnLeft : !homeOnLeft;
            } else {
                // In period 4 the sides depend only on whether the user is home, not on
                // homeOnLeft.
                players[index].attacksRight = index < 5 ? userTeamHome : !userTeamHome;
            }
            players[index].variant = players[index].attacksRight ? 0 : 1;
            players[index].setAnim(0, players[index].variant);
            // Stamina recovers by a tenth of the maximum each period and is capped; with a maximum
            // of 1000 it rises by 100.
            players[index].stamina += Unit.maxStamina / 10;
            if (players[index].stamina > Unit.maxStamina) {
                players[index].stamina = Unit.maxStamina;
            }
            players[index].morale = 100;
            // Indices 0 to 4 are home and 5 to 9 away; only the first five of the ten loaded
            // records per team are used here.
            players[index].setAttributes(rosterRecords[index / 5][index % 5]);
            players[index].timeout = 7000L;
            players[index].markTarget = -1;
        }
        recording = false;
        replayStart = 0;
        replayEnd = replayStart;
        replayMark = 0;
        replaying = false;
        replayCursor = 0;
        locked = false;
        pauseAllowed = true;
    }

    private static void createPlayers() {
        // Starts as the identity order 0 to 19.
        slotOrder = new byte[20];
        for (int index = 0; index < 20; index++) {
            slotOrder[index] = (byte) index;
        }
        players = new Unit[10];
        for (int index = 0; index < 10; index++) {
            players[index] = new Unit(0, 0);
            int position;
            if (index < 5) {
                players[index].palette = 0;
                players[index].controlBits = 4;
                players[index].firstTeam = true;
                position = index;
            } else {
                players[index].palette = 1;
                players[index].controlBits = 262144;
                players[index].firstTeam = false;
                position = index - 5;
            }
            players[index].channel = index;
            players[index].turnRate = 128;
            players[index].bounds = new int[]{-2560, -1536, 2560, 1536};
            players[index].stamina = Unit.maxStamina;
            players[index].rosterColumn = position;
            players[index].slot = position;
            players[index].setAttributes(rosterRecords[index / 5][position]);
            players[index].homePosition = position;
            players[index].sheetIndex = 0;
            players[index].palette += players[index].paletteBase;
            players[index].hitOffsets = new int[]{-25, 25};
        }
        units = new Unit[20];
        for (int index = 0; index < 20; index++) {
            units[index] = new Unit(0, 0);
            int offset;
            if (index < 10) {
                units[index].palette = 0;
                units[index].controlBits = 4;
                units[index].firstTeam = true;
                offset = 0;
                units[index].slot = index;
                // The first five squad entries of each side share ids 0 to 9 with players; the
                // rest all get 100 (home) or 200 (away).
                units[index].channel = index < 5 ? index : 100;
            } else {
                units[index].palette = 1;
                units[index].controlBits = 262144;
                units[index].firstTeam = false;
                offset = 10;
                units[index].slot = index - 10;
                units[index].channel = index < 15 ? index - 5 : 200;
            }
            units[index].turnRate = 128;
            units[index].stamina = Unit.maxStamina;
            units[index].morale = 100;
            units[index].rosterColumn = index - offset;
            // Unlike players, the squad uses all ten loaded records per team.
            units[index].setAttributes(rosterRecords[index / 10][index - offset]);
            units[index].sheetIndex = 0;
            units[index].palette += units[index].paletteBase;
            mapHeadFrames(units[index].firstTeam, units[index].sheetIndex, units[index].slot, units[index].skinIndex, units[index].paletteBase);
        }
        releaseSprite(1);
        sprites[0].buildFrames();
    }

    private static void createBallAndGoals() {
        board = new Board(2, 0);
        // The ball starts at 232 << 8, the same point used for the badge and as the centre line
        // for player start positions.
        board.posX = Unit.CENTRE_X;
        board.posY = 39296;
        board.stateFlags = 0;
        board.speed = 0;
        // -1 means no player owns or last touched the ball.
        board.holderIndex = board.lastHolderIndex = -1;
        board.channel = 12;
        board.bounds = new int[]{-768, -768, 768, 768};
        hoops = new Entity[2];
        hoops[0] = new Entity(3, 0);
        hoops[0].posX = 7936;
        hoops[0].posY = 38912;
        hoops[0].offsetY = 19456;
        hoops[0].variant = 1;
        hoops[0].channel = 10;
        hoops[0].hitOffsets = new int[]{-47, 47};
        hoops[1] = new Entity(3, 0);
        hoops[1].posX = 111104;
        hoops[1].posY = 38912;
        hoops[1].offsetY = 19456;
        hoops[1].variant = 0;
        hoops[1].channel = 11;
        hoops[1].hitOffsets = new int[]{-47, 47};
        // Custom teams in modes 8 and 16 always show badge 30.
        int badgeTeam = seasonContest && (gameMode == 8 || gameMode == 16) ? 30 : userTeamHome ? userTeam : opponent;
        courtBadge = new Entity(8, badgeTeam);
        courtBadge.posX = Unit.CENTRE_X;
        courtBadge.posY = 39296;
        // Half the badge frame width plus one, so a 40-wide frame gives a range of -21 to 21.
        int halfWidth = (sprites[8].frameWidth(badgeTeam) >> 1) + 1;
        courtBadge.hitOffsets = new int[]{-halfWidth, halfWidth};
    }

    /**
     * Performs one step of a ten-step load, 0 to 9, and repaints so progress shows between steps.
     */
    private static void performLoadingStep(boolean releaseData, boolean loadGraphics) {
        switch (loadStep) {
            case 0:
                Unit.controlsLocked = false;
                Effects.stopIfActive();
                Effects.releaseTracks();
                // Sounds are stopped and freed before the collection so their memory can be
                // reclaimed in this step.
                collectGarbage();
                if (sprites[5] != null) {
                    sprites[5].release();
                    sprites[5] = null;
                }
                if (teamNames != null) {
                    teamNames = null;
                }
                break;
            case 1:
                if (releaseData) {
                    releaseSprite(0);
                    rosterRecords = null;
                    teamRecords = null;
                    teamStats = null;
                    playerStats = null;
                }
                break;
            case 2:
                if (loadGraphics) {
                    releaseSprite(11);
                }
                releaseSprite(2);
                releaseSprite(3);
                releaseSprite(4);
                releaseSprite(16);
                releaseSprite(6);
                releaseSprite(8);
                releaseSprite(13);
                break;
            // All match objects are dropped here, so nothing may use them until the match is set
            // up again.
            case 3:
                bufferImage = null;
                bufferGraphics = null;
                backgroundImage = null;
                logoImage = null;
                players = null;
                units = null;
                referee = null;
                board = null;
                hoops = null;
                courtBadge = null;
                items = null;
                slotOrder = null;
                pendingSubs = null;
                zoneCounts = null;
                cellRowCounts = null;
                eventQueue = null;
                commandQueue = null;
                gaugeLevels = null;
                gaugeFull = null;
                tileMap = null;
                releaseSprites(true);
                break;
            case 4:
                if (loadGraphics) {
                    sprites[15] = new SpriteSheet(readChunk(openResource(stringTable[47]), 0));
                    sprites[15].buildFrames(0, 0, -1, -1, true);
                    sprites[11] = new SpriteSheet(readChunk(openResource(stringTable[48]), 0));
                    sprites[11].buildFrames(0, 0, -1, -1, true);
                }
                break;
            case 5:
                // The fonts are loaded only once and kept across later loads.
                if (rosterData == null) {
                    rosterData = readChunk(openResource(stringTable[11]), 0);
                }
                break;
            case 6:
                if (loadGraphics) {
                    for (int index = 0; index < preloadTrackCount; index++) {
                        prepareTrack(Effects.bootTracks[index]);
                    }
                }
                break;
            case 7:
                teamNames = loadStrings(stringTable[51], 2);
                break;
            case 8:
                if (teamStatData == null) {
                    teamStatData = readChunk(openResource(stringTable[10]), 0);
                }
                break;
            case 9:
                sprites[5] = new SpriteSheet(readChunk(openResource(stringTable[40]), 0));
                sprites[5].load(stringTable[40], 3);
                sprites[5].buildFrames();
                break;
            default:
                break;
        }
        yieldThread();
    }

    private static void releaseMenuResources() {
        // keep only the frames of the teams taking part
        for (int index = 0; index < sprites[11].frames.length; index++) {
            // Frame images are indexed by team id; in mode 32 the two duel teams are kept,
            // otherwise home and away.
            if (gameMode == 32 ? index != savedUserTeam && index != savedOpponent : index != userTeam && index != opponent) {
                sprites[11].frames[index] = null;
            }
        }
        releaseSprite(15);
        if (activeSprite != null) {
            activeSprite.release();
            activeSprite = null;
        }
        if (extraStrings != null) {
            extraStrings = null;
        }
        collectGarbage();
    }

    /**
     * Advances loading by one step every sixth frame and switches to the requested state or menu
     * after the last step.
     */
    private static void advanceState() {
        frameCounter++;
        // The counter wraps before 65534; the reset to 0 also triggers a step, since 0 is a
        // multiple of 6.
        if (frameCounter >= 65534) {
            frameCounter = 0;
        }
        // one loading step every sixth frame
        if (frameCounter % 6 != 0) {
            yieldThread();
            return;
        }
        runSequence(26, true);
        if (loadStep <= 9) {
            // A negative step draws as 0% and performs nothing until it counts up to 0.
            int step = loadStep >= 0 ? loadStep : 0;
            drawScriptBox(-1, 26, 5);
            // Step 9 is the last, so the bar reads step * 100 / 9 percent; step 3 shows 33.
            drawScriptBox(step * 100 / 9, 26, 7);
        }
        performLoadingStep(releaseDataOnLoad, loadGraphicsOnLoad);
        // Step 9 has just run, so loading is finished: loadingTarget wins over menuAfterLoad, and both
        // flags and targets are reset so the next load starts clean.
        if (loadStep >= 9) {
            if (loadingTarget >= 0) {
                screenId = loadingTarget;
            } else if (menuAfterLoad >= 0) {
                setScreen(menuAfterLoad, 0);
            }
            releaseDataOnLoad = false;
            loadGraphicsOnLoad = false;
            menuAfterLoad = -1;
            loadingTarget = -1;
            loadStep = 0;
        } else {
            loadStep++;
        }
    }

    /**
     * Places units, ball and camera for the current game mode before play starts.
     */
    private static void setupMatchScene() {
        gaugeActive = false;
        pauseAllowed = true;
        if (gameMode <= 4) {
            gaugeActive = true;
            if (walkOutIntro) {
                referee = new Unit(0, 0);
                referee.posX = tunnelPositions[0];
                referee.posY = tunnelPositions[1];
                referee.speed = 1536;
                for (int index = 0; index < 10; index++) {
                    players[index].setState(35);
                    int mirrored = userTeamHome ? index : index < 5 ? index + 5 : index - 5;
                    players[index].targetX = tunnelPositions[mirrored << 1];
                    players[index].targetY = tunnelPositions[(mirrored << 1) + 1];
                    players[index].posX = userTeamHome && index < 5 || !userTeamHome && index > 5 ? Unit.CENTRE_X - (Entity.randomRange(30, 150) << 8) : Unit.CENTRE_X + (Entity.randomRange(30, 150) << 8);
                    players[index].posY = 55296 + (index % 5 * 60 << 8);
                }
                lastAction = -1;
                requestCommand(4);
                chargeLevel = 0;
                // Positions are in 1/256 units, as the << 8 conversions show, so -25600 keeps the
                // ball 100 units left of the pitch until kick-off.
                board.posX = -25600;
                board.stateFlags = 0;
                cameraX = 56;
            } else {
                referee = null;
                cameraX = 144;
                for (int index = 0; index < 10; index++) {
                    players[index].setAnim(0, players[index].variant);
                    players[index].setState(36);
                    // When the user is away, the two halves of the index swap, so the user's team
                    // always reads the first five pairs of the table; index 2 reads pair 7.
                    int mirrored = userTeamHome ? index : index < 5 ? index + 5 : index - 5;
                    players[index].targetX = positionTable[mirrored << 1];
                    players[index].targetY = positionTable[(mirrored << 1) + 1];
                    players[index].posX = userTeamHome && index < 5 || !userTeamHome && index > 5 ? Unit.CENTRE_X - (Entity.randomRange(30, 150) << 8) : Unit.CENTRE_X + (Entity.randomRange(30, 150) << 8);
                    // Precedence makes this ((index % 5) * 60) << 8, so index 7 starts 120 << 8
                    // below 55296.
                    players[index].posY = 55296 + (index % 5 * 60 << 8);
                    players[index].subState = 301;
                }
                board.posX = -25600;
            }
        } else {
            if (gameMode == 64) {
                gaugeActive = true;
                gaugeLevels = new int[2];
                gaugeFull = new boolean[2];
                applyAction(0, 10);
                return;
            }
            if (gameMode == 8) {
                requestCommand(5);
                applyAction(0, 0);
                for (int index = 0; index < 10; index++) {
                    players[index].setState(-1);
                    // Players not used in this mode are parked far off the pitch rather than
                    // removed, so loops over all ten stay valid.
                    players[index].posX = -128000;
                    players[index].posY = -128000;
                }
                players[0].controlBits = 2;
                players[0].setState(32);
                players[0].subState = 0;
                players[0].posX = shootingSpots[0];
                players[0].posY = shootingSpots[1];
                players[0].hasBall = true;
                players[0].setAnim(0, players[0].variant);
                board.stateFlags = 1;
                board.holderIndex = board.lastHolderIndex = 0;
                items = new Entity[5];
                for (int index = 0; index < 5; index++) {
                    items[index] = new Entity(2, 6);
                    items[index].posX = trainingSpots[index << 1];
                    items[index].posY = trainingSpots[(index << 1) + 1];
                    items[index].hitOffsets = new int[]{-20, 20};
                }
                items[0].variant = 1;
                items[1].variant = 1;
                items[2].variant = 1;
                updateCamera(true);
                Unit.attemptsLeft = 25;
                Unit.attemptIndex = 0;
                // The training time is shorter from level 4 on.
                gameClock = levelIndex >= 4 ? 110000L : 120000L;
            } else {
                if (gameMode == 16) {
                    requestCommand(5);
                    applyAction(0, 0);
                    Unit.attemptIndex = 0;
                    Unit.attemptsScored = 0;
                    Unit.attemptResults = new byte[16];
                    Unit.contestScores = new int[12];
                    Unit.shotCount = 0;
                    for (int index = 0; index < 10; index++) {
                        players[index].setState(-1);
                        players[index].posX = -128000;
                        players[index].posY = -128000;
                    }
                    players[0].controlBits = 2;
                    players[0].setState(33);
                    players[0].role = 1;
                    players[5].setState(33);
                    players[5].attacksRight = true;
                    players[5].variant = 0;
                    players[5].role = 1;
                    board.stateFlags = 1;
                    int taker;
                    // With tutorialStep 0 the player at index 5 takes the shot; otherwise player 0
                    // does.
                    if (tutorialStep == 0) {
                        taker = 5;
                        players[0].subState = 113;
                        players[5].subState = 0;
                    } else {
                        taker = 0;
                        players[5].subState = 113;
                        players[0].subState = 114;
                    }
                    // attemptIndex was reset to 0 above, so the first shot always uses the first
                    // pair of contestSpots.
                    players[taker].posX = contestSpots[Unit.attemptIndex << 1];
                    players[taker].posY = contestSpots[(Unit.attemptIndex << 1) + 1];
                    players[taker].hasBall = true;
                    players[taker].setAnim(1, players[taker].variant);
                    board.holderIndex = board.lastHolderIndex = taker;
                    items = new Entity[1];
                    items[0] = new Entity(13, Entity.randomRange(0, 2) == 0 ? 17 : 18);
                    items[0].posX = 96000;
                    // The subtraction binds tighter than the shift, giving (boardOrder[0] - 10)
                    // << 8.
                    items[0].posY = boardOrder[0] - 10 << 8;
                    items[0].hitOffsets = new int[]{-20, 20};
                    Unit.attemptsLeft = 5;
                    Unit.attemptDone = false;
                    difficulty = 0;
                    updateCamera(true);
                    // This return, like the one for mode 64, skips the tutorialStep reset at the
                    // end, so the contest keeps the step set before the scene.
                    return;
                }
                if (gameMode != 32) {
                    return;
                }
                for (int index = 0; index < 10; index++) {
                    players[index].setState(-1);
                    players[index].posX = -128000;
                    players[index].posY = -128000;
                }
                players[0].controlBits = 2;
                players[0].setState(28);
                players[5].setState(28);
                // Only the first two players of each side are placed; players 1 and 6 stay idle at
                // their formation spots.
                board.posX = Unit.CENTRE_X;
                board.stateFlags = 16384;
                players[0].posX = positionTable[0];
                players[0].posY = positionTable[1];
                players[5].posX = positionTable[10];
                players[5].posY = positionTable[11];
                players[1].posX = positionTable[2];
                players[1].posY = positionTable[3];
                players[6].posX = positionTable[12];
                players[6].posY = positionTable[13];
            }
        }
        tutorialStep = 0;
    }

    private static void drawGradient(Graphics g, int x, int y, int width, int height, int topColor, int bottomColor) {
        // Colours are 0xRRGGBB; red is taken without a mask, so bits above 23 must be clear.
        int startRed = topColor >> 16;
        int startGreen = topColor >> 8 & 0xff;
        int startBlue = topColor & 0xff;
        int endRed = bottomColor >> 16;
        int endGreen = bottomColor >> 8 & 0xff;
        int endBlue = bottomColor & 0xff;
        int deltaRed = endRed - startRed;
        int deltaGreen = endGreen - startGreen;
        int deltaBlue = endBlue - startBlue;
        int red = startRed;
        int green = startGreen;
        int blue = startBlue;
        int halfHeight = height >> 1;
        int halfWidth = width >> 1;
        // bands of 6 pixels, the last one in the end colour
        for (int row = y; row < y + halfHeight; row += 6) {
            int offset;
            if (row >= halfHeight - 6) {
                red = endRed;
                green = endGreen;
                blue = endBlue;
                offset = 0;
            } else {
                offset = row;
            }
            g.setColor(red + deltaRed * offset / halfHeight, green + deltaGreen * offset / halfHeight, blue + deltaBlue * offset / halfHeight);
            g.fillRect(x, row, x + halfWidth, 6);
        }
    }

    private static void drawProgressBar(int y, int width, int value, int max) {
        // Values above max are clamped so the fill never overruns the frame.
        if (value > max) {
            value = max;
        }
        // Centres the bar across 176 pixels.
        int left = (176 - width) / 2;
        drawPanel(-1, 16777215, left, y, width + 1, 7);
        // max must not be zero; the fill is (width - 4) * value / max + 1, so width 100 at half
        // gives 49.
        drawPanel(16711680, -1, left + 1 + 1, y + 1 + 1, (width - 2 - 2) * value / max + 1, 3);
    }

    private static void openPortal() {
        initPortal();
        portalBarMax = 1;
    }

    // flags: 1 rejects empty, 2 rejects "DEL", 4 rejects "NO" and "0"
    private static boolean isValueEnabled(String value, int flags) {
        // A null value counts as enabled unless flag 1 is set.
        if (value == null) {
            if ((flags & 1) == 0) {
                return true;
            }
            return false;
        }
        String trimmed = value.trim();
        // Comparisons are on the trimmed value and ignore case.
        if ((flags & 1) != 0 && trimmed.length() == 0 || (flags & 2) != 0 && trimmed.toUpperCase().compareTo("DEL") == 0
                || (flags & 4) != 0 && (trimmed.toUpperCase().compareTo("NO") == 0 || trimmed.toUpperCase().compareTo("0") == 0)) {
            return false;
        }
        return true;
    }

    // Looks up "key=value;" in params and puts the value in place of "XXXX" in the template
    private static String formatParameter(String params, String key, String template) {
        String result = "";
        try {
            if (template != null && params != null && key != null) {
                int keyIndex = params.indexOf(key + "=");
                String trimmedTemplate = template.trim();
                if (keyIndex >= 0 && trimmedTemplate.length() > 0) {
                    int valueStart = keyIndex + (key.length() + 1);
                    int valueEnd;
                    // The value runs to the next ';' or to the end of params.
                    if ((valueEnd = params.indexOf(";", valueStart)) < 0) {
                        valueEnd = params.length();
                    }
                    // An empty value, "0" or "NO" gives an empty result.
                    if ((result = params.substring(valueStart, valueEnd).trim()).length() != 0 && result.compareTo("0") != 0
                            && result.toUpperCase().compareTo("NO") != 0) {
                        // "DEL" is returned as found, without the template.
                        if (result.toUpperCase().compareTo("DEL") != 0) {
                            int placeholder = trimmedTemplate.indexOf("XXXX");
                            // With params "a=5;b=7", key "b" and template "Size XXXX" the result
                            // is "Size 7"; a template without "XXXX" throws here and yields "".
                            result = trimmedTemplate.substring(0, placeholder) + result
                                    + trimmedTemplate.substring(placeholder + "XXXX".length());
                        }
                    } else {
                        result = "";
                    }
                }
            }
        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    /**
     * Stores one menu slot's URL. When useUrlTemplate is set it is parsed out of the combined
     * property prop; otherwise it comes from a per-item "URL-" or "URL-DEMO-" property named by
     * suffix.
     */
    private static void loadItemUrl(int slot, String suffix, int flagBit, String prop, String fallback) {
        try {
            // The prefix test compares references, so only the "IGP-DEMOS" literal passed from
            // loadConfig selects the demo prefix.
            itemUrls[slot] = useUrlTemplate
                    ? formatParameter(midlet.getAppProperty(prop), suffix, fallback)
                    : midlet
                    .getAppProperty(new StringBuffer().append(prop == "IGP-DEMOS" ? "URL-DEMO-" : "URL-").append(suffix).toString());
            // Only values that pass isValueEnabled get the slot listed. Listing order is the order
            // the cursor visits.
            if (isValueEnabled(itemUrls[slot], flagBit)) {
                itemIndices[itemCount++] = slot;
                // "NO" or "0" still lists the item but blanks its URL, so selectPortalItem leaves
                // hasAction false for it.
                if (itemUrls[slot].toUpperCase().compareTo("NO") == 0
                        || itemUrls[slot].toUpperCase().compareTo("0") == 0) {
                    itemUrls[slot] = "";
                }
            }
        } catch (Exception ex) { }
    }

    /**
     * Fills one list category. categoryUrls and valueIndices are packed by found, but stringIndices is
     * indexed by key position k. If key 1 fails, categoryUrls[c][1] holds key 2's value,
     * valueIndices[c][1] = 2 and stringIndices[c][2] = base + 2. keys.length must not exceed
     * count.
     */
    private static void loadCategory(int category, String[] keys, int slotValue, int count, int base, String prop) {
        // The arrays are allocated before the flag return, so they exist even when the category
        // stays empty.
        categoryUrls[category] = new String[count];
        valueIndices[category] = new int[count];
        stringIndices[category] = new int[count];
        int found = 0;

        if (orangeMode) {
            return;
        }

        String ctx = "";

        if (useUrlTemplate) {
            try {
                prop = midlet.getAppProperty(prop);
                if (category != 2) {
                    ctx = urlTemplate;
                } else if (operatorUrl.length() > 0) {
                    ctx = new StringBuffer().append(operatorUrl).append("&ctg=XXXX").toString();
                }
            } catch (Exception ex) { }
        }

        for (int k = 0; k < keys.length; k++) {
            try {
                String value = "";

                // The last key of categories 0 and 1 reads the category-wide property. In combined
                // mode it is read only when operatorUrl is non-empty; otherwise it stays "".
                if (category != 2 && k == count - 1) {
                    if (useUrlTemplate) {
                        if (operatorUrl.length() > 0) {
                            value = formatParameter(midlet.getAppProperty("IGP-CATEGORIES"), keys[k],
                                    new StringBuffer().append(operatorUrl).append("&ctg=XXXX").toString());
                        }
                    } else {
                        value = midlet.getAppProperty(categoryUrlKeys[category]);
                    }
                } else {
					if (useUrlTemplate) {
						// GLDT falls back to urlTemplate. OPERATOR takes operatorUrl as is.
						value = keys[k].compareTo("GLDT") == 0 ? formatParameter(prop, keys[k], urlTemplate)
								: keys[k].compareTo("OPERATOR") == 0 ? operatorUrl
								: formatParameter(prop, keys[k], ctx);
					} else {
						value = midlet
								.getAppProperty(new StringBuffer().append(categoryUrlKeys[category]).append("-").append(keys[k]).toString());
					}
				}

                // The operator row and the GOTW/GLDT rows exclude each other: operatorText present
                // hides GOTW and GLDT, absent hides OPER.
                if ((keys[k].compareTo("GOTW") == 0 || keys[k].compareTo("GLDT") == 0) && operatorText != null
                        || keys[k].compareTo("OPER") == 0 && operatorText == null) {
                    value = null;
                }

                if (isValueEnabled(value, 7)) {
                    categoryUrls[category][found] = value;
                    valueIndices[category][found++] = k;
                    stringIndices[category][k] = base + k;
                }
            } catch (Exception ex) { }
        }

        // The category becomes a menu slot only if at least one row survived. Otherwise rowCounts
        // stays 0.
        if (found > 0) {
            itemIndices[itemCount++] = slotValue;
            rowCounts[category] = found;
        }
    }

    /**
     * Builds the menu. Slots 0-2 are promos, 3 the operator promo, 4 the demo, 5-7 the list
     * categories and 8 the flag-only entry. itemIndices holds at most one entry per slot, hence 9.
     */
    private static void loadConfig() {
        String[] promoKeys = {extraStrings[32], extraStrings[33], extraStrings[34]};
        String[] demoKeys = {extraStrings[43]};
        itemCount = 0;
        itemIndices = new int[9];
        itemUrls = new String[9];
        String[][] categoryKeys = {{extraStrings[35], extraStrings[36], extraStrings[37], extraStrings[38], "WN"}, {extraStrings[39], extraStrings[40], extraStrings[41], extraStrings[42], "BS"},
                {"GOTW", "GLDT", "SPORTS", "OPERATOR", "OPER"}};
        categoryUrls = new String[3][];
        valueIndices = new int[3][];
        stringIndices = new int[3][];
        rowCounts = new int[3];

        try {
            // A missing or non-numeric property leaves flag false.
            orangeMode = Integer.parseInt(midlet.getAppProperty("URL-ORANGE")) == 1;
        } catch (Exception ex) {
        }

        try {
            // useUrlTemplate becomes true only if this property exists, because trim on a null throws
            // first. It must be set before any loadItemUrl or loadCategory call, since it picks
            // their lookup mode.
            urlTemplate = midlet.getAppProperty("URL-TEMPLATE-GAME").trim();
            useUrlTemplate = true;
        } catch (Exception ex) {
        }

        for (int i = 0; i < 3; i++) {
            loadItemUrl(i, promoKeys[i], 2, "IGP-PROMOS", urlTemplate);
        }

        String opUrl = null;
        try {
            if (isValueEnabled(opUrl = midlet.getAppProperty("URL-OPERATOR"), 7)) {
                operatorUrl = opUrl;
            }
            // A missing URL-PT throws here and ends the block, so operatorText is not read either.
            String pt = midlet.getAppProperty("URL-PT");
            promoText = "";
            int n = pt.length();

            // Escaped "\n" sequences and real newlines become '^' line breaks
            for (int i = 0; i < n; i++) {
                char c = pt.charAt(i);

                // An escaped \n is two characters and is skipped as a pair: "A\nB" becomes "A^B".
                // A real newline in the last position is copied unchanged because of the i < n - 1
                // guard.
                if (i < n - 1 && (c == '\\'
                        && (pt.charAt(i + 1) == 'n' || pt.charAt(i + 1) == 'N') || c == '\n')) {
                    promoText = new StringBuffer().append(promoText).append("^").toString();

                    if (c != '\n') {
                        i++;
                    }
                } else {
                    promoText = new StringBuffer().append(promoText).append(c).toString();
                }
            }
            promoText = promoText.toUpperCase();

            if (!isValueEnabled(promoText, 7)) {
                promoText = null;
            }

            if (operatorUrl.length() > 0) {
                // Reads the OPER entry of category 2 the same way loadCategory will.
                String ctx = useUrlTemplate
                        ? formatParameter(midlet.getAppProperty("IGP-CATEGORIES"), categoryKeys[2][4],
                        new StringBuffer().append(operatorUrl).append("&ctg=XXXX").toString())
                        : midlet
                        .getAppProperty(new StringBuffer().append(categoryUrlKeys[2]).append("-").append(categoryKeys[2][4]).toString());
                operatorText = midlet.getAppProperty("URL-OPTXT");

                // operatorText survives only when both the OPER entry and URL-OPTXT are enabled.
                // It must be settled before loadCategory, which uses it to choose between the
                // operator row and GOTW/GLDT.
                if (!isValueEnabled(ctx, 7) || !isValueEnabled(operatorText, 7)) {
                    operatorText = null;
                }
            }
        } catch (Exception ex) {
        }

        if (!orangeMode && isValueEnabled(operatorUrl, 7)) {
            loadItemUrl(3, "PROMO", 7, "IGP-CATEGORIES", new StringBuffer().append(operatorUrl).append("&ctg=XXXX").toString());
        }

        for (int i = 0; i < 1; i++) {
            loadItemUrl(4 + i, demoKeys[i], 7, "IGP-DEMOS", urlTemplate);
        }
        // Bases 11, 16 and 21 make each category's labels consecutive extraStrings entries: 11-15,
        // 16-20, 21-25.
        loadCategory(0, categoryKeys[0], 5, 5, 11, "IGP-WN");
        loadCategory(1, categoryKeys[1], 6, 5, 16, "IGP-BS");
        loadCategory(2, categoryKeys[2], 7, 5, 21, "IGP-CATEGORIES");

        if (orangeMode) {
            try {
                itemUrls[8] = operatorUrl;
                // Slot 8 tests the raw URL-OPERATOR value with bit 2, not the filtered
                // operatorUrl.
                if (isValueEnabled(opUrl, 2)) {
                    itemIndices[itemCount++] = 8;
                }
            } catch (Exception ex) {
            }
        }
        // With nothing listed, updatePortal finishes at once and paintPortal draws nothing.
        hasPortalItems = itemCount > 0;
    }

    private static void initPortal() {
        activeSprite = new SpriteSheet(readChunk(openResource("/IGP.bin"), 0));
        activeSprite.buildFrames(0, 0, -1, -1, true);

        if (extraStrings == null) {
            extraStrings = loadStrings("/IGP0.bin", 1);
        }
        screenId = 31;
        phaseTimer = 0;
        phase = 0;
        itemCursor = 0;
        // loadConfig must have run, since the first listed slot becomes the current item.
        currentItem = itemIndices[0];
        scrollStart = 0;
        selectedRow = 0;

        if (backBuffer != null || backGraphics != null) {
            backBuffer = null;
            backGraphics = null;
        }
        // A quarter-screen buffer. paintPortal tiles it across the 176x204 screen, mirroring the
        // lower half.
        backBuffer = Image.createImage(88, 102);
        backGraphics = backBuffer.getGraphics();
    }

    /**
     * Returns true once the portal is finished or has nothing to show; false keeps it running.
     */
    private static boolean updatePortal() {
        if (!hasPortalItems) {
            return true;
        }

        switch (phase) {
            case 0:
                // Phase 0 spans two ticks. The first selects the item and the second loads its
                // backdrop, so the loading screen is shown in between.
                if (phaseTimer++ == 0) {
                    selectPortalItem();
                } else {
                    try {
                        // Slots 0-2 use /SP<n>.png and slot 4 uses /DEMO.png. Other slots have no
                        // backdrop.
                        if (currentItem < 3) {
                            backdrop = Image.createImage(new StringBuffer().append("/SP").append(currentItem).append(".png").toString());
                        }
                        if (currentItem == 4) {
                            backdrop = Image.createImage("/DEMO.png");
                        }
                    } catch (Exception ex) {
                    }
                    phase = 1;
                    phaseTimer = 0;
                }
                break;

            case 1:
                if (wasPressed(KEY_SOFT_LEFT)) {
                    phase = 3;
                    break;
                }

                if (wasPressed(Unit.KEY_LEFT)) {
                    if (itemCount <= 1) {
                        break;
                    }
                    // Wraps around: with 3 items, moving back from cursor 0 lands on 2.
                    if (itemCursor-- == 0) {
                        itemCursor = itemCount - 1;
                    }
                    scrollStart = 0;
                    selectedRow = 0;
                    selectPortalItem();

                    // Items with a backdrop go back through phase 0 so the new image is loaded.
                    if (currentItem < 3 || currentItem == 4) {
                        phase = 0;
                        backdrop = null;
                        collectGarbage();
                    }
                } else if (wasPressed(Unit.KEY_RIGHT)) {
                    if (itemCount <= 1) {
                        break;
                    }
                    if (itemCursor++ == itemCount - 1) {
                        itemCursor = 0;
                    }
                    scrollStart = 0;
                    selectedRow = 0;
                    selectPortalItem();

                    if (currentItem < 3 || currentItem == 4) {
                        phase = 0;
                        backdrop = null;
                        collectGarbage();
                    }
                } else if (wasPressed(Unit.KEY_DOWN)) {
                    if (isList && selectedRow < rowCount - 1) {
                        selectedRow++;

                        // Keeps the selection inside the visible window. With 3 visible rows,
                        // moving to row 3 shifts scrollStart from 0 to 1.
                        if (selectedRow - scrollStart >= visibleRows) {
                            scrollStart++;
                        }
                    }
                } else if (wasPressed(Unit.KEY_UP)) {
                    if (isList && selectedRow > 0) {
                        selectedRow--;

                        if (selectedRow - scrollStart < 0) {
                            scrollStart--;
                        }
                    }
                } else if (wasPressed(2105360)) {
					String text = itemUrls[currentItem];

					if (isList) {
						// Rows are packed, so selectedRow indexes categoryUrls directly.
						text = categoryUrls[currentCategory][selectedRow];
					}

                    if (text != null && text.length() > 0) {
                        exitUrl = text;
                        paused = true;
                    }
                }
                break;

            // Releases everything the portal allocated before leaving.
            case 3:
                backdrop = null;

                if (backBuffer != null || backGraphics != null) {
                    backBuffer = null;
                    backGraphics = null;
                }

                if (activeSprite != null) {
                    activeSprite.release();
                    activeSprite = null;
                }

                if (extraStrings != null) {
                    extraStrings = null;
                }
                setScreen(28, 0);
                collectGarbage();
                return true;
        }
        return false;
    }

    /**
     * Derives all per-item display state from the slot under the cursor.
     */
    private static void selectPortalItem() {
        currentItem = itemIndices[itemCursor];
        cornerIcons = 0;
        titleIndex = 0 + currentItem;
        selectedRow = 0;
        rowCount = 0;
        scrollStart = 0;
        isList = false;
        hasAction = itemUrls[currentItem] != null && itemUrls[currentItem].length() > 0
				    && itemUrls[currentItem].compareTo("DEL") != 0;
        // Used as the fill of the blinking action panel in drawHighlight.
        actionPanelColor = 0xff0000;

        if (currentItem == 5) {
            currentCategory = 0;
            isList = true;
        }

        if (currentItem == 6) {
            currentCategory = 1;
            isList = true;
        }

        if (currentItem == 7) {
            currentCategory = 2;
            isList = true;
            // Category 2 always offers an action, even without a URL.
            hasAction = true;
        }

        if (isList) {
            rowCount = rowCounts[currentCategory];
        }

        if (hasAction || isList) {
            // Bit 0 shows the bottom-right corner icon; bit 1, always set, shows the bottom-left
            // one.
            cornerIcons |= 0x1;
        }
        cornerIcons |= 0x2;
        headerIndex = 9;
        // True for slots 0-2 and 4, the backdrop-image items.
        hasBackdrop = currentItem < 3 || currentItem >= 4 && currentItem < 5;

        if (hasBackdrop) {
            headerIndex = 10;
        }

        if (currentItem == 8) {
            actionPanelY = 204 - panelHeight - 75;
        }
        int colorA = 201756;
        int colorB = 35031;

        if (hasBackdrop && currentItem >= 4) {
            colorA = 16756742;
            colorB = 16052737;
        }

        if (currentItem == 3) {
            colorA = 16756742;
            colorB = 16052737;
        }

        if (currentItem == 8) {
            colorA = 0;
            colorB = 0;
        }
        drawGradient(backGraphics, 0, 0, 176, 204, colorA, colorB);
    }

    /**
     * Positions the action panel around the header text. The first layoutText call only supplies
     * textWidth and textHeight for the sizing below.
     */
    private static void layoutPanel() {
        setClipRect(graphics, 0, 0, 0, 0);
        layoutText(extraStrings[headerIndex], 88, actionPanelY + (panelHeight >> 1) - 1, 856080, 156);
        panelWidth = textWidth + 4;
        panelHeight = textHeight;
        actionPanelX = 88 - panelWidth / 2;
        actionPanelY = 102 - panelHeight / 2;
        int newBr;
        if (!hasBackdrop) {
            // With textHeight 14, the panel sits at y 180, or at 125 for slot 8.
            newBr = currentItem == 8 ? 204 - panelHeight - 10 - 55 : 204 - panelHeight - 10;
        } else {
            if (currentItem < 4) {
                // Slots 0-2 keep the centred y, 102 - 7 = 95 for height 14. Slot 4 moves 20 lower.
                return;
            }
            newBr = actionPanelY + 20;
        }
        actionPanelY = newBr;
    }

    private static void paintPortal() {
        setClipRect(graphics, 0, 0, 176, 204);

        if (!hasPortalItems) {
            return;
        }

        switch (phase) {
            case 0:
                drawPanel(0, -1, 0, 0, 176, 204);
                drawProgressBar(102, 132, phaseTimer, portalBarMax);
                layoutText(stringTable[357], 88, 87, 4112);
                break;

            case 1:
                setClipRect(graphics, 0, 0, 176, 204);
                int colorWhite = 16777215;
                graphics.drawImage(backBuffer, 0, 0, 0);
                // The top row draws the buffer twice side by side. The bottom row draws it flipped
                // with TRANS_MIRROR_ROT180.
                graphics.drawImage(backBuffer, 176 / 2, 0, 0);
                graphics.drawRegion(backBuffer, 0, 0, 88, 102, Sprite.TRANS_MIRROR_ROT180, 0, 102, 0);
                graphics.drawRegion(backBuffer, 0, 0, 88, 102, Sprite.TRANS_MIRROR_ROT180, 88, 102, 0);
                drawCorners();
                int textY = 10;
                int contentY = 32;
                // Icon for slots 0-2 and 4; separator for slots 3 and 5-7.
                int showIcon = currentItem >= 3 && (currentItem < 4 || currentItem >= 5) ? 0 : 1;
                int showSeparator = currentItem <= 7 && currentItem >= 3 && currentItem != 4 ? 1 : 0;
                int showLabel = 1;
                int iconY;
                if (hasBackdrop) {
                    if (backdrop == null) {
                        try {
                            if (currentItem < 3) {
                                backdrop = Image.createImage(new StringBuffer().append("/SP").append(currentItem).append(".png")
                                        .toString());
                            }
                            if (currentItem == 4) {
                                backdrop = Image.createImage("/DEMO.png");
                            }
                        } catch (Exception ex) {
                        }
                    }
                    textY = 7;
                    contentY = iconY = 7 + backdrop.getHeight() + 5;
                } else {
                    if (!isList) {
                        contentY = iconY = 204 / 2;
                    }
                }

                if (currentItem == 8) {
                    textY = 25;
                    activeSprite.drawFrame(graphics, 0, 168 - 7, 204 - 15, 0, 0, 0, 0, -1);
                    activeSprite.drawFrame(graphics, 1, 176 / 2, 15, 0, 0, 0, 0, -1);
					layoutText(extraStrings[8], 176 / 2, 48, 856080, 126);
                    showLabel = 0;
                }

                if (currentItem == 3) {
                    if (promoText != null && promoText.length() > 0) {
                        layoutText(promoText, 88, 146, 856080, 176);
                    }
                    activeSprite.drawFrame(graphics, 15, 176 / 2, contentY, 0, 0, 0, 0, -1);
                    contentY = 95;
                }

                if (isList) {
                    // Row height is the larger of 26 and the first row's icon height, plus
                    // padding. Index 0 is valid because a category is listed only with at least
                    // one row.
                    int itemWidth = Math.max(26, activeSprite.frameHeight(iconIds[currentCategory][valueIndices[currentCategory][0]]));
                    int rowY = contentY;

                    if (currentCategory == 2) {
                        itemWidth += 4;
                    } else {
                        itemWidth += 8;
                    }
                    // Icon 26, category 0 and contentY 32 give itemWidth 34 and avail 162. With 5
                    // rows, 162 / 34 = 4 < 5, so visibleRows = (162 - 20) / 34 = 4. The 20 leaves
                    // room for the scroll arrows.
                    int avail = 204 - rowY - 10;
                    visibleRows = rowCount;

                    if (avail / itemWidth < rowCount) {
                        visibleRows = (avail - 20) / itemWidth;
                    }
                    // The leftover space is split evenly: 32 + ((162 - 136) >> 1) + 5 = 50.
                    int firstY = rowY + ((avail - visibleRows * itemWidth >> 1) + 5);

					if (visibleRows < rowCount) {
                        if (selectedRow > 0) {
                            drawArrow(graphics, 176 / 2, firstY - 10, 16, 65535, true, false);
                        }

                        if (selectedRow < rowCount - 1) {
                            drawArrow(graphics, 176 / 2, firstY + visibleRows * itemWidth + 10, 16, 65535, true, true);
                        }
                    }
                    int rowCenterY = firstY + (itemWidth >> 1);
                    int relRow = selectedRow - scrollStart;
                    int rowWidth = itemWidth;
                    int selY = firstY + itemWidth * relRow;

                    for (int idx = scrollStart; idx < scrollStart + visibleRows; idx++) {
                        int slot = valueIndices[currentCategory][idx];
                        activeSprite.drawFrame(graphics, iconIds[currentCategory][slot], 24 + 1 + 2, rowCenterY, 0, 0, 0, 0, -1);

                        // The OPER row's label has its "OPER" marker replaced by operatorText. It
                        // is drawn only if the marker is found.
                        if (currentCategory == 2 && slot == 4) {
							String text = extraStrings[stringIndices[currentCategory][slot]];
							String marker = "OPER";
                            int pos;

                            if ((pos = text.indexOf(marker)) >= 0) {
                                // The first, undrawn call supplies textHeight, which centres the
                                // second call on the row.
                                drawGlyphs = false;
                                layoutText(new StringBuffer().append(text.substring(0, pos)).append(operatorText)
                                        .append(text.substring(pos + marker.length())).toString(), 0, 0, 856064,
                                        128 - activeSprite.frameWidth(iconIds[currentCategory][slot]) - 4 - 2);
                                drawGlyphs = true;
                                int pad = 0;

                                if (currentItem == 7 || (currentItem == 5 || currentItem == 6) && slot == 4) {
                                    pad = 2;
                                }
                                layoutText(new StringBuffer().append(text.substring(0, pos)).append(operatorText)
                                        .append(text.substring(pos + marker.length())).toString(),
                                        24 + 1 + 2 + activeSprite.frameWidth(iconIds[currentCategory][slot]) + 2, rowCenterY - (textHeight >> 1) + 2, 4096 + pad + 851968,
                                        128 - activeSprite.frameWidth(iconIds[currentCategory][slot]) - 4 - 2);
                            }
                        } else {
                            drawGlyphs = false;
                            layoutText(extraStrings[stringIndices[currentCategory][slot]], 0, 0, 856064, 128 - activeSprite.frameWidth(iconIds[currentCategory][slot]) - 4 - 2);
                            drawGlyphs = true;
                            int pad = 0;

                            if (currentItem == 7 || (currentItem == 5 || currentItem == 6) && slot == 4) {
                                pad = 2;
                            }
                            layoutText(extraStrings[stringIndices[currentCategory][slot]], 24 + 1 + 2 + activeSprite.frameWidth(iconIds[currentCategory][slot]) + 2, rowCenterY - (textHeight >> 1) + 2, 4096 + pad + 851968,
                                    128 - activeSprite.frameWidth(iconIds[currentCategory][slot]) - 4 - 2);
                        }
                        rowCenterY += itemWidth;
                    }
                    // The selection frame is drawn after the rows, at the selected row's y.
                    drawPanel(-1, colorWhite, 24, selY, 128, rowWidth);
                }

                if (showIcon != 0) {
                    graphics.drawImage(backdrop, 176 / 2, textY, 17);
                }

                if (showSeparator != 0) {
                    activeSprite.drawFrame(graphics, 9, 176 / 2, 5, 0, 0, 0, 0, -1);
                }

                if (showLabel != 0) {
                    int labelPad = 0;

                    if (currentItem == 5 || currentItem == 6 || currentItem == 7) {
                        labelPad = 2;
                    }
					layoutText(extraStrings[titleIndex], 88, contentY, 4112 + labelPad + 786432, 166);
                }

                if (hasBackdrop && currentItem >= 4) {
                    drawGlyphs = false;
					int result = layoutText(extraStrings[44], 115, 67, 790544, 166);
                    drawGlyphs = true;

                    // A result of 1 draws the label 6 px lower, at 73 instead of 67.
                    if (result == 1) {
                        layoutText(extraStrings[44], 115, 73, 790544, 166);
                    } else {
                        layoutText(extraStrings[44], 115, 67, 790544, 166);
                    }
                }

                // Blinks: the action panel shows during the second half of each second.
                if (startTime % 1000L > 500L) {
                    drawHighlight();
                }

                // The side arrows appear only when there is more than one item to cycle through.
                if (itemCount <= 1) {
                    break;
                }
                int offset = (int) (frameTime % activeSprite.getFrameCount(0));
                int drawX = activeSprite.getFrame(0, offset);
                activeSprite.drawFrame(graphics, 0, drawX, 0, 204 / 2, 0, 0, 0, 0, -1);
                activeSprite.drawFrame(graphics, 1, drawX, 176, 204 / 2, 0, 0, 0, 0, -1);
                break;
        }
    }

    /**
     * Paints a triangle in white, then a smaller one inside it in color. reversed flips the
     * pointing direction.
     */
    private static void drawArrow(Graphics graphics, int x, int y, int size, int color, boolean vertical, boolean reversed) {
        int dir = reversed ? -1 : 1;

        // Forces an odd size so the tip has a centre pixel: 16 becomes 15, half 7.
        if (size % 2 == 0) {
            size--;
        }
        graphics.setColor(16777215);
        int half = size >> 1;
        int x1;
        int y1;
        int x2;
        int y2;
        int x3;
        int y3;
        int yEnd;

		if (vertical) {
            x1 = x;
            y1 = y;
            x2 = x - half;
            y2 = y + dir * half;
            x3 = x + half;
            y3 = y;
            yEnd = dir * half;
        } else {
            x1 = x;
            y1 = y;
            x2 = x - dir * half;
            y2 = y - half;
            x3 = x - dir * half;
            y3 = y;
            yEnd = half;
        }
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3 + yEnd);
        graphics.setColor(color);

        int x4;
        int y4;
        int x5;
        int y5;
        int x6;
        int y6;
        int step;

		if (vertical) {
            x4 = x;
            y4 = y + dir;
            x5 = x - half + 2;
            y5 = y + dir * half - dir;
            x6 = x + half - 2;
            y6 = y + dir * half;
            step = dir;
        } else {
            x4 = x - dir;
            y4 = y;
            x5 = x - dir * half + dir;
            y5 = y - half + 2;
            x6 = x - dir * half + dir;
            y6 = y + half;
            step = 2;
        }
        graphics.fillTriangle(x4, y4, x5, y5, x6, y6 - step);
    }

    private static void drawHighlight() {
        if (hasAction) {
            layoutPanel();
            drawPanel(actionPanelColor, -1, actionPanelX, actionPanelY, panelWidth, panelHeight);
            layoutText(extraStrings[headerIndex], 88, actionPanelY + (panelHeight >> 1) - (textHeight >> 1) + 2, 856080, 156);
        }
    }

    private static void drawCorners() {
        // Each corner icon sits 2 px in from the bottom edge.
        if ((cornerIcons & 0x2) != 0) {
            activeSprite.drawFrame(graphics, 4, 2, 204 - activeSprite.frameHeight(4) - 2, 0, 0, 0, 0, -1);
        }

        if ((cornerIcons & 0x1) != 0) {
            activeSprite.drawFrame(graphics, 2, 176 - activeSprite.frameWidth(2) - 2, 204 - activeSprite.frameHeight(2) - 2, 0, 0, 0, 0, -1);
        }
    }

    /**
     * Clears the slot even when it is already empty.
     */
    private static void releaseSprite(int index) {
        if (sprites[index] != null) {
            sprites[index].release();
        }
        sprites[index] = null;
    }

    /**
     * Steps are chosen by to - from. Steps 2 and 5 reuse sprites[0], so step 0 must have run
     * first.
     */
    private static void loadPlayerSprites(int from, int to, boolean reset) {
        if (to - from == 0) {
            sprites[0] = new SpriteSheet(readChunk(openResource(stringTable[12]), 0));
            sprites[0].paletteCount = 4;
            sprites[0].sideFrames = 117;
            sprites[0].buildFrames(0, 0, -2, -1, false);
        } else if (to - from == 1) {
            sprites[1] = new SpriteSheet(readChunk(openResource(stringTable[13]), 0));
            sprites[1].buildFrames(0, 0, 5, -1, false);
        } else if (to - from == 2) {
            sprites[0].remapFrames(1, 0, 5, 0);
            sprites[0].buildFrames(1, 0, -2, 0, false);
        } else if (to - from == 3) {
            loadKitPalette(true, 0);
        } else if (to - from == 4) {
            setWidgetIcon(true, 0);
        } else if (to - from == 5) {
            if (reset) {
                loadKitPalette(false, 0);
            } else {
                sprites[0].remapFrames(0, 117, 117, 0);
            }
            sprites[0].remapFrames(0, 118, 118, 1);
        }
	}
    
    // Loads the sprite sheet that belongs to the given loading step.
    private static void loadMatchSprites(final int base, final int step) {
        // Only offsets 0-4 and 7 load anything. Any other offset returns without effect.
        if (step - base == 1) {
            GameCanvas.sprites[2] = new SpriteSheet(readChunk(openResource(GameCanvas.stringTable[18]), 0));
            GameCanvas.sprites[2].buildFrames(0, 0, -1, -1, true);
        }
        else if (step - base == 2) {
            GameCanvas.sprites[3] = new SpriteSheet(readChunk(openResource(GameCanvas.stringTable[19]), 0));
            GameCanvas.sprites[3].buildFrames(0, 0, -1, -1, true);
            GameCanvas.sprites[3].remapFrames(2, 6, 6, 7);
        }
        else if (step - base == 3) {
            GameCanvas.sprites[16] = new SpriteSheet(readChunk(openResource(GameCanvas.stringTable[36]), 0));
            GameCanvas.sprites[16].buildFrames(0, 0, -1, -1, true);
        }
        else if (step - base == 4) {
            GameCanvas.sprites[6] = new SpriteSheet(readChunk(openResource(GameCanvas.stringTable[22]), 0));
            GameCanvas.sprites[6].buildFrames(0, 0, -1, -1, true);
        }
        else {
            if (step - base == 0) {
                // Step 0 makes sprites[7] share the same sheet object as sprites[12]; nothing is
                // loaded for it.
                GameCanvas.sprites[7] = GameCanvas.sprites[12];
                // Modes 8 and 16 with input allowed always use palette 30. Otherwise userTeamHome
                // decides whether userTeam or opponent gives the palette.
                final int palette = (GameCanvas.seasonContest && (GameCanvas.gameMode == 8 || GameCanvas.gameMode == 16)) ? 30 : (GameCanvas.userTeamHome ? GameCanvas.userTeam : GameCanvas.opponent);
                GameCanvas.sprites[8] = new SpriteSheet(readChunk(openResource(GameCanvas.stringTable[26]), 0));
                // Palettes from 30 upward are halved past 30. For example 34 becomes 32 and 31
                // becomes 30, while values below 30 are used as they are.
                GameCanvas.sprites[8].buildFrames(0, (palette >= 30) ? (30 + (palette - 30 >> 1)) : palette, (palette >= 30) ? (30 + (palette - 30 >> 1)) : palette, -1, true);
                return;
            }
            if (step - base == 7) {
                if (GameCanvas.gameMode == 8 || GameCanvas.gameMode == 16) {
                    GameCanvas.sprites[13] = new SpriteSheet(readChunk(openResource(GameCanvas.stringTable[34]), 0));
                    GameCanvas.sprites[13].buildFrames(0, 0, -1, -1, true);
                }
                else {
                    GameCanvas.sprites[4] = new SpriteSheet(readChunk(openResource(GameCanvas.stringTable[20]), 0));
                    GameCanvas.sprites[4].buildFrames(0, 0, -1, -1, true);
                }
            }
        }
    }
    
    private static void loadKitPalette(final boolean primary, final int index) {
        // Each team n owns a pair of palettes, 2n and 2n+1, and userTeamHome decides which side
        // gets which. With userTeam 3, the primary side uses 6 when swapped and 7 when not.
        final int palette = primary ? (GameCanvas.userTeamHome ? (GameCanvas.userTeam * 2) : (GameCanvas.userTeam * 2 + 1)) : (GameCanvas.userTeamHome ? (GameCanvas.opponent * 2 + 1) : (GameCanvas.opponent * 2));
        final int side = primary ? 0 : 1;
        GameCanvas.sprites[index].loadPalette(GameCanvas.stringTable[(index == 0) ? 13 : 15], 1, palette, side, 0);
    }
    
    private static void setWidgetIcon(final boolean primary, final int index) {
        final int side = primary ? 0 : 1;
        GameCanvas.sprites[index].loadPalette(GameCanvas.stringTable[(index == 0) ? 13 : 15], 2, 0, side, 1);
    }
    
    private static void mapHeadFrames(final boolean primary, final int target, final int column, final int row, final int palette) {
        final int side = primary ? 0 : 1;
        // Sprite 1 keeps 11 frames per row for each palette, in blocks of frameCount. The row is
        // built for a palette only the first time it is needed. Row 3 in palette 0 covers frames
        // 39-49.
        if (GameCanvas.sprites[1].frames[6 + row * 11 + palette * GameCanvas.sprites[1].frameCount] == null) {
            GameCanvas.sprites[1].buildFrames(palette, 6 + row * 11, 6 + row * 11 + 11 - 1, -1, false);
        }
        // Target frames are laid out as 117 per side and 11 per column. Side 1, column 2 maps to
        // frames 145-155.
        GameCanvas.sprites[target].remapFrames(1, 6 + side * 117 + column * 11, 6 + side * 117 + column * 11 + 11 - 1, 6 + palette * GameCanvas.sprites[1].frameCount + row * 11);
    }
    
    private static void loadContestRoster() {
        // The event comes from save byte 40 only when input is allowed; otherwise it is always 31.
        final byte eventCode = GameCanvas.seasonContest ? GameCanvas.saveData[40] : 31;
        runSequence(26, true);
        drawScriptBox(-1, 26, 5);
        // Progress is shown as a percentage of 13 steps, so step 6 shows 46.
        drawScriptBox(GameCanvas.loadStep * 100 / 13, 26, 7);
        if (GameCanvas.loadStep == 0) {
            GameCanvas.userTeamHome = true;
            loadTeams(eventCode, -1, false);
        }
        else if (GameCanvas.loadStep >= 1 && GameCanvas.loadStep <= 7) {
            loadPlayerSprites(1, GameCanvas.loadStep, false);
        }
        else if (GameCanvas.loadStep == 8) {
            int kind = 191;
            if (GameCanvas.gameMode == 16) {
                kind = 190;
            }
            final Unit dialog = new Unit(0, kind);
            GameCanvas.previewPlayer = dialog;
            // One Unit is reused for all ten cells, filled from slot 9 down to 0. Each pass
            // overwrites the previous data before mapHeadFrames reads it.
            for (int i = 9; i >= 0; --i) {
                GameCanvas.previewPlayer.setAttributes(GameCanvas.rosterRecords[0][i]);
                GameCanvas.previewPlayer.palette = GameCanvas.previewPlayer.paletteBase;
                GameCanvas.previewPlayer.sheetIndex = 0;
                GameCanvas.previewPlayer.rosterColumn = i;
                GameCanvas.previewPlayer.stamina = 100;
                mapHeadFrames(true, GameCanvas.previewPlayer.sheetIndex, GameCanvas.previewPlayer.rosterColumn, GameCanvas.previewPlayer.skinIndex, GameCanvas.previewPlayer.paletteBase);
            }
        }
        else if (GameCanvas.loadStep == 9) {
            releaseSprite(1);
        }
        else {
            // Steps 10-12 only clear input. At 13 the counter is reset and the function returns
            // before the increment, so the next run starts again at step 0.
            if (GameCanvas.loadStep >= 13) {
                GameCanvas.loadStep = 0;
                setScreen(10, 0);
                setScreen(11, 0);
                clearInput();
                return;
            }
            clearInput();
        }
        clearInput();
        ++GameCanvas.loadStep;
    }
    
    private static void releasePreviewPlayer() {
        GameCanvas.previewPlayer = null;
        releaseSprite(0);
    }
    
    private static void paintFrame(boolean tick) {
        // Only hit counts 0 and 4 draw the scene; every other value just runs the pending command.
        if (GameCanvas.pendingCommand == 0 || GameCanvas.pendingCommand == 4) {
            if (GameCanvas.noiseLevel <= 0 || GameCanvas.replaying) {
                updateShake();
                redrawTiles(GameCanvas.cameraX + GameCanvas.shakeX, GameCanvas.cameraY + GameCanvas.shakeY);
                drawCourtObjects();
            }
            else {
                updateShake();
                drawBars(tick);
                resetRowCache(true);
            }
            setClipRect(GameCanvas.graphics, 0, 0, 176, 204);
            if (GameCanvas.gameMode == 8) {
                GameCanvas.graphics.setColor(0);
                fillRectAt(0, 0, 176, 24);
                drawInfoPanel();
            }
            else if (GameCanvas.gameMode == 16 && !Unit.extraMode && (Unit.matchPhase == 0 || Unit.matchPhase == 1 || Unit.matchPhase == 4)) {
                GameCanvas.items[0].looping = false;
                GameCanvas.items[0].draw(GameCanvas.graphics, tick);
            }
            // Each replay record is 5 shorts. Item 0's records start at 0 and item 1's at 250, so
            // the two streams stay apart only while replayEnd and replayCursor are below 50.
            final int recordOffset = GameCanvas.replayEnd * 5;
            final int playOffset = GameCanvas.replayCursor * 5;
            if (!GameCanvas.replaying) {
                // Frame goes in the low byte and anim in the high byte. Frame 7 with anim 2 is
                // stored as 0x0207 (519). Both values must fit in 8 bits or they get mixed
                // together.
                GameCanvas.savedStates[recordOffset + 0] = (short)(GameCanvas.hoops[0].frameIndex | GameCanvas.hoops[0].animId << 8);
                GameCanvas.savedStates[250 + recordOffset + 0] = (short)(GameCanvas.hoops[1].frameIndex | GameCanvas.hoops[1].animId << 8);
            }
            else {
                // During playback tick is forced to false, so the replayed pose is not advanced by
                // draw and the HUD block below is skipped.
                tick = false;
                GameCanvas.hoops[0].frameIndex = (GameCanvas.savedStates[playOffset + 0] & 0xFF);
                GameCanvas.hoops[1].frameIndex = (GameCanvas.savedStates[250 + playOffset + 0] & 0xFF);
                GameCanvas.hoops[0].animId = (GameCanvas.savedStates[playOffset + 0] >> 8 & 0xFF);
                GameCanvas.hoops[1].animId = (GameCanvas.savedStates[250 + playOffset + 0] >> 8 & 0xFF);
            }
            sortDrawOrder();
            if (GameCanvas.gameMode < 8 && !GameCanvas.replaying) {
                drawScorePanel();
            }
            GameCanvas.board.drawShadow(GameCanvas.graphics);
            // The sorted order holds 0-9 for players, 10-11 for items 0-1, and anything higher for
            // the board. The board's shadow is drawn before all of them so no sprite sits under
            // it.
            for (int i = 0; i < GameCanvas.drawOrder.length; ++i) {
                if (GameCanvas.drawOrder[i] < 10) {
                    GameCanvas.players[GameCanvas.drawOrder[i]].draw(GameCanvas.graphics, tick);
                }
                else if (GameCanvas.drawOrder[i] < 12) {
                    GameCanvas.hoops[GameCanvas.drawOrder[i] - 10].draw(GameCanvas.graphics, tick);
                }
                else {
                    GameCanvas.board.draw(GameCanvas.graphics, tick);
                }
            }
            if (GameCanvas.screenId != 41 && !GameCanvas.replaying) {
                if (GameCanvas.players[GameCanvas.activeUnit].controlBits == 2 || GameCanvas.players[GameCanvas.activeUnit].controlBits == 131072) {
                    final int screenX = Entity.toScreenX(GameCanvas.players[GameCanvas.activeUnit].posX);
                    final int screenY = Entity.toScreenY(GameCanvas.players[GameCanvas.activeUnit].posY);
                    if (!GameCanvas.players[GameCanvas.activeUnit].isOnScreen()) {
                        if (screenX > 176) {
                            drawSprite(16, 3, GameCanvas.animTime, 176, screenY - 20, 0, 1);
                        }
                        else if (screenX < 0) {
                            drawSprite(16, 3, GameCanvas.animTime, 0, screenY - 20, 0, 0);
                        }
                    }
                    else {
                        // The hint sprite is drawn only on even animTick values, so it blinks
                        // while animTick counts down.
                        if ((Unit.hintStep >= 0 && Unit.hintStep <= 4) || GameCanvas.animTick > 0) {
                            if (GameCanvas.animTick % 2 == 0) {
                                drawSprite(2, 3, Unit.hintTime, screenX, screenY - 69, 0, 0);
                            }
                            if (tick && GameCanvas.animTick > 0) {
                                --GameCanvas.animTick;
                            }
                        }
                        else if (Unit.showMarker) {
                            drawSprite(16, 6, GameCanvas.animTime, screenX, screenY - 69, 0, 0);
                            // Marker and pointer flags last for one drawn frame and must be set
                            // again to stay visible.
                            Unit.showMarker = false;
                        }
                        else if (Unit.showPointer) {
                            drawSprite(16, (Unit.pointerDir == -1) ? 22 : 11, GameCanvas.animTime, screenX + ((Unit.pointerDir == -1) ? 0 : (GameCanvas.userTeamHome ? 32 : -32)), (Unit.pointerDir == -1) ? (screenY - 69) : (screenY - 40), 0, 0);
                            Unit.showPointer = false;
                        }
                        if (GameCanvas.comboMode == 3 && GameCanvas.players[GameCanvas.activeUnit].hasBall) {
                            if (GameCanvas.blinkCounter % 2 == 0) {
                                drawSprite(16, GameCanvas.comboBarAnim, GameCanvas.comboBarLevel, screenX, screenY - 69, 0, 0);
                            }
                            if (!isHeld(KEY_SHOOT) && GameCanvas.hitState == 0) {
                                // The result is decided once, when key 256 is no longer held. It
                                // is 1 only if comboBarLevel is strictly between the bounds for this
                                // phase, and 2 otherwise. comboBarAnim must be at least 15 to index
                                // the bound tables.
                                GameCanvas.hitState = ((GameCanvas.comboBarLevel > GameCanvas.leftBounds[GameCanvas.comboBarAnim - 15] && GameCanvas.comboBarLevel < GameCanvas.rightBounds[GameCanvas.comboBarAnim - 15]) ? 1 : 2);
                                // Four more ticks of blinking after the result is decided. Sprites
                                // are drawn only on even values of the counter.
                                GameCanvas.blinkCounter = 4;
                            }
                            if (tick && GameCanvas.blinkCounter > 0) {
                                --GameCanvas.blinkCounter;
                            }
                        }
                    }
                }
                if (GameCanvas.lastAction != -1 && !GameCanvas.players[GameCanvas.lastAction].isOnScreen()) {
                    final int screenX = Entity.toScreenX(GameCanvas.players[GameCanvas.lastAction].posX);
                    final int screenY = Entity.toScreenY(GameCanvas.players[GameCanvas.lastAction].posY);
                    if (screenX > 176) {
                        drawSprite(16, 4, GameCanvas.animTime, 176, screenY - 20, 0, 1);
                    }
                    else if (screenX < 0) {
                        drawSprite(16, 4, GameCanvas.animTime, 0, screenY - 20, 0, 0);
                    }
                }
            }
            if (GameCanvas.shakeFrames >= 0) {
                // When the view is shifted, these two panels cover the edge strips it exposes.
                // shakeX = 6 covers x 170-176; shakeX = -6 covers x 0-6. shakeY does the same
                // vertically against the 204-pixel height.
                drawPanel(0, -1, (GameCanvas.shakeX < 0) ? 0 : (176 - GameCanvas.shakeX), 0, (GameCanvas.shakeX < 0) ? (-GameCanvas.shakeX) : GameCanvas.shakeX, 204);
                drawPanel(0, -1, 0, (GameCanvas.shakeY < 0) ? 0 : (204 - GameCanvas.shakeY), 176, (GameCanvas.shakeY < 0) ? (-GameCanvas.shakeY) : GameCanvas.shakeY);
            }
            if (GameCanvas.gameMode < 8 && !GameCanvas.replaying) {
                drawScorePanel();
            }
            else if (GameCanvas.gameMode == 16) {
                GameCanvas.graphics.setColor(0);
                fillRectAt(0, 0, 176, 24);
                drawStatusPanel();
            }
            else if (GameCanvas.gameMode == 8 && GameCanvas.players[0].subState == 100) {
                drawSprite(7, GameCanvas.saveData[6] * 16 + 15, GameCanvas.players[0].elapsedTicks, 88, 102, 0, 0);
            }
            if (tick && !GameCanvas.replaying) {
                updateComboBar();
                updateOverlays();
                if (GameCanvas.pendingCommand != 0 && GameCanvas.pendingCommand == 4) {
                    processCommand();
                }
                drawHud();
            }
            if (tick && GameCanvas.pauseAllowed) {
                drawSprite(16, 23, GameCanvas.animTime, 167, 196, 0, 0);
            }
        }
        else {
            setClipRect(GameCanvas.graphics, 0, 0, 176, 204);
            processCommand();
        }
    }
    
    static void resetRowCache(final boolean force) {
        for (int i = 0; i < GameCanvas.rowCache.length; ++i) {
            // Without force, clearing stops at the first entry that is already -1, so only the
            // leading run of set entries is reset. With force, every entry becomes -1.
            if (GameCanvas.rowCache[i] == -1 && !force) {
                return;
            }
            GameCanvas.rowCache[i] = -1;
        }
    }
    
    // Redraws only the HUD values that changed since they were last drawn.
    private static void drawScorePanel() {
        // The home and away scores are stored at indices 0 and 19; players[0].firstTeam decides which is drawn
        // on the left.
        final int homeIndex = GameCanvas.players[0].firstTeam ? 0 : 19;
        final int awayIndex = GameCanvas.players[0].firstTeam ? 19 : 0;
        final int homePalette = GameCanvas.players[0].firstTeam ? GameCanvas.userTeam : GameCanvas.opponent;
        final int awayPalette = GameCanvas.players[0].firstTeam ? GameCanvas.opponent : GameCanvas.userTeam;
        if (GameCanvas.noiseLevel > 0) {
            return;
        }
        int clearedRows = 0;
        final int ballScreenY;
        // If the ball is on or above screen row 34, or it was there last frame, the ball may have
        // drawn over the HUD. Every cached value is dropped so all of them are redrawn.
        if ((ballScreenY = Entity.toScreenY(GameCanvas.board.posY - GameCanvas.board.offsetY)) <= 34 || (ballScreenY > 34 && GameCanvas.rowCache[9] <= 34)) {
            resetRowCache(true);
        }
        // Counts leading -1 entries. Only when all ten are -1 is the panel background repainted
        // from scratch.
        for (int i = 0; i < 10; ++i) {
            if (GameCanvas.rowCache[i] != -1) {
                break;
            }
            ++clearedRows;
        }
        GameCanvas.rowCache[9] = ballScreenY;
        if (clearedRows >= 10) {
            setClipRect(GameCanvas.graphics, 0, 0, 176, 204);
            GameCanvas.sprites[4].drawFrame(GameCanvas.graphics, 0, 88, 0, 0, 0, 0, 0, -1);
            GameCanvas.sprites[11].drawFrame(GameCanvas.graphics, homePalette, 7, 2, 0, 0, 0, 0, -1);
            GameCanvas.sprites[11].drawFrame(GameCanvas.graphics, awayPalette, 148, 2, 0, 0, 0, 0, -1);
        }
        // Each rowCache slot holds the value last drawn, and -1 means nothing has been drawn yet.
        // Slot 0 is the clock, 1 the cooldown, 2 difficulty + 1, 3 the home score, 4 the away
        // score, and 9 the ball's screen Y. When an old value is shown, its background frame is
        // painted first to erase it.
        if (GameCanvas.rowCache[3] == -1 || GameCanvas.rowCache[3] != GameCanvas.teamStats[homeIndex]) {
            if (GameCanvas.rowCache[3] != -1) {
                GameCanvas.sprites[4].drawFrame(GameCanvas.graphics, 6, 88, 0, 0, 0, 0, 0, -1);
            }
            layoutText(new StringBuffer().append("").append(GameCanvas.teamStats[homeIndex]).toString(), 65, 4, 8224);
            GameCanvas.rowCache[3] = GameCanvas.teamStats[homeIndex];
        }
        if (GameCanvas.rowCache[4] == -1 || GameCanvas.rowCache[4] != GameCanvas.teamStats[awayIndex]) {
            if (GameCanvas.rowCache[4] != -1) {
                GameCanvas.sprites[4].drawFrame(GameCanvas.graphics, 7, 88, 0, 0, 0, 0, 0, -1);
            }
            layoutText(new StringBuffer().append("").append(GameCanvas.teamStats[awayIndex]).toString(), 112, 4, 8192);
            GameCanvas.rowCache[4] = GameCanvas.teamStats[awayIndex];
        }
        final int clockPart = getClockPart(0);
        final int clockPart2 = getClockPart(1);
        // The clock is cached as minutes << 8 | seconds, so 5:07 is stored as 1287. A change in
        // either part forces a redraw.
        if (GameCanvas.rowCache[0] == -1 || GameCanvas.rowCache[0] != (clockPart << 8 | clockPart2)) {
            if (GameCanvas.rowCache[0] != -1) {
                GameCanvas.sprites[4].drawFrame(GameCanvas.graphics, 4, 88, 0, 0, 0, 0, 0, -1);
            }
            final String minutes = ((clockPart >= 10) ? new StringBuffer().append("") : new StringBuffer().append("0")).append(clockPart).toString();
            layoutText(minutes, 87, 14, 12320);
            GameCanvas.timeText = new StringBuffer().append(minutes).append(":").toString();
            layoutText(":", 87, 14, 12288);
            final String seconds = ((clockPart2 < 10) ? new StringBuffer().append("0") : new StringBuffer().append("")).append(clockPart2).toString();
            layoutText(seconds, 90, 14, 12288);
            GameCanvas.timeText = new StringBuffer().append(GameCanvas.timeText).append(seconds).toString();
            GameCanvas.rowCache[0] = (clockPart << 8 | clockPart2);
        }
        final int cooldown = GameCanvas.shotClock;
        if ((GameCanvas.rowCache[1] == -1 || GameCanvas.rowCache[1] != cooldown) && GameCanvas.rulesOff[2] == 0) {
            if (GameCanvas.rowCache[1] != -1) {
                GameCanvas.sprites[4].drawFrame(GameCanvas.graphics, 5, 88, 0, 0, 0, 0, 0, -1);
            }
            layoutText(new StringBuffer().append("").append(GameCanvas.shotClock).toString(), 91, 4, 12320);
            GameCanvas.rowCache[1] = cooldown;
        }
        if (GameCanvas.rowCache[2] == -1 || GameCanvas.rowCache[2] != GameCanvas.period + 1) {
            if (GameCanvas.rowCache[2] != -1) {
                GameCanvas.sprites[4].drawFrame(GameCanvas.graphics, 8, 88, 0, 0, 0, 0, 0, -1);
            }
            // Difficulties outside 0-3 show a text entry instead of a number.
            if (GameCanvas.period >= 0 && GameCanvas.period < 4) {
                layoutText(new StringBuffer().append("").append(GameCanvas.period + 1).toString(), 72, 14, 12320);
            }
            else {
                layoutText(GameCanvas.stringTable[369], 72, 14, 4128);
            }
            GameCanvas.rowCache[2] = GameCanvas.period + 1;
        }
        drawCounters(0);
    }
    
    private static void drawStatusPanel() {
        int showFirst = 0;
        int showSecond = 0;
        int frameOffset = 0;
        int unitIndex = 5;
        int fullPanel;
        if (GameCanvas.players[0].subState == 113) {
            fullPanel = 0;
        }
        else {
            GameCanvas.sprites[13].drawFrame(GameCanvas.graphics, 28, 10, 130, 0, 0, 0, 0, -1);
            int frame = 29;
            // Once the reveal reaches 30 pixels, the frame alternates between 30 and 31 with
            // animTime.
            if (Unit.revealHeight >= 30) {
                frame = ((GameCanvas.animTime % 2L == 0L) ? 30 : 31);
            }
            // The clip shows only the bottom revealHeight pixels above y = 130, so the frame grows
            // upward as revealHeight rises.
            setClipRect(GameCanvas.graphics, 0, 130 - Unit.revealHeight, 176, Unit.revealHeight);
            GameCanvas.sprites[13].drawFrame(GameCanvas.graphics, frame, 10, 130, 0, 0, 0, 0, -1);
            setClipRect(GameCanvas.graphics, 0, 0, 176, 204);
            GameCanvas.sprites[13].drawFrame(GameCanvas.graphics, 32, 10, 130, 0, 0, 0, 0, -1);
            if (GameCanvas.players[0].subState == 115) {
                runSequence(36, false);
                drawScriptImage(-1, 36, 3, GameCanvas.difficulty == 0);
                drawScriptText(null, 36, 6, false);
                drawScriptImage(-1, 36, 4, GameCanvas.difficulty == 1);
                drawScriptText(null, 36, 7, false);
                drawScriptImage(-1, 36, 5, GameCanvas.difficulty == 2);
                drawScriptText(null, 36, 8, false);
                drawScriptText(null, 36, 2, false);
                drawScriptText(null, 36, 9, false);
            }
            else if (GameCanvas.players[0].subState == 116) {
                drawScriptBox(-1, 24, 2);
                drawScriptText(GameCanvas.stringTable[313], 24, 3, false);
            }
            fullPanel = 1;
            unitIndex = 0;
            frameOffset = 4;
        }
        if (GameCanvas.tutorialStep != 0) {
            return;
        }
        if (GameCanvas.players[unitIndex].state == 33 && (GameCanvas.players[unitIndex].subState == 114 || GameCanvas.players[unitIndex].subState == 109 || GameCanvas.players[unitIndex].subState == 110)) {
            final int firstLength = GameCanvas.sprites[13].getFrameCount(3 + frameOffset);
            final int secondLength = GameCanvas.sprites[13].getFrameCount(6 + frameOffset);
            final int fullFlag = fullPanel != 0 ? 1 : 0;
            // The timeline is the first animation, then 20 ticks alternating every 2 ticks, then
            // the second animation. With lengths 10 and 8, ticks 0-9 play the first, 10-29
            // alternate and 30-37 play the second.
            if (GameCanvas.players[unitIndex].elapsedTicks < firstLength) {
                drawScriptAnim(3 + frameOffset, GameCanvas.players[unitIndex].elapsedTicks, 35, fullFlag);
            }
            else if (GameCanvas.players[unitIndex].elapsedTicks < firstLength + 20) {
                drawScriptAnim((GameCanvas.players[unitIndex].elapsedTicks % 4 < 2) ? (5 + frameOffset) : (4 + frameOffset), 0, 35, fullFlag);
                showFirst = fullPanel;
                showSecond = ((fullPanel == 0) ? 1 : 0);
            }
            else if (GameCanvas.players[unitIndex].elapsedTicks < firstLength + 20 + secondLength) {
                drawScriptAnim(6 + frameOffset, GameCanvas.players[unitIndex].elapsedTicks - firstLength - 20, 35, fullFlag);
            }
            else if (fullPanel == 0) {
                drawPanel(0, -1, 0, 0, 176, 26);
                drawPanel(0, -1, 0, 178, 176, 26);
            }
        }
        else if (fullPanel == 0 && (GameCanvas.players[5].state != 33 || GameCanvas.players[5].subState != 111)) {
            drawPanel(0, -1, 0, 0, 176, 26);
            drawPanel(0, -1, 0, 178, 176, 26);
        }
        if (showFirst != 0) {
            drawScriptText(new StringBuffer().append("").append(Unit.contestScores[0]).toString(), 35, 4, false);
            drawScriptText(GameCanvas.nameTable[GameCanvas.contestantId], 35, 2, false);
        }
        if (showSecond != 0) {
            drawScriptText(new StringBuffer().append("").append(Unit.contestScores[1]).toString(), 35, 5, false);
            drawScriptText(GameCanvas.nameTable[GameCanvas.rivalContestantId], 35, 3, false);
        }
        if (fullPanel != 0 && GameCanvas.contestPanelFrame == -1 && (GameCanvas.selectedItem == -1 || GameCanvas.selectedItem == 7 || GameCanvas.selectedItem == 8) && GameCanvas.players[0].state == 33 && GameCanvas.players[0].subState != 110 && GameCanvas.players[0].subState != 116 && (GameCanvas.players[0].subState != 112 || GameCanvas.players[0].elapsedTicks != 60)) {
            drawScriptAnim(-1, -1, 35, 6);
            drawScriptText(GameCanvas.nameTable[GameCanvas.contestantId], 35, 7, false);
            drawScriptText(GameCanvas.nameTable[GameCanvas.rivalContestantId], 35, 8, false);
            // contestScores holds the totals in 0-1, side A per period in 2-6 and side B in 7-11.
            // Zero entries are left blank. A score is highlighted only when it is strictly greater
            // than the other side's.
            for (int i = 0; i < 5; ++i) {
                if (!Unit.extraMode) {
                    drawScriptText(new StringBuffer().append("").append(i + 1).toString(), 35, 9 + i, false);
                }
                if (Unit.contestScores[2 + i] != 0) {
                    drawScriptText(new StringBuffer().append("").append(Unit.contestScores[2 + i]).toString(), 35, 14 + i, Unit.contestScores[2 + i] > Unit.contestScores[7 + i]);
                }
                if (Unit.contestScores[7 + i] != 0) {
                    drawScriptText(new StringBuffer().append("").append(Unit.contestScores[7 + i]).toString(), 35, 19 + i, Unit.contestScores[7 + i] > Unit.contestScores[2 + i]);
                    // In extra mode the period label is drawn as "e" only where side B has a
                    // score.
                    if (Unit.extraMode) {
                        drawScriptText("e", 35, 9 + i, false);
                    }
                }
            }
            drawScriptText(new StringBuffer().append("").append(Unit.contestScores[0]).toString(), 35, 24, Unit.contestScores[0] > Unit.contestScores[1]);
            drawScriptText(new StringBuffer().append("").append(Unit.contestScores[1]).toString(), 35, 25, Unit.contestScores[1] > Unit.contestScores[0]);
        }
    }
    
    private static void drawInfoPanel() {
        runSequence(39, false);
        drawScriptText(new StringBuffer().append("").append(GameCanvas.nameTable[GameCanvas.contestantId]).toString(), 39, 2, false);
        drawScriptText(new StringBuffer().append("").append(GameCanvas.teamStats[0]).append("/").append(Unit.targets[GameCanvas.levelIndex]).toString(), 39, 3, false);
        // The cast applies before the division, so 9000 shows as 4.
        final int seconds = (int)GameCanvas.gameClock / 2000;
        layoutText(new StringBuffer().append("").append(seconds).toString(), 22, 16, 16);
    }
    
    private static void enqueueCommand(final int type, final int first, final int second) {
        int slot = 0;
        // Slots are 3 bytes wide, and type 0 marks a free slot. The search has no upper bound, so
        // a full queue runs past the array and throws ArrayIndexOutOfBoundsException.
        while (GameCanvas.commandQueue[slot * 3 + 0] != 0) {
            ++slot;
        }
        // Values are stored as bytes, so only -128..127 survive unchanged.
        GameCanvas.commandQueue[slot * 3 + 0] = (byte)type;
        GameCanvas.commandQueue[slot * 3 + 1] = (byte)first;
        GameCanvas.commandQueue[slot * 3 + 2] = (byte)second;
    }
    
    // Executes every queued swap command (type 2) and marks it as done (type 4).
    private static void processCommands() {
        // The slot buffer is replaced with ten zero bytes on every call.
        GameCanvas.pendingSubs = new byte[10];
        for (int i = 0; i < 15; ++i) {
            if (GameCanvas.commandQueue[i * 3 + 0] == 2) {
                final byte from = GameCanvas.commandQueue[i * 3 + 1];
                final byte to = GameCanvas.commandQueue[i * 3 + 2];
                // slotOrder must be read before the swap below. The leaving unit takes the
                // player's profile and channel 100, the arriving unit gets the owner, and then
                // the two slot entries trade places.
                final int owner = GameCanvas.units[GameCanvas.slotOrder[from]].channel;
                GameCanvas.units[GameCanvas.slotOrder[from]].stamina = GameCanvas.players[owner].stamina;
                GameCanvas.units[GameCanvas.slotOrder[from]].channel = 100;
                GameCanvas.units[GameCanvas.slotOrder[to]].channel = owner;
                GameCanvas.players[owner].assignSlot(GameCanvas.slotOrder[to]);
                final byte swap = GameCanvas.slotOrder[from];
                GameCanvas.slotOrder[from] = GameCanvas.slotOrder[to];
                GameCanvas.slotOrder[to] = swap;
                // Done commands become type 4, so a later call does not apply the same swap again.
                GameCanvas.commandQueue[i * 3 + 0] = 4;
            }
        }
    }
    
    /**
     * Returns the first slot of the given type, or -1 if there is none. Type 0 finds the first
     * free slot.
     */
    private static int findCommandSlot(final int type) {
        for (int i = 0; i < 15; ++i) {
            if (GameCanvas.commandQueue[i * 3 + 0] == type) {
                return i;
            }
        }
        return -1;
    }

    private static void updateOverlays() {
        if (GameCanvas.formationIconTimer >= 0) {
            int next;
            // formationIconTimer counts frames. Values 0..24 and 800..824 animate, and every other value stops
            // the overlay by setting -1.
            if (GameCanvas.formationIconTimer > 24 && GameCanvas.formationIconTimer < 800 || GameCanvas.formationIconTimer > 824) {
                next = -1;
            } else {
                // blinks: shown for five frames out of every eight
                if (GameCanvas.formationIconTimer % 8 < 5) {
                    int frameOffset;
                    int frameBase;
                    // Below 800 the frame is picked from userDefenceFormation. From 800 up it comes from
                    // userAttackFormation % 3, one of frames 27..29.
                    if (GameCanvas.formationIconTimer < 800) {
                        frameOffset = GameCanvas.userDefenceFormation / 3 - 1;
                        frameBase = 24;
                    } else {
                        frameOffset = GameCanvas.userAttackFormation % 3;
                        frameBase = 27;
                    }
                    GameCanvas.drawSprite(10, frameOffset + frameBase, GameCanvas.frameTime, 151, 162, 0, 0);
                }
                next = GameCanvas.formationIconTimer + 1;
            }
            GameCanvas.formationIconTimer = next;
        }
        if (GameCanvas.bannerCode >= 0) {
            // Items 7 and 8 survive a stage animation. Any other selected item is dropped so the
            // two animations don't share stepCount.
            if (GameCanvas.selectedItem != 7 && GameCanvas.selectedItem != 8) {
                GameCanvas.selectedItem = -1;
            }
            // saveData[6] selects one block of ten stage frames.
            GameCanvas.drawSprite(7, 16 + (GameCanvas.bannerCode + (GameCanvas.saveData[6] * 10)), GameCanvas.stepCount, 88, 102, 0, 0);
            GameCanvas.stepCount++;
            if (GameCanvas.stepCount >= GameCanvas.sprites[7].getFrameCount(16 + (GameCanvas.bannerCode + (GameCanvas.saveData[6] * 10)))) {
                // 16 + bannerCode == 25 means bannerCode 9. While it plays, showAnnouncement accepts only
                // items 7 and 8.
                if (16 + GameCanvas.bannerCode == 25) {
                    if (GameCanvas.gameMode <= 4) {
                        GameCanvas.setScreen(34, 0);
                    } else if (GameCanvas.gameMode == 8) {
                        GameCanvas.players[0].setState(32);
                        GameCanvas.players[0].subState = 104;
                        GameCanvas.resetMessage();
                    }
                } else if ((16 + GameCanvas.bannerCode < 20 || 16 + GameCanvas.bannerCode > 22) && 16 + GameCanvas.bannerCode != 16 || (GameCanvas.teamStats[14 + GameCanvas.period + (GameCanvas.players[GameCanvas.offenderIndex].firstTeam ? 0 : 19)] < (GameCanvas.period < 4 ? 5 : 4) && 16 + GameCanvas.bannerCode != 20)) {
                    GameCanvas.applyAction(GameCanvas.offenderIndex, 3);
                } else {
                    GameCanvas.requestCommand(3);
                    if (16 + GameCanvas.bannerCode == 16) {
                        GameCanvas.freeThrowShooter = GameCanvas.players[GameCanvas.offenderIndex].firstTeam ? 5 : 0;
                    }
                }
                // bannerCode -1 ends this overlay. stepCount is reset so the next animation starts
                // at frame 0.
                GameCanvas.stepCount = 0;
                GameCanvas.bannerCode = -1;
            }
        } else if (GameCanvas.selectedItem >= 0) {
            // In mode 32, or in mode 16 with tutorialStep pending, only item 14 may play.
            // completeTutorialStep selects it.
            if (GameCanvas.selectedItem != 14 && (GameCanvas.gameMode == 32 || GameCanvas.gameMode == 16 && GameCanvas.tutorialStep != 0)) {
                GameCanvas.selectedItem = -1;
            } else {
                GameCanvas.drawSprite(7, GameCanvas.selectedItem + (GameCanvas.saveData[6] * 16), GameCanvas.stepCount, 88, 89, 0, 0);
                GameCanvas.stepCount++;
                if (GameCanvas.stepCount >= GameCanvas.sprites[7].getFrameCount(GameCanvas.selectedItem + (GameCanvas.saveData[6] * 16))) {
                    if (GameCanvas.selectedItem == 7 || GameCanvas.selectedItem == 8) {
                        if (GameCanvas.gameMode == 4) {
                            GameCanvas.screenId = 9;
                            // The result is recorded only when saveData[46] equals half the limit
                            // for the stored difficulty. saveData[46] is then incremented, so this
                            // branch runs once per limit.
                            if (GameCanvas.saveData[46] == GameCanvas.seasonLengths[GameCanvas.saveData[41]] / 2) {
                                // mvpSlot -1 means the stats have not been adjusted yet. The
                                // adjustStat calls therefore run only once per result.
                                if (GameCanvas.mvpSlot == -1) {
                                    GameCanvas.adjustStat(1, 2, true);
                                    GameCanvas.adjustStat(12, 13, true);
                                    GameCanvas.adjustStat(20, 21, true);
                                    GameCanvas.adjustStat(31, 32, true);
                                    GameCanvas.mvpSlot = GameCanvas.pickMvp();
                                }
                                int num = GameCanvas.mvpSlot % 10;
                                GameCanvas.writeShortBE(GameCanvas.saveData, 1656, GameCanvas.teamStats[0]);
                                GameCanvas.writeShortBE(GameCanvas.saveData, 1658, GameCanvas.teamStats[19]);
                                // On a tied score, the name comes from teamRecords[1]. Each name
                                // index is an unsigned big-endian short at byte 12 + 2 * slot.
                                GameCanvas.writeShortBE(GameCanvas.saveData, 1660, GameCanvas.readUShortBE(GameCanvas.teamStats[0] > GameCanvas.teamStats[19] ? GameCanvas.teamRecords[0] : GameCanvas.teamRecords[1], 12 + (num * 2)));
                                byte[] bArr = GameCanvas.saveData;
                                bArr[46] = (byte) (bArr[46] + 1);
                                GameCanvas.persistSaveData(true);
                            } else {
                                // If either image is missing, both are reloaded.
                                if (GameCanvas.teamStatData == null || GameCanvas.rosterData == null) {
                                    GameCanvas.rosterData = GameCanvas.readChunk(GameCanvas.openResource(GameCanvas.stringTable[11]), 0);
                                    GameCanvas.teamStatData = GameCanvas.readChunk(GameCanvas.openResource(GameCanvas.stringTable[10]), 0);
                                }
                                GameCanvas.playMatchday(true);
                                GameCanvas.loadTeams(GameCanvas.userTeam, GameCanvas.opponent, false);
                            }
                        } else if (GameCanvas.gameMode == 16 || GameCanvas.gameMode == 8) {
                            if (!GameCanvas.seasonContest && GameCanvas.selectedItem == 8) {
                                GameCanvas.setScreen(1, 0);
                            } else {
                                // Winning the last open tier opens the next one, marked new, and
                                // with it one more player while the list (ten) has room; 5 and 8
                                // open all, as cheat D sets them. The banner names that player.
                                int open = GameCanvas.gameMode == 16 ? 14 : 15;
                                if (!GameCanvas.seasonContest && GameCanvas.levelIndex == GameCanvas.saveData[open]
                                        && GameCanvas.saveData[open] < (open == 14 ? 5 : 8)) {
                                    GameCanvas.saveData[open]++;
                                    GameCanvas.saveData[open + 2] = GameCanvas.saveData[open];
                                    GameCanvas.persistSaveData(true);
                                    if (GameCanvas.saveData[open] <= 5) {
                                        GameCanvas.rankBannerCode = (open == 14 ? 30 : 10) + GameCanvas.saveData[open];
                                    }
                                }
                                if (GameCanvas.rankBannerCode < 0) {
                                    GameCanvas.setScreen(10, 0);
                                }
                            }
                        } else {
                            GameCanvas.screenId = 9;
                            if (GameCanvas.mvpSlot == -1) {
                                GameCanvas.adjustStat(1, 2, true);
                                GameCanvas.adjustStat(12, 13, true);
                                GameCanvas.adjustStat(20, 21, true);
                                GameCanvas.adjustStat(31, 32, true);
                                GameCanvas.mvpSlot = GameCanvas.pickMvp();
                            }
                            // If pickMvp finds no winner, player 0 is used so mvpSlot is
                            // always a valid index.
                            if (GameCanvas.mvpSlot == -1) {
                                GameCanvas.mvpSlot = 0;
                            }
                        }
                    }
                    GameCanvas.selectedItem = -1;
                    GameCanvas.stepCount = 0;
                }
            }
        } else if (GameCanvas.rankBannerCode >= 0 && ++GameCanvas.stepCount > 60) {
            // The banner for a won tier's new player: 60 frames on the item's step count.
            GameCanvas.setScreen(10, 0);
        }
        SpriteSheet spriteSheet = GameCanvas.sprites[12];
        if (GameCanvas.screenId == 5 && GameCanvas.gameMode <= 4) {
            int minutes = GameCanvas.getClockPart(0);
            int seconds = GameCanvas.getClockPart(1);
            int remaining = GameCanvas.shotClock;
            // In the last 15 seconds, the first frame of each new second draws the flash frame 12.
            // Later frames of that second draw two digits. Digit d is frame 15 + d, so 13 seconds
            // gives frames 16 and 18.
            if (minutes == 0 && seconds <= 15) {
                GameCanvas.drawPanel(0, -1, 6, 158, 32, 21);
                if (seconds != GameCanvas.lastCount) {
                    spriteSheet.drawFrame(GameCanvas.graphics, 12, 18, 162, 0, 0, 0, 0, -1);
                    GameCanvas.lastCount = seconds;
                } else {
                    spriteSheet.drawFrame(GameCanvas.graphics, 15 + seconds / 10, 12, 162, 0, 0, 0, 0, -1);
                    spriteSheet.drawFrame(GameCanvas.graphics, 15 + seconds % 10, 24, 162, 0, 0, 0, 0, -1);
                }
            } else if (remaining <= 8 && GameCanvas.rulesOff[2] == 0) {
                GameCanvas.drawPanel(0, -1, 6, 158, 32, 21);
                if (remaining != GameCanvas.lastCount) {
                    spriteSheet.drawFrame(GameCanvas.graphics, 12, 22, 162, 0, 0, 0, 0, -1);
                    GameCanvas.lastCount = remaining;
                } else {
                    spriteSheet.drawFrame(GameCanvas.graphics, 15 + remaining % 10, 22, 162, 0, 0, 0, 0, -1);
                }
            }
        }
        GameCanvas.hidden = true;
        if (GameCanvas.gameMode < 8 && GameCanvas.tickerFrame >= 0) {
            int slot;
            // A queued command 4 takes precedence over command 1. With neither queued, the ticker
            // plays its hide animation and then parks the cursor at -1.
            if ((slot = GameCanvas.findCommandSlot(4)) == -1) {
                slot = GameCanvas.findCommandSlot(1);
            }
            byte command = 0;
            int showFrames = GameCanvas.sprites[10].getFrameCount(18);
            int hideFrames = GameCanvas.sprites[10].getFrameCount(19);
            int offsetX = 0;
            if (slot == -1) {
                GameCanvas.drawSprite(10, 19, GameCanvas.tickerFrame, 88, 181, 0, 0);
                GameCanvas.tickerFrame++;
                if (GameCanvas.tickerFrame >= hideFrames) {
                    GameCanvas.tickerFrame = -1;
                }
            } else {
                // A queue slot is three bytes: the command, then two arguments. While a command-4
                // slot is being shown, redrawNeeded is left false; any other command keeps it
                // true.
                GameCanvas.hidden = (command = GameCanvas.commandQueue[(slot * 3) + 0]) != 4;
                // tickerFrame values 4..8 slide the text in from SLOT_OFFSETS[0..4] (172 down to 10).
                // From 9 on it holds at SLOT_OFFSETS[4]. Values 0..3 leave offsetX at 0, so no
                // text is drawn.
                if (GameCanvas.tickerFrame >= 4 && GameCanvas.tickerFrame <= 8) {
                    offsetX = SLOT_OFFSETS[GameCanvas.tickerFrame - 4];
                } else if (GameCanvas.tickerFrame > 8) {
                    offsetX = SLOT_OFFSETS[4];
                }
                GameCanvas.drawSprite(10, 18, GameCanvas.tickerFrame, 88, 181, 0, 0);
                // On the last frame, the slot's command byte is zeroed and the cursor restarts at
                // 0, so the next queued slot is shown from the beginning.
                if (GameCanvas.tickerFrame >= showFrames - 1) {
                    offsetX = 0;
                    GameCanvas.tickerFrame = 0;
                    GameCanvas.commandQueue[(slot * 3) + 0] = 0;
                } else {
                    GameCanvas.tickerFrame++;
                }
            }
            if (offsetX != 0) {
                if (command == 1) {
                    int firstTeam = GameCanvas.userTeamHome ? GameCanvas.userTeam : GameCanvas.opponent;
                    int secondTeam = GameCanvas.userTeamHome ? GameCanvas.opponent : GameCanvas.userTeam;
                    int firstScore = GameCanvas.userTeamHome ? 0 : 19;
                    int secondScore = GameCanvas.userTeamHome ? 19 : 0;
                    GameCanvas.layoutText(GameCanvas.teamNames[(firstTeam * 3) + 1], offsetX, 185, 4096);
                    // layoutText leaves the width of the text it just laid out in textWidth. It
                    // must be read before the next layoutText call overwrites it.
                    int firstWidth = GameCanvas.textWidth;
                    GameCanvas.drawSprite(10, 20, GameCanvas.frameTime, offsetX + firstWidth + 20, 185, 0, 0);
                    GameCanvas.layoutText(new StringBuffer().append("").append(GameCanvas.teamStats[firstScore]).toString(), offsetX + firstWidth + 20, 185, 4112);
                    GameCanvas.layoutText(GameCanvas.teamNames[(secondTeam * 3) + 1], offsetX + firstWidth + 40, 185, 4096);
                    int secondWidth = GameCanvas.textWidth;
                    GameCanvas.drawSprite(10, 20, GameCanvas.frameTime, offsetX + firstWidth + 40 + secondWidth + 20, 185, 0, 0);
                    GameCanvas.layoutText(new StringBuffer().append("").append(GameCanvas.teamStats[secondScore]).toString(), offsetX + firstWidth + 40 + secondWidth + 20, 185, 4112);
                    GameCanvas.layoutText(GameCanvas.stringTable[365 + GameCanvas.period], offsetX + firstWidth + 40 + secondWidth + 50, 185, 4096);
                } else if (command == 4) {
                    byte firstSlot = GameCanvas.slotOrder[GameCanvas.commandQueue[(slot * 3) + 1]];
                    byte secondSlot = GameCanvas.slotOrder[GameCanvas.commandQueue[(slot * 3) + 2]];
                    GameCanvas.drawSprite(10, 22, GameCanvas.frameTime, offsetX, 185, 0, 0);
                    GameCanvas.drawSprite(10, 23, GameCanvas.frameTime, offsetX + 155, 185, 0, 0);
                    GameCanvas.layoutText(GameCanvas.nameTable[GameCanvas.readUShortBE(GameCanvas.teamRecords[0], 12 + (firstSlot * 2))], offsetX + 10, 185, 4096);
                    GameCanvas.layoutText(GameCanvas.nameTable[GameCanvas.readUShortBE(GameCanvas.teamRecords[0], 12 + (secondSlot * 2))], offsetX + 145, 185, 4128);
                }
            }
        }
        // Below 1000, contestPanelFrame plays the opening animation and then the info panel. From 1000 up
        // it plays the closing animation and then ends at -1. It waits while an item animation or
        // bonus turn is active.
        if (GameCanvas.contestPanelFrame >= 0 && GameCanvas.selectedItem == -1 && GameCanvas.tutorialStep == 0) {
            int next;
            if (GameCanvas.contestPanelFrame < 1000) {
                if (GameCanvas.contestPanelFrame >= GameCanvas.sprites[13].getFrameCount(13)) {
                    GameCanvas.drawScriptAnim(14, 0, 33, 0);
                    GameCanvas.runSequence(33, false);
                    GameCanvas.drawScriptText(GameCanvas.players[0].subState != 113 ? GameCanvas.nameTable[GameCanvas.contestantId] : GameCanvas.nameTable[GameCanvas.rivalContestantId], 33, 7, false);
                    // The thresholds 15..30 compare against contestPanelFrame itself. If the opening
                    // animation is longer than a threshold, that field appears as soon as the
                    // panel opens.
                    if (GameCanvas.contestPanelFrame >= 30) {
                        // Two digits at 145 and 153 for 10 or more; otherwise a single digit at
                        // 147.
                        if (Unit.timeLeft >= 10) {
                            GameCanvas.sprites[12].drawFrame(GameCanvas.graphics, (15 + (Unit.timeLeft / 10)), 145, 172, 0, 0, 0, 0, 0);
                            GameCanvas.sprites[12].drawFrame(GameCanvas.graphics, (15 + (Unit.timeLeft % 10)), 153, 172, 0, 0, 0, 0, 0);
                        } else {
                            GameCanvas.sprites[12].drawFrame(GameCanvas.graphics, (15 + (Unit.timeLeft % 10)), 147, 172, 0, 0, 0, 0, 0);
                        }
                    }
                    if (GameCanvas.contestPanelFrame >= 15) {
                        GameCanvas.drawScriptText(new StringBuffer().append("").append(Unit.stats[12] + Unit.stats[15]).toString(), 33, 1, false);
                    }
                    if (GameCanvas.contestPanelFrame >= 20) {
                        GameCanvas.drawScriptText(new StringBuffer().append("").append(Unit.stats[13]).toString(), 33, 4, false);
                    }
                    if (GameCanvas.contestPanelFrame >= 25) {
                        GameCanvas.drawScriptText(new StringBuffer().append("").append(Unit.stats[14]).toString(), 33, 6, false);
                    }
                } else {
                    GameCanvas.drawScriptAnim(13, GameCanvas.contestPanelFrame, 33, 0);
                }
                next = GameCanvas.contestPanelFrame + 1;
            } else if (GameCanvas.contestPanelFrame - 1000 < GameCanvas.sprites[13].getFrameCount(15)) {
                GameCanvas.drawScriptAnim(15, GameCanvas.contestPanelFrame - 1000, 33, 0);
                next = GameCanvas.contestPanelFrame + 1;
            } else {
                next = -1;
            }
            GameCanvas.contestPanelFrame = next;
        }
        GameCanvas.drawUnlockBanner();
    }

    private static void drawUnlockBanner() {
        if (GameCanvas.rankBannerCode >= 0) {
            GameCanvas.runSequence(42, true);
            // While transitioning, only the empty panel is drawn.
            if (!GameCanvas.transitioning) {
                String str = GameCanvas.stringTable[321];
                int i = 322;
                // rankBannerCode ranges: 11..20 read trainingLineup[5..14], 31..40 contestLineup[5..14],
                // 41..60 teamNames rows 20..39. Other values keep the default text. Above 60, the
                // line 322 text is kept.
                if (GameCanvas.rankBannerCode < 10) {
                    i = 323;
                } else if (GameCanvas.rankBannerCode <= 20) {
                    str = GameCanvas.nameTable[Unit.trainingLineup[(GameCanvas.rankBannerCode - 11) + 5]];
                    i = 323;
                } else if (GameCanvas.rankBannerCode < 30) {
                    i = 324;
                } else if (GameCanvas.rankBannerCode <= 40) {
                    str = GameCanvas.nameTable[Unit.contestLineup[(GameCanvas.rankBannerCode - 31) + 5]];
                    i = 324;
                } else if (GameCanvas.rankBannerCode <= 60) {
                    str = GameCanvas.teamNames[(((GameCanvas.rankBannerCode - 51) + 30) * 3) + 2];
                }
                GameCanvas.drawScriptText(GameCanvas.stringTable[316], 42, 4, false);
                GameCanvas.drawScriptText(str, 42, 3, false);
                GameCanvas.drawScriptText(GameCanvas.stringTable[i], 42, 2, false);
            }
        }
    }

    /**
     * -1 always clears. Once 7 or 8 is selected, other items are ignored until it is cleared. A
     * new item restarts its animation at step 0.
     */
    public static void showAnnouncement(int i) {
        if (i == -1) {
            GameCanvas.selectedItem = i;
        } else if (GameCanvas.selectedItem != 7 && GameCanvas.selectedItem != 8) {
            if (GameCanvas.bannerCode != 9 || i == 7 || i == 8) {
                GameCanvas.selectedItem = i;
                GameCanvas.stepCount = 0;
            }
        }
    }

    /**
     * The side whose player 0 is home is always drawn first.
     */
    private static void drawCounters(int offset) {
        int first = 0;
        int second = 1;
        if (!GameCanvas.players[0].firstTeam) {
            first = 1;
            second = 0;
        }
        // A 0..100 counter maps to a 0..20 pixel bar by integer division, so 55 gives 11.
        int firstHeight = (GameCanvas.gaugeLevels[first] * 20) / 100;
        long phase = GameCanvas.frameTime % 3L;
        // A full gauge drains by one every third frame.
        if (GameCanvas.gaugeFull[first] && phase == 0L) {
            GameCanvas.adjustCounter(first == 0, -1);
        }
        // rowCache[5] and [6] hold the last drawn heights, and -1 forces a redraw. The first side
        // records its height only when not full.
        if (GameCanvas.rowCache[5] == -1 || GameCanvas.rowCache[5] != firstHeight) {
            GameCanvas.sprites[4].drawFrame(GameCanvas.graphics, 2, 88, 0, 0, 0, 0, 0, -1);
            if (GameCanvas.gaugeFull[first]) {
                GameCanvas.setClipRect(GameCanvas.graphics, 0, 22 - firstHeight, 176, firstHeight);
                GameCanvas.drawSprite(4, 3, GameCanvas.frameTime, 88 - offset, 0, 0, 0);
            } else {
                GameCanvas.setClipRect(GameCanvas.graphics, 0, 22 - firstHeight, 176, firstHeight);
                GameCanvas.drawSprite(4, 1, GameCanvas.frameTime, 88 - offset, 0, 0, 0);
                GameCanvas.rowCache[5] = firstHeight;
            }
        }
        int secondHeight = (GameCanvas.gaugeLevels[second] * 20) / 100;
        if (GameCanvas.gaugeFull[second] && phase == 0L) {
            GameCanvas.adjustCounter(second == 0, -1);
        }
        if (GameCanvas.rowCache[6] == -1 || GameCanvas.rowCache[6] != secondHeight) {
            GameCanvas.sprites[4].drawFrame(GameCanvas.graphics, 3, 88, 0, 0, 0, 0, 0, -1);
            if (GameCanvas.gaugeFull[second]) {
                GameCanvas.setClipRect(GameCanvas.graphics, 0, 22 - secondHeight, 176, secondHeight);
                GameCanvas.drawSprite(4, 2, GameCanvas.frameTime, 88 - offset, 0, 0, 0);
            } else {
                GameCanvas.setClipRect(GameCanvas.graphics, 0, 22 - secondHeight, 176, secondHeight);
                GameCanvas.drawSprite(4, 0, GameCanvas.frameTime, 88 - offset, 0, 0, 0);
            }
            GameCanvas.rowCache[6] = secondHeight;
        }
        GameCanvas.setClipRect(GameCanvas.graphics, 0, 0, 176, 204);
    }

    /**
     * Changes apply only while the gauge is active on screen 5, and decreases only once cleared is
     * set. Side 0 owns players 0..4 and side 1 owns players 5..9.
     */
    static void adjustCounter(boolean firstSide, int amount) {
        if (!GameCanvas.gaugeActive || GameCanvas.screenId != 5 || (!GameCanvas.shotClockRunning && amount < 0)) {
            return;
        }
        int side = firstSide ? 0 : 1;
        int from = firstSide ? 0 : 5;
        int to = firstSide ? 4 : 9;
        if (!GameCanvas.gaugeFull[side]) {
            GameCanvas.gaugeLevels[side] = GameCanvas.gaugeLevels[side] + amount;
            // Filling clamps at 100, so 95 + 10 gives 100. It then marks the side full and
            // refreshes its five players.
            if (GameCanvas.gaugeLevels[side] >= 100) {
                GameCanvas.gaugeLevels[side] = 100;
                GameCanvas.gaugeFull[side] = true;
                for (int index = from; index <= to; index++) {
                    GameCanvas.players[index].refresh();
                }
                return;
            }
            if (GameCanvas.gaugeLevels[side] < 0) {
                GameCanvas.gaugeLevels[side] = 0;
                return;
            }
            return;
        }
        // Once full, increases are ignored. Draining to 0 clears the full flag and refreshes the
        // players again.
        if (amount < 0) {
            GameCanvas.gaugeLevels[side] = GameCanvas.gaugeLevels[side] + amount;
            if (GameCanvas.gaugeLevels[side] <= 0) {
                GameCanvas.gaugeLevels[side] = 0;
                GameCanvas.gaugeFull[side] = false;
                for (int index = from; index <= to; index++) {
                    GameCanvas.players[index].refresh();
                }
            }
        }
    }

    /**
     * Mode 0 deactivates Unit. Every other mode sets comboBarAnim to 15 or above, because
     * updateComboBar indexes rightBounds with comboBarAnim - 15.
     */
    static void setComboMode(int mode) {
        GameCanvas.comboMode = mode;
        GameCanvas.hitState = 0;
        GameCanvas.comboBarLevel = 0;
        GameCanvas.animTick = 0;
        GameCanvas.blinkCounter = 0;
        if (GameCanvas.comboMode != 0) {
            if (GameCanvas.comboMode == 3) {
                if (GameCanvas.gameMode != 64) {
                    GameCanvas.comboBarAnim = Unit.promoState == 1 && GameCanvas.busy ? 15 : 17;
                    return;
                } else {
                    GameCanvas.comboBarAnim = 21;
                    return;
                }
            }
            GameCanvas.comboBarAnim = 15 + GameCanvas.bgmTrack;
            return;
        }
        Unit.comboActive = false;
    }

    /**
     * Holding key 256 advances comboBarLevel one per frame. Reaching 16 ends the bar at row 15 with
     * hitState 2.
     */
    private static void updateComboBar() {
        if (GameCanvas.comboMode == 1 || GameCanvas.comboMode == 2) {
            // On release, the row steps back by one. Rows 6 or below, or at or beyond this phase's
            // bound, end with hitState 2 and a delay of 3; other rows give hitState 1.
            if (!GameCanvas.isHeld(KEY_SHOOT) && GameCanvas.hitState == 0) {
                if (GameCanvas.comboBarLevel > 0) {
                    GameCanvas.comboBarLevel--;
                }
                GameCanvas.hitState = 1;
                if (GameCanvas.comboBarLevel <= 6 || GameCanvas.comboBarLevel >= rightBounds[GameCanvas.comboBarAnim - 15]) {
                    GameCanvas.noiseLevel = 3;
                    GameCanvas.hitState = 2;
                }
                GameCanvas.blinkCounter = 4;
            }
            // With blinkCounter at 4, the bar is drawn on counts 4, 2 and 0 and hidden on 3 and 1.
            if (GameCanvas.blinkCounter % 2 == 0) {
                GameCanvas.drawSprite(16, GameCanvas.comboBarAnim, GameCanvas.comboBarLevel, 102 + ((attackingRight ? 1 : -1) * 23), 51, 0, 0);
            }
            if (GameCanvas.isHeld(KEY_SHOOT)) {
                if (GameCanvas.hitState == 0) {
                    GameCanvas.comboBarLevel++;
                }
                if (GameCanvas.comboBarLevel >= 16) {
                    GameCanvas.noiseLevel = 3;
                    GameCanvas.hitState = 2;
                    GameCanvas.blinkCounter = 4;
                    GameCanvas.comboBarLevel = 15;
                }
            }
            if (GameCanvas.blinkCounter > 0) {
                GameCanvas.blinkCounter--;
            }
        }
    }

    private static void updateTutorialMenu() {
        GameCanvas.runSequence(41, true);
        if (GameCanvas.wasPressed(KEY_SOFT_LEFT)) {
            GameCanvas.setScreen(21, 0);
            return;
        }
        if (GameCanvas.wasPressed(2105360)) {
            // -1 marks that there are no saved match settings to return to.
            GameCanvas.savedGameMode = -1;
            // gameMode is set here first, so any difficulty2 other than 0 or 1 still gets mode 16,
            // without tutorialStep or teams.
            GameCanvas.gameMode = GameCanvas.menuCursor == 0 ? 32 : 16;
            if (GameCanvas.menuCursor == 0) {
                GameCanvas.gameMode = 32;
                GameCanvas.userTeam = 0;
                GameCanvas.opponent = 1;
            } else if (GameCanvas.menuCursor == 1) {
                GameCanvas.gameMode = 16;
                GameCanvas.tutorialStep = 12;
                GameCanvas.contestantId = Unit.contestLineup[0];
                GameCanvas.userTeam = 31;
                GameCanvas.opponent = 30;
            }
            GameCanvas.setScreen(26, 0);
            return;
        }
        GameCanvas.handleCursorKeys();
    }

    private static void updateTutorialOffer() {
        GameCanvas.runSequence(18, true);
        // Confirming marks this mode's completion byte in saveData and writes the records before
        // changing screen.
        if (GameCanvas.wasPressed(3153936)) {
            if (GameCanvas.gameMode == 16) {
                GameCanvas.saveData[10] = 1;
            } else if (GameCanvas.gameMode == 2) {
                GameCanvas.saveData[7] = 1;
            } else if (GameCanvas.gameMode == 1) {
                GameCanvas.saveData[8] = 1;
            } else {
                GameCanvas.saveData[9] = 1;
            }
            GameCanvas.persistSaveData(true);
            // With this key also held, the current match settings are saved. Play then switches to
            // mode 32 with teams 0 and 1 flipped, or mode 16 restarts with 12 bonus turns.
            if (GameCanvas.wasPressed(2105360)) {
                GameCanvas.savedUserTeam = GameCanvas.userTeam;
                GameCanvas.savedOpponent = GameCanvas.opponent;
                GameCanvas.savedGameMode = GameCanvas.gameMode;
                GameCanvas.savedUserTeamHome = GameCanvas.userTeamHome;
                if (GameCanvas.gameMode != 16) {
                    GameCanvas.gameMode = 32;
                    GameCanvas.userTeam = 0;
                    GameCanvas.opponent = 1;
                    GameCanvas.userTeamHome = true;
                } else {
                    GameCanvas.tutorialStep = 12;
                }
            }
            GameCanvas.setScreen(26, 0);
        }
    }

    /**
     * The command number becomes tutorialStep. Commands without a branch here only reset the timer
     * and clear ready.
     */
    private static void setTutorialStep(int command, int target) {
        GameCanvas.messageTimer = 0;
        GameCanvas.tutorialStep = command;
        boolean others = false;
        boolean everyone = false;
        boolean single = false;
        GameCanvas.ready = false;
        if (GameCanvas.tutorialStep == 1) {
            everyone = true;
        } else if (GameCanvas.tutorialStep == 2) {
            single = true;
            // These masks clear single bits: -2 clears bit 0, -3 bit 1, -9 bit 3 and -33 bit 5.
            Unit.tutorialBits &= -2;
            Unit.tutorialBits &= -3;
        } else if (GameCanvas.tutorialStep == 3) {
            single = true;
            Unit.tutorialBits |= 1;
        } else if (GameCanvas.tutorialStep == 4) {
            others = true;
            Unit.tutorialBits &= -2;
            Unit.tutorialBits |= 2;
            Unit.tutorialBits &= -9;
            Unit.tutorialBits &= -33;
        } else if (GameCanvas.tutorialStep == 5) {
            single = true;
            Unit.tutorialBits |= 8;
        } else if (GameCanvas.tutorialStep == 6) {
            // others skips the target, so the target is marked scripted here without resetting its
            // action.
            GameCanvas.players[target].scripted = true;
            others = true;
            Unit.tutorialBits |= 32;
            Unit.tutorialBits &= -9;
        } else if (GameCanvas.tutorialStep == 7) {
            others = true;
            Unit.tutorialBits &= -33;
        } else if (GameCanvas.tutorialStep == 9) {
            everyone = true;
            GameCanvas.players[5].resetPosition();
        } else if (GameCanvas.tutorialStep == 10) {
            GameCanvas.players[1].setAnim(147, GameCanvas.players[1].variant);
            Unit.category = 1;
            Unit.flag = 0;
            Unit.resetPending = false;
            others = true;
        } else if (GameCanvas.tutorialStep == 11) {
            // Setting both single and others resets all ten players.
            single = true;
            others = true;
        } else if (GameCanvas.tutorialStep == 13) {
            single = true;
        }
        if (everyone) {
            for (int index = 0; index <= 9; index++) {
                GameCanvas.players[index].scripted = true;
            }
            GameCanvas.board.scripted = true;
        }
        if (single) {
            GameCanvas.players[target].scripted = true;
            // Enabled players get action 1, others action 0, and the facing direction is kept.
            GameCanvas.players[target].setAnim(GameCanvas.players[target].hasBall ? 1 : 0, GameCanvas.players[target].variant);
        }
        if (others) {
            for (int index = 0; index <= 9; index++) {
                if (index != target) {
                    GameCanvas.players[index].scripted = true;
                    GameCanvas.players[index].setAnim(GameCanvas.players[index].hasBall ? 1 : 0, GameCanvas.players[index].variant);
                }
            }
        }
    }

    /**
     * This undoes setTutorialStep's scripting on all ten players and the board. It selects item 14,
     * the item still allowed while tutorialStep is set.
     */
    private static void completeTutorialStep() {
        GameCanvas.ready = true;
        for (int i = 0; i <= 9; i++) {
            GameCanvas.players[i].scripted = false;
        }
        GameCanvas.board.scripted = false;
        GameCanvas.showAnnouncement(14);
    }
    /**
     * pendingCommand holds a pending command, and 0 means none. Command 4 is turned into command 5 and
     * returns without clearing, so 5 runs on the next call.
     */
    private static void processCommand() {
        if(pendingCommand == 0) {
            return;
        }

        if(pendingCommand == 4) {
            requestCommand(5);
            return;
        }

        if(pendingCommand == 3) {
            // Only when the low 16 bits of controlBits are set does the unit flip attackingRight and
            // get event 12.
            if ((players[offenderIndex].controlBits & 0xFFFF) != 0) {
                attackingRight = !players[offenderIndex].attacksRight;
                players[offenderIndex].postAction(12, 1);
            }

            players[offenderIndex].postAction(10, 1);
        } else if(pendingCommand == 1) {
            setScreen(34, 0);
        } else if(pendingCommand == 2) {
            board.postAction(31, 1);
        } else if (pendingCommand == 5) {
            walkOutIntro = false;
            if (gameMode != 8 && gameMode != 16) {
                setupMatchScene();
            }

            resetMessage();
        } else if (pendingCommand == 6) {
            board.postAction(17, 1);
        }

        // Every handled command clears itself and sets pauseAllowed again, undoing requestCommand.
        pendingCommand = 0;
        pauseAllowed = true;
    }

    /**
     * This is a step machine over tutorialStep. Each step sets advance to move on through
     * completeTutorialStep, or calls setTutorialStep itself. Steps 8 and 11 have no handling here.
     */
    private static void updateTutorial() {
        shotClockRunning = false;
        boolean advance = false;

        if(tutorialStep == 0) {
            if (board.moveCount != 0) {
                hintVisible = true;
                setTutorialStep(1, 0);
            }
        } else if (tutorialStep == 1) {
            if (!ready && wasPressed(KEY_CONFIRM)) {
                advance = true;
            } else if (ready) {
                if(players[1].state == 0 && players[1].animDone) {
                    setTutorialStep(2, 1);
                }
            }
        } else if(tutorialStep == 2) {
            players[1].scripted = false;

            if (!ready) {
                if (players[1].posX > Unit.CENTRE_X) {
                    advance = true;
                }
            } else {
                setTutorialStep(3, 1);
            }
        } else if(tutorialStep == 3) {
            if(!ready && wasPressed(KEY_CONFIRM)) {
                advance = true;
            } else if(ready) {
                if(players[0].state == 0 && players[0].animDone) {
                    setTutorialStep(4, 0);
                }
            }
        } else if(tutorialStep == 4) {
            if(!ready && board.hasFlag(36)) {
                advance = true;
                hintVisible = false;
            } else if(ready) {
                // Unit 5 is frozen for the steal, so he has to hold the ball.
                if(players[5].state == 0 && players[5].animDone && players[5].posX < 46784
                        && board.holderIndex == 5) {
                    hintVisible = true;
                    setTutorialStep(5, 5);
                }
            }
        } else if(tutorialStep == 5) {
            if(!ready && players[0].animId == 155) {
                players[0].targetIndex = -1;
                ready = true;
            }

            if(ready) {
                setTutorialStep(6, 0);
            }
        } else if(tutorialStep == 6) {
            if(!ready) {
                if(wasPressed(KEY_CONFIRM)) {
                    players[0].scripted = false;
                }

                if(players[0].animDone) {
                    advance = true;
                    hintVisible = false;
                }
            } else if(ready) {
                if(players[0].animDone && players[0].state == 0) {
                    players[0].setState(19);
                    players[0].targetX = 101944;
                    players[0].targetY = 38912;
                    players[0].atTarget = false;
                } else if(players[0].state == 19 && players[0].atTarget) {
                    hintVisible = true;
                    setTutorialStep(7, 0);
                    players[0].setState(0);
                }
            }
        } else if(tutorialStep == 7) {
            if(!ready && isHeld(KEY_SHOOT)) {
                players[0].scripted = false;
                board.scripted = false;
            }

            if(board.isFinished()) {
                ready = true;
                hintVisible = false;
            }

            if(ready) {
                if(board.hasFlag(SHOT_DONE)) {
                    players[5].scripted = false;
                    players[6].scripted = false;
                }

                // Unit 6 is held out of the play, but not with the ball.
                if(players[6].posX < Unit.CENTRE_X && board.holderIndex != 6) {
                    players[6].scripted = true;
                    players[6].setAnim(0, players[6].variant);
                }

                // Unit 5 is frozen for the steal only while he holds the ball (scripted: frozen
                // already, the steal has taken it).
                if(players[5].posX < 46784 && players[5].animDone && players[5].state == 0
                        && (board.holderIndex == 5 || players[5].scripted)) {
                    players[5].scripted = true;
                    players[6].scripted = true;
                    players[5].setAnim(1, players[5].variant);
                    players[6].setAnim(0, players[6].variant);
                    players[0].targetIndex = -1;
                    Unit.tutorialCue = true;

                    if(players[0].animId == 155) {
                        hintVisible = true;
                        setTutorialStep(9, 0);
                    }
                }
            }
        } else if(tutorialStep == 9) {
            if(!ready) {
                players[5].redrawNeeded = 1;

                if(wasPressed(KEY_CONFIRM)) {
                    players[0].scripted = false;
                    players[5].scripted = false;
                    board.scripted = false;

                    ready = true;
                    hintVisible = false;
                }
            } else {
                if(players[0].animDone && players[0].state == 0) {
                    players[1].scripted = false;

                    players[5].scripted = true;
                    players[5].setAnim(0, players[5].variant);

                    players[0].setState(19);
                    players[0].targetX = 79880;
                    players[0].targetY = 32968;
                    players[0].atTarget = false;

                    players[1].setState(19);
                    players[1].targetX = 105628;
                    players[1].targetY = 37488;
                    players[1].atTarget = false;
                } else if(players[0].atTarget && players[1].atTarget) {
                    hintVisible = true;
                    setTutorialStep(10, 0);
                }
            }
        } else if(tutorialStep == 10) {
            if(!ready && wasPressed(KEY_CONFIRM)) {
                // Confirm only counts while Unit.dribbleBeat is in 5..6 or 14..15.
                if (((Unit.dribbleBeat >= 5 && Unit.dribbleBeat <= 6) || (Unit.dribbleBeat >= 14 && Unit.dribbleBeat <= 15))) {
                    ready = true;
                    players[0].scripted = false;
                    Unit.tutorialBits |= (1 << 0);
                    players[0].activate();
                }
            }

            if(players[1].state == 15) {
                players[1].scripted = false;
            }

            if(ready) {
                if(board.hasFlag(SHOT_DONE) && players[1].state == 0) {
                    setTutorialStep(11, 0);
                    setScreen(SCR_NEW_PROMPT, 0);
                }
            }
        } else if(tutorialStep == 12) {
            hintVisible = true;

            if(players[0].subState == 97 + 12 || players[0].subState == 97 + 13) {
                if(players[0].posX < 94976) {
                    ready = false;

                    if(Unit.comboCount >= 30) {
                        ready = true;

                        if(players[0].posX > 85760) {
                            setTutorialStep(13, 0);
                            messageTimer = 100;
                        }
                    }
                } else {
                    ready = true;
                }
            }
        } else if(tutorialStep == 13) {
            hintVisible = true;

            if(!ready && isHeld(KEY_SHOOT)) {
                players[0].scripted = false;
            }

            if(board.isFinished()) {
                ready = true;
                hintVisible = false;
            } else if(board.hasFlag((1 << 12) + (1 << 3))) {
                hintVisible = false;
            }

            if(ready) {
                if(board.hasFlag(SHOT_DONE)) {
                    if (players[0].state == 33) {
                        setTutorialStep(11, 0);
                        setScreen(SCR_NEW_PROMPT, 0);
                    }
                }
            }
        }

        // move on to the next step
        if(advance) {
            completeTutorialStep();
        }

        // SK1 skips the tutorial (screen 21, where handleRoundEnd gives back the match kept
        // aside), except when no match was kept (savedGameMode -1), during step 11, or while a
        // command is pending.
        if(savedGameMode != -1 && tutorialStep != 11 && pendingCommand == 0 && wasPressed(KEY_SOFT_LEFT)) {
            screenId = SCR_TUTORIAL_OFFER;
        }
    }

    private static void drawHud() {
        // clear top panel
        if(gameMode == 32 && tutorialStep == 0 && pendingCommand == 0) {
            setClipRect(graphics, 0, 0, SCR_W, SCR_H);
            graphics.setColor(0);
            graphics.fillRect(0, 0, SCR_W, 24);
        }

        // draw hud text
        if((gameMode == 32 || gameMode == 16 && tutorialStep != 0) && pendingCommand == 0) {
            setClipRect(graphics, 0, 0, SCR_W, SCR_H);
            graphics.setColor(0);
            graphics.fillRect(0, 0, SCR_W, 45);

            if(hintVisible && tutorialStep != 11) {
                transitioning = false;
                drawScriptBox(-1, 24, 2);

                messageTimer++;
                // The hint index is 184 + tutorialStep. For example, step 1 gives 185. The next
                // string is used for the alternate hint.
                int textIndex = 184 + tutorialStep;
                if(((tutorialStep == 7 || tutorialStep == 13) && comboBarLevel >= 1) || (tutorialStep == 12 && Unit.comboCount >= 30 && players[0].posX < 94976)) {
                    textIndex++;
                }

                // draw hint text
                if (!transitioning) {
                    drawScriptText(stringTable[textIndex], 24, 3, false);
                    if(tutorialStep == 2) {
                        drawSprite(11, 3, animTime, 159, 102, 0, 0);
                        drawSprite(11, 3, animTime, 159, 132, 0, 0);
                        drawSprite(11, 3, animTime, 159, 162, 0, 0);
                    }
                }

                transitioning = false;
            } else if(tutorialStep == 11 && showPrompt(-1)) {
                screenId = SCR_TUTORIAL_OFFER;
            }

            if(savedGameMode != -1 && tutorialStep != 11) {
                drawScriptBox(-1, 24, 1);
                drawScriptText(null, 24, 4, false);
            }
        }

        if(gameMode == 64 && (players[0].subState == 91 || players[0].subState == 92 || players[0].subState == 93)) {
            // Slots 91, 92 and 93 map to prompts 258, 259 and 260.
            showPrompt(players[0].subState == 91 ? 258 : players[0].subState == 92 ? 259 : 260);
        } else if(gameMode == 8) {
            if(players[0].subState == 0 && pendingCommand == 0) {
                showPrompt(261);
            } else if(players[0].subState == 104 && players[0].elapsedTicks == 0 && (board.elapsedTicks > 30 || (board.hasFlag(0x1) && !board.hasFlag(0x4) && !board.hasFlag(BALL_IN_NET)))) {
                // Prompt 262 shows when the score reaches the level target, otherwise 263.
                showPrompt(teamStats[0] >= Unit.targets[levelIndex] ? 262 : 263);
            } else if(players[0].subState == 99) {
                runSequence(43, true);
                // If runSequence started a transition, the rest of the HUD is skipped this frame.
                if (transitioning) {
                    return;
                }

                drawScriptText(stringTable[238 + levelIndex], 43, 4, false);
            }
        } else if(gameMode == 16) {
            if(players[5].subState == 0 && pendingCommand == 0) {
                showPrompt(264);
            } else if(players[0].subState == 112 && players[0].elapsedTicks == 60) {
                showPrompt(Unit.contestScores[0] > Unit.contestScores[1] ? 265 : 266);
            } else if(players[5].subState == 108) {
                runSequence(43, true);
                if (transitioning) {
                    return;
                }

                drawScriptText(null, 43, 3, false);
                drawScriptText(nameTable[contestantId], 43, 2, false);
                drawScriptText(nameTable[rivalContestantId], 43, 1, false);
            }
        } else if(gameMode <= 4) {
            if(players[0].subState == 305) {
                runSequence(43, true);
                if (transitioning) {
                    return;
                }

                drawScriptText(null, 43, 3, false);
                // Labels come three per entry, and offset 2 is the one drawn. userTeamHome exchanges
                // which side appears on rows 2 and 1.
                drawScriptText(teamNames[(userTeamHome ? userTeam : opponent) * 3 + 2], 43, 2, false);
                drawScriptText(teamNames[(userTeamHome ? opponent : userTeam) * 3 + 2], 43, 1, false);
            }
        }
    }

    /**
     * Returns true only on a confirm press that comes after textLastPage is already set. An earlier
     * press only copies textNextPage into textPageStart.
     */
    private static boolean showPrompt(int promptIndex) {
        int tmp = messageTimer;
        // The text is drawn only while messageTimer exceeds 5. messageTimer is restored right
        // after, so this call does not change it.
        messageTimer -= 5;
        if(messageTimer > 0) {
            drawScriptBox(-1, 24, 0);
            if (!transitioning) {
                textPaged = true;
                // A promptIndex of -1 passes null text instead of expanding a template.
                drawScriptText(promptIndex == -1 ? null : expandTemplate(promptIndex), 24, 5, false);
                textPaged = false;
            }
        }

        messageTimer = tmp;

        runSequence(24, true);
        boolean cancel = false;
        if(wasPressed(KEY_CONFIRM)) {
            if(!textLastPage) {
                textPageStart = textNextPage;
            } else {
                cancel = true;
            }
        }
        return cancel;
    }

    static void resetMessage() {
        textPageStart = 0;
        textNextPage = 0;
        textLastPage = false;
        messageTimer = 0;
    }

    /**
     * barHeights holds [height, shade] pairs. When random is false, the last random layout is
     * redrawn exactly. Bars stop once the screen height is filled or the pairs run out.
     */
    private static void drawBars(boolean random) {
        tilesDirty = true;
        setClipRect(graphics, 0, 0, SCR_W, SCR_H);

        int pos = 0;
        for(int i = 0; pos < SCR_H && i * 2 + 1 < barHeights.length; i++) {
            // pick a new height and shade for this bar
            int height;
            int color;
            if (random) {
                int dim;
                dim = Entity.randomRange(-3, 3);
                // The step is never zero, so the shade always moves, by 1 to 3 either way, before
                // clamping.
                dim = dim == 0 ? 1 : dim;

                flickerLevel += dim;
                if(flickerLevel < 0) {
                    flickerLevel = 0;
                } else if(flickerLevel > 14) {
                    flickerLevel = 14;
                }

                color = flickerLevel;
                height = Entity.randomRange(10, 22);

                barHeights[i * 2] = height;
                barHeights[i * 2 + 1] = color;
            } else {
                height = barHeights[i * 2];
                color = barHeights[i * 2 + 1];
            }

            // The bar that would pass the bottom edge is cut to fit. The cut height is stored, so
            // a non-random redraw also ends at SCR_H.
            if (pos + height > SCR_H) {
                height = SCR_H - pos;
                barHeights[i * 2] = height;
            }

            final int[] step;
            // noiseLevel selects the palette: 1 uses low, 2 uses mid, and any other value uses high.
            if (noiseLevel == 1) {
                step = Palette.low;
            } else if (noiseLevel == 2) {
                step = Palette.mid;
            } else {
                step = Palette.high;
            }

            // A negative stored shade is clamped to entry 0.
            int r = step[color < 0 ? 0 : color];

            graphics.setColor(r);
            fillRectAt(0, pos, SCR_W, height);
            pos += height;
        }
    }

    static void requestCommand(int command) {
        pendingCommand = command;
        pauseAllowed = false;
        // Command 4 and game modes 8 and 16 give no effect call.
        if (command != 4 && gameMode != 8 && gameMode != 16) {
            Effects.playTrack(-1, false);
        }
    }

    private static void updateReplay() {
        final int height = 26;
        final int margin = 10;

        drawPanel(0, -1, 0, 0, SCR_W, height);
        drawPanel(0, -1, 0, SCR_H - height, SCR_W, height);

        layoutText(stringTable[269], 15, margin, 0x1000);
        layoutText(stringTable[69], 9, SCR_H - margin, 0x1000);

        int rand = Entity.randomRange(0, 100);
        // height / 4 + 1 is 7, so i runs from 2 to 6. The lines at depth i show when rand is
        // divisible by 2i. For example, rand 12 draws i = 2, 3 and 6, and rand 0 draws all of
        // them.
        for(int i = 2; i < height / 4 + 1; i++) {
            if(rand % (i * 2) == 0) {
                drawLine(0, height + i - 1, SCR_W, height + i - 1);
                drawLine(0, SCR_H - height - i + 1, SCR_W, SCR_H - height - i + 1);
            }
        }

        // replayCursor steps up by 1 modulo 50 until it reaches one below replayEnd, wrapping
        // around. For example, replayEnd 0 gives a target of 49.
        if (replayCursor != (replayEnd - 1 + 50) % 50) {
            replayCursor = (replayCursor + 50 + 1) % 50;
        } else {
            if(gameClock > 0) {
                pauseAllowed = true;
                applyAction(board.channel, 6);
                selectedItem = -1;
            } else {
                pauseAllowed = true;
                endPeriod();
            }
        }
    }

    private static void drawCourtObjects() {
        setClipRect(graphics, 0, 0, SCR_W, SCR_H);

        if(gameMode == 32) {
            return;
        }

        // Sprites are drawn inverted on screen 41, and on screen 5 unless command 4 is pending.
        boolean invertSprites = (screenId == 5 && pendingCommand != 4) || screenId == 41;

        if(courtBadge != null) {
            // A non-zero elapsedTicks acts as a frame delay. The box is hidden and counts down until
            // it reaches 0.
            if(courtBadge.elapsedTicks == 0) {
                courtBadge.draw(graphics, invertSprites);
            } else {
                courtBadge.elapsedTicks--;
            }
        }

        if(gameMode == 8) {
            for(int i = 0; i < items.length; i++) {
                items[i].looping = false;
                items[i].draw(graphics, invertSprites);
            }
        }

        if(gameMode == 16 || gameMode == 64) {
            if(gameMode == 16) {
                if(players[0].subState != 113) {
                    drawSprite(16, 12, frameTime, 347 - cameraX, boardOrder[Unit.stageIndex] - cameraY, 0, 0);
                }
            }
        }
    }

    public static void drawSprite(int spriteIndex, int animationId, long time, int x, int y, int palette, int flip) {
        if(sprites[spriteIndex] != null) {
            // draw frame
            int frameOrder = (int)(time % sprites[spriteIndex].getFrameCount(animationId));
            int id = sprites[spriteIndex].getFrame(animationId, frameOrder);
            sprites[spriteIndex].drawFrame(
                    graphics, animationId, id,
                    x,
                    y,
                    flip, 0, 0, palette, -1);
        }
    }

    /**
     * Builds order as a draw order sorted by ascending depth. Indices below 10 read players, 10
     * and 11 read hoops, and anything from 12 up reads board. order.length must not exceed
     * priority.length.
     */
    private static void sortDrawOrder() {
        for(int i = 0; i < drawOrder.length; i++) {
            drawOrder[i] = i;
            drawDepth[i] = (i < 10 ? players[i] : i < 12 ? hoops[i - 10] : board).posY;
        }

        // This is a selection sort over the indices. The >= comparison also swaps equal depths, so
        // entries with the same depth keep no fixed relative order.
        for(int i = 0; i < drawOrder.length - 1; i++) {
            int lowest = drawDepth[drawOrder[i]];
            for(int j = i + 1; j < drawOrder.length; j++) {
                if(lowest >= drawDepth[drawOrder[j]]) {
                    // swap without a temporary
                    drawOrder[i] = drawOrder[i] + drawOrder[j];
                    drawOrder[j] = drawOrder[i] - drawOrder[j];
                    drawOrder[i] = drawOrder[i] - drawOrder[j];
                    lowest = drawDepth[drawOrder[i]];
                }
            }
        }
    }

    /**
     * Each slot is three bytes: id, param, timer. A timer of 0 or less marks the slot free. id,
     * param and timer are cut to a byte, so each must fit in -128..127. A timer of 0 or less is
     * stored but never fires, and the slot stays free.
     */
    public static void queueEvent(int id, int param, int timer) {
        // The scan starts at eventCount and moves eventCount past every busy slot. A free slot
        // must exist at or after eventCount.
        int i = eventCount * 3;
        while(eventQueue[i + 2] > 0) {
            eventCount++;
            i += 3;
        }

        eventQueue[i + 0] = (byte)id;
        eventQueue[i + 1] = (byte)param;
        eventQueue[i + 2] = (byte)timer;
    }

    /**
     * Runs over the first 10 slots, so eventQueue needs at least 30 bytes. A slot queued with
     * timer n fires on the nth pass, unless replaying holds it. For example, timer 3 counts down to
     * 2, then to 1, and fires on the third call.
     */
    private static void processEvents() {
        for(int i = 0; i < 10; i++) {
            int j = i * 3;
            if(eventQueue[j + 2] == 1) {
                // The slot is freed before applyAction runs, so the action can queue a new event
                // into the same slot.
                eventQueue[j + 2] = 0;

                applyAction(eventQueue[j + 0], eventQueue[j + 1]);
            } else if(eventQueue[j + 2] > 1) {
                // While replaying is set, pending timers are frozen rather than counted down.
                if (!replaying) {
                    eventQueue[j + 2]--;
                }
            }
        }

        // reset queue
        eventCount = 0;
    }

    /**
     * Runs one numbered action for a unit. Actions 6, 12, 13, 15, 27 and 32 are reached again from
     * other cases, so the order of steps inside each case matters. Unlisted codes do nothing.
     */
    public static void applyAction(int unitIndex, int action) {
        int track;
        switch (action) {
            case 0: {
                // tipWinnerSide is 0 for a firstTeam unit, 1 otherwise.
                tipWinnerSide = players[unitIndex].firstTeam ? 0 : 1;
                for (int i = 0; i < 10; i++) {
                    // Units in state 28 keep it.
                    if (players[i].state != 28) {
                        players[i].setState(0);
                    }
                    players[i].markTarget = -1;
                }
                setLayout(0);
                locked = true;
                menuOpen = true;
                recording = true;
                replayStart = 0;
                replayEnd = 0;
                return;
            }
            case 1: {
                for (int i = 0; i < 10; i++) {
                    if (i != unitIndex && players[i].hasBall) {
                        players[i].hasBall = false;
                        int phase;
                        if (players[i].state == 25) {
                            phase = 1;
                        } else {
                            players[i].setState(0);
                            phase = players[i].allowBonus > 0 ? 3 : 2;
                        }
                        players[i].setPhase(phase);
                    }
                }
                players[unitIndex].setAnim(4);
                players[unitIndex].paletteMode = board.isLoose() ? 3 : 0;
                // The countdown is set to 10 only when the cursor is on and the active unit shares
                // this unit's firstTeam side.
                if (board.isPassing()
                        && board.holderIndex != -1
                        && players[board.holderIndex].firstTeam == players[unitIndex].firstTeam) {
                    Board.countdown = 10;
                }
                board.setStateFlags(0);
                board.setStateFlags(1);
                board.lastHolderIndex = unitIndex;
                board.holderIndex = unitIndex;
                players[unitIndex].hasBall = true;
                // A pending spawn with no chosen slot turns on attack mode.
                if (callCode == -1 && gameClock > 0L) {
                    clockRunning = true;
                    shotClockRunning = true;
                }
                attackingRight = players[unitIndex].attacksRight;
                // A zero low half means this unit's value sits in the high half. Action 12 swaps
                // every unit's halves first, which moves this unit's value down into the low half.
                if ((players[unitIndex].controlBits & 0xFFFF) == 0) {
                    applyAction(unitIndex, 12);
                    if (callCode == -1) {
                        shotClock = 24;
                        ballInFrontCourt = players[unitIndex].attacksRight
                                ? players[unitIndex].posX > Unit.CENTRE_X
                                : players[unitIndex].posX < Unit.CENTRE_X;
                    }
                    if (!players[unitIndex].firstTeam) {
                        for (int i = 0; i < 10; i++) {
                            // Any earlier 131072 marker is demoted to 262144 before it is
                            // reassigned, so no other unit keeps 131072.
                            if (players[i].controlBits == 131072) {
                                players[i].controlBits <<= 1;
                            }
                        }
                        players[players[unitIndex].findNearestIndex(true, -1, true)].controlBits = 131072;
                    }
                }
                players[unitIndex].reactionDelay = -1;
                Unit.rowCounts = 0;
                if (players[unitIndex].firstTeam) {
                    for (int i = 0; i < 10; i++) {
                        // Only firstTeam units are demoted here; a 2 held by a unit without firstTeam
                        // stays.
                        if (players[i].firstTeam && players[i].controlBits == 2) {
                            players[i].controlBits = 4;
                        }
                    }
                    players[unitIndex].controlBits = 2;
                    Unit.animOffset = 0;
                    // Units in states -1, 4, 11, 5, 3, 27, 25 or 28 keep their state. Any other
                    // state is reset to 0 here, or set to 7 in the branch below.
                    if (players[unitIndex].state != -1
                            && players[unitIndex].state != 4
                            && players[unitIndex].state != 11
                            && players[unitIndex].state != 5
                            && players[unitIndex].state != 3
                            && players[unitIndex].state != 27
                            && players[unitIndex].state != 25
                            && players[unitIndex].state != 28) {
                        players[unitIndex].setState(0);
                    }
                    players[unitIndex].targetIndex = findTarget(unitIndex, true);
                    placeUnit(unitIndex, true);
                } else if (players[unitIndex].state != -1
                        && players[unitIndex].state != 4
                        && players[unitIndex].state != 11
                        && players[unitIndex].state != 5
                        && players[unitIndex].state != 3
                        && players[unitIndex].state != 27
                        && players[unitIndex].state != 25
                        && players[unitIndex].state != 28) {
                    players[unitIndex].setState(7);
                }
                return;
            }
            case 2: {
                if (!players[unitIndex].hasBall || (players[unitIndex].controlBits & 0xFFFF) == 0) {
                    return;
                }
                players[unitIndex].hasBall = false;
                board.setStateFlags(0);
                board.setStateFlags(2);
                int saved;
                // The target's elapsedTicks is read before setState and written back after it, so
                // the target keeps that value through the state change.
                if (players[unitIndex].animId == 134) {
                    board.setReceiver(players[unitIndex].targetIndex, 2);
                    saved = players[players[unitIndex].targetIndex].elapsedTicks;
                    players[players[unitIndex].targetIndex].setState(15);
                    players[players[unitIndex].targetIndex].subState = 60;
                } else {
                    board.setReceiver(players[unitIndex].targetIndex, 0);
                    saved = players[players[unitIndex].targetIndex].elapsedTicks;
                    players[players[unitIndex].targetIndex].setState(11);
                }
                players[players[unitIndex].targetIndex].elapsedTicks = saved;
                players[players[unitIndex].targetIndex].timeout = 7000L;
                Unit.iconIds = 0;
                return;
            }
            case 3: {
                lastAction = -1;
                // The cooldown is reset to 24 unless bannerCode is 4 or 6 and the unit is either
                // mirrored with gameMode below 59392 or unmirrored above it. In that case it is
                // only raised to at least 14.
                if (bannerCode != 4
                        && bannerCode != 6
                        || (players[unitIndex].attacksRight
                        ? players[unitIndex].posX >= Unit.CENTRE_X
                        : players[unitIndex].posX <= Unit.CENTRE_X)) {
                    shotClock = 24;
                } else if (shotClock < 14) {
                    shotClock = 14;
                }
                clockRunning = false;
                shotClockRunning = false;
                noiseLevel = 0;
                setComboMode(0);
                int sideOffset = 0;
                if (players[unitIndex].attacksRight
                        ? players[unitIndex].posX > 27872
                        : players[unitIndex].posX < 90912) {
                    sideOffset = 1;
                }
                // The picked unit is always in the other group. Units 0 to 4 pick 8 or 9, and
                // units 5 to 9 pick 3 or 4, with sideOffset adding 1.
                int unitSlot = (unitIndex <= 4 ? 8 : 3) + sideOffset;
                tickerFrame = 0;
                processCommands();
                if ((players[unitSlot].controlBits & 0x7FFF0000) != 0) {
                    attackingRight = players[unitSlot].attacksRight;
                    applyAction(unitIndex, 12);
                }
                players[unitSlot].posX = players[unitIndex].posX;
                players[unitSlot].posY = 23808;
                applyAction(unitSlot, 13);
                return;
            }
            case 4: {
                if (!players[unitIndex].hasBall || (players[unitIndex].controlBits & 0xFFFF) == 0) {
                    return;
                }
                players[unitIndex].hasBall = false;
                board.setStateFlags(0);
                board.setStateFlags(4);
                board.shoot(players[unitIndex].getShotKind());
                // gaugeFull index 0 serves firstTeam units, index 1 the rest.
                Board.showBars = gaugeFull[players[unitIndex].firstTeam ? 0 : 1];
                return;
            }
            case 5: {
                if ((players[unitIndex].controlBits & 0xFFFF) == 0) {
                    return;
                }
                players[unitIndex].controlBits = 4;
                if (players[unitIndex].state != 28
                        && players[unitIndex].state != 19
                        && players[unitIndex].state != 27) {
                    players[unitIndex].setState(7);
                }
                // The target gets 2 when this unit is firstTeam, otherwise 4. Its board cell is freed
                // only for firstTeam.
                players[players[unitIndex].targetIndex].controlBits = players[unitIndex].firstTeam ? 2 : 4;
                if (players[unitIndex].firstTeam && players[players[unitIndex].targetIndex].cell != -1) {
                    cellOccupant[players[players[unitIndex].targetIndex].cell] = -1;
                }
                players[unitIndex].reset();
                return;
            }
            case 6: {
                lastAction = -1;
                // Unit 8 or 3 is picked from the focus group, overridden to 3 on screenState 256
                // and to 6 on screenState 32.
                int slot = Board.focusSlot <= 4 ? 8 : 3;
                int mode;
                if (gameMode == 256) {
                    mode = 3;
                    slot = mode;
                } else if (gameMode == 32) {
                    mode = 6;
                    slot = mode;
                }
                // Only the turn owner flushes queued commands and enqueues command 1.
                if (unitIndex == board.channel) {
                    tickerFrame = 0;
                    processCommands();
                    enqueueCommand(1, 0, 0);
                }
                if ((players[slot].controlBits & 0x7FFF0000) != 0) {
                    attackingRight = players[slot].attacksRight;
                    applyAction(unitIndex, 12);
                }
                players[slot].posX = players[slot].attacksRight ? 1536 : 118016;
                players[slot].posY = 39296;
                applyAction(slot, 13);
                shotClock = 24;
                recording = true;
                replaying = false;
                frameDelay = 80;
                return;
            }
            case 7: {
                int sprite = players[unitIndex].attacksRight ? 17 : 1;
                int from = players[unitIndex].firstTeam ? 5 : 0;
                int to = players[unitIndex].firstTeam ? 9 : 4;
                // firstTeam units scan units 5 to 9, others 0 to 4, for kind 17 when mirrored or 1 if
                // not. Units in state 27 are skipped.
                for (int j = from; j <= to; j++) {
                    if (players[j].zone == sprite && players[j].state != 27) {
                        Unit.teamAlert = true;
                        players[j].setPhase(4);
                    }
                }
                return;
            }
            // Unit.lineupStep steps: -1 goes to 2 and flushes commands, and 2 goes to 1. Both
            // then fall through to the layout below. Any other value becomes 2 on screenState 64,
            // or 0 with every other unit reset, and returns without laying out.
            case 10: {
                if (Unit.lineupStep == -1) {
                    busy = false;
                    Unit.lineupStep = 2;
                    lastAction = -1;
                    tickerFrame = 0;
                    processCommands();
                } else {
                    if (Unit.lineupStep != 2) {
                        if (gameMode == 64) {
                            Unit.lineupStep = 2;
                        } else {
                            Unit.lineupStep = 0;
                            menuOpen = true;
                            for (int i = 0; i < 10; i++) {
                                if (i != unitIndex) {
                                    players[i].setState(0);
                                }
                            }
                        }
                        return;
                    }
                    Unit.lineupStep = 1;
                }
                menuOpen = false;
                if (gameMode == 64) {
                    freeThrowShooter = 0;
                    players[0].controlBits = 2;
                    players[0].hasBall = true;
                    board.lastHolderIndex = 0;
                    board.holderIndex = 0;
                    players[0].posX = Unit.CENTRE_X;
                    players[0].posY = 39296;
                    players[0].autoMode = attackingRight ? 1 : 3;
                    players[0].variant = attackingRight ? 0 : 1;
                    players[0].refresh();
                    players[0].subState = 91;
                    setScreen(SCR_NEW_PROMPT, 0);
                    menuOpen = true;
                } else {
                    for (int i = 0; i < 10; i++) {
                        if (i == freeThrowShooter) {
                            players[i].hasBall = true;
                            board.lastHolderIndex = i;
                            board.holderIndex = i;
                        } else {
                            players[i].hasBall = false;
                        }
                        players[i].autoMode = attackingRight ? 1 : 3;
                        players[i].variant = attackingRight ? 0 : 1;
                        players[i].setState(0);
                        int marker;
                        if ((players[i].controlBits & 0xFFFF) != 0) {
                            int slotIdx = i;
                            // When the leader is not unit 0 or 5, it takes slot 0 or 5. Both
                            // reduce to pair 0 after % 5, and units 0 and 5 take the leader's
                            // pair. With leader 3, unit 3 spawns at pair 0 and units 0 and 5 at
                            // pair 3.
                            if (freeThrowShooter != 0 && freeThrowShooter != 5) {
                                if (i != 0 && i != 5) {
                                    if (i == freeThrowShooter) {
                                        slotIdx = players[freeThrowShooter].firstTeam ? 0 : 5;
                                    }
                                } else {
                                    slotIdx = freeThrowShooter;
                                }
                            }
                            // Spawn entries come in pairs, x then y, at (slotIdx % 5)
                            // * 2, because % binds before <<. With attackingRight the first value
                            // is mirrored as 118784 - v, a reflection about 59392, which is half
                            // of 118784. v = 51712 gives 67072.
                            players[i].posX = !attackingRight
                                    ? spawnTable[slotIdx % 5 << 1]
                                    : 118784 - spawnTable[slotIdx % 5 << 1];
                            players[i].posY = spawnTable[(slotIdx % 5 << 1) + 1];
                            marker = 4;
                        } else {
                            // Units whose low half is zero use pairs 5 to 9 instead, so unit 7
                            // reads entries 14 and 15. spawnTable needs at least 20 entries.
                            players[i].posX = !attackingRight
                                    ? spawnTable[i % 5 + 5 << 1]
                                    : 118784 - spawnTable[i % 5 + 5 << 1];
                            players[i].posY = spawnTable[(i % 5 + 5 << 1) + 1];
                            // 262144 is 4 << 16, the plain value held in the high half.
                            marker = 262144;
                        }
                        players[i].controlBits = marker;
                        players[i].refresh();
                    }
                    int leaderSlot;
                    // Halving turns the plain 4 into the marker 2, or 262144 into 131072. A leader
                    // above 4 leaves unit 0 with the marker instead.
                    if (freeThrowShooter <= 4) {
                        leaderSlot = freeThrowShooter;
                    } else {
                        leaderSlot = 0;
                    }
                    players[leaderSlot].controlBits = players[leaderSlot].controlBits >> 1;
                }
                board.setStateFlags(0);
                board.setStateFlags(1);
                updateCamera(true);
                return;
            }
            case 11: {
                shakeFrames = 0;
                shotClockRunning = false;
                recording = false;
                locked = false;
                // A roll below 10 from Entity.randomRange(0, 100) requests command 6 instead of passing
                // the turn owner to action 17.
                if (Entity.randomRange(0, 100) < 10) {
                    requestCommand(6);
                } else {
                    applyAction(board.channel, 17);
                }
                return;
            }
            // Flips every unit's controlBits between its low and high 16-bit halves. A value with a
            // nonzero low half is shifted up 16, any other is shifted down 16. The marker 2
            // becomes 2 << 16 = 131072 and back, and the plain 4 becomes 262144, so the checks
            // against 2 or 131072 elsewhere test the same marker in either half.
            case 12: {
                for (int i = 0; i < 10; i++) {
                    int value;
                    if ((players[i].controlBits & 0xFFFF) != 0) {
                        players[i].controlBits <<= 16;
                        if (players[i].role == 0) {
                            value = Entity.randomRange(0, 0);
                        } else if (players[i].role == 4 || players[i].role == 3) {
                            value = Entity.randomRange(0, 0);
                        } else {
                            value = Entity.randomRange(0, 0);
                        }
                    } else {
                        // The side mask is userTactics for firstTeam units and cpuTactics for the rest.
                        // Bit 16 of it forces a zero roll for roles other than 0, 3 and 4.
                        int flagsOf = players[i].firstTeam ? userTactics : cpuTactics;
                        players[i].controlBits >>= 16;
                        if (players[i].role == 0) {
                            value = Entity.randomRange(5, 15);
                        } else if (players[i].role == 4 || players[i].role == 3) {
                            value = Entity.randomRange(0, 10);
                        } else if ((flagsOf & 16) != 0) {
                            value = 0;
                        } else {
                            value = Entity.randomRange(0, 5);
                        }
                    }
                    players[i].reactionDelay = value;
                    // After the shift, a unit holding the marker always gets reactionDelay 0,
                    // whatever was rolled above.
                    if (players[i].controlBits == 2 || players[i].controlBits == 131072) {
                        players[i].reactionDelay = 0;
                    }
                }
                Unit.iconIds = 0;
                setLayout(3);
                clearHeldBits();
                return;
            }
            case 13: {
                // Mirrored units face right above 59392, others below it.
                ballInFrontCourt = players[unitIndex].attacksRight
                        ? players[unitIndex].posX > Unit.CENTRE_X
                        : players[unitIndex].posX < Unit.CENTRE_X;
                for (int i = 0; i < 10; i++) {
                    players[i].hasBall = false;
                    players[i].allowBonus = 0;
                    players[i].setState(19);
                    players[i].overlayIndex = -1;
                }
                players[unitIndex].hasBall = true;
                players[unitIndex].setAnim(46, players[unitIndex].attacksRight ? 0 : 1);
                board.setStateFlags(0);
                board.setStateFlags(1);
                board.holderIndex = unitIndex;
                board.lastHolderIndex = unitIndex;
                setLayout(2);
                players[unitIndex].setState(10);
                // After all markers are demoted, a firstTeam unit takes 2 itself. Otherwise the found
                // slot takes 131072, or unit 0 does on screenState 32.
                for (int i = 0; i < 10; i++) {
                    if (players[i].controlBits == 2 || players[i].controlBits == 131072) {
                        players[i].controlBits <<= 1;
                    }
                }
                Unit unit;
                int marker;
                if (players[unitIndex].firstTeam) {
                    unit = players[unitIndex];
                    marker = 2;
                } else {
                    int slot;
                    if (gameMode != 32) {
                        slot = players[unitIndex].findNearestIndex(true, -1, false);
                    } else {
                        slot = 0;
                    }
                    unit = players[slot];
                    marker = 131072;
                }
                unit.controlBits = marker;
                updateCamera(true);
                return;
            }
            case 14: {
                players[unitIndex].hasBall = false;
                setLayout(3);
                for (int i = 0; i < 10; i++) {
                    if (i != unitIndex) {
                        players[i].setState(0);
                    }
                }
                if (players[unitIndex].firstTeam) {
                    players[unitIndex].controlBits = 4;
                    players[players[unitIndex].targetIndex].controlBits = 2;
                }
                board.setStateFlags(0);
                board.setStateFlags(18);
                board.setReceiver(players[unitIndex].targetIndex, 0);
                int savedTicks = players[players[unitIndex].targetIndex].elapsedTicks;
                players[players[unitIndex].targetIndex].setState(11);
                players[players[unitIndex].targetIndex].elapsedTicks = savedTicks;
                if (players[unitIndex].firstTeam && players[players[unitIndex].targetIndex].cell != -1) {
                    cellOccupant[players[players[unitIndex].targetIndex].cell] = -1;
                }
                players[unitIndex].reset();
                ballInFrontCourt = players[unitIndex].attacksRight
                        ? players[unitIndex].posX > Unit.CENTRE_X
                        : players[unitIndex].posX < Unit.CENTRE_X;
                locked = true;
                return;
            }
            // Puts every unit in state -1 and demotes markers 2 and 131072 to 4 and 262144.
            case 15: {
                for (int i = 0; i < 10; i++) {
                    players[i].setState(-1);
                    if (players[i].controlBits == 2 || players[i].controlBits == 131072) {
                        players[i].controlBits <<= 1;
                    }
                }
                return;
            }
            case 17: {
                if (saveData[2] == 1) {
                    replaying = true;
                    pauseAllowed = false;
                    frameDelay = 120;
                    // replayCursor wraps modulo 50 on the low 16 bits of replayMark. With replayMark 40
                    // and replayStart 45: 45 + 30 = 75 < 90, so the result is (40 + 20) % 50 =
                    // 10. replayStart 5 with the same replayMark gives 35 < 40, also 10. When the
                    // inner test fails, replayStart is kept.
                    replayCursor = replayStart > (replayMark & 0xFFFF)
                            ? (replayStart + 30 < 50 + (replayMark & 0xFFFF)
                            ? ((replayMark & 0xFFFF) + 50 - 30) % 50
                            : replayStart)
                            : (replayStart + 30 < (replayMark & 0xFFFF)
                            ? ((replayMark & 0xFFFF) + 50 - 30) % 50
                            : replayStart);
                    track = -1;
                    break;
                }
                // Outcome order: a pending spawn resumes play through action 6. From period 3
                // up, differing entries 0 and 19 of teamStats (the scores) end the match through
                // action 27.
                // Otherwise action 32 runs.
                if (gameClock > 0L) {
                    applyAction(board.channel, 6);
                    return;
                } else if (period >= 3 && teamStats[0] != teamStats[19]) {
                    applyAction(0, 27);
                    return;
                } else {
                    applyAction(board.channel, 32);
                    return;
                }
            }
            case 18: {
                // Does nothing unless slot 12 is pending and a spawn time is set.
                if (!board.hasFlag(12) || gameClock <= 0L) {
                    return;
                }
                Entity entity;
                // The slot search runs on the ball while it is loose, otherwise on hoops[1] in
                // attackingRight and on hoops[0] if not. The second search below uses the same
                // entity.
                int first = (entity = board.isLoose() ? board : hoops[attackingRight ? 1 : 0])
                        .findNearestIndex(true, -1, false);
                if (players[first].state != 27
                        && players[first].state != 12
                        && players[first].state != 15
                        && players[first].state != 25
                        && players[first].state != 4
                        && players[first].state != -1) {
                    players[first].setState(12);
                    players[first].subState = 50;
                }
                // If the first unit does not hold the marker, all markers are demoted and its
                // value halved, turning 4 into 2 or 262144 into 131072.
                if (players[first].controlBits != 2
                        && players[first].controlBits != 131072) {
                    for (int i = 0; i < 10; i++) {
                        if (players[i].controlBits == 2 || players[i].controlBits == 131072) {
                            players[i].controlBits <<= 1;
                        }
                    }
                    players[first].controlBits >>= 1;
                }
                int second = entity.findNearestIndex(false, -1, false);
                if (players[second].state != 27
                        && players[second].state != 12
                        && players[second].state != 15
                        && players[second].state != 25
                        && players[second].state != 4
                        && players[second].state != -1) {
                    players[second].setState(12);
                    players[second].subState = 50;
                }
                // Only the first and second units remain in state 12.
                for (int i = 0; i < 10; i++) {
                    if (i != first && i != second && players[i].state == 12) {
                        players[i].setState(0);
                    }
                }
                return;
            }
            case 26: {
                int i = 0;
                while (i <= 9) {
                    int overlay;
                    if (players[i].firstTeam != players[Board.focusSlot].firstTeam
                            && players[i].markTarget == Board.focusSlot) {
                        overlay = 170 + Entity.randomRange(0, 3);
                    } else {
                        overlay = 0;
                    }
                    players[i].overlayIndex = overlay;
                    i++;
                }
                // This is set after the loop so the focus unit's overlay replaces the value the
                // loop gave it.
                players[Board.focusSlot].overlayIndex = 167 + Entity.randomRange(0, 5);
                return;
            }
            case 27: {
                shotClock = 24;
                clockRunning = false;
                shotClockRunning = false;
                noiseLevel = 0;
                setComboMode(0);
                recording = true;
                replaying = false;
                showAnnouncement(teamStats[0] > teamStats[19] ? 7 : 8);
                // A tie counts as false here, which picks mode 8 and sound 3.
                boolean leftWins = teamStats[0] > teamStats[19];
                for (int k = 0; k <= 9; k++) {
                    int overlay;
                    // Units whose firstTeam differs from leftWins get overlay 170; the rest get 167
                    // plus a roll of 0 to 5.
                    if (players[k].firstTeam != leftWins) {
                        overlay = 170;
                    } else {
                        overlay = 167 + Entity.randomRange(0, 5);
                    }
                    players[k].overlayIndex = overlay;
                    if (players[k].hasBall) {
                        players[k].setState(0);
                        players[k].allowBonus = 0;
                    }
                }
                track = leftWins ? 4 : 3;
                break;
            }
            case 30: {
                // Runs only for a callCode inside rulesOff whose flag is not 1, and never
                // on screenState 32.
                if (callCode >= 0 && callCode < rulesOff.length
                        && rulesOff[callCode] != 1
                        && gameMode != 32) {
                    offenderIndex = unitIndex;
                    stepCount = 0;
                    bannerCode = callCode;
                    lastAction = -1;
                    clockRunning = false;
                    shotClockRunning = false;
                    noiseLevel = 0;
                    setComboMode(0);
                    applyAction(unitIndex, 15);
                    // Slots 0, 4, 5 and 6 add to stats 11 and 14 + difficulty.
                    if (callCode >= 4 && callCode <= 6 || callCode == 0) {
                        addStat(offenderIndex, 11, 1);
                        addStat(offenderIndex, 14 + period, 1);
                    }
                    if (callCode == 2) {
                        Effects.playOnce(-1);
                    } else {
                        Effects.playOnce(9);
                    }
                }
                return;
            }
            case 31: {
                lastAction = -1;

                // Periods 0 and 1 focus unit 0 when tipWinnerSide is 0; period 2 does the
                // reverse. Later periods keep the current focusSlot.
                if ((period == 0 || period == 1)) {
                    Board.focusSlot = (tipWinnerSide == 0) ? 0 : 5;

                } else if (period == 2) {
                    Board.focusSlot = (tipWinnerSide == 0) ? 5 : 0;
                }

                // A focus in group 0 to 4 picks unit 8, otherwise unit 3.
                int slot = Board.focusSlot <= 4 ? 8 : 3;
                startPeriod();
                tickerFrame = 0;
                processCommands();
                enqueueCommand(1, 0, 0);
                if (period < 4) {
                    if (slot <= 4 && players[0].attacksRight || slot > 4 && players[5].attacksRight) {
                        cameraX = 10;
                    } else {
                        // For example, mapCols 40 gives 320 - 10 - 176 = 134.
                        cameraX = mapCols * 8 - 10 - 176;
                    }
                    for (int i = 0; i < 10; i++) {
                        players[i].setAnim(0, players[i].variant);
                        players[i].setState(36);
                        // When flipped, units 0 to 4 start below 59392; when not flipped, units 6
                        // to 9 do. All others start above it. The offset is a roll of 30 to 150
                        // shifted left 8, from 7680 to 38400.
                        players[i].posX = userTeamHome && i < 5 || !userTeamHome && i > 5
                                ? Unit.CENTRE_X - (Entity.randomRange(30, 150) << 8)
                                : Unit.CENTRE_X + (Entity.randomRange(30, 150) << 8);
                        // posY steps by 60 << 8 = 15360 per position in the group, so unit 7
                        // gets 55296 + 30720 = 86016.
                        players[i].posY = 55296 + (i % 5 * 60 << 8);
                        players[i].subState = 303;
                        players[i].hasBall = false;
                    }
                    // 2147418112 is 0x7FFF0000, the same high-half test used in cases 3 and 6. Bit
                    // 31 is not included.
                    if ((players[slot].controlBits & 2147418112) != 0) {
                        applyAction(slot, 12);
                    }

                    setLayout(4);
                    players[slot].targetX = players[slot].attacksRight ? 1536 : 118016;
                    Unit unit = players[slot];
                    unit.targetY = 39296;
                    players[slot].hasBall = true;
                    board.setStateFlags(0);
                    board.setStateFlags(1);
                    board.holderIndex = slot;
                    board.lastHolderIndex = slot;
                    menuOpen = false;
                } else {
                    if ((players[0].controlBits & 2147418112) != 0) {
                        applyAction(0, 12);
                    }

                    cameraX = 144;

                    for (int i = 0; i < 10; ++i) {
                        players[i].setAnim(0, players[i].variant);
                        players[i].setState(36);
                        Entity entity = players[i];
                        int[] table;
                        int index;
                        if (userTeamHome) {
                            table = positionTable;
                            index = i;
                        } else {
                            table = positionTable;
                            // Without flipped, the two groups swap table rows: unit 2 reads row 7
                            // and unit 8 reads row 3. Each row is a pair, base icon at index * 2
                            // and base Y at index * 2 + 1, so positionTable needs 20 entries.
                            index = i < 5 ? i + 5 : i - 5;
                        }

                        entity.targetX = table[index << 1];
                        entity = players[i];
                        int[] table2;
                        int index2;
                        if (userTeamHome) {
                            table2 = positionTable;
                            index2 = i;
                        } else {
                            table2 = positionTable;
                            index2 = i < 5 ? i + 5 : i - 5;
                        }

                        entity.targetY = table2[(index2 << 1) + 1];
                        players[i].posX = userTeamHome && i < 5 || !userTeamHome && i > 5
                                ? Unit.CENTRE_X - (Entity.randomRange(30, 150) << 8)
                                : Unit.CENTRE_X + (Entity.randomRange(30, 150) << 8);
                        Unit unit = players[i];
                        unit.posY = 55296 + (i % 5 * 60 << 8);
                        players[i].subState = 302;
                        players[i].hasBall = false;
                    }

                    board.setStateFlags(0);
                    board.posX = -25600;
                    menuOpen = false;
                }
                return;
            }
            case 32: {
                applyAction(unitIndex, 15);
                shotClock = 24;
                clockRunning = false;
                shotClockRunning = false;
                noiseLevel = 0;
                setComboMode(0);
                bannerCode = 9;
                Effects.playOnce(-1);
                recording = true;
                replaying = false;
                stepCount = 0;
                return;
            }
            default:
                return;
        }

        // Reached only from case 27 and the saveData branch of case 17; every other case returns
        // before this.
        Effects.playTrack(track, false);
    }

    // Copies the slot's 9 rule flags from the saved data.
    private static void loadRuleFlags(int slot) {
        byte[] data;
        int offset;
        // Slot 0 reads saveData bytes 22 to 30 and any other slot bytes 31 to 39. rulesOff
        // needs at least 9 entries.
        if (slot == 0) {
            data = saveData;
            offset = 22;
        } else {
            data = saveData;
            offset = 31;
        }
        System.arraycopy(data, offset, rulesOff, 0, 9);
    }

  // Returns an event code (0-3) when something must be handled, -1 otherwise.
  private static int updateClockAndRules() {
    // elapsed is the time since the previous call, because lastClockTime is reset to startTime on every
    // path through this method.
    elapsed=0;
    if(clockRunning) {
      elapsed = startTime - lastClockTime;
      // Read before gameClock is reduced so that secondChanged can detect when the shown
      // seconds value ticks over.
      int prevSecond = getClockPart(1);
      gameClock -= elapsed;

      boolean secondChanged = false;
      // In modes sharing a low bit with 7, an expired timer only forces a default action and
      // returns; no event codes are checked on that call.
      if(gameClock <= 0 && (gameMode&7) != 0) {
        if(!board.hasFlag(36)) {
          endPeriod();
        }
        gameClock = 0;
        lastClockTime = startTime;
        return -1;
      }
      if(gameClock <= 0 && gameMode == 8) {
        gameClock = 0;
        clockRunning = false;
        bannerCode = 9;
        stepCount = 0;
      } else {
        int newSecond = getClockPart(1);
        if(newSecond != prevSecond) {
          secondChanged = true;
        }
      }
      lastClockTime = startTime;

      // The event checks run in fixed priority: 3, then 2, then 1, then 0. Only the first match is
      // reported on a call.
      if(gameMode <= 4) {
        if(!ballInFrontCourt) {
          if(board.hasHolder()) {
            ballInFrontCourt = players[board.holderIndex].attacksRight
              ? players[board.holderIndex].posX > Unit.CENTRE_X
              : players[board.holderIndex].posX < Unit.CENTRE_X;
          }
        } else if(rulesOff[3] == 0 && board.hasHolder()
            && (players[board.holderIndex].attacksRight
              ? players[board.holderIndex].posX < 57344
              : players[board.holderIndex].posX > 61440) ) {
          offenderIndex = board.holderIndex;
          return 3;
        }
        if(shotClockRunning) {
          if(secondChanged) {
            // shotClock drops once per change in the displayed seconds, not once per call.
            shotClock--;
          }
          if(shotClock <= 0) {
            if(rulesOff[2] == 1 || board.hasFlag(4))
            {
              shotClock = 0;
            } else {
              shotClock = 0;
              offenderIndex = board.holderIndex;
              return 2;
            }
          } else if(shotClock <= 16 && !ballInFrontCourt
                    && board.hasHolder() && rulesOff[1] == 0) {
            offenderIndex = board.holderIndex;
            return 1;
          }
          // Code 0 reports the lowest-indexed unit with a negative cooldown.
          for(int i=0; i<10; i++) {
            if(players[i].timeout < 0) {
              offenderIndex = i;
              return 0;
            }
          }
        }
      }
    } else {
      lastClockTime = startTime;
    }
    return -1;
  }

  private static int getClockPart(int part) {
    // Rounds up, so any remainder counts as a whole unit. For example, 4001 gives 3, and 4000
    // gives 2. Part 0 returns whole 60s, and any other part returns the remainder.
    int totalSeconds = (int)gameClock / 2000;
    if(gameClock % 2000 != 0) {
      totalSeconds++;
    }
    if(part == 0) {
      return totalSeconds / 60;
    }
    return totalSeconds % 60;
  }

  public static void endPeriod() {
    frameDelay = 80;
    int unit;
    int action;
    if(period >= 3 && teamStats[0] != teamStats[19]) {
      unit = 0;
      action = 27;
    } else {
      unit = board.channel;
      action = 32;
    }
    applyAction(unit, action);
  }

  private static void rebuildSlotCounts() {
    // Both tables are rebuilt from zero on every call. Row 32 of zoneCounts holds units in the
    // centre band. Column 0 is for units whose firstTeam is true, and column 1 is for the rest.
    zoneCounts = new byte[33][2];
    cellRowCounts = new byte[13][2];
    for(int slot = 0; slot <= 9; slot++) {
      if(gameMode == 2 || gameMode == 1 || gameMode == 4
          || (gameMode == 16 && (slot == 0 || slot == 5))
          || ((gameMode == 8 || gameMode == 64) && slot == 0)
          || (gameMode == 32 && (slot == 0 || slot == 1 || slot == 5 || slot ==6)) ) {
        players[slot].zone = getZoneIndex(players[slot].posX, players[slot].posY);
        zoneCounts[players[slot].zone][players[slot].firstTeam ? 0 : 1]++;
      }
    }
    for(int cell = 0; cell <= 31; cell++) {
      if(cellOccupant[cell] != -1) {
        cellRowCounts[getCellRow(cell)][cellOccupant[cell] <= 4 ? 0 : 1]++;
      }
    }

    int layoutMode;
    if((players[0].controlBits & 0x7fff0000) != 0) {
      layoutMode = userTactics;
    } else {
      layoutMode = cpuTactics;
    }
    if((layoutMode & 4) == 0 && clockRunning) {
      int lineup;
      // The zone is folded into 0..15 so both halves share the lineup choice. Zone 32 falls
      // through to lineup 0.
      int zone = getZoneIndex(board.posX, board.posY);
      if(zone >= 16 && zone <= 31) {
        zone -= 16;
      }
      if(zone == 6 || zone == 7 || zone == 0 || zone == 3) {
        lineup = 1;
      } else if(zone == 2 || zone == 5 || zone == 14 || zone == 15) {
        lineup = 2;
      } else {
        lineup = 0;
      }
      if((players[0].controlBits & 0x7fff0000) != 0) {
        // The formation value is group*3+lineup. Only the lineup part changes, for example 7 with
        // lineup 2 becomes 8. Returning early when it already matches avoids re-running
        // setLayout(6).
        if(userDefenceFormation % 3 == lineup) {
          return;
        }
        userDefenceFormation = userDefenceFormation/3*3 + lineup;
      } else {
        if(cpuDefenceFormation % 3 == lineup) {
          return;
        }
        cpuDefenceFormation = cpuDefenceFormation/3*3 + lineup;
      }
      setLayout(6);
    }
  }

  // Positions past the centre line are mirrored and mapped to zones 16..31; the centre band is zone 32.
  private static int getZoneIndex(int x, int y) {
    boolean mirrored = false;
    // The centre band is tested before mirroring, so these values never reach the half-field
    // zones.
    if(x >= 46784 && x <= 72000) {
      return 32;
    }
    // Mirrors around 59392. For example, 80000 becomes 38784 and then gets 16 added to its zone.
    if(x >= Unit.CENTRE_X) {
      mirrored = true;
      x = Unit.CENTRE_X - (x - Unit.CENTRE_X);
    }
    int zoneIndex;
    if(y <= 28448) {
      zoneIndex = (x <= 27872) ? 6 : 7;
    } else if(y <= 32968) {
      if(x <= 16840) {
        zoneIndex = 0;
      } else if(x <= 27872) {
        zoneIndex = 3;
      } else if(x <= 38904) {
        zoneIndex = 8;
      } else {
        zoneIndex = 9;
      }
    } else if(y <= 42008) {
      if(x <= 16840) {
        zoneIndex = 1;
      } else if(x <= 27872) {
        zoneIndex = 4;
      } else if(x <= 38904) {
        zoneIndex = 10;
      } else {
        zoneIndex = 11;
      }
    } else if(y <= 48336) {
      if(x <= 16840) {
        zoneIndex = 2;
      } else if(x <= 27872) {
        zoneIndex = 5;
      } else if(x <= 38904) {
        zoneIndex = 12;
      } else {
        zoneIndex = 13;
      }
    } else {
      zoneIndex = (x <= 27872) ? 14 : 15;
    }
    if(mirrored) {
      zoneIndex += 16;
    }
    return zoneIndex;
  }

  public static int getCellCol(int index) {
    if(index >= 16) {
      index -= 16;
    }
    // cellTable holds 3 bytes per cell. Cells 16..31 reuse the entries for 0..15.
    return cellTable[index * 3];
  }

  public static int getCellRow(int index) {
    if(index == 32) {
      return 6;
    }
    if(index >= 16) {
      // The mirrored half uses the same row data shifted down by 7. The centre cell 32 sits on row
      // 6 between the two halves.
      return cellTable[(index - 16) * 3 + 1] + 7;
    }
    return cellTable[index * 3 + 1];
  }

  private static void setLayout(int mode) {
    switch(mode) {
      case 0:
        // The occupant table is cleared from emptyOccupants before any unit claims a cell. Links
        // are reset before placing units, and follow-up links are set afterwards.
        System.arraycopy(emptyOccupants, 0, cellOccupant, 0, 33);
        resetUnitLinks(100);
        layoutUnits(0);
        resetUnitLinks(3);
        return;
      case 2:
        System.arraycopy(emptyOccupants, 0, cellOccupant, 0, 33);
        resetUnitLinks(100);
        layoutUnits(12);
        resetUnitLinks(3);
        return;
      case 3:
        System.arraycopy(emptyOccupants, 0, cellOccupant, 0, 33);
        resetUnitLinks(100);
        layoutUnits(0);
        resetUnitLinks(3);
        return;
      case 4:
        for(int i = 0; i<10; i++) {
          int cell;
          if((players[i].controlBits & 0xFFFF) != 0) {
            int offset = players[i].attacksRight ? 16 : 0;
            cell = formationCells[60 + players[i].slot] + offset;
            // Offsets here can reach past 31 once the 16 is added. For example, 20+16 becomes 4.
            if(cell > 31) {
              cell -= 32;
            }
          } else {
            int offset = players[i].attacksRight ? 0 : 16;
            cell = formationCells[15 + players[i].slot] + offset;
          }
          players[i].targetX = cellCoords[cell << 1];
          players[i].targetY = cellCoords[(cell << 1) + 1];
        }
        return;
      case 5:
        // Steps to the next group and wraps back by 9, which keeps the lineup remainder. For
        // example, 10 becomes 13 and then 4.
        userDefenceFormation += 3;
        if(userDefenceFormation > 11) {
          userDefenceFormation -= 9;
        }
        setLayout(6);
        return;
      case 6:
        resetUnitLinks(3);
        return;
      case 7:
        // Cycles through 0, 1, 2.
        userAttackFormation = (userAttackFormation + 1) % 3;
        System.arraycopy(emptyOccupants, 0, cellOccupant, 0, 33);
        layoutUnits(1);
        return;
      default:
        return;
    }
  }

  public static void placeUnit(int unit, boolean useZone) {
    currentCell = useZone ? getZoneIndex(players[unit].posX, players[unit].posY) : players[unit].zone;
    // Any other unit in the target cell is evicted first.
    if(cellOccupant[currentCell] != unit && cellOccupant[currentCell] != -1) {
      players[cellOccupant[currentCell]].leaveCell();
    }
    if(players[unit].cell != -1) {
      cellOccupant[players[unit].cell] = -1;
    }
    // The new occupant is written last, so clearing the old cell or the home cell cannot erase it
    // when they are the same cell.
    cellOccupant[players[unit].zone] = -1;
    cellOccupant[currentCell] = (byte) unit;
    players[unit].cell = currentCell;
  }

  private static void layoutUnits(int mode) {
    int cell;
    if(mode == 0) {
      int baseFormation;
      if((players[0].controlBits & 0xFFFF) != 0) {
        baseFormation = userAttackFormation;
      } else {
        baseFormation = cpuAttackFormation;
      }
      for(int u = 0; u < 10; u++) {
        if((players[u].controlBits & 0xFFFF) == 0 || players[u].controlBits == 2) {
          players[u].cell = -1;
        } else {
          int ofs = players[u].attacksRight ? 16 : 0;
          cell = formationCells[baseFormation * 5 + players[u].slot] + ofs;
          players[u].cell = cell;
          cellOccupant[cell] = (byte) u;
          moveUnit(u, -10, 10, -5, 5);
        }
      }
    } else if(mode == 1) {
      // Only units 0..4 are placed. The active unit keeps its home cell.
      int formation = userAttackFormation;
      int ofs = players[activeUnit].attacksRight ? 16 : 0;
      int homeCell = players[activeUnit].zone;
      int leaderCell = formationCells[formation * 5 + players[activeUnit].slot] + ofs;
      cellOccupant[homeCell] = (byte) activeUnit;
      for(int u = 0; u <= 4; u++) {
        if((players[u].controlBits & 0xFFFF) == 0 || u == activeUnit) {
          continue;
        }
        cell = formationCells[formation * 5 + players[u].slot] + ofs;
        // A teammate whose formation cell is the leader's home cell takes the leader's formation
        // cell instead.
        if(cell != homeCell) {
          players[u].cell = cell;
        } else {
          cell = leaderCell;
          players[u].cell = cell;
        }
        cellOccupant[cell] = (byte) u;
        moveUnit(u, -10, 10, -5, 5);
      }
    } else if(mode == 12) {
      for(int u = 0; u < 10; u++) {
        if((players[u].controlBits & 0xFFFF) != 0) {
          int ofs = players[u].attacksRight ? 16 : 0;
          // mode*5 is 60, the same offsets block that setLayout case 4 uses.
          cell = formationCells[mode * 5 + players[u].slot] + ofs;
          if(cell > 31) {
            cell -= 32;
          }
          players[u].cell = cell;
          cellOccupant[cell] = (byte) u;
          moveUnit(u, -10, 10, -5, 5);
        } else {
          players[u].cell = -1;
        }
      }
    }
  }

  private static void resetUnitLinks(int mode) {
    int u;
    if(mode == 100) {
      for(u = 0; u < 10; u++) {
        if((players[u].controlBits & 0x7fff0000) != 0) {
          players[u].linkFront = -1;
          players[u].linkLead = -1;
          players[u].linkRear = -1;
          // Pairs each unit with its counterpart on the other side, for example 0 with 5 and 3
          // with 8.
          players[u].linkPartner = u >= 5 ? u - 5 : u + 5;
        } else {
          players[u].linkFront = -1;
          players[u].linkPartner = -1;
          players[u].linkLead = -1;
          players[u].linkRear = -1;
        }
      }
    } else if(mode == 3) {
      int formation;
      if((players[0].controlBits & 0x7fff0000) != 0) {
        formation = userDefenceFormation;
      } else {
        formation = cpuDefenceFormation;
      }
      for(u = 0; u < 10; u++) {
        if((players[u].controlBits & 0x7fff0000) != 0) {
          int ofs = players[u].attacksRight ? 0 : 16;
          int cell = formationCells[formation * 5 + players[u].slot] + ofs;
          // Cells past 32 are clamped to the centre cell.
          if(cell > 32) {
            cell = 32;
          }
          players[u].cell = cell;
          moveUnit(u, -10, 10, -5, 5);
        }
      }
    }
  }

  public static void moveUnit(int unit, int minDx, int maxDx, int minDy, int maxDy) {
    int sign = players[unit].attacksRight ? 1 : -1;
    players[unit].moved = false;
    // Shifted by 8 to match the 8 fractional bits that positions carry, as updateCamera's >>8
    // shows.
    int fx = Entity.randomRange(minDx, maxDx) << 8;
    int fy = Entity.randomRange(minDy, maxDy) << 8;
    // A unit follows its lead first, then its cell, then its partner. With none of these set, it
    // keeps its target and moved stays false.
    if(players[unit].linkLead != -1) {
      players[unit].targetX = players[players[unit].linkLead].posX - sign * fx;
      players[unit].targetY = players[players[unit].linkLead].posY + fy;
    } else if(players[unit].cell != -1) {
      players[unit].targetX = fx * sign + cellCoords[players[unit].cell << 1];
      players[unit].targetY = fy + cellCoords[(players[unit].cell << 1) + 1];
    } else if(players[unit].linkPartner != -1) {
      players[unit].targetX = players[players[unit].linkPartner].posX - sign * fx;
      players[unit].targetY = players[players[unit].linkPartner].posY + fy;
    } else {
      return;
    }
    players[unit].applyMove();
  }

  public static int findTarget(int unit, boolean allowFallback) {
    // An existing pick on the same side takes precedence over all scoring.
    if(Unit.pickIndex >= 0 && players[Unit.pickIndex].firstTeam == players[unit].firstTeam) {
      return Unit.pickIndex;
    }
    if(gameMode == 32) {
      // Units 0 and 1 target each other. Other units map to 11-unit, for example 5 to 6.
      if(unit <=1) {
        return 1 - unit;
      }
      return 11 - unit;
    }
    int best = -1;
    int bestScore = 0;
    int lastIdx = 0;
    int blocked = 0;
    int from = players[unit].firstTeam ? 0 : 5;
    int to = players[unit].firstTeam ? 4 : 9;
    int[] dist = new int[5];
    int[] votes = new int[5];

    for(int j = from; j <= to; j++) {
      dist[players[unit].firstTeam ? j : j - 5] = Entity.distSquared(
        players[unit].posX, players[unit].posY, players[j].posX, players[j].posY);
    }
    // Each pair gives one vote to the nearer unit, and a tie goes to the later one. The unit's own
    // entry has distance 0, so it usually collects the most votes.
    for(int p = 0; p < 4; p++) {
      for(int q = p + 1; q < 5; q++) {
        if(dist[p] >= dist[q]) {
          votes[q]++;
        } else {
          votes[p]++;
        }
      }
    }
    for(int o = from; o <= to; o++) {
      if(o != unit) {
        lastIdx = o;
        if(!differ(players[unit].attacksRight, players[unit].posX > Unit.CENTRE_X)
            || !differ(players[unit].attacksRight, players[o].posX >= players[unit].posX)) {
          if(differ(players[unit].attacksRight, players[unit].posX < Unit.CENTRE_X)
              && differ(players[o].attacksRight, players[o].posX > Unit.CENTRE_X)) {
            blocked++;
          } else {
            int score = players[o].scoreFor(votes[players[unit].firstTeam ? o : o - 5]);
            // bestScore starts at 0, so a candidate must score above zero to be chosen.
            if(score > bestScore) {
              bestScore = score;
              best = o;
            }
          }
        }
      }
    }
    if(best == -1 && allowFallback) {
      // If all four teammates are blocked, the unit falls back to itself. Otherwise it falls back
      // to the last teammate examined.
      best = blocked == 4 ? unit : lastIdx;
    }
    return best;
  }

  private static void updateShake() {
    // A phase of n gives n frames of shake, with offsets alternating between +2 and -2.
    if(shakeFrames-- > 0) {
      shakeX = shakeX >= 0 ? -2 : 2;
      shakeY = shakeY >= 0 ? -2 : 2;
      return;
    }
    shakeY = 0;
    shakeX = 0;
  }

  public static void updateCamera(boolean instant) {
    if(replaying) {
      // Replays positions stored while recording was on, two shorts per index.
      cameraX=savedPositions[replayCursor<<1];
      cameraY=savedPositions[(replayCursor<<1)+1];
      return;
    }

     boolean leftFacing = players[0].attacksRight;
     int velY;
     int targetX = board.posX >> 8;
     int targetY = board.posY >> 8;
     int velX = board.moveDx >> 8;
     velY = 0;
     if(gameMode == 8) {
       targetX = players[0].posX >> 8;
       targetY = players[0].posY >> 8;
       velX = players[0].moveDx >> 8;
       velY = players[0].moveDy >> 8;
     } else if(board.hasHolder()) {
       targetX = players[board.holderIndex].posX >> 8;
       targetY = players[board.holderIndex].posY >> 8;
       velX = players[board.holderIndex].moveDx >> 8;
       velY = players[board.holderIndex].moveDy >> 8;
       if(players[board.holderIndex].state == 25 || players[board.holderIndex].state == 10) {
         autoScroll = false;
         velX = velX < 0 ? -4 : 4;
       } else {
         autoScroll = true;
       }
     } else if(board.hasFlag(12320)) {
         autoScroll = false;
         velX = velX < 0 ? -4 : 4;
     } else {
       autoScroll = true;
     }

     int prevX = cameraX;
     int leftMargin;
     int rightMargin;
     if(leftFacing) {
       leftMargin = gameMode == 8 ? 10 : (attackingRight ? 30 : 141);
       rightMargin = attackingRight ? 35 : 146;
     } else {
       leftMargin = attackingRight ? 30 : 141;
       rightMargin = attackingRight ? 35 : 146;
     }

     // A zero velocity is treated as 4 so the camera still closes any gap.
     int absV = velX < 0 ? -velX : (velX == 0 ? 4 : velX);
     // The camera eases by absV+4 per call and snaps when that closes the gap. For example, a gap
     // of 30 with velX 6 moves it 10. The margins leave a 5-pixel window where it stays still.
     if(cameraX > targetX - leftMargin) {
        cameraX = (instant || cameraX - (targetX - leftMargin) <= absV + 4)
            ? targetX - leftMargin
            : cameraX - absV - 4;
     } else if(cameraX < targetX - rightMargin) {
       cameraX = (instant || (targetX - rightMargin - cameraX) <= absV + 4)
           ? targetX - rightMargin
           : cameraX + absV + 4;
     }

     // When stationary, cameraY is held within targetY-124..targetY-120. When moving, it follows
     // velY only toward that window.
     if(velY == 0) {
       if(cameraY > targetY - 120) {
         cameraY = targetY - 120;
       } else if(cameraY < targetY - 124) {
         cameraY = targetY - 124;
       }
     } else if(cameraY > targetY - 124 && velY < 0 || cameraY < targetY - 120 && velY > 0) {
       cameraY+=velY;
     }
     if(cameraX < 0) {
       cameraX = 0;
     } else if(cameraX > maxCameraX) {
       cameraX = maxCameraX;
     }
     // When autoScroll is on, the edges keep a 10-pixel inset, approached 4 pixels per call.
     if(cameraX < 10 && autoScroll) {
       cameraX = instant ? 10 : prevX + 4;
       if(cameraX > 10) {
         cameraX = 10;
       }
     } else if(cameraX > maxCameraX - 10 && autoScroll) {
       cameraX = instant ? maxCameraX - 10 : prevX - 4;
       if(cameraX < maxCameraX - 10) {
         cameraX = maxCameraX - 10;
       }
     }
     if(cameraY < 0) {
       cameraY = 0;
     } else if(cameraY > mapRows * 8 - 204 + 24) {
         cameraY = mapRows * 8 - 204 + 24;
     }
     if(recording) {
       // Values are stored as shorts. Coordinates outside the short range would not replay
       // correctly.
       savedPositions[replayEnd << 1] = (short) cameraX;
       savedPositions[(replayEnd << 1) + 1] = (short) cameraY;
     }
  }

  private static void redrawTiles(int px, int py) {
      // Tiles are 8 pixels. The 176-pixel view spans 22 tiles, and the 184-pixel buffer spans 23.
      int tileX = px >> 3;
      int tileRight = tileX + 22;
      int tileY = py >> 3;
      int tileBottom = tileY + bufferRows;
      // A large jump redraws the whole visible tile area.
      if(tilesDirty || (lastTileX > tileX ? lastTileX - tileX : tileX - lastTileX) > 23
          || (lastTileY > tileY ? lastTileY - tileY : tileY - lastTileY) > viewHeight / 8 + 1) {
        tilesDirty = false;
        lastTileX = tileX;
        lastTileY = tileY;
        lastTileRight = tileRight;
        lastTileBottom = tileBottom;
        drawTiles(tileX, tileY, tileRight, tileBottom);
      }

      int endA;
      int startA;
      // Only the newly exposed columns are drawn. After a full redraw, lastTileX already equals
      // tileX, so this step is skipped.
      if(lastTileX != tileX) {
        if(lastTileX < tileX) {
          startA = lastTileRight + 1;
          endA = tileRight;
        } else {
          startA = tileX;
          endA = lastTileX - 1;
        }
        drawTiles(startA, tileY, endA, tileBottom);
        lastTileX = tileX;
        lastTileRight = tileRight;
      }

      int endB;
      int startB;
      if(lastTileY != tileY) {
        if(lastTileY < tileY) {
          startB = lastTileBottom + 1;
          endB = tileBottom;
        } else {
          startB = tileY;
          endB = lastTileY - 1;
        }
        drawTiles(tileX, startB, tileRight, endB);
        lastTileY = tileY;
        lastTileBottom = tileBottom;
      }

      // The buffer wraps around, so the view may be split into up to four pieces.
      int x = px % 184;
      int y = py % bufferHeight;
      int rx = (px + 176) % 184;
      int ry = (py + viewHeight) % bufferHeight;
      int srcX;
      int srcY;
      int srcW;
      int srcH;
      int dstX;
      int dstY;
      // Example: px 170 gives x 170 and rx 162. The first 14 pixels come from the buffer's right
      // end, and the remaining 162 come from its start.
      if(rx > x) {
        if(ry > y) {
          srcX = x;
          srcY = y;
          srcW = 176;
          srcH = viewHeight;
          dstX = 0;
          dstY = viewTop;
        } else {
          blitBuffer(x, y, 176, viewHeight - ry, 0, viewTop);
          srcX = x;
          srcY = 0;
          srcW = 176;
          srcH = ry;
          dstX = 0;
          dstY = viewTop + viewHeight - ry;
        }
      } else if(ry > y) {
        blitBuffer(x, y, 176 - rx, viewHeight, 0, viewTop);
        srcX = 0;
        srcY = y;
        srcW = rx;
        srcH = viewHeight;
        dstX = 176 - rx;
        dstY = viewTop;
      } else {
        blitBuffer(x, y, 176 - rx, viewHeight - ry, 0, viewTop);
        blitBuffer(x, 0, 176 - rx, ry, 0, viewTop + viewHeight - ry);
        blitBuffer(0, y, rx, viewHeight - ry, 176 - rx, viewTop);
        srcX = 0;
        srcY = 0;
        srcW = rx;
        srcH = ry;
        dstX = 176 - rx;
        dstY = viewTop + viewHeight - ry;
      }
      blitBuffer(srcX, srcY, srcW, srcH, dstX, dstY);
  }

    // Draws map tiles into the wrapping off-screen buffer.
    private static void drawTiles(int startCol, int startRow, int endCol, int endRow) {
        int destClipX = 0;
        int tileRow = (startRow << 3) % bufferHeight;
        for (int row = startRow; row <= endRow; row++) {
            int tileCol = (startCol << 3) % 184;
            for (int col = startCol; col <= endCol; col++) {
                int i;
                if (col < 0 || col >= mapCols || row < 0 || row >= mapRows) {
                    i = -1;
                } else {
                    i = (row * mapCols + col) << 1;
                }
                if (i >= 0) {
                    int num = tileMap[i + 1] & 255 | (tileMap[i] & 15) << 8;
                    int b2 = tileMap[i] & 128;
                    int b1 = tileMap[i] & 64;
                    boolean useBackground = (tileMap[i] & 32) == 0;
                    int y = num / (useBackground ? backgroundCols : logoCols) << 3;
                    int x = num % (useBackground ? backgroundCols : logoCols) << 3;
                    int b = 0;
                    if (b2 != 0) {
                        b = 2;
                    }
                    if (b1 != 0) {
                        b |= 1;
                    }
                    bufferGraphics.setClip(tileCol, tileRow, 8, 8);
                    Image source = useBackground ? backgroundImage : logoImage;
                    if (y + 8 <= source.getHeight()) {
                        bufferGraphics.drawRegion(source, x, y, 8, 8, b, tileCol, tileRow, 20);
                    }
                }
                tileCol += 8;
                if (tileCol >= 184) {
                    tileCol -= 184;
                }
            }
            tileRow += 8;
            if (tileRow >= bufferHeight) {
                tileRow -= bufferHeight;
            }
        }
    }

    private static void blitBuffer(int srcX, int srcY, int width, int height, int dstX, int dstY) {
        setClipRect(graphics, dstX, dstY, width, height);
        drawImageAt(bufferImage, dstX - srcX, dstY - srcY);
    }

    private static void drawPanel(int fillColor, int outlineColor, int x, int y, int width, int height) {
        setClipRect(graphics, 0, 0, 176, 204);
        if (fillColor != -1) {
            graphics.setColor(fillColor);
            graphics.fillRect(x, y, width, height);
        }
        if (outlineColor != -1 && outlineColor != fillColor) {
            graphics.setColor(outlineColor);
            graphics.drawRect(x, y, width - 1, height - 1);
        }
    }

    private static void drawClipped(int x, int y, int width, int height) {
        setClipRect(graphics, x, y, width, height);
        drawPanel(0, -1, x, y, width, height);
        setClipRect(graphics, 0, 0, 176, 204);
    }

    private static void setClipRect(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    private static void drawLine(int x, int y, int xe, int ye) {
        graphics.drawLine(x, y, xe, ye);
    }

    private static void drawImageAt(Image image, int x, int y) {
        graphics.drawImage(image, x, y, 20);
    }

    private static void fillRectAt(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    private static void drawScrollingText(String text, int y, int align) {
        drawGlyphs = false;
        layoutText(text, 0, 0, align);
        drawGlyphs = true;
        int offset = (int) (-frameTime % ((textWidth + 40) / 2)) * 2;
        while (offset < 176) {
            layoutText(text, offset, y, align);
            offset += textWidth + 40;
        }
    }

    private static int layoutText(String text, int x, int y, int align) {
        return layoutText(text, x, y, align, 1000);
    }

    private static int layoutText(String text, int x, int y, int align, int bound) {
        if (text == null) {
            return 0;
        }
        int length = text.length();
        int textX = 0;
        int textY = 0;
        int index = 0;
        int advance = 0;
        int maxWidth = 0;
        int position = align & 61440;
        int font = align & 15;
        int widthD = (align & 16711680) >> 16;
        textHeight = 0;
        if (textPaged) {
            textX = textY = textPageStart;
            textLastPage = false;
        }
        int hAlign = align & 240;
        int charIndex = FONT_SPRITES[position >> 12];
        int lines = 0;
        while (textX < length) {
            int lineWidth = 0;
            index = textY + 1;
            advance = 0;
            while (textY < length) {
                char ch = text.charAt(textY);
                if (ch == '^') {
                    textY++;
                    break;
                }
                if (ch == '|') {
                    textY += 2;
                    continue;
                }
                int charW = ch >= '!' && ch <= 'z' ? sprites[charIndex].frameWidth(ch - 33) : ch == '©' ? sprites[charIndex].frameWidth(92) : ch != 'º' && ch != '°' ? (ch == '¡' ? sprites[charIndex].frameWidth(119) : (ch < '¿' || ch > 'ÿ' ? (ch == '{' ? sprites[charIndex].frameWidth(97) : lineWidth == 0 ? 0 : 3) : sprites[charIndex].frameWidth(accentGlyphs[ch - 191]))) : sprites[charIndex].frameWidth(93);
                if ((lineWidth += charW) > bound) {
                    if (textY > 0) {
                        textY++;
                    }
                    if (advance > 0) {
                        lineWidth = advance;
                        textY = index + 1;
                    }
                    break;
                }
                if (ch == ' ') {
                    char cNext = '\u0000';
                    if (textY + 1 < length) {
                        cNext = text.charAt(textY + 1);
                    }
                    if (cNext != '!' && cNext != ':') {
                        advance = lineWidth - 3;
                        index = textY;
                    }
                } else if (ch == '.' || ch == '!' || ch == ':') {
                    advance = lineWidth;
                    index = textY;
                }
                textY++;
            }
            if (maxWidth < lineWidth) {
                maxWidth = lineWidth;
            }
            if (drawGlyphs) {
                int drawX = hAlign == 32 ? x - lineWidth
                        : (hAlign == 16 ? x - lineWidth / 2 : x);
                for (int pos = textX; pos < textY; pos++) {
                    int ch2 = text.charAt(pos);
                    if (ch2 == '^') {
                        break;
                    }
                    if (ch2 == '|') {
                        pos++;
                        font = text.charAt(pos) - 48;
                    } else {
                        if (ch2 < '\u0080') {
                            if (ch2 < '!' || ch2 > 'z') {
                                if (ch2 == '{') {
                                    ch2 = 97;
                                } else {
                                    drawX += (pos == textX ? 0 : 3);
                                    continue;
                                }
                            } else {
                                ch2 -= 33;
                            }
                        } else if (ch2 == '©') {
                            ch2 = 92;
                        } else if (ch2 == '¡') {
                            ch2 = 119;
                        } else if (ch2 == 'º' || ch2 == '°') {
                            ch2 = 93;
                        } else if (ch2 < '¿' || ch2 > 'ÿ') {
                            drawX += (pos == textX ? 0 : 3);
                            continue;
                        } else {
                            ch2 = accentGlyphs[ch2 - 191];
                        }
                        if (y < -widthD || y > 204 + widthD) {
                            continue;
                        }
                        if (drawX >= 0) {
                            sprites[charIndex].drawFrame(graphics, ch2, drawX, y, 0, 0, 0, font, -1);
                        }
                        drawX += sprites[charIndex].frameWidth(ch2);
                    }
                }
            }
            textX = textY;
            y += widthD;
            textHeight += widthD;
            lines++;
            if (textPaged) {
                if (textX >= length) {
                    textLastPage = true;
                }
                if (lines >= 3) {
                    textNextPage = textX;
                    break;
                }
            }
        }
        textWidth = maxWidth;
        return lines;
    }

    public static boolean isHeld(int keyBits) {
        return (heldBits & keyBits) != 0;
    }

    public static boolean wasPressed(int keyBits) {
        return (pressedBits & keyBits) != 0;
    }

    private static int keyToFlag(int keyCode) {
        switch (keyCode) {
            case -22:
                return 2097152;
            case -21:
                return 1048576;
            case -20:
            case 20:
                return 16;
            case -6:
            case 6:
                return 2;
            case -5:
            case 5:
                return 8;
            case -2:
            case 2:
                return 4;
            case -1:
            case 1:
                return 1;
            case 21:
                return 1048576;
            case 22:
                return 2097152;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                return 256 << keyCode - 48;
            default:
                return 0;
        }
    }

    protected final void keyPressed(int key) {
        key = Math.abs(key);
        lastKeyBit = keyToFlag(key);
        keyBits |= lastKeyBit;
        keyRepeatFrames = 0;
        updateCheatCode();
    }

    // Tracks key sequences entered on screens 3 and 5 and applies the matching cheat.
    private static void updateCheatCode() {
        int saveCheatState;
        if (cheatIndex < 5) {
            if (screenId == 5 || screenId == 3) {
                if (activeCheat == -1) {
                    if (screenId == 3) {
                        if (keyBits == cheatSimWins[cheatIndex]) {
                            saveCheatState = 5;
                            ++cheatIndex;
                        } else if (keyBits == cheatUnlockAll[cheatIndex]) {
                            saveCheatState = 3;
                            ++cheatIndex;
                        } else {
                            cheatIndex = 0;
                            saveCheatState = -1;
                        }
                    } else if (keyBits == cheatWin[cheatIndex]) {
                        saveCheatState = 0;
                        ++cheatIndex;
                    } else if (keyBits == cheatLose[cheatIndex]) {
                        saveCheatState = 1;
                        ++cheatIndex;
                    } else if (keyBits == cheatEndPeriod[cheatIndex]) {
                        saveCheatState = 2;
                        ++cheatIndex;
                    } else if (keyBits == cheatClearScores[cheatIndex]) {
                        saveCheatState = 4;
                        ++cheatIndex;
                    } else {
                        cheatIndex = 0;
                        saveCheatState = -1;
                    }

                    activeCheat = saveCheatState;
                } else if (keyBits == cheatWin[cheatIndex] && activeCheat == 0) {
                    ++cheatIndex;
                } else if (keyBits == cheatLose[cheatIndex] && activeCheat == 1) {
                    ++cheatIndex;
                } else if (keyBits == cheatEndPeriod[cheatIndex] && activeCheat == 2) {
                    ++cheatIndex;
                } else if (keyBits == cheatUnlockAll[cheatIndex] && activeCheat == 3) {
                    ++cheatIndex;
                } else if (keyBits == cheatClearScores[cheatIndex] && activeCheat == 4) {
                    ++cheatIndex;
                } else if (keyBits == cheatSimWins[cheatIndex] && activeCheat == 5) {
                    ++cheatIndex;
                } else {
                    cheatIndex = 0;
                    activeCheat = -1;
                }
            } else {
                cheatIndex = 0;
                activeCheat = -1;
            }
        }

        if (cheatIndex == 5) {
            if (activeCheat == 0) {
                if (gameMode <= 4) {
                    if (teamStats[0] <= teamStats[19]) {
                        teamStats[0] = (short) (teamStats[19] + 1);
                    }

                    if (period < 3) {
                        period = 3;
                    }

                    gameClock = 1000L;
                } else if (gameMode == 8) {
                    gameClock = 1000L;
                    teamStats[0] = 99;
                } else if (gameMode == 16) {
                    players[5].setState(-1);
                    players[0].setState(33);
                    players[0].subState = 112;
                    Unit.contestScores[0] = 99;
                }
            } else if (activeCheat == 1 && gameMode <= 4) {
                if (teamStats[19] <= teamStats[0]) {
                    teamStats[19] = (short) (teamStats[0] + 1);
                }

                if (period < 3) {
                    period = 3;
                }

                gameClock = 1000L;
            } else if (activeCheat == 2) {
                gameClock = 1000L;
            } else if (activeCheat == 4 && gameMode <= 4) {
                gameClock = 1000L;
                teamStats[0] = 0;
                teamStats[19] = 0;
            } else if (activeCheat == 5) {
                favourUserTeam = !favourUserTeam;
            } else {
                saveData[14] = 5;
                saveData[15] = 8;
                saveData[18] = 50;
                saveData[19] = 1;
                saveData[20] = 1;
                saveData[21] = 8;
                persistSaveData(true);
            }

            cheatIndex = 0;
            activeCheat = -1;
        }
    }

    protected final void keyReleased(int key) {
        releasedBits |= keyToFlag(key);
        keyRepeatFrames = 0;
        lastKeyBit = 0;
    }

    public static void clearInput() {
        releasedBits = 0;
        keyBits = 0;
        heldBits = 0;
        lastKeyBit = 0;
        pressedBits = 0;
        releasedPressBits = 0;
        allBits = 0;
    }

    public static void clearHeldBits() {
        heldBits &= -8209;
        heldBits &= -257;
    }

    private static void updateInput() {
        pressedBits = keyBits;
        releasedPressBits = releasedBits;
        heldBits |= pressedBits;
        heldBits &= ~releasedPressBits;
        keyBits = releasedBits = 0;

        if ((screenId == 13 || screenId == 17 || screenId == 6)
                && (isHeld(Unit.KEY_LEFT) || isHeld(Unit.KEY_RIGHT))) {
            ++keyRepeatFrames;
        }

        allBits = 0;
        allBits |= heldBits;
        allBits |= pressedBits;
    }

    public final void hideNotify() {
        canvasHidden = true;
    }

    public final void showNotify() {
        canvasHidden = false;
        pressedBits = 0;
        releasedPressBits = 0;
        heldBits = 0;
        keyBits = 0;
        releasedBits = 0;
        startTime = System.currentTimeMillis();
        if (screenId == 5 && pauseAllowed) {
            int id = gameMode < 8 || gameMode > 64 ? 22 : 23;
            setScreen(id, 0);
        }

    }

    private static String[] loadStrings(String path, int id) {
        try {
            DataInputStream dis;
            String[] lines =
                    new String[(dis = openResource(path)).readUnsignedShort()];

            for (int idx = 0; idx < lines.length; ++idx) {
                lines[idx] = dis.readUTF();
            }

            closeQuietly(dis);

            if (id == 0) {
                lines[380] = new StringBuffer().append(lines[380]).append("|1Avery Stone^|1Blake Morgan^|1Casey Hart^|1Drew Palmer").toString();
                lines[381] = new StringBuffer().append(lines[381]).append("|1Ellis Grant^|1Finley Brooks^|1Gray Holden^|1Harper Quinn^|1Indy Rowe^|1Jordan Pike^|1Kelly Shore^|1Logan Vance^|1Milo Lake^|1Noel Ashby^|1Owen Marsh^|1Parker Dale^|1Rory Ellery^|1Riley Frost^|1Sage Whitman^|1Taylor Crane").toString();
                lines[382] = new StringBuffer().append(lines[382]).append("|1Uma Sterling^|1Vic Harlow^|1Wes Kendall").toString();
            }

            return lines;
        } catch (Exception e) {
            return null;
        }
    }

    public static Image loadImage(byte[] data, int frame) {
        int maskLen = readShortLE(data, 0);
        int imageLen = readShortLE(data, 2);
        int fixedLen = readShortLE(data, 4);
        byte[] imageData = new byte[maskLen + imageLen + fixedLen];
        System.arraycopy(data, 6, imageData, 0, maskLen);
        System.arraycopy(data, 6 + maskLen, imageData, maskLen + fixedLen, imageLen);
        System.arraycopy(data, 8 + maskLen + imageLen + frame * fixedLen, imageData, maskLen, fixedLen);
        return Image.createImage(imageData, 0, maskLen + fixedLen + imageLen);
    }

    private static int readShortLE(byte[] data, int pos) {
        return data[pos] & 255 | (data[pos + 1] & 255) << 8;
    }

    public static boolean differ(boolean first, boolean flag) {
        return first != flag;
    }

    private static void runLoadStep() {
        if (loadStep != -1) {
            if (loadStep == 0) {
                persistSaveData(false);
                stringTable = loadStrings("/0str.bin", 0);
                sprites = new SpriteSheet[18];
                sprites[17] = new SpriteSheet(readChunk(openResource(stringTable[0]), 0));
                sprites[17].buildFrames(0, 0, -1, -1, true);
                drawPanel(0, -1, 0, 0, 176, 204);
            }
        } else {
            drawPanel(0, -1, 0, 0, 176, 204);
        }

        if (loadStep == 1) {
            sprites[5] = new SpriteSheet(readChunk(openResource(stringTable[40]), 0));
            sprites[5].load(stringTable[40], 3);
            sprites[5].buildFrames();
        } else if (loadStep == 2) {
            loadScreenScripts();
        } else if (loadStep == 40) {
            sprites[11] = new SpriteSheet(readChunk(openResource(stringTable[48]), 0));
            sprites[11].buildFrames(0, 0, -1, -1, true);
        } else if (loadStep == 3) {
            sprites[12] = new SpriteSheet(readChunk(openResource(stringTable[42]), 0));
            sprites[12].buildFrames(0, 0, -1, -1, true);
        } else if (loadStep == 39) {
            setScreen(44, 0);
        } else if (loadStep == 41) {
            nameTable = loadStrings(stringTable[50], 2);
            teamNames = loadStrings(stringTable[51], 2);
            extraStrings = loadStrings("/IGP0.bin", 1);

            try {
                splashImage = Image.createImage("/splash.png");
            } catch (Exception ignored) {
            }
        } else if (loadStep == 42) {
            sprites[10] = new SpriteSheet(readChunk(openResource(stringTable[31]), 0));
            sprites[10].buildFrames(0, 0, -1, -1, true);
        } else if (loadStep == 43) {
            sprites[14] = new SpriteSheet(readChunk(openResource(stringTable[46]), 0));
            sprites[14].buildFrames(0, 0, -1, -1, true);
        } else if (loadStep == 44) {
            sprites[15] = new SpriteSheet(readChunk(openResource(stringTable[47]), 0));
            sprites[15].buildFrames(0, 0, -1, -1, true);
        } else if (loadStep != 45 && loadStep != 46) {
            if (loadStep == 47) {
                rosterData = readChunk(openResource(stringTable[11]), 0);
            } else if (loadStep == 48) {
                teamStatData = readChunk(openResource(stringTable[10]), 0);
            } else if (loadStep == 49) {
                loadConfig();
                prepareTrack(-1);
            } else if (loadStep >= 50 && loadStep < 50 + preloadTrackCount) {
                prepareTrack(Effects.bootTracks[loadStep - 50]);
            } else if (loadStep == 51 + preloadTrackCount) {
                loadStep = -1;
                screenId = 29;
                inputBlockFrames = 5;
            }
        }

        clearInput();
        yieldThread();
        if (loadStep >= 1) {
            drawPanel(0, -1, 0, 0, 176, 204);
            drawSprite(17, 0, loadStep - 1, 88, 102, 0, 0);
            if (loadStep >= 40) {
                drawPanel(-1, 16777215, 37, 180, 102, 4);
                drawPanel(16711680, -1, 38, 181,
                        100 * (loadStep - 40) / (10 + preloadTrackCount), 2);
            }
        }

        ++loadStep;
    }

    private static void updateSoundPrompt() {
        runSequence(44, true);
        if (wasPressed(Unit.KEY_UP)) {
            menuCursor = (menuCursor - 1 + 2) % 2;
        } else if (wasPressed(Unit.KEY_DOWN)) {
            menuCursor = (menuCursor + 1) % 2;
        } else if (wasPressed(2105360)) {
            if (menuCursor == 1) {
                soundOn = true;
            }

            releaseSprite(17);
            Effects.playOnce(10);
            screenId = 0;
            Effects.titleMusicStarted = false;
            clearInput();
            frameTime = 0L;
        }
    }

    private static void updateSplash() {
        if (!Effects.titleMusicStarted) {
            Effects.playTrack(7, false);
            Effects.titleMusicStarted = true;
        }

        drawPanel(2173801, -1, 0, 0, 176, 204);
        drawImageAt(splashImage, 0, 0);
        if (frameTime % 12L < 6L) {
            layoutText(stringTable[403], 88, 102,
                    4113);
        }

        if (pressedBits != 0) {
            clearInput();
            setScreen(28, 0);
            splashImage = null;
        }
    }

    public static DataInputStream openResource(String path) {
        try {
            return new DataInputStream(new Object().getClass().getResourceAsStream(path));
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] readChunk(DataInputStream dis, int chunk) {
        try {
            readChunkHeader(dis, chunk);
            byte[] data = new byte[dataLength];
            dis.readFully(data);
            dis.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private static void readChunkHeader(DataInputStream dis, int chunk) {
        try {
            dataLength = dis.readUnsignedShort();
            dataHeaders = new byte[dataLength * 4];
            dis.readFully(dataHeaders);
            int start = 0;
            if (chunk > 0) {
                start = readIntBE(dataHeaders, (chunk - 1) * 4);
            }

            dataLength = readIntBE(dataHeaders, chunk * 4) - start;
            dis.skip(start);
        } catch (Exception e) {
        }

    }

    private static int readUShortBE(byte[] vals, int pos) {
        return (vals[pos] & 255) << 8 | vals[pos + 1] & 255;
    }

    private static int readShortBE(byte[] vals, int index) {
        return vals[index] << 8 | vals[index + 1] & 255;
    }

    static int readIntBE(byte[] data, int pos) {
        return data[pos] << 24 | (data[pos + 1] & 255) << 16
                | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
    }

    private static void writeShortBE(byte[] data, int pos, int value) {
        data[pos + 1] = (byte) ((value) & 255);
        data[pos] = (byte) ((value >> 8) & 255);
    }

    private static void closeQuietly(InputStream stream) {
        try {
            stream.close();
        } catch (Exception ignored) {
        }

        yieldThread();
    }

    static void vibrate() {
        try {
            if (saveData[5] == 1) {
                display.vibrate(500);
            }
        } catch (Exception e) {
        }

    }

    private static int countWins(int row, int start, int end) {
        int total = 0;

        for (int i = start; i < end; ++i) {
            total += (saveData[78 + row * 30 + i] & 255) >> 5;
        }

        return total;
    }

    private static int getLosses(int idx) {
        int total = countWins(idx, 0, 30);
        return saveData[48 + idx] - total;
    }

    private static int compareRank(int first, int second) {
        int firstTotal = countWins(first, 0, 30);
        int secondTotal = countWins(second, 0, 30);
        if (firstTotal < secondTotal) {
            return 0;
        } else if (firstTotal == secondTotal) {
            firstTotal = countWins(first, first < 15 ? 0 : 15, first < 15 ? 15 : 30);
            secondTotal = countWins(second, second < 15 ? 0 : 15, second < 15 ? 15 : 30);
            if (firstTotal < secondTotal) {
                return 0;
            } else if (firstTotal == secondTotal) {
                firstTotal = saveData[78 + first * 30 + second] & 255;
                secondTotal = saveData[78 + second * 30 + first] & 255;
                if (firstTotal >> 5 < secondTotal >> 5) {
                    return 0;
                } else if (first == saveData[saveData[40]]) {
                    return 1;
                } else {
                    return 0;
                }
            } else {
                return 1;
            }
        } else {
            return 1;
        }
    }

    private static void swapBytes(byte[] data, int first, int second) {
        byte tmp = data[first];
        data[first] = data[second];
        data[second] = tmp;
    }

   // Swaps data[target] with the bracket slot (1518..1547) that holds the value of data[source].
   private static void swapInBracket(byte[] data, int target, int source) {
      // The displaced value moves to wherever the incoming value was, so 1518..1547 keeps the same
      // set of values. If no slot holds data[source], nothing changes.
      byte previous = data[target];

      for(int slot = 1518; slot < 1548; ++slot) {
         if (data[slot] == data[source]) {
            data[target] = data[source];
            data[slot] = previous;
            break;
         }
      }

   }

   private static void updateTopScorers() {
      // The 300 counters cover 30 teams × 10 players at 1188..1487, indexed team*10 + player. Only
      // the top five are kept, as shorts at 1548..1557 (place 4 → 1556).
      int[] ranking = rankScorers(0, 300);

      for(int place = 0; place < 5; ++place) {
         writeShortBE(saveData, 1548 + place * 2, ranking[place]);
      }

   }

   private static int[] rankScorers(int start, int count) {
      int[] order = new int[count];

      for(int index = start; index < start + count; ++index) {
         order[index - start] = index;
      }

      byte[] goals = new byte[count];
      System.arraycopy(saveData, 1188 + start, goals, 0, count);

      // only the first ten places are bubbled into order
      for(int pass = 0; pass < 10; ++pass) {
         for(int j = count - 1; j > pass; --j) {
            // Strict > keeps the lower index first among equal counts. The comparison is on signed
            // bytes.
            if (goals[j] > goals[j - 1]) {
               swapBytes(goals, j, j - 1);
               int tmp = order[j];
               order[j] = order[j - 1];
               order[j - 1] = tmp;
            }
         }
      }

      return order;
   }

   /**
    * Sorts six groups of five at 1488..1517, swapping a pair when compareRank returns 0, then
    * builds the thirty-slot bracket at 1518..1547.
    */
   private static void sortGroupsAndSeed() {
      for(int group = 0; group < 6; ++group) {
         for(int end = group * 5 + 4; end > group * 5; --end) {
            for(int j = group * 5; j < end; ++j) {
               if (compareRank(saveData[1488 + j], saveData[1488 + j + 1]) == 0) {
                  swapBytes(saveData, 1488 + j, 1488 + j + 1);
               }
            }
         }
      }

      // Group leaders sit at the start of each five-byte group only after the group sort above, so
      // this must follow it. Groups 0–2 seed 1518..1520 and groups 3–5 seed 1533..1535, splitting
      // the bracket into halves of fifteen.
      swapInBracket(saveData, 1518, 1488);
      swapInBracket(saveData, 1519, 1493);
      swapInBracket(saveData, 1520, 1498);
      swapInBracket(saveData, 1533, 1503);
      swapInBracket(saveData, 1534, 1508);
      swapInBracket(saveData, 1535, 1513);

      // This sorts indices 3..14 (slots 1521..1532), the teams behind the first half's three
      // leaders. The next loop does the same for 1536..1547.
      for(int end = 14; end > 3; --end) {
         for(int j = 3; j < end; ++j) {
            if (compareRank(saveData[1518 + j], saveData[1518 + j + 1]) == 0) {
               swapBytes(saveData, 1518 + j, 1518 + j + 1);
            }
         }
      }

      for(int end = 29; end > 18; --end) {
         for(int j = 18; j < end; ++j) {
            if (compareRank(saveData[1518 + j], saveData[1518 + j + 1]) == 0) {
               swapBytes(saveData, 1518 + j, 1518 + j + 1);
            }
         }
      }

      // This covers indices 0..3, so the best of the sorted remainder at 1521 can still rise above
      // a group leader. The first four of each half end up fully ordered.
      for(int end = 3; end > 0; --end) {
         for(int j = 0; j < end; ++j) {
            if (compareRank(saveData[1518 + j], saveData[1518 + j + 1]) == 0) {
               swapBytes(saveData, 1518 + j, 1518 + j + 1);
            }
         }
      }

      for(int end = 18; end > 15; --end) {
         for(int j = 15; j < end; ++j) {
            if (compareRank(saveData[1518 + j], saveData[1518 + j + 1]) == 0) {
               swapBytes(saveData, 1518 + j, 1518 + j + 1);
            }
         }
      }

   }

   /**
    * Simulates every fixture of one league round. When skipPlayerMatch is set, the fixture of the
    * team at saveData[40] is left out.
    */
   private static void playLeagueRound(boolean skipPlayerMatch, boolean advanceDay) {
      System.arraycopy(saveData, 1158, saveData, 978, 30);
      if (advanceDay) {
         ++saveData[46];
      }

      for(int home = 0; home < 30; ++home) {
         // Only entries with bit 6 set are played, and the low six bits give the other team, so
         // each pairing runs once. The working copy at 978 comes from the table at 1158.
         if ((saveData[978 + home] & 64) != 0) {
            int away = saveData[978 + home] & 63;
            boolean favourPlayer = false;
            if (away == saveData[40] || home == saveData[40]) {
               if (skipPlayerMatch) {
                  continue;
               }

               if (favourUserTeam) {
                  favourPlayer = true;
               }
            }

            byte[] result = simulateMatch(home, away);
            // With favourUserTeam set, a simulated loss for the team at saveData[40] becomes a win by
            // swapping the scores. A draw is left as it is.
            if (favourPlayer && (home == saveData[40] && result[1] > result[0] || away == saveData[40] && result[0] > result[1])) {
               byte tmp = result[0];
               result[0] = result[1];
               result[1] = tmp;
            }

            writeShortBE(saveData, 1098 + home * 2, result[0]);
            writeShortBE(saveData, 1098 + away * 2, result[1]);
            int scorer;
            // A draw falls to the away side. The scorer code is team*10 + player (team 7, player 3
            // → 73).
            if (result[0] > result[1]) {
               scorer = home * 10 + result[2];
               writeShortBE(saveData, 1038 + home * 2, scorer);
            } else {
               scorer = away * 10 + result[2];
               writeShortBE(saveData, 1038 + away * 2, scorer);
            }

            updateSchedule(home, away, result[0] > result[1], scorer);
         }
      }

   }

   private static boolean hasMatchThisRound() {
      // An opponent value of 30, one past the last team index, means no fixture this round.
      return (saveData[1158 + saveData[40]] & 63) == 30 ? false : true;
   }

   /**
    * Plays one leg of every knockout tie when saveData[1558] is non-zero, otherwise a league
    * round, and saves either way. For tie t, the teams are at 1560+2t, the wins at 1576+2t, the
    * leg scores at 1592+4t and the scorer codes at 1624+4t.
    */
   private static void playMatchday(boolean playerMatchPlayed) {
      if (saveData[1558] != 0) {
         boolean playerAdvanced = false;

         for(int tie = 0; tie < saveData[1558]; ++tie) {
            int needed = winsNeeded();
            // A tie stays open while both sides are below winsNeeded(). Every leg adds exactly one
            // win to one side, so four wins settle it within seven legs.
            if (saveData[1576 + tie * 2] < needed && saveData[1576 + tie * 2 + 1] < needed) {
               if (playerMatchPlayed && (saveData[1560 + tie * 2] == saveData[40] || saveData[1560 + tie * 2 + 1] == saveData[40])) {
                  // -1 means no scorer has been chosen yet. Once picked, the scorer is reused.
                  if (mvpSlot == -1) {
                     adjustStat(1, 2, true);
                     adjustStat(12, 13, true);
                     adjustStat(20, 21, true);
                     adjustStat(31, 32, true);
                     mvpSlot = pickMvp();
                  }

                  int scorerIndex = mvpSlot % 10;
                  if (saveData[1560 + tie * 2] == saveData[40]) {
                     // The player's goals are always scores[0] and the opponent's are scores[19].
                     // They are stored in listed order (first team at 1592 + tie*4) whichever side
                     // the player is on.
                     writeShortBE(saveData, 1592 + tie * 4, teamStats[0]);
                     writeShortBE(saveData, 1592 + tie * 4 + 2, teamStats[19]);
                     if (teamStats[0] > teamStats[19]) {
                        int scorer = scorerIndex + saveData[1560 + tie * 2] * 10;
                        writeShortBE(saveData, 1624 + tie * 4, scorer);
                        ++saveData[1576 + tie * 2];
                        ++saveData[1188 + scorerIndex + saveData[40] * 10];
                     } else {
                        int scorer = scorerIndex + saveData[1560 + tie * 2 + 1] * 10;
                        writeShortBE(saveData, 1624 + tie * 4 + 2, scorer);
                        ++saveData[1576 + tie * 2 + 1];
                        ++saveData[1188 + scorerIndex + saveData[1560 + tie * 2 + 1] * 10];
                     }
                  } else {
                     writeShortBE(saveData, 1592 + tie * 4, teamStats[19]);
                     writeShortBE(saveData, 1592 + tie * 4 + 2, teamStats[0]);
                     if (teamStats[0] > teamStats[19]) {
                        int scorer = scorerIndex + saveData[1560 + tie * 2 + 1] * 10;
                        writeShortBE(saveData, 1624 + tie * 4 + 2, scorer);
                        ++saveData[1576 + tie * 2 + 1];
                        ++saveData[1188 + scorerIndex + saveData[40] * 10];
                     } else {
                        int scorer = scorerIndex + saveData[1560 + tie * 2] * 10;
                        writeShortBE(saveData, 1624 + tie * 4, scorer);
                        ++saveData[1576 + tie * 2];
                        ++saveData[1188 + scorerIndex + saveData[1560 + tie * 2] * 10];
                     }
                  }
               } else {
                  // tie*2 is always even, so the odd-slot flip in isHomeFirst never applies here.
                  // The result is mapped back so the first listed team's score stays first.
                  boolean homeFirst = isHomeFirst(saveData[1559], tie * 2);
                  byte first = homeFirst ? saveData[1560 + tie * 2] : saveData[1560 + tie * 2 + 1];
                  byte second = !homeFirst ? saveData[1560 + tie * 2] : saveData[1560 + tie * 2 + 1];
                  byte[] result = simulateMatch(first, second);
                  writeShortBE(saveData, 1592 + tie * 4, result[homeFirst ? 0 : 1]);
                  writeShortBE(saveData, 1592 + tie * 4 + 2, result[homeFirst ? 1 : 0]);
                  if (result[0] > result[1] && homeFirst || result[0] < result[1] && !homeFirst) {
                     int scorer = saveData[1560 + tie * 2] * 10 + result[2];
                     writeShortBE(saveData, 1624 + tie * 4, scorer);
                     ++saveData[1576 + tie * 2];
                     ++saveData[1188 + scorer];
                  } else {
                     int scorer = saveData[1560 + tie * 2 + 1] * 10 + result[2];
                     writeShortBE(saveData, 1624 + tie * 4 + 2, scorer);
                     ++saveData[1576 + tie * 2 + 1];
                     ++saveData[1188 + scorer];
                  }
               }
            } else {
               // Decided ties store zeros so that scores and scorers from an earlier leg don't
               // carry over.
               writeShortBE(saveData, 1592 + tie * 4, 0);
               writeShortBE(saveData, 1592 + tie * 4 + 2, 0);
               writeShortBE(saveData, 1624 + tie * 4, 0);
               writeShortBE(saveData, 1624 + tie * 4 + 2, 0);
            }
         }

         boolean playerTieDecided = false;

         for(int tie = 0; tie < saveData[1558]; ++tie) {
            int needed = winsNeeded();
            if ((saveData[1560 + tie * 2] == saveData[40] || saveData[1560 + tie * 2 + 1] == saveData[40]) && (saveData[1576 + tie * 2] == needed || saveData[1576 + tie * 2 + 1] == needed)) {
               playerTieDecided = true;
               playerAdvanced = saveData[1576 + tie * 2] == needed && saveData[1560 + tie * 2] == saveData[40] || saveData[1576 + tie * 2 + 1] == needed && saveData[1560 + tie * 2 + 1] == saveData[40];
               break;
            }
         }

         ++saveData[1559];
         updateTopScorers();
         boolean roundOver = true;

         for(int tie = 0; tie < saveData[1558]; ++tie) {
            int needed = winsNeeded();
            if (saveData[1576 + tie * 2] < needed && saveData[1576 + tie * 2 + 1] < needed) {
               roundOver = false;
               break;
            }
         }

         // The player's elimination ends the round at once, even with other ties still open.
         if (playerTieDecided && !playerAdvanced) {
            roundOver = true;
         }

         if (roundOver) {
            // This reduces to: set when the player is out (16), or when the player won the only
            // tie of the round (32). A player advancing from a round of two or more ties leaves it
            // untouched.
            if ((saveData[1558] <= 1 || !playerAdvanced) && (saveData[1558] == 1 || !playerAdvanced)) {
               saveData[1663] = (byte)(!playerAdvanced ? 16 : 32);
            }

            // This marks the round as finished. setupKnockoutRound clears it.
            saveData[1662] = 1;
         }
      } else {
         playLeagueRound(playerMatchPlayed, true);
         if (playerMatchPlayed) {
            if (mvpSlot == -1) {
               adjustStat(1, 2, true);
               adjustStat(12, 13, true);
               adjustStat(20, 21, true);
               adjustStat(31, 32, true);
               mvpSlot = pickMvp();
            }

            // This falls back to player 0 when pickMvp gave no scorer.
            if (mvpSlot == -1) {
               mvpSlot = 0;
            }

            int scorerIndex = mvpSlot % 10;
            writeShortBE(saveData, 1098 + saveData[40] * 2, teamStats[0]);
            writeShortBE(saveData, 1098 + opponent * 2, teamStats[19]);
            int scorer;
            if (teamStats[0] > teamStats[19]) {
               scorer = scorerIndex + saveData[40] * 10;
               writeShortBE(saveData, 1038 + saveData[40] * 2, scorer);
            } else {
               scorer = scorerIndex + opponent * 10;
               writeShortBE(saveData, 1038 + opponent * 2, scorer);
            }

            if (userTeamHome) {
               updateSchedule(saveData[40], opponent, teamStats[0] > teamStats[19], scorer);
            } else {
               updateSchedule(opponent, saveData[40], teamStats[19] > teamStats[0], scorer);
            }
         }

         // The check runs before the 1→2 step, so a 1 reached in this call moves straight to 2.
         if (saveData[47] == 0) {
            generatePairings();
         }

         if (saveData[47] == 1) {
            saveData[47] = 2;
         }

         sortGroupsAndSeed();
         updateTopScorers();
      }

      persistSaveData(true);
   }

   /**
    * Pairs teams for a knockout round of the given number of ties and resets the leg state.
    */
   private static void setupKnockoutRound(int ties) {
      saveData[1558] = (byte)ties;
      if (saveData[42] == 1) {
         if (saveData[1558] == 8) {
            for(int i = 0; i < 4; ++i) {
               saveData[1560 + i * 2] = saveData[1518 + i];
               // Within each half, seed i meets seed 7−i (1518 vs 1525, 1521 vs 1522). Ties 0–3
               // come from the first half and ties 4–7 from the second.
               saveData[1560 + i * 2 + 1] = saveData[1525 - i];
               saveData[1568 + i * 2] = saveData[1533 + i];
               saveData[1568 + i * 2 + 1] = saveData[1540 - i];
            }
         } else {
            // each slot takes the winner of the previous round's tie
            if (saveData[1558] == 4) {
               // Each target byte is written only after every slot it needs has been read (1566
               // feeds 1561 before it is overwritten), so reordering these lines loses a winner.
               // Tie 0 meets tie 3 and tie 1 meets tie 2 in each half; equal win counts go to the
               // second side.
               saveData[1560] = saveData[saveData[1576] > saveData[1577] ? 1560 : 1561];
               saveData[1561] = saveData[saveData[1582] > saveData[1583] ? 1566 : 1567];
               saveData[1562] = saveData[saveData[1578] > saveData[1579] ? 1562 : 1563];
               saveData[1563] = saveData[saveData[1580] > saveData[1581] ? 1564 : 1565];
               saveData[1564] = saveData[saveData[1584] > saveData[1585] ? 1568 : 1569];
               saveData[1565] = saveData[saveData[1590] > saveData[1591] ? 1574 : 1575];
               saveData[1566] = saveData[saveData[1586] > saveData[1587] ? 1570 : 1571];
               saveData[1567] = saveData[saveData[1588] > saveData[1589] ? 1572 : 1573];
            }

            if (saveData[1558] == 2) {
               saveData[1560] = saveData[saveData[1576] > saveData[1577] ? 1560 : 1561];
               saveData[1561] = saveData[saveData[1578] > saveData[1579] ? 1562 : 1563];
               saveData[1562] = saveData[saveData[1580] > saveData[1581] ? 1564 : 1565];
               saveData[1563] = saveData[saveData[1582] > saveData[1583] ? 1566 : 1567];
            }

            if (saveData[1558] == 1) {
               // The final's two sides are placed in random order.
               if (Entity.randomRange(0, 2) == 0) {
                  saveData[1560] = saveData[saveData[1576] > saveData[1577] ? 1560 : 1561];
                  saveData[1561] = saveData[saveData[1578] > saveData[1579] ? 1562 : 1563];
               } else {
                  saveData[1561] = saveData[saveData[1576] > saveData[1577] ? 1560 : 1561];
                  saveData[1560] = saveData[saveData[1578] > saveData[1579] ? 1562 : 1563];
               }
            }
         }
      } else if (saveData[1558] == 8) {
         // When saveData[42] is not 1, an eight-tie request becomes a single final between the
         // half leaders at 1518 and 1533.
         if (Entity.randomRange(0, 2) == 0) {
            saveData[1560] = saveData[1518];
            saveData[1561] = saveData[1533];
         } else {
            saveData[1561] = saveData[1518];
            saveData[1560] = saveData[1533];
         }

         saveData[1558] = 1;
      }

      saveData[1559] = 0;
      saveData[1662] = 0;

      // This clears everything from the end of the team slots in use through 1663: wins, scores,
      // scorers, the outcome byte and stale team ids. With 4 ties it starts at 1568.
      for(int i = 1560 + saveData[1558] * 2; i < 1664; ++i) {
         saveData[i] = 0;
      }

      persistSaveData(true);
   }

   // Decides from the leg number which side of a tie plays at home.
   private static boolean isHomeFirst(byte leg, int slot) {
      boolean home = false;
      // Legs 0, 1, 4 and 6 go to the even slot and legs 2, 3 and 5 to the other. An odd slot
      // reverses this.
      if (leg < 2 || leg == 4 || leg == 6) {
         home = true;
      }

      if (slot % 2 == 1) {
         home = !home;
      }

      return home;
   }

   // Wins a side needs to take a knockout tie.
   private static int winsNeeded() {
      return 4;
   }

   private static void updatePlayoffMenu() {
      runSequence(27, true);
      setClipRect(graphics, 0, 0, 176, 204);
      drawScriptImage(43 + menuCursor, 27, 6, false);
      if (exitPrompt) {
         return;
      }

      if (panelMenu == 7) {
         menuCursor = 0;
         cursorRow = 0;
         panelSlide = -1;
         panelTop = saveData[1663] == 32 || saveData[1663] == 16 ? 25 : 84;
         panelContentY = panelTop + 15;
         updatePanel(panelMenu);
         return;
      } else {
         if (saveData[1559] == 0) {
            sprites[11].drawFrame(graphics, 62, 89, 165, 0, 0, 0, 0, 0);
         }

         sprites[11].drawFrame(graphics, 64, 89, 165, 0, 0, 0, 0, 0);
         panelMenu = menuCursor;
         if (menuCursor == 1) {
            panelMenu = 8;
         } else if (menuCursor == 2) {
            panelMenu = 9;
         }

         if (updatePanel(panelMenu)) {
            return;
         } else {
            drawScriptText(menuCursor == 2 ? stringTable[282] : stringTable[276 + menuCursor], 27, 18, false);
            drawScriptText(null, 27, 19, false);
            drawScriptText(null, 27, 20, false);
            drawScriptAnim(-1, -1, 27, 24);
            drawScriptAnim(-1, -1, 27, 23);
            if (wasPressed(2105360)) {
               panelSlide = -1;
               if (menuCursor == 0) {
                  // Once the round is finished, confirming entry 0 jumps to screen 7 instead of
                  // starting the animation.
                  if (saveData[1662] == 1) {
                     menuCursor = 0;
                     cursorRow = 0;
                     panelSlide = -1;
                     panelTop = saveData[1663] != 32 && saveData[1663] != 16 ? 84 : 4;
                     panelContentY = panelTop + 15;
                     panelMenu = 7;
                     return;
                  }

                  badgeSlide = 1;
                  badgeOffset = -60;
               }

               cursorRow = 0;
               if (menuCursor == 1 || menuCursor == 2) {
                  showSeasonPanel(menuCursor);
               }

               Effects.playOnce(10);
            } else if (wasPressed(Unit.KEY_LEFT)) {
               // Moving up wraps through six entries, skips entry 1 while the leg counter is 0,
               // and turns 3 into 2, so entry 3 is never reached. The downward branch mirrors
               // this, turning 3 into 4.
               menuCursor = (menuCursor + 5) % 6;
               if (menuCursor == 1 && saveData[1559] == 0) {
                  menuCursor = (menuCursor + 5) % 6;
               }

               if (menuCursor == 3) {
                  menuCursor = 2;
               }
            } else if (wasPressed(Unit.KEY_RIGHT)) {
               menuCursor = (menuCursor + 1) % 6;
               if (menuCursor == 1 && saveData[1559] == 0) {
                  menuCursor = (menuCursor + 1) % 6;
               }

               if (menuCursor == 3) {
                  menuCursor = 4;
               }
            } else if (wasPressed(KEY_SOFT_LEFT)) {
               exitPrompt = true;
               clearInput();
            }

         }
      }
   }

    /**
     * Draws one frame of the sliding info panel for menuId and handles its keys. panelSlide -1
     * slides the panel up, 1 slides it down and 0 means it has settled. Returns false only on the
     * frame the panel has fully left at y 164, and true otherwise.
     */
    private static boolean updatePanel(int menuId) {
      // slide the panel towards its target position
      if (panelSlide == -1)
      {
        if (panelTop <= panelLayouts[menuId][0][0])
        {
          panelSlide = 0;
        }
        else
        {
          // Slides 30 px per frame and clamps at the row 0 target. For example, from 164 to a
          // target of 44 it goes 134, 104, 74, 44 and then settles. panelContentY tracks the content
          // top, 15 px under the header.
          panelTop -= 30;
          if (panelTop < panelLayouts[menuId][0][0])
          {
            panelTop = panelLayouts[menuId][0][0];
            panelSlide = 0;
          }
          panelContentY = (panelTop + 15);
        }
      }
      else if (panelSlide == 1) {
        if (menuId == 0) {
          badgeSlide = -1;
        }
        panelTop += 30;
        panelContentY = (panelTop + 15);
      }

      if (menuId == 0) {
        // The menu 0 badge moves 30 px per frame in the direction of badgeSlide. It stops at 30
        // going down or at -60 going up. Closing sets badgeSlide to -1 so the badge slides back
        // out.
        badgeOffset += 30 * badgeSlide;
        if (badgeSlide == 1) {
          if (badgeOffset >= 30) {
            badgeOffset = 30;
            badgeSlide = 0;
          }
        }
        else if ((badgeSlide == -1) && (badgeOffset <= -60)) {
          badgeOffset = -60;
          badgeSlide = 0;
        }

        if (saveData[46] != (seasonLengths[saveData[41]] / 2)) {
          if (saveData[1558] != 0)
          {
            int pairIndex = 0;
            for (int j = 0; j < 16; j++) {
              if (saveData[1560 + j] == saveData[40]) {
                pairIndex = j;
                break;
              }
            }

            // Pairs sit as adjacent bytes from 1560, so the partner is the other half of the pair:
            // an even hit takes the next byte and an odd hit the previous one. If saveData[40] is
            // absent, pairIndex stays 0 and the partner is read from saveData[1561].
            byte partner = (pairIndex % 2 == 0) ? saveData[(1560 + pairIndex + 1)] : saveData[(1560 + pairIndex - 1)];

            byte tieOpen = 1;
            if (saveData[1558] > 0) {
              int wins = winsNeeded();
              for (int j = 0; j < saveData[1558]; j++) {
                // A pair that contains saveData[40] and has either byte at 1576 equal to
                // winsNeeded() blocks the match entry. The menu 0 body below repeats the same
                // test.
                if (((saveData[(1560 + j * 2)] != saveData[40]) && (saveData[(1560 + j * 2 + 1)] != saveData[40])) || ((saveData[(1576 + j * 2)] != wins) && (saveData[(1576 + j * 2 + 1)] != wins))) {
                  continue;
                }
                tieOpen = 0; break;
              }
            }

            // A partner value of 30 means there is nothing to show, so no sprites are drawn.
            if ((partner != 30) && (tieOpen == 1))
            {
              byte leftTeam = saveData[40];

              // isHomeFirst decides the sides. When it is set, saveData[40] is drawn at
              // x 50 and the partner at 106; otherwise they swap.
              if ((pairIndex % 2 == 0) ? !isHomeFirst(saveData[1559], 0) : !isHomeFirst(saveData[1559], 1))
              {
                leftTeam = partner;
              }

              sprites[11].drawFrame(graphics, saveData[40], leftTeam == saveData[40] ? 50 : 106, badgeOffset + baseY, 0, 0, 0, 0, -1);

              sprites[11].drawFrame(graphics, partner, leftTeam == saveData[40] ? 106 : 50, badgeOffset + baseY, 0, 0, 0, 0, -1);
              layoutText("-", 88, badgeOffset + baseY + 6, 16);
            }
          } else {
            // Each byte from 1158 packs the partner index in its low six bits and a side flag in
            // bit 0x40.
            byte partner = (byte)(saveData[(1158 + saveData[40])] & 0x3F);
            if (partner != 30)
            {
              int leftTeam = saveData[40];

              if ((saveData[(1158 + saveData[40])] & 0x40) == 0) {
                leftTeam = partner;
              }

              sprites[11].drawFrame(graphics, saveData[40], leftTeam == saveData[40] ? 50 : 106, badgeOffset + baseY, 0, 0, 0, 0, -1);

              sprites[11].drawFrame(graphics, partner, leftTeam == saveData[40] ? 106 : 50, badgeOffset + baseY, 0, 0, 0, 0, -1);
              layoutText("-", 88, badgeOffset + baseY + 6, 16);
            }
          }
        } else {
          // When saveData[46] equals half the difficulty limit, fixed frames 30 and 31 are shown
          // instead. Frame 30 goes on the left for indices below 15.
          if (saveData[40] < 15) {
            sprites[11].drawFrame(graphics, 30, 50, badgeOffset + baseY, 0, 0, 0, 0, -1);
            sprites[11].drawFrame(graphics, 31, 106, badgeOffset + baseY, 0, 0, 0, 0, -1);
          } else {
            sprites[11].drawFrame(graphics, 31, 50, badgeOffset + baseY, 0, 0, 0, 0, -1);
            sprites[11].drawFrame(graphics, 30, 106, badgeOffset + baseY, 0, 0, 0, 0, -1);
          }
          layoutText("-", 88, badgeOffset + baseY + 6, 16);
        }
      }

      // Reaching 164 means the panel has slid off. Returning false here skips the content drawing
      // and the input for this frame, but the menu 0 badge above has already been drawn.
      if (panelTop >= 164)
      {
        panelTop = 164;
        panelSlide = 0;

        if ((menuCursor == 10) || (menuCursor == 11))
        {
          menuCursor = 0;
        }

        return false;
      }

      setClipRect(graphics, 0, menuId == 0 ? panelTop + 15 - 4 : panelTop, 176, menuId == 0 ? 164 - panelTop - 15 + 4 : 164 - panelTop);

      sprites[11].drawFrame(graphics, 41, 88, panelTop, 0, 0, 0, 0, -1);

      if ((menuId == 0) || (menuId == 6) || (menuId == 7) || (menuId == 10) || (menuId == 11))
      {
        layoutText(stringTable[panelLayouts[menuId][0][3]], 15, panelTop + 5, 4097);
      }
      else {
        layoutText(stringTable[panelLayouts[menuId][cursorRow][3]], 15, panelTop + 5, 4097);
      }
      int abilitiesCounter = 0;

      setClipRect(graphics, 0, panelTop + 15, 176, 159 - panelTop - 15);

      if ((menuId == 10) || (menuId == 11))
      {
        layoutText(menuId == 10 ? stringTable[384] : stringTable[385], 88, panelContentY, 856080, 160);

        // The label is laid out once with drawGlyphs off only to measure textWidth. A red
        // (0xFF0000) box, 3 px wider on each side, is then filled, and the label is drawn again
        // over it. For the right-aligned label at 162 with a textWidth of 40, the box spans x 119
        // to 165.
        if (cursorRow == 0) {
          drawGlyphs = false;
          layoutText(stringTable[273], 14, panelContentY + 26, 4097);
          drawGlyphs = true;

          graphics.setColor(16711680);
          graphics.fillRect(11, panelContentY + 26 - 2, textWidth + 6, 11);
          layoutText(stringTable[273], 14, panelContentY + 26, 4097);
          layoutText(stringTable[69], 162, panelContentY + 26, 4128);
        }
        else {
          drawGlyphs = false;
          layoutText(stringTable[69], 162, panelContentY + 26, 4129);
          drawGlyphs = true;
          graphics.setColor(16711680);
          graphics.fillRect(162 - textWidth - 3, panelContentY + 26 - 2, textWidth + 6, 11);
          layoutText(stringTable[69], 162, panelContentY + 26, 4129);
          layoutText(stringTable[273], 14, panelContentY + 26, 4096);
        }
      }
      else if ((menuId == 8) || (menuId == 9)) {
        int rowY = panelContentY;
        int rowShift = 0;

        if (menuId == 9)
        {
          rowShift = 5;
        }
        for (int i = 0; i < saveData[1558]; i++)
        {
          // Only rows whose top lies between 55 px above the content top and 159 are drawn. rowY
          // still advances for culled rows, so the positions of the rows that follow do not
          // change.
          if (rowY > panelTop + 15 - 55)
          {
            if (rowY < 159)
            {
              if (((readUShortBE(saveData, 1592 + i * 4) != 0) || (readUShortBE(saveData, 1592 + i * 4 + 2) != 0)) && (menuId == 8))
              {
                // Each entry holds two 16-bit scores at 1592 + i*4 and two name indices at 1624 +
                // i*4. The isHomeFirst bit i*2 decides which pair member is drawn on the left.
                boolean firstOnLeft = isHomeFirst((byte)(saveData[1559] - 1), i * 2);

                byte leftTeam = firstOnLeft ? saveData[(1560 + i * 2)] : saveData[(1560 + i * 2 + 1)];

                byte rightTeam = firstOnLeft ? saveData[(1560 + i * 2 + 1)] : saveData[(1560 + i * 2)];

                sprites[11].drawFrame(graphics, leftTeam, 48, rowY + rowShift, 0, 0, 0, 0, -1);

                sprites[11].drawFrame(graphics, rightTeam, 102, rowY + rowShift, 0, 0, 0, 0, -1);
                layoutText("-", 88, rowY + 6 + rowShift, 16);

                if (firstOnLeft) {
                  layoutText(new StringBuffer().append("").append(readUShortBE(saveData, 1592 + i * 4)).toString(), 43, rowY + 6 + rowShift, 32);

                  layoutText(new StringBuffer().append("").append(readUShortBE(saveData, 1592 + i * 4 + 2)).toString(), 133, rowY + 6 + rowShift, 0);
                }
                else {
                  layoutText(new StringBuffer().append("").append(readUShortBE(saveData, 1592 + i * 4 + 2)).toString(), 43, rowY + 6 + rowShift, 32);

                  layoutText(new StringBuffer().append("").append(readUShortBE(saveData, 1592 + i * 4)).toString(), 133, rowY + 6 + rowShift, 0);
                }

                // A tie counts for the first member, whose name index and label are then shown.
                boolean firstWon = readUShortBE(saveData, 1592 + i * 4) >= readUShortBE(saveData, 1592 + i * 4 + 2);

                int nameIndex = firstWon ? readUShortBE(saveData, 1624 + i * 4) : readUShortBE(saveData, 1624 + i * 4 + 2);

                layoutText(new StringBuffer().append("|1").append(stringTable[268]).append(" |0").append(nameTable[nameIndex]).append(" |1(")
                .append((firstWon ? teamNames[(saveData[(1560 + i * 2)] * 3 + 1)] : teamNames[(saveData[(1560 + i * 2 + 1)] * 3 + 1)]))
                .append(")").toString(), 88, rowY + 34 + rowShift, 4113);

                boolean leftAhead = true;
                // leftAhead stays true when the side drawn on the left scored at least as much as
                // the right. The low bit of the style emphasizes that side.
                if (((readUShortBE(saveData, 1592 + i * 4) < readUShortBE(saveData, 1592 + i * 4 + 2)) && firstOnLeft) || ((readUShortBE(saveData, 1592 + i * 4 + 2) < readUShortBE(saveData, 1592 + i * 4)) && !firstOnLeft))
                {
                  leftAhead = false;
                }
                layoutText(teamNames[(leftTeam * 3 + 2)], 85, rowY + 23 + rowShift, 4128 + (leftAhead ? 1 : 0));
                layoutText(teamNames[(rightTeam * 3 + 2)], 91, rowY + 23 + rowShift, 4096 + (leftAhead ? 0 : 1));
              } else if (menuId == 9)
              {
                byte leftTeam = saveData[(1560 + i * 2)];
                byte rightTeam = saveData[(1560 + i * 2 + 1)];
                sprites[11].drawFrame(graphics, leftTeam, 48, rowY + rowShift, 0, 0, 0, 0, -1);
                sprites[11].drawFrame(graphics, rightTeam, 102, rowY + rowShift, 0, 0, 0, 0, -1);
                layoutText("-", 88, rowY + 6 + rowShift, 16);
                layoutText(new StringBuffer().append("").append(saveData[(1576 + i * 2)]).toString(), 43, rowY + 6 + rowShift, 32);

                layoutText(new StringBuffer().append("").append(saveData[(1576 + i * 2 + 1)]).toString(), 133, rowY + 6 + rowShift, 0);

                // These scores are single bytes at 1576. A side is tinted only when it is strictly
                // ahead, so a tie tints neither side.
                int tintLeftFlag = 0;
                int tintRightFlag = 0;
                if (saveData[(1576 + i * 2)] > saveData[(1576 + i * 2 + 1)])
                {
                  tintLeftFlag = 1;
                }
                if (saveData[(1576 + i * 2 + 1)] > saveData[(1576 + i * 2)])
                {
                  tintRightFlag = 1;
                }
                layoutText(teamNames[(leftTeam * 3 + 2)], 85, rowY + 23 + rowShift, 4128 + tintLeftFlag);
                layoutText(teamNames[(rightTeam * 3 + 2)], 91, rowY + 23 + rowShift, 4096 + tintRightFlag);
              }
              else
              {
                // Menu 8 entries whose two 16-bit scores are both zero skip the rowY advance below.
                // They take no vertical space, so the next entry moves up into their place.
                continue;
              }

              graphics.setColor(6662875);
              drawLine(8, rowY + 45, 167, rowY + 45);
            }
          }

          rowY += 50;
        }
      }
      else if (menuId == 7) {
        if (saveData[1663] == 16)
        {
          layoutText(stringTable[326], 88, panelContentY + 5, 856081, 160);
        }
        else if (saveData[1663] == 32)
        {
          layoutText(expandTemplate(318), 88, panelContentY + 5, 856081, 160);
        }
        else
        {
          layoutText(stringTable[271], 88, panelContentY + 5, 4113);
        }
      }
      else if (menuId == 6) {
        // Only the first eight indices of the half that saveData[40] belongs to are scanned: 0 to
        // 7 below 15 and 15 to 22 otherwise. For example, 17 checks bytes 1533 to 1540.
        for (int i = saveData[40] < 15 ? 0 : 15; i < (saveData[40] < 15 ? 8 : 23); i++)
        {
          if ((saveData[(1518 + i)] == saveData[40]) && (saveData[42] == 1))
          {
            abilitiesCounter = 1;

            break; }
          // With saveData[42] at 0, only the first byte of either half (1518 or 1533) is matched.
          // abilitiesCounter also decides what confirming does below.
          if ((saveData[42] != 0) || ((saveData[1518] != saveData[40]) && (saveData[1533] != saveData[40])))
          {
            continue;
          }
          abilitiesCounter = 1;

          break;
        }

        if (abilitiesCounter != 0) {
          layoutText(stringTable[317], 88, panelContentY, 856081, 160);
        }
        else
        {
          layoutText(expandTemplate(325), 88, panelContentY, 856081, 160);
        }
      }
      else if (menuId == 12) {
        if (saveData[44] == 1)
        {
          sprites[11].drawFrame(graphics, saveData[40], 88 - sprites[11].frameWidth(saveData[40]) / 2, panelContentY, 0, 0, 0, 0, -1);

          layoutText(stringTable[386], 88, panelContentY + 30, 856081, 160);
        }
        else {
          layoutText(stringTable[387], 88, panelContentY + 15, 856081, 160);
        }
      }
      else if (menuId == 13) {
        if (saveData[44] == 1)
        {
          layoutText(stringTable[388], 88, panelContentY, 856081, 160);
        }
        else {
          layoutText(new StringBuffer().append(stringTable[389]).append(teamNames[(saveData[45] * 3 + 2)]).append("|0!").toString(), 88, panelContentY, 856081, 160);
        }
      }
      else if (menuId == 0) {
        int tieOpen = 1;

        if (saveData[1558] > 0) {
          int wins = winsNeeded();
          for (int j = 0; j < saveData[1558]; j++) {
            if (((saveData[(1560 + j * 2)] != saveData[40]) && (saveData[(1560 + j * 2 + 1)] != saveData[40])) || ((saveData[(1576 + j * 2)] != wins) && (saveData[(1576 + j * 2 + 1)] != wins))) {
              continue;
            }
            tieOpen = 0; break;
          }

        }

        setClipRect(graphics, 0, panelTop + 15 - 5, 176, 159 - panelTop - 15 + 7);

        // The two-choice row appears in two cases: with no pairs when hasMatchThisRound() allows it, or
        // with pairs while tieOpen stays 1. Otherwise cursorRow is forced to 1 and a single
        // centered option is shown.
        if ((saveData[1558] == 0) && (hasMatchThisRound()) || ((saveData[1558] > 0) && (tieOpen == 1)))
        {
          if (cursorRow == 0) {
            drawGlyphs = false;
            layoutText(stringTable[273], 14, panelContentY, 4097);
            drawGlyphs = true;

            graphics.setColor(16711680);
            graphics.fillRect(11, panelContentY - 2, textWidth + 6, 11);
            layoutText(stringTable[273], 14, panelContentY, 4097);
            layoutText(stringTable[69], 162, panelContentY, 4128);
          }
          else {
            drawGlyphs = false;
            layoutText(stringTable[69], 162, panelContentY, 4129);
            drawGlyphs = true;
            graphics.setColor(16711680);
            graphics.fillRect(162 - textWidth - 3, panelContentY - 2, textWidth + 6, 11);
            layoutText(stringTable[69], 162, panelContentY, 4129);
            layoutText(stringTable[273], 14, panelContentY, 4096);
          }
        } else {
          cursorRow = 1;

          drawGlyphs = false;
          layoutText(stringTable[63], 88, panelContentY, 4113);
          drawGlyphs = true;

          drawPanel(16711680, -1, 88 - textWidth / 2 - 3, panelContentY - 2, textWidth + 6, 11);
          layoutText(stringTable[63], 88, panelContentY, 4113);
        }

        if (saveData[1558] == 0)
        {
          if (saveData[46] != (seasonLengths[saveData[41]] / 2))
          {
            byte partner = (byte)(saveData[(1158 + saveData[40])] & 0x3F);

            if (partner != 30)
            {
              int leftTeam = saveData[40];

              if ((saveData[(1158 + saveData[40])] & 0x40) == 0) {
                leftTeam = partner;
              }

              // The clip is reset to the full 176 by 204 screen because spriteOffsets, read as x,y
              // pairs per index, places this sprite outside the panel.
              setClipRect(graphics, 0, 0, 176, 204);
              drawSprite(11, 4, frameTime, spriteOffsets[leftTeam * 2], spriteOffsets[leftTeam * 2 + 1], 0, 0);

              drawScriptText(null, 27, 15, false);
              drawScriptText(teamNames[((leftTeam == saveData[40] ? saveData[40] : partner) * 3 + 2)], 27, 16, false);

              drawScriptText(teamNames[((leftTeam == saveData[40] ? partner : saveData[40]) * 3 + 2)], 27, 17, false);
            }

          }
          else if (saveData[40] < 15) {
            drawScriptText(null, 27, 15, false);
            drawScriptText(teamNames[92], 27, 16, false);
            drawScriptText(teamNames[95], 27, 17, false);
          } else {
            drawScriptText(null, 27, 15, false);
            drawScriptText(teamNames[95], 27, 16, false);
            drawScriptText(teamNames[92], 27, 17, false);
          }

        }
        else if (tieOpen != 0) {
          int pairIndex = 0;
          for (int j = 0; j < 16; j++) {
            if (saveData[(1560 + j)] == saveData[40]) {
              pairIndex = j;
              break;
            }
          }
          byte partner = (pairIndex % 2 == 0) ? saveData[(1560 + pairIndex + 1)] : saveData[(1560 + pairIndex - 1)];

          if (partner != 30)
          {
            byte leftTeam = saveData[40];

            if ((pairIndex % 2 == 0) ? !isHomeFirst(saveData[1559], 0) : !isHomeFirst(saveData[1559], 1))
            {
              leftTeam = partner;
            }

            setClipRect(graphics, 0, 0, 176, 204);
            drawSprite(11, 4, frameTime, spriteOffsets[leftTeam * 2], spriteOffsets[leftTeam * 2 + 1], 0, 0);

            drawScriptText(null, 27, 15, false);
            drawScriptText(teamNames[((leftTeam == saveData[40] ? saveData[40] : partner) * 3 + 2)], 27, 16, false);

            drawScriptText(teamNames[((leftTeam == saveData[40] ? partner : saveData[40]) * 3 + 2)], 27, 17, false);
          }

        }

      }
      else if ((menuId == 1) || (menuId == 2)) {
        int rowY = panelContentY;
        int rowShift = 0;
        // Menu 1 lists from base 978 and menu 2 from base 1158. Each of the 30 bytes with bit 0x40
        // set is one row, with the partner in the low six bits. The 16-bit scores sit at base +
        // 120 + index*2 and the name indices at base + 60 + index*2. For base 978 and index 4, the
        // score is at 1106.
        if (((menuId == 1) && (saveData[46] > 0) && (saveData[46] != (seasonLengths[saveData[41]] / 2) + 1)) || ((menuId == 2) && (cursorRow == 0) && (saveData[47] < 2)))
        {
          int base = menuId == 1 ? 978 : 1158;
          rowShift = menuId == 1 ? 0 : 5;
          for (int team = 0; team < 30; team++) {
            if ((saveData[(base + team)] & 0x40) != 0)
            {
              if (rowY > panelTop + 15 - 55)
              {
                if (rowY < 159)
                {
                  byte leftTeam = (byte)(team);
                  byte rightTeam = (byte)(saveData[(base + team)] & 0x3F);

                  sprites[11].drawFrame(graphics, leftTeam, 48, rowY + rowShift, 0, 0, 0, 0, -1);

                  sprites[11].drawFrame(graphics, rightTeam, 107, rowY + rowShift, 0, 0, 0, 0, -1);
                  layoutText("-", 88, rowY + 6 + rowShift, 16);

                  if (menuId == 1) {
                    layoutText(new StringBuffer().append("").append(readUShortBE(saveData, base + 120 + team * 2)).toString(), 43, rowY + 6 + rowShift, 32);

                    layoutText(new StringBuffer().append("").append(readUShortBE(saveData, base + 120 + rightTeam * 2)).toString(), 133, rowY + 6 + rowShift, 0);

                    boolean leftAhead = true;
                    if (readUShortBE(saveData, base + 120 + rightTeam * 2) > readUShortBE(saveData, base + 120 + team * 2))
                    {
                      leftAhead = false;
                    }
                    int nameIndex = leftAhead ? readUShortBE(saveData, base + 60 + team * 2) : readUShortBE(saveData, base + 60 + rightTeam * 2);

                    layoutText(new StringBuffer().append("|1").append(stringTable[268]).append(" |0").append(nameTable[nameIndex]).append(" |1(")
                    .append((leftAhead ? teamNames[(team * 3 + 1)] : teamNames[(rightTeam * 3 + 1)]))
                    .append(")").toString(), 88, rowY + 34 + rowShift, 4113);

                    layoutText(teamNames[(team * 3 + 2)], 85, rowY + 23 + rowShift, 4128 + (leftAhead ? 1 : 0));
                    layoutText(teamNames[(rightTeam * 3 + 2)], 91, rowY + 23 + rowShift, 4096 + (leftAhead ? 0 : 1));
                  }
                  else
                  {
                    layoutText(teamNames[(team * 3 + 2)], 85, rowY + 23 + rowShift, 4129);
                    layoutText(teamNames[(rightTeam * 3 + 2)], 91, rowY + 23 + rowShift, 4096);

                  }

                  graphics.setColor(6662875);
                  drawLine(8, rowY + 45, 167, rowY + 45);
                }

              }

              // Only flagged entries advance rowY, so unflagged ones leave no gap.
              rowY += 50;
            }
          }
        }

        // This extra row shows the scores at 1656 and 1658 and the name index at 1660. Confirming
        // row 1 of menu 0 writes these values when saveData[46] is at half the limit.
        if (saveData[46] == (seasonLengths[saveData[41]] / 2) + 1)
        {
          byte leftTeam = saveData[40] < 15 ? (byte)30 : (byte)31;
          byte rightTeam = saveData[40] < 15 ? (byte)31 : (byte)30;
          sprites[11].drawFrame(graphics, leftTeam, 48, rowY + rowShift, 0, 0, 0, 0, -1);
          sprites[11].drawFrame(graphics, rightTeam, 107, rowY + rowShift, 0, 0, 0, 0, -1);
          layoutText("-", 88, rowY + 6 + rowShift, 16);
          layoutText(new StringBuffer().append("").append(readUShortBE(saveData, 1656)).toString(), 43, rowY + 6 + rowShift, 32);

          layoutText(new StringBuffer().append("").append(readUShortBE(saveData, 1658)).toString(), 133, rowY + 6 + rowShift, 0);

          boolean leftAhead = true;
          if (readUShortBE(saveData, 1658) > readUShortBE(saveData, 1656))
          {
            leftAhead = false;
          }
          int nameIndex = readUShortBE(saveData, 1660);

          layoutText(new StringBuffer().append("|1").append(stringTable[268]).append(" |0").append(nameTable[nameIndex]).append(" |1(")
          .append((leftAhead ? teamNames[(leftTeam * 3 + 1)] : teamNames[(rightTeam * 3 + 1)]))
          .append(")").toString(), 88, rowY + 34 + rowShift, 4113);

          layoutText(teamNames[(leftTeam * 3 + 2)], 86, rowY + 23 + rowShift, 4128 + (leftAhead ? 1 : 0));
          layoutText(teamNames[(rightTeam * 3 + 2)], 90, rowY + 23 + rowShift, 4096 + (leftAhead ? 0 : 1));
        }
      }
      else if (menuId == 3)
      {
        drawPanel(0, -1, 145, panelTop + 15, 2, 164 - panelTop - 15);

        setClipRect(graphics, 0, panelTop + 15, 176, 164 - panelTop - 15);
        layoutText(stringTable[404], 140, panelTop + 15, 32);

        layoutText(stringTable[405], 152, panelTop + 15, 0);

        setClipRect(graphics, 0, panelTop + 15 + 20, 176, 164 - panelTop - 15 - 20);

        int rowY = panelContentY + 20;
        for (int row = 0; row < 5; row++)
        {
          if (rowY > panelTop + 15 - 55)
          {
            if (rowY < 159)
            {
              layoutText(new StringBuffer().append(row < 9 ? "0" : "").append(row + 1).toString(), 10, rowY + 22, 0);

              // Five entries per page start at 1488 + cursorRow*5, drawn 36 px apart. Row numbers
              // are zero-padded, giving "01" to "05".
              byte team = saveData[(1488 + cursorRow * 5 + row)];

              sprites[11].drawFrame(graphics, team, 30, rowY, 0, 0, 0, 0, -1);
              layoutText(teamNames[(team * 3 + 2)], 30, rowY + 27 - 3, 4096 + (team == saveData[40] ? 1 : 0));

              layoutText(new StringBuffer().append("").append(countWins(team, 0, 30)).toString(), 140, rowY + 27 - 3, 4129);

              layoutText(new StringBuffer().append("").append(getLosses(team)).toString(), 152, rowY + 27 - 3, 4096);
            }

          }

          rowY += 36;
        }
      }
      else if (menuId == 4)
      {
        int pageStart = cursorRow * 15;

        drawPanel(0, -1, 145, panelTop + 15, 2, 164 - panelTop - 15);

        setClipRect(graphics, 0, panelTop + 15, 176, 164 - panelTop - 15);
        layoutText(stringTable[404], 140, panelTop + 15, 32);

        layoutText(stringTable[405], 152, panelTop + 15, 0);

        setClipRect(graphics, 0, panelTop + 15 + 20, 176, 164 - panelTop - 15 - 20);

        int rowY = panelContentY + 20;
        for (int row = 0; row < 15; row++)
        {
          if (rowY > panelTop + 15 - 55)
          {
            if (rowY < 159)
            {
              layoutText(new StringBuffer().append(row < 9 ? "0" : "").append(row + 1).toString(), 10, rowY + 22 - 3, 0);

              // Fifteen entries per page start at 1518 + cursorRow*15.
              byte team = saveData[(1518 + pageStart + row)];

              sprites[11].drawFrame(graphics, team, 30, rowY, 0, 0, 0, 0, -1);
              layoutText(teamNames[(team * 3 + 2)], 30, rowY + 27 - 3, 4096 + (team == saveData[40] ? 1 : 0));

              layoutText(new StringBuffer().append("").append(countWins(team, 0, 30)).toString(), 140, rowY + 27 - 3, 4129);

              layoutText(new StringBuffer().append("").append(getLosses(team)).toString(), 152, rowY + 27 - 3, 4096);
            }

          }

          rowY += 36;
        }
      }
      else if (menuId == 5)
      {
        int rowY = panelContentY;

        for (int i = 0; i < 5; i++)
        {
          if (rowY > panelTop + 15 - 55)
          {
            if (rowY < 159)
            {
              // Each 16-bit value at 1548 is a nameTable index. Dividing it by 10 gives the frame
              // drawn, so 123 draws frame 12. The name is emphasized when that frame matches
              // saveData[40].
              int nameIndex = readUShortBE(saveData, 1548 + i * 2);

              layoutText(nameTable[nameIndex], 45, rowY + 9, 4096 + (nameIndex / 10 == saveData[40] ? 1 : 0));

              sprites[11].drawFrame(graphics, nameIndex / 10, 14, rowY, 0, 0, 0, 0, -1);
            }

          }

          rowY += 25;
        }
      }
      setClipRect(graphics, 0, 0, 176, 204);

      if ((menuId != 6) && (menuId != 7) && (menuId != 12) && (menuId != 13))
      {
        drawScriptText(null, 27, 20, false);
      }
      if ((menuId == 0) || (menuId == 6) || (menuId == 7) || (menuId == 10) || (menuId == 11) || (menuId == 12) || (menuId == 13))
      {
        drawScriptText(null, 27, 19, false);
      }

      // scroll and page arrows once the panel has settled
      if (panelSlide == 0) {
        // The up arrow shows while the content is scrolled above its resting top of 35. The down
        // arrow shows while the current row's height reaches past 159. The page arrows show when
        // the menu has more than one layout row.
        if ((panelContentY < 35) && (menuId != 7)) {
          drawScriptAnim(0, -1, 27, 9);
        }
        if ((menuId != 0) && (menuId != 10) && (menuId != 11) && (panelContentY + panelLayouts[menuId][cursorRow][2] > 159))
        {
          drawScriptAnim(1, -1, 27, 10);
        }
        if (panelLayouts[menuId].length > 1) {
          drawScriptAnim(2, -1, 27, 11);

          drawScriptAnim(3, -1, 27, 12);
        }
      }

      // Input is read only once the panel has settled. While it slides, every key is ignored.
      if (panelSlide != 0)
      {
        return true;
      }
      // Closing starts the slide down and puts the badge back at -60. Menus 0, 10 and 11 jump
      // straight to 164, so the next frame closes them without a slide.
      if (wasPressed(KEY_SOFT_LEFT))
      {
        panelSlide = 1;
        badgeSlide = 0;
        badgeOffset = -60;
        if ((menuId == 0) || (menuId == 10) || (menuId == 11))
          panelTop = 164;
      }
      else if (wasPressed(Unit.KEY_LEFT))
      {
        if (((menuId == 2) && (saveData[47] < 1)) || ((menuId != 2) && (panelLayouts[menuId].length > 1)))
        {
          if (panelLayouts[menuId].length > 1)
          {
            // Rows wrap in both directions. With three rows, going back from 0 gives (0 - 1 + 3) %
            // 3 = 2. Menu 2 pages only while saveData[47] is below 1.
            cursorRow = ((cursorRow - 1 + panelLayouts[menuId].length) % panelLayouts[menuId].length);
          }
        }
        // Menus 0, 10 and 11 have two choices, so the key toggles between rows 0 and 1.
        if ((menuId == 0) || (menuId == 10) || (menuId == 11))
        {
          cursorRow = ((cursorRow + 1) % 2);
        }
      }
      else if (wasPressed(Unit.KEY_RIGHT))
      {
        if (((menuId == 2) && (saveData[47] < 1)) || ((menuId != 2) && (panelLayouts[menuId].length > 1)))
        {
          cursorRow = ((cursorRow + 1) % panelLayouts[menuId].length);
        }
        if ((menuId == 0) || (menuId == 10) || (menuId == 11))
        {
          cursorRow = ((cursorRow + 1) % 2);
        }
      }
      else if (isHeld(Unit.KEY_UP))
      {
        // Scrolls 5 px per held frame. It never goes above 35, and never below the point where row
        // 0's height ends at 159.
        if (panelContentY < 35) {
          panelContentY += 5;
          if (panelContentY > 35) {
            panelContentY = 35;
          }
        }
      } else if (isHeld(Unit.KEY_DOWN)) {
        if ((menuId > 0) && (panelContentY + panelLayouts[menuId][0][2] > 159)) {
          panelContentY -= 5;
          if (panelContentY + panelLayouts[menuId][0][2] < 159) {
            panelContentY = (159 - panelLayouts[menuId][0][2]);
          }
        }
      }
      else if (wasPressed(2105360)) {
        if (menuId == 0) {
          gameMode = 4;

          userTeam = saveData[40];

          if (cursorRow == 1) {
            if (saveData[46] != (seasonLengths[saveData[41]] / 2))
            {
              if ((saveData[1558] > 0) || ((saveData[1558] == 0) && (saveData[47] < 2)))
              {
                playMatchday(false);
              }

            }
            else
            {
              // Two scores from Entity.randomRange(80, 120) are drawn, and a tie adds
              // Entity.randomRange(2, 4) to ownScore. The name index stored is the first entry
              // from one of the two rankScorers results, chosen by the winner and the side of
              // saveData[40]. For example, with saveData[40] below 15 and ownScore above
              // otherScore, bestOfFirst is stored.
              saveData[46] = (byte)(saveData[46] + 1);
              int ownScore = Entity.randomRange(80, 120);
              int otherScore = Entity.randomRange(80, 120);

              if (ownScore == otherScore) {
                ownScore += Entity.randomRange(2, 4);
              }
              writeShortBE(saveData, 1656, ownScore);
              writeShortBE(saveData, 1658, otherScore);

              int[] ranks = rankScorers(0, 150);
              int bestOfFirst = ranks[0];
              ranks = rankScorers(150, 150);
              int bestOfSecond = ranks[0];

              writeShortBE(saveData, 1660, ownScore > otherScore ? saveData[40] < 15 ? bestOfFirst : bestOfSecond : saveData[40] < 15 ? bestOfSecond : bestOfFirst);

              persistSaveData(true);
            }

            showSeasonPanel(1);
          } else if (cursorRow == 0) {
            if (saveData[46] != (seasonLengths[saveData[41]] / 2))
            {
              if (saveData[1558] != 0) {
                // saveData[1558] counts pairs, so twice that many bytes are searched. The parity
                // of the hit picks the partner, and the same index selects the isHomeFirst bit.
                for (int i = 0; i < saveData[1558] * 2; i++) {
                  if (saveData[(1560 + i)] == saveData[40])
                  {
                    opponent = (i % 2 == 0) ? saveData[(1560 + i + 1)] : saveData[(1560 + i - 1)];

                    userTeamHome = isHomeFirst(saveData[1559], i);
                    break;
                  }

                }

              }
              else
              {
                // Without pairs, the opponent and the side flag come from the packed byte at 1158
                // + saveData[40].
                opponent = saveData[(1158 + saveData[40])] & 0x3F;

                if ((saveData[(1158 + saveData[40])] & 0x40) != 0)
                  userTeamHome = true;
                else {
                  userTeamHome = false;
                }
              }
              userTeam = saveData[40];
            }
            else {
              // Each teamRecords row fills exactly 32 bytes: the 12-byte readStatRecord result, then
              // ten 16-bit record numbers from offset 12 (12 + 10*2 = 32). The side of
              // saveData[40] decides which sorted list fills slot 0.
              teamRecords = new byte[2][32];
              rosterRecords = new byte[2][10][14];

              if (saveData[40] < 15)
              {
                System.arraycopy(readStatRecord(31), 0, teamRecords[1], 0, 12);
                System.arraycopy(readStatRecord(30), 0, teamRecords[0], 0, 12);
              }
              else {
                System.arraycopy(readStatRecord(31), 0, teamRecords[0], 0, 12);
                System.arraycopy(readStatRecord(30), 0, teamRecords[1], 0, 12);
              }

              int[] firstRanks = rankScorers(0, 150);
              int[] secondRanks = rankScorers(150, 150);
              for (int rank = 0; rank < 10; rank++) {
                int record = firstRanks[rank];
                if (saveData[40] < 15)
                {
                  rosterRecords[0][rank] = readRosterRecord(record);

                  writeShortBE(teamRecords[0], 12 + rank * 2, record);
                }
                else
                {
                  rosterRecords[1][rank] = readRosterRecord(record);

                  writeShortBE(teamRecords[1], 12 + rank * 2, record);
                }
                record = secondRanks[rank];
                if (saveData[40] < 15)
                {
                  rosterRecords[1][rank] = readRosterRecord(record);

                  writeShortBE(teamRecords[1], 12 + rank * 2, record);
                }
                else
                {
                  rosterRecords[0][rank] = readRosterRecord(record);

                  writeShortBE(teamRecords[0], 12 + rank * 2, record);
                }

              }

              // userTeam and opponent follow the same split: the side of indices below 15 gets
              // 30 and the other side gets 31.
              if (saveData[40] < 15) {
                opponent = 31;
                userTeam = 30;
              }
              else {
                userTeam = 31;
                opponent = 30;
              }
              userTeamHome = true;
            }

            // Screen 26 is used when saveData[9] is nonzero or saveData[46] is at half the limit;
            // otherwise screen 18 is used.
            setScreen(saveData[9] == 0 && saveData[46] != (seasonLengths[saveData[41]] / 2) ? 18 : 26, 0);
          }

          panelTop = 164;
        } else if (menuId == 6) {
          // Uses the scan result computed while drawing this same frame.
          if (abilitiesCounter != 0)
          {
            setupKnockoutRound(8);
            panelSlide = 1;
            badgeSlide = 0;
            badgeOffset = -60;
          }
          else {
            resetSeason(true);
            persistSaveData(true);
            setScreen(28, 0);
          }
          clearInput();
          panelMenu = 0;
          panelTop = 164;
        } else if (menuId == 7) {
          if (saveData[1663] == 16)
          {
            resetSeason(true);
            persistSaveData(true);
            setScreen(28, 0);
          } else if (saveData[1663] == 32) {
            // Code 32 advances to 64 only once; saveData[20] marks that and saveData[21] counts
            // it. A second confirm resets the save instead.
            if (saveData[20] == 0) {
              saveData[1663] = 64;
              saveData[21] = (byte)(saveData[21] + 1);
              saveData[20] = 1;
            }
            else {
              resetSeason(true);
              setScreen(28, 0);
            }
            persistSaveData(true);
          }
          else {
            setupKnockoutRound(saveData[1558] / 2);
            panelSlide = 1;
            badgeSlide = 0;
            badgeOffset = -60;
          }
          clearInput();
          panelMenu = 0;
          panelTop = 164;
        } else if (menuId == 12)
        {
          // Without saveData[44] at 1, saveData[46] jumps to half the limit plus 5. For example, a
          // limit of 20 gives 15.
          saveData[46] = (byte)(saveData[44] == 1 ? saveData[46] + 1 : seasonLengths[saveData[41]] / 2 + 5);

          persistSaveData(true);

          panelSlide = 1;
          cursorRow = 0;
          clearInput();
          panelMenu = 0;
          panelTop = 164;
        } else if (menuId == 13)
        {
          saveData[46] = (byte)(saveData[46] + 1);

          panelSlide = 1;
          cursorRow = 0;
          clearInput();
          panelMenu = 0;
          panelTop = 164;

          persistSaveData(true);
        } else if ((menuId == 10) || (menuId == 11)) {
          if (cursorRow == 1)
          {
            saveData[46] = (byte)(saveData[46] + 1);

            cursorRow = 0;
            panelSlide = 1;
          } else {
            gameMode = menuId == 10 ? 8 : 16;
            screenId = 19;
            loadStep = 0;
            seasonContest = true;
          }

          persistSaveData(true);
        }
        // When column 4 of a menu's first layout row is 1, confirming also plays effect 10.
        if (panelLayouts[menuId][0][4] == 1) {
          Effects.playOnce(10);
        }
      }
      return true;
    }

    /**
     * This is the season hub. The cursor runs over items 0-5, skipping some depending on progress
     * saveData[46] and state saveData[47].
     */
    private static void updateSeasonMenu() {
        runSequence(27, true);
        setClipRect(graphics, 0, 0, 176, 204);
        int iconIndex;
        // Cursor values 10 and 11 share item 0's icon.
        if ((iconIndex = menuCursor) == 10 || iconIndex == 11) {
            iconIndex = 0;
        }
        drawScriptImage(43 + iconIndex, 27, 6, false);
        if (saveData[47] == 2) {
            sprites[11].drawFrame(graphics, 63, 89, 165, 0, 0, 0, 0, 0);
        }
        if (saveData[46] == 0) {
            sprites[11].drawFrame(graphics, 62, 89, 165, 0, 0, 0, 0, 0);
            sprites[11].drawFrame(graphics, 66, 89, 165, 0, 0, 0, 0, 0);
        }
        if (saveData[46] == seasonLengths[saveData[41]] / 2 + 2) {
            sprites[11].drawFrame(graphics, 62, 89, 165, 0, 0, 0, 0, 0);
        }
        // The window runs from half the season length to half plus two; a season length of 20
        // gives progress 10 to 12.
        if (saveData[46] >= seasonLengths[saveData[41]] / 2 && saveData[46] <= seasonLengths[saveData[41]] / 2 + 2) {
            sprites[11].drawFrame(graphics, 63, 89, 165, 0, 0, 0, 0, 0);
        }
        // Once an exit is requested, no input or action is handled.
        if (exitPrompt) {
            return;
        }
        // A pending item 6 resets the panel and runs before the cursor is read again.
        if (panelMenu == 6) {
            menuCursor = 0;
            cursorRow = 0;
            panelSlide = -1;
            panelTop = 84;
            panelContentY = panelTop + 15;
            updatePanel(6);
            return;
        }
        panelMenu = menuCursor;
        if (menuCursor == 0) {
            // At half plus one or half plus two, item 0 runs action 10 or 11 instead. With a
            // season length of 20 that means progress 11 or 12.
            if (saveData[46] == seasonLengths[saveData[41]] / 2 + 1) {
                panelMenu = 10;
            } else if (saveData[46] == seasonLengths[saveData[41]] / 2 + 2) {
                panelMenu = 11;
            }
        }
        // A true return means the action used up this frame.
        if (updatePanel(panelMenu)) {
            return;
        }
        drawScriptText(menuCursor > 0 ? stringTable[276 + menuCursor]
                : new StringBuffer().append("|0").append(stringTable[276]).append(" ").append(stringTable[399]).append(" ").append(getRemainingGames())
                .toString(), 27, 18, false);
        drawScriptText(null, 27, 19, false);
        drawScriptText(null, 27, 20, false);
        drawScriptAnim(-1, -1, 27, 24);
        drawScriptAnim(-1, -1, 27, 23);
        if (wasPressed(2105360)) {
            panelSlide = -1;
            if (menuCursor == 0) {
                if (saveData[46] == seasonLengths[saveData[41]] / 2 + 1) {
                    panelTop = 84;
                    panelContentY = panelTop + 15;
                } else if (saveData[46] == seasonLengths[saveData[41]] / 2 + 2) {
                    panelTop = 84;
                    panelContentY = panelTop + 15;
                } else if (saveData[47] == 2) {
                    menuCursor = 0;
                    cursorRow = 0;
                    panelSlide = -1;
                    panelTop = 84;
                    panelContentY = panelTop + 15;
                    panelMenu = 6;
                } else {
                    badgeSlide = 1;
                    badgeOffset = -60;
                }
            }
            cursorRow = 0;
            if (menuCursor == 1 || menuCursor == 2) {
                showSeasonPanel(menuCursor);
            }
            Effects.playOnce(10);
            return;
        }
        if (wasPressed(Unit.KEY_LEFT)) {
            // Adding 5 modulo 6 steps back by one without going negative. Item 2 is skipped while
            // saveData[47] is 2.
            menuCursor = (menuCursor + 5) % 6;
            if (menuCursor == 2 && saveData[47] == 2) {
                menuCursor = (menuCursor + 5) % 6;
            }
            // At progress 0, items 1 and 5 are skipped.
            if (saveData[46] == 0) {
                if (menuCursor == 1) {
                    menuCursor = 0;
                } else if (menuCursor == 5) {
                    menuCursor = 4;
                }
            }
            if (saveData[46] >= seasonLengths[saveData[41]] / 2 && saveData[46] <= seasonLengths[saveData[41]] / 2 + 2 && menuCursor == 2) {
                menuCursor = 1;
            }
            // At half plus two, item 1 is skipped as well.
            if (saveData[46] == seasonLengths[saveData[41]] / 2 + 2 && menuCursor == 1) {
                menuCursor = 0;
                return;
            }
        } else if (wasPressed(Unit.KEY_RIGHT)) {
            // The forward direction applies the same skips in a different order, so both
            // directions must be changed together.
            menuCursor = (menuCursor + 1) % 6;
            if (saveData[46] == 0) {
                if (menuCursor == 1) {
                    menuCursor = 2;
                } else if (menuCursor == 5) {
                    menuCursor = 0;
                }
            }
            if (menuCursor == 2 && saveData[47] == 2) {
                menuCursor = (menuCursor + 1) % 6;
            }
            if (saveData[46] == seasonLengths[saveData[41]] / 2 + 2 && menuCursor == 1) {
                menuCursor = 2;
            }
            if (saveData[46] >= seasonLengths[saveData[41]] / 2 && saveData[46] <= seasonLengths[saveData[41]] / 2 + 2 && menuCursor == 2) {
                menuCursor = 3;
                return;
            }
        } else if (wasPressed(KEY_SOFT_LEFT)) {
            exitPrompt = true;
            clearInput();
        }
    }

    private static void initSeasonPanel() {
        screenId = 37;
        panelTop = 164;
        badgeSlide = 0;
        badgeOffset = -60;
    }

    private static void showSeasonPanel(int item) {
        initSeasonPanel();
        panelSlide = -1;
        menuCursor = item;
        cursorRow = 0;
        // A zero at 1558 sizes the panel from the two pairing lists. Otherwise the rows come from
        // the count at 1558 and the shorts at 1592.
        if (saveData[1558] == 0) {
            for (int list = 0; list < 2; list++) {
                int base = list == 0 ? 978 : 1158;
                int count = 0;
                for (int team = 0; team < 30; team++) {
                    // Only the home entry of a pairing carries 0x40, so this counts games, not
                    // teams.
                    if ((saveData[base + team] & 0x40) != 0) {
                        count++;
                    }
                }
                // At half the season length plus one the panel always shows a single row.
                if (saveData[46] == seasonLengths[saveData[41]] / 2 + 1) {
                    count = 1;
                }
                // panel height: 45 per row plus 5 between rows
                panelLayouts[list + 1][0][2] = count * 45 + 5 * (count - 1);
            }
        } else {
            byte rounds;
            // Three rows give 3 * 45 + 5 * 2 = 145.
            int height = (rounds = saveData[1558]) * 45 + 5 * (rounds - 1);
            panelLayouts[9][0][2] = height;
            int count = 0;
            for (int round = 0; round < saveData[1558]; round++) {
                // A row counts when either of its two shorts is non-zero.
                if (readUShortBE(saveData, 1592 + round * 4) != 0 || readUShortBE(saveData, 1592 + round * 4 + 2) != 0) {
                    count++;
                }
            }
            panelLayouts[8][0][2] = count * 45 + 5 * (count - 1);
        }
    }

    // Returns {score of first team, score of second team, best player of the winner}.
    private static byte[] simulateMatch(int teamA, int teamB) {
        // Both scores start at 40, and index 2 later receives the chosen player of the winning
        // side.
        byte[] result = {40, 40, 0};
        loadTeams(teamA, teamB, true);
        int offenseA = 0;
        int offenseB = 0;
        for (int player = 0; player < 10; player++) {
            // Offense sums stats 5, 7, 8 and 10 over all ten players. Dividing by 100 turns the
            // sum into a small rating.
            offenseA += rosterRecords[0][player][5] + rosterRecords[0][player][8] + rosterRecords[0][player][10] + rosterRecords[0][player][7];
            offenseB += rosterRecords[1][player][5] + rosterRecords[1][player][8] + rosterRecords[1][player][10] + rosterRecords[1][player][7];
        }
        int ratingA = offenseA / 100;
        int ratingB = offenseB / 100;
        int low;
        // The stronger side's lower bound is raised by the rating gap. With ratings 12 and 9, the
        // first team adds Entity.randomRange(13, 22) and the second Entity.randomRange(10, 19).
        if (ratingA > ratingB) {
            result[0] += Entity.randomRange(10 + ratingA - ratingB, 10 + ratingA);
            low = 10;
        } else {
            result[0] += Entity.randomRange(10, 10 + ratingA);
            low = 10 + ratingB - ratingA;
        }
        result[1] += Entity.randomRange(low, 10 + ratingB);
        int defenseA = 0;
        int defenseB = 0;
        for (int player = 0; player < 10; player++) {
            // Defense repeats the step with stats 7, 9, 11 and 12, adding a second increment to
            // both scores.
            defenseA += rosterRecords[0][player][9] + rosterRecords[0][player][11] + rosterRecords[0][player][12] + rosterRecords[0][player][7];
            defenseB += rosterRecords[1][player][9] + rosterRecords[1][player][11] + rosterRecords[1][player][12] + rosterRecords[1][player][7];
        }
        int defRatingA = defenseA / 100;
        int defRatingB = defenseB / 100;
        byte[] target2;
        int index2;
        byte current2;
        int low2;
        if (defRatingA > defRatingB) {
            result[0] += Entity.randomRange(10 + defRatingA - defRatingB, 10 + defRatingA);
            target2 = result;
            index2 = 1;
            current2 = target2[index2];
            low2 = 10;
        } else {
            result[0] += Entity.randomRange(10, 10 + defRatingA);
            target2 = result;
            index2 = 1;
            current2 = target2[index2];
            low2 = 10 + defRatingB - defRatingA;
        }
        int high2 = 10 + defRatingB;
        // on a tie, nudge the first score until the teams differ
        while (true) {
            target2[index2] = (byte) (current2 + Entity.randomRange(low2, high2));
            if (result[0] != result[1]) {
                break;
            }
            // Each later pass reads the first score afresh, so the nudges build on one another.
            // The loop ends only when the scores differ.
            target2 = result;
            index2 = 0;
            current2 = target2[index2];
            low2 = -3;
            high2 = 3;
        }
        result[0] &= 0xff;
        result[1] &= 0xff;
        int winner = result[0] > result[1] ? 0 : 1;
        int[] totals = new int[10];
        byte[] order = new byte[10];
        for (int player = 0; player < 10; player++) {
            // Every stat from index 5 to the end of the player's row counts toward the ranking.
            for (int stat = 5; stat < rosterRecords[winner][player].length; stat++) {
                totals[player] += rosterRecords[winner][player][stat];
            }
            order[player] = (byte) player;
        }
        // This bubble sort puts totals in descending order. order is swapped in step with totals,
        // so it ends up holding player indices from best to worst.
        for (int pass = 9; pass > 0; pass--) {
            for (int n = 0; n < pass; n++) {
                if (totals[n] < totals[n + 1]) {
                    swapBytes(order, n, n + 1);
                    int tmp = totals[n];
                    totals[n] = totals[n + 1];
                    totals[n + 1] = tmp;
                }
            }
        }
        int roll;
        byte[] bestTarget;
        int bestIndex;
        byte best;
        // A roll below 30 picks the top-ranked player, and 30-59 picks the second.
        if ((roll = Entity.randomRange(0, 100)) < 60) {
            bestTarget = result;
            bestIndex = 2;
            best = order[roll < 30 ? 0 : 1];
        } else {
            byte[] source;
            int base;
            int offset;
            int divisor;
            // Rolls 60-89 pick ranks 2-4 in bands of ten, and rolls from 90 up pick rank 5 onward
            // in bands of two. For example, roll 75 gives order[3] and roll 97 gives order[8].
            if (roll < 90) {
                bestTarget = result;
                bestIndex = 2;
                source = order;
                base = 2;
                offset = roll - 60;
                divisor = 10;
            } else {
                bestTarget = result;
                bestIndex = 2;
                source = order;
                base = 5;
                offset = roll - 90;
                divisor = 2;
            }
            best = source[base + offset / divisor];
        }
        bestTarget[bestIndex] = best;
        return result;
    }

    private static void updateNewSeasonMenu() {
        // Steps: 0 chooses between continuing and a new season, 1 confirms the reset, 2 picks a
        // team, 3 sets the season options.
        switch (screenState) {
            case 0:
                {
                    runSequence(30, true);
                    layoutText(stringTable[102], 50, 80, 4096 + (menuCursor == 0 ? 1 : 0));
                    layoutText(stringTable[103], 50, 130, 4096 + (menuCursor == 1 ? 1 : 0));
                    if (wasPressed(2105360)) {
                        if (menuCursor == 0) {
                            // Continuing reuses the team stored in the save.
                            userTeam = saveData[40];
                            initSeasonPanel();
                            panelSlide = 0;
                        } else {
                            screenState = 1;
                        }
                        menuCursor = 0;
                        Effects.playOnce(10);
                        return;
                    }
                    if (wasPressed(Unit.KEY_DOWN)) {
                        menuCursor = (menuCursor + 1) % 2;
                        return;
                    }
                    if (wasPressed(Unit.KEY_UP)) {
                        menuCursor = (menuCursor - 1 + 2) % 2;
                        return;
                    }
                    if (wasPressed(KEY_SOFT_LEFT)) {
                        setScreen(28, 0);
                        return;
                    }
                    return;
                }
            case 1:
                runSequence(32, true);
                if (wasPressed(2097152)) {
                    screenState = 2;
                    userTeam = 0;
                    // The reset runs before difficulty and quarter length are reloaded, so both
                    // come back as 0.
                    resetSeason(true);
                    persistSaveData(true);
                    loadRuleFlags(1);
                    difficulty = saveData[1];
                    quarterLength = saveData[13];
                    Effects.playOnce(10);
                    return;
                }
                if (wasPressed(KEY_SOFT_LEFT)) {
                    screenState = 0;
                    return;
                }
                return;
            case 2:
                runSequence(13, true);
                drawScriptText(teamNames[userTeam * 3], 13, 13, false);
                for (int stat = 0; stat < 7; stat++) {
                    drawScriptBox(readStatRecord(userTeam)[12 + stat], 13, 28 + stat);
                    if (stat < 5) {
                        // Five icons are centred on the selection, and adding 30 keeps the index
                        // positive. Team 0 shows 28, 29, 0, 1, 2.
                        drawScriptImage((userTeam - 2 + stat + 30) % 30, 13, 8 + stat, false);
                    }
                    drawScriptText(new StringBuffer().append("").append(readStatRecord(userTeam)[12 + stat]).toString(), 13, 41 + stat, false);
                }
                drawScriptAnim(-1, -1, 13, 40);
                drawScriptAnim(-1, -1, 13, 39);
                if (wasPressed(2105360)) {
                    screenState = 3;
                    menuCursor = 0;
                    Effects.playOnce(10);
                    break;
                }
                // A held key repeats on every third tick of keyRepeatFrames.
                if (!wasPressed(Unit.KEY_LEFT) && (!isHeld(Unit.KEY_LEFT) || keyRepeatFrames <= 0 || keyRepeatFrames % 3 != 0)) {
                    if (!wasPressed(Unit.KEY_RIGHT) && (!isHeld(Unit.KEY_RIGHT) || keyRepeatFrames <= 0 || keyRepeatFrames % 3 != 0)) {
                        if (wasPressed(KEY_SOFT_LEFT)) {
                            setScreen(28, 0);
                            return;
                        }
                        return;
                    }
                    userTeam = (userTeam + 1) % 30;
                    return;
                }
                userTeam = (userTeam - 1 + 30) % 30;
                return;
            case 3:
                runSequence(2, true);
                drawScriptText(stringTable[55 + difficulty], 2, 20, false);
                drawScriptText(saveData[2] == 1 ? null : stringTable[53], 2, 21, false);
                drawScriptText(stringTable[58 + quarterLength], 2, 22, false);
                drawScriptText(stringTable[164 + saveData[41]], 2, 23, false);
                drawScriptText(saveData[42] == 1 ? null : stringTable[53], 2, 24, false);
                if (menuCursor < 5) {
                    drawScriptAnim(-1, -1, 2, 25 + menuCursor * 2);
                    drawScriptAnim(-1, -1, 2, 25 + menuCursor * 2 + 1);
                }
                if (wasPressed(2097152)) {
                    // The settings go into saveData first because startSeason persists the save.
                    saveData[1] = (byte) difficulty;
                    saveData[13] = (byte) quarterLength;
                    startSeason();
                    initSeasonPanel();
                    panelSlide = 0;
                    menuCursor = 0;
                    Effects.playOnce(10);
                } else if (isHeld(Unit.KEY_LEFT)) {
                    if (menuCursor == 0) {
                        difficulty = (difficulty - 1 + 3) % 3;
                    } else if (menuCursor == 1) {
                        saveData[2] = (byte) (saveData[2] == 1 ? 0 : 1);
                    } else if (menuCursor == 2) {
                        quarterLength = (quarterLength - 1 + 4) % 4;
                    } else if (menuCursor == 3) {
                        saveData[41] = (byte) ((saveData[41] - 1 + 3) % 3);
                    } else if (menuCursor == 4) {
                        saveData[42] = (byte) (saveData[42] == 1 ? 0 : 1);
                    }
                } else if (isHeld(24600)) {
                    if (menuCursor == 0) {
                        difficulty = (difficulty + 1) % 3;
                    } else if (menuCursor == 1) {
                        saveData[2] = (byte) (saveData[2] == 1 ? 0 : 1);
                    } else if (menuCursor == 2) {
                        quarterLength = (quarterLength + 1) % 4;
                    } else if (menuCursor == 3) {
                        saveData[41] = (byte) ((saveData[41] + 1) % 3);
                    } else if (menuCursor == 4) {
                        saveData[42] = (byte) (saveData[42] == 1 ? 0 : 1);
                    } else if (menuCursor == 5 && wasPressed(KEY_CONFIRM)) {
                        saveData[1] = (byte) difficulty;
                        saveData[13] = (byte) quarterLength;
                        persistSaveData(true);
                        setScreen(8, 0);
                    }
                } else if (wasPressed(KEY_SOFT_LEFT)) {
                    saveData[1] = (byte) difficulty;
                    saveData[13] = (byte) quarterLength;
                    persistSaveData(true);
                    screenState = 2;
                    menuCursor = 0;
                } else {
                    handleCursorKeys();
                }
                // When any key is held, keys are cleared after the switch, so a held key changes a
                // setting once rather than on every frame.
                if (heldBits != 0) {
                    break;
                }
                return;
            default:
                return;
        }
        clearInput();
    }

    private static void resetSaveData() {
        // 1664 bytes matches the 1000 + 664 split written by persistSaveData.
        saveData = new byte[1664];
        saveData[11] = 1;
        saveData[6] = 0;
        saveData[0] = 0;
        saveData[2] = 1;
        resetSeason(true);
    }

    private static void resetSeason(boolean fullReset) {
        if (fullReset) {
            saveData[1] = 0;
            saveData[13] = 0;
            for (int n = 31; n <= 39; n++) {
                saveData[n] = 0;
            }
            // 30 lies outside the team range 0-29.
            saveData[40] = 30;
            saveData[41] = 0;
            saveData[42] = 1;
            saveData[43] = 0;
        }
        // Progress and everything from 48 onward are cleared even on a partial reset, so the
        // schedule and standings must be rebuilt afterward.
        saveData[46] = 0;
        saveData[47] = 0;
        for (int n = 48; n < 1664; n++) {
            saveData[n] = 0;
        }
        // Both order lists restart as 0-29 in index order.
        for (int team = 0; team < 30; team++) {
            saveData[1488 + team] = (byte) team;
            saveData[1518 + team] = (byte) team;
        }
    }

    private static void startSeason() {
        // The team choice is stored before the schedule is rebuilt and saved.
        saveData[40] = (byte) userTeam;
        saveData[46] = 0;
        // -1 builds the full matrix first; the pairings are then drawn from it.
        updateSchedule(-1, -1, false, -1);
        generatePairings();
        persistSaveData(true);
    }

    // teamA == -1 builds the schedule matrix; otherwise records a game between teamA and teamB.
    private static void updateSchedule(int teamA, int teamB, boolean firstWon, int scorer) {
        // Games per pair for season types 0/1/2: different halves (index / 15) 2/2/1, same group
        // of five (index / 5) 3/2/1, same half but a different five 4/2/1. Both entries of a pair
        // get the same count. For example, teams 3 and 7 share a half but not a five, so they meet
        // 4 times in type 0.
        if (teamA == -1) {
            for (int first = 0; first < 30; first++) {
                for (int second = first + 1; second < 30; second++) {
                    byte[] dest;
                    int destIndex;
                    byte value;
                    assign: {
                        byte[] src;
                        if (first / 15 != second / 15) {
                            if (saveData[41] == 0 || saveData[41] == 1) {
                                saveData[78 + first * 30 + second] = 2;
                                dest = saveData;
                                destIndex = 78 + second * 30 + first;
                                value = 2;
                                break assign;
                            }
                            src = saveData;
                        } else if (first / 5 == second / 5) {
                            if (saveData[41] == 0) {
                                saveData[78 + first * 30 + second] = 3;
                                dest = saveData;
                                destIndex = 78 + second * 30 + first;
                                value = 3;
                                break assign;
                            }
                            if (saveData[41] == 1) {
                                saveData[78 + first * 30 + second] = 2;
                                dest = saveData;
                                destIndex = 78 + second * 30 + first;
                                value = 2;
                                break assign;
                            }
                            src = saveData;
                        } else {
                            if (saveData[41] == 0) {
                                saveData[78 + first * 30 + second] = 4;
                                dest = saveData;
                                destIndex = 78 + second * 30 + first;
                                value = 4;
                                break assign;
                            }
                            if (saveData[41] == 1) {
                                saveData[78 + first * 30 + second] = 2;
                                dest = saveData;
                                destIndex = 78 + second * 30 + first;
                                value = 2;
                                break assign;
                            }
                            src = saveData;
                        }
                        src[78 + first * 30 + second] = 1;
                        dest = saveData;
                        destIndex = 78 + second * 30 + first;
                        value = 1;
                    }
                    dest[destIndex] = value;
                }
                // The diagonal stays 0, so a team never has games owed against itself.
                saveData[78 + first * 30 + first] = 0;
            }
        } else {
            // Bits 0-2 of a schedule entry count the games still owed between the pair, so each
            // side loses one here. Only record a pair whose count is above zero, or the
            // subtraction borrows from the higher bits.
            saveData[78 + teamA * 30 + teamB] = (byte) ((saveData[78 + teamA * 30 + teamB] & 0xff) - 1);
            // Bit 3 is set on the first team's entry and cleared on the second's. pairTeams reads
            // it from the lower-numbered team's row to choose the home side for their next
            // meeting.
            saveData[78 + teamA * 30 + teamB] = (byte) (saveData[78 + teamA * 30 + teamB] & 0xff | 8);
            if (saveData[48 + teamA] < seasonLengths[saveData[41]]) {
                saveData[48 + teamA]++;
            }
            saveData[78 + teamB * 30 + teamA] = (byte) ((saveData[78 + teamB * 30 + teamA] & 0xff) - 1);
            // Masking with 0xe7 clears bits 3 and 4 of the second team's entry.
            saveData[78 + teamB * 30 + teamA] = (byte) (saveData[78 + teamB * 30 + teamA] & 0xff & 0xe7);
            if (saveData[48 + teamB] < seasonLengths[saveData[41]]) {
                saveData[48 + teamB]++;
            }
            byte[] dest;
            int destIndex;
            byte[] src;
            int srcBase;
            int srcOffset;
            if (firstWon) {
                dest = saveData;
                destIndex = 78 + teamA * 30 + teamB;
                src = saveData;
                srcBase = 78 + teamA * 30;
                srcOffset = teamB;
            } else {
                dest = saveData;
                destIndex = 78 + teamB * 30 + teamA;
                src = saveData;
                srcBase = 78 + teamB * 30;
                srcOffset = teamA;
            }
            // Bits 5-7 count wins against that opponent, and adding 32 raises the count by one.
            // With at most four games per pair the count cannot wrap.
            dest[destIndex] = (byte) ((src[srcBase + srcOffset] & 0xff) + 32 & 0xff);
            saveData[1188 + scorer]++;
        }
    }

    private static boolean generatePairings() {
        byte[] matrix = new byte[900];
        byte[] gamesPlayed = new byte[30];
        // pairTeams works on copies, so the stored matrix is not altered. Only the 30 new pairings
        // are written back at 1158.
        System.arraycopy(saveData, 78, matrix, 0, 900);
        System.arraycopy(saveData, 48, gamesPlayed, 0, 30);
        if (hasGamesLeft(gamesPlayed)) {
            System.arraycopy(pairTeams(matrix), 0, saveData, 1158, 30);
            return true;
        }
        return false;
    }

    private static int getConferenceRank() {
        // Teams 0-14 are ranked in the first half of the order list at 1518, and teams 15-29 in
        // the second. The result is a 1-based rank, or 0 when the team is not found.
        int conferenceStart = saveData[40] < 15 ? 0 : 15;
        for (int rank = 0; rank < 15; rank++) {
            if (saveData[1518 + conferenceStart + rank] == saveData[40]) {
                return rank + 1;
            }
        }
        return 0;
    }

    private static int getRemainingGames() {
        return seasonLengths[saveData[41]] - saveData[48 + saveData[40]];
    }

    private static boolean hasGamesLeft(byte[] gamesPlayed) {
        for (int team = 0; team < 30; team++) {
            if (gamesPlayed[team] < seasonLengths[saveData[41]]) {
                return true;
            }
        }
        // As a side effect, saveData[47] becomes 1 once every team has reached the season length.
        saveData[47] = 1;
        return false;
    }

    // Pairs every team with an opponent it still has games against; 30 marks no opponent, 0x40 the home side.
    private static byte[] pairTeams(byte[] matrix) {
        byte[] pairs = new byte[30];
        byte[] used = new byte[30];
        int team = 0;
        while (team < 30) {
            if (used[team] == 1) {
                team++;
                continue;
            }
            // The team is marked before the search so it cannot pair with itself. Every lower
            // index is already used, so any partner found has a higher index.
            used[team] = 1;
            int partner;
            // Probing starts at a random team and walks forward with wraparound. It takes the
            // first unused team that still has games owed (low three bits of the entry).
            int start = partner = Entity.randomRange(team + 1, 30) % 30;
            while (used[partner] == 1 || (matrix[team * 30 + partner] & 0xff & 7) == 0) {
                partner = (partner + 1) % 30;
                // A full circle without a match leaves the team idle this round, stored as 30.
                // team is not advanced on this path, but its used mark makes the next pass skip
                // it.
                if (start == partner) {
                    pairs[team] = 30;
                    break;
                }
            }
            if (pairs[team] != 30) {
                used[partner] = 1;
                pairs[team] = (byte) partner;
                pairs[partner] = (byte) team;
                // When bit 3 of the lower team's entry is set, the partner hosts. In season type 2
                // the home side is a random pick instead.
                int firstHome = (matrix[team * 30 + partner] & 0xff & 8) >> 3;
                if (saveData[41] == 2) {
                    firstHome = Entity.randomRange(0, 2);
                }
                byte[] dest;
                int destIndex;
                byte[] src;
                int srcIndex;
                if (firstHome == 0) {
                    dest = pairs;
                    destIndex = team;
                    src = pairs;
                    srcIndex = team;
                } else {
                    dest = pairs;
                    destIndex = partner;
                    src = pairs;
                    srcIndex = partner;
                }
                // The home side's entry is its opponent's index plus 0x40, so readers must mask
                // that bit off to get the index.
                dest[destIndex] = (byte) (src[srcIndex] | 0x40);
                team++;
            }
        }
        return pairs;
    }

    // The save data is split over two record stores: 1000 bytes in "NBA", the remaining 664 in "NBA2".
    static void persistSaveData(boolean save) {
        try {
            stopSounds();
            // The two part sizes must add up to the 1664 bytes of saveData.
            byte[] part1 = new byte[1000];
            byte[] part2 = new byte[664];
            if (save) {
                System.arraycopy(saveData, 0, part1, 0, 1000);
                System.arraycopy(saveData, 1000, part2, 0, 664);
                // setRecord needs record 1 to exist, and only the load branch creates it with
                // addRecord. A load must therefore run before the first save on a fresh store.
                recordStore = RecordStore.openRecordStore("NBA", true);
                recordStore.setRecord(1, part1, 0, part1.length);
                recordStore.closeRecordStore();
                recordStore = null;
                // The two stores are written one after the other. If the second write throws, the
                // first half has already been stored.
                recordStore = RecordStore.openRecordStore("NBA2", true);
                recordStore.setRecord(1, part2, 0, part2.length);
            } else {
                recordStore = RecordStore.openRecordStore("NBA", true);
                if (recordStore.getNumRecords() > 0) {
                    recordStore.getRecord(1, part1, 0);
                    System.arraycopy(part1, 0, saveData, 0, part1.length);
                } else {
                    // A missing first store resets every field to its default and writes that out.
                    resetSaveData();
                    System.arraycopy(saveData, 0, part1, 0, 1000);
                    recordStore.addRecord(part1, 0, part1.length);
                }
                recordStore.closeRecordStore();
                recordStore = null;
                recordStore = RecordStore.openRecordStore("NBA2", true);
                if (recordStore.getNumRecords() > 0) {
                    recordStore.getRecord(1, part2, 0);
                    System.arraycopy(part2, 0, saveData, 1000, 664);
                } else {
                    // A missing second store is seeded from the tail of the current saveData.
                    System.arraycopy(saveData, 1000, part2, 0, 664);
                    recordStore.addRecord(part2, 0, part2.length);
                }
            }
            recordStore.closeRecordStore();
            recordStore = null;
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
            recordStore = null;
            return;
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
            return;
        }
    }

    private static void updateInfoScreen() {
        runSequence(19, true);
        if (wasPressed(KEY_SOFT_LEFT)) {
            setScreen(28, 0);
        }
    }

    private static void updateHelpMenu() {
        runSequence(21, true);
        if (wasPressed(KEY_SOFT_LEFT)) {
            setScreen(28, 0);
            return;
        }
        if (wasPressed(2105360)) {
            if (menuCursor == 0) {
                setScreen(20, 0);
                return;
            }
            if (menuCursor == 1) {
                setScreen(41, 0);
                return;
            }
        } else {
            handleCursorKeys();
        }
    }

  /**
   * Lines of earlier pages are summed to find this page's first string. With two lines per page,
   * page 2 starts at string 297.
   */
  private static void drawPageSelector() {
    runSequence(20, true);
    int firstLine = 0;
    final int pageTotal = pageCounts.length;
    for (int i = 0; i < GameCanvas.menuCursor; ++i) {
      firstLine += GameCanvas.pageCounts[i];
    }
    int y = 40;
    for (int j = 0; j < GameCanvas.pageCounts[GameCanvas.menuCursor]; ++j) {
      drawPanel(0xFF0000, 0, 3, y, 10, 10);
      layoutText(GameCanvas.stringTable[293 + firstLine + j], 18, y, 790528, 160);
      y += 65;
    }
    drawScriptText(new StringBuffer().append(GameCanvas.menuCursor + 1).append("/").append(pageTotal).toString(), 20, 8, false);
    if (wasPressed(KEY_SOFT_LEFT)) {
      setScreen(21, 0);
      return;
    }
    int base;
    int step;
    if (wasPressed(2113544)) {
      base = GameCanvas.menuCursor;
      step = 1;
    } else {
      if (!wasPressed(Unit.KEY_LEFT)) {
        return;
      }
      base = GameCanvas.menuCursor - 1;
      // Adding pageTotal to cursor - 1 wraps page 0 back to the last page instead of going
      // negative.
      step = pageTotal;
    }
    GameCanvas.menuCursor = (base + step) % pageTotal;
  }

  /**
   * Phase 0 sets up the scroll, phase 1 scrolls, and phase 2 shows the closing line fixed at y
   * 102.
   */
  private static void drawCredits() {
    runSequence(0, true);
    if (GameCanvas.loadStep == 0) {
      // 185 px in 8.8 fixed point. Each frame moves 512, that is 2 px.
      GameCanvas.scrollY = 47360;
      scrollPasses = 0;
      GameCanvas.loadStep = 1;
    }
    if (GameCanvas.loadStep == 1) {
      drawScrollingCredits();
    }
    if (GameCanvas.loadStep == 2) {
      layoutText(GameCanvas.stringTable[383], 88, 102, 856080, 156);
    }
    if (wasPressed(KEY_SOFT_LEFT)) {
      setScreen(28, 0);
    }
  }

  private static void drawScrollingCredits() {
    setClipRect(GameCanvas.graphics, 0, 35, 176, 150);
    GameCanvas.scrollY -= 512;
    // 纵坐标为 8 位定点数
    int y = GameCanvas.scrollY;
    int blockHeight = 0;
    // Blocks 0 to 8 are text blocks, and block 9 is the closing line.
    for (int i = 0; i < 10; ++i) {
      if (i == 0) {
        drawGlyphs = false;
        final int lines = layoutText(GameCanvas.stringTable[374], 88, y >> 8, 856080, 156);
        drawGlyphs = true;
        // The first block gets one extra line for the string drawn under it.
        blockHeight = lines + 2;
      } else if (i != 9) {
        drawGlyphs = false;
        blockHeight = layoutText(GameCanvas.stringTable[374 + i], 88, y >> 8, 856080, 156);
        drawGlyphs = true;
      }
      // Block height in fixed point: (lines + 1) rows of 13 px, shifted left by 8.
      blockHeight = (blockHeight + 1) * 13 << 8;
      // 52224 is 204 px, the screen bottom, so only blocks overlapping the screen are drawn.
      if (i == 0 && y < 52224 && y + blockHeight > 0) {
        final int lines = layoutText(GameCanvas.stringTable[374], 88, y >> 8, 856080, 156);
        layoutText(new StringBuffer().append(GameCanvas.stringTable[373]).append(" ").append(GloftKBPB.versionText).toString(), 88, (y >> 8) + 13 * (lines + 1), 856081, 156);
      } else if (i != 9 && y < 52224 && y + blockHeight > 0) {
        layoutText(GameCanvas.stringTable[374 + i], 88, y >> 8, 856080, 156);
      } else if (i == 9 && y < 52224) {
        // The closing line sits 100 px below the last block but stops at 102 px. Every frame spent
        // stopped counts as a pass, and 50 passes move on to phase 2.
        if ((y += 25600) < 26112) {
          y = 26112;
          ++GameCanvas.scrollPasses;
        }
        if (GameCanvas.scrollPasses < 50) {
          layoutText(GameCanvas.stringTable[383], 88, y >> 8, 856080, 156);
        } else {
          ++GameCanvas.loadStep;
        }
      }
      y += blockHeight;
    }
    setClipRect(GameCanvas.graphics, 0, 0, 176, 204);
  }

  /**
   * Reads the screen script resource: an unsigned short size, then 45 unsigned-short offsets (90
   * bytes), then size - 90 bytes of script. The size covers the offset table and the script but
   * not itself. Any exception is swallowed, so dataBlob stays unset if the read fails.
   */
  private static void loadScreenScripts() {
    GameCanvas.offsetTable = new short[45];
    try {
      final DataInputStream stream = openResource(GameCanvas.stringTable[52]);
      final int size = stream.readUnsignedShort();
      GameCanvas.dataBlob = new byte[size - 90];
      for (int i = 0; i < 45; ++i) {
        GameCanvas.offsetTable[i] = (short)stream.readUnsignedShort();
      }
      stream.readFully(GameCanvas.dataBlob, 0, size - 90);
      closeQuietly(stream);
    }
    catch (Exception ex) {}
  }

  /**
   * Each screen's script starts at offsetTable[screen - 1], or at 0 for screen 0. It holds a
   * selectable item count minus one, an entry count, then the entries. Each entry starts with a
   * length byte that gives the offset of the next entry.
   */
  private static void runSequence(final int screen, final boolean animate) {
    short start = 0;
    if (screen != 0) {
      start = GameCanvas.offsetTable[screen - 1];
    }
    // Each animated pass clears transitioning and advances messageTimer, which setScreen resets to
    // 0, so the first pass runs with timer 1.
    if (animate) {
      GameCanvas.transitioning = false;
      ++GameCanvas.messageTimer;
      GameCanvas.menuItemCount = GameCanvas.dataBlob[start] + 1;
    }
    int pos = findEntry(screen, 0);
    // findEntry(screen, 0) points just past the entry count byte, so pos - 1 reads that count
    // back.
    for (byte count = GameCanvas.dataBlob[pos - 1], i = 0; i < count; ++i) {
      pos = runEntry(pos, animate);
    }
  }

  /**
   * Returns -1 when entry is outside 0..count-1. Otherwise it walks the length bytes, so entry 2
   * costs two hops.
   */
  private static int findEntry(final int screen, final int entry) {
    int start = 0;
    if (screen != 0) {
      start = GameCanvas.offsetTable[screen - 1];
    }
    int pos = start + 1;
    final byte count = GameCanvas.dataBlob[pos++];
    if (entry >= 0 && entry < count) {
      int i = 0;
      while (i++ < entry) {
        pos = GameCanvas.dataBlob[pos] + pos + 1;
      }
      return pos;
    }
    return -1;
  }

  /**
   * Entry header: length, type, frame and flags, plus 5 bytes when flags has 0x4, whose first byte
   * is the cursor index that selects the entry. Flag 0x10 hides the entry.
   */
  private static int runEntry(int pos, final boolean animate) {
    final int next = GameCanvas.dataBlob[pos] + pos + 1;
    pos++;
    final byte type = GameCanvas.dataBlob[pos++];
    int frame = GameCanvas.dataBlob[pos++];
    final byte flags = GameCanvas.dataBlob[pos++];
    boolean selected = false;
    if ((flags & 0x4) != 0x0) {
      // A selected entry draws frame + 1. Type 1 entries with 0x4 set draw only while selected.
      if (animate && GameCanvas.dataBlob[pos] == GameCanvas.menuCursor) {
        pos += 5;
        selected = true;
        ++frame;
      }
      else {
        pos += 5;
      }
    }
    if ((flags & 0x10) != 0x0) {
      return next;
    }
    if (type == 1) {
      if ((flags & 0x4) == 0x0 || selected) {
        drawEntryFrame(pos, -1, animate);
      }
    }
    else {
      // When a type 1 box earlier in this pass is still zooming in, later non-box entries are
      // skipped until it finishes, so entry order in the script matters.
      if (GameCanvas.transitioning && animate) {
        return next;
      }
      if (type == 0) {
        drawLineEntry(pos);
      }
      else if (type == 2 || type == 3) {
        drawText(type, pos, null, flags);
      }
      else {
        GameCanvas.anchorX = readShortBE(GameCanvas.dataBlob, pos);
        pos += 2;
        GameCanvas.anchorY = readShortBE(GameCanvas.dataBlob, pos);
        pos += 2;
        final byte transform = GameCanvas.dataBlob[pos];
        final int index = mapTypeToIndex(type);
        if (type == 4 || type == 6 || type == 10) {
          GameCanvas.sprites[index].drawFrame(GameCanvas.graphics, frame, GameCanvas.anchorX, GameCanvas.anchorY, 0, 0, 0, transform, -1);
        }
        else {
          int timer = GameCanvas.messageTimer;
          // 非循环动画停在最后一帧
          if ((flags & 0x20) != 0x0 && GameCanvas.messageTimer >= GameCanvas.sprites[index].getFrameCount(frame)) {
            timer = GameCanvas.sprites[index].getFrameCount(frame) - 1;
          }
          drawSprite(index, frame, timer, GameCanvas.anchorX, GameCanvas.anchorY, transform, 0);
        }
      }
    }
    return next;
  }

  private static int mapTypeToIndex(final int type) {
    if (type == 4 || type == 5) {
      return 10;
    }
    if (type == 6 || type == 7) {
      return 11;
    }
    if (type == 9) {
      return 13;
    }
    if (type == 10) {
      return 14;
    }
    if (type == 11) {
      return 15;
    }
    if (type == 12) {
      return 16;
    }
    return -1;
  }

  /**
   * The end point is stored relative to the anchor, not as an absolute position.
   */
  private static void drawLineEntry(int pos) {
    GameCanvas.anchorX = readShortBE(GameCanvas.dataBlob, pos);
    pos += 2;
    GameCanvas.anchorY = readShortBE(GameCanvas.dataBlob, pos);
    pos += 2;
    final int color = readIntBE(GameCanvas.dataBlob, pos);
    pos += 4;
    final int endX = readShortBE(GameCanvas.dataBlob, pos) + GameCanvas.anchorX;
    pos += 2;
    final int endY = readShortBE(GameCanvas.dataBlob, pos) + GameCanvas.anchorY;
    GameCanvas.graphics.setColor(color);
    drawLine(GameCanvas.anchorX, GameCanvas.anchorY, endX, endY);
  }

  /**
   * A percent of -1 draws at full width.
   */
  private static void drawEntryFrame(final int pos, final int percent, final boolean animate) {
    drawEntry(pos, percent, animate, 0);
  }

  /**
   * Payload: x, y, fill colour, border colour, width, height, style byte, steps byte, then the
   * start x and y used by the zoom.
   */
  private static void drawEntry(int pos, int percent, final boolean animate, final int align) {
    GameCanvas.anchorX = readShortBE(GameCanvas.dataBlob, pos);
    pos += 2;
    GameCanvas.anchorY = readShortBE(GameCanvas.dataBlob, pos);
    pos += 2;
    int fillColor = readIntBE(GameCanvas.dataBlob, pos);
    pos += 4;
    final int borderColor = readIntBE(GameCanvas.dataBlob, pos);
    pos += 4;
    int width = readShortBE(GameCanvas.dataBlob, pos);
    pos += 2;
    int height = readShortBE(GameCanvas.dataBlob, pos);
    // percent 为 -1 时使用完整宽度
    if (percent != -1) {
      // For example, width 80 and percent 25 give a 20 px bar. With align 1 the bar is shifted
      // right by 60 px so it ends where the full box ends.
      percent = width * percent / 100;
    }
    if (align == 1) {
      GameCanvas.anchorX = GameCanvas.anchorX + width - percent;
    }
    if (GameCanvas.highlightTint != 0) {
      fillColor = GameCanvas.highlightTint;
    }
    pos += 2;
    final byte style = GameCanvas.dataBlob[pos];
    final byte steps = GameCanvas.dataBlob[++pos];
    // Zoom over steps + 1 frames. For example, with steps 3, start x 0 and target 80, timer 2
    // gives x 40 and half size, and timer 4 reaches the target.
    if (animate && steps > 0 && GameCanvas.messageTimer <= steps + 1) {
      // 从起始位置逐步移动并放大到目标位置
      GameCanvas.transitioning = true;
      final int startX = readShortBE(GameCanvas.dataBlob, ++pos);
      pos += 2;
      final int startY = readShortBE(GameCanvas.dataBlob, pos);
      GameCanvas.anchorX = startX - GameCanvas.messageTimer * (startX - GameCanvas.anchorX) / (steps + 1);
      GameCanvas.anchorY = startY - GameCanvas.messageTimer * (startY - GameCanvas.anchorY) / (steps + 1);
      width = width * GameCanvas.messageTimer / (steps + 1);
      height = height * GameCanvas.messageTimer / (steps + 1);
    }
    else if (animate && GameCanvas.transitioning) {
      return;
    }
    // Only style 8 is drawn as a filled, bordered panel.
    if (style != 8) {
      drawClipped(GameCanvas.anchorX, GameCanvas.anchorY, percent >= 0 ? percent : width, height);
      return;
    }
    drawPanel(fillColor, borderColor, GameCanvas.anchorX, GameCanvas.anchorY, percent >= 0 ? percent : width, height);
  }

  /**
   * A caller-supplied text replaces the string table lookup. In that case an out-of-range text id
   * is tolerated.
   */
  private static void drawText(final int type, int pos, String text, final int flags) {
    GameCanvas.anchorX = readShortBE(GameCanvas.dataBlob, pos);
    pos += 2;
    GameCanvas.anchorY = readShortBE(GameCanvas.dataBlob, pos);
    pos += 2;
    int color = GameCanvas.dataBlob[pos];
    final int textId = readShortBE(GameCanvas.dataBlob, ++pos);
    if (textId < 0 || textId >= GameCanvas.stringTable.length) {
      if (text == null) {
        return;
      }
    }
    pos += 2;
    final int width = readShortBE(GameCanvas.dataBlob, pos);
    pos += 2;
    final int font = GameCanvas.dataBlob[pos] & 0xFF;
    if (GameCanvas.highlightBonus > 0) {
      color = GameCanvas.highlightBonus;
    }
    final int style = color | font << 16;
    ++pos;
    // 0x40 标志表示水平镜像
    int anchor;
    if (GameCanvas.dataBlob[pos] == 0) {
      if ((flags & 0x40) != 0x0) {
        anchor = (style | 0x20);
        GameCanvas.anchorX = 176 - GameCanvas.anchorX;
      }
      else {
        anchor = (style | 0x0);
      }
    }
    else if (GameCanvas.dataBlob[pos] == 1) {
      if ((flags & 0x40) != 0x0) {
        GameCanvas.anchorX = 176 - GameCanvas.anchorX;
      }
      anchor = (style | 0x10);
    }
    else if ((flags & 0x40) != 0x0) {
      anchor = (style | 0x0);
      GameCanvas.anchorX = 176 - GameCanvas.anchorX;
    }
    else {
      anchor = (style | 0x20);
    }
    if (type == 2) {
      anchor |= 0x0;
    }
    else if (type == 3) {
      anchor |= 0x1000;
    }
    if (text == null) {
      text = GameCanvas.stringTable[textId];
    }
    if ((flags & 0x8) != 0x0) {
      drawScrollingText(text, GameCanvas.anchorY, anchor);
    }
    else {
      layoutText(text, GameCanvas.anchorX + GameCanvas.highlightOffset, GameCanvas.anchorY, anchor, width);
    }
  }

  /**
   * The play/trigger helpers re-read one entry's header and do nothing if the entry is missing or
   * its type does not match.
   */
  private static void drawScriptText(final String text, final int screen, final int entry, final boolean flag) {
    int pos;
    if ((pos = findEntry(screen, entry)) != -1) {
      ++pos;
      byte type;
      if ((type = GameCanvas.dataBlob[pos++]) != 2 && type != 3) {
        return;
      }
      ++pos;
      final byte flags = GameCanvas.dataBlob[pos++];
      if ((flags & 0x4) != 0x0) {
        pos += 5;
      }
      drawText(type, pos, text, flags);
    }
  }

  private static void drawScriptBox(final int percent, final int screen, final int entry, final int align) {
    int pos;
    if ((pos = findEntry(screen, entry)) != -1) {
      ++pos;
      byte type;
      if ((type = GameCanvas.dataBlob[pos++]) != 1) {
        return;
      }
      ++pos;
      final byte flags = GameCanvas.dataBlob[pos++];
      if ((flags & 0x4) != 0x0) {
        pos += 5;
      }
      drawEntry(pos, percent, true, align);
    }
  }

  private static void drawScriptBox(final int percent, final int screen, final int entry) {
    drawScriptBox(percent, screen, entry, 0);
  }

  private static void drawScriptAnim(final int frame, final int time, final int screen, final int entry) {
    int pos;
    if ((pos = findEntry(screen, entry)) != -1) {
      ++pos;
      byte type;
      if ((type = GameCanvas.dataBlob[pos++]) != 5 && type != 7 && type != 9) {
        return;
      }
      final byte defaultFrame = GameCanvas.dataBlob[pos++];
      final byte flags = GameCanvas.dataBlob[pos++];
      if ((flags & 0x4) != 0x0) {
        pos += 5;
      }
      GameCanvas.anchorX = readShortBE(GameCanvas.dataBlob, pos);
      pos += 2;
      GameCanvas.anchorY = readShortBE(GameCanvas.dataBlob, pos);
      pos += 2;
      final byte transform = GameCanvas.dataBlob[pos];
      final int index = mapTypeToIndex(type);
      // A frame of -1 uses the entry's own frame. A time of -1 uses the global frame time.
      drawSprite(index, frame == -1 ? (int)defaultFrame : frame, time == -1 ? (int)GameCanvas.frameTime : time, GameCanvas.anchorX, GameCanvas.anchorY, transform, 0);
    }
  }

  private static void drawScriptImage(final int frame, final int screen, final int entry, final boolean nextFrame) {
    int pos;
    if ((pos = findEntry(screen, entry)) != -1) {
      ++pos;
      byte type;
      if ((type = GameCanvas.dataBlob[pos++]) != 4 && type != 6 && type != 10 && type != 11) {
        return;
      }
      final byte defaultFrame = GameCanvas.dataBlob[pos++];
      final byte flags = GameCanvas.dataBlob[pos++];
      if ((flags & 0x4) != 0x0) {
        pos += 5;
      }
      GameCanvas.anchorX = readShortBE(GameCanvas.dataBlob, pos);
      pos += 2;
      GameCanvas.anchorY = readShortBE(GameCanvas.dataBlob, pos);
      pos += 2;
      final byte transform = GameCanvas.dataBlob[pos];
      final int index = mapTypeToIndex(type);
      int frameIndex = frame == -1 ? (int)defaultFrame : frame;
      if (nextFrame) {
        frameIndex++;
      }
      GameCanvas.sprites[index].drawFrame(GameCanvas.graphics, frameIndex, GameCanvas.anchorX + GameCanvas.highlightOffset, GameCanvas.anchorY, 0, 0, 0, transform, -1);
    }
  }

  /**
   * menuItemCount must be non-zero here. setScreen clears it, so an animated runSequence has to run
   * first or the modulo fails. Adding the count keeps the result non-negative: cursor 0 going back
   * wraps to count - 1.
   */
  private static void handleCursorKeys() {
    if (wasPressed(Unit.KEY_DOWN)) {
      GameCanvas.menuCursor = (GameCanvas.menuCursor + 1 + GameCanvas.menuItemCount) % GameCanvas.menuItemCount;
      clearInput();
    }
    if (wasPressed(Unit.KEY_UP)) {
      GameCanvas.menuCursor = (GameCanvas.menuCursor - 1 + GameCanvas.menuItemCount) % GameCanvas.menuItemCount;
      clearInput();
    }
  }

  /**
   * Screens not listed keep the previous screenId. Every call resets the cursor, item count and
   * message timer.
   */
  static void setScreen(final int screen, final int cursor) {
    switch (screen) {
      case 26: {
        GameCanvas.screenId = 4;
        if (GameCanvas.gameMode == 8) {
          GameCanvas.messageId = 314 + Entity.randomRange(0, 2);
          break;
        }
        if (GameCanvas.gameMode == 16) {
          GameCanvas.messageId = 311 + Entity.randomRange(0, 2);
          break;
        }
        GameCanvas.messageId = 297 + Entity.randomRange(0, 7);
        break;
      }
      case 22:
      case 23: {
        GameCanvas.screenId = 33;
        Effects.stopIfActive();
        break;
      }
      case 1: {
        GameCanvas.screenId = 45;
        Effects.stopPlayer();
        break;
      }
      case 40: {
        GameCanvas.screenId = 34;
        break;
      }
      case 9: {
        GameCanvas.screenId = 35;
        GameCanvas.inGame = false;
        GameCanvas.markedSlot = -1;
        break;
      }
      case 5:
      case 31: {
        GameCanvas.screenId = 36;
        GameCanvas.cooldown = 0;
        break;
      }
      case 34: {
        GameCanvas.screenId = 39;
        resetMessage();
        GameCanvas.messageId = 252;
        // Scores of the two sides start at index 0 and 19, and flipped swaps which one is ours.
        final int own = GameCanvas.userTeamHome ? 0 : 19;
        final int other = GameCanvas.userTeamHome ? 19 : 0;
        final int roll = Entity.randomRange(0, 3);
        // A lead of more than 15 gives 247 or 248, a smaller lead gives 249 + roll, and a deficit
        // gives 253 + roll or 256/257. A tie keeps 252.
        if (GameCanvas.teamStats[own + 0] > GameCanvas.teamStats[other + 0]) {
          if (GameCanvas.teamStats[own + 0] > GameCanvas.teamStats[other + 0] + 15) {
            GameCanvas.messageId = ((roll == 0) ? 247 : 248);
            break;
          }
          GameCanvas.messageId = 249 + roll;
          break;
        }
        else if (GameCanvas.teamStats[own + 0] < GameCanvas.teamStats[other + 0]) {
          if (GameCanvas.teamStats[own + 0] < GameCanvas.teamStats[other + 0] - 15) {
            GameCanvas.messageId = ((roll == 0) ? 256 : 257);
            break;
          }
          GameCanvas.messageId = 253 + roll;
          break;
        }
        else {
          break;
        }
      }
      case 10: {
        GameCanvas.screenId = 10;
        break;
      }
      case 28: {
        GameCanvas.screenId = 3;
        Effects.titleMusicStarted = false;
        break;
      }
      case 19: {
        GameCanvas.screenId = 40;
        break;
      }
      case 41: {
        GameCanvas.screenId = 42;
        break;
      }
      case 44: {
        GameCanvas.screenId = 2;
        break;
      }
      case 8: {
        GameCanvas.screenId = 16;
        break;
      }
      case 14: {
        GameCanvas.screenId = 14;
        break;
      }
      case 20: {
        GameCanvas.screenId = 26;
        break;
      }
      case 0: {
        GameCanvas.screenId = 25;
        break;
      }
      case 18: {
        GameCanvas.screenId = 21;
        break;
      }
      case 21: {
        GameCanvas.screenId = 44;
        break;
      }
      case 24: {
        resetMessage();
        break;
      }
      case 4: {
        GameCanvas.screenId = 22;
        break;
      }
    }
    GameCanvas.currentScreen = screen;
    GameCanvas.menuCursor = cursor;
    GameCanvas.menuItemCount = 0;
    GameCanvas.messageTimer = 0;
  }
}
