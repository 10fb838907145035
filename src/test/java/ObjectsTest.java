import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Traps, triggers and level objects in the prologue (level index 7, reached by New game on tier 0): past column
 * 29 the packs put a teleport zone's target with a hint panel and a shake trigger, pickups, a lever with a
 * platform on linked path nodes, a wheel of platforms, a ledge, a touch trap and a death pit with a swinging chain over
 * it, then a slow-motion zone, the exit and past it a lose trigger; the camera zone there holds the view; back in the main part an
 * area-cleared trigger watches the first soldier.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ObjectsTest {
    @BeforeClass
    public static void startThePrologue() throws Exception {
        assertTrue(GameRunner.startMainMenu());
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE); // New game
        GameRunner.waitFrames(5);
        GameRunner.press(GameRunner.FIRE); // tier 0, no progress: the prologue
        assertTrue(GameRunner.waitForState(9, 5000));
        assertEquals(7, GameRunner.getInt("currentMode"));
        assertTrue("FIRE after the intro starts play", GameRunner.playAfterIntro());
        GameRunner.waitFrames(8);
    }

    private static Object player() throws Exception {
        return GameRunner.player();
    }

    private static int intOf(Object actor, String name) throws Exception {
        return GameRunner.intOf(actor, name);
    }

    private static void setField(Object actor, String name, Object value) throws Exception {
        Field f = actor.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(actor, value);
    }

    private static Object byId(int id) throws Exception {
        return GameRunner.call("findActorById", id);
    }

    /** Puts the player at x, y (the position fields; the moves fold them into the fixed-point copies). */
    private static void placePlayer(int x, int y) throws Exception {
        setField(player(), "posX", Integer.valueOf(x));
        setField(player(), "posY", Integer.valueOf(y));
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Holds the key until the condition holds or 8 s pass; true when it held. */
    private static boolean holdUntil(int keyCode, Condition condition) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        try {
            for (int i = 0; i < 400; i++) {
                if (condition.holds()) {
                    return true;
                }
                Thread.sleep(20);
            }
            return condition.holds();
        } finally {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        }
    }

    private static boolean waitUntil(Condition condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void m01TheTeleportZoneSendsThePlayerOn() throws Exception {
        assertTrue("the teleport zone is there", byId(70) != null);
        // FIRE, which started play, leaves the player at the start; past the gap RIGHT runs into the zone.
        assertEquals("at the start", 40, intOf(player(), "posX"), 20);
        GameRunner.placePlayer(440);
        assertTrue("RIGHT runs into the zone and the player lands on past column 29",
                holdUntil(GameRunner.RIGHT, () -> intOf(player(), "posX") > 540));
        GameRunner.waitFrames(5);
        assertEquals("at the zone's target x", 580, intOf(player(), "posX"), 20);
        assertTrue("the zone fired once and is gone", byId(70) == null);
        // The camera would ease to the player's left; the camera zone (kind 32, mask 1) pins its left limit.
        assertTrue("the camera zone holds the view at its left edge, x 540",
                waitUntil(() -> GameRunner.getInt("minCameraX") == 540 && GameRunner.getInt("cameraX2") == 540));
        assertTrue("the shake trigger there shakes the view", ((Number) GameRunner.get("shakeAmount")).intValue() > 0);
        assertTrue("and is gone", byId(79) == null);
        assertTrue("the hint panel opens while the player stands in it", waitUntil(() -> GameRunner.getBoolean("pauseRequested")));
        assertEquals("with the level's text 0", 0, GameRunner.getInt("textRow"));
        assertEquals(8, GameRunner.getInt("state"));
    }

    @Test
    public void m02PickupsHealAndAreCounted() throws Exception {
        // The player is hurt (as a blow leaves it) before it walks over the heal and the bonus.
        setField(player(), "health", Integer.valueOf(30));
        int collected = ((int[]) GameRunner.get("stats"))[3];
        assertTrue("RIGHT walks over both pickups", holdUntil(GameRunner.RIGHT, () -> byId(72) == null));
        GameRunner.waitFrames(5);
        assertTrue("the heal is taken", byId(71) == null);
        assertEquals("the heal gives 10", 40, intOf(player(), "health"));
        assertTrue("the flying bonus ahead homes in on the player", waitUntil(() -> byId(84) == null));
        assertEquals("both bonuses are counted", collected + 2, ((int[]) GameRunner.get("stats"))[3]);
    }

    @Test
    public void m03TheLeverStartsThePlatformTheWheelTurnsAndTheLedgeHolds() throws Exception {
        Object lever = byId(74), node = byId(76), platform = byId(77);
        assertEquals("the lever rests in state 4", 4, intOf(lever, "state"));
        GameRunner.waitFrames(16);
        assertEquals("the platform waits at its first node", 800, intOf(platform, "posX"));
        assertEquals("the node linked to the lever is shut", 0, ((int[]) GameRunner.get(node, "counters"))[0]);
        // The player stands right of the lever, facing it, and pulls it with FIRE.
        placePlayer(intOf(lever, "posX") + 10, 215);
        setField(player(), "facingLeft", Boolean.TRUE);
        GameRunner.waitFrames(5);
        GameRunner.press(GameRunner.FIRE);
        assertTrue("FIRE pulls the lever to state 6", waitUntil(() -> intOf(lever, "state") == 6));
        assertTrue("the linked node opens", waitUntil(() -> ((int[]) GameRunner.get(node, "counters"))[0] == 1));
        assertTrue("the platform rides to the second node",
                waitUntil(() -> intOf(platform, "posX") >= intOf(node, "posX") - 2));
        assertTrue("and back to the first", waitUntil(() -> intOf(platform, "posX") <= 810));
        Object seat = byId(86);
        int x = intOf(seat, "posX"), y = intOf(seat, "posY");
        GameRunner.waitFrames(8);
        assertTrue("the wheel turns its platforms", intOf(seat, "posX") != x || intOf(seat, "posY") != y);
        int dx = intOf(seat, "posX") - 930, dy = intOf(seat, "posY") - 74;
        assertEquals("on a circle of radius 40", 40, Math.sqrt(dx * dx + dy * dy), 6);
        // Dropped over the ledge (kind 139), the player lands on its top instead of the floor below.
        Object ledge = byId(88);
        placePlayer(intOf(ledge, "posX"), 150);
        GameRunner.waitFrames(23);
        int top = ((int[]) GameRunner.get(ledge, "bounds"))[1], y0 = intOf(player(), "posY");
        assertTrue("held on the ledge (top " + top + "), not on the floor at 215: " + y0, y0 >= top && y0 < 200);
        GameRunner.waitFrames(16);
        assertEquals("and stays there", y0, intOf(player(), "posY"));
    }

    /**
     * The white fade (command 64) fades the screen to white and starts no screen particles (command 67 does). No
     * level script sends command 64, so the test gives it to the player itself.
     */
    @Test
    public void m03aTheWhiteFadeStartsNoScreenParticles() throws Exception {
        Object p = player();
        Method command = p.getClass().getDeclaredMethod("applyCommand", int.class, int.class, int.class, p.getClass());
        command.setAccessible(true);
        int[] seen = new int[3];
        GameRunner.betweenFrames(() -> {
            seen[0] = ((Number) GameRunner.getStatic("Actor", "poolCount")).intValue();
            command.invoke(p, 64, 5, 5, p);
            seen[1] = ((Number) GameRunner.getStatic("Actor", "poolCount")).intValue();
            seen[2] = GameRunner.getInt("screenFadeColor");
            return true;
        });
        assertTrue("a particle slot is free: " + seen[0], seen[0] < 2);
        assertEquals("the screen fades to white", 0xFFFFFF, seen[2]);
        assertEquals("no screen particles start", seen[0], seen[1]);
    }

    /**
     * A platform (47) whose target id names no actor, with the snap to its target's height set (the packs give
     * neither), stays still, as one with no target does, and the actors after it (the wheel) go on.
     */
    @Test
    public void m03bAPlatformWhoseTargetIsMissingStaysStill() throws Exception {
        Object platform = byId(77), target = GameRunner.get(platform, "target2"), seat = byId(86);
        short[] stats = (short[]) GameRunner.get(platform, "stats");
        short id = stats[7];
        int[] seen = new int[6];
        GameRunner.betweenFrames(() -> {
            setField(platform, "target2", null);
            stats[7] = 999;
            stats[8] = 1;
            return true;
        });
        GameRunner.waitFrames(2); // its motion comes before its behaviour: the next frame moves it at its old speed
        GameRunner.betweenFrames(() -> {
            seen[0] = intOf(platform, "posX");
            seen[1] = intOf(seat, "posX");
            seen[2] = intOf(seat, "posY");
            return true;
        });
        GameRunner.waitFrames(8);
        GameRunner.betweenFrames(() -> {
            seen[3] = intOf(platform, "posX");
            seen[4] = intOf(seat, "posX");
            seen[5] = intOf(seat, "posY");
            stats[7] = id;
            stats[8] = 0;
            setField(platform, "target2", target);
            return true;
        });
        assertEquals("it stays still", seen[0], seen[3]);
        assertTrue("the wheel after it turns on", seen[1] != seen[4] || seen[2] != seen[5]);
    }

    @Test
    public void m04TheChainOverThePitSwingsToAndFro() throws Exception {
        Object chain = byId(91), platform = byId(92);
        int x = intOf(platform, "posX"), y = intOf(platform, "posY");
        int low = 0, high = -360;
        for (int i = 0; i < 100; i++) {
            int angle = ((int[]) GameRunner.get(chain, "chainIndices"))[0];
            low = Math.min(low, angle);
            high = Math.max(high, angle);
            Thread.sleep(30);
        }
        assertTrue("it swings both ways about its rest at -270: " + low + ".." + high, low < -270 && high > -270);
        assertTrue("within its window of 30 (and a step)", low >= -306 && high <= -234);
        assertTrue("carrying its platform", intOf(platform, "posX") != x || intOf(platform, "posY") != y);
    }

    @Test
    public void m05TheTrapFiresOnTouchAndKills() throws Exception {
        Object trap = byId(73);
        assertEquals("the trap waits", 0, intOf(trap, "state"));
        placePlayer(intOf(trap, "posX"), 215);
        assertTrue("touched, it fires (state 2)", waitUntil(() -> intOf(trap, "state") >= 2));
        assertTrue("the player is killed", waitUntil(() -> intOf(player(), "health") == 0));
        assertTrue("the retry screen", GameRunner.waitForState(12, 8000));
    }

    @Test
    public void m06LeftSoftKeyRetriesAndTheDeathPitKillsAFall() throws Exception {
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertTrue("LSK continues", GameRunner.waitForState(8, 8000));
        GameRunner.waitFrames(16);
        Object pit = byId(78);
        assertTrue("the death pit is in the gap", pit != null);
        // The player is put over the gap, as a jump short of its far side leaves it.
        placePlayer(intOf(pit, "posX") + 27, 190);
        assertTrue("falling into the pit (293)", waitUntil(() -> intOf(player(), "state") == 293));
        assertTrue("below the screen the fall kills", waitUntil(() -> intOf(player(), "health") == 0));
        assertTrue("the retry screen", GameRunner.waitForState(12, 8000));
    }

    @Test
    public void m07TheSlowMotionZoneSlowsForAWhileAndTheLoseTriggerEndsTheTry() throws Exception {
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertTrue("LSK continues", GameRunner.waitForState(8, 8000));
        GameRunner.waitFrames(16);
        Object zone = byId(89);
        assertTrue("the slow-motion zone is there", zone != null);
        placePlayer(intOf(zone, "posX") + 10, 215); // past the pit, as a jump over it leaves the player
        assertTrue("walked into, it slows the actors (charging)",
                holdUntil(GameRunner.RIGHT, () -> (Boolean) GameRunner.get(zone, "charging")));
        assertEquals("they animate every 3rd frame", 3, intOf(zone, "cycleLength"));
        assertTrue("after 1320 ms it ends and is gone",
                waitUntil(() -> byId(89) == null && !(Boolean) GameRunner.get(zone, "charging")));
        assertEquals("the try goes on", 8, GameRunner.getInt("state"));
        placePlayer(1300, 215); // past the exit zone (x 1200), which a player's walk would meet first
        assertTrue("RIGHT brings the lose trigger into view: the retry screen",
                holdUntil(GameRunner.RIGHT, () -> GameRunner.getInt("state") == 12));
    }

    @Test
    public void m08BeatingTheWatchedSoldierClearsTheAreaAndRunsItsScript() throws Exception {
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertTrue("LSK continues", GameRunner.waitForState(8, 8000));
        GameRunner.waitFrames(16);
        Object soldier = byId(20);
        assertTrue("the area-cleared trigger watches the soldier", byId(83) != null && soldier != null);
        // Its blows land and keep the player reeling at close range: it is held to its spot for the blows.
        GameRunner.keepSoldiersInPlace();
        placePlayer(intOf(soldier, "posX") - 16, 215);
        setField(player(), "facingLeft", Boolean.FALSE);
        for (int i = 0; i < 40 && GameRunner.getInt("state") == 8 && intOf(soldier, "health") > 0; i++) {
            GameRunner.press(GameRunner.FIRE);
        }
        assertTrue("the soldier is beaten", intOf(soldier, "health") <= 0);
        assertTrue("the cleared area runs the dialog script (state 19)", GameRunner.waitForState(19, 8000));
        assertTrue("and the trigger is gone", byId(83) == null);
    }
}
