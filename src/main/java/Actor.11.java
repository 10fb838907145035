import javax.microedition.lcdui.Graphics;

public final class Actor implements Settings, GlyphIndexTable {
    private int fixedY;
    public int flags;

    public int lastState = -1;
    public int state = -1;

    public int frame;

    private int[] bounds;

    public Sprite sprite;
    public Actor target;
    public Actor target2;
    public int velX;
    public int velY;

    public int accelX;
    public int accelY;

    public int posX;
    public int posY;

    public int depth;

    public short[] stats = null;

    public static int[][] pathCache = new int[100][];
    public static int[] buffer = new int[100];
    private static int[] bitTable = new int[32];

    public boolean facingLeft;

    public int kind2;

    public int action;
    private int delay;
    private int fallDistance;
    public int health;
    private int cooldown3;

    private int timer;
    public boolean actionDone;
    private int arrivalAction;
    private int ceilingTimer;
    private int argument;
    private int knockbackX;
    private int mode2;
    public int spawnId;
    public static boolean debug = false;

    private static boolean charging;
    private static int cycleLength;

    private Actor parent;

    private static int[] keyMap = {97, 98, 100, 100, 149, 151, 152, 265, 194, 195, 136, 65568, 65568, 65568, 16388,
            65568, 65568, 65568, 65568, 65568, 65568, 65568, 98, 100, 149, 265, 151, -1, -1, 195, 195, 136, 136};

    private boolean dead;

    public static Graphics graphics;

    static boolean debugMode2;
    private static int cooldown2;

    public static boolean debugMode3;
    private static boolean isLocked;
    private static boolean exploded;
    private static boolean cheatMode;
    private static boolean hideTitle;
    private static boolean bossActive;
    private static boolean climbing;
    public static boolean clampX;
    public static int activeIndex;
    public static int bestScoreD;
    public static boolean cameraLocked;

    private static boolean armed;
    private int distance;
    private static int[] maxHealthTable;
    public static short[][] spriteFrames;

    public static byte[] rawData;

    public int state2;

    public static int bonus;

    private static int[][] collisionTable;

    private static int[][] curveTable;

    public static int aiDisabled;

    public static int counterF;

    private static int[] targetTypes;

    public static boolean switchState;

    private static Actor arrowRight;

    private static int[] cacheHint;

    private static int[] frameSetB;

