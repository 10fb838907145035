import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The enemies past column 75 of level index 3 ("Level 4" in Level select), in one game: a slam hazard
 * (131) at x 1400, a guard (130) patrolling 1650-1750, a group (108) of two soldiers (85) at 2150 and 2250, and a
 * wall climber (132) on the tile 9 wall at x 2484-2663. The player is put beside each in turn.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GuardsTest {
    @BeforeClass
    public static void startLevelThree() throws Exception {
        assertTrue(GameRunner.startMainMenu());
        assertTrue("Level select loads the level (Level 4, index 3)", GameRunner.levelSelect(6, 3));
        assertEquals(3, GameRunner.getInt("currentMode"));
        assertTrue("FIRE after the intro starts play", GameRunner.playAfterIntro());
        GameRunner.waitFrames(8);
    }

    private static int of(Object actor, String field) throws Exception { return GameRunner.intOf(actor, field); }

    private static int player(String field) throws Exception { return of(GameRunner.player(), field); }

    private static void key(int code, boolean down) {
        if (down) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        } else {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        }
    }

    private static String lastNote;

    /** Adds the token to the trace when it differs from the last one. */
    private static void note(StringBuilder seen, Object token) {
        if (!String.valueOf(token).equals(lastNote)) {
            seen.append(lastNote = String.valueOf(token)).append(' ');
        }
    }

    /** Puts the player, full of health, on the floor at x looking right (or left), the view on it. */
    private static void standAt(int x, boolean left) throws Exception {
        putAt(x, 215, left);
    }

    private static void putAt(int x, int y, boolean left) throws Exception {
        Object p = GameRunner.player();
        GameRunner.placePlayer(x);
        GameRunner.set(p, "posY", y);
        GameRunner.set(p, "fixedY", y << 8);
        GameRunner.set(p, "facingLeft", left);
        GameRunner.set(p, "health", 52);
        GameRunner.call("initCamera");
        GameRunner.waitFrames(4);
        GameRunner.call("initCamera");
        GameRunner.waitFrames(2);
    }

    /** The slam hazard waits 1.5 s, opens its reach (30) and after 1125 ms slams (1), its reach growing; a hit costs 10. */
    @Test
    public void m01TheSlamHazardHitsThePlayerStandingInIt() throws Exception {
        Object slam = GameRunner.actorOfKind(131);
        standAt(1400, false);
        int reach = 0;
        boolean slammed = false;
        for (GameRunner.Deadline limit = new GameRunner.Deadline(6000); limit.inTime() && player("health") == 52;) {
            if (of(slam, "state") == 1) {
                slammed = true;
                reach = Math.max(reach, of(slam, "attackX"));
            }
            Thread.sleep(5);
        }
        assertTrue("it slams (state 1)", slammed);
        assertTrue("its reach open: " + reach, reach >= 30);
        assertEquals("a slam costs 10", 42, player("health"));
    }

    /** Away from the player the guard walks its span (state 100), turns at its ends (97, 99) and walks back. */
    @Test
    public void m02TheGuardPatrols() throws Exception {
        Object guard = GameRunner.actorOfKind(130);
        standAt(1450, false);
        int min = 9999, max = 0;
        boolean turned = false;
        for (GameRunner.Deadline limit = new GameRunner.Deadline(5000); limit.inTime(); Thread.sleep(10)) {
            int x = of(guard, "posX"), s = of(guard, "state");
            min = Math.min(min, x);
            max = Math.max(max, x);
            turned |= s == 97 || s == 99;
        }
        assertTrue("it turned", turned);
        assertTrue("walked the span: " + min + "-" + max, min < 1660 && max > 1740);
    }

    /** Near the player (in its span) the guard turns to it, closes in and strikes (111): the player loses health. */
    @Test
    public void m03TheGuardNoticesAndStrikes() throws Exception {
        Object guard = GameRunner.actorOfKind(130);
        standAt(of(guard, "posX") - 20, false);
        boolean struck = false;
        StringBuilder seen = new StringBuilder();
        for (GameRunner.Deadline limit = new GameRunner.Deadline(6000); limit.inTime() && player("health") == 52;) {
            int s = of(guard, "state");
            struck |= s == 111;
            note(seen, s);
            Thread.sleep(10);
        }
        assertTrue("it strikes (111): " + seen, struck);
        assertTrue("the player is hurt", player("health") < 52);
    }

    /**
     * Holding block (key 109: state 60) and facing the guard, the player parries its strike (111) unhurt; as the
     * strike ends its counter throws the player back (146).
     */
    @Test
    public void m03bThePlayerParriesTheGuardsBlow() throws Exception {
        Object guard = GameRunner.actorOfKind(130);
        standAt(of(guard, "posX") - 100, false);
        key(109, true);
        for (GameRunner.Deadline limit = new GameRunner.Deadline(3000); limit.inTime() && player("state") != 60;) {
            Thread.sleep(5);
        }
        // Blocking already, into its blade's reach; watched from this frame on (its strike may come in the next frames).
        GameRunner.placePlayer(of(guard, "posX") - 20);
        boolean parried = false, thrown = false;
        StringBuilder seen = new StringBuilder();
        for (GameRunner.Deadline limit = new GameRunner.Deadline(8000); limit.inTime() && !thrown; Thread.sleep(5)) {
            int g = of(guard, "state"), p = player("state");
            if (!parried && p != 60) {
                GameRunner.set(GameRunner.player(), "health", 52); // not blocking yet
            }
            parried |= g == 111 && p == 60;
            thrown = parried && p == 146;
            note(seen, g + "/" + p + ":" + player("health"));
        }
        key(109, false);
        assertTrue("blocking through its strike (111, the player 60): " + seen, parried);
        assertTrue("the counter throws the player back (146): " + seen, thrown);
        assertEquals("the parried blow does no harm: " + seen, 52, player("health"));
    }

    /**
     * Weakened (hp 500, at most 60%), the guard striking a player who faces it with FIRE held is grabbed (145, the
     * player 249): FIRE held wins the tug of war (the player 0, the guard 104).
     */
    @Test
    public void m04TheGuardIsGrabbedAndLosesTheTugOfWar() throws Exception {
        Object guard = GameRunner.actorOfKind(130);
        GameRunner.set(guard, "health", 500);
        standAt(of(guard, "posX") - 50, false);
        key(GameRunner.FIRE, true);
        boolean grabbed = false, won = false;
        StringBuilder seen = new StringBuilder();
        for (GameRunner.Deadline limit = new GameRunner.Deadline(8000); limit.inTime() && !won; Thread.sleep(5)) {
            int g = of(guard, "state"), p = player("state");
            grabbed |= g == 145 && p == 249;
            won = grabbed && g == 104;
            note(seen, g + "/" + p);
            if (player("health") < 30) {
                GameRunner.set(GameRunner.player(), "health", 52);
            }
        }
        key(GameRunner.FIRE, false);
        assertTrue("grabbed (145, the player 249): " + seen, grabbed);
        assertTrue("the tug of war won (104)", won);
    }

    /**
     * At a quarter of its hp the guard offers the finisher: FIRE held in front of it starts it (193), also from 24 px off
     * (the weakened guard strikes from within 40 and does not close in); it dies.
     */
    @Test
    public void m05TheFinisherEndsTheGuard() throws Exception {
        Object guard = GameRunner.actorOfKind(130);
        GameRunner.set(guard, "health", 200);
        standAt(of(guard, "posX") - 40, false);
        key(GameRunner.FIRE, true);
        boolean finisher = false, falls = false;
        StringBuilder seen = new StringBuilder();
        for (GameRunner.Deadline limit = new GameRunner.Deadline(8000); limit.inTime() && GameRunner.actorOfKind(130) != null; Thread.sleep(5)) {
            finisher |= player("state") == 193;
            falls |= of(guard, "state") == 116;
            note(seen, of(guard, "state") + "/" + player("state") + ":" + of(guard, "health"));
        }
        key(GameRunner.FIRE, false);
        assertTrue("the finisher (193): " + seen, finisher);
        assertTrue("it falls (116)", falls);
        assertTrue("and is gone", GameRunner.actorOfKind(130) == null);
    }

    /**
     * Once a member is engaged (past state 3) the group picks one of its two soldiers (counters[3] 1), who goes in to
     * attack (38) while the other, never picked, waits (counters[3] 2: 30).
     */
    @Test
    public void m06TheGroupPicksOneAttacker() throws Exception {
        Object[] s = new Object[2];
        for (Object o : (Object[]) GameRunner.get("actors")) {
            if (o != null && of(o, "kind2") == 85 && of(o, "posX") > 2000) {
                s[s[0] == null ? 0 : 1] = o;
            }
        }
        boolean[] picked = new boolean[2], attacks = new boolean[2], waits = new boolean[2];
        StringBuilder seen = new StringBuilder();
        GameRunner.placePlayer(2200);
        GameRunner.call("initCamera");
        for (GameRunner.Deadline limit = new GameRunner.Deadline(6000); limit.inTime(); Thread.sleep(2)) {
            for (int i = 0; i < 2; i++) {
                picked[i] |= ((int[]) GameRunner.get(s[i], "counters"))[3] == 1;
                attacks[i] |= of(s[i], "state") == 38;
                waits[i] |= of(s[i], "state") == 30;
            }
            note(seen, of(s[0], "state") + "/" + of(s[1], "state"));
            GameRunner.set(GameRunner.player(), "health", 52);
        }
        int c = picked[0] ? 0 : 1;
        assertTrue("one is picked", picked[0] != picked[1]);
        assertTrue("it attacks (38): " + seen, attacks[c]);
        assertTrue("the other waits (30)", waits[1 - c]);
    }

    /**
     * The view (Actor.computeCameraPosition) leans toward the nearest live target of the first listed kind: soldier 93
     * 30 px left of the player draws it, and 94 170 px right (past rangeX 160) changes nothing, counted or not (0x20).
     */
    @Test
    public void m06bTheViewLeansTowardTheNearestSoldier() throws Exception {
        standAt(2200, false);
        final Object p = GameRunner.player(), near = GameRunner.call("findActorById", 93), far = GameRunner.call("findActorById", 94);
        final java.lang.reflect.Method reset = p.getClass().getClassLoader().loadClass("GameCanvas").getDeclaredMethod("resetCameraTarget"),
                compute = p.getClass().getDeclaredMethod("computeCameraPosition", boolean.class);
        reset.setAccessible(true);
        compute.setAccessible(true);
        final int[] x = new int[3]; // both counted, 94 not, neither
        GameRunner.betweenFrames(() -> {
            int[] was = {of(near, "posX"), of(near, "posY"), of(far, "posX"), of(far, "posY"), of(near, "flags"), of(far, "flags")};
            GameRunner.set(near, "posX", player("posX") - 30);
            GameRunner.set(far, "posX", player("posX") + 170);
            GameRunner.set(near, "posY", player("posY"));
            GameRunner.set(far, "posY", player("posY"));
            for (int i = 0; i < 3; i++) {
                GameRunner.set(far, "flags", i > 0 ? was[5] | 0x20 : was[5]);
                GameRunner.set(near, "flags", i > 1 ? was[4] | 0x20 : was[4]);
                reset.invoke(null);
                compute.invoke(p, Boolean.TRUE);
                x[i] = ((int[]) GameRunner.get("cameraTarget"))[0];
            }
            GameRunner.set(near, "posX", was[0]);
            GameRunner.set(near, "posY", was[1]);
            GameRunner.set(far, "posX", was[2]);
            GameRunner.set(far, "posY", was[3]);
            GameRunner.set(near, "flags", was[4]);
            GameRunner.set(far, "flags", was[5]);
            reset.invoke(null);
            return true;
        });
        assertTrue("93 alone draws the view: " + x[1] + " (none: " + x[2] + ")", x[1] != x[2]);
        assertEquals("94, farther, leaves its lean toward 93", x[1], x[0]);
    }

    /**
     * The climber waits on its wall (118) until the player comes within its range (200), climbs down to it (89) and
     * strikes (106); a player beside it is hit (234). The player's blade touching it knocks it off (158); once the
     * blade is off it, it falls away below the view.
     */
    @Test
    public void m07TheClimberComesDownStrikesAndIsKnockedOff() throws Exception {
        Object climber = GameRunner.actorOfKind(132);
        assertEquals("waits on its wall", 118, of(climber, "state"));
        standAt(2500, false);
        boolean chased = false;
        StringBuilder seen = new StringBuilder();
        for (GameRunner.Deadline limit = new GameRunner.Deadline(8000); limit.inTime() && of(climber, "state") != 106; Thread.sleep(5)) {
            chased |= of(climber, "state") == 89;
            note(seen, of(climber, "state") + ":" + of(climber, "posX") + "," + of(climber, "posY") + "/" + player("state"));
        }
        assertTrue("it climbs to the player (89): " + seen, chased);
        assertEquals("and strikes (106)", 106, of(climber, "state"));
        assertTrue("it came on toward the player", of(climber, "posX") < 2600);
        putAt(of(climber, "posX") - 12, of(climber, "posY"), true);
        boolean hit = false;
        for (GameRunner.Deadline limit = new GameRunner.Deadline(5000); limit.inTime() && !hit; Thread.sleep(5)) {
            hit = player("state") == 234;
        }
        assertTrue("the player beside it is hit (234)", hit);
        assertTrue("and hurt", player("health") < 52);
        for (GameRunner.Deadline limit = new GameRunner.Deadline(5000); limit.inTime() && of(climber, "state") != 158;) {
            standAt(of(climber, "posX") - 12, false);
            GameRunner.press(GameRunner.FIRE);
        }
        assertEquals("knocked off (158)", 158, of(climber, "state"));
        standAt(2420, false); // it falls once the blade is off it
        for (GameRunner.Deadline limit = new GameRunner.Deadline(5000); limit.inTime() && GameRunner.actorOfKind(132) != null;) {
            Thread.sleep(20);
        }
        assertTrue("it falls away", GameRunner.actorOfKind(132) == null);
    }
}
