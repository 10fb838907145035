// Writes every data pack of src/main/resources. From the project root run:  java src/packs/MakePacks.java
// Packs are the game's container: u16 entry count, u16 chunk count 1, u16 0, (count + 1) u32 offsets, then each
// entry as a flag byte 0 (stored) and its data; numbers little-endian. Sheets, fonts and tilesets are TileMap data
// (big-endian), map layers MapRenderer's, sounds silent WAVs. The art is placeholder rectangles of one colour.
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

public class MakePacks {
    static final Path OUT = Path.of("src/main/resources");
    static final String[] LEVELS = {"7", "8", "9", "11", "12", "13", "15", "16", "17"};
    static final int[] TYPES = {0, 1, 2, 4, 1, 2, 1, 0, 1};
    static final int[] TEXT_BLOCKS = {4, 5, 6, 8, 9, 10, 12, 13, 14};

    public static void main(String[] args) throws IOException {
        Files.createDirectories(OUT);
        Files.write(OUT.resolve("logo.png"), png(160, 60, 0x3060C0));
        Files.write(OUT.resolve("0"), new byte[1]);
        short[] charMap = new short[128];
        for (int c = 0; c < 128; c++) {
            charMap[c] = (short) (c >= 32 && c < 127 ? c - 32 : -1);
        }
        pack("1", shortArray(charMap), font(0xFFFFFF), font(0xE0E0E0), font(0xFFFF00), png(320, 240, 0x202840),
                sheet(1, 160, 60, 1, 1, 1, 1, 0xC0C0C0), sheet(1, 8, 8, 32, 32, 1, 9, 0x40C040),
                sheet(1, 8, 8, 8, 8, 1, 4, 0xFFFFFF), png(16, 16, 0xC0A000));
        pack("2", sheet(1, 16, 16, 32, 32, 1, 4, 0x8080A0), sheet(1, 32, 32, 16, 16, 1, 4, 0xA08060));
        byte[][] sheets = new byte[64][];
        for (int i = 0; i < 64; i++) {
            // Sheet 51, the elephant's (kind 136, only in level index 4), is 96 x 48: it rams (state 24) from 52 px.
            sheets[i] = i == 0 ? sheet(1, 16, 36, 611, 299, 3, 9, 0xE0E0E0)
                    : i == 51 ? sheet(1, 96, 48, 8, 299, 1, 9, 0x808060, -96, 96)
                    // Sheet 47 (kind 122, the cranks' target in level indexes 3 and 4) shows 8 frames an animation: the
                    // crank (137) turns only once its target is past frame 5.
                    : i == 47 ? sheet(1, 16, 32, 8, 299, 8, 9, 0x404040 + i * 0x030201, -16, 16)
                    // Sheet 45, the boss 119's and its crawlers' (only in level index 6), shows 8 frames an animation:
                    // the boss leaves its leap (action 7) past frame 6.
                    : i == 45 ? sheet(1, 16, 32, 8, 299, 8, 9, 0x404040 + i * 0x030201, -16, 16)
                    // Sheet 54, kind 140's, hits from its middle to 40 px below its feet: its pounce ends 45 px over the
                    // player's feet, and the placeholder player is 36 px tall.
                    : i == 54 ? sheet(1, 16, 32, 8, 299, 1, 9, 0x404040 + i * 0x030201, -16, 16, -16, 56, -1)
                    // Sheet 44, kind 118's, looks right unmirrored (its hit box ahead from 0, as the hero's): the final
                    // boss and its helpers turn facePlayer's facing round; the box reaches 44 px past the body, as they
                    // strike from 40. Its animation 16 shows 10 frames: the boss dashes (action 16) on frames 2-9.
                    // Their strike (animation 2) shows 4 frames, the box in its second alone: they test it on each.
                    : i == 44 ? sheet(1, 16, 32, 8, 299, 1, 9, 0x404040 + i * 0x030201, 0, 52, -24, 16, 16, -1, -1, 2)
                    // Sheet 34, the heavy's (kind 100), is drawn over the player in the stance with it (states 118-128 as
                    // its animations 18-28) on the player's frame: it shows the player's 3 frames an animation.
                    : i == 34 ? sheet(1, 16, 32, 8, 299, 3, 9, 0x404040 + i * 0x030201, -16, 16)
                    // Sheets 17 and 62, the chase levels' eruption's (kind 52) and falling object's (101), show 4 frames an
                    // animation: each leaves the state it hits in (52's 1, 101's 2) when that animation ends, which it
                    // runs only in the depth band the runner nears it by (27 ahead), so it lasts past the runner's
                    // reaching it (3 px a frame).
                    : i == 17 || i == 62 ? sheet(1, 16, 32, 8, 299, 4, 9, 0x404040 + i * 0x030201, -16, 16)
                    // Sheet 35, the attack trigger's (kind 102), has its hit box over its top, where a player standing on
                    // it is: the trigger answers FIRE only while that box meets him.
                    : i == 35 ? sheet(1, 16, 32, 8, 299, 1, 9, 0x404040 + i * 0x030201, -8, 16, -68, 36, -1)
                    // Sheet 25, the claw's (kind 81) and the lift's chain anchors' (87), has 28 frames: a chain's end
                    // is drawn with frame 27 less the chain's length modulo a link's height.
                    : i == 25 ? sheet(1, 16, 32, 28, 299, 1, 9, 0x404040 + i * 0x030201, -16, 16)
                    // Sheet 24, the soldiers' (85, 86, 110, 130, 132), is drawn over the player in the aim stance
                    // (states 162-176 as its animations 130-144) on the player's frame: those show 3 frames.
                    : i == 24 ? sheet(1, 16, 32, 8, 299, 1, 9, 0x404040 + i * 0x030201, -16, 16, -24, 16, -1, 130, 144, -1)
                    : sheet(1, 16, 32, 8, 299, 1, 9, 0x404040 + i * 0x030201, -16, 16);
        }
        pack("3", sheets);
        pack("4", sheet(1, 16, 32, 8, 32, 1, 4, 0x808080));
        byte[][] slots = new byte[7][];
        for (int i = 0; i < 7; i++) {
            slots[i] = colours(9, 0x2040A0 + i * 0x201000);
        }
        pack("5", slots);
        byte[][] tilesets = new byte[7][];
        for (int i = 0; i < 7; i++) {
            tilesets[i] = sheet(3, 18, 18, 1, 1, 1, 2, 0x604020 + i * 0x081008);
        }
        pack("6", tilesets);
        for (int m = 0; m < 9; m++) {
            pack(LEVELS[m], level(m));
        }
        pack("18", sheet(1, 360, 240, 1, 1, 1, 2, 0x305070), sheet(1, 360, 120, 1, 1, 1, 2, 0x406080),
                sheet(1, 360, 240, 1, 1, 1, 2, 0x503060));
        pack("19", Strings.blocks());
        // GameCanvas.sine mirrors this quarter table as a cosine (negative in the second quadrant, positive in the
        // fourth), and its users take it so: velX = sine(a), velY = -sine(angle90 - a); angleOf brackets tangents
        // with sine(angle90 - a) / sine(a). So the table holds 256 cos(a), 64 steps to the quarter turn.
        int[] sine = new int[65];
        for (int i = 0; i <= 64; i++) {
            sine[i] = (int) Math.round(256 * Math.cos(Math.PI / 2 * i / 64));
        }
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        table.write(0x2A);
        le(table, 65, 2);
        for (int v : sine) {
            le(table, v, 4);
        }
        pack("20", table.toByteArray());
        byte[][] sounds = new byte[64][];
        Arrays.fill(sounds, wav(40));
        pack("21", sounds);
    }

