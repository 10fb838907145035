import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Settings, GlyphIndexTable, Runnable {
    private static BitmapFont font, bodyFont;
    private static Sprite heroSprite;
    public static BitmapFont[] backgroundLayers;
    private static Image backImage, backgroundImage;
    public static Sprite[] sprites;
    public static boolean debugMode;
    private static Graphics screenGraphics;
    private static int state, fxTimer;
    public static int animFrame;
    private static boolean dirty5;
    private static int[] indices;
    static final int[] levelTypes;
    public static int currentMode;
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
    private static int cellRow, cellCol;
    private static final int[] levelTitleIds;
    private static final int[] levelHintIds;
    private static int[] stackBg, stackMode, stackSelection;
    private static int stackDepth;
    static int mode;
    private static boolean dirty5plain;
    public static int countdown;
    private static int barHeight;
    public static byte inputMode;
    private static boolean active;
    public static boolean paused;
    public static int playerDirX, playerDirY;
    private static int levelHeight;
    private static int[] ladderTiles, buffer, scratchE;
    private static byte[] saveData;
    private static boolean loaded;
    private static boolean hasShield;
    private static int coins;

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
                if (seconds > levelTimes[currentMode]) {
                    seconds = levelTimes[currentMode];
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
                storeByte(saveData, 3, currentRound);
                storeByte(saveData, 9 + currentRound, currentMode);
                if (saveData[6 + currentRound] < currentMode) {
                    storeByte(saveData, 6 + currentRound, currentMode);
                }

                // Finishing the last level of a round unlocks the next one
                if (currentMode >= 7) {
                    // Only rounds 0 and 1 unlock anything; finishing round 2 or later sets no
                    // flag.
                    if (currentRound == 0) {
                        storeByte(saveData, 4, 1);
                    } else if (currentRound == 1) {
                        storeByte(saveData, 5, 1);
                    }
                }

                syncSaveRecord(true);
            }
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
            font.setStyle(0);
            total = 0;
            amount = stats[0];
            String timeText;
            int secs;
            // Rows appear at animFrame 0, 10 and 20, and the total adds only rows already shown,
            // so the displayed total grows as they appear.
            if (animFrame > 0) {
                font.drawText(screenGraphics, getText(0, 71), 11, 93, 6, true);
                font.drawText(screenGraphics, amount + "", Settings.screenWidth - 11, 93, 10, true);
                total += amount * multipliers[0];
            }

            if (animFrame > 10) {
                font.drawText(screenGraphics, getText(0, 74), 11, 108, 6, true);
                secs = stats[2] / 1000;
                int timeScore = secs * 10;
                // Minutes, then seconds padded to two digits; 125 s shows as "2: 05".
                timeText = secs / 60 + ": ";
                int rest;
                if ((rest = secs % 60) < 10) {
                    timeText = timeText + "0";
                }

                font.drawText(screenGraphics, timeText + rest, Settings.screenWidth - 11 + 1, 108, 10, true);
                total += timeScore;
            }

            if (animFrame > 20) {
                font.drawText(screenGraphics, getText(0, 150), 11, 123, 6, true);
                font.drawText(screenGraphics, bonusCount + "", Settings.screenWidth - 11, 123, 10, true);
            }

            font.drawText(screenGraphics, getText(0, 76), 11, 153, 6, true);
            font.drawText(screenGraphics, "" + getLocalizedText(total), Settings.screenWidth - 11, 153, 10, true);
        } else {
            font.setStyle(0);

            for (int row = 0; row < 4; ++row) {
                if (animFrame > row * 10) {
                    font.drawText(screenGraphics, getText(0, row + 71), 11, 78 + row * 15, 6, true);
                }
            }

            total = baseScores[currentRound];
            amount = stats[0];
            if (animFrame > 0) {
                font.drawText(screenGraphics, amount + "", Settings.screenWidth - 11, 78, 10, true);
                total += amount * multipliers[currentRound];
            }

            if (animFrame > 10) {
                amount = stats[1];
                font.drawText(screenGraphics, amount + "", Settings.screenWidth - 11, 93, 10, true);
            }

            if (animFrame > 20) {
                amount = stats[3];
                font.drawText(screenGraphics, amount + "", Settings.screenWidth - 11, 108, 10, true);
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

                font.drawText(screenGraphics, timeText + rest, Settings.screenWidth - 11 + 1, 123, 10, true);
                total += bonus;
            }

            font.drawText(screenGraphics, getText(0, 76), 11, 168, 6, true);
            font.drawText(screenGraphics, "" + getLocalizedText(total), Settings.screenWidth - 11, 168, 10, true);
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
        int knobWidth = heroSprite.font.frameWidths[0] & '\uffff';
        int knobHeight = heroSprite.font.frameHeights[0] & '\uffff';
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
        font.setStyle(0);
        font.drawText(screenGraphics, getText(0, 26) + "...", Settings.screenWidth >> 1, textY, 17, true);
    }

    private static void drawLevelIntro() {
        screenGraphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, Settings.screenWidth, Settings.screenHeight);
        heroSprite.paintOffset(screenGraphics, 18, 0, Settings.headerHeight, 2, 0, 0);
        heroSprite.paintOffset(screenGraphics, 18, 0, Settings.screenHeight - Settings.headerHeight, 0, 0, 0);
        font.setStyle(1);
        int titleOffset = 0;
        if (currentMode == 7) {
            font.drawText(screenGraphics, "  " + getText(0, 93), 0, 20, 36, true);
        } else if (currentMode != 8) {
            font.drawText(screenGraphics, "  " + getText(0, 10) + " " + (currentMode + 1), 0, 20, 36, true);
        }

        heroSprite.paintOffset(screenGraphics, 8, 0, Settings.screenHeight - Settings.headerHeight, 2, 0, 0);
        // Titles and hints are looked up for every mode, so both id tables need an entry for
        // currentMode 8.
        String title = getText(2, levelTitleIds[currentMode]);
        if (currentMode != 7) {
            titleOffset = font.getLineHeight();
            font.drawText(screenGraphics, title, Settings.screenWidth >> 1, Settings.screenHeight - Settings.headerHeight + titleOffset, 3, true);
        }

        font.setStyle(0);
        String hint = getText(2, levelHintIds[currentMode]);
        short[] lines = bodyFont.layout(hint, Settings.textWidth, false);
        int lineHeight = bodyFont.getLineHeight();
        // Widen the line spacing for the hint text only, then restore it
        bodyFont.lineSpacing = lineHeight * 3 / 2;
        bodyFont.setStyle(0);
        bodyFont.drawWrapped(screenGraphics, hint, lines, Settings.screenWidth >> 1, (Settings.screenHeight >> 1) + titleOffset, 0, -1, 3, -1);

        bodyFont.lineSpacing = lineHeight;
        // Frames 1 to 86 show loading progress; after that a prompt blinks, visible 5 frames of
        // every 10.
        if (animFrame >= 1 && animFrame <= 86) {
            drawProgressBar(animFrame, 86, Settings.headerHeight, Settings.screenHeight - 20);
        } else {
            heroSprite.paintOffset(screenGraphics, 7, 0, Settings.headerHeight, 0, 0, 0);
            if (animFrame % 10 < 5) {
                font.drawText(screenGraphics, getText(0, 9), Settings.screenWidth / 2, Settings.screenHeight - 20, 17, true);
            }
        }

        // Input is accepted only after frame 87, once the bar has completed.
        if (handleCommand(animFrame) && isPressed(65568) && animFrame > 87) {
            // Memory is released and collected before the level is set up.
            closeAndCollect();
            System.gc();
            resetSession();
            initCamera();
            startTimer();
            stopShake();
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
                    backgroundLayers[4].renderInto(bounds, 0, 0, 0, 0, 0);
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
}
