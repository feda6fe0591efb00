import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The battle screen's command menu and lists start off-screen (/Fight's offsets) and the menu slides in. */
public class BattleScreenTest {
    @Test
    public void commandMenuSlidesInFromItsOffScreenStart() throws Exception {
        GameCanvas2 canvas = GameHost.startOnMap();
        final GameCanvas game = canvas.renderer.game;
        assertEquals(-game.imageInfo.widths[game.battle.leftIdx], game.menuX);
        assertEquals(-game.imageInfo.widths[game.battle.menuSprite], game.panelX);
        assertEquals(game.panelX, game.skillMenuX);
        GameHost.hold(canvas, GameHost.UP, 1500);
        for (int i = 0; i < 6 && game.gameState == 300; i++) {
            GameHost.press(canvas, GameHost.FIRE);
        }
        GameHost.waitFor("the command menu in place", new GameHost.Condition() {
            public boolean holds() {
                return game.gameState == 500 && game.phase == 2 && game.menuX == 0;
            }
        });
    }
}
