import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class GameStartTest {
    /** Starts MainMIDlet the way its host does: MicroEmulator headless, with an in-memory record store. */
    static GameCanvas2 startGame() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MainMIDlet"});
        Field f = MainMIDlet.class.getDeclaredField("gameLoop");
        f.setAccessible(true);
        long end = System.currentTimeMillis() + 10000;
        GameCanvas2 canvas;
        while ((canvas = (GameCanvas2) f.get(null)) == null || canvas.worker == null || !canvas.worker.isAlive()) {
            assertTrue("the MIDlet's canvas did not start its game loop", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        return canvas;
    }

    @Test
    public void hostStartsTheGameLoop() throws Exception {
        GameCanvas2 canvas = startGame();
        assertNotNull(canvas.renderer.game);
    }
}
