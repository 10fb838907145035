/*
 * Drives one running game through the player's moves in level 0 by pressing emulator keys and then
 * reading or writing the game's objects by reflection through GameRunner. The tests run in name
 * order and share the one level, so each starts where the previous one left the player, soldier or
 * game state. m07 crouches on the block that m06 climbed, and m04b runs after m04The because 'T'
 * sorts before 'b'. Helpers place the player directly, page dialogs closed, and poll state values
 * against time limits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The player's moves in level 0 of one game, in order: jumping up and forward, fighting a soldier, climbing the
 * ledge block (columns 8-10, rows 9-11), crouching and crawling. The level is the pack's side level: floor at
 * y 215, the dialog zone at the start, soldiers 85 and 86 further right.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayerMovesTest {
    @BeforeClass
    public static void startLevelZero() throws Exception {
        // Level 0 is started once for the whole class; any failure here stops every test, since
        // they all read its player and soldiers.
        assertTrue("level 0 is in play", GameRunner.startLevelZero());
        GameRunner.keepSoldiersInPlace();
    }

    /**
     * Only presses the key, so it stays down across frames until release is called with the same
     * code; press is used where one tap is enough.
     */
    private static void hold(int keyCode) { MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode); }

    private static void release(int keyCode) { MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode); }

    /** Pages a dialog that is open (game state 19) to its end. */
    private static void closeDialog() throws Exception {
        // Presses the left soft key only while the dialog state 19 is showing, at most 30 times,
        // so a dialog that never ends fails the assertion below instead of looping forever.
        for (int i = 0; i < 30 && GameRunner.getInt("state") == 19; i++) {
            GameRunner.press(GameRunner.LEFT_SOFT);
        }
        assertEquals("play goes on", 8, GameRunner.getInt("state"));
    }

    private static void assertAliveOnTheFloor() throws Exception {
        // States 0 and 101 are the ones this class treats as standing; the player gets 5 s to
        // reach one.
        assertTrue("the player stands again", GameRunner.waitForPlayer(5000, 0, 101));
        assertEquals("on the floor", 215, GameRunner.intOf(GameRunner.player(), "posY"));
        // 52 is the player's full health, the same value the soldier tests restore.
        assertEquals("no health lost", 52, GameRunner.intOf(GameRunner.player(), "health"));
        // Waiting 23 more frames checks that the landing does not push the game out of play state
        // 8 a little later.
        GameRunner.waitFrames(23);
        assertEquals("still playing", 8, GameRunner.getInt("state"));
    }

    @Test
    public void m01JumpUpLandsSafely() throws Exception {
        assertEquals(40, GameRunner.intOf(GameRunner.player(), "posX"));
        // posY shrinks as the player rises, so the smallest value seen over the 2 s, sampled every
        // 5 ms, is the top of the jump; below 200 means more than 15 px above the floor at 215.
        int highest = GameRunner.intOf(GameRunner.player(), "posY");
        GameRunner.press(GameRunner.UP);
        GameRunner.Deadline limit = new GameRunner.Deadline(2000);
        while (limit.inTime()) {
            highest = Math.min(highest, GameRunner.intOf(GameRunner.player(), "posY"));
            Thread.sleep(5);
        }
        assertTrue("the player rose", highest < 200);
        assertAliveOnTheFloor();
        assertEquals("straight up", 40, GameRunner.intOf(GameRunner.player(), "posX"));
    }

    @Test
    public void m02RunningJumpForwardLandsSafelyPastTheDialog() throws Exception {
        hold(GameRunner.RIGHT);
        // Two frames of RIGHT let the run start first, so the UP that follows makes a running jump
        // (states 15 or 16) rather than the jump straight up of m01.
        GameRunner.waitFrames(2);
        hold(GameRunner.UP);
        assertTrue("a running UP jumps", GameRunner.waitForPlayer(2000, 15, 16));
        release(GameRunner.UP);
        release(GameRunner.RIGHT);
        assertTrue("the zone ahead opens the dialog", GameRunner.waitForState(19, 3000));
        // While the dialog is open, the player is still right of the spawn x 40 and below y 150,
        // not sent back to the start or left in the air.
        assertTrue("the player keeps its place in the dialog", GameRunner.intOf(GameRunner.player(), "posX") > 40 && GameRunner.intOf(GameRunner.player(), "posY") > 150);
        closeDialog();
        assertAliveOnTheFloor();
        assertTrue("jumped forward", GameRunner.intOf(GameRunner.player(), "posX") > 100);
    }

    /** Puts the player back on the floor (y 215) at x. */
    private static void placeOnFloor(int x) throws Exception {
        GameRunner.set(GameRunner.player(), "posY", 215);
        // fixedY holds the same height with 8 fractional bits (215 << 8 = 55040). It is set
        // together with posY so the two agree.
        GameRunner.set(GameRunner.player(), "fixedY", 215 << 8);
        placePlayer(x, false);
        // 56 is accepted here besides 0 and 101 as a settled state after the move.
        assertTrue("back on the floor", GameRunner.waitForPlayer(3000, 0, 101, 56));
    }

    /** Puts the player on the floor at x, facing as given, and lets it settle. */
    private static void placePlayer(int x, boolean facingLeft) throws Exception {
        GameRunner.set(GameRunner.player(), "posX", x);
        // As with fixedY, x 228 becomes 228 << 8 = 58368.
        GameRunner.set(GameRunner.player(), "fixedX", x << 8);
        GameRunner.set(GameRunner.player(), "facingLeft", Boolean.valueOf(facingLeft));
        // Five frames let the game pick up the moved position before the test goes on.
        GameRunner.waitFrames(5);
    }

    @Test
    public void m03ASoldiersBlowCostsThePlayerHealth() throws Exception {
        Object soldier = GameRunner.actorOfKind(85);
        placePlayer(228, true);
        int before = GameRunner.intOf(GameRunner.player(), "health");
        // setAction is looked up on the soldier's own class and made accessible, so the test can
        // force action 6, the blow, without waiting for the soldier to choose it.
        java.lang.reflect.Method setAction = soldier.getClass().getDeclaredMethod("setAction", int.class);
        setAction.setAccessible(true);
        GameRunner.set(soldier, "facingLeft", Boolean.TRUE); // an enemy's facingLeft mirrors it to look right, at the player
        setAction.invoke(soldier, 6);
        // States 44, 45 and 46 are read as the player reeling; any one of them within 2 s passes.
        boolean hurt = GameRunner.waitForPlayer(2000, 44, 45, 46);
        assertTrue("the player reels from the blow", hurt);
        assertTrue("and loses health", GameRunner.intOf(GameRunner.player(), "health") < before);
        assertTrue("the player stands again", GameRunner.waitForPlayer(5000, 0, 101, 56));
    }

    @Test
    public void m04TheSwordCostsTheSoldierHealth() throws Exception {
        Object soldier = GameRunner.actorOfKind(85);
        int before = GameRunner.intOf(soldier, "health");
        placePlayer(228, true);
        boolean swung = false;
        // Up to three swings, stopping as soon as the soldier's health drops. swung keeps only the
        // result of the last try.
        for (int i = 0; i < 3 && GameRunner.intOf(soldier, "health") == before; i++) {
            // FIRE is read as it is pressed, by a player who stands: a press while a blow of the soldier's has him reel is spent.
            GameRunner.waitForPlayer(3000, 0, 101);
            hold(GameRunner.FIRE);
            swung = GameRunner.waitForPlayer(2000, 97);
            release(GameRunner.FIRE);
            // Waits for the swing to finish before the next try or the assertions.
            GameRunner.waitForPlayer(3000, 0, 56, 101);
        }
        assertTrue("FIRE swings the sword", swung);
        assertTrue("the blade cost the soldier health", GameRunner.intOf(soldier, "health") < before);
    }


    private static int actorStatic(String name) throws Exception {
        // The field is looked up on the player's class and read with a null target, so it must be
        // static. Going through Number lets it be any numeric type.
        java.lang.reflect.Field f = GameRunner.player().getClass().getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(null)).intValue();
    }

    /** Waits until the Actor static is the value (at most millis). */
    private static void waitForActorStatic(String name, int value, long millis) throws Exception {
        // Polls every 5 ms and returns silently when time runs out; the caller's own assertions
        // report a value that never came.
        for (GameRunner.Deadline limit = new GameRunner.Deadline(millis); limit.inTime() && actorStatic(name) != value;) {
            Thread.sleep(5);
        }
    }

    /**
     * The soldier, hurt below 80 % (700 of 1000, as the sword leaves it), gets QTE kind 2 (stats[8]) and the level's script 101 as the event its
     * finishing row starts (stats[9]); the pack's soldiers carry neither. Next to the player the QTE starts, its first
     * row passes by itself, and FIRE passes the second and ends it.
     */
    @Test
    public void m04bAQteOnTheHurtSoldierEndsWithFire() throws Exception {
        Object soldier = GameRunner.actorOfKind(85);
        GameRunner.set(soldier, "health", 700);
        short[] stats = (short[]) GameRunner.get(soldier, "stats");
        stats[9] = 101;
        stats[8] = 2;
        placePlayer(228, true);
        // Waits up to 3 s for the QTE to start and pass its first row, which leaves difficulty at
        // 1.
        waitForActorStatic("difficulty", 1, 3000);
        assertEquals("QTE kind 2 runs", 2, actorStatic("activeSlot"));
        assertEquals("its first row passed by itself", 1, actorStatic("difficulty"));
        assertEquals("the soldier takes its QTE pose", 37, GameRunner.intOf(soldier, "state"));
        // After 8 frames with no key, difficulty is still 1, which shows the second row does not
        // pass by itself.
        GameRunner.waitFrames(8);
        assertEquals("the second row waits for FIRE", 1, actorStatic("difficulty"));
        hold(GameRunner.FIRE);
        // FIRE is held until activeSlot falls back to -1, meaning no QTE runs, or until 2 s pass.
        waitForActorStatic("activeSlot", -1, 2000);
        release(GameRunner.FIRE);
        assertEquals("FIRE ends the QTE", -1, actorStatic("activeSlot"));
        // stats[8] is set back to -1 before the next tests bring the player near this soldier
        // again.
        stats[8] = -1;
        // closeDialog works whether or not the finishing event opened a dialog: it presses only
        // while state 19 shows, then requires play state 8.
        closeDialog();
        assertTrue("the player stands again", GameRunner.waitForPlayer(3000, 0, 101, 56));
    }

    @Test
    public void m05RunningIntoTheLedgeBlockStepsUpOntoIt() throws Exception {
        // From x 100, facing right, holding RIGHT runs the player into the block; states 31, 32 or
        // 33 count as the step up.
        placePlayer(100, false);
        hold(GameRunner.RIGHT);
        boolean stepped = GameRunner.waitForPlayer(3000, 31, 32, 33);
        release(GameRunner.RIGHT);
        assertTrue("the three-tile step up", stepped);
        assertTrue("the player stands again", GameRunner.waitForPlayer(3000, 0, 101));
        // 161 is 54 px above the floor at 215, three rows of 18 px. The x range 144 to 198
        // likewise matches columns 8 to 10 at 18 px each (8 × 18 = 144, 11 × 18 = 198).
        assertEquals("on top of the block", 161, GameRunner.intOf(GameRunner.player(), "posY"));
        assertTrue("above it", GameRunner.intOf(GameRunner.player(), "posX") >= 144 && GameRunner.intOf(GameRunner.player(), "posX") < 198);
    }

    @Test
    public void m06AJumpAtTheBlockGrabsItsEdgeAndClimbsUp() throws Exception {
        placeOnFloor(125);
        assertEquals(215, GameRunner.intOf(GameRunner.player(), "posY"));
        int health = GameRunner.intOf(GameRunner.player(), "health");
        // Key code 121 is pressed once; the assertion text names it key 3, the up-right jump.
        GameRunner.press(121);
        assertTrue("the up-right jump (key 3) grabs the edge", GameRunner.waitForPlayer(3000, 27));
        // After the grab (27), either 29 or 0 counts as the climb over the edge.
        assertTrue("and climbs over it", GameRunner.waitForPlayer(3000, 29, 0));
        assertTrue("the player stands again", GameRunner.waitForPlayer(3000, 0, 101));
        assertEquals("on top of the block", 161, GameRunner.intOf(GameRunner.player(), "posY"));
        assertEquals("unhurt", health, GameRunner.intOf(GameRunner.player(), "health"));
    }

    @Test
    public void m07DownCrouchesASideKeyCrawlsAndUpStands() throws Exception {
        // The player is still on top of the block from m06 when this test starts.
        hold(GameRunner.DOWN);
        boolean crouched = GameRunner.waitForPlayer(2000, 12);
        release(GameRunner.DOWN);
        assertTrue("DOWN crouches", crouched);
        GameRunner.waitFrames(8);
        // The crouch state 12 must still hold eight frames after DOWN is let go.
        assertEquals("the crouch holds after DOWN is let go", 12, GameRunner.intOf(GameRunner.player(), "state"));
        int x = GameRunner.intOf(GameRunner.player(), "posX");
        hold(GameRunner.RIGHT);
        // Holding a side key in the crouch gives state 13; releasing it must return to 12 with
        // posX larger than before.
        boolean crawled = GameRunner.waitForPlayer(2000, 13);
        release(GameRunner.RIGHT);
        assertTrue("a side key crawls", crawled);
        assertTrue("back to the crouch", GameRunner.waitForPlayer(2000, 12));
        assertTrue("moved right", GameRunner.intOf(GameRunner.player(), "posX") > x);
        hold(GameRunner.UP);
        boolean stood = GameRunner.waitForPlayer(2000, 14);
        release(GameRunner.UP);
        assertTrue("UP stands up", stood);
        assertTrue(GameRunner.waitForPlayer(2000, 0, 101));
    }

    @Test
    public void m08DownWhileRunningRolls() throws Exception {
        // Back on the floor at x 40, so the run has room on level ground.
        placeOnFloor(40);
        hold(GameRunner.RIGHT);
        assertTrue("running", GameRunner.waitForPlayer(2000, 1));
        hold(GameRunner.DOWN);
        // The roll shares state 13 with the crawl in m07; here it is reached from running (1)
        // instead of from the crouch.
        boolean rolled = GameRunner.waitForPlayer(2000, 13);
        release(GameRunner.DOWN);
        release(GameRunner.RIGHT);
        assertTrue("DOWN while running rolls", rolled);
        assertTrue("and the roll ends standing", GameRunner.waitForPlayer(3000, 0, 101));
        assertEquals(215, GameRunner.intOf(GameRunner.player(), "posY"));
    }

    /** The prompt zone (kind 1) at x 320 names no script; it once threw on each frame and froze the jump in state 15. */
    @Test
    public void m09AJumpAfterTheStepUpOutOfThePitLandsAndThePauseMenuOpens() throws Exception {
        // From x 230, holding RIGHT goes down into the pit and waits for the step up out of it
        // (32), up to 5 s.
        placeOnFloor(230);
        hold(GameRunner.RIGHT);
        boolean stepped = GameRunner.waitForPlayer(5000, 32);
        release(GameRunner.RIGHT);
        assertTrue("down into the pit and the step up out of it", stepped);
        assertTrue(GameRunner.waitForPlayer(3000, 0, 101));
        assertEquals("on the pit's right rim", 306, GameRunner.intOf(GameRunner.player(), "posX"));
        // The jump from the rim must pass the wind-up and reach state 16, then stand again, before
        // the pause key is tried.
        GameRunner.press(GameRunner.UP);
        assertTrue("the wind-up (15) ends in the jump", GameRunner.waitForPlayer(3000, 16));
        assertTrue("the player stands again", GameRunner.waitForPlayer(5000, 0, 101));
        GameRunner.press(GameRunner.LEFT_SOFT);
        // A left soft key in play opens the pause menu, game state 14.
        assertTrue("LSK opens the pause menu", GameRunner.waitForState(14, 2000));
    }

}
