import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sprite, tileset or bitmap font: modules (image pieces), frames (modules placed at offsets,
 * plus part boxes: part 0 the body box, part 1 the hit box), animations (lists of animation
 * frames, "aframes": a frame shown for a number of ticks at an offset with flags), palettes and
 * data slots. A font is a TileMap whose modules are the glyphs.
 * <p>
 * Flags: 1 mirrors x, 2 mirrors y, 4 rotates by 90 degrees clockwise; rotation comes first.
 * Rectangles are given in an int[4] as left, top, right, bottom relative to the origin of what
 * is painted, except getPartBounds (x, y, width, height).
 * <p>
 * Data format read by load(data, offset), big-endian as java.io.DataOutputStream writes it:
 * <pre>
 *   short moduleCount      moduleCount x { short width, short height }
 *   short frameCount       frameCount x {
 *                              short count   count x { short module, short x, short y, byte flags }
 *                              short count   count x { short x, short y, short width, short height } (parts)
 *                          }
 *   short animationCount   animationCount x {
 *                              short count   count x { short frame, short duration, short x, short y, byte flags }
 *                          }
 *   byte  paletteCount     paletteCount x { int argb }
 *   fonts only, may be left out:
 *   short height           the height of a line of text
 *   short glyphCount       glyphCount x { byte advance }: pixels the pen moves after the glyph (module) of
 *                          that index; glyphs past glyphCount advance by their module's width
 * </pre>
 * An aframe's duration is in ticks; 0 holds it forever. A data slot, given to loadData(slot, data),
 * is a palette table in the same layout as above (byte count, count x int argb); while the slot is
 * current its colours replace those of the palettes it has. setCharMap(map): map[c] is the glyph
 * of char c (negative: none); without a map a char's code is its glyph. There is no art: the image
 * of a module in a palette is the module's rectangle filled with the palette's colour.
 */
final class TileMap {
    /** The javax.microedition.lcdui.game.Sprite TRANS_ value for each value of flags. */
    private static final int[] MIDP_TRANSFORMS = {0, 2, 1, 3, 5, 4, 7, 6};
    private static final int FMODULE_SIZE = 4;
    private static final int PART_SIZE = 4;
    private static final int AFRAME_SIZE = 5;

    /** Width of the string last given to measureString. */
    static int measuredWidth;
    /** Two pixels of scratch space for one-pixel-wide drawing. */
    static int[] pairBuffer = new int[2];
    private static int[] outputPixels;
    private static int[] transformedPixels;

    int paletteCount;
    /** A tag and the object this map belongs to; nothing here sets them, so both stay unset. */
    int kind;
    Object owner;
    /** Width and height of each frame's bounding box. */
    short[] frameWidths;
    short[] frameHeights;
    /** Per animation its aframes, AFRAME_SIZE shorts each: frame, duration, x, y, flags. */
    short[][] animations;

    /** Pixels between the tops of two lines of text; load sets it to the font height. */
    int lineSpacing;
    /** Extra pixels after every char. */
    int letterSpacing;
    /** Extra pixels between two lines of text, on top of lineSpacing. */
    int lineGap;

    private short[] moduleWidths;
    private short[] moduleHeights;
    /** Per frame its modules, FMODULE_SIZE shorts each: module, x, y, flags. */
    private short[][] frameModules;
    /** Per frame its parts, PART_SIZE shorts each: x, y, width, height. */
    private short[][] frameParts;
    /** Per frame left, top, right, bottom of its modules. */
    private int[] frameBounds;
    private int[] paletteColours;
    private int[][] slotColours = new int[0][];
    private short[] glyphAdvances = new short[0];
    private short[] charMap;
    private int fontHeight;

    private int palette;
    private int dataSlot;
    private boolean buffered;
    private int requestedPalettes;
    /** Built module images: [0] for the palettes of the data, [1 + slot] for a data slot's; Image or int[] pixels. */
    private Object[][] images;

    private byte[] data;
    private int pos;