    static void pack(String name, byte[]... entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, entries.length, 2);
        le(out, 1, 2);
        le(out, 0, 2);
        int offset = 6 + 4 * (entries.length + 1);
        for (byte[] e : entries) {
            le(out, offset, 4);
            offset += 1 + e.length;
        }
        le(out, offset, 4);
        for (byte[] e : entries) {
            out.write(0);
            out.write(e);
        }
        Files.write(OUT.resolve(name), out.toByteArray());
    }

    static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }

    static byte[] shortArray(short[] values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x19);
        le(out, values.length, 2);
        for (short v : values) {
            le(out, v, 2);
        }
        return out.toByteArray();
    }

    /**
     * TileMap data: modules of w x h; frame f shows module f % modules with its bottom centre at the origin, part 0
     * (body) its box, part 1 (hit) a box before it; animation a shows frames a, a+1... for 3 ticks each.
     */
    static byte[] sheet(int modules, int w, int h, int frames, int anims, int aframes, int palettes, int colour)
            throws IOException {
        return sheet(modules, w, h, frames, anims, aframes, palettes, colour, 0, w);
    }

    /**
     * As above, the hit box hitW wide starting hitX from the origin: 0 (on the right) for the hero, who looks right
     * unmirrored; -hitW for the other actors of pack 3, who look left unmirrored (their facingLeft, flag 1, mirrors
     * them to look right: facePlayer sets it when the player is to the right).
     */
    static byte[] sheet(int modules, int w, int h, int frames, int anims, int aframes, int palettes, int colour,
            int hitX, int hitW) throws IOException {
        return sheet(modules, w, h, frames, anims, aframes, palettes, colour, hitX, hitW, -h * 3 / 4, h / 2, -1);
    }

    /**
     * As above, the hit box hitH high from hitY (from the origin; the body stands on it: -h), and animation longAnim
     * showing 10 frames.
     */
    static byte[] sheet(int modules, int w, int h, int frames, int anims, int aframes, int palettes, int colour,
            int hitX, int hitW, int hitY, int hitH, int longAnim) throws IOException {
        return sheet(modules, w, h, frames, anims, aframes, palettes, colour, hitX, hitW, hitY, hitH, longAnim, -1, -1, -1);
    }

    /**
     * As above, animations threeFrom to threeTo showing 3 frames, and animation strikeAnim 4: frames strikeAnim + 1,
     * strikeAnim (the only frame with a hit box), strikeAnim + 1 twice.
     */
    static byte[] sheet(int modules, int w, int h, int frames, int anims, int aframes, int palettes, int colour,
            int hitX, int hitW, int hitY, int hitH, int longAnim, int threeFrom, int threeTo, int strikeAnim)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(modules);
        for (int i = 0; i < modules; i++) {
            out.writeShort(w);
            out.writeShort(h);
        }
        out.writeShort(frames);
        for (int f = 0; f < frames; f++) {
            // The player's sheet (611 frames) has poses of its own in frames no animation shows otherwise: 610
            // swings ahead (its box w + 8 on), as the swing that lets go of a bar ends (51); 609 is his combo's blows'
            // after the first (FIRE pressed again in a blow: 98, 100, 149, 151), its box as long as sheet 44's, 44 px
            // past the body, so that blows meet the final boss and its helpers as they come within the 41 px they strike
            // from; and the guard's finisher's (193), offered within 54 px while the weakened guard strikes from 40.
            int dx = frames == 611 && f == 610 ? w + 8 : 0;
            int boxW = frames == 611 && f == 609 ? 52 : strikeAnim >= 0 && f != strikeAnim ? 0 : hitW;
            out.writeShort(1);
            out.writeShort(f % modules);
            out.writeShort(-w / 2);
            out.writeShort(-h);
            out.writeByte(0);
            out.writeShort(2);
            for (int v : new int[] {-w / 2 + dx, -h, w, h, hitX + dx, hitY, boxW, hitH}) {
                out.writeShort(v);
            }
        }
        out.writeShort(anims);
        for (int a = 0; a < anims; a++) {
            int n = a == longAnim ? 10 : a >= threeFrom && a <= threeTo ? 3 : a == strikeAnim ? 4 : aframes;
            boolean blow = frames == 611 && (a == 98 || a == 100 || a == 149 || a == 151 || a == 193);
            out.writeShort(n);
            for (int k = 0; k < n; k++) {
                out.writeShort(frames == 611 && a == 51 && k == aframes - 1 ? 610 : blow ? 609
                        : a == strikeAnim ? a + (k == 1 ? 0 : 1) : (a + k) % frames);
                out.writeShort(3);
                out.writeInt(0);
                out.writeByte(0);
            }
        }
        out.write(colours(palettes, colour));
        return bytes.toByteArray();
    }

    /** A palette table: a byte count, then an opaque ARGB colour per palette, each darker than the last. */
    static byte[] colours(int count, int rgb) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(count);
        for (int p = 0; p < count; p++) {
            int r = (rgb >> 16 & 255) * (9 - p) / 9, g = (rgb >> 8 & 255) * (9 - p) / 9, b = (rgb & 255) * (9 - p) / 9;
            out.writeInt(0xFF000000 | r << 16 | g << 8 | b);
        }
        return bytes.toByteArray();
    }

    /** A font for chars 32..126 (glyph = char - 32): 5 x 8 blocks that advance 6, the space blank, 4 styles. */
    static byte[] font(int rgb) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(95);
        for (int i = 0; i < 95; i++) {
            out.writeShort(i == 0 ? 0 : 5);
            out.writeShort(i == 0 ? 0 : 8);
        }
        out.writeShort(0);
        out.writeShort(0);
        out.write(colours(4, rgb));
        out.writeShort(10);
        out.writeShort(95);
        for (int i = 0; i < 95; i++) {
            out.writeByte(i == 0 ? 4 : 6);
        }
        return bytes.toByteArray();
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A silent 8-bit mono 8000 Hz PCM WAV of the given samples. */
    static byte[] wav(int samples) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes());
        le(out, 36 + samples, 4);
        out.writeBytes("WAVEfmt ".getBytes());
        int[] fmt = {16, 4, 1, 2, 1, 2, 8000, 4, 8000, 4, 1, 2, 8, 2};
        for (int i = 0; i < fmt.length; i += 2) {
            le(out, fmt[i], fmt[i + 1]);
        }
        out.writeBytes("data".getBytes());
        le(out, samples, 4);
        for (int i = 0; i < samples; i++) {
            out.write(0x80);
        }
        return out.toByteArray();
    }

    /**
     * Level m (its 13 entries). Side levels (types 0, 1, 4): a 30 x 14 map, tile 20 solid: floor rows 12-13, walls
     * in the first and last columns, a ledge block at columns 8-10 rows 9-11 with loot (kind 3) on top, a gap at columns
     * 14-16; the player (kind 0), soldiers 85, 86 (patrolling 40 either side: stats 10, 11; 85 without a grab QTE:
     * stats[8] -1), 100, a prompt zone (kind 1), a floor switch (84 resting in state 2, once stepped on it stays
     * in 0) gating the exit zone at the level's far end
     * (kind 2) that runs script 100 (op 38 3: results; in the last level, m 6, op 38 8: the finale), a zone at the start running script 101 (op 105: dialog
     * lines 2-4 of the level's text block). The survival level (m 8) has two wave spawners (kind 4 state 35, which take turns) and
     * one template of each kind it sends instead. Chase levels (type 2): player 37 running (state 199) into depth with the
     * pursuer 61 behind it, an exit zone (kind 2 state 4) at depth 2000 left of the lane (the zone also fires on
     * touch, and posY is 0 for all in the depth view) and a roadside object (kind 29, whose sheet
     * 14 the depth view draws). On the runner's lane (x 160) its obstacles: in level 2 barriers (54) to jump (state 0) and
     * to slide under (1), a block (57), a vault (62), a falling object (101), a kind 41, and path triggers (34): one laying
     * eruptions (52) between two marks, a dash window (type 3) holding a stop (type 4); in level 5 barriers in states 2,
     * 3 and 5, a dash window holding the pursuer's lunge (type 0) and a trigger making the pursuer throw 67s beside the
     * runner (type 1). Actors far behind the start load the sheets of kinds only spawned (7, 52, 67). Records hold 25
     * values.
     * A checkpoint (kind 113, an 18 x 36 box; value 7 set: a return puts the player at its corner) stands between the
     * start zone and the ledge. Level 3 (m 3) runs on to column 75 with climbing objects: climb tiles, a zip line,
     * a bar, a push block worked with a crank, and a launcher throwing the player at a pole; it runs on to
     * column 149 with a slam hazard, a guard, a group of two soldiers and a wall climber on a wall of tile 9, and on to
     * 240 columns with the tiles the player's moves read: climb tiles 5 and 3, a beam (34) over a gap, fire (6), floor
     * hazards 2 and 24-27 a running jump clears; then the aim stance (a kind 1 trigger running script 108, which
     * sends command 49: arrows) with the catcher (95) it locks on, and a shaft (walls at columns 220 and 224, rows
     * 1-8) that zones (kind 2 state 17) arm its enemy (134) and put the player into (235) and out of (23).
     * Level m 1 adds a cutscene: a zone (argument 99: skippable, hides the buttons) left of the start runs script 102,
     * which walks soldier 22 to x 300 (a block of type 2 driving actor 22: op 21 with y -1, kept) by tick 100 and pans
     * the camera to x 220, y 12 by then (a block of type 1: op 11); and a
     * two-way choice (kind 4 state 36: lines 3-4 of the text block) before the checkpoint naming scripts 103 and 104
     * (op 102: track 11 or 15), a rope (109) on a path of two nodes (82) letting the player down off the block and a
     * crate (21) the player shoves into the gap. It runs on to 60 columns: past column 29 an escort (118) on a path of two
     * nodes (82), a lift (135) bearing a second 118 up once a zone's script 106 sets its action 4 (op 22), a kind 140
     * and a zone running script 105 (op 22: the escort's action 12, its failure).
     * Level 7 (the prologue) is 60 columns wide; past column 29 lie the level objects: a teleport zone
     * (kind 2 state 17) just short of them sends the player (id 1) to x 580, then a heal (kind 20 state 5) and a bonus
     * (state 4) pickup, a bonus that flies to the player (kind 106 state 0), a lever (84 resting in state 4), a platform (47) on two path nodes (82), the second node
     * linked to the lever's pulled state 6, a wheel (138, phase 0, radius 40, 10 a frame) turning two platforms (47), a
     * ledge the player lands on (139) at x 870, y 200, a gap at columns 55-56 (a running jump clears it) with a death pit
     * (kind 4 state 33) in it, and past it a touch trap (99, 300 ms) that a player jumps over. An area-cleared trigger (kind 2 state 15) watches the soldier 85 (id 20) and runs the
     * dialog script 101 once it is down. Level 7 runs on to 100 columns: past the pit a slow-motion zone (kind 2
     * state 3) at x 1100-1400 and a lose trigger (state 11) at x 1780, past the exit; over the pit a swinging chain (138, phase 1).
     * Level 4 (m 4) holds enemies to x 1734 before a block at column 99 and runs on to 250 columns with level objects:
     * a cannon (107), a crank (137) by a push block (133), a power zone (kind 2 state 21), a target zone (state 19),
     * a mechanism zone (88) opened by a floor switch and gating a zone, a timed cycle (112) and loot (3); scripts
     * 105-107 set a mark's action. Between them: a springboard (116), a platform (117) and a lift (83) on path nodes,
     * a watcher (145) running script 108 once the power ends, a zone (105) driving four 104s, an arrow trigger (114),
     * zones naming a 96 and a 92 (kind 2 state 0, value 9 an actor's id), a hook (98) and a crate (42).
     */
    static byte[][] level(int m) throws IOException {
        // levels 1, 3, 4, 6 and 7 run on past column 29 to hold their companions, climbing objects, enemies, boss and
        // level objects (level 3 on past column 75 to 240 columns for its guards, climber, the tiles the player's
        // moves read, the aim stance and a shaft; level 6 on past
        // column 59 to 90 columns for its final boss, and 20 rows deep: the
        // camera then sits low enough that the minions, dropped from 37 px above its top, start inside the map, not in its
        // solid top edge)
        int cols = m == 3 ? 240 : m == 4 ? 250 : m == 7 ? 100 : m == 6 ? 90 : m == 1 ? 60 : 30, rows = m == 6 ? 20 : 14;
        byte[] grid = new byte[cols * rows];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                boolean floor = y >= 12 && (x < 14 || x > 16) && (m != 7 || x < 55 || x > 56);
                boolean ledge = y >= 9 && x >= 8 && x <= 10;
                // no wall shuts a part off: level 6 keeps of its walls at columns 29 and 59 only the top rows its boss
                // 119 probes for its arena and, at 59, a block as at columns 8-10 (rows 9-11) where the final boss
                // probes for its own; level 4 keeps that block at column 99, the elephant's back; level 6's 20 rows are
                // solid under row 13, so its pit at 14-16 is as deep as the other levels'
                grid[x + y * cols] = (byte) (floor || ledge || x == 0 || m == 6 && (x == 29 || x == 59) && y < 2 || (m == 6 && x == 59 || m == 4 && x == 99) && y >= 9 || m == 6 && y >= 14 || x == cols - 1 ? 20 : 0);
            }
        }
        grid[10 + 9 * cols] = 19; // the block's top right tile is an edge (19): DOWN there lowers the player to hang from it
        if (m == 3) {
            for (int y = 6; y <= 10; y++) {
                for (int x = 31; x <= 33; x++) {
                    grid[x + y * cols] = 4; // climb tiles (4): UP with the head in them climbs a row up and on
                }
            }
            for (int y = 2; y <= 9; y++) {
                for (int x = 138; x <= 147; x++) {
                    grid[x + y * cols] = 9; // the wall climber's wall (tile 9) above the floor at x 2484-2663
                }
            }
            for (int y = 6; y <= 10; y++) {
                for (int x = 0; x < 3; x++) {
                    grid[153 + x + y * cols] = 5; // climb tiles (5): UP facing right with the head in them climbs on
                    grid[159 + x + y * cols] = 3; // climb tiles (3): UP facing left with the head in them climbs back
                }
            }
            for (int x = 165; x <= 169; x++) {
                grid[x + 12 * cols] = 34; // a beam (34) over a gap (x 2970-3059): LEFT/RIGHT balance on it (111, 112)
                grid[x + 13 * cols] = 0;
            }
            for (int y = 9; y <= 11; y++) {
                grid[173 + y * cols] = grid[174 + y * cols] = 6; // fire (6) the body walks through: 5 health every 30 frames
            }
            // hazards in the floor's top row, each stretch cleared by a running jump (about 100 px) and 8 columns from
            // the next: 2 at x 3204-3221, 24 and 25 at x 3348-3383, 26 and 27 at x 3492-3527 (standing on them: 186)
            grid[178 + 12 * cols] = 2;
            grid[186 + 12 * cols] = 24;
            grid[187 + 12 * cols] = 25;
            grid[194 + 12 * cols] = 26;
            grid[195 + 12 * cols] = 27;
            for (int y = 1; y <= 8; y++) {
                grid[220 + y * cols] = grid[224 + y * cols] = 20; // a shaft's walls (x 3960-3977, 4032-4049) over the way
            }
        }
        byte[] size = {(byte) cols, 0, (byte) rows, 0};
        byte[] back = new byte[grid.length], main = new byte[grid.length], front = new byte[grid.length];
        Arrays.fill(back, (byte) 2);
        Arrays.fill(front, (byte) -1);
        for (int i = 0; i < grid.length; i++) {
            main[i] = (byte) (grid[i] >= 19 ? (i / cols == 12 || i / cols == 9 ? 0 : 1) : -1);
        }
        byte[] noFlags = new byte[grid.length];
        List<int[]> actors = new ArrayList<>();
        byte[] scripts;
        if (TYPES[m] == 2) {
            actors.add(new int[] {37, 1, 160, 100, 0, 199, 0});
            actors.add(new int[] {61, 2, 160, 0, 0, 0, 0});
            actors.add(exitZone(3, -200, 2000, 4, 0, -1));
            actors.get(2)[6] = 0x10;
            actors.add(new int[] {29, 4, 100, 400, 0, 0, 0});
            actors.add(new int[] {7, 20, 160, -1000, 0, 0, 0}); // far behind: loads sheet 4, the prompts' (kind 7)
            // On the runner's lane (x 160) the obstacles, their row value their depth; each hits (command 44: the
            // stumble 209) as the runner reaches its depth within its width unless the runner is in the state its update
            // spares, so LEFT/RIGHT (5 px a frame) steer round any of them.
            if (m == 2) {
                actors.add(new int[] {54, 5, 160, 300, 0, 0, 0}); // a barrier (54) in state 0: UP jumps it (212-213)
                actors.add(new int[] {54, 6, 160, 500, 0, 1, 0}); // in state 1: DOWN slides under it (215-217)
                actors.add(new int[] {57, 7, 160, 700, 0, 0, 0}); // a block (57) that spares no move but the stumble
                // a vault (62; value 7 -1: no second one after it): running within 130 of it with its hit box (16 px
                // left of it) round the runner's x shows a prompt, and UP then vaults it (241-243)
                actors.add(new int[] {62, 8, 168, 900, 0, 0, 0, -1});
                // a falling object (101: values 7-8 its box, 10 its drawing: 0, a row of value 7 - 200 px) that keeps
                // pace with the runner as it falls (states 0, 1), then lands 22 ahead of it and hits in state 2
                actors.add(new int[] {101, 9, 160, 1100, 0, 0, 0, 200, 32, 0, 0});
                actors.add(new int[] {41, 10, 160, 1200, 0, 0, 0}); // kind 41: its depth test needs a negative coinCount
                // path triggers (34), each firing once the runner passes its depth, value 9 its type: type 2 (value 12
                // the start, 13 the end of a path of two marks, 43) lays ten eruptions (52) from 93 behind the runner
                // 110 apart (the marks' depth span / 10) on its lane, each going off 150 ms after the last
                actors.add(new int[] {34, 11, 160, 1300, 0, 0, 0, 0, 0, 2, 0, 0, 12, 13, -1, -1, -1});
                // the start mark is a 52 itself, far behind the start: out of the depth band, it never updates, and it
                // loads sheet 17 for the eruptions (a level loads the sheets of the kinds it places)
                actors.add(new int[] {52, 12, 160, -1100, 0, 0, 0});
                actors.add(new int[] {43, 13, 160, 0, 0, 0, 0});
                // type 3 (value 10 the effect 67, which opens the dash: FIRE, 220) until 300 past it (value 8), and in
                // it type 4: the runner stops for 1500 ms (value 10) while the pursuer comes on; FIRE pressed again
                // within 3 frames keeps it dashing
                actors.add(new int[] {34, 14, 160, 1500, 0, 0, 0, 0, 300, 3, 67, 0, -1, -1, -1, -1, -1});
                actors.add(new int[] {34, 15, 160, 1550, 0, 0, 0, 0, 0, 4, 1500, 0, -1, -1, -1, -1, -1});
            } else {
                actors.add(new int[] {54, 5, 160, 300, 0, 2, 0}); // state 2: jumped as state 0
                actors.add(new int[] {54, 6, 160, 450, 0, 3, 0}); // state 3: slid under as state 1
                actors.add(new int[] {54, 7, 160, 600, 0, 5, 0}); // state 5: twice as wide, jumped
                // a dash window (type 3) to 1100, in it type 0: the pursuer lunges (8 px a frame) for 2.5 s and hits a
                // runner within 40 of it that does not dash
                actors.add(new int[] {34, 8, 160, 800, 0, 0, 0, 0, 300, 3, 67, 0, -1, -1, -1, -1, -1});
                actors.add(new int[] {34, 9, 160, 850, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1});
                // type 1: the pursuer throws (after 1.1 s, then each 1000 ms: value 10) one 67 at each mark listed
                // in values 12-16 (x, depth from the trigger: here the runner's own), which runs on beside the runner
                actors.add(new int[] {34, 10, 160, 1300, 0, 0, 0, 0, 0, 1, 1000, 0, 11, 12, -1, -1, -1});
                actors.add(new int[] {43, 11, 100, 1300, 0, 0, 0});
                actors.add(new int[] {43, 12, 300, 1300, 0, 0, 0});
                actors.add(new int[] {67, 13, 160, -1000, 0, 0, 0}); // far behind: loads sheet 13, the thrown 67s'
            }
            scripts = new byte[1];
        } else {
            actors.add(new int[] {0, 1, 40, 215, 0, 0, 0});
            actors.add(new int[] {3, 30, 162, 161, 0, 0, 0});
            if (m == 8) {
                int[] spawner = {4, 60, 300, 215, 0, 35, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1};
                actors.add(spawner);
                actors.add(new int[] {4, 59, 440, 215, 0, 35, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1});
                int id = 61;
                for (int kind : new int[] {85, 86, 100, 130, 140}) {
                    actors.add(new int[] {kind, id++, 400, 215, 0, 0, 1, 0, kind == 85 ? -1 : 0});
                }
            } else {
                actors.add(new int[] {85, 20, 210, 215, 0, 0, 1, 0, -1, 0, -40, 80});
                actors.add(new int[] {86, 21, 330, 215, 0, 0, 1, 0, 0, 0, -40, 80});
                actors.add(new int[] {100, 22, 400, 215, 0, 0, 1});
                actors.add(new int[] {1, 40, 320, 215, 0, 0, 0, 18, 54, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1}); // a prompt zone naming no script (stats 17, 18: -1)
                actors.add(new int[] {113, 41, 118, 197, 0, 0, 0, 1, 0, 0, 0, 0, 18, 36});
                // the floor switch and the exit zone it gates at the far end, past all of the level (level 1 before the
                // zone that knocks its escort down, the prologue before its lose trigger); level 6 ends with its bosses
                int exitX = m == 1 ? 900 : m == 7 ? 1200 : cols * 18 - 72;
                if (m != 6) {
                    actors.add(new int[] {84, 50, exitX - 28, 215, 0, 0, 0, 2, -1});
                    actors.add(exitZone(10, exitX, 162, 0, 100, 50));
                }
                actors.add(exitZone(11, 60, 162, 0, 101, -1));
                if (m == 4) {
                    // Level index 4 holds the other enemies, each in its own stretch past x 540, more than
                    // their notice ranges apart: the heavy (moved from 400, ranging 600-800), the catcher
                    // in the air (state 0: catches a falling player facing right), the elephant with its back to
                    // the block at column 99 (updateProximity's armed2, the way behind it blocked, lets its ram land), the hopper
                    // (110 at 1300: stats[7] bit 1 leaves a pickup, stats[12] its reach 150).
                    actors.get(4)[2] = 700;
                    actors.set(4, Arrays.copyOf(actors.get(4), 12));
                    actors.get(4)[10] = -100;
                    actors.get(4)[11] = 200;
                    actors.add(new int[] {95, 70, 1000, 180, 0, 0, 0, 0});
                    // an attack trigger (102) past the heavy, its top flush with the floor (y 247): the player in the
                    // stance its finisher leaves him in (118) standing on it and pressing FIRE (123) sends it up its
                    // path (value 7: node 82, id 187, speed 2) to the next node (188, 36 px up), bearing him
                    actors.add(new int[] {102, 186, 860, 247, 0, 0, 0, 187});
                    actors.add(new int[] {82, 187, 860, 247, 0, 0, 0, 188, 0, 2});
                    actors.add(new int[] {82, 188, 860, 211, 0, 0, 0});
                    actors.add(new int[] {136, 71, 1734, 215, 0, 0, 0});
                    // a lift block (83, no path) on the way before the elephant: its charge at a player standing behind
                    // it ends there (blocked: stunned, 5), where his blows cost it health; nothing else stops it
                    actors.add(new int[] {83, 73, 1400, 215, 0, 0, 0});
                    int[] hopper = new int[26]; // updateHopper reads stats[23..25], the ids of its spots (none here)
                    System.arraycopy(new int[] {110, 72, 1300, 215, 0, 0, 0, 1, 0, 0, 0, 0, 150}, 0, hopper, 0, 13);
                    actors.add(hopper);
                    // Past column 99 (level index 4 runs on to 250 columns), the level objects, each more
                    // than a screen from the next: a cannon (107: FIRE beside it links the player, FIRE again and
                    // mashed charges it, then it fires value 7 = 3 bonuses; value 8 its level 0, value 9 no partner)
                    actors.add(new int[] {107, 110, 2100, 215, 0, 0, 0, 3, 0, -1});
                    // a push block (133, state 1: its stop mark 123) and a crank (137, state 1) that FIRE turns
                    // while the player holds the block, once its target (value 7: kind 122, id 125) is past frame 5;
                    // the crank is both the block's parts (values 7, 8): once it has turned (state 3) the block lets
                    // the player go
                    actors.add(new int[] {133, 120, 2450, 215, 0, 1, 0, 124, 124, 123});
                    actors.add(new int[] {43, 123, 2560, 215, 0, 0, 0});
                    actors.add(new int[] {137, 124, 2380, 215, 0, 1, 0, 125});
                    actors.add(new int[] {122, 125, 2520, 215, 0, 0, 0});
                    // a power zone (kind 2 state 21): FIRE in it with a full meter runs script 107
                    actors.add(exitZone(130, 2800, 162, 21, 107, -1));
                    // a target zone (kind 2 state 19): the player's arrow crossing it runs script 105; the
                    // catcher (95) beyond it is what the aim locks on
                    actors.add(exitZone(131, 3150, 162, 19, 105, -1));
                    actors.add(new int[] {95, 132, 3300, 215, 0, 0, 0, 0});
                    // a mechanism zone (88, state 0) opening (state2 4) while the floor switch 140 is in state 0
                    // (value 15), closing 1000 ms after (value 13), flagging path 150 (value 16); the zone 142
                    // it gates runs script 106
                    actors.add(new int[] {84, 140, 3550, 215, 0, 0, 0, 2, -1});
                    actors.add(new int[] {88, 141, 3620, 215, 0, 0, 0, 140, 0, 0, 0, 0, 0, 1000, 0, 0, 150});
                    actors.add(new int[] {93, 150, 0, 0, 0, 151});
                    actors.add(new int[] {94, 151, 3620, 40, 0, 152});
                    actors.add(new int[] {94, 152, 3700, 40, 0, -1});
                    actors.add(exitZone(142, 3650, 162, 0, 106, 141));
                    // a timed cycle (112, no link: value 7 -1): 1000 ms in state 0, then 1 -> 3, held 1000 ms, 2 -> 0
                    actors.add(new int[] {112, 143, 4000, 215, 0, 0, 0, -1, 0, 1000, 1000});
                    // loot (kind 3) on the floor, and the mark (43) scripts 105-107 set to action 5-7
                    actors.add(new int[] {3, 144, 4300, 215, 0, 0, 0});
                    actors.add(new int[] {43, 145, 4400, 215, 0, 0, 0});
                    // Between them, the objects with an update of their own that a walk to the exit passes:
                    // a springboard (116, state 0; value 10 the state its setup reads) that throws a player
                    // landing on it high up (state 16)
                    actors.add(new int[] {116, 160, 2230, 215, 0, 0, 0, 0, 0, 0, 0});
                    // a platform (117, state 16: solid, moving along x only) on the path nodes (82) 162 <-> 163 at 1
                    // px a frame (their value 9), its bottom at y 175, above a walking player's head: a jump from
                    // under it lands on it
                    actors.add(new int[] {117, 161, 2650, 175, 0, 16, 0, 162});
                    actors.add(new int[] {82, 162, 2650, 175, 0, 0, 0, 163, 0, 1});
                    actors.add(new int[] {82, 163, 2750, 175, 0, 0, 0, 162, 0, 1});
                    // a watcher (145) by the power zone: once the power's sequence ends (pathFlag) it runs
                    // its script (value 7: 108, which sets its own action 1)
                    actors.add(new int[] {145, 164, 2870, 215, 0, 0, 0, 108});
                    // a lift (83, state 0: moving along y only) on the path nodes 166 (its top flush with the floor,
                    // y 247) <-> 167 (y 150) at 2 px a frame: the player walking over it rides it up and back; coming
                    // down on a player under it, it crushes him (11, then 186)
                    actors.add(new int[] {83, 165, 2980, 247, 0, 0, 0, 166});
                    actors.add(new int[] {82, 166, 2980, 247, 0, 0, 0, 167, 0, 2});
                    actors.add(new int[] {82, 167, 2980, 150, 0, 0, 0, 166, 0, 2});
                    // a zone (105: x 3360-3450, y 162-216, its size values 7-8; values 9-12 the ids of its four
                    // children, kind 104) that sends its children in state 2 to 8 and in state 4 to 9, each 104
                    // ending its animation in 0 or 5; while the player is in it and a child rests in 0 or 5,
                    // canAct is false (no climbing a tile 9 wall)
                    actors.add(new int[] {105, 170, 3360, 162, 0, 0, 0, 90, 54, 171, 172, 173, 174});
                    actors.add(new int[] {104, 171, 3370, 215, 0, 2, 0, 2});
                    actors.add(new int[] {104, 172, 3390, 215, 0, 4, 0, 4});
                    actors.add(new int[] {104, 173, 3410, 215, 0, 2, 0, 2});
                    actors.add(new int[] {104, 174, 3430, 215, 0, 4, 0, 4});
                    // an arrow trigger (114, its target the catcher 132, value 7): the player's arrow reaching the
                    // catcher sets the catcher's action 5 and the trigger's 1 (state2 2); its body stops a walking
                    // player, who jumps over it
                    actors.add(new int[] {114, 185, 3180, 215, 0, 0, 0, 132});
                    // zones (kind 2 state 0) naming an actor (value 9) instead of a script: the first puts the
                    // 96 (id 176) in state 3 at the view's centre, the second sets the 92 (id 178) to action 1
                    // (then 2 when its animation ends)
                    actors.add(exitZone(175, 3770, 162, 0, 176, -1));
                    actors.add(new int[] {96, 176, 3820, 215, 0, 0, 0});
                    actors.add(exitZone(177, 3850, 162, 0, 178, -1));
                    actors.add(new int[] {92, 178, 3920, 215, 0, 0, 0});
                    // a hook (98, state 4), its foot in the floor (y 230): a player over it sets it to 0, then
                    // 5 when its animation ends; it bears a player on its top
                    actors.add(new int[] {98, 179, 4160, 230, 0, 4, 0});
                    // a crate (42, state 1: bears a player on its top, pushes one under it down)
                    actors.add(new int[] {42, 180, 4240, 215, 0, 1, 0, 0, 0});
                }
            }
            if (m == 1) {
                int[] cutscene = exitZone(12, 0, 162, 0, 102, -1);
                cutscene[7] = 99;
                cutscene[12] = 24;
                actors.add(cutscene);
                actors.add(new int[] {4, 42, 96, 162, 0, 36, 0, 0, 0, 20, 54, 0, -1, 0, 0, 0, -1, -1, -1, 3, 4, 103, 104});
                // a rope (109) at the ledge block's right edge (x 205, its top y 162): a player walking off the block
                // into it holds on (157) and is let down, its rope drawn from y 162 (value 3) to it, along the path
                // that its node (value 7: 82, id 67, speed 2: value 9) starts to the next node (68, 40 px over the floor:
                // the player hangs 36 px under it, so he is let go just over the floor); there the player lets go (24)
                // after 25 frames, or jumps off (84) with 1 or 3
                actors.add(new int[] {109, 66, 205, 162, 0, 0, 0, 67});
                actors.add(new int[] {82, 67, 205, 162, 0, 0, 0, 68, 0, 2});
                actors.add(new int[] {82, 68, 205, 175, 0, 0, 0});
                // a crate (21) before the gap: a player facing right within 18 px of it (value 7: 1) shoves it (the
                // player's 156), and it slides some 50 px on, into the gap, where it rests on the map's bottom edge (read
                // as solid) as a step; value 8 0: no actor it stops at. (The kind 140 at 820 clears the player's link
                // each frame it updates, so a shove needs it out of reach, as here.)
                actors.add(new int[] {21, 65, 236, 215, 0, 0, 0, 1, 0});
                // Past column 29: the escort (118, id 60) follows the path its partner (value 7: path node 82,
                // id 61) starts, at the partner's speed (value 9: 2 px a frame), to the next node (62, the path's end)
                actors.add(new int[] {118, 60, 600, 215, 0, 0, 0, 61});
                actors.add(new int[] {82, 61, 600, 215, 0, 0, 0, 62, 0, 2});
                actors.add(new int[] {82, 62, 700, 215, 0, 0, 0});
                // a kind 140 waiting in state 1 until the player comes within 120 px, then closing in and pouncing
                actors.add(new int[] {140, 63, 820, 215, 0, 1, 0});
                // a claw (81, id 70) over the way past the gap, its foot at y 150, over a walking player's head, on the
                // path node (value 7: 82, id 71; value 8: it starts on it) to the next (72, 40 px up, speed 2), its chain
                // hung from the mark 73 (value 9): a player jumping into it is held (79), lifted and let go (value 10:
                // 24); then it goes back down (value 11) to wait
                actors.add(new int[] {81, 70, 480, 150, 0, 0, 0, 71, 1, 73, 1, 1});
                actors.add(new int[] {82, 71, 480, 150, 0, 0, 0, 72, 0, 2});
                actors.add(new int[] {82, 72, 480, 110, 0, 0, 0, 71, 0, 2});
                actors.add(new int[] {43, 73, 480, 20, 0, 0, 0});
                // a lift (135, id 74, state 6) past the escort's path's end, holding a second 118 (id 80: no partner,
                // it stands; value 8) until it takes action 4: then it bears it up its path (value 7: node 82, id 75,
                // speed 2) to the next node (76, 100 px up), its chains hung from two kind 87s (values 9, 10: ids 77,
                // 78, not drawn themselves; the chains are drawn with their sheet, 25, the claw's, with the frames a
                // chain's end needs); the zone 79 a player walks into past it runs script 106, which sets the 118's
                // action 4 (a walking 118, action 1, would end the lift's wait at once)
                actors.add(new int[] {135, 74, 760, 215, 0, 6, 0, 75, 80, 77, 78});
                actors.add(new int[] {118, 80, 760, 215, 0, 0, 0});
                actors.add(new int[] {82, 75, 760, 215, 0, 0, 0, 76, 0, 2});
                actors.add(new int[] {82, 76, 760, 115, 0, 0, 0});
                actors.add(new int[] {87, 77, 752, 20, 0, 0, 0});
                actors.add(new int[] {87, 78, 768, 20, 0, 0, 0});
                actors.add(exitZone(79, 660, 162, 0, 106, -1));
                // a zone at the right end running script 105, which knocks the escort down (action 12): its failure
                actors.add(exitZone(64, 1000, 162, 0, 105, -1));
            }
            if (m == 3) {
                // a zip line: path start 70, points 71 -> 72; it rises from 71, as the slide poses (141-145) expect
                actors.add(new int[] {93, 70, 0, 0, 0, 71});
                actors.add(new int[] {94, 71, 760, 200, 0, 72});
                actors.add(new int[] {94, 72, 640, 180, 0, -1});
                actors.add(new int[] {9, 80, 800, 170, 0, 0, 0}); // a swinging bar (kind 9; value 8 = 1 would tie it to another actor)
                // a push block (kind 133, state 1), its two parts (values 7, 8) and the mark it is pushed to (9); its parts
                // are a crank (137, id 96, as in level index 4: FIRE turns it while the player holds the block, once
                // its target 122, id 97, is past frame 5), whose turn (state 3) lets the player go
                actors.add(new int[] {133, 81, 1000, 215, 0, 1, 0, 96, 96, 84});
                actors.add(new int[] {43, 84, 1080, 215, 0, 0, 0});
                actors.add(new int[] {137, 96, 930, 215, 0, 1, 0, 97});
                actors.add(new int[] {122, 97, 1060, 215, 0, 0, 0});
                // a launcher (kind 4 state 28, box values 7-10) throwing the player from its mark (value 12) at a
                // pole (kind 15 state 7); a zone (kind 4 state 30) on the way hands the flying player a hold (kind 7)
                actors.add(new int[] {4, 85, 1200, 215, 0, 28, 0, -9, -36, 18, 36, 0, 86, 0, 0, 0, -1, -1, -1});
                actors.add(new int[] {43, 86, 1200, 100, 0, 0, 1});
                actors.add(new int[] {4, 87, 1190, 100, 0, 30, 0, 0, 0, 160, 150, 0, -1, 0, 0, 0, -1, -1, -1});
                actors.add(new int[] {15, 88, 1617, -23, 0, 7, 0, 100}); // its catch box (hitBox): x 1293-1308, y 140-155
                // Then the enemies, each in its own stretch beyond the others' notice ranges (180 ahead).
                actors.add(new int[] {131, 90, 1400, 215, 0, 0, 0}); // a slam hazard: its reach opens after 1.5 s
                // a guard patrolling 1650-1750 (values 10, 11); value 7 = 1 lets it be grabbed from behind; value 13 is
                // the id of an actor it guards (999: none)
                actors.add(new int[] {130, 91, 1750, 215, 0, 100, 0, 1, 0, 0, -100, 100, 0, 999});
                // a group that every 30 s (value 7) picks one attacker among its members (ids in values 8-15): two
                // soldiers 85 sharing the range 2100-2300 (values 10, 11)
                actors.add(new int[] {108, 92, 2200, 215, 0, 0, 0, 30000, 93, 94, -1, -1, -1, -1, -1, -1});
                actors.add(new int[] {85, 93, 2150, 215, 0, 0, 1, 0, -1, 0, -50, 200});
                actors.add(new int[] {85, 94, 2250, 215, 0, 0, 1, 0, -1, 0, -150, 200});
                // a wall climber waiting (state 118) on the tile 9 wall, its chase range 200 (value 10)
                actors.add(new int[] {132, 95, 2600, 100, 0, 118, 0, 0, 0, 0, 200});
                // Past the climb tiles, beam, fire and hazards of columns 153-195: the aim stance. A trigger (kind 1)
                // running script 108 as the player walks in (key mask value 15: 0; value 17 the script, 18 none; value
                // 22 bit 0: when it ends, the aim stance 173; value 24 0: then removed); script 108 sends the
                // player command 49 (45 arrows). The stance is left once they are thrown: at the catcher (95, state 0)
                // at x 3780, y 175, just over a walking player's head and in view (the aim locks on actors within 20 degrees
                // that are activated, near the view's centre); arrows fly through it to the shaft's wall.
                actors.add(new int[] {1, 150, 3660, 215, 0, 0, 0, 18, 54, 0, 0, 0, 0, 0, 0, 0, 0, 108, -1, 0, 0, 0, 1, -1, 0});
                actors.add(new int[] {95, 151, 3780, 175, 0, 0, 0, 0});
                // The shaft: a zone (kind 2 state 17) at x 3900 sets the action (value 10) 8 of the shaft's enemy (134,
                // id 161, value 9; values 7-8 0, 1: it stays put), which is inert (0) as soon as the player is not in
                // the shaft; a second puts the player (id 1) at the top of the shaft by the right wall, x 4023, y 38,
                // sliding down it (235). LEFT or RIGHT away from a wall jumps to the other (236-238); the enemy on the
                // right wall hurts a player sliding into it (command 4) and knocks one jumping into it off (240, falling
                // fast). A zone over the walls' lower end (y 143-160) lets the player fall (23) to the floor.
                int[] arm = exitZone(160, 3900, 162, 17, 161, -1);
                arm[8] = 1; arm[10] = 8;
                actors.add(arm);
                actors.add(new int[] {134, 161, 4024, 142, 0, 0, 0});
                int[] shaft = exitZone(162, 3900, 162, 17, 1, -1);
                shaft[7] = 4023; shaft[8] = 38; shaft[10] = 235;
                actors.add(shaft);
                int[] bottom = exitZone(163, 3978, 143, 17, 1, -1);
                bottom[8] = 1; bottom[10] = 23; bottom[13] = 17;
                actors.add(bottom);
            }
            if (m == 6) {
                // Past column 29 (the arena x 540-1062 the boss measures): the boss 119 (id 90, dormant in
                // state 0 until the zone at 560 runs script 102, which sets its action 1; it returns to its own x, y,
                // values 2-3; values 7-10 are the ids of its anchor marks, kind 43), and its companion, the first
                // kind 118 listed (the boss sets it to 500 and up, where its own update rests), who throws the
                // projectile the player sends back with FIRE.
                actors.add(new int[] {119, 90, 800, 215, 0, 0, 0, 92, 93, 94, 95, 0});
                actors.add(new int[] {118, 91, 980, 215, 0, 0, 0});
                actors.add(new int[] {43, 92, 700, 215, 0, 0, 0}); // it leaps from 81 px left of the middle of 92 and 93, or 121 px right of that of 94 and 95
                actors.add(new int[] {43, 93, 1000, 215, 0, 0, 0});
                actors.add(new int[] {43, 94, 600, 215, 0, 0, 0});
                actors.add(new int[] {43, 95, 900, 215, 0, 0, 0});
                actors.add(exitZone(96, 560, 162, 0, 102, -1));
                actors.add(new int[] {39, 97, 1040, 215, 0, 0, 0}); // kind 39 (no update of its own) loads sheet 8, the projectile's
                // Past column 59 (the arena x 1080-1602, wide enough for its 18 minions 27 px apart): the final
                // boss, a second 118 (id 100, asleep in state2 0 until the zone at 1100 runs script 104, which sets its
                // action 22; values 9-10 are the ids of the marks its two helpers stand up at, 11 the script its death
                // starts: 103, the finale), and a kind 91 (state 0: no update) that loads sheet 13, its minions'.
                actors.add(new int[] {118, 100, 1450, 215, 0, 0, 0, 0, 0, 101, 102, 103});
                actors.add(new int[] {43, 101, 1200, 215, 0, 0, 0});
                actors.add(new int[] {43, 102, 1560, 215, 0, 0, 0});
                actors.add(exitZone(103, 1100, 162, 0, 104, -1));
                actors.add(new int[] {91, 104, 1590, 215, 0, 0, 0});
            }
            if (m == 7) {
                int[] teleport = exitZone(70, 486, 162, 17, 1, -1);
                teleport[7] = 580; teleport[8] = 215; teleport[10] = -1; teleport[12] = 30;
                actors.add(teleport);
                actors.add(new int[] {32, 81, 540, 0, 0, 0, 0, 0, 0, 522, 252, 0, 1});
                actors.add(new int[] {4, 80, 540, 162, 0, 34, 0, 0, 0, 70, 54, 0, -1, 0, 0, 0, -1, -1, -1});
                actors.add(new int[] {4, 79, 560, 162, 0, 12, 0, 0, 0, 40, 54, 60, -1, 1, 0, 0, -1, -1, -1});
                actors.add(new int[] {20, 71, 620, 215, 0, 5, 0});
                actors.add(new int[] {20, 72, 660, 215, 0, 4, 0});
                actors.add(new int[] {106, 84, 700, 215, 0, 0, 0});
                actors.add(new int[] {84, 74, 740, 215, 0, 0, 0, 4, -1});
                actors.add(new int[] {82, 75, 800, 150, 0, 0, 0, 76, 0, 2});
                actors.add(new int[] {82, 76, 880, 150, 0, 0, 0, 75, 0, 2, 0, 74, 6});
                actors.add(new int[] {47, 77, 800, 150, 0, 1, 0, 75});
                actors.add(new int[] {138, 85, 930, 90, 0, 0, 0, 0, 86, 87, -1, -1, 40, 0, 10});
                actors.add(new int[] {47, 86, 930, 90, 0, 0, 0, 0});
                actors.add(new int[] {47, 87, 930, 90, 0, 0, 0, 0});
                actors.add(new int[] {139, 88, 870, 200, 0, 0, 0});
                actors.add(new int[] {99, 73, 1080, 215, 0, 0, 0, 300, 0, 1});
                actors.add(new int[] {4, 78, 990, 216, 0, 33, 0, 0, 0, 36, 36, 0, -1, 0, 1, 0, -1, -1, -1});
                int[] cleared = exitZone(83, 160, 162, 15, 101, -1);
                cleared[14] = 20;
                actors.add(cleared);
                // past the pit: a slow-motion zone (kind 2 state 3: 1320 ms, actors animate every 3rd frame) and,
                // further on, a lose trigger (state 11) that ends the try once the view reaches it
                int[] slow = exitZone(89, 1100, 162, 3, 0, -1);
                slow[7] = 1320; slow[8] = 3; slow[12] = 300;
                actors.add(slow);
                actors.add(exitZone(90, 1780, 162, 11, 0, -1));
                // over the pit a swinging chain (138 phase 1: radius 40, swinging from the start, 30 either side of its rest
                // at -270, at most 6 a frame) holding one platform (47)
                actors.add(new int[] {138, 91, 1010, 60, 0, 0, 0, 1, 92, -1, -1, -1, 40, 0, 1, 0, 0, 0, 30, 6});
                actors.add(new int[] {47, 92, 1010, 60, 0, 0, 0, 0});
            }
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            s.write(m == 1 ? 7 : m == 4 ? 6 : m == 6 ? 5 : m == 3 ? 3 : 2);
            script(s, 100, new int[] {38, m == 6 ? 8 : 3, 0, 0, 0});
            script(s, 101, new int[] {105, 0, 0, 2, 0, 4, 0});
            if (m == 1) {
                le(s, 102, 2);
                for (int b : new int[] {2, 0, 0, 2, 0, 22, 0, 1, 0, 100, 0, 1, 21, 44, 1, 255, 255, 1, 0, 1, 0, 100, 0, 1, 11, 220, 0, 12, 0}) {
                    s.write(b);
                }
                script(s, 103, new int[] {102, 11, 0, 0, 0});
                script(s, 104, new int[] {102, 15, 0, 0, 0});
                actorAction(s, 105, 60, 12); // the escort's action 12
                actorAction(s, 106, 80, 4); // the 118 on the lift: its action 4
            }
            if (m == 6) {
                actorAction(s, 102, 90, 1);
                script(s, 103, new int[] {38, 8, 0, 0, 0}); // the final boss's death: the finale, as the exit's 100
                actorAction(s, 104, 100, 22); // actor 100's action 22, which wakes it
            }
            if (m == 3) {
                le(s, 108, 2); // one block driving the player (type 2, id 1): at tick 0 op 114 sends it command 49
                for (int b : new int[] {1, 0, 0, 2, 0, 1, 0, 1, 0, 0, 0, 1, 114, 49, 0, 0, 0, 0, 0}) {
                    s.write(b);
                }
            }
            if (m == 4) {
                for (int id = 105; id <= 107; id++) {
                    actorAction(s, id, 145, id - 100); // the mark 145's action id - 100
                }
                actorAction(s, 108, 164, 1); // the watcher's (145, id 164): its action 1
            }
            scripts = s.toByteArray();
        }
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        for (int[] a : actors) {
            records.write(Math.max(25, a.length));
            for (int i = 0; i < Math.max(25, a.length); i++) {
                le(records, i < a.length ? a[i] : 0, 2);
            }
        }
        return new byte[][] {records.toByteArray(), scripts, size, back, noFlags, size, main, noFlags, size, front,
                noFlags, size, grid};
    }

    /** A trigger (kind 2) in state: a 54 x 54 zone at x, y running script entry script, gated by actor gate. */
    static int[] exitZone(int id, int x, int y, int state, int script, int gate) {
        int[] v = new int[20];
        v[0] = 2; v[1] = id; v[2] = x; v[3] = y; v[5] = state; v[9] = script; v[12] = 54; v[13] = 54; v[14] = -1;
        v[19] = gate;
        return v;
    }

    /**
     * One script entry: one block driving actor (type 2; an id under 256) holding one record at tick 0 whose op 22 sets
     * the actor's action.
     */
    static void actorAction(ByteArrayOutputStream s, int id, int actor, int action) {
        le(s, id, 2);
        for (int b : new int[] {1, 0, 0, 2, 0, actor, 0, 1, 0, 0, 0, 1, 22, action, 0}) {
            s.write(b);
        }
    }

    /** One script entry: one block without an actor holding one record at tick 0 with one op and its bytes. */
    static void script(ByteArrayOutputStream s, int id, int[] op) {
        le(s, id, 2);
        s.write(1);
        s.write(0);
        s.write(0);
        s.write(0);
        s.write(0);
        le(s, 1, 2);
        le(s, 0, 2);
        s.write(1);
        for (int b : op) {
            s.write(b);
        }
    }
}

