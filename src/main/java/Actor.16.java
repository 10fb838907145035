public final class Actor implements Settings, GlyphIndexTable {
	public int flags, lastState = -1, state = -1, frame;
	private int mode;
	
	private int[] bounds, hitBox;
	private boolean onGround;
	
	public Sprite sprite;
	public Actor parent;
	public Actor child;
	public int velX, velY, accelY, posX, posY;
	public short[] stats = null;
	private int[] counters = null;
	private static int[] bitTable = new int[32];
	static long lastFrameTime = -1;
	public boolean facingLeft;
	public int animKey, kind2, health;
	private int timer;
	public int spawnId;
	public int health2 = 100;
	public int maxHealth = 100;
	public int hitCount;
	private static boolean charging;
	// platform the actor currently stands on or clings to
	private Actor parent1;
	private static Actor focus2;
	// actor most recently produced by createChild
	public static Actor spawned;
	private static int[] keyMap = {97, 98, 100, 100, 149, 151, 152, 265, 194, 195, 136, 65568, 65568, 65568, 16388, 65568,
		65568, 65568, 65568, 65568, 65568, 65568, 98, 100, 149, 265, 151, -1, -1, 195, 195, 136, 136};
	private boolean dead;
	private static boolean leftBlocked;
	private static boolean rightBlocked;
	private static boolean paused;
	static boolean sharedFlag;
	private static int cooldown2;
	public static boolean statusFlag;
	private boolean armed;
	private static int[] indexTable;
	public static short[][] dataTable;
	// true while the player is carried by this actor
	private boolean carrying = false;
	// actor the player hangs from
	private static Actor hangTarget;
	public static int bonus;
	public static int activeSlot;
	public static int difficulty;
	private static int[][] collisionTable;
	public static Actor focus;
	private static int[][] curveTable;
	private static int[][] lookupTable2;
	private static int[][] qteTable3;
	private static int[][] blockTable;
	private static int[][] npcActionTable;
	private static int[][] qteTable6;
	public static int cameraOffsetX;
	public static int cameraOffsetY;
	private static long lastCheckTime;
	private static int lastSeed;
	public static int lastSparkAnim;
	private static Actor blocker;

	private void resolveCollision(boolean w, boolean d, boolean riding, boolean rotated, final int flag) {
		Actor player = Game.player;
		// If the player overlaps a different platform they already stand on, this actor may not
		// claim them by top, side or hang contact.
		if (player.parent1 != null && player.parent1 != this && intersects(player.bounds, player.parent1.bounds)) {
			riding = false;
			d = false;
			w = false;
		}
		if (player.state != 27 && player.state != 29) {
			updateBounds();
			player.updateBounds();
			if (!carrying && hangTarget == null) {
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
					if (d && (player.velX != 0 || isAirState(player.state)) && intersects(sideZone, bounds)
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
							&& (player.state == 1 || isAirState(player.state))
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
					carrying = true;
					player.parent1 = this;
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
					carrying = true;
					player.parent1 = this;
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
					// The player's centre is taken before pushPlayer, so the two tests below can
					// tell which way the push moved them.
					int centerX = player.bounds[0] + player.bounds[2] >> 1;
					pushPlayer(false, canStandHere() || player.state == 11 && velY == 0
							&& (player.posX <= bounds[0] && !player.facingLeft || player.posX >= bounds[2] && player.facingLeft));
					if (player == Game.player) {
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
						pushPlayer(false, true);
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
					carrying = true;
					player.parent1 = this;
				}
				player.velX = velX;
				if (player == Game.player) {
					// Comparing sums of the edges orders the two centres the same way as halving
					// them would.
					if (player.bounds[0] + player.bounds[2] < bounds[0] + bounds[2]) {
						expandClip(-1, -1, bounds[0], -1);
						return;
					}
					expandClip(bounds[2], -1, -1, -1);
					return;
				}
			} else if (carrying && hangTarget == null) {
				if (w && intersects(player.bounds, bounds)) {
					if (player.parent1 == null) {
						player.parent1 = this;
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
					if (player == Game.player) {
						expandClip(-1, -1, -1, player.posY);
					}
				} else {
					carrying = false;
					if (player.parent1 == this) {
						if (canStandHere() && player == Game.player) {
							onLeavePlatform();
						}
						if (player == Game.player) {
							// Remembers the platform the player just left, before the link is
							// cleared.
							focus2 = player.parent1;
						}
						player.parent1 = null;
						return;
					}
				}
			}
		} else {
			// In states 27 and 29 the player is carried only while still on the side they
			// approached from.
			if (carrying && (!player.facingLeft && player.posX < posX || player.facingLeft && player.posX > posX)) {
				player.velX += velX;
				player.velY = velY;
				player.posY = bounds[1] + 1;
			}
		}
	} //end resolveCollision

	private void updateAi3() {
		Actor player = Game.player;
		if (child == null) {
			spawnId = stats[9];
			if (spawnId > 0) {
				child = Game.findActorById(spawnId);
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
				Game.playSfx(37, 1, 13);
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
				if (!tryGrab(Game.player) && !tryGrab(child)
						&& (blocker == null || !blocker.touchesRect(bounds))) {
					// Steps back one state inside the same group of four and wraps within it: 4 ->
					// 7, 6 -> 5, 9 -> 8, 10 -> 9.
					setAction((state / 4 << 2)
							+ (state % 4 + 3) % 4);
					return;
				}
			}
		} else {
			if (tryGrab(Game.player) && state != 0 && state != 8) {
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
			if ((tryGrab(child) || blocker != null && blocker.touchesRect(bounds)) && state != 0 && state != 8) {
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
					clearChild();
					return false;
				}
				if (state == 4 && other.kind2 == 0
						&& (other.bounds[2] + 5 < posX || !other.facingLeft)) {
					clearChild();
					return false;
				}
				if (!other.dead) {
					clearChild();
					return false;
				}
				if (Game.isPressed(65568)) {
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
						clearChild();
						other.child = this;
						Game.clearInputState();
					}
					return grab;
				}
				if (state == stats[7] && cooldown2 == 0) {
					setEffectPosition(32, posX, posY + 40);
				}
				break;
			}
		} else if (cooldown2 == 0) {
			clearChild();
		}
		return false;
	}

	/**
	 * Keeps bonus within 0..max and reports true once it is full.
	 */
	private static boolean chargeMeter(int key, final int max, int step, int dec) {
		if (Game.isPressed(key)) {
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
		if (Game.isPressed(key)) {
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
		if (key != 0 && !Game.isPressed(key)) {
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
			if (Game.isRepeating(65568)) {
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
			velX = (focus.velX = (Game.randomRange(0, 2) == 0 ? 3 : -3) << 8);
		}
		
		if (run == true) {
			focus.clearChild();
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
				Game.startShake(10, 0, 0xff000000);
			} else {
				sprite.setFlags(0);
				Game.stopShake();
			}
			if ((mode & (1 << 3)) != 0) {
				cameraOffsetX = focus.posX - focus.stats[15];
				cameraOffsetY = focus.posY - focus.stats[16];
				Game.activateLevel(Game.findLevelIndex(focus.stats[9]), false, false);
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
					table = npcActionTable;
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
		Actor player = Game.player;
		activeSlot = -1;
		difficulty = -1;
		player.sprite.setFlags(0);
		focus.sprite.setFlags(0);
		Game.stopShake();
		focus.clearChild();
		focus = null;
		cameraOffsetY = 0;
		cameraOffsetX = 0;
		bonus = -1;
	}
	
	private void startSpecial() {
		spawnEffect(29, Game.randomRange(0, 7));
		refreshEffects();
		switch (kind2) {
		case 85:
		case 130:
			Game.playSfx(56, 1, 8);
			break;
		case 100:
			Game.playSfx(56, 1, 8);
			return;
		case 103:
			Game.playSfx(-1, 1, 8);
			return;
		default:
			break;
		}
	}

	private void spawnEffect(int effectId, int variant) {
		createChild(97, 29, variant, 201);
		spawned.flags |= 0x10;
		spawned.posX = posX;
		spawned.posY = posY;
		// Faces left when the player's centre is to the right of this actor.
		spawned.facingLeft = ((Game.player.bounds[0] + Game.player.bounds[2] >> 1) > posX);
		Game.addActor(spawned);
		// Cleared so the next createChild caller cannot pick up this actor by mistake.
		spawned = null;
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
		// The static lastSparkAnim lets each animKey drop loot and bump Game.stats[0] only once,
		// although health is zeroed on every call.
		if (lastSparkAnim != animKey) {
			lastSparkAnim = animKey;
			Game.stats[0]++;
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
					add = (Game.randomRange(0, 100) < s2[(i<<1)+1]);
					if(add) {
						s.createChild(106, 38, i+0, 200);
						spawned.flags |= 0x10;
						spawned.posX = (s.posX + (Game.randomRange(-40, 40)));
						spawned.posY = (s.posY - 40 + (Game.randomRange(-40, 40)));
						spawned.counters = new int[3];
						spawned.counters[0] = 10;
						spawned.counters[1] = 76800;
						spawned.counters[2] = 100;
						Game.addActor(spawned);
						spawned = null;
					}
				}
			}
		}
	}
	
	private boolean canCounter() {
		Actor player = Game.player;
		switch (kind2) {
		case 130:
		case 85:
			if (!armed) {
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
			if (!armed) {
				return false;
			}
			return true;
		default:
			break;
		}
		return false;
	}

}
