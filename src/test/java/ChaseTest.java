/*
 * Drives the two chase levels through GameRunner in one shared game, so the tests depend on each
 * other and must run in name order. startFirstChase starts level index 2, and toSecondChase
 * (called from m08) moves to index 5, where m09 and m10 continue. Each test first calls runFrom,
 * which moves the runner, pursuer and view to a chosen depth so the test does not depend on how
 * far earlier tests ran. nearing and passesUnhurt then poll the runner's depth every 5 ms until it
 * reaches or passes the obstacle, for about 5 s at most.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The chase levels' obstacles and path triggers (level index 2, then 5), met by the runner (kind 37, 3 px of depth a
 * frame on x 160) and passed by keys: UP jumps, DOWN slides, LEFT/RIGHT strafe, FIRE dashes. A hit is the stumble
 * (runner state 209). Each test puts the runner a little before its obstacle (with the pursuer 100 behind), with NO
 * HARM on. In order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChaseTest {
    /**
     * The setup runs in this order: main menu, Level select at index 2, past the intro into play.
     * Only then is Actor's static debug flag set, and nothing in this class resets it.
     */
    @BeforeClass
    public static void startFirstChase() throws Exception {
        assertTrue(GameRunner.startMainMenu());
        assertTrue(GameRunner.levelSelect(6, 2));
        assertTrue(GameRunner.playAfterIntro());
        GameRunner.setStatic("Actor", "debug", Boolean.TRUE);
    }

    /**
     * Once the runner runs (197-201: no jump, slide or stumble left over), puts it at depth on x 160, the view (levelTime)
     * with it and the pursuer 100 behind.
     */
    private static void runFrom(int depth) throws Exception {
        Object runner = GameRunner.player(), pursuer = GameRunner.actorOfKind(61);
        // Placing only starts once the runner is running, so a jump, slide or stumble left over
        // from the last test cannot carry on at the new depth.
        assertTrue("running", GameRunner.waitForPlayer(5000, 197, 198, 199, 200, 201));
        GameRunner.placePlayer(160);
        GameRunner.set(runner, "depth", depth);
        // birthTick holds the depth shifted left by 8, so depth 240 becomes 61440.
        GameRunner.set(runner, "birthTick", depth << 8);
        GameRunner.set(pursuer, "depth", depth - 100);
        // Shift binds looser than minus, so this is (depth - 100) << 8: for 240 that is 140 << 8 =
        // 35840, matching the pursuer's depth.
        GameRunner.set(pursuer, "birthTick", depth - 100 << 8);
        // Likewise (depth + 34) << 8: for 240 the view is at 274 << 8 = 70144, 34 ahead of the
        // runner.
        GameRunner.set("levelTime", depth + 34 << 8);
    }

    private static int depth(Object actor) throws Exception {
        return GameRunner.intOf(actor, "depth");
    }

    private static int runnerState() throws Exception {
        return GameRunner.intOf(GameRunner.player(), "state");
    }

    /** Waits until the runner is within ahead of depth d; false after 5 s. */
    private static boolean nearing(int d, int ahead) throws Exception {
        // There are at most 1000 polls of 5 ms. A negative ahead waits until the runner is past d:
        // nearing(1300, -3) holds once the depth reaches 1303.
        for (int i = 0; i < 1000 && d - depth(GameRunner.player()) > ahead; i++) {
            Thread.sleep(5);
        }
        // The test is repeated after the loop so that running out of polls returns false, not
        // true.
        return d - depth(GameRunner.player()) <= ahead;
    }

    /** Runs the runner on past depth d, true if it never stumbled (209) on the way. */
    private static boolean passesUnhurt(int d) throws Exception {
        boolean hurt = false;
        // The loop runs until the depth passes d + 6 (307 for a barrier at 300) or 1000 polls run
        // out. The result only needs the depth to be past d.
        for (int i = 0; i < 1000 && depth(GameRunner.player()) <= d + 6; i++) {
            hurt |= runnerState() == 209;
            Thread.sleep(5);
        }
        return !hurt && depth(GameRunner.player()) > d;
    }

    /** The tile lookup (getTile) of a chase level reads the tile its map holds at the column and row. */
    @Test
    public void m00TheTileLookupReadsTheChaseMap() throws Exception {
        assertEquals("a chase level (type 2)", 2, ((int[]) GameRunner.get("levelTypes"))[GameRunner.getInt("currentMode")]);
        byte[] map = (byte[]) GameRunner.get("tileGrid");
        // cell starts at width, the first cell of row 1, so cell - width never goes below zero.
        int width = GameRunner.getInt("mapWidth2"), cell = width;
        // the first tile unlike the one above it (column 8, row 9: 20 under 0)
        while (cell < map.length - 1 && map[cell] == map[cell - width]) {
            cell++;
        }
        // The map is read row by row, width bytes to a row, so the remainder gives the column and
        // the quotient gives the row.
        int column = cell % width, row = cell / width;
        assertEquals("the tile at column " + column + ", row " + row, map[cell], ((Integer) GameRunner.call("getTile", column, row)).intValue());
        assertEquals("and the one above it", map[cell - width], ((Integer) GameRunner.call("getTile", column, row - 1)).intValue());
    }

    @Test
    public void m01UpJumpsTheBarrierOfState0() throws Exception {
        Object barrier = GameRunner.call("findActorById", 5);
        assertEquals("a 54 in state 0 on the lane", 0, GameRunner.intOf(barrier, "state"));
        // Starting at 240 gives 60 px of run-up. Pressing within 18 px of 300 is about 6 frames
        // ahead at 3 px a frame.
        runFrom(240);
        assertTrue(nearing(300, 18));
        GameRunner.press(GameRunner.UP);
        assertTrue("UP jumps (212-214) over the barrier at 300", passesUnhurt(300));
    }

    @Test
    public void m02DownSlidesUnderTheBarrierOfState1() throws Exception {
        runFrom(440);
        // DOWN goes in within 15 px, about 5 frames before the barrier at 500.
        assertTrue(nearing(500, 15));
        GameRunner.press(GameRunner.DOWN);
        assertTrue("DOWN slides (215-217) under the barrier at 500", passesUnhurt(500));
    }

    @Test
    public void m03TheBlockHitsARunnerOnItsLaneAndRightStrafesRoundIt() throws Exception {
        runFrom(650);
        // No key is pressed here, so the runner keeps to its lane and meets the block.
        assertTrue(nearing(700, 3));
        assertTrue("running on into the 57 at 700 stumbles", GameRunner.waitForPlayer(1000, 209));
        // The runner is placed again after the stumble; runFrom first waits for it to be running
        // again.
        runFrom(650);
        GameRunner.hold(GameRunner.RIGHT, 600);
        // runFrom left the runner at x 160, so past 176 means RIGHT moved it more than 16 px.
        assertTrue("a runner strafed right", GameRunner.intOf(GameRunner.player(), "posX") > 176);
        assertTrue("passes the block", passesUnhurt(700));
    }

    @Test
    public void m04UpAtTheVaultsPromptVaultsIt() throws Exception {
        runFrom(830);
        Object vault = GameRunner.call("findActorById", 8);
        assertTrue("nearing it (it acts from 27 ahead) the vault (62) shows its prompt (state 1)", GameRunner.waitFor(vault, "state", 3000, 1));
        assertNotNull("the prompt (kind 7)", GameRunner.actorOfKind(7));
        GameRunner.press(GameRunner.UP);
        assertTrue("UP: the runner vaults (241)", GameRunner.waitForPlayer(1000, 241, 242, 243));
        assertTrue("off it again (214) or running", GameRunner.waitForPlayer(3000, 214, 197, 198, 199, 200, 201));
        assertTrue("past the vault at 900 unhurt", passesUnhurt(900));
    }

    @Test
    public void m05TheFallingObjectLandsAheadAndHitsARunnerOnItsLane() throws Exception {
        Object rock = GameRunner.call("findActorById", 9);
        runFrom(1040);
        assertTrue("it falls (1), then lands (2)", GameRunner.waitFor(rock, "state", 5000, 2));
        int landed = depth(rock);
        assertTrue("ahead of the runner, was " + landed, landed > depth(GameRunner.player()));
        assertTrue("the runner reaching it stumbles", GameRunner.waitForPlayer(2000, 209));
        // The assertion below expects the object to be gone 23 frames after the stumble.
        GameRunner.waitFrames(23);
        assertEquals("then it is gone", null, GameRunner.call("findActorById", 9));
        // Kind 41 at 1200 on the lane: its depth test reads a negative coinCount, which the game never sets.
        assertTrue("the 41 at 1200 costs nothing", passesUnhurt(1200));
    }

    @Test
    public void m06ThePathTriggerLaysEruptionsOnTheLaneThatAStrafedRunnerPasses() throws Exception {
        runFrom(1260);
        assertTrue(nearing(1300, -3));
        // The wait ends at 10, but the assertion expects 11 of kind 52 in all, counting the mark
        // with the ten eruptions.
        for (int i = 0; i < 100 && GameRunner.count(52) < 10; i++) {
            Thread.sleep(10);
        }
        assertEquals("passing the trigger (34 type 2) lays ten eruptions (52) and the mark", 11, GameRunner.count(52));
        assertEquals("the trigger is spent", null, GameRunner.call("findActorById", 11));
        assertTrue("the one ahead hits the runner on the lane", GameRunner.waitForPlayer(3000, 209));
        assertTrue(GameRunner.waitForPlayer(5000, 197, 198, 199, 200, 201));
        GameRunner.hold(GameRunner.LEFT, 500);
        // Holding LEFT for 500 ms must move the runner at least 20 px left of 160 to leave the
        // lane.
        assertTrue(GameRunner.intOf(GameRunner.player(), "posX") < 140);
        assertTrue("off the lane the runner passes the rest", passesUnhurt(1460));
    }

    @Test
    public void m07FireKeepsTheRunnerDashingThroughTheStopAndOnToTheExit() throws Exception {
        runFrom(1480);
        assertTrue(nearing(1500, -3));
        // The dash window's effect shows up as a non-null target on the runner.
        assertTrue("the dash window (34 type 3) opens: its effect on the runner", GameRunner.get(GameRunner.player(), "target") != null);
        assertTrue(nearing(1550, -3));
        Object pursuer = GameRunner.actorOfKind(61);
        assertTrue("the stop (34 type 4)", GameRunner.waitFor(pursuer, "state", 2000, 9, 0));
        // FIRE is pressed over and over for 3 s. State 186 must never be sampled, and 220 must
        // appear at least once.
        GameRunner.Deadline limit = new GameRunner.Deadline(3000);
        boolean dashed = false;
        while (limit.inTime()) {
            GameRunner.press(GameRunner.FIRE);
            dashed |= runnerState() == 220;
            assertTrue("not caught", runnerState() != 186);
        }
        assertTrue("FIRE dashes (220)", dashed);
        // awaitingRelease is a static on Actor; it must be false once the stop has been dashed
        // through.
        assertTrue("the runner is free again", !((Boolean) GameRunner.getStatic("Actor", "awaitingRelease")).booleanValue());
        assertTrue("and runs on to the exit at 2000: the results", GameRunner.waitForState(15, 30000));
    }

    /** From the results (RSK asks, LSK confirms) or play (the pause menu) to the main menu, then Level select's index 5. */
    private static void toSecondChase() throws Exception {
        // State 15 is the results screen: the right soft key asks, the left confirms, and then the
        // game waits for state 2. It waits 5 more frames before Level select.
        if (GameRunner.getInt("state") == 15) {
            GameRunner.press(GameRunner.RIGHT_SOFT);
            GameRunner.press(GameRunner.LEFT_SOFT);
            assertTrue(GameRunner.waitForState(2, 5000));
            GameRunner.waitFrames(5);
        } else {
            // Reached when m07 left the game in play rather than on the results.
            GameRunner.quitToMainMenu();
        }
        assertTrue(GameRunner.levelSelect(6, 5));
        assertTrue(GameRunner.playAfterIntro());
        assertEquals("the second chase", 5, GameRunner.getInt("currentMode"));
    }

    @Test
    public void m08InTheSecondChaseUpJumpsTheWideBarrierOfState5() throws Exception {
        // The second chase starts here, so m09 and m10 run in level index 5 only if this test got
        // that far.
        toSecondChase();
        runFrom(560);
        assertTrue(nearing(600, 18));
        GameRunner.press(GameRunner.UP);
        assertTrue("UP jumps the 54 in state 5 at 600", passesUnhurt(600));
    }

    @Test
    public void m09FireDashesThroughThePursuersLunge() throws Exception {
        // This continues in the level index 5 game entered by m08.
        runFrom(780);
        assertTrue(nearing(850, -3));
        Object pursuer = GameRunner.actorOfKind(61);
        assertTrue("passing the trigger (34 type 0) the pursuer lunges (2, 3)", GameRunner.waitFor(pursuer, "state", 2000, 2, 3));
        boolean dashed = false, hurt = false;
        // FIRE again within 3 frames keeps the dash: a quick thumb, a press each 120 ms
        for (GameRunner.Deadline limit = new GameRunner.Deadline(3500); limit.inTime();) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameRunner.FIRE);
            // Each cycle holds FIRE for 60 ms and releases it for 60 ms. Stumble state 209 is
            // sampled alongside the dash.
            Thread.sleep(60);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameRunner.FIRE);
            Thread.sleep(60);
            dashed |= runnerState() == 220;
            hurt |= runnerState() == 209;
        }
        assertTrue("FIRE dashes (220)", dashed);
        assertTrue("the lunge misses a dashing runner", !hurt);
        assertTrue("the pursuer falls back (4, 0)", GameRunner.waitFor(pursuer, "state", 3000, 4, 0));
    }

    @Test
    public void m10ThePursuerThrowsOneAtEachMarkAndTheRunnerOffTheirXRunsOnToTheExit() throws Exception {
        runFrom(1270);
        assertTrue(nearing(1300, -3));
        // This polls for up to 4 s until three of kind 67 exist.
        for (int i = 0; i < 400 && GameRunner.count(67) < 3; i++) {
            Thread.sleep(10);
        }
        assertEquals("two thrown (67) beside the loader", 3, GameRunner.count(67));
        assertTrue("the runner between them (x 100, 300) runs on unhurt", passesUnhurt(1500));
        // The exit waits up to 40 s, since the run goes on from about 1500 to 2000 plus the
        // countdown.
        assertTrue("to the exit at 2000: the results", GameRunner.waitForState(15, 40000));
    }
}
