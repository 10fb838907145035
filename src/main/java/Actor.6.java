public final class Actor
implements Settings, GlyphIndexTable
{
    private int fixedX;
    private int fixedY;
    public int flags;
    public int state = -1;
    public int frame;
    private int[] bounds;
    private int[] hitBox;
    private boolean dirty;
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
    private int[] counters = null;
    private long[] longData = null;
    public static int[][] pathCache = new int[100][];
    static long lastFrameTime = -1;
    public boolean facingLeft;
    public int animKey;
    public int kind2;
    public int action;
    public int health;
    private int cooldown3;
    private int timer;
    private Actor parent;
    private static Actor sharedActor;
    public static Actor active;
    private boolean dead;
    private static int bonusCount;
    private static boolean paused;
    private static int[] tempValues;
    static boolean sceneActive;
    private static int cooldown2;
    public static boolean debugMode3;
    private static boolean eventLatch;
    private static boolean scriptLatch;
    private static boolean cutsceneLatch;
    private static boolean triggerLatch;
    private static boolean spawnLatch;
    public static boolean specialMode;
    public static int tickCount;
    public static int frameSkip;
    public static boolean bonusMode;
    public static int[][] animTable;
    public static byte[] frameData;
    public int actionTimer2 = 10;
    public int state2 = 0;
    private static Actor focusActor;
    public static int activeCount;
    private static int[] spawnSlots;
    private static Actor arrowRight;
    private static Actor arrowLeft;
    private static int[] offsets;
    public static Actor leaderActor;

    public final void applyCommand(int n, int n2, final int n3, final Actor actor) {
        // Command 4 is redirected to command 18 with horizontal speed zeroed when isWalkableTile
        // accepts the player's state.
        if (n == 4 && isWalkableTile(GameCanvas.player.state)) {
            n = 18;
            velX = 0;
        }
        switch (n) {
            case 53: {
                GameCanvas.debugMode2 = true;
                setCameraLock(false, true);
                // Script coordinates come in 24-unit steps and are scaled to 18-pixel tiles, so 48
                // becomes 36.
                GameCanvas.scrollBottom = n2 * 18 / 24;
                GameCanvas.scrollTop = n3 * 18 / 24 - Settings.cameraOffsetY;
                break;
            }
            case 57: {
                // Zero or negative durations default to 10. frameSkip covers the shake plus the
                // extra wait, so n2 0 and n3 5 give a shake of 10 and frameSkip 15.
                final int n5 = (n2 > 0) ? n2 : 10;
                GameCanvas.startShake(n5, 0, 0);
                frameSkip = n5 + ((n3 > 0) ? n3 : 10);
                break;
            }
            case 58: {
                GameCanvas.stopShake();
                break;
            }
            case 56: {
                for (int i = 0; i < GameCanvas.actorCount; ++i) {
                    final Actor actor2;
                    if ((actor2 = GameCanvas.actors[i]) != null && actor2.kind2 == 98 && actor2.state == 11 && actor2.posY >= n2 * 18 / 24 && actor2.posY <= n3 * 18 / 24) {
                        // Clears bit 0x20 and sets 0x10 on matching actors inside the vertical
                        // band, and records when that happened.
                        actor2.flags &= 0xFFFFFFDF;
                        actor2.flags |= 0x10;
                        actor2.timer = GameCanvas.animFrame;
                    }
                }
                break;
            }
            case 64: {
                final int n4 = (n2 > 0) ? n2 : 10;
                GameCanvas.startShake(n4, 0, 16777215);
                frameSkip = n4 + ((n3 > 0) ? n3 : 10);
            }
            case 67: {
                spawnSprites();
                break;
            }
            case 68: {
                final Actor actor3;
                if ((actor3 = GameCanvas.findActorById(n2)) != null && actor3.kind2 == 148) {
                    actor3.counters[0] = n3;
                }
                break;
            }
            case 54: {
                // Scales to tile pixels and converts to 8.8 fixed point, so 64 becomes 36 and then
                // 9216.
                this.velX = n2 * 18 / 32 << 8;
                this.velY = n3 * 18 / 32 << 8;
                break;
            }
            case 4: {
                if (GameCanvas.player.isIdle()) {
                    return;
                }
                Actor obj;
                int dmg;
                // Damage per source kind: 85 deals 2, 86 deals 1, 112 deals n2, 131 and 134 deal
                // 10, and any other kind deals n2, or 4 when n2 is 0.
                if (actor.kind2 == 85) {
                    obj = this;
                    dmg = 2;
                }
                else if (actor.kind2 == 86) {
                    obj = this;
                    dmg = 1;
                }
                else if (actor.kind2 == 112) {
                    obj = this;
                    dmg = n2;
                }
                else if (actor.kind2 == 131) {
                    obj = this;
                    dmg = 10;
                }
                else if (actor.kind2 == 134) {
                    obj = this;
                    dmg = 10;
                }
                else {
                    obj = this;
                    dmg = (n2 == 0 ? 4 : n2);
                }
                obj.takeDamage(dmg);
                if (this.health <= 0) {
                    if (actor.kind2 == 112) {
                        alignCenterBottom(186);
                        break;
                    }
                    handleDeath();
                    break;
                }
                else {
                    GameCanvas.playSfx(22, 1, 4);
                    // States 44, 45 and 46 are hit reactions and are not restarted.
                    if (this.state == 44 || this.state == 46 || this.state == 45) {
                        // already reacting to a hit
                    }
                    else if (this.state == 12 || this.state == 13) {
                        setAction(45);
                        // A cooldown2 of 1 or 2 replaces the chosen hit reaction with a fixed one.
                        if (cooldown2 == 1) {
                          setAction(126);
                        }
                        if (cooldown2 == 2) {
                          setAction(175);
                        }
                    }
                    else if (this.state == 235) {
                        setAction(263);
                        if (cooldown2 == 1) {
                          setAction(126);
                        }
                        if (cooldown2 == 2) {
                          setAction(175);
                        }
                    }
                    else {
                        setAction(44);
                        if (cooldown2 == 1) {
                          setAction(126);
                        }
                        if (cooldown2 == 2) {
                          setAction(175);
                        }
                    }
                    checkLanding();
                }
                break;
            }
            case 34: {
                GameCanvas.playSfx(25, 1, 4);
                switch (this.state) {
                    default: {
                        this.accelY = 0;
                        this.velY = 0;
                        this.velX = 0;
                        this.setAction(146);
                        break;
                    }
                    case 136:
                    case 194:
                    case 195:
                    case 265: {
                        this.setAction(196);
                        break;
                    }
                }
                break;
            }
            case 18: {
                this.setAction(23);
                if (actor.kind2 == 112) {
                    takeDamage(n2);
                }
                else {
                    takeDamage(5);
                }
                if (!handleDeath()) {
                    GameCanvas.playSfx(22, 1, 4);
                    checkLanding();
                }
                break;
            }
            case 21: {
                GameCanvas.setShake(10, false);
                takeDamage(n2);
                if (!handleDeath()) {
                    GameCanvas.playSfx(22, 1, 4);
                    checkLanding();
                    break;
                }
                break;
            }
            case 51: {
                GameCanvas.removeActor(this);
                break;
            }
            case 42: {
                this.target = null;
                takeDamage(n2);
                if (!handleDeath()) {
                    GameCanvas.playSfx(22, 1, 4);
                    checkLanding();
                    break;
                }
                break;
            }
            case 37: {
                this.posX = n2;
                this.posY = n3;
                break;
            }
            case 44: {
                // In level type 2 the hit is ignored while the player is in state 186 or 209, or
                // while cooldown3 is still running.
                if (GameCanvas.levelTypes[GameCanvas.currentMode] == 2) {
                    if (GameCanvas.player.state == 186 || GameCanvas.player.state == 209) {
                        return;
                    }
                    if (GameCanvas.player.cooldown3 > 0) {
                        return;
                    }
                    setAction(209);
                }
                this.takeDamage(10);
                if (this.handleDeath()) {
                    GameCanvas.playSfx(23, 1, 2);
                    break;
                }
                GameCanvas.playSfx(22, 1, 4);
                break;
            }
            case 47: {
                GameCanvas.removeActor(this);
                // Drops the static arrow references so they never point at a removed actor.
                if (Actor.arrowRight == this) {
                    Actor.arrowRight = null;
                }
                if (Actor.arrowLeft == this) {
                    Actor.arrowLeft = null;
                }
                break;
            }
            case 60: {
                GameCanvas.fastForward = false;
                break;
            }
            case 59: {
                GameCanvas.fastForward = true;
                // A bonus timer is taken from n2 only when n2 is above 1. Otherwise it is 4.
                if (n2 > 1) {
                    GameCanvas.bonusTimer = n2;
                    break;
                }
                GameCanvas.bonusTimer = 4;
                break;
            }
      
            case 63: {
                setCameraLock(n2 != 0, n2 != 0);
                break;
            }
            case 45: {
                this.startQte(1, actor);
                break;
            }
            case 46: {
                // This command only acts once stats[5] reaches 31.
                if (GameCanvas.stats[5] >= 31) {
                    this.setAction(132);
                    debugMode3 = true;
                    GameCanvas.stopMusic();
                    GameCanvas.playTrack(17, 1);
                    GameCanvas.playSfx(26, 1, 4);
                    break;
                }
                break;
            }
            case 48: {
                takeDamage2(50);
                break;
            }
            case 49: {
                bonusCount = Settings.bonusLimit;
                paused = true;
                break;
            }
            case 50: {
                paused = false;
                break;
            }
            case 52: {
                if (GameCanvas.mode == 2) {
                    GameCanvas.setState(15);
                    break;
                }
                GameCanvas.setState(12);
                break;
            }
            case 55: {
                GameCanvas.gameOverPending = true;
                break;
            }
        }
        // Bounds are rebuilt once after any command that left the actor dirty.
        if (this.dirty) {
            this.updateBounds();
        }
    }

    private void spawnAttachedEffect(final int ignoredX, final int ignoredY, final int newState, final int ignoredFlag) {
        if (this.target != null) {
            this.target = null;
        }
        spawnChild(7, 4, newState, 302);
        // Takes ownership of the new child and clears active so the static does not keep it
        // alive. The first, second and fourth parameters are unused.
        this.target = active;
        active = null;
    }

    /**
     * Result is also kept in the static active until a caller clears it.
     */
    public final Actor spawnChild(final int kind, final int spriteId, final int initialState, final int newAction) {
        (active = new Actor()).animKey = -1;
        active.actionTimer2 = 0;
        active.kind2 = kind;
        active.sprite = GameCanvas.getSprite(spriteId);
        active.setAction(initialState);
        // Set after setAction so newAction is the value that remains.
        active.action = newAction;
        active.posX = this.posX;
        active.posY = this.posY;
        // The child is drawn one depth layer above its parent.
        active.depth = this.depth + 1;
        active.facingLeft = this.facingLeft;
        active.updateBounds();
        return active;
    }

    private void releaseTarget() {
        if (this.target != null) {
            this.target.dispose();
            this.target = null;
        }
    }

    // sets the velocity towards a point given in 8.8 fixed point
    private void aimAt(final int speed, final int targetX, final int targetY) {
        final int dx = targetX - (this.posX << 8);
        final int dy = targetY - (this.posY << 8);
        // The velocity has magnitude speed along the line to the target. targetX and targetY must
        // already be in 8.8.
        final int dist = approxDistance(dx, dy);
        this.velX = GameCanvas.fixedDivide(GameCanvas.fixedMultiply(speed, dx), dist);
        this.velY = GameCanvas.fixedDivide(GameCanvas.fixedMultiply(speed, dy), dist);
    }

    private void integrateMotion() {
        // Folds any outside change to posX (for example from command 37) into the integer part of
        // fixedX while keeping the fraction bits. With fixedX 0x1280 (pixel 18) and posX set to
        // 20, fixedX becomes 0x1480.
        this.fixedX += this.posX - (this.fixedX >> 8) << 8;
        this.fixedY += this.posY - (this.fixedY >> 8) << 8;
        // Velocity moves the actor before acceleration is added, so an acceleration set this frame
        // first shows in position on the next frame.
        this.fixedX += this.velX;
        this.fixedY += this.velY;
        this.velX += this.accelX;
        this.velY += this.accelY;
        // Acceleration lasts one step and must be set again each frame to keep acting.
        this.accelX = 0;
        this.accelY = 0;
        this.posX = this.fixedX >> 8;
        this.posY = this.fixedY >> 8;
    }

    private boolean landOnGround() {
        return snapToGround(10, this.state2, this.state);
    }

    // tiles with a value of 10 or more are solid; tiles are 18 pixels wide
    private boolean snapToGround(final int margin, final int newState2, final int newState) {
        if (GameCanvas.getTile((this.bounds[0] + this.bounds[2] >> 1) / 18, (this.bounds[3] + 1) / 18) >= 10) {
            final int column = (this.bounds[0] + this.bounds[2] >> 1) / 18;
            int row;
            // Climbs up while the tile above is still solid, so the actor lands on the top of a
            // stacked solid column rather than inside it.
            for (row = (this.bounds[3] + 1) / 18; GameCanvas.getTile(column, row - 1) >= 10 && row >= 0; row--) {}
            // States and bounds are refreshed before the snap because the new state can change the
            // bounds that posY is measured from.
            changeAnimWithFrame(newState2, newState);
            updateBounds();
            // Places the bottom edge one pixel above the solid row. For row 5 the bottom ends at
            // 89.
            this.posY = this.posY - this.bounds[3] + (row * 18 - 1);
            this.fixedY = this.posY << 8;
            this.accelY = 0;
            this.velY = 0;
            return true;
        }
        return false;
    }

    private boolean snapToWall(final int ignoredX, final int ignoredY, final int newState, final boolean leftSide) {
        // bounds holds left, top, right, bottom at indices 0 to 3. A left-side snap uses the left
        // edge and a right-side snap uses the right edge.
        final int edge = leftSide ? 0 : 2;
        final int edgeOffset = leftSide ? -1 : 1;
        final int step = leftSide ? 1 : -1;
        final int snapOffset = leftSide ? 18 : 0;
        if (GameCanvas.getTile((this.bounds[edge] - 1) / 18, (this.bounds[1] + this.bounds[3] >> 1) / 18) >= 10) {
            int column = (this.bounds[edge] + edgeOffset) / 18;
            final int row = (this.bounds[1] + this.bounds[3] >> 1) / 18;
            // Walks along the solid run, with column kept within 0 to 1024.
            for (; GameCanvas.getTile(column + step, row) >= 10 && column >= 0 && column <= 1024; column += step) {}
            changeAnimWithFrame(-1, newState);
            updateBounds();
            // On the left side the edge lands on the far side of the column (column*18+18). On the
            // right side it lands on the column's near boundary (column*18).
            this.posX = this.posX - this.bounds[edge] + (column * 18 + snapOffset);
            this.fixedX = this.posX << 8;
            this.accelX = 0;
            this.velX = 0;
            return true;
        }
        return false;
    }

    private void dropToGround() {
        // Steps down one tile (18 pixels) at a time and stops at solid ground or at posY 6400.
        while (this.posY < 6400) {
            probeGround();
            if (this.dead) {
                break;
            }
            this.posY += 18;
        }
        // Aligns the bottom to a tile boundary, using the bounds from the last probe. With
        // bounds[3] 100 the bottom moves to 90.
        this.posY = this.posY - this.bounds[3] + (this.bounds[3] + 1) / 18 * 18;
        this.velY = 0;
        this.fixedY = this.posY << 8;
    }

    private void probeGround() {
        updateBounds();
        this.dead = false;
        if (GameCanvas.getTile((this.bounds[0] + this.bounds[2] >> 1) / 18, (this.bounds[3] + 1) / 18) >= 10) {
            this.dead = true;
        }
    }
}
