import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Settings, GlyphIndexTable, Runnable {
	// === Fields ===
	private static BitmapFont font;
	private static BitmapFont altFont;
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
	public static int gameState;
	public static byte screenId;
	public static boolean hideButtons;
	public static Actor player;
	private static Actor[] spawnedActors;
	private static int spawnedCount;
	private static boolean alwaysOpen;
	private static byte[][][] eventData;
	private static short[] eventIds;
	private static short[] eventStates;
	private static int[][] eventPositions;
	private static boolean eventTriggered;
	// -1: none, -2: more than one event started
	private static int activeEvent;
	private static boolean eventBlocking;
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
						+ (!Actor.settingOff ? getText(0, 22) : getText(0, 23));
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
		eventTriggered = false;
		activeEvent = -1;
		if (eventStates != null) {
			for (int i = 0; i < eventStates.length; i++) {
				// -1 means not started, 0 or more means running and -2 means stopped.
				eventStates[i] = -1;
			}
		}
		if (eventIds != null) {
			for (int i = 0; i < eventIds.length; i++) {
				byte[][] entries = eventData[i];
				for (int k = 0; k < entries.length; k++) {
					byte[] entry = entries[k];
					// little-endian 16-bit value stored in the last two bytes
					eventPositions[i][k] = (entry[entry.length - 2] & 0xff)
							+ ((entry[entry.length - 1] & 0xff) << 8);
				}
			}
		}
	}

	public static void startEvent(int index) {
		startEvent(index, true, true);
	}

	public static void startEvent(int index, boolean blocking, boolean lockControls) {
		eventBlocking = blocking;
		if (scriptedControl) {
			clearInputState();
			player.targetDx = 0;
			player.dx = 0;
			player.targetDy = 0;
			player.dy = 0;
		}
		if (blocking || lockControls) {
			gameState = 22;
		}
		eventStates[index] = 0;
		// A second, different event marks activeEvent as -2, meaning more than one.
		if (activeEvent >= 0 && index != activeEvent) {
			activeEvent = -2;
		}
		Actor.actionTimer = 0;
	}

	private static void stopEvent(int index) {
		boolean noneRunning = true;
		Actor.busy = false;
		eventStates[index] = -2;
		for (int i = 0; i < eventStates.length; i++) {
			if (eventStates[i] >= 0) {
				noneRunning = false;
			}
		}
		// gameState returns to 0 only once no event is still running.
		if (noneRunning) {
			gameState = 0;
		}
		if (player != null) {
			player.reset();
		}
		// Spawned actors are cleared whichever event stopped, including those another running
		// event created.
		for (int i = 0; i < spawnedCount; i++) {
			spawnedActors[i] = null;
		}
		spawnedCount = 0;
	}

	public static void stopAllEvents() {
		// eventStates is indexed by eventIds positions, so both arrays need the same length.
		for (int i = 0; i < eventIds.length; i++) {
			if (eventStates[i] >= 0) {
				stopEvent(i);
			}
		}
	}

	public static int findEvent(int id) {
		for (int i = 0; i < eventIds.length; i++) {
			if (eventIds[i] == id) {
				return i;
			}
		}
		// The first matching index wins, and -1 means the id is absent.
		return -1;
	}

	public static boolean isEventRunning() {
		if (eventStates != null) {
			for (int i = 0; i < eventStates.length; i++) {
				if (eventStates[i] >= 0) {
					return true;
				}
			}
		}
		// Reports no running event and also drops scripted control, even when eventStates is null.
		scriptedControl = false;
		return false;
	}
}
