import javax.microedition.lcdui.Graphics;

/**
 * A game object whose rectangles are int[4] as {left, top, right, bottom}. Static fields are
 * shared by every actor, including GameCanvas.player.
 */
public final class Actor implements Settings, GlyphIndexTable {
    private int fixedY;
    private int birthTick;
    public int flags;
    public int lastState = -1;
    public int state = -1;
    public int frame;
    private int cooldown;
    private int mode;
    private int[] bounds;
    private int[] hitBox;
    private int[] coordsBase;
    private boolean dirty;
    public Sprite sprite;
    public Actor target2;
    public int velX;
    public int velY;
    private int camOffsetY;
    public int accelX;
    public int accelY;
    private int dashTimer;
    public int posX;
    public int posY;
    public int depth;
    public int groundState;
    public short stats[] = null;
    private Actor children[] = null;
    public boolean facingLeft;
    public int kind2;
    public int health;
    private int cooldown3;
    private int timer;
    private int argument;
    private int mode2;
    public int spawnId;
    public int maxHealth = 100;
    public int hitCount;
    private Actor parent;
    public static Graphics graphics;
    static int cameraPos[];
    private static int		cameraBounds[];
    public static boolean	debugMode3;
    private static boolean	soundOn;
    private static boolean	isLocked;
    private static boolean	attackQueued;
    private static int		targetX;
    private static int		targetY;
    private static int		targetHealth;
    public static boolean	clampX;
    public static int		bestScoreA;
    public static int		bestScoreB;
    public static int		activeIndex;
    private static boolean	canStomp;
    private static boolean	canGrab;
    private static boolean	canApply;
    private static boolean	armed;
    private static int		maxHealthTable[];
    public static short		spriteFrames[][];
    public static byte		rawData[];
    private static int		attackTimer2;
    private static boolean	flashOn;
    public int				actionTimer2 = 10;
    private int				layer = 1;
    private static boolean	awaitingRelease;
    public int				state2 = 0;
    private static Actor	chainLeader;
    private static int		targetTypes[];
    private static int		cacheHint[];

    private void collideWithPlayer() {
        // Linking needs all of these: the player is within 18 px of the edge it faces and
        // vertically between top+10 and bottom+30, and this actor is at rest. stats[7] chooses the
        // allowed approach: 1 facing right, 2 facing left, 0 with key mask 65568 pressed, 3 either
        // way.
        if (GameCanvas.player.parent != this && (GameCanvas.player.facingLeft ? GameCanvas.player.bounds[0] - bounds[2] : bounds[0] - GameCanvas.player.bounds[2]) < 18 && GameCanvas.player.isOnFacingSide(this)
                && GameCanvas.player.posY > bounds[1] + 10 && GameCanvas.player.posY < bounds[3] + 30 && GameCanvas.player.state != 156 && velX == 0 && !canStandHere() && (stats[7] == 1 && !GameCanvas.player.facingLeft
                || stats[7] == 2 && GameCanvas.player.facingLeft || stats[7] == 0 && GameCanvas.player.isPressed(65568) || stats[7] == 3)) {
            GameCanvas.player.searchGround();
            // The player is placed a fixed 41 px outside the edge it faces before being linked.
            GameCanvas.player.posX = GameCanvas.player.facingLeft ? bounds[2] + 41 : bounds[0] - 41;
            GameCanvas.player.velX = 0;
            GameCanvas.player.setAction(156);
            GameCanvas.player.setLinked(this);
        }
        // A slide slower than 768 stops outright. Faster ones are braked by 768 against the
        // direction of travel.
        if (Math.abs(velX) < 768) {
            accelX = 0;
            velX = 0;
        } else if (velX > 0)
            accelX = -768;
        else if (velX < 0)
            accelX = 768;
        hitWall(this);
        // checkSides runs with its second flag off for SIDE_CHECK_TICKS calls. Then it runs once
        // with it on and the count restarts.
        if (kind2 == 21 && timer++ < Settings.SIDE_CHECK_TICKS) {
            Actor previousLeader = chainLeader;
            // In mode 7 the leader is cleared for the check and restored afterwards, unless the
            // player is linked here or the check made this the leader.
            if (GameCanvas.currentMode == 7)
                chainLeader = null;
            checkSides(true, false, false, true);
            if (GameCanvas.currentMode == 7 && GameCanvas.player.parent != this && chainLeader != this)
                chainLeader = previousLeader;
        } else if (kind2 == 21) {
            checkSides(true, true, false, true);
            timer = 0;
        }
        int tileType;
        // Probe one pixel below the bottom-centre in 18 px tiles. For example, a box spanning
        // 36..72 with bottom 53 checks column 3, row 3. Tile values under 10 make it fall.
        if ((tileType = GameCanvas.getTile((bounds[0] + bounds[2] >> 1) / 18, (bounds[3] + 1) / 18)) < 10)
            accelY = 1024;
        else if (groundState != 0)
            tryLand();
        // spawnId follows stats[8] every call, but target2 is looked up only while it is still
        // null.
        spawnId = stats[8];
        if (target2 == null && spawnId > 0)
            target2 = GameCanvas.findActorById(spawnId);
        if (target2 != null) {
            // + binds tighter than >>, so this is the centre x of target2, (left + right) / 2.
            int x1 = target2.bounds[0] + target2.bounds[2] >> 1;
            // Push this actor out of target2 along x by the overlap depth, toward the side of
            // target2's centre it already sits on, and stop it dead.
            if (intersects(bounds, target2.bounds))
                if (posX <= x1) {
                    posX -= bounds[2] - target2.bounds[0];
                    accelX = 0;
                    velX = 0;
                } else if (posX >= x1) {
                    posX += target2.bounds[2] - bounds[0];
                    accelX = 0;
                    velX = 0;
                }
        }
    }

