import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The objects with an update of their own placed between the level objects of level index 4 ("Level 5" in Level
 * select): the lift block (83) the elephant's charge ends on, and past column 99 the springboard (116), the platform 117 and the lift 83 on path nodes, the watcher
 * 145, the zone 105 with its children 104, the arrow trigger 114, the 96 and the 92 a zone names, the hook (98) and
 * the crate (42). Each is met by keys; the player is put before each in turn.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelObjectsTest {
    @BeforeClass
    public static void startLevelFour() throws Exception {
        assertTrue(GameRunner.startMainMenu());
        assertTrue("Level select loads the level (Level 5, index 4)", GameRunner.levelSelect(6, 4));
        assertTrue("FIRE after the intro starts play", GameRunner.playAfterIntro());
    }

    private static Object player() throws Exception {
        return GameRunner.player();
    }

    private static int of(Object actor, String field) throws Exception {
        return GameRunner.intOf(actor, field);
    }

    private static Object byId(int id) throws Exception {
        return GameRunner.call("findActorById", id);
    }

    /** Puts the player at x, y (in the air above the floor when y < 215), facing right, the view on it. */
    private static void placePlayer(int x, int y) throws Exception {
        GameRunner.set(player(), "health", 52);
        GameRunner.set(player(), "facingLeft", Boolean.FALSE);
        GameRunner.placePlayer(x);
        GameRunner.set(player(), "posY", Integer.valueOf(y));
        GameRunner.set(player(), "fixedY", Integer.valueOf(y << 8));
        GameRunner.call("initCamera");
    }

    private static boolean parentIs(int id) throws Exception {
        Object parent = GameRunner.get(player(), "parent");
        return parent != null && of(parent, "animKey") == id;
    }

    /** Holds RIGHT (in the background) for millis. */
    private static void holdRight(long millis) {
        new Thread(() -> {
            try {
                GameRunner.hold(GameRunner.RIGHT, millis);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
    }

    /**
     * A player behind the lift block (83, no path, x 1400) before the elephant draws its charge onto it: the
     * charge ends there (stunned, 5), and then his blow costs it health.
     */
    @Test
    public void a00TheElephantsChargeEndsOnTheLiftBlock() throws Exception {
        Object elephant = GameRunner.actorOfKind(136);
        GameRunner.setStatic("Actor", "debug", Boolean.TRUE);
        placePlayer(1365, 215); // behind it
        assertTrue("its charge ends on the 83 (5)", GameRunner.waitFor(elephant, "state", 8000, 5));
        GameRunner.hold(GameRunner.RIGHT, 300);
        for (int i = 0; i < 10 && of(elephant, "health") == 2400; i++) {
            GameRunner.press(GameRunner.FIRE);
            GameRunner.waitFrames(5);
        }
        assertTrue("a blow costs it health", of(elephant, "health") < 2400);
        GameRunner.setStatic("Actor", "debug", Boolean.FALSE);
    }

    /**
     * The springboard (116): the player jumping straight up over it lands on it and is thrown up far higher than a
     * jump (one reaches y 171); RIGHT held in the air carries him off it.
     */
    @Test
    public void a01TheSpringboardThrowsThePlayerUp() throws Exception {
        Object board = byId(160);
        placePlayer(2230, 215);
        GameRunner.waitFrames(5);
        assertEquals("it waits (state 0)", 0, of(board, "state"));
        GameRunner.waitForPlayer(3000, 0, 101); // UP is read as it is pressed, by a player who stands
        GameRunner.press(GameRunner.UP);
        int top = 215;
        for (GameRunner.Deadline limit = new GameRunner.Deadline(1500); limit.inTime(); Thread.sleep(5)) {
            top = Math.min(top, of(player(), "posY"));
        }
        assertTrue("thrown far higher than a jump: top " + top, top < 120);
        GameRunner.hold(GameRunner.RIGHT, 1500);
        GameRunner.waitFrames(8);
        assertTrue("RIGHT carries him off it: " + of(player(), "posX"), of(player(), "posX") > 2260);
        assertEquals("on the floor", 215, of(player(), "posY"));
    }

    /** The platform 117 (state 16, then 17 moving) runs between its path nodes; a jump under it lands the player on it. */
    @Test
    public void a02ThePlatformCarriesThePlayerAlongItsPath() throws Exception {
        Object platform = byId(161);
        placePlayer(2600, 215);
        GameRunner.waitFrames(5);
        int x = of(platform, "posX");
        GameRunner.waitFrames(5);
        assertTrue("it moves (state 17)", of(platform, "posX") != x && of(platform, "state") == 17);
        placePlayer(of(platform, "posX"), 215);
        GameRunner.press(GameRunner.UP);
        for (int i = 0; i < 300 && !parentIs(161); i++) {
            Thread.sleep(5);
        }
        assertTrue("the player stands on it", parentIs(161));
        GameRunner.waitFrames(5);
        int px = of(player(), "posX");
        GameRunner.waitFrames(8);
        assertTrue("it carries him: " + px + " -> " + of(player(), "posX"), of(player(), "posX") != px);
        assertEquals("on its top", GameRunner.intOf(platform, "posY") - 31, of(player(), "posY"));
        GameRunner.hold(GameRunner.LEFT, 600);
        GameRunner.waitFrames(10);
    }

    /** The watcher 145: once the power zone's sequence has ended, it runs its script 108 (its own action 1). */
    @Test
    public void a03TheWatcherRunsItsScriptWhenThePowerEnds() throws Exception {
        Object watcher = byId(164);
        assertEquals("it rests (0)", 0, of(watcher, "state"));
        placePlayer(2820, 215);
        assertTrue("standing in the power zone", GameRunner.waitForPlayer(3000, 0, 101));
        int[] stats = (int[]) GameRunner.get("stats");
        boolean power = false;
        for (int i = 0; i < 5 && !power; i++) {
            stats[5] = Math.max(stats[5], 31); // the placeholder HUD meter holds 16 (see MechanismsTest)
            GameRunner.press(GameRunner.FIRE);
            power = byId(130) == null;
        }
        assertTrue("FIRE in the power zone starts the power (the zone goes, its script 107 runs)", power);
        assertTrue("once it ends the watcher runs script 108: " + of(watcher, "state"),
                GameRunner.waitFor(watcher, "state", 5000, 1));
    }

    /** The lift 83: standing on it at the floor, the player rides it up to its upper node (y 150) and down again. */
    @Test
    public void a04TheLiftCarriesThePlayerUpAndDown() throws Exception {
        Object lift = byId(165);
        placePlayer(2900, 215);
        assertTrue("it comes down to the floor (y 247): " + of(lift, "posY"), GameRunner.waitFor(lift, "posY", 10000, 247));
        placePlayer(2980, 215);
        int top = 215;
        boolean down = false;
        for (GameRunner.Deadline limit = new GameRunner.Deadline(12000); limit.inTime() && !down; Thread.sleep(5)) {
            top = Math.min(top, of(player(), "posY"));
            down = top < 130 && of(player(), "posY") > 200;
        }
        assertTrue("up to its top (the player at y 119): " + top, top < 130);
        assertTrue("and down again: " + of(player(), "posY"), down);
        GameRunner.hold(GameRunner.RIGHT, 300);
    }

    /**
     * The zone 105 sends its children 104 in state 2 to 8 and in state 4 to 9; each ends its animation in 0 or 5.
     * While the player is in it and they rest, canAct is false.
     */
    @Test
    public void a05TheZoneSendsItsChildrenOn() throws Exception {
        placePlayer(3300, 215);
        assertTrue("2 -> 8 -> 0", GameRunner.waitFor(byId(171), "state", 3000, 0));
        assertTrue("9 -> 5", GameRunner.waitFor(byId(172), "state", 3000, 5));
        assertTrue(GameRunner.waitFor(byId(173), "state", 3000, 0) && GameRunner.waitFor(byId(174), "state", 3000, 5));
        assertTrue("outside the zone the player may act", (Boolean) GameRunner.getStatic("Actor", "canAct"));
        placePlayer(3400, 215);
        GameRunner.waitFrames(5);
        assertEquals("in it, with its children at rest, he may not (canAct)", Boolean.FALSE,
                GameRunner.getStatic("Actor", "canAct"));
    }

    /**
     * A zone 105 whose first child is missing (its id names no actor, which the packs never give) still rules by the
     * others: in it, with one of them at rest, the player may not act.
     */
    @Test
    public void a05bAZoneWithAMissingChildStillRulesByTheOthers() throws Exception {
        Object zone = byId(170);
        Object[] children = (Object[]) GameRunner.get(zone, "children");
        short[] stats = (short[]) GameRunner.get(zone, "stats");
        placePlayer(3300, 215);
        GameRunner.waitFrames(3);
        assertTrue("outside the zone the player may act", (Boolean) GameRunner.getStatic("Actor", "canAct"));
        GameRunner.betweenFrames(() -> {
            children[0] = null;
            stats[9] = 999;
            return true;
        });
        placePlayer(3400, 215);
        GameRunner.waitFrames(5);
        Object canAct = GameRunner.getStatic("Actor", "canAct");
        GameRunner.betweenFrames(() -> {
            stats[9] = 171;
            return true;
        });
        assertEquals("its child 172 rests (5)", 5, of(byId(172), "state"));
        assertEquals("in it, with another child at rest, he may not (canAct)", Boolean.FALSE, canAct);
    }

    /**
     * The arrow trigger 114 waits (state2 1) for the player's arrow at its target; its body stops a walking player,
     * who jumps over it.
     */
    @Test
    public void a06TheArrowTriggerStandsInTheWay() throws Exception {
        Object trigger = byId(185);
        placePlayer(3130, 215);
        GameRunner.hold(GameRunner.RIGHT, 800);
        assertEquals("it waits for the arrow (state2 1)", 1, of(trigger, "state2"));
        assertTrue("it stops the player: " + of(player(), "posX"), of(player(), "posX") < 3175);
        holdRight(800);
        GameRunner.waitFrames(2);
        GameRunner.press(GameRunner.UP);
        GameRunner.waitFrames(16);
        assertTrue("a jump clears it: " + of(player(), "posX"), of(player(), "posX") > 3190);
    }

    /** A zone naming the 96 puts it in state 3 at the view's centre; the next names the 92: action 1, then 2. */
    @Test
    public void a08ZonesNamingAnActorSetIt() throws Exception {
        Object sign = byId(176);
        Object crate = byId(178);
        placePlayer(3730, 215);
        GameRunner.hold(GameRunner.RIGHT, 700);
        assertTrue("the 96 is set to 3", GameRunner.waitFor(sign, "state", 1000, 3));
        assertTrue("moved into the view (to its centre as the zone fired): " + of(sign, "posX"),
                Math.abs(of(sign, "posX") - (GameRunner.getInt("cameraX2") + 160)) < 60);
        GameRunner.hold(GameRunner.RIGHT, 600);
        assertTrue("the 92 is set to 1, then 2: " + of(crate, "state"), GameRunner.waitFor(crate, "state", 2000, 2));
    }

    /**
     * From x 3860 by keys to the loot at 4300: a jump over the 92, the hook (98) rising as the player comes over it
     * (4, then 0, 5), the player stepping over it, and the crate 42.
     */
    @Test
    public void a09ThePlayerGoesOnByKeysOverTheHook() throws Exception {
        Object hook = byId(179);
        assertEquals("the hook waits (4)", 4, of(hook, "state"));
        placePlayer(3860, 215);
        GameRunner.waitFrames(5);
        boolean stoodOnHook = false;
        Object cycle = byId(143);
        for (int i = 0; i < 12 && of(player(), "posX") < 4290; i++) {
            int x = of(player(), "posX");
            if (x > 3930 && x < 4040) { // before the timed cycle: it strikes in 1; go as it has just gone down (3)
                GameRunner.waitFor(cycle, "state", 5000, 1);
                GameRunner.waitFor(cycle, "state", 5000, 3);
            }
            holdRight(500);
            GameRunner.waitFrames(2);
            GameRunner.press(GameRunner.UP);
            for (GameRunner.Deadline limit = new GameRunner.Deadline(500); limit.inTime(); Thread.sleep(5)) {
                stoodOnHook |= parentIs(179);
            }
        }
        assertTrue("past the crate: " + of(player(), "posX"), of(player(), "posX") >= 4290);
        assertEquals("the hook went 4 -> 0 -> 5", 5, of(hook, "state"));
    }

    /** The crate 42 (state 1) bears a player dropped on it. */
    @Test
    public void a10TheCrateBearsThePlayer() throws Exception {
        GameRunner.waitFrames(11);
        placePlayer(4240, 120);
        for (int i = 0; i < 400 && !parentIs(180); i++) {
            Thread.sleep(5);
        }
        assertTrue("he stands on it", parentIs(180));
        GameRunner.waitFrames(5);
        assertEquals("on its top (y 184)", 184, of(player(), "posY"));
    }
}
