import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose static fields hold the shared game, camera and HUD state; renderFrame draws one
 * whole frame into screenGraphics from that state.
 */
final class GameCanvas extends Canvas implements Settings, GlyphIndexTable, Runnable
{

    private static TileMap font;
    private static TileMap bodyFont;
    private static TileMap boldFont;
    static Sprite backgroundSprite;
    private static Sprite iconSprite;
    public static TileMap[] backgroundLayers;
    private static Image backImage;
    public static Sprite[] sprites;
    private static Image backgroundImage;
    private static Image logoImage;
    private static Image backgroundImage2;
    public static int flags;
    public static int cameraX;
    private static Graphics screenGraphics;
    public static int cameraY;
    private static int state;
    public static int animFrame;
    public static int cameraX2;
    public static int cameraY2;
    public static int levelTime;
    public static int coinCount;
    public static int hudX;
    public static int[] opcodeLengths;
    private static boolean fadeInDone;
    static final int[] LEVEL_TYPES;
    public static int currentMode;
    public static boolean hideButtons;
    public static byte difficulty;
    private static int backgroundOffsetX;
    public static boolean godMode;
    private static boolean autoPlay;
    public static int countdownTimer;
    static int bonusTimer;
    private static boolean scriptWaiting;
    private static int titleSpeed;
    private static int titleOffset;
    public static int fadeSteps;
    static boolean gameOverPending;
    static boolean debugMode2;
    private static int scrollSpeed;
    static int scrollBottom;
    static int scrollTop;
    private static Image fadeImage;
    public static int[] stats;
    private static boolean isFirstRun;
    static int mode;
    public static int countdown;
    private static int barHeight;
    private static int energyBarWidth;
    private static Actor currentScreen;
    private static boolean active;
    private static int healthBarWidth;
    public static boolean paused;
    private static int tickInterval;
    private static int flashCount;
    public static Actor player;
    public static Actor[] actors;
    public static int actorCount;
    public static Actor[] allActors;
    public static int allActorCount;
    private static int drawStart;
    private static int drawSkip;
    private static int drawTail;
    private static Actor[] overlayActors;
    private static int overlayCount;
    static final int[] probabilityScale;
    public static int mapWidth;
    private static int levelHeight;
    private static boolean isPaused;
    private static boolean pauseRequested;
    private static boolean fadingOut;
    private static int fadeStep2;
    private static int fadeColor2;
    private static int[] pixelScratchA;
    private static int[] lineStarts;
    private static int[][] availableLevels;
    static boolean loadingFlag;
    private static byte[] levelData2;

