import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** J17 Time Attack's results and J18 Survival's waves, death, records and next round (main menu → Extra modes): one game, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModesTest {
    @BeforeClass
    public static void toMainMenu() throws Exception {
        assertTrue(GameRunner.startMainMenu());
        // Level 0 finished in the story (save byte 92) and tier 0 done (byte 4), as the results and the finale record them.
        byte[] save = (byte[]) GameRunner.get("saveData");
        save[92] = 1;
        save[4] = 1;
    }

    private static int[][] menuItems() throws Exception {
        return (int[][]) GameRunner.get("menuItems");
    }

    /** Moves the cursor of the current menu row down until it rests on the entry and opens it. */
    private static void open(int entry) throws Exception {
        for (int i = 0; i < 12 && menuItems()[GameRunner.getInt("cellRow")][GameRunner.getInt("cellCol")] != entry; i++) {
            GameRunner.press(GameRunner.DOWN);
        }
        assertEquals(entry, menuItems()[GameRunner.getInt("cellRow")][GameRunner.getInt("cellCol")]);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFrames(5);
    }

    private static int[] stats() throws Exception {
        return (int[]) GameRunner.get("stats");
    }

    private static int saveShort(byte[] save, int at) {
        return (short) (save[at] & 0xFF | (save[at + 1] & 0xFF) << 8);
    }

    private static int coinsIn(byte[] save) {
        return save[175] & 0xFF | (save[176] & 0xFF) << 8 | (save[177] & 0xFF) << 16 | (save[178] & 0xFF) << 24;
    }

    /**
     * Time Attack, level 0: play with the coins given picked up (GameCanvas.stats[3], as pickups add them) and the
     * play time put on by the seconds given, then over the floor switch into the exit zone; the results once scored.
     */
    private static void timeAttackRun(int coinsPicked, int slower) throws Exception {
        open(35);
        open(36);
        assertEquals("Time Attack's level list", 2, GameRunner.getInt("cellRow"));
        GameRunner.press(GameRunner.FIRE);
        assertTrue("level 0 loads", GameRunner.waitForState(9, 5000));
        assertEquals(1, GameRunner.getInt("mode"));
        assertTrue("FIRE after the intro starts play", GameRunner.playAfterIntro());
        GameRunner.waitFrames(8);
        GameRunner.keepSoldiersInPlace();
        stats()[3] += coinsPicked;
        stats()[2] += slower * 1000;
        Object floorSwitch = GameRunner.actorOfKind(84);
        // The player is put just left of the switch, as far as the run has got.
        GameRunner.placePlayer(GameRunner.intOf(floorSwitch, "posX") - 30);
        GameRunner.hold(GameRunner.RIGHT, 2500);
        assertTrue("the exit zone shows the results", GameRunner.waitForState(15, 10000));
        for (int i = 0; i < 50 && GameRunner.getInt("animFrame") < 5; i++) {
            GameRunner.waitFrames(2);
        }
    }

    /** Time Attack's results leave only through the box: RSK opens it, LSK goes to the menu. */
    private static void leaveResults() throws Exception {
        GameRunner.tap(GameRunner.RIGHT_SOFT);
        GameRunner.tap(GameRunner.LEFT_SOFT);
        assertTrue("the menu", GameRunner.waitForState(2, 5000));
        GameRunner.waitFrames(5);
    }

    @Test
    public void t01TimeAttackResultsKeepTheScoreAndTimeAndAddTheCoins() throws Exception {
        int coins = GameRunner.getInt("coins");
        timeAttackRun(3, 0);
        int seconds = stats()[2] / 1000;
        assertTrue("within the limit", seconds <= ((int[]) GameRunner.getStatic("Settings", "timeLimits"))[0]);
        // Base 200, 50 a coin, 150 under 180 s (round 0).
        int score = 200 + (stats()[0] + 3) * 50 + 150;
        byte[] save = GameRunner.saveRecord();
        assertEquals("best score, save 78 + 2 level", score, saveShort(save, 78));
        assertEquals("best time, save 99 + 2 level", seconds, saveShort(save, 99));
        assertEquals("the coins added", coins + 3, GameRunner.getInt("coins"));
        assertEquals(coins + 3, coinsIn(save));
        leaveResults();
    }

    @Test
    public void t02ASlowerRunWithFewerCoinsKeepsTheBest() throws Exception {
        byte[] best = GameRunner.saveRecord();
        int coins = GameRunner.getInt("coins");
        timeAttackRun(1, 60);
        assertTrue("slower", stats()[2] / 1000 > saveShort(best, 99));
        byte[] save = GameRunner.saveRecord();
        assertEquals("the best score kept", saveShort(best, 78), saveShort(save, 78));
        assertEquals("the best time kept", saveShort(best, 99), saveShort(save, 99));
        assertEquals("the coins added", coins + 1, coinsIn(save));
        leaveResults();
    }

    /** The first spawned fighter (a kind the spawner sends; its key below -1, not a template's) still standing, or null. */
    private static Object fighter(String kinds) throws Exception {
        Object[] actors = (Object[]) GameRunner.get("actors");
        for (int i = 0; i < GameRunner.getInt("actorCount"); i++) {
            Object a = actors[i];
            if (a != null && kinds.contains(" " + GameRunner.intOf(a, "kind2") + " ") && GameRunner.intOf(a, "health") > 0
                    && GameRunner.intOf(a, "animKey") < -1) {
                return a;
            }
        }
        return null;
    }

    /**
     * Waits for a spawned fighter of the kinds, leaves it one blow's health (50) and no combo (counters[1] 0: it does
     * not block the first blow), puts the player just left of it facing it and presses FIRE until it falls.
     */
    private static void beat(String kinds) throws Exception {
        assertTrue("a fighter of" + kinds + "is sent", waitForFighter(kinds));
        Object foe = fighter(kinds);
        GameRunner.set(foe, "health", 50);
        ((int[]) GameRunner.get(foe, "counters"))[1] = 0;
        // Its blows land too: the player's health is kept for the blows (the kill is what counts here).
        int kills = stats()[0], health = GameRunner.intOf(GameRunner.player(), "health");
        for (int i = 0; i < 100 && stats()[0] == kills && GameRunner.getInt("state") == 8; i++) {
            if (i % 10 == 0) {
                // From either side in turn: a fighter that parries one way is met from the other.
                boolean right = i % 20 == 10;
                GameRunner.set(GameRunner.player(), "health", health);
                GameRunner.placePlayer(GameRunner.intOf(foe, "posX") + (right ? 16 : -16));
                GameRunner.set(GameRunner.player(), "facingLeft", Boolean.valueOf(right));
            }
            GameRunner.press(GameRunner.FIRE);
        }
        GameRunner.waitFrames(5);
        assertTrue("beaten and counted", stats()[0] > kills);
    }

    private static int wave() throws Exception {
        return ((Number) GameRunner.getStatic("Actor", "levelIndexA")).intValue();
    }

    @Test
    public void t03SurvivalSendsTheNextWaveAsKillsRise() throws Exception {
        open(35);
        open(37);
        assertTrue("the arena loads", GameRunner.waitForState(9, 5000));
        assertEquals(2, GameRunner.getInt("mode"));
        assertTrue("FIRE after the intro starts play", GameRunner.playAfterIntro());
        assertEquals("the first row", 0, wave());
        while (wave() < 2) {
            int row = wave();
            beat(" 85 ");
            assertTrue("kills move the spawner on a row (the first rows ask one kill each)", wave() > row);
        }
        assertTrue("it sends the third row's kind, 130", waitForFighter(" 130 "));
    }

    @Test
    public void t04SurvivingTheLastRowSavesTheRecordsAndLeftSoftKeyStartsTheNextRound() throws Exception {
        // Pause → Main menu, confirmed; then Survival afresh.
        GameRunner.quitToMainMenu();
        open(35);
        open(37);
        assertTrue(GameRunner.waitForState(9, 5000));
        assertTrue(GameRunner.playAfterIntro());
        int rows = ((int[][]) GameRunner.getStatic("Actor", "animTable")).length;
        // The spawner put on its last row (Actor.levelIndexA) with no kill toward it yet (cameraX2), as far as the round has got.
        GameRunner.setStatic("Actor", "cameraX2", Integer.valueOf(stats()[0]));
        GameRunner.setStatic("Actor", "levelIndexA", Integer.valueOf(rows - 1));
        beat(" 85 ");
        assertTrue("the last row beaten: the results", GameRunner.waitForState(15, 10000));
        GameRunner.waitFrames(8);
        assertTrue("the round is finished", GameRunner.getBoolean("finished"));
        assertEquals("one wave survived", 1, GameRunner.getInt("bonusCount"));
        byte[] save = GameRunner.saveRecord();
        assertEquals("best time, save 169", stats()[2] / 1000, saveShort(save, 169));
        assertEquals("best count, save 171", stats()[0], saveShort(save, 171));
        assertEquals("waves, save 173", 1, save[173]);
        GameRunner.tap(GameRunner.LEFT_SOFT);
        assertTrue("LSK: the arena again", GameRunner.waitForState(9, 5000));
        assertEquals(8, GameRunner.getInt("currentMode"));
        assertTrue(GameRunner.playAfterIntro());
        assertEquals("Wave 2", 1, GameRunner.getInt("bonusCount"));
        for (int i = 0; i < 100 && GameRunner.getInt("slideX") < 320; i++) {
            GameRunner.waitFrames(2);
        }
        GameRunner.waitFrames(23);
        assertEquals("the spawner starts again at the first row", 0, wave());
        assertTrue("its templates out of play", fighter(" 86 140 ") == null);
        beat(" 85 ");
        assertTrue("and kills move it on", wave() > 0);
    }

    @Test
    public void t05DeathGoesToTheResultsWhichKeepTheBestAndLeaveOnlyThroughTheBox() throws Exception {
        byte[] best = GameRunner.saveRecord();
        // Health to zero and the death action, as a deadly hit leaves the player.
        Object p = GameRunner.player();
        GameRunner.set(p, "health", 0);
        java.lang.reflect.Method die = p.getClass().getDeclaredMethod("setAction", int.class);
        die.setAccessible(true);
        die.invoke(p, Integer.valueOf(186));
        assertTrue("death: the results, not the retry screen", GameRunner.waitForState(15, 10000));
        GameRunner.waitFrames(8);
        assertTrue("not finished", !GameRunner.getBoolean("finished"));
        byte[] save = GameRunner.saveRecord();
        assertEquals("best time kept", Math.max(saveShort(best, 169), stats()[2] / 1000), saveShort(save, 169));
        assertEquals("best count kept", Math.max(saveShort(best, 171), stats()[0]), saveShort(save, 171));
        assertEquals("waves survived", 1, save[173]);
        GameRunner.tap(GameRunner.LEFT_SOFT);
        assertEquals("no next round after a death", 15, GameRunner.getInt("state"));
        GameRunner.tap(GameRunner.RIGHT_SOFT);
        GameRunner.tap(GameRunner.LEFT_SOFT);
        assertTrue("the box leads to the menu", GameRunner.waitForState(2, 5000));
    }

    private static boolean waitForFighter(String kinds) throws Exception {
        for (int i = 0; i < 100 && fighter(kinds) == null; i++) {
            GameRunner.waitFrames(2);
        }
        return fighter(kinds) != null;
    }
}
