/*
 * Draws the battle and shop screens each frame from state held on one shared GameCanvas: slide-in
 * command, item and skill menus, a tiled background, units with HP bars and status icons, effect
 * sprites, screen transitions, fading floating texts, the shop and the post-battle reward panel.
 * The public draw methods read canvas fields and many also change animation state there (menu
 * offsets, fade step, float-text life, arrow frames), so calling them once per frame is what moves
 * those animations forward. Sprite frames are 1-based and are mostly picked as stateTimer modulo
 * the sprite's frame count plus one. Private helpers build numbers out of one digit sprite per
 * decimal place.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Keeps no state of its own besides the canvas; every cursor, offset and animation counter it
 * reads or changes lives on that canvas.
 */
public final class ScreenRenderer {

    /**
     * Set once by the constructor and used by every method to reach screen size, fonts, sprite
     * tables and battle data.
     */
    GameCanvas canvas;

    public ScreenRenderer(GameCanvas canvas) {
        this.canvas = canvas;
    }

    // ===== 战斗菜单栏 =====

    public final void drawBattleMenu() {
        // Index of the highlighted row among the six rows; the row whose index equals it is drawn
        // with the active sprite and outlined text.
        int cursor = canvas.menuCursor;
        int menuSprite = canvas.battle.commandSprite;
        int activeSprite = canvas.battle.activeSprite;
        // Six fixed labels (attack, skill, item, defend, shop, flee) in row order, so the cursor
        // index picks the label directly.
        String[] menuNames = {"攻击", "技能", "物品", "防御", "商城", "逃跑"};
        int menuW = canvas.imageInfo.widths[menuSprite];
        // The menu height assumes every row has the normal sprite's height, even though each row
        // is later placed using the height of the sprite it actually draws.
        int menuH = canvas.imageInfo.heights[menuSprite] * 6;
        // Shift binds looser than minus, so this is (screenHeight - menuH) / 2, centring the
        // column; e.g. a 320 px screen and 6 rows of 30 px give startY 70.
        int startY = canvas.screenHeight - menuH >> 1;
        // Half of the distance from x = 0 sets the step size, so the slide eases: the farther from
        // zero, the bigger the step.
        int delta = Math.abs(canvas.menuX) >> 1;

        // Phase 2 slides the menu in toward x = 0 with at least 1 px per frame; e.g. -100 goes
        // -50, -25, -13, -7, -4, -2, -1, 0. Any other phase slides it left by at least 2 px per
        // frame and stops drawing once it is a full menu width off screen.
        if (canvas.phase == 2) {
            if (canvas.menuX < 0) canvas.menuX += Math.max(1, delta);
        } else {
            if (canvas.menuX <= -menuW) return;
            canvas.menuX -= Math.max(2, delta);
        }

        int drawX = canvas.menuX;
        for (int row = 0; row < 6; row++) {
            int sprite = menuSprite;
            int spriteKey = menuSprite;
            if (row == cursor) {
                sprite = canvas.battle.activeSprite;
                spriteKey = activeSprite;
            }
            // Frames are 1-based: with stateTimer 7 and a 4-frame sprite, 7 % 4 + 1 gives frame 4.
            int frame = canvas.stateTimer % canvas.imageInfo.frameCounts[spriteKey] + 1;
            canvas.drawSprite(null, sprite, frame, drawX, startY + row * canvas.imageInfo.heights[spriteKey], 0, 0);
            String text = menuNames[row];
            // Centres the label inside the row sprite; the shift applies to the whole difference,
            // so this is x + (spriteWidth - textWidth) / 2.
            int textX = drawX + (canvas.imageInfo.widths[spriteKey] - canvas.font.stringWidth(text) >> 1);
            int textY = startY + row * canvas.imageInfo.heights[spriteKey] + (canvas.imageInfo.heights[spriteKey] - canvas.fontHeight >> 1);
            // The selected row uses outlined text with white as the last colour argument; other
            // rows use plain text in the canvas text colour.
            if (row == cursor) {
                canvas.drawOutlinedText(text, textX, textY, 0, 0xFFFFFF);
            } else {
                canvas.resetClip(false);
                canvas.setColor(canvas.textColor);
                canvas.drawText(text, textX, textY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // ===== 物品菜单 =====

    public final void drawItemList() {
        // At most five rows are visible at once; longer lists scroll around the cursor.
        int maxRows = 5;
        // Ids of the items that can be listed; a negative id leaves its row as an empty background
        // sprite with no text.
        int[] idList = canvas.getUsableItems(1);
        int rows = Math.min(maxRows, idList.length);
        int cursor = canvas.itemCursor;
        int menuSprite = canvas.battle.menuSprite;
        int menuW = canvas.imageInfo.widths[menuSprite];
        int delta = Math.abs(canvas.panelX) >> 1;

        // Phase 4 slides the panel in with easing; in other phases it leaves by at least 40 px per
        // frame, much faster than the command menu, and stops drawing once fully off screen.
        if (canvas.phase == 4) {
            if (canvas.panelX < 0) canvas.panelX += Math.max(1, delta);
        } else {
            if (canvas.panelX <= -menuW) return;
            canvas.panelX -= Math.max(40, delta);
        }

        int activeSprite = canvas.battle.menuActiveSprite;
        int upArrow = canvas.profile.spriteIds[45];
        int downArrow = canvas.profile.spriteIds[46];
        // Index 13 of a unit's stats row is the value the unit drawing code labels as the level
        // ("Lv.").
        int heroSlot = canvas.battle.unitIds[canvas.activeIdx];
        canvas.getProfession(canvas.npcTable.headIcon[heroSlot], canvas.battle.stats[canvas.activeIdx][13]);

        // Total height uses the count of visible rows, not the full list length, so a short list
        // is centred by its own size.
        int menuH = canvas.imageInfo.heights[menuSprite] * rows;
        int startY = canvas.screenHeight - menuH >> 1;

        // The visible window tries to keep the cursor in the middle row. E.g. 8 items, 5 rows,
        // cursor 6: half is 2, first is 4, end 9 passes the list end by 1, so first becomes 3 and
        // items 3 to 7 show with no down arrow.
        int 半页 = rows >> 1;
        int first = Math.max(0, cursor - 半页);
        int end = first + rows;
        // When the window reaches or passes the end it is pulled back so the last row is the last
        // item; otherwise items remain below and a down arrow is drawn under the rows, one extra
        // pixel per row below them.
        if (end >= idList.length) {
            first -= end - idList.length;
        } else {
            canvas.drawSprite(null, downArrow, canvas.stateTimer % canvas.imageInfo.frameCounts[downArrow] + 1,
                    canvas.panelX + (canvas.imageInfo.widths[menuSprite] - canvas.imageInfo.widths[downArrow] >> 1),
                    startY + rows * (canvas.imageInfo.heights[menuSprite] + 1), 0, 0);
        }

        // A window starting at 0 (or pulled below 0 by a list shorter than the rows) is clamped to
        // 0; any later start means items are hidden above, so an up arrow sits just above the
        // first row.
        if (first <= 0) {
            first = 0;
        } else {
            canvas.drawSprite(null, upArrow, canvas.stateTimer % canvas.imageInfo.frameCounts[upArrow] + 1,
                    canvas.panelX + (canvas.imageInfo.widths[menuSprite] - canvas.imageInfo.widths[upArrow] >> 1),
                    startY - canvas.imageInfo.heights[upArrow], 0, 0);
        }

        // Each visible row maps to list index first + row; the selected one uses the menu's active
        // sprite for both drawing and sizing.
        for (int row = 0; row < rows; row++) {
            int sprite = menuSprite;
            int spriteKey = menuSprite;
            if (first + row == cursor) {
                sprite = activeSprite;
                spriteKey = activeSprite;
            }
            int frame = canvas.stateTimer % canvas.imageInfo.frameCounts[spriteKey] + 1;
            canvas.drawSprite(null, sprite, frame, canvas.panelX,
                    startY + row * canvas.imageInfo.heights[spriteKey], 0, 0);

            int textColor = canvas.textColor;
            if (first + row == cursor) {
                textColor = 0xFFFFFF;
            }

            int itemId = idList[first + row];
            if (itemId >= 0) {
                // Row label is the item name, an "x", and how many the player holds.
                String itemText = canvas.items.names[itemId] + "x" + canvas.getItemCount(itemId);
                if (first + row == cursor) {
                    int textX = canvas.panelX + (canvas.imageInfo.widths[spriteKey] - canvas.font.stringWidth(itemText) >> 1);
                    int textY = startY + row * canvas.imageInfo.heights[spriteKey] + (canvas.imageInfo.heights[spriteKey] - canvas.fontHeight >> 1);
                    canvas.drawOutlinedText(itemText, textX, textY, 0, textColor);
                    // loadItem fills canvas.items.description for this id, so it must run before
                    // the description line below reads it.
                    canvas.items.loadItem(canvas, itemId);
                    // The description of the selected item goes to the right of the panel,
                    // starting 2 px past its edge, clipped to the width left on screen.
                    int barX = canvas.panelX + canvas.imageInfo.widths[spriteKey] + 2;
                    int barY = startY + row * canvas.imageInfo.heights[spriteKey];
                    canvas.drawClippedLine(canvas.items.description, barX, barY, canvas.screenWidth - canvas.imageInfo.widths[spriteKey] - 2);
                } else {
                    // Unselected rows are drawn as plain centred text in the canvas text colour.
                    canvas.resetClip(false);
                    canvas.setColor(canvas.textColor);
                    canvas.drawText(itemText, canvas.panelX + (canvas.imageInfo.widths[spriteKey] - canvas.font.stringWidth(itemText) >> 1),
                            startY + row * canvas.imageInfo.heights[spriteKey] + (canvas.imageInfo.heights[spriteKey] - canvas.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    // ===== 技能列表 =====

    public final void drawSkillList() {
        // Row width and height come from the normal menu sprite; they centre the arrows and the
        // list vertically.
        int menuSprite = canvas.battle.menuSprite;
        int menuW = canvas.imageInfo.widths[menuSprite];
        int menuRowH = canvas.imageInfo.heights[menuSprite];
        int delta = Math.abs(canvas.skillMenuX) >> 1;

        // Phase 3 slides the skill panel in with easing; otherwise it leaves by at least 40 px per
        // frame and is not drawn once fully off screen.
        if (canvas.phase == 3) {
            if (canvas.skillMenuX < 0) canvas.skillMenuX += Math.max(1, delta);
        } else {
            if (canvas.skillMenuX <= -menuW) return;
            canvas.skillMenuX -= Math.max(40, delta);
        }

        // Skill ids of the current unit; at most five are shown at once.
        int[] skillIds = canvas.battle.curSkills;
        int rows = Math.min(5, skillIds.length);
        int cursor = canvas.skillCursor;
        int activeSprite = canvas.battle.menuActiveSprite;
        int upArrow = canvas.profile.spriteIds[45];
        int downArrow = canvas.profile.spriteIds[46];
        // Vertical centring of the visible rows: (screenHeight - rowHeight * rows) / 2.
        int startY = canvas.screenHeight - canvas.imageInfo.heights[menuSprite] * rows >> 1;

        // Same windowing as the item list: keep the cursor near the middle, pull the window back
        // at the end, draw a down arrow if items remain below and an up arrow if the window does
        // not start at 0.
        int first = Math.max(0, cursor - (rows >> 1));
        int end = first + rows;
        if (end >= skillIds.length) {
            first -= end - skillIds.length;
        } else {
            canvas.drawSprite(null, downArrow, canvas.stateTimer % canvas.imageInfo.frameCounts[downArrow] + 1,
                    canvas.skillMenuX + (menuW - canvas.imageInfo.widths[downArrow] >> 1),
                    startY + rows * (menuRowH + 1), 0, 0);
        }

        if (first <= 0) {
            first = 0;
        } else {
            canvas.drawSprite(null, upArrow, canvas.stateTimer % canvas.imageInfo.frameCounts[upArrow] + 1,
                    canvas.skillMenuX + (menuW - canvas.imageInfo.widths[upArrow] >> 1),
                    startY - canvas.imageInfo.heights[upArrow], 0, 0);
        }

        // Each row uses the active sprite when it is the cursor row, and that sprite's own height
        // to place the row.
        for (int row = 0; row < rows; row++) {
            int sprite = canvas.battle.menuSprite;
            if (first + row == cursor) {
                sprite = activeSprite;
            }
            canvas.drawSprite(null, sprite, canvas.stateTimer % canvas.imageInfo.frameCounts[sprite] + 1, canvas.skillMenuX,
                    startY + row * canvas.imageInfo.heights[sprite], 0, 0);
            SkillEntry skill;
            // getSkill resolves the id; when it yields null the row gets only its background
            // sprite.
            if ((skill = canvas.getSkill(skillIds[first + row])) != null) {
                // Each cost is an expression string; substituteVars fills in the active unit's
                // variables and evaluateExpr turns it into a number. Index 0 pairs with stats[0]
                // and index 1 with stats[1], the values the party panel shows beside the HP and MP
                // icons.
                int hpCost = canvas.evaluateExpr(canvas.substituteVars(skill.statCosts[0], canvas.activeIdx));
                int mpCost = canvas.evaluateExpr(canvas.substituteVars(skill.statCosts[1], canvas.activeIdx));
                // Label centred in the row sprite using measureText rather than the font's own
                // width.
                int textX = canvas.skillMenuX + (canvas.imageInfo.widths[sprite] - canvas.measureText(skill.label) >> 1);
                int textY = startY + row * canvas.imageInfo.heights[sprite] + (canvas.imageInfo.heights[sprite] - canvas.fontHeight >> 1);
                // 消耗足够时才以高亮方式绘制当前项
                if (canvas.battle.stats[canvas.activeIdx][1] + mpCost >= 0 && canvas.battle.stats[canvas.activeIdx][0] + hpCost >= 0) {
                    // A skill counts as affordable when each stat plus its cost is not negative,
                    // so costs act as negative deltas; e.g. MP 10 with cost -12 gives -2 and
                    // fails. Only an affordable cursor row gets the outlined white label.
                    if (first + row == cursor) {
                        canvas.drawOutlinedText(skill.label, textX, textY, 0, 0xFFFFFF);
                    } else {
                        canvas.resetClip(false);
                        canvas.setColor(canvas.textColor);
                        canvas.drawText(skill.label, textX, textY, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    // An unaffordable skill is always drawn as plain text, even on the cursor row,
                    // so the highlight disappears for it.
                    canvas.resetClip(false);
                    canvas.setColor(canvas.textColor);
                    canvas.drawText(skill.label, textX, textY, Graphics.TOP | Graphics.LEFT);
                }
            }
            // The selected skill's description is drawn to the right of the panel, aligned with
            // the top of the list rather than with the selected row, limited to the remaining
            // screen width minus 5.
            if (first + row == cursor) {
                canvas.drawClippedLine(skill.description, canvas.skillMenuX + canvas.imageInfo.widths[sprite], startY,
                        canvas.screenWidth - canvas.imageInfo.widths[sprite] - 5);
            }
        }
    }

    // ===== 网格背景填充 =====

    public final void 填充背景() {
        // The screen is first cleared to black under the tiles.
        canvas.resetClip(false);
        canvas.setColor(0);
        canvas.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);

        // Sprite choice falls back in order: the canvas override if it indexes the resource table,
        // then the battle's default sprite, then the fixed index 532.
        int spriteIdx = -1;
        if (canvas.overrideSprite >= 0 && canvas.overrideSprite < canvas.imageInfo.resourceIds.length) {
            spriteIdx = canvas.overrideSprite;
        }
        if (spriteIdx < 0) {
            spriteIdx = canvas.battle.defaultSprite;
        }
        if (spriteIdx < 0) {
            spriteIdx = 532;
        }
        if (spriteIdx >= 0) {
            // Size and frame count of the chosen tile sprite drive the tiling loop.
            int tileW = canvas.imageInfo.widths[spriteIdx];
            int tileH = canvas.imageInfo.heights[spriteIdx];
            int frameCount = canvas.imageInfo.frameCounts[spriteIdx];
            // Tiles step by their own size from the top-left corner, so the last column and row
            // may run past the screen edge; e.g. width 240 with 64 px tiles draws at x 0, 64, 128
            // and 192, the last reaching 256. Every tile shares one frame, so all animate
            // together.
            for (int x = 0; x < canvas.screenWidth; x += tileW) {
                for (int y = 0; y < canvas.screenHeight; y += tileH) {
                    canvas.drawSprite(null, spriteIdx,
                            canvas.stateTimer % frameCount + 1, x, y, 0, 0);
                }
            }
        }
    }

    // ===== 角色绘制 + HP条 + 名字 + 技能状态 =====

    public final void 绘制角色和UI() {
        // Walks the unit slots after the party (indices from partySize up) and draws each one's
        // sprite, name, level, HP bar, statuses and target marker.
        for (int i = canvas.battle.partySize; i < canvas.battle.unitIds.length; i++) {
            // An id of -1 marks an empty slot and is skipped; any other negative id, or a negative
            // animation id below, ends drawing for all remaining slots.
            if (canvas.battle.unitIds[i] == -1) continue;
            int slotId;
            if ((slotId = canvas.battle.unitIds[i]) < 0) return;
            int sprite = canvas.battle.animId[i];
            int actorX = canvas.battle.posX[i];
            int actorY = canvas.battle.posY[i];
            if (sprite < 0) return;
            int frameCount = canvas.imageInfo.frameCounts[sprite];
            int actorW = canvas.imageInfo.widths[sprite];
            int actorH = canvas.imageInfo.heights[sprite];
            int frameSegment = canvas.battle.animFrame[i];
            // While the unit plays its attack animation it is drawn at the target's position,
            // raised by two font heights.
            if (sprite == canvas.npcTable.attackAnim[slotId]) {
                actorX = canvas.battle.posX[canvas.targetIdx];
                actorY = canvas.battle.posY[canvas.targetIdx] - (canvas.fontHeight << 1);
            }
            // animFrame counts from 1; subtracting 1 before the modulo and adding 1 after wraps it
            // into 1..frameCount, e.g. frame 6 of a 4-frame animation shows frame 2.
            int frameInAnim = frameSegment - 1;
            canvas.drawSprite(null, sprite, frameInAnim % frameCount + 1, actorX, actorY, 0, 0);
            // Once the death animation has reached its last frame the body frame is still drawn
            // but name, level, HP bar, statuses and marker are skipped.
            if (canvas.battle.animId[i] == canvas.npcTable.deathAnim[slotId] && frameSegment == frameCount) continue;
            // Name and level default to centred lines just below the sprite.
            int nameX = actorX + (actorW - canvas.font.stringWidth(canvas.npcTable.names[slotId]) >> 1);
            int nameY = actorY + actorH;
            String levelStr = "Lv." + canvas.battle.stats[i][13];
            int levelX = actorX + (actorW - canvas.font.stringWidth(levelStr) >> 1);
            int levelY = actorY + actorH + canvas.fontHeight;
            canvas.resetClip(false);
            int drawNameLv = 0;
            // In compact view only the unit targeted in phase 5 shows its name and level, moved to
            // the top-right corner; outside compact view every unit shows them under its sprite.
            if (canvas.compactView && canvas.phase == 5 && canvas.targetIdx == i) {
                nameX = canvas.screenWidth - canvas.font.stringWidth(canvas.npcTable.names[slotId]);
                nameY = 0;
                levelX = canvas.screenWidth - canvas.font.stringWidth(levelStr);
                levelY = canvas.fontHeight;
                drawNameLv = 1;
            } else if (!canvas.compactView) {
                drawNameLv = 1;
            }
            if (drawNameLv != 0) {
                canvas.setColor(0xFFFFFF);
                canvas.drawText(canvas.npcTable.names[slotId], nameX, nameY, Graphics.TOP | Graphics.LEFT);
                canvas.drawText(levelStr, levelX, levelY, Graphics.TOP | Graphics.LEFT);
            }
            // Sprites taller than 48 px get their HP bar and status row moved 36 px down so they
            // sit on the body instead of above the head.
            if (actorH > 48) {
                actorY += 36;
            }
            // Bar width is an eighth of the screen or the sprite width, whichever is smaller,
            // minus 4; barX centres the bar plus its 2 px border. E.g. screen 240 and sprite 40
            // give width 26 and barX (40 - 26 - 2) / 2 = 6.
            int barMaxW = canvas.screenWidth;
            barMaxW >>= 3;
            barMaxW = Math.min(barMaxW, actorW) - 4;
            int barX = actorW - barMaxW - 2 >> 1;
            int hpFillW = 0;
            // pivotY[i][0] is the divisor for the fill and is also what the party panel prints
            // after the slash, so it acts as the maximum; a maximum of 0 leaves the fill at 0 and
            // avoids the division.
            if (canvas.battle.pivotY[i][0] > 0) {
                hpFillW = canvas.battle.stats[i][0] * barMaxW / canvas.battle.pivotY[i][0];
            }
            // A unit with any HP left always shows at least 1 px; e.g. HP 3 of 100 on a 26 px bar
            // rounds to 0 and is raised to 1.
            if (hpFillW == 0 && canvas.battle.stats[i][0] > 0) hpFillW = 1;
            // The bar is four rectangles: a 4 px border box, a 2 px background inside it, and the
            // fill drawn as two 1 px lines in two colours.
            canvas.setColor(2171169);
            canvas.fillRect(actorX + barX, actorY - 4, barMaxW + 2, 4);
            canvas.setColor(5000268);
            canvas.fillRect(actorX + barX + 1, actorY - 3, barMaxW, 2);
            canvas.setColor(16718080);
            canvas.fillRect(actorX + barX + 1, actorY - 3, hpFillW, 1);
            canvas.setColor(10027008);
            canvas.fillRect(actorX + barX + 1, actorY - 2, hpFillW, 1);
            // Status icons start at the bar's left edge at the bar's height.
            int skillRowX = actorX + barX;
            int skillRowY = actorY;
            // Only status slots with a nonzero turn count show an icon; icons run to the right and
            // wrap to a new row at actorX once they pass actorX plus the bar width.
            for (int k = 0; k < canvas.battle.statusIcons[i].length; k++) {
                if (canvas.battle.statusTurns[i][k] == 0) continue;
                int skillSprite = canvas.battle.statusIcons[i][k];
                int skillFrame = canvas.stateTimer % canvas.imageInfo.frameCounts[skillSprite] + 1;
                canvas.drawSprite(null, skillSprite, skillFrame, skillRowX, skillRowY, 0, 0);
                skillRowX += canvas.imageInfo.widths[skillSprite];
                int rowRight = actorX + barMaxW;
                if (skillRowX > rowRight) {
                    skillRowX = actorX;
                    skillRowY += canvas.imageInfo.heights[skillSprite];
                }
            }
            // During phase 5 the targeted unit gets the highlight sprite centred over its sprite
            // width, 4 px above actorY (after any 36 px shift).
            if (canvas.phase == 5 && canvas.targetIdx == i) {
                int hoverSlot = canvas.battle.highlightSprite;
                if (hoverSlot >= 0) {
                    int hoverFrame = canvas.stateTimer % canvas.imageInfo.frameCounts[hoverSlot] + 1;
                    canvas.drawSprite(null, hoverSlot, hoverFrame,
                            actorX + (canvas.imageInfo.widths[sprite] - canvas.imageInfo.widths[hoverSlot] >> 1),
                            actorY - canvas.imageInfo.heights[hoverSlot] - 4, 0, 0);
                }
            }
        }
    }

    // ===== 单位状态 + HUD =====

    public final void 绘制单位状态() {
        // Walks the party slots and draws each member's sprite plus its HUD panel with portrait,
        // statuses and HP/MP bars with numbers.
        for (int i = 0; i < canvas.battle.partySize; i++) {
            // -1 marks an empty slot and is skipped; any other negative id, or a negative
            // animation id, stops drawing all later members.
            if (canvas.battle.unitIds[i] == -1) continue;
            int slotId;
            if ((slotId = canvas.battle.unitIds[i]) < 0) return;
            int portrait = canvas.npcTable.imageId[slotId];
            int panelW;
            int panelH;
            int panelX;
            int panelY;
            // Compact view uses one wide panel centred at the bottom, 55 px tall and as wide as
            // the portrait plus 140, capped at the screen width minus 40.
            if (canvas.compactView) {
                panelW = Math.min(canvas.screenWidth - 40, canvas.imageInfo.widths[portrait] + 140);
                panelH = 55;
                panelX = canvas.screenWidth - panelW >> 1;
                panelY = canvas.screenHeight - 55 - 2;
            } else {
                // Normal view gives each member a 76 x 51 panel side by side, starting 76 px left
                // of centre; e.g. on a 240 px screen member 0 sits at x 44 and member 1 at 120.
                panelW = 76;
                panelH = 51;
                panelX = (canvas.screenWidth >> 1) - 76 + i * 76;
                panelY = canvas.screenHeight - 51 - 2;
            }
            // Screens 300 px or wider shift the panels right by an eighth of the width.
            if (canvas.screenWidth >= 300) {
                panelX += canvas.screenWidth >> 3;
            }
            int actorSprite = canvas.battle.animId[i];
            if (actorSprite < 0) return;
            int actorX = canvas.battle.posX[i];
            int actorY = canvas.battle.posY[i];
            // During its attack animation a member is drawn at its target's position, 20 px lower.
            if (canvas.battle.animId[i] == canvas.npcTable.attackAnim[slotId]) {
                actorX = canvas.battle.posX[canvas.targetIdx];
                actorY = canvas.battle.posY[canvas.targetIdx] + 20;
            }
            canvas.drawSprite(null, actorSprite, (canvas.battle.animFrame[i] - 1) % canvas.imageInfo.frameCounts[actorSprite] + 1, actorX, actorY, 0, 0);
            // Compact view adds an HP bar on the sprite itself, 18 px above its bottom, sized like
            // the enemy bars (an eighth of the screen or sprite width, minus 4).
            if (canvas.compactView) {
                int actorW = canvas.imageInfo.widths[actorSprite];
                int actorH = canvas.imageInfo.heights[actorSprite];
                int barW = canvas.screenWidth >> 3;
                barW = Math.min(barW, actorW) - 4;
                canvas.drawHpBar(i, barW, actorX + (actorW - barW - 2 >> 1), actorY + (actorH - 18));
            }
            // In phase 5 the targeted member gets the highlight sprite above it; compact view
            // lowers it by 40 px.
            if (canvas.phase == 5 && canvas.targetIdx == i) {
                int hoverSlot = canvas.battle.highlightSprite;
                if (hoverSlot >= 0) {
                    int hoverY = canvas.battle.posY[i] - canvas.imageInfo.heights[hoverSlot];
                    if (canvas.compactView) {
                        hoverY += 40;
                    }
                    canvas.drawSprite(null, hoverSlot, canvas.stateTimer % canvas.imageInfo.frameCounts[hoverSlot] + 1,
                            canvas.battle.posX[i] + (canvas.imageInfo.widths[actorSprite] - canvas.imageInfo.widths[hoverSlot] >> 1), hoverY, 0, 0);
                }
            }
            canvas.resetClip(false);
            // In compact view only the active member gets a HUD panel; in normal view the active
            // member's panel uses the selected style and the rest use a plain frame.
            if (canvas.compactView && i != canvas.activeIdx) continue;
            if (canvas.compactView) {
                // The compact panel background is drawn only on screens at least 300 px tall;
                // shorter screens show the HUD straight over the scene.
                if (canvas.screenHeight >= 300) {
                    canvas.fillPanel(panelX, panelY, panelW, panelH);
                }
            } else if (i == canvas.activeIdx) {
                canvas.drawSelectedPanel(panelX, panelY, panelW, panelH);
            } else {
                canvas.drawFrame(panelX, panelY, panelW, panelH);
            }
            // Compact view bottom-aligns the portrait in the panel and, on screens wider than 220,
            // moves it toward the first quarter of the panel without going left of its edge;
            // normal view insets it 5 px from the top.
            int portraitX = panelX + 5;
            int portraitY = panelY;
            int portraitW = canvas.imageInfo.widths[portrait];
            if (canvas.compactView) {
                portraitY = panelY + panelH - canvas.imageInfo.heights[portrait];
                if (canvas.screenWidth > 220) {
                    portraitX = Math.max(panelX, panelX + (panelW >> 2) - portraitW);
                }
            } else {
                portraitY += 5;
            }
            // From here panelX is the inset content edge used for statuses and bars; the portrait
            // x was fixed above from the un-inset edge.
            panelX += 5;
            canvas.drawSprite(null, portrait, canvas.stateTimer % canvas.imageInfo.frameCounts[portrait] + 1, portraitX, portraitY, 0, 0);
            // Status icons start right of the portrait; short compact screens move them to a fixed
            // spot 30 px above the bottom.
            int skillX = panelX + portraitW + 5;
            int skillY = panelY + 4;
            if (canvas.compactView && canvas.screenHeight <= 300) {
                skillX = panelX + 50;
                skillY = canvas.screenHeight - 30;
            }
            // Only statuses with turns left are drawn; the row wraps back beside the portrait when
            // the next icon would reach within 3 px of the panel's right edge.
            for (int k = 0; k < canvas.battle.statusIcons[i].length; k++) {
                if (canvas.battle.statusTurns[i][k] == 0) continue;
                int skillSprite = canvas.battle.statusIcons[i][k];
                canvas.drawSprite(null, skillSprite, canvas.stateTimer % canvas.imageInfo.frameCounts[skillSprite] + 1, skillX, skillY, 0, 0);
                skillX += canvas.imageInfo.widths[skillSprite];
                if (skillX >= panelX + panelW - canvas.imageInfo.widths[skillSprite] - 3) {
                    skillX = panelX + canvas.imageInfo.widths[portrait] + 2;
                    skillY += canvas.imageInfo.heights[skillSprite];
                }
            }
            // Places the HP row: beside the portrait in compact view (20 px from the bottom on
            // short screens, 20 px below the panel top otherwise), or 28 px below the top in
            // normal view.
            if (canvas.compactView) {
                if (canvas.screenHeight <= 300) {
                    panelX = portraitX + portraitW;
                    panelY = canvas.screenHeight - 20;
                } else {
                    panelX = portraitX + portraitW;
                    panelY += 20;
                }
            } else {
                panelX += 2;
                panelY += 28;
            }
            int hpIcon = canvas.battle.hpIcon;
            canvas.drawSprite(null, hpIcon,
                    canvas.stateTimer % canvas.imageInfo.frameCounts[hpIcon] + 1, panelX, panelY, 0, 0);
            canvas.resetClip(false);
            canvas.setColor(0);
            // An 84 x 6 black trough holds a fill up to 82 px wide in proportion to HP; e.g. HP 50
            // of 200 fills 20 px. A maximum of 0 skips the fill and its division.
            canvas.fillRect(panelX + 19, panelY + 1, 84, 6);
            int maxHp;
            if ((maxHp = canvas.battle.pivotY[i][0]) != 0) {
                canvas.setColor(16718080);
                canvas.fillRect(panelX + 20, panelY + 2, canvas.battle.stats[i][0] * 82 / maxHp, 4);
            }
            // Current value ends at x + 58 (right-aligned style), the slash sits at x + 59 and the
            // maximum starts at x + 63, all over the middle of the bar.
            drawNumber(panelX + 19 + 41 - 2, panelY, canvas.battle.stats[i][0], 1);
            drawSlash(panelX + 20 + 41 - 2, panelY);
            drawNumber(panelX + 20 + 41 + 2, panelY, canvas.battle.pivotY[i][0], 0);
            // The MP row sits one HP icon height below the HP row, 2 px more in compact view.
            int mpY = panelY + canvas.imageInfo.heights[hpIcon];
            if (canvas.compactView) {
                mpY += 2;
            }
            int mpIcon = canvas.battle.mpIcon;
            // The MP icon is optional, but the MP bar and numbers are drawn either way.
            if (mpIcon >= 0) {
                canvas.drawSprite(null, mpIcon,
                        canvas.stateTimer % canvas.imageInfo.frameCounts[mpIcon] + 1, panelX, mpY, 0, 0);
            }
            canvas.resetClip(false);
            canvas.setColor(0);
            canvas.fillRect(panelX + 19, mpY + 1, 84, 6);
            // The fill colour is set before the check; a maximum of 0 skips the fill and its
            // division.
            canvas.setColor(3300563);
            int maxMp;
            if ((maxMp = canvas.battle.pivotY[i][1]) != 0) {
                canvas.fillRect(panelX + 20, mpY + 2, canvas.battle.stats[i][1] * 82 / maxMp, 4);
            }
            drawNumber(panelX + 19 + 41 - 2, mpY, canvas.battle.stats[i][1], 1);
            drawSlash(panelX + 20 + 41 - 2, mpY);
            drawNumber(panelX + 20 + 41 + 2, mpY, canvas.battle.pivotY[i][1], 0);
        }
    }

    // ===== 特效精灵 =====

    public final void drawEffects() {
        // Each effect slot with a non-negative animation and a delay that has run out is drawn at
        // its own position.
        for (int i = 0; i < canvas.battle.effectAnim.length; i++) {
            int sprite;
            // Slots with a negative animation or a positive delay are skipped; effectFrame is
            // 1-based and wraps with the same minus one, modulo, plus one step as unit animations.
            if ((sprite = canvas.battle.effectAnim[i]) >= 0 && canvas.battle.effectDelay[i] <= 0) {
                canvas.drawSprite(null, sprite, (canvas.battle.effectFrame[i] - 1) % canvas.imageInfo.frameCounts[sprite] + 1,
                        canvas.battle.effectX[i], canvas.battle.effectY[i], 0, 0);
            }
        }
    }

    /**
     * Draws with the battle digit sprite and no icon; style 0 grows right from x and any other
     * style ends at x.
     */
    private int drawNumber(int x, int y, int value, int style) {
        return drawNumberFull(-1, x, y, value, style, false);
    }

    /**
     * Draws with the profile digit sprite at index 50, laid out left to right from x, with an
     * optional icon placed before the digits.
     */
    private int drawNumberAt(int icon, int x, int y, int value, int style) {
        return drawNumberFull(icon, x, y, value, 0, true);
    }

    /**
     * Frame 11 of the digit sprite is drawn here; digits use frames 1 to 10, each digit value plus
     * one. Returns the sprite width so callers can advance.
     */
    private int drawSlash(int x, int y) {
        int sprite = canvas.battle.digitSprite;
        canvas.drawSprite(null, canvas.battle.digitSprite, 11, x, y, 0, 0);
        return canvas.imageInfo.widths[sprite];
    }

    // style 为 0 时从 x 向右绘制，否则以 x 为右边界向左绘制
    private int drawNumberFull(int icon, int x, int y, int value, int style, boolean special) {
        // Running total of drawn width, returned to callers so they can place the next item; each
        // digit adds its width plus a 1 px gap.
        int width = 0;
        int sprite;
        if (special) {
            sprite = canvas.profile.spriteIds[50];
        } else {
            sprite = canvas.battle.digitSprite;
        }
        int posX = x;
        int posY = y;
        // When an icon is given, digits are moved down to centre them on the icon's height; the
        // icon itself stays at the original y.
        if (icon >= 0) {
            posY += canvas.imageInfo.heights[icon] - canvas.imageInfo.heights[sprite] >> 1;
        }
        // Left-to-right: the icon comes first with a 2 px gap, then the digits.
        if (style == 0) {
            if (icon >= 0) {
                int frame = canvas.stateTimer % canvas.imageInfo.frameCounts[icon] + 1;
                canvas.drawSprite(null, icon, frame, posX, y, 0, 0);
                posX += canvas.imageInfo.widths[icon] + 2;
                width += canvas.imageInfo.widths[icon] + 2;
            }
            // Counts digits beyond the first to jump to where the last digit goes, since digits
            // are produced from least significant upward; e.g. 305 divides to 30 and 3, two jumps,
            // so 5 lands at x + 2 * (w + 1).
            int divs = value;
            while (divs >= 10) {
                divs /= 10;
                posX += canvas.imageInfo.widths[sprite] + 1;
            }
            // Draws one digit, then steps left by a digit width plus 1 px; e.g. 305 draws 5, then
            // 0, then 3 at x. Value 0 still draws a single zero before the break; a negative value
            // draws no digits.
            while (value >= 0) {
                int digit = value % 10;
                canvas.drawSprite(null, sprite, digit + 1, posX, posY, 0, 0);
                width += canvas.imageInfo.widths[sprite] + 1;
                value /= 10;
                if (value == 0) break;
                posX -= canvas.imageInfo.widths[sprite] + 1;
            }
        } else {
            // Right-aligned: each digit first moves left by its width and is drawn, then 1 px more
            // gap is left, so the number ends at x.
            while (value >= 0) {
                int digit = value % 10;
                posX -= canvas.imageInfo.widths[sprite];
                canvas.drawSprite(null, sprite, digit + 1, posX, posY, 0, 0);
                posX--;
                width += canvas.imageInfo.widths[sprite] + 1;
                value /= 10;
                if (value == 0) break;
            }
            // In this style the icon goes to the left of the digits, 1 px apart.
            if (icon >= 0) {
                int frame = canvas.stateTimer % canvas.imageInfo.frameCounts[icon] + 1;
                posX -= canvas.imageInfo.widths[icon] + 1;
                canvas.drawSprite(null, icon, frame, posX, y, 0, 0);
                width += canvas.imageInfo.widths[icon] + 1;
            }
        }
        return width;
    }

    // ===== 过渡动画处理 =====

    public final void runTransition(int type) {
        // A negative argument means "use the transition pending on the canvas"; if that is
        // negative too nothing is drawn.
        if (type < 0) {
            type = canvas.transition;
        }
        if (type < 0) {
            return;
        }
        switch (type) {
            case 0: {
                // Fade-in overlay: alpha drops by 32 per step from 255, clamped at 0; e.g.
                // fadeStep 3 gives 255 - 96 = 159. Only the alpha byte is set, so the overlay is
                // black.
                int alpha = Math.max(0, 255 - (canvas.fadeStep << 5));
                int color = alpha << 24;
                canvas.resetClip(false);
                // Builds a full-screen ARGB buffer filled with one colour each call and blends it
                // with drawRGB (alpha processing on).
                int len = canvas.screenWidth * canvas.screenHeight;
                int[] pixels = new int[len];
                for (int i = 0; i < pixels.length; i++) {
                    pixels[i] = color;
                }
                canvas.graphics.drawRGB(pixels, 0, canvas.screenWidth, 0, 0, canvas.screenWidth, canvas.screenHeight, true);
                // Each call moves one step; after fadeStep reaches fadeMax the next call clears
                // the transition.
                if (canvas.fadeStep < canvas.fadeMax) {
                    canvas.fadeStep++;
                } else {
                    canvas.transition = -1;
                }
                break;
            }
            // Fade-out overlay: alpha rises by 32 per step and is capped at 255, so step 8 or
            // later is fully black.
            case 1: {
                int alpha = Math.min(255, canvas.fadeStep << 5);
                int color = alpha << 24;
                canvas.resetClip(false);
                int len = canvas.screenWidth * canvas.screenHeight;
                int[] pixels = new int[len];
                for (int i = 0; i < pixels.length; i++) {
                    pixels[i] = color;
                }
                canvas.graphics.drawRGB(pixels, 0, canvas.screenWidth, 0, 0, canvas.screenWidth, canvas.screenHeight, true);
                // The step stops at fadeMax but the transition is never cleared here, so the final
                // overlay keeps being drawn each frame until other code changes it.
                if (canvas.fadeStep < canvas.fadeMax) {
                    canvas.fadeStep++;
                }
                break;
            }
            // A one-frame white flash: fills the screen white, jumps fadeStep to its maximum, then
            // falls through to end the transition.
            case 5:
                canvas.resetClip(false);
                canvas.setColor(0xFFFFFF);
                canvas.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
                canvas.fadeStep = canvas.fadeMax;
                // FALL THROUGH to case 2
            case 2:
            // Types 2, 3 and 7 draw nothing and end at once.
            case 3:
            case 7:
                canvas.transition = -1;
                break;
            // Types 8 and 4 draw nothing but stay pending, so they persist until cleared
            // elsewhere.
            case 8:
                break;
            case 6:
                // Type 6 draws the "返回" (back) label in the bottom-left corner with white and
                // black as the colour arguments, and stays pending.
                canvas.drawOutlinedText("返回", 2, canvas.screenHeight - canvas.fontHeight - 2, 0xFFFFFF, 0);
                break;
            case 4:
                break;
            // Unknown types are cleared without drawing.
            default:
                canvas.transition = -1;
                break;
        }
    }

    // ===== 渐变飘字 =====

    public final void drawFloatingTexts() {
        // Walks the floating texts; removing an element decrements the index so the next element
        // is not skipped.
        for (int i = 0; i < canvas.floatTexts.size(); i++) {
            FloatText ft = (FloatText) canvas.floatTexts.elementAt(i);
            // A text is drawn only while life is below duration; the difference drives its fade.
            if (ft.life < ft.duration) {
                // Fade is (duration - life) * 4, taken off each colour channel and clamped at 0;
                // e.g. colour 0xFFCC00, duration 20, life 15 gives fade 20 and channels 235, 184,
                // 0. The text darkens toward black as life falls.
                int fade = ft.duration - ft.life << 2;
                int r = Math.max((ft.color >> 16 & 0xFF) - fade, 0) << 16;
                int g = Math.max((ft.color >> 8 & 0xFF) - fade, 0) << 8;
                int b = Math.max((ft.color & 0xFF) - fade, 0);
                int textColor = r | g | b;
                // The outline starts white and darkens by the same fade on all three channels.
                int outlineColor = Math.max(255 - fade, 0) << 16;
                outlineColor = outlineColor | Math.max(255 - fade, 0) << 8 | Math.max(255 - fade, 0);
                String text = ft.text;
                int textX = ft.x;
                // Only the first occurrence of the canvas key token is replaced; the rest of the
                // string is drawn as is.
                int keyIdx = text.indexOf(canvas.keyToken);
                if (keyIdx >= 0) {
                    // 用图标替换文本中的标记
                    int keySprite = canvas.profile.spriteIds[69];
                    // The icon is centred on the space the token would have taken; the text then
                    // starts one icon width after it.
                    textX += canvas.font.stringWidth(canvas.keyToken) - canvas.imageInfo.widths[keySprite] >> 1;
                    canvas.drawSprite(null, keySprite,
                            canvas.stateTimer % canvas.imageInfo.frameCounts[keySprite] + 1,
                            textX,
                            ft.y + (canvas.fontHeight - canvas.imageInfo.heights[keySprite] >> 1), 0, 0);
                    // The token is cut out of the string, and the remainder is drawn in the bold
                    // font.
                    String before = text.substring(0, keyIdx);
                    String after = text.substring(keyIdx + canvas.keyToken.length());
                    text = before + after;
                    textX += canvas.imageInfo.widths[keySprite];
                    canvas.graphics.setFont(canvas.boldFont);
                    canvas.drawOutlinedText(text, textX, ft.y, outlineColor, textColor);
                    // The normal font is set back so later text is not drawn bold.
                    canvas.graphics.setFont(canvas.font);
                } else {
                    canvas.drawOutlinedText(text, textX, ft.y, outlineColor, textColor);
                }
            }
            // Texts with width 0 drift up 1 px per frame; others stay in place.
            if (ft.width == 0) {
                ft.y--;
            }
            // Life drops by one per call; at zero or below the text is removed and the loop index
            // stepped back.
            ft.life--;
            if (ft.life <= 0) {
                canvas.floatTexts.removeElementAt(i);
                i--;
            } else {
                // Otherwise the same object is stored back at its index.
                canvas.floatTexts.setElementAt(ft, i);
            }
        }
    }

    // ===== 商城面板 =====

    public final void drawShop() {
        // Horizontal margin beyond a 176 px screen, halved and not below 0; the band is this plus
        // 170. E.g. a 240 px screen gives 32 and a band of 202 px.
        int panelW = canvas.screenWidth - 176 >> 1;
        panelW = Math.max(0, panelW);
        // Rows fit half the screen height at a font height plus 8 each; screens taller than 300 px
        // always use 5.
        int rows = (canvas.screenHeight >> 1) / (canvas.fontHeight + 8);
        if (canvas.screenHeight > 300) {
            rows = 5;
        }
        int lineH = canvas.fontHeight + 6;
        // Any missing required sprite (tab, arrows or quantity arrows) makes the whole shop skip
        // drawing this frame.
        int leadSprite = canvas.profile.spriteIds[8];
        if (leadSprite < 0) return;
        int upArrow = canvas.profile.spriteIds[45];
        if (upArrow < 0) return;
        int downArrow = canvas.profile.spriteIds[46];
        if (downArrow < 0) return;
        int decArrow = canvas.profile.spriteIds[47];
        if (decArrow < 0) return;
        int incArrow = canvas.profile.spriteIds[48];
        if (incArrow < 0) return;
        // wallY is the screen height minus a sixteenth, so the top margin works out to max(25,
        // (screenHeight / 16) / 2); screens up to 300 px tall use 5 instead.
        int wallY = canvas.screenHeight - (canvas.screenHeight >> 4);
        int bandW = panelW + 170;
        int step = canvas.screenWidth >> 2;
        // The shop stays on screen in shop modes 7, 19, 20, 28, 29 and phases 9 to 13; otherwise
        // it slides left by a quarter of the screen per frame and stops drawing once a full band
        // width off screen.
        if (canvas.shopMode != 7 && canvas.shopMode != 28 && canvas.shopMode != 19 && canvas.shopMode != 20 && canvas.shopMode != 29 && canvas.phase != 9 && canvas.phase != 12 && canvas.phase != 10 && canvas.phase != 11 && canvas.phase != 13) {
            if (canvas.shopX <= -bandW) return;
            canvas.shopX -= Math.max(1, step);
        } else {
            // Slides in by a quarter screen per frame toward a centred x and snaps back if it
            // overshoots. E.g. screen 240, band 202: target 19, path -202, -142, -82, -22, 38,
            // then 19.
            int dst = canvas.screenWidth - bandW >> 1;
            if (canvas.shopX < dst) {
                canvas.shopX += Math.max(1, step);
            } else if (canvas.shopX > dst) {
                canvas.shopX = dst;
            }
        }
        int shopX = canvas.shopX;
        int panelY = Math.max(25, canvas.screenHeight - wallY >> 1);
        if (canvas.screenHeight <= 300) {
            panelY = 5;
        }
        // Header: with tabs, a tab sprite (index 8 when tabIndex is 1, else 25) comes first, then
        // a title sprite (18 on the last tab, else 27); rows start 1 px under the title.
        int tabX = shopX;
        int tabSprite;
        if (canvas.tabIndex == 1) {
            tabSprite = canvas.profile.spriteIds[8];
        } else {
            tabSprite = canvas.profile.spriteIds[25];
        }
        if (canvas.tabCount > 0) {
            canvas.drawSprite(null, tabSprite, canvas.stateTimer % canvas.imageInfo.frameCounts[tabSprite] + 1, tabX, panelY, 0, 0);
            tabX += canvas.imageInfo.widths[tabSprite];
        }
        int titleSprite;
        if (canvas.tabIndex == canvas.tabCount) {
            titleSprite = canvas.profile.spriteIds[18];
        } else {
            titleSprite = canvas.profile.spriteIds[27];
        }
        canvas.drawSprite(null, titleSprite, canvas.stateTimer % canvas.imageInfo.frameCounts[titleSprite] + 1, tabX, panelY, 0, 0);
        int rowY = panelY + (canvas.imageInfo.heights[titleSprite] + 1);
        canvas.resetClip(false);

        // List source: getShopItems when there are no tabs or tabIndex is 2; with tabs, getItemIds
        // on tab 0 and getItemCounts on tab 1.
        int[] displayIds = null;
        if (canvas.tabCount != 0 && canvas.tabIndex != 2) {
            if (canvas.tabIndex == 0) {
                displayIds = canvas.getItemIds();
            } else if (canvas.tabIndex == 1) {
                displayIds = canvas.getItemCounts();
            }
        } else {
            displayIds = canvas.getShopItems();
        }

        // Same centred windowing as the battle lists; the down-arrow decision is saved in
        // moreBelow and drawn later beside the description.
        boolean moreBelow = false;
        int windowStart = Math.max(0, canvas.listCursor - (rows >> 1));
        int windowEnd = windowStart + rows;
        if (windowEnd >= displayIds.length) {
            windowStart -= windowEnd - displayIds.length;
        } else {
            moreBelow = true;
        }
        if (windowStart <= 0) {
            windowStart = 0;
        } else {
            canvas.drawSprite(null, upArrow, canvas.stateTimer % canvas.imageInfo.frameCounts[upArrow] + 1, shopX + bandW - canvas.imageInfo.widths[upArrow], rowY - canvas.imageInfo.heights[upArrow], 0, 0);
        }

        int priceIcon = canvas.profile.spriteIds[49];
        // Always draws the full number of row frames; rows past the end of the list get a frame
        // with no content.
        for (int i = 0; i < rows; i++) {
            int itemId = -1;
            if (windowStart + i < displayIds.length) {
                itemId = displayIds[windowStart + i];
            }
            int rowX = shopX;
            canvas.resetClip(false);
            // The cursor row uses the highlight panel in shop mode 7 or phase 9, and the selected
            // panel in other states.
            if (canvas.listCursor == windowStart + i) {
                if (canvas.shopMode != 7 && canvas.phase != 9) {
                    canvas.drawSelectedPanel(rowX, rowY, bandW, lineH);
                } else {
                    canvas.drawHighlightPanel(rowX, rowY, bandW, lineH);
                }
            } else {
                canvas.drawFrame(rowX, rowY, bandW, lineH);
            }
            // A type icon, when getItemTypeIcon returns one, is vertically centred at the row's
            // left edge.
            if (itemId >= 0) {
                int slotSpriteId;
                if ((slotSpriteId = canvas.getItemTypeIcon(itemId)) >= 0) {
                    canvas.drawSprite(null, slotSpriteId, canvas.stateTimer % canvas.imageInfo.frameCounts[slotSpriteId] + 1, rowX, rowY + (lineH - canvas.imageInfo.heights[slotSpriteId] >> 1), 0, 0);
                }
                canvas.resetClip(false);
                if (canvas.listCursor == windowStart + i) {
                    canvas.setColor(0xFFFFFF);
                } else {
                    canvas.setColor(canvas.textColor);
                }
                // The lead sprite's width serves only as the left indent for item names.
                canvas.drawText(canvas.items.names[itemId].toString(), rowX + canvas.imageInfo.widths[leadSprite] + 1, rowY + (lineH - canvas.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
                // Price text is right-aligned 6 px inside the band's right edge.
                int rightX = rowX + (bandW - 6);
                // Tab 0 with tabs: the "元" (yuan) unit is placed one font height in from the right
                // and the cost ends just left of it.
                if (canvas.tabIndex == 0 && canvas.tabCount > 0) {
                    rightX -= canvas.fontHeight;
                    canvas.drawText("元", rightX, rowY + (lineH - canvas.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
                    canvas.drawPlainNumber(-1, rightX, rowY + (lineH - canvas.getDigitHeight() >> 1), canvas.items.costs[itemId], 1);
                }
                // Tab 1 with tabs: the cost is drawn with sprite 72 as its icon, then the name of
                // the item at items.selectedIndex is drawn to its left, two font heights apart.
                if (canvas.tabIndex == 1 && canvas.tabCount > 0) {
                    int expIcon = canvas.profile.spriteIds[72];
                    int w = canvas.drawNumber(expIcon, false, rightX, rowY + (lineH - canvas.getDigitHeight() >> 1), canvas.items.costs[itemId], 1);
                    rightX -= w + (canvas.fontHeight << 1);
                    canvas.drawOutlinedText(canvas.items.names[canvas.items.selectedIndex].toString(), rightX, rowY + (lineH - canvas.fontHeight >> 1), 0, 0xFFFFFF);
                }
                // && binds tighter than ||, so this is the last tab, or tab 1 when there are no
                // tabs; the cost is shown with the price icon (sprite 49).
                if (canvas.tabIndex == canvas.tabCount || canvas.tabIndex == 1 && canvas.tabCount == 0) {
                    canvas.drawNumber(priceIcon, false, rightX, rowY + (lineH - canvas.getDigitHeight() >> 1), canvas.items.costs[itemId], 1);
                }
            }
            rowY += lineH;
        }

        // detailId keeps the id under the cursor for the confirmation dialogs below; it stays -1
        // when the cursor is outside the list.
        int detailId = -1;
        rowY += 2;
        int detailY = rowY;
        if (canvas.listCursor >= 0 && canvas.listCursor < displayIds.length) {
            detailId = displayIds[canvas.listCursor];
            // loadItem fills the description first; drawTextBox draws it under the list and its
            // return value moves rowY down by the box height.
            canvas.items.loadItem(canvas, detailId);
            rowY += canvas.drawTextBox(canvas.items.description, shopX, rowY, bandW, canvas.screenHeight - rowY - canvas.fontHeight, 1);
        }
        // The deferred down arrow sits at the right edge at the top of the description area.
        if (moreBelow) {
            canvas.drawSprite(null, downArrow, canvas.stateTimer % canvas.imageInfo.frameCounts[downArrow] + 1, shopX + bandW - canvas.imageInfo.widths[downArrow], detailY, 0, 0);
        }
        canvas.drawCornerMark(shopX + bandW - 1, rowY + 1);
        // Quantity dialog, shown in shop mode 28 or phase 12: a centred box six font heights tall
        // with the amount, the subtotal and the remaining gold.
        if (canvas.shopMode == 28 || canvas.phase == 12) {
            int boxW = bandW - canvas.fontHeight;
            int boxH = (canvas.fontHeight << 2) + (canvas.fontHeight << 1);
            int boxX = canvas.screenWidth - boxW >> 1;
            int boxY = canvas.screenHeight - boxH >> 1;
            canvas.resetClip(false);
            canvas.fillPanel(boxX, boxY, boxW, boxH);
            String buyLabel = "购买数量";
            canvas.setColor(0);
            int labelX = boxX + canvas.fontHeight;
            int lineY = boxY + canvas.fontHeight;
            canvas.drawText(buyLabel, labelX, lineY, Graphics.TOP | Graphics.LEFT);
            int valueX = labelX + (canvas.font.stringWidth(buyLabel) + 2);
            // The decrease arrow shows only when more than one is picked and the increase arrow
            // only below maxCountAll; each one's frame counter climbs once per frame and then
            // holds at the sprite's last frame.
            if (canvas.pickCount > 1) {
                canvas.drawSprite(null, decArrow, canvas.buyArrowFrame, valueX, lineY + (canvas.fontHeight - canvas.imageInfo.heights[decArrow] >> 1), 0, 0);
                if (canvas.buyArrowFrame < canvas.imageInfo.frameCounts[decArrow]) {
                    canvas.buyArrowFrame++;
                }
            }
            valueX += canvas.imageInfo.widths[decArrow] + 1;
            // drawPlainNumber's return value is the drawn width, used to place the increase arrow
            // 1 px after the digits.
            valueX += canvas.drawPlainNumber(-1, valueX, lineY + (canvas.fontHeight - canvas.getDigitHeight() >> 1), canvas.pickCount, 0);
            valueX++;
            if (canvas.pickCount < canvas.maxCountAll) {
                canvas.drawSprite(null, incArrow, canvas.sellAnim, valueX, lineY + (canvas.fontHeight - canvas.imageInfo.heights[incArrow] >> 1), 0, 0);
                if (canvas.sellAnim < canvas.imageInfo.frameCounts[incArrow]) {
                    canvas.sellAnim++;
                } else {
                    canvas.sellAnim = canvas.imageInfo.frameCounts[incArrow];
                }
            }
            boxX = canvas.screenWidth - boxW >> 1;
            lineY = lineY + (canvas.fontHeight + (canvas.fontHeight >> 1));
            // Subtotal line, then a balance line showing current gold minus the subtotal.
            buyLabel = "小计金额";
            canvas.setColor(0);
            canvas.resetClip(false);
            canvas.drawText(buyLabel, boxX + canvas.fontHeight, lineY, Graphics.TOP | Graphics.LEFT);
            valueX = canvas.font.stringWidth(buyLabel);
            canvas.drawPlainNumber(priceIcon, valueX += boxX + canvas.fontHeight, lineY + (canvas.fontHeight - canvas.getDigitHeight() >> 1), canvas.totalCost, 0);
            boxX = canvas.screenWidth - boxW >> 1;
            lineY += canvas.fontHeight;
            buyLabel = "金钱余额";
            canvas.resetClip(false);
            canvas.setColor(0);
            canvas.drawText(buyLabel, boxX + canvas.fontHeight, lineY, Graphics.TOP | Graphics.LEFT);
            valueX = canvas.font.stringWidth(buyLabel);
            canvas.drawPlainNumber(priceIcon, valueX += boxX + canvas.fontHeight, lineY + (canvas.fontHeight - canvas.getDigitHeight() >> 1), canvas.getGold() - canvas.totalCost, 0);
        }
        // Short screens centre the "商城" (shop) title with a short call; taller ones give it the
        // band's x and width.
        if (canvas.screenHeight <= 300) {
            canvas.drawTitle(shopX + bandW >> 1, 2, "商城");
        } else {
            canvas.drawTitle(shopX, 5, bandW, "商城");
        }
        // Purchase confirmation, shown in shop mode 19 or phase 10, for the item under the cursor.
        if (canvas.shopMode == 19 || canvas.phase == 10) {
            int selectedIdx = detailId;
            // On tab 0 with tabs, altItems routes to an SMS prompt with the item's cost; cursor
            // positions 2, 6 and 9 get their own texts (4x experience, instant +10 levels, cheat
            // bundle), the two experience ones showing the current multiplier and four times it.
            if (canvas.tabIndex < canvas.tabCount && canvas.tabIndex == 0) {
                if (canvas.altItems) {
                    String buyText = "您是否要购买:" + canvas.items.names[selectedIdx].toString();
                    if (canvas.listCursor == 2) {
                        buyText = "您是否要购买4倍经验?当前经验倍数为" + canvas.expMultiplier + ",购买后经验倍数为" + (canvas.expMultiplier << 2) + ".";
                    } else if (canvas.listCursor == 6) {
                        buyText = "您是否要购买立刻升10级?";
                    } else if (canvas.listCursor == 9) {
                        buyText = "您是否要购买无敌作弊组合?当前经验倍数为" + canvas.expMultiplier + ",购买后经验倍数为" + (canvas.expMultiplier << 2) + ".";
                    }
                    canvas.showSmsPrompt(buyText, canvas.items.costs[selectedIdx]);
                } else {
                    canvas.showShopDialog(canvas.items.names[selectedIdx].toString());
                }
            } else {
                // Other tabs get a centred box with name, quantity and a centred "确定购买吗？" (confirm
                // purchase?) line; anchor 20 is Graphics.TOP | Graphics.LEFT.
                int boxW1 = bandW - canvas.fontHeight;
                int boxH1 = canvas.fontHeight + (canvas.fontHeight << 2);
                int boxX1 = canvas.screenWidth - boxW1 >> 1;
                int boxY2 = canvas.screenHeight - boxH1 >> 1;
                canvas.resetClip(false);
                canvas.fillPanel(boxX1, boxY2, boxW1, boxH1);
                String actionName = "名称:" + canvas.items.names[selectedIdx];
                canvas.setColor(0);
                boxX1 = boxX1 + (boxW1 - canvas.font.stringWidth(actionName) >> 1);
                int textY = boxY2 + canvas.fontHeight;
                canvas.drawText(actionName, boxX1, textY, 20);
                String qtyText = "数量:" + canvas.pickCount;
                textY += canvas.fontHeight + 2;
                canvas.drawText(qtyText, boxX1, textY, 20);
                String confirmText = "确定购买吗？";
                textY += canvas.fontHeight + 4;
                canvas.drawText(confirmText, canvas.screenWidth - canvas.font.stringWidth(confirmText) >> 1, textY, 20);
            }
        }
        // Purchase result, shown in shop mode 20 or phase 11. By default it says the gold item is
        // "不足" (insufficient).
        if (canvas.shopMode == 20 || canvas.phase == 11) {
            String itemName = canvas.items.names[canvas.items.selectedIndex].toString();
            String[] messages = new String[2];
            messages[0] = canvas.items.names[canvas.items.goldIndex] + "不足";
            messages[1] = "";
            int boxW2 = bandW;
            int boxH2 = canvas.fontHeight << 2;
            int boxX2 = canvas.screenWidth - boxW2 >> 1;
            // Tab 0 with tabs reports success in three lines (saying a bonus item is included) and
            // grows the box by one font height; tab 1 says the selected item is insufficient and
            // where to buy it.
            if (canvas.tabIndex == 0 && canvas.tabIndex < canvas.tabCount) {
                messages = new String[3];
                messages[0] = "物品已获得！请及时存档";
                if (canvas.altItems) {
                    messages[0] = "购买成功！请及时存档";
                }
                messages[1] = "赠送一个" + itemName;
                messages[2] = "（用于兑换神兵）";
                boxH2 += canvas.fontHeight;
            } else if (canvas.tabIndex == 1) {
                messages[0] = itemName + "不足";
                messages[1] = "(首页可购买" + itemName + ")";
            }
            int boxY3 = canvas.screenHeight - boxH2 >> 1;
            canvas.resetClip(false);
            canvas.fillPanel(boxX2, boxY3, boxW2, boxH2);
            canvas.setColor(0);
            int textY2 = boxY3;
            // Each line moves down one font height and is centred in the box.
            for (int i = 0; i < messages.length; i++) {
                textY2 += canvas.fontHeight;
                canvas.drawText(messages[i], boxX2 + (boxW2 - canvas.font.stringWidth(messages[i]) >> 1), textY2, 20);
            }
        }
        // Already-owned notice, shown in shop mode 29 or phase 13; the item is always looked up
        // through getItemIds at the list cursor.
        if (canvas.shopMode == 29 || canvas.phase == 13) {
            String[] messages = new String[2];
            messages[0] = "您已经拥有该物品";
            messages[1] = "请到物品栏查看";
            int[] itemIds = canvas.getItemIds();
            int shopId = itemIds[canvas.listCursor];
            // The item named "立刻升10级" (instant +10 levels) gets its own text: a once-only note
            // when already held, otherwise a level-cap message.
            if (canvas.items.names[shopId].equals("立刻升10级")) {
                if (canvas.getItemCount(shopId) > 0) {
                    messages[0] = "已获得立刻升10级，";
                    if (canvas.altItems) {
                        messages[1] = "本项只能购买一次。";
                    } else {
                        messages[1] = "本项只能获得一次。";
                    }
                } else {
                    messages[0] = "您的等级已经到达";
                    messages[1] = "该职业的上限！";
                }
            } else {
                // Other items say the item was already obtained and can be bought (altItems) or
                // received only once.
                messages[0] = "已获得" + canvas.items.names[shopId] + "，";
                if (canvas.altItems) {
                    messages[1] = "本项只能购买一次。";
                } else {
                    messages[1] = "本项只能获得一次。";
                }
            }
            int boxW3 = bandW - canvas.fontHeight;
            // Box height is 4 px plus one font height per line and two more for padding; lines
            // step down one font height plus 2.
            int boxH3 = 4 + canvas.fontHeight * (messages.length + 2);
            int boxX3 = canvas.screenWidth - boxW3 >> 1;
            int boxY4 = canvas.screenHeight - boxH3 >> 1;
            canvas.resetClip(false);
            canvas.fillPanel(boxX3, boxY4, boxW3, boxH3);
            canvas.setColor(0);
            int textY3 = boxY4;
            int i = 0;
            while (i < messages.length) {
                textY3 += canvas.fontHeight + 2;
                canvas.drawText(messages[i], boxX3 + (boxW3 - canvas.font.stringWidth(messages[i]) >> 1), textY3, 20);
                i++;
            }
        }
    }

    // ===== 奖励面板 =====

    public final void drawRewardPanel() {
        // A win shows the reward sprite and anything else the drop sprite; a missing sprite draws
        // nothing.
        int sprite;
        if (canvas.victory) {
            sprite = canvas.battle.rewardSprite;
        } else {
            sprite = canvas.battle.dropSprite;
        }
        if (sprite < 0) return;
        int spriteW = canvas.imageInfo.widths[sprite];
        int spriteH = canvas.imageInfo.heights[sprite];
        int stepX = canvas.screenWidth >> 2;
        // Panel width is three quarters of the screen; e.g. 240 px gives 180.
        int panelW = (canvas.screenWidth >> 1) + stepX;
        int lineH = canvas.fontHeight + 2;
        int liveCount = 0;
        for (int i = 0; i < canvas.battle.partySize; i++) {
            if (canvas.battle.unitIds[i] >= 0) liveCount++;
        }
        // Summary height counts one line per party member with a non-negative id plus three more,
        // the sprite height, and 30 px of padding.
        int lineCount = liveCount + 3;
        int totalHeight = spriteH + lineH * lineCount + 30;
        int delta = canvas.screenWidth >> 2;
        // canvas.panelY serves as this panel's x: phase 8 slides it right by a quarter screen per
        // frame toward the centred x, snapping back on overshoot; other phases slide it left until
        // it is a full panel width off screen.
        if (canvas.phase == 8) {
            int dst = canvas.screenWidth - panelW >> 1;
            if (canvas.panelY < dst) {
                canvas.panelY += Math.max(1, delta);
            } else if (canvas.panelY > dst) {
                canvas.panelY = dst;
            }
        } else {
            if (canvas.panelY <= -panelW) return;
            canvas.panelY -= Math.max(2, delta);
        }
        int x = canvas.panelY;
        int y = canvas.screenHeight - totalHeight >> 1;
        // A loss shows only a frame twice the sprite's height with the sprite centred in it.
        if (!canvas.victory) {
            int ph = spriteH << 1;
            canvas.resetClip(false);
            canvas.drawFrame(x, y, panelW, ph);
            canvas.drawSprite(null, sprite, canvas.stateTimer % canvas.imageInfo.frameCounts[sprite] + 1, x + (panelW - spriteW >> 1), y + (ph - spriteH >> 1), 0, 0);
        } else if (canvas.scrollY == 0 && canvas.scrollTarget == 0) {
            // Victory summary page, shown while both scrollY and scrollTarget are 0: sprite,
            // experience per living member, then gold.
            canvas.resetClip(false);
            canvas.fillPanel(x, y, panelW, totalHeight);
            canvas.drawSprite(null, sprite, canvas.stateTimer % canvas.imageInfo.frameCounts[sprite] + 1, x + (panelW - spriteW >> 1), y + 10, 0, 0);
            y += spriteH + 10;
            canvas.resetClip(false);
            canvas.setColor(0);
            String expText = "获得经验:";
            String itemText = "获得" + canvas.items.names[canvas.items.goldIndex] + ":";
            // Multipliers above 1 are appended as e.g. "(2倍)" (2x).
            if (canvas.expMultiplier > 1) {
                expText = expText + "(" + canvas.expMultiplier + "倍)";
            }
            if (canvas.goldMultiplier > 1) {
                itemText = itemText + "(" + canvas.goldMultiplier + "倍)";
            }
            x += 8;
            y += 8;
            canvas.drawOutlinedText(expText, x, y, 0, 0xFCAF09);
            // Member lines are indented one character width, two on screens wider than 176 px.
            int x2 = x + canvas.charWidth;
            if (canvas.screenWidth > 176) {
                x2 += canvas.charWidth;
            }
            for (int i = 0; i < canvas.battle.partySize; i++) {
                if (canvas.battle.unitIds[i] < 0) continue;
                int slotId = canvas.battle.unitIds[i];
                String name = canvas.npcTable.names[slotId];
                y += lineH;
                int color = 0xFFFFFF;
                if (i == 1) {
                    color = 0xFFFFFF;
                }
                int extraOffset = 0;
                // Experience values over 999999 shift the name and number one font height left to
                // make room.
                if (canvas.battle.stats[i][14] > 999999) {
                    extraOffset = 0 - canvas.fontHeight;
                }
                // The name starts one character width left of the indent; its measured width plus
                // 2 px sets where the experience number starts.
                canvas.drawOutlinedText(name, x2 + extraOffset - canvas.charWidth, y, 0, color);
                int nameW = canvas.measureText(name);
                int nameX = x2 + extraOffset + nameW + 2;
                int digitSprite = canvas.profile.spriteIds[50];
                int yOffset = canvas.fontHeight;
                // The number is vertically centred in a font-height line using the height of digit
                // sprite 50.
                drawNumberAt(-1, nameX, y + (yOffset - canvas.imageInfo.heights[digitSprite] >> 1), canvas.battle.stats[i][14], 0);
            }
            // The gold label goes one font height plus 10 px below the last member, and the
            // amount, with icon sprite 49, goes two font heights in on the next line.
            int goldX = canvas.panelY + 8;
            int goldY = y + (canvas.fontHeight + 10);
            canvas.drawOutlinedText(itemText, goldX, goldY, canvas.textColor, 0xFCAF09);
            drawNumberAt(canvas.profile.spriteIds[49], goldX + (canvas.fontHeight << 1), goldY + (canvas.fontHeight + 2), canvas.goldGained, 0);
        } else if (canvas.scrollTarget == 0) {
            // Loot page, shown when scrollTarget is 0 and scrollY is not.
            canvas.resetClip(false);
            int boxW = 0;
            int boxH = canvas.fontHeight + 16;
            // Shows up to scrollStep entries starting at scrollY - scrollStep; e.g. scrollY 6 and
            // step 3 show entries 3, 4 and 5. Box width fits the widest entry plus two font
            // heights; each entry adds a font height plus 2 to the height.
            int start = Math.max(0, canvas.scrollY - canvas.scrollStep);
            for (int j = 0; j < canvas.scrollStep && start < canvas.lootList.size(); j++, start++) {
                String msg = (String) canvas.lootList.elementAt(start);
                int msgW = canvas.measureText(msg) + (canvas.fontHeight << 1);
                if (boxW < msgW) {
                    boxW = msgW;
                }
                boxH += canvas.fontHeight + 2;
            }
            x = canvas.screenWidth - boxW >> 1;
            y = canvas.screenHeight - boxH >> 1;
            canvas.resetClip(false);
            canvas.fillPanel(x, y, boxW, boxH);
            canvas.setColor(0);
            String title = "获得道具:";
            x += 8;
            y += 8;
            canvas.drawOutlinedText(title, x, y, 0, 0xFCAF09);
            x += canvas.fontHeight;
            // The start index is recomputed because the sizing loop consumed it.
            start = Math.max(0, canvas.scrollY - canvas.scrollStep);
            for (int j = 0; j < canvas.scrollStep && start < canvas.lootList.size(); j++, start++) {
                String msg = (String) canvas.lootList.elementAt(start);
                y += canvas.fontHeight + 2;
                canvas.drawOutlinedText(msg, x, y, 0, 0xFFFFFF);
            }
            int more = canvas.profile.spriteIds[67];
            if (more < 0) return;
            // A "more" sprite marks entries beyond scrollY + scrollStep; x is at this point the
            // box's left plus 8 plus a font height, so it ends up 4 px inside the box's right
            // edge, on the last line.
            if (canvas.scrollY + canvas.scrollStep < canvas.lootList.size()) {
                canvas.drawSprite(null, more,
                        canvas.stateTimer % canvas.imageInfo.frameCounts[more] + 1,
                        x - canvas.fontHeight + boxW - canvas.imageInfo.widths[more] - 12, y, 0, 0);
            }
        } else {
            // Level-up page: a member counts when stats[13] differs from pivotY[13]; any counted
            // member without a level-up portrait stops drawing, and none counted draws nothing.
            int count = 0;
            int lvlFrameHeight = 0;
            for (int i = 0; i < canvas.battle.partySize; i++) {
                if (canvas.battle.unitIds[i] < 0) continue;
                if (canvas.battle.stats[i][13] == canvas.battle.pivotY[i][13]) continue;
                count++;
                int slotId = canvas.battle.unitIds[i];
                int portrait = canvas.npcTable.levelUpPortrait[slotId];
                if (portrait < 0) return;
                lvlFrameHeight = canvas.imageInfo.heights[portrait] + 10;
            }
            if (count == 0) return;
            // The height used for centring comes from the last counted member's portrait plus 10
            // and four font heights, times the count, never above y 2.
            int height = lvlFrameHeight + (canvas.fontHeight << 2);
            int statW = Math.min(canvas.screenWidth - (canvas.screenWidth >> 3), panelW + 40);
            int py = Math.max(2, canvas.screenHeight - height * count >> 1);
            for (int i = 0; i < canvas.battle.partySize; i++) {
                if (canvas.battle.unitIds[i] < 0) continue;
                if (canvas.battle.stats[i][13] == canvas.battle.pivotY[i][13]) continue;
                int slotId = canvas.battle.unitIds[i];
                int portrait = canvas.npcTable.levelUpPortrait[slotId];
                if (portrait < 0) return;
                int portraitH = canvas.imageInfo.heights[portrait];
                int statH = portraitH + 10;
                // Each member gets a centred strip as tall as the portrait plus 10, with the
                // portrait and the "提升至N级" (raised to level N) text centred together.
                int px = canvas.screenWidth - statW >> 1;
                canvas.resetClip(false);
                canvas.fillPanel(px, py, statW, statH);
                String levelText = "提升至" + canvas.battle.stats[i][13] + "级";
                int portraitW = canvas.imageInfo.widths[portrait];
                int textW = canvas.measureText(levelText);
                px = px + (statW - (portraitW + textW) >> 1);
                canvas.drawSprite(null, portrait, canvas.stateTimer % canvas.imageInfo.frameCounts[portrait] + 1, px, py + 5, 0, 0);
                px += canvas.imageInfo.widths[portrait] + 4;
                canvas.drawOutlinedText(levelText, px, py + (statH - canvas.fontHeight >> 1), 0, 0xFFFFFF);
                py += statH;
                // Newly learned skills go in a box of at most four lines below the strip,
                // x-aligned from canvas.panelY.
                if (canvas.battle.skillLists[i].size() > 0) {
                    int skillBoxH = 3 + canvas.fontHeight * Math.min(4, canvas.battle.skillLists[i].size()) + 3;
                    px = canvas.panelY + (panelW - statW >> 1);
                    canvas.resetClip(false);
                    canvas.fillPanel(px, py, statW, skillBoxH);
                    py += 3;
                    for (int sIdx = 0; sIdx < canvas.battle.skillLists[i].size(); sIdx++) {
                        // List entries are Integer skill ids, unboxed here and resolved through
                        // getSkill.
                        int skillId = (Integer) canvas.battle.skillLists[i].elementAt(sIdx);
                        String skillText = "习得技能:" + canvas.getSkill(skillId).label;
                        // The fourth line is always a "learned many skills" summary, and the loop
                        // stops there whatever the list length.
                        if (sIdx == 3) {
                            skillText = "习得很多技能 ……";
                        }
                        canvas.drawOutlinedText(skillText, px + (statW - canvas.measureText(skillText) >> 1), py, 0, 0xFFFFFF);
                        if (sIdx == 3) break;
                        py += canvas.fontHeight;
                    }
                    py += 3;
                }
                py += 5;
            }
        }
    }
}
