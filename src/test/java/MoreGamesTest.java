/*
 * Drives the title's more-games item by key presses. Right moves to item 2 and fire opens the
 * prompt at subState 500, whose text lines are joined and checked. Right soft returns to the menu,
 * and fire from a reopened prompt is expected to hand the URL to the platform and end the game.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The more-games prompt; back returns, confirm opens the link with platformRequest and ends the game. */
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
        String shown = "";
        // Only the first textLineCount entries are joined, not the whole textLines array.
        for (int i = 0; i < game.textLineCount; i++) {
            shown += game.textLines[i];
        }
        assertEquals("访问网络可能会退出游戏，是否继续？", shown);
        GameHost.press(canvas, GameHost.RIGHT_SOFT);
        assertEquals(0, game.subState);
        GameHost.press(canvas, GameHost.FIRE);
        assertEquals(500, game.subState);
        GameHost.keyDown(canvas, GameHost.FIRE);
        // Polls until the log holds the platform's URL request and canvas.worker has been cleared,
        // so one wait checks both the opened link and the game's end.
        GameHost.waitFor("the link is opened and the game ends", new GameHost.Condition() {
            public boolean holds() {
                return GameHost.log.toString().contains("handle the following URL: http://go.publisher.example/") && canvas.worker == null;
            }
        });
    }
}
