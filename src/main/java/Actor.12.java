import javax.microedition.lcdui.Graphics;

/**
 * Per-frame behaviour for one world object. The update methods switch on state, and bounds is read
 * as left, top, right, bottom (the centre is bounds[0] + (bounds[2] - bounds[0]) / 2).
 */
public final class Actor implements Settings, GlyphIndexTable {
    private int fixedX;
    private int fixedY;
    public int flags;
    public int state = -1;
    private int[] bounds;
    private int[] coordsBase;
    private int[] hitBox;
    private boolean onGround;
    public Sprite sprite;
    public Actor target;
    public Actor target2;
    public int velX;
    public int velY;
    public int accelY;
    public int posX;
    public int posY;
    public int depth;
    public short[] stats = null;
    private int[] counters = null;
    private long[] longData = null;
    public static int[][] sharedRows = new int[100][];
    private int frame;
    private static int aimTarget = -1;
    public boolean facingLeft;
    public int animKey;
    public int kind2;
    public int action;
    public boolean actionDone;
    private int originX;
    private int argument;
    private int mode2;
    public int spawnId;
    private int attackTimer;
    public int health2 = 100;
    public int maxHealth = 100;
    private Actor parent;
    public static Actor active;
    private static int[] stateCodes = {97, 98, 100, 100, 149, 151, 152, 265, 194, 195, 136, 65568, 65568, 65568, 16388, 65568,
            65568, 65568, 65568, 65568, 65568, 65568, 98, 100, 149, 265, 151, -1, -1, 195, 195, 136, 136};
    public static Graphics graphics;
    private static boolean paused;
    static boolean debugMode2;
    public static int cameraScale;
    public static int frameCount;
    private static int cameraY2;
    private static boolean crouchHeld;
    private static boolean platformMoving;
    private static boolean isLocked;
    private static boolean dangling;
    private static boolean soundOn;
    private static boolean attacked;
    private static boolean attackQueued;
    private static int targetX;
    private static int targetY;
    private static int targetHealth;
    public static int activeIndex;
    public static boolean hideTitle;
    private static boolean debugMode;
    private static boolean cameraLocked;
    private static int[][] animTable;
    public static short[][] spriteFrames;
    public static int levelIndexA;
    public static int levelIndexB;
    public static int cameraX2;
    private int spawnTimer = 0;
    private static int lastSpawnUid;
    private int charge = 0;
    private int[] childIds = new int[4];
    private Actor[] childRefs = new Actor[4];
    private int chainLength = 0;
    private int[] chainIndices = new int[4];
    private int phase = -1;
    private int swingStep = -1;
    private int linkedFrame = -1;
    private int dragOffset = -1;
    private int stepSize = 1;
    private int stepCount = 0;
    private boolean canMove = true;
    private boolean canJump = true;
    private boolean canFire = false;
    private int lifeCount = 5;
    private boolean invisible = false;
    public static byte[] rawData;
    private static int byteIndex;
    public int actionTimer2 = 10;
    private static Actor chainLeader;
    private static int[] targetTypes;
    private static Actor arrowLeft;
    private static int[] secondaryTypes;

