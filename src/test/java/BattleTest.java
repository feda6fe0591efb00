/*
 * Plays one continuous game through the villager's sparring battle. The tests run in name order,
 * and each one picks up the battle or map state that the one before it left. The helpers press
 * keys through GameHost, then wait on gameState 500 and the battle phase before anything is
 * asserted. forceChance pins the rolls so that damage, dodges, criticals and flight come out the
 * same on every run. Later tests build on earlier wins: i_ needs h_'s victory, and ia_ and j_
 * start from what the wins left behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The villager's sparring match (event opcode 9, two slimes): commands, shop, results, one game in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * Static because JUnit 4 creates a new instance for each test method, and the tests share one
     * running game.
     */
    static GameCanvas2 canvas;
    static GameCanvas game;

    @BeforeClass
    public static void newGameOnTheMap() throws Exception {
        canvas = GameHost.startOnMap();
        game = canvas.renderer.game;
    }

    /** Walks up to the villager (or stays facing him) and picks 切磋 in his choice. */
    static void talkToTheVillager() throws Exception {
        // Holding UP for 1.5 s walks to the villager. FIRE then pages through his talk while the
        // map state 300 lasts, with at most six presses, so a battle that never starts fails in
        // waitPhase rather than looping here.
        GameHost.hold(canvas, GameHost.UP, 1500);
        for (int i = 0; i < 6 && game.gameState == 300; i++) {
            GameHost.press(canvas, GameHost.FIRE);
        }
        waitPhase(2);
    }

    /** Waits for the phase and until the tick that entered it has ended (a phase is set before its results). */
    static void waitPhase(final int phase) throws Exception {
        GameHost.waitFor("battle phase " + phase, new GameHost.Condition() {
            public boolean holds() {
                return game.gameState == 500 && game.phase == phase;
            }
        });
        // Without settle, the caller could read stats in the middle of the tick that is still
        // applying the phase's results.
        GameHost.settle(canvas);
    }

    /** Waits until the round is over: the next command (phase 2) or the results (phase 8). */
    static void waitRound() throws Exception {
        GameHost.waitFor("the round", new GameHost.Condition() {
            public boolean holds() {
                // Checks only the phase, not gameState, so it also ends on the results screen of a
                // battle that is about to close.
                return game.phase == 2 || game.phase == 8;
            }
        });
        GameHost.settle(canvas);
    }

    /** Moves the command cursor (0 attack .. 5 flee) and confirms it. */
    static void command(int index) throws Exception {
        while (game.menuCursor != index) {
            GameHost.press(canvas, GameHost.DOWN);
        }
        GameHost.press(canvas, GameHost.FIRE);
    }

    /** Attacks round after round until the battle ends in its results (phase 8). */
    static void attackUntilTheResults() throws Exception {
        // One round: attack (0), wait for the target phase 5, confirm the target, then wait until
        // the next command or the results.
        while (game.phase != 8) {
            command(0);
            waitPhase(5);
            GameHost.press(canvas, GameHost.FIRE);
            waitRound();
        }
    }

    static void forceChance(int value) {
        GameHost.forceChance(game, value);
    }

    static int hp(int slot) {
        // Column 0 of a unit's stats row is read as HP. Party members come first, and the enemies
        // start at index partySize.
        return game.battle.stats[slot][0];
    }

    static int enemiesHp() {
        // Exactly two enemy slots are summed, so at the start both slimes together give the 80
        // that a_ expects.
        return hp(game.battle.partySize) + hp(game.battle.partySize + 1);
    }

    @Test
    public void a_villagersChoiceStartsTheBattleWithTwoSlimes() throws Exception {
        talkToTheVillager();
        // Both enemy slots must hold unit id 0, the slime.
        assertEquals(0, game.battle.unitIds[game.battle.partySize]);
        assertEquals(0, game.battle.unitIds[game.battle.partySize + 1]);
        assertTrue(hp(0) > 0 && enemiesHp() == 80);
    }

    @Test
    public void b_fleeIsRefusedInTheScriptedBattle() throws Exception {
        // Command 5 is flee. A refusal shows as staying in battle at the command phase with the
        // hero still active.
        command(5);
        assertEquals(500, game.gameState);
        assertEquals(2, game.phase);
        assertEquals(0, game.activeIdx);
    }

    @Test
    public void c_skillCostsMpAndHurtsTheTarget() throws Exception {
        // Column 1 of the hero's stats row is read as MP, and the skill must take exactly 3 of it.
        int mp = game.battle.stats[0][1];
        int enemies = enemiesHp();
        // Skill path: phase 3 picks the skill, FIRE goes to target phase 5, and FIRE again
        // resolves the round back to phase 2.
        command(1);
        waitPhase(3);
        GameHost.press(canvas, GameHost.FIRE);
        waitPhase(5);
        GameHost.press(canvas, GameHost.FIRE);
        waitPhase(2);
        assertEquals(mp - 3, game.battle.stats[0][1]);
        assertTrue(enemiesHp() < enemies);
    }

    @Test
    public void d_goldShopSellsAndRefusesBeyondTheGoldAndTheSmsTabIsUnpaid() throws Exception {
        // Command 4 opens the shop in phase 9. The first item id is taken from the tab that is
        // open when the shop starts.
        command(4);
        waitPhase(9);
        int sms = game.getItemIds()[0];
        GameHost.press(canvas, GameHost.FIRE);
        waitPhase(10);
        // Cancelling the confirmation (phase 10) with the left soft key returns to phase 9 and
        // must leave that good's count at 0.
        GameHost.press(canvas, GameHost.LEFT_SOFT);
        waitPhase(9);
        assertEquals(0, game.getItemCount(sms));
        // Two RIGHT presses reach tab 2, the gold tab.
        GameHost.press(canvas, GameHost.RIGHT);
        GameHost.press(canvas, GameHost.RIGHT);
        assertEquals(2, game.tabIndex);
        int gold = game.getGold();
        // Buying goes through phases 12 and 10 before returning to 9. The asserts expect one more
        // potion for 10 gold.
        GameHost.press(canvas, GameHost.FIRE);
        waitPhase(12);
        GameHost.press(canvas, GameHost.FIRE);
        waitPhase(10);
        GameHost.press(canvas, GameHost.FIRE);
        waitPhase(9);
        assertEquals("the start potion and the one bought", 2, game.getItemCount(1));
        assertEquals(gold - 10, game.getGold());
        GameHost.press(canvas, GameHost.DOWN);
        // Buys from the next row while at least 50 gold is left, three FIRE presses per purchase.
        // The following attempt is expected to hit the refusal in phase 11.
        for (int i = 0; game.getGold() >= 50; i++) {
            GameHost.press(canvas, GameHost.FIRE);
            GameHost.press(canvas, GameHost.FIRE);
            GameHost.press(canvas, GameHost.FIRE);
            waitPhase(9);
        }
        gold = game.getGold();
        GameHost.press(canvas, GameHost.FIRE);
        waitPhase(11);
        GameHost.press(canvas, GameHost.FIRE);
        waitPhase(9);
        // A refused purchase must not take any gold.
        assertEquals(gold, game.getGold());
        GameHost.press(canvas, GameHost.LEFT);
        GameHost.press(canvas, GameHost.LEFT);
        assertEquals("left goes back to the SMS tab", 0, game.tabIndex);
        GameHost.press(canvas, GameHost.RIGHT_SOFT);
        waitPhase(2);
    }

    /** Both potions are used; the last one used leaves the list, and 物品 then has nothing to offer. */
    @Test
    public void e_itemIsUsedOnTheHeroUntilNoneIsLeft() throws Exception {
        // Uses the two potions in turn, so the count goes 1 and then 0.
        for (int left = 1; left >= 0; left--) {
            command(2);
            waitPhase(4);
            GameHost.press(canvas, GameHost.FIRE);
            waitPhase(5);
            GameHost.press(canvas, GameHost.FIRE);
            waitPhase(2);
            assertEquals(left, game.getItemCount(1));
        }
        // With nothing usable, command 2 must stay in phase 2 and add the expected warning among
        // the float texts.
        assertEquals(0, game.getUsableItems(1).length);
        command(2);
        assertEquals(2, game.phase);
        boolean warned = false;
        for (int i = 0; i < game.floatTexts.size(); i++) {
            warned |= "\u6ca1\u6709\u4efb\u4f55\u9053\u5177".equals(((FloatText) game.floatTexts.elementAt(i)).text);
        }
        assertTrue(warned);
    }

    @Test
    public void f_defendHalvesTheSlimesDamage() throws Exception {
        // A middle roll of 500 is used so that the slimes neither miss nor hit critically.
        forceChance(500);
        int expected = 0;
        for (int i = game.battle.partySize; i < game.battle.partySize + 2; i++) {
            if (hp(i) > 0) {
                // Each living slime does max(1, its stat 6 minus the hero's stat 7), halved with
                // integer division. For example, 12 against 4 gives 8 / 2 = 4, while an attack at
                // or below the defence gives max 1, then 1 / 2 = 0.
                expected += Math.max(1, game.battle.stats[i][6] - game.battle.stats[0][7]) / 2;
            }
        }
        int before = hp(0);
        command(3);
        waitPhase(2);
        assertEquals(before - expected, hp(0));
    }

    @Test
    public void g_dodgeThenCriticalHit() throws Exception {
        // Roll 999 makes the hero's attack miss, so the enemies' HP must not change.
        forceChance(999);
        int enemies = enemiesHp();
        command(0);
        waitPhase(5);
        GameHost.press(canvas, GameHost.FIRE);
        waitPhase(2);
        assertEquals(enemies, enemiesHp());
        forceChance(0);
        // atPaint writes the buff from the paint callback, so the change does not race the game
        // loop's tick.
        GameHost.atPaint(canvas, new Runnable() {
            public void run() {
                game.battle.statusValues[0][12] = 1000; // the hero's own evasion buff, for this round
                game.battle.statusTurns[0][12] = 1;
            }
        });
        // Targets the first slime that is still alive, because the attack goes to that slot.
        int target = hp(game.battle.partySize) > 0 ? game.battle.partySize : game.battle.partySize + 1;
        int before = hp(target);
        command(0);
        waitPhase(5);
        GameHost.press(canvas, GameHost.FIRE);
        waitPhase(2);
        // With roll 0, the expected loss is the hero's whole stat 6, clamped so HP does not drop
        // below 0.
        assertEquals(Math.max(0, before - game.battle.stats[0][6]), hp(target));
    }

    @Test
    public void h_victoryShowsTheResultsAndReturnsToTheMap() throws Exception {
        int gold = game.getGold();
        attackUntilTheResults();
        assertTrue(game.victory);
        // Worked values after the first win: pivotY[0][14] is 150, stats[0][13] is 1, and the gold
        // has risen by 20.
        assertEquals(150, game.battle.pivotY[0][14]);
        assertEquals(1, game.battle.stats[0][13]);
        assertEquals(gold + 20, game.getGold());
        // Presses FIRE through the results until the game leaves battle state 500 for the map
        // state 300.
        while (game.gameState == 500) {
            GameHost.press(canvas, GameHost.FIRE);
        }
        assertEquals(300, game.gameState);
    }

    @Test
    public void i_secondVictoryPassesTheLevelTwoThresholdAndTeachesTheFireball() throws Exception {
        // Roll 30 applies to the whole second battle.
        forceChance(30);
        talkToTheVillager();
        attackUntilTheResults();
        assertEquals(2, game.battle.stats[0][13]);
        // After the second win, pivotY[0][14] must be 300 - 200 = 100, and skill id 1 must be in
        // the hero's list (Integer equality, not identity).
        assertEquals(300 - 200, game.battle.pivotY[0][14]);
        assertTrue(game.battle.skillLists[0].contains(new Integer(1)));
    }

    /** 灵药 (percentFlag): 50 of its 生命 is percent of the hero's top HP, not 50 HP; at level 2 the top is no longer 100. */
    @Test
    public void ia_percentPotionRestoresItsShareOfTheTopHpInBattle() throws Exception {
        // Leaves the results of i_'s battle before talking again.
        while (game.gameState == 500) {
            GameHost.press(canvas, GameHost.FIRE);
        }
        talkToTheVillager();
        final int potion = game.findItemIdByName("\u7075\u836f");
        // The potion is added in the paint callback, so the bag is not changed in the middle of a
        // tick.
        GameHost.atPaint(canvas, new Runnable() {
            public void run() {
                game.addItem(potion, 1);
            }
        });
        int top = game.battle.pivotY[0][0];
        // The heal is a share of the top HP. For example, a top of 120 gives 120 * 50 / 100 = 60.
        int amount = top * 50 / 100;
        forceChance(0); // the slimes hit critically while the hero defends, until the heal fits below the top
        // Defends round after round until current HP plus the heal is below the top. Otherwise the
        // heal would be capped and before + amount could not be checked.
        while (hp(0) + amount >= top) {
            command(3);
            waitPhase(2);
        }
        forceChance(999); // and miss in the potion's round
        int before = hp(0);
        command(2);
        waitPhase(4);
        // Moves down the usable list until the cursor rests on the percent potion.
        while (game.getUsableItems(1)[game.itemCursor] != potion) {
            GameHost.press(canvas, GameHost.DOWN);
        }
        GameHost.press(canvas, GameHost.FIRE);
        waitPhase(5);
        GameHost.press(canvas, GameHost.FIRE);
        waitPhase(2);
        int after = hp(0);
        forceChance(0); // win before the checks, so that a failure leaves j_ no battle to play on
        attackUntilTheResults();
        assertTrue("the top HP is not 100, so percent and flat differ", amount != 50);
        // The asserts come after the win, so a failure here leaves j_ on the map and not inside a
        // battle.
        assertEquals(before + amount, after);
        assertEquals(0, game.getItemCount(potion));
    }

    @Test
    public void j_defeatEndsInGameOverAndTheStartMapIsLoadedAgain() throws Exception {
        while (game.gameState == 500) {
            GameHost.press(canvas, GameHost.FIRE);
        }
        forceChance(0);
        talkToTheVillager();
        // With roll 0, defending every round lets the slimes win, which ends in results with
        // victory false and hero HP 0.
        while (game.phase != 8) {
            command(3);
            waitRound();
        }
        assertTrue(!game.victory && hp(0) == 0);
        while (game.gameState == 500) {
            GameHost.press(canvas, GameHost.FIRE);
        }
        // After the defeat, the game must reach map state 300 with mode 401.
        GameHost.waitFor("the start map", new GameHost.Condition() {
            public boolean holds() {
                return game.gameState == 300 && game.mode == 401;
            }
        });
        GameHost.settle(canvas);
        assertEquals(game.startMap, game.currentMapId);
        int[] box = game.sprites.getCorners(game, game.sprites.playerIndex);
        // The hero's position is taken as the centre of the sprite box: (left + right) / 2 and
        // (top + bottom) / 2.
        assertEquals(game.startX, (box[0] + box[2]) / 2);
        assertEquals(game.startY, (box[1] + box[3]) / 2);
        assertEquals("the level that the won battles raised", game.startLevel, game.battle.stats[0][13]);
        assertEquals(game.startGold, game.getGold());
        // Each start item must be back to a count of exactly 1.
        for (int i = 0; i < game.startItems.length; i++) {
            assertEquals(1, game.getItemCount(game.startItems[i]));
        }
    }

    /** A battle that starts with the whole party down ends at once, back on the map with 1 HP (platform 1 unloads the map's images for a battle). */
    @Test
    public void k_battleWithThePartyDownEndsAtOnce() throws Exception {
        // The current platform value is saved so it can be restored after the check.
        final int platform = game.deviceType;
        GameHost.atPaint(canvas, new Runnable() {
            public void run() {
                game.deviceType = 1;
                game.battle.stats[0][0] = 0;
            }
        });
        // Walking up and pressing FIRE twice starts the villager's battle with the hero at 0 HP.
        // Success is returning to the map with HP 1.
        GameHost.hold(canvas, GameHost.UP, 1500);
        GameHost.press(canvas, GameHost.FIRE);
        GameHost.press(canvas, GameHost.FIRE);
        GameHost.waitFor("the map again", new GameHost.Condition() {
            public boolean holds() {
                return game.gameState == 300 && hp(0) == 1;
            }
        });
        GameHost.settle(canvas);
        game.deviceType = platform;
        assertEquals(300, game.gameState);
        assertEquals(401, game.mode);
    }
}
