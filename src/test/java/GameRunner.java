import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as the phone does: GloftPP10 on MicroEmulator's headless device, under its MIDlet
 * class loader. Tests send key codes as the device sends them and read the game's own static state.
 * Each test class runs in its own JVM (see the pom), so each starts one fresh game.
 */
final class GameRunner {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static ClassLoader loader;

    static void start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "320", "240", "--propertiesjad", "game.jad", "GloftPP10"});
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(50);
        }
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        seedRandom();
    }

    /**
     * Once the game has started (and seeded its random from the clock), gives it a random of a fixed seed, so that each
     * run takes the same chances.
     */
    private static void seedRandom() throws Exception {
        for (int i = 0; i < 600 && get("random") == null; i++) {
            Thread.sleep(50);
        }
        set("random", new java.util.Random(1));
    }

    private static Field field(String className, String name) throws Exception {
        Field f = loader.loadClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field("GameCanvas", name).get(null);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static boolean getBoolean(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass().getName(), name).get(target);
    }

    static void set(String name, Object value) throws Exception {
        field("GameCanvas", name).set(null, value);
    }

    /** Calls a static GameCanvas method whose parameters are all int, between two frames. */
    static Object call(String name, int... args) throws Exception {
        Class[] types = new Class[args.length];
        final Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = Integer.valueOf(args[i]);
        }
        final Method m = loader.loadClass("GameCanvas").getDeclaredMethod(name, types);
        m.setAccessible(true);
        final Object[] result = new Object[1];
        betweenFrames(() -> {
            result[0] = m.invoke(null, values);
            return true;
        });
        return result[0];
    }

    /** Presses and releases a key: held in two frames, and let go until the game has read that (two frames more). */
    static void press(int keyCode) throws Exception {
        waitFrames(key(keyCode, true), 2);
        waitFrames(key(keyCode, false), 2);
    }

    /**
     * Sends a key's press or release as the device does (its event thread calls the shown screen's keyPressed or
     * keyReleased), there between two frames; the frame count then, so the next frame is the first to read it.
     */
    static int key(final int keyCode, final boolean down) throws Exception {
        final int[] frame = new int[1];
        betweenFrames(() -> {
            send(keyCode, down);
            frame[0] = frames();
            return true;
        });
        return frame[0];
    }

    /** On the event thread: the shown screen's (the game's canvas) keyPressed or keyReleased. */
    private static void send(int keyCode, boolean down) throws Exception {
        Object shown = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        Method m = javax.microedition.lcdui.Canvas.class.getDeclaredMethod(down ? "keyPressed" : "keyReleased", int.class);
        m.setAccessible(true);
        m.invoke(shown, Integer.valueOf(keyCode));
    }

    /** The frames the game has painted (and run) so far. */
    static int frames() throws Exception {
        return getInt("frameCount");
    }

    /**
     * A wait's time limit: in time until millis have passed since it was made and as many frames as millis makes at the
     * game's pace (66 ms a frame), so that a slow machine's game gets as many frames; at most four times millis.
     */
    static final class Deadline {
        private final long start = System.currentTimeMillis(), millis;
        private final int frame;

        Deadline(long millis) throws Exception {
            this.millis = millis;
            frame = frames();
        }

        boolean inTime() throws Exception {
            long spent = System.currentTimeMillis() - start;
            return spent < millis || frames() - frame < millis / 66 && spent < 4 * millis;
        }
    }

    /**
     * Waits until n frames have started after the count given (the count rises as a frame starts, so the frame before
     * the last has ended). False if the game paints none for 5 s.
     */
    static boolean waitFrames(int from, int n) throws Exception {
        for (int last = frames(), i = 0; last - from < n; i++, Thread.sleep(2)) {
            int now = frames();
            if (now != last) {
                last = now;
                i = 0;
            } else if (i > 2500) {
                return false;
            }
        }
        return true;
    }

    /** Waits until the game has run the given number of frames from now. */
    static void waitFrames(int n) throws Exception {
        waitFrames(frames(), n);
    }

    /** Waits until the game's state is the one given; false after the time runs out. */
    static boolean waitForState(final int state, long millis) throws Exception {
        for (Deadline limit = new Deadline(millis); limit.inTime();) {
            if (betweenFrames(() -> getInt("state") == state)) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Starts the game again in the same emulator after it has ended, as a second launch on the phone:
     * the emulator's record stores (--rms memory) are kept, the game's classes are loaded afresh.
     */
    static void restart() throws Exception {
        Field common = org.microemu.app.Common.class.getDeclaredField("instance");
        common.setAccessible(true);
        ((org.microemu.app.Common) common.get(null)).initMIDlet(true);
        for (int i = 0; i < 200 && !"GloftPP10".equals(MIDletBridge.getCurrentMIDlet().getClass().getName()); i++) {
            Thread.sleep(50);
        }
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        seedRandom();
    }

    /** Sets an instance field of a game object (an actor) by name. */
    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass().getName(), name).set(target, value);
    }

    /** From a fresh start: the sound prompt answered with LSK, the title, FIRE, until the main menu (state 2) shows. */
    static boolean startMainMenu() throws Exception {
        start();
        if (!waitForState(21, 30000)) return false;
        press(LEFT_SOFT);
        if (!waitForState(16, 30000)) return false;
        press(FIRE);
        if (!waitForState(2, 5000)) return false;
        waitFrames(5);
        return true;
    }

    /** From a fresh start: title, menu, Play, the intro paged with FIRE, until level 0 is in play (state 8). */
    static boolean startLevelZero() throws Exception {
        if (!startMainMenu()) return false;
        press(FIRE);
        if (!waitForState(9, 5000)) return false;
        boolean play = playAfterIntro();
        waitFrames(8);
        return play;
    }

    /**
     * From the main menu: the save's progress in tier 0 (save byte 6) set to levels, then Level select, tier 0 and
     * the level at index; true when it loads (state 9).
     */
    static boolean levelSelect(int levels, int index) throws Exception {
        ((byte[]) get("saveData"))[6] = (byte) levels;
        press(DOWN);
        press(DOWN);
        press(FIRE); // Level select
        press(FIRE); // tier 0
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(FIRE);
        return waitForState(9, 5000);
    }

    /** Puts the player at x (its position and its fixed-point copy, which the moves integrate). */
    static void placePlayer(final int x) throws Exception {
        betweenFrames(() -> {
            set(player(), "posX", Integer.valueOf(x));
            set(player(), "fixedX", Integer.valueOf(x << 8));
            return true;
        });
    }

    /**
     * Brings the heavy (kind 100) to 400, puts the player 24 px before it facing it and presses FIRE until he is in its
     * finisher (124), at most 60 times; the heavy.
     */
    static Object fireAtTheWeakenedHeavy() throws Exception {
        Object heavy = actorOfKind(100), player = player();
        set(heavy, "health", 400);
        placePlayer(intOf(heavy, "posX") - 24);
        call("initCamera");
        set(player, "facingLeft", Boolean.FALSE);
        for (int i = 0; i < 60 && intOf(player, "state") != 124; i++) {
            set(player, "health", 52);
            press(FIRE);
        }
        return heavy;
    }

    /** Holds a key down for as many frames as millis makes at the game's pace (66 ms a frame), then lets it go. */
    static void hold(int keyCode, long millis) throws Exception {
        waitFrames(key(keyCode, true), (int) Math.max(1, millis / 66));
        key(keyCode, false);
    }

    /**
     * Taps a key between two frames, so it is held for exactly one frame: for screens that act on
     * every frame a key is held. Returns five frames on.
     */
    static void tap(int keyCode) throws Exception {
        tap(keyCode, 5);
    }

    /** Taps a key between two frames and waits until after frames have started (1: the next tap comes a frame on). */
    static void tap(final int keyCode, int after) throws Exception {
        final int[] frame = new int[1];
        betweenFrames(() -> {
            send(keyCode, true);
            send(keyCode, false);
            frame[0] = frames();
            return true;
        });
        waitFrames(frame[0], after);
    }

    /** The game's save record as the phone keeps it (RMS "/pop.sav", record 1). */
    static byte[] saveRecord() throws Exception {
        javax.microedition.rms.RecordStore rms = javax.microedition.rms.RecordStore.openRecordStore("/pop.sav", false);
        try {
            return rms.getRecord(1);
        } finally {
            rms.closeRecordStore();
        }
    }

    /** A static field of any game class (GameCanvas ones: get). */
    static Object getStatic(String className, String name) throws Exception {
        return field(className, name).get(null);
    }

    /** Waits out a level's intro (state 9), pressing FIRE once it may start play; true when play (state 8) runs. */
    static boolean playAfterIntro() throws Exception {
        for (int i = 0; i < 60 && getInt("state") != 8; i++) {
            waitFrames(8);
            if (i > 16) {
                press(FIRE);
            }
        }
        return getInt("state") == 8;
    }

    /**
     * Leaves level 0's soldiers (85, 86) without a patrol range (stats 10, 11), so they stand where they are
     * and the player's tests stage their blows themselves.
     */
    static void keepSoldiersInPlace() throws Exception {
        for (Object a : (Object[]) get("actors")) {
            if (a != null && (intOf(a, "kind2") == 85 || intOf(a, "kind2") == 86)) {
                short[] stats = (short[]) get(a, "stats");
                stats[10] = stats[11] = 0;
            }
        }
    }

    static Object player() throws Exception {
        return get("player");
    }

    static int intOf(Object actor, String field) throws Exception {
        return ((Number) get(actor, field)).intValue();
    }

    /** The first actor of the kind in the level, or null. */
    static Object actorOfKind(int kind) throws Exception {
        for (Object a : (Object[]) get("actors")) {
            if (a != null && intOf(a, "kind2") == kind) {
                return a;
            }
        }
        return null;
    }

    /** Waits until the field of the actor holds one of the values (at most millis); false if it never does. */
    static boolean waitFor(final Object actor, final String field, long millis, final int... values) throws Exception {
        for (Deadline limit = new Deadline(millis); limit.inTime(); Thread.sleep(2)) {
            if (betweenFrames(() -> {
                int v = intOf(actor, field);
                for (int w : values) {
                    if (v == w) {
                        return true;
                    }
                }
                return false;
            })) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the check on the game's event thread, where the device runs each frame (paint) and each key, so between two
     * frames: it reads no half-done frame. Its answer; false if the thread does not run it within 10 s, or the MIDlet
     * has ended (Exit) and no thread runs its frames.
     */
    static boolean betweenFrames(final java.util.concurrent.Callable<Boolean> check) throws Exception {
        final Object[] answer = new Object[1];
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        org.microemu.DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        if (display == null) {
            return false;
        }
        display.getDisplay().callSerially(() -> {
            try {
                answer[0] = check.call();
            } catch (Exception e) {
                answer[0] = e;
            }
            done.countDown();
        });
        if (!done.await(10, java.util.concurrent.TimeUnit.SECONDS)) {
            return false;
        }
        if (answer[0] instanceof Exception) {
            throw (Exception) answer[0];
        }
        return ((Boolean) answer[0]).booleanValue();
    }

    /** Waits until the player is in one of the given states (at most millis); false if it never is. */
    static boolean waitForPlayer(long millis, int... states) throws Exception {
        return waitFor(player(), "state", millis, states);
    }

    /** How many actors of the kind the level holds. */
    static int count(int kind) throws Exception {
        int n = 0;
        for (Object a : (Object[]) get("actors")) {
            if (a != null && intOf(a, "kind2") == kind) {
                n++;
            }
        }
        return n;
    }

    /** The menu entry under the cursor. */
    static int item() throws Exception {
        return ((int[][]) get("menuItems"))[getInt("cellRow")][getInt("cellCol")];
    }

    /** Moves the menu cursor down to the entry with the text id given, then selects it with FIRE. */
    static void select(int textId) throws Exception {
        for (int i = 0; i < 12 && item() != textId; i++) {
            press(DOWN);
        }
        assertEquals("the cursor is on the entry", textId, item());
        press(FIRE);
        waitFrames(5);
    }

    /** From play: left soft key pauses, Main menu, left soft key confirms. */
    static void quitToMainMenu() throws Exception {
        press(LEFT_SOFT);
        assertTrue("the pause menu", waitForState(14, 5000));
        select(0);
        press(LEFT_SOFT);
        assertTrue("the main menu", waitForState(2, 5000));
        waitFrames(5);
    }

    /** Sets a static field of any game class. */
    static void setStatic(String className, String name, Object value) throws Exception {
        field(className, name).set(null, value);
    }
}
