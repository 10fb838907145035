import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Enemies of level index 4 ("Level 5" in Level select) in one game, the player put before each in turn. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemiesTest {
    @BeforeClass
    public static void startLevelFour() throws Exception {
        GameRunner.start();
        assertTrue(GameRunner.waitForState(21, 30000));
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertTrue(GameRunner.waitForState(16, 30000));
        GameRunner.press(GameRunner.FIRE);
        assertTrue(GameRunner.waitForState(2, 5000));
        Thread.sleep(300);
        // Levels reached in tier 0, as a save with progress holds them (save byte 6).
        ((byte[]) GameRunner.get("saveData"))[6] = 6;
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE); // Level select
        GameRunner.press(GameRunner.FIRE); // tier 0
        for (int i = 0; i < 4; i++) {
            GameRunner.press(GameRunner.DOWN);
        }
        GameRunner.press(GameRunner.FIRE); // Level 5, index 4
        assertTrue("Level select loads the level", GameRunner.waitForState(9, 5000));
        assertEquals(4, GameRunner.getInt("currentMode"));
        assertTrue("FIRE after the intro starts play", GameRunner.playAfterIntro());
    }

    private static void setInt(Object actor, String field, int value) throws Exception {
        java.lang.reflect.Field f = actor.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.setInt(actor, value);
    }

    /** Puts the player at x (its position and its fixed-point copy, which the moves integrate). */
    private static void placePlayer(int x) throws Exception {
        setInt(GameRunner.player(), "posX", x);
        setInt(GameRunner.player(), "fixedX", x << 8);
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
}
