public final class Actor implements Settings, GlyphIndexTable {
	private int fixedX;
	public int flags;
	// アクターの状態値
	public int lastState = -1;
	public int state = -1;

	public int frame;

	private int[] bounds;
	private int[] hitBox;

	private boolean onGround;
	public Sprite sprite;
	public Actor target;

	public Actor target2;
	public int velX;
	public int velY;
	public int accelX;
	public int accelY;
	public int posX;
	public int posY;
	public short[] stats = null; // アクター固有の拡張情報を集めた配列

	/**
	 * アクター固有の整数データを集めた配列。
	 */
	private int[] counters = null;

	/**
	 * アクター固有の時間データを集めた配列。
	 */
	private long[] longData = null;

	/**
	 * アクター固有の真偽値データを集めた配列。
	 */
	private boolean[] toggles = null;

	public static int[] buffer = new int[100];
	private int lastAction = -1;

	public boolean facingLeft;
	public int animKey;
	public int kind2;
	public int action;

	public int health;

	public boolean actionDone;

	public int maxHealth = 100;

	public int hitCount;

	private Actor parent;

	private static int cursorX;
	private static int cursorY;

	private boolean dead;

	static boolean debugMode2;
	public static int gameSpeed;
	public static int frameCount;

	private static int cooldown2;
	private static int ammo;

	private static boolean bossActive;
	public static boolean cameraBounded;
	public static int bestScoreA;
	public static int bestScoreB;

	private boolean arrived;
	private int distance;
	private boolean closeEnough;

	private static int[] maxHealthTable;

	private static int[][] animTable;
	public static short[][] spriteFrames;

	private static Actor chainLeader;
	public static int activeSlot;
	public static int difficulty;
	public static Actor current;

	private static int[][] lookupTable2;

	private static int[] targetTypes;

	private static Actor[] actorPool;

	static boolean debugFlag;
	private static Actor arrowRight;

	private static Actor arrowLeft;

	private static int[] frameSetB;
	public static Actor focus;

	/**
	 * アクターのAI更新処理。 状態に従って次の行動を決定する
	 */
	private void updateAi4() {
		Actor player = GameCanvas.player;
		// Motion is cleared every tick, so each state must set velX again or the actor stands
		// still.
		velX = accelX = velY = accelY = 0;
		if (state == 17) {
			return;
		}
		if (activeSlot != -1) {
			if (current != null && current.state == 23
					&& current != this && this.intersects(this.bounds,
							current.bounds)) {
				velX = current.posX > this.posX ? -0x300 : 0x300;
				setAction(15);
				startSpecial();
			}
			if (state == 15 && isAnimDone()) {
				emitSparks();
				setAction(17);
			}
			if (current == this || state == 15
					|| state == 17) {
			} else {
				alignToPlayer();
				if (distance > 35 + animKey % 5 * 12
						&& (activeSlot == 3
								|| activeSlot == 3 && difficulty > 0)) {
					updateFacing();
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
		updateTargeting(180, 20);
		boolean b= canCounter();
		resolveCollision(b,true);
		new StringBuffer().append("ZOMBIE_SOLDER: ").append(state);
		switch (state) {
		case 0:
			if (arrived) {
				setAction(4);
				updateFacing();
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
			// The patrol range in posX scale is stats[2] + stats[10] to that plus stats[11]. For
			// example, 10, 5 and 20 give startX 3840 and endX 8960.
			final int startX = (stats[2] << 8) + (stats[10] << 8);
			final int endX = startX + (stats[11] << 8);
			int targetX = facingLeft ? endX : startX;
			if (targetX < posX) {
				velX = -velX;

			}
			if (arrived) {
				setAction(4);
				updateFacing();
			} else {

				// Arrival is within half a step, here 0x500 >> 1 = 640.
				if (approxDistance2(fixedX - targetX, 0) <= Math.abs(velX) >> 1) {
					posX = targetX + (GameCanvas.cellSize >> 1) >> 8;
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
				updateFacing();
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
				int stepDist = sprite.map.getOffsetX(39,sprite.map.getFrameCount(39)-1);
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
			if (sprite.getCell(state, frame) == 138
					&& player.state != 151) {
				player.facingLeft = player.posX >= (bounds[0]
						+ bounds[2]) / 2;
			}
			if (onGround) {
				alignCenter(38);
				updateFacing();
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
				updateFacing();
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
					takeDamage2(100);
					this.setAction(153);
				}
			}
		}
		// 被弾判定
		if ((cooldown2 != 0 || state != 37 && state != 9)
				&& (isTouchingEnemy()
				|| tryTouchHit())) {
			takeDamage2(grabbing ? 0 : 50);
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
	private void takeDamage2(int damage) {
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
			GameCanvas.getSprite(lookupTable[97])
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
				GameCanvas.getSprite(lookupTable[97])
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
				updateFacing();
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
								|| cameraBounded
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

}
