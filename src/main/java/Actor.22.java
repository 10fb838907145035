import javax.microedition.lcdui.Graphics;

public final class Actor implements Settings, GlyphIndexTable {
    /**
     * Positions are fixed point with 8 fraction bits, since fixedX is compared with goalX << 8.
     * 256 is one pixel.
     */
    private int fixedX;
    private int fixedY;
    public int flags;
    public int state = -1;
    public int frame;
    /**
     * Rectangles are {left, top, right, bottom}. Tile probes use bounds[3] + 1 as the row just
     * beneath.
     */
    private int[] bounds;
    private int[] hitBox;
    private boolean onGround;
    public Sprite sprite;
    public Actor target;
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
    public short[] stats = null;
    private Actor[] children = null;
    private int[] counters = null;
    private static int spawnX;
    private static int spawnY;
    private static int spawnCount;
    public boolean facingLeft;
    public int health;
    private int timer;
    public int spawnId;
    public int health2 = 100;
    private int attackX = -1;
    private int attackY = -1;
    private Actor parent;
    private static Actor focusActor;
    private boolean dead;
    private static boolean debugMode;
    public static Graphics graphics;
    private static int[] scratch;
    public static int frameDelay;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    public static int activeCount;
    public static short[][] levelData;
    private boolean detached = false;
    public static byte[] resourceData;
    public int state2 = 0;
    public static int killCount;
    private int delayMs = 0;
    public long gameTime = 0L;
    private int moveStep = 0;
    public static Actor triggeredActor;
    private static int markerWidth;
    private static int markerHeight;
    private boolean blinkPending = false;
    private boolean chasing = false;
    private int landTimer = 0;
    /**
     * Shared by every climber. It is filled from stats[10] of whichever climber updates first
     * while it holds -1.
     */
    private static int chaseRange;
    /**
     * Shared by every bouncer, so a hit from one delays damage from all of them.
     */
    private static int lastHitFrame;
    private static int[] barEdges;

    private void updatePickup() {
        Actor player = GameCanvas.player;
        boolean near = false;
        // Collection starts once the player is within 30 in x and depth.
        if (GameCanvas.approxDistance(posX - player.posX, depth - player.depth) < 30) {
            near = true;
        }
        switch (state2) {
            case 0:
                if (near) {
                    timer = 0;
                    setAnimState(1);
                    return;
                }
                break;
            case 1:
                {
                    // remaining time in percent, then home in on the player
                    int remaining = (600 - timer) * 100 / 600;
                    // Clamped at zero once timer passes 600; for example, timer 150 gives 75.
                    counters[0] = remaining < 0 ? 0 : remaining;
                    timer += GameCanvas.frameDelta;
                    int dist = GameCanvas.approxDistance(fixedX - player.fixedX, fixedY - player.fixedY);
                    // This is the horizontal share of a speed of 2560 aimed at the player, so dx
                    // equal to the full distance gives 2560. The zero check avoids dividing when
                    // both positions coincide.
                    velX = dist == 0 ? 0 : (player.fixedX - fixedX) * 2560 / dist;
                    if (depth <= player.depth) {
                        setAnimState(2);
                        return;
                    }
                    break;
                }
            case 2:
                if (state == 4) {
                    GameCanvas.incrementStat(3);
                    GameCanvas.playOnFreeChannel(30, 1, 13, false);
                } else if (state == 5) {
                    // Heals 10 but not past maxHealth, so at 95 of 100 it heals 5. healedTotal
                    // counts the same amount.
                    int heal = 10 + player.health > GameCanvas.inputMode ? GameCanvas.inputMode - player.health : 10;
                    GameCanvas.player.health += heal;
                    GameCanvas.totalHealed += heal;
                    GameCanvas.playOnFreeChannel(30, 1, 13, false);
                }
                // Removed at the end of phase 2 whatever its state; only states 4 and 5 grant
                // anything.
                GameCanvas.removeActor(this);
                break;
            default:
                break;
        }
    }

