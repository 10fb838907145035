import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import java.io.ByteArrayInputStream;
import javax.microedition.rms.RecordStore;
import javax.microedition.media.Controllable;
import javax.microedition.media.control.VolumeControl;
import java.io.IOException;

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
    private static boolean hidden;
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
    private static int speedSlot;
    private static int modeSlot;
    private static int prioritySlot;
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
    static int scrollBottom;
    static int scrollTop;
    private static Image fadeImage;
    public static int bonusScore;
    public static int[] stats;
    static int totalHealed;
    static boolean struggling;
    public static boolean finished;
    public static int bonusCount;
    public static int bonusTally;
    static int[] counters;
    private static final int[] baseScores;
    private static final int[] multipliers;
    private static final int[] timeBonusFast;
    private static final int[] timeBonusMid;
    private static final int[] timeBonusSlow;
    public static int currentRound;
    private static int cellRow;
    private static int drawnRow = -1;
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
    private static int barHeight;
    public static byte inputMode;
    public static int turnCounter;
    private static int energyBarWidth;
    private static Actor currentScreen;
    private static boolean active;
    private static int healthBarWidth;
    public static boolean paused;
    private static int tickInterval;
    private static int flashCount;
    private static byte[] levelSlots;
    private static byte[] levelOffsets;
    private static int mapColumns;
    private static int viewRows;
    public static Actor player;
    public static Actor currentLayer;
    public static int actorCapacity;
    public static Actor[] actors;
    public static int actorCount;
    public static Actor[] allActors;
    public static int allActorCount;
    private static int drawStart;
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
    private static int[] stageFlags;
    private static int clipMaxX;
    private static int clipMaxY;
    private static int clipMinX;
    private static int clipMinY;
    private static int tintRed;
    private static int tintGreen;
    private static int tintBlue;
    private static int startRed;
    private static int startGreen;
    private static int startBlue;
    private static int tintAlpha;
    public static int playerDirX;
    public static int playerDirY;
    private static int mapWidth2;
    private static int mapHeight2;
    public static int mapWidth;
    public static int mapHeight;
    private static byte[][] rawTables;
    private static byte[][] layerBytes;
    private static byte[] tileGrid;
    private static int levelHeight;
    private static String currentPrefix;
    private static int[] walkableTiles;
    private static int[] ladderTiles;
    private static int[] buffer;
    private static int[] keptSheets;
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
    private static boolean sfxOn;
    private static boolean musicOn;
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
    private static int screenFadeStep;
    private static int screenFadeColor;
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
    static int frameCount;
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
    public static byte[] configBytes;
    static boolean optionEnabled;
    private static int[] itemValues;
    private static int[] resultValues;
    private static int[] timerValues;
    private static boolean redrawPending;
    private static boolean menuLocked;
    private static boolean dirty5plain;
    private static TileMap activeAnimation;
    private static Sprite activeSheet;
    private static boolean cursorLocked;
    private static long currentTime;
    private static int scrollX;
    private static int scrollY;
    public static int worldX;
    public static int worldY;
    public static int worldW;
    public static int panX;
    public static int panY;
    public static int panStep;
    public static int focusTarget;
    public static int worldH;
    public static int focusIndex;
    private static int[] scratchValues;

    public static int sharedCounter;

    private static int[] spareValues;

    public static int[] indexValues;
    private static long lastTime;
    private static int[] table;
    public static boolean enabled;
	private static TileMap altFont;
	private static long startTime;
	private static int[] workBuffer;
	public static boolean scriptedControl;
	public static byte gameMode;
	private static int[] valueList;
	public static byte screenId;
    static boolean debugMode1;
    private static int[] tempBuffer;
    private static int[] tempBuffer2;
   public static Actor[] entities;
   private static int[] rowOffsets;
   private static int[] pixelScratch;
   public static int sharedValue;
   public static int sharedCount;
   public static int sharedIndex;
   private static boolean internalFlag;
   public static int sharedState;
   private static Image image;
   private static int[] values;
   private static int[] extraValues;
   static int[] constantValues;
   public static boolean publicFlag;
   static boolean statusFlag;
   public static int[] sharedValues;
   public static boolean optionFlag;
   private static int[][] valueGrid;
   public static boolean modeFlag;
   public static Actor entity;
   public static byte[] sharedBytes;
   static int[] fixedValues;
   private static byte[][] byteRows;
   private static byte[][] byteTable;
   private static byte[][][] byteCube;
   private static short[] shortValues;
   public static int[][] constantGrid;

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
        speedSlot = 2;
        modeSlot = 3;
        prioritySlot = 4;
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
        levelSlots = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0};
        levelOffsets = new byte[]{0, 0, 1, 2, 0, 3, 4, 4, 0, 3, 4, 4, 0, 5, 6, 6, 0, 5, 6, 6, 0, 3, 4, 4, 0, 3, 4, 4,
                0, 0, 1, 2, 0, 3, 4, 4};
        // Tiles are 18 pixels wide; one extra column/row of margin
        mapColumns = (Settings.VIEW_WIDTH + 18 + 18 - 1) / 18;
        // Both sizes use ceil((size + 18) / 18). For a 320-pixel width that is (320 + 35) / 18 =
        // 19 columns; for a 240-pixel height it is (240 + 35) / 18 = 15 rows.
        viewRows = (Settings.VIEW_HEIGHT + 18 + 18 - 1) / 18;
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
        // One flag per sprite slot; sprites has 65 slots.
        stageFlags = new int[65];
        tintRed = 207;
        tintGreen = 250;
        tintBlue = 221;
        startRed = 207;
        startGreen = 250;
        startBlue = 221;
        tintAlpha = 255;
        playerDirX = 0;
        playerDirY = 0;
        rawTables = new byte[2][];
        layerBytes = new byte[2][];
        walkableTiles = new int[]{0, 5, 10, 23, 24, 25, 26, 27, 28, 30, 32, 33, 34, 35, 37, 38, 39, 40, 41, 42, 44,
                45, 46, 49, 50, 30, 51, 55, 60, 62};
        ladderTiles = new int[]{0, 45, 44};
        buffer = new int[0];
        keptSheets = new int[]{0, 1, 2, 3, 4, 8, 24, 28, 29, 32, 38, 58, 59, 23};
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
        sfxOn = true;
        musicOn = true;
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
        GameCanvas.hidden = false;
        GameCanvas.state = 0;
        GameCanvas.previousState = -1;
        GameCanvas.animFrame = 0;
        GameCanvas.cameraY = 0;
        String appProperty;
        // Only a one-character value counts. "0" sets Actor.debugFlag true, any other single
        // character sets it false, and a missing or longer value leaves it unchanged.
        if ((appProperty = GloftPP10.instance.getAppProperty("Has_Blood")) != null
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
        if (GameCanvas.hidden) {
            return;
        }
        GameCanvas.hidden = true;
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
        if (!GameCanvas.hidden) {
            return;
        }
        // State 8 moves to state 14 on return only when all of these hold: there is no active
        // level or the buttons are shown with countdown at 0, fxTimer is 0, and countdownTimer is
        // below 1.
        if (GameCanvas.state == 8
                && (!isEventRunning() || (!GameCanvas.hideButtons && GameCanvas.countdown == 0))
                && GameCanvas.fxTimer == 0
                && GameCanvas.countdownTimer < 1) {
            GameCanvas.cellCol = 0;
            setState(14);
        }
        else if (GameCanvas.state == 14) {
            GameCanvas.fadeInDone = true;
            GameCanvas.pendingAction = -1;
        }
        else if (isEventRunning() && GameCanvas.hideButtons) {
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
        GameCanvas.hidden = false;
        // A track 0 that no branch above resumed restarts here with argument 1, not with the saved
        // pendingArg.
        if (GameCanvas.pendingAction == 0) {
            playTrack(0, 1);
            GameCanvas.pendingAction = -1;
        }
        // Input is cleared last so keys pressed or released while hidden do not carry over.
        clearInputState();
    }

    // Runs one frame of the current state: drawing, input handling and staged loading.
    private static void tick() {
        // A deferred track in pendingAction starts once 6000 ms have passed since frameTime. State
        // 14 leaves it waiting, and state 9 clears the flag and sets the track to -1.
        if (dirty3 && state != 14) {
            if (state == 9) {
                dirty3 = false;
                pendingAction = -1;
            }
            if (System.currentTimeMillis() - frameTime > 6000L) {
                dirty3 = false;
                playTrack(pendingAction, 0);
            }
        }
        try {
            // The canvas and Actor drawing share one Graphics each frame, so both draw to the same
            // target.
            Actor.graphics = screenGraphics = baseGraphics;
            // animFrame is the per-state frame counter the staged states key their work to.
            // cameraY counts every frame and drives the fast-forward sampling.
            animFrame++;
            cameraY++;
            switch (state) {
                case 0: {
                    // Sprite slots are indexed by id. State 40 uses ids up to 59 within these 65
                    // slots.
                    sprites = new Sprite[65];
                    openResource("/1");
                    font = loadSimpleCache(1);
                    short[] cmap = (short[]) readObject(0);
                    font.setCharMap(cmap);
                    closeAndCollect();
                    // Set to state 1 before the rest of this block runs, so the loads below still
                    // happen on this frame.
                    GameProgress.init(GloftPP10.midlet, GloftPP10.display, screenWidth, screenHeight);
                    GloftPP10.midlet.getAppProperty("GL-Censored");
                    setState(1);
                    loadResourceSlot(0);
                    openResource("/1");
                    currentPrefix = "/2";
                    heroSprite = createActor(6);
                    // The hero's images are cached up front and the map is switched to buffered
                    // drawing.
                    heroSprite.map.loadPalette(0, 0, -1, -1);
                    TileMap heroMap = heroSprite.map;
                    heroMap.setBuffered(true);
                    cursorSprite = createActor(7);
                    closeAndCollect();
                    currentPrefix = "";
                }
                break;
                case 1: {
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    try {
                        if (cachedImage == null) {
                            cachedImage = Image.createImage("/logo.png");
                        }
                    } catch (Exception e) {
                    }
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    screenGraphics.drawImage(cachedImage, screenWidth / 2, screenHeight / 2, 3);
                    // The bar's total of 35 matches the frame at which this state moves on to
                    // state 24.
                    drawProgressBar(animFrame, 35, Settings.headerHeight, screenHeight - 20);
                    // Loading is spread over fixed frames, one heavy step per frame, so the screen
                    // repaints between them. Frames 23, 24, 26 and 27 intentionally do nothing.
                    if (animFrame == 2) {
                        syncSaveRecord(false);
                        coins = readInt(saveData, 175);
                        // Save layout: coins as an int at offset 175, one owned byte per levelInfo
                        // row from offset 179, then one byte per itemInfo row, then the current
                        // level one byte further on. With 10 level rows and 5 pickup rows, pickups
                        // use 189 to 193 and the current level sits at 195.
                        currentLevel = readByte(saveData, 179 + levelInfo.length + itemInfo.length + 1);
                        // Level 0 is kept only when pickup 0's saved flag reads 1. Otherwise the
                        // choice falls back to 4, the same value state 31 stores when a selection
                        // is cleared.
                        if (currentLevel == 0) {
                            itemInfo[currentLevel][1] = readByte(saveData, 179 + levelInfo.length + currentLevel);
                            if (itemInfo[currentLevel][1] != 1) {
                                currentLevel = 4;
                            }
                        }
                        // Byte 3 selects which byte after offset 9 is tested. A value of 2 tests
                        // offset 11.
                        if ((readByte(saveData, 9 + readByte(saveData, 3)) == 0 || readByte(saveData, 9 + readByte(saveData, 3)) >= 7)
                            && coins == 0) {
                            loaded = true;
                        }
                        dirty = readByte(saveData, 2) == 0;
                        openResource("/20");
                        lookupA = (int[]) readObject(0);
                        closeAndCollect();
                        openResource("/1");
                        font.loadPalette(0, 0, -1, -1);
                        font.loadPalette(1, 0, -1, -1);
                        font.loadPalette(2, 0, -1, -1);
                        bodyFont = loadSimpleCache(2);
                        bodyFont.loadPalette(0, 0, -1, -1);
                        bodyFont.loadPalette(1, 0, -1, -1);
                        boldFont = loadSimpleCache(3);
                        // Body and bold fonts share the character map that is read after the bold
                        // font's cache.
                        short[] cmap2 = (short[]) readObject(0);
                        bodyFont.setCharMap(cmap2);
                        boldFont.setCharMap(cmap2);
                        closeAndCollect();
                    } else if (animFrame == 12) {
                        loadResourceSlot(3);
                        loadResourceSlot(1);
                        loadResourceSlot(2);
                        languageCode = getText(0, 90);
                    } else if (animFrame == 22) {
                        openResource("/2");
                        // Resource "/2" is opened here and closed at frame 25, with prefix "/2" in
                        // effect for the actors created in between.
                        currentPrefix = "/2";
                        backgroundSprite = createActor(0);
                        iconSprite = createActor(1);
                    } else if (animFrame == 23 || animFrame == 24) {
                    } else if (animFrame == 25) {
                        closeAndCollect();
                        currentPrefix = "";
                    } else if (animFrame == 26 || animFrame == 27) {
                    } else if (animFrame >= 35) {
                        // The logo is released before leaving so its image can be collected.
                        cachedImage = null;
                        setState(24);
                    }
                }
                break;
                case 2: {
                    int combo = findComboIndex();
                    if (combo == 0) {
                        alwaysOpen = !alwaysOpen;
                    }
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    if (backgroundImage == null) {
                        loadImages(0);
                    }
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    drawRepeatedBand(screenGraphics, 0, 0, screenWidth, screenHeight, -1324873720);
                    backgroundSprite.paintTile(screenGraphics, 12, 0, 0, 0, 0, 0, 0);
                    font.setPalette(0);
                    drawSection(cellRow, screenWidth / 2);
                    font.setPalette(0);
                    if (dirty5) {
                        showResultPanel();
                    } else {
                        // Row 2 sizes the cursor from itemCount instead of the row's menuItems
                        // length.
                        moveCursor(cellRow == 2 ? itemCount : menuItems[cellRow].length);
                    }
                    if (godMode || Actor.debug) {
                        font.setPalette(3);
                        if (godMode) {
                            font.drawString(screenGraphics, "GOD MODE", 20, 20, 0, true);
                        }
                        if (Actor.debug) {
                            font.drawString(screenGraphics, "NO HARM", 20, 20, 0, true);
                        }
                        font.setPalette(0);
                    }
                    handleMenuInput(cellRow);
                }
                break;
                case 4: {
                    drawOptionsScreen();
                }
                break;
                case 5: {
                    drawLevelSelect();
                }
                break;
                case 6:
                case 18: {
                    drawTitleScreen();
                }
                break;
                case 7: {
                    handleMenuInput();
                }
                break;
                case 8: {
                    // While fxTimer counts down, input is cleared every frame, so presses during
                    // the effect are ignored.
                    if (fxTimer > 0) {
                        clearInputState();
                    }
                    // In fast-forward, game logic runs only when cameraY is a multiple of
                    // bonusTimer. bonusTimer must be nonzero whenever fastForward is set. With
                    // bonusTimer 3, one frame in three updates and the other two only render.
                    if (!fastForward || cameraY % bonusTimer == 0) {
                        updateGame();
                    } else {
                        renderFrame();
                        // This undoes the increment at the top of tick, so animFrame counts only
                        // frames in which the game updated.
                        animFrame--;
                    }
                    if (fxTimer > 0) {
                        fxTimer--;
                    }
                }
                break;
                case 9: {
                    drawLevelIntro();
                }
                break;
                case 12:
                case 13: {
                    drawMenu();
                }
                break;
                case 14: {
                    int cOid = findComboIndex();
                    if (cOid == 0) {
                        alwaysOpen = !alwaysOpen;
                    } else if (cOid == 1) {
                        Actor.debug = !Actor.debug;
                        godMode = false;
                    } else if (cOid == 2) {
                        godMode = !godMode;
                    } else if (cOid == 4) {
                        paused = true;
                        drawTitleScreen();
                    }
                    // The full background is repainted only on the first frame or when fadeInDone
                    // asks for it. Other frames draw over what is already there.
                    if (animFrame == 1 || fadeInDone) {
                        fadeInDone = false;
                        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                        // The shift binds after the addition, so x is (screenWidth + 56) / 2. A
                        // 320-pixel screen gives 188.
                        heroSprite.paintOffset(screenGraphics, 0, screenWidth + 56 >> 1, screenHeight >> 1, 0, 0, 0);
                        font.setPalette(0);
                        drawSection(cellRow, panelY);
                    }
                    if (checkGroundSet()) {
                        animFrame = 0;
                    }
                    if (dirty5) {
                        showResultPanel();
                    } else {
                        moveCursor(menuItems[cellRow].length);
                    }
                    if (godMode || Actor.debug) {
                        font.setPalette(3);
                        if (godMode) {
                            font.drawString(screenGraphics, "GOD MODE", 20, 20, 0, true);
                        }
                        if (Actor.debug) {
                            font.drawString(screenGraphics, "NO HARM", 20, 20, 0, true);
                        }
                        font.setPalette(0);
                    }
                    handleMenuInput(cellRow);
                }
                break;
                case 15: {
                    updateAndDraw();
                }
                break;
                case 16: {
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    if (backgroundImage == null) {
                        loadImages(0);
                    }
                    screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                    screenGraphics.drawImage(logoImage, screenWidth / 2, screenHeight / 2, 3);
                    drawMenuRow(175, 0);
                    font.setPalette(1);
                    // The prompt blinks: visible for 5 frames out of every 10.
                    if (animFrame % 10 < 5) {
                        font.drawString(screenGraphics, getText(0, 9), screenWidth / 2, 170, 17, true);
                    }
                    int tmp = bodyFont.getPalette();
                    bodyFont.setPalette(1);
                    bodyFont.setPalette(2);
                    // The string is drawn four times one pixel off in each direction in palette 2,
                    // then once centred in palette 0, which gives it an outline. The style is
                    // restored afterwards.
                    drawTextWide(bodyFont, screenGraphics, getText(0, 44), screenWidth / 2 - 1, screenHeight - 20, 3);
                    drawTextWide(bodyFont, screenGraphics, getText(0, 44), screenWidth / 2, screenHeight - 20 - 1, 3);
                    drawTextWide(bodyFont, screenGraphics, getText(0, 44), screenWidth / 2 + 1, screenHeight - 20, 3);
                    drawTextWide(bodyFont, screenGraphics, getText(0, 44), screenWidth / 2, screenHeight - 20 + 1, 3);
                    bodyFont.setPalette(0);
                    drawTextWide(bodyFont, screenGraphics, getText(0, 44), screenWidth / 2, screenHeight - 20, 3);
                    bodyFont.setPalette(tmp);
                    if (isKeyHeld(65568)) {
                        setState(2);
                    }
                }
                break;
                case 19: {
                    countdown = 22;
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    renderFrame();
                    switch (chapterState) {
                        case 0:
                        case 2:
                        case 3: {
                            int j = menuTypes[menuCursor] - 1;
                            int type = menuSubtypes[menuCursor];
                            playSoundEffect(24);
                            // The portrait side decides the text column. Type 0 puts the portrait
                            // at x 0 with text from x 39. Any other type puts the portrait at x
                            // 282 with text from x 5.
                            if (type == 0) {
                                iconSprite.paintAnimated(screenGraphics, j, false, 0, 75, 0);
                            } else {
                                iconSprite.paintAnimated(screenGraphics, j, false, 282, 75, 0);
                            }
                            bodyFont.letterSpacing = 4;
                            String text = menuLabels[menuCursor];
                            short[] dialogHeights = bodyFont.wrapText(text, 281, false);
                            short lineCount = dialogHeights[0];
                            int h;
                            if (lineCount > (keyTimers[0] + 3)) {
                                h = dialogHeights[((keyTimers[0] + 3 - 1) << 1) + 1];
                            } else {
                                h = dialogHeights[((lineCount - 1) << 1) + 1];
                            }
                            if (keyTimers[0] >= 3) {
                                h -= dialogHeights[((keyTimers[0] - 1) << 1) + 1];
                            }
                            // keyBuffer reveals the page one unit per frame. The continue marker
                            // appears only once the whole page height h is shown.
                            if (keyBuffer[0] < h) {
                                keyBuffer[0]++;
                            } else {
                                backgroundSprite.paintAnimated(screenGraphics, 27, true, screenWidth >> 1, 72, 0);
                            }
                            if (type == 0) {
                                bodyFont.drawWrapped(screenGraphics, text, dialogHeights, 39, 26, keyTimers[0], 3, 20, keyBuffer[0]);
                            } else {
                                bodyFont.drawWrapped(screenGraphics, text, dialogHeights, 5, 26, keyTimers[0], 3, 20, keyBuffer[0]);
                            }
                            bodyFont.resetState();
                            bodyFont.resetState();
                            showMessage(getText(0, 20), getText(0, 17), false);
                            // The first press completes the reveal of the current page. A second
                            // press moves to the next three lines or, on the last page, to the
                            // next dialog entry.
                            if (isKeyHeld(262144)) {
                                if (keyTimers[0] < lineCount - 3) {
                                    if (keyBuffer[0] >= h) {
                                        keyTimers[0] = keyTimers[0] + 3;
                                        keyBuffer[0] = 0;
                                    } else {
                                        keyBuffer[0] = h;
                                    }
                                } else if (keyBuffer[0] >= h) {
                                    menuCursor++;
                                    keyTimers[0] = 0;
                                    keyBuffer[0] = 0;
                                } else {
                                    keyBuffer[0] = h;
                                }
                                playSfx(56, 1, 0);
                            } else if (isKeyHeld(131072)) {
                                menuCursor = menuLength;
                                gameOver = true;
                                playSfx(56, 1, 0);
                            }
                            // Exit target depends on chapterState: 2 returns to gameplay, or
                            // resets to the menu when currentMode is 7; 3 goes to state 15;
                            // anything else goes to gameplay.
                            if (menuCursor == menuLength) {
                                if (chapterState == 2) {
                                    if (currentMode == 7) {
                                        currentMode = 0;
                                        resetGame();
                                        setState(2);
                                    } else {
                                        setState(8);
                                    }
                                } else if (chapterState == 3) {
                                    setState(15);
                                } else {
                                    setState(8);
                                }
                            }
                        }
                        break;
                        case 1: {
                            active = false;
                            short[][] dialogHeights = new short[2][];
                            int[] h = new int[2];
                            for (int i = 0; i < 2; i++) {
                                // The two panels stack at y 26 and y 168, each 142 pixels apart.
                                int y = i * 142 + 26;
                                int j = menuTypes[i] - 1;
                                int type = menuSubtypes[i];
                                playSoundEffect(i * 142 + 24);
                                if (activeSlotIndex == 0) {
                                    if (type == 0) {
                                        iconSprite.paintAnimated(screenGraphics, j, false, 0, 75, 0);
                                    } else {
                                        iconSprite.paintAnimated(screenGraphics, j, false, 282, 75, 0);
                                    }
                                }
                                if (1 == activeSlotIndex) {
                                    if (type == 0) {
                                        iconSprite.paintAnimated(screenGraphics, j, false, 0, screenHeight - 22, 0);
                                    } else {
                                        iconSprite.paintAnimated(screenGraphics, j, false, 282, screenHeight - 22, 0);
                                    }
                                }
                                if (i == activeSlotIndex) {
                                    bodyFont.setPalette(1);
                                }
                                bodyFont.letterSpacing = 4;
                                String text = menuLabels[i];
                                dialogHeights[i] = bodyFont.wrapText(text, 281, false);
                                if (dialogHeights[i][0] > (keyTimers[i] + 3)) {
                                    h[i] = dialogHeights[i][((keyTimers[i] + 3 - 1) << 1) + 1];
                                } else {
                                    h[i] = dialogHeights[i][((dialogHeights[i][0] - 1) << 1) + 1];
                                }
                                if (keyTimers[i] >= 3) {
                                    h[i] -= dialogHeights[i][((keyTimers[i] - 1) << 1) + 1];
                                }
                                if (keyBuffer[i] < h[i]) {
                                    keyBuffer[i]++;
                                }
                                if (type == 0) {
                                    bodyFont.drawWrapped(screenGraphics, text, dialogHeights[i], 39, y, keyTimers[i], 3, 20, keyBuffer[i]);
                                } else {
                                    bodyFont.drawWrapped(screenGraphics, text, dialogHeights[i], 5, y, keyTimers[i], 3, 20, keyBuffer[i]);
                                }
                                bodyFont.resetState();
                                bodyFont.resetState();
                                bodyFont.setPalette(0);
                            }
                            sprites[4].paintTile(screenGraphics, 74, animFrame % sprites[4].map.getFrameCount(74), screenWidth >> 1, (screenHeight >> 1) + 9, 0, 0, 0);
                            if (activeSlotIndex >= 0) {
                                showMessage(null, getText(0, 89), false);
                            }
                            // Paging and confirming act only on the selected panel, so nothing
                            // advances until a panel is chosen.
                            if (activeSlotIndex >= 0 && isKeyHeld(327712)) {
                                if (keyTimers[activeSlotIndex] < dialogHeights[activeSlotIndex][0] - 3) {
                                    if (keyBuffer[activeSlotIndex] >= h[activeSlotIndex]) {
                                        keyTimers[activeSlotIndex] = keyTimers[activeSlotIndex] + 3;
                                        keyBuffer[activeSlotIndex] = 0;
                                    } else {
                                        keyBuffer[activeSlotIndex] = h[activeSlotIndex];
                                    }
                                } else if (keyBuffer[activeSlotIndex] >= h[activeSlotIndex]) {
                                    menuCursor = menuLength;
                                    keyTimers[activeSlotIndex] = 0;
                                    keyBuffer[activeSlotIndex] = 0;
                                } else {
                                    keyBuffer[activeSlotIndex] = h[activeSlotIndex];
                                }
                                playSfx(56, 1, 0);
                            } else if (isKeyHeld(33024)) {
                                // From no selection (a negative index), the down keys select panel
                                // 1 directly, because the index is first raised to 0 and then
                                // incremented. It is clamped to 1 at the bottom.
                                if (activeSlotIndex < 0) {
                                    activeSlotIndex = 0;
                                }
                                ++activeSlotIndex;
                                if (activeSlotIndex >= 2) {
                                    activeSlotIndex = 1;
                                }
                            } else if (isKeyHeld(16388)) {
                                --activeSlotIndex;
                                if (activeSlotIndex < 0) {
                                    activeSlotIndex = 0;
                                }
                            }
                            if (menuCursor == menuLength) {
                                setState(8);
                                // activeSlotIndex must be 0 or 1 here because it indexes soundIds
                                // to pick the level that starts.
                                startEvent(findEvent(soundIds[activeSlotIndex]));
                            }
                        }
                        break;
                        default:
                            break;
                    }
                }
                break;
                case 21: {
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    font.drawString(screenGraphics, getText(0, 21), screenWidth / 2, screenHeight / 2, 3, true);
                    showMessage(getText(0, 16), getText(0, 15));
                    if (isKeyHeld(131072)) {
                        sfxOn = false;
                        musicOn = false;
                        setState(40);
                    } else if (isKeyHeld(262144)) {
                        sfxOn = true;
                        musicOn = true;
                        setState(40);
                    }
                }
                break;
                case 22: {
                    // Fade timeline: frames 1 to 9 fade, frame 10 starts a 10-step fade with
                    // direction 1, frames 11 to 19 show text while fading, 20 to 39 hold, frame 40
                    // starts a fade with direction 0, 41 to 50 fade, then the title screen
                    // follows.
                    if (animFrame < 10) {
                        updateFade();
                    } else if (animFrame == 10) {
                        dialogOpen = false;
                        fadeSteps = 10;
                        fadeDirection = 1;
                        fadeStep = 0;
                    } else if (animFrame > 10 && animFrame < 20) {
                        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                        font.setPalette(0);
                        font.drawString(screenGraphics, getText(0, 154), screenWidth / 2, screenHeight / 2, 3, true);
                        updateFade();
                    } else if (animFrame >= 20 && animFrame < 40) {
                        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                        font.setPalette(0);
                        font.drawString(screenGraphics, getText(0, 154), screenWidth / 2, screenHeight / 2, 3, true);
                    } else if (animFrame == 40) {
                        dialogOpen = false;
                        fadeSteps = 10;
                        fadeDirection = 0;
                        fadeStep = 0;
                    } else if (animFrame > 40 && animFrame <= 50) {
                        updateFade();
                    } else {
                        drawTitleScreen();
                    }
                }
                break;
                case 24: {
                    if (logoImage == null) {
                        loadImages(0);
                        // Only the logo is kept from this load. backgroundImage is dropped until a
                        // later state loads it again.
                        backgroundImage = null;
                    }
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (animFrame < 24) {
                        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                        screenGraphics.drawImage(logoImage, screenWidth / 2, screenHeight / 2, 33);
                        font.setPalette(0);
                        drawTextWide(font, screenGraphics, getText(0, 41), screenWidth / 2, screenHeight / 2 + font.getLineHeight(), 17);
                        if (animFrame == 1) {
                            GameProgress.init(GloftPP10.midlet, GloftPP10.display, screenWidth, screenHeight);
                        } else if (animFrame == 2) {
                            loadStringTable("/0");
                            try {
                                // Sound setup failures are ignored, so the game continues without
                                // sound.
                                SoundManager.init(64);
                                SoundManager.setVolume(100);
                            } catch (Exception e) {
                            }
                        } else {
                            // From frame 3, each frame runs the next load step: step 0 at frame 3
                            // up to step 63 at frame 66. Frame 67 moves to state 21.
                            loadStep(animFrame - 2 - 1);
                        }
                    } else if (animFrame < 45) {
                        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                        bodyFont.setPalette(0);
                        drawTextWide(bodyFont, screenGraphics, getText(0, 42), screenWidth / 2, screenHeight / 2, 3);
                        loadStep(animFrame - 2 - 1);
                    } else if (animFrame < 67) {
                        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                        bodyFont.setPalette(0);
                        drawTextWide(bodyFont, screenGraphics, getText(0, 42), screenWidth / 2, screenHeight / 2, 3);
                        loadStep(animFrame - 2 - 1);
                    } else {
                        setState(21);
                        cachedImage = null;
                    }
                }
                break;
                case 25: {
                    drawCacheScreen();
                }
                break;
                case 31: {
                    if (findComboIndex() == 3) {
                        coins = 100000;
                    }
                    drawLevelScreen();
                    switch (menuMode2) {
                        case 0: {
                            int count;
                            if (!infoMode) {
                                count = availableLevels.length;
                            } else {
                                count = itemTable[categoryIndex].length;
                            }
                            if (!scrollDone && infoMode) {
                                // The button bar slides up 10 pixels per frame until it stops at
                                // 37. From a start of 160 it stops on the 13th frame. Input is
                                // ignored while it moves.
                                buttonBarY -= 10;
                                if (buttonBarY <= 37) {
                                    buttonBarY = 37;
                                    scrollDone = true;
                                }
                            } else if (dirty5) {
                                String trString = getText(0, 105);
                                if (availableLevels[menuCursor2][1] == 0 && coins < costValues[availableLevels[menuCursor2][2]]) {
                                    String trString2 = getText(0, 110);
                                    showTextBox(trString2, 1, "", getText(0, 18));
                                } else {
                                    showDialog(trString, 0, true, true);
                                }
                            } else if (isKeyHeld(4112)) {
                                // Adding count - 1 steps back one place with wrap-around, so with
                                // 5 rows cursor 0 becomes 4. count must be positive.
                                menuCursor2 = (menuCursor2 + (count - 1)) % count;
                                playSfx(37, 1, 0);
                                if (!infoMode && sprites[availableLevels[menuCursor2][0]] != null) {
                                    activeText = sprites[availableLevels[menuCursor2][0]].map;
                                }
                                animTimer = 0;
                            } else if (isKeyHeld(8256)) {
                                menuCursor2 = ++menuCursor2 % count;
                                playSfx(37, 1, 0);
                                if (!infoMode && sprites[availableLevels[menuCursor2][0]] != null) {
                                    activeText = sprites[availableLevels[menuCursor2][0]].map;
                                }
                                animTimer = 0;
                            }
                            if (dirty5) {
                                // A purchase needs the level to be unowned and affordable. It
                                // marks both the list entry and its levelInfo row as owned,
                                // deducts the cost, rewrites the owned bytes from offset 179 and
                                // syncs the save.
                                if (isKeyHeld(262144) && availableLevels[menuCursor2][1] == 0
                                    && coins >= costValues[availableLevels[menuCursor2][2]]) {
                                    dirty5 = false;
                                    availableLevels[menuCursor2][1] = 1;
                                    coins -= costValues[availableLevels[menuCursor2][2]];
                                    levelInfo[availableLevels[menuCursor2][2]][1] = 1;
                                    writeInt(saveData, 175, coins);
                                    for (int i = 0; i < levelInfo.length; i++) {
                                        writeByte(saveData, i + 179, levelInfo[i][1]);
                                    }
                                    syncSaveRecord(true);
                                    playSfx(56, 1, 0);
                                }
                            } else if (isKeyHeld(327712) && !infoMode) {
                                if (availableLevels[menuCursor2][1] == 0) {
                                    dirty5 = true;
                                } else {
                                    buttonBarY = screenHeight >> 1;
                                    scrollDone = false;
                                    infoMode = true;
                                    categoryIndex = availableLevels[menuCursor2][2];
                                    menuCursor2 = 0;
                                }
                                animTimer = 0;
                                playSfx(56, 1, 0);
                            }
                            if (infoMode) {
                                // In the detail view the item comes from the open category. In the
                                // list it is the first item of the highlighted level's category.
                                currentItemId = itemTable[categoryIndex][menuCursor2];
                            } else {
                                currentItemId = itemTable[availableLevels[menuCursor2][2]][0];
                            }
                            // This palette is used only for items 147 and 148 in a category whose
                            // column 0 is 24. The break skips the reset to palette 0 below.
                            if (infoMode && levelInfo[categoryIndex][0] == 24 && (currentItemId == 147 || currentItemId == 148)) {
                                activeText.setPalette(2);
                                break;
                            }
                            activeText.setPalette(0);
                        }
                        break;
                        case 1: {
                            int count = itemInfo.length;
                            if (dirty5) {
                                String trString = getText(0, 105);
                                if (itemInfo[menuCursor2][1] == 0 && coins < 300) {
                                    String trString2 = getText(0, 110);
                                    showTextBox(trString2, 1, "", getText(0, 18));
                                } else if (itemInfo[menuCursor2][1] == 0) {
                                    showDialog(trString, 0, true, true);
                                } else {
                                    String trString2;
                                    // currentLevel is compared with the row index here but set
                                    // from column 0 when selecting below. The two agree only when
                                    // each row's column 0 holds its own index.
                                    if (currentLevel == menuCursor2) {
                                        trString2 = getText(0, 140);
                                    } else {
                                        trString2 = getText(0, 139);
                                    }
                                    showDialog(trString2, 0, true, true);
                                }
                            } else if (isKeyHeld(4112) && !isSubMenuActive) {
                                menuCursor2 = (menuCursor2 + (count - 1)) % count;
                                playSfx(37, 1, 0);
                            } else if (isKeyHeld(8256) && !isSubMenuActive) {
                                menuCursor2 = ++menuCursor2 % count;
                                playSfx(37, 1, 0);
                            }
                            if (dirty5) {
                                if (isKeyHeld(262144)) {
                                    // Pickups cost a flat 300 coins. Confirming on an owned pickup
                                    // either clears the selection to 4, when it is the current
                                    // one, or selects it and opens the sub-menu.
                                    if (itemInfo[menuCursor2][1] == 0 && coins >= 300) {
                                        dirty5 = false;
                                        itemInfo[menuCursor2][1] = 1;
                                        coins -= 300;
                                        writeInt(saveData, 175, coins);
                                        for (int i = 0; i < itemInfo.length; i++) {
                                            writeByte(saveData, 179 + levelInfo.length + i, itemInfo[i][1]);
                                        }
                                        syncSaveRecord(true);
                                        playSfx(56, 1, 0);
                                    } else if (currentLevel == menuCursor2) {
                                        currentLevel = 4;
                                        // Written to the same offset that state 1 reads
                                        // currentLevel from, so the choice survives a restart once
                                        // synced.
                                        writeByte(saveData, 179 + levelInfo.length + itemInfo.length + 1, currentLevel);
                                        syncSaveRecord(true);
                                        dirty5 = false;
                                        playSfx(56, 1, 0);
                                    } else if (itemInfo[menuCursor2][1] == 1) {
                                        currentLevel = itemInfo[menuCursor2][0];
                                        writeByte(saveData, 179 + levelInfo.length + itemInfo.length + 1, currentLevel);
                                        syncSaveRecord(true);
                                        isSubMenuActive = true;
                                        animFrame = 0;
                                        dirty5 = false;
                                        playSfx(56, 1, 0);
                                    }
                                }
                            } else if (isKeyHeld(327712) && !infoMode && !isSubMenuActive) {
                                dirty5 = true;
                                animTimer = 0;
                                playSfx(56, 1, 0);
                            }
                            if (activeText != null) {
                                activeText.setPalette(directionTable[menuCursor2][0]);
                                activeText.setDataSlot(directionTable[menuCursor2][1]);
                            }
                        }
                        break;
                        case 2:
                        case 3: {
                            int count;
                            if (menuMode2 == 2) {
                                count = levelIds2.length;
                            } else {
                                count = artIds.length;
                            }
                            if (!scrollDone && infoMode) {
                                buttonBarY -= 10;
                                if (buttonBarY <= 37) {
                                    buttonBarY = 37;
                                    scrollDone = true;
                                }
                            } else if (infoMode) {
                                if (isKeyHeld(4112)) {
                                    imageX += 10;
                                } else if (isKeyHeld(8256)) {
                                    imageX -= 10;
                                }
                                if (isKeyHeld(16388)) {
                                    imageY += 10;
                                } else if (isKeyHeld(33024)) {
                                    imageY -= 10;
                                }
                            } else {
                                if (isKeyHeld(16388)) {
                                    menuCursor2 = (menuCursor2 + (count - 1)) % count;
                                    // firstVisible and lastVisible bound a window of visibleCount
                                    // rows, with lastVisible exclusive. Wrapping to the last row
                                    // jumps the window to the end: 10 rows with 4 visible gives 6
                                    // to 10.
                                    if (menuCursor2 < firstVisible) {
                                        firstVisible--;
                                        lastVisible--;
                                    }
                                    if (menuCursor2 == count - 1) {
                                        lastVisible = count;
                                        firstVisible = count - visibleCount;
                                    }
                                    if (infoMode) {
                                        imageY -= 10;
                                    }
                                    playSfx(37, 1, 0);
                                } else if (isKeyHeld(33024)) {
                                    menuCursor2 = ++menuCursor2 % count;
                                    if (menuCursor2 >= lastVisible) {
                                        firstVisible++;
                                        lastVisible++;
                                    }
                                    // Wrapping forward to row 0 resets the window to the top.
                                    if (menuCursor2 == 0) {
                                        firstVisible = 0;
                                        lastVisible = visibleCount;
                                    }
                                    playSfx(37, 1, 0);
                                }
                            }
                            if (infoMode) {
                                int imageWidth = backImage.getWidth();
                                int imageHeight = backImage.getHeight();
                                int bottomBoundary = scrollLimit;
                                if (imageWidth == screenWidth) {
                                    imageX = 0;
                                }
                                // Right and bottom are clamped before left and top. An image
                                // smaller than the view therefore ends up pinned at x 0 and y 37.
                                // A 200-pixel-wide image on a 320-pixel screen is first moved to
                                // 120, then back to 0.
                                if (imageX + imageWidth <= screenWidth) {
                                    imageX = screenWidth - imageWidth;
                                    clampedRight = false;
                                } else {
                                    // Each clamped flag is true when more of the image lies beyond
                                    // that edge, so it can still be panned that way.
                                    clampedRight = true;
                                }
                                if (imageY + imageHeight <= bottomBoundary) {
                                    imageY = bottomBoundary - imageHeight;
                                    clampedBottom = false;
                                } else {
                                    clampedBottom = true;
                                }
                                if (imageX >= 0) {
                                    imageX = 0;
                                    clampedLeft = false;
                                } else {
                                    clampedLeft = true;
                                }
                                // The top limit of 37 keeps the image below the button bar, which
                                // slides up to the same y.
                                if (imageY >= 37) {
                                    imageY = 37;
                                    clampedTop = false;
                                } else {
                                    clampedTop = true;
                                }
                            }
                            if (isKeyHeld(327712) && !infoMode) {
                                if (menuMode2 == 2 && currentTrack != levelIds2[menuCursor2]) {
                                    stopMusic();
                                    playTrack(levelIds2[menuCursor2], 0);
                                }
                                if (menuMode2 == 3) {
                                    if (menuMode2 == 3) {
                                        activeText = null;
                                        backImage = images[menuCursor2];
                                    }
                                    buttonBarY = screenHeight >> 1;
                                    scrollDone = false;
                                    infoMode = true;
                                    int imageWidth = backImage.getWidth();
                                    int imageHeight = backImage.getHeight();
                                    imageX = screenWidth / 2 - (imageWidth / 2);
                                    imageY = (screenHeight / 2) - (imageHeight / 2);
                                    playSfx(56, 1, 0);
                                }
                            }
                        }
                        break;
                        default:
                            break;
                    }
                    // Preview animation advances every second frame. animFrame2 wraps at the frame
                    // count of animation 26, and animTimer wraps at the frame count of the current
                    // item.
                    if (menuMode2 <= 1) {
                        if (animFrame % 2 == 0) {
                            animTimer++;
                            animFrame2++;
                            if (animFrame2 >= backgroundSprite.getFrameCount(26)) {
                                animFrame2 = 0;
                            }
                            if (activeText != null && animTimer >= activeText.getFrameCount(currentItemId)) {
                                animTimer = 0;
                            }
                        }
                    }
                    // Back unwinds one layer per press: sub-menu first, then the dialog, then the
                    // detail view, and only then leaves the screen.
                    if (isPressed(131072)) {
                        animTimer = 0;
                        if (isSubMenuActive) {
                            isSubMenuActive = false;
                        } else if (dirty5) {
                            dirty5 = false;
                        } else if (infoMode) {
                            clampedLeft = true;
                            clampedRight = true;
                            clampedTop = true;
                            clampedBottom = true;
                            scrollDone = true;
                            scrollDone = true;
                            imageY = screenHeight >> 1;
                            infoMode = false;
                            if (menuMode2 <= 1) {
                                // Returning from the detail view puts the cursor back on the level
                                // row whose category was open. If several rows share the category,
                                // the last one wins.
                                for (int i = 0; i < availableLevels.length; i++) {
                                    if (categoryIndex == availableLevels[i][2]) {
                                        menuCursor2 = i;
                                    }
                                }
                            }
                        } else {
                            popState();
                            cellRow = 9;
                            if (menuMode2 == 2) {
                                stopMusic();
                                playTrack(0, 0);
                            }
                            dirty5 = false;
                            writeInt(saveData, 175, coins);
                            activeText = null;
                            // On leaving, sprites loaded for the collection are dropped except
                            // kept sheets. Background layers are cleared except layer 6, which
                            // state 40 loads for the rest of the game.
                            for (int i = 0; i < levelInfo.length; i++) {
                                if (sprites[levelInfo[i][0]] != null && !isKeptSheet(levelInfo[i][0])) {
                                    sprites[levelInfo[i][0]] = null;
                                }
                            }
                            isSubMenuActive = false;
                            backImage = null;
                            for (int i = 0; i < backgroundLayers.length; i++) {
                                if (i != 6) {
                                    backgroundLayers[i] = null;
                                }
                            }
                            if (images != null) {
                                for (int i = 0; i < images.length; i++) {
                                    images[i] = null;
                                }
                            }
                            images = null;
                        }
                        playSfx(57, 1, 0);
                    }
                }
                break;
                case 32: {
                    try {
                        int m = 1;
                        int[] ids = null;
                        switch (menuMode2) {
                            case 0: {
                                ids = new int[m = levelInfo.length];
                                for (int i = 0; i < levelInfo.length; i++) {
                                    ids[i] = levelInfo[i][0];
                                }
                            }
                            break;
                            case 1: {
                                m = 1;
                                ids = new int[1];
                                ids[0] = 0;
                            }
                            break;
                            case 2: {
                                m = 3;
                            }
                            break;
                            case 3: {
                                m = artIds.length;
                                if (images == null) {
                                    images = new Image[m];
                                }
                            }
                            break;
                            default:
                                break;
                        }
                        if (backgroundImage == null) {
                            loadImages(0);
                        }
                        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                        drawRepeatedBand(screenGraphics, 0, 0, screenWidth, screenHeight, -1324873720);
                        drawHorizontalBand(screenHeight / 2 - 26, 52);
                        // Progress is loadIndex out of m, the item count chosen for the current
                        // list above.
                        drawProgressBar(loadIndex, m, screenHeight / 2, screenHeight / 2 - 20);
                        if (menuMode2 <= 1) {
                            switch (animFrame) {
                                case 1: {
                                    openResource("/3");
                                }
                                break;
                                case 2: {
                                    if (loadIndex < m && ids != null) {
                                        // Only empty sprite slots are filled, so sprites still
                                        // held from earlier are reused rather than reloaded.
                                        if (sprites[ids[loadIndex]] == null) {
                                            sprites[ids[loadIndex]] = createActor(ids[loadIndex]);
                                        }
                                        loadIndex++;
                                        // Holding animFrame back keeps this state on case 2,
                                        // loading one sprite per frame until loadIndex reaches m.
                                        // Case 3 then runs on the frame after the last load.
                                        animFrame--;
                                    }
                                }
                                break;
                                case 3: {
                                    closeAndCollect();
                                }
                                break;
                                case 4: {
                                    initMenu();
                                    setState(31);
                                    loadIndex = 0;
                                }
                                break;
                                default:
                                    break;
                            }
                        } else {
                            if (menuMode2 == 2) {
                                // The music list loads nothing. loadIndex only feeds the progress
                                // bar toward m = 3.
                                loadIndex++;
                            }
                            switch (animFrame) {
                                case 2: {
                                    if (loadIndex < m && menuMode2 == 3) {
                                        backImage = null;
                                        int id = artIds[loadIndex];
                                        if (id == 0) {
                                            openResource("/18");
                                            TileMap oksMap1 = loadCache(id, 1, false, false);
                                            TileMap oksMap2 = loadCache(id + 1, 1, false, false);
                                            int[] map1 = new int[4];
                                            int[] map2 = new int[4];
                                            oksMap1.getAnimationFrameBounds(map1, 0, 0, 0, 0, 0);
                                            oksMap2.getAnimationFrameBounds(map2, 0, 0, 0, 0, 0);
                                            // The smallest x and y of both frames become the image
                                            // origin, so both frames are drawn shifted by -minX
                                            // and -minY into one image.
                                            int minX = Math.min(map1[0], map2[0]);
                                            int minY = Math.min(map1[1], map2[1]);
                                            int maxX = Math.max(map1[2] - minX, map2[2] - minX);
                                            int maxY = Math.max(map1[3] - minY, map2[3] - minY);
                                            backImage = Image.createImage(maxX, maxY);
                                            Graphics tmpG = backImage.getGraphics();
                                            oksMap1.drawAnimationFrame(tmpG, 0, 0, -minX, -minY, 0, 0, 0);
                                            oksMap2.drawAnimationFrame(tmpG, 0, 0, -minX, -minY, 0, 0, 0);
                                            oksMap1.release();
                                            oksMap2.release();
                                            closeAndCollect();
                                        } else if (id == 1000) {
                                            openResource("/3");
                                            TileMap oksMap1 = loadCache(12, 1, false, false);
                                            TileMap oksMap2 = loadCache(14, 1, false, false);
                                            TileMap bodyMap = loadCache(11, 1, false, false);
                                            TileMap oksImage = loadCache(20, 1, false, false);
                                            // Art id 1000 is composed at fixed coordinates on a
                                            // screen-sized image. The top 107 rows and the rest
                                            // are filled with two colours before the layers are
                                            // drawn on top.
                                            backImage = Image.createImage(screenWidth, screenHeight);
                                            Graphics g = backImage.getGraphics();
                                            g.setColor(16038247);
                                            g.fillRect(0, 107, screenWidth, screenHeight - 107);
                                            g.setColor(-9686234);
                                            g.fillRect(0, 0, screenWidth, 107);
                                            int topTextY = 75;
                                            oksMap1.drawFrame(g, 0, screenWidth / 2, topTextY, 0, 0, 0);
                                            int oksY = 110;
                                            oksMap2.drawFrame(g, 0, screenWidth / 2, oksY, 0, 0, 0);
                                            oksImage.drawFrame(g, 6, screenWidth / 2, 160, 0, 0, 0);
                                            int bodyY = 180;
                                            bodyMap.drawFrame(g, 1, 120, bodyY, 0, 0, 0);
                                            bodyMap.drawFrame(g, 1, 150, 210, 0, 0, 0);
                                            bodyMap.drawFrame(g, 0, 150, 260, 0, 0, 0);
                                            bodyMap.drawFrame(g, 0, 110, 300, 0, 0, 0);
                                            oksMap1.release();
                                            oksMap2.release();
                                            bodyMap.release();
                                            closeAndCollect();
                                        } else {
                                            openResource("/18");
                                            selectedItem = id;
                                            // Layer slot 4 is borrowed only while rendering this
                                            // art to an image, then cleared again.
                                            backgroundLayers[4] = loadCache(selectedItem, 1, true, true);
                                            backgroundLayers[4].setPalette(0);
                                            backImage = Actor.renderTile(backgroundLayers[4], 0, 0, 0, -65281);
                                            backgroundLayers[4] = null;
                                            closeAndCollect();
                                        }
                                        images[loadIndex] = backImage;
                                        loadIndex++;
                                        // Same one-item-per-frame loop as above. Each art image is
                                        // built on its own frame so the progress bar repaints
                                        // between loads.
                                        animFrame--;
                                    }
                                }
                                break;
                                case 4: {
                                    initMenu();
                                    setState(31);
                                    loadIndex = 0;
                                }
                                break;
                                default:
                                    break;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                break;
                case 33: {
                    handleMenuInput();
                }
                break;
                case 40: {
                    try {
                        screenGraphics.setColor(16777215);
                        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                        // The progress bar runs to 200, matching the frame after which loading
                        // finishes. Work happens only at frames 2, 47, 92, 137 and 182 so the bar
                        // keeps moving between heavy loads.
                        drawProgressBar(animFrame, 200, Settings.headerHeight, screenHeight - 20);
                        if (animFrame == 2) {
                            openResource("/3");
                            // Resource "/3" stays open with prefix "/3" from frame 2 until frame
                            // 137. Every sprite created in between reads from it.
                            currentPrefix = "/3";
                            sprites[1] = createActor(1);
                            sprites[3] = createActor(3);
                            sprites[58] = createActor(58);
                            sprites[43] = createActor(43);
                            backgroundLayers[6] = loadCache(31, 1, true, true);
                        } else if (animFrame == 47) {
                            sprites[59] = createActor(59);
                            sprites[4] = createActor(4);
                            sprites[38] = createActor(38);
                            sprites[23] = createActor(23);
                            sprites[32] = createActor(32);
                            sprites[28] = createActor(28);
                        } else if (animFrame == 92) {
                            sprites[0] = createActor(0);
                        } else if (animFrame == 137) {
                            sprites[24] = createActor(24);
                            closeAndCollect();
                            currentPrefix = "";
                        } else if (animFrame == 182) {
                            openResource("/5");
                            currentPrefix = "/5";
                            if (sprites[24] != null) {
                                // Blocks 5 and 6 go into data slots 0 and 1 of sprite 24. Blocks 0
                                // to 4 go into slots 0 to 4 of sprite 0.
                                for (int i = 5; i <= 6; i++) {
                                    sprites[24].loadData(i - 5, readBlock(i));
                                }
                            }
                            if (sprites[0] != null) {
                                for (int i = 0; i <= 4; i++) {
                                    sprites[0].loadData(i, readBlock(i));
                                }
                            }
                        } else if (animFrame > 200) {
                            closeAndCollect();
                            currentPrefix = "";
                            // Coming from state 7 returns straight to the menu. Otherwise the
                            // title prompt in state 16 follows.
                            if (previousState == 7) {
                                setState(2);
                            } else {
                                setState(16);
                            }
                            playTrack(0, 1);
                        }
                    } catch (Exception e) {
                    }
                }
                break;
                default:
                    break;
            }
            // Key state advances only on frames where game logic also ran. In fast-forward,
            // skipped frames leave presses in place for the next update frame instead of consuming
            // them.
            if (state != 8 || !fastForward || cameraY % bonusTimer == 0) {
                updateKeyState();
            }
            // Music is serviced every frame, in every state.
            updateMusic();
            long currentTime = System.currentTimeMillis();
            // The timer base is restarted on the first tick and whenever an active level is
            // paused. Paused time therefore never reaches the play-time total.
            if (lastTickTime == 0L || (isEventRunning() && isPaused)) {
                lastTickTime = System.currentTimeMillis();
            }
            // Play time in stats[2] is added in milliseconds, and only after at least a full
            // second has built up. A gap of 1030 ms adds 1030 and restarts the base. The
            // currentTime > lastTickTime test skips frames where the clock went backwards.
            if (state == 8 && (!isEventRunning() || !isPaused) && currentTime > lastTickTime && (currentTime - lastTickTime) >= 1000L) {
                stats[2] += currentTime - lastTickTime;
                lastTickTime = System.currentTimeMillis();
            }
            // Every frame outside gameplay moves the base forward, so time spent in menus or
            // dialogs is never counted.
            if (state != 8) {
                lastTickTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
        }
    }

    private static void tick2() {
        if (hidden) {
            resetTrack();
            stopSound(0);
            return;
        }
        // Only type-2 levels pick music here: track 12 in mode 1 inside the menu, mode 0
        // otherwise.
        if (levelTypes[currentMode] == 2) {
            if (inMenu) {
                playTrack(12, 1);
                return;
            }
            playTrack(12, 0);
        }
    }

    public static void setState(int newState) {
        if (newState == 19) {
            for (int i = 0; i < 2; i++) {
                keyTimers[i] = 0;
            }

        }
        if (newState == 9) {
            resetTrack();
            stopSound(0);
            writeShort(Actor.rawData, 0, (short) 0);
            // actorBuffer holds 16 bytes per actor (capacity << 4), so a capacity of 10 clears 160
            // bytes. packedData holds one byte per actor.
            for (int i = 0; i < actorCapacity << 4; i++) {
                actorBuffer[i] = 0;
            }

            for (int i = 0; i < actorCapacity; i++) {
                packedData[i] = 0;
            }

            resetStats();
            logoImage = null;
            backgroundImage = null;
        } else if ((newState == 12) || (newState == 13)) {
            resetTrack();
            stopSound(0);
            playTrack(13, 1);
        } else if (newState == 15) {
            resetTrack();
            stopSound(0);
            if (currentMode != 7) {
                playTrack(14, 1);
            }
        } else {
            if (((newState == 8) || (newState == 19)) && (state == 9)) {
                tick2();
            } else if (newState == 22) {
                resetGame();
                resetTrack();
                stopSound(0);
                playTrack(0, 1);
                dialogOpen = false;
                fadeSteps = 10;
                fadeDirection = 0;
                fadeStep = 0;
            }
        }
        if (newState == 8) {
            // A gameTime of 0 is left alone. Only a running timer is moved to the current time on
            // resuming play.
            if ((Actor.focus != null) && (Actor.focus.gameTime != 0L)) {
                Actor.focus.gameTime = System.currentTimeMillis();
            }
            // A queued track plays once on entering state 8, and -1 marks the queue as empty
            // again.
            if (pendingAction != -1) {
                playTrack(pendingAction, pendingArg);
                pendingAction = -1;
            }
        }
        if ((newState == 6) || (newState == 18) || (newState == 22)) {
            scrollPos = (Settings.screenHeight - 30);
        }
        if (newState == 2) {
            // The first menu row depends on the save byte at 9 + saveData[3]. A value from 1 to 6
            // selects row 3; 0 or 7 and above select row 0.
            if ((saveData[9 + saveData[3]] != 0) && (saveData[9 + saveData[3]] < 7))
                cellRow = 3;
             else {
                cellRow = 0;
            }
            if (cellRow == 0) {
                if ((saveData[9] > 0) || (saveData[4] > 0)) {
                    cellCol = 1;
                }
                else {
                    cellCol = 0;
                }
            }
            else {
                cellCol = 0;
            }
            // Music restarts only when arriving from a state outside this list, so moving between
            // these screens keeps the current track playing.
            switch (state) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 16:
                case 17:
                case 18:
                case 30:
                    break;
                default:
                    resetTrack();
                    stopSound(0);
                    playTrack(0, 1);
            }
        }
        if ((newState == 14) || (newState == 7)) {
            resetTrack();
            stopSound(0);
            stopAllSounds();
        }
        if (newState == 7) {
            writeSaveByte(0);
        }
        // This flag is cleared on every transition and set again only for states 19, 13 and 12.
        clearOnNext = false;
        if ((newState == 19) || (newState == 13) || (newState == 12)) {
            clearOnNext = true;
        }
        clearInputState();
        if (newState == 14) {
            cellRow = 1;
            savedCounter = animFrame;
            animFrame = 0;
            if (fading) {
                resetTrack();
            }
        }
        animFrame = 0;
        // The old state is still in state here, so this test sees the transition 14 -> 8.
        // Returning from 14 to 8 restores the frame counter saved on entry to 14, except in mode
        // 2; every other transition restarts it at 0.
        if ((state == 14) && (newState == 8) && (mode != 2)) {
            animFrame = savedCounter;
        }
        // previousState must be taken before state is overwritten. renderFrame below then runs
        // with the new state already set.
        previousState = state;
        state = newState;
        if ((state == 14) || (state == 15)) {
            renderFrame();
        }
    }

    private static void drawText(TileMap map, Graphics graphics, String text, int x, int y, int width, int color) {
        short[] widths = map.wrapText(text, width, false);
        map.drawWrapped(graphics, text, widths, x, y, 0, 999, color, -1);
    }

    /**
     * The last argument goes to drawText's colour slot, and the layout width is always 318.
     */
    private static void drawTextWide(TileMap map, Graphics graphics, String text, int x, int y, int width) {
        drawText(map, graphics, text, x, y, 318, width);
    }

    /**
     * A request is accepted only if its priority is at least the stored one. Each camera update
     * resets the stored priority to 0, so requests must be repeated every frame, and the highest
     * priority wins within a frame.
     */
    public static void setCameraTarget(int x, int y, int speedX, int speedY, int priority) {
        if (priority >= cameraTarget[prioritySlot]) {
            cameraTarget[0] = x;
            cameraTarget[yIndex] = y;
            cameraTarget[speedSlot] = speedX;
            cameraTarget[modeSlot] = speedY;
            cameraTarget[prioritySlot] = priority;
        }
    }

    private static void resetCameraTarget() {
        cameraTarget[0] = cameraX2;
        cameraTarget[yIndex] = cameraY2;
        cameraTarget[speedSlot] = 0;
        cameraTarget[modeSlot] = 0;
        cameraTarget[prioritySlot] = 0;
    }

    private static void initCamera() {
        if (levelTypes[currentMode] == 2) {
            Actor.clampX = true;
            Actor.bestScoreA = (mapWidth / 2 - 90);
            Actor.bestScoreB = (mapWidth / 2 + 90);
            Actor.activeIndex = 210;
            Actor.bestScoreD = 300;
            // Shift binds looser than +, so this is (depth + 34) << 8. A depth of 0 gives 8704.
            levelTime = player.depth + 34 << 8;
        }
        cameraY2 = 0;
        cameraX2 = 0;
        destY = 0;
        destX = 0;
        cameraVelY = 0;
        cameraVelX = 0;
        destSpeedX = 0;
        updateCamera(cursorState);
        resetCameraTarget();
    }

    private static void updateCamera(int flags) {
        new StringBuffer().append("camera xy: ").append(cameraX2).append(",").append(cameraY2);

        if ((flags & cursorState) != 0) {
            player.updateBounds();
            player.updateCamera();
            offsetY = 0;
            offsetX = 0;
            // When facing left the player sits 3/4 of the way across the view, otherwise 1/4,
            // leaving more room ahead. With viewWidth 240 and posX 500 that gives 320 facing left
            // and 440 facing right.
            cameraTarget[0] = cameraX2 = player.facingLeft ? player.posX - Settings.viewWidth * 3 / 4 : player.posX - Settings.viewWidth / 4;
            cameraTarget[yIndex] = cameraY2 = player.posY - Settings.viewOffsetY;
        }

        if (levelTypes[currentMode] == 2) {

            // Runs on every camera update, including the one made by initCamera.
            levelTime += coinCount;
        }

        int easing = 40;

        destX = cameraTarget[0];
        destY = cameraTarget[yIndex];
        destSpeedX = cameraTarget[speedSlot];
        int modeValue = cameraTarget[modeSlot];
        new StringBuffer().append("camera dest: ").append(destX).append(" , ").append(destY);


        // A mode equal to maxHealth snaps straight to the target, and 0 eases toward it. Any other
        // value leaves the camera where it is, apart from the clamps below.
        if (modeValue == maxHealth) {
            cameraX2 = destX;
            cameraY2 = destY;
        } else if (modeValue == 0) {


            cameraVelX = easeStep(destX - cameraX2, destSpeedX);

            // While slowFrames counts down, vertical easing is capped at 7 pixels per frame
            // instead of 40. Horizontal easing always uses the target's own speed.
            if (slowFrames > 0) {
                easing = 7;
                slowFrames -= 1;
            }

            cameraVelY = easeStep(destY - cameraY2, easing);
            cameraX2 += cameraVelX;
            cameraY2 += cameraVelY;
        }


        if (Actor.debugKeys) {
            cameraX2 = (player.posX - Settings.viewWidth / 2);
            cameraY2 = (player.posY - Settings.viewHeight / 2);
        }

        // Level limits are applied first and map bounds second, so the map bounds win if the two
        // disagree.
        if (cameraX2 < minCameraX) {
            cameraX2 = minCameraX;
            cameraVelX = 0;
        }
        if (cameraX2 > maxCameraX - Settings.viewWidth) {
            cameraX2 = (maxCameraX - Settings.viewWidth);
            cameraVelX = 0;
        }
        if (cameraY2 < minCameraY) {
            cameraY2 = minCameraY;
            cameraVelY = 0;
        }
        if (cameraY2 > maxCameraY - Settings.viewHeight) {
            cameraY2 = (maxCameraY - Settings.viewHeight);
            cameraVelY = 0;
        }
        if (cameraX2 < 0) {
            cameraX2 = 0;
            cameraVelX = 0;
        } else if (cameraX2 > mapWidth - Settings.viewWidth) {
            cameraX2 = (mapWidth - Settings.viewWidth);
            cameraVelX = 0;
        }
        if (cameraY2 < 0) {
            cameraY2 = 0;
            cameraVelY = 0;
        } else if (cameraY2 > mapHeight - Settings.viewHeight) {
            cameraY2 = (mapHeight - Settings.viewHeight);
            cameraVelY = 0;
        }
        // Shake is added after clamping, so it can push the view past the map edge. When busy, the
        // sign flips every frame by animFrame parity and the shake never decays. Otherwise it
        // decays by 1 per frame with a sign set by parity: 4 gives +4, -3, +2, -1, then stops.
        if (shakeAmount > 0) {
            if (busy) {
                int shakeOffset;
                if (animFrame % 2 >= 1)
                    shakeOffset = shakeAmount;
                else {
                    shakeOffset = -shakeAmount;
                }
                cameraY2 += shakeOffset;
            } else {
                int shakeOffset = shakeAmount;
                if ((shakeAmount & 0x1) != 0) {
                    shakeOffset = -shakeOffset;
                }
                cameraY2 += shakeOffset;
                shakeAmount -= 1;
            }
        }
        // In type-2 levels X is always centred on the map, overriding easing, clamps and debug
        // placement.
        if (levelTypes[currentMode] == 2) {
            cameraX2 = ((mapWidth - Settings.viewWidth) / 2);
        }
        // Visible world rectangle as left, top, right, bottom.
        opcodeLengths[0] = cameraX2;
        opcodeLengths[1] = cameraY2;
        opcodeLengths[2] = cameraX2 + Settings.viewWidth;
        opcodeLengths[3] = cameraY2 + Settings.viewHeight;

        hudX = (cameraX2 + Settings.hudOffsetX);
        hudY = (cameraY2 + 102);

        // The target returns to the current position at priority 0, so an unrepeated request stops
        // the camera moving.
        resetCameraTarget();
    }

    /**
     * Moves half the remaining distance, capped at ±limit. A delta of 100 with limit 40 gives 40,
     * and a delta of 10 gives 5. Integer division makes a delta of ±1 give 0, so the camera can
     * rest one pixel short.
     */
    private static int easeStep(int delta, int limit) {
        int step;
        if ((step = delta / 2) > limit) {
            step = limit;
        } else if (step < -limit) {
            step = -limit;
        }
        return step;
    }

    static void setShake(int amount, boolean busyFlag) {
        busy = busyFlag;
        shakeAmount = Math.abs(amount);
    }

    private static void showMessage(String top, String bottom) {
        drawMessage(top, bottom, true, false);
    }

    private static void showMessage(String top, String bottom, boolean frameTop) {
        drawMessage(top, bottom, frameTop, false);
    }

    /**
     * When dirty5 is set nothing is drawn unless force is true.
     */
    private static void drawMessage(String top, String bottom, boolean frameTop, boolean force) {
        if ((dirty5) && (!force)) {
            return;
        }
        String text = top;
        font.setPalette(0);
        if ((bottom != null) && (bottom != "")) {
            if (frameTop) {
                backgroundSprite.paintTile(screenGraphics, 13, 0, 0, Settings.screenHeight, 0, 0, 0);
            }
            font.drawString(screenGraphics, bottom, 4, Settings.screenHeight - 2, 36, true);
        }
        if ((text != null) && (text != "")) {
            if (frameTop) {
                backgroundSprite.paintTile(screenGraphics, 14, 0, Settings.screenWidth, Settings.screenHeight, 0, 0, 0);
            }
            font.drawString(screenGraphics, text, Settings.screenWidth - 4, Settings.screenHeight - 2, 40, true);
        }
    }

    private static void showResultPanel() {
        int activeIndex = menuItems[cellRow][cellCol];
        String text = getText(0, 14);
        if ((menuItems[cellRow][cellCol] == 147) || (state == 12))
            text = getText(0, 156);
        else if ((activeIndex == 13) || (activeIndex == 146))
            text = getText(0, 27);
        else if (activeIndex == 81)
            text = getText(0, 45);
        else if (activeIndex == 30 + cellCol) {
            text = getText(0, 153);
        }
        short[] widths;
        short lineCount;
        // widths[0] is the line count. Beyond two lines the box grows by one line height per extra
        // line, centred on boxY. With 4 lines of height 12, h is 24 and the box starts 13 pixels
        // above boxY.
        if ((lineCount = (widths = font.wrapText(text, 314, false))[0]) > 2) {
            int h = (lineCount - 2) * font.getLineHeight();
            screenGraphics.setClip(Settings.boxX, Settings.boxY - h / 2 - 1, 320, h + 60);
            screenGraphics.setColor(0);
            // Fill and outline are one pixel smaller than the clip, so the right and bottom edges
            // of the outline stay inside it.
            screenGraphics.fillRect(Settings.boxX, Settings.boxY - h / 2 - 1, 319, h + 59);
            screenGraphics.setColor(16777215);
            screenGraphics.drawRect(Settings.boxX, Settings.boxY - h / 2 - 1, 319, h + 59);
        } else {

            screenGraphics.setClip(Settings.boxX, Settings.boxY, 320, 60);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(Settings.boxX, Settings.boxY, 319, 59);
            screenGraphics.setColor(16777215);
            screenGraphics.drawRect(Settings.boxX, Settings.boxY, 319, 59);
        }
        int style = font.getPalette();
        font.setPalette(0);
        font.drawWrapped(screenGraphics, text, widths, Settings.boxX + 160, Settings.boxY + 30, 0, lineCount, 3, -1);
        font.setPalette(style);
        // The clip is narrowed to the bottom 30-pixel strip before the soft-key text is drawn.
        // force makes it draw even while dirty5 suppresses messages.
        screenGraphics.setClip(0, Settings.screenHeight - 30, Settings.screenWidth, 30);

        drawMessage(getText(0, 16), getText(0, 15), true, true);
    }

    private static TileMap loadCache(int dataId, int paletteMask, boolean forceLoad, boolean loadAll) {
        return buildCache(dataId, paletteMask, 0, 0, forceLoad, loadAll, false);
    }

    private static TileMap buildCache(int dataId, int paletteMask, int reserved1, int reserved2, boolean forceLoad, boolean loadAll, boolean prepare) {
        TileMap map;
        (map = new TileMap()).load(readPackedBlock(dataId), 0);
        // -1 means every palette: the low paletteCount bits are set, so 3 palettes give mask 7.
        if (paletteMask == -1) {
            paletteMask = 0;
            for (int bit = 0; bit < map.paletteCount; bit++) {
                paletteMask |= 1 << bit;
            }
            new StringBuffer().append("BuildCache all palette  dataID:").append(dataId).append("palette num:").append(map.paletteCount);
        }
        if (prepare) {
            map.setBuffered(true);
        }
        // The loop stops once no set bits remain above the current one, so a mask of 0 loads
        // nothing.
        for (int bit = 0; paletteMask >> bit != 0; bit++) {
            if ((paletteMask >> bit & 1) != 0) {
                if ((dataId == 26) && (currentMode == 1)) {
                    forceLoad = true;
                }
                if (forceLoad) {
                    if (dataId == 0) {
                        map.loadPalette(bit, 0, 320, -1);
                    } else if (dataId == 26) {
                        map.loadPalette(bit, 0, 4, -1);
                        // Data 26 never reaches finish, even when loadAll was requested.
                        loadAll = false;
                    } else {
                        map.loadPalette(bit, 0, -1, -1);
                    }
                }

            }

        }

        if ((forceLoad) && (loadAll)) {
            map.finish(true);
        }

        return map;
    }

    private static TileMap loadSimpleCache(int dataId) {
        TileMap map;
        (map = new TileMap()).load(readPackedBlock(dataId), 0);
        return map;
    }

    private static void loadImages(int index) {
        try {
            openResource("/1");

            byte[] data;
            backgroundImage = Image.createImage(data = readPackedBlock(4), 0, data.length);
            // The second background is decoded only once and kept across calls.
            if (backgroundImage2 == null) {
                byte[] data2;
                backgroundImage2 = Image.createImage(data2 = readPackedBlock(8), 0, data2.length);
            }
            TileMap map;
            (map = loadSimpleCache(5)).loadPalette(0, 0, -1, -1);
            Graphics graphics = (logoImage = Image.createImage(map.getFrameWidth(0), map.getFrameHeight(0))).getGraphics();
            int width = logoImage.getWidth();
            int height = logoImage.getHeight();
            // fill with the key colour that is made transparent below
            graphics.setColor(-65281);
            graphics.fillRect(0, 0, width, height);
            int offset = map.getFrameModuleX(0, 0);
            Graphics graphics1 = logoImage.getGraphics();
            // Drawing at the negated offset moves the map's first cell to the image origin.
            int negOffset = -offset;
            map.drawFrame(graphics1, 0, negOffset, 0, 0, 0, 0);
            int[] pixels = new int[logoImage.getWidth() * logoImage.getHeight()];
            Actor.clearColor(logoImage, pixels, 0, logoImage.getWidth(), 0, 0, logoImage.getWidth(), logoImage.getHeight(), -65281);
            logoImage = null;
            // Rebuilt from the pixel array with alpha enabled, so the cleared key colour becomes
            // transparent.
            logoImage = Image.createRGBImage(pixels, width, height, true);

            map.release();
            // Any exception is swallowed, which can leave backgroundImage or logoImage null.
            closeAndCollect();
        } catch (Exception ignored) {
        }

    }

    private static void drawMenu() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, Settings.screenWidth, Settings.screenHeight);


        font.setPalette(1);
        font.drawString(screenGraphics, getText(0, 46), Settings.screenWidth / 2, Settings.screenHeight / 4, 3, true);
        font.setPalette(0);
        drawTextWide(font, screenGraphics, getText(0, mode == 0 ? 156 : 27), Settings.screenWidth / 2, Settings.screenHeight / 2, 3);
        showMessage(getText(0, 16), getText(0, 15));
        sprites[0].paintOffset(screenGraphics, 610, 145, 157, 0, 0, 0);

        if (isPressed(131072)) {
            resetGame();
            setState(2);

            playOnFreeChannel(57, 1, 0, true);
            // Returning here means the second key is not checked in the same frame.
            return;
        }

        if (isPressed(262144)) {
            if (mode == 1) {
                restoreState(false);
            } else {
                restoreState(true);
            }
            playOnFreeChannel(56, 1, 0, true);
        }
    }

    private static void drawOptionsScreen() {
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
        drawRepeatedBand(screenGraphics, 0, 0, screenWidth, screenHeight, -1324873720);
        backgroundSprite.paintTile(screenGraphics, 12, 0, 0, 0, 0, 0, 0);
        font.setPalette(1);
        TileMap titleFont = font;
        Graphics titleGfx = screenGraphics;
        String titleText = getText(0, 5);
        int titleX = screenWidth / 2;
        String titleCopy = titleText;
        Graphics titleGfxCopy = titleGfx;
        TileMap titleFontCopy = titleFont;
        titleFont.drawString(titleGfxCopy, titleCopy, titleX, 10, 17, true);
        font.setPalette(0);
        if (menuIndex == 3) {
            TileMap modeFont = font;
            Graphics modeGfx = screenGraphics;
            String modeText = getText(0, 36);
            int modeX = screenWidth / 2;
            String modeCopy = modeText;
            Graphics modeGfxCopy = modeGfx;
            TileMap modeFontCopy = modeFont;
            modeFont.drawString(modeGfxCopy, modeCopy, modeX, 72, 3, true);
        } else if (menuIndex == 4) {
            TileMap modeFont = font;
            Graphics modeGfx = screenGraphics;
            String modeText = getText(0, 37);
            int modeX = screenWidth / 2;
            String modeCopy = modeText;
            Graphics modeGfxCopy = modeGfx;
            TileMap modeFontCopy = modeFont;
            modeFont.drawString(modeGfxCopy, modeCopy, modeX, 72, 3, true);
        } else {
            TileMap modeFont = font;
            Graphics modeGfx = screenGraphics;
            String modeText = getText(0, 30 + menuIndex);
            int modeX = screenWidth / 2;
            String modeCopy = modeText;
            Graphics modeGfxCopy = modeGfx;
            TileMap modeFontCopy = modeFont;
            modeFont.drawString(modeGfxCopy, modeCopy, modeX, 72, 3, 0, modeCopy.length());
        }
        // The side arrows animate with animFrame modulo their frame count, which must be nonzero.
        // They sit 105 px either side of centre.
        backgroundSprite.paintTile(screenGraphics, 15, animFrame % backgroundSprite.getFrameCount(15), screenWidth / 2 - 105, 70, 0, 0, 0);
        backgroundSprite.paintTile(screenGraphics, 16, animFrame % backgroundSprite.getFrameCount(16), screenWidth / 2 + 105, 70, 0, 0, 0);
        if (menuIndex == 4) {
            // Stored play time in seconds, shown as m:ss
            short seconds = readShort(saveData, 169);
            // Seconds are split into minutes and a zero-padded remainder, so 125 becomes "2:" plus
            // "05".
            String timeText = new StringBuffer().append(seconds / 60).append(":").toString();
            int rest;
            if ((rest = seconds % 60) < 10) {
                timeText = new StringBuffer().append(timeText).append("0").toString();
            }
            String timeFull = new StringBuffer().append(timeText).append(rest).toString();
            TileMap labelFont = font;
            Graphics labelGfx = screenGraphics;
            String labelA = getText(0, 74);
            Graphics labelGfxA = labelGfx;
            TileMap labelFontA = labelFont;
            labelFont.drawString(labelGfxA, labelA, 3, 150, 20, true);
            TileMap valueFont = font;
            Graphics valueGfx = screenGraphics;
            int valueX = screenWidth - 3;
            String valueText = timeFull;
            Graphics valueGfxCopy = valueGfx;
            TileMap valueFontCopy = valueFont;
            valueFont.drawString(valueGfxCopy, valueText, valueX, 150, 24, true);
            TileMap labelFont2 = font;
            Graphics labelGfx2 = screenGraphics;
            String labelB = getText(0, 71);
            Graphics labelGfx2Copy = labelGfx2;
            TileMap labelFont2Copy = labelFont2;
            labelFont2.drawString(labelGfx2Copy, labelB, 3, 168, 20, true);
            TileMap valueFont2 = font;
            Graphics valueGfx2 = screenGraphics;
            String valueText2 = new StringBuffer().append("").append(readShort(saveData, 171)).toString();
            int valueX2 = screenWidth - 3;
            String valueText2Copy = valueText2;
            Graphics valueGfx2Copy = valueGfx2;
            TileMap valueFont2Copy = valueFont2;
            valueFont2.drawString(valueGfx2Copy, valueText2Copy, valueX2, 168, 24, true);
        } else {
            int rowY;
            // The 7 rows of 18 px span 126 px, so 63 is half the list. With screenHeight 320: rowY
            // = 127, the up arrow sits at 117 and the down arrow at 258.
            int arrowUpY = (rowY = screenHeight / 2 - 63 + 30) - 10;
            int arrowDownY = rowY + 126 + 5;
            for (int row = 0; row < 7; row++) {
                TileMap rowFont = font;
                Graphics rowGfx = screenGraphics;
                String rowLabel = new StringBuffer().append(getTableText(2, 0)).append(" ").append(cellCol + row + 1).toString();
                int rowTextY = rowY + row * 18;
                String rowLabelCopy = rowLabel;
                Graphics rowGfxCopy = rowGfx;
                TileMap rowFontCopy = rowFont;
                rowFont.drawString(rowGfxCopy, rowLabelCopy, 18, rowTextY, 20, true);
                TileMap valueFont3 = font;
                Graphics valueGfx3 = screenGraphics;
                // Each menuIndex block holds 7 shorts (14 bytes) starting at offset 36, and each
                // row adds 2 bytes. For menuIndex 2, cellCol 0 and row 3 the offset is 36 + 28 + 6
                // = 70.
                String rowValue = getLocalizedText(readShort(saveData, 36 + (menuIndex * 7 << 1) + (cellCol + row << 1)));
                int valueEndX = screenWidth - 18;
                int valueY = rowY + row * 18;
                int valueXPos = valueEndX;
                String rowValueCopy = rowValue;
                Graphics valueGfx3Copy = valueGfx3;
                TileMap valueFont3Copy = valueFont3;
                valueFont3.drawString(valueGfx3Copy, rowValueCopy, valueXPos, valueY, 24, true);
            }
            if (cellCol > 0) {
                backgroundSprite.paintTile(screenGraphics, 17, animFrame % backgroundSprite.getFrameCount(17), screenWidth / 2, arrowUpY, 0, 0, 0);
            }
            if (cellCol < 0) {
                backgroundSprite.paintTile(screenGraphics, 18, animFrame % backgroundSprite.getFrameCount(18), screenWidth / 2, arrowDownY, 0, 0, 0);
            }
        }
        showMessage(getText(0, 18), "");
        if (isPressed(16388)) {
            if (cellCol > 0 && menuIndex < 4) {
                cellCol--;
                return;
            }
        } else if (isPressed(33024)) {
            if (cellCol < 0 && menuIndex < 4) {
                cellCol++;
                return;
            }
        } else if (isPressed(8256)) {
            // menuIndex cycles through 0..4. Captions 3 and 4 have their own texts, and 0..2 use
            // text 30 + menuIndex. Index 4 shows the play time and a counter instead of the table.
            if (++menuIndex > 4) {
                menuIndex = 0;
                return;
            }
        } else if (isPressed(4112)) {
            if (--menuIndex < 0) {
                menuIndex = 4;
                return;
            }
        } else if (isPressed(131072)) {
            popState();
        }
    }

    private static void drawLevelSelect() {
        int count = menuMode == 0 ? indices.length : colorBuffer.length;
        // cellCol must already lie in 0..count-1 for whichever list menuMode selects, because it
        // is used as an index before any wrap below.
        String selectedText = getText(0, menuMode == 0 ? indices[cellCol] : colorBuffer[cellCol]);
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        // Coming from state 14, or without a background image, the screen is cleared to black
        // instead.
        if (previousState != 14 && backgroundImage != null) {
            screenGraphics.drawImage(backgroundImage, 0, 0, 0);
            drawRepeatedBand(screenGraphics, 0, 0, screenWidth, screenHeight, -1324873720);
        } else {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        backgroundSprite.paintTile(screenGraphics, 12, 0, 0, 0, 0, 0, 0);
        font.setPalette(1);
        TileMap titleFont = font;
        Graphics titleGfx = screenGraphics;
        String titleText = getText(0, 6);
        int titleX = screenWidth / 2;
        String titleCopy = titleText;
        Graphics titleGfxCopy = titleGfx;
        TileMap titleFontCopy = titleFont;
        titleFont.drawString(titleGfxCopy, titleCopy, titleX, 10, 17, true);
        TileMap listFont = bodyFont;
        int listWidth = screenWidth - 10;
        String listText = selectedText;
        TileMap listFontCopy = listFont;
        short[] wrapped;
        short lineCount;
        // The first entry of the wrapped layout is the number of lines
        int blockHeight = ((lineCount = (wrapped = listFont.wrapText(listText, listWidth, false))[0]) + 3) * bodyFont.getLineHeight() + 30;
        // The block is centred vertically. With 2 wrapped lines and a 12 px line height it is (2 +
        // 3) * 12 + 30 = 90 px tall.
        int blockY = screenHeight / 2 - blockHeight / 2;
        drawHorizontalBand(screenHeight / 2 - blockHeight / 2, blockHeight + bodyFont.getLineHeight());
        int blockTop = blockY + bodyFont.getLineHeight();
        screenGraphics.setColor(3306690);
        // These are two one-pixel rules in different colours under the header line.
        screenGraphics.fillRect(0, blockTop + bodyFont.getLineHeight(), screenWidth, 1);
        screenGraphics.setColor(5100522);
        screenGraphics.fillRect(0, blockTop + bodyFont.getLineHeight() + 1, screenWidth, 1);
        bodyFont.setPalette(1);
        TileMap headerFont = bodyFont;
        Graphics headerGfx = screenGraphics;
        String headerText = getText(0, menuMode == 0 ? 47 : 48);
        int headerX = screenWidth >> 1;
        int headerY = blockTop - 1;
        int headerXCopy = headerX;
        String headerCopy = headerText;
        Graphics headerGfxCopy = headerGfx;
        TileMap headerFontCopy = headerFont;
        headerFont.drawString(headerGfxCopy, headerCopy, headerXCopy, headerY, 3, 0, headerCopy.length());
        bodyFont.setPalette(0);
        // Style and alignment are reset so the wrapped body is not drawn in the header's bold
        // style.
        bodyFont.resetState();
        bodyFont.resetState();
        TileMap entryFont = bodyFont;
        Graphics entryGfx = screenGraphics;
        int entryX = screenWidth >> 1;
        int entryY = blockTop + blockHeight / 2 + bodyFont.getLineHeight() / 2;
        int entryXCopy = entryX;
        short[] wrappedCopy = wrapped;
        String entryText = selectedText;
        Graphics entryGfxCopy = entryGfx;
        TileMap entryFontCopy = entryFont;
        entryFont.drawWrapped(entryGfxCopy, entryText, wrappedCopy, entryXCopy, entryY, 0, -1, 3, -1);
        int bottomY = blockY + blockHeight;
        TileMap counterFont = bodyFont;
        Graphics counterGfx = screenGraphics;
        String counterText = new StringBuffer().append(cellCol + 1).append("/").append(count).toString();
        int counterX = screenWidth >> 1;
        int counterY = bottomY - 1;
        int counterXCopy = counterX;
        String counterCopy = counterText;
        Graphics counterGfxCopy = counterGfx;
        TileMap counterFontCopy = counterFont;
        counterFont.drawString(counterGfxCopy, counterCopy, counterXCopy, counterY, 3, 0, counterCopy.length());
        // The "000" padding widens the measured counter so the side arrows stay clear of its
        // digits.
        int measured = measureText(new StringBuffer().append("000").append(cellCol + 1).append("/").append(count).toString());
        drawArrowsByMode(0, false, true, screenWidth >> 1, bottomY, measured, screenHeight);
        showMessage(getText(0, 18), "");
        if (isPressed(131072)) {
            popState();
            int channel = 0;
            int loops = 1;
            int soundId = 57;
            playOnFreeChannel(57, loops, channel, true);
            return;
        }
        if (isPressed(4112)) {
            // Left and right wrap around the list. Each move plays sound 37, and leaving plays
            // sound 57.
            if (--cellCol < 0) {
                cellCol = count - 1;
            }
            int channel = 0;
            int loops = 1;
            int soundId = 37;
            playOnFreeChannel(37, loops, channel, true);
            return;
        }
        if (isPressed(8256)) {
            if (++cellCol >= count) {
                cellCol = 0;
            }
            int channel = 0;
            int loops = 1;
            int soundId = 37;
            playOnFreeChannel(37, loops, channel, true);
        }
    }

    private static void drawCacheScreen() {
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        String cacheText = getText(0, 70);
        int lineHeight = font.getHeight();
        TileMap cacheFont = font;
        // The cache notice uses 1.5x line spacing; a height of 12 gives 18. The shared font is set
        // back to plain height afterwards, or every later screen would inherit the wider spacing.
        int cacheSpacing = lineHeight * 3 / 2;
        TileMap cacheFontCopy = cacheFont;
        cacheFont.lineSpacing = cacheSpacing;
        TileMap wrapFont = font;
        int wrapWidth = screenWidth - 4;
        String wrapText = cacheText;
        TileMap wrapFontCopy = wrapFont;
        short[] wrapLines = wrapFont.wrapText(wrapText, wrapWidth, false);
        TileMap drawFont = font;
        Graphics drawGfx = screenGraphics;
        int drawX = screenWidth / 2;
        int drawY = screenHeight / 2;
        int drawXCopy = drawX;
        short[] drawLines = wrapLines;
        String drawCopy = cacheText;
        Graphics drawGfxCopy = drawGfx;
        TileMap drawFontCopy = drawFont;
        drawFont.drawWrapped(drawGfxCopy, drawCopy, drawLines, drawXCopy, drawY, 0, -1, 3, -1);
        TileMap restoreFont;
        (restoreFont = font).lineSpacing = lineHeight;
        showMessage("", getText(0, 17));
        if (isPressed(262144)) {
            // Release the loaded sprites before moving on
            for (int slot = 0; slot < 65; slot++) {
                if (sprites[slot] != null) {
                    sprites[slot] = null;
                }
            }
            System.gc();
            // With a save present, the game enters state 7 and shows a loading status. Otherwise
            // it goes to state 2.
            if (GameProgress.hasSave()) {
                setState(7);
                GameProgress.showStatus(new StringBuffer().append(getText(0, 26)).append("...").toString(), 0);
                return;
            }
            setState(2);
        }
    }

    private static void handleMenuInput() {
        // Code stays 0 when no listed key is pressed. Each key mask covers several key bits, so
        // alternative keys map to one action.
        int code = 0;
        if (isPressed(16388)) {
            code = 21;
        } else if (isPressed(33024)) {
            code = 32;
        } else if (isPressed(4112)) {
            code = 23;
        } else if (isPressed(8256)) {
            code = 24;
        } else if (isPressed(131072)) {
            code = 26;
        } else if (isPressed(327712)) {
            code = 25;
        }
        GameProgress.drawProgress(screenGraphics);
        if (GameProgress.isAvailable(code)) {
            int savedState = previousState;
            setState(40);
            return;
        }
    }

    // Inserts the actor into the draw list, keeping it ordered by depth or by action
    private static void insertSprite(Actor actor) {
        int index = 0;
        if (levelTypes[currentMode] == 2) {
            int flag = 0;
            if (actor.kind2 == 19) {
                flag = 1;
            }
            if (flag == 0) {
                for (; index < allActorCount && (allActors[index].kind2 == 19 || allActors[index].depth < actor.depth); index++) {}
            }
        } else {
            for (; index < allActorCount && allActors[index].action <= actor.action; index++) {}
        }
        // allActors must have room for one more entry than allActorCount, or this shift writes
        // past the end.
        for (int shift = allActorCount; shift > index; shift--) {
            allActors[shift] = allActors[shift - 1];
        }
        allActors[index] = actor;
        allActorCount++;
        // These counters track how many inserted actors carry the special actions -50, -10 and
        // 400. They only count up here.
        if (actor.action == -50) {
            drawStart++;
        }
        if (actor.action == -10) {
            drawSkip++;
        }
        if (actor.action == 400) {
            drawTail++;
        }
    }

    private static void updateSprites() {
        player.update();
        if (player.target2 != null) {
            player.target2.update();
        }
        if (player.target != null) {
            player.target.update();
        }
        for (int i = 0; i < actorCount; i++) {
            // An actor updates when flag 0x100 is clear and either it is idle (actionTimer2 < 2
            // and no 0x20) or it is forced by 0x10. Kinds 15 and 88 update regardless of flags.
            if (actors[i] != null && (actors[i].flags & 0x100) == 0
                    && (actors[i].actionTimer2 < 2 && (actors[i].flags & 0x20) == 0 || (actors[i].flags & 0x10) != 0)
                    || actors[i] != null && actors[i].kind2 == 15 || actors[i] != null && actors[i].kind2 == 88) {
                actors[i].update();
                // The slot is checked again after update before its target is touched.
                if (actors[i] != null && actors[i].target != null) {
                    actors[i].target.update();
                }
            }
        }
    }

    private static void updateVisibleSprites() {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null && (actors[i].flags & 0x100) == 0
                    && (actors[i].actionTimer2 < 2 && (actors[i].flags & 0x20) == 0 || (actors[i].flags & 0x10) != 0)) {
                // While buttons are hidden, only these kinds keep moving. Kind 65 stops once the
                // game is over, and kinds 82, 83 and 113 run only while it is not.
                if (actors[i].kind2 == 47 || actors[i].kind2 == 65 || actors[i].kind2 == 66
                        || actors[i].kind2 == 2 && actors[i].target2 != null && actors[i].target2.kind2 == 65 || actors[i].kind2 == 3) {
                    if (actors[i].kind2 == 65 && gameOver) {
                        continue;
                    }
                    actors[i].update();
                }
                if (actors[i] != null && !gameOver && (actors[i].kind2 == 82 || actors[i].kind2 == 83 || actors[i].kind2 == 113)) {
                    actors[i].update();
                }
            }
        }
    }

    private static void updateGame() {
        // The pause request is cleared at the start of every frame.
        pauseRequested = false;
        try {
            if (godMode && isPressed(2048)) {
                Actor.debugKeys = !Actor.debugKeys;
            }
            // Buttons stay hidden while the bar is still open in mode 2.
            if (barHeight > 0 && mode == 2) {
                hideButtons = true;
            }
            // Slide the bonus caption across the screen before play resumes
            if (mode == 2 && barHeight <= 0 && slideX < screenWidth && slideX >= 0) {
                renderFrame();
                hideButtons = false;
                // The caption moves 30 px per frame and is drawn at screenWidth - slideX, so it
                // enters from the right. For the first 2 * cellSize frames it is held at the
                // centre. Once slideX reaches screenWidth this block stops and normal play
                // resumes.
                if ((slideX += 30) > screenWidth >> 1 && animFrame < ScreenConfig.cellSize << 1) {
                    slideX = screenWidth >> 1;
                }
                drawSeparator((screenHeight >> 1) - 26);
                TileMap countFont = font;
                Graphics countGfx = screenGraphics;
                String countText = new StringBuffer().append(getText(0, 144)).append(" ").append(bonusCount + 1).toString();
                int countX = screenWidth - slideX;
                int countY = screenHeight >> 1;
                int countXCopy = countX;
                String countCopy = countText;
                Graphics countGfxCopy = countGfx;
                TileMap countFontCopy = countFont;
                countFont.drawString(countGfxCopy, countCopy, countXCopy, countY, 3, true);
                return;
            }
            if (isEventRunning()) {
                runScripts();
            }
            if (!hideButtons) {
                updateSprites();
                Actor.updateSprites();
                // stats[2] is divided by 1000 before the comparison with the limit for the current
                // mode. Going over the limit moves to state 12.
                if (mode == 1 && stats[2] / 1000 > Settings.timeLimits[currentMode]) {
                    setState(12);
                }
            } else {
                updateVisibleSprites();
            }
            if (gameOver) {
                if (currentMode == 7) {
                    setState(15);
                    return;
                }
                // Scripts run to completion within this one frame, so the game-over sequence
                // finishes before input is cleared.
                while (isEventRunning() && gameOver) {
                    runScripts();
                    updateVisibleSprites();
                }
                if (isPressed(131072)) {
                    int channel = 0;
                    int loops = 1;
                    int soundId = 56;
                    playOnFreeChannel(56, loops, channel, true);
                }
                gameOver = false;
                clearInputState();
            }
            updateCamera(cursorStep);
            renderFrame();
            if (countdownTimer >= 1) {
                // The player is pulled halfway toward the map centre each frame until within 5 px.
                // At centre 50 a player at 100 moves to 75 and then 63.
                if (Math.abs(player.posX - mapWidth / 2) > 5) {
                    player.posX += (mapWidth / 2 - player.posX) / 2;
                }
                // Counting starts at 1, so state 15 follows after 49 more frames.
                if (++countdownTimer >= 50) {
                    setState(15);
                    return;
                }
            }
            if (isPressed(262144) && !hideButtons && countdown == 0) {
                cellCol = 0;
                if (currentTrack == 17) {
                    resetTrack();
                    stopSound(0);
                }
                // The current track and slot are saved before entering state 14 so they can be
                // restored from there.
                pendingAction = currentTrack;
                pendingArg = currentSlot;
                setState(14);
            }
            return;
        } catch (Exception e1) {
            return;
        }
    }

    // Steps the alpha of the full-screen fade overlay and draws it
    private static void updateFade() {
        if (dialogOpen) {
            return;
        }
        int red = fadeColor >> 16 & 0xff;
        int green = fadeColor >> 8 & 0xff;
        int blue = fadeColor & 0xff;
        // fadeSteps must be nonzero. Each call moves alpha by 255 / fadeSteps, so 5 steps give 51
        // per call. Above 255 steps the increment is 0 and the fade never finishes.
        int stepAlpha = 255 / fadeSteps;
        if (fadeStep == 0) {
            // The colour channels were read before this reset, so a new fade keeps the previous
            // RGB and only its alpha restarts: fully opaque when fading out (direction 1), fully
            // transparent when fading in (direction 0).
            if (fadeDirection == 1) {
                fadeColor = -16777216;
            } else if (fadeDirection == 0) {
                fadeColor = 0;
            }
        }
        // The unsigned shift keeps alpha in 0..255 even when the top bit of the ARGB value is set.
        int alpha = fadeColor >>> 24;
        fadeStep++;
        if (fadeDirection == 0) {
            if ((alpha += stepAlpha) >= 255) {
                alpha = 255;
            } else {
                dialogOpen = false;
            }
        } else if (fadeDirection == 1) {
            // Reaching zero sets dialogOpen and resets fadeStep. Later calls then return at the
            // top until dialogOpen is cleared elsewhere. Fading in to 255 leaves dialogOpen
            // unchanged.
            if ((alpha -= stepAlpha) <= 0) {
                alpha = 0;
                dialogOpen = true;
                fadeStep = 0;
            } else {
                dialogOpen = false;
            }
        }
        fadeColor = (alpha & 0xff) << 24 | (red & 0xff) << 16 | (green & 0xff) << 8 | blue & 0xff;
        drawRepeatedBand(screenGraphics, 0, 0, screenWidth, screenHeight, fadeColor);
    }

    private static void renderFrame()
    {
        // Parallax offset of the background layer
        backgroundOffsetX = -(levelHeight - Settings.viewWidth) * cameraX2 / (mapWidth - Settings.viewWidth);
        // Level type 2 centres the background on a multiple of 18 and scrolls it at a third of the
        // camera speed. For example, levelHeight 100 gives -(90 / 2) - cameraX2 / 3.
        if(levelTypes[currentMode] == 2)
            backgroundOffsetX = -(levelHeight / 18 * 18) / 2 - cameraX2 / 3;
        // The draw list is rebuilt by insertSprite every frame, so its count and the skip and tail
        // bounds start from zero.
        allActorCount = 0;
        drawStart = 0;
        drawSkip = 0;
        drawTail = 0;

        for(int i = 0; i < actorCount; i++)
        {
            Actor actor;
            // Null slots are skipped. An actor is drawn if it is activated or carries flag 0x10 or
            // 0x100.
            if(actors[i] != null && ((actor = actors[i]).isActivated() || (actor.flags & 0x10) != 0 || (actor.flags & 0x100) != 0))
                insertSprite(actor);
        }

        if(isEventRunning())
        {
            for(int i = 0; i < overlayCount; i++)
            {
                Actor overlayActor;
                // Overlay actors are drawn only while a level is active. Flag 0x80 keeps them out
                // of the list, as it does for the player below.
                if(overlayActors[i] != null && (overlayActor = overlayActors[i]).isActivated() && (overlayActor.flags & 0x80) == 0)
                    insertSprite(overlayActor);
            }
        }

        if((player.flags & 0x80) == 0)
            insertSprite(player);

        if(levelTypes[currentMode] != 2)
        {
            screenGraphics.setClip(0, 0, Settings.viewWidth, Settings.viewHeight);
            if(backImage != null)
            {
                // backImage takes precedence over tile layers 4 and 5. Layer 5 is drawn only when
                // layer 4 exists.
                screenGraphics.drawImage(backImage, backgroundOffsetX, 0, 0);
            } else
            if(backgroundLayers[4] != null)
            {
                backgroundLayers[4].drawAnimationFrame(screenGraphics, 0, 0, backgroundOffsetX, 0, 0, 0, 0);
                if(backgroundLayers[5] != null)
                    backgroundLayers[5].drawAnimationFrame(screenGraphics, 0, 0, backgroundOffsetX, 0, 0, 0, 0);
            }
            // When flags is 0, this ends as soon as no level is active. Otherwise cameraX counts
            // frames, incremented only on this path, until it reaches flags * ScreenConfig.cellSize.
            if(Actor.debugMode3 && (flags == 0 && !isEventRunning() || flags != 0 && cameraX++ >= flags * ScreenConfig.cellSize))
            {
                Actor.debugMode3 = false;
                Actor.pathFlag = true;
            }
            if(debugMode2)
            {
                // Vertical wrap-around scrolling of the map layers
                int savedY = cameraY2;
                cameraY2 += scrollSpeed;
                if(cameraY2 > scrollTop)
                {
                    // The part of the view past scrollTop + viewHeight is clipped off here and
                    // drawn by the second pass.
                    screenGraphics.setClip(0, 0, Settings.viewWidth, (scrollTop + Settings.viewHeight) - cameraY2);
                }
                paintLayers(cameraX2, cameraY2);
                if(cameraY2 > scrollTop)
                {
                    screenGraphics.setClip(0, (scrollTop + Settings.viewHeight) - cameraY2, Settings.viewWidth, cameraY2 - scrollTop);
                    // The lower band continues from scrollBottom. With scrollTop 500, viewHeight
                    // 200 and cameraY2 600, rows 100 and below show the map from scrollBottom
                    // onward.
                    paintLayers(cameraX2, scrollBottom - ((scrollTop + Settings.viewHeight) - cameraY2));
                }
                screenGraphics.setClip(0, 0, Settings.viewWidth, Settings.viewHeight);
                // scrollSpeed is the accumulated offset, so it grows by 7 every frame and the
                // scroll accelerates.
                scrollSpeed += 7;
                cameraY2 = savedY;
                cameraY2 += scrollSpeed;
                if(cameraY2 > scrollTop + Settings.viewHeight)
                {
                    // A pending game over stops the wrap after one full pass. It releases the
                    // camera and switches kind2 98 actors in state 11 from flag 0x10 to 0x20.
                    if(gameOverPending)
                    {
                        Actor.setCameraLock(false, false);
                        for(int k = 0; k < actorCount; k++)
                        {
                            Actor actor;
                            if((actor = actors[k]) != null && actor.kind2 == 98 && actor.state == 11)
                            {
                                actor.flags |= 0x20;
                                actor.flags &= ~0x10;
                            }
                        }
                        gameOverPending = false;
                        debugMode2 = false;
                    } else
                    {
                        // Subtracting one wrap length keeps the loop seamless instead of letting
                        // the offset grow without bound.
                        scrollSpeed -= scrollTop - scrollBottom + Settings.viewHeight;
                    }
                }
                cameraY2 = savedY;
            } else
            {
                paintLayers(cameraX2, cameraY2);
            }
        }
        if(levelTypes[currentMode] == 2)
        {
            screenGraphics.setColor(16038247);
            screenGraphics.fillRect(0, 107, Settings.viewWidth, Settings.viewHeight - 107);
            screenGraphics.setColor(-9686234);
            screenGraphics.fillRect(0, 0, Settings.viewWidth, 107);
            screenGraphics.setClip(0, 0, Settings.viewWidth, Settings.viewHeight);
            sprites[12].paintAnimated(screenGraphics, 0, true, Settings.viewWidth / 2, 75, 0);
            sprites[14].paintAnimated(screenGraphics, 0, true, Settings.viewWidth / 2, 110, 0);
        }
        // The fade band covers the whole canvas, not just the view.
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        if(fadingOut)
        {
            // A positive screenFadeStep counts down, raising alpha: 10 gives 0, 1 gives 229 and 0 gives
            // 255. A negative one counts up from full: -10 gives 255 and -1 gives 25. At 0 the
            // screen stays fully covered and fadingOut stays set.
            int fade = ((screenFadeStep >= 0 ? 10 - screenFadeStep : -screenFadeStep) * 255 / 10) << 24;
            int color = fade | screenFadeColor;
            drawRepeatedBand(screenGraphics, 0, 0, screenWidth, screenHeight, color);
            if(screenFadeStep > 0)
            {
                screenFadeStep--;
            } else
            if(screenFadeStep < 0)
            {
                screenFadeStep++;
                if(screenFadeStep == 0)
                    fadingOut = false;
            }
        }
        // The last drawTail entries are left for after the foreground layer. While fading, only
        // the current actor, kind2 103 and the player are drawn, and only if their action exceeds
        // -100.
        for(int i = drawStart + drawSkip; i < allActorCount - drawTail; i++)
        {
            if((!fadingOut || allActors[i].action > -100)
                    && (!fadingOut || allActors[i] == Actor.current || allActors[i].kind2 == 103 || allActors[i] == player)
                    && (!Actor.debugFlag || allActors[i].kind2 != 97))
            {
                Actor actor = allActors[i];
                actor.paint();
                if(actor.target != null && ((actor.target.flags & 0x10) != 0 || actor.target.isActivated()) && (actor.target.flags & 0x80) == 0)
                    actor.target.paint();
            }
        }

        // startScreenFade fires only when the frameSkip countdown ends while the fade is holding fully
        // opaque.
        if(Actor.frameSkip > 0 && --Actor.frameSkip == 0 && fadingOut && screenFadeStep == 0)
            startScreenFade(10, 1, screenFadeColor);
        if(levelTypes[currentMode] == 2 && player != null && player.state == 220)
            sprites[15].paintAnimated(screenGraphics, 0, true, Settings.viewWidth / 2, Settings.viewHeight / 2, 0);
        Actor.renderSprites();

        if(levelTypes[currentMode] != 2)
        {
            screenGraphics.setClip(0, 0, Settings.viewWidth, Settings.viewHeight);
            // While fading, the foreground layer and the tail actors are not drawn at all.
            if(!fadingOut)
            {
                // Foreground layer and the actors drawn above it
                MapRenderer.prepareLayer(2, cameraX2, cameraY2);
                MapRenderer.drawLayer(screenGraphics, 0, 0, 2);
                for(int k = allActorCount - drawTail; k < allActorCount; k++)
                {
                    Actor actor = allActors[k];
                    actor.paint();
                    if(actor.kind2 == 140 && actor.target != null && ((actor.target.flags & 0x10) != 0 || actor.target.isActivated()) && (actor.target.flags & 0x80) == 0)
                    {
                        // The target is drawn with action forced to 400, and the saved value is
                        // put back so its own state is unchanged.
                        int savedAction = actor.target.action;
                        actor.target.action = 400;
                        actor.target.paint();
                        actor.target.action = savedAction;
                    }
                }
            }
        }
        if(active)
        {
            if(countdownTimer < 1)
            {
                // HUD: health bar
                screenGraphics.setClip(0, 0, Settings.viewWidth, Settings.viewHeight);
                backgroundSprite.paintAnimated(screenGraphics, 20, true, 0, 0, 0);
                int barFrame = backgroundSprite.map.getFrameIndex(21, 0);
                int barX = backgroundSprite.map.getFrameModuleX(barFrame, 0);
                int barY = backgroundSprite.map.getFrameModuleY(barFrame, 0);
                int barH = backgroundSprite.map.getFrameHeight(barFrame);
                int barW = backgroundSprite.map.getFrameWidth(barFrame);
                // The bar moves one unit per frame toward health, with 52 meaning full. At zero
                // health it drains in fadeSteps frames, for example (52 / 4) << 1 = 26 per frame
                // when fadeSteps is 4.
                if(energyBarWidth < player.health)
                {
                    energyBarWidth++;
                } else
                if(energyBarWidth > player.health)
                {
                    if(player.health == 0 && fadeSteps != 0)
                        energyBarWidth -= 52 / fadeSteps << 1;
                    else
                        energyBarWidth--;
                }
                screenGraphics.setClip(barX, barY, energyBarWidth * barW / 52, barH);
                // For example, health 18 gives 34 and the normal frame, while 17 gives 32 and the
                // low-health frame.
                if(player.health * 100 / 52 > 33)
                    backgroundSprite.paintAnimated(screenGraphics, 21, false, 0, 0, 0);
                else
                    backgroundSprite.paintAnimated(screenGraphics, 22, true, 0, 0, 0);
                if(paused)
                {
                    // HUD: second bar, refilling or draining over time
                    int meterFrame = backgroundSprite.map.getFrameIndex(23, 0);
                    int meterX = backgroundSprite.map.getFrameModuleX(meterFrame, 0);
                    int meterY = backgroundSprite.map.getFrameModuleY(meterFrame, 0);
                    int meterH = backgroundSprite.map.getFrameHeight(meterFrame);
                    int meterW = backgroundSprite.map.getFrameWidth(meterFrame);
                    boolean warning = false;
                    // This is the number of frames per pixel of the meter. It drains over flags
                    // seconds under debugMode3 and otherwise refills over 8 seconds. For example,
                    // 8 * 20 / 40 gives 4 frames per pixel.
                    if(Actor.debugMode3)
                        tickInterval = flags * ScreenConfig.cellSize / meterW;
                    else
                        tickInterval = 8 * ScreenConfig.cellSize / meterW;
                    // The interval is clamped to 1 when the meter is wider than the period has
                    // frames, which keeps the modulo from dividing by zero.
                    if(tickInterval == 0)
                        tickInterval = 1;
                    if(animFrame % tickInterval == 0)
                    {
                        if(!Actor.debugMode3)
                        {
                            if(healthBarWidth < meterW)
                            {
                                // stats[5] mirrors healthBarWidth in both directions.
                                stats[5]++;
                                healthBarWidth++;
                            } else
                            {
                                stats[5] = meterW;
                                healthBarWidth = meterW;
                            }
                        } else
                        if(healthBarWidth > 0)
                        {
                            stats[5]--;
                            // The warning is set only on tick frames, so the red overlay flashes
                            // rather than staying lit.
                            if(--healthBarWidth < meterW / 2)
                                warning = true;
                        } else
                        {
                            stats[5] = 0;
                            healthBarWidth = 0;
                        }
                    }
                    screenGraphics.setClip(0, 0, Settings.viewWidth, Settings.viewHeight);
                    backgroundSprite.paintAnimated(screenGraphics, 25, false, 0, 0, 0);
                    screenGraphics.setClip(meterX, meterY, healthBarWidth, meterH);
                    backgroundSprite.paintAnimated(screenGraphics, 23, false, 0, 0, 0);
                    if(warning)
                    {
                        screenGraphics.setColor(16711680);
                        screenGraphics.fillRect(meterX, meterY, healthBarWidth, meterH);
                    }
                    screenGraphics.setClip(0, 0, Settings.viewWidth, Settings.viewHeight);
                    // When the meter is full, frame 24 blinks, shown four frames in five. It stops
                    // after 5 blinks and rearms once the meter drops.
                    if(healthBarWidth >= meterW && flashCount < 5)
                    {
                        if(animFrame % 5 != 0)
                            backgroundSprite.paintAnimated(screenGraphics, 24, false, 0, 0, 0);
                        else
                            flashCount++;
                    }
                    if(healthBarWidth < meterW)
                        flashCount = 0;
                }
                screenGraphics.setClip(0, 0, Settings.viewWidth, Settings.viewHeight);
                boldFont.drawString(screenGraphics, "" + stats[3], 94, 15, 20, true);
                if(currentScreen != null)
                    currentScreen.drawBossHealthBar();
                currentScreen = null;
            }
            if(mode == 1)
            {
                // Remaining level time
                String timeText = "00 : 00";
                // stats[2] / 1000 is compared against the level limit. Once nothing remains, the
                // text stays at "00 : 00".
                if(Settings.timeLimits[currentMode] - stats[2] / 1000 > 0)
                    timeText = formatTime(Settings.timeLimits[currentMode] - stats[2] / 1000);
                font.setPalette(0);
                font.drawString(screenGraphics, timeText, 150, 22, 3, true);
            }
        } else
        if(paused && Actor.debugMode3)
        {
            // While the HUD is hidden, the meter still drains so it keeps pace with the timer.
            if(tickInterval == 0)
                tickInterval = 1;
            if(animFrame % tickInterval == 0 && healthBarWidth > 0)
                healthBarWidth--;
        }
        if(mode != 2 && state == 8 && !hideButtons && countdown == 0)
        {
            screenGraphics.setClip(0, 0, Settings.viewWidth, Settings.viewHeight);
            backgroundSprite.paintOffset(screenGraphics, 24, 2, Settings.iconX, 1, 0, 0);
        }
        if(countdown != barHeight)
        {
            // barHeight moves toward countdown by at most 20 per frame and snaps when close. For
            // example, 0 toward 50 goes 20, 40, 50.
            int diff = countdown - barHeight;
            if(diff > -20 && diff < 20)
                barHeight = countdown;
            else
                barHeight += diff > 0 ? 20 : -20;
        }
        screenGraphics.setClip(0, 0, Settings.viewWidth, Settings.viewHeight);
        if(barHeight > 0)
        {
            // Letterbox bars
            active = false;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, screenWidth, barHeight);
            screenGraphics.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
            if(barHeight <= Settings.viewHeight >> 1)
            {
                screenGraphics.setColor(9221549);
                screenGraphics.fillRect(0, barHeight, screenWidth, 1);
                screenGraphics.fillRect(0, screenHeight - barHeight, screenWidth, 1);
            }
        }
        if(isEventRunning() && isPaused)
            showMessage(getText(0, 20), "", false);
        // difficulty counts down the vignette slide. At 16 the gradient is fully in view, and at 0
        // it is off-screen.
        if(difficulty > 0)
        {
            drawVignette();
            difficulty--;
        }
        if(mode == 2 && state == 8 && !hideButtons)
        {
            screenGraphics.setClip(0, 0, Settings.viewWidth, Settings.viewHeight);
            backgroundSprite.paintOffset(screenGraphics, 24, 0, Settings.viewHeight, 1, 0, 0);
        }
        if(pauseRequested)
        {
            drawTextPanel();
        } else
        if(!isEventRunning())
        {
            active = true;
        }
        updateFade();
        if(currentMode == 7)
        {
            // Scrolling ending text followed by the logo
            countdown = 22;
            screenGraphics.setClip(0, 22, Settings.viewWidth, Settings.viewHeight - 22);
            drawGradientRect(screenGraphics, 0, 23, Settings.viewWidth, Settings.viewHeight >> 1, -16777216, 0, 1);
            if(scriptWaiting)
            {
                int savedSpacing = bodyFont.getLineHeight();
                bodyFont.setPalette(0);
                bodyFont.lineSpacing = 22;
                screenGraphics.setClip(0, 27, screenWidth, 60);
                String text = getText(13, 13313);
                short[] lines = bodyFont.wrapText(text, Settings.viewWidth, false);
                int textHeight = (bodyFont.getLineHeight() + bodyFont.getLineGap()) * (lines[0] + 1);
                // Scrolling stops once the text's bottom passes the top of the clip.
                if((60 - titleOffset) + textHeight >= 0)
                    titleOffset += titleSpeed;
                bodyFont.drawWrapped(screenGraphics, text, lines, Settings.viewWidth >> 1, 60 - titleOffset, 0, -1, 17, -1);
                // The logo is loaded on first use, and backgroundImage is released at the same
                // time.
                if(logoImage == null)
                {
                    loadImages(0);
                    backgroundImage = null;
                }
                screenGraphics.setClip(0, 0, Settings.viewWidth, Settings.viewHeight - 22);
                screenGraphics.drawImage(logoImage, Settings.viewWidth / 2, (60 - titleOffset + textHeight) + (Settings.viewHeight >> 1), 3);
                // The spacing is restored so other text drawn with bodyFont is unaffected.
                bodyFont.lineSpacing = savedSpacing;
            }
        }
        if(godMode || Actor.debug)
        {
            font.setPalette(3);
            if(godMode)
                font.drawString(screenGraphics, "GOD MODE", 20, 20, 0, true);
            if(Actor.debug)
                font.drawString(screenGraphics, "NO HARM", 20, 20, 0, true);
            font.setPalette(0);
        }
    }

    private static void drawVignette()
    {
        int canvasW = Math.max(screenWidth, screenHeight);
        if(fadeImage == null)
        {
            // One 16-pixel gradient row, copied down for every line
            int[] pixels = new int[canvasW * 16];
            for(int i = 0; i < canvasW; i++)
            {
                if(i == 0)
                {
                    for(int k = 0; k < 16; k++)
                    {
                        // Alpha falls from 255 at the outer edge to 16 at the inner one.
                        int opacity = (255 - (k * 255) / 16) & 0xff;
                        pixels[k + (i << 4)] = opacity << 24 | ((197 - (k * 0) / 16) & 0xff) << 16 | ((0 - (k * 0) / 16) & 0xff) << 8 | 0 - (k * 0) / 16 & 0xff;
                    }
                } else
                {
                    System.arraycopy(pixels, 0, pixels, i << 4, 16);
                }
            }
            fadeImage = Image.createRGBImage(pixels, 16, canvasW, true);
        }
        // Transforms 0 and 2 place the opaque edge left and right, and transforms 5 and 7 place it
        // at the top and bottom.
        screenGraphics.drawRegion(fadeImage, 0, 0, 16, screenHeight, 0, difficulty - 16, 0, 0);
        screenGraphics.drawRegion(fadeImage, 0, 0, 16, screenHeight, 2, screenWidth - difficulty, 0, 0);
        screenGraphics.drawRegion(fadeImage, 0, 0, 16, screenWidth, 5, 0, difficulty - 16, 0);
        screenGraphics.drawRegion(fadeImage, 0, 0, 16, screenWidth, 7, 0, screenHeight - difficulty, 0);
    }

    public static void incrementStat(int index)
    {
        stats[index]++;
    }

    private static void resetStats()
    {
        // Entries 0 to 4 are cleared. Entry 5 starts at 31, and the meter is shown in every mode
        // except 0.
        for(int i = 0; i < 6; i++)
        {
            if(i == 5)
            {
                if(currentMode == 0)
                    paused = false;
                else
                    paused = true;
                stats[i] = 31;
            } else
            {
                stats[i] = 0;
            }
        }
    }

    private static void updateAndDraw() {
        // Level 7 ends without scoring: the screen is cleared and play returns to state 9 at level
        // 0.
        if (currentMode == 7) {
            screenGraphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, Settings.screenWidth, Settings.screenHeight);
            resetGame();
            currentMode = 0;
            setState(9);
            return;
        }
        // Scoring and save writes run only when animFrame is exactly 1, so they happen on one
        // frame rather than on every redraw of the result screen.
        if (animFrame == 1) {
            resetGame();
            int score = baseScores[currentRound] + stats[0] * multipliers[currentRound] + stats[3] * multipliers[currentRound];
            int seconds = stats[2] / 1000;
            int timeBonus = 0;
            // 180, 300 and 600 seconds split the bonus tiers; 250000 ms gives 250 s and the mid
            // bonus, and 600 s or more gives none.
            if (seconds < 180) {
                timeBonus = timeBonusFast[currentRound];
            } else if (seconds < 300) {
                timeBonus = timeBonusMid[currentRound];
            } else if (seconds < 600) {
                timeBonus = timeBonusSlow[currentRound];
            }

            score += timeBonus;
            short storedTime;
            short storedCount;
            int value;
            if (mode == 2) {
                storedTime = readShort(saveData, 169);
                storedCount = readShort(saveData, 171);
                value = stats[2] / 1000;
                int collected = stats[0];
                // In mode 2 the larger time and the larger count are kept, so higher is treated as
                // better here.
                if (value > storedTime) {
                    writeShort(saveData, 169, (short)value);
                }

                if (collected > storedCount) {
                    writeShort(saveData, 171, (short) collected);
                }

                if (finished) {
                    bonusCount++;
                }

                writeByte(saveData, 173, (byte) bonusCount);
                value = stats[3];
                coins += value;
                writeInt(saveData, 175, coins);
            } else if (mode == 1) {
                // In mode 1 the best score is kept per level only (78 + level*2), with no round
                // component.
                if (score > readShort(saveData, 78 + (currentMode << 1))) {
                    writeShort(saveData, 78 + (currentMode << 1), (short)score);
                }

                seconds = stats[2] / 1000;
                // The time is capped at the level's limit before the best-time comparison.
                if (seconds > Settings.timeLimits[currentMode]) {
                    seconds = Settings.timeLimits[currentMode];
                }

                storedTime = readShort(saveData, 99 + (currentMode << 1));
                // A stored 0 counts as no record, so the first finish always writes; after that
                // only a shorter time replaces it.
                if (storedTime == 0 || seconds < storedTime) {
                    writeShort(saveData, 99 + (currentMode << 1), (short)seconds);
                }

                value = stats[3];
                // Offset is 127 + round*14 + level*2, so each round holds 7 shorts; round 2, level
                // 3 gives 127 + 28 + 6 = 161. This stores the latest count unconditionally, not
                // the best.
                writeShort(saveData, 127 + (currentRound * 7 << 1) + (currentMode << 1), (short)value);
                writeByte(saveData, 92 + currentMode, (byte)1);
                coins += value;
                writeInt(saveData, 175, coins);
            } else {
                // Best score per round and level at 36 + round*14 + level*2; round 1, level 0 uses
                // offset 50.
                if (score > readShort(saveData, 36 + (currentRound * 7 << 1) + (currentMode << 1))) {
                    writeShort(saveData, 36 + (currentRound * 7 << 1) + (currentMode << 1), (short)score);
                }

                // This is added after the score is computed, so it does not change the saved
                // score.
                stats[0] += counters[currentMode];
                writeShort(saveData, 113 + (currentMode << 1), (short)1);
                value = stats[3];
                writeShort(saveData, 127 + (currentRound * 7 << 1) + (currentMode << 1), (short)value);
                writeByte(saveData, 92 + currentMode, (byte)1);
                coins += value;
                writeInt(saveData, 175, coins);
                writeByte(saveData, 12 + currentRound, (byte)playerDirX);
                writeByte(saveData, 15 + currentRound * 7 + currentMode, (byte)playerDirY);

                // The level is advanced before saving, so the stored progress points at the next
                // level to play. Slot 6 + round only ever rises.
                ++currentMode;
                writeByte(saveData, 3, currentRound);
                writeByte(saveData, 9 + currentRound, currentMode);
                if (saveData[6 + currentRound] < currentMode) {
                    writeByte(saveData, 6 + currentRound, currentMode);
                }

                // Finishing the last level of a round unlocks the next one
                if (currentMode >= 7) {
                    // Only rounds 0 and 1 unlock anything; finishing round 2 or later sets no
                    // flag.
                    if (currentRound == 0) {
                        writeByte(saveData, 4, 1);
                    } else if (currentRound == 1) {
                        writeByte(saveData, 5, 1);
                    }
                }
            }

            syncSaveRecord(true);
        }

        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, Settings.screenWidth, Settings.screenHeight);
        drawRepeatedBand(screenGraphics, 0, 0, Settings.screenWidth, Settings.screenHeight, -1324873720);
        heroSprite.paintOffset(screenGraphics, 18, 0, Settings.headerHeight, 2, 0, 0);
        heroSprite.paintOffset(screenGraphics, 18, 0, Settings.screenHeight - Settings.headerHeight, 0, 0, 0);
        heroSprite.paintOffset(screenGraphics, 8, 0, Settings.screenHeight - Settings.headerHeight, 2, 0, 0);
        heroSprite.paintOffset(screenGraphics, 8, 0, Settings.headerHeight, 0, 0, 0);
        int total;
        int amount;
        if (mode == 2) {
            font.setPalette(0);
            total = 0;
            amount = stats[0];
            String timeText;
            int secs;
            // Rows appear at animFrame 0, 10 and 20, and the total adds only rows already shown,
            // so the displayed total grows as they appear.
            if (animFrame > 0) {
                font.drawString(screenGraphics, getText(0, 71), 11, 93, 6, true);
                font.drawString(screenGraphics, amount + "", Settings.screenWidth - 11, 93, 10, true);
                total += amount * multipliers[0];
            }

            if (animFrame > 10) {
                font.drawString(screenGraphics, getText(0, 74), 11, 108, 6, true);
                secs = stats[2] / 1000;
                int timeScore = secs * 10;
                // Minutes, then seconds padded to two digits; 125 s shows as "2: 05".
                timeText = secs / 60 + ": ";
                int rest;
                if ((rest = secs % 60) < 10) {
                    timeText = timeText + "0";
                }

                font.drawString(screenGraphics, timeText + rest, Settings.screenWidth - 11 + 1, 108, 10, true);
                total += timeScore;
            }

            if (animFrame > 20) {
                font.drawString(screenGraphics, getText(0, 150), 11, 123, 6, true);
                font.drawString(screenGraphics, bonusCount + "", Settings.screenWidth - 11, 123, 10, true);
            }

            font.drawString(screenGraphics, getText(0, 76), 11, 153, 6, true);
            font.drawString(screenGraphics, "" + getLocalizedText(total), Settings.screenWidth - 11, 153, 10, true);
        } else {
            font.setPalette(0);

            for (int row = 0; row < 4; ++row) {
                if (animFrame > row * 10) {
                    font.drawString(screenGraphics, getText(0, row + 71), 11, 78 + row * 15, 6, true);
                }
            }

            total = baseScores[currentRound];
            amount = stats[0];
            if (animFrame > 0) {
                font.drawString(screenGraphics, amount + "", Settings.screenWidth - 11, 78, 10, true);
                total += amount * multipliers[currentRound];
            }

            if (animFrame > 10) {
                amount = stats[1];
                font.drawString(screenGraphics, amount + "", Settings.screenWidth - 11, 93, 10, true);
            }

            if (animFrame > 20) {
                amount = stats[3];
                font.drawString(screenGraphics, amount + "", Settings.screenWidth - 11, 108, 10, true);
                total += amount * multipliers[currentRound];
            }

            if (animFrame > 30) {
                amount = stats[2] / 1000;
                int bonus = 0;
                if (amount < 180) {
                    bonus = timeBonusFast[currentRound];
                } else if (amount < 300) {
                    bonus = timeBonusMid[currentRound];
                } else if (amount < 600) {
                    bonus = timeBonusSlow[currentRound];
                }

                String timeText = amount / 60 + ": ";
                int rest;
                if ((rest = amount % 60) < 10) {
                    timeText = timeText + "0";
                }

                font.drawString(screenGraphics, timeText + rest, Settings.screenWidth - 11 + 1, 123, 10, true);
                total += bonus;
            }

            font.drawString(screenGraphics, getText(0, 76), 11, 168, 6, true);
            font.drawString(screenGraphics, "" + getLocalizedText(total), Settings.screenWidth - 11, 168, 10, true);
        }

        // The continue prompt is hidden in mode 1, shown in mode 2 only once finished, and in
        // modes 0 and 3 only while levels remain.
        if (mode != 1 && (mode != 2 || finished) && (mode != 0 && mode != 3 || currentMode < 7)) {
            drawMessage(getText(0, 77), getText(0, 17), true, false);
        } else {
            drawMessage(getText(0, 77), "", true, false);
        }

        String confirmText;
        // dirty5 marks the confirmation dialog as open; key 131072 toggles it and key 262144
        // confirms.
        if (dirty5) {
            showDialog(confirmText = getText(0, 14), 0, true, true);
        }

        if (mode != 1 && mode != 2) {
            if (isPressed(262144)) {
                // Confirming with the dialog open goes to state 2 with the selection reset;
                // otherwise the player moves on only while levels remain.
                if (dirty5) {
                    cellCol = 0;
                    setState(2);
                    dirty5 = false;
                } else if (currentMode < 7) {
                    setState(9);
                }

                playOnFreeChannel(56, 1, 0, true);
            } else if (isPressed(131072)) {
                dirty5 = !dirty5;
                playOnFreeChannel(56, 1, 0, true);
            }
        } else {
            // Mode 1 can only leave through the dialog; mode 2 can also leave once finished. The
            // return skips the toggle check on the same frame.
            if (isPressed(262144) && (mode == 2 || mode == 1 && dirty5)) {
                if (dirty5) {
                    cellCol = 0;
                    setState(2);
                    dirty5 = false;
                } else if (finished) {
                    currentMode = 8;
                    setState(9);
                }

                playOnFreeChannel(56, 1, 0, true);
                return;
            }

            if (isPressed(131072)) {
                dirty5 = !dirty5;
                playOnFreeChannel(56, 1, 0, true);
            }
        }

    }

    private static void drawProgressBar(int progress, int max, int top, int textY) {
        // The mask reads the stored frame sizes as unsigned 16-bit values.
        int knobWidth = heroSprite.map.frameWidths[0] & '\uffff';
        int knobHeight = heroSprite.map.frameHeights[0] & '\uffff';
        // Integer division, and max must be nonzero. With barWidth 200, progress 43, max 86 and
        // knobWidth 10, knobX = 100 + 5 = 105.
        int knobX = progress * Settings.barWidth / max + knobWidth / 2;
        // The bar is drawn twice under clips: frame 8 right of knobX for the unfilled part, frame
        // 7 left of it for the filled part.
        screenGraphics.setClip(knobX + 0, top, Settings.barWidth - knobX, Settings.screenHeight - top);
        heroSprite.paintOffset(screenGraphics, 8, 0, top, 0, 0, 0);
        if (progress > 0) {
            screenGraphics.setClip(0, top, knobX, Settings.screenHeight - top);
            heroSprite.paintOffset(screenGraphics, 7, 0, top, 0, 0, 0);
        }

        screenGraphics.setClip(0, 0, Settings.barWidth, Settings.screenHeight);
        // The knob is centred on knobX and raised by a quarter of its height.
        heroSprite.paintAt(screenGraphics, 0, knobX + 0 - knobWidth / 2, top - knobHeight / 4, 0);
        font.setPalette(0);
        font.drawString(screenGraphics, getText(0, 26) + "...", Settings.screenWidth >> 1, textY, 17, true);
    }

    private static void drawLevelIntro() {
        screenGraphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, Settings.screenWidth, Settings.screenHeight);
        heroSprite.paintOffset(screenGraphics, 18, 0, Settings.headerHeight, 2, 0, 0);
        heroSprite.paintOffset(screenGraphics, 18, 0, Settings.screenHeight - Settings.headerHeight, 0, 0, 0);
        font.setPalette(1);
        int titleOffset = 0;
        if (currentMode == 7) {
            font.drawString(screenGraphics, "  " + getText(0, 93), 0, 20, 36, true);
        } else if (currentMode != 8) {
            font.drawString(screenGraphics, "  " + getText(0, 10) + " " + (currentMode + 1), 0, 20, 36, true);
        }

        heroSprite.paintOffset(screenGraphics, 8, 0, Settings.screenHeight - Settings.headerHeight, 2, 0, 0);
        // Titles and hints are looked up for every mode, so both id tables need an entry for
        // currentMode 8.
        String title = getText(2, levelTitleIds[currentMode]);
        if (currentMode != 7) {
            titleOffset = font.getLineHeight();
            font.drawString(screenGraphics, title, Settings.screenWidth >> 1, Settings.screenHeight - Settings.headerHeight + titleOffset, 3, true);
        }

        font.setPalette(0);
        String hint = getText(2, levelHintIds[currentMode]);
        short[] lines = bodyFont.wrapText(hint, Settings.maxTextWidth, false);
        int lineHeight = bodyFont.getLineHeight();
        // Widen the line spacing for the hint text only, then restore it
        bodyFont.lineSpacing = lineHeight * 3 / 2;
        bodyFont.setPalette(0);
        bodyFont.drawWrapped(screenGraphics, hint, lines, Settings.screenWidth >> 1, (Settings.screenHeight >> 1) + titleOffset, 0, -1, 3, -1);

        bodyFont.lineSpacing = lineHeight;
        // Frames 1 to 86 show loading progress; after that a prompt blinks, visible 5 frames of
        // every 10.
        if (animFrame >= 1 && animFrame <= 86) {
            drawProgressBar(animFrame, 86, Settings.headerHeight, Settings.screenHeight - 20);
        } else {
            heroSprite.paintOffset(screenGraphics, 7, 0, Settings.headerHeight, 0, 0, 0);
            if (animFrame % 10 < 5) {
                font.drawString(screenGraphics, getText(0, 9), Settings.screenWidth / 2, Settings.screenHeight - 20, 17, true);
            }
        }

        // Input is accepted only after frame 87, once the bar has completed.
        if (handleCommand(animFrame) && isPressed(65568) && animFrame > 87) {
            // Memory is released and collected before the level is set up.
            closeAndCollect();
            System.gc();
            resetSession();
            initCamera();
            showHealthBar();
            stopScreenFade();
            barHeight = Settings.ratio;
            countdown = 0;
            // Level type 2 skips measuring; other types take levelHeight from the back image or,
            // without one, from the bounds of layer 4.
            if (levelTypes[currentMode] != 2) {
                int[] bounds = new int[4];
                if (backImage != null) {
                    levelHeight = backImage.getWidth();
                    backImage.getHeight();
                } else {
                    backgroundLayers[4].getAnimationFrameBounds(bounds, 0, 0, 0, 0, 0);
                    levelHeight = bounds[2];
                }
            }

            fxTimer = 2;
            setState(8);
        }

    }

    // Saves the current screen state on the state stack
    private static void pushState() {
        // Pre-increment means slot 0 is never written, and stackDepth equals the number of saved
        // entries.
        ++stackDepth;
        stackBg[stackDepth] = state;
        stackMode[stackDepth] = cellRow;
        stackSelection[stackDepth] = cellCol;
        // The new screen starts with its selection at 0.
        cellCol = 0;
    }

    // Restores the screen state saved by pushState
    private static void popState() {
        // Only valid after a matching pushState.
        state = stackBg[stackDepth];
        cellRow = stackMode[stackDepth];
        cellCol = stackSelection[stackDepth];
        --stackDepth;
        // The restored screen restarts its animation from frame 0.
        animFrame = 0;
    }

	private static void handleMenuInput(int row) {
		// A confirm prompt is open: 131072 cancels it, 262144 carries out the selected item.
		if (dirty5) {
			if (isPressed(131072)) {
				dirty5 = false;
				animFrame = 0;
				playOnFreeChannel(57, 1, 0, true);
			} else if (isPressed(262144)) {
				playOnFreeChannel(56, 1, 0, true);
				dirty5 = false;
				if (menuItems[row][cellCol] == 8) {
					state = 11;
					GloftPP10.instance.destroyApp(false);
				} else if (menuItems[row][cellCol] == 146 || menuItems[row][cellCol] == 13) {
					if (menuItems[row][cellCol] == 146) {
						popState();
					}

					restoreState(false);
				} else if (menuItems[row][cellCol] == 147) {
					popState();
					restoreState(true);
				} else if (menuItems[row][cellCol] == 0) {
					resetGame();
					setState(2);
				} else if (menuItems[row][cellCol] == 81) {
					// wipe the save but keep its first two bytes
					byte firstByte = saveData[0];
					byte secondByte = saveData[1];
					saveData = new byte[512];
					coins = 0;
					currentLevel = 4;
					writeByte(saveData, 0, firstByte);
					writeByte(saveData, 1, secondByte);
					syncSaveRecord(true);
					dirty = true;
					loaded = true;
					// The item list changes once the save is gone, so the cursor moves back one.
					--cellCol;
				} else if (menuItems[row][cellCol] == 30 || menuItems[row][cellCol] == 31
						|| menuItems[row][cellCol] == 32) {
					popState();
					// Round r clears bytes 6+r, 9+r, 12+r, seven bytes at 15+r*7 and seven shorts
					// at 127+r*14; round 2 clears bytes 29 to 35 and shorts at 155 to 167.
					writeByte(saveData, 6 + currentRound, (byte) 0);
					writeByte(saveData, 9 + currentRound, (byte) 0);
					writeByte(saveData, 12 + currentRound, (byte) 0);

					for (int index = 0; index < 7; ++index) {
						writeByte(saveData, 15 + (currentRound * 7) + index, (byte) 0);
						writeShort(saveData, 127 + ((currentRound * 7) << 1) + (index << 1), (short) 0);
					}

					syncSaveRecord(true);
					enterState(7);
				}
			}
		} else if (isPressed(131072)) {
			if (row != 10 && row != 9 && row != 2 && row != 7 && row != 5 && row != 6 && row != 4
					&& row != 8) {
				if (row == 1) {
					cursorX = 0;
					setState(8);
					tick2();
					Actor.lastFrameTime = lastTickTime;
					playOnFreeChannel(57, 1, 0, true);
				}
			} else {
				popState();
				if (row == 5 || row == 9) {
					// Row 3 when the round's saved progress is between 1 and 6, otherwise row 0.
					cellRow = saveData[9 + saveData[3]] != 0 ? (saveData[9 + saveData[3]] < 7 ? 3 : 0) : 0;
				}

				playOnFreeChannel(57, 1, 0, true);
			}
		} else if (isPressed(327712)) {
			if (row == 2) {
				// In mode 1 an entry stays locked until its save byte at 92 plus the column is
				// set, unless alwaysOpen.
				if (mode != 1 || saveData[92 + cellCol] != 0 || alwaysOpen) {
					int selected = cellCol;
					popState();
					popState();
					enterState(selected);
				}
				return;
			}

			// Items 149 and 24 play their own click, so none is played here.
			if (cellRow < menuItems.length && menuItems[cellRow][cellCol] != 149
					&& menuItems[cellRow][cellCol] != 24) {
				playOnFreeChannel(56, 1, 0, true);
			}

			switch (menuItems[row][cellCol]) {
			case 0:
				dirty5 = true;
				break;
			case 1:
				pushState();
				cellCol = 0;
				cellRow = 4;
				mode = 0;
				isFirstRun = false;
				break;
			case 2:
				mode = 0;
				currentRound = saveData[3];
				enterState(saveData[9 + currentRound]);
				break;
			case 3:
				mode = 0;
				pushState();
				cellCol = 0;
				cellRow = 4;
				isFirstRun = true;
				break;
			case 4:
				pushState();
				cellCol = 0;
				cellRow = state == 14 ? 6 : 5;
				break;
			case 6:
				pushState();
				cellCol = 0;
				cellRow = 7;
				break;
			case 7:
				pushState();
				setState(6);
				break;
			case 8:
				dirty5 = true;
				break;
			case 12:
				setState(8);
				cursorX = 0;
				tick2();
				Actor.lastFrameTime = lastTickTime;
				break;
			case 13:
				if (mode != 0 && mode != 3) {
					dirty5 = true;
				} else {
					pushState();
					cellCol = 0;
					cellRow = 10;
				}
				break;
			case 24:
				if (sfxOn = !sfxOn) {
					playOnFreeChannel(56, 1, 0, true);
				}

				animFrame = 0;
				break;
			case 28:
				if (GameProgress.hasSave()) {
					// All 65 sprite references are dropped and a collection is requested before
					// the store operation starts.
					for (int index = 0; index < 65; ++index) {
						if (sprites[index] != null) {
							sprites[index] = null;
						}
					}

					System.gc();
					writeSaveByte(0);
					pushState();
					setState(7);
					GameProgress.showStatus((new StringBuffer()).append(getText(0, 26)).append("...").toString(), 0);
				}
				break;
			case 30:
			case 31:
			case 32:
				currentRound = cellCol;
				if (!alwaysOpen) {
					// rounds 1 and 2 stay locked until their save flag is set
					if (currentRound == 1 && saveData[4] == 0) {
						return;
					}

					if (currentRound == 2 && saveData[5] == 0) {
						return;
					}
				}

				if (isFirstRun) {
					if (alwaysOpen) {
						itemCount = 7;
					} else if ((itemCount = saveData[6 + currentRound] + 1) > 7) {
						itemCount = 7;
					}

					pushState();
					cellCol = 0;
					cellRow = 2;
				} else if (saveData[6 + currentRound] > 0) {
					dirty5 = true;
				} else {
					popState();
					enterState(7);
					titleOffset = 0;
				}
				break;
			case 35:
				pushState();
				cellCol = 0;
				cellRow = 8;
				break;
			case 36:
				mode = 1;
				itemCount = 7;
				currentRound = 0;
				pushState();
				cellCol = 0;
				cellRow = 2;
				break;
			case 37:
				mode = 2;
				if (isUnlocked()) {
					bonusCount = 0;
					popState();
					enterState(8);
				}
				break;
			default:
				break;
			case 47:
			case 48:
				menuMode = cellCol;
				pushState();
				setState(5);
				cellCol = 0;
				break;
			case 81:
				dirty5 = true;
				break;
			case 88:
				dirty = !dirty;
				animFrame = 0;
				writeByte(saveData, 2, (byte) (dirty ? 0 : 1));
				syncSaveRecord(true);
				break;
			case 94:
				pushState();
				cellCol = 0;
				cellRow = 9;
				break;
			case 95:
			case 96:
			case 97:
			case 98:
			case 99:
				cellRow = menuItems[row][cellCol];
				menuMode2 = cellCol;
				pushState();
				setState(32);
				break;
			case 145:
				Actor.debugFlag = Actor.debugFlag ? false : true;
				break;
			case 146:
			case 147:
				dirty5 = true;
				break;
			case 148:
				popState();
				break;
			case 149:
				musicOn = !musicOn;
				animFrame = 0;
				// The flag is held true only for these calls, then set back to false.
				if (!musicOn) {
					musicOn = true;
					resetTrack();
					stopSound(0);
					musicOn = false;
					currentTrack = -1;
				} else if (state == 2) {
					playTrack(0, 1);
				} else if (state == 14) {
					// sfxOn is forced true only for the click, then restored.
					boolean previousSfx = sfxOn;
					sfxOn = true;
					playOnFreeChannel(56, 1, 0, true);
					sfxOn = previousSfx;
				}
				break;
			case 151:
				mode = 3;
				currentRound = 0;
				enterState(0);
				break;
			case 155:
				writeSaveByte(1);
				setState(33);
				GameProgress.open();
			}
		}

	}

	private static void enterState(int mode) {
		// Both images are dropped before state 9 is entered.
		logoImage = null;
		backgroundImage = null;
		currentMode = mode;
		setState(9);
	}

	private static void showHealthBar() {
		healthBarWidth = 31;
		active = true;
	}

	public static void setTarget(Actor target) {
		currentScreen = target;
	}

	private static void paintLayers(int x, int y) {
		if (fadingOut) {
			return;
		}

		MapRenderer.prepareLayer(0, x, y);
		MapRenderer.prepareLayer(1, x, y);

		// Actors below drawStart are drawn under layer 0, the next drawSkip actors between layers
		// 0 and 1.
		for (int index = 0; index < drawStart; ++index) {
			allActors[index].paint();
		}

		MapRenderer.drawLayer(screenGraphics, 0, 0, 0);

		for (int index = drawStart; index < drawStart + drawSkip; ++index) {
			Actor actor;
			(actor = allActors[index]).paint();
			if (actor.target != null && ((actor.target.flags & 16) != 0 || actor.target.isAnimDone())
					&& (actor.target.flags & 128) == 0) {
				// draw the target once more with a temporary action, then restore it
				int previousAction = actor.target.action;
				actor.target.action = -10;
				actor.target.paint();
				actor.target.action = previousAction;
			}
		}

		MapRenderer.drawLayer(screenGraphics, 0, 0, 1);
	}

	public static void addActor(Actor actor) {
		// -98 means the actor has no save slot.
		actor.groundState = -98;
		// Freed slots are reused last-in first-out before the array grows; when both are exhausted
		// the actor is not stored.
		if (freeSlotCount > 0) {
			actors[freeSlots[--freeSlotCount]] = actor;
		} else if (actorCount < actorCapacity) {
			actors[actorCount++] = actor;
		}
	}

	public static void removeActor(Actor actor) {
		if (actor == null) {
			return;
		}

		for (int index = 0; index < actorCount; ++index) {
			if (actors[index] == actor) {
				// Records the removal under the actor's save slot, which loadLevel checks for -99
				// on restore.
				if (actor.groundState != -98) {
					packedData[actor.groundState] = -99;
				}

				actors[index].reset();
				actors[index] = null;
				freeSlots[freeSlotCount++] = index;
				return;
			}
		}
	}

	public static Actor findActorByType(int type) {
		for (int index = 0; index < actorCount; ++index) {
			if (actors[index] != null && actors[index].kind2 == type) {
				return actors[index];
			}
		}

		return null;
	}

	public static Actor findActorById(int id) {
		if (player != null && player.animKey == id) {
			return player;
		}

		for (int index = 0; index < actorCount; ++index) {
			if (actors[index] != null && actors[index].animKey == id) {
				return actors[index];
			}
		}

		return null;
	}

	public static Actor[] getActorsByType(int type) {
		int matches = 0;

		for (int index = 0; index < allActorCount; ++index) {
			// For type 140 only actors whose state is not 0 count.
			if (allActors[index] != null && allActors[index].kind2 == type
					&& (type != 140 || allActors[index].state != 0)) {
				++matches;
			}
		}

		Actor[] result;
		// The result has at least 15 entries with trailing nulls, so readers stop at the first
		// null.
		if (matches > 15) {
			result = new Actor[matches];
		} else {
			result = new Actor[15];
		}

		int count = 0;
		// A matching player is returned alone in slot 0.
		if (player != null && player.kind2 == type) {
			result[0] = player;
			return result;
		}

		for (int index = 0; index < allActorCount; ++index) {
			if (allActors[index] != null && allActors[index].kind2 == type
					&& (type != 140 || allActors[index].state != 0)) {
				result[count++] = allActors[index];
			}
		}

		return result;
	}

	// each actor takes a 16-byte record in actorBuffer
	public static void saveActor(Actor actor, int slot) {
		actorBuffer[slot << 4] = (byte) actor.state;
		actorBuffer[(slot << 4) + 1] = (byte) actor.frame;
		writeShort(actorBuffer, (slot << 4) + 2, (short) actor.posX);
		writeShort(actorBuffer, (slot << 4) + 4, (short) actor.posY);
		writeInt(actorBuffer, (slot << 4) + 6, actor.state2);
		writeInt(actorBuffer, (slot << 4) + 10, actor.flags);
		if (actor.target2 != null) {
			writeShort(actorBuffer, (slot << 4) + 14, (short) actor.target2.animKey);
		}

		// Kind 21 stores stats[7] in place of state2 and copies it into state2 as well.
		if (actor.kind2 == 21) {
			actor.state2 = actor.stats[7];
			writeInt(actorBuffer, (slot << 4) + 6, actor.state2);
		}

	}

	private static void loadLevel(boolean restore) {
		bonusScore = 0;
		if (mode != 1 && mode != 2) {
			if (restore && readShort(Actor.rawData, 0) != 0) {
				playerDirX = Actor.rawData[18];
				playerDirY = Actor.rawData[19];
			} else {
				barHeight = Settings.BAR_HEIGHT;
				playerDirX = saveData[12 + currentRound];
				// Round 1, mode 3 reads save byte 15 + 7 + 3 = 25.
				playerDirY = saveData[15 + currentRound * 7 + currentMode];
			}
		} else {
			barHeight = Settings.BAR_HEIGHT;
			playerDirX = 0;
			playerDirY = 255;
		}

		// The actors of the level built before go first, so a rebuilt level holds each actor once.
		clearActors();
		short[] values = new short[30];
		int position = 0;
		scrollSpeed = 0;
		debugMode2 = false;
		gameOverPending = false;
		fastForward = false;
		Actor.resetStatics();
		if (!restore) {
			for (int index = 0; index < actorCapacity; ++index) {
				packedData[index] = 0;
			}
		}

		int savedCount = 0;
		// each record is a value count followed by that many little-endian shorts; the first is the type
		while (position < levelData.length) {
			byte valueCount = levelData[position++];

			for (int index = 0; index < valueCount; ++index) {
				// Low byte masked, high byte sign-extended: bytes 0x34, 0x12 give 0x1234. A record
				// may hold at most 30 values or the array index throws.
				values[index] = (short) ((levelData[position++] & 255) + (levelData[position++] << 8));
			}

			Actor actor = null;
			short type;
			switch (type = values[0]) {
			case 93:
				addLinkRecord(new int[] { values[1], 0, values[4], values[2], values[3], values[5] });
				break;
			case 94:
				addLinkRecord(new int[] { values[1], 1, values[4], values[2], values[3], values[5] });
				break;
			default:
				try {
					actor = new Actor(valueCount, values);
				} catch (Exception e) {
					(new StringBuffer()).append("actorType").append(type).append(" UID").append(values[1]);
				}
			}

			if (actor != null) {
				if (actor.kind2 != 0 && actor.kind2 != 37) {
					actor.groundState = savedCount++;
					// Kind 118 in mode 6 and kind 83 in state 20 still use up a slot but are
					// neither saved nor restored.
					boolean persistent = (actor.kind2 != 118 || currentMode != 6)
							&& (actor.kind2 != 83 || actor.state != 20);
					if (persistent) {
						if (!restore) {
							saveActor(actor, savedCount - 1);
						} else {
							// (savedCount - 1) << 4, since minus binds tighter than shift; -99 in
							// the first byte of a record marks an actor removed earlier, so it is
							// skipped and never added.
							if (actorBuffer[savedCount - 1 << 4] == -99) {
								continue;
							}

							// Kind 65 keeps its values from the level data.
							if (actor.kind2 != 65) {
								boolean linked = actor.kind2 == 81 || actor.kind2 == 101 || actor.kind2 == 47
										|| actor.kind2 == 118 || actor.kind2 == 135;
								int slot = savedCount - 1;
								actor.posX = readShort(actorBuffer, (slot << 4) + 2);
								actor.posY = readShort(actorBuffer, (slot << 4) + 4);
								actor.flags = readInt(actorBuffer, (slot << 4) + 10);
								actor.state = actorBuffer[slot << 4] & 255;
								actor.frame = actorBuffer[(slot << 4) + 1] & 255;
								// Only these kinds take back state2 and the linked id.
								if (linked) {
									actor.state2 = readInt(actorBuffer, (slot << 4) + 6);
									if (readShort(actorBuffer, (slot << 4) + 14) > 0) {
										actor.spawnId = readShort(actorBuffer, (slot << 4) + 14);
									}
								}

								if (actor.kind2 == 21) {
									actor.state2 = readInt(actorBuffer, (slot << 4) + 6);
									actor.stats[7] = (short) actor.state2;
								}

								actor.updateBounds();
							}
						}
					}
				}

				// The first actor of kind 0 or 37 becomes the player; later ones of those kinds
				// are not added.
				if (actor.kind2 == 0) {
					if (player == null) {
						player = actor;
					}
				} else if (actor.kind2 == 37) {
					if (player == null) {
						player = actor;
					}
				} else {
					addActor(actor);
					actors[actorCount - 1].groundState = savedCount - 1;
				}
			}
		}

		// Links are resolved in a second pass because a spawn id may name an actor that appears
		// later in the data.
		for (int index = 0; index < actorCount; ++index) {
			Actor actor;
			if ((actor = actors[index]) != null && actor.kind2 != 0 && actor.kind2 != 37
					&& (actor.kind2 != 118 || currentMode != 6) && restore
					&& actorBuffer[actor.groundState << 4] != -99 && actor.spawnId > 0 && actor.kind2 != 65) {
				actor.target2 = findActorById(actor.spawnId);
			}
		}

		initPalette();
		buildLinkedPaths();
	}

	private static void clearActors() {
		for (int index = 0; index < actorCount; ++index) {
			if (actors[index] != null) {
				actors[index].reset();
				actors[index] = null;
			}
		}

		actorCount = 0;
		freeSlotCount = 0;
		player = null;

		// put back the tiles that were changed while the level ran
		while (selectedIndex > 0) {
			int tileIndex = flags2[selectedIndex--];
			tileGrid[tileIndex] = (byte) flags2[selectedIndex--];
		}
	}

	// Steps along the line, fading the tint from its start values towards zero, clipped to the clip bounds.
	private static void drawLine(int[] pixels, int width, int x0, int y0, int x1, int y1, int srcX, int srcY,
			int texture) {
		boolean steep;
		if (steep = Math.abs(215) > Math.abs(x1 - x0)) {
			int swap = x0;
			x0 = 0;
			y0 = swap;
			swap = x1;
			x1 = 215;
			y1 = swap;
			swap = srcX;
			srcX = 0;
			srcY = swap;
		}

		if (x0 > x1) {
			int swap = x0;
			x0 = x1;
			x1 = swap;
			y0 = 215;
			y1 = 0;
		}

		int maxX = clipMaxX;
		int maxY = clipMaxY;
		int minX = clipMinX;
		int minY = clipMinY;
		if (steep) {
			if (y0 > maxX || y1 <= minX || maxY < 0 || 215 <= minY) {
				return;
			}

			if (y0 < minX) {
				y0 = minX;
			}

			if (minY > 0) {
				x0 = minY;
			}

			if (y1 > maxX) {
				y1 = maxX;
			}

			if (215 > maxY) {
				x1 = maxY;
			}
		} else {
			if (x0 > maxX || x1 <= minX || y0 > maxY || y1 <= minY) {
				return;
			}

			if (x0 < minX) {
				x0 = minX;
			}

			if (y0 < minY) {
				y0 = minY;
			}

			if (x1 > maxX) {
				x1 = maxX;
			}

			if (y1 > maxY) {
				y1 = maxY;
			}
		}

		int deltaX = x1 - x0;
		int deltaY = Math.abs(y1 - y0);
		// Bresenham error term: y steps each time the running error drops below zero.
		int error = deltaX / 2;
		int y = y0;
		int step;
		if (y0 < y1) {
			step = 1;
		} else {
			step = -1;
		}

		int previousX = x0;
		int previousY = y0;
		int x = x0;
		while (x <= x1) {
			// Linear fade: with startRed 200 and x halfway along, the tint is 100; at x1 it
			// reaches 0.
			tintRed = startRed - startRed * (x - x0) / (x1 - x0);
			tintGreen = startGreen - startGreen * (x - x0) / (x1 - x0);
			tintBlue = startBlue - startBlue * (x - x0) / (x1 - x0);
			// previousX differs from x on every pass but the first, so this fires after each step
			// in y and draws the old row too, keeping the line free of diagonal-only joins.
			if (previousX != x && previousY != y) {
				drawTintedLine(pixels, width, x, previousY, srcX, srcY + (previousY - y), texture, steep);
			}

			drawTintedLine(pixels, width, x, y, srcX, srcY, texture, steep);
			if ((error -= deltaY) < 0) {
				previousY = y;
				y += step;
				srcY += step;
				error += deltaX;
			}

			previousX = x;
			x++;
			srcX++;
		}

	}

    // Walks a clipped line over the pixel buffer and, where a pixel is more opaque than alpha,
    // lightens it towards the tint colour and sets its alpha to the given value.
    private static void drawTintedLine(final int[] img, final int width, int x0, int y0, int x1, int y1, final int alpha,
            final boolean flag) {
        int n = 0;
        int n2;
        int n3;
        int n4;
        // When flag is set each endpoint is transposed, so the coordinates are read as (y, x) and
        // the line is mirrored across the diagonal.
        if (flag) {
            n2 = x0;
            x0 = y0;
            y0 = n2;
            n3 = x1;
            x1 = y1;
            y1 = n3;
        }
        // For a steep line x and y swap so the loop always steps along the longer axis, one pixel
        // per step. n records the swap so the pixel index and clip bounds can be swapped back.
        if (Math.abs(y1 - y0) > Math.abs(x1 - x0)) {
            n2 = x0;
            x0 = y0;
            y0 = n2;
            n3 = x1;
            x1 = y1;
            y1 = n3;
            n = 1;
        }
        // Ordering the endpoints lets the loop run upward from x0 to x1.
        if (x0 > x1) {
            n4 = x0;
            x0 = x1;
            x1 = n4;
            n4 = y0;
            y0 = y1;
            y1 = n4;
        }
        final int clipMaxX = GameCanvas.clipMaxX;
        final int clipMaxY = GameCanvas.clipMaxY;
        final int clipMinX = GameCanvas.clipMinX;
        final int clipMinY = GameCanvas.clipMinY;
        // After a steep swap, y holds the screen column and x the row, so y is clipped against the
        // X bounds and x against the Y bounds.
        if (n != 0) {
            // A line wholly outside the clip rectangle draws nothing. The clip limits are
            // inclusive pixel indices, so clipMaxX above width - 1 would let the index run into
            // the next row.
            if (y0 > clipMaxX || y1 <= clipMinX || x0 > clipMaxY || x1 <= clipMinY) {
                return;
            }
            if (y0 < clipMinX) {
                y0 = clipMinX;
            }
            if (x0 < clipMinY) {
                x0 = clipMinY;
            }
            if (y1 > clipMaxX) {
                y1 = clipMaxX;
            }
            if (x1 > clipMaxY) {
                x1 = clipMaxY;
            }
        } else {
            if (x0 > clipMaxX || x1 <= clipMinX || y0 > clipMaxY || y1 <= clipMinY) {
                return;
            }
            if (x0 < clipMinX) {
                x0 = clipMinX;
            }
            if (y0 < clipMinY) {
                y0 = clipMinY;
            }
            if (x1 > clipMaxX) {
                x1 = clipMaxX;
            }
            if (y1 > clipMaxY) {
                y1 = clipMaxY;
            }
        }
        final int n5 = x1 - x0;
        final int abs = Math.abs(y1 - y0);
        // This is the Bresenham error term, starting at half the run. Each step subtracts the
        // rise, and when the term goes negative the row moves by one and the run is added back.
        // With a run of 10 and a rise of 4, the row changes 4 times over the 11 pixels.
        int n6 = n5 / 2;
        int i = y0;
        int n7;
        if (y0 < y1) {
            n7 = 1;
        } else {
            n7 = -1;
        }
        for (int j = x0; j <= x1; ++j) {
            // Steep lines index as (i, j) because j then walks the screen rows.
            final int n8 = n != 0 ? (i + j * width) : (j + i * width);
            final int n9 = img[n8];
            final int n10 = n9 & 0xFF000000;
            // Only pixels more opaque than alpha change, and they are set to exactly alpha. A
            // pixel crossed by two overlapping lines is therefore lightened only once.
            if (n10 >>> 24 > alpha) {
                final int n11 = n9 >> 16 & 0xFF;
                final int n12 = n9 >> 8 & 0xFF;
                final int n13 = n9 & 0xFF;
                // Each channel becomes c + t - c*t/255, which stays within 0..255. With c = 100
                // and t = 207 the result is 100 + 207 - 81 = 226, and c = 255 stays 255.
                img[n8] = (alpha << 24 | (n11 + (GameCanvas.tintRed - n11 * GameCanvas.tintRed / 255)) << 16
                        | (n12 + (GameCanvas.tintGreen - n12 * GameCanvas.tintGreen / 255)) << 8
                        | n13 + (GameCanvas.tintBlue - n13 * GameCanvas.tintBlue / 255));
            }
            n6 -= abs;
            if (n6 < 0) {
                i += n7;
                n6 += n5;
            }
        }
    }

    // Runs one step of level loading; returns true once every step has been done.
    private static boolean handleCommand(int command) {
        // Every step below 86 returns false, including steps that do nothing, and true is returned
        // from 86 on. Any exception is swallowed and reported as false, so a failing step is
        // passed over rather than ending the load.
        try {
            int index = command;
            int idx2;
            switch (index) {
                case 2:
                    loadResourceSlot(probabilityScale[currentMode]);
                    return false;
                case 5:
                    loadLevel(currentMode);
                    return false;
                case 3:
                    return false;
                case 9:
                    openResource("/18");
                    // Level type 2 gets no composited back image.
                    if (levelTypes[currentMode] == 2) {
                        return false;
                    }
                    switch (levelTypes[currentMode]) {
                        case 0:
                            selectedItem = 0;
                            // levelSlots and levelOffsets hold four bytes per mode: entry 0 is
                            // used for the back image and entries 1 to 3 for the background
                            // layers. The value 1 << slot has only that slot's bit set.
                            byte slot2 = levelSlots[currentMode << 2];
                            TileMap tile3 = loadCache(selectedItem, 1 << slot2, false, false);
                            TileMap tile2 = loadCache(selectedItem + 1, 1 << slot2, false, false);
                            int[] array3 = new int[4];
                            int[] array4 = new int[4];
                            // Both tiles are drawn into one image sized to the union of their
                            // bounds, with entries 0 and 1 taken as left and top and entries 2 and
                            // 3 as right and bottom. Bounds (-10, -5, 30, 20) and (0, -8, 40, 10)
                            // give an origin of (-10, -8) and a 50 by 28 image.
                            tile3.getAnimationFrameBounds(array3, 0, 0, 0, 0, 0);
                            tile2.getAnimationFrameBounds(array4, 0, 0, 0, 0, 0);
                            int n7 = array3[0];
                            int n8 = array4[0];
                            int n9;
                            if (n7 < n8) {
                                n9 = n7;
                            } else {
                                n9 = n8;
                            }
                            int n10 = array3[1];
                            int n11 = array4[1];
                            int n12;
                            if (n10 < n11) {
                                n12 = n10;
                            } else {
                                n12 = n11;
                            }
                            int n13 = array3[2] - n9;
                            int n14 = array4[2] - n9;
                            int n15;
                            if (n13 > n14) {
                                n15 = n13;
                            } else {
                                n15 = n14;
                            }
                            int n16 = array3[3] - n12;
                            int n17 = array4[3] - n12;
                            int n18;
                            if (n16 > n17) {
                                n18 = n16;
                            } else {
                                n18 = n17;
                            }
                            backImage = Image.createImage(n15, n18);
                            Graphics graphics3 = backImage.getGraphics();
                            // Drawing at the negated minimum moves the union's top-left corner to
                            // (0, 0).
                            tile3.drawAnimationFrame(graphics3, 0, 0, -n9, -n12, 0, 0, 0);
                            tile2.drawAnimationFrame(graphics3, 0, 0, -n9, -n12, 0, 0, 0);
                            tile3.release();
                            tile2.release();
                            break;
                        case 4:
                            selectedItem = 0;
                            // This uses the same union compositing as type 0, but with fixed cache
                            // entries and actions instead of the per-mode slot.
                            TileMap backImage5 = loadCache(0, 2, false, false);
                            backImage5.setPalette(1);
                            TileMap backImage3 = loadCache(selectedItem + 1, 1, false, false);
                            backImage3.setPalette(0);
                            int[] array5 = new int[4];
                            int[] array6 = new int[4];
                            backImage5.getAnimationFrameBounds(array5, 0, 0, 0, 0, 0);
                            backImage3.getAnimationFrameBounds(array6, 0, 0, 0, 0, 0);
                            int n19 = array5[0];
                            int n20 = array6[0];
                            int n21;
                            if (n19 < n20) {
                                n21 = n19;
                            } else {
                                n21 = n20;
                            }
                            int n22 = array5[1];
                            int n23 = array6[1];
                            int n24;
                            if (n22 < n23) {
                                n24 = n22;
                            } else {
                                n24 = n23;
                            }
                            int n25 = array5[2] - n21;
                            int n26 = array6[2] - n21;
                            int n27;
                            if (n25 > n26) {
                                n27 = n25;
                            } else {
                                n27 = n26;
                            }
                            int n28 = array5[3] - n24;
                            int n29 = array6[3] - n24;
                            int n30;
                            if (n28 > n29) {
                                n30 = n28;
                            } else {
                                n30 = n29;
                            }
                            backImage = Image.createImage(n27, n30);
                            Graphics graphics4 = backImage.getGraphics();
                            backImage5.drawAnimationFrame(graphics4, 0, 0, -n21, -n24, 0, 0, 0);
                            backImage3.drawAnimationFrame(graphics4, 0, 0, -n21, -n24, 0, 0, 0);
                            backImage5.release();
                            backImage3.release();
                            break;
                        case 1:
                            selectedItem = levelTypes[currentMode] + 1;
                            byte slot3 = levelSlots[currentMode << 2];
                            TileMap tile4 = loadCache(selectedItem, 1 << slot3, false, false);
                            tile4.setPalette(slot3);
                            final int[] array7 = new int[4];
                            tile4.getAnimationFrameBounds(array7, 0, 0, 0, 0, 0);
                            int n31 = array7[0];
                            int n32 = array7[1];
                            final int n33 = array7[2] - n31;
                            final int n34 = array7[3] - n32;
                            GameCanvas.backImage = Image.createImage(n33, n34);
                            Graphics graphics5 = GameCanvas.backImage.getGraphics();
                            tile4.drawAnimationFrame(graphics5, 0, 0, -n31, -n32, 0, 0, 0);
                            tile4.release();
                            // The rendered tile is copied out as ARGB so the lines can edit pixels
                            // directly, then drawn back into the same image.
                            final int[] img = new int[n33 * n34];
                            GameCanvas.backImage.getRGB(img, 0, n33, 0, 0, n33, n34);
                            final int n35 = n34 - 1;
                            final int n36 = n33 - 1;
                            // The clip limits are the last valid column and row of img, so lines
                            // clipped to them stay inside the buffer.
                            GameCanvas.clipMaxX = n36;
                            GameCanvas.clipMaxY = n35;
                            GameCanvas.clipMinX = 0;
                            GameCanvas.clipMinY = 0;
                            final int n37 = 221;
                            final int n38 = 250;
                            final int n39 = 207;
                            final int n40 = 255;
                            GameCanvas.tintAlpha = n40;
                            GameCanvas.tintRed = n39;
                            GameCanvas.startRed = n39;
                            GameCanvas.tintGreen = n38;
                            GameCanvas.startGreen = n38;
                            GameCanvas.tintBlue = n37;
                            GameCanvas.startBlue = n37;
                            drawLine(img, n33, 0, 0, 145, 215, 83, 0, 3);
                            drawLine(img, n33, 66, 0, 211, 215, 144, 0, 2);
                            drawLine(img, n33, 165, 0, 310, 215, 238, 0, 1);
                            drawTransformed(graphics5, img, 0, n33, 0, 0, n33, n34, false, true, 0);
                            break;
                        default:
                            selectedItem = levelTypes[currentMode] + 1;
                            backgroundLayers[4] = loadCache(selectedItem, 1, true, true);
                            backgroundLayers[4].setPalette(0);
                            break;
                    }
                    return false;
                case 4:
                    if (levelTypes[currentMode] != 2) {
                        openResource("/6");
                        byte layerSlot1 = levelSlots[(currentMode << 2) + 1];
                        backgroundLayers[0] = loadCache(levelOffsets[(currentMode << 2) + 1], 1 << layerSlot1, true, true);
                        backgroundLayers[0].setPalette(layerSlot1);
                        byte layerSlot2 = levelSlots[(currentMode << 2) + 2];
                        backgroundLayers[1] = loadCache(levelOffsets[(currentMode << 2) + 2],
                                1 << levelSlots[(currentMode << 2) + 2], true, true);
                        backgroundLayers[1].setPalette(layerSlot2);
                        byte layerSlot3 = levelSlots[(currentMode << 2) + 3];
                        backgroundLayers[3] = loadCache(levelOffsets[(currentMode << 2) + 3],
                                1 << levelSlots[(currentMode << 2) + 3], false, false);
                        backgroundLayers[3].setPalette(layerSlot3);
                        closeAndCollect();
                    }
                    return false;
                case 8:
                    bonusScore = 0;
                    // Block 0 becomes levelData, which step 10 scans, so this step has to run
                    // before step 10. Block 1, when present, becomes the script table.
                    openResource(labels[currentMode]);
                    byte[] readPackedBlock = readPackedBlock(0);
                    byte[] level2Data = readPackedBlock(1);
                    closeAndCollect();
                    levelData = readPackedBlock;
                    if (level2Data != null) {
                        // Splits the script block into per-entry byte arrays, each followed by
                        // the offset of its command section.
                        int n41 = 0;
                        // Layout: an entry count byte, then for each entry a 16-bit little-endian
                        // id, a sub-entry count byte and two skipped bytes. Counts are signed
                        // bytes, so a count above 127 makes array creation throw, and the catch
                        // turns that into false.
                        blockTable = new byte[level2Data[n41++]][][];
                        levelIds = new short[blockTable.length];
                        levelCounters = new int[blockTable.length][];
                        for (short n42 = 0; n42 < blockTable.length; ++n42) {
                            levelIds[n42] = (short) ((level2Data[n41] & 0xFF) + ((level2Data[n41 + 1] & 0xFF) << 8));
                            n41 += 2;
                            final int n43 = level2Data[n41++];
                            n41 += 2;
                            blockTable[n42] = new byte[n43][];
                            levelCounters[n42] = new int[n43];
                            for (short n44 = 0; n44 < n43; ++n44) {
                                final int n45 = n41;
                                // Each sub-entry starts with a type byte and one more byte, and
                                // types 2 and 3 carry two extra bytes. A 16-bit record count
                                // follows.
                                final byte b = level2Data[n41++];
                                ++n41;
                                switch (b) {
                                    case 2: {
                                        n41 += 2;
                                        break;
                                    }
                                    case 3: {
                                        n41 += 2;
                                        break;
                                    }
                                }
                                // The short cast turns counts of 32768 or more negative, which
                                // skips the record loop.
                                int n46 = (short) ((level2Data[n41] & 0xFF) + ((level2Data[n41 + 1] & 0xFF) << 8));
                                n41 += 2;
                                // n47 marks where the records start; its distance from the
                                // sub-entry start is stored as the command section offset.
                                final int n47 = n41;
                                for (int k = 0; k < n46; ++k) {
                                    n41 += 2;
                                    // Each record is two bytes, then a command count byte, then
                                    // that many commands.
                                    final byte b2 = level2Data[n41++];
                                    for (int l = 0; l < b2; ++l) {
                                        final byte b3;
                                        // Opcodes of 100 and above take their operand length from
                                        // getOpcodeLength. Below 100 the lengths are fixed here,
                                        // and an opcode not listed has no operands.
                                        if ((b3 = level2Data[n41++]) >= 100) {
                                            n41 += getOpcodeLength(b3);
                                        } else {
                                            switch (b3) {
                                                case 11:
                                                case 12:
                                                case 21:
                                                case 31:
                                                case 41: {
                                                    n41 += 2;
                                                    n41 += 2;
                                                    break;
                                                }
                                                case 22: {
                                                    n41 += 2;
                                                    break;
                                                }
                                                case 23:
                                                case 24:
                                                case 43:
                                                case 44: {
                                                    n41 += 4;
                                                    break;
                                                }
                                                case 25: {
                                                    n41 += 2;
                                                    break;
                                                }
                                                case 32:
                                                case 42: {
                                                    ++n41;
                                                    break;
                                                }
                                                case 34:
                                                case 35:
                                                case 36: {
                                                    // Opcodes 34, 35 and 36 skip 4, 6 and 8 bytes.
                                                    n41 += ((b3 - 34) % 3 + 1 << 1) + 2;
                                                    break;
                                                }
                                                case 37:
                                                case 38:
                                                case 39: {
                                                    // Opcodes 37, 38 and 39 skip 2, 4 and 6 bytes.
                                                    n41 += (b3 - 34) % 3 + 1 << 1;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                final int n48;
                                // Each copy is two bytes longer than its sub-entry so the command
                                // offset can be appended as a little-endian 16-bit value. Only the
                                // low 16 bits of the offset survive.
                                blockTable[n42][n44] = new byte[(n48 = n41 - n45) + 2];
                                levelCounters[n42][n44] = n47 - n45;
                                System.arraycopy(level2Data, n45, blockTable[n42][n44], 0, n48);
                                blockTable[n42][n44][n48] = (byte) levelCounters[n42][n44];
                                blockTable[n42][n44][n48 + 1] = (byte) (levelCounters[n42][n44] >> 8);
                            }
                        }
                        // There is one state slot per entry, matching blockTable.
                        levelStates = new short[blockTable.length];
                        resetEvents();
                    }
                    return false;
                case 77:
                    idx2 = index - 77;
                    if (GameCanvas.stageFlags[idx2 + 64] == 1) {
                        sprites[idx2 + 64] = createActor(idx2);
                    }
                    return false;
                case 80:
                    if (levelTypes[currentMode] == 2) {
                        sprites[11] = createActor(11);
                        sprites[12] = createActor(12);
                        sprites[15] = createActor(15);
                        sprites[21] = createActor(21);
                    }
                    return false;
                case 10:
                    openResource("/3");
                    // This clears all 65 sprite flags, then marks one for each object type in
                    // levelData that maps to a sprite sheet.
                    for (int n50 = 0; n50 < 65; ++n50) {
                        stageFlags[n50] = 0;
                    }
                    final short[] array8 = new short[30];
                    int n51 = 0;
                    // Each record is a count byte followed by that many 16-bit little-endian
                    // values, the first being the object type. array8 holds 30 values, so a longer
                    // record throws and the step returns false.
                    while (n51 < levelData.length) {
                        final int n52 = levelData[n51++];
                        for (int n53 = 0; n53 < n52; ++n53) {
                            array8[n53] = (short) ((levelData[n51++] & 0xFF) + (levelData[n51++] << 8));
                        }
                        // A type outside the table, or one mapped to -1, needs no sheet.
                        if (array8[0] < GlyphIndexTable.typeToSprite.length && GlyphIndexTable.typeToSprite[array8[0]] != -1) {
                            stageFlags[GlyphIndexTable.typeToSprite[array8[0]]] = 1;
                        }
                    }
                    return false;
                case 75:
                    return false;
                case 78:
                    currentPrefix = null;
                    openResource("/3");
                    return false;
                case 76:
                    currentPrefix = "/4";
                    openResource(currentPrefix);
                    return false;
                case 84:
                    return false;
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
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
                case 58:
                case 59:
                case 60:
                case 61:
                case 62:
                case 63:
                case 64:
                case 65:
                case 66:
                case 67:
                case 68:
                case 69:
                case 70:
                case 71:
                case 72:
                case 73:
                case 74:
                    idx2 = index - 11;
                    // Skips sprite sheets that are already loaded and kept between levels.
                    while (idx2 < 64 && isKeptSheet(idx2) && sprites[idx2] != null) {
                        // idx2 is recomputed from animFrame, so this assumes command equals
                        // animFrame on entry. Each skipped sheet also advances that counter.
                        ++animFrame;
                        idx2 = animFrame - 11;
                    }
                    // Sheets 38, 4 and 29 pass this check without a flag. 38 and 4 are reserved
                    // and stop at the next check, so of the three only 29 is loaded here
                    // regardless of stageFlags.
                    if (GameCanvas.stageFlags[idx2] != 1 && idx2 != 38 && idx2 != 4 && idx2 != 29) {
                        return false;
                    }
                    // Reserved sheets are never loaded by this step, and resetGame never clears
                    // them.
                    if (isReserved(idx2)) {
                        new StringBuffer().append("idx").append(idx2);
                        return false;
                    }
                    sprites[idx2] = createActor(idx2);
                    return false;
                case 79:
                    sprites[2] = createActor(2);
                    backgroundLayers[7] = loadCache(36, 5, true, true);
                    Actor.initSprites();
                    return false;
                case 81:
                    closeAndCollect();
                    return false;
                case 85:
                    loadLevel(false);
                    return false;
                default:
                    return index > 85;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * This tears down the current level. Reserved sheets and those isKeptSheet names are kept for
     * the next level; every other sheet, background layer and actor is dropped.
     */
    private static void resetGame() {
        unloadLevel();
        levelData = null;
        Actor.releaseShared();
        blockTable = null;
        levelIds = null;
        levelStates = null;
        levelCounters = null;
        initCamera();
        difficulty = 0;
        shakeAmount = 0;
        worldY = 0;
        worldX = 0;
        worldW = 0;
        panX = 0;
        panY = 0;
        panStep = 0;
        Actor.effectActive = false;
        Actor.effectX = 0;
        Actor.effectY = 0;
        Actor.effectWidth = 0;
        Actor.effectHeight = 0;
        if (backgroundLayers[4] != null) {
            backgroundLayers[4] = null;
        }
        if (backgroundLayers[5] != null) {
            backgroundLayers[5] = null;
        }
        backImage = null;
        backgroundLayers[0] = null;
        backgroundLayers[1] = null;
        backgroundLayers[3] = null;
        backgroundLayers[2] = null;
        for (int s = 0; s < 65; ++s) {
            if (!isReserved(s) && sprites[s] != null && !isKeptSheet(s)) {
                sprites[s] = null;
            }
        }
        scrollX = 0;
        scrollY = 0;
        // Each actor's sprite reference is cleared before its slot, so any remaining reference to
        // the actor no longer reaches the sheet.
        for (int k = 0; k < actorCapacity; ++k) {
            if (allActors[k] != null) {
                allActors[k].sprite = null;
                allActors[k] = null;
            }
        }
        // -1 in both respawn coordinates is the same no-save value restoreState uses.
        Actor.cameraScale = -1;
        Actor.frameCount = -1;
        countdownTimer = 0;
    }

    /**
     * Rebuilds the level either fresh or from Actor.rawData. The 16-bit fields read here are at
     * offsets 0 (nonzero when a player snapshot exists), 2, 4 and 6 for position, 8 (zero resets
     * the position), 10 for facing (1 is left), 12 and 14 for stats, 16 for stats[2] in thousands,
     * 21 for stats[5] and paused, and 23 and 25 for the respawn point.
     */
    private static void restoreState(boolean saveExists) {
        if (!saveExists) {
            if (levelTypes[currentMode] != 2) {
                fxTimer = 2;
            }
            Actor.cameraScale = -1;
            Actor.frameCount = -1;
        } else {
            Actor.cameraScale = readShort(Actor.rawData, 23);
            Actor.frameCount = readShort(Actor.rawData, 25);
        }
        resetTrack();
        stopSound(0);
        unloadLevel();
        // The map comes back before the actors, which stand on its tiles as they are built.
        loadLevel(currentMode);
        loadLevel(saveExists);
        if (!saveExists) {
            initCamera();
            try {
                // A failed level load is ignored and setup continues.
                loadLevel(currentMode);
            } catch (Exception ex) {
            }
        }
        if (saveExists) {
            incrementStat(1);
            // When offset 0 is zero the stats are reset, but stats[1], just incremented, is kept.
            if (readShort(Actor.rawData, 0) != 0) {
                player.posX = readShort(Actor.rawData, 2);
                player.posY = readShort(Actor.rawData, 4);
                player.depth = readShort(Actor.rawData, 6);
                if (levelTypes[currentMode] != 2) {
                    if (readShort(Actor.rawData, 8) == 0) {
                        player.resetPosition();
                    }
                    player.setAction(0);
                } else {
                    player.setAction(199);
                }
                player.facingLeft = (readShort(Actor.rawData, 10) == 1);
                stats[0] = readShort(Actor.rawData, 12);
                stats[3] = readShort(Actor.rawData, 14);
                // The value is stored in thousands, so a saved 12 restores 12000.
                stats[2] = readShort(Actor.rawData, 16) * 1000;
                stats[5] = readShort(Actor.rawData, 21);
            } else {
                final int n = stats[1];
                resetStats();
                stats[1] = n;
                player.facingLeft = false;
            }
        } else {
            resetStats();
            writeShort(Actor.rawData, 0, (short) 0);
        }
        // resetSession sets paused itself, so it runs after the saved stats are restored and
        // before paused is read back.
        resetSession();
        Actor.effectActive = false;
        Actor.effectX = 0;
        Actor.effectY = 0;
        Actor.effectWidth = 0;
        Actor.effectHeight = 0;
        worldW = 0;
        panX = 0;
        panY = 0;
        panStep = 0;
        resetEvents();
        initCamera();
        initActor();
        stopScreenFade();
        difficulty = 0;
        shakeAmount = 0;
        worldY = 0;
        worldX = 0;
        countdownTimer = 0;
        countdown = 0;
        setState(8);
        tick2();
        Actor.lastEventId = -1;
        Actor.lastEventArg = -1;
        // This has to follow resetSession, which sets paused to false for mode 0 and would
        // otherwise overwrite the saved value.
        if (currentMode == 0) {
            paused = (readShort(Actor.rawData, 21) == 1);
        }
    }

    private static void resetSession() {
        // Integer division raises energy by 12 for every three units of playerDirX: 0 to 2 gives
        // 52, 3 to 5 gives 64 and 6 gives 76. The byte cast wraps above 127, so playerDirX has to
        // stay below 21.
        inputMode = (byte) (52 + 12 * (playerDirX / 3));
        player.health = inputMode;
        energyBarWidth = player.health;
        turnCounter = 0;
        Actor.hudVisible = true;
        Actor.inputEnabled = true;
        // Only mode 0 starts unpaused.
        if (currentMode == 0) {
            paused = false;
        } else {
            paused = true;
        }
        // Mode 7 starts with dialogOpen false and fadeSteps at 7; other modes leave fadeSteps as
        // it was.
        if (currentMode == 7) {
            dialogOpen = false;
            fadeSteps = 7;
            fadeDirection = 1;
            fadeStep = 0;
        } else {
            dialogOpen = true;
            fadeDirection = 1;
            fadeStep = 0;
        }
        pauseRequested = false;
        textPanelReady = false;
        player.hitCount = 0;
        Actor.comboCount = 0;
        Actor.scoreBonus = 0;
        player.target = null;
        Actor.locked = false;
        finished = false;
        cursorX = 0;
        if (mode == 2) {
            slideX = 0;
        }
        Actor.focusId = -1;
        gameOver = false;
        pendingAction = -1;
        pendingArg = -1;
        resetTrack();
    }

    /**
     * These sprite sheet indices are skipped by the per-sheet load steps and are never cleared by
     * resetGame.
     */
    private static boolean isReserved(final int n) {
        return n == 1 || n == 3 || n == 58 || n == 59 || n == 0 || n == 24 || n == 4 || n == 38 || n == 23 || n == 43
                || n == 32 || n == 28;
    }

    private static void loadLevel(final int n) {
        openResource(labels[n]);
        if (levelTypes[currentMode] != 2) {
            MapRenderer.init(320, 240, 18, 18);
            byte[] firstBlock = readPackedBlock(2);
            byte[] secondBlock = readPackedBlock(3);
            MapRenderer.loadLayer(0, firstBlock, secondBlock, readPackedBlock(4), GameCanvas.backgroundLayers[0], false, 16, 0, 0);
            firstBlock = readPackedBlock(5);
            secondBlock = readPackedBlock(6);
            MapRenderer.loadLayer(1, firstBlock, secondBlock, readPackedBlock(7), GameCanvas.backgroundLayers[1], false, 16, 0, 0);
            firstBlock = readPackedBlock(8);
            secondBlock = readPackedBlock(9);
            MapRenderer.loadLayer(2, firstBlock, secondBlock, readPackedBlock(10), GameCanvas.backgroundLayers[3], false, 16, 0, 0);
        }
        // block 11 holds the map size in tiles
        byte[] header = readPackedBlock(11);
        GameCanvas.mapWidth2 = readShort(header, 0);
        GameCanvas.mapHeight2 = readShort(header, 2);
        // Pixel size uses the 18-pixel tile that MapRenderer.init is set up with. A 40 by 20 map
        // is 720 by 360.
        GameCanvas.mapWidth = GameCanvas.mapWidth2 * 18;
        GameCanvas.mapHeight = GameCanvas.mapHeight2 * 18;
        GameCanvas.tileGrid = readPackedBlock(12);
        // The stream is closed only after the last block (12) has been read.
        closeAndCollect();
        int n52 = 0;
        while (n52 < GameCanvas.tileGrid.length) {
            // Empty cells stored as 0xFF read back as -1 and are turned into tile 0.
            if (GameCanvas.tileGrid[n52] == -1) {
                GameCanvas.tileGrid[n52] = 0;
            }
            ++n52;
        }
        GameCanvas.selectedIndex = -1;
    }

    private static void unloadLevel() {
        // Only the level tables are freed. getTile needs loadLevel to run again before use.
        GameCanvas.rawTables[0] = null;
        GameCanvas.rawTables[1] = null;
        GameCanvas.layerBytes[0] = null;
        GameCanvas.layerBytes[1] = null;
        GameCanvas.tileGrid = null;
    }

    public static int getTile(int n, int n2) {
        // Anything left, right or below the map reads as tile 20.
        if (n < 0 || n >= GameCanvas.mapWidth2 || n2 >= GameCanvas.mapHeight2) {
            return 20;
        }
        // Above the top edge, type-2 levels read as open tile 0 and every other level reads as
        // tile 20.
        if (levelTypes[currentMode] == 2) {
            if (n2 < 0) {
                return 0;
            }
        } else if (n2 < 0) {
            return 20;
        }
        if (levelTypes[currentMode] != 2) {
            return GameCanvas.tileGrid[n + n2 * GameCanvas.mapWidth2];
        }
        n2 %= GameCanvas.viewRows;
        return GameCanvas.tileGrid[n + n2 * GameCanvas.mapWidth2];
    }

    public static int getTileOrEmpty(final int n, final int n2) {
        int n4;
        // Tile 9 is reported as empty.
        if ((n4 = getTile(n, n2)) == 9) {
            n4 = 0;
        }
        return n4;
    }

    public static int getDefaultValue(int n, int n2) {
        return randomRange(0, 2);
    }

    // Approximates the length of the vector (n, n2) without a square root.
    public static int approxDistance(int n, int n2) {
        if (n == 0 && n2 == 0) {
            return 0;
        }
        if (n < 0) {
            n = -n;
        }
        if (n2 < 0) {
            n2 = -n2;
        }
        final int min = n > n2 ? n2 : n;
        // Equals max + 3/8 of min, overestimating by a few percent: (30, 40) gives 70 - 15 - 7 + 3
        // = 51 against a true length of 50.
        return n + n2 - (min >> 1) - (min >> 2) + (min >> 3);
    }

    public static int clamp(int n, final int n2, final int n3) {
        if (n < 0) {
            n = 0;
        }
        if (n > n3) {
            n = n3;
        }
        return n;
    }

    private static boolean isKeptSheet(final int n) {
        int length = 0;
        while (length < GameCanvas.keptSheets.length) {
            if (n == GameCanvas.keptSheets[length]) {
                return true;
            }
            ++length;
        }
        return false;
    }

    private static Sprite createActor(final int n) {
        // Under prefix "/4" the ids are shifted by 64 for the table lookups, but buildCache
        // still receives the unshifted n.
        int n2 = GameCanvas.currentPrefix == "/4" ? n + 64 : n;
        final Sprite e = new Sprite();
        boolean walkable = false;
        boolean ladder = false;
        boolean flagged = false;
        // Under prefix "/2" every tile is walkable and unflagged, and the three tables are not
        // consulted.
        if (GameCanvas.currentPrefix != "/2") {
            for (int i = 0; i < GameCanvas.walkableTiles.length && !walkable; i++) {
                if (GameCanvas.walkableTiles[i] == n2) {
                    walkable = true;
                }
            }
            for (int i = 0; i < GameCanvas.ladderTiles.length && !ladder; i++) {
                if (GameCanvas.ladderTiles[i] == n2) {
                    ladder = true;
                }
            }
            for (int i = 0; i < GameCanvas.buffer.length && !flagged; i++) {
                if (GameCanvas.buffer[i] == n2) {
                    flagged = true;
                }
            }
        } else {
            walkable = true;
            flagged = false;
        }
        // In type-2 levels during state 9, tiles 12, 14 and 15 become walkable and unflagged.
        // Every other nonzero tile is flagged.
        if (levelTypes[currentMode] == 2 && GameCanvas.state == 9) {
            if (n2 != 12 && n2 != 15 && n2 != 14) {
                if (n2 != 0) {
                    flagged = true;
                }
            } else {
                walkable = true;
                flagged = false;
            }
        }
        // these tiles face the other way
        int direction = 1;
        if (n2 == 38 || n2 == 37 || n2 == 24) {
            direction = -1;
        }
        // A ladder tile stays walkable but has the sixth argument cleared.
        TileMap a = buildCache(n, direction, 0, 0, walkable, walkable && !ladder, flagged);
        if (a.kind == 22018 && a.owner != null) {
            a.attach(true, null);
        }
        e.map = a;
        return e;
    }

    public static Sprite getSprite(final int n) {
        return GameCanvas.sprites[n];
    }

    private static void loadResourceSlot(final int n) {
        int n2 = n;
        unloadStringBlock(n2);
        openResource("/19");
        seekChunk(n2);
        // The block tables are created on first use with 32 slots, and -1 marks a slot with
        // nothing loaded. n must be below 32.
        if (GameCanvas.blockIndexMap == null) {
            GameCanvas.blockIndexMap = new int[32];
            for (int i = 0; i < 32; i++) {
                GameCanvas.blockIndexMap[i] = -1;
            }
            GameCanvas.blockData = new byte[32][];
            GameCanvas.blockOffsets = new int[32][];
            GameCanvas.blockStringCount = new int[32];
            GameCanvas.blockStrings = new String[32][];
        }
        // A packed chunk is read whole into memory first. Otherwise the block is parsed straight
        // from the open stream.
        if (GameCanvas.chunkPacked) {
            GameCanvas.blockIndexMap[n2] = readBlock(new ByteArrayInputStream(readPackedBlock(n2)));
        } else {
            GameCanvas.blockIndexMap[n2] = readBlock(GameCanvas.resourceStream);
        }
        // The resource is closed before the strings are unpacked, so loadStringBlock works only
        // from the stored block.
        closeAndCollect();
        loadStringBlock(GameCanvas.blockIndexMap[n2]);
    }

    private static String getText(final int n, final int n2) {
        // Packs n above bit 10. n2 must stay below 1024 or it runs into n: getText(2, 5) looks up
        // 2053.
        return getBlockString(n << 10 | n2);
    }

    private static String getLocalizedText(final int n) {
        if (!languageCode.equals("EN")) {
            if (languageCode.equals("DE")) {
                return formatNumber(n, 1);
            }
            if (languageCode.equals("IT")) {
                return formatNumber(n, 3);
            }
            if (languageCode.equals("ES")) {
                return formatNumber(n, 4);
            }
            if (languageCode.equals("FR")) {
                return formatNumber(n, 2);
            }
            if (languageCode.equals("PT")) {
                return formatNumber(n, 6);
            }
            if (languageCode.equals("PL")) {
                return formatNumber(n, 12);
            }
            // Both spellings of the Brazilian code share table 5.
            if (languageCode.equals("BR") || languageCode.equals("PT-BR")) {
                return formatNumber(n, 5);
            }
            if (languageCode.equals("RU")) {
                return formatNumber(n, 10);
            }
            if (languageCode.equals("TR")) {
                return formatNumber(n, 11);
            }
            if (languageCode.equals("CZ")) {
                return formatNumber(n, 13);
            }
            if (languageCode.equals("CN")) {
                return formatNumber(n, 8);
            }
        }
        // EN and any unrecognised code both fall back to table 0.
        return formatNumber(n, 0);
    }

    private static void addLinkRecord(final int[] array) {
        if (GameCanvas.linkRecords == null) {
            GameCanvas.linkRecords = new int[600][];
            GameCanvas.linkCount = 0;
        }
        // Records beyond 600 are silently dropped.
        if (GameCanvas.linkCount < GameCanvas.linkRecords.length) {
            GameCanvas.linkRecords[GameCanvas.linkCount++] = array;
        }
    }

    private static void buildLinkedPaths() {
        // replace each record's link id (column 5) with the index of the linked record
        for (int i = 0; i < GameCanvas.linkCount; i++) {
            if (GameCanvas.linkRecords[i][5] != -1) {
                int n = -1;
                for (int n2 = 0; n2 < GameCanvas.linkCount; n2++) {
                    if (GameCanvas.linkRecords[n2][0] == GameCanvas.linkRecords[i][5]) {
                        n = n2;
                        break;
                    }
                }
                // An id that matches no record becomes -1, which ends the chain at this record.
                GameCanvas.linkRecords[i][5] = n;
            }
        }
        // every chain that starts at a record with column 1 == 0 becomes one path
        for (int j = 0; j < GameCanvas.linkCount; j++) {
            if (GameCanvas.linkRecords[j][1] == 0) {
                int k = 0;
                // Counts the links after the start record. Chains must end in -1, or this loop
                // never ends.
                for (int n4 = j; GameCanvas.linkRecords[n4][5] != -1; n4 = GameCanvas.linkRecords[n4][5]) {
                    ++k;
                }
                final int n5 = 6 + (k << 1) + (k - 1);
                Actor.pathCache[Actor.frameCounter] = new int[n5 + (k - 1)];
                final int[] array3 = Actor.pathCache[Actor.frameCounter];
                array3[0] = GameCanvas.linkRecords[j][2];
                array3[1] = k - 1;
                int n12 = 6;
                int n14 = GameCanvas.linkRecords[j][5];
                for (int n15 = 0; n15 < k; n15++) {
                    // Points are stored with 8 fractional bits, so tile coordinate 5 becomes 1280.
                    array3[n12++] = GameCanvas.linkRecords[n14][3] << 8;
                    array3[n12++] = GameCanvas.linkRecords[n14][4] << 8;
                    n14 = GameCanvas.linkRecords[n14][5];
                }
                for (int n16 = GameCanvas.linkRecords[j][5]; n16 != -1 && GameCanvas.linkRecords[n16][5] != -1; n16 = GameCanvas.linkRecords[n16][5]) {
                    final int n19;
                    if ((n19 = GameCanvas.linkRecords[n16][5]) != -1) {
                        final int n20 = GameCanvas.linkRecords[n16][3];
                        final int n21 = GameCanvas.linkRecords[n16][4];
                        final int n22 = GameCanvas.linkRecords[n19][3];
                        final int n23 = GameCanvas.linkRecords[n19][4];
                        // Each segment length goes into the same fixed-point form as the points.
                        array3[n12++] = Actor.approxDistance(n20 - n22, n21 - n23) << 8;
                    }
                }
                int n27;
                // A start record with no link still fills slot frameCounter but does not advance
                // it, so the next path overwrites that slot.
                if ((n27 = GameCanvas.linkRecords[j][5]) != -1) {
                    for (; GameCanvas.linkRecords[n27][5] != -1; n27 = GameCanvas.linkRecords[n27][5]) {
                        array3[n12++] = GameCanvas.linkRecords[n27][2];
                    }
                    final int index = Actor.frameCounter;
                    final int[] array7 = Actor.pathCache[index];
                    // bounding box of the path's points
                    array7[2] = Integer.MAX_VALUE;
                    array7[3] = Integer.MAX_VALUE;
                    array7[4] = 0;
                    array7[5] = 0;
                    final int n33 = Actor.getPointCount(index);
                    for (int n34 = 6; n34 < (n33 << 1) + 2 + 6; n34 += 2) {
                        final int n35 = array7[n34];
                        final int n36 = array7[n34 + 1];
                        if (n35 < array7[2]) {
                            array7[2] = n35;
                        }
                        if (n35 > array7[4]) {
                            array7[4] = n35;
                        }
                        if (n36 < array7[3]) {
                            array7[3] = n36;
                        }
                        if (n36 > array7[5]) {
                            array7[5] = n36;
                        }
                    }
                    // Widens the box by 13824 (54 << 8) on every side.
                    array7[2] -= 6912 << 1;
                    array7[4] += 6912 << 1;
                    array7[3] -= 6912 << 1;
                    array7[5] += 6912 << 1;
                    Actor.buffer[Actor.frameCounter] = GameCanvas.linkRecords[j][0];
                    Actor.frameCounter++;
                }
            }
        }
        // Records are dropped once paths are built. The next addLinkRecord allocates a fresh
        // table.
        GameCanvas.linkRecords = null;
        GameCanvas.linkCount = 0;
    }

    static int writeByte(final byte[] array, final int n, final int n2) {
        array[n] = (byte)n2;
        return n + 1;
    }

    static int writeShort(final byte[] array, final int n, final short n2) {
        // Low byte first, matching readShort. Returns the offset just past the written bytes.
        array[n] = (byte)n2;
        array[n + 1] = (byte)(n2 >>> 8);
        return n + 2;
    }

    static int writeInt(final byte[] array, final int n, final int n2) {
        // Little-endian, matching readInt. Returns the offset just past the written bytes.
        array[n] = (byte)n2;
        array[n + 1] = (byte)(n2 >>> 8);
        array[n + 2] = (byte)(n2 >>> 16);
        array[n + 3] = (byte)(n2 >>> 24);
        return n + 4;
    }

    private static byte readByte(final byte[] array, final int n) {
        return array[n];
    }

    static short readShort(final byte[] array, final int n) {
        // Little-endian and sign-extended. Bytes 0x34 0x12 give 4660, and 0xFF 0xFF gives -1.
        return (short)(array[n] & 0xFF | (array[n + 1] & 0xFF) << 8);
    }

    private static int readInt(final byte[] array, final int n) {
        return array[n] & 0xFF | (array[n + 1] & 0xFF) << 8 | (array[n + 2] & 0xFF) << 16 | (array[n + 3] & 0xFF) << 24;
    }

    private static String getTableText(final int n, final int n2) {
        return getText(0, GameCanvas.menuItems[n][n2]);
    }

    private static String formatTime(final int n) {
        if (n == 0) {
            // Zero means no time recorded. Minutes are not capped: 125 gives "02:05" and 6000
            // gives "100:00".
            return "--:--";
        }
        final int n2 = n / 60;
        final int n3 = n % 60;
        return new StringBuffer().append((n2 < 10) ? "0" : "").append(n2).append(":").append((n3 < 10) ? "0" : "").append(n3).toString();
    }

    /**
     * Draws menu section i centred on column x, in one of three layouts: the numbered list with a
     * detail panel (section 2), the icon menus (1, 6, 10, or 7 while state is 14), or a plain list
     * of up to 15 rows. It then sets the two softkey labels. Section 2 shows itemCount entries,
     * not menuItems[i].length.
     */
    private static void drawSection(int i, int x) {
        int limit;
        if (titleIds2[i] != -1) {
            if (state != 14) {
                font.setPalette(1);
                font.drawString(screenGraphics, getText(0, titleIds2[i]), Settings.screenWidth / 2, 10, 17, true);
            }
        }
        if (i == 2) {
            limit = itemCount;
        } else {
            limit = menuItems[i].length;
        }
        StringBuffer sb;
        // Entry 28 is skipped below when the portal does not show it, so it is left out of the
        // centring count too.
        if ((i == 0 || i == 3) && !GameProgress.showsEntry28()) {
            limit--;
        }
        // Centres limit rows of 18 px and then shifts them down 15. For a height of 320 and 5 rows
        // this gives 160 - 45 + 15 = 130.
        int startY = Settings.screenHeight / 2 - (limit * 18) / 2 + 15;
        if (i == 2) {
            startY += 10;
        }
        if ((i == 3 || i == 0) && GameProgress.showsEntry155()) {
            startY += 10;
        }
        if ((i == 3 || i == 0) && GameProgress.showsEntry28()) {
            startY += 10;
        }
        if (i == 2) {
            int count = 2;
            if (mode == 1) {
                count = 4;
            }
            // Panel height is one 18 px title plus 11 px per detail line plus 6. With 2 lines that
            // is 46, so startY2 is 107. Rows fit in 2 slots above (down to y 60) and 2 slots below
            // (up to y 200). Mode 1 uses 4 lines, which gives 68.
            int itemHeight = 18 + count * 11 + 6;
            int startY2 = 130 - itemHeight / 2;
            int visibleAbove = (startY2 - 60) / 18;
            int visibleBelow = (200 - (startY2 + itemHeight)) / 18;
            // Clamping to cellCol above and to itemCount - cellCol - 1 below keeps i3 inside
            // 0..itemCount-1 in both loops.
            int limitAbove = (cellCol < visibleAbove) ? cellCol : visibleAbove;
            int limitBelow = ((itemCount - cellCol) - 1 < visibleBelow) ? (itemCount - cellCol) - 1 : visibleBelow;
            drawMenuBar(startY2);
            sb = new StringBuffer();
            sb.append(getTableText(i, 0));
            sb.append(" ");
            sb.append(cellCol + 1);
            String itemName = sb.toString();
            if (mode == 1) {
                // A zero byte at 92 + cellCol draws the entry in style 2 unless alwaysOpen is set.
                // The footer at 321 uses the same test.
                if (saveData[92 + cellCol] == 0 && !alwaysOpen) {
                    font.setPalette(2);
                } else {
                    font.setPalette(1);
                }
            } else {
                font.setPalette(1);
            }
            font.drawString(screenGraphics, itemName, x, startY2, 3, true);
            drawGradientRect(screenGraphics, Settings.screenWidth / 2 - Settings.cellSize / 2, startY2 + 9, Settings.cellSize / 2, count * 11 + 4, 0, -1442840576, 0);
            drawGradientRect(screenGraphics, Settings.screenWidth / 2, startY2 + 9, Settings.cellSize / 2, count * 11 + 4, -1442840576, 0, 0);
            if (mode == 1) {
                bodyFont.setPalette(0);
                bodyFont.drawString(screenGraphics, getText(2, levelTitleIds[cellCol]), Settings.screenWidth / 2, (startY2 + 18) - 3, 3, true);
                bodyFont.setPalette(1);
                if (saveData[92 + cellCol] == 0 && !alwaysOpen) {
                    bodyFont.drawString(screenGraphics, getText(0, 87), Settings.screenWidth / 2, ((startY2 + 18) + 11) - 3, 3, true);
                } else {
                    // The short at 99 + 2*cellCol picks text 83 when it is positive and 84
                    // otherwise. For cellCol 3 it is read at offset 105.
                    bodyFont.drawString(screenGraphics, getText(0, 83 + (readShort(saveData, 99 + (cellCol << 1)) > 0 ? 0 : 1)), Settings.screenWidth / 2, ((startY2 + 18) + 11) - 3, 3, true);
                }
                bodyFont.setPalette(0);
                bodyFont.drawString(screenGraphics, getText(0, 85), 132, ((startY2 + 18) + 22) - 3, 3, true);
                bodyFont.drawString(screenGraphics, formatTime(Settings.timeLimits[cellCol]), 207, ((startY2 + 18) + 22) - 3, 3, true);
                bodyFont.drawString(screenGraphics, getText(0, 86), 132, ((startY2 + 18) + 33) - 3, 3, true);
                bodyFont.drawString(screenGraphics, formatTime(readShort(saveData, 99 + (cellCol << 1))), 207, ((startY2 + 18) + 33) - 3, 3, true);
            } else {
                bodyFont.setPalette(0);
                bodyFont.drawString(screenGraphics, getText(2, levelTitleIds[cellCol]), Settings.screenWidth / 2, (startY2 + 18) - 3, 3, true);
                bodyFont.setPalette(1);
                // The entry reads text 83 when cellCol is below the byte stored for currentRound,
                // and 84 from there on.
                bodyFont.drawString(screenGraphics, getText(0, 83 + (cellCol < saveData[6 + currentRound] ? 0 : 1)), Settings.screenWidth / 2, ((startY2 + 18) + 11) - 3, 3, true);
            }
            bodyFont.setPalette(0);
            drawGradientRect(screenGraphics, Settings.screenWidth / 2, (startY2 + count * 11) + 13, Settings.cellSize / 2, 1, -1427721419, 15119157, 0);
            drawGradientRect(screenGraphics, Settings.screenWidth / 2 - Settings.cellSize / 2, (startY2 + count * 11) + 13, Settings.cellSize / 2, 1, 15119157, -1427721419, 0);
            // limitAbove counts the rows while i3 walks toward 0. Each row sits one 18 px slot
            // further above the panel.
            for (int i3 = cellCol - 1; limitAbove > 0; i3--) {
                sb = new StringBuffer();
                sb.append(getTableText(i, 0));
                sb.append(" ");
                sb.append(i3 + 1);
                itemName = sb.toString();
                if (mode == 1) {
                    if (saveData[i3 + 92] == 0 && !alwaysOpen) {
                        font.setPalette(2);
                    } else {
                        font.setPalette(0);
                    }
                } else {
                    font.setPalette(0);
                }
                font.drawString(screenGraphics, itemName, x, startY2 - 18 * ((cellCol - i3) + 1), 3, true);
                limitAbove--;
            }
            for (int i3 = cellCol + 1; limitBelow > 0; i3++) {
                sb = new StringBuffer();
                sb.append(getTableText(i, 0));
                sb.append(" ");
                sb.append(i3 + 1);
                itemName = sb.toString();
                if (mode == 1) {
                    if (saveData[i3 + 92] == 0 && !alwaysOpen) {
                        font.setPalette(2);
                    } else {
                        font.setPalette(0);
                    }
                } else {
                    font.setPalette(0);
                }
                font.drawString(screenGraphics, itemName, x, startY2 + itemHeight + 18 * (i3 - cellCol), 3, true);
                limitBelow--;
            }
            // Scroll arrows appear only when there is more than one entry to move between.
            if (itemCount > 1) {
                backgroundSprite.paintTile(screenGraphics, 17, animFrame % backgroundSprite.getFrameCount(17), Settings.screenWidth / 2, startY2 - 18, 0, 0, 0);
                backgroundSprite.paintTile(screenGraphics, 18, animFrame % backgroundSprite.getFrameCount(18), Settings.screenWidth / 2, startY2 + itemHeight, 0, 0, 0);
            }
        } else if (i == 1 || i == 6 || i == 10 || (state == 14 && i == 7)) {
            for (int j = 0; j < menuItems[i].length; j++) {
                // Precedence makes this j + (6 / length), using integer division. With 3 entries
                // the frames are 2, 3 and 4; with 4 entries they are 1 to 4.
                int frameIndex = j + 6 / menuItems[i].length;
                int imgWidth = heroSprite.map.getFrameWidth(frameIndex);
                int imgHeight = heroSprite.map.getFrameHeight(frameIndex);
                int startX2 = (x + heroSprite.map.getFrameModuleX(frameIndex, 0)) - 10 - 10;
                int startY2 = (Settings.screenHeight >> 1) + heroSprite.map.getFrameModuleY(frameIndex, 0) + imgHeight / 2 - 1;
                if (cellCol == j) {
                    int color = 3;
                    // Draws 48 white squares that grow from 4 to 51 pixels as alpha falls from 48
                    // to 1. Together they build a soft glow behind the selected icon.
                    for (int alpha = 0; alpha < 48; alpha++) {
                        int c = (0 | (((48 - alpha) & 255) << 24)) | (255 << 16) | (255 << 8) | 255;
                        color++;
                        drawAlphaRect(screenGraphics, (startX2 + 50 + (imgWidth / 2)) - (color / 2), startY2 - (color / 2), color, color, c);
                    }
                    heroSprite.paintOffset(screenGraphics, frameIndex, ((Settings.screenWidth + 56) >> 1) + 0, (Settings.screenHeight >> 1) + 0, 0, 0, 0);
                    font.setPalette(1);
                } else {
                    font.setPalette(0);
                }
                String name = getTableText(i, j);
                // The clip is reset before each label, since the scrolling entry in the list
                // layout narrows it.
                screenGraphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
                if (menuItems[i][j] == 24) {
                    font.drawString(screenGraphics, new StringBuffer().append(name).append(":").append(sfxOn ? getText(0, 22) : getText(0, 23)).toString(), startX2, startY2, 10, true);
                } else if (menuItems[i][j] == 149) {
                    font.drawString(screenGraphics, new StringBuffer().append(name).append(":").append(musicOn ? getText(0, 22) : getText(0, 23)).toString(), startX2, startY2, 10, true);
                } else if (menuItems[i][j] == 88) {
                    font.drawString(screenGraphics, new StringBuffer().append(name).append(":").append(dirty ? getText(0, 22) : getText(0, 23)).toString(), startX2, startY2, 10, true);
                } else if (menuItems[i][j] == 145) {
                    if (!hasKeyItem) {
                        font.drawString(screenGraphics, new StringBuffer().append(name).append(":").append(!Actor.debugFlag ? getText(0, 22) : getText(0, 23)).toString(), startX2, startY2, 10, true);
                    }
                } else {
                    font.drawString(screenGraphics, name, startX2, startY2, 10, true);
                }
            }
        } else {
            int row = 0;
            int button = -1;
            int startCol;
            // The window holds at most 15 rows. When the cursor is past it, startCol makes cellCol
            // the last visible row. For example, cellCol 17 in 20 entries shows 3..17.
            if (cellCol >= Math.min(15, menuItems[i].length)) {
                startCol = (cellCol - Math.min(15, menuItems[i].length)) + 1;
            } else {
                startCol = 0;
            }
            // scrollOffset is static and only moves once the cursor leaves the window. Moving up
            // inside the window therefore does not scroll.
            if (startCol > scrollOffset) {
                scrollOffset = startCol;
            } else if (cellCol < scrollOffset) {
                scrollOffset = cellCol;
            }
            int total = menuItems[i].length;
            for (int j = scrollOffset; j < scrollOffset + Math.min(15, total); j++) {
                // button is incremented before the visibility test, so it counts visible rows from
                // 0. drawMenuRow and the arrow height rely on that count.
                button++;
                // hidden entries take no row
                if (((i == 0 || i == 3) && ((!GameProgress.showsEntry28() && menuItems[i][j] == 28) || (!GameProgress.showsEntry155() && menuItems[i][j] == 155) || ((saveData[9] > 0 || saveData[4] > 0) && menuItems[i][j] == 151))) || (menuItems[i][j] == 145 && hasKeyItem)) {
                    button--;
                } else {
                    if (cellCol == j) {
                        drawMenuRow(startY, button);
                    }
                    String name = getTableText(i, j);
                    if (GameProgress.showsEntry28() && menuItems[i][j] == 28) {
                        if (GameProgress.getStage() == 1) {
                            name = getText(0, 92);
                        } else if (GameProgress.getStage() == 0) {
                            name = getText(0, 91);
                        }
                    }
                    if (((i == 0 || i == 3) && GameProgress.showsEntry28() && menuItems[i][j] == 28) || (GameProgress.showsEntry155() && menuItems[i][j] == 155)) {
                        font.setPalette(3);
                        // While saveData[0] is zero, the marker blinks: it shows for 5 out of
                        // every 10 frames.
                        boolean show = saveData[0] == 0;
                        if (show && menuItems[i][j] == 28 && animFrame % 10 < 5) {
                            screenGraphics.drawImage(backgroundImage2, Settings.screenWidth - backgroundImage2.getWidth() - 37, row * 18 + startY - font.getHeight() / 2, 0);
                        }
                    } else if (i == 8) {
                        if (j != 1 || isUnlocked()) {
                            font.setPalette(cellCol == j ? 1 : 0);
                        } else {
                            font.setPalette(2);
                        }
                    } else if (i != 4) {
                        int cellX;
                        if (((i == 0 || i == 3) && !isUnlocked() && saveData[92] == 0 && menuItems[i][j] == 35) || (menuItems[i][j] == 5 || (cellRow == 9 && menuItems[cellRow][j] == 97 && !musicOn))) {
                            cellX = 2;
                        } else {
                            cellX = cellCol == j ? 1 : 0;
                        }
                        font.setPalette(cellX);
                    } else if (j <= 0) {
                        font.setPalette(cellCol == j ? 1 : 0);
                    } else if (saveData[4 + j - 1] == 0 && !alwaysOpen) {
                        font.setPalette(2);
                    } else {
                        font.setPalette(cellCol == j ? 1 : 0);
                    }
                    final int startX3 = clipLeft + 0, startY3 = startY - 11 + row * 18;
                    if (menuItems[i][j] == 24) {
                        font.drawString(screenGraphics, new StringBuffer().append(name).append(":").append(sfxOn ? getText(0, 22) : getText(0, 23)).toString(), x, row * 18 + startY, 3, true);
                    } else if (menuItems[i][j] == 149) {
                        font.drawString(screenGraphics, new StringBuffer().append(name).append(":").append(musicOn ? getText(0, 22) : getText(0, 23)).toString(), x, row * 18 + startY, 3, true);
                    } else if (menuItems[i][j] == 88) {
                        font.drawString(screenGraphics, new StringBuffer().append(name).append(":").append(dirty ? getText(0, 22) : getText(0, 23)).toString(), x, row * 18 + startY, 3, true);
                    } else if (menuItems[i][j] == 145) {
                        if (!hasKeyItem) {
                            font.drawString(screenGraphics, new StringBuffer().append(name).append(":").append(!Actor.debugFlag ? getText(0, 22) : getText(0, 23)).toString(), x, row * 18 + startY, 3, true);
                        }
                    } else if (menuItems[i][j] == 81) {
                        // loaded can stay true only while saveData[9] <= 0. Once it turns false,
                        // this branch never sets it back to true.
                        if (loaded) {
                            if (saveData[9] <= 0) {
                                loaded = true;
                            } else {
                                loaded = false;
                            }
                        } else {
                            loaded = false;
                        }
                        font.setPalette(loaded ? 2 : 0);
                        font.drawString(screenGraphics, name, x, row * 18 + startY, 3, true);
                    } else if (menuItems[i][j] == 28) {
                        // scrolling text: measure once, then move left each frame
                        if (textWidth == -1) {
                            // textWidth of -1 means not measured yet. Measuring happens once, and
                            // the text then starts just past the right edge of the page.
                            font.measureString(name, null);
                            textWidth = TileMap.measuredWidth;
                            clipX = clipLeft + Settings.pageWidth;
                        }
                        screenGraphics.setClip(startX3, startY3, Settings.pageWidth, 22);
                        font.setPalette(3);
                        // At stage 1 the text is drawn still at x. clipX keeps moving, though, so
                        // the scroll position carries on when the stage changes.
                        font.drawString(screenGraphics, name, GameProgress.getStage() != 1 ? clipX : x, row * 18 + startY, 6, true);
                        clipX--;
                        // The text wraps once its right end has passed clipLeft. With clipLeft 20,
                        // pageWidth 100 and a width of 150, it runs from 120 down to -130 and then
                        // restarts.
                        if (clipX <= clipLeft - textWidth) {
                            clipX = clipLeft + Settings.pageWidth;
                        }
                        // The clip is restored so later rows and the arrows are not cut to the 22
                        // px strip.
                        screenGraphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
                    } else {
                        font.drawString(screenGraphics, name, x, row * 18 + startY, 3, true);
                    }
                    row++;
                }
            }
            // button is the index of the last visible row, so this covers every visible row plus
            // one more. With 4 visible rows it is 90.
            int cellHeight = 18 * (button + 2);
            if (!dirty5) {
                drawArrowsByMode(0, true, false, x, startY - 18 + cellHeight / 2, Settings.screenWidth, cellHeight);
            }
        }
        // When the highlighted entry fails its check, a hint is drawn and the right softkey is
        // left empty before returning early. Otherwise both labels are shown.
        if (i == 4) {
            if (cellCol > 0) {
                if (saveData[4 + cellCol - 1] == 0 && !alwaysOpen) {
                    drawMessageBox(getText(0, 33 + cellCol - 1), Settings.screenWidth >> 1, Settings.menuY);
                    showMessage(getText(0, 18), "");
                    return;
                }
            }
            showMessage(getText(0, 18), getText(0, 89));
        } else if (i == 8) {
            if (cellCol == 1 && !isUnlocked()) {
                drawMessageBox(getText(0, 39), Settings.screenWidth >> 1, Settings.menuY);
                showMessage(getText(0, 18), "");
                return;
            }
            showMessage(getText(0, 18), getText(0, 89));
        } else if (i == 2) {
            if (mode == 1) {
                if (saveData[92 + cellCol] == 0 && !alwaysOpen) {
                    showMessage(getText(0, 18), "");
                    return;
                }
            }
            showMessage(getText(0, 18), getText(0, 89));
        } else {
            if (i == 5 || i == 6) {
                if (menuItems[i][cellCol] != 81) {
                    showMessage(getText(0, 18), getText(0, 19));
                    return;
                } else {
                    showMessage(getText(0, 18), getText(0, 89));
                    return;
                }
            }
            if (i == 1) {
                drawMessage(getText(0, 18), getText(0, 89), true, false);
                return;
            }
            showMessage(i == 7 || i == 9 || i == 10 ? getText(0, 18) : "", getText(0, 89));
        }
    }

	private static void drawMessageBox(String text, int x, int y) {
		// Height is negative, so the text is centred above y. With lines[0] = 2 and a line height
		// of 10 it is -33, and the text starts at y - 18.
		short[] lines = font.wrapText(text, Settings.screenWidth - 5, false);
		int height = -(lines[0] + 1) * (font.getLineHeight() + 1);
		drawHorizontalBand(y, height);
		font.drawWrapped(screenGraphics, text, lines, x, y + height / 2 - 2, 0, -1, 3, -1);
	}

	// Moves the cursor within the current row, skipping entries that are unavailable.
	private static void moveCursor(int count) {
		// Guards the modulo below against division by zero when the row is empty.
		if (count <= 0) return;
		if (isPressed(16388)) {
			// Adding count - 1 steps back one entry with wraparound: with count 4, column 0
			// becomes 3.
			cellCol = (cellCol + count - 1) % count;
			// Each check below skips at most one more entry, and the checks run in a fixed order.
			// The right-hand branch tests the same rules in reverse order.
			if ((cellRow == 5 || cellRow == 6)
					&& menuItems[cellRow][cellCol] == 81 && loaded) {
				cellCol = (cellCol + count - 1) % count;
			}
			if ((cellRow == 5 || cellRow == 6)
					&& menuItems[cellRow][cellCol] == 145 && hasKeyItem) {
				cellCol = (cellCol + count - 1) % count;
			}
			// Entry 5 in rows 0 and 3 is always skipped, whatever the game state.
			if ((cellRow == 0 || cellRow == 3)
					&& menuItems[cellRow][cellCol] == 5) {
				cellCol = (cellCol + count - 1) % count;
			}
			if ((cellRow == 0 || cellRow == 3) && !GameProgress.showsEntry155()
					&& menuItems[cellRow][cellCol] == 155) {
				cellCol = (cellCol + count - 1) % count;
			}
			if ((cellRow == 0 || cellRow == 3) && !GameProgress.showsEntry28()
					&& menuItems[cellRow][cellCol] == 28) {
				cellCol = (cellCol + count - 1) % count;
			}
			if ((cellRow == 0 || cellRow == 3)
					&& (saveData[9] > 0 || saveData[4] > 0)
					&& menuItems[cellRow][cellCol] == 151) {
				cellCol = (cellCol + count - 1) % count;
			}
			if ((cellRow == 0 || cellRow == 3) && !isUnlocked()
					&& saveData[92] == 0 && menuItems[cellRow][cellCol] == 35) {
				cellCol = (cellCol + count - 1) % count;
			}
			if (cellRow == 9 && menuItems[cellRow][cellCol] == 97 && !musicOn) {
				cellCol = (cellCol + count - 1) % count;
			}
			playOnFreeChannel(37, 1, 0, true);
		} else if (isPressed(33024)) {
			cellCol = ++cellCol % count;
			if ((cellRow == 0 || cellRow == 3)
					&& (saveData[9] > 0 || saveData[4] > 0)
					&& menuItems[cellRow][cellCol] == 151) {
				cellCol = ++cellCol % count;
			}
			if ((cellRow == 5 || cellRow == 6)
					&& menuItems[cellRow][cellCol] == 145 && hasKeyItem) {
				cellCol = ++cellCol % count;
			}
			if ((cellRow == 5 || cellRow == 6)
					&& menuItems[cellRow][cellCol] == 81 && loaded) {
				cellCol = ++cellCol % count;
			}
			if ((cellRow == 0 || cellRow == 3) && !isUnlocked()
					&& saveData[92] == 0 && menuItems[cellRow][cellCol] == 35) {
				cellCol = ++cellCol % count;
			}
			if ((cellRow == 0 || cellRow == 3) && !GameProgress.showsEntry28()
					&& menuItems[cellRow][cellCol] == 28) {
				cellCol = ++cellCol % count;
			}
			if ((cellRow == 0 || cellRow == 3) && !GameProgress.showsEntry155()
					&& menuItems[cellRow][cellCol] == 155) {
				cellCol = ++cellCol % count;
			}
			if ((cellRow == 0 || cellRow == 3)
					&& menuItems[cellRow][cellCol] == 5) {
				cellCol = ++cellCol % count;
			}
			if (cellRow == 9 && menuItems[cellRow][cellCol] == 97 && !musicOn) {
				cellCol = ++cellCol % count;
			}
			playOnFreeChannel(37, 1, 0, true);
		}
	}

	private static void drawMenuBar(int y) {
		// Two mirrored halves fade outward from the screen centre. The 14-pixel band covers y - 7
		// to y + 6, with one-pixel lines at y - 8 and y + 7.
		drawGradientRect(screenGraphics, Settings.screenWidth / 2, y - 7 - 1 + 1,
				Settings.boxWidth / 2, 14, -1429334016, 13506560, 0);
		drawGradientRect(screenGraphics, Settings.screenWidth / 2 - Settings.boxWidth / 2, y - 7
				- 1 + 1, Settings.boxWidth / 2, 14, 13506560, -1429334016, 0);
		drawGradientRect(screenGraphics, Settings.screenWidth / 2,
				y - 7 - 2 + 1,
				Settings.boxWidth / 2, 1, -1427721419, 15119157, 0);
		drawGradientRect(screenGraphics, Settings.screenWidth / 2 - Settings.boxWidth / 2,
				y - 7 - 2 + 1, Settings.boxWidth / 2, 1, 15119157, -1427721419, 0);
		drawGradientRect(screenGraphics, Settings.screenWidth / 2,
				y + 7 - 1 + 1,
				Settings.boxWidth / 2, 1, -1427721419, 15119157, 0);
		drawGradientRect(screenGraphics, Settings.screenWidth / 2 - Settings.boxWidth / 2, y + 7
				- 1 + 1, Settings.boxWidth / 2, 1, 15119157, -1427721419, 0);
		// Row 2 shows its first label followed by the 1-based column number, not a per-column
		// label.
		String text = cellRow == 2 ? getTableText(cellRow, 0) + " "
				+ (cellCol + 1) : getTableText(cellRow, cellCol);
		if (cellRow != 2)
			if (menuItems[cellRow][cellCol] == 24)
				text = text + ":"
						+ (sfxOn ? getText(0, 22) : getText(0, 23));
			else if (menuItems[cellRow][cellCol] == 149)
				text = text + ":"
						+ (musicOn ? getText(0, 22) : getText(0, 23));
			else if (menuItems[cellRow][cellCol] == 88)
				text = text + ":"
						+ (dirty ? getText(0, 22) : getText(0, 23));
			else if (menuItems[cellRow][cellCol] == 145)
				text = text + ": "
						+ (!Actor.debugFlag ? getText(0, 22) : getText(0, 23));
		int blueWidth = backgroundSprite
				.getFrameWidth(backgroundSprite.getFrameIndex(26, 0));
		int textWidth = measureText(text);
		// Advances one frame per call, wrapping at the frame count of animation 26.
		if (++animFrame2 >= backgroundSprite.getFrameCount(26)) {
			animFrame2 = 0;
		}
		// Places the marker left of the centred text, for example 176 / 2 - 100 / 2 - 20 = 18 with
		// blueWidth 10. It is pulled in to blueWidth / 2 when it would start left of blueWidth.
		int leftX = (Settings.screenWidth >> 1) - textWidth / 2 - (blueWidth << 1);
		if (leftX < blueWidth)
			leftX = blueWidth / 2;
		backgroundSprite.paintTile(
				screenGraphics, 26, animFrame2, leftX, y, 0, 0, 0);
	}

	private static void drawMenuRow(int row, int index) {
		// Menu rows are 18 pixels apart.
		drawMenuBar(row + index * 18);
	}

	private static boolean isUnlocked() {
		if (alwaysOpen)
			return true;
		return saveData[4] == 1;
	}

	public static void resetEvents() {
		gameOver = false;
		activeLevel = -1;
		if (levelStates != null) {
			for (int i = 0; i < levelStates.length; i++) {
				// -1 means not started, 0 or more means running and -2 means stopped.
				levelStates[i] = -1;
			}
		}
		if (levelIds != null) {
			for (int i = 0; i < levelIds.length; i++) {
				byte[][] entries = blockTable[i];
				for (int k = 0; k < entries.length; k++) {
					byte[] entry = entries[k];
					// little-endian 16-bit value stored in the last two bytes
					levelCounters[i][k] = (entry[entry.length - 2] & 0xff)
							+ ((entry[entry.length - 1] & 0xff) << 8);
				}
			}
		}
	}

	public static void startEvent(int index) {
		startEvent(index, true, true);
	}

	public static void startEvent(int index, boolean blocking, boolean lockControls) {
		isPaused = blocking;
		if (scriptedControl) {
			clearInputState();
			player.accelX = 0;
			player.velX = 0;
			player.accelY = 0;
			player.velY = 0;
		}
		if (blocking || lockControls) {
			countdown = 22;
		}
		levelStates[index] = 0;
		// A second, different event marks activeLevel as -2, meaning more than one.
		if (activeLevel >= 0 && index != activeLevel) {
			activeLevel = -2;
		}
		if (player != null) player.actionTimer = 0;
	}

	private static void stopEvent(int index) {
		boolean noneRunning = true;
		Actor.busy = false;
		levelStates[index] = -2;
		for (int i = 0; i < levelStates.length; i++) {
			if (levelStates[i] >= 0) {
				noneRunning = false;
			}
		}
		// countdown returns to 0, and the buttons a cutscene hid come back, only once no event is
		// still running.
		if (noneRunning) {
			countdown = 0;
			hideButtons = false;
		}
		if (player != null) {
			player.reset();
		}
		// Spawned actors are cleared whichever event stopped, including those another running
		// event created.
		for (int i = 0; i < overlayCount; i++) {
			overlayActors[i] = null;
		}
		overlayCount = 0;
	}

	public static void stopAllEvents() {
		// levelStates is indexed by levelIds positions, so both arrays need the same length.
		for (int i = 0; i < levelIds.length; i++) {
			if (levelStates[i] >= 0) {
				stopEvent(i);
			}
		}
	}

	public static int findEvent(int id) {
		for (int i = 0; i < levelIds.length; i++) {
			if (levelIds[i] == id) {
				return i;
			}
		}
		// The first matching index wins, and -1 means the id is absent.
		return -1;
	}

	public static boolean isEventRunning() {
		if (levelStates != null) {
			for (int i = 0; i < levelStates.length; i++) {
				if (levelStates[i] >= 0) {
					return true;
				}
			}
		}
		// Reports no running event and also drops scripted control, even when levelStates is null.
		scriptedControl = false;
		return false;
	}


    // Advances every running level script by one tick.
    private static void runScripts() {
        // Camera velocity is zero unless a camera block moves this tick.
        cameraVelX = cameraVelY = 0;
        Actor actor = null;

        // While paused, key flag 131072 ends the game. This blocks level chaining and MENU_SELECT.
        if (isPaused && isPressed(131072)) gameOver = true;

        for (int loopCount = 0; loopCount < levelIds.length; loopCount++) {
            // A negative state marks an inactive level.
            if (levelStates[loopCount] < 0) continue;

            boolean finished = true;
            byte[][] levelScript = blockTable[loopCount];
            short ticks = levelStates[loopCount]++;

            for (int blockId = 0; blockId < levelScript.length; blockId++) {
                Actor actor2 = null;
                byte[] command = levelScript[blockId];

                // A block is finished once its read offset reaches the last two bytes. Those two
                // bytes hold the little-endian restart offset that is reloaded when the level
                // chains to the next one.
                if (levelCounters[loopCount][blockId] >= command.length - 2) continue;

                final byte commandType = command[0];
                switch (commandType) {
                    case 2: // block drives an existing actor
                        final int i = 0 + (command[2] & 255) + ((command[3] & 255) << 8);
                        if ((actor2 = findActorById(i)) == null) continue;
                        break;
                    case 3: // block drives an actor spawned for it
                        final short i2 = (short) (0 + (command[2] & 255) + ((command[3] & 255) << 8));
                        // Key that ties a spawned actor to its block: the actor id is shifted up
                        // 16 bits, then the level index 8 bits, then the block id. For example, id
                        // 5, level 1, block 3 gives 0x00050103. It stays distinct only while level
                        // and block indices are below 256.
                        final int k = (i2 << 16) + (loopCount << 8) + blockId;
                        Actor find = null;
                        for (int l = 0; l < overlayCount; l++) {
                            if (overlayActors[l] != null && overlayActors[l].animKey == k) {
                                find = overlayActors[l];
                                break;
                            }
                        }
                        if ((actor2 = find) == null) {
                            // The new actor is read back from Actor.active, which is then
                            // cleared. Later ticks find it through overlayActors by animKey, but
                            // it is recorded there only while the pool has room.
                            player.spawnChild(0, i2, 0, 200);
                            actor2 = Actor.active;
                            Actor.active = null;
                            actor2.animKey = k;
                            actor2.flagA = false;

                            if (overlayCount < spritePoolSize) overlayActors[overlayCount++] = actor2;
                        }
                        break;
                }
                if (actor2 != null) actor2.scripted = true;

                int ptr1 = levelCounters[loopCount][blockId], ptr2, ptr3, ptr4;
                ptr2 = ptr3 = ptr4 = 0;
                short endTime = -1, endTime2;
                endTime2 = endTime;
                // Each record is laid out as a 16-bit start tick, a one-byte op count, and then
                // the ops with their arguments.
                short length = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                ptr1 += 2;

                byte op;
                final byte commandLength = command[ptr1++];

                for (int f = 0; f < commandLength; f++) {
                    // Opcodes from 100 up, except 109 and 110, have fixed argument sizes taken
                    // from opcodeTable. They act only on the exact start tick. The skip to
                    // opcodeLength below ignores how far each case has read.
                    if ((op = command[ptr1++]) >= 100 && op != 109 && op != 110) {
                        final int opcodeLength = getOpcodeLength(op) + ptr1;
                        // ticks is the value before the post-increment, so the first pass of a
                        // level sees tick 0.
                        if (ticks == length) {
                            switch (op) {
                                case 100: /** ACTOR_ACT */ {
                                    final short i4 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                                    ptr1 += 2;
                                    final short i5 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                                    ptr1 += 2;
                                    final short i6 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                                    final Actor actor5 = findActorById(i4);
                                    actor5.applyEffect(i5, i6);
                                    break;
                                }
                                case 101: /** SET_NEXT_LEVEL */ {
                                    final short i7 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                                    // An activeLevel of -2 is never replaced by a level here. It
                                    // only drops to -1.
                                    if (activeLevel != -2) {
                                        activeLevel = findEvent(i7);
                                    } else {
                                        activeLevel = -1;
                                    }
                                    break;
                                }
                                case 102: /** MUSIC_OR_SOUND */
                                    final short i9 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                                    ptr1 += 2;
                                    final short shake = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                                    // Negative ids are controls: -1 resets the track and stops
                                    // channel 0, and -2 stops every sound. Other negative ids do
                                    // nothing. Ids below 21 are tracks, and the rest are one-shot
                                    // sounds.
                                    if (i9 < 0) {
                                        if (i9 == -1) {
                                            resetTrack();
                                            stopSound(0);
                                        } else if (i9 == -2) {
                                            stopAllSounds();
                                        }
                                    } else if (i9 < 21) {
                                        // The track is not restarted if it is already current, and
                                        // a few track ids are skipped in menu modes 1 and 5.
                                        if (!(inMenu && currentMode == 1 && i9 == 12) && !(inMenu && currentMode == 5 && i9 == 12 && shake == 0) && !(inMenu && currentMode == 5 && i9 == 11) && !(i9 == currentTrack)) {
                                            playTrack(i9, shake);
                                        }
                                    } else {
                                        playOnFreeChannel(i9, shake, 0, true);
                                    }
                                    break;
                                case 103: /** FADE_OUT */
                                    fading = true;
                                    break;
                                case 104: /** SHAKE_SCREEN */
                                    final short i11;
                                    setShake(i11 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8)), true);
                                    break;
                                case 105: /** MENU_SELECT */
                                    // The first 16-bit argument is skipped.
                                    ptr1 += 2;
                                    final short i13 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                                    ptr1 += 2;
                                    final short i14 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                                    if (!gameOver && loadMenu(0, probabilityScale[currentMode], i13, i14)) {
                                        setState(19);
                                    }
                                    break;
                                case 111: /** ASSIGN_FLAGS */
                                    actor2.flags = (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8) + ((command[ptr1 + 2] & 255) << 16) + ((command[ptr1 + 3] & 255) << 24));
                                    break;
                                case 112: /** FLAG_MODE */
                                    short u;
                                    // 0 clears bit 16 and sets bit 32, 1 clears bit 32, and 2
                                    // clears bit 32 and sets bit 16. Any other value leaves the
                                    // flags unchanged.
                                    if ((u = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8))) == 0) {
                                        actor2.flags &= ~16;
                                        actor2.flags |= 32;
                                    } else if (u == 1) {
                                        actor2.flags &= ~32;
                                    } else if (u == 2) {
                                        actor2.flags &= ~32;
                                        actor2.flags |= 16;
                                    }
                                    break;
                                case 113: /** SET_STAT */
                                    final int i15 = command[ptr1] & 255;
                                    ptr1 += 1;
                                    final short i16 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                                    actor2.stats[i15] = i16;
                                    break;
                                case 114: /** ACTOR_COMMAND */
                                    final short i17 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                                    ptr1 += 2;
                                    final short i18 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                                    ptr1 += 2;
                                    final short i19 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                                    actor2.applyCommand(i17, i18, i19, actor2);
                                    break;
                                case 115: /** STOP_MOTION: */
                                    final short i20;
                                    switch (i20 = (short) (0 + (command[ptr1] & 255))) {
                                        case 0:
                                            actor2.velX = actor2.velY = 0;
                                            break;
                                        case 1:
                                            actor2.velX = 0;
                                            break;
                                        case 2:
                                            actor2.velY = 0;
                                            break;
                                    }
                                    break;
                                case 116: /** SET_ACTIVE */
                                    int i21;
                                    if ((i21 = (0 + (command[ptr1] & 255))) == 0) {
                                        active = false;
                                    } else {
                                        active = true;
                                    }
                                    break;
                                case 118: /** AUTO_REPEAT */
                                    // The sense is inverted: a nonzero argument turns
                                    // Actor.autoRepeat off.
                                    if (!((i21 = (0 + (command[ptr1] & 255))) == 0)) {
                                        Actor.autoRepeat = false;
                                    } else {
                                        Actor.autoRepeat = true;
                                    }
                                    break;
                            }
                        }
                        ptr1 = opcodeLength;
                        continue;
                    }
                    byte op2 = op;
                    // Ops below 100, and 109 and 110, advance ptr1 themselves. Each case must
                    // consume exactly its argument bytes on every tick, or the ops after it are
                    // misread. An unlisted op consumes nothing.
                    switch (op) {
                        case 11: /** CAMERA_PAN */
                        case 12: /** CAMERA_LOCK */
                        case 21: /** MOVE_ACTOR */
                        case 31:
                        case 41:
                            final short i22 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                            ptr1 += 2;
                            final short i23 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                            ptr1 += 2;
                            // A target is taken on every tick up to the start tick, and endTime2
                            // turns on interpolation toward it.
                            if (ticks <= length) {
                                ptr2 = i22;
                                ptr3 = i23;
                                if (op2 == 21) {
                                    // A negative coordinate keeps the actor's current position on
                                    // that axis.
                                    if (ptr2 < 0) {
                                        ptr2 = actor2.posX;
                                    }
                                    if (ptr3 < 0) {
                                        ptr3 = actor2.posY;
                                    }
                                }
                                // CAMERA_LOCK subtracts the view offset so the given point lands
                                // at that offset inside the view rather than at its corner.
                                if (op2 == 12) {
                                    ptr2 -= Settings.CAMERA_OFFSET_X;
                                    ptr3 -= Settings.CAMERA_OFFSET_Y;
                                }
                                // Camera targets are clamped so the view stays inside the map: 0
                                // to mapWidth - VIEW_WIDTH, and 0 to mapHeight - VIEW_HEIGHT.
                                if (op2 == 11 || op2 == 12) {
                                    if (ptr2 < 0) {
                                        ptr2 = 0;
                                    } else if (ptr2 > mapWidth - Settings.VIEW_WIDTH) {
                                        ptr2 = mapWidth - Settings.VIEW_WIDTH;
                                    }
                                    if (ptr3 < 0) {
                                        ptr3 = 0;
                                    } else if (ptr3 > mapHeight - Settings.VIEW_HEIGHT) {
                                        ptr3 = mapHeight - Settings.VIEW_HEIGHT;
                                    }
                                }
                                endTime2 = length;
                            }
                            // An actor spawned for the block at tick 0 by a record that starts at
                            // 0 is placed on the target at once instead of sliding there.
                            if (commandType == 3 && ticks == 0 && length == 0) {
                                actor2.posX = i22;
                                actor2.posY = i23;
                            }
                            break;
                        case 22: /** ACTOR_ANIM */
                        case 32: /** JUMP_ANIM */
                        case 42: /** ACTION_ANIM */
                            if (length <= ticks) {
                                int i24 = command[ptr1];
                                if (op2 == 22) {
                                    i24 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                                }
                                // Op 22 reads a 16-bit value, and the others read one signed byte.
                                // Adding 256 maps negatives into 0..255, so a byte of -1 becomes
                                // action 255.
                                if (i24 < 0) i24 += 256;
                                actor2.setAction(i24);
                            }
                            if (op2 == 22) ptr1 += 2;
                            else ptr1++;
                            break;
                        case 24: /** CLEAR_FLAGS */
                        case 44: /** CLEAR_FLAGS */
                            if (length <= ticks) {
                                final int i25 = (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8) + ((command[ptr1 + 2] & 255) << 16) + ((command[ptr1 + 3] & 255) << 24));
                                // Only the upper 16 bits of the 32-bit argument are used as the
                                // mask. flagA is kept equal to bit 1 of the flags.
                                actor2.flags &= ~(i25 >> 16);
                                actor2.flagA = ((actor2.flags & 1) != 0);
                            }
                            ptr1 += 4;
                            break;
                        case 23: /** SET_FLAGS */
                        case 43: /** SET_FLAGS */
                            if (length <= ticks) {
                                final int i26 = (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8) + ((command[ptr1 + 2] & 255) << 16) + ((command[ptr1 + 3] & 255) << 24));
                                actor2.flags |= i26 >> 16;
                                actor2.flagA = ((actor2.flags & 1) != 0);
                            }
                            ptr1 += 4;
                            break;
                        case 25: /** TWEEN_VALUE */
                            final short i27 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                            ptr1 += 2;
                            if (ticks <= length) {
                                ptr4 = i27;
                                endTime = length;
                            }
                            break;
                        // event guarded by an actor lookup: a found actor suppresses it
                        case 34:
                        case 35:
                        case 36:
                            final int i28 = 0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8);
                            ptr1 += 2;
                            actor = findActorById(i28);
                        // event with one to three arguments
                        case 37:
                        case 38:
                        case 39:
                            // Argument count: 34 and 37 take 1, 35 and 38 take 2, and 36 and 39
                            // take 3.
                            int i29 = ((op - 34) % 3) + 1;
                            int i30 = -1;
                            int i31 = -1;
                            if (i29 >= 1) {
                                i31 = (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                                ptr1 += 2;
                            }
                            if (i29 >= 2) {
                                i30 = (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                                ptr1 += 2;
                            }
                            // A third argument is skipped unread.
                            if (i29 >= 3) ptr1 += 2;
                            // A found actor cancels this one event and is cleared, so it does not
                            // suppress later events.
                            if (!(actor == null)) {
                                actor = null;
                            } else if (ticks == length) {
                                // Only the two-argument form acts. i31 picks the action and i30 is
                                // its parameter.
                                switch (i29) {
                                    case 2:
                                        switch (i31) {
                                            case 0:
                                                countdown = Settings.COUNTDOWN_MAX >> 1;
                                                break;
                                            case 1:
                                                countdown = 22;
                                                break;
                                            case 2:
                                                countdown = 0;
                                                break;
                                            case 3:
                                                setState(15);
                                                break;
                                            case 4:
                                                paused = true;
                                                break;
                                            case 5:
                                                scriptWaiting = true;
                                                titleSpeed = i30;
                                                break;
                                            case 6:
                                                dialogOpen = false;
                                                fadeDirection = 0;
                                                fadeSteps = i30;
                                                break;
                                            case 7:
                                                dialogOpen = false;
                                                fadeDirection = 1;
                                                fadeSteps = i30;
                                                break;
                                            case 8: /** LEVEL_COMPLETE */
                                                if (mode == 1) {
                                                    setState(15);
                                                } else {
                                                    setState(22);
                                                    // Per-mode fields are written with the old
                                                    // currentMode before it is incremented. The round's
                                                    // progress fields then get the new value.
                                                    stats[0] += counters[currentMode];
                                                    writeShort(saveData, 113 + (currentMode << 1), (short) 1);
                                                    final int i32 = stats[3];
                                                    // Slot stride is 7 modes per round, 2 bytes each,
                                                    // after base 127. For example, round 1 and mode 2
                                                    // give 127 + 14 + 4 = 145.
                                                    writeShort(saveData, 113 + 14 + (currentRound * 7 << 1) + (currentMode << 1), (short) i32);
                                                    writeByte(saveData, 92 + currentMode, (byte) 1);
                                                    coins += i32;
                                                    writeInt(saveData, 175, coins);
                                                    writeByte(saveData, 12 + currentRound, (byte) playerDirX);
                                                    writeByte(saveData, 15 + (currentRound * 7) + currentMode, (byte) playerDirY);
                                                    currentMode++;

                                                    writeByte(saveData, 3, currentRound);
                                                    writeByte(saveData, 9 + currentRound, currentMode);

                                                    // The best mode reached per round only ever rises.
                                                    if (saveData[6 + currentRound] < currentMode) {
                                                        writeByte(saveData, 6 + currentRound, currentMode);
                                                    }

                                                    // Finishing the seventh mode marks the round
                                                    // complete, for rounds 0 and 1 only.
                                                    if (currentMode >= 7) {
                                                        if (currentRound == 0) {
                                                            writeByte(saveData, 4, 1);
                                                        } else if (currentRound == 1) {
                                                            writeByte(saveData, 5, 1);
                                                        }
                                                    }
                                                    // Progress is persisted immediately, before the next
                                                    // tick.
                                                    syncSaveRecord(true);
                                                }
                                        }
                                }
                            }
                            break;
                        case 109:
                        case 110:
                            short i33;
                            short i34 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                            ptr1 += 2;
                            i33 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                            ptr1 += 2;
                            if (op2 == 110) {
                                // For op 110, 30 is added to the y target before the clamp.
                                i33 += 30;
                            }
                            // The Actor.aiDisabled and Actor.counterF offsets are added unless
                            // Actor.activeSlot is -1 and offsets are off.
                            if (!(Actor.activeSlot == -1 && !Actor.offsetEnabled)) {
                                i34 += Actor.aiDisabled;
                                i33 += Actor.counterF;
                            }
                            if (ticks <= length) {
                                ptr2 = i34;
                                ptr3 = i33;
                                if (op2 == 110) {
                                    if (ptr2 < 0) {
                                        ptr2 = 0;
                                    } else if (ptr2 > mapWidth - Settings.VIEW_WIDTH) {
                                        ptr2 = mapWidth - Settings.VIEW_WIDTH;
                                    }
                                    if (ptr3 < 0) {
                                        ptr3 = 0;
                                    } else if (ptr3 > mapHeight - Settings.VIEW_HEIGHT) {
                                        ptr3 = mapHeight - Settings.VIEW_HEIGHT;
                                    }
                                }
                                endTime2 = length;
                            }
                            break;
                    }
                }

                // The offset is stored only once the start tick is reached. Before that, the same
                // record is re-run every tick, which is what lets the move and tween ops
                // interpolate. After it, the next tick resumes at the following record.
                if (length == ticks) {
                    levelCounters[loopCount][blockId] = ptr1;
                } else if (length < ticks) {
                    levelCounters[loopCount][blockId] = ptr1;
                }
                // When a block is done, the actor spawned for it is removed with it.
                if (levelCounters[loopCount][blockId] >= command.length - 2) {
                    if (commandType == 3) removeActor(actor2);
                } else {
                    finished = false;
                }
                // The target is approached by 1/(remaining ticks + 1) of the distance each tick.
                // For example, moving from 0 to 100 with endTime2 at 10 gives 100/11 = 9 at tick
                // 0. At the end tick the divisor is 1, so the target is hit exactly despite
                // truncation.
                if (endTime2 >= 0) {
                    // Blocks of type 1 drive the camera instead of an actor.
                    if (commandType == 1) {
                        cameraVelX = (ptr2 - cameraX2) / (endTime2 - ticks + 1);
                        cameraX2 += cameraVelX;
                        cameraVelY = (ptr3 - cameraY2) / (endTime2 - ticks + 1);
                        cameraY2 += cameraVelY;

                        setCameraTarget(cameraX2, cameraY2, 0, maxHealth, cameraZoom);
                    } else if (actor2 != null) {
                        actor2.posX = actor2.posX + (ptr2 - actor2.posX) / (endTime2 - ticks + 1);
                        actor2.posY = actor2.posY + (ptr3 - actor2.posY) / (endTime2 - ticks + 1);
                        actor2.isActivated();
                    }
                }
                if (endTime >= 0 && actor2 != null) {
                    // The same approach is applied to maxHealth, which is then mirrored into
                    // hitCount, sprite.layer and health2.
                    actor2.maxHealth += ((short) ptr4 - actor2.maxHealth) / (endTime - ticks + 1);
                    final Sprite sprite = actor2.sprite;
                    final int value = actor2.maxHealth;
                    actor2.hitCount = value;
                    sprite.layer = value;
                    actor2.health2 = value;
                    actor2.isActivated();
                }
            }
            // When every block of a level has finished, the level is stopped. If a next level is
            // set and the game is not over, that level is started and each block's offset is reset
            // from its trailing two bytes.
            if (finished) {
                stopEvent(loopCount);
                if (activeLevel >= 0 && !gameOver) {
                    final int i36 = activeLevel;
                    startEvent(i36, true, true);
                    byte[][] level2 = blockTable[loopCount];
                    for (int i37 = 0; i37 < level2.length; i37++) {
                        byte[] command2 = level2[i37];
                        levelCounters[loopCount][i37] = (0 + (command2[command2.length - 2] & 255) + ((command2[command2.length - 1] & 255) << 8));
                    }
                }
            }
        }
    }


    /**
     * Opcodes are numbered from 100, so opcode 100 is entry 0.
     */
    private static int getOpcodeLength(final int opcode) {
        return opcodeTable[opcode - 100];
    }

    /**
     * true writes the first 512 bytes of saveData to record 1, or adds it as the first record.
     * false reads record 1 back into saveData. A read with no records sets loaded instead. Any
     * exception is swallowed, leaving saveData as it was.
     */
    public static void syncSaveRecord(final boolean z) {
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore("/pop.sav", true);
            if (rms.getNumRecords() > 0) {
                if (z) {
                    rms.setRecord(1, saveData, 0, 512);
                    loaded = false;
                } else {
                    rms.getRecord(1, saveData, 0);
                }
            } else if (z) {
                rms.addRecord(saveData, 0, 512);
            } else {
                rms.closeRecordStore();
                loaded = true;
                return;
            }
            rms.closeRecordStore();
        } catch (Exception ignored) {
            try { rms.closeRecordStore(); } catch (Exception e) { }
        }
    }

    /**
     * Sets the byte to 1 and persists the whole record at once.
     */
    private static void writeSaveByte(final int n) {
        writeByte(saveData, n, 1);
        syncSaveRecord(true);
    }

    /**
     * Each key code maps to a single bit. Unmapped codes give 0, so they never show up in any
     * mask.
     */
    private static int keyCodeToFlag(final int n) {
        switch (n) {
            case -7: {
                return 131072;
            }
            case -6: {
                return 262144;
            }
            case -5: {
                return 65536;
            }
            case -4: {
                return 8192;
            }
            case -3: {
                return 4096;
            }
            case -2: {
                return 32768;
            }
            case -1: {
                return 16384;
            }
            case 98: {
                return 256;
            }
            case 102: {
                return 16;
            }
            case 103: {
                return 32;
            }
            case 104: {
                return 64;
            }
            case 106: {
                return 1024;
            }
            case 109: {
                return 1;
            }
            case 110: {
                return 512;
            }
            case 114: {
                return 2;
            }
            case 116: {
                return 4;
            }
            case 117: {
                return 2048;
            }
            case 118: {
                return 128;
            }
            case 121: {
                return 8;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Shifts this frame's presses into a sliding history and returns the first combo matching it,
     * or -1. The history is sized to the first combo, so no combo may be longer. A match discards
     * the history so a combo cannot fire twice from the same presses.
     */
    private static int findComboIndex() {
        if (keyHistory == null) {
            keyHistory = new int[comboSequences[0].length];
        }
        if (anyPressed()) {
            for (int i = 0; i < keyHistory.length - 1; ++i) {
                keyHistory[i] = keyHistory[i + 1];
            }
            keyHistory[keyHistory.length - 1] = keyDownMask;
            for (int j = 0; j < comboSequences.length; ++j) {
                boolean b = true;
                for (int k = 0; k < comboSequences[j].length; ++k) {
                    if (keyHistory[k] != comboSequences[j][k]) {
                        b = false;
                        break;
                    }
                }
                if (b) {
                    keyHistory = null;
                    return j;
                }
            }
        }
        return -1;
    }

    private static void updateKeyState() {
        // holdTicks counts frames since the last frame with a press, and is 1 on the press frame
        // itself.
        if (keyDownMask != 0) {
            holdTicks = 0;
        }
        ++holdTicks;

        // repeatCount is -1 when the held set changes and counts up while it stays the same. It
        // reads 0 on the first frame of a new held set.
        if (keyPrevHeld != clickedKeys) repeatCount = -1;
        if (keyPrevHeld != 0) ++repeatCount;

        keyPrevHeld = clickedKeys;
        // Latch this frame's presses and releases, then clear the accumulators for the next frame.
        keyDownMask = keyPressedMask;
        keyReleasedOld = extraKeys;
        extraKeys = keyPressedMask = 0;
    }

    protected final void keyPressed(final int n) {
        keyPressedMask |= keyCodeToFlag(n);

        // In state 8 with the countdown running, a press is kept out of the held sets.
        if (state == 8 && countdownTimer >= 1) {
            releaseKeys(0xFFFBFFFF);
            return;
        }

        keyPrevHeld |= keyPressedMask;
        clickedKeys |= keyPressedMask;
    }

    protected final void keyReleased(final int n) {
        // A release drops the key from clickedKeys at once. keyPrevHeld keeps it until
        // updateKeyState copies clickedKeys over.
        extraKeys |= keyCodeToFlag(n);
        clickedKeys &= ~extraKeys;
    }

    /**
     * True if any bit of the mask is held.
     */
    public static boolean isKeyHeld(final int n) {
        return (keyPrevHeld & n) != 0x0;
    }

    public static boolean isPressed(int mask) {
        return (keyDownMask & mask) != 0;
    }

    public static boolean isRepeating(int mask) {
        return (keyReleasedOld & mask) != 0;
    }

    private static boolean anyPressed() {
        return keyDownMask != 0;
    }

    /**
     * Also clears the key mask held by Actor.
     */
    public static void clearInputState() {
        clickedKeys = 0;
        keyPrevHeld = 0;
        keyDownMask = 0;
        keyReleasedOld = 0;
        keyPressedMask = 0;
        extraKeys = 0;
        heldKeys = 0;
        Actor.clearKeyMask();
    }

    /**
     * Clears only the given bits in every local mask; other keys, and the Actor mask, keep their
     * state.
     */
    public static void releaseKeys(int mask) {
        clickedKeys &= ~mask;
        keyPrevHeld &= ~mask;
        keyDownMask &= ~mask;
        keyReleasedOld &= ~mask;
        keyPressedMask &= ~mask;
        extraKeys &= ~mask;
        heldKeys &= ~mask;
    }

    private static void drawTitleScreen() {
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        if (backgroundImage == null) {
            loadImages(0);
        }
        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
        Graphics gfxc = screenGraphics;
        int w = screenWidth;
        int h = screenHeight;
        int argbColor = 0xB1080808;
        int x = 0;
        int y = 0;

        // Translucent overlay, rebuilt only when its color or size changes
        if (cachedColor != argbColor || cachedWidth != w || cachedHeight != h) {
            itemIndexes = new int[w * h];
            for (int k = 0; k < itemIndexes.length; k++) {
                itemIndexes[k] = argbColor;
            }
            offscreenImage = Image.createRGBImage(itemIndexes, w, h, true);
            itemIndexes = null;
            cachedColor = argbColor;
            cachedWidth = w;
            cachedHeight = h;
        }
        gfxc.setClip(x, y, w, h);
        gfxc.drawImage(offscreenImage, x, y, 20);
        gfxc.setClip(0, 0, screenWidth, screenHeight);
        font.setPalette(1);
        TileMap fontRef = font;
        Graphics gfx1 = screenGraphics;
        String titleText = getText(0, 7);
        int centerX = screenWidth / 2;
        int centerY = 15;
        fontRef.drawString(gfx1, titleText, centerX, centerY, 3, true);

        screenGraphics.setClip(0, 30, screenWidth, screenHeight - 60);
        String versionText = getText(1, 1024);
        String appVersion = GloftPP10.midlet.getAppProperty("MIDlet-Version");
        int versionTokenIndex;
        // "X.X.X" is 5 characters long and is replaced by a space and the MIDlet-Version property.
        if ((versionTokenIndex = versionText.indexOf("X.X.X")) != -1) {
            versionText = new StringBuffer().append(versionText.substring(0, versionTokenIndex)).append(" ").append(appVersion).append(versionText.substring(versionTokenIndex + 5)).toString();
        }
        TileMap bodyRef = bodyFont;
        short tmpLines[];
        int lineCount = (tmpLines = bodyRef.wrapText(versionText, screenWidth - 2, false))[0];
        // The height used to decide when the scrolled text has fully left the top is one line more
        // than the wrapped text.
        int contentHeight = (bodyFont.getLineHeight() + bodyFont.getLineGap()) * (lineCount + 1);
        TileMap bodyRef2 = bodyFont;
        Graphics gfx2 = screenGraphics;
        int centerX2 = screenWidth >> 1;
        int y2 = scrollPos;
        String text2 = versionText;
        short lines[] = tmpLines;
        Graphics gfx3 = gfx2;
        int x2 = centerX2;
        bodyRef2.drawWrapped(gfx3, text2, lines, x2, y2, 0, -1, 17, -1);
        // Once the text is completely above the view, it restarts near the bottom. Otherwise it
        // moves up 1 pixel each frame, or 6 while keys 33024 are held.
        if (scrollPos + 60 + contentHeight < 0) {
            scrollPos = screenHeight - 30;
        }
        scrollPos--;
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        // clampedTop is cleared only for the arrow drawing and set again afterwards.
        clampedTop = false;
        drawScrollArrows(true, false, screenWidth / 2, screenHeight / 2, screenWidth, screenHeight);
        clampedTop = true;

        // State 22 shows no left label and state 6 shows no right label.
        showMessage(state == 22 ? "" : getText(0, 18), state == 6 ? "" : getText(0, 17));
        if (isPressed(262144) && state == 18) {
            clampedTop = true;
            setState(9);
        } else if ((isPressed(327712) && state == 22) || autoPlay) {
            clampedTop = true;
            // Confirming, or autoPlay, goes to state 25 when save data exists and to state 2
            // otherwise.
            if (GameProgress.hasSaveData()) {
                setState(25);
            } else {
                setState(2);
            }
        } else {
            if (isKeyHeld(65568) || isKeyHeld(16388)) {
            } else if (isKeyHeld(33024)) {
                scrollPos -= 5;
                return;
            } else {
                // Back pops the state and plays sound 57, except in state 22.
                if (isPressed(131072) && state != 22) {
                    popState();
                    playOnFreeChannel(57, 1, 0, true);
                }
                return;
            }
        }
    }

    private static void playSoundEffect(int sound) {
        try {
            if (!MapRenderer.isLoaded(sound)) {
                // If seekChunk returns 0, -1 is passed to startResource instead of the sound
                // index.
                if (seekChunk(sound) == 0) {
                    sound = -1;
                }
                String resourceName = "/21";
                MapRenderer.startResource(resourceName, sound, true);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Does nothing if channel 0 reports state -1 or has no player. Failures, such as a missing
     * VolumeControl, are ignored.
     */
    private static void setVolume(int level) {
        try {
            if (MapRenderer.getChannelState(0) == -1) {
                return;
            }
            Controllable controllable;
            if ((controllable = MapRenderer.players[0]) != null) {
                ((VolumeControl) controllable.getControl("VolumeControl")).setLevel(level);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Ends any fade and puts the music volume back to 100.
     */
    private static void resetTrack() {
        currentTrack = -1;
        currentSlot = -1;
        fadeVolume = 100;
        setVolume(100);
        fadeElapsed = 0;
        fading = false;
    }

    /**
     * Stops the channel only when musicOn or sfxOn is set.
     */
    private static void stopSound(int channel) {
        if (musicOn || sfxOn) {
            MapRenderer.stopChannel(channel);
        }
    }

    /**
     * Negative tracks are ignored. resetTrack clears currentTrack and currentSlot, so they must be
     * assigned after it is called.
     */
    public static void playTrack(int track, int slot) {
        if (musicOn) {
            if (track >= 0) {
                MapRenderer.startSound(0, track, slot, 100, 0);
                resetTrack();
                currentTrack = track;
                currentSlot = slot;
            }
        }
    }

    public static void stopMusic() {
        resetTrack();
        stopSound(0);
    }

    public static void stopAllSounds() {
        stopSound(1);
        stopSound(2);
    }

    public static void playSfx(int sfx, int volume, int pan) {
        playOnFreeChannel(sfx, volume, pan, true);
    }

    /**
     * Channel 0 carries music; effects use channels 1 and 2. When every usable channel is busy,
     * the effect is dropped unless stealing is allowed, and dirty2 always forbids it.
     */
    public static void playOnFreeChannel(int sfx, int volume, int pan, boolean allowSteal) {
        if (sfxOn && sfx >= 0) {
            int channel = -1;
            boolean musicBusy = false;
            try {
                musicBusy = MapRenderer.isBusy(0);
            } catch (Exception ex1) {
            }
            // While isReady is set in state 8, effects are skipped as long as music is playing.
            if (isReady && musicBusy && state == 8) {
                return;
            }
            if (dirty2) {
                allowSteal = false;
            }
            if (!isReady) {
                // A busy check that throws leaves that channel unchosen.
                for (int ch = 1; ch <= 2; ch++) {
                    try {
                        if (!MapRenderer.isBusy(ch)) {
                            channel = ch;
                            break;
                        }
                    } catch (Exception ex2) {
                    }
                }
                if (channel == -1) {
                    if (!allowSteal) return;

                    // Both effect channels are busy, so one is taken over: channel 1 when its
                    // priority value is higher, otherwise channel 2.
                    int p1 = MapRenderer.getPriority(1, 2);
                    int p2 = MapRenderer.getPriority(2, 2);
                    channel = (p1 > p2) ? 1 : 2;
                }
            } else {
                // In this mode only channel 1 is used for effects.
                try {
                    if (!MapRenderer.isBusy(1)) {
                        channel = 1;
                    }
                } catch (Exception ex3) {
                }
                if (channel == -1) {
                    if (!allowSteal) return;
                    channel = 1;
                }
            }
            MapRenderer.startSound(channel, sfx, volume, 100, pan);
        }
    }

    private static void updateMusic() {
        if (busy) {
            return;
        }
        if (player != null) {
            if ((player.lastState == 281) || (player.lastState == 279) || (player.lastState == 266) || (player.lastState == 279)) {
                if (player.frame == 1) {
                    stopAllSounds();
                }
            }
        }
        if (!musicOn) return;

        boolean musicBusy = false;
        try {
            musicBusy = MapRenderer.isBusy(0);
        } catch (Exception ex) {
        }

        // During a fade the volume drops 10 points per second. For example, 2500 ms gives 100 -
        // 25000 / 1000 = 75, and at 10000 ms it reaches 0.
        if (fading) {
            fadeElapsed += frameDelta;
            if ((fadeVolume = 100 + -10 * fadeElapsed / 1000) < 0) {
                fadeVolume = 0;
            }
            if (fadeVolume == 0) {
                // resetTrack sets fadeVolume back to 100, so the setVolume call below restores
                // full volume for the next track.
                resetTrack();
                stopSound(0);
            }
            setVolume(fadeVolume);
            return;
        }

        // In state 8 outside a menu, a random track from trackList starts on slot 1 after 60000 ms
        // with no music. Any music that is playing resets this timer.
        if (state == 8 && !inMenu) {
            if (musicBusy) {
                idleTimer = 0;
                return;
            }
            idleTimer += frameDelta;
            if (idleTimer > 60000) {
                idleTimer = 0;
                currentTrack = trackList[randomRange(0, trackList.length)];
                playTrack(currentTrack, 1);
            }
        }
    }


    /**
     * Each entry starts with two digits, the type and the subtype, followed by the label. For
     * example, "12 Options" gives type 1, subtype 2 and the label "Options". Entries shorter than
     * two characters throw. The menu arrays must hold last - first + 1 entries.
     */
    public static boolean loadMenu(int chapter, int table, int first, int last) {
        // first == -1 leaves all menu state unchanged.
        if (first == -1) {
            return false;
        }
        else {
            chapterState = chapter;
            // A reversed range is narrowed to the single entry at first.
            if (last < first) {
                last = first;
            }
            menuLength = last - first + 1;
            for (int i = 0; i < menuLength; i++) {
                String entry = getText(table, first + i);
                menuTypes[i] = entry.charAt(0) - 48;
                menuSubtypes[i] = entry.charAt(1) - 48;
                menuLabels[i] = entry.substring(2, entry.length()).trim();
            }
            // Opening a menu resets the cursor, the first two keyBuffer slots, the camera
            // velocities and the active slot.
            menuCursor = 0;
            for (int i = 0; i < 2; i++) {
                keyBuffer[i] = 0;
            }
            cameraVelX = 0;
            cameraVelY = 0;
            activeSlotIndex = -1;
            return true;
        }
    }

    private static void drawSeparator(int y) {
        drawHorizontalBand(y, 52);
    }

    /**
     * A negative height draws the band above y. The two border lines sit just above y and just
     * above y + height.
     */
    private static void drawHorizontalBand(int y, int height) {
        drawRepeatedBand(screenGraphics, 0, y + (height < 0 ? height : 0), screenWidth, Math.abs(height), 0xAF000000);
        screenGraphics.setColor(0x3274C2);
        screenGraphics.fillRect(0, y - 2, screenWidth, 1);
        screenGraphics.fillRect(0, y + height - 2, screenWidth, 1);
        screenGraphics.setColor(0x4DD3EA);
        screenGraphics.fillRect(0, y - 1, screenWidth, 1);
        screenGraphics.fillRect(0, y + height - 1, screenWidth, 1);
    }

    static void openTextPanel(int row, int index, int icon) {
        pauseRequested = true;
        textRow = row;
        textIndex = index;
        selectedIcon = icon;
    }

    static void closeTextPanel() {
        pauseRequested = false;
        textPanelReady = false;
    }

    private static void drawTextPanel() {
        try {
            active = false;
            // The gradient is 40 high but is drawn in 18-row strips; the clip trims the third
            // strip.
            drawGradientRect(screenGraphics, 0, 0, screenWidth, 40, 0xff000000, 0, 1);

            if (selectedIcon != -1) iconSprite.paintTile(screenGraphics, selectedIcon, 0, 0, 53, 0, 0, 0);

            String text = getText(textIndex, textRow);
            int textX = 3;
            if (selectedIcon != -1) textX += 34;

            // Each placeholder token is replaced by spaces and its item icon is drawn into the gap
            for (int i = 0; i < placeholders.length; i++) {
                int tokenPos;
                if ((tokenPos = text.indexOf(placeholders[i])) != -1) {
                    String head = text.substring(0, tokenPos);
                    int itemWidth = sprites[4].map.getFrameWidth(sprites[4].map.getFrameIndex(itemCounts[i], 0));
                    int iconXp = textX + itemWidth / 2;
                    int numSpaces = itemWidth / measureText(" ") + 1; String spaces = " ";
                    for (int f = 0; f < numSpaces << 1; f++) {
                        spaces = new StringBuffer().append(spaces).append(" ").toString();
                    }
                    text = new StringBuffer().append(head).append(spaces).append(text.substring(tokenPos + 1)).toString();
                    short tmpLines[];
                    int lineCount = (tmpLines = bodyFont.wrapText(head, maxTextWidth, false))[0];
                    textX = iconXp + tmpLines[(lineCount - 1 << 1) + 2] % maxTextWidth;

                    int iconYp = 6 + (lineCount - 1) * (5 + bodyFont.getLineHeight());
                    // If the icon would pass the right edge, it moves to the start of a new line
                    // and a line break is put into the text before the gap.
                    if (textX + 7 + itemWidth > screenWidth) {
                        textX = itemWidth / 2;
                        iconYp += (lineCount + 2) * 5;
                        text = new StringBuffer().append(head).append("\n ").append(text.substring(tokenPos + 1)).toString();
                    }

                    int itemIndex = itemCounts[i];
                    sprites[4].paintTile(screenGraphics, itemIndex, 0, textX + 7, iconYp + 4, 0, 0, 0);
                }
                // Stepping i back makes the loop search for the same placeholder again, so every
                // occurrence is handled before moving on.
                if ((tokenPos = text.indexOf(placeholders[i])) != -1) {
                    i--;
                }
            }

            // The panel text uses a spacing of 5, which reset() undoes after drawing.
            bodyFont.lineGap = 5;
            if (selectedIcon != -1) {
                drawText(bodyFont, screenGraphics, text, 37, 7, screenWidth - 37 - 2, 20);
            } else {
                drawText(bodyFont, screenGraphics, text, 7, 6, screenWidth - 14, 20);
            }

            bodyFont.resetState();
        } catch (Exception ex) {
        }
    }

    static void startScreenFade(int steps, int dir, int color) {
        fadingOut = true;
        screenFadeStep = steps;
        screenFadeColor = color;
        // dir 1 runs the fade the other way, from full colour back to clear.
        if (dir == 1) {
            screenFadeStep = -screenFadeStep;
        }
    }

    static void stopScreenFade() {
        fadingOut = false;
        screenFadeStep = 0;
    }

    /**
     * The whole of menuFlags is filled with one colour and drawn in 18-row strips, with the clip
     * cutting off the last strip.
     */
    private static void drawRepeatedBand(Graphics graphics, int x, int y, int width, int height, int color) {
        for (int i = 0; i < menuFlags.length; i++) {
            menuFlags[i] = color;
        }
        graphics.setClip(0, y, width, height);
        for (int row = y; row < y + height; row += 18) {
            drawTransformed(graphics, menuFlags, 0, rowWidth, 0, row, rowWidth, 18, true, true, 0);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws a gradient in strips of 18 rows through menuFlags, which must hold at least 18 *
     * rowWidth ints. Mode 1 fades from fromColor at the top to toColor over height rows; any other
     * mode fades across the width instead. The last strip is still computed in full; only the
     * rectangle is drawn, since not every device clips drawRGB.
     */
    private static void drawGradientRect(Graphics graphics,
                                         int x, int y,
                                         int width, int height,
                                         int fromColor, int toColor,
                                         int mode) {
        int a1 = fromColor >>> 24;
        int r1 = (fromColor >> 16) & 0xFF;
        int g1 = (fromColor >> 8) & 0xFF;
        int b1 = fromColor & 0xFF;
        int a2 = toColor >>> 24;
        int r2 = (toColor >> 16) & 0xFF;
        int g2 = (toColor >> 8) & 0xFF;
        int b2 = toColor & 0xFF;
        int aAcc = a1 << 8;
        int rAcc = r1 << 8;
        int gAcc = g1 << 8;
        int bAcc = b1 << 8;
        graphics.setClip(x, y, width, height);
        int da = a2 - a1;
        // Per-row steps are in 8.8 fixed point, so height must not be zero. Example: alpha 255 to
        // 0 over 40 rows gives (-255 << 8) / 40 = -1632, and the first row's alpha is (65280 -
        // 1632) >> 8 = 248 before rounding.
        int dA = (da << 8) / height;
        int dr = r2 - r1;
        int dR = (dr << 8) / height;
        int dg = g2 - g1;
        int dG = (dg << 8) / height;
        int db = b2 - b1;
        int dB = (db << 8) / height;

        for (int row = y; row < y + height; row += 18) {
            if (mode == 1) {
                for (int line = 0; line < 18; line++) {
                    aAcc += dA;
                    rAcc += dR;
                    gAcc += dG;
                    bAcc += dB;

                    int ca = (((aAcc + (angleScale >> 1)) >> 8) & 0xFF) << 24;

                    int cr = (((rAcc + (angleScale >> 1)) >> 8) & 0xFF) << 16;

                    int cg = (((gAcc + (angleScale >> 1)) >> 8) & 0xFF) << 8;

                    int cb = (((bAcc + (angleScale >> 1)) >> 8) & 0xFF);

                    int finalColor = ca | cr | cg | cb;

                    for (int col = 0; col < rowWidth; col++) {
                        menuFlags[col + line * rowWidth] = finalColor;
                    }
                }
            } else {
                for (int line = 0; line < 18; line++) {
                    if (height > 18) {
                        if (row + 18 > y + height && line > row - y - height) break;
                    }
                    // Only the first row of each strip is computed per column; the other 17 rows
                    // are copied from it because the colour does not change down the strip.
                    if (line == 0) {
                        for (int col = 0; col < rowWidth; col++) {
                            aAcc = a1 - (a1 - a2) * col / width;
                            rAcc = r1 - (r1 - r2) * col / width;
                            gAcc = g1 - (g1 - g2) * col / width;
                            bAcc = b1 - (b1 - b2) * col / width;

                            int cr = (rAcc & 0xFF) << 16;
                            int cg = (gAcc & 0xFF) << 8;
                            int cb = bAcc & 0xFF;
                            int ca = (aAcc & 0xFF) << 24;
                            int finalColor = ca | cr | cg | cb;
                            menuFlags[col + line * rowWidth] = finalColor;
                        }
                    } else {
                        System.arraycopy(menuFlags, 0, menuFlags, line * rowWidth, rowWidth);
                    }
                }
            }
            graphics.drawRGB(menuFlags, 0, rowWidth, x, row, Math.min(width, rowWidth), Math.min(18, y + height - row), true);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Marks pixels inside the ellipse inscribed in w by h with color and the rest with fully
     * transparent white. The test is dx²/halfW² + dy²/halfH² <= 1 multiplied through by rx * ry,
     * so halfW * halfH must stay below about 46341 to avoid int overflow.
     */
    static void fillCircleMask(int[] mask, int w, int h, int color) {
        int halfW = w / 2;
        int halfH = h / 2;
        int rx = halfW * halfW;
        int ry = halfH * halfH;
        int limit = rx * ry;

        for (int y = 0; y < h; y++) {
            int rowBase = y * w;
            int dy = y - halfH;
            int dy2 = dy * dy;
            for (int x = 0; x < w; x++) {
                int dx = x - halfW;
                if (ry * dx * dx + rx * dy2 <= limit) {
                    mask[x + rowBase] = color;
                } else mask[x + rowBase] = 0x00FFFFFF;
            }
        }
    }

    static void drawAlphaRect(Graphics graphics, int x, int y, int width, int height, int alpha) {
        // The mask is built in menuFlags, so width * height may not exceed 18 * rowWidth pixels;
        // larger areas are not drawn at all.
        if (width * height > 18 * rowWidth)
        {
            new StringBuffer().append("**** error  s_iAlphaRect is too small, need").append(width * height);
            return;
        }
        graphics.setClip(x, y, width, height);
        fillCircleMask(menuFlags, width, height, alpha);
        drawTransformed(graphics, menuFlags, 0, width, x, y, width, height, true, true, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }


    static void drawVerticalSlider(Graphics graphics,
                                   int x, int y, int width,
                                   int value, int maxValue) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // A value of 36 fills the frame's inside exactly, so larger values are capped to stay
        // within the 37-wide outline.
        if (value > 36) {
            value = 36;
        }
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(x - 18, y, 37, 5);
        graphics.setColor(0xFF0000);
        graphics.fillRect((x - 18) + 1, y + 1, value, 4);
    }

    /**
     * Draws a horizontal bar 2 * halfWidth wide; the gradient layers narrow by 1 pixel per side.
     * The knob sits value / 10 pixels from sliderX, so value 50 puts it 5 pixels right of center.
     * With halfWidth 0 the gradient loop does not run, so there is no division by zero.
     */
    static void drawSlider(Graphics g, int sliderX, int barY, int halfWidth, int value) {
        g.setColor(0x55000A);
        g.fillRect(sliderX - halfWidth - 1, barY - 1, (halfWidth << 1) + 2, 7);
        for (int i = 0; i < halfWidth; i++) {
            g.setColor(((236 + i * (255 - 236) / halfWidth) << 16) + ((21 + i * (246 - 21) / halfWidth) << 8) + (0 + i * (243 - 0) / halfWidth));
            g.fillRect(sliderX - halfWidth + i, barY, (halfWidth << 1) - (i << 1), 5);
        }
        g.setColor(0x552E00);
        g.fillRect(sliderX + value / 10 - 2, barY - 3, 5, 11);
        g.setColor(0xFFFF8A);
        g.fillRect(sliderX + value / 10 - 1, barY - 2, 3, 9);
        g.setColor(0xFFFFFF);
        g.fillRect(sliderX + value / 10 - 0, barY - 1, 1, 7);
    }

    /**
     * Draws a vertical bar 120 tall centred on centerY. The knob sits value / 10 pixels below the
     * centre, so values from -600 to 600 keep it on the bar.
     */
    static void drawProgressBar(Graphics g, int barX, int centerY, int height, int value) {
        g.setColor(0x55000A);
        g.fillRect(barX - 1, centerY - 60 - 1, 7, 122);
        for (int i = 0; i < 60; i++) {
            g.setColor(((236 + i * (255 - 236) / 60) << 16) + ((21 + i * (246 - 21) / 60) << 8) + (0 + i * (243 - 0) / 60));
            g.fillRect(barX, centerY - 60 + i, 5, 120 - (i << 1));
        }
        g.setColor(0x552E00);
        g.fillRect(barX - 3, centerY + value / 10 - 2, 11, 5);
        g.setColor(0xFFFF8A);
        g.fillRect(barX - 2, centerY + value / 10 - 1, 9, 3);
        g.setColor(0xFFFFFF);
        g.fillRect(barX - 1, centerY + value / 10 - 0, 7, 1);
    }

    /**
     * Slots are pairs; only the even slot of each of the 40 pairs is set to -1, and the odd slots
     * keep their old values.
     */
    private static void initPalette() {
        if (paletteBuffer == null) {
            paletteBuffer = new int[80];
        }
        int i;
        for (i = 0; i < 40; i++) {
            paletteBuffer[i << 1] = -1;
        }
        paletteIndex = -1;
    }


   private static void initMenu() {
      dirty = false;
      clampedLeft = true;
      clampedRight = true;
      clampedTop = true;
      clampedBottom = true;
      switch (menuMode2) {
         case 0: {
            currentItemId = 0;
            animTimer = 0;
            unlockCount = 0;
            availableLevels = null;
            // itemCount is 7 in the extended build. Otherwise it is save byte 6 plus one, capped
            // at 7.
            if (alwaysOpen) {
               itemCount = 7;
            } else {
               itemCount = saveData[6] + 1;
               if (itemCount > 7) {
                  itemCount = 7;
               }
            }
            // level states are stored in the save data from offset 179 on
            for (int level = 0; level < levelInfo.length; ++level) {
               levelInfo[level][1] = saveData[level + 179];
               if (itemCount >= pixelScratchA[level] + 1) {
                  ++unlockCount;
                  if (levelInfo[level][1] == 2) {
                     levelInfo[level][1] = 0;
                  }
                  continue;
               }
               levelInfo[level][1] = 2;
            }
            // Exactly the levels whose state is not 2 were counted in unlockCount, so this array
            // is filled with no gaps.
            availableLevels = new int[unlockCount][];
            int slot = 0;
            for (int level = 0; level < levelInfo.length; ++level) {
               if (levelInfo[level][1] != 2) {
                  availableLevels[slot] = new int[3];
                  availableLevels[slot][0] = levelInfo[level][0];
                  availableLevels[slot][1] = levelInfo[level][1];
                  // Keeps the level's index in levelInfo, so its cost can be looked up in
                  // costValues later.
                  availableLevels[slot][2] = level;
                  ++slot;
               }
            }
            break;
         }
         case 1:
            break;
         case 2: {
            int total = levelIds2.length;
            int margin = cursorSprite.getFrameWidth(0);
            // Number of list rows that fit between the bars, capped at the entry count. With
            // screenHeight 240, margin 10 and font height 14 this is (240 - 74 - 20) / 34 = 4.
            // lastVisible is exclusive.
            int fitting = (Settings.screenHeight - 74 - (margin << 1)) / (font.getHeight() + 20);
            visibleCount = fitting > total ? total : fitting;
            menuCursor2 = 0;
            firstVisible = 0;
            lastVisible = visibleCount;
            return;
         }
         case 3: {
            int total = artIds.length;
            int margin = cursorSprite.getFrameWidth(0);
            int fitting = (Settings.screenHeight - 74 - (margin << 1)) / (font.getHeight() + 20);
            visibleCount = fitting > total ? total : fitting;
            menuCursor2 = 0;
            firstVisible = 0;
            lastVisible = visibleCount;
            return;
         }
         default:
            return;
      }
      // Only modes 0 and 1 get this far; modes 2 and 3 returned above.
      menuCursor2 = 0;

      openResource("/5");
      if (sprites[24] != null) {
         for (int block = 5; block <= 6; ++block) {
            sprites[24].loadData(block - 5, readPackedBlock(block));
         }
         sprites[24].setFlags(1);
      }
      if (sprites[levelInfo[menuCursor2][0]] != null) {
         activeText = sprites[levelInfo[menuCursor2][0]].map;
      }
      openResource("/5");
      for (int block = 0; block <= 4; ++block) {
         activeText.loadData(block, readPackedBlock(block));
      }
      clearLevels();
      if (menuMode2 == 1) {
         // Save layout: level states start at 179, item states follow right after them, and the
         // selected entry is read from 179 + levels + items + 1.
         currentLevel = saveData[179 + levelInfo.length + itemInfo.length + 1];
         activeText.setPalette(directionTable[menuCursor2][0]);
         activeText.setDataSlot(directionTable[menuCursor2][1]);
      } else {
         activeText.setPalette(directionTable[4][0]);
         activeText.setDataSlot(directionTable[4][1]);
      }
      for (int item = 0; item < itemInfo.length; ++item) {
         itemInfo[item][1] = saveData[179 + levelInfo.length + item];
      }
      // In mode 1, if entry 0 is selected but item 0 is not owned, the selection falls back to 4.
      if (menuMode2 == 1 && currentLevel == 0 && itemInfo[currentLevel][1] != 1) {
         currentLevel = 4;
      }
      currentItemId = itemTable[menuCursor2][0];
   }

   private static void drawMenuList() {
      heroSprite.getFrameWidth(10);

      // Centres the visible block: each row takes fontHeight + 20 pixels, and there is no gap
      // after the last row. With 4 rows, a 34 px pitch and screenHeight 240, the top is 120 - 58 =
      // 62. It is then shifted up by firstVisible rows, so rows can be placed by their absolute
      // index.
      int top = (Settings.screenHeight >> 1) - ((font.getHeight() + 20) * visibleCount - 20) / 2;
      drawScrollArrows(true, false, Settings.screenWidth >> 1, Settings.screenHeight >> 1, Settings.screenWidth, Settings.screenHeight - 74);
      top -= firstVisible * (font.getHeight() + 20);

      for (int row = firstVisible; row < lastVisible; ++row) {
         if (menuCursor2 == row) {
            font.setPalette(1);
            heroSprite.paintOffset(screenGraphics, 16, 30, top + (font.getHeight() + 20) * row, 0, 0, 0);
         } else {
            heroSprite.paintOffset(screenGraphics, 17, 30, top + (font.getHeight() + 20) * row, 0, 0, 0);
            font.setPalette(0);
         }

         if (menuMode2 == 2) {
            font.drawString(screenGraphics, getText(0, titleIds[row]), Settings.screenWidth >> 1, top + (font.getHeight() + 20) * row, 3, true);
         } else {
            font.drawString(screenGraphics, getText(0, itemTextIds[row]), Settings.screenWidth >> 1, top + (font.getHeight() + 20) * row, 3, true);
         }
      }

   }

   private static void showDialog(String text, int style, boolean leftKey, boolean rightKey) {
      showTextBox(text, style, getText(0, 15), getText(0, 16));
   }

   private static void showTextBox(String text, int style, String firstLabel, String secondLabel) {
      short[] lines;
      short lineCount;
      // wrapText returns the line count in element 0. The 320x60 box grows by one line spacing for
      // each line beyond two, split evenly above and below offsetY.
      if ((lineCount = (lines = bodyFont.wrapText(text, Settings.screenWidth, false))[0]) > 2) {
         int extraHeight = (lineCount - 2) * font.getLineHeight();
         screenGraphics.setClip(Settings.boxX, Settings.boxY - extraHeight / 2 - 1, 320, extraHeight + 60);
         screenGraphics.setColor(0);
         screenGraphics.fillRect(Settings.boxX, Settings.boxY - extraHeight / 2 - 1, 319, extraHeight + 59);
         screenGraphics.setColor(16777215);
         screenGraphics.drawRect(Settings.boxX, Settings.boxY - extraHeight / 2 - 1, 319, extraHeight + 59);
      } else {
         screenGraphics.setClip(Settings.boxX, Settings.boxY, 320, 60);
         screenGraphics.setColor(0);
         screenGraphics.fillRect(Settings.boxX, Settings.boxY, 319, 59);
         screenGraphics.setColor(16777215);
         screenGraphics.drawRect(Settings.boxX, Settings.boxY, 319, 59);
      }

      // The body font's style is restored after drawing, so the dialog's style does not carry over
      // to later text.
      int previousStyle = bodyFont.getPalette();
      bodyFont.setPalette(style);
      bodyFont.drawWrapped(screenGraphics, text, lines, Settings.boxX + 160, Settings.boxY + 30, 0, -1, 3, -1);
      bodyFont.setPalette(previousStyle);
      // The clip is narrowed to the bottom 30 px strip before the soft-key labels are drawn.
      screenGraphics.setClip(0, Settings.screenHeight - 30, Settings.screenWidth, 30);
      drawMessage(secondLabel, firstLabel, true, true);
   }


   /**
    * Sums the character widths in the font's current style, so set the style before measuring.
    */
   private static int measureText(String text) {
      int width = 0;

      for (int index = 0; index < text.length(); ++index) {
         width += font.charWidth(text.charAt(index));
      }

      return width;
   }


   private static void drawScrollArrows(boolean vertical, boolean horizontal, int centerX, int centerY, int width, int height) {
      drawArrowsByMode(1, vertical, horizontal, centerX, centerY, width, height);
   }

   private static void drawArrowsByMode(int mode, boolean vertical, boolean horizontal, int centerX, int centerY, int width, int height) {
      int left = centerX - width / 2;
      int top = centerY - height / 2;
      // Mode 0 draws animated arrows, with the frame taken from animFrame modulo the frame count.
      // Mode 1 shows frame 1 while the matching key is pressed or held, and frame 0 otherwise.
      // Each arrow is drawn only while its clamped flag is set. Right and bottom arrows mirror
      // left and top about the screen edges.
      switch (mode) {
         case 0: {
            if (horizontal) {
               if (clampedLeft) {
                  backgroundSprite.paintTile(screenGraphics, 15, animFrame % backgroundSprite.getFrameCount(15), left, centerY, 0, 0, 0);
               }

               if (clampedRight) {
                  backgroundSprite.paintTile(screenGraphics, 15, animFrame % backgroundSprite.getFrameCount(15), Settings.screenWidth - left, centerY, 1, 0, 0);
               }
            }

            if (vertical) {
               if (clampedTop) {
                  backgroundSprite.paintTile(screenGraphics, 15, animFrame % backgroundSprite.getFrameCount(15), centerX, top, 4, 0, 0);
               }

               if (clampedBottom) {
                  backgroundSprite.paintTile(screenGraphics, 15, animFrame % backgroundSprite.getFrameCount(15), centerX, height + top, 5, 0, 0);
               }
            }
            break;
         }
         case 1: {
            if (horizontal) {
               if (clampedLeft) {
                  if (!isPressed(4112) && !isKeyHeld(4112)) {
                     cursorSprite.paintOffset(screenGraphics, 0, left, centerY, 0, 0, 0);
                  } else {
                     cursorSprite.paintOffset(screenGraphics, 1, left, centerY, 0, 0, 0);
                  }
               }

               if (clampedRight) {
                  if (!isPressed(8256) && !isKeyHeld(8256)) {
                     cursorSprite.paintOffset(screenGraphics, 0, Settings.screenWidth - left, centerY, 1, 0, 0);
                  } else {
                     cursorSprite.paintOffset(screenGraphics, 1, Settings.screenWidth - left, centerY, 1, 0, 0);
                  }
               }
            }

            if (vertical) {
               if (clampedTop) {
                  if (!isPressed(16388) && !isKeyHeld(16388)) {
                     cursorSprite.paintOffset(screenGraphics, 0, centerX, top, 4, 0, 0);
                  } else {
                     cursorSprite.paintOffset(screenGraphics, 1, centerX, top, 4, 0, 0);
                  }
               }

               if (clampedBottom) {
                  if (!isPressed(33024) && !isKeyHeld(33024)) {
                     cursorSprite.paintOffset(screenGraphics, 0, centerX, Settings.screenHeight - top, 5, 0, 0);
                  } else {
                     cursorSprite.paintOffset(screenGraphics, 1, centerX, Settings.screenHeight - top, 5, 0, 0);
                  }
               }
            }
         }
      }

   }


   private static void drawLevelScreen() {
      screenGraphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, Settings.screenWidth, Settings.screenHeight);
      String actionLabel = getText(0, 17);
      String backLabel = getText(0, 18);
      int count = 0;
      int locked = 0;
      // Cases 0, 1 and 4 fall through on purpose. Case 0 sets the count, case 1 overrides it only
      // in mode 1, and the shared drawing below runs for all three.
      switch (menuMode2) {
         case 0:
            if (infoMode) {
               count = itemTable[categoryIndex].length;
            } else {
               count = unlockCount;
            }
         case 1:
            if (menuMode2 == 1) {
               count = itemInfo.length;
            }
         case 4:
            // An entry with state 0 is shown as locked and gets the locked action label. In mode 1
            // the current selection gets its own label.
            if (menuMode2 == 0 && !infoMode) {
               if (availableLevels[menuCursor2][1] == 0) {
                  actionLabel = getText(0, 102);
                  locked = 1;
               } else {
                  actionLabel = getText(0, 112);
               }
            }

            if (menuMode2 == 1) {
               if (itemInfo[menuCursor2][1] == 0) {
                  actionLabel = getText(0, 102);
                  locked = 1;
               } else if (currentLevel == menuCursor2) {
                  actionLabel = getText(0, 104);
               } else {
                  actionLabel = getText(0, 103);
               }
            }

            // No action label is shown while the info view or the sub-menu message is up.
            if (infoMode || isSubMenuActive) {
               actionLabel = "";
            }

            int previewY;
            previewY = 142;

            if (infoMode) {
               previewY = (Settings.screenHeight >> 1) + activeText.getFrameHeight(activeText.getFrameIndex(currentItemId, 0)) / 2;
            }

            // The preview is drawn once in full. It is drawn again with transform 2, clipped to
            // the 60 px strip below previewY, and the gradient bands are painted over that strip.
            if (activeText != null) {
               activeText.drawAnimationFrame(screenGraphics, currentItemId, animTimer, Settings.screenWidth >> 1, previewY, 0, 0, 0);
            }

            screenGraphics.setClip(0, previewY, Settings.screenWidth, 60);
            if (activeText != null) {
               activeText.drawAnimationFrame(screenGraphics, currentItemId, animTimer, Settings.screenWidth >> 1, previewY, 2, 0, 0);
            }

            drawGradientRect(screenGraphics, 0, previewY, Settings.screenWidth, 40, 805306368, -16777216, 1);
            drawGradientRect(screenGraphics, 0, previewY + 40, Settings.screenWidth, 20, -16777216, -16777216, 1);
            if (infoMode) {
               heroSprite.paintOffset(screenGraphics, 18, 0, buttonBarY, 0, 0, 0);
               heroSprite.paintOffset(screenGraphics, 18, 0, Settings.screenHeight - buttonBarY, 2, 0, 0);
            } else {
               heroSprite.paintOffset(screenGraphics, 18, 0, 37, 0, 0, 0);
               heroSprite.paintOffset(screenGraphics, 18, 0, Settings.screenHeight - 37, 2, 0, 0);
            }

            if (locked != 0) {
               cursorSprite.paintOffset(baseGraphics, 2, (Settings.screenWidth >> 1) - 10, (Settings.screenHeight >> 1) - 13, 0, 0, 0);
            }

            // Side arrows are shown only when there is more than one entry to page through.
            if (count > 1) {
               drawScrollArrows(false, true, Settings.screenWidth >> 1, Settings.screenHeight >> 1, Settings.screenWidth, Settings.screenHeight - 74);
            }

            if (cellRow != -1 && !infoMode) {
               font.setPalette(1);
               font.drawString(screenGraphics, getText(0, cellRow), Settings.screenWidth / 2, font.getHeight(), 3, true);
            } else if (infoMode) {
               font.setPalette(1);
               if (menuMode2 == 0) {
                  font.drawString(screenGraphics, getText(0, labelIds[categoryIndex]), Settings.screenWidth / 2, font.getHeight(), 3, true);
               }
            }

            int coinWidth = backgroundSprite.getFrameWidth(backgroundSprite.getFrameIndex(26, 0));
            String coinsText = getLocalizedText(coins);
            int textY = Settings.screenHeight - 37 - font.getHeight() * 3 + 5;
            if (infoMode) {
               textY = Settings.screenHeight - 37 - font.getHeight();
            }

            font.drawString(screenGraphics, new StringBuffer().append(menuCursor2 + 1).append(" / ").append(count).toString(), Settings.screenWidth / 2, textY + (infoMode ? 0 : font.getHeight() << 1), 3, true);
            if (!infoMode) {
               backgroundSprite.paintTile(screenGraphics, 26, animFrame2, 10, 55, 0, 0, 0);
               font.drawString(screenGraphics, coinsText, coinWidth + 10, 55, 6, true);
               if (locked != 0) {
                  // Locked entries cost 300 by default. In mode 0 the cost comes from costValues,
                  // indexed by the level's original index and not by the cursor position.
                  int price = 300;
                  if (menuMode2 == 0) {
                     price = costValues[availableLevels[menuCursor2][2]];
                  }

                  int priceWidth = measureText(getLocalizedText(price));
                  font.drawString(screenGraphics, getLocalizedText(price), Settings.screenWidth / 2, textY + 10, 3, true);
                  backgroundSprite.paintTile(screenGraphics, 26, animFrame2, (Settings.screenWidth >> 1) - priceWidth / 2 - coinWidth, textY + 10, 0, 0, 0);
               } else {
                  font.setPalette(3);
                  String statusText;
                  if (menuMode2 == 1 && currentLevel == menuCursor2) {
                     statusText = getText(0, 141);
                  } else {
                     statusText = getText(0, 142);
                  }

                  font.drawString(screenGraphics, statusText, Settings.screenWidth / 2, textY, 3, true);
               }
            }

            if (isSubMenuActive) {
               drawMessageBox(getText(0, 143), Settings.screenWidth >> 1, (Settings.screenHeight >> 1) - 26);
               // The sub-menu message stays up until animFrame reaches a multiple of twice
               // ScreenConfig.cellSize.
               if (animFrame % (ScreenConfig.cellSize << 1) == 0) {
                  isSubMenuActive = false;
               }
            }
            drawMessage(backLabel, actionLabel, false, false);
            break;
         default:
            drawMessage(backLabel, actionLabel, false, false);
            break;
         case 2:
         case 3:
            heroSprite.getFrameHeight(14);
            if (infoMode) {
               screenGraphics.drawImage(backImage, imageX, imageY, 0);
               heroSprite.paintOffset(screenGraphics, 18, 0, buttonBarY, 0, 0, 0);
               heroSprite.paintOffset(screenGraphics, 18, 0, Settings.screenHeight - buttonBarY, 2, 0, 0);
               if (cellRow != -1) {
                  font.setPalette(1);
                  font.drawString(screenGraphics, getText(0, itemTextIds[menuCursor2]), Settings.screenWidth / 2, font.getHeight(), 3, true);
               }

               if (scrollDone) {
                  drawScrollArrows(true, true, Settings.screenWidth >> 1, Settings.screenHeight >> 1, Settings.screenWidth, Settings.screenHeight - 74);
               }

               drawMessage(backLabel, "", false, false);
            } else {
               if (menuMode2 == 2) {
                  // The action label is hidden for the track that is already playing.
                  if (menuMode2 == 2 && currentTrack == levelIds2[menuCursor2]) {
                     actionLabel = "";
                  } else {
                     actionLabel = getText(0, 111);
                  }
               } else {
                  actionLabel = getText(0, 112);
               }

               heroSprite.paintOffset(screenGraphics, 18, 0, 37, 0, 0, 0);
               heroSprite.paintOffset(screenGraphics, 18, 0, Settings.screenHeight - 37, 2, 0, 0);
               if (cellRow != -1) {
                  font.setPalette(1);
                  font.drawString(screenGraphics, getText(0, cellRow), Settings.screenWidth / 2, font.getHeight(), 3, true);
               }

               drawMenuList();
               drawMessage(backLabel, actionLabel, false, false);
            }
            break;
      }
   }

   protected final void startGame() {
      // A second call is ignored once errorCode is 0 or more, so only one game thread is ever
      // started. The run loop sets errorCode back to -1 when it fails.
      if(errorCode >= 0) {
         return;
      }

      screenWidth = 320;
      screenHeight = 240;
      inBuffer = new byte[bufferSize];
      outBuffer = new byte[bufferSize];

      long now = System.currentTimeMillis();
      // The random generator is reused if it already exists and is reseeded from the current time
      // on every start.
      if(random == null) {
         random = new Random(now);
      } else {
         random.setSeed(now);
      }
      errorCode = 0;

      (new Thread(this)).start();
   }

   protected final void resumeGame() {
      // Only acts when loadingFlag is set. All three timestamps are reset to now, so the first
      // frame after resuming does not see the whole pause as elapsed time.
      if(loadingFlag) {
         long now;
         currentTimeMillis = now = System.currentTimeMillis();
         lastFrameTime2 = now;
         lastFrameTime = now;
         loadingFlag = false;
         setFullScreen();
         // A repaint is requested only when no paint is already in progress.
         if(!painting) {
            repaint();
         }
         onResumed();
      }
   }

   /**
    * Only records the new size; nothing is laid out again here.
    */
   public final void sizeChanged(int width, int height) {
      screenWidth = width;
      screenHeight = height;
   }


   private void setFullScreen() {
      if(display != null && display.getCurrent() != this) {
         display.setCurrent(this);
      }
      setFullScreenMode(true);
   }

   public final void run() {
      try {
         setFullScreen();
         painting = false;

         while(errorCode >= 0) {
            if (!loadingFlag) {
               repaint();
               serviceRepaints();

               long now = System.currentTimeMillis();
               // Frame pacing: the loop sleeps whatever is left of frameDelay since the end of the
               // previous sleep, and always at least 1 ms. With frameDelay 66 and a 20 ms frame it
               // sleeps 46 ms; with an 80 ms frame it sleeps 1 ms. Taking the minimum with now
               // keeps the elapsed time from going negative if the clock steps backwards.
               lastFrameTime = Math.min(lastFrameTime, now);
               Thread.sleep(Math.max(1L, frameDelay - (now - lastFrameTime)));
               lastFrameTime = System.currentTimeMillis();
               continue;
            }
            // While loading, nothing is painted, but lastFrameTime is still clamped so the first
            // frame afterwards does not compute a negative elapsed time.
            lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
            Thread.sleep(1L);
         }
      }
      catch (Exception e) {
         errorCode = -1;
      }
      inBuffer = null;
      outBuffer = null;
      cacheTables = null;
      System.gc();
      midlet.notifyDestroyed();
   }

	/**
	 * When bit 4 of flags is set, width and height are swapped before transformRgb is called. The
	 * stride becomes the new width, so srcOffset is split against that row length.
	 */
	static final void drawTransformed( Graphics g, int[] src, int srcOffset, int srcStride, int destX, int destY, int width, int height, boolean useClip, boolean simpleClip, int flags ) {
		if ( flags != 0 ) {
			if ( ( flags & 4 ) != 0 ) {
				int temp = height;
				height = width;
				width   = temp;
				srcStride = width;
			}
			src = TileMap.transformPixels( src, width, height, flags );
		}
		// The screen Graphics is clipped against the screen size; any other Graphics is clipped
		// against the right and bottom edges of its clip.
		if ( g == activeGraphics ) {
			final int srcX = srcOffset % srcStride;
			final int srcY = srcOffset / srcStride;
			int tempWidth = width;
			int tempHeight = height;
			int tempSrcY = srcY;
			int tempSrcX = srcX;
			int tempStride = srcStride;
			int[] tempSrc = src;
			final Graphics tempG = g;
			drawClippedRgb( g, screenWidth, screenHeight, tempSrc, tempStride, tempSrcX, tempSrcY, destX, destY, tempWidth, tempHeight, useClip );
		} else {
			drawClippedRgb( g, g.getClipX() + g.getClipWidth(), g.getClipY() + g.getClipHeight(), src, srcStride, srcOffset % srcStride, srcOffset / srcStride, destX, destY, width, height, useClip );
		}
	}

	private static void drawClippedRgb( final Graphics g, final int clipRightBound, final int clipBottomBound, final int[] src, final int stride,
			int srcX, int srcY, int destX, int destY, int width, int height, final boolean useClip ) {
		// The translation is removed so that drawRGB gets absolute coordinates, and it is restored
		// afterwards. A translation of 10 and destX 5 draws at 15.
		final int translateX = g.getTranslateX(), translateY = g.getTranslateY();
		g.translate( -translateX, -translateY );
		int x = destX + translateX;
		int y = destY + translateY;
		srcX = srcX + srcY * stride;
		// Manual clipping applies only to the screen Graphics. Left and top overhangs advance the
		// source offset. For example, x = -5 skips 5 source pixels and narrows the width by 5.
		if ( g == activeGraphics ) {
			if ( ( x >= clipRightBound ) || ( x + width <= 0 ) || ( y >= clipBottomBound ) || ( y + height <= 0 ) )
				{ g.translate( translateX, translateY ); return; }
			if ( x <= 0 ) {
				srcX -= x;
				width += x;
				x = 0;
			}
			if ( x + width >= clipRightBound ) {
				width = clipRightBound - x;
			}
			if ( y + height >= clipBottomBound ) {
				height = clipBottomBound - y;
			}
			if ( y <= 0 ) {
				srcX -= y * stride;
				height += y;
				y = 0;
			}
		}
		g.drawRGB( src, srcX, stride, x, y, width, height, useClip );
		g.translate( translateX, translateY );
	}

	public static final void getImageRgb( final Image image, final int[] rgbData, final int offset, final int scanLength, final int x, final int y, final int width, final int height ) {
		image.getRGB( rgbData, offset, scanLength, x, y, width, height );
	}

	/**
	 * Reads one array from a tagged stream. The header byte's high nibble selects the element
	 * width and the nesting depth, its low three bits select the kind, and bit 3 chooses a 16-bit
	 * length over an 8-bit one. For example, 0x1A means an int array (kind 2) with a 16-bit
	 * length, read as sign-extended shorts (nibble 1). Any exception yields null.
	 */
	private static Object readObject( final InputStream inputStream ) {
		Object out = null;
		try {
			final int data = readUnsignedByte( inputStream );
			final int typeVal = data >> 4;
			final int type = data & 7;
			final int length = ( (data & 8) != 0 ) ? readUnsignedShort( inputStream ) : readUnsignedByte( inputStream );
			int index2;
			switch (type) {
			/* primitive arrays */
			case 0:
				byte[] byteArrayOut = new byte[length];
				for ( index2 = 0; index2 < length; ++index2 ) {
					byteArrayOut[ index2 ] = ( byte ) readUnsignedByte( inputStream );
				}
				out = byteArrayOut;
				break;

			case 1:
				short[] shortArrayOut = new short[length];
				if ( typeVal == 0 ) {
					for ( index2 = 0; index2 < length; ++index2 ) {
						shortArrayOut[ index2 ] = ( byte ) readUnsignedByte( inputStream );
					}
				} else {
					for ( index2 = 0; index2 < length; ++index2 ) {
						shortArrayOut[ index2 ] = ( short ) readUnsignedShort( inputStream );
					}
				}
				out = shortArrayOut;
				break;

			case 2:
				int[] intArrayOut = new int[length];
				if ( typeVal == 0 ) {
					for ( index2 = 0; index2 < length; ++index2 ) {
						intArrayOut[ index2 ] = ( byte ) readUnsignedByte( inputStream );
					}
				} else if ( typeVal == 1 ) {
					for ( index2 = 0; index2 < length; ++index2 ) {
						intArrayOut[ index2 ] = ( short ) readUnsignedShort( inputStream );
					}
				} else {
					for ( index2 = 0; index2 < length; ++index2 ) {
						intArrayOut[ index2 ] = readInt( inputStream );
					}
				}
				out = intArrayOut;
				break;

			default:
				Object[] objArrayOut;
				switch (type & 3) {
				case 0:
					objArrayOut = (typeVal == 2) ? (objArrayOut = new byte[length][]) : (objArrayOut = new byte[length][][]);
					break;

				case 1:
					objArrayOut = (typeVal == 2) ? (objArrayOut = new short[length][]) : (objArrayOut = new short[length][][]);
					break;

				default:
					objArrayOut = (typeVal == 2) ? (objArrayOut = new int[length][]) : (objArrayOut = new int[length][][]);
					break;
				}
				for ( int j = 0; j < length; ++j ) objArrayOut[ j ] = readObject( inputStream );

				out = objArrayOut;
				break;
			}
		} catch ( Exception e ) {
		}
		return out;
	}

	/**
	 * bytesRead counts only bytes actually returned, not end of stream.
	 */
	private static int readUnsignedByte( final InputStream inputStream ) throws IOException {
		final int read = inputStream.read();
		if ( read >= 0 )
			bytesRead++;
		return read;
	}

	/**
	 * Both readers are little-endian. Bytes 0x34 0x12 give 0x1234.
	 */
	private static int readUnsignedShort( final InputStream inputStream ) throws IOException {
		return ( readUnsignedByte( inputStream ) & 0xFF ) | ( ( readUnsignedByte( inputStream ) & 0xFF ) << 8 );
	}

	private static int readInt( final InputStream inputStream ) throws IOException {
		return ( readUnsignedByte( inputStream ) & 0xFF ) | ( ( readUnsignedByte( inputStream ) & 0xFF ) << 8 ) | ( ( ( readUnsignedByte( inputStream ) & 0xFF ) << 16 ) | ( ( readUnsignedByte( inputStream ) & 0xFF ) << 24 ) );
	}

	private static int readFully( final InputStream inputStream, final byte[] rawData, final int minimumSizeToLoad, final int length ) {
		int offset = 0;
		int sizeToLoad = length;
		try {
			while ( sizeToLoad > 0 ) {
				final int sizeRead = inputStream.read( rawData, offset, sizeToLoad );
				sizeToLoad -= sizeRead;
				offset += sizeRead;
			}
		} catch ( Exception e ) {
		}
		bytesRead += length;
		return length;
	}

	/**
	 * Block layout: an id byte, a string count capped at 1024 (the 10 index bits of a string id),
	 * then count end offsets. Offset 0 stays 0. For example, count 2 with offsets 5 and 9 gives
	 * strings [0,5) and [5,9) in 9 bytes of data.
	 */
	private static int readBlock( final InputStream inputStream ) {
		int block = 0;
		try {
			block = readUnsignedByte( inputStream );
			blockStringCount[ block ] = readInt( inputStream );
			if ( blockStringCount[ block ] > 1024 )
				blockStringCount[ block ] = 1024;
			blockOffsets[ block ] = new int[ blockStringCount[ block ] + 1 ];
			for ( int i = 1; i < blockStringCount[ block ] + 1; ++i )
				blockOffsets[ block ][ i ] = readInt( inputStream );
			blockData[ block ] = new byte[ blockOffsets[ block ][ blockStringCount[ block ] ] ];
			readFully( inputStream, blockData[ block ], 0, blockData[ block ].length );
		} catch ( Exception e ) {
			new StringBuffer().append( "exception during loading " ).append( e );
		}
		return block;
	}

	/**
	 * Decodes only 1-, 2- and 3-byte sequences. For example, C3 A9 becomes U+00E9. A malformed or
	 * truncated sequence returns an empty string for the whole range.
	 */
	private static String decodeUtf8( final byte[] data, final int offset, final int length ) {
		final char[] chars = new char[ length ];
		int index1 = 0;
		int index2 = offset;
		final int endIndex = offset + length;
		while (index2 < endIndex) {
			if ( ( data[ index2 ] & 0x80 ) == 0 ) {
				chars[ index1++ ] = ( char ) data[ index2++ ];
			} else {
				if ( ( data[ index2 ] & 0xE0 ) == 224 && index2 + 2 < endIndex && ( data[ index2 + 1 ] & 0xC0 ) == 128 && ( data[ index2 + 2 ] & 0xC0 ) == 128 ) {
					chars[ index1++ ] = ( char ) ( ( ( data[ index2++ ] & 0xF ) << 12 ) | ( ( data[ index2++ ] & 0x3F ) << 6 ) | ( data[ index2++ ] & 0x3F ) );
				} else {
					if ( ( data[ index2 ] & 0xC0 ) != 192 || index2 + 1 >= endIndex || ( data[ index2 + 1 ] & 0xC0 ) != 128 )
						return "";
					chars[ index1++ ] = ( char ) ( ( ( data[ index2++ ] & 0x1F ) << 6 ) | ( data[ index2++ ] & 0x3F ) );
				}
			}
		}
		return new String( chars, 0, index1 );
	}

	/**
	 * A string id packs the block above bit 10 and the index below it, so 2051 is block 2, index
	 * 3. Decoded strings are used when present; otherwise the string is decoded from the raw
	 * bytes. A zero length or any exception yields null.
	 */
	private static String getBlockString( final int stringId ) {
		final int block = stringId >> 10;
		final int index = stringId & 0x3FF;
		if ( blockStrings != null && blockStrings[ block ] != null )
			return blockStrings[ block ][ index ];
		try {
			final int length = blockOffsets[ block ][ index + 1 ] - blockOffsets[ block ][ index ];
			if ( length == 0 )
				return null;
			if ( !charsetName.equals( "UTF-8" ) )
				return new String( blockData[ block ], blockOffsets[ block ][ index ], length, charsetName );

			return decodeUtf8( blockData[ block ], blockOffsets[ block ][ index ], length );
		} catch ( Exception e ) {
			return null;
		}
	}

	private static void loadStringBlock( final int block ) {
		if ( blockStringCount[ block ] == 0 ) {
			return;
		}
		// Every string is decoded before the cache is stored and the raw bytes are dropped.
		// getBlockString reads both the offsets and the data, and it would return from the cache once
		// that is set.
		final String[] stringArray = new String[ blockStringCount[ block ] ];
		for ( int i = 0; i < blockStringCount[ block ]; ++i ) {
			stringArray[ i ] = getBlockString( i + ( block << 10 ) );
		}
		blockStrings[ block ] = stringArray;
		blockOffsets[ block ] = null;
		blockData[ block ] = null;
		System.gc();
	}

	/**
	 * blockIndexMap maps a block to its storage slot, with -1 meaning nothing is loaded. Resetting
	 * the count to 0 makes a later loadStringBlock on that slot return at once.
	 */
	private static void unloadStringBlock( final int block ) {
		if ( blockIndexMap != null ) {
			final int mappedBlock = blockIndexMap[ block ];
			if ( mappedBlock == -1 ) {
				return;
			}
			if ( blockStrings[ mappedBlock ] != null ) {
				for ( int i = 0; i < blockStringCount[ mappedBlock ]; ++i )
					blockStrings[ mappedBlock ][ i ] = null;
				blockStrings[ mappedBlock ] = null;
			}
			blockOffsets[ mappedBlock ] = null;
			blockData[ mappedBlock ] = null;
			blockStringCount[ mappedBlock ] = 0;
			blockIndexMap[ block ] = -1;
		}
	}

	/**
	 * Groups digits in threes with a separator chosen by scriptId. Scripts 2, 4, 6, 10, 11 and 14
	 * group only from 10000 up, so 5000 stays "5000". Unknown ids and values below 1000 give plain
	 * digits.
	 */
	private static String formatNumber( final int value, final int scriptId ) {
		final String space = " ";
		final int scriptIdCopy = scriptId;
		final int valueCopy = value;
		if ( value < 1000 )
			return new StringBuffer().append( "" ).append( valueCopy ).toString();

		String separator = "";
		switch (scriptIdCopy) {
		case 0:
		case 7:
		case 8:
		case 9:
			separator = ",";
			break;

		case 1:
		case 5:
			separator = ".";
			break;

		case 2:
		case 4:
		case 6:
		case 10:
			if ( valueCopy >= 10000 )
				separator = space;
			break;

		case 3:
		case 12:
		case 13:
			separator = space;
			break;

		case 11:
		case 14:
			if ( valueCopy >= 10000 )
				separator = ".";
			break;

		default:
			return new StringBuffer().append( "" ).append( valueCopy ).toString();
		}

		String resultString = "";
		int absValue = ( valueCopy % 1000 < 0 ) ? ( -( valueCopy % 1000 ) ) : ( valueCopy % 1000 );
		int temp = valueCopy / 1000;
		// build the result from the lowest group of three digits upwards
		while (absValue != 0 || temp != 0) {
			if ( absValue < 10 ) {
				resultString = new StringBuffer().append( "00" ).append( ( absValue < 0 ) ? ( -absValue ) : absValue ).append( resultString ).toString();
			} else if ( absValue < 100 ) {
				resultString = new StringBuffer().append( "0" ).append( ( absValue < 0 ) ? ( -absValue ) : absValue ).append( resultString ).toString();
			} else {
				resultString = new StringBuffer().append( ( absValue < 0 ) ? ( -absValue ) : absValue ).append( resultString ).toString();
			}
			absValue = temp % 1000;
			if ( ( temp /= 1000 ) != 0 ) {
				resultString = new StringBuffer().append( separator ).append( resultString ).toString();
				continue;
			}
			if ( absValue != 0 ) {
				resultString = new StringBuffer().append( absValue ).append( separator ).append( resultString ).toString();
				absValue = 0;
			}
		}
		return resultString;
	}

	public static void setFillColor( final int color ) {
		// 256 entries make one 16x16 tile. The buffer is refilled only when the color changes or
		// on first use.
		if ( color != fillColor || fillBuffer == null ) {
			fillColor = color;
			if ( fillBuffer == null )
				fillBuffer = new int[ 256 ];
			for ( int i = 256; i > 0; )
				fillBuffer[ --i ] = color;
		}
	}

	/**
	 * The rectangle is intersected with the current clip, and nothing is drawn when the
	 * intersection is empty. fillBuffer must already hold 256 pixels from setFillColor.
	 */
	public static void fillRectClipped( final Graphics g, final int x, final int y, final int width, final int height ) {
		final int gx = g.getClipX(), gy = g.getClipY(), gWidth = g.getClipWidth(), gHeight = g.getClipHeight();
		final int x2 = ( x > gx ) ? x : gx, y2 = ( y > gy ) ? y : gy;
		final int width2 = ( x + width < gx + gWidth ) ? ( x + width ) : ( gx + gWidth );
		final int width3 = width2 - x2;
		final int height2 = ( y + height < gy + gHeight ) ? ( y + height ) : ( gy + gHeight );
		final int height3 = height2 - y2;
		if ( width3 <= 0 || height3 <= 0 )
			return;
		setClip( g, x2, y2, width3, height3 );
		// An area under 256 pixels fits the buffer with the width as stride. Larger areas are
		// tiled 16x16 from the same 256 entries, and the intersection set as the clip bounds the
		// overhanging tiles.
		if ( width3 * height3 < 256 )
			drawTransformed( g, fillBuffer, 0, width3, x2, y2, width3, height3, true, true, 0 );
		else {
			final int x3 = width3 + x2;
			final int y3 = height3 + y2;
			for ( int m = x2; m < x3; m += 16 ) {
				for ( int n = y2; n < y3; n += 16 ) {
					final int k = n;
					final int j = m;
					final Graphics tempG = g;
					drawTransformed( g, fillBuffer, 0, 16, j, k, 16, 16, true, true, 0 );
				}
			}
		}
		// Puts back the clip read on entry.
		setClip( g, gx, gy, gWidth, gHeight );
	}

	static void drawBorder( final Graphics g, final int x, final int y, final int width, final int height, final int colorARGB ) {
		// The top byte is the opacity, so 0x80FF0000 draws red at opacity 128.
		final int opacity = colorARGB >>> 24;
		final int colorRGB = colorARGB & 0xFFFFFF;
		drawLine( g, x + 1, y, x + width, y, colorRGB, opacity, opacity );
		drawLine( g, x, y, x, y + height, colorRGB, opacity, opacity );
		drawLine( g, x + width, y + height, x + width, y, colorRGB, opacity, opacity );
		drawLine( g, x + width + 1, y + height, x, y + height, colorRGB, opacity, opacity );
	}

	private static final void blendAdditive( final int[] mask, int maskX, int maskY, final int maskStride, final int[] buffer, int bufferX, int bufferY, final int bufferWidth, final int bufferHeight, final int bufferStride ) {
		int bufferIndex = 0;
		for (int y = bufferX; y != bufferWidth; y += bufferY) {
			int index = maskX + maskY;
			for (int x = bufferHeight; x >= 0; --x) {
				final int maskColor = mask[index];
				final int bufferColor = buffer[bufferIndex];
				final int maskRed = maskColor & 0xFF0000;
				final int maskGreen = maskColor & 0xFF00;
				final int maskBlue = maskColor & 0xFF;
				final int bufferRed = bufferColor & 0xFF0000;
				final int bufferGreen = bufferColor & 0xFF00;
				final int bufferBlue = bufferColor & 0xFF;
				int red;
				int green;
				int blue;
				// Channels are added in place and clamped. For example, red 0xC0 plus 0x60
				// saturates at 0xFF. The output is always opaque.
				if ( ( red = maskRed + bufferRed ) > 16711680 ) {
					red = 16711680;
				}
				if ( ( green = maskGreen + bufferGreen ) > 65280 ) {
					green = 65280;
				}
				if ( ( blue = maskBlue + bufferBlue ) > 255 ) {
					blue = 255;
				}
				buffer[ bufferIndex ] = 0xFF000000 | red | green | blue;
				index += bufferStride;
				++bufferIndex;
			}
			maskX += maskStride;
		}
	}

	private static final void blendMultiply( final int[] mask, int maskX, int maskY, final int maskStride, final int[] buffer, int bufferX, int bufferY, final int bufferWidth, final int bufferHeight, final int bufferStride ) {
		int bufferIndex = 0;
		for (int y = bufferX; y != bufferWidth; y += bufferY) {
			int index = maskX + maskY;
			for (int x = bufferHeight; x >= 0; --x) {
				final int maskColor = mask[index];
				final int bufferColor = buffer[bufferIndex];
				final int maskRed = maskColor >> 16 & 0xFF;
				final int maskGreen = maskColor >> 8 & 0xFF;
				final int maskBlue = maskColor & 0xFF;
				final int bufferRed = bufferColor >> 16 & 0xFF;
				final int bufferGreen = bufferColor >> 8 & 0xFF;
				final int bufferBlue = bufferColor & 0xFF;
				int red;
				int green;
				int blue;
				// Each channel becomes b + m*b/64, clamped to 255. For example, m 64 and b 100
				// give 200.
				if ( ( red = ( ( maskRed * bufferRed >> 6 ) + bufferRed ) ) > 255 ) {
					red = 255;
				}
				if ( ( green = ( ( maskGreen * bufferGreen >> 6 ) + bufferGreen ) ) > 255 ) {
					green = 255;
				}
				if ( ( blue = ( ( maskBlue * bufferBlue >> 6 ) + bufferBlue ) ) > 255 ) {
					blue = 255;
				}
				buffer[ bufferIndex ] = 0xFF000000 | ( red << 16 ) | ( green << 8 ) | blue;
				index += bufferStride;
				++bufferIndex;
			}
			maskX += maskStride;
		}
	}

	/**
	 * Copies red into green and blue and keeps alpha: 0x80C01020 becomes 0x80C0C0C0.
	 */
	static final int mapRedChannel( final int rgb ) {
		final int red = ( rgb >> 16 & 0xFF ) & 0xFF;
		return ( rgb & 0xFFFF0000 ) | ( red << 8 ) | red;
	}

	private static final void drawRgb( final Graphics g, final int[] rgb, final int offset, final int width, final int x, final int y, final int height, final int anchor, final boolean flag ) {
		drawTransformed( g, rgb, 0, width, x, y, height, anchor, flag, true, 0 );
	}

	/**
	 * Only the listed ids are reset. The row for the id must already be allocated.
	 */
	private static void setItemDefaults( final int itemId ) {
		switch (itemId) {
		case 0:
			effectParams[ 0 ][ 4 ] = 250;
			break;

		case 1:
			effectParams[ 1 ][ 3 ] = 250;
			break;

		case 7:
			effectParams[ 7 ][ 1 ] = effectParams[ 7 ][ 0 ] = -1;
			effectParams[ 7 ][ 2 ] = 0;
			break;

		case 8:
			effectParams[ 8 ][ 1 ] = 0;
			effectParams[ 8 ][ 2 ] = 40;
			effectParams[ 8 ][ 3 ] = 16777215;
			effectParams[ 8 ][ 4 ] = 0;
			effectParams[ 8 ][ 5 ] = 8;
			effectParams[ 8 ][ 0 ] = -1;
			break;

		case 9:
			effectParams[ 9 ][ 0 ] = 172;
			effectParams[ 9 ][ 1 ] = 104;
			effectParams[ 9 ][ 2 ] = 2;
			effectParams[ 9 ][ 3 ] = 0;
			effectParams[ 9 ][ 4 ] = 0;
			effectParams[ 9 ][ 5 ] = 0;
			effectParams[ 9 ][ 6 ] = 256;
			effectParams[ 9 ][ 7 ] = 512;
			effectParams[ 9 ][ 8 ] = 4;
			effectParams[ 9 ][ 9 ] = 4;
			effectParams[ 9 ][ 10 ] = 16;
			effectParams[ 9 ][ 11 ] = 112;
			effectParams[ 9 ][ 12 ] = 64;
			effectParams[ 9 ][ 13 ] = 72;
			effectParams[ 9 ][ 14 ] = 3;
			break;

		case 10:
			effectParams[ 10 ][ 1 ] = 255;
			effectParams[ 10 ][ 0 ] = -1;
			break;

		case 11:
			effectParams[ 11 ][ 1 ] = 100;
			effectParams[ 11 ][ 0 ] = effectParams[ 11 ][ 2 ] = -1;
			break;
		}
	}

	static final void setDirtyFlag( final int bit, final boolean state ) {
		dirtyFlags |= 0x800;
	}

    /**
     * Applies the one effect selected by dirtyFlags, checked in this fixed priority: 0x800 scale,
     * 0x400 alpha level, 0x80 grayscale, 0x100 band, then 0x20/0x40 blend. bufWidth, bufHeight and
     * hasAlpha are left describing the returned buffer. A null return means nothing is returned
     * for drawing: either the scale path already drew, or no effect bit is set.
     */
    static final int[] applyEffect(Graphics graphics, int[] pixels, int x, int y, int w, int h, int transform, boolean alpha, boolean defaultFlag) {
        hasAlpha = alpha;
        bufWidth = w;
        bufHeight = h;
        // Bits 0x800, 0x400, 0x100 and 0x80 work on pixels already in their final orientation, so
        // the transform is applied to the pixels first.
        if ((dirtyFlags & 0xd80) != 0) {
            // Transform bit 4 exchanges the axes, so width and height swap before the pixels are
            // rearranged.
            if ((transform & 4) != 0)
            {
                bufWidth = h;
                bufHeight = w;
                w = bufWidth;
                h = bufHeight;
            }

            pixels = TileMap.transformPixels(pixels, w, h, transform);

        }
        int[] converted = TileMap.outputBuffer(pixels, w, h);
        // scaled draw, in blocks of rows that fit the output buffer
        if ((dirtyFlags & 8 << 8) != 0) {
            int mode;
            // Mode 1 forces dimming off, mode 2 forces it on, and any other value falls back to
            // defaultFlag. The same rule is used for every effect.
            boolean flag = (mode = effectParams[11][0]) == 1 ? false : mode == 2 ? true : defaultFlag;
            // Full size with no fade is a no-op. The untouched input is returned and nothing is
            // drawn.
            if (effectParams[11][1] == 100 && effectParams[11][2] == -1) {
                return pixels;
            }
            int percent = effectParams[11][1];
            int fadeAlpha = effectParams[11][2];
            boolean dim = flag;
            boolean outAlpha = alpha;
            int fade = fadeAlpha;
            int scale = percent;
            int bh = h;
            int bw = w;
            int dstX = x;
            int dstY = y;
            int[] out = converted;
            int[] src = pixels;
            Graphics gfx = graphics;
            int length = src.length;
            int outIdx = 0;
            // The output size is the scaled size plus one, so it is never zero. For w 40 at 50%:
            // 40 * 50 / 100 + 1 = 21.
            int cellW = (bw * scale / 100) + 1;
            int cellH = (bh * scale / 100) + 1;
            int rowsLeft;
            // The number of whole output rows that fit in out. Each block of that many rows is
            // drawn and the buffer is then reused from index 0.
            int rowsPerBlock = rowsLeft = out.length / cellW;
            int blockY = dstY;
            int stepX = fixedDivide(bw << 8, cellW << 8);
            int stepY = fixedDivide(bh << 8, cellH << 8);
            // A negative fade copies pixels with their own alpha.
            if (fade < 0) {
                int row = 0;
                int srcRow = 0;
                while (row < cellH) {
                    // srcRow and srcCol are 8.8 fixed-point source positions; the integer part (>>
                    // 8) selects the source pixel.
                    int base = (srcRow >> 8) * bw;
                    int col = 0;
                    int srcCol = 0;
                    while (col < cellW) {
                        int srcIdx;
                        // Positions that round past the end of src become transparent 0 instead of
                        // being read.
                        if ((srcIdx = base + (srcCol >> 8)) < length) {
                            out[outIdx++] = src[srcIdx];
                        } else {
                            out[outIdx++] = 0;
                        }
                        col++;
                        srcCol += stepX;
                    }
                    if (--rowsLeft == 0) {
                        drawRgb(gfx, out, 0, cellW, dstX, blockY, cellW, rowsPerBlock, outAlpha);
                        blockY += rowsPerBlock;
                        rowsLeft = rowsPerBlock;
                        outIdx = 0;
                    }
                    row++;
                    srcRow += stepY;
                }
            } else if (!dim && !outAlpha) {
                outAlpha = true;
                // Only the low 8 bits of fade survive the shift into the alpha byte.
                int fadeBits = fade << 24;
                int row = 0;
                int srcRow = 0;
                while (row < cellH) {
                    int base = (srcRow >> 8) * bw;
                    int col = 0;
                    int srcCol = 0;
                    while (col < cellW) {
                        int srcIdx;
                        if ((srcIdx = base + (srcCol >> 8)) < length) {
                            out[outIdx++] = fadeBits | (src[srcIdx] & 16777215);
                        } else {
                            out[outIdx++] = 0;
                        }
                        col++;
                        srcCol += stepX;
                    }
                    if (--rowsLeft == 0) {
                        drawRgb(gfx, out, 0, cellW, dstX, blockY, cellW, rowsPerBlock, outAlpha);
                        blockY += rowsPerBlock;
                        rowsLeft = rowsPerBlock;
                        outIdx = 0;
                    }
                    row++;
                    srcRow += stepY;
                }
            } else if (!dim && outAlpha) {
                outAlpha = true;
                int fadeBits = fade << 24;
                int row = 0;
                int srcRow = 0;
                while (row < cellH) {
                    int base = (srcRow >> 8) * bw;
                    int col = 0;
                    int srcCol = 0;
                    while (col < cellW) {
                        int srcIdx;
                        if ((srcIdx = base + (srcCol >> 8)) < length) {
                            int rgb;
                            // RGB 0xFF00FF acts as a colour key and is written fully transparent.
                            if ((rgb = src[srcIdx] & 16777215) != 16711935) {
                                out[outIdx++] = fadeBits | rgb;
                            } else {
                                out[outIdx++] = 0;
                            }
                        } else {
                            out[outIdx++] = 0;
                        }
                        col++;
                        srcCol += stepX;
                    }
                    if (--rowsLeft == 0) {
                        drawRgb(gfx, out, 0, cellW, dstX, blockY, cellW, rowsPerBlock, outAlpha);
                        blockY += rowsPerBlock;
                        rowsLeft = rowsPerBlock;
                        outIdx = 0;
                    }
                    row++;
                    srcRow += stepY;
                }
            } else {
                outAlpha = true;
                int row = 0;
                int srcRow = 0;
                while (row < cellH) {
                    int base = (srcRow >> 8) * bw;
                    int col = 0;
                    int srcCol = 0;
                    while (col < cellW) {
                        int srcIdx;
                        if ((srcIdx = base + (srcCol >> 8)) < length) {
                            int alphaIn;
                            int alphaOut;
                            // The source alpha is scaled by fade / 256. For example, alpha 255
                            // with fade 128 gives 127.
                            int bits = (((alphaOut = (alphaIn = src[srcIdx] >>> 24) * fade >> 8) & 255) << 24);
                            out[outIdx++] = bits | (src[srcIdx] & 16777215);
                        } else {
                            out[outIdx++] = 0;
                        }
                        col++;
                        srcCol += stepX;
                    }
                    if (--rowsLeft == 0) {
                        drawRgb(gfx, out, 0, cellW, dstX, blockY, cellW, rowsPerBlock, outAlpha);
                        blockY += rowsPerBlock;
                        rowsLeft = rowsPerBlock;
                        outIdx = 0;
                    }
                    row++;
                    srcRow += stepY;
                }
            }
            // Flushes the rows of the last, partly filled block.
            if (rowsLeft != rowsPerBlock) {
                drawRgb(gfx, out, 0, cellW, dstX, blockY, cellW, rowsPerBlock - rowsLeft, outAlpha);
            }
            return null;
        } else if ((dirtyFlags & 4 << 8) != 0) {
            int mode;
            boolean flag = (mode = effectParams[10][0]) == 1 ? false : mode == 2 ? true : defaultFlag;
            int level = effectParams[10][1];
            boolean dim = flag;
            boolean outAlpha = alpha;
            int lvl = level;
            int count = w * h;
            int[] out = converted;
            int[] src = pixels;
            int clamped;
            // The level is clamped to 0..255 before it is used as an alpha byte.
            int lvlByte = (clamped = lvl < 0 ? 0 : lvl > 255 ? 255 : lvl) & 255;
            if (dim) {
                while (count > 0) {
                    count--;
                    int alphaIn;
                    int alphaOut;
                    int bits = (((alphaOut = (alphaIn = src[count] >>> 24) * lvlByte >> 8) & 255) << 24);
                    out[count] = (src[count] & 16777215) | bits;
                }
            } else if (outAlpha) {
                int bits = lvlByte << 24;
                while (count > 0) {
                    count--;
                    if ((src[count] & 16777215) != 16711935) {
                        out[count] = (src[count] & 16777215) | bits;
                    } else {
                        out[count] = 0;
                    }
                }
            } else {
                int bits = lvlByte << 24;
                while (count > 0) {
                    count--;
                    out[count] = (src[count] & 16777215) | bits;
                }
            }
            // Every branch writes an alpha byte, so the result is always treated as having alpha.
            hasAlpha = true;
            return out;
        } else if ((dirtyFlags & 32 << 2) != 0)
        {
            // grayscale from the red channel
            int mode;
            boolean flag = (mode = effectParams[7][0]) == 1 ? false : mode == 2 ? true : defaultFlag;
            int amount = effectParams[7][2];
            int lvl = effectParams[7][1];
            boolean dim = flag;
            boolean outAlpha = alpha;
            int gray = lvl;
            int grayAmount = amount;
            int count = w * h;
            int[] out = converted;
            int[] src = pixels;
            int left = count;
            // A negative gray level keeps the alpha and red channels. Green and blue are moved
            // toward red by grayAmount: 0 or less is fully gray, and 255 or more leaves them
            // unchanged.
            if (gray < 0) {
                if (grayAmount <= 0) {
                    while (left != 0) {
                        left--;
                        int px;
                        int lum = ((px = src[left]) >> 16 & 255) & 255;
                        out[left] = (px & -65536) | (lum << 8) | lum;
                    }
                } else if (grayAmount < 255) {
                    while (left != 0) {
                        left--;
                        int px;
                        int lum = ((px = src[left]) >> 16 & 255) & 255;
                        out[left] = (px & -65536);
                        // For red 200, green 100 and amount 128: 200 + ((100 - 200) * 128 >> 8) =
                        // 150.
                        out[left] |= (((lum + ((((px >> 8 & 255) & 255) - lum) * grayAmount >> 8)) & 255) << 8);
                        out[left] |= ((lum + (((px & 255) - lum) * grayAmount >> 8)) & 255);
                    }
                } else {
                    // The input array itself is returned here, not a copy.
                    out = src;
                }
            } else {
                hasAlpha = true;
                if (dim) {
                    while (left != 0) {
                        left--;
                        int px;
                        int lum = ((px = src[left]) >> 16 & 255) & 255;
                        int alphaIn;
                        int alphaOut;
                        out[left] = ((((alphaOut = (alphaIn = src[left] >>> 24) * gray >> 8) & 255) << 24) | (lum << 16) | (lum << 8) | lum);
                    }
                } else if (outAlpha) {
                    int bits = gray << 24;
                    while (left != 0) {
                        left--;
                        int px;
                        // RGB 0xFF00FF acts as a colour key and is written fully transparent.
                        if (((px = src[left]) & 16777215) != 16711935) {
                            int lum = (px >> 16 & 255) & 255;
                            out[left] = (bits | (lum << 16) | (lum << 8) | lum);
                        } else {
                            out[left] = 0;
                        }
                    }
                } else {
                    int bits = gray << 24;
                    while (left != 0) {
                        left--;
                        int px;
                        int lum = ((px = src[left]) >> 16 & 255) & 255;
                        out[left] = (bits | (lum << 16) | (lum << 8) | lum);
                    }
                }
            }
            return out;
        }  else if ((dirtyFlags & 256) != 0)
        {
            int mode;
            boolean flag = (mode = effectParams[8][0]) == 1 ? false : mode == 2 ? true : defaultFlag;
            int bh = h;
            int bw = w;
            int dstX = x;
            int dstY = y;
            int[] out = converted;
            int[] src = pixels;
            Graphics gfx = graphics;
            // effectParams[8] holds: [1] band start column, [2] band width, [3] tint RGB, [4]
            // nonzero for a centred screen position, [5] alpha precision in bits.
            int bandTop = effectParams[8][1];
            int bandHeight = effectParams[8][2];
            int tint = effectParams[8][3] & 16777215;
            int shift = effectParams[8][5];
            // For shift 8, maxVal is 255.
            int maxVal = (1 << shift) - 1;
            int idx = 0;
            if (effectParams[8][4] != 0) {
                int tmp;
                // Treats [1] as the screen x of the band centre and converts it to the left column
                // within the image.
                bandTop = (tmp = bandTop - dstX) - (bandHeight >> 1);
            }
            // The source is drawn first. The returned tint buffer holds only the band's alpha.
            drawRgb(gfx, src, 0, bw, dstX, dstY, bw, bh, true);
            if (!flag) {
                for (int row = 0; row < bh; row++) {
                    for (int col = 0; col < bw; col++) {
                        int a = 0;
                        // Only pixels with nonzero source alpha receive the tint.
                        if (col > bandTop && col < bandTop + bandHeight && (src[idx] & -16777216) != 0) {
                            // Alpha falls linearly from maxVal at the band centre toward 0 at its
                            // edges. For bandHeight 20, shift 8 and distance 5: 255 - ((5 << 8) -
                            // 1) / 10 = 255 - 127 = 128. A band narrower than 2 selects no column,
                            // so the division by bandHeight >> 1 is never reached with zero.
                            a = maxVal - (((col - (bandTop + (bandHeight >> 1)) < 0 ? -(col - (bandTop + (bandHeight >> 1))) : col - (bandTop + (bandHeight >> 1))) << shift) - 1) / (bandHeight >> 1);
                        }
                        out[idx] = (a & 255) << 24 | tint;
                        idx++;
                    }
                }
            } else {
                for (int row = 0; row < bh; row++) {
                    for (int col = 0; col < bw; col++) {
                        int a = 0;
                        if (col > bandTop && col < bandTop + bandHeight && (src[idx] & -16777216) != 0) {
                            a = maxVal - (((col - (bandTop + (bandHeight >> 1)) < 0 ? -(col - (bandTop + (bandHeight >> 1))) : col - (bandTop + (bandHeight >> 1)))) << shift) / (bandHeight >> 1);
                        }
                        int srcAlpha;
                        // When dimming, the band alpha is further scaled by the source alpha /
                        // 256.
                        out[idx] = (((srcAlpha = src[idx] >>> 24) * a >> 8 & 255) << 24) | tint;
                        idx++;
                    }
                }
            }
            hasAlpha = true;
            return out;
        } else if ((dirtyFlags & 32) != 0)
        {
            // Bit 32 is passed as alpha (blendAdditive) and bit 64 as flipX (blendMultiply).
            return blitClipped(graphics, pixels, converted, x, y, w, h, transform, (dirtyFlags & 32) != 0, (dirtyFlags & 64) != 0, true);
        } else if ((dirtyFlags & 64) != 0)
        {
            return blitClipped(graphics, pixels, converted, x, y, w, h, transform, (dirtyFlags & 32) != 0, (dirtyFlags & 64) != 0, true);
        }
        return null;
    }

    /**
     * Clips the image to the Graphics clip and packs the visible part into dst. It returns src
     * when nothing is visible. Flags bit 4 swaps the axes, and bits 1 and 2 reverse the traversal
     * direction.
     */
    static final int[] blitClipped
            (
                    Graphics graphics, int[] src, int[] dst, int x, int y, int w, int h,
                    int flags, boolean alpha, boolean flipX, boolean flipY
            )
    {
        int offX = 0;
        int offY = 0;
        int dw = w;
        int dh = h;
        Graphics gfx1 = graphics;
        int clipX = graphics.getClipX();
        Graphics gfx2 = graphics;
        int clipY = graphics.getClipY();
        Graphics gfx3 = graphics;
        int clipWidth = graphics.getClipWidth();
        Graphics gfx4 = graphics;
        int clipHeight = graphics.getClipHeight();
        if ((flags & 4) != 0) {
            dw = dh;
            dh = w;
        }
        int visW = dw;
        int visH = dh;
        if (y + visH > clipHeight + clipY) {
            visH = clipHeight + clipY - y;
        }
        if (x + visW > clipWidth + clipX) {
            visW = clipWidth + clipX - x;
        }
        if (x < clipX) {
            offX = clipX - x;
            visW -= offX;
            x = 0;
        }
        if (y < clipY) {
            offY = clipY - y;
            visH -= offY;
            y = 0;
        }
        if (dw > 0 && visW > 0) {
            if (dh > 0 && visH > 0) {
                if (flipY) {
                    int rowsLeft = visH;
                    int colsLeft = visW;
                    int yPos = y;
                    int xPos = x;
                    int wCopy = visW;
                    int zero = 0;
                    int[] unusedBuf = dst;
                }
                // spread the packed visible rows back to their full-width positions
                if (visW != dw || visH != dh) {
                    // Rows are moved bottom-up because each row's target offset is never below its
                    // source offset (dw >= visW). Going top-down would overwrite packed rows
                    // before they are moved.
                    for (int row = visH - 1; row >= 0; row--) {
                        System.arraycopy(dst, row * visW, dst, offX + (row + offY) * dw, visW);
                    }
                }
                if ((flags & 4) != 0) {
                    int startRow = 0;
                    int endRow = dh;
                    int rowStep = 1;
                    // Bit 1 walks rows from the bottom up.
                    if ((flags & 1) != 0) {
                        startRow = dh - 1;
                        endRow = -1;
                        rowStep = -1;
                    }
                    int lastCol = dw - 1;
                    int colStep = -dh;
                    int startCol = (dw - 1) * dh;
                    // Bit 2 walks columns forward instead of backward through the transposed data.
                    if ((flags & 2) != 0) {
                        colStep = dh;
                        startCol = 0;
                    }
                    // With both alpha and flipX set, both blends run in turn on the same dst.
                    int rowDelta = rowStep; int rowStart = startRow; if (alpha) blendAdditive(src, rowStart, startCol, rowDelta, dst, startRow, rowStep, endRow, lastCol, colStep); if (flipX) blendMultiply(src, rowStart, startCol, rowDelta, dst, startRow, rowStep, endRow, lastCol, colStep); }  else {int startRow = 0; int endRow = dh; int rowStep = 1; if ((flags & 2) != 0) { startRow = dh - 1; endRow = -1; rowStep = -1; } int lastCol = dw - 1; int colStep = 1; int startCol = 0; if ((flags & 1) != 0) {colStep = -1; startCol = dw - 1; } int rowDelta = rowStep * w; int rowStart = startRow * w; if (alpha) blendAdditive(src, rowStart, startCol, rowDelta, dst, startRow, rowStep, endRow, lastCol, colStep); if (flipX) blendMultiply(src, rowStart, startCol, rowDelta, dst, startRow, rowStep, endRow, lastCol, colStep); } bufWidth = dw; bufHeight = dh; hasAlpha = false; return dst; } return src; } return src;
    }

    /**
     * Draws an antialiased line as two-pixel spans along the minor axis. v0 and v1 are
     * interpolated in 16.16 fixed point and scale the alpha.
     */
    private static void drawLine(Graphics graphics, int x1, int y1, int x2, int y2, int color, int v0, int v1) {
        int dx = x2 - x1;
        int dy = y2 - y1;

        // x is the major axis when the line is wider than it is tall.
        if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
            // Endpoints, and their v values, are swapped so the loop always runs forward.
            if (x2 < x1) {
                int t = x1; x1 = x2; x2 = t;
                int u = y1; y1 = y2; y2 = u;
                int vt = v0; v0 = v1; v1 = vt;
            }
            int len = x2 - x1;
            int dyLen = y2 - y1;
            int slope = 0;
            if (len != 0) {
                // 16.16 fixed-point step of y per column.
                slope = (dyLen << 16) / len;
            }
            int start = x1; int fracStep = slope;
            int fracStart = (y1 << 16) + 0;
            int from = start; int frac = fracStart + slope;
            int to = x2; int end = x2;
            int dv = 0;
            if (len != 0) {
                dv = ((v1 - v0) << 16) / len;
            }
            int[] buf = TileMap.pixelBuffer((int[]) null);
            int val = v0 << 16;
            // Columns x1 to x2 - 1 are drawn. A zero-length line draws nothing.
            for (int n = from; n < end; n++) {
                int py = frac >> 16;
                int fracLow = frac & 65535;
                int invFrac;
                // two vertically adjacent pixels, alpha split by the fractional part
                buf[0] = ((((invFrac = 65535 - fracLow) >> 8) * val) & -16777216 | color);
                buf[1] = (((fracLow >> 8) * val) & -16777216 | color);
                int yPos = py;
                int xPos = n;
                int[] bufCopy = buf;
                Graphics gfx = graphics;
                int srcPos = 0; int dstW = 1; int dstX = xPos; int dstY = yPos; int w = 1; int h = 2; boolean flipX = true; boolean flipY = true;
                int rotation = 0;
                Graphics g = gfx;
                drawTransformed(g, bufCopy, srcPos, dstW, dstX, dstY, w, h, flipX, flipY, rotation);
                frac += fracStep;
                val += dv;
            }
        } else {
            if (y2 < y1) {
                int t = x1; x1 = x2; x2 = t;
                int u = y1; y1 = y2; y2 = u;
                int vt = v0; v0 = v1; v1 = vt;
            }
            int len = x2 - x1;
            int dyLen = y2 - y1;
            int slope = 0;
            if (dyLen != 0) {
                slope = (len << 16) / dyLen;
            }
            int start = y1; int fracStep = slope;
            int fracStart = (x1 << 16) + 0;
            int from = start; int frac = fracStart + slope;
            int to = y2; int end = y2;
            int dv = 0;
            if (dyLen != 0) {
                dv = ((v1 - v0) << 16) / dyLen;
            }
            int val = v0 << 16;
            int[] column = TileMap.pairBuffer;
            for (int n = from; n < end; n++) {
                int px = frac >> 16;
                int fracLow = frac & 65535;
                int invFrac;
                // two horizontally adjacent pixels, alpha split by the fractional part
                column[0] = ((((invFrac = 65535 - fracLow) >> 8) * val) & -16777216 | color);
                column[1] = (((fracLow >> 8) * val) & -16777216 | color);
                int pyPos = n;
                int pxPos = px;
                int[] buf = column;
                Graphics gfx = graphics;
                int srcPos = 0; int dstW = 2; int dstX = pxPos; int dstY = pyPos; int w = 2; int h = 1; boolean flipX = true; boolean flipY = true;
                int rotation = 0;
                Graphics g = gfx;
                drawTransformed(g, buf, srcPos, dstW, dstX, dstY, w, h, flipX, flipY, rotation);
                frac += fracStep;
                val += dv;
            }
        }
    }

   public final void paint(Graphics graphics) {
      if(!loadingFlag && !painting) {
         painting = true;

         int slot;
         for(slot = 0; slot < bufferSize; ++slot) {
            inBuffer[slot] = outBuffer[slot];
            // A snapshot goes to inBuffer before the update. Positive counters rise by one per
            // frame up to 126, and negative ones clear next frame.
            if(outBuffer[slot] != 0) {
               if(outBuffer[slot] < 0) {
                  outBuffer[slot] = 0;
               } else if(outBuffer[slot] < 126) {
                  ++outBuffer[slot];
                  // Slots 18 and up are negated as they rise, so they show for one frame and are
                  // then cleared.
                  if(slot >= 18) {
                     outBuffer[slot] = (byte)(-outBuffer[slot]);
                  }
               }
            }
         }

         if(effectTimer > 0) {
            // Integer.MAX_VALUE holds the timer indefinitely. While it is positive, all counters
            // are cleared every frame.
            if(effectTimer != Integer.MAX_VALUE) {
               effectTimer -= frameDelta;
            }

            clearLevels();
         }

         currentTimeMillis = System.currentTimeMillis();
         frameDelta = (int)(currentTimeMillis - lastFrameTime2);
         // Clamped to 0..1000 ms so a clock going backward or a long pause cannot produce a huge
         // step.
         if(frameDelta < 0) {
            frameDelta = 0;
         }

         if(frameDelta > 1000) {
            frameDelta = 1000;
         }

         lastFrameTime2 = currentTimeMillis;
         totalElapsed += frameDelta;
         ++frameCount;

         try {
            activeGraphics = graphics;
            baseGraphics = graphics;
            tick();
         } catch (Exception e) {
            // painting is still reset below, so a failing tick does not stop later frames.
            errorCode = -1;
         }

         painting = false;
      }
   }

   private static void putCachedValue(boolean flag, int key, int value) {
      Integer keyObject = new Integer(key);
      Hashtable table;
      // Any earlier value for the key is replaced; flag has no effect.
      if((Integer)(table = keyActions).get(keyObject) != null) {
         table.remove(keyObject);
      }

      table.put(keyObject, new Integer(value));
   }

   private static void clearLevels() {
      if(inBuffer != null && outBuffer != null) {
         for(int slot = 0; slot < bufferSize; ++slot) {
            inBuffer[slot] = 0;
            outBuffer[slot] = 0;
         }

      }
   }

   static int randomRange(int min, int max) {
      if(max != min) {
         int value;
         if((value = random.nextInt()) < 0) {
            value = -value;
         }

         // With max above min the result is in [min, max): randomRange(3, 7) gives 3 to 6. Equal
         // bounds return max.
         min += value % (max - min);
      } else {
         min = max;
      }

      return min;
   }

   static int sine(int angle) {
      if(angle < 0) {
         angle = -angle;
      }

      int reduced;
      // The mask reduces the angle only if angle360 is a power of two. lookupA must hold angle90
      // + 1 entries; the other quadrants are mirrored from it.
      if((reduced = angle & angle360 - 1) <= angle90) {
         return lookupA[reduced];
      } else if(reduced < angle180) {
         angle = angle180 - reduced;
         return -lookupA[angle];
      } else if(reduced <= angle270) {
         angle = reduced - angle180;
         return -lookupA[angle];
      } else {
         angle = angle360 - reduced;
         return lookupA[angle];
      }
   }

   private static int cotangentScaled(int angle) {
      int sin;
      // Returns cosine * 256 / sine, with Integer.MAX_VALUE where the sine is zero.
      if((sin = sine(angle)) == 0) {
         return Integer.MAX_VALUE;
      } else {
         int cos;
         return ((cos = sine(angle90 - angle)) << 8) / sin;
      }
   }

   private static int findAngleIndex(int start, int end, int ratio) {
      for(int angle = start; angle < end; ++angle) {
         if(cotangentScaled(angle) <= ratio && ratio < cotangentScaled(angle + 1)) {
            return angle;
         }
      }

      // If no step brackets the ratio, falls back to angle90 or angle270 when either bound is one
      // of them, otherwise 0.
      return start != angle90 && end != angle90?(start != angle270 && end != angle270?0:angle270):angle90;
   }

   static int angleIndexOf(int x, int y) {
      if(x > 0) {
         return y > 0?findAngleIndex(0, angle90, y * angleScale / x):(y == 0?0:findAngleIndex(angle270, angle360, y * angleScale / x));
      } else if(x == 0) {
         return y > 0?angle90:(y == 0?0:angle270);
      } else {
         return y > 0?findAngleIndex(angle90, angle180, y * angleScale / x):(y == 0?angle180:findAngleIndex(angle180, angle270, y * angleScale / x));
      }
   }

   static int angleOf(int x, int y) {
      int negX;
      // Built once with angleScale + 1 entries, mapping ratio t / angleScale in the first octant
      // to an angle.
      if(lookupB == null) {
         lookupB = new int[angleScale + 1];

         for(negX = 0; negX < angleScale + 1; ++negX) {
            lookupB[negX] = angleIndexOf(angleScale, negX);
         }
      }

      if(x == 0) {
         return y > 0?angle90:(y == 0?0:angle270);
      } else if(x > 0) {
         if(y >= 0) {
            // Dividing the smaller coordinate by the larger keeps the table index within
            // 0..angleScale; x equal to y reads the last entry. The other octants are reflections.
            if(x >= y) {
               x = y * angleScale / x;
               return lookupB[x];
            } else {
               y = x * angleScale / y;
               return angle90 - lookupB[y];
            }
         } else {
            y = -y;
            if(x >= y) {
               y = y * angleScale / x;
               return angle360 - lookupB[y];
            } else {
               y = x * angleScale / y;
               return angle270 + lookupB[y];
            }
         }
      } else {
         negX = -x;
         if(y >= 0) {
            if(negX >= y) {
               x = y * angleScale / negX;
               return angle180 - lookupB[x];
            } else {
               x = negX * angleScale / y;
               return angle90 + lookupB[x];
            }
         } else {
            y = -y;
            if(negX >= y) {
               x = y * angleScale / negX;
               return angle180 + lookupB[x];
            } else {
               x = negX * angleScale / y;
               return angle270 - lookupB[x];
            }
         }
      }
   }

   static int fixedMultiply(int a, int b) {
      long product;
      // Adds half of angleScale before the 8-bit shift so the product rounds.
      return (int)((product = (long)a * (long)b) + (long)(angleScale >> 1) >> 8);
   }

   static int fixedDivide(int a, int b) {
      // Computes a * 512 / b, adds one and halves, rounding a * 256 / b to nearest. For example, a
      // = 1 and b = 3 give 170, then 171, then 85.
      return (int)(((long)a << 8 << 1) / (long)b + 1L) >> 1;
   }

   static int sqrt(int value) {
      if(value != 0 && value != angleScale) {
         long remainder = value;
         long root = 0L;

         // Bit-by-bit integer square root, stopping at bit 256. Zero and angleScale are returned
         // unchanged.
         for(long bit = 1 << 30; bit >= 256L; bit >>= 1) {
            long trial = root + bit;
            if(remainder >= trial) {
               remainder -= trial;
               root = trial + bit;
            }

            remainder <<= 1;
         }

         return (int)(root >> 12);
      } else {
         return value;
      }
   }

   // Packed entries are LZMA streams: a property byte, four dictionary-size bytes,
   // eight bytes of unpacked size, then the range-coded data.
   private static byte[] readPackedBlock(int index) {
      int blockSize = seekChunk(index);
      byte[] block = null;
      if(chunkPacked) {
         try {
            byte[] packed = new byte[blockSize + 1];
            readFully(resourceStream, packed, 0, blockSize);
            int unpackedSize = 0;

            // Only the low four of the eight size bytes are read, little-endian, so the unpacked
            // size must fit in an int.
            for(int shift = 0; shift < 4; ++shift) {
               unpackedSize += (packed[shift + 5] & 255) << (shift << 3);
            }

            int properties = packed[0] & 255;
            int posBits = properties / 45;
            int remainder = properties % 45;
            int literalPosBits = remainder / 9;
            int literalContextBits = remainder % 9;
            // The properties byte packs three values as (posBits * 5 + literalPosBits) * 9 +
            // literalContextBits. For example, 93 gives posBits 2, literalPosBits 0 and
            // literalContextBits 3, so 1846 + (768 << 3) = 7990 probabilities.
            int probabilityCount = 1846 + (768 << literalContextBits + literalPosBits);
            decodedOutput = new byte[unpackedSize];
            probabilities = new short[probabilityCount];
            int requiredCount = 1846 + (768 << literalContextBits + literalPosBits);
            int state = 0;
            boolean afterMatch = false;
            int previousByte = 0;
            int rep0 = 1;
            int rep1 = 1;
            int rep2 = 1;
            int rep3 = 1;
            int outPos = 0;
            int posMask = (1 << posBits) - 1;
            int literalPosMask = (1 << literalPosBits) - 1;
            if(probabilityCount << 1 >= requiredCount << 1) {
               for(int i = 0; i < requiredCount; ++i) {
                  probabilities[i] = 1024;
               }

               levelData2 = packed;
               rangeInputLength = packed.length;
               // Starts after the 13-byte header and loads five bytes into code before the first
               // bit is decoded.
               rangeInputPos = 13;
               code = 0L;
               range = 4294967295L;
               packed[rangeInputLength - 1] = -1;

               for(int i = 0; i < 5; ++i) {
                  code = code << 8 | (long)(levelData2[rangeInputPos++] & 255);
               }

               while(outPos < unpackedSize) {
                  int posState = outPos & posMask;
                  if(decodeBit(0 + (state << 4) + posState) == 0) {
                     // literal
                     int literalBase = 1846 + 768 * (((outPos & literalPosMask) << literalContextBits) + ((previousByte & 255) >> 8 - literalContextBits));
                     // Literal state update: states 0 to 3 go to 0, 4 to 9 drop by 3, and 10 and
                     // 11 drop by 6.
                     if(state < 4) {
                        state = 0;
                     } else if(state < 10) {
                        state -= 3;
                     } else {
                        state -= 6;
                     }

                     int symbol = 1;
                     // After a match, the literal is decoded using the byte at distance rep0 as
                     // context until a decoded bit differs from it; after that, the plain literal
                     // tree finishes the byte.
                     if(afterMatch) {
                        byte matchByte = decodedOutput[outPos - rep0];

                        do {
                           int matchBit = matchByte >> 7 & 1;
                           matchByte <<= 1;
                           int bit = decodeBit(literalBase + (matchBit + 1 << 8) + symbol);
                           symbol = symbol << 1 | bit;
                           if(matchBit != bit) {
                              while(symbol < 256) {
                                 symbol = symbol << 1 | decodeBit(literalBase + symbol);
                              }
                              break;
                           }
                        } while(symbol < 256);

                        previousByte = symbol & 255;
                        afterMatch = false;
                     } else {
                        while((symbol = symbol << 1 | decodeBit(literalBase + symbol)) < 256) {
                           ;
                        }

                        previousByte = symbol & 255;
                     }

                     decodedOutput[outPos++] = (byte)previousByte;
                     continue;
                  }

                  afterMatch = true;
                  int length;
                  if(decodeBit(state + 192) == 1) {
                     // repeated match
                     if(decodeBit(state + 204) == 0) {
                        if(decodeBit(240 + (state << 4) + posState) == 0) {
                           state = state < 7?9:11;
                           previousByte = decodedOutput[outPos - rep0] & 255;
                           decodedOutput[outPos++] = (byte)previousByte;
                           continue;
                        }
                     } else {
                        // Picking rep1, rep2 or rep3 moves that distance to the front and shifts
                        // the skipped ones down one place.
                        int distance;
                        if(decodeBit(state + 216) == 0) {
                           distance = rep1;
                        } else {
                           if(decodeBit(state + 228) == 0) {
                              distance = rep2;
                           } else {
                              distance = rep3;
                              rep3 = rep2;
                           }

                           rep2 = rep1;
                        }

                        rep1 = rep0;
                        rep0 = distance;
                     }

                     length = decodeLength(1332, posState);
                     state = state < 7?8:11;
                  } else {
                     // new match
                     rep3 = rep2;
                     rep2 = rep1;
                     rep1 = rep0;
                     state = state < 7?7:10;
                     length = decodeLength(818, posState);
                     int posSlot;
                     // The slot tree is chosen by length, capped at 3. Slots 0 to 3 are the
                     // distance itself.
                     if((posSlot = decodeDirectBits(432 + ((length < 4?length:3) << 6), 6)) >= 4) {
                        // For example, slot 9 gives 3 extra bits on a base of 24, covering
                        // distances 24 to 31.
                        int directBitCount = (posSlot >> 1) - 1;
                        int distanceBase = (2 | posSlot & 1) << directBitCount;
                        if(posSlot < 14) {
                           rep0 = distanceBase + decodeBitTree(distanceBase + 688 - posSlot - 1, directBitCount);
                        } else {
                           // From slot 14, the high bits are read at fixed even odds by halving
                           // the range. Only the low four bits use the tree at 802.
                           long localRange = range;
                           long localCode = code;
                           int directBits = 0;

                           for(int remaining = directBitCount - 4; remaining > 0; --remaining) {
                              localRange >>= 1;
                              directBits <<= 1;
                              if(localCode >= localRange) {
                                 localCode -= localRange;
                                 directBits |= 1;
                              }

                              if(localRange < 16777216L) {
                                 localRange <<= 8;
                                 localCode = localCode << 8 | (long)(levelData2[rangeInputPos++] & 255);
                              }
                           }

                           range = localRange;
                           code = localCode;
                           rep0 = distanceBase + (directBits << 4) + decodeBitTree(802, 4);
                        }
                     } else {
                        rep0 = posSlot;
                     }

                     // Distances are decoded zero-based and stored one-based, because copies read
                     // decodedOutput[outPos - rep0].
                     ++rep0;
                  }

                  length += 2;

                  // The copy stops at unpackedSize even if the match length runs past it.
                  do {
                     previousByte = decodedOutput[outPos - rep0] & 255;
                     decodedOutput[outPos++] = (byte)previousByte;
                  } while(--length > 0 && outPos < unpackedSize);
               }
            }

            // Drops the decoder tables before returning. Any exception during decoding leaves the
            // packed result null.
            probabilities = null;
            levelData2 = null;
            System.gc();
            // Keeps streamPosition equal to the bytes consumed, because seekChunk compares it with
            // entry offsets.
            streamPosition += blockSize;
            block = decodedOutput;
            decodedOutput = null;
         } catch (Exception e) {
            ;
         }
      } else {
         readFully(block = new byte[blockSize], 0, block.length);
      }

      return block;
   }

   private static void loadChunkTable() {
      int entryCount;
      if(currentChunk == chunkCount - 1) {
         entryCount = firstChunkSize - chunkOffsets[currentChunk];
      } else {
         entryCount = chunkOffsets[currentChunk + 1] - chunkOffsets[currentChunk];
      }

      // Holds entryCount + 1 little-endian offsets; each entry's length is the next offset minus
      // its own. For example, chunk offsets {0, 40} with 100 entries give the last chunk 60
      // entries and 61 offsets.
      chunkIndex = new int[entryCount + 1];

      for(int i = 0; i < entryCount + 1; ++i) {
         chunkIndex[i] = readUnsignedByte() & 255 | (readUnsignedByte() & 255) << 8 | (readUnsignedByte() & 255) << 16 | (readUnsignedByte() & 255) << 24;
      }

   }

   static final void openResource(String name) {
      sourceType = 1;
      String newName = name;
      // Reopening the same name does nothing, so the current stream and position stay as they are.
      if(resourceName == null || newName == null || newName.compareTo(resourceName) != 0) {
         closeAndCollect();
         resourceName = newName;
         embeddedData = null;
         dataOffset = 0;
         resourceStream = openStream(resourceName);
         int i = 0;
         // Header layout: total entry count, chunk count, each chunk's first entry index, all
         // 16-bit little-endian, then chunk 0's offset table.
         firstChunkSize = (short)readUnsignedShort();
         chunkOffsets = new short[chunkCount = (short)readUnsignedShort()];

         while(true) {
            if(i >= chunkCount) {
               currentChunk = 0;
               loadChunkTable();
               return;
            }

            chunkOffsets[i] = (short)readUnsignedShort();
            ++i;
         }
      }
   }

   private static InputStream openStream(String name) {
      InputStream stream = null;
      // Type 3 reads embeddedData from dataOffset, type 1 reads a class resource, and any other
      // type yields null.
      if(sourceType == 3) {
         stream = new ByteArrayInputStream(embeddedData, dataOffset, embeddedData.length - dataOffset);
      } else if(sourceType != 2 && sourceType == 1) {
         stream = "".getClass().getResourceAsStream(name);
      }

      return stream;
   }

   private static void closeAndCollect() {
      closeStream();
      if(sourceType == 3) {
         embeddedData = null;
      }

      System.gc();
   }

   private static final void closeStream() {
      if(resourceStream != null) {
         try {
            resourceStream.close();
         } catch (Exception e) {
            ;
         }

         resourceStream = null;
      }

      streamPosition = 0;
   }

   // Moves the stream to the given entry and returns its data length;
   // an entry whose first byte is 127 or more is packed.
   private static int seekChunk(int index) {
      int chunk;
      // Finds the last chunk whose first entry index is not greater than index. Chunk 0 is the
      // named resource itself; chunk n is the name followed by "." and n.
      for(chunk = chunkCount - 1; chunk >= 0 && chunkOffsets[chunk] > index; --chunk) {
         ;
      }

      if(currentChunk != chunk) {
         currentChunk = chunk;
         closeAndCollect();
         if(currentChunk == 0) {
            String name = resourceName;
            // Clearing resourceName stops openResource from treating the name as already open, so
            // the header and offset table are reread.
            resourceName = null;
            openResource(name);
         } else {
            resourceStream = openStream(resourceName + "." + currentChunk);
            loadChunkTable();
         }
      } else if(resourceStream == null) {
         if(currentChunk == 0) {
            String name = resourceName;
            resourceName = null;
            openResource(name);
         } else {
            resourceStream = openStream(resourceName + "." + currentChunk);
         }
      }

      index -= chunkOffsets[currentChunk];
      int offset = chunkIndex[index];
      int length = chunkIndex[index + 1] - chunkIndex[index];
      int target = offset;
      if(streamPosition != target) {
         // The stream only moves forward, so seeking backward reopens it. Offsets are absolute
         // positions in the chunk file.
         if(streamPosition > target) {
            closeStream();
            if(currentChunk == 0) {
               resourceStream = openStream(resourceName);
            } else {
               resourceStream = openStream(resourceName + "." + currentChunk);
            }
         } else {
            target -= streamPosition;
         }

         skipBytes(target);
      }

      chunkPacked = false;
      if(length > 0) {
         // The first byte of every entry is a header counted in its length. Values of 127 and
         // above mark a packed entry, and packedLength keeps the remainder.
         int header = readUnsignedByte() & 255;
         packedLength = header;
         if(header >= 127) {
            packedLength -= 127;
            chunkPacked = true;
         }

         --length;
      }

      return length;
   }

   static final byte[] readBlock(int index) {
      return readPackedBlock(index);
   }

   private static void skipBytes(int count) {
      if(count != 0) {
         // Embedded data is skipped with skip() and counted up front. Other streams are read
         // through a 256-byte scratch buffer, and readFully does the counting there.
         if(sourceType == 3) {
            streamPosition += count;

            try {
               for(; count > 0; count = (int)((long)count - resourceStream.skip((long)count))) {
                  ;
               }

            } catch (Exception e) {
               ;
            }
         } else {
            if(skipBuffer == null) {
               skipBuffer = new byte[256];
            }

            while(count > 256) {
               readFully(skipBuffer, 0, 256);
               count -= 256;
            }

            if(count > 0) {
               readFully(skipBuffer, 0, count);
            }
         }
      }
   }

   private static int readUnsignedByte() {
      int value = 0;

      try {
         value = resourceStream.read();
      } catch (Exception e) {
         ;
      }

      // Counted even when the read fails. At end of stream, read() returns -1, which callers
      // masking with 255 see as 255.
      ++streamPosition;
      return value;
   }

   private static int readUnsignedShort() {
      return readUnsignedByte() & 255 | (readUnsignedByte() & 255) << 8;
   }

   // Reads into the buffer from its start; the offset argument is not used.
   private static int readFully(byte[] buffer, int offset, int length) {
      int position = 0;
      int remaining = length;

      try {
         while(remaining > 0) {
            int count = resourceStream.read(buffer, position, remaining);
            remaining -= count;
            position += count;
         }
      } catch (Exception e) {
         ;
      }

      // Advances by the requested length, not by what was actually read.
      streamPosition += length;
      return length;
   }

   private static Object readObject(int index) {
      Object result;
      seekChunk(index);
      // Reset so that only the bytes recorded for this object are added to streamPosition.
      bytesRead = 0;
      if(chunkPacked) {
         byte[] block = readPackedBlock(index);
         result = readObject(new ByteArrayInputStream(block));
      } else {
         result = readObject(resourceStream);
         streamPosition += bytesRead;
      }

      return result;
   }

   private static void loadStringTable(String name) {
      if(cacheTables == null) {
         InputStream previous = resourceStream;
         int previousPosition = streamPosition;
         resourceStream = openStream(name);
         int count;
         // A count byte, then each string as a length byte and that many UTF-8 bytes, so a string
         // is at most 255 bytes. The saved stream is restored so the open chunk stays usable.
         cacheTables = new byte[count = readUnsignedByte()][];

         for(int i = 0; i < count; ++i) {
            int length = readUnsignedByte();
            cacheTables[i] = new byte[length];
            readFully(cacheTables[i], 0, length);
         }

         try {
            resourceStream.close();
         } catch (Exception e) {
            ;
         }

         resourceStream = previous;
         streamPosition = previousPosition;
      }
   }

   static String getString(int index) {
      // An index past the table, or bytes that fail to decode, give an empty string.
      if(index >= cacheTables.length) {
         return "";
      }

      try {
         return new String(cacheTables[index], "UTF-8");
      } catch (Exception e) {
         return "";
      }
   }

   private static int decodeBit(int index) {
      // Probabilities are 11-bit, so 1024 in the setup loop means even odds. Each decoded bit
      // moves the used probability 1/32 of the way toward the observed value.
      long bound = (range >> 11) * (long)probabilities[index];
      if(code < bound) {
         range = bound;
         probabilities[index] += 2048 - probabilities[index] >> 5;
         // Renormalizes whenever range drops below 2^24, pulling in one more input byte so range
         // keeps its precision.
         if(range < 16777216L) {
            code = code << 8 | (long)(levelData2[rangeInputPos++] & 255);
            range <<= 8;
         }

         return 0;
      } else {
         range -= bound;
         code -= bound;
         probabilities[index] -= probabilities[index] >> 5;
         if(range < 16777216L) {
            code = code << 8 | (long)(levelData2[rangeInputPos++] & 255);
            range <<= 8;
         }

         return 1;
      }
   }

   private static int decodeDirectBits(int base, int bitCount) {
      int symbol = 1;

      for(int remaining = bitCount; remaining > 0; --remaining) {
         symbol = (symbol << 1) + decodeBit(base + symbol);
      }

      return symbol - (1 << bitCount);
   }

   private static int decodeLength(int base, int posState) {
      return decodeBit(base) == 0?decodeDirectBits(base + 2 + (posState << 3), 3):(decodeBit(base + 1) == 0?8 + decodeDirectBits(base + 130 + (posState << 3), 3):16 + decodeDirectBits(base + 258, 8));
   }

   /**
    * Builds the value least significant bit first, unlike decodeDirectBits, which reads most
    * significant bit first and drops the leading 1.
    */
   private static int decodeBitTree(int base, int bitCount) {
      int node = 1;
      int result = 0;

      for(int i = 0; i < bitCount; ++i) {
         int bit = decodeBit(base + node);
         node = (node << 1) + bit;
         result |= bit << i;
      }

      return result;
   }

   static final void clipRect(Graphics graphics, int x, int y, int width, int height) {
      graphics.clipRect(x, y, width, height);
   }

   static final void setClip(Graphics graphics, int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
   }

   static final void fillRect(Graphics graphics, int x, int y, int width, int height) {
      graphics.fillRect(x, y, width, height);
   }

   static final void drawRect(int x, int y, int width, int height) {
      baseGraphics.drawRect(x, y, width, height);
   }

    // a blocking event holds the actors
    static boolean isPaused() {
        return isEventRunning() && isPaused;
    }

    // boot loading: step n loads sound n of "/21"; the last step closes the resource
    private static void loadStep(int step) {
        // A missing or short resource leaves the sound unloaded; loading goes on.
        try {
            openResource("/21");
            playSoundEffect(step);
            if (step == 63) {
                closeAndCollect();
            }
        } catch (Exception ex) {
        }
    }

    // true once after the menu row changed, so the next frame repaints the whole menu
    private static boolean checkGroundSet() {
        if (drawnRow != cellRow) {
            drawnRow = cellRow;
            return true;
        }
        return false;
    }

    // the boxes of every actor of the level just built, before its first frame
    private static void initActor() {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                actors[i].updateBounds();
            }
        }
        player.updateBounds();
    }

    // back from a pause of the application: play time restarts now, a running game goes to its pause menu
    private static void onResumed() {
        lastTickTime = System.currentTimeMillis();
        if (state == 8 && !isEventRunning() && fxTimer == 0 && countdownTimer < 1) {
            cellCol = 0;
            setState(14);
        }
    }

    // num / den pixels per frame, in 8.8 fixed point
    static int calcSpeed(int num, int den) {
        return fixedDivide(num << 8, den << 8);
    }
}
