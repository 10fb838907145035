/*
 * Plays one fight of level 0 through GameRunner helpers and checks each step of it in order.
 * Soldiers are held in place. fireAtTheWeakenedHeavy hands back the heavy once it has taken the
 * blow and FIRE has been pressed. The test then waits for the player's weapon state after the
 * finisher, and finally for idle after a FIRE swing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The heavy (kind 100) of level 0 brought to 30 %: FIRE takes its offer, the finisher beats it, FIRE ends the stance. */
public class HeavyTest {
    @Test
    public void atThirtyPercentFireFinishesTheHeavy() throws Exception {
        assertTrue("level 0 is in play", GameRunner.startLevelZero());
        GameRunner.keepSoldiersInPlace();
        Object heavy = GameRunner.fireAtTheWeakenedHeavy(), player = GameRunner.player();
        // 300 is 30 % of 1000, so a single blow of 100 takes off 700 here.
        assertEquals("a blow of 100 brings it to 30 % of 1000", 300, GameRunner.intOf(heavy, "health"));
        assertEquals("FIRE while it staggers (4) starts the finisher (blockTable: the player in 124)", 124,
                GameRunner.intOf(player, "state"));
        assertTrue("the finisher ends: the player takes up its weapon (118)", GameRunner.waitForPlayer(3000, 118));
        assertTrue("the heavy is beaten and removed", GameRunner.actorOfKind(100) == null);
        GameRunner.press(GameRunner.FIRE);
        // waitForPlayer waits up to 3 s for the player's state to reach 0, passing through 119 and
        // 122 on the way.
        assertTrue("FIRE swings it (119) and the player lets it go (122, then 0)", GameRunner.waitForPlayer(3000, 0));
    }
}
