/*
 * Runs scripted game events. processActions either drains the shared action queue or, when the
 * queue is empty and the mode allows it, scans every EventPage against its conditions. Those
 * conditions cover keys, player position, completion states, item counts, facing probes and
 * proximity, and matching pages are queued and run at once. executeAction interprets a page's
 * opcode stream through argument cursors stored on GameCanvas, so a blocking opcode can return -2
 * and the next call continues at the following opcode. Movement goes through moveObject and
 * computeMove, which apply map bounds, collision, edge sliding, encounters and regeneration, and
 * sprite changes are logged in game.records by recordEvent. Everything lives on the shared
 * GameCanvas, so queue fields, pc and the cursors must only be advanced together the way
 * executeAction does it.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

// 管理游戏事件队列、脚本动作执行以及对话/加载流程的控制器
public final class ActionHandler {
    /**
     * Main loop owner; only its canvas is used here, to force repaints around loading and to reach
     * the MIDlet for platform requests.
     */
    GameLoop host = null;
    /**
     * Shared state holder: the event queue, the opcode cursors, sprites, menu and flags all live
     * here, so every method in this class reads and writes through it.
     */
    GameCanvas game = null;
    PressState input = null;

    /**
     * Creates the popup manager only when none exists yet, so an existing one and its state
     * survive. The battle controller, renderer and state machine are always replaced with fresh
     * instances bound to the same loop, state and input.
     */
    public ActionHandler(GameLoop core, GameCanvas state, PressState input) {
        this.host = core;
        this.game = state;
        this.input = input;
        if (this.game.popups == null) {
            this.game.popups = new PopupManager(this.game);
        }
        // Starts with popup flag 1 set and style 8, the same style the map-load path in
        // executeAction applies again.
        this.game.effectFlags[1] = true;
        this.game.fadeStep = 8;
        this.game.battleController = new BattleController(this.host, this.game, this.input);
        this.game.screen = new ScreenRenderer(this.game);
        this.game.fieldMenu = new GameStateMachine(this.host, this.game, this.input);
    }

    // 解析队列中的动作并推进当前事件
    public final void processActions() {
        // Set to 1 once a started page blocks (executeAction returns -2), which ends the scan so
        // no later page starts while this one is waiting.
        int blocked = 0;
        // With entries pending only the queue is drained. executeAction returns the non-negative
        // queue value when a page finishes so the loop moves to the next head, -1 once the queue
        // is empty and -2 when an opcode has to wait.
        if (game.queueCount > 0) {
            while (executeAction(queueAt(game.queueHead)) >= 0) {
            }
        } else if (game.queueCount <= 0 && (game.mode == 401 || game.mode == 403 || game.mode == 411)) {
            for (int i = 0; blocked == 0 && i < game.eventPages.length; i++) {
                EventPage e = game.eventPages[i];
                boolean run = false;
                // 按键条件满足时，事件执行前清除按键状态
                boolean consumed = false;
                // modeOffset selects one exact mode counted from 401: offset 0 needs 401, offset 2
                // needs 403, offset 10 needs 411.
                if (e.modeOffset >= 0) {
                    boolean ok = game.mode == 401 + e.modeOffset;
                    run = ok;
                    if (!ok) {
                        continue;
                    }
                }
                // Held-key triggers: code n is tested with isActive, and some codes also accept a
                // second one (2 or 14, 4 or 16, 5 or 18, 6 or 17, 8 or 15). A match is refused
                // while game.state is 2 and otherwise sets state to 1. Any code outside 0..13
                // fails the page.
                if (e.heldKey >= 0) {
                    switch (e.heldKey) {
                        case 0: {
                            boolean ok = game.state != 2 && input.isActive((byte) 0);
                            run = ok;
                            if (ok) {
                                game.state = 1;
                            }
                        } break;
                        case 1: {
                            boolean ok = game.state != 2 && input.isActive((byte) 1);
                            run = ok;
                            if (ok) {
                                game.state = 1;
                            }
                        } break;
                        case 2: {
                            boolean ok = game.state != 2 && (input.isActive((byte) 2) || input.isActive((byte) 14));
                            run = ok;
                            if (ok) {
                                game.state = 1;
                            }
                        } break;
                        case 3: {
                            boolean ok = game.state != 2 && input.isActive((byte) 3);
                            run = ok;
                            if (ok) {
                                game.state = 1;
                            }
                        } break;
                        case 4: {
                            boolean ok = game.state != 2 && (input.isActive((byte) 4) || input.isActive((byte) 16));
                            run = ok;
                            if (ok) {
                                game.state = 1;
                            }
                        } break;
                        case 5: {
                            boolean ok = game.state != 2 && (input.isActive((byte) 5) || input.isActive((byte) 18));
                            run = ok;
                            if (ok) {
                                game.state = 1;
                            }
                        } break;
                        case 6: {
                            boolean ok = game.state != 2 && (input.isActive((byte) 6) || input.isActive((byte) 17));
                            run = ok;
                            if (ok) {
                                game.state = 1;
                            }
                        } break;
                        case 7: {
                            boolean ok = game.state != 2 && input.isActive((byte) 7);
                            run = ok;
                            if (ok) {
                                game.state = 1;
                            }
                        } break;
                        case 8: {
                            boolean ok = game.state != 2 && (input.isActive((byte) 8) || input.isActive((byte) 15));
                            run = ok;
                            if (ok) {
                                game.state = 1;
                            }
                        } break;
                        case 9: {
                            boolean ok = game.state != 2 && input.isActive((byte) 9);
                            run = ok;
                            if (ok) {
                                game.state = 1;
                            }
                        } break;
                        case 10: {
                            boolean ok = game.state != 2 && input.isActive((byte) 10);
                            run = ok;
                            if (ok) {
                                game.state = 1;
                            }
                        } break;
                        case 11: {
                            boolean ok = game.state != 2 && input.isActive((byte) 11);
                            run = ok;
                            if (ok) {
                                game.state = 1;
                            }
                        } break;
                        case 12: {
                            boolean ok = game.state != 2 && input.isActive((byte) 12);
                            run = ok;
                            if (ok) {
                                game.state = 1;
                            }
                        } break;
                        case 13: {
                            boolean ok = game.state != 2 && input.isActive((byte) 13);
                            run = ok;
                            if (ok) {
                                game.state = 1;
                            }
                        } break;
                        default:
                            run = false;
                            break;
                    }
                    if (!run) {
                        continue;
                    }
                    // Set only after the key test passes. A later failing condition skips the page
                    // with the key flags untouched, because clearFlags runs only after every check
                    // has passed.
                    consumed = true;
                }
                // Same table as above but tested with isFlagged. Codes 9 and 11 consult canAdvance
                // instead of simply setting state: code 9 only when deviceType is 4 and code 11
                // only when it is not, and canAdvance's answer replaces run.
                if (e.pressIndex >= 0) {
                    switch (e.pressIndex) {
                        case 0: {
                            boolean ok = game.state != 2 && input.isFlagged((byte) 0);
                            run = ok;
                            if (ok) {
                                game.state = 1;
                            }
                        } break;
                        case 1: {
                            boolean ok = game.state != 2 && input.isFlagged((byte) 1);
                            run = ok;
                            if (ok) {
                                game.state = 1;
                            }
                        } break;
                        case 2: {
                            boolean ok = game.state != 2 && (input.isFlagged((byte) 2) || input.isFlagged((byte) 14));
                            run = ok;
                            if (ok) {
                                game.state = 1;
                            }
                        } break;
                        case 3: {
                            boolean ok = game.state != 2 && input.isFlagged((byte) 3);
                            run = ok;
                            if (ok) {
                                game.state = 1;
                            }
                        } break;
                        case 4: {
                            boolean ok = game.state != 2 && (input.isFlagged((byte) 4) || input.isFlagged((byte) 16));
                            run = ok;
                            if (ok) {
                                game.state = 1;
                            }
                        } break;
                        case 5: {
                            boolean ok = game.state != 2 && (input.isFlagged((byte) 5) || input.isFlagged((byte) 18));
                            run = ok;
                            if (ok) {
                                game.state = 1;
                            }
                        } break;
                        case 6: {
                            boolean ok = game.state != 2 && (input.isFlagged((byte) 6) || input.isFlagged((byte) 17));
                            run = ok;
                            if (ok) {
                                game.state = 1;
                            }
                        } break;
                        case 7: {
                            boolean ok = game.state != 2 && input.isFlagged((byte) 7);
                            run = ok;
                            if (ok) {
                                game.state = 1;
                            }
                        } break;
                        case 8: {
                            boolean ok = game.state != 2 && (input.isFlagged((byte) 8) || input.isFlagged((byte) 15));
                            run = ok;
                            if (ok) {
                                game.state = 1;
                            }
                        } break;
                        case 9: {
                            boolean ok = game.state != 2 && input.isFlagged((byte) 9);
                            run = ok;
                            if (ok) {
                                if (game.deviceType == 4) {
                                    run = canAdvance();
                                } else {
                                    game.state = 1;
                                }
                            }
                        } break;
                        case 10: {
                            boolean ok = game.state != 2 && input.isFlagged((byte) 10);
                            run = ok;
                            if (ok) {
                                game.state = 1;
                            }
                        } break;
                        case 11: {
                            boolean ok = game.state != 2 && input.isFlagged((byte) 11);
                            run = ok;
                            if (ok) {
                                if (game.deviceType == 4) {
                                    game.state = 1;
                                } else {
                                    run = canAdvance();
                                }
                            }
                        } break;
                        case 12: {
                            boolean ok = game.state != 2 && input.isFlagged((byte) 12);
                            run = ok;
                            if (ok) {
                                game.state = 1;
                            }
                        } break;
                        case 13: {
                            boolean ok = game.state != 2 && input.isFlagged((byte) 13);
                            run = ok;
                            if (ok) {
                                game.state = 1;
                            }
                        } break;
                        default:
                            run = false;
                            break;
                    }
                    if (!run) {
                        continue;
                    }
                    consumed = true;
                }
                // Area trigger for one unit. The page rectangle is centred on rectX, rectY, so
                // rectX 100 with rectW 20 spans 90 to 110, and it must overlap the player's box
                // strictly on both axes. The layer test uses element 4 of the rect from getRect even
                // when the corners replaced the box.
                if (e.areaMapId >= 0) {
                    int[] parentRect = game.sprites.getRect(game, game.sprites.playerIndex);
                    if (parentRect == null) {
                        continue;
                    }
                    int[] parentBox = parentRect;
                    // A rect whose two corners coincide is treated as a point, so the corner box
                    // is used instead; overlapsAt and the proximity check below use the same
                    // fallback.
                    if (parentRect[0] == parentRect[2] && parentRect[1] == parentRect[3]) {
                        parentBox = game.sprites.getCorners(game, game.sprites.playerIndex);
                    }
                    if (parentBox == null) {
                        continue;
                    }
                    boolean ok = game.currentMapId == e.areaMapId && e.rectX + (e.rectW >> 1) > parentBox[0] && e.rectX - (e.rectW >> 1) < parentBox[2] && e.rectY + (e.rectH >> 1) > parentBox[1] && e.rectY - (e.rectH >> 1) < parentBox[3] && parentRect[4] == e.areaZ;
                    run = ok;
                    if (!ok) {
                        continue;
                    }
                    run = true;
                }
                // eventRan holds 0 for never started, 1 for started (set by executeAction) and 2
                // for finished, and every listed id must be 2 here. A count of 0 passes trivially.
                if (e.donePageCount >= 0) {
                    int hits = 0;
                    for (int j = 0; j < e.donePageCount; j++) {
                        if (game.eventRan[e.donePageIds[j]] == 2) {
                            hits++;
                        }
                    }
                    if (hits != e.donePageCount) {
                        continue;
                    }
                    run = true;
                }
                // Every listed page must never have started; a single started or finished one
                // skips this page.
                if (e.unstartedPageCount >= 0) {
                    int hits = 0;
                    for (int j = 0; j < e.unstartedPageCount; j++) {
                        if (game.eventRan[e.unstartedPageIds[j]] == 0) {
                            hits++;
                        }
                    }
                    if (hits != e.unstartedPageCount) {
                        continue;
                    }
                    run = true;
                }
                if (e.mapCheck >= 0) {
                    boolean ok = game.currentMapId == e.mapCheck;
                    run = ok;
                    if (!ok) {
                        continue;
                    }
                    run = true;
                }
                // Counts mismatches, so the page runs only when currentMapId equals none of
                // excludedMapIds.
                if (e.excludedMapCount >= 0) {
                    int misses = 0;
                    for (int j = 0; j < e.excludedMapCount; j++) {
                        if (game.currentMapId != e.excludedMapIds[j]) {
                            misses++;
                        }
                    }
                    if (misses != e.excludedMapCount) {
                        continue;
                    }
                    run = true;
                }
                // Every listed item must be held in at least its minimum. For example, ids {5,7}
                // with mins {1,3} need a count of at least 1 for 5 and at least 3 for 7.
                if (e.neededItemCount >= 0) {
                    int hits = 0;
                    for (int j = 0; j < e.neededItemCount; j++) {
                        short id = e.neededItemIds[j];
                        if (game.getItemCount(id) >= e.neededItemMins[j]) {
                            hits++;
                        }
                    }
                    if (hits != e.neededItemCount) {
                        continue;
                    }
                    run = true;
                }
                // Inverse of the previous check: each listed item must stay strictly below its
                // limit, so a limit of 1 means the item must not be held at all.
                if (e.limitedItemCount >= 0) {
                    boolean ok = true;
                    for (int j = 0; j < e.limitedItemCount; j++) {
                        short id = e.limitedItemIds[j];
                        if (game.getItemCount(id) >= e.itemLimits[j]) {
                            ok = false;
                            break;
                        }
                    }
                    run = ok;
                    if (!ok) {
                        continue;
                    }
                }
                // Facing probe: the player box is shifted 8 units by the direction at playerSlot
                // (2 gives -8 y, 4 gives -8 x, 6 gives +8 x, 8 gives +8 y, anything else no
                // shift). findTarget then looks there for a kind-1 sprite with id facedImageId. The
                // hit is kept in facedImageSprite so opcode 1 acts on that sprite.
                if (e.facedImageId >= 0) {
                    boolean ok = false;
                    int tx = 0;
                    int ty = 0;
                    switch (game.sprites.directions[game.sprites.playerSlot]) {
                        case 2:
                            ty = -8;
                            break;
                        case 4:
                            tx = -8;
                            break;
                        case 6:
                            tx = 8;
                            break;
                        case 8:
                            ty = 8;
                            break;
                    }
                    int[] res = findTarget(1, e.facedImageId, (short) tx, (short) ty, (short) 0);
                    if (res[0] == 0) {
                        ok = false;
                    } else if (res[0] == 1) {
                        ok = true;
                        e.facedImageSprite = (short) res[1];
                    }
                    run = ok;
                    if (!ok) {
                        continue;
                    }
                }
                // Same probe for kind-2 sprites with id facedAnimId; the hit goes to facedAnimSprite.
                if (e.facedAnimId >= 0) {
                    boolean ok = false;
                    int tx = 0;
                    int ty = 0;
                    switch (game.sprites.directions[game.sprites.playerSlot]) {
                        case 2:
                            ty = -8;
                            break;
                        case 4:
                            tx = -8;
                            break;
                        case 6:
                            tx = 8;
                            break;
                        case 8:
                            ty = 8;
                            break;
                    }
                    int[] res = findTarget(2, e.facedAnimId, (short) tx, (short) ty, (short) 0);
                    if (res[0] == 0) {
                        ok = false;
                    } else if (res[0] == 1) {
                        ok = true;
                        e.facedAnimSprite = (short) res[1];
                    }
                    run = ok;
                    if (!ok) {
                        continue;
                    }
                }
                // Same probe for kind-3 sprites with id facedNpcId; the hit goes to facedNpcSprite.
                if (e.facedNpcId >= 0) {
                    boolean ok = false;
                    int tx = 0;
                    int ty = 0;
                    switch (game.sprites.directions[game.sprites.playerSlot]) {
                        case 2:
                            ty = -8;
                            break;
                        case 4:
                            tx = -8;
                            break;
                        case 6:
                            tx = 8;
                            break;
                        case 8:
                            ty = 8;
                            break;
                    }
                    int[] res = findTarget(3, e.facedNpcId, (short) tx, (short) ty, (short) 0);
                    if (res[0] == 0) {
                        ok = false;
                    } else if (res[0] == 1) {
                        ok = true;
                        e.facedNpcSprite = (short) res[1];
                    }
                    run = ok;
                    if (!ok) {
                        continue;
                    }
                }
                // Proximity trigger: nearSpriteIndex is used as a sprite index, and the player's box must
                // overlap that sprite's box grown by 9 on every x and y side, so an x range 50..70
                // becomes 41..79. The z base of the grown box is lowered by 9 and its height
                // raised by 9.
                if (e.nearMapId >= 0) {
                    if (game.currentMapId != e.nearMapId) {
                        continue;
                    }
                    short selfIndex = game.sprites.playerIndex;
                    short otherIndex = e.nearSpriteIndex;
                    int marginX = 9;
                    int marginY = 9;
                    int marginZ = 9;
                    boolean near = false;
                    if (selfIndex >= 0 && otherIndex >= 0) {
                        int[] selfRect = game.sprites.getRect(game, selfIndex);
                        int[] otherRect = game.sprites.getRect(game, otherIndex);
                        if (selfRect != null && otherRect != null) {
                            // Local copies are taken so the corner fallback below overwrites the
                            // copies, not the arrays getRect returned.
                            int[] selfBox = new int[6];
                            int[] otherBox = new int[6];
                            for (int j = 0; j < 6; j++) {
                                selfBox[j] = selfRect[j];
                                otherBox[j] = otherRect[j];
                            }
                            if (selfBox[0] == selfBox[2] && selfBox[1] == selfBox[3]) {
                                int[] corners = game.sprites.getCorners(game, selfIndex);
                                // This continue skips to the next event page, not just past this
                                // check.
                                if (corners == null) {
                                    continue;
                                }
                                for (int j = 0; j < corners.length; j++) {
                                    selfBox[j] = corners[j];
                                }
                            }
                            if (otherBox[0] == otherBox[2] && otherBox[1] == otherBox[3]) {
                                int[] corners = game.sprites.getCorners(game, otherIndex);
                                if (corners == null) {
                                    continue;
                                }
                                for (int j = 0; j < corners.length; j++) {
                                    otherBox[j] = corners[j];
                                }
                            }
                            int[] grown = new int[6];
                            grown[0] = otherBox[0] - marginX;
                            grown[1] = otherBox[1] - marginY;
                            grown[2] = otherBox[2] + marginX;
                            grown[3] = otherBox[3] + marginY;
                            grown[4] = otherBox[4] - marginZ;
                            grown[5] = otherBox[5] + marginZ;
                            near = rectsOverlap(selfBox, grown) == 1;
                        }
                    }
                    if (!near) {
                        continue;
                    }
                    run = true;
                }
                if (consumed) {
                    input.clearFlags();
                }
                // Pages whose trigger id is listed in game.triggers wait until idleFrames reaches
                // 2, and opcode 0 resets it to 0 with every dialog. Those with key code 4 or 6
                // also wait while codes 2, 8, 14 or 15 are held.
                boolean match = false;
                for (int j = game.triggers.length - 1; j >= 0; j--) {
                    if (e.pageId == game.triggers[j]) {
                        match = true;
                        break;
                    }
                }
                if (match) {
                    if (game.idleFrames < 2) {
                        run = false;
                    } else if (e.heldKey == 4 || e.heldKey == 6) {
                        if (input.isActive((byte) 2) || input.isActive((byte) 8) || input.isActive((byte) 14) || input.isActive((byte) 15)) {
                            run = false;
                        }
                    }
                }
                // The page is queued by trigger id and run at once. A return of -2 ends the scan,
                // while a finished page returns its queue value and the loop keeps executing
                // whatever is at the head until -1.
                if (run) {
                    enqueueAction(game.eventPages[i].pageId);
                    while (true) {
                        int res = executeAction(queueAt(game.queueHead));
                        if (res < 0) {
                            if (res == -2) {
                                blocked = 1;
                            }
                            break;
                        }
                    }
                }
            }
        }
        // Counts idle frames in mode 401 only while no wait and no queued page are pending, and
        // stops at 3 because the test is <= 2; the trigger gate above reads it.
        if (game.mode == 401 && game.waitMs == 0 && game.queueCount <= 0 && game.idleFrames <= 2) {
            game.idleFrames++;
        }
    }

    // 匹配按键序列，整组输入完成后发放奖励
    public final void matchKeySequence() {
        // Acts only when a key is flagged (input.hasAnyFlag()). bonusKeyPos is the position within a key
        // sequence and bonusCodeRow the earliest bonusKeyCodes row still possible. Below column 8, row 0's
        // key at that column must also be flagged, and any miss resets both to 0.
        if (input.hasAnyFlag()) {
            if (game.bonusKeyPos >= 8 || input.isFlagged(GameCanvas.bonusKeyCodes[0][game.bonusKeyPos])) {
                byte found = -1;
                int len = GameCanvas.bonusKeyCodes.length;
                // The search starts at bonusCodeRow, so a partly entered sequence can move on to a
                // later row that shares the keys entered so far but never back to an earlier one.
                for (int j = game.bonusCodeRow; j < len; ++j) {
                    if (input.isFlagged(GameCanvas.bonusKeyCodes[j][game.bonusKeyPos])) {
                        game.bonusCodeRow = j;
                        found = (byte) j;
                        break;
                    }
                }
                if (found >= 0) {
                    // A row is complete when its last column matches, so a row of length 10
                    // finishes when bonusKeyPos is 9. The reward appears at the offset of the playerSlot
                    // sprite, and both counters reset.
                    if (game.bonusKeyPos == GameCanvas.bonusKeyCodes[found].length - 1) {
                        short x = game.sprites.offsetX[game.sprites.playerSlot];
                        short y = game.sprites.offsetY[game.sprites.playerSlot];
                        // Row 0 only shows a floating text, moved left by half its width.
                        if (found == 0) {
                            String s = "o(\u2229_\u2229)o";
                            game.addFloatText(s, 0, x - (game.font.stringWidth(s) >> 1), y);
                        } else if (found == 16) {
                            String s1 = "z z p \u7684\u795e\u79d8\u793c\u5305\uff01";
                            game.addFloatText(s1, game.textColor, x, y);
                            int rand = game.randomInt(game.items.ids.length);
                            if (rand < 0 || rand >= game.items.ids.length || game.items.kinds[rand] != 0 || game.items.counts[rand] <= 0 || game.items.names[rand].toString().indexOf("+") == -1) {
                                int money = rand * 10;
                                game.addFloatText(new StringBuffer().append(game.items.goldName).append(" x ").append(money).toString(), game.textColor, x, y);
                                game.grantItem(x, y, game.getGoldItemId(), money, 0);
                            } else {
                                game.addFloatText(game.items.names[rand].toString(), 16711935, x, y);
                                game.grantItem(x, y, game.items.ids[rand], 1, game.grantSource);
                            }
                        } else {
                            // Any other row grants 100 currency per row number, so row 3 gives
                            // 300.
                            int money = found * 100;
                            game.addFloatText(new StringBuffer().append(game.items.goldName).append(" x ").append(money).toString(), 0, x, y);
                            game.grantItem(x, y, game.getGoldItemId(), money, 0);
                        }
                        game.bonusCodeRow = 0;
                        game.bonusKeyPos = 0;
                        return;
                    }
                    game.bonusKeyPos += 1;
                } else {
                    game.bonusCodeRow = 0;
                    game.bonusKeyPos = 0;
                }
            } else {
                game.bonusCodeRow = 0;
                game.bonusKeyPos = 0;
            }
        }
    }

    /**
     * Returns -1 while the queue is absent or empty, which executeAction turns into a stop;
     * otherwise returns the trigger id stored at index i.
     */
    private int queueAt(int i) {
        if (game.queue == null || game.queueCount <= 0) {
            return -1;
        }
        return game.queue[i];
    }

    // 设置战斗参数，并在技能表尚未加载时从资源读取
    private void startBattle(int[] sides, int[] slots, int[] skills, int[] levels, boolean canEscape) {
        // Game state 500 and these four parallel arrays, one entry per combatant, hand the encounter to
        // BattleController. The skill table is read from resources only on first use and kept
        // afterwards.
        game.gameState = 500;
        BattleController battle = game.battleController;
        battle.sides = sides;
        battle.slots = slots;
        battle.unitIds = skills;
        battle.levels = levels;
        battle.canEscape = canEscape;
        // Tips are loaded for the battle state, and the battle starts at turn 0, phase 1
        // at its first tick (the field menu leaves the shared timer running) with nothing pending.
        ResourceLoader reader = new ResourceLoader(battle.game);
        reader.loadTips();
        battle.game.turnState = 0;
        battle.game.phase = 1;
        battle.game.stateTimer = 0;
        battle.game.pendingAction = null;
        ResourceLoader rl = new ResourceLoader(game);
        // The resource starts with the table size, and each record's id indexes that array, so
        // every id must be below the size.
        if (rl.game.skills == null) {
            new Vector();
            DataInputStream dis = null;
            try {
                InputStream res = rl.getClass().getResourceAsStream("/Skill");
                if (res != null) {
                    dis = new DataInputStream(res);
                }
                if (dis != null) {
                    rl.game.skills = new SkillEntry[dis.readInt()];
                    // 逐条读取直到流结束
                    while (true) {
                        // The loop has no exit test. It ends when a read throws, normally at end
                        // of stream, and the catch closes the stream and keeps every record read so far. A
                        // malformed record ends loading just as silently, leaving later entries
                        // null.
                        short id = dis.readShort();
                        rl.game.skills[id] = new SkillEntry();
                        rl.game.skills[id].skillId = id;
                        // Strings are stored as a byte length followed by that many chars. The
                        // unnamed reads in between are fields discarded here, but they must still
                        // be consumed to keep the stream aligned.
                        byte titleLen = dis.readByte();
                        int titlePos = 0;
                        while (titlePos < titleLen) {
                            rl.game.skills[id].label = new StringBuffer().append(rl.game.skills[id].label).append(dis.readChar()).toString();
                            ++titlePos;
                        }
                        dis.readShort();
                        rl.game.skills[id].learnLevel = dis.readShort();
                        dis.readShort();
                        rl.game.skills[id].targetSide = dis.readByte();
                        rl.game.skills[id].targetKind = dis.readByte();
                        rl.game.skills[id].damageKind = dis.readByte();
                        rl.game.skills[id].screenAnim = dis.readShort();
                        dis.readByte();
                        rl.game.skills[id].casterEffectAnim = dis.readShort();
                        dis.readByte();
                        rl.game.skills[id].targetAnim = dis.readShort();
                        dis.readByte();
                        rl.game.skills[id].flashMode = dis.readByte();
                        rl.game.skills[id].targetsDead = dis.readBoolean();
                        rl.game.skills[id].clearsStatus = dis.readBoolean();
                        rl.game.skills[id].repeats = dis.readBoolean();
                        rl.game.skills[id].castCount = dis.readByte();
                        rl.game.skills[id].hasCritBonus = dis.readBoolean();
                        rl.game.skills[id].critBonus = dis.readByte();
                        rl.game.skills[id].flip = dis.readBoolean();
                        rl.game.skills[id].delay = dis.readInt();
                        rl.game.skills[id].fadeIn = dis.readBoolean();
                        rl.game.skills[id].duration = dis.readInt();
                        rl.game.skills[id].canStun = dis.readBoolean();
                        rl.game.skills[id].stunChance = dis.readByte();
                        rl.game.skills[id].stunTurns = dis.readByte();
                        rl.game.skills[id].canPoison = dis.readBoolean();
                        rl.game.skills[id].poisonChance = dis.readByte();
                        byte textLen = dis.readByte();
                        int pos;
                        for (pos = 0; pos < textLen; pos = pos + 1) {
                            rl.game.skills[id].description = new StringBuffer().append(rl.game.skills[id].description).append(dis.readChar()).toString();
                        }
                        textLen = dis.readByte();
                        for (pos = 0; pos < textLen; pos = pos + 1) {
                            rl.game.skills[id].costKeys = new StringBuffer().append(rl.game.skills[id].costKeys).append(dis.readChar()).toString();
                        }
                        textLen = dis.readByte();
                        for (pos = 0; pos < textLen; pos = pos + 1) {
                            rl.game.skills[id].altText = new StringBuffer().append(rl.game.skills[id].altText).append(dis.readChar()).toString();
                        }
                        textLen = dis.readByte();
                        for (pos = 0; pos < textLen; pos = pos + 1) {
                            rl.game.skills[id].soundName = new StringBuffer().append(rl.game.skills[id].soundName).append(dis.readChar()).toString();
                        }
                        textLen = dis.readByte();
                        for (pos = 0; pos < textLen; pos = pos + 1) {
                            rl.game.skills[id].costValues = new StringBuffer().append(rl.game.skills[id].costValues).append(dis.readChar()).toString();
                        }
                        textLen = dis.readByte();
                        for (pos = 0; pos < textLen; pos = pos + 1) {
                            rl.game.skills[id].effectKeys = new StringBuffer().append(rl.game.skills[id].effectKeys).append(dis.readChar()).toString();
                        }
                        textLen = dis.readByte();
                        for (pos = 0; pos < textLen; pos = pos + 1) {
                            rl.game.skills[id].bgName = new StringBuffer().append(rl.game.skills[id].bgName).append(dis.readChar()).toString();
                        }
                        textLen = dis.readByte();
                        for (pos = 0; pos < textLen; pos = pos + 1) {
                            rl.game.skills[id].voiceName = new StringBuffer().append(rl.game.skills[id].voiceName).append(dis.readChar()).toString();
                        }
                        textLen = dis.readByte();
                        for (pos = 0; pos < textLen; pos = pos + 1) {
                            rl.game.skills[id].effectValues = new StringBuffer().append(rl.game.skills[id].effectValues).append(dis.readChar()).toString();
                        }
                        // statCosts and statEffects get one slot per entry of game.statNames, filled
                        // with empty strings so kinds without a value read as empty.
                        rl.game.skills[id].statCosts = new String[rl.game.statNames.length];
                        rl.game.skills[id].statEffects = new String[rl.game.statNames.length];
                        ResourceLoader.fillArray(rl.game.skills[id].statCosts, "");
                        ResourceLoader.fillArray(rl.game.skills[id].statEffects, "");
                        String keys = rl.game.skills[id].costKeys;
                        String values = rl.game.skills[id].costValues;
                        // 两个逗号分隔的列表按位置配对，键为名称表中的名字
                        while (keys.length() > 0) {
                            // Every item, the last included, must end with a comma; otherwise
                            // indexOf returns -1, substring throws and loading ends. For example,
                            // costKeys 'A,B,' with costValues 'x,y,' stores x at the index of
                            // name A and y at B. Keys missing from statNames are dropped.
                            int keyEnd = keys.indexOf(",");
                            String key = keys.substring(0, keyEnd);
                            int valueEnd = values.indexOf(",");
                            String value = values.substring(0, valueEnd);
                            for (int k = 0; k < rl.game.statNames.length; k = k + 1) {
                                if (rl.game.statNames[k].equals(key)) {
                                    rl.game.skills[id].statCosts[k] = value;
                                    break;
                                }
                            }
                            keys = keys.substring(keyEnd + 1);
                            values = values.substring(valueEnd + 1);
                        }
                        // Same pairing, with effectKeys as keys and effectValues as values, filling
                        // statEffects.
                        keys = rl.game.skills[id].effectKeys;
                        String tags = rl.game.skills[id].effectValues;
                        while (keys.length() > 0) {
                            int keyEnd = keys.indexOf(",");
                            String key = keys.substring(0, keyEnd);
                            int valueEnd = tags.indexOf(",");
                            String value = tags.substring(0, valueEnd);
                            for (int k = 0; k < rl.game.statNames.length; k = k + 1) {
                                if (rl.game.statNames[k].equals(key)) {
                                    rl.game.skills[id].statEffects[k] = value;
                                    break;
                                }
                            }
                            keys = keys.substring(keyEnd + 1);
                            tags = tags.substring(valueEnd + 1);
                        }
                    }
                }
            } catch (Exception exc) {
                try {
                    if (dis != null) {
                        dis.close();
                    }
                } catch (Exception closeExc) {
                }
            }
        }
    }

    // 触发对话框并交给渲染层显示
    public final void showMessage(String content) {
        // Wraps one string as a waiting, non-wrapping dialog with a single entry whose tag and
        // value are both stored as -1.
        StringBuffer[] lines = new StringBuffer[1];
        lines[0] = new StringBuffer(content);
        queueDialog(true, false, 1, null, null, lines);
    }

    // 将对话条目写入菜单显示队列
    private void queueDialog(boolean compact, boolean leftAligned, int count, byte[] tags, short[] values, StringBuffer[] texts) {
        // Mode 403 is what the event scan and opcodes 4 and 5 test to know a dialog is showing.
        game.mode = 403;
        game.menu.compact = compact;
        game.menu.leftAligned = leftAligned;
        int i = 0;
        // When text is already queued, the three parallel arrays grow by count and the new
        // entries are appended, so 2 existing plus 3 new gives length 5 with new items at 2..4.
        // charIndex is kept so the current line keeps typing; otherwise it restarts at 0.
        if (game.menu.paragraphs != null && game.menu.paragraphs.length > 0) {
            int len = game.menu.paragraphs.length;
            StringBuffer[] grownTexts = new StringBuffer[len + count];
            byte[] grownTags = new byte[len + count];
            short[] grownValues = new short[len + count];
            while (i < len) {
                grownTexts[i] = game.menu.paragraphs[i];
                grownTags[i] = game.menu.iconKinds[i];
                grownValues[i] = game.menu.iconIds[i];
                i++;
            }
            game.menu.paragraphs = grownTexts;
            game.menu.iconKinds = grownTags;
            game.menu.iconIds = grownValues;
            i = len;
        } else {
            game.menu.charIndex = 0;
            game.menu.paragraphs = new StringBuffer[count];
            game.menu.iconKinds = new byte[count];
            game.menu.iconIds = new short[count];
        }
        int max = i + count;
        int n = i;
        int idx = 0;
        // texts must hold at least count entries, and so must tags and values when they are not
        // null; missing tags or values become -1.
        while (n < max) {
            if (tags == null) {
                game.menu.iconKinds[n] = -1;
            } else {
                game.menu.iconKinds[n] = tags[idx];
            }
            if (values == null) {
                game.menu.iconIds[n] = -1;
            } else {
                game.menu.iconIds[n] = values[idx];
            }
            game.menu.paragraphs[n] = texts[idx];
            n++;
            idx++;
        }
        // Layout is recomputed over the whole list after every append.
        game.menu.layoutLines();
    }

    private int executeAction(int triggerId) {
        // Returns triggerId when the page finishes or simply runs out of opcodes, -1 for a negative
        // index and -2 when an opcode must wait.
        int result = triggerId;
        if (result < 0) {
            return -1;
        }
        // Queue entries are trigger ids, and eventOrder maps them to the index in game.eventPages.
        EventPage e = game.eventPages[game.eventOrder[result]];
        int pageId = e.pageId;
        // eventRan grows to cover this trigger id, copying old states and zero-filling the rest;
        // length 4 and id 6 gives length 7 with entries 4..6 at 0.
        if (game.eventRan == null || pageId >= game.eventRan.length) {
            int oldLen = 0;
            if (game.eventRan != null) {
                oldLen = game.eventRan.length;
            }
            byte[] old = new byte[oldLen];
            int k = 0;
            while (k < oldLen) {
                old[k] = game.eventRan[k];
                k++;
            }
            game.eventRan = new byte[pageId + 1];
            k = 0;
            while (k < oldLen) {
                game.eventRan[k] = old[k];
                k++;
            }
            k = oldLen;
            for (int len = game.eventRan.length; k < len; k++) {
                game.eventRan[k] = 0;
            }
        }
        // 1 marks the page as started, which the unstartedPageCount condition in processActions then
        // rejects.
        game.eventRan[pageId] = 1;
        if (pageId >= 0 && game.eventOrder[pageId] >= game.eventOrder.length) {
        }
        // pc and the four argument cursors live on game and survive a -2 return. Each opcode must
        // read exactly the bytes, shorts, ints and strings it was encoded with, in order, or every
        // later opcode of the page reads shifted arguments.
        int opLen = e.codes.length;
        while (result >= 0 && game.pc < opLen) {
            byte op = e.codes[game.pc];
            switch (op) {
                // Dialog: byte wait flag, byte wrap flag, short count, then per line a byte tag, a
                // short value and a string. idleFrames goes back to 0 so trigger-listed pages wait
                // two idle frames afterwards.
                case 0: {
                    boolean compact = e.byteArgs[game.charPos] == 1;
                    game.charPos++;
                    boolean leftAligned = e.byteArgs[game.charPos] == 1;
                    game.charPos++;
                    short count = e.shortArgs[game.shortPos];
                    game.shortPos++;
                    byte[] tags = new byte[count];
                    short[] values = new short[count];
                    StringBuffer[] texts = new StringBuffer[count];
                    int k = 0;
                    while (k < count) {
                        tags[k] = e.byteArgs[game.charPos];
                        values[k] = e.shortArgs[game.shortPos];
                        game.charPos++;
                        game.shortPos++;
                        texts[k] = new StringBuffer();
                        texts[k] = e.texts[game.strPos];
                        game.strPos++;
                        k++;
                    }
                    queueDialog(compact, leftAligned, count, tags, values, texts);
                    game.idleFrames = 0;
                } break;
                case 1: {
                    byte removableFlag = e.byteArgs[game.charPos];
                    game.charPos++;
                    byte hideFlag = e.byteArgs[game.charPos];
                    game.charPos++;
                    int owner = e.shortArgs[game.shortPos];
                    game.shortPos++;
                    short spriteRef = e.shortArgs[game.shortPos];
                    game.shortPos++;
                    byte kind = e.byteArgs[game.charPos];
                    game.charPos++;
                    short spriteId = e.shortArgs[game.shortPos];
                    game.shortPos++;
                    // If the page matched through a facing probe, the probed sprite on the current
                    // unit replaces the scripted owner and sprite. The encoded values were still
                    // consumed above to keep the cursors aligned.
                    if (e.facedImageId >= 0) {
                        owner = game.currentMapId;
                        spriteRef = e.facedImageSprite;
                    } else if (e.facedAnimId >= 0) {
                        owner = game.currentMapId;
                        spriteRef = e.facedAnimSprite;
                    } else if (e.facedNpcId >= 0) {
                        owner = game.currentMapId;
                        spriteRef = e.facedNpcSprite;
                    }
                    setEvent(removableFlag, hideFlag, owner, spriteRef, kind, spriteId);
                } break;
                // Arguments go to setUnitState in order as removable flag, hidden flag, unit id, type
                // and sprite id.
                case 2: {
                    byte removable = e.byteArgs[game.charPos];
                    game.charPos++;
                    byte hidden = e.byteArgs[game.charPos];
                    game.charPos++;
                    short unitId = e.shortArgs[game.shortPos];
                    game.shortPos++;
                    byte type = e.byteArgs[game.charPos];
                    game.charPos++;
                    short spriteId = e.shortArgs[game.shortPos];
                    game.shortPos++;
                    setUnitState(removable, hidden, unitId, type, spriteId);
                } break;
                // Move: moveType 0 applies at once, loading a new map first when mapId is nonzero
                // and differs from currentMapId; types 1 and 2 start an animated move. With
                // ownerUnit 0, spriteRef 0 means the player sprite and 1 means the camera.
                case 3: {
                    short ownerUnit = e.shortArgs[game.shortPos];
                    game.shortPos++;
                    short spriteRef = e.shortArgs[game.shortPos];
                    game.shortPos++;
                    short mapId = e.shortArgs[game.shortPos];
                    game.shortPos++;
                    byte moveType = e.byteArgs[game.charPos];
                    game.charPos++;
                    short speed = e.shortArgs[game.shortPos];
                    game.shortPos++;
                    byte stepX = e.byteArgs[game.charPos];
                    game.charPos++;
                    byte stepY = e.byteArgs[game.charPos];
                    game.charPos++;
                    byte stepZ = e.byteArgs[game.charPos];
                    game.charPos++;
                    short posX = e.shortArgs[game.shortPos];
                    game.shortPos++;
                    short posY = e.shortArgs[game.shortPos];
                    game.shortPos++;
                    short posZ = e.shortArgs[game.shortPos];
                    game.shortPos++;
                    boolean done = true;
                    // 目标为镜头而不是精灵
                    boolean toCamera = false;
                    if (moveType == 0) {
                        boolean changed = false;
                        if (game.currentMapId != mapId && mapId != 0) {
                            changed = true;
                            // Mode 413 and the popup flags are set and the canvas is repainted
                            // with serviceRepaints before the slow loads, so that frame is painted
                            // before loading occupies this thread.
                            game.mode = 413;
                            game.soundPlayer.stopAll();
                            ResourceLoader rl = new ResourceLoader(game);
                            rl.loadTips();
                            rl.loadMapName(new StringBuffer().append(mapId).append("").toString());
                            game.popups.canvas.effectFlags[9] = true;
                            game.popups.canvas.effectFlags[10] = false;
                            game.popups.canvas.fadeStep = 8;
                            host.canvas.repaint();
                            host.canvas.serviceRepaints();
                            ItemTable2 oldTable = game.npcTable;
                            rl.loadNpcs();
                            // the party's rows stay: class, what is worn and what the save keeps per character
                            for (int member = 0; member < game.battle.partySize; ++member) {
                                int id = game.battle.unitIds[member];
                                if (id >= 0) {
                                    game.npcTable.professionId[id] = oldTable.professionId[id];
                                    game.npcTable.slotIds[id] = oldTable.slotIds[id];
                                    game.npcTable.secondaryList[id] = oldTable.secondaryList[id];
                                    game.npcTable.statBonus[id] = oldTable.statBonus[id];
                                    game.npcTable.weights[id] = oldTable.weights[id];
                                    game.npcTable.extras[id] = oldTable.extras[id];
                                }
                            }
                            rl.loadMonsterSpawns();
                            rl.loadEvents(mapId);
                            rl.loadMap(new StringBuffer().append(mapId).append("").toString());
                            rl.loadOrzDetail(true);
                            System.gc();
                            rl.loadAllImages();
                        }
                        if (ownerUnit == 0) {
                            if (spriteRef == 0) {
                                spriteRef = game.sprites.playerIndex;
                            } else if (spriteRef == 1) {
                                toCamera = true;
                            }
                        }
                        // For the camera, a step of 0 sets the coordinate outright, and any other
                        // step pans by step times pos, so stepX 2 with posX 16 pans 32.
                        if (toCamera) {
                            if (stepX == 0) {
                                game.setCameraX(posX);
                            } else {
                                game.panCamera(stepX * posX, 0);
                            }
                            if (stepY == 0) {
                                game.setCameraY(posY);
                            } else {
                                game.panCamera(0, stepY * posY);
                            }
                        } else {
                            int owner = ownerUnit;
                            if (ownerUnit == 0) {
                                owner = game.currentMapId;
                            }
                            // Other targets move through moveObject with collision on; the step
                            // bytes act as direction multipliers and the pos shorts as amounts.
                            moveObject(owner, spriteRef, mapId, stepX, stepY, stepZ, posX, posY, posZ, true);
                        }
                        // After a map load, the camera, draw order and scene are rebuilt and music
                        // for nextMap starts. currentMap then takes nextMap, popups reset and mode
                        // returns to 401.
                        if (changed && game.scene != null) {
                            game.centerCamera();
                            game.starter.sortSprites();
                            if (game.deviceType == 2 || game.deviceType == 3 || game.deviceType == 6 || game.deviceType == 7 || game.deviceType == 8) {
                                System.gc();
                            }
                            game.scene.rebuildBuffer();
                            if (game.deviceType == 2 || game.deviceType == 3) {
                                game.scene.rebuildBuffer();
                            }
                            game.scene.update();
                            host.canvas.repaint();
                            host.canvas.serviceRepaints();
                            game.currentMap = game.nextMap;
                            game.soundPlayer.play(game.nextMap, -1);
                            game.popups.startFadeIn();
                            game.mode = 401;
                        }
                    } else if (moveType == 1) {
                        // Animated moves store the target point, moveDir and speed and switch to
                        // mode 412. done false makes this opcode return -2, so the page pauses
                        // here and the next call continues with the following opcode. A camera
                        // target is shifted back by half the unit size.
                        done = false;
                        if (ownerUnit == 0) {
                            if (spriteRef == 0) {
                                spriteRef = game.sprites.playerIndex;
                            } else if (spriteRef == 1) {
                                toCamera = true;
                            }
                        }
                        if (ownerUnit == 0 && spriteRef == 1) {
                            game.moveTarget = -1;
                        } else {
                            game.moveTarget = spriteRef;
                        }
                        game.moveFlag = false;
                        game.focusX = posX;
                        game.focusY = posY;
                        if (toCamera) {
                            game.focusX -= game.screenWidth >> 1;
                            game.focusY -= game.screenHeight >> 1;
                        }
                        game.focusZ = posZ;
                        game.panSpeed = speed;
                        game.mode = 412;
                    } else if (moveType == 2) {
                        done = false;
                        if (ownerUnit == 0) {
                            if (spriteRef == 0) {
                                spriteRef = game.sprites.playerIndex;
                            } else if (spriteRef == 1) {
                                toCamera = true;
                            }
                        }
                        if (ownerUnit == 0 && spriteRef == 1) {
                            game.moveTarget = -1;
                        } else {
                            game.moveTarget = spriteRef;
                        }
                        // Type 2 differs from type 1 only in setting moveFlag to true.
                        game.moveFlag = true;
                        game.focusX = posX;
                        game.focusY = posY;
                        if (toCamera) {
                            game.focusX -= game.screenWidth >> 1;
                            game.focusY -= game.screenHeight >> 1;
                        }
                        game.focusZ = posZ;
                        game.panSpeed = speed;
                        game.mode = 412;
                    }
                    if (!done) {
                        result = -2;
                    }
                } break;
                // Dialog paging: while text is still typing, the first press shows it whole, and a
                // second press moves requestedPage back one and restarts typing. Opcode 5 does the
                // same forward.
                case 4: {
                    if (game.menu.owner.mode == 403) {
                        if (game.menu.charIndex < game.menu.charCount) {
                            game.menu.charIndex = game.menu.charCount;
                        } else {
                            game.menu.requestedPage--;
                            game.menu.charIndex = 0;
                            game.menu.layoutLines();
                        }
                    }
                } break;
                case 5: {
                    if (game.menu.owner.mode == 403) {
                        if (game.menu.charIndex < game.menu.charCount) {
                            game.menu.charIndex = game.menu.charCount;
                        } else {
                            game.menu.requestedPage++;
                            game.menu.charIndex = 0;
                            game.menu.layoutLines();
                        }
                    }
                } break;
                case 6: {
                    game.menu.selectPrev();
                } break;
                case 7: {
                    game.menu.selectNext();
                } break;
                // The chosen menu entry is appended behind the running page, which stays at the
                // head. After this wait the current page therefore resumes and finishes before the
                // chosen one runs.
                case 8: {
                    enqueueAction(game.menu.takeSelection());
                    result = -2;
                } break;
                // Battle: short count, then per combatant byte side, byte slot, short skill and
                // short level. Escape stays off, unlike encounters started from computeMove.
                case 9: {
                    short count = e.shortArgs[game.shortPos];
                    game.shortPos++;
                    int[] sides = new int[count];
                    int[] slots = new int[count];
                    int[] skills = new int[count];
                    int[] levels = new int[count];
                    int i = 0;
                    while (i < count) {
                        sides[i] = e.byteArgs[game.charPos];
                        game.charPos++;
                        slots[i] = e.byteArgs[game.charPos];
                        game.charPos++;
                        skills[i] = e.shortArgs[game.shortPos];
                        game.shortPos++;
                        levels[i] = e.shortArgs[game.shortPos];
                        game.shortPos++;
                        i++;
                    }
                    startBattle(sides, slots, skills, levels, false);
                } break;
                // Consumes count byte-and-short pairs without acting on them, keeping the cursors
                // aligned.
                case 10: {
                    short cnt = e.shortArgs[game.shortPos];
                    game.shortPos++;
                    int i = 0;
                    while (i < cnt) {
                        game.charPos++;
                        game.shortPos++;
                        i++;
                    }
                } break;
                // Pans the camera back to the playerSlot sprite, offset by half the unit size, at
                // speed 6 in mode 414; the page waits.
                case 11: {
                    result = -2;
                    game.moveTarget = -1;
                    game.moveFlag = true;
                    short player = game.sprites.playerSlot;
                    game.focusX = game.sprites.offsetX[player] - (game.screenWidth >> 1);
                    game.focusY = game.sprites.offsetY[player] - (game.screenHeight >> 1);
                    game.focusZ = game.sprites.offsetZ[player];
                    game.panSpeed = 6;
                    game.mode = 414;
                } break;
                // Spawn list of count shorts. The repaint shows the overlay before image loading.
                // Unique ids are gathered from profile skills and from the three hero ids of every
                // occupied battle slot, where a slot value below 0 is empty.
                case 13: {
                    short count = e.shortArgs[game.shortPos];
                    game.spawnList = new int[count];
                    game.shortPos++;
                    int i = 0;
                    while (i < count) {
                        game.spawnList[i] = e.shortArgs[game.shortPos];
                        game.shortPos++;
                        i++;
                    }
                    game.showOverlay = true;
                    game.gameState = 600;
                    game.menuState = 1;
                    host.canvas.repaint();
                    host.canvas.serviceRepaints();
                    ResourceLoader loader = new ResourceLoader(game);
                    int len = game.profile.spriteIds.length;
                    int j = 0;
                    while (j < len) {
                        loader.addUniqueId(game.profile.spriteIds[j]);
                        j++;
                    }
                    j = 0;
                    while (j < game.battle.partySize) {
                        int eid = game.battle.unitIds[j];
                        if (eid >= 0) {
                            loader.addUniqueId(game.npcTable.imageId[eid]);
                            loader.addUniqueId(game.npcTable.headIcon[eid]);
                            loader.addUniqueId(game.npcTable.levelUpPortrait[eid]);
                        }
                        j++;
                    }
                    loader.loadOrzDetail(false);
                    loader.loadAllImages();
                    game.setSpawnList(game.spawnList);
                } break;
                // Sets the same state and menu state as opcode 13 without loading anything.
                case 14: {
                    game.gameState = 600;
                    game.menuState = 1;
                } break;
                // Loot table: byte mode, two ints for the base check, byte limit, one byte read
                // past, short count, then per entry byte paired, short item, int amount and int
                // chance. An entry is tried only when rollPercent(baseChance, baseTotal) passed or
                // the entry is forced, and is then decided by rollPercent(chance, 1000000).
                case 15: {
                    byte mode = e.byteArgs[game.charPos];
                    game.charPos++;
                    int baseChance = e.intArgs[game.intPos];
                    game.intPos++;
                    int baseTotal = e.intArgs[game.intPos];
                    game.intPos++;
                    byte limit = e.byteArgs[game.charPos];
                    game.charPos++;
                    game.charPos++;
                    short count = e.shortArgs[game.shortPos];
                    game.shortPos++;
                    boolean base = game.rollPercent(baseChance, baseTotal);
                    int granted = 0;
                    int j = 0;
                    while (j < count) {
                        byte paired = e.byteArgs[game.charPos];
                        game.charPos++;
                        short itemId = e.shortArgs[game.shortPos];
                        game.shortPos++;
                        int amount = e.intArgs[game.intPos];
                        game.intPos++;
                        int chance = e.intArgs[game.intPos];
                        game.intPos++;
                        // 剩余名额不足时必定发放
                        boolean forced = false;
                        // limit acts as a minimum. Once the entries left are no more than the
                        // grants still owed, each is granted regardless; with limit 2, 5 entries
                        // and nothing granted yet, entries 3 and 4 are forced. Grants beyond the
                        // limit are not prevented.
                        if (limit - granted > 0 && count - j <= limit - granted) {
                            forced = true;
                        }
                        if (forced || base) {
                            boolean ok = game.rollPercent(chance, 1000000);
                            if (forced || ok) {
                                // paired 1 turns the amount into the bound for randomInt, raised
                                // to at least 1.
                                if (paired == 1) {
                                    amount = Math.max(1, game.randomInt(amount));
                                }
                                game.grantItem(game.sprites.offsetX[game.sprites.playerSlot], game.sprites.offsetY[game.sprites.playerSlot], itemId, amount, mode);
                                granted++;
                            }
                        }
                        j++;
                    }
                } break;
                // Per entry: short variable id, int value and short chance. The variable is set
                // only when rollPercent(chance, 1000) passes.
                case 16: {
                    short cnt = e.shortArgs[game.shortPos];
                    game.shortPos++;
                    int i = 0;
                    while (i < cnt) {
                        short id = e.shortArgs[game.shortPos];
                        game.shortPos++;
                        int val = e.intArgs[game.intPos];
                        game.intPos++;
                        short chance = e.shortArgs[game.shortPos];
                        game.shortPos++;
                        if (game.rollPercent(chance, 1000)) {
                            game.setVar(id, val);
                        }
                        i++;
                    }
                } break;
                // Consumes one byte and one string argument without acting on them.
                case 17: {
                    game.charPos++;
                    game.strPos++;
                } break;
                case 18: {
                    short src = e.shortArgs[game.shortPos];
                    game.shortPos++;
                    short dst = e.shortArgs[game.shortPos];
                    game.shortPos++;
                    game.transfer(src, dst);
                } break;
                case 19: {
                    short mapId = e.shortArgs[game.shortPos];
                    game.shortPos++;
                    game.markMap(mapId);
                    game.unlockMap(mapId);
                    game.refreshMap(mapId);
                } break;
                // Flag list: each short id sets game.flags[id], except 11, which clears flags[3]
                // instead. Ids 0, 1 and 6 start a popup fade and make the page wait.
                case 20: {
                    short cnt = e.shortArgs[game.shortPos];
                    game.shortPos++;
                    boolean fade = false;
                    int i = 0;
                    while (i < cnt) {
                        short flagId = e.shortArgs[game.shortPos];
                        if (flagId == 0 || flagId == 1 || flagId == 6) {
                            fade = true;
                        }
                        if (flagId == 11) {
                            game.effectFlags[3] = false;
                        } else {
                            game.effectFlags[flagId] = true;
                        }
                        game.shortPos++;
                        i++;
                    }
                    // Flags 0 and 1 each switch the popup owner into one of two exclusive flag
                    // states with style 0. With both set, flag 1's state wins because it is
                    // applied last. Flag 7 clears flags 4 and 8.
                    if (game.effectFlags[0]) {
                        game.popups.canvas.effectFlags[0] = true;
                        game.popups.canvas.effectFlags[1] = false;
                        game.popups.canvas.fadeStep = 0;
                    }
                    if (game.effectFlags[1]) {
                        game.popups.canvas.effectFlags[0] = false;
                        game.popups.canvas.effectFlags[1] = true;
                        game.popups.canvas.fadeStep = 0;
                    }
                    if (game.effectFlags[7]) {
                        game.effectFlags[4] = false;
                        game.effectFlags[8] = false;
                    }
                    if (fade) {
                        game.popups.fadingOut = true;
                        result = -2;
                    } else {
                        game.popups.fadingOut = false;
                    }
                } break;
                // Wait: waitMs and the deadline are stored and the page stops. processActions does
                // not count idle frames while waitMs is nonzero.
                case 21: {
                    game.waitMs = e.shortArgs[game.shortPos];
                    game.waitUntil = System.currentTimeMillis() + game.waitMs;
                    game.shortPos++;
                    result = -2;
                } break;
                case 22: {
                    game.buying = true;
                } break;
                case 23: {
                    game.activating = true;
                } break;
                case 24: {
                    short npcId = e.shortArgs[game.shortPos];
                    game.shortPos++;
                    short level = e.shortArgs[game.shortPos];
                    game.shortPos++;
                    game.addNpcAtLevel(npcId, level);
                } break;
                // Passes the string argument to MIDlet.platformRequest. A
                // ConnectionNotFoundException is printed, and the string cursor still advances.
                case 25: {
                    new StringBuffer();
                    StringBuffer buf = e.texts[game.strPos];
                    try {
                        host.canvas.midlet.platformRequest(buf.toString());
                    } catch (ConnectionNotFoundException ex) {
                        ex.printStackTrace();
                    }
                    game.strPos++;
                } break;
                // Unknown opcodes consume no arguments and are passed over.
                default:
                    break;
            }
            // pc advances even after a blocking opcode, so a resumed page never repeats it.
            game.pc++;
        }
        // At the end of the page, entry triggerId is marked 2, the head is dequeued and every cursor
        // is reset for the next page. result keeps the queue value, so callers continue draining.
        if (game.pc >= e.codes.length) {
            if (triggerId >= 0) {
                game.eventRan[triggerId] = 2;
                if (game.queue != null) {
                    game.queueCount--;
                    game.queueHead = (game.queueHead + 1) % game.queue.length;
                    game.pc = 0;
                    game.charPos = 0;
                    game.shortPos = 0;
                    game.intPos = 0;
                    game.strPos = 0;
                }
            }
        }
        return result;
    }

    /**
     * Circular queue of trigger ids, allocated with queueCapacity slots on first use; that
     * capacity must be positive for the modulo below.
     */
    private void enqueueAction(int triggerId) {
        if (game.queue == null) {
            game.queue = new short[game.queueCapacity];
            game.queueHead = 0;
            game.queueCount = 0;
        }
        int len = game.queue.length;
        // When full, the queue grows by queueCapacity and is unrolled from the head so order
        // survives. Length 4 with head 2 becomes [q2, q3, q0, q1], head 0, and the new item goes
        // to index 4.
        if (game.queueCount >= len) {
            short[] grown = new short[len + game.queueCapacity];
            int k = 0;
            int j;
            for (j = game.queueHead; j < len; j++) {
                grown[k] = game.queue[j];
                k++;
            }
            for (j = 0; j < game.queueHead; j++) {
                grown[k] = game.queue[j];
                k++;
            }
            game.queueHead = 0;
            game.queue = grown;
            len = game.queue.length;
        }
        // Tail is head plus count modulo the length, and the id is stored truncated to a short.
        game.queue[(game.queueHead + game.queueCount) % len] = (short) triggerId;
        game.queueCount++;
    }

    // 根据脚本移动指令更新精灵位置并记录
    public final boolean moveObject(int owner, int sprite, int mapId, int dirX, int dirY, int dirZ, int amountX, int amountY, int amountZ, boolean collide) {
        // dirX, dirY and dirZ are the x, y, z multipliers, amountX, amountY and amountZ the
        // amounts, and collide turns on collision.
        // After computeMove, any nonzero multiplier makes the move relative (offset += multiplier
        // times amount, so 1 and 5 adds 5); otherwise the amounts become absolute offsets.
        boolean hit = false;
        int[] move = computeMove(sprite, dirX, dirY, dirZ, amountX, amountY, amountZ, collide);
        boolean relative = false;
        for (int j = 0; j < 6; j++) {
            if (move[j] != 0 && j < 3) {
                relative = true;
            }
        }
        // Returns true if any amount survived computeMove, so a blocked move returns false. For a
        // kind-3 sprite moving relatively, the sign of x picks layer 4 or 6 and the sign of y
        // layer 2 or 8.
        for (int k = 3; k < 6; k++) {
            if (move[k] != 0) {
                hit = true;
                if (relative && game.sprites.kind[sprite] == 3) {
                    if (k == 3) {
                        if (move[0] < 0) {
                            game.sprites.directions[sprite] = 4;
                        } else if (move[0] > 0) {
                            game.sprites.directions[sprite] = 6;
                        }
                    } else if (k == 4) {
                        if (move[1] < 0) {
                            game.sprites.directions[sprite] = 2;
                        } else if (move[1] > 0) {
                            game.sprites.directions[sprite] = 8;
                        }
                    }
                }
            }
        }
        if (relative) {
            game.sprites.offsetX[sprite] += move[0] * move[3];
            game.sprites.offsetY[sprite] += move[1] * move[4];
            game.sprites.offsetZ[sprite] += move[2] * move[5];
        } else {
            game.sprites.offsetX[sprite] = (short) move[3];
            game.sprites.offsetY[sprite] = (short) move[4];
            game.sprites.offsetZ[sprite] = (short) move[5];
        }
        game.centerCamera();
        // The final position is logged under owner and sprite with used true, so recordEvent
        // overwrites any stored position; icon holds the map id argument.
        TileData rec = new TileData();
        rec.mapId = (short) owner;
        rec.spriteIndex = (short) sprite;
        rec.type = -1;
        rec.spriteId = -1;
        rec.hasPosition = true;
        rec.targetMapId = (short) mapId;
        rec.offsetX = game.sprites.offsetX[sprite];
        rec.offsetY = game.sprites.offsetY[sprite];
        rec.offsetZ = game.sprites.offsetZ[sprite];
        recordEvent(rec);
        return hit;
    }

    // 计算移动量；开启碰撞检测时处理地图边界、障碍物滑移、遇敌与回复
    private int[] computeMove(int sprite, int dirX, int dirY, int dirZ, int amountX, int amountY, int amountZ, boolean collide) {
        // Returns six values: the x, y, z multipliers, then the amounts. With all multipliers zero
        // the amounts are absolute and are moved back by half the corner width and height; a box
        // 16 wide placed at 120 gets 112.
        int[] moved = new int[6];
        moved[0] = dirX;
        moved[1] = dirY;
        moved[2] = dirZ;
        moved[3] = amountX;
        moved[4] = amountY;
        moved[5] = amountZ;
        boolean any = false;
        for (int t = 0; t < 3; t++) {
            if (moved[t] != 0) {
                any = true;
                break;
            }
        }
        if (!any) {
            int[] c = game.sprites.getCorners(game, sprite);
            if (c != null) {
                moved[3] -= (c[2] - c[0]) >> 1;
                moved[4] -= (c[3] - c[1]) >> 1;
            }
            return moved;
        }
        boolean collided = false;
        // Displacements for this step. Collision mode needs corners; without them, or with
        // collision off, the request is returned unchanged.
        int dx = amountX * dirX;
        int dy = amountY * dirY;
        int dz = amountZ * dirZ;
        int[] rect = game.sprites.getCorners(game, sprite);
        if (!collide || rect == null) {
            return moved;
        }
        // A step that would leave the map on one axis zeroes only that axis's amount, and the z
        // amount is always dropped in collision mode.
        if (rect[0] + dx < 0 && moved[0] < 0 || rect[2] + dx > game.mapWidth && moved[0] > 0) {
            moved[3] = 0;
        }
        if (rect[1] + dy < 0 && moved[1] < 0 || rect[3] + dy > game.mapHeight && moved[1] > 0) {
            moved[4] = 0;
        }
        moved[5] = 0;
        // pos is the sprite's place in fieldObjs, or count when it is not listed.
        int count = game.fieldObjs.length;
        int pos = 0;
        while (pos < count && sprite != game.fieldObjs[pos]) {
            pos++;
        }
        // 从当前位置向两侧交替查找碰撞对象
        int lower = pos - 1;
        int upper = pos + 1;
        boolean upward = false;
        short fieldObj = -1;
        short blocker = -1;
        // Entries nearest to pos are tested first, alternating between the two sides. The search
        // stops at the first field object whose mapped sprite (objectIds) overlaps the moved box.
        while (!collided) {
            upward = !upward;
            if (lower < 0) {
                upward = true;
            } else if (upper >= count) {
                upward = false;
            }
            if (lower < 0 && upper >= count) {
                break;
            }
            int pick = upward ? upper++ : lower--;
            fieldObj = game.fieldObjs[pick];
            blocker = game.sprites.objectIds[fieldObj];
            collided = overlapsAt(sprite, blocker, (short) dx, (short) dy, (short) dz);
        }
        if (!collided) {
            // Encounter check on a free player step. It needs mode 401, condIndex >= 0, condVar
            // not held and at least 7000 ms since lastTick. A kind-1000 zone on this unit that
            // overlaps the player with a matching layer wins; otherwise the first overlapping
            // lower-kind entity whose flag is set is taken. Both need a non-negative attr.
            if (sprite == game.sprites.playerIndex && game.mode == 401 && game.items.condIndex >= 0 && game.getItemCount(game.items.condVar) == 0 && System.currentTimeMillis() - game.lastTick >= 7000L) {
                int total = game.encounterZones.length;
                if (total > 0) {
                    short parent = game.sprites.playerIndex;
                    int[] area = game.sprites.getRect(game, parent);
                    if (area != null) {
                        int[] candidates = new int[total];
                        int cnt = 0;
                        int found = -1;
                        for (int i = 0; i < total; i++) {
                            if (game.encounterZones[i].kind < 1000 && game.encounterZones[i].mapId == game.currentMapId) {
                                candidates[cnt] = i;
                                cnt++;
                            }
                            if (game.encounterZones[i].kind == 1000 && game.encounterZones[i].mapId == game.currentMapId && area[0] < game.encounterZones[i].x + (game.encounterZones[i].w >> 1) && area[2] > game.encounterZones[i].x - (game.encounterZones[i].w >> 1) && area[1] < game.encounterZones[i].y + (game.encounterZones[i].h >> 1) && area[3] > game.encounterZones[i].y - (game.encounterZones[i].h >> 1) && area[4] == game.encounterZones[i].z) {
                                short attr = game.encounterZones[i].unitId;
                                if (attr >= 0) {
                                    found = i;
                                    break;
                                }
                            }
                        }
                        for (int i = 0; found < 0 && i < cnt; i++) {
                            int eid = candidates[i];
                            if (game.isFlagSet(game.encounterZones[eid].kind) && area[0] < game.encounterZones[eid].x + (game.encounterZones[eid].w >> 1) && area[2] > game.encounterZones[eid].x - (game.encounterZones[eid].w >> 1) && area[1] < game.encounterZones[eid].y + (game.encounterZones[eid].h >> 1) && area[3] > game.encounterZones[eid].y - (game.encounterZones[eid].h >> 1) && area[4] == game.encounterZones[eid].z) {
                                short attr = game.encounterZones[eid].unitId;
                                if (attr >= 0) {
                                    found = eid;
                                    break;
                                }
                            }
                        }
                        if (found >= 0) {
                            // randomBetween decides how many combatants join. All take the found
                            // entity's attr as skill and its level, on side 0 in slots 0..n-1,
                            // with escape allowed.
                            int n = game.randomBetween(game.encounterZones[found].minCount, game.encounterZones[found].maxCount);
                            int[] sides = new int[n];
                            int[] slots = new int[n];
                            int[] skills = new int[n];
                            int[] levels = new int[n];
                            for (int i = 0; i < n; i++) {
                                sides[i] = 0;
                                slots[i] = i;
                                skills[i] = game.encounterZones[found].unitId;
                                levels[i] = game.encounterZones[found].level;
                            }
                            startBattle(sides, slots, skills, levels, true);
                        }
                    }
                }
            }
            // While rewardVar is held, each free step restores every occupied slot by a thousandth
            // of its maximum, at least 1 and capped at the maximum. Max HP 2500 gives 2 per step,
            // and 500 gives 1.
            if (game.getItemCount(game.items.rewardVar) > 0) {
                for (int i = 0; i < game.battle.partySize; i++) {
                    if (game.battle.unitIds[i] >= 0) {
                        int hpRegen = Math.max(1, game.battle.pivotY[i][0] / 1000);
                        int mpRegen = Math.max(1, game.battle.pivotY[i][1] / 1000);
                        game.battle.stats[i][0] = Math.min(game.battle.stats[i][0] + hpRegen, game.battle.pivotY[i][0]);
                        game.battle.stats[i][1] = Math.min(game.battle.stats[i][1] + mpRegen, game.battle.pivotY[i][1]);
                    }
                }
            }
            return moved;
        }
        // Blocked: all amounts are zeroed, and only a move along a single axis then tries to
        // slide.
        moved[3] = 0;
        moved[4] = 0;
        moved[5] = 0;
        if (!collide || fieldObj < 0 || blocker < 0) {
            return moved;
        }
        // 单轴移动被挡住时，尝试沿障碍物边缘滑开
        int[] selfRect = game.sprites.getRect(game, sprite);
        int[] blockerRect = game.sprites.getRect(game, blocker);
        if (selfRect != null && blockerRect != null) {
            int axis = 0;
            if (dx != 0) {
                axis++;
            }
            if (dy != 0) {
                axis++;
            }
            if (axis != 1) {
                return moved;
            }
            // Edge differences show on which side the sprite sticks out further past the obstacle.
            // The box is placed just beyond that side, extended by the step, and accepted if it
            // stays inside the map and clear of neighbours.
            int toLeft = blockerRect[0] - selfRect[0];
            int toRight = selfRect[2] - blockerRect[2];
            int toFront = blockerRect[1] - selfRect[1];
            int toBack = selfRect[3] - blockerRect[3];
            int slide = 0;
            if (dx == 0) {
                if (toLeft > 0 && toLeft >= toRight) {
                    selfRect[0] = (short) (blockerRect[0] - (selfRect[2] - selfRect[0]));
                    selfRect[2] = (short) blockerRect[0];
                    if (dy > 0) {
                        selfRect[3] += dy;
                    } else {
                        selfRect[1] += dy;
                    }
                    if (selfRect[0] >= 0 && !checkNeighbors(sprite, selfRect)) {
                        slide = 4;
                    }
                } else if (toRight > 0 && toRight >= toLeft) {
                    selfRect[2] = (short) (blockerRect[2] + (selfRect[2] - selfRect[0]));
                    selfRect[0] = (short) blockerRect[2];
                    if (dy > 0) {
                        selfRect[3] += dy;
                    } else {
                        selfRect[1] += dy;
                    }
                    if (selfRect[2] <= game.mapWidth && !checkNeighbors(sprite, selfRect)) {
                        slide = 6;
                    }
                }
            } else if (dy == 0) {
                if (toFront > 0 && toFront >= toBack) {
                    selfRect[1] = (short) (blockerRect[1] - (selfRect[3] - selfRect[1]));
                    selfRect[3] = (short) blockerRect[1];
                    if (dx > 0) {
                        selfRect[2] += dx;
                    } else {
                        selfRect[0] += dx;
                    }
                    if (selfRect[1] >= 0 && !checkNeighbors(sprite, selfRect)) {
                        slide = 2;
                    }
                } else if (toBack > 0 && toBack >= toFront) {
                    selfRect[3] = (short) (blockerRect[3] + (selfRect[3] - selfRect[1]));
                    selfRect[1] = (short) blockerRect[3];
                    if (dx > 0) {
                        selfRect[2] += dx;
                    } else {
                        selfRect[0] += dx;
                    }
                    if (selfRect[3] <= game.mapHeight && !checkNeighbors(sprite, selfRect)) {
                        slide = 8;
                    }
                }
            }
            // The slide comes from a recursive call with collision off, which returns its values
            // as given: a 1-unit step along x (trial 4 by -1, 6 by +1) or y (trial 2 by -1, 8 by
            // +1). moveObject then treats it as a relative move and turns the facing.
            switch (slide) {
                case 2:
                    return computeMove(sprite, 1, -1, 1, 0, 1, 0, false);
                case 4:
                    return computeMove(sprite, -1, 1, 1, 1, 0, 0, false);
                case 6:
                    return computeMove(sprite, 1, 1, 1, 1, 0, 0, false);
                case 8:
                    return computeMove(sprite, 1, 1, 1, 0, 1, 0, false);
                default:
                    return moved;
            }
        }
        return moved;
    }

    // 由近及远交替检查相邻精灵，判断矩形是否与其重叠
    private boolean checkNeighbors(int sprite, int[] box) {
        // A null box counts as clear. Neighbours are visited by index distance in objectIds,
        // alternating above and below: for sprite 5 of 10 the order is 6, 4, 7, 3, 8, 2 and so on,
        // continuing on one side once the other runs out.
        if (box == null) {
            return false;
        }
        boolean hit = false;
        int count = game.sprites.objectIds.length;
        int offset = 1;
        if (sprite + 1 >= count) {
            offset = -1;
        }
        if (sprite + offset < 0) {
            return false;
        }
        while (true) {
            int neighbor = sprite + offset;
            int target = game.sprites.objectIds[neighbor];
            // Entries whose objectIds is -1 are off the field and skipped, and the first overlap
            // returns true.
            if (neighbor != sprite && target >= 0) {
                int[] rect = game.sprites.getRect(game, target);
                if (rect != null && rectsOverlap(box, rect) == 1) {
                    hit = true;
                    break;
                }
            }
            offset = -offset;
            if (offset > 0) {
                offset++;
            }
            if (sprite + offset < 0) {
                offset = -offset;
                offset++;
                if (sprite + offset >= count) {
                    break;
                }
            } else if (sprite + offset >= count) {
                offset = -offset;
                if (sprite + offset < 0) {
                    break;
                }
            }
        }
        return hit;
    }

    private void recordEvent(TileData rec) {
        // The player sprite is never logged. Records are keyed by owner (mapId) and sprite (spriteIndex),
        // one per pair. A match has spriteId, targetMapId and type replaced, but its position only when the
        // new record has hasPosition set, so setEvent (hasPosition false) keeps a position logged by moveObject.
        if (rec.spriteIndex == game.sprites.playerIndex) {
            return;
        }
        int idx = 0;
        boolean found = false;
        while (idx < game.eventList.size()) {
            TileData cur = (TileData) game.eventList.elementAt(idx);
            if (cur.mapId != rec.mapId || cur.spriteIndex != rec.spriteIndex) {
                idx++;
            } else {
                found = true;
                cur.mapId = rec.mapId;
                cur.spriteIndex = rec.spriteIndex;
                cur.spriteId = rec.spriteId;
                cur.targetMapId = rec.targetMapId;
                cur.type = rec.type;
                if (rec.hasPosition) {
                    cur.hasPosition = rec.hasPosition;
                    cur.offsetX = rec.offsetX;
                    cur.offsetY = rec.offsetY;
                    cur.offsetZ = rec.offsetZ;
                }
                game.eventList.setElementAt(cur, idx);
                break;
            }
        }
        if (!found) {
            game.eventList.addElement(rec);
        }
    }

    private void setEvent(int removableFlag, int hideFlag, int owner, int sprite, int kind, int spriteId) {
        // Changes one sprite's kind and id, or removes it, and logs the change. cost carries
        // spriteId, or -1 when hiding or when removableFlag is set for another owner; -1 clears
        // objectIds[sprite] to take the sprite off the field.
        TileData rec = new TileData();
        rec.mapId = (short) owner;
        rec.spriteIndex = (short) sprite;
        rec.type = (byte) kind;
        rec.spriteId = (short) spriteId;
        if (hideFlag == 1 || removableFlag == 1 && game.currentMapId != owner) {
            rec.spriteId = -1;
        }
        rec.hasPosition = false;
        rec.targetMapId = -1;
        rec.offsetX = -1;
        rec.offsetY = -1;
        rec.offsetZ = -1;
        boolean skip = false;
        if (rec.spriteId < 0) {
            game.sprites.objectIds[sprite] = -1;
        } else if (owner < 0 || game.currentMapId == owner) {
            skip = game.isRemovableSprite(sprite);
            int count = game.sprites.objectIds.length;
            int ownerKind = Math.abs(owner);
            for (int t = game.currentMapId == owner ? sprite : 0; t < count; t++) {
                if (game.currentMapId == owner && game.sprites.objectIds[t] == sprite || owner < 0 && game.sprites.kind[t] == ownerKind && game.sprites.spriteIds[t] == sprite) {
                    if (removableFlag == 1) {
                        game.sprites.removable[t] = true;
                    } else {
                        game.sprites.removable[t] = false;
                    }
                    if (hideFlag == 1) {
                        game.sprites.hidden[t] = true;
                        game.sprites.objectIds[t] = -1;
                    } else {
                        game.sprites.hidden[t] = false;
                    }
                    game.sprites.kind[t] = (byte) kind;
                    game.sprites.spriteIds[t] = (short) spriteId;
                    // Cached corners and rect are dropped because kind and id changed, so later
                    // box queries do not use the old shape.
                    game.sprites.frames[t] = 1;
                    game.sprites.cornerCache[t] = null;
                    game.sprites.rectCache[t] = null;
                    if (owner >= 0) {
                        break;
                    }
                }
            }
        }
        // Changes to a sprite for which isRemovableSprite is true are applied but not logged.
        if (skip) {
            return;
        }
        recordEvent(rec);
    }

    // 切换单位显示、可见状态和动画朝向
    public final void setUnitState(int removable, int hidden, int unitId, int type, int spriteId) {
        // Unit 0 stands for the player: defaultId is used with the sprite at playerSlot. Otherwise
        // the last kind-3 sprite with that id is taken. If none exists, spriteIndex stays -1 and the
        // array writes below throw, so the unit must already be on the field.
        boolean isPlayer = false;
        if (unitId == 0) {
            isPlayer = true;
            unitId = game.defaultId;
        }
        int spriteIndex = -1;
        if (isPlayer) {
            spriteIndex = game.sprites.playerSlot;
        } else {
            int count = game.sprites.objectIds.length;
            for (int i = 0; i < count; i++) {
                if (game.sprites.kind[i] == 3 && game.sprites.spriteIds[i] == unitId) {
                    spriteIndex = i;
                }
            }
        }
        if (removable == 1) {
            game.sprites.removable[spriteIndex] = true;
        } else {
            game.sprites.removable[spriteIndex] = false;
        }
        // Hiding also takes the sprite off the field by setting objectIds to -1.
        if (hidden == 1) {
            game.sprites.hidden[spriteIndex] = true;
            game.sprites.objectIds[spriteIndex] = -1;
        } else {
            game.sprites.hidden[spriteIndex] = false;
            // type 1 turns the sprite into a kind-1 sprite with the new id. Any other type stores
            // the unit's current image id, dropping caches only when it changed. It then sets the
            // layer by which direction id matches: left 2, right 8, up 4, down 6; no match leaves
            // the layer unchanged.
            if (type == 1) {
                game.sprites.kind[spriteIndex] = (byte) type;
                game.sprites.spriteIds[spriteIndex] = (short) spriteId;
                game.sprites.cornerCache[spriteIndex] = null;
                game.sprites.rectCache[spriteIndex] = null;
            } else {
                if (game.npcTable.currentState[unitId] != (short) spriteId) {
                    game.sprites.frames[spriteIndex] = 1;
                    game.npcTable.currentState[unitId] = (short) spriteId;
                    game.sprites.cornerCache[spriteIndex] = null;
                    game.sprites.rectCache[spriteIndex] = null;
                }
                if (spriteId == game.npcTable.idleUpAnim[unitId]) {
                    game.sprites.directions[spriteIndex] = 2;
                } else if (spriteId == game.npcTable.idleDownAnim[unitId]) {
                    game.sprites.directions[spriteIndex] = 8;
                } else if (spriteId == game.npcTable.idleLeftAnim[unitId]) {
                    game.sprites.directions[spriteIndex] = 4;
                } else if (spriteId == game.npcTable.idleRightAnim[unitId]) {
                    game.sprites.directions[spriteIndex] = 6;
                }
            }
        }
    }

    private int[] findTarget(int kind, int id, short dx, short dy, short dz) {
        // Returns {1, objectIds value} for the first sprite of the given kind and id whose field entry
        // overlaps the player's box shifted by dx, dy; otherwise returns {0, -1}. The second
        // element is the objectIds value, not the loop index.
        int target = -1;
        boolean found = false;
        int count = game.sprites.objectIds.length;
        for (int j = 0; j < count; j++) {
            int mapped = game.sprites.objectIds[j];
            if (mapped >= 0 && game.sprites.kind[j] == kind && game.sprites.spriteIds[j] == id && (found = overlapsAt(game.sprites.playerIndex, mapped, dx, dy, (short) 0))) {
                target = mapped;
                break;
            }
        }
        int[] result = {0, -1};
        if (found) {
            result[0] = 1;
            result[1] = target;
        }
        return result;
    }

    private boolean overlapsAt(int self, int other, short dx, short dy, short dz) {
        // A negative index or a missing rect or corner set gives false. Boxes are copied so the
        // point fallback and the shift act on local arrays, then the self box is shifted by dx,
        // dy, dz and compared with rectsOverlap.
        boolean flag = false;
        if (self >= 0 && other >= 0) {
            int[] selfRect = game.sprites.getRect(game, self);
            if (selfRect == null) {
                return false;
            }
            int[] otherRect = game.sprites.getRect(game, other);
            if (otherRect == null) {
                return false;
            }
            int[] selfBox = new int[6];
            int[] otherBox = new int[6];
            for (int j = 0; j < 6; j++) {
                selfBox[j] = selfRect[j];
                otherBox[j] = otherRect[j];
            }
            if (selfBox[0] == selfBox[2] && selfBox[1] == selfBox[3]) {
                int[] c = game.sprites.getCorners(game, self);
                if (c == null) {
                    return false;
                }
                for (int j = 0; j < c.length; j++) {
                    selfBox[j] = c[j];
                }
            }
            if (otherBox[0] == otherBox[2] && otherBox[1] == otherBox[3]) {
                int[] c = game.sprites.getCorners(game, other);
                if (c == null) {
                    return false;
                }
                for (int j = 0; j < c.length; j++) {
                    otherBox[j] = c[j];
                }
            }
            int[] shifted = new int[6];
            shifted[0] = selfBox[0] + dx;
            shifted[1] = selfBox[1] + dy;
            shifted[2] = selfBox[2] + dx;
            shifted[3] = selfBox[3] + dy;
            shifted[4] = selfBox[4] + dz;
            shifted[5] = selfBox[5] + dz;
            if (rectsOverlap(shifted, otherBox) == 1) {
                flag = true;
            }
            return flag;
        }
        return false;
    }

    // 两个盒子按 x0,y0,x1,y1,z,高度 的布局检测是否相交
    private static int rectsOverlap(int[] box, int[] other) {
        // Comparisons are strict, so boxes that only touch do not overlap: x 0..10 against 10..20
        // fails because 10 > 10 is false. On z, each base must lie below the other's top, which is
        // base plus height.
        if (box[2] > other[0] && box[0] < other[2] && box[3] > other[1] && box[1] < other[3] && box[4] < other[4] + other[5] && box[4] + box[5] > other[4]) {
            return 1;
        }
        return 0;
    }

    /**
     * Always sets state to 1 first, so it returns true whenever condVar is not held. With condVar
     * held, it builds a foot zone from the player's corners: the middle third in x and the bottom
     * quarter in y. A 30 by 40 box gives x0+10..x1-10 and y1-10..y1, with z taken from the rect.
     */
    private boolean canAdvance() {
        game.state = 1;
        if (game.getItemCount(game.items.condVar) > 0) {
            boolean blocked = false;
            int[] rect = game.sprites.getRect(game, game.sprites.playerIndex);
            if (rect == null) {
                return false;
            }
            int[] zone = new int[6];
            int[] corners = game.sprites.getCorners(game, game.sprites.playerIndex);
            if (corners == null) {
                return false;
            }
            int insetX = (corners[2] - corners[0]) / 3;
            int insetY = (corners[3] - corners[1]) >> 2;
            zone[0] = (short) (corners[0] + insetX);
            zone[1] = (short) (corners[3] - insetY);
            zone[2] = (short) (corners[2] - insetX);
            zone[3] = (short) corners[3];
            zone[4] = (short) rect[4];
            zone[5] = (short) rect[5];
            if (game.fieldObjs != null) {
                int count = game.fieldObjs.length;
                for (int i = 0; i < count; i++) {
                    short idx = game.fieldObjs[i];
                    if (game.sprites.objectIds[idx] >= 0 && !game.sprites.hidden[idx]) {
                        int[] objRect = game.sprites.getRect(game, game.sprites.objectIds[idx]);
                        if (objRect == null) {
                            return false;
                        }
                        // Any visible field object overlapping that zone, with a positive height
                        // and a top above 0, blocks and sets state to 0. A missing rect returns
                        // false at once while state is still 1.
                        if (objRect[0] < zone[2] && objRect[1] < zone[3] && objRect[2] > zone[0] && objRect[3] > zone[1] && objRect[5] > 0 && objRect[4] + objRect[5] > 0) {
                            blocked = true;
                            break;
                        }
                    }
                }
            }
            if (blocked) {
                game.state = 0;
            }
        }
        return game.state == 1;
    }
}
