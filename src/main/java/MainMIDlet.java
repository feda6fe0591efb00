import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMIDlet extends MIDlet {
    private static Display display = null;
    private static GameCanvas2 gameLoop = null;
    private Thread thread = null;

    public MainMIDlet() {
        display = Display.getDisplay(this);
        gameLoop = new GameCanvas2(this, display);
        thread = new Thread(gameLoop);
        thread.start();
    }

    protected void startApp() throws MIDletStateChangeException {
    }

    public final void DelayGameCanvas(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void Exit() {
        this.destroyApp(true);
    }

    protected void destroyApp(boolean unconditional) {
        display.setCurrent(null);
        gameLoop.worker.running = false;
        gameLoop.worker = null;
        gameLoop.renderer = null;
        gameLoop.inputHandler = null;
        gameLoop = null;
        this.notifyDestroyed();
    }

    protected void pauseApp() {
        gameLoop.hideNotify();
        this.notifyPaused();
    }

    static {
        Log.mute(2);
    }
}
