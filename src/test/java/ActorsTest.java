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
        GameRunner.start();
        assertTrue(GameRunner.waitForState(21, 30000));
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertTrue(GameRunner.waitForState(16, 30000));
        GameRunner.press(GameRunner.FIRE);
        assertTrue(GameRunner.waitForState(2, 5000));
        Thread.sleep(300);
        // Levels reached in tier 0, as a save with progress holds them (save byte 6).
        ((byte[]) GameRunner.get("saveData"))[6] = 6;
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE); // Level select
        GameRunner.press(GameRunner.FIRE); // tier 0
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE); // Level 3, index 2
        assertTrue("Level select loads the level", GameRunner.waitForState(9, 5000));
        assertEquals(2, GameRunner.getInt("currentMode"));
        playAfterIntro();
    }

    private static void playAfterIntro() throws Exception {
        for (int i = 0; i < 60 && GameRunner.getInt("state") != 8; i++) {
            Thread.sleep(500);
            if (i > 16) {
                GameRunner.press(GameRunner.FIRE);
            }
        }
        assertEquals("FIRE after the intro starts play", 8, GameRunner.getInt("state"));
    }

    private static int intOf(Object actor, String field) throws Exception {
        return ((Number) GameRunner.get(actor, field)).intValue();
    }

    private static void setInt(Object actor, String field, int value) throws Exception {
        java.lang.reflect.Field f = actor.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.setInt(actor, value);
    }

    /** Puts the player at x (its position and its fixed-point copy, which the moves integrate). */
    private static void placePlayer(int x) throws Exception {
        setInt(player(), "posX", x);
        setInt(player(), "fixedX", x << 8);
    }

    private static Object player() throws Exception {
        return GameRunner.get("player");
    }

    /** The first actor of the kind in the level's list, or null. */
    private static Object actorOfKind(int kind) throws Exception {
        Object[] actors = (Object[]) GameRunner.get("actors");
        for (int i = 0; i < GameRunner.getInt("actorCount"); i++) {
            if (actors[i] != null && intOf(actors[i], "kind2") == kind) {
                return actors[i];
            }
        }
        return null;
    }

    private static void hold(int keyCode, long millis) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    @Test
    public void m01TheChaseRunnerRunsStrafesAndJumpsWithThePursuerBehind() throws Exception {
        Object runner = player();
        Object pursuer = actorOfKind(61);
        assertEquals(37, intOf(runner, "kind2"));
        assertTrue("the pursuer is in the level", pursuer != null);
        int state = intOf(runner, "state");
        assertTrue("running (199-201), was " + state, state >= 197 && state <= 201);
        int depth = intOf(runner, "depth"), behind = intOf(pursuer, "depth"), x = intOf(runner, "posX");
        hold(GameRunner.RIGHT, 600);
        assertTrue("RIGHT strafes right", intOf(runner, "posX") > x);
        assertTrue("the runner runs into depth", intOf(runner, "depth") > depth);
        assertTrue("the pursuer follows", intOf(pursuer, "depth") > behind);
        assertTrue("and stays behind", intOf(pursuer, "depth") < intOf(runner, "depth"));
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameRunner.UP);
        boolean jumped = false;
        for (int i = 0; i < 100 && !jumped; i++) {
            Thread.sleep(10);
            jumped = intOf(runner, "state") == 212;
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameRunner.UP);
        assertTrue("UP jumps (212)", jumped);
        assertEquals("no death while running ahead", 8, GameRunner.getInt("state"));
    }

    @Test
    public void m02PassingTheExitDepthEndsTheChase() throws Exception {
        Object runner = player();
        // The runner is put just short of the exit zone's depth (2000), as far as the run has got.
        GameRunner.set("levelTime", Integer.valueOf(1950 << 8));
        setInt(runner, "depth", 1950 + 34);
        assertTrue("the exit zone's countdown leads to the results", GameRunner.waitForState(15, 15000));
        Thread.sleep(1000);
        for (int i = 0; i < 20 && GameRunner.getInt("state") == 15; i++) {
            GameRunner.press(GameRunner.LEFT_SOFT);
            Thread.sleep(300);
        }
        assertEquals("the left soft key goes on to the next level", 3, GameRunner.getInt("currentMode"));
        playAfterIntro();
        assertEquals("a side level with the walking player", 0, intOf(player(), "kind2"));
    }

    @Test
    public void m03TheSoldierAttacksIsHurtAndDies() throws Exception {
        Object soldier = actorOfKind(85);
        assertTrue("the soldier is in the level", soldier != null);
        int full = intOf(soldier, "health");
        // The player is put just left of the soldier, facing it.
        placePlayer(intOf(soldier, "posX") - 16);
        boolean attacked = false;
        for (int i = 0; i < 300 && !attacked; i++) {
            Thread.sleep(20);
            int state = intOf(soldier, "state");
            attacked = state == 6 || state == 8;
        }
        assertTrue("it notices the player and attacks (6 or 8)", attacked);
        // Its blows now land and keep the player reeling at close range: it is held to its spot for the blows.
        GameRunner.keepSoldiersInPlace();
        int beaten = ((int[]) GameRunner.get("stats"))[0];
        boolean hurt = false;
        for (int i = 0; i < 40 && actorOfKind(85) != null && intOf(soldier, "health") > 0; i++) {
            GameRunner.press(GameRunner.FIRE);
            hurt |= intOf(soldier, "health") < full;
        }
        assertTrue("FIRE hurts it", hurt);
        assertTrue("it dies", intOf(soldier, "health") <= 0);
        Thread.sleep(1000);
        assertEquals("it counts as beaten", beaten + 1, ((int[]) GameRunner.get("stats"))[0]);
    }

    @Test
    public void m05TheFloorSwitchOpensTheExitZone() throws Exception {
        Object floorSwitch = actorOfKind(84);
        assertEquals("the switch rests up, in state 2", 2, intOf(floorSwitch, "state"));
        // The player is put past the switch, inside the exit zone: while the switch is up the zone stays shut.
        placePlayer(intOf(floorSwitch, "posX") + 40);
        Thread.sleep(2000);
        assertEquals("no results while the switch is up", 8, GameRunner.getInt("state"));
        placePlayer(intOf(floorSwitch, "posX") - 30);
        hold(GameRunner.RIGHT, 2500);
        assertEquals("stepped on, it stays down", 0, intOf(floorSwitch, "state"));
        assertTrue("the open exit zone's script shows the results", GameRunner.waitForState(15, 10000));
    }
}
