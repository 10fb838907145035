import javax.microedition.lcdui.Graphics;

public final class Actor implements Settings, GlyphIndexTable {
    /**
     * Positions are fixed point with 8 fraction bits, since posXFixed is compared with goalX << 8.
     * 256 is one pixel.
     */
    private int posXFixed;
    private int posYFixed;
    public int flags;
    public int state = -1;
    public int frame;
    private int auxCounter;
    private int auxTimer;
    /**
     * Rectangles are {left, top, right, bottom}. Tile probes use bounds[3] + 1 as the row just
     * beneath.
     */
    private int[] bounds;
    private int[] hitBox;
    private boolean animationDone;
    public ActorDefinition definition;
    public Actor owner;
    public Actor target;
    public int velocityX;
    public int velocityY;
    private int extraSpeed;
    public int accelX;
    public int accelY;
    private int extraAccel;
    public int x;
    public int y;
    public int depth;
    public short[] params = null;
    private Actor[] linked = null;
    private int[] values = null;
    private static int spawnX;
    private static int spawnY;
    private static int spawnTimer;
    private static int spawnCount;
    public boolean facingRight;
    public int health;
    private int timer;
    public int targetId;
    public int energy = 100;
    public int score;
    private int markerX = -1;
    private int markerY = -1;
    private Actor carrier;
    private static Actor focusActor;
    private boolean jumping;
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
    public int phase = 0;
    public static int killCount;
    private int interval = 0;
    public long phaseStartTime = 0L;
    private int triggerMode = 0;
    public static Actor triggeredActor;
    private static int markerWidth;
    private static int markerHeight;
    private boolean returningHome = false;
    private boolean useBottomEdge = false;
    private int fallSpeedCounter = 0;
    /**
     * Shared by every climber. It is filled from params[10] of whichever climber updates first
     * while it holds -1.
     */
    private static int chaseRange;
    /**
     * Shared by every bouncer, so a hit from one delays damage from all of them.
     */
    private static int lastHitFrame;
    private static int[] arenaBounds;

    private void updatePickup() {
        Actor player = World.player;
        boolean near = false;
        // Collection starts once the player is within 30 in x and depth.
        if (World.distance(x - player.x, depth - player.depth) < 30) {
            near = true;
        }
        switch (phase) {
            case 0:
                if (near) {
                    timer = 0;
                    setPhase(1);
                    return;
                }
                break;
            case 1:
                {
                    // remaining time in percent, then home in on the player
                    int remaining = (600 - timer) * 100 / 600;
                    // Clamped at zero once timer passes 600; for example, timer 150 gives 75.
                    values[0] = remaining < 0 ? 0 : remaining;
                    timer += World.frameTime;
                    int dist = World.distance(posXFixed - player.posXFixed, posYFixed - player.posYFixed);
                    // This is the horizontal share of a speed of 2560 aimed at the player, so dx
                    // equal to the full distance gives 2560. The zero check avoids dividing when
                    // both positions coincide.
                    velocityX = dist == 0 ? 0 : (player.posXFixed - posXFixed) * 2560 / dist;
                    if (depth <= player.depth) {
                        setPhase(2);
                        return;
                    }
                    break;
                }
            case 2:
                if (state == 4) {
                    World.grantBonus(3);
                    World.showEffect(30, 1, 13, false);
                } else if (state == 5) {
                    // Heals 10 but not past maxHealth, so at 95 of 100 it heals 5. healedTotal
                    // counts the same amount.
                    int heal = 10 + player.health > World.maxHealth ? World.maxHealth - player.health : 10;
                    World.player.health += heal;
                    World.healedTotal += heal;
                    World.showEffect(30, 1, 13, false);
                }
                // Removed at the end of phase 2 whatever its state; only states 4 and 5 grant
                // anything.
                World.removeActor(this);
                break;
            default:
                break;
        }
    }

