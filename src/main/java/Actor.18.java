import javax.microedition.lcdui.Graphics;

public final class Actor implements Settings, GlyphIndexTable {
    private int fixedX;
    public int flags;
    public int prevAction = -1;
    public int action = -1;
    public int frame;
    private int[] collisionBox;
    private int[] attackBox;
    private int[] damageBox;
    private boolean animationDone;
    public AnimationSet animation;
    public Actor attachedActor;
    public Actor master;
    public int velocityX;
    public int velocityY;
    public int accelX;
    public int accelY;
    public int x;
    public int y;
    public short[] params = null;
    private Actor[] children = null;
    private int[] state = null;
    private long[] timers = null;
    private boolean[] initialized = null;
    public static int[] sharedValues = new int[100];
    private int selectedIndex = -1;
    private int auxValue;
    public boolean facingRight;
    public int kind;
    public int counter;
    public int hp;
    public int auxData;
    private Actor platform;
    private static Actor cachedActor;
    private boolean onGround;
    public static Graphics graphics;
    private static boolean suspended;
    private static int eventMode;
    private static int eventTimer;
    private static boolean renderFlag;
    private static boolean updateFlag;
    private static boolean inputFlag;
    public static boolean boundsLocked;
    public static int minX;
    public static int maxX;
    public static int minY;
    public static int maxY;
    public static int boundsMode;
    private boolean targetInReach;
    private boolean canAdvance;
    private int distanceToTarget;
    private boolean closeToTarget;
    private static int[] maxHpTable;
    public static short[][] paramTable;
    private Actor[] neighbors = new Actor[4];
    public int phase = 0;
    private static Actor lastActor;
    public static int activeCount;
    private static int[][] pathTable;
    private static int[] tempBox;
    private static Actor grabTarget;
    private static int[] tempBoxB;
    private static int[] tempBoxC;
    public static Actor focusActor;

    private void facePlayer() {
        facingRight = Game.player.x >= x;
    }

    // Checks whether a box reaching the given distance in the facing direction overlaps the other actor
    private boolean isInReach(Actor other, int reach) {
        tempBox[0] = collisionBox[0];
        tempBox[1] = collisionBox[1];
        tempBox[2] = collisionBox[0] + (facingRight ? reach : -reach);
        tempBox[3] = collisionBox[3];
        if (!facingRight) {
            int swap = tempBox[0];
            tempBox[0] = tempBox[2];
            tempBox[2] = swap;
        }
        return intersects(other.collisionBox, tempBox);
    }

    private void updateProximity(int reach, int closeDistance) {
        int tile;
        // Slope height is removed from y before the boxes are rebuilt, so the probes below use the
        // corrected position.
        if (isSlopeTile(tile = Game.getTile(x / 18, (collisionBox[3] + 1) / 18))) {
            int offset = slopeOffset();
            y -= offset;
        }
        updateBoxes();
        updateDistance();
        Actor player = Game.player;
        targetInReach = isInReach(player, reach);
        if (hp <= 0) {
            attachedActor = null;
        }
        closeToTarget = distanceToTarget <= closeDistance;
        int aheadX;
        int topTile = Game.getTile((aheadX = player.x > x ? collisionBox[0] - 1 : collisionBox[2] + 1) / 18, collisionBox[1] / 18);
        int middleTile = Game.getTile(aheadX / 18, (collisionBox[1] + collisionBox[3] >> 1) / 18);
        int floorTile = Game.getTile(aheadX / 18, (collisionBox[3] + 1) / 18);
        int blocked;
        // no wall and no screen edge ahead, and floor below the next step
        canAdvance = ((blocked = middleTile < 8 && topTile < 8 ? 0 : 1)
                | (boundsLocked && (aheadX <= minX + 9 && player.x > x || aheadX >= maxX - 9 && player.x <= x) ? 1 : 0)) == 0
                && (floorTile < 12 ? 1 : 0) == 0;
    }

