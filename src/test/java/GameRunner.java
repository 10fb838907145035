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

    /** Calls a static GameCanvas method whose parameters are all int. */
    static Object call(String name, int... args) throws Exception {
        Class[] types = new Class[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = Integer.valueOf(args[i]);
        }
        Method m = loader.loadClass("GameCanvas").getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, values);
    }

    /** Presses and releases a key with a few frames between, as a player's tap. */
    static void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(150);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Waits until the game's state is the one given; false after the time runs out. */
    static boolean waitForState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (getInt("state") == state) {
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
        Thread.sleep(300);
        return true;
    }

    /** From a fresh start: title, menu, Play, the intro paged with FIRE, until level 0 is in play (state 8). */
    static boolean startLevelZero() throws Exception {
        if (!startMainMenu()) return false;
        press(FIRE);
        if (!waitForState(9, 5000)) return false;
        boolean play = playAfterIntro();
        Thread.sleep(500);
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
    static void placePlayer(int x) throws Exception {
        set(player(), "posX", Integer.valueOf(x));
        set(player(), "fixedX", Integer.valueOf(x << 8));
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

    /** Holds a key down for millis, then lets it go. */
    static void hold(int keyCode, long millis) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /**
     * Taps a key between two frames, so it is held for exactly one frame: for screens that act on
     * every frame a key is held.
     */
    static void tap(int keyCode) throws Exception {
        int frame = getInt("animFrame");
        for (int i = 0; i < 500 && getInt("animFrame") == frame; i++) {
            Thread.sleep(1);
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(300);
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
            Thread.sleep(500);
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
    static boolean waitFor(Object actor, String field, long millis, int... values) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(2)) {
            int v = intOf(actor, field);
            for (int w : values) {
                if (v == w) {
                    return true;
                }
            }
        }
        return false;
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
        Thread.sleep(300);
    }

    /** From play: left soft key pauses, Main menu, left soft key confirms. */
    static void quitToMainMenu() throws Exception {
        press(LEFT_SOFT);
        assertTrue("the pause menu", waitForState(14, 5000));
        select(0);
        press(LEFT_SOFT);
        assertTrue("the main menu", waitForState(2, 5000));
        Thread.sleep(300);
    }

    /** Sets a static field of any game class. */
    static void setStatic(String className, String name, Object value) throws Exception {
        field(className, name).set(null, value);
    }
}
