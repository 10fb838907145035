import javax.microedition.lcdui.Graphics;

public final class Actor implements Settings, GlyphIndexTable {
    private int fixedX;
    public int    flags;
    public int lastState = -1;
    public int state = -1;
    public int frame;
    private int[] bounds;
    private int[] hitBox;
    private boolean onGround;
    public Sprite sprite;
    public Actor  target;
    public Actor  target2;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    public short[] stats = null;
    private Actor[] children = null;
    private int[] counters = null;
    private int lastAction = -1;
    public boolean facingLeft;
    public int kind2;
    public int health;
    public int spawnId;
    public static boolean paused = false;
    private Actor  parent;
    private static Actor focus2;
    private boolean dead;
    public static Graphics graphics;
    private static boolean paused2;
    static boolean soundOn;
    private static int ammo;
    private static int cooldown2;
    private static boolean soundOn2;
    public static int best3;
    public static boolean cameraLocked;
    private boolean arrived;
    private int distance;
    private boolean closeEnough;
    private static int[] frameSetA;
    public static short[][] spriteFrames;
    public static int levelIndexA;
    public static int levelIndexB;
    public static int levelIndexC;
    private boolean alwaysAggro = false;
    private Actor[] childRefs = new Actor[4];
    public int actionTimer2 = 10;
    private static Actor chainLeader;
    private static int[] clipBounds;
    public static int activeSlot;
    public static int difficulty;
    public static Actor current;
    private static int[][] lookupTable2;
    private static int[] kindsB;
    private static Actor[] actorPool;
    private static Actor arrowLeft;
    private static int[] frameSetB;
    public static Actor focus;
    private int crouchTimer = 0;
    private int duckTimer = 0;
    private boolean blocked = false;