    private void updateGroup() {
        // One-time setup: up to 8 members come from ids in params[8..15], packed to the front of
        // children with state[0] as the count. Each starts in the waiting role (state[3] = 2).
        if (!initialized[0]) {
            initialized[0] = true;
            state[0] = 0;
            for (int i = 0; i < 8; i++) {
                Actor member;
                if ((member = Game.findActor(params[i + 8])) != null) {
                    children[state[0]] = member;
                    member.state[3] = 2;
                    state[0]++;
                }
            }
        }
        // With no members found, the group removes itself. The loops below then do nothing,
        // because state[0] is 0 and children is not read.
        if (state[0] == 0) {
            children = null;
            Game.removeActor(this);
        }
        // The group acts only once any member carries flag 0x10. Until then dead members stay in
        // the list and no one is chosen.
        int engaged = 0;
        for (int i = 0; i < state[0]; i++) {
            Actor member;
            if (((member = children[i]).flags & 0x10) != 0) {
                engaged = 1;
                break;
            }
        }
        if (engaged == 0) {
            return;
        }
        for (int i = 0; i < state[0]; i++) {
            Actor member;
            if ((member = children[i]).hp <= 0) {
                for (int k = i; k < state[0]; k++) {
                    children[k] = k + 1 < children.length ? children[k + 1] : null;
                }
                state[0]--;
            }
        }
        // periodically pick one member to become the active one
        if (System.currentTimeMillis() - timers[0] > params[7]) {
            timers[0] = System.currentTimeMillis();
            int chosen = Game.random(0, state[0]);
            for (int i = 0; i < state[0]; i++) {
                children[i].state[3] = 2;
            }
            if (children[chosen] != null) {
                children[chosen].state[3] = 1;
            }
        }
    }

    /**
     * Kinds 100 and 130 have their own hurt actions. Every other kind uses the shared rule.
     */
    private boolean isInHurtState() {
        switch (kind) {
            case 100:
                if (action != 6 && action != 8 && action != 11) {
                    return false;
                }
                return true;
            case 130:
                if (action == 17) {
                    return true;
                }
                return false;
            default:
                return isHurtAction(action);
        }
    }