    private void updateRusher() {
        // params[10] gives the direction: 1 runs right, any other nonzero value runs left, and 0
        // leaves the actor inert.
        if (params[10] != 0) {
            Actor player = World.player;
            if (World.isPaused()) {
                accelX = 0;
                velocityX = 0;
                return;
            }
            switch (phase) {
                case 0:
                    if (params[10] == 1) {
                        velocityX = 256;
                    } else {
                        velocityX = -256;
                    }
                    setPhase(1);
                    World.playSound(59, 1, 13);
                    return;
                case 1:
                    if (params[10] == 1) {
                        // Accelerate while the player is farther than 244 plus the margin, and
                        // brake once closer. Speed stays between 256 and 5120, and reaching either
                        // limit cancels the acceleration.
                        if (Math.abs(player.x - x) > 244 + Settings.WIDTH_MARGIN) {
                            accelX = 512;
                        } else {
                            accelX = -512;
                        }
                        if (velocityX < 256) {
                            velocityX = 256;
                            accelX = 0;
                        } else if (velocityX > 5120) {
                            velocityX = 5120;
                            accelX = 0;
                        }
                    } else {
                        if (Math.abs(player.x - bounds[2]) > 244 + Settings.WIDTH_MARGIN) {
                            accelX = -512;
                        } else {
                            accelX = 512;
                        }
                        if (velocityX > -256) {
                            velocityX = -256;
                            accelX = 0;
                        } else if (velocityX < -5120) {
                            velocityX = -5120;
                            accelX = 0;
                        }
                    }
                    // && binds tighter than ||, so this stops when the leading edge comes within
                    // 110 of the player's x in the direction of travel.
                    if (velocityX > 0 && bounds[0] >= player.x - 110 || velocityX < 0 && bounds[2] <= player.x + 110) {
                        setPhase(2);
                        player.setState(186);
                        player.velocityX = 0;
                        resetInput();
                        velocityX = 0;
                        World.moveCamera(World.cameraX, World.cameraY, 20, World.cameraDriftX, World.cameraDriftY);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void updateTrap() {
        // params[9] selects the mode: 0 fires on a timer, and any other value waits for the player
        // to touch it.
        triggerMode = params[9];
        // Zero marks the clock as unset, so every reset below restarts timing at the next update.
        if (phaseStartTime == 0L) {
            phaseStartTime = System.currentTimeMillis();
        }
        switch (state) {
            case 0:
                if (triggerMode == 0) {
                    if (System.currentTimeMillis() - phaseStartTime >= interval) {
                        setState(2);
                        return;
                    }
                    break;
                }
                if (overlaps(World.player.bounds, bounds)) {
                    // Clearing the clock here makes the wait in state 1 count from the moment of
                    // contact.
                    phaseStartTime = 0L;
                    triggeredActor = this;
                    setState(1);
                    return;
                }
                break;
            case 1:
                if (System.currentTimeMillis() - phaseStartTime >= interval) {
                    setState(2);
                    return;
                }
                setState(1);
                return;
            case 2:
                if (animationDone) {
                    setState(3);
                    phaseStartTime = 0L;
                }
                // While state 2 plays, any overlap hits the player every update. In state 3 only
                // an overlap at the end of its animation counts.
                if (overlaps(World.player.bounds, bounds)) {
                    World.player.setState(186);
                    return;
                }
                break;
            case 3:
                if (animationDone) {
                    if (overlaps(bounds, World.player.bounds)) {
                        World.player.setState(186);
                    }
                    setState(4);
                    return;
                }
                break;
            case 4:
                if (animationDone) {
                    // The end of state 4 returns to 0 with a fresh clock, so the cycle repeats.
                    setState(0);
                    phaseStartTime = 0L;
                }
                break;
            default:
                break;
        }
    }

    private void drawMarker() {
        // -1 in both coordinates means no marker.
        if (markerX == -1 && markerY == -1 || World.isPaused()) {
            return;
        }
        SpriteSheet sheet = World.sprites[6];
        // Centres the marker sprite on the actor in screen coordinates, shifted by 16 and 12.
        int drawX = x - World.cameraX - markerWidth / 2 + 16;
        int drawY = y - World.cameraY - markerHeight / 2 + 12;
        sheet.draw(graphics, 0, 0, drawX, drawY, 0, 0, 0);
    }

    private void updateClimber() {
        if (chaseRange == -1) {
            chaseRange = Math.abs(params[10]);
        }
        // All motion is cleared every update; each state below sets only what it needs.
        accelX = 0;
        velocityX = 0;
        accelY = 0;
        velocityY = 0;
        Actor player = World.player;
        int distance;
        // Measures from the facing edge, or the bottom edge when useBottomEdge is set, to the
        // player's left edge and mid-height. In range, a player in states 67 to 70, 233 or 234 is
        // turned toward this actor.
        if (Math.abs(distance = vectorLength(Math.abs((facingRight ? bounds[2] : bounds[0]) - player.bounds[0]),
                Math.abs((useBottomEdge ? bounds[3] : bounds[1]) - (player.y - (player.bounds[3] - player.bounds[1]) / 2)))) < chaseRange
                && (player.state >= 67 && player.state <= 70 || player.state == 233 || player.state == 234)) {
            World.player.facingRight = World.player.x > this.x;
        }
        // Nothing happens in state 17 or once the player's health reaches zero.
        if (state != 17 && player.health > 0) {
            checkRange(chaseRange, 20);
            turn(shouldTurn(), true);
            // Tiles are 18 pixels square.
            int column = this.x / 18;
            int tileAbove = World.tileAt(column, bounds[1] / 18);
            int tileBelow = World.tileAt(column, (bounds[3] + 1) / 18);
            int tileLeft = World.tileAt(bounds[0] / 18, (bounds[1] + bounds[3]) / 2 / 18);
            int tileRight = World.tileAt(bounds[2] / 18, (bounds[1] + bounds[3]) / 2 / 18);
            new StringBuffer().append("Zombie_Climb: ").append(state);
            switch (state) {
                case 89:
                case 90:
                    {
                        // too far from home: go back to the start point
                        if (vectorLength(Math.abs((facingRight ? bounds[2] : bounds[0]) - params[2]),
                                Math.abs((useBottomEdge ? bounds[3] : bounds[1]) - params[3])) >= chaseRange) {
                            returningHome = true;
                        }
                        // Moves 512 per axis, with signs flipped below to head toward the goal.
                        velocityX = 512;
                        velocityY = 512;
                        int goalX;
                        int goalY;
                        if (!returningHome) {
                            goalX = player.x;
                            goalY = player.y;
                        } else {
                            goalX = params[2];
                            goalY = params[3];
                        }
                        flags = 0;
                        // Inside the player's horizontal span the climber moves only vertically.
                        if (this.x >= player.bounds[0] && this.x <= player.bounds[2]) {
                            if (this.x > player.bounds[0] && this.x < player.bounds[2]) {
                                velocityX = 0;
                            }
                        } else {
                            resetMotion();
                        }
                        if (goalX < this.x) {
                            velocityX = -velocityX;
                        }
                        if (state == 89) {
                            if (this.y < player.bounds[1]) {
                                flags |= 2;
                                useBottomEdge = true;
                            } else if (this.y >= player.bounds[3]) {
                                useBottomEdge = false;
                            } else if (this.y > player.bounds[1] && this.y < player.bounds[3]) {
                                if ((flags & 2) != 0) {
                                    flags |= 2;
                                    useBottomEdge = true;
                                } else {
                                    useBottomEdge = false;
                                }
                                velocityY = 0;
                            }
                        }
                        if (goalY < this.y) {
                            velocityY = -velocityY;
                        }
                        // Within 50 the climber switches to its attack, state 106.
                        if (Math.abs(distance) < 50) {
                            setState(106);
                            resetMotion();
                            break;
                        }
                        if (returningHome) {
                            // 512 in fixed point is two pixels. The climber counts as home on an
                            // axis once within two pixels of it, then snaps onto that axis and
                            // moves along the other.
                            boolean alignedX = vectorLength(posXFixed - (goalX << 8), 0) <= 512;
                            boolean alignedY = vectorLength(0, posYFixed - (goalY << 8)) <= 512;
                            if (alignedX && !alignedY) {
                                velocityX = 0;
                                velocityY = 512;
                                if (goalY < this.y) {
                                    velocityY = -velocityY;
                                }
                                this.x = goalX;
                            }
                            if (!alignedX && alignedY) {
                                velocityX = 512;
                                if (goalX < this.x) {
                                    velocityX = -velocityX;
                                }
                                velocityY = 0;
                                this.y = goalY;
                            }
                            if (alignedX && alignedY) {
                                velocityX = 0;
                                velocityY = 0;
                                this.x = goalX;
                                this.y = goalY;
                                returningHome = false;
                                setState(118);
                            }
                            break;
                        }
                        // Beyond the chase range the climber heads home from the next update.
                        if (Math.abs(distance) > chaseRange) {
                            returningHome = true;
                            break;
                        }
                        returningHome = false;
                        break;
                    }
                case 106:
                    {
                        // The attack animation finishes before the climber resumes chasing.
                        if (Math.abs(distance) > 50 && animationDone) {
                            setState(89);
                            returningHome = true;
                            resetMotion();
                            break;
                        }
                        // A hit box with equal left and right edges never deals damage.
                        boolean hit = hitBox[0] != hitBox[2] && overlaps(World.player.bounds, hitBox);
                        if (hit) {
                            player.takeDamage(4, 0, 0, this);
                            player.setState(234);
                        }
                        break;
                    }
                case 118:
                    resetMotion();
                    if (Math.abs(distance) < 50) {
                        setState(106);
                        resetMotion();
                        break;
                    }
                    // Tile 9 must lie beside it in the facing direction, and above and below it,
                    // before it chases again; otherwise it stays in state 118.
                    if (!facingRight && tileLeft != 9 || facingRight && tileRight != 9) {
                        velocityX = 0;
                        setState(118);
                        break;
                    }
                    if (tileAbove == 9 && tileBelow == 9) {
                        if (Math.abs(distance) < chaseRange) {
                            setState(89);
                            resetMotion();
                        }
                        break;
                    }
                    velocityY = 0;
                    setState(118);
                    break;
                case 158:
                    // falling off after being hit
                    if (frame == 1) {
                        World.playSound(40, 1, 3);
                    }
                    // Fall speed grows by 512 per update: 0, 512, 1024 and so on.
                    velocityY = 512 * fallSpeedCounter++;
                    if (animationDone) {
                        // Hold the last frame once the fall animation ends.
                        frame = this.definition.animation.frameCount(state) - 1;
                    }
                    if (this.y - World.cameraY > Settings.SCREEN_HEIGHT) {
                        World.removeActor(this);
                    }
                    break;
                default:
                    break;
            }
            // Checked in every state: the player's hit box touching this climber knocks it off.
            World.player.computeHitBox();
            if (overlaps(World.player.hitBox, bounds)) {
                dropDown();
                setState(158);
            }
            return;
        }
    }

    private void updatePushable() {
        if (state == 3) {
            return;
        }
        Actor player;
        if ((player = World.player).state == 186) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            // params[7] and params[8] are looked up until found. Phase 2 reads both, so both must
            // exist by then.
            if (linked[i + 0] == null) {
                linked[i + 0] = World.findActor(params[i + 7]);
            }
        }
        targetId = params[9];
        if (target == null && targetId > 0) {
            target = World.findActor(targetId);
        }
        switch (phase) {
            case 0:
                // Grab when the gap in front of the player is under 45, the player faces the
                // block, and the player's y lies between 10 below its top and 30 below its bottom.
                if (state == 1 && player.carrier != this && (player.facingRight ? player.bounds[0] - bounds[2] : bounds[0] - player.bounds[2]) < 45
                        && player.isFacing(this) && player.y > bounds[1] + 10 && player.y < bounds[3] + 30) {
                    resetInput();
                    player.y = bounds[3];
                    // Place the player 28 beyond the near edge.
                    player.x = player.facingRight ? bounds[2] + 28 : bounds[0] - 28;
                    player.setState(229);
                    setPhase(2);
                }
                break;
            case 1:
                if (state == 1) {
                    setPhase(2);
                }
                move(true, false, false, true);
                break;
            case 2:
                player.stopMoving();
                player.facingRight = false;
                // States 44 and 185 release the block and return it to phase 0.
                if (player.state != 44 && player.state != 185) {
                    if (state == 0) {
                        setPhase(1);
                        velocityX = 0;
                        break;
                    }
                    // Once both linked actors reach state 3, the block goes to phase 1 with state
                    // 0 and the player is set to state 0.
                    if (linked[0].state == 3 && linked[1].state == 3) {
                        setPhaseAndState(1, 0);
                        player.setState(0);
                        player.velocityX = 0;
                        velocityX = 0;
                        break;
                    }
                    if (player.state != 229) {
                        // The camera leads the player by two thirds of the screen width when
                        // facing right and one third otherwise. A width of 240 puts it at x - 160
                        // or x - 80.
                        World.moveCamera(player.facingRight ? player.x - (Settings.SCREEN_WIDTH << 1) / 3 : player.x - Settings.SCREEN_WIDTH / 3, World.cameraY, 20, 0, World.cameraDriftY);
                    }
                    if (target == null) {
                        return;
                    }
                    // >> binds looser than +, so this is the midpoint: edges 100 and 140 give 120.
                    int targetCenter = target.bounds[0] + target.bounds[2] >> 1;
                    boolean blocked = false;
                    boolean touchingTarget = overlaps(bounds, target.bounds);
                    int tileLeft = World.tileAt(player.bounds[0] / 18, (player.bounds[3] + 1) / 18);
                    int tileRight = World.tileAt(player.bounds[2] / 18, (player.bounds[3] + 1) / 18);
                    // Each key mask moves player and block together at 512. Pushing further into
                    // the target stops both in state 230.
                    if (World.isKeyDown(4112)) {
                        if (touchingTarget && x > target.x) {
                            blocked = true;
                            player.velocityX = 0;
                            velocityX = 0;
                            player.setState(230);
                        } else if (player.facingRight) {
                            player.setState(231);
                            player.velocityX = -512;
                            velocityX = player.velocityX;
                        } else {
                            player.setState(232);
                            player.velocityX = -512;
                            velocityX = player.velocityX;
                        }
                        // Tile values below 10 give no footing under the player's edge, so
                        // movement stops.
                        if (tileLeft < 10) {
                            player.velocityX = 0;
                            velocityX = 0;
                        }
                    } else if (World.isKeyDown(8256)) {
                        if (touchingTarget && x < target.x) {
                            blocked = true;
                            player.velocityX = 0;
                            velocityX = 0;
                            player.setState(230);
                        } else if (!player.facingRight) {
                            player.setState(231);
                            player.velocityX = 512;
                            velocityX = player.velocityX;
                        } else {
                            player.setState(232);
                            player.velocityX = 512;
                            velocityX = player.velocityX;
                        }
                        if (tileRight < 10) {
                            player.velocityX = 0;
                            velocityX = 0;
                        }
                    } else {
                        player.velocityX = 0;
                        velocityX = 0;
                        player.velocityY = 0;
                        velocityY = 0;
                        player.setState(230);
                    }
                    // pushed against the target: move back out of it
                    if (blocked) {
                        if (x <= targetCenter && velocityX > 0) {
                            x -= bounds[2] - target.bounds[0];
                            accelX = 0;
                            velocityX = 0;
                            player.velocityX = velocityX;
                            break;
                        }
                        if (x >= targetCenter && velocityX < 0) {
                            x += target.bounds[2] - bounds[0];
                            accelX = 0;
                            velocityX = 0;
                            player.velocityX = velocityX;
                        }
                    }
                    break;
                }
                setPhase(0);
                velocityX = 0;
                resetInput();
                break;
            case 3:
                player.velocityX = 0;
                velocityX = 0;
                player.setState(230);
                if (animationDone) {
                    setPhaseAndState(2, 1);
                }
                break;
            default:
                break;
        }
        int tileBelow;
        // Below 10 nothing supports the block, so it falls with 1024 acceleration; otherwise a
        // moving block checks for landing.
        if ((tileBelow = World.tileAt((bounds[0] + bounds[2] >> 1) / 18, (bounds[3] + 1) / 18)) < 10) {
            accelY = 1024;
            return;
        }
        if (velocityY != 0) {
            checkLanding();
        }
    }

    private void updateLift() {
        // target comes from params[7] and linked[0..2] from params[8..10], retried until found.
        // Phases 0 and 1 read linked[0].
        if (target == null && params[7] != 0) {
            target = World.findActor(params[7]);
        }
        for (int i = 0; i < 3; i++) {
            if (linked[i + 0] == null) {
                linked[i + 0] = World.findActor(params[i + 8]);
            }
        }
        Actor player = World.player;
        if (phase == 1 || phase == 2 || phase == 0 || phase == 5) {
            // A player overlapping the lift from below its bottom edge is moved to its top.
            if (player.y > bounds[3] && overlaps(bounds, player.bounds)) {
                player.y = bounds[1];
            }
            player.updateBounds();
        }
        switch (phase) {
            case 0:
                // Bit 0x10 is set while idle and cleared when the animations of phases 3 and 6
                // end.
                flags &= ~0x20;
                flags |= 0x10;
                // In state 6, linked[0] in state 4 starts the ride with this lift as its carrier,
                // and linked[0] in state 1 ends it through phase 3.
                if (state == 6) {
                    if (linked[0].state == 4) {
                        setPhaseAndState(1, 7);
                        linked[0].carrier = this;
                        linkActors(16, 64, this, linked[0]);
                        break;
                    }
                    if (linked[0].state == 1) {
                        setPhase(3);
                        linked[0].setPhaseAndState(2, 0);
                        linked[0].carrier = null;
                        velocityY = 0;
                        velocityX = 0;
                    }
                    break;
                }
                if (state == 9) {
                    setPhaseAndState(4, 10);
                }
                break;
            case 1:
                if (target != null) {
                    if (hitsTarget(false, true, false)) {
                        setPhaseAndState(3, 8);
                        linked[0].setPhaseAndState(1, 38);
                        linked[0].carrier = null;
                        velocityY = 0;
                        velocityX = 0;
                        linked[0].velocityY = 0;
                        return;
                    }
                    // carry the player along
                    if (!detached && !player.jumping) {
                        // The lift's speed is added every update, capped at 3840, and reaching the
                        // cap also cancels the player's acceleration.
                        player.velocityY += velocityY;
                        if (player.velocityY > 3840) {
                            player.velocityY = 3840;
                            player.accelY = 0;
                        }
                    }
                    linked[0].velocityY = velocityY;
                }
                // If linked[0] leaves state 4 mid-ride, the lift, its partner and the player all
                // stop.
                if (linked[0].state != 4) {
                    setPhaseAndState(2, 8);
                    Actor partner = linked[0];
                    velocityY = 0;
                    partner.velocityY = 0;
                    player.velocityY = 0;
                }
                break;
            case 2:
                if (animationDone) {
                    setPhaseAndState(0, 6);
                }
                break;
            case 3:
                if (animationDone) {
                    flags &= ~0x10;
                    setState(6);
                }
                break;
            case 4:
                {
                    // Two or more type-140 actors hold the lift in phase 5 until none remain.
                    if (countActors(World.actorsOfType(140)) >= 2) {
                        velocityY = 0;
                        velocityX = 0;
                        setPhase(5);
                        return;
                    }
                    if (target != null) {
                        if (hitsTarget(false, true, false)) {
                            setPhaseAndState(6, 11);
                            velocityY = 0;
                            velocityX = 0;
                        }
                    }
                    break;
                }
            case 5:
                {
                    if (countActors(World.actorsOfType(140)) == 0) {
                        setPhase(4);
                    }
                    break;
                }
            case 6:
                if (animationDone) {
                    flags &= ~0x10;
                    setState(9);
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
                        tile = World.tileAt(px / 18, py / 18);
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
                        tile = World.tileAt(px / 18, py / 18);
                        py -= 18;
                        steps++;
                    } while (tile != 20 && steps < 1024);
                    return py / 18 * 18 + 18 + 18;
                }
            case 2:
                {
                    int tile;
                    do {
                        tile = World.tileAt(px / 18, py / 18);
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
                        tile = World.tileAt(px / 18, py / 18);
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
     * inside arenaBounds.
     */
    private void updateBouncer() {
        Actor player = World.player;
        switch (phase) {
            case 0:
                return;
            case 10:
                if (animationDone) {
                    setPhase(20);
                    return;
                }
                break;
            case 20:
                {
                    computeHitBox();
                    // At most one hit every 7 frames: a hit at frame 100 allows the next at frame
                    // 107.
                    if (World.frameCount - lastHitFrame > 6) {
                        if (player.state != 44 && overlaps(hitBox, player.bounds)) {
                            player.takeDamage(4, 0, 0, this);
                            lastHitFrame = World.frameCount;
                        } else if (player.jumping && player.state != 44 && player.velocityX > 0 && player.velocityX != velocityX && velocityX > 0 && player.velocityX != 0) {
                            // Shifting velocity to pixels widens the player's box on both sides.
                            // At 1280 it grows by 5 pixels each way, so a fast jump past the
                            // bouncer still counts.
                            int push = player.velocityX >> 8;
                            int[] sweptBounds = new int[4];
                            sweptBounds[0] = player.bounds[0] - push;
                            sweptBounds[1] = player.bounds[1];
                            sweptBounds[2] = player.bounds[2] + push;
                            sweptBounds[3] = player.bounds[3];
                            if (overlaps(hitBox, sweptBounds)) {
                                player.takeDamage(4, 0, 0, this);
                                lastHitFrame = World.frameCount;
                            }
                        }
                    }
                    // bounce off the arena walls
                    if (bounds[2] > arenaBounds[2] || bounds[0] < arenaBounds[0]) {
                        int side = bounds[2] > arenaBounds[2] ? 2 : 0;
                        // Snap the crossed edge onto the wall and turn the motion vertical at
                        // 1280, upward unless the top is within 15 of the arena top. y is shifted
                        // by the overshoot in that direction.
                        x = x - bounds[side] + arenaBounds[side];
                        velocityX = 0;
                        velocityY = bounds[1] > arenaBounds[1] + 15 ? -1280 : 1280;
                        y += velocityY > 0 ? Math.abs(bounds[side] - arenaBounds[side]) : -Math.abs(bounds[side] - arenaBounds[side]);
                    }
                    if (bounds[3] <= arenaBounds[3] && bounds[1] >= arenaBounds[1]) {
                        break;
                    }
                    // Same handling for the top or bottom wall: snap inside and turn the motion
                    // horizontal.
                    int side = bounds[3] > arenaBounds[3] ? 3 : 1;
                    y = y - bounds[side] + arenaBounds[side];
                    velocityY = 0;
                    velocityX = bounds[0] > arenaBounds[0] + 15 ? -1280 : 1280;
                    x += velocityX > 0 ? Math.abs(bounds[side] - arenaBounds[side]) : -Math.abs(bounds[side] - arenaBounds[side]);
                    break;
                }
            default:
                break;
        }
    }
}
