public final class Actor implements Settings, GlyphIndexTable {
    private int fixedX;
    private int fixedY;
    private int birthTick;
    public int flags;
    public int lastState = -1;
    public int state = -1;
    public int frame;
    private int[] bounds;
    private int[] hitBox;
    private int[] coordsBase;
    private boolean onGround;
    public Sprite sprite;
    public Actor target;
    public Actor target2;
    public int velX;
    public int velY;
    private int camOffsetY;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    public int depth;
    public int groundState;
    public short[] stats = null;
    private Actor[] children = null;
    private int[] counters = null;
    private boolean[] toggles = null;
    public static int[][] pathCache = new int[100][];
    private static int counter;
    static long lastFrameTime = -1L;
    public int kind2;
    public int action;
    private int timer;
    private int argument;
    public int maxHealth = 100;
    public int hitCount;
    private int attackX = -1;
    private int attackY = -1;
    private Actor parent;
    private static Actor focus2;
    public static Actor active;
    private static boolean paused;
    public static short[][] spriteFrames;
    public static byte[] rawData;
    private static int attackTimer2;
    private static boolean flashOn;
    private static boolean buttonLatched;
    private static boolean awaitingRelease;
    public int state2 = 0;
    private int animTick = 0;
    private int animTickB = 0;
    private static int[][] lookupTable2;
    private static long lastCheckTime;
    public static Actor focus;
    private static int[] barEdges;
    private static int[] pathSteps;

    private void updateChase() {
        Actor player = GameCanvas.player;
        switch (state) {
            case 0:
                if (timer > counters[0]) {
                    GameCanvas.playSound(32, 1, 8, false);
                    setAction(1);
                }
                timer += GameCanvas.frameDelta;
                return;
            case 1: {
                int hit = 0;
                int width = bounds[2] - bounds[0];
                int playerWidth = player.coordsBase[2] - player.coordsBase[0];
                // The hit test requires the actor to be ahead of the player by at most currentTemp
                // >> 8 in depth, with the two widths overlapping. Widths 20 and 30 hit when |posX
                // difference| < 25.
                if (depth - player.depth > 0
                        && depth - player.depth <= GameCanvas.currentTemp >> 8
                        && Math.abs(posX - player.posX) < (width + playerWidth) / 2) {
                    hit = 1;
                }
                // Player state 209 is exempt from this hit.
                if (hit != 0 && player.state != 209) {
                    player.applyCommand(44, 0, 0, this);
                }
                if (isAnimDone()) {
                    GameCanvas.removeActor(this);
                }
                break;
            }
        }
    }

    private void updateHunt() {
        Actor player = GameCanvas.player;
        int hit = 0;
        int width = bounds[2] - bounds[0];
        int playerWidth = player.coordsBase[2] - player.coordsBase[0];
        if (depth - player.depth > 0
                && depth - player.depth <= GameCanvas.currentTemp >> 8
                && Math.abs(posX - player.posX) < (width + playerWidth) / 2) {
            hit = 1;
        }
        if (hit != 0 && player.state != 209) {
            player.applyCommand(44, 0, 0, this);
        }
        switch (state) {
            case 0:
                if ((depth - player.depth < 130)
                        && player.posX >= hitBox[0]
                        && player.posX <= hitBox[2]) {
                    createChild(7, 4, 0x1d, 200);
                    // createChild leaves the new actor in the static active. It must be added and
                    // linked before active is cleared, or it is lost.
                    active.posX = 0x78;
                    active.posY = 0x6e;
                    active.depth = player.depth + 1000;
                    active.flags |= 0x10;
                    GameCanvas.addActor(active);
                    setLinked(active);
                    active = null;
                    setAction(1);
                    return;
                }
                break;
            case 1:
                if (depth - player.depth < 5) {
                    GameCanvas.removeActor(target2);
                    setAction(5);
                    return;
                }
                if (GameCanvas.isPressed(16388)) {
                    GameCanvas.removeActor(target2);
                    // The player's camOffsetY is set to a third of the birthTick difference.
                    player.camOffsetY = (birthTick - player.birthTick) / 3;
                    player.setAction(241);
                    setAction(2);
                    return;
                }
                break;
            case 2:
                if (player.onGround) {
                    player.camOffsetY = 0;
                    player.setAction(242);
                    setAction(3);
                    return;
                }
                break;
            case 3:
                if (player.onGround) {
                    GameCanvas.playSfx(27, 1, 0xd);
                    player.camOffsetY = 1024;
                    player.setAction(243);
                    if (stats[7] != -1) {
                        createChild(7, 4, 0x1d, 200);
                        active.posX = 0x78;
                        active.posY = 0x6e;
                        active.depth = player.depth + 1000;
                        active.flags |= 0x10;
                        GameCanvas.addActor(active);
                        setLinked(active);
                        active = null;
                    }
                    setAction(4);
                    return;
                }
                break;
            case 4:
                if (GameCanvas.isPressed(16388)) {
                    GameCanvas.removeActor(target2);
                    // buttonLatched is static and shared by every actor. It is cleared once the
                    // player lands so it does not carry over.
                    buttonLatched = true;
                }
                if (player.onGround) {
                    GameCanvas.removeActor(target2);
                    short id;
                    if ((id = stats[7]) != -1) {
                        if (buttonLatched) {
                            player.camOffsetY = 0;
                            player.setAction(242);
                            Actor other = GameCanvas.findActorById(id);
                            other.setAction(3);
                        } else {
                            player.setAction(214);
                        }
                    } else
                        player.setAction(214);
                    buttonLatched = false;
                    setAction(5);
                }
                break;
        }
    }