    private void updateBehavior() {
        boolean levelTransition = false;
        if (this.argument == 99) {
            levelTransition = true;
        }
        short startLevelId = this.stats[19];
        boolean shouldTrigger = false;
        // stats[19] == -1 means there is no gate actor. The gate is kind 88 with state2 4, or kind
        // 84 whose state differs from its stats[7].
        if (startLevelId == -1) {
            shouldTrigger = true;
        } else {
            Actor actor;
            if ((actor = GameCanvas.findActorById(startLevelId)).kind2 == 88) {
                if (actor.state2 == 4) {
                    shouldTrigger = true;
                }
            } else if (actor.kind2 == 84) {
                shouldTrigger = (actor.state != actor.stats[7]);
            }
        }
        // Most cases end in return; a break falls through to removeActor below, so break means the
        // trigger fires once and is removed.
        switch (this.state) {
        default:
            return;
        case 17:
            if (this.target2 == null && this.spawnId != -1)
                this.target2 = GameCanvas.findActorById(this.spawnId);
            if (this.target2 == null)
                this.target2 = GameCanvas.player;
            if (intersects(this.target2.bounds,
                    this.bounds)) {
                Actor actor1 = GameCanvas.findActorById(
                        this.mode2);
                if (actor1 != null) {
                    actor1.accelY = 0;
                    actor1.accelX = 0;
                    actor1.velY = 0;
                    actor1.velX = 0;
                    // argument 0 with knockbackX 1 leaves actor1 where it is. Any other pair moves
                    // it to (argument, knockbackX).
                    if (this.argument != 0 ||
                            this.knockbackX != 1) {
                        actor1.posX = this.argument;
                        actor1.posY = this.knockbackX;
                    }
                    if (this.arrivalAction >= 0)
                        actor1.setAction(this.arrivalAction);
                }
                break;
            }
            return;
        case 19:
            if (arrowRight == null) {
                return;
            }
            if (!arrowRight.touchesRect(this.bounds)) {
                return;
            }
            if (this.mode2 != -1) {
                if (this.argument == 99 || this.argument == 999 || this.argument == 100) {
                    GameCanvas.hideButtons = true;
                }
                GameCanvas.startEvent(GameCanvas.findEvent(this.mode2), levelTransition, (this.argument == 100));
            }
            arrowRight.applyCommand(47, 0, 0, this);
            return;
        case 0:
        case 8:
        case 18:
            if (this.target2 == null)
                this.target2 = GameCanvas.player;
            if (!this.target2.isIdle() &&
                    intersects(this.target2.bounds,
                            this.bounds) &&
                    shouldTrigger) {
                if (this.target2.canInterrupt() && this.target2.checkFallDamage())
                    return;
                activateTarget(this.mode2, this.argument,
                        this.stats[11]);
                break;
            }
            return;
        case 20:
            if (this.target2 == null && this.spawnId != -1)
                this.target2 = GameCanvas.findActorById(this.spawnId);
            if (this.target2 == null) {
                this.target2 = GameCanvas.player;
                return;
            }
            if (intersects(this.target2.bounds, this.bounds)) {
                activateTarget(this.mode2, this.argument, -1);
                // When stats[17] is nonzero the trigger stays, and it fires again on every
                // overlapping frame.
                if (this.stats[17] == 0) {
                    break;
                }
            }
            return;
        case 21:
            // armed is reset on every call and set only on a frame when the player overlaps this
            // trigger and shouldTrigger holds.
            armed = false;
            if (this.target2 == null && this.spawnId != -1)
                this.target2 = GameCanvas.findActorById(this.spawnId);
            if (this.target2 == null) {
                this.target2 = GameCanvas.player;
                return;
            }
            if (GameCanvas.player.health > 0 && (GameCanvas.player.dead || GameCanvas.player.parent != null)) {
                if (debugMode3 || (!GameCanvas.godMode && GameCanvas.stats[5] < 31) || GameCanvas.isEventRunning()) {
                    return;
                }
                boolean match = false;
                if (intersects(this.target2.bounds, this.bounds) && shouldTrigger) {
                    match = true;
                }
                if (match) {
                    armed = true;
                }
                if (match && GameCanvas.isPressed(65568) && (
                        !canStandHere() || GameCanvas.player.state == 97)) {
                    if (this.stats[17] == 1)
                        GameCanvas.resetEvents();
                    activateTarget(this.mode2, this.argument, -1);
                    GameCanvas.flags = this.stats[16];
                    GameCanvas.cameraX = 0;
                    debugMode3 = true;
                    armed = false;
                    GameCanvas.player.setAction(0);
                    GameCanvas.stopMusic();
                    GameCanvas.playTrack(17, 1);
                    GameCanvas.playSfx(26, 1, 4);
                    GameCanvas.stats[5] = 0;
                    if (this.stats[17] == 0) {
                        this.flags |= 0x20;
                        break;
                    }
                }
            }
            return;
        case 15:
            // With a spawnId, the trigger waits for that actor to disappear or go idle. Otherwise
            // it counts actors of the watched kinds.
            if (this.spawnId > 0) {
                this.target2 = GameCanvas.findActorById(this.spawnId);
            }
            if (this.spawnId > 0) {
                if (this.target2 == null || this.target2.isIdle()) {
                    activateTarget(this.mode2, this.argument, -1);
                    break;
                }
                return;
            }
            // counts live actors of the watched kinds still inside this trigger's area
            int match = 0;
            for (int i = 0; i < GameCanvas.actorCount; i++) {
                Actor actor;
                if (
                        (actor = GameCanvas.actors[i]) != null &&
                                pointInRect(actor.posX,
                                        actor.posY, this.bounds)) {
                    for (int t = 0; t < targetTypes.length; t++) {
                        if (
                                actor.kind2 == targetTypes[t]) {
                            if (!actor.isIdle())
                                match++;
                        }
                    }
                }
            }
            // If targetTypes is empty, the count stays 0 and the trigger fires at once.
            if (match == 0) {
                activateTarget(this.mode2, this.argument, -1); break;
            }
            return;
        case 3:
            // charging and cycleLength are static, so only one charge runs at a time across all
            // actors.
            if (charging) {
                if (--this.timer <= 0) {
                    resetCharge();
                    this.flags |= 0x20;
                    break;
                }
                return;
            }
            if (intersects(GameCanvas.player.bounds,
                    this.bounds)) {
                int len = this.knockbackX;
                charging = true;
                cycleLength = len;
                // cycleLength is kept at 1 or more.
                if (len <= 0) {
                    cycleLength = 1;
                }
                // Integer division. For example, argument 660 gives 10 calls before the reset, and
                // values under 66 give 0, which ends the charge on the next call.
                this.timer = this.argument / 66;
                return;
            }
            return;
        case 11:
            GameCanvas.setState(12);
            return;
        case 4:
            if ((GameCanvas.player.state != 186 &&
                    intersects(GameCanvas.player.bounds,
                            this.bounds)) ||
                    (
                            GameCanvas.levelTypes[GameCanvas.currentMode] == 2 &&
                                    this.depth < GameCanvas.levelTime >> 8)) {
                if (GameCanvas.levelTypes[GameCanvas.currentMode] == 2) {
                    GameCanvas.countdownTimer = 1;
                    break;
                }
                if (GameCanvas.mode == 2)
                    GameCanvas.finished = true;
                GameCanvas.setState(15);
                return;
            }
            return;
        }
        GameCanvas.removeActor(this);
    }

