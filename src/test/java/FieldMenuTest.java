/*
 * Helpers press keys until the cursor, row or page shows the wanted item id, so the tests hold no
 * fixed row numbers. Gold and item counts carry over between tests: c_ leaves 80 gold, d_ and h_
 * change the sword counts that later tests read, and i_ gives the hero the profession that l_
 * relies on. Some tests write game fields directly (HP, profession, random, the SMS paid flag) and
 * restore the ones later tests depend on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The field menu (GameStateMachine, menu state game.menuState), opened on the map by the right soft key
 * (/Event-1 page 14, opcode 14). One game for the class: the tests run in name order, each starting
 * and ending on the main tabs, and buy what they need with the 100 gold of a new game, whose bag also holds
 * /Var's start items, a potion and a wooden sword.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldMenuTest {
    static GameCanvas2 canvas;
    static GameCanvas game;

    @BeforeClass
    public static void startOnMap() throws Exception {
        canvas = GameHost.startOnMap();
        game = canvas.renderer.game;
    }

    static void key(int code) throws InterruptedException {
        GameHost.press(canvas, code);
    }

    static int id(String name) {
        return game.findItemIdByName(name);
    }

    /** From the map or the main tabs: opens main tab n (0 商城 .. 5 转职, 6 炼制). */
    static void openTab(int n) throws InterruptedException {
        // The right soft key is pressed only from the map. From the main tabs the helper just
        // waits and moves the cursor.
        if (game.gameState == 300) {
            key(GameHost.RIGHT_SOFT);
        }
        GameHost.waitFor("the main tabs", new GameHost.Condition() {
            public boolean holds() {
                return game.gameState == 600 && game.menuState == 2;
            }
        });
        while (game.menuCursor != n) {
            key(GameHost.DOWN);
        }
        key(GameHost.FIRE);
    }

    /** Buys count of an item in the mall's gold tab, back on the main tabs. */
    static void buy(String name, int count) throws InterruptedException {
        openTab(0);
        key(GameHost.RIGHT);
        key(GameHost.RIGHT);
        // On the gold tab (two RIGHT presses), DOWN is pressed until the row holds the item. FIRE
        // opens the quantity, which starts at 1, so count 2 takes one RIGHT press. Two more FIRE
        // presses confirm the purchase, and the right soft key returns to the tabs.
        while (game.getShopItems()[game.tabRow] != id(name)) {
            key(GameHost.DOWN);
        }
        key(GameHost.FIRE);
        for (int i = 1; i < count; ++i) {
            key(GameHost.RIGHT);
        }
        key(GameHost.FIRE);
        key(GameHost.FIRE);
        key(GameHost.RIGHT_SOFT);
    }

    /** Item page of the item tab showing id, with the cursor on it. */
    static void pickItem(String name) throws InterruptedException {
        // Turns pages until the current page is non-empty and holds the id (&& binds before ||),
        // then moves the row cursor onto it.
        while (game.getPageIds(game.listPage).length == 0 || game.getPageIds(game.listPage)[0] != id(name)
                && indexOf(game.getPageIds(game.listPage), id(name)) < 0) {
            key(GameHost.RIGHT);
        }
        while (game.getPageIds(game.listPage)[game.itemIndex] != id(name)) {
            key(GameHost.DOWN);
        }
    }

    static int indexOf(int[] ids, int id) {
        // Linear search that returns the first index of id, or -1.
        for (int i = 0; i < ids.length; ++i) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void a_opensOnTheMapAndClosesBackToIt() throws Exception {
        key(GameHost.RIGHT_SOFT);
        assertEquals(600, game.gameState);
        assertEquals(2, game.menuState);
        key(GameHost.DOWN);
        assertEquals(1, game.menuCursor);
        // A right soft key press on the main tabs closes the menu straight back to map mode 401.
        key(GameHost.RIGHT_SOFT);
        assertEquals(300, game.gameState);
        assertEquals(401, game.mode);
    }

    @Test
    public void b_statusShowsTheMember() throws Exception {
        openTab(4);
        assertEquals(3, game.menuState);
        assertEquals(0, game.selected);
        assertTrue(game.battle.pivotY[0][0] > 0);
        // With a one-member party, RIGHT has no other member to move the selection to.
        key(GameHost.RIGHT);
        assertEquals("one member: the selection stays", 0, game.selected);
        key(GameHost.RIGHT_SOFT);
        assertEquals(2, game.menuState);
    }

    @Test
    public void c_goldShopBuysAQuantity() throws Exception {
        buy("\u836f\u6c34", 2);
        // Worked numbers: the start potion plus 2 bought gives 3, and 100 - 80 = 20 gold means 10
        // gold per potion.
        assertEquals(1 + 2, game.getItemCount(id("\u836f\u6c34")));
        assertEquals(80, game.getGold());
    }

    @Test
    public void d_equipmentEquipsAndTakesOff() throws Exception {
        buy("\u6728\u5251", 1);
        openTab(1);
        key(GameHost.FIRE);
        assertEquals(9, game.menuState);
        key(GameHost.FIRE);
        // Slot 0 of the hero's equipment row holds the worn item's id. One of the two swords
        // (start plus bought) stays in the bag.
        assertEquals(id("\u6728\u5251"), game.npcTable.slotIds[game.battle.unitIds[0]][0]);
        assertEquals(1, game.getItemCount(id("\u6728\u5251")));
        key(GameHost.FIRE);
        assertEquals(14, game.menuState);
        // In menu 14, two DOWN presses reach the take-off entry. The slot returns to -1 and the
        // sword returns to the bag, giving 2.
        key(GameHost.DOWN);
        key(GameHost.DOWN);
        key(GameHost.FIRE);
        assertEquals(-1, game.npcTable.slotIds[game.battle.unitIds[0]][0]);
        assertEquals(2, game.getItemCount(id("\u6728\u5251")));
        key(GameHost.RIGHT_SOFT);
    }

    @Test
    public void e_equipmentRefusesOtherClassesAndLowLevels() throws Exception {
        buy("\u6cd5\u6756", 1);
        buy("\u94c1\u7532", 1);
        openTab(1);
        key(GameHost.FIRE);
        while (game.getSlotItems(0)[game.skillIndex] != id("\u6cd5\u6756")) {
            key(GameHost.DOWN);
        }
        key(GameHost.FIRE);
        // Refusal screens: 24 for the wrong profession and 22 for too low a level, and slot 1
        // stays empty. The label strings are the expected messages.
        assertEquals("\u8be5\u804c\u4e1a\u65e0\u6cd5\u88c5\u5907", 24, game.menuState);
        key(GameHost.FIRE);
        key(GameHost.RIGHT_SOFT);
        key(GameHost.DOWN);
        key(GameHost.FIRE);
        key(GameHost.FIRE);
        assertEquals("\u7b49\u7ea7\u4e0d\u8db3", 22, game.menuState);
        assertEquals(-1, game.npcTable.slotIds[game.battle.unitIds[0]][1]);
        key(GameHost.FIRE);
        key(GameHost.RIGHT_SOFT);
        key(GameHost.RIGHT_SOFT);
    }

    @Test
    public void f_itemsUseEquipAndGoToTheBench() throws Exception {
        buy("\u7075\u8349", 2);
        openTab(2);
        // HP is set to 1 so the potion's heal is measurable: 1 + 50 = 51.
        game.battle.stats[0][0] = 1;
        pickItem("\u836f\u6c34");
        key(GameHost.FIRE);
        key(GameHost.FIRE);
        key(GameHost.FIRE);
        assertEquals(51, game.battle.stats[0][0]);
        assertEquals(2, game.getItemCount(id("\u836f\u6c34")));
        pickItem("\u6728\u5251");
        key(GameHost.FIRE);
        key(GameHost.FIRE);
        key(GameHost.FIRE);
        assertEquals(id("\u6728\u5251"), game.npcTable.slotIds[game.battle.unitIds[0]][0]);
        pickItem("\u7075\u8349");
        key(GameHost.FIRE);
        key(GameHost.FIRE);
        // Choosing the bench for an item opens the alchemy screen 11 with the item in bench slot
        // 0. Backing out must return it to the bag.
        assertEquals(11, game.menuState);
        assertEquals(id("\u7075\u8349"), game.partySlots[0]);
        key(GameHost.RIGHT_SOFT);
        assertEquals("back out: the bench gives the item back", 2, game.getItemCount(id("\u7075\u8349")));
    }

    /** Puts the row of each group onto the two bench slots and confirms: the result screen 18. */
    static void bench(String first, String second) throws InterruptedException {
        openTab(6);
        assertEquals(11, game.menuState);
        String[] names = {first, second};
        for (int slot = 0; slot < 2; ++slot) {
            key(GameHost.FIRE);
            // For each bench slot: RIGHT through the groups until one holds the id, DOWN to its
            // row, FIRE to place it, then DOWN to the next slot.
            while (indexOf(game.groups[game.groupIndex], id(names[slot])) < 0) {
                key(GameHost.RIGHT);
            }
            while (game.groups[game.groupIndex][game.rowIndex] != id(names[slot])) {
                key(GameHost.DOWN);
            }
            key(GameHost.FIRE);
            key(GameHost.DOWN);
        }
        key(GameHost.LEFT_SOFT);
        assertEquals(17, game.menuState);
        key(GameHost.FIRE);
        assertEquals(18, game.menuState);
    }

    @Test
    public void g_alchemyMergesTwoItemsByTheTable() throws Exception {
        bench("\u7075\u8349", "\u7075\u8349");
        assertTrue(game.merged);
        // Two herbs merge into a potion by the table, so the potions go 2 → 3 and the herbs go 2 →
        // 0.
        assertEquals(id("\u836f\u6c34"), game.mergeResult);
        assertEquals(3, game.getItemCount(id("\u836f\u6c34")));
        assertEquals(0, game.getItemCount(id("\u7075\u8349")));
        key(GameHost.FIRE);
        key(GameHost.RIGHT_SOFT);
    }

    @Test
    public void h_alchemyRefinesWithinTheChanceBounds() throws Exception {
        buy("\u5973\u5a32\u77f3", 1);
        buy("\u7cbe\u70bc\u77f3", 1);
        openTab(1);
        key(GameHost.FIRE);
        // Takes off the sword worn since f_, so both swords are in the bag for the refine.
        key(GameHost.DOWN);
        key(GameHost.DOWN);
        key(GameHost.FIRE);
        key(GameHost.RIGHT_SOFT);
        assertEquals(2, game.getItemCount(id("\u6728\u5251")));
        // 100%: the stone always refines
        bench("\u6728\u5251", "\u5973\u5a32\u77f3");
        assertEquals(id("+1\u6728\u5251"), game.mergeResult);
        assertEquals(1, game.getItemCount(id("+1\u6728\u5251")));
        key(GameHost.FIRE);
        key(GameHost.RIGHT_SOFT);
        // 50% with the highest roll fails, and the item drops back to its base
        java.util.Random random = game.random;
        // Only nextInt() is overridden, fixed at 198. The real generator is restored right after
        // bench so later tests roll normally.
        game.random = new java.util.Random() {
            public int nextInt() {
                return 198;
            }
        };
        bench("+1\u6728\u5251", "\u7cbe\u70bc\u77f3");
        game.random = random;
        assertTrue(!game.merged);
        assertEquals(2, game.getItemCount(id("\u6728\u5251")));
        // The failed refine leaves no +1 sword and two base swords.
        assertEquals(0, game.getItemCount(id("+1\u6728\u5251")));
        key(GameHost.FIRE);
        key(GameHost.RIGHT_SOFT);
    }

    @Test
    public void i_careerChangeToTheSecondClassReturnsTheEquipment() throws Exception {
        openTab(1);
        // Wears the sword first, to show that the career change hands it back.
        key(GameHost.FIRE);
        key(GameHost.FIRE);
        key(GameHost.RIGHT_SOFT);
        int hero = game.battle.unitIds[0];
        assertEquals(id("\u6728\u5251"), game.npcTable.slotIds[hero][0]);
        openTab(5);
        assertEquals(8, game.menuState);
        key(GameHost.DOWN);
        key(GameHost.FIRE);
        // Confirming the change goes through screens 21 and 26. The hero's profession becomes 1,
        // the weapon slot becomes -1, and the sword count becomes 2.
        assertEquals(21, game.menuState);
        key(GameHost.FIRE);
        assertEquals(26, game.menuState);
        assertEquals(1, game.npcTable.professionId[hero]);
        assertEquals(-1, game.npcTable.slotIds[hero][0]);
        assertEquals(2, game.getItemCount(id("\u6728\u5251")));
        key(GameHost.FIRE);
        key(GameHost.RIGHT_SOFT);
    }

    /** A member whose profession leads nowhere (村民, as the villager who joins): the list is empty and fire changes nothing. */
    @Test
    public void ib_careerChangeOffersNothingToAProfessionWithoutSuccessors() throws Exception {
        int hero = game.battle.unitIds[0];
        short profession = game.npcTable.professionId[hero];
        // The profession is written directly. subIndex -1 marks the empty successor list, and the
        // original value is put back at the end.
        game.npcTable.professionId[hero] = 3;
        openTab(5);
        assertEquals(-1, game.subIndex);
        key(GameHost.FIRE);
        key(GameHost.FIRE);
        assertEquals(8, game.menuState);
        assertEquals(3, game.npcTable.professionId[hero]);
        key(GameHost.RIGHT_SOFT);
        game.npcTable.professionId[hero] = profession;
    }

    @Test
    public void j_mallRefusesShortGoldUnpaidSmsAndSecondOnceOnlyGoods() throws Exception {
        int gold = game.getGold();
        openTab(0);
        key(GameHost.RIGHT);
        key(GameHost.RIGHT);
        // On the gold tab this sword must now be refused (screen 20), because of the gold left
        // after the earlier purchases.
        while (game.getShopItems()[game.tabRow] != id("\u6728\u5251")) {
            key(GameHost.DOWN);
        }
        key(GameHost.FIRE);
        assertEquals("not enough gold", 20, game.menuState);
        key(GameHost.FIRE);
        key(GameHost.RIGHT_SOFT);
        openTab(0);
        assertEquals("the mall opens on the SMS goods", 0, game.tabIndex);
        key(GameHost.RIGHT);
        key(GameHost.LEFT);
        assertEquals("left goes back to the SMS goods", 0, game.tabIndex);
        key(GameHost.DOWN);
        key(GameHost.DOWN);
        int goods = game.getItemIds()[game.tabRow];
        assertEquals("row 2 of the flagged version's goods", id("4\u500d\u7ecf\u9a8c"), goods);
        // A static flag of the emulator's SMS connection decides whether a send counts as paid.
        org.microemu.cldc.sms.Connection.paid = false;
        key(GameHost.FIRE);
        assertEquals(19, game.menuState);
        key(GameHost.LEFT_SOFT);
        // Unpaid: cancelling screen 19 returns to the mall screen 7 with none of the goods given.
        assertEquals("unpaid: back to the mall", 7, game.menuState);
        assertEquals(0, game.getItemCount(goods));
        org.microemu.cldc.sms.Connection.paid = true;
        try {
            key(GameHost.FIRE);
            key(GameHost.LEFT_SOFT);
            assertEquals(20, game.menuState);
            assertEquals(1, game.getItemCount(goods));
            key(GameHost.FIRE);
            key(GameHost.FIRE);
            // A second purchase of once-only goods must stop at screen 29 with the count still 1.
            assertEquals("once only", 29, game.menuState);
            assertEquals(1, game.getItemCount(goods));
        } finally {
            // Cleared in finally, so the flag is reset even when an assert in the try fails.
            org.microemu.cldc.sms.Connection.paid = false;
        }
        assertEquals("the gift is no gold", gold, game.getGold());
        assertEquals("the gift", 1, game.getItemCount(id("\u5b9d\u77f3")));
        key(GameHost.FIRE);
        key(GameHost.RIGHT_SOFT);
    }

    @Test
    public void k_exchangeTabSellsForTheGiftOnlyNotForGold() throws Exception {
        int gift = id("\u5b9d\u77f3");
        int sword = id("+3\u6728\u5251");
        // Too few gifts but enough gold shows that the exchange tab prices in gifts only.
        assertTrue(game.getItemCount(gift) < game.items.costs[sword]);
        assertTrue(game.getGold() >= game.items.costs[sword]);
        openTab(0);
        key(GameHost.RIGHT);
        assertEquals(1, game.tabIndex);
        while (game.getItemCounts()[game.tabRow] != sword) {
            key(GameHost.DOWN);
        }
        key(GameHost.FIRE);
        assertEquals("\u5b9d\u77f3\u4e0d\u8db3", 20, game.menuState);
        key(GameHost.FIRE);
        // Tops the gifts up to exactly the price, so after the exchange the gift count must be 0.
        game.addItem(gift, game.items.costs[sword] - game.getItemCount(gift));
        key(GameHost.FIRE);
        assertEquals(19, game.menuState);
        key(GameHost.FIRE);
        assertEquals(7, game.menuState);
        assertEquals(1, game.getItemCount(sword));
        assertEquals(0, game.getItemCount(gift));
        key(GameHost.RIGHT_SOFT);
    }

    /** 法杖 (法攻+5) on the 法师 of i_: the worn value counts in the stats and the next battle's, on map 2 too, until taken off. */
    @Test
    public void l_wornEquipmentRaisesTheStatsAndStaysOnAnotherMap() throws Exception {
        int hero = game.battle.unitIds[0];
        // Stat index 8 is used, and the first assert checks it against its display name.
        int magic = 8;
        assertEquals("\u6cd5\u653b", game.statNames[magic]);
        int before = game.battle.stats[0][magic];
        openTab(1);
        key(GameHost.FIRE);
        while (game.getSlotItems(0)[game.skillIndex] != id("\u6cd5\u6756")) {
            key(GameHost.DOWN);
        }
        key(GameHost.FIRE);
        // Equipping the staff must raise both stats and pivotY at index 8 by 5.
        assertEquals(before + 5, game.battle.stats[0][magic]);
        assertEquals(before + 5, game.battle.pivotY[0][magic]);
        key(GameHost.RIGHT_SOFT);
        key(GameHost.RIGHT_SOFT);
        // Moving to map 2 must keep the slot, the profession and the raised stat.
        GameHost.walkToMap2(canvas);
        assertEquals(id("\u6cd5\u6756"), game.npcTable.slotIds[hero][0]);
        assertEquals("still the 法师", 1, game.npcTable.professionId[hero]);
        assertEquals(before + 5, game.battle.stats[0][magic]);
        openTab(1);
        key(GameHost.FIRE);
        assertEquals(14, game.menuState);
        key(GameHost.DOWN);
        key(GameHost.DOWN);
        key(GameHost.FIRE);
        assertEquals(-1, game.npcTable.slotIds[hero][0]);
        assertEquals(before, game.battle.stats[0][magic]);
        assertEquals(before, game.battle.pivotY[0][magic]);
        key(GameHost.RIGHT_SOFT);
    }
}
