import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The soldiers of level index 4 ("Level 5"): 85 (id 20 at 210, patrolling 170..250: stats[2] + stats[10] to that plus
 * stats[11]) and 86 (id 21 at 330, its range 290..370). A soldier's blow on the player is EnemiesTest's.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoldiersTest {
    private static Object s85;
    private static Object s86;

    @BeforeClass
    public static void startLevelFour() throws Exception {
        assertTrue(GameRunner.startMainMenu());
        assertTrue("Level select loads the level (Level 5, index 4)", GameRunner.levelSelect(6, 4));
        assertTrue("FIRE after the intro starts play", GameRunner.playAfterIntro());
        s85 = GameRunner.actorOfKind(85);
        s86 = GameRunner.actorOfKind(86);
    }

    private static void placePlayer(int x, boolean facingLeft) throws Exception {
        GameRunner.placePlayer(x);
        GameRunner.set(GameRunner.player(), "facingLeft", Boolean.valueOf(facingLeft));
        GameRunner.call("initCamera");
    }

    private static int state(Object a) throws Exception {
        return GameRunner.intOf(a, "state");
    }

    private static boolean faces(Object a) throws Exception {
        return ((Boolean) GameRunner.get(a, "facingLeft")).booleanValue();
    }

    private static void fullHealth() throws Exception {
        GameRunner.set(GameRunner.player(), "health", 52);
    }

    /**
     * It stands (0), looks about (2), stands, turns (facingLeft set is its sprite mirrored: facing right) and walks
     * (3) to the far edge of its span, 170 << 8, which it compares with posX << 8 since the mend. The player, at 40
     * behind it while it faces right, is put behind it again (right, at 280) as it turns, so it does not notice.
     */
    @Test
    public void m01The85PatrolsToTheEdgeOfItsSpan() throws Exception {
        assertEquals(0, state(s85));
        assertTrue("it faces right, its back to the player", faces(s85));
        assertTrue("stands, looks about, turns and walks (3)", GameRunner.waitFor(s85, "state", 5000, 3));
        placePlayer(280, true);
        assertTrue("it walks left, away from the player", !faces(s85));
        GameRunner.Deadline limit = new GameRunner.Deadline(5000);
        while (limit.inTime() && state(s85) == 3) {
            Thread.sleep(5);
        }
        assertEquals("it stops (0) at the left edge 210 - 40", 170, GameRunner.intOf(s85, "posX"));
        assertEquals(0, state(s85));
    }

    /** Turning at the edge (0, 2, 0: turns) it faces the player within 180 before it and notices him (4 ...). */
    @Test
    public void m02The85NoticesThePlayerBeforeIt() throws Exception {
        assertTrue("notices (4), then readies (5, 38)", GameRunner.waitFor(s85, "state", 5000, 4, 5, 38));
        assertTrue("facing the player", faces(s85));
    }

    /** Blows of the player (FIRE) 24 px before it facing it (dx 24) or behind it (-24) until its health drops. */
    private static int strike(Object soldier, int dx, int tries) throws Exception {
        int before = GameRunner.intOf(soldier, "health");
        for (int i = 0; i < tries && GameRunner.intOf(soldier, "health") == before; i++) {
            GameRunner.waitFor(soldier, "state", 1500, 5, 11, 0, 69, 151); // not while it strikes
            fullHealth();
            int x = GameRunner.intOf(soldier, "posX");
            placePlayer(x + dx, dx > 0);
            GameRunner.press(GameRunner.FIRE);
        }
        return before - GameRunner.intOf(soldier, "health");
    }

    /** With no combo yet (counters[1] 0: defendChances[0] is 0 %) the blow tells: 50 off, and it is hurt (11). */
    @Test
    public void m03The85IsHurtByABlow() throws Exception {
        GameRunner.set(s85, "longData", new long[1]);
        assertEquals(50, strike(s85, 24, 20));
        assertTrue("hurt (11; 10 on the blow that takes it under 70 %)", GameRunner.waitFor(s85, "state", 500, 10, 11));
        fullHealth();
    }

    /**
     * Each blow within 1500 ms of the last raises the combo (counters[1]); its chance to block the next rises with it
     * (0, 25, 50, 75 %, then always): at combo 4 it blocks (37, setting the player to 59), its health kept.
     */
    @Test
    public void m04The85BlocksOnceTheComboRuns() throws Exception {
        ((int[]) GameRunner.get(s85, "counters"))[1] = 4;
        ((long[]) GameRunner.get(s85, "longData"))[0] = System.currentTimeMillis() + 60000;
        int health = GameRunner.intOf(s85, "health");
        boolean blocked = false;
        for (int i = 0; i < 10 && !blocked; i++) {
            fullHealth();
            placePlayer(GameRunner.intOf(s85, "posX") + 24, true);
            org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameRunner.FIRE);
            blocked = GameRunner.waitFor(s85, "state", 300, 37, 39);
            org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameRunner.FIRE);
        }
        assertTrue("it blocks (37)", blocked);
        assertEquals("its health is kept", health, GameRunner.intOf(s85, "health"));
        ((long[]) GameRunner.get(s85, "longData"))[0] = 0;
        GameRunner.waitFrames(23);
        fullHealth();
    }

    /**
     * The blow that takes its last health kills it (16 or 21, then 17 and removed); emitSparks counts it
     * (GameCanvas.stats[0]) and drops its loot: stats[17..22] are (count, percent) of three pickups (106), none in
     * the level's record, so here two of the first at 100 %.
     */
    @Test
    public void m05The85DiesIsCountedAndDropsItsLoot() throws Exception {
        short[] stats = (short[]) GameRunner.get(s85, "stats");
        stats[17] = 2;
        stats[18] = 100;
        int kills = ((int[]) GameRunner.get("stats"))[0];
        int loot = GameRunner.count(106);
        GameRunner.set(s85, "health", Integer.valueOf(50));
        ((int[]) GameRunner.get(s85, "counters"))[1] = 0;
        assertEquals(50, strike(s85, 24, 20));
        assertEquals("counted", kills + 1, ((int[]) GameRunner.get("stats"))[0]);
        assertEquals("its loot drops", loot + 2, GameRunner.count(106));
        for (int i = 0; i < 300 && GameRunner.actorOfKind(85) != null; i++) {
            Thread.sleep(10);
        }
        assertTrue("and it is removed", GameRunner.actorOfKind(85) == null);
        fullHealth();
    }

    /**
     * 86 stands (0) until struck: hurt (11) it picks its moves (69) by stats[23] and stats[24], which its record leaves
     * 0 (no move: it only waits, 151). Given the chase and the near blow (0x08 | 0x02) and stats[24] -1 (either side;
     * a chase that loses the player goes home, 68, where 0 would wait, 151) it chases the player within its range
     * (74); the player out of its range, it goes home to the middle of its range, 330, and patrols from there (66, 67).
     */
    @Test
    public void m06The86IsHurtChasesAndGoesHome() throws Exception {
        short[] stats = (short[]) GameRunner.get(s86, "stats");
        stats[23] = 0x0A;
        stats[24] = -1;
        assertEquals(0, state(s86));
        GameRunner.set(s86, "health", Integer.valueOf(5000)); // from behind, a blow tells 50 a tick its box overlaps
        int lost = strike(s86, -24, 10);
        assertTrue("a blow from behind (no block) tells: " + lost, lost > 0 && lost % 50 == 0);
        placePlayer(365, false); // out of the way of its hurt (11), within its range, the rest of his combo turned away
        boolean chases = GameRunner.waitFor(s86, "state", 3000, 74, 73);
        assertTrue("hurt (11), then it chases (74) or strikes (73): " + state(s86), chases);
        fullHealth();
        placePlayer(470, false);
        assertTrue("the player out of its range, it goes home (68)", GameRunner.waitFor(s86, "state", 3000, 68));
        assertTrue("and, home, patrols (66, 67)", GameRunner.waitFor(s86, "state", 5000, 66, 67));
        assertTrue("from the middle of its range: " + GameRunner.intOf(s86, "posX"),
                Math.abs(GameRunner.intOf(s86, "posX") - 330) <= 5);
        fullHealth();
    }

    /**
     * 86 facing left in its struggle (84: its record never enters it, stats[24] 0 gives 95, so it is set here) holds its
     * meter (counters[2], -1 a tick with no key) at its losing edge, -19: the player would win at +19.
     */
    @Test
    public void m07The86sStruggleFacingLeftHoldsItsMeterAtTheLosingEdge() throws Exception {
        placePlayer(GameRunner.intOf(s86, "posX") - 30, false); // turned away: no defend roll
        final int[] meter = (int[]) GameRunner.get(s86, "counters"), seen = new int[1];
        GameRunner.betweenFrames(() -> {
            GameRunner.set(s86, "facingLeft", Boolean.TRUE);
            GameRunner.set(s86, "state", 84);
            meter[2] = -18;
            return true;
        });
        GameRunner.waitFrames(3);
        GameRunner.betweenFrames(() -> {
            seen[0] = meter[2];
            return true;
        });
        assertEquals("its meter stays at the losing edge", -19, seen[0]);
        fullHealth();
    }
}
