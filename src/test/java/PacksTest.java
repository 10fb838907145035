import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import org.junit.Test;

/** The data packs, read by the game's own readers as it boots and loads level 0 (issue 9). */
public class PacksTest {
    @Test
    public void bootAndLevelLoadReadEveryPackTheyOpen() throws Exception {
        GameRunner.start();
        assertTrue(GameRunner.waitForState(21, 30000));
        // Strings (/19 block 0): the language code and the sound prompt's labels.
        assertEquals("EN", GameRunner.call("getText", 0, 90));
        assertTrue(((String) GameRunner.call("getText", 0, 15)).length() > 0);
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertTrue(GameRunner.waitForState(16, 30000));
        // Sprite sheets (/3): the player's sheet holds the animations its actor indexes.
        Object heroSheet = Array.get(GameRunner.get("sprites"), 0);
        Object map = GameRunner.get(heroSheet, "map");
        assertEquals(299, Array.getLength(GameRunner.get(map, "animations")));
        // Level 0 (/7): Play loads its grid, layers and actor records.
        GameRunner.press(GameRunner.FIRE);
        assertTrue(GameRunner.waitForState(2, 5000));
        GameRunner.press(GameRunner.FIRE);
        assertTrue(GameRunner.waitForState(9, 5000));
        // Fire starts play once the level has loaded.
        for (int i = 0; i < 60 && GameRunner.getInt("state") != 8; i++) {
            GameRunner.press(GameRunner.FIRE);
            GameRunner.waitFrames(8);
        }
        assertEquals(8, GameRunner.getInt("state"));
        int width = GameRunner.getInt("mapWidth2");
        int height = GameRunner.getInt("mapHeight2");
        assertTrue(width > 0 && height > 0);
        assertEquals(width * height, Array.getLength(GameRunner.get("tileGrid")));
        assertNotNull(GameRunner.get("player"));
        assertTrue("soldiers and objects from the actor records", GameRunner.getInt("actorCount") > 1);
    }

    /** Entry e of a pack as the game's container holds it: u16 count, two u16, u32 offsets, each entry a flag byte on. */
    private static byte[] entry(byte[] b, int e) {
        java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        return java.util.Arrays.copyOfRange(b, in.getInt(6 + 4 * e) + 1, in.getInt(10 + 4 * e));
    }

    /** The actor records of a level pack (entry 0), the first 10 values of each. */
    private static java.util.List<int[]> records(byte[] b) {
        byte[] records = entry(b, 0);
        java.util.List<int[]> all = new java.util.ArrayList<>();
        for (int at = 0; at < records.length; at += 1 + 2 * (records[at] & 255)) {
            int[] v = new int[10];
            for (int i = 0; i < 10; i++) {
                v[i] = (short) (records[at + 1 + 2 * i] & 255 | records[at + 2 + 2 * i] << 8);
            }
            all.add(v);
        }
        return all;
    }

    /**
     * Each side level (its pack's grid, entry 12, and actor records, entry 0) is one way: no column is solid (tile 20)
     * from the floor (row 12) to the top between its player's start and its last column, and its exit zone (kind 2
     * running script 100) lies past every actor but the zones (level index 6 has none: it ends with its bosses).
     */
    @Test
    public void eachSideLevelRunsFromItsStartToAnExitAtItsFarEnd() throws Exception {
        for (String pack : new String[] {"/7", "/8", "/11", "/12", "/15", "/16"}) {
            byte[] b = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/resources" + pack));
            byte[] grid = entry(b, 12);
            int cols = entry(b, 2)[0] & 255, start = -1, exit = pack.equals("/15") ? 9999 : -1, last = 0;
            for (int[] v : records(b)) {
                start = v[0] == 0 ? v[2] / 18 : start;
                exit = v[0] == 2 && v[9] == 100 ? v[2] : exit;
                last = v[0] != 2 ? Math.max(last, v[2]) : last;
            }
            assertTrue(pack + ": the exit past all " + last + ", exit " + exit, exit > last);
            for (int x = start; x < cols - 1; x++) {
                boolean open = false;
                for (int y = 0; y < 12; y++) {
                    open |= grid[x + y * cols] != 20;
                }
                assertTrue(pack + ": column " + x + " is solid from the floor to the top", open);
            }
        }
    }

    /**
     * Each kind that Actor.update gives an update of its own is placed by a level pack (entry 0), save two: the arrow
     * (97), which the aim stance's shot spawns, and kind 19, whose sheet entry is -1 while its setup writes its
     * sprite's layer, so that no level can place it.
     */
    @Test
    public void eachKindWithAnUpdateOfItsOwnIsPlacedByALevel() throws Exception {
        java.util.Set<Integer> placed = new java.util.HashSet<>();
        for (String pack : new String[] {"/7", "/8", "/9", "/11", "/12", "/13", "/15", "/16", "/17"}) {
            for (int[] v : records(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/resources" + pack)))) {
                placed.add(v[0]);
            }
        }
        for (int kind : new int[] {0, 1, 2, 3, 4, 7, 9, 15, 20, 21, 32, 34, 37, 41, 42, 47, 52, 54, 57, 61, 62, 67, 81, 82,
                83, 84, 85, 86, 88, 91, 92, 95, 96, 98, 99, 100, 101, 102, 104, 105, 106, 107, 108, 109, 110, 112, 113, 114,
                116, 117, 118, 119, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 145}) {
            assertTrue("kind " + kind + " is placed by a level", placed.contains(kind));
        }
    }
}