    private void updateIdle() {
        boolean hasTarget = false;
        short id;
        // stats[7] == -1 means no linked actor, so children[0] stays null. Otherwise the cycle
        // follows whether that actor is in state stats[8].
        if ((id = stats[7]) != -1) {
            if (children[0] == null)
                children[0] = GameCanvas.findActorById(id);
            hasTarget = children[0].state == stats[8];
        }
        if (isActivated()) {
            // toggles[0] makes the activation sound play only once.
            if (!toggles[0]) {
                GameCanvas.playSfx(-1, 1, 8);
            }
            toggles[0] = true;
        }
        switch (state) {
            case 0:
            case 4:
                if (!hasTarget && children[0] != null) {
                    // States 0–3 and 4–7 are two copies of the same cycle, and state / 4 * 4 picks
                    // the base. For example, state 5 goes to 4 + 3 = 7. The cycle runs 0 → 1
                    // (animation) → 3 (hold) → 2 (animation) → 0.
                    setAction(state / 4 * 4 + 1);
                } else if (attackNearby() && children[0] == null && stats[9] == -1) {
                    if (state == 0) {
                        GameCanvas.playSfx(36, 1, 8);
                        setAction(8);
                    } else
                        setAction(5);
                } else if (stats[9] != -1) {
                    if (timer > stats[9]) {
                        timer = 0;
                        setAction(state / 4 * 4 + 1);
                    }
                    timer += GameCanvas.frameDelta;
                }
                return;
            case 1:
            case 5:
                attackNearby();
                if (isAnimDone()) {
                    setAction(state / 4 * 4 + 3);
                }
                return;
            case 2:
            case 6:
                if (isAnimDone()) {
                    setAction(state / 4 * 4);
                }
                return;
            case 3:
            case 7:
                if (hasTarget && children[0] != null) {
                    setAction(state / 4 * 4 + 2);
                } else if (stats[10] != -1) {
                    if (timer > stats[10]) {
                        timer = 0;
                        setAction(state / 4 * 4 + 2);
                    }
                    timer += GameCanvas.frameDelta;
                }
                return;
            case 10:
                return;
            // State 8 plays once and ends in 10, which does nothing more.
            case 8:
                if (isAnimDone()) {
                    setAction(10);
                }
                return;
        }
    }

