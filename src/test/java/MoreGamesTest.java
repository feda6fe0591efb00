import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Issue 4, job 6: the more-games prompt; back returns, confirm opens the link with platformRequest and ends the game. */
public class MoreGamesTest {
    @Test
    public void promptGoesBackOrOpensTheLinkAndEnds() throws Exception {
        final GameCanvas2 canvas = GameHost.startAtTitle();
        GameCanvas game = canvas.renderer.game;
        while (game.menuIndex != 2) {
            GameHost.press(canvas, GameHost.RIGHT);
        }
        GameHost.press(canvas, GameHost.FIRE);
        assertEquals(500, game.subState);
        assertEquals(game.profile.promptText, game.itemNames[0] + game.itemNames[1]);
        GameHost.press(canvas, GameHost.RIGHT_SOFT);
        assertEquals(0, game.subState);
        GameHost.press(canvas, GameHost.FIRE);
        assertEquals(500, game.subState);
        canvas.keyPressed(GameHost.FIRE);
        GameHost.waitFor("the game ends", new GameHost.Condition() {
            public boolean holds() {
                return canvas.worker == null;
            }
        });
        assertTrue(GameHost.log.toString().contains("handle the following URL: http://go.publisher.example/"));
    }
}
