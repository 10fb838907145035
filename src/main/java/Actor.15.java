import javax.microedition.lcdui.Graphics;

public final class Actor implements Settings, GlyphIndexTable {
    private int fixedX;
    private int fixedY;
    public int state = -1;
    public int frame;
    private int mode;
    private int[] bounds;
    private int[] hitBox;
    private boolean enabled;
    public Sprite sprite;
    public Actor target2;
    public int velX;
    public int velY;
    public int posX;
    public int posY;
    public short[] stats = null;
    private Actor[] children = null;
    private int[] counters = null;
    public static int frameCounter;
    public boolean facingLeft;
    public int id;
    public int kind2;
    public int asset;
    private int delay;
    private int timer;
    private Actor parent;
    private static Actor focus2;
    private boolean dead;
    public static Graphics graphics;
    static boolean debugMode2;
    public static boolean debugMode3;
    public static int bestScoreA;
    private static int[] maxHealthTable;
    public static short[][] spriteFrames;
    private boolean alwaysAggro = false;
    public int actionTimer2 = 10;
    public int state2 = 0;
    private int animTickB = 0;
    private static int[] clipBounds;
    private static int[] tempRectA;
    private static int[] tempRectB;

    private void runStateUpdate() {
        Actor player = GameCanvas.player;
        switch (this.state2) {
            case 0:
                Actor findActorById = GameCanvas.findActorById(this.stats[7]);
                Actor actor = findActorById;
                if (findActorById != null && this.stats[8] != 0) {
                    // When stats[8] is nonzero, this actor snaps to the target's fixed-point
                    // position.
                    setFixedPos(actor.fixedX, actor.fixedY);
                }
                this.target2 = actor;
                Actor findActorById2 = GameCanvas.findActorById(this.stats[9]);
                this.children[0] = findActorById2;
                Actor actor2 = findActorById2;
                // The actor with id stats[9] must exist, and children needs at least one slot.
                // That actor takes this actor's X and keeps its own Y.
                actor2.setFixedPos(this.fixedX, actor2.fixedY);
                setAnimState(1);
                return;
            case 1:
                // Returns early when the player is dead, already in state 79 or 80, not
                // overlapping, or the target is not ready.
                if (player.dead || player.state == 79 || player.state == 80 || !intersects(this.bounds, GameCanvas.player.bounds) || !isTargetReady()) {
                    return;
                }
                player.setAction(79);
                clearMotion();
                // Alternates between -1 and +1 on even and odd frames, so the held player jitters
                // by one step.
                player.velY = GameCanvas.animFrame % 2 == 0 ? -1 : 1;
                alignToPlayer(0, 0, 68, 16);
                setAction(1);
                setAnimState(4);
                return;
            case 2:
                if (!canMove(false, true, true)) {
                    if (player.state == 209 || player.state == 24) {
                        setAnimState(6);
                        return;
                    } else {
                        player.velY = this.velY;
                        return;
                    }
                }
                setAction(1);
                setAnimState(3);
                if (this.stats[10] == 1) {
                    player.setAction(24);
                } else {
                    player.setAction(80);
                    player.updateBounds();
                    updateBounds();
                    alignToPlayer(0, 0, 68, 16);
                    Actor actor3 = player;
                    actor3.posY -= 4;
                }
                clearMotion();
                return;
            case 3:
                if (isAnimDone()) {
                    setAction(0);
                    if (this.stats[11] == 0) {
                        setAnimState(1);
                        return;
                    } else {
                        setAnimState(7);
                        return;
                    }
                }
                return;
            case 4:
                player.velY = GameCanvas.animFrame % 2 == 0 ? -1 : 1;
                if (isAnimDone()) {
                    if (this.target2 != null && this.target2.target2 != null) {
                        GameCanvas.playSfx(-1, 1, 4);
                        setAnimState(2);
                    }
                    setAction(0);
                    return;
                }
                return;
            case 5:
            default:
                return;
            case 6:
                if (canMove(false, true, true)) {
                    setAnimState(3);
                    return;
                }
                return;
            case 7:
                if (player.state == 80 && player.velX == 0) {
                    return;
                }
                setAnimState(8);
                return;
            case 8:
                if (canMove(false, true, true)) {
                    setAnimState(1);
                    if (player.state == 79 || player.state == 83 || player.state == 82 || player.state == 80) {
                        player.setAction(24);
                    }
                }
                if (player.state == 79 || player.state == 83 || player.state == 82 || player.state == 80) {
                    player.velY = this.velY;
                }
                return;
        }
    }

