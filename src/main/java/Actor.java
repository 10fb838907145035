import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
    private boolean dirty;
    private boolean onGround;
    public Sprite sprite;
    public Actor target;
    public Actor target2;
    public int velX;
    public int velY;
    private int camOffsetY;
    private int dashTimer;
    public int accelX;
    public int accelY;
    public int posX;
    public int posY;
    public int depth;
    public int groundState;
    public short[] stats;
    private Actor[] children;
    private int[] counters;
    private long[] longData;
    private boolean[] toggles;
    public static int[][] pathCache = new int[100][];
    public static int[] buffer = new int[100];
    public static int frameCounter = 0;
    private static int cameraX;
    private static int cameraY;
    private static int cursorPhase = 0;
    private static int counter = 0;
    private int lastAction = -1;
    private int destLimit;
    int actionTimer;
    private int anchorY;
    private boolean atEdge;
    private int arcLimit;
    private static int lastStateId;
    private static int aimTarget = -1;
    private static int[] bitTable = new int[32];
    static long lastFrameTime = -1;
    public boolean facingLeft;
    public int animKey;
    public int kind2;
    public int action;
    private int delay;
    private int fallDistance;
    public int health;
    private int cooldown3;
    private int timer;
    public boolean actionDone;
    public boolean scripted;
    private int arrivalAction;
    private int ceilingTimer;
    private int originX;
    private int argument;
    private int knockbackX;
    private int mode2;
    public int spawnId;
    private int attackTimer;
    public int health2 = 100;
    public int maxHealth = 100;
    public int hitCount;
    private int attackX = -1;
    private int attackY = -1;
    public static boolean debug = false;
    private static boolean charging;
    private static int cycleLength;
    private Actor parent;
    private static Actor focus2;
    public static Actor active;
    private static int cueTimer;
    private static int[] keyMap;
    private static int centerX;
    private static int centerY;
    private static int idleCount;
    private static int tileBelowFar;
    private static int leftTile;
    private static int actionCode;
    private static int mapHeight;
    private static int cursorX;
    private static int cursorY;
    private static int tileBelowLeft;
    private static int tileBelowRight;
    private static int leftRunLength;
    private static int coins;
    private boolean dead;
    private static boolean debugMode4;
    private static boolean leftBlocked;
    private static boolean rightBlocked;
    private static boolean adjusting;
    private static boolean drawingFlag;
    public static boolean paused;
    private static boolean allowSteer;
    private static boolean soundOn;
    private static boolean inAir;
    private static boolean pushing;
    private static boolean grounded;
    private static boolean isLocked;
    private static boolean enabled;
    private static boolean exploded;
    private static boolean cheatMode;
    private static boolean hideTitle;
    private static boolean bossActive;
    private static boolean climbing;
    private static boolean dangling;
    static boolean flagA;
    private static boolean crouchHeld;
    private static boolean attackQueued;
    private static int tileLeftMiddle;
    private static int tileRightMiddle;
    private static int tileLeftTop;
    private static int tileRightTop;
    private static int tileLeftBottom;
    private static int tileRightBottom;
    private static int menuIndex;
    private static int[] flagTable;
    public static Graphics graphics;
    private static int bonusCount;
    private static boolean attacked;
    static int[] cameraPos;
    private static int rowCounter;
    private static int colCounter;
    private static int[] cameraBounds;
    private static int pixelTableLength;
    static boolean debugMode2;
    public static int cameraScale;
    public static int frameCount;
    private static int cooldown2;
    private static int ammo;
    private static int cameraY2;
    private static int fallFrames;
    private static int idleFrames;
    private static int ammo2;
    private static int targetX;
    private static int targetY;
    private static int targetHealth;
    public static boolean clampX;
    public static int bestScoreA;
    public static int bestScoreB;
    public static int activeIndex;
    public static int bestScoreD;
    public static int frameSkip;
    public static boolean debugKeys;
    private static int gameTick;
    public static boolean cameraLocked;
    private static int bonusCount2;
    private static int highlightColor;
    private static boolean canStomp;
    private static boolean debugMode;
    private static boolean canStompFlag;
    private static int bumpStep;
    private static int hudCols;
    private static boolean flagR;
    private static boolean canApply;
    private static int cameraYAnchor;
    private static boolean armed;
    private boolean arrived;
    private boolean armed2;
    private int distance;
    private boolean closeEnough;
    private static int[] maxHealthTable;
    private static int[][] animTable;
    public static short[][] spriteFrames;
    public static int levelIndexA;
    public static int levelIndexB;
    public static int cameraX2;
    private int spawnTimer = 0;
    private static int lastSpawnUid = 0;
    private boolean alwaysAggro = false;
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
    public static byte[] rawData = new byte[32];
    private static int byteIndex = 0;
    private static boolean blinkOn = false;
    private static int attackTimer2 = 0;
    private static boolean flashOn = false;
    public int actionTimer2 = 10;
    private int layer = 1;
    private static boolean buttonLatched = false;
    private static boolean awaitingRelease = false;
    public int state2 = 0;
    private int animTick = 0;
    private int animTickB = 0;
    private static Actor chainLeader;
    private static int[] clipBounds;
    public static int bonus;
    public static int activeSlot;
    public static int difficulty;
    private static int[][] collisionTable;
    public static Actor current;
    public static boolean effectActive;
    public static int effectX;
    public static int effectY;
    public static int effectWidth;
    public static int effectHeight;
    public static int lastEventId = -1;
    public static int lastEventArg = -1;
    public static boolean hudVisible = true;
    public static boolean inputEnabled = true;
    public static int comboCount;
    public static int scoreBonus;
    public static boolean locked;
    public static int focusId = -1;
    public static boolean offsetEnabled;
    public static boolean busy;
    private static int[][] curveTable;
    private static int[][] lookupTable2;
    private static int[][] qteTable3;
    private static int[][] blockTable;
    private static int[][] pickupTable;
    private static int[][] qteTable6;
    public static int aiDisabled;
    public static int counterF;
    private static long lastCheckTime;
    public static int counterG;
    private static int lastSeed;
    private static int[] targetTypes;
    private static int[] kindsA;
    private static int[] kindsB;
    private static boolean enemyActive;
    public static boolean switchState;
    private static Actor[] actorPool;
    private static int poolCount;
    static boolean debugFlag;
    private static int margin;
    private static Actor cursorSprite;
    private static Actor arrowRight;
    private static Actor arrowLeft;
    private static int[] cacheHint;
    private static int[] frameSetB;
    private static int charge2;
    private static int chargeTimer;
    private static int chargeLevel;
    private int delayMs = 0;
    public long gameTime = 0;
    private int moveStep = 0;
    public static Actor focus;
    private int fireTimer = 0;
    private long dwellStartMs = 0;
    private static int killCount;
    private static int halfLength;
    private boolean blinkPending = false;
    private boolean chasing = false;
    private boolean faceRight = false;
    private int landTimer = 0;
    private static int landedRow;
    private boolean crouchFlag = false;
    private long lastLandTime = 0;
    private boolean blocked = false;
    private boolean chasing2 = false;
    private int crouchTimer = 0;
    private int duckTimer = 0;
    private int patrolX = 0;
    private int linkedId = -1;
    private static int tickA;
    private static int moveCount;
    private static int lastStage;
    private static int lastCrawlTick;
    private static int[] barEdges;
    private static int pathLength;
    private int pathTarget = -1;
    private int pathIndex = 0;
    private static boolean changed;
    private static int[] pathSteps;
    private static int pathStartA;
    private static int pathStartB;
    private static int fallbackState;
    private static int fallbackArg;
    static boolean canAct;
    static boolean pathFlag;
    static boolean autoRepeat;
	public boolean visible;
	private int hardLanding;
	public static boolean frozen = false;
	private static int[] actionKeys = {97, 98, 100, 100, 149, 151, 152, 265, 194, 195, 136, 65568, 65568, 65568, 16388, 65568,
			65568, 65568, 65568, 65568, 65568, 65568, 98, 100, 149, 265, 151, -1, -1, 195, 195, 136, 136};
	private static int tileAbove;
	static boolean stepping;
	private static int fallStartY;
	private static int[] offsets;
	public static short[][] frameTable;
	static boolean holdMode;
    private static int[] tables;
    private int stepCounter; private static int originY; public static boolean debugMode3;
    public static int clampMinX; public static int clampMaxX;
    private static boolean suspended;

    private static int sharedCounter;

    private static boolean auxFlag;

    public static int difficulty2;

    private static boolean pending;

    private static Actor sharedActor;
    private static int[] tempValues;
    static boolean sceneActive;
    private static boolean eventLatch;
    private static boolean scriptLatch;
    private static boolean cutsceneLatch;
    private static boolean triggerLatch;
    private static boolean spawnLatch;
    public static boolean specialMode;
    public static int tickCount;
    public static boolean bonusMode;
    public static byte[] frameData;
    private static Actor focusActor;
    public static int activeCount;
    private static int[] spawnSlots;
    public static Actor leaderActor;
    public static int[] intTable = new int[100];
    private static int sharedIndex;
    private static int sharedLimit;
    static long lastTime = -1L;
    private static Actor lastActor;
    private static int inputLock;
    private static boolean inputBlocked;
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
    public static boolean menuOpen;
    private static boolean frameFlag;
    private static boolean lastFrameFlag;
    private static boolean spawnFlag;
    private static boolean resetFlag;
    private static boolean exitFlag;
    private boolean stopped;
    public static short[][] shortTables;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    public static byte[] levelData;
    private static Actor heldActor;
    public static int hudValue;
    public static int hudMax;
    public static int hudStep;
    private static int[][] spawnTable;
    public static int levelWidth;
    public static int levelHeight;
    private static int[] spawnXs;
    private static int[] spawnYs;
    public static Actor selectedActor;
    private static int cycleTime;
    private static int halfCycle;
    private static boolean holding;
    private static int[] slotUsed;
    /**
     * Entry 0 is the action that a fresh attack starts with.
     */
    private static int[] attackStates = {97, 98, 100, 100, 149, 151, 152, 265, 194, 195, 136, 65568, 65568, 65568, 16388, 65568,
            65568, 65568, 65568, 65568, 65568, 65568, 98, 100, 149, 265, 151, -1, -1, 195, 195, 136, 136};
    private static boolean waiting;
    private static int pauseTimer;
    public static boolean showDebug;
    private static boolean inputLocked;
    private static boolean suppressSteer;
    private static boolean actionEnabled;
    private static boolean blocking;
    private static boolean dodging;
    private static boolean stunned;
    private static int jumpDirection;
    private static boolean attackArmed;
    private static boolean bladeOut;
    private static int[][] offsetTable;
    public static int checkpointX;
    public static int checkpointY;
    public static int checkpointRoom;
    public static byte[] data;
    private static int aimAngle;
    private static boolean aimDecreasing;
    private static Actor holder;
    private static int[][] pathTable;
    private static int[][] stateTable;
    public static int gameMode;
    private static long chargeStart;
    private static boolean attackDisabled;
    private static Actor lockedTarget;
    private static Actor aimMarker;
    private static int[] stateList;
    static boolean swimEnabled;
    private static boolean pullEnabled;
	private int hitTimer;
	public static int actorCount;
	private int fallDistance2;
	private static int waitCounter;
	private static int bumpDelta;
	public static short[][] shapeTable;
	public static byte[] frameBytes;
	private static int[] spawnTypes;
	private static int[] bonusTypes;
	private static int[] itemTypes;
	private static boolean lockCameraX;
    public static int[][] sharedRows = new int[100][];
    private static int[] stateCodes = {97, 98, 100, 100, 149, 151, 152, 265, 194, 195, 136, 65568, 65568, 65568, 16388, 65568,
            65568, 65568, 65568, 65568, 65568, 65568, 98, 100, 149, 265, 151, -1, -1, 195, 195, 136, 136};
    private static boolean platformMoving;
    private static int[] secondaryTypes;
    private static boolean	canGrab;
    private static int[] tempRectA;
    private static int[] tempRectB;
	static boolean sharedFlag;
	public static boolean statusFlag;
	private static int[] indexTable;
	public static short[][] dataTable;
	// actor the player hangs from
	private static Actor hangTarget;
	public static int gameSpeed;
    public static int[] sharedValues = new int[100];
    public int auxData;
    private static Actor cachedActor;
    private static int eventMode;
    private static int eventTimer;
    private static boolean renderFlag;
    private static boolean updateFlag;
    private static boolean inputFlag;
    public static short[][] paramTable;
    private static int[] tempBox = new int[4];
    private static Actor grabTarget;
    private static int[] tempBoxB;
    private static int[] tempBoxC;
    private static boolean paused2;
    private static boolean soundOn2;
    public static int best3;
    private static int[] frameSetA;
    public static int levelIndexC;
	public static int[] valueBuffer = new int[100];
	public static int globalCounter;
	private static boolean alarmTriggered;
	public static int globalOffsetX;
	public static int globalOffsetY;
	public static boolean detectionDisabled;
	public static short[][] actorTable;
	public static byte[] sSwitch;
	private static Actor hookedActor;
	private static int[][] levelTable;
	public static int effectTimer;
	public static int effectCount;
	public static int effectLimit;
	private static int[] pathX;
	private static int[] pathY;
	public static Actor globalTarget;
	static boolean renderEnabled;
    private int anchorX;
    private int anchorZ;
    private static int lastIndex = -1;
    public static boolean started;
    public static int modeFlags;
    public static short[][] shortData;
    public static byte[] byteData;
    private static int[][] primaryGrid;
    private static int[][] secondaryGrid;
    private static int spawnX;
    private static int spawnY;
    private static int spawnCount;
    private static int[] scratch;
    public static int frameDelay;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private boolean detached = false;
    public static byte[] resourceData;
    public static Actor triggeredActor;
    private static int markerWidth;
    private static int markerHeight;
    /**
     * Shared by every climber. It is filled from stats[10] of whichever climber updates first
     * while it holds -1.
     */
    private static int chaseRange = -1;
    /**
     * Shared by every bouncer, so a hit from one delays damage from all of them.
     */
    private static int lastHitFrame;
   private static boolean attackBlocked;
   private static boolean attackEnded;
  private int state4;
  private int state5;
  static long lastTick = -1L;
  private static boolean sleepFlag;
  public static int markerX;
  public static int markerY;
  public static byte[] byteTable;
  private static int[] effectImages;

    // back to the spawn point of the level data (stats[2], stats[3]), at rest
    final void resetPosition() {
        this.posX = this.stats[2];
        this.posY = this.stats[3];
        this.fixedX = this.posX << 8;
        this.fixedY = this.posY << 8;
        this.velX = this.velY = this.accelX = this.accelY = 0;
    }

    /**
     * Leaves bounds null, so updateBounds must run before anything reads bounds, such as setAction
     * from state 28 to 23. The position is kept: an event's end resets the player where it stands.
     */
    final void reset() {
        this.bounds = null;
        this.hitBox = null;
        this.coordsBase = null;
        this.target = null;
    }

    /**
     * Flag 256 marks an actor as someone's target2. The old link loses the flag before the new one
     * gains it, so relinking the same actor leaves it set.
     */
    private void setLinked(Actor linked) {
        if(this.target2 != null) {
            this.target2.flags &= -257;
            this.target2 = null;
        }

        if(linked != null) {
            this.target2 = linked;
            linked.flags |= 256;
        }

    }

    final void setAction(int code) {
        // Sounds play only for kind 0; other kinds change state silently.
        if(this.kind2 == 0) {
            if(code == 186) {
                this.health = 0;
            } else if(code != 54 && code != 141 && code != 9) {
                if(code == 50) {
                    GameCanvas.playSfx(27, 0, 4);
                } else if(code == 5) {
                    GameCanvas.playSfx(24, 1, 4);
                } else if(code == 13) {
                    GameCanvas.playSfx(29, 1, 4);
                } else if(code == 6) {
                    GameCanvas.playSfx(21, 1, 4);
                } else if(code == 93) {
                    GameCanvas.playSfx(27, 0, 4);
                } else if(code == 94) {
                    GameCanvas.stopAllSounds();
                } else if(code != 121 && code != 122) {
                    if(code == 151) {
                        GameCanvas.playSfx(27, 1, 4);
                    } else if(code != 281 && code != 279 && code != 266 && code != 279) {
                        if(isSolidTile(code) && (cooldown2 == 1 || cooldown2 != 2)) {
                            GameCanvas.playSfx(57, 1, 4);
                        }
                    } else {
                        GameCanvas.playSfx(56, 0, 4);
                    }
                } else {
                    GameCanvas.playSfx(57, 1, 4);
                }
            } else {
                GameCanvas.playSfx(-1, 1, 4);
            }

            // Going from state 28 to 23 moves posY down by the current bounds height. bounds must
            // be set here, which is not the case right after reset.
            if(code == 23 && this.state == 28) {
                this.posY += this.bounds[3] - this.bounds[1];
            }
        }

        // Repeating the current code changes nothing, so a running animation is not restarted.
        if(code != this.state) {
            // Leaving state 24 does not overwrite lastState, so lastState keeps the state from
            // before 24.
            if(this.state != 24) {
                this.lastState = this.state;
            }
            this.state = code;
            this.frame = 0;
            this.cooldown = 0;
            this.mode = 0;
            // Clearing flag 64 unfreezes the animation, and frame 0 with cooldown 0 starts the new
            // state from its first tick.
            this.flags &= -65;
            this.dirty = true;
            this.onGround = false;
            if(this.kind2 == 0) {
                // Stamps when the kind 0 actor last changed state.
                lastFrameTime = System.currentTimeMillis();
            }

            // For kind 0, entering these states records the Y they began at in fallStartY.
            if(this.kind2 == 0 && (code == 23 || code == 24 || code == 15 || code == 7 || code == 22 || code == 108)) {
                fallStartY = this.posY;
            }
        }

    }

    /**
     * True only on the tick the animation wrapped. It then pins the last frame so a one-shot
     * animation does not show frame 0 again.
     */
    boolean isAnimDone() {
        if(this.onGround) {
            this.frame = this.sprite.getFrameCount(this.state) - 1;
        }

        return this.onGround;
    }

    /**
     * Jumps to the last frame of the current action, so it ends on the next animation step.
     */
    private void playToEnd() {
        this.frame = this.sprite.getFrameCount(this.state) - 1;
        this.cooldown = 0;
    }

    private void drawSprite(int viewX, int viewY) {
        Graphics gfx = graphics;
        if(this.sprite == null) {
            return;
        }
        int drawX = this.posX;
        int drawY = this.posY;
        int bottomY = -1;
        if(GameCanvas.levelTypes[GameCanvas.currentMode] == 2) {
            if(this.kind2 != 41 && this.kind2 != 54 && this.kind2 != 57 && this.kind2 != 19 && this.kind2 != 67 && this.kind2 != 37 && this.kind2 != 43 && this.kind2 != 61 && this.kind2 != 20 && this.kind2 != 62 && this.kind2 != 63 && this.kind2 != 52 && this.kind2 != 29) {
                // Kinds not in this list are drawn at their own position with a fixed value of
                // 100.
                this.hitCount = 100;
            } else {
                // scale by depth and project the position toward the HUD anchor
                int delta = this.depth - (GameCanvas.levelTime >> 8);
                int scale;
                // Perspective scale from depth relative to level time. For delta 50 it is
                // 15*(-137)*100 / (-8600) = 23, for delta 100 it is 7, and at delta 187 it is 0,
                // so nearer actors get a larger scale. The sign flip keeps it non-negative.
                if((scale = 15 * (delta - 187) * 100 / (delta * -172)) < 0) {
                    scale = -scale;
                }

                // hitCount holds the scale doubled by default, so scale 50 gives 100, the same
                // value unlisted kinds get.
                this.hitCount = scale << 1;
                if(this.kind2 == 52) {
                    this.hitCount = scale << 2;
                } else if(this.kind2 == 61) {
                    this.hitCount = scale * 5;
                    int cap = 200;
                    if(GameCanvas.debugMode) {
                        cap = 140;
                    }

                    // For kind 61 the value is held below the cap. With scale 45, 225 becomes 199,
                    // or 139 in debug mode.
                    if(this.hitCount >= cap) {
                        this.hitCount = cap - 1;
                    }
                } else if(this.kind2 == 29) {
                    this.hitCount = scale * 10;
                } else if(this.kind2 == 20) {
                    this.hitCount = scale;
                } else if(this.kind2 == 63) {
                    this.hitCount = scale << 1;
                }

                // Offsets from the HUD anchor are multiplied by scale/50. Scale 50 leaves drawX
                // equal to posX, and scale 25 halves its distance from hudX. Y is flipped around
                // the line at 137.
                int dx = scale * (this.posX - GameCanvas.hudX) / 50;
                int dy = scale * (-this.posY + 137 - GameCanvas.hudY) / 50;
                // bottomY is the projected baseline at 137 + 10. It stays -1 outside this branch,
                // and the layer draw for kinds 37 and 67 further down can only run after this
                // branch has set it.
                int baseY = scale * (137 - GameCanvas.hudY - -10) / 50;
                drawX = dx + GameCanvas.hudX;
                drawY = dy + GameCanvas.hudY;
                bottomY = baseY + GameCanvas.hudY;
            }

            // In this level type maxHealth and the sprite layer follow hitCount directly. In other
            // level types they ease toward it below.
            this.maxHealth = this.hitCount;
            this.sprite.layer = this.hitCount;
        } else if(this.hitCount != 0 && this.hitCount != this.maxHealth) {
            // Eases maxHealth halfway toward hitCount each frame and snaps it once within 1. From
            // 60 toward 100 it goes 80, 90, 95, 97, 98, then 100.
            this.maxHealth = (this.hitCount + this.maxHealth) / 2;
            if(Math.abs(this.hitCount - this.maxHealth) <= 1) {
                this.maxHealth = this.hitCount;
            }

            this.sprite.layer = this.maxHealth;
        }

        if(this.cooldown >= 0) {
            // An invisible sprite still paints through paintTile but skips every layer and effect
            // step below.
            if(!this.sprite.visible) {
                this.sprite.paintTile(gfx, this.state, this.frame, drawX, drawY, this.flags, viewX, viewY);
                return;
            }

            if(this.kind2 == 20) {
                if(this.state == 4) {
                    this.sprite.setFlags(0);
                }

                if(this.state == 5) {
                    this.sprite.setFlags(1);
                }
            } else if(this.kind2 == 37) {
                this.sprite.map.setPalette(GameCanvas.directionTable[GameCanvas.currentLevel][0]);
                this.sprite.map.setDataSlot(GameCanvas.directionTable[GameCanvas.currentLevel][1]);
            }

            if(this.kind2 == 20) {
                // Kind 20 scales its layer by counters[0] as a percentage, so counters must be
                // allocated for it. A value of 50 halves the layer.
                this.sprite.layer = this.sprite.layer * this.counters[0] / 100;
            }

            if(GameCanvas.levelTypes[GameCanvas.currentMode] == 2 && this.attackX != -1 && this.attackY != -1 && (this.kind2 == 37 || this.kind2 == 67)) {
    
    if(this.state == 209) {
    
    }
    TileMap layerMap = GameCanvas.backgroundLayers[6];
    Graphics gfx2 = graphics;
    int localY = bottomY - viewY;
    int localX = drawX - viewX;
    Graphics layerGfx = gfx2;
    TileMap layerMap2 = layerMap;
    layerMap.drawAnimationFrame(layerGfx, 0, 0, localX, localY, 0, 0, 0);
            }

            // Layer values -1 and 100 count as no effect, so the effect parameter is only written
            // for an actual scale.
            if(!this.isSpecialAction() && this.sprite.layer != -1 && this.sprite.layer != 100) {
                GameCanvas.setDirtyFlag(11, false);
                int layer = this.sprite.layer;

                GameCanvas.effectParams[11][1] = layer;
            }

            int drawState = this.state;
            if(this.kind2 == 54 || this.kind2 == 20 || this.kind2 == 62 || this.kind2 == 57) {
                Actor self = this;
                int stride = 0;
                int rowIndex = 0;
                if(self.kind2 == 20) {
                    stride = 2;
                }

                // Layer bands pick a row, but only kind 20 has a nonzero stride, so drawState
                // equals state for the other kinds. For kind 20 a layer of 85 selects row 3 and
                // draws state + 6.
                if(self.sprite.layer <= 60) {
                    rowIndex = 5;
                } else if(self.sprite.layer > 60 && self.sprite.layer <= 70) {
                    rowIndex = 4;
                } else if(self.sprite.layer > 70 && self.sprite.layer <= 80) {
                    rowIndex = 0;
                } else if(self.sprite.layer > 80 && self.sprite.layer <= 90) {
                    rowIndex = 3;
                } else if(self.sprite.layer > 90 && self.sprite.layer <= 150) {
                    rowIndex = 2;
                } else if(self.sprite.layer > 150) {
                    rowIndex = 1;
                }

                drawState = self.state + rowIndex * stride;
            }

            TileMap map = this.sprite.map;
            int frameNo = this.frame;
            int flagBits = this.flags;
            int screenY = drawY - viewY;
            int screenX = drawX - viewX;
            int frameIdx = frameNo;
            int stateIdx = drawState;
            Graphics graphics = gfx;
            TileMap layerRef = map;
            map.drawAnimationFrame(graphics, stateIdx, frameIdx, screenX, screenY, flagBits, 0, 0);
            if(!this.isSpecialAction()) {
                // The mask is the complement of 3552 and clears bits 32, 64, 128, 256, 1024 and
                // 2048 after each draw by a kind other than 61, 52 or 57.
                GameCanvas.dirtyFlags &= -3553;
            }

            if(this.kind2 == 61 && awaitingRelease) {
                GameCanvas.sprites[21].paintAnimated(Actor.graphics, 0, true, Settings.displayWidth / 2, 130, 0);
                return;
            }
        } else {
            // A negative cooldown means the actor is not animated. A non-negative state picks the
            // image; otherwise frame is used as an offset index.
            if(this.state >= 0) {
                this.sprite.paintAt(gfx, this.state, drawX, drawY, this.flags);
                return;
            }

            if(this.frame >= 0) {
                this.sprite.paintOffset(gfx, this.frame, drawX, drawY, this.flags, viewX, viewY);
            }
        }

    }

    private boolean isSpecialAction() {
        return this.kind2 == 61 || this.kind2 == 52 || this.kind2 == 57;
    }

    private void updateAnim() {
        // While clearOnNext is set, only the background sprite and sprites[11] keep animating;
        // every other actor is held.
        if(!GameCanvas.clearOnNext || this.sprite == GameCanvas.backgroundSprite || this.sprite == GameCanvas.sprites[11]) {
            this.stepAnim();
        }

    }

    private void stepAnim() {
        // While fast-forwarding, frames advance on only one tick out of every bonusTimer ticks.
        // bonusTimer must be nonzero then, or the modulo throws ArithmeticException.
        if(GameCanvas.fastForward && GameCanvas.cameraY % GameCanvas.bonusTimer != GameCanvas.bonusTimer - 1) {
            return;
        }
        this.onGround = false;
        int ticks;
        // Flag 64 or a negative cooldown freezes the animation. setAction clears flag 64, so a
        // state change always resumes it.
        if((this.flags & 64) == 0 && this.sprite != null && this.cooldown >= 0) {
            // The tick count per frame comes from getFrameDuration. Zero holds the current frame for as
            // long as it is returned.
            if((ticks = this.sprite.getFrameDuration(this.state, this.frame)) == 0) {
                return;
            } else {
                ++this.cooldown;
                ++this.mode;
                // With a count of 3 the frame advances on every third call. cooldown counts ticks
                // within the frame, while mode keeps counting across frames until the next
                // setAction.
                if(ticks > this.cooldown) {
                    return;
                } else {
                    this.cooldown = 0;
                    ++this.frame;
                    if(this.frame >= this.sprite.getFrameCount(this.state)) {
                        // On wrap the frame returns to 0 and onGround is set for this tick only.
                        // The next call clears it, so it marks a completed loop, not ground
                        // contact.
                        this.frame = 0;
                        this.onGround = true;
                    }
                    return;
                }
            }
        } else {
            return;
        }
    }

    public Actor() {}

    /**
     * Centres posX on the current pose's bounds before switching, so the new action starts where
     * the old pose stood.
     */
    private void alignCenter(int newAction) {
        if(this.onGround) {
            this.frame = this.sprite.getFrameCount(this.state) - 1;
        }
        this.updateBounds();
        this.posX = this.bounds[0] + this.bounds[2] >> 1;
        this.setAction(newAction);
    }

    /**
     * Like alignCenter, but also puts posY on the bottom of the current bounds.
     */
    private void alignCenterBottom(int newAction) {
        if(this.onGround) {
            this.frame = this.sprite.getFrameCount(this.state) - 1;
        }
        this.updateBounds();
        this.posX = this.bounds[0] + this.bounds[2] >> 1;
        this.posY = this.bounds[3];
        this.setAction(newAction);
    }

    /**
     * Zeroes the player's velocity and acceleration on both axes. The two helpers below do this
     * for one axis each.
     */
    private static void clearMotion() {
        Actor actor = GameCanvas.player;
        GameCanvas.player.velY = 0;
        actor.velX = 0;
        Actor actor2 = GameCanvas.player;
        GameCanvas.player.accelY = 0;
        actor2.accelX = 0;
    }

    private static void clearMotionX() {
        Actor actor = GameCanvas.player;
        GameCanvas.player.accelX = 0;
        actor.velX = 0;
    }

    private static void clearMotionY() {
        Actor actor = GameCanvas.player;
        GameCanvas.player.accelY = 0;
        actor.velY = 0;
    }

    // mask bits pick the horizontal and vertical anchor; bit 0 applies the action after repositioning
    private void alignToBox(int newAction, int mask) {
        // A finished animation is pinned to its last frame so the bounds come from the final pose.
        if(this.onGround) {
            this.frame = this.sprite.getFrameCount(this.state) - 1;
        }
        // With bit 1 clear, the new action is applied first and its bounds are used. With bit 1
        // set, the old bounds place the actor and the action switches last.
        if((mask & 1) == 0) {
            this.setAction(newAction);
            this.updateBounds();
        }
        // Within each axis the first matching bit wins. Bit 16 below is applied on top of whatever
        // vertical choice was made.
        if((mask & 2048) != 0) {
            this.posX = this.bounds[0];
        } else if((mask & 4096) != 0) {
            this.posX = this.bounds[2];
        } else if((mask & 4) != 0) {
            int center = this.bounds[0] + this.bounds[2] >> 1;
            // Shifts by the gap to the static centerX, so the box centre rather than posX lands on
            // it.
            this.posX += centerX - center;
        } else if((mask & 8) != 0) {
            // Snaps posX to the centre of its 18-pixel column: 40 has remainder 4 and becomes 45.
            // For a negative posX the remainder is negative too, so -4 becomes 9.
            this.posX -= this.posX % 18 - 9;
        }
        if((mask & 64) != 0) {
            this.posY = this.bounds[1];
        } else if((mask & 128) != 0) {
            this.posY = this.bounds[3];
        } else if((mask & 8192) != 0) {
            // Floors the box bottom to the 18-pixel grid and steps one pixel back, so a bottom of
            // 40 gives 35.
            this.posY = this.bounds[3] / 18 * 18 - 1;
        } else if((mask & 16384) != 0) {
            // Rounds the box bottom to the nearest grid line before stepping back: 40 gives 35 and
            // 46 gives 53.
            this.posY = (this.bounds[3] + 9) / 18 * 18 - 1;
        } else if((mask & 256) != 0) {
            // Floors the box top the same way, so a top of 40 gives 35.
            this.posY = this.bounds[1] / 18 * 18 - 1;
        } else if((mask & 512) != 0) {
            // Moves to the last pixel of the row holding the box top, so a top of 40 gives 53.
            this.posY = (this.bounds[1] / 18 + 1) * 18 - 1;
        } else if((mask & 32) != 0) {
            int center;
            center = this.bounds[1] + this.bounds[3] >> 1;
            // Shifts by the gap to the static centerY, so the box's vertical centre lands on it.
            this.posY += centerY - center;
        } else if((mask & 1024) != 0) {
            // Adds the distance from the box top to posY once more, so posY 50 with a top of 30
            // becomes 70.
            this.posY += this.posY - this.bounds[1];
        }
        if((mask & 16) != 0) {
            this.posY -= this.posY % 18 - 9;
        }
        if((mask & 1) != 0) {
            this.setAction(newAction);
        }
    }

    /**
     * Picks the death animation from the player's state and centres it vertically on centerY with
     * the new action applied first. It then lowers it 9 pixels, half an 18-pixel cell, and sets a
     * constant vertical acceleration of 1024.
     */
    private void startDying(int speedY) {
        int deathAnim;
        if(this == GameCanvas.player && this.state == 16) {
            deathAnim = 25;
        } else if(this == GameCanvas.player && (this.state == 41 || this.state == 43)) {
            deathAnim = 43;
        } else if(this == GameCanvas.player && this.state == 37) {
            deathAnim = 37;
        } else {
            deathAnim = 24;
        }
        this.alignToBox(deathAnim, 32);
        this.posY += 9;
        this.velY = speedY;
        this.accelY = 1024;
    }

    /**
     * Inclusive at both ends and independent of argument order, so inRange(5, 10, 0) is true.
     */
    private static boolean inRange(int value, int low, int high) {
        if(low < high) {
            return value >= low && value <= high;
        } else {
            return value >= high && value <= low;
        }
    }

    static {
        int[] timings = new int[]{85, 110, 100, 86, 130, 132, 136, 140};

        lastStateId = -1;
        keyMap = new int[]{97, 98, 100, 100, 149, 151, 152, 265, 194, 195, 136, 65568, 65568, 65568, '\u4004', 65568, 65568, 65568, 65568, 65568, 65568, 65568, 98, 100, 149, 265, 151, -1, -1, 195, 195, 136, 136};
        flagTable = new int[]{1, 2, '\u4004', 8, '\u1010', 65568, '\u2040', 128, '\u8100', 512};
        bonusCount = 0;
        attacked = false;
        cameraPos = null;
        rowCounter = 0;
        colCounter = 0;
        // pixelTableLength is twice the length of cameraBounds, which gives 4.
        pixelTableLength = (cameraBounds = new int[]{175, 143}).length << 1;
        debugMode2 = false;
        cameraScale = -1;
        frameCount = -1;
        cooldown2 = 0;
        isLocked = false;
        enabled = false;
        exploded = false;
        bonusCount2 = 0;
        highlightColor = 0;
        canStomp = false;
        debugMode = false;
        canStompFlag = false;
        bumpStep = 5;
        flagR = false;
        canApply = false;
        cameraYAnchor = 0;
        armed = false;
        maxHealthTable = new int[]{1000, 1000, 1000};
        int[] speedsA = new int[]{1500, 1500, 1500};
        int[] delaysA = new int[]{1800, 3000, 4000};
        int[] durations = new int[]{120, 120, 120};
        int[] speedsB = new int[]{1000, 1000, 1000};
        int[] limits = new int[]{60, 60, 60};
        int[] offsets = new int[]{10, 20, 30};

        animTable = new int[][]{{85, 1, 30, 6, 30}, {85, 1, 30, 6, 30}, {130, 1, 30, 5, 30}, {130, 1, 30, 5, 30}, {100, 1, 30, 4, 30}, {140, 5, 30, 4, 30}, {85, 1, 30, 3, 30}, {85, 1, 30, 2, 30}, {85, 1, 30, 1, 30}, {85, 1, 30, 1, 30}};
        spriteFrames = null;
        levelIndexA = 0;
        levelIndexB = 0;
        cameraX2 = 0;
        lastSpawnUid = 0;
        rawData = new byte[32];
        flashOn = false;
        buttonLatched = false;
        awaitingRelease = false;
        int[] radii = new int[]{120, 80, 50};

        chainLeader = null;
        clipBounds = new int[4];
        short[] pairs = new short[]{2, 9999};

        activeSlot = -1;
        difficulty = -1;
        collisionTable = null;
        current = null;
        curveTable = new int[][]{{0, 90, 51, 0, 0, 0, 8196}, {0, 91, -1, 0, 0, 0, 4624}, {0, 0, -1, 0, 0, 0, 4128}};
        lookupTable2 = new int[][]{{0, 0, -1, 0, 0, 0, 4608, 37}, {65568, -1, -1, 0, 0, 0, 152}};
        qteTable3 = new int[][]{{0, -1, -1, -1, -1, 0, 2, 12}, {0, 0, -1, 0, 0, 0, 2304, 13}, {65568, 92, -1, 0, 0, 0, 0, 22}, {0, 93, -1, 0, 0, 0, 512, 23}, {65568, -1, 20, -1, -1, 0, 1088, -1, 94, 24}, {65568, -1, 20, -1, -1, 0, 1088, -1, 94, 24}, {65568, -1, 20, -1, -1, 0, 1088, -1, 94, 24}, {65568, -1, 20, -1, -1, 0, 1088, -1, 94, 24}, {65568, -1, 20, -1, -1, 0, 1088, -1, 94, 24}, {65568, -1, 20, -1, -1, 0, 1088, -1, 94, 24}, {65568, -1, 20, -1, -1, 0, 1088, -1, 94, 24}, {65568, -1, 20, -1, -1, 0, 1088, -1, 94, 24}, {0, 94, -1, 0, 0, 0, 512, 24}, {0, 0, -1, 0, 0, 0, 512, 24}};
        blockTable = new int[][]{{0, 124, -1, -1, -1, 0, 2050, 9}, {0, -1, -1, -1, -1, 0, 4624}};
        pickupTable = new int[][]{null, {-1, 15, 17}};
        qteTable6 = new int[][]{{65568, -1, 51, 0, 0, 0, 0}, {0, -1, 51, 0, 0, 0, 0}};
        lastCheckTime = -1;
        lastSeed = -1;
        counterG = -1;
        targetTypes = new int[]{121, 85, 110, 100, 86, 130, 132, 136, 140};
        kindsA = new int[4];
        enemyActive = false;
        switchState = true;
        debugFlag = false;
        // margin is one eighth of a cell.
        margin = Settings.cellPixels >> 3;
        cursorSprite = null;
        arrowRight = null;
        arrowLeft = null;
        cacheHint = null;
        frameSetB = null;
        chargeLevel = 0;
        killCount = 0;
        halfLength = 0;
        landedRow = -1;
        autoRepeat = true;
        tickA = 0;
        moveCount = 0;
        lastCrawlTick = 0;
        barEdges = new int[4];
        pathLength = 6;
        canAct = true;
        changed = false;
        pathSteps = new int[]{0, 0, 0, 0};
        pathStartA = -1;
        pathStartB = -1;
        fallbackState = -1;
        fallbackArg = -1;
    }

    /**
     * Inclusive range test with the margin added at both ends. from and to may come in either
     * order.
     */
    private static boolean isWithin(int value, int from, int to, int margin) {
        if (from < to) {
            if (value < from - margin || value > to + margin) {
                return false;
            }
            return true;
        }
        if (value < to - margin || value > from + margin) {
            return false;
        }
        return true;
    }

    // Octagonal approximation of the length of (dx, dy), using shifts only
    public static final int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int lo, hi;
        if (dx < dy) {
            lo = dx;
            hi = dy;
        } else {
            lo = dy;
            hi = dx;
        }
        // Shift-and-add for 246*hi + 102*lo, divided by 256, about 0.96*hi + 0.40*lo. For (3, 4)
        // it gives (984 + 306) >> 8 = 5.
        return (hi * 256 + hi * 8 - hi * 16 - hi * 2 + lo * 128 - lo * 32 + lo * 8 - lo * 2) >> 8;
    }

    // Moves a point maxDist along the given path segment; the result is left in bitTable[0..1]
    private static void advanceAlongPath(int marginX, int marginY, int maxDist, int segment, int index, boolean forward) {
        loadPoint(segment, index);
        int newX;
        int newY;
        // On a vertical piece x stays on the piece and only y moves.
        if (cameraX == cameraY) {
            newX = cameraX;
            int step = maxDist;
            if (cursorPhase > counter) {
                if (forward) {
                    step = -maxDist;
                }
            } else if (!forward) {
                step = -maxDist;
            }
            newY = marginY + step;
        } else if (cursorPhase == counter) {
            int step = maxDist;
            if (cameraX < cameraY) {
                if (!forward) {
                    step = -maxDist;
                }
            } else if (forward) {
                step = -maxDist;
            }
            newX = marginX + step;
            newY = cursorPhase;
        } else {
            // Piece lengths follow the count+1 vertices, starting at 6 + 2*count + 2. Per-point
            // flags follow the lengths, at 6 + 3*count + 2.
            int len = pathCache[segment][index + 6 + 2 * pathCache[segment][1] + 2];
            // dx and dy scale maxDist by the stored piece length, so the step follows the piece's
            // slope. Their signs are set below.
            int dx = Math.abs(maxDist * (cameraX - cameraY) / len);
            int dy = Math.abs(maxDist * (cursorPhase - counter) / len);
            loadPoint(segment, index);
            int x1 = cameraX;
            int y1 = cursorPhase;
            int x2 = cameraY;
            int y2 = counter;
            if (x1 > x2) {
                int swap = x1;
                x1 = x2;
                x2 = swap;
                swap = y1;
                y1 = y2;
                y2 = swap;
            }
            int pointFlags = getPointFlags(segment, index);
            // After the swap x1 <= x2, so a negative product means the piece falls as x grows.
            // Cases 1/3 and 2/4 share code, so only that slope sign affects the result.
            int quadrant = (x1 - x2 >> 8) * (y1 - y2 >> 8) < 0 ? (pointFlags & 0x8000) != 0 ? 4 : 2
                    : (pointFlags & 0x8000) != 0 ? 3 : 1;
            switch (quadrant) {
                case 1:
                case 3:
                    if (cameraX < cameraY) {
                        if (!forward) {
                            dx = -dx;
                            dy = -dy;
                        }
                    } else if (forward) {
                        dx = -dx;
                        dy = -dy;
                    }
                    break;
                case 2:
                case 4:
                    if (cameraX < cameraY) {
                        if (forward) {
                            dy = -dy;
                        } else {
                            dx = -dx;
                        }
                    } else if (!forward) {
                        dy = -dy;
                    } else {
                        dx = -dx;
                    }
                    break;
                default:
                    break;
            }
            newX = marginX + dx;
            newY = marginY + dy;
        }
        bitTable[0] = newX;
        bitTable[1] = newY;
    }

    private static int getSegmentFlags(int segment) {
        if (segment < 0) {
            return 0;
        }
        return pathCache[segment][0];
    }

    private static void setSegmentFlags(int segment, int flags) {
        pathCache[segment][0] = flags;
    }

    public static int getPointCount(int segment) {
        return pathCache[segment][1];
    }

    private static int getPointFlags(int segment, int index) {
        if ((getSegmentFlags(segment) & 0x8000) == 0) {
            return 0;
        }
        return pathCache[segment][index + 6 + 3 * pathCache[segment][1] + 2];
    }

    private static boolean stepToNeighbor(int fromX, int fromY, int segment, int index, boolean forward, boolean allowLoop) {
        // The point is still inside the current piece, so no step is taken.
        if (isSegmentClear(fromX, fromY, segment, index)) {
            return false;
        }
        // On success bitTable[0] gets the new index. bitTable[1..2] get the vertex shared with the
        // old piece: the new start going forward, the new end going back.
        index += forward ? 1 : -1;
        if (index < 0 || index >= pathCache[segment][1]) {
            if (allowLoop) {
                index = (index < 0) ? (pathCache[segment][1] - 1) : 0;
            } else {
                return false;
            }
        }
        loadPoint(segment, index);
        bitTable[0] = index;
        if (forward) {
            bitTable[1] = cameraX;
            bitTable[2] = cursorPhase;
        } else {
            bitTable[1] = cameraY;
            bitTable[2] = counter;
        }
        return true;
    }

    /**
     * Each pathCache row holds flags at [0], the piece count at [1], a bounding box at [2..5] and
     * vertices as x,y pairs from [6]. Piece i runs from vertex i to vertex i+1. A negative segment
     * or index leaves the four statics as they were.
     */
    private static void loadPoint(int segment, int index) {
        if (segment >= 0 && index >= 0) {
            cameraX = pathCache[segment][4 + 2 + index * 2];
            cursorPhase = pathCache[segment][4 + 3 + index * 2];
            cameraY = pathCache[segment][4 + 4 + index * 2];
            counter = pathCache[segment][4 + 5 + index * 2];
        }
    }

    private static boolean isSegmentClear(int originX, int originY, int segment, int index) {
        int stride = 4 + 2;
        int ax = pathCache[segment][stride + index * 2];
        int ay = pathCache[segment][stride + 1 + index * 2];
        int bx = pathCache[segment][stride + 2 + index * 2];
        int by = pathCache[segment][stride + 3 + index * 2];
        // On an axis spanning less than 0x200 the inRange test is skipped, so a piece that is thin
        // on that axis is not rejected.
        if ((Math.abs(ax - bx) < 0x200 || inRange(originX, ax, bx)) &&
                (Math.abs(ay - by) < 0x200 || inRange(originY, ay, by))) {
            return true;
        }
        return false;
    }

    /**
     * Linear search over the first frameCounter entries. It returns the first match, or -1.
     */
    private static int findSegmentIndex(int segment) {
        int result = -1;
        for (int i = 0; i < frameCounter; i++) {
            if (buffer[i] == segment) {
                result = i;
                break;
            }
        }
        return result;
    }

    // Looks for a path point crossed by this frame's movement and attaches the actor to it
    private boolean findBestPlacement() {
        // With no velocity there is no movement line to intersect.
        if (velX == 0 && velY == 0) {
            return false;
        }
        int foundSegment = -1;
        int foundPoint = -1;
        int curX = fixedX;
        int curY = fixedY;
        search:
        for (int i = 0; i < frameCounter; i++) {
            int ax = pathCache[i][2];
            int ay = pathCache[i][3];
            int bx = pathCache[i][4];
            int by = pathCache[i][5];
            // Segments whose flags are exactly 16 are skipped. This is an equality test, not a bit
            // test.
            if (!inRange(curX, ax, bx) || !inRange(curY, ay, by) || getSegmentFlags(i) == 16) {
                continue;
            }
            for (int j = 0; j < pathCache[i][1]; j++) {
                int pointFlags = getPointFlags(i, j);
                // aimTarget packs segment << 16 | point. That point is skipped, and so is every
                // point flagged 0x200 on the same segment.
                if (aimTarget >= 0 && (aimTarget == (i << 16 | j) || (pointFlags & 0x200) != 0 && aimTarget >> 16 == i)) {
                    continue;
                }
                loadPoint(i, j);
                boolean hit;
                // 36864 is 144 << 8, a margin of 144 whole units around the piece in 8-bit fixed
                // point.
                if (isWithin(curX, cameraX, cameraY, 36864) && isWithin(curY, cursorPhase, counter, 36864)) {
                    int nx = curX + velX;
                    int ny = curY + velY;
                    // Adding 0x80 before the shift rounds to the nearest whole unit. The endpoint
                    // statics are rounded in place, so later code has to reload them.
                    int lx1 = curX + 0x80 >> 8;
                    int ly1 = curY + 0x80 >> 8;
                    int lx2 = nx + 0x80 >> 8;
                    int ly2 = ny + 0x80 >> 8;
                    cameraX = cameraX + 0x80 >> 8;
                    cursorPhase = cursorPhase + 0x80 >> 8;
                    cameraY = cameraY + 0x80 >> 8;
                    counter = counter + 0x80 >> 8;
                    // A nearly flat piece crossed near its height skips the line intersection. It
                    // takes the end x and the piece's y directly.
                    if (Math.abs(cursorPhase - counter) <= 1 && Math.abs(((ly1 + ly2) / 2) - cursorPhase) <= 1) {
                        bitTable[0] = lx2 << 8;
                        bitTable[1] = cursorPhase << 8;
                        hit = inRange(lx2, cameraX, cameraY);
                    } else {
                        int x1 = cameraX, y1 = cursorPhase;
                        int x2 = cameraY, y2 = counter;
                        // Products of whole-unit coordinates shifted by 8 can exceed int range, so
                        // every term is a long.
                        long moveDx = (long) (lx1 - lx2) << 8;
                        long moveDy = (long) (ly1 - ly2) << 8;
                        long pathDx = (long) (x1 - x2) << 8;
                        long pathDy = (long) (y1 - y2) << 8;
                        long moveCross = (long) (lx2 * ly1 - lx1 * ly2) << 8;
                        long pathCross = (long) (x2 * y1 - x1 * y2) << 8;
                        boolean intersects;
                        if (moveDx == 0L && pathDx == 0L) {
                            intersects = false;
                        } else if (moveDx == 0L && pathDy == 0L && inRange(lx1, x1, x2) && inRange(y1, ly1, ly2)) {
                            bitTable[0] = lx1;
                            bitTable[1] = y1;
                            intersects = true;
                        } else if (moveDy == 0L && pathDx == 0L && inRange(x1, lx1, lx2) && inRange(ly1, y1, y2)) {
                            bitTable[0] = x1;
                            bitTable[1] = ly1;
                            intersects = true;
                        } else {
                            long div = pathDx * moveDy - moveDx * pathDy;
                            // Equal cross products mean the lines are parallel and have no single
                            // crossing. This also keeps div from being zero below.
                            if (pathDx * moveDy == moveDx * pathDy) {
                                intersects = false;
                            } else {
                                long numX = pathDx * moveCross - moveDx * pathCross;
                                long iy;
                                if ((pathDy != 0L || pathDx == 0L) && moveDx != 0L) {
                                    iy = (moveDy * numX - moveCross * div) / (moveDx * div);
                                } else {
                                    iy = (pathDy * numX - pathCross * div) / (pathDx * div);
                                }
                                bitTable[0] = (int) (numX / div);
                                bitTable[1] = (int) iy;
                                intersects = true;
                            }
                        }
                        if (intersects) {
                            // The intersection is in whole units, and this shift restores fixed
                            // point.
                            bitTable[0] <<= 8;
                            bitTable[1] <<= 8;
                            int ix = bitTable[0] >> 8;
                            int iy = bitTable[1] >> 8;
                            // A hit needs the crossing to lie inside both this frame's move and
                            // the piece's box.
                            hit = inRange(ix, lx1, lx2) && inRange(iy, ly1, ly2)
                                    && inRange(ix, cameraX, cameraY) && inRange(iy, cursorPhase, counter);
                        } else {
                            hit = false;
                        }
                    }
                } else {
                    hit = false;
                }
                if (hit) {
                    foundSegment = i;
                    foundPoint = j;
                    break search;
                }
            }
        }
        if (foundSegment >= 0) {
            lastStateId = -1;
            lastAction = foundSegment;
            destLimit = foundPoint;
            fixedX = bitTable[0];
            fixedY = bitTable[1];
            atEdge = (flags & 1) == 0;
            if (velX == 0 && velY == 0) {
                loadPoint(lastAction, 0);
                boolean ascending = cameraX < cameraY;
                loadPoint(lastAction, destLimit);
                boolean sameDirection = ascending == (cameraX < cameraY);
                if (!atEdge) {
                    sameDirection = !sameDirection;
                }
            } else {
                loadPoint(lastAction, destLimit);
                int startX = cameraX;
                int startY = cursorPhase;
                advanceAlongPath(startX, startY, 2048, lastAction, destLimit, true);
                int stepX = bitTable[0] - startX;
                int stepY = bitTable[1] - startY;
                bitTable[0] = 0;
                if (stepX != 0 || stepY != 0) {
                    if (stepX != 0) {
                        // arcLimit becomes the velocity per 2048 units of travel along the piece.
                        // For example, velX 512 against stepX 2048 gives 512. It stays 0 when the
                        // probe did not move.
                        bitTable[0] = velX * 2048 / stepX;
                    } else {
                        bitTable[0] = velY * 2048 / stepY;
                    }
                    bitTable[0] = Math.abs(bitTable[0]);
                }
            }
            arcLimit = bitTable[0];
            // The two flips together make atEdge equal (flags bit 0 clear) XOR (the found piece
            // runs right to left in x).
            loadPoint(foundSegment, 0);
            if (cameraX > cameraY) {
                atEdge = !atEdge;
            }
            {
                boolean sideAtStart = cameraX > cameraY;
                loadPoint(foundSegment, foundPoint);
                if (sideAtStart != (cameraX > cameraY)) {
                    atEdge = !atEdge;
                }
            }
            // On 0x2000 segments a probe goes 512 units along the piece. If the probe leaves both
            // the piece and its neighbour, the actor snaps to the nearer end vertex.
            if ((getSegmentFlags(lastAction) & 0x2000) != 0) {
                int seg = lastAction;
                int pt = destLimit;
                boolean edgeFlag = atEdge;
                int startX = fixedX;
                int startY = fixedY;
                if (seg >= 0 && pt >= 0) {
                    bitTable[0] = pt;
                    bitTable[1] = startX;
                    bitTable[2] = startY;
                    if (isSegmentClear(startX, startY, seg, pt)) {
                        advanceAlongPath(startX, startY, 512, seg, pt, edgeFlag);
                        bitTable[2] = bitTable[1];
                        bitTable[1] = bitTable[0];
                        bitTable[0] = destLimit;
                        if (!isSegmentClear(bitTable[1], bitTable[2], seg, bitTable[0])
                                && !stepToNeighbor(bitTable[1], bitTable[2], seg, pt, edgeFlag, false)) {
                            // Snap to whichever end of the segment is nearer
                            int limit = pathCache[seg][1];
                            lastAction = seg;
                            loadPoint(seg, 0);
                            int distToFront = approxDistance(fixedX - cameraX >> 8, fixedY - cursorPhase >> 8);
                            destLimit = 0;
                            atEdge = true;
                            actionTimer = cameraX;
                            anchorY = cursorPhase;
                            loadPoint(seg, limit - 1);
                            // The comparison is strict, so a tie keeps the front vertex.
                            if (distToFront > approxDistance(fixedX - cameraY >> 8, fixedY - counter >> 8)) {
                                destLimit = limit - 1;
                                atEdge = false;
                                actionTimer = cameraY;
                                anchorY = counter;
                            }
                            bitTable[0] = destLimit;
                            bitTable[1] = actionTimer;
                            bitTable[2] = anchorY;
                        }
                    }
                }
                // bitTable[2] holds the resulting y, and the direction flips when it lies above
                // the attach point. If the start failed isSegmentClear, it still holds startY and
                // nothing flips.
                if (bitTable[2] < fixedY) {
                    edgeFlag = !edgeFlag;
                }
                atEdge = edgeFlag;
            }
            // These record the attach point and overwrite the vertex stored by the snap.
            actionTimer = fixedX;
            anchorY = fixedY;
            velY = 0;
            return true;
        }
        return false;
    }

    private void resolveKind() {
        // The method only runs while kind is unresolved.
        if (kind != -1) {
            return;
        }
        boolean handled = false;
        if (cueTimer >= 0) {
            // keyMap is three tables of half entries: states, inputs and resulting kinds. With 33
            // entries, half is 11. Columns cueTimer to half-2 are tried in order, and the first
            // match wins.
            int half = (keyMap.length + 1) / 3;
            for (int i = cueTimer; i < half - 1; i++) {
                if (state == keyMap[i] && GameCanvas.isPressed(keyMap[i + half])) {
                    kind = keyMap[i + (half << 1)];
                    cueTimer++;
                    // cueTimer wraps to 0 at the table end or when the mapped kind is negative.
                    // Otherwise target is cleared.
                    if (cueTimer >= half - 1 || kind < 0) {
                        cueTimer = 0;
                    } else {
                        target = null;
                        handled = true;
                    }
                    break;
                }
            }
        } else {
            kind = -1;
        }
        if (handled) {
            return;
        }
    }

    /**
     * The blade lands once each time it comes out, as command 48, on kind 121, which has no update of
     * its own to test the player's hit box (136 and 140 test it in theirs).
     */
    private void checkHits() {
        updateBounds();
        if (hitBox[0] == hitBox[2]) {
            bladeOut = false;
            return;
        }
        if (bladeOut) {
            return;
        }
        bladeOut = true;
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            Actor other = GameCanvas.actors[i];
            if (other != null && other != this && other.kind2 == 121
                    && (other.flags & 0x20) == 0 && !other.isIdle() && intersects(other.bounds, hitBox)) {
                other.applyCommand(48, 0, 0, this);
            }
        }
    }

    // The chain starts over, and the fall speed and gravity of the air attack are dropped.
    private void finishAttack() {
        cueTimer = 0;
        velY = 0;
        accelY = 0;
    }

    private boolean tryPlaceAtEdge(int w) {
        int row = (bounds[1] - 9) / 18 + 1;
        int col;
        int aheadCol;
        int behindCol;
        if (facingLeft) {
            col = (bounds[0] - 9) / 18;
            aheadCol = col + 1;
            behindCol = col - 1;
        } else {
            col = (bounds[2] + 9) / 18;
            aheadCol = col - 1;
            behindCol = col + 1;
        }
        if (GameCanvas.getTile(col, row) < 19) {
            row++;
        }
        int tile = GameCanvas.getTile(col, row);
        int nextTile = GameCanvas.getTile(col + (facingLeft ? -1 : 1), row);
        // When w is zero the neighbour counts as below 19, so only the cell itself decides.
        if (w == 0) {
            nextTile = 18;
        }
        if (tile < 19 && nextTile < 19 || lastState == 28
                || GameCanvas.getTile(col, row - 1) > 10
                || GameCanvas.getTile(aheadCol, row) > 10
                || GameCanvas.getTile(aheadCol, row - 1) > 10
                || GameCanvas.getTile(behindCol, row - 1) > 10 && w != 0
                || GameCanvas.getTile(aheadCol, row + 1) > 10
                || GameCanvas.getTile(aheadCol, row + 2) > 10) {
            return false;
        }
        // posX lands on the column's right edge when facing left and on its left edge otherwise.
        // posY sits one unit above the row's top; cells are 18 units.
        posX = facingLeft ? col * 18 + 18 : col * 18;
        // Shift one column when this cell is below 19 but the next one isn't.
        if (tile < 19 && nextTile >= 19) {
            posX += facingLeft ? -18 : 18;
        }
        posY = row * 18 - 1;
        setAction(27);
        return true;
    }

    private boolean checkNeighbours() {
        int col = posX / 18;
        int row = (bounds[1] - 9) / 18;
        int leftCol = col - 1;
        int rightCol = col + 1;
        // The current column is tried first, then one to each side, then two. Left is tried before
        // right, and the first success wins.
        return tryPlaceAt(col, row) ||
                tryPlaceAt(leftCol, row) ||
                tryPlaceAt(rightCol, row) ||
                tryPlaceAt(leftCol - 1, row) ||
                tryPlaceAt(rightCol + 1, row);
    }

    private boolean tryPlaceAt(int col, int row) {
        // Input 2 refuses columns right of the actor, and input 8 refuses those left of it.
        if (((GameCanvas.isPressed(2) || GameCanvas.isKeyHeld(2) || isKeyHeld(2)) && posX / 18 < col) ||
                ((GameCanvas.isPressed(8) || GameCanvas.isKeyHeld(8) || isKeyHeld(8)) && posX / 18 > col)) {
            return false;
        }
        // If the cell above is 19 or more, the test moves up one row.
        if (GameCanvas.getTile(col, row - 1) >= 19) {
            --row;
        }
        int tile = GameCanvas.getTile(col, row);
        if (tile >= 19) {
            // The left side is checked first. The actor then faces right at the column's left
            // edge.
            if (GameCanvas.getTile(col, row - 1) <= 10 &&
                    GameCanvas.getTile(col - 1, row) <= 10 &&
                    GameCanvas.getTile(col - 1, row - 1) <= 10 &&
                    GameCanvas.getTile(col - 1, row + 1) <= 10 &&
                    GameCanvas.getTile(col - 1, row + 2) <= 10) {
                posX = col * 18;
                facingLeft = false;
                return true;
            }
            if (GameCanvas.getTile(col, row - 1) <= 10 &&
                    GameCanvas.getTile(col + 1, row) <= 10 &&
                    GameCanvas.getTile(col + 1, row - 1) <= 10 &&
                    GameCanvas.getTile(col + 1, row + 1) <= 10 &&
                    GameCanvas.getTile(col + 1, row + 2) <= 10) {
                facingLeft = true;
                posX = col * 18 + 18;
                return true;
            }
        }
        return false;
    }

    private boolean tryDropAtEdge() {
        if (velX > 0 && tileBelowLeft == 19 && actionCode == 0) {
            facingLeft = true;
            // posX / 18 * 18 snaps to the column's left edge, and adding 18 gives its right edge.
            posX = posX / 18 * 18;
        } else if (velX < 0 && tileBelowRight == 19 && actionCode == 0) {
            facingLeft = false;
            posX = posX / 18 * 18 + 18;
        } else {
            // Otherwise only a standing actor with actionCode 19 and input 33024 held can drop.
            if (velX != 0 || actionCode != 19 || !GameCanvas.isKeyHeld(33024)) {
                return false;
            }
            if (tileBelowLeft < 10) {
                int below = GameCanvas.getTile(posX / 18 - 1, (bounds[3] + 1) / 18 + 1);
                int below2 = GameCanvas.getTile(posX / 18 - 1, (bounds[3] + 1) / 18 + 2);
                if (below >= 10 || below2 >= 10) {
                    return false;
                }
                facingLeft = false;
            } else {
                if (tileBelowRight >= 10) {
                    return false;
                }
                int below = GameCanvas.getTile(posX / 18 + 1, (bounds[3] + 1) / 18 + 1);
                int below2 = GameCanvas.getTile(posX / 18 + 1, (bounds[3] + 1) / 18 + 2);
                if (below >= 10 || below2 >= 10) {
                    return false;
                }
                facingLeft = true;
            }
            posX = posX / 18 * 18 + (facingLeft ? 18 : 0);
        }
        accelY = 0;
        velY = 0;
        velX = 0;
        alignToBox(34, 16385);
        return true;
    }

    private boolean tryStartWallClimb() {
        if (canAct && isWalkableTile(GameCanvas.player.state) && tileLeftMiddle == 9 && tileRightMiddle == 9) {
            setAction(68);
            return true;
        }
        return false;
    }

	private void updateWallClimb()
	{
		if( !canAct )
		{
			setAction( 0 );
		}
		else if( state == 68 )
		{
			updateBounds();
			facingLeft = false;
			setAction( 67 );
			posY = bounds[3];
		}
		else if( state == 69 || state == 67 )
		{
			boolean flag = false;
			velX = 0;
			velY = 0;
			refreshTiles();
			if( !GameCanvas.isKeyHeld( 0x1010 ) && !GameCanvas.isKeyHeld( 2 ) && !GameCanvas.isKeyHeld( 128 ) ) 
			{
				if(GameCanvas.isKeyHeld(0x2040) || GameCanvas.isKeyHeld(8) || GameCanvas.isKeyHeld(512))
				{
					facingLeft = false;
					flag = false;
					if(tileRightMiddle == 9)
					{
						velX = 768;
					}
					else
					if(tileRightTop >= 12 || tileRightBottom >= 12 || tileRightMiddle >= 12)
					{
						velX = 0;
					} else
					{
						if(tileBelowRight == 5)
						{
							flag = true;
							allowSteer = true;
						}
						if(GameCanvas.isKeyHeld(0x2040))
						{
							flag = true;
						}
					}
				}
			} else
			{
				facingLeft = true;
				flag = false;
				if(tileLeftMiddle == 9)
				{
					velX = -768;
				} else
				if(tileLeftTop >= 12 || tileLeftBottom >= 12 || tileLeftMiddle >= 12)
				{
					velX = 0;
				} else
				{
					if(tileBelowLeft == 3)
					{
						flag = true;
						allowSteer = true;
					}
					if(GameCanvas.isKeyHeld(0x1010))
					{
						flag = true;
					}
				}
			}
			if( !GameCanvas.isKeyHeld( 0x4004 ) && !GameCanvas.isKeyHeld( 2 ) && !GameCanvas.isKeyHeld( 8 ) ) 
			{
				if( !GameCanvas.isKeyHeld( 0x8100 ) && !GameCanvas.isKeyHeld( 128 ) && !GameCanvas.isKeyHeld( 512 ) ) 
				{
					if( GameCanvas.isPressed( 0x10020 ) && state == 67 )
					{
						setAction( 233 );
						return;
					}
				} else
				{
					flag = false;
					if(actionCode >= 12)
					{
						flag = true;
						velY = 0;
					} else
					if(tileBelowLeft >= 9 || tileLeftMiddle >= 9 || tileBelowRight >= 9 || tileRightMiddle >= 9)
					{
						velY = 768;
					} else
					{
						flag = true;
					}
				}
			} else
			{
				flag = false;
				if(leftTile == 21)
				{
					setAction( 70 );
					// Snaps to the top pixel of the row holding the top edge.
					posY = (bounds[1] / 18) * 18;
					return;
				}
				if(leftTile == 9)
				{
					velY = -768;
				} else
				if(leftTile < 12);
			}
			if(tileLeftMiddle == 0 && tileRightMiddle == 0 || (cursorX == 0 || cursorY == 0) && leftTile == 0 && actionCode == 0)
			{
				flag = true;
			}
			if(flag)
			{
				if(leftTile == 0 && actionCode == 0)
				{
					int i1;
					// Probes the tile at body mid-height. Tile 9 keeps state 67; anything else
					// kills.
					if((i1 = GameCanvas.getTile(posX / 18, (posY - (bounds[3] - bounds[1]) / 2) / 18)) == 9)
					{
						setAction( 67 );
						return;
					} else
					{
						startDying( 0 );
						return;
					}
				}
				if(actionCode < 12 && actionCode != 0)
				{
					if(tileLeftTop != 0 && tileLeftMiddle != 0 && tileBelowLeft != 0 || tileRightTop != 0 && tileRightMiddle != 0 && tileBelowRight != 0)
					{
						setAction( 67 );
					}
					if(velX == 0 && velY == 0)
					{
						setAction( 67 );
						return;
					} else
					{
						setAction( 69 );
						return;
					}
				}
				if(tileLeftTop != 0 && tileLeftMiddle != 0 && tileBelowLeft == 0 || tileRightTop != 0 && tileRightMiddle != 0 && tileBelowRight == 0)
				{
					if(velX == 0 && velY == 0)
					{
						setAction( 67 );
						return;
					} else
					{
						setAction( 69 );
						return;
					}
				}
				startDying( 0 );
				return;
			} else
			{
				if(velX == 0 && velY == 0)
				{
					setAction( 67 );
					return;
				} else
				{
					setAction( 69 );
					return;
				}
			}
		} else
		if(state == 70 && isAnimDone())
		{
			setAction( 0 );
			return;
		}
	}

	private boolean onSpecialTile()
	{
		if(GameCanvas.getTile(posX / 18, posY / 18) == 2)
		{
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Probes the pixel just below the feet.
	 */
	private int getGroundOffset()
	{
		int i3 = bounds[3] + 1;
		return computeSlideOffset(posX, i3);
	}

	// Offset of the ground surface inside the tile at the given point, taking slopes into account
	private int computeSlideOffset(int x, int y)
	{
		updateBounds();
		int i2 = 0;
		int col = x / 18;
		int tile = GameCanvas.getTile(col, y / 18);
		int j1 = GameCanvas.getTile(col, y / 18 - 1);
		if(tile >= 10)
		{
			i2 = y % 18;
			if(leftTile >= 12 && tileBelowFar >= 12)
			{
				drawingFlag = false;
			} else
			if(j1 >= 10 && j1 != 34)
			{
				i2 += 18;
				tile = j1;
				adjusting = false;
			}
			dead = true;
			if(tile >= 14 && tile <= 17 || tile >= 24 && tile <= 27)
			{
				int i1 = (x % 18) >> 1;
				if(tile == 14 || tile == 24)
				{
					i2 -= i1;
				} else
				if(tile == 15 || tile == 25)
				{
					i2 -= 9 + i1;
				} else
				if(tile == 16 || tile == 26)
				{
					i2 -= (9 - i1) + 9;
				} else
				if(tile == 17 || tile == 27)
				{
					i2 -= 9 - i1;
				}
				adjusting = false;
				drawingFlag = true;
			} else
			if(tile == 12)
			{
				i2 -= x % 18;
			} else
			if(tile == 13)
			{
				i2 -= 18 - x % 18;
			} else
			if(tile >= 28 && tile <= 33)
			{
				// Third-height slopes rise 6 pixels per tile. x % 18 = 15 gives 5, so tile 29
				// subtracts 11.
				int i4 = (x % 18) / 3;
				if(tile == 28)
				{
					i2 -= i4;
				}
				if(tile == 29)
				{
					i2 -= 6 + i4;
				} else
				if(tile == 30)
				{
					i2 -= 12 + i4;
				} else
				if(tile == 31)
				{
					i2 -= 18 - i4;
				} else
				if(tile == 32)
				{
					i2 -= 12 - i4;
				} else
				if(tile == 33)
				{
					i2 -= 6 - i4;
				}
			} else
			{
				return i2;
			}
			adjusting = false;
			drawingFlag = true;
		}
		return i2;
	}

	// Samples the tiles around the actor; the player is snapped to a row and sampled again
	// when the tile under it changes while standing on a slope
	private int refreshTiles()
	{
		while( true ) 
		{
			menuIndex = actionCode;
			boolean flag = false;
			if(this == GameCanvas.player)
			{
				if(actionCode >= 12 && actionCode <= 17 || actionCode >= 28 && actionCode <= 33)
				{
					flag = true;
				} else
				{
					flag = false;
				}
			}
			updateBounds();
			Actor a1 = this;
			int i3 = 0;
			Actor a2 = a1;
			if(a2.kind2 != 0 || !isWalkableTile( a2.state ) || a2.state == 84)
			{
			} else
			{
				Actor a3 = a2;
				if(a3.velY <= 0 && (GameCanvas.getTile(a3.posX / 18, a3.bounds[1] / 18) >= 12 || GameCanvas.getTile(a3.posX / 18, (a3.bounds[1] - 9) / 18) >= 12))
				{
					Actor a = a3;
					int i4 = a3.posY - a.bounds[1];
					for(; GameCanvas.getTile(a.posX / 18, (a.posY - i4) / 18) < 12; a.posY--);
					a.fixedY = a.posY << 8;
					i3 = 99;
				}
				int i = GameCanvas.getTile(a3.bounds[0] / 18, a3.bounds[3] / 18);
				int j1 = GameCanvas.getTile(a3.bounds[2] / 18, a3.bounds[3] / 18);
				int k1 = GameCanvas.getTile(a3.bounds[0] / 18, a3.bounds[1] / 18);
				int l1 = GameCanvas.getTile(a3.bounds[2] / 18, a3.bounds[1] / 18);
				if(a3.velX <= 0 && ((i >= 18 && i <= 23 || i == 8) && j1 < 12 || (k1 >= 18 && k1 <= 23 || k1 == 8) && l1 < 12 && l1 != 8))
				{
					a3.snapRight();
				} else
				if(a3.velX >= 0 && ((j1 >= 18 && j1 <= 23 || j1 == 8) && i < 12 || (l1 >= 18 && l1 <= 23 || l1 == 8) && k1 < 12 && k1 != 8))
				{
					a3.snapLeft();
				}
			}
			int i5 = i3;
			updateBounds();
			int j2 = bounds[1];
			int l = bounds[3] + 1;
			dead = false;
			drawingFlag = velY != 0 || velX != 0;
			int i2 = posX / 18;
			leftTile = GameCanvas.getTile(i2, j2 / 18);
			tileBelowFar = GameCanvas.getTile(i2, j2 / 18 + 1);
			actionCode = GameCanvas.getTile(i2, l / 18);
			tileAbove = GameCanvas.getTile(i2, l / 18 - 1);
			mapHeight = GameCanvas.getTile(i2, l / 18 + 1);
			tileBelowLeft = GameCanvas.getTile(i2 - 1, l / 18);
			tileBelowRight = GameCanvas.getTile(i2 + 1, l / 18);
			tileLeftMiddle = GameCanvas.getTile(bounds[0] / 18, (bounds[1] + bounds[3]) / 2 / 18);
			tileRightMiddle = GameCanvas.getTile(bounds[2] / 18, (bounds[1] + bounds[3]) / 2 / 18);
			tileLeftTop = GameCanvas.getTile(bounds[0] / 18, bounds[1] / 18);
			tileRightTop = GameCanvas.getTile(bounds[2] / 18, bounds[1] / 18);
			tileLeftBottom = GameCanvas.getTile(bounds[0] / 18, bounds[3] / 18);
			tileRightBottom = GameCanvas.getTile(bounds[2] / 18, bounds[3] / 18);
			if(this == GameCanvas.player && flag && actionCode != menuIndex)
			{
				snapToRow();
			} else
			{
				int i;
				return i = getGroundOffset();
			}
		}
	}

	private void moveAndAdjust(boolean flag)
	{
		// Set here and cleared by computeSlideOffset when the ground is a slope or sits on another
		// solid tile. The sideways push-out below runs only if it is still set.
		adjusting = true;
		int i = refreshTiles();
		int i3 = bounds[0] - 1;
		int i2 = bounds[2] + 1;
		int i4 = bounds[1];
		int i1 = bounds[3] - 9;
		if(state == 1)
		{
			i1 -= 9;
		}
		leftBlocked = false;
		rightBlocked = false;
		debugMode4 = false;
		cursorX = 0;
		cursorY = 0;
		if(flag)
		{
			if(drawingFlag)
			{
				if(actionCode >= 10)
				{
					posY -= i;
				} else
				if(leftTile >= 12 && leftTile != 23)
				{
					debugMode4 = true;
					// Moves the top edge to one pixel past the next row boundary. Example: top 40
					// moves down 15 to 55.
					posY += 19 - i4 % 18;
				}
			}
			updateBounds();
			i3 = bounds[0] - 1;
			i2 = bounds[2] + 1;
			i4 = bounds[1];
			i1 = bounds[3] - 9;
		}
		int j1 = i3 / 18;
		int k1 = i2 / 18;
		int l1 = GameCanvas.getTile(j1, i4 / 18 - 1);
		int n1 = GameCanvas.getTile(k1, i4 / 18 - 1);
		// Scans rows from the top down to 9 pixels above the feet (18 in state 1). Tiles 18-23 and
		// 8 block. The run length counts rows from the hit down to the last scanned row, starting
		// one row higher if the tile above the head also blocks. Example: rows 2..4, hit at row 3:
		// 2, or 4 with a blocking tile above.
		for(int row = i4 / 18; row <= i1 / 18; row++)
		{
			int i5;
			if((i5 = GameCanvas.getTile(j1, row)) > cursorX)
			{
				cursorX = i5;
				if((cursorX >= 18 && cursorX <= 23) || cursorX == 8)
				{
					if(l1 >= 18 && l1 <= 23)
					{
						leftRunLength = (i1 / 18 - (i4 / 18 - 1)) + 1;
					} else
					{
						leftRunLength = (i1 / 18 - row) + 1;
					}
					leftBlocked = true;
				}
			}
			int j5;
			if((j5 = GameCanvas.getTile(k1, row)) > cursorY)
			{
				cursorY = j5;
				if((cursorY >= 18 && cursorY <= 23) || cursorY == 8)
				{
					if(n1 >= 18 && n1 <= 23)
					{
						coins = (i1 / 18 - (i4 / 18 - 1)) + 1;
					} else
					{
						coins = (i1 / 18 - row) + 1;
					}
					rightBlocked = true;
				}
			}
			// Scanning stops at the first row where either side blocks.
			if(leftBlocked || rightBlocked)
			{
				break;
			}
		}

		if(flag && adjusting)
		{
			// When both sides block, or neither does, both flags are cleared and nothing is
			// pushed.
			if(leftBlocked == rightBlocked)
			{
				rightBlocked = false;
				leftBlocked = false;
			} else
			if(velX > 0)
			{
				if(rightBlocked)
				{
					// Example: bounds[2] 60 gives i2 61, 61 % 18 = 7, so the right edge moves back
					// to 53, just before the blocking column.
					posX -= i2 % 18;
					refreshTiles();
				} else
				{
					// The +18 keeps the modulo non-negative when bounds[0] is 0 (i3 = -1).
					// Example: bounds[0] 40 gives i3 39, 57 % 18 = 3, so posX += 14.
					posX += (18 - (i3 + 18) % 18) - 1;
					refreshTiles();
				}
			} else
			if(leftBlocked)
			{
				posX += (18 - (i3 + 18) % 18) - 1;
				refreshTiles();
			} else
			{
				posX -= i2 % 18;
				refreshTiles();
			}
		}
		updateBounds();
		// resolveCollisions reads these centres, so this must run before it.
		centerX = (bounds[0] + bounds[2]) >> 1;
		centerY = (bounds[1] + bounds[3]) >> 1;
	}

	/**
	 * Never true on slopes or when the ground tile is 18 or lower. Otherwise true when the tile
	 * ahead in the facing direction is below 12 and that side is not blocked.
	 */
	private boolean shouldStartFall()
	{
		if(isSlopeTile(actionCode))
		{
			return false;
		}
		
		if(actionCode <= 18)
		{
			return false;
		}
		
		if(facingLeft && tileBelowLeft < 12 && !leftBlocked)
		{
			return true;
		}
		
		if(!facingLeft && tileBelowRight < 12 && !rightBlocked)
		{
			return true;
		}
		
			return false;
	}

	private static boolean isSlopeTile(int tile)
	{
		if(tile >= 14 && tile <= 17 || tile >= 24 && tile <= 27)
		{
			return true;
		}
		
		if(tile >= 12 && tile <= 13 || tile >= 28 && tile <= 33)
		{
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * With no horizontal velocity, the facing direction decides which side counts.
	 */
	private boolean isWallHit()
	{
		if(velX < 0)
		{
			return leftBlocked;
		}
		
		if(velX > 0)
		{
			return rightBlocked;
		}
		
		if(facingLeft)
		{
			return leftBlocked;
		} else
		{
			return rightBlocked;
		}
	}

	/**
	 * True only if every row from one above the head to the feet, in the column beside the edge,
	 * holds tile 19 or higher, and no tile 8 sits one column inward.
	 */
	private boolean isColumnClear(boolean flag, int i)
	{
		int j = flag ? (bounds[0] - 1) / 18 : (bounds[2] + 1) / 18;
		int l = bounds[1] / 18 - 1;
		int k = bounds[3] / 18;
		for(int i1 = l; i1 <= k; i1++)
		{
			if(GameCanvas.getTile(j, i1) < 19 || GameCanvas.getTile(j + (flag ? 1 : -1), i1) == 8)
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * True while rising with a solid tile (12 or more, but not 23) right above the head.
	 */
	private boolean isBlockedAbove()
	{
		if(velY >= 0)
		{
			return false;
		}
		updateBounds();
		int tile = GameCanvas.getTile(posX / 18, (bounds[1] - 1) / 18);
		return tile >= 12 && tile != 23;
	}

	private void landOnFloor(boolean flag)
	{
		int i = state;
		int j = lastState;
		// Feet go on the last pixel of the row above the floor. Example: bottom 70 gives 71/18 =
		// 3, so posY 53. With an empty tile over solid ground, this drops one row further.
		posY = ((bounds[3] + 1) / 18) * 18;
		posY--;
		if(actionCode < 12 && mapHeight >= 12)
		{
			posY += 18;
		}
		velY = 0;
		// The fall height is counted in rows from fallStartY. Four or more rows, turning against the
		// motion, or a slow landing gives a soft landing; otherwise action 13.
		if(((posY - fallStartY) / 18 < 4 || facingLeft != velX < 0 || Math.abs( velX ) < 1792) && state != 52)
		{
			if(state == 16 || state == 25)
			{
				setAction( 18 );
				posY -= 18;
				playToEnd();
				if(actionCode != 34 && mapHeight != 34)
				{
					allowSteer = true;
				}
			} else
			{
				setAction( 26 );
			}
			velX = 0;
		} else
		{
			setAction( 13 );
			velX = 0;
			if((posY - fallStartY) / 18 >= 4)
			{
				hardLanding = 2;
			}
		}
		if(i == 24 && j == 53)
		{
			applyCommand( 21, GameCanvas.inputMode, 0, this );
			return;
		} else
		{
			checkFallDamage();
			return;
		}
	}

	/**
	 * Returns true only for falls of 9 or more rows, which also issue command 21. Falls of 6 to 8
	 * rows return false.
	 */
	private boolean checkFallDamage()
	{
		boolean flag = false;
		int i;
		if((i = (posY - fallStartY) / 18) >= 6)
		{
			flag = true;
			if(i >= 9)
			{
				applyCommand( 21, GameCanvas.inputMode, 0, this );
			}
			else
			{
				flag = false;
			}
		}
		return flag;
	}

	/**
	 * Only kind2 0 can be interrupted, and only in the listed states.
	 */
	private boolean canInterrupt()
	{
		if(kind2 == 0)
		{
			switch(state)
			{
			case 5: 
			case 7: 
			case 8: 
			case 10: 
			case 16: 
			case 20: 
			case 21: 
			case 22: 
			case 23: 
			case 24: 
			case 25: 
			case 37: 
			case 52: 
			case 109: 
			case 293: 
			case 294: 
				return true;

			default:
				return false;
			}
		} else
		{
			return false;
		}
	}
	
	/**
	 * Moves the left edge to the start of the next tile column. Example: bounds[0] 40, posX 45
	 * gives 40 % 18 = 4, so posX += 14 and the left edge becomes 54.
	 */
	private void snapRight()
	{
		int i1 = (posX - bounds[0]) / 18;
		posX += (18 - (bounds[0]) % 18) + i1 * 18;
		fixedX = posX << 8;
	}

	/**
	 * Moves the right edge to the last pixel of its own column. Example: bounds[2] 60 gives 60 %
	 * 18 = 6, so posX -= 7 and the right edge becomes 53.
	 */
	private void snapLeft()
	{
		int i1 = (bounds[2] - posX) / 18;
		posX -= ((bounds[2]) % 18) + 1 + i1 * 18;
		fixedX = posX << 8;
	}

	/**
	 * Rounds to the nearest row and lands on that row's last pixel above the boundary. Example:
	 * posY 44 becomes 53/18 = 2, then 36 - 1 = 35; posY 50 becomes 53.
	 */
	private void snapToRow()
	{
		posY = (((posY + 9) / 18) * 18) - 1;
		fixedY = posY << 8;
	}

	final void alignToGround()
	{
		// A solid tile under the bottom lifts the actor to the last pixel of the row above.
		// Example: bottom 60 moves up 7 to 53.
		updateBounds();
		int i1;
		if((i1 = GameCanvas.getTile( ( ( bounds[0] + bounds[2] ) >> 1 ) / 18, bounds[3] / 18)) > 10)
		{
			posY -= ((bounds[3]) - ((bounds[3] / 18) * 18)) + 1;
		}
	}
	
	private boolean adjustForSlope()
	{
		updateBounds();
		int i1;
		if((i1 = GameCanvas.getTile( ( ( bounds[0] + bounds[2] ) >> 1 ) / 18, (bounds[3] + 1) / 18)) == 14 || i1 == 24)
		{
			int flag;
			if(i1 == 14)
			{
				flag = ((bounds[0] + bounds[2]) >> 1) % 18 >> 1;
			} else
			{
				flag = (((bounds[0] + bounds[2]) >> 1) % 18 >> 1) + 9;
			}
			// Target bottom = row start + slope offset - 1. Example for tile 14: centre % 18 = 10
			// gives 5, so the bottom goes to row start + 4.
			if(bounds[3] != ((bounds[3] + 1) / 18) * 18 + flag - 1)
			{
				int flag1 = posY;
				posY = ((bounds[3] + 1) / 18) * 18 + flag + posY - bounds[3] - 1;
				// Bounds are shifted along with posY so the caller can keep using them without
				// updateBounds.
				bounds[1] += posY - flag1;
				bounds[3] += posY - flag1;
				return true;
			}
		}
		
		if(i1 == 16 || i1 == 17)
		{
			int j;
			if(i1 == 17)
			{
				j = 9 - (((bounds[0] + bounds[2]) >> 1) % 18 >> 1);
			} else
			{
				j = (9 - (((bounds[0] + bounds[2]) >> 1) % 18 >> 1)) + 9;
			}
			if(bounds[3] != ((bounds[3] + 1) / 18) * 18 + j - 1)
			{
				int k = posY;
				posY = ((bounds[3] + 1) / 18) * 18 + j + posY - bounds[3] - 1;
				bounds[1] += posY - k;
				bounds[3] += posY - k;
				return true;
			}
		}
		if(i1 == 13 || i1 == 12)
		{
			int l;
			if(i1 == 12)
			{
				l = ((bounds[0] + bounds[2]) >> 1) % 18;
			} else
			{
				l = 18 - (((bounds[0] + bounds[2]) >> 1) % 18);
			}
			if(bounds[3] != ((bounds[3] + 1) / 18) * 18 + l - 1)
			{
				int i1_ = posY;
				posY = ((bounds[3] + 1) / 18) * 18 + l + posY - bounds[3] - 1;
				bounds[1] += posY - i1_;
				bounds[3] += posY - i1_;
				return true;
			}
		}
		return false;
	}

	// Pushes the actor vertically and then sideways (at most a few tiles) out of solid tiles
	private void resolveCollisions()
	{
		Actor _this = this;
		updateBounds();
		int i4 = GameCanvas.getTile( ( ( _this.bounds[0] + _this.bounds[2] ) >> 1 ) / 18, _this.bounds[1] / 18);
		int j5 = GameCanvas.getTile( ( ( _this.bounds[0] + _this.bounds[2] ) >> 1 ) / 18, _this.bounds[3] / 18);
		// Head in a solid tile with feet in empty space pushes the top down to one pixel past the
		// next row boundary.
		if(i4 >= 10 && j5 == 0)
		{
			int i2 = _this.posY;
			_this.posY = (_this.posY - _this.bounds[1] + ((_this.bounds[1] / 18) * 18)) + 18 + 1;
			_this.bounds[1] += _this.posY - i2;
			_this.bounds[3] += _this.posY - i2;
		}
		_this = this;
		updateBounds();
		i4 = GameCanvas.getTile( ( ( _this.bounds[0] + _this.bounds[2] ) >> 1 ) / 18, _this.bounds[1] / 18);
		// Feet in solid with the head clear lifts the bottom to the last pixel of the row above.
		if((j5 = GameCanvas.getTile( ( ( _this.bounds[0] + _this.bounds[2] ) >> 1 ) / 18, _this.bounds[3] / 18)) >= 10 && i4 == 0)
		{
			int j2 = _this.posY;
			_this.posY = _this.posY - _this.bounds[3] + ((_this.bounds[3] / 18) * 18) - 1;
			_this.bounds[1] += _this.posY - j2;
			_this.bounds[3] += _this.posY - j2;
		}
		int j1 = GameCanvas.getTileOrEmpty(bounds[0] / 18, (bounds[3] - 5) / 18);
		int i1 = GameCanvas.getTileOrEmpty(bounds[2] / 18, (bounds[3] - 5) / 18);
		if(adjustForSlope())
		{
			i1 = 0;
			j1 = 0;
		}
		int l = GameCanvas.getTileOrEmpty(bounds[0] / 18, centerY / 18);
		int j2 = GameCanvas.getTileOrEmpty((bounds[0] - bounds[2] + bounds[0]) / 18, centerY / 18);
		int k1 = GameCanvas.getTileOrEmpty(bounds[2] / 18, centerY / 18);
		int l1 = GameCanvas.getTileOrEmpty(bounds[0] / 18, (bounds[1] + 8) / 18);
		int i2 = GameCanvas.getTileOrEmpty(((bounds[2] + bounds[2]) - bounds[0]) / 18, centerY / 18);
		int j3 = GameCanvas.getTileOrEmpty(bounds[2] / 18, (bounds[1] + 8) / 18);
		// k2 is shared by both directions, so the total sideways steps are at most 3 (1 in state
		// 150). The facing side is tried first.
		int k3 = state == 150 ? 1 : 3;
		int k2 = 0;
		for(int k = 0; k < 2; k++)
		{
			if((facingLeft && k == 0) || (!facingLeft && k == 1))
			{
				for(; k2 < k3; k2++)
				{
					if((k1 >= 8 && i2 >= 8) || (l < 8 && l1 < 8 && j1 < 8))
					{
						break;
					}
					int l2 = posX;
					posX = (posX - bounds[0] + ((bounds[0] / 18) * 18)) + 18 + 1;
					bounds[0] += posX - l2;
					bounds[2] += posX - l2;
					j1 = GameCanvas.getTileOrEmpty(bounds[0] / 18, (bounds[3] - 5) / 18);
					if(adjustForSlope())
					{
						i1 = 0;
						j1 = 0;
					}
					k1 = GameCanvas.getTileOrEmpty(bounds[2] / 18, centerY / 18);
					i2 = GameCanvas.getTileOrEmpty(((bounds[2] + bounds[2]) - bounds[0]) / 18, centerY / 18);
					l = GameCanvas.getTileOrEmpty(bounds[0] / 18, centerY / 18);
					l1 = GameCanvas.getTileOrEmpty(bounds[0] / 18, (bounds[1] + 8) / 18);
				}
			}
			if((!facingLeft && k == 0) || (facingLeft && k == 1))
			{
				for(; k2 < k3; k2++)
				{
					if((l >= 8 && j2 >= 8) || (k1 < 8 && j3 < 8 && i1 < 8))
					{
						break;
					}
					int i3 = posX;
					posX = (posX - bounds[2] + ((bounds[2] / 18) * 18)) - 1;
					bounds[0] += posX - i3;
					bounds[2] += posX - i3;
					i1 = GameCanvas.getTileOrEmpty(bounds[2] / 18, (bounds[3] - 5) / 18);
					if(adjustForSlope())
					{
						i1 = 0;
						j1 = 0;
					}
					l = GameCanvas.getTileOrEmpty(bounds[0] / 18, centerY / 18);
					j2 = GameCanvas.getTileOrEmpty((bounds[0] - bounds[2] + bounds[0]) / 18, centerY / 18);
					k1 = GameCanvas.getTileOrEmpty(bounds[2] / 18, centerY / 18);
					j3 = GameCanvas.getTileOrEmpty(bounds[2] / 18, (bounds[1] + 8) / 18);
				}
			}
		}
	}

    public static void resetStatics() { charging=false; cycleLength=1; active=null; frameCounter=0;
        // Clears all 100 cached paths and the player reference, so the next level rebuilds them.
        for(int i=0;i<100;i++) pathCache[i]=null; GameCanvas.player=null;
        cameraLocked=false; activeSlot=-1; bonus=0; cooldown2=0; ammo=0; bonusCount2=0;
        slotUsed=new int[Settings.slotOffsets.length]; // the 140s' slots around the player, free with each level
        debugMode2=false; cursorSprite=null; arrowRight=null; arrowLeft=null;
        cacheHint=null; frameSetB=null; chainLeader=null; paused=false;
        focus2=null; debugMode3=false; isLocked=false; changed=false;
        // pathSteps must already be allocated, because its length is read here.
        for(int i=0;i<pathSteps.length;i++) pathSteps[i]=0;
        cameraYAnchor=-1; setCameraLock(false, false); flashOn=false; awaitingRelease=false;
        // The chase levels' and guard areas' side clamp ends with the level it was set in.
        clampX=false;
        // So do the arena spawner's template copies and rows: the next round takes the new level's templates out.
        spriteFrames=null; levelIndexA=0; levelIndexB=0; cameraX2=0;
        exploded=false; enabled=false; kindsB=null; difficulty=-1; activeIndex=-1; enemyActive=false;
        if(!debugFlag){ if(poolCount>0){ for(int i=0;i<2;i++){ if(actorPool!=null && actorPool[i]!=null && actorPool[i].state>=0){ actorPool[i].state=-1; } } } }
        poolCount=0;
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
        if (GlyphIndexTable.typeToSprite[kind2] != -1) {
            this.sprite = GameCanvas.getSprite(GlyphIndexTable.typeToSprite[kind2]);
        }
        // dataLen must not exceed data.length. The switch also reads fixed indices up to 18, which
        // must exist in data.
        this.stats = new short[dataLen];

        for (int i = 0; i < dataLen; i++) {
            this.stats[i] = data[i];
        }

        this.action = 100;
        // Cases that end with "break setup" skip the shared defaults below. Cases 19, 41, 54, 57,
        // 62 and 67 leave with a plain break, so they get action 100, maxHealth 1 and health2 (the
        // draw scale, sprite.layer) 1; health stays 0.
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

    public final void paint() {
        boolean activated = isActivated();
        if ((flags & 0x10) != 0 || activated) {
            // A 0x10 actor outside the view rectangle is not drawn but still animates. Level type
            // 2 and debugMode2 turn this culling off, as does a non-null coordsBase that overlaps
            // the view.
            if ((flags & 0x10) != 0 && GameCanvas.levelTypes[GameCanvas.currentMode] != 2
                    && (coordsBase == null || !intersects(GameCanvas.opcodeLengths, coordsBase)) && !GameCanvas.debugMode2) {
                updateAnim();
                return;
            }
            // Flag 0x20 returns before updateAnim, so the animation is frozen as well as hidden.
            if ((flags & 0x20) != 0) {
                return;
            }
            // Activated actors get 0x80 cleared so they are drawn. Kinds 2, 4, 1 and 105 and level
            // type 2 keep the flag as it is.
            if (GameCanvas.levelTypes[GameCanvas.currentMode] != 2 && activated && kind2 != 2 && kind2 != 4
                    && kind2 != 1 && kind2 != 105) {
                flags &= ~0x80;
            }
            // These kinds return after their own updateAnim below, so the charging throttle at the
            // end of the method never slows their animation.
            if (kind2 >= 81 || kind2 < 0 || kind2 == 0 || kind2 == 65) {
                // 0x80 skips drawing only; updateAnim after the switch still runs.
                if ((flags & 0x80) == 0) {
                    switch (kind2) {
                        case -2: {
                            int[] pixels = state2 == 4 ? cacheHint : frameSetB;
                            // counters[4] and counters[5] offset the image from the actor,
                            // counters[6] is both the width and the scan length and counters[7] is
                            // the height. This case returns without updateAnim.
                            GameCanvas.drawTransformed(graphics, pixels, 0, counters[6],
                                    posX - GameCanvas.cameraX2 + counters[4], posY - GameCanvas.cameraY2 + counters[5],
                                    counters[6], counters[7], true, true, 0);
                            return;
                        }
                        case 0: {
                            if (kind2 == 0) {
                                renderSprite();
                            }
                            // Unpaused draws use the normal palette. While paused the actor uses
                            // the normal palette on two of every four bonusCount values (0, 1, 4,
                            // 5 ...) up to blinkMax, and frame index 2 otherwise.
                            if (!paused) {
                                // At 31 health or more, columns 0 and 1 of the level's
                                // directionTable row are used, with column 1 also applied to the
                                // sprite itself. Below 31, columns 2 and 3 are used.
                                if (health >= 31) {
                                    sprite.setMode(GameCanvas.directionTable[GameCanvas.currentLevel][1]);
                                    sprite.map.setPalette(GameCanvas.directionTable[GameCanvas.currentLevel][0]);
                                    sprite.map.setDataSlot(GameCanvas.directionTable[GameCanvas.currentLevel][1]);
                                } else {
                                    sprite.map.setPalette(GameCanvas.directionTable[GameCanvas.currentLevel][2]);
                                    sprite.map.setDataSlot(GameCanvas.directionTable[GameCanvas.currentLevel][3]);
                                }
                                // Mode 5 with no vertical velocity is drawn with tile 297 instead
                                // of tile 5.
                                boolean standingDash = state == 5 && velY == 0;
                                sprite.paintTile(graphics, standingDash ? 297 : state, frame, posX, posY, flags,
                                        GameCanvas.cameraX2, GameCanvas.cameraY2);
                                // Overlay tile is mode - 100, so modes 118..128 map to tiles
                                // 18..28 of sprite 34.
                                if (state >= 118 && state <= 128) {
                                    GameCanvas.sprites[34].setFlags(0);
                                    GameCanvas.sprites[34].paintTile(graphics, state + 18 - 118, frame, posX, posY, flags,
                                            GameCanvas.cameraX2, GameCanvas.cameraY2);
                                }
                                // Overlay tile is mode - 32, so modes 162..176 map to tiles
                                // 130..144 of sprite 24.
                                if (state >= 162 && state <= 176) {
                                    GameCanvas.sprites[24].setFlags(0);
                                    GameCanvas.sprites[24].paintTile(graphics, state + 130 - 162, frame, posX, posY, flags,
                                            GameCanvas.cameraX2, GameCanvas.cameraY2);
                                }
                                // Bits 0xde0 are cleared after every unpaused draw. Cases 106 and
                                // 148 clear the same bits.
                                GameCanvas.dirtyFlags &= ~0xde0;
                            } else if (bonusCount <= Settings.blinkMax && bonusCount % 4 <= 1) {
                                if (health >= 31) {
                                    sprite.setMode(GameCanvas.directionTable[GameCanvas.currentLevel][1]);
                                    sprite.map.setPalette(GameCanvas.directionTable[GameCanvas.currentLevel][0]);
                                    sprite.map.setDataSlot(GameCanvas.directionTable[GameCanvas.currentLevel][1]);
                                } else {
                                    sprite.map.setPalette(GameCanvas.directionTable[GameCanvas.currentLevel][2]);
                                    sprite.map.setDataSlot(GameCanvas.directionTable[GameCanvas.currentLevel][3]);
                                }
                                sprite.paintTile(graphics, state, frame, posX, posY, flags, GameCanvas.cameraX2,
                                        GameCanvas.cameraY2);
                            } else {
                                sprite.map.setPalette(2);
                                sprite.paintTile(graphics, state, frame, posX, posY, flags, GameCanvas.cameraX2,
                                        GameCanvas.cameraY2);
                                // Each paint in this branch lowers colCounter by 2, and it never
                                // goes below -1; for example 0 becomes -1 instead of -2.
                                if ((colCounter -= 2) < 0) {
                                    colCounter = -1;
                                }
                            }
                            // The slider needs no active level and either modes 62..66 with the
                            // title shown, or attacked. Both paths break out of the switch, so the
                            // mode-117 progress bar below is skipped whenever attacked is set.
                            if (kind2 == 0 && !GameCanvas.isEventRunning() && ((state == 62 || state == 63 || state == 64
                                    || state == 65 || state == 66) && !hideTitle || attacked)) {
                                if (attacked) {
                                    GameCanvas.drawSlider(graphics, posX - GameCanvas.cameraX2,
                                            posY - GameCanvas.cameraY2 - 63, 18, highlightColor);
                                    break;
                                }
                                // The slider sits 22 pixels toward the facing side and 63 above
                                // the actor.
                                int offset = facingLeft ? -22 : 22;
                                GameCanvas.drawSlider(graphics, posX + offset - GameCanvas.cameraX2,
                                        posY - GameCanvas.cameraY2 - 63, 18, byteIndex);
                                break;
                            }
                            if (kind2 == 0 && state == 117) {
                                // The fill is timer * 37 / argument; timer 10 of argument 20 fills
                                // 18 of 37 pixels. The player's argument must not be zero.
                                GameCanvas.drawVerticalSlider(graphics, GameCanvas.player.posX - GameCanvas.cameraX2,
                                        GameCanvas.player.posY - 15 - GameCanvas.cameraY2, 37,
                                        GameCanvas.player.timer * 37 / GameCanvas.player.argument, 0);
                            }
                            break;
                        }
                        case 81: {
                            drawSprite(GameCanvas.cameraX2, GameCanvas.cameraY2);
                            Actor anchor;
                            // The anchor is looked up once by the id in stats[9] and cached in
                            // children[0]; it must resolve to a non-null actor.
                            if ((anchor = children[0]) == null) {
                                anchor = children[0] = GameCanvas.findActorById(stats[9]);
                            }
                            // The actor is kept at or below its anchor, so the chain length is
                            // never negative.
                            if (posY < anchor.posY) {
                                posY = anchor.posY;
                            }
                            int length = posY - anchor.posY;
                            int[] region = new int[4];
                            sprite.renderRegion(region, 0, 0, 0);
                            // The segment height comes from the sprite's region and must not be
                            // zero. For example, length 50 with height 12 gives 4 segments, a
                            // remainder of 2 and end tile 25.
                            int segmentHeight = region[3] - region[1];
                            int segments = length / segmentHeight;
                            int remainder = length % segmentHeight;
                            // chain segments between the anchor and this actor
                            for (int i = 1; i <= segments; i++) {
                                int segmentX = posX;
                                int segmentY;
                                // Segments start one height above the actor, because the actor's
                                // own sprite covers its position. A segment is skipped once it is
                                // more than a full height above the top of the view.
                                if ((segmentY = posY - i * segmentHeight) - GameCanvas.cameraY2 > -segmentHeight) {
                                    sprite.paintTile(graphics, 2, 0, segmentX, segmentY, 0, GameCanvas.cameraX2,
                                            GameCanvas.cameraY2);
                                }
                            }
                            int endTile = 27 - remainder;
                            if (anchor.isActivated()) {
                                sprite.paintOffset(graphics, endTile, anchor.posX, anchor.posY, 0, GameCanvas.cameraX2,
                                        GameCanvas.cameraY2);
                            }
                            break;
                        }
                        case 83:
                            // When coordsBase is off view this returns without updateAnim, so the
                            // animation pauses.
                            if (intersects(coordsBase, GameCanvas.opcodeLengths)) {
                                if (action != -10 && action != -50) {
                                    sprite.paintTile(graphics, state, frame, posX, posY, flags, GameCanvas.cameraX2,
                                            GameCanvas.cameraY2);
                                    break;
                                }
                                sprite.paintTile(graphics, state, frame, posX, posY, flags, GameCanvas.cameraX2,
                                        GameCanvas.cameraY2);
                                break;
                            }
                            return;
                        case 85:
                        case 110: {
                            // Modes 16, 21, 10, 11 and 153 draw with sprite flags 1, and all other
                            // modes with 0.
                            if (state != 16 && state != 21 && state != 10 && state != 11 && state != 153) {
                                sprite.setFlags(0);
                            } else {
                                sprite.setFlags(1);
                            }
                            // Kind 85 switches to mode 0 at or below 70% of the round's maximum
                            // health, unless in mode 10 or with stats[7] bit 0x10 set; a maximum
                            // of 300 gives a threshold of 210. Kind 110 always uses mode 1.
                            if (kind2 != 110 && health <= maxHealthTable[GameCanvas.currentRound] * 7 / 10 && state != 10
                                    && (stats[7] & 0x10) == 0) {
                                sprite.setMode(0);
                            } else {
                                sprite.setMode(1);
                            }
                            drawSprite(GameCanvas.cameraX2, GameCanvas.cameraY2);
                            // The prompt shows above the player only in mode 9 with cooldown2 at
                            // zero and no active level, and only within 83 pixels horizontally and
                            // 36 vertically.
                            if (state == 9 && cooldown2 == 0 && !GameCanvas.isEventRunning()
                                    && Math.abs(posX - GameCanvas.player.posX) < 83
                                    && Math.abs(posY - GameCanvas.player.posY) < 36) {
                                GameCanvas.sprites[4].paintTile(graphics, 0,
                                        GameCanvas.animFrame % GameCanvas.sprites[4].map.getFrameCount(0),
                                        GameCanvas.player.posX, GameCanvas.player.posY - 72, 0, GameCanvas.cameraX2,
                                        GameCanvas.cameraY2);
                            }
                            break;
                        }
                        case 86: {
                            if (state != 16 && state != 21 && state != 10 && state != 11) {
                                sprite.setFlags(0);
                            } else {
                                sprite.setFlags(1);
                            }
                            if (health <= maxHealthTable[GameCanvas.currentRound] * 7 / 10 && state != 10) {
                                sprite.setMode(0);
                            } else {
                                sprite.setMode(1);
                            }
                            drawSprite(GameCanvas.cameraX2, GameCanvas.cameraY2);
                            if (state != 75 && state != 84) {
                                break;
                            }
                            // The slider sits halfway between this actor and the player; 200 and
                            // 100 give 150. It is 45 pixels above the actor, or 60 below it in
                            // mode 84.
                            int sliderX = posX - (posX - GameCanvas.player.posX) / 2;
                            int sliderY = posY - 45;
                            if (state == 84) {
                                sliderY = posY + 60;
                            }
                            GameCanvas.drawSlider(graphics, sliderX - GameCanvas.cameraX2, sliderY - GameCanvas.cameraY2,
                                    19, counters[2] * 10);
                            break;
                        }
                        case 87:
                            return;
                        case 100: {
                            switch (state) {
                                case 4:
                                    sprite.paintTile(graphics, state, frame, posX, posY, flags, GameCanvas.cameraX2,
                                            GameCanvas.cameraY2);
                                    drawSprite(GameCanvas.cameraX2, GameCanvas.cameraY2);
                                    // At or below 30% of the round's maximum health an extra
                                    // effect is drawn 33 pixels above: tile 14 at +75 when facing
                                    // left, otherwise tile 17 at -75.
                                    if (health <= maxHealthTable[GameCanvas.currentRound] * 3 / 10) {
                                        if (facingLeft) {
                                            GameCanvas.sprites[4].paintTile(graphics, 14,
                                                    GameCanvas.animFrame % GameCanvas.sprites[4].map.getFrameCount(14),
                                                    posX + 75, posY - 33, 0, GameCanvas.cameraX2, GameCanvas.cameraY2);
                                        } else {
                                            GameCanvas.sprites[4].paintTile(graphics, 17,
                                                    GameCanvas.animFrame % GameCanvas.sprites[4].map.getFrameCount(17),
                                                    posX - 75, posY - 33, 0, GameCanvas.cameraX2, GameCanvas.cameraY2);
                                        }
                                    }
                                    break;
                                case 6: {
                                    sprite.paintTile(graphics, state, frame, posX, posY, flags, GameCanvas.cameraX2,
                                            GameCanvas.cameraY2);
                                    // The second layer, tile 7, is mirrored against the facing,
                                    // unless toggles[3] is set, in which case it follows the
                                    // facing.
                                    boolean mirrored = toggles[3] ? facingLeft : !facingLeft;
                                    sprite.paintTile(graphics, 7, frame, posX, posY, mirrored ? 1 : 0,
                                            GameCanvas.cameraX2, GameCanvas.cameraY2);
                                    break;
                                }
                                default:
                                    sprite.paintTile(graphics, state, frame, posX, posY, flags, GameCanvas.cameraX2,
                                            GameCanvas.cameraY2);
                                    drawSprite(GameCanvas.cameraX2, GameCanvas.cameraY2);
                                    break;
                            }
                            break;
                        }
                        case 101: {
                            // stats[10] picks the layout: a horizontal row, or paired columns on
                            // either side of posX or bounds[2].
                            switch (stats[10]) {
                                case 0: {
                                    updateBounds();
                                    // The row length is stats[7] - 200, and tiles + 1 copies are
                                    // drawn; 250 with a tile width of 20 gives 3 tiles covering 60
                                    // pixels.
                                    int count = (stats[7] - 200);
                                    int tileWidth = hitBox[2] - hitBox[0];
                                    int tiles = count / tileWidth;
                                    int clipX = graphics.getClipX();
                                    int clipY = graphics.getClipY();
                                    int clipWidth = graphics.getClipWidth();
                                    int clipHeight = graphics.getClipHeight();
                                    for (int i = 0; i <= tiles; i++) {
                                        // The clip is widened to the full screen for each tile and
                                        // the caller's clip is put back after the loop.
                                        graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
                                        sprite.paintTile(graphics, state, frame, posX + i * tileWidth, posY, 0,
                                                GameCanvas.cameraX2, GameCanvas.cameraY2);
                                    }
                                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                    break;
                                }
                                case 1: {
                                    // Unlike layout 0, hitBox is used as last computed, without an
                                    // updateBounds call first. The tile height must not be zero.
                                    short length = stats[8];
                                    int tileHeight = hitBox[3] - hitBox[1];
                                    int tiles = length / tileHeight;
                                    int clipX = graphics.getClipX();
                                    int clipY = graphics.getClipY();
                                    int clipWidth = graphics.getClipWidth();
                                    int clipHeight = graphics.getClipHeight();
                                    for (int i = 0; i <= tiles; i++) {
                                        graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
                                        // Two columns 30 apart on each side: at -45 and -75 with
                                        // flags 6, and at +100 and +130 with flags 4.
                                        sprite.paintTile(graphics, state, frame, posX - 45, posY + i * tileHeight, 6,
                                                GameCanvas.cameraX2, GameCanvas.cameraY2);
                                        sprite.paintTile(graphics, state, frame, posX - 45 - 30, posY + i * tileHeight, 6,
                                                GameCanvas.cameraX2, GameCanvas.cameraY2);
                                        sprite.paintTile(graphics, state, frame, posX + 100, posY + i * tileHeight, 4,
                                                GameCanvas.cameraX2, GameCanvas.cameraY2);
                                        sprite.paintTile(graphics, state, frame, posX + 30 + 100, posY + i * tileHeight, 4,
                                                GameCanvas.cameraX2, GameCanvas.cameraY2);
                                    }
                                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                    break;
                                }
                                case 2: {
                                    short length = stats[8];
                                    int tileHeight = hitBox[3] - hitBox[1];
                                    int tiles = length / tileHeight;
                                    int clipX = graphics.getClipX();
                                    int clipY = graphics.getClipY();
                                    int clipWidth = graphics.getClipWidth();
                                    int clipHeight = graphics.getClipHeight();
                                    for (int i = 0; i <= tiles; i++) {
                                        graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
                                        // This mirrors layout 1 around bounds[2]: +45 and +75 with
                                        // flags 4, and -100 and -130 with flags 6.
                                        sprite.paintTile(graphics, state, frame, bounds[2] + 45, posY + i * tileHeight, 4,
                                                GameCanvas.cameraX2, GameCanvas.cameraY2);
                                        sprite.paintTile(graphics, state, frame, bounds[2] + 45 + 30,
                                                posY + i * tileHeight, 4, GameCanvas.cameraX2, GameCanvas.cameraY2);
                                        sprite.paintTile(graphics, state, frame, bounds[2] - 100, posY + i * tileHeight, 6,
                                                GameCanvas.cameraX2, GameCanvas.cameraY2);
                                        sprite.paintTile(graphics, state, frame, bounds[2] - 100 - 30,
                                                posY + i * tileHeight, 6, GameCanvas.cameraX2, GameCanvas.cameraY2);
                                    }
                                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        }
                        case 106: {
                            // Modes 0 to 2 double as the sprite flags.
                            if (state == 0 || state == 1 || state == 2) {
                                sprite.setFlags(state);
                            }
                            int effect;
                            // A counters[2] of -1 leaves effect 11 unchanged.
                            if ((effect = counters[2]) != -1) {
                                GameCanvas.setDirtyFlag(11, false);
                                GameCanvas.effectParams[11][1] = effect;
                            }
                            sprite.map.drawAnimationFrame(graphics, state, frame, posX - GameCanvas.cameraX2,
                                    posY - GameCanvas.cameraY2, flags, 0, 0);
                            GameCanvas.dirtyFlags &= ~0xde0;
                            break;
                        }
                        case 109: {
                            // States 0 and 1 draw nothing.
                            if (state2 != 1 && state2 != 0) {
                                short top = stats[3];
                                int bottom = posY;
                                int cell = sprite.getFrameIndex(1, 0);
                                int cellWidth = sprite.getFrameWidth(cell);
                                int cellHeight = sprite.getFrameHeight(cell);
                                graphics.setClip(posX - GameCanvas.cameraX2, top - GameCanvas.cameraY2, cellWidth,
                                        bottom - top);
                                // The cell height must be positive or this loop never ends. The
                                // clip is reset to the full screen afterward, not to its earlier
                                // value.
                                for (int y = top; y < bottom; y += cellHeight) {
                                    sprite.paintTile(graphics, 1, 0, posX, y, flags, GameCanvas.cameraX2,
                                            GameCanvas.cameraY2);
                                }
                                graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
                            }
                            break;
                        }
                        case 118: {
                            if (GameCanvas.currentMode != 6) {
                                if ((!GameCanvas.isEventRunning() || !GameCanvas.hideButtons) && autoRepeat
                                        && state2 < 500) {
                                    // small health bar above the actor
                                    int barX = posX - 21;
                                    int barY;
                                    // The bar's top is clamped to 8 pixels above the bottom edge,
                                    // so it stays fully on screen.
                                    if ((barY = posY - 80 - GameCanvas.cameraY2) > Settings.screenHeight - 8) {
                                        barY = Settings.screenHeight - 8;
                                    }
                                    graphics.setColor(0);
                                    graphics.fillRect(barX - GameCanvas.cameraX2, barY, 42, 8);
                                    graphics.setColor(16777215);
                                    graphics.fillRect(barX - GameCanvas.cameraX2 + 1, barY + 1, 40, 6);
                                    graphics.setColor(16711680);
                                    // Health is scaled against 200; a health of 100 fills 20 of
                                    // the 40 pixels.
                                    int fill = 40 * health / 200;
                                    graphics.fillRect(barX - GameCanvas.cameraX2 + 1, barY + 1, fill, 6);
                                }
                                drawSprite(GameCanvas.cameraX2, GameCanvas.cameraY2);
                                break;
                            }
                            Actor player = GameCanvas.player;
                            // Map frame index 2 is used in states 113 and 100, and in state 112
                            // through frame 5; all other states use 0.
                            sprite.map.setPalette(state2 != 113 && state2 != 100 && (state2 != 112 || frame > 5) ? 0 : 2);
                            sprite.paintTile(graphics, state, frame, posX, posY, flags, GameCanvas.cameraX2,
                                    GameCanvas.cameraY2);
                            if (player.state != 186 && player.state != 293 && (state2 == 110
                                    || state == 18 && state2 != 500 && !GameCanvas.isEventRunning() && player.state != 186)) {
                                if (facingLeft) {
                                    // The slider sits midway between this actor's left bound and
                                    // the player's right bound. Negative bonus counts double, so 3
                                    // gives 30 and -3 gives -60, and the sign flips when not
                                    // facing right.
                                    GameCanvas.drawSlider(graphics,
                                            (bounds[0] + GameCanvas.player.bounds[2]) / 2 - GameCanvas.cameraX2,
                                            posY - 65 - GameCanvas.cameraY2, 60, bonus > 0 ? bonus * 10 : bonus * 20);
                                } else {
                                    GameCanvas.drawSlider(graphics,
                                            (bounds[0] + GameCanvas.player.bounds[2]) / 2 - GameCanvas.cameraX2,
                                            posY - 65 - GameCanvas.cameraY2, 60, -(bonus > 0 ? bonus * 10 : bonus * 20));
                                }
                                GameCanvas.sprites[4].paintTile(graphics, 65,
                                        GameCanvas.animFrame % GameCanvas.sprites[4].map.getFrameCount(65),
                                        (bounds[0] + GameCanvas.player.bounds[2]) / 2, GameCanvas.player.posY - 85, 0,
                                        GameCanvas.cameraX2, GameCanvas.cameraY2);
                            }
                            if (player.state != 186 && player.state != 293 && state == 21 && state2 != 500
                                    && !GameCanvas.isEventRunning() && player.state != 186) {
                                if (facingLeft) {
                                    GameCanvas.drawProgressBar(graphics, posX - GameCanvas.cameraX2 + 75,
                                            (bounds[1] + GameCanvas.player.bounds[3]) / 2 - GameCanvas.cameraY2, 60,
                                            -(bonus > 0 ? bonus * 10 : bonus * 20));
                                    GameCanvas.sprites[4].paintTile(graphics, 65,
                                            GameCanvas.animFrame % GameCanvas.sprites[4].map.getFrameCount(65), posX + 108,
                                            (bounds[1] + GameCanvas.player.bounds[3]) / 2, 0, GameCanvas.cameraX2,
                                            GameCanvas.cameraY2);
                                } else {
                                    GameCanvas.drawProgressBar(graphics, posX - GameCanvas.cameraX2 - 120,
                                            (bounds[1] + GameCanvas.player.bounds[3]) / 2 - GameCanvas.cameraY2, 60,
                                            -(bonus > 0 ? bonus * 10 : bonus * 20));
                                    GameCanvas.sprites[4].paintTile(graphics, 65,
                                            GameCanvas.animFrame % GameCanvas.sprites[4].map.getFrameCount(65), posX - 150,
                                            (bounds[1] + GameCanvas.player.bounds[3]) / 2, 0, GameCanvas.cameraX2,
                                            GameCanvas.cameraY2);
                                }
                            }
                            // While alive and active, this actor is registered as the target on
                            // every paint.
                            if (state2 > 0 && health > 0) {
                                GameCanvas.setTarget(this);
                                if (children[0] != null) {
                                    children[0].sprite.paintTile(graphics, children[0].state, children[0].frame,
                                            children[0].posX, children[0].posY, children[0].flags, GameCanvas.cameraX2,
                                            GameCanvas.cameraY2);
                                    children[0].updateAnim();
                                }
                                if (children[1] != null && children[1].state2 != 0) {
                                    Actor part = children[1];
                                    int savedFrame = sprite.map.getPalette();
                                    // The map's frame index is switched to 1 for the part and
                                    // restored afterward, so the index chosen above is kept.
                                    sprite.map.setPalette(1);
                                    // parts in states 40 and 10 blink on even frames
                                    if (children[1].state2 != 40 && children[1].state2 != 10
                                            || GameCanvas.animFrame % 2 != 0) {
                                        part.sprite.paintTile(graphics, part.state, part.frame, part.posX, part.posY,
                                                part.facingLeft ? 1 : 0, GameCanvas.cameraX2, GameCanvas.cameraY2);
                                    }
                                    part.updateAnim();
                                    sprite.map.setPalette(savedFrame);
                                }
                                if (children[2] != null && children[2].state2 != 0) {
                                    Actor part = children[2];
                                    int savedFrame = sprite.map.getPalette();
                                    sprite.map.setPalette(1);
                                    if (children[2].state2 != 40 && children[2].state2 != 10
                                            || GameCanvas.animFrame % 2 != 0) {
                                        part.sprite.paintTile(graphics, part.state, part.frame, part.posX, part.posY,
                                                part.facingLeft ? 1 : 0, GameCanvas.cameraX2, GameCanvas.cameraY2);
                                    }
                                    part.updateAnim();
                                    sprite.map.setPalette(savedFrame);
                                }
                                if (children[3] != null) {
                                    boolean blocked = false;
                                    // Any kind 98 actor outside mode 5 stops the parts below from
                                    // calling renderSprite.
                                    for (int i = 0; i < GameCanvas.actorCount; i++) {
                                        Actor other;
                                        if ((other = GameCanvas.actors[i]) != null && other.kind2 == 98
                                                && other.state != 5) {
                                            blocked = true;
                                            break;
                                        }
                                    }
                                    Actor part;
                                    // Parts run from slot 3 and stop at the first null slot or at
                                    // slot 21.
                                    for (int i = 3; i < 21 && (part = children[i]) != null; i++) {
                                        if (part.state2 != 0) {
                                            part.sprite.paintTile(graphics, part.state, part.frame, part.posX, part.posY,
                                                    part.flags, GameCanvas.cameraX2, GameCanvas.cameraY2);
                                            part.updateAnim();
                                            if (!blocked && state != 2) {
                                                part.renderSprite();
                                            }
                                        }
                                    }
                                }
                                // The icon needs player.dead, state 51, pathStartB within
                                // pathLimit and debugMode3 off.
                                if (player.dead && state2 == 51 && pathStartB <= Settings.pathLimit && !debugMode3) {
                                    GameCanvas.sprites[4].paintTile(graphics, 5,
                                            GameCanvas.animFrame % GameCanvas.sprites[4].map.getFrameCount(5), player.posX,
                                            player.posY - 67, 0, GameCanvas.cameraX2, GameCanvas.cameraY2);
                                }
                                if (player.state != 267 && player.state != 268) {
                                    break;
                                }
                                GameCanvas.sprites[4].paintTile(graphics, 73,
                                        GameCanvas.animFrame % GameCanvas.sprites[4].map.getFrameCount(73), player.posX,
                                        player.posY - 67, 0, GameCanvas.cameraX2, GameCanvas.cameraY2);
                            }
                            break;
                        }
                        case 119: {
                            if (state2 > 0 && health > 0) {
                                GameCanvas.setTarget(this);
                            }
                            // Modes 9, 10, 11 and 15 get no background effect; modes 2 and 18 use
                            // effect 17 and all others 16.
                            if (state != 2 && state != 18 && state != 15 && state != 9 && state != 10 && state != 11) {
                                sprite.paintAnimated(graphics, 16, true, posX - GameCanvas.cameraX2,
                                        posY - GameCanvas.cameraY2, flags);
                            } else if (state == 2 || state == 18) {
                                sprite.paintAnimated(graphics, 17, true, posX - GameCanvas.cameraX2,
                                        posY - GameCanvas.cameraY2, flags);
                            }
                            if (state == 4) {
                                sprite.setFlags(1);
                            } else {
                                sprite.setFlags(0);
                            }
                            sprite.paintTile(graphics, state, frame, posX, posY, flags, GameCanvas.cameraX2,
                                    GameCanvas.cameraY2);
                            updateAnim();
                            // Slots 0 to 11 are read without null checks, so all twelve must be
                            // set. Parts are hidden in mode 7 up to frame 6 while off the ground.
                            for (int i = 0; i < 12; i++) {
                                switch (children[i].state2) {
                                    case 0:
                                        break;
                                    default:
                                        if (state == 7 && frame <= 6 && !onGround) {
                                            break;
                                        }
                                        children[i].sprite.paintTile(graphics, children[i].state, children[i].frame,
                                                children[i].posX, children[i].posY, children[i].flags,
                                                GameCanvas.cameraX2, GameCanvas.cameraY2);
                                        children[i].updateAnim();
                                        break;
                                }
                            }
                            if (children[12] != null) {
                                children[12].sprite.paintTile(graphics, children[12].state, children[12].frame,
                                        children[12].posX, children[12].posY, children[12].flags, GameCanvas.cameraX2,
                                        GameCanvas.cameraY2);
                                children[12].updateAnim();
                            }
                            // updateAnim already ran above, so this returns instead of breaking; a
                            // break would reach the shared updateAnim after the switch and advance
                            // the animation twice in one paint.
                            return;
                        }
                        case 130: {
                            if (state != 124 && state != 115 && state != 110 && state != 115 && state != 129) {
                                sprite.setFlags(0);
                            } else {
                                sprite.setFlags(1);
                            }
                            sprite.setMode(1);
                            drawSprite(GameCanvas.cameraX2, GameCanvas.cameraY2);
                            if (state != 125 && state != 145) {
                                break;
                            }
                            int sliderX = posX - (posX - GameCanvas.player.posX) / 2;
                            int sliderY = posY - 60;
                            GameCanvas.drawSlider(graphics, sliderX - GameCanvas.cameraX2, sliderY - GameCanvas.cameraY2,
                                    19, counters[5] * 10);
                            break;
                        }
                        case 131: {
                            // While blinkPending is set the marker shows only on even
                            // animFrame values.
                            if (!blinkPending || GameCanvas.animFrame % 2 == 0) {
                                drawMarker();
                            }
                            if (state > 0) {
                                drawSprite(GameCanvas.cameraX2, GameCanvas.cameraY2);
                            }
                            break;
                        }
                        case 132: {
                            if (state != 16 && state != 21 && state != 10 && state != 11) {
                                sprite.setFlags(2);
                            } else {
                                sprite.setFlags(1);
                            }
                            if (health <= maxHealthTable[GameCanvas.currentRound] * 7 / 10 && state != 10) {
                                sprite.setMode(0);
                            } else {
                                sprite.setMode(1);
                            }
                            drawSprite(GameCanvas.cameraX2, GameCanvas.cameraY2);
                            break;
                        }
                        case 135: {
                            if (children[1] != null) {
                                int top = posY - timer;
                                // timer cycles 0..9 while moving vertically in state 1 or 4. This
                                // shifts the chain top by one pixel per paint.
                                if ((state2 == 1 || state2 == 4) && velY != 0) {
                                    timer++;
                                }
                                if (timer >= 10) {
                                    timer = 0;
                                }
                                int length;
                                // The length is clamped at zero. Links are 10 pixels; 47 gives 4
                                // links, a remainder of 7 and end tile 20. children[2] must be set
                                // whenever children[1] is.
                                if ((length = top - children[1].posY) < 0) {
                                    length = 0;
                                }
                                int segments = length / 10;
                                int remainder = length % 10;
                                // two chains hanging down to the child actors
                                for (int i = 1; i <= segments; i++) {
                                    int leftX = children[1].posX;
                                    int rightX = children[2].posX;
                                    int segmentY;
                                    if ((segmentY = top - i * 10) - GameCanvas.cameraY2 > -10) {
                                        children[1].sprite.paintTile(graphics, 2, 0, leftX, segmentY, 0,
                                                GameCanvas.cameraX2, GameCanvas.cameraY2);
                                        children[2].sprite.paintTile(graphics, 2, 0, rightX, segmentY, 0,
                                                GameCanvas.cameraX2, GameCanvas.cameraY2);
                                    }
                                }
                                int endTile = 27 - remainder;
                                if (children[1].posY - GameCanvas.cameraY2 >= -10) {
                                    children[1].sprite.paintOffset(graphics, endTile, children[1].posX, children[1].posY,
                                            0, GameCanvas.cameraX2, GameCanvas.cameraY2);
                                }
                                if (children[2].posY - GameCanvas.cameraY2 >= -10) {
                                    children[2].sprite.paintOffset(graphics, endTile, children[2].posX, children[2].posY,
                                            0, GameCanvas.cameraX2, GameCanvas.cameraY2);
                                }
                            }
                            drawSprite(GameCanvas.cameraX2, GameCanvas.cameraY2);
                            break;
                        }
                        case 136: {
                            drawSprite(GameCanvas.cameraX2, GameCanvas.cameraY2);
                            if (!GameCanvas.isEventRunning()) {
                                if (state == 15) {
                                    GameCanvas.drawProgressBar(graphics, posX - GameCanvas.cameraX2 + 70,
                                            posY - 50 - GameCanvas.cameraY2, 60, bonus > 0 ? bonus * 10 : bonus * 20);
                                    GameCanvas.sprites[4].paintTile(graphics, 66,
                                            GameCanvas.animFrame % GameCanvas.sprites[4].map.getFrameCount(66),
                                            GameCanvas.player.posX + 20, GameCanvas.player.posY - 60, 0,
                                            GameCanvas.cameraX2, GameCanvas.cameraY2);
                                }
                                if (state == 20) {
                                    GameCanvas.drawSlider(graphics, posX - 30 - GameCanvas.cameraX2,
                                            posY - 110 - GameCanvas.cameraY2, 60, bonus > 0 ? bonus * 10 : bonus * 20);
                                    GameCanvas.sprites[4].paintTile(graphics, 65,
                                            GameCanvas.animFrame % GameCanvas.sprites[4].map.getFrameCount(65),
                                            -3 + (GameCanvas.player.bounds[0] + bounds[2]) >> 1,
                                            GameCanvas.player.posY - 125, 0, GameCanvas.cameraX2, GameCanvas.cameraY2);
                                }
                            }
                            break;
                        }
                        case 138: {
                            sprite.setFlags(0);
                            for (int i = 0; i < 4; i++) {
                                Actor link;
                                if ((link = childRefs[i]) != null && link.kind2 == 47) {
                                    // Phase 1 sets charge 2 on each kind-47 link, which makes it
                                    // draw with sprite flags 1; other phases set charge 1.
                                    if (phase == 1) {
                                        link.charge = 2;
                                    } else {
                                        link.charge = 1;
                                    }
                                    int length = chainLength;
                                    int angle = chainIndices[i];
                                    updateBounds();
                                    int dx = sprite.map.getFrameLeft(5);
                                    int dy = sprite.map.getFrameTop(5);
                                    // The link spacing is the length of frame 5's offset; dx 3 and
                                    // dy 4 give 5, and a chainLength of 20 then gives 4 links. The
                                    // spacing must not be zero.
                                    int step = (int) Math.sqrt(dx * dx + dy * dy);
                                    int links = length / step;
                                    int centerX = bounds[0] + (bounds[2] - bounds[0]) / 2;
                                    int centerY = bounds[1] + (bounds[3] - bounds[1]) / 2;
                                    // chain links from the centre along the given angle
                                    for (int k = 0; k < links; k++) {
                                        // Sine results are shifted right by 8, which treats them
                                        // as 8-bit fixed point. The y offset uses sine(angle90 -
                                        // a), the cosine of the same angle.
                                        int linkX = centerX + (k * step
                                                * GameCanvas.sine(GameCanvas.fixedMultiply(angle, GameCanvas.angleScale)) >> 8);
                                        int scaledAngle = GameCanvas.fixedMultiply(angle, GameCanvas.angleScale);
                                        int linkY = centerY + (k * step * GameCanvas.sine(GameCanvas.angle90 - scaledAngle) >> 8);
                                        sprite.paintOffset(graphics, 5, linkX, linkY, 0, GameCanvas.cameraX2,
                                                GameCanvas.cameraY2);
                                    }
                                }
                            }
                            drawSprite(GameCanvas.cameraX2, GameCanvas.cameraY2);
                            break;
                        }
                        case 140: {
                            drawSprite(GameCanvas.cameraX2, GameCanvas.cameraY2);
                            break;
                        }
                        case 148: {
                            int effect = counters[0];
                            // Only a positive counters[0] updates effect 11.
                            if (counters[0] > 0 && effect != -1) {
                                GameCanvas.setDirtyFlag(11, false);
                                GameCanvas.effectParams[11][1] = effect;
                            }
                            sprite.map.drawAnimationFrame(graphics, state, frame, posX - GameCanvas.cameraX2,
                                    posY - GameCanvas.cameraY2, flags, 0, 0);
                            GameCanvas.dirtyFlags &= ~0xde0;
                            break;
                        }
                        default:
                            // Actors without a sprite draw nothing here but still animate.
                            if (sprite != null) {
                                sprite.paintTile(graphics, state, frame, posX, posY, flags, GameCanvas.cameraX2,
                                        GameCanvas.cameraY2);
                            }
                            break;
                    }
                }
                updateAnim();
                return;
            }
            // Kinds 15, 37, 41 and 54 pass maxHealth to the sprite before drawing.
            if (kind2 != 15 && kind2 != 37 && kind2 != 41 && kind2 != 54) {
                if (kind2 != 9) {
                    if (kind2 == 3) {
                        // Kind 3 uses sprite flags 1 only while it is the player's target in mode
                        // 0.
                        if (this == GameCanvas.player.target && state == 0) {
                            sprite.setFlags(1);
                        } else {
                            sprite.setFlags(0);
                        }
                    } else if (kind2 == 47) {
                        if (charge == 2) {
                            sprite.setFlags(1);
                        } else {
                            sprite.setFlags(0);
                        }
                    } else if (kind2 == 7 && !armed && state == 75) {
                        return;
                    }
                }
            } else {
                sprite.layer = maxHealth;
            }
            if ((flags & 0x80) == 0) {
                switch (kind2) {
                    case 65:
                        break;
                    default:
                        drawSprite(GameCanvas.cameraX2, GameCanvas.cameraY2);
                        break;
                }
            }
        }
        // when throttled, most actors only animate every cycleLength frames
        if (charging && kind2 != 7 && GameCanvas.animFrame % cycleLength != 0) {
            return;
        }
        updateAnim();
    }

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
                // Zero or negative durations default to 10. frameSkip covers the fade plus the
                // extra wait, so n2 0 and n3 5 give a fade of 10 and frameSkip 15.
                final int n5 = (n2 > 0) ? n2 : 10;
                GameCanvas.startScreenFade(n5, 0, 0);
                frameSkip = n5 + ((n3 > 0) ? n3 : 10);
                break;
            }
            case 58: {
                GameCanvas.stopScreenFade();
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
                GameCanvas.startScreenFade(n4, 0, 16777215);
                frameSkip = n4 + ((n3 > 0) ? n3 : 10);
                break;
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
                takeHitFromPlayer(50);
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
            this.target.reset();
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
        if (GameCanvas.getTile((this.bounds[edge] + edgeOffset) / 18, (this.bounds[1] + this.bounds[3] >> 1) / 18) >= 10) {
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
                updateAttackState();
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
                checkTriggers();
                break;

            case 2:
                updateTrigger();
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
                handleChargeHit();
                break;

            case 19:
                checkPlayerProximity();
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
                updatePlatform();
                break;

            case 52:
                updateEruption();
                break;

            case 54:
                updateBarrier();
                break;

            case 57:
                checkPlayerOverlap();
                break;

            case 61:
                updatePursuer();
                break;

            case 62:
                updateVault();
                break;

            case 67:
                updateThrownObstacle();
                break;

            case 81:
                runStateUpdate();
                break;

            case 82:
                updateLinks();
                break;

            case 83:
            case 117:
                updateMovingBlock();
                break;

            case 84:
                updateSwitch();
                break;

            case 85:
                updateSoldier();
                break;

            case 86:
                think();
                break;

            case 88:
                updateGate();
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
                updateBreakable();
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
                updateHook();
                break;

            case 99:
                updateTrap();
                break;

            case 100:
                updateHeavy();
                break;

            case 101:
                updateFallingObject();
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
                    if ((children[0] == null || children[0].state != 0 && children[0].state != 5) && (children[1] == null || children[1].state != 5 && children[1].state != 0)
                            && (children[2] == null || children[2].state != 5 && children[2].state != 0) && (children[3] == null || children[3].state != 5 && children[3].state != 0)) {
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
                updateCannon();
                break;

            case 108:
                updateGroup();
                break;

            case 109:
                runTickUpdate();
                break;

            case 110:
                updateHopper();
                break;

            case 112:
                updateTimedCycle();
                break;

            case 113:
                saveState();
                break;

            case 114:
                switch (state2) {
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
                updateSpringboard();
                break;

            case 118:
                // state2 values from 500 up disable this whole behaviour.
                if (GameCanvas.currentMode == 6 && state2 < 500) {
                    updateFinalBoss();
                    break;
                }
                if (state2 < 500) {
                    // While a level is active the actor is held still and skips its sequence.
                    if (GameCanvas.isEventRunning()) {
                        velY = 0;
                        velX = 0;
                        break;
                    }

                    updateBounds();

                    switch (state2) {
                        case 0:
                            flags &= ~0x20;
                            flags |= 0x10;
                            if (target2 == null && stats[7] != 0) {
                                Actor a = GameCanvas.findActorById(stats[7]);
                                target2 = a;
                                // A nonzero stats[8] snaps Y onto the target and rewrites both
                                // fixed-point copies from the pixel position, dropping any
                                // fraction.
                                if (stats[8] != 0 && a != null) {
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
                            // delay only drops on frames where animFrame is even.
                            if (GameCanvas.animFrame % 2 == 0) {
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
                updateBoss();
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
                    halfCycle = (cycleTime = sprite.map.getAnimationDuration(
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
                updateClimber();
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

                updateBounds();
                updateProximity(320, 22);

                if (state != 4 && state != 24) {
                    resolveCollision(isPlayerCloseAndFacing(), true);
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
                boolean hitByElephant = (isTouchingEnemy() || tryTouchHit());

                if (hitByElephant) {
                    // Outside states 5 and 6, contact only sets the hero's action 59; in those
                    // states it costs 50 through takeHitFromPlayer.
                    if (state != 5 && state != 6) {
                        hero.setAction(59);
                    } else {
                        takeHitFromPlayer(50);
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
                updateChildren();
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
                            checkSides(true, false, false, false);
                            if (!isJumpState(player.state) && pathTarget != 2) {
                                player.posY = bounds[1];
                                pathIndex = bounds[1];
                            } else {
                                player.posY = pathIndex;
                            }
                            player.velY = 0;
                            player.sprite.layer = 100;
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
                                    player.sprite.layer = 100;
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
                                    player.alignCenter(0);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    checkSides(true, false, false, false);
                    pathTarget = -1;
                    break;
                }
                // In state 29 the player is snapped onto the top edge and the phase restarts at 0.
                if (player.state == 29 && intersects(player.bounds, bounds)) {
                    player.posY = bounds[1];
                    pathIndex = bounds[1];
                    checkSides(true, false, false, false);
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
                            if (GameCanvas.animFrame % 2 == 0) {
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

                                if (isTouchingEnemy() && state == 9) {
                                    startSpecial();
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
                            emitSparks();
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
                    if (state == 13 && (isTouchingEnemy() || tryTouchHit())) {
                        takeHitFromPlayer(450);
                    }
                } else if (isTouchingEnemy() || tryTouchHit()) {
                    takeHitFromPlayer(300);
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

  // rect holds left, top, right, bottom (inclusive)
  private static boolean pointInRect(int x, int y, int[] rect) {
    return x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3];
  }

  private static void applySpeed(int var0) {
    Actor player = GameCanvas.player;
    switch (var0) {
      // Values other than 1 and 2 leave all state unchanged.
      case 1:
        cooldown2 = 0x1;
        ammo = 0x5;
        player.alignCenter(118);
        return;
      case 2:
        cooldown2 = 0x2;
        ammo = 0xbb8;
        player.alignCenter(173);
        break;
      default:
        break;
    }
  }

  private static boolean canStandHere() {
    return isSolidTile(GameCanvas.player.state);
  }

  private static boolean isSolidTile(int var0) {
    switch (var0) {
      case 97:
      case 98:
      case 99:
      case 100:
      case 119:
      case 136:
      case 149:
      case 150:
      case 151:
      case 152:
      case 193:
      case 194:
      case 195:
      case 233:
      case 252:
      case 265:
        return true;
      default:
        return false;
    }
  }

  private static boolean isWalkableTile(int var0) {
    switch (var0) {
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 15:
      case 16:
      case 17:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 37:
      case 41:
      case 43:
      case 52:
      case 54:
      case 71:
      case 84:
      case 89:
      case 103:
      case 109:
      case 140:
      case 148:
        return true;
      default:
        return false;
    }
  }

  private static boolean isDoorTile(int var0) {
    switch (var0) {
      case 15:
      case 16:
      case 17:
      case 25:
        return true;
    }
    return false;
  }

  private static boolean isWaterTile(int var0) {
    switch (var0) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 12:
      case 101:
      case 102:
      case 111:
      case 112:
        return true;
    }
    return false;
  }

  // Moves along the current path in small steps and carries on into the next segment when one is entered.
  private int walkPath(int distance, int walkMode) {
    int startX = actionTimer;
    int startY = anchorY;

    // A distance of zero or less, or a negative lastAction, means there is nothing to walk, so
    // nothing moves.
    if (distance <= 0 || lastAction < 0) {
      return 0;
    }

    advanceAlongPath(actionTimer, anchorY, distance, lastAction, destLimit, atEdge);

    // The deltas are in 8.8 fixed point (posX is fixedX >> 8), so span is in whole units.
    int dx = bitTable[0] - actionTimer;
    int dy = bitTable[1] - anchorY;
    int divisor = 2;
    int span;
    // Long spans are split into more, smaller steps. For example, dx = 5120 (20 units) gives
    // divisor 9 and stepX 568, which takes 10 passes.
    if ((span = Math.max(Math.abs(dx), Math.abs(dy)) >> 8) > 18 && span <= 36) {
      divisor = 9;
    } else if (span > 36 && span <= 72) {
      divisor = 18;
    } else if (span > 72) {
      divisor = 36;
    }

    int stepX = Math.abs(dx / divisor);
    int stepY = Math.abs(dy / divisor);
    // An axis whose step rounds to zero is dropped. Otherwise its remainder would never shrink and
    // the loop would never end.
    if (stepX == 0) {
      dx = 0;
    }

    if (stepY == 0) {
      dy = 0;
    }

    if (stepX == 0 && stepY == 0) {
      return 0;
    }

    while (dx != 0 || dy != 0) {
      int moveX = stepX;
      if (dx < 0) {
        moveX = -stepX;
      }

      // The last step is clamped to what remains, so the move never overshoots the target.
      if (Math.abs(dx) < Math.abs(moveX)) {
        moveX = dx;
      }

      dx -= moveX;
      fixedX += moveX;
      posX = fixedX >> 8;
      actionTimer += moveX;
      int moveY = stepY;
      if (dy < 0) {
        moveY = -stepY;
      }

      if (Math.abs(dy) < Math.abs(moveY)) {
        moveY = dy;
      }

      dy -= moveY;
      fixedY += moveY;
      posY = fixedY >> 8;
      anchorY += moveY;
      // On entering a new segment, bitTable holds its index and start point. The walk then
      // continues with the distance already covered subtracted.
      if (stepToNeighbor(actionTimer, anchorY, lastAction, destLimit, atEdge, false)) {
        destLimit = bitTable[0];
        actionTimer = bitTable[1];
        anchorY = bitTable[2];
        fixedX = actionTimer;
        fixedY = anchorY;
        posX = fixedX >> 8;
        posY = fixedY >> 8;
        return this.walkPath(distance - approxDistance(startX - actionTimer, startY - anchorY), walkMode);
      }

      // A blocked segment releases the camera lock and ends the move.
      if (!isSegmentClear(actionTimer, anchorY, lastAction, destLimit)) {
        cameraLocked = false;
        break;
      }
    }

    return 0;
  }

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
                        int dist = focus.posX - this.posX;
                        if (this.facingLeft) {
                            this.setPixelPos(this.posX + 52 - (Math.abs(dist) - 56), this.posY);
                            focus.setAction(123);
                        } else {
                            this.setPixelPos(this.posX - 52 + (Math.abs(dist) - 56), this.posY);
                            focus.setAction(123);
                        }
                        endQte();
                        return;
                    }
                    GameCanvas.releaseKeys(-327713);
                }
                runQte();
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
                if (bounds[0] != bounds[2] && !intersects(bounds, GameCanvas.opcodeLengths) && posY > GameCanvas.cameraY2 + (Settings.viewHeight >> 1)) {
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
                                                GameCanvas.offsetX = this.facingLeft ? posX - Settings.viewWidth * 7 / 8 : posX - Settings.viewWidth / 8;
                                                GameCanvas.offsetY = posY - Settings.viewHeight / 2;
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
                                                int downTileDiff = this.facingLeft ? cursorX : cursorY;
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
                                                updateWallClimb();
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
                                                        velX += this.facingLeft ? -256 : 256;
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
                                                resolveKind();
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
                                                                releaseTarget();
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
                                                GameCanvas.offsetX = this.facingLeft ? posX - Settings.viewWidth * 7 / 8 : posX - Settings.viewWidth / 8;
                                                GameCanvas.offsetY = posY - Settings.viewHeight / 2;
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
                                                    tryToggleDoor();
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
                                                    velX = 0;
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
                                                    if (arrowRight == null) aimMarker = null; // the arrow thrown is gone (47, out of view)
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
                                                this.snapToWall(10, -1, 238, !this.facingLeft);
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
                                                    cueTimer = 0;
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
                                                resolveKind();
                                                if (onGround) {
                                                    alignCenterBottom(0);
                                                }
                                                break stateDone;
                                            }
                                            case 293: {
                                                // fell below the screen: fade out after a while
                                                if (posY - GameCanvas.cameraY2 > Settings.viewHeight + (coordsBase[3] - coordsBase[1])) {
                                                    velY = velX = 0;
                                                    if (timer > 500) {
                                                        health = 0;
                                                        clampX = false;
                                                        // The fade runs only while dialogOpen is clear, as every other fade's start clears it.
                                                        GameCanvas.dialogOpen = false;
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
                                        GameCanvas.offsetX = this.facingLeft ? posX - Settings.viewWidth * 7 / 8 : posX - Settings.viewWidth / 8;
                                        GameCanvas.offsetY = posY - Settings.viewHeight / 2;
                                        if (actionEnabled && (GameCanvas.isPressed(16398) || GameCanvas.isKeyHeld(16398))) {
                                            changed = true;
                                            // A successful climb or grab returns at once, so none
                                            // of the input, hazard or clamp code below runs on
                                            // this frame.
                                            if (tryToggleDoorOrIdle() || tryToggleDoor()) {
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
                                updateKeyMask();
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
                                if ((this.facingLeft ? tileBelowLeft : tileBelowRight) != 20 && (this.facingLeft ? tileBelowLeft : tileBelowRight) != 22) {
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
                // While the key is held and tryDropAtEdge() lowers the actor over an edge, no other input
                // is taken. Otherwise it takes new input, and a false result from updatePlayerInput makes it
                // fall.
                if (GameCanvas.isKeyHeld(33024) && tryDropAtEdge()) {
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
            // onSpecialTile() false. Otherwise the actor goes to 186.
            if (actionCode != 2 && tileBelowFar != 2 && !onSpecialTile()) {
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
                                // this, and an empty slot.
                                for (int k = 0; other != null && k < targetTypes.length && other.bounds[3] >= bounds[1] - 15 && other.bounds[1] <= bounds[3] - 25; k++) {
                                    if (other.kind2 == targetTypes[k] && (other.flags & 0x20) == 0 && !other.isIdle() && other.isActivated()) {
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
                        cueTimer = 0;
                        kind = -1;
                    }
                } else if (this.isDoorTile(state) && GameCanvas.isPressed(65568)) {
                    this.setAction(194);
                    integrateMotion();
                    GameCanvas.playSfx(57, 1, 4);
                    cueTimer = 0;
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
                        } else if (!tryToggleDoor()) {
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
                                if (isWallHit()) {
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
                                snapRight();
                                posX++;
                            } else {
                                snapLeft();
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

	private boolean tryToggleDoor() {
		Actor lf = GameCanvas.player;
		// Both top corners of the box are probed, so a door tile under either edge triggers the
		// action.
		if (((GameCanvas.isKeyHeld(16388) && lf.facingLeft) || GameCanvas.isKeyHeld(2))
				&& (GameCanvas.getTile(lf.bounds[0] / 18, lf.bounds[1] / 18) == 3
						|| GameCanvas.getTile(lf.bounds[2] / 18, lf.bounds[1] / 18) == 3)) {
			facingLeft = true;
			lf.setAction(19);

			lf.kind = 54;

			return true;
		}
		if (((GameCanvas.isKeyHeld(16388) && !lf.facingLeft) || GameCanvas.isKeyHeld(8))
				&& (GameCanvas.getTile(lf.bounds[0] / 18, lf.bounds[1] / 18) == 5
						|| GameCanvas.getTile(lf.bounds[2] / 18, lf.bounds[1] / 18) == 5)) {
			facingLeft = false;
			lf.setAction(19);

			lf.kind = 54;

			return true;
		}

		return false;
	}

	private boolean tryToggleDoorOrIdle() {
		Actor lf = GameCanvas.player;
		// Same tests as tryToggleDoor, but on isPressed instead of isKeyHeld.
		if (((GameCanvas.isPressed(16388) && lf.facingLeft) || GameCanvas.isPressed(2))
				&& (GameCanvas.getTile(lf.bounds[0] / 18, lf.bounds[1] / 18) == 3
						|| GameCanvas.getTile(lf.bounds[2] / 18, lf.bounds[1] / 18) == 3)) {
			facingLeft = true;
			lf.setAction(19);
			lf.kind = 54;
			return true;
		}
		if (((GameCanvas.isPressed(16388) && !lf.facingLeft) || GameCanvas.isPressed(8))
				&& (GameCanvas.getTile(lf.bounds[0] / 18, lf.bounds[1] / 18) == 5
						|| GameCanvas.getTile(lf.bounds[2] / 18, lf.bounds[1] / 18) == 5)) {
			facingLeft = false;
			lf.setAction(19);
			lf.kind = 54;
			return true;
		}
		if (GameCanvas.isPressed(16398) && GameCanvas.getTile(lf.bounds[0] / 18, lf.bounds[1] / 18) == 4
				&& GameCanvas.getTile(lf.bounds[2] / 18, lf.bounds[1] / 18) == 4) {
			if (GameCanvas.isPressed(2)) {
				facingLeft = true;
			} else if (GameCanvas.isPressed(8)) {
				facingLeft = false;
			}
			setAction(19);
			kind = 54;
		}
		return false;
	}

	private boolean updatePlayerInput() {
		fallDistance2 = 0;
		updateBounds();

		if ((Actor.actionCode == 34)) {
			if ((GameCanvas.getTile(posX / 18, (bounds[3] + 3) / 18) == 34)) {
				Actor lf = this;
				allowSteer = false;
				soundOn = true;
				attacked = true;
				if (!debugMode) {
					// Unless debugMode is set, bumpStep and canStomp restart every frame, so
					// bumpStep stays at plus or minus 5 and the threshold below is only reached in
					// debugMode.
					bumpStep = 0;
					canStomp = true;
				}

				if (GameCanvas.isKeyHeld(4112)) {
					lf.velX = -768;
					lf.setAction(111);
					lf.facingLeft = true;

					// The step sign comes from getDefaultValue(0, 2) on the first held frame and
					// is kept until the key is released, which sets canStomp again.
					if (canStomp) {
						bumpDelta = GameCanvas.getDefaultValue(0, 2) > 0 ? 5 : -5;
						canStomp = false;
					}

					bumpStep += bumpDelta;
				} else if (GameCanvas.isKeyHeld(8256)) {
					lf.velX = 768;
					lf.setAction(111);
					lf.facingLeft = false;

					if (canStomp) {
						bumpDelta = GameCanvas.getDefaultValue(0, 2) > 0 ? 5 : -5;
						canStomp = false;
					}

					bumpStep += bumpDelta;
				} else {
					lf.setAction(112);
					lf.velX = 0;

					// On release bumpStep moves 5 toward zero per frame and snaps to 0 inside plus
					// or minus 5, e.g. 23 goes to 18, 13, 8, 3, then 0.
					if (bumpStep > 5)
						bumpStep -= 5;
					else if (bumpStep < -5)
						bumpStep = bumpStep + 5;
					else
						bumpStep = 0;

					canStomp = true;
				}

				// bumpStep / 10 truncates toward zero, so this fires at bumpStep 180 or -180, i.e.
				// 36 frames of one-direction steps at 5 each. The player then drops 18 pixels, one
				// tile.
				if (bumpStep / 10 <= -18 || bumpStep / 10 >= 18) {
					GameCanvas.player.velX = 0;
					GameCanvas.player.velY = 0;

					GameCanvas.player.posY += 18;
					GameCanvas.player.setAction(23);
				}

				return true;
			}
		}

		if (enabled) {
			allowSteer = false;
		} else {
			allowSteer = true;
		}
		soundOn = true;
		if (parent != null) {
			if (parent.kind2 == 47) {
				soundOn = false;
			}
		}

		if (state == 12) {
			allowSteer = false;
			if (facingLeft) {
				// bonusCount2-- runs on every frame spent here, before the && is checked. After a
				// turn sets it to 5, a held key walks only after 5 more frames, while a fresh
				// press walks at once.
				if (bonusCount2 -- <= 0 && GameCanvas.isKeyHeld(4112) || GameCanvas.isPressed(4112)) {
					setAction(13);
					// Velocities carry 8 fractional bits: 768 >> 8 is 3 pixels a frame, 1536 is 6.
					// Key repeats of 4 or more double the speed.
					velX = (!isWallHit() && !shouldStartFall())
							? (GameCanvas.repeatCount < 4 ? -768 : -1536)
							: 0;
				}
			} else {
				if (GameCanvas.isPressed(4112)) {
					bonusCount2 = 5;
					facingLeft = true;
				}
			}

			if (!facingLeft) {
				if (bonusCount2 -- <= 0 && GameCanvas.isKeyHeld(8256) || GameCanvas.isPressed(8256)) {
					setAction(13);
					velX = (!isWallHit() && !shouldStartFall())
							? (GameCanvas.repeatCount < 4 ? 768 : 1536)
							: 0;
				}
			} else {
				if (GameCanvas.isPressed(8256)) {
					bonusCount2 = 5;
					facingLeft = false;
				}
			}
			if (!GameCanvas.isKeyHeld(16398)) {
				if (!dead && parent == null) {
					return false;
				}
				return true;
			}
		}

		if (state == 3) {
			velX = 0;
			// Facing flips only once the turn animation has finished. Until then the actor stays
			// in place.
			if (isAnimDone()) {
				facingLeft = !facingLeft;
				applyMoveAction();
			}

			return true;
		}

		if (GameCanvas.isKeyHeld(33024)) {
			if ((velX != 0) && (parent == null)) {
				setAction(13);
				return true;
			}
		} else if (GameCanvas.isKeyHeld(1) && (dead || (parent != null))) {
			velX = 0;
			velY = 0;
			setAction(60);
			return true;
		} else if (GameCanvas.isKeyHeld(8256)) {
			if (!facingLeft)
				return applyMoveAction();
			if (state == 1) {
				velX = 0;
				setAction(3);
				return true;
			}
			facingLeft = false;
		} else if (GameCanvas.isKeyHeld(4112)) {
			if (facingLeft)
				return applyMoveAction();
			if (state == 1) {
				velX = 0;
				setAction(3);
				return true;
			}
			facingLeft = true;
		} else if ((((state == 1) && (idleFrames >= 8)) || (state == 2)) && (state != 2 || !isAnimDone())) {
			setAction(2);
			velX = 0;
			return true;
		}

		Actor lf = this;

		velX = 0;
		velY = 0;

		if (dead || parent != null) {
			if (waitCounter > 12) {
				lf.setAction(12);
			}

			if (lf.state == 12) {
				if (GameCanvas.getTile(lf.posX / 18, lf.bounds[1] / 18 - 1) <= 12
						&& GameCanvas.isKeyHeld(16398)) {
					lf.setAction(14);
					GameCanvas.clearInputState();
				}
			} else {
				if (GameCanvas.isKeyHeld(33024) && !isLocked) {
					lf.setAction(11);
				} else {
					if (isSolidTile(lf.lastState) || lf.state == 56) {
						lf.setAction(56);
					} else {
						// Action 101 starts only on frames where animFrame is a multiple of 40.
						if (GameCanvas.animFrame % 40 == 0) {
							lf.setAction(101);
						} else {
							if (!lf.isAutoWalkState() || lf.isAnimDone()) {
								lf.alignCenter(0);
							}
						}
					}
				}
			}
		} else {
			lf.startDying(0);

			allowSteer = false;
			soundOn = false;
			return false;
		}
		return true;
	}

	private boolean handleDeath() {
		// Health is clamped to 0, and action 186 is not restarted once the actor is idle. It
		// returns true on every frame health is at or below 0.
		if (health <= 0) {
			cooldown3 = 0;
			health = 0;

			if (!isIdle()) {
				setAction(186);
			}
			return true;
		} else {
			return false;
		}
	}

	private void checkLanding() {
		// Fires on the frame health drops from 31 or more to between 1 and 30, with fallDistance
		// holding the earlier value. State 263 suppresses it.
		if (fallDistance >= 31 && health < 31 && health > 0 && state != 263) {
			if (cooldown2 == 1) {
				setAction(128);
			} else if (cooldown2 == 0) {
				setAction(185);
			}
		}
	}

	private void updateFacingFromKeys() {
		// If both directions are pressed together, facing is left unchanged.
		if (GameCanvas.isPressed(4112) && !GameCanvas.isPressed(8256)) {
			facingLeft = true;
		}
		if (GameCanvas.isPressed(8256) && !GameCanvas.isPressed(4112)) {
			facingLeft = false;
		}
	}

	private void clampVelocityX(boolean flag) {
		// Looks ahead from the edge facing the motion. With right edge 100 and velX 768, it probes
		// x 103, which is tile column 5.
		int x = ((velX > 0) ? bounds[2] : bounds[0]) + (velX >> 8);
		int tileBelow = GameCanvas.getTile(x / 18, ((bounds[3] + 1) / 18));
		int tileMiddle = GameCanvas.getTile(x / 18, ((bounds[3] + bounds[1]) / 2) / 18);
		int tileHead = GameCanvas.getTile(x / 18, ((bounds[1] / 18) + 1));
		if (parent == null) {
			// With no carrier, motion stops unless the tile just under the feet is 19 or 20 and
			// the tile at mid height is below 8.
			if ((tileBelow != 19) && (tileBelow != 20) || tileMiddle >= 8) {
				velX = 0;
			}
		} else {
			// While carried, flag skips the carrier test. Otherwise the moved box must overlap the
			// carrier's moved box and stay within its left and right edges.
			if (!flag) {
				boolean solidAhead = tileHead >= 8 || tileBelow >= 8;
				int bnd[] = { bounds[0] + (velX >> 8), bounds[1], bounds[2] + (velX >> 8), bounds[3] };
				int bnd2[] = {
						parent.bounds[0] + (parent.velX >> 8),
						parent.bounds[1] + (parent.velY >> 8),
						parent.bounds[2] + (parent.velX >> 8),
						parent.bounds[3] + (parent.velY >> 8)
				};
				// stop unless the moved box stays on top of the carrier
				if (solidAhead || !intersects(bnd2, bnd) || bnd[0] < bnd2[0] || bnd[2] > bnd2[2]) {
					velX = 0;
				}
			}
		}
	}

	private boolean isAutoWalkState() {
		if ((state == 101)) {
			return true;
		}

		return false;
	}

	private boolean applyMoveAction() {
		velY = 0;

		// With dead false and no parent, the actor starts dying and steering and sound are
		// switched off.
		if (!dead && parent == null) {
			startDying(0);
			allowSteer = false;
			soundOn = false;
			return false;
		}

		if (GameCanvas.getTile(posX / 18, (bounds[1] / 18)) >= 10) {
			setAction(11);
			return false;
		}

		if (actionCode > 18 && actionCode <= 23 && (facingLeft && cursorX == 8 || !facingLeft && cursorY == 8)) {
			setAction(0);
			velX = 0;
		} else if (actionCode > 18 && actionCode <= 23 && (facingLeft && tileBelowLeft < 12 && !leftBlocked
				|| !facingLeft && tileBelowRight < 12 && !rightBlocked) && parent == null) {
			setAction(102);
			velX = facingLeft ? -768 : 768;
		} else if (state != 12 && state != 13) {
			if (state != 1) {
				idleFrames = 0;
			}

			setAction(1);

			if (actionCode == 25 || actionCode == 24 || actionCode == 26 || actionCode == 27) {
				if (facingLeft) {
					// 2304 >> 8 is 9 pixels a frame and 256 is 1. Codes 24 and 25 slow a left
					// walk, 26 and 27 a right walk.
					velX = (actionCode != 25 && actionCode != 24) ? -2304 : -256;
				} else {
					velX = (actionCode != 26 && actionCode != 27) ? 2304 : 256;
				}
			} else {
				if (facingLeft) {
					velX = ((cursorX >= 18 && cursorX <= 23) ? -768 : -1792);
				} else {
					velX = ((cursorY >= 18 && cursorY <= 23) ? 768 : 1792);
				}
			}
		}

		{
			if (actionCode == 14 || actionCode == 15 || actionCode == 24 || actionCode == 25) {
				// Slopes derive velY from velX. Half for 14, 15, 24 and 25, so 768 gives 384; a
				// third for 28 to 30; the full amount for 12 and 13. The negated cases flip the
				// sign.
				velY = (velX >> 1);
			} else {
				if (actionCode == 17 || actionCode == 16 || actionCode == 27 || actionCode == 26) {
					velY = (-velX >> 1);
				} else if (actionCode == 12) {
					velY = (velX);
				} else if (actionCode == 13) {
					velY = (-velX);
				} else if (actionCode == 28 || actionCode == 29 || actionCode == 30) {
					velY = (velX / 3);
				} else if (actionCode == 33 || actionCode == 32 || actionCode == 31) {
					velY = (-velX / 3);
				}
			}
		}

		// Only downward slope motion is kept, so velY never goes negative here.
		if (velY < 0) {
			velY = 0;
		}

		return true;
	}

	private static boolean isKeyHeld(int sym) {
		// True if any bit of sym is in the mask, e.g. isKeyHeld(0x4004) matches either bit.
		return (Actor.hudCols & sym) != 0;
	}

	/**
	 * Bits only accumulate here until clearKeyMask resets them.
	 */
	private static void updateKeyMask() {
		if (GameCanvas.isPressed(16388) || GameCanvas.isKeyHeld(16388)) {
			hudCols |= 0x4004;
		}
		if (GameCanvas.isPressed(8) || GameCanvas.isKeyHeld(8)) {
			hudCols |= 8;
		}
		if (GameCanvas.isPressed(2) || GameCanvas.isKeyHeld(2)) {
			hudCols |= 2;
		}
	}

	public static void clearKeyMask() {
		hudCols = 0;
	}

	public static void setCameraLock(boolean x, boolean y) {
		lockCameraX = x;
		canApply = y;
	}

	public final void updateCamera() {
		computeCameraPosition(false);
	}

	private void computeCameraPosition(boolean bl) {
		if (isIdle())
			return;

		Actor lf = this;
		int xA = GameCanvas.cameraX2;
		int yA = GameCanvas.cameraY2;

		int w2 = 0;
		boolean bl3 = false;
		int v = 0;
		int w = 0;

		if (lf.state != 246 && GameCanvas.mode != 2) {
			int itInd = 0;
			for (; itInd < targetTypes.length; itInd++) {
				Actor[] targets = GameCanvas.getActorsByType(targetTypes[itInd]);
				int closest = 0;
				int k = 0;

				while (k < targets.length) {
					if (targets[k] != null) {
						if ((targets[k].flags & 0x20) == 0 && !targets[k].isIdle()) {
							if (!(targets[k].kind2 == 140 && targets[k].state == 0)) {
								targets[k].updateBounds();

								int curDistX = targets[k].posX - lf.posX;
								int curDistY = targets[k].posY - lf.posY;

								int currentDist = approxDistance(curDistX, curDistY);
								int otherDist = approxDistance(w, v);

								if (!bl3 || currentDist < otherDist) {
									w = curDistX;
									v = curDistY;
									closest = k;
									bl3 = true;
								}
							}
						}
					}
					k++;
				}

				if (bl3) {
					if (targets[closest].posX > lf.posX) {
						w2 = 0;
					} else {
						w2 = 1;
					}

					v = targets[closest].posY - lf.posY;

					if (targets[closest].kind2 != 136) {
						if (Math.abs(w) > rangeX || Math.abs(v) > rangeY) {
							bl3 = false;
						}
					}
					break;
				}
			}
		}

		if (!lockCameraX) {
			// offsetX is a one-shot override, cleared after use. Zero means no override, so a
			// target of exactly 0 cannot be requested this way.
			if (GameCanvas.offsetX != 0) {
				xA = GameCanvas.offsetX;
				GameCanvas.offsetX = 0;
			} else {
				int frameW = lf.sprite.map.getFrameOffsetX(lf.state, lf.frame);

				if (lf == GameCanvas.player && (lf.state == 27 || lf.state == 28 || lf.state == 29
						|| (lf.state >= 67 && lf.state <= 70) || (lf.state >= 233 && lf.state <= 234)
						|| lf.kind2 == 37)) {
					xA = bl3
							? (w2 != 0 ? lf.posX - ((viewWidth << 2) / 7) : lf.posX - (viewWidth * 3 / 7))
									+ (lf.facingLeft ? -frameW : frameW)
							: (lf.posX - (viewWidth / 2));
				} else if (lf.parent != null && lf.parent.kind2 == 47) {
					xA = lf.posX - viewWidth / 2 + (lf.facingLeft ? -viewWidth / 10 : viewWidth / 10);
				} else if (lf.state == 93) {
					xA = lf.posX - (viewWidth >> 1);
				} else if (lf.state == 124) {
					xA = lf.facingLeft
							? (lf.posX - (viewWidth * 3 / 4)) + 75
							: (lf.posX - (viewWidth / 4)) - 75;
				} else if (lf.state == 228) {
					int wx = lf.bounds[0] != lf.bounds[2] ? (lf.bounds[0] + lf.bounds[2]) >> 1
							: (lf.coordsBase[0] + lf.coordsBase[2]) >> 1;
					xA = facingLeft
							? (wx - (viewWidth * 3 / 4))
							: (wx - viewWidth / 4);
				} else {
					switch (lf.state) {
						case 150:
						case 152:
						case 257: {
							int wx = lf.bounds[0] != lf.bounds[2] ? (lf.bounds[0] + lf.bounds[2]) >> 1
									: (lf.coordsBase[0] + lf.coordsBase[2]) >> 1;
							xA = facingLeft
									? (wx - (viewWidth * 3 / 4))
									: (wx - viewWidth / 4);
						}
							break;

						case 235:
						case 236:
						case 237:
						case 238:
						case 263: {
							int wx = lf.bounds[0] != lf.bounds[2] ? ((lf.bounds[0] + lf.bounds[2]) >> 1)
									: ((lf.coordsBase[0] + lf.coordsBase[2]) >> 1);
							xA = (wx - (viewWidth / 2));
						}
							break;

						case 279:
							xA = facingLeft
									? lf.bounds[2] - ((viewWidth << 1) / 4)
									: lf.bounds[0] - ((viewWidth << 1) / 4);
							break;
						default:
							xA = (bl3 != false || cooldown2 != 0)
									? ((w2 != 0 ? (lf.posX - ((viewWidth << 2) / 7)) : (lf.posX - (viewWidth * 3 / 7)))
											+ (lf.facingLeft ? -frameW : frameW))
									: (lf.facingLeft ? (lf.posX - (viewWidth * 3 / 4))
											: (lf.posX - (viewWidth / 4) + (lf.facingLeft ? -frameW : frameW)));
							break;
					}
				}
			}
		}
		if (!canApply) {
			if (GameCanvas.offsetY != 0) {
				yA = GameCanvas.offsetY;
				GameCanvas.offsetY = 0;

				if (lf == GameCanvas.player) {
					if (lf.velY == 0)
						GameCanvas.slowFrames = 10;
				}
			} else {
				if (GameCanvas.levelTypes[GameCanvas.currentMode] != 2 && !lf.dead
						&& (!GameCanvas.isEventRunning() || !GameCanvas.hideButtons)) {
					lf.updateBounds();
					int belowY = lf.bounds[3] + 1;

					// dead is recomputed here each frame. It is true only when the tile one pixel
					// below the bottom edge is 10 or more.
					lf.dead = false;

					int tileBelow = GameCanvas.getTile(lf.posX / 18, belowY / 18);
					if (tileBelow >= 10) {
						lf.dead = true;
					}
				}

				if (lf.state == 50) {
					yA = lf.posY - viewHeight / 2;
				} else if (lf.state == 108 || lf.state == 109 || lf.state == 10 || (lf.state >= 5 && lf.state <= 9)
						|| (lf.parent != null && lf.parent.kind2 == 47)) {
					yA = lf.posY - ((viewHeight << 1) / 3);
				} else if ((lf.state >= 67 && lf.state <= 70) || (lf.state >= 233 && lf.state <= 234)) {
					yA = bl3
							? (lf.posY + v / 2) - (viewHeight / 2)
							: (lf.velY <= 0 ? lf.bounds[3] - ((viewHeight << 1) / 3)
									: lf.bounds[1] - (viewHeight / 3));
				} else if (lf.state == 246) {
					yA = lf.posY - ((viewHeight << 2) / 7);
				} else {
					switch (lf.state) {
						case 80:
						case 82:
						case 83:
							if (lf.coordsBase[1] < yA + 72) {
								yA = lf.coordsBase[1] - 72;
							} else {
								if (lf.coordsBase[3] > yA + viewHeight - 36) {
									yA = lf.coordsBase[3] + 36 - viewHeight;
								}
							}
							break;
						case 235:
						case 263: {
							int wx = lf.bounds[1] != lf.bounds[3] ? (lf.bounds[1] + lf.bounds[3]) >> 1
									: ((lf.coordsBase[1] + lf.coordsBase[3]) >> 1);
							yA = wx - (viewHeight / 2);

							// cameraYAnchor uses -1 as unset. Once set, each frame in these states
							// moves the camera 6 pixels down from the last target, ignoring the
							// value computed above.
							yA = cameraYAnchor != -1 ? (cameraYAnchor + 6) : yA;
							cameraYAnchor = yA;
						}
							break;
						case 236:
						case 237:
						case 238:
							cameraYAnchor = cameraYAnchor == -1 ? yA : cameraYAnchor;
							yA = cameraYAnchor + 6;
							cameraYAnchor = yA;
							break;
						default:
							if (lf.dead) {
								yA = lf.posY - cameraOffsetY;
							}

							// Keeps the box 36 pixels inside the top and bottom of the view. The
							// top test runs first, so with both violated the top margin wins.
							if (lf.coordsBase[1] < yA + 36) {
								yA = lf.coordsBase[1] - 36;
							} else {
								if (lf.coordsBase[3] > yA + viewHeight - 36) {
									yA = lf.coordsBase[3] + 36 - viewHeight;
								}
							}
							break;

					}
				}
			}
		}

		int acclX;

		// switching to another actor speeds the camera up step by step
		if (GameCanvas.spriteId != lf.fixedX) {
			// spriteId is overwritten just below, so on the next frame the actor matches again and
			// acclX falls back to 20.
			acclX = ++GameCanvas.destSpeedX;
		} else {
			acclX = 20;
		}
		GameCanvas.spriteId = lf.fixedX;

		// While the player is in states 0, 2, 112 or 101, the horizontal target stays at cameraX2
		// unless bl is set or the carrier is kind2 47.
		if (GameCanvas.player.state == 0 || GameCanvas.player.state == 2 || GameCanvas.player.state == 112
				|| GameCanvas.player.isAutoWalkState()) {
			if (lf.parent == null || lf.parent.kind2 != 47) {
				if (!bl) {
					xA = GameCanvas.cameraX2;
				}
			}
		}

		// The lock overrides every target chosen above and uses a fixed speed of 40.
		if (cameraLocked) {
			xA = lf.posX - viewWidth / 2;
			yA = lf.posY - cameraOffsetY;

			acclX = 40;
		}

		GameCanvas.minCameraX = 0;
		GameCanvas.minCameraY = 0;
		GameCanvas.maxCameraX = GameCanvas.mapWidth;
		GameCanvas.maxCameraY = GameCanvas.mapHeight;

		GameCanvas.setCameraTarget(xA, yA, acclX, 0, 0);
	}

    private void updateTrigger() {
        boolean levelTransition = false;
        if (this.argument == 99) {
            levelTransition = true;
        }
        short startLevelId = this.stats[19];
        boolean shouldTrigger = false;
        // stats[19] == -1 means there is no gate actor. The gate is kind 88 with state2 4, or kind
        // 84 whose state differs from its stats[7].
        if (startLevelId == -1) {
            shouldTrigger = true;
        } else {
            Actor actor;
            if ((actor = GameCanvas.findActorById(startLevelId)).kind2 == 88) {
                if (actor.state2 == 4) {
                    shouldTrigger = true;
                }
            } else if (actor.kind2 == 84) {
                shouldTrigger = (actor.state != actor.stats[7]);
            }
        }
        // Most cases end in return; a break falls through to removeActor below, so break means the
        // trigger fires once and is removed.
        switch (this.state) {
        default:
            return;
        case 17:
            if (this.target2 == null && this.spawnId != -1)
                this.target2 = GameCanvas.findActorById(this.spawnId);
            if (this.target2 == null)
                this.target2 = GameCanvas.player;
            if (intersects(this.target2.bounds,
                    this.bounds)) {
                Actor actor1 = GameCanvas.findActorById(
                        this.mode2);
                if (actor1 != null) {
                    actor1.accelY = 0;
                    actor1.accelX = 0;
                    actor1.velY = 0;
                    actor1.velX = 0;
                    // argument 0 with knockbackX 1 leaves actor1 where it is. Any other pair moves
                    // it to (argument, knockbackX).
                    if (this.argument != 0 ||
                            this.knockbackX != 1) {
                        actor1.posX = this.argument;
                        actor1.posY = this.knockbackX;
                    }
                    if (this.arrivalAction >= 0)
                        actor1.setAction(this.arrivalAction);
                }
                break;
            }
            return;
        case 19:
            if (arrowRight == null) {
                return;
            }
            if (!arrowRight.touchesRect(this.bounds)) {
                return;
            }
            if (this.mode2 != -1) {
                if (this.argument == 99 || this.argument == 999 || this.argument == 100) {
                    GameCanvas.hideButtons = true;
                }
                GameCanvas.startEvent(GameCanvas.findEvent(this.mode2), levelTransition, (this.argument == 100));
            }
            arrowRight.applyCommand(47, 0, 0, this);
            return;
        case 0:
        case 8:
        case 18:
            if (this.target2 == null)
                this.target2 = GameCanvas.player;
            if (!this.target2.isIdle() &&
                    intersects(this.target2.bounds,
                            this.bounds) &&
                    shouldTrigger) {
                if (this.target2.canInterrupt() && this.target2.checkFallDamage())
                    return;
                activateTarget(this.mode2, this.argument,
                        this.stats[11]);
                break;
            }
            return;
        case 20:
            if (this.target2 == null && this.spawnId != -1)
                this.target2 = GameCanvas.findActorById(this.spawnId);
            if (this.target2 == null) {
                this.target2 = GameCanvas.player;
                return;
            }
            if (intersects(this.target2.bounds, this.bounds)) {
                activateTarget(this.mode2, this.argument, -1);
                // When stats[17] is nonzero the trigger stays, and it fires again on every
                // overlapping frame.
                if (this.stats[17] == 0) {
                    break;
                }
            }
            return;
        case 21:
            // armed is reset on every call and set only on a frame when the player overlaps this
            // trigger and shouldTrigger holds.
            armed = false;
            if (this.target2 == null && this.spawnId != -1)
                this.target2 = GameCanvas.findActorById(this.spawnId);
            if (this.target2 == null) {
                this.target2 = GameCanvas.player;
                return;
            }
            if (GameCanvas.player.health > 0 && (GameCanvas.player.dead || GameCanvas.player.parent != null)) {
                if (debugMode3 || (!GameCanvas.godMode && GameCanvas.stats[5] < 31) || GameCanvas.isEventRunning()) {
                    return;
                }
                boolean match = false;
                if (intersects(this.target2.bounds, this.bounds) && shouldTrigger) {
                    match = true;
                }
                if (match) {
                    armed = true;
                }
                if (match && GameCanvas.isPressed(65568) && (
                        !canStandHere() || GameCanvas.player.state == 97)) {
                    if (this.stats[17] == 1)
                        GameCanvas.resetEvents();
                    activateTarget(this.mode2, this.argument, -1);
                    GameCanvas.flags = this.stats[16];
                    GameCanvas.cameraX = 0;
                    debugMode3 = true;
                    armed = false;
                    GameCanvas.player.setAction(0);
                    GameCanvas.stopMusic();
                    GameCanvas.playTrack(17, 1);
                    GameCanvas.playSfx(26, 1, 4);
                    GameCanvas.stats[5] = 0;
                    if (this.stats[17] == 0) {
                        this.flags |= 0x20;
                        break;
                    }
                }
            }
            return;
        case 15:
            // With a spawnId, the trigger waits for that actor to disappear or go idle. Otherwise
            // it counts actors of the watched kinds.
            if (this.spawnId > 0) {
                this.target2 = GameCanvas.findActorById(this.spawnId);
            }
            if (this.spawnId > 0) {
                if (this.target2 == null || this.target2.isIdle()) {
                    activateTarget(this.mode2, this.argument, -1);
                    break;
                }
                return;
            }
            // counts live actors of the watched kinds still inside this trigger's area
            int match = 0;
            for (int i = 0; i < GameCanvas.actorCount; i++) {
                Actor actor;
                if (
                        (actor = GameCanvas.actors[i]) != null &&
                                pointInRect(actor.posX,
                                        actor.posY, this.bounds)) {
                    for (int t = 0; t < targetTypes.length; t++) {
                        if (
                                actor.kind2 == targetTypes[t]) {
                            if (!actor.isIdle())
                                match++;
                        }
                    }
                }
            }
            // If targetTypes is empty, the count stays 0 and the trigger fires at once.
            if (match == 0) {
                activateTarget(this.mode2, this.argument, -1); break;
            }
            return;
        case 3:
            // charging and cycleLength are static, so only one charge runs at a time across all
            // actors.
            if (charging) {
                if (--this.timer <= 0) {
                    resetCharge();
                    this.flags |= 0x20;
                    break;
                }
                return;
            }
            if (intersects(GameCanvas.player.bounds,
                    this.bounds)) {
                int len = this.knockbackX;
                charging = true;
                cycleLength = len;
                // cycleLength is kept at 1 or more.
                if (len <= 0) {
                    cycleLength = 1;
                }
                // Integer division. For example, argument 660 gives 10 calls before the reset, and
                // values under 66 give 0, which ends the charge on the next call.
                this.timer = this.argument / 66;
                return;
            }
            return;
        case 11:
            GameCanvas.setState(12);
            return;
        case 4:
            if ((GameCanvas.player.state != 186 &&
                    intersects(GameCanvas.player.bounds,
                            this.bounds)) ||
                    (
                            GameCanvas.levelTypes[GameCanvas.currentMode] == 2 &&
                                    this.depth < GameCanvas.levelTime >> 8)) {
                if (GameCanvas.levelTypes[GameCanvas.currentMode] == 2) {
                    GameCanvas.countdownTimer = 1;
                    break;
                }
                if (GameCanvas.mode == 2)
                    GameCanvas.finished = true;
                GameCanvas.setState(15);
                return;
            }
            return;
        }
        GameCanvas.removeActor(this);
    }

    private static void resetCharge() {
        charging = false;
        GameCanvas.countdown = 0;
    }

    private static void activateTarget(int targetId, int startLevel, int respawnTime) {
        boolean transitionToHud = false;
        if (startLevel == 99) {
            transitionToHud = true;
        }
        // A level id wins over an actor with the same id, and then no actor is touched.
        if (GameCanvas.findEvent(targetId) > -1) {
            if (startLevel == 99 || startLevel == 999 || startLevel == 100) {
                GameCanvas.hideButtons = true;
            }
            GameCanvas.startEvent(GameCanvas.findEvent(targetId), transitionToHud, (startLevel == 100));
            return;
        }

        Actor actor;
        if ((actor = GameCanvas.findActorById(targetId)) == null) {
            return;
        }
        switch (actor.kind2) {
            case 84:
                // Keeps the group of four (state / 4) and moves the low two bits by 2. State 5
                // gives 4 + (1 + 2) % 4 = 7, and state 7 gives 5, so each call swaps the pair
                // within the group.
                actor.setAction((actor.state / 4 << 2) + (actor.state % 4 + 2) % 4);
                break;

            case 98:
                switchState = !switchState;
                break;

            case 92:
                if (actor.state == 0) {
                    actor.setAction(1);
                }
                break;

            case 96:
                actor.setAction(3);
                actor.action = -50;
                actor.frame = 0;
                actor.posX = GameCanvas.cameraX2 +
                        (SCREEN_WIDTH >> 1);
                actor.posY = GameCanvas.cameraY2 +
                        (SCREEN_HEIGHT >> 1);
                break;

            case 134:
                actor.action = -50;
                actor.frame = 0;
                actor.posY = GameCanvas.cameraY2;
                // The shift scales by 256. The callers in updateTrigger's cases 15, 20 and 21
                // pass -1, which gives -256.
                actor.velY = respawnTime << 8;
                break;

            case 0:
                cooldown2 = 0;
                actor.setAction(174);
                break;
        }
        // Every actor that is found has state2 toggled, whatever its kind. Any value other than 0
        // becomes 0.
        if (actor.state2 == 0) {
            actor.state2 = 1;
        } else {
            actor.state2 = 0;
        }
    }

    private boolean isIdle() {
        if ((this.flags & 0x20) != 0) {
            return true;
        }
        if (this.kind2 == 85 || this.kind2 == 86
                || this.kind2 == 110 ||
                this.kind2 == 130 || this.kind2 == 132) {
            return isInHurtState();

        } else if (this.kind2 == 137) {
            if (this.state == 3)
                return true;
            return false;
        } else if (this.kind2 == 121) {
            if (this.state == 8)
                return true;
            return false;
        } else if (this.kind2 == 140) {
            if (this.state == 8)
                return true;
            return false;
        } else if (this.kind2 == 100) {
            return isInHurtState();
        } else if (this.kind2 == 0) {
            if (this.state == 240 || this.state == 186 || this.state == 293 || this.state == 294)
                return true;
            return false;
        } else if (this.kind2 == 136) {
            if (this.state == 7 || ((this.health < 0) && ((this.flags & 0x20) != 0)))
                return true;
            return false;
        } else if ((this.flags & 0x20) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private void checkTriggers() {
        // The id in stats[9] refreshes target2 only when target2 is already set.
        if (this.target2 != null && this.stats[9] != -1) {
            this.target2 =
                    GameCanvas.findActorById(this.stats[9]);
        }
        if (this.target2 != null) {
            // Anchors this actor to target2 so that both stats[2]/stats[3] offset points line up.
            this.posX = this.target2.posX +
                    this.target2.stats[2] - this.stats[2];
            this.posY = this.target2.posY +
                    this.target2.stats[3] - this.stats[3];
        }
        updateBounds();
        Actor player;
        if ((player = GameCanvas.player).isIdle())
            return;
        if (intersects(player.bounds,
                this.bounds) && (this.stats[22] & 2) != 0) {
            player.actionDone = true;
        }
        if (this.state2 == 2 && !GameCanvas.isEventRunning()) {
            if (this.stats[7] == 99 || this.stats[7] == 999) {
                GameCanvas.hideButtons = true;
            }
            GameCanvas.startEvent(GameCanvas.findEvent(this.delay), false, false);
            this.state2 = 1;
        }
        // Cleared on every call, so it stays true only while the player overlaps a trigger with
        // flag 0x40.
        isLocked = false;
        // Nothing else runs while a level this trigger started is still active.
        if (this.state2 == 1 && GameCanvas.isEventRunning()) {
            return;
        }
        // state2 1 means this trigger started a level. Once that level ends, the trigger is either
        // removed (stats[24] == 0) or set back to 0 and reused.
        if (this.state2 == 1) {
            if ((this.stats[22] & 1) != 0) {
                applySpeed(2);
            }
            if (this.stats[24] == 0) {
                GameCanvas.removeActor(this);
                return;
            } else {
                this.state2 = 0;
                GameCanvas.resetEvents();
                return;
            }
        }
        if (intersects(player.bounds,
                this.bounds)) {
            this.timer++;
            if ((this.stats[22] & 0x40) != 0) {
                isLocked = true;
            }
            boolean match = false;
            short nextId = -1;
            if (this.stats[17] != -1) {
                // each base key bit also accepts its alternate key bit
                int mask;
                if (((mask = this.stats[15]) &
                        4) != 0) {
                    mask |= 16388;
                }
                if ((mask & 0x10) != 0) {
                    mask |= 4112;
                }
                if ((mask & 0x40) != 0) {
                    mask |= 8256;
                }
                if ((mask & 0x100) != 0) {
                    mask |= 33024;
                }
                if ((mask & 0x20) != 0) {
                    mask |= 65568;
                }
                // With flag 0x10, health holds the animFrame of the last press, not hit points.
                // The trigger fires stats[17] once no press has come for more than cellSize
                // frames.
                if ((this.stats[22] & 0x10) != 0) {
                    if (this.health == 0) {
                        this.health = GameCanvas.animFrame;
                    }
                    if (GameCanvas.isPressed(mask)) {
                        this.health = GameCanvas.animFrame;
                        GameCanvas.clearInputState();
                    } else if (GameCanvas.animFrame -
                            this.health > ScreenConfig.cellSize) {
                        nextId = this.stats[17];
                        match = true;
                        GameCanvas.clearInputState();
                    }
                } else if ((this.stats[22] & 0x20) != 0) {

                    // With flag 0x20, a filled gauge picks stats[17], and bonus falling to -30 or
                    // lower picks stats[23]. bonus is reset to 0 on either outcome.
                    if (chargeGauge(mask, 60, 8, 1)) {
                        bonus = 0;
                        nextId = this.stats[17];
                        match = true;
                    } else if (bonus <= -30) {
                        bonus = 0;
                        nextId = this.stats[23];
                        match = true;
                    }
                } else {
                    // A nonzero stats[11] is a frame limit that picks stats[23] once passed.
                    // Otherwise a mask of 0 fires on the first overlapping frame.
                    if (this.stats[11] != 0 &&
                            this.timer > this.stats[11]) {
                        nextId = this.stats[23];
                        match = true;
                        GameCanvas.clearInputState();
                    } else if (mask == 0 ||
                            GameCanvas.isPressed(mask)) {
                        nextId = this.stats[17];
                        match = true;
                        GameCanvas.clearInputState();
                    }
                }
            }
            // This second choice is checked after the first one. If both match in one frame,
            // stats[18] overrides nextId.
            if (this.stats[18] != -1) {
                int mask;
                if (((mask = this.stats[16]) &
                        4) != 0) {
                    mask |= 16388;
                }
                if ((mask & 0x10) != 0) {
                    mask |= 4112;
                }
                if ((mask & 0x40) != 0) {
                    mask |= 8256;
                }
                if ((mask & 0x100) != 0) {
                    mask |= 33024;
                }
                if ((mask & 0x20) != 0) {
                    mask |= 65568;
                }
                if (mask == 0 ||
                        GameCanvas.isPressed(mask)) {
                    nextId = this.stats[18];
                    match = true;
                    GameCanvas.clearInputState();
                }
            }
            if (match) {
                debugMode2 = true;
                if (this.target2 != null) {
                    aiDisabled = this.target2.posX -
                            this.stats[19];
                    counterF = this.target2.posY -
                            this.stats[20];
                } else {
                    aiDisabled = this.posX -
                            this.stats[19];
                    counterF = this.posY -
                            this.stats[20];
                }
                // With flag 4 and a level already running, the choice is parked in delay with
                // state2 = 2. The block near the top of this method starts it once no level is
                // active.
                if ((this.stats[22] & 4) != 0 && GameCanvas.isEventRunning()) {
                    this.state2 = 2;
                    this.delay = nextId;
                    return;
                }
                // Flag 8 ends every running level and clears actionDone on all actors before the
                // new level starts.
                if ((this.stats[22] & 8) != 0) {
                    GameCanvas.stopAllEvents();
                    GameCanvas.hideButtons = false;
                    for (int i = 0; i < GameCanvas.actorCount; i++) {
                        Actor actor;
                        if (
                                (actor = GameCanvas.actors[i]) !=
                                        null) {
                            actor.actionDone = false;
                        }
                    }
                }
                if (this.stats[7] == 99) {
                    GameCanvas.hideButtons = true;
                }
                GameCanvas.startEvent(GameCanvas.findEvent(nextId), false, false);
                this.state2 = 1;

            } else if ((this.stats[22] & 4) != 0 && !GameCanvas.isEventRunning() &&
                    this.timer > ScreenConfig.cellSize &&
                    this.stats[23] != -1) {
                short next;
                GameCanvas.startEvent(GameCanvas.findEvent(next = this.stats[23]), false, false);
                this.state2 = 1;
            }
        }
    }

    private void takeDamage(int amount) {
        // Keeps the health from before this hit.
        this.fallDistance = this.health;
        // Worked numbers in mode 0: the player in round 1 takes ×2 on level type 2 and ×8
        // otherwise, and ×100 in round 2. Kind 118 takes ×8 in round 1 and ×10 in round 2, so 5
        // becomes 40 in round 1.
        if (GameCanvas.mode == 0) {
            if (this == GameCanvas.player) {
                if (GameCanvas.currentRound == 1) {
                    if (GameCanvas.levelTypes[
                            GameCanvas.currentMode] == 2) {
                        amount <<= 1;
                    } else {
                        amount <<= 3;
                    }
                } else if (GameCanvas.currentRound == 2) {
                    amount *= 100;
                }
            } else if (this.kind2 == 118) {
                if (GameCanvas.currentRound == 1) {
                    amount <<= 3;
                } else if (GameCanvas.currentRound == 2) {
                    amount *= 10;
                }
            }
        }
        // Set even when the hit is skipped below.
        GameCanvas.difficulty = 16;

        if ((debug || GameCanvas.godMode) && this == GameCanvas.player) {
            return;
        }
        if (GameCanvas.mode == 2 && this == GameCanvas.player && GameCanvas.bonusCount > 0)
            amount *= GameCanvas.bonusCount;
        // cooldown3 adds up all damage taken. It is never reset here.
        this.cooldown3 += amount;
        this.health -= amount;
    }

    private boolean isOnFacingSide(Actor other) {
        // Equal x counts as the right-hand side, so it is true only when facing right.
        if (other.posX < this.posX == this.facingLeft) {
            return true;
        }
        return false;
    }

    private void setEffectPosition(int col, int x, int y) {
        // Only the first call creates the effect and resets its facing. Later calls only move it.
        if (this.target == null) {
            spawnAttachedEffect(7, 4, col, 302);
            this.target.posX = x;
            this.target.posY = y;
            this.target.facingLeft = false;
            return;
        }
        this.target.posX = x;
        this.target.posY = y;
    }

    private boolean isPlayerBehind() {
        // The midpoint of bounds[0] and bounds[2], e.g. 100..140 gives 120. True when the player
        // faces toward that midpoint, and always true when the player is exactly on it.
        if ((GameCanvas.player.posX <= (
                this.bounds[0] + this.bounds[2]) >> 1 && !GameCanvas.player.facingLeft) ||
                (GameCanvas.player.posX >= (
                        this.bounds[0] + this.bounds[2]) >> 1 && GameCanvas.player.facingLeft)) {
            return true;
        }
        return false;
    }

    private void alignToPlayer() {
        Actor player = GameCanvas.player;
        int diff;
        // distance is the edge-to-edge gap, e.g. this at 100..140 and the player at 60..90 gives
        // 100 - 90 = 10. It is negative when the two overlap, and 0 when both share an x.
        if ((diff = this.posX - player.posX) > 0) {
            this.distance = this.bounds[0] - player.bounds[2];

        } else if (diff < 0) {
            int width = this.bounds[2];
            this.distance = player.bounds[0] - width;

        } else {
            this.distance = 0;
        }
    }

    private void interactWithPlayer() {
        switch (this.state) {
        case 0:
        case 1:
            if ((isWalkableTile(GameCanvas.player.state) ||
                    GameCanvas.player.state == 23 ||
                    GameCanvas.player.state == 24 ||
                    GameCanvas.player.state == 20 ||
                    GameCanvas.player.state == 21 ||
                    GameCanvas.player.state == 19)
                    &&
                    intersects(GameCanvas.player.bounds,
                            this.bounds) &&
                    GameCanvas.player.lastState != 50 &&
                    GameCanvas.player.lastState != 53) {
                // Input is cleared before the player is snapped onto this actor with zero
                // velocity.
                GameCanvas.clearInputState();
                GameCanvas.player.posX = this.posX;
                GameCanvas.player.posY = this.posY;
                Actor player = GameCanvas.player;
                GameCanvas.player.velY = 0;
                player.velX = 0;
                GameCanvas.player.setAction(this.ceilingTimer == 1 ? 48 :50);
            }
            // Sets cheatMode whenever a ceilingTimer 1 actor overlaps the player, even when the
            // snap above was skipped.
            if (this.ceilingTimer == 1 && intersects(GameCanvas.player.bounds, this.bounds)) {
                cheatMode = true;
                if (this.target2 == null && this.spawnId != -1) {
                    this.target2 = GameCanvas.findActorById(this.spawnId);
                }
            }
            break;
        }
    }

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
                if (!GameCanvas.player.isIdle () && intersects (GameCanvas.player.bounds, bounds) && GameCanvas.player.state != 55 && GameCanvas.player.state != 62
                        && GameCanvas.player.state != 63 && GameCanvas.player.state != 64 && GameCanvas.player.state != 65 && GameCanvas.player.state != 66 && GameCanvas.player.state != 105 && GameCanvas.player.state != 104) {
                    attackQueued = false;
                    if (target2 == null && spawnId != -1) {
                        target2 = GameCanvas.findActorById(spawnId);
                    }
                    if (target2 == null) break;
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
                // wraps to 0 and sets game state 15, the round survived.
                if (GameCanvas.stats[0] - cameraX2 >= animTable[levelIndexA][1]) {
                    levelIndexA++;
                    levelIndexB = 0;
                    cameraX2 = GameCanvas.stats[0];
                    if (levelIndexA >= animTable.length) { levelIndexA = 0; GameCanvas.finished = true; GameCanvas.setState(15); }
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
                        final int spriteIndex = GlyphIndexTable.typeToSprite[animTable[levelIndexA][0]];
                        // Index 5 of the copied stats is used as the spawned actor's starting
                        // action.
                        final short startAction = spriteFrames[tIdx][5];
                        active = new Actor( template.length, template);
                        // Each spawn its own key below -1, so emitSparks counts every kill once.
                        active.animKey = -2 - spawnCount++;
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
                    // State 19 is entered only when loadMenu succeeds, but the two scripts the choice
                    // names are copied and the actor is removed either way.
                    if (!GameCanvas.loadMenu (1, GameCanvas.probabilityScale[GameCanvas.currentMode], stats[19], stats[20])) { } else
                    GameCanvas.setState (19);
                    GameCanvas.soundIds[0] = stats[21];
                    GameCanvas.soundIds[1] = stats[22];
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
    private void updatePlatform () {
        Actor player;
        flags &= ~0x20;
        flags |= 0x10;
        if (target2 == null && stats[7] != 0) {
            target2 = GameCanvas.findActorById (stats[7]);
            // Snapping to the target's height must also resync the fixed-point copies, which carry
            // 8 fraction bits. For example, posX 10 gives fixedX 2560.
            if (stats[8] != 0 && target2 != null) {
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
                            fallStartY = GameCanvas.player.posY;
                            dragOffset = GameCanvas.player.posX - child.posX;
                            child.refreshBounds ();
                        }
                        if (GameCanvas.player.parent != null
                                && GameCanvas.player.parent.animKey == childIds[i]
                                && !isJumpState(GameCanvas.player.state)) {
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
        GameCanvas.writeInt (rawData, 21, GameCanvas.paused ? 1 : 0);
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

    private void collideWithPlayer() {
        // Linking needs all of these: the player is within 18 px of the edge it faces and
        // vertically between top+10 and bottom+30, and this actor is at rest. stats[7] chooses the
        // allowed approach: 1 facing right, 2 facing left, 0 with key mask 65568 pressed, 3 either
        // way.
        if (GameCanvas.player.parent != this && (GameCanvas.player.facingLeft ? GameCanvas.player.bounds[0] - bounds[2] : bounds[0] - GameCanvas.player.bounds[2]) < 18 && GameCanvas.player.isOnFacingSide(this)
                && GameCanvas.player.posY > bounds[1] + 10 && GameCanvas.player.posY < bounds[3] + 30 && GameCanvas.player.state != 156 && velX == 0 && !canStandHere() && (stats[7] == 1 && !GameCanvas.player.facingLeft
                || stats[7] == 2 && GameCanvas.player.facingLeft || stats[7] == 0 && GameCanvas.isPressed(65568) || stats[7] == 3)) {
            GameCanvas.player.dropToGround();
            // The player is placed a fixed 41 px outside the edge it faces before being linked.
            GameCanvas.player.posX = GameCanvas.player.facingLeft ? bounds[2] + 41 : bounds[0] - 41;
            GameCanvas.player.velX = 0;
            GameCanvas.player.setAction(156);
            GameCanvas.player.setLinked(this);
        }
        // A slide slower than 768 stops outright. Faster ones are braked by 768 against the
        // direction of travel.
        if (Math.abs(velX) < 768) {
            accelX = 0;
            velX = 0;
        } else if (velX > 0)
            accelX = -768;
        else if (velX < 0)
            accelX = 768;
        hitWall(this);
        // checkSides runs with its second flag off for SIDE_CHECK_TICKS calls. Then it runs once
        // with it on and the count restarts.
        if (kind2 == 21 && timer++ < Settings.SIDE_CHECK_TICKS) {
            Actor previousLeader = chainLeader;
            // In mode 7 the leader is cleared for the check and restored afterwards, unless the
            // player is linked here or the check made this the leader.
            if (GameCanvas.currentMode == 7)
                chainLeader = null;
            checkSides(true, false, false, true);
            if (GameCanvas.currentMode == 7 && GameCanvas.player.parent != this && chainLeader != this)
                chainLeader = previousLeader;
        } else if (kind2 == 21) {
            checkSides(true, true, false, true);
            timer = 0;
        }
        int tileType;
        // Probe one pixel below the bottom-centre in 18 px tiles. For example, a box spanning
        // 36..72 with bottom 53 checks column 3, row 3. Tile values under 10 make it fall.
        if ((tileType = GameCanvas.getTile((bounds[0] + bounds[2] >> 1) / 18, (bounds[3] + 1) / 18)) < 10)
            accelY = 1024;
        else if (groundState != 0)
            landOnGround();
        // spawnId follows stats[8] every call, but target2 is looked up only while it is still
        // null.
        spawnId = stats[8];
        if (target2 == null && spawnId > 0)
            target2 = GameCanvas.findActorById(spawnId);
        if (target2 != null) {
            // + binds tighter than >>, so this is the centre x of target2, (left + right) / 2.
            int x1 = target2.bounds[0] + target2.bounds[2] >> 1;
            // Push this actor out of target2 along x by the overlap depth, toward the side of
            // target2's centre it already sits on, and stop it dead.
            if (intersects(bounds, target2.bounds))
                if (posX <= x1) {
                    posX -= bounds[2] - target2.bounds[0];
                    accelX = 0;
                    velX = 0;
                } else if (posX >= x1) {
                    posX += target2.bounds[2] - bounds[0];
                    accelX = 0;
                    velX = 0;
                }
        }
    }

    private static boolean hitWall(Actor actor) {
        if (actor.velX == 0)
            return false;
        int bounds[] = actor.bounds;
        int x = 0;
        if (actor.velX < 0)
            x = bounds[0] - 1;
        else if (actor.velX > 0)
            x = bounds[2] + 1;
        // The wall probe is one pixel past the leading edge and 9 px above the bottom. Tiles of 12
        // or more block.
        int y = bounds[3] - 9;
        if (GameCanvas.getTile(x / 18, y / 18) >= 12) {
            actor.velX = 0;
            return true;
        } else
            return false;
    }

    private void handleChargeHit() {
        switch (state) {
            default:
                break;

            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
                if (GameCanvas.player.state == 55 || GameCanvas.player.state == 62 || GameCanvas.player.state == 63 || GameCanvas.player.state == 64 || GameCanvas.player.state == 65
                        || GameCanvas.player.state == 66)
                    if (intersects(GameCanvas.player.bounds, hitBox))
                        if (attackQueued) {
                            // A target of (0,0) means none is set, so a real target at the origin
                            // is never steered to.
                            if (targetX == 0 && targetY == 0) {
                                GameCanvas.player.setAction(103);
                                GameCanvas.player.velX = facingLeft ? 2816 : -2816;
                                return;
                            }
                            // The distance is shifted 8 bits and split over 11 steps. For example,
                            // 22 px apart gives 5632.
                            GameCanvas.player.velX = (targetX - GameCanvas.player.posX << 8) / 11;
                            GameCanvas.player.velY = (targetY - GameCanvas.player.posY << 8) / 11;
                            GameCanvas.player.hitCount = targetHealth;
                            if (GameCanvas.player.hitCount < GameCanvas.player.maxHealth)
                                GameCanvas.player.setAction(105);
                            else
                                GameCanvas.player.setAction(104);
                        } else {
                            // With no queued attack, the player is frozen and enters 117 with its
                            // timer restarted.
                            GameCanvas.player.velX = 0;
                            GameCanvas.player.velY = 0;
                            GameCanvas.player.setAction(117);
                            GameCanvas.player.timer = 0;
                            GameCanvas.player.argument = 23;
                        }
                break;
        }
    }

    private void applyEffect() {
        if ((flags & 0x20) != 0)
            return;
        if (GameCanvas.player.isIdle())
            return;
        switch (stats[11]) {
            case 0: // '\0'
                // intersects() rejects a single-point box, so a player whose box has collapsed is
                // tested by position instead.
                if (intersects(GameCanvas.player.bounds, bounds) || GameCanvas.player.bounds[0] == GameCanvas.player.bounds[2] && pointInRect(GameCanvas.player.posX, GameCanvas.player.posY, bounds)) {
                    // stats[12] is a bit mask of which camera limits to pin to this box. For
                    // example, 5 pins minCameraX and maxCameraX and leaves Y free.
                    if ((stats[12] & 1) != 0)
                        GameCanvas.minCameraX = bounds[0];
                    if ((stats[12] & 2) != 0)
                        GameCanvas.minCameraY = bounds[1];
                    if ((stats[12] & 4) != 0)
                        GameCanvas.maxCameraX = bounds[2];
                    if ((stats[12] & 8) != 0)
                        GameCanvas.maxCameraY = bounds[3];
                }
                break;

            case 1: // '\001'
                if (intersects(GameCanvas.player.bounds, bounds)) {
                    short stat;
                    // A stats[15] of -1 applies the offset unconditionally. Any other value needs
                    // an actor with that id to exist.
                    if ((stat = stats[15]) == -1 || GameCanvas.findActorById(stat) != null) {
                        GameCanvas.cameraTarget[0] = GameCanvas.player.posX + stats[13];
                        // Multiplying before dividing keeps precision: a stats[14] of 48 gives 36,
                        // not 36 after truncating 48/24 first.
                        GameCanvas.cameraTarget[GameCanvas.yIndex] = GameCanvas.player.posY + stats[14] * 18 / 24;
                    }
                }
                break;

            case 6: // '\006'
                if (intersects(GameCanvas.opcodeLengths, bounds)) {
                    if (bounds[0] <= GameCanvas.opcodeLengths[0] && bounds[2] >= GameCanvas.opcodeLengths[2]) {
                        clampX = true;
                        bestScoreA = bounds[0];
                        bestScoreB = bounds[2];
                    }
                    if (!GameCanvas.isEventRunning()) {
                        int activeCount = 0;
                        // A positive stats[15] lets one linked actor decide. Otherwise every
                        // non-idle actor of a targetTypes kind whose position lies in this box is
                        // counted. A kind listed twice in targetTypes counts that actor twice.
                        if (stats[15] > 0) {
                            if (GameCanvas.findActorById(stats[15]) == null || GameCanvas.findActorById(stats[15]).isIdle())
                                activeCount = 0;
                            else
                                activeCount = 1;
                        } else {
                            for (int i = 0; i < GameCanvas.actorCount; i++) {
                                Actor obj;
                                if ((obj = GameCanvas.actors[i]) != null && pointInRect(obj.posX, obj.posY, bounds))
                                    for (int t = 0; t < targetTypes.length; t++)
                                        if (obj.kind2 == targetTypes[t] && !obj.isIdle())
                                            activeCount++;
                            }
                        }
                        // When nothing is left to guard, the clamp is released and this actor
                        // removes itself. Return at once so nothing else touches it.
                        if (activeCount == 0) {
                            clampX = false;
                            bestScoreA = bestScoreB = 0;
                            GameCanvas.removeActor(this);
                            return;
                        }
                    }
                }
                break;
        }
    }

    private void chooseWalkAnim() {
        // Below 512 gives 199, 512 to 767 gives 200, and 768 or more gives 201.
        if (camOffsetY < 512)
            setAction(199);
        else if (camOffsetY >= 512 && camOffsetY < 768)
            setAction(200);
        else
            setAction(201);
    }

    private void chooseMoveAnim() {
        // Equality with the threshold falls through to the walk animations.
        if (birthTick > GameCanvas.levelTime - 8704)
            setAction(197);
        else if (birthTick < GameCanvas.levelTime - 8704)
            setAction(198);
        else
            chooseWalkAnim();
    }

    private void handleJumpInput() {
        if (GameCanvas.isKeyHeld(8256)) {
            velX = 1280;
            facingLeft = false;
        } else if (GameCanvas.isKeyHeld(4112)) {
            velX = -1280;
            facingLeft = false;
        }
        if (GameCanvas.isPressed(16388)) {
            GameCanvas.playSfx(21, 1, 4);
            velX = 0;
            setAction(212);
        }
        if (GameCanvas.isPressed(33024)) {
            GameCanvas.playSfx(24, 1, 4);
            velX = 0;
            setAction(215);
        }
        if (flashOn && GameCanvas.isPressed(65568)) {
            velX = 0;
            camOffsetY = 1024;
            // camOffsetY is capped to coinCount when birthTick + 1024 would pass levelTime - 5120.
            if (birthTick + camOffsetY > GameCanvas.levelTime - 5120)
                camOffsetY = GameCanvas.coinCount;
            attackTimer2 = 0;
            setAction(220);
        }
    }

    private void handleRunInput() {
        // Right takes precedence when both directions are held.
        if (GameCanvas.isKeyHeld(8256)) {
            velX = 768;
            return;
        }
        if (GameCanvas.isKeyHeld(4112))
            velX = -768;
    }

    private void updateStateMachine() {
        if (cooldown3 > 0) {
            cooldown3 -= 3;
            if (cooldown3 < 0)
                cooldown3 = 0;
        }
        // The state != 186 guard makes the death sound and action fire only once.
        if (state != 186 && (health <= 0 || depth - GameCanvas.currentLayer.depth < 75 && awaitingRelease)) {
            cooldown3 = 0;
            health = 0;
            GameCanvas.playSfx(23, 1, 2);
            setAction(186);
        }
        posX = posX < 75 ? 75 : posX;
        // Applied after the lower clamp, so on a map narrower than 150 this bound wins.
        posX = posX > GameCanvas.mapWidth - 75 ? GameCanvas.mapWidth - 75 : posX;
        // Outside the dash-related states, dashTimer is refilled and camOffsetY is capped at 768.
        if (state != 220 && state != 197 && state != 198 && state != 241 && state != 242 && state != 243) {
            dashTimer = Settings.DASH_TIME;
            if (camOffsetY > 768)
                camOffsetY = 768;
        }
        switch (state) {
            default:
                break;

            case 209: // '\321'
                velY = 0;
                velX = 0;
                GameCanvas.coinCount = 256;
                camOffsetY = 256;
                if (GameCanvas.isKeyHeld(8256))
                    velX = 1280;
                else if (GameCanvas.isKeyHeld(4112))
                    velX = -1280;
                if (isAnimDone()) {
                    GameCanvas.coinCount = 768;
                    chooseMoveAnim();
                }
                break;

            case 212: // '\324'
                if (isAnimDone())
                    setAction(213);
                break;

            case 213: // '\325'
                if (isAnimDone())
                    setAction(214);
                break;

            case 214: // '\326'
                if (isAnimDone())
                    chooseMoveAnim();
                break;

            case 215: // '\327'
                handleRunInput();
                if (isAnimDone())
                    setAction(216);
                break;

            case 216: // '\330'
                handleRunInput();
                if (isAnimDone())
                    setAction(217);
                break;

            case 217: // '\331'
                handleRunInput();
                if (isAnimDone())
                    chooseWalkAnim();
                break;

            case 220: // '\334'
                if (awaitingRelease) {
                    if (GameCanvas.isPressed(65568))
                        attackTimer2 = 0;
                    // The counter also advances on the failing test. Any press while awaiting
                    // release reopens the 3-tick window.
                    if (attackTimer2++ < 3) {
                        camOffsetY = 1024;
                        if (birthTick + camOffsetY > GameCanvas.levelTime - 5120)
                            camOffsetY = GameCanvas.coinCount;
                    } else {
                        camOffsetY = 0;
                        chooseWalkAnim();
                    }
                    break;
                }
                if (GameCanvas.isPressed(65568)) {
                    camOffsetY = 1024;
                    if (birthTick + camOffsetY > GameCanvas.levelTime - 5120)
                        camOffsetY = GameCanvas.coinCount;
                    attackTimer2 = 0;
                }
                if (attackTimer2++ < 3 && flashOn)
                    break;
                attackTimer2 = 0;
                // For example, coinCount 768 gives 384, unless that still ends at or before
                // levelTime - 8704.
                camOffsetY = GameCanvas.coinCount / 2;
                if (birthTick + camOffsetY <= GameCanvas.levelTime - 8704)
                    camOffsetY = GameCanvas.coinCount;
                chooseMoveAnim();
                break;

            case 197: // '\305'
                velY = 0;
                velX = 0;
                GameCanvas.coinCount = 768;
                camOffsetY = 64;
                if (birthTick + camOffsetY <= GameCanvas.levelTime - 8704) {
                    camOffsetY = 768;
                    setAction(199);
                } else {
                    handleJumpInput();
                }
                break;

            case 198: // '\306'
                velY = 0;
                velX = 0;
                GameCanvas.coinCount = 768;
                camOffsetY = 1024;
                // The comparison is the reverse of state 197, so 198 leaves once the span reaches
                // the threshold.
                if (birthTick + camOffsetY >= GameCanvas.levelTime - 8704) {
                    camOffsetY = 768;
                    setAction(199);
                } else {
                    handleJumpInput();
                }
                break;

            case 199: // 'Ç'
            case 200: // 'È'
            case 201: // 'É'
                velY = 0;
                velX = 0;
                chooseWalkAnim();
                handleJumpInput();
                break;

            case 186: // '\272'
                camOffsetY = 0;
                if (mode == 1) {
                    GameCanvas.dialogOpen = false;
                    GameCanvas.fadeSteps = 6;
                    GameCanvas.fadeDirection = 0;
                    GameCanvas.fadeStep = 0;
                }
                // Checked every tick while dying. The state switches once the fade passes step 6.
                if (GameCanvas.fadeStep > 6) {
                    GameCanvas.setState(12);
                    break;
                }
                break;
        }
        // This runs after the switch, so it overrides any camOffsetY set above.
        if (awaitingRelease && state != 220)
            camOffsetY = 0;
    }

    public final int[] updateBounds() {
        // && binds before ||: kind 4 returns early only outside states 20 and 21, and kind 103
        // only when it has no stats.
        if (kind2 == 4 && state != 20 && state != 21 || kind2 == 2 || kind2 == 32 || kind2 == 34 || kind2 == 15 || kind2 == 103 && stats == null)
            return bounds;
        if (kind2 == 7) {
            // In mode 1 a fresh world-space copy is returned. The stored box stays relative to the
            // position.
            if (mode2 == 1 && bounds != null) {
                int bounds[] = new int[4];
                bounds[0] = this.bounds[0] + posX;
                bounds[1] = this.bounds[1] + posY;
                bounds[2] = this.bounds[2] + posX;
                bounds[3] = this.bounds[3] + posY;
                return bounds;
            } else {
                return bounds;
            }
        }
        // All three boxes are allocated together, so later code may rely on hitBox and coordsBase
        // whenever bounds exists.
        if (bounds == null) {
            bounds = new int[4];
            hitBox = new int[4];
            coordsBase = new int[4];
        }
        dirty = false;
        if (sprite != null) {
            // A non-negative cooldown takes boxes from state and frame. Otherwise they come from
            // the state's module, or from the frame when the state is negative.
            if (cooldown >= 0)
                sprite.computeBounds(bounds, state, frame, 0, flags, 0, 0);
            else if (state >= 0) {
                Sprite sprite = this.sprite;
                int bounds[] = this.bounds;
                int stateIndex = state;
                int flagValue = flags;
                int copyIndex = stateIndex;
                int regionRect[] = bounds;
                Sprite handle = sprite;
                sprite.map.getModuleBounds(regionRect, copyIndex, 0, 0, flagValue);
                StringBuffer dbgInfo = new StringBuffer();
                dbgInfo.append("get module rc: ");
                dbgInfo.append(regionRect[0]);
                dbgInfo.append(",");
                dbgInfo.append(regionRect[1]);
                dbgInfo.append(",");
                dbgInfo.append(regionRect[2]);
                dbgInfo.append(",");
                dbgInfo.append(regionRect[3]);
            } else if (frame >= 0)
                sprite.renderRegion(bounds, frame, 0, flags);
            if (cooldown >= 0)
                sprite.computeBounds(hitBox, state, frame, 1, flags, 0, 0);
            else
                sprite.renderRegion(hitBox, state, 1, flags);
            if (cooldown >= 0)
                sprite.computeBounds(coordsBase, state, frame, -1, flags, 0, 0);
            else
                sprite.renderRegion(coordsBase, state, -1, flags);
        }
        switch (kind2) {
            default:
                break;

            case 103: // 'g'
            case 119: // 'w'
            case 125: // '}'
                // active anywhere once triggered
                if (state2 != 0) {
                    // The extremes are near ±2^28, so adding the position below stays within int
                    // range.
                    coordsBase[0] = coordsBase[1] = 0xf0000001;
                    coordsBase[2] = coordsBase[3] = 0xfffffff;
                }
                break;

            case 131: 
                coordsBase[0] -= 100;
                coordsBase[1] -= 300;
                coordsBase[2] += 100;
                coordsBase[3] += 300;
                break;

            case 105: 
            case 101: // 'e'
                if (bounds == null)
                    bounds = new int[4];
                bounds[0] = posX;
                bounds[1] = posY;
                // The size comes from stats[7] and stats[8], in world space. coordsBase now shares
                // this array, so writes to one change the other.
                bounds[2] = posX + stats[7];
                bounds[3] = posY + stats[8];
                coordsBase = bounds;
                // Returning here skips the translation below, which would otherwise offset the box
                // twice.
                return this.bounds;

            case 113: 
                coordsBase[0] = bounds[0] = posX;
                coordsBase[1] = bounds[1] = posY;
                coordsBase[2] = bounds[2] = posX + stats[12];
                coordsBase[3] = bounds[3] = posY + stats[13];
                return this.bounds;

            case 138: 
                coordsBase[0] -= stats[12];
                coordsBase[1] -= stats[12];
                coordsBase[2] += stats[12];
                coordsBase[3] += stats[12];
                break;

            case 118: // 'v'
                if (state2 != 0 && GameCanvas.currentMode == 6) {
                    coordsBase[0] = coordsBase[1] = 0xf0000001;
                    coordsBase[2] = coordsBase[3] = 0xfffffff;
                }
                break;

            case 81: // 'Q'
                // Shift the area by target2's offset, then stretch it to take in the position of
                // children[0].
                if (state2 == 0 && stats[8] != 0) {
                    if (target2 == null)
                        target2 = GameCanvas.findActorById(stats[7]);
                    if (target2 != null) {
                        coordsBase[0] += target2.posX - posX;
                        coordsBase[1] += target2.posY - posY;
                        coordsBase[2] += target2.posX - posX;
                        coordsBase[3] += target2.posY - posY;
                    }
                }
                if (children[0] == null)
                    children[0] = GameCanvas.findActorById(stats[9]);
                if (children[0] != null) {
                    coordsBase[0] = Math.min(children[0].posX - posX, coordsBase[0]);
                    coordsBase[1] = Math.min(children[0].posY - posY, coordsBase[1]);
                    coordsBase[2] = Math.max(children[0].posX - posX, coordsBase[2]);
                    coordsBase[3] = Math.max(children[0].posY - posY, coordsBase[3]);
                }
                break;
        }
        // Every box so far is relative to the actor. This moves all three to world space.
        bounds[0] += posX;
        bounds[1] += posY;
        bounds[2] += posX;
        bounds[3] += posY;
        hitBox[0] += posX;
        hitBox[1] += posY;
        hitBox[2] += posX;
        hitBox[3] += posY;
        coordsBase[0] += posX;
        coordsBase[1] += posY;
        coordsBase[2] += posX;
        coordsBase[3] += posY;
        return this.bounds;
    }

    private static boolean intersects(int rectA[], int rectB[]) {
        try {
            if (rectA[0] > rectB[2])
                return false;
            if (rectA[2] < rectB[0])
                return false;
            if (rectA[1] > rectB[3])
                return false;
            if (rectA[3] < rectB[1])
                return false;
            // degenerate (single-point) rectangles never intersect
            return rectA[0] != rectA[2] || rectA[1] != rectA[3] ? rectB[0] != rectB[2] || rectB[1] != rectB[3] : false;
        } catch (Exception ex) {
            // A null or too-short array counts as no overlap rather than throwing.
            return false;
        }
    }

    private static boolean overlapsX(int rectA[], int rectB[]) {
        if (rectA == null || rectB == null)
            return false;
        try {
            if (rectA[0] > rectB[2])
                return false;
            return rectA[2] >= rectB[0];
        } catch (Exception ex) {
            return false;
        }
    }

    public final boolean isActivated() {
        boolean flag = kind2 == 98 && GameCanvas.currentMode == 6 || (flags & 0x10) != 0 && kind2 == 119 || kind2 == 92 && (state == 10 || state == 4 || state == 1);
        if (flag) {
            actionTimer2 = 0;
            return true;
        }
        // In level type 2, activity is a depth window around levelTime >> 8. For example,
        // levelTime 25600 gives 100, and the default window is depth 13 to 92, exclusive.
        if (GameCanvas.levelTypes[GameCanvas.currentMode] == 2) {
            int offset1 = -88;
            int offset2 = -7;
            if (GameCanvas.debugMode) {
                offset1 = -60;
                offset2 = -20;
                if (kind2 == 37) {
                    offset1 = -88;
                    offset2 = -7;
                } else if (kind2 == 67) {
                    offset1 = -88;
                    offset2 = -7;
                } else if (kind2 == 41) {
                    offset1 = -100;
                    offset2 = -20;
                } else if (kind2 == 62) {
                    offset1 = -80;
                    offset2 = -20;
                } else if (kind2 == 54 && state != 5) {
                    offset1 = -85;
                    offset2 = -23;
                } else if (kind2 == 54 && state == 5) {
                    offset1 = -85;
                    offset2 = -30;
                } else if (kind2 == 52) {
                    offset1 = -88;
                    offset2 = -20;
                }
            }
            if (depth > (GameCanvas.levelTime >> 8) + offset1 && depth < (GameCanvas.levelTime >> 8) + offset2 || (flags & 0x10) != 0) {
                if (sprite != null)
                    sprite.layer = maxHealth;
                updateBounds();
                actionTimer2 = 0;
                return true;
            } else {
                return false;
            }
        }
        // distance from the camera centre, measured in half screens
        int dx = posX - (GameCanvas.cameraX2 + Settings.HALF_SCREEN_WIDTH);
        int dy = posY - (GameCanvas.cameraY2 + Settings.HALF_SCREEN_HEIGHT);
        if (dx < 0)
            dx = -dx;
        if (dy < 0)
            dy = -dy;
        // For example, a horizontal distance of 1.5 half-widths and none vertically gives 1. A
        // result above layer (1 by default) culls the actor unless flagA is set.
        actionTimer2 = dx / Settings.HALF_SCREEN_WIDTH + dy / Settings.HALF_SCREEN_HEIGHT;
        boolean flagA = kind2 == 15 || kind2 == 101 || kind2 == 103 || kind2 == 124 || kind2 == 125 || kind2 == 81 || kind2 == 96 ||
                kind2 == 105 || kind2 == 104 || kind2 == 0 && state == 257 ||
                kind2 == 118 && GameCanvas.currentMode == 6 || kind2 == 113 || kind2 == 4 && (state == 33 || state == 34) ||
                kind2 == 2 && state == 15 || kind2 == 81 || kind2 == 128;
        if (actionTimer2 > layer && !flagA)
            return false;
        updateBounds();
        if (kind2 == 7) {
            // An actor with no box yet counts as active.
            if (bounds == null)
                return true;
            return intersects(target2 == null ? GameCanvas.player.bounds : target2.bounds, bounds);
        }
        if (kind2 == 96)
            coordsBase[3] += 200;
        boolean dist = intersects(GameCanvas.opcodeLengths, coordsBase);
        if (kind2 == 96)
            coordsBase[3] -= 200;
        if (dist && flagA)
            actionTimer2 = 0;
        return dist;
    }

    private void checkPlayerOverlap() {
        Actor player = GameCanvas.player;
        boolean overlapping = false;
        int width1 = bounds[2] - bounds[0];
        int width2 = player.coordsBase[2] - player.coordsBase[0];
        // Overlap needs this actor's birthTick to fall within the player's
        // birthTick..birthTick+camOffsetY span. The centres must also be closer than the average
        // of the two widths.
        if (birthTick - player.birthTick >= 0 && player.birthTick + player.camOffsetY >= birthTick && Math.abs(posX - player.posX) < (width1 + width2) / 2)
            overlapping = true;
        if (overlapping && player.state != 209)
            player.applyCommand(44, 0, 0, this);
        switch (state) {
            case 0: // '\0'
                if (isAnimDone())
                    setAction(1);
                break;

            case 1: // '\001'
                if (isAnimDone()) {
                    camOffsetY = 0;
                    velX = 0;
                    setAction(2);
                }
                break;
        }
    }

    private void checkPlayerProximity() {
        Actor player = GameCanvas.player;
        boolean close = false;
        updateBounds();
        // The width of coordsBase acts as the diameter. Only actors at or beyond the player's
        // depth qualify.
        int radius = coordsBase[2] - coordsBase[0];
        if (depth >= player.depth && GameCanvas.approxDistance(Math.abs(posX - player.posX), Math.abs(depth - player.depth)) < radius / 2)
            close = true;
        if (close && player.state != 209 && player.state != 212 && player.state != 213 && player.state != 214)
            player.applyCommand(44, 0, 0, this);
    }

    private void updateEruption() {
        Actor player = GameCanvas.player;
        switch (state) {
            case 0:
                if (timer > counters[0]) {
                    GameCanvas.playOnFreeChannel(32, 1, 8, false);
                    setAction(1);
                }
                timer += GameCanvas.frameDelta;
                return;
            case 1: {
                int hit = 0;
                int width = bounds[2] - bounds[0];
                int playerWidth = player.coordsBase[2] - player.coordsBase[0];
                // The hit test requires the actor to be ahead of the player by at most coinCount
                // >> 8 in depth, with the two widths overlapping. Widths 20 and 30 hit when |posX
                // difference| < 25.
                if (depth - player.depth > 0
                        && depth - player.depth <= GameCanvas.coinCount >> 8
                        && Math.abs(posX - player.posX) < (width + playerWidth) / 2) {
                    hit = 1;
                }
                // Player state 209 is exempt from this hit.
                if (hit != 0 && player.state != 209) {
                    player.applyCommand(44, 0, 0, this);
                }
                if (isAnimDone()) {
                    GameCanvas.removeActor(this);
                }
                break;
            }
        }
    }

    private void updateVault() {
        Actor player = GameCanvas.player;
        int hit = 0;
        int width = bounds[2] - bounds[0];
        int playerWidth = player.coordsBase[2] - player.coordsBase[0];
        if (depth - player.depth > 0
                && depth - player.depth <= GameCanvas.coinCount >> 8
                && Math.abs(posX - player.posX) < (width + playerWidth) / 2) {
            hit = 1;
        }
        if (hit != 0 && player.state != 209) {
            player.applyCommand(44, 0, 0, this);
        }
        switch (state) {
            case 0:
                if ((depth - player.depth < 130)
                        && player.posX >= hitBox[0]
                        && player.posX <= hitBox[2]) {
                    spawnChild(7, 4, 0x1d, 200);
                    // spawnChild leaves the new actor in the static active. It must be added and
                    // linked before active is cleared, or it is lost.
                    active.posX = 0x78;
                    active.posY = 0x6e;
                    active.depth = player.depth + 1000;
                    active.flags |= 0x10;
                    GameCanvas.addActor(active);
                    setLinked(active);
                    active = null;
                    setAction(1);
                    return;
                }
                break;
            case 1:
                if (depth - player.depth < 5) {
                    GameCanvas.removeActor(target2);
                    setAction(5);
                    return;
                }
                if (GameCanvas.isPressed(16388)) {
                    GameCanvas.removeActor(target2);
                    // The player's camOffsetY is set to a third of the birthTick difference.
                    player.camOffsetY = (birthTick - player.birthTick) / 3;
                    player.setAction(241);
                    setAction(2);
                    return;
                }
                break;
            case 2:
                if (player.onGround) {
                    player.camOffsetY = 0;
                    player.setAction(242);
                    setAction(3);
                    return;
                }
                break;
            case 3:
                if (player.onGround) {
                    GameCanvas.playSfx(27, 1, 0xd);
                    player.camOffsetY = 1024;
                    player.setAction(243);
                    if (stats[7] != -1) {
                        spawnChild(7, 4, 0x1d, 200);
                        active.posX = 0x78;
                        active.posY = 0x6e;
                        active.depth = player.depth + 1000;
                        active.flags |= 0x10;
                        GameCanvas.addActor(active);
                        setLinked(active);
                        active = null;
                    }
                    setAction(4);
                    return;
                }
                break;
            case 4:
                if (GameCanvas.isPressed(16388)) {
                    GameCanvas.removeActor(target2);
                    // buttonLatched is static and shared by every actor. It is cleared once the
                    // player lands so it does not carry over.
                    buttonLatched = true;
                }
                if (player.onGround) {
                    GameCanvas.removeActor(target2);
                    short id;
                    if ((id = stats[7]) != -1) {
                        if (buttonLatched) {
                            player.camOffsetY = 0;
                            player.setAction(242);
                            Actor other = GameCanvas.findActorById(id);
                            other.setAction(3);
                        } else {
                            player.setAction(214);
                        }
                    } else
                        player.setAction(214);
                    buttonLatched = false;
                    setAction(5);
                }
                break;
        }
    }

    private void updateTimedCycle() {
        boolean hasTarget = false;
        short id;
        // stats[7] == -1 means no linked actor, so children[0] stays null. Otherwise the cycle
        // follows whether that actor is in state stats[8].
        if ((id = stats[7]) != -1) {
            if (children[0] == null)
                children[0] = GameCanvas.findActorById(id);
            hasTarget = children[0].state == stats[8];
        }
        if (isActivated()) {
            // toggles[0] makes the activation sound play only once.
            if (!toggles[0]) {
                GameCanvas.playSfx(-1, 1, 8);
            }
            toggles[0] = true;
        }
        switch (state) {
            case 0:
            case 4:
                if (!hasTarget && children[0] != null) {
                    // States 0–3 and 4–7 are two copies of the same cycle, and state / 4 * 4 picks
                    // the base. For example, state 5 goes to 4 + 3 = 7. The cycle runs 0 → 1
                    // (animation) → 3 (hold) → 2 (animation) → 0.
                    setAction(state / 4 * 4 + 1);
                } else if (attackNearby() && children[0] == null && stats[9] == -1) {
                    if (state == 0) {
                        GameCanvas.playSfx(36, 1, 8);
                        setAction(8);
                    } else
                        setAction(5);
                } else if (stats[9] != -1) {
                    if (timer > stats[9]) {
                        timer = 0;
                        setAction(state / 4 * 4 + 1);
                    }
                    timer += GameCanvas.frameDelta;
                }
                return;
            case 1:
            case 5:
                attackNearby();
                if (isAnimDone()) {
                    setAction(state / 4 * 4 + 3);
                }
                return;
            case 2:
            case 6:
                if (isAnimDone()) {
                    setAction(state / 4 * 4);
                }
                return;
            case 3:
            case 7:
                if (hasTarget && children[0] != null) {
                    setAction(state / 4 * 4 + 2);
                } else if (stats[10] != -1) {
                    if (timer > stats[10]) {
                        timer = 0;
                        setAction(state / 4 * 4 + 2);
                    }
                    timer += GameCanvas.frameDelta;
                }
                return;
            case 10:
                return;
            // State 8 plays once and ends in 10, which does nothing more.
            case 8:
                if (isAnimDone()) {
                    setAction(10);
                }
                return;
        }
    }

    private boolean attackNearby() {
        updateBounds();
        boolean changed = false;
        Actor player = GameCanvas.player;
        if (intersects(hitBox, player.bounds)) {
            player.applyCommand(4, 0x64, 0, this);
            changed = true;
        }
        for (int i = 0; i < GameCanvas.allActorCount; i++) {
            if (GameCanvas.allActors[i] != null) {
                Actor other = GameCanvas.allActors[i];
                if (intersects(hitBox, other.bounds)) {
                    if (other.kind2 == 86) {
                        other.alignCenter(GameCanvas.randomRange(0, 2) == 0 ? 15 : 16);
                        other.emitSparks();
                        other.startSpecial();
                        changed = true;
                    }
                    if (other.kind2 == 100) {
                        other.alignCenter(16);
                        other.emitSparks();
                        other.startSpecial();
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    private void updateScript() {
        if (GameCanvas.currentLayer == null)
            return;
        Actor player = GameCanvas.player;
        switch (state2) {
            case 0:
                if (player.depth > depth) {
                    if (stats[9] == 0) {
                        GameCanvas.currentLayer.camOffsetY = 2048;
                        GameCanvas.currentLayer.velY = -768;
                        GameCanvas.currentLayer.setAction(2);
                        GameCanvas.currentLayer.timer = 0;
                        GameCanvas.playSfx(59, 1, 8);
                        GameCanvas.removeActor(this);
                    } else if (stats[9] == 1) {
                        GameCanvas.currentLayer.setAction(5);
                        GameCanvas.currentLayer.timer = 0;
                        int count = 0;
                        short id;
                        // Each present waypoint id in stats[12..16] is stored as a pair (posX,
                        // depth relative to this trigger) at counters[3 + 2 * count]. Case 7 of
                        // updatePursuer reads this same layout, with counters[0] as the count,
                        // counters[1] as the spawn interval and counters[2] as the next index.
                        for (int slot = 0; slot < 5; slot++) {
                            if ((id = stats[slot + 12]) != -1) {
                                Actor item = GameCanvas.findActorById(id);
                                GameCanvas.currentLayer.counters[3 + (count << 1)] = item.posX;
                                GameCanvas.currentLayer.counters[3 + (count << 1) + 1] = item.depth - depth;
                                count++;
                            }
                        }
                        GameCanvas.currentLayer.counters[0] = count;
                        GameCanvas.currentLayer.counters[1] = stats[10];
                        GameCanvas.currentLayer.counters[2] = 0;
                        GameCanvas.removeActor(this);
                    } else if (stats[9] == 2) {
                        short id;
                        if ((id = stats[12]) != -1) {
                            GameCanvas.currentLayer.counters[0] = id;
                        }
                        short id2;
                        if ((id2 = stats[13]) != -1) {
                            GameCanvas.currentLayer.counters[1] = id2;
                        }
                        GameCanvas.currentLayer.setAction(8);
                        GameCanvas.removeActor(this);
                        Actor start = GameCanvas.findActorById(GameCanvas.currentLayer.counters[0]);
                        Actor end = GameCanvas.findActorById(GameCanvas.currentLayer.counters[1]);
                        // The path is split into 10 equal steps, and integer division truncates. A
                        // span of 105 gives a step of 10, so the last child lands at start + 90.
                        int stepX = (end.posX - start.posX) / 10;
                        int stepY = (end.depth - start.depth) / 10;
                        for (int step = 0; step < 10; step++) {
                            spawnChild(52, 0x11, 0, 200);
                            active.velX = 0;
                            active.velY = 0;
                            active.camOffsetY = 0;
                            active.posX = start.posX + stepX * step;
                            active.posY = 0;
                            active.depth = (GameCanvas.levelTime >> 8) - 127 + step * stepY;
                            active.timer = 0;
                            active.counters = new int[1];
                            // Children are staggered by 150, 300, … 1500 so they trigger one after
                            // another along the path.
                            active.counters[0] = 150 * (step + 1);
                            GameCanvas.addActor(active);
                            active = null;
                        }
                    } else if (stats[9] == 3) {
                        short id = stats[10];
                        player.setEffectPosition(id, 140, 130);
                        player.target.flags |= 0x10;
                        flashOn = false;
                        if (id == 67
                                || id == 68
                                || id == 58
                                || id == 59) {
                            flashOn = true;
                        }
                        // Type 3 stays alive in state2 1 until the player passes depth + stats[8].
                        // The other types remove the trigger at once.
                        setAnimState(1);
                    }
                    if (stats[9] == 4) {
                        // counters[0] becomes the delay that case 9 of updatePursuer waits
                        // before calling chooseMoveAnim on the player.
                        GameCanvas.currentLayer.counters[0] = stats[10];
                        GameCanvas.currentLayer.setAction(9);
                        GameCanvas.removeActor(this);
                    }
                }
                return;
            case 1:
                int limit;
                if ((player.depth > depth + (limit = stats[8])) && stats[9] == 3) {
                    flashOn = false;
                    player.releaseTarget();
                    GameCanvas.removeActor(this);
                }
                return;
        }
    }

    private void updatePursuer() {
        Actor player = GameCanvas.player;
        if (posY > 55) {
            posY = 55;
            velY = 0;
        }
        if (posY < 0) {
            posY = 0;
            velY = 0;
        }
        // The layer never trails the player by more than 170 depth. Case 4 returns to state 0 only
        // when it sits exactly at that distance and velY has settled.
        if (player.depth - depth > 170) {
            depth = player.depth - 170;
        }
        if (awaitingRelease) {
            if (timer > counters[0]) {
                awaitingRelease = false;
                player.chooseMoveAnim();
            }
            timer += GameCanvas.frameDelta;
        }
        Actor self = this;
        Actor player2;
        boolean flag;
        // The layer counts as touching the player when it is within 40 depth, or when its
        // camOffsetY reach overlaps the player. It is also never allowed level with or ahead of
        // the player.
        if ((player2 = GameCanvas.player).depth - self.depth >= 40
                && self.depth + (self.camOffsetY >> 8) - player2.depth < 0) {
            flag = false;
        } else {
            if (player2.depth - self.depth <= 0) {
                self.depth = player2.depth - 1;
            }
            flag = true;
        }
        boolean flagCopy = flag;
        switch (state) {
            case 0:
                if (GameCanvas.debugMode) {
                    camOffsetY = player.camOffsetY;
                    break;
                }
                if (player.state == 209
                        && player.frame == 0) {
                    camOffsetY = 0x600;
                    velY = -768;
                    setAction(1);
                    break;
                }
                break;
            case 1:
                if (player.depth - depth < 90) {
                    camOffsetY = 0;
                    velY = 768;
                    setAction(4);
                }
                break;
            case 2:
                if (flagCopy) {
                    camOffsetY = player.camOffsetY;
                }
                // timer counts from 0, so sprite flags 0..3 are stepped once each on the first
                // four frames.
                if (timer < 4) {
                    sprite.setFlags(timer);
                }
                timer = timer + 1;
                if (isAnimDone()) {
                    timer = 0;
                    setAction(3);
                }
                break;
            case 3: {
                if (flagCopy) {
                    camOffsetY = player.camOffsetY;
                }
                timer += GameCanvas.frameDelta;
                boolean applied = false;
                if (flagCopy && player.state != 220 && player.state != 209) {
                    GameCanvas.player.applyCommand(44, 0, 0, this);
                    applied = true;
                }
                if (timer >= 2500 || applied) {
                    camOffsetY = 0;
                    velY = 768;
                    timer = 3;
                    setAction(4);
                }
                break;
            }
            case 4:
                // The flags are replayed in reverse (3 down to 0) only when coming from state 3,
                // which sets timer to 3.
                if (lastState == 3) {
                    if (timer >= 0) {
                        sprite.setFlags(timer);
                    }
                }
                timer--;
                if (player.depth - depth > 170) {
                    depth = player.depth - 170;
                }
                if (velY == 0 && depth == player.depth - 170) {
                    camOffsetY = 0x300;
                    setAction(0);
                }
                break;
            case 5:
                if (timer < 4) {
                    sprite.setFlags(timer);
                }
                timer = timer + 1;
                if (isAnimDone()) {
                    timer = 0;
                    argument = 8;
                    setAction(6);
                }
                break;
            case 6: {
                // argument starts at 8, so four frames pass before flags 3..0 are applied.
                if (argument >= 0 && argument < 4) {
                    sprite.setFlags(argument);
                }
                argument = argument - 1;
                int resumeTime = counters[1];
                if (timer > 1125) {
                    // Setting timer to the interval makes case 7 spawn on its first frame.
                    timer = resumeTime;
                    setAction(7);
                    break;
                }
                timer += GameCanvas.frameDelta;
                break;
            }
            case 7: {
                int idx = counters[2];
                int count = counters[0];
                int wait = counters[1];
                if (idx >= count) {
                    setAction(0);
                    return;
                }
                // One child per interval. Once the countdown drops below zero it is reset to wait,
                // and the next frame spawns.
                if (timer >= wait) {
                    int spawnX = counters[3 + (idx << 1)];
                    int spawnY = counters[3 + (idx << 1) + 1];
                    spawnChild(67, 13, 0, 200);
                    active.attackX = 0x300;
                    active.attackY = 256;
                    active.velX = 0;
                    active.velY = 0;
                    active.camOffsetY = player.camOffsetY;
                    active.posX = spawnX;
                    active.posY = 0;
                    active.depth = player.depth + spawnY;
                    GameCanvas.addActor(active);
                    active = null;
                    counters[2] = counters[2] + 1;
                }
                timer -= GameCanvas.frameDelta;
                if (timer < 0) {
                    timer = wait;
                }
                break;
            }
            case 8:
                if (isAnimDone()) {
                    setAction(0);
                }
                break;
            case 9:
                if (isAnimDone()) {
                    awaitingRelease = true;
                    attackTimer2 = 0;
                    player.camOffsetY = 0;
                    timer = 0;
                    setAction(0);
                }
                break;
        }
    }

    // The state-change message is built but never printed.
    private void setAnimState(int i) {
        new StringBuffer().append(this.kind2).append("changed from ").append(this.state2).append("to ").append(i);
        this.state2 = i;
    }

    private void changeAnimWithFrame(int newAction, int wait) {
        new StringBuffer().append(this.kind2).append("changed from ").append(this.state2).append("to ").append(newAction).append("with new anim :").append(wait);
        this.state2 = newAction;
        // A wait of -1 keeps the current action.
        if (wait != -1) {
            setAction(wait);
        }
    }

    private void setFixedPos(int newFixedX, int newFixedY) {
        this.fixedX = newFixedX;
        this.fixedY = newFixedY;
        // 8 fractional bits are dropped, so 0x1280 gives pixel 0x12.
        this.posX = this.fixedX >> 8;
        this.posY = this.fixedY >> 8;
    }

    private void setPixelPos(int posX2, int posY2) {
        this.posX = posX2;
        this.posY = posY2;
        // Any fractional part is cleared.
        this.fixedX = this.posX << 8;
        this.fixedY = this.posY << 8;
    }

    private void alignToPlayer(int i, int i2, int i3, int i4) {
        // This moves the player onto this actor. i and i2 are not used.
        alignEntity(i3, i4, this, GameCanvas.player);
    }

    private static void alignEntity(int dx, int dy, Actor actor, Actor actor2) {
        Actor moved = actor2;
        // bounds are read as [left, top, right, bottom]. Without any flag the anchor is the
        // centre, but only flagged axes move.
        int anchorX = (actor.bounds[0] + actor.bounds[2]) / 2;
        int anchorY = (actor.bounds[1] + actor.bounds[3]) / 2;
        int moveX = 0;
        int moveY = 0;
        // In dx, bit 2 takes priority over 8, and 8 over 4, for the anchor edge on actor. Bits 16,
        // 64 and 0x20 do the same vertically.
        if ((dx & 2) != 0) {
            anchorX = actor.bounds[0];
            moveX = 1;
        } else if ((dx & 8) != 0) {
            anchorX = actor.bounds[2];
            moveX = 1;
        } else if ((dx & 4) != 0) {
            anchorX = (actor.bounds[0] + actor.bounds[2]) / 2;
            moveX = 1;
        }
        if ((dx & 16) != 0) {
            anchorY = actor.bounds[1];
            moveY = 1;
        } else if ((dx & 64) != 0) {
            anchorY = actor.bounds[3];
            moveY = 1;
        } else if ((dx & 0x20) != 0) {
            anchorY = (actor.bounds[1] + actor.bounds[3]) / 2;
            moveY = 1;
        }
        int offsetX = 0;
        int offsetY = 0;
        // Only the moved actor's bounds are refreshed here. The anchor actor's bounds are used as
        // they stand.
        moved.updateBounds();
        // dy picks which edge of the moved actor lands on the anchor, using 2/8 horizontally and
        // 0x10/0x40 vertically. With no flag, its posX or posY lands there.
        if ((dy & 2) != 0) {
            offsetX = moved.posX - moved.bounds[0];
        } else if ((dy & 8) != 0) {
            offsetX = moved.posX - moved.bounds[2];
        }
        if ((dy & 0x10) != 0) {
            offsetY = moved.posY - moved.bounds[1];
        } else if ((dy & 0x40) != 0) {
            offsetY = moved.posY - moved.bounds[3];
        }
        if (moveX != 0) {
            moved.posX = anchorX + offsetX;
            moved.velX = 0;
            moved.accelX = 0;
        }
        if (moveY != 0) {
            moved.posY = anchorY + offsetY;
            moved.velY = 0;
            moved.accelY = 0;
        }
    }

    private boolean isTargetReady() {
        Actor next;
        // Ready means counters[0] == 1, as set by updateLinks.
        return (next = this.target2.target2) != null
                && next.counters[0] == 1;
    }

    private boolean canMoveTowardTarget(boolean x1, boolean y1) {
        return canMove(x1, y1, false);
    }

    private boolean canMove(boolean x1, boolean y1, boolean myTarget2notReady) {
        return tryMove(x1, y1, myTarget2notReady, false);
    }

    private boolean tryMove(boolean x1, boolean y1, boolean myTarget2notReady, boolean force) {
        int maxDist;
        int extra;
        // maxDist is a speed in 8.8 fixed point. If stats[13] is set, the current speed plus that
        // boost is capped at stats[9]. Otherwise a stats[9] below 256 is whole pixels and anything
        // larger is thousandths: stats[9] = 1500 gives 384, which is 1.5 px.
        if ((extra = target2.stats[13] << 8) != 0) {
            if ((maxDist = GameCanvas.sqrt(GameCanvas.fixedMultiply(velX, velX)
                    + GameCanvas.fixedMultiply(velY, velY)) + extra) > target2.stats[9] << 8) {
                maxDist = target2.stats[9] << 8;
            }
        } else if (target2.stats[9] < 256) {
            maxDist = target2.stats[9] << 8;
        } else
            maxDist = (target2.stats[9] << 8) / 1000;
        Actor future = target2.target2;
        // A waypoint only takes over once it is ready (counters[0] == 1), unless force is set. A
        // positive stats[8] makes the actor dwell at it before switching.
        if (future != null
                && (force || future.counters[0] == 1)) {
            if (moveTo(future.fixedX, future.fixedY, maxDist, maxDist >> 1, x1, y1)) {
                if (future.stats[8] > 0) {
                    // animTickB == 0 means no dwell is running. The first arrival stamps
                    // GameCanvas.cameraY, and the switch happens only after stats[8] *
                    // ScreenConfig.cellSize / 1000 has passed on that value.
                    if (future.animTickB == 0) {
                        future.animTickB = GameCanvas.cameraY;
                    } else if (GameCanvas.cameraY - future.animTickB >= future.stats[8] * ScreenConfig.cellSize / 1000) {
                        future.animTickB = 0;
                        target2 = future;
                    }
                } else {
                    target2 = future;
                }
                // A return of true also tells the caller to keep going. The exception is when the
                // next waypoint is already ready and the caller did not ask to ignore that.
                if (!myTarget2notReady) {
                    if (target2.target2 != null && target2.target2.counters[0] == 1) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
        // A stopped actor with no ready waypoint only finishes a dwell that has already started.
        // It still returns false, so the caller does not treat it as moving.
        if (velY == 0 && velX == 0) {
            int arrived = 0;
            int waited = 0;
            if (future != null && (posX == future.posX || !x1) && (posY == future.posY || !y1)) {
                arrived = 1;
            }
            if (arrived != 0
                    && future != null
                    && future.animTickB != 0
                    && GameCanvas.cameraY - future.animTickB >= future.stats[8] * ScreenConfig.cellSize / 1000) {
                waited = 1;
            }
            if (future != null && waited != 0 && future.stats[8] > 0 && arrived != 0) {
                if (future.animTickB == 0) {
                    future.animTickB = GameCanvas.cameraY;
                } else if (waited != 0) {
                    future.animTickB = 0;
                    if (velY == 0
                            && velX == 0
                            && moveTo(target2.fixedX, target2.fixedY, maxDist, maxDist >> 1, x1, y1)) {
                        target2 = future;
                    }
                }
            }
            return false;
        }
        return moveTo(target2.fixedX, target2.fixedY, maxDist, maxDist >> 1, x1, y1);
    }

    private boolean moveTo(int destX, int destY, int dist, int speed, boolean distX, boolean speedY) {
        int dx = destX - fixedX;
        int dy = destY - fixedY;
        int dist2;
        // Positions and distances here carry 8 fractional bits. Once the remaining distance is
        // within speed, the actor arrives and true is returned. Because 0 <= speed in that case,
        // dist2 can never be zero at the divisions below.
        if ((dist2 = approxDistance(distX ? dx : 0, speedY ? dy : 0)) <= speed) {
            // For these kinds the remaining offset becomes the velocity, so the final step is done
            // by integration. Every other kind snaps straight onto the destination and stops.
            switch (kind2) {
                case 47:
                case 83:
                case 102:
                case 117:
                case 135:
                    if (distX) {
                        velX = destX - fixedX;
                    }
                    if (speedY) {
                        velY = destY - fixedY;
                    }
                    return true;
                default:
                    velY = velX = 0;
                    if (distX) {
                        fixedX = destX;
                    }
                    if (speedY) {
                        fixedY = destY;
                    }
                    posX = fixedX >> 8;
                    posY = fixedY >> 8;
                    return true;
            }
        }
        // The velocity is the direction (dx, dy) / dist2 scaled to length dist, so diagonal moves
        // are not faster than straight ones. An axis that is switched off keeps its old velocity.
        if (dx != 0) {
            if (distX)
                velX = GameCanvas.fixedDivide(GameCanvas.fixedMultiply(dist, dx), dist2);

        }
        if (dy != 0) {
            if (speedY)
                velY = GameCanvas.fixedDivide(GameCanvas.fixedMultiply(dist, dy), dist2);
        }
        return false;
    }

    // Octagonal approximation of sqrt(dx * dx + dy * dy).
    private static int approxDistance2(int dx, int dy) {
        int absX = Math.abs(dx);
        int absY = Math.abs(dy);
        int minAbs = Math.min(absX, absY);
        // Worked example: dx = 3 and dy = 4 give 7 - 1 - 0 + 0 = 6, against a true length of 5.
        // The estimate never rounds below the larger of the two components.
        return (absX + absY) - (minAbs >> 1) - (minAbs >> 2) + (minAbs >> 4);
    }

    private void updateLinks() {
        short id = stats[7];
        short id2 = stats[15];
        // Ids of 0 or less mean no link, and the cached lookups are kept for the life of the
        // actor.
        if (id > 0) {
            if (children[1] == null)
                children[1] = GameCanvas.findActorById(id);
        }
        if (id2 > 0) {
            if (children[2] == null)
                children[2] = GameCanvas.findActorById(id2);
        }
        // The primary link (stats[7]) wins over the fallback (stats[15]) whenever both are ready.
        // If neither is ready, target2 keeps its previous value.
        if (children[1] != null && children[1].counters[0] == 1) {
            target2 = children[1];
        } else if (children[2] != null && children[2].counters[0] == 1) {
            target2 = children[2];
        }
        short gateId;
        boolean gateOpen = true;
        if ((gateId = stats[11]) > 0) {
            if (children[0] == null)
                children[0] = GameCanvas.findActorById(gateId);
            gateOpen = children[0].state == stats[12];
        }
        // A positive stats[14] delays readiness. counters[0] stays 0 until the delay has passed
        // since the gate opened. After that the block is skipped and counters[0] follows gateOpen,
        // so closing the gate restarts the delay.
        if (stats[14] > 0 && counters[0] == 0 && gateOpen == true) {
            if (animTick == 0) {
                animTick = GameCanvas.cameraY;
                counters[0] = 0;
                return;
            }
            if (GameCanvas.cameraY - animTick >= stats[14] * ScreenConfig.cellSize / 1000) {
                animTick = 0;
                counters[0] = 1;
                return;
            } else {
                counters[0] = 0;
                return;
            }
        }
        counters[0] = gateOpen ? 1 : 0;
    }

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

    private void updateMovingBlock() {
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
        if (GameCanvas.isEventRunning() || this.actionTimer2 > 2) {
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
                            resolveCollision(false, true);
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
                            resolveCollision(z4, false, GameCanvas.getTile(this.posX / 18, this.bounds[3] / 18 + 1) >= 12, actor11.posY > i3 + 10, clamp);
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
                            resolveCollision(false, false);
                            return;
                        case 18:
                        case 19:
                            setAction(this.velY != 0 ? 19 : 18);
                            checkNeighbors(false, (this.bounds[1] < (actor11.bounds[1] + actor11.bounds[3]) >> 1) && (this.velY > 0 || z));
                            resolveCollision(false, false);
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
        resolveCollision(z, z2, z3, z4, 0);
    }

	private void resolveCollision(boolean w, boolean d, boolean riding, boolean rotated, final int flag) {
		Actor player = GameCanvas.player;
		// If the player overlaps a different platform they already stand on, this actor may not
		// claim them by top, side or hang contact.
		if (player.parent != null && player.parent != this && intersects(player.bounds, player.parent.bounds)) {
			riding = false;
			d = false;
			w = false;
		}
		if (player.state != 27 && player.state != 29) {
			updateBounds();
			player.updateBounds();
			if (!alwaysAggro && hangTarget == null) {
				boolean onTop = false;
				boolean onSide = false;
				boolean hanging = false;
				boolean pushing = false;
				// strip along the player's feet
				int[] zone = new int[4];
				zone[0] = player.bounds[0];
				zone[1] = player.bounds[3] - 30;
				zone[2] = player.bounds[2];
				zone[3] = player.bounds[3];
				// The top contact uses a 30-unit strip at the player's feet. flag widens how far
				// below that strip this actor's top may sit.
				if (w && intersects(zone, bounds) && bounds[1] + flag >= zone[1] && bounds[1] <= zone[3]) {
					onTop = true;
				}
				if (!onTop) {
					int[] sideZone = new int[4];
					sideZone[0] = player.bounds[0] - 9;
					sideZone[1] = player.bounds[1] - 15;
					sideZone[2] = player.bounds[2] + 9;
					sideZone[3] = player.bounds[3] - 15;
					if (d && (player.velX != 0 || isWalkableTile(player.state)) && intersects(sideZone, bounds)
							&& bounds[1] >= sideZone[1] && bounds[1] <= sideZone[3]
							&& (!player.facingLeft && player.posX < bounds[0] || player.facingLeft && player.posX > bounds[2])) {
						onSide = true;
					}
				}
				if (!onTop && !onSide) {
					int[] lowZone = new int[4];
					lowZone[0] = player.bounds[0] - 9;
					lowZone[1] = player.bounds[1];
					lowZone[2] = player.bounds[2] + 9;
					lowZone[3] = player.bounds[3] - 15;
					if (intersects(lowZone, bounds) && bounds[1] <= lowZone[1] && riding && player.velX != 0
							&& (player.state == 1 || isWalkableTile(player.state))
							&& (!player.facingLeft && player.posX < bounds[0] || player.facingLeft && player.posX > bounds[2])) {
						hanging = true;
					}
					if (!hanging) {
						pushing = rotated;
					}
				}
				if (onTop) {
					// A knocked-out player at zero health is never attached.
					if (player.isHitState() && player.isKnocked() && player.health <= 0) {
						return;
					}
					alwaysAggro = true;
					player.parent = this;
					if (player.velY != 0 && !canStandHere()) {
						player.setAction(26);
					}
					player.posY = bounds[1] + 1;
					player.velX += velX;
					player.velY = velY;
					return;
				}
				if (onSide) {
					if (player.isHitState() && player.isKnocked() && player.health <= 0) {
						return;
					}
					alwaysAggro = true;
					player.parent = this;
					// If the player's top is level with or below this actor's top, state 27 is
					// forced; otherwise state 30 is requested.
					if (player.bounds[1] >= bounds[1]) {
						player.forceAction(27);
					} else if (player.bounds[1] < bounds[1]) {
						player.setAction(30);
					}
					if (player.facingLeft) {
						alignToPlayer(0, 0, 24, 18);
					} else {
						alignToPlayer(0, 0, 18, 24);
					}
					clearMotion();
					return;
				}
				if (hanging) {
					player.setAction(9);
					if (player.facingLeft) {
						alignToPlayer(0, 0, 8, 2);
					} else {
						alignToPlayer(0, 0, 2, 8);
					}
					hangTarget = this;
					player.velX = velX;
					// Upward launch of -2560 (-10 << 8), applied relative to this actor's vertical
					// speed.
					player.velY = -2560 + velY;
					return;
				}
				if (pushing) {
					// The player's centre is taken before resolveCollision, so the two tests below can
					// tell which way the push moved them.
					int centerX = player.bounds[0] + player.bounds[2] >> 1;
					resolveCollision(false, canStandHere() || player.state == 11 && velY == 0
							&& (player.posX <= bounds[0] && !player.facingLeft || player.posX >= bounds[2] && player.facingLeft));
					if (player == GameCanvas.player) {
						if (player.bounds[0] + player.bounds[2] >> 1 > centerX) {
							expandClip(bounds[2], -1, -1, -1);
						}
						if (player.bounds[0] + player.bounds[2] >> 1 < centerX) {
							expandClip(-1, -1, bounds[0], -1);
							return;
						}
					}
				}
			} else if (hangTarget == this) {
				if (player.state == 9) {
					player.accelY = 512;
				}
				// The hang ends when the player dies or leaves states 9, 71 and 4.
				if (player.dead || player.state != 9 && player.state != 71 && player.state != 4) {
					hangTarget = null;
					if (player.velX != 0) {
						resolveCollision(false, true);
					}
					return;
				}
				int[] zone = new int[4];
				zone[0] = player.bounds[0] - 9;
				zone[1] = player.bounds[1];
				zone[2] = player.bounds[2] + 9;
				zone[3] = player.bounds[3] - 20;
				if (!intersects(zone, bounds) || bounds[1] > zone[1]) {
					hangTarget = null;
					return;
				}
				if (player.bounds[1] < bounds[1] && d) {
					hangTarget = null;
					player.setAction(27);
					if (player.facingLeft) {
						alignToPlayer(0, 0, 24, 18);
					} else {
						alignToPlayer(0, 0, 18, 24);
					}
					clearMotion();
					alwaysAggro = true;
					player.parent = this;
				}
				player.velX = velX;
				if (player == GameCanvas.player) {
					// Comparing sums of the edges orders the two centres the same way as halving
					// them would.
					if (player.bounds[0] + player.bounds[2] < bounds[0] + bounds[2]) {
						expandClip(-1, -1, bounds[0], -1);
						return;
					}
					expandClip(bounds[2], -1, -1, -1);
					return;
				}
			} else if (alwaysAggro && hangTarget == null) {
				if (w && intersects(player.bounds, bounds)) {
					if (player.parent == null) {
						player.parent = this;
						if (player.velY > 0) {
							player.setAction(26);
						}
					}
					if (player.state == 24) {
						player.setAction(26);
					}
					player.posY = bounds[1] + 1;
					player.velX += velX;
					player.velY = velY;
					if (player == GameCanvas.player) {
						expandClip(-1, -1, -1, player.posY);
					}
				} else {
					alwaysAggro = false;
					if (player.parent == this) {
						if (canStandHere() && player == GameCanvas.player) {
							onLeavePlatform();
						}
						if (player == GameCanvas.player) {
							// Remembers the platform the player just left, before the link is
							// cleared.
							focus2 = player.parent;
						}
						player.parent = null;
						return;
					}
				}
			}
		} else {
			// In states 27 and 29 the player is carried only while still on the side they
			// approached from.
			if (alwaysAggro && (!player.facingLeft && player.posX < posX || player.facingLeft && player.posX > posX)) {
				player.velX += velX;
				player.velY = velY;
				player.posY = bounds[1] + 1;
			}
		}
	} //end resolveCollision

	private void updateSwitch() {
		Actor player = GameCanvas.player;
		if (target2 == null) {
			spawnId = stats[9];
			if (spawnId > 0) {
				target2 = GameCanvas.findActorById(spawnId);
			}
		}
		// The sound plays only on a state change after the first one, because lastState is -1
		// before that.
		if (mode == 1 && lastState != -1) {
			switch (state) {
			case 1:
			case 5:
			case 7:
			case 9:
				GameCanvas.playSfx(37, 1, 13);
				break;
			default:
				break;
			}
		}
		switch (state) {
		case 0:
		case 2:
			// States 0 and 2 do nothing while the player is in states 15 to 18.
			if (player.state != 15 && player.state != 16 && player.state != 17 && player.state != 18) {
				break;
			}
			return;
		case 4:
		case 6:
		case 8:
		case 10:
			break;
		default:
			// All other states are transitional and drop to state - 1 once their animation
			// finishes.
			if (isAnimDone()) {
				setAction(state - 1);
			}
			return;
		}
		// stats[7] is the resting state and stats[8] the switching interval in units of
		// ScreenConfig.cellSize. A negative interval turns the timer off, which QTE mode bit 7
		// does.
		if (state != stats[7] && stats[8] >= 0) {
			timer++;
			if (timer >= stats[8] * ScreenConfig.cellSize) {
				timer = 0;
				if (!tryGrab(GameCanvas.player) && !tryGrab(target2)
						&& (arrowRight == null || !arrowRight.touchesRect(bounds))) {
					// Steps back one state inside the same group of four and wraps within it: 4 ->
					// 7, 6 -> 5, 9 -> 8, 10 -> 9.
					setAction((state / 4 << 2)
							+ (state % 4 + 3) % 4);
					return;
				}
			}
		} else {
			if (tryGrab(GameCanvas.player) && state != 0 && state != 8) {
				switch (state) {
				case 4:
					player.setAction(147);
					break;
				case 6:
					player.setAction(147);
					break;
				default:
					break;
				}
				setAction((state / 4 << 2) + (state % 4 + 3) % 4);
				return;
			}
			if ((tryGrab(target2) || arrowRight != null && arrowRight.touchesRect(bounds)) && state != 0 && state != 8) {
				setAction((state / 4 << 2)
						+ (state % 4 + 3) % 4);
				return;
			}
		}
	}

	private boolean tryGrab(Actor other) {
		if (other == null) {
			return false;
		}
		if (intersects(other.bounds, bounds)) {
			switch (state) {
			// In these states any overlap counts as a grab. Only states 4 and 6 can take a dead
			// actor, and only while key 65568 is held.
			case 0:
			case 2:
			case 8:
			case 10:
				return true;
			default:
				if (state == 6 && other.kind2 == 0
						&& (other.bounds[0] - 5 > posX || other.facingLeft)) {
					releaseTarget();
					return false;
				}
				if (state == 4 && other.kind2 == 0
						&& (other.bounds[2] + 5 < posX || !other.facingLeft)) {
					releaseTarget();
					return false;
				}
				if (!other.dead) {
					releaseTarget();
					return false;
				}
				if (GameCanvas.isPressed(65568)) {
					boolean grab = false;
					if (state == 4 && other.dead) {
						other.facingLeft = true;
						other.posX = posX;
						grab = true;
						clearMotion();
					} else if (state == 6 && other.dead) {
						other.facingLeft = false;
						other.posX = posX;
						grab = true;
						clearMotion();
					}
					if (grab) {
						releaseTarget();
						other.target2 = this;
						GameCanvas.clearInputState();
					}
					return grab;
				}
				if (state == stats[7] && cooldown2 == 0) {
					setEffectPosition(32, posX, posY + 40);
				}
				break;
			}
		} else if (cooldown2 == 0) {
			releaseTarget();
		}
		return false;
	}

	/**
	 * Keeps bonus within 0..max and reports true once it is full.
	 */
	private static boolean chargeMeter(int key, final int max, int step, int dec) {
		if (GameCanvas.isPressed(key)) {
			bonus += step;
		} else {
			bonus -= dec;
		}
		if (bonus < 0) {
			bonus = 0;
		}
		if (bonus > max) {
			bonus = max;
		}
		return bonus >= max;
	}

	private static boolean chargeGauge(int key, int id2, int type, int i) {
		int m = 60;
		if (GameCanvas.isPressed(key)) {
			bonus += 8;
		} else {
			bonus--;
		}
		if (bonus > m) {
			bonus = m;
		}
		return bonus >= m;
	}

	private static void startQte(int type, Actor a) {
		// A new QTE is refused only while one is past its first step. Otherwise the step counter
		// and the step timer restart.
		if (activeSlot != -1 && difficulty > 0) {
			StringBuffer s = new StringBuffer();
			s.append("warning, last qte not end: ").append(activeSlot).append(",").append(type);
			return;
		}
		activeSlot = type;
		difficulty = 0;
		lastCheckTime = System.currentTimeMillis();
		int[][] q = null;
		switch (activeSlot) {
		case 1:
			q = curveTable;
			break;
		case 2:
			q = lookupTable2;
			break;
		case 3:
		case 4:
			q = qteTable3;
			break;
		case 5:
			q = blockTable;
			break;
		case 6:
			q = qteTable6;
			break;
		default:
			break;
		}
		if (q == null) { activeSlot = difficulty = -1; return; }
		collisionTable = q;
		focus = a;
	}
	
	private void runQte() {
		// difficulty is the index of the current row; it starts at 0 in startQte and endQte sets
		// it to -1. Rows hold key, own action, time limit, horizontal speed, vertical speed,
		// damage and mode bits, then an optional target action and the two failure actions.
		if (difficulty == collisionTable.length) {
			endQte();
			return;
		}
		int[] q = collisionTable[difficulty];
		int key = q[0];
		int mode = q[6];
		boolean success = true;
		// q[2] is in ticks; 0 or less means no time limit.
		long t = q[2] * Settings.tickMillis;
		if (t > 0 && (System.currentTimeMillis() - lastCheckTime) > t) {
			success = false;
		}
		if (!success) {
			StringBuffer s = new StringBuffer();
			s.append("qte fail on ").append(difficulty);
			if ((mode & (1 << 7)) != 0) {
				focus.stats[8] = -1;
			}
			if (q.length > 8) {
				if ((activeSlot == 3 || activeSlot == 4) && q[9] == 24) {
					// When frame and lastSeed fall on different sides of 3, this returns without
					// calling endQte, so the failed step is checked again on the next update.
					if ((frame > 3) ^ (lastSeed > 3)) {
						return;
					}
					facingLeft = (focus.facingLeft = lastSeed > 3);
					velY = (velX = 0);
					focus.velY = (focus.velX = 0);
				}
				setAction(q[8]);
				focus.setAction(q[9]);
			}
			endQte();
			return;
		}
		// the direction key depends on which side of the target this actor stands
		if ((mode & (1 << 13)) != 0) {
			if (posX < focus.posX) {
				key = 8;
			} else {
				key = 2;
			}
		}
		int type = -1;
		if (key == 65568) {
			type = 32;
		} else if (key == 8) {
			type = 3;
		} else if (key == 2) {
			type = 1;
		}
		if (type != -1 && (activeSlot == 3 || activeSlot == 4) && difficulty > 2) {
			type = 65;
		}
		if (type != -1) {
			focus.setEffectPosition(type, focus.posX, focus.posY + 40);
		}
		if (focus.onGround && (mode & (1 << 6)) == 0) {
			focus.frame = focus.sprite.getFrameCount(focus.state) - 1;
		}
		boolean run = true;
		if ((mode & (1 << 9)) != 0) {
			if (!isAnimDone()) {
				run = false;
			}
		}
		if (key != 0 && !GameCanvas.isPressed(key)) {
			run = false;
		}
		if ((mode & (1 << 5)) != 0) {
			if (!focus.onGround) {
				run = false;
			}
		}
		if ((mode & (1 << 8)) != 0) {
			if (!dead) {
				run = false;
			}
		}
		// Bit 1 forces the step even if the key or animation checks failed. Bits 13 and 10 are
		// tested later and can still cancel it, so this order matters.
		if ((mode & (1 << 1)) != 0) {
			run = true;
		}
		if ((mode & (1 << 13)) != 0) {
			if (posX < focus.posX) {
				run = (!facingLeft && state == 15);
			} else {
				run = (facingLeft && state == 15);
			}
		}
		if ((mode & (1 << 10)) != 0) {
			if (GameCanvas.isRepeating(65568)) {
				lastSeed = frame;
			}
			// With max 20, step 8 and decay 1, three held updates fill the meter (8, 16, 24 capped
			// to 20). Setting bonus to -1 is harmless, because chargeMeter clamps it back to 0 on
			// its next call.
			if (chargeMeter(65568, 20, 8, 1)) {
				bonus = -1;
				run = true;
			} else {
				run = false;
			}
			// Both actors get the same random horizontal speed of 3 << 8 (768), signed left or
			// right.
			velX = (focus.velX = (GameCanvas.randomRange(0, 2) == 0 ? 3 : -3) << 8);
		}
		
		if (run == true) {
			focus.releaseTarget();
			if (q[1] != -1) {
				if ((mode & (1 << 12)) != 0) {
					alignCenter(q[1]);
				} else {
					setAction(q[1]);
				}
			}
			if (q[3] != -1) {
				velX = ((facingLeft ? -q[3] : q[3]) << 8);
			}
			if (q[4] != -1) {
				velY = q[4];
			}
			focus.health -= q[5];
			if ((mode & (1 << 2)) != 0) {
				sprite.setFlags(1);
				GameCanvas.startScreenFade(10, 0, 0xff000000);
			} else {
				sprite.setFlags(0);
				GameCanvas.stopScreenFade();
			}
			if ((mode & (1 << 3)) != 0) {
				aiDisabled = focus.posX - focus.stats[15];
				counterF = focus.posY - focus.stats[16];
				GameCanvas.startEvent(GameCanvas.findEvent(focus.stats[9]), false, false);
			}
			if ((mode & (1 << 4)) != 0) {
				focus.emitSparks();
			}
			int s = -1;
			if (q.length > 7) {
				s = q[7];
			}
			if (s == -1) {
				// per-kind follow-up action for the previous step
				int step = difficulty - 1;
				int[][] table = null;
				switch (focus.kind2) {
				case 85:
					table = pickupTable;
					break;
				case 130:
				case 132:
					break;
				default:
					break;
				}
				if (step >= 0 && table != null && table.length > activeSlot) {
					int[] row = table[activeSlot];
					if (row != null && row.length > step) {
						s = row[step];
					}
				}
			}
			if (s != -1) {
				focus.setAction(s);
			}
			if ((activeSlot == 3 || activeSlot == 4) && (s == 24)) {
				facingLeft = (focus.facingLeft = (activeSlot == 4));
			}
			if ((mode & (1 << 11)) != 0) {
				posX = focus.posX;
				posY = focus.posY;
			}
			// The counter and timer advance only on success, so q[2] limits the time allowed since
			// the previous step, not since the QTE started.
			difficulty++;
			lastCheckTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Requires focus to be set. Resetting activeSlot to -1 lets startQte accept the next QTE.
	 */
	private static void endQte() {
		Actor player = GameCanvas.player;
		activeSlot = -1;
		difficulty = -1;
		player.sprite.setFlags(0);
		focus.sprite.setFlags(0);
		GameCanvas.stopScreenFade();
		focus.releaseTarget();
		focus = null;
		counterF = 0;
		aiDisabled = 0;
		bonus = -1;
	}
	
	private void startSpecial() {
		spawnEffect(29, GameCanvas.randomRange(0, 7));
		spawnSprites();
		switch (kind2) {
		case 85:
		case 130:
			GameCanvas.playSfx(56, 1, 8);
			break;
		case 100:
			GameCanvas.playSfx(56, 1, 8);
			return;
		case 103:
			GameCanvas.playSfx(-1, 1, 8);
			return;
		default:
			break;
		}
	}

	private void spawnEffect(int effectId, int variant) {
		spawnChild(97, 29, variant, 201);
		active.flags |= 0x10;
		active.posX = posX;
		active.posY = posY;
		// Faces left when the player's centre is to the right of this actor.
		active.facingLeft = ((GameCanvas.player.bounds[0] + GameCanvas.player.bounds[2] >> 1) > posX);
		GameCanvas.addActor(active);
		// Cleared so the next spawnChild caller cannot pick up this actor by mistake.
		active = null;
	}

	private boolean isOutOfRange(int h) {
		// The range is stats[2] + stats[10] to that plus stats[11], inclusive, compared with 8
		// fractional bits. For example, with 100, 20 and 50, values 120..170 are in range.
		int x1 = ((this.stats[2] << 8) + (this.stats[10] << 8));
		int x2 = ((this.stats[2] << 8) + (this.stats[10] << 8) + (this.stats[11] << 8));
		return ((h << 8) < x1 || (h << 8) > x2);
	}

	private void emitSparks()
	{
		health = 0;
		// The static counterG lets each animKey drop loot and bump GameCanvas.stats[0] only once,
		// although health is zeroed on every call.
		if (counterG != animKey) {
			counterG = animKey;
			GameCanvas.stats[0]++;
			Actor s = this;
			short[] s2 = new short[6];
			switch (s.kind2) {
			case 140:
				// stats[17..22] is copied for every kind.
				System.arraycopy(s.stats, 17, s2, 0, 6);
				break;
			case 110:
				System.arraycopy(s.stats, 17, s2, 0, 6);
				break;
			case 136:
				System.arraycopy(s.stats, 17, s2, 0, 6);
				break;
			case 130:
			case 85:
			case 132:
				System.arraycopy(s.stats, 17, s2, 0, 6);
				break;
			case 100:
				System.arraycopy(s.stats, 17, s2, 0, 6);
				break;
			case 86:
				System.arraycopy(s.stats, 17, s2, 0, 6);
				break;
			default:
				System.arraycopy(s.stats, 17, s2, 0, 6);
			}

			// pairs of (count, chance in percent) for three drop kinds
			for (int i = 0; i < 3; ++i) {
				boolean add;
				for (int j = 0, n = s2[i<<1]; j < n; ++j) {
					add = (GameCanvas.randomRange(0, 100) < s2[(i<<1)+1]);
					if(add) {
						s.spawnChild(106, 38, i+0, 200);
						active.flags |= 0x10;
						active.posX = (s.posX + (GameCanvas.randomRange(-40, 40)));
						active.posY = (s.posY - 40 + (GameCanvas.randomRange(-40, 40)));
						active.counters = new int[3];
						active.counters[0] = 10;
						active.counters[1] = 76800;
						active.counters[2] = 100;
						GameCanvas.addActor(active);
						active = null;
					}
				}
			}
		}
	}
	
	private boolean canCounter() {
		Actor player = GameCanvas.player;
		switch (kind2) {
		case 130:
		case 85:
			if (!arrived) {
				return false;
			}
			if ((!player.facingLeft && leftBlocked) || (player.facingLeft && rightBlocked)) {
				return true;
			}
			if (canStandHere()) {
				return true;
			}
			boolean b1 = (state == 6) || (state == 7) || (state == 8);

			if (player.state == 60) {
				return true;
			}
			if(!b1 && velX != 0){
				return true;
			}
			break;
		case 136:
			// Kind 136 only needs to be armed.
			if (!arrived) {
				return false;
			}
			return true;
		default:
			break;
		}
		return false;
	}

	/**
	 * アクターのAI更新処理。 状態に従って次の行動を決定する
	 */
	private void updateSoldier() {
		Actor player = GameCanvas.player;
		// Motion is cleared every tick, so each state must set velX again or the actor stands
		// still.
		velX = accelX = velY = accelY = 0;
		if (state == 17) {
			return;
		}
		if (activeSlot != -1) {
			if (focus != null && focus.state == 23
					&& focus != this && this.intersects(this.bounds,
							focus.bounds)) {
				velX = focus.posX > this.posX ? -0x300 : 0x300;
				setAction(15);
				startSpecial();
			}
			if (state == 15 && isAnimDone()) {
				emitSparks();
				setAction(17);
			}
			if (focus == this || state == 15
					|| state == 17) {
			} else {
				alignToPlayer();
				if (distance > 35 + animKey % 5 * 12
						&& (activeSlot == 3
								|| activeSlot == 3 && difficulty > 0)) {
					facePlayer();
					setAction(3);
					velX = player.posX < this.posX ? -0x500 : 0x500;
				} else {
					setAction(5);
				}
			}
			// At positive difficulty the rest of the tick is skipped: targeting, states, QTE,
			// defence and damage.
			if (difficulty > 0) {
				return;
			}
		}
		updateProximity(180, 20);
		boolean b= canCounter();
		resolveCollision(b,true);
		new StringBuffer().append("ZOMBIE_SOLDER: ").append(state);
		switch (state) {
		case 0:
			if (arrived) {
				setAction(4);
				facePlayer();
			}
			if (onGround) {
				if (lastState == 2) {
					facingLeft = !facingLeft;
					setAction(3);
				} else {
					setAction(2);
				}
			}
			break;
		case 1:
			if (arrived) {
				setAction(4);
			}
			break;

		case 2:
			if (arrived) {
				setAction(4);
			} else if (onGround) {
				setAction(0);
			}
			break;

		case 3:
			velX = 0x500;
			// The patrol range, with 8 fractional bits, is stats[2] + stats[10] to that plus stats[11]. For
			// example, 10, 5 and 20 give startX 3840 and endX 8960.
			final int startX = (stats[2] << 8) + (stats[10] << 8);
			final int endX = startX + (stats[11] << 8);
			int targetX = facingLeft ? endX : startX;
			if (targetX < posX << 8) {
				velX = -velX;

			}
			if (arrived) {
				setAction(4);
				facePlayer();
			} else {

				// Arrival is within half a step, here 0x500 >> 1 = 640.
				if (approxDistance2(fixedX - targetX, 0) <= Math.abs(velX) >> 1) {
					posX = targetX + (GameCanvas.angleScale >> 1) >> 8;
					setAction(0);
				}
			}
			break;
		case 4:
			if (onGround) {
				setAction(5);
			}
			break;
		case 5:
			if (onGround) {
				facePlayer();
				// A value of 1 plays 38 once and then switches to 2, so later landings use 30.
				// Other values keep the current action.
				switch (counters[3]) {
				case 0:
					setAction(38);
					break;
				case 1:
					setAction(38);
					counters[3] = 2;
					break;
				case 2:
					setAction(30);
					break;
				}
			}
			break;

		case 6:
		case 8:
			// A hitbox with equal left and right edges counts as no active attack.
			boolean blocked = hitBox[0] != hitBox[2]
					&& this.intersects(GameCanvas.player.bounds, hitBox);
			if (blocked && GameCanvas.player.state == 60
					&& isPlayerBehind()) {
				if (stats[8] == -1 && (stats[7] & 0x10) == 0) {
					if (GameCanvas.getDefaultValue(0, 2) != 0) {
						GameCanvas.player.applyCommand(45, 0, 0, this);
					} else {
						this.startQte(6, this);
					}
					this.setAction(40);
					GameCanvas.player.applyCommand(34, 0, 0, this);
				} else {
					this.setAction(41);
					GameCanvas.player.applyCommand(34, 0, 0, this);
				}
				// Cleared so the ordinary hit command 4 is not sent as well.
				blocked = false;
			}
			
			if(blocked) {
				player.applyCommand(4, 0, 0, this);
			}
			if (onGround) {
				setAction(41);
				counters[0] = 0;
			}
			break;
		case 9:
			if (cooldown2 == 0 && isTouchingEnemy()) {
				player.alignCenter(59);
			}
			if (onGround) {
				setAction(GameCanvas.randomRange(0, 2) == 0 ? 6 : 8);
			}
			break;

		case 10:
			if (onGround) {
				setAction(5);
			}
			break;

		case 11:
		case 14:
		case 40:
			if (onGround) {
				setAction(5);
			}
			break;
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
		// Case 153 falls through into the shared death handling below.
		case 153:
			if (onGround) {
				emitSparks();
			}
		case 15:
		case 16:
		case 21:
		case 24:
		case 123:
			if(frame==1){
				GameCanvas.playSfx(40,1,3);
			}
			this.health = 0;
			if (onGround) {
				setAction(17);
				// Returns at once so that nothing else runs on a removed actor.
				GameCanvas.removeActor(this);
				return;
			}
			break;

		case 28:
			final int targetX2 = player.posX;
			if (isOutOfRange(targetX2)) {
				setAction(29);
				break;
			}
			velX = 0x500;
			if (targetX2 < posX) {
				velX = -velX;
			}
			if (closeEnough) {
				setAction(38);
			}
			break;

		case 29:
			// This is the range centre in unshifted units. For example, 10 + 5 + 20 / 2 = 25,
			// which is compared as 6400 below.
			final int targetX3 = stats[2] + stats[10] + (stats[11] >> 1);
			velX = 0x500;
			if (targetX3 < posX) {
				velX = -velX;
			}
			if (approxDistance2(fixedX - (targetX3 << 8), 0) <= Math
					.abs(velX) >> 1) {
				posX = targetX3;
				setAction(5);
			}
			break;

		case 30:
			int targetX4 = 0;
			int offset = 0;
			if (distance >= 80 && distance <= 100) {
				offset = GameCanvas.randomRange(0, 20);
			}
			// Aims 80 plus offset past the player's near edge. Our own extent from posX to the
			// facing edge is added, so the gap is kept edge to edge.
			targetX4 = posX < player.posX
					? player.bounds[0] - 80 - offset
							- (bounds[2] - posX)
					: player.bounds[2] + 80 + offset
							+ (posX - bounds[0]);
			if (!isOutOfRange(targetX4)) {
				velX = 0x500;
				if (targetX4 < posX) {
					velX = -velX;
				}
			} else {
				setAction(4);
			}
			if (onGround && distance >= 80) {
				setAction(4);
			}
			break;

		case 37:
			if (cooldown2 == 0 && isTouchingEnemy()) {
				player.alignCenter(59);
			}
			if (onGround) {
				int stepDist = sprite.map.getFrameOffsetX(39,sprite.map.getFrameCount(39)-1);
				if (facingLeft) {
					stepDist = -stepDist;
				}
				int stepX = posX + stepDist;
				// No step when it would leave the range from inside it, when the landing point is
				// not on the far side of the player (product of offsets is 0 or more), or when it
				// lands within 10 of the player.
				boolean doStep = !((isOutOfRange(stepX) && !isOutOfRange(posX))
						|| (stepX - player.posX)
								* (posX - player.posX) >= 0
						|| Math.abs(stepX - player.posX) <= 10);
				int defendRoll1 = GameCanvas.randomRange(0, 10);
				// Inside the range a roll of 5 or more cancels the step. Outside it the threshold
				// is 99.
				if (defendRoll1 >= (isOutOfRange(posX) ? 99 : 5)) {
					doStep = false;
				}
				if (doStep) {
					setAction(39);
				} else {
					setAction(38);
				}
			}
			break;

		case 38:
			if (distance < 50) {
				if (distance < 50) {
					setAction(9);
				}
			} else if (isOutOfRange(player.posX)) {
				setAction(5);
			} else {
				setAction(28);
			}
			break;
		case 39:
			if (sprite.getFrameIndex(state, frame) == 138
					&& player.state != 151) {
				player.facingLeft = player.posX >= (bounds[0]
						+ bounds[2]) / 2;
			}
			if (onGround) {
				alignCenter(38);
				facePlayer();
			}
			break;
		case 41:
			if (onGround) {
				alignCenter(5);
			}
			break;
		}

		// QTE発動判定
		if (stats[8] != -1) {
			short qteType = stats[8];
			boolean proceed;
			switch (qteType) {
			case 2:
				// Type 2 needs the player within 37 and health under 80 percent. With a table
				// value of 100, (100 << 3) / 10 = 80.
				proceed = distance < 37
						&& health < (maxHealthTable[GameCanvas.currentRound] << 3) / 10
						&& health > 0;
				break;
			case 3:
			case 4: {
				int[] area = { bounds[0] - 36, bounds[1] + 20,
						bounds[2] + 36, bounds[3] };
				int[] playerBounds = GameCanvas.player.bounds;
				// 128 means no overlap. Otherwise bit 16 is player left edge inside, 8 right edge
				// inside, 4 top inside and 2 bottom inside the area. The area is 36 wider on each
				// side and its top is 20 lower than bounds.
				int edges = 128;
				if (this.intersects(playerBounds, area)) {
					edges = 0;
					if (playerBounds[0] > area[0]) {
						edges = 16;
					}
					if (playerBounds[2] < area[2]) {
						edges |= 8;
					}
					if (playerBounds[1] > area[1]) {
						edges |= 4;
					}
					if (playerBounds[3] < area[3]) {
						edges |= 2;
					}
				}
				// Only bit 2 matters: the player's bottom edge must be above the area's bottom
				// edge.
				proceed = (edges & 2) != 0 && state != 24;
				break;
			}
			default:
				proceed = true;
				break;
			}
			if (proceed) {
				startQte(stats[8], this);
			}
		}

		// 防御判定
		if ((state == 5 || onGround && distance < 60)
				&& this.canStandHere() && player.frame == 0
				&& player.facingLeft == facingLeft) {
			int defendRoll2 = GameCanvas.randomRange(0, 100);
			// counters[1] is the combo count from registerHit. Once it reaches the table length,
			// every roll defends.
			if (counters[1] < Settings.defendChances.length) {
				new StringBuffer().append("defend chance:").append(Settings.defendChances[counters[1]]);
			}
			if (counters[1] >= Settings.defendChances.length
					|| defendRoll2 < Settings.defendChances[counters[1]]) {
				setAction(37);
				player.alignCenter(59);
			}
		}
		
		// 範囲外に出た場合の処理
		if(  health > 0  //死んでない
						&& state != 17 && state != 39 && state != 38 && state != 6
						&& state != 8  && state != 28 &&  isOutOfRange(this.posX)){
			if (isBetween(player.posX, posX, stats[2] + stats[10] + (stats[11] >> 1))) {
				facePlayer();
				setAction(37);				
			} else {
				setAction(29);					
			}
		}
		// Resets the combo after 1500 ms without a hit, the same window registerHit uses.
		if (System.currentTimeMillis() - longData[0] > 1500) {
			counters[1] = 0;
		}
		// Grabbing actors take no damage at 505 but still go through the hit reactions.
		boolean grabbing = health <= 100 && (stats[7] & 0x10) != 0;
		if (grabbing) {
			facingLeft = (bounds[0] + bounds[2]) / 2 < player.posX;
			if (player.facingLeft == player.posX > posX) {
				int attackBox[] = new int[4];
				player.sprite.computeBounds(attackBox, 97, 2, 1, player.flags,
						0, 0);
				// The box is built relative to the player and then moved to world position.
				attackBox[0] += player.posX;
				attackBox[1] += player.posY;
				attackBox[2] += player.posX;
				attackBox[3] += player.posY;
				if (((player.dead && player.state == 97)
						|| player.state == 98
						|| player.state == 100)
						&& this.intersects(bounds, attackBox)) {
					player.setAction(298);
					takeHitFromPlayer(100);
					this.setAction(153);
				}
			}
		}
		// 被弾判定
		if ((cooldown2 != 0 || state != 37 && state != 9)
				&& (isTouchingEnemy()
				|| tryTouchHit())) {
			takeHitFromPlayer(grabbing ? 0 : 50);
		}
		if (health <= 0 && !isIdleState(state)) {
			setAction(21);
		}

		if (state != 153 && isIdleState(state)
				&& !isIdleState(lastState) && frame == 0) {
			emitSparks();
		}
		// Flag 0x10 is only ever set here, never cleared.
		if (state > 3) {
			flags |= 0x10;
		}
		action = state == 123 ? 102 : 100;
	}

	/**
	 * アクターが死亡した場合、または死亡中の場合はtrueを返す
	 *
	 * @return boolean アクターが死亡した場合、または死亡中の場合はtrue
	 */
	private static boolean isIdleState(int state) {
		return state == 15 || state == 17
				|| state == 24 || state == 21
				|| state == 16 || state == 80
				|| state == 81 || state == 56
				|| state == 116 || state == 123
				|| state == 153 || state == 156
				|| state == 158;

	}

	private static boolean isBetween(int value, int lowerBound,
			int higherBound) {
		// Inclusive at both ends, and the bounds may come in either order.
		return (value >= lowerBound
				&& value <= higherBound)
				|| (value >= higherBound && value <= lowerBound);
	}

	/**
	 * プレイヤーの当たり判定との接触判定
	 *
	 * @return boolean プレイヤーの当たり判定と重なっている場合はtrue
	 */
	private boolean isTouchingEnemy() {
		if (canStandHere() && health > 0) {
			if (GameCanvas.player.hitBox[0]
					!= GameCanvas.player.hitBox[2]
					&& this.intersects(bounds,
							GameCanvas.player.hitBox)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 攻撃との接触判定
	 *
	 * @return boolean 攻撃とヒットした場合はtrue
	 */
	private boolean tryTouchHit() {
		if (health <= 0) {
			return false;
		}
		// Carrying arrows (stats[7] bit 2) take this actor along: velocity is copied and it
		// becomes the arrow's first child.
		if (arrowRight != null && arrowRight.touchesRect(bounds)) {
			if ((stats[7] & 0x2) != 0) {
				velX = arrowRight.velX;
				velY = arrowRight.velY;
				arrowRight.children[0] = this;
				actionDone = true;
			} else {
				arrowRight.applyCommand(47, -1, -1, this);
			}
			return true;
		} else if (arrowLeft != null && arrowLeft.state2 == 3
				&& arrowLeft.touchesRect(bounds)) {
			arrowLeft.applyCommand(47, -1, -1, this);
			return true;
		}
		return false;

	}

	/**
	 * ダメージを受けた際の処理。
	 *
	 * @param damage int ダメージ量
	 */
	private void takeHitFromPlayer(int damage) {
		int maxHp = maxHealthTable[GameCanvas.currentRound];
		int hpBefore = health;
		if (health > 0) {
			health -= damage;
		}
		if (GameCanvas.godMode) {
			health -= health;
		}
		if (!debugFlag) {
			// Resets the shared sprite flags and those of the first two pooled actors, so
			// actorPool needs at least two entries.
			GameCanvas.getSprite(typeToSprite[97])
					.setFlags(0);
			for (int slot = 0; slot < 2; slot++) {
				actorPool[slot].sprite
						.setFlags(0);
			}
		}
		switch (kind2) {
		case 85:
		case 86:

			switch (cooldown2) {
			case 1:
				// Case 1 falls through to case 2 and always kills.
				if ((stats[7] & 8) != 0) {
					ammo = 0;
				}
			case 2:
				health = 0;
				if (kind2 == 86) {
					setAction(16);
				} else {
					setAction(GameCanvas.randomRange(0, 10) < 7
							? 16
							: 21);
				}
				break;
			default:
				// Reacts only on the hit that crosses 70 percent of maxHp. For example, with maxHp
				// 100 the hit must take health from above 70 to 70 or less.
				if (hpBefore > maxHp * 7 / 10
						&& health <= maxHp * 7 / 10
						&& (stats[7]
								& 0x10) == 0) {
					setAction(10);
					break;
				}
				if (state != 10) {
					if (state == 39) {
						alignCenter(11);
					} else {
						setAction(11);
					}
				}
				break;
			}
			registerHit();
			startSpecial();
			break;
		// For kinds 100 and 136 the damage is subtracted again here, on top of the subtraction at
		// the top of the method.
		case 100:
			if (health > 0) {
				health -= damage;
			}
			setAction(5);
			startSpecial();
			if (health <= maxHealthTable[GameCanvas.currentRound] * 3 / 10) {
				setAction(3);
			}
			if (health <= 0) {
				setAction(6);
				int deathX = posX + (facingLeft ? -90 : 90);
				// Checks the tile 90 ahead on the row below, with 18-pixel tiles. For example,
				// posX 200 facing right reads column 16.
				toggles[3] = GameCanvas.getTile(
						deathX / 18, posY / 18
								+ 1) >= 12;
				emitSparks();
			}
			break;
		case 121:
			if (!debugFlag) {
				GameCanvas.getSprite(typeToSprite[97])
						.setFlags(1);
				for (int slot = 0; slot < 2; slot++) {
					actorPool[slot].sprite
							.setFlags(2);
				}
			}
			GameCanvas.playSfx(56, 1, 8);
			startSpecial();
			break;
		case 110:
			startSpecial();
			break;
		case 136:
			if (health > 0) {
				health -= damage;
			}
			setAction(6);
			startSpecial();
			if (health <= 0) {
				setAction(7);
				GameCanvas.playSfx(-1, 1, 3);
				emitSparks();
			} else {
				GameCanvas.playSfx(56, 1, 8);
			}
			break;

		case 140:
			// Crossing half of maxHp switches state only on even animation frames. Otherwise the
			// normal hurt state 15 is used.
			if (hpBefore > maxHp >> 1 && health <= maxHp >> 1
					&& state != 13
					&& GameCanvas.animFrame % 2 == 0) {
				facePlayer();
				alignCenterBottom(7);
			} else {
				setAction(15);
			}
			startSpecial();
			if (health <= 0) {
				setAction(8);
				emitSparks();
			} else {
				GameCanvas.playSfx(-1, 1, 8);
			}
			break;

		case 130:
			// Kind 130 on cooldown 1 first caps health at a quarter of maxHp. Once health is at or
			// below that, the hit kills only if the previous hit was more than three hit windows
			// ago.
			switch (cooldown2) {
			case 1:
				if (health > maxHp >> 2) {
					setAction(115);
					health = maxHp >> 2;
					break;
				}
				if (System.currentTimeMillis()
						- longData[0] > Settings.hitWindow
								* 3) {
					health = 0;
				}
				break;
			case 2:
				this.setAction(129);
				break;
			default:
				if (health > maxHp >> 2) {
					setAction(110);
					break;
				}
				if (hpBefore > maxHp
						>> 2 && health <= maxHp
								>> 2) {
					this.setAction(124);
					break;
				}
				setAction(115);
				break;

			}
			// This must stay after the switch: registerHit overwrites longData[0], and the kind
			// 130 check above needs the previous hit time.
			registerHit();
			startSpecial();
			break;

		default:
			startSpecial();
			break;
		}
		if (health <= 0) {
			this.emitSparks();
			;
		}
	}

	/**
	 * Counts a combo when hits land within 1500 ms of each other, otherwise restarts it at 0. The
	 * timestamp is renewed on every hit.
	 */
	private void registerHit() {
		if (System.currentTimeMillis()
				- longData[0] < 1500) {
			counters[1]++;
		} else {
			counters[1] = 0;
		}
		longData[0] = System
				.currentTimeMillis();
		new StringBuffer().append("be attacked, combo:").append(counters[1]);
	}

	private boolean tryBlockPush() {
		Actor player = GameCanvas.player;
		this.updateBounds();
		player.updateBounds();
		if (this.intersects(bounds,
				player.bounds)) {
			if (!this.isWalkableTile(player.state)) {
				switch (GameCanvas.player.state) {
				case 136:
				case 194:
				case 195:
				case 265:
					break;
				default:
					return false;
				}
			}
			// Moves the player so its top edge sits 1 below our bottom edge. For example,
			// bounds[3] 100, posY 80 and top 60 give posY 121 and top 101.
			player.posY = bounds[3]
					+ player.posY
					- player.bounds[1]
					+ 1;
			player.updateBounds();
			return true;
		}
		return false;
	}

	/**
	 * プレイヤーとの重なりを解消する。
	 */
	private void settleCollision(boolean b) {
		resolveCollision(b,true);
	}

	/**
	 * プレイヤーとの重なりを解消する。
	 */
	private void resolveCollision(boolean isAttacking, boolean isAttacking2) {
		Actor player = GameCanvas.player;
		if (kind2 == 136) {
			player.refreshTiles();
		}
		// Centres are taken before any push, so every branch compares pre-push positions.
		int centerX = (bounds[0] + bounds[2])
				>> 1;
		int playerCenterX = (player.bounds[0]
				+ player.bounds[2]) >> 1;
		// Zero-width bounds skip all separation.
		if (bounds[0] != bounds[2]) {
			if (this.isWalkableTile(player.state)) {
				boolean sameTeam = false;
				for (int i = 0; i < targetTypes.length; i++) {
					if (kind2 == targetTypes[i]) {
						sameTeam = true;
					}
				}
				if (player.facingLeft == player.posX > posX
						&& sameTeam) {
					boolean isBlocked = false;
					if (this.overlapsX(bounds,
							player.bounds)) {
						// Probes one pixel past the edge that faces the player or the direction of
						// motion.
						int probeX = player.posX <= posX
								&& this.velX >= 0
										? this.bounds[2] + 1
										: this.bounds[0] - 1;
						int mapVal = GameCanvas
								.getTile(
										probeX / 18,
										(bounds[1] + bounds[3]) / 2 / 18);
						// Blocked by a tile above 10, by being within 9 of a camera limit while
						// moving into it, or by kind 85 with QTE type 2.
						isBlocked = mapVal > 10
								|| clampX
										&& (bounds[0]
												- 1 <= bestScoreA + 9 && (player.posX > posX || velX < 0)
												|| bounds[2]
														+ 1 >= bestScoreB
																- 9 && (player.posX <= posX || velX > 0))
								|| this.kind2 == 85
										&& this.stats[8] == 2;

					}
					if (isBlocked) {
						player.accelX = 0;
						player.velX = 0;
						if (player.facingLeft) {
							player.posX += this.bounds[2]
									- player.bounds[0];
						} else {
							player.posX -= player.bounds[2]
									- this.bounds[0];
						}
					}
				}
			}
			if (this.intersects(bounds,
					player.bounds)) {
				if ((playerCenterX <= centerX && player.velX > 0)) {
					// Kind 136 with cursorX at 12 or more is moved itself instead of the player.
					if (cursorX >= 12
							&& this.kind2 == 136) {
						posX += player.bounds[2]
								- bounds[0];
					} else {
						player.posX -= player.bounds[2]
								- bounds[0];
					}
					player.accelX = 0;
					player.velX = 0;
				} else if ((playerCenterX >= centerX && player.velX < 0)) {
					if (cursorY >= 12
							&& this.kind2 == 136) {
						posX -= bounds[2]
								- player.bounds[0];
					} else {
						player.posX += bounds[2]
								- player.bounds[0];
					}
					player.accelX = 0;
					player.velX = 0;
				} else if (isAttacking) {
					if (playerCenterX <= centerX) {
						posX += player.bounds[2]
								- bounds[0];
						accelX = 0;
						velX = 0;
					} else {
						posX -= bounds[2]
								- player.bounds[0];
						accelX = 0;
						velX = 0;
					}
				} else if (isAttacking2) {
					if (playerCenterX <= centerX) {
						if (cursorX >= 12
								&& this.kind2 == 136) {
							posX += player.bounds[2]
									- bounds[0] + 1;
						} else {
							player.posX -= player.bounds[2]
									- bounds[0] + 1;
						}
						player.accelX = 0;
						player.velX = 0;
					} else if (playerCenterX >= centerX) {
						if (cursorY >= 12
								&& this.kind2 == 136) {
							posX -= bounds[2]
									- player.bounds[0] + 1;
						} else {
							player.posX += bounds[2]
									- player.bounds[0] + 1;
						}
						player.accelX = 0;
						player.velX = 0;
					}
				}
			}
		}
		// Bounds are refreshed last so later checks see the moved positions.
		player.updateBounds();
		this.updateBounds();
	}

	private void separateFromPlayer() {
		Actor player = GameCanvas.player;
		int prevPlayerCenterX = (player.bounds[0] + player.bounds[2]) >> 1;
		if (this.intersects(bounds,
				player.bounds)) {
			int enemyCenterX = (bounds[0]
					+ bounds[2]) >> 1;

			if ((player.bounds[0] + player.bounds[2]) >> 1 <= enemyCenterX) {
				// The extra 1 leaves the edges no longer touching.
				player.posX -= player.bounds[2] - bounds[0] + 1;
				player.accelX = 0;
				player.velX = 0;

			} else if ((player.bounds[0] + player.bounds[2]) >> 1 >= enemyCenterX) {
				player.posX += bounds[2] - player.bounds[0] + 1;
				player.accelX = 0;
				player.velX = 0;
			}
		}
		player.updateBounds();
		// Widens the clip toward the side the player was pushed to.
		if ((player.bounds[0] + player.bounds[2]) >> 1 > prevPlayerCenterX) {
			this.expandClip(bounds[2], -1, -1, -1);
		}
		if ((player.bounds[0] + player.bounds[2]) >> 1 < prevPlayerCenterX) {
			this.expandClip(-1, -1, bounds[0], -1);
		}
	}

    private void facePlayer() {
        facingLeft = GameCanvas.player.posX >= posX;
    }

    // Checks whether a box reaching the given distance in the facing direction overlaps the other actor
    private boolean isInReach(Actor other, int reach) {
        tempBox[0] = bounds[0];
        tempBox[1] = bounds[1];
        tempBox[2] = bounds[0] + (facingLeft ? reach : -reach);
        tempBox[3] = bounds[3];
        if (!facingLeft) {
            int swap = tempBox[0];
            tempBox[0] = tempBox[2];
            tempBox[2] = swap;
        }
        return intersects(other.bounds, tempBox);
    }

    private void updateProximity(int reach, int closeDistance) {
        int tile;
        // Slope height is removed from y before the boxes are rebuilt, so the probes below use the
        // corrected position.
        if (isSlopeTile(tile = GameCanvas.getTile(posX / 18, (bounds[3] + 1) / 18))) {
            int offset = getGroundOffset();
            posY -= offset;
        }
        updateBounds();
        alignToPlayer();
        Actor player = GameCanvas.player;
        arrived = isInReach(player, reach);
        if (health <= 0) {
            target = null;
        }
        closeEnough = distance <= closeDistance;
        int aheadX;
        int topTile = GameCanvas.getTile((aheadX = player.posX > posX ? bounds[0] - 1 : bounds[2] + 1) / 18, bounds[1] / 18);
        int middleTile = GameCanvas.getTile(aheadX / 18, (bounds[1] + bounds[3] >> 1) / 18);
        int floorTile = GameCanvas.getTile(aheadX / 18, (bounds[3] + 1) / 18);
        int blocked;
        // no wall and no screen edge ahead, and floor below the next step
        armed2 = ((blocked = middleTile < 8 && topTile < 8 ? 0 : 1)
                | (clampX && (aheadX <= bestScoreA + 9 && player.posX > posX || aheadX >= bestScoreB - 9 && player.posX <= posX) ? 1 : 0)) == 0
                && (floorTile < 12 ? 1 : 0) == 0;
    }

    private void updateGroup() {
        // One-time setup: up to 8 members come from ids in stats[8..15], packed to the front of
        // children with counters[0] as the count. Each starts in the waiting role (counters[3] = 2).
        if (!toggles[0]) {
            toggles[0] = true;
            counters[0] = 0;
            for (int i = 0; i < 8; i++) {
                Actor member;
                if ((member = GameCanvas.findActorById(stats[i + 8])) != null) {
                    children[counters[0]] = member;
                    member.counters[3] = 2;
                    counters[0]++;
                }
            }
        }
        // With no members found, the group removes itself. The loops below then do nothing,
        // because counters[0] is 0 and children is not read.
        if (counters[0] == 0) {
            children = null;
            GameCanvas.removeActor(this);
        }
        // The group acts only once any member carries flag 0x10. Until then dead members stay in
        // the list and no one is chosen.
        int engaged = 0;
        for (int i = 0; i < counters[0]; i++) {
            Actor member;
            if (((member = children[i]).flags & 0x10) != 0) {
                engaged = 1;
                break;
            }
        }
        if (engaged == 0) {
            return;
        }
        for (int i = 0; i < counters[0]; i++) {
            Actor member;
            if ((member = children[i]).health <= 0) {
                for (int k = i; k < counters[0]; k++) {
                    children[k] = k + 1 < children.length ? children[k + 1] : null;
                }
                counters[0]--;
            }
        }
        // periodically pick one member to become the active one
        if (System.currentTimeMillis() - longData[0] > stats[7]) {
            longData[0] = System.currentTimeMillis();
            int chosen = GameCanvas.randomRange(0, counters[0]);
            for (int i = 0; i < counters[0]; i++) {
                children[i].counters[3] = 2;
            }
            if (children[chosen] != null) {
                children[chosen].counters[3] = 1;
            }
        }
    }

    /**
     * Kinds 100 and 130 have their own hurt actions. Every other kind uses the shared rule.
     */
    private boolean isInHurtState() {
        switch (kind2) {
            case 100:
                if (state != 6 && state != 8 && state != 11) {
                    return false;
                }
                return true;
            case 130:
                if (state == 17) {
                    return true;
                }
                return false;
            default:
                return isIdleState(state);
        }
    }

    private void updateHopper() {
        Actor player;
        int dx;
        // Distance between box centres: vertical offset first, horizontal as an absolute value.
        int dist = approxDistance(-((player = GameCanvas.player).bounds[1] + player.bounds[3] - bounds[1] - bounds[3] >> 1),
                Math.abs(dx = player.bounds[0] + player.bounds[2] - bounds[0] - bounds[2] >> 1));
        switch (state2) {
            case 0:
                flags |= 0x10;
                // Actions 55-59 launch the actor along its damage box diagonal. The speed is 5632
                // scaled by the sine of the angle, and the vertical part uses sine(angle90 -
                // angle), negated so the motion points up.
                if (state >= 55 && state <= 59) {
                    int endY = 0;
                    int startY = 0;
                    if (state == 56 || state == 57) {
                        startY = coordsBase[3];
                        endY = coordsBase[1];
                    }
                    if (state == 58 || state == 59) {
                        startY = coordsBase[1];
                        endY = coordsBase[3];
                    }
                    updateBounds();
                    int angle = angleBetween(facingLeft ? coordsBase[0] : coordsBase[2], startY, facingLeft ? coordsBase[2] : coordsBase[0], endY);
                    velX = 5632 * GameCanvas.sine(angle) >> 8;
                    velY = -(5632 * GameCanvas.sine(GameCanvas.angle90 - angle) >> 8);
                    startMotion();
                    // Phase 70 keeps the launch going until the player is hit or is in action 272
                    // or 186.
                    setAnimState(70);
                    delay = 200;
                    break;
                }
                changeAnimWithFrame(10, 49);
                counters[0] = 0;
                counters[1] = 0;
                children[0] = GameCanvas.findActorById(stats[23]);
                children[1] = GameCanvas.findActorById(stats[24]);
                children[2] = GameCanvas.findActorById(stats[25]);
                break;
            case 10:
                {
                    counters[1]++;
                    facePlayer();
                    short range;
                    // counters[1] counts ticks in phase 10. A grab is tried only after 30 of them,
                    // and phase 20 resets the count, so every grab is followed by the same wait.
                    if (counters[1] >= 30 && dist < Math.abs(range = stats[12]) && (grabTarget = makeArrow(player, false, true)) != null) {
                        setAnimState(20);
                        GameCanvas.playSfx(33, 1, 8);
                    }
                    break;
                }
            case 20:
                counters[1] = 0;
                if (onGround) {
                    changeAnimWithFrame(10, state + 5);
                }
                break;
            case 30:
                // Gravity stays on through the three jump actions. Only the last one lands the
                // actor and zeroes its motion.
                accelY = 1536;
                if (onGround) {
                    switch (state) {
                        case 52:
                            setAction(53);
                            break;
                        case 53:
                            setAction(54);
                            break;
                        case 54:
                            changeAnimWithFrame(10, 49);
                            facePlayer();
                            accelY = 0;
                            velY = 0;
                            velX = 0;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 40:
                if (frame == 1) {
                    GameCanvas.playSfx(40, 1, 3);
                }
                health = 0;
                emitSparks();
                // Bit 1 of stats[7] leaves a pickup (phase 50) and bit 4 a touch trigger (phase
                // 60). With neither bit set, the actor is removed when the death animation ends.
                if (onGround) {
                    if ((stats[7] & 1) != 0) {
                        facingLeft = false;
                        setAnimState(50);
                        setAction(80);
                        break;
                    }
                    if ((stats[7] & 4) != 0) {
                        facingLeft = false;
                        setAnimState(60);
                        setAction(56);
                        break;
                    }
                    setAction(17);
                    GameCanvas.removeActor(this);
                }
                break;
            case 50:
                if (onGround) {
                    setAction(81);
                }
                // The reward is given only while the player stands on ground or a platform and
                // touches the damage box.
                if (!player.dead && player.parent == null || !intersects(player.bounds, coordsBase)) {
                    break;
                }
                setAction(17);
                grantReward(2);
                GameCanvas.removeActor(this);
                break;
            case 60:
                if (intersects(player.bounds, coordsBase)) {
                    if (eventMode == 2) {
                        eventTimer = 3000;
                    }
                    setAction(17);
                    GameCanvas.removeActor(this);
                }
                break;
            case 70:
                if (player.state != 272 && player.state != 186) {
                    updateBounds();
                    int endY = coordsBase[1];
                    int startY = coordsBase[1];
                    if (state == 56 || state == 57) {
                        startY = coordsBase[3];
                        endY = coordsBase[1];
                    }
                    if (state == 58 || state == 59) {
                        startY = coordsBase[1];
                        endY = coordsBase[3];
                    }
                    int startX = facingLeft ? coordsBase[0] : coordsBase[2];
                    int endX = facingLeft ? coordsBase[2] : coordsBase[0];
                    // The player counts as struck if their box holds the line's start, end or
                    // midpoint, so a thin diagonal hit line still registers.
                    if (!pointInRect(startX, startY, player.bounds) && !pointInRect(endX, endY, player.bounds)
                            && !pointInRect(startX + endX >> 1, startY + endY >> 1, player.bounds)) {
                        break;
                    }
                    velY = 0;
                    velX = 0;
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
        if (!isIdleState(state) && state2 != 30 && dist <= 70) {
            int jump = 1;
            int destX = 0;
            int destY = 0;
            // counters[0] records which linked spot the actor is on: 0 home (children[0]), 1 or 2 an
            // outpost. From home it tries spot 1 on a roll of 1 and otherwise spot 2, and skips
            // the jump if neither exists. Away from home it always jumps back, so children[0] must
            // be non-null then.
            if (counters[0] == 0) {
                int choice;
                if ((choice = GameCanvas.randomRange(1, 3)) == 1 && children[1] != null) {
                    counters[0] = 1;
                    destX = children[1].posX;
                    destY = children[1].posY;
                } else if (children[2] != null) {
                    counters[0] = 2;
                    destX = children[2].posX;
                    destY = children[2].posY;
                } else {
                    jump = 0;
                }
            } else {
                counters[0] = 0;
                destX = children[0].posX;
                destY = children[0].posY;
            }
            if (jump != 0) {
                // The jump spans actions 52, 53 and 54, so their combined length is the flight
                // time in ticks. It must be non-zero because both velocities divide by it.
                int duration = this.sprite.map.getAnimationDuration(52) + this.sprite.map.getAnimationDuration(53) + this.sprite.map.getAnimationDuration(54);
                int offsetX = destX - posX;
                int divisorX = duration;
                int deltaX = offsetX;
                velX = (offsetX << 8) / divisorX;
                int offsetY = destY - posY;
                int divisorY = duration;
                int gravity = 1536;
                int deltaY = offsetY;
                // Ballistic start speed so the arc lands on the destination after exactly duration
                // ticks under gravity 1536: duration*v0 + 1536*duration*(duration-1)/2 =
                // offsetY<<8. The +768 (half of 1536) corrects for stepping in whole ticks.
                // Example: duration 20, offsetY 0 gives 0 - 15360 + 768 = -14592.
                velY = (offsetY << 8) / divisorY - (divisorY * 1536 >> 1) + 768;
                accelY = 1536;
                changeAnimWithFrame(30, 52);
            }
        }
        if (health <= 0 && !isIdleState(state)) {
            changeAnimWithFrame(40, 156);
        }
        if (isIdleState(state) && !isIdleState(state)) {
            emitSparks();
        }
    }

    private void updateGuard() {
        accelX = 0;
        velX = 0;
        accelY = 0;
        velY = 0;
        // Looked up only while master is null, so a missing master is searched for again every
        // tick. counters[4] = 1 means this guard protects master, riding its height and using it as a
        // platform, instead of chasing the player.
        if (target2 == null) {
            target2 = GameCanvas.findActorById(stats[13]);
            if (target2 != null) {
                counters[4] = 1;
            } else {
                counters[4] = 0;
            }
        }
        Actor target;
        if (counters[4] == 0) {
            target = GameCanvas.player;
        } else {
            target = target2;
            posY = target2.posY;
            parent = target2;
        }
        if (state != 17 && !GameCanvas.isPaused()) {
            int closeDistance = 15;
            int reach = 180;
            Actor other = target;
            Actor self = this;
            int tile;
            if (isSlopeTile(tile = GameCanvas.getTile(this.posX / 18, (self.bounds[3] + 1) / 18))) {
                int offset = self.getGroundOffset();
                self.posY -= offset;
            }
            self.updateBounds();
            Actor watched = other;
            int offsetX;
            if ((offsetX = self.posX - watched.posX) > 0) {
                self.distance = self.bounds[0] - watched.bounds[2];
            } else if (offsetX < 0) {
                int right = self.bounds[2];
                self.distance = watched.bounds[0] - right;
            } else {
                self.distance = 0;
            }
            self.arrived = self.isInReach(watched, 180);
            if (self.health <= 0) {
                self.target = null;
            }
            self.closeEnough = self.distance <= 15;
            Actor player;
            int aheadX;
            int topTile = GameCanvas.getTile((aheadX = (player = GameCanvas.player).posX > self.posX ? self.bounds[0] - 10 : self.bounds[2] + 10) / 18, self.bounds[1] / 18);
            int middleTile = GameCanvas.getTile(aheadX / 18, (self.bounds[1] + self.bounds[3] >> 1) / 18);
            int floorTile = GameCanvas.getTile(aheadX / 18, self.bounds[3] / 18 + 1);
            int blocked;
            // Unlike updateProximity, the probe column is 10 pixels outside the box, tile 9 at
            // body height does not block, and the floor test is skipped while standing on a
            // platform.
            self.armed2 = ((blocked = middleTile < 8 && topTile < 8 || middleTile == 9 ? 0 : 1)
                    | (clampX && (aheadX <= bestScoreA + 9 && player.posX > self.posX || aheadX >= bestScoreB - 9 && player.posX <= self.posX) ? 1 : 0)) == 0
                    && ((floorTile < 12 ? 1 : 0) == 0 || self.parent != null);
            // The player is not pushed apart during the tug-of-war outcome actions 126 and 127.
            if (state != 126 && state != 127) {
                resolveCollision(armed2, true);
            }
            switch (state) {
                case 15:
                case 21:
                case 116:
                    if (frame == 1) {
                        GameCanvas.playSfx(40, 1, 3);
                    }
                    health = 0;
                    if (onGround) {
                        setAction(17);
                        // Only clear master's link if it still refers to this guard, so another
                        // guard's claim is left alone.
                        if (counters[4] == 1 && target.children[0] == this) {
                            target.children[0] = null;
                        }
                        GameCanvas.removeActor(this);
                    }
                    break;
                case 97:
                    if (arrived) {
                        setAction(108);
                        face(target);
                    }
                    if (onGround) {
                        if (lastState == 99) {
                            facingLeft = !facingLeft;
                            setAction(100);
                            break;
                        }
                        setAction(99);
                    }
                    break;
                case 99:
                    if (arrived) {
                        setAction(108);
                        break;
                    }
                    if (onGround) {
                        setAction(97);
                    }
                    break;
                case 100:
                    {
                        velX = 1280;
                        int leftEdge;
                        // Patrol edges in fixed point (pixels << 8). Example: stats[2] 100,
                        // stats[10] 20, stats[11] 60 gives edges at pixel 120 and 180.
                        int rightEdge = (leftEdge = (stats[2] << 8) + (stats[10] << 8)) + (stats[11] << 8);
                        int destX;
                        if ((destX = facingLeft ? rightEdge : leftEdge) < this.posX << 8) {
                            velX = -velX;
                        }
                        if (arrived) {
                            setAction(108);
                            face(target);
                            break;
                        }
                        int arrived;
                        // Arrival once within half a step (640 for speed 1280), so the walker
                        // cannot overshoot back and forth. The pixel x is then rounded by adding
                        // half a unit before shifting.
                        if ((arrived = approxDistance2(fixedX - destX, 0) <= Math.abs(velX) >> 1 ? 1 : 0) != 0) {
                            int snapX = destX;
                            this.posX = destX + (GameCanvas.angleScale >> 1) >> 8;
                            setAction(97);
                        }
                        break;
                    }
                case 101:
                    {
                        // Home is the middle of the patrol span in pixels. With the numbers above
                        // it is 150.
                        int homeX = stats[2] + stats[10] + (stats[11] >> 1);
                        velX = 1280;
                        if (homeX < this.posX) {
                            velX = -velX;
                        }
                        int arrived;
                        if ((arrived = approxDistance2(fixedX - (homeX << 8), 0) <= Math.abs(velX) >> 1 ? 1 : 0) != 0) {
                            this.posX = homeX;
                            setAction(102);
                        }
                        break;
                    }
                case 102:
                    if (onGround) {
                        face(target);
                        switch (counters[3]) {
                            case 0:
                                setAction(103);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 103:
                    if (distance < 40) {
                        setAction(111);
                        break;
                    }
                    if (isOutOfRange(target.posX)) {
                        setAction(102);
                        break;
                    }
                    setAction(109);
                    break;
                case 104:
                case 110:
                    if (onGround) {
                        setAction(102);
                    }
                    break;
                case 105:
                    if (onGround) {
                        setAction(103);
                    }
                    break;
                case 108:
                    holdGuard();
                    if (onGround) {
                        setAction(102);
                    }
                    break;
                case 109:
                    {
                        int targetX = target.posX;
                        if (isOutOfRange(targetX)) {
                            setAction(101);
                            break;
                        }
                        velX = 1280;
                        if (targetX < this.posX) {
                            velX = -velX;
                        }
                        if (closeEnough) {
                            setAction(103);
                        }
                        break;
                    }
                case 111:
                    {
                        // An attack box with zero width means no active hit this frame.
                        int hitTarget = hitBox[0] != hitBox[2] && intersects(target.bounds, hitBox) ? 1 : 0;
                        int hitPlayer = hitBox[0] != hitBox[2] && intersects(GameCanvas.player.bounds, hitBox) ? 1 : 0;
                        int landed = hitTarget;
                        // A parry (player action 60 facing this guard) marks counters[0]. The hit
                        // is voided only when the player is the target, and the counter-hit lands
                        // on the player when the animation ends.
                        if ((hitTarget != 0 && counters[4] == 0 || hitPlayer != 0) && GameCanvas.player.state == 60 && isPlayerBehind()) {
                            counters[0] = 1;
                            if (counters[4] == 0) {
                                landed = 0;
                            }
                        }
                        // Grab from behind: player facing the same way, within 60 pixels, key held
                        // in the first 4 frames, and hp at or below 60% of the difficulty's
                        // maximum. The guard steps 41 pixels to the target's side.
                        if (stats[7] == 1 && distance < 60 && GameCanvas.player.facingLeft == facingLeft && GameCanvas.isKeyHeld(65568) && frame < 4
                                && health <= maxHealthTable[GameCanvas.currentRound] * 60 / 100 && target.dead && armed2) {
                            setAction(145);
                            this.posX = facingLeft ? target.posX - 41 : target.posX + 41;
                            target.setAction(249);
                            landed = 0;
                        }
                        if (landed != 0) {
                            if (counters[4] == 0) {
                                target.applyCommand(4, 0, 0, this);
                            } else {
                                // When guarding master, a landed hit puts master into a held state
                                // and records this guard in master's children[0]. The death cases
                                // clear that link only if it still points here.
                                target.changeAnimWithFrame(5, 3);
                                target.setHoldMode(4);
                                target.children[0] = this;
                            }
                        }
                        if (onGround) {
                            setAction(102);
                            if (counters[0] == 1) {
                                GameCanvas.player.applyCommand(34, 0, 0, this);
                            }
                            counters[0] = 0;
                        }
                        break;
                    }
                case 112:
                    if (arrived) {
                        setAction(113);
                    }
                    break;
                case 113:
                    if (onGround) {
                        face(target);
                        if (distance < 40) {
                            setAction(117);
                            break;
                        }
                        if (isOutOfRange(target.posX)) {
                            setAction(112);
                            break;
                        }
                        setAction(114);
                    }
                    break;
                case 114:
                    if (isOutOfRange(target.posX)) {
                        setAction(112);
                        break;
                    }
                    face(target);
                    velX = 512;
                    if (target.posX < this.posX) {
                        velX = -velX;
                    }
                    if (closeEnough) {
                        setAction(117);
                    }
                    break;
                case 115:
                    if (onGround) {
                        setAction(113);
                    }
                    break;
                case 117:
                    {
                        int hitTarget = hitBox[0] != hitBox[2] && intersects(target.bounds, hitBox) ? 1 : 0;
                        int hitPlayer = hitBox[0] != hitBox[2] && intersects(GameCanvas.player.bounds, hitBox) ? 1 : 0;
                        int landed = hitTarget;
                        if ((hitTarget != 0 && counters[4] == 0 || hitPlayer != 0) && GameCanvas.player.state == 60 && isPlayerBehind()) {
                            counters[0] = 1;
                            if (counters[4] == 0) {
                                landed = 0;
                            }
                        }
                        if (landed != 0) {
                            if (counters[4] == 0) {
                                target.applyCommand(4, 0, 0, this);
                            } else {
                                target.changeAnimWithFrame(5, 3);
                                target.setHoldMode(4);
                                target.children[0] = this;
                            }
                        }
                        if (onGround) {
                            alignCenter(113);
                            if (counters[0] == 1) {
                                GameCanvas.player.applyCommand(34, 0, 0, this);
                            }
                            counters[0] = 0;
                        }
                        break;
                    }
                case 124:
                    if (onGround) {
                        setAction(113);
                    }
                    break;
                case 125:
                case 145:
                    {
                        // If the target has left the grabbed action 249, the grab ends at once and
                        // the rest of this tick is skipped.
                        if (target.state != 249 && state == 145) {
                            setAction(102);
                            releaseTarget();
                            return;
                        }
                        GameCanvas.struggling = true;
                        setEffectPosition(65, (this.posX + GameCanvas.player.posX) / 2, GameCanvas.player.posY - 90);
                        // tug of war: pressing the key pushes the counter, otherwise it drifts back
                        boolean reversed;
                        if (state == 125) {
                            reversed = !facingLeft;
                        } else {
                            reversed = facingLeft;
                        }
                        int pushStep = reversed ? -4 : 4;
                        int driftStep = reversed ? 1 : -1;
                        if (GameCanvas.isKeyHeld(65568)) {
                            counters[5] += pushStep;
                        }
                        counters[5] += driftStep;
                        int playerWon;
                        int playerLost;
                        if (reversed) {
                            playerWon = counters[5] <= -19 ? 1 : 0;
                            playerLost = counters[5] >= 19 ? 1 : 0;
                        } else {
                            playerWon = counters[5] >= 19 ? 1 : 0;
                            playerLost = counters[5] <= -19 ? 1 : 0;
                        }
                        if (state == 125) {
                            if (playerWon != 0) {
                                target.setAction(247);
                                setAction(127);
                                releaseTarget();
                                GameCanvas.clearInputState();
                            }
                            if (playerLost != 0) {
                                target.setAction(248);
                                setAction(126);
                                releaseTarget();
                                GameCanvas.clearInputState();
                            }
                            break;
                        }
                        if (playerWon != 0) {
                            target.setAction(0);
                            setAction(104);
                            counters[5] = 0;
                            releaseTarget();
                            GameCanvas.clearInputState();
                        }
                        if (playerLost != 0) {
                            target.setAction(264);
                            setAction(102);
                            counters[5] = 0;
                            releaseTarget();
                            GameCanvas.clearInputState();
                        }
                        break;
                    }
                case 126:
                    if (onGround) {
                        setAction(98);
                    }
                    break;
                case 127:
                    if (onGround) {
                        setAction(17);
                        GameCanvas.removeActor(this);
                    }
                    break;
                case 129:
                    if (onGround) {
                        setAction(118);
                    }
                    break;
                default:
                    break;
            }
            // Finisher offer: hp at or below a quarter of the maximum, the player within 54 pixels
            // in front and facing the guard, key held, no event running, the player grounded or on
            // a platform, and not busy.
            if (state != 17 && health <= maxHealthTable[GameCanvas.currentRound] >> 2
                    && (GameCanvas.player.facingLeft ? GameCanvas.player.bounds[0] - bounds[2] : bounds[0] - GameCanvas.player.bounds[2]) < 54
                    && GameCanvas.player.facingLeft == GameCanvas.player.posX > this.posX && GameCanvas.isKeyHeld(65568) && eventMode == 0
                    && (GameCanvas.player.dead || GameCanvas.player.parent != null)
                    && !GameCanvas.player.isBusy()) {
                if (GameCanvas.player.state == 193) {
                    GameCanvas.player.setAction(193);
                } else {
                    GameCanvas.player.alignCenter(193);
                }
            }
            // A 10% roll each tick the target is in action 100, used only by guards with stats[7]
            // == 1.
            int counterChance = 0;
            if (target.state == 100) {
                counterChance = GameCanvas.randomRange(0, 100) < 10 ? 1 : 0;
            }
            if (stats[7] == 1 && distance < 60 && target.state == 100 && counterChance != 0 && GameCanvas.player.facingLeft == facingLeft) {
                setAction(105);
                GameCanvas.player.alignCenter(59);
            }
            // Each hit scores 75 and destruction scores 750, except during the counter action 105.
            if (state != 105) {
                if (!isStruck()) {
                    Actor attacker = target;
                    Actor victim = this;
                    if ((attacker.state == 2 && victim.health > 0
                            ? attacker.hitBox[0] != attacker.hitBox[2] && intersects(victim.bounds, attacker.hitBox) ? 1 : 0
                            : 0) != 0) {
                        addScore(75);
                    }
                } else {
                    addScore(75);
                }
                if (isDestroyed()) {
                    addScore(750);
                    setAction(17);
                    GameCanvas.removeActor(this);
                }
            }
            if (health <= 0 && !isIdleState(state)) {
                GameCanvas.playSfx(40, 1, 3);
                setAction(116);
            }
            if (isIdleState(state) && !isIdleState(lastState) && frame == 0 && state != 16) {
                emitSparks();
            }
            // The 0x10 flag is what updateGroup looks for to decide the group is engaged.
            if (state > 100) {
                flags |= 0x10;
            }
            return;
        }
    }

    private void face(Actor other) {
        facingLeft = other.posX >= posX;
    }

    // Hit reactions that applyCommand 4 and checkLanding start, and the knock-downs
    private boolean isHitState() {
        return state == 44 || state == 45 || state == 46 || state == 126 || state == 128 || state == 175
                || state == 185 || state == 263 || isKnocked();
    }

    // Off its feet: knocked down by command 18 (23) or felled (186, 272)
    private boolean isKnocked() {
        return state == 23 || state == 186 || state == 272;
    }

    // Not free to take another action: hit, knocked down, out of play, or held in a QTE
    private boolean isBusy() {
        return isHitState() || isIdle() || activeSlot != -1;
    }

    // Like setAction, but an action that is already running restarts from its first frame
    private void forceAction(int code) {
        if (code != state) {
            setAction(code);
            return;
        }
        frame = 0;
        cooldown = 0;
        mode = 0;
        flags &= -65;
        dirty = true;
        onGround = false;
    }

    // The player, attacking on this platform, is carried off it: with no floor under the feet
    // the attack gives way to a fall
    private void onLeavePlatform() {
        Actor player = GameCanvas.player;
        if (GameCanvas.getTile(player.posX / 18, (player.bounds[3] + 1) / 18) < 10) {
            player.startDying(0);
        }
    }

    // Starts a straight flight at the velocity just set, from the exact pixel position
    private void startMotion() {
        setPixelPos(posX, posY);
        accelX = 0;
        accelY = 0;
    }

    // Holds the camera where it is and drops the keys held while the player is struck down;
    // resetStatics releases the camera when the level is loaded again
    private static void freezeScene() {
        setCameraLock(true, true);
        GameCanvas.clearInputState();
    }

    // A pickup left by a defeated enemy: the amount joins the collected count (coins and score)
    private static void grantReward(int amount) {
        GameCanvas.stats[3] += amount;
        GameCanvas.playOnFreeChannel(30, 1, 14, false);
    }

    // Points for hits and defeats, kept for the level in scoreBonus
    private static void addScore(int points) {
        scoreBonus += points;
    }

    // True once the actor is in action 17, the one it leaves play with
    private boolean isDestroyed() {
        return state == 17;
    }

    // Guard stance: unless the power is on, the player's blade is turned back as by a defending
    // soldier
    private void holdGuard() {
        if (cooldown2 == 0 && isTouchingEnemy()) {
            GameCanvas.player.alignCenter(59);
        }
    }

    // The player's blade or arrow lands on this actor, which takes the hit
    private boolean isStruck() {
        if (isTouchingEnemy() || tryTouchHit()) {
            takeHitFromPlayer(50);
            return true;
        }
        return false;
    }

    // A guard's blow on the actor it guards: the damage comes off health, and delay keeps what is
    // left for the recovery test of its phase 5
    private void setHoldMode(int damage) {
        health = health > damage ? health - damage : 0;
        delay = health;
    }

    private void think() {
        // Skip AI once faded out or while the player is in state 186
        if (this.state == 17 || GameCanvas.player.state == 186) return;

        if (activeSlot != -1) {
            if (focus != null && focus.state == 23 && focus != this
                    && intersects(bounds, focus.bounds)) {
                setAction(15);
            }

            if (state == 15 && onGround) {
                setAction(17);
            }

            if (focus != this && state != 15 && state != 17) {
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
                    int attackDist = sprite.map.getFrameOffsetX(39, sprite.map.getFrameCount(39) - 1);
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
                        int tile = sprite.getFrameIndex(state, frame);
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
                    counters[2] = facingLeft ? -maxDY : maxDY;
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
                takeHitFromPlayer(50);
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

    private void updateBreakable() {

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

                    map.drawAnimationFrame(graphics, 0, 0,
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

                    map.drawAnimationFrame(graphics, 0, 0,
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

                map.drawAnimationFrame(graphics, 0, 0,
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

                    map.drawAnimationFrame(graphics, 0, 0,
                                   (centerX - (GameCanvas.cameraX2)),
                                   (centerY - (GameCanvas.cameraY2)), 0, 0, 0);
                }
            }
        }
    }

	public final void drawBossHealthBar() {

		int n = 0;
		switch (kind2) {

		case 118:
			n = 340;
			break;

		case 119:
			n = 150;
			break;

		}

		// Only kind2 118 or 119 gives a nonzero maximum.
		int maxValue = n;

		Actor actor = this;

		int y = SCREEN_HEIGHT - 20;	//Y坐标
		graphics.setColor(0xFFFFFF);
		graphics.drawRect(92, y, 136, 5);

		// Above half health the bar is green; at or below it flashes red and white on alternate
		// frames.
		int color = actor.health > (maxValue >> 1) ?
				0x00FF00 :
					(GameCanvas.animFrame % 2 == 0 ?
							0xFF0000 :
								0xFFFFFF);
		graphics.setColor(color);

		// Width out of 135 pixels, e.g. 170 of 340 gives 67; a positive health that rounds to 0 is
		// still drawn 1 pixel wide.
		int width = actor.health * 135 / maxValue;
		graphics.fillRect(93, y + 1, width != 0 || actor.health <= 0 ? width : 1, 4);
	}

	// 玩家进入区域时改变玩家动作，并根据联动实体的状态推进机关的子状态
	private void updateGate()
	{
		Actor actor = GameCanvas.player;

		if (!detectionDisabled)
		{
			int n = actor.posX;
			int n2 = actor.posY;
			// The trigger rectangle is stats[8], stats[9] from this actor's position, stats[10]
			// wide and stats[11] high.
			int n3 = posX + stats[8];
			int n4 = posY + stats[9];
			int n5 = posX + stats[8] + stats[10];
			int n7 = posY + stats[9] + stats[11];

			boolean flag = isBetween(n, n3, n5) && isBetween(n2, n4, n7);

			if (flag)
			{
				if (stats[12] == 1)
				{
					// Skips players already in these states, so the player is not turned round
					// again on every tick spent in the zone.
					if (actor.state != 85 && actor.state != 86 && actor.state != 87 && actor.state != 88
							&& actor.state != 89 && actor.state != 148)
					{
						actor.facingLeft = !actor.facingLeft;
						actor.setAction(148);
						actor.updateBounds();
					}
				}
				else if (stats[12] == 2 && (actor.state == 141 || actor.state == 142 || actor.state == 143
						|| actor.state == 144 || actor.state == 145)) {
					actor.setAction(6);
				}
			}

		}

		if (animKey == 28)
		{
			// Cleared every tick for animKey 28, so it stays true only while sub-state 4 keeps
			// setting it.
			enemyActive = false;
		}

		short n12 = stats[7];
		boolean flag2 = false;

		// 联动实体处于指定状态时才算触发
		if (n12 != -1)
		{
			Actor linked = GameCanvas.findActorById(n12);

			// Triggered only while the linked actor is in state stats[15]; with stats[7] -1 it
			// never triggers.
			if (linked.state == stats[15])
			{
				flag2 = true;
			}
		}
		int n14 = 0;
		int n13 = 0;
		// States come in groups of four; n15 picks the group and the state+1, state+2, state-3
		// steps below stay inside it.
		int n15 = state / 4;

		switch (n15)
		{

		case  0:
			n14 = posX - 100;
			n13 = posY + 30;
			break;

		case  1:
			n14 = posX - 50;
			n13 = posY - 70;
			break;

		}

		short n5 = stats[16];

		switch (state2)
		{

		case  0:

			// stats[5] % 4 == 2 starts in the held sub-state 4 with segment flags 32, otherwise in
			// sub-state 1 with 16.
			if (stats[5] % 4 == 2) {
				setSegmentFlags(findSegmentIndex(n5), 32);
				state2 = 4;
				break;

			}

			state2 = 1;
			setSegmentFlags(findSegmentIndex(n5), 16);
			break;

		case  4:

			int n16 = 32;

			if (n15 == 0 && actor.facingLeft) {
				n16 = 16;
			}

			if (animKey == 28 && n15 == 0 && !actor.facingLeft)
			{
				enemyActive = true;
			}

			setSegmentFlags(findSegmentIndex(n5), n16);

			boolean linkUntriggered = !flag2 && n12 != -1;

			// Times out after stats[13] ms since longData[0], which is set on entering sub-state
			// 4 from sub-state 3.
			if (linkUntriggered && System.currentTimeMillis() - longData[0] > stats[13])
			{
				setAction(state + 1);
				setSegmentFlags(findSegmentIndex(n5), 16);
				state2 = 5;
			}
			break;

		case  3:

			if (stats[14] == 1) {

				if (!isBusyState(actor.state))
				{
					actor.actionDone = true;
					actor.setAction(0);
				}

				actor.velX = 0;
				actor.accelX = 0;

				GameCanvas.setCameraTarget(GameCanvas.cameraX2, GameCanvas.cameraY2, 0, GameCanvas.maxHealth, GameCanvas.cameraZoom);
			}

			// When the animation ends, an untriggered link moves to state+2 and sub-state 5; a
			// triggered one holds in state+1 and restarts the timer.
			if (isAnimDone())
			{
				actor.actionDone = false;

				if (!flag2)
				{
					setAction(state + 2);
					setSegmentFlags(findSegmentIndex(n5), 16);
					state2 = 5;
				}
				else
				{
					setAction(state + 1);
					setSegmentFlags(findSegmentIndex(n5), 32);
					longData[0] = System.currentTimeMillis();
					state2 = 4;
				}
			}

			break;

		case  1:

			if (flag2)
			{
				if (stats[14] == 1) {

				if (!isBusyState(actor.state))
				{
					actor.actionDone = true;
					actor.setAction(0);
				}

				actor.velX = 0;
				actor.accelX = 0;

				}

				setAction(state + 1);
				flags |= 16;
				state2 = 3;
			}

			break;

		case  2:

			if (!isBusyState(actor.state))
			{
				actor.actionDone = true;
				actor.setAction(0);
			}

			actor.velX = 0;
			actor.accelX = 0;

			GameCanvas.setCameraTarget(n14, n13, 20, 0, GameCanvas.cameraZoom);
			if (Math.abs(n14 - GameCanvas.cameraX2) <= 1 && Math.abs(n13 - GameCanvas.cameraY2) <= 1)
			{
				setAction(state + 1);
				state2 = 3;
			}

			break;

		case  5:

			if (flag2 && stats[14] == 1) {

			if (!isBusyState(actor.state))
			{
				actor.actionDone = true;
				actor.setAction(0);
			}

			actor.velX = 0;
			actor.accelX = 0;

			}

			if (isAnimDone())
			{
				setAction(state - 3);
				state2 = 1;
			}

			break;
		}

		if (actor.actionDone)
		{
			actor.holdStill(false);
		}

	}

	// Player states a mechanism's cut-in must not reset to standing: in the air, hanging, or dying
	private static boolean isBusyState(int state) {
		return isWalkableTile(state) || state == 4 || state == 186 || state == 240 || state == 272
				|| state == 293 || state == 294;
	}

	// Keeps the actor in place; freezeFrame also stops its animation on the current frame
	private void holdStill(boolean freezeFrame) {
		velX = 0;
		velY = 0;
		accelX = 0;
		accelY = 0;
		if (freezeFrame) {
			flags |= 64;
		} else {
			flags &= -65;
		}
	}

	// 胖子敌人的行为更新
	private void updateHeavy() {
		if (state == 11) {
			return;
		}

		// While a bonus is active only state 9 acts, playing sound and effects on frames 15, 21
		// and 23.
		if (activeSlot != -1 && difficulty > 0) {
			if (state != 9) return;

			if (frame == 15 || frame == 21 || frame == 23) {
				GameCanvas.playSfx(40, 1, 3);
				spawnEffect(29, 6);
				spawnSprites();
			}
			return;
		}

		Actor actor = GameCanvas.player;
		int n;
		int n2;
		int n7 = 0;
		boolean flag = false;

		velX = 0;
		accelX = 0;
		velY = 0;
		accelY = 0;

		updateProximity(180, 60);

		resolveCollision(flag, true);

		new StringBuffer().append("FAT_MAN: ").append(state);
		n7 = (state == 0 || state == 1 || state == 15 || state == 5) ? 1 : 0;

		if (mode == 1 && lastState != -1) {
			switch (state) {
			case 6:
			case 16:
				GameCanvas.playSfx(40, 1, 3);
				break;
			}
		}

		switch (state) {
		case  0:

			if (arrived) {
				facePlayer();
				setAction(10);
			}

			if (onGround) {}
			break;

		case  1:
			if (onGround) {
				facePlayer();

				if (distance < 60) {
					setAction(GameCanvas.randomRange(0, 100) < 55 ? 3 : 12);
				} else if (isOutOfRange(posX)) {
					setAction(14);
				} else {

					setAction(10);
				}
			}
			break;

		case  3:

			n = 0;

			if (hitBox[0] != hitBox[2] && intersects(GameCanvas.player.bounds, hitBox)) {
				n = 1;
			}

			// A hit while the player is in state 60 and behind is recorded in toggles[0] and
			// cancelled instead of applied.
			if (n != 0 && actor.state == 60 && isPlayerBehind()) {
				toggles[0] = true;
				n = 0;
			}

			if (n != 0) {
				actor.applyCommand(4, 0, 0, this);
				toggles[1] = true;
			}

			if (this.frame == 4) {
				GameCanvas.playSfx(57, 1, 8);
				GameCanvas.setShake(6, false);
			}

			if (onGround) {

				Actor self;
				int nextAction;

				// Neither toggle set goes to 17, either one set goes back to 1, and below 30%
				// health always goes to 4; both toggles are reset after landing.
				if (!toggles[0] && !toggles[1] || health <= maxHealthTable[GameCanvas.currentRound] * 3 / 10) {
					self = this;
					nextAction = health <= maxHealthTable[GameCanvas.currentRound] * 3 / 10 ? 4 : 17;
				}
				else
				{
					self = this;
					nextAction = 1;
				}
				self.setAction(nextAction);
				if (toggles[0]) {
					actor.applyCommand(34, 0, 0, this);
				}
				toggles[0] = false;
				toggles[1] = false;
			}
			break;

			//动作04(危险状态)
		case  4:

			if ((distance < 100) && health <= maxHealthTable[GameCanvas.currentRound] * 3 / 10) {
				setEffectPosition(32, posX + (facingLeft ? 35 : -35), posY - -40);
			} else {
				releaseTarget();
			}

			if (onGround) {
				releaseTarget();
				setAction(1);
			} else if (distance < 100 && health <= maxHealthTable[GameCanvas.currentRound] * 3 / 10) {
				if (GameCanvas.isPressed(0x10020)) {
					releaseTarget();
					startQte(5, this);
				}
			}
			break;

		case  5:
			if (onGround) {
				setAction(15);
				facePlayer();
			}
			break;

		case  6:
			if (onGround) {
				facingLeft = toggles[3] ? facingLeft : !facingLeft;
				setAction(8);
			}
			break;

		case  8:
			if (pointInRect(posX, posY, actor.bounds)) {
				setAction(11);
				applySpeed(1);
				GameCanvas.removeActor(this);
			}
			break;

		case  9:
			if (onGround) {
				setAction(11);
				applySpeed(1);
				actor.facingLeft = !actor.facingLeft;
				GameCanvas.removeActor(this);
				return;
			}
			break;

		case  10:
			n2 = actor.posX;
			if (isOutOfRange(n2)) {
				setAction(14);
			} else {
				velX = 1024;

				if (n2 < posX) {
					velX = -velX;
				}

				if (closeEnough) {
					setAction(GameCanvas.randomRange(0, 100) < 55 ? 3 : 12);
				}
			}
			break;

		case  14:

			n2 = stats[2] + stats[10] + (stats[11] >> 1);
			velX = 1024;

			if (n2 < posX) {
				velX = -velX;
			}

			// Arrival test in 8-bit fixed point: within half a step counts as arrived, so at velX
			// 1024 that is 512, i.e. 2 pixels, then posX snaps to the target.
			boolean flag3 = approxDistance(fixedX - (n2 << 8), 0) <= Math.abs(velX) >> 1;
			if (flag3)
			{
				posX = n2;
				setAction(1);
			}
			break;
		case  15:
			if (onGround) {
				setAction(GameCanvas.randomRange(0, 100) < 55 ? 3 : 12);
				facePlayer();
			}
			break;

		case  16:
			if (onGround) {
				GameCanvas.removeActor(this);
			}
			break;

		case  17:
		if (onGround) {
			releaseTarget();
			setAction(01);
		}
		break;

		default:
			if (onGround) {
				setAction(1);
			}
			break;
		}

		// Below 30% of the round's base health (e.g. 200 gives 60) contact no longer hurts this
		// actor.
		if (health <= maxHealthTable[GameCanvas.currentRound] * 3 / 10) {
			n7 = 0;
		}

		if (n7 != 0) {
			if (isTouchingEnemy() || tryTouchHit()) {
				takeHitFromPlayer(50);
			}

		} else if (isTouchingEnemy()) {

			if (state == 3) {
				clearMotion();
				actor.alignCenter(202+26);
			}
			else
			{

				if (state == 1)
				{
					setAction(5);
					startSpecial();

					if (state == 5 && onGround)
					{
						setAction(3);
					}
				}
				else {
					actor.applyCommand(34, 0, 0, this);
				}
			}

		}

		if (state != 0) {
			flags |= 0x10;
		}

	}

	// 玩家进入范围后按键可触发攻击，攻击时清除范围内的指定类型角色
	private void updateAttack() {

		if (target2 == null && stats[7] != 0)
		{
			target2 = GameCanvas.findActorById(stats[7]);
		}

		Actor actor2 = GameCanvas.player;
		Actor actor = null;
		boolean contact = false;
		int i, ID = 0;

		switch (state) {

		case  0:

			// The prompt and input only work while cooldown2 is exactly 1.
			boolean t = cooldown2 == 1;
			updateBounds();
			contact = alwaysAggro && intersects(actor2.bounds, hitBox) && t;

			if (contact)
			{
				setEffectPosition(32, posX, posY - -40 - 110);
			}
			else {
				releaseTarget();
			}

			if (contact)
			{
				if (GameCanvas.isPressed(0x10020)) {
					clearMotion();
					actor2.setAction(123);
				}
			}

			if (alwaysAggro && actor2.lastState == 123) {
				setAction(1);
				releaseTarget();
				updateBounds();
				if (alwaysAggro)
				{
					// Puts the player one pixel below the top edge of the freshly updated bounds.
					actor2.posY = bounds[1] + 1;
				}
			}

			break;

		case  1:

			if (isAnimDone()) {
				setAction(2);
			}
			break;

		case  2:

			if (target2 != null) {
				if (canMove(false, true, false)) {
					setAction(3);
					GameCanvas.playSfx(32, 1, 13);
					velY = 0;
					velX = 0;
				}
			}

			for (ID = 0; ID < GameCanvas.allActorCount; ID++) {
				actor = GameCanvas.allActors[ID];

				for (i = 0; i < targetTypes.length; i++)
				{
					// Only types listed in targetTypes with bit 0x20 clear, not idle, activated
					// and overlapping are zeroed.
					if (actor.kind2 == targetTypes[i] && (actor.flags & 0x20) == 0) {

						if (!actor.isIdle() && actor.isActivated() && intersects(actor.bounds, bounds))
						{
							actor.health = 0;
						}
					}
				}

			}

			break;

		case  3:

			if (isAnimDone()) {
				setAction(4);
			}

			for (ID = 0; ID < GameCanvas.allActorCount; ID++) {
				actor = GameCanvas.allActors[ID];

				for (int j = 0; j < targetTypes.length; j++)
				{
					if (actor.kind2 == targetTypes[j] && (actor.flags & 0x20) == 0) {

						if (!actor.isIdle() && actor.isActivated() && intersects(actor.bounds, bounds))
						{
							actor.health = 0;
						}
					}
				}
			}

			break;

		}

		refreshBounds();

	}

	private void updateHook() {

		Actor actor = GameCanvas.player;

		switch (state)
		{

		case  0:

			if (alwaysAggro) alarmTriggered = true;

			if (frame == 1) {
				GameCanvas.playSfx(36, 1, 13);
			}

			if (isAnimDone()) {
				setAction(5);
			}
			break;

		case  4:

			boolean flag3 = actor.posX > bounds[0] && actor.posX < bounds[2] && actor.posY < bounds[3] && actor.posY > bounds[1] - (SCREEN_HEIGHT >> 1);
			if (flag3 || alwaysAggro) {
				setAction(0);
				alarmTriggered = true;
			}

			// Clears bit 0x20 and sets bit 0x10.
			flags &= -33;
			flags |= 16;

			break;

		// 钩子下落
		case  11:

			if (GameCanvas.debugMode2) {
				action = 100;

				if (GameCanvas.animFrame - timer < stats[7]) {
					break;
				}

				if (timer != 0) {
					timer = 0;
					posY = GameCanvas.scrollBottom + 20;
					// Drop speed is stats[8] in 8-bit fixed point times 18/32, e.g. stats[8] 16
					// gives 4096*18/32 = 2304.
					velY = (stats[8] << 8) * 18 / 32;
				}

				actor = null;

				if (stats[9] > 0) {
					if ((actor = GameCanvas.findActorById(stats[9])) != null) {
						// Keeps the linked actor at the offset between the two actors'
						// stats[2]/stats[3] positions.
						actor.posX = posX + actor.stats[2] - stats[2];
						actor.posY = posY + actor.stats[3] - stats[3];
					}
				}

				updateBounds();

				// Once the bottom edge leaves the screen the hook goes to 13, releasing a player
				// hooked to it with action 186.
				if (bounds[3] >= GameCanvas.cameraY2 + SCREEN_HEIGHT) {

					setAction(13);

					if (GameCanvas.player.parent == this || hookedActor == this) {
						GameCanvas.player.setAction(186);
					}

					if (actor != null) {
						GameCanvas.removeActor(actor);
					}
				}
			}

			updateBounds();
			actor = GameCanvas.player;

			// Both exits return before checkSides, so the hook never takes side collision.
			if (actor.state != 250 && actor.state != 251 && actor.state != 252) {
				refreshBounds();
				return;
			}

			// 玩家被吊起时解除依附
			actor.parent = null;
			hookedActor = null;
			return;

		case  13:

			if (GameCanvas.debugMode2) {

				if (onGround) {
					GameCanvas.removeActor(this);
				}

			} else {

				if (GameCanvas.currentMode == 6) {
					if (onGround) {
						setAction(5);
					}
				}
			}

			break;

		case  14:
			if (GameCanvas.currentMode == 6) {
				if (onGround) {
					setAction(7);
				}
			}
			break;
		}

		checkSides(true, false, false, false);

		if (alwaysAggro && state == 4) {
			alarmTriggered = true;
		}

	}

	//新建粒子
	// frees the pool's slots and its hold on the level's sheet; initSprites fills it again
	static void releaseShared() {
		if (actorPool == null) {
			return;
		}
		for (int i = 0; i < actorPool.length; i++) {
			actorPool[i].state = -1;
			actorPool[i].sprite.map = null;
		}
		poolCount = 0;
	}

	static void initSprites() {
		if (debugFlag) {
			return;
		}

		// Fixed pool of two; state -1 marks a slot free and keeps it from being drawn.
		actorPool = new Actor[2];

		for (int i = 0; i < 2; i++) {
			actorPool[i] = new Actor();
			actorPool[i].kind2 = -1;
			actorPool[i].animKey = -1;

			actorPool[i].sprite = new Sprite();
			actorPool[i].sprite.map = GameCanvas.backgroundLayers[7];

			// disable drawing
			actorPool[i].state = -1;
		}
		poolCount = 0;
	}

	//确定粒子的出现位置和动作
	private static void spawnSprites()
	{
		if (debugFlag) return;

		// Fills every free slot in one call, so one call can start both particles.
		if (poolCount < 2) {

			for (int i = 0; i < 2; i++)
			{
				if (actorPool[i].state >= 0) continue;

				int n = GameCanvas.randomRange(0, SCREEN_WIDTH);
				// Keeps the vertical position at least margin away from the top and bottom of
				// the screen.
				int n2 = margin + GameCanvas.randomRange(0, SCREEN_HEIGHT - (margin << 1));

				int n3 = 7 + GameCanvas.randomRange(0, 4);

				actorPool[i].posX = n;
				actorPool[i].posY = n2;
				actorPool[i].setAction(n3);

				poolCount++;
			}
		}
	}

	//更新粒子
	static void updateSprites() {
		if (debugFlag) return;

		if (poolCount > 0) {

			for (int i = 0; i < 2; i++) {

				if (actorPool[i].state >= 0) {
					if (actorPool[i].isAnimDone()) {
						actorPool[i].state = -1;
						// poolCount must follow the number of slots with state >= 0; update
						// and render skip the pool when it is 0.
						poolCount--;
					} else {
						actorPool[i].stepAnim();
					}
				}
			}
		}

	}

	static void renderSprites() {
		if (debugFlag) return;

		if (poolCount > 0) {

			for (int i = 0; i < 2; i++) {

				if (actorPool[i].state >= 0) {
					actorPool[i].sprite.paintTile(graphics, actorPool[i].state, actorPool[i].frame, actorPool[i].posX, actorPool[i].posY, actorPool[i].flags, 0, 0);
				}
			}
		}

	}

	// 道具飞向玩家，接触后补血或计数
	private void updateHoming() {

		Actor actor = GameCanvas.player;
		// idle
		if (actor.isIdle()) {
			return;
		}

		int n = (actor.bounds[3] - actor.bounds[1]) << 8;
		int n2 = GameCanvas.approxDistance(actor.fixedX - fixedX, actor.fixedY - (fixedY + n));
		int n3 = GameCanvas.player.sprite.map.getFrameOffsetX(state, frame);

		int n4 = n2 + (GameCanvas.player.facingLeft ? n3 : -n3);

		// follow or standby
		switch (state2) {

		case  0:
			if (n4 <= counters[1]) {
				// Under 70 pixels the item first jumps up at 10 pixels per tick before homing.
				if (n4 < 70 << 8) {
					velY = -10 << 8;
					state2 = 1;
				} else {
					state2 = 2;
				}
			}
			break;

		case  1:
			if (actor.posY - posY > 90) {
				state2 = 2;
			}
			break;

		case  2:
			int n9 = actor.bounds[0] + (actor.bounds[2] - actor.bounds[0]) / 2 << 8;
			// Scales the offset by 2560/distance so the speed stays near 2560 (10 pixels per tick)
			// in any direction; distance 0 gives zero velocity instead of a division.
			velX = n4 == 0 ? 0 : (n9 - fixedX) * 2560 / n4;
			velY = n4 == 0 ? 0 : (GameCanvas.player.fixedY - n - fixedY) * 2560 / n4;

			if (GameCanvas.player.velX != 0 && (GameCanvas.player.velX >= 0 && GameCanvas.player.posX - posX >= 0 || GameCanvas.player.velX <= 0 && GameCanvas.player.posX - posX <= 0)) {
				velX += GameCanvas.player.velX;
			}

			if (GameCanvas.player.velY != 0 && (GameCanvas.player.velY >= 0 && GameCanvas.player.posY - posY >= 0 || GameCanvas.player.velY <= 0 && GameCanvas.player.posY - posY <= 0)) {
				velY += GameCanvas.player.velY;
			}

			// Distance in pixels mapped to 0..100 and capped, e.g. 39 px gives 60, 130 px gives
			// 200 and is capped to 100.
			n = (n4 >> 8) * 100 / 65;
			counters[2] = n > 100 ? 100 : n;

			// The first tick only allocates an all-zero rectangle; it is positioned from the next
			// tick on.
			if (bounds == null) {
				bounds = new int[4];
			} else {

				bounds[0] = posX - 4;
				bounds[1] = posY - 4;
				bounds[2] = posX + 4;
				bounds[3] = posY;
			}

			if (intersects(GameCanvas.player.bounds, bounds)) {

				if (state == 1) {
					n2 = counters[0];
					// The heal is cut so health never passes GameCanvas.inputMode, e.g.
					// counters[0] 30, health 90, cap 100 adds only 10.
					if (n2 + GameCanvas.player.health > GameCanvas.inputMode) {
						n2 = GameCanvas.inputMode - GameCanvas.player.health;
					}
					GameCanvas.player.health += n2;
					GameCanvas.totalHealed += n2;
					GameCanvas.playOnFreeChannel(30, 1, 14, false);
				} else if (state == 0) {
					GameCanvas.incrementStat(3);
					GameCanvas.playOnFreeChannel(30, 1, 14, false);
				}

				setAction(3);
				state2 = 3;
			}
			break;
		case  3:
			if (isAnimDone()) {
				GameCanvas.removeActor(this);
			}
			break;
		case  4:
			if (timer++ >= 3) {
				velX = 0;
				velY = 0;
				state2 = 2;
			}
			break;
		}
	}

	// 玩家从上方落下时将其弹起
	private void updateSpringboard()
	{
		switch (state) {

		case  0:
			if (intersects(GameCanvas.player.bounds, bounds) && GameCanvas.player.velY > 0 && GameCanvas.player.posX > bounds[0] && GameCanvas.player.posX < bounds[2]) {

				// Launch speed is -38 pixels per tick in 8-bit fixed point.
				GameCanvas.player.velY = -38 << 8;
				GameCanvas.player.velX = 7;

				// Stores the side only once; later bounces keep the first value until ammo is set
				// back to -1.
				if (ammo == -1) ammo = GameCanvas.player.facingLeft ? 2 : 1;

				setAction(1);
				GameCanvas.playSfx(21, 1, 13);
				GameCanvas.player.setAction(16);

				updateBounds();
				// Centres the player on the pad and one pixel below its top edge.
				GameCanvas.player.posX = bounds[0] + bounds[2] >> 1;
				GameCanvas.player.posY = bounds[1] + 1 ;
			}

		// Case 0 has no break, so the launch tick also runs the animation check.
		case  1:

			if (isAnimDone()) {
				setAction(0);
			}
			break;
		}

	}
    
    /**
     * Turns this actor towards {@code other} and picks the matching directional action.
     * When {@code create} is set, also spawns an arrow flying along that angle.
     *
     * @param other  the actor aimed at
     * @param left   selects the left or right action set
     * @param create true to spawn the arrow
     * @return the spawned arrow; null when not creating, or when the angle is more than
     *         two 30-degree steps away from horizontal
     */
    private Actor makeArrow(Actor other, boolean left, boolean create) {
        final int bx = posX;
        final int by = (bounds[1]+bounds[3]>>1) - 5;
        final int targetX = other.posX;
        int targetY = other.bounds[1]+other.bounds[3]>>1;
        if (left && create && (other.target.sprite.getFrameIndex(other.target.state, other.target.frame) != 173) && (other.target.sprite.getFrameIndex(other.target.state, other.target.frame) != 174)) {
            targetY = other.bounds[1]-4; 
        }
        final int angle = angleBetween(bx, by, targetX, targetY);
        final int angle2 = angle;
        // A full turn counts as 256 angle units here; 64 gives 90 degrees.
        int deg = 360 * angle >> 8;
        // Angles are folded into -90..90: 200 becomes -20 and 330 becomes -30. facingLeft is set
        // here even when null is returned below.
        if (deg > 90 && deg < 270) {
            facingLeft = left;
            deg = 180 - deg;
        } else {
            facingLeft = !left;
            if (deg > 270) {
                deg -= 360;
            }
        }
        // This rounds to the nearest 30-degree step. Java truncates toward zero, so the dividend is
        // kept positive (+90, then 3 steps back): 44 gives 1, -44 gives -1 and -46 gives -2.
        int animIndex = (deg+15+90) /30 - 3;
        if (left) {
            animIndex += create ? 164 : 169;
        } else { 
        	animIndex += 44;
        }
        // Beyond two steps no action is set and no arrow is created.
        if(((deg+15+90) /30 - 3 > 2 || (deg+15+90) /30 - 3 < -2) ){
            return null;	
        } else {
        	setAction(animIndex);
        	String buffer = "arrow angle: " + deg + " , " + (animIndex - 169);
        } 
        if (!create) { return null; }

        Actor arrow = spawnChild(-2, 24, 79, 100);
        GameCanvas.addActor(arrow);
        if (left) {
            arrowRight = arrow;
        } else {
            arrowLeft = arrow;
        }
        arrow.flags |= 0x10;
        if (left) {
            arrow.setAnimState(4);
        } else{
            arrow.setAnimState(2);
        }
        arrow.facingLeft = false;
        arrow.posY = by;
        arrow.counters = new int[14];
        arrow.children = new Actor[1];
        // moveProjectile reads the fixed-point position from counters[0..1]. counters[3] keeps the angle
        // for the hit points and for rotateSprite.
        arrow.counters[0] = arrow.posX << 8;
        arrow.counters[1] = arrow.posY << 8;
        arrow.counters[3] = angle2;
        // 5632 is 22 << 8. The Y component is negated because screen Y grows downward, and
        // sine(angle90 - angle) supplies the cosine.
        arrow.velX = 5632 * GameCanvas.sine(angle2) >> 8;
        arrow.velY = -(5632 * GameCanvas.sine(GameCanvas.angle90 - angle2) >> 8);
        // This must run after counters and counters[3] are set, because it reads the angle and writes
        // counters[4..7].
        if (left) {
        	cacheHint = arrow.rotateSprite();
        } else {
        	frameSetB = arrow.rotateSprite();

        }
   		return arrow;
    }

    private static int angleBetween(int x1, int y1, int x2, int y2) {
        // The Y difference is negated because screen Y grows downward.
        return GameCanvas.angleOf(x2 - x1, -(y2 - y1));
    }
    
    /**
     * Finds the nearest activated actor whose type is listed in {@code types} and that lies
     * left of {@code x} when {@code left} is true, or right of it otherwise.
     * When {@code range} is not -1, the angle from {@code other} to the candidate must not
     * differ from horizontal by more than {@code range}.
     *
     * @param x     X of the search origin
     * @param y     Y of the search origin
     * @param left  true to search to the left of {@code x}
     * @param types accepted actor types
     * @param other the actor used as the angle origin when {@code range != -1}
     * @param range maximum angle from horizontal, or -1 for no limit
     * @return the nearest matching actor, or null if none qualifies
     */
    private static Actor findNearestTarget(int x, int y, boolean left, int[] types, Actor other, int range) {
        Actor actor = null;
        // The start value lies above any real distance, so the first candidate is taken. Only
        // strictly nearer actors replace it, so ties keep the earlier array entry.
        int distance = 1610612735;
        for (int i = 0; i < GameCanvas.allActorCount; i++) {
            if (GameCanvas.allActors[i] == null) {
                continue;
            }
            final Actor actor2 = GameCanvas.allActors[i];
            if ((actor2.flags & 0x20) != 0) {
				continue;
			}
            // An actor at exactly x passes for both sides.
            if (left && actor2.posX > x || !left && actor2.posX < x) {
                continue;
            } 
            boolean typeOK = false;
            for (int k = 0; k < types.length; k++) {
      	        if (actor2.kind2 == types[k]) {
                    typeOK = true;
      	            break;
      	        }
            }
            // Type 84 qualifies only when its state equals stats[7] and is 4 or 6, so such actors
            // need stats.
            if (typeOK && actor2.isActivated() && (actor2.kind2 != 84 ||
            		(actor2.state == actor2.stats[7] && (actor2.state == 4 || actor2.state == 6)))) {
  	            final int dist2 = approxDistance2(x - actor2.posX, y - actor2.posY);
  	            if (dist2 < distance) {
      	            if (range != -1) {
      	            	final int angle = angleBetween(other.posX, (other.bounds[1]+other.bounds[3] >> 1) -5, actor2.posX, actor2.bounds[1]+actor2.bounds[3] >> 1);
      	                int angle2;
      	                // The angle is folded toward horizontal so targets on either side compare
      	                // against range in GameCanvas angle units.
      	                if (angle > GameCanvas.angle90 && angle < GameCanvas.angle270) {
      	                    angle2 = angle - GameCanvas.angle180;
      	                }
      	                else {
      	                    if (angle > GameCanvas.angle270) {
      	                        angle2 = GameCanvas.angle360 - angle;
      	                    }
      	                    else {
      	                        angle2 = angle;
      	                    }
      	                }
      	                // A nearer candidate outside range is skipped without ending the search,
      	                // so a farther one within range can still win.
      	                if (Math.abs(angle2) > range) {
                            continue;
						}
      	            }
                    distance = dist2;
                    actor = actor2;
                }
            }
        }
        return actor;
    }
    
    /**
     * Advances the projectile by its velocity for one frame. While the point ({@code x},
     * {@code y}) is within {@code rangeSq} (squared distance) of the player's centre and the
     * projectile is in front of the player (or the player stands still), the projectile runs
     * at a sixth of its speed and an effect is placed near the player; otherwise full speed
     * is restored and the player's child is cleared.
     *
     * @param x        X of the tested point
     * @param y        Y of the tested point
     * @param rangeSq  squared distance threshold
     * @param slowMark value stored in {@code counters[2]} while slowed down
     */
    private void moveProjectile(int x, int y, int rangeSq, int slowMark) {
        final Actor actor = GameCanvas.player;
        // counters[0] and counters[1] hold the position with 8 fractional bits and are the source of
        // truth; fixedX and fixedY are overwritten on every call.
        fixedX = counters[0];
        fixedY = counters[1];
        fixedX += velX;
        fixedY += velY;
        posX = fixedX >> 8;
        posY = fixedY >> 8;
        final int playerX = actor.bounds[0] + actor.bounds[2] >> 1;
        final int playerY = actor.bounds[1] + actor.bounds[3] >> 1;
        int distance;
        // Java reads this as (posX > actor.posX == facingLeft) ^ true. The projectile counts as in
        // front when it is right of a player facing right or left of a player facing left; an
        // equal X counts as left.
        if ((distance = (x - playerX) * (x - playerX) + (y - playerY) * (y - playerY)) < rangeSq && (posX > actor.posX == actor.facingLeft ^ true || actor.velX == 0)) {
            // counters[2] marks the slowdown so the division happens only once. Integer division drops
            // the remainder, so 5632 becomes 938 and is restored as 5628.
            if (counters[2] != slowMark) {
                velX /= 6;
                velY /= 6;
                counters[2] = slowMark;
                // The full-speed step above is discarded and redone from the stored position, so
                // this frame already moves at the reduced speed.
                fixedX = counters[0];
                fixedY = counters[1];
                fixedX += velX;
                fixedY += velY;
                posX = fixedX >> 8;
                posY = fixedY >> 8;
                int playerHeadY = actor.posY + 20;
                if (actor.posY - GameCanvas.cameraY2 > Settings.MARGIN_Y) {
					playerHeadY = actor.posY - 75;
				}
                // posX - -10 is posX + 10.
                actor.setEffectPosition(32, actor.posX - -10, playerHeadY);
            }
        }
        else {
            if (counters[2] == slowMark) {
                velX *= 6;
                velY *= 6;
                // Restoring sets the mark to 1, whatever it held before the slowdown.
                counters[2] = 1;
            }
            actor.releaseTarget();
        }
        counters[0] = fixedX;
        counters[1] = fixedY;
        // The child is cleared whenever the player is idle or a level is active, even right after
        // the slowdown branch.
        if (actor.isIdle() || GameCanvas.isEventRunning()) {
            actor.releaseTarget();
        }
    }
    
    /**
     * Moves an arrow and handles deflection or a hit on the player. It then refreshes the hit
     * points and removes the arrow when it leaves the area or reaches a tile above 10.
     */
    private void updateAttackState() {
    	updateBounds();
        final Actor player = GameCanvas.player;
        switch (state2) {
            case 2: {
                // This tests the tip computed in the previous frame. 6400 is 80 squared, so
                // slowing starts within 80 pixels of the player's centre.
                moveProjectile(counters[10], counters[11], 6400, 6);
                final int[] array3 = new int[4];
                // The deflection box comes from cell 97, frame 2 of the player's sprite, moved to
                // world coordinates and extended 8 pixels down.
                player.sprite.computeBounds(array3, 97, 2, 1, player.flags, 0, 0);
                array3[0] += player.posX;
                array3[1] += player.posY;
                array3[2] += player.posX;
                array3[3] += player.posY + 8;
                // Deflection works only in player states 97 and 98; otherwise touching the
                // player's bounds sends command 4 to the player and 47 to this actor.
                if ((player.state == 97 || player.state == 98) && touchesRect(array3)) {
                    // deflected: reverse direction
                    player.releaseTarget();
                    velX = -velX;
                    velY = -velY;
                    updateBounds();
                    // The slowdown is undone after reversing, so the deflected arrow leaves at
                    // full speed.
                    if (counters[2] == 6) {
                        velX *= 6;
                        velY *= 6;
                        counters[2] = 1;
                    }
                    GameCanvas.playSfx(57, 1, 8);
                    setAnimState(3);
                }
                else {
                    if (touchesRect(player.bounds)) {
                        player.releaseTarget();
                        player.applyCommand(4, 0, 0, this);
                        applyCommand(47, 0, 0, this);
                        break;
                    }
                    break;
                }
                break;
            }
        }
        // The attached actor moves through its own fixedX and fixedY, not through counters.
        if (children != null && children[0] != null) {
            children[0].actionDone = true;
            children[0].fixedX += velX;
            children[0].fixedY += velY;
            children[0].posX = children[0].fixedX >> 8;
            children[0].posY = children[0].fixedY >> 8;
        }
        // tail, tip and middle points used for hit tests
        counters[8] = posX;
        counters[9] = posY;
        final int angle = counters[3];
        final int x1 = 37 * GameCanvas.sine(angle);
        final int x2 = x1 + (GameCanvas.angleScale >> 1) >> 8;
        counters[10] = posX + x2;
        final int y1 = 37 * GameCanvas.sine(GameCanvas.angle90 - angle);
        final int y2 = y1 + (GameCanvas.angleScale >> 1) >> 8;
        counters[11] = posY - y2;
        counters[12] = (counters[8] + counters[10] >> 1);
        counters[13] = (counters[9] + counters[11] >> 1);
        int x3 = posX;
        int y3 = posY;
        int x4 = GameCanvas.opcodeLengths[0] - Settings.MARGIN_X;
        int y4 = GameCanvas.opcodeLengths[1] - Settings.MARGIN_Y;
        int x5 = GameCanvas.opcodeLengths[2] + Settings.MARGIN_X;
        int y5 = GameCanvas.opcodeLengths[3] + Settings.MARGIN_Y;
        // The arrow is removed outside the area widened by the margins, or over a tile value above
        // 10 on the 18-pixel grid; posX 40 is column 2.
        if (!inRange(x3, x4, x5) || !inRange(y3, y4, y5) || GameCanvas.getTile(posX / 18, posY / 18) > 10) {
            player.releaseTarget();
            if (children != null && children[0] != null) {
                    GameCanvas.removeActor(children[0]);
            }
            GameCanvas.removeActor(this);
            if (arrowRight == this) {
                arrowRight = null;
            }
        }
    }
    
    private boolean touchesRect(int[] rect) {
        // Without hit points nothing can touch.
        if (counters == null || counters.length < 1) {
            return false;
        }
        if (pointInRect(counters[8], counters[9], rect) || pointInRect(counters[10], counters[11], rect) || pointInRect(counters[12], counters[13], rect)) {
            return true;
        }
        return false;
    }
    
    /**
     * Renders a single frame from {@code map} into a newly allocated mutable {@link Image}
     * filled with {@code color} underneath. Computes crop offsets via {@link TileMap#fillBounds}
     * and draws the frame into the image's graphics context.
     *
     * @param map    the map to render from
     * @param col    first index of the frame
     * @param row    second index of the frame
     * @param flags  drawing flags; only bit 0 (mirroring) is used
     * @param color  background color of the image
     * @return a mutable {@link Image} containing the frame
     */
    static Image renderTile(TileMap map, int col, int row, int flags, int color) {
        final int index = map.getFrameIndex(col, row);
        final int n4 = map.getFrameWidth(index);
        final int n5 = map.getFrameHeight(index);
        final Image image = Image.createImage(n4, n5);
        final Graphics graphics = image.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, n4, n5);
        final int[] dirty = new int[4];
        map.getAnimationFrameBounds(dirty, col, row, 0, 0, 0x1 & flags);
        // The offsets are negated so the frame's top-left corner lands at 0,0 of the image.
        map.drawAnimationFrame(graphics, col, row, -dirty[0], -dirty[1],  1 & flags, 0, 0);
        return image;
    }
    
    /**
     * Reads the pixels of {@code image} into {@code argbBuffer} and sets every pixel equal
     * to {@code transparent} to 0 (fully transparent), leaving all other pixels unchanged.
     *
     * @param image       source image whose pixels are read back
     * @param argbBuffer  pixel buffer filled by this method
     * @param xOffset     unused
     * @param width       scan length used when reading the image
     * @param yOffset     unused
     * @param xStart      unused
     * @param width2      number of columns to read
     * @param height      number of rows to read
     * @param transparent ARGB color value to treat as transparent (compared for exact equality)
     */
    static void clearColor(Image image, int[] argbBuffer, int xOffset, int width, int yOffset, int xStart, int width2, int height, int transparent) {
          // The buffer is indexed with width2 as the row stride while getRGB uses width as scan
          // length, so both must be equal, as in rotateSprite. argbBuffer must hold at least
          // width2 * height ints.
          image.getRGB(argbBuffer, 0, width, 0, 0, width2, height);
          for (int x = 0; x < width2; ++x) {
        	 for (int y = 0; y < height; ++y) {
                if (argbBuffer[x + y * width2]  == transparent) {
                	argbBuffer[x + y * width2] = 0;
                }
            }
          }
    }
    
    /**
     * Rotates the current animation frame by the angle stored in {@code counters[3]}, using
     * nearest-neighbour pixel mapping into a square buffer whose side is the frame's width
     * plus height. The offset and size of the rotated image are stored in {@code counters[4..7]}.
     *
     * @return the ARGB pixels of the rotated frame
     */
    private int[] rotateSprite() {
        final int angle   = counters[3];
        final int state   = this.state;
        final int frame   = this.frame;
        // Opaque magenta is drawn under the frame and then keyed to 0, so the rotated image keeps
        // the frame's transparent areas.
        int argbMasked = 0xffff00ff;
        final Image image = renderTile(sprite.map, state, frame, flags, argbMasked);
        final int width   = image.getWidth();
        final int height  = image.getHeight();
        final int[] pixels = new int[width * height];
        clearColor(image, pixels, 0, width, 0, 0, width, height, argbMasked);
        int[] box = new int[4];
        final int half = height >> 1;
        int n4     = 0;
        final int[] array2 = box;
        final int n5       = half;
        // The square side is width plus height, which is never shorter than the frame's diagonal,
        // so every rotation fits; a 20x10 frame gives a 30x30 buffer of 900 ints.
        final int dstWidth2 = width + height;
        final int[] scratch    = new int[dstWidth2 * dstWidth2];
        final int sine     = GameCanvas.sine(GameCanvas.angle90 - angle);
        final int cosine    = GameCanvas.sine(angle);
        final int dsr = cosine << 8;
        final int dsc = sine << 8;
        final int dst = -sine << 8;
        final int doffc = (width / 2 * cosine + (height / 2 - n5) * sine >> 8);
        final int doffr = (-(width / 2) * sine + (height / 2 - n5) * cosine + (n5 << 8) >> 8);
        final int srcp = dstWidth2 / 2 - doffc;
        final int srcq = dstWidth2 / 2 - doffr;
        final int drcoord0 = (-(srcp + n4) * cosine + (n5 + srcq) * sine << 8);
        final int dccoord0 = (-(srcp + n4) * sine - (n5 + srcq) * cosine << 8) + (n5 << 16);
        int drcoord = drcoord0;
        int dccoord = dccoord0;
        int d      = 0;
        // This is an inverse mapping: each destination pixel steps back to a source coordinate
        // with 16 fractional bits, so no destination pixel is skipped. Pixels that map outside the
        // frame keep the zero of a new Java array and stay transparent.
        for (int row = 0; row < dstWidth2; ++row) {
            int drow = drcoord;
            int dcol = dccoord;
            for (int col = 0; col < dstWidth2; ++col) {
                final int srcc = drow >> 16;
                final int srcr = dcol >> 16;
                boolean inBounds = srcc >= 0 && srcc < width && srcr >= 0 && srcr < height;
				if(inBounds){
                	scratch[d] = pixels[srcr * width + srcc];
	            }
                ++d;
                drow += dsr;
                dcol += dsc;
            }
            drcoord += dst;
            dccoord += dsr;
        }
        // The box holds the offset of the rotated image relative to the actor, then its size.
        array2[0] = -srcp;
        array2[1] = -srcq - n5;
        array2[2] = dstWidth2;
        array2[3] = dstWidth2;
        int[] rotated = scratch;
        counters[4] = box[0];
        counters[5] = box[1];
        counters[6] = box[2];
        counters[7] = box[3];
        return rotated;
    }
    
    private void updateCannon() {
    	final Actor player = GameCanvas.player;
        if (player.state == 44) {
            setAnimState(1);
            return;
        }
        // Nothing happens while the player can stand here, unless the player is in state 97.
        if ((canStandHere() && player.state != 97) ) {
        	return;
        }
        checkSides(false, false, false, true);
        	// Player states 11 to 14 break the link and reset, except while state2 is 6 or 7.
        	if(player.state == 11 || player.state == 12|| player.state == 13|| player.state == 14) {
              	if(state2 == 6 || state2 == 7) ;
              	else {
              		releaseTarget();
              		player.releaseTarget();
              		player.setLinked((Actor)null);
                	setAnimState(0);
              		return; 
              	}
            }
        	// Any active, non-idle type-85 actor suppresses the whole interaction.
        	final Actor[] mirror = GameCanvas.getActorsByType(85);
        	     for (int k = 0; k < mirror.length; ++k) {
                  if (mirror[k] != null && !mirror[k].isIdle() && mirror[k].isActivated()) {
                      releaseTarget();
                	  return;
                  }
              }
        	// The setAnimState numbers below match these cases: 0 set up, 1 wait for the player, 2
        	// linked, 4 charge to 50, 5 charge to 100, 6 fire, 7 remove.
        	switch (state2) {
                case 0: {
                	timer = 0;
                    setAction(0);
                    setAnimState(1);
                    charge2 = 5;
                    chargeTimer = 0;
                    spawnId = stats[9];
                    if (spawnId > 0) {
                    	target2 = GameCanvas.findActorById(spawnId);
                    }
                    break;
                }
                case 1: {
                	timer++;
                	// stats[8] picks a level. 0 to 2 are fixed, 3 to 5 alternate two levels each
                	// BLINK_PERIOD, and 6 cycles through all three. The upper level's window is
                	// one tick shorter because of the strict >.
                	switch(stats[8]) {
                    case 0: { 
                    	chargeLevel = 0;
                        break;
                    }
                    case 1: {
                    	chargeLevel = 1;
                        break;
                    } 
                    case 2: {
                    	chargeLevel = 2;
                        break;
                    }
                    case 3: {
                    	if(timer % (2*Settings.BLINK_PERIOD) > Settings.BLINK_PERIOD) chargeLevel = 1;
                    	else chargeLevel = 0;
                        break;
                    }
                    case 4: {
                    	if(timer % (2*Settings.BLINK_PERIOD) > Settings.BLINK_PERIOD) chargeLevel = 2;
                    	else chargeLevel = 0;
                        break;
                    }
                    case 5: {
                    	if(timer % (2*Settings.BLINK_PERIOD) > Settings.BLINK_PERIOD) chargeLevel = 2;
                    	else chargeLevel = 1;
                        break;
                    }
                    case 6: {
                    	if(timer % (3*Settings.BLINK_PERIOD) > 2*Settings.BLINK_PERIOD) chargeLevel = 2;
                    	else if(timer % (3*Settings.BLINK_PERIOD) > Settings.BLINK_PERIOD) chargeLevel = 1;
                    	else chargeLevel = 0;
                        break;
                    }
                    }
                	// chargeLevel is static, so every such actor sees the last value written.
                	sprite.setFlags(chargeLevel);
                    if (target2 != null) {
                    	target2.sprite.setFlags(chargeLevel);
                    }
                    // This needs a gap under 18 pixels between the facing edges, cooldown2 at 0
                    // and player.dead set.
                    if (player.parent != this && (player.facingLeft ? player.bounds[0] - bounds[2] : bounds[0] - player.bounds[2]) < 18 && player.isOnFacingSide(this) && player.posY > bounds[1] + 10 && player.posY < bounds[3] + 30 && cooldown2 == 0 && player.dead) {
                        GameCanvas.textPanelReady = true;
                        setEffectPosition(5, posX + 7, posY - 64);
                        if (GameCanvas.isPressed(65568)) {
                        	player.setAction(187);
                        	player.updateBounds();
                        	if (player.facingLeft) {
    	                        alignToPlayer(0, 0, 8, 2);
    	                    }
                        	else {
    	                        alignToPlayer(0, 0, 2, 8);
    	                    }
                        	setAnimState(2);
    		            	releaseTarget();
                            player.setLinked(this);
                            return;
    		            }
                    }
                    else {
                    	releaseTarget();
                    	GameCanvas.closeTextPanel(); 
                    }
                	break;
                }
                case 2: { 
                	if (player.state == 188 && GameCanvas.isPressed(65568)) {
                		setAction(1);
                    	player.setAction(189);
                    	setAnimState(4);
                    	return;
                    }
                	break;
                }
                case 4: {
                	// A press within 300 units of frameDelta adds 10, and a gap over 300 drains 5.
                	// Starting from 5, five quick presses reach 55 and move on.
                	chargeTimer += GameCanvas.frameDelta;
                	if (GameCanvas.isPressed(65568)) {
                		if (chargeTimer <= 300) {
                			charge2 += 10;
                		}
                		if (charge2 >= 50) {
                			setAction(2);
                			player.setAction(190);
                			setAnimState(5);
                			
                		}
                		chargeTimer = 0;
                		return;
                	} else if (chargeTimer > 300) {
                		charge2 -= 5;
                		chargeTimer = 0;
                		// Below 0 the player returns to the linked state and the charge restarts
                		// at 5.
                		if (charge2 < 0) {
                			player.setAction(188);
                			setAnimState(2);
                    		setAction(0);
                    		charge2 = 5;
                			return;
                		}
                	}
                	break;
                }
                case 5: {
                	chargeTimer += GameCanvas.frameDelta;
                	if (GameCanvas.isPressed(65568)) {
                		if (chargeTimer <= 300) {
                			charge2 += 10;
                		}
                		if (charge2 >= 100) {
                			GameCanvas.playSfx(36, 1, 13);
                			setAction(3);
                			if (target2 != null) {
              	                target2.setAction(3);
              	            }
                			player.setAction(191);
                			Actor source = this;
                			// In mode 0 the count depends on the round. Level 1 halves it in round
                			// 1 and quarters it in round 2, and level 0 adds half or doubles it.
                			// 12 gives 3 at level 1 in round 2 and 18 at level 0 in round 1; level
                			// 2 keeps the count.
                			int num = stats[7];
                	    	if (GameCanvas.mode == 0) {
                	    		if (chargeLevel == 1) {
                	    			if (GameCanvas.currentRound == 1) {
                	    				num /= 2;
                	    			} else if (GameCanvas.currentRound == 2) {
                	    				num /= 4;
                	    			}
                	    		}
                	    		if (chargeLevel == 0) {
                	    			if (GameCanvas.currentRound == 1) {
                	    				num += num / 2;
                	    			} else if (GameCanvas.currentRound == 2) {
                	    				num <<= 1;
                	    			}
                	    		}
                	    	}
                	    	// scatter particles in random directions and speeds
              	            for (int i8 = 0; i8 < num; ++i8) {
              	            	// The new particle is read back through the static active, which
              	            	// is cleared after adding so no stale reference stays.
              	            	source.spawnChild(106, 38, 0 + chargeLevel, 200);
              	                active.flags |= 0x10;
              	                int angle = GameCanvas.randomRange(0, GameCanvas.angle360);
              	                // 3840 to 7680 is 15 to 30 pixels with 8 fractional bits. The
              	                // start is set one step back, so the first move lands near the
              	                // source minus 8 and 40.
              	                int speed = GameCanvas.randomRange(3840, 7680);
              	                active.velX = speed * GameCanvas.sine(angle) >> 8;
              	                active.velY = -(speed * GameCanvas.sine(GameCanvas.angle90 - angle) >> 8);
              	                active.state2 = 4;
              	                active.setLinked(source); 
              	                active.posX = source.posX - 8 - (active.velX >> 8);
              	                active.posY = source.posY - 40 - (active.velY >> 8);
              	                active.counters = new int[3];
                                active.counters[0] = 10;
                                active.counters[1] = 76800;
                                active.counters[2] = 100;
              	                GameCanvas.addActor(active);
              	                active = null;
              	            }
                			setAnimState(6);
                		}
                		chargeTimer = 0;
                		return;
                	} else if (chargeTimer > 300) {
                		charge2 -= 5;
                		chargeTimer = 0;
                		// Falling below 50 drops back to case 4 at 45, so one press there reaches
                		// 55 again.
                		if (charge2 < 50) {
                			setAction(1);
                			player.setAction(189);
                			setAnimState(4);
                    		charge2 = 45;
                			return;
                		}
                	}
                	break;
                }  
                case 6: { 
                	if (isAnimDone()) {
                		setAction(4);
                		setAnimState(7);
                		return;
                	}
                	break;
                }
                case 7: {
                	GameCanvas.removeActor(this);
                	break;
                }    
            }
    }
    
    
    /**
     * Sends command 44 to the player when it is inside this actor's window, unless the player is
     * in a state exempt for the current state.
     */
    private void updateBarrier() {
    	final Actor player = GameCanvas.player;
        boolean b = false;
    	// The horizontal window is half the coordsBase width on each side, and twice as wide in
    	// state 5.
    	int range = coordsBase[2] - coordsBase[0];
    	if (state == 5) {
    		range <<= 1; 
    	}
    	// This also requires player.birthTick <= birthTick <= player.birthTick +
    	// player.camOffsetY.
    	if (birthTick - player.birthTick >= 0 && player.birthTick + player.camOffsetY >= birthTick && Math.abs(posX - player.posX) <= range/2) {
    		b = true;
    	}
    	// Each state lists the player states it exempts; state 4 has no case and never triggers.
    	switch (state) {
        case 0: {
        	if (b && (player.state != 209 && player.state != 212 && player.state != 213)) {
        		GameCanvas.player.applyCommand(44, 0, 0, this);
        	}
            break;
        }
        case 1: {
        	if (b && (player.state != 209 && player.state != 215 && player.state != 216 && player.state != 217)) {
        		GameCanvas.player.applyCommand(44, 0, 0, this);
        	}
            break;
        }
        case 2: {
        	if (b && (player.state != 209 && player.state != 212 && player.state != 213)) {
        		GameCanvas.player.applyCommand(44, 0, 0, this);
        	}
            break;
        }
        case 3: {
        	if (b && (player.state != 209 && player.state != 215 && player.state != 216 && player.state != 217)) {
        		GameCanvas.player.applyCommand(44, 0, 0, this);
        	}
            break;
        }
        case 5: {
        	if (b && (player.state != 209 && player.state != 241 && player.state != 242 && player.state != 243 && player.state != 212 && player.state != 213)) {
        		GameCanvas.player.applyCommand(44, 0, 0, this);
        	}
            break;
        }
    	}
    }
    
    private void updateFallingObject() {
    	final Actor player = GameCanvas.player;
    	boolean b = false;
    	final int range = player.coordsBase[2] - player.coordsBase[0];
    	int diff = birthTick - player.birthTick;
    	// The horizontal test allows half the player's coordsBase width plus 15 pixels on each
    	// side.
    	if (((diff >= 0 && diff <= 768) || (diff < 0 && diff >= -768)) && Math.abs(posX - player.posX) < (range + 30) / 2) {
    		b = true;
    	}
    	timer++;
    	switch (state) {
            case 0: {
            	// attackX and attackY are set on every frame of the first animation and cleared
            	// once state 2 starts.
            	attackX = 7680;
            	attackY = 3840;
            	camOffsetY = player.camOffsetY;
            	if (isAnimDone()) {
                    setAction(1);
                    return;
                }
            	break;
            }
            case 1: {
            	if (isAnimDone()) {
            		camOffsetY = 0;
            		GameCanvas.playSfx(32, 1, 8);
                    setAction(2);
                    return;
                }
            	break;
            }
            case 2: {
            	attackX = -1;
            	attackY = -1;
            	// The command is applied on every frame of state 2 while in range, until the
            	// animation ends and the actor removes itself.
            	if (b && player.state != 209) {
            		player.applyCommand(44, 0, 0, this);
                }
            	if (isAnimDone()) {
                    GameCanvas.removeActor(this);
                }
                break;
            }
    	} 
    }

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
                        GameCanvas.clearInputState();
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
        sheet.paintTile(graphics, 0, 0, drawX, drawY, 0, 0, 0);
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
                        frame = this.sprite.map.getFrameCount(state) - 1;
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

    // the player is on the side this actor's back is to
    private boolean shouldTurn() {
        return (GameCanvas.player.posX >= posX) != facingLeft;
    }

    private void turn(boolean flip, boolean refresh) {
        if (flip) {
            facingLeft = !facingLeft;
            if (refresh) {
                updateBounds();
            }
        }
    }

    // stops the climb on the vertical axis; the horizontal speed is kept
    private void resetMotion() {
        velY = 0;
        accelY = 0;
    }

    // lets go of the wall: the fall of state 158 starts from rest
    private void dropDown() {
        landTimer = 0;
        blinkPending = false;
        velX = 0;
        velY = 0;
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
                    GameCanvas.clearInputState();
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
                checkSides(true, false, false, true);
                break;
            case 2:
                player.clearMotion();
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
                GameCanvas.clearInputState();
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
        checkSides(true, false, false, true);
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

   // gravity for an actor its owner moves: it falls until a solid tile is under its feet
   private void stepFall() {
      this.updateBounds();
      if (GameCanvas.getTile((this.bounds[0] + this.bounds[2] >> 1) / 18, (this.bounds[3] + 1) / 18) >= 10) {
         if (this.velY > 0) {
            this.posY = this.posY - this.bounds[3] + (this.bounds[3] + 1) / 18 * 18;
            this.fixedY = this.posY << 8;
            this.velY = 0;
         }
         this.accelY = 0;
      } else {
         this.accelY = 1024;
      }
   }

   // what update() does last, for the children this actor moves itself: bounds and the mirror bit
   private void postUpdate() {
      for (int i = 0; i < this.children.length; ++i) {
         Actor child = this.children[i];
         if (child != null) {
            child.updateBounds();
            if (child.facingLeft) {
               child.flags |= 1;
            } else {
               child.flags &= ~1;
            }
         }
      }
   }

   // Boss behaviour, run once per tick.
   private void updateBoss() {
      // State 0 skips the whole tick, including the tickA increment.
      if (this.state == 0) {
         return;
      }

      Actor player = GameCanvas.player;
      Actor companion = this.children[13];
      // Leaving a stage resets its tick and bounce counters; the comparison runs at the start of
      // the tick, so a stage set during one tick gets a fresh tickA on the next.
      if (lastStage != this.state2) {
         tickA = 0;
         moveCount = 0;
         lastStage = this.state2;
      }

      lastStage = this.state2;
      this.updateBounds();

      for (int i = 0; i < 6; ++i) {
         this.children[i].integrateMotion();
         this.children[i].stepFall();
         this.children[i].updateBouncer();
         if (companion != null && this.children[i].state2 == 20 && (i == 0 || i == 3)) {
            // The reach box extends 19 px ahead of the crawler's motion, so the companion is
            // knocked back just before the crawler touches it.
            int[] reach = new int[]{this.children[i].bounds[0] + (this.children[i].velX < 0 ? -19 : 0), this.children[i].bounds[1], this.children[i].bounds[2] + (this.children[i].velX > 0 ? 19 : 0), this.children[i].bounds[3]};
            if (intersects(reach, companion.bounds) && companion.state != 16) {
               // The companion turns to face the crawler that hit it.
               companion.facingLeft = this.children[i].velX > 0;
               companion.changeAnimWithFrame(520, 16);
            }
         }
      }

      Actor target = GameCanvas.player;
      if (this.children[12] != null) {
         // While a projectile exists, a player whose state passes isSolidTile is set to action 56,
         // unless already in state 97.
         if (isSolidTile(target.state) && target.state != 97) {
            target.setAction(56);
         }

         Actor projectile = this.children[12];
         // children[0] of the projectile marks its phase: this actor means it is flying to the
         // boss, the target means it is homing on the player, and null means it was deflected back
         // at the boss.
         if (projectile.children[0] == this) {
            projectile.integrateMotion();
            projectile.updateBounds();
            if (intersects(this.bounds, projectile.bounds)) {
               int dx = target.posX - projectile.posX << 8;
               int dy = target.posY - projectile.posY << 8;
               int distance = approxDistance(dx, dy);
               // Both components are scaled by the same 2816 / distance factor, so the projectile
               // follows (dx, dy) at a speed set by 2816.
               projectile.velX = GameCanvas.fixedDivide(GameCanvas.fixedMultiply(2816, dx), distance);
               projectile.velY = GameCanvas.fixedDivide(GameCanvas.fixedMultiply(2816, dy), distance);
               // counters[0] and [1] hold the position in 1/256 px while the projectile homes on
               // the target. At 2816 per tick it moves 11 px: a counter of 25600 (x = 100) becomes
               // 28416, which is 111 px.
               projectile.counters[0] = projectile.posX << 8;
               projectile.counters[1] = projectile.posY << 8;
               projectile.children[0] = target;
               this.setAction(18);
               this.updateBounds();
               ++this.delay;
            }

            if (target.dead) {
               target.actionDone = true;
            }
         } else if (projectile.children[0] == target) {
            projectile.moveProjectile(projectile.counters[0] + projectile.velX >> 8, projectile.counters[1] + projectile.velY >> 8, 5041, 4);
            projectile.updateBounds();
            int[] catchBox = new int[4];
            // The catch box is sprite frame 97 placed at the player, widened by 15 px on each side
            // and 15 px up, and stretched 30 px down.
            target.sprite.computeBounds(catchBox, 97, 2, 1, target.flags, 0, 0);
            catchBox[0] += target.posX - 15;
            catchBox[1] += target.posY - 15;
            catchBox[2] += target.posX + 15;
            catchBox[3] += target.posY + 30;
            if (target.state == 97 || target.state == 98) {
               target.facingLeft = projectile.posX < target.posX;
            }

            // Outside states 97 and 98, or outside the catch box, the projectile can only hit the
            // player; a hit drops it for good.
            if (target.state != 97 && target.state != 98 || !intersects(projectile.bounds, catchBox)) {
               if (intersects(target.bounds, projectile.bounds)) {
                  target.applyCommand(4, 0, 0, projectile);
                  target.releaseTarget();
                  this.children[12] = null;
                  projectile = null;
               }
            } else {
               // Deflected: send the projectile back at this actor's centre.
               int centerX = this.bounds[0] + this.bounds[2] >> 1;
               int centerY = this.bounds[1] + this.bounds[3] >> 1;
               int dx = centerX - projectile.posX << 8;
               int dy = centerY - projectile.posY << 8;
               int distance = approxDistance(dx, dy);
               projectile.velX = GameCanvas.fixedDivide(GameCanvas.fixedMultiply(2816, dx), distance);
               projectile.velY = GameCanvas.fixedDivide(GameCanvas.fixedMultiply(2816, dy), distance);
               projectile.children[0] = null;
               target.releaseTarget();
            }
         } else if (projectile.children[0] == null) {
            projectile.integrateMotion();
            projectile.updateBounds();
            if (intersects(this.bounds, projectile.bounds)) {
               this.children[12] = null;
               projectile = null;
               this.changeAnimWithFrame(50, 4);
               GameCanvas.playSfx(49, 1, 4);
               this.updateBounds();
            }
         }

         if (projectile != null) {
            // The camera leads the projectile: it sits at three quarters of the view width when it
            // is right of the player, and at one quarter otherwise. The y value is capped so the
            // player stays in view.
            int camX = projectile.posX > target.posX ? projectile.posX - Settings.viewWidth * 3 / 4 : projectile.posX - Settings.viewWidth / 4;
            int camY = projectile.posY - Settings.viewHeight / 2;
            int limitY = target.posY - Settings.cameraOffsetY;
            GameCanvas.setCameraTarget(camX, Math.min(camY, limitY), 20, 0, GameCanvas.cameraZoom);
         }

         // A projectile that leaves the arena is dropped, and the boss falls back to stage 45.
         if (projectile != null && !pointInRect(projectile.posX, projectile.posY, barEdges)) {
            this.children[12] = null;
            target.releaseTarget();
            this.changeAnimWithFrame(45, 5);
            this.updateBounds();
         }
      }

      if (companion != null) {
         companion.integrateMotion();
         switch (companion.state2) {
            case 500:
               companion.flags &= -33;
               companion.flags |= 16;
               // Mode 6 picks the harder values: bufferSize is the bounce speed passed to aimAt
               // (3840 instead of 2560), and stateOffset is the tick at which bouncing ends.
               GameConfig.stateOffset = GameCanvas.currentMode == 6 ? Settings.bounceTicksHard : Settings.bounceTicks;
               GameConfig.bufferSize = GameCanvas.currentMode == 6 ? 3840 : 2560;
               break;
            case 515: {
               int[] area = new int[4];
               companion.velX = 0;
               boolean onPlatform = false;

               for (int i = 6; i < 6 + pathLength; ++i) {
                  area[0] = this.children[i].bounds[0] - 1;
                  area[1] = this.children[i].bounds[1] - 45;
                  area[2] = this.children[i].bounds[2] + 1;
                  area[3] = this.children[i].bounds[3];
                  if (intersects(this.children[i].bounds, companion.bounds)) {
                     onPlatform = true;
                  }
               }

               // The companion keeps walking at 1024 in the direction it faces while it overlaps
               // any path child, and switches to 530 once it is off them.
               if (onPlatform) {
                  companion.velX = companion.facingLeft ? -1024 : 1024;
                  break;
               }

               companion.changeAnimWithFrame(530, 0);
               break;
            }
            case 520:
               if (companion.onGround) {
                  companion.alignCenter(0);
                  companion.setAnimState(530);
               }
               break;
            case 540: {
               companion.velX = 0;
               int[] nearArea = new int[]{this.bounds[0] - 120, this.bounds[1] - 75, this.bounds[2] + 120, this.bounds[3] + 120};
               // The boss counts as coming right only while it moves right and its centre is still
               // left of the companion's left edge; coming left is the mirror case.
               boolean comingRight = this.velX > 0 && this.bounds[0] + this.bounds[2] >> 1 < companion.bounds[0];
               boolean comingLeft = this.velX < 0 && this.bounds[0] + this.bounds[2] >> 1 > companion.bounds[2];
               boolean movingDown = this.velY > 0;
               // Inside the zone around the boss (120 px to each side and below, 75 px above) the
               // companion runs the same way the boss is heading; outside it, the direction also
               // depends on whether the boss is falling.
               if (intersects(nearArea, companion.bounds)) {
                  if (comingRight) {
                     companion.velX = 1024;
                  } else if (comingLeft) {
                     companion.velX = -1024;
                  }
               } else if (comingRight) {
                  companion.velX = movingDown ? 1024 : -1024;
               } else if (comingLeft) {
                  companion.velX = movingDown ? -1024 : 1024;
               }

               // Keeps the companion at least 22 px inside each arena edge.
               if (companion.posX > barEdges[2] - 22 && companion.velX > 0) {
                  companion.velX = 0;
               }

               if (companion.posX < barEdges[0] + 22 && companion.velX < 0) {
                  companion.velX = 0;
               }

               if (companion.velX != 0) {
                  companion.facingLeft = companion.velX < 0;
                  companion.setAction(1);
                  break;
               }

               companion.facingLeft = companion.posX > this.posX;
               companion.setAction(0);
               break;
            }
            case 550: {
               int middleX = barEdges[2] + barEdges[0] >> 1;
               companion.velX = 0;
               // The 15 px dead zone on each side of the middle stops the companion from hunting
               // back and forth around it.
               if (companion.posX > middleX + 15) {
                  companion.velX = -512;
               } else if (companion.posX < middleX - 15) {
                  companion.velX = 512;
               }

               if (companion.velX != 0) {
                  companion.facingLeft = companion.velX < 0;
                  companion.setAction(1);
                  break;
               }

               companion.facingLeft = companion.posX > this.posX;
               companion.setAction(0);
               break;
            }
            default:
               break;
         }
      }

      this.postUpdate();
      if (this.children[12] == null) {
         int camX = (player.posX + this.posX >> 1) - Settings.screenWidth / 2;
         // The camera starts at the midpoint between the player and the boss and is then shifted
         // so that the player's bounds keep 21 px of margin on both sides.
         if (camX + Settings.screenWidth < player.bounds[2] + 21) {
            camX = player.bounds[2] + 21 - Settings.screenWidth;
         }

         if (camX > player.bounds[0] - 21) {
            camX = player.bounds[0] - 21;
         }

         int midY = player.posY + this.posY >> 1;
         int limitY = player.posY - Settings.cameraOffsetY;
         int camY = Math.min(midY, limitY);
         if (this.state2 > 0) {
            GameCanvas.setCameraTarget(camX, camY, 20, 0, GameCanvas.cameraZoom);
         }
      }

      switch (this.state2) {
         case 0:
            pathLength = GameCanvas.currentMode == 6 ? 6 : 4;
            this.flags &= -33;
            this.flags |= 16;
            lastStage = this.state2;
            // tickA is also incremented at the end of updateBoss, so in this stage it rises by two
            // per tick and the arena probe runs on the third tick.
            if (tickA++ >= 3) {
               this.changeAnimWithFrame(60, 6);
               // The top edge is probed first because the left and right probes run at that
               // height; each direction argument matches the barEdges index it fills.
               barEdges[1] = scanForWall(this.posX, this.posY, 20, 1);
               barEdges[0] = scanForWall(this.posX, barEdges[1], 20, 0);
               barEdges[2] = scanForWall(this.posX, barEdges[1], 20, 2);
               barEdges[3] = scanForWall(this.posX, this.posY, 20, 3);

               for (int i = 0; i < GameCanvas.actorCount; ++i) {
                  Actor actor = GameCanvas.actors[i];
                  // The companion is the first listed actor with kind2 118 and is kept in
                  // children[13].
                  if (actor != null && actor.kind2 == 118) {
                     this.children[13] = actor;
                     companion = actor;
                     break;
                  }
               }

               companion.setAnimState(500);
               companion.velY = 0;
               companion.velX = 0;
            }
            break;
         case 10:
            companion.setAnimState(540);
            // While the boss is in state 8, tickA is held down, so the bounce timer only starts
            // after it leaves that state.
            if (this.state == 8) {
               GameCanvas.setCameraTarget(this.posX - (Settings.viewWidth << 1) / 4, this.posY - Settings.viewHeight / 2, 20, 0, GameCanvas.cameraZoom);
               if (this.onGround) {
                  this.setAction(15);
               }

               tickA = 0;
               break;
            }

            // Bouncing runs from bounceStartTicks until stateOffset, which stage 500 set from the
            // game mode.
            if (tickA >= Settings.bounceStartTicks) {
               if (tickA >= GameConfig.stateOffset) {
                  this.setAnimState(70);
                  companion.setAnimState(550);
                  companion.facingLeft = companion.posX > barEdges[0] + barEdges[2] >> 1;
                  break;
               }

               if (player.state != 44 && intersects(this.bounds, player.bounds)) {
                  player.applyCommand(4, 2, 0, this);
               }

               // First bounce: aim at the left wall, level with the player.
               if (moveCount == 0) {
                  int hitX = this.posX - this.bounds[0] + barEdges[0];
                  int distSelf = Math.abs(hitX - this.posX);
                  int distPlayer = Math.abs(player.posX - hitX);
                  // Interpolates the wall hit height between the boss's bottom edge and the
                  // player's height, in proportion to how far each is from the wall, with 8
                  // fractional bits and +128 to round. Example: the player is 60 below the bottom
                  // edge, distSelf is 100 and distPlayer is 50, so (6000 << 8) / 150 = 10240, plus
                  // 128 gives 10368, shifted down by 8 gives 40.
                  int offsetY = ((player.posY - this.bounds[3]) * distSelf << 8) / (distSelf + distPlayer) + 128 >> 8;
                  int hitY = this.posY - this.bounds[3] + this.bounds[3] + offsetY;
                  this.aimAt(GameConfig.bufferSize, hitX << 8, hitY << 8);
                  ++moveCount;
               }

               // Wall contacts whose count is not a multiple of three are plain mirror bounces;
               // every third contact falls through and re-aims at the player.
               if (moveCount % 3 != 0) {
                  if (this.bounds[0] < barEdges[0] && this.velX < 0 || this.bounds[2] > barEdges[2] && this.velX > 0) {
                     int side = this.bounds[0] < barEdges[0] && this.velX < 0 ? 0 : 2;
                     int oldX = this.posX;
                     // Snaps the leading edge onto the wall and moves the other axis back along
                     // the same velocity ratio, so the path stays on a straight line before the
                     // velocity is flipped.
                     this.posX = this.posX - this.bounds[side] + barEdges[side];
                     this.posY -= this.velY * (oldX - this.posX) / this.velX;
                     this.setPixelPos(this.posX, this.posY);
                     this.updateBounds();
                     this.velX = -this.velX;
                     ++moveCount;
                  }

                  if (this.bounds[1] < barEdges[1] && this.velY < 0 || this.bounds[3] > barEdges[3] && this.velY > 0) {
                     int side = this.bounds[1] < barEdges[1] && this.velY < 0 ? 1 : 3;
                     int oldY = this.posY;
                     this.posY = this.posY - this.bounds[side] + barEdges[side];
                     this.posX -= this.velX * (oldY - this.posY) / this.velY;
                     this.setPixelPos(this.posX, this.posY);
                     this.updateBounds();
                     this.velY = -this.velY;
                     ++moveCount;
                  }
                  break;
               }

               // Later checks overwrite earlier ones, so a side wall wins over the top or bottom,
               // and the right wall wins over the left.
               int wall = -1;
               if (this.bounds[1] < barEdges[1] && this.velY < 0) {
                  wall = 1;
               }

               if (this.bounds[3] > barEdges[3] && this.velY > 0) {
                  wall = 3;
               }

               if (this.bounds[0] < barEdges[0] && this.velX < 0) {
                  wall = 0;
               }

               if (this.bounds[2] > barEdges[2] && this.velX > 0) {
                  wall = 2;
               }

               int nextWall = -1;
               switch (wall) {
                  case 0:
                     this.velX = -this.velX;
                     ++moveCount;
                     if (this.velY < 0 && player.posX > barEdges[0] && player.posY > barEdges[1]) {
                        nextWall = 1;
                     } else if (this.velY > 0 && player.posX > barEdges[0] && player.posY < barEdges[3]) {
                        nextWall = 3;
                     } else {
                        nextWall = 2;
                     }
                     break;
                  case 1:
                     this.velY = -this.velY;
                     ++moveCount;
                     if (this.velX < 0 && player.posY > barEdges[1] && player.posX > barEdges[0]) {
                        nextWall = 0;
                     } else if (this.velX > 0 && player.posY > barEdges[1] && player.posX < barEdges[2]) {
                        nextWall = 2;
                     } else {
                        nextWall = 3;
                     }
                     break;
                  case 2:
                     this.velX = -this.velX;
                     ++moveCount;
                     if (this.velY < 0 && player.posX < barEdges[2] && player.posY > barEdges[1]) {
                        nextWall = 1;
                     } else if (this.velY > 0 && player.posX < barEdges[2] && player.posY < barEdges[1]) {
                        nextWall = 3;
                     } else {
                        nextWall = 0;
                        this.velX = -this.velX;
                        ++moveCount;
                     }
                     break;
                  case 3:
                     this.velY = -this.velY;
                     ++moveCount;
                     if (this.velX < 0 && player.posY < barEdges[3] && player.posX > barEdges[0]) {
                        nextWall = 0;
                     } else if (this.velX > 0 && player.posY < barEdges[1] && player.posX < barEdges[2]) {
                        nextWall = 2;
                     } else {
                        nextWall = 1;
                     }
                     break;
                  default:
                     break;
               }

               switch (nextWall) {
                  case 0:
                  case 2: {
                     int hitX = this.posX - this.bounds[nextWall] + barEdges[nextWall];
                     int distSelf = Math.abs(hitX - this.posX);
                     int distPlayer = Math.abs(player.posX - hitX);
                     int edgeY = this.velY > 0 ? this.bounds[3] : this.bounds[1];
                     int offsetY = ((player.posY - edgeY) * distSelf << 8) / (distSelf + distPlayer) + 128 >> 8;
                     int hitY = this.posY + offsetY;
                     // After a bounce off the top, never aim upward again, and after the bottom
                     // never downward; the 2 px nudge keeps the new heading off the horizontal.
                     if (wall == 1 && hitY < this.posY) {
                        hitY = this.posY + 2;
                     }

                     if (wall == 3 && hitY > this.posY) {
                        hitY = this.posY - 2;
                     }

                     this.aimAt(GameConfig.bufferSize, hitX << 8, hitY << 8);
                     break;
                  }
                  case 1:
                  case 3: {
                     int hitY = this.posY - this.bounds[nextWall] + barEdges[nextWall];
                     int distSelf = Math.abs(hitY - this.posY);
                     int distPlayer = Math.abs(player.posY - hitY);
                     int offsetX = ((player.posX - this.posX) * distSelf << 8) / (distSelf + distPlayer) + 128 >> 8;
                     int hitX = this.posX + offsetX;
                     // After a right-wall bounce the aim is never to the right, and after a
                     // left-wall bounce never to the left.
                     if (wall == 2 && hitX > this.posX) {
                        hitX = this.posX - 2;
                     }

                     if (wall == 0 && hitX < this.posX) {
                        hitX = this.posX + 2;
                     }

                     this.aimAt(GameConfig.bufferSize, hitX << 8, hitY << 8);
                     break;
                  }
                  default:
                     break;
               }
            }
            break;
         case 17: {
            if (tickA == 0) {
               // delay is 7 plus an even offset, so the anchor pair always starts at an odd stats
               // index.
               this.delay = 7 + (GameCanvas.randomRange(0, 2) << 1);
            }

            int destX = (this.delay == 7 ? -81 : 121) + (GameCanvas.findActorById(this.stats[this.delay]).posX + GameCanvas.findActorById(this.stats[this.delay + 1]).posX >> 1);
            if (this.moveTo(destX << 8, -1, 2816, 2816, true, false)) {
               this.changeAnimWithFrame(18, 7);
            }
            break;
         }
         case 18:
            if (this.state == 7 && this.frame <= 6) {
               break;
            }

            this.children[0].posX = this.posX + (this.facingLeft ? 34 : -108);
            this.children[0].posY = this.posY;
            this.children[3].posX = this.posX + (this.facingLeft ? 108 : -34);
            this.children[3].posY = this.posY;
            this.children[0].changeAnimWithFrame(5, 9);
            this.children[3].changeAnimWithFrame(5, 9);
            this.setAnimState(19);
            break;
         case 19: {
            if (this.state == 7 && this.onGround) {
               this.setAction(1);
            }

            boolean firstArrived = this.children[0].moveTo(GameCanvas.findActorById(this.stats[this.delay]).posX << 8, GameCanvas.findActorById(this.stats[this.delay]).posY << 8, 2048, 4096, true, true);
            boolean secondArrived = this.children[3].moveTo(GameCanvas.findActorById(this.stats[this.delay + 1]).posX << 8, GameCanvas.findActorById(this.stats[this.delay + 1]).posY << 8, 2048, 4096, true, true);
            if (firstArrived && secondArrived) {
               this.setAnimState(20);
            }
            break;
         }
         case 20: {
            if (this.state == 7 && this.onGround) {
               this.setAction(1);
            }

            // delay, chosen in stage 17, indexes stats: stats[delay] and stats[delay + 1] are the
            // actor ids of the left and right anchors.
            int leftAnchor = this.delay;
            int rightAnchor = leftAnchor + 1;
            lastCrawlTick = GameCanvas.animFrame;

            for (int i = 0; i < 6; ++i) {
               this.children[i].setAnimState(20);
               this.children[i].setAction(9 + i % 3);
               this.children[i].velY = 0;
               this.children[i].updateBounds();
               if (i < 3) {
                  this.children[i].velX = 768;
                  this.children[i].posY = this.children[i].posY - this.children[i].bounds[3] + barEdges[3];
                  // Bounds are measured at the boss's position so that the next line can put the
                  // child's bottom edge on the arena floor at the anchor's x.
                  this.children[i].setPixelPos(this.posX, this.posY);
                  this.children[i].updateBounds();
                  this.children[i].setPixelPos(GameCanvas.findActorById(this.stats[leftAnchor]).posX, this.children[i].posY - this.children[i].bounds[3] + barEdges[3]);

                  // Pre-steps each crawler so that they leave staggered: children 0 and 3 get 15
                  // steps, 1 and 4 get 10, and 2 and 5 get 5.
                  for (int step = 0; step < (3 - i) * 5; ++step) {
                     this.children[i].integrateMotion();
                     this.children[i].stepFall();
                  }

                  this.children[i].velY = 0;
                  this.children[i].velX = 1280;
               } else {
                  this.children[i].velX = -768;
                  this.children[i].posY = this.children[i].posY - this.children[i].bounds[3] + barEdges[3];
                  this.children[i].setPixelPos(this.posX, this.posY);
                  this.children[i].updateBounds();
                  this.children[i].setPixelPos(GameCanvas.findActorById(this.stats[rightAnchor]).posX, this.children[i].posY - this.children[i].bounds[3] + barEdges[3]);

                  for (int step = 0; step < (6 - i) * 5; ++step) {
                     this.children[i].integrateMotion();
                     this.children[i].stepFall();
                  }

                  this.children[i].velY = 0;
                  this.children[i].velX = -1280;
               }
            }

            this.setAnimState(21);
            GameCanvas.playSfx(59, 1, 8);
            break;
         }
         case 21:
            if (this.state == 7 && this.onGround) {
               this.setAction(1);
            }

            if (tickA >= 60) {
               for (int i = 0; i < 6; ++i) {
                  this.children[i].setAnimState(0);
               }

               int camX = this.posX - (Settings.viewWidth << 1) / 4;
               GameCanvas.setCameraTarget(camX, this.posY - Settings.viewHeight / 2, 20, 0, GameCanvas.cameraZoom);
               // While the camera is still 20 px or more from its target and not near either arena
               // limit, this stage waits.
               if (Math.abs(GameCanvas.cameraX2 - camX) >= 20 && Math.abs(GameCanvas.cameraX2 - barEdges[0]) >= 20 && GameCanvas.cameraX2 > barEdges[0]
                     && Math.abs(GameCanvas.cameraX2 - (barEdges[2] - 320)) >= 20 && GameCanvas.cameraX2 < barEdges[2] - 320) {
                  break;
               }

               this.changeAnimWithFrame(10, 8);
               GameCanvas.playSfx(59, 1, 8);
            }
            break;
         case 39:
            if (tickA >= Settings.throwDelayTicks) {
               this.setAnimState(40);
            }
            break;
         case 40: {
            player.facingLeft = player.posX > companion.posX;
            int startX = companion.facingLeft ? companion.posX + 10 : companion.posX - 10;
            int startY = companion.posY - 38;
            int camX = startX > player.posX ? startX - Settings.viewWidth * 3 / 4 : startX - Settings.viewWidth / 4;
            int camY = startY - Settings.viewHeight / 2;
            int limitY = player.posY - Settings.cameraOffsetY;
            GameCanvas.setCameraTarget(camX, Math.min(camY, limitY), 20, 0, GameCanvas.cameraZoom);
            // Launches once the camera has settled within 20 px, or is pinned against an arena
            // edge and cannot move further.
            if (GameCanvas.cameraX2 < barEdges[0] + 30 && camX < GameCanvas.cameraX2 || GameCanvas.cameraX2 > barEdges[2] - 320 - 30 && camX > GameCanvas.cameraX2
                  || Math.abs(GameCanvas.cameraX2 - camX) <= 20) {
               companion.setAction(11);
               if (companion.state == 11) {
                  // After throw action 11 the companion must land before the projectile spawns.
                  if (!companion.onGround) {
                     break;
                  }

                  companion.setAction(0);
               }

               this.children[12] = null;
               if (this.children[12] == null) {
                  this.children[12] = spawnChild(-1, 8, 4, 302);
                  this.children[12].posX = startX;
                  this.children[12].posY = startY;
                  this.children[12].children = new Actor[1];
                  this.children[12].counters = new int[3];
                  // The new projectile starts in its first phase, flying at the boss's centre.
                  this.children[12].children[0] = this;
                  int dx = (this.bounds[0] + this.bounds[2] >> 1) - this.children[12].posX << 8;
                  int dy = (this.bounds[1] + this.bounds[3] >> 1) - this.children[12].posY << 8;
                  int distance = approxDistance(dx, dy);
                  this.children[12].velX = GameCanvas.fixedDivide(GameCanvas.fixedMultiply(2816, dx), distance);
                  this.children[12].velY = GameCanvas.fixedDivide(GameCanvas.fixedMultiply(2816, dy), distance);
                  this.children[12].flags = this.flags;
               }

               this.delay = 0;
               this.setAnimState(41);
               GameCanvas.playSfx(26, 1, 8);
            }
            break;
         }
         case 41:
            if (this.state == 18 && this.onGround) {
               this.setAction(2);
            }

            if (this.children[12] == null) {
               this.setAnimState(45);
            }
            break;
         case 45:
            if (this.onGround) {
               this.changeAnimWithFrame(60, 6);
            }
            break;
         case 50:
            if (this.onGround) {
               // Each returned projectile costs 50 health, applied on landing; a positive
               // stats[11] names the level started on defeat.
               this.health -= 50;
               if (this.health <= 0) {
                  GameCanvas.playSfx(48, 1, 4);
                  if (this.stats[11] > 0) {
                     this.sprite.setFlags(0);
                     GameCanvas.startEvent(GameCanvas.findEvent(this.stats[11]));
                  }

                  GameCanvas.removeActor(this);
                  break;
               }

               this.changeAnimWithFrame(45, 5);
            }
            break;
         case 60:
            companion.updateBounds();

            for (int i = 6; i < 6 + pathLength; ++i) {
               // Only idle children (state2 <= 0) are placed again; children already in play keep
               // their positions.
               if (this.children[i].state2 <= 0) {
                  this.children[i].changeAnimWithFrame(5, 14);
                  this.children[i].posY = barEdges[3];
                  // Spacing is a third wider than an even split of the arena. Example: a width of
                  // 480 with pathLength 4 gives 480 / 4 = 120, 120 * 24 = 2880, 2880 / 18 = 160,
                  // so the offsets are -320, -160, 0 and 160, and any child outside the arena
                  // wraps by 640.
                  int spacing = (barEdges[2] - barEdges[0]) / pathLength * 24 / 18;
                  this.children[i].posX = player.posX + (i - 6 - pathLength / 2) * spacing;
                  if (this.children[i].posX < barEdges[0]) {
                     this.children[i].posX += pathLength * spacing;
                  }

                  if (this.children[i].posX > barEdges[2]) {
                     this.children[i].posX -= pathLength * spacing;
                  }
               }

               this.children[i].updateBounds();
               if (intersects(companion.bounds, this.children[i].bounds)) {
                  // A companion within 100 px of an arena edge is turned to walk back toward the
                  // middle.
                  if (companion.posX > barEdges[2] - 100) {
                     companion.facingLeft = true;
                  }

                  if (companion.posX < barEdges[0] + 100) {
                     companion.facingLeft = false;
                  }

                  companion.changeAnimWithFrame(515, 1);
               }
            }

            this.setAnimState(65);
            GameCanvas.playSfx(59, 1, 8);
            break;
         case 65:
            if (this.state == 6 && this.onGround) {
               this.setAction(1);
            }

            // children[6] paces every child in the path: state 5 lasts 20 ticks, state 10 lasts
            // until it lands, and state 20 lasts 40 ticks, after which the boss goes to stage 17.
            if (this.children[6].state2 == 5 && tickA >= 20) {
               for (int i = 6; i < 6 + pathLength; ++i) {
                  this.children[i].changeAnimWithFrame(10, 12);
               }

               tickA = 0;
            }

            if (this.children[6].state2 == 10 || this.children[6].state2 == 20) {
               for (int i = 6; i < 6 + pathLength; ++i) {
                  this.children[i].updateBounds();
                  if (intersects(this.children[i].bounds, player.bounds)) {
                     player.applyCommand(4, 0, 0, this.children[i]);
                     // When set, these flags push the player 1 px clear of the child on that side,
                     // and they are cleared once used.
                     if (leftBlocked) {
                        player.posX = this.children[i].bounds[2] + player.posX - player.bounds[0] + 1;
                        leftBlocked = false;
                     }

                     if (rightBlocked) {
                        player.posX = this.children[i].bounds[0] + player.posX - player.bounds[2] - 1;
                        rightBlocked = false;
                     }

                     this.children[i].resolveCollision(false, true);
                  }
               }
            }

            if (this.children[6].state2 == 10 && this.children[6].onGround) {
               for (int i = 6; i < 6 + pathLength; ++i) {
                  this.children[i].changeAnimWithFrame(20, 13);
               }

               tickA = 0;
            }

            if (this.children[6].state2 == 20 && tickA >= 40) {
               for (int i = 6; i < 6 + pathLength; ++i) {
                  this.children[i].setAnimState(0);
               }

               this.setAnimState(17);
            }
            break;
         case 70:
            if (this.moveTo(this.stats[2] << 8, this.stats[3] << 8, 2816, 5632, true, true)) {
               this.changeAnimWithFrame(39, 2);
               GameCanvas.playSfx(59, 1, 8);
               companion.changeAnimWithFrame(530, 0);
               companion.velX = 0;
            }
            break;
         default:
            break;
      }

      // Counts the tick for the stage that is now current.
      ++tickA;
   }

  private void updateBossHelper() {
    Actor self = GameCanvas.player;
    // flags takes the facing from before this tick's facePlayer.
    this.flags = (this.facingLeft) ? 1 : 0;
    updateBounds();
    facePlayer();
    // The facing from facePlayer is inverted. Every facePlayer call in this file is followed
    // by the same flip.
    this.facingLeft = (!this.facingLeft);
    switch (this.state2) {
      case 10:
        if (this.onGround) {
          setAnimState(11);
        }
        break;
      case 20:
        alignToPlayer();
        if (this.distance < 41) {
          changeAnimWithFrame(30, 2);
        } else {
          // In 8-bit fixed point (fixedY = posY << 8), 512 is 2.0 px per tick, 1536 is 6.0 and
          // 2816 is 11.0.
          this.velX = this.facingLeft ? -512 : 512;
        }
        break;
      case 11:
        alignToPlayer();
        if (this.distance < 41) {
          changeAnimWithFrame(30, 2);
        } else {
          changeAnimWithFrame(20, 19);
        }
        break;
      case 30:
        this.velX = 0;
        if (intersects(this.hitBox, self.bounds)) {
          if ((GameCanvas.player.state == 60) && isPlayerBehind()) {
            GameCanvas.player.applyCommand(34, 0, 0, this);
          } else {
            self.applyCommand(4, 0, 0, this);
          }
          paused = false;
        }
        if (this.state == 2 && this.onGround) {
          setAction(31);
        }
        if (this.state == 31 && this.onGround) {
          changeAnimWithFrame(11, 0);
        }
        break;
      case 40:
        this.velX = 0;
        if (GameCanvas.animFrame - this.timer >= 7) {
          setAnimState(0);
        }
        // Returning skips the isTouchingEnemy check, so a stunned helper's timer is not stamped
        // again. After 7 animFrames it goes to state 0.
        return;
      default:
        break;
    }
    if (isTouchingEnemy()) {
      changeAnimWithFrame(40, 0);
      this.timer = GameCanvas.animFrame;
    }
  }

  /**
   * Boss update. children[0] is the thrown projectile, 1 and 2 are helpers ticked by updateBossHelper,
   * and 3 to 20 hold up to 18 minions packed from slot 3.
   */
  private void updateFinalBoss() {
    Actor self = GameCanvas.player;
    Actor projectile;
    if ((projectile = this.children[0]) != null) {
      projectile.integrateMotion();
      Actor player = GameCanvas.player;
      if (projectile.state == 1) {
        if (projectile.onGround) {
          this.children[0] = null;
        }
      } else {
        projectile.updateBounds();
        // Zero-width bounds never hit, and a player in state 44 is skipped. A hit holds the player
        // in state 267, which states 21 and 22 wait on.
        if (projectile.bounds[0] != projectile.bounds[2] && intersects(player.bounds, projectile.bounds) && player.state != 44) {
          player.setAction(267);
          clearMotion();
          paused = true;
          bonusCount = Integer.MAX_VALUE;
          projectile.setAction(1);
          projectile.velY = 0;
          projectile.velX = 0;
          player.releaseTarget();
        }
        boolean landed;
        if (projectile.velY > 0) {
          landed = projectile.snapToGround(10, -1, projectile.state);
        } else {
          int prevAnim = projectile.state;
          // Centre column of the projectile; tiles are 18 px, so bounds 36 to 54 give column 2.
          int tileX = (projectile.bounds[0] + projectile.bounds[2] >> 1) / 18;
          // Tile values of 10 and above count as solid overhead.
          if (GameCanvas.getTile(tileX, (projectile.bounds[1] - 1) / 18) >= 10) {
            // Walk down through the solid tiles and place the top edge just below them
            int tileY;
            for (tileY = (projectile.bounds[1] - 1) / 18; GameCanvas.getTile(tileX, tileY + 1) >= 10 && tileY < 1024; tileY++) {}
            projectile.changeAnimWithFrame(-1, prevAnim);
            projectile.updateBounds();
            // Places the top edge on row tileY * 18 + 17, the last pixel row of that tile. For
            // example, tileY 3 gives 71.
            projectile.posY = projectile.posY - projectile.bounds[1] + (tileY * 18 + 18 - 1);
            // fixedY is posY in 8-bit fixed point and is rewritten so both agree after the snap.
            projectile.fixedY = projectile.posY << 8;
            projectile.accelY = 0;
            projectile.velY = 0;
            landed = true;
          } else {
            landed = false;
          }
        }
        // A sideways snap is tried only when the vertical check did not land it.
        if (!landed) {
          landed = projectile.snapToWall(10, -1, projectile.state, (projectile.velX < 0));
        }
        if (landed) {
          projectile.setAction(1);
          projectile.velY = 0;
          projectile.velX = 0;
        }
      }
    }
    if (this.children[1] != null && this.children[1].state2 != 0) {
      this.children[1].integrateMotion();
      this.children[1].updateBossHelper();
    }
    if (this.children[2] != null && this.children[2].state2 != 0) {
      this.children[2].integrateMotion();
      this.children[2].updateBossHelper();
    }
    if (this.children[3] != null) {
      // The first empty slot ends the minion list.
      for (int i = 3; i < 21 && this.children[i] != null; i++) {
        this.children[i].integrateMotion();
        Actor minion = this.children[i];
        Actor player = GameCanvas.player;
        switch (minion.state2) {
          case 10:
            minion.updateBounds();
            // A tile value of 12 or more under a minion's feet stops its fall.
            if (GameCanvas.getTile(minion.posX / 18, minion.bounds[3] / 18) >= 12) {
              minion.changeAnimWithFrame(20, 2);
              minion.velY = 0;
            }
            if (intersects(minion.bounds, player.bounds)) {
              player.applyCommand(4, 0, 0, minion);
              minion.changeAnimWithFrame(20, 2);
              minion.velY = 0;
            }
            for (int j = 0; j < GameCanvas.actorCount; j++) {
              Actor other;
              if ((other = GameCanvas.actors[j]) != null && other.kind2 == 98 && other.state != 5 && intersects(other.bounds, minion.bounds)) {
                minion.changeAnimWithFrame(20, 2);
                minion.velY = 0;
                other.setAction(13);
              }
            }
            break;
          case 20:
            if (minion.onGround) {
              minion.setAnimState(0);
            }
            break;
          default:
            break;
        }
      }
    }
    updateBounds();
    self.updateBounds();
    // Frames the midpoint while the player is within viewWidth - 22 px. For example, posX 300 and
    // player centre 200 give cameraLeft 250 - viewWidth / 2.
    if (this.state2 != 0) {
      int i = this.posX;
      int j = self.bounds[0] + self.bounds[2] >> 1;
      if (Math.abs(i - j) <= Settings.viewWidth - 22) {
        int cameraLeft = (j + i >> 1) - (Settings.viewWidth >> 1);
        GameCanvas.setCameraTarget(cameraLeft, this.posY - Settings.viewOffsetY, 20, 0, GameCanvas.cameraZoom);
      } else {
        // The facing is swapped only for the camera call and then restored, so the player's real
        // facing is unchanged.
        boolean savedFacing = self.facingLeft;
        self.facingLeft = (this.posX < self.posX);
        self.computeCameraPosition(true);
        self.facingLeft = savedFacing;
      }
    }
    switch (this.state2) {
      case 0:
        // State 0 waits for action 22. It then measures the walls 20 px around into barEdges,
        // where 0 is the left edge and 2 the right, and resets the path and fallback statics.
        if (this.state != 22) {
          return;
        }
        pathStartA = -1;
        pathStartB = -1;
        fallbackState = -1;
        fallbackArg = -1;
        barEdges[1] = scanForWall(this.posX, this.posY, 20, 1);
        barEdges[0] = scanForWall(this.posX, this.posY, 20, 0);
        barEdges[2] = scanForWall(this.posX, this.posY, 20, 2);
        barEdges[3] = scanForWall(this.posX, this.posY, 20, 3);
        changeAnimWithFrame(50, 11);
        this.health = 340;
        break;
      case 10: {
        int i = this.posX - Settings.viewWidth / 2;
        GameCanvas.setCameraTarget(i, this.posY - Settings.viewOffsetY, 20, 0, GameCanvas.cameraZoom);
        // Goes on once the camera has settled: pinned at the left edge while still moving left,
        // pinned at the right edge while moving right, or within 20 px of its target. Until then,
        // a dead player only gets actionDone set.
        if ((GameCanvas.cameraX2 < barEdges[0] + 15 && i < GameCanvas.cameraX2) || (GameCanvas.cameraX2 > barEdges[2] - Settings.viewWidth - 15 && i > GameCanvas.cameraX2) || Math.abs(GameCanvas.cameraX2 - i) <= 20) {
          setAction(11);
          // An airborne actor waits here until it lands, then switches to action 0.
          if (this.state == 11) {
            if (this.onGround) {
              setAction(0);
            } else {
              break;
            }
          }
          // Spawns 30 px ahead in the facing direction and 50 px up.
          int spawnX = this.facingLeft ? (this.posX - 30) : (this.posX + 30);
          int spawnY = this.posY - 50;
          this.children[0] = null;
          if (this.children[0] == null) {
            this.children[0] = spawnChild(-1, 8, 4, 302);
            this.children[0].posX = spawnX;
            this.children[0].posY = spawnY;
            this.children[0].children = new Actor[1];
            this.children[0].counters = new int[3];
            this.children[0].children[0] = self;
            // Aims at the player's centre in 8-bit fixed point, scaled so speed is about 11.0
            // whatever the range. Example: dx 30 px and dy 40 px give dist near 50, so velX is
            // about 1690 and velY about 2253.
            int dx = (self.bounds[0] + self.bounds[2] >> 1) - this.children[0].posX << 8;
            int dy = (self.bounds[1] + self.bounds[3] >> 1) - this.children[0].posY << 8;
            int dist = approxDistance(dx, dy);
            this.children[0].velX = GameCanvas.fixedDivide(GameCanvas.fixedMultiply(2816, dx), dist);
            this.children[0].velY = GameCanvas.fixedDivide(GameCanvas.fixedMultiply(2816, dy), dist);
            this.children[0].flags = this.flags;
          }
          changeAnimWithFrame(20, 0);
          GameCanvas.playSfx(26, 1, 8);
        } else if (self.dead) {
          self.actionDone = true;
        }
        break;
      }
      case 20:
        if (this.children[0].state == 1) {
          setAnimState(21);
        }
        break;
      case 21:
        facePlayer();
        this.facingLeft = (!this.facingLeft);
        alignToPlayer();
        if (this.distance < 41) {
          changeAnimWithFrame(23, 2);
        } else {
          changeAnimWithFrame(22, 1);
        }
        if (self.state != 267 && self.state != 268) {
          this.velX = 0;
          if (this.distance < 41) {
            changeAnimWithFrame(23, 2);
          } else {
            changeAnimWithFrame(22, 1);
          }
        }
        break;
      case 22:
        facePlayer();
        this.facingLeft = (!this.facingLeft);
        alignToPlayer();
        if (this.distance < 41) {
          changeAnimWithFrame(23, 2);
          break;
        } else if (this.distance < 120) {
          setAction(1);
        } else {
          setAction(19);
        }
        this.velX = this.facingLeft ? -512 : 512;
        if (self.state != 267 && self.state != 268) {
          this.velX = 0;
          setAnimState(30);
        }
        break;
      case 23:
        facePlayer();
        this.facingLeft = (!this.facingLeft);
        this.velX = 0;
        if (intersects(this.hitBox, self.bounds)) {
          if ((GameCanvas.player.state == 60) && isPlayerBehind()) {
            GameCanvas.player.applyCommand(34, 0, 0, this);
          } else {
            self.applyCommand(4, 0, 0, this);
          }
          paused = false;
        }
        if (this.onGround) {
          setAnimState(30);
        }
        break;
      case 30: {
        int i = this.posX - Settings.viewWidth / 2;
        GameCanvas.setCameraTarget(i, this.posY - Settings.viewOffsetY, 20, 0, GameCanvas.cameraZoom);
        if ((GameCanvas.cameraX2 < barEdges[0] + 15 && i < GameCanvas.cameraX2) || (GameCanvas.cameraX2 > barEdges[2] - Settings.viewWidth - 15 && i > GameCanvas.cameraX2) || Math.abs(GameCanvas.cameraX2 - i) <= 20) {
          setAction(32);
          if (this.state == 11) {
            if (this.onGround) {
              setAction(0);
            } else {
              break;
            }
          }
          // Helpers are created together once, at the actors whose ids are stats[9] and stats[10],
          // and are reused on later rounds.
          if (this.children[1] == null) {
            this.children[1] = spawnChild(118, 44, 0, this.action);
            Actor anchor1 = GameCanvas.findActorById(this.stats[9]);
            this.children[1].setPixelPos(anchor1.posX, anchor1.posY);
            this.children[2] = spawnChild(118, 44, 0, this.action);
            Actor anchor2 = GameCanvas.findActorById(this.stats[10]);
            this.children[2].setPixelPos(anchor2.posX, anchor2.posY);
          }
          this.children[1].changeAnimWithFrame(10, 32);
          this.children[2].changeAnimWithFrame(10, 32);
          this.children[1].health = 1;
          this.children[2].health = 1;
          changeAnimWithFrame(40, 0);
        } else if (self.dead) {
          self.actionDone = true;
        }
        break;
      }
      case 40:
        // Each hit stuns the helpers that are still active and costs 40 health.
        if (isTouchingEnemy()) {
          if (this.children[1].state2 != 40 && this.children[1].state2 != 0) {
            this.children[1].changeAnimWithFrame(40, 3);
            this.children[1].timer = GameCanvas.animFrame;
          }
          if (this.children[2].state2 != 40 && this.children[2].state2 != 0) {
            this.children[2].changeAnimWithFrame(40, 3);
            this.children[2].timer = GameCanvas.animFrame;
          }
          setAction(3);
          this.health -= 40;
        }
        // Leaves this state after a knockdown landing, or once both helpers are inactive.
        // pathStartA is the state resumed at the end of the 80 and 90 attacks.
        if ((this.state == 3 && this.onGround) || (this.onGround && this.children[1].state2 == 0 && this.children[2].state2 == 0)) {
          setAnimState(69);
          pathStartA = 50;
        } else {
          facePlayer();
          this.facingLeft = (!this.facingLeft);
          this.velX = 0;
          alignToPlayer();
          if (this.state == 26) {
            if (this.onGround) {
              setAction(0);
            }
          } else {
            if (this.distance < 41) {
              setAction(2);
            }
            if (this.state == 2) {
              if (intersects(this.hitBox, self.bounds)) {
                if ((GameCanvas.player.state == 60) && isPlayerBehind()) {
                  GameCanvas.player.applyCommand(34, 0, 0, this);
                } else {
                  self.applyCommand(4, 0, 0, this);
                }
              }
              if (this.onGround) {
                setAction(26);
              }
            }
          }
        }
        break;
      case 50: {
        int i = this.posX - Settings.viewWidth / 2;
        GameCanvas.setCameraTarget(i, this.posY - Settings.viewOffsetY, 20, 0, GameCanvas.cameraZoom);
        // This is the settle test from states 10 and 30, inverted.
        if ((GameCanvas.cameraX2 >= barEdges[0] + 15 || i >= GameCanvas.cameraX2) && (GameCanvas.cameraX2 <= barEdges[2] - Settings.viewWidth - 15 || i <= GameCanvas.cameraX2) && Math.abs(GameCanvas.cameraX2 - i) > 20) {
          if (self.dead) {
            self.actionDone = true;
          }
        } else {
          setAction(11);
          if (this.state == 11) {
            if (this.onGround) {
              setAction(0);
            } else {
              break;
            }
          }
          if (this.children[3] == null) {
            for (int slot = 3; slot < 21; slot++) {
              // Minions are spaced 27 px apart from barEdges[0] + 16 until they would pass
              // barEdges[2]. Left 0 and right 200 give x = 16, 43, ... 178, which is 7 minions.
              if (barEdges[0] + 16 + 27 * (slot - 3) > barEdges[2]) {
                break;
              }
              this.children[slot] = spawnChild(67, 13, 4, this.action);
              this.children[slot].setPixelPos(barEdges[0] + 16 + 27 * (slot - 3), GameCanvas.cameraY2 - 37);
              this.children[slot].changeAnimWithFrame(10, 4);
            }
          } else {
            for (int slot = 3; slot < 21 && this.children[slot] != null; slot++) {
              this.children[slot].changeAnimWithFrame(10, 4);
              this.children[slot].setPixelPos(barEdges[0] + 16 + 27 * (slot - 3), GameCanvas.cameraY2 - 37);
            }
          }
          changeAnimWithFrame(51, 0);
          // pathStartB is reused as the tick counter for state 51.
          pathStartB = 0;
        }
        break;
      }
      case 51: {
        if (self.dead && GameCanvas.isPressed(65568)) {
          boolean allReady = true;
          Actor other;
          for (int n = 0; n < GameCanvas.actorCount; n++) {
            if ((other = GameCanvas.actors[n]) != null && other.kind2 == 98) {
              if (other.state != 5) {
                allReady = false;
                break;
              }
              other.setAction(14);
            }
          }
          if (allReady) {
            self.velX = 0;
            debugMode3 = true;
            GameCanvas.flags = Settings.levelPixels / ScreenConfig.cellSize;
            GameCanvas.cameraX = 0;
            GameCanvas.stats[5] = 0;
            self.setAction(227);
            break;
          }
        }
        boolean busy = false;
        Actor other;
        for (int n = 0; n < GameCanvas.actorCount; n++) {
          if ((other = GameCanvas.actors[n]) != null && other.kind2 == 98) {
            // Any kind-98 actor in state 14 holds the counter; one in state 7 forces the timeout.
            if (other.state == 14) {
              busy = true;
              break;
            }
            if (other.state == 7) {
              debugMode3 = false;
              pathStartB = Settings.waitLimit + 1;
              break;
            }
          }
        }
        // Post-increment: the old value is compared, and the counter only advances while no
        // kind-98 actor is in state 14. Starting from 0 with waitLimit 3, it fires on the fifth
        // free tick. Setting it to waitLimit + 1 makes the next free tick fire.
        if (!busy && pathStartB++ > Settings.waitLimit) {
          changeAnimWithFrame(60, 0);
          for (int n = 3; n < 21 && this.children[n] != null; n++) {
            this.children[n].velY = 2816;
          }
        }
        break;
      }
      case 60: {
        boolean allDone = true;
        for (int n = 3; n < 21; n++) {
          if (this.children[n] == null) {
            break;
          }
          if (this.children[n].state2 != 0) {
            allDone = false;
          }
        }
        if (allDone) {
          setAnimState(69);
          pathStartA = 10;
        }
        break;
      }
      case 69:
        facePlayer();
        this.facingLeft = (!this.facingLeft);
        alignToPlayer();
        if (this.distance < 41) {
          changeAnimWithFrame(80, 2);
        } else {
          changeAnimWithFrame(70, 1);
        }
        break;
      case 70:
        facePlayer();
        this.facingLeft = (!this.facingLeft);
        alignToPlayer();
        if (this.distance < 41) {
          changeAnimWithFrame(80, 2);
        } else {
          this.velX = this.facingLeft ? -1536 : 1536;
        }
        break;
      case 80:
        facePlayer();
        this.facingLeft = (!this.facingLeft);
        this.velX = 0;
        if (intersects(this.hitBox, self.bounds)) {
          if ((GameCanvas.player.state == 60) && isPlayerBehind()) {
            GameCanvas.player.applyCommand(34, 0, 0, this);
          } else {
            self.applyCommand(4, 0, 0, this);
          }
          paused = false;
        }
        // Unless it is attacking (2) or recovering (26), it returns to pathStartA.
        if (this.state != 2 && this.state != 26) {
          setAnimState(pathStartA);
        }
        if (this.state == 2 && this.onGround) {
          setAction(26);
        }
        if (this.state == 26 && this.onGround) {
          changeAnimWithFrame(90, 16);
        }
        break;
      case 90: {
        // Checked once per dash, on frame 1 with no cooldown. If there is 135 px of room inside
        // the bar edges on the side opposite the current facing, it turns round to dash that way.
        if (this.frame == 1 && this.cooldown == 0) {
          boolean roomAhead;
          if (this.facingLeft) {
            roomAhead = (this.posX + 135 < barEdges[2] - 15);
          } else {
            roomAhead = (this.posX - 135 > barEdges[0] + 15);
          }
          if (roomAhead) {
            this.facingLeft = !this.facingLeft;
          }
        }
        if (this.frame >= 2 && this.frame <= 9) {
          this.velX = this.facingLeft ? -2816 : 2816;
        } else {
          this.velX = 0;
        }
        // On landing, it turns round and resumes pathStartA.
        if (this.onGround) {
          this.velX = 0;
          this.facingLeft = !this.facingLeft;
          changeAnimWithFrame(pathStartA, 0);
        }
        break;
      }
      case 100:
        this.velX = 0;
        if (this.onGround) {
          changeAnimWithFrame(fallbackState, fallbackArg);
        }
        break;
      case 110:
        this.velX = 0;
        // A filled gauge frees the player. If bonus sinks to -30, the player is hit and the boss
        // resumes its fallback.
        if (chargeGauge(65568, 60, 8, 1)) {
          changeAnimWithFrame(111, 29);
          self.setAction(0);
          bonus = 0;
          break;
        }
        if (bonus <= -30) {
          self.applyCommand(4, 0, 0, this);
          changeAnimWithFrame(fallbackState, fallbackArg);
          bonus = 0;
        }
        break;
      case 111:
      case 112:
        if (this.onGround) {
          changeAnimWithFrame(fallbackState, fallbackArg);
          break;
        }
        if (isTouchingEnemy()) {
          this.health -= 40;
          // A hit in the first frames of action 29 costs 60 in total.
          if (this.state == 29 && this.frame <= 2) {
            this.health -= 20;
            setAnimState(112);
            break;
          }
          changeAnimWithFrame(113, 36);
        }
        break;
      case 113:
        if (this.onGround) {
          changeAnimWithFrame(fallbackState, fallbackArg);
        }
        break;
      default:
        break;
    }
    if (this.state != 16) {
      separateFromPlayer();
    }
    boolean flag = false;
    // Only these states can be hurt by isTouchingEnemy, and each records where a hit returns to.
    // States 100 and 110 to 113 fall to default, so they keep the values of the state that was
    // hit.
    switch (this.state2) {
      case 22:
      case 23:
        flag = true;
        fallbackState = 30;
        fallbackArg = 0;
        break;
      case 60:
        flag = true;
        fallbackState = 60;
        fallbackArg = 0;
        break;
      case 69:
      case 70:
      case 80:
        flag = true;
        fallbackState = 90;
        fallbackArg = 16;
        break;
      default:
        break;
    }
    // A counter grab: the player is in state 97 and airborne, this actor is attacking (state 2)
    // and airborne, and the player faces it. Clearing flag keeps the same tick from also taking
    // damage.
    if ((this.state2 == 80 || this.state2 == 23) && self.state == 97 && this.state == 2 && !self.onGround && !this.onGround && self.facingLeft == (self.posX > this.posX)) {
      alignToPlayer();
      if (this.distance < 75) {
        changeAnimWithFrame(110, 34);
        self.setAction(281);
        this.posX = self.facingLeft ? (self.posX - 56) : (self.posX + 56);
      }
      flag = false;
    }
    if (flag && isTouchingEnemy()) {
      this.health -= 40;
      changeAnimWithFrame(100, 3);
      GameCanvas.playSfx(22, 1, 4);
    }
    // On death, the helpers are dropped and the level whose id is stats[11] is started.
    if (this.health <= 0) {
      changeAnimWithFrame(0, 0);
      this.children[1] = this.children[2] = null;
      GameCanvas.startEvent(GameCanvas.findEvent(this.stats[11]));
    }
  }

    // A thrown obstacle on a depth level: it hits the player it reaches, once, and is gone.
    private void updateThrownObstacle() {
        Actor player = GameCanvas.player;
        updateBounds();
        int width = bounds[2] - bounds[0];
        int playerWidth = player.coordsBase[2] - player.coordsBase[0];
        if (Math.abs(depth - player.depth) <= GameCanvas.coinCount >> 8
                && Math.abs(posX - player.posX) < (width + playerWidth) / 2 && player.state != 209) {
            player.applyCommand(44, 0, 0, this);
            GameCanvas.removeActor(this);
        }
    }

    // The player's hit reactions (as applyCommand 4 leaves them running) and death.
    private boolean isInvulnerable() {
        return isIdle() || state == 44 || state == 45 || state == 46 || state == 126 || state == 175;
    }

    // The swing found no bouncing player: the attack ends with its animation.
    private void handleMiss() {
        if (isAnimDone()) {
            setAction(0);
        }
    }

    // The player was knocked out of the shaft: this attack is over.
    private void onBounce() {
        GameCanvas.playSfx(21, 1, 13);
        setAction(0);
    }

    // The elephant gives way while the player stands close at its side (updateProximity has run).
    private boolean isPlayerCloseAndFacing() {
        return closeEnough && GameCanvas.player.isOnFacingSide(this);
    }

    // The player's jump and fall states: a platform or a chain does not carry the player then.
    private static boolean isJumpState(int s) {
        switch (s) {
            case 9:
            case 15:
            case 16:
            case 17:
            case 22:
            case 23:
            case 24:
            case 25:
                return true;
            default:
                return false;
        }
    }

    // Frees this actor's slot around the player and its hold, so another one may pounce.
    private void resetCarry() {
        slotUsed[counters[2]] = 0;
        holding = false;
        timer = 0;
    }

    // Contact box (x, y offsets, width, height) set about the centre of the feet.
    private void setHitArea(int x, int y, int w, int h) {
        if (hitBox == null) {
            hitBox = new int[4];
        }
        hitBox[0] = posX + x - (w >> 1);
        hitBox[1] = posY + y - h;
        hitBox[2] = posX + x + (w >> 1);
        hitBox[3] = posY + y;
    }

    // A spawned actor joins the fight at once, turned toward the player.
    private void activate() {
        actionTimer2 = 0;
        facePlayer();
    }
}
