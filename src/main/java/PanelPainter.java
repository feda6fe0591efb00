/*
 * Draws the menu screens of a GameCanvas: a column of tabs, seven sliding panels (status,
 * equipment, items, save slots, shop, career change, alchemy) with their pop-up dialogs, a tiled
 * background and the soft-key buttons. For any menuState from 2 to 30, paint() calls every panel
 * painter in a fixed order. Each painter reads menuState to decide whether its panel moves one
 * step toward the screen centre or one step off to the left. Each panel keeps its slide offset in
 * its own canvas field, so the animation advances only when paint runs. Cursors, the selected
 * member, sprite ids, sizes and the animation timer are all read from the shared canvas, and
 * because painters draw in sequence, later panels and dialogs cover earlier ones. paintGrid and
 * paintSoftkeys are public and separate from paint, so the caller decides when to draw the
 * background and the keys.
 */
import javax.microedition.lcdui.Graphics;

public final class PanelPainter {

    /**
     * The shared canvas supplies every size, cursor, sprite table and drawing call. The painter
     * has no other field, so all animation progress is written back into this object's scroll and
     * frame fields.
     */
    GameCanvas canvas;

    public PanelPainter(GameCanvas canvas) {
        this.canvas = canvas;
    }

    // Tiles the background sprite over the whole screen.
    public final void paintGrid() {
        int gridId;
        // Sprite slot 1 of the profile is the background. A negative id means none is set, and
        // nothing is drawn.
        if ((gridId = canvas.profile.spriteIds[1]) >= 0) {
            // Tiles start at the top-left corner and step by the sprite's own width and height, so
            // the last column and row may run past the screen edge. A zero width or height would
            // keep the loop from advancing.
            for (int tileX = 0; tileX < canvas.screenWidth; tileX += canvas.imageInfo.widths[gridId]) {
                for (int tileY = 0; tileY < canvas.screenHeight; tileY += canvas.imageInfo.heights[gridId]) {
                    // The frame is stateTimer modulo the frame count plus one, which gives
                    // 1..frameCount; with 4 frames, timer 9 shows frame 2. Every tile in one call
                    // shares the same frame, and the same formula animates every sprite in this
                    // class.
                    canvas.drawSprite(null, gridId,
                            canvas.stateTimer % canvas.imageInfo.frameCounts[gridId] + 1,
                            tileX, tileY, 0, 0);
                }
            }
        }
    }

