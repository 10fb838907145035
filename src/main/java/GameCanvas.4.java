import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Settings, GlyphIndexTable, Runnable {
    private static TileMap font;
    private static TileMap bodyFont;
    static Sprite backgroundSprite;
    public static Sprite[] sprites;
    private static Image backgroundImage;
    private static Image logoImage;
    private static boolean inMenu;
    private static boolean isReady;
    private static boolean dirty2;
    public static boolean debugMode;
    private static Graphics screenGraphics;
    private static boolean dirty3;
    private static int previousState;
    public static int animFrame;
    private static long lastTickTime;
    private static boolean dirty4;
    private static int cursorState;
    private static boolean busy;
    private static boolean dirty5;
    private static int menuIndex;
    private static int menuMode;
    private static int[] colorBuffer;
    private static int[] indices;
    private static boolean fadeInDone;
    static final int[] levelTypes;
    public static int currentMode;
    public static boolean hideButtons;
    public static byte difficulty;
    public static boolean godMode;
    private static boolean autoPlay;
    public static int countdownTimer;
    private static int slideX;
    private static int fadeColor;
    public static int fadeStep;
    public static boolean dialogOpen;
    public static int fadeDirection;
    public static int fadeSteps;
    public static int[] stats;
    public static int bonusCount;
    private static int cellCol;
    static int mode;
    public static int countdown;
    private static int barHeight;
    public static byte inputMode;
    public static boolean paused;
    public static Actor player;
    public static Actor[] actors;
    public static int actorCount;
    public static Actor[] allActors;
    public static int allActorCount;
    private static int drawStart;
    private static int drawSkip;
    private static int drawTail;
    public static int mapWidth;
    private static int[] buffer;
    private static boolean gameOver;
    private static byte[] saveData;
    private static int currentTrack;
    private static int currentSlot;
    private static int pendingAction;
    private static int pendingArg;
    private static int[] keyBuffer;
    private static boolean pauseRequested;
    private static int[] menuFlags;

    private static void drawOptionsScreen() {
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
        drawRepeatedBand(screenGraphics, 0, 0, screenWidth, screenHeight, -1324873720);
        backgroundSprite.paintTile(screenGraphics, 12, 0, 0, 0, 0, 0, 0);
        font.setStyle(1);
        TileMap titleFont = font;
        Graphics titleGfx = screenGraphics;
        String titleText = getText(0, 5);
        int titleX = screenWidth / 2;
        String titleCopy = titleText;
        Graphics titleGfxCopy = titleGfx;
        TileMap titleFontCopy = titleFont;
        titleFont.drawString(titleGfxCopy, titleCopy, titleX, 10, 17, true);
        font.setStyle(0);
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
        font.setStyle(1);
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
        int blockHeight = ((lineCount = (wrapped = listFont.drawString(listText, listWidth, false))[0]) + 3) * bodyFont.getLineHeight() + 30;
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
        bodyFont.setStyle(1);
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
        bodyFont.setStyle(0);
        // Style and alignment are reset so the wrapped body is not drawn in the header's bold
        // style.
        bodyFont.resetStyle();
        bodyFont.resetAlign();
        TileMap entryFont = bodyFont;
        Graphics entryGfx = screenGraphics;
        int entryX = screenWidth >> 1;
        int entryY = blockTop + blockHeight / 2 + bodyFont.getLineHeight() / 2;
        int entryXCopy = entryX;
        short[] wrappedCopy = wrapped;
        String entryText = selectedText;
        Graphics entryGfxCopy = entryGfx;
        TileMap entryFontCopy = entryFont;
        entryFont.drawString(entryGfxCopy, entryText, wrappedCopy, entryXCopy, entryY, 0, -1, 3, -1);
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
        short[] wrapLines = wrapFont.drawString(wrapText, wrapWidth, false);
        TileMap drawFont = font;
        Graphics drawGfx = screenGraphics;
        int drawX = screenWidth / 2;
        int drawY = screenHeight / 2;
        int drawXCopy = drawX;
        short[] drawLines = wrapLines;
        String drawCopy = cacheText;
        Graphics drawGfxCopy = drawGfx;
        TileMap drawFontCopy = drawFont;
        drawFont.drawString(drawGfxCopy, drawCopy, drawLines, drawXCopy, drawY, 0, -1, 3, -1);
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
                hideButtons = true;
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
            if (hasActiveLevel()) {
                runScripts();
            }
            if (!hideButtons) {
                updateSprites();
                Actor.arrowLeft();
                // stats[2] is divided by 1000 before the comparison with the limit for the current
                // mode. Going over the limit moves to state 12.
                if (mode == 1 && stats[2] / 1000 > levelTimeLimits[currentMode]) {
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
                while (hasActiveLevel() && gameOver) {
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
            updateCamera(cursorState);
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
}
