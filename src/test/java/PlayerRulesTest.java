/*
 * Checks the player's first rules in level 0 of a single running game: where it spawns, walking
 * right, the dialog zone ahead, and turning back left. Tests run in name order, not source order,
 * so m02 (declared last) walks right before m03 waits for the dialog and m04 turns left. walkFrom
 * holds a key only until posX changes and returns a snapshot of state, velX and posX taken at that
 * moment.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The player's rules in level 0 of one game: walking, the dialog zone, turning. In order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerRulesTest {
    @BeforeClass
    public static void startLevelZero() throws Exception {
        assertTrue("level 0 is in play", GameRunner.startLevelZero());
    }

    private static boolean facingLeft() throws Exception {
        // facingLeft is stored boxed, so it is unboxed after GameRunner.get.
        return ((Boolean) GameRunner.get(GameRunner.player(), "facingLeft")).booleanValue();
    }

    @Test
    public void m01ThePlayerStandsAtItsSpawnPoint() throws Exception {
        assertEquals(0, GameRunner.intOf(GameRunner.player(), "kind2"));
        assertEquals(40, GameRunner.intOf(GameRunner.player(), "posX"));
        assertEquals(215, GameRunner.intOf(GameRunner.player(), "posY"));
        assertEquals("standing", 0, GameRunner.intOf(GameRunner.player(), "state"));
        assertFalse(facingLeft());
    }

    /** Holds a key until the player has left posX x (at most 2 s) and returns the walk seen then. */
    private static int[] walkFrom(int keyCode, int x) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        int[] seen = null;
        // Polls every 10 ms, at most 200 times (about 2 s), and records state, velX and posX in
        // that order the first time posX differs from x.
        for (int i = 0; i < 200 && seen == null; i++) {
            Thread.sleep(10);
            if (GameRunner.intOf(GameRunner.player(), "posX") != x) {
                seen = new int[] {GameRunner.intOf(GameRunner.player(), "state"), GameRunner.intOf(GameRunner.player(), "velX"), GameRunner.intOf(GameRunner.player(), "posX")};
            }
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        // Ten frames after release let the walk stop before the next test reads the player.
        GameRunner.waitFrames(10);
        assertTrue("the player moved", seen != null);
        return seen;
    }

    @Test
    public void m03TheDialogZoneAheadOpensTheDialog() throws Exception {
        // Relies on m02 having walked the player right toward the zone; 3 s are allowed for the
        // dialog state 19.
        assertTrue("the zone's script opens the dialog", GameRunner.waitForState(19, 3000));
        // Unlike a loop that waits on state 19, this one keeps pressing until play state 8
        // returns, at most 30 times.
        for (int i = 0; i < 30 && GameRunner.getInt("state") != 8; i++) {
            GameRunner.press(GameRunner.LEFT_SOFT);
        }
        assertEquals("the left soft key pages to its end and play goes on", 8, GameRunner.getInt("state"));
        GameRunner.waitFrames(5);
    }

    @Test
    public void m04HoldingLeftTurnsThePlayerAround() throws Exception {
        int startX = GameRunner.intOf(GameRunner.player(), "posX");
        int[] walk = walkFrom(GameRunner.LEFT, startX);
        // State 1 is the same walk state seen in m02, so a standing player facing right walks left
        // at once, with no separate turning state in between.
        assertEquals("standing facing right, LEFT turns at once and walks left", 1, walk[0]);
        assertTrue("moving left", walk[1] < 0 && walk[2] < startX);
        assertTrue("turned left", facingLeft());
    }

    @Test
    public void m02HoldingRightWalksThePlayerRight() throws Exception {
        int startX = GameRunner.intOf(GameRunner.player(), "posX");
        int[] walk = walkFrom(GameRunner.RIGHT, startX);
        assertFalse("still facing right", facingLeft());
        assertEquals("walking", 1, walk[0]);
        assertTrue("moving right", walk[1] > 0);
        assertTrue("moved right", walk[2] > startX);
    }
}
