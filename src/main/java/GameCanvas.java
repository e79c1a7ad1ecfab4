import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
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
    public static final int[] LANE_COUNTS = new int[] { 2, 2, 2, 2, 2, 2 };
    public static final int[] SLOT_OFFSETS = new int[] { 172, 120, 74, 36, 10, 47, 162 };
    public static final int[] POINT_PAIRS = new int[] { 40, 80, 58, 90, 14, 57, 96,
            69, 18, 48, 34, 110, 24, 100, 10, 86, 18, 96, 10, 80, 82, 115, 76,
            127, 88, 126, 107, 125, 113, 102, 136, 66, 148, 73, 147, 79, 155,
            73, 161, 68, 108, 69, 130, 80, 110, 78, 119, 89, 122, 74, 141, 135,
            145, 90, 137, 125, 134, 100, 126, 108 };
    public static final int[] ROW_BASES = new int[] { 153, 187, 222, 121, 103 };
    public static final int[] palette = new int[] { 260, 140, 69, 140, 260 };
    static final int[] spawnTable = new int[] { 34816, 36992, 24320, 32896,
            24320, 45184, 41984, 27008, 41984, 51328, 13568, 32896, 13568,
            45184, 33792, 27008, 33792, 51328, 48384, 37760 };
    /**
     * Even entries are 59392 plus a palette value scaled by 394/545 and shifted left by 8. The
     * division truncates before the shift, so the low 8 bits are always zero. For palette[0] =
     * 260: 260 * 394 = 102440, / 545 = 187, << 8 = 47872, + 59392 = 107264. For palette[1] = 140
     * the result is 85248. palette must stay declared above this line.
     */
    static final int[] waypointsA = new int[] { 59392
                    + ((GameCanvas.palette[0] * 394) / 545 << 8),
            26368,
            59392
                    + ((GameCanvas.palette[1] * 394) / 545 << 8),
            27904,
            59392
                    + ((GameCanvas.palette[2] * 394) / 545 << 8),
            38912,
            59392
                    + ((GameCanvas.palette[3] * 394) / 545 << 8),
            51712,
            59392
                    + ((GameCanvas.palette[4] * 394) / 545 << 8),
            55296 };
    /**
     * Built from waypointsA, so it must stay declared below it. Static fields initialize in text
     * order, and above it waypointsA would still be null here. The offsets are 6400 (25 << 8) and
     * 3328 (13 << 8), on the same 256 scale as waypointsA.
     */
    static final int[] heightTable = new int[] { waypointsA[0] - 6400,
            waypointsA[1] - 3328, waypointsA[2] - 6400, waypointsA[3] - 3328,
            waypointsA[4], waypointsA[5] - 3328, waypointsA[6] + 6400,
            waypointsA[7] - 3328, waypointsA[8] + 6400, waypointsA[9] - 3328 };
    static final int[] speedTable = new int[] { 39680, 38912, 59392, 28928,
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
    public static int menuSelection;
    public static int allBits;
    public static int releasedPressBits;
    public static int keyBits;
    public static int releasedBits;
    public static int cursorX3;
    public static int repeatCount;
    public static SpriteSheet[] sprites;
    public static SpriteSheet activeSprite;
    public static int focusIndex;
    public static int offsetX;
    public static Effects soundManager;
    // frame delay in milliseconds
    public static int menuIndex = 80;
    public static int frameCounter = 0;

    static int imageWidth;
    static int imageHeight;
    static byte[] imageData;

    static int cameraX;
    static int cameraY;
    static int offsetX2;
    static int offsetY;
    static Unit[] players;
    static Unit[] units;
    static Entity[] bars;
    static Entity menuBox;
    static Entity[] items;
    static Board board;

    // -------------------------------------------------------------------------
    // RUNTIME GAME STATE
    // -------------------------------------------------------------------------
    static int loopIndex = -1;

    static int screenState;
    public static int difficulty;

    public static int level;
    public static int leftCursor;
    public static int opponent;

    static int cursorX;
    static int cursorY;
    public static boolean flagSwap;
    static boolean editingRight;
    static int bonusCount;
    static int cooldown;
    static int matchMode = -1;
    static int levelIndex;
    static int lastEvent;

    static short[] bonusTable;
    static int bonusCount2;
    static short[] bonusTable2;
    static int bonusLimit;
    /**
     * Reading Effects.items when GameCanvas is first loaded initializes Effects before this class
     * finishes loading.
     */
    static final int frameCount = Effects.items.length;
    static byte[][] dataChunks;
    public static int viewX;
    public static int viewY;

    // interleaved (x, y) pairs
    static final int[] positionTable = new int[] { 55040, 38912, 38144, 34560, 47616,
            43264, 19712, 32512, 27136, 46080, 63744, 38912, 101632, 50944,
            71680, 50944, 80896, 34560, 101120, 39424 };
    static final int[] colorPalette = new int[] { 48384, 30720, 37376, 30720, 26112,
            30720, 31744, 45056, 42752, 45056, 70400, 30720, 81408, 30720,
            92672, 30720, 87040, 45056, 76032, 45056 };

    static byte[][][] itemStats;

    static byte[] slotOrder;

    static byte[] cellBuffer;

    static String[] nameTable;

    static String[] menuLabels;

    static boolean loadingDone;

    static boolean isLoaded;

    static int cursorX2;
    static int loadingTarget;
    static int gameMode;
    static boolean allowInput;
    static boolean bonusRound;

    static final String[] statusTexts = new String[] {"URL-WN", "URL-BS", "URL"};
    static String statusMessage;

    static boolean needsRedraw;
    static Image backBuffer;
    static Graphics backGraphics;
    static Image backdrop;
    static int fadeLevel;
    static String lastMessage;
    static boolean canContinue;

    static int phase;

    static int currentItem;

    static int itemCursor;

    static int phaseTimer;
    static int animOffset;
    static int itemCount;
    static int[] itemIndices;
    static int[][] iconIds = new int[][] { { 16, 17, 18, 19, 24 }, { 20, 21, 22, 23, 24 },
            { 10, 11, 12, 13, 14 } };

    static String[][] helpText;

    static int[][] valueIndices;
    static int[][] valueRanges;
    static int[] categoryIds;

    static int scrollStart;
    static int selectedRow;
    static int visibleRows;
    static int scrollOffset;
    static int rowCount;
    static String[] itemUrls;
    static int titleIndex;
    static boolean hasAction;
    static byte selectionType;

    static boolean isList;

    static boolean isSmall;

    static int headerIndex;

    static int panelWidth;

    static int panelHeight;

    static int panelY2;

    static int promoText;
    static String selectionLabel;
    static boolean flag;

    static String operatorUrl;

    static String operatorText;

    static Unit dialog;
    static int animTick;

    static long animTime;
    public static String timeText;
    static int countdown;
    static int[] rowCache = new int[10];
    static int selectedItem;
    static int cursor;
    static int focusPanel;
    static int panelX;
    static int panelY;
    static boolean hidden;
    static byte[] commandQueue;

    static boolean[] flags;
    static int[] counters;
    static int hitState;
    static int panelRow;
    static int blinkCounter;
    static int comboIndex;
    static int lastPhase;
    static boolean busy;
    static int bgmTrack;
    static final int[] leftBounds = new int[] { 6, 6, 6, 6, 6, 6, 6 };
    static final int[] rightBounds = new int[] { 9, 10, 11, 12, 13, 14, 8 };
    static int bonusTurns;
    static boolean shaking;
    static boolean ready;
    static int bonusTimer;

    static int reserveSlotA;
    static int inputLock;

    static boolean savedFlip;

    static int flickerLevel;
    public static int delay;
    static int[] barHeights = new int[138];
    static final int CELL_BYTES = Palette.colors.length * 4;
    static final int CELL_BYTES_ALT = CELL_BYTES;
    static final int LINE_HEIGHT = 20 * CELL_BYTES;
    static int hitCount;
    static int chargeLevel;
    static boolean soundOn;
    static int offsetX3;
    static int offsetY2;
    static Unit focusPlayer;
    public static short[] shortBufferA = new short[2500];
    public static short[] shortBufferB = new short[300];
    public static short[] savedPositions = new short[100];
    public static boolean gameOver;
    public static int selectedIndex;
    public static int hoverIndex;
    public static int rotation;
    public static boolean autoPlay;
    public static int bonusScore;
    public static short[] savedStates = new short[500];
    public static boolean locked = true;
    public static int[] order = new int[13];
    public static int[] priority = new int[13];
    public static int lastAction;
    public static int activeUnit;
    static byte[] eventQueue;
    static int eventCount;
    public static long deadline;
    public static boolean cleared;
    public static boolean facingRight;
    public static boolean attackMode;
    public static int attackCooldown;
    public static final int[] speedTable2 = new int[]{180000, 600000, 1200000, 1440000,
        180000, 240000, 600000, 600000};
    public static int chosenSlot;
    public static int attackerIndex;
    public static int leaderIndex;
    public static int stepCount;
    public static int stageCode;
    public static long elapsed;
    public static byte[] cooldownFlags = new byte[9];
    public static long nextSpawnTime;
    public static int spawnCount;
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
     * 33 entries, the same length as defaultBuffer and half the 66 values in cellCoords.
     */
    static byte[] cellOccupant = new byte[33];

    /**
     * 33 entries, all -1, matching the length of cellOccupant.
     */
    static final byte[] defaultBuffer = new byte[] {
            (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1,
            (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1,
            (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1,

            (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1,

            (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1,

            (byte) -1, (byte) -1, (byte) -1 };
    static byte[][] cellCountsA;
    static byte[][] cellCountsB;

    static final byte[] cellTable = new byte[] {
            (byte) 2, (byte) 0, (byte) 6, (byte) 1, (byte) 4, (byte) 0, (byte) 2,
            (byte) 3, (byte) 2, (byte) 2, (byte) 0, (byte) 7, (byte) 1, (byte) 4,
            (byte) 1, (byte) 2, (byte) 3, (byte) 3, (byte) 3, (byte) 0, (byte) 1,
            (byte) 4, (byte) 1, (byte) 2, (byte) 3, (byte) 1, (byte) 4, (byte) 4,
            (byte) 1, (byte) 3, (byte) 3, (byte) 5, (byte) 5, (byte) 4, (byte) 5,
            (byte) 6, (byte) 3, (byte) 2, (byte) 8, (byte) 4, (byte) 2, (byte) 7,
            (byte) 3, (byte) 3, (byte) 10, (byte) 4, (byte) 2, (byte) 9, (byte) 5,
            (byte) 6, (byte) 0 };
    static final byte[] layoutOffsets = new byte[] {
            (byte) 1, (byte) 3, (byte) 14, (byte) 8, (byte) 12, (byte) 0,
            (byte) 14, (byte) 10, (byte) 9, (byte) 13, (byte) 0, (byte) 14,
            (byte) 8, (byte) 12, (byte) 11, (byte) 1, (byte) 2, (byte) 10,

            (byte) 8, (byte) 12, (byte) 0, (byte) 1, (byte) 11, (byte) 8,

            (byte) 12, (byte) 1, (byte) 14, (byte) 11, (byte) 8, (byte) 12,

            (byte) 1, (byte) 0, (byte) 2, (byte) 8, (byte) 12, (byte) 1,

            (byte) 0, (byte) 5, (byte) 8, (byte) 10, (byte) 1, (byte) 3,

            (byte) 2, (byte) 10, (byte) 12, (byte) 1, (byte) 8, (byte) 10,

            (byte) 12, (byte) 32, (byte) 0, (byte) 8, (byte) 4, (byte) 14,
            (byte) 11, (byte) 14, (byte) 3, (byte) 4, (byte) 12, (byte) 11,

            (byte) 2, (byte) 3, (byte) 7, (byte) 10, (byte) 21 };
    static int formationX;

    static int formationY;

    static int formationSideA;

    static int formationSideB;

    static int flagBits;

    static int enemyMask;

    public static boolean compactScreen;

    public static int animPhase;

    static boolean menuOpen;
    static boolean autoScroll;

    static int mapHeight;

    static int lastTileX;
    static int lastTileY;
    static int lastTileRight;
    static int lastTileBottom;
    public static short screenWidth = 24;
    public static short screenHeight = 180;
    /**
     * Rounds up to whole blocks of 8: (180 + 7) / 8 = 23. This is computed once at class load, so
     * a later change to screenHeight updates neither this nor bufferHeight.
     */
    static short bufferRows = (short) ((GameCanvas.screenHeight + 8 - 1) / 8);

    public static boolean drawingBars;
    public static Image backgroundImage;
    public static Image logoImage;
    public static int faceCols;
    public static int logoCols;
    /**
     * One block more than bufferRows: (23 + 1) * 8 = 192.
     */
    static int bufferHeight = (GameCanvas.bufferRows + 1) * 8;
    static Image bufferImage;
    public static Graphics bufferGraphics;
    private static final byte[] keyCharMap = new byte[] { 118, 100, 101, 122, 102, 103, 0, 0,
            104, 105, 106, 107, 0, 108, 109, 0, 0, 0, 116, 110, 111, 121, 120, 112, 0, 0, 113,
            114, 0, 115, 0, 0, 117, 100, 101, 122, 102, 103, 0, 0, 104, 105, 106, 107, 99, 108,
            109, 0, 0, 0, 116, 110, 111, 121, 120, 112, 0, 0, 113, 114, 0, 115, 0, 0, 117 };
    static final int[] BORDER_SIZES = new int[] {12, 5, 5, 6};

    public static int textWidth;
    public static int textHeight;
    public static boolean scrolling;
    public static int msgX;
    public static int lastMenu;
    public static boolean confirmed;
    public static boolean drawHeader = true;
    static final int[] cheatCodeA = new int[] { 262144, 524288, 8192, 16384, 524288 };
    static final int[] cheatCodeB = new int[] { 524288, 16384, 8192, 524288, 262144 };
    static final int[] cheatCodeC = new int[] { 16384, 524288, 8192, 262144, 16384 };
    static final int[] cheatCodeD = new int[] { 262144, 524288, 4096, 16384, 524288 };
    static final int[] cheatCodeE = new int[] { 4096, 524288, 262144, 262144, 16384 };
    static final int[] cheatCodeF = new int[] { 65536, 262144, 524288, 524288, 16384 };
    static boolean hardMode;
    static int cheatIndex;
    static int cheatLast = -1;
    public static int introStep;
    public static boolean busy2;
    public static String[] stringTable = null;
    public static String[] extraStrings;
    public static byte[] imageDataA;
    public static byte[] imageDataB;
    public static Image splashImage = null;
    public static boolean exitRequested;
    protected static int dataLength;
    protected static byte[] dataHeaders;
    static int[][][] layoutOffsets2 = new int[][][] { { { 138, 0, -1, 130, 1 } }, { { 20, 0, 0, 131, 0 } },
            { { 20, 0, 0, 132, 0 } },
            { { 20, 1, 221, 135, 0 }, { 20, 1, 221, 136, 0 }, { 20, 1, 221, 137, 0 }, { 20, 1, 221, 138, 0 },
                    { 20, 1, 221, 139, 0 }, { 20, 1, 221, 140, 0 } },
            { { 20, 1, 621, 142, 0 }, { 20, 1, 621, 141, 0 } },
            { { 20, 1, 146, 146, 0 } }, { { 138, 0, -1, 130, 1 } }, { { 138, 0, -1, 130, 1 } },
            { { 20, 0, 0, 131, 0 } },
            { { 20, 0, 0, 134, 0 } }, { { 84, 0, 0, 130, 1 } }, { { 84, 0, -1, 130, 1 } },
            { { 138, 0, -1, 130, 1 } },
            { { 138, 0, -1, 130, 1 } } };

    static int cursorY2 = 164;
    static int cursorTarget = -1;

    static int animSteps;
    static int animOffset2 = -60;
    static int cursorRow;
    static int cursorMaxY;
    static int baseY = 7;
    static boolean exitRequested2;
    static int nextScreen = 0;
    static RecordStore recordStore;
    static byte[] saveData = new byte[1664];
    static final int[] difficultyLimits = new int[] {82, 58, 29};
    static int scrollY = 47360;
    static int scrollPasses;
    static short[] offsetTable = null;
    static byte[] dataBlob = null;
    static int currentScreen;
    static int cursor2;
    static int itemCount2;
    static int messageTimer;
    static boolean transitioning;
    static int highlightOffset;
    static int highlightBonus;
    static int highlightTint;
    static int anchorX;
    static int anchorY;
    static boolean inGame;
    static boolean alarmOn = true;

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
        // Each pass requests one repaint, then waits until menuIndex milliseconds have passed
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

            // This waits with yield instead of sleep, and menuIndex is read again on every check.
            while (System.currentTimeMillis() < (GameCanvas.startTime + GameCanvas.menuIndex)) {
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

        // After a pause exit, lastMessage is handed to platformRequest. Any exception from it is
        // ignored and shutdown continues.
        if (GameCanvas.paused) {
            try {
                ((MIDlet) GameCanvas.midlet).platformRequest(GameCanvas.lastMessage);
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

    private static void drawScreen() {
        // A 320 ms delay lasts for one paint only, because the next paint sets it back to 80.
        if (GameCanvas.menuIndex == 320) {
            GameCanvas.menuIndex = 80;
        }

        // While introStep is above zero, input is cleared on every paint, so key presses are
        // ignored for that many frames.
        if (GameCanvas.introStep > 0) {
            clearInput();
            GameCanvas.introStep--;
        }

        // A screenId with no case here draws nothing and runs no logic.
        switch (GameCanvas.screenId) {
            case 0:
                runLoadStep();
                break;

            case 2:
                updateMenu();
                break;

            case 3:
                drawLogoScreen();
                break;

            case 4:
                // This runs on every paint while on screen 4, not only once on entry.
                collectGarbage();
                Effects.stop();
                drawLoadingScreen();
                break;

            case 5:
                drawStartScreen();
                break;

            case 6:
                updateScreen();
                break;

            case 8:
                advanceState();
                break;

            case 9:
                drawMatchScreen();
                break;

            case 10:
                drawRosterScreen();
                break;

            case 14:
                tick();
                break;

            case 16:
                drawPauseScreen();
                break;

            case 17:
                drawLoadScreen();
                break;

            case 19:
                runStage();
                break;

            case 21:
                runMatchSetup();
                break;

            case 22:
                drawSettingsScreen();
                break;

            case 25:
                drawHeader();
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
                updateDialog();
                stepDialog();
                break;

            case 33:
                drawCreditsScreen();
                break;

            case 34:
                drawRankScreen();
                break;

            case 35:
                drawResultScreen();
                break;

            case 36:
                 drawTutorialScreen();
                 break;
            case 37:
                // Without exitRequested2, the screen shown depends on saveData[1558] and
                // saveData[1663].
                if (!exitRequested2) {
                    if (saveData[1558] == 0) {
                       updateTitleScreen();
                    } else if (saveData[1663] < 64) {
                        updateOptionsScreen();
                     } else {
                        runSequence(27, true);
                        playSprite(43, 27, 6, false);
                        panelY = 50 + saveData[21];
                        resetEditing();
                        playText(null, 27, 19, false);
                        if (wasPressed(2105360)) {
                            // The save data is reset before loadOrSaveRecords(true), so the reset
                            // contents are what gets written.
                            resetSaveData(true);
                            loadOrSaveRecords(true);
                            setScreen(28, 0);
                         }
                     }
                    break;
                }
                if (saveData[1558] == 0) {
                    updateTitleScreen();
                    triggerEntryDefault(-1, 27, 21);
                    playText(null, 27, 22, false);
                    playText(GameCanvas.stringTable[62], 27, 19,false);
                    playText(GameCanvas.stringTable[65], 27, 20,false);
                 } else {
                    updateOptionsScreen();
                   triggerEntryDefault(-1, 27, 21);
                   playText(null, 27, 22, false);
                   playText(GameCanvas.stringTable[62], 27, 19,false);
                   playText(GameCanvas.stringTable[65], 27, 20,false);
                }
                // Both keys clear exitRequested2 and the input bits, so the same press is not seen
                // again on the next paint.
                if (wasPressed(2097152)) {
                    setScreen(28, 0);
                    GameCanvas.exitRequested2 = false;
                    clearInput();
                    break;
                }

                if (wasPressed(1048576)) {
                    GameCanvas.exitRequested2 = false;
                    clearInput();
                    break;
                }
                break;

            case 39:
                drawHeader2();
                break;
            case 40:
                updateTitleScreenAlt();
                break;
            case 41:
                drawSelectionScreen();
                break;

            case 42:
                runSelectScreen();
                break;

            case 44:
                updateOptionsScreenAlt();
                break;

            case 45:
                drawStatsScreen();
                break;
        }
    }

    /**
     * Ends a round on screens 9, 10 and 21 and sets the loading fields for screen 8. On any other
     * screenId all state is left untouched.
     */
    private static void handleRoundEnd() {

        if ((GameCanvas.screenId == 9) || (GameCanvas.screenId == 10) || (GameCanvas.screenId == 21)) {
            GameCanvas.loopIndex = 0;
            GameCanvas.loopIndex = 0;

            if (GameCanvas.screenId == 21) {
                if (GameCanvas.bonusTimer != -1) {
                    // loadStage is called ten times while loopIndex runs 0 through 9, and
                    // loopIndex is set back to 0 afterwards.
                    while (GameCanvas.loopIndex <= 9) {
                        loadStage(true, false);
                        GameCanvas.loopIndex++;
                    }
                    GameCanvas.loopIndex = 0;

                    // Copies bonusTimer, reserveSlotA, inputLock and savedFlip back into the live
                    // fields before moving to screen 26. This path returns without switching to
                    // screen 8.
                    GameCanvas.gameMode = GameCanvas.bonusTimer;
                    GameCanvas.leftCursor = GameCanvas.reserveSlotA;
                    GameCanvas.opponent = GameCanvas.inputLock;
                    GameCanvas.flagSwap = GameCanvas.savedFlip;
                    if (GameCanvas.bonusTimer == 16) {
                        GameCanvas.bonusTurns = 0;
                    }
                    setScreen(26, 0);
                    return;
                }

                GameCanvas.loadingDone = true;
                GameCanvas.isLoaded = true;
                GameCanvas.cursorX2 = 41;
                GameCanvas.loadingTarget = -1;
            } else {
                // loadingDone is false only when leaving screen 9.
                GameCanvas.loadingDone = GameCanvas.screenId != 9;
                GameCanvas.isLoaded = true;
                GameCanvas.cursorX2 = -1;
                GameCanvas.loadingTarget = GameCanvas.screenId;
                if (GameCanvas.screenId == 10) {
                    if (allowInput) {
                        GameCanvas.loadingTarget = 37;
                        GameCanvas.animSteps = 0;
                        GameCanvas.animOffset2 = -60;
                        // saveData is a byte array, so this counter wraps from 127 to -128 on the
                        // next increment. It is written out right away by loadOrSaveRecords(true)
                        // below.
                        GameCanvas.saveData[46]++;
                        cursorY2 =  164;
                        GameCanvas.difficulty = GameCanvas.saveData[1];
                        loadOrSaveRecords(true);
                    } else {
                        setScreen(GameCanvas.gameMode == 16 ? 38: 37, GameCanvas.lastEvent);
                    }
                }
            }
            // Every handled path except the early return above ends on screen 8.
            GameCanvas.screenId = 8;
        }
    }

    private static void handleHeldKeys() {
        if (GameCanvas.wasPressed(2097152) && GameCanvas.alarmOn && screenId == 5) {
            // A gameMode from 8 to 64 inclusive leads to screen 23, and every other value leads to
            // 22.
            setScreen(gameMode >= 8 && gameMode <= 64? 23 : 22, 0);

            Effects.stop();
        }

        if (GameCanvas.wasPressed(2105360) && GameCanvas.hitCount == 4) {
            Effects.stop();
            requestCommand(5);
        }

        // The checks on gameMode, screenId and autoPlay come first. Because && short-circuits,
        // players[activeUnit] is only read once they pass, and activeUnit must then be a valid
        // index into players.
        if (GameCanvas.wasPressed(524288) && gameMode <= 4 && (screenId == 5)
                && !autoPlay && (players[activeUnit].menuLocked != 36)
                && (players[activeUnit].menuLocked != -1) && (nextSpawnTime > 0L)) {
            // 2147418112 is 0x7FFF0000, so this tests bits 16 through 30 of statValues.
            if ((players[activeUnit].statValues & 2147418112) != 0) {
                setLayout(5);
                // -5 is ~4, so this clears only bit 2 of flagBits and keeps every other bit.
                flagBits &= -5;
                panelX = 0;
            } else if (!players[activeUnit].active) {
                return;
            } else {
                setLayout(7);
                panelX = 800;
            }
        }
    }

}
