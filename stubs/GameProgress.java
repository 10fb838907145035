// Stand-in for the outside portal module: shows its entries, draws its text on a plain screen, ends on back or select.
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class GameProgress {
    private static int width;
    private static int height;
    private static String text = "";

    static void init(MIDlet midlet, Display display, int w, int h) {
        width = w;
        height = h;
    }

    /** Menu entry 28 is shown. */
    static boolean showsEntry28() {
        return true;
    }

    /** Menu entry 155 is shown. */
    static boolean showsEntry155() {
        return true;
    }

    /** Which label entry 28 shows: 0 or 1. */
    static int getStage() {
        return 0;
    }

    /** The module is entered after the cache notice. */
    static boolean hasSave() {
        return true;
    }

    /** The title prompt leads to the module. */
    static boolean hasSaveData() {
        return true;
    }

    /** Enters the module showing text. */
    static void showStatus(String status, int unused) {
        text = status;
    }

    /** Enters the module from menu entry 155. */
    static void open() {
        text = "";
    }

    static void drawProgress(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.drawString(text, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
    }

    /** Takes one key code a frame; true, the module has finished, on back (26) or select (25). */
    static boolean isAvailable(int key) {
        return key == 26 || key == 25;
    }
}