    private static boolean hitWall(Actor actor) {
        if (actor.velX == 0)
            return false;
        int bounds[] = actor.bounds;
        int x = 0;
        if (actor.velX < 0)
            x = bounds[0] - 1;
        else if (actor.velX > 0)
            x = bounds[2] + 1;
        // The wall probe is one pixel past the leading edge and 9 px above the bottom. Tiles of 12
        // or more block.
        int y = bounds[3] - 9;
        if (GameCanvas.getTile(x / 18, y / 18) >= 12) {
            actor.velX = 0;
            return true;
        } else
            return false;
    }

    private void handleChargeHit() {
        switch (state) {
            default:
                break;

            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
                if (GameCanvas.player.state == 55 || GameCanvas.player.state == 62 || GameCanvas.player.state == 63 || GameCanvas.player.state == 64 || GameCanvas.player.state == 65
                        || GameCanvas.player.state == 66)
                    if (intersects(GameCanvas.player.bounds, hitBox))
                        if (attackQueued) {
                            // A target of (0,0) means none is set, so a real target at the origin
                            // is never steered to.
                            if (targetX == 0 && targetY == 0) {
                                GameCanvas.player.setAction(103);
                                GameCanvas.player.velX = facingLeft ? 2816 : -2816;
                                return;
                            }
                            // The distance is shifted 8 bits and split over 11 steps. For example,
                            // 22 px apart gives 5632.
                            GameCanvas.player.velX = (targetX - GameCanvas.player.posX << 8) / 11;
                            GameCanvas.player.velY = (targetY - GameCanvas.player.posY << 8) / 11;
                            GameCanvas.player.hitCount = targetHealth;
                            if (GameCanvas.player.hitCount < GameCanvas.player.maxHealth)
                                GameCanvas.player.setAction(105);
                            else
                                GameCanvas.player.setAction(104);
                        } else {
                            // With no queued attack, the player is frozen and enters 117 with its
                            // timer restarted.
                            GameCanvas.player.velX = 0;
                            GameCanvas.player.velY = 0;
                            GameCanvas.player.setAction(117);
                            GameCanvas.player.timer = 0;
                            GameCanvas.player.argument = 23;
                        }
                break;
        }
    }

