/*
 * Plays one story game through the emulated MIDlet as a chain of tests that each start where the
 * last one left off, so the name order and the game state they share both matter. The game is
 * driven with GameRunner key presses, and the tests check it by reading fields by name: state
 * numbers, menu cells and the saveData bytes. Two helpers move the player by writing its position
 * fields through reflection before a walk. This lets a test reach a switch or a boss without
 * having to make the jumps on the way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** One story game, in order: J05 New game and the prologue, J08/J09 level 0, J15 its end, J06 Continue, J07 Level select, J16 the finale. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    /**
     * Runs once for the whole class; if the menu is not reached, JUnit runs none of the tests.
     */
    @BeforeClass
    public static void toTheMenu() throws Exception {
        assertTrue(GameRunner.startMainMenu());
    }

    /** Waits out the intro's load bar, then presses FIRE until play (state 8) starts. */
    private static void pressThroughIntro() throws Exception {
        // Callers use this both for a level just loaded and for one a previous test left loading.
        assertTrue("FIRE after the intro starts play", GameRunner.playAfterIntro());
        // Eight more frames pass so the caller starts from a level that is already running.
        GameRunner.waitFrames(8);
    }

    /**
     * getDeclaredField finds only fields declared on the target's own class, so an inherited field
     * throws NoSuchFieldException; setInt fails unless the field is an int or a wider primitive.
     */
    private static void setInt(Object target, String name, int value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        // Needed because the game's fields need not be public.
        f.setAccessible(true);
        f.setInt(target, value);
    }

    /**
     * The walk from the spawn point crosses a ledge and a gap (the jumps are another issue's), so the player is
     * placed on the floor 15 px short of the floor switch (id 50; x 440 in level 0) through its position fields, the
     * view on it; then
     * RIGHT is held as a player does: it steps on the switch that opens the exit zone 28 px on, and walks into that
     * zone. Returns the state the level left play for.
     */
    private static int walkIntoTheExit() throws Exception {
        Object player = GameRunner.get("player");
        // The x is taken from the switch actor, so it follows the level data: a switch at 440 puts
        // the player at 425.
        int x = GameRunner.intOf(GameRunner.call("findActorById", 50), "posX") - 15;
        setInt(player, "posX", x);
        // The fixed-point copy holds the same x shifted left 8 (425 becomes 108800), so both
        // fields agree.
        setInt(player, "fixedX", x << 8);
        // This runs after the move so that the view is set from the new x.
        GameRunner.call("initCamera");
        // The key is held, not tapped, so the player keeps walking until the level leaves play.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameRunner.RIGHT);
        // This polls at most 500 times at 20 ms, about 10 s, and stops as soon as the state is no
        // longer 8.
        for (int i = 0; i < 500 && GameRunner.getInt("state") == 8; i++) {
            Thread.sleep(20);
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameRunner.RIGHT);
        // After a timeout this is still 8, which the callers' assertions reject.
        return GameRunner.getInt("state");
    }

    private static Object player() throws Exception {
        return GameRunner.player();
    }

    /**
     * Each entry is a signed byte, so a stored value above 127 would read back negative.
     */
    private static int save(int offset) throws Exception {
        return ((byte[]) GameRunner.get("saveData"))[offset];
    }

    @Test
    public void s01NewGameOnTierZeroRunsThePrologueThenLevelZero() throws Exception {
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFrames(5);
        // DOWN then FIRE on the main menu reaches the tier list, whose row value is 4.
        assertEquals("the tiers", 4, GameRunner.getInt("cellRow"));
        GameRunner.press(GameRunner.FIRE);
        assertTrue("tier 0 without progress loads the prologue", GameRunner.waitForState(9, 5000));
        assertEquals(7, GameRunner.getInt("currentMode"));
        assertEquals(0, GameRunner.getInt("currentRound"));
        pressThroughIntro();
        // The returned state is not checked here, because the prologue's exit goes straight to
        // loading (9) rather than to the results (15).
        walkIntoTheExit();
        assertTrue("the prologue's end skips the results for level 0's intro", GameRunner.waitForState(9, 5000));
        assertEquals(0, GameRunner.getInt("currentMode"));
        pressThroughIntro();
    }

    @Test
    public void s02InPlayTheCameraFollowsThePlayer() throws Exception {
        // This test continues the level 0 that s01 put into play, so the player should still have
        // full health.
        assertEquals("full health", 52, ((Number) GameRunner.get(GameRunner.get("player"), "health")).intValue());
        int cameraX = GameRunner.getInt("cameraX2");
        Object player = GameRunner.get("player");
        // Moving the player 400 px alone leaves the camera where it was, as the comment below
        // says; only the walk makes it follow.
        setInt(player, "posX", 400);
        setInt(player, "fixedX", 400 << 8);
        // The camera keeps its x while the player stands (Actor.computeCameraPosition): it follows a walk.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameRunner.RIGHT);
        // After 23 frames of walking, the camera must have moved more than 100 px past its
        // starting x.
        GameRunner.waitFrames(23);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameRunner.RIGHT);
        assertTrue("the camera moves right after the player", GameRunner.getInt("cameraX2") > cameraX + 100);
    }

    @Test
    public void s03TheExitOfLevelZeroShowsTheResultsSavesAndLeftSoftKeyGoesOn() throws Exception {
        assertEquals("the exit zone ends the level", 15, walkIntoTheExit());
        // The save is read only after 16 more frames on the results screen.
        GameRunner.waitFrames(16);
        // Each level has its own done flag: level 0's is at 92, and level 6's, checked in s07, is
        // at 98.
        assertEquals("level 0 done", 1, save(92));
        assertEquals("tier 0 played last", 0, save(3));
        assertEquals("next level of tier 0", 1, save(9));
        assertEquals("furthest level of tier 0", 1, save(6));
        GameRunner.press(GameRunner.RIGHT_SOFT);
        // The first right soft key opens the quit box and the second closes it, so the left soft
        // key below acts on the results screen.
        assertTrue("right soft key asks to quit", GameRunner.getBoolean("dirty5"));
        GameRunner.press(GameRunner.RIGHT_SOFT);
        assertTrue("and again closes the box", !GameRunner.getBoolean("dirty5"));
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertTrue("left soft key loads the next level", GameRunner.waitForState(9, 5000));
        assertEquals(1, GameRunner.getInt("currentMode"));
    }

    @Test
    public void s04ContinueStartsTheNextLevelOfTheLastTier() throws Exception {
        // The level 1 that s03 left loading must first be played in before the test can quit to
        // the menu.
        pressThroughIntro();
        GameRunner.quitToMainMenu();
        assertEquals("with progress the menu shows Continue", 3, GameRunner.getInt("cellRow"));
        GameRunner.select(2);
        assertTrue("Continue loads a level", GameRunner.waitForState(9, 5000));
        assertEquals("level 1, the next of tier 0", 1, GameRunner.getInt("currentMode"));
        assertEquals(0, GameRunner.getInt("currentRound"));
    }

    @Test
    public void s05LevelSelectListsTheLevelsReachedAndStartsTheChosenOne() throws Exception {
        pressThroughIntro();
        GameRunner.quitToMainMenu();
        GameRunner.select(3);
        assertEquals("the tiers", 4, GameRunner.getInt("cellRow"));
        GameRunner.select(30);
        assertEquals("the level list", 2, GameRunner.getInt("cellRow"));
        // The list holds only levels reached, so DOWN twice goes 0, 1 and back to 0.
        assertEquals("levels 0 and 1 reached", 2, GameRunner.getInt("itemCount"));
        GameRunner.press(GameRunner.DOWN);
        assertEquals(1, GameRunner.getInt("cellCol"));
        GameRunner.press(GameRunner.DOWN);
        assertEquals("the list wraps after the last level reached", 0, GameRunner.getInt("cellCol"));
        GameRunner.press(GameRunner.FIRE);
        assertTrue("the chosen level loads", GameRunner.waitForState(9, 5000));
        // Level 0 is chosen, not level 1, so that s06 quits from a level that can be paused.
        assertEquals(0, GameRunner.getInt("currentMode"));
        assertEquals("story mode", 0, GameRunner.getInt("mode"));
        pressThroughIntro();
    }

    @Test
    public void s06NewGameKeepsALockedTierShutAndAsksBeforeErasingATiersProgress() throws Exception {
        GameRunner.quitToMainMenu();
        GameRunner.select(1);
        GameRunner.press(GameRunner.DOWN);
        assertEquals(31, GameRunner.item());
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFrames(5);
        assertEquals("tier 1 stays locked until tier 0 is done", 4, GameRunner.getInt("cellRow"));
        // State 2 with the tier row still shown means tier 1 was refused without loading anything.
        assertEquals(2, GameRunner.getInt("state"));
        GameRunner.press(GameRunner.UP);
        GameRunner.select(30);
        assertTrue("tier 0 has progress: the confirm box", GameRunner.getBoolean("dirty5"));
        GameRunner.press(GameRunner.RIGHT_SOFT);
        assertTrue("right soft key cancels", !GameRunner.getBoolean("dirty5"));
        // Cancelling leaves the progress as it was: the furthest level is still 1.
        assertEquals(1, save(6));
        // FIRE asks for the box again, and this time the left soft key confirms it.
        GameRunner.press(GameRunner.FIRE);
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertTrue("left soft key erases the tier and runs the prologue", GameRunner.waitForState(9, 5000));
        assertEquals(7, GameRunner.getInt("currentMode"));
        assertEquals("furthest level erased", 0, save(6));
        assertEquals("next level erased", 0, save(9));
        pressThroughIntro();
    }

    @Test
    public void s07TheLastLevelsClosingScriptSavesShowsTheEndAndTheCredits() throws Exception {
        // The prologue cannot be paused: it is left through its exit, and level 0 through the pause menu.
        walkIntoTheExit();
        assertTrue(GameRunner.waitForState(9, 5000));
        pressThroughIntro();
        GameRunner.quitToMainMenu();
        // The menu's code 1 0 0 6 (keys r m m h) opens every level, so the last one is picked in Level select.
        for (int key : new int[] {114, 109, 109, 104}) {
            GameRunner.press(key);
        }
        // The four keys must be pressed on the main menu; alwaysOpen is the flag they set.
        assertTrue("every level open", GameRunner.getBoolean("alwaysOpen"));
        GameRunner.select(3);
        GameRunner.select(30);
        assertEquals("all seven levels listed", 7, GameRunner.getInt("itemCount"));
        // Six DOWN presses from the first entry pick index 6, the seventh and last level.
        for (int i = 0; i < 6; i++) {
            GameRunner.press(GameRunner.DOWN);
        }
        GameRunner.press(GameRunner.FIRE);
        assertTrue(GameRunner.waitForState(9, 5000));
        assertEquals("the last level", 6, GameRunner.getInt("currentMode"));
        pressThroughIntro();
        assertTrue("it ends with its bosses: no floor switch, no exit zone", GameRunner.call("findActorById", 50) == null);
        // The final boss (id 100) woken in its arena, at its last 40: a blow kills it, and its script 103 runs the finale.
        Object boss = GameRunner.call("findActorById", 100);
        GameRunner.placePlayer(1120);
        GameRunner.call("initCamera");
        GameRunner.waitFrames(16);
        // Each pass, at most 300 of them, gives the player full health, caps the boss at 40,
        // stands the player 20 px to its left facing it (a boss at 1300 puts the player at 1280)
        // and strikes; the loop ends when play (8) ends.
        for (int i = 0; i < 300 && GameRunner.getInt("state") == 8; i++) {
            GameRunner.set(player(), "health", 52);
            // The min keeps any damage already done and only lowers health above 40.
            GameRunner.set(boss, "health", Math.min(40, GameRunner.intOf(boss, "health")));
            GameRunner.placePlayer(GameRunner.intOf(boss, "posX") - 20);
            GameRunner.set(player(), "facingLeft", Boolean.FALSE);
            GameRunner.press(GameRunner.FIRE);
        }
        assertEquals("its defeat runs the closing script: the finale", 22, GameRunner.getInt("state"));
        assertEquals("level 6 done", 1, save(98));
        assertEquals("tier 0 done, tier 1 open", 1, save(4));
        // The furthest level is 7, one past the last index, 6.
        assertEquals("furthest level of tier 0", 7, save(6));
        // After 91 frames the state is still 22: the end screen and the credits share it.
        GameRunner.waitFrames(91);
        assertEquals("the end, then the credits", 22, GameRunner.getInt("state"));
        // scrollPos is read twice, 16 frames apart, and a change shows that the credits are
        // moving.
        int scroll = GameRunner.getInt("scrollPos");
        GameRunner.waitFrames(16);
        assertTrue("the credits scroll", GameRunner.getInt("scrollPos") != scroll);
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertTrue("confirm leaves the credits for the portal notice", GameRunner.waitForState(25, 5000));
    }
}