    final void load(byte[] data, int offset) {
        this.data = data;
        this.pos = offset;
        int moduleCount = readShort();
        moduleWidths = new short[moduleCount];
        moduleHeights = new short[moduleCount];
        for (int i = 0; i < moduleCount; i++) {
            moduleWidths[i] = (short) readShort();
            moduleHeights[i] = (short) readShort();
        }
        int frameCount = readShort();
        frameModules = new short[frameCount][];
        frameParts = new short[frameCount][];
        frameBounds = new int[frameCount * 4];
        frameWidths = new short[frameCount];
        frameHeights = new short[frameCount];
        for (int i = 0; i < frameCount; i++) {
            frameModules[i] = readShorts(readShort(), FMODULE_SIZE, true);
            frameParts[i] = readShorts(readShort(), PART_SIZE, false);
            measureFrame(i);
        }
        int animationCount = readShort();
        animations = new short[animationCount][];
        for (int i = 0; i < animationCount; i++) {
            animations[i] = readShorts(readShort(), AFRAME_SIZE, true);
        }
        paletteColours = readColours();
        paletteCount = paletteColours.length;
        fontHeight = 0;
        for (int i = 0; i < moduleCount; i++) {
            fontHeight = Math.max(fontHeight, moduleHeights[i]);
        }
        if (pos < data.length) {
            fontHeight = readShort();
            glyphAdvances = new short[readShort()];
            for (int i = 0; i < glyphAdvances.length; i++) {
                glyphAdvances[i] = (short) (data[pos++] & 0xFF);
            }
        }
        lineSpacing = fontHeight;
        images = null;
        this.data = null;
    }

    private int readShort() {
        int value = (short) ((data[pos] << 8) | (data[pos + 1] & 0xFF));
        pos += 2;
        return value;
    }

    /** Reads count records of size values: shorts, the last one a byte when flagsLast. */
    private short[] readShorts(int count, int size, boolean flagsLast) {
        short[] values = new short[count * size];
        for (int i = 0; i < values.length; i++) {
            if (flagsLast && i % size == size - 1) {
                values[i] = (short) (data[pos++] & 0xFF);
            } else {
                values[i] = (short) readShort();
            }
        }
        return values;
    }

    private int[] readColours() {
        int[] colours = new int[data[pos++] & 0xFF];
        for (int i = 0; i < colours.length; i++) {
            colours[i] = (readShort() << 16) | (readShort() & 0xFFFF);
        }
        return colours;
    }

    private void measureFrame(int frame) {
        short[] modules = frameModules[frame];
        int[] rect = new int[4];
        int base = frame * 4;
        for (int i = 0; i < modules.length; i += FMODULE_SIZE) {
            moduleRect(rect, modules, i);
            if (i == 0) {
                System.arraycopy(rect, 0, frameBounds, base, 4);
            } else {
                frameBounds[base] = Math.min(frameBounds[base], rect[0]);
                frameBounds[base + 1] = Math.min(frameBounds[base + 1], rect[1]);
                frameBounds[base + 2] = Math.max(frameBounds[base + 2], rect[2]);
                frameBounds[base + 3] = Math.max(frameBounds[base + 3], rect[3]);
            }
        }
        frameWidths[frame] = (short) (frameBounds[base + 2] - frameBounds[base]);
        frameHeights[frame] = (short) (frameBounds[base + 3] - frameBounds[base + 1]);
    }

    /** The rectangle a frame's module (at index i of its record) covers in the frame. */
    private void moduleRect(int[] out, short[] modules, int i) {
        int module = modules[i];
        boolean rotated = (modules[i + 3] & 4) != 0;
        out[0] = modules[i + 1];
        out[1] = modules[i + 2];
        out[2] = out[0] + (rotated ? moduleHeights[module] : moduleWidths[module]);
        out[3] = out[1] + (rotated ? moduleWidths[module] : moduleHeights[module]);
    }

    /** Stores the colours of a data slot; see the class comment. */
    final void loadData(int slot, byte[] data) {
        this.data = data;
        this.pos = 0;
        if (slot >= slotColours.length) {
            int[][] grown = new int[slot + 1][];
            System.arraycopy(slotColours, 0, grown, 0, slotColours.length);
            slotColours = grown;
        }
        slotColours[slot] = readColours();
        this.data = null;
        dropImages(slot + 1);
    }

    final void clearData(int slot) {
        if (slot < slotColours.length) {
            slotColours[slot] = null;
            dropImages(slot + 1);
        }
    }

    private void dropImages(int source) {
        if (images != null && source < images.length) {
            images[source] = null;
        }
    }

    final void setCharMap(short[] map) {
        charMap = map;
    }

    final void setPalette(int palette) {
        this.palette = palette;
    }

    final int getPalette() {
        return palette;
    }

    /** Picks the data slot whose colours painting uses; a slot never loaded leaves the data's own. */
    final void setDataSlot(int slot) {
        dataSlot = slot;
    }

