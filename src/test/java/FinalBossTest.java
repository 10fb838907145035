import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The final boss (the second kind 118 of level index 6, id 100) past column 59, in one game. */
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
        for (GameRunner.Deadline limit = new GameRunner.Deadline(millis); limit.inTime(); Thread.sleep(10)) {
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

    /**
     * Stands the player 20 px left of the boss, facing it, and presses FIRE until its health is below the given; then
     * puts him 150 px left of it.
     */
    private static void strikeUntilBelow(int health, long millis) throws Exception {
        for (GameRunner.Deadline limit = new GameRunner.Deadline(millis); limit.inTime() && GameRunner.intOf(boss, "health") >= health;) {
            GameRunner.set(GameRunner.player(), "health", 52);
            GameRunner.placePlayer(GameRunner.intOf(boss, "posX") - 20);
            GameRunner.set(GameRunner.player(), "facingLeft", Boolean.FALSE);
            key(true);
            for (int i = 0; i < 300 && GameRunner.intOf(boss, "health") >= health; i++) {
                Thread.sleep(1);
            }
            key(false);
        }
        // Out of its reach, so the blow hits no more.
        GameRunner.placePlayer(GameRunner.intOf(boss, "posX") - 150);
    }

    /** Asleep (state2 0) until the player enters the zone at x 1100: script 104 sets its action 22; it measures its arena. */
    @Test
    public void m01ItWakesWhenThePlayerWalksIn() throws Exception {
        assertEquals("asleep", 0, stage());
        GameRunner.placePlayer(1120);
        GameRunner.call("initCamera");
        assertTrue("it wakes into its minion round (50)", waitForStage(5000, 50, 51));
        int[] edges = (int[]) GameRunner.getStatic("Actor", "barEdges");
        assertEquals("the arena starts at the block at column 59", 1080, edges[0]);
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
        for (GameRunner.Deadline limit = new GameRunner.Deadline(20000); limit.inTime()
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

    /** Its two helpers stand up at marks 101, 102 and go for the player; each hit of a blow to the boss costs it 40. */
    @Test
    public void m05HelpersStandUpAndABlowHurtsIt() throws Exception {
        assertTrue(waitForStage(5000, 40));
        Object[] children = (Object[]) GameRunner.get(boss, "children");
        assertTrue("both helpers are up", GameRunner.intOf(children[1], "state2") != 0 && GameRunner.intOf(children[2], "state2") != 0);
        strikeUntilBelow(340, 20000);
        int lost = 340 - GameRunner.intOf(boss, "health");
        assertTrue("each hit costs it 40: " + lost, lost > 0 && lost % 40 == 0);
    }

    /**
     * Its next strike (80, action 2) catches a player who swings at it (97) from within 75 px, outside its blade: it
     * holds the player (110; the player 281) until FIRE, mashed once a frame, fills the gauge and breaks free (111).
     */
    @Test
    public void m05bItCatchesASwingAndFireBreaksFree() throws Exception {
        Object player = GameRunner.player();
        for (GameRunner.Deadline limit = new GameRunner.Deadline(40000); limit.inTime()
                && !GameRunner.betweenFrames(() -> stage() == 110); Thread.sleep(1)) {
            if (health() < 30) {
                GameRunner.set(player, "health", 52);
            }
            if (stage() == 80 && GameRunner.intOf(boss, "state") == 2 && GameRunner.intOf(player, "state") != 97) {
                int x = GameRunner.intOf(boss, "posX"), side = GameRunner.intOf(player, "posX") < x ? -1 : 1;
                GameRunner.placePlayer(x + 70 * side);
                GameRunner.set(player, "facingLeft", Boolean.valueOf(side > 0));
                key(true);
                Thread.sleep(20);
                key(false);
            }
        }
        assertEquals("it catches the swing", 110, stage());
        assertEquals("and holds the player", 281, GameRunner.intOf(player, "state"));
        for (int i = 0; i < 60 && stage() == 110; i++) {
            GameRunner.tap(GameRunner.FIRE, 1);
        }
        assertEquals("FIRE mashed breaks free (111)", 111, stage());
        assertTrue("the player is let go", GameRunner.intOf(player, "state") != 281);
    }

    /**
     * After its next throw it calls its helpers back (40): one walks up to the player and strikes (30), costing health.
     * The player's blow stuns each (40), and 7 frames on it is down (0); with both down the boss leaves their round.
     */
    @Test
    public void m05cItsHelpersStrikeAndAreStunned() throws Exception {
        assertTrue("its helpers' round again", waitForStage(60000, 40));
        Object[] children = (Object[]) GameRunner.get(boss, "children");
        int bossX = GameRunner.intOf(boss, "posX");
        boolean firstFar = Math.abs(GameRunner.intOf(children[1], "posX") - bossX) > Math.abs(GameRunner.intOf(children[2], "posX") - bossX);
        Object helper = children[firstFar ? 1 : 2];
        GameRunner.set(GameRunner.player(), "health", 52);
        GameRunner.placePlayer(GameRunner.intOf(helper, "posX") + 60 * sideOf(helper));
        boolean struck = false;
        for (GameRunner.Deadline limit = new GameRunner.Deadline(10000); limit.inTime() && health() == 52; Thread.sleep(5)) {
            struck |= GameRunner.intOf(helper, "state2") == 30;
        }
        assertTrue("it walks up and strikes (30)", struck);
        assertTrue("its blow costs health", health() < 52);
        for (Object h : new Object[] {helper, children[firstFar ? 2 : 1]}) {
            int side = sideOf(h);
            boolean stunned = false;
            for (GameRunner.Deadline limit = new GameRunner.Deadline(15000); limit.inTime() && !stunned;) {
                // The swing starts out of its reach (41 px), then the blade is brought to it before its next strike.
                GameRunner.set(GameRunner.player(), "health", 52);
                GameRunner.placePlayer(GameRunner.intOf(h, "posX") + 80 * side);
                GameRunner.set(GameRunner.player(), "facingLeft", Boolean.valueOf(side > 0));
                GameRunner.waitFrames(7);
                key(true);
                GameRunner.waitForPlayer(500, 97);
                key(false);
                GameRunner.placePlayer(GameRunner.intOf(h, "posX") + 12 * side);
                stunned = GameRunner.waitFor(h, "state2", 200, 40);
            }
            assertTrue("the player's blow stuns it (40)", stunned);
            for (GameRunner.Deadline limit = new GameRunner.Deadline(3000); limit.inTime() && GameRunner.intOf(h, "state2") == 40;) {
                Thread.sleep(10);
            }
            assertEquals("then it is down", 0, GameRunner.intOf(h, "state2"));
        }
        assertTrue("both down, it leaves their round", waitForStage(3000, 69, 70, 80));
    }

    /**
     * In an arena where fewer than 18 minions fit (this one holds 18: the test empties slots 10-20, as an arena of 7
     * leaves them), its next minion round (50) goes on to the drop (51), whose timeout lets the minions it has fall (60).
     */
    @Test
    public void m05dANarrowArenasMinionRoundGoesOn() throws Exception {
        final Object[] children = (Object[]) GameRunner.get(boss, "children"), taken = new Object[21];
        assertTrue("before its next minion round", GameRunner.betweenFrames(() -> {
            if (stage() == 50 || stage() == 51) {
                return false;
            }
            System.arraycopy(children, 10, taken, 10, 11);
            java.util.Arrays.fill(children, 10, 21, null);
            return true;
        }));
        final java.lang.reflect.Method update = boss.getClass().getDeclaredMethod("updateFinalBoss");
        update.setAccessible(true);
        final Throwable[] thrown = new Throwable[1];
        final int[] after = new int[1];
        boolean dropped = false;
        try {
            for (GameRunner.Deadline limit = new GameRunner.Deadline(20000); limit.inTime() && !dropped; Thread.sleep(5)) {
                if (health() < 30) {
                    GameRunner.set(GameRunner.player(), "health", 52);
                }
                dropped = GameRunner.betweenFrames(() -> {
                    if (stage() != 51) {
                        return false;
                    }
                    // its timeout at once: the tick count past Settings.waitLimit (3), and its update
                    GameRunner.setStatic("Actor", "pathStartB", 4);
                    try {
                        update.invoke(boss);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        thrown[0] = e.getCause();
                    }
                    after[0] = stage();
                    return true;
                });
            }
        } finally {
            GameRunner.betweenFrames(() -> {
                System.arraycopy(taken, 10, children, 10, 11);
                return true;
            });
        }
        assertTrue("the round (50) goes on to the drop (51)", dropped);
        assertEquals("the drop's timeout throws nothing", null, thrown[0]);
        assertEquals("the minions fall (60)", 60, after[0]);
    }

    /** -1 if the helper is left of the boss, else 1: the player stands on that side of it, away from the boss. */
    private static int sideOf(Object helper) throws Exception {
        return GameRunner.intOf(helper, "posX") < GameRunner.intOf(boss, "posX") ? -1 : 1;
    }

    private static void key(boolean down) {
        if (down) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameRunner.FIRE);
        } else {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameRunner.FIRE);
        }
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
