import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The map's SMS purchases (GameLoop case 300: buying = the mount, activating = the ticket). Nothing in the
 * game sets buying or activating, so each test sets the offer; sending and cancelling go through the keys.
 * Sends go to the test-only org.microemu.cldc.sms.Connection: unpaid (no connection, as in MicroEmulator)
 * unless a test sets paid.
 */
public class SmsPurchaseTest {
    static GameCanvas2 canvas;
    static GameCanvas game;

    @BeforeClass
    public static void newGame() throws Exception {
        canvas = GameHost.startOnMap();
        game = canvas.renderer.game;
    }

    @Test
    public void paidMountTakesTwoMessagesAndIsGrantedOnce() throws Exception {
        org.microemu.cldc.sms.Connection.paid = true;
        int mount = game.findItemIdByName("大雕的牌照");
        int sent = org.microemu.cldc.sms.Connection.sent.size();
        game.buying = true;
        GameHost.press(canvas, GameHost.LEFT_SOFT);
        assertEquals(2, game.maxBuys);
        assertEquals(1, game.readCount(2));
        assertTrue(game.multiBuy);
        assertEquals(0, game.getItemCount(mount));
        GameHost.press(canvas, GameHost.LEFT_SOFT);
        assertFalse(game.buying);
        assertFalse(game.multiBuy);
        assertEquals(0, game.readCount(2));
        assertEquals(1, game.getItemCount(mount));
        assertEquals(sent + 2, org.microemu.cldc.sms.Connection.sent.size());
        assertEquals("sms://10660000 12", org.microemu.cldc.sms.Connection.sent.lastElement());
        assertEquals(403, game.mode);
    }

    @Test
    public void unpaidSendGrantsNothingAndLeavesTheCounters() throws Exception {
        org.microemu.cldc.sms.Connection.paid = false;
        int ticket = game.findItemIdByName("船夫的旧船票");
        int before = game.readCount(3);
        game.activating = true;
        GameHost.press(canvas, GameHost.LEFT_SOFT);
        assertTrue(game.activating);
        assertEquals(before, game.readCount(3));
        assertEquals(0, game.getItemCount(ticket));
        GameHost.press(canvas, GameHost.RIGHT_SOFT);
        assertFalse(game.activating);
        assertEquals(300, game.gameState);
    }
}
