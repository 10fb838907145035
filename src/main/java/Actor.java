import javax.microedition.lcdui.Graphics;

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
    private int actionTimer;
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
    private static int edgeCountB;
    private static int edgeCountC;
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
    private static boolean flagA;
    private static boolean crouchHeld;
    private static boolean attackQueued;
    private static int sideA;
    private static int levelTime;
    private static int keyState;
    private static int prevKeyState;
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

    /**
     * Leaves bounds null, so updateBounds must run before anything reads bounds, such as setAction
     * from state 28 to 23.
     */
    final void reset() {
        this.bounds = null;
        this.hitBox = null;
        this.coordsBase = null;
        this.posY = 0;
        this.posX = 0;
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

            // For kind 0, entering these states records the Y they began at in cameraY2.
            if(this.kind2 == 0 && (code == 23 || code == 24 || code == 15 || code == 7 || code == 22 || code == 108)) {
                cameraY2 = this.posY;
            }
        }

    }

    /**
     * True only on the tick the animation wrapped. It then pins the last frame so a one-shot
     * animation does not show frame 0 again.
     */
    private boolean isAnimDone() {
        if(this.onGround) {
            this.frame = this.sprite.getFrameCount(this.state) - 1;
        }

        return this.onGround;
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
                this.sprite.map.setOffsetX(GameCanvas.directionTable[GameCanvas.currentLevel][0]);
                this.sprite.map.setOffsetY(GameCanvas.directionTable[GameCanvas.currentLevel][1]);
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
    layerMap.drawLayer(layerGfx, 0, 0, localX, localY, 0, 0, 0);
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
            map.drawLayer(graphics, stateIdx, frameIdx, screenX, screenY, flagBits, 0, 0);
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
            // The tick count per frame comes from getTileAt. Zero holds the current frame for as
            // long as it is returned.
            if((ticks = this.sprite.getTileAt(this.state, this.frame)) == 0) {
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

    private static void clearVelocityA() {
        Actor actor = GameCanvas.player;
        GameCanvas.player.accelX = 0;
        actor.velX = 0;
    }

    private static void clearVelocityB() {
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
}
