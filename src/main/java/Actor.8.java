public final class Actor implements Settings, GlyphIndexTable {
  private int fixedX;
  private int fixedY;
  public Sprite sprite;
  public Actor target2;
  public int posX;
  public int posY;
  public static int[] buffer = new int[100];
  private int lastAction = -1;
  private int destLimit;
  private int actionTimer;
  private int anchorY;
  private boolean atEdge;
  private static int[] bitTable = new int[32];
  private Actor parent;
  static boolean debugMode2;
  private static int cooldown2;
  private static int ammo;
  public static boolean cameraLocked;
  private static int[] maxHealthTable;
  public static short[][] spriteFrames;
  private static int[][] collisionTable;
  public static Actor current;
  private static int lookupTable2[][];

  // rect holds left, top, right, bottom (inclusive)
  private static boolean pointInRect(int x, int y, int[] rect) {
    return x >= rect[0] && x <= rect[2] && y >= rect[1] && y <= rect[3];
  }

  private static void applySpeed(int var0) {
    Actor player = GameCanvas.player;
    switch (var0) {
      // Values other than 1 and 2 leave all state unchanged.
      case 1:
        cooldown2 = 0x1;
        ammo = 0x5;
        player.alignCenter(118);
        return;
      case 2:
        cooldown2 = 0x2;
        ammo = 0xbb8;
        player.alignCenter(173);
        break;
      default:
        break;
    }
  }

  private static boolean canStandHere() {
    return isSolidTile(GameCanvas.player.state);
  }

  private static boolean isSolidTile(int var0) {
    switch (var0) {
      case 97:
      case 98:
      case 99:
      case 100:
      case 119:
      case 136:
      case 149:
      case 150:
      case 151:
      case 152:
      case 193:
      case 194:
      case 195:
      case 233:
      case 252:
      case 265:
        return true;
      default:
        return false;
    }
  }

  private static boolean isWalkableTile(int var0) {
    switch (var0) {
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 15:
      case 16:
      case 17:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 37:
      case 41:
      case 43:
      case 52:
      case 54:
      case 71:
      case 84:
      case 89:
      case 103:
      case 109:
      case 140:
      case 148:
        return true;
      default:
        return false;
    }
  }

  private static boolean isDoorTile(int var0) {
    switch (var0) {
      case 15:
      case 16:
      case 17:
      case 25:
        return true;
    }
    return false;
  }

  private static boolean isWaterTile(int var0) {
    switch (var0) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 12:
      case 101:
      case 102:
      case 111:
      case 112:
        return true;
    }
    return false;
  }

  // Moves along the current path in small steps and carries on into the next segment when one is entered.
  private int walkPath(int distance, int walkMode) {
    int startX = actionTimer;
    int startY = anchorY;

    // A distance of zero or less, or a negative lastAction, means there is nothing to walk, so
    // nothing moves.
    if (distance <= 0 || lastAction < 0) {
      return 0;
    }

    advanceAlongPath(actionTimer, anchorY, distance, lastAction, destLimit, atEdge);

    // The deltas are in 8.8 fixed point (posX is fixedX >> 8), so span is in whole units.
    int dx = bitTable[0] - actionTimer;
    int dy = bitTable[1] - anchorY;
    int divisor = 2;
    int span;
    // Long spans are split into more, smaller steps. For example, dx = 5120 (20 units) gives
    // divisor 9 and stepX 568, which takes 10 passes.
    if ((span = Math.max(Math.abs(dx), Math.abs(dy)) >> 8) > 18) {
      divisor = 9;
    } else if (span > 36) {
      divisor = 18;
    } else if (span > 72) {
      divisor = 36;
    }

    int stepX = Math.abs(dx / divisor);
    int stepY = Math.abs(dy / divisor);
    // An axis whose step rounds to zero is dropped. Otherwise its remainder would never shrink and
    // the loop would never end.
    if (stepX == 0) {
      dx = 0;
    }

    if (stepY == 0) {
      dy = 0;
    }

    if (stepX == 0 && stepY == 0) {
      return 0;
    }

    while (dx != 0 || dy != 0) {
      int moveX = stepX;
      if (dx < 0) {
        moveX = -stepX;
      }

      // The last step is clamped to what remains, so the move never overshoots the target.
      if (Math.abs(dx) < Math.abs(moveX)) {
        moveX = dx;
      }

      dx -= moveX;
      fixedX += moveX;
      posX = fixedX >> 8;
      actionTimer += moveX;
      int moveY = stepY;
      if (dy < 0) {
        moveY = -stepY;
      }

      if (Math.abs(dy) < Math.abs(moveY)) {
        moveY = dy;
      }

      dy -= moveY;
      fixedY += moveY;
      posY = fixedY >> 8;
      anchorY += moveY;
      // On entering a new segment, bitTable holds its index and start point. The walk then
      // continues with the distance already covered subtracted.
      if (stepToNeighbor(actionTimer, anchorY, lastAction, destLimit, atEdge, false)) {
        destLimit = bitTable[0];
        actionTimer = bitTable[1];
        anchorY = bitTable[2];
        fixedX = actionTimer;
        fixedY = anchorY;
        posX = fixedX >> 8;
        posY = fixedY >> 8;
        return this.walkPath(distance - approxDistance(startX - actionTimer, startY - anchorY), walkMode);
      }

      // A blocked segment releases the camera lock and ends the move.
      if (!isSegmentClear(actionTimer, anchorY, lastAction, destLimit)) {
        cameraLocked = false;
        break;
      }
    }

    return 0;
  }
}