/** The string blocks of /19: u8 block id, s32 count, s32 end offset of each string, then the UTF-8 text. */
class Strings {
    static final String MENU = "0=Main menu|1=New game|2=Continue|3=Select level|4=Options|5=Options|6=Help|7=About"
            + "|8=Exit|9=Press a key|10=Level|11=Paused|12=Resume|13=Restart level|14=Are you sure?|15=Yes|16=No"
            + "|17=Select|18=Back|19=Options|20=Skip|21=Enable sound?|22=On|23=Off|24=Sound effects|25=Vibration"
            + "|26=Loading|27=Restart this level? Progress in it will be lost.|28=More games|29=Round|30=Round 1"
            + "|31=Round 2|32=Round 3|33=Finish round 1 to unlock this round.|34=Finish round 2 to unlock this round."
            + "|35=Extra modes|36=Time attack|37=Survival|38=Mode|39=Locked|40=New|41=Presents|42=Please wait"
            + "|43=Record|44=Press fire to start|45=Erase all saved progress?|46=Game over|47=Controls|48=How to play"
            + "|49=Left and right run. Up jumps, down crouches. Fire attacks."
            + "|50=Jump at a ledge to grab it, then press up to climb."
            + "|51=Run and jump to clear a gap. Hold up at the edge of a ledge to hang."
            + "|52=Press fire near a switch to pull it. A pulled switch opens the way ahead."
            + "|53=Fire attacks. Press it again quickly for a combo. Down and fire blocks."
            + "|54=Beaten soldiers drop coins. Pick them up by walking over them."
            + "|55=Touch a checkpoint to save your place. After a fall you start from there."
            + "|56=In a chase, left and right dodge, up jumps, down slides, fire dashes. Do not let it catch you."
            + "|57=Reach the exit at the end of each level to finish it."
            + "|58=Help|59=Spend your coins on costumes and extras in the extras menu."
            + "|60=Help|61=Help|62=Time attack: finish a level before the time runs out."
            + "|63=Survival: beat the waves of soldiers. Each wave hits harder.|64=Coins buy extras."
            + "|65=Your best times and scores are saved.|66=Unlock levels by finishing them in the story."
            + "|67=Score|68=Time|69=Coins|70=Freeing memory|71=Enemies beaten|72=Time|73=Coins|74=Items found"
            + "|75=Deaths|76=Total|77=Level complete|78=Best|79=New record|80=Select round|81=Reset data|82=Data erased"
            + "|83=Completed|84=Not completed|85=Time limit|86=Best time|87=Locked|88=Vibration|89=OK|90=EN"
            + "|91=More games|92=Get more games|93=Prologue|94=Extras|95=Gallery|96=Music|97=Art|98=Costumes"
            + "|99=Extras|100=Coins|101=Price|102=Buy|103=Owned|104=Locked|105=Price|106=Coins|107=Buy this?"
            + "|108=Bought|109=Not enough coins|110=Not enough coins|111=Use|112=View|113=Heroes|114=Heroes"
            + "|115=Enemies|116=Enemies|117=Places|118=Sketches|119=Music|120=Costumes|121=Secrets|122=Secrets"
            + "|123=Specials|124=Title theme|125=Theme|126=Theme|127=Theme|128=Theme|129=Level theme"
            + "|130=Chase theme|131=Battle theme|132=Ending theme|133=Sketch 1|134=Sketch|135=Sketch 2"
            + "|136=Sketch|137=Sketch 3|138=Sketch|139=Wear|140=Take off|141=Worn|142=Not worn|143=Costume changed"
            + "|144=Wave|145=Blood|146=Restart level|147=Restart from checkpoint|148=Restart|149=Music"
            + "|150=Waves survived|151=Play|152=Play|153=Overwrite the saved game?|154=Round complete"
            + "|155=More games|156=Try again?|157=Story|158=Menu|159=End";
    static final String[] TITLES = {"The courtyard", "Against the clock", "The first chase", "", "The tower",
            "The walls", "The second chase", "", "The great hall", "Prologue", "Survival"};
    static final String[] HINTS = {"Pull the switch, then find the exit.", "Reach the exit before time runs out.",
            "Run and do not let it catch you.", "", "Climb the ledge and beat the guards.",
            "Watch your step on the walls.", "Run faster this time.", "", "Pull the switch to open the way.",
            "Learn to run, jump and climb.", "Survive every wave."};