    private void applyEffect() {
        if ((flags & 0x20) != 0)
            return;
        if (GameCanvas.player.isIdle())
            return;
        switch (stats[11]) {
            case 0: // '\0'
                // intersects() rejects a single-point box, so a player whose box has collapsed is
                // tested by position instead.
                if (intersects(GameCanvas.player.bounds, bounds) || GameCanvas.player.bounds[0] == GameCanvas.player.bounds[2] && containsPoint(GameCanvas.player.posX, GameCanvas.player.posY, bounds)) {
                    // stats[12] is a bit mask of which camera limits to pin to this box. For
                    // example, 5 pins minCameraX and maxCameraX and leaves Y free.
                    if ((stats[12] & 1) != 0)
                        GameCanvas.minCameraX = bounds[0];
                    if ((stats[12] & 2) != 0)
                        GameCanvas.minCameraY = bounds[1];
                    if ((stats[12] & 4) != 0)
                        GameCanvas.maxCameraX = bounds[2];
                    if ((stats[12] & 8) != 0)
                        GameCanvas.maxCameraY = bounds[3];
                }
                break;

            case 1: // '\001'
                if (intersects(GameCanvas.player.bounds, bounds)) {
                    short stat;
                    // A stats[15] of -1 applies the offset unconditionally. Any other value needs
                    // an actor with that id to exist.
                    if ((stat = stats[15]) == -1 || GameCanvas.findActorById(stat) != null) {
                        GameCanvas.cameraTarget[0] = GameCanvas.player.posX + stats[13];
                        // Multiplying before dividing keeps precision: a stats[14] of 48 gives 36,
                        // not 36 after truncating 48/24 first.
                        GameCanvas.cameraTarget[GameCanvas.yIndex] = GameCanvas.player.posY + stats[14] * 18 / 24;
                    }
                }
                break;

            case 6: // '\006'
                if (intersects(GameCanvas.opcodeLengths, bounds)) {
                    if (bounds[0] <= GameCanvas.opcodeLengths[0] && bounds[2] >= GameCanvas.opcodeLengths[2]) {
                        clampX = true;
                        bestScoreA = bounds[0];
                        bestScoreB = bounds[2];
                    }
                    if (!GameCanvas.hasActiveLevel()) {
                        int activeCount = 0;
                        // A positive stats[15] lets one linked actor decide. Otherwise every
                        // non-idle actor of a targetTypes kind whose position lies in this box is
                        // counted. A kind listed twice in targetTypes counts that actor twice.
                        if (stats[15] > 0) {
                            if (GameCanvas.findActorById(stats[15]) == null || GameCanvas.findActorById(stats[15]).isIdle())
                                activeCount = 0;
                            else
                                activeCount = 1;
                        } else {
                            for (int i = 0; i < GameCanvas.actorCount; i++) {
                                Actor obj;
                                if ((obj = GameCanvas.actors[i]) != null && containsPoint(obj.posX, obj.posY, bounds))
                                    for (int t = 0; t < targetTypes.length; t++)
                                        if (obj.kind2 == targetTypes[t] && !obj.isIdle())
                                            activeCount++;
                            }
                        }
                        // When nothing is left to guard, the clamp is released and this actor
                        // removes itself. Return at once so nothing else touches it.
                        if (activeCount == 0) {
                            clampX = false;
                            bestScoreA = bestScoreB = 0;
                            GameCanvas.removeActor(this);
                            return;
                        }
                    }
                }
                break;
        }
    }

    private void chooseWalkAnim() {
        // Below 512 gives 199, 512 to 767 gives 200, and 768 or more gives 201.
        if (camOffsetY < 512)
            setAction(199);
        else if (camOffsetY >= 512 && camOffsetY < 768)
            setAction(200);
        else
            setAction(201);
    }

    private void chooseMoveAnim() {
        // Equality with the threshold falls through to the walk animations.
        if (birthTick > GameCanvas.levelTime - 8704)
            setAction(197);
        else if (birthTick < GameCanvas.levelTime - 8704)
            setAction(198);
        else
            chooseWalkAnim();
    }

    private void handleJumpInput() {
        if (GameCanvas.isKeyHeld(8256)) {
            velX = 1280;
            facingLeft = false;
        } else if (GameCanvas.isKeyHeld(4112)) {
            velX = -1280;
            facingLeft = false;
        }
        if (GameCanvas.isPressed(16388)) {
            GameCanvas.playSfx(21, 1, 4);
            velX = 0;
            setAction(212);
        }
        if (GameCanvas.isPressed(33024)) {
            GameCanvas.playSfx(24, 1, 4);
            velX = 0;
            setAction(215);
        }
        if (flashOn && GameCanvas.isPressed(65568)) {
            velX = 0;
            camOffsetY = 1024;
            // camOffsetY is capped to coinCount when birthTick + 1024 would pass levelTime - 5120.
            if (birthTick + camOffsetY > GameCanvas.levelTime - 5120)
                camOffsetY = GameCanvas.coinCount;
            attackTimer2 = 0;
            setAction(220);
        }
    }