    private static void renderFrame()
    {
        // Parallax offset of the background layer
        backgroundOffsetX = -(levelHeight - Settings.viewWidth) * cameraX2 / (mapWidth - Settings.viewWidth);
        // Level type 2 centres the background on a multiple of 18 and scrolls it at a third of the
        // camera speed. For example, levelHeight 100 gives -(90 / 2) - cameraX2 / 3.
        if(LEVEL_TYPES[currentMode] == 2)
            backgroundOffsetX = -(levelHeight / 18 * 18) / 2 - cameraX2 / 3;
        // The draw list is rebuilt by insertSprite every frame, so its count and the skip and tail
        // bounds start from zero.
        allActorCount = 0;
        drawStart = 0;
        drawSkip = 0;
        drawTail = 0;

        for(int i = 0; i < actorCount; i++)
        {
            Actor actor;
            // Null slots are skipped. An actor is drawn if it is activated or carries flag 0x10 or
            // 0x100.
            if(actors[i] != null && ((actor = actors[i]).isActivated() || (actor.flags & 0x10) != 0 || (actor.flags & 0x100) != 0))
                insertSprite(actor);
        }

        if(hasActiveLevel())
        {
            for(int i = 0; i < overlayCount; i++)
            {
                Actor overlayActor;
                // Overlay actors are drawn only while a level is active. Flag 0x80 keeps them out
                // of the list, as it does for the player below.
                if(overlayActors[i] != null && (overlayActor = overlayActors[i]).isActivated() && (overlayActor.flags & 0x80) == 0)
                    insertSprite(overlayActor);
            }
        }

        if((player.flags & 0x80) == 0)
            insertSprite(player);

        if(LEVEL_TYPES[currentMode] != 2)
        {
            screenGraphics.setClip(0, 0, Settings.viewWidth, Settings.viewHeight);
            if(backImage != null)
            {
                // backImage takes precedence over tile layers 4 and 5. Layer 5 is drawn only when
                // layer 4 exists.
                screenGraphics.drawImage(backImage, backgroundOffsetX, 0, 0);
            } else
            if(backgroundLayers[4] != null)
            {
                backgroundLayers[4].paintLayer(screenGraphics, 0, 0, backgroundOffsetX, 0, 0, 0, 0);
                if(backgroundLayers[5] != null)
                    backgroundLayers[5].paintLayer(screenGraphics, 0, 0, backgroundOffsetX, 0, 0, 0, 0);
            }
            // When flags is 0, this ends as soon as no level is active. Otherwise cameraX counts
            // frames, incremented only on this path, until it reaches flags * Timing.fps.
            if(Actor.debugMode3 && (flags == 0 && !hasActiveLevel() || flags != 0 && cameraX++ >= flags * Timing.fps))
            {
                Actor.debugMode3 = false;
                Actor.pathFlag = true;
            }
            if(debugMode2)
            {
                // Vertical wrap-around scrolling of the map layers
                int savedY = cameraY2;
                cameraY2 += scrollSpeed;
                if(cameraY2 > scrollTop)
                {
                    // The part of the view past scrollTop + viewHeight is clipped off here and
                    // drawn by the second pass.
                    screenGraphics.setClip(0, 0, Settings.viewWidth, (scrollTop + Settings.viewHeight) - cameraY2);
                }
                paintLayers(cameraX2, cameraY2);
                if(cameraY2 > scrollTop)
                {
                    screenGraphics.setClip(0, (scrollTop + Settings.viewHeight) - cameraY2, Settings.viewWidth, cameraY2 - scrollTop);
                    // The lower band continues from scrollBottom. With scrollTop 500, viewHeight
                    // 200 and cameraY2 600, rows 100 and below show the map from scrollBottom
                    // onward.
                    paintLayers(cameraX2, scrollBottom - ((scrollTop + Settings.viewHeight) - cameraY2));
                }
                screenGraphics.setClip(0, 0, Settings.viewWidth, Settings.viewHeight);
                // scrollSpeed is the accumulated offset, so it grows by 7 every frame and the
                // scroll accelerates.
                scrollSpeed += 7;
                cameraY2 = savedY;
                cameraY2 += scrollSpeed;
                if(cameraY2 > scrollTop + Settings.viewHeight)
                {
                    // A pending game over stops the wrap after one full pass. It releases the
                    // camera and switches kind2 98 actors in state 11 from flag 0x10 to 0x20.
                    if(gameOverPending)
                    {
                        Actor.setCameraLock(false, false);
                        for(int k = 0; k < actorCount; k++)
                        {
                            Actor actor;
                            if((actor = actors[k]) != null && actor.kind2 == 98 && actor.state == 11)
                            {
                                actor.flags |= 0x20;
                                actor.flags &= ~0x10;
                            }
                        }
                        gameOverPending = false;
                        debugMode2 = false;
                    } else
                    {
                        // Subtracting one wrap length keeps the loop seamless instead of letting
                        // the offset grow without bound.
                        scrollSpeed -= scrollTop - scrollBottom + Settings.viewHeight;
                    }
                }
                cameraY2 = savedY;
            } else
            {
                paintLayers(cameraX2, cameraY2);
            }
        }
        if(LEVEL_TYPES[currentMode] == 2)
        {
            screenGraphics.setColor(16038247);
            screenGraphics.fillRect(0, 107, Settings.viewWidth, Settings.viewHeight - 107);
            screenGraphics.setColor(-9686234);
            screenGraphics.fillRect(0, 0, Settings.viewWidth, 107);
            screenGraphics.setClip(0, 0, Settings.viewWidth, Settings.viewHeight);
            sprites[12].paintAnimated(screenGraphics, 0, true, Settings.viewWidth / 2, 75, 0);
            sprites[14].paintAnimated(screenGraphics, 0, true, Settings.viewWidth / 2, 110, 0);
        }
        // The fade band covers the whole canvas, not just the view.
        screenGraphics.setClip(0, 0, Settings.canvasWidth, Settings.canvasHeight);
        if(fadingOut)
        {
            // A positive fadeStep2 counts down, raising alpha: 10 gives 0, 1 gives 229 and 0 gives
            // 255. A negative one counts up from full: -10 gives 255 and -1 gives 25. At 0 the
            // screen stays fully covered and fadingOut stays set.
            int fade = ((fadeStep2 >= 0 ? 10 - fadeStep2 : -fadeStep2) * 255 / 10) << 24;
            int color = fade | fadeColor2;
            drawRepeatedBand(screenGraphics, 0, 0, Settings.canvasWidth, Settings.canvasHeight, color);
            if(fadeStep2 > 0)
            {
                fadeStep2--;
            } else
            if(fadeStep2 < 0)
            {
                fadeStep2++;
                if(fadeStep2 == 0)
                    fadingOut = false;
            }
        }
        // The last drawTail entries are left for after the foreground layer. While fading, only
        // the current actor, kind2 103 and the player are drawn, and only if their action exceeds
        // -100.
        for(int i = drawStart + drawSkip; i < allActorCount - drawTail; i++)
        {
            if((!fadingOut || allActors[i].action > -100)
                    && (!fadingOut || allActors[i] == Actor.current || allActors[i].kind2 == 103 || allActors[i] == player)
                    && (!Actor.debugFlag || allActors[i].kind2 != 97))
            {
                Actor actor = allActors[i];
                actor.paint();
                if(actor.target != null && ((actor.target.flags & 0x10) != 0 || actor.target.isActivated()) && (actor.target.flags & 0x80) == 0)
                    actor.target.paint();
            }
        }

        // startShake fires only when the frameSkip countdown ends while the fade is holding fully
        // opaque.
        if(Actor.frameSkip > 0 && --Actor.frameSkip == 0 && fadingOut && fadeStep2 == 0)
            startShake(10, 1, fadeColor2);
        if(LEVEL_TYPES[currentMode] == 2 && player != null && player.state == 220)
            sprites[15].paintAnimated(screenGraphics, 0, true, Settings.viewWidth / 2, Settings.viewHeight / 2, 0);
        Actor.renderSprites();

        if(LEVEL_TYPES[currentMode] != 2)
        {
            screenGraphics.setClip(0, 0, Settings.viewWidth, Settings.viewHeight);
            // While fading, the foreground layer and the tail actors are not drawn at all.
            if(!fadingOut)
            {
                // Foreground layer and the actors drawn above it
                MapRenderer.setCamera(2, cameraX2, cameraY2);
                MapRenderer.renderLayer(screenGraphics, 0, 0, 2);
                for(int k = allActorCount - drawTail; k < allActorCount; k++)
                {
                    Actor actor = allActors[k];
                    actor.paint();
                    if(actor.kind2 == 140 && actor.target != null && ((actor.target.flags & 0x10) != 0 || actor.target.isActivated()) && (actor.target.flags & 0x80) == 0)
                    {
                        // The target is drawn with action forced to 400, and the saved value is
                        // put back so its own state is unchanged.
                        int savedAction = actor.target.action;
                        actor.target.action = 400;
                        actor.target.paint();
                        actor.target.action = savedAction;
                    }
                }
            }
        }
        if(active)
        {
            if(countdownTimer < 1)
            {
                // HUD: health bar
                screenGraphics.setClip(0, 0, Settings.viewWidth, Settings.viewHeight);
                backgroundSprite.paintAnimated(screenGraphics, 20, true, 0, 0, 0);
                int barFrame = backgroundSprite.animation.getFrame(21, 0);
                int barX = backgroundSprite.animation.getFrameX(barFrame, 0);
                int barY = backgroundSprite.animation.getFrameY(barFrame, 0);
                int barH = backgroundSprite.animation.getFrameHeight(barFrame);
                int barW = backgroundSprite.animation.getFrameWidth(barFrame);
                // The bar moves one unit per frame toward health, with 52 meaning full. At zero
                // health it drains in fadeSteps frames, for example (52 / 4) << 1 = 26 per frame
                // when fadeSteps is 4.
                if(energyBarWidth < player.health)
                {
                    energyBarWidth++;
                } else
                if(energyBarWidth > player.health)
                {
                    if(player.health == 0 && fadeSteps != 0)
                        energyBarWidth -= 52 / fadeSteps << 1;
                    else
                        energyBarWidth--;
                }
                screenGraphics.setClip(barX, barY, energyBarWidth * barW / 52, barH);
                // For example, health 18 gives 34 and the normal frame, while 17 gives 32 and the
                // low-health frame.
                if(player.health * 100 / 52 > 33)
                    backgroundSprite.paintAnimated(screenGraphics, 21, false, 0, 0, 0);
                else
                    backgroundSprite.paintAnimated(screenGraphics, 22, true, 0, 0, 0);
                if(paused)
                {
                    // HUD: second bar, refilling or draining over time
                    int meterFrame = backgroundSprite.animation.getFrame(23, 0);
                    int meterX = backgroundSprite.animation.getFrameX(meterFrame, 0);
                    int meterY = backgroundSprite.animation.getFrameY(meterFrame, 0);
                    int meterH = backgroundSprite.animation.getFrameHeight(meterFrame);
                    int meterW = backgroundSprite.animation.getFrameWidth(meterFrame);
                    boolean warning = false;
                    // This is the number of frames per pixel of the meter. It drains over flags
                    // seconds under debugMode3 and otherwise refills over 8 seconds. For example,
                    // 8 * 20 / 40 gives 4 frames per pixel.
                    if(Actor.debugMode3)
                        tickInterval = flags * Timing.fps / meterW;
                    else
                        tickInterval = 8 * Timing.fps / meterW;
                    // The interval is clamped to 1 when the meter is wider than the period has
                    // frames, which keeps the modulo from dividing by zero.
                    if(tickInterval == 0)
                        tickInterval = 1;
                    if(animFrame % tickInterval == 0)
                    {
                        if(!Actor.debugMode3)
                        {
                            if(healthBarWidth < meterW)
                            {
                                // stats[5] mirrors healthBarWidth in both directions.
                                stats[5]++;
                                healthBarWidth++;
                            } else
                            {
                                stats[5] = meterW;
                                healthBarWidth = meterW;
                            }
                        } else
                        if(healthBarWidth > 0)
                        {
                            stats[5]--;
                            // The warning is set only on tick frames, so the red overlay flashes
                            // rather than staying lit.
                            if(--healthBarWidth < meterW / 2)
                                warning = true;
                        } else
                        {
                            stats[5] = 0;
                            healthBarWidth = 0;
                        }
                    }
                    screenGraphics.setClip(0, 0, Settings.viewWidth, Settings.viewHeight);
                    backgroundSprite.paintAnimated(screenGraphics, 25, false, 0, 0, 0);
                    screenGraphics.setClip(meterX, meterY, healthBarWidth, meterH);
                    backgroundSprite.paintAnimated(screenGraphics, 23, false, 0, 0, 0);
                    if(warning)
                    {
                        screenGraphics.setColor(16711680);
                        screenGraphics.fillRect(meterX, meterY, healthBarWidth, meterH);
                    }
                    screenGraphics.setClip(0, 0, Settings.viewWidth, Settings.viewHeight);
                    // When the meter is full, frame 24 blinks, shown four frames in five. It stops
                    // after 5 blinks and rearms once the meter drops.
                    if(healthBarWidth >= meterW && flashCount < 5)
                    {
                        if(animFrame % 5 != 0)
                            backgroundSprite.paintAnimated(screenGraphics, 24, false, 0, 0, 0);
                        else
                            flashCount++;
                    }
                    if(healthBarWidth < meterW)
                        flashCount = 0;
                }
                screenGraphics.setClip(0, 0, Settings.viewWidth, Settings.viewHeight);
                boldFont.drawLabel(screenGraphics, "" + stats[3], 94, 15, 20, true);
                if(currentScreen != null)
                    currentScreen.dispose();
                currentScreen = null;
            }
            if(mode == 1)
            {
                // Remaining level time
                String timeText = "00 : 00";
                // stats[2] / 1000 is compared against the level limit. Once nothing remains, the
                // text stays at "00 : 00".
                if(Settings.timeLimits[currentMode] - stats[2] / 1000 > 0)
                    timeText = formatTime(Settings.timeLimits[currentMode] - stats[2] / 1000);
                font.setColorIndex(0);
                font.drawLabel(screenGraphics, timeText, 150, 22, 3, true);
            }
        } else
        if(paused && Actor.debugMode3)
        {
            // While the HUD is hidden, the meter still drains so it keeps pace with the timer.
            if(tickInterval == 0)
                tickInterval = 1;
            if(animFrame % tickInterval == 0 && healthBarWidth > 0)
                healthBarWidth--;
        }
        if(mode != 2 && state == 8 && !hideButtons && countdown == 0)
        {
            screenGraphics.setClip(0, 0, Settings.viewWidth, Settings.viewHeight);
            backgroundSprite.paintOffset(screenGraphics, 24, 2, Settings.iconX, 1, 0, 0);
        }
        if(countdown != barHeight)
        {
            // barHeight moves toward countdown by at most 20 per frame and snaps when close. For
            // example, 0 toward 50 goes 20, 40, 50.
            int diff = countdown - barHeight;
            if(diff > -20 && diff < 20)
                barHeight = countdown;
            else
                barHeight += diff > 0 ? 20 : -20;
        }
        screenGraphics.setClip(0, 0, Settings.viewWidth, Settings.viewHeight);
        if(barHeight > 0)
        {
            // Letterbox bars
            active = false;
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, Settings.canvasWidth, barHeight);
            screenGraphics.fillRect(0, Settings.canvasHeight - barHeight, Settings.canvasWidth, barHeight);
            if(barHeight <= Settings.viewHeight >> 1)
            {
                screenGraphics.setColor(9221549);
                screenGraphics.fillRect(0, barHeight, Settings.canvasWidth, 1);
                screenGraphics.fillRect(0, Settings.canvasHeight - barHeight, Settings.canvasWidth, 1);
            }
        }
        if(hasActiveLevel() && isPaused)
            showMessage(getText(0, 20), "", false);
        // difficulty counts down the vignette slide. At 16 the gradient is fully in view, and at 0
        // it is off-screen.
        if(difficulty > 0)
        {
            drawVignette();
            difficulty--;
        }
        if(mode == 2 && state == 8 && !hideButtons)
        {
            screenGraphics.setClip(0, 0, Settings.viewWidth, Settings.viewHeight);
            backgroundSprite.paintOffset(screenGraphics, 24, 0, Settings.viewHeight, 1, 0, 0);
        }
        if(pauseRequested)
        {
            drawTextPanel();
        } else
        if(!hasActiveLevel())
        {
            active = true;
        }
        updateFade();
        if(currentMode == 7)
        {
            // Scrolling ending text followed by the logo
            countdown = 22;
            screenGraphics.setClip(0, 22, Settings.viewWidth, Settings.viewHeight - 22);
            drawGradientRect(screenGraphics, 0, 23, Settings.viewWidth, Settings.viewHeight >> 1, -16777216, 0, 1);
            if(scriptWaiting)
            {
                int savedSpacing = bodyFont.getLineHeight();
                bodyFont.setColorIndex(0);
                bodyFont.lineSpacing = 22;
                screenGraphics.setClip(0, 27, Settings.canvasWidth, 60);
                String text = getText(13, 13313);
                short[] lines = bodyFont.wrapText(text, Settings.viewWidth, false);
                int textHeight = (bodyFont.getLineHeight() + bodyFont.getAscent()) * (lines[0] + 1);
                // Scrolling stops once the text's bottom passes the top of the clip.
                if((60 - titleOffset) + textHeight >= 0)
                    titleOffset += titleSpeed;
                bodyFont.drawWrapped(screenGraphics, text, lines, Settings.viewWidth >> 1, 60 - titleOffset, 0, -1, 17, -1);
                // The logo is loaded on first use, and backgroundImage is released at the same
                // time.
                if(logoImage == null)
                {
                    loadImages(0);
                    backgroundImage = null;
                }
                screenGraphics.setClip(0, 0, Settings.viewWidth, Settings.viewHeight - 22);
                screenGraphics.drawImage(logoImage, Settings.viewWidth / 2, (60 - titleOffset + textHeight) + (Settings.viewHeight >> 1), 3);
                // The spacing is restored so other text drawn with bodyFont is unaffected.
                bodyFont.lineSpacing = savedSpacing;
            }
        }
        if(godMode || Actor.debug)
        {
            font.setColorIndex(3);
            if(godMode)
                font.drawLabel(screenGraphics, "GOD MODE", 20, 20, 0, true);
            if(Actor.debug)
                font.drawLabel(screenGraphics, "NO HARM", 20, 20, 0, true);
            font.setColorIndex(0);
        }
    }

    private static void drawVignette()
    {
        int canvasW = Settings.canvasWidth;
        if(fadeImage == null)
        {
            // One 16-pixel gradient row, copied down for every line
            int[] pixels = new int[canvasW * 16];
            for(int i = 0; i < canvasW; i++)
            {
                if(i == 0)
                {
                    for(int k = 0; k < 16; k++)
                    {
                        // Alpha falls from 255 at the outer edge to 16 at the inner one.
                        int opacity = (255 - (k * 255) / 16) & 0xff;
                        pixels[k + (i << 4)] = opacity << 24 | ((197 - (k * 0) / 16) & 0xff) << 16 | ((0 - (k * 0) / 16) & 0xff) << 8 | 0 - (k * 0) / 16 & 0xff;
                    }
                } else
                {
                    System.arraycopy(pixels, 0, pixels, i << 4, 16);
                }
            }
            fadeImage = Image.createRGBImage(pixels, 16, canvasW, true);
        }
        // Transforms 0 and 2 place the opaque edge left and right, and transforms 5 and 7 place it
        // at the top and bottom.
        screenGraphics.drawRegion(fadeImage, 0, 0, 16, Settings.canvasHeight, 0, difficulty - 16, 0, 0);
        screenGraphics.drawRegion(fadeImage, 0, 0, 16, Settings.canvasHeight, 2, Settings.canvasWidth - difficulty, 0, 0);
        screenGraphics.drawRegion(fadeImage, 0, 0, 16, Settings.canvasWidth, 5, 0, difficulty - 16, 0);
        screenGraphics.drawRegion(fadeImage, 0, 0, 16, Settings.canvasWidth, 7, 0, Settings.canvasHeight - difficulty, 0);
    }

    public static void incrementStat(int index)
    {
        stats[index]++;
    }

    private static void resetStats()
    {
        // Entries 0 to 4 are cleared. Entry 5 starts at 31, and the meter is shown in every mode
        // except 0.
        for(int i = 0; i < 6; i++)
        {
            if(i == 5)
            {
                if(currentMode == 0)
                    paused = false;
                else
                    paused = true;
                stats[i] = 31;
            } else
            {
                stats[i] = 0;
            }
        }
    }
}
