public final class Actor implements Settings, GlyphIndexTable {

    public int depth; public int spawnId;
    private int fixedX; private int fixedY; // 8.8 fixed point
    public int posX; public int posY;
    public static int frameCounter; static long lastFrameTime=-1L;

    /**
     * state -1 marks an unused actor; reset2 treats state >= 0 as live.
     */
    public int flags; public int state = -1;

    public int health2 = 100; public int maxHealth = 100;

    public Actor target2;
    public int animKey;
    public int action; public Sprite sprite;
    public boolean facingLeft; public int velY; public int velX;
    public short[] stats = null;
    private Actor[] children = null; public int kind2;

    public int health;    public static int[][] pathCache = new int[100][];

    private int[] bounds;
    private int[] hitBox;
    private int[] coordsBase;
    private int camOffsetY;private int[] counters = null;private long[] longData = null;
    private int originX;
    private int mode2;
    private static boolean charging; private static int cycleLength;
    private boolean dead;
    private int attackTimer;
    private int phase=-1; private int lifeCount=5;
    private static boolean flashOn;

    private int ceilingTimer;
    private static boolean awaitingRelease;
    private static Actor chainLeader;
    public int state2=0;
    static boolean debugMode2;
    private int attackX = -1; private int attackY = -1;
    private static boolean exploded;
    private int layer = 1;
    private static boolean enabled;
    private Actor parent;
    public static int bonus;
    public static int levelTime; private int[] childIds = new int[4]; private int linkedFrame=-1;
    private int[] chainIndices = new int[4];
    private static int[] tables;
    private int argument;
    private int arrivalAction;
    private int stepCounter;
    private int knockbackX;
    private static int cameraYAnchor; private static Actor focus2; private static int[] maxHealthTable;
    private static int activeSlot;
    public static Actor active;
    public static int difficulty;

    private boolean toggles[] = null;
    private static boolean isLocked;
    private static int ammo; private static int cooldown2; private static int originY;
    private static boolean paused; public static boolean debugMode3;
    private static boolean changed;
    private static Actor cursorSprite; private static Actor arrowRight; private static Actor arrowLeft;
    private static int[] cacheHint; private static int[] frameSetB;
    private static int[] pathSteps;
    private static int[] kindsB;
    private static int bonusCount2;
    private static Actor[] actorPool;
    private static int poolCount;
    static boolean debugFlag;

    private int delayMs = 0; private int moveStep = 0;

    public static boolean clampX;
    public static int clampMinX; public static int clampMaxX;
    public static int activeIndex;
    public static boolean cameraLocked;
    private static boolean suspended;
    private static boolean enemyActive;
    public static short[][] spriteFrames;

    public static void reset2() { charging=false; cycleLength=1; active=null; frameCounter=0;
        // Clears all 100 cached paths and the player reference, so the next level rebuilds them.
        for(int i=0;i<100;i++) pathCache[i]=null; GameCanvas.player=null;
        cameraLocked=false; activeSlot=-1; bonus=0; cooldown2=0; ammo=0; bonusCount2=0;
        poolCount=0; debugMode2=false; cursorSprite=null; arrowRight=null; arrowLeft=null;
        cacheHint=null; frameSetB=null; chainLeader=null; paused=false;
        focus2=null; debugMode3=false; isLocked=false; changed=false;
        // pathSteps must already be allocated, because its length is read here.
        for(int i=0;i<pathSteps.length;i++) pathSteps[i]=0;
        cameraYAnchor=-1; setCameraLock(false, false); flashOn=false; awaitingRelease=false;
        exploded=false; enabled=false; kindsB=null; difficulty=-1; activeIndex=-1; enemyActive=false;
        if(!debugFlag){ if(poolCount>0){ for(int i=0;i<2;i++){ if(actorPool!=null && actorPool[i]!=null && actorPool[i].state>=0){ actorPool[i].state=-1; poolCount--; } } } }
    }

