import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements Settings, GlyphIndexTable, Runnable {
    private static TileMap bodyFont;
    private static Sprite cursorSprite;
    static Sprite backgroundSprite;
    private static Sprite iconSprite;
    public static Sprite[] sprites;
    public static int flags;
    private static boolean hasKeyItem, inMenu, dirty2;
    private static Graphics screenGraphics;
    private static long frameTime;
    private static int state;
    public static int cameraX2, cameraY2;
    private static int cameraVelX, cameraVelY;
    public static int minCameraX, maxCameraX;
    public static int spriteId;
    public static int[] opcodeLengths;
    public static int healthValue, maxHealth, shieldValue;
    public static int cameraZoom;
    public static int currentMode, countdownTimer;
    private static boolean scriptWaiting;
    private static int titleSpeed;
    public static boolean dialogOpen;
    public static int fadeDirection, fadeSteps;
    static boolean debugMode1;
    public static int[] stats;
    public static int bonusCount;
    private static int[] counters;
    public static int currentRound;
    static int mode;
    public static int countdown;
    public static byte inputMode;
    private static boolean active;
    public static boolean paused;
    public static Actor player;
    public static Actor[] actors;
    private static int spritePoolSize;
    private static Actor[] overlayActors;
    private static int overlayCount;
    public static byte[] actorBuffer;
    static final int[] probabilityScale;
    public static int playerDirX, playerDirY;
    public static int mapWidth, mapHeight;
    private static byte[][][] blockTable;
    private static short[] levelIds, levelStates;
    private static int[][] levelCounters;
    private static boolean gameOver;
    private static int activeLevel;
    private static boolean isPaused;
    private static int[] opcodeTable;
    private static byte[] saveData;
    private static boolean loaded;
    private static int keyDownMask, keyPressedMask, clickedKeys, keyPrevHeld;
    static int repeatCount;
    private static int keyReleasedOld, extraKeys, holdTicks;
    private static int[] keyHistory;
    private static int[][] comboSequences;
    private static int currentTrack;
    private static boolean fading;
    private static int[] keyBuffer;
    private static int[] itemCounts;
    private static int[] menuFlags;
    private static int coins;
    private static byte[] embeddedData;


    // Advances every running level script by one tick.
    private static void runScripts() {
        // Camera velocity is zero unless a camera block moves this tick.
        cameraVelX = cameraVelY = 0;
        Actor actor = null;

        // While paused, key flag 131072 ends the game. This blocks level chaining and MENU_SELECT.
        if (isPaused && isPressed(131072)) gameOver = true;

        for (int loopCount = 0; loopCount < levelIds.length; loopCount++) {
            // A negative state marks an inactive level.
            if (levelStates[loopCount] < 0) continue;

            boolean finished = true;
            byte[][] levelScript = blockTable[loopCount];
            short ticks = levelStates[loopCount]++;

            for (int blockId = 0; blockId < levelScript.length; blockId++) {
                Actor actor2 = null;
                byte[] command = levelScript[blockId];

                // A block is finished once its read offset reaches the last two bytes. Those two
                // bytes hold the little-endian restart offset that is reloaded when the level
                // chains to the next one.
                if (levelCounters[loopCount][blockId] >= command.length - 2) continue;

                final byte commandType = command[0];
                switch (commandType) {
                    case 2: // block drives an existing actor
                        final int i = 0 + (command[2] & 255) + ((command[3] & 255) << 8);
                        if ((actor2 = findActorById(i)) == null) continue;
                        break;
                    case 3: // block drives an actor spawned for it
                        final short i2 = (short) (0 + (command[2] & 255) + ((command[3] & 255) << 8));
                        // Key that ties a spawned actor to its block: the actor id is shifted up
                        // 16 bits, then the level index 8 bits, then the block id. For example, id
                        // 5, level 1, block 3 gives 0x00050103. It stays distinct only while level
                        // and block indices are below 256.
                        final int k = (i2 << 16) + (loopCount << 8) + blockId;
                        Actor find = null;
                        for (int l = 0; l < overlayCount; l++) {
                            if (overlayActors[l] != null && overlayActors[l].animKey == k) {
                                find = overlayActors[l];
                                break;
                            }
                        }
                        if ((actor2 = find) == null) {
                            // The new actor is read back from Actor.active, which is then
                            // cleared. Later ticks find it through overlayActors by animKey, but
                            // it is recorded there only while the pool has room.
                            player.spawnChild(0, i2, 0, 200);
                            actor2 = Actor.active;
                            Actor.active = null;
                            actor2.animKey = k;
                            actor2.flagA = false;

                            if (overlayCount < spritePoolSize) overlayActors[overlayCount++] = actor2;
                        }
                        break;
                }
                if (actor2 != null) actor2.scripted = true;

                int ptr1 = levelCounters[loopCount][blockId], ptr2, ptr3, ptr4;
                ptr2 = ptr3 = ptr4 = 0;
                short endTime = -1, endTime2;
                endTime2 = endTime;
                // Each record is laid out as a 16-bit start tick, a one-byte op count, and then
                // the ops with their arguments.
                short length = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                ptr1 += 2;

                byte op;
                final byte commandLength = command[ptr1++];

                for (int f = 0; f < commandLength; f++) {
                    // Opcodes from 100 up, except 109 and 110, have fixed argument sizes taken
                    // from opcodeTable. They act only on the exact start tick. The skip to
                    // opcodeLength below ignores how far each case has read.
                    if ((op = command[ptr1++]) >= 100 && op != 109 && op != 110) {
                        final int opcodeLength = getOpcodeLength(op) + ptr1;
                        // ticks is the value before the post-increment, so the first pass of a
                        // level sees tick 0.
                        if (ticks == length) {
                            switch (op) {
                                case 100: /** ACTOR_ACT */ {
                                    final short i4 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                                    ptr1 += 2;
                                    final short i5 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                                    ptr1 += 2;
                                    final short i6 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                                    final Actor actor5 = findActorById(i4);
                                    actor5.applyEffect(i5, i6);
                                    break;
                                }
                                case 101: /** SET_NEXT_LEVEL */ {
                                    final short i7 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                                    // An activeLevel of -2 is never replaced by a level here. It
                                    // only drops to -1.
                                    if (activeLevel != -2) {
                                        activeLevel = findEvent(i7);
                                    } else {
                                        activeLevel = -1;
                                    }
                                    break;
                                }
                                case 102: /** MUSIC_OR_SOUND */
                                    final short i9 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                                    ptr1 += 2;
                                    final short shake = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                                    // Negative ids are controls: -1 resets the track and stops
                                    // channel 0, and -2 stops every sound. Other negative ids do
                                    // nothing. Ids below 21 are tracks, and the rest are one-shot
                                    // sounds.
                                    if (i9 < 0) {
                                        if (i9 == -1) {
                                            resetTrack();
                                            stopSound(0);
                                        } else if (i9 == -2) {
                                            stopAllSounds();
                                        }
                                    } else if (i9 < 21) {
                                        // The track is not restarted if it is already current, and
                                        // a few track ids are skipped in menu modes 1 and 5.
                                        if (!(inMenu && currentMode == 1 && i9 == 12) && !(inMenu && currentMode == 5 && i9 == 12 && shake == 0) && !(inMenu && currentMode == 5 && i9 == 11) && !(i9 == currentTrack)) {
                                            playTrack(i9, shake);
                                        }
                                    } else {
                                        playOnFreeChannel(i9, shake, 0, true);
                                    }
                                    break;
                                case 103: /** FADE_OUT */
                                    fading = true;
                                    break;
                                case 104: /** SHAKE_SCREEN */
                                    final short i11;
                                    setShake(i11 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8)), true);
                                    break;
                                case 105: /** MENU_SELECT */
                                    // The first 16-bit argument is skipped.
                                    ptr1 += 2;
                                    final short i13 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                                    ptr1 += 2;
                                    final short i14 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                                    if (!gameOver && loadMenu(0, probabilityScale[currentMode], i13, i14)) {
                                        setState(19);
                                    }
                                    break;
                                case 111: /** ASSIGN_FLAGS */
                                    actor2.flags = (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8) + ((command[ptr1 + 2] & 255) << 16) + ((command[ptr1 + 3] & 255) << 24));
                                    break;
                                case 112: /** FLAG_MODE */
                                    short u;
                                    // 0 clears bit 16 and sets bit 32, 1 clears bit 32, and 2
                                    // clears bit 32 and sets bit 16. Any other value leaves the
                                    // flags unchanged.
                                    if ((u = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8))) == 0) {
                                        actor2.flags &= ~16;
                                        actor2.flags |= 32;
                                    } else if (u == 1) {
                                        actor2.flags &= ~32;
                                    } else if (u == 2) {
                                        actor2.flags &= ~32;
                                        actor2.flags |= 16;
                                    }
                                    break;
                                case 113: /** SET_STAT */
                                    final int i15 = command[ptr1] & 255;
                                    ptr1 += 1;
                                    final short i16 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                                    actor2.stats[i15] = i16;
                                    break;
                                case 114: /** ACTOR_COMMAND */
                                    final short i17 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                                    ptr1 += 2;
                                    final short i18 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                                    ptr1 += 2;
                                    final short i19 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                                    actor2.applyCommand(i17, i18, i19, actor2);
                                    break;
                                case 115: /** STOP_MOTION: */
                                    final short i20;
                                    switch (i20 = (short) (0 + (command[ptr1] & 255))) {
                                        case 0:
                                            actor2.velX = actor2.velY = 0;
                                            break;
                                        case 1:
                                            actor2.velX = 0;
                                            break;
                                        case 2:
                                            actor2.velY = 0;
                                            break;
                                    }
                                    break;
                                case 116: /** SET_ACTIVE */
                                    int i21;
                                    if ((i21 = (0 + (command[ptr1] & 255))) == 0) {
                                        active = false;
                                    } else {
                                        active = true;
                                    }
                                    break;
                                case 118: /** AUTO_REPEAT */
                                    // The sense is inverted: a nonzero argument turns
                                    // Actor.autoRepeat off.
                                    if (!((i21 = (0 + (command[ptr1] & 255))) == 0)) {
                                        Actor.autoRepeat = false;
                                    } else {
                                        Actor.autoRepeat = true;
                                    }
                                    break;
                            }
                        }
                        ptr1 = opcodeLength;
                        continue;
                    }
                    byte op2 = op;
                    // Ops below 100, and 109 and 110, advance ptr1 themselves. Each case must
                    // consume exactly its argument bytes on every tick, or the ops after it are
                    // misread. An unlisted op consumes nothing.
                    switch (op) {
                        case 11: /** CAMERA_PAN */
                        case 12: /** CAMERA_LOCK */
                        case 21: /** MOVE_ACTOR */
                        case 31:
                        case 41:
                            final short i22 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                            ptr1 += 2;
                            final short i23 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                            ptr1 += 2;
                            // A target is taken on every tick up to the start tick, and endTime2
                            // turns on interpolation toward it.
                            if (ticks <= length) {
                                ptr2 = i22;
                                ptr3 = i23;
                                if (op2 == 21) {
                                    // A negative coordinate keeps the actor's current position on
                                    // that axis.
                                    if (ptr2 < 0) {
                                        ptr2 = actor2.posX;
                                    }
                                    if (ptr3 < 0) {
                                        ptr3 = actor2.posY;
                                    }
                                }
                                // CAMERA_LOCK subtracts the view offset so the given point lands
                                // at that offset inside the view rather than at its corner.
                                if (op2 == 12) {
                                    ptr2 -= Settings.CAMERA_OFFSET_X;
                                    ptr3 -= Settings.CAMERA_OFFSET_Y;
                                }
                                // Camera targets are clamped so the view stays inside the map: 0
                                // to mapWidth - VIEW_WIDTH, and 0 to mapHeight - VIEW_HEIGHT.
                                if (op2 == 11 || op2 == 12) {
                                    if (ptr2 < 0) {
                                        ptr2 = 0;
                                    } else if (ptr2 > mapWidth - Settings.VIEW_WIDTH) {
                                        ptr2 = mapWidth - Settings.VIEW_WIDTH;
                                    }
                                    if (ptr3 < 0) {
                                        ptr3 = 0;
                                    } else if (ptr3 > mapHeight - Settings.VIEW_HEIGHT) {
                                        ptr3 = mapHeight - Settings.VIEW_HEIGHT;
                                    }
                                }
                                endTime2 = length;
                            }
                            // An actor spawned for the block at tick 0 by a record that starts at
                            // 0 is placed on the target at once instead of sliding there.
                            if (commandType == 3 && ticks == 0 && length == 0) {
                                actor2.posX = i22;
                                actor2.posY = i23;
                            }
                            break;
                        case 22: /** ACTOR_ANIM */
                        case 32: /** JUMP_ANIM */
                        case 42: /** ACTION_ANIM */
                            if (length <= ticks) {
                                int i24 = command[ptr1];
                                if (op2 == 22) {
                                    i24 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                                }
                                // Op 22 reads a 16-bit value, and the others read one signed byte.
                                // Adding 256 maps negatives into 0..255, so a byte of -1 becomes
                                // action 255.
                                if (i24 < 0) i24 += 256;
                                actor2.setAction(i24);
                            }
                            if (op2 == 22) ptr1 += 2;
                            else ptr1++;
                            break;
                        case 24: /** CLEAR_FLAGS */
                        case 44: /** CLEAR_FLAGS */
                            if (length <= ticks) {
                                final int i25 = (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8) + ((command[ptr1 + 2] & 255) << 16) + ((command[ptr1 + 3] & 255) << 24));
                                // Only the upper 16 bits of the 32-bit argument are used as the
                                // mask. flagA is kept equal to bit 1 of the flags.
                                actor2.flags &= ~(i25 >> 16);
                                actor2.flagA = ((actor2.flags & 1) != 0);
                            }
                            ptr1 += 4;
                            break;
                        case 23: /** SET_FLAGS */
                        case 43: /** SET_FLAGS */
                            if (length <= ticks) {
                                final int i26 = (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8) + ((command[ptr1 + 2] & 255) << 16) + ((command[ptr1 + 3] & 255) << 24));
                                actor2.flags |= i26 >> 16;
                                actor2.flagA = ((actor2.flags & 1) != 0);
                            }
                            ptr1 += 4;
                            break;
                        case 25: /** TWEEN_VALUE */
                            final short i27 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                            ptr1 += 2;
                            if (ticks <= length) {
                                ptr4 = i27;
                                endTime = length;
                            }
                            break;
                        // event guarded by an actor lookup: a found actor suppresses it
                        case 34:
                        case 35:
                        case 36:
                            final int i28 = 0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8);
                            ptr1 += 2;
                            actor = findActorById(i28);
                        // event with one to three arguments
                        case 37:
                        case 38:
                        case 39:
                            // Argument count: 34 and 37 take 1, 35 and 38 take 2, and 36 and 39
                            // take 3.
                            int i29 = ((op - 34) % 3) + 1;
                            int i30 = -1;
                            int i31 = -1;
                            if (i29 >= 1) {
                                i31 = (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                                ptr1 += 2;
                            }
                            if (i29 >= 2) {
                                i30 = (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                                ptr1 += 2;
                            }
                            // A third argument is skipped unread.
                            if (i29 >= 3) ptr1 += 2;
                            // A found actor cancels this one event and is cleared, so it does not
                            // suppress later events.
                            if (!(actor == null)) {
                                actor = null;
                            } else if (ticks == length) {
                                // Only the two-argument form acts. i31 picks the action and i30 is
                                // its parameter.
                                switch (i29) {
                                    case 2:
                                        switch (i31) {
                                            case 0:
                                                countdown = Settings.COUNTDOWN_MAX >> 1;
                                                break;
                                            case 1:
                                                countdown = 22;
                                                break;
                                            case 2:
                                                countdown = 0;
                                                break;
                                            case 3:
                                                setState(15);
                                                break;
                                            case 4:
                                                paused = true;
                                                break;
                                            case 5:
                                                scriptWaiting = true;
                                                titleSpeed = i30;
                                                break;
                                            case 6:
                                                dialogOpen = false;
                                                fadeDirection = 0;
                                                fadeSteps = i30;
                                                break;
                                            case 7:
                                                dialogOpen = false;
                                                fadeDirection = 1;
                                                fadeSteps = i30;
                                                break;
                                            case 8: /** LEVEL_COMPLETE */
                                                if (mode == 1) {
                                                    setState(15);
                                                } else {
                                                    setState(22);
                                                    // Per-mode fields are written with the old
                                                    // currentMode before it is incremented. The round's
                                                    // progress fields then get the new value.
                                                    stats[0] += counters[currentMode];
                                                    writeShort(saveData, 113 + (currentMode << 1), (short) 1);
                                                    final int i32 = stats[3];
                                                    // Slot stride is 7 modes per round, 2 bytes each,
                                                    // after base 127. For example, round 1 and mode 2
                                                    // give 127 + 14 + 4 = 145.
                                                    writeShort(saveData, 113 + 14 + (currentRound * 7 << 1) + (currentMode << 1), (short) i32);
                                                    writeByte(saveData, 92 + currentMode, (byte) 1);
                                                    coins += i32;
                                                    writeInt(saveData, 175, coins);
                                                    writeByte(saveData, 12 + currentRound, (byte) playerDirX);
                                                    writeByte(saveData, 15 + (currentRound * 7) + currentMode, (byte) playerDirY);
                                                    currentMode++;

                                                    writeByte(saveData, 3, currentRound);
                                                    writeByte(saveData, 9 + currentRound, currentMode);

                                                    // The best mode reached per round only ever rises.
                                                    if (saveData[6 + currentRound] < currentMode) {
                                                        writeByte(saveData, 6 + currentRound, currentMode);
                                                    }

                                                    // Finishing the seventh mode marks the round
                                                    // complete, for rounds 0 and 1 only.
                                                    if (currentMode >= 7) {
                                                        if (currentRound == 0) {
                                                            writeByte(saveData, 4, 1);
                                                        } else if (currentRound == 1) {
                                                            writeByte(saveData, 5, 1);
                                                        }
                                                    }
                                                    // Progress is persisted immediately, before the next
                                                    // tick.
                                                    syncSaveRecord(true);
                                                }
                                        }
                                }
                            }
                            break;
                        case 109:
                        case 110:
                            short i33;
                            short i34 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                            ptr1 += 2;
                            i33 = (short) (0 + (command[ptr1] & 255) + ((command[ptr1 + 1] & 255) << 8));
                            ptr1 += 2;
                            if (op2 == 110) {
                                i34 = (short) (((short) (i34)));
                                // For op 110, 30 is added to the y target before the clamp.
                                i33 += 30;
                            }
                            // The Actor.aiDisabled and Actor.counterF offsets are added unless
                            // Actor.activeSlot is -1 and offsets are off.
                            if (!(Actor.activeSlot == -1 && !Actor.offsetEnabled)) {
                                i34 += Actor.aiDisabled;
                                i33 += Actor.counterF;
                            }
                            if (ticks <= length) {
                                ptr2 = i34;
                                ptr3 = i33;
                                if (op2 == 110) {
                                    if (ptr2 < 0) {
                                        ptr2 = 0;
                                    } else if (ptr2 > mapWidth - Settings.VIEW_WIDTH) {
                                        ptr2 = mapWidth - Settings.VIEW_WIDTH;
                                    }
                                    if (ptr3 < 0) {
                                        ptr3 = 0;
                                    } else if (ptr3 > mapHeight - Settings.VIEW_HEIGHT) {
                                        ptr3 = mapHeight - Settings.VIEW_HEIGHT;
                                    }
                                }
                                endTime2 = length;
                            }
                            break;
                    }
                }

                // The offset is stored only once the start tick is reached. Before that, the same
                // record is re-run every tick, which is what lets the move and tween ops
                // interpolate. After it, the next tick resumes at the following record.
                if (length == ticks) {
                    levelCounters[loopCount][blockId] = ptr1;
                } else if (length < ticks) {
                    levelCounters[loopCount][blockId] = ptr1;
                }
                // When a block is done, the actor spawned for it is removed with it.
                if (levelCounters[loopCount][blockId] >= command.length - 2) {
                    if (commandType == 3) removeActor(actor2);
                } else {
                    finished = false;
                }
                // The target is approached by 1/(remaining ticks + 1) of the distance each tick.
                // For example, moving from 0 to 100 with endTime2 at 10 gives 100/11 = 9 at tick
                // 0. At the end tick the divisor is 1, so the target is hit exactly despite
                // truncation.
                if (endTime2 >= 0) {
                    // Blocks of type 1 drive the camera instead of an actor.
                    if (commandType == 1) {
                        cameraVelX = (ptr2 - cameraX2) / (endTime2 - ticks + 1);
                        cameraX2 += cameraVelX;
                        cameraVelY = (ptr3 - cameraY2) / (endTime2 - ticks + 1);
                        cameraY2 += cameraVelY;

                        setCameraTarget(cameraX2, cameraY2, 0, maxHealth, cameraZoom);
                    } else if (actor2 != null) {
                        actor2.posX = actor2.posX + (ptr2 - actor2.posX) / (endTime2 - ticks + 1);
                        actor2.posY = actor2.posY + (ptr3 - actor2.posY) / (endTime2 - ticks + 1);
                        actor2.isActivated();
                    }
                }
                if (endTime >= 0 && actor2 != null) {
                    // The same approach is applied to maxHealth, which is then mirrored into
                    // hitCount, sprite.layer and health2.
                    actor2.maxHealth += ((short) ptr4 - actor2.maxHealth) / (endTime - ticks + 1);
                    final Sprite sprite = actor2.sprite;
                    final int value = actor2.maxHealth;
                    actor2.hitCount = value;
                    sprite.layer = value;
                    actor2.health2 = value;
                    actor2.isActivated();
                }
            }
            // When every block of a level has finished, the level is stopped. If a next level is
            // set and the game is not over, that level is started and each block's offset is reset
            // from its trailing two bytes.
            if (finished) {
                stopEvent(loopCount);
                if (activeLevel >= 0 && !gameOver) {
                    final int i36 = activeLevel;
                    startEvent(i36, true, true);
                    byte[][] level2 = blockTable[loopCount];
                    for (int i37 = 0; i37 < level2.length; i37++) {
                        byte[] command2 = level2[i37];
                        levelCounters[loopCount][i37] = (0 + (command2[command2.length - 2] & 255) + ((command2[command2.length - 1] & 255) << 8));
                    }
                }
            }
        }
    }


    /**
     * Opcodes are numbered from 100, so opcode 100 is entry 0.
     */
    private static int getOpcodeLength(final int opcode) {
        return opcodeTable[opcode - 100];
    }

    /**
     * true writes the first 512 bytes of saveData to record 1, or adds it as the first record.
     * false reads record 1 back into saveData. A read with no records sets loaded instead. Any
     * exception is swallowed, leaving saveData as it was.
     */
    public static void syncSaveRecord(final boolean z) {
        try {
            final RecordStore rms = RecordStore.openRecordStore("/pop.sav", true);
            if (rms.getNumRecords() > 0) {
                if (z) {
                    rms.setRecord(1, saveData, 0, 512);
                    loaded = false;
                } else {
                    rms.getRecord(1, saveData, 0);
                }
            } else if (z) {
                rms.addRecord(saveData, 0, 512);
            } else {
                rms.closeRecordStore();
                loaded = true;
                return;
            }
            rms.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets the byte to 1 and persists the whole record at once.
     */
    private static void writeSaveByte(final int n) {
        writeByte(saveData, n, 1);
        syncSaveRecord(true);
    }

    /**
     * Each key code maps to a single bit. Unmapped codes give 0, so they never show up in any
     * mask.
     */
    private static int keyCodeToFlag(final int n) {
        switch (n) {
            case -7: {
                return 131072;
            }
            case -6: {
                return 262144;
            }
            case -5: {
                return 65536;
            }
            case -4: {
                return 8192;
            }
            case -3: {
                return 4096;
            }
            case -2: {
                return 32768;
            }
            case -1: {
                return 16384;
            }
            case 98: {
                return 256;
            }
            case 102: {
                return 16;
            }
            case 103: {
                return 32;
            }
            case 104: {
                return 64;
            }
            case 106: {
                return 1024;
            }
            case 109: {
                return 1;
            }
            case 110: {
                return 512;
            }
            case 114: {
                return 2;
            }
            case 116: {
                return 4;
            }
            case 117: {
                return 2048;
            }
            case 118: {
                return 128;
            }
            case 121: {
                return 8;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Shifts this frame's presses into a sliding history and returns the first combo matching it,
     * or -1. The history is sized to the first combo, so no combo may be longer. A match discards
     * the history so a combo cannot fire twice from the same presses.
     */
    private static int findComboIndex() {
        if (keyHistory == null) {
            keyHistory = new int[comboSequences[0].length];
        }
        if (anyPressed()) {
            for (int i = 0; i < keyHistory.length - 1; ++i) {
                keyHistory[i] = keyHistory[i + 1];
            }
            keyHistory[keyHistory.length - 1] = keyDownMask;
            for (int j = 0; j < comboSequences.length; ++j) {
                boolean b = true;
                for (int k = 0; k < comboSequences[j].length; ++k) {
                    if (keyHistory[k] != comboSequences[j][k]) {
                        b = false;
                        break;
                    }
                }
                if (b) {
                    keyHistory = null;
                    return j;
                }
            }
        }
        return -1;
    }

    private static void updateKeyState() {
        // holdTicks counts frames since the last frame with a press, and is 1 on the press frame
        // itself.
        if (keyDownMask != 0) {
            holdTicks = 0;
        }
        ++holdTicks;

        // repeatCount is -1 when the held set changes and counts up while it stays the same. It
        // reads 0 on the first frame of a new held set.
        if (keyPrevHeld != clickedKeys) repeatCount = -1;
        if (keyPrevHeld != 0) ++repeatCount;

        keyPrevHeld = clickedKeys;
        // Latch this frame's presses and releases, then clear the accumulators for the next frame.
        keyDownMask = keyPressedMask;
        keyReleasedOld = extraKeys;
        extraKeys = keyPressedMask = 0;
    }

    protected final void keyPressed(final int n) {
        keyPressedMask |= keyCodeToFlag(n);

        // In state 8 with the countdown running, a press is kept out of the held sets.
        if (state == 8 && countdownTimer >= 1) {
            releaseKeys(0xFFFBFFFF);
            return;
        }

        keyPrevHeld |= keyPressedMask;
        clickedKeys |= keyPressedMask;
    }

    protected final void keyReleased(final int n) {
        // A release drops the key from clickedKeys at once. keyPrevHeld keeps it until
        // updateKeyState copies clickedKeys over.
        extraKeys |= keyCodeToFlag(n);
        clickedKeys &= ~extraKeys;
    }

    /**
     * True if any bit of the mask is held.
     */
    public static boolean isKeyHeld(final int n) {
        return (keyPrevHeld & n) != 0x0;
    }
}
