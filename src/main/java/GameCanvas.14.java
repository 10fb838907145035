import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class GameCanvas extends Canvas implements Settings, GlyphIndexTable, Runnable {
   private static TileMap font;
   private static TileMap bodyFont;
   private static Sprite heroSprite;
   private static Sprite cursorSprite;
   static Sprite backgroundSprite;
   private static Image backImage;
   public static Sprite[] sprites;
   private static Image backgroundImage;
   public static int flags;
   public static int cameraX;
   private static Graphics screenGraphics;
   public static int animFrame;
   private static boolean dirty;
   private static int itemCount;
   static boolean paused;
   public static boolean debugMode;
   private static int cellRow;
   public static byte inputMode;
   public static boolean finished;
   public static Actor[] entities;
   public static byte[] packedData;
   private static byte[][] rawTables;
   private static boolean alwaysOpen;
   private static byte[] saveData;
   private static int currentTrack;
   private static int[][] levelInfo;
   private static int[] pageSizes;
   private static int[] rowOffsets;
   private static int[] lineStarts;
   private static int[] pixelScratch;
   private static int[] costValues;
   public static final int[][] directionTable;
   private static int[][] itemInfo;
   private static int[][] itemTable;
   private static int[] labelIds;
   private static int[] levelIds2;
   private static int[] titleIds;
   private static int[] artIds;
   private static int[] itemTextIds;
   private static int menuMode2;
   private static TileMap activeText;
   private static int currentItemId;
   private static int animTimer;
   private static int animFrame2;
   private static int unlockCount;
   private static int[][] availableLevels;
   public static int currentLevel;
   private static int menuCursor2;
   private static int categoryIndex;
   private static boolean isSubMenuActive;
   private static boolean scrollDone;
   private static int buttonBarY;
   private static int imageX;
   private static int imageY;
   private static int coins;
   private static boolean infoMode;
   private static int visibleCount;
   private static int firstVisible;
   private static int lastVisible;
   private static boolean clampedLeft;
   private static boolean clampedRight;
   private static boolean clampedTop;
   private static boolean clampedBottom;
   private static Graphics baseGraphics = null;
   static boolean loadingFlag;
   private static int errorCode;
   private static long currentTimeMillis;
   static int screenWidth = 320;
   static int screenHeight = 240;
   private static Display display;
   private static boolean painting;
   private static MIDlet midlet;
   private static int frameDelay = 66;
   private long lastFrameTime;
   private static long lastFrameTime2;
   private static byte[] inBuffer;
   private static byte[] outBuffer;
   private static int bufferSize = 24;
   private static Random random;
   private static byte[][] cacheTables;


   private static void initMenu() {
      dirty = false;
      clampedLeft = true;
      clampedRight = true;
      clampedTop = true;
      clampedBottom = true;
      switch (menuMode2) {
         case 0: {
            currentItemId = 0;
            animTimer = 0;
            unlockCount = 0;
            availableLevels = null;
            // itemCount is 7 in the extended build. Otherwise it is save byte 6 plus one, capped
            // at 7.
            if (alwaysOpen) {
               itemCount = 7;
            } else {
               itemCount = saveData[6] + 1;
               if (itemCount > 7) {
                  itemCount = 7;
               }
            }
            // level states are stored in the save data from offset 179 on
            for (int level = 0; level < levelInfo.length; ++level) {
               levelInfo[level][1] = saveData[level + 179];
               if (itemCount >= pageSizes[level] + 1) {
                  ++unlockCount;
                  if (levelInfo[level][1] == 2) {
                     levelInfo[level][1] = 0;
                  }
                  continue;
               }
               levelInfo[level][1] = 2;
            }
            // Exactly the levels whose state is not 2 were counted in unlockCount, so this array
            // is filled with no gaps.
            availableLevels = new int[unlockCount][];
            int slot = 0;
            for (int level = 0; level < levelInfo.length; ++level) {
               if (levelInfo[level][1] != 2) {
                  availableLevels[slot] = new int[3];
                  availableLevels[slot][0] = levelInfo[level][0];
                  availableLevels[slot][1] = levelInfo[level][1];
                  // Keeps the level's index in levelInfo, so its cost can be looked up in
                  // costValues later.
                  availableLevels[slot][2] = level;
                  ++slot;
               }
            }
            break;
         }
         case 1:
            break;
         case 2: {
            int total = levelIds2.length;
            int margin = cursorSprite.getTileIndex(0);
            // Number of list rows that fit between the bars, capped at the entry count. With
            // screenHeight 240, margin 10 and font height 14 this is (240 - 74 - 20) / 34 = 4.
            // lastVisible is exclusive.
            int fitting = (Settings.screenHeight - 74 - (margin << 1)) / (font.getHeight() + 20);
            visibleCount = fitting > total ? total : fitting;
            menuCursor2 = 0;
            firstVisible = 0;
            lastVisible = visibleCount;
            return;
         }
         case 3: {
            int total = artIds.length;
            int margin = cursorSprite.getTileIndex(0);
            int fitting = (Settings.screenHeight - 74 - (margin << 1)) / (font.getHeight() + 20);
            visibleCount = fitting > total ? total : fitting;
            menuCursor2 = 0;
            firstVisible = 0;
            lastVisible = visibleCount;
            return;
         }
         default:
            return;
      }
      // Only modes 0 and 1 get this far; modes 2 and 3 returned above.
      menuCursor2 = 0;

      openResource("/5");
      if (sprites[24] != null) {
         for (int block = 5; block <= 6; ++block) {
            sprites[24].loadData(block - 5, readPackedBlock(block));
         }
         sprites[24].setFlags(1);
      }
      if (sprites[levelInfo[menuCursor2][0]] != null) {
         activeText = sprites[levelInfo[menuCursor2][0]].map;
      }
      openResource("/5");
      for (int block = 0; block <= 4; ++block) {
         activeText.loadFrame(block, readPackedBlock(block));
      }
      clearLevels();
      if (menuMode2 == 1) {
         // Save layout: level states start at 179, item states follow right after them, and the
         // selected entry is read from 179 + levels + items + 1.
         currentLevel = saveData[179 + levelInfo.length + itemInfo.length + 1];
         activeText.setStyle(directionTable[menuCursor2][0]);
         activeText.setFrame(directionTable[menuCursor2][1]);
      } else {
         activeText.setStyle(directionTable[4][0]);
         activeText.setFrame(directionTable[4][1]);
      }
      for (int item = 0; item < itemInfo.length; ++item) {
         itemInfo[item][1] = saveData[179 + levelInfo.length + item];
      }
      // In mode 1, if entry 0 is selected but item 0 is not owned, the selection falls back to 4.
      if (menuMode2 == 1 && currentLevel == 0 && itemInfo[currentLevel][1] != 1) {
         currentLevel = 4;
      }
      currentItemId = itemTable[menuCursor2][0];
   }

   private static void drawMenuList() {
      heroSprite.getTileIndex(10);

      // Centres the visible block: each row takes fontHeight + 20 pixels, and there is no gap
      // after the last row. With 4 rows, a 34 px pitch and screenHeight 240, the top is 120 - 58 =
      // 62. It is then shifted up by firstVisible rows, so rows can be placed by their absolute
      // index.
      int top = (Settings.screenHeight >> 1) - ((font.getHeight() + 20) * visibleCount - 20) / 2;
      drawScrollArrows(true, false, Settings.screenWidth >> 1, Settings.screenHeight >> 1, Settings.screenWidth, Settings.screenHeight - 74);
      top -= firstVisible * (font.getHeight() + 20);

      for (int row = firstVisible; row < lastVisible; ++row) {
         if (menuCursor2 == row) {
            font.setStyle(1);
            heroSprite.paintOffset(screenGraphics, 16, 30, top + (font.getHeight() + 20) * row, 0, 0, 0);
         } else {
            heroSprite.paintOffset(screenGraphics, 17, 30, top + (font.getHeight() + 20) * row, 0, 0, 0);
            font.setStyle(0);
         }

         if (menuMode2 == 2) {
            font.drawString(screenGraphics, getText(0, titleIds[row]), Settings.screenWidth >> 1, top + (font.getHeight() + 20) * row, 3, true);
         } else {
            font.drawString(screenGraphics, getText(0, itemTextIds[row]), Settings.screenWidth >> 1, top + (font.getHeight() + 20) * row, 3, true);
         }
      }

   }

   private static void showDialog(String text, int style, boolean leftKey, boolean rightKey) {
      showTextBox(text, 0, getText(0, 15), getText(0, 16));
   }

   private static void showTextBox(String text, int style, String firstLabel, String secondLabel) {
      short[] lines;
      short lineCount;
      // wrapText returns the line count in element 0. The 320x60 box grows by one line spacing for
      // each line beyond two, split evenly above and below offsetY.
      if ((lineCount = (lines = bodyFont.wrapText(text, Settings.screenWidth, false))[0]) > 2) {
         int extraHeight = (lineCount - 2) * font.getLineSpacing();
         screenGraphics.setClip(Settings.boxX, Settings.boxY - extraHeight / 2 - 1, 320, extraHeight + 60);
         screenGraphics.setColor(0);
         screenGraphics.fillRect(Settings.boxX, Settings.boxY - extraHeight / 2 - 1, 319, extraHeight + 59);
         screenGraphics.setColor(16777215);
         screenGraphics.drawRect(Settings.boxX, Settings.boxY - extraHeight / 2 - 1, 319, extraHeight + 59);
      } else {
         screenGraphics.setClip(Settings.boxX, Settings.boxY, 320, 60);
         screenGraphics.setColor(0);
         screenGraphics.fillRect(Settings.boxX, Settings.boxY, 319, 59);
         screenGraphics.setColor(16777215);
         screenGraphics.drawRect(Settings.boxX, Settings.boxY, 319, 59);
      }

      // The body font's style is restored after drawing, so the dialog's style does not carry over
      // to later text.
      int previousStyle = bodyFont.getStyle();
      bodyFont.setStyle(style);
      bodyFont.drawWrapped(screenGraphics, text, lines, Settings.boxX + 160, Settings.boxY + 30, 0, -1, 3, -1);
      bodyFont.setStyle(previousStyle);
      // The clip is narrowed to the bottom 30 px strip before the soft-key labels are drawn.
      screenGraphics.setClip(0, Settings.screenHeight - 30, Settings.screenWidth, 30);
      drawMessage(secondLabel, firstLabel, true, true);
   }


   /**
    * Sums the character widths in the font's current style, so set the style before measuring.
    */
   private static int measureText(String text) {
      int width = 0;

      for (int index = 0; index < text.length(); ++index) {
         width += font.charWidth(text.charAt(index));
      }

      return width;
   }


   private static void drawScrollArrows(boolean vertical, boolean horizontal, int centerX, int centerY, int width, int height) {
      drawArrowsByMode(1, vertical, horizontal, centerX, centerY, width, height);
   }

   private static void drawArrowsByMode(int mode, boolean vertical, boolean horizontal, int centerX, int centerY, int width, int height) {
      int left = centerX - width / 2;
      int top = centerY - height / 2;
      // Mode 0 draws animated arrows, with the frame taken from animFrame modulo the frame count.
      // Mode 1 shows frame 1 while the matching key is pressed or held, and frame 0 otherwise.
      // Each arrow is drawn only while its clamped flag is set. Right and bottom arrows mirror
      // left and top about the screen edges.
      switch (mode) {
         case 0: {
            if (horizontal) {
               if (clampedLeft) {
                  backgroundSprite.paintTile(screenGraphics, 15, animFrame % backgroundSprite.getFrameCount(15), left, centerY, 0, 0, 0);
               }

               if (clampedRight) {
                  backgroundSprite.paintTile(screenGraphics, 15, animFrame % backgroundSprite.getFrameCount(15), Settings.screenWidth - left, centerY, 1, 0, 0);
               }
            }

            if (vertical) {
               if (clampedTop) {
                  backgroundSprite.paintTile(screenGraphics, 15, animFrame % backgroundSprite.getFrameCount(15), centerX, top, 4, 0, 0);
               }

               if (clampedBottom) {
                  backgroundSprite.paintTile(screenGraphics, 15, animFrame % backgroundSprite.getFrameCount(15), centerX, height + top, 5, 0, 0);
               }
            }
            break;
         }
         case 1: {
            if (horizontal) {
               if (clampedLeft) {
                  if (!isPressed(4112) && !isKeyHeld(4112)) {
                     cursorSprite.paintOffset(screenGraphics, 0, left, centerY, 0, 0, 0);
                  } else {
                     cursorSprite.paintOffset(screenGraphics, 1, left, centerY, 0, 0, 0);
                  }
               }

               if (clampedRight) {
                  if (!isPressed(8256) && !isKeyHeld(8256)) {
                     cursorSprite.paintOffset(screenGraphics, 0, Settings.screenWidth - left, centerY, 1, 0, 0);
                  } else {
                     cursorSprite.paintOffset(screenGraphics, 1, Settings.screenWidth - left, centerY, 1, 0, 0);
                  }
               }
            }

            if (vertical) {
               if (clampedTop) {
                  if (!isPressed(16388) && !isKeyHeld(16388)) {
                     cursorSprite.paintOffset(screenGraphics, 0, centerX, top, 4, 0, 0);
                  } else {
                     cursorSprite.paintOffset(screenGraphics, 1, centerX, top, 4, 0, 0);
                  }
               }

               if (clampedBottom) {
                  if (!isPressed(33024) && !isKeyHeld(33024)) {
                     cursorSprite.paintOffset(screenGraphics, 0, centerX, Settings.screenHeight - top, 5, 0, 0);
                  } else {
                     cursorSprite.paintOffset(screenGraphics, 1, centerX, Settings.screenHeight - top, 5, 0, 0);
                  }
               }
            }
         }
      }

   }


   private static void drawLevelScreen() {
      screenGraphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, Settings.screenWidth, Settings.screenHeight);
      String actionLabel = getText(0, 17);
      String backLabel = getText(0, 18);
      int count = 0;
      int locked = 0;
      // Cases 0, 1 and 4 fall through on purpose. Case 0 sets the count, case 1 overrides it only
      // in mode 1, and the shared drawing below runs for all three.
      switch (menuMode2) {
         case 0:
            if (infoMode) {
               count = itemTable[categoryIndex].length;
            } else {
               count = unlockCount;
            }
         case 1:
            if (menuMode2 == 1) {
               count = itemInfo.length;
            }
         case 4:
            // An entry with state 0 is shown as locked and gets the locked action label. In mode 1
            // the current selection gets its own label.
            if (menuMode2 == 0 && !infoMode) {
               if (availableLevels[menuCursor2][1] == 0) {
                  actionLabel = getText(0, 102);
                  locked = 1;
               } else {
                  actionLabel = getText(0, 112);
               }
            }

            if (menuMode2 == 1) {
               if (itemInfo[menuCursor2][1] == 0) {
                  actionLabel = getText(0, 102);
                  locked = 1;
               } else if (currentLevel == menuCursor2) {
                  actionLabel = getText(0, 104);
               } else {
                  actionLabel = getText(0, 103);
               }
            }

            // No action label is shown while the info view or the sub-menu message is up.
            if (infoMode || isSubMenuActive) {
               actionLabel = "";
            }

            int previewY;
            previewY = 142;

            if (infoMode) {
               previewY = (Settings.screenHeight >> 1) + activeText.getGlyphWidth(activeText.getFrameIndex(currentItemId, 0)) / 2;
            }

            // The preview is drawn once in full. It is drawn again with transform 2, clipped to
            // the 60 px strip below previewY, and the gradient bands are painted over that strip.
            if (activeText != null) {
               activeText.drawFrame(screenGraphics, currentItemId, animTimer, Settings.screenWidth >> 1, previewY, 0, 0, 0);
            }

            screenGraphics.setClip(0, previewY, Settings.screenWidth, 60);
            if (activeText != null) {
               activeText.drawFrame(screenGraphics, currentItemId, animTimer, Settings.screenWidth >> 1, previewY, 2, 0, 0);
            }

            drawGradientRect(screenGraphics, 0, previewY, Settings.screenWidth, 40, 805306368, -16777216, 1);
            drawGradientRect(screenGraphics, 0, previewY + 40, Settings.screenWidth, 20, -16777216, -16777216, 1);
            if (infoMode) {
               heroSprite.paintOffset(screenGraphics, 18, 0, buttonBarY, 0, 0, 0);
               heroSprite.paintOffset(screenGraphics, 18, 0, Settings.screenHeight - buttonBarY, 2, 0, 0);
            } else {
               heroSprite.paintOffset(screenGraphics, 18, 0, 37, 0, 0, 0);
               heroSprite.paintOffset(screenGraphics, 18, 0, Settings.screenHeight - 37, 2, 0, 0);
            }

            if (locked != 0) {
               cursorSprite.paintOffset(baseGraphics, 2, (Settings.screenWidth >> 1) - 10, (Settings.screenHeight >> 1) - 13, 0, 0, 0);
            }

            // Side arrows are shown only when there is more than one entry to page through.
            if (count > 1) {
               drawScrollArrows(false, true, Settings.screenWidth >> 1, Settings.screenHeight >> 1, Settings.screenWidth, Settings.screenHeight - 74);
            }

            if (cellRow != -1 && !infoMode) {
               font.setStyle(1);
               font.drawString(screenGraphics, getText(0, cellRow), Settings.screenWidth / 2, font.getHeight(), 3, true);
            } else if (infoMode) {
               font.setStyle(1);
               if (menuMode2 == 0) {
                  font.drawString(screenGraphics, getText(0, labelIds[categoryIndex]), Settings.screenWidth / 2, font.getHeight(), 3, true);
               }
            }

            int coinWidth = backgroundSprite.getTileIndex(backgroundSprite.getCell(26, 0));
            String coinsText = getLocalizedText(coins);
            int textY = Settings.screenHeight - 37 - font.getHeight() * 3 + 5;
            if (infoMode) {
               textY = Settings.screenHeight - 37 - font.getHeight();
            }

            font.drawString(screenGraphics, new StringBuffer().append(menuCursor2 + 1).append(" / ").append(count).toString(), Settings.screenWidth / 2, textY + (infoMode ? 0 : font.getHeight() << 1), 3, true);
            if (!infoMode) {
               backgroundSprite.paintTile(screenGraphics, 26, animFrame2, 10, 55, 0, 0, 0);
               font.drawString(screenGraphics, coinsText, coinWidth + 10, 55, 6, true);
               if (locked != 0) {
                  // Locked entries cost 300 by default. In mode 0 the cost comes from costValues,
                  // indexed by the level's original index and not by the cursor position.
                  int price = 300;
                  if (menuMode2 == 0) {
                     price = costValues[availableLevels[menuCursor2][2]];
                  }

                  int priceWidth = measureText(getLocalizedText(price));
                  font.drawString(screenGraphics, getLocalizedText(price), Settings.screenWidth / 2, textY + 10, 3, true);
                  backgroundSprite.paintTile(screenGraphics, 26, animFrame2, (Settings.screenWidth >> 1) - priceWidth / 2 - coinWidth, textY + 10, 0, 0, 0);
               } else {
                  font.setStyle(3);
                  String statusText;
                  if (menuMode2 == 1 && currentLevel == menuCursor2) {
                     statusText = getText(0, 141);
                  } else {
                     statusText = getText(0, 142);
                  }

                  font.drawString(screenGraphics, statusText, Settings.screenWidth / 2, textY, 3, true);
               }
            }

            if (isSubMenuActive) {
               drawMessageBox(getText(0, 143), Settings.screenWidth >> 1, (Settings.screenHeight >> 1) - 26);
               // The sub-menu message stays up until animFrame reaches a multiple of twice
               // ScreenConfig.cellSize.
               if (animFrame % (ScreenConfig.cellSize << 1) == 0) {
                  isSubMenuActive = false;
               }
            }
            drawMessage(backLabel, actionLabel, false, false);
            break;
         default:
            drawMessage(backLabel, actionLabel, false, false);
            break;
         case 2:
         case 3:
            heroSprite.getAttribute(14);
            if (infoMode) {
               screenGraphics.drawImage(backImage, imageX, imageY, 0);
               heroSprite.paintOffset(screenGraphics, 18, 0, buttonBarY, 0, 0, 0);
               heroSprite.paintOffset(screenGraphics, 18, 0, Settings.screenHeight - buttonBarY, 2, 0, 0);
               if (cellRow != -1) {
                  font.setStyle(1);
                  font.drawString(screenGraphics, getText(0, itemTextIds[menuCursor2]), Settings.screenWidth / 2, font.getHeight(), 3, true);
               }

               if (scrollDone) {
                  drawScrollArrows(true, true, Settings.screenWidth >> 1, Settings.screenHeight >> 1, Settings.screenWidth, Settings.screenHeight - 74);
               }

               drawMessage(backLabel, "", false, false);
            } else {
               if (menuMode2 == 2) {
                  // The action label is hidden for the track that is already playing.
                  if (menuMode2 == 2 && currentTrack == levelIds2[menuCursor2]) {
                     actionLabel = "";
                  } else {
                     actionLabel = getText(0, 111);
                  }
               } else {
                  actionLabel = getText(0, 112);
               }

               heroSprite.paintOffset(screenGraphics, 18, 0, 37, 0, 0, 0);
               heroSprite.paintOffset(screenGraphics, 18, 0, Settings.screenHeight - 37, 2, 0, 0);
               if (cellRow != -1) {
                  font.setStyle(1);
                  font.drawString(screenGraphics, getText(0, cellRow), Settings.screenWidth / 2, font.getHeight(), 3, true);
               }

               drawMenuList();
               drawMessage(backLabel, actionLabel, false, false);
            }
            break;
      }
   }

   protected final void startGame() {
      // A second call is ignored once errorCode is 0 or more, so only one game thread is ever
      // started. The run loop sets errorCode back to -1 when it fails.
      if(errorCode >= 0) {
         return;
      }

      screenWidth = 320;
      screenHeight = 240;
      inBuffer = new byte[bufferSize];
      outBuffer = new byte[bufferSize];

      long now = System.currentTimeMillis();
      // The random generator is reused if it already exists and is reseeded from the current time
      // on every start.
      if(random == null) {
         random = new Random(now);
      } else {
         random.setSeed(now);
      }
      errorCode = 0;

      (new Thread(this)).start();
   }

   protected final void resumeGame() {
      // Only acts when loadingFlag is set. All three timestamps are reset to now, so the first
      // frame after resuming does not see the whole pause as elapsed time.
      if(loadingFlag) {
         long now;
         currentTimeMillis = now = System.currentTimeMillis();
         lastFrameTime2 = now;
         lastFrameTime = now;
         loadingFlag = false;
         setFullScreen();
         // A repaint is requested only when no paint is already in progress.
         if(!painting) {
            repaint();
         }
         onResumed();
      }
   }

   /**
    * Only records the new size; nothing is laid out again here.
    */
   public final void sizeChanged(int width, int height) {
      screenWidth = width;
      screenHeight = height;
   }


   private void setFullScreen() {
      if(display != null && display.getCurrent() != this) {
         display.setCurrent(this);
      }
      setFullScreenMode(true);
   }

   public final void run() {
      try {
         setFullScreen();
         painting = false;

         while(errorCode >= 0) {
            if (!loadingFlag) {
               repaint();
               serviceRepaints();

               long now = System.currentTimeMillis();
               // Frame pacing: the loop sleeps whatever is left of frameDelay since the end of the
               // previous sleep, and always at least 1 ms. With frameDelay 66 and a 20 ms frame it
               // sleeps 46 ms; with an 80 ms frame it sleeps 1 ms. Taking the minimum with now
               // keeps the elapsed time from going negative if the clock steps backwards.
               lastFrameTime = Math.min(lastFrameTime, now);
               Thread.sleep(Math.max(1L, frameDelay - (now - lastFrameTime)));
               lastFrameTime = System.currentTimeMillis();
               continue;
            }
            // While loading, nothing is painted, but lastFrameTime is still clamped so the first
            // frame afterwards does not compute a negative elapsed time.
            lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
            Thread.sleep(1L);
         }
      }
      catch (Exception e) {
         errorCode = -1;
      }
      inBuffer = null;
      outBuffer = null;
      cacheTables = null;
      System.gc();
      midlet.notifyDestroyed();
   }
}
