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
            Thread.sleep(500);
        }
        assertEquals(8, GameRunner.getInt("state"));
        int width = GameRunner.getInt("mapWidth2");
        int height = GameRunner.getInt("mapHeight2");
        assertTrue(width > 0 && height > 0);
        assertEquals(width * height, Array.getLength(GameRunner.get("tileGrid")));
        assertNotNull(GameRunner.get("player"));
        assertTrue("soldiers and objects from the actor records", GameRunner.getInt("actorCount") > 1);
    }
}