    private void handleRunInput() {
        // Right takes precedence when both directions are held.
        if (GameCanvas.isKeyHeld(8256)) {
            velX = 768;
            return;
        }
        if (GameCanvas.isKeyHeld(4112))
            velX = -768;
    }

    private void updateStateMachine() {
        if (cooldown3 > 0) {
            cooldown3 -= 3;
            if (cooldown3 < 0)
                cooldown3 = 0;
        }
        // The state != 186 guard makes the death sound and action fire only once.
        if (state != 186 && (health <= 0 || depth - GameCanvas.currentLayer.depth < 75 && awaitingRelease)) {
            cooldown3 = 0;
            health = 0;
            GameCanvas.playSfx(23, 1, 2);
            setAction(186);
        }
        posX = posX < 75 ? 75 : posX;
        // Applied after the lower clamp, so on a map narrower than 150 this bound wins.
        posX = posX > GameCanvas.mapWidth - 75 ? GameCanvas.mapWidth - 75 : posX;
        // Outside the dash-related states, dashTimer is refilled and camOffsetY is capped at 768.
        if (state != 220 && state != 197 && state != 198 && state != 241 && state != 242 && state != 243) {
            dashTimer = Settings.DASH_TIME;
            if (camOffsetY > 768)
                camOffsetY = 768;
        }
        switch (state) {
            default:
                break;

            case 209: // '\321'
                velY = 0;
                velX = 0;
                GameCanvas.coinCount = 256;
                camOffsetY = 256;
                if (GameCanvas.isKeyHeld(8256))
                    velX = 1280;
                else if (GameCanvas.isKeyHeld(4112))
                    velX = -1280;
                if (isAnimDone()) {
                    GameCanvas.coinCount = 768;
                    chooseMoveAnim();
                }
                break;

            case 212: // '\324'
                if (isAnimDone())
                    setAction(213);
                break;

            case 213: // '\325'
                if (isAnimDone())
                    setAction(214);
                break;

            case 214: // '\326'
                if (isAnimDone())
                    chooseMoveAnim();
                break;

            case 215: // '\327'
                handleRunInput();
                if (isAnimDone())
                    setAction(216);
                break;

            case 216: // '\330'
                handleRunInput();
                if (isAnimDone())
                    setAction(217);
                break;

            case 217: // '\331'
                handleRunInput();
                if (isAnimDone())
                    chooseWalkAnim();
                break;

            case 220: // '\334'
                if (awaitingRelease) {
                    if (GameCanvas.isPressed(65568))
                        attackTimer2 = 0;
                    // The counter also advances on the failing test. Any press while awaiting
                    // release reopens the 3-tick window.
                    if (attackTimer2++ < 3) {
                        camOffsetY = 1024;
                        if (birthTick + camOffsetY > GameCanvas.levelTime - 5120)
                            camOffsetY = GameCanvas.coinCount;
                    } else {
                        camOffsetY = 0;
                        chooseWalkAnim();
                    }
                    break;
                }
                if (GameCanvas.isPressed(65568)) {
                    camOffsetY = 1024;
                    if (birthTick + camOffsetY > GameCanvas.levelTime - 5120)
                        camOffsetY = GameCanvas.coinCount;
                    attackTimer2 = 0;
                }
                if (attackTimer2++ < 3 && flashOn)
                    break;
                attackTimer2 = 0;
                // For example, coinCount 768 gives 384, unless that still ends at or before
                // levelTime - 8704.
                camOffsetY = GameCanvas.coinCount / 2;
                if (birthTick + camOffsetY <= GameCanvas.levelTime - 8704)
                    camOffsetY = GameCanvas.coinCount;
                chooseMoveAnim();
                break;

            case 197: // '\305'
                velY = 0;
                velX = 0;
                GameCanvas.coinCount = 768;
                camOffsetY = 64;
                if (birthTick + camOffsetY <= GameCanvas.levelTime - 8704) {
                    camOffsetY = 768;
                    setAction(199);
                } else {
                    handleJumpInput();
                }
                break;

            case 198: // '\306'
                velY = 0;
                velX = 0;
                GameCanvas.coinCount = 768;
                camOffsetY = 1024;
                // The comparison is the reverse of state 197, so 198 leaves once the span reaches
                // the threshold.
                if (birthTick + camOffsetY >= GameCanvas.levelTime - 8704) {
                    camOffsetY = 768;
                    setAction(199);
                } else {
                    handleJumpInput();
                }
                break;

            case 199: // 'Ç'
            case 200: // 'È'
            case 201: // 'É'
                velY = 0;
                velX = 0;
                chooseWalkAnim();
                handleJumpInput();
                break;

            case 186: // '\272'
                camOffsetY = 0;
                if (mode == 1) {
                    GameCanvas.dialogOpen = false;
                    GameCanvas.fadeSteps = 6;
                    GameCanvas.fadeDirection = 0;
                    GameCanvas.fadeStep = 0;
                }
                // Checked every tick while dying. The state switches once the fade passes step 6.
                if (GameCanvas.fadeStep > 6) {
                    GameCanvas.setState(12);
                    break;
                }
                break;
        }
        // This runs after the switch, so it overrides any camOffsetY set above.
        if (awaitingRelease && state != 220)
            camOffsetY = 0;
    }

