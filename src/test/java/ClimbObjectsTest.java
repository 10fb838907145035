import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The climbing objects of level 3 in one game, in order. Level 3 is the packs' side level run on to column 75:
 * floor at y 215, a block of climb tiles (4) at columns 31-33 rows 6-10, a rising path (link records 93/94) from
 * (760, 200) to (640, 180), a bar (kind 9) at (800, 170), a push block (kind 133) at x 1000 with its stop mark at
 * x 1080, a launcher (kind 4) at x 1200 throwing the player at a pole (kind 15) near x 1300. The level is chosen
 * as a player does (the menu's 1 0 0 6 opens every level, then Select level); the player is put beside each
 * object, then driven with key codes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClimbObjectsTest {
    @BeforeClass
    public static void startLevelThree() throws Exception {
        assertTrue(GameRunner.startMainMenu());
        for (int key : new int[] {114, 109, 109, 104}) {
            GameRunner.press(key);
        }
        assertTrue("1006 opens every level", GameRunner.getBoolean("alwaysOpen"));
        GameRunner.select(3);
        GameRunner.select(30);
        for (int i = 0; i < 3; i++) {
            GameRunner.press(GameRunner.DOWN);
        }
        GameRunner.press(GameRunner.FIRE);
        assertTrue(GameRunner.waitForState(9, 5000));
        assertEquals("level 3", 3, GameRunner.getInt("currentMode"));
        assertTrue("level 3 is in play", GameRunner.playAfterIntro());
        GameRunner.waitFrames(8);
        GameRunner.keepSoldiersInPlace();
    }

    private static void hold(int keyCode) { MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode); }

    private static void release(int keyCode) { MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode); }

    private static int player(String field) throws Exception { return GameRunner.intOf(GameRunner.player(), field); }

    /** Puts the player standing on the floor at x and lets it settle. */
    private static void standAt(int x) throws Exception {
        Object p = GameRunner.player();
        GameRunner.set(p, "posX", x);
        GameRunner.set(p, "fixedX", x << 8);
        GameRunner.set(p, "posY", 215);
        GameRunner.set(p, "fixedY", 215 << 8);
        // the view as a walk there leaves it (a quarter of its 320 px behind him): it eases after a placed player,
        // and an object more than a half screen from its middle does not update
        GameRunner.set("cameraX2", Integer.valueOf(x - 80));
        assertTrue("standing", GameRunner.waitForPlayer(3000, 0, 101));
    }

    /**
     * In the climb tiles (4) UP climbs (19); when that ends the player is lifted one row and one column on (54)
     * and comes down again on the floor unhurt.
     */
    @Test
    public void m01UpInTheClimbTilesClimbsOneRowUpAndOn() throws Exception {
        standAt(585);
        hold(GameRunner.UP);
        assertTrue("UP in tile 4 climbs (19)", GameRunner.waitForPlayer(3000, 19));
        boolean lifted = GameRunner.waitForPlayer(3000, 54);
        int x = player("posX"), y = player("posY");
        release(GameRunner.UP);
        assertTrue("then 54", lifted);
        assertEquals("one column on", 603, x);
        assertEquals("one row up", 197, y);
        assertTrue("back on the floor", GameRunner.waitForPlayer(5000, 0, 101));
        assertEquals(215, player("posY"));
        assertEquals("unhurt", 52, player("health"));
    }

    /**
     * A jump up through the path catches the player on it: the slide poses (141-145) follow the piece down to its
     * lower end at x 760, where the player drops to the floor.
     */
    @Test
    public void m02AJumpThroughThePathSlidesDownIt() throws Exception {
        standAt(690);
        hold(GameRunner.UP);
        assertTrue("a jump", GameRunner.waitForPlayer(3000, 15, 16, 17));
        release(GameRunner.UP);
        assertTrue("caught on the path", GameRunner.waitForPlayer(3000, 141, 142, 143, 144, 145));
        int x = player("posX"), y = player("posY");
        assertTrue("on the line from (640, 180) to (760, 200): " + x + "," + y,
                Math.abs(y - (180 + (x - 640) / 6)) <= 4);
        assertTrue("off at its end", GameRunner.waitForPlayer(5000, 0, 101, 26));
        assertTrue("slid to the lower end: " + player("posX"), player("posX") >= 755);
        assertEquals("unhurt", 52, player("health"));
    }

    /** A jump up into the bar hangs the player from it (50); FIRE lets go with a swing (51) into a leap (52). */
    @Test
    public void m03AJumpIntoTheBarHangsFromItAndFireLetsGo() throws Exception {
        standAt(800);
        hold(GameRunner.UP);
        assertTrue("a jump", GameRunner.waitForPlayer(3000, 15, 16, 17));
        release(GameRunner.UP);
        assertTrue("hangs from the bar (50)", GameRunner.waitForPlayer(3000, 50));
        assertEquals("at the bar's x", 800, player("posX"));
        assertEquals("at the bar's y", 170, player("posY"));
        GameRunner.waitFrames(5);
        assertEquals("keeps hanging", 50, player("state"));
        GameRunner.press(GameRunner.FIRE);
        assertTrue("FIRE lets go (51, then the leap 52)", GameRunner.waitForPlayer(3000, 52));
        assertTrue("lands", GameRunner.waitForPlayer(5000, 0, 101));
        assertTrue("ahead of the bar: " + player("posX"), player("posX") > 808);
        assertEquals("on the floor", 215, player("posY"));
        assertEquals("unhurt", 52, player("health"));
    }

    /**
     * Walking into the launcher (kind 4 state 28) puts the player on its mark (x 1200, y 100) and throws it (55);
     * the pole's catch box (kind 15) stops the flight and holds the player (117); UP leaps off it (29, 103) and the
     * player comes down on the floor unhurt. It runs first: the pole leaves the player's argument at 23, which a roll
     * reads as repeats (the bar's landing roll would run on into the block), and the climb in the tiles clears it.
     */
    @Test
    public void m00TheLauncherThrowsThePlayerToThePoleAndUpLeapsOff() throws Exception {
        standAt(1160);
        hold(GameRunner.RIGHT);
        assertTrue("thrown (55)", GameRunner.waitForPlayer(3000, 55));
        release(GameRunner.RIGHT);
        assertTrue("from the mark", Math.abs(player("posX") - 1200) < 20 && player("posY") < 130);
        assertTrue("caught on the pole (117)", GameRunner.waitForPlayer(3000, 117));
        assertTrue("at its catch box: " + player("posX"), player("posX") > 1280 && player("posX") < 1310);
        hold(GameRunner.UP);
        boolean leaps = GameRunner.waitForPlayer(3000, 103);
        release(GameRunner.UP);
        assertTrue("UP leaps off (103)", leaps);
        assertTrue("lands", GameRunner.waitForPlayer(5000, 0, 101));
        assertEquals("on the floor", 215, player("posY"));
        assertEquals("unhurt", 52, player("health"));
    }

    /**
     * A launcher whose mark is missing (no mark id, which the packs never leave it) throws nobody: the player walks on
     * through it.
     */
    @Test
    public void m00bALauncherWithoutItsMarkLetsThePlayerWalkThrough() throws Exception {
        Object launcher = GameRunner.call("findActorById", 85), mark = GameRunner.get(launcher, "target2");
        int id = GameRunner.intOf(launcher, "spawnId");
        GameRunner.betweenFrames(() -> {
            GameRunner.set(launcher, "spawnId", -1);
            GameRunner.set(launcher, "target2", null);
            return true;
        });
        standAt(1160);
        hold(GameRunner.RIGHT);
        boolean through = false;
        for (GameRunner.Deadline limit = new GameRunner.Deadline(3000); limit.inTime() && !through; Thread.sleep(5)) {
            through = player("posX") > 1230;
        }
        release(GameRunner.RIGHT);
        int x = player("posX"), state = player("state");
        standAt(1100);
        GameRunner.betweenFrames(() -> {
            GameRunner.set(launcher, "spawnId", id);
            GameRunner.set(launcher, "target2", mark);
            return true;
        });
        assertTrue("the player walks on through it: " + x, through);
        assertTrue("not thrown (55): " + state, state != 55);
    }

    /**
     * Walking into the block grabs it (229, then 230 holding); RIGHT held pushes it (231) along with the player at
     * 2 px a frame until it meets its stop mark, where both stop (230); LEFT then pulls it back (232). Last: the
     * player keeps holding the block.
     */
    @Test
    public void m04WalkingIntoTheBlockGrabsItRightPushesItToItsMarkLeftPulls() throws Exception {
        Object block = GameRunner.actorOfKind(133);
        standAt(930);
        hold(GameRunner.RIGHT);
        assertTrue("the block is grabbed", GameRunner.waitForPlayer(3000, 229, 230));
        release(GameRunner.RIGHT);
        // the grab clears the keys held, so RIGHT is pressed anew
        GameRunner.waitFrames(4);
        hold(GameRunner.RIGHT);
        assertTrue("pushing (231)", GameRunner.waitForPlayer(3000, 231));
        int startX = GameRunner.intOf(block, "posX");
        int endX = startX;
        for (int i = 0; i < 50 && (i < 2 || GameRunner.intOf(block, "posX") != endX); i++) {
            endX = GameRunner.intOf(block, "posX");
            GameRunner.waitFrames(7);
        }
        assertEquals("stopped at the mark", 230, player("state"));
        release(GameRunner.RIGHT);
        assertTrue("the block moved on: " + startX + " -> " + endX, endX > startX + 40);
        assertTrue("it stops at the mark (x 1080): " + endX, endX < 1080 && endX > 1040);
        assertEquals("the player stays behind it", endX - 36, player("posX"), 10);
        hold(GameRunner.LEFT);
        boolean pulls = GameRunner.waitForPlayer(3000, 232);
        GameRunner.waitFrames(8);
        release(GameRunner.LEFT);
        assertTrue("LEFT pulls it back (232)", pulls);
        assertTrue("the block comes back with the player", GameRunner.intOf(block, "posX") < endX - 5);
    }
}