    // ── AI state update ──
    private void think() {
        // Skip AI once faded out or while the player is in state 186
        if (this.state == 17 || GameCanvas.player.state == 186) return;

        if (activeSlot != -1) {
            if (current != null && current.state == 23 && current != this
                    && intersects(bounds, current.bounds)) {
                setAction(15);
            }

            if (state == 15 && onGround) {
                setAction(17);
            }

            if (current != this && state != 15 && state != 17) {
                setAction(69);
            }

            // With an active slot and difficulty above zero, only the checks above run this tick.
            if (difficulty > 0) return;
        }

        Actor plyr = GameCanvas.player;
        updateProximity(150, 20);

        // Aggro logic: enemy notices the player at mid range while facing him
        if (!arrived && stats[24] != -1 &&
            (facingLeft == ((plyr.posX > this.posX)
                            ? true : false))
                           && Math.abs(plyr.posX - this.posX) > 80
                           && Math.abs(plyr.posX - this.posX) < 150) {
            arrived = true;
        }

        if (stats[24] != 0) {
            resolveCollision(canCounter(), true);
        }

        int dX = Math.abs(plyr.posX - this.posX);
        // stats[24] picks the side the player must be on: 1 means left of this actor, 2 means
        // right, and -1 or 0 means either side.
        boolean sameDirection = ((plyr.posX - this.posX) < 0 && stats[24] == 1)
                                 || ((plyr.posX - this.posX) > 0 && stats[24] == 2)
                                 || stats[24] == -1 || stats[24] == 0;
        boolean[] someFlags = { false, false, false };

        // Range bands: flag 0 is straight-line distance 75..150 (150>>1). Flag 1 is horizontal
        // 75..150 and needs both bits 0x01 and 0x02. Flag 2 is horizontal 0..37 (150>>2).
        if ((stats[23] & 0x01) != 0) {
            int dEuclid = GameCanvas.approxDistance(this.posX - plyr.posX, posY - plyr.posY);
            someFlags[0] = dEuclid <= 150 && dEuclid >= (150 >> 1);
        }
        if ((stats[23] & 0x02) != 0 && (stats[23] & 0x01) != 0) {
            someFlags[1] = dX <= 150 && dX >= (150 >> 1);
        }
        if ((stats[23] & 0x02) != 0) {
            someFlags[2] = dX <= (150 >> 2) && dX >= 0;
        }
        // A band only counts when the player is on the allowed side.
        for (int s = 0; s < 3; s++) {
            someFlags[s] = someFlags[s] && sameDirection;
        }

        new StringBuffer().append("ZOMBIE_SOLDER: ").append(this.state);
        // Motion is cleared every tick, so only states that set velX move this actor; all others
        // stand still.
        accelX = 0;
        velX = 0;
        this.accelY = 0;
        this.velY = 0;

        switch (this.state) {

            case 10:
                if (onGround) {
                    setAction(69);
                }
                break;

            case 15:
            case 16:
            case 21:
            case 24:
            case 82:
            case 153:
            case 157:
                if (frame == 1) {
                    GameCanvas.playSfx(40, 1, 3);
                }
                health = 0;
                if (onGround) {
                    setAction(17); // fade out
                    GameCanvas.removeActor(this);
                }
                break;

            case 14:
            case 40:
                if (onGround) {
                    setAction(69);
                }
                break;

            case 11:
                if (onGround) {
                    setAction(69);
                }
                break;

            case 28: {
                int plrX = plyr.posX;
                if (isOutOfRange(plrX)) {
                    setAction(68);
                    break;
                }
                // 1280 in the 1/256 units used by the fixed-point comparisons is 5 position units
                // per tick. The sign is flipped below to head toward the player.
                velX = 1280;
                if (plrX < this.posX) {
                    this.velX = -velX;
                }
                if (closeEnough) {
                    setAction(38);
                }
                break;
            }

            case 12:
                if (onGround) {
                    setAction(14);
                }
                break;

            case 13:
                if (arrived) {
                    setAction(14);
                }
                break;

            case 37:
                if (onGround) {
                    int attackDist = sprite.map.getAttribute(39, sprite.map.getFrameCount(39) - 1);
                    if (facingLeft) {
                        attackDist = -attackDist;
                    }

                    int targetX = posX + attackDist;
                    boolean useSpecial = false;
                    if (!isOutOfRange(targetX)
                            && (targetX - plyr.posX) * (posX - plyr.posX) < 0
                            && Math.abs(targetX - plyr.posX) > 10) {
                        useSpecial = true;
                    }

                    if (GameCanvas.randomRange(0, 10) >= 5) {
                        useSpecial = false;
                    }
                    if (useSpecial) {
                        setAction(39);
                    } else {
                        setAction(38);
                    }

                }
                break;
            case 39:
                if (onGround) {
                    alignCenter(38);
                    facePlayer();
                    GameCanvas.player.facingLeft = GameCanvas.player.posX >= posX;
                }
                break;
            case 66:
                if (arrived) {
                    setAction(69);
                    facePlayer();
                }
                if (onGround) {
                    setAction(67);
                }
                break;
            case 67: {
                int nextX = 0;
                this.velX = 1280;
                // Patrol target in 8.8 fixed point: the right edge (stats[2]+stats[10]+stats[11])
                // while facing left, the left edge (stats[2]+stats[10]) otherwise. For example
                // 100+20+60 gives 180<<8 = 46080.
                nextX = ((stats[2] << 8) + (stats[10] << 8)) + (stats[11] << 8);
                if (!facingLeft) {
                    nextX = (stats[2] << 8) + (stats[10] << 8);
                }
                if (nextX < (this.posX << 8)) {
                    this.velX = -velX;
                }
                if (arrived) {
                    setAction(69);
                    facePlayer();
                    break;
                }
                // Arrival counts once within half a step (1280>>1 = 640, 2.5 units). A 5-unit step
                // can therefore never jump over the edge and oscillate around it.
                boolean closeEnough2 = approxDistance2(fixedX - nextX, 0) <= (Math.abs(velX) >> 1);
                if (closeEnough2) {
                    // Snap onto the edge and convert back from fixed point before flipping facing
                    // for the pause in state 66.
                    this.posX = nextX + (GameCanvas.angleScale >> 1);
                    this.posX >>= 8;
                    setAction(66);
                    facingLeft = !facingLeft;
                }
                break;
            }

            case 68:
                int offsetX = 0;
                // Centre of the home area: stats[2]+stats[10]+stats[11]/2. For example
                // 100+20+(60>>1) = 150. It is compared with fixedX shifted into the same
                // fixed-point units.
                offsetX = stats[2] + stats[10] + (stats[11] >> 1);
                velX = 1280;
                if (offsetX < this.posX) {
                    this.velX = -velX;
                }
                boolean touchTarget = approxDistance2(fixedX - (offsetX << 8), 0) <= (Math.abs(velX) >> 1);
                if (touchTarget) {
                    this.posX = offsetX;
                    setAction(66);
                }

                break;
            case 69: // pick a random action based on range and angle
                if ((stats[23] & 0x04) != 0) {
                    setAction(73);
                    break;
                }
                if (((stats[23] & 0x08)) != 0) {
                    setAction(74);
                    break;
                }
                // 151 is only provisional; any attack chosen below in this tick replaces it.
                if (!arrived) {
                    setAction(151);
                }
                if (someFlags[0] || someFlags[1] || someFlags[2]) {
                    facePlayer();
                } else {
                    break;
                }
                int rand;
                do {
                    rand = GameCanvas.randomRange(0, 3);
                } while (!someFlags[rand]);
                int moodIdx = rand;
                if (moodIdx == 0) {
                    facePlayer();
                    int distX = Math.abs(this.posX - GameCanvas.player.posX);
                    int distY = Math.abs(posY - GameCanvas.player.posY);
                    int angle = GameCanvas.angleOf(distX, distY);
                    // angleOf works in 256 steps per full turn, so 32 becomes (32*360)>>8 = 45
                    // degrees. Both distances are absolute, so the result stays between 0 and 90.
                    // Above 60 degrees with the player not above, no attack is chosen and the
                    // state stays 69.
                    int degrees = (angle * 360) >> 8;
                    if (degrees >= 0 && degrees <= 30) {
                        setAction(70);
                    } else if (degrees > 30 && degrees <= 60) {
                        if (posY - plyr.posY > 0) {
                            setAction(71);
                        } else {
                            setAction(86);
                        }
                    } else if (degrees > 60 && degrees <= 90 && posY - plyr.posY > 0) {
                        setAction(72);
                    }
                } else if (moodIdx == 1) {
                    setAction(74);
                } else {
                    setAction(73);
                }
                break;

            case 70:
            case 86:
                boolean touchingHitbox = false;
                if (hitBox[0] != hitBox[2] && intersects(GameCanvas.player.bounds, hitBox)) {
                    touchingHitbox = true;
                }
                if (GameCanvas.player.parent == null) {
                    if (!touchingHitbox) {
                        int tile = sprite.getCell(state, frame);
                        if (state == 70 && tile >= 239 && tile <= 248 || state == 86 && frame > 14 && frame < 18) {
                            int dist = facingLeft ? hitBox[2] : hitBox[0];

                            if (GameCanvas.player.posX >= dist - 68 && GameCanvas.player.posX <= dist + 68
                                    && GameCanvas.player.facingLeft == GameCanvas.player.posX > this.posX
                                    && GameCanvas.player.dead) {
                                if ((state == 70 && Math.abs(posY - GameCanvas.player.posY) < 30)
                                        || (state == 86 && Math.abs(this.posX - GameCanvas.player.posX) < 109)) {
                                    setEffectPosition(32, GameCanvas.player.posX, GameCanvas.player.posY - 100);
                                } else {

                                    releaseTarget();

                                }
                            }
                        } else {

                            releaseTarget();

                        }
                    }
                    if (touchingHitbox) {

                        releaseTarget();
                    }
                    // The grab is only possible while a target is set and the input is held; the
                    // player is then moved 110 units to the right when stats[24] is 0.
                    if (target != null && GameCanvas.isPressed(65568)) {
                        GameCanvas.player.setAction(158);
                        if (stats[24] == 0) {
                            GameCanvas.player.posX = this.posX + 110;
                        }
                        GameCanvas.player.facingLeft = facingLeft;
                        clearMotion();
                        if (state == 70) {
                            setAction(78);
                        } else {
                            setAction(88);
                        }

                        releaseTarget();
                        // The return skips every check after the switch for this tick, including
                        // the out-of-range and death checks.
                        return;
                    }
                }
                // falls through
            case 71:
            case 72:
                touchingHitbox = false;
                if (hitBox[0] != hitBox[2] && intersects(GameCanvas.player.bounds, hitBox)) {
                    touchingHitbox = true;
                }

                // A player in state 60 behind this actor cancels the hit and sends command 34
                // instead of command 4.
                if (touchingHitbox && GameCanvas.player.state == 60 && isPlayerBehind()) {
                    touchingHitbox = false;
                    counters[0] = 1;
                }

                if (touchingHitbox && GameCanvas.player.state != 146) {
                    GameCanvas.player.applyCommand(4, 0, 0, this);
                }
                if (onGround) {
                    setAction(69);
                }
                if (counters[0] == 1) {
                    GameCanvas.player.applyCommand(34, 0, 0, this);
                }

                // counters[0] is a one-tick flag and must be cleared, or command 34 would repeat
                // every tick.
                counters[0] = 0;

                break;

            case 73:
                touchingHitbox = false;
                if (hitBox[0] != hitBox[2] && intersects(GameCanvas.player.bounds, hitBox)) {
                    touchingHitbox = true;
                }

                if (touchingHitbox && GameCanvas.player.state == 60 && isPlayerBehind()) {
                    touchingHitbox = false;
                    counters[0] = 1;
                }

                if (touchingHitbox) {
                    GameCanvas.player.applyCommand(4, 0, 0, this);
                }

                if (counters[0] == 1) {

                    GameCanvas.player.applyCommand(34, 0, 0, this);
                }

                counters[0] = 0;

                if (onGround) {
                    if ((stats[23] & 0x04) != 0) {
                        if ((stats[23] & 0x10) != 0 && posY -
                            (GameCanvas.player.posY - 45) > 0) {
                            stats[23] = (short) (stats[23] & ~0x04);
                            setAction(69);
                        } else {
                            setAction(73);
                        }

                    } else if (!someFlags[2]) {
                        setAction(69);
                    }
                }
                break;

            case 74:
                int targetX = plyr.posX;
                if (isOutOfRange(targetX)) {
                    if (stats[24] != -1) {
                        setAction(151);

                    } else {
                        setAction(68);

                    }
                    break;
                }
                velX = 1280;
                if (targetX < this.posX) {
                    this.velX = -velX;
                }
                if (someFlags[2]) {
                    setAction(73);
                }
                break;
            case 85:

                if (onGround) {
                    setAction(17); // fade out
                    GameCanvas.removeActor(this);
                }
                break;
            case 87:
            case 77:
            case 76:
                if (onGround) {
                    alignCenter(69);
                }
                break;
            case 151:
                if (arrived) {
                    setAction(69);
                    facePlayer();
                }
                break;
            case 75:
            case 84:
                // Pins the player to the hitbox edge on the side this actor faces for the whole
                // struggle.
                plyr.posX = !facingLeft ? hitBox[0] : hitBox[2];
                int addY = 0;
                if (facingLeft) {
                    addY = 4;
                } else {
                    addY = -4;
                }
                int addX = 0;
                if (facingLeft) {
                    addX = -1;
                } else {
                    addX = 1;
                }
                if (GameCanvas.isPressed(65568)) {
                    counters[2] += addY;
                }
                counters[2] += addX;
                int maxDY = 19;
                boolean finishedMove = false;
                boolean aggressiveSetback = false;
                if (!facingLeft) {
                    // The thresholds mirror with facing: facing right wins at -19 and loses at
                    // +19; facing left wins at +19 and loses at -19.
                    finishedMove = counters[2] <= -maxDY;
                    aggressiveSetback = counters[2] >= maxDY;
                } else {
                    finishedMove = counters[2] >= maxDY;
                    aggressiveSetback = counters[2] <= -maxDY;
                }
                if (finishedMove) {
                    plyr.setAction(160);

                    if (this.state == 75) {
                        setAction(76);
                    } else {
                        setAction(85);
                    }
                    releaseTarget();
                    GameCanvas.closeTextPanel();
                }
                if (aggressiveSetback) {
                    if (this.state == 75) {
                        setAction(77);
                        plyr.setAction(161);
                        releaseTarget();
                        GameCanvas.closeTextPanel();
                        break;
                    }
                    counters[2] = maxDY;
                }

                break;

            case 78:
            case 88:
                plyr.dropToGround();
                if (onGround) {
                    plyr.setAction(159);
                    if (this.state == 78) {
                        setAction(75);
                    } else if (stats[24] == 0) {
                        setAction(95);
                        plyr.alignCenterBottom(182);
                        releaseTarget();
                        break;
                    } else {
                        setAction(84);
                    }
                    // Effect goes midway between the two actors: with this actor at 200 and the
                    // player at 100, 200-(100/2) = 150.
                    setEffectPosition(65, this.posX - ((this.posX
                                                    - GameCanvas.player.posX)
                                                   / 2),
                                  GameCanvas.player.posY - 75);
                    GameCanvas.struggling = true;
                    // Resets the struggle meter before state 75 or 84 starts reading it.
                    counters[2] = 0;
                }
                break;

            default:
                break;
        } // end switch

        // Chance for the player to be caught in a defend move
        boolean isMoving = this.state == 69 || (onGround &&
                                                distance < 60);
        if (isMoving && canStandHere() && plyr.frame == 0
            && (plyr.facingLeft == facingLeft)) {
            int chance = GameCanvas.randomRange(0, 100);
            if (counters[1] < Settings.defendChances.length) {
                new StringBuffer().append("defend chance:").append(Settings.
                    defendChances[counters[1]]);
            }
            // Once counters[1] runs past the table, the defend move always triggers. The length
            // check comes first so the table is never indexed out of range.
            if (counters[1] >= Settings.defendChances.length || chance <
                    Settings.defendChances[counters[1]]) {
                setAction(37);
                plyr.setAction(59);
            }
        }

        // Alive but out of range: head back toward the home area
        if (health > 0 && isOutOfRange(this.posX) && this.state != 17
            && this.state != 94 && this.state != 82) {
            if (isBetween(GameCanvas.player.posX, this.posX, stats[2] + stats[10]
                          + (stats[11] >> 1))) {
                setAction(67);
            } else {
                setAction(68);
            }
        }

        if (this.state != 37) {
            if (isTouchingEnemy() || tryTouchHit()) {
                takeDamage2(50);
            }
        }

        // Any state outside the death list with no health left switches to 157.
        if (health <= 0
            && this.state != 15 && this.state != 17 && this.state != 24
            && this.state != 21 && this.state != 16) {
            setAction(157);
        }

        if (this.state > 3) {
            this.flags |= 0x10;
        }
    }

