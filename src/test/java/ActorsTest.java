import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The other actors of a level in one game: the chase level (index 2) from Level select, then the level after it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActorsTest {
    @BeforeClass
    public static void startChaseLevel() throws Exception {
        assertTrue(GameRunner.startMainMenu());
        assertTrue("Level select loads the level (Level 3, index 2)", GameRunner.levelSelect(6, 2));
        assertEquals(2, GameRunner.getInt("currentMode"));
        playAfterIntro();
    }

    private static void playAfterIntro() throws Exception {
        assertTrue("FIRE after the intro starts play", GameRunner.playAfterIntro());
    }

    @Test
    public void m01TheChaseRunnerRunsStrafesAndJumpsWithThePursuerBehind() throws Exception {
        Object runner = GameRunner.player();
        Object pursuer = GameRunner.actorOfKind(61);
        assertEquals(37, GameRunner.intOf(runner, "kind2"));
        assertTrue("the pursuer is in the level", pursuer != null);
        int state = GameRunner.intOf(runner, "state");
        assertTrue("running (199-201), was " + state, state >= 197 && state <= 201);
        int depth = GameRunner.intOf(runner, "depth"), behind = GameRunner.intOf(pursuer, "depth"), x = GameRunner.intOf(runner, "posX");
        GameRunner.hold(GameRunner.RIGHT, 600);
        assertTrue("RIGHT strafes right", GameRunner.intOf(runner, "posX") > x);
        assertTrue("the runner runs into depth", GameRunner.intOf(runner, "depth") > depth);
        assertTrue("the pursuer follows", GameRunner.intOf(pursuer, "depth") > behind);
        assertTrue("and stays behind", GameRunner.intOf(pursuer, "depth") < GameRunner.intOf(runner, "depth"));
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameRunner.UP);
        boolean jumped = false;
        for (int i = 0; i < 100 && !jumped; i++) {
            Thread.sleep(10);
            jumped = GameRunner.intOf(runner, "state") == 212;
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameRunner.UP);
        assertTrue("UP jumps (212)", jumped);
        assertEquals("no death while running ahead", 8, GameRunner.getInt("state"));
    }

    /**
     * The falling object (101, id 9), landed (2), hits (command 44: stumble 209) a runner within 3 px of depth past it,
     * not one 10 px past it (each put there as it lands; the runner moves first, 3 px a frame).
     */
    @Test
    public void m01bTheFallingObjectHitsNoRunnerPastItsDepth() throws Exception {
        final Object runner = GameRunner.player(), rock = GameRunner.call("findActorById", 9);
        Object pursuer = GameRunner.actorOfKind(61);
        assertTrue("running", GameRunner.waitForPlayer(5000, 197, 198, 199, 200, 201));
        GameRunner.placePlayer(160); // as ChaseTest runs from 1040, the pursuer 100 behind
        GameRunner.set(runner, "depth", 1040);
        GameRunner.set(runner, "birthTick", 1040 << 8);
        GameRunner.set(pursuer, "depth", 940);
        GameRunner.set(pursuer, "birthTick", 940 << 8);
        GameRunner.set("levelTime", 1040 + 34 << 8);
        assertTrue("it falls (1), then lands (2)", GameRunner.waitFor(rock, "state", 5000, 2));
        putRock(rock, -10 << 8); // its state 2 lasts 12 frames
        boolean past = GameRunner.waitForPlayer(300, 209);
        putRock(rock, 1 << 8); // 1 px before it: 2 px past it when it checks
        boolean near = GameRunner.waitForPlayer(1000, 209);
        assertTrue("the runner runs on", GameRunner.waitForPlayer(5000, 197, 198, 199, 200, 201));
        assertTrue("a runner 10 px of depth past it is not hit", !past);
        assertTrue("one 2 px past it is", near);
    }

    /** Puts the object (its depth and birthTick) at the runner's birthTick plus offset, between two frames. */
    private static void putRock(final Object rock, final int offset) throws Exception {
        GameRunner.betweenFrames(() -> {
            int at = GameRunner.intOf(GameRunner.player(), "birthTick") + offset;
            GameRunner.set(rock, "birthTick", at);
            GameRunner.set(rock, "depth", at >> 8);
            return true;
        });
    }

    @Test
    public void m02PassingTheExitDepthEndsTheChase() throws Exception {
        Object runner = GameRunner.player();
        // The runner is put just short of the exit zone's depth (2000), as far as the run has got.
        GameRunner.set("levelTime", Integer.valueOf(1950 << 8));
        GameRunner.set(runner, "depth", 1950 + 34);
        assertTrue("the exit zone's countdown leads to the results", GameRunner.waitForState(15, 15000));
        GameRunner.waitFrames(16);
        for (int i = 0; i < 20 && GameRunner.getInt("state") == 15; i++) {
            GameRunner.press(GameRunner.LEFT_SOFT);
            GameRunner.waitFrames(5);
        }
        assertEquals("the left soft key goes on to the next level", 3, GameRunner.getInt("currentMode"));
        playAfterIntro();
        assertEquals("a side level with the walking player", 0, GameRunner.intOf(GameRunner.player(), "kind2"));
    }

    @Test
    public void m03TheSoldierAttacksIsHurtAndDies() throws Exception {
        Object soldier = GameRunner.actorOfKind(85);
        assertTrue("the soldier is in the level", soldier != null);
        int full = GameRunner.intOf(soldier, "health");
        // The player is put just left of the soldier, facing it.
        GameRunner.placePlayer(GameRunner.intOf(soldier, "posX") - 16);
        boolean attacked = false;
        for (int i = 0; i < 300 && !attacked; i++) {
            Thread.sleep(20);
            int state = GameRunner.intOf(soldier, "state");
            attacked = state == 6 || state == 8;
        }
        assertTrue("it notices the player and attacks (6 or 8)", attacked);
        // Its blows now land and keep the player reeling at close range: it is held to its spot for the blows.
        GameRunner.keepSoldiersInPlace();
        int beaten = ((int[]) GameRunner.get("stats"))[0];
        boolean hurt = false;
        for (int i = 0; i < 40 && GameRunner.actorOfKind(85) != null && GameRunner.intOf(soldier, "health") > 0; i++) {
            GameRunner.press(GameRunner.FIRE);
            hurt |= GameRunner.intOf(soldier, "health") < full;
        }
        assertTrue("FIRE hurts it", hurt);
        assertTrue("it dies", GameRunner.intOf(soldier, "health") <= 0);
        GameRunner.waitFrames(16);
        assertEquals("it counts as beaten", beaten + 1, ((int[]) GameRunner.get("stats"))[0]);
    }

    @Test
    public void m05TheFloorSwitchOpensTheExitZone() throws Exception {
        Object floorSwitch = GameRunner.actorOfKind(84);
        assertEquals("the switch rests up, in state 2", 2, GameRunner.intOf(floorSwitch, "state"));
        // The player is put past the switch, inside the exit zone: while the switch is up the zone stays shut.
        GameRunner.placePlayer(GameRunner.intOf(floorSwitch, "posX") + 40);
        GameRunner.call("initCamera"); // the view on the player: the switch and the zone at the level's far end act
        GameRunner.waitFrames(31);
        assertEquals("no results while the switch is up", 8, GameRunner.getInt("state"));
        GameRunner.placePlayer(GameRunner.intOf(floorSwitch, "posX") - 30);
        GameRunner.call("initCamera");
        GameRunner.hold(GameRunner.RIGHT, 2500);
        assertEquals("stepped on, it stays down", 0, GameRunner.intOf(floorSwitch, "state"));
        assertTrue("the open exit zone's script shows the results", GameRunner.waitForState(15, 10000));
    }
}