    /**
     * Trigger handling by state. other is the player when spawnId is -1, otherwise the actor
     * found by that id.
     */
    private void applyInteraction () {
        final Actor other = spawnId == -1 ? GameCanvas.player : GameCanvas.findActorById(spawnId);
        switch (state) {
            case 28:
                // States 55 and 62 are what this case sets, so excluding 55, 62-66, 104 and 105
                // keeps a player already in a launch from being launched again on every
                // overlapping frame.
                if (!GameCanvas.player.cacheHint () && intersects (GameCanvas.player.bounds, bounds) && GameCanvas.player.state != 55 && GameCanvas.player.state != 62
                        && GameCanvas.player.state != 63 && GameCanvas.player.state != 64 && GameCanvas.player.state != 65 && GameCanvas.player.state != 66 && GameCanvas.player.state != 105 && GameCanvas.player.state != 104) {
                    attackQueued = false;
                    if (target2 == null && spawnId != -1) {
                        target2 = GameCanvas.findActorById(spawnId);
                    }
                    GameCanvas.player.posX = posX;
                    GameCanvas.player.posY = posY;
                    if (target2 != null) {
                        // Both health2 and maxHealth take the target's health2, so the player
                        // starts the launch at full for that value.
                        GameCanvas.player.health2 = GameCanvas.player.maxHealth = target2.health2;
                        GameCanvas.player.accelY = 0;
                        GameCanvas.player.posX = target2.posX;
                        GameCanvas.player.posY = target2.posY + 2;
                        GameCanvas.player.facingLeft = !target2.facingLeft;
                    }
                    if (target2.originX == 0) {
                        clearMotion ();
                        // The player is thrown against the target's facing: facing right gives
                        // -0x700, facing left gives 0x700.
                        GameCanvas.player.velX = !target2.facingLeft ? -0x700 : 0x700;
                        GameCanvas.player.velY = 0x3A2;
                        GameCanvas.playSfx (24, 1, 13);
                        GameCanvas.player.setAction (55);
                    } else {
                        GameCanvas.player.velX = !target2.facingLeft ? -0x600 : 0x600;
                        GameCanvas.player.velY = 0x31D;
                        GameCanvas.player.setAction (62);
                        byteIndex = 0;
                        if (GameCanvas.player.target == null) {
                            // An attachment is created only when none exists. It is then placed 60
                            // above the player and 22 ahead in the facing direction, the same
                            // offset updateAttachment uses for states 55 and 62-66.
                            GameCanvas.player.spawnAttachedEffect (7, 4, 39, 0x12E);
                        }
                        GameCanvas.player.target.posY = GameCanvas.player.posY - 60;
                        GameCanvas.player.target.posX = GameCanvas.player.posX + (GameCanvas.player.facingLeft ? -22 : 22);
                        GameCanvas.player.target.facingLeft = false;
                    }
                }
                break;

            case 34:
                if (intersects (bounds, other.bounds)) {
                    // Direction passed to the panel is 5 for a non-player actor and -1 for the
                    // player.
                    final int dir = (other != GameCanvas.player) ? 5 : -1;
                    // The panel opens while overlapping when attackTimer is 0 or the panel is
                    // ready, and closes on any frame without overlap.
                    if (attackTimer == 0 || GameCanvas.textPanelReady) {
                        GameCanvas.openTextPanel (argument, GameCanvas.probabilityScale[GameCanvas.currentMode], dir);
                    }
                } else {
                    GameCanvas.closeTextPanel ();
                }
                break;

            case 30:
                if (intersects (GameCanvas.player.bounds, bounds)) {
                    // Outside the launch states, a carried attachment is dropped unless the player
                    // is in state 117.
                    if (GameCanvas.player.state != 55 && GameCanvas.player.state != 62 && GameCanvas.player.state != 63 && GameCanvas.player.state != 64 && GameCanvas.player.state != 65 && GameCanvas.player.state != 66) {
                        if (GameCanvas.player.target != null && GameCanvas.player.state != 117) {
                            GameCanvas.player.releaseTarget();
                        }
                    } else {
                        // Only one kind 7, state 29 attachment is kept, and it sits straight above
                        // the player with no facing offset.
                        if (!attackQueued && (GameCanvas.player.target == null || GameCanvas.player.target.kind2 != 7 || GameCanvas.player.target.state != 29)) {
                            GameCanvas.player.spawnAttachedEffect(7, 4, 29, 0x12E);
                        }
                        if (GameCanvas.player.target != null) {
                            GameCanvas.player.target.posY = GameCanvas.player.posY - 60;
                            GameCanvas.player.target.posX = GameCanvas.player.posX;
                            GameCanvas.player.target.facingLeft = false;
                        }
                        if (GameCanvas.player.target != null && attackQueued) {
                            GameCanvas.player.releaseTarget();
                        }
                        // targetX and targetY fall back to 0 without a target, while targetHealth
                        // keeps its previous value.
                        if (target2 == null && spawnId != -1) {
                            target2 = GameCanvas.findActorById(spawnId);
                        }
                        isLocked = true;
                        if (target2 == null) {
                            targetX = 0;
                            targetY = 0;
                        } else {
                            targetX = target2.posX;
                            targetY = target2.posY;
                            targetHealth = target2.health2;
                        }
                    }
                }
                break;

            case 35: {
                int typeIdx;
                // Each entry in targetTypes is filled only once, from the first actor of that
                // type. That template is then removed from the world and only its stats copy
                // remains.
                if (spriteFrames == null) spriteFrames = new short[targetTypes.length][];
                for (int i = 0; i < targetTypes.length; i++) {
                    if (spriteFrames[i] == null) {
                        final Actor template = GameCanvas.findActorByType(targetTypes[i]);
                        if (template != null) {
                            spriteFrames[i] = new short[template.stats.length];
                            System.arraycopy(template.stats, 0, spriteFrames[i], 0, spriteFrames[i].length);
                            GameCanvas.removeActor(template);
                        }
                    }
                }
                // typeIdx falls back to 0 when the current row's type is not in targetTypes.
                typeIdx = 0;
                for (int i = 0; i < targetTypes.length; i++) {
                    if (animTable[levelIndexA][0] == targetTypes[i]) {
                        typeIdx = i;
                        break;
                    }
                }
                int count2 = 0;
                for (int i = 0; i < GameCanvas.actorCount; i++)
                    if (GameCanvas.actors[i] != null && GameCanvas.actors[i].kind2 == targetTypes[typeIdx]) count2++;
                // A row of animTable holds type, advance threshold, spawn delay and two values
                // copied into stats[19] and stats[20]. Once GameCanvas.stats[0] has grown by the
                // threshold since the last advance, the next row starts. After the last row it
                // wraps to 0 and sets game state 15.
                if (GameCanvas.stats[0] - cameraX2 >= animTable[levelIndexA][1]) {
                    levelIndexA++;
                    levelIndexB = 0;
                    cameraX2 = GameCanvas.stats[0];
                    if (levelIndexA >= animTable.length) { levelIndexA = 0; GameCanvas.setState(15); }
                }
                // With fewer than two of this type alive, the timer runs. On expiry levelIndexB
                // becomes the live count, so only the missing ones spawn. For example, a count of
                // 1 allows one spawn before levelIndexB reaches 2.
                if (count2 < 2) {
                    spawnTimer++;
                    if (spawnTimer > animTable[levelIndexA][2]) { spawnTimer = 0; levelIndexB = count2; }
                }
                // lastSpawnUid is static, so the same spawner never spawns twice in a row. Another
                // spawner, or a spawn reset, must come between.
                if (levelIndexB < 2 && lastSpawnUid != animKey) {
                    int tIdx = 0;
                    for (int i = 0; i < targetTypes.length; i++) {
                        if (animTable[levelIndexA][0] == targetTypes[i]) { tIdx = i; break; }
                    }
                    if (spriteFrames[tIdx] != null) {
                        final int type = animTable[levelIndexA][0];
                        final short[] template = spriteFrames[tIdx];
                        final int spriteIndex = GlyphIndexTable.lookupTable[animTable[levelIndexA][0]];
                        // Index 5 of the copied stats is used as the spawned actor's starting
                        // action.
                        final short startAction = spriteFrames[tIdx][5];
                        active = new Actor( template.length, template);
                        active.animKey = -1;
                        active.actionTimer2 = 0;
                        active.kind2 = type;
                        active.sprite = GameCanvas.getSprite(spriteIndex);
                        active.setAction(startAction);
                        active.action = 100;
                        active.posX = posX;
                        active.posY = posY;
                        active.depth = depth + 1;
                        active.facingLeft = facingLeft;
                        active.updateBounds();
                        active.flags = 16;
                        active.stats[19] = (short)animTable[levelIndexA][3];
                        active.stats[20] = (short)animTable[levelIndexA][4];
                        active.activate();
                        GameCanvas.addActor(active);
                        levelIndexB++;
                        // The static field only holds the new actor while it is being set up.
                        active = null;
                        lastSpawnUid = animKey;
                    }
                }
                break;
            }

            case 12:
                // One-shot trigger. The shake's second argument is true when attackTimer is 0,
                // sound plays only for a nonzero argument, and the actor removes itself on first
                // contact.
                if (intersects (bounds, other.bounds)) {
                    if (attackTimer == 0) {
                        GameCanvas.setShake (argument, true);
                        if (argument != 0) {
                            GameCanvas.playSfx (-1, 1, 13);
                        }
                    } else {
                        GameCanvas.setShake (argument, false);
                        if (argument != 0) {
                            GameCanvas.playSfx (-1, 1, 13);
                        }
                    }
                    GameCanvas.removeActor (this);
                }
                break;

            case 25:
                break;

            case 31:
                break;

            case 32:
                break;

            case 33:
                // mode2 0 = only actors that can be interrupted, mode2 1 = any actor
                if (intersects (bounds, other.bounds)
                        && (mode2 == 0 && other.canInterrupt ()
                            || mode2 == 1)) {
                    other.setAction (293);
                    // A downward speed already above 0x100 is kept. Anything lower is replaced
                    // with 0x700.
                    if (other.velY > 0x100) { } else other.velY = 0x700;
                }
                break;

            case 36:
                if (intersects (other.bounds, bounds)) {
                    // State 19 is entered only when loadMenu succeeds, but the counters are copied
                    // and the actor is removed either way.
                    if (!GameCanvas.loadMenu (1, GameCanvas.probabilityScale[GameCanvas.currentMode], stats[19], stats[20])) { } else
                    GameCanvas.setState (19);
                    GameCanvas.counters[0] = stats[21];
                    GameCanvas.counters[1] = stats[22];
                    flags |= 0x20;
                    GameCanvas.removeActor (this);
                }
                break;
        }
    }

