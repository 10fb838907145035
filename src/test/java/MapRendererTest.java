import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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
