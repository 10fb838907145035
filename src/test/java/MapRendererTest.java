import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import org.junit.Test;

public class MapRendererTest {
    private static final int RED = 0xFF0000;
    private static final int GREEN = 0x00FF00;
    private static final int WHITE = 0xFFFFFF;

    /** A tileset of module 0 (18 x 18) and module 1 (9 x 18, the left half of a cell); palette 0 red, 1 green. */
    private static TileMap tileset() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(2);
        out.writeShort(18);
        out.writeShort(18);
        out.writeShort(9);
        out.writeShort(18);
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(2);
        out.writeInt(0xFF000000 | RED);
        out.writeInt(0xFF000000 | GREEN);
        TileMap tileset = new TileMap();
        tileset.load(bytes.toByteArray(), 0);
        return tileset;
    }

    private static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0] & 0xFFFFFF;
    }

    @Test
    public void layerDrawsTheCellsInViewAtTheCamera() throws IOException {
        DeviceSetup.init();
        TileMap tileset = tileset();
        // 4 x 2 cells: row 0 is module 0, module 1 rotated (18 x 9), empty, module 0; row 1 all module 0.
        byte[] size = {4, 0, 2, 0};
        byte[] tiles = {0, 1, (byte) 0xFF, 0, 0, 0, 0, 0};
        byte[] flags = {0, 4, 0, 0, 0, 0, 0, 0};
        MapRenderer.init(36, 18, 18, 18);
        MapRenderer.loadLayer(1, size, tiles, flags, tileset, false, 16, 0, 0);
        MapRenderer.prepareLayer(1, 9, 0);

        Image image = Image.createImage(60, 40);
        Graphics g = image.getGraphics();
        MapRenderer.drawLayer(g, 0, 0, 1);

        assertEquals(RED, pixel(image, 4, 5));     // right half of cell 0
        assertEquals(RED, pixel(image, 12, 5));    // cell 1: the rotated module fills its top half
        assertEquals(RED, pixel(image, 22, 5));
        assertEquals(WHITE, pixel(image, 12, 13));
        assertEquals(WHITE, pixel(image, 30, 5));  // cell 2 is empty
        assertEquals(WHITE, pixel(image, 50, 5));  // cell 3 is outside the 36-pixel view
        assertEquals(WHITE, pixel(image, 4, 25));  // row 1 is below the 18-pixel view
        assertEquals(60, g.getClipWidth());

        tileset.setPalette(1);
        MapRenderer.drawLayer(g, 0, 0, 1);
        assertEquals(GREEN, pixel(image, 4, 5));
    }

    /** A buffered module reaching off the image is drawn in its part inside (the emulator's drawRGB threw for the rest). */
    @Test
    public void aModuleReachingOffTheImageDrawsItsPartInside() throws IOException {
        DeviceSetup.init();
        Image image = Image.createImage(60, 40);
        TileMap tileset = tileset();
        tileset.setBuffered(true);
        tileset.drawModule(image.getGraphics(), 0, -9, 30, 0);
        assertEquals(RED, pixel(image, 4, 35));
        assertEquals(WHITE, pixel(image, 10, 35));
    }

    /** The screen's draw of a rectangle wholly off the screen gives the Graphics its translation back. */
    @Test
    public void aRectangleOffTheScreenLeavesTheTranslation() throws Exception {
        DeviceSetup.init();
        Graphics g = Image.createImage(40, 40).getGraphics();
        g.translate(10, 10);
        Field screen = GameCanvas.class.getDeclaredField("activeGraphics");
        screen.setAccessible(true);
        screen.set(null, g);
        try {
            GameCanvas.drawTransformed(g, new int[4], 0, 2, 400, 400, 2, 2, false, true, 0);
        } finally {
            screen.set(null, null);
        }
        assertEquals("the translation x", 10, g.getTranslateX());
        assertEquals("the translation y", 10, g.getTranslateY());
    }

    /** The grayscale effect (dirtyFlags 0x80, level 128) keys out exact magenta alone: white comes out gray, not transparent. */
    @Test
    public void theGrayscaleEffectKeysOutMagentaAlone() {
        DeviceSetup.init();
        GameCanvas.dirtyFlags = 0x80;
        GameCanvas.effectParams = new int[12][];
        GameCanvas.effectParams[7] = new int[] {1, 128, 0};
        try {
            int[] out = GameCanvas.applyEffect(null, new int[] {0xFFFFFFFF, 0xFFFF00FF}, 0, 0, 2, 1, 0, true, false);
            assertEquals("white: its gray at alpha 128", "80ffffff", Integer.toHexString(out[0]));
            assertEquals("magenta: transparent", "0", Integer.toHexString(out[1]));
        } finally {
            GameCanvas.dirtyFlags = 0;
            GameCanvas.effectParams = null;
        }
    }

    /**
     * The blend's clipping of an image overhanging both edges of the clip packs the rows as wide as the clip (and as
     * many as the clip is high): each packed row goes back to its place inside it.
     */
    @Test
    public void theBlendKeepsTheRightAndBottomClipOfAnImageOverhangingBothEdges() {
        DeviceSetup.init();
        Graphics g = Image.createImage(40, 40).getGraphics();
        g.setClip(10, 0, 10, 2); // an image at x 5, 30 wide, 2 high
        int[] dst = new int[60];
        for (int k = 0; k < 60; k++) {
            dst[k] = 1000 + k;
        }
        GameCanvas.blitClipped(g, new int[60], dst, 5, 0, 30, 2, 0, false, false, true);
        assertEquals("packed row 1 (10 wide) back at x 5 of row 1", 1010, dst[35]);
        g.setClip(0, 10, 2, 10); // an image at y 5, 2 wide, 30 high
        for (int k = 0; k < 60; k++) {
            dst[k] = 1000 + k;
        }
        GameCanvas.blitClipped(g, new int[60], dst, 0, 5, 2, 30, 0, false, false, true);
        assertEquals("packed row 9 back in row 14, the clip's last", 1018, dst[28]);
        assertEquals("row 15, below the clip, untouched", 1030, dst[30]);
    }

    /** A short silent 16-bit mono WAV file. */
    private static byte[] silentWav() throws IOException {
        int samples = 1600;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + samples * 2));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(16000));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples * 2));
        out.write(new byte[samples * 2]);
        return bytes.toByteArray();
    }

    @Test
    public void aSoundStartsOnAChannelOrTheChannelHasNoPlayer() throws IOException {
        MapRenderer.sounds[5] = silentWav();
        MapRenderer.startSound(1, 5, 0, 100, 7);
        if (MapRenderer.players[1] != null) {
            assertTrue(MapRenderer.isBusy(1));
            assertEquals(Player.STARTED, MapRenderer.getChannelState(1));
            assertEquals(7, MapRenderer.getPriority(1, 2));
        } else {
            assertFalse(MapRenderer.isBusy(1));
            assertEquals(-1, MapRenderer.getChannelState(1));
        }
        MapRenderer.stopChannel(1);
        assertFalse(MapRenderer.isBusy(1));
        assertEquals(-1, MapRenderer.getChannelState(1));
    }
}
