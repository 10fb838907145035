import javax.microedition.lcdui.Graphics;

/**
 * A scene object updated once per frame. Position is kept both in whole pixels (posX, posY, depth)
 * and in fixed point with 8 fraction bits (fixedX, fixedY, birthTick). Speeds here use the same
 * 1/256-pixel units, e.g. 768 is 3 px.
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
    private boolean dirty;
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
    public int originX;
    public short[] stats = null;
    private Actor[] children = null;
    private int[] counters = null;
    public static int[][] pathCache = new int[100][];
    public static int[] intTable = new int[100];
    public static int frameCounter;
    private static int sharedCounter;
    private static int sharedIndex;
    private static int sharedLimit;
    private int lastAction = -1;
    private int stepCount;
    private boolean atEdge;
    static long lastTime = -1L;
    public boolean facingLeft;
    public int animKey;
    public int kind2;
    public int action;
    public int delay;
    private int timer;
    public boolean actionDone;
    public int spawnId;
    public int health2 = 100;
    public int attackTimer;
    private int attackX = -1;
    private int attackY = -1;
    public static boolean frozen = false;
    private Actor parent;
    private static Actor lastActor;
    public static Actor active;
    private static int inputLock;
    private static boolean inputBlocked;
    public static Graphics graphics;
    private static boolean drawDebug;
    static int[] sharedInts;
    public static int globalState;
    public static boolean pauseChildren;
    private static boolean sceneFlag;
    private static boolean eventFlag;
    private static boolean levelFlag;
    private static boolean bonusFlag;
    private static boolean alertFlag;
    private static boolean comboFlag;
    private static boolean chainFlag;
    private static boolean lockFlag;
    private static boolean holdFlag;
    private static boolean shakeFlag;
    private static boolean fadeFlag;
    private static boolean skipFlag;
    public static int viewX;
    public static int viewY;
    public static boolean debugKeys;
    public static boolean menuOpen;
    private static boolean frameFlag;
    private static boolean lastFrameFlag;
    private static boolean spawnFlag;
    private static boolean resetFlag;
    private static boolean exitFlag;
    private boolean stopped;
    private boolean closeEnough;
    public static short[][] shortTables;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    private boolean alwaysAggro = false;
    public static byte[] levelData;
    public int charge = 0;
    private static Actor heldActor;
    public static int hudValue;
    public static int hudMax;
    public static int hudStep;
    private static int[][] spawnTable;
    public static int levelWidth;
    public static int levelHeight;
    private static Actor arrowRight;
    private static int[] spawnXs;
    private static int[] spawnYs;
    public long gameTime = 0L;
    public static Actor selectedActor;
    private int moveStep = 0;
    private long dwellStartMs = 0L;
    private static int cycleTime;
    private static int halfCycle;
    private boolean blinkPending = false;
    private long lastLandTime = 0L;
    private boolean chasing2 = false;
    private int crouchTimer = 0;
    private boolean blocked = false;
    private boolean armed2 = false;
    private int patrolX = 0;
    private int linkedId = -1;
    static boolean canAct;
    private int pathTarget = -1;
    private int pathIndex = 0;
    private static boolean holding;
    private static int[] slotUsed;
    static boolean pathFlag;

    /**
     * One frame for this actor: early exits, gravity cap, integrateMotion, depth integration on type-2
     * levels, the per-type behaviour, then bounds refresh and the facing bit. Each step reads what
     * the earlier ones produced.
     */
    public final void update() {
        // With debugKeys set, only type 0 keeps updating; every other actor freezes.
        if (kind2 != 0 && debugKeys) {
            return;
        }

        // These types never take the actionDone exit below.
        if (kind2 == 42 || kind2 == 113 || kind2 == 138) {
            actionDone = false;
        }

        // actionDone skips exactly one frame and clears itself. All types but 98 also lose their
        // velocity and acceleration.
        if (actionDone) {
            if (kind2 == 98) {
                actionDone = false;
                return;
            }

            velY = 0;
            velX = 0;
            accelY = 0;
            accelX = 0;
            actionDone = false;
            return;
        }

        if (GameCanvas.debugMode2) {
            // Capping applies to type 98 and to the player outside states 254 and 24.
            boolean hasGravity = kind2 == 98 ||
                (kind2 == 0 && state != 254 && state != 24);

            if (hasGravity) {
                int prevY = velY;

                // cap the falling speed, slowing down by 1792 per frame
                if (velY > 256) {
                    // For example velY 3000 becomes 1208 and velY 1000 becomes 256; speeds at or
                    // below 256 are untouched.
                    velY = Math.max(velY - 1792, 256);
                }

                if (kind2 == 98) {
                    // Type 98 keeps the amount removed. That is 1792 for a full step, less when
                    // the floor of 256 is hit, and 0 when no cap applied.
                    accelY = prevY - velY;
                }
            }
        }

        // Motion comes before depth and behaviour, so the checks below see this frame's moved
        // positions.
        integrateMotion();

        // Depth only integrates on levels whose type is 2.
        if (GameCanvas.levelTypes[GameCanvas.currentMode] == 2) {
            int minDepth = -88;
            int maxDepth = -7;

            // debugMode narrows the band to -60..-20 unless the type overrides it.
            if (GameCanvas.debugMode) {
                minDepth = -60;
                maxDepth = -20;
                if (kind2 == 37) {
                    minDepth = -88; maxDepth = -7;
                } else if (kind2 == 67) {
                    minDepth = -88; maxDepth = -7;
                } else if (kind2 == 41) {
                    minDepth = -100; maxDepth = -20;
                } else if (kind2 == 62) {
                    minDepth = -80; maxDepth = -20;
                } else if (kind2 == 54 && state != 5) {
                    minDepth = -85; maxDepth = -23;
                } else if (kind2 == 54 && state == 5) {
                    minDepth = -85; maxDepth = -30;
                } else if (kind2 == 52) {
                    minDepth = -88; maxDepth = -20;
                }
            }

            // levelTime is fixed point; the band is measured in pixels relative to it.
            int curDepth = GameCanvas.levelTime >> 8;
            // depth only moves while inside the visible band or when forced
            if ((depth > curDepth + minDepth && depth < curDepth + maxDepth)
                    || (flags & 0x10) != 0) {
                // Shifts bind looser than subtraction, so this adds (depth - pixel part) << 8. The
                // integer part is brought back in line with depth and the 8 fraction bits stay.
                // Example: birthTick 0x1280 (18 px and a half) with depth 20 becomes 0x1480.
                birthTick += depth - (birthTick >> 8) << 8;
                birthTick += camOffsetY;
                camOffsetY += dashTimer;
                // dashTimer acts for one frame only.
                dashTimer = 0;
                depth = birthTick >> 8;
            }
        }

        // The label lets case 140 leave this switch from inside its nested switches.
        dispatch:
        switch (kind2) {
            case -2:
                updateHidden();
                break;

            case 0: {
                // frameFlag starts false each frame. lastFrameFlag is copied only after
                // updatePrince and updateCamera have run.
                frameFlag = false;
                updatePrince();
                updateCamera();
                lastFrameFlag = frameFlag;
                break;
            }

            case 1:
                updateType1();
                break;

            case 2:
                updateBehavior();
                break;

            case 3:
                if (isTouchingEnemy()) {
                    GameCanvas.removeActor(this);
                }
                break;

            case 4:
                applyInteraction();
                break;

            case 7:
                updateAttachment();
                break;

            case 9:
                interactWithPlayer();
                break;

            case 15:
                updateCharge();
                break;

            case 19:
                checkNearPlayer();
                break;

            case 20:
                updatePickup();
                break;

            case 21:
                collideWithPlayer();
                break;

            case 32:
                applyEffect();
                break;

            case 34:
                updateScript();
                break;

            case 37:
                updateStateMachine();
                break;

            case 41: {
                Actor player = GameCanvas.player;
                // coinCount is negated and in fixed point, so the allowed depth gap is
                // (-coinCount) >> 8 pixels; -5120 gives 20. Outside levels of type 2 only the
                // bounds overlap counts.
                if (player == null ? false
                        : GameCanvas.levelTypes[GameCanvas.currentMode] == 2 && Math.abs(depth - player.depth) > -GameCanvas.coinCount >> 8 ? false
                        : GameCanvas.levelTypes[GameCanvas.currentMode] == 2 && Math.abs(depth - player.depth) > -GameCanvas.coinCount >> 8 << 1 ? false
                        : intersects(bounds, player.bounds)) {
                    GameCanvas.player.applyCommand(44, 0, 0, this);
                }
                break;
            }

            case 42:
                updateWander();
                break;

            case 47:
                updateMovement();
                break;

            case 52:
                updateChase2();
                break;

            case 54:
                updateLanding2();
                break;

            case 57:
                checkTouchPlayer();
                break;

            case 61:
                updateMovement2();
                break;

            case 62:
                updateHunt();
                break;

            case 67:
                updateType67();
                break;

            case 81:
                runStateUpdate();
                break;

            case 82:
                updateLinks();
                break;

            case 83:
            case 117:
                updateAi2();
                break;

            case 84:
                updateAi3();
                break;

            case 85:
                updateAi4();
                break;

            case 86:
                think();
                break;

            case 88:
                updateChase();
                break;

            case 91:
                switch (state) {
                    case 2:
                        // Removed on landing, but only in state 2.
                        if (onGround) {
                            GameCanvas.removeActor(this);
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 92:
                updateBehavior2();
                break;

            case 95:
                attackNeighbour();
                break;

            case 96:
                if (isTouchingEnemy()) {
                    posY = 0;
                    posX = 0;
                }
                break;

            case 97:
                if (isTouchingEnemy()) {
                    GameCanvas.removeActor(this);
                }
                break;

            case 98:
                updateIdle();
                break;

            case 99:
                updateTrap();
                break;

            case 100:
                updateState3();
                break;

            case 101:
                updateStatic();
                break;

            case 102:
                updateAttack();
                break;

            case 104:
                // Clearing 0x20 and setting 0x10 every frame keeps depth integration forced on
                // outside the band.
                flags &= ~0x20;
                flags |= 0x10;
                switch (state) {
                    case 8:
                        if (onGround) {
                            setAction(0);
                        }
                        break;
                    case 9:
                        if (onGround) {
                            setAction(5);
                        }
                        break;
                    default:
                        break;
                }
                break;

            case 105: {
                Actor player = GameCanvas.player;
                flags &= ~0x20;
                flags |= 0x10;
                for (int i = 0; i < 4; i++) {
                    // Children are looked up by the ids in stats[9] to stats[12] until found;
                    // found ones are kept.
                    if (children[i] == null) {
                        children[i] = GameCanvas.findActorById(stats[i + 9]);
                    }
                }
                // With none found yet, nothing else happens this frame and canAct keeps its value.
                if (children[0] == null && children[1] == null && children[2] == null && children[3] == null) {
                    break;
                }
                if (!pauseChildren) {
                    for (int i = 0; i < 4; i++) {
                        if (children[i] != null) {
                            // Unless pauseChildren is set, children in state 2 get action 8 and
                            // those in state 4 get action 9. Type 104 returns them to action 0 or
                            // 5 on landing.
                            if (children[i].state == 2) {
                                children[i].setAction(8);
                            }
                            if (children[i].state == 4) {
                                children[i].setAction(9);
                            }
                        }
                    }
                }
                // canAct is false only while the player overlaps and some child is in state 0 or
                // 5.
                if (intersects(player.bounds, bounds)) {
                    if (children[0].state != 0 && children[0].state != 5 && children[1].state != 5 && children[1].state != 0
                            && children[2].state != 5 && children[2].state != 0 && children[3].state != 5 && children[3].state != 0) {
                        canAct = true;
                        break;
                    }
                    canAct = false;
                    break;
                }
                canAct = true;
                break;
            }

            case 106:
                updateHoming();
                break;

            case 107:
                updateType107();
                break;

            case 108:
                updateType108();
                break;

            case 109:
                runTickUpdate();
                break;

            case 110:
                runBehavior();
                break;

            case 112:
                updateType112();
                break;

            case 113:
                updateType113();
                break;

            case 114:
                switch (charge) {
                    case 0:
                        setAction(0);
                        spawnId = stats[7];
                        if (spawnId > 0) {
                            target2 = GameCanvas.findActorById(spawnId);
                        }
                        setAnimState(1);
                        break;

                    case 1:
                        settleCollision(false);
                        // Step 1 waits for arrowRight to overlap target2, then sends target2
                        // action 5.
                        if (arrowRight != null && target2 != null && arrowRight.touchesRect(target2.bounds)) {
                            target2.setAction(5);
                            setAction(1);
                            setAnimState(2);
                        }
                        break;

                    case 2:
                        if (isTouchingEnemy()) {
                            setAction(2);
                            setAnimState(3);
                        }
                        break;

                    case 3:
                        if (isTouchingEnemy()) {
                            setAction(3);
                            setAnimState(4);
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 116:
                updateType116();
                break;

            case 118:
                // charge values from 500 up disable this whole behaviour.
                if (GameCanvas.currentMode == 6 && charge < 500) {
                    updateChildren2();
                    break;
                }
                if (charge < 500) {
                    // While a level is active the actor is held still and skips its sequence.
                    if (GameCanvas.isEventRunning()) {
                        velY = 0;
                        velX = 0;
                        break;
                    }

                    updateBounds();

                    switch (charge) {
                        case 0:
                            flags &= ~0x20;
                            flags |= 0x10;
                            if (target2 == null && stats[7] != 0) {
                                Actor a = GameCanvas.findActorById(stats[7]);
                                target2 = a;
                                // A nonzero stats[8] snaps Y onto the target and rewrites both
                                // fixed-point copies from the pixel position, dropping any
                                // fraction.
                                if (stats[8] != 0) {
                                    posY = a.posY;
                                    fixedX = posX << 8;
                                    fixedY = posY << 8;
                                }
                            }
                            if (state == 4) frame = 0;
                            setAnimState(1);
                            break;

                        case 1:
                            if (parent != null) {
                                // timer++ compares the old value, so the change fires once it was
                                // above ScreenConfig.cellSize, then counting restarts.
                                if (timer++ > ScreenConfig.cellSize) {
                                    changeAnimWithFrame(4, 4);
                                    timer = 0;
                                }
                            } else if (state != 38) {
                                if (children[0] == null) {
                                    setAnimState(2);
                                } else {
                                    int distTo = posX - children[0].posX;
                                    // Walks toward children[0] at 768 until within 50 px, then
                                    // stops and changes animation.
                                    if (Math.abs(distTo) < 50) {
                                        changeAnimWithFrame(3, 2);
                                        velY = 0;
                                        velX = 0;
                                    } else if (posX - children[0].posX > 0) {
                                        velX = -768;
                                        setAction(1);
                                    } else {
                                        velX = 768;
                                        setAction(1);
                                    }
                                }
                            }
                            break;

                        case 2:
                            if (state == 4) {
                                setAnimState(4);
                            } else if (state == 12) {
                                setAnimState(6);
                                delay = 200;
                            } else if (target2 != null) {
                                canMoveTowardTarget(true, true);
                                if (velX > 0) {
                                    facingLeft = false;
                                } else if (velX < 0) {
                                    facingLeft = true;
                                }
                                if (velX != 0) {
                                    setAction(1);
                                } else {
                                    setAction(0);
                                }
                            } else {
                                velY = 0;
                                velX = 0;
                                changeAnimWithFrame(1, 0);
                            }
                            break;

                        case 3:
                            if (onGround) {
                                changeAnimWithFrame(1, 0);
                            }
                            break;

                        case 4:
                            if (onGround && state == 13) {
                                changeAnimWithFrame(1, 0);
                            }
                            break;

                        case 5:
                            if (onGround) {
                                if (delay > 0) {
                                    changeAnimWithFrame(1, 0);
                                } else {
                                    changeAnimWithFrame(7, 17);
                                }
                                if (children[0] != null && parent == null) {
                                    facingLeft = children[0].posX < posX;
                                }
                            }
                            break;

                        case 6:
                            // delay only drops on frames where calcPercentage is even.
                            if (GameCanvas.calcPercentage % 2 == 0) {
                                delay--;
                            }
                            if (delay <= 0) {
                                changeAnimWithFrame(7, 17);
                            } else if (state != 12) {
                                changeAnimWithFrame(1, 0);
                            }
                            break;

                        case 7:
                            // Reaching step 7 hands over to GameCanvas state 12, and it does so
                            // every frame the step is reached.
                            GameCanvas.setState(12);
                            break;

                        default:
                            break;
                    }
                }
                break;

            case 119:
                updateAi();
                break;

            case 130:
                updateGuard();
                break;

            case 131:
                // moveStep is rewritten every frame, so any other value is replaced before use.
                moveStep = 1500;
                // cycleTime and halfCycle are static, shared by all actors of this type. A zero in
                // either triggers the computation.
                if (cycleTime == 0 || halfCycle == 0) {
                    halfCycle = (cycleTime = sprite.map.getFrameDuration(
                            sprite.map.getFrameIndex(1, sprite.map.getFrameCount(2) - 1))) / 2;
                }
                // gameTime 0 means not started. States 1 and 2 reset it to restart the 1500 ms
                // wait.
                if (gameTime == 0L) {
                    gameTime = System.currentTimeMillis();
                }
                switch (state) {
                    case 0:
                        attackX = -1;
                        attackY = -1;
                        // Extents stay -1 until 1500 ms after gameTime, then open to 30 by 15.
                        if (System.currentTimeMillis() - gameTime >= moveStep) {
                            attackX = 30;
                            attackY = 15;
                            blinkPending = true;
                        }
                        if (blinkPending) {
                            if (dwellStartMs == 0L) {
                                dwellStartMs = System.currentTimeMillis();
                            }
                            // After 1125 ms of attack the actor moves to state 1. dwellStartMs is
                            // cleared so the next window is timed afresh.
                            if (System.currentTimeMillis() - dwellStartMs >= 1125L) {
                                blinkPending = false;
                                dwellStartMs = 0L;
                                setAction(1);
                            }
                        }
                        break;

                    case 1:
                        if (intersects(GameCanvas.player.bounds, bounds)) {
                            GameCanvas.player.applyCommand(4, 0, 0, this);
                            setAction(0);
                            gameTime = 0L;
                            break;
                        }
                        if (onGround) {
                            setAction(2);
                            if (isActivated()) {
                                GameCanvas.playSfx(32, 1, 8);
                            }
                            break;
                        }
                        // While airborne the extents grow by 10 and 4 per frame.
                        attackX += 10;
                        attackY += 4;
                        break;

                    case 2:
                        if (intersects(GameCanvas.player.bounds, bounds)) {
                            GameCanvas.player.applyCommand(4, 0, 0, this);
                            setAction(0);
                            gameTime = 0L;
                            break;
                        }
                        if (onGround) {
                            attackX = 0;
                            attackY = 0;
                            setAction(0);
                            gameTime = 0L;
                            dwellStartMs = 0L;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 132:
                updateType132();
                break;

            case 133:
                updatePushable();
                break;

            case 134:
                switch (state) {
                    case 8:
                    case 9: {
                        updateBounds();
                        Actor player = GameCanvas.player;
                        // In state 235 the player is hurt on overlap. Only states 236 to 238
                        // bounce; any other state is a miss unless the player is invulnerable or
                        // in state 263.
                        if (player.state == 235) {
                            if (intersects(bounds, player.bounds)) {
                                player.applyCommand(4, 0, 0, this);
                            }
                            break;
                        }
                        if (player.state != 236 && player.state != 237 && player.state != 238) {
                            if (!player.isInvulnerable() && player.state != 263) {
                                handleMiss();
                            }
                            break;
                        }
                        if (intersects(bounds, player.bounds)) {
                            player.facingLeft = !player.facingLeft;
                            player.setAction(240);
                            player.clearMotion();
                            player.velY = 3072;
                            onBounce();
                        }
                        break;
                    }

                    default:
                        break;
                }
                break;

            case 135:
                updateLift();
                break;

            case 136: {
                // States from 11 up are skipped, except 24, which is part of the charge.
                if (state >= 11 && state != 24) {
                    break;
                }
                // Horizontal motion is cleared every frame; each state below sets its own speed.
                accelX = 0;
                velX = 0;

                Actor hero = GameCanvas.player;
                int distX = facingLeft ? bounds[2] : bounds[0];
                // The square root of a square, so dist is the absolute horizontal gap, e.g. 40
                // gives 40. It is measured from the leading edge (right side of bounds when facing
                // left, left side otherwise) to the hero's left edge.
                int dist = (int) Math.sqrt(Math.abs(distX - hero.bounds[0]) * Math.abs(distX - hero.bounds[0]));

                // linkedId is read from stats[13] once; -1 marks it unread.
                if (linkedId == -1) {
                    linkedId = stats[13];
                }

                Actor target1 = GameCanvas.findActorById(linkedId);
                // This local hides the field target2; the field is neither read nor changed in
                // this case.
                Actor target2 = GameCanvas.findActorById(155);

                if (target1 != null && target2 != null) {
                    if (state != 7) {
                        // Flags are only OR'ed here, never cleared: 0x20 goes on both linked
                        // actors outside state 7, and 0x10 in state 7.
                        target1.flags |= 0x20;
                        target2.flags |= 0x20;
                    } else {
                        target1.flags |= 0x10;
                        target2.flags |= 0x10;
                    }
                }

                // A hero in state 26 is turned to face this actor.
                if (hero.state == 26) {
                    hero.facingLeft = hero.posX >= posX;
                }

                updateState();
                updateProximity(320, 22);

                if (state != 4 && state != 24) {
                    resolveCollision(checkNearPlayer2(), true);
                } else {
                    resolveCollision(!stopped, false);
                }

                new StringBuffer().append("ELEPHANT: ").append(state);

                // If the array is null or holds only nulls, blocked keeps its value from earlier
                // frames.
                Actor[] elephants = GameCanvas.getActorsByType(83);
                if (elephants != null) {
                    for (int i = 0; i < elephants.length; i++) {
                        if (elephants[i] != null) {
                            elephants[i].updateBounds();

                            if (intersects(bounds, elephants[i].bounds)) {
                                if (state == 24) {
                                    blocked = true;
                                    break;
                                }

                                if (state == 1) {
                                    setAction(0);
                                    blocked = true;
                                }
                                break;
                            }
                            // Reset by each non-overlapping entry, but the scan stops at the first
                            // overlap. blocked therefore ends true exactly when one of the listed
                            // actors overlaps.
                            blocked = false;
                        }
                    }
                }

                switch (state) {
                    case 0:
                        if (Math.abs(dist) < 600) {
                            setAction(2);
                        } else if (Math.abs(dist) < 320 && !blocked) {
                            setAction(1);
                        }
                        break;

                    case 1: {
                        velX = 768;
                        facePlayer();

                        int targetX;
                        if (chasing2) {
                            // stats[11] is halved by the shift; e.g. 100 + 40 + (200 >> 1) = 240.
                            targetX = stats[2] + stats[10] + (stats[11] >> 1);
                        } else if (armed2) {
                            // With armed2 set, the walk goes 75 px past patrolX in the facing
                            // direction.
                            targetX = patrolX + (facingLeft ? -75 : 75);
                        } else {
                            targetX = hero.posX;
                        }

                        if (targetX < posX) {
                            velX = -velX;
                        }

                        if (hitWall(this)) {
                            setAction(0);
                            blocked = true;
                            break;
                        }

                        if (Math.abs(dist) < 600 && !armed2) {
                            alignCenterBottom(2);
                            facePlayer();
                            break;
                        }

                        // Arrival means the fixed-point gap is at most half this frame's step, 384
                        // at speed 768. posX is then snapped exactly onto targetX.
                        boolean close = approxDistance2(fixedX - (targetX << 8), 0) <= Math.abs(velX) >> 1;

                        if (close) {
                            velX = 0;
                            posX = targetX;
                            setAction(0);
                            chasing2 = false;
                            armed2 = false;
                        } else if (Math.abs(dist) > 320) {
                            chasing2 = true;
                        } else {
                            chasing2 = false;
                        }
                        break;
                    }

                    case 2:
                        if (onGround) {
                            alignCenterBottom(3);
                            GameCanvas.playSfx(-1, 1, 8);
                        }
                        break;

                    case 3: {
                        velX = 1792;
                        armed2 = false;
                        facePlayer();

                        // Here facingLeft false gives a negative velocity; states 4 and 24 use the
                        // same rule.
                        if (!facingLeft) {
                            velX = -velX;
                        }

                        boolean wallHit = hitWall(this);

                        if (wallHit || blocked) {
                            crouchTimer = 0;
                            alignCenter(5);
                            lastLandTime = System.currentTimeMillis();
                        } else if (Math.abs(dist) < 52) {
                            alignCenterBottom(24);
                            crouchTimer = 0;
                        }
                        break;
                    }

                    case 4:
                    case 24: {
                        if (onGround) {
                            velX = 512;
                            if (!facingLeft) {
                                velX = -velX;
                            }
                        }

                        if (onGround) {
                            // While grounded the animation is held on the last frame of the
                            // current state.
                            frame = sprite.getFrameCount(state) - 1;
                        }

                        if (onGround) {
                            // Counts whole pixels moved on the ground. At speed 512 that is 2 per
                            // frame, so the charge ends after 6 grounded frames unless a wall or a
                            // block stops it first.
                            crouchTimer += Math.abs(velX >> 8);
                        }

                        boolean stuck = hitWall(this);
                        updateBounds();
                        boolean attack = intersects(GameCanvas.player.bounds, hitBox);

                        // armed2 limits a charge to one hit on the player. It also sends the
                        // following walk toward patrolX.
                        if (attack && !armed2) {
                            hero.applyCommand(4, 0, 0, this);
                            armed2 = true;
                        }

                        if (crouchTimer >= 12 || stuck || blocked) {
                            crouchTimer = 0;
                            if (stuck || blocked) {
                                alignCenter(5);
                                lastLandTime = System.currentTimeMillis();
                            } else {
                                patrolX = posX;
                                setAction(1);
                            }
                        }
                        break;
                    }

                    case 5:
                        // The hero's previous state 151 ends the pause at once, re-arming the walk
                        // from the current spot.
                        if (hero.lastState == 151) {
                            patrolX = posX;
                            setAction(1);
                            armed2 = true;
                            lastLandTime = System.currentTimeMillis();
                        }

                        // lastLandTime 0 means no landing was recorded, so the actor resumes at
                        // once. Otherwise it waits 4000 ms on the ground.
                        if (lastLandTime == 0L || (onGround && System.currentTimeMillis() - lastLandTime >= 4000L)) {
                            patrolX = posX;
                            setAction(1);
                            armed2 = true;
                            lastLandTime = System.currentTimeMillis();
                        }
                        break;

                    case 6:
                        if (hero.lastState == 151) {
                            patrolX = posX;
                            setAction(1);
                            armed2 = true;
                            lastLandTime = System.currentTimeMillis();
                        }

                        if (onGround && System.currentTimeMillis() - lastLandTime >= 4000L) {
                            patrolX = posX;
                            setAction(1);
                            armed2 = true;
                            lastLandTime = System.currentTimeMillis();
                        }

                        // Landing in this state restarts the 4000 ms clock and moves on to state
                        // 5.
                        if (onGround) {
                            lastLandTime = System.currentTimeMillis();
                            setAction(5);
                        }
                        break;

                    case 7:
                        if (onGround) {
                            GameCanvas.removeActor(this);
                        }
                        break;

                    default:
                        break;
                }

                // The player's bounds are refreshed first so the contact test uses this frame's
                // positions.
                GameCanvas.player.updateBounds();
                boolean hitByElephant = (touchesPlayer() || tryTouchHit());

                if (hitByElephant) {
                    // Outside states 5 and 6, contact only sets the hero's action 59; in those
                    // states it costs 50 through hurtPlayer.
                    if (state != 5 && state != 6) {
                        hero.setAction(59);
                    } else {
                        hurtPlayer(50);
                    }
                }

                // Flag 0x10 keeps depth integrating outside the visible band.
                if (state > 1) {
                    flags |= 0x10;
                }
                break;
            }

            case 137: {
                Actor plr = GameCanvas.player;

                // Does nothing unless the player is in states 229 to 232.
                if (plr.state != 229 && plr.state != 230 && plr.state != 231 && plr.state != 232) {
                    break;
                }
                if (target2 == null) {
                    target2 = GameCanvas.findActorById(stats[7]);
                }
                if (target2 != null) {
                    switch (state) {
                        case 1:
                        case 5: {
                            Actor[] platforms;
                            // The result is indexed directly, so the call must return a non-empty
                            // array here.
                            if ((platforms = GameCanvas.getActorsByType(133))[0] != null) {
                                if (target2.isActivated()) {
                                    // posY - -40 is posY + 40; a platform at 100 puts the effect
                                    // at 140.
                                    setEffectPosition(32, platforms[0].posX, platforms[0].posY - -40);
                                } else {
                                    target = null;
                                }

                                // The sound and platform animation play on every press. The action
                                // change also needs target2 past frame 5 and activated.
                                if (GameCanvas.isPressed(65568)) {
                                    if (target2.frame > 5 && target2.isActivated()) {
                                        setAction(2);
                                        // Plain assignment, not OR: every other bit of
                                        // target2.flags is replaced by 0x20. This includes facing
                                        // bit 0, which stays lost until target2's next update.
                                        target2.flags = 32;
                                        target = null;
                                    }
                                    GameCanvas.playSfx(32, 1, 8);
                                    platforms[0].changeAnimWithFrame(3, 2);
                                }
                            }
                            break;
                        }

                        case 2:
                            if (onGround) {
                                setAction(3);
                            }
                            break;

                        default:
                            break;
                    }
                }
                break;
            }

            case 138:
                updateFacing2();
                break;

            case 139: {
                Actor player = GameCanvas.player;
                // Here pathIndex holds a Y coordinate and pathTarget a phase from -1 to 2.
                if (player.state != 186 && player.state != 29) {
                    // The player's Y is recorded every frame so a jump or phase 2 can restore it
                    // below.
                    pathIndex = player.posY;
                    updateBounds();
                    if (intersects(player.bounds, bounds)) {
                        if (player.parent == null && pathTarget != 2
                                && (pathTarget <= 0 || player.bounds[2] <= bounds[0] || player.bounds[2] >= bounds[2])
                                || !isJumpState(player.state) && pathTarget != 2 && player.onGround) {
                            player.setAction(0);
                            setSolidSides(true, false, false, false);
                            if (!isJumpState(player.state) && pathTarget != 2) {
                                player.posY = bounds[1];
                                pathIndex = bounds[1];
                            } else {
                                player.posY = pathIndex;
                            }
                            player.velY = 0;
                            player.sprite.frameDelay = 100;
                            pathTarget = 0;
                        }
                        // The phase survives only while alwaysAggro holds, the player has a
                        // parent, and its bottom is at or below the top edge; otherwise it drops
                        // to -1.
                        if (alwaysAggro && player.parent != null && player.bounds[3] >= bounds[1]) {
                            if (pathTarget < 0) {
                                pathTarget = 0;
                            }
                        } else {
                            pathTarget = -1;
                        }
                        if (player.parent != null) {
                            switch (pathTarget) {
                                case 0:
                                    player.sprite.frameDelay = 100;
                                    player.setAction(0);
                                    pathTarget = 1;
                                    break;
                                case 1:
                                    // Both halves reduce to inputLock != 0, so any input lock
                                    // holds the current phase whatever the player's facing.
                                    if (inputLock != 0 && player.facingLeft || inputLock != 0 && !player.facingLeft) {
                                        break;
                                    }
                                    if (player.state == 0) {
                                        player.velY = GameCanvas.calcSpeed(2, 1);
                                    } else {
                                        player.velY = GameCanvas.calcSpeed(1, 2);
                                    }
                                    // Phase 2 starts once the player's bottom passes 3/7 of the
                                    // height: for bounds 100..170, beyond 130.
                                    if (player.bounds[3] > bounds[1] + (bounds[3] - bounds[1]) * 3 / 7) {
                                        pathTarget = 2;
                                    }
                                    break;
                                case 2:
                                    if (inputLock != 0 && player.facingLeft || inputLock != 0 && !player.facingLeft) {
                                        break;
                                    }
                                    player.enterState(0);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    setSolidSides(true, false, false, false);
                    pathTarget = -1;
                    break;
                }
                // In state 29 the player is snapped onto the top edge and the phase restarts at 0.
                if (player.state == 29 && intersects(player.bounds, bounds)) {
                    player.posY = bounds[1];
                    pathIndex = bounds[1];
                    setSolidSides(true, false, false, false);
                    pathTarget = 0;
                }
                break;
            }

            case 140: {
                // All motion is zeroed every frame; moveTo and the explicit velocities below are
                // the only movers.
                accelX = 0;
                velX = 0;
                accelY = 0;
                velY = 0;
                Actor player = GameCanvas.player;
                updateProximity(180, 135);

                if (target2 == null && stats[13] != 0) {
                    target2 = GameCanvas.findActorById(stats[13]);
                }

                // action is rewritten every frame: -10 only in state 0 with stats[23] equal to 1,
                // otherwise 400.
                if (state == 0 && stats[23] == 1) {
                    action = -10;
                } else {
                    action = 400;
                }

                switch (state) {
                    case 1: {
                        int diffX = player.posX - posX;
                        // Within 120 px of the player on either side, the sequence starts.
                        if (Math.abs(diffX) < 120) {
                            setAction(2);
                        }
                        break;
                    }

                    case 2:
                        if (onGround) {
                            setAction(3);
                        }
                        break;

                    case 3:
                        if (onGround) {
                            setAction(5);
                        }
                        break;

                    case 4: {
                        GameCanvas.playSfx(-1, 1, 8);
                        // counters[3] and counters[4] are the target in pixels; moveTo receives it
                        // shifted to fixed point.
                        int targetX = counters[3];
                        int targetY = counters[4];

                        if (posX - targetX > 0) {
                            facingLeft = false;
                        } else if (posX - targetX < 0) {
                            facingLeft = true;
                        }

                        if (moveTo(targetX << 8, targetY << 8, 1408, 2816, true, true)) {
                            facePlayer();
                            setAction(0x0B);
                            timer = 0;
                            velX = 0;
                            velY = 0;
                        }
                        break;
                    }

                    case 5:
                        if (closeEnough) {
                            // pick a free slot, scanning from alternating ends
                            int slot = 0;
                            if (GameCanvas.calcPercentage % 2 == 0) {
                                for (int j = 0; j < slotUsed.length; j++) {
                                    if (slotUsed[j] == 0) {
                                        slot = j;
                                        break;
                                    }
                                }
                            } else {
                                for (int j = slotUsed.length - 1; j >= 0; j--) {
                                    if (slotUsed[j] == 0) {
                                        slot = j;
                                        break;
                                    }
                                }
                            }

                            // When no slot is free, the scans leave slot at 0 and this test fails.
                            // Nothing is claimed, and the search repeats next frame.
                            if (slotUsed[slot] == 0) {
                                // slotUsed is static and shared by every actor of this type. The
                                // claimed index stays in counters[2] and is released in states 6, 7,
                                // 8, 12 and 17.
                                slotUsed[slot] = 1;
                                counters[2] = slot;
                                counters[3] = player.posX + Settings.slotOffsets[slot];
                                counters[4] = player.posY - 96;
                                setAction(4);
                            }
                        }
                        break;

                    case 6: {
                        switch (stats[8]) {
                            case 5:
                            case 6: {
                                int dist = approxDistance(posX - counters[3], posY - counters[4]);
                                // Inside 21 px the approach speed becomes 1536. The pick-up prompt
                                // also needs the player on the side matching the current facing.
                                if (dist <= 21) {
                                    counters[5] = 1536;
                                    if (dist <= 21 && (!facingLeft && posX - player.posX >= 0
                                            || facingLeft && posX - player.posX <= 0)) {
                                        setEffectPosition(32, posX, posY - 38);
                                        if (GameCanvas.isPressed(65568)) {
                                            setAction(0x11);
                                            player.setAction(276);
                                            updateBounds();
                                            player.updateBounds();
                                            resetCarry();
                                            velX = 0;
                                            velY = 0;
                                            player.facingLeft = player.posX - posX >= 0;
                                            releaseTarget();
                                            // Leaves the whole type switch, skipping the link
                                            // release, contact damage and flag code after the
                                            // inner switch. The bounds and facing steps at the end
                                            // of update still run.
                                            break dispatch;
                                        }
                                        break;
                                    }
                                    releaseTarget();
                                }
                                break;
                            }

                            default:
                                break;
                        }

                        if (moveTo(counters[3] << 8, counters[4] << 8,
                                counters[5] >> 1, counters[5], true, true)) {
                            // A stats[8] of -1 moves to state 12, keeping the slot until that wait
                            // ends; any other value frees the slot at once.
                            if (stats[8] != -1) {
                                setAction(5);
                                slotUsed[counters[2]] = 0;
                                holding = false;
                            } else {
                                setAction(12);
                            }
                            releaseTarget();
                            velX = 0;
                            velY = 0;
                        }

                        // A hitBox whose left and right edges are equal counts as empty and never
                        // touches the player.
                        boolean touched = hitBox[0] != hitBox[2] && intersects(player.bounds, hitBox);
                        boolean touching = touched;

                        // A player in state 60 striking from behind is not hurt. Instead counters[0]
                        // queues command 34, which is sent once below.
                        if (touched && player.state == 60 && isPlayerBehind()) {
                            counters[0] = 1;
                            touching = false;
                        }

                        // Contact hurts through command 4 except in player states 44, 126, 175 and
                        // 146.
                        if (touching && player.state != 44 && player.state != 126
                                && player.state != 175 && player.state != 146) {
                            player.applyCommand(4, 0, 0, this);
                        }

                        if (counters[0] == 1) {
                            GameCanvas.player.applyCommand(34, 0, 0, this);
                            counters[0] = 0;
                        }
                        break;
                    }

                    case 7:
                        if (onGround) {
                            alignCenterBottom(5);
                            slotUsed[counters[2]] = 0;
                            holding = false;
                            timer = 0;
                        }
                        break;

                    case 8:
                        if (player.state == 252 || player.state == 250) {
                            releaseTarget();
                            player.setAction(253);
                        }

                        velY = 2560;
                        velX = player.facingLeft ? -1280 : 1280;

                        if (onGround) {
                            GameCanvas.playSfx(59, 1, 3);
                            spawnChild(91, 13, 2, 201);
                            // The static active is added to the scene and then cleared.
                            GameCanvas.addActor(active);
                            active = null;
                            GameCanvas.removeActor(this);
                            slotUsed[counters[2]] = 0;
                            holding = false;
                        }
                        break;

                    case 9:
                        if (target2 != null && (player.state != 251 && player.state != 256)) {
                            if (canMoveTowardTarget(true, true)) {
                                velY = 0;
                                velX = 0;
                                setAction(13);
                            } else if (velX > 0) {
                                facingLeft = true;
                            } else if (velX < 0) {
                                facingLeft = false;
                            }

                            // While riding, children[0] is the player and input only sets the
                            // player's facing or action.
                            if (children[0] == player) {
                                setHitArea(0, 0, 68, 16);

                                if (GameCanvas.isPressed(4112)) {
                                    player.facingLeft = true;
                                } else if (GameCanvas.isPressed(8256)) {
                                    player.facingLeft = false;
                                } else if (GameCanvas.isPressed(65568)) {
                                    player.setAction(252);
                                }

                                if (touchesPlayer() && state == 9) {
                                    startSpecial2();
                                    setAction(10);
                                    GameCanvas.playSfx(-1, 1, 8);
                                }
                                break;
                            }

                            int dist = Math.abs(player.posX - posX);
                            // Boarding needs the player within 45 px horizontally, at most 75 px
                            // below, and in state 250 or 252.
                            if (dist <= 45 && player.posY - posY <= 75
                                    && (player.state == 250 || player.state == 252)) {
                                setEffectPosition(29, posX, posY - 38);
                                if (GameCanvas.isPressed(16388)) {
                                    player.setAction(256);
                                    children[0] = player;
                                    setHitArea(0, 0, 68, 16);
                                    releaseTarget();
                                    // A nonzero stats[9] also starts the level with that id.
                                    if (stats[9] != 0) {
                                        GameCanvas.startEvent(GameCanvas.findEvent(stats[9]));
                                    }
                                }
                            } else {
                                releaseTarget();
                            }
                            break;
                        }
                        // Reached when target2 is null or the player is in state 251 or 256. Like
                        // the labelled break above, it skips the link release and contact damage
                        // below.
                        break dispatch;

                    case 10:
                        // The player is carried with this actor's velocity each frame.
                        player.velX = velX;
                        player.velY = velY;
                        if (onGround) {
                            setAction(9);
                        }
                        break;

                    case 11:
                        // holding is static, so only one actor of this type pounces at a time. The
                        // others keep timer at 0 while one holds.
                        if (!holding) {
                            // Short-circuiting makes this stats[8] == -1 && timer++ <
                            // Settings.approachTime. timer only advances when stats[8] is -1, and
                            // any other stats[8] value goes straight to the pounce branch.
                            if (stats[8] == -1
                                    && (stats[8] != -1 || timer++ < Settings.approachTime)) {
                                int iKey = player.posX + Settings.slotOffsets[counters[2]];
                                int tKey = player.posY - 96;

                                if (posX - iKey > 0) {
                                    facingLeft = false;
                                } else if (posX - iKey < 0) {
                                    facingLeft = true;
                                }

                                moveTo(iKey << 8, tKey << 8, 1408, 2816, true, true);
                            } else {
                                // Pounce: aim 45 px above the player at speed 5888 and link the
                                // player to this actor.
                                counters[3] = player.posX;
                                counters[4] = player.posY - 45;
                                counters[5] = 5888;
                                setAction(6);
                                GameCanvas.playSfx(-1, 2, 8);
                                timer = 0;
                                facePlayer();
                                player.setLinked(this);
                                holding = true;
                            }
                        } else {
                            timer = 0;
                        }
                        break;

                    case 12:
                        resolveCollision(true, false);
                        // timer++ compares the old value. Starting from 0, the wait therefore
                        // lasts Settings.waitTime + 1 frames.
                        if (timer++ >= Settings.waitTime) {
                            setAction(5);
                            slotUsed[counters[2]] = 0;
                            timer = 0;
                            holding = false;
                        }
                        break;

                    case 13:
                        setEffectPosition(32, player.posX, player.posY + 21);
                        if (GameCanvas.isPressed(65568)) {
                            player.setAction(0xFC);
                        }
                        // From timer 0 this lasts Settings.holdTime + 1 frames.
                        if (timer++ >= Settings.holdTime) {
                            setAction(14);
                            player.setAction(0xFD);
                            timer = 0;
                        }
                        break;

                    case 14:
                        velY = -2048;
                        velX = facingLeft ? 1024 : -1024;
                        if (!isActivated()) {
                            GameCanvas.removeActor(this);
                        }
                        break;

                    case 15:
                        if (onGround) {
                            if (player.state == 252) {
                                setAction(13);
                            } else {
                                setAction(12);
                                timer = 0;
                            }
                        }
                        break;

                    case 16:
                        posX = player.posX;
                        posY = player.posY - 75;
                        setEffectPosition(29, posX, posY - 38);

                        if (isDoorTile(player.state)) {
                            releaseTarget();
                            setAction(9);
                            player.setAction(251);
                            children[0] = player;
                            resetCarry();
                        }
                        break;

                    case 17:
                        if (player.facingLeft) {
                            alignEntity(68, 72, player, this);
                        } else {
                            alignEntity(68, 66, player, this);
                        }

                        if (onGround) {
                            GameCanvas.playSfx(59, 1, 3);
                            GameCanvas.removeActor(this);
                            slotUsed[counters[2]] = 0;
                            holding = false;
                            onDespawn();
                        }
                        break;

                    default:
                        break;
                }

                // Whenever no actor holds, every actor of this type clears the player's link each
                // frame.
                if (!holding) {
                    player.setLinked((Actor) null);
                }

                // Contact damage is 450 in state 13, 300 in states 4, 5 and 12, and none
                // otherwise.
                if (state != 12 && state != 5 && state != 4) {
                    if (state == 13 && (touchesPlayer() || tryTouchHit())) {
                        hurtPlayer(450);
                    }
                } else if (touchesPlayer() || tryTouchHit()) {
                    hurtPlayer(300);
                }

                if (state > 2) {
                    flags |= 0x10;
                }
                break;
            }

            case 145:
                // pathFlag is static and is consumed by the first actor of this type with a
                // nonzero stats[7] that sees it.
                if (stats[7] != 0 && pathFlag) {
                    GameCanvas.startEvent(GameCanvas.findEvent(stats[7]), false, false);
                    pathFlag = false;
                }
                break;

            default:
                break;
        }

        if (dirty) updateBounds();

        // Bit 0 of flags mirrors facingLeft after every update, so a whole-value write to flags
        // elsewhere is corrected next frame.
        if (facingLeft) {
            flags |= 1;
            return;
        }
        flags &= ~1;
    }
}
