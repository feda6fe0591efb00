/*
 * Handles one frame of title-menu input, switching on game.subState and reading key flags from the
 * shared PressState. The main menu (0) cycles menuIndex and opens the chosen screen. The other
 * states cover save-slot choice (100), the sound setting (200), scrolling text pages (300 to 630),
 * a message step (610), digit entry (700) and quit (800). Text screens read their resource text
 * and rewrap it before changing state. Only the text pages and 800 fall through to GameScreen's
 * handleInput and update. sendSms sends one text message through the wireless messaging API.
 */
import java.io.InterruptedIOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class KeyHandler {
    private GameLoop loop = null;
    private GameCanvas game = null;
    private PressState input = null;
    private int repeatCount = 0;

    public KeyHandler(GameLoop loop, GameCanvas game, PressState input) {
        this.loop = loop;
        this.game = game;
        this.input = input;
    }

    public final void handleInput() {
        // A fresh loader per call, used only to read resource texts.
        ResourceLoader loader = new ResourceLoader(this.game);
        int marker;
        switch(this.game.subState) {
            case 0:
                // Flag 16 steps menuIndex back and wraps from 0 to the last item; with
                // menuItemCount 9, index 0 becomes 8.
                if (this.input.isFlagged((byte)16)) {
                    this.game.leftArrowFrame = 1;
                    if (this.game.menuIndex == 0) {
                        this.game.menuIndex = this.game.profile.menuItemCount - 1;
                    } else {
                        --this.game.menuIndex;
                    }

                    Log.info("in logic index is : " + this.game.menuIndex);
                    return;
                }

                // Flag 17 steps forward and wraps from the last item to 0.
                if (this.input.isFlagged((byte)17)) {
                    this.game.rightArrowFrame = 1;
                    if (this.game.menuIndex == this.game.profile.menuItemCount - 1) {
                        this.game.menuIndex = 0;
                        return;
                    }

                    ++this.game.menuIndex;
                    return;
                }

                // Without flag 12 or 18, flag 13 still sets gameState 200 when a save exists.
                if (!this.input.isFlagged((byte)12) && !this.input.isFlagged((byte)18)) {
                    if (this.game.hasSave && this.input.isFlagged((byte)13)) {
                        this.game.gameState = 200;
                    }

                    return;
                }

                // Index 0 sets gameState 200, 1 opens slot choice, 3 the sound setting, 4 and 5
                // the help and search pages, 2 the network prompt, and 6 and 8 the quit page.
                // Index 7 does nothing.
                if (this.game.menuIndex == 0) {
                    this.game.gameState = 200;
                    return;
                }

                if (this.game.menuIndex == 1) {
                    this.game.subState = 100;
                    return;
                }

                if (this.game.menuIndex == 3) {
                    this.game.subState = 200;
                    return;
                }

                if (this.game.menuIndex == 4) {
                    this.game.profile.helpText = loader.readResourceText("Help");
                    // Text wraps to the screen width less height/16 and 14; a 240x320 screen gives
                    // 240 - 20 - 14 = 206.
                    this.game.setWrappedLines(this.game.profile.helpText, this.game.screenWidth - (this.game.screenHeight >> 4) - 14);
                    this.game.subState = 300;
                    return;
                }

                if (this.game.menuIndex == 5) {
                    this.game.profile.searchText = loader.readResourceText("Search");
                    this.game.setWrappedLines(this.game.profile.searchText, this.game.screenWidth - (this.game.screenHeight >> 4) - 14);
                    this.game.subState = 400;
                    return;
                }

                if (this.game.menuIndex == 2) {
                    // The prompt warns that network access may exit the game and asks whether to
                    // continue.
                    this.game.profile.promptText = "访问网络可能会退出游戏，是否继续？";
                    this.game.setWrappedLines(this.game.profile.promptText, this.game.screenWidth - (this.game.screenHeight >> 4) - 14);
                    this.game.subState = 500;
                    return;
                }

                if (this.game.menuIndex == 6 || this.game.menuIndex == 8) {
                    this.game.profile.quitText = new String();
                    this.game.profile.quitText = loader.readResourceText("GamQui");
                    this.game.setWrappedLines(this.game.profile.quitText, this.game.screenWidth - (this.game.screenHeight >> 4) - 14);
                    GameScreen.getInstance().setState(2);
                    this.game.subState = 800;
                    return;
                }
                return;
            case 100:
                if (this.input.isFlagged((byte)14)) {
                    // Flags 14 and 15 move slotIndex down and up, clamped to 0..lastSaveSlot.
                    --this.game.slotIndex;
                    this.game.slotIndex = Math.max(this.game.slotIndex, 0);
                    return;
                }

                if (this.input.isFlagged((byte)15)) {
                    ++this.game.slotIndex;
                    this.game.slotIndex = Math.min(this.game.slotIndex, this.game.lastSaveSlot);
                    return;
                }

                if (this.input.isFlagged((byte)13)) {
                    this.game.subState = 0;
                    return;
                }

                if (this.input.isFlagged((byte)12) || this.input.isFlagged((byte)18)) {
                    // A slot carrying the empty-save label is ignored. Any other slot resets
                    // state, clears hasSave and sets loadPending before gameState 200, so
                    // GameStarter.run takes its new-game path, which calls loadSavedGame.
                    if (this.game.saveSlotNames[this.game.slotIndex].equals("空存档")) {
                        return;
                    }

                    this.game.resetState();
                    this.game.hasSave = false;
                    this.game.loadPending = true;
                    this.game.gameState = 200;
                    return;
                }
                return;
            case 200:
                // Flags 14 and 15 only choose saveMode; the choice is applied on flag 12 or 18.
                if (this.input.isFlagged((byte)14)) {
                    this.game.saveMode = 0;
                } else if (this.input.isFlagged((byte)15)) {
                    this.game.saveMode = 1;
                }

                if (this.input.isFlagged((byte)13)) {
                    this.game.subState = 0;
                    return;
                }

                if (!this.input.isFlagged((byte)12) && !this.input.isFlagged((byte)18)) {
                    return;
                }

                // saveMode 0 enables the player and starts the menu track; saveMode 1 stops all
                // sound and disables the player.
                this.game.subState = 0;
                if (this.game.saveMode == 0) {
                    this.game.soundPlayer.enabled = true;
                    this.game.currentTrack = this.game.menuTrack;
                    this.game.soundPlayer.play(this.game.menuTrack, -1);
                    return;
                }

                this.game.soundPlayer.stopAll();
                this.game.soundPlayer.enabled = false;
                return;
            case 300:
            case 400:
            case 500:
            case 600:
            case 620:
            case 630:
                // Flags 14 and 15 scroll the wrapped text; flag 13 empties every profile text and
                // returns to the menu.
                if (this.input.isFlagged((byte)14)) {
                    this.game.scrollUp();
                } else if (this.input.isFlagged((byte)15)) {
                    this.game.scrollDown();
                } else if (this.input.isFlagged((byte)13)) {
                    if (this.game.profile != null) {
                        this.game.profile.helpText = "";
                        this.game.profile.searchText = "";
                        this.game.profile.promptText = "";

                        for(int i = 0; i < this.game.profile.labels.length; ++i) {
                            this.game.profile.labels[i] = new String();
                        }

                        for(int i = 0; i < this.game.profile.inputs.length; ++i) {
                            this.game.profile.inputs[i] = new String();
                        }

                        this.game.profile.quitText = "";
                    }

                    this.game.subState = 0;
                } else {
                    if (!this.input.isFlagged((byte)12) && !this.input.isFlagged((byte)18)) {
                        break;
                    }

                    // On confirm, 500 opens a link and clears the canvas running flag, and 600
                    // checks sendSmsCode. 620 opens a link and returns to 600, 630 returns to 600,
                    // and 800 clears the running flag; 300 and 400 do nothing.
                    switch(this.game.subState) {
                        case 500:
                            try {
                                // If opening fails, the exception is printed and the state and
                                // running flag are left unchanged.
                                GameScreen.openUrl(this.game.canvas2.midlet, "http://go.publisher.example/gcomm1/portal/spchannel.do?url=http://wap.publisher.example/wap/s.do?j=3channel");
                                this.loop.canvas.running = false;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case 600:
                            // On success, labels[2] (read from Is if empty) has its first "xx"
                            // replaced by 0 and shows as page 620, so "sent xx" becomes "sent 0".
                            // On failure, labels[3] (from Red) shows as page 630.
                            if (this.game.sendSmsCode()) {
                                if (this.game.profile.labels[2].length() == 0) {
                                    this.game.profile.labels[2] = loader.readResourceText("Is");
                                }

                                if ((marker = this.game.profile.labels[2].indexOf("xx")) >= 0) {
                                    this.game.profile.labels[2] = (new StringBuffer()).append(this.game.profile.labels[2].substring(0, marker)).append(0).append(this.game.profile.labels[2].substring(marker + 2)).toString();
                                }

                                this.game.setWrappedLines(this.game.profile.labels[2], this.game.screenWidth - (this.game.screenHeight >> 4) - 14);
                                this.game.subState = 620;
                                break;
                            }

                            if (this.game.profile.labels[3].length() == 0) {
                                this.game.profile.labels[3] = loader.readResourceText("Red");
                            }

                            this.game.setWrappedLines(this.game.profile.labels[3], this.game.screenWidth - (this.game.screenHeight >> 4) - 14);
                            this.game.subState = 630;
                            break;
                        case 620:
                            try {
                                this.loop.canvas.midlet.platformRequest("http://g1.channel.example:8040/game/wap");
                            } catch (ConnectionNotFoundException e) {
                                e.printStackTrace();
                            }

                            this.game.setWrappedLines(this.game.profile.labels[0], this.game.screenWidth - (this.game.screenHeight >> 4) - 14);
                            this.game.subState = 600;
                            break;
                        case 630:
                            this.game.setWrappedLines(this.game.profile.labels[0], this.game.screenWidth - (this.game.screenHeight >> 4) - 14);
                            this.game.subState = 600;
                            break;
                        case 800:
                            this.loop.canvas.running = false;
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Runs the same check as confirming on page 600, but without waiting for a key.
            case 610:
                if (this.game.sendSmsCode()) {
                    if (this.game.profile.labels[2].length() == 0) {
                        this.game.profile.labels[2] = loader.readResourceText("Is");
                    }

                    if ((marker = this.game.profile.labels[2].indexOf("xx")) >= 0) {
                        this.game.profile.labels[2] = (new StringBuffer()).append(this.game.profile.labels[2].substring(0, marker)).append(0).append(this.game.profile.labels[2].substring(marker + 2)).toString();
                    }

                    this.game.setWrappedLines(this.game.profile.labels[2], this.game.screenWidth - (this.game.screenHeight >> 4) - 14);
                    this.game.subState = 620;
                    return;
                }

                if (this.game.profile.labels[3].length() == 0) {
                    this.game.profile.labels[3] = loader.readResourceText("Red");
                }

                this.game.setWrappedLines(this.game.profile.labels[3], this.game.screenWidth - (this.game.screenHeight >> 4) - 14);
                this.game.subState = 630;
                return;
            case 700:
                // Flag 12 sends inputs[1] (read from RecCon if empty) to the typed digits as the
                // address; the result is ignored and the state stays 700.
                if (this.input.isFlagged((byte)12)) {
                    if (this.game.profile.inputs[1].length() == 0) {
                        this.game.profile.inputs[1] = loader.readResourceText("RecCon");
                    }

                    sendSms(new String(this.game.inputBuffer), this.game.profile.inputs[1]);
                    return;
                }

                if (this.input.isFlagged((byte)13)) {
                    if (this.game.profile != null) {
                        for(int i = 0; i < this.game.profile.inputs.length; ++i) {
                            this.game.profile.inputs[i] = new String();
                        }
                    }

                    this.game.subState = 0;
                    return;
                }

                int key;
                // Keys 0 to 9 write their digit at inputPos, capped at the last slot, and advance
                // inputPos up to inputMax; key 7 stores (char)(48 + 7), which is '7'. Key 10 steps
                // back and writes '*'.
                if ((key = this.input.firstFlagIndex()) >= 0 && key <= 9) {
                    this.game.inputBuffer[Math.min(this.game.inputMax - 1, this.game.inputPos)] = (char)(key + 48);
                    if (this.game.inputPos < this.game.inputMax) {
                        ++this.game.inputPos;
                    }
                } else if (key == 10) {
                    if (this.game.inputPos > 0) {
                        --this.game.inputPos;
                    }

                    this.game.inputBuffer[this.game.inputPos] = '*';
                }

                String text = new String(this.game.inputBuffer);
                // blink the cursor position every 20 frames
                if (this.game.frame % 20 == 0) {
                    int cursor = Math.min(this.game.inputMax - 1, this.game.inputPos);
                    // On frames divisible by 20, the character at the cursor is shown as a space.
                    text = (new StringBuffer()).append(text.substring(0, cursor)).append(" ").append(text.substring(cursor + 1)).toString();
                }

                // The shown text is refreshed only when a key is down or on frames 0 and 10 of
                // each 20, so both the blank and its restore reach the screen.
                if (!this.input.hasAnyFlag() && this.game.frame % 20 != 0 && this.game.frame % 20 != 10) {
                    return;
                }

                this.game.profile.inputs[0] = text;
                this.game.setWrappedLines(this.game.profile.inputs[0], this.game.screenWidth - (this.game.screenHeight >> 4) - 14);
                return;
            case 800:
                break;
            default:
                return;
        }

        GameScreen.getInstance().handleInput();
        GameScreen.getInstance().update();
    }

    static boolean sendSms(String address, String text) {
        boolean sent = false;
        String url = null;
        MessageConnection connection = null;

        try {
            if ((connection = (MessageConnection)Connector.open(url = "sms://" + address)) != null) {
                TextMessage message;
                if ((message = (TextMessage)connection.newMessage("text")) != null) {
                    message.setAddress(url);
                    message.setPayloadText(text);
                    connection.send(message);
                    sent = true;
                }
            }
        } catch (InterruptedIOException e) {
            sent = false;
        } catch (IllegalArgumentException e) {
            sent = false;
        } catch (NullPointerException e) {
            sent = false;
        } catch (SecurityException e) {
            sent = false;
        } catch (Throwable e) {
            sent = false;
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                    System.out.println("close MessageConnection error");
                    sent = false;
                }
            }

        }

        return sent;
    }
}
