import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly every field is static, so the game keeps one shared state. The constructor stores itself
 * in instance and fills in the key tables, effect parameters and device-specific flags.
 */
final class GameCanvas extends Canvas implements Settings, GlyphIndexTable, Runnable {
    private static TileMap font;
    private static TileMap bodyFont;
    private static TileMap boldFont;
    private static Sprite heroSprite;
    private static Sprite cursorSprite;
    static Sprite backgroundSprite;
    private static Sprite iconSprite;
    public static TileMap[] backgroundLayers;
    private static Image backImage;
    public static Sprite[] sprites;
    private static Image backgroundImage;
    private static Image logoImage;
    private static Image backgroundImage2;
    public static int flags;
    public static int cameraX;
    private static boolean hasKeyItem;
    private static boolean inMenu;
    private static boolean isReady;
    private static boolean dirty2;
    public static boolean debugMode;
    private static Graphics screenGraphics;
    private static int fxTimer;
    private static long frameTime;
    private static boolean dirty3;
    public static int cameraY;
    private static int savedCounter;
    private static int state;
    private static int previousState;
    public static int animFrame;
    private static long lastTickTime;
    private static boolean dirty4;
    public static int cameraX2;
    public static int cameraY2;
    private static int destX;
    private static int destY;
    private static int cameraVelX;
    private static int cameraVelY;
    public static int offsetX;
    public static int offsetY;
    public static int minCameraX;
    public static int maxCameraX;
    public static int minCameraY;
    public static int maxCameraY;
    public static int destSpeedX;
    public static int spriteId;
    public static int levelTime;
    public static int coinCount;
    public static int hudX;
    public static int hudY;
    public static int[] opcodeLengths;
    public static int healthValue;
    public static int maxHealth;
    public static int shieldValue;
    public static int cameraZoom;
    public static int zoomIndex;
    public static int yIndex;
    private static int typeA;
    private static int columnCount;
    private static int drawStart;
    private static int typeD;
    public static int[] cameraTarget;
    private static int cursorState;
    private static int cursorStep;
    public static int slowFrames;
    private static int[] flags2;
    private static int selectedIndex;
    private static int shakeAmount;
    private static int menuIndex;
    private static int menuMode;
    private static boolean busy;
    private static boolean dirty5;
    private static Image cachedImage;
    private static int cachedImageX;
    private static int cachedImageY;
    private static int[] colorBuffer;
    private static int[] indices;
    private static int cursorX;
    private static boolean fadeInDone;
    static final int[] levelTypes;
    public static int currentMode;
    private static int itemCount;
    public static boolean hideButtons;
    public static boolean clearOnNext;
    public static byte difficulty;
    private static int backgroundOffsetX;
    public static boolean godMode;
    private static boolean autoPlay;
    public static int countdownTimer;
    public static boolean fastForward;
    static int bonusTimer;
    private static int slideX;
    private static boolean scriptWaiting;
    private static int titleSpeed;
    private static int titleOffset;
    private static int fadeColor;
    public static int fadeStep;
    public static boolean dialogOpen;
    public static int fadeDirection;
    public static int fadeSteps;
    static boolean gameOverPending;
    static boolean debugMode2;
    private static int scrollSpeed;
    static int pageIndex;
    static int pageCount;
    private static Image overlayImage;
    public static int bonusScore;
    public static int[] stats;
    public static boolean finished;
    public static int bonusCount;
    private static int[] counters;
    private static final int[] baseScores;
    private static final int[] multipliers;
    private static final int[] timeBonusFast;
    private static final int[] timeBonusMid;
    private static final int[] timeBonusSlow;
    public static int currentRound;
    private static int cellRow;
    private static int cellCol;
    private static int[][] menuItems;
    private static final int[] titleIds2;
    private static final int[] levelTitleIds;
    private static final int[] levelHintIds;
    private static int[] stackBg;
    private static int[] stackMode;
    private static int[] stackSelection;
    private static int stackDepth;
    private static boolean isFirstRun;
    static int mode;
    private static boolean dirty;
    public static int countdown;
    private static int inputDelay;
    public static byte inputMode;
    public static int inputTimer;
    private static int energyBarWidth;
    private static Actor targetActor;
    private static boolean active;
    private static int healthBarWidth;
    public static boolean paused;
    private static int tickInterval;
    private static int flashCount;
    private static byte[] tileFlags;
    private static byte[] lookupBytes;
    private static int mapColumns;
    private static int columnCount2;
    public static Actor player;
    public static Actor currentLayer;
    public static int actorCapacity;
    public static Actor[] actors;
    public static int actorCount;
    public static Actor[] allActors;
    public static int allActorCount;
    private static int drawStart2;
    private static int drawSkip;
    private static int drawTail;
    private static int[] freeSlots;
    private static int freeSlotCount;
    private static int spritePoolSize;
    private static Actor[] overlayActors;
    private static int overlayCount;
    public static byte[] actorBuffer;
    public static byte[] packedData;
    private static byte[] levelData;
    private static int selectedItem;
    private static String[] labels;
    static final int[] probabilityScale;
    private static int[] angleTable;
    private static int clipMaxX;
    private static int clipMaxY;
    private static int clipMinX;
    private static int clipMinY;
    private static int tintRed;
    private static int tintGreen;
    private static int tintBlue;
    private static int tintRed2;
    private static int tintGreen2;
    private static int tintBlue2;
    private static int tintAlpha;
    public static int playerDirX;
    public static int playerDirY;
    private static int playerTargetX;
    private static int playerTargetY;
    public static int playerSpeedX;
    public static int playerSpeedY;
    private static byte[][] rawTables;
    private static byte[][] layerBytes;
    private static byte[] tileGrid;
    private static int levelHeight;
    private static String currentPrefix;
    private static int[] walkableTiles;
    private static int[] ladderTiles;
    private static int[] buffer;
    private static int[] scratchE;
    private static String languageCode;
    private static int[][] linkRecords;
    private static int linkCount;
    private static int scrollOffset;
    private static int clipX;
    private static int textWidth;
    private static int clipLeft;
    private static boolean alwaysOpen;
    private static byte[][][] blockTable;
    private static short[] levelIds;
    private static short[] levelStates;
    private static int[][] levelCounters;
    private static boolean hasPendingSave;
    private static boolean gameOver;
    private static int activeLevel;
    private static boolean isPaused;
    private static int[] opcodeTable;
    private static byte[] saveData;
    private static boolean loaded;
    private static int keyDownMask;
    private static int keyPressedMask;
    private static int heldKeys;
    private static int clickedKeys;
    private static int keyPrevHeld;
    static int repeatCount;
    private static int keyReleasedOld;
    private static int extraKeys;
    private static int holdTicks;
    private static int[] keyHistory;
    private static int[][] comboSequences;
    private static int scrollPos;
    private static boolean hasShield;
    private static boolean hasLamp;
    private static int currentTrack;
    private static int currentSlot;
    private static int pendingAction;
    private static int pendingArg;
    private static byte[] trackList;
    private static int idleTimer;
    private static int fadeElapsed;
    private static boolean fading;
    private static int fadeVolume;
    private static int chapterState;
    private static int menuCursor;
    private static int menuLength;
    private static String[] menuLabels;
    private static int[] menuTypes;
    private static int[] menuSubtypes;
    private static int[] keyTimers;
    private static int[] keyBuffer;
    private static int activeSlotIndex;
    public static int[] soundIds;
    private static boolean pauseRequested;
    public static boolean textPanelReady;
    private static int textRow;
    private static int textIndex;
    private static int selectedIcon;
    private static String[] placeholders;
    private static int[] itemCounts;
    private static Image offscreenImage;
    private static int cachedColor;
    private static int cachedWidth;
    private static int cachedHeight;
    private static int[] itemIndexes;
    private static boolean fadingOut;
    private static int fadeStep2;
    private static int fadeColor2;
    private static int rowWidth;
    private static int[] menuFlags;
    private static int[] paletteBuffer;
    private static int paletteIndex;
    private static int[][] levelInfo;
    private static int[] pixelScratchA;
    private static int[] pixelScratchB;
    private static int[] pixelScratchC;
    private static int[] pageSizes;
    private static int[] lineStarts;
    private static int[] pickupIds;
    private static int[] animIds;
    private static int[] modeIds;
    private static int[] chunkIds;
    private static int[] costValues;
    public static final int[][] directionTable;
    private static int[][] itemInfo;
    private static int[][] itemTable;
    private static int[] labelIds;
    private static int[] levelIds2;
    private static int[] titleIds;
    private static int[] artIds;
    private static int[] itemTextIds;
    private static int menuMode2;
    private static TileMap activeText;
    private static int currentItemId;
    private static int animTimer;
    private static int animFrame2;
    private static int unlockCount;
    private static int[][] availableLevels;
    public static int currentLevel;
    private static int menuCursor2;
    private static int categoryIndex;
    private static boolean isSubMenuActive;
    private static boolean scrollDone;
    private static Image[] images;
    private static int buttonBarY;
    private static int scrollLimit;
    private static int imageX;
    private static int imageY;
    private static int coins;
    private static boolean infoMode;
    private static int loadIndex;
    private static int visibleCount;
    private static int firstVisible;
    private static int lastVisible;
    private static boolean clampedLeft;
    private static boolean clampedRight;
    private static boolean clampedTop;
    private static boolean clampedBottom;
    private static Graphics baseGraphics = null;
    private static Graphics activeGraphics = null;
    static boolean loadingFlag;
    private static int errorCode;
    private static long currentTimeMillis;
    static int screenWidth = 320;
    static int screenHeight = 240;
    private static Display display;
    private static boolean painting;
    private static MIDlet midlet;
    /**
     * 66 ms per frame is about 15 frames per second (1000 / 66 ≈ 15.2).
     */
    private static int frameDelay = 66;
    private long lastFrameTime;
    private static int lastKey = -1;
    private static Image scratchImage = null;
    private static Graphics scratchGraphics = null;
    private static boolean renderEnabled = true;
    static int frameDelta;
    private static long lastFrameTime2;
    private static int totalElapsed;
    private static int frameCount;
    static GameCanvas instance;
    private static byte[] inBuffer;
    private static byte[] outBuffer;
    private static int effectTimer;
    private static Hashtable keyActions;
    private static Hashtable softKeyActions;
    private static int bufferSize = 24;
    static final int angleScale;
    private static Random random;
    private static int[] lookupA;
    private static int[] lookupB;
    static final int angleUnits;
    static final int angle90;
    static final int angle180;
    static final int angle270;
    static final int angle360;
    private static int seedBase;
    static final int angleStep;
    private static String resourceName;
    private static InputStream resourceStream;
    private static int sourceType;
    private static byte[] embeddedData;
    private static int dataOffset;
    private static int streamPosition;
    private static short firstChunkSize;
    private static int[] chunkIndex;
    private static short chunkCount;
    private static short[] chunkOffsets;
    private static int currentChunk;
    static int packedLength;
    private static boolean chunkPacked;
    private static byte[] skipBuffer;
    private static byte[][] cacheTables;
    private static byte[] levelData2;
    private static int rangeInputLength;
    private static long range;
    private static long code;
    private static byte[] decodedOutput;
    private static int rangeInputPos;
    private static short[] probabilities;
    private static int bytesRead;
    private static String charsetName;
    private static int[] blockIndexMap;
    private static byte[][] blockData;
    private static int[] blockStringCount;
    private static int[][] blockOffsets;
    private static String[][] blockStrings;
    private static int fillColor;
    private static int[] fillBuffer;
    private static boolean cacheEnabled;
    static final boolean preferFullScreen;
    private static boolean initDone;
    static int dirtyFlags;
    static int[][] effectParams;
    static boolean hasAlpha;
    static int bufWidth;
    static int bufHeight;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static int pendingCount;
    private static int pendingCountB;

