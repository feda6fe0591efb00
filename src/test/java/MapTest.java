/*
 * Plays one new game on map 1 through tests that share the canvas and game made once in newGame.
 * The method names sort in run order, and each test starts where the previous one left the hero:
 * at the start position, then below the villager, then in the choice and dialogue, then back from
 * map 2. Changes to game fields go through GameHost.atPaint, between ticks of the game loop, so
 * that no tick sees them half done.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game, the map view, walking and talking to the villager of map 1 (one game, played in order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    static GameCanvas2 canvas;
    static GameCanvas game;

    @BeforeClass
    public static void newGame() throws Exception {
        canvas = GameHost.startOnMap();
        game = canvas.renderer.game;
    }

    /**
     * Slot of the player's sprite in the sprite arrays, used below as the hero.
     */
    static short hero() {
        return game.sprites.playerIndex;
    }

    @Test
    public void a_newGameShowsTheStartMapWithTheHeroAtTheStartPosition() {
        assertEquals(game.startMap, game.currentMapId);
        int[] box = game.sprites.getCorners(game, hero());
        // The middle of the corner box is the hero's position: corners (10, 20, 30, 40) give (20,
        // 30).
        assertEquals(game.startX, (box[0] + box[2]) / 2);
        assertEquals(game.startY, (box[1] + box[3]) / 2);
        assertEquals(2, game.startItems.length);
        for (int i = 0; i < game.startItems.length; i++) {
            assertEquals("one of each start item in the bag", 1, game.getItemCount(game.startItems[i]));
        }
        assertTrue("a tip of /Tips under the loading bar", game.profile.tipText.startsWith("提示"));
        // The whole log is the failure message, so a failing run shows what was printed.
        assertFalse(GameHost.log.toString(), GameHost.log.toString().contains("Exception"));
    }

    @Test
    public void b_theMapViewDrawsTheSortedSprites() throws Exception {
        // Paints a frame into an image of screen size on the event thread, between ticks, and
        // reads pixels from that image rather than from the display.
        final Image screen = Image.createImage(game.screenWidth, game.screenHeight);
        GameHost.atPaint(canvas, new Runnable() {
            public void run() {
                canvas.paint(screen.getGraphics());
            }
        });
        int[] pixel = new int[2];
        // Screen point 4 pixels right of and below the hero's offset, with the camera subtracted;
        // the second sample lies 40 pixels higher.
        int x = game.sprites.offsetX[hero()] - game.cameraX + 4;
        int y = game.sprites.offsetY[hero()] - game.cameraY + 4;
        screen.getRGB(pixel, 0, 1, x, y, 1, 1);
        screen.getRGB(pixel, 1, 1, x, y - 40, 1, 1);
        assertTrue("the hero is not drawn over the ground", pixel[0] != pixel[1]);
        boolean heroSorted = false;
        for (int i = 0; i < game.fieldObjs.length; i++) {
            heroSorted |= game.fieldObjs[i] == hero();
        }
        assertTrue(heroSorted);
    }

    /** A new screen size drops the map's off-screen buffer (initBuffer); the next frame makes it again. */
    @Test
    public void b1_theMapBufferIsMadeAgainAfterANewScreenSize() throws Exception {
        GameHost.atPaint(canvas, new Runnable() {
            public void run() {
                game.initBuffer();
            }
        });
        // settle waits until two more ticks have begun, so a whole frame has run since initBuffer.
        GameHost.settle(canvas);
        assertTrue(game.offscreen != null);
    }

    @Test
    public void b2_fireAwayFromTheVillagerOpensNothing() throws Exception {
        GameHost.press(canvas, GameHost.FIRE);
        assertEquals(401, game.mode);
        assertEquals(0, game.queueCount);
    }

    @Test
    public void b3_theHiddenKeySequenceOfRow5Gives500Gold() throws Exception {
        int gold = game.getItemCount(0);
        // Characters serve as key codes here, so each press sends the char's value, such as 42 for
        // '*'.
        int[] keys = {'*', '#', '*', '#', '1', '3', '7', '9', '0', '5'};
        for (int i = 0; i < keys.length; i++) {
            GameHost.press(canvas, keys[i]);
        }
        assertEquals(gold + 500, game.getItemCount(0));
        // The position in the sequence is back at 0 after the last key.
        assertEquals(0, game.bonusKeyPos);
    }

    @Test
    public void b4_aStepWithOnlyGoldHeldHealsNobody() throws Exception {
        // With this stat set to 1, any healing during the step would raise it.
        game.battle.stats[0][0] = 1;
        GameHost.hold(canvas, GameHost.DOWN, 150);
        assertEquals(1, game.battle.stats[0][0]);
    }

    /** A removable sprite whose animation plays a finite number of cycles leaves the map after them (here the villager, put back after). */
    @Test
    public void b5_aRemovableAnimationOfOneCycleLeavesTheMap() throws Exception {
        // Slot 2 holds the villager; its object id, animation state and loop count are kept so
        // they can be put back, since c_ and later tests need the villager in slot 2.
        final short villager = game.sprites.objectIds[2];
        final short def = game.npcTable.currentState[game.sprites.spriteIds[2]];
        final byte cycles = game.imageInfo.maxLoops[def];
        GameHost.atPaint(canvas, new Runnable() {
            public void run() {
                // Both changes are made in one atPaint, so no tick sees one without the other.
                game.imageInfo.maxLoops[def] = 1;
                game.sprites.removable[2] = true;
            }
        });
        GameHost.waitFor("the villager's one cycle to end", new GameHost.Condition() {
            public boolean holds() {
                // The test takes a negative object id as the sprite having left the map.
                return game.sprites.objectIds[2] < 0;
            }
        });
        GameHost.atPaint(canvas, new Runnable() {
            public void run() {
                game.imageInfo.maxLoops[def] = cycles;
                game.sprites.removable[2] = false;
                game.sprites.objectIds[2] = villager;
            }
        });
    }

    @Test
    public void b5_theFadeFromWhiteRunsItsEightSteps() throws Exception {
        GameHost.atPaint(canvas, new Runnable() {
            public void run() {
                // Restarts the fade at step 0 and sets its flag; the loop clears the flag when
                // done, and the step must then be 8.
                game.fadeStep = 0;
                game.effectFlags[12] = true;
            }
        });
        GameHost.waitFor("the fade from white ends", new GameHost.Condition() {
            public boolean holds() {
                return !game.effectFlags[12];
            }
        });
        assertEquals(8, game.fadeStep);
    }

    @Test
    public void c_upWalksTheHeroUntilTheVillagerBlocksTheWay() throws Exception {
        int y = game.sprites.offsetY[hero()];
        // 1.5 s of walking up is long enough to reach the villager, who stops the hero.
        GameHost.hold(canvas, GameHost.UP, 1500);
        int[] heroBox = game.sprites.getRect(game, hero());
        int[] villagerBox = game.sprites.getRect(game, 2);
        assertTrue(game.sprites.offsetY[hero()] < y);
        // The villager's edge at index 3 must equal the hero's at index 1, so the two touch
        // without overlap.
        assertEquals("stops right below the villager", villagerBox[3], heroBox[1]);
        // Walking up leaves the hero facing direction 2, toward the villager, which d_ needs in
        // order to talk.
        assertEquals(2, game.sprites.directions[hero()]);
    }

    @Test
    public void d_fireFacingTheVillagerOpensTheChoice() throws Exception {
        GameHost.press(canvas, GameHost.FIRE);
        assertEquals(411, game.mode);
        assertTrue(game.menu.paragraphs[0].toString().startsWith("村民"));
    }

    @Test
    public void e_theSecondChoiceGivesTheGiftAndItsDialogue() throws Exception {
        int gold = game.getItemCount(0);
        int potions = game.getItemCount(1);
        // DOWN moves to the second choice before FIRE picks it; mode 403 is the dialogue that
        // follows.
        GameHost.press(canvas, GameHost.DOWN);
        GameHost.press(canvas, GameHost.FIRE);
        assertEquals(403, game.mode);
        assertEquals(gold + 50, game.getItemCount(0));
        assertEquals(potions + 2, game.getItemCount(1));
        // At most four fires page through the dialogue; the loop stops once walking mode 401 is
        // back.
        for (int i = 0; i < 4 && game.mode != 401; i++) {
            GameHost.press(canvas, GameHost.FIRE);
        }
        assertEquals(401, game.mode);
        assertEquals(300, game.gameState);
    }

    /** Up to map 2 and down again: the hero who walked in is the only sprite of his Npc on map 1; then down to the villager. */
    @Test
    public void eb_afterMap2AndBackOneHeroStandsOnMap1() throws Exception {
        GameHost.walkToMap2(canvas);
        for (int i = 0; i < 40 && game.currentMapId != 1; i++) {
            GameHost.press(canvas, GameHost.DOWN);
        }
        GameHost.waitForPages(canvas);
        int heroes = 0;
        for (int i = 0; i < game.sprites.objectIds.length; i++) {
            // Counts live slots (object id 0 or more) of kind 3 showing the current character; a
            // hero left over from before the trip would make two.
            if (game.sprites.objectIds[i] >= 0 && game.sprites.kind[i] == 3 && game.sprites.spriteIds[i] == game.currentCharId) {
                heroes++;
            }
        }
        assertEquals(1, heroes);
        // Walks down from map 1's top edge back to the villager for f_.
        GameHost.hold(canvas, GameHost.DOWN, 1500);
    }

    @Test
    public void f_theFirstChoiceStartsABattle() throws Exception {
        GameHost.waitForPages(canvas);
        GameHost.press(canvas, GameHost.FIRE);
        assertEquals(411, game.mode);
        // DOWN then UP puts the cursor back on the first choice.
        GameHost.press(canvas, GameHost.DOWN);
        GameHost.press(canvas, GameHost.UP);
        GameHost.press(canvas, GameHost.FIRE);
        // The battle begins some ticks after the choice, so it is awaited rather than asserted at
        // once.
        GameHost.waitFor("the battle", new GameHost.Condition() {
            public boolean holds() {
                return game.gameState == 500;
            }
        });
    }
}
