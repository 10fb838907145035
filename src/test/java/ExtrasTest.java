/*
 * Drives one fresh game, in test-name order, through the Extras screens (collection, costumes,
 * jukebox, gallery) and then the Extra modes (Time Attack and Survival), reading and setting
 * GameCanvas statics through GameRunner's reflection. The tests share that single game, so each
 * one starts where the last one left it. e04 leaves coins that e05 spends, e05 leaves costume 1
 * worn for e08's palette check, and e07 loads the level that e08 plays. Menu moves read the game's
 * own menuItems table at cellRow and cellCol, and screens are told apart by the game's state
 * number.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J21 jukebox, J22 gallery, J19 collection, J20 costumes (main menu → Extras, row 9) on a fresh save, then J17 Time
 * Attack and J18 Survival locked and unlocked (main menu → Extra modes, row 8): one game, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExtrasTest {
    /**
     * Runs once for the class, so every test acts on the same game. If the main menu never shows,
     * every test fails.
     */
    @BeforeClass
    public static void toMainMenu() throws Exception {
        assertTrue(GameRunner.startMainMenu());
    }

    /**
     * Read again on each call, so it gives the table the static holds at that moment.
     */
    private static int[][] menuItems() throws Exception {
        return (int[][]) GameRunner.get("menuItems");
    }

    /** FIRE in a menu, and time for it to act. */
    private static void select() throws Exception {
        GameRunner.press(GameRunner.FIRE);
        // Gives the menu five frames to act on FIRE before the caller checks the result.
        GameRunner.waitFrames(5);
    }

    /** Moves the menu cursor of the row with the key until it rests on the entry; fails if it never does. */
    private static void moveTo(int row, int key, int entry) throws Exception {
        // Stops as soon as the entry under the row's cursor (cellCol) is the one wanted. It
        // presses at most 12 times, so an entry the cursor can't reach ends the loop and fails the
        // assertion below.
        for (int i = 0; i < 12 && menuItems()[row][GameRunner.getInt("cellCol")] != entry; i++) {
            GameRunner.press(key);
        }
        assertEquals(entry, menuItems()[row][GameRunner.getInt("cellCol")]);
    }

    /** DOWN through the row, checking the cursor never rests on the entry. */
    private static void assertSkipped(int row, int entry) throws Exception {
        // Presses once for each entry the row has and checks after every press, so the test fails
        // if the cursor lands on the entry at any step.
        for (int i = 0; i < menuItems()[row].length; i++) {
            GameRunner.press(GameRunner.DOWN);
            assertTrue(entry + " is skipped", menuItems()[row][GameRunner.getInt("cellCol")] != entry);
        }
    }

    /** From Extras (row 9), moves down to the entry and opens it; it loads (32) and shows (31). */
    private static void openExtra(int entry) throws Exception {
        moveTo(9, GameRunner.DOWN, entry);
        GameRunner.press(GameRunner.FIRE);
        // Loading can take long, hence the 15 s for state 31.
        assertTrue("entry " + entry + " loads and opens", GameRunner.waitForState(31, 15000));
        // Each Extras entry maps to its screen number by subtracting 95. So 95 (collection) gives
        // 0, 96 (costumes) gives 1, 97 (jukebox) gives 2 and 98 (gallery) gives 3.
        assertEquals("its screen", entry - 95, GameRunner.getInt("menuMode2"));
        GameRunner.waitFrames(8);
    }

    /** RSK leaves the screen for the Extras row. */
    private static void leaveExtra() throws Exception {
        // A tap holds the key for exactly one frame, so a screen that acts on every held frame
        // sees it only once.
        GameRunner.tap(GameRunner.RIGHT_SOFT);
        assertTrue(GameRunner.waitForState(2, 5000));
        // Back in the main menu (state 2), with the cursor on the Extras row.
        assertEquals(9, GameRunner.getInt("cellRow"));
    }

    @Test
    public void e01ExtrasOpensFromTheMainMenu() throws Exception {
        // Entry 94 of row 0 opens Extras. Selecting it puts the cursor on row 9, column 0.
        moveTo(0, GameRunner.DOWN, 94);
        select();
        assertEquals(9, GameRunner.getInt("cellRow"));
        assertEquals(0, GameRunner.getInt("cellCol"));
    }

    @Test
    public void e02JukeboxPlaysTheChosenTrackAndLeavingRestartsTheMenuMusic() throws Exception {
        openExtra(97);
        GameRunner.tap(GameRunner.DOWN);
        int cursor = GameRunner.getInt("menuCursor2");
        // The cursor must have left 0, so the chosen track can be told apart from the menu music
        // (track 0).
        assertTrue(cursor > 0);
        GameRunner.tap(GameRunner.FIRE);
        // The track that plays is the levelIds2 entry at the cursor.
        assertEquals(((int[]) GameRunner.get("levelIds2"))[cursor], GameRunner.getInt("currentTrack"));
        leaveExtra();
        assertEquals("menu music", 0, GameRunner.getInt("currentTrack"));
    }

    @Test
    public void e03GalleryOpensAPictureThatPansWithTheArrows() throws Exception {
        openExtra(98);
        GameRunner.tap(GameRunner.FIRE);
        assertTrue("the picture opens", GameRunner.getBoolean("infoMode"));
        // Polls for up to 100 × 50 ms = 5 s for the opening scroll to finish, then waits four
        // frames before recording the position.
        for (int i = 0; i < 100 && !GameRunner.getBoolean("scrollDone"); i++) {
            Thread.sleep(50);
        }
        GameRunner.waitFrames(4);
        int x = GameRunner.getInt("imageX");
        int y = GameRunner.getInt("imageY");
        GameRunner.press(GameRunner.LEFT);
        GameRunner.press(GameRunner.UP);
        // Either axis moving is enough, so the check holds when only one of them can move.
        assertTrue("LEFT/UP pan toward the left/top edge", GameRunner.getInt("imageX") > x || GameRunner.getInt("imageY") > y);
        x = GameRunner.getInt("imageX");
        y = GameRunner.getInt("imageY");
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.press(GameRunner.DOWN);
        assertTrue("RIGHT/DOWN pan back", GameRunner.getInt("imageX") < x || GameRunner.getInt("imageY") < y);
        GameRunner.tap(GameRunner.RIGHT_SOFT);
        assertFalse("RSK closes the picture", GameRunner.getBoolean("infoMode"));
        leaveExtra();
    }

    private static int coinsIn(byte[] save) {
        // Little-endian int from bytes 175–178. Each byte is masked with 0xFF so a negative byte
        // adds no sign bits. For example, bytes E8 03 00 00 give 1000.
        return save[175] & 0xFF | (save[176] & 0xFF) << 8 | (save[177] & 0xFF) << 16 | (save[178] & 0xFF) << 24;
    }

    @Test
    public void e04CollectionTellsCoinsAreShortThenSellsAnEntryAndSavesIt() throws Exception {
        openExtra(95);
        // The game's own array, so later reads of entry[1] see its change to owned. entry[2]
        // indexes both costValues and the owned bytes from save offset 179.
        int[] entry = ((int[][]) GameRunner.get("availableLevels"))[GameRunner.getInt("menuCursor2")];
        int price = ((int[]) GameRunner.get("costValues"))[entry[2]];
        assertEquals("locked", 0, entry[1]);
        assertEquals(0, GameRunner.getInt("coins"));
        GameRunner.tap(GameRunner.FIRE);
        assertTrue("the box opens: coins are short", GameRunner.getBoolean("dirty5"));
        // LSK in the coins-short box confirms nothing, so entry[1] stays 0.
        GameRunner.tap(GameRunner.LEFT_SOFT);
        assertEquals("nothing sold", 0, entry[1]);
        GameRunner.tap(GameRunner.RIGHT_SOFT);
        assertFalse(GameRunner.getBoolean("dirty5"));
        // Coins as the game keeps them in play (GameCanvas.coins, written to save offset 175), set here by reflection.
        GameRunner.set("coins", Integer.valueOf(1000));
        GameRunner.tap(GameRunner.FIRE);
        assertTrue("buy?", GameRunner.getBoolean("dirty5"));
        GameRunner.tap(GameRunner.LEFT_SOFT);
        assertEquals("owned", 1, entry[1]);
        // With 1000 coins, the buy costs exactly the price from costValues.
        assertEquals(1000 - price, GameRunner.getInt("coins"));
        // Read from the record store, so this checks that the purchase was written, not just held
        // in memory.
        byte[] save = GameRunner.saveRecord();
        assertEquals(1000 - price, coinsIn(save));
        assertEquals("owned byte at 179 + entry", 1, save[179 + entry[2]]);
        GameRunner.tap(GameRunner.FIRE);
        assertTrue("an owned entry opens its animations", GameRunner.getBoolean("infoMode"));
        GameRunner.tap(GameRunner.RIGHT_SOFT);
        assertFalse(GameRunner.getBoolean("infoMode"));
        leaveExtra();
    }

    @Test
    public void e05CostumeIsBoughtForThreeHundredWornTakenOffAndSaved() throws Exception {
        int coins = GameRunner.getInt("coins");
        // Depends on e04's leftover coins: 1000 minus the collection price must still cover the
        // 300 spent here.
        assertTrue("the collection left at least 300 coins", coins >= 300);
        openExtra(96);
        GameRunner.tap(GameRunner.RIGHT);
        assertEquals(1, GameRunner.getInt("menuCursor2"));
        GameRunner.tap(GameRunner.FIRE);
        assertTrue("buy?", GameRunner.getBoolean("dirty5"));
        GameRunner.tap(GameRunner.LEFT_SOFT);
        assertEquals(coins - 300, GameRunner.getInt("coins"));
        byte[] save = GameRunner.saveRecord();
        assertEquals(coins - 300, coinsIn(save));
        // The 8 collection bytes take 179–186, so costume bytes start at 187. Costume 1 is owned
        // at 188, and the worn value is checked at 187 + 4 + 1 = 192.
        int owned = 179 + 8;
        assertEquals("costume 1 owned, after the 8 collection bytes", 1, save[owned + 1]);
        // FIRE then LSK on an owned costume toggles wearing it. currentLevel holds the worn
        // costume, and 4 is the default.
        GameRunner.tap(GameRunner.FIRE);
        GameRunner.tap(GameRunner.LEFT_SOFT);
        assertEquals("worn", 1, GameRunner.getInt("currentLevel"));
        assertEquals("worn, saved after the 4 costume bytes", 1, GameRunner.saveRecord()[owned + 4 + 1]);
        GameRunner.tap(GameRunner.RIGHT_SOFT);
        GameRunner.tap(GameRunner.FIRE);
        GameRunner.tap(GameRunner.LEFT_SOFT);
        assertEquals("taken off: the default costume", 4, GameRunner.getInt("currentLevel"));
        assertEquals(4, GameRunner.saveRecord()[owned + 4 + 1]);
        // Worn again so that e08's player shows costume 1's palette.
        GameRunner.tap(GameRunner.FIRE);
        GameRunner.tap(GameRunner.LEFT_SOFT);
        assertEquals("worn again, for play (e08)", 1, GameRunner.getInt("currentLevel"));
        GameRunner.tap(GameRunner.RIGHT_SOFT);
        leaveExtra();
    }

    @Test
    public void e06JukeboxIsSkippedWhileMusicIsOff() throws Exception {
        // RSK leaves the Extras row for row 0 of the main menu.
        GameRunner.press(GameRunner.RIGHT_SOFT);
        moveTo(0, GameRunner.DOWN, 4);
        select();
        // Entry 4 opened Options (row 5), whose entry 149 is Music. FIRE on it turns music off.
        assertEquals("Options: Music", 149, menuItems()[5][GameRunner.getInt("cellCol")]);
        GameRunner.press(GameRunner.FIRE);
        assertFalse("music off", GameRunner.getBoolean("musicOn"));
        GameRunner.press(GameRunner.RIGHT_SOFT);
        moveTo(0, GameRunner.UP, 94);
        select();
        assertEquals(9, GameRunner.getInt("cellRow"));
        // With music off, the cursor never rests on the jukebox (97) anywhere in the Extras row.
        assertSkipped(9, 97);
    }

    @Test
    public void e07ExtraModesLockedOnAFreshSaveThenTimeAttackOpensTheFinishedLevelOnly() throws Exception {
        GameRunner.press(GameRunner.RIGHT_SOFT);
        assertEquals(0, GameRunner.getInt("cellRow"));
        // On a fresh save, Extra modes (35) can't be reached in row 0.
        assertSkipped(0, 35);
        // Level 0 finished in the story, as the results screen records it: save byte 92 + level.
        ((byte[]) GameRunner.get("saveData"))[92] = 1;
        moveTo(0, GameRunner.DOWN, 35);
        select();
        // Row 8 holds Time Attack (36) and Survival (37).
        assertEquals(8, GameRunner.getInt("cellRow"));
        moveTo(8, GameRunner.DOWN, 37);
        select();
        assertEquals("Survival stays locked until tier 0 is done", 8, GameRunner.getInt("cellRow"));
        moveTo(8, GameRunner.UP, 36);
        select();
        assertEquals("Time Attack's level list", 2, GameRunner.getInt("cellRow"));
        GameRunner.press(GameRunner.DOWN);
        assertEquals(1, GameRunner.getInt("cellCol"));
        select();
        // FIRE on level 1, which isn't finished, leaves the list in row 2 instead of loading.
        assertEquals("level 1 is not finished: locked", 2, GameRunner.getInt("cellRow"));
        GameRunner.press(GameRunner.UP);
        GameRunner.press(GameRunner.FIRE);
        assertTrue("level 0 loads", GameRunner.waitForState(9, 5000));
        assertEquals("Time Attack", 1, GameRunner.getInt("mode"));
        // mode 1 is Time Attack, and currentMode is the level index, here 0.
        assertEquals(0, GameRunner.getInt("currentMode"));
    }

    @Test
    public void e08TimeAttackCountsDownAndPassingTheLimitEndsTheRun() throws Exception {
        // Goes on from e07's level 0 load (state 9).
        assertTrue("FIRE after the intro starts play", GameRunner.playAfterIntro());
        GameRunner.waitFrames(5);
        Object heroMap = GameRunner.get(GameRunner.get(GameRunner.get("player"), "sprite"), "map");
        // directionTable row 1 holds costume 1's palette, which e05 left worn.
        assertEquals("the player wears costume 1's palette", ((int[][]) GameRunner.get("directionTable"))[1][0],
                ((Number) GameRunner.get(heroMap, "palette")).intValue());
        // The game's own array: writes to stats[2], its play time in milliseconds, change the
        // running game.
        int[] stats = (int[]) GameRunner.get("stats");
        int start = stats[2];
        // 38 frames at 66 ms each is about 2.5 s of play.
        GameRunner.waitFrames(38);
        assertTrue("play time runs", stats[2] > start);
        int limit = ((int[]) GameRunner.getStatic("Settings", "timeLimits"))[0];
        // Play time put 2 s short of the limit by reflection, so the test does not wait the whole 3 minutes.
        stats[2] = (limit - 2) * 1000;
        // Past the limit the game shows the retry screen (state 12). RSK from it quits to the main
        // menu (state 2).
        assertTrue("past the limit: the retry screen", GameRunner.waitForState(12, 15000));
        GameRunner.press(GameRunner.RIGHT_SOFT);
        assertTrue("RSK quits to the menu", GameRunner.waitForState(2, 10000));
    }

    @Test
    public void e09SurvivalOpensOnceTierZeroIsDoneAndShowsTheFirstWave() throws Exception {
        // Tier 0 done, as the finale records it: save byte 4.
        ((byte[]) GameRunner.get("saveData"))[4] = 1;
        // Starts from whatever row e08's quit left the cursor on, rather than assuming row 0.
        moveTo(GameRunner.getInt("cellRow"), GameRunner.DOWN, 35);
        select();
        moveTo(8, GameRunner.DOWN, 37);
        GameRunner.press(GameRunner.FIRE);
        assertTrue("the arena loads", GameRunner.waitForState(9, 5000));
        assertEquals("Survival", 2, GameRunner.getInt("mode"));
        // Survival always loads level index 8, the arena.
        assertEquals("the arena level", 8, GameRunner.getInt("currentMode"));
        assertTrue("FIRE after the intro starts play", GameRunner.playAfterIntro());
        assertEquals("Wave 1", 0, GameRunner.getInt("bonusCount"));
        // Waits, 2 frames at a time, for up to 200 frames until the caption has slid to x 320. It
        // then waits 23 frames more for play to resume.
        for (int i = 0; i < 100 && GameRunner.getInt("slideX") < 320; i++) {
            GameRunner.waitFrames(2);
        }
        GameRunner.waitFrames(23);
        assertFalse("after the caption play resumes", GameRunner.getBoolean("hideButtons"));
        String kinds = " ";
        // Only the first actorCount slots are live; null slots add nothing.
        for (Object actor : Arrays.copyOf((Object[]) GameRunner.get("actors"), GameRunner.getInt("actorCount"))) {
            // Each kind is followed by a space and the string begins with one, so " 4 " matches
            // kind 4 alone and not 84 or 40.
            kinds += actor == null ? "" : GameRunner.get(actor, "kind2") + " ";
        }
        assertTrue("the spawner", kinds.contains(" 4 "));
        assertFalse("no actor of level 0 left over (its switch, 84)", kinds.contains(" 84 "));
        assertFalse("the spawner took its templates (86, 100) out of play", kinds.contains(" 86 ") || kinds.contains(" 100 "));
    }
}