    // ── attackNeighbour: catches the player on contact, depending on state ──
    private void attackNeighbour() {
        Actor plyr = GameCanvas.player;
        if (target2 != null) {
            alignEntity(68, 16, target2, this);
        }

        // Releases a player still linked to this actor once it has left state 178, the state the
        // link is made in.
        if (plyr.target2 == this && plyr.state != 178) {
            plyr.setLinked(null);
        }

        switch (this.state) {
        case 0:
        case 1:

            boolean zombieFacingPlayer;
            // State 0 catches only a player facing right, state 1 only a player facing left.
            zombieFacingPlayer = (this.state == 0 &&
                    !plyr.facingLeft) ||
                    (this.state == 1 &&
                     plyr.facingLeft);
            if (isWalkableTile(plyr.state) && zombieFacingPlayer
                && plyr.state != 89
                && plyr.lastState != 87) {
                if (intersects(bounds, plyr.bounds)) {

                    plyr.alignCenterBottom(85);
                    // The player is detached from any parent before being repositioned, and that
                    // parent's alwaysAggro is cleared.
                    if (plyr.parent != null) {
                        plyr.parent.alwaysAggro = false;
                        plyr.parent = null;
                    }
                    clearMotion();
                    plyr.updateBounds();
                    alignToPlayer(0, 0, 68, 16);
                    plyr.posY -= 4;
                }
            }
            break;

        case 2:
        case 3:
            if (isWalkableTile(plyr.state) && plyr.state != 89
                && plyr.lastState != 87) {
                if (intersects(bounds, plyr.bounds)) {
                    plyr.alignCenterBottom(178);
                    clearMotion();
                    alignToPlayer(0, 0, 68, 16);
                    plyr.posY -= 7;
                    plyr.setLinked(this);
                }
            }

            break;

        case 4:
            if (isWalkableTile(plyr.state) && plyr.state != 192
                && plyr.lastState != 192) {
                if (intersects(bounds, plyr.bounds)) {
                    plyr.setAction(192);
                    clearMotion();
                    alignToPlayer(0, 0, 68, 16);

                }

            }
            break;
        }

    }

