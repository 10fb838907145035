public final class Actor implements Settings, GlyphIndexTable {

    private int fixedX;
    private int fixedY;
    public int flags;
    public int lastState = -1;
    private int kind = -1;
    public int state = -1;
    private int[] bounds;
    public Sprite sprite;
    public Actor target;
    public Actor target2;
    public int velX;
    public int velY;
    public int accelY;
    public int posX;
    public int posY;
    public short[] stats = null;
    private Actor[] children = null;
    public static int[][] pathCache = new int[100][];
    public static int[] buffer = new int[100];
    public static int frameCounter;
    /**
     * cameraX, cursorPhase, cameraY and counter hold the start x, start y, end x and end y of the
     * piece last read by loadPoint. Many steps overwrite them.
     */
    private static int cameraX;
    private static int cameraY;
    private static int cursorPhase;
    private static int counter;
    private int lastAction = -1;
    private int destLimit;
    private int actionTimer;
    private int anchorY;
    private boolean atEdge;
    private int arcLimit;
    private static int lastStateId = -1;
    private static int aimTarget = -1;
    private static int[] bitTable = new int[32];
    public boolean facingLeft;
    public boolean actionDone;
    private Actor parent;
    private static int cueTimer;
    private static int[] keyMap = {97, 98, 100, 100, 149, 151, 152, 265, 194, 195, 136, 65568, 65568, 65568, 16388, 65568,
            65568, 65568, 65568, 65568, 65568, 65568, 98, 100, 149, 265, 151, -1, -1, 195, 195, 136, 136};
    private static int actionCode;
    private static int edgeCountB;
    private static int edgeCountC;
    private boolean dead;
    private static int sideA;
    private static int levelTime;
    static boolean debugMode2;
    public static byte[] rawData;
    static boolean canAct;

    /**
     * Inclusive range test with the margin added at both ends. from and to may come in either
     * order.
     */
    private static boolean isWithin(int value, int from, int to, int margin) {
        if (from < to) {
            if (value < from - margin || value > to + margin) {
                return false;
            }
            return true;
        }
        if (value < to - margin || value > from + margin) {
            return false;
        }
        return true;
    }

    // Octagonal approximation of the length of (dx, dy), using shifts only
    public static final int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int lo, hi;
        if (dx < dy) {
            lo = dx;
            hi = dy;
        } else {
            lo = dy;
            hi = dx;
        }
        // Shift-and-add for 246*hi + 102*lo, divided by 256, about 0.96*hi + 0.40*lo. For (3, 4)
        // it gives (984 + 306) >> 8 = 5.
        return (hi * 256 + hi * 8 - hi * 16 - hi * 2 + lo * 128 - lo * 32 + lo * 8 - lo * 2) >> 8;
    }

    // Moves a point maxDist along the given path segment; the result is left in bitTable[0..1]
    private static void advanceAlongPath(int marginX, int marginY, int maxDist, int segment, int index, boolean forward) {
        loadPoint(segment, index);
        int newX;
        int newY;
        // On a vertical piece x stays on the piece and only y moves.
        if (cameraX == cameraY) {
            newX = cameraX;
            int step = maxDist;
            if (cursorPhase > counter) {
                if (forward) {
                    step = -maxDist;
                }
            } else if (!forward) {
                step = -maxDist;
            }
            newY = marginY + step;
        } else if (cursorPhase == counter) {
            int step = maxDist;
            if (cameraX < cameraY) {
                if (!forward) {
                    step = -maxDist;
                }
            } else if (forward) {
                step = -maxDist;
            }
            newX = marginX + step;
            newY = cursorPhase;
        } else {
            // Piece lengths follow the count+1 vertices, starting at 6 + 2*count + 2. Per-point
            // flags follow the lengths, at 6 + 3*count + 2.
            int len = pathCache[segment][index + 6 + 2 * pathCache[segment][1] + 2];
            // dx and dy scale maxDist by the stored piece length, so the step follows the piece's
            // slope. Their signs are set below.
            int dx = Math.abs(maxDist * (cameraX - cameraY) / len);
            int dy = Math.abs(maxDist * (cursorPhase - counter) / len);
            loadPoint(segment, index);
            int x1 = cameraX;
            int y1 = cursorPhase;
            int x2 = cameraY;
            int y2 = counter;
            if (x1 > x2) {
                int swap = x1;
                x1 = x2;
                x2 = swap;
                swap = y1;
                y1 = y2;
                y2 = swap;
            }
            int pointFlags = getPointFlags(segment, index);
            // After the swap x1 <= x2, so a negative product means the piece falls as x grows.
            // Cases 1/3 and 2/4 share code, so only that slope sign affects the result.
            int quadrant = (x1 - x2 >> 8) * (y1 - y2 >> 8) < 0 ? (pointFlags & 0x8000) != 0 ? 4 : 2
                    : (pointFlags & 0x8000) != 0 ? 3 : 1;
            switch (quadrant) {
                case 1:
                case 3:
                    if (cameraX < cameraY) {
                        if (!forward) {
                            dx = -dx;
                            dy = -dy;
                        }
                    } else if (forward) {
                        dx = -dx;
                        dy = -dy;
                    }
                    break;
                case 2:
                case 4:
                    if (cameraX < cameraY) {
                        if (forward) {
                            dy = -dy;
                        } else {
                            dx = -dx;
                        }
                    } else if (!forward) {
                        dy = -dy;
                    } else {
                        dx = -dx;
                    }
                    break;
                default:
                    break;
            }
            newX = marginX + dx;
            newY = marginY + dy;
        }
        bitTable[0] = newX;
        bitTable[1] = newY;
    }

    private static int getSegmentFlags(int segment) {
        if (segment < 0) {
            return 0;
        }
        return pathCache[segment][0];
    }

    private static void setSegmentFlags(int segment, int flags) {
        pathCache[segment][0] = flags;
    }

    public static int getPointCount(int segment) {
        return pathCache[segment][1];
    }

    private static int getPointFlags(int segment, int index) {
        if ((getSegmentFlags(segment) & 0x8000) == 0) {
            return 0;
        }
        return pathCache[segment][index + 6 + 3 * pathCache[segment][1] + 2];
    }

    private static boolean stepToNeighbor(int fromX, int fromY, int segment, int index, boolean forward, boolean allowLoop) {
        // The point is still inside the current piece, so no step is taken.
        if (isSegmentClear(fromX, fromY, segment, index)) {
            return false;
        }
        // On success bitTable[0] gets the new index. bitTable[1..2] get the vertex shared with the
        // old piece: the new start going forward, the new end going back.
        index += forward ? 1 : -1;
        if (index < 0 || index >= pathCache[segment][1]) {
            if (allowLoop) {
                index = (index < 0) ? (pathCache[segment][1] - 1) : 0;
            } else {
                return false;
            }
        }
        loadPoint(segment, index);
        bitTable[0] = index;
        if (forward) {
            bitTable[1] = cameraX;
            bitTable[2] = cursorPhase;
        } else {
            bitTable[1] = cameraY;
            bitTable[2] = counter;
        }
        return true;
    }

    /**
     * Each pathCache row holds flags at [0], the piece count at [1], a bounding box at [2..5] and
     * vertices as x,y pairs from [6]. Piece i runs from vertex i to vertex i+1. A negative segment
     * or index leaves the four statics as they were.
     */
    private static void loadPoint(int segment, int index) {
        if (segment >= 0 && index >= 0) {
            cameraX = pathCache[segment][4 + 2 + index * 2];
            cursorPhase = pathCache[segment][4 + 3 + index * 2];
            cameraY = pathCache[segment][4 + 4 + index * 2];
            counter = pathCache[segment][4 + 5 + index * 2];
        }
    }

    private static boolean isSegmentClear(int originX, int originY, int segment, int index) {
        int stride = 4 + 2;
        int ax = pathCache[segment][stride + index * 2];
        int ay = pathCache[segment][stride + 1 + index * 2];
        int bx = pathCache[segment][stride + 2 + index * 2];
        int by = pathCache[segment][stride + 3 + index * 2];
        // On an axis spanning less than 0x200 the inRange test is skipped, so a piece that is thin
        // on that axis is not rejected.
        if ((Math.abs(ax - bx) < 0x200 || inRange(originX, ax, bx)) &&
                (Math.abs(ay - by) < 0x200 || inRange(originY, ay, by))) {
            return true;
        }
        return false;
    }

    /**
     * Linear search over the first frameCounter entries. It returns the first match, or -1.
     */
    private static int findSegmentIndex(int segment) {
        int result = -1;
        for (int i = 0; i < frameCounter; i++) {
            if (buffer[i] == segment) {
                result = i;
                break;
            }
        }
        return result;
    }

    // Looks for a path point crossed by this frame's movement and attaches the actor to it
    private boolean findBestPlacement() {
        // With no velocity there is no movement line to intersect.
        if (velX == 0 && velY == 0) {
            return false;
        }
        int foundSegment = -1;
        int foundPoint = -1;
        int curX = fixedX;
        int curY = fixedY;
        search:
        for (int i = 0; i < frameCounter; i++) {
            int ax = pathCache[i][2];
            int ay = pathCache[i][3];
            int bx = pathCache[i][4];
            int by = pathCache[i][5];
            // Segments whose flags are exactly 16 are skipped. This is an equality test, not a bit
            // test.
            if (!inRange(curX, ax, bx) || !inRange(curY, ay, by) || getSegmentFlags(i) == 16) {
                continue;
            }
            for (int j = 0; j < pathCache[i][1]; j++) {
                int pointFlags = getPointFlags(i, j);
                // aimTarget packs segment << 16 | point. That point is skipped, and so is every
                // point flagged 0x200 on the same segment.
                if (aimTarget >= 0 && (aimTarget == (i << 16 | j) || (pointFlags & 0x200) != 0 && aimTarget >> 16 == i)) {
                    continue;
                }
                loadPoint(i, j);
                boolean hit;
                // 36864 is 144 << 8, a margin of 144 whole units around the piece in 8-bit fixed
                // point.
                if (isWithin(curX, cameraX, cameraY, 36864) && isWithin(curY, cursorPhase, counter, 36864)) {
                    int nx = curX + velX;
                    int ny = curY + velY;
                    // Adding 0x80 before the shift rounds to the nearest whole unit. The endpoint
                    // statics are rounded in place, so later code has to reload them.
                    int lx1 = curX + 0x80 >> 8;
                    int ly1 = curY + 0x80 >> 8;
                    int lx2 = nx + 0x80 >> 8;
                    int ly2 = ny + 0x80 >> 8;
                    cameraX = cameraX + 0x80 >> 8;
                    cursorPhase = cursorPhase + 0x80 >> 8;
                    cameraY = cameraY + 0x80 >> 8;
                    counter = counter + 0x80 >> 8;
                    // A nearly flat piece crossed near its height skips the line intersection. It
                    // takes the end x and the piece's y directly.
                    if (Math.abs(cursorPhase - counter) <= 1 && Math.abs(((ly1 + ly2) / 2) - cursorPhase) <= 1) {
                        bitTable[0] = lx2 << 8;
                        bitTable[1] = cursorPhase << 8;
                        hit = inRange(lx2, cameraX, cameraY);
                    } else {
                        int x1 = cameraX, y1 = cursorPhase;
                        int x2 = cameraY, y2 = counter;
                        // Products of whole-unit coordinates shifted by 8 can exceed int range, so
                        // every term is a long.
                        long moveDx = (long) (lx1 - lx2) << 8;
                        long moveDy = (long) (ly1 - ly2) << 8;
                        long pathDx = (long) (x1 - x2) << 8;
                        long pathDy = (long) (y1 - y2) << 8;
                        long moveCross = (long) (lx2 * ly1 - lx1 * ly2) << 8;
                        long pathCross = (long) (x2 * y1 - x1 * y2) << 8;
                        boolean intersects;
                        if (moveDx == 0L && pathDx == 0L) {
                            intersects = false;
                        } else if (moveDx == 0L && pathDy == 0L && inRange(lx1, x1, x2) && inRange(y1, ly1, ly2)) {
                            bitTable[0] = lx1;
                            bitTable[1] = y1;
                            intersects = true;
                        } else if (moveDy == 0L && pathDx == 0L && inRange(x1, lx1, lx2) && inRange(ly1, y1, y2)) {
                            bitTable[0] = x1;
                            bitTable[1] = ly1;
                            intersects = true;
                        } else {
                            long div = pathDx * moveDy - moveDx * pathDy;
                            // Equal cross products mean the lines are parallel and have no single
                            // crossing. This also keeps div from being zero below.
                            if (pathDx * moveDy == moveDx * pathDy) {
                                intersects = false;
                            } else {
                                long numX = pathDx * moveCross - moveDx * pathCross;
                                long iy;
                                if ((pathDy != 0L || pathDx == 0L) && moveDx != 0L) {
                                    iy = (moveDy * numX - moveCross * div) / (moveDx * div);
                                } else {
                                    iy = (pathDy * numX - pathCross * div) / (pathDx * div);
                                }
                                bitTable[0] = (int) (numX / div);
                                bitTable[1] = (int) iy;
                                intersects = true;
                            }
                        }
                        if (intersects) {
                            // The intersection is in whole units, and this shift restores fixed
                            // point.
                            bitTable[0] <<= 8;
                            bitTable[1] <<= 8;
                            int ix = bitTable[0] >> 8;
                            int iy = bitTable[1] >> 8;
                            // A hit needs the crossing to lie inside both this frame's move and
                            // the piece's box.
                            hit = inRange(ix, lx1, lx2) && inRange(iy, ly1, ly2)
                                    && inRange(ix, cameraX, cameraY) && inRange(iy, cursorPhase, counter);
                        } else {
                            hit = false;
                        }
                    }
                } else {
                    hit = false;
                }
                if (hit) {
                    foundSegment = i;
                    foundPoint = j;
                    break search;
                }
            }
        }
        if (foundSegment >= 0) {
            lastStateId = -1;
            lastAction = foundSegment;
            destLimit = foundPoint;
            fixedX = bitTable[0];
            fixedY = bitTable[1];
            atEdge = (flags & 1) == 0;
            if (velX == 0 && velY == 0) {
                loadPoint(lastAction, 0);
                boolean ascending = cameraX < cameraY;
                loadPoint(lastAction, destLimit);
                boolean sameDirection = ascending == (cameraX < cameraY);
                if (!atEdge) {
                    sameDirection = !sameDirection;
                }
            } else {
                loadPoint(lastAction, destLimit);
                int startX = cameraX;
                int startY = cursorPhase;
                advanceAlongPath(startX, startY, 2048, lastAction, destLimit, true);
                int stepX = bitTable[0] - startX;
                int stepY = bitTable[1] - startY;
                bitTable[0] = 0;
                if (stepX != 0 || stepY != 0) {
                    if (stepX != 0) {
                        // arcLimit becomes the velocity per 2048 units of travel along the piece.
                        // For example, velX 512 against stepX 2048 gives 512. It stays 0 when the
                        // probe did not move.
                        bitTable[0] = velX * 2048 / stepX;
                    } else {
                        bitTable[0] = velY * 2048 / stepY;
                    }
                    bitTable[0] = Math.abs(bitTable[0]);
                }
            }
            arcLimit = bitTable[0];
            // The two flips together make atEdge equal (flags bit 0 clear) XOR (the found piece
            // runs right to left in x).
            loadPoint(foundSegment, 0);
            if (cameraX > cameraY) {
                atEdge = !atEdge;
            }
            {
                boolean sideAtStart = cameraX > cameraY;
                loadPoint(foundSegment, foundPoint);
                if (sideAtStart != (cameraX > cameraY)) {
                    atEdge = !atEdge;
                }
            }
            // On 0x2000 segments a probe goes 512 units along the piece. If the probe leaves both
            // the piece and its neighbour, the actor snaps to the nearer end vertex.
            if ((getSegmentFlags(lastAction) & 0x2000) != 0) {
                int seg = lastAction;
                int pt = destLimit;
                boolean edgeFlag = atEdge;
                int startX = fixedX;
                int startY = fixedY;
                if (seg >= 0 && pt >= 0) {
                    bitTable[0] = pt;
                    bitTable[1] = startX;
                    bitTable[2] = startY;
                    if (isSegmentClear(startX, startY, seg, pt)) {
                        advanceAlongPath(startX, startY, 512, seg, pt, edgeFlag);
                        bitTable[2] = bitTable[1];
                        bitTable[1] = bitTable[0];
                        bitTable[0] = destLimit;
                        if (!isSegmentClear(bitTable[1], bitTable[2], seg, bitTable[0])
                                && !stepToNeighbor(bitTable[1], bitTable[2], seg, pt, edgeFlag, false)) {
                            // Snap to whichever end of the segment is nearer
                            int limit = pathCache[seg][1];
                            lastAction = seg;
                            loadPoint(seg, 0);
                            int distToFront = approxDistance(fixedX - cameraX >> 8, fixedY - cursorPhase >> 8);
                            destLimit = 0;
                            atEdge = true;
                            actionTimer = cameraX;
                            anchorY = cursorPhase;
                            loadPoint(seg, limit - 1);
                            // The comparison is strict, so a tie keeps the front vertex.
                            if (distToFront > approxDistance(fixedX - cameraY >> 8, fixedY - counter >> 8)) {
                                destLimit = limit - 1;
                                atEdge = false;
                                actionTimer = cameraY;
                                anchorY = counter;
                            }
                            bitTable[0] = destLimit;
                            bitTable[1] = actionTimer;
                            bitTable[2] = anchorY;
                        }
                    }
                }
                // bitTable[2] holds the resulting y, and the direction flips when it lies above
                // the attach point. If the start failed isSegmentClear, it still holds startY and
                // nothing flips.
                if (bitTable[2] < fixedY) {
                    edgeFlag = !edgeFlag;
                }
                atEdge = edgeFlag;
            }
            // These record the attach point and overwrite the vertex stored by the snap.
            actionTimer = fixedX;
            anchorY = fixedY;
            velY = 0;
            return true;
        }
        return false;
    }

    private void resolveKind() {
        // The method only runs while kind is unresolved.
        if (kind != -1) {
            return;
        }
        boolean handled = false;
        if (cueTimer >= 0) {
            // keyMap is three tables of half entries: states, inputs and resulting kinds. With 33
            // entries, half is 11. Columns cueTimer to half-2 are tried in order, and the first
            // match wins.
            int half = (keyMap.length + 1) / 3;
            for (int i = cueTimer; i < half - 1; i++) {
                if (state == keyMap[i] && GameCanvas.isPressed(keyMap[i + half])) {
                    kind = keyMap[i + (half << 1)];
                    cueTimer++;
                    // cueTimer wraps to 0 at the table end or when the mapped kind is negative.
                    // Otherwise target is cleared.
                    if (cueTimer >= half - 1 || kind < 0) {
                        cueTimer = 0;
                    } else {
                        target = null;
                        handled = true;
                    }
                    break;
                }
            }
        } else {
            kind = -1;
        }
        if (handled) {
            return;
        }
    }

    private boolean tryPlaceAtEdge(int w) {
        int row = (bounds[1] - 9) / 18 + 1;
        int col;
        int aheadCol;
        int behindCol;
        if (facingLeft) {
            col = (bounds[0] - 9) / 18;
            aheadCol = col + 1;
            behindCol = col - 1;
        } else {
            col = (bounds[2] + 9) / 18;
            aheadCol = col - 1;
            behindCol = col + 1;
        }
        if (GameCanvas.getTile(col, row) < 19) {
            row++;
        }
        int tile = GameCanvas.getTile(col, row);
        int nextTile = GameCanvas.getTile(col + (facingLeft ? -1 : 1), row);
        // When w is zero the neighbour counts as below 19, so only the cell itself decides.
        if (w == 0) {
            nextTile = 18;
        }
        if (tile < 19 && nextTile < 19 || lastState == 28
                || GameCanvas.getTile(col, row - 1) > 10
                || GameCanvas.getTile(aheadCol, row) > 10
                || GameCanvas.getTile(aheadCol, row - 1) > 10
                || GameCanvas.getTile(behindCol, row - 1) > 10 && w != 0
                || GameCanvas.getTile(aheadCol, row + 1) > 10
                || GameCanvas.getTile(aheadCol, row + 2) > 10) {
            return false;
        }
        // posX lands on the column's right edge when facing left and on its left edge otherwise.
        // posY sits one unit above the row's top; cells are 18 units.
        posX = facingLeft ? col * 18 + 18 : col * 18;
        // Shift one column when this cell is below 19 but the next one isn't.
        if (tile < 19 && nextTile >= 19) {
            posX += facingLeft ? -18 : 18;
        }
        posY = row * 18 - 1;
        setAction(27);
        return true;
    }

    private boolean checkNeighbours() {
        int col = posX / 18;
        int row = (bounds[1] - 9) / 18;
        int leftCol = col - 1;
        int rightCol = col + 1;
        // The current column is tried first, then one to each side, then two. Left is tried before
        // right, and the first success wins.
        return tryPlaceAt(col, row) ||
                tryPlaceAt(leftCol, row) ||
                tryPlaceAt(rightCol, row) ||
                tryPlaceAt(leftCol - 1, row) ||
                tryPlaceAt(rightCol + 1, row);
    }

    private boolean tryPlaceAt(int col, int row) {
        // Input 2 refuses columns right of the actor, and input 8 refuses those left of it.
        if (((GameCanvas.isPressed(2) || GameCanvas.isKeyHeld(2) || isKeyHeld(2)) && posX / 18 < col) ||
                ((GameCanvas.isPressed(8) || GameCanvas.isKeyHeld(8) || isKeyHeld(8)) && posX / 18 > col)) {
            return false;
        }
        // If the cell above is 19 or more, the test moves up one row.
        if (GameCanvas.getTile(col, row - 1) >= 19) {
            --row;
        }
        int tile = GameCanvas.getTile(col, row);
        if (tile >= 19) {
            // The left side is checked first. The actor then faces right at the column's left
            // edge.
            if (GameCanvas.getTile(col, row - 1) <= 10 &&
                    GameCanvas.getTile(col - 1, row) <= 10 &&
                    GameCanvas.getTile(col - 1, row - 1) <= 10 &&
                    GameCanvas.getTile(col - 1, row + 1) <= 10 &&
                    GameCanvas.getTile(col - 1, row + 2) <= 10) {
                posX = col * 18;
                facingLeft = false;
                return true;
            }
            if (GameCanvas.getTile(col, row - 1) <= 10 &&
                    GameCanvas.getTile(col + 1, row) <= 10 &&
                    GameCanvas.getTile(col + 1, row - 1) <= 10 &&
                    GameCanvas.getTile(col + 1, row + 1) <= 10 &&
                    GameCanvas.getTile(col + 1, row + 2) <= 10) {
                facingLeft = true;
                posX = col * 18 + 18;
                return true;
            }
        }
        return false;
    }

    private boolean tryDropAtEdge() {
        if (velX > 0 && edgeCountB == 19 && actionCode == 0) {
            facingLeft = true;
            // posX / 18 * 18 snaps to the column's left edge, and adding 18 gives its right edge.
            posX = posX / 18 * 18;
        } else if (velX < 0 && edgeCountC == 19 && actionCode == 0) {
            facingLeft = false;
            posX = posX / 18 * 18 + 18;
        } else {
            // Otherwise only a standing actor with actionCode 19 and input 33024 held can drop.
            if (velX != 0 || actionCode != 19 || !GameCanvas.isKeyHeld(33024)) {
                return false;
            }
            if (edgeCountB < 10) {
                int below = GameCanvas.getTile(posX / 18 - 1, (bounds[3] + 1) / 18 + 1);
                int below2 = GameCanvas.getTile(posX / 18 - 1, (bounds[3] + 1) / 18 + 2);
                if (below >= 10 || below2 >= 10) {
                    return false;
                }
                facingLeft = false;
            } else {
                if (edgeCountC >= 10) {
                    return false;
                }
                int below = GameCanvas.getTile(posX / 18 + 1, (bounds[3] + 1) / 18 + 1);
                int below2 = GameCanvas.getTile(posX / 18 + 1, (bounds[3] + 1) / 18 + 2);
                if (below >= 10 || below2 >= 10) {
                    return false;
                }
                facingLeft = true;
            }
            posX = posX / 18 * 18 + (facingLeft ? 18 : 0);
        }
        accelY = 0;
        velY = 0;
        velX = 0;
        alignToBox(34, 16385);
        return true;
    }

    private boolean tryFinalize() {
        if (canAct && isWalkableTile(GameCanvas.player.state) && sideA == 9 && levelTime == 9) {
            setAction(68);
            return true;
        }
        return false;
    }
}
