import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Enemies of level index 4 ("Level 5" in Level select) in one game, the player put before each in turn. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemiesTest {
    @BeforeClass
    public static void startLevelFour() throws Exception {
        assertTrue(GameRunner.startMainMenu());
        assertTrue("Level select loads the level (Level 5, index 4)", GameRunner.levelSelect(6, 4));
        assertEquals(4, GameRunner.getInt("currentMode"));
        assertTrue("FIRE after the intro starts play", GameRunner.playAfterIntro());
    }

    /**
     * Puts the player at x (its position and its fixed-point copy, which the moves integrate), and the view on it as
     * a level's start does: the camera follows a walking player, not one put somewhere.
     */
    private static void placePlayer(int x) throws Exception {
        GameRunner.placePlayer(x);
        GameRunner.call("initCamera");
    }

    private static int health() throws Exception {
        return GameRunner.intOf(GameRunner.player(), "health");
    }

    @Test
    public void m01TheSoldiersBlowCostsThePlayerHealth() throws Exception {
        Object soldier = GameRunner.actorOfKind(85);
        int full = health();
        placePlayer(GameRunner.intOf(soldier, "posX") - 16);
        for (int i = 0; i < 300 && health() == full; i++) {
            Thread.sleep(20);
        }
        assertTrue("its attack box reaches the player: health " + full + " -> " + health(), health() < full);
        placePlayer(40);
    }

    private static void waitForHealthBelow(int health, long millis) throws Exception {
        for (GameRunner.Deadline limit = new GameRunner.Deadline(millis); limit.inTime() && health() >= health;) {
            Thread.sleep(10);
        }
    }

    /** The heavy (100, ranging 600-800): notices the player before it, walks up, strikes (3), is hurt when caught idle. */
    @Test
    public void m02TheHeavyNoticesStrikesAndIsHurt() throws Exception {
        Object heavy = GameRunner.actorOfKind(100);
        GameRunner.set(GameRunner.player(), "health", 52);
        placePlayer(780);
        GameRunner.set(GameRunner.player(), "facingLeft", Boolean.TRUE);
        assertTrue("it notices the player before it (0 -> 10 walk, 1, 3 strike)",
                GameRunner.waitFor(heavy, "state", 5000, 10, 1, 3));
        // Its strike starts from 60 px; the placeholder sheet's box reaches 8 px past its body: the player steps in.
        placePlayer(GameRunner.intOf(heavy, "posX") + 14);
        waitForHealthBelow(52, 5000);
        assertTrue("the strike costs the player health", health() < 52);
        int full = GameRunner.intOf(heavy, "health");
        placePlayer(GameRunner.intOf(heavy, "posX") + 24);
        for (int i = 0; i < 40 && GameRunner.intOf(heavy, "health") == full; i++) {
            GameRunner.set(GameRunner.player(), "health", 52);
            GameRunner.press(GameRunner.FIRE);
        }
        assertTrue("a blow while it stands (0, 1, 5, 15) costs it health", GameRunner.intOf(heavy, "health") < full);
        GameRunner.set(GameRunner.player(), "health", 52);
        placePlayer(40);
    }

    /** The heavy in reach picks its strike (3) at 55 in 100 (randomRange(0, 100) < 55) and otherwise its action 12. */
    @Test
    public void m02aTheHeavyInReachSometimesPicksAction12() throws Exception {
        Object heavy = GameRunner.actorOfKind(100);
        GameRunner.setStatic("Actor", "debug", Boolean.TRUE); // NO HARM: its strikes still knock the player about
        placePlayer(GameRunner.intOf(heavy, "posX") + 30);
        boolean twelve = GameRunner.waitFor(heavy, "state", 20000, 12);
        GameRunner.setStatic("Actor", "debug", Boolean.FALSE);
        GameRunner.set(GameRunner.player(), "health", 52);
        placePlayer(40);
        assertTrue("in reach it also picks 12, not the strike (3) alone", twelve);
    }

    /**
     * The heavy's finisher leaves the player in its stance (118): a walk in it (125) stops where the key is let go, on
     * the attack trigger (102 at 860, its top flush with the floor), whose box over it meets him; FIRE there (123)
     * sends it up its path (2, then 3, 4), 36 px, bearing him.
     */
    @Test
    public void m02bTheStanceStopsOnTheAttackTriggerWhichFireSendsUp() throws Exception {
        Object player = GameRunner.player(), trigger = GameRunner.actorOfKind(102);
        GameRunner.fireAtTheWeakenedHeavy();
        assertTrue("the finisher leaves the player in the stance (118)", GameRunner.waitForPlayer(3000, 118));
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameRunner.RIGHT);
        for (GameRunner.Deadline limit = new GameRunner.Deadline(8000); limit.inTime() && GameRunner.intOf(player, "posX") < 852; Thread.sleep(5)) {
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameRunner.RIGHT);
        GameRunner.waitFrames(8);
        int x = GameRunner.intOf(player, "posX");
        assertTrue("let go, the walk stops (118) on the trigger (852-868): " + x,
                GameRunner.intOf(player, "state") == 118 && x >= 852 && x <= 868);
        GameRunner.press(GameRunner.FIRE);
        assertTrue("FIRE on it sends it up (2) to its path's end (4)", GameRunner.waitFor(trigger, "state", 5000, 4));
        assertEquals("it bears the player 36 px up", 180, GameRunner.intOf(player, "posY"));
        placePlayer(40);
    }

    /** The catcher (95, state 0, in the air at 1000, 180): a player falling into it facing right is caught (85). */
    @Test
    public void m03TheCatcherCatchesAFallingPlayer() throws Exception {
        Object catcher = GameRunner.actorOfKind(95);
        GameRunner.set(GameRunner.player(), "facingLeft", Boolean.FALSE);
        GameRunner.set(GameRunner.player(), "posY", 100);
        GameRunner.set(GameRunner.player(), "fixedY", 100 << 8);
        placePlayer(GameRunner.intOf(catcher, "posX"));
        boolean caught = false;
        for (int i = 0; i < 300 && !caught; i++) {
            Thread.sleep(10);
            int s = GameRunner.intOf(GameRunner.player(), "state");
            caught = s == 85 || s == 86;
        }
        assertTrue("caught (85, then held 86)", caught);
        GameRunner.waitFrames(46);
        GameRunner.set(GameRunner.player(), "posY", 215);
        GameRunner.set(GameRunner.player(), "fixedY", 215 << 8);
        placePlayer(40);
        GameRunner.waitFrames(16);
    }

    /** Stunned (5), as a charge that meets a wall or a kind-83 block leaves it: landed now, it waits 4 s. */
    private static void stun(Object elephant, java.lang.reflect.Method setAction) throws Exception {
        GameRunner.set(elephant, "lastLandTime", Long.valueOf(System.currentTimeMillis()));
        setAction.invoke(elephant, 5);
    }

    /** The elephant (136, its back to the block at column 99): roars (2) and charges (3) at the player within 600, rams (24). */
    @Test
    public void m04TheElephantChargesRamsIsHurtWhenStunnedAndDies() throws Exception {
        Object elephant = GameRunner.actorOfKind(136);
        GameRunner.set(GameRunner.player(), "health", 52);
        placePlayer(GameRunner.intOf(elephant, "posX") - 84);
        assertTrue("it notices and charges (2, 3, 24)", GameRunner.waitFor(elephant, "state", 5000, 2, 3, 24));
        waitForHealthBelow(52, 5000);
        assertTrue("the ram costs the player health", health() < 52);
        // Only while stunned (5, 6) do blows tell: before that a blow throws the hero back (59) and costs it nothing.
        int before = GameRunner.intOf(elephant, "health");
        GameRunner.setStatic("Actor", "debug", Boolean.TRUE); // NO HARM: its rams still knock the hero about
        boolean thrown = false;
        for (int i = 0; i < 10 && !thrown; i++) {
            GameRunner.set(GameRunner.player(), "health", 52);
            placePlayer(GameRunner.intOf(elephant, "posX") - 56);
            GameRunner.set(GameRunner.player(), "facingLeft", Boolean.FALSE);
            GameRunner.hold(GameRunner.FIRE, 60);
            thrown = GameRunner.waitForPlayer(600, 59);
        }
        assertTrue("a blow outside 5 and 6 throws the hero back", thrown);
        assertEquals("and leaves its health", before, GameRunner.intOf(elephant, "health"));
        GameRunner.setStatic("Actor", "debug", Boolean.FALSE);
        java.lang.reflect.Method setAction = elephant.getClass().getDeclaredMethod("setAction", int.class);
        setAction.setAccessible(true);
        stun(elephant, setAction);
        placePlayer(GameRunner.intOf(elephant, "posX") - 56);
        GameRunner.set(GameRunner.player(), "facingLeft", Boolean.FALSE);
        int full = GameRunner.intOf(elephant, "health");
        for (int i = 0; i < 10 && GameRunner.intOf(elephant, "health") == full; i++) {
            GameRunner.press(GameRunner.FIRE);
        }
        assertTrue("a blow costs it health (takeHitFromPlayer takes 50 twice: " + full + " -> "
                + GameRunner.intOf(elephant, "health") + ")", GameRunner.intOf(elephant, "health") <= full - 100);
        assertEquals("hurt (6)", 6, GameRunner.intOf(elephant, "state"));
        GameRunner.set(elephant, "health", 100); // its last 100 of 2400
        stun(elephant, setAction);
        for (int i = 0; i < 10 && GameRunner.intOf(elephant, "health") > 0; i++) {
            GameRunner.press(GameRunner.FIRE);
        }
        assertTrue("the last blow kills it (7)", GameRunner.intOf(elephant, "health") <= 0);
        GameRunner.waitFrames(16);
        assertTrue("and it is removed", GameRunner.actorOfKind(136) == null);
        GameRunner.set(GameRunner.player(), "health", 52);
    }

    /**
     * The hopper (110, at 1300, reach 150): a player within reach draws its shot (phase 20, an arrow aimed by
     * angleOf); the arrow costs the player health; FIRE as it arrives sends it back.
     */
    @Test
    public void m05TheHopperShootsAndItsArrowIsSentBack() throws Exception {
        Object hopper = GameRunner.actorOfKind(110);
        GameRunner.set(GameRunner.player(), "health", 52);
        GameRunner.set(GameRunner.player(), "facingLeft", Boolean.FALSE);
        placePlayer(GameRunner.intOf(hopper, "posX") - 120);
        Object arrow = null;
        for (int i = 0; i < 300 && arrow == null; i++) {
            Thread.sleep(10);
            arrow = GameRunner.get(hopper, "grabTarget");
        }
        assertTrue("it shoots at the player (an arrow)", arrow != null);
        assertTrue("the arrow flies at the player", GameRunner.intOf(arrow, "velX") < 0);
        waitForHealthBelow(52, 5000);
        assertTrue("the arrow costs the player health", health() < 52);
        boolean back = false;
        Object met = arrow; // FIRE once at each arrow, as it comes within reach
        for (GameRunner.Deadline limit = new GameRunner.Deadline(20000); limit.inTime() && !back; Thread.sleep(2)) {
            GameRunner.set(GameRunner.player(), "health", 52);
            arrow = GameRunner.get(hopper, "grabTarget");
            back = GameRunner.intOf(arrow, "velX") > 0;
            if (arrow != met && GameRunner.intOf(arrow, "posX") - GameRunner.intOf(GameRunner.player(), "posX") < 70) {
                met = arrow;
                GameRunner.press(GameRunner.FIRE);
            }
        }
        assertTrue("FIRE sends an arrow back", back);
        GameRunner.set(GameRunner.player(), "health", 52);
        placePlayer(40);
    }
}
