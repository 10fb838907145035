/*
 * Drives one running game through scripted key presses and reflection on game fields, one test
 * after another. Each test starts from where the one before it left the game, so the name-sorted
 * order is required. Level 0 is used first, then level 0 again after a return to the main menu,
 * then levels 1 and 2 through Level select. The shared helpers press keys and wait on the game's
 * state number: 8 is play, 14 the pause menu, 12 the retry screen, 19 a dialog and 2 the main
 * menu. Results are then read back from fields such as stats, levelStates and the checkpoint
 * bytes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * J10-J14 in one game: in level 0 pause, quit, restart, death, dialogue and the checkpoint; in level 1 (index 1) its
 * cutscene and two-way choice; in the chase level (index 2) the pursuer catching up. In order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InLevelTest {
    @BeforeClass
    public static void startLevelZero() throws Exception {
        // The main menu must be up before anything else; the FIRE below relies on it.
        assertTrue(GameRunner.startMainMenu());
        // MicroEmulator may run the hide of its launch-time setCurrent after the show: a phone
        // shows the canvas again, so the game does not believe itself hidden.
        if (GameRunner.getBoolean("hidden")) {
            notifyCanvas("showNotify");
        }
        // FIRE at the main menu's starting cursor starts level 0, the level the first tests use.
        GameRunner.press(GameRunner.FIRE);
        playLevel();
    }

    /** From the level intro (state 9) into play: FIRE once the bar is full. */
    private static void playLevel() throws Exception {
        // State 9 is the level intro; loading may take a few seconds, hence the 5 s limit.
        assertTrue("the level loads", GameRunner.waitForState(9, 5000));
        assertTrue("FIRE after the intro starts play", GameRunner.playAfterIntro());
        GameRunner.waitFrames(8);
    }

    private static int playTime() throws Exception {
        // stats[2] is the play time; the tests compare it with seconds × 1000, so they treat it as
        // milliseconds.
        return ((int[]) GameRunner.get("stats"))[2];
    }

    /** The phone hides the canvas (a call comes in) or shows it again. */
    private static void notifyCanvas(String name) throws Exception {
        // The current displayable is the game's canvas, and hideNotify and showNotify are the
        // callbacks a phone makes on it.
        Object canvas = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        Method m = canvas.getClass().getMethod(name);
        // setAccessible lets invoke reach the method even when the canvas class itself is not
        // public.
        m.setAccessible(true);
        m.invoke(canvas);
        // A few frames let the game loop react before the caller checks the result.
        GameRunner.waitFrames(5);
    }

    @Test
    public void m01LeftSoftKeyPausesOverTheFrozenGameAndBothWaysResume() throws Exception {
        // Starts a known track, so the test can see the music stop on pause and the same track
        // come back.
        GameRunner.call("playTrack", 1, 0);
        int track = GameRunner.getInt("currentTrack");
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertTrue("LSK in play opens the pause menu", GameRunner.waitForState(14, 3000));
        assertEquals("pause menu row", 1, GameRunner.getInt("cellRow"));
        assertEquals("the music stops", -1, GameRunner.getInt("currentTrack"));
        // savedCounter is the frame counter kept at pause; after resume animFrame must not fall
        // below it.
        int saved = GameRunner.getInt("savedCounter");
        int played = playTime();
        // 23 frames pass, yet the play time must stay exactly where it was.
        GameRunner.waitFrames(23);
        assertEquals("still paused", 14, GameRunner.getInt("state"));
        assertEquals("the game is frozen", played, playTime());
        GameRunner.press(GameRunner.RIGHT_SOFT);
        assertTrue("RSK resumes", GameRunner.waitForState(8, 3000));
        assertEquals("the music comes back", track, GameRunner.getInt("currentTrack"));
        assertTrue("the frame count comes back", GameRunner.getInt("animFrame") >= saved);
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertTrue(GameRunner.waitForState(14, 3000));
        // The pause menu opens with its cursor on Resume (column 0) each time, whatever was picked
        // before.
        assertEquals("the cursor is on Resume", 0, GameRunner.getInt("cellCol"));
        GameRunner.press(GameRunner.FIRE);
        assertTrue("Resume resumes", GameRunner.waitForState(8, 3000));
        notifyCanvas("hideNotify");
        assertEquals("a call stops the music", -1, GameRunner.getInt("currentTrack"));
        notifyCanvas("showNotify");
        // Showing the canvas again after a hide lands in the pause menu (14), not in play, so RSK
        // is needed to go on.
        assertTrue("an interruption leaves the game paused", GameRunner.waitForState(14, 3000));
        GameRunner.press(GameRunner.RIGHT_SOFT);
        assertTrue(GameRunner.waitForState(8, 3000));
        assertEquals("and the music comes back", track, GameRunner.getInt("currentTrack"));
    }

    @Test
    public void m02MainMenuFromThePauseMenuIsConfirmedAndTearsTheLevelDown() throws Exception {
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertTrue(GameRunner.waitForState(14, 3000));
        // Four DOWNs from Resume (column 0) move the cursor to column 4, Main menu.
        for (int i = 0; i < 4; i++) {
            GameRunner.press(GameRunner.DOWN);
        }
        assertEquals("Main menu", 4, GameRunner.getInt("cellCol"));
        GameRunner.press(GameRunner.FIRE);
        // dirty5 marks the confirmation prompt; the state stays 14 until LSK answers it.
        assertTrue("asks to confirm", GameRunner.getBoolean("dirty5"));
        assertEquals(14, GameRunner.getInt("state"));
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertTrue("LSK confirms: the main menu", GameRunner.waitForState(2, 3000));
        assertEquals("its music", 0, GameRunner.getInt("currentTrack"));
        // An emptied first slot of allActors shows that the level's actors were removed.
        assertEquals("the level is torn down", null, ((Object[]) GameRunner.get("allActors"))[0]);
        GameRunner.press(GameRunner.FIRE);
        playLevel();
        // x 40 is the start position, so the level was built again rather than resumed.
        assertEquals("Play builds the level anew", 40, GameRunner.intOf(GameRunner.player(), "posX"));
    }

    /** Holds a key until the condition holds (at most 4 s), then lets it go. */
    private static void holdUntil(int keyCode, java.util.concurrent.Callable<Boolean> done) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        // 200 checks with 20 ms between them make the 4 s limit; the key is released even when the
        // condition never holds, so callers assert afterwards.
        for (int i = 0; i < 200 && !done.call().booleanValue(); i++) {
            Thread.sleep(20);
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        // Eight frames let the release take effect before the next step.
        GameRunner.waitFrames(8);
    }

    /** Walks a few steps left, away from where a restart puts the player. */
    private static void stepLeft() throws Exception {
        final int x = GameRunner.intOf(GameRunner.player(), "posX");
        // More than 8 px is asked for, but the assertion below accepts any move left.
        holdUntil(GameRunner.LEFT, () -> GameRunner.intOf(GameRunner.player(), "posX") < x - 8);
        assertTrue("walked left", GameRunner.intOf(GameRunner.player(), "posX") < x);
    }

    /** Pause, Restart, then the entry of row 10 given (0 the level, 1 the checkpoint), confirmed with LSK. */
    private static void restart(int entry) throws Exception {
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertTrue(GameRunner.waitForState(14, 3000));
        // One DOWN from Resume reaches Restart, and FIRE opens its submenu as row 10.
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        assertEquals("Restart opens its two entries", 10, GameRunner.getInt("cellRow"));
        // entry DOWNs select the entry: 0 presses for the level, 1 for the checkpoint.
        for (int i = 0; i < entry; i++) {
            GameRunner.press(GameRunner.DOWN);
        }
        GameRunner.press(GameRunner.FIRE);
        assertTrue("asks to confirm", GameRunner.getBoolean("dirty5"));
        GameRunner.press(GameRunner.LEFT_SOFT);
        // Rebuilding can take a while, hence 5 s.
        assertTrue("the level is rebuilt and play goes on", GameRunner.waitForState(8, 5000));
        GameRunner.waitFrames(8);
    }

    private static int checkpoint(int offset) throws Exception {
        java.lang.reflect.Field f = GameRunner.player().getClass().getDeclaredField("rawData");
        f.setAccessible(true);
        // rawData is a static byte array declared on the player's class, so get is called with
        // null.
        byte[] raw = (byte[]) f.get(null);
        // Reads a little-endian signed 16-bit value. The low byte is masked to 0..255 and the high
        // byte keeps its sign. Example: bytes 41, 0 give 41; bytes 0x10, 0x01 give 16 + 256 = 272.
        return (short) ((raw[offset] & 255) + (raw[offset + 1] << 8));
    }

    private static int deaths() throws Exception {
        // stats[1] counts deaths.
        return ((int[]) GameRunner.get("stats"))[1];
    }

    @Test
    public void m03RestartTheLevelPutsThePlayerBackAtTheStart() throws Exception {
        stepLeft();
        // Walking left turned the player, so the restart below has a facing to undo.
        assertEquals(true, GameRunner.get(GameRunner.player(), "facingLeft"));
        restart(0);
        assertEquals("restarted at the start", 40, GameRunner.intOf(GameRunner.player(), "posX"));
        assertEquals("facing right again", false, GameRunner.get(GameRunner.player(), "facingLeft"));
        assertEquals("no death counted", 0, deaths());
        // A second restart must leave actorCount the same; an actor added twice while rebuilding
        // would raise it.
        int count = GameRunner.getInt("actorCount");
        restart(0);
        assertEquals("each actor once in the rebuilt level", count, GameRunner.getInt("actorCount"));
    }

    /** The screen particles live (the pool's slots in a state), read between frames. */
    private static int particles() throws Exception {
        // One-element array, because the lambda cannot assign a local variable.
        final int[] live = new int[1];
        // Counted between frames so the game loop cannot change the pool while it is being walked.
        GameRunner.betweenFrames(() -> {
            for (Object slot : (Object[]) GameRunner.getStatic("Actor", "actorPool")) {
                // A slot with a state of 0 or more is counted as live; negative marks a free slot.
                if (GameRunner.intOf(slot, "state") >= 0) {
                    live[0]++;
                }
            }
            return true;
        });
        return live[0];
    }

    /** Restart from the pause menu lets go the screen particles still live (a blow on a soldier starts them). */
    @Test
    public void m03bRestartFromThePauseMenuLetsTheLiveScreenParticlesGo() throws Exception {
        // Soldier 20 is held still and the player stands 16 px left of it facing right, so FIRE
        // can hit it.
        GameRunner.keepSoldiersInPlace();
        Object soldier = GameRunner.call("findActorById", 20);
        GameRunner.placePlayer(GameRunner.intOf(soldier, "posX") - 16);
        GameRunner.call("initCamera");
        GameRunner.set(GameRunner.player(), "facingLeft", Boolean.FALSE);
        // At most 20 blows, stopping as soon as a particle is live.
        for (int i = 0; i < 20 && particles() == 0; i++) {
            GameRunner.press(GameRunner.FIRE);
        }
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertTrue("LSK pauses", GameRunner.waitForState(14, 3000));
        assertTrue("a blow started screen particles, live in the pause", particles() > 0);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.press(GameRunner.FIRE); // Restart level
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertTrue("the level is rebuilt and play goes on", GameRunner.waitForState(8, 5000));
        // Checked right after the rebuild, before more frames could start new particles.
        assertEquals("no screen particle is left over", 0, particles());
        GameRunner.waitFrames(8);
    }

    /** Health to zero and the death action, as a deadly hit leaves the player; then the retry screen. */
    private static void die() throws Exception {
        // The death action is set only while in play; otherwise the game is left to reach the
        // retry screen by itself.
        if (GameRunner.getInt("state") == 8) {
            Object p = GameRunner.player();
            Method m = p.getClass().getDeclaredMethod("setAction", int.class);
            m.setAccessible(true);
            // setAction is looked up with getDeclaredMethod, so it must be declared on the
            // player's own class.
            m.invoke(p, Integer.valueOf(186));
        }
        assertTrue("death leads to the retry screen", GameRunner.waitForState(12, 8000));
        assertEquals("death music", 13, GameRunner.getInt("currentTrack"));
    }

    @Test
    public void m04DeathOffersTheCheckpointWithDeathsCountedOrTheMenu() throws Exception {
        // Walking right first reaches the dialog zone (19).
        holdUntil(GameRunner.RIGHT, () -> GameRunner.getInt("state") == 19);
        // Up to 30 LSK presses, enough to leave the dialog and return to play.
        for (int i = 0; i < 30 && GameRunner.getInt("state") == 19; i++) {
            GameRunner.press(GameRunner.LEFT_SOFT);
        }
        // Stops once the checkpoint bytes turn nonzero, or once play is interrupted.
        holdUntil(GameRunner.RIGHT, () -> checkpoint(0) != 0 || GameRunner.getInt("state") != 8);
        // Offset 0 holds 41 once a checkpoint was saved; offset 2 holds the saved x, read below.
        assertEquals("the checkpoint saved itself", 41, checkpoint(0));
        GameRunner.waitFrames(8);
        die();
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertTrue("LSK continues", GameRunner.waitForState(8, 5000));
        assertEquals("at the checkpoint", checkpoint(2), GameRunner.intOf(GameRunner.player(), "posX"));
        assertEquals("one death counted", 1, deaths());
        GameRunner.waitFrames(16);
        die();
        // The second death takes RSK, which quits instead of continuing.
        GameRunner.press(GameRunner.RIGHT_SOFT);
        assertTrue("RSK quits to the main menu", GameRunner.waitForState(2, 5000));
    }

    @Test
    public void m05RightSoftKeySkipsTheWholeDialog() throws Exception {
        // The previous test left the main menu up; FIRE there starts level 0 afresh, so its dialog
        // zone triggers again.
        GameRunner.waitFrames(5);
        GameRunner.press(GameRunner.FIRE);
        playLevel();
        holdUntil(GameRunner.RIGHT, () -> GameRunner.getInt("state") == 19);
        assertEquals("the zone opens the dialog", 19, GameRunner.getInt("state"));
        GameRunner.waitFrames(8);
        GameRunner.press(GameRunner.RIGHT_SOFT);
        // A single RSK must close every page, within 2 s.
        assertTrue("RSK skips every page at once", GameRunner.waitForState(8, 2000));
    }

    /** Sets an actor's action (its state), as the game's own code does. */
    private static void act(Object actor, int action) throws Exception {
        Method m = actor.getClass().getDeclaredMethod("setAction", int.class);
        // getDeclaredMethod looks only at the actor's runtime class, so setAction must be declared
        // there rather than inherited.
        m.setAccessible(true);
        m.invoke(actor, Integer.valueOf(action));
    }

    @Test
    public void m06RestartFromTheCheckpointPutsThePlayerBackWithItsSavedStats() throws Exception {
        // Waits at most 100 × 2 frames for 2 s of play time, so the checkpoint saves a time of at
        // least 2 s.
        for (int i = 0; i < 100 && playTime() < 2000; i++) {
            GameRunner.waitFrames(2);
        }
        holdUntil(GameRunner.RIGHT, () -> checkpoint(0) != 0 || GameRunner.getInt("state") != 8);
        assertEquals("the checkpoint saved itself", 41, checkpoint(0));
        // Offset 16 holds the play time at the save, in whole seconds.
        int seconds = checkpoint(16);
        assertTrue("with the play time so far", seconds >= 2);
        stepLeft();
        // Plays on past the saved time plus 3 s, so a restored time can be told apart. Example:
        // saved 5 waits until 8000 ms, and after the restore 5000..6999 ms is expected.
        for (int i = 0; i < 100 && playTime() < (seconds + 3) * 1000; i++) {
            GameRunner.waitFrames(2);
        }
        restart(1);
        assertEquals("back at the checkpoint", checkpoint(2), GameRunner.intOf(GameRunner.player(), "posX"));
        assertEquals("facing as then", false, GameRunner.get(GameRunner.player(), "facingLeft"));
        assertTrue("the play time saved then", playTime() >= seconds * 1000 && playTime() < (seconds + 2) * 1000);
        // Kind 113 is the checkpoint actor; once touched it must stay absent after the restore.
        assertEquals("the touched checkpoint stays used", null, GameRunner.actorOfKind(113));
    }

    /** From play: Pause, Main menu (confirmed), then Level select, tier 0, the level of the index given, into play. */
    private static void toLevel(int index) throws Exception {
        GameRunner.quitToMainMenu();
        // Levels reached in tier 0, as a save with progress holds them (save byte 6).
        ((byte[]) GameRunner.get("saveData"))[6] = 6;
        // Two DOWNs reach Level select; the first FIRE opens it and the second picks tier 0.
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.DOWN);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.press(GameRunner.FIRE);
        // index DOWNs from the first level pick the level to load.
        for (int i = 0; i < index; i++) {
            GameRunner.press(GameRunner.DOWN);
        }
        GameRunner.press(GameRunner.FIRE);
        playLevel();
        // currentMode holds the index of the loaded level.
        assertEquals("Level select loads the level", index, GameRunner.getInt("currentMode"));
    }

    /** The state of the script of the id given: -1 not started, 0 or more running (its tick), -2 done. */
    private static int script(int id) throws Exception {
        // findEvent maps the script id to its slot in levelStates.
        return ((short[]) GameRunner.get("levelStates"))[((Integer) GameRunner.call("findEvent", id)).intValue()];
    }

    @Test
    public void m07RightSoftKeySkipsLevelOnesCutsceneBackToPlay() throws Exception {
        toLevel(1);
        // The cutscene zone lies left of the start, so LEFT is held until script 102 starts.
        holdUntil(GameRunner.LEFT, () -> script(102) >= 0);
        assertTrue("the zone left of the start runs the cutscene", script(102) >= 0);
        assertEquals("over the game", 8, GameRunner.getInt("state"));
        assertTrue("the buttons hide", GameRunner.getBoolean("hideButtons"));
        Object soldier = GameRunner.call("findActorById", 22);
        // Waits up to 3 s for soldier 22 to leave x 400.
        for (int i = 0; i < 150 && GameRunner.intOf(soldier, "posX") == 400; i++) {
            Thread.sleep(20);
        }
        int x = GameRunner.intOf(soldier, "posX");
        assertTrue("the script walks the soldier from 400 toward 300, was " + x, x < 400 && x > 300);
        int cam = GameRunner.getInt("cameraX2");
        // cameraX2 between 0 and 220 means the pan has started but not ended.
        assertTrue("and pans the camera from the player toward 220, was " + cam, cam > 0 && cam < 220);
        GameRunner.press(GameRunner.LEFT_SOFT);
        // LSK is ignored while the script runs, so the state stays 8.
        assertEquals("no pause menu during it", 8, GameRunner.getInt("state"));
        GameRunner.press(GameRunner.RIGHT_SOFT);
        for (int i = 0; i < 100 && script(102) != -2; i++) {
            Thread.sleep(20);
        }
        assertEquals("RSK runs the script to its end at once", -2, script(102));
        assertEquals("the soldier where the script ends", 300, GameRunner.intOf(soldier, "posX"));
        // The camera is checked against 120 rather than 220, since it may already be heading back.
        int far = GameRunner.getInt("cameraX2");
        assertTrue("the camera near where the pan ends (220), was " + far, far > 120);
        // Up to 4 s for the camera to return to the player at the left end.
        for (int i = 0; i < 200 && GameRunner.getInt("cameraX2") > 0; i++) {
            Thread.sleep(20);
        }
        assertEquals("then play follows the player back to the left end", 0, GameRunner.getInt("cameraX2"));
        assertTrue("the buttons come back", !GameRunner.getBoolean("hideButtons"));
        final int px = GameRunner.intOf(GameRunner.player(), "posX");
        // Walking right proves that control has come back.
        holdUntil(GameRunner.RIGHT, () -> GameRunner.intOf(GameRunner.player(), "posX") > px + 4);
        assertTrue("play goes on: the player walks", GameRunner.intOf(GameRunner.player(), "posX") > px);
    }

    @Test
    public void m08TheTwoWayChoiceIsPickedWithUpAndDownAndStartsTheScriptItNames() throws Exception {
        holdUntil(GameRunner.RIGHT, () -> GameRunner.getInt("state") == 19);
        // chapterState 0 is the plain dialog and 1 the two-way choice.
        assertEquals("first the level's dialog", 0, GameRunner.getInt("chapterState"));
        GameRunner.press(GameRunner.RIGHT_SOFT);
        // The choice trigger may open as soon as the dialog closes, so either outcome passes.
        assertTrue("RSK closes it", GameRunner.getInt("state") == 8 || GameRunner.getInt("chapterState") == 1);
        holdUntil(GameRunner.RIGHT, () -> GameRunner.getInt("state") == 19 && GameRunner.getInt("chapterState") == 1);
        assertEquals("the trigger before the checkpoint opens a choice", 1, GameRunner.getInt("chapterState"));
        // activeSlotIndex -1 means no panel is picked; DOWN gives 1 and UP gives 0.
        assertEquals("none picked yet", -1, GameRunner.getInt("activeSlotIndex"));
        GameRunner.press(GameRunner.DOWN);
        assertEquals("DOWN picks the lower panel", 1, GameRunner.getInt("activeSlotIndex"));
        GameRunner.press(GameRunner.UP);
        assertEquals("UP the upper one", 0, GameRunner.getInt("activeSlotIndex"));
        // DOWN again leaves the lower panel picked for the confirmation.
        GameRunner.press(GameRunner.DOWN);
        // Up to 10 FIRE presses until the choice closes.
        for (int i = 0; i < 10 && GameRunner.getInt("state") == 19; i++) {
            GameRunner.press(GameRunner.FIRE);
        }
        assertEquals("FIRE confirms", 8, GameRunner.getInt("state"));
        assertEquals("the lower panel's script ran", -2, script(104));
        assertEquals("its music", 15, GameRunner.getInt("currentTrack"));
        // Script 103 still at -1 shows it was never started.
        assertEquals("the upper panel's did not", -1, script(103));
    }

    /**
     * Restart from the checkpoint gives an actor back its link (the escort its partner) also when the level's last actor
     * was gone at the save (the zone at the right end, taken away here, as no shipped level has it gone by then).
     */
    @Test
    public void m08bRestartFromTheCheckpointGivesTheLinksBackThoughTheLastActorIsGone() throws Exception {
        // Escort 60 and zone 64 are looked up by id.
        final Object escort = GameRunner.call("findActorById", 60), zone = GameRunner.call("findActorById", 64);
        int last = 0;
        for (Object a : (Object[]) GameRunner.get("actors")) {
            // The largest groundState over all actors is taken as the level's last record.
            last = a == null ? last : Math.max(last, GameRunner.intOf(a, "groundState"));
        }
        assertEquals("the zone at the right end holds the level's last record", last, GameRunner.intOf(zone, "groundState"));
        final int x = GameRunner.intOf(GameRunner.player(), "posX");
        // x 560 brings the escort into view, so it picks up its partner (target2).
        GameRunner.placePlayer(560);
        GameRunner.call("initCamera");
        for (GameRunner.Deadline limit = new GameRunner.Deadline(3000); limit.inTime() && GameRunner.get(escort, "target2") == null;) {
            Thread.sleep(20);
        }
        assertTrue("in view the escort takes its partner", GameRunner.get(escort, "target2") != null);
        // GameCanvas.removeActor is static, so it is invoked with null; it runs between frames so
        // the zone's removal does not land mid-update.
        GameRunner.betweenFrames(() -> {
            Method remove = zone.getClass().getClassLoader().loadClass("GameCanvas").getDeclaredMethod("removeActor", zone.getClass());
            remove.setAccessible(true);
            remove.invoke(null, zone);
            return true;
        });
        GameRunner.placePlayer(x);
        GameRunner.call("initCamera");
        // Back at the old x, walking right reaches the checkpoint, which then saves with the zone
        // already gone.
        holdUntil(GameRunner.RIGHT, () -> checkpoint(0) != 0 || GameRunner.getInt("state") != 8);
        assertEquals("the checkpoint saved itself", 41, checkpoint(0));
        // The partner's animKey is used as an id for findActorById below.
        int partner = GameRunner.intOf(GameRunner.get(escort, "target2"), "animKey");
        restart(1);
        Object restored = GameRunner.call("findActorById", 60);
        assertTrue("the escort's partner (" + partner + ") is back",
                GameRunner.get(restored, "target2") == GameRunner.call("findActorById", partner));
    }

    @Test
    public void m09ThePursuerCatchingUpEndsTheChaseInTheRetryScreen() throws Exception {
        toLevel(2);
        // Kind 61 is the pursuer.
        Object runner = GameRunner.player(), pursuer = GameRunner.actorOfKind(61);
        assertEquals("the runner", 37, GameRunner.intOf(runner, "kind2"));
        // What a path trigger (kind 34, stats[9] 4) does on the way: the pursuer sprints for 8 s (its counters[0]),
        // and a runner that does not dash (FIRE) stops running.
        ((int[]) GameRunner.get(pursuer, "counters"))[0] = 8000;
        act(pursuer, 9);
        // Up to 8 s (400 × 20 ms) for the runner to reach the death state 186.
        for (int i = 0; i < 400 && GameRunner.intOf(runner, "state") != 186; i++) {
            Thread.sleep(20);
        }
        assertEquals("caught: the runner dies", 186, GameRunner.intOf(runner, "state"));
        // The runner's depth minus the pursuer's depth is the gap between them, and it must be
        // below 75.
        assertTrue("the pursuer is within 75", GameRunner.intOf(runner, "depth") - GameRunner.intOf(pursuer, "depth") < 75);
        assertTrue("the retry screen", GameRunner.waitForState(12, 8000));
        assertEquals("death music", 13, GameRunner.getInt("currentTrack"));
        // Deaths before the retry, so the new count can be compared with it.
        int dead = deaths();
        GameRunner.press(GameRunner.LEFT_SOFT);
        assertTrue("LSK runs the chase again", GameRunner.waitForState(8, 5000));
        // 31 frames into the rerun: the runner must still be in play and not caught at the start.
        GameRunner.waitFrames(31);
        assertEquals("one death counted", dead + 1, deaths());
        assertEquals("the new runner is not caught at once", 8, GameRunner.getInt("state"));
        int state = GameRunner.intOf(GameRunner.player(), "state");
        assertTrue("it runs (199-201), was " + state, state >= 199 && state <= 201);
    }
}
