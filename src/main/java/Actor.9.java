/**
 * One game object with position, velocity, animation state and links to other actors. Most
 * per-frame flags and tile probes are static, so one copy is shared by every Actor.
 */
public final class Actor implements Settings, GlyphIndexTable {
    private int fixedX;
    private int fixedY;
    private int birthTick;
    public int flags;
    public int lastState = -1;
    private int kind = -1;
    public int state = -1;
    public int frame;
    private int cooldown;
    private int mode;
    private int[] bounds;
    private int[] hitBox;
    private int[] coordsBase;
    private boolean onGround;
    public Sprite sprite;
    public Actor target;
    public Actor target2;
    public int velX;
    public int velY;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    public short[] stats = null;
    private Actor[] children = null;
    public static int[] buffer = new int[100];
    private static int cameraX;
    private static int cameraY;
    private static int cursorPhase;
    private static int counter;
    private int lastAction = -1;
    private int destLimit;
    private boolean atEdge;
    private int arcLimit;
    static long lastFrameTime = -1L;
    public boolean facingLeft;
    public int kind2;
    public int health;
    private int cooldown3;
    private int timer;
    private int argument;
    public int knockbackX;
    public int health2 = 100;
    public int maxHealth = 100;
    public int hitCount;
    private static boolean frozen;
    private Actor parent;
    public static Actor active;
    private static int attackTimer;
    /**
     * Entry 0 is the action that a fresh attack starts with.
     */
    private static int[] attackStates = {97, 98, 100, 100, 149, 151, 152, 265, 194, 195, 136, 65568, 65568, 65568, 16388, 65568,
            65568, 65568, 65568, 65568, 65568, 65568, 98, 100, 149, 265, 151, -1, -1, 195, 195, 136, 136};
    private static int tileBelowFar;
    private static int leftTile;
    private static int actionCode;
    private static int mapHeight;
    private static int cursorX;
    private static int cursorY;
    private static int edgeCountB;
    private static int edgeCountC;
    private static int leftRunLength;
    private static int coins;
    private boolean dead;
    private static boolean climbing;
    private static boolean leftBlocked;
    private static boolean rightBlocked;
    private static boolean waiting;
    private static int pauseTimer;
    private static boolean paused;
    static boolean debugMode;
    private static int cooldown2;
    private static int bonusCount;
    private static int fallStartY;
    private static int fallFrames;
    private static int idleFrames;
    public static boolean showDebug;
    private static boolean allowSteer;
    private static boolean soundOn;
    private static boolean inAir;
    private static boolean pushing;
    private static boolean grounded;
    private static boolean inputLocked;
    private static boolean suppressSteer;
    private static boolean cheatMode;
    private static boolean actionEnabled;
    private static boolean blocking;
    private static boolean dodging;
    private static boolean stunned;
    private static int jumpDirection;
    private static boolean flagA;
    private static boolean crouchHeld;
    private static boolean changed;
    private static int targetX;
    private static int targetY;
    private static int targetHealth;
    public static boolean clampX;
    public static int bestScoreA;
    public static int bestScoreB;
    public static int activeIndex;
    public static boolean debugKeys;
    private static int gameTick;
    public static boolean cameraLocked;
    private static boolean attacked;
    private static boolean attackArmed;
    private static int[][] offsetTable;
    public static short[][] frameTable;
    public static int checkpointX;
    public static int checkpointY;
    public static int checkpointRoom;
    private int[] childIds = new int[4];
    private int[] chainIndices = new int[4];
    public static byte[] data;
    private static int aimAngle;
    private static boolean aimDecreasing;
    public int state2 = 0;
    private static Actor holder;
    private static int[] clipBounds;
    public static int chargeLevel;
    public static int activeSlot;
    public static int difficulty;
    private static int[][] pathTable;
    public static Actor current;
    private static int[][] stateTable;
    public static int gameMode;
    private static long chargeStart;
    private static int[] targetTypes;
    private static boolean attackDisabled;
    private static Actor lockedTarget;
    private static Actor aimMarker;
    private static int[] stateList;
    public long gameTime = 0L;
    static boolean swimEnabled;
    private static boolean pullEnabled;

