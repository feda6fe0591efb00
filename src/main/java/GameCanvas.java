import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.*;

public class GameCanvas {
    ActionHandler actionHandler; // GameLoop 2
    FightState battle; // BattleController 479, ResourceLoader 141, ScreenRenderer 93, GameStateMachine 30, PanelPainter 26, ActionHandler 12
    GameStateMachine battleScene; // GameLoop 2, ActionHandler 1
    Font boldFont; // ScreenRenderer 1
    GameCanvas2 canvas2; // GameScreen 3, KeyHandler 1
    Counters[] entities; // ActionHandler 30, ResourceLoader 3
    Vector eventList; // ResourceLoader 4, ActionHandler 4
    EventPage[] eventPages; // ResourceLoader 23, ActionHandler 4
    Vector floatTexts; // TileRenderer 4, ScreenRenderer 4
    Font font; // PanelPainter 24, ScreenRenderer 16, GameCanvas2 9, MenuRenderer 6, ActionHandler 1, TileRenderer 1
    GameLoop2 gameLoop2; // GameLoop 2
    Graphics graphics; // GameCanvas2 5, PopupManager 4, ScreenRenderer 4
    Vector hitLog; // BattleController 2
    TableData imageInfo; // PanelPainter 132, ScreenRenderer 125, ResourceLoader 64, BattleController 27, GameCanvas2 23, Menu 8, SpriteFrame 8, TileRenderer 7, MenuRenderer 5, GameLoop 4, GameLoop2 2, GameStarter 1
    MapData images; // ResourceLoader 62, BattleController 5, SpriteFrame 4, Menu 3, TileRenderer 2, GameStarter 2
    ItemTable items; // GameStateMachine 60, BattleController 44, ResourceLoader 34, PanelPainter 32, ScreenRenderer 23, GameStarter 19, ActionHandler 13, GameLoop 6, GameCanvas2 2, TileRenderer 2
    KeyHandler keyHandler; // GameLoop 2
    Vector lootList; // BattleController 6
    Vector mapList; // ResourceLoader 1
    Menu menu; // ActionHandler 26, GameLoop 2, GameCanvas2 1, TileRenderer 1, GameStarter 1, GameRenderer 1
    MenuRenderer menuRenderer; // GameCanvas2 1, GameRenderer 1
    BattleController menuScene; // ActionHandler 2, GameLoop 2
    Vector messages; // ScreenRenderer 5
    ItemTable2 npcTable; // ResourceLoader 72, BattleController 67, GameLoop 25, GameStateMachine 15, ScreenRenderer 11, ActionHandler 9, PanelPainter 9, TileRenderer 2, SpriteFrame 2
    Image offscreen; // TileRenderer 9
    PanelPainter panel; // GameCanvas2 2, GameRenderer 1
    Vector pendingActions; // ResourceLoader 1
    PopupManager popups; // ActionHandler 8, GameLoop 3, GameCanvas2 2, ResourceLoader 1
    Marker[] professions; // ResourceLoader 7
    Profile profile; // KeyHandler 52, PanelPainter 44, ResourceLoader 30, ScreenRenderer 20, GameCanvas2 10, GameScreen 9, GameLoop2 8, Menu 3, ActionHandler 2, GameStateMachine 2, MenuRenderer 2, BattleController 2, TileRenderer 1
    Random random; // PopupManager 2
    TileRenderer scene; // ActionHandler 4, GameStarter 3, BattleController 2, GameCanvas2 1, GameRenderer 1
    ScreenRenderer screen; // GameCanvas2 2, ActionHandler 1
    SkillEntry[] skills; // ActionHandler 57
    Font smallFont; // Menu 3
    SoundPlayer soundPlayer; // BattleController 5, KeyHandler 4, GameLoop 4, ActionHandler 2, GameCanvas2 2, GameStarter 2, GameScreen 2
    SpriteFrame sprites; // ActionHandler 109, ResourceLoader 96, GameLoop 38, TileRenderer 31, GameStarter 8
    StageHolder stage; // GameCanvas2 1, GameRenderer 1
    GameStarter starter; // GameLoop 3, ActionHandler 1
    ViewHolder view; // GameCanvas2 1, GameRenderer 1
    int altHighlightColor; // PanelPainter 1
    int bgColor; // GameCanvas2 1, GameLoop 1
    int bottomEdgeOffset; // TileRenderer 1
    int bufferHeight; // TileRenderer 16
    int bufferWidth; // TileRenderer 15
    int bufferX; // TileRenderer 9
    int bufferY; // TileRenderer 9
    int charWidth; // ScreenRenderer 3
    int cjkWidth; // Menu 1
    boolean clipChanged; // GameCanvas2 2
    int detailColor; // PanelPainter 1
    boolean dirty; // GameCanvas2 1
    boolean drawing; // GameCanvas2 2
    int fontHeight; // PanelPainter 94, ScreenRenderer 61, MenuRenderer 13, GameCanvas2 11, Menu 4, PopupManager 1, TileRenderer 1
    int fps; // GameLoop 4, GameCanvas2 1
    long fpsTimer; // GameCanvas2 2
    int frame; // GameCanvas2 5, GameLoop 5, KeyHandler 3, MenuRenderer 2, TileRenderer 1
    int frameCount; // GameCanvas2 3
    int maxLines; // Menu 2
    int menuScale; // MenuRenderer 2, GameCanvas2 1
    int normalColor; // PanelPainter 9, MenuRenderer 2, GameLoop 1
    int offsetScale; // GameStarter 1
    int offsetUnit; // GameStarter 1
    int padX; // Menu 2
    int padY; // Menu 3
    boolean namedSpeakers; // Menu 1
    int panelColor; // GameCanvas2 3, GameLoop 1
    int rightEdgeOffset; // TileRenderer 1
    int screenHeight; // PanelPainter 56, ScreenRenderer 33, BattleController 24, GameCanvas2 23, PopupManager 18, KeyHandler 11, MenuRenderer 8, TileRenderer 5, GameLoop 5, ActionHandler 3, Menu 1, GameStarter 1
    int screenWidth; // PanelPainter 51, ScreenRenderer 40, GameCanvas2 26, PopupManager 21, BattleController 15, MenuRenderer 13, KeyHandler 11, TileRenderer 5, GameLoop 5, ActionHandler 3, Menu 1, GameStarter 1
    int selectedColor; // MenuRenderer 2, GameLoop 1
    int tileHeight; // TileRenderer 11
    int tileWidth; // TileRenderer 12
    int totalFrames; // GameCanvas2 3
    static int altLeftSoftKey = -21; // GameCanvas2 2
    static int altRightSoftKey = -22; // GameCanvas2 2
    static byte[][] fieldGrid; // ActionHandler 4
    boolean freezeInput; // ActionHandler 1
    int gridCol; // ActionHandler 8
    int gridRow; // ActionHandler 5
    int inputMax; // KeyHandler 3
    int inputPos; // KeyHandler 7
    boolean[] keyHeld; // GameCanvas2 72, PressState 3
    boolean[] keyHit; // GameCanvas2 36, PressState 9
    String keyToken; // ScreenRenderer 3
    static int leftSoftKey = -6; // GameCanvas2 2
    static int rightSoftKey = -7; // GameCanvas2 2
    boolean battleRunning; // BattleController 3
    int deviceType; // ActionHandler 9, ResourceLoader 9, GameCanvas2 8, BattleController 8, SoundPlayer 5, GameStarter 5, GameLoop 3
    boolean encounterActive; // BattleController 1
    int gameState; // GameLoop 7, ActionHandler 3, GameCanvas2 3, KeyHandler 3, GameLoop2 1, GameStarter 1
    boolean hasSave; // GameCanvas2 2, KeyHandler 2, GameStarter 1
    int introState; // GameCanvas2 1, GameLoop2 1, GameScreen 1
    boolean isGameFlag; // BattleController 1
    int lastState; // GameLoop 1
    boolean loaded; // GameLoop 1
    boolean loading; // GameStarter 2
    boolean loadPending; // ResourceLoader 2, KeyHandler 1, GameStarter 1
    int loadState; // GameScreen 1
    int menuState; // GameStateMachine 93, PanelPainter 67, GameCanvas2 1
    int mode; // ActionHandler 14, GameLoop 7, Menu 4, GameCanvas2 1, GameStarter 1
    boolean paused; // GameCanvas2 3, GameLoop 3, GameLoop2 1, ResourceLoader 1
    int phase; // BattleController 58, ScreenRenderer 17, GameCanvas2 5, ActionHandler 2
    int stateMax; // BattleController 1
    int timer; // GameLoop2 3, GameCanvas2 1
    int stateTimer; // GameStateMachine 96, BattleController 55, PanelPainter 40, ScreenRenderer 27, GameCanvas2 3, Menu 2
    int subState; // KeyHandler 19, GameCanvas2 4
    boolean suspended; // GameLoop 1
    int turnState; // ActionHandler 1
    int turnStep; // ActionHandler 1
    boolean altItems; // GameLoop 5, GameCanvas2 3
    int borderColor; // GameLoop 1
    int currentCharId; // GameLoop 1, ResourceLoader 1
    short[][] dropTables; // GameLoop 3
    int[] enemyTable; // GameLoop 1
    int[] equipTable; // GameLoop 1
    String footerText; // GameLoop 1
    String headerText; // GameLoop 1
    int hintColor; // GameLoop 1
    int hintDelay; // GameLoop 1
    int idleDelay; // GameLoop 1
    int itemSetSize; // GameLoop 2
    int level; // GameLoop 1
    int[] levelTable; // GameLoop 1
    int listHeight; // GameLoop 2
    int listWidth; // GameLoop 1
    int menuDelay; // GameLoop 1
    int rowCount; // GameLoop 2
    int rowHeight; // GameLoop 2
    int scrollSpeed; // GameLoop 1
    int shadowColor; // GameLoop 1
    int[] shopItems; // GameLoop 1
    int[] shopPrices; // GameLoop 1
    boolean showFps; // GameLoop 2
    boolean showHints; // GameLoop 2
    int[] skillTable; // GameLoop 1
    int smsLimit; // GameLoop 1
    int startCharId; // GameLoop 4
    int startDirection; // GameLoop 1
    int startExp; // GameLoop 1
    int startGold; // GameLoop 1
    int[] startItems; // GameLoop 1
    int startLevel; // GameLoop 2
    int startMap; // GameLoop 1
    int startScene; // GameLoop 1
    String startTrack; // GameLoop 4
    int startX; // GameLoop 1
    int startY; // GameLoop 1
    int textColor; // ScreenRenderer 7, ActionHandler 2, GameLoop 1
    int textSpeed; // GameLoop 1
    boolean vibration; // GameLoop 2
    int barTotal; // GameCanvas2 1
    String currentText; // MenuRenderer 2
    int cursorMax; // GameCanvas2 1
    int cursorPos; // GameCanvas2 2
    boolean hasCursor; // GameCanvas2 1
    String[] itemNames; // GameCanvas2 1, MenuRenderer 1
    int itemTotal; // MenuRenderer 2
    int leftArrowFrame; // GameCanvas2 3, KeyHandler 1
    int maxIndex; // KeyHandler 1, MenuRenderer 1, PanelPainter 1, ResourceLoader 1
    int menuIndex; // KeyHandler 15, GameCanvas2 1
    String[] menuLabels; // MenuRenderer 5, PanelPainter 5, KeyHandler 1
    String menuTrack; // KeyHandler 2, GameScreen 1
    String msgA; // GameCanvas2 1, GameLoop 1
    String msgB; // GameCanvas2 1, GameLoop 1
    String msgC; // GameCanvas2 1, GameLoop 1
    String msgD; // GameCanvas2 1, GameLoop 1
    String msgE; // GameCanvas2 1, GameLoop 1
    String msgF; // GameCanvas2 1, GameLoop 1
    String musicName; // KeyHandler 1, SoundPlayer 1, GameStarter 1, GameScreen 1
    int progress; // GameCanvas2 6
    int progressMax; // GameCanvas2 3
    int progressStep; // GameCanvas2 2
    int rightArrowFrame; // GameCanvas2 4, KeyHandler 1
    int saveMode; // KeyHandler 3, MenuRenderer 2, GameScreen 2
    int scrollStart; // MenuRenderer 3
    int selectedIndex; // ScreenRenderer 1
    boolean activating; // GameLoop 4, GameCanvas2 1
    int buyCount; // GameLoop 12, PanelPainter 4, GameCanvas2 3
    boolean buying; // GameLoop 4, GameCanvas2 1
    int maxBuys; // GameLoop 6, GameCanvas2 4
    boolean multiBuy; // GameLoop 5, GameCanvas2 1
    int perBuy; // GameLoop 5, GameCanvas2 2, GameStateMachine 1, BattleController 1
    boolean smsSending; // GameCanvas2 1
    int cameraX; // TileRenderer 11, GameLoop 6, GameStarter 2
    int cameraY; // TileRenderer 12, GameLoop 6, GameStarter 2
    int charPos; // ActionHandler 40
    String currentMap; // ActionHandler 1
    int currentUnit; // ActionHandler 15
    int defaultId; // ActionHandler 1
    boolean endScript; // ActionHandler 1
    int[] eventOrder; // ActionHandler 3
    byte[] eventRan; // ActionHandler 13
    short[] fieldObjs; // ActionHandler 6
    int focusX; // GameLoop 8, ActionHandler 5
    int focusY; // GameLoop 8, ActionHandler 5
    int focusZ; // GameLoop 4, ActionHandler 3
    int frameSet; // GameLoop 8
    int grantSource; // ActionHandler 1
    int idleFrames; // ActionHandler 4
    int intPos; // ActionHandler 11
    long lastTick; // ActionHandler 1, ResourceLoader 1
    int mapHeight; // ActionHandler 2, ResourceLoader 1, GameLoop 1
    int mapWidth; // ActionHandler 2, ResourceLoader 1, GameLoop 1
    boolean moveFlag; // ActionHandler 3, GameLoop 1
    int moveStep; // GameLoop 2
    short moveTarget; // ActionHandler 5, GameLoop 3
    String nextMap; // ActionHandler 2
    int panSpeed; // GameLoop 10, ActionHandler 3
    int pc; // ActionHandler 5
    Object pendingAction; // ActionHandler 1, BattleController 1
    int primaryItemId; // GameStarter 2
    int quaternaryItemId; // GameStarter 2
    short[] queue; // ActionHandler 12
    int queueCapacity; // ActionHandler 2
    int queueCount; // ActionHandler 9
    int queueHead; // ActionHandler 9
    int quinaryItemId; // GameStarter 2
    int secondaryItemId; // GameStarter 2
    int shortPos; // ActionHandler 68
    boolean showOverlay; // ActionHandler 1
    int sortInterval; // GameLoop 1
    int[] spawnList; // ActionHandler 3
    int state; // ActionHandler 59
    String statusText; // TileRenderer 2
    short[] drawOrder; // TileRenderer 3, GameStarter 2
    int strPos; // ActionHandler 6
    int tertiaryItemId; // GameStarter 2
    int trackLoops; // GameLoop 1
    int[] triggers; // ActionHandler 2
    long waitMs; // ActionHandler 3, GameLoop 2
    long waitUntil; // ActionHandler 1, GameLoop 1
    int actionKind; // BattleController 7
    int activeIdx; // BattleController 84, ScreenRenderer 8
    int actorTurn; // ScreenRenderer 1
    int animSpeed; // BattleController 1
    int buyArrowFrame; // ScreenRenderer 3
    int buyQty; // ScreenRenderer 4
    int commandCount; // BattleController 2
    boolean compactView; // ScreenRenderer 11
    boolean confirmPrompt; // BattleController 4
    String costHpName; // BattleController 2
    String costMpName; // BattleController 2
    String critPrefix; // BattleController 1
    String currentTrack; // BattleController 4, GameStarter 2, GameLoop 2
    int defeatFlag; // BattleController 1
    int enemyPos; // BattleController 1
    int exchangeNotice; // BattleController 1
    int expMult; // ScreenRenderer 2
    int expMultiplier; // ScreenRenderer 6, PanelPainter 5, BattleController 1
    int fadeMax; // ScreenRenderer 3
    String fieldTrack; // BattleController 2
    int frameTime; // BattleController 3
    int goldGained; // BattleController 2
    int goldMultiplier; // ScreenRenderer 2, BattleController 1
    int hasMoved; // BattleController 1
    int hasMovedRight; // BattleController 1
    int heroId; // BattleController 1
    int hpBarAnim; // BattleController 4
    int itemCursor; // BattleController 13
    int itemMax; // BattleController 5
    boolean limitedBuy; // ScreenRenderer 4
    int listCursor; // BattleController 28
    int maxCountAll; // BattleController 3
    int maxScroll; // BattleController 4
    int menuCursor; // BattleController 10, GameStateMachine 8
    int menuMax; // BattleController 10
    int menuTab; // BattleController 19
    int menuX; // ScreenRenderer 6, GameStateMachine 1
    int overrideSprite; // ScreenRenderer 3
    int panelX; // ScreenRenderer 11
    int panelY; // ScreenRenderer 9
    int pendingCasts; // BattleController 4
    int pendingCount; // BattleController 4
    int pendingHits; // BattleController 3
    int pendingSkill; // BattleController 10
    int pickCount; // BattleController 11
    int pickIdx; // BattleController 8
    int rewardBase; // BattleController 1
    int rewardGold; // ScreenRenderer 1
    boolean[] savedFlags; // BattleController 4, GameStarter 2
    boolean[] savedOpen; // BattleController 6, GameStarter 3
    int scrollIndex; // ScreenRenderer 4
    int scrollStep; // BattleController 1
    int scrollTarget; // BattleController 3
    int scrollY; // BattleController 3
    int sellAnim; // ScreenRenderer 4
    int[] shakeBuf; // BattleController 9
    int shopCursor; // ScreenRenderer 10
    int shopX; // ScreenRenderer 7
    boolean showRewards; // ScreenRenderer 2
    int skillCursor; // BattleController 13, ScreenRenderer 1
    int skillMenuX; // ScreenRenderer 10
    long startTime; // BattleController 1
    int subCursor; // BattleController 4
    int tabCount; // ScreenRenderer 9, BattleController 6, PanelPainter 1
    int targetIdx; // BattleController 55, ScreenRenderer 7
    String titleTrack; // BattleController 2
    int totalCost; // GameStateMachine 6, BattleController 6
    int totalGold; // ScreenRenderer 2
    int transition; // ScreenRenderer 4
    int turnCount; // BattleController 1
    boolean victory; // BattleController 2
    int visibleRows; // ScreenRenderer 5, GameCanvas2 2, MenuRenderer 2
    int waitLimit; // BattleController 3
    int waitTicks; // BattleController 7
    int actionIndex; // GameStateMachine 9
    int actionMax; // GameStateMachine 3
    int[] actions; // GameStateMachine 8
    int adjusted; // GameStateMachine 1
    int alchemyScroll; // PanelPainter 7
    boolean altEquipIcons; // PanelPainter 1
    int armsMenuSel; // PanelPainter 2
    int arrowLeftFrame; // PanelPainter 3
    int arrowRightFrame; // PanelPainter 4
    boolean battleMode; // GameStateMachine 2
    int[] buffIds; // PanelPainter 1
    int buffMax; // PanelPainter 4
    int careerIndex; // PanelPainter 6
    int careerSel; // PanelPainter 4
    int costPaid; // GameStateMachine 4
    int count; // GameStateMachine 11
    int craftAltIdx; // PanelPainter 3
    int[] craftAltSlots; // PanelPainter 1
    int[][] craftLists; // PanelPainter 2
    int craftSel; // PanelPainter 6
    int[] craftSlots; // PanelPainter 2
    int detailX; // GameStateMachine 1
    int equipLast; // PanelPainter 1
    static String[] equipMenuLabels; // PanelPainter 1
    int equipScroll; // PanelPainter 7
    int equipSel; // PanelPainter 6
    boolean extraUnlocked; // PanelPainter 6
    int footerX; // GameStateMachine 1
    int groupIndex; // GameStateMachine 16
    int[][] groups; // GameStateMachine 18
    int[] groupX; // GameStateMachine 10
    int[] groupY; // GameStateMachine 10
    int idleTicks; // GameStateMachine 12
    int increased; // GameStateMachine 1
    int infoX; // GameStateMachine 1
    int itemCategory; // PanelPainter 2
    int[] itemCodes; // GameStateMachine 2
    int itemIndex; // GameStateMachine 21
    static String[] itemMenuLabels; // PanelPainter 1
    int itemPrice; // PanelPainter 2
    int itemScroll; // PanelPainter 7
    int[] itemTypeIds; // GameStateMachine 1
    int lastItem; // GameStateMachine 19
    int listPage; // GameStateMachine 15
    int listPageMax; // GameStateMachine 2
    int listSel; // PanelPainter 7
    int listSize; // GameStateMachine 7
    int listX; // GameStateMachine 1
    int maxBuy; // PanelPainter 1, ScreenRenderer 1
    int maxCount; // GameStateMachine 3
    int maxPage; // GameStateMachine 5
    int menuCount; // GameStateMachine 2
    boolean merged; // GameStateMachine 6
    int mergeResult; // GameStateMachine 7
    int[][] mergeTable; // GameStateMachine 3
    boolean needsConfirm; // GameStateMachine 4
    int npcIndex; // GameStateMachine 12
    int pageIndex; // GameStateMachine 8, PanelPainter 4
    int pageLimit; // GameStateMachine 1
    int partyMax; // PanelPainter 2
    int partySel; // PanelPainter 1
    int[] partySlots; // GameStateMachine 21
    int purchaseKind; // PanelPainter 16
    int purchaseKindCount; // PanelPainter 10
    int refineMax; // PanelPainter 2
    boolean refineOk; // PanelPainter 1
    int refineResultIdx; // PanelPainter 1
    int refineSel; // PanelPainter 4
    int[] refineSlots; // PanelPainter 3
    int repeatDelay; // GameStateMachine 1
    int requiredCount; // GameStateMachine 4
    boolean returnToMap; // GameStateMachine 2
    int rowIndex; // GameStateMachine 17
    int rowMax; // GameStateMachine 9
    int savedSelected; // GameStateMachine 15
    int saveIndex; // GameStateMachine 2
    int saveSlot; // PanelPainter 8
    int selected; // GameStateMachine 23
    int selectedBuff; // PanelPainter 1
    int selectedCharIndex; // PanelPainter 10
    int selectedRow; // PanelPainter 1
    int selectedShopItem; // PanelPainter 10
    int shopMode; // PanelPainter 10, ScreenRenderer 10
    int shopScroll; // PanelPainter 7
    int sideScroll; // PanelPainter 7
    int skillIndex; // GameStateMachine 10
    int skillMax; // GameStateMachine 9, BattleController 5, PanelPainter 3
    int slideDistance; // GameStateMachine 7
    int slot; // GameStateMachine 13
    int slotIndex; // GameStateMachine 11, KeyHandler 7, MenuRenderer 2
    int slotLast; // GameStateMachine 6
    int slotMax; // GameStateMachine 3
    int statusX; // GameStateMachine 1
    int storeScroll; // PanelPainter 7
    int subAction; // GameStateMachine 8
    int subActionMax; // GameStateMachine 2
    int subIndex; // GameStateMachine 17
    int subMax; // GameStateMachine 12
    int tabIndex; // GameStateMachine 19, ScreenRenderer 14
    int tabMax; // GameStateMachine 8
    int tabRow; // GameStateMachine 29
    int tabScroll; // PanelPainter 9
    int tabSel; // PanelPainter 1
    int targetIndex; // GameStateMachine 17
    int targetMax; // GameStateMachine 4
    int titleX; // GameStateMachine 1
    int turnScroll; // PanelPainter 7
    short[] bonusIds; // ResourceLoader 2
    int[] bonusValues; // ResourceLoader 2
    short currentFrame; // ResourceLoader 2
    int currentSlot; // ResourceLoader 2, GameStarter 1
    int eventCursor; // ResourceLoader 2
    byte[] eventVars; // ResourceLoader 16
    boolean hardMode; // ResourceLoader 1
    int[] hiddenIds; // ResourceLoader 9
    int leftSpeed; // ResourceLoader 1
    short mapHeader; // ResourceLoader 1
    int mapId; // ResourceLoader 7
    String mapKey; // ResourceLoader 4
    String mapPath; // ResourceLoader 4
    String mapPathBackup; // ResourceLoader 1
    String mapTag; // ResourceLoader 3
    String mapTitle; // ResourceLoader 9
    int[] orderIdx; // ResourceLoader 2
    int pageCount; // ResourceLoader 10, PanelPainter 2
    int partyCount; // ResourceLoader 1
    short playerX; // ResourceLoader 1
    short playerY; // ResourceLoader 1
    short[] queueFlags; // ResourceLoader 1
    int rightSpeed; // ResourceLoader 2
    byte saveFlag; // ResourceLoader 2
    byte[][] slotData; // ResourceLoader 2
    int[] slotVersions; // ResourceLoader 1
    String[] statKinds; // ActionHandler 6, ItemTable 6, ResourceLoader 6, GameLoop2 5, BattleController 3
    int switchCount; // ResourceLoader 1
    boolean[] switches; // ResourceLoader 5
    int turnSpeed; // ResourceLoader 1
    boolean[] effectFlags; // PopupManager 22, ActionHandler 14, GameCanvas2 1
    int fadeStep; // PopupManager 15, ScreenRenderer 7, ActionHandler 4
    int musicLoops; // SoundPlayer 1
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