    public final int[] updateBounds() {
        // && binds before ||: kind 4 returns early only outside states 20 and 21, and kind 103
        // only when it has no stats.
        if (kind2 == 4 && state != 20 && state != 21 || kind2 == 2 || kind2 == 32 || kind2 == 34 || kind2 == 15 || kind2 == 103 && stats == null)
            return bounds;
        if (kind2 == 7) {
            // In mode 1 a fresh world-space copy is returned. The stored box stays relative to the
            // position.
            if (mode2 == 1 && bounds != null) {
                int bounds[] = new int[4];
                bounds[0] = this.bounds[0] + posX;
                bounds[1] = this.bounds[1] + posY;
                bounds[2] = this.bounds[2] + posX;
                bounds[3] = this.bounds[3] + posY;
                return bounds;
            } else {
                return bounds;
            }
        }
        // All three boxes are allocated together, so later code may rely on hitBox and coordsBase
        // whenever bounds exists.
        if (bounds == null) {
            bounds = new int[4];
            hitBox = new int[4];
            coordsBase = new int[4];
        }
        dirty = false;
        if (sprite != null) {
            // A non-negative cooldown takes boxes from state and frame. Otherwise they come from
            // the state's module, or from the frame when the state is negative.
            if (cooldown >= 0)
                sprite.computeBounds(bounds, state, frame, 0, flags, 0, 0);
            else if (state >= 0) {
                Sprite sprite = this.sprite;
                int bounds[] = this.bounds;
                int stateIndex = state;
                int flagValue = flags;
                int copyIndex = stateIndex;
                int regionRect[] = bounds;
                Sprite handle = sprite;
                sprite.map.copyRegion(regionRect, copyIndex, 0, 0, flagValue);
                StringBuffer dbgInfo = new StringBuffer();
                dbgInfo.append("get module rc: ");
                dbgInfo.append(regionRect[0]);
                dbgInfo.append(",");
                dbgInfo.append(regionRect[1]);
                dbgInfo.append(",");
                dbgInfo.append(regionRect[2]);
                dbgInfo.append(",");
                dbgInfo.append(regionRect[3]);
            } else if (frame >= 0)
                sprite.renderRegion(bounds, frame, 0, flags);
            if (cooldown >= 0)
                sprite.computeBounds(hitBox, state, frame, 1, flags, 0, 0);
            else
                sprite.renderRegion(hitBox, state, 1, flags);
            if (cooldown >= 0)
                sprite.computeBounds(coordsBase, state, frame, -1, flags, 0, 0);
            else
                sprite.renderRegion(coordsBase, state, -1, flags);
        }
        switch (kind2) {
            default:
                break;

            case 103: // 'g'
            case 119: // 'w'
            case 125: // '}'
                // active anywhere once triggered
                if (state2 != 0) {
                    // The extremes are near ±2^28, so adding the position below stays within int
                    // range.
                    coordsBase[0] = coordsBase[1] = 0xf0000001;
                    coordsBase[2] = coordsBase[3] = 0xfffffff;
                }
                break;

            case 131: 
                coordsBase[0] -= 100;
                coordsBase[1] -= 300;
                coordsBase[2] += 100;
                coordsBase[3] += 300;
                break;

            case 105: 
            case 101: // 'e'
                if (bounds == null)
                    bounds = new int[4];
                bounds[0] = posX;
                bounds[1] = posY;
                // The size comes from stats[7] and stats[8], in world space. coordsBase now shares
                // this array, so writes to one change the other.
                bounds[2] = posX + stats[7];
                bounds[3] = posY + stats[8];
                coordsBase = bounds;
                // Returning here skips the translation below, which would otherwise offset the box
                // twice.
                return this.bounds;

            case 113: 
                coordsBase[0] = bounds[0] = posX;
                coordsBase[1] = bounds[1] = posY;
                coordsBase[2] = bounds[2] = posX + stats[12];
                coordsBase[3] = bounds[3] = posY + stats[13];
                return this.bounds;

            case 138: 
                coordsBase[0] -= stats[12];
                coordsBase[1] -= stats[12];
                coordsBase[2] += stats[12];
                coordsBase[3] += stats[12];
                break;

            case 118: // 'v'
                if (state2 != 0 && GameCanvas.currentMode == 6) {
                    coordsBase[0] = coordsBase[1] = 0xf0000001;
                    coordsBase[2] = coordsBase[3] = 0xfffffff;
                }
                break;

            case 81: // 'Q'
                // Shift the area by target2's offset, then stretch it to take in the position of
                // children[0].
                if (state2 == 0 && stats[8] != 0) {
                    if (target2 == null)
                        target2 = GameCanvas.findActorById(stats[7]);
                    if (target2 != null) {
                        coordsBase[0] += target2.posX - posX;
                        coordsBase[1] += target2.posY - posY;
                        coordsBase[2] += target2.posX - posX;
                        coordsBase[3] += target2.posY - posY;
                    }
                }
                if (children[0] == null)
                    children[0] = GameCanvas.findActorById(stats[9]);
                if (children[0] != null) {
                    coordsBase[0] = Math.min(children[0].posX - posX, coordsBase[0]);
                    coordsBase[1] = Math.min(children[0].posY - posY, coordsBase[1]);
                    coordsBase[2] = Math.max(children[0].posX - posX, coordsBase[2]);
                    coordsBase[3] = Math.max(children[0].posY - posY, coordsBase[3]);
                }
                break;
        }
        // Every box so far is relative to the actor. This moves all three to world space.
        bounds[0] += posX;
        bounds[1] += posY;
        bounds[2] += posX;
        bounds[3] += posY;
        hitBox[0] += posX;
        hitBox[1] += posY;
        hitBox[2] += posX;
        hitBox[3] += posY;
        coordsBase[0] += posX;
        coordsBase[1] += posY;
        coordsBase[2] += posX;
        coordsBase[3] += posY;
        return this.bounds;
    }