    public Actor(int dataLen, short[] data) {
        this.kind2 = data[0];
        this.animKey = data[1];
        this.posX = data[2];
        this.posY = data[3];
        // In depth-type levels (type 2), the row value data[3] becomes depth and posY restarts at
        // 0. The exceptions are kind 61, fixed at 55, and kind 20, taken from data[7].
        if ( GameCanvas.levelTypes[GameCanvas.currentMode] == 2) {
            this.depth = data[3];
            this.posY = 0;
            if (this.kind2 == 61) {
                this.posY = 55;
            }
            else if (this.kind2 == 20) {
                this.posY = data[7];
            }
        }
        // Example in 8.8 fixed point: posX 10 gives fixedX 2560.
        this.fixedX = posX << 8;
        this.fixedY = posY << 8;
        this.facingLeft = (data[6] & 1) != 0;
        this.flags = data[6];

        // A kind whose table entry is -1 gets no sprite. The cases below that write sprite.layer
        // need a kind that has an entry.
        if (GlyphIndexTable.lookupTable[kind2] != -1) {
            this.sprite = GameCanvas.getSprite(GlyphIndexTable.lookupTable[kind2]);
        }
        // dataLen must not exceed data.length. The switch also reads fixed indices up to 18, which
        // must exist in data.
        this.stats = new short[dataLen];

        for (int i = 0; i < dataLen; i++) {
            this.stats[i] = data[i];
        }

        this.action = 100;
        // Cases that end with "break setup" skip the shared defaults below. Cases 19, 41, 54, 57,
        // 62 and 67 leave with a plain break, so they get action 100, health 1 and a sprite layer
        // of 1.
        setup:
        {
            switch (this.kind2) {
                case 0:
                    originY = this.posY;
                    this.action = 101;
                    GameCanvas.inputMode = 52;
                    this.health = GameCanvas.inputMode;
                    this.stepCounter = 0;
                    this.maxHealth = 100;
                    this.health2 = 100;
                    this.sprite.layer = this.health2;
                    snapToRow();
                    if (GameCanvas.levelTypes[GameCanvas.currentMode] == 2) {
                        clampX = true;
                        // Bounds the player to CLAMP_MARGIN on each side of its spawn X. Depth is
                        // stored as fixed point in levelTime.
                        clampMinX = this.posX - Settings.CLAMP_MARGIN;
                        clampMaxX = this.posX + Settings.CLAMP_MARGIN;
                        GameCanvas.levelTime = this.depth << 8;
                    }
                    break setup;
                case 1:
                    this.action = 300;
                    this.flags |= 0x80;
                    break setup;
                case 2:
                    this.action = 300;
                    this.originX = data[4];
                    this.argument = data[7];
                    this.knockbackX = data[8];
                    this.mode2 = data[9];
                    this.arrivalAction = data[10];
                    this.ceilingTimer = data[11];
                    this.spawnId = data[14];
                    // target2 is looked up only when spawnId is positive; otherwise it stays null.
                    // The 0x10 flag is added only when the target is kind 65.
                    if (this.spawnId > 0) {
                        this.target2 = GameCanvas.findActorById(this.spawnId);
                    }
                    this.flags |= 0x80;
                    if (target2 != null && target2.kind2 == 65) {
                        this.flags |= 0x10;
                    }
                    break setup;
                case 4:
                    this.action = 0;
                    this.argument = data[11];
                    this.spawnId = data[12];
                    this.attackTimer = data[13];
                    this.mode2 = data[14];
                    this.arrivalAction = 0;
                    // Each of data[16..18] adds its table entry only when it is a valid index. A
                    // negative or out-of-range index adds nothing, and a repeated index ORs the
                    // same bits again with no extra effect. The tables array must be set before
                    // kind 4 is built.
                    if (data[16] >= 0 && data[16] < tables.length) {
                        this.arrivalAction |= tables[data[16]];
                    }
                    if (data[17] >= 0 && data[17] < tables.length) {
                        this.arrivalAction |= tables[data[17]];
                    }
                    if (data[18] >= 0 && data[18] < tables.length) {
                        this.arrivalAction |= tables[data[18]];
                    }
                    this.flags |= 0x80;
                    break setup;
                case 7:
                    this.action = 302;
                    this.arrivalAction = data[7];
                    this.originX = data[8];
                    this.spawnId = data[11];
                    this.mode2 = data[12];
                    if (this.mode2 == 1) {
                        this.flags |= 0x10;
                    }
                    break setup;
                case 9:
                    this.arrivalAction = data[7];
                    this.ceilingTimer = data[8];
                    this.argument = data[9];
                    this.knockbackX = data[4];
                    this.action = 1;
                    // A starting data[5] of 0 or 1 replaces action 1 with 100.
                    if (data[5] == 0 || data[5] == 1) {
                        this.action = 100;
                    }
                    this.spawnId = data[10];
                    break setup;
                case 15:
                    this.originX = data[4];
                    this.health2 = this.maxHealth = data[7];
                    break setup;
                case 19:
                case 41:
                case 57:
                case 62:
                case 67:
                    break;
                case 20:
                    // Attack offsets are in 8.8 fixed point, so 12 << 8 is 3072.
                    this.attackX = 12 << 8;
                    this.attackY = 8 << 8;
                    this.counters = new int[1];
                    this.counters[0] = 100;
                    GameCanvas.bonusTally++;
                    this.action = 100;
                    this.maxHealth = 1;
                    this.health2 = 1;
                    this.sprite.layer = this.health2;
                    break setup;
                // Falls through into case 21, so kind 133 gets two child slots plus the kind 21
                // action and layer.
                case 133:
                    this.children = new Actor[2];
                case 21:
                    this.action = 100;
                    this.layer = 2;
                    break setup;
                case 29:
                    this.action = 100;
                    this.maxHealth = 1;
                    this.health2 = 1;
                    this.sprite.layer = this.health2;
                    this.camOffsetY = 3 << 8;
                    break setup;
                case 32:
                    this.flags |= 0x10;
                    break setup;
                case 34:
                    this.bounds = new int[4];
                    this.hitBox = new int[4];
                    this.coordsBase = new int[4];
                    this.bounds[0] = this.posX;
                    this.bounds[1] = this.posY;
                    this.bounds[2] = this.bounds[0] + data[7];
                    this.bounds[3] = this.bounds[1] + data[8];
                    this.flags |= 0x10;
                    this.flags |= 0x80;
                    break setup;
                case 37:
                    this.action = 101;
                    GameCanvas.inputMode = 52;
                    this.health = GameCanvas.inputMode;
                    this.stepCounter = 0;
                    this.maxHealth = 100;
                    this.health2 = 100;
                    this.sprite.layer = this.health2;
                    if (data[7] <= 0) {
                        GameCanvas.coinCount = 3 << 8;
                    } else {
                        GameCanvas.coinCount = (-(data[7] << 8));
                    }
                    this.camOffsetY = 3 << 8;
                    GameCanvas.coinCount = 3 << 8;
                    this.attackX = 22 << 8;
                    this.attackY = 12 << 8;
                    this.flags |= 0x10;
                    break setup;
                case 42:
                    this.action = 102;
                    this.argument = data[7];
                    this.spawnId = data[8];
                    // A starting data[5] of 0 or 1 replaces action 102 with -10.
                    if (data[5] == 1 || data[5] == 0)
                        this.action = -10;
                    this.mode2 = data[4];
                    break setup;
                case 47:
                    if ((this.flags & 0x20) == 0) {
                        this.flags |= 0x10;
                    }
                    this.action = 98;
                    this.originX = data[11] << 8;
                    this.argument = data[12];
                    this.knockbackX = 0;
                    this.mode2 = data[4];
                    // mode2 0 or 2 moves horizontally between X limits at speed velX. Any other
                    // mode moves vertically between Y limits at speed velY.
                    if (this.mode2 != 0 && this.mode2 != 2) {
                        this.arrivalAction = this.posY + data[8];
                        this.ceilingTimer = this.posY + data[8] + data[10];
                        this.velX = 0;
                        this.velY = this.originX;
                    } else {
                        this.arrivalAction = this.posX + data[7];
                        this.ceilingTimer = this.posX + data[7] + data[9];
                        this.velX = this.originX;
                        this.velY = 0;
                    }
                    // Orders the travel limits so arrivalAction is always the smaller one.
                    // Example: posX 100, data[7] 50, data[9] -80 gives 150 and 70, which are
                    // swapped to 70..150.
                    if (this.arrivalAction > this.ceilingTimer) {
                        int swap = this.arrivalAction;
                        this.arrivalAction = this.ceilingTimer;
                        this.ceilingTimer = swap;
                    }
                    this.state2 = 1;
                    // data[5] == 0 keeps the limits but starts the platform stopped.
                    if (data[5] == 0) {
                        this.state2 = 0;
                        this.velX = 0;
                        this.velY = 0;
                    }
                    break setup;
                case 54:
                    // Only data[5] values 1 and 3 set the attack offsets. Both paths then take the
                    // shared defaults.
                    if (data[5] != 1 && data[5] != 3) {
                        break;
                    }
                    this.attackX = 170 << 8;
                    this.attackY = 8 << 8;
                    break;
                case 61:
                    // The newest kind 61 actor replaces any earlier one as currentLayer.
                    GameCanvas.currentLayer = this;
                    this.flags |= 0x10;
                    this.action = 100;
                    this.maxHealth = 1;
                    this.health2 = 1;
                    this.sprite.layer = this.health2;
                    this.counters = new int[13];
                    this.camOffsetY = 3 << 8;
                    break setup;
                case 63:
                    this.attackX = 50 << 8;
                    this.attackY = 5 << 8;
                    break setup;
                case 81:
                    this.children = new Actor[1];
                    break setup;
                case 82:
                    this.flags |= 0x10;
                    this.children = new Actor[3];
                    this.counters = new int[1];
                    break setup;
                case 83:
                    this.action = this.stats[9];
                    this.flags |= 0x10;
                    break setup;
                // data[5] is overwritten after stats was copied, so stats[5] keeps the level value
                // while setAction below receives data[7].
                case 84:
                    data[5] = data[7];
                    if (this.stats[8] >= 0) {
                        this.flags |= 0x10;
                    }
                    this.action = 99;
                    break setup;
                case 85:
                    // currentRound must be a valid index into maxHealthTable, which must already
                    // be set.
                    this.health = maxHealthTable[GameCanvas.currentRound];
                    this.counters = new int[4];
                    this.longData = new long[1];
                    break setup;
                case 86:
                    this.health = maxHealthTable[GameCanvas.currentRound];
                    this.counters = new int[3];
                    this.counters[2] = 0;
                    this.longData = new long[1];
                    break setup;
                case 88:
                    this.action = -10;
                    this.layer = 3;
                    this.longData = new long[1];
                    break setup;
                // Falls through to the -10 action shared by kinds 92, 102 and 115.
                case 135:
                    this.children = new Actor[3];
                    this.counters = new int[1];
                case 92:
                case 102:
                case 115:
                    this.action = -10;
                    break setup;
                case 95:
                    this.action = 98;
                    this.flags |= 0x10;
                    this.spawnId = data[7];
                    if (this.spawnId > 0) {
                        this.target2 = GameCanvas.findActorById(this.spawnId);
                    }
                    break setup;
                case 98:
                    this.action = -10;
                    break setup;
                case 99:
                    this.delayMs = stats[7];
                    this.moveStep = stats[9];
                    break setup;
                case 100:
                    this.health = maxHealthTable[GameCanvas.currentRound];
                    this.toggles = new boolean[4];
                    break setup;
                case 101:
                    this.counters = new int[16];
                    // data[10] == 0 gives action -50; any other value gives 100.
                    if (data[10] == 0) {
                        this.action = -50;
                        break setup;
                    }
                    this.action = 100;
                    break setup;
                case 104:
                    this.action = this.stats[7];
                    break setup;
                case 105:
                    this.children = new Actor[4];
                    break setup;
                case 106:
                    this.counters = new int[3];
                    this.counters[0] = 10;
                    this.counters[1] = 75 << 8;
                    this.counters[2] = 100;
                    GameCanvas.bonusTally++;
                    break setup;
                case 108:
                    this.counters = new int[1];
                    this.longData = new long[1];
                    this.children = new Actor[8];
                    this.toggles = new boolean[1];
                    this.flags |= 0x10;
                    break setup;
                case 109:
                    this.counters = new int[1];
                    break setup;
                case 110:
                    this.health = 10;
                    this.counters = new int[2];
                    this.children = new Actor[4];
                    break setup;
                case 112:
                    this.action = 0;
                    this.children = new Actor[1];
                    this.toggles = new boolean[1];
                    this.toggles[0] = false;
                    this.flags |= 0x10;
                    break setup;
                case 114:
                    this.action = -9;
                    break setup;
                case 116:
                    this.action = this.stats[10];
                    break setup;
                case 117:
                    this.action = -10;
                    this.flags |= 0x10;
                    break setup;
                case 118:
                    // Mode 6 gets 22 child slots and a counter; every other mode gets a single
                    // slot.
                    if (GameCanvas.currentMode == 6) {
                        this.counters = new int[1];
                        this.children = new Actor[22];
                        this.health = 200;
                        break setup;
                    }
                    this.children = new Actor[1];
                    this.health = 200;
                    break setup;
                case 119:
                    this.counters = new int[5];
                    this.children = new Actor[14];
                    // Fills 12 of the 14 slots, leaving slots 12 and 13 null. active is cleared
                    // after each child, so none of them remains active when the loop ends.
                    for (int j = 0; j < 12; j++) {
                        this.children[j] = this.spawnChild(119, 45, 0, 100);
                        Actor.active = null;
                    }
                    this.health = 150;
                    break setup;
                case 130:
                    this.health = maxHealthTable[GameCanvas.currentRound];
                    this.counters = new int[6];
                    this.counters[4] = 0;
                    this.longData = new long[1];
                    break setup;
                case 131:
                    this.flags |= 0x10;
                    break setup;
                case 132:
                    this.health = maxHealthTable[GameCanvas.currentRound];
                    this.counters = new int[4];
                    this.longData = new long[1];
                    this.action = 200;
                    break setup;
                case 136:
                    this.health = 2400;
                    this.counters = new int[3];
                    this.longData = new long[1];
                    break setup;
                case 137:
                    this.action = -50;
                    break setup;
                case 138:
                    this.action = 0;
                    this.phase = stats[7];
                    this.flags |= 0x10;
                    this.linkedFrame = stats[18];
                    this.lifeCount = stats[19];

                    // stats[8..11] fill childIds[0..3]. In phase 0, the chain angles become 0, 90,
                    // 180 and 270.
                    for (int i = 8; i < 12; i++) {
                        this.childIds[i - 8] = stats[i];

                        if (this.phase == 0) {
                            this.chainIndices[i - 8] = (i - 8) * 90;
                        }

                    }
                    // Phase 1 moves the first chain index to -270 when the third child is missing
                    // or the second one is present.
                    if (this.phase == 1 && (this.childIds[2] == -1 || this.childIds[1] != -1)) {
                        this.chainIndices[0] = -270;
                    }
                    break setup;
                case 139:
                    this.action = -10;
                    this.flags |= 0x10;
                    break setup;
                case 140:
                    this.health = maxHealthTable[GameCanvas.currentRound];
                    this.counters = new int[6];
                    this.children = new Actor[1];
                    this.action = 0;
                    break setup;
                case 141:
                    this.action = this.stats[7];
                    break setup;
                case 142:
                    this.action = 0;
                    break setup;
                case 145:
                    this.action = 0;
                    break setup;
                case 146:
                case 147:
                    this.action = this.stats[7];
                    break setup;
                case 148:
                    this.action = this.stats[7];
                    this.counters = new int[1];
                    break setup;
                default:
                    break setup;
            }
            // reached only by cases that leave the switch with a plain break
            this.action = 100;
            this.maxHealth = 1;
            this.health2 = 1;
            this.sprite.layer = this.health2;
        }
        setAction(data[5]);
        if (this.kind2 == 0) {

            dropToFloor();

            return;
        }

        // Reads state after setAction(data[5]) has run, so the box matches the starting state.
        // health2 here is data[7] from case 15. Example with health2 50 and a state other than 7
        // or 8: collY -7, collBot -82, fromRight 92, fromY2 54, giving a box 10 wide and 54 tall,
        // with verticalOffset 7. Java division truncates toward zero, so -165 * 50 / 100 gives
        // -82.
        if (this.kind2 == 15) {
            // collision boxes scaled by health2 percent

            int collY;
            int collBot;

            int fromRight;
            int fromY2;
            int verticalOffset;
            int tmp;
            if(state==8){
                collY=-12  * health2/100;
                collBot = -290 * health2/100;
                fromRight = 307 * health2/100;
                fromY2 = 173 * health2/100;
            }else if(state==7){
                collY=-14  * health2/100;
                collBot= -324 * health2/100;
                fromRight = 342 * health2/100;
                fromY2 = 192 * health2/100;
            } else{
                collY=-14  * health2/100;
                collBot= -165 * health2/100;
                fromRight = 184 * health2/100;
                fromY2 = 109 * health2/100;
            }
            int fromY3;
            fromY3 = collY + fromY2;
            tmp = collBot + fromRight;
            verticalOffset = 15  * health2/100;

            if (this.bounds == null) {
                this.bounds = new int[4];
                this.hitBox = new int[4];
                this.coordsBase = new int[4];
            }
            // Example with posX 200 and the numbers above: unflipped bounds X is 118..210, and
            // flipped is 190..282. The hitBox strip, verticalOffset wide, sits at the left edge
            // unflipped and at the right edge when flipped.
            if ((this.flags & 1) != 0) {
                // flipped: mirror X around posX
                this.bounds[0] = -tmp + this.posX;
                this.bounds[2] = -collBot + this.posX;
                this.hitBox[0] = this.bounds[2] - verticalOffset;
                this.hitBox[2] = this.bounds[2];
            } else {
                this.bounds[0] = collBot + this.posX;
                this.bounds[2] = tmp + this.posX;
                this.hitBox[0] = this.bounds[0];
                this.hitBox[2] = this.bounds[0] + verticalOffset;
            }
            this.bounds[1] = collY + this.posY;
            this.bounds[3] = fromY3 + this.posY;
            // The hitBox always covers the bottom verticalOffset rows of the box.
            this.hitBox[1] = this.bounds[3] - verticalOffset;
            this.hitBox[3] = this.bounds[3];
            // coordsBase is a separate copy of bounds, so later changes to bounds do not alter it.
            this.coordsBase[0] = this.bounds[0];
            this.coordsBase[1] = this.bounds[1];
            this.coordsBase[2] = this.bounds[2];
            this.coordsBase[3] = this.bounds[3];
            return;
        }

        if (this.kind2 == 7 || this.kind2 == 32 || this.kind2==4) {
            this.bounds = new int[4];
            this.hitBox = new int[4];
            this.coordsBase = new int[4];
            this.bounds[0] = data[7] + this.posX;
            this.bounds[1] = data[8] + this.posY;
            this.bounds[2] = this.bounds[0] + data[9];
            this.bounds[3] = this.bounds[1] + data[10];
            // With mode2 1, kind 7 uses data[7] and data[8] as absolute coordinates instead of
            // offsets from its position.
            if (this.kind2 == 7 && mode2 == 1) {
                this.bounds[0] = data[7];
                this.bounds[1] = data[8];
                this.bounds[2] = this.bounds[0] + data[9];
                this.bounds[3] = this.bounds[1] + data[10];
            }
            // For kind 4, coordsBase becomes the same array as bounds, so a write to one shows in
            // the other. The array allocated just above is dropped.
            if (this.kind2 == 4) {
                this.coordsBase = this.bounds;

            }


        } else if (this.kind2 == 2) {
            this.bounds = new int[4];
            this.hitBox = new int[4];
            this.coordsBase = new int[4];
            this.coordsBase[0] = (this.bounds[0] = this.posX);
            this.coordsBase[1] = (this.bounds[1] = this.posY);
            this.bounds[2] = this.bounds[0] + data[12];
            this.bounds[3] = this.bounds[1] + data[13];
            this.coordsBase[2] = this.bounds[2];
            this.coordsBase[3] = this.bounds[3];

        }else if (this.kind2 == 82 || this.kind2 == 108) {

        }        else {
            this.updateBounds();
        }


    }

