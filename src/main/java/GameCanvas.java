import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.*;

public class GameCanvas {
    ActionHandler actionHandler; // GameLoop R1W1
    Graphics backBuffer; // ScreenRenderer R4
    FightState battle; // BattleController R479, ScreenRenderer R93
    GameStateMachine battleScene; // GameLoop R2
    Font boldFont; // ScreenRenderer R1
    GameCanvas2 canvas2; // GameScreen R3
    Clock clock; // ResourceLoader R1
    Counters[] entities; // ActionHandler R30
    Vector eventList; // ResourceLoader R3W1
    EventPage[] eventPages; // ResourceLoader R15W8
    Vector floatTexts; // ScreenRenderer R4, TileRenderer R4
    Font font; // PanelPainter R24, ScreenRenderer R16, GameCanvas2 R9, MenuRenderer R6, ActionHandler R1, TileRenderer R1
    GameLoop2 gameLoop2; // GameLoop R1W1
    Graphics graphics; // GameCanvas2 R4W1, PopupManager R4
    Vector hitLog; // BattleController R2
    TableData imageInfo; // PanelPainter R132
    MapData images; // ResourceLoader R62
    ItemTable items; // GameStateMachine R60, ResourceLoader R34, ScreenRenderer R23, GameLoop R6, GameLoop2 R2
    KeyHandler keyHandler; // GameLoop R1W1
    Vector lootList; // BattleController R6
    Vector mapList; // ResourceLoader W1
    Menu menu; // ActionHandler R26, GameLoop R2, GameRenderer W1, GameStarter W1
    MenuRenderer menuRenderer; // GameCanvas2 R1, GameRenderer W1
    BattleController menuScene; // ActionHandler R1W1, GameLoop R2
    Vector messages; // ScreenRenderer R5
    ItemTable2 npcTable; // ResourceLoader R71W1, BattleController R67
    Image offscreen; // TileRenderer R8W1
    PanelPainter panel; // GameCanvas2 R2
    Vector pendingActions; // ResourceLoader R1
    PopupManager popups; // ActionHandler R7W1, GameCanvas2 R2
    Marker[] professions; // ResourceLoader R5W2
    Profile profile; // ResourceLoader R29W1, GameScreen R9, GameLoop2 R8, ActionHandler R2, MenuRenderer R2
    Random random; // PopupManager R2
    Vector records; // ActionHandler R4
    Saver saver; // GameStarter R1
    TileRenderer scene; // ActionHandler R4
    ScreenRenderer screen; // GameStarter R3, GameCanvas2 R2
    SelectionIcons selection; // GameCanvas2 R4
    SkillEntry[] skills; // ActionHandler R55W2
    Font smallFont; // Menu R3
    SoundPlayer soundPlayer; // BattleController R5, GameLoop R3W1, KeyHandler R4, GameScreen R2, GameStarter R2
    SpriteFrame sprites; // ScreenRenderer R125, ActionHandler R109, PanelPainter R44, GameLoop R38, TileRenderer R31, GameCanvas2 R23, Menu R3
    StageHolder stage; // GameCanvas2 R1, GameRenderer W1
    GameStarter starter; // GameLoop R2W1, ActionHandler R1
    TextConsts texts; // TileRenderer R2
    ViewHolder view; // GameRenderer W1
    int altHighlightColor; // PanelPainter R1
    int anim; // GameCanvas2 R1
    int animFrame; // ScreenRenderer R17, GameCanvas2 R3
    int animTick; // PanelPainter R33, Menu R2
    int animTickPanel; // PanelPainter R3
    int bgColor; // GameCanvas2 R1
    int bottomEdgeOffset; // TileRenderer R1
    int bufferHeight; // TileRenderer R16
    int bufferWidth; // TileRenderer R15
    int bufferX; // TileRenderer R5W4
    int bufferY; // TileRenderer R5W4
    int charWidth; // ScreenRenderer R3
    int cjkWidth; // Menu R1
    boolean clipChanged; // GameCanvas2 R1W1
    int cursorFrame; // ScreenRenderer R7
    int detailColor; // PanelPainter R1
    boolean dirty; // GameCanvas2 R1
    boolean drawing; // GameCanvas2 W2
    int flashFrame; // ScreenRenderer R3
    int fontHeight; // PanelPainter R94, ScreenRenderer R61, MenuRenderer R13, TileRenderer R1
    int fps; // GameLoop R4
    long fpsTimer; // GameCanvas2 R1W1
    int frame; // GameCanvas2 R5
    int frameCount; // GameLoop R3W1RW1, GameCanvas2 R1W1RW1, KeyHandler R3
    int frameCounter; // MenuRenderer R2, TileRenderer R1
    int height; // GameCanvas2 R22W1
    int lastFps; // GameCanvas2 W1
    int lineHeight; // GameCanvas2 R11, Menu R4, PopupManager R1
    int maxLines; // Menu R2
    int menuScale; // MenuRenderer R2
    int normalColor; // PanelPainter R9, MenuRenderer R2
    int offsetScale; // GameStarter R1
    int offsetUnit; // GameStarter R1
    int padding; // GameCanvas2 R1
    int padX; // Menu R2
    int padY; // Menu R3
    int panelColor; // GameCanvas2 R3
    int resetState; // PanelPainter R51, BattleController C1, GameLoop2 C1, KeyHandler C1
    int rightEdgeOffset; // TileRenderer R1
    int screenH; // BattleController R24
    int screenHeight; // PanelPainter R56, ScreenRenderer R33, PopupManager R18, MenuRenderer R8, GameLoop R1W4, Menu R1
    int screenW; // BattleController R15
    int screenWidth; // ScreenRenderer R40, PopupManager R21, MenuRenderer R13, GameLoop R1W4, Menu R1
    int selectedColor; // MenuRenderer R2
    int softkeyTick; // PanelPainter R4
    int tileHeight; // TileRenderer R11
    int tileWidth; // TileRenderer R12
    int totalFrames; // GameCanvas2 R1W1RW1
    int unitH; // ActionHandler R3
    int unitW; // ActionHandler R3
    int viewHeight; // KeyHandler R11, TileRenderer R5, GameStarter R1
    int viewWidth; // KeyHandler R11, TileRenderer R5, GameStarter R1
    int width; // GameCanvas2 R25W1
    static int altLeftSoftKey; // GameCanvas2 R2
    static int altRightSoftKey; // GameCanvas2 R2
    int downPressed; // KeyHandler W1
    static byte[][] fieldGrid; // ActionHandler R4
    boolean freezeInput; // ActionHandler W1
    int gridCol; // ActionHandler R4W3RW1
    int gridRow; // ActionHandler R1W4
    int inputMax; // KeyHandler R3
    int inputPos; // KeyHandler R5RW2
    boolean[] keyHeld; // GameCanvas2 W72
    boolean[] keyHit; // GameCanvas2 W36
    int keyLayout; // GameCanvas2 R8
    String keyToken; // ScreenRenderer R3
    boolean[] latched; // PressState R2W1
    static int leftSoftKey; // GameCanvas2 R2
    boolean[] pressed; // PressState R7W2
    static int rightSoftKey; // GameCanvas2 R2
    int upPressed; // KeyHandler W1
    boolean waitingKey; // GameLoop R2W1
    boolean battleRunning; // BattleController W3
    int delayTicks; // GameLoop2 W1
    int deviceType; // ResourceLoader R9
    boolean encounterActive; // BattleController W1
    int gameState; // ActionHandler R9, GameLoop R5W2, GameLoop2 R1, GameScreen W1
    boolean hasSave; // KeyHandler R1W1, GameStarter R1
    int introState; // GameCanvas2 R1
    boolean isGameFlag; // BattleController R1
    int lastState; // GameLoop W1
    boolean loaded; // GameLoop W1
    boolean loading; // GameStarter W2
    boolean loadPending; // ResourceLoader R1W1
    int loadState; // GameScreen W1
    int menuState; // GameStateMachine R2W91, KeyHandler R2W17, ScreenRenderer R17, Menu R2W2
    int mode; // ActionHandler R8W6, BattleController R8, GameStarter R5, GameScreen W2
    boolean needsSave; // GameStarter R1, KeyHandler W1
    int nextState; // GameStarter W1
    int panelState; // GameCanvas2 R1
    boolean paused; // GameCanvas2 R1W2, GameLoop2 W1, ResourceLoader R1
    int pendingEvent; // GameCanvas2 R1
    int phase; // BattleController R2W56, ActionHandler W2
    int platform; // SoundPlayer R5, GameLoop R2W1
    int sceneId; // GameLoop R5W2
    int screenId; // PanelPainter R67, GameCanvas2 R5
    int screenState; // GameCanvas2 R3
    int stateMax; // BattleController W1
    int stateTimer; // GameStateMachine W68RW28, BattleController R2W40RW13, KeyHandler W3, GameStarter W1
    int subState; // GameCanvas2 R4
    boolean suspended; // GameLoop R1
    int turnState; // ActionHandler W1
    int turnStep; // ActionHandler W1
    String aboutText; // GameLoop W1
    boolean altItems; // GameLoop R3W2
    int backgroundColor; // GameLoop W1
    int borderColor; // GameLoop W1
    String creditsText; // GameLoop W1
    int currentCharId; // GameLoop W1
    int[][] dropTables; // GameLoop W3
    int[] enemyTable; // GameLoop W1
    int[] equipTable; // GameLoop W1
    String footerText; // GameLoop W1
    int foregroundColor; // GameLoop W1
    String headerText; // GameLoop W1
    String helpText; // GameLoop W1
    int highlightColor; // GameLoop W1
    int hintColor; // GameLoop W1
    int hintDelay; // GameLoop W1
    int idleDelay; // GameLoop W1
    int itemSetSize; // GameLoop W2
    int level; // GameLoop W1
    int[] levelTable; // GameLoop W1
    int listHeight; // GameLoop W2
    int listWidth; // GameLoop W1
    int menuDelay; // GameLoop W1
    int rowCount; // GameLoop R1W1
    int rowHeight; // GameLoop R1W1
    int scrollSpeed; // GameLoop W1
    int shadowColor; // GameLoop W1
    int[] shopItems; // BattleController C6, GameLoop W1
    int[] shopPrices; // GameLoop W1
    boolean showFps; // GameLoop W2
    boolean showHints; // GameLoop W2
    int[] skillTable; // GameLoop W1
    int smsLimit; // GameLoop W1
    int smsPrice; // GameCanvas2 R2, GameLoop W1
    int startCharId; // GameLoop R3W1
    int startDirection; // GameLoop W1
    int startExp; // GameLoop W1
    int startGold; // GameLoop W1
    int[] startItems; // GameLoop W1
    int startLevel; // GameLoop R1W1
    int startMap; // GameLoop W1
    int startScene; // GameLoop W1
    String startTrack; // GameLoop R2W2
    int startX; // GameLoop W1
    int startY; // GameLoop W1
    int textColor; // ScreenRenderer R7, ActionHandler R2, GameLoop W1
    int textSpeed; // GameLoop W1
    int titleColor; // GameLoop W1
    String titleText; // GameLoop W1
    String vendorText; // GameLoop W1
    String versionText; // GameLoop W1
    boolean vibration; // GameLoop W2
    boolean altFirstItem; // GameCanvas2 R2
    String[] attrNames; // GameLoop2 R3W2
    int barTotal; // GameCanvas2 R1
    String currentText; // MenuRenderer R1W1
    int cursorMax; // GameCanvas2 R1
    int cursorPos; // GameCanvas2 R2
    boolean hasCursor; // GameCanvas2 R1
    String[] itemNames; // MenuRenderer R1
    int itemTotal; // MenuRenderer R2
    int leftArrowFrame; // GameCanvas2 R2RW1
    int lineCount; // GameCanvas2 R1W1
    String[] lines; // GameCanvas2 R1
    int maxIndex; // MenuRenderer R1, ResourceLoader R1
    int menuIndex; // KeyHandler R11W2RW2, GameCanvas2 R1
    String[] menuLabels; // MenuRenderer R5
    String menuMusic; // GameScreen R1
    String menuTrack; // KeyHandler R2
    String msgA; // GameCanvas2 R1
    String msgB; // GameCanvas2 R1
    String msgC; // GameCanvas2 R1
    String msgD; // GameCanvas2 R1
    String msgE; // GameCanvas2 R1
    String msgF; // GameCanvas2 R1
    String musicName; // GameScreen W1, SoundPlayer W1
    int progress; // GameCanvas2 R4W1RW1
    int progressMax; // GameCanvas2 R3
    int progressStep; // GameCanvas2 R2
    int rightArrowFrame; // GameCanvas2 R2W1RW1
    int saveMode; // KeyHandler R1W2
    String[] saveNames; // KeyHandler R1
    int scrollStart; // MenuRenderer R3
    int selectedIndex; // MenuRenderer R2, ScreenRenderer R1
    int slotCount; // KeyHandler R1
    int soundIndex; // MenuRenderer R2
    boolean activating; // GameLoop R2W2
    int buyCount; // GameLoop R6W4RW2, PanelPainter R4
    boolean buying; // GameLoop R2W2
    int maxBuys; // GameLoop R4W2
    boolean multiBuy; // GameLoop W5
    boolean paid; // GameCanvas2 R3
    int perBuy; // GameLoop R4
    boolean showCardDialog; // GameCanvas2 R1
    boolean showTicket; // GameCanvas2 R1
    int smsCount; // GameCanvas2 R4
    boolean smsPending; // GameCanvas2 R1
    boolean smsSending; // GameCanvas2 R1
    int smsSent; // GameCanvas2 R3
    int cameraX; // TileRenderer R11, GameLoop R6, GameStarter R2
    int cameraY; // TileRenderer R12, GameLoop R6, GameStarter R2
    int charPos; // ActionHandler R18W1RW21
    String currentMap; // ActionHandler W1
    int currentUnit; // ActionHandler R15
    int defaultId; // ActionHandler R1
    boolean endScript; // ActionHandler W1
    int[] eventOrder; // ActionHandler R3
    byte[] eventRan; // ActionHandler R8W5
    short[] fieldObjs; // ActionHandler R6
    boolean[] flags; // ActionHandler R3W11, GameCanvas2 R1
    int focusX; // GameLoop R8
    int focusY; // GameLoop R8
    int focusZ; // GameLoop R4
    int frameSet; // GameLoop R8
    int grantSource; // ActionHandler R1
    int idleFrames; // ActionHandler R2W1RW1
    boolean instantMove; // GameLoop R1
    int intPos; // ActionHandler R5W1RW5
    long lastTick; // ActionHandler R1, ResourceLoader W1
    String lastTrack; // GameStarter W1, KeyHandler W1
    boolean[] loadFlags; // GameStarter R2W1
    int mapHeight; // ActionHandler R2, GameLoop R1, ResourceLoader W1
    int mapWidth; // ActionHandler R2, GameLoop R1, ResourceLoader W1
    short moveDir; // ActionHandler W3
    boolean moveFlag; // ActionHandler W3
    short moveSpeed; // ActionHandler W3
    int moveStep; // GameLoop W2
    short moveTarget; // ActionHandler W5
    int moveX; // ActionHandler W3RW2
    int moveY; // ActionHandler W3RW2
    String nextMap; // ActionHandler R2
    int panSpeed; // GameLoop R10
    long pauseMillis; // GameLoop R1W1
    int pauseUntil; // GameLoop R1
    int pc; // ActionHandler R3W1RW1
    Object pendingAction; // ActionHandler W1, BattleController W1
    int popupStyle; // ActionHandler W4
    int primaryItemId; // GameStarter R2
    int quaternaryItemId; // GameStarter R2
    short[] queue; // ActionHandler R9W3
    int queueCapacity; // ActionHandler R2
    int queueCount; // ActionHandler R6W1RW2
    int queueHead; // ActionHandler R6W3
    int quinaryItemId; // GameStarter R2
    int secondaryItemId; // GameStarter R2
    int shortPos; // ActionHandler R33W1RW34
    boolean showOverlay; // ActionHandler W1
    short[] sortedSprites; // GameStarter W2
    int sortInterval; // GameLoop R1
    int[] spawnList; // ActionHandler R1W2
    int state; // ActionHandler R29W30
    String statusText; // TileRenderer R2
    int strPos; // ActionHandler R2W1RW3
    int tertiaryItemId; // GameStarter R2
    int trackLoops; // GameLoop R1
    int[] triggers; // ActionHandler R2
    int waitMs; // ActionHandler R2W1
    long waitUntil; // ActionHandler W1
    int actionKind; // BattleController R1W6
    int activeIdx; // BattleController R80W4
    int activeIndex; // ScreenRenderer R8
    int actorTurn; // ScreenRenderer R1
    int animSpeed; // BattleController R1
    int baseMult; // BattleController R1
    int buyArrowFrame; // ScreenRenderer R2RW1
    int buyQty; // ScreenRenderer R4
    int commandCount; // BattleController R2
    boolean compactView; // ScreenRenderer R11
    boolean confirmPrompt; // BattleController W4
    String costHpName; // BattleController R2
    String costMpName; // BattleController R2
    String critPrefix; // BattleController R1
    String currentTrack; // BattleController R1W3, GameLoop R1W1, GameStarter R2
    int defeatFlag; // BattleController W1
    int enemyPos; // BattleController W1
    int exchangeNotice; // BattleController W1
    int expMult; // ScreenRenderer R2
    int expMultiplier; // ScreenRenderer R6, PanelPainter R5, BattleController R1
    int fadeLevel; // ScreenRenderer R4W1RW2
    int fadeMax; // ScreenRenderer R3
    String fieldTrack; // BattleController R2
    int focusIndex; // ScreenRenderer R7
    int frameTime; // BattleController R3
    int goldGained; // BattleController W1RW1
    int goldMultiplier; // ScreenRenderer R2, BattleController R1
    int hasMoved; // BattleController W1
    int hasMovedRight; // BattleController W1
    int heroId; // BattleController R1
    int hpBarAnim; // BattleController R2W2
    int itemCursor; // BattleController R7W4RW2
    int itemMax; // BattleController R4W1
    boolean limitedBuy; // ScreenRenderer R4
    int listCursor; // BattleController R22W4RW2
    int maxCountAll; // BattleController R1W2
    int maxScroll; // BattleController R2W1RW1
    int menuCursor; // BattleController R6W2RW2, GameStateMachine R4W2RW2
    int menuMax; // BattleController R2W8
    int menuTab; // BattleController R17RW2
    int menuX; // ScreenRenderer R4RW2, GameStateMachine W1
    int overrideSprite; // ScreenRenderer R3
    int panelX; // ScreenRenderer R9RW2
    int panelY; // ScreenRenderer R6W1RW2
    int pendingCasts; // BattleController R2RW2
    int pendingCount; // BattleController R2W2
    int pendingHits; // BattleController R1RW2
    int pendingSkill; // BattleController R5W5
    int pickCount; // BattleController R7W2RW2
    int pickIdx; // BattleController R4W4
    int rewardBase; // BattleController W1
    int rewardGold; // ScreenRenderer R1
    boolean[] savedFlags; // BattleController R1W3, GameStarter R1W1
    boolean[] savedOpen; // BattleController R2W4
    int scrollIndex; // ScreenRenderer R4
    int scrollStep; // BattleController R1
    int scrollTarget; // BattleController R1W2
    int scrollY; // BattleController R1W1RW1
    int sellAnim; // ScreenRenderer R2W1RW1
    int[] shakeBuf; // BattleController R7W2
    int shopCursor; // ScreenRenderer R10
    int shopX; // ScreenRenderer R4W1RW2
    boolean showRewards; // ScreenRenderer R2
    String[] skillBuf; // BattleController R3
    int skillCursor; // BattleController R6W5RW2, ScreenRenderer R1
    int skillMenuX; // ScreenRenderer R8RW2
    long startTime; // BattleController W1
    int subCursor; // BattleController W4
    int tabCount; // ScreenRenderer R9, BattleController R6, PanelPainter R1
    int targetIdx; // BattleController R37W16RW2
    String titleTrack; // BattleController R2
    int totalCost; // BattleController R2W4, GameStateMachine R2W4
    int totalGold; // ScreenRenderer R2
    int transition; // ScreenRenderer R1W3
    int turnCount; // BattleController W1
    boolean victory; // BattleController R1W1
    int visibleRows; // ScreenRenderer R5, MenuRenderer R2
    int waitLimit; // BattleController R1W2
    int waitTicks; // BattleController R1W5RW1
    int actionIndex; // GameStateMachine R4W3RW2
    int actionMax; // GameStateMachine R2W1
    int[] actions; // GameStateMachine R2W6
    int adjusted; // GameStateMachine W1
    int alchemyScroll; // PanelPainter R4W1RW2
    boolean altEquipIcons; // PanelPainter R1
    int armsMenuSel; // PanelPainter R2
    int arrowLeftFrame; // PanelPainter R2RW1
    int arrowRightFrame; // PanelPainter R2W1RW1
    boolean battleMode; // GameStateMachine R2
    int[] buffIds; // PanelPainter R1
    int buffMax; // PanelPainter R4
    int careerIndex; // PanelPainter R6
    int careerSel; // PanelPainter R4
    int costDivisor; // GameStateMachine R1
    int costPaid; // GameStateMachine R2W2
    int count; // GameStateMachine R7W2RW2
    int craftAltIdx; // PanelPainter R3
    int[] craftAltSlots; // PanelPainter R1
    int[][] craftLists; // PanelPainter R2
    int craftSel; // PanelPainter R6
    int[] craftSlots; // PanelPainter R2
    int detailX; // GameStateMachine W1
    int equipLast; // PanelPainter R1
    static String[] equipMenuLabels; // PanelPainter R1
    int equipScroll; // PanelPainter R4W1RW2
    int equipSel; // PanelPainter R6
    boolean extraUnlocked; // PanelPainter R6
    int footerX; // GameStateMachine W1
    int groupIndex; // GameStateMachine R10W4RW2
    int[][] groups; // GameStateMachine R10W8
    int[] groupX; // GameStateMachine W10
    int[] groupY; // GameStateMachine W10
    int idleTicks; // GameStateMachine W12
    int increased; // GameStateMachine W1
    int infoX; // GameStateMachine W1
    int itemCategory; // PanelPainter R2
    int[] itemCodes; // GameStateMachine R2
    int itemIndex; // GameStateMachine R7W12RW2
    static String[] itemMenuLabels; // PanelPainter R1
    int itemPrice; // PanelPainter R2
    int itemScroll; // PanelPainter R4W1RW2
    int[] itemTypeIds; // GameStateMachine R1
    int lastItem; // GameStateMachine R14W5
    int listPage; // GameStateMachine R9W4RW2
    int listPageMax; // GameStateMachine R2
    int listSel; // PanelPainter R7
    int listSize; // GameStateMachine R7
    int listX; // GameStateMachine W1
    int maxBuy; // PanelPainter R1, ScreenRenderer R1
    int maxCount; // GameStateMachine R1W2
    int maxPage; // GameStateMachine R4W1
    int menuCount; // GameStateMachine R2
    boolean merged; // GameStateMachine R1W5
    int mergeResult; // GameStateMachine R2W5
    int[][] mergeTable; // GameStateMachine R3
    boolean needsConfirm; // GameStateMachine W4
    int npcIndex; // GameStateMachine R7W3RW2
    int pageIndex; // GameStateMachine R3W3RW2, PanelPainter R4
    int pageLimit; // GameStateMachine R1
    int partyMax; // PanelPainter R2
    int partySel; // PanelPainter R1
    int[] partySlots; // GameStateMachine R17W4
    int purchaseKind; // PanelPainter R16
    int purchaseKindCount; // PanelPainter R10
    int refineMax; // PanelPainter R2
    boolean refineOk; // PanelPainter R1
    int refineResultIdx; // PanelPainter R1
    int refineSel; // PanelPainter R4
    int[] refineSlots; // PanelPainter R3
    int repeatDelay; // GameStateMachine W1
    int requiredCount; // GameStateMachine R2W2
    boolean returnToMap; // GameStateMachine R1W1
    int rowIndex; // GameStateMachine R4W11RW2
    int rowMax; // GameStateMachine R2W7
    int savedSelected; // GameStateMachine R8W3RW4
    int saveIndex; // GameStateMachine R1W1
    int saveSlot; // PanelPainter R8
    int saveSlotCount; // PanelPainter R1
    String[] saveSlotNames; // PanelPainter R5
    int selected; // GameStateMachine R16W7
    int selectedBuff; // PanelPainter R1
    int selectedCharIndex; // PanelPainter R10
    int selectedRow; // PanelPainter R1
    int selectedShopItem; // PanelPainter R10
    int shopMode; // PanelPainter R10, ScreenRenderer R10
    int shopScroll; // PanelPainter R4W1RW2
    int sideScroll; // PanelPainter R4W1RW2
    int skillIndex; // GameStateMachine R4W4RW2
    int skillMax; // GameStateMachine R7W2, BattleController R4W1, PanelPainter R3
    int slideDistance; // GameStateMachine R7
    int slot; // GameStateMachine R8W3RW2
    int slotIndex; // GameStateMachine R5W4RW2, KeyHandler R3W2RW2
    int slotLast; // GameStateMachine R6
    int slotMax; // GameStateMachine R2W1
    int statusX; // GameStateMachine W1
    int storeScroll; // PanelPainter R4W1RW2
    int subAction; // GameStateMachine R3W3RW2
    int subActionMax; // GameStateMachine R2
    int subIndex; // GameStateMachine R5W10RW2
    int subMax; // GameStateMachine R3W9
    int tabIndex; // GameStateMachine R17RW2, ScreenRenderer R14
    int tabMax; // GameStateMachine R8
    int tabRow; // GameStateMachine R22W5RW2
    int tabScroll; // PanelPainter R6W1RW2
    int tabSel; // PanelPainter R1
    int targetIndex; // GameStateMachine R11W4RW2, GameLoop R3
    int targetMax; // GameStateMachine R2W2
    int titleX; // GameStateMachine W1
    int turnScroll; // PanelPainter R4W1RW2
    short[] bonusIds; // ResourceLoader W2
    int[] bonusValues; // ResourceLoader W2
    short currentFrame; // ResourceLoader W2
    int currentSlot; // ResourceLoader R2
    int eventCursor; // ResourceLoader W2
    byte[] eventVars; // ResourceLoader R9W7
    int focusId; // ResourceLoader R1
    boolean hardMode; // ResourceLoader R1
    int[] hiddenIds; // ResourceLoader R9
    int leftSpeed; // ResourceLoader W1
    String[] localKeys; // ItemTable R6
    short mapHeader; // ResourceLoader W1
    int mapId; // ResourceLoader R5W2
    String mapKey; // ResourceLoader R2W2
    String mapPath; // ResourceLoader R2W2
    String mapPathBackup; // ResourceLoader W1
    String mapTag; // ResourceLoader R1W2
    String mapTitle; // ResourceLoader R3W6
    int[] orderIdx; // ResourceLoader W2
    int pageCount; // ResourceLoader R9W1, PanelPainter R2
    int partyCount; // ResourceLoader R1
    short playerX; // ResourceLoader W1
    short playerY; // ResourceLoader W1
    short[] queueFlags; // ResourceLoader W1
    int rightSpeed; // ResourceLoader R1W1
    byte saveFlag; // ResourceLoader W2
    byte[][] slotData; // ResourceLoader R1W1
    int[] slotVersions; // ResourceLoader R1
    String[] statKinds; // ResourceLoader R6
    int switchCount; // ResourceLoader R1
    boolean[] switches; // ResourceLoader R1W4
    int turnSpeed; // ResourceLoader W1
    boolean[] effectFlags; // PopupManager R12W10
    int fadeStep; // PopupManager R9W1RW5
    int musicLoops; // SoundPlayer W1
    void setColor(int a0) {  } // PanelPainter 35, ScreenRenderer 25, GameCanvas2 10, PopupManager 6, Menu 3, MenuRenderer 3, TileRenderer 2
    void fillRect(int a0, int a1, int a2, int a3) {  } // ScreenRenderer 10, GameCanvas2 6, PanelPainter 6, PopupManager 5, Menu 1
    void drawLine(int a0, int a1, int a2, int a3) {  } // PopupManager 2
    void drawImage(Image a0, int a1, int a2, int a3) {  } // TileRenderer 4, Menu 1
    void drawText(String a0, int a1, int a2, int a3) {  } // PanelPainter 29, ScreenRenderer 16, MenuRenderer 5, GameCanvas2 3, Menu 2
    void drawString(String a0, int a1, int a2, int a3) {  } // TileRenderer 1
    void setClip(int a0, int a1, int a2, int a3) {  } // TileRenderer 4
    void setClipEnabled(boolean a0) {  } // TileRenderer 2
    void resetClip(boolean a0) {  } // PanelPainter 29, ScreenRenderer 28, PopupManager 10, GameCanvas2 4, MenuRenderer 4, Menu 1
    void drawOutlinedText(String a0, int a1, int a2, int a3, int a4) {  } // ScreenRenderer 14, PanelPainter 8, GameCanvas2 3, MenuRenderer 2, PopupManager 1
    void drawColoredString(String a0, int a1, int a2, int a3, int a4) {  } // TileRenderer 1
    int measureText(String a0) { return 0; } // ScreenRenderer 5
    int getLineHeight() { return 0; } // ScreenRenderer 6
    int getTextHeight() { return 0; } // PanelPainter 17
    int getSoftkeyHeight() { return 0; } // TileRenderer 1
    int pulseColor() { return 0; } // PanelPainter 3, Menu 1
    void drawSprite(int[] a0, int a1, int a2, int a3, int a4, int a5, int a6) {  } // PanelPainter 42, ScreenRenderer 35, GameCanvas2 9, Menu 4, TileRenderer 2
    void drawSprite(Graphics a0, int a1, int a2, int a3, int a4, int a5) {  } // PanelPainter 42, ScreenRenderer 35, GameCanvas2 9, Menu 4, TileRenderer 2
    void drawSpriteFrame(int[] a0, int a1, int a2, int a3, int a4, int a5, int a6) {  } // TileRenderer 1
    void drawIcon(int[] a0, int a1, int a2, int a3, int a4, int a5, int a6) {  } // MenuRenderer 2
    void drawPanel(int a0, int a1, int a2, int a3) {  } // ScreenRenderer 3, MenuRenderer 2, Menu 1
    void fillPanel(int a0, int a1, int a2, int a3) {  } // ScreenRenderer 9, GameCanvas2 4
    void drawBox(int a0, int a1, int a2, int a3) {  } // PanelPainter 10, MenuRenderer 2
    void drawSelectedBox(int a0, int a1, int a2, int a3) {  } // PanelPainter 7, MenuRenderer 2
    void drawHighlightBox(int a0, int a1, int a2, int a3) {  } // PanelPainter 7
    void drawHighlightPanel(int a0, int a1, int a2, int a3) {  } // ScreenRenderer 1
    void drawSelectedPanel(int a0, int a1, int a2, int a3) {  } // ScreenRenderer 2
    void drawFrame(int a0, int a1, int a2, int a3) {  } // PanelPainter 8
    void drawPanelFrame(int a0, int a1, int a2, int a3) {  } // PanelPainter 2
    void drawSlotBox(int a0, int a1, int a2, int a3, int a4) {  } // PanelPainter 2
    void drawCornerMark(int a0, int a1) {  } // PanelPainter 2
    void drawCursor(int a0, int a1) {  } // ScreenRenderer 1
    void drawSoftkeyLeft(int a0, int a1) {  } // TileRenderer 1
    void drawSoftkeyRight(int a0, int a1) {  } // TileRenderer 1
    void drawStatusBar() {  } // GameCanvas2 2, ScreenRenderer 1
    void drawStatusBar(int a0, int a1, int a2, int a3) {  } // GameCanvas2 2, ScreenRenderer 1
    void drawTitle(int a0, int a1, String a2) {  } // PanelPainter 10, ScreenRenderer 2
    void drawTitle(int a0, int a1, int a2, String a3) {  } // PanelPainter 10, ScreenRenderer 2
    void drawBar(String a0, int a1, int a2, int a3) {  } // ScreenRenderer 2
    int drawDetail(String a0, int a1, int a2, int a3, int a4, int a5) { return 0; } // ScreenRenderer 1
    int drawTextBox(String a0, int a1, int a2, int a3, int a4, int a5) { return 0; } // PanelPainter 3
    void drawWrappedText(String a0, int a1, int a2, int a3) {  } // PanelPainter 3
    void drawWrappedTextAt(String a0, int a1, int a2, int a3) {  } // PanelPainter 1
    void drawListBox(String[] a0) {  } // PanelPainter 2
    void drawMessageBox(String a0, int a1, int a2, int a3) {  } // PanelPainter 8
    void drawMemberRow(int a0, int a1, int a2, int a3, short a4) {  } // PanelPainter 1
    void drawItemInfo(int a0, int a1, int a2, int a3, int a4, int a5) {  } // PanelPainter 1
    int drawNumber(int a0, boolean a1, int a2, int a3, byte a4, int a5) { return 0; } // PanelPainter 2
    int drawNumberAt(int a0, int a1, int a2, int a3, int a4) { return 0; } // ScreenRenderer 4
    int drawIconNumber(int a0, boolean a1, int a2, int a3, byte a4, int a5) { return 0; } // ScreenRenderer 2
    int calcWidth(int a0, int a1, int a2, int a3, int a4) { return 0; } // PanelPainter 11
    int getHpBarWidth(int a0, int a1) { return 0; } // PanelPainter 2
    int getBarSegments() { return 0; } // PanelPainter 1
    void drawDialog(String a0, boolean a1) {  } // GameCanvas2 2
    void showMessage(String a0) {  } // GameCanvas2 1
    void showWarning(String a0) {  } // BattleController 13
    void showAction(String[] a0, int a1) {  } // BattleController 1
    void showActionFull(String[] a0, int a1, boolean a2, int a3, int a4, int a5, boolean a6, SkillEntry a7) {  } // BattleController 1
    void showItemAction(String[] a0, int a1, boolean a2) {  } // BattleController 3
    void addFloat(int a0, String a1) {  } // BattleController 3
    void showFloatColor(int a0, String a1, int a2) {  } // BattleController 3
    void addFloatText(String a0, int a1, int a2, short a3) {  } // ActionHandler 5
    void showShopDialog(String a0) {  } // GameCanvas2 2, PanelPainter 1, ScreenRenderer 1
    void showSmsPrompt(String a0, byte a1) {  } // GameCanvas2 2, PanelPainter 1, ScreenRenderer 1
    void setWrappedLines(String a0, int a1) {  } // KeyHandler 11
    void moveLeft() {  } // KeyHandler 1
    void moveRight() {  } // KeyHandler 1
    boolean canMoveLeft() { return false; } // GameCanvas2 1
    boolean canMoveRight() { return false; } // GameCanvas2 1
    void setEntry(String a0, int a1) {  } // GameLoop 1, SoundPlayer 1
    void redrawAll() {  } // PopupManager 2
    void initBuffer() {  } // GameCanvas2 1
    void initData() {  } // GameLoop 1
    void applyConfig() {  } // GameLoop 1
    void resetState() {  } // BattleController 1, GameLoop2 1, KeyHandler 1
    void reload() {  } // GameLoop 1
    void reloadMap() {  } // BattleController 1
    void requestExit() {  } // ResourceLoader 1
    void loadRmsData() {  } // ResourceLoader 1
    void loadSaveSlots() {  } // GameLoop2 1
    void saveRmsData(int a0) {  } // GameStateMachine 1
    void setStage(int a0) {  } // GameLoop2 1
    void setPosition(int a0, int a1) {  } // GameStarter 1
    void stepFade() {  } // GameStarter 4
    void finishFade() {  } // GameStarter 2
    void openSubMenu(Object a0) {  } // GameStateMachine 1
    int findItemIdByName(String a0) { return 0; } // GameStateMachine 13, BattleController 11, GameCanvas2 2, GameLoop 2
    int getItemCount(int a0) { return 0; } // BattleController 13, GameStateMachine 13, ActionHandler 5, PanelPainter 3, ScreenRenderer 2
    void addItem(int a0, int a1) {  } // GameStateMachine 6, GameLoop 4, BattleController 1
    int[] getItemIds() { return null; } // GameStateMachine 3, PanelPainter 2, ScreenRenderer 2
    int[] getItemCounts() { return null; } // GameStateMachine 3, PanelPainter 1, ScreenRenderer 1
    int[] getSkillIds() { return null; } // GameStateMachine 6, PanelPainter 1, ScreenRenderer 1
    int[] getUsableItems(int a0) { return null; } // BattleController 4, GameStateMachine 2
    int[] getUsableItems() { return null; } // BattleController 4, GameStateMachine 2
    int[] filterItems(int a0) { return null; } // GameStateMachine 4
    int[] getCategoryItems(int a0) { return null; } // PanelPainter 1
    int[] getEquipIds(int a0) { return null; } // PanelPainter 1
    int[] getSlotItems(int a0) { return null; } // GameStateMachine 3
    int[] getPageIds(int a0) { return null; } // GameStateMachine 8
    int[] getListIds(int a0) { return null; } // ScreenRenderer 1
    int getItemTypeSlot(int a0) { return 0; } // PanelPainter 4, ScreenRenderer 1
    void setItemFlag(int a0, int a1) {  } // GameStateMachine 7
    void setItems(int[] a0) {  } // BattleController 1
    int getCurrentItemId() { return 0; } // GameStateMachine 3, ActionHandler 2, BattleController 2
    int getCurrentItemCount() { return 0; } // BattleController 3, GameStateMachine 3
    int getGold() { return 0; } // PanelPainter 1, ScreenRenderer 1
    void spendGold(int a0, int a1) {  } // BattleController 2
    int getCost(int a0) { return 0; } // GameStateMachine 1
    int getStackLimit(int a0) { return 0; } // BattleController 1
    int canUseItem(int a0) { return 0; } // BattleController 1
    void useItem(int a0, int a1) {  } // GameStateMachine 1
    void useItemOn(int a0, int a1) {  } // GameStateMachine 1
    void useItemMulti(int a0) {  } // BattleController 1
    void applyEffect(int a0, String a1, boolean a2) {  } // GameStateMachine 2
    void applyStatTexts(String[] a0, int a1, boolean a2) {  } // GameStateMachine 2
    String formatStatText(String a0, int a1) { return null; } // GameStateMachine 2
    int[] exchangeItems() { return null; } // BattleController 5
    int[] specialItems() { return null; } // BattleController 3
    int[] shopItems() { return null; } // BattleController 6
    int pickRandomItem(int a0) { return 0; } // BattleController 1
    void addSpoil(int a0, int a1, boolean a2) {  } // BattleController 1
    void grantItem(short a0, short a1, int a2, int a3, int a4) {  } // ActionHandler 4
    void transfer(short a0, short a1) {  } // ActionHandler 1
    int readCount(int a0) { return 0; } // GameLoop 2
    void setCount(int a0, int a1) {  } // GameLoop 4
    boolean sendSmsReward(String a0, int a1) { return false; } // GameLoop 2
    boolean sendSmsCode() { return false; } // KeyHandler 2
    SkillEntry getSkill(int a0) { return null; } // BattleController 11, ScreenRenderer 2
    int[] getSkillsFor(int a0, int a1) { return null; } // BattleController 4
    Marker getMarker(byte a0, int a1) { return null; } // BattleController 12, GameStateMachine 7
    Marker findMarker(int a0, int a1) { return null; } // PanelPainter 4
    void setupActor(int a0, int a1) {  } // ScreenRenderer 1
    void refreshStats() {  } // GameStateMachine 3, BattleController 2
    boolean canCast(int a0, int a1) { return false; } // GameStateMachine 2
    void castSkill(int a0, int a1, int a2) {  } // GameStateMachine 1
    void applySkill(int a0) {  } // GameStateMachine 1
    int tryEvent(int a0) { return 0; } // GameStateMachine 1
    String substituteVars(String a0, int a1) { return null; } // BattleController 11
    String resolveValue(String a0, int a1) { return null; } // ScreenRenderer 2
    int evaluateExpr(String a0) { return 0; } // BattleController 6
    int toInt(String a0) { return 0; } // ScreenRenderer 2
    void centerCamera() {  } // ActionHandler 2, GameStarter 1
    void panCamera(int a0, int a1) {  } // GameLoop 4, ActionHandler 2
    void setCameraX(int a0) {  } // ActionHandler 2, GameLoop 1
    void setCameraY(int a0) {  } // GameLoop 1
    void addNpc(short a0) {  } // ResourceLoader 1
    void addNpcIndex(short a0, short a1) {  } // ActionHandler 1
    void addNpcWith(short a0, ResourceLoader a1) {  } // ResourceLoader 1
    void clearNpcs() {  } // ResourceLoader 1
    int countActiveNpcs() { return 0; } // GameStateMachine 1, ResourceLoader 1
    int getNpcAt(int a0) { return 0; } // PanelPainter 3
    int countNear(int a0, int a1) { return 0; } // ActionHandler 1
    boolean isFlagSet(int a0) { return false; } // ActionHandler 1
    boolean isGrass(int a0) { return false; } // ActionHandler 1
    void setVar(short a0, int a1) {  } // ActionHandler 1
    void markMap(short a0) {  } // ActionHandler 1
    void unlockMap(short a0) {  } // ActionHandler 1
    void refreshMap(short a0) {  } // ActionHandler 1
    void setSpawnList(int[] a0) {  } // ActionHandler 1
    int randomInt(int a0) { return 0; } // BattleController 5
    int randomBound() { return 0; } // BattleController 2
    int rollIndex(int a0) { return 0; } // ActionHandler 2
    int pickIndex(int a0) { return 0; } // ResourceLoader 1
    boolean rollPercent(int a0, int a1) { return false; } // BattleController 8
    boolean rollChance(int a0, int a1) { return false; } // GameStateMachine 1
    boolean checkValue(int a0, int a1) { return false; } // ActionHandler 3
    static int parseIntSafe(String a0) { return 0; } // GameStateMachine 1
    static void fillIntArray(int[] a0, int a1) {  } // BattleController 9, GameStateMachine 4
    static void fillStringArray(String[] a0, String a1) {  } // ItemTable 2
    static int findShort(int[] a0, short a1, int a2) { return 0; } // GameStateMachine 1
    GameCanvas(GameCanvas2 host) {}
}
