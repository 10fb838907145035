import javax.microedition.lcdui.Graphics;

public final class Actor implements Settings, GlyphIndexTable {
	private int fixedX;
	public int flags;
	public int lastState = -1;
	private int kind = -1;
	public int state = -1;
	public int frame;
	private int cooldown;
	/**
	 * Laid out as left, top, right, bottom in pixels. Tiles are 18 pixels, so x 40 falls in tile
	 * column 2.
	 */
	private int[] bounds;
	private int[] coordsBase;
	public Sprite sprite;
	public Actor target;
	public Actor target2;
	public int velX;
	public int velY;
	private int camOffsetY;
	public int accelX;
	public int accelY;
	private int hitTimer;
	public int posX;
	public int posY;
	public int originX;
	public int depth;
	private Actor[] children = null;
	public static int actorCount;
	public boolean facingLeft;
	public int animKey;
	public int kind2;
	private int fallDistance;
	public int health;
	private int cooldown3;
	private int fallDistance2;
	private Actor parent;
	private static int waitCounter;
	private static int actionCode;
	private static int cursorX;
	private static int cursorY;
	private static int edgeCountB;
	private static int edgeCountC;
	private boolean dead;
	private static boolean leftBlocked;
	private static boolean rightBlocked;
	public static Graphics graphics;
	private static int cooldown2;
	private static int idleFrames;
	private static boolean allowSteer;
	private static boolean soundOn;
	private static boolean climbing;
	private static boolean isLocked;
	private static boolean enabled;
	public static int scrollX;
	public static int scrollY;
	public static boolean cameraLocked;
	private static int bonusCount2;
	private static int bumpStep;
	private static boolean attacked;
	private static boolean debugMode;
	private static boolean canStomp;
	private static int bumpDelta;
	public static short[][] shapeTable;
	private int[] childIds = new int[4];
	private int[] chainIndices = new int[4];
	public static byte[] frameBytes;
	private static int[] offsets;
	private static int[][] offsetTable;
	public static int activeCount;
	private static int[] targetTypes;
	private static int[] spawnTypes;
	private static int[] bonusTypes;
	private static int[] itemTypes;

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
		int bds = GameCanvas.getTile(x / 18, ((bounds[3] + 1) / 18));
		int cheio = GameCanvas.getTile(x / 18, ((bounds[3] + bounds[1]) / 2) / 18);
		int bds2 = GameCanvas.getTile(x / 18, ((bounds[1] / 18) + 1));
		if (parent == null) {
			// With no carrier, motion stops unless the tile just under the feet is 19 or 20 and
			// the tile at mid height is below 8.
			if ((bds != 19) && (bds != 20) || cheio >= 8) {
				velX = 0;
			}
		} else {
			// While carried, flag skips the carrier test. Otherwise the moved box must overlap the
			// carrier's moved box and stay within its left and right edges.
			if (!flag) {
				boolean jump = bds2 >= 8 || bds >= 8;
				int bnd[] = { bounds[0] + (velX >> 8), bounds[1], bounds[2] + (velX >> 8), bounds[3] };
				int bnd2[] = {
						parent.bounds[0] + (parent.velX >> 8),
						parent.bounds[1] + (parent.velY >> 8),
						parent.bounds[2] + (parent.velX >> 8),
						parent.bounds[3] + (parent.velY >> 8)
				};
				// stop unless the moved box stays on top of the carrier
				if (jump || !intersects(bnd2, bnd) || bnd[0] < bnd2[0] || bnd[2] > bnd2[2]) {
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
		} else if (actionCode > 18 && actionCode <= 23 && (facingLeft && edgeCountB < 12 && !leftBlocked
				|| !facingLeft && edgeCountC < 12 && !rightBlocked) && parent == null) {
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

	private static int hudCols;
	private static boolean lockCameraX;
	private static boolean canApply;
	private static int cameraYAnchor;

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

								int curDistX = targets[closest].posX - lf.posX;
								int curDistY = targets[closest].posY - lf.posY;

								int currentDist = approxDistance(curDistX, curDistY);
								int otherDist = 0;

								if (Math.abs(otherDist) < Math.abs(currentDist)) {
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
				int frameW = lf.sprite.map.getFrameCount(lf.state, lf.frame);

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
					int nbds = lf.bounds[3] + 1;

					// dead is recomputed here each frame. It is true only when the tile one pixel
					// below the bottom edge is 10 or more.
					lf.dead = false;

					int twi = GameCanvas.getTile(lf.posX / 18, nbds / 18);
					if (twi >= 10) {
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
									: ((lf.coordsBase[1] + lf.coordsBase[4]) >> 1);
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

}
