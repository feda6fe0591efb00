/*
 * Checks that the track the game names is the one SoundPlayer plays, and that the title's sound
 * page (item 3, subState 200) switches it. SoundPlayer's private fields current, players and names
 * are read by reflection to find the running Player and its name. All tests share one canvas set
 * up once. Each test first switches sound on, so none depends on what an earlier test left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Music: the game names the track (currentTrack, trackLoops), SoundPlayer plays it; the title's sound page switches it. */
public class MusicTest {
    static GameCanvas2 canvas;
    static GameCanvas game;

    @BeforeClass
    public static void toTitleWithSound() throws Exception {
        canvas = GameHost.startAtTitle(GameHost.RIGHT_SOFT);
        game = canvas.renderer.game;
    }

    @Test
    public void soundPlayerPlaysTheTrackTheGameNames() throws Exception {
        switchSound(GameHost.UP);
        assertEquals("sound1.mid", game.currentTrack);
        assertEquals(-1, game.trackLoops);
        assertNotNull("no player for the menu track", playing());
        assertEquals(game.currentTrack, name());
    }

    @Test
    public void soundSwitchStopsThePlayerAndKeepsItSilent() throws Exception {
        switchSound(GameHost.UP);
        assertNotNull(playing());
        switchSound(GameHost.DOWN);
        assertFalse(game.soundPlayer.enabled);
        // Waits half a second before looking, so a stop that lands after the key press is still
        // seen.
        Thread.sleep(500);
        assertNull("a player still runs with the sound off", playing());
        switchSound(GameHost.UP);
        assertTrue(game.soundPlayer.enabled);
        assertNotNull(playing());
    }

    @Test
    public void aTrackOfAnotherKindStopsThePlayerItReplaces() throws Exception {
        switchSound(GameHost.UP);
        Player menu = playing();
        assertNotNull(menu);
        // A .wav name after the .mid menu track: the Player it replaces must have reached CLOSED,
        // not merely stopped.
        game.soundPlayer.play("sound1.wav", -1);
        assertEquals("the menu music is released", Player.CLOSED, menu.getState());
        // Puts the menu track back so later tests find the usual player.
        game.soundPlayer.play(game.menuTrack, -1);
    }

    /** Title item 3 is the sound page: up = on, down = off, fire confirms. */
    private static void switchSound(int key) throws Exception {
        while (game.menuIndex != 3) {
            GameHost.press(canvas, GameHost.RIGHT);
        }
        // Fire on item 3 must open the sound page (200). The chosen key then sets the switch, and
        // fire returns to the menu (0).
        GameHost.press(canvas, GameHost.FIRE);
        assertEquals(200, game.subState);
        GameHost.press(canvas, key);
        GameHost.press(canvas, GameHost.FIRE);
        assertEquals(0, game.subState);
    }

    /**
     * Reads a private SoundPlayer field by name; renaming that field makes the lookup throw
     * NoSuchFieldException.
     */
    private static Object field(String name) throws Exception {
        Field f = SoundPlayer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(game.soundPlayer);
    }

    private static Player playing() throws Exception {
        int current = ((Integer) field("current")).intValue();
        Player[] players = (Player[]) field("players");
        // A negative current index or a missing array both mean that nothing plays, so null is
        // returned.
        return current < 0 || players == null ? null : players[current];
    }

    private static String name() throws Exception {
        // Indexes names with current without a range check, so it is called only after playing()
        // was asserted non-null.
        return ((String[]) field("names"))[((Integer) field("current")).intValue()];
    }
}