    public final void paint() {
        // States 2 through 30 are the menu screens, and every panel painter runs for each of them,
        // not only the one on screen. A painter whose state is inactive still has to slide its
        // panel out and stop once the panel is hidden.
        switch (canvas.menuState) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            {
                // Tabs are drawn first and alchemy last, so a later panel that is still sliding
                // overlaps an earlier one.
                paintTabs();
                paintStatus();
                paintEquipment();
                paintItems();
                paintStorage();
                paintShop();
                paintCareer();
                paintAlchemy();
                break;
            }
            // Any other state draws no menu and leaves every scroll offset untouched, so each
            // panel continues from its stored offset the next time a menu state is painted.
            default:
                break;
        }
    }

    // Draws the column of menu tabs; it slides in on screen 2 and out otherwise.
    private void paintTabs() {
        // menuCursor picks the tab drawn with the selected sprite and an outlined label. Sprite
        // slot 3 is the normal tab background and slot 2 the selected one.
        int tabSel = canvas.menuCursor;
        int tabBgId = canvas.profile.spriteIds[3];
        int selTabId = canvas.profile.spriteIds[2];
        // menuCount is the index of the last tab, so tabTotal rows are drawn. The name array below
        // holds seven labels and is built anew on every call.
        int tabTotal = canvas.menuCount + 1;
        String[] tabNames = {"商城", "装备", "物品", "存档", "状态", "转职", "炼制"};
        // Each frame the tabs move a quarter of the screen width, at least 1 pixel, so sliding
        // across takes about four frames.
        int scrollStep = canvas.screenWidth >> 2;
        if (canvas.menuState == 2) {
            // Shift binds looser than minus, so target is (screenWidth - tabWidth) / 2, which
            // centres the column. Sliding in adds the step while short of the target and then
            // clamps. With a 240-wide screen and 80-wide tabs the target is 80 and the step 60, so
            // from -80 the offsets run -20, 40, then 100 clamped to 80.
            int target = canvas.screenWidth - canvas.imageInfo.widths[tabBgId] >> 1;
            if (canvas.tabScroll < target) {
                canvas.tabScroll += Math.max(1, scrollStep);
            }
            if (canvas.tabScroll > target) {
                canvas.tabScroll = target;
            }
        } else {
            // Sliding out stops drawing only once the column is fully past the left edge. The
            // check comes before the step, so the frame that first moves past -width still draws
            // there once.
            if (canvas.tabScroll <= -canvas.imageInfo.widths[tabBgId]) {
                return;
            }
            canvas.tabScroll -= Math.max(1, scrollStep);
        }
        // tabGap spreads a quarter of the height above 208 among the tabs, with a minimum of 1. At
        // 320 tall with 7 tabs it is (112 >> 2) / 7 = 4; at 208 or less it falls to 1.
        int tabGap = Math.max(1, (canvas.screenHeight - 208 >> 2) / tabTotal);
        // tabRowY centres the whole block of tabs vertically. With 30-pixel tabs, gap 4 and 7 tabs
        // on a 320 screen it is (320 - 238) >> 1 = 41.
        int tabRowY = canvas.screenHeight - (canvas.imageInfo.heights[tabBgId] + tabGap) * tabTotal >> 1;
        for (int tab = 0; tab < tabTotal; tab++) {
            // without the unlock the career tab is skipped and the next name moves up
            if (tab == 5 && !canvas.altItems) {
                // The substitution edits only this call's local array, so the next frame starts
                // again from the listed labels.
                tabNames[tab] = tabNames[tab + 1];
            }
            int drawId = tabBgId;
            // Only the tab under the cursor gets the selected sprite. The row's y still uses the
            // height of whichever sprite was chosen, so rows line up only when both sprites share
            // a height.
            if (tab == tabSel) {
                drawId = selTabId;
            }
            canvas.drawSprite(null, drawId,
                    canvas.stateTimer % canvas.imageInfo.frameCounts[drawId] + 1,
                    canvas.tabScroll,
                    tabRowY + tab * (canvas.imageInfo.heights[drawId] + tabGap),
                    0, 0);
            if (tab == tabSel) {
                // Labels are centred in the tab sprite: x adds (spriteWidth - textWidth) / 2 to
                // the scroll offset, and y adds (spriteHeight - fontHeight) / 2 to the row top.
                canvas.drawOutlinedText(tabNames[tab],
                        canvas.tabScroll + (canvas.imageInfo.widths[drawId]
                                - canvas.font.stringWidth(tabNames[tab]) >> 1),
                        tabRowY + tab * (canvas.imageInfo.heights[drawId] + tabGap)
                                + (canvas.imageInfo.heights[drawId] - canvas.fontHeight >> 1),
                        0, 16777215);
            } else {
                // Unselected labels are plain text in normalColor. Anchor 20 is Graphics.TOP |
                // Graphics.LEFT (16 + 4), so x and y mark the label's top-left corner.
                canvas.resetClip(false);
                canvas.setColor(canvas.normalColor);
                canvas.drawText(tabNames[tab],
                        canvas.tabScroll + (canvas.imageInfo.widths[drawId]
                                - canvas.font.stringWidth(tabNames[tab]) >> 1),
                        tabRowY + tab * (canvas.imageInfo.heights[drawId] + tabGap)
                                + (canvas.imageInfo.heights[drawId] - canvas.fontHeight >> 1),
                        20);
            }
        }
    }

    // Character status panel.
    private void paintStatus() {
        // The panel is 170 pixels wide plus half of any width beyond 176, and 208 tall plus half
        // of any height beyond 208. A 240x320 screen gives 202 by 264; a 176x208 screen gives
        // exactly 170 by 208.
        int marginX = Math.max(0, canvas.screenWidth - 176 >> 1);
        int marginY = Math.max(0, canvas.screenHeight - 208 >> 1);
        int panelW = marginX + 170;
        int panelH = marginY + 208;
        int scrollStep = canvas.screenWidth >> 2;
        // Only state 3 slides the status panel in. The target centres it, for example (240 - 202)
        // >> 1 = 19.
        if (canvas.menuState == 3) {
            int target = canvas.screenWidth - panelW >> 1;
            if (canvas.sideScroll < target) {
                canvas.sideScroll += Math.max(1, scrollStep);
            }
            if (canvas.sideScroll > target) {
                canvas.sideScroll = target;
            }
        } else {
            if (canvas.sideScroll <= -panelW) {
                return;
            }
            canvas.sideScroll -= Math.max(1, scrollStep);
        }
        // panelY centres the panel vertically: 28 on a 320-tall screen with a 264-tall panel.
        int panelX = canvas.sideScroll;
        int panelY = canvas.screenHeight - panelH >> 1;
        int slot;
        // Only the slide is done when the selected party index has no character, the character has
        // no profession or profession entry, or its portrait id is negative.
        if ((slot = canvas.getNpcAt(canvas.selected)) < 0) {
            return;
        }
        short professionId = canvas.npcTable.professionId[slot];
        // Column 13 of the selected member's stats row is passed as the level here and printed as
        // the level number below.
        Marker career = canvas.getProfession(professionId, canvas.battle.stats[canvas.selected][13]);
        short iconId;
        if (professionId < 0 || career == null || (iconId = canvas.npcTable.imageId[slot]) < 0) {
            return;
        }
        // headerH is at least the portrait height plus a name line plus 6, and never below 66, but
        // it is capped at three eighths of the screen height. On a 320 screen the cap is 160 - 40
        // = 120.
        int minHeaderH = canvas.imageInfo.heights[iconId] + canvas.fontHeight + 6;
        int headerH = Math.min((canvas.screenHeight >> 1) - (canvas.screenHeight >> 3), Math.max(minHeaderH, 66));
        canvas.resetClip(false);
        canvas.drawFrame(panelX, panelY, panelW, headerH);
        // The portrait sits at the left, its bottom resting on the name line.
        canvas.drawSprite(null, iconId,
                canvas.stateTimer % canvas.imageInfo.frameCounts[iconId] + 1,
                panelX + 4,
                panelY + headerH - canvas.imageInfo.heights[iconId] - canvas.fontHeight,
                0, 0);
        int nameX = panelX + 3;
        // The name strip occupies the bottom font line of the header, raised 3 pixels. It is
        // filled with detailColor, and the name is drawn over it 2 pixels further in.
        int nameY = panelY - 3 + headerH - canvas.fontHeight;
        canvas.setColor(canvas.detailColor);
        canvas.resetClip(false);
        canvas.fillRect(nameX, nameY, panelW - 7, canvas.fontHeight);
        String charName = canvas.npcTable.names[slot];
        nameX += 2;
        canvas.drawOutlinedText(charName, nameX, nameY, 0, 16777215);
        int levelIconId;
        // Sprite slot 34 is a badge drawn 4 pixels after the name and followed by the level
        // number. A negative id skips both but not the rest of the panel.
        if ((levelIconId = canvas.profile.spriteIds[34]) >= 0) {
            int levelX = nameX + (4 + canvas.font.stringWidth(canvas.npcTable.names[slot]));
            canvas.drawSprite(null, levelIconId,
                    canvas.stateTimer % canvas.imageInfo.frameCounts[levelIconId] + 1,
                    levelX,
                    nameY + (canvas.fontHeight - canvas.imageInfo.heights[levelIconId] >> 1),
                    0, 0);
            int levelNumX = levelX + (2 + canvas.imageInfo.widths[levelIconId]);
            canvas.drawPlainNumber(-1, levelNumX,
                    nameY + (canvas.fontHeight - canvas.getDigitHeight() >> 1),
                    canvas.battle.stats[canvas.selected][13], 0);
        }
        int expIconId;
        if ((expIconId = canvas.profile.spriteIds[33]) >= 0) {
            // The experience bar is right-aligned in the header, 4 pixels from the panel's right
            // edge and above the name strip. Its width is six pixels per bar segment plus the icon
            // width plus 1.
            int barW = canvas.getBarSegments() * 6 + canvas.imageInfo.widths[expIconId] + 1;
            int barX = panelX + panelW - barW - 4;
            int lineH = Math.max(canvas.getDigitHeight(), canvas.imageInfo.heights[expIconId]);
            int barY = nameY + canvas.fontHeight - 7 - lineH;
            canvas.drawSprite(null, expIconId,
                    canvas.stateTimer % canvas.imageInfo.frameCounts[expIconId] + 1,
                    barX, barY, 0, 0);
            // Current experience comes from column 14 of pivotY. It is printed beside the icon and
            // also used for the fill.
            int exp = canvas.battle.pivotY[canvas.selected][14];
            canvas.drawPlainNumber(-1, barX + canvas.imageInfo.widths[expIconId] + 2, barY, exp, 0);
            canvas.resetClip(false);
            canvas.setColor(0);
            // A 6-pixel strip in color 0 is drawn first, and a 4-pixel fill inset by one pixel on
            // each side goes over it.
            canvas.fillRect(barX, barY + 2 + canvas.imageInfo.heights[expIconId], barW, 6);
            canvas.setColor(38923); // exp bar fill color
            // Fill width is experience scaled to the inner width by the level's threshold,
            // expTable[level - 1]. For example, barW 50, exp 120 and threshold 480 give 120 * 48 /
            // 480 = 12 pixels. The level must be at least 1 and the threshold non-zero, and
            // multiplying before dividing keeps small ratios from truncating to zero.
            int fillW = exp * (barW - 2)
                    / canvas.battle.expTable[canvas.battle.stats[canvas.selected][13] - 1];
            canvas.fillRect(barX + 1, barY + 3 + canvas.imageInfo.heights[expIconId], fillW, 4);
        }
        canvas.resetClip(false);
        canvas.setColor(6316128); // exp multiplier text color
        // The multiplier label is right-aligned 6 pixels inside the panel, one font line above the
        // name strip.
        String expText = "经验倍数x" + canvas.expMultiplier;
        int expTextX = panelX + panelW - canvas.font.stringWidth(expText) - 6;
        canvas.drawText(expText, expTextX, nameY - canvas.fontHeight + 1, Graphics.TOP | Graphics.LEFT);
        int leftArrowId;
        // If the left or right arrow sprite (slots 47, 48) is missing, the method ends here. That
        // also skips the HP/MP block, the stat box and the title below.
        if ((leftArrowId = canvas.profile.spriteIds[47]) < 0) {
            return;
        }
        int rightArrowId;
        if ((rightArrowId = canvas.profile.spriteIds[48]) < 0) {
            return;
        }
        // Arrows at the header's mid-height show that other members can be browsed: the left arrow
        // while selected is above 0, the right arrow while it is below lastMemberIndex.
        if (canvas.selected > 0) {
            canvas.drawSprite(null, leftArrowId,
                    canvas.stateTimer % canvas.imageInfo.frameCounts[leftArrowId] + 1,
                    panelX, panelY + (headerH >> 1), 0, 0);
        }
        if (canvas.selected < canvas.lastMemberIndex) {
            canvas.drawSprite(null, rightArrowId,
                    canvas.stateTimer % canvas.imageInfo.frameCounts[rightArrowId] + 1,
                    panelX + panelW - canvas.imageInfo.widths[rightArrowId],
                    panelY + (headerH >> 1), 0, 0);
        }
        int hpIconId;
        // Sprite slots 31 and 32 are the HP and MP icons. If either is missing, the stat box and
        // title are left out as well.
        if ((hpIconId = canvas.profile.spriteIds[31]) < 0) {
            return;
        }
        int mpIconId;
        if ((mpIconId = canvas.profile.spriteIds[32]) < 0) {
            return;
        }
        // The HP/MP frame sits directly under the header and is two digit lines plus 14 pixels
        // tall.
        int statsH = (canvas.getDigitHeight() << 1) + 14;
        int statsY = panelY + headerH;
        canvas.resetClip(false);
        canvas.drawFrame(panelX, statsY, panelW, statsH);
        // Each stat line is the taller of a digit and the HP icon, plus 2. The HP line's bottom is
        // at statsY + 5 + lineH, and the MP line's bottom is one lineH lower.
        int lineH = Math.max(canvas.getDigitHeight(), canvas.imageInfo.heights[hpIconId]) + 2;
        // The HP icon is right-aligned to the MP icon's width, so both numbers start at the same
        // x, panelX + 5 + the MP icon width.
        canvas.drawSprite(null, hpIconId,
                canvas.stateTimer % canvas.imageInfo.frameCounts[hpIconId] + 1,
                panelX + 5 + canvas.imageInfo.widths[mpIconId] - canvas.imageInfo.widths[hpIconId],
                statsY + 5 + lineH - canvas.imageInfo.heights[hpIconId],
                0, 0);
        int hp = canvas.battle.stats[canvas.selected][0];
        int hpMax = canvas.battle.pivotY[canvas.selected][0];
        int hpW;
        // Current value, separator and maximum are chained: drawPlainNumber and drawSeparator each
        // return the width they drew, and their sum places the maximum. For example, a 24-wide
        // value and a 6-wide separator put the maximum 30 pixels after the start.
        int hpMaxOffset = (hpW = canvas.drawPlainNumber(-1,
                panelX + 5 + canvas.imageInfo.widths[mpIconId],
                statsY + 5 + lineH - canvas.getDigitHeight(), hp, 0))
                + canvas.drawSeparator(panelX + 5 + canvas.imageInfo.widths[mpIconId] + hpW,
                        statsY + 5 + lineH - canvas.getDigitHeight());
        canvas.drawPlainNumber(-1,
                panelX + 5 + canvas.imageInfo.widths[mpIconId] + hpMaxOffset,
                statsY + 5 + lineH - canvas.getDigitHeight(),
                hpMax, 0);
        int mpLineH = lineH + lineH;
        canvas.drawSprite(null, mpIconId,
                canvas.stateTimer % canvas.imageInfo.frameCounts[mpIconId] + 1,
                panelX + 5,
                statsY + 5 + mpLineH - canvas.imageInfo.heights[mpIconId],
                0, 0);
        // MP repeats the HP layout, using column 1 of stats for the current value and column 1 of
        // pivotY for the maximum.
        int mp = canvas.battle.stats[canvas.selected][1];
        int mpMax = canvas.battle.pivotY[canvas.selected][1];
        int mpW;
        int mpMaxOffset = (mpW = canvas.drawPlainNumber(-1,
                panelX + 5 + canvas.imageInfo.widths[mpIconId],
                statsY + 5 + mpLineH - canvas.getDigitHeight(), mp, 0))
                + canvas.drawSeparator(panelX + 5 + canvas.imageInfo.widths[mpIconId] + mpW,
                        statsY + 5 + mpLineH - canvas.getDigitHeight());
        canvas.drawPlainNumber(-1,
                panelX + 5 + canvas.imageInfo.widths[mpIconId] + mpMaxOffset,
                statsY + 5 + mpLineH - canvas.getDigitHeight(),
                mpMax, 0);
        // The stat box fills whatever height of panelH the header and the HP/MP frame leave. -1
        // goes where the equipment panel passes a candidate item id.
        canvas.drawStatBox(panelX, panelY + headerH + statsH, panelW, panelH - headerH - statsH, -1);
        // Screens up to 300 tall get a compact title placed 61.8 percent across the panel at y 1;
        // taller screens get a title spanning the panel width at y 5.
        if (canvas.screenHeight <= 300) {
            canvas.drawTitle(panelX + panelW * 618 / 1000, 1, "状态");
        } else {
            canvas.drawTitle(panelX, 5, panelW, "状态");
        }
    }

    // Equipment slots of the selected character.
    private void paintEquipment() {
        // There is one row per equipment slot, slotMax being the last slot index.
        int rowCount = canvas.slotMax + 1;
        int marginX = Math.max(0, canvas.screenWidth - 176 >> 1);
        int marginY = Math.max(0, canvas.screenHeight - 208 >> 1);
        int rowH = canvas.fontHeight + 6;
        int slotIconId;
        // Without the slot sprite (slot 8) the panel is neither slid nor drawn, so its offset
        // stays where it is.
        if ((slotIconId = canvas.profile.spriteIds[8]) < 0) {
            return;
        }
        int listH = rowH * rowCount;
        int panelW = marginX + 170;
        int panelH = listH + marginY;
        int scrollStep = canvas.screenWidth >> 2;
        // The panel slides in for state 4 and for states 9, 14, 15, 22 and 24, which draw their
        // menus, descriptions or messages over it. Every other state slides it out.
        if (canvas.menuState != 4 && canvas.menuState != 14 && canvas.menuState != 15
                && canvas.menuState != 9 && canvas.menuState != 22 && canvas.menuState != 24) {
            if (canvas.equipScroll <= -panelW) {
                return;
            }
            canvas.equipScroll -= Math.max(1, scrollStep);
        } else {
            int target = canvas.screenWidth - panelW >> 1;
            if (canvas.equipScroll < target) {
                canvas.equipScroll += Math.max(1, scrollStep);
            }
            if (canvas.equipScroll > target) {
                canvas.equipScroll = target;
            }
        }
        // The pager frame is just under half the panel wide, 28 tall, and sits at y 11 right after
        // the left arrow's width. The list rows start at y 41.
        int pagerW = (panelW >> 1) - 2;
        int panelX = canvas.equipScroll;
        int leftArrowId;
        if ((leftArrowId = canvas.profile.spriteIds[47]) < 0) {
            return;
        }
        int rightArrowId;
        if ((rightArrowId = canvas.profile.spriteIds[48]) < 0) {
            return;
        }
        int upArrowId;
        if ((upArrowId = canvas.profile.spriteIds[45]) < 0) {
            return;
        }
        int downArrowId;
        if ((downArrowId = canvas.profile.spriteIds[46]) < 0) {
            return;
        }
        canvas.drawPanelFrame(panelX + canvas.imageInfo.widths[leftArrowId], 11, pagerW, 28);
        // Each pager arrow needs both a member in that direction and a non-negative unitIds entry:
        // index 0 for left, index 1 for right.
        if (canvas.selected > 0 && canvas.battle.unitIds[0] >= 0) {
            canvas.drawSprite(null, leftArrowId,
                    canvas.stateTimer % canvas.imageInfo.frameCounts[leftArrowId] + 1,
                    panelX, 14 + (28 - canvas.imageInfo.heights[leftArrowId] >> 1), 0, 0);
        }
        if (canvas.selected < canvas.lastMemberIndex && canvas.battle.unitIds[1] >= 0) {
            canvas.drawSprite(null, rightArrowId,
                    canvas.stateTimer % canvas.imageInfo.frameCounts[rightArrowId] + 1,
                    panelX + canvas.imageInfo.widths[leftArrowId] + pagerW,
                    14 + (28 - canvas.imageInfo.heights[rightArrowId] >> 1), 0, 0);
        }
        canvas.resetClip(false);
        int firstRow = 0;
        int endRow = rowCount;
        // rowsPerPage is how many rows fit below 130 pixels of fixed layout. At 208 tall with a
        // 16-pixel font it is 78 / 24 = 3.
        int rowsPerPage = (canvas.screenHeight - 130) / (canvas.fontHeight + 8);
        // Only screens up to 300 tall page the list. The window starts one row above the cursor
        // and is clamped to [0, rowCount - rowsPerPage]. With 8 rows, 3 per page and slot 5, it
        // starts at min(5, 4) = 4 and shows rows 4 to 6. If more rows fit than exist, the start
        // clamps to 0.
        if (canvas.screenHeight <= 300) {
            firstRow = Math.max(0, Math.min(rowCount - rowsPerPage, canvas.slot - 1));
            endRow = Math.min(rowCount, firstRow + rowsPerPage);
        }
        int row = firstRow;
        int line = 0;
        // Boxes, texts and icons are drawn in three separate passes over the same window. In each
        // pass, line counts screen rows from 0 while row counts slot indices.
        while (row < endRow) {
            int boxY = 41 + rowH * line;
            // The cursor row is drawn as a highlight box in state 4 and as a selected box in the
            // panel's other states.
            if (canvas.slot == row) {
                if (canvas.menuState == 4) {
                    canvas.drawHighlightBox(panelX, boxY, panelW, rowH);
                } else {
                    canvas.drawSelectedBox(panelX, boxY, panelW, rowH);
                }
            } else {
                canvas.drawBox(panelX, boxY, panelW, rowH);
            }
            row++;
            line++;
        }
        // The index getNpcAt returns for the selected member picks the npcTable row whose slotIds
        // give each slot's equipped item id. A negative id means the slot is empty.
        int npcSlot = canvas.getNpcAt(canvas.selected);
        int textRow = firstRow;
        int textLine = 0;
        while (textRow < endRow) {
            short itemId = canvas.npcTable.slotIds[npcSlot][textRow];
            int textX = panelX + canvas.imageInfo.widths[slotIconId] + 30;
            int textY = 41 + rowH * textLine + (rowH - canvas.fontHeight >> 1);
            if (canvas.slot == textRow) {
                canvas.setColor(16777215);
            } else {
                canvas.setColor(canvas.normalColor);
            }
            // An empty slot shows a placeholder; otherwise the item name is drawn 30 pixels past
            // the slot icon width.
            if (itemId < 0) {
                canvas.drawText("无", textX, textY, Graphics.TOP | Graphics.LEFT);
            } else {
                canvas.drawText(canvas.items.names[itemId].toString(), textX, textY, Graphics.TOP | Graphics.LEFT);
            }
            textRow++;
            textLine++;
        }
        int iconY = 0;
        int iconRow = firstRow;
        int iconLine = 0;
        while (iconRow < endRow) {
            // Row 0 uses icon sprite index 8, and every later row uses row + 10. Without
            // altEquipIcons, row 1 moves 4 further and row 5 one further. So row 1 is 11 with the
            // flag and 15 without, and row 5 is 15 with it and 16 without.
            int iconIndex = iconRow + 8;
            if (iconRow > 0) {
                iconIndex += 2;
            }
            if (!canvas.altEquipIcons) {
                if (iconRow == 1) {
                    iconIndex += 4;
                } else if (iconRow == 5) {
                    iconIndex++;
                }
            }
            int iconId = canvas.profile.spriteIds[iconIndex];
            // iconY keeps the y of the last icon drawn, which places the down arrow below.
            iconY = 41 + rowH * iconLine + (rowH - canvas.imageInfo.heights[iconId] >> 1);
            canvas.drawSprite(null, iconId,
                    canvas.stateTimer % canvas.imageInfo.frameCounts[iconId] + 1,
                    panelX, iconY, 0, 0);
            iconRow++;
            iconLine++;
        }
        int selectedEquip = -1;
        int[] equipIds;
        // In states 9, 22 and 24 the stat box previews the candidate at skillIndex from
        // getSlotItems for the current slot. An empty list, or any other state, passes -1.
        if ((canvas.menuState == 9 || canvas.menuState == 22 || canvas.menuState == 24)
                && (equipIds = canvas.getSlotItems(canvas.slot)).length > 0) {
            selectedEquip = equipIds[canvas.skillIndex];
        }
        // The stat box is pinned 92 pixels above the screen bottom and is 90 tall, however many
        // rows are shown.
        canvas.drawStatBox(panelX, canvas.screenHeight - 92, panelW, 90, selectedEquip);
        if (canvas.menuState == 14) {
            // The sub menu is eight font heights wide. Its height is one font line per option,
            // plus 2 pixels per gap, plus 8 of padding: a 16-pixel font and subActionMax 2 give 48
            // + 4 + 8 = 60. It is centred in the panel horizontally and below y 39 vertically.
            int menuW = canvas.fontHeight << 3;
            int menuH = canvas.fontHeight * (canvas.subActionMax + 1) + (canvas.subActionMax << 1) + 8;
            int menuX = panelX + (panelW - menuW >> 1);
            int menuY = 39 + (panelH - menuH >> 1);
            canvas.resetClip(false);
            canvas.drawFrame(menuX, menuY, menuW, menuH);
            for (int option = 0; option <= canvas.subActionMax; option++) {
                if (canvas.subAction == option) {
                    // The option under subAction is backed by a bar in pulseColor. Options are
                    // spaced fontHeight + 2 apart, and labels come from equipMenuLabels by option
                    // index.
                    canvas.setColor(canvas.pulseColor());
                    canvas.fillRect(menuX + 3,
                            menuY + 4 + option * (canvas.fontHeight + 2),
                            menuW - 6, canvas.fontHeight + 1);
                }
                String label = GameCanvas.equipMenuLabels[option];
                canvas.drawOutlinedText(label,
                        menuX + (menuW - canvas.font.stringWidth(label) >> 1),
                        menuY + 5 + (canvas.fontHeight + 2) * option,
                        1116937, 16777215);
            }
        }
        if (canvas.menuState == 15) {
            // State 15 shows the description of the item in the current slot. loadItem fills
            // items.description, so it has to run before the length is read.
            short itemId = canvas.npcTable.slotIds[npcSlot][canvas.slot];
            int textW = panelW - 20;
            // The box height is estimated from character count, not measured. Characters per line
            // are (textW - 10) / fontHeight, so panelW 170 and a 16-pixel font give 8, and a
            // 30-character description gets 30 / 8 + 2 = 5 lines, or 90 pixels. textW has to leave
            // at least one font height after the 10-pixel padding, or the divisor is zero.
            int charsPerLine = (textW - 10) / canvas.fontHeight;
            canvas.items.loadItem(canvas, itemId);
            int textH = (canvas.items.description.length() / charsPerLine + 2) * canvas.fontHeight + 10;
            canvas.drawTextBox(canvas.items.description,
                    panelX + (panelW - textW >> 1),
                    39 + (panelH - textH >> 1),
                    textW, 0, 1);
        }
        // When fewer than seven rows fit, both scroll arrows are always drawn at the panel's right
        // edge: down one row below the last icon, up just above y 39.
        if (rowsPerPage < 7) {
            canvas.drawSprite(null, downArrowId,
                    canvas.stateTimer % canvas.imageInfo.frameCounts[downArrowId] + 1,
                    panelX + panelW - canvas.imageInfo.widths[downArrowId],
                    iconY + rowH, 0, 0);
            canvas.drawSprite(null, upArrowId,
                    canvas.stateTimer % canvas.imageInfo.frameCounts[upArrowId] + 1,
                    panelX + panelW - canvas.imageInfo.widths[upArrowId],
                    39 - canvas.imageInfo.heights[upArrowId], 0, 0);
        }
        // States 9, 22 and 24 also draw the slot's item info starting at y 39, nearly the full
        // screen width and half the screen tall.
        if (canvas.menuState == 9 || canvas.menuState == 22 || canvas.menuState == 24) {
            canvas.drawItemInfo(canvas.slot, canvas.skillIndex, Math.min(5, panelX),
                    39, canvas.screenWidth - 10, canvas.screenHeight >> 1);
        }
        if (canvas.menuState == 22) {
            // The messages for states 22 and 24 sit over that list, half the screen wide, a
            // quarter of the width in from the left, and vertically centred for two font lines.
            canvas.drawMessageBox("等级不足",
                    canvas.screenWidth >> 2,
                    canvas.screenHeight - canvas.fontHeight - canvas.fontHeight >> 1,
                    canvas.screenWidth >> 1);
        }
        if (canvas.menuState == 24) {
            canvas.drawMessageBox("该职业无法装备",
                    canvas.screenWidth >> 2,
                    canvas.screenHeight - canvas.fontHeight - canvas.fontHeight >> 1,
                    canvas.screenWidth >> 1);
        }
        // The title comes last, so it stays over the list and any dialog.
        canvas.drawTitle(panelX + panelW * 618 / 1000, 5, "装备");
    }

    // Inventory list of the current item category.
    private void paintItems() {
        // The width rule matches the other panels: 170 plus half the width over 176.
        int panelW = Math.max(0, canvas.screenWidth - 176 >> 1) + 170;
        int scrollStep = canvas.screenWidth >> 2;
        // States 5, 10, 13, 23 and 25 keep the list on screen. States 10 and 13 add the action and
        // target menus, and states 23 and 25 add two messages.
        if (canvas.menuState != 5 && canvas.menuState != 10 && canvas.menuState != 13
                && canvas.menuState != 23 && canvas.menuState != 25) {
            if (canvas.itemScroll <= -panelW) {
                return;
            }
            canvas.itemScroll -= Math.max(1, scrollStep);
        } else {
            int target = canvas.screenWidth - panelW >> 1;
            if (canvas.itemScroll < target) {
                canvas.itemScroll += Math.max(1, scrollStep);
            } else if (canvas.itemScroll > target) {
                canvas.itemScroll = target;
            }
        }
        // listPage picks the category, and getPageIds returns the item ids to list for it.
        int[] items = canvas.getPageIds(canvas.listPage);
        // Visible rows fill half the screen at fontHeight + 8 each (4 at 208 tall with a 16-pixel
        // font) and are fixed at 5 above 300.
        int visibleRows = (canvas.screenHeight >> 1) / (canvas.fontHeight + 8);
        if (canvas.screenHeight > 300) {
            visibleRows = 5;
        }
        // extraH is seven eighths of the height beyond 208: 112 - 14 = 98 at 320, and 0 at 208 or
        // less.
        int extraH = Math.max(0, canvas.screenHeight - 208 - (canvas.screenHeight - 208 >> 3));
        int rowH = canvas.fontHeight + 6;
        int slotIconId;
        if ((slotIconId = canvas.profile.spriteIds[8]) < 0) {
            return;
        }
        int upArrowId;
        if ((upArrowId = canvas.profile.spriteIds[45]) < 0) {
            return;
        }
        int downArrowId;
        if ((downArrowId = canvas.profile.spriteIds[46]) < 0) {
            return;
        }
        int textPad = rowH - canvas.fontHeight >> 1;
        // contentH adds a 28-pixel tab strip, one row more than are visible, one pixel per visible
        // row for gaps, and the arrow height. It sets the panel height used for centring and also
        // centres the target picker.
        int contentH = 28 + rowH * (visibleRows + 1) + 1 + visibleRows + canvas.imageInfo.heights[downArrowId];
        int panelH = contentH + extraH;
        int panelX = canvas.itemScroll;
        int tabY = 5;
        // Tall screens centre the panel vertically but never place it above y 30; short screens
        // start it at y 5.
        if (canvas.screenHeight > 300) {
            tabY = Math.max(30, canvas.screenHeight - panelH >> 1);
        }
        // the category tab that is selected uses its highlighted sprite
        int tab0Index = 25;
        int tab1Index = 27;
        int tab2Index = 26;
        int tab3Index = 28;
        // Unselected tabs use sprite slots 25, 27, 26 and 28, and the current listPage swaps its
        // own tab to 8, 18, 24 or 23. A page outside 0..3 shows all four unselected.
        switch (canvas.listPage) {
            case 0:
                tab0Index = 8;
                break;
            case 1:
                tab1Index = 18;
                break;
            case 2:
                tab2Index = 24;
                break;
            case 3:
                tab3Index = 23;
                break;
            default:
                break;
        }
        int tab0Id = canvas.profile.spriteIds[tab0Index];
        int tab1Id = canvas.profile.spriteIds[tab1Index];
        int tab2Id = canvas.profile.spriteIds[tab2Index];
        int tab3Id = canvas.profile.spriteIds[tab3Index];
        // The four tabs are laid out left to right, each advancing x by its own sprite width.
        int tabX = panelX;
        int tabDrawY = tabY + 1;
        canvas.drawSprite(null, tab0Id,
                canvas.stateTimer % canvas.imageInfo.frameCounts[tab0Id] + 1,
                tabX, tabDrawY, 0, 0);
        tabX += canvas.imageInfo.widths[tab0Id];
        canvas.drawSprite(null, tab1Id,
                canvas.stateTimer % canvas.imageInfo.frameCounts[tab1Id] + 1,
                tabX, tabDrawY, 0, 0);
        tabX += canvas.imageInfo.widths[tab1Id];
        canvas.drawSprite(null, tab2Id,
                canvas.stateTimer % canvas.imageInfo.frameCounts[tab2Id] + 1,
                tabX, tabDrawY, 0, 0);
        tabX += canvas.imageInfo.widths[tab2Id];
        canvas.drawSprite(null, tab3Id,
                canvas.stateTimer % canvas.imageInfo.frameCounts[tab3Id] + 1,
                tabX, tabDrawY, 0, 0);
        // The list starts 2 pixels below the last tab's height. Each row is counted as rowH + 1,
        // so the description begins after visibleRows such rows.
        int listY = tabY + (canvas.imageInfo.heights[tab3Id] + 2);
        int descY = listY + visibleRows * (rowH + 1);
        int selectedItem = -1;
        // An itemIndex outside the page, including any index on an empty page, selects nothing,
        // and then no description is drawn.
        if (canvas.itemIndex >= 0 && canvas.itemIndex < items.length) {
            selectedItem = items[canvas.itemIndex];
        }
        if (selectedItem >= 0) {
            canvas.items.loadItem(canvas, selectedItem);
            // drawTextBox returns the height it used, which moves descY down so the corner mark
            // lands under the text. Its height limit is what remains above the bottom font line,
            // minus 4.
            descY += canvas.drawTextBox(canvas.items.description, panelX, descY, panelW,
                    canvas.screenHeight - canvas.fontHeight - 4 - (listY + visibleRows * (rowH + 1)), 1);
        }
        canvas.drawCornerMark(panelX + panelW - 1, descY + 1);
        // The window centres the cursor: start at itemIndex - visibleRows / 2, pull back if that
        // would pass the end, then clamp at 0. With 10 items, 4 rows and cursor 9, the start is 7
        // and the end 11 >= 10, so the start becomes 6 and rows 6 to 9 show with no down arrow.
        // With cursor 2 the start is 0 and the end 4 < 10, so the down arrow shows.
        int firstRow = Math.max(0, canvas.itemIndex - (visibleRows >> 1));
        int lastRow = firstRow + visibleRows;
        // An end exactly equal to the item count counts as reaching the end, so no down arrow is
        // drawn. An empty page drives the start negative, and the clamp below resets it to 0.
        if (lastRow >= items.length) {
            firstRow -= lastRow - items.length;
        } else {
            canvas.drawSprite(null, downArrowId,
                    canvas.stateTimer % canvas.imageInfo.frameCounts[downArrowId] + 1,
                    panelX + panelW - canvas.imageInfo.widths[downArrowId],
                    listY + visibleRows * rowH, 0, 0);
        }
        // The up arrow appears only when the window does not start at the first item.
        if (firstRow <= 0) {
            firstRow = 0;
        } else {
            canvas.drawSprite(null, upArrowId,
                    canvas.stateTimer % canvas.imageInfo.frameCounts[upArrowId] + 1,
                    panelX + panelW - canvas.imageInfo.widths[downArrowId],
                    listY - canvas.imageInfo.heights[upArrowId], 0, 0);
        }
        // Every visible row gets a box, even past the end of the list; those rows show the
        // placeholder text.
        for (int row = 0; row < visibleRows; row++) {
            int itemId = -1;
            if (firstRow + row < items.length) {
                itemId = items[firstRow + row];
            }
            canvas.resetClip(false);
            int boxY = listY + rowH * row;
            // The cursor row uses the highlight box only in state 5. In states 10, 13, 23 and 25,
            // where something is drawn on top, it uses the selected box.
            if (canvas.itemIndex == firstRow + row) {
                if (canvas.menuState == 5) {
                    canvas.drawHighlightBox(panelX, boxY, panelW, rowH);
                } else {
                    canvas.drawSelectedBox(panelX, boxY, panelW, rowH);
                }
            } else {
                canvas.drawBox(panelX, boxY, panelW, rowH);
            }
            canvas.resetClip(false);
            if (canvas.itemIndex == firstRow + row) {
                canvas.setColor(16777215);
            } else {
                canvas.setColor(canvas.normalColor);
            }
            if (itemId < 0) {
                canvas.drawText("（无）", panelX + canvas.imageInfo.widths[slotIconId] + 10, boxY + textPad, Graphics.TOP | Graphics.LEFT);
            } else {
                canvas.drawText(canvas.items.names[itemId].toString(),
                        panelX + canvas.imageInfo.widths[slotIconId] + 10, boxY + textPad, 20);
                // item count
                canvas.drawPlainNumber(-1,
                        panelX + panelW - canvas.fontHeight,
                        boxY + (rowH - canvas.getDigitHeight() >> 1),
                        canvas.getItemCount(itemId), 1);
                // A negative type icon id skips only the icon, not the rest of the row.
                int typeIconId;
                if ((typeIconId = canvas.getItemTypeIcon(itemId)) >= 0) {
                    canvas.drawSprite(null, typeIconId,
                            canvas.stateTimer % canvas.imageInfo.frameCounts[typeIconId] + 1,
                            panelX, boxY + (rowH - canvas.imageInfo.heights[typeIconId] >> 1), 0, 0);
                }
            }
        }
        // && binds tighter than ||, so state 10 always draws the action menu, while state 13 draws
        // it only when actionMax is not negative.
        if (canvas.menuState == 10 || canvas.menuState == 13 && canvas.actionMax >= 0) {
            // The size rule matches the equipment sub menu, but the top edge is the cursor row's
            // own y, so the menu opens at the chosen item.
            int menuW = canvas.fontHeight << 3;
            int menuH = canvas.fontHeight * (canvas.actionMax + 1) + (canvas.actionMax << 1) + 8;
            int menuX = panelX + (panelW - menuW >> 1);
            int menuY = listY + (rowH + 1) * (canvas.itemIndex - firstRow);
            canvas.resetClip(false);
            canvas.drawBox(menuX, menuY, menuW, menuH);
            for (int option = 0; option <= canvas.actionMax; option++) {
                // The active option is filled with pulseColor in state 10 and altHighlightColor in
                // state 13, where the target picker is drawn over the menu.
                if (canvas.actionIndex == option) {
                    if (canvas.menuState == 10) {
                        canvas.setColor(canvas.pulseColor());
                    } else {
                        canvas.setColor(canvas.altHighlightColor);
                    }
                    canvas.fillRect(menuX + 3,
                            menuY + 4 + option * (canvas.fontHeight + 2),
                            menuW - 6, canvas.fontHeight + 1);
                }
                // actions holds indices into itemMenuLabels, so the menu lists only the entries
                // 0..actionMax set for this item.
                String label = GameCanvas.itemMenuLabels[canvas.actions[option]];
                canvas.drawOutlinedText(label,
                        menuX + (menuW - canvas.font.stringWidth(label) >> 1),
                        menuY + 5 + (canvas.fontHeight + 2) * option,
                        1116937, 16777215);
            }
        }
        if (canvas.menuState == 13) {
            // Row height comes from the head icon of the member at unitIds[0], so that entry must
            // be a valid npcTable row whenever state 13 is drawn.
            int leaderSlot = canvas.battle.unitIds[0];
            short headId = canvas.npcTable.headIcon[leaderSlot];
            short memberRowH = canvas.imageInfo.heights[headId];
            int menuW = canvas.fontHeight << 3;
            // The picker is memberRowH + 2 per member up to targetMax, plus 8, tall, and it is
            // centred within contentH below listY.
            int menuH = (memberRowH + 2) * (canvas.targetMax + 1) + 8;
            int menuX = panelX + (panelW - menuW >> 1);
            int menuY = listY + (contentH - menuH >> 1);
            canvas.resetClip(false);
            canvas.drawBox(menuX, menuY, menuW, menuH);
            for (int member = 0; member <= canvas.targetMax; member++) {
                // Party positions with no character are skipped but keep their space, so each
                // member stays on its index's row.
                if (canvas.getNpcAt(member) >= 0) {
                    if (canvas.targetIndex == member) {
                        canvas.setColor(canvas.pulseColor());
                        canvas.fillRect(menuX + 3, menuY + 4 + member * (memberRowH + 2), menuW - 6, memberRowH + 2);
                    }
                    canvas.drawMemberRow(member, menuX, menuY + 5 + member * (memberRowH + 2), menuW, memberRowH);
                }
            }
        }
        if (canvas.menuState == 23) {
            canvas.drawMessageBox("等级不足",
                    canvas.screenWidth >> 2,
                    canvas.screenHeight - canvas.fontHeight - canvas.fontHeight >> 1,
                    canvas.screenWidth >> 1);
        }
        if (canvas.menuState == 25) {
            canvas.drawMessageBox("该职业无法装备",
                    canvas.screenWidth >> 2,
                    canvas.screenHeight - canvas.fontHeight - canvas.fontHeight >> 1,
                    canvas.screenWidth >> 1);
        }
        // Short screens get a compact title at x (panelX + panelW) / 2 and y 2; taller screens get
        // one spanning the panel.
        if (canvas.screenHeight <= 300) {
            canvas.drawTitle(panelX + panelW >> 1, 2, "物品");
            return;
        }
        canvas.drawTitle(panelX, 5, panelW, "物品");
    }

    // Save slot list and its dialogs.
    private void paintStorage() {
        int marginX = Math.max(0, canvas.screenWidth - 176 >> 1);
        // Each slot box holds two text lines: ((fontHeight + 2) << 1) + 10, or 46 pixels for a
        // 16-pixel font, with 2 pixels between boxes.
        int slotH = (canvas.fontHeight + 2 << 1) + 10;
        int slotCount = canvas.lastSaveSlot + 1;
        int listH = (slotH + 2) * slotCount;
        int panelW = marginX + 170;
        int scrollStep = canvas.screenWidth >> 2;
        // States 6, 12, 27 and 30 keep the save list on screen; states 12, 27 and 30 draw a dialog
        // over it.
        if (canvas.menuState != 6 && canvas.menuState != 12 && canvas.menuState != 27 && canvas.menuState != 30) {
            if (canvas.storeScroll <= -panelW) {
                return;
            }
            canvas.storeScroll -= Math.max(1, scrollStep);
        } else {
            int target = canvas.screenWidth - panelW >> 1;
            if (canvas.storeScroll < target) {
                canvas.storeScroll += Math.max(1, scrollStep);
            } else if (canvas.storeScroll > target) {
                canvas.storeScroll = target;
            }
        }
        int panelX = canvas.storeScroll;
        // The slot list is centred vertically on the screen.
        int listY = canvas.screenHeight - listH >> 1;
        for (int slot = 0; slot < slotCount; slot++) {
            canvas.resetClip(false);
            int boxY = listY + (slotH + 2) * slot;
            // The slot under saveSlot always uses the highlight box, whichever dialog is shown.
            if (canvas.saveSlot == slot) {
                canvas.drawHighlightBox(panelX, boxY, panelW, slotH);
            } else {
                canvas.drawBox(panelX, boxY, panelW, slotH);
            }
            if (canvas.saveSlot == slot) {
                canvas.setColor(16777215);
            } else {
                canvas.setColor(canvas.normalColor);
            }
            canvas.resetClip(false);
            int bracket;
            // A name without '[' is centred on one line. Otherwise it splits at the first '[': the
            // part before goes on a line at boxY + 6, and the rest, bracket included, goes one
            // font line lower and half a font height left of centre. The name "A[B]" gives "A" and
            // "[B]".
            if ((bracket = canvas.saveSlotNames[slot].indexOf("[")) == -1) {
                canvas.drawText(canvas.saveSlotNames[slot],
                        panelX + (panelW - canvas.font.stringWidth(canvas.saveSlotNames[slot]) >> 1),
                        boxY + (slotH - canvas.fontHeight >> 1),
                        20);
            } else {
                String slotInfo = canvas.saveSlotNames[slot].substring(0, bracket);
                String slotTime = canvas.saveSlotNames[slot].substring(bracket);
                canvas.drawText(slotInfo,
                        panelX + (panelW - canvas.font.stringWidth(slotInfo) >> 1),
                        boxY + 6,
                        20);
                canvas.drawText(slotTime,
                        panelX + (panelW - canvas.font.stringWidth(slotTime) - canvas.fontHeight >> 1),
                        boxY + canvas.fontHeight + 8,
                        20);
            }
        }
        // The save prompt appends a numeral only for slots 0 to 2; any higher slot gets the prompt
        // without one.
        if (canvas.menuState == 12) {
            String prompt = "保存到存档";
            if (canvas.saveSlot == 0) {
                prompt = prompt + "一";
            } else if (canvas.saveSlot == 1) {
                prompt = prompt + "二";
            } else if (canvas.saveSlot == 2) {
                prompt = prompt + "三";
            }
            String question = prompt + "吗？";
            // Dialog width is the text width plus 25, centred horizontally, and y centres a box
            // two font lines tall.
            int boxW = canvas.font.stringWidth(question) + 25;
            canvas.drawMessageBox(question, canvas.screenWidth - boxW >> 1,
                    canvas.screenHeight - (canvas.fontHeight << 1) >> 1, boxW);
        }
        if (canvas.menuState == 27) {
            String notice = "成功保存到存档";
            if (canvas.saveSlot == 0) {
                notice = notice + "一";
            } else if (canvas.saveSlot == 1) {
                notice = notice + "二";
            } else if (canvas.saveSlot == 2) {
                notice = notice + "三";
            }
            String message = notice + "！";
            int boxW = canvas.font.stringWidth(message) + 25;
            canvas.drawMessageBox(message, canvas.screenWidth - boxW >> 1,
                    canvas.screenHeight - (canvas.fontHeight << 1) >> 1, boxW);
        } else if (canvas.menuState == 30) {
            String[] lines = {
                "保存失败！",
                "存储空间已满，请先清",
                "理出存储空间后再保存。"
            };
            canvas.drawListBox(lines);
        }
        canvas.drawTitle(panelX, 5, panelW, "存档");
    }

    // Shop list with its quantity, confirmation and notice dialogs.
    private void paintShop() {
        // The shop uses the same 170-plus-margin width, and visibleRows follows the same rule as
        // the item list.
        int marginX = Math.max(0, canvas.screenWidth - 176 >> 1);
        int visibleRows = (canvas.screenHeight >> 1) / (canvas.fontHeight + 8);
        if (canvas.screenHeight > 300) {
            visibleRows = 5;
        }
        int rowH = canvas.fontHeight + 6;
        int slotIconId;
        if ((slotIconId = canvas.profile.spriteIds[8]) < 0) {
            return;
        }
        int upArrowId;
        if ((upArrowId = canvas.profile.spriteIds[45]) < 0) {
            return;
        }
        int downArrowId;
        if ((downArrowId = canvas.profile.spriteIds[46]) < 0) {
            return;
        }
        int leftArrowId;
        if ((leftArrowId = canvas.profile.spriteIds[47]) < 0) {
            return;
        }
        int rightArrowId;
        if ((rightArrowId = canvas.profile.spriteIds[48]) < 0) {
            return;
        }
        // panelH is fifteen sixteenths of the screen height and is used only to centre the tab row
        // on tall screens.
        int panelH = canvas.screenHeight - (canvas.screenHeight >> 4);
        int panelW = marginX + 170;
        int scrollStep = canvas.screenWidth >> 2;
        // The shop stays on screen for menu states 7, 19, 20, 28 and 29, and also whenever
        // shopMode is 9 to 13, so such a shopMode keeps the panel in place whatever the menuState.
        if (canvas.menuState != 7
                && canvas.menuState != 28
                && canvas.menuState != 19
                && canvas.menuState != 20
                && canvas.menuState != 29
                && canvas.shopMode != 9
                && canvas.shopMode != 12
                && canvas.shopMode != 10
                && canvas.shopMode != 11
                && canvas.shopMode != 13) {
            if (canvas.shopScroll <= -panelW) {
                return;
            }
            canvas.shopScroll -= Math.max(1, scrollStep);
        } else {
            int target = canvas.screenWidth - panelW >> 1;
            if (canvas.shopScroll < target) {
                canvas.shopScroll += Math.max(1, scrollStep);
            } else if (canvas.shopScroll > target) {
                canvas.shopScroll = target;
            }
        }
        int panelX = canvas.shopScroll;
        // Tall screens centre the tab row but keep it at y 25 or lower; screens up to 300 tall use
        // y 5.
        int tabY = Math.max(25, canvas.screenHeight - panelH >> 1);
        if (canvas.screenHeight <= 300) {
            tabY = 5;
        }
        int tabX = panelX;
        int firstTabId;
        // The first tab exists only when tabMax is above 0, and it uses sprite 8 when tabIndex is
        // 1 and sprite 25 otherwise. The second tab is always drawn, with sprite 18 when tabIndex
        // equals tabMax and 27 otherwise.
        if (canvas.tabIndex == 1) {
            firstTabId = canvas.profile.spriteIds[8];
        } else {
            firstTabId = canvas.profile.spriteIds[25];
        }
        if (canvas.tabMax > 0) {
            canvas.drawSprite(null, firstTabId,
                    canvas.stateTimer % canvas.imageInfo.frameCounts[firstTabId] + 1,
                    tabX, tabY, 0, 0);
            tabX += canvas.imageInfo.widths[firstTabId];
        }
        int secondTabId;
        if (canvas.tabIndex == canvas.tabMax) {
            secondTabId = canvas.profile.spriteIds[18];
        } else {
            secondTabId = canvas.profile.spriteIds[27];
        }
        canvas.drawSprite(null, secondTabId,
                canvas.stateTimer % canvas.imageInfo.frameCounts[secondTabId] + 1,
                tabX, tabY, 0, 0);
        // Rows start one pixel below the second tab's height and are rowH apart with no gap,
        // unlike the item list.
        int rowY = tabY + (canvas.imageInfo.heights[secondTabId] + 1);
        canvas.resetClip(false);
        int[] shopItems = null;
        // With no extra tabs, or on tab 2, the list comes from getShopItems; tab 0 lists
        // getItemIds and tab 1 lists getItemCounts.
        if (canvas.tabMax != 0 && canvas.tabIndex != 2) {
            if (canvas.tabIndex == 0) {
                shopItems = canvas.getItemIds();
            } else if (canvas.tabIndex == 1) {
                shopItems = canvas.getItemCounts();
            }
        } else {
            shopItems = canvas.getShopItems();
        }
        // moreBelow records whether items remain past the window, because the down arrow is drawn
        // only after the description box.
        boolean moreBelow = false;
        // This is the same centred window as the item list, keyed to tabRow. With 12 items, 4 rows
        // and tabRow 1, the start is 0, the end 4 < 12, and moreBelow is true.
        int firstRow = Math.max(0, canvas.tabRow - (visibleRows >> 1));
        int lastRow = firstRow + visibleRows;
        if (lastRow >= shopItems.length) {
            firstRow -= lastRow - shopItems.length;
        } else {
            moreBelow = true;
        }
        if (firstRow <= 0) {
            firstRow = 0;
        } else {
            canvas.drawSprite(null, upArrowId,
                    canvas.stateTimer % canvas.imageInfo.frameCounts[upArrowId] + 1,
                    panelX + panelW - canvas.imageInfo.widths[upArrowId],
                    rowY - canvas.imageInfo.heights[upArrowId], 0, 0);
        }
        int coinIconId = canvas.profile.spriteIds[49];
        for (int row = 0; row < visibleRows; row++) {
            int itemId = -1;
            if (firstRow + row < shopItems.length) {
                itemId = shopItems[firstRow + row];
            }
            canvas.resetClip(false);
            if (canvas.tabRow == firstRow + row) {
                // The cursor row is a highlight box in menuState 7 or shopMode 9, and a selected
                // box otherwise.
                if (canvas.menuState != 7 && canvas.shopMode != 9) {
                    canvas.drawSelectedBox(panelX, rowY, panelW, rowH);
                } else {
                    canvas.drawHighlightBox(panelX, rowY, panelW, rowH);
                }
            } else {
                canvas.drawBox(panelX, rowY, panelW, rowH);
            }
            if (itemId >= 0) {
                int typeIconId;
                if ((typeIconId = canvas.getItemTypeIcon(itemId)) >= 0) {
                    canvas.drawSprite(null, typeIconId,
                            canvas.stateTimer % canvas.imageInfo.frameCounts[typeIconId] + 1,
                            panelX, rowY + (rowH - canvas.imageInfo.heights[typeIconId] >> 1),
                            0, 0);
                }
                canvas.resetClip(false);
                if (canvas.tabRow == firstRow + row) {
                    canvas.setColor(16777215);
                } else {
                    canvas.setColor(canvas.normalColor);
                }
                canvas.drawText(canvas.items.names[itemId].toString(),
                        panelX + canvas.imageInfo.widths[slotIconId] + 1,
                        rowY + (rowH - canvas.fontHeight >> 1),
                        20);
                // Prices are right-aligned from 6 pixels inside the panel's right edge. priceX
                // moves left as parts are drawn, so each next part lands before the previous one.
                int priceX = panelX + (panelW - 6);
                // On tab 0 with more tabs, a unit character takes the last font-height cell, and
                // the cost is drawn right-aligned just before it.
                if (canvas.tabIndex == 0 && canvas.tabMax > 0) {
                    canvas.drawText("元",
                            priceX -= canvas.fontHeight,
                            rowY + (rowH - canvas.fontHeight >> 1),
                            20);
                    canvas.drawPlainNumber(-1,
                            priceX,
                            rowY + (rowH - canvas.getDigitHeight() >> 1),
                            canvas.items.costs[itemId],
                            1);
                }
                // On tab 1 with more tabs, the cost is drawn with the icon from sprite slot 72.
                // drawNumber returns its width, and the name at items.selectedIndex is written
                // that width plus two font heights further left.
                if (canvas.tabIndex == 1 && canvas.tabMax > 0) {
                    int currencyIconId = canvas.profile.spriteIds[72];
                    int numberY = rowY + (rowH - canvas.getDigitHeight() >> 1);
                    int drawNumberWidth = canvas.drawNumber(currencyIconId, false,
                            priceX, numberY, canvas.items.costs[itemId], 1);
                    canvas.drawOutlinedText(canvas.items.names[canvas.items.selectedIndex].toString(),
                            priceX -= drawNumberWidth + (canvas.fontHeight << 1),
                            rowY + (rowH - canvas.fontHeight >> 1),
                            0, 16777215);
                }
                // The last tab, or tab 1 when there are no extra tabs, shows the cost with the
                // coin icon from slot 49. When tab 1 is also the last tab, this runs after the
                // block above, so the coin price lands at the already shifted x.
                if (canvas.tabIndex == canvas.tabMax
                        || canvas.tabIndex == 1 && canvas.tabMax == 0) {
                    canvas.drawNumber(coinIconId, false, priceX,
                            rowY + (rowH - canvas.getDigitHeight() >> 1),
                            canvas.items.costs[itemId], 1);
                }
            }
            rowY += rowH;
        }
        int selectedId;
        // selectedName and selectedId hold the same id, and the description and every dialog below
        // use the item under tabRow.
        int selectedName = selectedId = shopItems[canvas.tabRow];
        // The description starts 2 pixels under the last row, and arrowY keeps that y for the down
        // arrow drawn after it.
        rowY += 2;
        int arrowY = rowY;
        if (canvas.tabRow >= 0 && canvas.tabRow < shopItems.length) {
            canvas.items.loadItem(canvas, selectedId);
            rowY += canvas.drawTextBox(canvas.items.description, panelX, rowY, panelW,
                    canvas.screenHeight - rowY - canvas.fontHeight, 1);
        }
        if (moreBelow) {
            canvas.drawSprite(null, downArrowId,
                    canvas.stateTimer % canvas.imageInfo.frameCounts[downArrowId] + 1,
                    panelX + panelW - canvas.imageInfo.widths[downArrowId], arrowY, 0, 0);
        }
        // The corner mark follows the bottom of the description, moved down by the height
        // drawTextBox returned.
        canvas.drawCornerMark(panelX + panelW - 1, rowY + 1);
        // menuState 28 or shopMode 12 shows the quantity dialog: a box six font heights tall,
        // centred on the screen, with amount, subtotal and remaining balance lines.
        if (canvas.menuState == 28 || canvas.shopMode == 12) {
            int boxW = panelW - canvas.fontHeight;
            int boxH = (canvas.fontHeight << 2) + (canvas.fontHeight << 1);
            int boxX = canvas.screenWidth - boxW >> 1;
            int boxY = canvas.screenHeight - boxH >> 1;
            canvas.resetClip(false);
            canvas.drawFrame(boxX, boxY, boxW, boxH);
            String quantityLabel = "购买数量";
            canvas.setColor(0);
            int labelX = boxX + canvas.fontHeight;
            int labelY = boxY + canvas.fontHeight;
            canvas.drawText(quantityLabel, labelX, labelY, Graphics.TOP | Graphics.LEFT);
            int lessX = labelX + (canvas.font.stringWidth(quantityLabel) + 2);
            // The minus arrow appears only above an amount of 1, and the plus arrow only below
            // maxCount. Their frames come from arrowLeftFrame and arrowRightFrame, which step once
            // per drawn frame until they reach the left arrow's frame count, so each plays once
            // and then holds its last frame.
            if (canvas.buyAmount > 1) {
                canvas.drawSprite(null, leftArrowId, canvas.arrowLeftFrame, lessX,
                        labelY + (canvas.fontHeight - canvas.imageInfo.heights[leftArrowId] >> 1), 0, 0);
                if (canvas.arrowLeftFrame < canvas.imageInfo.frameCounts[leftArrowId]) {
                    canvas.arrowLeftFrame++;
                }
            }
            int countX = lessX + (canvas.imageInfo.widths[leftArrowId] + 1);
            // The plus arrow goes 1 pixel after the amount, whose width drawPlainNumber returns.
            int moreX = countX + canvas.drawPlainNumber(-1, countX,
                    labelY + (canvas.fontHeight - canvas.getDigitHeight() >> 1),
                    canvas.buyAmount, 0);
            moreX++;
            if (canvas.buyAmount < canvas.maxCount) {
                canvas.drawSprite(null, rightArrowId, canvas.arrowRightFrame, moreX,
                        labelY + (canvas.fontHeight - canvas.imageInfo.heights[rightArrowId] >> 1), 0, 0);
                if (canvas.arrowRightFrame < canvas.imageInfo.frameCounts[leftArrowId]) {
                    canvas.arrowRightFrame++;
                } else {
                    canvas.arrowRightFrame = canvas.imageInfo.frameCounts[leftArrowId];
                }
            }
            int subtotalBoxX = canvas.screenWidth - boxW >> 1;
            // The subtotal line sits one and a half font heights below the amount, and the balance
            // line one font height below that.
            int subtotalY = labelY + (canvas.fontHeight + (canvas.fontHeight >> 1));
            String subtotalLabel = "小计金额";
            canvas.setColor(0);
            canvas.resetClip(false);
            int subtotalX = subtotalBoxX + canvas.fontHeight;
            canvas.drawText(subtotalLabel, subtotalX, subtotalY, Graphics.TOP | Graphics.LEFT);
            int subtotalNumX = subtotalX + canvas.font.stringWidth(subtotalLabel);
            canvas.drawPlainNumber(coinIconId, subtotalNumX,
                    subtotalY + (canvas.fontHeight - canvas.getDigitHeight() >> 1),
                    canvas.totalCost, 0);
            int balanceBoxX = canvas.screenWidth - boxW >> 1;
            int balanceY = subtotalY + canvas.fontHeight;
            String balanceLabel = "金钱余额";
            canvas.resetClip(false);
            canvas.setColor(0);
            int balanceX = balanceBoxX + canvas.fontHeight;
            canvas.drawText(balanceLabel, balanceX, balanceY, Graphics.TOP | Graphics.LEFT);
            int balanceNumX = balanceX + canvas.font.stringWidth(balanceLabel);
            // The balance shows getGold() minus the pending total, so it reads as the gold left
            // after buying.
            canvas.drawPlainNumber(coinIconId, balanceNumX,
                    balanceY + (canvas.fontHeight - canvas.getDigitHeight() >> 1),
                    canvas.getGold() - canvas.totalCost, 0);
        }
        // The title is drawn before the confirmation and notice dialogs, so those cover it.
        if (canvas.screenHeight <= 300) {
            canvas.drawTitle(panelX + panelW >> 1, 2, "商城");
        } else {
            canvas.drawTitle(panelX, 5, panelW, "商城");
        }
        if (canvas.menuState == 19 || canvas.shopMode == 10) {
            // On tab 0 while further tabs exist, the confirmation is not drawn here. With altItems
            // it goes to showSmsPrompt with the item's cost; otherwise it goes to showShopDialog
            // with the item's name. For menuState 19, paintSoftkeys also skips the keys in this
            // case.
            if (canvas.tabIndex < canvas.tabMax && canvas.tabIndex == 0) {
                if (canvas.altItems) {
                    String prompt = "您是否要购买:" + canvas.items.names[selectedName].toString();
                    // Rows 2, 6 and 9 replace the generic question. Rows 2 and 9 also quote the
                    // multiplier before and after buying, the latter four times the current value,
                    // so 2 becomes 8.
                    if (canvas.tabRow == 2) {
                        prompt = "您是否要购买4倍经验?当前经验倍数为" + canvas.expMultiplier
                                + ",购买后经验倍数为" + (canvas.expMultiplier << 2) + ".";
                    } else if (canvas.tabRow == 6) {
                        prompt = "您是否要购买立刻升10级?";
                    } else if (canvas.tabRow == 9) {
                        prompt = "您是否要购买无敌作弊组合?当前经验倍数为" + canvas.expMultiplier
                                + ",购买后经验倍数为" + (canvas.expMultiplier << 2) + ".";
                    }
                    canvas.showSmsPrompt(prompt, canvas.items.costs[selectedName]);
                } else {
                    canvas.showShopDialog(canvas.items.names[selectedName].toString());
                }
            } else {
                // Other tabs draw a centred confirmation box five font heights tall with name,
                // amount and question. The name and amount lines share the x that centres the name
                // line.
                int boxW = panelW - canvas.fontHeight;
                int boxH = canvas.fontHeight + (canvas.fontHeight << 2);
                int boxX = canvas.screenWidth - boxW >> 1;
                int boxY = canvas.screenHeight - boxH >> 1;
                canvas.resetClip(false);
                canvas.drawFrame(boxX, boxY, boxW, boxH);
                String nameLine = "名称:" + canvas.items.names[selectedName];
                canvas.setColor(0);
                int textX = boxX + (boxW - canvas.font.stringWidth(nameLine) >> 1);
                int textY = boxY + canvas.fontHeight;
                canvas.drawText(nameLine, textX, textY, Graphics.TOP | Graphics.LEFT);
                String countLine = "数量:" + canvas.buyAmount;
                int countY = textY + (canvas.fontHeight + 2);
                canvas.drawText(countLine, textX, countY, Graphics.TOP | Graphics.LEFT);
                String confirmLine = "确定购买吗？";
                int confirmY = countY + (canvas.fontHeight + 4);
                canvas.drawText(confirmLine,
                        canvas.screenWidth - canvas.font.stringWidth(confirmLine) >> 1,
                        confirmY, 20);
            }
        }
        if (canvas.menuState == 20 || canvas.shopMode == 11) {
            String currencyName = canvas.items.names[canvas.items.selectedIndex].toString();
            // By default the notice names the item at items.goldIndex as insufficient, with an
            // empty second line. Tab 0 with further tabs replaces it with a three-line success
            // notice in a taller box. Tab 1 replaces it with two lines about the selectedIndex
            // currency.
            String[] lines = new String[2];
            lines[0] = canvas.items.names[canvas.items.goldIndex] + "不足";
            lines[1] = "";
            int boxW = panelW;
            int boxH = canvas.fontHeight << 2;
            int boxX = canvas.screenWidth - boxW >> 1;
            if (canvas.tabIndex == 0 && canvas.tabIndex < canvas.tabMax) {
                lines = new String[3];
                lines[0] = "物品已获得！请及时存档";
                if (canvas.altItems) {
                    lines[0] = "购买成功！请及时存档";
                }
                lines[1] = "赠送一个" + currencyName;
                lines[2] = "（用于兑换神兵）";
                boxH += canvas.fontHeight;
            } else if (canvas.tabIndex == 1) {
                lines[0] = currencyName + "不足";
                lines[1] = "(首页可购买" + currencyName + ")";
            }
            int boxY = canvas.screenHeight - boxH >> 1;
            canvas.resetClip(false);
            canvas.drawFrame(boxX, boxY, boxW, boxH);
            canvas.setColor(0);
            // boxY is advanced before each line is drawn, so the first line is one font height
            // below the box top.
            for (int index = 0; index < lines.length; index++) {
                canvas.drawText(lines[index],
                        boxX + (boxW - canvas.font.stringWidth(lines[index]) >> 1),
                        boxY += canvas.fontHeight,
                        20);
            }
        }
        if (canvas.menuState == 29 || canvas.shopMode == 13) {
            String[] lines = new String[2];
            lines[0] = "您已经拥有该物品";
            lines[1] = "请到物品栏查看";
            // The owned notice looks the item up at tabRow in the getItemIds list, whichever tab
            // is shown.
            int[] ownedIds = canvas.getItemIds();
            int ownedId = ownedIds[canvas.tabRow];
            // One item is recognised by its exact name string. A count above 0 means it was
            // already obtained; otherwise the notice reports that the profession's level limit has
            // been reached.
            if (canvas.items.names[ownedId].equals("立刻升10级")) {
                if (canvas.getItemCount(ownedId) > 0) {
                    lines[0] = "已获得立刻升10级，";
                    if (canvas.altItems) {
                        lines[1] = "本项只能购买一次。";
                    } else {
                        lines[1] = "本项只能获得一次。";
                    }
                } else {
                    lines[0] = "您的等级已经到达";
                    lines[1] = "该职业的上限！";
                }
            } else {
                lines[0] = "已获得" + canvas.items.names[ownedId] + "，";
                if (canvas.altItems) {
                    lines[1] = "本项只能购买一次。";
                } else {
                    lines[1] = "本项只能获得一次。";
                }
            }
            int boxW = panelW - canvas.fontHeight;
            // The box is two font lines taller than the text, plus 4. Lines advance by fontHeight
            // + 2, and the first lands that far below the top.
            int boxH = 4 + canvas.fontHeight * (lines.length + 2);
            int boxX = canvas.screenWidth - boxW >> 1;
            int boxY = canvas.screenHeight - boxH >> 1;
            canvas.resetClip(false);
            canvas.drawFrame(boxX, boxY, boxW, boxH);
            canvas.setColor(0);
            for (int n = 0; n < lines.length; n++) {
                canvas.drawText(lines[n],
                        boxX + (boxW - canvas.font.stringWidth(lines[n]) >> 1),
                        boxY += canvas.fontHeight + 2,
                        20);
            }
        }
    }

    // Career change list for the selected party member.
    private void paintCareer() {
        // visibleRows grows by one per 64 pixels of height above 208, giving 6 at 320 tall. The
        // arithmetic shift rounds toward negative infinity, so a 200-tall screen gives 5 + (-8 >>
        // 6) = 4.
        int visibleRows = 5 + (canvas.screenHeight - 208 >> 6);
        int marginX = Math.max(0, canvas.screenWidth - 176 >> 1);
        int extraH = Math.max(0, canvas.screenHeight - 208 - (canvas.screenHeight - 208 >> 3));
        int rowH = canvas.fontHeight + 6;
        int slotIconId;
        if ((slotIconId = canvas.profile.spriteIds[8]) < 0) {
            return;
        }
        int upArrowId;
        if ((upArrowId = canvas.profile.spriteIds[45]) < 0) {
            return;
        }
        int downArrowId;
        if ((downArrowId = canvas.profile.spriteIds[46]) < 0) {
            return;
        }
        int textPad = rowH - canvas.fontHeight >> 1;
        int contentH = 28 + rowH * (visibleRows + 1) + 1 + visibleRows + canvas.imageInfo.heights[downArrowId];
        int panelW = marginX + 170;
        int panelH = contentH + extraH;
        int pagerW = (panelW >> 1) - 2;
        int scrollStep = canvas.screenWidth >> 2;
        // States 8, 21 and 26 keep the career panel on screen; state 21 adds a confirmation and
        // state 26 a notice.
        if (canvas.menuState != 8 && canvas.menuState != 21 && canvas.menuState != 26) {
            if (canvas.turnScroll <= -panelW) {
                return;
            }
            canvas.turnScroll -= Math.max(1, scrollStep);
        } else {
            int target = canvas.screenWidth - panelW >> 1;
            if (canvas.turnScroll < target) {
                canvas.turnScroll += Math.max(1, scrollStep);
            } else if (canvas.turnScroll > target) {
                canvas.turnScroll = target;
            }
        }
        int panelX = canvas.turnScroll;
        // The panel is centred using panelH but never placed above y 30.
        int rowY = Math.max(30, canvas.screenHeight - panelH >> 1);
        int leftArrowId;
        if ((leftArrowId = canvas.profile.spriteIds[47]) < 0) {
            return;
        }
        int rightArrowId;
        if ((rightArrowId = canvas.profile.spriteIds[48]) < 0) {
            return;
        }
        // The 28-pixel pager frame is centred in the panel, with the arrows just outside its left
        // and right edges.
        int pagerX = panelX + (panelW - pagerW >> 1);
        canvas.drawPanelFrame(pagerX, rowY, pagerW, 28);
        if (canvas.npcIndex > 0) {
            canvas.drawSprite(null, leftArrowId,
                    canvas.stateTimer % canvas.imageInfo.frameCounts[leftArrowId] + 1,
                    pagerX - canvas.imageInfo.widths[leftArrowId],
                    rowY + (28 - canvas.imageInfo.heights[leftArrowId] >> 1), 0, 0);
        }
        // lastMember counts occupied party positions minus one. unitIds [3, -1, 5, 7] give 2, so
        // the right arrow shows while npcIndex is below 2.
        int lastMember = -1;
        for (int member = 0; member < canvas.battle.partySize; member++) {
            if (canvas.battle.unitIds[member] >= 0) {
                lastMember++;
            }
        }
        if (canvas.npcIndex < lastMember) {
            canvas.drawSprite(null, rightArrowId,
                    canvas.stateTimer % canvas.imageInfo.frameCounts[rightArrowId] + 1,
                    pagerX + pagerW,
                    rowY + (28 - canvas.imageInfo.heights[rightArrowId] >> 1), 0, 0);
        }
        // The profession label box starts one pixel under the pager frame.
        rowY += 29;
        int memberSlot;
        // An empty position at npcIndex ends the method here, after only the pager has been drawn.
        if ((memberSlot = canvas.battle.unitIds[canvas.npcIndex]) < 0) {
            return;
        }
        // The current profession, and its list of next professions, come from getProfession with
        // the member's profession id and level.
        Marker career = canvas.getProfession(canvas.npcTable.professionId[memberSlot],
                canvas.battle.stats[canvas.npcIndex][13]);
        String careerText = "当前职业:" + career.text;
        int labelW = canvas.font.stringWidth(careerText) + 16;
        int labelX = panelX + (panelW - labelW >> 1);
        int labelH = canvas.fontHeight + 16;
        canvas.resetClip(false);
        canvas.drawBox(labelX, rowY, labelW, labelH);
        canvas.setColor(16777215);
        canvas.drawText(careerText, labelX + 8, rowY + (28 - canvas.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
        int listY = rowY + (labelH + 3);
        // The option list scrolls by subIndex with the same centred window as the item list, and
        // its scroll arrows sit six eighths of the way across the panel.
        int[] options = career.nextProfessions;
        int firstRow = Math.max(0, canvas.subIndex - (visibleRows >> 1));
        int lastRow = firstRow + visibleRows;
        if (lastRow >= options.length) {
            firstRow -= lastRow - options.length;
        } else {
            canvas.drawSprite(null, downArrowId,
                    canvas.stateTimer % canvas.imageInfo.frameCounts[downArrowId] + 1,
                    panelX + (panelW >> 3) * 6,
                    listY + visibleRows * (rowH + 1),
                    0, 0);
        }
        if (firstRow <= 0) {
            firstRow = 0;
        } else {
            canvas.drawSprite(null, upArrowId,
                    canvas.stateTimer % canvas.imageInfo.frameCounts[upArrowId] + 1,
                    panelX + (panelW >> 3) * 6,
                    listY - canvas.imageInfo.heights[upArrowId], 0, 0);
        }
        for (int row = 0; row < visibleRows; row++) {
            Marker option = null;
            if (firstRow + row < options.length) {
                option = canvas.getProfession(options[firstRow + row],
                        canvas.battle.stats[canvas.npcIndex][13]);
            }
            // Listing stops at the first row past the end or at the first id getProfession
            // resolves to null, so unlike the other lists no empty rows are boxed.
            if (option == null) {
                break;
            }
            canvas.resetClip(false);
            int boxY = listY + (rowH + 1) * row;
            if (canvas.subIndex == firstRow + row) {
                if (canvas.menuState == 8) {
                    canvas.drawHighlightBox(panelX, boxY, panelW, rowH);
                } else {
                    canvas.drawSelectedBox(panelX, boxY, panelW, rowH);
                }
            } else {
                canvas.drawBox(panelX, boxY, panelW, rowH);
            }
            if (canvas.subIndex == firstRow + row) {
                canvas.setColor(16777215);
            } else {
                canvas.setColor(canvas.normalColor);
            }
            if (option == null) {
                canvas.drawText("（无）", panelX + canvas.imageInfo.widths[slotIconId] + 10, boxY + textPad, Graphics.TOP | Graphics.LEFT);
            } else {
                canvas.drawText(option.text, panelX + canvas.imageInfo.widths[slotIconId] + 10, boxY + textPad, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (canvas.menuState == 21) {
            // State 21 asks for confirmation using the name of the option under subIndex. Both
            // dialogs are half the screen width plus 20 wide and centred for three font lines.
            Marker chosen = canvas.getProfession(options[canvas.subIndex],
                    canvas.battle.stats[canvas.npcIndex][13]);
            String question = "确定转职为“" + chosen.text + "”吗？";
            int boxW = (canvas.screenWidth >> 1) + 20;
            canvas.drawMessageBox(question, canvas.screenWidth - boxW >> 1,
                    canvas.screenHeight - canvas.fontHeight * 3 >> 1, boxW);
        }
        if (canvas.menuState == 26) {
            // State 26 names the member whose profession changed.
            String notice = "转职成功！" + canvas.npcTable.names[memberSlot] + "的装备已经卸下！";
            int boxW = (canvas.screenWidth >> 1) + 20;
            canvas.drawMessageBox(notice, canvas.screenWidth - boxW >> 1,
                    canvas.screenHeight - canvas.fontHeight * 3 >> 1, boxW);
        }
        canvas.drawTitle(panelX, 5, panelW, "转职");
    }

    // Alchemy slots, recipe list and result dialogs.
    private void paintAlchemy() {
        // The recipe list shows two rows fewer than the career list: 3 plus one per 64 pixels
        // above 208.
        int visibleRows = 3 + (canvas.screenHeight - 208 >> 6);
        int marginX = Math.max(0, canvas.screenWidth - 176 >> 1);
        int extraH = Math.max(0, canvas.screenHeight - 208 - (canvas.screenHeight - 208 >> 3));
        int rowH = canvas.fontHeight + 6;
        int slotIconId;
        if ((slotIconId = canvas.profile.spriteIds[8]) < 0) {
            return;
        }
        int upArrowId;
        if ((upArrowId = canvas.profile.spriteIds[45]) < 0) {
            return;
        }
        int downArrowId;
        if ((downArrowId = canvas.profile.spriteIds[46]) < 0) {
            return;
        }
        int textPad = rowH - canvas.fontHeight >> 1;
        // slotsH covers the two ingredient rows plus gaps. contentH adds the recipe list, its row
        // gaps and the arrow height.
        int slotsH = (rowH << 1) + 3;
        int contentH = slotsH + rowH * (visibleRows + 1) + 2 + visibleRows + canvas.imageInfo.heights[downArrowId];
        int panelW = marginX + 170;
        int panelH = contentH + extraH;
        int scrollStep = canvas.screenWidth >> 2;
        // States 11, 16, 17 and 18 keep the alchemy panel on screen.
        if (canvas.menuState != 11 && canvas.menuState != 16 && canvas.menuState != 17 && canvas.menuState != 18) {
            if (canvas.alchemyScroll <= -panelW) {
                return;
            }
            canvas.alchemyScroll -= Math.max(1, scrollStep);
        } else {
            int target = canvas.screenWidth - panelW >> 1;
            if (canvas.alchemyScroll < target) {
                canvas.alchemyScroll += Math.max(1, scrollStep);
            } else if (canvas.alchemyScroll > target) {
                canvas.alchemyScroll = target;
            }
        }
        int panelX = canvas.alchemyScroll;
        int listY = Math.max(30, canvas.screenHeight - panelH >> 1);
        // Ingredient slots 0..slotLast come from partySlots. A negative entry shows a prompt
        // numbered from 1; otherwise the slot shows the item's name and type icon.
        for (int slot = 0; slot <= canvas.slotLast; slot++) {
            int slotItem = canvas.partySlots[slot];
            canvas.resetClip(false);
            int boxY = listY + (rowH + 1) * slot;
            // The slot under slotIndex is a highlight box in state 11 and a selected box in states
            // 16, 17 and 18.
            if (canvas.slotIndex == slot) {
                if (canvas.menuState == 11) {
                    canvas.drawHighlightBox(panelX, boxY, panelW, rowH);
                } else {
                    canvas.drawSelectedBox(panelX, boxY, panelW, rowH);
                }
            } else {
                canvas.drawBox(panelX, boxY, panelW, rowH);
            }
            if (slotItem < 0) {
                if (canvas.slotIndex == slot) {
                    canvas.setColor(16777215);
                } else {
                    canvas.setColor(canvas.normalColor);
                }
                canvas.drawText("按5键选择物品" + (slot + 1),
                        panelX + canvas.imageInfo.widths[slotIconId] + 10, boxY + textPad, 20);
            } else {
                if (canvas.slotIndex == slot) {
                    canvas.setColor(16777215);
                } else {
                    canvas.setColor(canvas.normalColor);
                }
                canvas.drawText(canvas.items.names[slotItem].toString(),
                        panelX + canvas.imageInfo.widths[slotIconId] + 10, boxY + textPad, 20);
                int typeIconId;
                if ((typeIconId = canvas.getItemTypeIcon(slotItem)) >= 0) {
                    canvas.drawSprite(null, typeIconId,
                            canvas.stateTimer % canvas.imageInfo.frameCounts[typeIconId] + 1,
                            panelX, boxY + (rowH - canvas.imageInfo.heights[typeIconId] >> 1),
                            0, 0);
                }
            }
        }
        // In state 11 a tip box fills from below the slots to 2 pixels above the screen bottom. If
        // the selected slot is empty it shows one of two fixed hint texts chosen by altItems;
        // otherwise it shows the selected item's description.
        if (canvas.menuState == 11) {
            canvas.resetClip(false);
            int tipY = listY + slotsH + 2;
            int tipH = canvas.screenHeight - tipY - 2;
            canvas.drawBox(panelX, tipY, panelW, tipH);
            int selectedItem = canvas.partySlots[canvas.slotIndex];
            if (selectedItem < 0) {
                canvas.setColor(0);
                if (canvas.altItems) {
                    canvas.drawWrappedText("炼制提示：\n1.分装备炼制和药水炼制。\n2.用装备和精炼石合成高级装备，两颗药草合成一瓶药水。\n3.炼制可能失败。使用神之金属精炼装备100%成功。",
                            panelX + 4, tipY + 4, panelW - 12);
                } else {
                    canvas.drawWrappedText("炼制提示：\n1.两棵药草可合成药品；\n2.精炼石可提升装备属性；\n3.女娲石100%提升装备属性。",
                            panelX + 4, tipY + 4, panelW - 12);
                }
            } else {
                canvas.setColor(0);
                canvas.items.loadItem(canvas, selectedItem);
                String description = canvas.items.description;
                canvas.drawWrappedText(description, panelX + 5, tipY + 5, panelW - 10);
            }
        } else if (canvas.menuState == 16) {
            int iconX = panelX;
            int iconY = listY + slotsH + 2;
            int lastIconId = -1;
            // There is one group tab per entry of groupX, each entry a sprite slot index, and the
            // current group uses its groupY index instead. The tabs sit side by side under the
            // slots.
            for (int tab = 0; tab < canvas.groupX.length; tab++) {
                int tabIconId = canvas.profile.spriteIds[canvas.groupX[tab]];
                if (tab == canvas.groupIndex) {
                    tabIconId = canvas.profile.spriteIds[canvas.groupY[tab]];
                }
                lastIconId = tabIconId;
                canvas.drawSprite(null, tabIconId,
                        canvas.stateTimer % canvas.imageInfo.frameCounts[lastIconId] + 1,
                        iconX, iconY, 0, 0);
                iconX += canvas.imageInfo.widths[lastIconId];
            }
            // The recipe list starts under the group tabs using the last tab's height, so the tabs
            // line up with the list only if they share a height.
            int craftListY = listY + (slotsH + canvas.imageInfo.heights[lastIconId] + 4);
            // The current group's entries are item ids, and the list scrolls by rowIndex with the
            // same centred window as the other lists.
            int[] recipes = canvas.groups[canvas.groupIndex];
            int firstRow = Math.max(0, canvas.rowIndex - (visibleRows >> 1));
            int lastRow = firstRow + visibleRows;
            if (lastRow >= recipes.length) {
                firstRow -= lastRow - recipes.length;
            } else {
                canvas.drawSprite(null, downArrowId,
                        canvas.stateTimer % canvas.imageInfo.frameCounts[downArrowId] + 1,
                        panelX + (panelW >> 3) * 6,
                        craftListY + visibleRows * (rowH + 1),
                        0, 0);
            }
            if (firstRow <= 0) {
                firstRow = 0;
            } else {
                canvas.drawSprite(null, upArrowId,
                        canvas.stateTimer % canvas.imageInfo.frameCounts[upArrowId] + 1,
                        panelX + (panelW >> 3) * 6, craftListY - canvas.imageInfo.heights[upArrowId],
                        0, 0);
            }
            for (int row = 0; row < visibleRows; row++) {
                int itemId = -1;
                if (firstRow + row < recipes.length) {
                    itemId = recipes[firstRow + row];
                }
                canvas.resetClip(false);
                int boxY = craftListY + (rowH + 1) * row;
                if (canvas.rowIndex == firstRow + row) {
                    if (canvas.menuState == 16) {
                        canvas.drawHighlightBox(panelX, boxY, panelW, rowH);
                    } else {
                        canvas.drawSelectedBox(panelX, boxY, panelW, rowH);
                    }
                } else {
                    canvas.drawBox(panelX, boxY, panelW, rowH);
                }
                if (canvas.rowIndex == firstRow + row) {
                    canvas.setColor(16777215);
                } else {
                    canvas.setColor(canvas.normalColor);
                }
                if (itemId < 0) {
                    canvas.drawText("（无）", panelX + canvas.imageInfo.widths[slotIconId] + 10, boxY + textPad, Graphics.TOP | Graphics.LEFT);
                } else {
                    canvas.drawText(canvas.items.names[itemId].toString(),
                            panelX + canvas.imageInfo.widths[slotIconId] + 10, boxY + textPad, 20);
                    // The owned count is drawn as plain text two font heights from the right edge,
                    // not with the number drawing used elsewhere.
                    canvas.drawText(canvas.getItemCount(itemId) + "",
                            panelX + panelW - (canvas.fontHeight << 1), boxY + textPad, 20);
                    int typeIconId;
                    if ((typeIconId = canvas.getItemTypeIcon(itemId)) >= 0) {
                        canvas.drawSprite(null, typeIconId,
                                canvas.stateTimer % canvas.imageInfo.frameCounts[typeIconId] + 1,
                                panelX, boxY + (rowH - canvas.imageInfo.heights[typeIconId] >> 1),
                                0, 0);
                    }
                }
            }
            // The description of the recipe under rowIndex is added only when at least 100 pixels
            // of screen height remain beyond contentH and rowIndex lies within the group.
            if (canvas.screenHeight - contentH >= 100 && canvas.rowIndex >= 0
                    && canvas.rowIndex < canvas.groups[canvas.groupIndex].length) {
                int selectedId = recipes[canvas.rowIndex];
                canvas.items.loadItem(canvas, selectedId);
                canvas.drawWrappedTextAt(canvas.items.description,
                        panelX, craftListY + visibleRows * (rowH + 1) + 1, panelW);
            }
        } else if (canvas.menuState == 17) {
            String[] lines = {
                "合成具有一定风险！",
                "是否继续合成物品？"
            };
            // State 17 asks whether to go on with a crafting attempt that carries a risk.
            canvas.drawListBox(lines);
        } else if (canvas.menuState == 18) {
            canvas.resetClip(false);
            int resultId = -1;
            // mergeResult holds the crafted item id when it is non-negative; otherwise resultId
            // stays -1. resultId is read only when merged is set.
            if (canvas.mergeResult >= 0) {
                resultId = canvas.mergeResult;
            }
            // The result box is seven eighths of the panel width (170 - 21 = 149) and three text
            // lines plus 12 tall, centred on the screen.
            int boxW = panelW - (panelW >> 3);
            int boxH = (canvas.fontHeight + 2) * 3 + 12;
            int boxX = canvas.screenWidth - boxW >> 1;
            int boxY = canvas.screenHeight - boxH >> 1;
            canvas.drawFrame(boxX, boxY, boxW, boxH);
            canvas.setColor(16777215);
            // A failure shows one outlined line in the middle line position. Success shows two
            // plain lines and then the item name outlined as the third.
            if (!canvas.merged) {
                String failText = "炼制失败！";
                canvas.drawOutlinedText(failText,
                        boxX + (boxW - canvas.font.stringWidth(failText) >> 1),
                        boxY + (canvas.fontHeight + 2 + 6),
                        0, 16777215);
            } else {
                String title = "恭喜！炼制成功！";
                String gotLine = "你获得了";
                String itemName = canvas.items.names[resultId].toString();
                int titleX = boxX + (boxW - canvas.font.stringWidth(title) >> 1);
                boxY += 6;
                canvas.drawText(title, titleX, boxY, Graphics.TOP | Graphics.LEFT);
                int gotY = boxY + (canvas.fontHeight + 2);
                canvas.drawText(gotLine, boxX + (boxW - canvas.font.stringWidth(gotLine) >> 1), gotY, Graphics.TOP | Graphics.LEFT);
                canvas.drawOutlinedText(itemName,
                        boxX + (boxW - canvas.font.stringWidth(itemName) >> 1),
                        gotY + (canvas.fontHeight + 2),
                        0, 16777215);
            }
        }
        canvas.drawTitle(panelX, 5, panelW, "炼制");
    }

    // Soft key buttons in the bottom corners.
    public final void paintSoftkeys() {
        // In state 11 the left key becomes a crafting button (sprite slot 3 with a centred label)
        // once every slot from 0 to slotLast is filled; while any slot is empty it is the usual
        // left soft key. The right key is always drawn in this state.
        if (canvas.menuState == 11) {
            boolean allFilled = true;
            for (int slot = 0; slot <= canvas.slotLast; slot++) {
                if (canvas.partySlots[slot] < 0) {
                    allFilled = false;
                    break;
                }
            }
            if (allFilled) {
                int keyY = canvas.screenHeight - 24;
                String label = "炼制";
                int buttonId = canvas.profile.spriteIds[3];
                canvas.drawSprite(null, buttonId,
                        canvas.stateTimer % canvas.imageInfo.frameCounts[buttonId] + 1,
                        0, keyY, 0, 0);
                canvas.drawOutlinedText(label,
                        0 + (canvas.imageInfo.widths[buttonId] - canvas.font.stringWidth(label) >> 1),
                        keyY + (canvas.imageInfo.heights[buttonId] - canvas.fontHeight >> 1),
                        0, 16777215);
            } else {
                canvas.drawSprite(null, canvas.battle.leftSoftkeySprite,
                        canvas.stateTimer % canvas.imageInfo.frameCounts[canvas.battle.leftSoftkeySprite] + 1,
                        0, canvas.screenHeight - canvas.imageInfo.heights[canvas.battle.leftSoftkeySprite], 0, 0);
            }
            canvas.drawSprite(null, canvas.battle.rightSoftkeySprite,
                    canvas.stateTimer % canvas.imageInfo.frameCounts[canvas.battle.rightSoftkeySprite] + 1,
                    canvas.screenWidth - canvas.imageInfo.widths[canvas.battle.rightSoftkeySprite],
                    canvas.screenHeight - canvas.imageInfo.heights[canvas.battle.rightSoftkeySprite], 0, 0);
        }
        // State 11 has no case in the switch, so the keys above are not drawn a second time.
        switch (canvas.menuState) {
            case 19:
                // menuState 19 on tab 0 with further tabs draws no soft keys, matching the case
                // where paintShop passes the confirmation to showSmsPrompt or showShopDialog. On
                // other tabs it falls through to both keys.
                if (canvas.tabIndex < canvas.tabMax && canvas.tabIndex == 0) {
                    break;
                }
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            {
                // These states show the left key and then fall through to the right key.
                canvas.drawSprite(null, canvas.battle.leftSoftkeySprite,
                        canvas.stateTimer % canvas.imageInfo.frameCounts[canvas.battle.leftSoftkeySprite] + 1,
                        0, canvas.screenHeight - canvas.imageInfo.heights[canvas.battle.leftSoftkeySprite], 0, 0);
            }
            // falls through: these screens also show the right key
            case 3:
            {
                // State 3 reaches only this case and shows just the right key. State 30 and values
                // outside the listed cases show no soft keys from this switch.
                canvas.drawSprite(null, canvas.battle.rightSoftkeySprite,
                        canvas.stateTimer % canvas.imageInfo.frameCounts[canvas.battle.rightSoftkeySprite] + 1,
                        canvas.screenWidth - canvas.imageInfo.widths[canvas.battle.rightSoftkeySprite],
                        canvas.screenHeight - canvas.imageInfo.heights[canvas.battle.rightSoftkeySprite], 0, 0);
                break;
            }
            default:
                break;
        }
    }
}