    private void runTickUpdate() {
        Actor player = GameCanvas.player;
        // The counter is incremented before the switch, so a reset to 0 reads 1 on the next
        // update.
        this.counters[0]++;
        switch (this.state2) {
            case 0:
                this.target2 = GameCanvas.findActorById(this.stats[7]);
                setAnimState(1);
                return;
            case 1:
                if (player.dead || !intersects(this.bounds, GameCanvas.player.bounds) || !isTargetReady()) {
                    return;
                }
                player.setAction(157);
                clearMotion();
                alignToPlayer(0, 0, 68, 16);
                setAnimState(4);
                this.counters[0] = 0;
                return;
            case 2:
                if (!canMove(false, true, false)) {
                    player.velY = this.velY;
                    return;
                }
                setAnimState(3);
                this.counters[0] = 0;
                clearMotion();
                return;
            case 3:
                if (player.state != 157) {
                    if (player.state != 157) {
                        setAnimState(5);
                        return;
                    }
                    return;
                } else if (GameCanvas.isPressed(2)) {
                    player.facingLeft = true;
                    player.setAction(84);
                } else if (GameCanvas.isPressed(8)) {
                    player.facingLeft = false;
                    player.setAction(84);
                }
                // The counter was reset on entering state 3, so the player is released with action
                // 24 on the 26th update.
                if (this.counters[0] > 25) {
                    setAnimState(5);
                    this.counters[0] = 0;
                    player.setAction(24);
                    return;
                }
                return;
            case 4:
                // Holds state 4 until the fourth update after the reset in state 1, and then only
                // if the target's target exists.
                if (this.counters[0] <= 3 || this.target2 == null || this.target2.target2 == null) {
                    return;
                }
                setAnimState(2);
                this.counters[0] = 0;
                return;
            default:
                return;
        }
    }

