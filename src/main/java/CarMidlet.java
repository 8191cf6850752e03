/*
 * Runs the race game's MIDlet lifecycle: the first startApp builds one RaceCanvas and makes it
 * current, and later start and pause events are forwarded to the canvas's showNotify and
 * hideNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CarMidlet extends MIDlet {
    private static boolean started;
    private RaceCanvas gameScreen;
    private static Display display;

    public CarMidlet() {
        started = false;
    }

    protected void startApp() {
        // started is static, so a second MIDlet instance would skip creating its own canvas.
        if (!started) {
            gameScreen = new RaceCanvas(this);
            display = Display.getDisplay(this);
            started = true;
            display.setCurrent(gameScreen);
        }
        // Runs on every start, including a resume after pauseApp.
        gameScreen.showNotify();
    }

    protected void pauseApp() {
        if (gameScreen != null) {
            gameScreen.hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional) {
        gameScreen = null;
        System.gc();
        notifyDestroyed();
    }

    public final void exit() {
        System.gc();
        destroyApp(true);
        notifyDestroyed();
    }
}
