import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The map's SMS purchases (GameLoop case 300: buying = the mount, activating = the ticket), offered by the
 * event opcodes 22 and 23 that map 2's pages run on keys 1 and 3.
 * Sends go to the test-only org.microemu.cldc.sms.Connection: unpaid (no connection, as in MicroEmulator)
 * unless a test sets paid. Then the field menu's mall goods that do what their prompt announces.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsPurchaseTest {
    static GameCanvas2 canvas;
    static GameCanvas game;

    @BeforeClass
    public static void newGame() throws Exception {
        canvas = GameHost.startOnMap();
        game = canvas.renderer.game;
        // map 2, whose pages offer the mount on key 1 and the ticket on key 3
        GameHost.walkToMap2(canvas);
    }

    @Test
    public void a_paidMountTakesTwoMessagesAndIsGrantedOnce() throws Exception {
        org.microemu.cldc.sms.Connection.paid = true;
        int mount = game.findItemIdByName("黄金飞龙");
        int sent = org.microemu.cldc.sms.Connection.sent.size();
        GameHost.press(canvas, '1');
        assertTrue("key 1 on map 2 offers the mount", game.buying);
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
        while (game.mode != 401) {
            GameHost.press(canvas, GameHost.FIRE);
        }
    }

    @Test
    public void b_unpaidSendGrantsNothingAndLeavesTheCounters() throws Exception {
        org.microemu.cldc.sms.Connection.paid = false;
        int ticket = game.findItemIdByName("采集精灵");
        int before = game.readCount(3);
        GameHost.press(canvas, '3');
        assertTrue("key 3 on map 2 offers the ticket", game.activating);
        GameHost.press(canvas, GameHost.LEFT_SOFT);
        assertTrue(game.activating);
        assertEquals(before, game.readCount(3));
        assertEquals(0, game.getItemCount(ticket));
        GameHost.press(canvas, GameHost.RIGHT_SOFT);
        assertFalse(game.activating);
        assertEquals(300, game.gameState);
    }

    /** Buys the mall's SMS goods of row (one message) in the field menu with the connection paid, back on the map. */
    static void buyInTheMall(int row) throws Exception {
        GameHost.press(canvas, GameHost.RIGHT_SOFT);
        assertEquals(0, game.menuCursor);
        GameHost.press(canvas, GameHost.FIRE);
        while (game.tabRow != row) {
            GameHost.press(canvas, GameHost.DOWN);
        }
        org.microemu.cldc.sms.Connection.paid = true;
        try {
            GameHost.press(canvas, GameHost.FIRE);
            GameHost.press(canvas, GameHost.LEFT_SOFT);
            assertEquals("bought", 20, game.menuState);
        } finally {
            org.microemu.cldc.sms.Connection.paid = false;
        }
        GameHost.press(canvas, GameHost.FIRE);
        GameHost.press(canvas, GameHost.RIGHT_SOFT);
        GameHost.press(canvas, GameHost.RIGHT_SOFT);
        assertEquals(300, game.gameState);
    }

    /** 4倍经验, then down to map 1 and the villager's match: its two slimes give 150 exp (BattleTest), now four times. */
    @Test
    public void c_fourTimesExpMultipliesTheNextBattlesExp() throws Exception {
        buyInTheMall(2);
        assertEquals(4, game.expMultiplier);
        for (int i = 0; i < 40 && game.currentMapId != 1; i++) {
            GameHost.press(canvas, GameHost.DOWN);
        }
        GameHost.waitForPages(canvas);
        GameHost.hold(canvas, GameHost.DOWN, 1500);
        for (int i = 0; i < 6 && game.gameState == 300; i++) {
            GameHost.press(canvas, GameHost.FIRE);
        }
        BattleTest.canvas = canvas;
        BattleTest.game = game;
        BattleTest.waitPhase(2);
        BattleTest.attackUntilTheResults();
        assertTrue(game.victory);
        assertEquals(4 * 150, game.battle.stats[0][14]);
        while (game.gameState == 500) {
            GameHost.press(canvas, GameHost.FIRE);
        }
    }

    @Test
    public void d_tenLevelsRiseToTheProfessionsTopWithItsStats() throws Exception {
        int hero = game.battle.unitIds[0];
        int level = game.battle.stats[0][13];
        assertTrue(level > 1);
        buyInTheMall(6);
        Marker top = game.getProfession(game.npcTable.professionId[hero], 99);
        assertEquals(Math.min(top.maxLevel, level + 10), game.battle.stats[0][13]);
        assertEquals(top.stats[6], game.battle.pivotY[0][6]);
        assertEquals(game.battle.pivotY[0][0], game.battle.stats[0][0]);
    }
}