    private static void resetCharge() {
        charging = false;
        GameCanvas.countdown = 0;
    }

    private static void activateTarget(int targetId, int startLevel, int respawnTime) {
        boolean transitionToHud = false;
        if (startLevel == 99) {
            transitionToHud = true;
        }
        // A level id wins over an actor with the same id, and then no actor is touched.
        if (GameCanvas.findEvent(targetId) > -1) {
            if (startLevel == 99 || startLevel == 999 || startLevel == 100) {
                GameCanvas.hideButtons = true;
            }
            GameCanvas.startEvent(GameCanvas.findEvent(targetId), transitionToHud, (startLevel == 100));
            return;
        }

        Actor actor;
        if ((actor = GameCanvas.findActorById(targetId)) == null) {
            return;
        }
        switch (actor.kind2) {
            case 84:
                // Keeps the group of four (state / 4) and moves the low two bits by 2. State 5
                // gives 4 + (1 + 2) % 4 = 7, and state 7 gives 5, so each call swaps the pair
                // within the group.
                actor.setAction((actor.state / 4 << 2) + (actor.state % 4 + 2) % 4);
                break;

            case 98:
                switchState = !switchState;
                break;

            case 92:
                if (actor.state == 0) {
                    actor.setAction(1);
                }
                break;

            case 96:
                actor.setAction(3);
                actor.action = -50;
                actor.frame = 0;
                actor.posX = GameCanvas.cameraX2 +
                        (SCREEN_WIDTH >> 1);
                actor.posY = GameCanvas.cameraY2 +
                        (SCREEN_HEIGHT >> 1);
                break;

            case 134:
                actor.action = -50;
                actor.frame = 0;
                actor.posY = GameCanvas.cameraY2;
                // The shift scales by 256. The callers in updateBehavior's cases 15, 20 and 21
                // pass -1, which gives -256.
                actor.velY = respawnTime << 8;
                break;

            case 0:
                cooldown2 = 0;
                actor.setAction(174);
                break;
        }
        // Every actor that is found has state2 toggled, whatever its kind. Any value other than 0
        // becomes 0.
        if (actor.state2 == 0) {
            actor.state2 = 1;
        } else {
            actor.state2 = 0;
        }
    }