    static {
        // angleScale and angleUnits are both 256, so one full turn is 256 units.
        angleScale = 256;
        angleUnits = 256;
        // With 256 units per turn, 90° = 64, 180° = 128, 270° = 192 and 360° = 256. Each product
        // divides exactly by 360, so nothing is lost to integer rounding.
        angle90 = 90 * angleUnits / 360;
        angle180 = 180 * angleUnits / 360;
        angle270 = 270 * angleUnits / 360;
        angle360 = 360 * angleUnits / 360;
        seedBase = 804;
        angleStep = fixedDivide(256, 360);
        bytesRead = 0;
        charsetName = "UTF-8";
        cacheEnabled = false;
        preferFullScreen = true;
        initDone = false;
        dirtyFlags = 0;
        effectParams = null;
        bufferImage = null;
        bufferGraphics = null;
        pendingCount = 0;
        pendingCountB = 0;
        heroSprite = null;
        cursorSprite = null;
        backgroundSprite = null;
        iconSprite = null;
        backgroundLayers = new TileMap[8];
        backImage = null;
        flags = 0;
        cameraX = 0;
        hasKeyItem = false;
        inMenu = false;
        isReady = false;
        dirty2 = false;
        debugMode = false;
        fxTimer = 2;
        frameTime = 0L;
        dirty3 = false;
        cameraY = 0;
        coinCount = 768;
        opcodeLengths = new int[4];
        healthValue = 0;
        maxHealth = 1;
        shieldValue = 0;
        cameraZoom = 1;
        zoomIndex = 0;
        yIndex = 1;
        typeA = 2;
        columnCount = 3;
        drawStart = 4;
        typeD = 5;
        cameraTarget = new int[5];
        cursorState = 1;
        cursorStep = 2;
        flags2 = new int[500];
        selectedIndex = -1;
        cachedImageX = 0;
        cachedImageY = 0;
        colorBuffer = new int[]{62, 63, 64, 65, 66};
        indices = new int[]{49, 50, 51, 52, 53, 54, 55, 56, 57, 59};
        cursorX = 0;
        fadeInDone = false;
        levelTypes = new int[]{0, 1, 2, 4, 1, 2, 1, 0, 1};
        fastForward = false;
        bonusTimer = 4;
        slideX = 0;
        scriptWaiting = false;
        titleSpeed = 0;
        titleOffset = 0;
        fadeColor = 0;
        fadeStep = 0;
        dialogOpen = true;
        fadeDirection = -1;
        fadeSteps = 0;
        gameOverPending = false;
        debugMode2 = false;
        scrollSpeed = 0;
        bonusScore = 0;
        stats = new int[6];
        finished = false;
        bonusCount = 0;
        counters = new int[]{1, 3, 0, 4, 5, 0, 29};
        baseScores = new int[]{200, 300, 500};
        multipliers = new int[]{50, 100, 150};
        timeBonusFast = new int[]{150, 200, 300};
        timeBonusMid = new int[]{100, 150, 200};
        timeBonusSlow = new int[]{50, 100, 150};
        currentRound = 0;
        cellRow = 0;
        menuItems = new int[][]{{151, 1, 3, 35, 28, 94, 4, 6, 7, 8}, {12, 13, 4, 6, 0, 8}, {10},
                {2, 1, 3, 35, 28, 94, 4, 6, 7, 8}, {30, 31, 32}, {149, 24, 81}, {149, 24}, {47, 48}, {36, 37},
                {95, 96, 97, 98}, {146, 147}};
        titleIds2 = new int[]{0, -1, 3, 0, 80, 4, -1, 6, 35, 94, -1};
        levelTitleIds = new int[]{2048, 2049, 2050, 2052, 2053, 2054, 2056, 2057, 2058};
        levelHintIds = new int[]{2072, 2073, 2074, 2076, 2077, 2078, 2080, 2068, 2069};
        stackBg = new int[8];
        stackMode = new int[8];
        stackSelection = new int[8];
        // -1 marks the stack empty. The three parallel stack arrays allow depths 0 to 7.
        stackDepth = -1;
        isFirstRun = false;
        mode = 0;
        dirty = true;
        inputMode = 52;
        energyBarWidth = 52;
        active = true;
        healthBarWidth = 0;
        paused = false;
        tickInterval = 0;
        flashCount = 0;
        tileFlags = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0};
        lookupBytes = new byte[]{0, 0, 1, 2, 0, 3, 4, 4, 0, 3, 4, 4, 0, 5, 6, 6, 0, 5, 6, 6, 0, 3, 4, 4, 0, 3, 4, 4,
                0, 0, 1, 2, 0, 3, 4, 4};
        // Tiles are 18 pixels wide; one extra column/row of margin
        mapColumns = (Settings.VIEW_WIDTH + 18 + 18 - 1) / 18;
        // Both sizes use ceil((size + 18) / 18). For a 320-pixel width that is (320 + 35) / 18 =
        // 19 columns; for a 240-pixel height it is (240 + 35) / 18 = 15 rows.
        columnCount2 = (Settings.VIEW_HEIGHT + 18 + 18 - 1) / 18;
        actorCapacity = 600;
        // The literal 600 must equal actorCapacity, which sizes the other actor arrays.
        actors = new Actor[600];
        allActors = new Actor[actorCapacity];
        freeSlots = new int[actorCapacity];
        freeSlotCount = 0;
        spritePoolSize = 10;
        // 10 matches spritePoolSize, but it is written as a literal rather than read from it.
        overlayActors = new Actor[10];
        // This is 16 bytes per actor: 600 << 4 = 9600 bytes.
        actorBuffer = new byte[actorCapacity << 4];
        packedData = new byte[actorCapacity];
        // Each label is "/" plus the probabilityScale entry at the same index plus 3; for example
        // 4 gives "/7". Both arrays have nine entries, as do levelTypes, levelTitleIds and
        // levelHintIds.
        labels = new String[]{"/7", "/8", "/9", "/11", "/12", "/13", "/15", "/16", "/17"};
        probabilityScale = new int[]{4, 5, 6, 8, 9, 10, 12, 13, 14};
        // 65 entries give indices 0 to 64, which is 0 to angle90 inclusive.
        angleTable = new int[65];
        tintRed = 207;
        tintGreen = 250;
        tintBlue = 221;
        tintRed2 = 207;
        tintGreen2 = 250;
        tintBlue2 = 221;
        tintAlpha = 255;
        playerDirX = 0;
        playerDirY = 0;
        rawTables = new byte[2][];
        layerBytes = new byte[2][];
        walkableTiles = new int[]{0, 5, 10, 23, 24, 25, 26, 27, 28, 30, 32, 33, 34, 35, 37, 38, 39, 40, 41, 42, 44,
                45, 46, 49, 50, 30, 51, 55, 60, 62};
        ladderTiles = new int[]{0, 45, 44};
        buffer = new int[0];
        scratchE = new int[]{0, 1, 2, 3, 4, 8, 24, 28, 29, 32, 38, 58, 59, 23};
        // 600 again matches actorCapacity as a literal.
        linkRecords = new int[600][];
        linkCount = 0;
        scrollOffset = 0;
        clipX = Settings.CLIP_X;
        textWidth = -1;
        clipLeft = 80;
        alwaysOpen = false;
        isPaused = true;
        opcodeTable = new int[]{6, 2, 4, 0, 2, 6, 2, 2, 6, 4, 4, 4, 2, 3, 6, 1, 1, 1, 1};
        saveData = new byte[512];
        loaded = false;
        // Every value in these sequences is a single bit (a power of two).
        comboSequences = new int[][]{{2, 1, 1, 64}, {128, 16, 1, 512}, {64, 128, 8, 2048}, {2, 8, 128, 512},
                {2, 512, 8, 128}};
        hasShield = true;
        hasLamp = true;
        currentTrack = -1;
        currentSlot = -1;
        pendingAction = -1;
        pendingArg = -1;
        trackList = new byte[]{-1, -1, -1, -1, -1, -1};
        idleTimer = 0;
        fadeElapsed = 0;
        fading = false;
        fadeVolume = 100;
        menuLabels = new String[15];
        menuTypes = new int[15];
        menuSubtypes = new int[15];
        keyTimers = new int[2];
        keyBuffer = new int[2];
        activeSlotIndex = 0;
        soundIds = new int[15];
        pauseRequested = false;
        textPanelReady = false;
        textRow = -1;
        textIndex = -1;
        selectedIcon = 0;
        placeholders = new String[]{"5", "*", "4", "6", "2"};
        itemCounts = new int[]{72, 49, 4, 6, 71};
        cachedColor = -1;
        cachedWidth = 0;
        cachedHeight = 0;
        itemIndexes = null;
        // rowWidth is assigned as a side effect here. The array holds 18 rows of VIEW_WIDTH ints
        // each.
        menuFlags = new int[(rowWidth = Settings.VIEW_WIDTH) * 18];
        levelInfo = new int[][]{{0, 0}, {44, 0}, {45, 0}, {24, 0}, {24, 0}, {34, 0}, {51, 0}, {54, 0}};
        pixelScratchA = new int[]{0, 1, 2, 1, 4, 1, 4, 5};
        pixelScratchB = new int[]{0, 101, 1, 5, 43, 284, 54, 56, 285, 93, 96, 124, 133, 286, 146, 287, 157, 193,
                194, 288, 289, 290};
        pixelScratchC = new int[]{0, 1, 19, 2, 12, 16, 18, 6, 29};
        pageSizes = new int[]{20, 21, 22, 23, 24};
        lineStarts = new int[]{0, 2, 3, 28, 39, 6, 8, 9, 10, 12, 21, 23, 41};
        pickupIds = new int[]{66, 67, 73, 147, 148, 100, 149, 111, 114, 42, 44, 46, 49, 52, 156};
        animIds = new int[]{0, 1, 2, 10, 29, 4, 9, 12};
        modeIds = new int[]{0, 1, 2, 3, 5, 8};
        chunkIds = new int[]{18, 19, 20};
        costValues = new int[]{300, 200, 200, 100, 100, 100, 100, 50};
        directionTable = new int[][]{{5, 2, 5, 2, 2, 0}, {6, 0, 6, 1, 2, 0}, {7, 4, 7, 4, 2, 0}, {8, 3, 8, 3, 2, 0},
                {0, 0, 0, 1, 2, 0}};
        itemInfo = new int[][]{{0, 0}, {1, 0}, {2, 0}, {3, 0}};
        // The rows are the arrays assigned just above, captured by reference when this line runs.
        // Those assignments must stay ahead of it, or the rows will be null.
        itemTable = new int[][]{pixelScratchB, pixelScratchC, pageSizes, lineStarts, pickupIds, animIds, modeIds,
                chunkIds};
        labelIds = new int[]{113, 115, 117, 118, 119, 120, 121, 123};
        levelIds2 = new int[]{1, 15, 16, 12, 11};
        titleIds = new int[]{124, 129, 131, 130, 132};
        artIds = new int[]{0, 2, 1000};
        itemTextIds = new int[]{133, 135, 137};
        menuMode2 = 0;
        activeText = null;
        currentItemId = -1;
        animFrame2 = 0;
        unlockCount = 0;
        currentLevel = 4;
        menuCursor2 = 0;
        categoryIndex = 0;
        isSubMenuActive = false;
        scrollDone = false;
        buttonBarY = Settings.PANEL_HEIGHT >> 1;
        scrollLimit = Settings.PANEL_HEIGHT - 37;
        imageX = 0;
        imageY = 0;
        coins = 0;
        infoMode = false;
        loadIndex = 0;
        visibleCount = 3;
        firstVisible = 0;
        // This copies visibleCount as it stands at this point, so visibleCount must be assigned
        // first. A later change to visibleCount does not move lastVisible.
        lastVisible = visibleCount;
        clampedLeft = true;
        clampedRight = true;
        clampedTop = true;
        clampedBottom = true;
    }

    /**
     * Both arguments are cast without checks, so anything other than a MIDlet and a Display throws
     * ClassCastException. Because the state is static, a second construction overwrites the first
     * one's settings.
     */
    GameCanvas(final Object midletObj, final Object displayObj) {
        instance = this;
        GameCanvas.errorCode = -1;
        GameCanvas.painting = true;
        GameCanvas.midlet = (MIDlet) midletObj;
        GameCanvas.display = (Display) displayObj;
        this.setFullScreen();
        GameCanvas.softKeyActions = new Hashtable();
        // Key code to game key index
        (GameCanvas.keyActions = new Hashtable()).put(new Integer(48), new Integer(6));
        GameCanvas.keyActions.put(new Integer(49), new Integer(7));
        GameCanvas.keyActions.put(new Integer(50), new Integer(1));
        GameCanvas.keyActions.put(new Integer(51), new Integer(9));
        GameCanvas.keyActions.put(new Integer(52), new Integer(3));
        GameCanvas.keyActions.put(new Integer(53), new Integer(5));
        GameCanvas.keyActions.put(new Integer(54), new Integer(4));
        GameCanvas.keyActions.put(new Integer(55), new Integer(13));
        GameCanvas.keyActions.put(new Integer(56), new Integer(2));
        GameCanvas.keyActions.put(new Integer(57), new Integer(15));
        GameCanvas.keyActions.put(new Integer(35), new Integer(17));
        GameCanvas.keyActions.put(new Integer(42), new Integer(16));
        GameCanvas.keyActions.put(new Integer(-6), new Integer(18));
        GameCanvas.keyActions.put(new Integer(-7), new Integer(19));
        // Targets 1 to 5 here are the same numbers keyActions gives keys 50, 56, 52, 54 and 53. A
        // key from either table therefore produces the same index.
        GameCanvas.softKeyActions.put(new Integer(-5), new Integer(5));
        GameCanvas.softKeyActions.put(new Integer(-1), new Integer(1));
        GameCanvas.softKeyActions.put(new Integer(-2), new Integer(2));
        GameCanvas.softKeyActions.put(new Integer(-3), new Integer(3));
        GameCanvas.softKeyActions.put(new Integer(-4), new Integer(4));
        // Both timestamps start from the same reading, so they begin equal.
        GameCanvas.lastFrameTime2 = System.currentTimeMillis();
        this.lastFrameTime = GameCanvas.lastFrameTime2;
        this.putCachedValue(false, 109, 6);
        this.putCachedValue(false, 114, 7);
        this.putCachedValue(false, 116, 8);
        this.putCachedValue(false, 121, 9);
        // 121 and 122 both map to 9.
        this.putCachedValue(false, 122, 9);
        this.putCachedValue(false, 102, 10);
        this.putCachedValue(false, 103, 11);
        this.putCachedValue(false, 104, 12);
        this.putCachedValue(false, 118, 13);
        this.putCachedValue(false, 98, 14);
        this.putCachedValue(false, 110, 15);
        this.putCachedValue(false, 117, 16);
        this.putCachedValue(false, 106, 17);
        this.setFullScreenMode(true);
        GameCanvas.dirty4 = false;
        GameCanvas.state = 0;
        GameCanvas.previousState = -1;
        GameCanvas.animFrame = 0;
        GameCanvas.cameraY = 0;
        String appProperty;
        // Only a one-character value counts. "0" sets Actor.debugFlag true, any other single
        // character sets it false, and a missing or longer value leaves it unchanged.
        if ((appProperty = ((MIDlet) GloftPP10.instance).getAppProperty("Has_Blood")) != null
                && appProperty.length() == 1) {
            Actor.debugFlag = appProperty.startsWith("0");
        }
        // This is copied after the property check, so it reflects the property when one was given.
        GameCanvas.hasKeyItem = Actor.debugFlag;
        GameCanvas.dirtyFlags = 0;
        (GameCanvas.effectParams = new int[12][])[0] = new int[5];
        setItemDefaults(0);
        GameCanvas.effectParams[1] = new int[6];
        setItemDefaults(1);
        GameCanvas.effectParams[7] = new int[3];
        setItemDefaults(7);
        GameCanvas.effectParams[8] = new int[6];
        setItemDefaults(8);
        GameCanvas.effectParams[9] = new int[20];
        setItemDefaults(9);
        GameCanvas.effectParams[10] = new int[2];
        setItemDefaults(10);
        GameCanvas.effectParams[11] = new int[3];
        setItemDefaults(11);
        GameCanvas.pendingCount = 0;
        GameCanvas.initDone = true;
        GameCanvas.isReady = true;
        GameCanvas.dirty2 = true;
        final String lowerCase;
        // The first model is matched as a prefix of the lowercased platform string; the others can
        // appear anywhere in it.
        if ((lowerCase = System.getProperty("microedition.platform").toLowerCase()).startsWith("sonyericssonw760i")
                || lowerCase.indexOf("tm506") != -1
                || lowerCase.indexOf("k850i") != -1
                || lowerCase.indexOf("c902") != -1
                || lowerCase.indexOf("g502") != -1
                || lowerCase.indexOf("k660i") != -1
                || lowerCase.indexOf("t707") != -1) {
            GameCanvas.inMenu = true;
            GameCanvas.isReady = true;
            GameCanvas.debugMode = true;
        }
        if (lowerCase.indexOf("k850i") != -1) {
            GameCanvas.dirty2 = true;
        }
    }

    /**
     * The platform calls this when the canvas leaves the screen. It remembers the playing track,
     * stops all sound and records when the hide happened.
     */
    public final void hideNotify() {
        // Repeated hide calls do nothing until showNotify clears the flag, so the track saved by
        // the first call is kept.
        if (GameCanvas.dirty4) {
            return;
        }
        GameCanvas.dirty4 = true;
        // State 14 does not remember the track. Every other state saves it in
        // pendingAction/pendingArg so showNotify can resume it.
        if (GameCanvas.state != 14) {
            GameCanvas.pendingAction = GameCanvas.currentTrack;
            GameCanvas.pendingArg = GameCanvas.currentSlot;
        }
        resetTrack();
        stopSound(0);
        stopAllSounds();
        GameCanvas.frameTime = System.currentTimeMillis();
        GameCanvas.dirty3 = true;
    }

    /**
     * The platform calls this when the canvas returns. What happens depends on the state the game
     * was in when hidden.
     */
    public final void showNotify() {
        // This only acts after a matching hideNotify; a show with no hide before it is ignored.
        if (!GameCanvas.dirty4) {
            return;
        }
        // State 8 moves to state 14 on return only when all of these hold: there is no active
        // level or the buttons are shown with countdown at 0, fxTimer is 0, and countdownTimer is
        // below 1.
        if (GameCanvas.state == 8
                && (!hasActiveLevel() || (!GameCanvas.hideButtons && GameCanvas.countdown == 0))
                && GameCanvas.fxTimer == 0
                && GameCanvas.countdownTimer < 1) {
            GameCanvas.cellCol = 0;
            setState(14);
        }
        else if (GameCanvas.state == 14) {
            GameCanvas.fadeInDone = true;
            GameCanvas.pendingAction = -1;
        }
        else if (hasActiveLevel() && GameCanvas.hideButtons) {
            if (GameCanvas.pendingAction != -1) {
                playTrack(GameCanvas.pendingAction, GameCanvas.pendingArg);
                GameCanvas.pendingAction = -1;
            }
            else {
                tick2();
            }
        }
        else if (GameCanvas.state == 19 && GameCanvas.pendingAction != -1) {
            playTrack(GameCanvas.pendingAction, GameCanvas.pendingArg);
            GameCanvas.pendingAction = -1;
        }
        // This is taken after any resumed playback, not before it.
        GameCanvas.lastTickTime = System.currentTimeMillis();
        GameCanvas.dirty4 = false;
        // A track 0 that no branch above resumed restarts here with argument 1, not with the saved
        // pendingArg.
        if (GameCanvas.pendingAction == 0) {
            playTrack(0, 1);
            GameCanvas.pendingAction = -1;
        }
        // Input is cleared last so keys pressed or released while hidden do not carry over.
        clearInputState();
    }
}
