/*
 * Drives one game through the scripted events in name order: the sign's page, the move to map 2,
 * the map's left edge, a reload through the title, a timed random encounter, and a flight from it.
 * Later tests depend on earlier ones: a1 reads the flags a0's sign set, c_ expects the map 2 that
 * a_ reached, and e_ continues the battle d_ entered. The arrival time recorded in a_ lets d_
 * sleep only for the rest of its wait.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Event scripts that move the hero to map 2, the map bounds, the return to the title and a random encounter and the calm after it (one game, in order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventScriptTest {
    static GameCanvas2 canvas;
    static GameCanvas game;
    /**
     * Wall-clock time at which the hero reached map 2, read by d_.
     */
    static long arrival;

    @BeforeClass
    public static void newGame() throws Exception {
        canvas = GameHost.startOnMap();
        game = canvas.renderer.game;
    }

    static short hero() {
        return game.sprites.playerIndex;
    }

    @Test
    public void a0_theSignPageRunsEachOpcodeWithItsOwnArguments() throws Exception {
        // Walks right, then holds DOWN without releasing it until the sign's text mode 403
        // appears. That makes the hero face the sign and trigger its page.
        GameHost.hold(canvas, GameHost.RIGHT, 600);
        canvas.keyPressed(GameHost.DOWN);
        GameHost.waitFor("the sign's text", new GameHost.Condition() {
            public boolean holds() {
                return game.mode == 403;
            }
        });
        canvas.keyReleased(GameHost.DOWN);
        assertEquals("路牌：北边是野外。", game.menu.paragraphs[0].toString());
        // Each assert checks the effect of one opcode: a variable set to 1, the villager joining
        // as NPC 2 in slot 1 or 2, and shake flag 3 cleared.
        assertEquals(1, game.eventVars[1]);
        assertTrue("the villager joined", game.getNpcAt(1) == 2 || game.getNpcAt(2) == 2);
        assertTrue("the shake was cleared", !game.effectFlags[3]);
        // At most four FIRE presses close the text. After waitForPages the mode must be back to
        // map mode 401, which shows the page did not run again.
        for (int i = 0; i < 4 && game.mode != 401; i++) {
            GameHost.press(canvas, GameHost.FIRE);
        }
        GameHost.waitForPages(canvas);
        assertEquals("the sign runs once", 401, game.mode);
    }

    @Test
    public void a1_theSignMarkedAndUnlockedMap2() {
        // Key 2 of mapFlags must map to value 3, compared as Integer objects.
        assertEquals(new Integer(3), game.mapFlags.get(new Integer(2)));
    }

    @Test
    public void a_theTopEdgeOfMap1MovesTheHeroToMap2() throws Exception {
        GameHost.walkToMap2(canvas);
        arrival = System.currentTimeMillis();
        int[] box = game.sprites.getCorners(game, hero());
        // The horizontal centre of the hero's box, (left + right) / 2, must be 120 on arrival,
        // with the bottom edge past 260.
        assertEquals(120, (box[0] + box[2]) / 2);
        assertTrue("stands near the bottom of map 2", box[3] > 260);
        boolean map2Pages = false;
        for (int i = 0; i < game.eventPages.length; i++) {
            // Page id 30 is taken as the sign that map 2's event pages replaced map 1's.
            map2Pages |= game.eventPages[i].pageId == 30;
        }
        assertTrue("the pages of /Event2 are loaded", map2Pages);
    }

    @Test
    public void b_theMapBoundsStopTheHero() throws Exception {
        GameHost.hold(canvas, GameHost.LEFT, 1000);
        // One second of LEFT must stop at x 0 and leave the facing at 4, with no change of map
        // state.
        assertEquals(0, game.sprites.getCorners(game, hero())[0]);
        assertEquals(4, game.sprites.directions[hero()]);
        assertEquals(300, game.gameState);
    }

    @Test
    public void c_theLeftSoftKeyReloadsTheMap() throws Exception {
        // The offsets are saved before the title, so the resume can be checked against the exact
        // position.
        int x = game.sprites.offsetX[hero()];
        int y = game.sprites.offsetY[hero()];
        GameHost.press(canvas, GameHost.LEFT_SOFT);
        GameHost.waitFor("the title holding the game", new GameHost.Condition() {
            public boolean holds() {
                return game.gameState == 100 && game.hasSave;
            }
        });
        GameHost.press(canvas, GameHost.FIRE);
        GameHost.waitFor("the map again", new GameHost.Condition() {
            public boolean holds() {
                return game.gameState == 300;
            }
        });
        assertEquals(2, game.currentMapId);
        assertEquals(x, game.sprites.offsetX[hero()]);
        assertEquals(y, game.sprites.offsetY[hero()]);
    }

    @Test
    public void d_walkingInTheMonsterZoneMeetsAnEncounterAfterSevenSeconds() throws Exception {
        // Sleeps for whatever is left of 7.2 s since arrival. For example, 3000 ms already spent
        // leaves 4200 ms; max(0, …) avoids a negative sleep when the earlier tests took longer.
        Thread.sleep(Math.max(0, 7200 - (System.currentTimeMillis() - arrival)));
        canvas.keyPressed(GameHost.RIGHT);
        GameHost.waitFor("the battle", new GameHost.Condition() {
            public boolean holds() {
                return game.gameState == 500;
            }
        });
        canvas.keyReleased(GameHost.RIGHT);
        assertEquals(0, game.battleController.unitIds[0]);
    }

    @Test
    public void e_aStepRightAfterTheBattleStartsNone() throws Exception {
        GameHost.waitFor("the command", new GameHost.Condition() {
            public boolean holds() {
                return game.phase == 2;
            }
        });
        GameHost.settle(canvas);
        // Roll 99 lets the flight succeed, so the game returns to the map.
        GameHost.forceChance(game, 99);
        while (game.menuCursor != 5) {
            GameHost.press(canvas, GameHost.DOWN);
        }
        GameHost.press(canvas, GameHost.FIRE);
        GameHost.waitFor("the map after the flight", new GameHost.Condition() {
            public boolean holds() {
                return game.gameState == 300;
            }
        });
        int x = game.sprites.offsetX[hero()];
        // Half a second of RIGHT straight after the flight must move the hero and start no new
        // battle.
        GameHost.hold(canvas, GameHost.RIGHT, 500);
        assertTrue("the hero stepped", game.sprites.offsetX[hero()] > x);
        assertEquals(300, game.gameState);
    }
}