    private void updateRusher() {
        // stats[10] gives the direction: 1 runs right, any other nonzero value runs left, and 0
        // leaves the actor inert.
        if (stats[10] != 0) {
            Actor player = GameCanvas.player;
            if (GameCanvas.isPaused()) {
                accelX = 0;
                velX = 0;
                return;
            }
            switch (state2) {
                case 0:
                    if (stats[10] == 1) {
                        velX = 256;
                    } else {
                        velX = -256;
                    }
                    setAnimState(1);
                    GameCanvas.playSfx(59, 1, 13);
                    return;
                case 1:
                    if (stats[10] == 1) {
                        // Accelerate while the player is farther than 244 plus the margin, and
                        // brake once closer. Speed stays between 256 and 5120, and reaching either
                        // limit cancels the acceleration.
                        if (Math.abs(player.posX - posX) > 244 + Settings.WIDTH_MARGIN) {
                            accelX = 512;
                        } else {
                            accelX = -512;
                        }
                        if (velX < 256) {
                            velX = 256;
                            accelX = 0;
                        } else if (velX > 5120) {
                            velX = 5120;
                            accelX = 0;
                        }
                    } else {
                        if (Math.abs(player.posX - bounds[2]) > 244 + Settings.WIDTH_MARGIN) {
                            accelX = -512;
                        } else {
                            accelX = 512;
                        }
                        if (velX > -256) {
                            velX = -256;
                            accelX = 0;
                        } else if (velX < -5120) {
                            velX = -5120;
                            accelX = 0;
                        }
                    }
                    // && binds tighter than ||, so this stops when the leading edge comes within
                    // 110 of the player's x in the direction of travel.
                    if (velX > 0 && bounds[0] >= player.posX - 110 || velX < 0 && bounds[2] <= player.posX + 110) {
                        setAnimState(2);
                        player.setAction(186);
                        player.velX = 0;
                        resetInput();
                        velX = 0;
                        GameCanvas.setCameraTarget(GameCanvas.cameraX2, GameCanvas.cameraY2, 20, GameCanvas.maxHealth, GameCanvas.cameraZoom);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void updateTrap() {
        // stats[9] selects the mode: 0 fires on a timer, and any other value waits for the player
        // to touch it.
        moveStep = stats[9];
        // Zero marks the clock as unset, so every reset below restarts timing at the next update.
        if (gameTime == 0L) {
            gameTime = System.currentTimeMillis();
        }
        switch (state) {
            case 0:
                if (moveStep == 0) {
                    if (System.currentTimeMillis() - gameTime >= delayMs) {
                        setAction(2);
                        return;
                    }
                    break;
                }
                if (intersects(GameCanvas.player.bounds, bounds)) {
                    // Clearing the clock here makes the wait in state 1 count from the moment of
                    // contact.
                    gameTime = 0L;
                    triggeredActor = this;
                    setAction(1);
                    return;
                }
                break;
            case 1:
                if (System.currentTimeMillis() - gameTime >= delayMs) {
                    setAction(2);
                    return;
                }
                setAction(1);
                return;
            case 2:
                if (onGround) {
                    setAction(3);
                    gameTime = 0L;
                }
                // While state 2 plays, any overlap hits the player every update. In state 3 only
                // an overlap at the end of its animation counts.
                if (intersects(GameCanvas.player.bounds, bounds)) {
                    GameCanvas.player.setAction(186);
                    return;
                }
                break;
            case 3:
                if (onGround) {
                    if (intersects(bounds, GameCanvas.player.bounds)) {
                        GameCanvas.player.setAction(186);
                    }
                    setAction(4);
                    return;
                }
                break;
            case 4:
                if (onGround) {
                    // The end of state 4 returns to 0 with a fresh clock, so the cycle repeats.
                    setAction(0);
                    gameTime = 0L;
                }
                break;
            default:
                break;
        }
    }

    private void drawMarker() {
        // -1 in both coordinates means no marker.
        if (attackX == -1 && attackY == -1 || GameCanvas.isPaused()) {
            return;
        }
        Sprite sheet = GameCanvas.sprites[6];
        // Centres the marker sprite on the actor in screen coordinates, shifted by 16 and 12.
        int drawX = posX - GameCanvas.cameraX2 - markerWidth / 2 + 16;
        int drawY = posY - GameCanvas.cameraY2 - markerHeight / 2 + 12;
        sheet.draw(graphics, 0, 0, drawX, drawY, 0, 0, 0);
    }

    private void updateClimber() {
        if (chaseRange == -1) {
            chaseRange = Math.abs(stats[10]);
        }
        // All motion is cleared every update; each state below sets only what it needs.
        accelX = 0;
        velX = 0;
        accelY = 0;
        velY = 0;
        Actor player = GameCanvas.player;
        int distance;
        // Measures from the facing edge, or the bottom edge when chasing is set, to the
        // player's left edge and mid-height. In range, a player in states 67 to 70, 233 or 234 is
        // turned toward this actor.
        if (Math.abs(distance = approxDistance2(Math.abs((facingLeft ? bounds[2] : bounds[0]) - player.bounds[0]),
                Math.abs((chasing ? bounds[3] : bounds[1]) - (player.posY - (player.bounds[3] - player.bounds[1]) / 2)))) < chaseRange
                && (player.state >= 67 && player.state <= 70 || player.state == 233 || player.state == 234)) {
            GameCanvas.player.facingLeft = GameCanvas.player.posX > this.posX;
        }
        // Nothing happens in state 17 or once the player's health reaches zero.
        if (state != 17 && player.health > 0) {
            updateProximity(chaseRange, 20);
            turn(shouldTurn(), true);
            // Tiles are 18 pixels square.
            int column = this.posX / 18;
            int tileAbove = GameCanvas.getTile(column, bounds[1] / 18);
            int tileBelow = GameCanvas.getTile(column, (bounds[3] + 1) / 18);
            int tileLeft = GameCanvas.getTile(bounds[0] / 18, (bounds[1] + bounds[3]) / 2 / 18);
            int tileRight = GameCanvas.getTile(bounds[2] / 18, (bounds[1] + bounds[3]) / 2 / 18);
            new StringBuffer().append("Zombie_Climb: ").append(state);
            switch (state) {
                case 89:
                case 90:
                    {
                        // too far from home: go back to the start point
                        if (approxDistance2(Math.abs((facingLeft ? bounds[2] : bounds[0]) - stats[2]),
                                Math.abs((chasing ? bounds[3] : bounds[1]) - stats[3])) >= chaseRange) {
                            blinkPending = true;
                        }
                        // Moves 512 per axis, with signs flipped below to head toward the goal.
                        velX = 512;
                        velY = 512;
                        int goalX;
                        int goalY;
                        if (!blinkPending) {
                            goalX = player.posX;
                            goalY = player.posY;
                        } else {
                            goalX = stats[2];
                            goalY = stats[3];
                        }
                        flags = 0;
                        // Inside the player's horizontal span the climber moves only vertically.
                        if (this.posX >= player.bounds[0] && this.posX <= player.bounds[2]) {
                            if (this.posX > player.bounds[0] && this.posX < player.bounds[2]) {
                                velX = 0;
                            }
                        } else {
                            resetMotion();
                        }
                        if (goalX < this.posX) {
                            velX = -velX;
                        }
                        if (state == 89) {
                            if (this.posY < player.bounds[1]) {
                                flags |= 2;
                                chasing = true;
                            } else if (this.posY >= player.bounds[3]) {
                                chasing = false;
                            } else if (this.posY > player.bounds[1] && this.posY < player.bounds[3]) {
                                if ((flags & 2) != 0) {
                                    flags |= 2;
                                    chasing = true;
                                } else {
                                    chasing = false;
                                }
                                velY = 0;
                            }
                        }
                        if (goalY < this.posY) {
                            velY = -velY;
                        }
                        // Within 50 the climber switches to its attack, state 106.
                        if (Math.abs(distance) < 50) {
                            setAction(106);
                            resetMotion();
                            break;
                        }
                        if (blinkPending) {
                            // 512 in fixed point is two pixels. The climber counts as home on an
                            // axis once within two pixels of it, then snaps onto that axis and
                            // moves along the other.
                            boolean alignedX = approxDistance2(fixedX - (goalX << 8), 0) <= 512;
                            boolean alignedY = approxDistance2(0, fixedY - (goalY << 8)) <= 512;
                            if (alignedX && !alignedY) {
                                velX = 0;
                                velY = 512;
                                if (goalY < this.posY) {
                                    velY = -velY;
                                }
                                this.posX = goalX;
                            }
                            if (!alignedX && alignedY) {
                                velX = 512;
                                if (goalX < this.posX) {
                                    velX = -velX;
                                }
                                velY = 0;
                                this.posY = goalY;
                            }
                            if (alignedX && alignedY) {
                                velX = 0;
                                velY = 0;
                                this.posX = goalX;
                                this.posY = goalY;
                                blinkPending = false;
                                setAction(118);
                            }
                            break;
                        }
                        // Beyond the chase range the climber heads home from the next update.
                        if (Math.abs(distance) > chaseRange) {
                            blinkPending = true;
                            break;
                        }
                        blinkPending = false;
                        break;
                    }
                case 106:
                    {
                        // The attack animation finishes before the climber resumes chasing.
                        if (Math.abs(distance) > 50 && onGround) {
                            setAction(89);
                            blinkPending = true;
                            resetMotion();
                            break;
                        }
                        // A hit box with equal left and right edges never deals damage.
                        boolean hit = hitBox[0] != hitBox[2] && intersects(GameCanvas.player.bounds, hitBox);
                        if (hit) {
                            player.applyCommand(4, 0, 0, this);
                            player.setAction(234);
                        }
                        break;
                    }
                case 118:
                    resetMotion();
                    if (Math.abs(distance) < 50) {
                        setAction(106);
                        resetMotion();
                        break;
                    }
                    // Tile 9 must lie beside it in the facing direction, and above and below it,
                    // before it chases again; otherwise it stays in state 118.
                    if (!facingLeft && tileLeft != 9 || facingLeft && tileRight != 9) {
                        velX = 0;
                        setAction(118);
                        break;
                    }
                    if (tileAbove == 9 && tileBelow == 9) {
                        if (Math.abs(distance) < chaseRange) {
                            setAction(89);
                            resetMotion();
                        }
                        break;
                    }
                    velY = 0;
                    setAction(118);
                    break;
                case 158:
                    // falling off after being hit
                    if (frame == 1) {
                        GameCanvas.playSfx(40, 1, 3);
                    }
                    // Fall speed grows by 512 per update: 0, 512, 1024 and so on.
                    velY = 512 * landTimer++;
                    if (onGround) {
                        // Hold the last frame once the fall animation ends.
                        frame = this.sprite.map.frameCount(state) - 1;
                    }
                    if (this.posY - GameCanvas.cameraY2 > Settings.SCREEN_HEIGHT) {
                        GameCanvas.removeActor(this);
                    }
                    break;
                default:
                    break;
            }
            // Checked in every state: the player's hit box touching this climber knocks it off.
            GameCanvas.player.updateBounds();
            if (intersects(GameCanvas.player.hitBox, bounds)) {
                dropDown();
                setAction(158);
            }
            return;
        }
    }

    private void updatePushable() {
        if (state == 3) {
            return;
        }
        Actor player;
        if ((player = GameCanvas.player).state == 186) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            // stats[7] and stats[8] are looked up until found. Phase 2 reads both, so both must
            // exist by then.
            if (children[i + 0] == null) {
                children[i + 0] = GameCanvas.findActorById(stats[i + 7]);
            }
        }
        spawnId = stats[9];
        if (target2 == null && spawnId > 0) {
            target2 = GameCanvas.findActorById(spawnId);
        }
        switch (state2) {
            case 0:
                // Grab when the gap in front of the player is under 45, the player faces the
                // block, and the player's y lies between 10 below its top and 30 below its bottom.
                if (state == 1 && player.parent != this && (player.facingLeft ? player.bounds[0] - bounds[2] : bounds[0] - player.bounds[2]) < 45
                        && player.isOnFacingSide(this) && player.posY > bounds[1] + 10 && player.posY < bounds[3] + 30) {
                    resetInput();
                    player.posY = bounds[3];
                    // Place the player 28 beyond the near edge.
                    player.posX = player.facingLeft ? bounds[2] + 28 : bounds[0] - 28;
                    player.setAction(229);
                    setAnimState(2);
                }
                break;
            case 1:
                if (state == 1) {
                    setAnimState(2);
                }
                move(true, false, false, true);
                break;
            case 2:
                player.stopMoving();
                player.facingLeft = false;
                // States 44 and 185 release the block and return it to phase 0.
                if (player.state != 44 && player.state != 185) {
                    if (state == 0) {
                        setAnimState(1);
                        velX = 0;
                        break;
                    }
                    // Once both children reach state 3, the block goes to phase 1 with state
                    // 0 and the player is set to state 0.
                    if (children[0].state == 3 && children[1].state == 3) {
                        changeAnimWithFrame(1, 0);
                        player.setAction(0);
                        player.velX = 0;
                        velX = 0;
                        break;
                    }
                    if (player.state != 229) {
                        // The camera leads the player by two thirds of the screen width when
                        // facingLeft is set and one third otherwise. A width of 240 puts it at x - 160
                        // or x - 80.
                        GameCanvas.setCameraTarget(player.facingLeft ? player.posX - (Settings.SCREEN_WIDTH << 1) / 3 : player.posX - Settings.SCREEN_WIDTH / 3, GameCanvas.cameraY2, 20, 0, GameCanvas.cameraZoom);
                    }
                    if (target2 == null) {
                        return;
                    }
                    // >> binds looser than +, so this is the midpoint: edges 100 and 140 give 120.
                    int targetCenter = target2.bounds[0] + target2.bounds[2] >> 1;
                    boolean blocked = false;
                    boolean touchingTarget = intersects(bounds, target2.bounds);
                    int tileLeft = GameCanvas.getTile(player.bounds[0] / 18, (player.bounds[3] + 1) / 18);
                    int tileRight = GameCanvas.getTile(player.bounds[2] / 18, (player.bounds[3] + 1) / 18);
                    // Each key mask moves player and block together at 512. Pushing further into
                    // the target stops both in state 230.
                    if (GameCanvas.isKeyHeld(4112)) {
                        if (touchingTarget && posX > target2.posX) {
                            blocked = true;
                            player.velX = 0;
                            velX = 0;
                            player.setAction(230);
                        } else if (player.facingLeft) {
                            player.setAction(231);
                            player.velX = -512;
                            velX = player.velX;
                        } else {
                            player.setAction(232);
                            player.velX = -512;
                            velX = player.velX;
                        }
                        // Tile values below 10 give no footing under the player's edge, so
                        // movement stops.
                        if (tileLeft < 10) {
                            player.velX = 0;
                            velX = 0;
                        }
                    } else if (GameCanvas.isKeyHeld(8256)) {
                        if (touchingTarget && posX < target2.posX) {
                            blocked = true;
                            player.velX = 0;
                            velX = 0;
                            player.setAction(230);
                        } else if (!player.facingLeft) {
                            player.setAction(231);
                            player.velX = 512;
                            velX = player.velX;
                        } else {
                            player.setAction(232);
                            player.velX = 512;
                            velX = player.velX;
                        }
                        if (tileRight < 10) {
                            player.velX = 0;
                            velX = 0;
                        }
                    } else {
                        player.velX = 0;
                        velX = 0;
                        player.velY = 0;
                        velY = 0;
                        player.setAction(230);
                    }
                    // pushed against the target: move back out of it
                    if (blocked) {
                        if (posX <= targetCenter && velX > 0) {
                            posX -= bounds[2] - target2.bounds[0];
                            accelX = 0;
                            velX = 0;
                            player.velX = velX;
                            break;
                        }
                        if (posX >= targetCenter && velX < 0) {
                            posX += target2.bounds[2] - bounds[0];
                            accelX = 0;
                            velX = 0;
                            player.velX = velX;
                        }
                    }
                    break;
                }
                setAnimState(0);
                velX = 0;
                resetInput();
                break;
            case 3:
                player.velX = 0;
                velX = 0;
                player.setAction(230);
                if (onGround) {
                    changeAnimWithFrame(2, 1);
                }
                break;
            default:
                break;
        }
        int tileBelow;
        // Below 10 nothing supports the block, so it falls with 1024 acceleration; otherwise a
        // moving block checks for landing.
        if ((tileBelow = GameCanvas.getTile((bounds[0] + bounds[2] >> 1) / 18, (bounds[3] + 1) / 18)) < 10) {
            accelY = 1024;
            return;
        }
        if (velY != 0) {
            checkLanding();
        }
    }

    private void updateLift() {
        // target2 comes from stats[7] and children[0..2] from stats[8..10], retried until found.
        // Phases 0 and 1 read children[0].
        if (target2 == null && stats[7] != 0) {
            target2 = GameCanvas.findActorById(stats[7]);
        }
        for (int i = 0; i < 3; i++) {
            if (children[i + 0] == null) {
                children[i + 0] = GameCanvas.findActorById(stats[i + 8]);
            }
        }
        Actor player = GameCanvas.player;
        if (state2 == 1 || state2 == 2 || state2 == 0 || state2 == 5) {
            // A player overlapping the lift from below its bottom edge is moved to its top.
            if (player.posY > bounds[3] && intersects(bounds, player.bounds)) {
                player.posY = bounds[1];
            }
            player.updateBounds();
        }
        switch (state2) {
            case 0:
                // Bit 0x10 is set while idle and cleared when the animations of phases 3 and 6
                // end.
                flags &= ~0x20;
                flags |= 0x10;
                // In state 6, children[0] in state 4 starts the ride with this lift as its parent,
                // and children[0] in state 1 ends it through phase 3.
                if (state == 6) {
                    if (children[0].state == 4) {
                        changeAnimWithFrame(1, 7);
                        children[0].parent = this;
                        alignEntity(16, 64, this, children[0]);
                        break;
                    }
                    if (children[0].state == 1) {
                        setAnimState(3);
                        children[0].changeAnimWithFrame(2, 0);
                        children[0].parent = null;
                        velY = 0;
                        velX = 0;
                    }
                    break;
                }
                if (state == 9) {
                    changeAnimWithFrame(4, 10);
                }
                break;
            case 1:
                if (target2 != null) {
                    if (canMove(false, true, false)) {
                        changeAnimWithFrame(3, 8);
                        children[0].changeAnimWithFrame(1, 38);
                        children[0].parent = null;
                        velY = 0;
                        velX = 0;
                        children[0].velY = 0;
                        return;
                    }
                    // carry the player along
                    if (!detached && !player.dead) {
                        // The lift's speed is added every update, capped at 3840, and reaching the
                        // cap also cancels the player's acceleration.
                        player.velY += velY;
                        if (player.velY > 3840) {
                            player.velY = 3840;
                            player.accelY = 0;
                        }
                    }
                    children[0].velY = velY;
                }
                // If children[0] leaves state 4 mid-ride, the lift, its partner and the player all
                // stop.
                if (children[0].state != 4) {
                    changeAnimWithFrame(2, 8);
                    Actor partner = children[0];
                    velY = 0;
                    partner.velY = 0;
                    player.velY = 0;
                }
                break;
            case 2:
                if (onGround) {
                    changeAnimWithFrame(0, 6);
                }
                break;
            case 3:
                if (onGround) {
                    flags &= ~0x10;
                    setAction(6);
                }
                break;
            case 4:
                {
                    // Two or more type-140 actors hold the lift in phase 5 until none remain.
                    if (countActors(GameCanvas.getActorsByType(140)) >= 2) {
                        velY = 0;
                        velX = 0;
                        setAnimState(5);
                        return;
                    }
                    if (target2 != null) {
                        if (canMove(false, true, false)) {
                            changeAnimWithFrame(6, 11);
                            velY = 0;
                            velX = 0;
                        }
                    }
                    break;
                }
            case 5:
                {
                    if (countActors(GameCanvas.getActorsByType(140)) == 0) {
                        setAnimState(4);
                    }
                    break;
                }
            case 6:
                if (onGround) {
                    flags &= ~0x10;
                    setAction(9);
                }
                break;
            default:
                break;
        }
        move(true, false, false, true);
    }

    // number of entries before the first null slot
    private static int countActors(Actor[] actors) {
        // A null array counts as zero.
        if (actors == null) {
            return 0;
        }
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] == null) {
                return i;
            }
        }
        return 0;
    }

