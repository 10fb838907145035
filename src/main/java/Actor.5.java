import javax.microedition.lcdui.Graphics;

public final class Actor implements Settings, GlyphIndexTable {

    private int fixedX;

    /** Drawing flags of this actor */
    public int flags;

    /** Current action/mode */
    public int state = -1;

    /** Animation frame */
    public int frame;

    private int[] bounds;

    private int[] hitBox;

    private int[] coordsBase;

    private boolean onGround;

    protected Sprite sprite;

    public Actor target;

    public Actor target2;

    /** Horizontal velocity */
    public int velX;

    /** Vertical velocity */
    public int velY;

    private int camOffsetY;

    /** World X position */
    public int posX;

    /** World Y position */
    public int posY;

    public short[] stats = null;

    private Actor[] children = null;

    private int[] counters = null;

    private boolean[] toggles = null;

    private static int sharedCounter;

    private int lastAction;

    private static int aimTarget = -1;

    public boolean facingLeft;

    /** Actor type ID */
    public int kind2;

    public int action;

    private int delay;

    public int health;

    private int timer;

    private int argument;

    public int maxHealth = 100;

    public static boolean debug = false;

    private static boolean charging;

    /** Update anim every n frames */
    private static int cycleLength;

    private Actor parent;

    private boolean dead;

    private static int[] frameSetB;

    /** Graphics context for rendering */
    public static Graphics graphics;

    private static int bonusCount;

    private static boolean paused;

    private static int colCounter;

    private static int cooldown2;

    public static boolean debugMode3;

    private static boolean hideTitle;

    private static boolean auxFlag;

    public static int difficulty2;

    private static int highlightColor;

    private static boolean attacked;

    private static boolean pending;

    private static boolean armed;

    private static int[] maxHealthTable;

    public static short[][] spriteFrames;

    private int charge = 0;

    private Actor[] childRefs = new Actor[4];

    private int chainLength = 0;

    private int[] chainIndices = new int[4];

    private int phase = -1;

    public static byte[] rawData;

    private static int byteIndex;

    public int actionTimer2 = 10;

    public int state2 = 0;

    public static int bonus;

    public static int difficulty;

    private static int[] altPixels;

    private static int[] basePixels;

    private boolean blinkPending = false;

    static boolean autoRepeat;

    private static int pathStartB;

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
                            int[] pixels = state2 == 4 ? altPixels : basePixels;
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
                                    sprite.map.setFrameIndex(GameCanvas.directionTable[GameCanvas.currentLevel][0]);
                                    sprite.map.setMode(GameCanvas.directionTable[GameCanvas.currentLevel][1]);
                                } else {
                                    sprite.map.setFrameIndex(GameCanvas.directionTable[GameCanvas.currentLevel][2]);
                                    sprite.map.setMode(GameCanvas.directionTable[GameCanvas.currentLevel][3]);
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
                                    sprite.map.setFrameIndex(GameCanvas.directionTable[GameCanvas.currentLevel][0]);
                                    sprite.map.setMode(GameCanvas.directionTable[GameCanvas.currentLevel][1]);
                                } else {
                                    sprite.map.setFrameIndex(GameCanvas.directionTable[GameCanvas.currentLevel][2]);
                                    sprite.map.setMode(GameCanvas.directionTable[GameCanvas.currentLevel][3]);
                                }
                                sprite.paintTile(graphics, state, frame, posX, posY, flags, GameCanvas.cameraX2,
                                        GameCanvas.cameraY2);
                            } else {
                                sprite.map.setFrameIndex(2);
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
                            sprite.map.drawFrame(graphics, state, frame, posX - GameCanvas.cameraX2,
                                    posY - GameCanvas.cameraY2, flags, 0, 0);
                            GameCanvas.dirtyFlags &= ~0xde0;
                            break;
                        }
                        case 109: {
                            // States 0 and 1 draw nothing.
                            if (state2 != 1 && state2 != 0) {
                                short top = stats[3];
                                int bottom = posY;
                                int cell = sprite.getCell(1, 0);
                                int cellWidth = sprite.getTileIndex(cell);
                                int cellHeight = sprite.getAttribute(cell);
                                graphics.setClip(posX - GameCanvas.cameraX2, top - GameCanvas.cameraY2, cellWidth,
                                        bottom + cellHeight);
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
                            sprite.map.setFrameIndex(state2 != 113 && state2 != 100 && (state2 != 112 || frame > 5) ? 0 : 2);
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
                                    int savedFrame = sprite.map.getFrame();
                                    // The map's frame index is switched to 1 for the part and
                                    // restored afterward, so the index chosen above is kept.
                                    sprite.map.setFrameIndex(1);
                                    // parts in states 40 and 10 blink on even frames
                                    if (children[1].state2 != 40 && children[1].state2 != 10
                                            || GameCanvas.animFrame % 2 != 0) {
                                        part.sprite.paintTile(graphics, part.state, part.frame, part.posX, part.posY,
                                                part.facingLeft ? 1 : 0, GameCanvas.cameraX2, GameCanvas.cameraY2);
                                    }
                                    part.updateAnim();
                                    sprite.map.setFrameIndex(savedFrame);
                                }
                                if (children[2] != null && children[2].state2 != 0) {
                                    Actor part = children[2];
                                    int savedFrame = sprite.map.getFrame();
                                    sprite.map.setFrameIndex(1);
                                    if (children[2].state2 != 40 && children[2].state2 != 10
                                            || GameCanvas.animFrame % 2 != 0) {
                                        part.sprite.paintTile(graphics, part.state, part.frame, part.posX, part.posY,
                                                part.facingLeft ? 1 : 0, GameCanvas.cameraX2, GameCanvas.cameraY2);
                                    }
                                    part.updateAnim();
                                    sprite.map.setFrameIndex(savedFrame);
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
                            // While blinkPending is set the health bar shows only on even
                            // animFrame values.
                            if (!blinkPending || GameCanvas.animFrame % 2 == 0) {
                                drawHealthBar2();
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
                                    int dx = sprite.map.getDx(5);
                                    int dy = sprite.map.getDy(5);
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
                            sprite.map.drawFrame(graphics, state, frame, posX - GameCanvas.cameraX2,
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
                sprite.value = maxHealth;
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
}
