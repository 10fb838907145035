import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Settings, GlyphIndexTable, Runnable {
	// === Fields ===
	private static TileMap font;
	private static TileMap altFont;
	static Sprite backgroundSprite;
	public static Sprite[] sprites;
	private static Image bufferImage;
	private static boolean hasKeyItem;
	private static Graphics screenGraphics;
	private static long startTime;
	private static long lastTime;
	private static int[] colorBuffer;
	private static int[] workBuffer;
	public static boolean scriptedControl;
	public static byte gameMode;
	private static int[] valueList;
	private static int cellRow;
	private static int cellCol;
	private static int[][] menuItems;
	private static boolean dirty;
	public static int countdown;
	public static byte screenId;
	public static boolean hideButtons;
	public static Actor player;
	private static Actor[] overlayActors;
	private static int overlayCount;
	private static boolean alwaysOpen;
	private static byte[][][] blockTable;
	private static short[] levelIds;
	private static short[] levelStates;
	private static int[][] levelCounters;
	private static boolean gameOver;
	// -1: none, -2: more than one event started
	private static int activeLevel;
	private static boolean isPaused;
	private static byte[] saveData;
	private static boolean loaded;
	private static boolean hasShield;
	private static boolean hasLamp;
	private static int animFrame2;

	// === Methods ===
	private static void drawMessageBox(String text, int x, int y) {
		// Height is negative, so the text is centred above y. With lines[0] = 2 and a line height
		// of 10 it is -33, and the text starts at y - 18.
		short[] lines = font.wrapText(text, Settings.screenWidth - 5, false);
		int height = -(lines[0] + 1) * (font.getLineHeight() + 1);
		drawHorizontalBand(y, height);
		font.drawWrapped(screenGraphics, text, lines, x, y + height / 2 - 2, 0, -1, 3, -1);
	}

	// Moves the cursor within the current row, skipping entries that are unavailable.
	private static void moveCursor(int count) {
		// Guards the modulo below against division by zero when the row is empty.
		if (count <= 0) return;
		if (isPressed(16388)) {
			// Adding count - 1 steps back one entry with wraparound: with count 4, column 0
			// becomes 3.
			cellCol = (cellCol + count - 1) % count;
			// Each check below skips at most one more entry, and the checks run in a fixed order.
			// The right-hand branch tests the same rules in reverse order.
			if ((cellRow == 5 || cellRow == 6)
					&& menuItems[cellRow][cellCol] == 81 && loaded) {
				cellCol = (cellCol + count - 1) % count;
			}
			if ((cellRow == 5 || cellRow == 6)
					&& menuItems[cellRow][cellCol] == 145 && hasKeyItem) {
				cellCol = (cellCol + count - 1) % count;
			}
			// Entry 5 in rows 0 and 3 is always skipped, whatever the game state.
			if ((cellRow == 0 || cellRow == 3)
					&& menuItems[cellRow][cellCol] == 5) {
				cellCol = (cellCol + count - 1) % count;
			}
			if ((cellRow == 0 || cellRow == 3) && !GameProgress.hasRope()
					&& menuItems[cellRow][cellCol] == 155) {
				cellCol = (cellCol + count - 1) % count;
			}
			if ((cellRow == 0 || cellRow == 3) && !GameProgress.hasTorch()
					&& menuItems[cellRow][cellCol] == 28) {
				cellCol = (cellCol + count - 1) % count;
			}
			if ((cellRow == 0 || cellRow == 3)
					&& (saveData[9] > 0 || saveData[4] > 0)
					&& menuItems[cellRow][cellCol] == 151) {
				cellCol = (cellCol + count - 1) % count;
			}
			if ((cellRow == 0 || cellRow == 3) && !isUnlocked()
					&& saveData[92] == 0 && menuItems[cellRow][cellCol] == 35) {
				cellCol = (cellCol + count - 1) % count;
			}
			if (cellRow == 9 && menuItems[cellRow][cellCol] == 97 && !hasLamp) {
				cellCol = (cellCol + count - 1) % count;
			}
			playOnFreeChannel(37, 1, 0, true);
		} else if (isPressed(33024)) {
			cellCol = ++cellCol % count;
			if ((cellRow == 0 || cellRow == 3)
					&& (saveData[9] > 0 || saveData[4] > 0)
					&& menuItems[cellRow][cellCol] == 151) {
				cellCol = ++cellCol % count;
			}
			if ((cellRow == 5 || cellRow == 6)
					&& menuItems[cellRow][cellCol] == 145 && hasKeyItem) {
				cellCol = ++cellCol % count;
			}
			if ((cellRow == 5 || cellRow == 6)
					&& menuItems[cellRow][cellCol] == 81 && loaded) {
				cellCol = ++cellCol % count;
			}
			if ((cellRow == 0 || cellRow == 3) && !isUnlocked()
					&& saveData[92] == 0 && menuItems[cellRow][cellCol] == 35) {
				cellCol = ++cellCol % count;
			}
			if ((cellRow == 0 || cellRow == 3) && !GameProgress.hasTorch()
					&& menuItems[cellRow][cellCol] == 28) {
				cellCol = ++cellCol % count;
			}
			if ((cellRow == 0 || cellRow == 3) && !GameProgress.hasRope()
					&& menuItems[cellRow][cellCol] == 155) {
				cellCol = ++cellCol % count;
			}
			if ((cellRow == 0 || cellRow == 3)
					&& menuItems[cellRow][cellCol] == 5) {
				cellCol = ++cellCol % count;
			}
			if (cellRow == 9 && menuItems[cellRow][cellCol] == 97 && !hasLamp) {
				cellCol = ++cellCol % count;
			}
			playOnFreeChannel(37, 1, 0, true);
		}
	}

	private static void drawMenuBar(int y) {
		// Two mirrored halves fade outward from the screen centre. The 14-pixel band covers y - 7
		// to y + 6, with one-pixel lines at y - 8 and y + 7.
		drawGradientRect(screenGraphics, Settings.screenWidth / 2, y - 7 - 1 + 1,
				Settings.boxWidth / 2, 14, -1429334016, 13506560, 0);
		drawGradientRect(screenGraphics, Settings.screenWidth / 2 - Settings.boxWidth / 2, y - 7
				- 1 + 1, Settings.boxWidth / 2, 14, 13506560, -1429334016, 0);
		drawGradientRect(screenGraphics, Settings.screenWidth / 2,
				y - 7 - 2 + 1,
				Settings.boxWidth / 2, 1, -1427721419, 15119157, 0);
		drawGradientRect(screenGraphics, Settings.screenWidth / 2 - Settings.boxWidth / 2,
				y - 7 - 2 + 1, Settings.boxWidth / 2, 1, 15119157, -1427721419, 0);
		drawGradientRect(screenGraphics, Settings.screenWidth / 2,
				y + 7 - 1 + 1,
				Settings.boxWidth / 2, 1, -1427721419, 15119157, 0);
		drawGradientRect(screenGraphics, Settings.screenWidth / 2 - Settings.boxWidth / 2, y + 7
				- 1 + 1, Settings.boxWidth / 2, 1, 15119157, -1427721419, 0);
		// Row 2 shows its first label followed by the 1-based column number, not a per-column
		// label.
		String text = cellRow == 2 ? getTableText(cellRow, 0) + " "
				+ (cellCol + 1) : getTableText(cellRow, cellCol);
		if (cellRow != 2)
			if (menuItems[cellRow][cellCol] == 24)
				text = text + ":"
						+ (hasShield ? getText(0, 22) : getText(0, 23));
			else if (menuItems[cellRow][cellCol] == 149)
				text = text + ":"
						+ (hasLamp ? getText(0, 22) : getText(0, 23));
			else if (menuItems[cellRow][cellCol] == 88)
				text = text + ":"
						+ (dirty ? getText(0, 22) : getText(0, 23));
			else if (menuItems[cellRow][cellCol] == 145)
				text = text + ": "
						+ (!Actor.debugFlag ? getText(0, 22) : getText(0, 23));
		int blueWidth = backgroundSprite
				.getFrameWidth(backgroundSprite.getFrameIndex(26, 0));
		int textWidth = cellRow == 2 ? measureText(text + " " + (cellCol + 1))
				: measureText(text);
		// Advances one frame per call, wrapping at the frame count of animation 26.
		if (++animFrame2 >= backgroundSprite.getFrameCount(26)) {
			animFrame2 = 0;
		}
		// Places the marker left of the centred text, for example 176 / 2 - 100 / 2 - 20 = 18 with
		// blueWidth 10. It is pulled in to blueWidth / 2 when it would start left of blueWidth.
		int leftX = (Settings.screenWidth >> 1) - textWidth / 2 - (blueWidth << 1);
		if (leftX < blueWidth)
			leftX = blueWidth / 2;
		backgroundSprite.drawFrame(
				screenGraphics, 26, animFrame2, leftX, y, 0, 0, 0);
	}

	private static void drawMenuRow(int row, int index) {
		// Menu rows are 18 pixels apart.
		drawMenuBar(row + index * 18);
	}

	private static boolean isUnlocked() {
		if (alwaysOpen)
			return true;
		return saveData[4] == 1;
	}

	public static void resetEvents() {
		gameOver = false;
		activeLevel = -1;
		if (levelStates != null) {
			for (int i = 0; i < levelStates.length; i++) {
				// -1 means not started, 0 or more means running and -2 means stopped.
				levelStates[i] = -1;
			}
		}
		if (levelIds != null) {
			for (int i = 0; i < levelIds.length; i++) {
				byte[][] entries = blockTable[i];
				for (int k = 0; k < entries.length; k++) {
					byte[] entry = entries[k];
					// little-endian 16-bit value stored in the last two bytes
					levelCounters[i][k] = (entry[entry.length - 2] & 0xff)
							+ ((entry[entry.length - 1] & 0xff) << 8);
				}
			}
		}
	}

	public static void startEvent(int index) {
		startEvent(index, true, true);
	}

	public static void startEvent(int index, boolean blocking, boolean lockControls) {
		isPaused = blocking;
		if (scriptedControl) {
			clearInputState();
			player.accelX = 0;
			player.velX = 0;
			player.accelY = 0;
			player.velY = 0;
		}
		if (blocking || lockControls) {
			countdown = 22;
		}
		levelStates[index] = 0;
		// A second, different event marks activeLevel as -2, meaning more than one.
		if (activeLevel >= 0 && index != activeLevel) {
			activeLevel = -2;
		}
		Actor.actionTimer = 0;
	}

	private static void stopEvent(int index) {
		boolean noneRunning = true;
		Actor.busy = false;
		levelStates[index] = -2;
		for (int i = 0; i < levelStates.length; i++) {
			if (levelStates[i] >= 0) {
				noneRunning = false;
			}
		}
		// countdown returns to 0 only once no event is still running.
		if (noneRunning) {
			countdown = 0;
		}
		if (player != null) {
			player.reset();
		}
		// Spawned actors are cleared whichever event stopped, including those another running
		// event created.
		for (int i = 0; i < overlayCount; i++) {
			overlayActors[i] = null;
		}
		overlayCount = 0;
	}

	public static void stopAllEvents() {
		// levelStates is indexed by levelIds positions, so both arrays need the same length.
		for (int i = 0; i < levelIds.length; i++) {
			if (levelStates[i] >= 0) {
				stopEvent(i);
			}
		}
	}

	public static int findEvent(int id) {
		for (int i = 0; i < levelIds.length; i++) {
			if (levelIds[i] == id) {
				return i;
			}
		}
		// The first matching index wins, and -1 means the id is absent.
		return -1;
	}

	public static boolean isEventRunning() {
		if (levelStates != null) {
			for (int i = 0; i < levelStates.length; i++) {
				if (levelStates[i] >= 0) {
					return true;
				}
			}
		}
		// Reports no running event and also drops scripted control, even when levelStates is null.
		scriptedControl = false;
		return false;
	}
}
