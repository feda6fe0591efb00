/*
 * Entry point that takes the Display, builds GameCanvas2 and starts it on its own thread from the
 * constructor, so the game is running before startApp, which does nothing. destroyApp clears the
 * display, stops the canvas worker and drops the canvas parts before notifyDestroyed. pauseApp
 * hides the canvas, then reports the pause.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMIDlet extends MIDlet {
    private static Display display = null;
    private static GameCanvas2 canvas = null;
    private Thread thread = null;

    public MainMIDlet() {
        display = Display.getDisplay(this);
        canvas = new GameCanvas2(this, display);
        thread = new Thread(canvas);
        thread.start();
    }

    protected void startApp() throws MIDletStateChangeException {
    }

    public final void delay(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void exit() {
        this.destroyApp(true);
    }

    protected void destroyApp(boolean unconditional) {
        display.setCurrent(null);
        canvas.worker.running = false;
        canvas.worker = null;
        canvas.renderer = null;
        canvas.inputHandler = null;
        canvas = null;
        this.notifyDestroyed();
    }

    protected void pauseApp() {
        canvas.hideNotify();
        this.notifyPaused();
    }

    static {
        Log.mute(2);
    }
}