    private boolean attackNearby() {
        updateBounds();
        boolean changed = false;
        Actor player = GameCanvas.player;
        if (intersects(hitBox, player.bounds)) {
            player.applyCommand(4, 0x64, 0, this);
            changed = true;
        }
        for (int i = 0; i < GameCanvas.allActorCount; i++) {
            if (GameCanvas.allActors[i] != null) {
                Actor other = GameCanvas.allActors[i];
                if (intersects(hitBox, other.bounds)) {
                    if (other.kind2 == 86) {
                        other.alignCenter(GameCanvas.randomRange(0, 2) == 0 ? 15 : 16);
                        other.emitSparks();
                        other.startSpecial();
                        changed = true;
                    }
                    if (other.kind2 == 100) {
                        other.alignCenter(16);
                        other.emitSparks();
                        other.startSpecial();
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    private void updateScript() {
        if (GameCanvas.currentLayer == null)
            return;
        Actor player = GameCanvas.player;
        switch (state2) {
            case 0:
                if (player.depth > depth) {
                    if (stats[9] == 0) {
                        GameCanvas.currentLayer.camOffsetY = 2048;
                        GameCanvas.currentLayer.velY = -768;
                        GameCanvas.currentLayer.setAction(2);
                        GameCanvas.currentLayer.timer = 0;
                        GameCanvas.playSfx(59, 1, 8);
                        GameCanvas.removeActor(this);
                    } else if (stats[9] == 1) {
                        GameCanvas.currentLayer.setAction(5);
                        GameCanvas.currentLayer.timer = 0;
                        int count = 0;
                        short id;
                        // Each present waypoint id in stats[12..16] is stored as a pair (posX,
                        // depth relative to this trigger) at counters[3 + 2 * slot]. Case 7 of
                        // updateMovement2 reads this same layout, with counters[0] as the count,
                        // counters[1] as the spawn interval and counters[2] as the next index.
                        for (int slot = 0; slot < 5; slot++) {
                            if ((id = stats[slot + 12]) != -1) {
                                Actor item = GameCanvas.findActorById(id);
                                GameCanvas.currentLayer.counters[3 + (slot << 1)] = item.posX;
                                GameCanvas.currentLayer.counters[3 + (slot << 1) + 1] = item.depth - depth;
                                count++;
                            }
                        }
                        GameCanvas.currentLayer.counters[0] = count;
                        GameCanvas.currentLayer.counters[1] = stats[10];
                        GameCanvas.currentLayer.counters[2] = 0;
                        GameCanvas.removeActor(this);
                    } else if (stats[9] == 2) {
                        short id;
                        if ((id = stats[12]) != -1) {
                            GameCanvas.currentLayer.counters[0] = id;
                        }
                        short id2;
                        if ((id2 = stats[13]) != -1) {
                            GameCanvas.currentLayer.counters[1] = id2;
                        }
                        GameCanvas.currentLayer.setAction(8);
                        GameCanvas.removeActor(this);
                        Actor start = GameCanvas.findActorById(GameCanvas.currentLayer.counters[0]);
                        Actor end = GameCanvas.findActorById(GameCanvas.currentLayer.counters[1]);
                        // The path is split into 10 equal steps, and integer division truncates. A
                        // span of 105 gives a step of 10, so the last child lands at start + 90.
                        int stepX = (end.posX - start.posX) / 10;
                        int stepY = (end.depth - start.depth) / 10;
                        for (int step = 0; step < 10; step++) {
                            createChild(52, 0x11, 0, 200);
                            active.velX = 0;
                            active.velY = 0;
                            active.camOffsetY = 0;
                            active.posX = start.posX + stepX * step;
                            active.posY = 0;
                            active.depth = (GameCanvas.levelTime >> 8) - 127 + step * stepY;
                            active.timer = 0;
                            active.counters = new int[1];
                            // Children are staggered by 150, 300, … 1500 so they trigger one after
                            // another along the path.
                            active.counters[0] = 150 * (step + 1);
                            GameCanvas.addActor(active);
                            active = null;
                        }
                    } else if (stats[9] == 3) {
                        short id = stats[10];
                        player.setEffectPosition(id, 140, 130);
                        player.target.flags |= 0x10;
                        flashOn = false;
                        if (id == 67
                                || id == 68
                                || id == 58
                                || id == 59) {
                            flashOn = true;
                        }
                        // Type 3 stays alive in state2 1 until the player passes depth + stats[8].
                        // The other types remove the trigger at once.
                        setAnimState(1);
                    }
                    if (stats[9] == 4) {
                        // counters[0] becomes the delay that case 9 of updateMovement2 waits
                        // before calling chooseMoveAnim on the player.
                        GameCanvas.currentLayer.counters[0] = stats[10];
                        GameCanvas.currentLayer.setAction(9);
                        GameCanvas.removeActor(this);
                    }
                }
                return;
            case 1:
                int limit;
                if ((player.depth > depth + (limit = stats[8])) && stats[9] == 3) {
                    flashOn = false;
                    player.clearChild();
                    GameCanvas.removeActor(this);
                }
                return;
        }
    }

    private void updateMovement2() {
        Actor player = GameCanvas.player;
        if (posY > 55) {
            posY = 55;
            velY = 0;
        }
        if (posY < 0) {
            posY = 0;
            velY = 0;
        }
        // The layer never trails the player by more than 170 depth. Case 4 returns to state 0 only
        // when it sits exactly at that distance and velY has settled.
        if (player.depth - depth > 170) {
            depth = player.depth - 170;
        }
        if (awaitingRelease) {
            if (timer > counters[0]) {
                awaitingRelease = false;
                player.chooseMoveAnim();
            }
            timer += GameCanvas.frameDelta;
        }
        Actor self = this;
        Actor player2;
        boolean flag;
        // The layer counts as touching the player when it is within 40 depth, or when its
        // camOffsetY reach overlaps the player. It is also never allowed level with or ahead of
        // the player.
        if ((player2 = GameCanvas.player).depth - self.depth >= 40
                && self.depth + (self.camOffsetY >> 8) - player2.depth < 0) {
            flag = false;
        } else {
            if (player2.depth - self.depth <= 0) {
                self.depth = player2.depth - 1;
            }
            flag = true;
        }
        boolean flagCopy = flag;
        switch (state) {
            case 0:
                if (GameCanvas.debugMode) {
                    camOffsetY = player.camOffsetY;
                    break;
                }
                if (player.state == 209
                        && player.frame == 0) {
                    camOffsetY = 0x600;
                    velY = -768;
                    setAction(1);
                    break;
                }
                break;
            case 1:
                if (player.depth - depth < 90) {
                    camOffsetY = 0;
                    velY = 768;
                    setAction(4);
                }
                break;
            case 2:
                if (flagCopy) {
                    camOffsetY = player.camOffsetY;
                }
                // timer counts from 0, so sprite flags 0..3 are stepped once each on the first
                // four frames.
                if (timer < 4) {
                    sprite.setFlags(timer);
                }
                timer = timer + 1;
                if (isAnimDone()) {
                    timer = 0;
                    setAction(3);
                }
                break;
            case 3: {
                if (flagCopy) {
                    camOffsetY = player.camOffsetY;
                }
                timer += GameCanvas.frameDelta;
                boolean applied = false;
                if (flagCopy && player.state != 220 && player.state != 209) {
                    GameCanvas.player.applyCommand(44, 0, 0, this);
                    applied = true;
                }
                if (timer >= 2500 || applied) {
                    camOffsetY = 0;
                    velY = 768;
                    timer = 3;
                    setAction(4);
                }
                break;
            }
            case 4:
                // The flags are replayed in reverse (3 down to 0) only when coming from state 3,
                // which sets timer to 3.
                if (lastState == 3) {
                    if (timer >= 0) {
                        sprite.setFlags(timer);
                    }
                }
                timer--;
                if (player.depth - depth > 170) {
                    depth = player.depth - 170;
                }
                if (velY == 0 && depth == player.depth - 170) {
                    camOffsetY = 0x300;
                    setAction(0);
                }
                break;
            case 5:
                if (timer < 4) {
                    sprite.setFlags(timer);
                }
                timer = timer + 1;
                if (isAnimDone()) {
                    timer = 0;
                    argument = 8;
                    setAction(6);
                }
                break;
            case 6: {
                // argument starts at 8, so four frames pass before flags 3..0 are applied.
                if (argument >= 0 && argument < 4) {
                    sprite.setFlags(argument);
                }
                argument = argument - 1;
                int resumeTime = counters[1];
                if (timer > 1125) {
                    // Setting timer to the interval makes case 7 spawn on its first frame.
                    timer = resumeTime;
                    setAction(7);
                    break;
                }
                timer += GameCanvas.frameDelta;
                break;
            }
            case 7: {
                int idx = counters[2];
                int count = counters[0];
                int wait = counters[1];
                if (idx >= count) {
                    setAction(0);
                    return;
                }
                // One child per interval. Once the countdown drops below zero it is reset to wait,
                // and the next frame spawns.
                if (timer >= wait) {
                    int spawnX = counters[3 + (idx << 1)];
                    int spawnY = counters[3 + (idx << 1) + 1];
                    createChild(67, 13, 0, 200);
                    active.attackX = 0x300;
                    active.attackY = 256;
                    active.velX = 0;
                    active.velY = 0;
                    active.camOffsetY = player.camOffsetY;
                    active.posX = spawnX;
                    active.posY = 0;
                    active.depth = player.depth + spawnY;
                    GameCanvas.addActor(active);
                    active = null;
                    counters[2] = counters[2] + 1;
                }
                timer -= GameCanvas.frameDelta;
                if (timer < 0) {
                    timer = wait;
                }
                break;
            }
            case 8:
                if (isAnimDone()) {
                    setAction(0);
                }
                break;
            case 9:
                if (isAnimDone()) {
                    awaitingRelease = true;
                    attackTimer2 = 0;
                    player.camOffsetY = 0;
                    timer = 0;
                    setAction(0);
                }
                break;
        }
    }

    // The state-change message is built but never printed.
    private void setAnimState(int i) {
        new StringBuffer().append(this.kind2).append("changed from ").append(this.state2).append("to ").append(i);
        this.state2 = i;
    }

    private void changeAnimWithFrame(int newAction, int wait) {
        new StringBuffer().append(this.kind2).append("changed from ").append(this.state2).append("to ").append(newAction).append("with new anim :").append(wait);
        this.state2 = newAction;
        // A wait of -1 keeps the current action.
        if (wait != -1) {
            setAction(wait);
        }
    }

    private void setFixedPos(int newFixedX, int newFixedY) {
        this.fixedX = newFixedX;
        this.fixedY = newFixedY;
        // 8 fractional bits are dropped, so 0x1280 gives pixel 0x12.
        this.posX = this.fixedX >> 8;
        this.posY = this.fixedY >> 8;
    }

    private void setPixelPos(int posX2, int posY2) {
        this.posX = posX2;
        this.posY = posY2;
        // Any fractional part is cleared.
        this.fixedX = this.posX << 8;
        this.fixedY = this.posY << 8;
    }

    private void alignToPlayer(int i, int i2, int i3, int i4) {
        // This moves the player onto this actor. i and i2 are not used.
        alignEntity(i3, i4, this, GameCanvas.player);
    }

    private static void alignEntity(int dx, int dy, Actor actor, Actor actor2) {
        Actor moved = actor2;
        // bounds are read as [left, top, right, bottom]. Without any flag the anchor is the
        // centre, but only flagged axes move.
        int anchorX = (actor.bounds[0] + actor.bounds[2]) / 2;
        int anchorY = (actor.bounds[1] + actor.bounds[3]) / 2;
        int moveX = 0;
        int moveY = 0;
        // In dx, bit 2 takes priority over 8, and 8 over 4, for the anchor edge on actor. Bits 16,
        // 64 and 0x20 do the same vertically.
        if ((dx & 2) != 0) {
            anchorX = actor.bounds[0];
            moveX = 1;
        } else if ((dx & 8) != 0) {
            anchorX = actor.bounds[2];
            moveX = 1;
        } else if ((dx & 4) != 0) {
            anchorX = (actor.bounds[0] + actor.bounds[2]) / 2;
            moveX = 1;
        }
        if ((dx & 16) != 0) {
            anchorY = actor.bounds[1];
            moveY = 1;
        } else if ((dx & 64) != 0) {
            anchorY = actor.bounds[3];
            moveY = 1;
        } else if ((dx & 0x20) != 0) {
            anchorY = (actor.bounds[1] + actor.bounds[3]) / 2;
            moveY = 1;
        }
        int offsetX = 0;
        int offsetY = 0;
        // Only the moved actor's bounds are refreshed here. The anchor actor's bounds are used as
        // they stand.
        moved.updateBounds();
        // dy picks which edge of the moved actor lands on the anchor, using 2/8 horizontally and
        // 0x10/0x40 vertically. With no flag, its posX or posY lands there.
        if ((dy & 2) != 0) {
            offsetX = moved.posX - moved.bounds[0];
        } else if ((dy & 8) != 0) {
            offsetX = moved.posX - moved.bounds[2];
        }
        if ((dy & 0x10) != 0) {
            offsetY = moved.posY - moved.bounds[1];
        } else if ((dy & 0x40) != 0) {
            offsetY = moved.posY - moved.bounds[3];
        }
        if (moveX != 0) {
            moved.posX = anchorX + offsetX;
            moved.velX = 0;
            moved.accelX = 0;
        }
        if (moveY != 0) {
            moved.posY = anchorY + offsetY;
            moved.velY = 0;
            moved.accelY = 0;
        }
    }

    private boolean isTargetReady() {
        Actor next;
        // Ready means counters[0] == 1, as set by updateLinks.
        return (next = this.target2.target2) != null
                && next.counters[0] == 1;
    }

    private boolean canMoveTowardTarget(boolean x1, boolean y1) {
        return canMove(x1, y1, false);
    }

    private boolean canMove(boolean x1, boolean y1, boolean myTarget2notReady) {
        return tryMove(x1, y1, myTarget2notReady, false);
    }

    private boolean tryMove(boolean x1, boolean y1, boolean myTarget2notReady, boolean force) {
        int maxDist;
        int extra;
        // maxDist is a speed in 8.8 fixed point. If stats[13] is set, the current speed plus that
        // boost is capped at stats[9]. Otherwise a stats[9] below 256 is whole pixels and anything
        // larger is thousandths: stats[9] = 1500 gives 384, which is 1.5 px.
        if ((extra = target2.stats[13] << 8) != 0) {
            if ((maxDist = GameCanvas.sqrt(GameCanvas.fixedMultiply(velX, velX)
                    + GameCanvas.fixedMultiply(velY, velY)) + extra) > target2.stats[9] << 8) {
                maxDist = target2.stats[9] << 8;
            }
        } else if (target2.stats[9] < 256) {
            maxDist = target2.stats[9] << 8;
        } else
            maxDist = (target2.stats[9] << 8) / 1000;
        Actor future = target2.target2;
        // A waypoint only takes over once it is ready (counters[0] == 1), unless force is set. A
        // positive stats[8] makes the actor dwell at it before switching.
        if (future != null
                && (force || future.counters[0] == 1)) {
            if (moveTo(future.fixedX, future.fixedY, maxDist, maxDist >> 1, x1, y1)) {
                if (future.stats[8] > 0) {
                    // animTickB == 0 means no dwell is running. The first arrival stamps
                    // GameCanvas.cameraY, and the switch happens only after stats[8] *
                    // ScreenConfig.cellSize / 1000 has passed on that value.
                    if (future.animTickB == 0) {
                        future.animTickB = GameCanvas.cameraY;
                    } else if (GameCanvas.cameraY - future.animTickB >= future.stats[8] * ScreenConfig.cellSize / 1000) {
                        future.animTickB = 0;
                        target2 = future;
                    }
                } else {
                    target2 = future;
                }
                // A return of true also tells the caller to keep going. The exception is when the
                // next waypoint is already ready and the caller did not ask to ignore that.
                if (!myTarget2notReady) {
                    if (target2.target2 != null && target2.target2.counters[0] == 1) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
        // A stopped actor with no ready waypoint only finishes a dwell that has already started.
        // It still returns false, so the caller does not treat it as moving.
        if (velY == 0 && velX == 0) {
            int arrived = 0;
            int waited = 0;
            if (future != null && (posX == future.posX || !x1) && (posY == future.posY || !y1)) {
                arrived = 1;
            }
            if (arrived != 0
                    && future != null
                    && future.animTickB != 0
                    && GameCanvas.cameraY - future.animTickB >= future.stats[8] * ScreenConfig.cellSize / 1000) {
                waited = 1;
            }
            if (future != null && waited != 0 && future.stats[8] > 0 && arrived != 0) {
                if (future.animTickB == 0) {
                    future.animTickB = GameCanvas.cameraY;
                } else if (waited != 0) {
                    future.animTickB = 0;
                    if (velY == 0
                            && velX == 0
                            && moveTo(target2.fixedX, target2.fixedY, maxDist, maxDist >> 1, x1, y1)) {
                        target2 = future;
                    }
                }
            }
            return false;
        }
        return moveTo(target2.fixedX, target2.fixedY, maxDist, maxDist >> 1, x1, y1);
    }

    private boolean moveTo(int destX, int destY, int dist, int speed, boolean distX, boolean speedY) {
        int dx = destX - fixedX;
        int dy = destY - fixedY;
        int dist2;
        // Positions and distances here carry 8 fractional bits. Once the remaining distance is
        // within speed, the actor arrives and true is returned. Because 0 <= speed in that case,
        // dist2 can never be zero at the divisions below.
        if ((dist2 = approxDistance(distX ? dx : 0, speedY ? dy : 0)) <= speed) {
            // For these kinds the remaining offset becomes the velocity, so the final step is done
            // by integration. Every other kind snaps straight onto the destination and stops.
            switch (kind2) {
                case 47:
                case 83:
                case 102:
                case 117:
                case 135:
                    if (distX) {
                        velX = destX - fixedX;
                    }
                    if (speedY) {
                        velY = destY - fixedY;
                    }
                    return true;
                default:
                    velY = velX = 0;
                    if (distX) {
                        fixedX = destX;
                    }
                    if (speedY) {
                        fixedY = destY;
                    }
                    posX = fixedX >> 8;
                    posY = fixedY >> 8;
                    return true;
            }
        }
        // The velocity is the direction (dx, dy) / dist2 scaled to length dist, so diagonal moves
        // are not faster than straight ones. An axis that is switched off keeps its old velocity.
        if (dx != 0) {
            if (distX)
                velX = GameCanvas.fixedDivide(GameCanvas.fixedMultiply(dist, dx), dist2);

        }
        if (dy != 0) {
            if (speedY)
                velY = GameCanvas.fixedDivide(GameCanvas.fixedMultiply(dist, dy), dist2);
        }
        return false;
    }

    // Octagonal approximation of sqrt(dx * dx + dy * dy).
    private static int approxDistance2(int dx, int dy) {
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int minAbs = Math.min(absX, absY);
        // Worked example: dx = 3 and dy = 4 give 7 - 1 - 0 + 0 = 6, against a true length of 5.
        // The estimate never rounds below the larger of the two components.
        return (absX + absY) - (minAbs >> 1) - (minAbs >> 2) + (minAbs >> 4);
    }

    private void updateLinks() {
        short id = stats[7];
        short id2 = stats[15];
        // Ids of 0 or less mean no link, and the cached lookups are kept for the life of the
        // actor.
        if (id > 0) {
            if (children[1] == null)
                children[1] = GameCanvas.findActorById(id);
        }
        if (id2 > 0) {
            if (children[2] == null)
                children[2] = GameCanvas.findActorById(id2);
        }
        // The primary link (stats[7]) wins over the fallback (stats[15]) whenever both are ready.
        // If neither is ready, target2 keeps its previous value.
        if (children[1] != null && children[1].counters[0] == 1) {
            target2 = children[1];
        } else if (children[2] != null && children[2].counters[0] == 1) {
            target2 = children[2];
        }
        short gateId;
        boolean gateOpen = true;
        if ((gateId = stats[11]) > 0) {
            if (children[0] == null)
                children[0] = GameCanvas.findActorById(gateId);
            gateOpen = children[0].state == stats[12];
        }
        // A positive stats[14] delays readiness. counters[0] stays 0 until the delay has passed
        // since the gate opened. After that the block is skipped and counters[0] follows gateOpen,
        // so closing the gate restarts the delay.
        if (stats[14] > 0 && counters[0] == 0 && gateOpen == true) {
            if (animTick == 0) {
                animTick = GameCanvas.cameraY;
                counters[0] = 0;
                return;
            }
            if (GameCanvas.cameraY - animTick >= stats[14] * ScreenConfig.cellSize / 1000) {
                animTick = 0;
                counters[0] = 1;
                return;
            } else {
                counters[0] = 0;
                return;
            }
        }
        counters[0] = gateOpen ? 1 : 0;
    }
}
