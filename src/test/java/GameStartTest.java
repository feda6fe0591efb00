import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStartTest {
    @Test
    public void hostStartsTheGameLoopWhichLoadsTheDataAndReachesTheIntro() throws Exception {
        GameCanvas2 canvas = GameHost.start();
        final GameCanvas game = canvas.renderer.game;
        assertNotNull(game);
        GameHost.waitFor("the intro has loaded the animations", new GameHost.Condition() {
            public boolean holds() {
                return game.gameState == 700 && game.profile != null && game.imageInfo.frameCounts != null;
            }
        });
        Thread.sleep(300);
        assertTrue(game.images.ids.length > 0);
        int loadedImages = 0;
        for (int i = 0; i < game.images.images.length; i++) {
            if (game.images.images[i] != null) {
                loadedImages++;
            }
        }
        assertTrue("no image of /Pic was loaded", loadedImages > 0);
        assertTrue(game.imageInfo.frameCounts.length > 532);
        assertFalse(GameHost.log.toString(), GameHost.log.toString().contains("Exception"));
    }
}
