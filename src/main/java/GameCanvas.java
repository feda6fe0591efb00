import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.*;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas {
    ActionHandler actionHandler;
    FightState battle;
    GameStateMachine fieldMenu;
    Font boldFont;
    GameCanvas2 canvas2;
    Counters[] encounterZones;
    Vector eventList;
    EventPage[] eventPages;
    Vector floatTexts;
    Font font;
    GameLoop2 intro;
    Graphics graphics;
    TableData imageInfo;
    MapData images;
    ItemTable items;
    KeyHandler keyHandler;
    Vector lootList;
    Vector mapList;
    Hashtable mapFlags;
    Menu menu;
    MenuRenderer menuRenderer;
    BattleController battleController;
    ItemTable2 npcTable;
    Image offscreen;
    PanelPainter panel;
    Vector pendingActions;
    PopupManager popups;
    Marker[] professions;
    Profile profile;
    Random random;
    TileRenderer scene;
    ScreenRenderer screen;
    SkillEntry[] skills;
    Font smallFont;
    SoundPlayer soundPlayer;
    SpriteFrame sprites;
    StageHolder stage;
    GameStarter starter;
    ViewHolder view;
    int altHighlightColor;
    int bgColor;
    int bottomEdgeOffset;
    int bufferHeight;
    int bufferWidth;
    int bufferX;
    int bufferY;
    int charWidth;
    int cjkWidth;
    boolean clipChanged;
    int detailColor;
    boolean dirty;
    boolean drawing;
    int fontHeight;
    int fps;
    long fpsTimer;
    int frame;
    int frameCount;
    int maxLines;
    int menuScale;
    int normalColor;
    int offsetScale;
    int offsetUnit;
    int padX;
    int padY;
    boolean namedSpeakers;
    int panelColor;
    int rightEdgeOffset;
    int screenHeight;
    int screenWidth;
    int selectedColor;
    int tileHeight;
    int tileWidth;
    int totalFrames;
    static int altLeftSoftKey = -21;
    static int altRightSoftKey = -22;
    // key sequences of the hidden bonus (ActionHandler.matchKeySequence): "*#*#1379" then the row number in two digits
    static byte[][] bonusKeyCodes = new byte[17][];
    static {
        for (int row = 0; row < bonusKeyCodes.length; ++row) {
            bonusKeyCodes[row] = new byte[] {10, 11, 10, 11, 1, 3, 7, 9, (byte) (row / 10), (byte) (row % 10)};
        }
    }
    int bonusKeyPos;
    int bonusCodeRow;
    int inputMax;
    int inputPos;
    char[] inputBuffer;
    boolean[] keyHeld;
    boolean[] keyHit;
    String keyToken;
    static int leftSoftKey = -6;
    static int rightSoftKey = -7;
    boolean battleRunning;
    int deviceType;
    boolean encounterActive;
    int gameState;
    boolean hasSave;
    int introState;
    int lastState;
    boolean loaded;
    boolean loading;
    boolean loadPending;
    int menuState;
    int mode;
    boolean paused;
    int phase;
    int timer;
    int stateTimer;
    int subState;
    boolean suspended;
    int turnState;
    boolean altItems;
    int borderColor;
    int currentCharId;
    short[][] dropTables;
    int[] enemyTable;
    int[] equipTable;
    String footerText;
    String headerText;
    int hintColor;
    int hintDelay;
    int idleDelay;
    int itemSetSize;
    int level;
    int[] levelTable;
    int listHeight;
    int listWidth;
    int menuDelay;
    int rowCount;
    int rowHeight;
    int scrollSpeed;
    int shadowColor;
    int[] shopItems;
    int[] shopPrices;
    boolean showFps;
    boolean showHints;
    int[] skillTable;
    int smsLimit;
    int startCharId;
    int startDirection;
    int startExp;
    int startGold;
    int[] startItems;
    int startLevel;
    int startMap;
    int startScene;
    String startTrack;
    int startX;
    int startY;
    int textColor;
    int textSpeed;
    boolean vibration;
    int barTotal;
    String currentText;
    int cursorMax;
    int cursorPos;
    boolean hasCursor;
    String[] textLines;
    int textLineCount;
    int leftArrowFrame;
    int lastSaveSlot;
    int menuIndex;
    String[] saveSlotNames;
    String menuTrack;
    String helpPageTitle;
    String searchPageTitle;
    String networkPageTitle;
    String smsPageTitle;
    String recommendPageTitle;
    String quitPageTitle;
    int progress;
    int progressTarget;
    int progressStep;
    int rightArrowFrame;
    int saveMode;
    int scrollStart;
    boolean activating;
    int buyCount;
    boolean buying;
    int maxBuys;
    boolean multiBuy;
    int perBuy;
    boolean smsSending;
    int cameraX;
    int cameraY;
    int charPos;
    String currentMap;
    int currentMapId;
    int defaultId;
    int[] eventOrder;
    byte[] eventRan;
    short[] fieldObjs;
    int focusX;
    int focusY;
    int focusZ;
    int frameSet;
    int grantSource;
    int idleFrames;
    int intPos;
    long lastTick;
    int mapHeight;
    int mapWidth;
    boolean moveFlag;
    int moveStep;
    short moveTarget;
    String nextMap;
    int panSpeed;
    int pc;
    Object pendingAction;
    int goldItemId;
    int quaternaryItemId;
    short[] queue;
    int queueCapacity;
    int queueCount;
    int queueHead;
    int quinaryItemId;
    int secondaryItemId;
    int shortPos;
    boolean showOverlay;
    int sortInterval;
    int[] spawnList;
    int state;
    String statusText;
    int strPos;
    int tertiaryItemId;
    int trackLoops;
    int[] triggers;
    long waitMs;
    long waitUntil;
    int actionKind;
    int activeIdx;
    int animSpeed;
    int buyArrowFrame;
    int commandCount;
    boolean compactView;
    String critPrefix;
    String currentTrack;
    int defeatFlag;
    int enemyPos;
    int exchangeNotice;
    int expMultiplier;
    int fadeMax;
    int frameTime;
    int goldGained;
    int goldMultiplier;
    int pickDecreased;
    int pickIncreased;
    int itemCursor;
    int itemMax;
    int listCursor;
    int maxCountAll;
    int maxScroll;
    int menuCursor;
    int menuMax;
    int menuX;
    int overrideSprite;
    int panelX;
    int panelY;
    int pendingCasts;
    int pendingHits;
    int pendingSkill;
    int pickCount;
    int pickIdx;
    boolean[] savedFlags;
    boolean[] savedOpen;
    int scrollStep;
    int scrollTarget;
    int scrollY;
    int sellAnim;
    int[] flashBuffer;
    int shopX;
    int skillCursor;
    int skillMenuX;
    int subCursor;
    int tabCount;
    int targetIdx;
    int totalCost;
    int transition;
    int turnCount;
    boolean victory;
    int visibleRows;
    int waitLimit;
    int waitTicks;
    int actionIndex;
    int actionMax;
    int[] actions;
    int decreased;
    int alchemyScroll;
    boolean altEquipIcons;
    int arrowLeftFrame;
    int arrowRightFrame;
    int costPaid;
    int buyAmount;
    int detailX;
    static String[] equipMenuLabels = {"\u8be6\u7ec6", "\u66ff\u6362", "\u5378\u4e0b"};
    int equipScroll;
    int footerX;
    int groupIndex;
    int[][] groups;
    int[] groupX;
    int[] groupY;
    int idleTicks;
    int increased;
    int infoX;
    int itemIndex;
    static String[] itemMenuLabels = {"\u4f7f\u7528", "\u88c5\u5907", "\u5408\u6210", "\u7cbe\u70bc", "\u6253\u5f00"};
    int itemScroll;
    int lastItem;
    int listPage;
    int listPageMax = 3;
    int lastMemberIndex;
    int listX;
    int maxCount;
    int maxPage;
    int menuCount;
    boolean merged;
    int mergeResult;
    boolean needsConfirm;
    int npcIndex;
    int[] partySlots = new int[2];
    int requiredCount;
    boolean returnToMap;
    int rowIndex;
    int rowMax;
    int savedSelected;
    int saveIndex;
    int saveSlot;
    int selected;
    int shopMode;
    int shopScroll;
    int sideScroll;
    int skillIndex;
    int skillMax;
    int slideDistance;
    int slot;
    int slotIndex;
    int slotLast = 1;
    int slotMax = 6;
    int statusX;
    int storeScroll;
    int subAction;
    int subActionMax = 2;
    int subIndex;
    int subMax;
    int tabIndex;
    int tabMax;
    int tabRow;
    int tabScroll;
    int targetIndex;
    int targetMax;
    int titleX;
    int turnScroll;
    short[] bagItemIds;
    int[] bagItemCounts;
    short currentFrame;
    int eventCursor;
    byte[] eventVars;
    boolean hardMode;
    int[] hiddenIds;
    String mapKey;
    String mapPath;
    String mapPathBackup;
    String mapTag;
    String mapTitle;
    int pageCount;
    int partyCount;
    short playerX;
    short playerY;
    short[] queueFlags;
    byte saveFlag;
    byte[][] slotData;
    int[] slotLengths;
    String[] statNames;
    boolean[] effectFlags;
    int fadeStep;
    GameCanvas(GameCanvas2 host) {
        this.canvas2 = host;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.smallFont = this.font;
        this.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.fontHeight = this.font.getHeight();
        this.charWidth = this.font.charWidth('0');
        this.cjkWidth = this.font.charWidth('\u4e2d');
        this.keyHit = new boolean[19];
        this.keyHeld = new boolean[19];
        this.effectFlags = new boolean[14];
        this.random = new Random();
        this.floatTexts = new Vector();
        this.lootList = new Vector();
        this.pendingActions = new Vector();
        this.eventList = new Vector();
        this.statusText = "";
        this.maxLines = 4;
        this.padX = 7;
        this.padY = 7;
        this.tileWidth = 16;
        this.tileHeight = 16;
        // the walking pages (ids = keys 2/4/6/8) wait two idle frames after a dialogue
        this.triggers = new int[] {2, 4, 6, 8};
        this.queueCapacity = 4;
        this.partyCount = 3;
        // the mount of /Item.Orz (id 5, the map purchase 大雕的牌照 or 黄金飞龙): no random encounters while it is held
        this.quaternaryItemId = 5;
        // the other special items of /Item.Orz (GameStarter): the exchange currency, the gift of each SMS
        // purchase (宝石, id 22); the /Item.Orz of this game has no once-only exchange good (-1: none), and
        // 《易筋经》 restores HP/MP on each step while held
        this.secondaryItemId = 22;
        this.tertiaryItemId = -1;
        this.quinaryItemId = 9;
        this.mapFlags = new Hashtable();
        // recommend page (title 700): an 11-digit phone number, '*' = not typed yet
        this.inputMax = 11;
        this.inputBuffer = "***********".toCharArray();
        // battle: commands 0..5 (attack, skill, item, defend, shop, flee), the shop tabs before the gold
        // tab (SMS goods, exchange), no exp/gold bonus bought yet
        this.commandCount = 5;
        this.tabCount = 2;
        this.expMultiplier = 1;
        this.goldMultiplier = 1;
        // battle results: loot lines a page
        this.scrollStep = 4;
        this.critPrefix = "\u66b4\u51fb";
        this.keyToken = "[key]";
    }

    // ===== Graphics wrappers: all draw on the Graphics handed over by GameCanvas2.paint =====

    void setColor(int color) {
        this.graphics.setColor(color);
    }

    void fillRect(int x, int y, int w, int h) {
        this.graphics.fillRect(x, y, w, h);
    }

    void drawLine(int x1, int y1, int x2, int y2) {
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    void drawImage(Image image, int x, int y, int anchor) {
        this.graphics.drawImage(image, x, y, anchor);
    }

    void drawText(String text, int x, int y, int anchor) {
        this.graphics.drawString(text, x, y, anchor);
    }

    void setClip(int x, int y, int w, int h) {
        this.graphics.setClip(x, y, w, h);
        this.clipChanged = true;
    }

    void resetClip(boolean keep) {
        this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    // text with a 1-pixel outline: (text, x, y, outline colour, text colour)
    void drawOutlinedText(String text, int x, int y, int outline, int color) {
        this.graphics.setColor(outline);
        this.graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        this.graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        this.graphics.setColor(color);
        this.graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    int measureText(String text) {
        return this.font.stringWidth(text);
    }

    // height of the digit font (frames 1-10 = digits 0-9, frame 11 = separator)
    int getDigitHeight() {
        return this.imageInfo.heights[this.battle.digitSprite];
    }

    int getSoftkeyHeight() {
        int id = this.battle.rightSoftkeySprite;
        if (id < 0) {
            return 0;
        }
        return this.imageInfo.heights[id];
    }

    // highlight colour that pulses with the frame counter
    int pulseColor() {
        int step = this.frame % 16;
        if (step > 8) {
            step = 16 - step;
        }
        int level = 128 + (step << 4);
        return level << 16 | level << 8;
    }

    // ===== sprites (/Orz animations made of /Pic image parts) =====

    // frame is 1-based; clip (x, y, w, h) or null
    void drawSprite(int[] clip, int id, int frame, int x, int y, int flip, int anchor) {
        if (clip != null) {
            this.graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
            this.clipChanged = true;
        }
        this.paintSprite(this.graphics, id, frame, x, y, flip);
    }

    // draws the map sprite slot on g (null = the screen): kind 1 = /Pic image, 2 = animation, 3 = object
    void drawSprite(Graphics g, int slot, int x, int y, int regionW, int regionH) {
        if (g == null) {
            g = this.graphics;
        }
        short type = this.sprites.spriteIds[slot];
        switch (this.sprites.kind[slot]) {
            case 1:
                Image image = this.images.images[type];
                if (image != null) {
                    g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 2:
                this.paintSprite(g, type, this.sprites.frames[slot], x, y, 0);
                break;
            case 3:
                this.paintSprite(g, this.npcTable.currentState[type], this.sprites.frames[slot], x, y, 0);
                break;
            default:
                break;
        }
    }

    // part k of an animation: flags = frame number, frames = /Pic id, widths/heights/lives/speeds =
    // x, y, w, h inside the image, posX/posY = offset, active = mirrored
    private void paintSprite(Graphics g, int id, int frame, int x, int y, int flip) {
        TableData.Row row = this.imageInfo.entries[id];
        if (row == null) {
            return;
        }
        int spriteW = this.imageInfo.widths[id];
        for (int k = 0; k < row.imageIds.length; ++k) {
            if (row.frameNumbers[k] != frame) {
                continue;
            }
            Image image = this.images.images[row.imageIds[k]];
            if (image == null) {
                continue;
            }
            int sx = row.srcX[k];
            int sy = row.srcY[k];
            int sw = Math.min(row.srcWidths[k], image.getWidth() - sx);
            int sh = Math.min(row.srcHeights[k], image.getHeight() - sy);
            if (sx < 0 || sy < 0 || sw <= 0 || sh <= 0) {
                continue;
            }
            boolean mirror = row.mirrored[k];
            int px = x + row.posX[k];
            if (flip != 0) {
                mirror = !mirror;
                px = x + spriteW - row.posX[k] - sw;
            }
            g.drawRegion(image, sx, sy, sw, sh, mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, px, y + row.posY[k], Graphics.TOP | Graphics.LEFT);
        }
    }

    // ===== panels and boxes =====

    // translucent dark panel background
    void fillPanel(int x, int y, int w, int h) {
        int[] line = new int[w];
        for (int i = 0; i < w; ++i) {
            line[i] = 0xA0000000;
        }
        // drawRGB takes only on-screen spans: the part of the panel inside the screen
        int left = Math.max(0, x);
        int span = Math.min(this.screenWidth, x + w) - left;
        for (int row = Math.max(0, -y); span > 0 && row < h && y + row < this.screenHeight; ++row) {
            this.graphics.drawRGB(line, 0, w, left, y + row, span, 1, true);
        }
        this.graphics.setColor(0xFFFFFF);
        this.graphics.drawRect(x, y, w - 1, h - 1);
    }

    void drawFrame(int x, int y, int w, int h) {
        this.graphics.setColor(0x202848);
        this.graphics.fillRect(x, y, w, h);
        this.graphics.setColor(0xFFFFFF);
        this.graphics.drawRect(x, y, w - 1, h - 1);
        this.graphics.setColor(0x606890);
        this.graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    void drawBox(int x, int y, int w, int h) {
        this.graphics.setColor(0x303850);
        this.graphics.fillRect(x, y, w, h);
        this.graphics.setColor(0x8088A8);
        this.graphics.drawRect(x, y, w - 1, h - 1);
    }

    void drawSelectedBox(int x, int y, int w, int h) {
        this.graphics.setColor(0x506090);
        this.graphics.fillRect(x, y, w, h);
        this.graphics.setColor(0xFFFFFF);
        this.graphics.drawRect(x, y, w - 1, h - 1);
    }

    void drawHighlightBox(int x, int y, int w, int h) {
        this.graphics.setColor(this.pulseColor());
        this.graphics.fillRect(x, y, w, h);
        this.graphics.setColor(0xFFFFFF);
        this.graphics.drawRect(x, y, w - 1, h - 1);
    }

    void drawHighlightPanel(int x, int y, int w, int h) {
        this.graphics.setColor(0x303850);
        this.graphics.fillRect(x, y, w, h);
    }

    void drawSelectedPanel(int x, int y, int w, int h) {
        this.graphics.setColor(this.pulseColor());
        this.graphics.fillRect(x, y, w, h);
        this.graphics.setColor(0xFFFFFF);
        this.graphics.drawRect(x, y, w - 1, h - 1);
    }

    void drawPanelFrame(int x, int y, int w, int h) {
        this.graphics.setColor(0xFFFFFF);
        this.graphics.drawRect(x, y, w - 1, h - 1);
    }

    // the attribute box of the status and equipment pages: the stats of the selected member (not
    // HP, MP, level and exp), with the bonus of item itemId beside them (-1 none)
    void drawStatBox(int x, int y, int w, int h, int itemId) {
        this.drawFrame(x, y, w, h);
        if (itemId >= 0) {
            this.items.loadItem(this, itemId);
        }
        int rowH = this.fontHeight + 2;
        int colW = w - 8 >> 1;
        int shown = 0;
        for (int stat = 2; stat < 13 && stat < this.statNames.length; ++stat) {
            int rowY = y + 4 + (shown >> 1) * rowH;
            if (rowY + rowH > y + h) {
                break;
            }
            String text = this.statNames[stat] + " " + this.battle.stats[this.selected][stat];
            if (itemId >= 0 && this.items.currentStatValues[stat].length() > 0) {
                text = text + "+" + this.items.currentStatValues[stat];
            }
            this.setColor(0xFFFFFF);
            this.drawText(text, x + 6 + (shown & 1) * colW, rowY, Graphics.TOP | Graphics.LEFT);
            ++shown;
        }
    }

    // small "more" mark at the top-right corner x, y
    void drawCornerMark(int x, int y) {
        this.graphics.setColor(0xFFFFFF);
        this.graphics.fillTriangle(x, y, x - 6, y, x, y + 6);
    }

    void drawSoftkeyLeft(int x, int y) {
        int id = this.battle.leftSoftkeySprite;
        if (id >= 0) {
            this.drawSprite(null, id, this.frame % this.imageInfo.frameCounts[id] + 1, x, y, 0, 0);
        }
    }

    void drawSoftkeyRight(int x, int y) {
        int id = this.battle.rightSoftkeySprite;
        if (id >= 0) {
            this.drawSprite(null, id, this.frame % this.imageInfo.frameCounts[id] + 1, x - this.imageInfo.widths[id], y, 0, 0);
        }
    }

    // bottom bar of the loading screen: the tip of /Tips
    void drawLoadingTip() {
        this.graphics.setColor(0xFFFFFF);
        this.drawWrappedText(this.profile.tipText, 10, this.screenHeight >> 1, this.screenWidth - 20);
    }

    // HP bar of a battle unit: (unit, width, x, y)
    void drawHpBar(int unit, int width, int x, int y) {
        this.graphics.setColor(0);
        this.graphics.fillRect(x, y, width, 4);
        int max = this.battle.pivotY[unit][0];
        if (max != 0) {
            this.graphics.setColor(16718080);
            this.graphics.fillRect(x, y, this.battle.stats[unit][0] * width / max, 4);
        }
    }

    void drawTitle(int x, int y, String title) {
        this.drawOutlinedText(title, x - (this.font.stringWidth(title) >> 1), y, 0, 0xFFFFFF);
    }

    void drawTitle(int x, int y, int w, String title) {
        this.drawOutlinedText(title, x + (w - this.font.stringWidth(title) >> 1), y, 0, 0xFFFFFF);
    }

    // one line of text clipped to width w
    void drawClippedLine(String text, int x, int y, int w) {
        this.graphics.setClip(x, y, w, this.fontHeight);
        this.clipChanged = true;
        this.graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        this.resetClip(false);
    }

    // wrapped text in a w x h box at x, y; returns the height used
    int drawTextBox(String text, int x, int y, int w, int h, int style) {
        String[] rows = this.wrapText(text, w);
        int count = Math.min(rows.length, Math.max(1, h / (this.fontHeight + 2)));
        for (int i = 0; i < count; ++i) {
            this.graphics.drawString(rows[i], x, y + i * (this.fontHeight + 2), Graphics.TOP | Graphics.LEFT);
        }
        return count * (this.fontHeight + 2);
    }

    void drawWrappedText(String text, int x, int y, int w) {
        String[] rows = this.wrapText(text, w);
        for (int i = 0; i < rows.length; ++i) {
            this.graphics.drawString(rows[i], x, y + i * (this.fontHeight + 2), Graphics.TOP | Graphics.LEFT);
        }
    }

    void drawWrappedTextAt(String text, int x, int y, int w) {
        this.drawWrappedText(text, x, y, w);
    }

    void drawListBox(String[] lines) {
        int w = 0;
        for (int i = 0; i < lines.length; ++i) {
            w = Math.max(w, this.font.stringWidth(lines[i]));
        }
        w += 16;
        int h = lines.length * (this.fontHeight + 2) + 12;
        int x = this.screenWidth - w >> 1;
        int y = this.screenHeight - h >> 1;
        this.drawFrame(x, y, w, h);
        this.graphics.setColor(0xFFFFFF);
        for (int i = 0; i < lines.length; ++i) {
            this.graphics.drawString(lines[i], x + 8, y + 6 + i * (this.fontHeight + 2), Graphics.TOP | Graphics.LEFT);
        }
    }

    // small message box at x, y with width w
    void drawMessageBox(String text, int x, int y, int w) {
        String[] rows = this.wrapText(text, w - 12);
        int h = rows.length * (this.fontHeight + 2) + 10;
        this.drawFrame(x, y, w, h);
        this.graphics.setColor(0xFFFFFF);
        for (int i = 0; i < rows.length; ++i) {
            this.graphics.drawString(rows[i], x + 6, y + 5 + i * (this.fontHeight + 2), Graphics.TOP | Graphics.LEFT);
        }
    }

    // one row of the party list (the item's target): head, name and HP / max HP of party slot index
    void drawMemberRow(int index, int x, int y, int w, int h) {
        int npc = this.battle.unitIds[index];
        int head = this.npcTable.headIcon[npc];
        this.drawSprite(null, head, this.stateTimer % this.imageInfo.frameCounts[head] + 1, x + 4, y, 0, 0);
        int textX = x + 8 + this.imageInfo.widths[head];
        int textY = y + (h - this.fontHeight >> 1);
        this.drawOutlinedText(this.npcTable.names[npc], textX, textY, 0, 0xFFFFFF);
        String hp = this.battle.stats[index][0] + "/" + this.battle.pivotY[index][0];
        this.drawOutlinedText(hp, x + w - 6 - this.font.stringWidth(hp), textY, 0, 0xFFFFFF);
    }

    // the equipment that fits slot, row index highlighted, with the description of that item
    void drawItemInfo(int slot, int index, int x, int y, int w, int h) {
        int[] ids = this.getSlotItems(slot);
        int rowH = this.fontHeight + 4;
        this.resetClip(false);
        this.drawFrame(x, y, w, h);
        int first = Math.max(0, index - 2);
        for (int row = first; row < ids.length && row < first + 3; ++row) {
            int rowY = y + 4 + (row - first) * rowH;
            if (row == index) {
                this.drawHighlightBox(x + 3, rowY, w - 6, rowH);
            }
            this.setColor(0xFFFFFF);
            this.drawText(this.items.names[ids[row]].toString(), x + 8, rowY + 2, Graphics.TOP | Graphics.LEFT);
        }
        if (index >= 0 && index < ids.length) {
            this.items.loadItem(this, ids[index]);
            this.setColor(0xFFFFFF);
            this.drawWrappedText(this.items.description, x + 8, y + 8 + 3 * rowH, w - 16);
        }
    }

    // number in digit sprites, with an optional icon (-1 none); style 0 draws right of x, other
    // styles end at x; special picks the second digit font. Returns the width drawn.
    int drawNumber(int icon, boolean special, int x, int y, int value, int style) {
        int digits = special ? this.profile.spriteIds[50] : this.battle.digitSprite;
        int digitW = this.imageInfo.widths[digits];
        int width = 0;
        int posX = x;
        if (style == 0) {
            if (icon >= 0) {
                this.drawSprite(null, icon, this.stateTimer % this.imageInfo.frameCounts[icon] + 1, posX, y, 0, 0);
                posX += this.imageInfo.widths[icon] + 2;
                width += this.imageInfo.widths[icon] + 2;
            }
            for (int rest = value; rest >= 10; rest /= 10) {
                posX += digitW + 1;
            }
            do {
                this.drawSprite(null, digits, value % 10 + 1, posX, y, 0, 0);
                width += digitW + 1;
                value /= 10;
                posX -= digitW + 1;
            } while (value > 0);
        } else {
            do {
                posX -= digitW;
                this.drawSprite(null, digits, value % 10 + 1, posX, y, 0, 0);
                --posX;
                width += digitW + 1;
                value /= 10;
            } while (value > 0);
            if (icon >= 0) {
                posX -= this.imageInfo.widths[icon] + 1;
                this.drawSprite(null, icon, this.stateTimer % this.imageInfo.frameCounts[icon] + 1, posX, y, 0, 0);
                width += this.imageInfo.widths[icon] + 1;
            }
        }
        return width;
    }

    int drawPlainNumber(int icon, int x, int y, int value, int style) {
        return this.drawNumber(icon, false, x, y, value, style);
    }

    // draws the separator (frame 11 of the digit font) and returns its width
    int drawSeparator(int x, int y) {
        int digits = this.battle.digitSprite;
        this.drawSprite(null, digits, 11, x, y, 0, 0);
        return this.imageInfo.widths[digits];
    }

    // the status panel's exp bar, in 6-pixel segments
    int getBarSegments() {
        return 10;
    }

    // ===== dialogs, messages, floating texts =====

    void drawDialog(String text, boolean buttons) {
        int w = this.screenWidth - (this.screenWidth >> 3);
        String[] rows = this.wrapText(text, w - 16);
        int h = rows.length * (this.fontHeight + 2) + 16;
        int x = this.screenWidth - w >> 1;
        int y = this.screenHeight - h >> 1;
        this.resetClip(false);
        this.drawFrame(x, y, w, h);
        this.graphics.setColor(0xFFFFFF);
        for (int i = 0; i < rows.length; ++i) {
            this.graphics.drawString(rows[i], x + 8, y + 8 + i * (this.fontHeight + 2), Graphics.TOP | Graphics.LEFT);
        }
    }

    void showMessage(String text) {
        this.drawDialog(text, true);
    }

    // battle notice ("英雄发起了进攻", "无法逃跑" ...): a white floating line, centred in the upper screen
    void showWarning(String text) {
        this.addFloatText(text, 0xFFFFFF, this.screenWidth - this.font.stringWidth(text) >> 1, this.screenHeight >> 2);
    }

    // an action's effect on unit (the HP/MP changes float above it)
    void showAction(String[] lines, int unit) {
        this.applyStats(lines, unit, false, true);
    }

    // lines[0] names stats (comma-terminated, /Att names) and lines[3] holds their changes (expressions)
    // in the same order; relative (an item's percentFlag): a change is percent of the unit's maximum
    // (pivotY); HP and MP stay within 0 and their top, and with show their changes float above the unit
    void applyStats(String[] lines, int unit, boolean relative, boolean show) {
        String keys = lines[0];
        String values = lines[3];
        while (keys.length() > 0 && keys.indexOf(",") >= 0 && values.indexOf(",") >= 0) {
            String key = keys.substring(0, keys.indexOf(","));
            int change = this.evaluateExpr(values.substring(0, values.indexOf(",")));
            keys = keys.substring(keys.indexOf(",") + 1);
            values = values.substring(values.indexOf(",") + 1);
            for (int stat = 0; stat < this.statNames.length; ++stat) {
                if (this.statNames[stat].equals(key)) {
                    if (relative) {
                        change = this.battle.pivotY[unit][stat] * change / 100;
                    }
                    this.battle.stats[unit][stat] += change;
                    if (stat == 0 || stat == 1) {
                        this.battle.stats[unit][stat] = Math.max(0, Math.min(this.battle.pivotY[unit][stat], this.battle.stats[unit][stat]));
                        if (show && change != 0) {
                            this.showFloatColor(unit, (change > 0 ? key + "+" : key) + change, change > 0 ? 0xFF00FF00 : -65536);
                        }
                    }
                    break;
                }
            }
        }
    }

    // a skill's effect on unit: lines as in showAction, plus damage (negative: harm) to HP, shown
    // as the floating number, with the critical-hit prefix when crit
    void showActionFull(String[] lines, int unit, boolean flag, int damage, int kind, int cost, boolean crit, SkillEntry skill) {
        this.showAction(lines, unit);
        if (damage != 0) {
            if (skill.targetSide == 1) {
                damage = Math.min(-1, damage);
            }
            this.battle.stats[unit][0] = Math.max(0, Math.min(this.battle.pivotY[unit][0], this.battle.stats[unit][0] + damage));
            String text = damage > 0 ? "+" + damage : String.valueOf(-damage);
            this.addFloat(unit, crit ? this.critPrefix + text : text);
        }
    }

    // an item used in battle: effect is its percentFlag (percent values), as in the field menu
    void showItemAction(String[] lines, int unit, boolean effect) {
        this.applyStats(lines, unit, effect, true);
    }

    void addFloat(int unit, String text) {
        this.showFloatColor(unit, text, -65536);
    }

    void showFloatColor(int unit, String text, int color) {
        FloatText ft = new FloatText();
        ft.text = text;
        ft.color = color;
        ft.x = this.battle.posX[unit];
        ft.y = this.battle.posY[unit] - (this.fontHeight << 1);
        this.floatTexts.addElement(ft);
    }

    void addFloatText(String text, int color, int x, int y) {
        FloatText ft = new FloatText();
        ft.text = text;
        ft.color = color;
        ft.x = x;
        ft.y = y;
        this.floatTexts.addElement(ft);
    }

    void showShopDialog(String itemName) {
        this.drawDialog("\u662f\u5426\u8d2d\u4e70" + itemName + "\uff1f", true);
    }

    void showSmsPrompt(String text, int price) {
        this.drawDialog(text + "(" + price + "\u5143)", true);
    }

    // wraps text for the title-menu text pages (textLines, textLineCount, scrollStart, visibleRows)
    void setWrappedLines(String text, int width) {
        this.textLines = this.wrapText(text, width);
        this.textLineCount = this.textLines.length;
        this.scrollStart = 0;
        int y = this.screenHeight >> 4;
        int top = (this.screenHeight >> 5) + this.fontHeight + 6;
        int h = this.screenHeight - top - (y << 1) - (y >> 1);
        this.visibleRows = Math.max(1, (h - 8) / (this.fontHeight + 2));
    }

    void scrollUp() {
        if (this.scrollStart > 0) {
            --this.scrollStart;
        }
    }

    void scrollDown() {
        if (this.scrollStart + this.visibleRows < this.textLineCount) {
            ++this.scrollStart;
        }
    }

    boolean canScrollUp() {
        return this.scrollStart > 0;
    }

    boolean canScrollDown() {
        return this.scrollStart + this.visibleRows < this.textLineCount;
    }

    // status text entry (line 0 = the fps line, shown when /Var asks for it)
    void setEntry(String text, int line) {
        if (line == 0 && this.showFps) {
            this.statusText = text;
        }
    }

    // repaints the map under a screen effect
    void redrawAll() {
        if (this.gameState == 300 && this.scene != null) {
            this.scene.update();
        }
    }

    // splits text into lines no wider than width; '\n' starts a new line
    private String[] wrapText(String text, int width) {
        Vector rows = new Vector();
        StringBuffer row = new StringBuffer();
        int rowWidth = 0;
        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                rows.addElement(row.toString());
                row = new StringBuffer();
                rowWidth = 0;
                continue;
            }
            int chWidth = this.font.charWidth(ch);
            if (rowWidth + chWidth > width && row.length() > 0) {
                rows.addElement(row.toString());
                row = new StringBuffer();
                rowWidth = 0;
            }
            row.append(ch);
            rowWidth += chWidth;
        }
        if (row.length() > 0 || rows.size() == 0) {
            rows.addElement(row.toString());
        }
        String[] result = new String[rows.size()];
        rows.copyInto(result);
        return result;
    }

    // ===== life cycle =====

    // GameCanvas2.run, when the canvas size changes: sizes of the map buffer
    void initBuffer() {
        this.bufferWidth = (this.screenWidth / this.tileWidth + 2) * this.tileWidth;
        this.bufferHeight = (this.screenHeight / this.tileHeight + 2) * this.tileHeight;
        this.rightEdgeOffset = this.bufferWidth - this.tileWidth;
        this.bottomEdgeOffset = this.bufferHeight - this.tileHeight;
        this.offscreen = null;
        this.clipChanged = true;
    }

    // GameLoop state 0, before /Var: tables the loaders fill
    void initData() {
        this.images = new MapData();
        this.imageInfo = new TableData();
        this.dropTables = new short[3][];
        this.offsetUnit = this.tileWidth;
        this.offsetScale = 1;
        this.sortInterval = 1;
        this.lastSaveSlot = 2;
        this.saveSlotNames = new String[this.lastSaveSlot + 1];
        ResourceLoader.fillArray(this.saveSlotNames, "\u7a7a\u5b58\u6863");
        this.fadeMax = 8;
        this.barTotal = 100;
        this.frameTime = 66;
        this.trackLoops = -1;
        this.menuTrack = "sound1.mid";
    }

    // GameLoop state 0, after /Var
    void applyConfig() {
        this.menuScale = this.cjkWidth;
        this.currentTrack = this.startTrack;
        // the menu tabs: the career tab only in the version with the alternative goods
        this.menuCount = this.altItems ? 6 : 5;
        this.initBuffer();
    }

    // new game (GameLoop2 at first start, KeyHandler before a slot is loaded, BattleController on a lost
    // battle, before reloadMap): the values a slot load restores (ResourceLoader.loadSavedGame) at their
    // start point from /Var. At first start battle, eventVars and eventRan are not loaded yet (null).
    // The hero joins and is placed on the start map when loadSavedGame loads it (addNpc); the Npc table
    // (professions, equipment) is read anew by GameStarter.run (loadNpcs)
    void resetState() {
        this.currentMapId = this.startMap;
        this.currentCharId = this.startCharId;
        this.currentFrame = 0;
        this.playerX = 0;
        this.playerY = 0;
        // the bag: the start gold and one of each start item
        this.bagItemIds = new short[0];
        this.bagItemCounts = new int[0];
        this.addItem(this.getGoldItemId(), this.startGold);
        for (int i = 0; this.startItems != null && i < this.startItems.length; ++i) {
            this.addItem(this.startItems[i], 1);
        }
        // the event state: map changes, variables (opcode 16), page states, map marks (opcode 19) and
        // screen switches (opcode 20)
        this.eventList.removeAllElements();
        for (int i = 0; this.eventVars != null && i < this.eventVars.length; ++i) {
            this.eventVars[i] = 0;
        }
        for (int i = 0; this.eventRan != null && i < this.eventRan.length; ++i) {
            this.eventRan[i] = 0;
        }
        this.mapFlags = new Hashtable();
        for (int i = 0; i < this.effectFlags.length; ++i) {
            this.effectFlags[i] = false;
        }
        this.saveFlag = 0;
        // no party, every row as initFight leaves it
        if (this.battle != null && this.battle.stats != null) {
            for (int i = 0; i < this.battle.unitIds.length; ++i) {
                this.battle.unitIds[i] = -1;
                fillIntArray(this.battle.stats[i], 0);
                fillIntArray(this.battle.pivotY[i], 0);
            }
        }
    }

    // map, left soft key: back to the title menu holding the game (hasSave), whose Continue restores these image flags (GameStarter)
    void returnToTitle() {
        int count = this.images.ids.length;
        this.savedFlags = new boolean[count];
        for (int i = 0; i < count; ++i) {
            this.savedFlags[i] = this.images.needed[i];
        }
        count = this.imageInfo.resourceIds.length;
        this.savedOpen = new boolean[count];
        for (int i = 0; i < count; ++i) {
            this.savedOpen[i] = this.imageInfo.entries[i] != null;
        }
        this.hasSave = true;
        this.menuIndex = 0;
        this.subState = 0;
        this.gameState = 100;
    }

    // game over (a battle lost): the new game that resetState has set up is loaded from its start map
    void reloadMap() {
        this.hasSave = false;
        this.loadPending = true;
        this.gameState = 200;
    }

    // end of ResourceLoader.loadSavedGame (a new game or a slot): no event page of the game that was
    // left (the title taken mid-page, a lost battle) runs on in the loaded one
    void resetEventRunner() {
        this.queueCount = 0;
        this.queueHead = 0;
        this.pc = 0;
        this.charPos = 0;
        this.shortPos = 0;
        this.intPos = 0;
        this.strPos = 0;
        this.waitMs = 0;
        this.idleFrames = 0;
    }

    // saves live in the record store "Save", record slot + 1 holding slot `slot` (empty record = empty slot)
    void loadRmsData() {
        this.slotData = new byte[this.lastSaveSlot + 1][];
        this.slotLengths = new int[this.lastSaveSlot + 1];
        try {
            RecordStore store = RecordStore.openRecordStore("Save", true);
            for (int slot = 0; slot <= this.lastSaveSlot && slot < store.getNumRecords(); ++slot) {
                this.slotData[slot] = store.getRecord(slot + 1);
                this.slotLengths[slot] = this.slotData[slot] == null ? 0 : this.slotData[slot].length;
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            System.out.println("loadRMS:" + e.toString());
        }
    }

    // slot names of the title load page and the field menu's save page: map title and "[saved time]"
    void loadSaveSlots() {
        this.loadRmsData();
        for (int slot = 0; slot <= this.lastSaveSlot; ++slot) {
            this.saveSlotNames[slot] = "\u7a7a\u5b58\u6863";
            if (this.slotLengths[slot] > 4) {
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.slotData[slot]));
                    in.readInt();
                    Calendar time = Calendar.getInstance();
                    time.setTime(new Date(in.readLong()));
                    StringBuffer title = new StringBuffer();
                    for (int length = in.readInt(); length > 0; --length) {
                        title.append(in.readChar());
                    }
                    this.saveSlotNames[slot] = title.append("[").append(time.get(Calendar.MONTH) + 1).append("-").append(time.get(Calendar.DAY_OF_MONTH))
                        .append(" ").append(time.get(Calendar.HOUR_OF_DAY)).append(":").append(time.get(Calendar.MINUTE) / 10).append(time.get(Calendar.MINUTE) % 10).append("]").toString();
                } catch (IOException e) {
                    System.out.println("readRMS:" + e.toString());
                }
            }
            this.slotData[slot] = null;
        }
    }

    // writes the game in the layout ResourceLoader.loadSavedGame reads back; a store that refuses it leaves menu page 30
    void saveRmsData(int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(slot);
            out.writeLong(System.currentTimeMillis());
            out.writeInt(this.mapTitle.length());
            out.writeChars(this.mapTitle);
            int count = this.bagItemIds == null ? 0 : this.bagItemIds.length;
            out.writeShort(count);
            for (int i = 0; i < count; ++i) {
                out.writeShort(this.bagItemIds[i]);
                out.writeInt(this.bagItemCounts[i]);
            }
            out.writeShort(this.eventList.size());
            for (int i = 0; i < this.eventList.size(); ++i) {
                TileData data = (TileData) this.eventList.elementAt(i);
                out.writeShort(data.mapId);
                out.writeShort(data.spriteIndex);
                out.writeByte(data.type);
                out.writeShort(data.spriteId);
                out.writeBoolean(data.hasPosition);
                out.writeShort(data.targetMapId);
                out.writeShort(data.offsetX);
                out.writeShort(data.offsetY);
                out.writeShort(data.offsetZ);
            }
            out.writeShort(this.currentMapId);
            out.writeShort(this.countActiveNpcs());
            for (int i = 0; i < this.battle.partySize; ++i) {
                if (this.battle.unitIds[i] >= 0) {
                    out.writeShort(this.battle.unitIds[i]);
                }
            }
            out.writeShort(this.currentFrame);
            short player = this.sprites.playerSlot;
            out.writeShort(this.sprites.offsetX[player]);
            out.writeShort(this.sprites.offsetY[player]);
            out.writeShort(this.sprites.offsetZ[player]);
            out.writeInt(this.eventVars.length);
            out.write(this.eventVars);
            for (int i = 0; i < this.battle.unitIds.length; ++i) {
                out.writeShort(this.battle.unitIds[i]);
                for (int j = 0; j < this.battle.stats[i].length; ++j) {
                    out.writeInt(this.battle.stats[i][j]);
                    out.writeInt(this.battle.pivotY[i][j]);
                }
            }
            int groups = this.npcTable.ids.length;
            out.writeInt(groups);
            for (int i = 0; i < groups; ++i) {
                out.writeShort(i);
                out.writeShort(this.npcTable.professionId[i]);
                out.writeShort(this.npcTable.currentState[i]);
                out.writeShort(this.npcTable.imageId[i]);
                out.writeBoolean(this.npcTable.visible[i]);
                short[] list = this.npcTable.slotIds[i];
                out.writeShort(list == null ? 0 : list.length);
                for (int j = 0; list != null && j < list.length; ++j) {
                    out.writeShort(list[j]);
                }
                list = this.npcTable.secondaryList[i];
                out.writeShort(list == null ? 0 : list.length);
                for (int j = 0; list != null && j < list.length; ++j) {
                    out.writeShort(list[j]);
                }
                out.writeShort(this.npcTable.statBonus[i] == null ? 0 : this.statNames.length);
                for (int j = 0; this.npcTable.statBonus[i] != null && j < this.statNames.length; ++j) {
                    out.writeInt(this.npcTable.statBonus[i][j]);
                    out.writeInt(this.npcTable.weights[i][j]);
                }
            }
            out.writeShort(this.playerX);
            out.writeShort(this.playerY);
            for (int i = 0; i < groups; ++i) {
                if (this.npcTable.flags[i] == 0) {
                    for (int j = 0; j < this.statNames.length; ++j) {
                        out.writeInt(this.npcTable.extras[i][j]);
                    }
                }
            }
            for (int i = 0; i < this.effectFlags.length; ++i) {
                out.writeBoolean(this.effectFlags[i]);
            }
            out.writeByte(this.saveFlag);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("Save", true);
            try {
                while (store.getNumRecords() <= slot) {
                    store.addRecord(null, 0, 0);
                }
                store.setRecord(slot + 1, data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
            this.loadSaveSlots();
        } catch (Exception e) {
            System.out.println("saveRMS:" + e.toString());
            this.menuState = 30;
        }
    }

    // intro: GameScreen pages first (introState 1..3), then the logo (4)
    void startIntro(int stage) {
        this.introState = 1;
        this.timer = 0;
        GameScreen.getInstance().setState(stage);
    }

    // loading bar: total and step of the bar drawn in gameState 200
    void startProgress(int total, int step) {
        this.barTotal = total;
        this.progressStep = step;
        this.progressTarget = 0;
        this.progress = 0;
    }

    void stepProgress() {
        this.progressTarget = Math.min(this.barTotal, this.progressTarget + this.progressStep);
    }

    void finishProgress() {
        this.progressTarget = this.barTotal;
    }

    // the mall (\u5546\u57ce): the SMS goods, the exchange and the gold shop tabs
    void openMall(Object menu) {
        this.tabMax = 2;
        this.tabIndex = 0;
        this.tabRow = 0;
        this.rowMax = this.getItemIds().length - 1;
        this.menuState = 7;
    }

    // ===== items, inventory, shop, SMS =====

    int findItemIdByName(String name) {
        for (int i = 0; i < this.items.names.length; ++i) {
            if (this.items.names[i] != null && this.items.names[i].toString().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    // the bag: item ids and their counts side by side in bagItemIds / bagItemCounts, as the save holds them
    int getItemCount(int id) {
        for (int i = 0; i < this.bagItemIds.length; ++i) {
            if (this.bagItemIds[i] == id) {
                return this.bagItemCounts[i];
            }
        }
        return 0;
    }

    // id < 0 is an empty slot: the bench and the equipment give back what they hold
    void addItem(int id, int count) {
        if (id < 0) {
            return;
        }
        int i = 0;
        while (i < this.bagItemIds.length && this.bagItemIds[i] != id) {
            ++i;
        }
        if (i == this.bagItemIds.length) {
            short[] ids = new short[i + 1];
            int[] counts = new int[i + 1];
            System.arraycopy(this.bagItemIds, 0, ids, 0, i);
            System.arraycopy(this.bagItemCounts, 0, counts, 0, i);
            ids[i] = (short) id;
            this.bagItemIds = ids;
            this.bagItemCounts = counts;
        }
        this.bagItemCounts[i] += count;
    }
    // shop tab 0: the SMS goods, row by row as GameStateMachine and BattleController check them by name
    // (of the alternative goods rows 2, 4, 6, 7 and 9 are checked by name, the others are the first goods
    // and 超值礼包); goods not in /Item.Orz are left out
    int[] getItemIds() {
        String[] goods = {"\u5feb\u4e50\u5927\u793c\u5305", "\u300a\u788e\u788e\u795e\u529f\u300b", "\u5927\u96d5\u7684\u724c\u7167", "\u8239\u592b\u7684\u65e7\u8239\u7968", "\u300a\u6613\u7b4b\u7ecf\u300b", "\u7ecf\u9a8c\u53cc\u500d"};
        if (this.altItems) {
            goods = new String[] {goods[0], goods[1], "4\u500d\u7ecf\u9a8c", goods[4], "\u9ec4\u91d1\u98de\u9f99", goods[5], "\u7acb\u523b\u534710\u7ea7", "\u91c7\u96c6\u7cbe\u7075", "\u8d85\u503c\u793c\u5305", "\u65e0\u654c\u4f5c\u5f0a\u7ec4\u5408"};
        }
        Vector ids = new Vector();
        for (int i = 0; i < goods.length; ++i) {
            int id = this.findItemIdByName(goods[i]);
            if (id >= 0) {
                ids.addElement(new Integer(id));
            }
        }
        int[] list = new int[ids.size()];
        for (int i = 0; i < list.length; ++i) {
            list[i] = ((Integer) ids.elementAt(i)).intValue();
        }
        return list;
    }

    // shop tab 1: the exchange goods, the equipment bought with the exchange currency (items.lastItem)
    int[] getItemCounts() {
        Vector ids = new Vector();
        for (int id = 0; id < this.items.ids.length; ++id) {
            if (this.items.kinds[id] == 0) {
                ids.addElement(new Integer(id));
            }
        }
        int[] list = new int[ids.size()];
        for (int i = 0; i < list.length; ++i) {
            list[i] = ((Integer) ids.elementAt(i)).intValue();
        }
        return list;
    }

    // shop gold tab: the items /Var lists for sale
    int[] getShopItems() {
        return this.shopItems;
    }

    // items held that can be used (consumables, kind 1); mode 1 is the battle's item list
    int[] getUsableItems(int mode) {
        Vector ids = new Vector();
        for (int i = 0; i < this.bagItemIds.length; ++i) {
            if (this.bagItemCounts[i] > 0 && this.items.kinds[this.bagItemIds[i]] == 1) {
                ids.addElement(new Integer(this.bagItemIds[i]));
            }
        }
        int[] list = new int[ids.size()];
        for (int i = 0; i < list.length; ++i) {
            list[i] = ((Integer) ids.elementAt(i)).intValue();
        }
        return list;
    }

    // the equipment held (first item page; on the bench the partner of a refining item)
    int[] getHeldEquipment() {
        Vector ids = new Vector();
        for (int i = 0; i < this.bagItemIds.length; ++i) {
            if (this.bagItemCounts[i] > 0 && this.items.kinds[this.bagItemIds[i]] == 0) {
                ids.addElement(new Integer(this.bagItemIds[i]));
            }
        }
        int[] list = new int[ids.size()];
        for (int i = 0; i < list.length; ++i) {
            list[i] = ((Integer) ids.elementAt(i)).intValue();
        }
        return list;
    }

    // items held, other than equipment, with attribute bit (0 alchemy material, refineFlag refining item)
    int[] filterItems(int bit) {
        Vector ids = new Vector();
        for (int i = 0; i < this.bagItemIds.length; ++i) {
            int id = this.bagItemIds[i];
            if (this.bagItemCounts[i] > 0 && this.items.kinds[id] != 0 && this.items.hasFlag(id, (byte) bit)) {
                ids.addElement(new Integer(id));
            }
        }
        int[] list = new int[ids.size()];
        for (int i = 0; i < list.length; ++i) {
            list[i] = ((Integer) ids.elementAt(i)).intValue();
        }
        return list;
    }

    // the equipment held that goes into slot (items.targetType)
    int[] getSlotItems(int slot) {
        Vector ids = new Vector();
        for (int i = 0; i < this.bagItemIds.length; ++i) {
            int id = this.bagItemIds[i];
            if (this.bagItemCounts[i] > 0 && this.items.kinds[id] == 0 && this.items.targetType[id] == slot) {
                ids.addElement(new Integer(id));
            }
        }
        int[] list = new int[ids.size()];
        for (int i = 0; i < list.length; ++i) {
            list[i] = ((Integer) ids.elementAt(i)).intValue();
        }
        return list;
    }

    // the item pages, drawn with the tab icons the bench uses for the same lists: 0 equipment,
    // 1 materials, 2 the other items (not the money), 3 refining items
    int[] getPageIds(int page) {
        if (page == 0) {
            return this.getHeldEquipment();
        }
        if (page == 1) {
            return this.filterItems(0);
        }
        if (page == 3) {
            return this.filterItems(this.items.refineFlag);
        }
        Vector ids = new Vector();
        for (int i = 0; i < this.bagItemIds.length; ++i) {
            int id = this.bagItemIds[i];
            if (this.bagItemCounts[i] > 0 && id != this.getGoldItemId() && this.items.kinds[id] != 0
                    && !this.items.hasFlag(id, (byte) 0) && !this.items.hasFlag(id, this.items.refineFlag)) {
                ids.addElement(new Integer(id));
            }
        }
        int[] list = new int[ids.size()];
        for (int i = 0; i < list.length; ++i) {
            list[i] = ((Integer) ids.elementAt(i)).intValue();
        }
        return list;
    }
    // the item's type icon: a /MenuUI index in items.descriptions, 0 = none
    int getItemTypeIcon(int id) {
        int icon = this.items.typeIcons[id];
        return icon > 0 ? this.profile.spriteIds[icon] : -1;
    }

    // takes count of item id out of the bag (an item used or put on the bench, money paid)
    void removeItem(int id, int count) {
        for (int i = 0; i < this.bagItemIds.length; ++i) {
            if (this.bagItemIds[i] == id) {
                this.bagItemCounts[i] = Math.max(0, this.bagItemCounts[i] - count);
                return;
            }
        }
    }

    // battle command 商城: opens the battle shop (phase 9) on its first tab
    void openBattleShop(int[] ids) {
        this.tabIndex = 0;
        this.listCursor = 0;
        this.subCursor = 0;
        this.menuMax = this.getItemIds().length - 1;
        this.phase = 9;
    }

    // the currency: the primary item (gold)
    int getGoldItemId() {
        return this.goldItemId;
    }
    int getGold() { return this.getItemCount(this.getGoldItemId()); }
    // messages already paid towards the SMS goods of row (the map's purchases keep rows 2 and 3 so)
    int getCost(int row) {
        return this.readCount(row);
    }
    // equips item id from the item list on npc member, in the item's own slot
    void equipItem(int member, int id) {
        this.equipInSlot(member, id, this.items.targetType[id]);
    }

    // takes off what npc member wears in slot, back into the bag
    void unequipItem(int member, int slot) {
        this.addItem(this.npcTable.slotIds[member][slot], 1);
        this.npcTable.slotIds[member][slot] = -1;
        this.refreshStats();
    }
    // an opened item (openFlag) adds its amount of item id (the money)
    void applyEffect(int id, int amount, boolean flag) {
        this.addItem(id, amount);
    }

    // an item's effect on party slot member in the field menu (texts as lines of applyStats, the values
    // already worked out by formatStatText); relative (percentFlag) values are percent of the maximum
    void applyStatTexts(String[] texts, int member, boolean relative) {
        this.applyStats(texts, member, relative, false);
    }

    // the comma-terminated values of an item, each worked out for party slot member
    String formatStatText(String text, int member) {
        StringBuffer result = new StringBuffer();
        while (text.length() > 0) {
            int end = text.indexOf(",");
            result.append(this.evaluateExpr(this.substituteVars(text.substring(0, end), member))).append(',');
            text = text.substring(end + 1);
        }
        return result.toString();
    }
    // a drop names the item itself
    int pickRandomItem(int id) {
        return id;
    }

    // battle spoils (items and gold) go into the inventory
    void addSpoil(int id, int count, boolean gold) {
        this.addItem(id, count);
    }
    // loot of opcode 15 and the hidden bonus: into the bag, with its name rising at x, y
    void grantItem(int x, int y, int id, int count, int source) {
        this.addItem(id, count);
        this.addFloatText(this.items.names[id] + " x " + count, 0xFFFFFF, x, y);
    }
    // opcode 18: the whole count of item from is moved onto item to
    void transfer(int from, int to) {
        int count = this.getItemCount(from);
        this.removeItem(from, count);
        this.addItem(to, count);
    }
    // SMS purchase counters (messages sent so far towards one item): record `slot` + 1 of their own store
    // (slot 0 and up: the field menu's mall counts its SMS goods by row)
    int readCount(int slot) {
        int value = 0;
        try {
            RecordStore store = RecordStore.openRecordStore("SmsCount", true);
            if (store.getNumRecords() > slot) {
                byte[] data = store.getRecord(slot + 1);
                value = (data[0] & 255) << 24 | (data[1] & 255) << 16 | (data[2] & 255) << 8 | data[3] & 255;
            }
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        return value;
    }

    void setCount(int value, int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore("SmsCount", true);
            while (store.getNumRecords() <= slot) {
                store.addRecord(new byte[4], 0, 4);
            }
            byte[] data = {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
            store.setRecord(slot + 1, data, 0, 4);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    // the number of the paid SMS service
    static final String SMS_NUMBER = "10660000";

    // one paid message with the purchase code ("12" mount, "13" ticket) at price yuan, while paint
    // shows the smsSending overlay; true only when the message went out
    boolean sendSmsReward(String code, int price) {
        this.smsSending = true;
        this.canvas2.repaint();
        this.canvas2.serviceRepaints();
        boolean sent = KeyHandler.sendSms(SMS_NUMBER, code);
        this.smsSending = false;
        return sent;
    }

    // title SMS pages 600/610: the activation message (code "10")
    boolean sendSmsCode() {
        return KeyHandler.sendSms(SMS_NUMBER, "10");
    }

    // ===== battle, skills, stats =====

    SkillEntry getSkill(int id) {
        return this.skills[id];
    }

    // skills of unit's profession learned by level (a skill is learned at the level in its learnLevel)
    int[] getSkillsFor(int unit, int level) {
        Marker marker = this.getProfession(this.npcTable.professionId[unit], level);
        int count = 0;
        for (int i = 0; i < marker.skillIds.length; ++i) {
            if (this.getSkill(marker.skillIds[i]).learnLevel <= level) {
                ++count;
            }
        }
        int[] ids = new int[count];
        count = 0;
        for (int i = 0; i < marker.skillIds.length; ++i) {
            if (this.getSkill(marker.skillIds[i]).learnLevel <= level) {
                ids[count++] = marker.skillIds[i];
            }
        }
        return ids;
    }

    // profession's record of /Profession at level (1..maxLevel): maxLevel = top level, skillIds = its skills,
    // stats = the stats at that level, nextProfessions = the professions it can change to
    Marker getProfession(int profession, int level) {
        Marker marker = new Marker();
        try {
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/Profession"));
            int count = in.readShort();
            for (int p = 0; p < count; ++p) {
                short id = in.readShort();
                StringBuffer name = new StringBuffer();
                for (int n = in.readByte(); n > 0; --n) {
                    name.append(in.readChar());
                }
                int[] skills = new int[in.readShort()];
                for (int i = 0; i < skills.length; ++i) {
                    skills[i] = in.readShort();
                }
                int levels = in.readShort();
                int[] stats = new int[this.statNames.length];
                int at = Math.max(1, Math.min(levels, level)) - 1;
                for (int stat = 0; stat < stats.length; ++stat) {
                    boolean wide = stat == 0 || stat == 1 || stat == 14;
                    for (int l = 0; l < levels; ++l) {
                        int value = wide ? in.readInt() : in.readShort();
                        if (l == at) {
                            stats[stat] = value;
                        }
                    }
                }
                int[] next = new int[in.readShort()];
                for (int i = 0; i < next.length; ++i) {
                    next[i] = in.readShort();
                }
                if (id == profession) {
                    marker.professionId = id;
                    marker.text = name.toString();
                    marker.maxLevel = levels;
                    marker.skillIds = skills;
                    marker.stats = stats;
                    marker.nextProfessions = next;
                    break;
                }
            }
            in.close();
        } catch (IOException e) {
        }
        return marker;
    }

    // party members' top stats (pivotY) from their profession at their level plus the stat values of what
    // they wear (percent of the profession's value with the item's percentFlag); the current stats other
    // than HP and MP move with their top; level and exp stay
    void refreshStats() {
        for (int i = 0; i < this.battle.partySize; ++i) {
            int unit = this.battle.unitIds[i];
            if (unit >= 0) {
                Marker marker = this.getProfession(this.npcTable.professionId[unit], this.battle.stats[i][13]);
                int[] top = new int[marker.stats.length];
                System.arraycopy(marker.stats, 0, top, 0, top.length);
                for (int slot = 0; slot < this.npcTable.slotIds[unit].length; ++slot) {
                    short id = this.npcTable.slotIds[unit][slot];
                    if (id >= 0) {
                        this.items.loadItem(this, id);
                        for (int stat = 0; stat < top.length; ++stat) {
                            if (this.items.currentStatValues[stat].length() > 0) {
                                int value = this.evaluateExpr(this.items.currentStatValues[stat]);
                                top[stat] += this.items.hasFlag(id, this.items.percentFlag) ? marker.stats[stat] * value / 100 : value;
                            }
                        }
                    }
                }
                for (int stat = 0; stat < top.length; ++stat) {
                    if (stat != 13 && stat != 14) {
                        if (stat > 1) {
                            this.battle.stats[i][stat] += top[stat] - this.battle.pivotY[i][stat];
                        }
                        this.battle.pivotY[i][stat] = top[stat];
                    }
                }
            }
        }
    }
    // the class check: items.allowedProfessions lists the professions that may equip the item, empty = all
    boolean canEquip(int hero, int id) {
        byte[] classes = this.items.allowedProfessions[id];
        if (classes == null || classes.length == 0) {
            return true;
        }
        for (int i = 0; i < classes.length; ++i) {
            if (classes[i] == this.npcTable.professionId[hero]) {
                return true;
            }
        }
        return false;
    }

    // equips item id on npc member in slot: it leaves the bag, what it replaces goes back
    void equipInSlot(int member, int id, int slot) {
        this.addItem(this.npcTable.slotIds[member][slot], 1);
        this.removeItem(id, 1);
        this.npcTable.slotIds[member][slot] = (short) id;
        this.refreshStats();
    }

    // the exchange tab: the goods of row for their price in items.lastItem
    void applySkill(int row) {
        int id = this.getItemCounts()[row];
        this.removeItem(this.items.lastItem, this.items.costs[id]);
        this.addItem(id, 1);
    }

    // buys the SMS goods of row through the SMS service, one message a press (code "1" + row, as the
    // map sends "12" / "13" for rows 2 / 3): 1 when the last message went out and the goods and a gift
    // item are granted, 0 when the send failed, -1 while more messages are due
    int tryEvent(int row) {
        if (!this.sendSmsReward(String.valueOf(10 + row), this.perBuy)) {
            return 0;
        }
        ++this.costPaid;
        if (this.costPaid < this.requiredCount) {
            this.setCount(this.costPaid, row);
            this.needsConfirm = true;
            return -1;
        }
        this.setCount(0, row);
        int id = this.getItemIds()[row];
        this.addItem(id, 1);
        this.addItem(this.items.lastItem, 1);
        this.expMultiplier = this.heldMultiplier();
        if (id == this.findItemIdByName("\u7acb\u523b\u534710\u7ea7")) {
            this.raiseLevels(10);
        }
        return 1;
    }

    // the multiplier that the SMS goods held (4倍经验, 无敌作弊组合) give, four times for each: set when one is
    // bought and when a game is loaded or started (the save has no field for it)
    int heldMultiplier() {
        return 1 << 2 * (this.getItemCount(this.findItemIdByName("4\u500d\u7ecf\u9a8c"))
                + this.getItemCount(this.findItemIdByName("\u65e0\u654c\u4f5c\u5f0a\u7ec4\u5408")));
    }

    // each member rises by levels, to their profession's top level at most, as by level-ups in battle: the
    // level's stats, full HP and MP (the skills of a level come with it, getSkillsFor)
    void raiseLevels(int levels) {
        boolean[] raised = new boolean[this.battle.partySize];
        for (int i = 0; i < this.battle.partySize; ++i) {
            int unit = this.battle.unitIds[i];
            if (unit >= 0) {
                Marker marker = this.getProfession(this.npcTable.professionId[unit], this.battle.stats[i][13]);
                int level = Math.min(marker.maxLevel, this.battle.stats[i][13] + levels);
                raised[i] = level > this.battle.stats[i][13];
                this.battle.stats[i][13] = level;
            }
        }
        this.refreshStats();
        for (int i = 0; i < this.battle.partySize; ++i) {
            if (raised[i]) {
                this.battle.stats[i][0] = this.battle.pivotY[i][0];
                this.battle.stats[i][1] = this.battle.pivotY[i][1];
            }
        }
    }
    // the stat names (/Att) in expr replaced by unit's current values
    String substituteVars(String expr, int unit) {
        for (int stat = 0; stat < this.statNames.length; ++stat) {
            String name = this.statNames[stat];
            int at;
            while (name.length() > 0 && (at = expr.indexOf(name)) >= 0) {
                expr = expr.substring(0, at) + this.battle.stats[unit][stat] + expr.substring(at + name.length());
            }
        }
        return expr;
    }

    // integer expression of /Skill and /Item strings: numbers (with a leading -) joined by + - * /,
    // * and / before + and -
    int evaluateExpr(String expr) {
        int sum = 0;
        int term = 0;
        char op = '+';
        int i = 0;
        int n = expr.length();
        while (i < n) {
            boolean negative = false;
            while (i < n && (expr.charAt(i) == '-' || expr.charAt(i) == ' ')) {
                negative ^= expr.charAt(i) == '-';
                ++i;
            }
            int number = 0;
            while (i < n && expr.charAt(i) >= '0' && expr.charAt(i) <= '9') {
                number = number * 10 + (expr.charAt(i) - '0');
                ++i;
            }
            if (negative) {
                number = -number;
            }
            if (op == '*') {
                term *= number;
            } else if (op == '/') {
                term /= number;
            } else {
                sum += term;
                term = op == '-' ? -number : number;
            }
            while (i < n && expr.charAt(i) == ' ') {
                ++i;
            }
            op = i < n ? expr.charAt(i++) : '+';
        }
        return sum + term;
    }

    // ===== map, camera, npcs =====

    void centerCamera() {
        short player = this.sprites.playerSlot;
        this.cameraX = Math.max(0, Math.min(this.mapWidth - this.screenWidth, this.sprites.offsetX[player] - (this.screenWidth >> 1)));
        this.cameraY = Math.max(0, Math.min(this.mapHeight - this.screenHeight, this.sprites.offsetY[player] - (this.screenHeight >> 1)));
    }

    void panCamera(int dx, int dy) {
        this.cameraX += dx;
        this.cameraY += dy;
    }

    void setCameraX(int x) {
        this.cameraX = x;
    }

    void setCameraY(int y) {
        this.cameraY = y;
    }

    // ===== the party: battle.unitIds[0..partySize) holds the Npc id of each member, -1 a free slot =====

    // a new game's hero (loadSavedGame): joins at the start level with the start exp
    void addNpc(int id) {
        this.addNpcAtLevel(id, this.startLevel);
        for (int i = 0; i < this.battle.partySize; ++i) {
            if (this.battle.unitIds[i] == id) {
                this.battle.pivotY[i][14] = this.startExp;
            }
        }
    }

    // opcode 24: Npc id joins the party at the given level
    void addNpcAtLevel(int id, int level) {
        int slot = this.joinParty(id);
        if (slot >= 0) {
            this.battle.stats[slot][13] = level;
            this.refreshStats();
            // a new member starts with full HP, MP and stats (refreshStats sets only the top values)
            for (int stat = 0; stat < 13; ++stat) {
                this.battle.stats[slot][stat] = this.battle.pivotY[slot][stat];
            }
        }
    }

    // a loaded game's member; its stats follow in the save, its battle images are loaded with the map's
    void addNpcWith(int id, ResourceLoader loader) {
        if (this.joinParty(id) >= 0) {
            loader.addUniqueId(this.npcTable.imageId[id]);
            loader.addUniqueId(this.npcTable.headIcon[id]);
            loader.addUniqueId(this.npcTable.levelUpPortrait[id]);
        }
    }

    // first free party slot for Npc id, -1 when it is a member already or the party is full
    private int joinParty(int id) {
        int free = -1;
        for (int i = this.battle.partySize - 1; i >= 0; --i) {
            if (this.battle.unitIds[i] == id) {
                return -1;
            }
            if (this.battle.unitIds[i] < 0) {
                free = i;
            }
        }
        if (free >= 0) {
            this.battle.unitIds[free] = id;
        }
        return free;
    }

    void clearNpcs() {
        for (int i = 0; i < this.battle.partySize; ++i) {
            this.battle.unitIds[i] = -1;
        }
    }

    int countActiveNpcs() {
        int count = 0;
        for (int i = 0; i < this.battle.partySize; ++i) {
            if (this.battle.unitIds[i] >= 0) {
                ++count;
            }
        }
        // the menus' last member index follows the party
        this.lastMemberIndex = count - 1;
        return count;
    }

    // Npc id of party slot index, -1 for a free slot
    int getNpcAt(int index) {
        return this.battle.unitIds[index];
    }

    // number of monsters of an encounter zone (/Mongen min and max)
    int randomBetween(int min, int max) {
        return min + this.randomInt(max - min + 1);
    }

    // event variable id set (opcode 16); a /Mongen zone with a kind below 1000 is active while it is set
    boolean isFlagSet(int id) {
        return this.eventVars[id] != 0;
    }

    // a removable sprite (removed after its animation) is changed without a record in the save
    boolean isRemovableSprite(int sprite) {
        return sprite >= 0 && this.sprites.removable[sprite];
    }

    void setVar(int id, int value) {
        this.eventVars[id] = (byte) value;
    }
    // opcode 19: mapFlags keeps per map id bit 1 marked (visited) and bit 2 unlocked (for travel)
    void markMap(int id) {
        Integer old = (Integer) this.mapFlags.get(new Integer(id));
        this.mapFlags.put(new Integer(id), new Integer((old == null ? 0 : old.intValue()) | 1));
    }
    void unlockMap(int id) {
        Integer old = (Integer) this.mapFlags.get(new Integer(id));
        this.mapFlags.put(new Integer(id), new Integer((old == null ? 0 : old.intValue()) | 2));
    }
    // the current map's view is drawn again
    void refreshMap(int id) {
        if (id == this.currentMapId && this.scene != null) {
            this.scene.rebuildBuffer();
        }
    }

    void setSpawnList(int[] ids) {
        this.spawnList = ids;
    }

    // ===== random and static utilities =====

    int randomInt(int bound) {
        if (bound <= 0) {
            return 0;
        }
        return (this.random.nextInt() >>> 1) % bound;
    }

    // bound of the random pick of an enemy's target (taken modulo the party size)
    int randomBound() {
        return 100;
    }

    // true with probability chance / total
    boolean rollPercent(int chance, int total) {
        return this.randomInt(total) < chance;
    }

    static int parseIntSafe(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static void fillIntArray(int[] array, int value) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = value;
        }
    }

    static int findShort(short[] table, short value, int start) {
        for (int i = start; i < table.length; ++i) {
            if (table[i] == value) {
                return i;
            }
        }
        return -1;
    }
}
