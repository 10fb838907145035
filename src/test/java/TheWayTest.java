import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The tiles and objects of level index 3 ("Level 4" in Level select) past column 150, in one game, in the order a
 * player walking right meets them: climb tiles 5 (columns 153-155) and 3 (159-161), rows 6-10; a beam (34) over a
 * gap at x 2970-3059; fire (6) at x 3114-3149; hazards in the floor (2 at x 3204, 24-25 at 3348, 26-27 at 3492);
 * the aim trigger (kind 1) at x 3660 with the catcher (95) at x 3780, y 175; the shaft (walls x 3960-3977 and
 * 4032-4049, rows 1-8) entered by the zones at x 3900, its enemy (134) on the right wall; the exit at x 4248.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TheWayTest {
    @BeforeClass
    public static void startLevelThree() throws Exception {
        assertTrue(GameRunner.startMainMenu());
        assertTrue("Level select loads the level (Level 4, index 3)", GameRunner.levelSelect(6, 3));
        assertTrue("FIRE after the intro starts play", GameRunner.playAfterIntro());
        GameRunner.waitFrames(8);
    }

    private static int player(String field) throws Exception { return GameRunner.intOf(GameRunner.player(), field); }

    private static void hold(int keyCode) { MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode); }

    private static void release(int keyCode) { MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode); }

    /** Puts the player, full of health, standing on the floor at x looking right (or left), the view on it. */
    private static void standAt(int x, boolean left) throws Exception {
        Object p = GameRunner.player();
        GameRunner.placePlayer(x);
        GameRunner.set(p, "posY", 215);
        GameRunner.set(p, "fixedY", 215 << 8);
        GameRunner.set(p, "facingLeft", left);
        GameRunner.set(p, "health", 52);
        GameRunner.call("initCamera");
        assertTrue("standing", GameRunner.waitForPlayer(3000, 0, 101));
    }

    /** Holds RIGHT until the player is past x (at most millis); true if it got there. */
    private static boolean walkPast(int x, long millis) throws Exception {
        hold(GameRunner.RIGHT);
        GameRunner.Deadline limit = new GameRunner.Deadline(millis);
        while (player("posX") <= x && limit.inTime()) {
            Thread.sleep(5);
        }
        release(GameRunner.RIGHT);
        return player("posX") > x;
    }

    /** Dies (the death action 186) and continues the try (LSK on the retry screen): the level is built anew, its zones armed again. */
    private static void dieAndContinue() throws Exception {
        final Object p = GameRunner.player();
        final java.lang.reflect.Method setAction = p.getClass().getDeclaredMethod("setAction", int.class);
        setAction.setAccessible(true);
        GameRunner.betweenFrames(() -> {
            setAction.invoke(p, Integer.valueOf(186));
            return true;
        });
        continueTheTry();
    }

    /** The try ends (the retry screen, 12); LSK continues it (the level built anew) past its start dialogs. */
    private static void continueTheTry() throws Exception {
        assertTrue("the try ends", GameRunner.waitForState(12, 5000));
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertTrue("LSK continues", GameRunner.waitForState(8, 5000));
        GameRunner.waitFrames(8);
        for (int i = 0; i < 30 && GameRunner.getInt("state") == 19; i++) {
            GameRunner.press(GameRunner.LEFT_SOFT);
        }
    }

    /** From x 3860 RIGHT into the zones at x 3900: the player slides down the shaft's right wall (235). */
    private static void slideIntoTheShaft() throws Exception {
        standAt(3860, false);
        hold(GameRunner.RIGHT);
        boolean slides = GameRunner.waitForPlayer(3000, 235);
        release(GameRunner.RIGHT);
        assertTrue("in the shaft the player slides (235)", slides);
    }

    /** The zone at the walls' lower end lets the player fall out of the shaft (23, 24), and he lands. */
    private static void fallOutAndLand(long millis) throws Exception {
        assertTrue("it falls out at the bottom", GameRunner.waitForPlayer(millis, 23, 24));
        assertTrue("and lands", GameRunner.waitForPlayer(3000, 0, 26, 101));
    }

    /**
     * The door tiles tryToggleDoor reads: UP facing right with the head in tile 5 climbs (19, then 54 one column on);
     * in tile 3 only facing left does.
     */
    @Test
    public void m01UpClimbsTile5FacingRightAndTile3FacingLeft() throws Exception {
        standAt(2770, false);
        hold(GameRunner.UP);
        boolean climbed = GameRunner.waitForPlayer(3000, 19);
        boolean on = GameRunner.waitForPlayer(3000, 54);
        int x = player("posX");
        release(GameRunner.UP);
        assertTrue("UP in tile 5 facing right climbs", climbed && on);
        assertTrue("on to the right: " + x, x > 2770);
        assertTrue(GameRunner.waitForPlayer(5000, 0, 101));
        standAt(2890, true);
        hold(GameRunner.UP);
        climbed = GameRunner.waitForPlayer(3000, 19);
        on = GameRunner.waitForPlayer(3000, 54);
        x = player("posX");
        release(GameRunner.UP);
        assertTrue("UP in tile 3 facing left climbs", climbed && on);
        assertTrue("on to the left: " + x, x < 2890);
        assertTrue("back on the floor", GameRunner.waitForPlayer(5000, 0, 101));
        assertEquals(215, player("posY"));
    }

    /** Walking right onto the beam (34) balances on it (111) at 3 px a frame; past it the player walks on. */
    @Test
    public void m02TheBeamIsWalkedInBalance() throws Exception {
        standAt(2930, false);
        hold(GameRunner.RIGHT);
        boolean balanced = GameRunner.waitForPlayer(3000, 111);
        int y = player("posY");
        release(GameRunner.RIGHT);
        assertTrue("on the beam the player balances (111)", balanced);
        assertEquals("on its top", 215, y);
        assertTrue("past it", walkPast(3070, 5000));
        assertTrue(GameRunner.waitForPlayer(3000, 0, 1, 101));
        assertEquals(215, player("posY"));
    }

    /** Standing in the fire (6) costs 5 health every 30 frames; walking on leaves it. */
    @Test
    public void m03TheFireBurns() throws Exception {
        standAt(3120, false);
        GameRunner.waitFrames(38);
        int health = player("health");
        assertTrue("burnt: " + health, health < 52 && health % 5 == 2);
        assertTrue("walks on out of it", walkPast(3160, 3000));
    }

    /**
     * NO HARM (Actor.debug, 7 4 0 9 in the pause menu) spares the player the fire's burns (command 42 goes through
     * takeDamage, which it skips), not a hazard tile (2, 24-27), which sets the player's action 186 at once. LSK on
     * the retry screen then continues the try (any dialog its start zone opens skipped with LSK).
     */
    @Test
    public void m03bNoHarmSavesFromTheFireNotFromAHazardTile() throws Exception {
        GameRunner.setStatic("Actor", "debug", Boolean.TRUE);
        standAt(3120, false);
        GameRunner.waitFrames(38);
        assertEquals("unburnt", 52, player("health"));
        standAt(3160, false);
        hold(GameRunner.RIGHT);
        boolean died = GameRunner.waitForPlayer(3000, 186);
        release(GameRunner.RIGHT);
        GameRunner.setStatic("Actor", "debug", Boolean.FALSE);
        assertTrue("walking onto tile 2 is death (186)", died);
        assertEquals("all health gone", 0, player("health"));
        continueTheTry();
    }

    /** A running jump (UP while running) clears each hazard stretch: the player lands past it alive. */
    @Test
    public void m04RunningJumpsClearTheHazards() throws Exception {
        for (int[] stretch : new int[][] {{3150, 3204, 3222}, {3290, 3348, 3384}, {3430, 3492, 3528}}) {
            standAt(stretch[0], false);
            hold(GameRunner.RIGHT);
            while (player("posX") < stretch[1] - 30) {
                Thread.sleep(2);
            }
            hold(GameRunner.UP);
            boolean jumped = GameRunner.waitForPlayer(2000, 15, 16);
            release(GameRunner.UP);
            release(GameRunner.RIGHT);
            assertTrue("a running UP jumps", jumped);
            assertTrue("and lands", GameRunner.waitForPlayer(5000, 0, 1, 26, 101, 186));
            assertTrue("alive past the hazard at " + stretch[1] + ": " + player("posX"), player("state") != 186 && player("posX") > stretch[2]);
            assertEquals(215, player("posY"));
        }
    }

    /**
     * The aim trigger (kind 1, value 22 bit 0) runs script 108, whose command 49 gives 45 arrows, and then puts the
     * player in the aim stance (173, then 169). The aim locks on the catcher; each FIRE throws an arrow (162-166)
     * once the last one is gone (the wall beyond removes it); with none left the player leaves the stance (174, 0).
     */
    @Test
    public void m05TheAimStanceThrowsItsArrowsAndEnds() throws Exception {
        standAt(3620, false);
        hold(GameRunner.RIGHT);
        boolean aims = GameRunner.waitForPlayer(3000, 173, 169);
        release(GameRunner.RIGHT);
        assertTrue("walking in, the player takes the aim stance", aims);
        assertEquals("45 arrows", 45, ((Number) GameRunner.getStatic("Actor", "bonusCount")).intValue());
        int throwsSeen = 0;
        for (GameRunner.Deadline limit = new GameRunner.Deadline(150000); limit.inTime() && player("state") != 0; ) {
            GameRunner.hold(GameRunner.FIRE, 80);
            if (GameRunner.waitForPlayer(1500, 162, 163, 164, 165, 166)) {
                throwsSeen++;
            }
            GameRunner.waitForPlayer(3000, 167, 168, 169, 170, 171, 174, 0);
        }
        assertEquals("all thrown (" + throwsSeen + " throws seen)", 0, ((Number) GameRunner.getStatic("Actor", "bonusCount")).intValue());
        assertTrue("out of the stance", GameRunner.waitForPlayer(3000, 0, 101));
        assertTrue("and on", walkPast(3800, 3000));
    }

    /**
     * The zones at x 3900 arm the shaft's enemy (134: 8) and put the player at the top of the shaft sliding down its
     * right wall (235); LEFT jumps to the left wall (236-238, then 235 there); the zone at the walls' lower end lets
     * the player fall (23) to the floor, and it walks on under the right wall.
     */
    @Test
    public void m06TheShaftIsSlidAndJumpedDown() throws Exception {
        Object enemy = GameRunner.call("findActorById", 161);
        slideIntoTheShaft();
        assertEquals("the enemy is armed", 8, GameRunner.intOf(enemy, "state"));
        hold(GameRunner.LEFT);
        boolean jumped = GameRunner.waitForPlayer(2000, 237);
        release(GameRunner.LEFT);
        assertTrue("LEFT jumps off the wall", jumped);
        assertTrue("to the left wall", GameRunner.waitForPlayer(2000, 238));
        fallOutAndLand(3000);
        assertEquals(215, player("posY"));
        assertTrue("under the right wall and on", walkPast(4060, 3000));
    }

    /**
     * A player jumping to the shaft's right wall (237 facing left) and stopped with its right edge touching it (x 4031,
     * the wall from 4032) is caught on it (238) at once. The walls are too short for a jump back from the left one, so
     * the test turns and stops the player in its jump off the right wall.
     */
    @Test
    public void m06bATouchedRightWallIsCaughtAtOnce() throws Exception {
        dieAndContinue();
        slideIntoTheShaft();
        hold(GameRunner.LEFT);
        boolean jumps = GameRunner.waitForPlayer(2000, 237);
        release(GameRunner.LEFT);
        assertTrue("LEFT jumps off the wall (237)", jumps);
        final Object p = GameRunner.player();
        assertTrue("still in the jump", GameRunner.betweenFrames(() -> {
            if (player("state") != 237) {
                return false;
            }
            int[] bounds = (int[]) GameRunner.get(p, "bounds");
            int shift = 4031 - bounds[2];
            bounds[0] += shift;
            bounds[2] += shift;
            GameRunner.set(p, "posX", player("posX") + shift);
            GameRunner.set(p, "fixedX", player("posX") << 8);
            GameRunner.set(p, "velX", 0);
            GameRunner.set(p, "facingLeft", Boolean.TRUE);
            return true;
        }));
        // The next frame the wall's enemy (134) below bounces the caught player off (240).
        boolean caught = GameRunner.waitForPlayer(200, 238);
        fallOutAndLand(3000);
        assertTrue("caught on the wall it touches (238)", caught);
    }

    /**
     * Sliding down the shaft (235), the camera centres on the player's box; a box with no height (no frame of the packs
     * has one) it centres on the corners (coordsBase) instead.
     */
    @Test
    public void m06cTheShaftsCameraCentresABoxWithNoHeightOnItsCorners() throws Exception {
        dieAndContinue();
        slideIntoTheShaft();
        final Object p = GameRunner.player();
        final java.lang.reflect.Method camera = p.getClass().getDeclaredMethod("computeCameraPosition", boolean.class);
        camera.setAccessible(true);
        final Object[] seen = new Object[3];
        assertTrue("still sliding", GameRunner.betweenFrames(() -> {
            if (player("state") != 235) {
                return false;
            }
            int[] bounds = (int[]) GameRunner.get(p, "bounds"), corners = (int[]) GameRunner.get(p, "coordsBase");
            int bottom = bounds[3], anchor = ((Number) GameRunner.getStatic("Actor", "cameraYAnchor")).intValue();
            Object dead = GameRunner.get(p, "dead");
            // dead: the camera takes the box as it is (no updateBounds); the anchor unset: no 6 px step from the last
            GameRunner.set(p, "dead", Boolean.TRUE);
            bounds[3] = bounds[1];
            GameRunner.setStatic("Actor", "cameraYAnchor", -1);
            seen[0] = Integer.valueOf((corners[1] + corners[3] >> 1) - 120);
            try {
                camera.invoke(p, Boolean.FALSE);
            } catch (java.lang.reflect.InvocationTargetException e) {
                seen[2] = e.getCause();
            }
            seen[1] = Integer.valueOf(((int[]) GameRunner.get("cameraTarget"))[GameRunner.getInt("yIndex")]);
            GameRunner.set(p, "dead", dead);
            bounds[3] = bottom;
            GameRunner.setStatic("Actor", "cameraYAnchor", anchor);
            return true;
        }));
        fallOutAndLand(5000);
        assertEquals("no exception", null, seen[2]);
        assertEquals("the view's top half a screen (120) above the corners' middle", seen[0], seen[1]);
    }

    /** Past the shaft the way runs on over the floor switch into the exit zone at x 4248: the results. */
    @Test
    public void m07TheWayEndsAtTheExit() throws Exception {
        standAt(4100, false);
        hold(GameRunner.RIGHT);
        boolean results = GameRunner.waitForState(15, 10000);
        release(GameRunner.RIGHT);
        assertTrue("the exit's script shows the results", results);
    }
}