    // ── updateBehavior2: trigger checks against actors of types 123 and 136,
    //    per-state behavior, side checks ──
    private void updateBehavior2() {

        Actor[] nets;

        // Trigger checks are skipped once in state 7, so one contact cannot restart state 7 every
        // tick.
        if (state != 7) {
            nets = GameCanvas.getActorsByType(123);
            // Only the first actor of each type is tested.
            if (nets != null && nets[0] != null) {
                nets[0].updateBounds();
                if (intersects(bounds, nets[0].bounds)) {
                    setAction(7);
                    GameCanvas.playSfx(36, 1, 13);
                }
            }

            nets = GameCanvas.getActorsByType(136);
            if (nets != null && nets[0] != null) {
                nets[0].updateBounds();
                if (intersects(bounds, nets[0].bounds)) {
                    if (nets[0].state == 3) {
                        this.duckTimer += 1;
                        setAction(7);
                        nets[0].setAction(24);
                        nets[0].crouchTimer = 0;
                        nets[0].blocked = false;
                    } else if (nets[0].state == 1) {
                        nets[0].setAction(0);
                        nets[0].blocked = true;
                    }
                }
            }

        }

        // ── per-state behavior ──
        switch (state) {
        case 7:
            if (onGround) {
                setAction(12);
            }
            break;

        case 0:
        case 10:
            if (ammo == 1) {
                if (GameCanvas.player.hitBox[0] != GameCanvas.player.hitBox[2]
                    && intersects(bounds, GameCanvas.player.hitBox)) {
                    setAction(1);
                    cooldown2 = 0;
                }

            }

            break;

        case 1:

            if (frame == 1) {
                GameCanvas.playSfx(36, 1, 13);
            }

            if (isAnimDone()) {
                setAction(2);
            }

            break;

        case 3:
            // stats[7] names a partner actor; zero or less means none.
            this.spawnId = this.stats[7];

            if (this.spawnId > 0) {
                this.target2 = GameCanvas.findActorById(this.spawnId);
            }

            // Triggered either by the player's hitbox (only while ammo is 1, and only if the
            // hitbox is non-empty) or by touching the partner, which is then faded and removed.
            if ((ammo == 1
                 && GameCanvas.player.hitBox[0] != GameCanvas.player.hitBox[2]
                 && intersects(bounds, GameCanvas.player.hitBox))
                    || (target2 != null && intersects(bounds, target2.bounds))) {

                setAction(4);
                if (target2 != null) {
                    target2.setAction(17);
                    GameCanvas.removeActor(target2);
                }
                cooldown2 = 0;

            }
            break;
        case 4:
            if (frame == 1) {
                GameCanvas.playSfx(36, 1, 13);
            }
            if (isAnimDone()) {
                setAction(5);
            }

            break;

        case 9:
            if (onGround) {
                setAction(10);
            }
            break;
        }

        // Tiles are 18 units wide. For bounds 36..72 the middle is 54, which is column 3. The test
        // reads the cell one row above the top edge.
        int middleX = (bounds[0] + bounds[2]) >> 1;
        middleX = middleX / 18;
        int bottomY = bounds[1] / 18;
        boolean canStop = GameCanvas.getTile(middleX, bottomY - 1) < 12;
        checkSides(canStop, canStop, true, true);
        return;
    }