    // walks tile by tile in the given direction until tile 20 is found
    private static int scanForWall(int px, int py, int unused, int direction) {
        int steps = 0;
        // Direction 0 is left, 1 up, 2 right and 3 down; any other value returns -1.
        switch (direction) {
            case 0:
                {
                    int tile;
                    do {
                        tile = GameCanvas.getTile(px / 18, py / 18);
                        px -= 18;
                        steps++;
                    } while (tile != 20 && steps < 1024);
                    // Walking left, px is one cell past the wall when the loop ends. From px 100
                    // with tile 20 in column 3, px ends at 46 and 72 is returned, which is the
                    // wall's right face.
                    return px / 18 * 18 + 18 + 18;
                }
            case 1:
                {
                    int tile;
                    do {
                        tile = GameCanvas.getTile(px / 18, py / 18);
                        py -= 18;
                        steps++;
                    } while (tile != 20 && steps < 1024);
                    return py / 18 * 18 + 18 + 18;
                }
            case 2:
                {
                    int tile;
                    do {
                        tile = GameCanvas.getTile(px / 18, py / 18);
                        px += 18;
                        steps++;
                    } while (tile != 20 && steps < 1024);
                    // Walking right from px 100 with tile 20 in column 7, px ends at 154 and 126
                    // is returned, which is the wall's left face.
                    return px / 18 * 18 - 18;
                }
            case 3:
                {
                    int tile;
                    do {
                        tile = GameCanvas.getTile(px / 18, py / 18);
                        py += 18;
                        steps++;
                    } while (tile != 20 && steps < 1024);
                    return py / 18 * 18 - 18;
                }
            default:
                return -1;
        }
    }