    /**
     * Per-frame update for the player-controlled actor. It either moves freely in debug mode,
     * follows a locked segment path, or runs the state machine on state and then handles attack,
     * jump, hazard and area-clamp input. Velocities are in 1/256 pixel units, matching fixedX =
     * posX << 8, and tiles are 18 pixels square.
     */
    private void updatePrince() {
        new StringBuffer().append("prince : ").append(state).append(" , ").append(frame);
        new StringBuffer().append("prince xy: ").append(posX).append(",").append(posY);
        new StringBuffer().append("prince Vxy: ").append(velX).append(",").append(velY);
        // free movement with the direction keys
        if (debugKeys) {
            // Free movement moves 20 pixels per frame with velocity zeroed. Only the first
            // matching key is used, in the order left, right, up, down, and the return skips all
            // physics and state handling.
            velY = 0;
            velX = 0;
            if (GameCanvas.isPressed(0x1010) || GameCanvas.isKeyHeld(0x1010)) {
                posX -= 20;
            } else if (GameCanvas.isPressed(0x2040) || GameCanvas.isKeyHeld(0x2040)) {
                posX += 20;
            } else if (GameCanvas.isPressed(0x4004) || GameCanvas.isKeyHeld(0x4004)) {
                posY -= 20;
            } else if (GameCanvas.isPressed(0x8080) || GameCanvas.isKeyHeld(0x8080)) {
                posY += 20;
            }
            return;
        }
        // The cooldown drops by 3 per frame and is floored at 0, so 7 reaches 0 after three
        // frames.
        if (cooldown3 > 0) {
            cooldown3 -= 3;
            if (cooldown3 < 0) cooldown3 = 0;
        }
        handleDeath();
        // Vertical speed is capped at 3840. fallFrames counts consecutive frames on which the cap
        // had to be applied, and any frame under the cap resets it.
        if (velY > 3840) {
            velY = 3840;
            ++fallFrames;
        } else {
            fallFrames = 0;
        }
        // The first frame that finds a placement locks the actor onto a segment. Every later frame
        // follows that segment instead of running the normal state machine, for as long as
        // cameraLocked stays set.
        if (!cameraLocked && findBestPlacement()) {
            cameraLocked = true;
            arcLimit = 2560;
            new StringBuffer().append("prince is on segment group: ").append(lastAction).append("segment index: ").append(destLimit);
        } else if (cameraLocked) {
            // follow the segment path, picking the pose from the slope angle
            loadPoint(lastAction, destLimit);
            // Shift has lower precedence than minus, so this is (cameraY - cameraX) >> 8. The pair
            // of fixed-point coordinates becomes a whole-pixel delta, e.g. a difference of 2560
            // gives 10.
            int deltaX = cameraY - cameraX >> 8;
            int deltaY = cursorPhase - counter >> 8;
            int angle = GameCanvas.angleOf(deltaX, deltaY);
            // This scales a 256-step angle to degrees, e.g. 64 becomes 90 and 128 becomes 180.
            angle = angle * 360 >> 8;
            velX = velY = 0;

            // The angle is mirrored for a left-facing actor so the same pose bands apply in both
            // directions, e.g. 150 becomes 30 and picks action 141.
            if (this.facingLeft) angle = Math.abs(180 - angle);
            if (angle >= 0 && angle <= 30) setAction(141);
            else if (angle > 30 && angle <= 60) setAction(142);
            else if (angle > 60 && angle <= 120) setAction(143);
            else if (angle > 120 && angle <= 160) setAction(144);
            else if (angle > 160 && angle <= 180) setAction(145);
            // The speed along the segment grows by 0x100 each frame after starting at 2560, e.g.
            // it reaches 5120 after 10 frames.
            walkPath(arcLimit, 0);
            arcLimit += 0x100;
        } else {
            // The argument is true for states up to 23 and for state 26, and false for every other
            // state above 23.
            moveAndAdjust(!(state > 23 && state != 26));
            // These flags are static and shared by all actors. They are cleared here and then
            // raised again by the state handling, so each one describes only the current frame.
            allowSteer = soundOn = inAir = pushing = grounded = false;

            if (gameTick != state) gameTick = state;
            if (activeSlot != -1 && state != 186) {
                alignToGround();
                if (state == 90) {
                    resolveCollisions();
                    if (frame == 1) {
                        GameCanvas.playSfx(56, 1, 4);
                    }
                }
                if (activeSlot == 6) {
                    if (GameCanvas.isPressed(65568)) {
                        setAction(152);
                        // The actor is repositioned against current using the horizontal gap.
                        // Facing left with dist = -80, |dist| - 56 is 24, so x becomes posX + 52 -
                        // 24 = posX + 28.
                        int dist = current.posX - this.posX;
                        if (this.facingLeft) {
                            this.setPixelPos(this.posX + 52 - (Math.abs(dist) - 56), this.posY);
                            current.setAction(123);
                        } else {
                            this.setPixelPos(this.posX - 52 + (Math.abs(dist) - 56), this.posY);
                            current.setAction(123);
                        }
                        endQte();
                        return;
                    }
                    GameCanvas.releaseKeys(-327713);
                }
                // A pending QTE delay stops the whole update here, before any state is handled.
                if (difficulty > 0) return;
                if (activeSlot == 1) {
                    // The mask has every bit set except 0x40000 and either 2 (facing left) or 8
                    // (facing right). Those keys are left as they are while every other key is
                    // released.
                    if (this.facingLeft) GameCanvas.releaseKeys(~0 & ~2 & ~0x40000);
                    else GameCanvas.releaseKeys(~0 & ~8 & ~0x40000);
                }
            }
            // The clip box starts at the full 0..0xffff range every frame and is only narrowed by
            // the checks below, so limits from earlier frames never carry over.
            clipBounds[0] = clipBounds[1] = 0;
            clipBounds[2] = clipBounds[3] = 0xffff;
            if (dead) {
                clipBounds[3] = bounds[3];
            }
            if (parent != null) {
                this.expandClip(-1, -1, -1, posY);
            }
            switch (this.state) {
                case 4:
                case 5:
                case 6:
                case 9:
                case 10:
                case 0x47: {
                    updateBounds();
                    // The neighbouring tile columns are probed at the box's mid height. Tile
                    // values of 10 or more block here. For example, bounds[0] = 37 probes column
                    // (37 - 1) / 18 = 2.
                    int leftBlockMaybe = GameCanvas.getTile((bounds[0] - 1) / 18, (bounds[3] + bounds[1] >> 1) / 18);
                    int rightBlockMaybe = GameCanvas.getTile((bounds[2] + 1) / 18, (bounds[3] + bounds[1] >> 1) / 18);
                    if (leftBlockMaybe >= 10) {
                        // This is the left edge of the column after the blocking one, e.g.
                        // bounds[0] = 37 gives 2 * 18 + 18 = 54.
                        this.expandClip((bounds[0] - 1) / 18 * 18 + 18, -1, -1, -1);
                        int middleBlock = GameCanvas.getTile((bounds[0] - 1 + 18) / 18, (bounds[3] + bounds[1] >> 1) / 18);
                        int upperBlock = GameCanvas.getTile((bounds[0] - 1 + 18) / 18, (bounds[1] - 20 - 1) / 18);
                        int topBlockMaybe = GameCanvas.getTile((bounds[0] - 1 + 18) / 18, (bounds[1] - 44 - 1) / 18);
                        // If the next column is also solid at mid height, 20 pixels above the top
                        // and 44 pixels above the top, the left limit moves one more column in
                        // (+36).
                        if (middleBlock >= 10 && upperBlock >= 10 && topBlockMaybe >= 10) {
                            this.expandClip((bounds[0] - 1) / 18 * 18 + 36, -1, -1, -1);
                        }
                    }
                    if (rightBlockMaybe >= 10) {
                        // The right limit is the left edge of the blocking column, e.g. bounds[2]
                        // = 89 gives 90.
                        this.expandClip(-1, -1, (bounds[2] + 1) / 18 * 18, -1);
                    }
                    break;
                }
                default:
                    break;
            }
            // pauseTimer goes down on every frame, and paused clears once it reaches zero or
            // below.
            if (--pauseTimer <= 0) {
                paused = false;
            }
            if (GameCanvas.debugMode2) {
                // A box with width that has left the opcodeLengths area while lower than cameraY2
                // plus half the actor width plays the sound and applies command 52 to this actor.
                if (bounds[0] != bounds[2] && !intersects(bounds, GameCanvas.opcodeLengths) && posY > GameCanvas.cameraY2 + (Settings.actorWidth >> 1)) {
                    GameCanvas.playSfx(23, 1, 2);
                    this.applyCommand(52, -1, -1, this);
                }
                if (this.isDoorTile(state) || this.state == 7) {
                    if (GameCanvas.isKeyHeld(2)) {
                        // The limit is tested before the 0x200 step is applied, so the speed can
                        // end one step past 1536. For example, -1280 becomes -1792.
                        if (velX > -1536) {
                            velX -= 0x200;
                        }
                    } else if (GameCanvas.isKeyHeld(8) && velX < 1536) {
                        velX += 0x200;
                    }
                }
            }

            // the labels mark handling shared by several states
            stateDone:
            {
                standing:
                {
                    idle:
                    {
                        hanging:
                        {
                            airborne:
                            {
                                recovering:
                                {
                                    // Cases that end with a plain break, which are 55 and the
                                    // aiming states 62 to 66, leave the switch and run the camera
                                    // and grab code after it. Cases that break to climbingUp (19
                                    // and 103) skip that code and go straight to the climb-up
                                    // handling.
                                    climbingUp:
                                    {
                                        switch (state) {
                                            case 0:
                                                break idle;
                                            case 1: {
                                                ++idleFrames;
                                                // A wall step starts only while running with the
                                                // tile code on the facing side between 19 and 23.
                                                // Codes 1, 2 and 3 pick actions 31, 32 and 33, which
                                                // later raise the actor by 18, 36 or 54 pixels.
                                                if (velX != 0) {
                                                    int ctrlMaybe = this.facingLeft ? leftRunLength : coins;
                                                    int ctrlAngleMaybe = this.facingLeft ? cursorX : cursorY;
                                                    if (ctrlAngleMaybe >= 19 && ctrlAngleMaybe <= 23) {
                                                        if (ctrlMaybe == 1 && (this.parent == null || idleFrames > 0)) {
                                                            velX = velY = 0;
                                                            this.setAction(31);
                                                            break stateDone;
                                                        }
                                                        if (ctrlMaybe == 2 && (this.parent == null || idleFrames > 0)) {
                                                            velX = velY = 0;
                                                            this.setAction(32);
                                                            break stateDone;
                                                        }
                                                        if (ctrlMaybe == 3 && (this.parent == null || idleFrames > 0)) {
                                                            velX = velY = 0;
                                                            this.setAction(33);
                                                            break stateDone;
                                                        }
                                                        // With no step to take, a clear column after more
                                                        // than two counted frames either grabs the edge or
                                                        // starts the upward jump at -2560.
                                                        if (idleFrames > 2 && isColumnClear(velX < 0, 0)) {
                                                            if (tryPlaceAtEdge(0)) {
                                                                accelY = velY = velX = 0;
                                                            } else {
                                                                this.setAction(9);
                                                                velX = 0;
                                                                velY = -2560;
                                                            }
                                                            break stateDone;
                                                        }
                                                    }
                                                }
                                                break idle;
                                            }
                                            case 2:
                                            case 12:
                                            case 101:
                                            case 102:
                                                break standing;
                                            case 3: {
                                                this.updatePlayerInput();
                                                break stateDone;
                                            }
                                            case 4:
                                                break hanging;
                                            case 5:
                                            case 7:
                                            case 8:
                                            case 23:
                                            case 24:
                                            case 25:
                                            case 37:
                                            case 52:
                                            case 109:
                                            case 196:
                                                break airborne;
                                            case 6: {
                                                accelY = accelX = velY = velX = 0;
                                                // The key mask is cleared only while frame is 1 and
                                                // cooldown is 0. The same pair is used in other
                                                // cases to run a step once.
                                                if (frame == 1 && cooldown == 0) {
                                                    clearKeyMask();
                                                }
                                                if (isAnimDone()) {
                                                    this.facingLeft = !this.facingLeft;
                                                    velX = this.facingLeft ? -2816 : 2816;
                                                    // tileBelowFar 20 makes the pushed-off actor fall straight
                                                    // away instead of rising.
                                                    velY = tileBelowFar == 20 ? 0 : -1792;
                                                    if (velY == 0) {
                                                        startDying(0);
                                                    } else {
                                                        this.alignCenterBottom(10);
                                                    }
                                                }
                                                break stateDone;
                                            }
                                            case 9: {
                                                accelY = 512;
                                                // Negative velY means moving up. The jump-up ends
                                                // once upward motion stops, or once neither the
                                                // facing direction key nor 16388 is held.
                                                if ((this.facingLeft ? !GameCanvas.isKeyHeld(4112) : !GameCanvas.isKeyHeld(8256)) && !GameCanvas.isKeyHeld(16388) || velY >= 0) {
                                                    inAir = false;
                                                    velX = velY = accelY = 0;
                                                    this.alignToBox(71, 36);
                                                    break stateDone;
                                                }
                                                inAir = true;
                                                if (isAnimDone()) {
                                                    int cX1;
                                                    int cX2;
                                                    int cy;
                                                    boolean replace = false;
                                                    // This is the tile row nearest the top edge,
                                                    // rounded, e.g. bounds[1] = 50 gives row 3. Since i
                                                    // is 0 and then 1, rows 3 and then 2 are tested.
                                                    int offsetX1 = (bounds[1] + 9) / 18;
                                                    if (this.facingLeft) {
                                                        cX1 = (bounds[0] - 9) / 18;
                                                        cX2 = cX1 + 1;
                                                    } else {
                                                        cX1 = (bounds[2] + 9) / 18;
                                                        cX2 = cX1 - 1;
                                                    }
                                                    for (int i = 0; i < 2; ++i) {
                                                        offsetX1 -= i;
                                                        cy = GameCanvas.getTile(cX1, offsetX1);
                                                        // A ledge counts when a tile of 19 or more has empty
                                                        // space above it and the column behind is empty at
                                                        // both rows.
                                                        if (cy >= 19 && GameCanvas.getTile(cX1, offsetX1 - 1) <= 0 && GameCanvas.getTile(cX2, offsetX1) <= 0 && GameCanvas.getTile(cX2, offsetX1 - 1) <= 0) {
                                                            replace = true;
                                                            break;
                                                        }
                                                    }
                                                    if (replace && tryPlaceAtEdge(0)) {
                                                        accelY = velY = velX = 0;
                                                    }
                                                }
                                                break stateDone;
                                            }
                                            case 10:
                                            case 16:
                                            case 20:
                                            case 21: {
                                                inAir = true;
                                                if (state == 16) accelY = 2560;
                                                else accelY = 1024;

                                                if (state == 16) {
                                                    // jumpDirection 1 forces a rightward jump and 2 a
                                                    // leftward one. 0 lets the held key decide, with
                                                    // 8256 meaning right and 4112 meaning left.
                                                    if (jumpDirection == 0 && GameCanvas.isKeyHeld(8256) || jumpDirection == 1) {
                                                        this.facingLeft = false;
                                                        velX = 2048;
                                                    } else if (jumpDirection == 0 && GameCanvas.isKeyHeld(4112) || jumpDirection == 2) {
                                                        this.facingLeft = true;
                                                        velX = -2048;
                                                    }
                                                    if (velY >= 0) {
                                                        this.setAction(17);
                                                        accelY = 2560;
                                                    }
                                                } else if (frame == 1 && cooldown == 0) {
                                                    if (state == 10) {
                                                        velX = this.facingLeft ? -2816 : 2816;
                                                    } else {
                                                        velX = this.facingLeft ? -1792 : 1792;
                                                    }
                                                    if (state == 10) {
                                                        velY = -1792;
                                                    } else {
                                                        velY = -2816;
                                                    }
                                                }
                                                if (isWallHit()) {
                                                    // A ledge grab mid-jump needs a solid tile (12 or
                                                    // more) at head height on the facing side, a latched
                                                    // argument, climbing off, and tile code 20 on that
                                                    // side.
                                                    if (grounded && lastState != 54 && (this.facingLeft && GameCanvas.getTile((bounds[0] - 1) / 18, bounds[1] / 18) >= 12 || !this.facingLeft && GameCanvas.getTile((bounds[2] + 1) / 18, bounds[1] / 18) >= 12) && argument != 0 && !climbing && (this.facingLeft ? cursorX == 20 : cursorY == 20)) {
                                                        argument = 0;
                                                        accelY = accelX = velY = velX = 0;
                                                        if (this.facingLeft) {
                                                            // This snaps the actor one pixel inside the wall's
                                                            // tile edge, e.g. bounds[2] = 100 gives 90 + 17 =
                                                            // 107.
                                                            posX = bounds[0] / 18 * 18 + 1;
                                                        } else {
                                                            posX = bounds[2] / 18 * 18 + 18 - 1;
                                                        }
                                                        // active is read right after spawnChild. The
                                                        // child's position, fixed-point copy (<< 8), motion
                                                        // and bounds are set there before it is added, so
                                                        // its first frame starts from the hang point.
                                                        this.spawnChild(3, 2, 1, 201);
                                                        active.facingLeft = this.facingLeft;
                                                        active.fixedX = posX << 8;
                                                        active.fixedY = posY << 8;
                                                        active.posX = posX;
                                                        active.posY = posY;
                                                        active.accelY = active.accelX = active.velY = active.velX = 0;
                                                        active.updateBounds();
                                                        GameCanvas.addActor(active);
                                                        this.setAction(8);
                                                        kind = 6;
                                                        break stateDone;
                                                    }
                                                    if (state == 20) velX = 0;
                                                }
                                                if (tileBelowFar >= 20 && velY <= 0) this.startDying(0);
                                                // This lands the actor when it is falling onto a
                                                // tile of 12 or more under its centre, or at
                                                // mapHeight.
                                                if (velY > 0 && (actionCode >= 12 && leftTile >= 12 && leftTile != 23 || actionCode >= 12 || mapHeight >= 12)) {
                                                    landOnFloor(false);
                                                }
                                                if (isAnimDone() && state != 16) {
                                                    if (state == 10) this.setAction(7);
                                                    else {
                                                        alignToBox(23, 36);
                                                    }
                                                    this.moveAndAdjust(true);
                                                }
                                                break stateDone;
                                            }
                                            case 11:
                                            case 14: {
                                                velX = 0;
                                                if (isAnimDone()) {
                                                    if (state == 11) {
                                                        this.setAction(12);
                                                    } else {
                                                        this.setAction(101);
                                                    }
                                                }
                                                break stateDone;
                                            }
                                            case 13: {
                                                allowSteer = false;
                                                if (!dead && this.parent == null) {
                                                    allowSteer = false;
                                                    this.startDying(0);
                                                    break stateDone;
                                                }
                                                // argument counts extra roll repeats. Each one
                                                // restarts state 13 from frame 0, and a wall or edge
                                                // sets it to zero so the roll ends.
                                                if (state == 13) velX = this.facingLeft ? -1536 : 1536;
                                                if ((isWallHit() || (shouldStartFall() && !GameCanvas.isKeyHeld(12368))) && velX != 0) {
                                                    velX = 0;
                                                    alignToBox(state, 4);
                                                    argument = 0;
                                                }
                                                if (isAnimDone()) {
                                                    if (argument > 0) {
                                                        --argument;
                                                        setAction(13);
                                                        onGround = false;
                                                        frame = cooldown = 0;
                                                    } else {
                                                        velX = 0;
                                                        // The roll returns to 12 only if it was entered from
                                                        // 12. A tileBelowFar above 12 also forces 12 after the tile
                                                        // refresh.
                                                        setAction(lastState == 12 ? 12 : 0);
                                                        if (state == 0) {
                                                            refreshTiles();
                                                            if (tileBelowFar > 12) {
                                                                setAction(12);
                                                            }
                                                        }
                                                    }
                                                }
                                                break stateDone;
                                            }
                                            case 15: {
                                                inAir = true;
                                                velX = 0;
                                                velY = 0;
                                                int direction = 0;
                                                if (jumpDirection == 0 && GameCanvas.isKeyHeld(8256) || jumpDirection == 1) {
                                                    this.facingLeft = false;
                                                    direction = 1;
                                                    velX = 2048;
                                                } else if (jumpDirection == 0 && GameCanvas.isKeyHeld(4112) || jumpDirection == 2) {
                                                    this.facingLeft = true;
                                                    direction = -1;
                                                    velX = -2048;
                                                }
                                                // Coming from state 1 skips the wind-up. The jump
                                                // starts with an 8-pixel nudge in the chosen
                                                // direction, velY -4608, and gravity 2560.
                                                if (isAnimDone() || lastState == 1) {
                                                    this.setAction(16);
                                                    if (direction == -1) {
                                                        posX -= 8;
                                                        velX = -2048;
                                                    } else if (direction == 1) {
                                                        posX += 8;
                                                        velX = 2048;
                                                    }
                                                    velY = -4608;
                                                    accelY = 2560;
                                                    // Unless refreshTiles() reports 99, the jump also
                                                    // starts one tile (18 pixels) higher.
                                                    if (refreshTiles() != 99) {
                                                        posY -= 18;
                                                    }
                                                }
                                                // A tileBelowFar of 20 or more while rising turns the jump
                                                // into state 25 with no upward speed.
                                                if (tileBelowFar >= 20 && velY <= 0) {
                                                    this.setAction(25);
                                                    velY = 0;
                                                    accelY = 1024;
                                                }
                                                break stateDone;
                                            }
                                            case 17: {
                                                inAir = true;
                                                accelY = 2560;
                                                if (isAnimDone()) {
                                                    this.setAction(25);
                                                    posY += 3;
                                                    accelY = 2560;
                                                }
                                                break stateDone;
                                            }
                                            case 18:
                                                inAir = true;
                                                break recovering;
                                            case 19:
                                                break climbingUp;
                                            case 22: {
                                                GameCanvas.offsetX = this.facingLeft ? posX - Settings.spriteWidth * 7 / 8 : posX - Settings.spriteWidth / 8;
                                                GameCanvas.offsetY = posY - Settings.spriteHeight / 2;
                                                break airborne;
                                            }
                                            case 26:
                                                break recovering;
                                            case 27: {
                                                velX = 0;
                                                // Pushing continues as state 29 unless it was
                                                // entered from 34 with no push key held. pushing
                                                // then enables the down-key drop further on.
                                                if (lastState != 34 || GameCanvas.isKeyHeld(16388) || this.facingLeft && GameCanvas.isKeyHeld(4114) || !this.facingLeft && GameCanvas.isKeyHeld(8264)) {
                                                    this.setAction(29);
                                                }
                                                pushing = true;
                                                break stateDone;
                                            }
                                            case 28: {
                                                // timer counts down the push. Running out, or losing
                                                // solid ground ahead at foot level, drops the actor
                                                // by its own height.
                                                if (--timer == 0 || GameCanvas.getTile((posX + (this.facingLeft ? -9 : 9)) / 18, (posY + 9) / 18) < 12) {
                                                    this.releaseTarget();
                                                    posY += bounds[3] - bounds[1];
                                                    this.startDying(0);
                                                }
                                                if (GameCanvas.isKeyHeld(16388) || this.facingLeft && GameCanvas.isKeyHeld(4114) || !this.facingLeft && GameCanvas.isKeyHeld(8264)) {
                                                    this.releaseTarget();
                                                    this.setAction(29);
                                                }
                                                break stateDone;
                                            }
                                            case 29: {
                                                velX = 0;
                                                if (isAnimDone()) {
                                                    GameCanvas.releaseKeys(16398);
                                                    if (lastState == 117) {
                                                        // Both targets at zero throw the player forward in
                                                        // state 103. Otherwise the player's speed is set to
                                                        // cover the distance in 11 frames, e.g. 110 pixels
                                                        // gives (110 << 8) / 11 = 2560.
                                                        if (targetX == 0 && targetY == 0) {
                                                            GameCanvas.player.setAction(103);
                                                            GameCanvas.player.velX = GameCanvas.player.facingLeft ? -2816 : 2816;
                                                            GameCanvas.clearInputState();
                                                        } else {
                                                            GameCanvas.player.velX = (targetX - GameCanvas.player.posX << 8) / 11;
                                                            GameCanvas.player.velY = (targetY - GameCanvas.player.posY << 8) / 11;
                                                            GameCanvas.player.hitCount = targetHealth;
                                                            // The health carried in targetHealth picks action
                                                            // 105 below the maximum and 104 at full health.
                                                            if (GameCanvas.player.hitCount < GameCanvas.player.maxHealth) {
                                                                GameCanvas.player.setAction(105);
                                                            } else {
                                                                GameCanvas.player.setAction(104);
                                                            }
                                                        }
                                                    } else {
                                                        posX += this.facingLeft ? -9 : 9;
                                                        alignToBox((tileBelowFar > 12 ? 12 : 0), 9);
                                                    }
                                                }
                                                break stateDone;
                                            }
                                            case 31:
                                            case 32:
                                            case 33: {
                                                if (isAnimDone()) {
                                                    // With no parent the actor rises one tile per step
                                                    // level, i.e. 18, 36 or 54 pixels for 31, 32 or 33.
                                                    // A parent sets the height to just below its top
                                                    // edge. The forward shift is 18 pixels for 33 and 9
                                                    // pixels otherwise.
                                                    if (parent == null) posY -= ((state - 31 + 1) * 18);
                                                    else posY = parent.bounds[1] + 1;
                                                    int offset = state == 33 ? 18 : 9;
                                                    posX += !this.facingLeft ? offset : -offset;
                                                    setAction(0);
                                                }
                                                break stateDone;
                                            }
                                            case 34: {
                                                if (isAnimDone()) this.setAction(27);
                                                break stateDone;
                                            }
                                            case 44:
                                            case 45:
                                            case 46:
                                            case 185: {
                                                // Horizontal speed halves every frame, e.g. 2048,
                                                // 1024, 512, so the carry slows to a stop. The
                                                // carried target is kept on the actor unless it is a
                                                // kind2 7 in state 5.
                                                velX /= 2;
                                                velY = accelY = 0;
                                                if (target != null && (target.kind2 != 7 || target.state != 5)) {
                                                    target.facingLeft = this.facingLeft;
                                                    target.posX = posX;
                                                    target.posY = posY;
                                                }
                                                if (!dead && this.parent == null) {
                                                    startDying(0);
                                                }
                                                // A facing-side tile code of 19 or more stops
                                                // forward motion.
                                                int downTileDiff = this.facingLeft ? cursorY : cursorX;
                                                if (downTileDiff >= 19) {
                                                    velX = 0;
                                                }
                                                if (isAnimDone()) {
                                                    target = null;
                                                    if (state == 45) this.setAction(12);
                                                    else this.updatePlayerInput();
                                                }
                                                if (attackArmed) {
                                                    attacked = true;
                                                }
                                                soundOn = false;
                                                break stateDone;
                                            }
                                            case 48: {
                                                velY = velX = 0;
                                                // Outside cheatMode, key 61780 leaves state 48 for
                                                // 49. In cheatMode the end of the animation leads to
                                                // 106 instead.
                                                if (!cheatMode && (GameCanvas.isPressed(61780) || GameCanvas.isKeyHeld(61780))) {
                                                    setAction(49);
                                                    break stateDone;
                                                }
                                                if (cheatMode && isAnimDone()) {
                                                    setAction(106);
                                                }
                                                break stateDone;
                                            }
                                            case 49: {
                                                velY = velX = 0;
                                                if (isAnimDone()) {
                                                    if (GameCanvas.isKeyHeld(61780)) setAction(50);
                                                    else setAction(48);
                                                }
                                                break stateDone;
                                            }
                                            case 50: {
                                                velY = velX = 0;
                                                // A press latches crouchHeld and records the jump
                                                // side, and the jump itself starts only on one of
                                                // the frames listed below. flagA requests a turn,
                                                // which is applied either at launch or back at frame
                                                // 0.
                                                if (!flagA && GameCanvas.isPressed(81966)) {
                                                    crouchHeld = true;
                                                    if (!this.facingLeft && GameCanvas.isPressed(2) || this.facingLeft && GameCanvas.isPressed(8)) {
                                                        flagA = true;
                                                    }
                                                    if (!GameCanvas.isPressed(2) && (!this.facingLeft || !GameCanvas.isPressed(81956))) {
                                                        jumpDirection = 1;
                                                    } else {
                                                        jumpDirection = 2;
                                                    }
                                                } else if (!crouchHeld && (!this.facingLeft && GameCanvas.isPressed(4112) || this.facingLeft && GameCanvas.isPressed(8256))) {
                                                    flagA = true;
                                                    GameCanvas.clearInputState();
                                                }
                                                final int numFrames = sprite.getFrameCount(this.state);
                                                if (crouchHeld && (frame == 6 || frame == 7 % numFrames || frame == 8 % numFrames || frame == 9 % numFrames)) {
                                                    crouchHeld = false;
                                                    if (flagA) {
                                                        flagA = false;
                                                        this.facingLeft = !this.facingLeft;
                                                    }
                                                    GameCanvas.stopAllSounds();
                                                    this.setAction(51);
                                                    // fallStartY marks the height where the drop starts.
                                                    fallStartY = posY;
                                                    GameCanvas.clearInputState();
                                                }
                                                if (flagA && frame == 0) {
                                                    flagA = false;
                                                    this.facingLeft = !this.facingLeft;
                                                }
                                                break stateDone;
                                            }
                                            case 51: {
                                                if (leftBlocked || rightBlocked) {
                                                    accelY = velY = accelX = velX = 0;
                                                    updateBounds();
                                                    if (!this.facingLeft) {
                                                        // When touching a wall, x is snapped so the box edge
                                                        // lines up with its tile column while posX keeps its
                                                        // offset from that edge.
                                                        posX = bounds[0] / 18 * 18 + (posX - bounds[0]);
                                                    } else {
                                                        posX = bounds[2] / 18 * 18 + 18 - (bounds[2] - posX);
                                                    }
                                                }
                                                if (isAnimDone()) {
                                                    velX = this.facingLeft ? -1024 : 1024;
                                                    velY = 512;
                                                    this.alignCenterBottom(52);
                                                }
                                                break stateDone;
                                            }
                                            // These states do no per-frame work here. They rely on
                                            // actions set elsewhere.
                                            case 53:
                                            case 75:
                                            case 91:
                                            case 107:
                                            case 110:
                                            case 158:
                                            case 159:
                                            case 176:
                                            case 230:
                                            case 244:
                                            case 249:
                                            case 250:
                                            case 266:
                                            case 270:
                                            case 279:
                                            case 280:
                                            case 281:
                                            case 296:
                                                break stateDone;
                                            case 54: {
                                                int vBottomLeft = GameCanvas.getTile((bounds[0] + bounds[2]) / 2 / 18, bounds[3] / 18);
                                                // Holding on is allowed over tile 4 in either
                                                // direction, over tile 3 only when facing left, and
                                                // over tile 5 only when facing right. Anything else
                                                // makes the actor fall with an upward -768 and half
                                                // its horizontal speed.
                                                if ((GameCanvas.isKeyHeld(16398) || argument == 1) && (vBottomLeft == 4 || vBottomLeft == 3 && this.facingLeft || vBottomLeft == 5 && !this.facingLeft)) {
                                                    accelY = 256;
                                                    if (dead) {
                                                        this.setAction(0);
                                                        accelY = accelX = velY = velX = 0;
                                                        argument = 0;
                                                        break stateDone;
                                                    } else if (leftBlocked || rightBlocked) {
                                                        this.startDying(-768);
                                                        velX /= 2;
                                                        argument = 0;
                                                        break stateDone;
                                                    }
                                                } else {
                                                    this.startDying(-768);
                                                    velX /= 2;
                                                    argument = 0;
                                                }
                                                break stateDone;
                                            }
                                            case 55:
                                                break;
                                            case 56: {
                                                updatePlayerInput();
                                                break stateDone;
                                            }
                                            case 59: {
                                                velY = velX = 0;
                                                if (isAnimDone()) {
                                                    updatePlayerInput();
                                                }
                                                break stateDone;
                                            }
                                            case 62:
                                            case 63:
                                            case 64:
                                            case 65:
                                            case 66: {
                                                if (target != null) {
                                                    target.posY = posY - 60;
                                                    target.posX = posX + (this.facingLeft ? -22 : 22);
                                                }
                                                if (GameCanvas.isPressed(4112)) {
                                                    aimDecreasing = true;
                                                } else if (GameCanvas.isPressed(8256)) {
                                                    aimDecreasing = false;
                                                }
                                                // aimAngle moves 10 per frame in the last chosen
                                                // direction. The key only reverses the direction,
                                                // and nothing here bounds the angle.
                                                if (aimDecreasing) {
                                                    aimAngle -= 10;
                                                } else {
                                                    aimAngle += 10;
                                                }
                                                // pick the aiming pose from the angle
                                                if (aimAngle / 10 > -18 && aimAngle / 10 < 18) {
                                                    if (aimAngle / 10 <= -10) {
                                                        setAction(64);
                                                        break;
                                                    }
                                                    if (aimAngle / 10 > 10) {
                                                        setAction(66);
                                                        break;
                                                    }
                                                    if (aimAngle / 10 <= -3 && aimAngle / 10 > -10) {
                                                        setAction(63);
                                                        break;
                                                    }
                                                    if (aimAngle / 10 <= 3 && aimAngle / 10 > -3) {
                                                        setAction(65);
                                                        break;
                                                    }
                                                    if (aimAngle / 10 <= 10 && aimAngle / 10 > 3) {
                                                        setAction(62);
                                                    }
                                                    break;
                                                }
                                                // Once the step count reaches 18 in either
                                                // direction, the player drops to state 23 unless
                                                // actionEnabled is set.
                                                if (!actionEnabled) {
                                                    GameCanvas.player.velX = 0;
                                                    GameCanvas.player.velY = 0;
                                                    GameCanvas.player.setAction(23);
                                                    break stateDone;
                                                }
                                                break;
                                            }
                                            case 67:
                                            case 68:
                                            case 69:
                                            case 70:
                                                updateSwing();
                                                break stateDone;
                                            case 71: {
                                                if (isAnimDone()) {
                                                    velX = 0;
                                                    velY = 256;
                                                    accelY = 1024;
                                                    setAction(4);
                                                }
                                                // After the hang has settled it becomes state 4 with
                                                // a slow start, and either way it continues into the
                                                // shared hanging handling.
                                                break hanging;
                                            }
                                            case 79: {
                                                if (isAnimDone()) {
                                                    if (velY < 0) {
                                                        setAction(83);
                                                    } else if (velY > 0) {
                                                        setAction(82);
                                                    } else {
                                                        setAction(80);
                                                    }
                                                }
                                                break stateDone;
                                            }
                                            case 80: {
                                                if (velY == 0) {
                                                    // Key 33024 ends the stance. A direction key first
                                                    // turns the actor on a separate frame with input
                                                    // cleared, and a second press in the same direction
                                                    // starts state 84.
                                                    if (GameCanvas.isPressed(33024)) {
                                                        setAction(0);
                                                    } else if (!GameCanvas.isPressed(2) && !GameCanvas.isPressed(4112)) {
                                                        if (GameCanvas.isPressed(8) || GameCanvas.isPressed(8256)) {
                                                            if (this.facingLeft) {
                                                                GameCanvas.clearInputState();
                                                                this.facingLeft = false;
                                                                break stateDone;
                                                            }
                                                            setAction(84);
                                                        }
                                                    } else {
                                                        if (!this.facingLeft) {
                                                            GameCanvas.clearInputState();
                                                            this.facingLeft = true;
                                                            break stateDone;
                                                        }
                                                        setAction(84);
                                                    }
                                                    allowSteer = true;
                                                    break stateDone;
                                                }
                                                if (velY < 0) {
                                                    setAction(83);
                                                    break stateDone;
                                                }
                                                if (velY > 0) {
                                                    setAction(82);
                                                }
                                                break stateDone;
                                            }
                                            case 82:
                                            case 83: {
                                                if (velY == 0) {
                                                    setAction(80);
                                                }
                                                break stateDone;
                                            }
                                            case 84: {
                                                resolveCollisions();
                                                if (isAnimDone()) {
                                                    alignCenterBottom(7);
                                                }
                                                break stateDone;
                                            }
                                            case 85: {
                                                if (isAnimDone()) {
                                                    alignCenterBottom(86);
                                                    setEffectPosition(29, posX, posY + 30);
                                                }
                                                break stateDone;
                                            }
                                            case 86: {
                                                // Missing the timing window fails into 87 only when
                                                // difficulty is non-zero. On difficulty 0 it is
                                                // treated as a success, the same as pressing 16388
                                                // in time.
                                                if (System.currentTimeMillis() - lastFrameTime > Settings.qteTimeout) {
                                                    if (GameCanvas.difficulty != 0) {
                                                        alignCenterBottom(87);
                                                        releaseTarget();
                                                        break stateDone;
                                                    }
                                                    jumpDirection = this.facingLeft ? 2 : 1;
                                                    alignCenterBottom(88);
                                                    GameCanvas.playSfx(21, 1, 4);
                                                    releaseTarget();
                                                    break stateDone;
                                                }
                                                if (GameCanvas.isPressed(16388)) {
                                                    jumpDirection = this.facingLeft ? 2 : 1;
                                                    alignCenterBottom(88);
                                                    GameCanvas.playSfx(21, 1, 4);
                                                    releaseTarget();
                                                }
                                                break stateDone;
                                            }
                                            case 87: {
                                                if (isAnimDone()) {
                                                    alignCenterBottom(24);
                                                    accelY = 1024;
                                                }
                                                break stateDone;
                                            }
                                            case 88: {
                                                if (isAnimDone()) {
                                                    velX = this.facingLeft ? -2304 : 2304;
                                                    velY = 2304;
                                                    alignCenterBottom(89);
                                                }
                                                break stateDone;
                                            }
                                            case 89: {
                                                inAir = true;
                                                // Horizontal speed grows by 512 per frame until its
                                                // magnitude reaches 4096, and velY only grows while
                                                // that is still true.
                                                if (Math.abs(velX) < 4096) {
                                                    velX += this.facingLeft ? -512 : 512;
                                                    if (GameCanvas.difficulty == 1) {
                                                        velX += 256;
                                                    }
                                                }
                                                if (Math.abs(velX) < 4096) {
                                                    velY += 512;
                                                }
                                                if (dead) {
                                                    integrateMotion();
                                                    // Landing on a centre tile between 14 and 17 leads
                                                    // to 139 with an effect 30 pixels lower. Any other
                                                    // landing leads to 22.
                                                    if (actionCode >= 14 && actionCode <= 17) {
                                                        alignCenterBottom(139);
                                                        setEffectPosition(29, posX, posY + 30);
                                                    } else {
                                                        alignCenterBottom(22);
                                                    }
                                                }
                                                break stateDone;
                                            }
                                            case 94: {
                                                if (isAnimDone()) {
                                                    this.facingLeft = !this.facingLeft;
                                                    setAction(0);
                                                    updateBounds();
                                                    // With no solid tile under posX, the actor is placed
                                                    // on the last pixel of the next row, e.g. bounds[3]
                                                    // = 100 gives (5 + 1) * 18 - 1 = 107.
                                                    if (GameCanvas.getTile(posX / 18, (bounds[3] + 1) / 18) < 12) {
                                                        posY = (bounds[3] / 18 + 1) * 18 - 1;
                                                    }
                                                }
                                                break stateDone;
                                            }
                                            case 97:
                                            case 98:
                                            case 100:
                                            case 149:
                                            case 151:
                                            case 152:
                                                if (isAnimDone()) {
                                                    moveAndAdjust(false);
                                                }
                                                if (!onGround) {
                                                    resolveCollisions();
                                                }
                                                updatePlayerAttack();
                                            // The attack states above fall through into this
                                            // shared block after their own movement, collision and
                                            // attack steps.
                                            case 136:
                                            case 194:
                                            case 195:
                                            case 265: {
                                                if (state == 136) {
                                                    accelY = 1024;
                                                }
                                                soundOn = false;
                                                checkHits();
                                                if (isAnimDone()) {
                                                    // kind holds a queued follow-up action. It is used
                                                    // once when the animation ends and then reset to -1,
                                                    // and state 265 uses it as a centred-bottom action.
                                                    if (kind != -1) {
                                                        GameCanvas.playSfx(57, 1, 4);
                                                        if (state == 265) {
                                                            alignCenterBottom(kind);
                                                        } else {
                                                            setAction(kind);
                                                        }
                                                        kind = -1;
                                                    } else {
                                                        switch (state) {
                                                            case 98:
                                                                setAction(99);
                                                                break stateDone;
                                                            case 136:
                                                                releaseGrab();
                                                                alignCenter(56);
                                                                finishAttack();
                                                                break;
                                                            case 149:
                                                                setAction(150);
                                                                break stateDone;
                                                            default:
                                                                break;
                                                        }
                                                        alignCenter(56);
                                                    }
                                                }
                                                break stateDone;
                                            }
                                            case 99:
                                            case 150: {
                                                isAnimDone();
                                                resolveCollisions();
                                                if (isAnimDone()) {
                                                    alignCenter(56);
                                                    updateBounds();
                                                    moveAndAdjust(false);
                                                }
                                                break stateDone;
                                            }
                                            case 103: {
                                                GameCanvas.offsetX = this.facingLeft ? posX - Settings.spriteWidth * 7 / 8 : posX - Settings.spriteWidth / 8;
                                                GameCanvas.offsetY = posY - Settings.spriteHeight / 2;
                                                break climbingUp;
                                            }
                                            case 104:
                                            case 105: {
                                                if (frame >= 11) {
                                                    velX = 0;
                                                    velY = 0;
                                                }
                                                if (isAnimDone()) {
                                                    this.setAction(23);
                                                }
                                                break stateDone;
                                            }
                                            case 106: {
                                                if (isAnimDone()) {
                                                    if (kind == 110) {
                                                        this.setAction(kind);
                                                        kind = -1;
                                                    } else {
                                                        this.setAction(107);
                                                    }
                                                }
                                                break stateDone;
                                            }
                                            case 108: {
                                                accelY = velY = accelX = velX = 0;
                                                if (isAnimDone()) {
                                                    posY -= 23;
                                                    velY = velX = 0;
                                                    this.setAction(109);
                                                }
                                                break stateDone;
                                            }
                                            case 111:
                                            case 112: {
                                                updatePlayerInput();
                                                break stateDone;
                                            }
                                            case 117: {
                                                ++timer;
                                                if (GameCanvas.isKeyHeld(16388)) {
                                                    this.setAction(29);
                                                    tryGrab();
                                                } else if (timer > argument) {
                                                    // Running out of time drops the actor 52 pixels and
                                                    // lets it fall as state 23. target must not be null
                                                    // here, because its y is set on every frame of this
                                                    // state.
                                                    posY += 52;
                                                    this.setAction(23);
                                                }
                                                setEffectPosition(29, GameCanvas.player.posX, GameCanvas.player.posY - 30);
                                                target.posY = posY - 30;
                                                // The child is cleared only on the frame this state
                                                // is left.
                                                if (state != 117) this.releaseTarget();
                                                break stateDone;
                                            }
                                            case 118: {
                                                if (parent == null) {
                                                    probeGround();
                                                    if (!dead) posY += 18;
                                                    // The box bottom is moved onto the row line
                                                    // (bounds[3] + 1) / 18 * 18. For example, bounds[3]
                                                    // = 100 gives a line at 90, so posY changes by -10.
                                                    // fixedY is set again so the fixed-point copy
                                                    // agrees.
                                                    posY = posY - bounds[3] + (bounds[3] + 1) / 18 * 18;
                                                    velY = 0;
                                                    fixedY = posY << 8;
                                                }
                                                integrateMotion();
                                                if (GameCanvas.isPressed(4112) || GameCanvas.isPressed(8256)) {
                                                    updateFacingFromKeys();
                                                    this.setAction(125);
                                                }
                                                if (GameCanvas.isPressed(65568)) {
                                                    this.setAction(119);
                                                }
                                                break stateDone;
                                            }
                                            case 119:
                                            case 123: {
                                                if (isAnimDone()) {
                                                    // With bonusCount left the actor goes to 121,
                                                    // otherwise to 122.
                                                    this.setAction(bonusCount > 0 ? 121 : 122);
                                                }
                                                break stateDone;
                                            }
                                            case 121:
                                            case 126: {
                                                if (isAnimDone()) this.alignCenter(118);
                                                break stateDone;
                                            }
                                            case 122: {
                                                if (frame == 1) GameCanvas.playSfx(-1, 1, 4);
                                                cooldown2 = 0;
                                                if (isAnimDone()) {
                                                    this.alignCenter(0);
                                                }
                                                break stateDone;
                                            }
                                            case 125: {
                                                if (parent == null) {
                                                    dropToGround();
                                                }
                                                updateFacingFromKeys();
                                                // Exactly one walk key moves the actor at 1024. Both
                                                // keys or neither return it to 118.
                                                if (GameCanvas.isKeyHeld(8256) && !GameCanvas.isKeyHeld(4112)) velX = 1024;
                                                else if (GameCanvas.isKeyHeld(4112) && !GameCanvas.isKeyHeld(8256)) {
                                                    velX = -1024;
                                                } else {
                                                    this.setAction(118);
                                                }
                                                clampVelocityX(true);
                                                break stateDone;
                                            }
                                            case 128: {
                                                if (isAnimDone()) {
                                                    this.setAction(118);
                                                }
                                                break stateDone;
                                            }
                                            case 138:
                                            case 139: {
                                                if (GameCanvas.isPressed(0x4004)) {
                                                    velX = this.facingLeft ? -4096 : 4096;
                                                    velY = -4096;
                                                    this.alignCenterBottom(140);
                                                    GameCanvas.playSfx(21, 1, 4);
                                                    releaseTarget();
                                                }
                                                break stateDone;
                                            }
                                            case 140: {
                                                // The speed magnitude is tested before each step, so
                                                // both axes stop changing once |velX| reaches 4096.
                                                // Subtracting -512 adds 512 to velY.
                                                if (Math.abs(velX) < 4096) velX -= this.facingLeft ? -512 : 512;
                                                if (Math.abs(velX) < 4096) velY -= -512;
                                                if (climbing) {
                                                    integrateMotion();
                                                    alignCenterBottom(22);
                                                }
                                                // Tile 0x14 (20) both at head height and at the
                                                // bottom on the facing side turns the jump into the
                                                // slide state 5, snapped against that column.
                                                if (!this.facingLeft ? (GameCanvas.getTile((bounds[2] + 1) / 18, bounds[1] / 18 - 1) == 0x14 && GameCanvas.getTile((bounds[2] + 1) / 18, bounds[3] / 18) == 0x14) : (GameCanvas.getTile((bounds[0] - 1) / 18, bounds[1] / 18 - 1) == 0x14 && GameCanvas.getTile((bounds[0] - 1) / 18, bounds[3] / 18) == 0x14)) {
                                                    accelY = accelX = velY = velX = 0;
                                                    setAction(5);
                                                    updateBounds();
                                                    if (!this.facingLeft) {
                                                        posX = (bounds[2] + 1) / 18 * 18 + 18 + posX - bounds[2];
                                                    } else {
                                                        posX = (bounds[0] - 1) / 18 * 18 + posX - bounds[0];
                                                    }
                                                }
                                                break stateDone;
                                            }
                                            case 153: {
                                                if (isAnimDone()) {
                                                    this.setAction(27);
                                                }
                                                break stateDone;
                                            }
                                            case 154: {
                                                accelY = 1024;
                                                if (isAnimDone()) {
                                                    this.setAction(155);
                                                }
                                                break stateDone;
                                            }
                                            case 155: {
                                                accelY = 1024;
                                                if (velY >= 0) {
                                                    this.startDying(0);
                                                }
                                                break stateDone;
                                            }
                                            case 156: {
                                                accelY = velY = accelX = velX = 0;
                                                dropToGround();
                                                if (isAnimDone()) {
                                                    this.alignCenter(0);
                                                    target2.velX = GameCanvas.player.facingLeft ? -4096 : 4096;
                                                    target2.accelX = GameCanvas.player.facingLeft ? 768 : -768;
                                                    setLinked((Actor) null);
                                                }
                                                break stateDone;
                                            }
                                            case 157: {
                                                if (velY == 0) {
                                                    allowSteer = true;
                                                }
                                                break stateDone;
                                            }
                                            case 161: {
                                                if (isAnimDone()) {
                                                    this.alignCenter(0);
                                                }
                                                break stateDone;
                                            }
                                            case 162:
                                            case 163:
                                            case 164:
                                            case 165:
                                            case 166: {
                                                integrateMotion();
                                                if (isAnimDone()) {
                                                    // With bonusCount left the actor moves to the
                                                    // matching aiming state five higher, e.g. 164
                                                    // becomes 169. Otherwise it goes to 174.
                                                    if (bonusCount > 0) setAction(state + 5);
                                                    else {
                                                        setAction(174);
                                                        cooldown2 = 0;
                                                    }
                                                }
                                                break stateDone;
                                            }
                                            case 167:
                                            case 168:
                                            case 169:
                                            case 170:
                                            case 171: {
                                                if (parent == null && !dead) {
                                                    posY++;
                                                }
                                                integrateMotion();
                                                if (!GameCanvas.isPressed(4112) && !GameCanvas.isPressed(8256)) {
                                                    // keep the nearest target locked and fire at it on demand
                                                    Actor found = findNearestTarget(posX, posY, this.facingLeft, Settings.aimDistance, this, 20 * GameCanvas.angleUnits / 360);
                                                    // When the nearest target changes, the effect moves
                                                    // from the old target to the new one, placed at the
                                                    // new target's mid height.
                                                    if (lockedTarget != found || aimMarker == null) {
                                                        if (lockedTarget != null && lockedTarget != found) {
                                                            lockedTarget.releaseTarget();
                                                        }
                                                        if (found != null) {
                                                            found.setEffectPosition(50, found.posX, found.bounds[1] + found.bounds[3] >> 1);
                                                        }
                                                    }
                                                    lockedTarget = found;
                                                    if (found != null) {
                                                        lockedTarget.updateBounds();
                                                    }
                                                    // A marker is created only when none exists. Firing
                                                    // uses up one bonusCount and clears the target's
                                                    // child.
                                                    if (lockedTarget != null && aimMarker == null) {
                                                        boolean fire = GameCanvas.isPressed(65568);
                                                        aimMarker = makeArrow(lockedTarget, true, fire);
                                                        if (fire) {
                                                            bonusCount--;
                                                            lockedTarget.releaseTarget();
                                                            GameCanvas.playSfx(33, 1, 4);
                                                        }
                                                    }
                                                    break stateDone;
                                                }
                                                updateFacingFromKeys();
                                                setAction(172);
                                                break stateDone;
                                            }
                                            case 172: {
                                                updateFacingFromKeys();
                                                if (GameCanvas.isKeyHeld(8256)) {
                                                    velX = 1280;
                                                } else if (GameCanvas.isKeyHeld(4112)) {
                                                    velX = -1280;
                                                } else {
                                                    setAction(169);
                                                }
                                                clampVelocityX(false);
                                                break stateDone;
                                            }
                                            case 173:
                                            case 175: {
                                                integrateMotion();
                                                if (isAnimDone()) {
                                                    setAction(169);
                                                }
                                                break stateDone;
                                            }
                                            case 174: {
                                                integrateMotion();
                                                if (isAnimDone()) {
                                                    setAction(0);
                                                }
                                                break stateDone;
                                            }
                                            case 177: {
                                                if (isAnimDone()) {
                                                    alignCenterBottom(24);
                                                }
                                                break stateDone;
                                            }
                                            case 178: {
                                                alignEntity(68, 16, target2, this);
                                                posY -= 7;
                                                if (GameCanvas.isPressed(33024)) {
                                                    startDying(0);
                                                } else if (GameCanvas.isPressed(4112)) {
                                                    this.facingLeft = true;
                                                } else if (GameCanvas.isPressed(8256)) {
                                                    this.facingLeft = false;
                                                }
                                                // stats[8] limits exits: 1 allows leaving only
                                                // leftward and 2 only rightward, while 0 allows both
                                                // sides and the 16388 exit.
                                                if (target2 != null && target2.state == 3) {
                                                    if (GameCanvas.isPressed(2) && target2.stats[8] != 2) {
                                                        if (this.facingLeft) {
                                                            setAction(177);
                                                            setLinked((Actor) null);
                                                        } else {
                                                            this.facingLeft = true;
                                                        }
                                                    } else if (GameCanvas.isPressed(8) && target2.stats[8] != 1) {
                                                        if (!this.facingLeft) {
                                                            setAction(177);
                                                            setLinked((Actor) null);
                                                        } else {
                                                            this.facingLeft = false;
                                                        }
                                                    } else if (!inputLocked && GameCanvas.isPressed(16388) && (target2.stats[8] == 0
                                                            || target2.stats[8] == 1 && this.facingLeft || target2.stats[8] == 2 && !this.facingLeft)) {
                                                        setAction(177);
                                                        setLinked((Actor) null);
                                                    }
                                                }
                                                break stateDone;
                                            }
                                            case 182: {
                                                if (isAnimDone()) {
                                                    this.alignCenterBottom(183);
                                                    velX = this.facingLeft ? -3072 : 3072;
                                                }
                                                break stateDone;
                                            }
                                            case 183: {
                                                Actor[] pots = GameCanvas.getActorsByType(86);
                                                velY = -1536;
                                                // The first listed actor whose box or hitBox
                                                // overlaps is knocked back the way it faces away
                                                // from, and the actor snaps to its position. Later
                                                // entries are not checked.
                                                for (int i = 0; i < pots.length; ++i) {
                                                    if (pots[i] != null && (intersects(bounds, pots[i].bounds) || intersects(bounds, pots[i].hitBox))) {
                                                        pots[i].setAction(82);
                                                        pots[i].velX = pots[i].facingLeft ? 3072 : -3072;
                                                        this.alignCenterBottom(184);
                                                        velX = 0;
                                                        posX = pots[i].posX;
                                                        posY = pots[i].posY;
                                                        break;
                                                    }
                                                }
                                                break stateDone;
                                            }
                                            case 184: {
                                                if (isAnimDone()) {
                                                    alignCenterBottom(0);
                                                }
                                                break stateDone;
                                            }
                                            case 186:
                                            case 0x110: {
                                                if (frame == 1 && cooldown == 0) {
                                                    int lastState = this.state;
                                                    health = 0;
                                                    this.target = null;
                                                    GameCanvas.playSfx(23, 1, 2);
                                                }
                                                // Horizontal speed is quartered every frame, e.g.
                                                // 2816 becomes 704.
                                                velX >>= 2;
                                                velY = accelY = 0;
                                                if (state == 186) {
                                                    if (mode == 1) {
                                                        clampX = false;
                                                        GameCanvas.fadeSteps = 6;
                                                        GameCanvas.fadeDirection = 0;
                                                        GameCanvas.fadeStep = 0;
                                                    }
                                                    // A fade that has gone past step 6 ends the level
                                                    // before the animation finishes. Every path in this
                                                    // case returns, so nothing after the switch runs.
                                                    if (GameCanvas.fadeStep > 6) {
                                                        GameCanvas.setState(12);
                                                        return;
                                                    }
                                                }
                                                if (this.isAnimDone()) {
                                                    if (GameCanvas.mode == 2) {
                                                        GameCanvas.setState(15);
                                                        return;
                                                    } else GameCanvas.setState(12);
                                                }
                                                return;
                                            }
                                            case 187: {
                                                velY = 0;
                                                if (isAnimDone()) {
                                                    this.setAction(188);
                                                    int eTargetY = this.target2.posY + 20;
                                                    // The effect goes 20 pixels below target2, or 64
                                                    // pixels above it once the actor is lower than
                                                    // fallLimit under the camera.
                                                    if (posY - GameCanvas.cameraY2 > Settings.fallLimit) {
                                                        eTargetY = this.target2.posY - 64;
                                                    }
                                                    this.setEffectPosition(65, posX, eTargetY);
                                                }
                                                break stateDone;
                                            }
                                            case 188:
                                            case 189:
                                            case 190: {
                                                if (GameCanvas.isPressed(0x1010) || GameCanvas.isPressed(0x2040)) {
                                                    setAction(0);
                                                    releaseTarget();
                                                    if (this.target2 != null) {
                                                        target2.state2 = 0;
                                                    }
                                                }
                                                break stateDone;
                                            }
                                            case 191: {
                                                if (isAnimDone()) {
                                                    this.releaseTarget();
                                                    GameCanvas.closeTextPanel();
                                                    this.setAction(0);
                                                }
                                                break stateDone;
                                            }
                                            case 192: {
                                                if (isAnimDone() || this.shouldStartFall()) {
                                                    this.alignCenterBottom(0);
                                                    break stateDone;
                                                }
                                                velX = 512;
                                                break stateDone;
                                            }
                                            // 0xc1 is 193. It resolves collisions and then falls
                                            // into 221's animation check.
                                            case 0xc1:
                                                resolveCollisions();
                                            case 221: {
                                                if (isAnimDone()) {
                                                    this.setAction(0);
                                                }
                                                break stateDone;
                                            }
                                            case 227: {
                                                integrateMotion();
                                                if (isAnimDone()) this.setAction(0);
                                                break stateDone;
                                            }
                                            case 228: {
                                                if (isAnimDone()) {
                                                    this.alignCenterBottom(0);
                                                    if (!dead) this.startDying(0);
                                                }
                                                break stateDone;
                                            }
                                            case 229:
                                            case 231:
                                            case 232: {
                                                soundOn = false;
                                                if (isAnimDone()) this.setAction(230);
                                                break stateDone;
                                            }
                                            case 233:
                                            case 234: {
                                                velX = 0;
                                                velY = 0;
                                                if (onGround) {
                                                    this.setAction(67);
                                                }
                                                break stateDone;
                                            }
                                            case 235: {
                                                velY = 1536;
                                                if (GameCanvas.isPressed(4112) && !this.facingLeft || GameCanvas.isPressed(8256) && this.facingLeft) {
                                                    this.setAction(236);
                                                    GameCanvas.playSfx(21, 1, 4);
                                                }
                                                break stateDone;
                                            }
                                            case 236:
                                                if (isAnimDone()) {
                                                    velX = this.facingLeft ? 3072 : -3072;
                                                    this.alignCenterBottom(237);
                                                    GameCanvas.playSfx(27, 1, 4);
                                                }
                                            // 236 falls through to here once it has launched, so
                                            // the follow-up is scheduled on every frame of both
                                            // states.
                                            case 237:
                                                this.scheduleAction(10, -1, 238, !this.facingLeft);
                                                break stateDone;
                                            case 238:
                                                velY = 1536;
                                                if (isAnimDone()) {
                                                    this.facingLeft = !this.facingLeft;
                                                    this.setAction(235);
                                                }
                                                break stateDone;
                                            case 240:
                                                // Leaving the opcodeLengths area, or dead being set,
                                                // ends the level with state 15 in GameCanvas.mode 2
                                                // and state 12 otherwise.
                                                if (!intersects(bounds, GameCanvas.opcodeLengths) || dead) {
                                                    if (GameCanvas.mode == 2) GameCanvas.setState(15);
                                                    else GameCanvas.setState(12);
                                                }
                                                break stateDone;
                                            case 245: {
                                                if (isAnimDone()) this.setAction(0);
                                                break stateDone;
                                            }
                                            case 248:
                                                if (onGround) {
                                                    alignCenterBottom(0);
                                                }
                                            // 248 falls through to here, so when onGround is still
                                            // set after the alignment, the action becomes 169.
                                            case 247: {
                                                if (onGround) {
                                                    this.setAction(169);
                                                }
                                                break stateDone;
                                            }
                                            case 251: {
                                                if (onGround) {
                                                    this.alignCenterBottom(250);
                                                }
                                                break stateDone;
                                            }
                                            case 252: {
                                                if (onGround) {
                                                    this.setAction(250);
                                                }
                                                break stateDone;
                                            }
                                            case 253: {
                                                velY = 1792;
                                                if (onGround) {
                                                    this.setAction(254);
                                                }
                                                break stateDone;
                                            }
                                            case 254: {
                                                velY = 1792;
                                                // The fall ends when the centre tile is open but
                                                // mapHeight is solid, and the actor snaps to the
                                                // next row line, e.g. posY 100 becomes 108.
                                                if (actionCode < 12 && mapHeight >= 12) {
                                                    velY = 0;
                                                    posY = (posY / 18 + 1) * 18;
                                                    this.setAction(255);
                                                }
                                                break stateDone;
                                            }
                                            case 255: {
                                                if (onGround) {
                                                    this.setAction(0);
                                                }
                                                break stateDone;
                                            }
                                            case 256: {
                                                if (onGround) {
                                                    this.setAction(250);
                                                }
                                                break stateDone;
                                            }
                                            case 257: {
                                                resolveCollisions();
                                                if (isAnimDone()) {
                                                    this.alignCenter(0);
                                                }
                                                break stateDone;
                                            }
                                            case 258: {
                                                if (onGround) {
                                                    alignCenterBottom(194);
                                                    integrateMotion();
                                                    GameCanvas.playSfx(57, 1, 4);
                                                    attackTimer = 0;
                                                }
                                                break stateDone;
                                            }
                                            case 263: {
                                                velY = 1536;
                                                if (isAnimDone()) {
                                                    this.setAction(235);
                                                }
                                                break stateDone;
                                            }
                                            case 267:
                                            case 268: {
                                                // The two states alternate as the player swaps
                                                // between 8256 and 4112. A full meter ends the
                                                // sequence with 269 and resets the charge.
                                                if (chargeMeter(state == 267 ? 8256 : 4112, 30, 6, 2)) {
                                                    setAction(269);
                                                    paused = false;
                                                    chargeLevel = 0;
                                                    break stateDone;
                                                }
                                                if (GameCanvas.isPressed(state == 267 ? 8256 : 4112)) {
                                                    this.setAction(state == 267 ? 268 : 267);
                                                }
                                                break stateDone;
                                            }
                                            case 269: {
                                                if (isAnimDone()) {
                                                    this.setAction(0);
                                                }
                                                break stateDone;
                                            }
                                            case 271: {
                                                if (isAnimDone()) {
                                                    this.setAction(186);
                                                }
                                                break stateDone;
                                            }
                                            case 276: {
                                                resolveCollisions();
                                                updatePlayerAttack();
                                                if (onGround) {
                                                    alignCenterBottom(0);
                                                }
                                                break stateDone;
                                            }
                                            case 293: {
                                                // fell below the screen: fade out after a while
                                                if (posY - GameCanvas.cameraY2 > Settings.spriteHeight + (coordsBase[3] - coordsBase[1])) {
                                                    velY = velX = 0;
                                                    if (timer > 500) {
                                                        health = 0;
                                                        clampX = false;
                                                        GameCanvas.fadeSteps = 6;
                                                        GameCanvas.fadeDirection = 0;
                                                        GameCanvas.fadeStep = 0;
                                                        GameCanvas.playSfx(23, 1, 2);
                                                        this.setAction(0x126);
                                                    }
                                                    timer += GameCanvas.frameDelta;
                                                }
                                                break stateDone;
                                            }
                                            case 294: {
                                                if (GameCanvas.fadeStep > 6) {
                                                    GameCanvas.setState(12);
                                                    return;
                                                }
                                                break stateDone;
                                            }
                                            case 295: {
                                                if (isAnimDone()) {
                                                    this.setAction(56);
                                                }
                                                break stateDone;
                                            }
                                            default: {
                                                // Unlisted states return to player control when
                                                // their animation ends, and fall if
                                                // updatePlayerInput refuses.
                                                if (isAnimDone() && !updatePlayerInput()) startDying(0);
                                                break stateDone;
                                            }
                                        }
                                        // Only cases that end with a plain break get here. The
                                        // camera is placed so the actor sits at 7/8 of the sprite
                                        // width when facing left and at 1/8 when facing right.
                                        // With a width of 240 that puts it 210 or 30 pixels from
                                        // the left edge, which leaves more room on the side it
                                        // faces.
                                        GameCanvas.offsetX = this.facingLeft ? posX - Settings.spriteWidth * 7 / 8 : posX - Settings.spriteWidth / 8;
                                        GameCanvas.offsetY = posY - Settings.spriteHeight / 2;
                                        if (actionEnabled && (GameCanvas.isPressed(16398) || GameCanvas.isKeyHeld(16398))) {
                                            changed = true;
                                            // A successful climb or grab returns at once, so none
                                            // of the input, hazard or clamp code below runs on
                                            // this frame.
                                            if (tryClimb() || tryGrab()) {
                                                changed = false;
                                                return;
                                            }
                                            GameCanvas.clearInputState();
                                        }
                                        break stateDone;
                                    }
                                    // Climb-up handling for states 19 and 103. Vertical motion is
                                    // frozen until the animation ends, and then the follow-up
                                    // depends on kind.
                                    if (state == 19) velX = 0;
                                    velY = 0;
                                    if (isAnimDone()) {
                                        // kind 54 is queued by the ladder check further down. On
                                        // finishing, the actor moves one tile forward and one tile
                                        // up and starts that action with a small upward push. kind
                                        // goes back to -1 once it has been used.
                                        if (kind == 54) {
                                            this.posX += (this.facingLeft ? -18 : 18);
                                            this.posY -= 18;
                                            velX = this.facingLeft ? -2816 : 2816;
                                            velY = -1024;
                                            accelY = 128;
                                            setAction(kind);
                                            kind = -1;
                                        } else if (state == 103) {
                                            setAction(22);
                                            accelY = 1024;
                                        } else {
                                            this.setAction(20);
                                            velX = this.facingLeft ? -1792 : 1792;
                                            velY = -2816;
                                        }
                                    }
                                    break stateDone;
                                }
                                // Recovery handling for states 18 and 26. Steering stays off only
                                // on centre tile 34.
                                if (actionCode != 34) allowSteer = true;
                                resetCharge();
                                velX = 0;
                                velY = 0;
                                accelY = 0;
                                // Key 94324 cuts the recovery short and hands control straight
                                // back to input.
                                if (GameCanvas.isKeyHeld(94324)) {
                                    target = null;
                                    updatePlayerInput();
                                    break stateDone;
                                }
                                if (isAnimDone()) {
                                    target = null;
                                    this.setAction(tileBelowFar > 12 ? 12 : 0);
                                }
                                break stateDone;
                            }
                            // Shared airborne handling. Both grounded and inAir are raised for
                            // every state that reaches this point, and the ledge-grab checks below
                            // read grounded.
                            grounded = true;
                            inAir = true;
                            if (state == 25) {
                                updateJumpInput();
                                if (jumpDirection == 0 && GameCanvas.isKeyHeld(8256) || jumpDirection == 1) {
                                    this.facingLeft = false;
                                    velX = 2048;
                                } else if (jumpDirection == 0 && GameCanvas.isKeyHeld(4112) || jumpDirection == 2) {
                                    this.facingLeft = true;
                                    velX = -2048;
                                }
                            }
                            // Pressing away from the facing side in 23 or 24 tries a grab on the
                            // other side. If that fails, the facing goes back to what it was.
                            if ((state == 23 || state == 24) && (this.facingLeft && (GameCanvas.isPressed(8256) || GameCanvas.isKeyHeld(8256))
                                    || !this.facingLeft && (GameCanvas.isPressed(4112) || GameCanvas.isKeyHeld(4112)))) {
                                // try turning around to grab the edge behind
                                this.facingLeft = !this.facingLeft;
                                if (tryPlaceAtEdge(1)) {
                                    accelY = velY = velX = 0;
                                    inAir = false;
                                    break stateDone;
                                }
                                this.facingLeft = !this.facingLeft;
                            }
                            // Landing needs a tile of 12 or more under the centre or at mapHeight.
                            if (actionCode >= 12 && leftTile >= 12 && leftTile != 23 || actionCode >= 12 || mapHeight >= 12) {
                                landOnFloor(false);
                                break stateDone;
                            }
                            // Each airborne state has its own vertical acceleration. State 7 also
                            // brakes horizontally: accelX works against the facing direction, and
                            // velX is zeroed as soon as its sign stops matching the facing.
                            if (state == 25) {
                                accelY = 2560;
                            } else if (state == 109) {
                                accelY = 768;
                            } else if (state == 7) {
                                accelX = this.facingLeft ? 256 : -256;
                                if (velX > 0 && this.facingLeft || velX < 0 && !this.facingLeft) {
                                    accelX = 0;
                                    velX = 0;
                                }
                                accelY = 3840;
                            } else if (state == 5) {
                                velY = 1792;
                            } else {
                                accelY = 1024;
                            }
                            if (isWallHit()) {
                                moveAndAdjust(true);
                                // A wall grab needs a solid tile (12 or more) at head height on
                                // the facing side, a latched argument, climbing off, tile code 20
                                // or 22 on that side, and, for state 8, at least frame 7.
                                if (grounded && (state != 8 || frame >= 7) && (this.facingLeft && GameCanvas.getTile((bounds[0] - 1) / 18, bounds[1] / 18) >= 12
                                        || !this.facingLeft && GameCanvas.getTile((bounds[2] + 1) / 18, bounds[1] / 18) >= 12) && argument != 0 && !climbing
                                        && ((this.facingLeft ? cursorX == 20 : cursorY == 20) || (this.facingLeft ? cursorX == 22 : cursorY == 22))) {
                                    argument = 0;
                                    if (state == 5 || state == 8) {
                                        accelY = accelX = velY = velX = 0;
                                        this.spawnChild(3, 2, 1, 201);
                                        active.facingLeft = this.facingLeft;
                                        active.fixedX = posX << 8;
                                        active.fixedY = posY << 8;
                                        active.posX = posX;
                                        active.posY = posY;
                                        active.accelY = active.accelX = active.velY = active.velX = 0;
                                        active.updateBounds();
                                        GameCanvas.addActor(active);
                                        posY = bounds[3];
                                        this.setAction(6);
                                        updateBounds();
                                        if (this.facingLeft) {
                                            posX = bounds[0] / 18 * 18 + (posX - bounds[0]);
                                            break stateDone;
                                        }
                                        posX = bounds[2] / 18 * 18 + 18 - (bounds[2] - posX);
                                        break stateDone;
                                    }
                                } else if (velX != 0) {
                                    // Without a grab, hitting the wall cuts horizontal speed to
                                    // 768 in the same direction.
                                    velX = velX > 0 ? 768 : -768;
                                }
                                // Tile code 22 queues the slide 5 behind the settle state 8, while
                                // tile 20 both at head height and at the bottom starts the slide
                                // directly.
                                if (state != 5 && lastState != 5 && state != 8) {
                                    if (this.facingLeft ? cursorX == 22 : cursorY == 22) {
                                        accelY = accelX = velY = velX = 0;
                                        this.setAction(8);
                                        kind = 5;
                                    } else if (!this.facingLeft
                                            ? GameCanvas.getTile((bounds[2] + 1) / 18, bounds[1] / 18 - 1) == 20
                                            && GameCanvas.getTile((bounds[2] + 1) / 18, bounds[3] / 18) == 20
                                            : GameCanvas.getTile((bounds[0] - 1) / 18, bounds[1] / 18 - 1) == 20
                                            && GameCanvas.getTile((bounds[0] - 1) / 18, bounds[3] / 18) == 20) {
                                        accelY = accelX = velY = velX = 0;
                                        this.setAction(5);
                                    }
                                }
                                if (state == 8) {
                                    accelY = accelX = velY = velX = 0;
                                    if (isAnimDone()) {
                                        if (kind == 5) {
                                            this.setAction(kind);
                                            kind = -1;
                                        } else {
                                            this.spawnChild(3, 2, 1, 201);
                                            active.facingLeft = this.facingLeft;
                                            active.fixedX = posX << 8;
                                            active.fixedY = posY << 8;
                                            active.posX = posX;
                                            active.posY = posY;
                                            active.accelY = active.accelX = active.velY = active.velX = 0;
                                            active.updateBounds();
                                            GameCanvas.addActor(active);
                                            posY = bounds[3];
                                            this.setAction(6);
                                            kind = -1;
                                        }
                                    }
                                }
                                // After any wall hit, the box edge is snapped to its tile column.
                                updateBounds();
                                if (this.facingLeft) {
                                    posX = bounds[0] / 18 * 18 + (posX - bounds[0]);
                                } else {
                                    posX = bounds[2] / 18 * 18 + 18 - (bounds[2] - posX);
                                }
                            }
                            if (state == 23 && isAnimDone()) {
                                this.setAction(24);
                                break stateDone;
                            }
                            // State 5 slides at a steady 1792. When it is entered from state 8, it
                            // instead starts at 256 and speeds up by 85 per frame until it reaches
                            // 1792. For example, it takes 18 frames to get from 256 to past 1792.
                            if (state == 5) {
                                if (lastState == 8) {
                                    accelY = 85;
                                    if (velY == 0) {
                                        velY = 256;
                                    }
                                    if (velY > 1792) {
                                        velY = 1792;
                                    }
                                } else {
                                    velY = 1792;
                                }
                                // If the foot tile on the facing side is neither 20 nor 22, there
                                // is nothing left to slide on, so the actor drops.
                                if ((this.facingLeft ? edgeCountB : edgeCountC) != 20 && (this.facingLeft ? edgeCountB : edgeCountC) != 22) {
                                    velX = 0;
                                    accelX = 0;
                                    this.startDying(1792);
                                }
                                // fallStartY is refreshed on every frame of the slide, so any fall
                                // distance is measured from where the slide ended.
                                fallStartY = posY;
                                inAir = false;
                            }
                            break stateDone;
                        }
                        // Hanging handling for states 4 and 71. A climb key starts state 6 and
                        // spawns the helper child at the hang point.
                        if (GameCanvas.isKeyHeld(16388) || this.facingLeft && GameCanvas.isKeyHeld(8264) || !this.facingLeft && GameCanvas.isKeyHeld(4114)) {
                            this.setAction(6);
                            this.spawnChild(3, 2, 1, 201);
                            active.facingLeft = this.facingLeft;
                            active.fixedX = posX << 8;
                            active.fixedY = posY << 8;
                            active.posX = posX;
                            active.posY = posY;
                            active.accelY = active.accelX = active.velY = active.velX = 0;
                            active.updateBounds();
                            GameCanvas.addActor(active);
                        }
                        // The hang holds only while the tile on the facing side is 20 or 22, or
                        // while a holder exists. Otherwise the actor drops.
                        if ((this.facingLeft ? cursorX : cursorY) != 20 && (this.facingLeft ? cursorX : cursorY) != 22 && holder == null) {
                            this.startDying(0);
                        }
                        if (actionCode >= 12) {
                            updatePlayerInput();
                        }
                        break stateDone;
                    }
                    // Reached only through "break idle". The charge is reset before the shared
                    // standing code runs.
                    resetCharge();
                }
                if (state == 12) {
                    velX = 0;
                }
                // While the key is held and canDuck() allows it, the actor keeps its current pose.
                // Otherwise it takes new input, and a false result from updatePlayerInput makes it
                // fall.
                if (GameCanvas.isKeyHeld(33024) && canDuck()) {
                    target = null;
                } else {
                    if (!this.updatePlayerInput()) {
                        target = null;
                        allowSteer = false;
                        this.startDying(0);
                    }
                    if (state == 12) soundOn = false;
                }
            }
            // The target link is dropped once the target is back in state 0 or the actor came from
            // 23, except in the carrying and 117 states.
            if (state != 44 && state != 46 && state != 45 && state != 117 && target != null && (target.state == 0 || lastState == 23)) {
                target = null;
            }
            // Hazards and attack or jump input apply only off centre tile 2, with tileBelowFar not 2 and
            // isInvincible() false. Otherwise the actor goes to 186.
            if (actionCode != 2 && tileBelowFar != 2 && !isInvincible()) {
                // A tile of 6 under the centre, at leftTile, or as tileBelowFar applies command 42 on
                // every 30th frame.
                if ((tileBelowFar == 6 || actionCode == 6 || leftTile == 6) && GameCanvas.frameCount % 30 == 0) {
                    this.applyCommand(42, 5, 0, this);
                }
                if (soundOn) {
                    // The pull needs target2 to be a kind2 140 with stats[8] of -1. The actor
                    // turns towards it before moving.
                    if (GameCanvas.isPressed(65568) && pullEnabled && target2 != null && target2.kind2 == 140 && target2.stats[8] == -1) {
                        this.facingLeft = posX >= target2.posX;
                        velX = this.facingLeft ? -768 : 768;
                        this.setAction(258);
                    } else if (GameCanvas.isPressed(65568) && !attackDisabled) {
                        velX = 0;
                        velY = 0;
                        accelY = 0;
                        if (state != 12) {
                            // turn towards the nearest enemy in reach before attacking
                            int candidates = 0;
                            Actor lastCandidate = null;
                            int nearestRight = 1024;
                            int nearestLeft = -1024;
                            for (int i = 0; i < GameCanvas.actorCount; i++) {
                                Actor other = GameCanvas.actors[i];
                                // Only actors that overlap vertically (bottom no higher than 15
                                // above this top, top no lower than 25 above this bottom) count.
                                // The loop condition stops the type scan for any actor that fails
                                // this.
                                for (int k = 0; k < targetTypes.length && other.bounds[3] >= bounds[1] - 15 && other.bounds[1] <= bounds[3] - 25; k++) {
                                    if (other.kind2 == targetTypes[k] && (other.flags & 0x20) == 0 && !other.isDisabled() && other.isActivated()) {
                                        candidates++;
                                        lastCandidate = other;
                                        int dx = other.posX - posX;
                                        if (dx < 0 && dx > nearestLeft) {
                                            nearestLeft = dx;
                                        }
                                        if (dx > 0 && dx < nearestRight) {
                                            nearestRight = dx;
                                        }
                                    }
                                }
                            }
                            boolean faceLeft = this.facingLeft;
                            // One candidate is faced directly. With several, the nearer side wins
                            // unless there is a candidate on each side within 100 pixels. A side
                            // with no candidate keeps ±1024, e.g. left -1024 and right 300 turns
                            // the actor right.
                            if (candidates == 1) {
                                // Relational operators bind looser than shift, so posX is compared
                                // with the candidate's box centre.
                                faceLeft = posX > lastCandidate.bounds[0] + lastCandidate.bounds[2] >> 1;
                            } else if (candidates > 1 && !(nearestLeft > -100 && nearestRight < 100)) {
                                faceLeft = -nearestLeft < nearestRight;
                            }
                            if (faceLeft != this.facingLeft) {
                                int center = bounds[2] + bounds[0] >> 1;
                                int shift = center - posX;
                                this.facingLeft = faceLeft;
                                // The position is mirrored around the box centre so the sprite
                                // stays in place when it turns, e.g. centre 100 and posX 90 give
                                // posX 110.
                                posX += shift * 2;
                            }
                            this.setAction(attackStates[0]);
                        }
                        GameCanvas.playSfx(57, 1, 4);
                        attackTimer = 0;
                        kind = -1;
                    }
                } else if (this.isDoorTile(state) && GameCanvas.isPressed(65568)) {
                    this.setAction(194);
                    integrateMotion();
                    GameCanvas.playSfx(57, 1, 4);
                    attackTimer = 0;
                }
                // suppressSteer blocks steering for one frame only.
                if (suppressSteer) {
                    suppressSteer = false;
                    allowSteer = false;
                }
                // Input is taken unless inputLocked is set or the parent is a moving kind2 47.
                if (!inputLocked && (parent == null || parent.kind2 != 47 || parent.velX == 0 && parent.velY == 0)) {
                    if (allowSteer) {
                        // Tile 4 under both top corners starts climbing (19) with 54 queued. The
                        // keys held at that moment set the facing.
                        if (GameCanvas.isKeyHeld(16398) && GameCanvas.getTile(bounds[0] / 18, bounds[1] / 18) == 4 && GameCanvas.getTile(bounds[2] / 18, bounds[1] / 18) == 4) {
                            if (GameCanvas.isKeyHeld(2)) {
                                this.facingLeft = true;
                            } else if (GameCanvas.isKeyHeld(8)) {
                                this.facingLeft = false;
                            }
                            this.setAction(19);
                            kind = 54;
                        } else if (!tryGrab()) {
                            if (swimEnabled && GameCanvas.isKeyHeld(16398) && tileBelowFar == 9) {
                                this.setAction(68);
                            } else if (GameCanvas.isKeyHeld(16388) && isColumnClear(this.facingLeft, 0)) {
                                if (tryPlaceAtEdge(0)) {
                                    accelY = velY = velX = 0;
                                } else {
                                    this.setAction(9);
                                    velX = 0;
                                    velY = -2560;
                                }
                            } else if ((GameCanvas.isPressed(16398) || GameCanvas.isKeyHeld(16398) || isKeyHeld(16398)) && state != 12 && state != 13 && (dead || parent != null)) {
                                this.setAction(15);
                                GameCanvas.playSfx(21, 1, 4);
                                if (isJumpBlocked()) {
                                    jumpDirection = 0;
                                    GameCanvas.releaseKeys(28766);
                                    velX = 0;
                                }
                                if (GameCanvas.isPressed(16388) || GameCanvas.isKeyHeld(16388) || isKeyHeld(16388)) {
                                    if (velX > 0) {
                                        jumpDirection = 1;
                                    } else if (velX < 0) {
                                        jumpDirection = 2;
                                    } else {
                                        jumpDirection = 0;
                                    }
                                    GameCanvas.releaseKeys(16388);
                                }
                                // Explicit direction keys win over the velocity-based choice. If
                                // both are held, 8 is applied last and wins.
                                if (GameCanvas.isPressed(2) || GameCanvas.isKeyHeld(2) || isKeyHeld(2)) {
                                    GameCanvas.releaseKeys(2);
                                    jumpDirection = 2;
                                    this.facingLeft = true;
                                }
                                if (GameCanvas.isPressed(8) || GameCanvas.isKeyHeld(8) || isKeyHeld(8)) {
                                    GameCanvas.releaseKeys(8);
                                    jumpDirection = 1;
                                    this.facingLeft = false;
                                }
                                // Only a jump taken straight from running (state 1) keeps its
                                // horizontal speed.
                                if (lastState != 1) {
                                    velX = 0;
                                }
                                updateBounds();
                                // A solid tile (12 or more) at head height next to the box in the
                                // direction of motion cancels the horizontal part of the jump.
                                if (velX < 0 && GameCanvas.getTile(bounds[0] / 18 - 1, bounds[1] / 18) >= 12
                                        || velX > 0 && GameCanvas.getTile(bounds[2] / 18 + 1, bounds[1] / 18) >= 12) {
                                    velX = 0;
                                    if (jumpDirection > 0) {
                                        jumpDirection = 0;
                                    }
                                }
                            }
                        }
                        clearKeyMask();
                    }
                    if (inAir && tryPlaceAtEdge(0)) {
                        velX = 0;
                        accelX = 0;
                        velY = 0;
                        accelY = 0;
                    }
                    if (inAir && isBlockedAbove()) {
                        velX = 0;
                        accelX = 0;
                        velY = 0;
                        accelY = 0;
                    }
                    // The down key while pushing drops the actor off the pushed edge. A push
                    // started from 27 also steps one pixel back from that edge.
                    if (pushing && GameCanvas.isPressed(33024)) {
                        this.startDying(1792);
                        if (target != null && target.kind2 == 7) {
                            releaseTarget();
                        }
                        if (lastState == 27) {
                            updateBounds();
                            if (this.facingLeft) {
                                pushLeft();
                                posX++;
                            } else {
                                pushRight();
                                posX--;
                            }
                        }
                        fallStartY = posY;
                    }
                    // A grab key held by an airborne actor latches argument to 1, and the
                    // wall-grab checks above require that latch.
                    if (grounded && (GameCanvas.isKeyHeld(16388) || GameCanvas.isPressed(16388) || this.facingLeft && (GameCanvas.isKeyHeld(8264) || GameCanvas.isPressed(8264))
                            || !this.facingLeft && (GameCanvas.isKeyHeld(4114) || GameCanvas.isPressed(4114)))) {
                        argument = 1;
                    }
                    // The special flags are kept only while on centre tiles 24 to 27, and reaching
                    // one of those tiles sends the actor to 186. Everywhere else they are cleared
                    // each frame.
                    if (actionCode != 24 && actionCode != 25 && actionCode != 26 && actionCode != 27) {
                        cheatMode = false;
                        actionEnabled = false;
                        blocking = false;
                        dodging = false;
                        stunned = false;
                        // keep the prince inside the allowed area
                        if (clampX) {
                            // The clamp keeps the box 9 pixels inside the area while keeping
                            // posX's offset from the box edge. A left correction returns before
                            // the right side is checked.
                            if (bounds[0] < bestScoreA + 9) {
                                posX = bestScoreA + 9 + (posX - bounds[0]);
                                return;
                            }
                            if (bounds[2] > bestScoreB - 9) {
                                posX = bestScoreB - 9 + (posX - bounds[2]);
                            }
                        }
                        return;
                    }
                    velY = 0;
                    accelY = 0;
                    this.setAction(186);
                    return;
                }
                return;
            }
            velY = 0;
            accelY = 0;
            this.setAction(186);
        }
    }
}
