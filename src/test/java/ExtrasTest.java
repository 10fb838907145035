import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J21 jukebox, J22 gallery, J19 collection, J20 costumes (main menu → Extras, row 9) on a fresh save: one game, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExtrasTest {
    @BeforeClass
    public static void toMainMenu() throws Exception {
        GameRunner.start();
        assertTrue(GameRunner.waitForState(21, 30000));
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertTrue(GameRunner.waitForState(16, 30000));
        GameRunner.press(GameRunner.FIRE);
        assertTrue(GameRunner.waitForState(2, 5000));
        Thread.sleep(300);
    }

    private static int[][] menuItems() throws Exception {
        return (int[][]) GameRunner.get("menuItems");
    }

    /** From Extras (row 9), moves down to the entry and opens it; it loads (32) and shows (31). */
    private static void openExtra(int entry) throws Exception {
        for (int i = 0; i < 8 && menuItems()[9][GameRunner.getInt("cellCol")] != entry; i++) {
            GameRunner.press(GameRunner.DOWN);
        }
        assertEquals(entry, menuItems()[9][GameRunner.getInt("cellCol")]);
        GameRunner.press(GameRunner.FIRE);
        assertTrue("entry " + entry + " loads and opens", GameRunner.waitForState(31, 15000));
        Thread.sleep(500);
    }

    /** RSK leaves the screen for the Extras row. */
    private static void leaveExtra() throws Exception {
        GameRunner.tap(GameRunner.RIGHT_SOFT);
        assertTrue(GameRunner.waitForState(2, 5000));
        assertEquals(9, GameRunner.getInt("cellRow"));
    }

    @Test
    public void e01ExtrasOpensFromTheMainMenu() throws Exception {
        for (int i = 0; i < 4; i++) {
            GameRunner.press(GameRunner.DOWN);
        }
        assertEquals("Play, New game, Level select, (Extra modes skipped), portal, Extras", 94,
                menuItems()[0][GameRunner.getInt("cellCol")]);
        GameRunner.press(GameRunner.FIRE);
        Thread.sleep(300);
        assertEquals(9, GameRunner.getInt("cellRow"));
        assertEquals(0, GameRunner.getInt("cellCol"));
    }

    @Test
    public void e02JukeboxPlaysTheChosenTrackAndLeavingRestartsTheMenuMusic() throws Exception {
        openExtra(97);
        assertEquals(2, GameRunner.getInt("menuMode2"));
        GameRunner.tap(GameRunner.DOWN);
        int cursor = GameRunner.getInt("menuCursor2");
        assertTrue(cursor > 0);
        GameRunner.tap(GameRunner.FIRE);
        assertEquals(((int[]) GameRunner.get("levelIds2"))[cursor], GameRunner.getInt("currentTrack"));
        leaveExtra();
        assertEquals("menu music", 0, GameRunner.getInt("currentTrack"));
    }
}
