import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Level index 1 ("Level 2" in Level select), in one game: by the ledge block the crate shoved into the gap and the rope
 * letting the player down; past the gap the claw lifting a player who jumps into it; past column 29 the escort (kind
 * 118) following its partner's path, the lift bearing a second 118 up, the kind 140 that starts its sequence when the
 * player comes within 120 px, and the zone whose script knocks the escort down, which ends in the retry screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CompanionsTest {
    @BeforeClass
    public static void startLevelOne() throws Exception {
        assertTrue(GameRunner.startMainMenu());
        assertTrue("Level select loads the level (Level 2, index 1)", GameRunner.levelSelect(6, 1));
        assertEquals(1, GameRunner.getInt("currentMode"));
        assertTrue("FIRE after the intro starts play", GameRunner.playAfterIntro());
    }

    private static int of(Object actor, String field) throws Exception {
        return GameRunner.intOf(actor, field);
    }

    /** Puts the player at x and the view on it (the cutscene zone at x 0 is left alone). */
    private static void goTo(int x) throws Exception {
        GameRunner.placePlayer(x);
        GameRunner.call("initCamera");
    }

    /** Puts the player at x standing at y, and the view on him. */
    private static void goTo(int x, int y) throws Exception {
        GameRunner.set(GameRunner.player(), "posY", y);
        GameRunner.set(GameRunner.player(), "fixedY", y << 8);
        goTo(x);
    }

    /** Waits until the condition holds, at most millis, topping up the player's health; its last value. */
    private static boolean waitFor(long millis, Callable<Boolean> condition) throws Exception {
        for (GameRunner.Deadline limit = new GameRunner.Deadline(millis); limit.inTime(); Thread.sleep(20)) {
            if (condition.call()) {
                return true;
            }
            if (of(GameRunner.player(), "health") < 30 && GameRunner.getInt("state") == 8) {
                GameRunner.set(GameRunner.player(), "health", 52);
            }
        }
        return condition.call();
    }

    /**
     * The rope (109, id 66) at the ledge block's right edge: walking off the block into it the player holds on (157), is
     * let down along its path (nodes 67 -> 68) to the floor and lets go there.
     */
    @Test
    public void m00WalkingOffTheBlockTheRopeLetsThePlayerDown() throws Exception {
        Object rope = GameRunner.call("findActorById", 66);
        // The first soldier (85) stands by the rope's foot, where its blows meet the player let down: it is sent back to
        // the level's start to stand there (its patrol range 0 at x 30).
        Object soldier = GameRunner.actorOfKind(85);
        short[] stats = (short[]) GameRunner.get(soldier, "stats");
        stats[2] = 30;
        stats[10] = stats[11] = 0;
        GameRunner.set(soldier, "posX", 30);
        GameRunner.set(soldier, "fixedX", 30 << 8);
        goTo(175, 161);
        GameRunner.waitFrames(8);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameRunner.RIGHT);
        boolean held = GameRunner.waitForPlayer(3000, 157);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameRunner.RIGHT);
        assertTrue("the player holds the rope (157)", held);
        assertTrue("it lets the player down", waitFor(3000, () -> of(rope, "posY") == 175));
        assertTrue("and the player lets go (24) onto the floor", GameRunner.waitForPlayer(5000, 24, 0, 2, 101));
        boolean onFloor = waitFor(3000, () -> of(GameRunner.player(), "posY") == 215);
        assertTrue("on the floor, not in it: y " + of(GameRunner.player(), "posY"), onFloor);
    }

    /**
     * The crate (21, id 65, at 236 before the gap): walking right into it the player shoves it (156), and it slides into
     * the gap (columns 14-16), where it rests on the map's bottom edge. First: the shove needs the kind 140, which clears
     * the player's link each frame it updates, out of reach.
     */
    @Test
    public void m00AWalkingRightShovesTheCrateIntoTheGap() throws Exception {
        Object crate = GameRunner.call("findActorById", 65);
        goTo(196);
        GameRunner.waitFrames(8);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameRunner.RIGHT);
        boolean shoved = GameRunner.waitForPlayer(3000, 156);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameRunner.RIGHT);
        assertTrue("the player shoves the crate (156)", shoved);
        assertTrue("it slides into the gap and drops", waitFor(4000, () -> of(crate, "posX") > 252 && of(crate, "posY") > 230));
        assertTrue("the player stands again", GameRunner.waitForPlayer(3000, 0, 1, 2, 101));
    }

    /**
     * The escort (id 60) rests until it is in view; then, its partner being the path node 61 (speed 2), it walks at the
     * partner's pace to the next node (62, x 700) and stands there.
     */
    @Test
    public void m00ETheEscortWalksItsPartnersPathToItsEnd() throws Exception {
        final Object escort = GameRunner.actorOfKind(118);
        assertEquals("where the level puts it", 600, of(escort, "posX"));
        assertEquals("not yet started (step 0)", 0, of(escort, "state2"));
        goTo(560);
        assertTrue("it walks (step 2, action 1) right", waitFor(3000, () -> of(escort, "posX") > 610));
        assertEquals(2, of(escort, "state2"));
        assertEquals("walking", 1, of(escort, "state"));
        assertTrue("its partner is the node 61", GameRunner.get(escort, "target2") == GameRunner.call("findActorById", 61));
        assertTrue("it reaches the path's end, node 62", waitFor(10000, () -> of(escort, "posX") == 700));
        GameRunner.waitFrames(8);
        assertEquals("and stays there", 700, of(escort, "posX"));
        assertEquals("standing (action 0)", 0, of(escort, "state"));
        assertEquals(215, of(escort, "posY"));
    }

    /**
     * An escort at its first step whose partner's id names no actor, with the snap to its partner's height set (the packs
     * give neither), goes on from that step without a partner.
     */
    @Test
    public void m00FAnEscortWhosePartnerIsMissingGoesOnWithoutOne() throws Exception {
        final Object escort = GameRunner.actorOfKind(118), partner = GameRunner.get(escort, "target2");
        final short[] stats = (short[]) GameRunner.get(escort, "stats");
        final short id = stats[7];
        final int step = of(escort, "state2");
        goTo(600);
        GameRunner.betweenFrames(() -> {
            GameRunner.set(escort, "state2", 0);
            GameRunner.set(escort, "target2", null);
            stats[7] = 999;
            stats[8] = 1;
            return true;
        });
        GameRunner.waitFrames(5);
        final Object[] seen = new Object[2];
        GameRunner.betweenFrames(() -> {
            seen[0] = GameRunner.get(escort, "state2");
            seen[1] = GameRunner.get(escort, "target2");
            stats[7] = id;
            stats[8] = 0;
            GameRunner.set(escort, "state2", step);
            GameRunner.set(escort, "target2", partner);
            return true;
        });
        assertTrue("it goes on from its first step (0): " + seen[0], (Integer) seen[0] != 0);
        assertEquals("without a partner", null, seen[1]);
    }

    /**
     * The claw (81, id 70) over the way past the gap, its foot over a walking player's head: a player jumping into it
     * is held (79), lifted along its path 40 px (to y 110) and let go (24); it goes back down to wait (y 150).
     */
    @Test
    public void m01bJumpingIntoTheClawItLiftsThePlayerAndLetsGo() throws Exception {
        Object claw = GameRunner.call("findActorById", 70);
        goTo(470, 215);
        GameRunner.waitFrames(8);
        GameRunner.hold(GameRunner.UP, 100);
        assertTrue("it holds the player (79)", GameRunner.waitForPlayer(3000, 79));
        assertTrue("it lifts him 40 px", GameRunner.waitFor(claw, "posY", 5000, 110));
        assertTrue("and lets go (24)", GameRunner.waitForPlayer(3000, 24));
        assertTrue("he falls to the floor", waitFor(3000, () -> of(GameRunner.player(), "posY") == 215));
        assertTrue("it goes back down to wait", GameRunner.waitFor(claw, "posY", 5000, 150));
    }

    /**
     * The lift (135, id 74, x 760) waits, holding a second 118 (id 80), until that one takes action 4: walking into the
     * zone at 660 runs script 106, which sets it; the lift bears it up its path 100 px (to y 115) and rests there (6).
     */
    @Test
    public void m01cWalkingIntoTheZoneSendsTheLiftUpWithItsRider() throws Exception {
        Object lift = GameRunner.call("findActorById", 74), rider = GameRunner.call("findActorById", 80);
        goTo(620, 215);
        assertEquals("the lift waits (state 6, step 0)", 0, of(lift, "state2"));
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameRunner.RIGHT);
        boolean boards = GameRunner.waitFor(rider, "state", 3000, 4);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameRunner.RIGHT);
        assertTrue("the zone's script sets the rider's action 4", boards);
        assertTrue("the lift sets off (step 1)", GameRunner.waitFor(lift, "state2", 1000, 1));
        assertTrue("it rises to its path's end and rests (6)", waitFor(5000, () -> of(lift, "posY") == 115
                && of(lift, "state") == 6));
        assertEquals("bearing the rider", 83, of(rider, "posY"));
        assertEquals("who steps off (38)", 38, of(rider, "state"));
    }

    /**
     * The kind 140 (id 63, x 820) waits in state 1 while the player is 120 px or more away; nearer, it starts: it rises
     * (2, 3), takes a slot beside and above the player (5, 4), pounces (11, 6) holding the player, and its pounces cost
     * the player health.
     */
    @Test
    public void m02TheKind140StartsWithinAHundredAndTwentyPxAndPounces() throws Exception {
        final Object npc = GameRunner.actorOfKind(140);
        goTo(690);
        GameRunner.waitFrames(16);
        assertEquals("130 px away it waits", 1, of(npc, "state"));
        GameRunner.set(GameRunner.player(), "health", 52);
        goTo(760);
        assertTrue("60 px away its sequence starts", waitFor(2000, () -> of(npc, "state") != 1));
        assertTrue("it flies to a slot over the player", waitFor(5000, () -> of(npc, "state") == 4));
        assertTrue("and rises above the player", waitFor(3000, () -> of(npc, "posY") < 190));
        assertTrue("then pounces (state 6) holding the player",
                waitFor(5000, () -> of(npc, "state") == 6 && GameRunner.get(GameRunner.player(), "target2") == npc));
        assertTrue("its pounces cost the player health", waitFor(10000, () -> of(GameRunner.player(), "health") < 52));
        assertTrue("and it comes round again (4)", waitFor(5000, () -> of(npc, "state") == 4));
        GameRunner.set(GameRunner.player(), "health", 52);
    }

    /** Its own update tests the blade: a blow costs it health in its states 4, 5, 12 (and 13) and nothing otherwise. */
    @Test
    public void m02bABlowCostsTheKind140OnlyInItsOwnStates() throws Exception {
        Object npc = GameRunner.actorOfKind(140);
        java.lang.reflect.Method setAction = npc.getClass().getDeclaredMethod("setAction", int.class);
        setAction.setAccessible(true);
        for (int state : new int[] {0, 12}) {
            int health = of(npc, "health");
            setAction.invoke(npc, state);
            GameRunner.set(npc, "posY", 215);
            GameRunner.set(npc, "fixedY", 215 << 8);
            goTo(of(npc, "posX") - 24);
            GameRunner.set(GameRunner.player(), "facingLeft", Boolean.FALSE);
            assertTrue("the player stands free (0, or 56 on guard)", GameRunner.waitForPlayer(3000, 0, 56));
            GameRunner.hold(GameRunner.FIRE, 60);
            GameRunner.waitFrames(8);
            assertEquals("a blow in state " + state + " costs it " + (state == 0 ? "nothing" : "health"), state == 0,
                    of(npc, "health") == health);
        }
    }

    /**
     * The zone at x 1000 runs script 105, which sets the escort's action 12: its step 6 counts its delay (200) down, then
     * step 7 hands the game to the retry screen (state 12).
     */
    @Test
    public void m03TheEscortKnockedDownFailsTheLevel() throws Exception {
        final Object escort = GameRunner.actorOfKind(118);
        goTo(1010);
        assertTrue("the script knocks it down (action 12, step 6)",
                waitFor(3000, () -> of(escort, "state") == 12 && of(escort, "state2") == 6));
        int delay = of(escort, "delay");
        assertTrue("its delay counts down from 200, was " + delay, delay > 0 && delay <= 200);
        assertTrue("it counts down", waitFor(3000, () -> of(escort, "delay") < delay));
        assertEquals("still in play meanwhile", 8, GameRunner.getInt("state"));
        assertTrue("then step 7 shows the retry screen", waitFor(60000, () -> GameRunner.getInt("state") == 12));
        assertEquals("from the escort's step 7", 7, of(escort, "state2"));
        assertEquals("death music", 13, GameRunner.getInt("currentTrack"));
    }
}