    private void updateHopper() {
        Actor player;
        int dx;
        // Distance between box centres: vertical offset first, horizontal as an absolute value.
        int dist = distance(-((player = Game.player).collisionBox[1] + player.collisionBox[3] - collisionBox[1] - collisionBox[3] >> 1),
                Math.abs(dx = player.collisionBox[0] + player.collisionBox[2] - collisionBox[0] - collisionBox[2] >> 1));
        switch (phase) {
            case 0:
                flags |= 0x10;
                // Actions 55-59 launch the actor along its damage box diagonal. The speed is 5632
                // scaled by the sine of the angle, and the vertical part uses sin(rightAngle -
                // angle), negated so the motion points up.
                if (action >= 55 && action <= 59) {
                    int endY = 0;
                    int startY = 0;
                    if (action == 56 || action == 57) {
                        startY = damageBox[3];
                        endY = damageBox[1];
                    }
                    if (action == 58 || action == 59) {
                        startY = damageBox[1];
                        endY = damageBox[3];
                    }
                    updateBoxes();
                    int angle = angleBetween(facingRight ? damageBox[0] : damageBox[2], startY, facingRight ? damageBox[2] : damageBox[0], endY);
                    velocityX = 5632 * Game.sin(angle) >> 8;
                    velocityY = -(5632 * Game.sin(Game.rightAngle - angle) >> 8);
                    startMotion();
                    // Phase 70 keeps the launch going until the player is hit or is in action 272
                    // or 186.
                    setPhase(70);
                    counter = 200;
                    break;
                }
                setPhaseAction(10, 49);
                state[0] = 0;
                state[1] = 0;
                children[0] = Game.findActor(params[23]);
                children[1] = Game.findActor(params[24]);
                children[2] = Game.findActor(params[25]);
                break;
            case 10:
                {
                    state[1]++;
                    facePlayer();
                    short range;
                    // state[1] counts ticks in phase 10. A grab is tried only after 30 of them,
                    // and phase 20 resets the count, so every grab is followed by the same wait.
                    if (state[1] >= 30 && dist < Math.abs(range = params[12]) && (grabTarget = findGrabTarget(player, false, true)) != null) {
                        setPhase(20);
                        Game.playSound(33, 1, 8);
                    }
                    break;
                }
            case 20:
                state[1] = 0;
                if (animationDone) {
                    setPhaseAction(10, action + 5);
                }
                break;
            case 30:
                // Gravity stays on through the three jump actions. Only the last one lands the
                // actor and zeroes its motion.
                accelY = 1536;
                if (animationDone) {
                    switch (action) {
                        case 52:
                            setAction(53);
                            break;
                        case 53:
                            setAction(54);
                            break;
                        case 54:
                            setPhaseAction(10, 49);
                            facePlayer();
                            accelY = 0;
                            velocityY = 0;
                            velocityX = 0;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 40:
                if (frame == 1) {
                    Game.playSound(40, 1, 3);
                }
                hp = 0;
                startHurt();
                // Bit 1 of params[7] leaves a pickup (phase 50) and bit 4 a touch trigger (phase
                // 60). With neither bit set, the actor is removed when the death animation ends.
                if (animationDone) {
                    if ((params[7] & 1) != 0) {
                        facingRight = false;
                        setPhase(50);
                        setAction(80);
                        break;
                    }
                    if ((params[7] & 4) != 0) {
                        facingRight = false;
                        setPhase(60);
                        setAction(56);
                        break;
                    }
                    setAction(17);
                    Game.removeActor(this);
                }
                break;
            case 50:
                if (animationDone) {
                    setAction(81);
                }
                // The reward is given only while the player stands on ground or a platform and
                // touches the damage box.
                if (!player.onGround && player.platform == null || !intersects(player.collisionBox, damageBox)) {
                    break;
                }
                setAction(17);
                grantReward(2);
                Game.removeActor(this);
                break;
            case 60:
                if (intersects(player.collisionBox, damageBox)) {
                    if (eventMode == 2) {
                        eventTimer = 3000;
                    }
                    setAction(17);
                    Game.removeActor(this);
                }
                break;
            case 70:
                if (player.action != 272 && player.action != 186) {
                    updateBoxes();
                    int endY = damageBox[1];
                    int startY = damageBox[1];
                    if (action == 56 || action == 57) {
                        startY = damageBox[3];
                        endY = damageBox[1];
                    }
                    if (action == 58 || action == 59) {
                        startY = damageBox[1];
                        endY = damageBox[3];
                    }
                    int startX = facingRight ? damageBox[0] : damageBox[2];
                    int endX = facingRight ? damageBox[2] : damageBox[0];
                    // The player counts as struck if their box holds the line's start, end or
                    // midpoint, so a thin diagonal hit line still registers.
                    if (!containsPoint(startX, startY, player.collisionBox) && !containsPoint(endX, endY, player.collisionBox)
                            && !containsPoint(startX + endX >> 1, startY + endY >> 1, player.collisionBox)) {
                        break;
                    }
                    velocityY = 0;
                    velocityX = 0;
                    freezeScene();
                    player.forceAction(272);
                }
                break;
            default:
                break;
        }
        if (isDestroyed()) {
            addScore(50);
        }
        // jump to one of the linked spots when the player comes close
        if (!isHurtAction(action) && phase != 30 && dist <= 70) {
            int jump = 1;
            int destX = 0;
            int destY = 0;
            // state[0] records which linked spot the actor is on: 0 home (children[0]), 1 or 2 an
            // outpost. From home it tries spot 1 on a roll of 1 and otherwise spot 2, and skips
            // the jump if neither exists. Away from home it always jumps back, so children[0] must
            // be non-null then.
            if (state[0] == 0) {
                int choice;
                if ((choice = Game.random(1, 3)) == 1 && children[1] != null) {
                    state[0] = 1;
                    destX = children[1].x;
                    destY = children[1].y;
                } else if (children[2] != null) {
                    state[0] = 2;
                    destX = children[2].x;
                    destY = children[2].y;
                } else {
                    jump = 0;
                }
            } else {
                state[0] = 0;
                destX = children[0].x;
                destY = children[0].y;
            }
            if (jump != 0) {
                // The jump spans actions 52, 53 and 54, so their combined length is the flight
                // time in ticks. It must be non-zero because both velocities divide by it.
                int duration = this.animation.getDuration(52) + this.animation.getDuration(53) + this.animation.getDuration(54);
                int offsetX = destX - x;
                int divisorX = duration;
                int deltaX = offsetX;
                velocityX = (offsetX << 8) / divisorX;
                int offsetY = destY - y;
                int divisorY = duration;
                int gravity = 1536;
                int deltaY = offsetY;
                // Ballistic start speed so the arc lands on the destination after exactly duration
                // ticks under gravity 1536: duration*v0 + 1536*duration*(duration-1)/2 =
                // offsetY<<8. The +768 (half of 1536) corrects for stepping in whole ticks.
                // Example: duration 20, offsetY 0 gives 0 - 15360 + 768 = -14592.
                velocityY = (offsetY << 8) / divisorY - (divisorY * 1536 >> 1) + 768;
                accelY = 1536;
                setPhaseAction(30, 52);
            }
        }
        if (hp <= 0 && !isHurtAction(action)) {
            setPhaseAction(40, 156);
        }
        if (isHurtAction(action) && !isHurtAction(action)) {
            startHurt();
        }
    }

    private void updateGuard() {
        accelX = 0;
        velocityX = 0;
        accelY = 0;
        velocityY = 0;
        // Looked up only while master is null, so a missing master is searched for again every
        // tick. state[4] = 1 means this guard protects master, riding its height and using it as a
        // platform, instead of chasing the player.
        if (master == null) {
            master = Game.findActor(params[13]);
            if (master != null) {
                state[4] = 1;
            } else {
                state[4] = 0;
            }
        }
        Actor target;
        if (state[4] == 0) {
            target = Game.player;
        } else {
            target = master;
            y = master.y;
            platform = master;
        }
        if (action != 17 && !Game.isPaused()) {
            int closeDistance = 15;
            int reach = 180;
            Actor other = target;
            Actor self = this;
            int tile;
            if (isSlopeTile(tile = Game.getTile(this.x / 18, (self.collisionBox[3] + 1) / 18))) {
                int offset = self.slopeOffset();
                self.y -= offset;
            }
            self.updateBoxes();
            Actor watched = other;
            int offsetX;
            if ((offsetX = self.x - watched.x) > 0) {
                self.distanceToTarget = self.collisionBox[0] - watched.collisionBox[2];
            } else if (offsetX < 0) {
                int right = self.collisionBox[2];
                self.distanceToTarget = watched.collisionBox[0] - right;
            } else {
                self.distanceToTarget = 0;
            }
            self.targetInReach = self.isInReach(watched, 180);
            if (self.hp <= 0) {
                self.attachedActor = null;
            }
            self.closeToTarget = self.distanceToTarget <= 15;
            Actor player;
            int aheadX;
            int topTile = Game.getTile((aheadX = (player = Game.player).x > self.x ? self.collisionBox[0] - 10 : self.collisionBox[2] + 10) / 18, self.collisionBox[1] / 18);
            int middleTile = Game.getTile(aheadX / 18, (self.collisionBox[1] + self.collisionBox[3] >> 1) / 18);
            int floorTile = Game.getTile(aheadX / 18, self.collisionBox[3] / 18 + 1);
            int blocked;
            // Unlike updateProximity, the probe column is 10 pixels outside the box, tile 9 at
            // body height does not block, and the floor test is skipped while standing on a
            // platform.
            self.canAdvance = ((blocked = middleTile < 8 && topTile < 8 || middleTile == 9 ? 0 : 1)
                    | (boundsLocked && (aheadX <= minX + 9 && player.x > self.x || aheadX >= maxX - 9 && player.x <= self.x) ? 1 : 0)) == 0
                    && ((floorTile < 12 ? 1 : 0) == 0 || self.platform != null);
            // Walking is not applied during the tug-of-war outcome actions 126 and 127.
            if (action != 126 && action != 127) {
                applyWalk(canAdvance, true);
            }
            switch (action) {
                case 15:
                case 21:
                case 116:
                    if (frame == 1) {
                        Game.playSound(40, 1, 3);
                    }
                    hp = 0;
                    if (animationDone) {
                        setAction(17);
                        // Only clear master's link if it still refers to this guard, so another
                        // guard's claim is left alone.
                        if (state[4] == 1 && target.children[0] == this) {
                            target.children[0] = null;
                        }
                        Game.removeActor(this);
                    }
                    break;
                case 97:
                    if (targetInReach) {
                        setAction(108);
                        face(target);
                    }
                    if (animationDone) {
                        if (prevAction == 99) {
                            facingRight = !facingRight;
                            setAction(100);
                            break;
                        }
                        setAction(99);
                    }
                    break;
                case 99:
                    if (targetInReach) {
                        setAction(108);
                        break;
                    }
                    if (animationDone) {
                        setAction(97);
                    }
                    break;
                case 100:
                    {
                        velocityX = 1280;
                        int leftEdge;
                        // Patrol edges in fixed point (pixels << 8). Example: params[2] 100,
                        // params[10] 20, params[11] 60 gives edges at pixel 120 and 180.
                        int rightEdge = (leftEdge = (params[2] << 8) + (params[10] << 8)) + (params[11] << 8);
                        int destX;
                        if ((destX = facingRight ? rightEdge : leftEdge) < this.x) {
                            velocityX = -velocityX;
                        }
                        if (targetInReach) {
                            setAction(108);
                            face(target);
                            break;
                        }
                        int arrived;
                        // Arrival once within half a step (640 for speed 1280), so the walker
                        // cannot overshoot back and forth. The pixel x is then rounded by adding
                        // half a unit before shifting.
                        if ((arrived = absDiff(fixedX - destX, 0) <= Math.abs(velocityX) >> 1 ? 1 : 0) != 0) {
                            int snapX = destX;
                            this.x = destX + (Game.fixedUnit >> 1) >> 8;
                            setAction(97);
                        }
                        break;
                    }
                case 101:
                    {
                        // Home is the middle of the patrol span in pixels. With the numbers above
                        // it is 150.
                        int homeX = params[2] + params[10] + (params[11] >> 1);
                        velocityX = 1280;
                        if (homeX < this.x) {
                            velocityX = -velocityX;
                        }
                        int arrived;
                        if ((arrived = absDiff(fixedX - (homeX << 8), 0) <= Math.abs(velocityX) >> 1 ? 1 : 0) != 0) {
                            this.x = homeX;
                            setAction(102);
                        }
                        break;
                    }
                case 102:
                    if (animationDone) {
                        face(target);
                        switch (state[3]) {
                            case 0:
                                setAction(103);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 103:
                    if (distanceToTarget < 40) {
                        setAction(111);
                        break;
                    }
                    if (isOutOfTerritory(target.x)) {
                        setAction(102);
                        break;
                    }
                    setAction(109);
                    break;
                case 104:
                case 110:
                    if (animationDone) {
                        setAction(102);
                    }
                    break;
                case 105:
                    if (animationDone) {
                        setAction(103);
                    }
                    break;
                case 108:
                    holdGuard();
                    if (animationDone) {
                        setAction(102);
                    }
                    break;
                case 109:
                    {
                        int targetX = target.x;
                        if (isOutOfTerritory(targetX)) {
                            setAction(101);
                            break;
                        }
                        velocityX = 1280;
                        if (targetX < this.x) {
                            velocityX = -velocityX;
                        }
                        if (closeToTarget) {
                            setAction(103);
                        }
                        break;
                    }
                case 111:
                    {
                        // An attack box with zero width means no active hit this frame.
                        int hitTarget = attackBox[0] != attackBox[2] && intersects(target.collisionBox, attackBox) ? 1 : 0;
                        int hitPlayer = attackBox[0] != attackBox[2] && intersects(Game.player.collisionBox, attackBox) ? 1 : 0;
                        int landed = hitTarget;
                        // A parry (player action 60 accepted by canParry) marks state[0]. The hit
                        // is voided only when the player is the target, and the counter-hit lands
                        // on the player when the animation ends.
                        if ((hitTarget != 0 && state[4] == 0 || hitPlayer != 0) && Game.player.action == 60 && canParry()) {
                            state[0] = 1;
                            if (state[4] == 0) {
                                landed = 0;
                            }
                        }
                        // Grab from behind: player facing the same way, within 60 pixels, key held
                        // in the first 4 frames, and hp at or below 60% of the difficulty's
                        // maximum. The guard steps 41 pixels to the target's side.
                        if (params[7] == 1 && distanceToTarget < 60 && Game.player.facingRight == facingRight && Game.isKeyDown(65568) && frame < 4
                                && hp <= maxHpTable[Game.difficulty] * 60 / 100 && target.onGround && canAdvance) {
                            setAction(145);
                            this.x = facingRight ? target.x - 41 : target.x + 41;
                            target.setAction(249);
                            landed = 0;
                        }
                        if (landed != 0) {
                            if (state[4] == 0) {
                                target.receiveAttack(4, 0, 0, this);
                            } else {
                                // When guarding master, a landed hit puts master into a held state
                                // and records this guard in master's children[0]. The death cases
                                // clear that link only if it still points here.
                                target.setPhaseAction(5, 3);
                                target.setHoldMode(4);
                                target.children[0] = this;
                            }
                        }
                        if (animationDone) {
                            setAction(102);
                            if (state[0] == 1) {
                                Game.player.receiveAttack(34, 0, 0, this);
                            }
                            state[0] = 0;
                        }
                        break;
                    }
                case 112:
                    if (targetInReach) {
                        setAction(113);
                    }
                    break;
                case 113:
                    if (animationDone) {
                        face(target);
                        if (distanceToTarget < 40) {
                            setAction(117);
                            break;
                        }
                        if (isOutOfTerritory(target.x)) {
                            setAction(112);
                            break;
                        }
                        setAction(114);
                    }
                    break;
                case 114:
                    if (isOutOfTerritory(target.x)) {
                        setAction(112);
                        break;
                    }
                    face(target);
                    velocityX = 512;
                    if (target.x < this.x) {
                        velocityX = -velocityX;
                    }
                    if (closeToTarget) {
                        setAction(117);
                    }
                    break;
                case 115:
                    if (animationDone) {
                        setAction(113);
                    }
                    break;
                case 117:
                    {
                        int hitTarget = attackBox[0] != attackBox[2] && intersects(target.collisionBox, attackBox) ? 1 : 0;
                        int hitPlayer = attackBox[0] != attackBox[2] && intersects(Game.player.collisionBox, attackBox) ? 1 : 0;
                        int landed = hitTarget;
                        if ((hitTarget != 0 && state[4] == 0 || hitPlayer != 0) && Game.player.action == 60 && canParry()) {
                            state[0] = 1;
                            if (state[4] == 0) {
                                landed = 0;
                            }
                        }
                        if (landed != 0) {
                            if (state[4] == 0) {
                                target.receiveAttack(4, 0, 0, this);
                            } else {
                                target.setPhaseAction(5, 3);
                                target.setHoldMode(4);
                                target.children[0] = this;
                            }
                        }
                        if (animationDone) {
                            switchAction(113);
                            if (state[0] == 1) {
                                Game.player.receiveAttack(34, 0, 0, this);
                            }
                            state[0] = 0;
                        }
                        break;
                    }
                case 124:
                    if (animationDone) {
                        setAction(113);
                    }
                    break;
                case 125:
                case 145:
                    {
                        // If the target has left the grabbed action 249, the grab ends at once and
                        // the rest of this tick is skipped.
                        if (target.action != 249 && action == 145) {
                            setAction(102);
                            releaseGrab();
                            return;
                        }
                        Game.grabActive = true;
                        spawnEffect(65, (this.x + Game.player.x) / 2, Game.player.y - 90);
                        // tug of war: pressing the key pushes the counter, otherwise it drifts back
                        boolean reversed;
                        if (action == 125) {
                            reversed = !facingRight;
                        } else {
                            reversed = facingRight;
                        }
                        int pushStep = reversed ? -4 : 4;
                        int driftStep = reversed ? 1 : -1;
                        if (Game.isKeyDown(65568)) {
                            state[5] += pushStep;
                        }
                        state[5] += driftStep;
                        int playerWon;
                        int playerLost;
                        if (reversed) {
                            playerWon = state[5] <= -19 ? 1 : 0;
                            playerLost = state[5] >= 19 ? 1 : 0;
                        } else {
                            playerWon = state[5] >= 19 ? 1 : 0;
                            playerLost = state[5] <= -19 ? 1 : 0;
                        }
                        if (action == 125) {
                            if (playerWon != 0) {
                                target.setAction(247);
                                setAction(127);
                                releaseGrab();
                                Game.clearInput();
                            }
                            if (playerLost != 0) {
                                target.setAction(248);
                                setAction(126);
                                releaseGrab();
                                Game.clearInput();
                            }
                            break;
                        }
                        if (playerWon != 0) {
                            target.setAction(0);
                            setAction(104);
                            state[5] = 0;
                            releaseGrab();
                            Game.clearInput();
                        }
                        if (playerLost != 0) {
                            target.setAction(264);
                            setAction(102);
                            state[5] = 0;
                            releaseGrab();
                            Game.clearInput();
                        }
                        break;
                    }
                case 126:
                    if (animationDone) {
                        setAction(98);
                    }
                    break;
                case 127:
                    if (animationDone) {
                        setAction(17);
                        Game.removeActor(this);
                    }
                    break;
                case 129:
                    if (animationDone) {
                        setAction(118);
                    }
                    break;
                default:
                    break;
            }
            // Finisher offer: hp at or below a quarter of the maximum, the player within 54 pixels
            // in front and facing the guard, key held, no event running, the player grounded or on
            // a platform, and not busy.
            if (action != 17 && hp <= maxHpTable[Game.difficulty] >> 2
                    && (Game.player.facingRight ? Game.player.collisionBox[0] - collisionBox[2] : collisionBox[0] - Game.player.collisionBox[2]) < 54
                    && Game.player.facingRight == Game.player.x > this.x && Game.isKeyDown(65568) && eventMode == 0
                    && (Game.player.onGround || Game.player.platform != null)
                    && !Game.player.isBusy()) {
                if (Game.player.action == 193) {
                    Game.player.setAction(193);
                } else {
                    Game.player.switchAction(193);
                }
            }
            // A 10% roll each tick the target is in action 100, used only by guards with params[7]
            // == 1.
            int counterChance = 0;
            if (target.action == 100) {
                counterChance = Game.random(0, 100) < 10 ? 1 : 0;
            }
            if (params[7] == 1 && distanceToTarget < 60 && target.action == 100 && counterChance != 0 && Game.player.facingRight == facingRight) {
                setAction(105);
                Game.player.switchAction(59);
            }
            // Each hit scores 75 and destruction scores 750, except during the counter action 105.
            if (action != 105) {
                if (!isStruck()) {
                    Actor attacker = target;
                    Actor victim = this;
                    if ((attacker.action == 2 && victim.hp > 0
                            ? attacker.attackBox[0] != attacker.attackBox[2] && intersects(victim.collisionBox, attacker.attackBox) ? 1 : 0
                            : 0) != 0) {
                        addScore(75);
                    }
                } else {
                    addScore(75);
                }
                if (isDestroyed()) {
                    addScore(750);
                    setAction(17);
                    Game.removeActor(this);
                }
            }
            if (hp <= 0 && !isHurtAction(action)) {
                Game.playSound(40, 1, 3);
                setAction(116);
            }
            if (isHurtAction(action) && !isHurtAction(prevAction) && frame == 0 && action != 16) {
                startHurt();
            }
            // The 0x10 flag is what updateGroup looks for to decide the group is engaged.
            if (action > 100) {
                flags |= 0x10;
            }
            return;
        }
    }

    private void face(Actor other) {
        facingRight = other.x >= x;
    }
}
