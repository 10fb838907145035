import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Settings, GlyphIndexTable, Runnable {
    private static TileMap font;
    private static TileMap bodyFont;
    private static Sprite heroSprite;
    static Sprite backgroundSprite;
    public static Sprite[] sprites;
    private static Image backgroundImage2;
    private static boolean hasKeyItem;
    public static boolean active;
    private static Graphics screenGraphics;
    private static int state;
    public static int animFrame;
    private static long lastTime;
    private static boolean dirty5;
    private static int[] table;
    private static int itemCount;
    public static int currentRound;
    private static int cellRow;
    private static int cellCol;
    private static int[][] menuItems;
    private static final int[] titleIds2;
    private static final int[] levelTitleIds;
    static int mode;
    private static boolean dirty;
    public static boolean enabled;
    private static int scrollOffset;
    private static int clipX;
    private static int textWidth;
    private static int clipLeft;
    private static boolean alwaysOpen;
    private static byte[] saveData;
    private static boolean loaded;
    private static boolean hasShield;
    private static boolean hasLamp;

    /**
     * Draws menu section i centred on column x, in one of three layouts: the numbered list with a
     * detail panel (section 2), the icon menus (1, 6, 10, or 7 while state is 14), or a plain list
     * of up to 15 rows. It then sets the two softkey labels. Section 2 shows itemCount entries,
     * not menuItems[i].length.
     */
    private static void drawSection(int i, int x) {
        int limit;
        if (titleIds2[i] != -1) {
            if (state != 14) {
                font.setStyle(1);
                font.drawString(screenGraphics, getText(0, titleIds2[i]), Settings.screenWidth / 2, 10, 17, true);
            }
        }
        if (i == 2) {
            limit = itemCount;
        } else {
            limit = menuItems[i].length;
        }
        StringBuffer sb;
        // The ring-gated entry is skipped below when there is no ring, so it is left out of the
        // centring count too.
        if ((i == 0 || i == 3) && !GameProgress.hasRing()) {
            limit--;
        }
        // Centres limit rows of 18 px and then shifts them down 15. For a height of 320 and 5 rows
        // this gives 160 - 45 + 15 = 130.
        int startY = Settings.screenHeight / 2 - (limit * 18) / 2 + 15;
        if (i == 2) {
            startY += 10;
        }
        if ((i == 3 || i == 0) && GameProgress.hasBoots()) {
            startY += 10;
        }
        if ((i == 3 || i == 0) && GameProgress.hasRing()) {
            startY += 10;
        }
        if (i == 2) {
            int count = 2;
            if (mode == 1) {
                count = 4;
            }
            // Panel height is one 18 px title plus 11 px per detail line plus 6. With 2 lines that
            // is 46, so startY2 is 107. Rows fit in 2 slots above (down to y 60) and 2 slots below
            // (up to y 200). Mode 1 uses 4 lines, which gives 68.
            int itemHeight = 18 + count * 11 + 6;
            int startY2 = 130 - itemHeight / 2;
            int visibleAbove = (startY2 - 60) / 18;
            int visibleBelow = (200 - (startY2 + itemHeight)) / 18;
            // Clamping to cellCol above and to itemCount - cellCol - 1 below keeps i3 inside
            // 0..itemCount-1 in both loops.
            int limitAbove = (cellCol < visibleAbove) ? cellCol : visibleAbove;
            int limitBelow = ((itemCount - cellCol) - 1 < visibleBelow) ? (itemCount - cellCol) - 1 : visibleBelow;
            drawMenuBar(startY2);
            sb = new StringBuffer();
            sb.append(getTableText(i, 0));
            sb.append(" ");
            sb.append(cellCol + 1);
            String itemName = sb.toString();
            if (mode == 1) {
                // A zero byte at 92 + cellCol draws the entry in style 2 unless alwaysOpen is set.
                // The footer at 321 uses the same test.
                if (saveData[92 + cellCol] == 0 && !alwaysOpen) {
                    font.setStyle(2);
                } else {
                    font.setStyle(1);
                }
            } else {
                font.setStyle(1);
            }
            font.drawString(screenGraphics, itemName, x, startY2, 3, true);
            drawGradientRect(screenGraphics, Settings.screenWidth / 2 - Settings.cellSize / 2, startY2 + 9, Settings.cellSize / 2, count * 11 + 4, 0, -1442840576, 0);
            drawGradientRect(screenGraphics, Settings.screenWidth / 2, startY2 + 9, Settings.cellSize / 2, count * 11 + 4, -1442840576, 0, 0);
            if (mode == 1) {
                bodyFont.setStyle(0);
                bodyFont.drawString(screenGraphics, getText(2, levelTitleIds[cellCol]), Settings.screenWidth / 2, (startY2 + 18) - 3, 3, true);
                bodyFont.setStyle(1);
                if (saveData[92 + cellCol] == 0 && !alwaysOpen) {
                    bodyFont.drawString(screenGraphics, getText(0, 87), Settings.screenWidth / 2, ((startY2 + 18) + 11) - 3, 3, true);
                } else {
                    // The short at 99 + 2*cellCol picks text 83 when it is positive and 84
                    // otherwise. For cellCol 3 it is read at offset 105.
                    bodyFont.drawString(screenGraphics, getText(0, 83 + (readShort(saveData, 99 + (cellCol << 1)) > 0 ? 0 : 1)), Settings.screenWidth / 2, ((startY2 + 18) + 11) - 3, 3, true);
                }
                bodyFont.setStyle(0);
                bodyFont.drawString(screenGraphics, getText(0, 85), 132, ((startY2 + 18) + 22) - 3, 3, true);
                bodyFont.drawString(screenGraphics, formatTime(Settings.timeLimits[cellCol]), 207, ((startY2 + 18) + 22) - 3, 3, true);
                bodyFont.drawString(screenGraphics, getText(0, 86), 132, ((startY2 + 18) + 33) - 3, 3, true);
                bodyFont.drawString(screenGraphics, formatTime(readShort(saveData, 99 + (cellCol << 1))), 207, ((startY2 + 18) + 33) - 3, 3, true);
            } else {
                bodyFont.setStyle(0);
                bodyFont.drawString(screenGraphics, getText(2, levelTitleIds[cellCol]), Settings.screenWidth / 2, (startY2 + 18) - 3, 3, true);
                bodyFont.setStyle(1);
                // The entry reads text 83 when cellCol is below the byte stored for currentRound,
                // and 84 from there on.
                bodyFont.drawString(screenGraphics, getText(0, 83 + (cellCol < saveData[6 + currentRound] ? 0 : 1)), Settings.screenWidth / 2, ((startY2 + 18) + 11) - 3, 3, true);
            }
            bodyFont.setStyle(0);
            drawGradientRect(screenGraphics, Settings.screenWidth / 2, (startY2 + count * 11) + 13, Settings.cellSize / 2, 1, -1427721419, 15119157, 0);
            drawGradientRect(screenGraphics, Settings.screenWidth / 2 - Settings.cellSize / 2, (startY2 + count * 11) + 13, Settings.cellSize / 2, 1, 15119157, -1427721419, 0);
            // limitAbove counts the rows while i3 walks toward 0. Each row sits one 18 px slot
            // further above the panel.
            for (int i3 = cellCol - 1; limitAbove > 0; i3--) {
                sb = new StringBuffer();
                sb.append(getTableText(i, 0));
                sb.append(" ");
                sb.append(i3 + 1);
                itemName = sb.toString();
                if (mode == 1) {
                    if (saveData[i3 + 92] == 0 && !alwaysOpen) {
                        font.setStyle(2);
                    } else {
                        font.setStyle(0);
                    }
                } else {
                    font.setStyle(0);
                }
                font.drawString(screenGraphics, itemName, x, startY2 - 18 * ((cellCol - i3) + 1), 3, true);
                limitAbove--;
            }
            for (int i3 = cellCol + 1; limitBelow > 0; i3++) {
                sb = new StringBuffer();
                sb.append(getTableText(i, 0));
                sb.append(" ");
                sb.append(i3 + 1);
                itemName = sb.toString();
                if (mode == 1) {
                    if (saveData[i3 + 92] == 0 && !alwaysOpen) {
                        font.setStyle(2);
                    } else {
                        font.setStyle(0);
                    }
                } else {
                    font.setStyle(0);
                }
                font.drawString(screenGraphics, itemName, x, startY2 + itemHeight + 18 * (i3 - cellCol), 3, true);
                limitBelow--;
            }
            // Scroll arrows appear only when there is more than one entry to move between.
            if (itemCount > 1) {
                backgroundSprite.paintTile(screenGraphics, 17, animFrame % backgroundSprite.getFrameCount(17), Settings.screenWidth / 2, startY2 - 18, 0, 0, 0);
                backgroundSprite.paintTile(screenGraphics, 18, animFrame % backgroundSprite.getFrameCount(18), Settings.screenWidth / 2, startY2 + itemHeight, 0, 0, 0);
            }
        } else if (i == 1 || i == 6 || i == 10 || (state == 14 && i == 7)) {
            for (int j = 0; j < menuItems[i].length; j++) {
                // Precedence makes this j + (6 / length), using integer division. With 3 entries
                // the frames are 2, 3 and 4; with 4 entries they are 1 to 4.
                int frameIndex = j + 6 / menuItems[i].length;
                int imgWidth = heroSprite.map.getTileWidth(frameIndex);
                int imgHeight = heroSprite.map.getTileHeight(frameIndex);
                int startX2 = (x + heroSprite.map.getOffsetX(frameIndex, 0)) - 10 - 10;
                int startY2 = (Settings.screenHeight >> 1) + heroSprite.map.getOffsetY(frameIndex, 0) + imgHeight / 2 - 1;
                if (cellCol == j) {
                    int color = 3;
                    // Draws 48 white squares that grow from 4 to 51 pixels as alpha falls from 48
                    // to 1. Together they build a soft glow behind the selected icon.
                    for (int alpha = 0; alpha < 48; alpha++) {
                        int c = (0 | (((48 - alpha) & 255) << 24)) | (255 << 16) | (255 << 8) | 255;
                        color++;
                        drawAlphaRect(screenGraphics, (startX2 + 50 + (imgWidth / 2)) - (color / 2), startY2 - (color / 2), color, color, c);
                    }
                    heroSprite.paintOffset(screenGraphics, frameIndex, ((Settings.screenWidth + 56) >> 1) + 0, (Settings.screenHeight >> 1) + 0, 0, 0, 0);
                    font.setStyle(1);
                } else {
                    font.setStyle(0);
                }
                String name = getTableText(i, j);
                // The clip is reset before each label, since the scrolling entry in the list
                // layout narrows it.
                screenGraphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
                if (menuItems[i][j] == 24) {
                    font.drawString(screenGraphics, new StringBuffer().append(name).append(":").append(hasShield ? getText(0, 22) : getText(0, 23)).toString(), startX2, startY2, 10, true);
                } else if (menuItems[i][j] == 149) {
                    font.drawString(screenGraphics, new StringBuffer().append(name).append(":").append(hasLamp ? getText(0, 22) : getText(0, 23)).toString(), startX2, startY2, 10, true);
                } else if (menuItems[i][j] == 88) {
                    font.drawString(screenGraphics, new StringBuffer().append(name).append(":").append(dirty ? getText(0, 22) : getText(0, 23)).toString(), startX2, startY2, 10, true);
                } else if (menuItems[i][j] == 145) {
                    if (!hasKeyItem) {
                        font.drawString(screenGraphics, new StringBuffer().append(name).append(":").append(!Actor.debugFlag ? getText(0, 22) : getText(0, 23)).toString(), startX2, startY2, 10, true);
                    }
                } else {
                    font.drawString(screenGraphics, name, startX2, startY2, 10, true);
                }
            }
        } else {
            int row = 0;
            int button = -1;
            int startCol;
            // The window holds at most 15 rows. When the cursor is past it, startCol makes cellCol
            // the last visible row. For example, cellCol 17 in 20 entries shows 3..17.
            if (cellCol >= Math.min(15, menuItems[i].length)) {
                startCol = (cellCol - Math.min(15, menuItems[i].length)) + 1;
            } else {
                startCol = 0;
            }
            // scrollOffset is static and only moves once the cursor leaves the window. Moving up
            // inside the window therefore does not scroll.
            if (startCol > scrollOffset) {
                scrollOffset = startCol;
            } else if (cellCol < scrollOffset) {
                scrollOffset = cellCol;
            }
            int total = menuItems[i].length;
            for (int j = scrollOffset; j < scrollOffset + Math.min(15, total); j++) {
                // button is incremented before the visibility test, so it counts visible rows from
                // 0. drawMenuRow and the arrow height rely on that count.
                button++;
                // hidden entries take no row
                if (((i == 0 || i == 3) && ((!GameProgress.hasRing() && menuItems[i][j] == 28) || (!GameProgress.hasBoots() && menuItems[i][j] == 155) || ((saveData[9] > 0 || saveData[4] > 0) && menuItems[i][j] == 151))) || (menuItems[i][j] == 145 && hasKeyItem)) {
                    button--;
                } else {
                    if (cellCol == j) {
                        drawMenuRow(startY, button);
                    }
                    String name = getTableText(i, j);
                    if (GameProgress.hasRing() && menuItems[i][j] == 28) {
                        if (GameProgress.getStage() == 1) {
                            name = getText(0, 92);
                        } else if (GameProgress.getStage() == 0) {
                            name = getText(0, 91);
                        }
                    }
                    if (((i == 0 || i == 3) && GameProgress.hasRing() && menuItems[i][j] == 28) || (GameProgress.hasBoots() && menuItems[i][j] == 155)) {
                        font.setStyle(3);
                        // While saveData[0] is zero, the marker blinks: it shows for 5 out of
                        // every 10 frames.
                        boolean show = saveData[0] == 0;
                        if (show && menuItems[i][j] == 28 && animFrame % 10 < 5) {
                            screenGraphics.drawImage(backgroundImage2, Settings.screenWidth - backgroundImage2.getWidth() - 37, row * 18 + startY - font.getHeight() / 2, 0);
                        }
                    } else if (i == 8) {
                        if (j != 1 || isUnlocked()) {
                            font.setStyle(cellCol == j ? 1 : 0);
                        } else {
                            font.setStyle(2);
                        }
                    } else if (i != 4) {
                        int cellX;
                        if (((i == 0 || i == 3) && !isUnlocked() && saveData[92] == 0 && menuItems[i][j] == 35) || (menuItems[i][j] == 5 || (cellRow == 9 && menuItems[cellRow][j] == 97 && !hasLamp))) {
                            cellX = 2;
                        } else {
                            cellX = cellCol == j ? 1 : 0;
                        }
                        font.setStyle(cellX);
                    } else if (j <= 0) {
                        font.setStyle(cellCol == j ? 1 : 0);
                    } else if (saveData[4 + j - 1] == 0 && !alwaysOpen) {
                        font.setStyle(2);
                    } else {
                        font.setStyle(cellCol == j ? 1 : 0);
                    }
                    final int startX3 = clipLeft + 0, startY3 = startY - 11 + row * 18;
                    if (menuItems[i][j] == 24) {
                        font.drawString(screenGraphics, new StringBuffer().append(name).append(":").append(hasShield ? getText(0, 22) : getText(0, 23)).toString(), x, row * 18 + startY, 3, true);
                    } else if (menuItems[i][j] == 149) {
                        font.drawString(screenGraphics, new StringBuffer().append(name).append(":").append(hasLamp ? getText(0, 22) : getText(0, 23)).toString(), x, row * 18 + startY, 3, true);
                    } else if (menuItems[i][j] == 88) {
                        font.drawString(screenGraphics, new StringBuffer().append(name).append(":").append(dirty ? getText(0, 22) : getText(0, 23)).toString(), x, row * 18 + startY, 3, true);
                    } else if (menuItems[i][j] == 145) {
                        if (!hasKeyItem) {
                            font.drawString(screenGraphics, new StringBuffer().append(name).append(":").append(!Actor.debugFlag ? getText(0, 22) : getText(0, 23)).toString(), x, row * 18 + startY, 3, true);
                        }
                    } else if (menuItems[i][j] == 81) {
                        // loaded can stay true only while saveData[9] <= 0. Once it turns false,
                        // this branch never sets it back to true.
                        if (loaded) {
                            if (saveData[9] <= 0) {
                                loaded = true;
                            } else {
                                loaded = false;
                            }
                        } else {
                            loaded = false;
                        }
                        font.setStyle(loaded ? 2 : 0);
                        font.drawString(screenGraphics, name, x, row * 18 + startY, 3, true);
                    } else if (menuItems[i][j] == 28) {
                        // scrolling text: measure once, then move left each frame
                        if (textWidth == -1) {
                            // textWidth of -1 means not measured yet. Measuring happens once, and
                            // the text then starts just past the right edge of the page.
                            font.setText(name, null);
                            textWidth = TileMap.measuredWidth;
                            clipX = clipLeft + Settings.pageWidth;
                        }
                        screenGraphics.setClip(startX3, startY3, Settings.pageWidth, 22);
                        font.setStyle(3);
                        // At stage 1 the text is drawn still at x. clipX keeps moving, though, so
                        // the scroll position carries on when the stage changes.
                        font.drawString(screenGraphics, name, GameProgress.getStage() != 1 ? clipX : x, row * 18 + startY, 6, true);
                        clipX--;
                        // The text wraps once its right end has passed clipLeft. With clipLeft 20,
                        // pageWidth 100 and a width of 150, it runs from 120 down to -130 and then
                        // restarts.
                        if (clipX <= clipLeft - textWidth) {
                            clipX = clipLeft + Settings.pageWidth;
                        }
                        // The clip is restored so later rows and the arrows are not cut to the 22
                        // px strip.
                        screenGraphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
                    } else {
                        font.drawString(screenGraphics, name, x, row * 18 + startY, 3, true);
                    }
                    row++;
                }
            }
            // button is the index of the last visible row, so this covers every visible row plus
            // one more. With 4 visible rows it is 90.
            int cellHeight = 18 * (button + 2);
            if (!dirty5) {
                drawArrowsByMode(0, true, false, x, startY - 18 + cellHeight / 2, Settings.screenWidth, cellHeight);
            }
        }
        // When the highlighted entry fails its check, a hint is drawn and the right softkey is
        // left empty before returning early. Otherwise both labels are shown.
        if (i == 4) {
            if (cellCol > 0) {
                if (saveData[4 + cellCol - 1] == 0 && !alwaysOpen) {
                    drawMessageBox(getText(0, 33 + cellCol - 1), Settings.screenWidth >> 1, Settings.menuY);
                    showMessage(getText(0, 18), "");
                    return;
                }
            }
            showMessage(getText(0, 18), getText(0, 89));
        } else if (i == 8) {
            if (cellCol == 1 && !isUnlocked()) {
                drawMessageBox(getText(0, 39), Settings.screenWidth >> 1, Settings.menuY);
                showMessage(getText(0, 18), "");
                return;
            }
            showMessage(getText(0, 18), getText(0, 89));
        } else if (i == 2) {
            if (mode == 1) {
                if (saveData[92 + cellCol] == 0 && !alwaysOpen) {
                    showMessage(getText(0, 18), "");
                    return;
                }
            }
            showMessage(getText(0, 18), getText(0, 89));
        } else {
            if (i == 5 || i == 6) {
                if (menuItems[i][cellCol] != 81) {
                    showMessage(getText(0, 18), getText(0, 19));
                    return;
                } else {
                    showMessage(getText(0, 18), getText(0, 89));
                    return;
                }
            }
            if (i == 1) {
                drawMessage(getText(0, 18), getText(0, 89), true, false);
                return;
            }
            showMessage(i == 7 || i == 9 || i == 10 ? getText(0, 18) : "", getText(0, 89));
        }
    }
}
