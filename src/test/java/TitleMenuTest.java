/*
 * Tests the title menu by key presses on one shared canvas. choose moves the selection right until
 * it reaches the wanted item, then presses the given key. After each test, backToTitle presses
 * right soft once if a page is open and then requires subState 0, so every test starts on the
 * menu. Pages checked are load (item 1, 100), sound (3, 200), help (4, 300) and about (5, 400).
 * The seven items wrap, and pausing is driven through hideNotify while game.frame is watched.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The title menu, its load, help and about pages, pause and resume. */
public class TitleMenuTest {
    static GameCanvas2 canvas;
    static GameCanvas game;

    @BeforeClass
    public static void toTitle() throws Exception {
        canvas = GameHost.startAtTitle();
        game = canvas.renderer.game;
    }

    @After
    public void backToTitle() throws Exception {
        // A single right soft press: a test that left a page two levels deep would fail the assert
        // below.
        if (game.subState != 0) {
            GameHost.press(canvas, GameHost.RIGHT_SOFT);
        }
        assertEquals(0, game.subState);
    }

    /** Moves the selection to an item with the right key and chooses it with the given key. */
    private static void choose(int index, int key) throws Exception {
        // Moves only rightward and relies on the wrap to reach items below the current one.
        while (game.menuIndex != index) {
            GameHost.press(canvas, GameHost.RIGHT);
        }
        GameHost.press(canvas, key);
    }

    @Test
    public void leftRightMoveTheSelectionAndFireOrLeftSoftChoose() throws Exception {
        int index = game.menuIndex;
        GameHost.press(canvas, GameHost.RIGHT);
        // Modulo 7 because the selection wraps: from item 6, right gives 0.
        assertEquals((index + 1) % 7, game.menuIndex);
        GameHost.press(canvas, GameHost.LEFT);
        assertEquals(index, game.menuIndex);
        choose(1, GameHost.FIRE);
        assertEquals("fire opens the load page", 100, game.subState);
        GameHost.press(canvas, GameHost.RIGHT_SOFT);
        choose(3, GameHost.LEFT_SOFT);
        assertEquals("left soft opens the sound page", 200, game.subState);
    }

    @Test
    public void selectionWrapsAroundTheSevenItems() throws Exception {
        // Reaches item 0, then left wraps to the last item, 6; right then wraps back to 0.
        choose(0, GameHost.LEFT);
        assertEquals(6, game.menuIndex);
        GameHost.press(canvas, GameHost.RIGHT);
        assertEquals(0, game.menuIndex);
    }

    @Test
    public void loadPageListsTheEmptySlotsAndGoesBack() throws Exception {
        choose(1, GameHost.FIRE);
        assertEquals(100, game.subState);
        // lastSaveSlot is the last index, so 2 means three slots, 0 to 2, all empty in a fresh
        // program.
        assertEquals(3, game.lastSaveSlot + 1);
        for (int i = 0; i <= game.lastSaveSlot; i++) {
            assertEquals("空存档", game.saveSlotNames[i]);
        }
        // Set directly so the down press starts from a known slot and must give 1.
        game.slotIndex = 0;
        GameHost.press(canvas, GameHost.DOWN);
        assertEquals(1, game.slotIndex);
        GameHost.press(canvas, GameHost.RIGHT_SOFT);
        assertEquals(0, game.subState);
    }

    @Test
    public void helpAndAboutShowTheirTextsPagedByUpAndDown() throws Exception {
        // A separate loader reads the same Help and Search resources, which are then compared with
        // the joined page lines.
        ResourceLoader loader = new ResourceLoader(game);
        choose(4, GameHost.FIRE);
        assertEquals(300, game.subState);
        assertEquals(loader.readResourceText("Help"), join(game.textLines));
        assertTrue("the help text is longer than a page", game.canScrollDown());
        GameHost.press(canvas, GameHost.DOWN);
        // One down press scrolls by a single line, and up brings it back to 0.
        assertEquals(1, game.scrollStart);
        GameHost.press(canvas, GameHost.UP);
        assertEquals(0, game.scrollStart);
        GameHost.press(canvas, GameHost.RIGHT_SOFT);
        assertEquals(0, game.subState);
        choose(5, GameHost.FIRE);
        assertEquals(400, game.subState);
        assertEquals(loader.readResourceText("Search"), join(game.textLines));
    }

    @Test
    public void hiddenGamePausesUntilTheRightSoftKey() throws Exception {
        int index = game.menuIndex;
        // Called directly, as the platform does when the canvas is hidden.
        canvas.hideNotify();
        assertTrue(game.paused);
        // The short sleep lets a frame already under way finish before frame is sampled.
        Thread.sleep(100);
        int frame = game.frame;
        GameHost.press(canvas, GameHost.RIGHT);
        // An unchanged frame count shows the loop did not run; the final check shows the right
        // press also left menuIndex alone.
        assertEquals("the game loop ran while paused", frame, game.frame);
        GameHost.press(canvas, GameHost.RIGHT_SOFT);
        // A final copy for the anonymous Condition to capture.
        final int pausedFrame = frame;
        GameHost.waitFor("the right soft key resumes the game loop", new GameHost.Condition() {
            public boolean holds() {
                return !game.paused && game.frame > pausedFrame;
            }
        });
        assertEquals("a key pressed while paused moved the menu", index, game.menuIndex);
    }

    /**
     * Joins with no separator, so the match with the whole resource text holds only if splitting
     * it into lines neither dropped nor added characters.
     */
    private static String join(String[] lines) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }
}
