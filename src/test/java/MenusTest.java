import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** J23-J27, J29, J30 and the key sequences of one game, from the main menu with key codes. In order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    @BeforeClass
    public static void startAtTheMenu() throws Exception {
        GameRunner.start();
        assertTrue(GameRunner.waitForState(21, 30000));
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertTrue(GameRunner.waitForState(16, 30000));
        GameRunner.press(GameRunner.FIRE);
        assertTrue(GameRunner.waitForState(2, 5000));
        Thread.sleep(300);
    }

    /** The menu entry under the cursor. */
    private static int item() throws Exception {
        return ((int[][]) GameRunner.get("menuItems"))[GameRunner.getInt("cellRow")][GameRunner.getInt("cellCol")];
    }

    /** Moves the cursor down to the entry with text id, and selects it. */
    private static void choose(int id) throws Exception {
        for (int i = 0; i < 15 && item() != id; i++) {
            GameRunner.press(GameRunner.DOWN);
        }
        assertEquals(id, item());
        GameRunner.press(GameRunner.FIRE);
        Thread.sleep(200);
    }

    private static Object mapRenderer(String name) throws Exception {
        Field f = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("MapRenderer").getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void a1OptionsTurnMusicAndEffectsOffAndOn() throws Exception {
        choose(4);
        assertEquals("Options opens its row", 5, GameRunner.getInt("cellRow"));
        choose(149);
        assertFalse("music off", GameRunner.getBoolean("hasLamp"));
        assertEquals("no track", -1, GameRunner.getInt("currentTrack"));
        assertEquals("channel 0 stopped", null, ((Object[]) mapRenderer("players"))[0]);
        GameRunner.press(GameRunner.FIRE);
        Thread.sleep(200);
        assertTrue("music on", GameRunner.getBoolean("hasLamp"));
        assertEquals("the menu track starts again", 0, GameRunner.getInt("currentTrack"));
        choose(24);
        assertFalse("effects off", GameRunner.getBoolean("hasShield"));
        GameRunner.press(GameRunner.FIRE);
        Thread.sleep(200);
        assertTrue("effects on", GameRunner.getBoolean("hasShield"));
        GameRunner.press(GameRunner.RIGHT_SOFT);
        Thread.sleep(200);
        assertEquals(0, GameRunner.getInt("cellRow"));
        assertEquals(4, item());
    }

    @Test
    public void a2HelpPagesTurnWithLeftAndRightAndWrapRound() throws Exception {
        choose(6);
        assertEquals(7, GameRunner.getInt("cellRow"));
        int[] pages = {10, 5};
        for (int topic = 0; topic < 2; topic++) {
            choose(47 + topic);
            assertEquals("a topic opens the help pages", 5, GameRunner.getInt("state"));
            assertEquals(topic, GameRunner.getInt("menuMode"));
            assertEquals(0, GameRunner.getInt("cellCol"));
            GameRunner.press(GameRunner.RIGHT);
            assertEquals(1, GameRunner.getInt("cellCol"));
            GameRunner.press(GameRunner.LEFT);
            GameRunner.press(GameRunner.LEFT);
            assertEquals("left from the first page wraps to the last", pages[topic] - 1, GameRunner.getInt("cellCol"));
            GameRunner.press(GameRunner.RIGHT);
            assertEquals("right from the last page wraps to the first", 0, GameRunner.getInt("cellCol"));
            GameRunner.press(GameRunner.RIGHT_SOFT);
            Thread.sleep(200);
            assertEquals(2, GameRunner.getInt("state"));
            assertEquals(7, GameRunner.getInt("cellRow"));
        }
        GameRunner.press(GameRunner.RIGHT_SOFT);
        Thread.sleep(200);
        assertEquals(0, GameRunner.getInt("cellRow"));
    }

    /** How far the credits scroll in about one second. */
    private static int scrolledInASecond(boolean holdDown) throws Exception {
        if (holdDown) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameRunner.DOWN);
        }
        int start = GameRunner.getInt("scrollPos");
        long t = System.currentTimeMillis();
        Thread.sleep(1000);
        int moved = start - GameRunner.getInt("scrollPos");
        int frames = Math.max(1, (int) ((System.currentTimeMillis() - t) / 66));
        if (holdDown) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameRunner.DOWN);
        }
        return moved * 10 / frames;
    }

    @Test
    public void a3AboutScrollsTheCreditsFasterWithDownAndBackReturns() throws Exception {
        choose(7);
        assertEquals("About shows the credits", 6, GameRunner.getInt("state"));
        String credits = (String) GameRunner.call("getText", 1, 1024);
        assertTrue("the credits carry the version", credits.indexOf("X.X.X") >= 0);
        int slow = scrolledInASecond(false);
        int fast = scrolledInASecond(true);
        assertTrue("the credits scroll up", slow > 0);
        assertTrue("down scrolls faster", fast > 3 * slow);
        GameRunner.press(GameRunner.RIGHT_SOFT);
        Thread.sleep(200);
        assertEquals(2, GameRunner.getInt("state"));
        assertEquals(0, GameRunner.getInt("cellRow"));
        assertEquals(7, item());
    }
}
