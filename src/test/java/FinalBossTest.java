import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The final boss (the second kind 118 of level index 6, id 100) past the wall at column 59, in one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FinalBossTest {
    private static Object boss;

    @BeforeClass
    public static void startLevelSix() throws Exception {
        assertTrue(GameRunner.startMainMenu());
        assertTrue("Level select loads the level (Level 7, index 6)", GameRunner.levelSelect(8, 6));
        assertTrue("FIRE after the intro starts play", GameRunner.playAfterIntro());
        for (Object a : (Object[]) GameRunner.get("actors")) {
            if (a != null && GameRunner.intOf(a, "kind2") == 118 && GameRunner.intOf(a, "animKey") == 100) {
                boss = a;
            }
        }
    }

    private static int health() throws Exception {
        return GameRunner.intOf(GameRunner.player(), "health");
    }

    private static int stage() throws Exception {
        return GameRunner.intOf(boss, "state2");
    }

    /** Waits (topping up the player's health) until the boss is in one of the stages; false after millis. */
    private static boolean waitForStage(long millis, int... stages) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            if (health() < 30) {
                GameRunner.set(GameRunner.player(), "health", 52);
            }
            for (int w : stages) {
                if (stage() == w) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Stands the player 20 px left of the boss, facing it, and presses FIRE until its health is below the given. */
    private static void strikeUntilBelow(int health, long millis) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end
                && GameRunner.intOf(boss, "health") >= health;) {
            GameRunner.set(GameRunner.player(), "health", 52);
            GameRunner.placePlayer(GameRunner.intOf(boss, "posX") - 20);
            GameRunner.set(GameRunner.player(), "facingLeft", Boolean.FALSE);
            GameRunner.press(GameRunner.FIRE);
        }
    }

    /** Asleep (state2 0) until the player enters the zone at x 1100: script 104 sets its action 22; it measures its arena. */
    @Test
    public void m01ItWakesWhenThePlayerWalksIn() throws Exception {
        assertEquals("asleep", 0, stage());
        GameRunner.placePlayer(1120);
        GameRunner.call("initCamera");
        assertTrue("it wakes into its minion round (50)", waitForStage(5000, 50, 51));
        int[] edges = (int[]) GameRunner.getStatic("Actor", "barEdges");
        assertEquals("the arena starts at the wall at column 59", 1080, edges[0]);
        assertEquals("and ends at the right wall", 1602, edges[2]);
        assertEquals(340, GameRunner.intOf(boss, "health"));
    }

    /** 18 minions fall on the player (60); the boss runs up and strikes (80): the player's health drops. */
    @Test
    public void m02ItsMinionsAndBlowsHurtThePlayer() throws Exception {
        GameRunner.set(GameRunner.player(), "health", 52);
        assertTrue("the minions fall", waitForStage(10000, 60));
        Object[] children = (Object[]) GameRunner.get(boss, "children");
        assertTrue("18 minions, slots 3-20", children[3] != null && children[20] != null);
        for (int i = 0; i < 1000 && health() == 52; i++) {
            Thread.sleep(10);
        }
        assertTrue("a minion lands on the player", health() < 52);
        GameRunner.set(GameRunner.player(), "health", 52);
        assertTrue("it runs up and strikes (80)", waitForStage(15000, 80));
        for (int i = 0; i < 1000 && health() == 52; i++) {
            Thread.sleep(10);
        }
        assertTrue("its blow costs health", health() < 52);
    }

    /** After the blow it dashes (90, action 16) across the arena, then throws (10). */
    @Test
    public void m03ItDashes() throws Exception {
        assertTrue(waitForStage(10000, 90));
        int from = GameRunner.intOf(boss, "posX");
        assertTrue("the throw follows", waitForStage(10000, 10));
        assertTrue("the dash carries it over 200 px", Math.abs(GameRunner.intOf(boss, "posX") - from) > 200);
    }

    /** Its projectile grabs the player (267); alternating RIGHT and LEFT taps break free (269) before it arrives. */
    @Test
    public void m04MashingAlternateKeysBreaksTheGrab() throws Exception {
        Object player = GameRunner.player();
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && GameRunner.intOf(player, "state") != 267; Thread.sleep(5)) {
            GameRunner.set(player, "health", 52);
        }
        assertEquals("the projectile holds the player", 267, GameRunner.intOf(player, "state"));
        assertTrue("it walks up (21, 22)", waitForStage(2000, 22));
        for (int i = 0; i < 100 && (GameRunner.intOf(player, "state") == 267 || GameRunner.intOf(player, "state") == 268); i++) {
            int key = GameRunner.intOf(player, "state") == 267 ? GameRunner.RIGHT : GameRunner.LEFT;
            int frame = GameRunner.getInt("animFrame");
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
            for (int j = 0; j < 500 && GameRunner.getInt("animFrame") == frame; j++) {
                Thread.sleep(1);
            }
            Thread.sleep(5);
        }
        int state = GameRunner.intOf(player, "state");
        assertTrue("free: " + state, state == 269 || state == 0);
        assertTrue("it turns to its helpers' round (30, 40)", waitForStage(5000, 30, 40));
    }

    /** Its two helpers stand up at marks 101, 102 and go for the player; a blow to the boss costs it 40. */
    @Test
    public void m05HelpersStandUpAndABlowHurtsIt() throws Exception {
        assertTrue(waitForStage(5000, 40));
        Object[] children = (Object[]) GameRunner.get(boss, "children");
        assertTrue("both helpers are up", GameRunner.intOf(children[1], "state2") != 0 && GameRunner.intOf(children[2], "state2") != 0);
        strikeUntilBelow(340, 20000);
        assertEquals("a blow costs it 40", 300, GameRunner.intOf(boss, "health"));
    }

    /** At its last 40 a blow kills it: it starts script 103 (its value 11), the finale (state 22). */
    @Test
    public void m06ItsDeathStartsItsScript() throws Exception {
        assertTrue(waitForStage(20000, 69, 70, 80, 60, 22, 23, 40));
        GameRunner.set(boss, "health", 40);
        strikeUntilBelow(1, 30000);
        assertTrue("dead", GameRunner.intOf(boss, "health") <= 0);
        assertTrue("its script runs the finale", GameRunner.waitForState(22, 10000));
    }
}
