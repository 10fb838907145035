import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The player's falls, edge and wall moves and air attack in level 0 of one game, in order. The level is the pack's
 * side level: floor at y 215 (rows 12-13), walls in columns 0 and 29, the ledge block at columns 8-10 rows 9-11
 * (top y 161), the start zone's dialog at x 60, soldier 85 at x 210.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerClimbTest {
    @BeforeClass
    public static void startLevelZero() throws Exception {
        assertTrue("level 0 is in play", GameRunner.startLevelZero());
        GameRunner.keepSoldiersInPlace();
    }

    private static void hold(int keyCode) { MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode); }

    private static void release(int keyCode) { MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode); }

    /** Holds the key until the player's y is the one given (at most millis); false if it never is. */
    private static boolean walkUntilY(int keyCode, int y, long millis) throws Exception {
        hold(keyCode);
        boolean reached = false;
        GameRunner.Deadline limit = new GameRunner.Deadline(millis);
        while (!reached && limit.inTime()) {
            reached = GameRunner.intOf(GameRunner.player(), "posY") == y;
            Thread.sleep(5);
        }
        release(keyCode);
        return reached;
    }

    /** Holds the key until the player is in the tile column (at most millis). */
    private static void walkUntilColumn(int keyCode, int column, long millis) throws Exception {
        hold(keyCode);
        GameRunner.Deadline limit = new GameRunner.Deadline(millis);
        while (GameRunner.intOf(GameRunner.player(), "posX") / 18 != column && limit.inTime()) {
            Thread.sleep(2);
        }
        release(keyCode);
    }

    /** Puts the player at x, y (lifted clear above the floor, it falls from there). */
    private static void dropFrom(int x, int y) throws Exception {
        GameRunner.set(GameRunner.player(), "posX", x);
        GameRunner.set(GameRunner.player(), "fixedX", x << 8);
        GameRunner.set(GameRunner.player(), "posY", y);
        GameRunner.set(GameRunner.player(), "fixedY", y << 8);
    }

    /**
     * RIGHT walks into the start zone (its dialog is paged away), on into the ledge block and up onto it; LEFT walks
     * off its edge: a fall of three rows lands on the floor with no health lost.
     */
    @Test
    public void m01WalkingOffTheBlockFallsThreeRowsUnhurt() throws Exception {
        hold(GameRunner.RIGHT);
        assertTrue("the start zone opens its dialog", GameRunner.waitForState(19, 5000));
        release(GameRunner.RIGHT);
        for (int i = 0; i < 30 && GameRunner.getInt("state") == 19; i++) {
            GameRunner.press(GameRunner.LEFT_SOFT);
        }
        assertEquals("play goes on", 8, GameRunner.getInt("state"));
        assertTrue("up on the block", walkUntilY(GameRunner.RIGHT, 161, 5000));
        assertTrue("the player stands on it", GameRunner.waitForPlayer(3000, 0, 101));
        hold(GameRunner.LEFT);
        boolean fell = GameRunner.waitForPlayer(3000, 23, 24);
        assertTrue("walking off the edge falls", fell);
        release(GameRunner.LEFT);
        assertTrue("and lands", GameRunner.waitForPlayer(3000, 0, 1, 2, 26, 101));
        assertEquals("on the floor", 215, GameRunner.intOf(GameRunner.player(), "posY"));
        assertEquals("no health lost", 52, GameRunner.intOf(GameRunner.player(), "health"));
    }

    /** A fall of six rows (the most the rule lets pass) is survived with no health lost. */
    @Test
    public void m02ASixRowFallIsSurvived() throws Exception {
        assertTrue(GameRunner.waitForPlayer(3000, 0, 101));
        dropFrom(100, 215 - 6 * 18);
        assertTrue("the player falls", GameRunner.waitForPlayer(2000, 23, 24));
        assertTrue("and stands again", GameRunner.waitForPlayer(5000, 0, 101));
        assertEquals("on the floor", 215, GameRunner.intOf(GameRunner.player(), "posY"));
        assertEquals("no health lost", 52, GameRunner.intOf(GameRunner.player(), "health"));
    }

    /**
     * The block's top right tile is an edge (tile 19, added to the pack for this): standing on it, DOWN lowers the
     * player over the edge (tryDropAtEdge: 34) to hang from it (27), where it stays with no key held; UP climbs back.
     */
    @Test
    public void m03DownOnTheEdgeTileHangsFromItAndUpClimbsBack() throws Exception {
        assertTrue(GameRunner.waitForPlayer(3000, 0, 101));
        assertTrue("up on the block", walkUntilY(GameRunner.RIGHT, 161, 5000));
        assertTrue("the player stands on it", GameRunner.waitForPlayer(3000, 0, 101));
        walkUntilColumn(GameRunner.RIGHT, 10, 3000);
        assertTrue("and stands still", GameRunner.waitForPlayer(3000, 0, 101));
        assertEquals("over the edge tile's column", 10, GameRunner.intOf(GameRunner.player(), "posX") / 18);
        hold(GameRunner.DOWN);
        boolean lowered = GameRunner.waitForPlayer(3000, 34);
        boolean hangs = GameRunner.waitForPlayer(3000, 27);
        release(GameRunner.DOWN);
        assertTrue("DOWN lowers the player over the edge", lowered);
        assertTrue("to hang from it", hangs);
        assertEquals("at the block's right side", 198, GameRunner.intOf(GameRunner.player(), "posX"));
        GameRunner.waitFrames(16);
        assertEquals("it keeps hanging with no key held", 27, GameRunner.intOf(GameRunner.player(), "state"));
        hold(GameRunner.UP);
        boolean climbs = GameRunner.waitForPlayer(3000, 29);
        release(GameRunner.UP);
        assertTrue("UP climbs", climbs);
        assertTrue("the player stands again", GameRunner.waitForPlayer(3000, 0, 101));
        assertEquals("on top of the block", 161, GameRunner.intOf(GameRunner.player(), "posY"));
        assertEquals("unhurt", 52, GameRunner.intOf(GameRunner.player(), "health"));
    }

    /**
     * FIRE during a jump (states 15, 16, 17, 25: the set isDoorTile names, "door" in the notes) is the air attack 194,
     * whose checkHits costs soldier 85 health when it is in reach.
     */
    @Test
    public void m04FireInAJumpStrikesTheSoldier() throws Exception {
        Object soldier = GameRunner.actorOfKind(85);
        int before = GameRunner.intOf(soldier, "health");
        dropFrom(228, 215);
        GameRunner.set(GameRunner.player(), "facingLeft", Boolean.TRUE);
        assertTrue("back on the floor", GameRunner.waitForPlayer(3000, 0, 56, 101));
        hold(GameRunner.UP);
        boolean jumped = GameRunner.waitForPlayer(2000, 15, 16, 17);
        release(GameRunner.UP);
        assertTrue("UP jumps", jumped);
        hold(GameRunner.FIRE);
        boolean struck = GameRunner.waitForPlayer(2000, 194);
        release(GameRunner.FIRE);
        assertTrue("FIRE in the jump is the air attack", struck);
        assertTrue("the player stands again", GameRunner.waitForPlayer(5000, 0, 56, 101));
        assertTrue("the blow cost the soldier health", GameRunner.intOf(soldier, "health") < before);
        assertEquals("on the floor", 215, GameRunner.intOf(GameRunner.player(), "posY"));
    }

    /**
     * The left wall (column 0, tile 20 from top to bottom): running into it runs up it (9), then the player hangs on
     * it (71, 4) and slides down to the floor. UP held there kicks off the wall (6) into the back jump (10) that
     * carries the player away from it, here onto the ledge block.
     */
    @Test
    public void m05RunningUpTheWallAndKickingOffIt() throws Exception {
        dropFrom(60, 215);
        GameRunner.set(GameRunner.player(), "facingLeft", Boolean.TRUE);
        assertTrue("back on the floor", GameRunner.waitForPlayer(3000, 0, 56, 101));
        hold(GameRunner.LEFT);
        boolean ranUp = GameRunner.waitForPlayer(3000, 9);
        boolean hung = GameRunner.waitForPlayer(3000, 4);
        release(GameRunner.LEFT);
        assertTrue("running into the wall runs up it", ranUp);
        assertTrue("and hangs on it", hung);
        assertTrue("sliding down to the floor", GameRunner.waitForPlayer(3000, 0, 1, 101));
        assertEquals(215, GameRunner.intOf(GameRunner.player(), "posY"));
        int x = GameRunner.intOf(GameRunner.player(), "posX");
        assertTrue("at the wall", x < 40);
        hold(GameRunner.UP);
        boolean kicked = GameRunner.waitForPlayer(3000, 6);
        boolean flew = GameRunner.waitForPlayer(3000, 10);
        release(GameRunner.UP);
        assertTrue("UP held on the wall kicks off it", kicked);
        assertTrue("into the back jump", flew);
        assertTrue("the player stands again", GameRunner.waitForPlayer(5000, 0, 101));
        assertTrue("away from the wall", GameRunner.intOf(GameRunner.player(), "posX") > x + 60);
        assertEquals("unhurt", 52, GameRunner.intOf(GameRunner.player(), "health"));
    }

    /** Last in the class: a fall of ten rows (nine or more, checkFallDamage) costs all health and ends the life. */
    @Test
    public void m09ATenRowFallKills() throws Exception {
        assertTrue(GameRunner.waitForPlayer(3000, 0, 56, 101));
        dropFrom(100, 215 - 10 * 18);
        assertTrue("the player falls", GameRunner.waitForPlayer(2000, 23, 24));
        assertTrue("and dies on landing", GameRunner.waitForPlayer(5000, 186));
        assertEquals("on the floor", 215, GameRunner.intOf(GameRunner.player(), "posY"));
        assertEquals("all health lost", 0, GameRunner.intOf(GameRunner.player(), "health"));
        assertTrue("the game goes to its death state", GameRunner.waitForState(12, 5000));
    }
}
