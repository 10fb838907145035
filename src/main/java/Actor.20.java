import javax.microedition.lcdui.Graphics;

/**
 * 表示游戏中的一个实体，包括角色、敌人、道具等。
 * 管理实体的状态、动画、碰撞和行为逻辑。
 */
public final class Actor implements Settings, GlyphIndexTable {

	private int fixedX;
	private int fixedY;
	private int birthTick;
	public int flags;//标记
	public int lastState = -1;
	public int state = -1;
	public int frame;
	private int mode;
	private int[] bounds;	//位置与碰撞矩形
	private int[] hitBox;
	private int[] coordsBase;
	private boolean onGround;//当前实体是否在地面上
	public Sprite sprite;
	public Actor target;
	public Actor target2;
	public int velX;//速度
	public int velY;
	public int accelX;//当前实体的加速度
	public int accelY;
	public int posX, posY;//当前实体的坐标
	public short[] stats = null;
	private Actor[] children = null;
	private int[] counters = null;
	private long[] longData = null;
	private boolean[] toggles = null;
	public static int[] valueBuffer = new int[100];
	public boolean facingLeft;
	public int animKey;
	public int kind2;
	public int action;
	public int health;
	private int timer;
	public boolean actionDone;
	public int maxHealth = 100;
	private Actor parent;
	public static Graphics graphics;
	private static boolean paused;
	static boolean sharedFlag;
	public static int globalCounter;
	private static int cooldown2;
	private static boolean alarmTriggered;
	private static int ammo;
	public static int globalOffsetX;
	public static int globalOffsetY;
	public static boolean detectionDisabled;
	private boolean arrived;
	private int distance;
	private boolean closeEnough;
	private static int[] maxHealthTable;
	public static short[][] actorTable;
	private boolean alwaysAggro = false;
	public static byte[] sSwitch;
	public int actionTimer2 = 10;
	public int state2 = 0;
	private static Actor hookedActor;
	public static int bonus;
	public static int activeSlot;
	public static int difficulty;
	private static int[][] levelTable;
	public static int effectTimer;
	public static int effectCount;
	public static int effectLimit;
	private static int[] targetTypes;
	private static boolean enemyActive;
	private static Actor[] actorPool;
	private static int poolCount;
	static boolean debugFlag;
	private static int margin;
	private static Actor focusActor;
	private static int[] pathX;
	private static int[] pathY;
	public static Actor globalTarget;
	static boolean renderEnabled;

	public final void drawHealthBar2() {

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
	private void updateChase()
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

			boolean flagxx = !flag2 && n12 != -1;

			// Times out after stats[13] ms since longData[0], which is set on entering sub-state
			// 4 from sub-state 3.
			if (flagxx && System.currentTimeMillis() - longData[0] > (long)stats[13])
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

	// 胖子敌人的行为更新
	private void updateState3() {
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
					setAction(GameCanvas.randomRange(0, 10) < 55 ? 3 : 12);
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
					applyCommand(5, this);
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
					setAction(GameCanvas.randomRange(0, 10) < 55 ? 3 : 12);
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
				setAction(GameCanvas.randomRange(0, 10) < 55 ? 3 : 12);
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
				takeDamage2(50);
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

	private void updateDormant() {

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
		int n3 = GameCanvas.player.sprite.map.frameOffsetX(state, frame);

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
	private void updateLanding()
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
}
