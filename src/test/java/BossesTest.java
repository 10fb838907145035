import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The boss of level index 6 ("Level 7" in Level select), past column 29, in one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossesTest {
    @BeforeClass
    public static void startLevelSix() throws Exception {
        assertTrue(GameRunner.startMainMenu());
        assertTrue("Level select loads the level (Level 7, index 6)", GameRunner.levelSelect(8, 6));
        assertEquals(6, GameRunner.getInt("currentMode"));
        assertTrue("FIRE after the intro starts play", GameRunner.playAfterIntro());
    }

    private static int health() throws Exception {
        return GameRunner.intOf(GameRunner.player(), "health");
    }

    /**
     * Plays one round until the boss loses health or is removed (at most millis): the player's health is topped up, and
     * FIRE is pressed while the companion's projectile is out (stages 40, 41), so it is sent back at the boss.
     */
    private static void returnTheProjectile(Object boss, long millis) throws Exception {
        int full = GameRunner.intOf(boss, "health");
        for (GameRunner.Deadline limit = new GameRunner.Deadline(millis); limit.inTime()
                && GameRunner.intOf(boss, "health") == full && GameRunner.actorOfKind(119) != null;) {
            if (health() < 30) {
                GameRunner.set(GameRunner.player(), "health", 52);
            }
            int stage = GameRunner.intOf(boss, "state2");
            if (stage == 40 || stage == 41) {
                GameRunner.press(GameRunner.FIRE);
            } else {
                Thread.sleep(20);
            }
        }
    }

    /** Boss 119 (id 90) sleeps in state 0 until the player walks into the zone past column 29 (script 102: action 1). */
    @Test
    public void m01TheBossWakesWhenThePlayerWalksIn() throws Exception {
        Object boss = GameRunner.actorOfKind(119);
        assertEquals("asleep (state 0)", 0, GameRunner.intOf(boss, "state"));
        GameRunner.placePlayer(548);
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameRunner.RIGHT);
        boolean awake = GameRunner.waitFor(boss, "state2", 5000, 60, 65);
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameRunner.RIGHT);
        assertTrue("it wakes, measures the arena and raises the floor (stages 60, 65)", awake);
        int[] edges = (int[]) GameRunner.getStatic("Actor", "barEdges");
        for (int i = 0; i < 100 && edges[0] != 540; i++) {
            Thread.sleep(10); // measured in the tick that enters stage 60, just after it
        }
        assertEquals("the arena runs from the top of column 29, which it probes", 540, edges[0]);
        assertTrue("its companion (the first 118) is in its hands (500 and up)",
                GameRunner.intOf(GameRunner.actorOfKind(118), "state2") >= 500);
    }

    /**
     * Its leap (stage 17) lands it (stage 18) 81 px left of the middle of its anchor pair stats[delay], stats[delay + 1]
     * (92, 93 at 700, 1000), or 121 px right of that of the other pair (94, 95 at 600, 900).
     */
    @Test
    public void m01bItLeapsBetweenItsAnchorPair() throws Exception {
        final Object boss = GameRunner.actorOfKind(119);
        final int[] landed = new int[2]; // its x, its delay
        for (GameRunner.Deadline limit = new GameRunner.Deadline(60000); limit.inTime() && !GameRunner.betweenFrames(() -> {
            landed[0] = GameRunner.intOf(boss, "posX");
            landed[1] = GameRunner.intOf(boss, "delay");
            return GameRunner.intOf(boss, "state2") == 18;
        }); Thread.sleep(2)) {
            if (health() < 30) {
                GameRunner.set(GameRunner.player(), "health", 52);
            }
        }
        assertEquals("it leaps (stage 18)", 18, GameRunner.intOf(boss, "state2"));
        short[] stats = (short[]) GameRunner.get(boss, "stats");
        int d = landed[1], middle = GameRunner.intOf(GameRunner.call("findActorById", stats[d]), "posX")
                + GameRunner.intOf(GameRunner.call("findActorById", stats[d + 1]), "posX") >> 1;
        assertEquals("at " + (d == 7 ? "-81" : "+121") + " from the middle of its pair", middle + (d == 7 ? -81 : 121), landed[0]);
        GameRunner.set(GameRunner.player(), "health", 52);
    }

    /** The raised floor, the crawlers and the bouncing boss hurt a player who stands in the arena. */
    @Test
    public void m02ItsAttacksCostThePlayerHealth() throws Exception {
        GameRunner.set(GameRunner.player(), "health", 52);
        for (int i = 0; i < 6000 && health() == 52; i++) {
            Thread.sleep(10);
        }
        assertTrue("the player's health drops", health() < 52);
        GameRunner.set(GameRunner.player(), "health", 52);
    }

    /** The companion throws; the projectile bounces off the boss at the player; FIRE sends it back: 50 off (stage 50). */
    @Test
    public void m03FireSendsTheProjectileBackAndItHurtsTheBoss() throws Exception {
        Object boss = GameRunner.actorOfKind(119);
        assertEquals(150, GameRunner.intOf(boss, "health"));
        returnTheProjectile(boss, 120000);
        assertEquals("the returned projectile costs it 50", 100, GameRunner.intOf(boss, "health"));
    }

    /** At its last 50 the next returned projectile kills it: removed from the level. */
    @Test
    public void m04TheLastReturnKillsIt() throws Exception {
        Object boss = GameRunner.actorOfKind(119);
        GameRunner.set(boss, "health", 50);
        returnTheProjectile(boss, 120000);
        GameRunner.waitFrames(16);
        assertTrue("it is removed", GameRunner.actorOfKind(119) == null);
        GameRunner.set(GameRunner.player(), "health", 52);
    }
}