    public final void dropToFloor() {
        // Depth-type levels keep posY from the constructor and also skip snapToRow.
        if ( GameCanvas.levelTypes[GameCanvas.currentMode] == 2) {
            return;
        } else {
            // step down until the move reports contact
            do {
                // velY is set to 1 only for the probing move and restored to 0 afterwards. Each
                // miss moves down 18 units, and the loop ends only when dead becomes true.
                velY = 1;
                moveAndAdjust(true);
                velY = 0;
                if (dead) {
                    break;
                }
                posY = posY + 18;
            } while (true);
        }
        snapToRow();
        return;
    }

    /**
     * Only effect types 0, 1 and 2 do anything; other values are ignored.
     */
    final void applyEffect(int effectType, int param) {
        switch (effectType) {
            // 0: add param to the action value
            case 0:
                // A zero param leaves action unchanged.
                if (param != 0) {
                    this.action += param;
                }
                break;

            // 1: flag change selected by param
            case 1:
                // param 1 clears bit 0x20, 0 sets it, and 2 sets bit 0x10. Any other param changes
                // nothing.
                if (param == 1) {
                    this.flags &= ~0x20;
                    break;
                }

                if (param == 0) {
                    this.flags |= 0x20;
                    break;
                }
                if (param == 2) {
                    this.flags |= 0x10;
                    break;
                }

                break;

            // 2: remove this actor
            case 2:
                // Removes this actor from the canvas; nothing else in this actor changes.
                GameCanvas.removeActor(this);

                break;

        }
    }


}