    // ── renderSprite: draws the ground marker below the actor ──
    private void renderSprite() {
        int middleX = state == 12 ? posX : (bounds[0] + bounds[2]) >> 1;

        boolean tileFound;

        // Starts at the row just below the bottom edge: bounds[3] = 53 gives row 54/18 = 3, so fM
        // = 55.
        int row = ((bounds[3] + 1) / 18);
        tileFound = false;
        int col = (middleX / 18);
        // search downward for the first solid tile
        for (; row * 18 < GameCanvas.cameraY2 + Settings.screenHeight + 18; row++) {
            int tileId = GameCanvas.getTile(col, row);
            // Here a tile id of 10 or more counts as ground.
            if (tileId >= 10) {
                tileFound = true;
                break;
            }
        }
        int tileId = GameCanvas.getTile(col, row);
        int fM = ((row) * 18 + 1);
        int centerX = middleX;
        int centerY = fM;
        if (focus2 != null) {
            focus2.updateBounds();
        }
        // The 30x10 mask (300 ints) is built once and shared by all actors.
        if (kindsB == null) {
            kindsB = new int[300];
            GameCanvas.fillCircleMask(kindsB, 30, 10, 0xA0000000);
        }
        if (this == GameCanvas.player) {
            if (cameraLocked) {
                return;
            }
            int startX;
            int endX;
            // Over a parent platform, the shadow is clipped to the platform's width. It is drawn
            // only when at least 15 units remain, or when the ground is less than 9 units below.
            if (clipBounds[3] < fM && parent != null) {
                parent.updateBounds();
                boolean onlyB;
                onlyB = tileFound && (fM - bounds[3]) < 9;
                startX = (centerX - 15) >= parent.bounds[0] ? (centerX - 15)
                        : parent.bounds[0];
                endX = (centerX + 15) <= parent.bounds[2] ? (centerX + 15)
                        : parent.bounds[2];
                if (((endX - startX) >= 15) || onlyB) {
                    if (!isSlopeTile(tileId) && !onlyB) {
                        graphics.setClip(startX - GameCanvas.cameraX2, 0,
                                         endX -
                                         (startX), Settings.screenHeight);
                    }
                    TileMap map = GameCanvas.backgroundLayers[6];

                    map.paintLayer(graphics, 0, 0,
                                   (centerX - (GameCanvas.cameraX2)),
                                   (bounds[3] - (GameCanvas.cameraY2)), 0, 0, 0);
                }
            } else if (focus2 != null
                       && bounds[3] <= focus2.bounds[1] + 1
                       && fM > focus2.bounds[1]
                       && centerX > focus2.bounds[0]
                       && centerX < focus2.bounds[2]) {
                startX = (centerX - 15)
                         >= focus2.bounds[0] ? (centerX - 15)
                         : focus2.bounds[0];
                endX = (centerX + 15)
                       <= focus2.bounds[2] ? (centerX + 15)
                       : focus2.bounds[2];
                if ((endX - startX) >= 15) {
                    graphics.setClip(startX - GameCanvas.cameraX2, 0,
                                     endX -
                                     (startX), Settings.screenHeight);
                    TileMap map = GameCanvas.backgroundLayers[6];

                    map.paintLayer(graphics, 0, 0,
                                   (centerX - (GameCanvas.cameraX2)),
                                   (focus2.bounds[1] -
                                    (GameCanvas.cameraY2) - 5), 0, 0, 0);
                }
            } else if (tileFound) {
                if (isSlopeTile(tileId)) {
                    centerY -= computeSlideOffset(centerX, fM);
                } else {
                    // If the tile under the left edge is not ground, the clip starts at the next
                    // tile boundary: centerX 100 gives (85/18)*18+18 = 90.
                    startX = (GameCanvas.getTile(((centerX - 15))
                                                 / 18,
                                                 (fM)
                                                 / 18) >= 10 ? (centerX - 15)
                              : (((centerX - 15)) / 18 *
                                 18 + (18)));
                    // Likewise on the right: centerX 100 gives (115/18)*18 = 108.
                    endX = (GameCanvas.getTile(((centerX + 15))
                                               / 18,
                                               (fM)
                                               / 18) >= 10 ? (centerX + 15)
                            : (((centerX + 15)) / 18 * 18));
                    graphics.setClip(startX - GameCanvas.cameraX2, 0,
                                     endX -
                                     (startX), Settings.screenHeight);
                }
                TileMap map = GameCanvas.backgroundLayers[6];

                map.paintLayer(graphics, 0, 0,
                               (centerX - (GameCanvas.cameraX2)),
                               (centerY - (GameCanvas.cameraY2) - 5), 0, 0, 0);
            }
            // Restores the full-screen clip so later drawing is not cut off.
            graphics.setClip(0, 0, Settings.screenWidth,
                             Settings.screenHeight);
        } else {
            if (kind2 == 67) {
                if (tileFound != false) {
                    // Shifting by 18 centres the 36-wide rectangle on the actor.
                    GameCanvas.drawAlphaRect(graphics,
                                             (centerX - GameCanvas.cameraX2 -
                                              18),
                                             (centerY - GameCanvas.cameraY2 - 5),
                                             36, 10, 0xA0000000);
                }
            } else {
                if (tileFound != false) {
                    TileMap map = GameCanvas.backgroundLayers[6];

                    map.paintLayer(graphics, 0, 0,
                                   (centerX - (GameCanvas.cameraX2)),
                                   (centerY - (GameCanvas.cameraY2)), 0, 0, 0);
                }
            }
        }
    }
}