    /** When on, modules built from then on are kept as pixels and painted with Graphics.drawRGB. */
    final void setBuffered(boolean buffered) {
        this.buffered = buffered;
    }

    /**
     * Builds the images of modules firstModule..lastModule (-1: to the last) in a palette, with the
     * current data slot. Painting builds missing images itself; this builds them ahead.
     * The last argument is not used; callers pass -1.
     */
    final void loadPalette(int palette, int firstModule, int lastModule, int unused) {
        requestedPalettes |= 1 << palette;
        int last = moduleWidths.length - 1;
        if (lastModule >= 0 && lastModule < last) {
            last = lastModule;
        }
        for (int module = firstModule; module <= last; module++) {
            moduleImage(palette, module);
        }
    }

    /** With allModules, builds every module of each palette loadPalette was called for. */
    final void finish(boolean allModules) {
        if (!allModules) {
            return;
        }
        for (int palette = 0; requestedPalettes >> palette != 0; palette++) {
            if ((requestedPalettes >> palette & 1) != 0) {
                loadPalette(palette, 0, -1, -1);
            }
        }
    }

    /** Frees the images; painting builds them again when needed. */
    final void release() {
        images = null;
    }

    /** The image (Image, or int[] pixels when buffered) of a module in a palette, or null: none. */
    private Object moduleImage(int palette, int module) {
        int source = 0;
        int[] colours = paletteColours;
        if (dataSlot >= 0 && dataSlot < slotColours.length && slotColours[dataSlot] != null
                && palette < slotColours[dataSlot].length) {
            source = dataSlot + 1;
            colours = slotColours[dataSlot];
        }
        if (palette < 0 || palette >= colours.length || module < 0 || module >= moduleWidths.length) {
            return null;
        }
        int width = moduleWidths[module];
        int height = moduleHeights[module];
        if (width <= 0 || height <= 0) {
            return null;
        }
        if (images == null || images.length < 1 + slotColours.length) {
            Object[][] grown = new Object[1 + slotColours.length][];
            if (images != null) {
                System.arraycopy(images, 0, grown, 0, images.length);
            }
            images = grown;
        }
        if (images[source] == null) {
            images[source] = new Object[colours.length * moduleWidths.length];
        }
        int index = palette * moduleWidths.length + module;
        Object image = images[source][index];
        if (image == null) {
            int[] pixels = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = colours[palette];
            }
            image = buffered ? (Object) pixels : Image.createRGBImage(pixels, width, height, true);
            images[source][index] = image;
        }
        return image;
    }

    // ---- geometry ----

    /** Number of aframes of an animation. */
    final int getFrameCount(int animation) {
        return animations[animation].length / AFRAME_SIZE;
    }

    /** The frame an aframe shows. */
    final int getFrameIndex(int animation, int aframe) {
        return animations[animation][aframe * AFRAME_SIZE];
    }

    /** Ticks an aframe lasts; 0 holds it. */
    final int getFrameDuration(int animation, int aframe) {
        return animations[animation][aframe * AFRAME_SIZE + 1];
    }

    final int getFrameOffsetX(int animation, int aframe) {
        return animations[animation][aframe * AFRAME_SIZE + 2];
    }

    final int getFrameOffsetY(int animation, int aframe) {
        return animations[animation][aframe * AFRAME_SIZE + 3];
    }

    final int getFrameFlags(int animation, int aframe) {
        return animations[animation][aframe * AFRAME_SIZE + 4];
    }

    /** Ticks of all aframes of an animation together. */
    final int getAnimationDuration(int animation) {
        int ticks = 0;
        for (int aframe = getFrameCount(animation) - 1; aframe >= 0; aframe--) {
            ticks += getFrameDuration(animation, aframe);
        }
        return ticks;
    }

    final int getFrameWidth(int frame) {
        return frameWidths[frame];
    }

    final int getFrameHeight(int frame) {
        return frameHeights[frame];
    }

    /** Left edge of a frame's bounding box relative to its origin. */
    final int getFrameLeft(int frame) {
        return frameBounds[frame * 4];
    }

    final int getFrameTop(int frame) {
        return frameBounds[frame * 4 + 1];
    }

    /** x of one of a frame's modules in the frame. */
    final int getFrameModuleX(int frame, int frameModule) {
        return frameModules[frame][frameModule * FMODULE_SIZE + 1];
    }

    final int getFrameModuleY(int frame, int frameModule) {
        return frameModules[frame][frameModule * FMODULE_SIZE + 2];
    }

    final int getPartCount(int frame) {
        return frameParts[frame].length / PART_SIZE;
    }

    /**
     * Bounds of an aframe painted at x, y with flags: its frame's bounding box under the aframe's
     * offset and flags, then under flags.
     */
    final void getAnimationFrameBounds(int[] out, int animation, int aframe, int x, int y, int flags) {
        System.arraycopy(frameBounds, getFrameIndex(animation, aframe) * 4, out, 0, 4);
        transformRect(out, getFrameFlags(animation, aframe));
        translateRect(out, getFrameOffsetX(animation, aframe), getFrameOffsetY(animation, aframe));
        transformRect(out, flags);
        translateRect(out, x, y);
    }

    /**
     * Part box of an aframe's frame under flags, as x, y, width, height; all 0 when the frame has no
     * such part. The aframe's offset and flags are left to the caller. The last argument is not
     * used; callers pass false.
     */
    final void getPartBounds(int animation, int aframe, int part, int[] out, int flags, boolean unused) {
        getFramePartBounds(getFrameIndex(animation, aframe), part, out, flags);
        out[2] -= out[0];
        out[3] -= out[1];
    }

    /** Part box of a frame under flags; part -1 is the frame's bounding box; all 0 when there is no such part. */
    final void getFramePartBounds(int frame, int part, int[] out, int flags) {
        if (part < 0) {
            System.arraycopy(frameBounds, frame * 4, out, 0, 4);
        } else if (part < getPartCount(frame)) {
            short[] parts = frameParts[frame];
            int i = part * PART_SIZE;
            out[0] = parts[i];
            out[1] = parts[i + 1];
            out[2] = parts[i] + parts[i + 2];
            out[3] = parts[i + 1] + parts[i + 3];
        } else {
            out[0] = out[1] = out[2] = out[3] = 0;
            return;
        }
        transformRect(out, flags);
    }

    /** Rectangle of a module painted at x, y with flags. */
    final void getModuleBounds(int[] out, int module, int x, int y, int flags) {
        out[0] = 0;
        out[1] = 0;
        out[2] = moduleWidths[module];
        out[3] = moduleHeights[module];
        transformRect(out, flags);
        translateRect(out, x, y);
    }

    /** Applies flags to left, top, right, bottom about the origin. */
    private static void transformRect(int[] r, int flags) {
        int t;
        if ((flags & 4) != 0) {
            t = r[0];
            r[0] = -r[3];
            r[3] = r[2];
            r[2] = -r[1];
            r[1] = t;
        }
        if ((flags & 1) != 0) {
            t = r[0];
            r[0] = -r[2];
            r[2] = -t;
        }
        if ((flags & 2) != 0) {
            t = r[1];
            r[1] = -r[3];
            r[3] = -t;
        }
    }

    private static void translateRect(int[] r, int x, int y) {
        r[0] += x;
        r[1] += y;
        r[2] += x;
        r[3] += y;
    }

    /** The flags of applying inner and then outer. */
    private static int combineFlags(int outer, int inner) {
        int mirrorX = inner & 1;
        int mirrorY = inner >> 1 & 1;
        if ((outer & 4) != 0) {
            mirrorX = inner >> 1 & 1;
            mirrorY = inner & 1;
        }
        mirrorX ^= outer & 1;
        mirrorY ^= outer >> 1 & 1;
        int rotate = (outer ^ inner) & 4;
        if ((outer & inner & 4) != 0) {
            mirrorX ^= 1;
            mirrorY ^= 1;
        }
        return mirrorX | mirrorY << 1 | rotate;
    }

    // ---- painting ----

    /** Paints an aframe with its origin at x - offsetX, y - offsetY. */
    final void drawAnimationFrame(Graphics g, int animation, int aframe, int x, int y, int flags,
                                  int offsetX, int offsetY) {
        paintFrame(g, getFrameIndex(animation, aframe), x - offsetX, y - offsetY, flags,
                getFrameFlags(animation, aframe), getFrameOffsetX(animation, aframe),
                getFrameOffsetY(animation, aframe));
    }

    /** Paints a frame with its origin at x - offsetX, y - offsetY. */
    final void drawFrame(Graphics g, int frame, int x, int y, int flags, int offsetX, int offsetY) {
        paintFrame(g, frame, x - offsetX, y - offsetY, flags, 0, 0, 0);
    }

    /** Paints a module with its top-left corner (before flags) at x, y. */
    final void drawModule(Graphics g, int module, int x, int y, int flags) {
        int[] rect = new int[4];
        getModuleBounds(rect, module, x, y, flags);
        paintModule(g, module, rect, flags);
    }

    private void paintFrame(Graphics g, int frame, int x, int y, int flags, int innerFlags,
                            int innerX, int innerY) {
        short[] modules = frameModules[frame];
        int[] rect = new int[4];
        for (int i = 0; i < modules.length; i += FMODULE_SIZE) {
            moduleRect(rect, modules, i);
            transformRect(rect, innerFlags);
            translateRect(rect, innerX, innerY);
            transformRect(rect, flags);
            translateRect(rect, x, y);
            paintModule(g, modules[i], rect, combineFlags(flags, combineFlags(innerFlags, modules[i + 3])));
        }
    }

    /** Paints a module into rect (left, top, right, bottom) unless rect is outside the clip. */
    private void paintModule(Graphics g, int module, int[] rect, int flags) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        if (rect[2] <= clipX || rect[3] <= clipY || rect[0] >= clipX + g.getClipWidth()
                || rect[1] >= clipY + g.getClipHeight()) {
            return;
        }
        Object image = moduleImage(palette, module);
        if (image instanceof Image) {
            g.drawRegion((Image) image, 0, 0, moduleWidths[module], moduleHeights[module],
                    MIDP_TRANSFORMS[flags & 7], rect[0], rect[1], Graphics.TOP | Graphics.LEFT);
        } else if (image != null) {
            int width = rect[2] - rect[0];
            int height = rect[3] - rect[1];
            int[] pixels = transformPixels((int[]) image, width, height, flags);
            // only the part inside the clip: the emulator's drawRGB does not clip a rect reaching off its screen
            int left = Math.max(rect[0], clipX), top = Math.max(rect[1], clipY);
            int right = Math.min(rect[2], clipX + g.getClipWidth()), bottom = Math.min(rect[3], clipY + g.getClipHeight());
            g.drawRGB(pixels, (top - rect[1]) * width + left - rect[0], width, left, top, right - left, bottom - top, true);
        }
    }

    // ---- pixels ----

    /**
     * Pixels mirrored and rotated by flags. width and height are those of the result, so with
     * flags 4 the source is height pixels wide. The result is shared until the next call.
     */
    static int[] transformPixels(int[] pixels, int width, int height, int flags) {
        if ((flags & 7) == 0) {
            return pixels;
        }
        boolean rotate = (flags & 4) != 0;
        int sourceWidth = rotate ? height : width;
        int sourceHeight = rotate ? width : height;
        if (transformedPixels == null || transformedPixels.length != width * height) {
            transformedPixels = new int[width * height];
        }
        int[] out = transformedPixels;
        for (int sy = 0; sy < sourceHeight; sy++) {
            for (int sx = 0; sx < sourceWidth; sx++) {
                int x = rotate ? sourceHeight - 1 - sy : sx;
                int y = rotate ? sx : sy;
                if ((flags & 1) != 0) {
                    x = width - 1 - x;
                }
                if ((flags & 2) != 0) {
                    y = height - 1 - y;
                }
                out[y * width + x] = pixels[sy * sourceWidth + sx];
            }
        }
        return out;
    }

    /** A shared scratch buffer of at least width * height pixels, never pixels itself. */
    static int[] outputBuffer(int[] pixels, int width, int height) {
        if (outputPixels == null || outputPixels.length < width * height || outputPixels == pixels) {
            outputPixels = new int[width * height];
        }
        return outputPixels;
    }

    /** pixels when it holds two pixels or more, else pairBuffer. */
    static int[] pixelBuffer(int[] pixels) {
        return pixels != null && pixels.length >= 2 ? pixels : pairBuffer;
    }

    // ---- text ----

    private int glyphOf(char c) {
        if (charMap == null) {
            return c;
        }
        return c < charMap.length ? charMap[c] : -1;
    }

    /** Pixels the pen moves for c, letterSpacing included; 0 for a char without a glyph. */
    final int charWidth(char c) {
        int glyph = glyphOf(c);
        if (glyph < 0 || glyph >= moduleWidths.length) {
            return 0;
        }
        return (glyph < glyphAdvances.length ? glyphAdvances[glyph] : moduleWidths[glyph]) + letterSpacing;
    }

    final int getHeight() {
        return fontHeight;
    }

    final int getLineHeight() {
        return lineSpacing;
    }

    final int getLineGap() {
        return lineGap;
    }

    /** Back to the spacing of a freshly loaded font. */
    final void resetState() {
        letterSpacing = 0;
        lineGap = 0;
        lineSpacing = fontHeight;
    }

    /**
     * Breaks text into lines no wider than maxWidth, at spaces where it can and always at '\n'.
     * Result: [0] the line count, then per line i [1 + 2i] the index in text where it ends and
     * [2 + 2i] its width in pixels. The space or '\n' a line ends at belongs to no line.
     * The last argument is not used; callers pass false.
     */
    final short[] wrapText(String text, int maxWidth, boolean unused) {
        int length = text.length();
        short[] lines = new short[2 * length + 3];
        int count = 0;
        int start = 0;
        while (true) {
            int end = start;
            int width = 0;
            int spaceAt = -1;
            int spaceWidth = 0;
            while (end < length) {
                char c = text.charAt(end);
                if (c == '\n') {
                    break;
                }
                int w = charWidth(c);
                if (width + w > maxWidth && end > start) {
                    if (c != ' ' && spaceAt > start) {
                        end = spaceAt;
                        width = spaceWidth;
                    }
                    break;
                }
                if (c == ' ') {
                    spaceAt = end;
                    spaceWidth = width;
                }
                width += w;
                end++;
            }
            lines[1 + 2 * count] = (short) end;
            lines[2 + 2 * count] = (short) width;
            count++;
            if (end >= length) {
                break;
            }
            start = nextLineStart(text, end);
        }
        lines[0] = (short) count;
        short[] result = new short[1 + 2 * count];
        System.arraycopy(lines, 0, result, 0, result.length);
        return result;
    }

    private static int nextLineStart(String text, int end) {
        if (end < text.length()) {
            char c = text.charAt(end);
            if (c == ' ' || c == '\n') {
                return end + 1;
            }
        }
        return end;
    }

    /**
     * Draws lineCount lines (-1 or more than there are: all) from firstLine of a text wrapped by
     * wrapText, lineSpacing + lineGap apart. The anchor places the block as a whole vertically and
     * each line horizontally. maxChars (-1: all) limits the chars drawn, counted from firstLine.
     */
    final void drawWrapped(Graphics g, String text, short[] lines, int x, int y, int firstLine, int lineCount,
                           int anchor, int maxChars) {
        int count = lines[0] - firstLine;
        if (lineCount >= 0 && lineCount < count) {
            count = lineCount;
        }
        if (count <= 0) {
            return;
        }
        int advance = lineSpacing + lineGap;
        int blockHeight = (count - 1) * advance + fontHeight;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= blockHeight / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= blockHeight;
        }
        int index = firstLine == 0 ? 0 : nextLineStart(text, lines[2 * firstLine - 1]);
        int shown = 0;
        for (int line = firstLine; line < firstLine + count; line++) {
            int end = lines[1 + 2 * line];
            int penX = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                penX -= lines[2 + 2 * line] / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                penX -= lines[2 + 2 * line];
            }
            for (; index < end; index++) {
                if (maxChars >= 0 && shown >= maxChars) {
                    return;
                }
                char c = text.charAt(index);
                int glyph = glyphOf(c);
                if (glyph >= 0 && glyph < moduleWidths.length) {
                    drawModule(g, glyph, penX, y, 0);
                }
                penX += charWidth(c);
                shown++;
            }
            index = nextLineStart(text, end);
            y += advance;
        }
    }

    /** Draws s with the anchor; '\n' starts a new line. The last argument is not used; callers pass true. */
    final void drawString(Graphics g, String s, int x, int y, int anchor, boolean unused) {
        drawWrapped(g, s, wrapText(s, Integer.MAX_VALUE, false), x, y, 0, -1, anchor, -1);
    }

    /** Draws the chars start..end - 1 of s. */
    final void drawString(Graphics g, String s, int x, int y, int anchor, int start, int end) {
        drawString(g, s.substring(start, end), x, y, anchor, true);
    }

    /** Sets measuredWidth to the width of text's widest line. The last argument is not used; callers pass null. */
    final void measureString(String text, Object unused) {
        short[] lines = wrapText(text, Integer.MAX_VALUE, false);
        measuredWidth = 0;
        for (int line = 0; line < lines[0]; line++) {
            measuredWidth = Math.max(measuredWidth, lines[2 + 2 * line]);
        }
    }

    /** Hands this map to another owner (null: to none). */
    void attach(boolean keep, Object newOwner) {
        owner = newOwner;
    }
}
