/*
 * A full-screen MIDP canvas that starts the game, paints every frame and turns key events into
 * input flags. run() builds the shared GameCanvas state object, the GameRenderer that paint()
 * reads it through, the PressState input holder and the GameLoop worker thread. It then polls the
 * canvas size and asks for a repaint whenever the state is marked dirty. paint() hands the current
 * Graphics to the shared state, so its helper draw methods paint through it, and chooses a screen
 * by gameState. It then draws purchase, SMS and pause overlays on top and updates frame counters.
 * keyPressed and keyReleased write into keyHeld and keyHit arrays on the same shared object.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas2 extends Canvas implements Runnable{
    MainMIDlet midlet = null;
    private Display display;
    GameRenderer renderer = null;
    /**
     * Worker thread started by run() after the first paint; it gets the same shared state and
     * input holder as this canvas.
     */
    GameLoop worker = null;
    /**
     * Shared game state built in run(); the size check, dirty check, pause flag and sound shutdown
     * all go through it.
     */
    private GameCanvas gameData = null;
    /**
     * Created in run() after the first forced paint; both key handlers read the shared state
     * through it, so they rely on run() having set it.
     */
    PressState inputHandler = null;
    /**
     * Loop flag for run(); once it is false the loop ends, all sound is stopped and the MIDlet
     * exits.
     */
    boolean running = true;
    boolean initialized = false;

    public GameCanvas2(MainMIDlet aMidlet, Display aDisplay){
        this.display = aDisplay;
        this.midlet = aMidlet;
        // Full-screen mode changes what getWidth and getHeight report; run() compares those values
        // with the stored screen size on every pass and rebuilds the buffer when they differ.
        setFullScreenMode(true);
    }

    protected final void paint(Graphics g){
        // Before run() has built the renderer and its state, paint requests draw nothing, so the
        // system repaint that setFullScreenMode or showNotify may trigger is harmless.
        if ((renderer == null) || (renderer.game == null)){
            return;
        }

        GameRenderer rend_ = renderer;
        if (rend_.game != null){
            // The state object's helpers (setColor, fillRect, drawSprite, drawText) draw through
            // this field, so it must be set before any of them run; drawing stays true until the
            // end of this method.
            rend_.game.graphics = g;
            rend_.game.drawing = true;
            // The clip is reset to the full screen only when some other code has flagged it
            // changed, and the flag is cleared in every case.
            if (rend_.game.clipChanged){
                g.setClip(0, 0, rend_.game.screenWidth, rend_.game.screenHeight);
            }
            rend_.game.clipChanged = false;
            g.setFont(rend_.game.font);

            // shake the screen vertically on alternate frames
            if (rend_.game.effectFlags[3]){
                // frame % 2 is 0 or 1, so on odd frames everything drawn afterwards is shifted up
                // by 5 pixels, and on even frames it is not moved.
                rend_.game.graphics.translate(0, -((rend_.game.frame % 2) * 5));
            }

            // Each gameState value selects one screen: 100 menu pages, 0 loading text, 200
            // progress bar, 300 scene, 500 battle-style screen, 600 panel screen, 700 intro. Any
            // other value draws no screen, but the overlays below still run.
            switch (rend_.game.gameState){
                case 100:
                    MenuRenderer mr = rend_.game.menuRenderer;
                    mr.game.setColor(mr.game.bgColor);
                    mr.game.fillRect(0, 0, mr.game.screenWidth, mr.game.screenHeight);
                    switch (mr.game.subState){
                        case 0: {
                            int logoId;
                            if ((logoId = mr.game.profile.menuSprites[1]) >= 0){
                                // Shift binds more loosely than minus, so this is (screenWidth -
                                // width) / 2, which centres the sprite. The frame passed is frame
                                // % frameCount + 1, which cycles from 1 to frameCount.
                                mr.game.drawSprite(null, logoId, mr.game.frame % mr.game.imageInfo.frameCounts[logoId] + 1, mr.game.screenWidth - mr.game.imageInfo.widths[logoId] >> 1, mr.game.screenHeight - mr.game.imageInfo.heights[logoId] >> 1, 0, 0);
                            }
                            int index = mr.game.menuIndex;
                            Log.info("=========== " + index);
                            int option;
                            // When a save exists, the first menu entry shows the last id in
                            // menuIds instead of menuIds[0].
                            if ((index == 0) && mr.game.hasSave){
                                option = mr.menuIds[mr.menuIds.length - 1];
                            } else{
                                option = mr.menuIds[index];
                            }
                            // The option sprite sits in a 75 by 19 box. With a 240 by 320 screen,
                            // x = (240 - 75) >> 1 = 82 and y = 320 - 19 - 40 = 261.
                            int x = mr.game.screenWidth - 75 >> 1;
                            int y = mr.game.screenHeight - 19 - (mr.game.screenHeight >> 3);
                            // option 156 is drawn from the shared screen image instead of a sprite
                            if (option == 156){
                                mr.game.graphics.drawImage(GameScreen.getInstance().getMoveGameImage(), x, y, 0);
                            } else{
                                mr.game.drawSprite(null, option, mr.game.frame % mr.game.imageInfo.frameCounts[option] + 1, x, y, 0, 0);
                            }
                            int leftId = mr.game.profile.menuSprites[9];
                            // The left arrow ends flush with the left edge of the 75-pixel box and
                            // is centred vertically in its 19-pixel height. Its frame comes from
                            // leftArrowFrame rather than the global frame counter.
                            mr.game.drawSprite(null, leftId, mr.game.leftArrowFrame, x - mr.game.imageInfo.widths[leftId], y + (19 - mr.game.imageInfo.heights[leftId] >> 1), 0, 0);
                            // The arrow frame advances by one per paint until it reaches the
                            // sprite's frame count and then stays there, so the animation plays
                            // once instead of looping.
                            if (mr.game.leftArrowFrame < mr.game.imageInfo.frameCounts[leftId]){
                                mr.game.leftArrowFrame += 1;
                            }
                            int rightId = mr.game.profile.menuSprites[10];
                            mr.game.drawSprite(null, rightId, mr.game.rightArrowFrame, x + 75, y + (19 - mr.game.imageInfo.heights[rightId] >> 1), 0, 0);
                            // The right arrow also advances once per paint, but its else branch
                            // clamps the frame to the count, which also pulls down a value set
                            // above the count elsewhere.
                            if (mr.game.rightArrowFrame < mr.game.imageInfo.frameCounts[rightId]){
                                mr.game.rightArrowFrame += 1;
                            } else{
                                mr.game.rightArrowFrame = mr.game.imageInfo.frameCounts[rightId];
                            }
                            // The next button is shown only when a save exists; the back button is
                            // drawn either way.
                            if (mr.game.hasSave){
                                mr.drawNextButton();
                            }
                            mr.drawBackButton();
                            break;
                        }
                        case 100:
                            mr.drawProgressPage();
                            break;
                        case 200:
                            mr.drawSoundPage();
                            break;
                        case 300:
                        case 400:
                        case 500:
                        case 600:
                        case 610:
                        case 620:
                        case 630:
                        case 700:
                            // These list pages share one layout: an optional title panel near the
                            // top and a scrollable item panel below it. The switch below only
                            // picks the buttons and the title string.
                            mr.game.resetClip(false);
                            int listHeight = 0;
                            int titleHeight = 0;
                            // This starting value is used only when no title is drawn; a title
                            // replaces it with screenHeight >> 4.
                            int margin = mr.game.screenWidth >> 4;
                            String text = "";
                            switch (mr.game.subState){
                                case 300:
                                    mr.drawNextButton();
                                    text = mr.game.helpPageTitle;
                                    break;
                                case 400:
                                    mr.drawNextButton();
                                    text = mr.game.searchPageTitle;
                                    break;
                                case 500:
                                    mr.drawBackButton();
                                    mr.drawNextButton();
                                    text = mr.game.networkPageTitle;
                                    break;
                                // 600, 620 and 630 draw both buttons and then fall through to 610,
                                // which shares the SMS title but draws no buttons of its own.
                                case 600:
                                case 620:
                                case 630:
                                    mr.drawBackButton();
                                    mr.drawNextButton();
                                case 610:
                                    text = mr.game.smsPageTitle;
                                    break;
                                case 700:
                                    mr.drawBackButton();
                                    mr.drawNextButton();
                                    text = mr.game.recommendPageTitle;
                                    break;
                                case 800:
                                    mr.drawBackButton();
                                    mr.drawNextButton();
                                    text = mr.game.quitPageTitle;
                                    break;
                                default:
                                    break;
                            }
                            // An empty title skips the title panel, so titleHeight stays 0 and the
                            // list takes the space instead.
                            if (text.length() > 0){
                                // Title width grows with menuScale but never exceeds seven eighths
                                // of the screen. For example, with width 240 and menuScale 10,
                                // min(40 + 60, 210) = 100.
                                int titleWidth = Math.min((mr.game.menuScale << 2) + (mr.game.screenWidth >> 2), mr.game.screenWidth - (mr.game.screenWidth >> 3));
                                titleHeight = (mr.game.screenHeight >> 5) + mr.game.fontHeight + 6;
                                int titleX = mr.game.screenWidth - titleWidth >> 1;
                                margin = mr.game.screenHeight >> 4;
                                mr.game.fillPanel(titleX, margin, titleWidth, titleHeight);
                                mr.game.setColor(mr.game.panelColor);
                                mr.game.drawText(text, mr.game.screenWidth - mr.game.font.stringWidth(text) >> 1, margin + (titleHeight - mr.game.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
                            }
                            // With a 240 by 320 screen, font height 16 and a title: margin 20,
                            // titleHeight 10 + 16 + 6 = 32, listHeight 320 - 32 - 40 - 10 = 238,
                            // listY 320 - 20 - 238 = 62 (ten pixels below the title's bottom at
                            // 52), listX (240 - 220) >> 1 = 10.
                            int listWidth = mr.game.screenWidth - margin;
                            listHeight = mr.game.screenHeight - titleHeight - (margin << 1) - (margin >> 1);
                            int listX = mr.game.screenWidth - listWidth >> 1;
                            int listY = mr.game.screenHeight - margin - listHeight;
                            if (mr.game.subState == 800){
                                listHeight = mr.game.fontHeight << 1;
                                listY = mr.game.screenHeight - listHeight >> 1;
                                mr.game.fillPanel(listX, listY, listWidth, listHeight);
                                mr.game.setColor(mr.game.panelColor);
                                mr.drawItemList(mr.game.screenWidth - mr.game.font.stringWidth(mr.game.textLines[0]) >> 1, listY + (listHeight - mr.game.fontHeight >> 1));
                            } else{
                                mr.game.fillPanel(listX, listY, listWidth, listHeight);
                                mr.game.setColor(mr.game.panelColor);
                                // Page 700 forces nine visible rows before the list is drawn, so
                                // the vertical centring below uses that count.
                                if (mr.game.subState == 700){
                                    mr.game.visibleRows = 9;
                                }
                                // The rows are inset 7 pixels and the block of visibleRows rows,
                                // each fontHeight + 2 tall, is centred vertically in the panel.
                                mr.drawItemList(listX + 7, listY + (listHeight - (mr.game.fontHeight + 2) * mr.game.visibleRows >> 1));
                            }

                            // The up and down arrows are centred horizontally on the list and
                            // straddle its top or bottom edge by half the arrow's height.
                            if (mr.game.canScrollUp()){
                                int arrowId = mr.game.profile.menuSprites[11];
                                mr.game.drawSprite(null, arrowId, mr.game.frame % mr.game.imageInfo.frameCounts[arrowId] + 1, listX + (listWidth >> 1) - (mr.game.imageInfo.widths[arrowId] >> 1), listY - (mr.game.imageInfo.heights[arrowId] >> 1), 0, 0);
                            }
                            if (mr.game.canScrollDown()){
                                int arrowId = mr.game.profile.menuSprites[12];
                                mr.game.drawSprite(null, arrowId, mr.game.frame % mr.game.imageInfo.frameCounts[arrowId] + 1, listX + (listWidth >> 1) - (mr.game.imageInfo.widths[arrowId] >> 1), listY + listHeight - (mr.game.imageInfo.heights[arrowId] >> 1), 0, 0);
                            }
                            break;
                        case 800:
                            GameScreen.getInstance().paint(mr.game.graphics);
                            break;
                        default:
                            break;

                    }
                    break;
                case 0: // 載入中
                    g.setColor(0);

                    String loadingText = "载入中";
                    // Centred on the host canvas's own width and height rather than on the stored
                    // screen size, and drawn directly on g without the state helpers.
                    g.drawString(loadingText, (rend_.host.getWidth() - rend_.game.font.stringWidth(loadingText)) >> 1, (rend_.host.getHeight() - rend_.game.fontHeight) >> 1, Graphics.TOP | Graphics.LEFT);
                    break;
                case 200:
                    ViewHolder vh = rend_.game.view;
                    vh.game.resetClip(false);
                    vh.game.setColor(0);
                    vh.game.fillRect(0, 0, vh.game.screenWidth, vh.game.screenHeight);
                    vh.game.drawLoadingTip();
                    int barWidth = vh.game.screenWidth;
                    int barX = (vh.game.screenWidth - barWidth) >> 1;
                    int barY = vh.game.screenHeight - 8;
                    // The bar is a dark grey strip 8 pixels tall along the bottom edge; the white
                    // fill is inset by one pixel and is 6 pixels tall.
                    vh.game.setColor(3355443);
                    vh.game.fillRect(barX, barY, barWidth, 8);
                    vh.game.setColor(16777215);
                    // Progress jumps straight to progressStep below the target and then creeps up
                    // by one per paint. For example, with target 60 and step 10, progress 30
                    // becomes 50, then 51, 52 and so on up to 60.
                    if (vh.game.progress < vh.game.progressTarget - vh.game.progressStep){
                        vh.game.progress = vh.game.progressTarget - vh.game.progressStep;
                    } else{
                        if (vh.game.progress < vh.game.progressTarget){
                            vh.game.progress += 1;
                        }
                    }
                    // Fill width scales progress against barTotal. For example, progress 50 with
                    // barTotal 100 on a 240-pixel bar gives 120 pixels.
                    int fillWidth = vh.game.progress * barWidth / vh.game.barTotal;
                    barX += 1;
                    barY += 1;
                    vh.game.fillRect(barX, barY, fillWidth, 6);
                    String percentText = vh.game.progress + "%";
                    // The percentage label is right-aligned to the end of the fill, so it moves
                    // along with the bar.
                    vh.game.drawText(percentText, barX + fillWidth - vh.game.font.stringWidth(percentText), vh.game.screenHeight - 6 - vh.game.fontHeight, Graphics.TOP | Graphics.LEFT);
                    break;
                case 300:
                    // The scene update and popup tick run inside paint, so they advance once per
                    // painted frame, not on a separate timer.
                    rend_.game.scene.update();
                    rend_.game.popups.tick();
                    switch (rend_.game.mode){
                        case 403:
                        case 411:
                            // In modes 403 and 411 the menu text is drawn only while no popup is
                            // active.
                            if (!rend_.game.popups.active){
                                rend_.game.menu.drawText();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 500:
                    if (rend_.game.screen == null){
                        break;
                    }

                    ScreenRenderer sr = rend_.game.screen;
                    // Phases 1 and 14 show a black screen with a transition and the loading tip.
                    // Transition mode 1 runs while stateTimer is below 10, and mode 0 runs after
                    // that.
                    if ((sr.canvas.phase == 1) || (sr.canvas.phase == 14)){
                        sr.canvas.resetClip(false);
                        sr.canvas.setColor(0);
                        sr.canvas.fillRect(0, 0, sr.canvas.screenWidth, sr.canvas.screenHeight);
                        if (sr.canvas.stateTimer < 10){
                            sr.runTransition(1);
                        } else{
                            sr.runTransition(0);
                        }
                        sr.canvas.drawLoadingTip();
                    } else{
                        sr.填充背景();
                        // Phase 9 skips the unit status and effects layers but still draws
                        // characters, UI and floating text.
                        if (sr.canvas.phase != 9){
                            sr.绘制单位状态();
                            sr.drawEffects();
                        }
                        sr.绘制角色和UI();
                        sr.drawFloatingTexts();
                        // All four panels are drawn in every phase; only the order changes, so the
                        // last one drawn overlaps the rest. That is the battle menu in phase 2,
                        // the skill list in phase 3, the item list in phase 4, and the shop in
                        // phases 9 to 13 and any other phase.
                        switch (sr.canvas.phase){
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                                sr.drawSkillList();
                                sr.drawItemList();
                                sr.drawBattleMenu();
                                sr.drawShop();
                                break;
                            case 2:
                                sr.drawShop();
                                sr.drawSkillList();
                                sr.drawItemList();
                                sr.drawBattleMenu();
                                break;
                            case 3:
                                sr.drawShop();
                                sr.drawItemList();
                                sr.drawBattleMenu();
                                sr.drawSkillList();
                                break;
                            case 4:
                                sr.drawShop();
                                sr.drawSkillList();
                                sr.drawBattleMenu();
                                sr.drawItemList();
                                break;
                            default:
                                sr.drawBattleMenu();
                                sr.drawSkillList();
                                sr.drawItemList();
                                sr.drawShop();
                                break;
                        }
                        sr.drawRewardPanel();
                        // The soft-key icons appear only when a cursor exists, and only in the
                        // phases listed below.
                        if (sr.canvas.hasCursor){
                            boolean showSoftKeys = false;
                            switch (sr.canvas.phase){
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                    showSoftKeys = true;
                                    break;
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                case 13:
                                    // In phases 9 to 13 the icons show unless the cursor sits at 0
                                    // below cursorMax. For example, cursorPos 0 with cursorMax 3
                                    // hides them, while cursorPos 0 with cursorMax 0 shows them.
                                    if ((sr.canvas.cursorPos >= sr.canvas.cursorMax) || (sr.canvas.cursorPos != 0)){
                                        showSoftKeys = true;
                                    }
                                    break;
                            }
                            if (showSoftKeys){
                                // Sprites 23 and 24 are anchored to the bottom-left and
                                // bottom-right corners and animate from stateTimer.
                                int iconId = sr.canvas.profile.menuSprites[23];
                                int iconY = sr.canvas.screenHeight - sr.canvas.imageInfo.heights[iconId];
                                sr.canvas.drawSprite(null, sr.canvas.profile.menuSprites[23], sr.canvas.stateTimer % sr.canvas.imageInfo.frameCounts[iconId] + 1, 0, iconY, 0, 0);
                                iconId = sr.canvas.profile.menuSprites[24];
                                int iconX = sr.canvas.screenWidth - sr.canvas.imageInfo.widths[iconId];
                                iconY = sr.canvas.screenHeight - sr.canvas.imageInfo.heights[iconId];
                                sr.canvas.drawSprite(null, sr.canvas.profile.menuSprites[24], sr.canvas.stateTimer % sr.canvas.imageInfo.frameCounts[iconId] + 1, iconX, iconY, 0, 0);
                            }
                        }
                    }
                    break;
                case 600:
                    if (rend_.game.panel == null){
                        break;
                    }

                    PanelPainter pp = rend_.game.panel;
                    // menuState 1 shows outlined loading text; states 2 to 29 draw the grid, then
                    // the panel, then the soft keys, in that order; any other value leaves the
                    // screen as it is.
                    switch (pp.canvas.menuState){
                        case 1:
                            String panelLoadingText = "载入中";
                            pp.canvas.drawOutlinedText(panelLoadingText, (pp.canvas.screenWidth - pp.canvas.font.stringWidth(panelLoadingText)) >> 1,
                                    (pp.canvas.screenHeight - pp.canvas.fontHeight) >> 1, 0, 16777215);
                            break;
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
                            pp.paintGrid();
                            pp.paint();
                            pp.paintSoftkeys();
                            break;
                    }
                    break;
                case 700:
                    StageHolder sh = rend_.game.stage;
                    switch (sh.game.introState){
                        case 1:
                        case 2:
                        case 3:
                            // Intro states 1 to 3 hand the whole frame to the shared GameScreen
                            // instance.
                            GameScreen.getInstance().paint(sh.game.graphics);
                            break;
                        case 4:
                            int spriteId;
                            if ((spriteId = sh.game.profile.menuSprites[0]) >= 0){
                                sh.game.setColor(0);
                                sh.game.fillRect(0, 0, sh.game.screenWidth, sh.game.screenHeight);
                                // The intro sprite is centred over a black fill, and its frame
                                // number is taken directly from timer, not wrapped by the frame
                                // count.
                                sh.game.drawSprite(null, spriteId, sh.game.timer, sh.game.screenWidth - sh.game.imageInfo.widths[spriteId] >> 1, sh.game.screenHeight - sh.game.imageInfo.heights[spriteId] >> 1, 0, 0);
                            }
                            sh.game.resetClip(false);
                            sh.game.setColor(16777215);
                            String skipText = "跳过";
                            int textWidth = sh.game.font.stringWidth(skipText);
                            // The skip label is drawn in white, inset 2 pixels from the
                            // bottom-right corner.
                            sh.game.drawText(skipText, sh.game.screenWidth - textWidth - 2, sh.game.screenHeight - sh.game.fontHeight - 2, Graphics.TOP | Graphics.LEFT);
                            break;
                    }
                    break;
            }

            // The overlays below are drawn after the state screen, so they appear on top of
            // whatever was painted for any gameState.
            if (rend_.game.buying){
                String s = "大雕的牌照";
                String s_ = null;
                if (rend_.game.altItems){
                    s_ = "黄金飞龙";
                    // With altItems set, an SMS prompt is shown with the cost looked up by item
                    // name; otherwise the shop dialog is opened with the other name.
                    rend_.game.showSmsPrompt("是否" + "购买" + s_ + "？", rend_.game.items.costs[rend_.game.findItemIdByName(s_)]);
                } else{
                    rend_.game.showShopDialog(s);
                }
            }
            if (rend_.game.activating){
                String s = "船夫的旧船票";
                String s_ = null;
                if (rend_.game.altItems){
                    s_ = "采集精灵";
                    rend_.game.showSmsPrompt("是否" + "购买" + s_+ "？", rend_.game.items.costs[rend_.game.findItemIdByName(s_)]);
                } else{
                    rend_.game.showShopDialog(s);
                }
            }
            // The wording switches between the send and pay verbs depending on altItems.
            if (rend_.game.multiBuy){
                String s = "发送";
                if (rend_.game.altItems){
                    s = "付费";
                }
                // When every message has been sent, the total is maxBuys * perBuy. For example, 3
                // messages at 2 each report 6.
                if (rend_.game.buyCount == rend_.game.maxBuys){
                    rend_.game.drawDialog(s + "成功，已" + s + rend_.game.maxBuys * rend_.game.perBuy + "元。", false);
                } else{
                    // For example, with buyCount 1 and maxBuys 3, this reports 1 sent and 2 still
                    // to send.
                    int i = rend_.game.buyCount;
                    rend_.game.showMessage("短信发送成功" + i + "条，还需发送" + (rend_.game.maxBuys - i) + "条。资费" + rend_.game.perBuy + "元/条(不含通讯费)。请按左软键继续。");
                }
            }
            if (rend_.game.smsSending){
                // buyCount counts completed messages, so the one in progress is shown as buyCount
                // + 1.
                int i = rend_.game.buyCount + 1;
                rend_.game.drawDialog("请稍候，正在发送第" + i + "条短信，共需发送" + rend_.game.maxBuys + "条。", false);
            }

            // The pause box is sized from the hint line, two font heights tall with 10 pixels of
            // padding on every side, and centred on the screen.
            if (rend_.game.paused){
                String title = "暂停";
                String hint = "请按右软键继续";
                int hintWidth = rend_.game.font.stringWidth(hint);
                int textHeight = rend_.game.fontHeight << 1;
                int hintX = rend_.game.screenWidth - hintWidth >> 1;
                int titleY = rend_.game.screenHeight - textHeight >> 1;
                rend_.game.fillPanel(hintX - 10, titleY - 10, hintWidth + 20, textHeight + 20);
                rend_.game.drawOutlinedText(title, rend_.game.screenWidth - rend_.game.font.stringWidth(title) >> 1, titleY, 0, 13421772);
                rend_.game.drawOutlinedText(hint, hintX, titleY + rend_.game.fontHeight, 0, 13421772);
            }

            // frame rate and frame counters
            long now = System.currentTimeMillis();
            // After at least 1000 ms, fps takes the count so far and the counter restarts at 1,
            // counting this frame; otherwise the frame is added.
            if (now - rend_.game.fpsTimer >= 1000L){
                rend_.game.fps = rend_.game.frameCount;
                rend_.game.frameCount = 1;
                rend_.game.fpsTimer = now;
            } else{
                rend_.game.frameCount += 1;
            }
            rend_.game.totalFrames += 1;
            // totalFrames wraps to 0 after passing 999999, which keeps it small.
            if (rend_.game.totalFrames > 999999){
                rend_.game.totalFrames = 0;
            }
            // Cleared last, so drawing stays true for the whole state and overlay pass.
            rend_.game.drawing = false;

        }
    }

    /**
     * Runs on its own thread: builds state and renderer, forces one paint, then creates input and
     * the worker before entering the size and repaint loop.
     */
    public final void run(){
        //init code
        gameData = new GameCanvas(this);
        // renderer.game is set explicitly after construction, because paint() returns early while
        // that field is null.
        renderer = new GameRenderer(this, gameData);
        renderer.game = gameData;
        // serviceRepaints blocks until the paint has run, so a first frame is drawn before the
        // input holder and loop thread exist.
        this.repaint();
        this.serviceRepaints();

        inputHandler = new PressState(gameData);
        worker = new GameLoop(this, gameData, inputHandler);
        worker.start();
        // The canvas becomes current only after the worker has started.
        display.setCurrent(this);

        while (running){
            int w = this.getWidth();
            int h = this.getHeight();
            // A size change, such as one caused by full-screen mode or rotation, updates the
            // stored dimensions and rebuilds the buffer before the next repaint uses them.
            if ((w != gameData.screenWidth) || (h != gameData.screenHeight)){
                gameData.screenWidth = w;
                gameData.screenHeight = h;
                gameData.initBuffer();
            }
            // Repaints are requested only when the dirty flag is set, and serviceRepaints makes
            // each pass wait for its paint. The loop is paced by midlet.delay(60).
            if (gameData.dirty){
                repaint();
                serviceRepaints();
            }
            midlet.delay(60);
        }
        // Runs only once running has been cleared: sounds are stopped before the MIDlet exits.
        gameData.soundPlayer.stopAll();
        midlet.exit();
    }

    /**
     * Sets both keyHeld and keyHit for every slot a key maps to. Slots 0 to 9 are digits, 10 star,
     * 11 pound, 12 and 13 left and right soft keys, 14 to 17 up, down, left and right, and 18
     * fire.
     */
    public final void keyPressed(int key){
        GameCanvas game = inputHandler.game;
        // 1 = left soft key, 2 = right soft key
        int softKey = 0;
        // Device types 2 and 3 use the alternate soft key codes, type 4 uses fixed key code lists,
        // and every other type uses the standard soft key codes.
        if ((game.deviceType != 2) && (game.deviceType != 3)){
            if (game.deviceType == 4){
                if ((key != -6) && (key != 113) && (key != 119)){
                    if ((key == -7) || (key == 111) || (key == 112)){
                        softKey = 2;
                    }
                } else{
                    softKey = 1;
                }
            } else if (key == GameCanvas.leftSoftKey){
                softKey = 1;
            } else if (key == GameCanvas.rightSoftKey){
                softKey = 2;
            }
        } else if (key == GameCanvas.altLeftSoftKey){
            softKey = 1;
        } else if (key == GameCanvas.altRightSoftKey){
            softKey = 2;
        }
        if (softKey == 1){
            game.keyHeld[12] = true;
            game.keyHit[12] = true;
        } else if (softKey == 2){
            game.keyHeld[13] = true;
            game.keyHit[13] = true;
        }
        // Type 4 has extra key codes that map onto digit slots; some of them also set a direction
        // or fire slot. For example, 98 or 118 sets both slot 15 (down) and slot 8.
        if (game.deviceType == 4){
            switch (key){
                case -4:
                    game.keyHeld[11] = true;
                    game.keyHit[11] = true;
                    break;
                case -3:
                    game.keyHeld[10] = true;
                    game.keyHit[10] = true;
                    break;
                case 32:
                    game.keyHeld[0] = true;
                    game.keyHit[0] = true;
                    break;
                case 98:
                case 118:
                    game.keyHeld[15] = true;
                    game.keyHit[15] = true;
                    game.keyHeld[8] = true;
                    game.keyHit[8] = true;
                    break;
                case 99:
                case 120:
                    game.keyHeld[7] = true;
                    game.keyHit[7] = true;
                    break;
                case 100:
                case 102:
                    game.keyHeld[16] = true;
                    game.keyHit[16] = true;
                    game.keyHeld[4] = true;
                    game.keyHit[4] = true;
                    break;
                case 101:
                case 114:
                    game.keyHeld[1] = true;
                    game.keyHit[1] = true;
                    break;
                case 103:
                case 104:
                    game.keyHeld[18] = true;
                    game.keyHit[18] = true;
                    game.keyHeld[5] = true;
                    game.keyHit[5] = true;
                    break;
                case 105:
                case 117:
                    game.keyHeld[3] = true;
                    game.keyHit[3] = true;
                    break;
                case 106:
                case 107:
                    game.keyHeld[17] = true;
                    game.keyHit[17] = true;
                    game.keyHeld[6] = true;
                    game.keyHit[6] = true;
                    break;
                case 109:
                case 110:
                    game.keyHeld[9] = true;
                    game.keyHit[9] = true;
                    break;
                case 116:
                case 121:
                    game.keyHeld[14] = true;
                    game.keyHit[14] = true;
                    game.keyHeld[2] = true;
                    game.keyHit[2] = true;
                    break;
                default:
                    break;
            }
        }
        // This switch and the game-action switch below both run for every key, so a digit that
        // getGameAction also maps to a direction sets both slots.
        switch (key){
            case Canvas.KEY_POUND:
                game.keyHeld[11] = true;
                game.keyHit[11] = true;
                break;
            case Canvas.KEY_STAR:
                game.keyHeld[10] = true;
                game.keyHit[10] = true;
                break;
            case Canvas.KEY_NUM0:
                game.keyHeld[0] = true;
                game.keyHit[0] = true;
                break;
            case Canvas.KEY_NUM1:
                game.keyHeld[1] = true;
                game.keyHit[1] = true;
                break;
            case Canvas.KEY_NUM2:
                game.keyHeld[2] = true;
                game.keyHit[2] = true;
                break;
            case Canvas.KEY_NUM3:
                game.keyHeld[3] = true;
                game.keyHit[3] = true;
                break;
            case Canvas.KEY_NUM4:
                game.keyHeld[4] = true;
                game.keyHit[4] = true;
                break;
            case Canvas.KEY_NUM5:
                game.keyHeld[5] = true;
                game.keyHit[5] = true;
                break;
            case Canvas.KEY_NUM6:
                game.keyHeld[6] = true;
                game.keyHit[6] = true;
                break;
            case Canvas.KEY_NUM7:
                game.keyHeld[7] = true;
                game.keyHit[7] = true;
                break;
            case Canvas.KEY_NUM8:
                game.keyHeld[8] = true;
                game.keyHit[8] = true;
                break;
            case Canvas.KEY_NUM9:
                game.keyHeld[9] = true;
                game.keyHit[9] = true;
                break;
            default:
                break;
        }
        // The directions return and FIRE breaks; both end the method, so the choice has no other
        // effect.
        switch (getGameAction(key)){
            case Canvas.UP:
                game.keyHeld[14] = true;
                game.keyHit[14] = true;
                return;
            case Canvas.LEFT:
                game.keyHeld[16] = true;
                game.keyHit[16] = true;
                return;
            case Canvas.RIGHT:
                game.keyHeld[17] = true;
                game.keyHit[17] = true;
                return;
            case Canvas.DOWN:
                game.keyHeld[15] = true;
                game.keyHit[15] = true;
                return;
            case Canvas.FIRE:
                game.keyHeld[18] = true;
                game.keyHit[18] = true;
                break;
            default:
                break;
        }
    }

    /**
     * Resolves keys exactly as keyPressed does, but clears only keyHeld. keyHit is left as
     * keyPressed set it, for other code to clear.
     */
    public final void keyReleased(int key){
        GameCanvas game = inputHandler.game;
        // 1 = left soft key, 2 = right soft key
        int softKey = 0;
        if ((game.deviceType != 2) && (game.deviceType != 3)){
            if (game.deviceType == 4){
                if ((key != -6) && (key != 113) && (key != 119)){
                    if ((key == -7) || (key == 111) || (key == 112)){
                        softKey = 2;
                    }
                } else{
                    softKey = 1;
                }
            } else if (key == GameCanvas.leftSoftKey){
                softKey = 1;
            } else if (key == GameCanvas.rightSoftKey){
                softKey = 2;
            }
        } else if (key == GameCanvas.altLeftSoftKey){
            softKey = 1;
        } else if (key == GameCanvas.altRightSoftKey){
            softKey = 2;
        }
        // Only the held state of a soft key is released here.
        if (softKey == 1){
            game.keyHeld[12] = false;
        } else if (softKey == 2){
            game.keyHeld[13] = false;
        }
        // This must stay in step with the type 4 table in keyPressed, or a slot set there would
        // never be released.
        if (game.deviceType == 4){
            switch (key){
                case -4:
                    game.keyHeld[11] = false;
                    break;
                case -3:
                    game.keyHeld[10] = false;
                    break;
                case 32:
                    game.keyHeld[0] = false;
                    break;
                case 98:
                case 118:
                    game.keyHeld[15] = false;
                    game.keyHeld[8] = false;
                    break;
                case 99:
                case 120:
                    game.keyHeld[7] = false;
                    break;
                case 100:
                case 102:
                    game.keyHeld[16] = false;
                    game.keyHeld[4] = false;
                    break;
                case 101:
                case 114:
                    game.keyHeld[1] = false;
                    break;
                case 103:
                case 104:
                    game.keyHeld[18] = false;
                    game.keyHeld[5] = false;
                    break;
                case 105:
                case 117:
                    game.keyHeld[3] = false;
                    break;
                case 106:
                case 107:
                    game.keyHeld[17] = false;
                    game.keyHeld[6] = false;
                    break;
                case 109:
                case 110:
                    game.keyHeld[9] = false;
                    break;
                case 116:
                case 121:
                    game.keyHeld[14] = false;
                    game.keyHeld[2] = false;
                    break;
                default:
                    break;
            }
        }
        switch (key){
            case Canvas.KEY_POUND:
                game.keyHeld[11] = false;
                break;
            case Canvas.KEY_STAR:
                game.keyHeld[10] = false;
                break;
            case Canvas.KEY_NUM0:
                game.keyHeld[0] = false;
                break;
            case Canvas.KEY_NUM1:
                game.keyHeld[1] = false;
                break;
            case Canvas.KEY_NUM2:
                game.keyHeld[2] = false;
                break;
            case Canvas.KEY_NUM3:
                game.keyHeld[3] = false;
                break;
            case Canvas.KEY_NUM4:
                game.keyHeld[4] = false;
                break;
            case Canvas.KEY_NUM5:
                game.keyHeld[5] = false;
                break;
            case Canvas.KEY_NUM6:
                game.keyHeld[6] = false;
                break;
            case Canvas.KEY_NUM7:
                game.keyHeld[7] = false;
                break;
            case Canvas.KEY_NUM8:
                game.keyHeld[8] = false;
                break;
            case Canvas.KEY_NUM9:
                game.keyHeld[9] = false;
                break;
            default:
                break;
        }
        // Releases the direction or fire slot that getGameAction reports for this key, matching
        // the press path.
        switch (getGameAction(key)){
            case Canvas.UP:
                game.keyHeld[14] = false;
                return;
            case Canvas.LEFT:
                game.keyHeld[16] = false;
                return;
            case Canvas.RIGHT:
                game.keyHeld[17] = false;
                return;
            case Canvas.DOWN:
                game.keyHeld[15] = false;
                return;
            case Canvas.FIRE:
                game.keyHeld[18] = false;
                break;
            default:
                break;
        }
    }

    /**
     * Clears all input flags, so keys held while the canvas was hidden do not stay down.
     */
    public final void showNotify(){
        inputHandler.clearAll();
        // Pause is lifted automatically except in states 300 and 500, where it stays until cleared
        // elsewhere.
        if ((gameData.gameState != 300) && (gameData.gameState != 500)){
            gameData.paused = false;
        }

        repaint();
        // MicroEmulator calls showNotify before this canvas is current, when serviceRepaints cannot run
        if (isShown()){
            serviceRepaints();
        }
    }

    /**
     * Sets the pause flag, drops input and stops sound whenever the canvas leaves the screen.
     */
    public final void hideNotify(){
        gameData.paused = true;
        inputHandler.clearAll();
        gameData.soundPlayer.stopAll();
        // Forces a paint at once, so the pause overlay is drawn with the flag just set.
        repaint();
        serviceRepaints();
    }
}
