import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Settings, GlyphIndexTable, Runnable {
    public static boolean finished;
    public static boolean paused;
    static int dirtyFlags;
    static int[][] effectParams;
    static boolean hasAlpha;
    static int bufWidth;
    static int bufHeight;

    /**
     * Applies the one effect selected by dirtyFlags, checked in this fixed priority: 0x800 scale,
     * 0x400 alpha level, 0x80 grayscale, 0x100 band, then 0x20/0x40 blend. bufWidth, bufHeight and
     * hasAlpha are left describing the returned buffer. A null return means nothing is returned
     * for drawing: either the scale path already drew, or no effect bit is set.
     */
    static final int[] applyEffect(Graphics graphics, int[] pixels, int x, int y, int w, int h, int transform, boolean alpha, boolean defaultFlag) {
        hasAlpha = alpha;
        bufWidth = w;
        bufHeight = h;
        // Bits 0x800, 0x400, 0x100 and 0x80 work on pixels already in their final orientation, so
        // the transform is applied to the pixels first.
        if ((dirtyFlags & 0xd80) != 0) {
            // Transform bit 4 exchanges the axes, so width and height swap before the pixels are
            // rearranged.
            if ((transform & 4) != 0)
            {
                bufWidth = h;
                bufHeight = w;
                w = bufWidth;
                h = bufHeight;
            }

            pixels = TileMap.transformPixels(pixels, w, h, transform);

        }
        int[] converted = TileMap.outputBuffer(pixels, w, h);
        // scaled draw, in blocks of rows that fit the output buffer
        if ((dirtyFlags & 8 << 8) != 0) {
            int mode;
            // Mode 1 forces dimming off, mode 2 forces it on, and any other value falls back to
            // defaultFlag. The same rule is used for every effect.
            boolean flag = (mode = effectParams[11][0]) == 1 ? false : mode == 2 ? true : defaultFlag;
            // Full size with no fade is a no-op. The untouched input is returned and nothing is
            // drawn.
            if (effectParams[11][1] == 100 && effectParams[11][2] == -1) {
                return pixels;
            }
            int percent = effectParams[11][1];
            int fadeAlpha = effectParams[11][2];
            boolean dim = flag;
            boolean outAlpha = alpha;
            int fade = fadeAlpha;
            int scale = percent;
            int bh = h;
            int bw = w;
            int dstX = x;
            int dstY = y;
            int[] out = converted;
            int[] src = pixels;
            Graphics gfx = graphics;
            int length = src.length;
            int outIdx = 0;
            // The output size is the scaled size plus one, so it is never zero. For w 40 at 50%:
            // 40 * 50 / 100 + 1 = 21.
            int cellW = (bw * scale / 100) + 1;
            int cellH = (bh * scale / 100) + 1;
            int rowsLeft;
            // The number of whole output rows that fit in out. Each block of that many rows is
            // drawn and the buffer is then reused from index 0.
            int rowsPerBlock = rowsLeft = out.length / cellW;
            int blockY = dstY;
            int stepX = fixedDivide(bw << 8, cellW << 8);
            int stepY = fixedDivide(bh << 8, cellH << 8);
            // A negative fade copies pixels with their own alpha.
            if (fade < 0) {
                int row = 0;
                int srcRow = 0;
                while (row < cellH) {
                    // srcRow and srcCol are 8.8 fixed-point source positions; the integer part (>>
                    // 8) selects the source pixel.
                    int base = (srcRow >> 8) * bw;
                    int col = 0;
                    int srcCol = 0;
                    while (col < cellW) {
                        int srcIdx;
                        // Positions that round past the end of src become transparent 0 instead of
                        // being read.
                        if ((srcIdx = base + (srcCol >> 8)) < length) {
                            out[outIdx++] = src[srcIdx];
                        } else {
                            out[outIdx++] = 0;
                        }
                        col++;
                        srcCol += stepX;
                    }
                    if (--rowsLeft == 0) {
                        drawRgb(gfx, out, 0, cellW, dstX, blockY, cellW, rowsPerBlock, outAlpha);
                        blockY += rowsPerBlock;
                        rowsLeft = rowsPerBlock;
                        outIdx = 0;
                    }
                    row++;
                    srcRow += stepY;
                }
            } else if (!dim && !outAlpha) {
                outAlpha = true;
                // Only the low 8 bits of fade survive the shift into the alpha byte.
                int fadeBits = fade << 24;
                int row = 0;
                int srcRow = 0;
                while (row < cellH) {
                    int base = (srcRow >> 8) * bw;
                    int col = 0;
                    int srcCol = 0;
                    while (col < cellW) {
                        int srcIdx;
                        if ((srcIdx = base + (srcCol >> 8)) < length) {
                            out[outIdx++] = fadeBits | (src[srcIdx] & 16777215);
                        } else {
                            out[outIdx++] = 0;
                        }
                        col++;
                        srcCol += stepX;
                    }
                    if (--rowsLeft == 0) {
                        drawRgb(gfx, out, 0, cellW, dstX, blockY, cellW, rowsPerBlock, outAlpha);
                        blockY += rowsPerBlock;
                        rowsLeft = rowsPerBlock;
                        outIdx = 0;
                    }
                    row++;
                    srcRow += stepY;
                }
            } else if (!dim && outAlpha) {
                outAlpha = true;
                int fadeBits = fade << 24;
                int row = 0;
                int srcRow = 0;
                while (row < cellH) {
                    int base = (srcRow >> 8) * bw;
                    int col = 0;
                    int srcCol = 0;
                    while (col < cellW) {
                        int srcIdx;
                        if ((srcIdx = base + (srcCol >> 8)) < length) {
                            int rgb;
                            // RGB 0xFF00FF acts as a colour key and is written fully transparent.
                            if ((rgb = src[srcIdx] & 16777215) != 16711935) {
                                out[outIdx++] = fadeBits | rgb;
                            } else {
                                out[outIdx++] = 0;
                            }
                        } else {
                            out[outIdx++] = 0;
                        }
                        col++;
                        srcCol += stepX;
                    }
                    if (--rowsLeft == 0) {
                        drawRgb(gfx, out, 0, cellW, dstX, blockY, cellW, rowsPerBlock, outAlpha);
                        blockY += rowsPerBlock;
                        rowsLeft = rowsPerBlock;
                        outIdx = 0;
                    }
                    row++;
                    srcRow += stepY;
                }
            } else {
                outAlpha = true;
                int row = 0;
                int srcRow = 0;
                while (row < cellH) {
                    int base = (srcRow >> 8) * bw;
                    int col = 0;
                    int srcCol = 0;
                    while (col < cellW) {
                        int srcIdx;
                        if ((srcIdx = base + (srcCol >> 8)) < length) {
                            int alphaIn;
                            int alphaOut;
                            // The source alpha is scaled by fade / 256. For example, alpha 255
                            // with fade 128 gives 127.
                            int bits = (((alphaOut = (alphaIn = src[srcIdx] >>> 24) * fade >> 8) & 255) << 24);
                            out[outIdx++] = bits | (src[srcIdx] & 16777215);
                        } else {
                            out[outIdx++] = 0;
                        }
                        col++;
                        srcCol += stepX;
                    }
                    if (--rowsLeft == 0) {
                        drawRgb(gfx, out, 0, cellW, dstX, blockY, cellW, rowsPerBlock, outAlpha);
                        blockY += rowsPerBlock;
                        rowsLeft = rowsPerBlock;
                        outIdx = 0;
                    }
                    row++;
                    srcRow += stepY;
                }
            }
            // Flushes the rows of the last, partly filled block.
            if (rowsLeft != rowsPerBlock) {
                drawRgb(gfx, out, 0, cellW, dstX, blockY, cellW, rowsPerBlock - rowsLeft, outAlpha);
            }
            return null;
        } else if ((dirtyFlags & 4 << 8) != 0) {
            int mode;
            boolean flag = (mode = effectParams[10][0]) == 1 ? false : mode == 2 ? true : defaultFlag;
            int level = effectParams[10][1];
            boolean dim = flag;
            boolean outAlpha = alpha;
            int lvl = level;
            int count = w * h;
            int[] out = converted;
            int[] src = pixels;
            int clamped;
            // The level is clamped to 0..255 before it is used as an alpha byte.
            int lvlByte = (clamped = lvl < 0 ? 0 : lvl > 255 ? 255 : lvl) & 255;
            if (dim) {
                while (count > 0) {
                    count--;
                    int alphaIn;
                    int alphaOut;
                    int bits = (((alphaOut = (alphaIn = src[count] >>> 24) * lvlByte >> 8) & 255) << 24);
                    out[count] = (src[count] & 16777215) | bits;
                }
            } else if (outAlpha) {
                int bits = lvlByte << 24;
                while (count > 0) {
                    count--;
                    if ((src[count] & 16777215) != 16711935) {
                        out[count] = (src[count] & 16777215) | bits;
                    } else {
                        out[count] = 0;
                    }
                }
            } else {
                int bits = lvlByte << 24;
                while (count > 0) {
                    count--;
                    out[count] = (src[count] & 16777215) | bits;
                }
            }
            // Every branch writes an alpha byte, so the result is always treated as having alpha.
            hasAlpha = true;
            return out;
        } else if ((dirtyFlags & 32 << 2) != 0)
        {
            // grayscale from the red channel
            int mode;
            boolean flag = (mode = effectParams[7][0]) == 1 ? false : mode == 2 ? true : defaultFlag;
            int amount = effectParams[7][2];
            int lvl = effectParams[7][1];
            boolean dim = flag;
            boolean outAlpha = alpha;
            int gray = lvl;
            int grayAmount = amount;
            int count = w * h;
            int[] out = converted;
            int[] src = pixels;
            int left = count;
            // A negative gray level keeps the alpha and red channels. Green and blue are moved
            // toward red by grayAmount: 0 or less is fully gray, and 255 or more leaves them
            // unchanged.
            if (gray < 0) {
                if (grayAmount <= 0) {
                    while (left != 0) {
                        left--;
                        int px;
                        int lum = ((px = src[left]) >> 16 & 255) & 255;
                        out[left] = (px & -65536) | (lum << 8) | lum;
                    }
                } else if (grayAmount < 255) {
                    while (left != 0) {
                        left--;
                        int px;
                        int lum = ((px = src[left]) >> 16 & 255) & 255;
                        out[left] = (px & -65536);
                        // For red 200, green 100 and amount 128: 200 + ((100 - 200) * 128 >> 8) =
                        // 150.
                        out[left] |= (((lum + ((((px >> 8 & 255) & 255) - lum) * grayAmount >> 8)) & 255) << 8);
                        out[left] |= ((lum + (((px & 255) - lum) * grayAmount >> 8)) & 255);
                    }
                } else {
                    // The input array itself is returned here, not a copy.
                    out = src;
                }
            } else {
                hasAlpha = true;
                if (dim) {
                    while (left != 0) {
                        left--;
                        int px;
                        int lum = ((px = src[left]) >> 16 & 255) & 255;
                        int alphaIn;
                        int alphaOut;
                        out[left] = ((((alphaOut = (alphaIn = src[left] >>> 24) * gray >> 8) & 255) << 24) | (lum << 16) | (lum << 8) | lum);
                    }
                } else if (outAlpha) {
                    int bits = gray << 24;
                    while (left != 0) {
                        left--;
                        int px;
                        // This test masks px with 0xFF00FF, so any pixel whose red and blue are
                        // both 255 is cleared, whatever its green.
                        if (((px = src[left]) & 16711935) != 16711935) {
                            int lum = (px >> 16 & 255) & 255;
                            out[left] = (bits | (lum << 16) | (lum << 8) | lum);
                        } else {
                            out[left] = 0;
                        }
                    }
                } else {
                    int bits = gray << 24;
                    while (left != 0) {
                        left--;
                        int px;
                        int lum = ((px = src[left]) >> 16 & 255) & 255;
                        out[left] = (bits | (lum << 16) | (lum << 8) | lum);
                    }
                }
            }
            return out;
        }  else if ((dirtyFlags & 256) != 0)
        {
            int mode;
            boolean flag = (mode = effectParams[8][0]) == 1 ? false : mode == 2 ? true : defaultFlag;
            int bh = h;
            int bw = w;
            int dstX = x;
            int dstY = y;
            int[] out = converted;
            int[] src = pixels;
            Graphics gfx = graphics;
            // effectParams[8] holds: [1] band start column, [2] band width, [3] tint RGB, [4]
            // nonzero for a centred screen position, [5] alpha precision in bits.
            int bandTop = effectParams[8][1];
            int bandHeight = effectParams[8][2];
            int tint = effectParams[8][3] & 16777215;
            int shift = effectParams[8][5];
            // For shift 8, maxVal is 255.
            int maxVal = (1 << shift) - 1;
            int idx = 0;
            if (effectParams[8][4] != 0) {
                int tmp;
                // Treats [1] as the screen x of the band centre and converts it to the left column
                // within the image.
                bandTop = (tmp = bandTop - dstX) - (bandHeight >> 1);
            }
            // The source is drawn first. The returned tint buffer holds only the band's alpha.
            drawRgb(gfx, src, 0, bw, dstX, dstY, bw, bh, true);
            if (!flag) {
                for (int row = 0; row < bh; row++) {
                    for (int col = 0; col < bw; col++) {
                        int a = 0;
                        // Only pixels with nonzero source alpha receive the tint.
                        if (col > bandTop && col < bandTop + bandHeight && (src[idx] & -16777216) != 0) {
                            // Alpha falls linearly from maxVal at the band centre toward 0 at its
                            // edges. For bandHeight 20, shift 8 and distance 5: 255 - ((5 << 8) -
                            // 1) / 10 = 255 - 127 = 128. A band narrower than 2 selects no column,
                            // so the division by bandHeight >> 1 is never reached with zero.
                            a = maxVal - (((col - (bandTop + (bandHeight >> 1)) < 0 ? -(col - (bandTop + (bandHeight >> 1))) : col - (bandTop + (bandHeight >> 1))) << shift) - 1) / (bandHeight >> 1);
                        }
                        out[idx] = (a & 255) << 24 | tint;
                        idx++;
                    }
                }
            } else {
                for (int row = 0; row < bh; row++) {
                    for (int col = 0; col < bw; col++) {
                        int a = 0;
                        if (col > bandTop && col < bandTop + bandHeight && (src[idx] & -16777216) != 0) {
                            a = maxVal - (((col - (bandTop + (bandHeight >> 1)) < 0 ? -(col - (bandTop + (bandHeight >> 1))) : col - (bandTop + (bandHeight >> 1)))) << shift) / (bandHeight >> 1);
                        }
                        int srcAlpha;
                        // When dimming, the band alpha is further scaled by the source alpha /
                        // 256.
                        out[idx] = (((srcAlpha = src[idx] >>> 24) * a >> 8 & 255) << 24) | tint;
                        idx++;
                    }
                }
            }
            hasAlpha = true;
            return out;
        } else if ((dirtyFlags & 32) != 0)
        {
            // Bit 32 is passed as alpha (blendAdditive) and bit 64 as flipX (blendMultiply).
            return blitClipped(graphics, pixels, converted, x, y, w, h, transform, (dirtyFlags & 32) != 0, (dirtyFlags & 64) != 0, true);
        } else if ((dirtyFlags & 64) != 0)
        {
            return blitClipped(graphics, pixels, converted, x, y, w, h, transform, (dirtyFlags & 32) != 0, (dirtyFlags & 64) != 0, true);
        }
        return null;
    }

    /**
     * Clips the image to the Graphics clip and packs the visible part into dst. It returns src
     * when nothing is visible. Flags bit 4 swaps the axes, and bits 1 and 2 reverse the traversal
     * direction.
     */
    static final int[] blitClipped
            (
                    Graphics graphics, int[] src, int[] dst, int x, int y, int w, int h,
                    int flags, boolean alpha, boolean flipX, boolean flipY
            )
    {
        int offX = 0;
        int offY = 0;
        int dw = w;
        int dh = h;
        Graphics gfx1 = graphics;
        int clipX = graphics.getClipX();
        Graphics gfx2 = graphics;
        int clipY = graphics.getClipY();
        Graphics gfx3 = graphics;
        int clipWidth = graphics.getClipWidth();
        Graphics gfx4 = graphics;
        int clipHeight = graphics.getClipHeight();
        if ((flags & 4) != 0) {
            dw = dh;
            dh = w;
        }
        int visW = dw;
        int visH = dh;
        if (y + visH > clipHeight + clipY) {
            visH = clipHeight + clipY - y;
        }
        if (x + visW > clipWidth + clipX) {
            visW = clipWidth + clipX - x;
        }
        if (x < clipX) {
            offX = clipX - x;
            visW = dw - offX;
            x = 0;
        }
        if (y < clipY) {
            offY = clipY - y;
            visH = dh - offY;
            y = 0;
        }
        if (dw > 0 && visW > 0) {
            if (dh > 0 && visH > 0) {
                if (flipY) {
                    int rowsLeft = visH;
                    int colsLeft = visW;
                    int yPos = y;
                    int xPos = x;
                    int wCopy = visW;
                    int zero = 0;
                    int[] unusedBuf = dst;
                }
                // spread the packed visible rows back to their full-width positions
                if (visW != dw || visH != dh) {
                    // Rows are moved bottom-up because each row's target offset is never below its
                    // source offset (dw >= visW). Going top-down would overwrite packed rows
                    // before they are moved.
                    for (int row = visH - 1; row >= 0; row--) {
                        System.arraycopy(dst, row * visW, dst, offX + (row + offY) * dw, visW);
                    }
                }
                if ((flags & 4) != 0) {
                    int startRow = 0;
                    int endRow = dh;
                    int rowStep = 1;
                    // Bit 1 walks rows from the bottom up.
                    if ((flags & 1) != 0) {
                        startRow = dh - 1;
                        endRow = -1;
                        rowStep = -1;
                    }
                    int lastCol = dw - 1;
                    int colStep = -dh;
                    int startCol = (dw - 1) * dh;
                    // Bit 2 walks columns forward instead of backward through the transposed data.
                    if ((flags & 2) != 0) {
                        colStep = dh;
                        startCol = 0;
                    }
                    // With both alpha and flipX set, both blends run in turn on the same dst.
                    int rowDelta = rowStep; int rowStart = startRow; if (alpha) blendAdditive(src, rowStart, startCol, rowDelta, dst, startRow, rowStep, endRow, lastCol, colStep); if (flipX) blendMultiply(src, rowStart, startCol, rowDelta, dst, startRow, rowStep, endRow, lastCol, colStep); }  else {int startRow = 0; int endRow = dh; int rowStep = 1; if ((flags & 2) != 0) { startRow = dh - 1; endRow = -1; rowStep = -1; } int lastCol = dw - 1; int colStep = 1; int startCol = 0; if ((flags & 1) != 0) {colStep = -1; startCol = dw - 1; } int rowDelta = rowStep * w; int rowStart = startRow * w; if (alpha) blendAdditive(src, rowStart, startCol, rowDelta, dst, startRow, rowStep, endRow, lastCol, colStep); if (flipX) blendMultiply(src, rowStart, startCol, rowDelta, dst, startRow, rowStep, endRow, lastCol, colStep); } bufWidth = dw; bufHeight = dh; hasAlpha = false; return dst; } return src; } return src;
    }

    /**
     * Draws an antialiased line as two-pixel spans along the minor axis. v0 and v1 are
     * interpolated in 16.16 fixed point and scale the alpha.
     */
    private static void drawLine(Graphics graphics, int x1, int y1, int x2, int y2, int color, int v0, int v1) {
        int dx = x2 - x1;
        int dy = y2 - y1;

        // x is the major axis when the line is wider than it is tall.
        if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
            // Endpoints, and their v values, are swapped so the loop always runs forward.
            if (x2 < x1) {
                int t = x1; x1 = x2; x2 = t;
                int u = y1; y1 = y2; y2 = u;
                int vt = v0; v0 = v1; v1 = vt;
            }
            int len = x2 - x1;
            int dyLen = y2 - y1;
            int slope = 0;
            if (len != 0) {
                // 16.16 fixed-point step of y per column.
                slope = (dyLen << 16) / len;
            }
            int start = x1; int fracStep = slope;
            int fracStart = (y1 << 16) + 0;
            int from = start; int frac = fracStart + slope;
            int to = x2; int end = x2;
            int dv = 0;
            if (len != 0) {
                dv = ((v1 - v0) << 16) / len;
            }
            int[] buf = TileMap.pixelBuffer((int[]) null);
            int val = v0 << 16;
            // Columns x1 to x2 - 1 are drawn. A zero-length line draws nothing.
            for (int n = from; n < end; n++) {
                int py = frac >> 16;
                int fracLow = frac & 65535;
                int invFrac;
                // two vertically adjacent pixels, alpha split by the fractional part
                buf[0] = ((((invFrac = 65535 - fracLow) >> 8) * val) & -16777216 | color);
                buf[1] = (((fracLow >> 8) * val) & -16777216 | color);
                int yPos = py;
                int xPos = n;
                int[] bufCopy = buf;
                Graphics gfx = graphics;
                int srcPos = 0; int dstW = 1; int dstX = xPos; int dstY = yPos; int w = 1; int h = 2; boolean flipX = true; boolean flipY = true;
                int rotation = 0;
                Graphics g = gfx;
                drawTransformed(g, bufCopy, srcPos, dstW, dstX, dstY, w, h, flipX, flipY, rotation);
                frac += fracStep;
                val += dv;
            }
        } else {
            if (y2 < y1) {
                int t = x1; x1 = x2; x2 = t;
                int u = y1; y1 = y2; y2 = u;
                int vt = v0; v0 = v1; v1 = vt;
            }
            int len = x2 - x1;
            int dyLen = y2 - y1;
            int slope = 0;
            if (dyLen != 0) {
                slope = (len << 16) / dyLen;
            }
            int start = y1; int fracStep = slope;
            int fracStart = (x1 << 16) + 0;
            int from = start; int frac = fracStart + slope;
            int to = y2; int end = y2;
            int dv = 0;
            if (dyLen != 0) {
                dv = ((v1 - v0) << 16) / dyLen;
            }
            int val = v0 << 16;
            int[] column = TileMap.pairBuffer;
            for (int n = from; n < end; n++) {
                int px = frac >> 16;
                int fracLow = frac & 65535;
                int invFrac;
                // two horizontally adjacent pixels, alpha split by the fractional part
                column[0] = ((((invFrac = 65535 - fracLow) >> 8) * val) & -16777216 | color);
                column[1] = (((fracLow >> 8) * val) & -16777216 | color);
                int pyPos = n;
                int pxPos = px;
                int[] buf = column;
                Graphics gfx = graphics;
                int srcPos = 0; int dstW = 2; int dstX = pxPos; int dstY = pyPos; int w = 2; int h = 1; boolean flipX = true; boolean flipY = true;
                int rotation = 0;
                Graphics g = gfx;
                drawTransformed(g, buf, srcPos, dstW, dstX, dstY, w, h, flipX, flipY, rotation);
                frac += fracStep;
                val += dv;
            }
        }
    }
}