    /**
     * Wandering behaviour for states 0 and 1.
     */
    private void updateWander () {
        switch (state) {
            case 0:
                if (!paused) {
                    checkSides (false, false, true, true);
                    // Collision is resolved only when this is not the chain leader and the player
                    // is not riding it.
                    if (chainLeader != this && GameCanvas.player.parent != this) {
                        resolveCollision (false, true);
                        break;
                    }
                }
                break;
            case 1:
                // The player's vertical centre is compared with this actor's bounds[3] before a
                // block push is tried.
                if ((GameCanvas.player.bounds[1] + GameCanvas.player.bounds[3]) / 2 > bounds[3]) {
                    tryBlockPush ();
                }
                checkSides (!paused, false, false, false);
                break;
        }
    }

    /**
     * Moving platform. Flag 0x10 is set and 0x20 cleared on every frame.
     */
    private void updateMovement () {
        Actor player;
        flags &= ~0x20;
        flags |= 0x10;
        if (target2 == null && stats[7] != 0) {
            target2 = GameCanvas.findActorById (stats[7]);
            // Snapping to the target's height must also resync the fixed-point copies, which carry
            // 8 fraction bits. For example, posX 10 gives fixedX 2560.
            if (stats[8] != 0) {
                posY = target2.posY;
                fixedX = posX << 8;
                fixedY = posY << 8;
            }
        }
        if (GameCanvas.isEventRunning() && GameCanvas.hideButtons) {
            velY = 0;
            velX = 0;
        } else {
            // A rider is kept inside the platform edges while it moves. With bounds[0] = 100 and a
            // player 20 wide, an overhanging player is set to posX 110.
            if ((player = GameCanvas.player).parent == this && (velX != 0 || velY != 0 || platformMoving)) {
                if (player.bounds[0] < bounds[0]) { player.posX = bounds[0] + (player.bounds[2] - player.bounds[0] >> 1); }
                if (player.bounds[2] > bounds[2]) { player.posX = bounds[2] - (player.bounds[2] - player.bounds[0] >> 1); }
            }
            if (target2 != null) {
                canMove (true, true, false);
            } else {
                velY = 0;
                velX = 0;
            }
            if (actionTimer2 <= 2 && player.state != 186) {
                if (!GameCanvas.isEventRunning() || charge != 1) {
                    updateBounds ();
                    if (state != 0) {
                        // Animation 1 is used while moving and 0 while still. Only states 0 and 1
                        // are switched.
                        if (state == 1) { setAction (velY != 0 || velX != 0 ? 1 : 0); }
                    } else {
                        setAction (velY != 0 || velX != 0 ? 1 : 0);
                    }
                    if (player.state != 177) {
                        // Tiles are 18 units wide. The third argument tests whether the tile below
                        // the bottom edge at column posX / 18 is 12 or higher.
                        checkSides (true, true, GameCanvas.getTile(posX / 18, bounds[3] / 18 + 1) >= 12, true);
                    }
                }
            }
        }
    }

