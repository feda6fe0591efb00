/*
 * Walks the title menu to entry 6, opens the exit page (subState 800) and cancels it with the left
 * soft key. It opens the page again, then presses the right soft key twice, and the second press
 * must end the MIDlet. loop is captured first because the canvas clears worker once the program
 * stops.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The exit confirmation (/GamQui), back to the title, then the last page whose key ends the program. */
public class ExitTest {
    @Test
    public void exitAsksLeftSoftGoesBackRightSoftTwiceEndsTheProgram() throws Exception {
        final GameCanvas2 canvas = GameHost.startAtTitle();
        GameCanvas game = canvas.renderer.game;
        final GameLoop loop = canvas.worker;
        // Presses RIGHT until the title menu reaches entry 6.
        while (game.menuIndex != 6) {
            GameHost.press(canvas, GameHost.RIGHT);
        }
        GameHost.press(canvas, GameHost.FIRE);
        assertEquals(800, game.subState);
        assertTrue("the page shows the text of /GamQui", game.textLineCount > 0);
        GameHost.press(canvas, GameHost.LEFT_SOFT);
        assertEquals("left soft goes back to the title", 0, game.subState);
        GameHost.press(canvas, GameHost.FIRE);
        assertEquals(800, game.subState);
        GameHost.press(canvas, GameHost.RIGHT_SOFT);
        assertEquals("right soft shows the last page", 800, game.subState);
        assertTrue("the program still runs after the first right soft", canvas.running);
        // keyDown holds the key without releasing it. The end is confirmed three ways: worker
        // cleared, the loop thread dead, and notifyDestroyed in the host log.
        GameHost.keyDown(canvas, GameHost.RIGHT_SOFT);
        GameHost.waitFor("the MIDlet is destroyed", new GameHost.Condition() {
            public boolean holds() {
                return canvas.worker == null && !loop.isAlive() && GameHost.log.toString().contains("notifyDestroyed");
            }
        });
        assertFalse(canvas.running);
    }
}
