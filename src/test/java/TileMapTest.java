/*
 * Writes small sprite and font files in memory as big-endian shorts, bytes and ints, loads them
 * into a TileMap from offset 0, and checks the numbers the map derives from them. These are frame
 * sizes and tops, animation ticks, module and part boxes under mirror and rotation flags, glyph
 * advances, and text wrapping. Each test builds a fresh map, so the tests share no state except
 * the static measuredWidth. transformPixels is tested directly as a static method on small pixel
 * arrays.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class TileMapTest {

    /**
     * Modules: 0 is 10x20, 1 is 4x4. Frame 0: module 0 at (-5, -20), parts body (-5, -20, 10, 20)
     * and hit (5, -10, 6, 4). Frame 1: module 1 at (0, 0), module 1 rotated at (4, 0).
     * Animation 0: frame 0 for 3 ticks at (2, 0), frame 1 for 0 ticks at (0, 0).
     * Animation 1: frame 0 for 5 ticks at (0, 0) rotated.
     */
    private static TileMap sprite() throws IOException {
        // The order is: modules (count, then width and height each), frames (module count, then
        // index, x, y and a flag byte each; part count, then x, y, w, h each), animations, and
        // then palettes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(2);
        shorts(out, new int[]{10, 20, 4, 4});
        out.writeShort(2);
        // Frame 0 has one module: module 0 at (-5, -20) with no flags.
        out.writeShort(1);
        shorts(out, new int[]{0, -5, -20});
        out.writeByte(0);
        out.writeShort(2);
        shorts(out, new int[]{-5, -20, 10, 20, 5, -10, 6, 4});
        // Frame 1 has two modules; the second has flag 4, the rotation.
        out.writeShort(2);
        shorts(out, new int[]{1, 0, 0});
        out.writeByte(0);
        shorts(out, new int[]{1, 4, 0});
        out.writeByte(4);
        // Frame 1 has no parts.
        out.writeShort(0);
        out.writeShort(2);
        // Each animation entry is frame, ticks, x and y, then a flag byte.
        out.writeShort(2);
        shorts(out, new int[]{0, 3, 2, 0});
        out.writeByte(0);
        shorts(out, new int[]{1, 0, 0, 0});
        out.writeByte(0);
        out.writeShort(1);
        shorts(out, new int[]{0, 5, 0, 0});
        out.writeByte(4);
        // One palette, which holds one colour.
        out.writeByte(1);
        out.writeInt(0xFFFF0000);
        TileMap map = new TileMap();
        map.load(bytes.toByteArray(), 0);
        return map;
    }

    /** A font of 8 px lines: glyph 0 advances 5 px, glyph 1 (the space) 3 px; 'a'-'c' are glyph 0. */
    private static TileMap font() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(2);
        // The modules are 4x7 and 0x7; no frames or animations follow.
        shorts(out, new int[]{4, 7, 0, 7});
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(1);
        out.writeInt(0xFFFFFFFF);
        // The line height is 8, then two glyphs with advances of 5 and 3 bytes.
        out.writeShort(8);
        out.writeShort(2);
        out.writeByte(5);
        out.writeByte(3);
        TileMap map = new TileMap();
        map.load(bytes.toByteArray(), 0);
        short[] charMap = new short[128];
        for (int c = 0; c < charMap.length; c++) {
            // -1 marks a character with no glyph, so charWidth('z') gives 0.
            charMap[c] = -1;
        }
        charMap['a'] = charMap['b'] = charMap['c'] = 0;
        charMap[' '] = 1;
        map.setCharMap(charMap);
        return map;
    }

    private static void shorts(DataOutputStream out, int[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }

    @Test
    public void aframesHaveFrameDurationAndCount() throws IOException {
        TileMap map = sprite();
        assertEquals(2, map.getFrameCount(0));
        assertEquals(1, map.getFrameCount(1));
        // The second entry of animation 0 shows frame 1.
        assertEquals(1, map.getFrameIndex(0, 1));
        assertEquals(3, map.getFrameDuration(0, 0));
        assertEquals(0, map.getFrameDuration(0, 1));
        // The duration is the sum of the ticks: 3 + 0.
        assertEquals(3, map.getAnimationDuration(0));
        assertEquals(2, map.animations.length);
        assertEquals(1, map.paletteCount);
    }

    @Test
    public void frameSizeIsTheBoxOfItsModules() throws IOException {
        TileMap map = sprite();
        assertEquals(10, map.getFrameWidth(0));
        assertEquals(20, map.getFrameHeight(0));
        // The top is the module's y, -20.
        assertEquals(-20, map.getFrameTop(0));
        // a 4x4 module, then a rotated one at x 4
        assertEquals(8, map.getFrameWidth(1));
        assertEquals(4, map.getFrameModuleX(1, 1));
    }

    @Test
    public void boundsFollowOffsetAndFlags() throws IOException {
        TileMap map = sprite();
        int[] out = new int[4];
        // Frame 0 spans x -5..5 and y -20..0; with the entry offset (2, 0) at (100, 50) this gives
        // 97..107 and 30..50.
        map.getAnimationFrameBounds(out, 0, 0, 100, 50, 0);
        assertArrayEquals(new int[]{97, 30, 107, 50}, out);
        // Flag 1 mirrors both the box and the offset: the centre moves to 98, so 93..103.
        map.getAnimationFrameBounds(out, 0, 0, 100, 50, 1);
        assertArrayEquals(new int[]{93, 30, 103, 50}, out);
        // Flag 2 flips y about the anchor, so -20..0 becomes 0..20, while the x offset of 2 still
        // gives -3..7.
        map.getAnimationFrameBounds(out, 0, 0, 0, 0, 2);
        assertArrayEquals(new int[]{-3, 0, 7, 20}, out);
        // rotated aframe: x' = -y, y' = x
        map.getAnimationFrameBounds(out, 1, 0, 0, 0, 0);
        assertArrayEquals(new int[]{0, -5, 20, 5}, out);
        // The mirrored 10x20 module extends left from x 10, giving 0..10.
        map.getModuleBounds(out, 0, 10, 10, 1);
        assertArrayEquals(new int[]{0, 10, 10, 30}, out);
    }

    @Test
    public void partBoxesFollowFlags() throws IOException {
        TileMap map = sprite();
        int[] out = new int[4];
        assertEquals(2, map.getPartCount(0));
        map.getFramePartBounds(0, 1, out, 0);
        // The hit part (5, -10, 6, 4) as corners is 5..11 by -10..-6.
        assertArrayEquals(new int[]{5, -10, 11, -6}, out);
        map.getFramePartBounds(0, 1, out, 1);
        // Mirroring maps x to -x, so 5..11 becomes -11..-5.
        assertArrayEquals(new int[]{-11, -10, -5, -6}, out);
        map.getPartBounds(0, 0, 1, out, 1, false);
        // With false the result is x, y, width, height instead of corners.
        assertArrayEquals(new int[]{-11, -10, 6, 4}, out);
        map.getFramePartBounds(1, 0, out, 0);
        // Frame 1 has no parts, so the box is zeroed and the values from the last call are gone.
        assertArrayEquals(new int[]{0, 0, 0, 0}, out);
    }

    @Test
    public void charMapGivesGlyphAdvances() throws IOException {
        TileMap font = font();
        assertEquals(5, font.charWidth('b'));
        assertEquals(3, font.charWidth(' '));
        assertEquals(0, font.charWidth('z'));
        font.letterSpacing = 1;
        // letterSpacing is added to each advance: 5 + 1.
        assertEquals(6, font.charWidth('a'));
        font.resetState();
        // resetState drops the added spacing.
        assertEquals(5, font.charWidth('a'));
        assertEquals(8, font.getHeight());
        assertEquals(8, font.getLineHeight());
    }

    @Test
    public void wrapBreaksAtSpacesAndNewlines() throws IOException {
        TileMap font = font();
        // "abc ab" is 28 px; at 20 px it breaks at the space
        assertArrayEquals(new short[]{2, 3, 15, 6, 10}, font.wrapText("abc ab", 20, false));
        // The newline ends the first line at 1 (5 px), and "bc" runs to 4 (10 px).
        assertArrayEquals(new short[]{2, 1, 5, 4, 10}, font.wrapText("a\nbc", 100, false));
        // a word wider than the line is cut
        assertArrayEquals(new short[]{2, 2, 10, 3, 5}, font.wrapText("abc", 12, false));
        font.measureString("ab\nabc", null);
        // The widest line is "abc" at 15 px, kept in the static field.
        assertEquals(15, TileMap.measuredWidth);
    }

    @Test
    public void transformedPixelsRotateClockwiseThenMirror() {
        // 2 wide, 1 high: {1, 2}; rotated it is 1 wide, 2 high
        assertArrayEquals(new int[]{1, 2}, TileMap.transformPixels(new int[]{1, 2}, 1, 2, 4));
        // Flag 1 reverses each row.
        assertArrayEquals(new int[]{2, 1}, TileMap.transformPixels(new int[]{1, 2}, 2, 1, 1));
        // Flag 6 rotates and then flips vertically, so the rotated column {1, 2} becomes {2, 1}.
        assertArrayEquals(new int[]{2, 1}, TileMap.transformPixels(new int[]{1, 2}, 1, 2, 6));
    }
}
