import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Settings, GlyphIndexTable, Runnable {
    private static TileMap font;
    private static TileMap bodyFont;
    private static Sprite cursorSprite;
    private static Sprite iconSprite;
    public static Sprite[] sprites;
    private static Image backgroundImage;
    private static Image logoImage;
    private static boolean inMenu;
    private static boolean isReady;
    private static boolean dirty2;
    private static Graphics screenGraphics;
    private static boolean dirty3;
    private static int state;
    private static int cameraVelX;
    private static int cameraVelY;
    private static Image cachedImage;
    private static boolean autoPlay;
    public static int[] stats;
    public static byte inputMode;
    private static boolean active;
    private static String[] labels;
    private static int[] buffer;
    private static int keyDownMask;
    private static int keyPressedMask;
    private static int heldKeys;
    private static int extraKeys;
    private static boolean hasShield;
    private static boolean hasLamp;
    private static int currentTrack;
    private static int currentSlot;
    private static byte[] trackList;
    private static int idleTimer;
    private static int fadeElapsed;
    private static boolean fading;
    private static int fadeVolume;
    private static int chapterState;
    private static int menuCursor;
    private static int menuLength;
    private static String[] menuLabels;
    private static int[] menuTypes;
    private static int[] menuSubtypes;
    private static int[] keyBuffer;
    private static int activeSlotIndex;
    private static boolean pauseRequested;
    public static boolean textPanelReady;
    private static int textRow;
    private static int textIndex;
    private static int selectedIcon;
    private static String[] placeholders;
    private static int[] itemCounts;

    // Private temporary stuff
    private static Image offscreenImage;
    private static int cachedColor;
    private static int cachedWidth;
    private static int cachedHeight;
    private static int[] itemIndexes;
    private static int rowWidth;
    private static int[] menuFlags;
    private static int[] tempBuffer;
    private static int[] tempBuffer2;
    static int frameDelta;
    static final int angleScale;

    public static boolean isPressed(int mask) {
        return (keyDownMask & mask) != 0;
    }

    public static boolean isRepeating(int mask) {
        return (keyReleasedOld & mask) != 0;
    }

    private static boolean anyPressed() {
        return keyDownMask != 0;
    }

    /**
     * Also clears the key mask held by Actor.
     */
    public static void clearInputState() {
        clickedKeys = 0;
        keyPrevHeld = 0;
        keyDownMask = 0;
        keyReleasedOld = 0;
        keyPressedMask = 0;
        extraKeys = 0;
        heldKeys = 0;
        Actor.clearKeyMask();
    }

    /**
     * Clears only the given bits in every local mask; other keys, and the Actor mask, keep their
     * state.
     */
    public static void releaseKeys(int mask) {
        clickedKeys &= ~mask;
        keyPrevHeld &= ~mask;
        keyDownMask &= ~mask;
        keyReleasedOld &= ~mask;
        keyPressedMask &= ~mask;
        extraKeys &= ~mask;
        heldKeys &= ~mask;
    }

    private static void drawTitleScreen() {
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        if (backgroundImage == null) {
            loadImages(0);
        }
        screenGraphics.drawImage(backgroundImage, 0, 0, 0);
        Graphics gfxc = screenGraphics;
        int w = screenWidth;
        int h = screenHeight;
        int argbColor = 0xB1080808;
        int x = 0;
        int y = 0;

        // Translucent overlay, rebuilt only when its color or size changes
        if (cachedColor != argbColor || cachedWidth != w || cachedHeight != h) {
            itemIndexes = new int[w * h];
            for (int k = 0; k < itemIndexes.length; k++) {
                itemIndexes[k] = argbColor;
            }
            offscreenImage = Image.createRGBImage(itemIndexes, w, h, true);
            itemIndexes = null;
            cachedColor = argbColor;
            cachedWidth = w;
            cachedHeight = h;
        }
        gfxc.setClip(x, y, w, h);
        gfxc.drawImage(offscreenImage, x, y, 20);
        gfxc.setClip(0, 0, screenWidth, screenHeight);
        font.setStyle(1);
        TileMap fontRef = font;
        Graphics gfx1 = screenGraphics;
        String titleText = getText(0, 7);
        int centerX = screenWidth / 2;
        int centerY = 15;
        fontRef.drawCenteredLine(gfx1, titleText, centerX, centerY, 3, true);

        screenGraphics.setClip(0, 30, screenWidth, screenHeight - 60);
        String versionText = getText(1, 1024);
        String appVersion = ((MIDlet) GloftPP10.midlet).getAppProperty("MIDlet-Version");
        int versionTokenIndex;
        // "X.X.X" is 5 characters long and is replaced by a space and the MIDlet-Version property.
        if ((versionTokenIndex = versionText.indexOf("X.X.X")) != -1) {
            versionText = new StringBuffer().append(versionText.substring(0, versionTokenIndex)).append(" ").append(appVersion).append(versionText.substring(versionTokenIndex + 5)).toString();
        }
        TileMap bodyRef = bodyFont;
        short tmpLines[];
        int lineCount = (tmpLines = bodyRef.wrapText(versionText, screenWidth - 2, false))[0];
        // The height used to decide when the scrolled text has fully left the top is one line more
        // than the wrapped text.
        int contentHeight = (bodyFont.getLineHeight() + bodyFont.getBaseline()) * (lineCount + 1);
        TileMap bodyRef2 = bodyFont;
        Graphics gfx2 = screenGraphics;
        int centerX2 = screenWidth >> 1;
        int y2 = scrollPos;
        String text2 = versionText;
        short lines[] = tmpLines;
        Graphics gfx3 = gfx2;
        int x2 = centerX2;
        bodyRef2.drawWrappedLines(gfx3, text2, lines, x2, y2, 0, -1, 17, -1);
        // Once the text is completely above the view, it restarts near the bottom. Otherwise it
        // moves up 1 pixel each frame, or 6 while keys 33024 are held.
        if (scrollPos + 60 + contentHeight < 0) {
            scrollPos = screenHeight - 30;
        }
        scrollPos--;
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        // clampedTop is cleared only for the arrow drawing and set again afterwards.
        clampedTop = false;
        drawScrollArrows(true, false, screenWidth / 2, screenHeight / 2, screenWidth, screenHeight);
        clampedTop = true;

        // State 22 shows no left label and state 6 shows no right label.
        showMessage(state == 22 ? "" : getText(0, 18), state == 6 ? "" : getText(0, 17));
        if (isPressed(262144) && state == 18) {
            clampedTop = true;
            setState(9);
        } else if ((isPressed(327712) && state == 22) || autoPlay) {
            clampedTop = true;
            // Confirming, or autoPlay, goes to state 25 when save data exists and to state 2
            // otherwise.
            if (GameProgress.hasSaveData()) {
                setState(25);
            } else {
                setState(2);
            }
        } else {
            if (isKeyHeld(65568) || isKeyHeld(16388)) {
            } else if (isKeyHeld(33024)) {
                scrollPos -= 5;
                return;
            } else {
                // Back pops the state and plays sound 57, except in state 22.
                if (isPressed(131072) && state != 22) {
                    popState();
                    playOnFreeChannel(57, 1, 0, true);
                }
                return;
            }
        }
    }

    private static void playSoundEffect(int sound) {
        try {
            if (!MapRenderer.isLoaded(sound)) {
                // If seekChunk returns 0, -1 is passed to startResource instead of the sound
                // index.
                if (seekChunk(sound) == 0) {
                    sound = -1;
                }
                String resourceName = "/21";
                MapRenderer.startResource(resourceName, sound, true);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Does nothing if channel 0 reports state -1 or has no player. Failures, such as a missing
     * VolumeControl, are ignored.
     */
    private static void setVolume(int level) {
        try {
            if (MapRenderer.getChannelState(0) == -1) {
                return;
            }
            Controllable controllable;
            if ((controllable = MapRenderer.players[0]) != null) {
                ((VolumeControl) controllable.getControl("VolumeControl")).setLevel(level);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Ends any fade and puts the music volume back to 100.
     */
    private static void resetTrack() {
        currentTrack = -1;
        currentSlot = -1;
        fadeVolume = 100;
        setVolume(100);
        fadeElapsed = 0;
        fading = false;
    }

    /**
     * Stops the channel only when hasLamp or hasShield is set.
     */
    private static void stopSound(int channel) {
        if (hasLamp || hasShield) {
            MapRenderer.stopChannel(channel);
        }
    }

    /**
     * Negative tracks are ignored. resetTrack clears currentTrack and currentSlot, so they must be
     * assigned after it is called.
     */
    public static void playTrack(int track, int slot) {
        if (hasLamp) {
            if (track >= 0) {
                MapRenderer.startSound(0, track, slot, 100, 0);
                resetTrack();
                currentTrack = track;
                currentSlot = slot;
            }
        }
    }

    public static void stopMusic() {
        resetTrack();
        stopSound(0);
    }

    public static void stopAllSounds() {
        stopSound(1);
        stopSound(2);
    }

    public static void playSfx(int sfx, int volume, int pan) {
        playOnFreeChannel(sfx, volume, pan, true);
    }

    /**
     * Channel 0 carries music; effects use channels 1 and 2. When every usable channel is busy,
     * the effect is dropped unless stealing is allowed, and dirty2 always forbids it.
     */
    public static void playOnFreeChannel(int sfx, int volume, int pan, boolean allowSteal) {
        if (hasShield && sfx >= 0) {
            int channel = -1;
            boolean musicBusy = false;
            try {
                musicBusy = MapRenderer.isBusy(0);
            } catch (Exception ex1) {
            }
            // While isReady is set in state 8, effects are skipped as long as music is playing.
            if (isReady && musicBusy && state == 8) {
                return;
            }
            if (dirty2) {
                allowSteal = false;
            }
            if (!isReady) {
                // A busy check that throws leaves that channel unchosen.
                for (int ch = 1; ch <= 2; ch++) {
                    try {
                        if (!MapRenderer.isBusy(ch)) {
                            channel = ch;
                            break;
                        }
                    } catch (Exception ex2) {
                    }
                }
                if (channel == -1) {
                    if (!allowSteal) return;

                    // Both effect channels are busy, so one is taken over: channel 1 when its
                    // priority value is higher, otherwise channel 2.
                    int p1 = MapRenderer.getPriority(1, 2);
                    int p2 = MapRenderer.getPriority(2, 2);
                    channel = (p1 > p2) ? 1 : 2;
                }
            } else {
                // In this mode only channel 1 is used for effects.
                try {
                    if (!MapRenderer.isBusy(1)) {
                        channel = 1;
                    }
                } catch (Exception ex3) {
                }
                if (channel == -1) {
                    if (!allowSteal) return;
                    channel = 1;
                }
            }
            MapRenderer.startSound(channel, sfx, volume, 100, pan);
        }
    }

    private static void updateMusic() {
        if (busy) {
            return;
        }
        if (player != null) {
            if ((player.lastState == 281) || (player.lastState == 279) || (player.lastState == 266) || (player.lastState == 279)) {
                if (player.frame == 1) {
                    stopAllSounds();
                }
            }
        }
        if (!hasLamp) return;

        boolean musicBusy = false;
        try {
            musicBusy = MapRenderer.isBusy(0);
        } catch (Exception ex) {
        }

        // During a fade the volume drops 10 points per second. For example, 2500 ms gives 100 -
        // 25000 / 1000 = 75, and at 10000 ms it reaches 0.
        if (fading) {
            fadeElapsed += frameDelta;
            if ((fadeVolume = 100 + -10 * fadeElapsed / 1000) < 0) {
                fadeVolume = 0;
            }
            if (fadeVolume == 0) {
                // resetTrack sets fadeVolume back to 100, so the setVolume call below restores
                // full volume for the next track.
                resetTrack();
                stopSound(0);
            }
            setVolume(fadeVolume);
            return;
        }

        // In state 8 outside a menu, a random track from trackList starts on slot 1 after 60000 ms
        // with no music. Any music that is playing resets this timer.
        if (state == 8 && !inMenu) {
            if (musicBusy) {
                idleTimer = 0;
                return;
            }
            idleTimer += frameDelta;
            if (idleTimer > 60000) {
                idleTimer = 0;
                currentTrack = trackList[randomRange(0, trackList.length)];
                playTrack(currentTrack, 1);
            }
        }
    }


    /**
     * Each entry starts with two digits, the type and the subtype, followed by the label. For
     * example, "12 Options" gives type 1, subtype 2 and the label "Options". Entries shorter than
     * two characters throw. The menu arrays must hold last - first + 1 entries.
     */
    public static boolean loadMenu(int chapter, int table, int first, int last) {
        // first == -1 leaves all menu state unchanged.
        if (first == -1) {
            return false;
        }
        else {
            chapterState = chapter;
            // A reversed range is narrowed to the single entry at first.
            if (last < first) {
                last = first;
            }
            menuLength = last - first + 1;
            for (int i = 0; i < menuLength; i++) {
                String entry = getText(table, first + i);
                menuTypes[i] = entry.charAt(0) - 48;
                menuSubtypes[i] = entry.charAt(1) - 48;
                menuLabels[i] = entry.substring(2, entry.length()).trim();
            }
            // Opening a menu resets the cursor, the first two keyBuffer slots, the camera
            // velocities and the active slot.
            menuCursor = 0;
            for (int i = 0; i < 2; i++) {
                keyBuffer[i] = 0;
            }
            cameraVelX = 0;
            cameraVelY = 0;
            activeSlotIndex = -1;
            return true;
        }
    }

    private static void drawSeparator(int y) {
        drawHorizontalBand(y, 52);
    }

    /**
     * A negative height draws the band above y. The two border lines sit just above y and just
     * above y + height.
     */
    private static void drawHorizontalBand(int y, int height) {
        drawRepeatedBand(screenGraphics, 0, y + (height < 0 ? height : 0), screenWidth, Math.abs(height), 0xAF000000);
        screenGraphics.setColor(0x3274C2);
        screenGraphics.fillRect(0, y - 2, screenWidth, 1);
        screenGraphics.fillRect(0, y + height - 2, screenWidth, 1);
        screenGraphics.setColor(0x4DD3EA);
        screenGraphics.fillRect(0, y - 1, screenWidth, 1);
        screenGraphics.fillRect(0, y + height - 1, screenWidth, 1);
    }

    static void openTextPanel(int row, int index, int icon) {
        pauseRequested = true;
        textRow = row;
        textIndex = index;
        selectedIcon = icon;
    }

    static void closeTextPanel() {
        pauseRequested = false;
        textPanelReady = false;
    }

    private static void drawTextPanel() {
        try {
            active = false;
            // The gradient is 40 high but is drawn in 18-row strips; the clip trims the third
            // strip.
            drawGradientRect(screenGraphics, 0, 0, screenWidth, 40, 0xff000000, 0, 1);

            if (selectedIcon != -1) iconSprite.paintTile(screenGraphics, selectedIcon, 0, 0, 53, 0, 0, 0);

            String text = getText(textIndex, textRow);
            int textX = 3;
            if (selectedIcon != -1) textX += 34;

            // Each placeholder token is replaced by spaces and its item icon is drawn into the gap
            for (int i = 0; i < placeholders.length; i++) {
                int tokenPos;
                if ((tokenPos = text.indexOf(placeholders[i])) != -1) {
                    String head = text.substring(0, tokenPos);
                    int itemWidth = sprites[4].map.getCharWidth(sprites[4].map.getCharIndex(itemCounts[i], 0));
                    int iconXp = textX + itemWidth / 2;
                    int numSpaces = itemWidth / measureText(" ") + 1; String spaces = " ";
                    for (int f = 0; f < numSpaces << 1; f++) {
                        spaces = new StringBuffer().append(spaces).append(" ").toString();
                    }
                    text = new StringBuffer().append(head).append(spaces).append(text.substring(tokenPos + 1)).toString();
                    short tmpLines[];
                    int lineCount = (tmpLines = bodyFont.wrapText(head, maxTextWidth, false))[0];
                    textX = iconXp + tmpLines[(lineCount - 1 << 1) + 2] % maxTextWidth;

                    int iconYp = 6 + (lineCount - 1) * (5 + bodyFont.getLineHeight());
                    // If the icon would pass the right edge, it moves to the start of a new line
                    // and a line break is put into the text before the gap.
                    if (textX + 7 + itemWidth > screenWidth) {
                        textX = itemWidth / 2;
                        iconYp += (lineCount + 2) * 5;
                        text = new StringBuffer().append(head).append("\n ").append(text.substring(tokenPos + 1)).toString();
                    }

                    int itemIndex = itemCounts[i];
                    sprites[4].paintTile(screenGraphics, itemIndex, 0, textX + 7, iconYp + 4, 0, 0, 0);
                }
                // Stepping i back makes the loop search for the same placeholder again, so every
                // occurrence is handled before moving on.
                if ((tokenPos = text.indexOf(placeholders[i])) != -1) {
                    i--;
                }
            }

            // The panel text uses a spacing of 5, which reset() undoes after drawing.
            bodyFont.spacing = 5;
            if (selectedIcon != -1) {
                drawText(bodyFont, screenGraphics, text, 37, 7, screenWidth - 37 - 2, 20);
            } else {
                drawText(bodyFont, screenGraphics, text, 7, 6, screenWidth - 14, 20);
            }

            bodyFont.reset();
        } catch (Exception ex) {
        }
    }

    static void startShake(int amount, int dir, int duration) {
        fadingOut = true;
        fadeStep2 = amount;
        fadeColor2 = duration;
        // dir 1 reverses the direction of the shake.
        if (dir == 1) {
            fadeStep2 = -fadeStep2;
        }
    }

    static void stopShake() {
        fadingOut = false;
        fadeStep2 = 0;
    }

    /**
     * The whole of menuFlags is filled with one colour and drawn in 18-row strips, with the clip
     * cutting off the last strip.
     */
    private static void drawRepeatedBand(Graphics graphics, int x, int y, int width, int height, int color) {
        for (int i = 0; i < menuFlags.length; i++) {
            menuFlags[i] = color;
        }
        graphics.setClip(0, y, width, height);
        for (int row = y; row < y + height; row += 18) {
            drawTransformed(graphics, menuFlags, 0, rowWidth, 0, row, rowWidth, 18, true, true, 0);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws a gradient in strips of 18 rows through menuFlags, which must hold at least 18 *
     * rowWidth ints. Mode 1 fades from fromColor at the top to toColor over height rows; any other
     * mode fades across the width instead. The last strip is still computed in full and the clip
     * hides the rows past y + height.
     */
    private static void drawGradientRect(Graphics graphics,
                                         int x, int y,
                                         int width, int height,
                                         int fromColor, int toColor,
                                         int mode) {
        int a1 = fromColor >>> 24;
        int r1 = (fromColor >> 16) & 0xFF;
        int g1 = (fromColor >> 8) & 0xFF;
        int b1 = fromColor & 0xFF;
        int a2 = toColor >>> 24;
        int r2 = (toColor >> 16) & 0xFF;
        int g2 = (toColor >> 8) & 0xFF;
        int b2 = toColor & 0xFF;
        int aAcc = a1 << 8;
        int rAcc = r1 << 8;
        int gAcc = g1 << 8;
        int bAcc = b1 << 8;
        graphics.setClip(x, y, width, height);
        int da = a2 - a1;
        // Per-row steps are in 8.8 fixed point, so height must not be zero. Example: alpha 255 to
        // 0 over 40 rows gives (-255 << 8) / 40 = -1632, and the first row's alpha is (65280 -
        // 1632) >> 8 = 248 before rounding.
        int dA = (da << 8) / height;
        int dr = r2 - r1;
        int dR = (dr << 8) / height;
        int dg = g2 - g1;
        int dG = (dg << 8) / height;
        int db = b2 - b1;
        int dB = (db << 8) / height;

        for (int row = y; row < y + height; row += 18) {
            if (mode == 1) {
                for (int line = 0; line < 18; line++) {
                    aAcc += dA;
                    rAcc += dR;
                    gAcc += dG;
                    bAcc += dB;

                    int ca = (((aAcc + (angleScale >> 1)) >> 8) & 0xFF) << 24;

                    int cr = (((rAcc + (angleScale >> 1)) >> 8) & 0xFF) << 16;

                    int cg = (((gAcc + (angleScale >> 1)) >> 8) & 0xFF) << 8;

                    int cb = (((bAcc + (angleScale >> 1)) >> 8) & 0xFF);

                    int finalColor = ca | cr | cg | cb;

                    for (int col = 0; col < rowWidth; col++) {
                        menuFlags[col + line * rowWidth] = finalColor;
                    }
                }
            } else {
                for (int line = 0; line < 18; line++) {
                    if (height > 18) {
                        if (row + 18 > y + height && line > row - y - height) break;
                    }
                    // Only the first row of each strip is computed per column; the other 17 rows
                    // are copied from it because the colour does not change down the strip.
                    if (line == 0) {
                        for (int col = 0; col < rowWidth; col++) {
                            aAcc = a1 - (a1 - a2) * col / width;
                            rAcc = r1 - (r1 - r2) * col / width;
                            gAcc = g1 - (g1 - g2) * col / width;
                            bAcc = b1 - (b1 - b2) * col / width;

                            int cr = (rAcc & 0xFF) << 16;
                            int cg = (gAcc & 0xFF) << 8;
                            int cb = bAcc & 0xFF;
                            int ca = (aAcc & 0xFF) << 24;
                            int finalColor = ca | cr | cg | cb;
                            menuFlags[col + line * rowWidth] = finalColor;
                        }
                    } else {
                        System.arraycopy(menuFlags, 0, menuFlags, line * rowWidth, rowWidth);
                    }
                }
            }
            graphics.drawRGB(menuFlags, 0, rowWidth, x, row, rowWidth, 18, true);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Marks pixels inside the ellipse inscribed in w by h with color and the rest with fully
     * transparent white. The test is dx²/halfW² + dy²/halfH² <= 1 multiplied through by rx * ry,
     * so halfW * halfH must stay below about 46341 to avoid int overflow.
     */
    static void fillCircleMask(int[] mask, int w, int h, int color) {
        int halfW = w / 2;
        int halfH = h / 2;
        int rx = halfW * halfW;
        int ry = halfH * halfH;
        int limit = rx * ry;

        for (int y = 0; y < h; y++) {
            int rowBase = y * w;
            int dy = y - halfH;
            int dy2 = dy * dy;
            for (int x = 0; x < w; x++) {
                int dx = x - halfW;
                if (ry * dx * dx + rx * dy2 <= limit) {
                    mask[x + rowBase] = color;
                } else mask[x + rowBase] = 0x00FFFFFF;
            }
        }
    }

    static void drawAlphaRect(Graphics graphics, int x, int y, int width, int height, int alpha) {
        // The mask is built in menuFlags, so width * height may not exceed 18 * rowWidth pixels;
        // larger areas are not drawn at all.
        if (width * height > 18 * rowWidth)
        {
            new StringBuffer().append("**** error  s_iAlphaRect is too small, need").append(width * height);
            return;
        }
        graphics.setClip(x, y, width, height);
        fillCircleMask(menuFlags, width, height, alpha);
        drawTransformed(graphics, menuFlags, 0, width, x, y, width, height, true, true, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }


    static void drawVerticalSlider(Graphics graphics,
                                   int x, int y, int width,
                                   int value, int maxValue) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // A value of 36 fills the frame's inside exactly, so larger values are capped to stay
        // within the 37-wide outline.
        if (value > 36) {
            value = 36;
        }
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(x - 18, y, 37, 5);
        graphics.setColor(0xFF0000);
        graphics.fillRect((x - 18) + 1, y + 1, value, 4);
    }

    /**
     * Draws a horizontal bar 2 * halfWidth wide; the gradient layers narrow by 1 pixel per side.
     * The knob sits value / 10 pixels from sliderX, so value 50 puts it 5 pixels right of center.
     * With halfWidth 0 the gradient loop does not run, so there is no division by zero.
     */
    static void drawSlider(Graphics g, int sliderX, int barY, int halfWidth, int value) {
        g.setColor(0x55000A);
        g.fillRect(sliderX - halfWidth - 1, barY - 1, (halfWidth << 1) + 2, 7);
        for (int i = 0; i < halfWidth; i++) {
            g.setColor(((236 + i * (255 - 236) / halfWidth) << 16) + ((21 + i * (246 - 21) / halfWidth) << 8) + (0 + i * (243 - 0) / halfWidth));
            g.fillRect(sliderX - halfWidth + i, barY, (halfWidth << 1) - (i << 1), 5);
        }
        g.setColor(0x552E00);
        g.fillRect(sliderX + value / 10 - 2, barY - 3, 5, 11);
        g.setColor(0xFFFF8A);
        g.fillRect(sliderX + value / 10 - 1, barY - 2, 3, 9);
        g.setColor(0xFFFFFF);
        g.fillRect(sliderX + value / 10 - 0, barY - 1, 1, 7);
    }

    /**
     * Draws a vertical bar 120 tall centred on centerY. The knob sits value / 10 pixels below the
     * centre, so values from -600 to 600 keep it on the bar.
     */
    static void drawProgressBar(Graphics g, int barX, int centerY, int height, int value) {
        g.setColor(0x55000A);
        g.fillRect(barX - 1, centerY - 60 - 1, 7, 122);
        for (int i = 0; i < 60; i++) {
            g.setColor(((236 + i * (255 - 236) / 60) << 16) + ((21 + i * (246 - 21) / 60) << 8) + (0 + i * (243 - 0) / 60));
            g.fillRect(barX, centerY - 60 + i, 5, 120 - (i << 1));
        }
        g.setColor(0x552E00);
        g.fillRect(barX - 3, centerY + value / 10 - 2, 11, 5);
        g.setColor(0xFFFF8A);
        g.fillRect(barX - 2, centerY + value / 10 - 1, 9, 3);
        g.setColor(0xFFFFFF);
        g.fillRect(barX - 1, centerY + value / 10 - 0, 7, 1);
    }

    /**
     * Slots are pairs; only the even slot of each of the 40 pairs is set to -1, and the odd slots
     * keep their old values.
     */
    private static void initPalette() {
        if (paletteBuffer == null) {
            paletteBuffer = new int[80];
        }
        int i;
        for (i = 0; i < 40; i++) {
            paletteBuffer[i << 1] = -1;
        }
        paletteIndex = -1;
    }

    private static int paletteBuffer[];
    private static int paletteIndex;
    private static boolean busy, fadingOut;
    private static int keyPrevHeld;
    private static int clickedKeys;
    private static int keyReleasedOld;
    public static boolean paused;
    private static int scrollPos;
    private static boolean clampedTop;
    private static int fadeStep2, fadeColor2;

    public static Actor player;
    public static Actor actors[];
    public static byte actorBuffer[];
}
