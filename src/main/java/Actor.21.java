import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor implements Settings, GlyphIndexTable {
    // --- core attributes ---
    private int    kind    = -1;
    public int     kind2;          // actor type
    public int     state   = -1;    // current action
    public int     frame;          // animation frame index
    public int     velX;           // horizontal velocity (fixed-point)
    public int     velY;           // vertical velocity (fixed-point)
    public int     posX;           // world X position
    public int     posY;           // world Y position
    public int     flags;           // behavior flags

    // --- composition / animation ---
    public Sprite  sprite;         // sprite animation set
    
    // --- relationships / targets ---
    private Actor  parent;
    public Actor   target;
    public Actor   target2;              // actor looked up by spawn id, mirrors this actor's sprite flags
    private Actor[] children = null;        // attached actors moved along with this one

    public boolean facingLeft;
    public boolean actionDone;
    private boolean dead;
    
    // --- position / geometry ---
    public int     spawnId;        // spawn ID from the actor's parameters
    private int[]  bounds;         // bounding box [x1, y1, x2, y2]
    private int[]  hitBox;
    private int[]  coordsBase;
    private int    birthTick;
    private int    camOffsetY;

    // Fixed-point positions (8 fractional bits)
    private int    fixedX;
    private int    fixedY;

    public short[] stats = null;   // per-actor parameters
    private int[]  counters = null;    // per-actor working data

    private int timer;
    private int attackX = -1;
    private int attackY = -1;
    private int lastState = -1;
    private int anchorX;
    private int anchorY;
    private int anchorZ;
    public int state2 = 0; // sub-state of the actor's behaviour

    static long lastFrameTime = -1L;
    public static Graphics graphics;
    private static int globalCounter;
    private static int lastIndex = -1;
    private static boolean paused;
    private static boolean enabled;
    public static boolean started;
    private static int cooldown2;
    public static int difficulty;
    public static int modeFlags;
    public static short[][] shortData;
    public static byte[] byteData;
    private static int[][] primaryGrid;
    private static int[][] secondaryGrid;

    private static Actor focus;
    public static Actor active;
    public static Actor focus2;
    private static Actor arrowRight;
    private static Actor arrowLeft;
    // rotated arrow pixels
    private static int[] cacheHint;
    private static int[] frameSetB;

    private static int charge2;
    private static int chargeTimer;
    private static int chargeLevel;
    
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
        if (left && create && (other.target.sprite.getCell(other.target.state, other.target.frame) != 173) && (other.target.sprite.getCell(other.target.state, other.target.frame) != 174)) {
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
        // This rounds to the nearest 30-degree step, but Java truncates toward zero: 44 gives 1,
        // -44 gives 0 and -46 gives -1.
        int animIndex = (deg+15) /30;
        if (left) {
            animIndex += create ? 164 : 169;
        } else { 
        	animIndex += 44;
        }
        // Beyond two steps no action is set and no arrow is created.
        if(((deg+15) /30 > 2 || (deg+15) /30 < -2) ){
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
        final int index = map.tileIndexAt(col, row);
        final int n4 = map.tileWidth(index);
        final int n5 = map.tileHeight(index);
        final Image image = Image.createImage(n4, n5);
        final Graphics graphics = image.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, n4, n5);
        final int[] dirty = new int[4];
        map.fillBounds(dirty, col, row, 0, 0, 0x1 & flags);
        // The offsets are negated so the frame's top-left corner lands at 0,0 of the image.
        map.drawTile(graphics, col, row, -dirty[0], -dirty[1],  1 & flags, 0, 0);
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
    
    private void updateState4() {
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
              	                int angle = GameCanvas.randomRange(0, 360);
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
    private void updateLanding2() {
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
    
    private void updateStatic() {
    	final Actor player = GameCanvas.player;
    	boolean b = false;
    	final int range = player.coordsBase[2] - player.coordsBase[0];
    	int diff = birthTick - player.birthTick;
    	// The horizontal test allows half the player's coordsBase width plus 15 pixels on each
    	// side.
    	if (((diff >= 0 && diff <= 768) || (diff < 0 && diff <= -768)) && Math.abs(posX - player.posX) < (range + 30) / 2) {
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
    
}