    private void updateAi2() {
        // The target is looked up on every update until it is found. A stats[7] of 0 means no
        // lookup is made.
        if (this.target2 == null && this.stats[7] != 0) {
            Actor findActorById = GameCanvas.findActorById(this.stats[7]);
            Actor actor = findActorById;
            this.target2 = findActorById;
            // When stats[8] is nonzero, the actor with id stats[7] must exist, because its posY is
            // read without a null check.
            if (this.stats[8] != 0) {
                this.posY = actor.posY;
                // The fixed-point copies hold position times 256, so posX 10 gives 2560.
                this.fixedX = this.posX << 8;
                this.fixedY = this.posY << 8;
            }
        }
        switch (this.kind2) {
            case 117:
                if (this.target2 != null) {
                    canMove(true, false, false);
                } else {
                    this.velY = 0;
                    this.velX = 0;
                }
                break;
            default:
                switch (this.state) {
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        Actor actor4 = this.target2;
                        if (this.target2 != null) {
                            switch (this.state2) {
                                case 0:
                                    Actor actor5 = this.target2.target2;
                                    Actor actor6 = actor5;
                                    if (actor5 != null && actor6.counters[0] == 1) {
                                        this.state2++;
                                        break;
                                    }
                                    break;
                                case 1:
                                    if (tryMove(false, true, true, true)) {
                                        this.state2++;
                                        break;
                                    }
                                    break;
                                case 2:
                                    this.velY = 0;
                                    this.velX = 0;
                                    if (this.target2.target2 != null) {
                                        // Compares the frames since the target's target last
                                        // stamped animTickB with a period of stats[8] * cellSize /
                                        // 1000 frames, truncated. For example, stats[8] 500 and
                                        // cellSize 20 give 10 frames. Once that period has passed,
                                        // states 3 and 4's wait is skipped by jumping two states
                                        // ahead.
                                        if (GameCanvas.animFrame - this.target2.target2.animTickB >= (this.target2.target2.stats[8] * ScreenConfig.cellSize) / 1000) {
                                            this.state2 += 2;
                                            break;
                                        } else if (this.alwaysAggro) {
                                            this.state2++;
                                            this.timer = GameCanvas.animFrame;
                                            // Waits for whatever is left of that period, but never
                                            // more than 10 frames. For example, 4 frames left
                                            // gives a delay of 4, and 30 left gives 10.
                                            this.delay = Math.min(10, (this.target2.target2.animTickB + ((this.target2.target2.stats[8] * ScreenConfig.cellSize) / 1000)) - GameCanvas.animFrame);
                                            // Backdates the stamp by one full period, so every
                                            // actor reading the same stamp sees the period as
                                            // already elapsed.
                                            this.target2.target2.animTickB = GameCanvas.animFrame - ((this.target2.target2.stats[8] * ScreenConfig.cellSize) / 1000);
                                            break;
                                        }
                                    }
                                    break;
                                case 3:
                                    if (GameCanvas.animFrame - this.timer >= this.delay) {
                                        this.state2++;
                                        break;
                                    }
                                    break;
                                case 4:
                                    // actor4 holds target2 as it was before this update's move.
                                    // The state advances only when tryMove returns true and
                                    // target2 has changed since then.
                                    if (tryMove(false, true, true, true) && actor4 != this.target2) {
                                        this.state2++;
                                        break;
                                    }
                                    break;
                                case 5:
                                    if (tryMove(false, true, true, true) && actor4 != this.target2) {
                                        this.state2++;
                                        break;
                                    }
                                    break;
                                case 6:
                                    this.velY = 0;
                                    this.velX = 0;
                                    Actor actor7 = this.target2.target2;
                                    Actor actor8 = actor7;
                                    if (actor7 != null && actor8.counters[0] == 0) {
                                        // Drops from state 6 back to state 0, restarting the
                                        // cycle.
                                        this.state2 -= 6;
                                        break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            this.velY = 0;
                            this.velX = 0;
                            break;
                        }
                        break;
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                        updateBounds();
                        switch (this.state2) {
                            case 0:
                                Actor actor3 = GameCanvas.player;
                                if (intersects(actor3.bounds, this.hitBox)) {
                                    this.state2 = 1;
                                    break;
                                }
                                break;
                            case 1:
                                if (this.target2 != null) {
                                    canMove(false, true, false);
                                    break;
                                } else {
                                    this.velY = 0;
                                    this.velX = 0;
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    default:
                        if (this.target2 != null) {
                            if (this.velY != 0 && this.mode == 1 && this.actionTimer2 < 2) {
                                GameCanvas.playSfx(59, 1, 13);
                            }
                            canMove(false, true, false);
                            break;
                        } else {
                            this.velY = 0;
                            this.velX = 0;
                            break;
                        }
                }
                break;
        }
        // Zeroes whatever velocity the AI above has just set.
        if (debugMode3) {
            this.velY = 0;
            this.velX = 0;
        }
        // The contact handling below runs only when there is no active level, actionTimer2 is at
        // most 2, and the player is not idle.
        if (GameCanvas.hasActiveLevel() || this.actionTimer2 > 2) {
            return;
        }
        Actor actor9 = GameCanvas.player;
        boolean isIdle = actor9.isIdle();
        Actor actor11 = actor9;
        if (isIdle) {
            return;
        }
        updateBounds();
        switch (this.kind2) {
            case 83:
                // Kind 83 skips contact handling while the player is in state 85, 86 or 88.
                if (actor11.state != 85 && actor11.state != 86 && actor11.state != 88) {
                    // set when the tile under the middle of this actor is solid or of kind 2
                    boolean z = GameCanvas.getTile((this.bounds[0] + this.bounds[2] >> 1) / 18, this.bounds[3] / 18 + 1) >= 12
                            || GameCanvas.getTile((this.bounds[0] + this.bounds[2] >> 1) / 18, this.bounds[3] / 18 + 1) == 2;
                    switch (this.state) {
                        case 0:
                        case 1:
                        case 9:
                        case 10:
                        case 20:
                        case 21:
                            // Only states 0/1 and 20/21 switch between the even and odd action by
                            // velY. States 9 and 10 keep their action.
                            if (this.state < 9) {
                                setAction(this.velY != 0 ? 1 : 0);
                            } else if (this.state == 20 || this.state == 21) {
                                setAction(this.velY != 0 ? 21 : 20);
                            }
                            // The second flag needs this actor's top above the player's vertical
                            // midpoint, and needs this actor either moving down or resting with z
                            // set.
                            resolveCollision(false, (this.bounds[1] < (actor11.bounds[1] + actor11.bounds[3]) >> 1) && (this.velY > 0 || (this.velY == 0 && z)), true, this.state != 20 && this.state != 21);
                            // Checks the tile one row above the top edge, at the horizontal
                            // centre, for a value below 12.
                            boolean z2 = GameCanvas.getTile((this.bounds[0] + this.bounds[2] >> 1) / 18, this.bounds[1] / 18 - 1) < 12;
                            boolean z3 = this.state == 20 || this.state == 21;
                            // For the last flag, the player must be more than 10 below this
                            // actor's top, or more than 16 when the player is in state 13.
                            int i = this.bounds[1] + 10;
                            if (actor11.state == 13) {
                                i += 6;
                            }
                            checkSides(z2 && !z3, z2 && !z3, z && !z3, actor11.state != 186 && actor11.posY > i);
                            return;
                        case 2:
                        case 3:
                            setAction(this.velY != 0 ? 3 : 2);
                            handlePlayerContact(false, true);
                            return;
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            // This is the player's horizontal offset across this actor, measured
                            // from the right edge in state 5 and from the left edge otherwise,
                            // then clamped to the width. The surface height is then top + 1 +
                            // offset. For example, with edges 100 and 136 and the player at x 110,
                            // the offset is 10 and the height is top + 11; x 150 clamps to 36.
                            int i2 = this.state == 5 ? this.bounds[2] - actor11.posX : actor11.posX - this.bounds[0];
                            int clamp = GameCanvas.clamp(i2, 0, this.bounds[2] - this.bounds[0]);
                            int i3 = this.bounds[1] + 1 + clamp;
                            // A player overlapping this actor, above that surface height and
                            // attached to another actor, is detached from it, and that actor's
                            // alwaysAggro is cleared.
                            if (intersects(actor11.bounds, this.bounds) && actor11.posY < i3 && actor11.parent != this && actor11.parent != null) {
                                actor11.parent.alwaysAggro = false;
                                actor11.parent = null;
                            }
                            boolean z4 = !this.alwaysAggro || !isWalkableTile(actor11.state) || actor11.posY >= i3;
                            tryMove(z4, false, GameCanvas.getTile(this.posX / 18, this.bounds[3] / 18 + 1) >= 12, actor11.posY > i3 + 10, clamp);
                            // Here states 5 and 6 both measure from the right edge.
                            int i4 = this.state == 5 || this.state == 6 ? this.bounds[2] - actor11.posX : actor11.posX - this.bounds[0];
                            int clamp2 = GameCanvas.clamp(i4, 0, this.bounds[2] - this.bounds[0]);
                            // While alwaysAggro is set, the player moves down by the offset and
                            // the clip bottom moves down by the same amount.
                            if (this.alwaysAggro) {
                                actor11.posY += clamp2;
                                actor11.updateBounds();
                                clipBounds[3] = clipBounds[3] + clamp2;
                            }
                            checkNeighbors(false, this.bounds[1] + clamp2 < actor11.bounds[1] && (this.velY > 0 || z));
                            return;
                        case 16:
                        case 17:
                            setAction(this.velY != 0 ? 17 : 16);
                            checkNeighbors(false, (this.bounds[1] < (actor11.bounds[1] + actor11.bounds[3]) >> 1) && (this.velY > 0 || z));
                            handlePlayerContact(false, false);
                            return;
                        case 18:
                        case 19:
                            setAction(this.velY != 0 ? 19 : 18);
                            checkNeighbors(false, (this.bounds[1] < (actor11.bounds[1] + actor11.bounds[3]) >> 1) && (this.velY > 0 || z));
                            handlePlayerContact(false, false);
                            return;
                        case 22:
                            if (intersects(this.bounds, actor11.bounds)) {
                                // Comparing the sums compares the centres without halving. A
                                // player left of centre has the clip's right edge moved to this
                                // actor's left edge; otherwise the left edge moves to this actor's
                                // right edge.
                                if (actor11.bounds[0] + actor11.bounds[2] < this.bounds[0] + this.bounds[2]) {
                                    expandClip(-1, -1, this.bounds[0], -1);
                                } else {
                                    expandClip(this.bounds[2], -1, -1, -1);
                                }
                            }
                            checkNeighbors(false, this.bounds[1] < (actor11.bounds[1] + actor11.bounds[3]) >> 1);
                            if (this.state != 20 && this.state != 21 && (clipBounds[2] != this.bounds[0] && clipBounds[2] <= actor11.bounds[2] + 1
                                    || clipBounds[0] != this.bounds[2] && clipBounds[0] >= actor11.bounds[0] - 1)) {
                                if ((intersects(this.bounds, actor11.bounds) || this.bounds[2] + 1 == actor11.bounds[0] || this.bounds[0] - 1 == actor11.bounds[2]) && actor11.parent != this) {
                                    // A tie between the centres closes the right edge of the clip.
                                    int i5 = (this.bounds[0] + this.bounds[2]) >> 1;
                                    if (((actor11.bounds[0] + actor11.bounds[2]) >> 1) <= i5) {
                                        expandClip(-1, -1, this.bounds[0], -1);
                                    } else if (((actor11.bounds[0] + actor11.bounds[2]) >> 1) >= i5) {
                                        expandClip(this.bounds[2], -1, -1, -1);
                                    }
                                }
                                checkNeighbors(true, false);
                            }
                            checkSides(true, false, true, true);
                            return;
                        default:
                            return;
                    }
                }
                break;
            case 117:
                switch (this.state) {
                    case 24:
                    case 25:
                        setAction(this.velX != 0 ? 25 : 24);
                        refreshBounds();
                        checkNeighbors(true, false);
                        if (!canStandHere()) {
                            separateFromPlayer();
                        }
                        // Only in the moving state 25, and only while the player is not in state
                        // 27.
                        if (this.state == 25 && actor11.state != 27) {
                            if (actor11.bounds[0] < clipBounds[0] && clipBounds[0] > 0) {
                                actor11.alignCenter(186);
                            }
                            if (actor11.bounds[2] > clipBounds[2] && clipBounds[2] < 65535) {
                                actor11.alignCenter(186);
                                return;
                            }
                            return;
                        }
                        return;
                    default:
                        // Rounds the state down to the even member of its pair, counting from 16.
                        // For example, 19 gives 18 and 22 gives 22. setAction then takes the odd
                        // partner while velX is nonzero. Division truncates toward zero, so 15
                        // also gives 16.
                        int i6 = 16 + (((this.state - 16) / 2) << 1);
                        setAction(this.velX != 0 ? i6 + 1 : i6);
                        if (this.state >= 20) {
                            checkSides(false, false, true, false);
                            // True when the player's vertical centre lies below this actor's
                            // bottom edge.
                            if (((actor11.bounds[1] + actor11.bounds[3]) / 2) > this.bounds[3]) {
                                tryBlockPush();
                            }
                            // Refreshed so that separateFromPlayer reads the player's current box.
                            actor11.updateBounds();
                            separateFromPlayer();
                        } else {
                            checkSides(true, true, true, true);
                        }
                        checkNeighbors(true, false);
                        return;
                }
            default:
                break;
        }
    }

    private void refreshBounds() {
        checkSides(true, true, true, true);
    }

    // Narrows the shared clip rectangle; non-positive values leave a side unchanged.
    private static void expandClip(int i, int i2, int i3, int i4) {
        if (i > 0 && i > clipBounds[0]) {
            clipBounds[0] = i;
        }
        if (i3 > 0 && i3 < clipBounds[2]) {
            clipBounds[2] = i3;
        }
        if (i4 > 0 && i4 < clipBounds[3]) {
            clipBounds[3] = i4;
        }
    }

    private void checkNeighbors(boolean z, boolean z2) {
        resolveCollision(z, z2, z2, true);
    }

    private void resolveCollision(boolean z, boolean z2, boolean z3, boolean z4) {
        Actor player = GameCanvas.player;
        player.updateBounds();
        if (z && (intersects(this.bounds, player.bounds) || this.bounds[2] + 1 == player.bounds[0] || this.bounds[0] - 1 == player.bounds[2])) {
            // When the gap between the clip edges is no wider, or no taller, than the player, the
            // player is recentred with action 186. Both checks can fire in the same call.
            if (clipBounds[2] - clipBounds[0] <= player.bounds[2] - player.bounds[0]) {
                player.alignCenterBottom(186);
            }
            if (clipBounds[3] - clipBounds[1] <= player.bounds[3] - player.bounds[1]) {
                player.alignCenterBottom(186);
            }
        }
        if ((z2 || z3) && intersects(this.bounds, player.bounds) && this.bounds[1] <= (player.bounds[1] + player.bounds[3]) >> 1 && this.bounds[3] >= player.bounds[1] && clipBounds[3] <= player.bounds[3]) {
            // Velocity has 8 fractional bits, so velX 768 is 3 pixels. Subtracting it gives the
            // centre one step earlier.
            int i2 = player.velX >> 8;
            int i3 = (player.bounds[0] + player.bounds[2]) >> 1;
            // the player's centre lies over this actor now and one step earlier
            if (i3 > this.bounds[0] && i3 < this.bounds[2] && i3 - i2 >= this.bounds[0] && i3 - i2 <= this.bounds[2]) {
                if (z2 && (player.state == 12 || player.state == 11)) {
                    // In state 11 or 12, the player is pushed out when posX lies outside this
                    // actor's span and this actor's bottom is below the player's midpoint.
                    // Otherwise state 12 recentres and state 11 does nothing.
                    if ((player.posX < this.bounds[0] || player.posX > this.bounds[2]) && this.bounds[3] > (player.bounds[1] + player.bounds[3]) >> 1) {
                        separateFromPlayer();
                        return;
                    } else if (player.state == 12) {
                        player.alignCenter(186);
                        return;
                    }
                } else {
                    if (!z4 && z2) {
                        player.alignCenter(186);
                        return;
                    }
                    // Action 11 is set only while velY is zero or positive.
                    if (this.velY >= 0) {
                        player.setAction(11);
                    }
                }
            }
        }
    }

    private void checkSides(boolean z, boolean z2, boolean z3, boolean z4) {
        tryMove(z, z2, z3, z4, 0);
    }
}