    /**
     * Phase 0 idles, phase 10 waits for its animation, and phase 20 hurts the player and bounces
     * inside barEdges.
     */
    private void updateBouncer() {
        Actor player = GameCanvas.player;
        switch (state2) {
            case 0:
                return;
            case 10:
                if (onGround) {
                    setAnimState(20);
                    return;
                }
                break;
            case 20:
                {
                    updateBounds();
                    // At most one hit every 7 frames: a hit at frame 100 allows the next at frame
                    // 107.
                    if (GameCanvas.frameCount - lastHitFrame > 6) {
                        if (player.state != 44 && intersects(hitBox, player.bounds)) {
                            player.applyCommand(4, 0, 0, this);
                            lastHitFrame = GameCanvas.frameCount;
                        } else if (player.dead && player.state != 44 && player.velX > 0 && player.velX != velX && velX > 0 && player.velX != 0) {
                            // Shifting velocity to pixels widens the player's box on both sides.
                            // At 1280 it grows by 5 pixels each way, so a fast jump past the
                            // bouncer still counts.
                            int push = player.velX >> 8;
                            int[] sweptBounds = new int[4];
                            sweptBounds[0] = player.bounds[0] - push;
                            sweptBounds[1] = player.bounds[1];
                            sweptBounds[2] = player.bounds[2] + push;
                            sweptBounds[3] = player.bounds[3];
                            if (intersects(hitBox, sweptBounds)) {
                                player.applyCommand(4, 0, 0, this);
                                lastHitFrame = GameCanvas.frameCount;
                            }
                        }
                    }
                    // bounce off the arena walls
                    if (bounds[2] > barEdges[2] || bounds[0] < barEdges[0]) {
                        int side = bounds[2] > barEdges[2] ? 2 : 0;
                        // Snap the crossed edge onto the wall and turn the motion vertical at
                        // 1280, upward unless the top is within 15 of the arena top. y is shifted
                        // by the overshoot in that direction.
                        posX = posX - bounds[side] + barEdges[side];
                        velX = 0;
                        velY = bounds[1] > barEdges[1] + 15 ? -1280 : 1280;
                        posY += velY > 0 ? Math.abs(bounds[side] - barEdges[side]) : -Math.abs(bounds[side] - barEdges[side]);
                    }
                    if (bounds[3] <= barEdges[3] && bounds[1] >= barEdges[1]) {
                        break;
                    }
                    // Same handling for the top or bottom wall: snap inside and turn the motion
                    // horizontal.
                    int side = bounds[3] > barEdges[3] ? 3 : 1;
                    posY = posY - bounds[side] + barEdges[side];
                    velY = 0;
                    velX = bounds[0] > barEdges[0] + 15 ? -1280 : 1280;
                    posX += velX > 0 ? Math.abs(bounds[side] - barEdges[side]) : -Math.abs(bounds[side] - barEdges[side]);
                    break;
                }
            default:
                break;
        }
    }
}
