/*
 * Tests the title's SMS pages and the recommend page by setting subState directly and then
 * pressing keys. Each send outcome is steered with the test Connection's static paid switch and
 * read back from its sent vector. Setup opens and closes the help page once before any test. All
 * tests share one canvas, and each leaves with right soft and expects subState 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The title's SMS pages (600-630) and the recommend page (700). Nothing in the game enters 600, 610 or 700,
 * so each test sets that page as its entry; all else goes through the keys. Sends go to the test-only
 * org.microemu.cldc.sms.Connection: unpaid (no connection, as in MicroEmulator) unless a test sets paid.
 */
public class SmsPagesTest {
    static GameCanvas2 canvas;
    static GameCanvas game;

    @BeforeClass
    public static void toTitle() throws Exception {
        canvas = GameHost.startAtTitle();
        game = canvas.renderer.game;
        // help page and back: the way the title empties the pages' texts
        for (int i = 0; i < 4; i++) {
            GameHost.press(canvas, GameHost.RIGHT);
        }
        GameHost.press(canvas, GameHost.FIRE);
        assertEquals(300, game.subState);
        GameHost.press(canvas, GameHost.RIGHT_SOFT);
        assertEquals(0, game.subState);
    }

    @Test
    public void smsPageReportsTheFailedSendAndThePaidOne() throws Exception {
        org.microemu.cldc.sms.Connection.paid = false;
        // Set by hand because no key path enters page 600.
        game.subState = 600;
        // Unpaid: the send fails when the connection is opened, and the page moves to 630 with the
        // failure line.
        GameHost.press(canvas, GameHost.FIRE);
        assertEquals(630, game.subState);
        assertEquals("发送失败。", game.textLines[0]);

        // Fire on the failure page returns to 600, so the same page can be sent again with paid
        // on.
        GameHost.press(canvas, GameHost.FIRE);
        assertEquals(600, game.subState);
        org.microemu.cldc.sms.Connection.paid = true;
        GameHost.press(canvas, GameHost.FIRE);
        assertEquals(620, game.subState);
        assertEquals("发送成功0条。", game.textLines[0]);
        // The test Connection stores each send as address, a space, then the payload, so the
        // number comes first.
        assertEquals("sms://10660000 10", org.microemu.cldc.sms.Connection.sent.lastElement());
        GameHost.press(canvas, GameHost.RIGHT_SOFT);
        assertEquals(0, game.subState);
    }

    @Test
    public void recommendPageSendsTheTypedNumber() throws Exception {
        org.microemu.cldc.sms.Connection.paid = true;
        game.subState = 700;
        type("13800000000");
        assertEquals("13800000000", new String(game.inputBuffer));
        GameHost.press(canvas, GameHost.LEFT_SOFT);
        assertEquals("sms://13800000000 0000", org.microemu.cldc.sms.Connection.sent.lastElement());
        GameHost.press(canvas, GameHost.RIGHT_SOFT);
        assertEquals(0, game.subState);
    }

    @Test
    public void digitEntryDeletesWithStarAndStaysInsideTheNumber() throws Exception {
        game.subState = 700;
        // Fourteen stars on an empty number leave inputPos at 0. The buffer shows eleven '*', its
        // length with '*' on each empty place.
        type("**************");
        assertEquals(0, game.inputPos);
        assertEquals("***********", new String(game.inputBuffer));
        // Twelve digits: the first eleven fill places 0 to 10, and the twelfth ('2') overwrites
        // place 10 while inputPos stays at 11, giving "12345678902".
        type("123456789012");
        assertEquals(11, game.inputPos);
        assertEquals("12345678902", new String(game.inputBuffer));
        // Two stars step back from 11 to 9 and turn places 9 and 10 back into '*'.
        type("**");
        assertEquals(9, game.inputPos);
        assertEquals("123456789**", new String(game.inputBuffer));
        // The profile's copy of the input is accepted with either '*' or a space after the nine
        // remaining digits.
        assertTrue(game.profile.inputs[0].startsWith("123456789*") || game.profile.inputs[0].startsWith("123456789 "));
        // Clears the number back to position 0 before leaving the page.
        type("**********");
        GameHost.press(canvas, GameHost.RIGHT_SOFT);
        assertEquals(0, game.subState);
    }

    private static void type(String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) {
            // A char passed to press widens to its code, so '1' is sent as 49.
            GameHost.press(canvas, keys.charAt(i));
        }
    }
}
