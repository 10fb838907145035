import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's main canvas, with all of its state held in static fields. tick runs one frame of the
 * current state: drawing, input and staged loading.
 */
final class GameCanvas extends Canvas implements Settings, GlyphIndexTable, Runnable {
    public static TileMap[] backgroundLayers;
    public static int currentMode;
    public static byte difficulty;
    public static boolean fastForward;
    public static boolean godMode;
    public static int fadeStep;
    public static boolean fadeDone;
    public static int fadeDirection;
    public static int fadeSteps;
    public static int[] stats;
    public static int countdown;
    public static int cameraY;
    public static int animFrame;
    public static int[] cameraTarget;
    public static Actor[] actors;
    public static int currentLevel;
    public static boolean isPaused;
    public static byte inputMode;
    public static Actor player;
    public static int[] soundIds;
    public static byte[] configBytes;
    public static final int[][] directionTable;
    static boolean optionEnabled;

    private static TileMap font;
    private static TileMap bodyFont;
    private static TileMap boldFont;
    private static Sprite heroSprite;
    private static Sprite cursorSprite;
    static Sprite backgroundSprite;
    private static Sprite iconSprite;
    private static Image backImage;
    public static Sprite[] sprites;
    private static Image backgroundImage;
    private static Image logoImage;
    private static boolean hasKeyItem;
    private static boolean inMenu;
    private static boolean isReady;
    private static boolean dirty2;
    private static Graphics screenGraphics;
    private static int fxTimer;
    private static long frameTime;
    private static boolean dirty3;
    private static int state;
    private static int previousState;
    private static long lastTickTime;
    private static int[] flags2;
    private static boolean dialogOpen;
    private static Image cachedImage;
    private static int[] colorBuffer;
    private static boolean fadeInDone;
    private static int itemCount;
    private static boolean paused;
    static int bonusTimer;
    private static int[] counters;
    private static int cellRow;
    private static int[][] menuItems;
    private static boolean dirty;
    private static boolean active;
    private static int selectedItem;
    private static String[] labels;
    private static byte[][] rawTables;
    private static String currentPrefix;
    private static int[] buffer;
    private static String languageCode;
    private static boolean alwaysOpen;
    private static byte[][][] blockTable;
    private static short[] levelIds;
    private static boolean gameOver;
    private static boolean isPaused2;
    private static byte[] saveData;
    private static boolean loaded;
    private static boolean hasShield;
    private static boolean hasLamp;
    private static int currentTrack;
    private static int pendingAction;
    private static int chapterState;
    private static int menuCursor;
    private static int menuLength;
    private static String[] menuLabels;
    private static int[] menuTypes;
    private static int[] menuSubtypes;
    private static int[] keyTimers;
    private static int[] keyBuffer;
    private static int activeSlotIndex;
    private static int[] itemCounts;
    private static int[] itemIndexes;
    private static int[] itemValues;
    private static int[][] levelInfo;
    private static int[] resultValues;
    private static int[] timerValues;
    private static int[] costValues;
    private static int[][] pickupTable;
    private static int[][] itemTable;
    private static int[] levelIds2;
    private static int[] artIds;
    private static int menuMode2;
    private static TileMap activeText;
    private static int currentItemId;
    private static int animTimer;
    private static int animFrame2;
    private static int[][] availableLevels;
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
    private static int[] actorBuffer;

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
                    ((MIDlet) GloftPP10.midlet).getAppProperty("GL-Censored");
                    setState(1);
                    loadResourceSlot(0);
                    openResource("/1");
                    currentPrefix = "/2";
                    heroSprite = createActor(6);
                    // The hero's images are cached up front and the map is switched to buffered
                    // drawing.
                    heroSprite.map.cacheImages(0, 0, -1, -1);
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
                    drawProgressBar(animFrame, 35, textX, screenHeight - 20);
                    // Loading is spread over fixed frames, one heavy step per frame, so the screen
                    // repaints between them. Frames 23, 24, 26 and 27 intentionally do nothing.
                    if (animFrame == 2) {
                        syncSaveRecord(false);
                        coins = readInt(saveData, 175);
                        // Save layout: coins as an int at offset 175, one owned byte per levelInfo
                        // row from offset 179, then one byte per pickupTable row, then the current
                        // level one byte further on. With 10 level rows and 5 pickup rows, pickups
                        // use 189 to 193 and the current level sits at 195.
                        currentLevel = readByte(saveData, 179 + levelInfo.length + pickupTable.length + 1);
                        // Level 0 is kept only when pickup 0's saved flag reads 1. Otherwise the
                        // choice falls back to 4, the same value state 31 stores when a selection
                        // is cleared.
                        if (currentLevel == 0) {
                            pickupTable[currentLevel][1] = readByte(saveData, 179 + levelInfo.length + currentLevel);
                            if (pickupTable[currentLevel][1] != 1) {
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
                        actorBuffer = (int[]) readObject(0);
                        closeAndCollect();
                        openResource("/1");
                        font.cacheImages(0, 0, -1, -1);
                        font.cacheImages(1, 0, -1, -1);
                        font.cacheImages(2, 0, -1, -1);
                        bodyFont = loadSimpleCache(2);
                        bodyFont.cacheImages(0, 0, -1, -1);
                        bodyFont.cacheImages(1, 0, -1, -1);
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
                    if (dialogOpen) {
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
                    handleKey(cellRow);
                }
                break;
                case 4: {
                    drawInfoScreen();
                }
                break;
                case 5: {
                    drawHelp();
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
                    drawLevelInfo();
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
                    if (dialogOpen) {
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
                    handleKey(cellRow);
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
                    int tmp = bodyFont.getStyle();
                    bodyFont.setStyle(1);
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
                    bodyFont.setStyle(tmp);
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
                            bodyFont.flush();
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
                                int type = menuSubtypes[menuCursor];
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
                                    bodyFont.drawWrapped(screenGraphics, text, dialogHeights[i], 39, y, keyTimers[i], 3, 20, h[i]);
                                } else {
                                    bodyFont.drawWrapped(screenGraphics, text, dialogHeights[i], 5, y, keyTimers[i], 3, 20, h[i]);
                                }
                                bodyFont.flush();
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
                                startLevel(playSoundEffect0(soundIds[activeSlotIndex]));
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
                        hasShield = false;
                        hasLamp = false;
                        setState(40);
                    } else if (isKeyHeld(262144)) {
                        hasShield = true;
                        hasLamp = true;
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
                        fadeDone = false;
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
                        fadeDone = false;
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
                    releaseAssets();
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
                            } else if (dialogOpen) {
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
                            if (dialogOpen) {
                                // A purchase needs the level to be unowned and affordable. It
                                // marks both the list entry and its levelInfo row as owned,
                                // deducts the cost, rewrites the owned bytes from offset 179 and
                                // syncs the save.
                                if (isKeyHeld(262144) && availableLevels[menuCursor2][1] == 0
                                    && coins >= costValues[availableLevels[menuCursor2][2]]) {
                                    dialogOpen = false;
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
                                    dialogOpen = true;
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
                            int count = pickupTable.length;
                            if (dialogOpen) {
                                String trString = getText(0, 105);
                                if (pickupTable[menuCursor2][1] == 0 && coins < 300) {
                                    String trString2 = getText(0, 110);
                                    showTextBox(trString2, 1, "", getText(0, 18));
                                } else if (pickupTable[menuCursor2][1] == 0) {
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
                            if (dialogOpen) {
                                if (isKeyHeld(262144)) {
                                    // Pickups cost a flat 300 coins. Confirming on an owned pickup
                                    // either clears the selection to 4, when it is the current
                                    // one, or selects it and opens the sub-menu.
                                    if (pickupTable[menuCursor2][1] == 0 && coins >= 300) {
                                        dialogOpen = false;
                                        pickupTable[menuCursor2][1] = 1;
                                        coins -= 300;
                                        writeInt(saveData, 175, coins);
                                        for (int i = 0; i < pickupTable.length; i++) {
                                            writeByte(saveData, 179 + levelInfo.length + i, pickupTable[i][1]);
                                        }
                                        syncSaveRecord(true);
                                        playSfx(56, 1, 0);
                                    } else if (currentLevel == menuCursor2) {
                                        currentLevel = 4;
                                        // Written to the same offset that state 1 reads
                                        // currentLevel from, so the choice survives a restart once
                                        // synced.
                                        writeByte(saveData, 179 + levelInfo.length + pickupTable.length + 1, currentLevel);
                                        syncSaveRecord(true);
                                        dialogOpen = false;
                                        playSfx(56, 1, 0);
                                    } else if (pickupTable[menuCursor2][1] == 1) {
                                        currentLevel = pickupTable[menuCursor2][0];
                                        writeByte(saveData, 179 + levelInfo.length + pickupTable.length + 1, currentLevel);
                                        syncSaveRecord(true);
                                        isSubMenuActive = true;
                                        animFrame = 0;
                                        dialogOpen = false;
                                        playSfx(56, 1, 0);
                                    }
                                }
                            } else if (isKeyHeld(327712) && !infoMode && !isSubMenuActive) {
                                dialogOpen = true;
                                animTimer = 0;
                                playSfx(56, 1, 0);
                            }
                            if (activeText != null) {
                                activeText.setPalette(directionTable[menuCursor2][0]);
                                activeText.setPose(directionTable[menuCursor2][1]);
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
                                if (isKeyDown(4112)) {
                                    imageX += 10;
                                } else if (isKeyDown(8256)) {
                                    imageX -= 10;
                                }
                                if (isKeyDown(16388)) {
                                    imageY += 10;
                                } else if (isKeyDown(33024)) {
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
                    if (isKeyHeld(131072)) {
                        animTimer = 0;
                        if (isSubMenuActive) {
                            isSubMenuActive = false;
                        } else if (dialogOpen) {
                            dialogOpen = false;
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
                            dialogOpen = false;
                            writeInt(saveData, 175, coins);
                            activeText = null;
                            // On leaving, sprites loaded for the collection are dropped except
                            // special tiles. Background layers are cleared except layer 6, which
                            // state 40 loads for the rest of the game.
                            for (int i = 0; i < levelInfo.length; i++) {
                                if (sprites[levelInfo[i][0]] != null && !isSpecialTile(levelInfo[i][0])) {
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
                                    initCollectionScreen();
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
                                            oksMap1.getBounds(map1, 0, 0, 0, 0, 0);
                                            oksMap2.getBounds(map2, 0, 0, 0, 0, 0);
                                            // The smallest x and y of both frames become the image
                                            // origin, so both frames are drawn shifted by -minX
                                            // and -minY into one image.
                                            int minX = Math.min(map1[0], map2[0]);
                                            int minY = Math.min(map1[1], map2[1]);
                                            int maxX = Math.max(map1[2] - minX, map2[2] - minX);
                                            int maxY = Math.min(map1[3] - minY, map2[3] - minY);
                                            backImage = Image.createImage(maxX, maxY);
                                            Graphics tmpG = backImage.getGraphics();
                                            oksMap1.drawFrame(tmpG, 0, 0, -minX, -minY, 0, 0, 0);
                                            oksMap2.drawFrame(tmpG, 0, 0, -minX, -minY, 0, 0, 0);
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
                                            oksMap1.drawAnim(g, 0, screenWidth / 2, topTextY, 0, 0, 0);
                                            int oksY = 110;
                                            oksMap2.drawAnim(g, 0, screenWidth / 2, oksY, 0, 0, 0);
                                            oksImage.drawAnim(g, 6, screenWidth / 2, 160, 0, 0, 0);
                                            int bodyY = 180;
                                            bodyMap.drawAnim(g, 1, 120, bodyY, 0, 0, 0);
                                            bodyMap.drawAnim(g, 1, 150, 210, 0, 0, 0);
                                            bodyMap.drawAnim(g, 0, 150, 260, 0, 0, 0);
                                            bodyMap.drawAnim(g, 0, 110, 300, 0, 0, 0);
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
                                            backImage = Actor.renderToImage(backgroundLayers[4], 0, 0, 0, -65281);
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
                                    initCollectionScreen();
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
                        drawProgressBar(animFrame, 200, textX, screenHeight - 20);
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
            if (lastTickTime == 0L || (hasActiveLevel() && isPaused2)) {
                lastTickTime = System.currentTimeMillis();
            }
            // Play time in stats[2] is added in milliseconds, and only after at least a full
            // second has built up. A gap of 1030 ms adds 1030 and restarts the base. The
            // currentTime > lastTickTime test skips frames where the clock went backwards.
            if (state == 8 && (!hasActiveLevel() || !isPaused2) && currentTime > lastTickTime && (currentTime - lastTickTime) >= 1000L) {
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

}
