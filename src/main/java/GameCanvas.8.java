import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state here is static, so the loading, reset and restore methods below act on one shared game
 * instance.
 */
final class GameCanvas extends Canvas implements Settings, GlyphIndexTable, Runnable {
    private static Animation activeAnimation;
    private static SpriteSheet activeSheet;
    public static Animation[] backgroundLayers;
    private static Image backImage;
    public static SpriteSheet[] sprites;
    private static boolean cursorLocked;
    public static boolean cursorOn;
    private static int nextScreen;
    private static long currentTime;
    public static int frameCounter;
    private static int scrollX;
    private static int scrollY;
    public static int worldX;
    public static int worldY;
    public static int worldW;
    public static int panX;
    public static int panY;
    public static int panStep;
    public static int focusTarget;
    public static int[] opcodeLengths;
    public static int worldH;
    public static int focusIndex;
    public static int yIndex;
    public static int[] cameraTarget;
    public static int slowFrames;
    private static int[] flags2;
    private static int shakeAmount;
    private static int[] indices;
    private static int selectedSlot;
    static final int[] levelTypes;
    public static int currentMode;
    public static byte difficulty;
    public static int countdownTimer;
    private static int slideX;
    public static int fadeStep;
    public static boolean dialogOpen;
    public static int fadeDirection;
    public static int fadeSteps;
    public static int bonusValue;
    public static int[] stats;
    public static boolean finished;
    public static int bonusCount;
    public static int currentRound;
    private static boolean isFirstRun;
    static int mode;
    public static int countdown;
    public static byte inputMode;
    public static int turnCounter;
    private static int energyBarWidth;
    public static boolean paused;
    private static byte[] levelSlots;
    private static byte[] levelOffsets;
    public static Actor player;
    public static int actorCapacity;
    public static Actor[] actors;
    public static Actor[] allActors;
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
    private static int shadeRed;
    private static int shadeGreen;
    private static int shadeBlue;
    private static int tintAlpha;
    public static int playerDirX;
    private static byte[][] rawTables;
    private static String currentPrefix;
    private static int[] scratchValues;
    private static byte[][][] blockTable;
    private static short[] levelIds;
    private static short[] levelStates;
    private static int[][] levelCounters;
    private static boolean gameOver;
    private static boolean isPaused;
    private static boolean loaded;
    private static boolean hasShield;
    private static boolean hasLamp;
    private static int pendingAction;
    private static int pendingArg;
    public static int[] soundIds;
    private static boolean pauseRequested;
    public static boolean textPanelReady;
    private static int[] menuFlags;
    static boolean loadingFlag;
    private static byte[] inBuffer;
    private static byte[] levelData2;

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
                            Animation tile3 = loadCache(selectedItem, 1 << slot2, false, false);
                            Animation tile2 = loadCache(selectedItem + 1, 1 << slot2, false, false);
                            int[] array3 = new int[4];
                            int[] array4 = new int[4];
                            // Both tiles are drawn into one image sized to the union of their
                            // bounds, with entries 0 and 1 taken as left and top and entries 2 and
                            // 3 as right and bottom. Bounds (-10, -5, 30, 20) and (0, -8, 40, 10)
                            // give an origin of (-10, -8) and a 50 by 28 image.
                            tile3.getBounds(array3, 0, 0, 0, 0, 0);
                            tile2.getBounds(array4, 0, 0, 0, 0, 0);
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
                            tile3.draw(graphics3, 0, 0, -n9, -n12, 0, 0, 0);
                            tile2.draw(graphics3, 0, 0, -n9, -n12, 0, 0, 0);
                            tile3.release();
                            tile2.release();
                            break;
                        case 4:
                            selectedItem = 0;
                            // This uses the same union compositing as type 0, but with fixed cache
                            // entries and actions instead of the per-mode slot.
                            Animation backImage5 = loadCache(0, 2, false, false);
                            backImage5.setAction(1);
                            Animation backImage3 = loadCache(selectedItem + 1, 1, false, false);
                            backImage3.setAction(0);
                            int[] array5 = new int[4];
                            int[] array6 = new int[4];
                            backImage5.getBounds(array5, 0, 0, 0, 0, 0);
                            backImage3.getBounds(array6, 0, 0, 0, 0, 0);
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
                            backImage5.draw(graphics4, 0, 0, -n21, -n24, 0, 0, 0);
                            backImage3.draw(graphics4, 0, 0, -n21, -n24, 0, 0, 0);
                            backImage5.release();
                            backImage3.release();
                            break;
                        case 1:
                            selectedItem = levelTypes[currentMode] + 1;
                            byte slot3 = levelSlots[currentMode << 2];
                            Animation tile4 = loadCache(selectedItem, 1 << slot3, false, false);
                            tile4.setAction(slot3);
                            final int[] array7 = new int[4];
                            tile4.getBounds(array7, 0, 0, 0, 0, 0);
                            int n31 = array7[0];
                            int n32 = array7[1];
                            final int n33 = array7[2] - n31;
                            final int n34 = array7[3] - n32;
                            GameCanvas.backImage = Image.createImage(n33, n34);
                            Graphics graphics5 = GameCanvas.backImage.getGraphics();
                            tile4.draw(graphics5, 0, 0, -n31, -n32, 0, 0, 0);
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
                            GameCanvas.shadeRed = n39;
                            GameCanvas.tintGreen = n38;
                            GameCanvas.shadeGreen = n38;
                            GameCanvas.tintBlue = n37;
                            GameCanvas.shadeBlue = n37;
                            shadeLine(img, n33, 0, 0, 145, 215, 83, 0, 3);
                            shadeLine(img, n33, 66, 0, 211, 215, 144, 0, 2);
                            shadeLine(img, n33, 165, 0, 310, 215, 238, 0, 1);
                            drawRGB(graphics5, img, 0, n33, 0, 0, n33, n34, false, true, 0);
                            break;
                        default:
                            selectedItem = levelTypes[currentMode] + 1;
                            backgroundLayers[4] = loadCache(selectedItem, 1, true, true);
                            backgroundLayers[4].setAction(0);
                            break;
                    }
                    return false;
                case 4:
                    if (levelTypes[currentMode] != 2) {
                        openResource("/6");
                        byte layerSlot1 = levelSlots[(currentMode << 2) + 1];
                        backgroundLayers[0] = loadCache(levelOffsets[(currentMode << 2) + 1], 1 << layerSlot1, true, true);
                        backgroundLayers[0].setAction(layerSlot1);
                        byte layerSlot2 = levelSlots[(currentMode << 2) + 2];
                        backgroundLayers[1] = loadCache(levelOffsets[(currentMode << 2) + 2],
                                1 << levelSlots[(currentMode << 2) + 2], true, true);
                        backgroundLayers[1].setAction(layerSlot2);
                        byte layerSlot3 = levelSlots[(currentMode << 2) + 3];
                        backgroundLayers[3] = loadCache(levelOffsets[(currentMode << 2) + 3],
                                1 << levelSlots[(currentMode << 2) + 3], false, false);
                        backgroundLayers[3].setAction(layerSlot3);
                        closeAndCollect();
                    }
                    return false;
                case 8:
                    bonusValue = 0;
                    // Block 0 becomes levelData, which step 10 scans, so this step has to run
                    // before step 10. Block 1, when present, becomes the script table.
                    openResource(labels[currentMode]);
                    byte[] readPackedBlock = readPackedBlock(0);
                    byte[] readPackedBlock2 = readPackedBlock(1);
                    closeAndCollect();
                    levelData = readPackedBlock;
                    final byte[] level2Data = readPackedBlock2;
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
                        initScripts();
                    }
                    return false;
                case 77:
                    idx2 = index - 77;
                    if (GameCanvas.stageFlags[idx2 + 64] == 1) {
                        sprites[idx2 + 64] = loadSpriteSheet(idx2);
                    }
                    return false;
                case 80:
                    if (levelTypes[currentMode] == 2) {
                        sprites[11] = loadSpriteSheet(11);
                        sprites[12] = loadSpriteSheet(12);
                        sprites[15] = loadSpriteSheet(15);
                        sprites[21] = loadSpriteSheet(21);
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
                        if (array8[0] < GlyphIndexTable.lookupTable.length && GlyphIndexTable.lookupTable[array8[0]] != -1) {
                            stageFlags[GlyphIndexTable.lookupTable[array8[0]]] = 1;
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
                    while (idx2 < 64 && isSpecialTile(idx2) && sprites[idx2] != null) {
                        // idx2 is recomputed from frameCounter, so this assumes command equals
                        // frameCounter on entry. Each skipped sheet also advances that counter.
                        ++frameCounter;
                        idx2 = frameCounter - 11;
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
                    sprites[idx2] = loadSpriteSheet(idx2);
                    return false;
                case 79:
                    sprites[2] = loadSpriteSheet(2);
                    backgroundLayers[7] = loadCache(36, 5, true, true);
                    Actor.loadShared();
                    return false;
                case 81:
                    closeAndCollect();
                    return false;
                case 85:
                    setupLevel(false);
                    return false;
                default:
                    return index > 85;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * This tears down the current level. Sheets that are reserved or special tiles are kept for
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
            if (!isReserved(s) && sprites[s] != null && !isSpecialTile(s)) {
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
        Actor.respawnX = -1;
        Actor.respawnY = -1;
        countdownTimer = 0;
        for (int j = 0; j < 4; ++j) {
            Effects.clear(j);
        }
    }

    /**
     * Rebuilds the level either fresh or from Actor.saveData. The 16-bit fields read here are at
     * offsets 0 (nonzero when a player snapshot exists), 2, 4 and 6 for position, 8 (zero resets
     * the position), 10 for facing (1 is left), 12 and 14 for stats, 16 for stats[2] in thousands,
     * 21 for stats[5] and paused, and 23 and 25 for the respawn point.
     */
    private static void restoreState(boolean saveExists) {
        if (!saveExists) {
            if (levelTypes[currentMode] != 2) {
                nextScreen = 2;
            }
            Actor.respawnX = -1;
            Actor.respawnY = -1;
        } else {
            Actor.respawnX = readShort(Actor.saveData, 23);
            Actor.respawnY = readShort(Actor.saveData, 25);
        }
        resetTrack();
        stopSound(0);
        unloadLevel();
        setupLevel(saveExists);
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
            if (readShort(Actor.saveData, 0) != 0) {
                player.posX = readShort(Actor.saveData, 2);
                player.posY = readShort(Actor.saveData, 4);
                player.posZ = readShort(Actor.saveData, 6);
                if (levelTypes[currentMode] != 2) {
                    if (readShort(Actor.saveData, 8) == 0) {
                        player.resetPosition();
                    }
                    player.setPose(0);
                } else {
                    player.setPose(199);
                }
                player.facingLeft = (readShort(Actor.saveData, 10) == 1);
                stats[0] = readShort(Actor.saveData, 12);
                stats[3] = readShort(Actor.saveData, 14);
                // The value is stored in thousands, so a saved 12 restores 12000.
                stats[2] = readShort(Actor.saveData, 16) * 1000;
                stats[5] = readShort(Actor.saveData, 21);
            } else {
                final int n = stats[1];
                resetStats();
                stats[1] = n;
                player.facingLeft = false;
            }
        } else {
            resetStats();
            writeShort(Actor.saveData, 0, (short) 0);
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
        initScripts();
        initMap();
        initActor();
        stopShake();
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
            paused = (readShort(Actor.saveData, 21) == 1);
        }
    }

    private static void resetSession() {
        // Integer division raises energy by 12 for every three units of playerDirX: 0 to 2 gives
        // 52, 3 to 5 gives 64 and 6 gives 76. The byte cast wraps above 127, so playerDirX has to
        // stay below 21.
        inputMode = (byte) (52 + 12 * (playerDirX / 3));
        player.maxEnergy = inputMode;
        energyBarWidth = player.maxEnergy;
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
        Actor.hitCount = 0;
        Actor.comboCount = 0;
        Actor.scoreBonus = 0;
        Actor.target = null;
        Actor.locked = false;
        finished = false;
        selectedSlot = 0;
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
}
