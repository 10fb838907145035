/*
 * MIDlet entry point: the first startApp stores this MIDlet and its Display in static fields,
 * builds the GameCanvas and starts the game, while each later startApp resumes that canvas
 * instead.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftPP10 extends MIDlet {
    static GloftPP10 instance;
    static MIDlet midlet;
    static Display display;
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            instance = this;
            midlet = this;
            display = Display.getDisplay(this);
            canvas = new GameCanvas(this, display);
            canvas.startGame();
        } else {
            canvas.resumeGame();
        }
    }

    protected void pauseApp() {
        // Pausing only raises GameCanvas's static loadingFlag; no player or thread is stopped
        // here.
        GameCanvas.loadingFlag = true;
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
