import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.*;

public class GameCanvas {
    ActionHandler actionHandler;
    FightState battle;
    GameStateMachine battleScene;
    Font boldFont;
    GameCanvas2 canvas2;
    Counters[] entities;
    Vector eventList;
    EventPage[] eventPages;
    Vector floatTexts;
    Font font;
    GameLoop2 gameLoop2;
    Graphics graphics;
    Vector hitLog;
    TableData imageInfo;
    MapData images;
    ItemTable items;
    KeyHandler keyHandler;
    Vector lootList;
    Vector mapList;
    Menu menu;
    MenuRenderer menuRenderer;
    BattleController menuScene;
    Vector messages;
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
    static byte[][] fieldGrid;
    boolean freezeInput;
    int gridCol;
    int gridRow;
    int inputMax;
    int inputPos;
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
    boolean isGameFlag;
    int lastState;
    boolean loaded;
    boolean loading;
    boolean loadPending;
    int loadState;
    int menuState;
    int mode;
    boolean paused;
    int phase;
    int stateMax;
    int timer;
    int stateTimer;
    int subState;
    boolean suspended;
    int turnState;
    int turnStep;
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
    String[] itemNames;
    int itemTotal;
    int leftArrowFrame;
    int maxIndex;
    int menuIndex;
    String[] menuLabels;
    String menuTrack;
    String msgA;
    String msgB;
    String msgC;
    String msgD;
    String msgE;
    String msgF;
    String musicName;
    int progress;
    int progressMax;
    int progressStep;
    int rightArrowFrame;
    int saveMode;
    int scrollStart;
    int selectedIndex;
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
    int currentUnit;
    int defaultId;
    boolean endScript;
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
    int primaryItemId;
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
    short[] drawOrder;
    int strPos;
    int tertiaryItemId;
    int trackLoops;
    int[] triggers;
    long waitMs;
    long waitUntil;
    int actionKind;
    int activeIdx;
    int actorTurn;
    int animSpeed;
    int buyArrowFrame;
    int buyQty;
    int commandCount;
    boolean compactView;
    boolean confirmPrompt;
    String costHpName;
    String costMpName;
    String critPrefix;
    String currentTrack;
    int defeatFlag;
    int enemyPos;
    int exchangeNotice;
    int expMult;
    int expMultiplier;
    int fadeMax;
    String fieldTrack;
    int frameTime;
    int goldGained;
    int goldMultiplier;
    int hasMoved;
    int hasMovedRight;
    int heroId;
    int hpBarAnim;
    int itemCursor;
    int itemMax;
    boolean limitedBuy;
    int listCursor;
    int maxCountAll;
    int maxScroll;
    int menuCursor;
    int menuMax;
    int menuTab;
    int menuX;
    int overrideSprite;
    int panelX;
    int panelY;
    int pendingCasts;
    int pendingCount;
    int pendingHits;
    int pendingSkill;
    int pickCount;
    int pickIdx;
    int rewardBase;
    int rewardGold;
    boolean[] savedFlags;
    boolean[] savedOpen;
    int scrollIndex;
    int scrollStep;
    int scrollTarget;
    int scrollY;
    int sellAnim;
    int[] shakeBuf;
    int shopCursor;
    int shopX;
    boolean showRewards;
    int skillCursor;
    int skillMenuX;
    long startTime;
    int subCursor;
    int tabCount;
    int targetIdx;
    String titleTrack;
    int totalCost;
    int totalGold;
    int transition;
    int turnCount;
    boolean victory;
    int visibleRows;
    int waitLimit;
    int waitTicks;
    int actionIndex;
    int actionMax;
    int[] actions;
    int adjusted;
    int alchemyScroll;
    boolean altEquipIcons;
    int armsMenuSel;
    int arrowLeftFrame;
    int arrowRightFrame;
    boolean battleMode;
    int[] buffIds;
    int buffMax;
    int careerIndex;
    int careerSel;
    int costPaid;
    int count;
    int craftAltIdx;
    int[] craftAltSlots;
    int[][] craftLists;
    int craftSel;
    int[] craftSlots;
    int detailX;
    int equipLast;
    static String[] equipMenuLabels;
    int equipScroll;
    int equipSel;
    boolean extraUnlocked;
    int footerX;
    int groupIndex;
    int[][] groups;
    int[] groupX;
    int[] groupY;
    int idleTicks;
    int increased;
    int infoX;
    int itemCategory;
    int[] itemCodes;
    int itemIndex;
    static String[] itemMenuLabels;
    int itemPrice;
    int itemScroll;
    int[] itemTypeIds;
    int lastItem;
    int listPage;
    int listPageMax;
    int listSel;
    int listSize;
    int listX;
    int maxBuy;
    int maxCount;
    int maxPage;
    int menuCount;
    boolean merged;
    int mergeResult;
    int[][] mergeTable;
    boolean needsConfirm;
    int npcIndex;
    int pageIndex;
    int pageLimit;
    int partyMax;
    int partySel;
    int[] partySlots;
    int purchaseKind;
    int purchaseKindCount;
    int refineMax;
    boolean refineOk;
    int refineResultIdx;
    int refineSel;
    int[] refineSlots;
    int repeatDelay;
    int requiredCount;
    boolean returnToMap;
    int rowIndex;
    int rowMax;
    int savedSelected;
    int saveIndex;
    int saveSlot;
    int selected;
    int selectedBuff;
    int selectedCharIndex;
    int selectedRow;
    int selectedShopItem;
    int shopMode;
    int shopScroll;
    int sideScroll;
    int skillIndex;
    int skillMax;
    int slideDistance;
    int slot;
    int slotIndex;
    int slotLast;
    int slotMax;
    int statusX;
    int storeScroll;
    int subAction;
    int subActionMax;
    int subIndex;
    int subMax;
    int tabIndex;
    int tabMax;
    int tabRow;
    int tabScroll;
    int tabSel;
    int targetIndex;
    int targetMax;
    int titleX;
    int turnScroll;
    short[] bonusIds;
    int[] bonusValues;
    short currentFrame;
    int currentSlot;
    int eventCursor;
    byte[] eventVars;
    boolean hardMode;
    int[] hiddenIds;
    int leftSpeed;
    short mapHeader;
    int mapId;
    String mapKey;
    String mapPath;
    String mapPathBackup;
    String mapTag;
    String mapTitle;
    int[] orderIdx;
    int pageCount;
    int partyCount;
    short playerX;
    short playerY;
    short[] queueFlags;
    int rightSpeed;
    byte saveFlag;
    byte[][] slotData;
    int[] slotVersions;
    String[] statKinds;
    int switchCount;
    boolean[] switches;
    int turnSpeed;
    boolean[] effectFlags;
    int fadeStep;
    int musicLoops;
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
        this.messages = new Vector();
        this.hitLog = new Vector();
        this.lootList = new Vector();
        this.pendingActions = new Vector();
        this.eventList = new Vector();
        this.statusText = "";
        this.maxLines = 4;
        this.padX = 7;
        this.padY = 7;
        this.tileWidth = 16;
        this.tileHeight = 16;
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
        if (image != null) {
            this.graphics.drawImage(image, x, y, anchor);
        }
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
        this.graphics.drawString(text, x - 1, y, 20);
        this.graphics.drawString(text, x + 1, y, 20);
        this.graphics.drawString(text, x, y - 1, 20);
        this.graphics.drawString(text, x, y + 1, 20);
        this.graphics.setColor(color);
        this.graphics.drawString(text, x, y, 20);
    }

    int measureText(String text) {
        return this.font.stringWidth(text);
    }

    // height of the digit font (frames 1-10 = digits 0-9, frame 11 = separator)
    int getTextHeight() {
        return this.imageInfo.heights[this.battle.coinSprite];
    }

    int getSoftkeyHeight() {
        int id = this.battle.armorSlot;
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
                    g.drawImage(image, x, y, 20);
                }
                break;
            case 2:
                this.paintSprite(g, type, this.sprites.tileIds[slot], x, y, 0);
                break;
            case 3:
                this.paintSprite(g, this.npcTable.currentState[type], this.sprites.tileIds[slot], x, y, 0);
                break;
            default:
                break;
        }
    }

    // part k of an animation: flags = frame number, frames = /Pic id, widths/heights/lives/speeds =
    // x, y, w, h inside the image, posX/posY = offset, active = mirrored
    private void paintSprite(Graphics g, int id, int frame, int x, int y, int flip) {
        if (id < 0 || this.imageInfo.entries == null || id >= this.imageInfo.entries.length) {
            return;
        }
        TableData.Row row = this.imageInfo.entries[id];
        if (row == null) {
            return;
        }
        int spriteW = this.imageInfo.widths[id];
        for (int k = 0; k < row.frames.length; ++k) {
            if (row.flags[k] != frame) {
                continue;
            }
            Image image = this.images.images[row.frames[k]];
            if (image == null) {
                continue;
            }
            int sx = row.widths[k];
            int sy = row.heights[k];
            int sw = Math.min(row.lives[k], image.getWidth() - sx);
            int sh = Math.min(row.speeds[k], image.getHeight() - sy);
            if (sx < 0 || sy < 0 || sw <= 0 || sh <= 0) {
                continue;
            }
            boolean mirror = row.active[k];
            int px = x + row.posX[k];
            if (flip != 0) {
                mirror = !mirror;
                px = x + spriteW - row.posX[k] - sw;
            }
            g.drawRegion(image, sx, sy, sw, sh, mirror ? 2 : 0, px, y + row.posY[k], 20);
        }
    }

    // ===== panels and boxes =====

    // translucent dark panel background
    void fillPanel(int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] line = new int[w];
        for (int i = 0; i < w; ++i) {
            line[i] = 0xA0000000;
        }
        for (int row = 0; row < h; ++row) {
            this.graphics.drawRGB(line, 0, w, x, y + row, w, 1, true);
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

    // slot grid box; selected = highlighted slot, -1 none
    void drawSlotBox(int x, int y, int w, int h, int selected) {
        this.drawFrame(x, y, w, h);
    }

    // small "more" mark at the top-right corner x, y
    void drawCornerMark(int x, int y) {
        this.graphics.setColor(0xFFFFFF);
        this.graphics.fillTriangle(x, y, x - 6, y, x, y + 6);
    }

    void drawSoftkeyLeft(int x, int y) {
        int id = this.battle.weaponSlot;
        if (id >= 0) {
            this.drawSprite(null, id, this.frame % this.imageInfo.frameCounts[id] + 1, x, y, 0, 0);
        }
    }

    void drawSoftkeyRight(int x, int y) {
        int id = this.battle.armorSlot;
        if (id >= 0) {
            this.drawSprite(null, id, this.frame % this.imageInfo.frameCounts[id] + 1, x - this.imageInfo.widths[id], y, 0, 0);
        }
    }

    // bottom bar of the loading screen: the tip of /Tips
    void drawStatusBar() {
        if (this.profile == null || this.profile.title == null) {
            return;
        }
        this.graphics.setColor(0xFFFFFF);
        this.drawWrappedText(this.profile.title, 10, this.screenHeight >> 1, this.screenWidth - 20);
    }

    // HP bar of a battle unit: (unit, width, x, y)
    void drawStatusBar(int unit, int width, int x, int y) {
        this.graphics.setColor(0);
        this.graphics.fillRect(x, y, width, 4);
        int max = this.battle.pivotY[unit][0];
        if (max != 0) {
            this.graphics.setColor(16718080);
            this.graphics.fillRect(x, y, this.battle.visible[unit][0] * width / max, 4);
        }
    }

    void drawTitle(int x, int y, String title) {
        this.drawOutlinedText(title, x - (this.font.stringWidth(title) >> 1), y, 0, 0xFFFFFF);
    }

    void drawTitle(int x, int y, int w, String title) {
        this.drawOutlinedText(title, x + (w - this.font.stringWidth(title) >> 1), y, 0, 0xFFFFFF);
    }

    // one line of text clipped to width w
    void drawBar(String text, int x, int y, int w) {
        this.graphics.setClip(x, y, w, this.fontHeight);
        this.clipChanged = true;
        this.graphics.drawString(text, x, y, 20);
        this.resetClip(false);
    }

    // wrapped text in a w x h box at x, y; returns the height used
    int drawTextBox(String text, int x, int y, int w, int h, int style) {
        if (text == null) {
            return 0;
        }
        String[] rows = this.wrapText(text, w);
        int count = Math.min(rows.length, Math.max(1, h / (this.fontHeight + 2)));
        for (int i = 0; i < count; ++i) {
            this.graphics.drawString(rows[i], x, y + i * (this.fontHeight + 2), 20);
        }
        return count * (this.fontHeight + 2);
    }

    void drawWrappedText(String text, int x, int y, int w) {
        String[] rows = this.wrapText(text, w);
        for (int i = 0; i < rows.length; ++i) {
            this.graphics.drawString(rows[i], x, y + i * (this.fontHeight + 2), 20);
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
            this.graphics.drawString(lines[i], x + 8, y + 6 + i * (this.fontHeight + 2), 20);
        }
    }

    // small message box at x, y with width w
    void drawMessageBox(String text, int x, int y, int w) {
        String[] rows = this.wrapText(text, w - 12);
        int h = rows.length * (this.fontHeight + 2) + 10;
        this.drawFrame(x, y, w, h);
        this.graphics.setColor(0xFFFFFF);
        for (int i = 0; i < rows.length; ++i) {
            this.graphics.drawString(rows[i], x + 6, y + 5 + i * (this.fontHeight + 2), 20);
        }
    }

    void drawMemberRow(int index, int x, int y, int w, int h) {
        // placeholder
    }

    void drawItemInfo(int slot, int x, int y, int w, int h, int selected) {
        // placeholder
    }

    // number in digit sprites, with an optional icon (-1 none); style 0 draws right of x, other
    // styles end at x; special picks the second digit font. Returns the width drawn.
    int drawNumber(int icon, boolean special, int x, int y, int value, int style) {
        int digits = special ? this.profile.spriteIds[50] : this.battle.coinSprite;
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

    int calcWidth(int icon, int x, int y, int value, int style) {
        return this.drawNumber(icon, false, x, y, value, style);
    }

    // draws the separator (frame 11 of the digit font) and returns its width
    int getHpBarWidth(int x, int y) {
        int digits = this.battle.coinSprite;
        this.drawSprite(null, digits, 11, x, y, 0, 0);
        return this.imageInfo.widths[digits];
    }

    int getBarSegments() {
        return 0; // placeholder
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
            this.graphics.drawString(rows[i], x + 8, y + 8 + i * (this.fontHeight + 2), 20);
        }
    }

    void showMessage(String text) {
        this.drawDialog(text, true);
    }

    void showWarning(String text) {
        this.messages.addElement(text);
        this.scrollIndex = this.messages.size();
    }

    void showAction(String[] lines, int unit) {
        for (int i = 0; i < lines.length; ++i) {
            if (lines[i] != null && lines[i].length() > 0) {
                this.showWarning(lines[i]);
            }
        }
    }

    void showActionFull(String[] lines, int unit, boolean crit, int damage, int kind, int cost, boolean flag, SkillEntry skill) {
        this.showAction(lines, unit); // placeholder: damage/cost texts not formatted
    }

    void showItemAction(String[] lines, int unit, boolean effect) {
        this.showAction(lines, unit);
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

    // wraps text for the title-menu text pages (itemNames, itemTotal, scrollStart, visibleRows)
    void setWrappedLines(String text, int width) {
        this.itemNames = this.wrapText(text, width);
        this.itemTotal = this.itemNames.length;
        this.scrollStart = 0;
        int y = this.screenHeight >> 4;
        int top = (this.screenHeight >> 5) + this.fontHeight + 6;
        int h = this.screenHeight - top - (y << 1) - (y >> 1);
        this.visibleRows = Math.max(1, (h - 8) / (this.fontHeight + 2));
    }

    void moveLeft() {
        if (this.scrollStart > 0) {
            --this.scrollStart;
        }
    }

    void moveRight() {
        if (this.scrollStart + this.visibleRows < this.itemTotal) {
            ++this.scrollStart;
        }
    }

    boolean canMoveLeft() {
        return this.scrollStart > 0;
    }

    boolean canMoveRight() {
        return this.scrollStart + this.visibleRows < this.itemTotal;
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
        this.maxIndex = 2;
        this.menuLabels = new String[this.maxIndex + 1];
        ResourceLoader.fillArray(this.menuLabels, "\u7a7a\u5b58\u6863");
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
        this.initBuffer();
    }

    // new game: start map of /Var and an empty change log
    void resetState() {
        this.mapId = this.startMap;
        this.eventList.removeAllElements();
        // placeholder: items, gold, party and stats of a new game are not reset here
    }

    void reload() {
        // placeholder
    }

    void reloadMap() {
        // placeholder
    }

    void requestExit() {
        // placeholder
    }

    void loadRmsData() {
        // placeholder: RMS
    }

    void loadSaveSlots() {
        // placeholder: RMS
    }

    void saveRmsData(int slot) {
        // placeholder: RMS
    }

    // intro: GameScreen pages first (introState 1..3), then the logo (4)
    void setStage(int stage) {
        this.introState = 1;
        this.timer = 0;
        GameScreen.getInstance().setState(stage);
    }

    // loading bar: total and step of the bar drawn in gameState 200
    void setPosition(int total, int step) {
        this.barTotal = total;
        this.progressStep = step;
        this.progressMax = 0;
        this.progress = 0;
    }

    void stepFade() {
        this.progressMax = Math.min(this.barTotal, this.progressMax + this.progressStep);
    }

    void finishFade() {
        this.progressMax = this.barTotal;
    }

    void openSubMenu(Object menu) {
        // placeholder
    }

    // ===== items, inventory, shop, SMS (placeholders where noted) =====

    int findItemIdByName(String name) {
        for (int i = 0; i < this.items.names.length; ++i) {
            if (this.items.names[i] != null && this.items.names[i].toString().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    int getItemCount(int id) { return 0; } // placeholder
    void addItem(int id, int count) { } // placeholder
    int[] getItemIds() { return new int[0]; } // placeholder
    int[] getItemCounts() { return new int[0]; } // placeholder
    int[] getSkillIds() { return new int[0]; } // placeholder
    int[] getUsableItems(int mode) { return new int[0]; } // placeholder
    int[] getUsableItems() { return new int[0]; } // placeholder
    int[] filterItems(int category) { return new int[0]; } // placeholder
    int[] getCategoryItems(int category) { return new int[0]; } // placeholder
    int[] getEquipIds(int slot) { return new int[0]; } // placeholder
    int[] getSlotItems(int slot) { return new int[0]; } // placeholder
    int[] getPageIds(int page) { return new int[0]; } // placeholder
    int[] getListIds(int list) { return new int[0]; } // placeholder
    int getItemTypeSlot(int id) { return -1; } // placeholder
    void setItemFlag(int id, int flag) { } // placeholder
    void setItems(int[] ids) { } // placeholder
    int getCurrentItemId() { return 0; } // placeholder
    int getCurrentItemCount() { return this.getItemCount(this.getCurrentItemId()); }
    void spendGold(int id, int amount) { } // placeholder
    int getCost(int row) { return 0; } // placeholder
    int getStackLimit(int row) { return 0; } // placeholder
    int canUseItem(int row) { return 0; } // placeholder
    void useItem(int target, int id) { } // placeholder
    void useItemOn(int member, int slot) { } // placeholder
    void useItemMulti(int count) { } // placeholder
    void applyEffect(int id, int amount, boolean flag) { } // placeholder
    void applyStatTexts(String[] texts, int member, boolean commit) { } // placeholder
    String formatStatText(String text, int member) { return text; } // placeholder
    int[] exchangeItems() { return new int[0]; } // placeholder
    int[] specialItems() { return new int[0]; } // placeholder
    int[] shopItems() { return new int[0]; } // placeholder
    int pickRandomItem(int id) { return -1; } // placeholder
    void addSpoil(int id, int count, boolean gold) { } // placeholder
    void grantItem(int x, int y, int id, int count, int source) { } // placeholder
    void transfer(int from, int to) { } // placeholder
    int readCount(int slot) { return 0; } // placeholder: RMS
    void setCount(int value, int slot) { } // placeholder: RMS
    boolean sendSmsReward(String code, int count) { return false; } // placeholder: SMS
    boolean sendSmsCode() { return false; } // placeholder: SMS

    // ===== battle, skills, stats (placeholders where noted) =====

    SkillEntry getSkill(int id) {
        return this.skills[id];
    }

    int[] getSkillsFor(int unit, int level) { return new int[0]; } // placeholder
    Marker getMarker(int profession, int level) { return this.professions[profession]; } // placeholder: level stats not read
    void refreshStats() { } // placeholder
    boolean canCast(int hero, int id) { return false; } // placeholder
    void castSkill(int caster, int id, int target) { } // placeholder
    void applySkill(int row) { } // placeholder
    int tryEvent(int row) { return 0; } // placeholder
    String substituteVars(String expr, int unit) { return expr; } // placeholder: no variables replaced

    int evaluateExpr(String expr) {
        return parseIntSafe(expr); // placeholder: plain numbers only
    }

    // ===== map, camera, npcs =====

    void centerCamera() {
        short player = this.sprites.altIndex;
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

    void addNpc(int id) { } // placeholder
    void addNpcIndex(int id, int count) { } // placeholder
    void addNpcWith(int id, ResourceLoader loader) { } // placeholder
    void clearNpcs() { } // placeholder
    int countActiveNpcs() { return 0; } // placeholder
    int getNpcAt(int index) { return -1; } // placeholder
    int countNear(int id, int type) { return 0; } // placeholder
    boolean isFlagSet(int id) { return false; } // placeholder
    boolean isGrass(int sprite) { return false; } // placeholder
    void setVar(int id, int value) { } // placeholder
    void markMap(int id) { } // placeholder
    void unlockMap(int id) { } // placeholder
    void refreshMap(int id) { } // placeholder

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

    int randomBound() {
        return 100; // placeholder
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

    static int findShort(int[] table, short value, int start) {
        for (int i = start; i < table.length; ++i) {
            if (table[i] == value) {
                return i;
            }
        }
        return -1;
    }
}