    private static boolean intersects(int rectA[], int rectB[]) {
        try {
            if (rectA[0] > rectB[2])
                return false;
            if (rectA[2] < rectB[0])
                return false;
            if (rectA[1] > rectB[3])
                return false;
            if (rectA[3] < rectB[1])
                return false;
            // degenerate (single-point) rectangles never intersect
            return rectA[0] != rectA[2] || rectA[1] != rectA[3] ? rectB[0] != rectB[2] || rectB[1] != rectB[3] : false;
        } catch (Exception ex) {
            // A null or too-short array counts as no overlap rather than throwing.
            return false;
        }
    }

    private static boolean overlapsX(int rectA[], int rectB[]) {
        if (rectA == null || rectB == null)
            return false;
        try {
            if (rectA[0] > rectB[2])
                return false;
            return rectA[2] >= rectB[0];
        } catch (Exception ex) {
            return false;
        }
    }

    public final boolean isActivated() {
        boolean flag = kind2 == 98 && GameCanvas.currentMode == 6 || (flags & 0x10) != 0 && kind2 == 119 || kind2 == 92 && (state == 10 || state == 4 || state == 1);
        if (flag) {
            actionTimer2 = 0;
            return true;
        }
        // In level type 2, activity is a depth window around levelTime >> 8. For example,
        // levelTime 25600 gives 100, and the default window is depth 13 to 92, exclusive.
        if (GameCanvas.levelTypes[GameCanvas.currentMode] == 2) {
            int offset1 = -88;
            int offset2 = -7;
            if (GameCanvas.debugMode) {
                offset1 = -60;
                offset2 = -20;
                if (kind2 == 37) {
                    offset1 = -88;
                    offset2 = -7;
                } else if (kind2 == 67) {
                    offset1 = -88;
                    offset2 = -7;
                } else if (kind2 == 41) {
                    offset1 = -100;
                    offset2 = -20;
                } else if (kind2 == 62) {
                    offset1 = -80;
                    offset2 = -20;
                } else if (kind2 == 54 && state != 5) {
                    offset1 = -85;
                    offset2 = -23;
                } else if (kind2 == 54 && state == 5) {
                    offset1 = -85;
                    offset2 = -30;
                } else if (kind2 == 52) {
                    offset1 = -88;
                    offset2 = -20;
                }
            }
            if (depth > (GameCanvas.levelTime >> 8) + offset1 && depth < (GameCanvas.levelTime >> 8) + offset2 || (flags & 0x10) != 0) {
                if (sprite != null)
                    sprite.layer = maxHealth;
                updateBounds();
                actionTimer2 = 0;
                return true;
            } else {
                return false;
            }
        }
        // distance from the camera centre, measured in half screens
        int dx = posX - (GameCanvas.cameraX2 + Settings.HALF_SCREEN_WIDTH);
        int dy = posY - (GameCanvas.cameraY2 + Settings.HALF_SCREEN_HEIGHT);
        if (dx < 0)
            dx = -dx;
        if (dy < 0)
            dy = -dy;
        // For example, a horizontal distance of 1.5 half-widths and none vertically gives 1. A
        // result above layer (1 by default) culls the actor unless flagA is set.
        actionTimer2 = dx / Settings.HALF_SCREEN_WIDTH + dy / Settings.HALF_SCREEN_HEIGHT;
        boolean flagA = kind2 == 15 || kind2 == 101 || kind2 == 103 || kind2 == 124 || kind2 == 125 || kind2 == 81 || kind2 == 96 ||
                kind2 == 105 || kind2 == 104 || kind2 == 0 && state == 257 ||
                kind2 == 118 && GameCanvas.currentMode == 6 || kind2 == 113 || kind2 == 4 && (state == 33 || state == 34) ||
                kind2 == 2 && state == 15 || kind2 == 81 || kind2 == 128;
        if (actionTimer2 > layer && !flagA)
            return false;
        updateBounds();
        if (kind2 == 7) {
            // An actor with no box yet counts as active.
            if (bounds == null)
                return true;
            return intersects(target2 == null ? GameCanvas.player.bounds : target2.bounds, bounds);
        }
        if (kind2 == 96)
            coordsBase[3] += 200;
        boolean dist = intersects(GameCanvas.opcodeLengths, coordsBase);
        if (kind2 == 96)
            coordsBase[3] -= 200;
        if (dist && flagA)
            actionTimer2 = 0;
        return dist;
    }

