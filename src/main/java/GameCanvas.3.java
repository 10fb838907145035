import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Settings, GlyphIndexTable, Runnable {

    private static TileMap font;
    static Sprite backgroundSprite;

    public static Sprite[] sprites;

    private static Image backgroundImage;
    private static Image logoImage;
    private static Image backgroundImage2;
    private static boolean hasKeyItem;
    private static boolean inMenu;

    private static boolean dirty2;

    private static Graphics screenGraphics;

    private static long frameTime;
    private static int savedCounter;

    private static int state;
    private static int previousState;


    public static int animFrame;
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
    public static int levelTime;
    public static int coinCount;


    public static int hudX;
    public static int hudY;
    public static int[] opcodeLengths;

    public static int maxHealth;

    public static int yIndex;
    private static int speedSlot;
    private static int modeSlot;
    private static int prioritySlot;
    public static int[] cameraTarget;
    private static int resetFlags;
    public static int slowFollowFrames;
    private static int[] flags2;
    private static int shakeAmount;
    private static boolean busy;
    private static boolean dirty5;
    private static int[] colorBuffer;
    private static int[] indices;
    private static boolean redrawPending;
    static final int[] levelTypes;
    public static int currentMode;
    public static boolean clearOnNext;
    private static boolean menuLocked;
    public static int fadeStep;
    public static boolean dialogOpen;
    public static int fadeDirection;
    public static int fadeSteps;
    public static int[] stats;
    private static int[] counters;
    private static int cellRow;
    private static int cellCol;
    private static int[][] menuItems;
    private static boolean isFirstRun;
    static int mode;
    public static byte inputMode;
    public static boolean paused;
    public static Actor player;
    public static int actorCapacity;
    public static byte[] actorBuffer;
    public static byte[] packedData;
    public static int mapWidth;
    public static int mapHeight;
    private static byte[][] rawTables;
    private static byte[] saveData;
    private static boolean loaded;
    private static int scrollPos;
    private static int pendingTrack;
    private static int pendingTrackMode;
    private static boolean fading;
    private static int[] keyTimers;


    private static int[] menuFlags;

    private static void tick2() {
        if (dirty4) {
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
            if (pendingTrack != -1) {
                playTrack(pendingTrack, pendingTrackMode);
                pendingTrack = -1;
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
        short[] widths = map.layoutText(text, width, false);
        map.drawLaidOutText(graphics, text, widths, x, y, 0, 999, color, -1);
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
        updateCamera(resetFlags);
        resetCameraTarget();
    }

    private static void updateCamera(int flags) {
        new StringBuffer().append("camera xy: ").append(cameraX2).append(",").append(cameraY2);

        if ((flags & resetFlags) != 0) {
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

            // While slowFollowFrames counts down, vertical easing is capped at 7 pixels per frame
            // instead of 40. Horizontal easing always uses the target's own speed.
            if (slowFollowFrames > 0) {
                easing = 7;
                slowFollowFrames -= 1;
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
        font.setStyle(0);
        if ((bottom != null) && (bottom != "")) {
            if (frameTop) {
                backgroundSprite.paintTile(screenGraphics, 13, 0, 0, Settings.screenHeight, 0, 0, 0);
            }
            font.drawWrapped(screenGraphics, bottom, 4, Settings.screenHeight - 2, 36, true);
        }
        if ((text != null) && (text != "")) {
            if (frameTop) {
                backgroundSprite.paintTile(screenGraphics, 14, 0, Settings.screenWidth, Settings.screenHeight, 0, 0, 0);
            }
            font.drawWrapped(screenGraphics, text, Settings.screenWidth - 4, Settings.screenHeight - 2, 40, true);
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
        if ((lineCount = (widths = font.layoutText(text, 314, false))[0]) > 2) {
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
        int style = font.getStyle();
        font.setStyle(0);
        font.drawLaidOutText(screenGraphics, text, widths, Settings.boxX + 160, Settings.boxY + 30, 0, lineCount, 3, -1);
        font.setStyle(style);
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
            map.prepare(true);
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
            Graphics graphics = (logoImage = Image.createImage(map.getWidth(0), map.getHeight(0))).getGraphics();
            int width = logoImage.getWidth();
            int height = logoImage.getHeight();
            // fill with the key colour that is made transparent below
            graphics.setColor(-65281);
            graphics.fillRect(0, 0, width, height);
            int offset = map.getOffset(0, 0);
            Graphics graphics1 = logoImage.getGraphics();
            // Drawing at the negated offset moves the map's first cell to the image origin.
            int negOffset = -offset;
            map.drawMap(graphics1, 0, negOffset, 0, 0, 0, 0);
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


        font.setStyle(1);
        font.drawWrapped(screenGraphics, getText(0, 46), Settings.screenWidth / 2, Settings.screenHeight / 4, 3, true);
        font.setStyle(0);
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
}