    static byte[][] blocks() {
        byte[][] blocks = new byte[15][];
        String[] menu = new String[160];
        for (String pair : MENU.split("\\|")) {
            menu[Integer.parseInt(pair.substring(0, pair.indexOf('=')))] = pair.substring(pair.indexOf('=') + 1);
        }
        blocks[0] = block(0, menu);
        blocks[1] = block(1, "A small action game.\nVersion X.X.X\nMade with plain placeholder art.\nThanks for playing!");
        String[] levelTexts = new String[33];
        Arrays.fill(levelTexts, "Find the exit.");
        for (int i = 0; i < TITLES.length; i++) {
            levelTexts[i] = TITLES[i].isEmpty() ? "Level" : TITLES[i];
            levelTexts[i < 9 ? 24 + i : 11 + i] = HINTS[i].isEmpty() ? "Find the exit." : HINTS[i];
        }
        blocks[2] = block(2, levelTexts);
        blocks[3] = block(3, "Data");
        for (int b = 4; b < 15; b++) {
            blocks[b] = block(b, "Press 4 or 6 to run, 2 to jump and 5 to attack.",
                    "You made it out. The story goes on.", "10Soldiers ahead. Stay sharp.",
                    "21They guard the gate. Pull the switch to open it.", "10Then I go on alone.");
        }
        return blocks;
    }

    static byte[] block(int id, String... strings) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(id);
        MakePacks.le(out, strings.length, 4);
        byte[][] texts = new byte[strings.length][];
        int end = 0;
        for (int i = 0; i < strings.length; i++) {
            texts[i] = strings[i].getBytes(java.nio.charset.StandardCharsets.UTF_8);
            MakePacks.le(out, end += texts[i].length, 4);
        }
        for (byte[] t : texts) {
            out.writeBytes(t);
        }
        return out.toByteArray();
    }
}
