import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Settings, GlyphIndexTable, Runnable {
    private static TileMap bodyFont;

    private static Sprite heroSprite;

    public static TileMap[] backgroundLayers;

    private static Image backImage;

    public static Sprite[] sprites;

    private static Image backgroundImage;

    private static Image backgroundImage2;

    public static boolean active;

    private static Graphics screenGraphics;

    private static int state;

    public static int sharedCounter;

    private static long lastTickTime;

    public static int[] flags2;

    private static int[] spareValues;

    private static int selectedIndex;

    private static boolean busy;

    private static boolean dirty5;

    private static Image cachedImage;

    static final int[] levelTypes;

    public static int currentMode;

    static boolean debugMode2;

    public static int[] indexValues;

    private static int[][] menuItems;

    private static Actor currentScreen;

    public static boolean paused;

    private static int columnCount2;

    public static byte[] packedData;

    private static String[] labels;

    private static int mapWidth2;

    private static int mapHeight2;

    public static int mapWidth;

    public static int mapHeight;

    private static byte[][] rawTables;

    private static byte[][] layerBytes;

    private static byte[] tileGrid;

    private static String currentPrefix;

    private static int[] walkableTiles;

    private static int[] ladderTiles;

    private static int[] buffer;

    private static int[] scratchE;

    private static String languageCode;

    private static int[][] linkRecords;

    private static int linkCount;

    private static boolean hasLamp;

    private static boolean fading;

    private static InputStream resourceStream;

    private static boolean chunkPacked;

    private static int[] blockIndexMap;

    private static byte[][] blockData;

    private static int[] blockStringCount;

    private static int[][] blockOffsets;

    private static String[][] blockStrings;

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
        n2 %= GameCanvas.columnCount2;
        return GameCanvas.tileGrid[((int[]) null)[n2]];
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

    private static boolean isSpecialTile(final int n) {
        int length = 0;
        while (length < GameCanvas.scratchE.length) {
            if (n == GameCanvas.scratchE[length]) {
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
        return getString2(n << 10 | n2);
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
}
