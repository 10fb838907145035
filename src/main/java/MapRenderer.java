import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The level's three tiled layers (0 back, 1 middle, 2 front) and the three sound channels
 * (0 music, 1 and 2 effects).
 * <p>
 * A layer is loaded from three blocks, loadLayer(layer, size, tiles, flags, tileset, ...):
 * <pre>
 *   size    u16 columns, u16 rows (little-endian, as the level's other blocks)
 *   tiles   columns x rows bytes, row by row: the tileset module drawn in that cell; 0xFF: empty
 *   flags   columns x rows bytes, row by row: the module's flags in that cell (1 mirror x,
 *           2 mirror y, 4 rotate 90 degrees); the module's box, so turned, is at the cell's top-left
 * </pre>
 * Cells are the size given to init; the tileset draws them in its current palette. The other
 * arguments of loadLayer are not used.
 * <p>
 * Sounds come from a resource with one entry per sound id (resource "/21"), in the game's
 * container layout with one chunk; an entry is a flag byte below 127 (stored) followed by a WAV
 * file. The flag of startResource is not used. Where no player can be made (no audio device), a
 * channel has no player: getChannelState gives -1 and isBusy false; nothing is thrown.
 */
final class MapRenderer implements PlayerListener {
    static Player[] players = new Player[3];
    /** The data of each sound id, or null: not loaded. */
    static byte[][] sounds = new byte[64][];
    /** Percent of the volume a sound is started with that it plays at. */
    static int masterVolume = 100;
    private static final MapRenderer listener = new MapRenderer();
    private static int[] channelStates = {-1, -1, -1};
    private static int[] priorities = new int[3];
    private static String soundResource = "/21";

    private static int viewWidth;
    private static int viewHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static int[] columns = new int[3];
    private static int[] rows = new int[3];
    private static byte[][] tiles = new byte[3][];
    private static byte[][] flags = new byte[3][];
    private static TileMap[] tilesets = new TileMap[3];
    private static int[] cameraX = new int[3];
    private static int[] cameraY = new int[3];

    static void init(int viewW, int viewH, int tileW, int tileH) {
        viewWidth = viewW;
        viewHeight = viewH;
        tileWidth = tileW;
        tileHeight = tileH;
        tilesets = new TileMap[3];
    }

    static void loadLayer(int layer, byte[] size, byte[] cells, byte[] cellFlags, TileMap tileset,
                          boolean unused, int unused2, int unused3, int unused4) {
        columns[layer] = size[0] & 0xFF | (size[1] & 0xFF) << 8;
        rows[layer] = size[2] & 0xFF | (size[3] & 0xFF) << 8;
        tiles[layer] = cells;
        flags[layer] = cellFlags;
        tilesets[layer] = tileset;
    }

    /** Scrolls the layer so that map pixel x, y is at the top-left of the view. */
    static void prepareLayer(int layer, int x, int y) {
        cameraX[layer] = x;
        cameraY[layer] = y;
    }

    /** Draws the cells of the layer that are in the view, whose top-left is at x, y on g. */
    static void drawLayer(Graphics g, int x, int y, int layer) {
        TileMap tileset = tilesets[layer];
        if (tileset == null) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, viewWidth, viewHeight);
        int left = g.getClipX() - x + cameraX[layer];
        int top = g.getClipY() - y + cameraY[layer];
        int lastColumn = Math.min(columns[layer] - 1, (left + g.getClipWidth() - 1) / tileWidth);
        int lastRow = Math.min(rows[layer] - 1, (top + g.getClipHeight() - 1) / tileHeight);
        int[] bounds = new int[4];
        for (int row = Math.max(0, top / tileHeight); row <= lastRow; row++) {
            for (int column = Math.max(0, left / tileWidth); column <= lastColumn; column++) {
                int cell = row * columns[layer] + column;
                int module = tiles[layer][cell] & 0xFF;
                if (module != 0xFF) {
                    tileset.getModuleBounds(bounds, module, 0, 0, flags[layer][cell]);
                    tileset.drawModule(g, module, x - cameraX[layer] + column * tileWidth - bounds[0],
                            y - cameraY[layer] + row * tileHeight - bounds[1], flags[layer][cell]);
                }
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    static boolean isLoaded(int sound) {
        return sound >= 0 && sound < sounds.length && sounds[sound] != null;
    }

    /** Loads sound id sound from the resource name; -1 loads nothing. */
    static void startResource(String name, int sound, boolean unused) {
        if (sound < 0 || sound >= sounds.length) {
            return;
        }
        soundResource = name;
        InputStream in = MapRenderer.class.getResourceAsStream(name);
        try {
            readLittleEndian(in, 2);
            int chunks = readLittleEndian(in, 2);
            skip(in, chunks * 2 + sound * 4);
            int start = readLittleEndian(in, 4);
            int end = readLittleEndian(in, 4);
            skip(in, start - (4 + chunks * 2 + sound * 4 + 8));
            if (end - start > 1 && in.read() < 127) {
                byte[] data = new byte[end - start - 1];
                new DataInputStream(in).readFully(data);
                sounds[sound] = data;
            }
        } catch (Exception e) {
        }
        try {
            in.close();
        } catch (Exception e) {
        }
    }

    private static int readLittleEndian(InputStream in, int bytes) throws Exception {
        int value = 0;
        for (int i = 0; i < bytes; i++) {
            value |= (in.read() & 0xFF) << (i * 8);
        }
        return value;
    }

    private static void skip(InputStream in, int bytes) throws Exception {
        for (; bytes > 0; bytes--) {
            in.read();
        }
    }

    /**
     * Plays a sound on a channel, stopping what it played: loops 1 plays it once, 0 or less
     * repeats it until stopped; volume is in percent; priority is given back by getPriority.
     */
    static void startSound(int channel, int sound, int loops, int volume, int priority) {
        stopChannel(channel);
        try {
            if (!isLoaded(sound)) {
                startResource(soundResource, sound, true);
            }
            Player player = Manager.createPlayer(new ByteArrayInputStream(sounds[sound]), "audio/x-wav");
            player.addPlayerListener(listener);
            player.realize();
            player.prefetch();
            if (loops != 1) {
                player.setLoopCount(loops > 0 ? loops : -1);
            }
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume * masterVolume / 100);
            }
            players[channel] = player;
            priorities[channel] = priority;
            channelStates[channel] = Player.STARTED;
            player.start();
        } catch (Exception e) {
            stopChannel(channel);
        }
    }

    static void stopChannel(int channel) {
        Player player = players[channel];
        players[channel] = null;
        channelStates[channel] = -1;
        if (player != null) {
            try {
                player.stop();
                player.close();
            } catch (Exception e) {
            }
        }
    }

    static boolean isBusy(int channel) {
        return channelStates[channel] == Player.STARTED;
    }

    /** The priority the channel's sound was started with; the second argument is not used. */
    static int getPriority(int channel, int unused) {
        return priorities[channel];
    }

    /** -1: the channel has no player; otherwise the player's state (Player.STARTED while it plays). */
    static int getChannelState(int channel) {
        return channelStates[channel];
    }

    public void playerUpdate(Player player, String event, Object data) {
        for (int channel = 0; channel < players.length; channel++) {
            if (players[channel] == player && (PlayerListener.CLOSED.equals(event) || PlayerListener.ERROR.equals(event)
                    || PlayerListener.END_OF_MEDIA.equals(event) && player.getState() != Player.STARTED)) {
                channelStates[channel] = player.getState();
            }
        }
    }
}
