/*
 * Drives one running game through its menus by sending key codes through GameRunner and reading
 * the game's fields and methods by name. The tests run in name order and share that one session,
 * each starting where the last left the cursor. a6 ends the MIDlet and a7 restarts it, so the
 * coins, costume and portal flag set before the exit are what a7 reads back. a8 then erases the
 * save, and a9 plays from that erased state.
 */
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
        toTheMenu();
    }

    /** From the launch through the sound prompt (sound on) and the title to the main menu. */
    private static void toTheMenu() throws Exception {
        // States 21, 16 and 2 are awaited in turn, each after its key. The 30 s limits on the
        // first two leave room for the launch. The five frames at the end let the menu settle
        // before a test reads the cursor.
        assertTrue(GameRunner.waitForState(21, 30000));
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertTrue(GameRunner.waitForState(16, 30000));
        GameRunner.press(GameRunner.FIRE);
        assertTrue(GameRunner.waitForState(2, 5000));
        GameRunner.waitFrames(5);
    }

    /** Moves the cursor down to the entry with text id, and selects it. */
    private static void choose(int id) throws Exception {
        // DOWN is pressed at most 15 times, stopping as soon as item() reports the id. An id not
        // reachable in the current row fails the assert below instead of looping forever.
        for (int i = 0; i < 15 && GameRunner.item() != id; i++) {
            GameRunner.press(GameRunner.DOWN);
        }
        assertEquals(id, GameRunner.item());
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFrames(4);
    }

    private static void back() throws Exception {
        GameRunner.press(GameRunner.RIGHT_SOFT);
        GameRunner.waitFrames(4);
    }

    private static Object staticOf(String className, String name) throws Exception {
        // The class is loaded through the MIDlet's own class loader, because a class of the same
        // name loaded by the test's loader would hold its own separate statics.
        Field f = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void a0EveryMenuLabelIsAPackTextAndNumbersAreGroupedByLanguage() throws Exception {
        // Every row and column of menuItems must give a non-empty label through getTableText(r,
        // c). An entry whose label is missing is named by its id in the failure message.
        int[][] items = (int[][]) GameRunner.get("menuItems");
        for (int r = 0; r < items.length; r++) {
            for (int c = 0; c < items[r].length; c++) {
                String label = (String) GameRunner.call("getTableText", r, c);
                assertTrue("label of entry " + items[r][c], label != null && label.length() > 0);
            }
        }
        assertEquals("the language code is pack text 90", GameRunner.call("getText", 0, 90), GameRunner.get("languageCode"));
        assertEquals("EN groups thousands with a comma", "99,700", GameRunner.call("getLocalizedText", 99700));
    }

    @Test
    public void a1OptionsTurnMusicAndEffectsOffAndOn() throws Exception {
        // Entry 4 opens the Options row (5). Entry 149 toggles music off, which also clears the
        // track (-1) and the player of sound channel 0.
        choose(4);
        assertEquals("Options opens its row", 5, GameRunner.getInt("cellRow"));
        choose(149);
        assertFalse("music off", GameRunner.getBoolean("musicOn"));
        assertEquals("no track", -1, GameRunner.getInt("currentTrack"));
        assertEquals("channel 0 stopped", null, ((Object[]) staticOf("MapRenderer", "players"))[0]);
        // The cursor still rests on entry 149, so a bare FIRE toggles music back on, and the menu
        // track 0 restarts.
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFrames(4);
        assertTrue("music on", GameRunner.getBoolean("musicOn"));
        assertEquals("the menu track starts again", 0, GameRunner.getInt("currentTrack"));
        choose(24);
        assertFalse("effects off", GameRunner.getBoolean("sfxOn"));
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFrames(4);
        assertTrue("effects on", GameRunner.getBoolean("sfxOn"));
        // Backing out of Options returns the cursor to the entry that opened it.
        back();
        assertEquals(4, GameRunner.item());
    }

    @Test
    public void a2HelpPagesTurnWithLeftAndRightAndWrapRound() throws Exception {
        choose(6);
        assertEquals(7, GameRunner.getInt("cellRow"));
        // Entries 47 and 48 open topics 0 and 1, which have 10 and 5 pages. menuMode takes the
        // topic index and cellCol the page.
        int[] pages = {10, 5};
        for (int topic = 0; topic < 2; topic++) {
            choose(47 + topic);
            assertEquals("a topic opens the help pages", 5, GameRunner.getInt("state"));
            assertEquals(topic, GameRunner.getInt("menuMode"));
            GameRunner.press(GameRunner.RIGHT);
            assertEquals(1, GameRunner.getInt("cellCol"));
            GameRunner.press(GameRunner.LEFT);
            // From page 1, one LEFT reaches page 0 and the next wraps to the last page, for
            // example page 9 for topic 0. RIGHT from there then wraps back to page 0.
            GameRunner.press(GameRunner.LEFT);
            assertEquals("left from the first page wraps to the last", pages[topic] - 1, GameRunner.getInt("cellCol"));
            GameRunner.press(GameRunner.RIGHT);
            assertEquals("right from the last page wraps to the first", 0, GameRunner.getInt("cellCol"));
            back();
            assertEquals(2, GameRunner.getInt("state"));
            assertEquals(7, GameRunner.getInt("cellRow"));
        }
        back();
        assertEquals(6, GameRunner.item());
    }

    /** How far the credits scroll up in 20 frames (a wrap back to the bottom is not counted). */
    private static int scrolledIn20Frames() throws Exception {
        // Only drops in scrollPos are summed. A rise is taken as the wrap to the bottom and adds
        // nothing: a move from 100 to 97 adds 3, while a move from 2 to 300 adds 0. The 20 s
        // deadline ends the loop if animFrame stops advancing.
        int moved = 0;
        long deadline = System.currentTimeMillis() + 20000;
        for (int f = GameRunner.getInt("animFrame"), end = f + 20, pos = GameRunner.getInt("scrollPos"); f < end
                && System.currentTimeMillis() < deadline; f = GameRunner.getInt("animFrame")) {
            Thread.sleep(10);
            int now = GameRunner.getInt("scrollPos");
            moved += now < pos ? pos - now : 0;
            pos = now;
        }
        return moved;
    }

    @Test
    public void a3AboutScrollsTheCreditsFasterWithDownAndBackReturns() throws Exception {
        choose(7);
        assertEquals("About shows the credits", 6, GameRunner.getInt("state"));
        String credits = (String) GameRunner.call("getText", 1, 1024);
        assertTrue("the credits carry the version", credits.indexOf("X.X.X") >= 0);
        int slow = scrolledIn20Frames();
        // DOWN goes straight to the display access rather than through press, so it stays held
        // across the whole 20-frame count until the keyReleased below.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameRunner.DOWN);
        int fast = scrolledIn20Frames();
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameRunner.DOWN);
        assertTrue("the credits scroll up", slow > 0);
        assertTrue("down scrolls faster: " + slow + " " + fast, fast > 3 * slow);
        back();
        assertEquals(2, GameRunner.getInt("state"));
        assertEquals(7, GameRunner.item());
    }

    private static byte[] save() throws Exception {
        return (byte[]) GameRunner.get("saveData");
    }

    @Test
    public void a4PortalRunsTheModuleAndReturnsToTheMenuWithAssetsReloaded() throws Exception {
        // Entry 28 hands the screen to the portal module (state 7), frees sprite 1 and sets save
        // byte 0. FIRE ends the module, and state 40 reloads the assets before state 2 returns.
        choose(28);
        assertEquals("the portal module takes the screen", 7, GameRunner.getInt("state"));
        assertEquals("sprites freed", null, ((Object[]) GameRunner.get("sprites"))[1]);
        assertEquals("portal seen", 1, save()[0]);
        GameRunner.press(GameRunner.FIRE);
        assertTrue("the module ends and the assets reload", GameRunner.waitForState(40, 3000));
        assertTrue("back to the menu", GameRunner.waitForState(2, 60000));
        Object[] sprites = (Object[]) GameRunner.get("sprites");
        assertTrue("sprites reloaded", sprites[1] != null && sprites[0] != null && sprites[24] != null);
        GameRunner.waitFrames(5);
    }

    /** Types keys one by one, as the letter keys of the keypad (r=1 y=3 v=7 n=9 m=0 h=6 f=4 u=*). */
    private static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            GameRunner.press(keys.charAt(i));
        }
        GameRunner.waitFrames(4);
    }

    @Test
    public void a5KeySequencesInTheMenus() throws Exception {
        // After rmmh, tier access is always open. ryvn gives 100000 coins in the costumes screen.
        // Two LEFT_SOFT presses buy a costume costing 300 (100000 to 99700), and two more wear it,
        // leaving currentLevel at 0.
        assertFalse(GameRunner.getBoolean("alwaysOpen"));
        type("rmmh");
        assertTrue("1006 in the main menu opens every tier", GameRunner.getBoolean("alwaysOpen"));
        choose(35);
        assertEquals("extra modes open", 8, GameRunner.getInt("cellRow"));
        back();
        choose(94);
        choose(96);
        assertTrue("the costumes screen", GameRunner.waitForState(31, 20000));
        GameRunner.waitFrames(8);
        assertEquals(0, GameRunner.getInt("coins"));
        type("ryvn");
        assertEquals("1379 in the collection screens gives coins", 100000, GameRunner.getInt("coins"));
        GameRunner.press(GameRunner.LEFT_SOFT);
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertEquals("a costume bought", 99700, GameRunner.getInt("coins"));
        GameRunner.press(GameRunner.LEFT_SOFT);
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertEquals("and worn", 0, GameRunner.getInt("currentLevel"));
    }

    @Test
    public void a6ExitConfirmedEndsTheApplication() throws Exception {
        Object game = MIDletBridge.getCurrentMIDlet();
        // At most five backs bring the game to the main menu's first row, since a5 leaves it
        // deeper in the collection screens.
        for (int i = 0; i < 5 && (GameRunner.getInt("state") != 2 || GameRunner.getInt("cellRow") != 0); i++) {
            back();
        }
        choose(8);
        assertTrue("a confirm box", GameRunner.getBoolean("dirty5"));
        // LEFT_SOFT confirms the box and puts the game in state 11. The loop then allows up to 100
        // × 50 ms, that is 5 s, for the current MIDlet to change.
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertEquals(11, GameRunner.getInt("state"));
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == game; i++) {
            Thread.sleep(50);
        }
        assertTrue("the MIDlet is destroyed", MIDletBridge.getCurrentMIDlet() != game);
    }

    @Test
    public void a7TheNextStartReadsTheSaveBack() throws Exception {
        // The fresh start must read back the values a5 left. loaded being false here is what keeps
        // the erase entry active for a8.
        GameRunner.restart();
        toTheMenu();
        assertEquals("coins", 99700, GameRunner.getInt("coins"));
        assertEquals("the costume worn", 0, GameRunner.getInt("currentLevel"));
        assertEquals("the costume owned", 1, ((int[][]) GameRunner.get("itemInfo"))[0][1]);
        assertEquals("portal seen", 1, save()[0]);
        assertFalse("there is a save to erase", GameRunner.getBoolean("loaded"));
    }

    @Test
    public void a8EraseConfirmedZeroesTheSaveButItsFirstTwoBytes() throws Exception {
        // Entry 81 in Options asks to erase. Once confirmed, byte 0 keeps a4's portal flag and
        // bytes 2 onward are zeroed. Coins drop to 0, and the costume returns to 4.
        choose(4);
        choose(81);
        assertTrue("a confirm box", GameRunner.getBoolean("dirty5"));
        GameRunner.press(GameRunner.LEFT_SOFT);
        GameRunner.waitFrames(4);
        byte[] data = save();
        assertEquals("the first byte kept", 1, data[0]);
        for (int i = 2; i < data.length; i++) {
            assertEquals("byte " + i, 0, data[i]);
        }
        assertEquals(0, GameRunner.getInt("coins"));
        assertEquals("the default costume", 4, GameRunner.getInt("currentLevel"));
        assertTrue("the entry greys out", GameRunner.getBoolean("loaded"));
        // The cursor lands on 24. DOWN skips the greyed erase entry and goes straight to 149.
        assertEquals(24, GameRunner.item());
        GameRunner.press(GameRunner.DOWN);
        assertEquals("and is skipped", 149, GameRunner.item());
    }

    @Test
    public void a9KeySequencesInThePauseMenu() throws Exception {
        // One back leaves Options for the main menu, where entry 151 loads level 0 (state 9). The
        // loop waits up to 60 rounds of 8 frames for play (state 8). It presses FIRE only after
        // the 17th round, once the intro is up.
        back();
        choose(151);
        assertTrue("Play loads level 0", GameRunner.waitForState(9, 5000));
        for (int i = 0; i < 60 && GameRunner.getInt("state") != 8; i++) {
            GameRunner.waitFrames(8);
            if (i > 16) {
                GameRunner.press(GameRunner.FIRE);
            }
        }
        GameRunner.waitFrames(8);
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertTrue("the pause menu", GameRunner.waitForState(14, 3000));
        // Each sequence is typed in the pause menu (state 14): vfmn sets Actor.debug, hvyu sets
        // godMode and rmmh sets alwaysOpen. rnyv is checked against paused as it stands.
        type("vfmn");
        assertEquals("7409: no harm", Boolean.TRUE, staticOf("Actor", "debug"));
        type("hvyu");
        assertTrue("673*: god mode", GameRunner.getBoolean("godMode"));
        type("rmmh");
        assertTrue("1006: every tier open", GameRunner.getBoolean("alwaysOpen"));
        assertFalse(GameRunner.getBoolean("paused"));
        type("rnyv");
        assertTrue("1937: the power meter shows", GameRunner.getBoolean("paused"));
        // Entry 4 in the pause menu opens its own Options row (6), where entry 149 again turns the
        // music off.
        choose(4);
        assertEquals("the pause menu's options", 6, GameRunner.getInt("cellRow"));
        choose(149);
        assertFalse("music off in the pause menu", GameRunner.getBoolean("musicOn"));
        assertEquals(-1, GameRunner.getInt("currentTrack"));
    }
}
