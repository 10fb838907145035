import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * NO HARM (Actor.debug, 7 4 0 9 in the pause menu) and the floor hazards of level index 3: it spares the player the
 * fire's burns (command 42 goes through takeDamage, which it skips), not a hazard tile (2, 24-27), which sets the
 * player's action 186 at once.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HazardsTest {
    @BeforeClass
    public static void startLevelThree() throws Exception {
        assertTrue(GameRunner.startMainMenu());
        assertTrue("Level select loads the level (Level 4, index 3)", GameRunner.levelSelect(6, 3));
        assertTrue("FIRE after the intro starts play", GameRunner.playAfterIntro());
        Thread.sleep(500);
        GameRunner.setStatic("Actor", "debug", Boolean.TRUE);
    }

    private static int player(String field) throws Exception { return GameRunner.intOf(GameRunner.player(), field); }

    private static void standAt(int x) throws Exception {
        GameRunner.placePlayer(x);
        GameRunner.set(GameRunner.player(), "facingLeft", Boolean.FALSE);
        GameRunner.call("initCamera");
        assertTrue("standing", GameRunner.waitForPlayer(3000, 0, 101));
    }

    @Test
    public void m01NoHarmKeepsTheFireFromBurning() throws Exception {
        standAt(3120);
        Thread.sleep(2500);
        assertEquals("unburnt", 52, player("health"));
    }

    @Test
    public void m02NoHarmDoesNotSaveFromAHazardTile() throws Exception {
        standAt(3160);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameRunner.RIGHT);
        boolean died = GameRunner.waitForPlayer(3000, 186);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameRunner.RIGHT);
        assertTrue("walking onto tile 2 is death (186)", died);
        assertEquals("all health gone", 0, player("health"));
        assertTrue("the try ends", GameRunner.waitForState(12, 5000));
    }
}
