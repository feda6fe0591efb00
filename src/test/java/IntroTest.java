/*
 * Plays the intro once as a player in a freshly started host: waits for the sound question,
 * answers it with the right soft key, lets the splash run to the logo, then skips the logo,
 * checking the game's state after each step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-up, the sound question, the splash, the logo with 跳过, then the title menu. */
public class IntroTest {
    @Test
    public void soundOnThenSplashThenSkippedLogoReachTheTitleMenu() throws Exception {
        GameCanvas2 canvas = GameHost.start();
        final GameCanvas game = canvas.renderer.game;
        GameHost.waitFor("the sound question", new GameHost.Condition() {
            public boolean holds() {
                return game.gameState == 700 && game.introState == 1 && game.profile != null;
            }
        });
        // press returns only after later ticks have read the key, so the checks below see its
        // effect.
        GameHost.press(canvas, GameHost.RIGHT_SOFT);
        assertTrue("right soft turns the sound on", game.soundPlayer.enabled);
        assertEquals(0, game.saveMode);
        assertEquals("sound1.mid", game.currentTrack);
        // The captured log of the game and host must not contain this message.
        assertFalse("no player for sound1.mid", GameHost.log.toString().contains("\u521b\u5efa\u58f0\u97f3\u6587\u4ef6\u9519\u8bef"));
        assertEquals("the splash runs by itself", 1, game.introState);
        GameHost.waitFor("the logo", new GameHost.Condition() {
            public boolean holds() {
                return game.introState == 4;
            }
        });
        assertEquals(700, game.gameState);
        GameHost.press(canvas, GameHost.RIGHT_SOFT);
        assertEquals("right soft skips the logo to the title menu", 100, game.gameState);
        assertEquals(0, game.subState);
        assertEquals(0, game.menuIndex);
    }
}
