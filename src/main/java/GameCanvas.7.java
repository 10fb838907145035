import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Settings, GlyphIndexTable, Runnable {

	static Sprite backgroundSprite;
	public static TileMap[] backgroundLayers;
	public static Sprite[] sprites;
	private static Image backgroundImage;
	private static Image logoImage;
	private static boolean hasKeyItem;

	private static boolean dirty2;
	public static boolean debugMode;
	private static Graphics screenGraphics;
	private static int state;

	public static int animFrame;
	private static long lastTickTime;
	// pairs of (value, index) pushed for tiles that are restored when the actors are cleared
	private static int[] flags2;
	private static int selectedIndex;
	private static boolean dirty5;

	private static int menuMode;
	private static int cursorX;
	public static int currentMode;
	private static int itemCount;
	public static boolean fastForward;
	private static int titleOffset;
	static boolean gameOverPending;
	static boolean debugMode2;
	private static int scrollSpeed;
	public static int bonusTotal;

	public static boolean finished;
	public static int bonusCount;
	public static int currentRound;
	private static int cellRow;
	private static int cellCol;
	private static int[][] menuItems;
	private static boolean isFirstRun;
	static int mode;
	private static boolean dirty;
	private static int barHeight;

	public static byte inputMode;
	private static Actor currentScreen;
	private static boolean active;
	private static int healthBarWidth;

	public static boolean paused;

	public static Actor player;

	public static int actorCapacity;
	public static Actor[] actors;
	public static int actorCount;

	public static Actor[] allActors;
	public static int allActorCount;

	private static int drawStart;
	private static int drawSkip;
	private static int[] freeSlots;
	private static int freeSlotCount;
	public static byte[] actorBuffer;
	public static byte[] packedData;

	private static byte[] levelData;

	private static int clipMaxX;
	private static int clipMaxY;
	private static int clipMinX;
	private static int clipMinY;
	private static int tintRed;
	private static int tintGreen;
	private static int tintBlue;
	private static int startRed;
	private static int startGreen;
	private static int startBlue;

	public static int playerDirX, playerDirY;
	private static byte[] tileGrid;
	private static int[] ladderTiles;

	private static int[] buffer;

	private static int[] scratchE;

	private static boolean alwaysOpen;

	private static boolean isPaused;

	private static byte[] saveData;

	private static boolean loaded;

	private static boolean hasShield;

	private static boolean hasLamp;
	private static int currentTrack;
	private static boolean fading;

	private static boolean fadingOut;
	private static int[] menuFlags;
	private static int[] pixelScratchB;
	private static int menuMode2;
	public static int currentLevel;
	private static int coins;

	private static void handleMenuInput(int row) {
		// A confirm prompt is open: 131072 cancels it, 262144 carries out the selected item.
		if (dirty5) {
			if (isPressed(131072)) {
				dirty5 = false;
				animFrame = 0;
				playOnFreeChannel(57, 1, 0, true);
			} else if (isPressed(262144)) {
				playOnFreeChannel(56, 1, 0, true);
				dirty5 = false;
				if (menuItems[row][cellCol] == 8) {
					state = 11;
					GloftPP10.instance.destroyApp(false);
				} else if (menuItems[row][cellCol] == 146 || menuItems[row][cellCol] == 13) {
					if (menuItems[row][cellCol] == 146) {
						popState();
					}

					restoreState(false);
				} else if (menuItems[row][cellCol] == 147) {
					popState();
					restoreState(true);
				} else if (menuItems[row][cellCol] == 0) {
					resetGame();
					setState(2);
				} else if (menuItems[row][cellCol] == 81) {
					// wipe the save but keep its first two bytes
					byte firstByte = saveData[0];
					byte secondByte = saveData[1];
					saveData = new byte[512];
					coins = 0;
					currentLevel = 4;
					writeByte(saveData, 0, (byte) firstByte);
					writeByte(saveData, 1, (byte) secondByte);
					syncSaveRecord(true);
					dirty = true;
					loaded = true;
					// The item list changes once the save is gone, so the cursor moves back one.
					--cellCol;
				} else if (menuItems[row][cellCol] == 30 || menuItems[row][cellCol] == 31
						|| menuItems[row][cellCol] == 32) {
					popState();
					// Round r clears bytes 6+r, 9+r, 12+r, seven bytes at 15+r*7 and seven shorts
					// at 127+r*14; round 2 clears bytes 29 to 35 and shorts at 155 to 167.
					writeByte(saveData, 6 + currentRound, (byte) 0);
					writeByte(saveData, 9 + currentRound, (byte) 0);
					writeByte(saveData, 12 + currentRound, (byte) 0);

					for (int index = 0; index < 7; ++index) {
						writeByte(saveData, 15 + (currentRound * 7) + index, (byte) 0);
						writeShort(saveData, 127 + ((currentRound * 7) << 1) + (index << 1), (short) 0);
					}

					syncSaveRecord(true);
					enterState(7);
				}
			}
		} else if (isPressed(131072)) {
			if (row != 10 && row != 9 && row != 2 && row != 7 && row != 5 && row != 6 && row != 4
					&& row != 8) {
				if (row == 1) {
					cursorX = 0;
					setState(8);
					tick2();
					Actor.lastFrameTime = lastTickTime;
					playOnFreeChannel(57, 1, 0, true);
				}
			} else {
				popState();
				if (row == 5 || row == 9) {
					// Row 3 when the round's saved progress is between 1 and 6, otherwise row 0.
					cellRow = saveData[9 + saveData[3]] != 0 ? (saveData[9 + saveData[3]] < 7 ? 3 : 0) : 0;
				}

				playOnFreeChannel(57, 1, 0, true);
			}
		} else if (isPressed(327712)) {
			if (row == 2) {
				// In mode 1 an entry stays locked until its save byte at 92 plus the column is
				// set, unless alwaysOpen.
				if (mode != 1 || saveData[92 + cellCol] != 0 || alwaysOpen) {
					int selected = cellCol;
					popState();
					popState();
					enterState(selected);
				}
				return;
			}

			// Items 149 and 24 play their own click, so none is played here.
			if (cellRow < menuItems.length && menuItems[cellRow][cellCol] != 149
					&& menuItems[cellRow][cellCol] != 24) {
				playOnFreeChannel(56, 1, 0, true);
			}

			switch (menuItems[row][cellCol]) {
			case 0:
				dirty5 = true;
				break;
			case 1:
				pushState();
				cellCol = 0;
				cellRow = 4;
				mode = 0;
				isFirstRun = false;
				break;
			case 2:
				mode = 0;
				currentRound = saveData[3];
				enterState(saveData[9 + currentRound]);
				break;
			case 3:
				mode = 0;
				pushState();
				cellCol = 0;
				cellRow = 4;
				isFirstRun = true;
				break;
			case 4:
				pushState();
				cellCol = 0;
				cellRow = state == 14 ? 6 : 5;
				break;
			case 6:
				pushState();
				cellCol = 0;
				cellRow = 7;
				break;
			case 7:
				pushState();
				setState(6);
				break;
			case 8:
				dirty5 = true;
				break;
			case 12:
				setState(8);
				cursorX = 0;
				tick2();
				Actor.lastFrameTime = lastTickTime;
				break;
			case 13:
				if (mode != 0 && mode != 3) {
					dirty5 = true;
				} else {
					pushState();
					cellCol = 0;
					cellRow = 10;
				}
				break;
			case 24:
				if (hasShield = !hasShield) {
					playOnFreeChannel(56, 1, 0, true);
				}

				animFrame = 0;
				break;
			case 28:
				if (SaveStore.isReady()) {
					// All 65 sprite references are dropped and a collection is requested before
					// the store operation starts.
					for (int index = 0; index < 65; ++index) {
						if (sprites[index] != null) {
							sprites[index] = null;
						}
					}

					System.gc();
					writeSaveByte(0);
					pushState();
					setState(7);
					SaveStore.begin((new StringBuffer()).append(getText(0, 26)).append("...").toString(), 0);
				}
				break;
			case 30:
			case 31:
			case 32:
				currentRound = cellCol;
				if (!alwaysOpen) {
					// rounds 1 and 2 stay locked until their save flag is set
					if (currentRound == 1 && saveData[4] == 0) {
						return;
					}

					if (currentRound == 2 && saveData[5] == 0) {
						return;
					}
				}

				if (isFirstRun) {
					if (alwaysOpen) {
						itemCount = 7;
					} else if ((itemCount = saveData[6 + currentRound] + 1) > 7) {
						itemCount = 7;
					}

					pushState();
					cellCol = 0;
					cellRow = 2;
				} else if (saveData[6 + currentRound] > 0) {
					dirty5 = true;
				} else {
					popState();
					enterState(7);
					titleOffset = 0;
				}
				break;
			case 35:
				pushState();
				cellCol = 0;
				cellRow = 8;
				break;
			case 36:
				mode = 1;
				itemCount = 7;
				currentRound = 0;
				pushState();
				cellCol = 0;
				cellRow = 2;
				break;
			case 37:
				mode = 2;
				if (isUnlocked()) {
					bonusCount = 0;
					popState();
					enterState(8);
				}
				break;
			default:
				break;
			case 47:
			case 48:
				menuMode = cellCol;
				pushState();
				setState(5);
				cellCol = 0;
				break;
			case 81:
				dirty5 = true;
				break;
			case 88:
				dirty = !dirty;
				animFrame = 0;
				writeByte(saveData, 2, (byte) (dirty ? 0 : 1));
				syncSaveRecord(true);
				break;
			case 94:
				pushState();
				cellCol = 0;
				cellRow = 9;
				break;
			case 95:
			case 96:
			case 97:
			case 98:
			case 99:
				cellRow = menuItems[row][cellCol];
				menuMode2 = cellCol;
				pushState();
				setState(32);
				break;
			case 145:
				Actor.debugFlag = Actor.debugFlag ? false : true;
				break;
			case 146:
			case 147:
				dirty5 = true;
				break;
			case 148:
				popState();
				break;
			case 149:
				hasLamp = !hasLamp;
				animFrame = 0;
				// The flag is held true only for these calls, then set back to false.
				if (!hasLamp) {
					hasLamp = true;
					resetTrack();
					stopSound(0);
					hasLamp = false;
					currentTrack = -1;
				} else if (state == 2) {
					playTrack(0, 1);
				} else if (state == 14) {
					// The shield flag is forced true only for the click, then restored.
					boolean previousShield = hasShield;
					hasShield = true;
					playOnFreeChannel(56, 1, 0, true);
					hasShield = previousShield;
				}
				break;
			case 151:
				mode = 3;
				currentRound = 0;
				enterState(0);
				break;
			case 155:
				writeSaveByte(1);
				setState(33);
				SaveStore.open();
			}
		}

	}

	private static void enterState(int mode) {
		// Both images are dropped before state 9 is entered.
		logoImage = null;
		backgroundImage = null;
		currentMode = mode;
		setState(9);
	}

	private static void showHealthBar() {
		healthBarWidth = 31;
		active = true;
	}

	public static void setTarget(Actor target) {
		currentScreen = target;
	}

	private static void paintLayers(int x, int y) {
		if (fadingOut) {
			return;
		}

		MapRenderer.prepareLayer(0, x, y);
		MapRenderer.prepareLayer(1, x, y);

		// Actors below drawStart are drawn under layer 0, the next drawSkip actors between layers
		// 0 and 1.
		for (int index = 0; index < drawStart; ++index) {
			allActors[index].paint();
		}

		MapRenderer.drawLayer(screenGraphics, 0, 0, 0);

		for (int index = drawStart; index < drawStart + drawSkip; ++index) {
			Actor actor;
			(actor = allActors[index]).paint();
			if (actor.target != null && ((actor.target.flags & 16) != 0 || actor.target.isFinished())
					&& (actor.target.flags & 128) == 0) {
				// draw the target once more with a temporary action, then restore it
				int previousAction = actor.target.action;
				actor.target.action = -10;
				actor.target.paint();
				actor.target.action = previousAction;
			}
		}

		MapRenderer.drawLayer(screenGraphics, 0, 0, 1);
	}

	public static void addActor(Actor actor) {
		// -98 means the actor has no save slot.
		actor.groundState = -98;
		// Freed slots are reused last-in first-out before the array grows; when both are exhausted
		// the actor is not stored.
		if (freeSlotCount > 0) {
			actors[freeSlots[--freeSlotCount]] = actor;
		} else if (actorCount < actorCapacity) {
			actors[actorCount++] = actor;
		}
	}

	public static void removeActor(Actor actor) {
		if (actor == null) {
			return;
		}

		for (int index = 0; index < actorCount; ++index) {
			if (actors[index] == actor) {
				// Records the removal under the actor's save slot, which loadLevel checks for -99
				// on restore.
				if (actor.groundState != -98) {
					packedData[actor.groundState] = -99;
				}

				actors[index].reset();
				actors[index] = null;
				freeSlots[freeSlotCount++] = index;
				return;
			}
		}
	}

	public static Actor findActorByType(int type) {
		for (int index = 0; index < actorCount; ++index) {
			if (actors[index] != null && actors[index].kind2 == type) {
				return actors[index];
			}
		}

		return null;
	}

	public static Actor findActorById(int id) {
		if (player != null && player.animKey == id) {
			return player;
		}

		for (int index = 0; index < actorCount; ++index) {
			if (actors[index] != null && actors[index].animKey == id) {
				return actors[index];
			}
		}

		return null;
	}

	public static Actor[] getActorsByType(int type) {
		int matches = 0;

		for (int index = 0; index < allActorCount; ++index) {
			// For type 140 only actors whose state is not 0 count.
			if (allActors[index] != null && allActors[index].kind2 == type
					&& (type != 140 || allActors[index].state != 0)) {
				++matches;
			}
		}

		Actor[] result;
		// The result has at least 15 entries with trailing nulls, so readers stop at the first
		// null.
		if (matches > 15) {
			result = new Actor[matches];
		} else {
			result = new Actor[15];
		}

		int count = 0;
		// A matching player is returned alone in slot 0.
		if (player != null && player.kind2 == type) {
			result[0] = player;
			return result;
		}

		for (int index = 0; index < allActorCount; ++index) {
			if (allActors[index] != null && allActors[index].kind2 == type
					&& (type != 140 || allActors[index].state != 0)) {
				result[count++] = allActors[index];
			}
		}

		return result;
	}

	// each actor takes a 16-byte record in actorBuffer
	public static void saveActor(Actor actor, int slot) {
		actorBuffer[slot << 4] = (byte) actor.state;
		actorBuffer[(slot << 4) + 1] = (byte) actor.frame;
		writeShort(actorBuffer, (slot << 4) + 2, (short) actor.posX);
		writeShort(actorBuffer, (slot << 4) + 4, (short) actor.posY);
		writeInt(actorBuffer, (slot << 4) + 6, actor.state2);
		writeInt(actorBuffer, (slot << 4) + 10, actor.flags);
		if (actor.target2 != null) {
			writeShort(actorBuffer, (slot << 4) + 14, (short) actor.target2.animKey);
		}

		// Kind 21 stores stats[7] in place of state2 and copies it into state2 as well.
		if (actor.kind2 == 21) {
			actor.state2 = actor.stats[7];
			writeInt(actorBuffer, (slot << 4) + 6, actor.state2);
		}

	}

	private static void loadLevel(boolean restore) {
		bonusTotal = 0;
		if (mode != 1 && mode != 2) {
			if (restore && readShort(Actor.rawData, 0) != 0) {
				playerDirX = Actor.rawData[18];
				playerDirY = Actor.rawData[19];
			} else {
				barHeight = Settings.BAR_HEIGHT;
				playerDirX = saveData[12 + currentRound];
				// Round 1, mode 3 reads save byte 15 + 7 + 3 = 25.
				playerDirY = saveData[15 + currentRound * 7 + currentMode];
			}
		} else {
			barHeight = Settings.BAR_HEIGHT;
			playerDirX = 0;
			playerDirY = 255;
		}

		short[] values = new short[30];
		int position = 0;
		scrollSpeed = 0;
		debugMode2 = false;
		gameOverPending = false;
		fastForward = false;
		Actor.reset2();
		if (!restore) {
			for (int index = 0; index < actorCapacity; ++index) {
				packedData[index] = 0;
			}
		}

		int savedCount = 0;
		// each record is a value count followed by that many little-endian shorts; the first is the type
		while (position < levelData.length) {
			byte valueCount = levelData[position++];

			for (int index = 0; index < valueCount; ++index) {
				// Low byte masked, high byte sign-extended: bytes 0x34, 0x12 give 0x1234. A record
				// may hold at most 30 values or the array index throws.
				values[index] = (short) ((levelData[position++] & 255) + (levelData[position++] << 8));
			}

			Actor actor = null;
			short type;
			switch (type = values[0]) {
			case 93:
				addLinkRecord(new int[] { values[1], 0, values[4], values[2], values[3], values[5] });
				break;
			case 94:
				addLinkRecord(new int[] { values[1], 1, values[4], values[2], values[3], values[5] });
				break;
			default:
				try {
					actor = new Actor(valueCount, values);
				} catch (Exception e) {
					(new StringBuffer()).append("actorType").append(type).append(" UID").append(values[1]);
				}
			}

			if (actor != null) {
				if (actor.kind2 != 0 && actor.kind2 != 37) {
					actor.groundState = savedCount++;
					// Kind 118 in mode 6 and kind 83 in state 20 still use up a slot but are
					// neither saved nor restored.
					boolean persistent = (actor.kind2 != 118 || currentMode != 6)
							&& (actor.kind2 != 83 || actor.state != 20);
					if (persistent) {
						if (!restore) {
							saveActor(actor, savedCount - 1);
						} else {
							// (savedCount - 1) << 4, since minus binds tighter than shift; -99 in
							// the first byte of a record marks an actor removed earlier, so it is
							// skipped and never added.
							if (actorBuffer[savedCount - 1 << 4] == -99) {
								continue;
							}

							// Kind 65 keeps its values from the level data.
							if (actor.kind2 != 65) {
								boolean linked = actor.kind2 == 81 || actor.kind2 == 101 || actor.kind2 == 47
										|| actor.kind2 == 118 || actor.kind2 == 135;
								int slot = savedCount - 1;
								actor.posX = readShort(actorBuffer, (slot << 4) + 2);
								actor.posY = readShort(actorBuffer, (slot << 4) + 4);
								actor.flags = readInt(actorBuffer, (slot << 4) + 10);
								actor.state = actorBuffer[slot << 4] & 255;
								actor.frame = actorBuffer[(slot << 4) + 1] & 255;
								// Only these kinds take back state2 and the linked id.
								if (linked) {
									actor.state2 = readInt(actorBuffer, (slot << 4) + 6);
									if (readShort(actorBuffer, (slot << 4) + 14) > 0) {
										actor.spawnId = readShort(actorBuffer, (slot << 4) + 14);
									}
								}

								if (actor.kind2 == 21) {
									actor.state2 = readInt(actorBuffer, (slot << 4) + 6);
									actor.stats[7] = (short) actor.state2;
								}

								actor.updateBounds();
							}
						}
					}
				}

				// The first actor of kind 0 or 37 becomes the player; later ones of those kinds
				// are not added.
				if (actor.kind2 == 0) {
					if (player == null) {
						player = actor;
					}
				} else if (actor.kind2 == 37) {
					if (player == null) {
						player = actor;
					}
				} else {
					addActor(actor);
					actors[actorCount - 1].groundState = savedCount - 1;
				}
			}
		}

		// Links are resolved in a second pass because a spawn id may name an actor that appears
		// later in the data.
		for (int index = 0; index < actorCount; ++index) {
			Actor actor;
			if ((actor = actors[index]) != null && actor.kind2 != 0 && actor.kind2 != 37
					&& (actor.kind2 != 118 || currentMode != 6) && restore
					&& actorBuffer[savedCount - 1 << 4] != -99 && actor.spawnId > 0 && actor.kind2 != 65) {
				actor.target2 = findActorById(actor.spawnId);
			}
		}

		initPalette();
		buildLinkedPaths();
	}

	private static void clearActors() {
		for (int index = 0; index < actorCount; ++index) {
			if (actors[index] != null) {
				actors[index].reset();
				actors[index] = null;
			}
		}

		actorCount = 0;
		freeSlotCount = 0;
		player = null;

		// put back the tiles that were changed while the level ran
		while (selectedIndex > 0) {
			int tileIndex = flags2[selectedIndex--];
			tileGrid[tileIndex] = (byte) flags2[selectedIndex--];
		}
	}

	// Steps along the line, fading the tint from its start values towards zero, clipped to the clip bounds.
	private static void drawLine(int[] pixels, int width, int x0, int y0, int x1, int y1, int srcX, int srcY,
			int texture) {
		boolean steep;
		if (steep = Math.abs(215) > Math.abs(x1 - x0)) {
			int swap = x0;
			x0 = 0;
			y0 = swap;
			swap = x1;
			x1 = 215;
			y1 = swap;
			swap = srcX;
			srcX = 0;
			srcY = swap;
		}

		if (x0 > x1) {
			int swap = x0;
			x0 = x1;
			x1 = swap;
			y0 = 215;
			y1 = 0;
		}

		int maxX = clipMaxX;
		int maxY = clipMaxY;
		int minX = clipMinX;
		int minY = clipMinY;
		if (steep) {
			if (y0 > maxX || y1 <= minX || maxY < 0 || 215 <= minY) {
				return;
			}

			if (y0 < minX) {
				y0 = minX;
			}

			if (minY > 0) {
				x0 = minY;
			}

			if (y1 > maxX) {
				y1 = maxX;
			}

			if (215 > maxY) {
				x1 = maxY;
			}
		} else {
			if (x0 > maxX || x1 <= minX || y0 > maxY || y1 <= minY) {
				return;
			}

			if (x0 < minX) {
				x0 = minX;
			}

			if (y0 < minY) {
				y0 = minY;
			}

			if (x1 > maxX) {
				x1 = maxX;
			}

			if (y1 > maxY) {
				y1 = maxY;
			}
		}

		int deltaX = x1 - x0;
		int deltaY = Math.abs(y1 - y0);
		// Bresenham error term: y steps each time the running error drops below zero.
		int error = deltaX / 2;
		int y = y0;
		int step;
		if (y0 < y1) {
			step = 1;
		} else {
			step = -1;
		}

		int previousX = x0;
		int previousY = y0;
		int x = x0;
		while (x <= x1) {
			// Linear fade: with startRed 200 and x halfway along, the tint is 100; at x1 it
			// reaches 0.
			tintRed = startRed - startRed * (x - x0) / (x1 - x0);
			tintGreen = startGreen - startGreen * (x - x0) / (x1 - x0);
			tintBlue = startBlue - startBlue * (x - x0) / (x1 - x0);
			// previousX differs from x on every pass but the first, so this fires after each step
			// in y and draws the old row too, keeping the line free of diagonal-only joins.
			if (previousX != x && previousY != y) {
				drawTintedLine(pixels, width, x, previousY, srcX, srcY + (previousY - y), texture, steep);
			}

			drawTintedLine(pixels, width, x, y, srcX, srcY, texture, steep);
			if ((error -= deltaY) < 0) {
				previousY = y;
				y += step;
				srcY += step;
				error += deltaX;
			}

			previousX = x;
			x++;
			srcX++;
		}

	}
}
