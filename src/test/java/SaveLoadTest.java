/*
 * Plays one game through save and load. MethodSorters.NAME_ASCENDING with the a_ to f_ prefixes
 * fixes the run order, and each test builds on what the previous left: the save in slot 1, the
 * hero's place and the map. Helpers press keys and then wait on gameState, menuState, subState or
 * mode before the next press. Positions come from the player slot's offsets in the sprite tables.
 * The last test restarts the MIDlet and replaces the shared canvas and game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Saving from the field menu and loading from the title, in one host with MicroEmulator's in-memory record store.
 * A new JVM would start with an empty store, so loading is done from the title reached inside the running program
 * (the map's left soft key), and last from a new start of the MIDlet in the same host (GameHost.restart).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
    static GameCanvas2 canvas;
    static GameCanvas game;
    /**
     * Recorded by a_ just before saving and compared by b_ after the load.
     */
    static int savedMap, savedX, savedY;
    static short[] savedItems;
    static int[] savedCounts;

    @BeforeClass
    public static void newGame() throws Exception {
        canvas = GameHost.startAtTitle();
        game = canvas.renderer.game;
        GameHost.press(canvas, GameHost.FIRE);
        waitForMap();
    }

    /**
     * gameState 300 with mode 401 counts as the map being ready. settle runs before the test goes
     * on, so the next key meets a steady map.
     */
    static void waitForMap() throws InterruptedException {
        GameHost.waitFor("the map", new GameHost.Condition() {
            public boolean holds() {
                return game.gameState == 300 && game.mode == 401;
            }
        });
        GameHost.settle(canvas);
    }

    /**
     * The save path passes through menu states 2, 6, 12, 27 and back to 6. Each one is awaited, so
     * no press lands on a screen that is still changing.
     */
    static void waitForMenu(final int state) throws InterruptedException {
        GameHost.waitFor("menu state " + state, new GameHost.Condition() {
            public boolean holds() {
                return game.gameState == 600 && game.menuState == state;
            }
        });
    }

    static int x() {
        return game.sprites.offsetX[game.sprites.playerSlot];
    }

    static int y() {
        return game.sprites.offsetY[game.sprites.playerSlot];
    }

    /** Field menu, tab 存档, slot `slot`, confirm; back on the map afterwards. */
    static void saveTo(int slot) throws InterruptedException {
        GameHost.press(canvas, GameHost.RIGHT_SOFT);
        waitForMenu(2);
        while (game.menuCursor != 3) {
            GameHost.press(canvas, GameHost.DOWN);
        }
        GameHost.press(canvas, GameHost.FIRE);
        waitForMenu(6);
        // The slot is reached by counting down presses, which assumes the cursor stands on slot 0
        // when the save tab opens.
        for (int i = 0; i < slot; i++) {
            GameHost.press(canvas, GameHost.DOWN);
        }
        GameHost.press(canvas, GameHost.FIRE);
        waitForMenu(12);
        GameHost.press(canvas, GameHost.FIRE);
        waitForMenu(27);
        GameHost.press(canvas, GameHost.FIRE);
        waitForMenu(6);
        // Two right soft presses lead back out: from state 6 to 2, then to the map.
        GameHost.press(canvas, GameHost.RIGHT_SOFT);
        waitForMenu(2);
        GameHost.press(canvas, GameHost.RIGHT_SOFT);
        waitForMap();
    }

    /** One press: a few steps, short of the sign at the bottom edge of map 1. */
    static void walk(int key) throws InterruptedException {
        GameHost.press(canvas, key);
    }

    /** Map, left soft key: the title menu, holding the game. */
    static void toTitle() throws InterruptedException {
        GameHost.press(canvas, GameHost.LEFT_SOFT);
        GameHost.waitFor("the title menu holding the game", new GameHost.Condition() {
            public boolean holds() {
                // subState 0 is the title's menu; hasSave must also be true because the title was
                // reached from a running game.
                return game.gameState == 100 && game.subState == 0 && game.hasSave;
            }
        });
    }

    static void loadSlot(int slot) throws InterruptedException {
        while (game.menuIndex != 1) {
            GameHost.press(canvas, GameHost.RIGHT);
        }
        GameHost.press(canvas, GameHost.FIRE);
        assertEquals(100, game.subState);
        // Steps toward the wanted slot from either side, so it works whatever slotIndex the page
        // opens with.
        while (game.slotIndex != slot) {
            GameHost.press(canvas, game.slotIndex < slot ? GameHost.DOWN : GameHost.UP);
        }
        GameHost.press(canvas, GameHost.FIRE);
    }

    @Test
    public void a_savesTheGameIntoTheChosenSlot() throws Exception {
        walk(GameHost.RIGHT);
        savedMap = game.currentMapId;
        savedX = x();
        savedY = y();
        // Cloned so that later changes to the bag cannot alter the snapshot that b_ compares.
        savedItems = (short[]) game.bagItemIds.clone();
        savedCounts = (int[]) game.bagItemCounts.clone();
        saveTo(1);
        assertEquals("空存档", game.saveSlotNames[0]);
        // Only slot 1 takes a name, starting with the map title and "["; slots 0 and 2 keep the
        // empty-slot name.
        assertTrue(game.saveSlotNames[1], game.saveSlotNames[1].startsWith(game.mapTitle + "["));
        assertEquals("空存档", game.saveSlotNames[2]);
    }

    @Test
    public void b_loadsTheSavedGameFromTheTitle() throws Exception {
        walk(GameHost.DOWN);
        // Makes sure the hero moved, so matching values after the load come from the save and not
        // from standing still.
        assertNotEquals("the hero did not walk", savedY, y());
        toTitle();
        loadSlot(1);
        waitForMap();
        assertEquals(savedMap, game.currentMapId);
        assertEquals(savedX, x());
        assertEquals(savedY, y());
        assertArrayEquals(savedItems, game.bagItemIds);
        assertArrayEquals(savedCounts, game.bagItemCounts);
        // The whole log serves as the failure message; it must hold no "RMS:" text.
        assertTrue(GameHost.log.toString(), GameHost.log.toString().indexOf("RMS:") < 0);
    }

    @Test
    public void c_continueResumesTheGameHeldInMemory() throws Exception {
        walk(GameHost.LEFT);
        int x = x();
        toTitle();
        // Fire on the title resumes the game held in memory without loading. The expected x is
        // therefore the one just walked to, not savedX.
        GameHost.press(canvas, GameHost.FIRE);
        waitForMap();
        assertEquals(x, x());
        assertEquals(savedMap, game.currentMapId);
    }

    @Test
    public void d_anEmptySlotCannotBeLoaded() throws Exception {
        toTitle();
        loadSlot(0);
        // Loading the empty slot keeps the title's load page open (gameState 100, subState 100).
        assertEquals(100, game.gameState);
        assertEquals(100, game.subState);
        // The first right soft leaves the load page, the second leaves the title for the held
        // game's map.
        GameHost.press(canvas, GameHost.RIGHT_SOFT);
        GameHost.press(canvas, GameHost.RIGHT_SOFT);
        waitForMap();
    }

    @Test
    public void e_savingOverASlotReplacesIt() throws Exception {
        // Moves to a new y and saves over slot 1, then walks away. Loading that slot must restore
        // the new y, which shows the second save replaced the first.
        walk(GameHost.UP);
        int y = y();
        assertNotEquals(savedY, y);
        saveTo(1);
        walk(GameHost.DOWN);
        toTitle();
        loadSlot(1);
        waitForMap();
        assertEquals(y, y());
    }

    /** Saved on map 2, the program closed and started again, holding no game: the slot loads the hero, his items and place. */
    @Test
    public void f_aGameSavedOnMap2LoadsAfterARestart() throws Exception {
        GameHost.walkToMap2(canvas);
        int x = x();
        int y = y();
        short[] items = (short[]) game.bagItemIds.clone();
        int[] counts = (int[]) game.bagItemCounts.clone();
        saveTo(2);
        // Restarts the MIDlet in the same host, so the in-memory store keeps slot 2. hasSave is
        // false because no game is held yet.
        canvas = GameHost.toTitle(GameHost.restart(), GameHost.FIRE);
        game = canvas.renderer.game;
        assertFalse(game.hasSave);
        loadSlot(2);
        waitForMap();
        assertEquals(2, game.currentMapId);
        assertEquals(x, x());
        assertEquals(y, y());
        assertArrayEquals(items, game.bagItemIds);
        assertArrayEquals(counts, game.bagItemCounts);
    }
}