    private void checkPlayerOverlap() {
        Actor player = GameCanvas.player;
        boolean overlapping = false;
        int width1 = bounds[2] - bounds[0];
        int width2 = player.coordsBase[2] - player.coordsBase[0];
        // Overlap needs this actor's birthTick to fall within the player's
        // birthTick..birthTick+camOffsetY span. The centres must also be closer than the average
        // of the two widths.
        if (birthTick - player.birthTick >= 0 && player.birthTick + player.camOffsetY >= birthTick && Math.abs(posX - player.posX) < (width1 + width2) / 2)
            overlapping = true;
        if (overlapping && player.state != 209)
            player.applyCommand(44, 0, 0, this);
        switch (state) {
            case 0: // '\0'
                if (isAnimDone())
                    setAction(1);
                break;

            case 1: // '\001'
                if (isAnimDone()) {
                    camOffsetY = 0;
                    velX = 0;
                    setAction(2);
                }
                break;
        }
    }

    private void checkPlayerProximity() {
        Actor player = GameCanvas.player;
        boolean close = false;
        updateBounds();
        // The width of coordsBase acts as the diameter. Only actors at or beyond the player's
        // depth qualify.
        int radius = coordsBase[2] - coordsBase[0];
        if (depth >= player.depth && GameCanvas.approxDistance(Math.abs(posX - player.posX), Math.abs(depth - player.depth)) < radius / 2)
            close = true;
        if (close && player.state != 209 && player.state != 212 && player.state != 213 && player.state != 214)
            player.applyCommand(44, 0, 0, this);
    }
}
