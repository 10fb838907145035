import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level objects of level index 4 ("Level 5" in Level select) past column 99, the player put before each
 * in turn: the cannon (107), the crank (137) worked while pushing a block, the power zone (kind 2 state 21), the
 * target zone an arrow runs a script through (kind 2 state 19), the mechanism zone (88) and the timed cycle (112).
 * Scripts 105-107 set the mark 145's action to 5-7.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MechanismsTest {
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

    /** Puts the player at x on the floor, facing right, the view on it, with full health. */
    private static void placePlayer(int x) throws Exception {
        GameRunner.set(player(), "health", 52);
        GameRunner.set(player(), "facingLeft", Boolean.FALSE);
        GameRunner.placePlayer(x);
        GameRunner.call("initCamera");
        GameRunner.waitFrames(5);
    }

    private static Object byId(int id) throws Exception {
        return GameRunner.call("findActorById", id);
    }

    /** A quick FIRE: held 60 ms, then 60 ms free. */
    private static void mashFire() throws Exception {
        GameRunner.hold(GameRunner.FIRE, 60);
        Thread.sleep(60);
    }

    private static void setAction(Object actor, int action) throws Exception {
        Method m = actor.getClass().getDeclaredMethod("setAction", int.class);
        m.setAccessible(true);
        m.invoke(actor, action);
    }

    private static int markState() throws Exception {
        return of(byId(145), "state");
    }

    /**
     * The cannon (107): FIRE beside it links the player (187, then 188) and the cannon (state2 2); FIRE again starts
     * the charge (state2 4, player 189); mashed FIRE fills it to 50 (5, player 190), then 100: it fires (player
     * 191) its 3 bonuses (kind 106) and goes (6, 7), removed.
     */
    @Test
    public void m01TheCannonIsChargedByMashedFireAndFires() throws Exception {
        Object cannon = byId(110);
        placePlayer(2080);
        assertTrue("it waits for the player (state2 1)", GameRunner.waitFor(cannon, "state2", 3000, 1));
        for (int i = 0; i < 5 && of(cannon, "state2") == 1; i++) {
            GameRunner.press(GameRunner.FIRE);
        }
        assertEquals("FIRE beside it links the player", 2, of(cannon, "state2"));
        assertTrue("the player holds it (187, then 188): " + of(player(), "state"),
                GameRunner.waitFor(player(), "state", 3000, 188));
        GameRunner.press(GameRunner.FIRE);
        assertEquals("FIRE again starts the charge: player " + of(player(), "state"), 4, of(cannon, "state2"));
        int bonuses = GameRunner.count(106);
        for (int i = 0; i < 60 && of(cannon, "state2") < 6; i++) {
            mashFire();
        }
        assertTrue("mashed FIRE charges it to 100 and it fires: state2 " + of(cannon, "state2"),
                of(cannon, "state2") >= 6 || byId(110) == null);
        assertEquals("its 3 bonuses fly out", bonuses + 3, GameRunner.count(106));
        for (int i = 0; i < 300 && byId(110) != null; i++) {
            Thread.sleep(10);
        }
        assertTrue("it is removed after firing", byId(110) == null);
    }

    /**
     * The crank (137): walking into the block grabs it (229, 230); while the player holds it FIRE, once the crank's
     * target (122) is past frame 5, turns the crank (2, then 3 when its animation ends), hides the target (flags 32)
     * and plays the block's animation (state2 3, action 2); the crank being the block's parts, the block then lets the
     * player go.
     */
    @Test
    public void m02TheCrankTurnsWhileThePlayerHoldsTheBlock() throws Exception {
        Object crank = byId(124);
        Object target = byId(125);
        placePlayer(2400);
        GameRunner.hold(GameRunner.RIGHT, 600);
        assertTrue("the block is grabbed: " + of(player(), "state"),
                GameRunner.waitFor(player(), "state", 3000, 229, 230));
        for (int i = 0; i < 40 && of(crank, "state") == 1; i++) {
            mashFire();
        }
        assertTrue("FIRE turns the crank (2, then 3): " + of(crank, "state"),
                GameRunner.waitFor(crank, "state", 3000, 3));
        assertEquals("its target is put out (flags 32)", 32, of(target, "flags"));
        Object block = byId(120);
        GameRunner.waitFor(block, "state2", 2000, 2);
        assertEquals("the block played its animation (state2 3: action 2, then back to 1)", 2, of(block, "lastState"));
        assertTrue("the crank is the block's parts: turned, it lets the player go (0)",
                GameRunner.waitForPlayer(2000, 0, 101));
        GameRunner.press(121); // 3 (the device sends y): a jump up and on, over the block
        assertTrue("3 jumps onto it", GameRunner.waitForPlayer(3000, 26));
        GameRunner.waitForPlayer(3000, 0, 101);
        GameRunner.hold(GameRunner.RIGHT, 600);
        assertTrue("and he goes on over it: " + of(player(), "posX") + " " + of(player(), "state"), of(player(), "posX") > 2500);
    }

    /**
     * The power zone (kind 2 state 21): FIRE in it with the meter (stats[5]) at 31 or more runs its script 107, empties
     * the meter, starts the power (debugMode3) and the zone goes. The placeholder HUD meter is 16 px wide, so once it
     * has filled it holds 16: the test tops it up to the level's start value 31.
     */
    @Test
    public void m03ThePowerZoneRunsItsScriptOnFire() throws Exception {
        placePlayer(2820);
        int[] stats = (int[]) GameRunner.get("stats");
        stats[5] = Math.max(stats[5], 31);
        for (int i = 0; i < 5 && markState() != 7; i++) {
            GameRunner.press(GameRunner.FIRE);
        }
        assertEquals("script 107 sets the mark's action 7", 7, markState());
        assertTrue("the meter is spent: " + stats[5], stats[5] < 31);
        assertTrue("the zone is gone", byId(130) == null);
    }

    /**
     * The target zone (kind 2 state 19): an arrow the player shoots (given arrows by command 49 and put in the aim
     * stance 169) at the catcher beyond it crosses the zone, which runs its script 105.
     */
    @Test
    public void m04AnArrowThroughTheTargetZoneRunsItsScript() throws Exception {
        placePlayer(3100);
        Object p = player();
        Method command = p.getClass().getDeclaredMethod("applyCommand", int.class, int.class, int.class, p.getClass());
        command.setAccessible(true);
        command.invoke(p, 49, 0, 0, p);
        setAction(p, 169);
        for (int i = 0; i < 10 && markState() != 5; i++) {
            GameRunner.press(GameRunner.FIRE);
        }
        assertEquals("script 105 sets the mark's action 5", 5, markState());
        setAction(p, 0);
    }

    /**
     * The mechanism zone (88): stepping on the floor switch (84, then in state 0) opens it (state2 1 -> 3 -> 4); the
     * zone it gates then runs its script 106 as the player walks in.
     */
    @Test
    public void m05TheSwitchOpensTheMechanismZoneWhichGatesAScript() throws Exception {
        Object mechanism = byId(141);
        assertEquals("closed (state2 1)", 1, of(mechanism, "state2"));
        placePlayer(3500);
        GameRunner.hold(GameRunner.RIGHT, 1500);
        assertEquals("the switch is down", 0, of(byId(140), "state"));
        assertTrue("it opens (state2 4): " + of(mechanism, "state2"), GameRunner.waitFor(mechanism, "state2", 3000, 4));
        assertTrue("the gated zone runs script 106: " + markState(), GameRunner.waitFor(byId(145), "state", 3000, 6));
    }

    /** The timed cycle (112): 1000 ms in state 0, then 1 (its animation), 3 held 1000 ms, 2, and 0 again. */
    @Test
    public void m06TheTimedCycleRunsItsStatesInTurn() throws Exception {
        Object cycle = byId(143);
        placePlayer(4100);
        StringBuilder seen = new StringBuilder();
        int last = -1;
        for (GameRunner.Deadline limit = new GameRunner.Deadline(6000); limit.inTime(); Thread.sleep(5)) {
            int s = of(cycle, "state");
            if (s != last) {
                seen.append(s);
                last = s;
            }
        }
        assertTrue("0 -> 1 -> 3 -> 2 -> 0: " + seen, seen.toString().contains("01320"));
    }

}
