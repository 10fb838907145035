public final class Actor implements Settings, GlyphIndexTable {
  private int fixedY;
  public int flags;
  public int lastState = -1;
  public int state = -1;
  public int frame;
  private int cooldown;
  private int[] bounds;
  private int[] hitBox;
  private boolean onGround;
  public Sprite sprite;
  public Actor target;
  public int velX;
  public int velY;
  public int accelY;
  public int posX;
  public int posY;
  public short[] stats = null;
  private Actor[] children = null;
  private int[] counters = null;
  private int state4;
  private int state5;
  static long lastTick = -1L;
  public boolean facingLeft;
  public int kind2;
  public int action;
  public int health;
  private int timer;
  public boolean actionDone;
  public static boolean debug = false;
  private Actor parent;
  private static Actor focus2;
  private boolean dead;
  private static int bonusCount;
  private static boolean paused;
  public static int tickCount;
  public static boolean debugMode3;
  private static boolean sleepFlag;
  private static boolean crouchHeld;
  private static boolean bossActive;
  public static int markerX;
  public static int markerY;
  public static boolean eventFlag;
  private static boolean resetFlag;
  private int distance;
  public static short[][] shortTables;
  public static byte[] byteTable;
  public int state2 = 0;
  public static int bonus;
  private static int[] effectImages;
  private static int[] barEdges;
  private static int pathStartA;
  private static int pathStartB;
  private static int fallbackState;
  private static int fallbackArg;

  private void updateState6() {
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
   * Boss update. children[0] is the thrown projectile, 1 and 2 are helpers ticked by updateState6,
   * and 3 to 20 hold up to 18 minions packed from slot 3.
   */
  private void updateChildren2() {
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
      this.children[1].updateState6();
    }
    if (this.children[2] != null && this.children[2].state2 != 0) {
      this.children[2].integrateMotion();
      this.children[2].updateState6();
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
        if (GameCanvas.cameraX2 >= barEdges[0] + 15 && GameCanvas.cameraX2 <= barEdges[2] - Settings.viewWidth - 15 && Math.abs(GameCanvas.cameraX2 - i) > 20) {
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
            for (int slot = 3; slot < 21; slot++) {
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
          for (int n = 3; n < 21; n++) {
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
}
