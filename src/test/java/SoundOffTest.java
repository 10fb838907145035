import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J02: the right soft key at the sound prompt turns music and effects off, and loading goes on. */
public class SoundOffTest {
    @Test
    public void rightSoftKeyTurnsSoundOff() throws Exception {
        GameRunner.start();
        assertTrue(GameRunner.waitForState(21, 30000));
        GameRunner.press(GameRunner.RIGHT_SOFT);
        assertFalse(GameRunner.getBoolean("musicOn"));
        assertFalse(GameRunner.getBoolean("sfxOn"));
        assertTrue(GameRunner.waitForState(16, 30000));
    }
}