    private boolean isIdle() {
        if ((this.flags & 0x20) != 0) {
            return true;
        }
        if (this.kind2 == 85 || this.kind2 == 86
                || this.kind2 == 110 ||
                this.kind2 == 130 || this.kind2 == 132) {
            return canBeHit();

        } else if (this.kind2 == 137) {
            if (this.state == 3)
                return true;
            return false;
        } else if (this.kind2 == 121) {
            if (this.state == 8)
                return true;
            return false;
        } else if (this.kind2 == 140) {
            if (this.state == 8)
                return true;
            return false;
        } else if (this.kind2 == 100) {
            return canBeHit();
        } else if (this.kind2 == 0) {
            if (this.state == 240 || this.state == 186 || this.state == 293 || this.state == 294)
                return true;
            return false;
        } else if (this.kind2 == 136) {
            if (this.state == 7 || ((this.health < 0) && ((this.flags & 0x20) != 0)))
                return true;
            return false;
        } else if ((this.flags & 0x20) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private void checkTriggers() {
        // The id in stats[9] refreshes target2 only when target2 is already set.
        if (this.target2 != null && this.stats[9] != -1) {
            this.target2 =
                    GameCanvas.findActorById(this.stats[9]);
        }
        if (this.target2 != null) {
            // Anchors this actor to target2 so that both stats[2]/stats[3] offset points line up.
            this.posX = this.target2.posX +
                    this.target2.stats[2] - this.stats[2];
            this.posY = this.target2.posY +
                    this.target2.stats[3] - this.stats[3];
        }
        updateBounds();
        Actor player;
        if ((player = GameCanvas.player).isIdle())
            return;
        if (intersects(player.bounds,
                this.bounds) && (this.stats[22] & 2) != 0) {
            player.actionDone = true;
        }
        if (this.state2 == 2 && !GameCanvas.isEventRunning()) {
            if (this.stats[7] == 99 || this.stats[7] == 999) {
                GameCanvas.hideButtons = true;
            }
            GameCanvas.startEvent(GameCanvas.findEvent(this.delay), false, false);
            this.state2 = 1;
        }
        // Cleared on every call, so it stays true only while the player overlaps a trigger with
        // flag 0x40.
        isLocked = false;
        // Nothing else runs while a level this trigger started is still active.
        if (this.state2 == 1 && GameCanvas.isEventRunning()) {
            return;
        }
        // state2 1 means this trigger started a level. Once that level ends, the trigger is either
        // removed (stats[24] == 0) or set back to 0 and reused.
        if (this.state2 == 1) {
            if ((this.stats[22] & 1) != 0) {
                applySpeed(2);
            }
            if (this.stats[24] == 0) {
                GameCanvas.removeActor(this);
                return;
            } else {
                this.state2 = 0;
                GameCanvas.resetEvents();
                return;
            }
        }
        if (intersects(player.bounds,
                this.bounds)) {
            this.timer++;
            if ((this.stats[22] & 0x40) != 0) {
                isLocked = true;
            }
            boolean match = false;
            short nextId = -1;
            if (this.stats[17] != -1) {
                // each base key bit also accepts its alternate key bit
                int mask;
                if (((mask = this.stats[15]) &
                        4) != 0) {
                    mask |= 16388;
                }
                if ((mask & 0x10) != 0) {
                    mask |= 4112;
                }
                if ((mask & 0x40) != 0) {
                    mask |= 8256;
                }
                if ((mask & 0x100) != 0) {
                    mask |= 33024;
                }
                if ((mask & 0x20) != 0) {
                    mask |= 65568;
                }
                // With flag 0x10, health holds the animFrame of the last press, not hit points.
                // The trigger fires stats[17] once no press has come for more than cellSize
                // frames.
                if ((this.stats[22] & 0x10) != 0) {
                    if (this.health == 0) {
                        this.health = GameCanvas.animFrame;
                    }
                    if (GameCanvas.isPressed(mask)) {
                        this.health = GameCanvas.animFrame;
                        GameCanvas.clearInputState();
                    } else if (GameCanvas.animFrame -
                            this.health > ScreenConfig.cellSize) {
                        nextId = this.stats[17];
                        match = true;
                        GameCanvas.clearInputState();
                    }
                } else if ((this.stats[22] & 0x20) != 0) {

                    // With flag 0x20, a filled gauge picks stats[17], and bonus falling to -30 or
                    // lower picks stats[23]. bonus is reset to 0 on either outcome.
                    if (chargeGauge(mask, 60, 8, 1)) {
                        bonus = 0;
                        nextId = this.stats[17];
                        match = true;
                    } else if (bonus <= -30) {
                        bonus = 0;
                        nextId = this.stats[23];
                        match = true;
                    }
                } else {
                    // A nonzero stats[11] is a frame limit that picks stats[23] once passed.
                    // Otherwise a mask of 0 fires on the first overlapping frame.
                    if (this.stats[11] != 0 &&
                            this.timer > this.stats[11]) {
                        nextId = this.stats[23];
                        match = true;
                        GameCanvas.clearInputState();
                    } else if (mask == 0 ||
                            GameCanvas.isPressed(mask)) {
                        nextId = this.stats[17];
                        match = true;
                        GameCanvas.clearInputState();
                    }
                }
            }
            // This second choice is checked after the first one. If both match in one frame,
            // stats[18] overrides nextId.
            if (this.stats[18] != -1) {
                int mask;
                if (((mask = this.stats[16]) &
                        4) != 0) {
                    mask |= 16388;
                }
                if ((mask & 0x10) != 0) {
                    mask |= 4112;
                }
                if ((mask & 0x40) != 0) {
                    mask |= 8256;
                }
                if ((mask & 0x100) != 0) {
                    mask |= 33024;
                }
                if ((mask & 0x20) != 0) {
                    mask |= 65568;
                }
                if (mask == 0 ||
                        GameCanvas.isPressed(mask)) {
                    nextId = this.stats[18];
                    match = true;
                    GameCanvas.clearInputState();
                }
            }
            if (match) {
                debugMode2 = true;
                if (this.target2 != null) {
                    aiDisabled = this.target2.posX -
                            this.stats[19];
                    counterF = this.target2.posY -
                            this.stats[20];
                } else {
                    aiDisabled = this.posX -
                            this.stats[19];
                    counterF = this.posY -
                            this.stats[20];
                }
                // With flag 4 and a level already running, the choice is parked in delay with
                // state2 = 2. The block near the top of this method starts it once no level is
                // active.
                if ((this.stats[22] & 4) != 0 && GameCanvas.isEventRunning()) {
                    this.state2 = 2;
                    this.delay = nextId;
                    return;
                }
                // Flag 8 ends every running level and clears actionDone on all actors before the
                // new level starts.
                if ((this.stats[22] & 8) != 0) {
                    GameCanvas.stopAllEvents();
                    GameCanvas.hideButtons = false;
                    for (int i = 0; i < GameCanvas.actorCount; i++) {
                        Actor actor;
                        if (
                                (actor = GameCanvas.actors[i]) !=
                                        null) {
                            actor.actionDone = false;
                        }
                    }
                }
                if (this.stats[7] == 99) {
                    GameCanvas.hideButtons = true;
                }
                GameCanvas.startEvent(GameCanvas.findEvent(nextId), false, false);
                this.state2 = 1;

            } else if ((this.stats[22] & 4) != 0 && !GameCanvas.isEventRunning() &&
                    this.timer > ScreenConfig.cellSize &&
                    this.stats[23] != -1) {
                short next;
                GameCanvas.startEvent(GameCanvas.findEvent(next = this.stats[23]), false, false);
                this.state2 = 1;
            }
        }
    }

    private void takeDamage(int amount) {
        // Keeps the health from before this hit.
        this.fallDistance = this.health;
        // Worked numbers in mode 0: the player in round 1 takes ×2 on level type 2 and ×8
        // otherwise, and ×100 in round 2. Kind 118 takes ×8 in round 1 and ×10 in round 2, so 5
        // becomes 40 in round 1.
        if (GameCanvas.mode == 0) {
            if (this == GameCanvas.player) {
                if (GameCanvas.currentRound == 1) {
                    if (GameCanvas.levelTypes[
                            GameCanvas.currentMode] == 2) {
                        amount <<= 1;
                    } else {
                        amount <<= 3;
                    }
                } else if (GameCanvas.currentRound == 2) {
                    amount *= 100;
                }
            } else if (this.kind2 == 118) {
                if (GameCanvas.currentRound == 1) {
                    amount <<= 3;
                } else if (GameCanvas.currentRound == 2) {
                    amount *= 10;
                }
            }
        }
        // Set even when the hit is skipped below.
        GameCanvas.difficulty = 16;

        if ((debug || GameCanvas.godMode) && this == GameCanvas.player) {
            return;
        }
        if (GameCanvas.mode == 2 && this == GameCanvas.player && GameCanvas.bonusCount > 0)
            amount *= GameCanvas.bonusCount;
        // cooldown3 adds up all damage taken. It is never reset here.
        this.cooldown3 += amount;
        this.health -= amount;
    }

    private boolean isOnFacingSide(Actor other) {
        // Equal x counts as the right-hand side, so it is true only when facing right.
        if (other.posX < this.posX == this.facingLeft) {
            return true;
        }
        return false;
    }

    private void setEffectPosition(int col, int x, int y) {
        // Only the first call creates the effect and resets its facing. Later calls only move it.
        if (this.target == null) {
            spawnChild(7, 4, col, 302);
            this.target.posX = x;
            this.target.posY = y;
            this.target.facingLeft = false;
            return;
        }
        this.target.posX = x;
        this.target.posY = y;
    }

    private boolean isPlayerBehind() {
        // The midpoint of bounds[0] and bounds[2], e.g. 100..140 gives 120. True when the player
        // faces toward that midpoint, and always true when the player is exactly on it.
        if ((GameCanvas.player.posX <= (
                this.bounds[0] + this.bounds[2]) >> 1 && !GameCanvas.player.facingLeft) ||
                (GameCanvas.player.posX >= (
                        this.bounds[0] + this.bounds[2]) >> 1 && GameCanvas.player.facingLeft)) {
            return true;
        }
        return false;
    }

    private void alignToPlayer() {
        Actor player = GameCanvas.player;
        int diff;
        // distance is the edge-to-edge gap, e.g. this at 100..140 and the player at 60..90 gives
        // 100 - 90 = 10. It is negative when the two overlap, and 0 when both share an x.
        if ((diff = this.posX - player.posX) > 0) {
            this.distance = this.bounds[0] - player.bounds[2];

        } else if (diff < 0) {
            int width = this.bounds[2];
            this.distance = player.bounds[0] - width;

        } else {
            this.distance = 0;
        }
    }

    private void interactWithPlayer() {
        switch (this.state) {
        case 0:
        case 1:
            if ((isWalkableTile(GameCanvas.player.state) ||
                    GameCanvas.player.state == 23 ||
                    GameCanvas.player.state == 24 ||
                    GameCanvas.player.state == 20 ||
                    GameCanvas.player.state == 21 ||
                    GameCanvas.player.state == 19)
                    &&
                    intersects(GameCanvas.player.bounds,
                            this.bounds) &&
                    GameCanvas.player.lastState != 50 &&
                    GameCanvas.player.lastState != 53) {
                // Input is cleared before the player is snapped onto this actor with zero
                // velocity.
                GameCanvas.clearInputState();
                GameCanvas.player.posX = this.posX;
                GameCanvas.player.posY = this.posY;
                Actor player = GameCanvas.player;
                GameCanvas.player.velY = 0;
                player.velX = 0;
                GameCanvas.player.setAction(this.ceilingTimer == 1 ? 48 :50);
            }
            // Sets cheatMode whenever a ceilingTimer 1 actor overlaps the player, even when the
            // snap above was skipped.
            if (this.ceilingTimer == 1 && intersects(GameCanvas.player.bounds, this.bounds)) {
                cheatMode = true;
                if (this.target2 == null && this.spawnId != -1) {
                    this.target2 = GameCanvas.findActorById(this.spawnId);
                }
            }
            break;
        }
    }

}
