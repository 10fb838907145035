/**
 * An actor in the scene. The stage timers and arena edges used by updateAi are static, so all
 * instances share them.
 */
public final class Actor implements Settings, GlyphIndexTable {
   private int fixedY;
   public int flags;
   public int lastState = -1;
   public int state = -1;
   public int frame;
   private int[] bounds;
   private int[] hitBox;
   private boolean onGround;
   public Sprite sprite;
   public Actor target2;
   public int velX;
   public int velY;
   public int posX;
   public int posY;
   public short[] stats = null;
   /**
    * For the boss, slots 0 to 5 hold the crawlers, slots 6 onward hold pathLength path children,
    * 12 holds the projectile and 13 the companion. A projectile uses a single slot for its phase
    * marker.
    */
   private Actor[] children = null;
   private int[] counters = null;
   private static int counter;
   private int lastAction = -1;
   static long lastFrameTime = -1L;
   public boolean facingLeft;
   public int kind2;
   private int delay;
   public int health;
   public boolean actionDone;
   public static boolean debug = false;
   private Actor parent;
   private static Actor focus2;
   private boolean dead;
   private static boolean leftBlocked;
   private static boolean rightBlocked;
   private static boolean paused;
   public static int cameraScale;
   private static boolean allowSteer;
   private static boolean attackQueued;
   public static int activeIndex;
   public static int activeSlot;
   private static boolean attacked;
   private static boolean attackBlocked;
   private static boolean attackEnded;
   public static short[][] shortTables;
   public static byte[] rawData;
   public int state2 = 0;
   private static int[][] collisionTable;
   private static int[][] curveTable;
   private static int[][] lookupTable2;
   /**
    * Ticks spent in the current state2 stage.
    */
   private static int tickA;
   /**
    * Wall contacts in the current bounce phase; each multiple of three triggers a re-aim.
    */
   private static int moveCount;
   private static int lastStage;
   private static int lastCrawlTick;
   // Arena edges: left, top, right, bottom.
   private static int[] barEdges;
   /**
    * Number of path children starting at slot 6: 6 in mode 6, otherwise 4.
    */
   private static int pathLength;

   // Boss behaviour, run once per tick.
   private void updateAi() {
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
               boolean comingLeft = this.velX < 0 && this.bounds[0] + this.bounds[2] >> 1 > companion.bounds[0];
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
            // tickA is also incremented at the end of updateAi, so in this stage it rises by two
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

            int destX = (this.delay == 7 ? -81 : 121) + (GameCanvas.findActorById(this.stats[this.delay]).posX + GameCanvas.findActorById(this.stats[this.delay]).posX >> 1);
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
}