    /**
     * Places up to four child actors on a circle around this actor and swings them. Angles live in
     * chainIndices, with 0x10E as the rest position and 0x168 as a full turn.
     */
    private void updateChildren () {
        Actor child;

        flags |= 0x10;
        final int centerX = bounds[0] + (bounds[2] - bounds[0]) / 2;
        final int centerY = bounds[1] + (bounds[3] - bounds[1]) / 2;
        chainLength = stats[12];
        phase = stats[7];
        updateBounds ();
        if (swingStep == -1) {
            if (stats[14] != 0) { canJump = false; }
            swingStep = stats[14];
        }
        if (phase == 1) {
            int centerX2 = bounds[0] + (bounds[2] - bounds[0]) / 2;
            int centerY2 = bounds[1] + (bounds[3] - bounds[1]) / 2;
            if (childRefs[0] == null) { childRefs[0] = GameCanvas.findActorById (childIds[0]); }
            final Actor child0 = childRefs[0];
            if (childIds[2] != -1
                    && childIds[1] == -1
                    && chainIndices[0] == 0
                    && child0.posX - centerX2 != 0) {
                chainIndices[0] = -GameCanvas.angleOf (child0.posY - centerY2, child0.posX - centerX2);
            }
            invisible = false;
            // Leaving the window of linkedFrame either side of 0x10E reverses the swing and
            // restarts its build-up.
            if ((Math.abs (chainIndices[0]) < 0x10E - linkedFrame
                    || Math.abs (chainIndices[0]) > 0x10E + linkedFrame)) {
                canMove = !canMove;
                stepCount = 0;
                swingStep = 0;
                invisible = true;
            }
            if (!canJump) {
                if (!canMove) { stepCount++; } else stepCount--;
                // The swing grows by stepSize each frame and is capped at lifeCount. For example,
                // stepSize 1 and stepCount 7 with lifeCount 5 give 5.
                swingStep = stepSize * stepCount;
                if (Math.abs (swingStep) >= lifeCount) {
                    swingStep = swingStep > 0 ? lifeCount : -lifeCount;
                }
                // Within half a swing step of rest, the direction follows the sign of swingStep.
                if (Math.abs (chainIndices[0]) > 0x10E - Math.abs (swingStep) / 2
                        && Math.abs (chainIndices[0]) < 0x10E + Math.abs (swingStep) / 2) {
                    if (swingStep < 0) {
                        canMove = false;
                    } else {
                        canMove = true;
                    }
                }
                // The angle is clamped back to the window edge before the step is added.
                if (Math.abs (chainIndices[0]) < 0x10E - linkedFrame) {
                    chainIndices[0] = -0x10E + linkedFrame;
                } else if (Math.abs (chainIndices[0]) > 0x10E + linkedFrame) {
                    chainIndices[0] = -0x10E - linkedFrame;
                }
                chainIndices[0] += swingStep;
            }
        }
        for (int i = 0; i < 4; i++) {
            int rot;
            if (childRefs[i] == null) { childRefs[i] = GameCanvas.findActorById (childIds[i]); }
            if ((child = childRefs[i]) != null) {
                if (child.kind2 == 0x2F) {
                    if (Math.abs (chainIndices[i]) >= 0x168) { chainIndices[i] = 0; }
                    if (phase == 1) {
                        // When this child's first link touches the first link of the neighbour in
                        // the swing direction (childRefs[2] going negative, childRefs[1] going
                        // positive), the motion is handed over. The neighbour continues with the
                        // same speed and this one returns to rest.
                        if (swingStep < 0
                                && childRefs[2] != null
                                && childRefs[2].childRefs[0] != null
                                && intersects (childRefs[2].childRefs[0].bounds, childRefs[0].bounds)) {
                            childRefs[2].chainIndices[0] = chainIndices[0] - swingStep;
                            childRefs[2].swingStep = swingStep;
                            childRefs[2].canMove = canMove;
                            childRefs[2].stepCount = stepCount - 1;
                            childRefs[2].canJump = false;
                            childRefs[2].canFire = true;
                            canMove = !canMove;
                            canFire = false;
                            swingStep = 0;
                            canJump = true;
                        } else if (swingStep > 0
                                && childRefs[1] != null
                                && childRefs[1].childRefs[0] != null
                                && intersects (childRefs[1].childRefs[0].bounds, childRefs[0].bounds)) {
                            childRefs[1].chainIndices[0] = chainIndices[0] - swingStep;
                            childRefs[1].swingStep = swingStep;
                            childRefs[1].canJump = false;
                            childRefs[1].canMove = canMove;
                            childRefs[1].stepCount = stepCount + 1;
                            childRefs[1].canFire = true;
                            canJump = true;
                            canMove = !canMove;
                            canFire = false;
                            swingStep = 0;
                        }
                    }
                    // An idle chain hangs at -0x10E. Phase 0 just keeps adding the swing.
                    if (canJump && !canFire) {
                        chainIndices[i] = -0x10E;
                    } else if (phase == 0) {
                        chainIndices[i] += swingStep;
                    }
                    // place the child on a circle of radius chainLength around the centre
                    child.posX = centerX + (chainLength * GameCanvas.sine(GameCanvas.fixedMultiply(chainIndices[i], GameCanvas.angleStep)) >> 8);
                    // Using angle90 minus the angle gives the cosine component for y.
                    child.posY = centerY + (chainLength * GameCanvas.sine(GameCanvas.angle90 - GameCanvas.fixedMultiply(chainIndices[i], GameCanvas.angleStep)) >> 8);
                    if (!GameCanvas.isEventRunning()
                            && GameCanvas.player.state != 50) {
                        if (GameCanvas.player.parent == null
                                && intersects (GameCanvas.player.bounds, child.bounds)) {
                            cameraY2 = GameCanvas.player.posY;
                            dragOffset = GameCanvas.player.posX - child.posX;
                            child.refreshBounds ();
                        }
                        if (GameCanvas.player.parent != null
                                && GameCanvas.player.parent.animKey == childIds[i]
                                && !debugMode2Check(GameCanvas.player.state)) {
                            final Actor player = GameCanvas.player;
                            final int oldWidth = player.bounds[2] - player.bounds[0];
                            expandClip (-1, -1, -1, child.posY);
                            GameCanvas.player.parent.updateBounds ();
                            if (isWaterTile(GameCanvas.player.state)) {
                                if (GameCanvas.player.velX == 0) {
                                    // The offset is clamped to half the link's width so the player
                                    // stays on the link.
                                    if (Math.abs (dragOffset) >= (child.bounds[2] - child.bounds[0]) / 2) {
                                        dragOffset = dragOffset > 0 ? (child.bounds[2] - child.bounds[0]) / 2 : -(child.bounds[2] - child.bounds[0]) / 2;
                                    }
                                    if (state == 6) {
                                        if (player.bounds[0] > child.bounds[0]) {
                                            player.actionDone = true;
                                            player.facingLeft = false;
                                            GameCanvas.player.posX -= 5;
                                        }
                                    } else {
                                        GameCanvas.player.posX = child.posX + dragOffset;
                                    }
                                } else {
                                    dragOffset = GameCanvas.player.posX - child.posX;
                                    GameCanvas.player.posX = child.posX + dragOffset;
                                }
                            } else {
                                dragOffset = GameCanvas.player.posX - child.posX;
                                rot = dragOffset;
                                if (Math.abs (dragOffset) >= (child.bounds[2] - child.bounds[0]) / 2 && GameCanvas.player.state != 13) {
                                    // Outside state 13, an offset past half the width is pulled
                                    // back in by the player's own width.
                                    dragOffset = dragOffset > 0 ? (child.bounds[2] - child.bounds[0]) / 2 - oldWidth : -(child.bounds[2] - child.bounds[0]) / 2 + oldWidth;
                                }
                                GameCanvas.player.posX = child.posX + dragOffset;
                                if (!GameCanvas.player.onGround && GameCanvas.player.state != 13) {
                                    if (rot < 0) {
                                        child.alignToPlayer (0, 0, 18, 16);
                                    } else {
                                        child.alignToPlayer (0, 0, 24, 16);
                                    }
                                }
                            }
                            // The rider stands on the top edge of the actor it is parented to.
                            GameCanvas.player.posY = GameCanvas.player.parent.bounds[1];
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows the target, or the player when there is none. Once engaged it is removed after
     * contact ends, unless mode2 is 1 or 2.
     */
    private void updateAttachment () {
        final int[] area;

        // Nothing happens on a frame where updateBounds returns null.
        if ((area = updateBounds ()) == null) { return; }
        if (target2 == null && spawnId != -1) {
            target2 = GameCanvas.findActorById (spawnId);
        }
        // A target of kind 0x85 disables following entirely.
        if (target2 != null && target2.kind2 == 0x85) { } else {
            Actor ref = GameCanvas.player;
            if (target2 != null) { ref = target2; }
            if (intersects (ref.bounds, area)) {
                if (target2 != null) {
                    posX = target2.posX;
                    posY = target2.posY - 60;
                    if (target2 == GameCanvas.player && (GameCanvas.player.state == 55 || GameCanvas.player.state == 62 || GameCanvas.player.state == 63 || GameCanvas.player.state == 64 || GameCanvas.player.state == 65 || GameCanvas.player.state == 66)) {
                        // In states 55 and 62-66 the attachment is held 22 ahead of the player,
                        // matching the offset used when launching.
                        posX += GameCanvas.player.facingLeft ? -22 : 22;
                    }
                    if (target2.target != null) {
                        target2.releaseTarget ();
                    }
                }
                // argument 1 marks that contact has happened. Removal on separation depends on it.
                argument = 1;
                flags &= ~0x80;
                if (mode2 == 1) {
                    bounds[0] = area[0];
                    bounds[1] = area[1];
                    bounds[2] = area[2];
                    bounds[3] = area[3];
                }
            }
            if (argument == 1 && !intersects (ref.bounds, area) && mode2 != 2 && mode2 != 1) {
                setLinked (null);
                GameCanvas.removeActor (this);
            }
        }
    }

    /**
     * Save trigger. In level type 2 it fires when this actor is not deeper than the player,
     * otherwise on overlap.
     */
    private void saveState () {
        if (GameCanvas.levelTypes[GameCanvas.currentMode] == 2) {
            if (depth > GameCanvas.player.depth) { return; }
        } else if (!intersects (bounds, GameCanvas.player.bounds)) { return; }
        // rawData layout: uid, x, y, depth, stats[7], facing, then three GameCanvas.stats values
        // as shorts. The third is divided by 1000. Two direction bytes follow at 18 and 19.
        GameCanvas.writeShort (rawData, 0, (short) animKey);
        GameCanvas.writeShort (rawData, 2, (short) posX);
        GameCanvas.writeShort (rawData, 4, (short) posY);
        GameCanvas.writeShort (rawData, 6, (short) depth);
        GameCanvas.writeShort (rawData, 8, stats[7]);
        GameCanvas.writeShort (rawData, 10, (short) (GameCanvas.player.facingLeft ? 1 : 0));
        GameCanvas.writeShort (rawData, 12, (short) GameCanvas.stats[0]);
        GameCanvas.writeShort (rawData, 14, (short) GameCanvas.stats[3]);
        GameCanvas.writeShort (rawData, 16, (short) (GameCanvas.stats[2] / 1000));
        GameCanvas.writeByte (rawData, 18, (byte) GameCanvas.playerDirX);
        GameCanvas.writeByte (rawData, 19, (byte) GameCanvas.playerDirY);
        GameCanvas.writeInt (rawData, 21, (int) (short) (GameCanvas.paused ? 1 : 0));
        GameCanvas.writeShort (rawData, 23, (short) cameraScale);
        GameCanvas.writeShort (rawData, 25, (short) frameCount);
        // Removed before the scan below so this actor is not saved with the others.
        GameCanvas.removeActor (this);
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            // Actors with groundState -98 are skipped.
            if (GameCanvas.actors[i] != null && GameCanvas.actors[i].groundState != -98) {
                GameCanvas.saveActor (GameCanvas.actors[i], GameCanvas.actors[i].groundState);
            }
        }
        for (int i = 0; i < GameCanvas.actorCapacity; i++) {
            if (GameCanvas.packedData[i] == -99) {
                // actorBuffer uses 16 entries per actor. Slot i starts at i << 4, for example 48
                // for slot 3.
                GameCanvas.actorBuffer[i << 4] = -99;
            }
        }
    }
}
