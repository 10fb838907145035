/*
 * Walks one game from launch through the sound prompt and title into the main menu. A single
 * start() in the class setup serves all three tests, which run in name order (j01, j02, j03) and
 * each continue from the state the previous one left. Game states are read as numbers: 21 is the
 * sound prompt, 16 the title, and 2 the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** J01 launch to the sound prompt and the title, J02 sound on, J03 the main menu: one game, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void launch() throws Exception {
        GameRunner.start();
    }

    @Test
    public void j01LaunchReachesTheSoundPrompt() throws Exception {
        assertTrue("boot ends at the sound prompt", GameRunner.waitForState(21, 30000));
    }

    @Test
    public void j02LeftSoftKeyTurnsSoundOnAndTheTitleFollows() throws Exception {
        // The left soft key answers the sound prompt with sound on; both flags are read right
        // after the press.
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertTrue(GameRunner.getBoolean("musicOn"));
        assertTrue(GameRunner.getBoolean("sfxOn"));
        assertTrue("sprites load, then the title", GameRunner.waitForState(16, 30000));
    }

    @Test
    public void j03MenuCursorMovesAndASubRowOpensAndCloses() throws Exception {
        GameRunner.press(GameRunner.FIRE);
        assertTrue(GameRunner.waitForState(2, 5000));
        assertEquals(0, GameRunner.getInt("cellRow"));
        assertEquals(0, GameRunner.getInt("cellCol"));
        GameRunner.press(GameRunner.DOWN);
        // DOWN moves cellCol, not cellRow: 0 becomes 1.
        assertEquals(1, GameRunner.getInt("cellCol"));
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFrames(5);
        assertEquals("New game opens the tiers", 4, GameRunner.getInt("cellRow"));
        // The right soft key closes the sub-row, putting cellRow back to 0 while cellCol keeps 1.
        GameRunner.press(GameRunner.RIGHT_SOFT);
        GameRunner.waitFrames(5);
        assertEquals(0, GameRunner.getInt("cellRow"));
        assertEquals(1, GameRunner.getInt("cellCol"));
    }
}
