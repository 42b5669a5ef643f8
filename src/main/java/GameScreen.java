import com.alcatelonetouchx.JavaMagicGameCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;
import java.util.Calendar;
import java.util.Date;
import javax.microedition.lcdui.Canvas;
import javax.microedition.io.ConnectionNotFoundException;

/**
 * Game canvas that also serves as the thread body (Runnable), the command handler and the
 * GameCallback. Many fields are static, so their values are shared by every instance and outlive
 * any one screen.
 */
public class GameScreen
        extends JavaMagicGameCanvas
        implements Runnable , CommandListener, GameCallback
{
    boolean cheatsEnabled = false;
    public int lastKeys[] = new int[5];
    public static final int LANES = 4;
    public static final int SLOT_COUNT = 8;
    public static final int UNIT_STEP = 1;
    public static int globalState;
    public static final int CELL_SIZE = 32;
    public static final int SPEED_STEP = 2;
    int lineSpacing = 22;
    /**
     * Starts at -1, which getCurrentState returns until a real state is stored.
     */
    public static int currentState2 = -1;
    Graphics graphics;
    int boxWidth = 80;
    int frameDelay = 50;
    boolean paused;
    Image bufferImage;
    /**
     * -1 here means that no key is waiting.
     */
    private static int pendingKey = -1;
    public static final int LEVEL_DRIVE = 8;
    /**
     * Sized for 8 keys. An index of 8 or more throws ArrayIndexOutOfBoundsException.
     */
    private static boolean[] keyStates = new boolean[8];
    int defaultLives = 3;
    /**
     * -1 means that nothing is selected.
     */
    int playingTrack = -1;
    Player player;
    
	//地图数量
int frameCount = 0;
    int scrollOffset = 0;
    String message = "";
    boolean soundOn = true;
    public static int menuState;
    public static final int PHASE_1 = 1;
    public static final int PHASE_2 = 2;
    public static final int PHASE_3 = 3;
    public static final int PHASE_4 = 4;
    public static final int PHASE_5 = 5;
    public static final int HUD_HEIGHT = 58;
    public static final int ROW_HEIGHT = 22;
    public static final int CELL_PAD = 10;
    public static final int SMALL_GAP = 6;
    public static final int GAP = 8;
    public static final int TEXT_GAP = 10;
    public static final int PANEL_PAD = 20;
    public static final int BORDER_W = 2;
    public static final int MENU_GAP = 10;
    public static final int MENU_GAP2 = 10;
    public static final int TAB_COUNT = 3;
    public static final int PAGE_COUNT = 3;
    public static final int PAGE_SIZE = 4;
    private int pendingTap = 0;
    private int pendingCol = 0;
    private int pendingFlag = 0;
    
    /* Price of the next battle item; grows by 100 with each purchase */
int itemPrice = 300;
    public static final int CURSOR_MOVE = 1;
    protected int selectLabel;
    protected int exitLabel;
    protected int screenWidth2;
    protected int confirmLabel;
    protected int yesLabel;
    protected int noLabel;
    protected int commandLabel;
    protected int startLabel;
    protected int highScoreLabel;
    protected int skipLabel;
    protected int challengeLabel;
    protected int linkLabel;
    protected int stateEnding;
    protected int stateSplash;
    protected int blankKeyLabel;
    protected int leftKeyLabel;
    protected int delay;
    protected int rightKeyLabel;
    protected boolean needsHud;
    public int previousState;
    

	/**
	 * 遊戲跑的狀態
	 */
public int gameState;
    public int delayFrames;
    public int gameMode;
    static int lastMenu;
    public static final int STATE_19 = 19;
    public static final int STATE_20 = 20;
    public static final int STATE_21 = 21;
    public static final int STATE_22 = 22;
    public static final int STATE_23 = 23;
    public static final int STATE_24 = 24;
    public static final int STATE_25 = 25;
    public static final int STATE_26 = 26;
    public static final int STATE_27 = 27;
    public static final int STATE_28 = 28;
    public static final int STATE_29 = 29;
    public static final int STATE_30 = 30;
    public static final int STATE_31 = 31;
    public static final int STATE_32 = 32;
    public static final int STATE_33 = 33;
    public static int lastTab;
    public static final int OPTION_1 = 1;
    public static final int OPTION_2 = 2;
    public static final int OPTION_3 = 3;
    public static final int OPTION_4 = 4;
    public static final int OPTION_5 = 5;
    public static final int OPTION_6 = 6;
    public static final int OPTION_7 = 7;
    public static int lastOption;
    public static final int SUB_1 = 1;
    public static final int SUB_2 = 2;
    public static final int SUB_3 = 3;
    public static final int SUB_4 = 4;
    public static final int SUB_5 = 5;
    public static int lastSub;
    public static final int DIR_1 = 1;
    public static final int DIR_2 = 2;
    public static final int DIR_3 = 3;
    public static final int DIR_4 = 4;
    private int dragStartX = 0;
    private int enemyCount = 0;
    private int dragStartY = 0;
    private int pressCount = 0;
    private static int cursorAnchor;
    private static int titleOffset;
     // 主界面选中
private static int subMenuIndex;
    public static final int ITEM_LIMIT = 10;
    
    

	/**
	 * Static, so the value is shared by every GameScreen instance.
	 */
/**
     * 0 means no overlay, 7 the shop and 8 the overlay of a built tower.
     */
private static int dialogType;
    private static int currentTab;
    private static int actionIndex;
    private static Image aboutImage;
    private static Image logoImage;
    private static Image menuBackImage;
    private static Image boxImage;
    

    /**
     * Being static, one image is shared by every GameScreen, and each constructor call assigns it
     * again.
     */
private static Image hudImage;
    public static int lastMode;
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_3 = 3;
    public static final int MODE_4 = 4;
    public static final int MODE_5 = 5;
    public static final int MODE_6 = 6;
    public static final int MODE_7 = 7;
    public static final int MODE_8 = 8;
    
	//对话框类型
public static final int MAX_LEVEL = 9;
    public static final int MODE_10 = 10;
    public static final int STATE_CHALLENGE_MENU = 11;
    public static final int MODE_12 = 12;
    /**
     * Other code refers to these entries by position, as the trailing numbers show. Inserting or
     * removing an entry shifts every later index, so new helpLines go at the end. Entries 20 to 26
     * are long texts with '&' markers rather than short helpLines.
     */
    public static String menuLabels[] = {
        "情节模式", //0
        "排行榜", //1
        "选择", //2
        "帮助", //3
        "朋友介绍", //4
        "结束", //5
        "购买完全版", //6
        "地址链接", //7
        "挑战模式", //8
        "网路游戏", //9
        "新游戏", //10
        "是否重试？", //11
        "", //12
        "开", //13
        "关", //14
        "退出", //15
        "选择", //16
        "选择", //17
        "是", //18
        "不是", //19

        "<操作方法>& &- 方向键  2、4、6、8号键 :&光标移动& &- 1、３号键:&选择塔& &- 确认键和5号键:&建设塔& &- 1号键:&打开命令菜单&&(在暂停时请按下1号软键) ", //20
        "<塔的种类>& &- 基本塔&箭塔:& 快速攻击（地面+空中）&炮塔:& 范围伤害(只包括地面)&防空塔:& 强力伤害(只包括空中)&&- 魔法塔&火焰:& 溅射伤害(地上＋空中)&冰冻:& 减速伤害(地上＋空中)&大地:&大范围伤害(只包括地面) ", //21
        "<研究>& &进行研究时，也可以建设魔法塔和灾害塔。于是就能够提高奖金额度。情节模式中魔法塔由第3章，灾害塔由第6章开始，当所有魔法塔的研究均结束后就可进行建设了。 ", //22
        "<流星火雨>& &情景模式中由第7章开始可以使用流星风暴。流星风暴属于强力模式，故需要相当大的资金。 ", //23
        "<情节模式>& &情景模式由整个第10章构成。利用塔来抵御怪物们的入侵。", //24
        "<挑战模式>& &情景模式后过关就可进入游戏。是需要一次性通关100的超高难度模式。", //25
        "<项目>& &由第5章开始将出现可以使用的项目，每次使用价格均会上升。不可同时使用两个项目", //26

        "", //27
        "←变更",//28
        "变更→",//29
        "安装",//30
        "命令",//31
        "开始",//32
        "最高级别",//33
        "跳跃"//34
    };
    // Other parts of the game read the same table under these names.
    public static String[] texts = menuLabels, soundNames = menuLabels, gameTexts = menuLabels;
    /**
     * The rows have different lengths, from 5 to 9 strings each. Any loop over a section must use
     * that row's own length, not a fixed count.
     */
    String helpSections[][] = {
        {"〈游戏描述〉", "", "", "魔兽塔防手机", "版本经典呈现"},
        {"<操作>", "", "2.4.6.8:移动光标", "1.3    :选择塔楼", "中间键.5:建造塔楼", "左 软 键 :菜   单"},
        {"<基本塔的介绍>", "", "箭塔:快速攻击(空+地)", "炮塔:溅射伤害(地)", "防空塔:强力伤害(空)"},
        {"法术塔介绍", "", "火系:溅射伤害(空+地)", "冰系:冰冻伤害(空+地)", "土系:地震伤害(地)", "风暴:范围伤害(空+地)", "闪电:巨大伤害(空+地)"},
        {"<研究介绍>", "", "研究后,可以使用更强", "的法术塔,法术塔从", "第3和6章以后可研究", "<流星火雨>", "在故事模式中,在第7章", "可以使用流星火雨.但", "需要大量的金钱."},
        {"<情节模式>", "", "故事模式共10章,", "利用塔防御敌人的", "入侵。"},
        {"<挑战模式>", "在通过故事模式后,", "开启挑战模式.挑战", "模式中是,需要一次", "性通关100的超高", "难度模式"},
        {"<项目>", "", "由第5章开始将出现可", "以使用的项目,每次使", "用价格均会上升.不可", "同时使用两个项目"}
    };
    public static int selectedStage;
    public static int selectedChapter;
    public final int canvasWidth;
    public final int canvasHeight;
    public static int viewOffset;
    public static int cursorFrame;
    
    /**
     * cursorX and cursorY are the top-left cell of a 2x2 block. While a gate is being chosen, the
     * block stays on the border ring: y == 0 or y == 18 with x in 1..17, or x == 0 or x == 18 with
     * y in 1..17. The four corner positions are never used.
     */
public int cursorX;
    public int cursorY;
    
    /**
     * In MIDP terms, Font.getFont(0, 0, 8) is the system face, plain style, small size. Being
     * static, it is built once at class load and shared by every instance.
     */
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int GAP_SMALL = 4;
    public static final int GAP_MEDIUM = 6;
    public static final int GAP_LARGE = 36;
    public static final int STEP_ONE = 1;
    public static final int STEP_THREE = 3;
    public static final int STEP_33 = 33;
    public static final int STEP_EIGHT = 8;
    public static final int STEP_TEN = 10;
    public static final int STEP_FORTY = 40;
    public static final int COLOR_WHITE = 0xFFFFFF;
    public static int lastColor;
    public static final int COLOR_RED = 0xFF0000;
    /**
     * These images are loaded and drawn elsewhere. A null field here means the image has not been
     * loaded yet.
     */
    Image titleImage;
    Image titleBackImage;
    InputStream resourceStream;
    public Display display;
    public Thread gameThread;
    public Midlet midlet;
    public boolean loaded;
    /**
     * Static, so it stays false for later instances once it has been cleared.
     */
    private static boolean firstRun = true;
    public byte keyFlag;
    public static final int LINE_GAP = 3;
    int textIndex;
    String text;
    int textY;
    public static final int RANK_COUNT = 8;
    public static final int PANEL_WIDTH = 190;
    public String[][] pageLines;
    /**
     * The length 8 matches RANK_COUNT. rankLevels uses the same size, so all three must change
     * together.
     */
    public static int[] rankScores = new int[8];
    public int rankIndex;
    private static int recordIndex;
    private static int recordOffset;
    private static int recordCount;
    private static int[] rankLevels = new int[8];
    Command leftCommand;
    Command rightCommand;
    int menuX;
    int menuY;
    int menuWidth;
    int menuHeight;
    
    /**
     * Static, so the value is shared by every GameScreen instance and kept across screen switches.
     */
int menuIndex;
    int menuCount;
    private int scrollStep;
    public byte[] dataBuffer;
    private int pointerX;
    private int pointerY;
    private static int angleIndex = 0;
    // Rising curve from 0 to 100
    private static int[] sinTable = {0, 1, 3, 5, 6, 8, 10, 12, 13, 15, 17, 19, 20, 22, 24, 25, 27, 29, 30, 32, 34, 35, 37, 39,
            40, 42, 43, 45, 46, 48, 50, 51, 52, 54, 55, 57, 58, 60, 61, 62, 64, 65, 66, 68, 69, 70, 71, 73, 74, 75, 76,
            77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 89, 90, 91, 92, 92, 93, 93, 94, 95, 95, 96, 96, 97, 97,
            97, 98, 98, 98, 99, 99, 99, 99, 99, 99, 99, 99, 100};
    // Falling curve from 90 to 0
    private static int[] arcTable = {90, 89, 89, 88, 88, 87, 87, 86, 85, 85, 84, 84, 83, 83, 82, 81, 81, 80, 80, 79, 78, 78,
            77, 77, 76, 76, 75, 74, 74, 73, 73, 72, 71, 71, 70, 70, 69, 68, 68, 67, 66, 66, 65, 65, 64, 63, 63, 62, 61,
            61, 60, 59, 59, 58, 57, 57, 56, 55, 55, 54, 53, 52, 52, 51, 50, 49, 49, 48, 47, 46, 46, 45, 44, 43, 42, 41,
            41, 40, 39, 38, 37, 36, 35, 34, 33, 32, 31, 30, 28, 27, 26, 24, 23, 22, 20, 18, 16, 14, 11, 8, 0};
    private static long startTime;
    private static int helpTopic;
    public int frameIndex;
    /**
     * Upper bound for frameIndex.
     */
    public static final int MAX_FRAMES = 20;
    public int animX;
    public int animY;
    public int[] itemValues;
    public boolean[] itemFlags;
    boolean showPopup;
    boolean popupDone;
    int popupTimer;
    String popupText;
    int popupX;
    int popupY;
    int popupWidth;
    private Image arrowImage;
    private Image frameImage;
    private Image cursorImage;
    private Image panelImage;
    private Image iconImage;
    private Image barImage;
    private int barWidth;
    private int barHeight;
    boolean barVisible;
    int barValue;
    private int[][] towerGrid;
    private int gridSize;
    public static final int LIST_HEIGHT = 110;
    private long lastTick;
    private int fps;
    private int layoutIndex;
    private Image numberImage;
    public static final int DIGIT_GAP = 4;
    private Image starImage;
    private Image lockImage;
    private Image stageImage;
    private Image clearImage;
    private Image modeImage;
    private Image tabImage;
    private int stageX;
    private int stageY;
    private String[] stageNames;
    private String[] stageInfo;
    private int stageCount;
    private Image[] towerIcons;
    private Image[] towerImages = new Image[15];
    private Image rangeImage;
    private int towerType;
    private String[] towerNames;
    private String[] towerDescriptions;
    private int towerCost;
    private int towerLevel;
    private int towerRange;
    Random random = new Random();
    private int randomSeed;
    private int randomRange;
    private int[] waveData;
    private boolean waveActive;
    private String waveText;
    private int waveIndex;
    private boolean bossWave;
    private int waveTimer;
    private int waveCount;
    private int waveDelay;
    private Image offscreenImage;
    private Graphics offscreenGraphics;
    private Image[] enemyImages;
    Image shadowImage;
    

	/** 特效图集 */
private Image[] effectImages = new Image[4];
    private Image hitImage;
    private Image deathImage;
    private Image[] bulletImages;
    private Image explosionImage;
    private Image iceImage;
    Image fireImage;
    private Image earthImage;
    Sprite effectSprite;
    private Image meteorImage;
    private Image stormImage;
    private Image lightningImage;
    private Image glowImage;
    // Frame rectangles: x, y, width, height
    private static final int[][] LEFT_FRAME_RECTS = {{0, 0, 5, 20}, {5, 0, 6, 20}, {11, 1, 9, 19}, {20, 3, 13, 17}, {33, 3, 15, 17},
            {48, 4, 15, 16}, {63, 6, 18, 13}, {81, 7, 19, 11}, {100, 10, 22, 9}};
    /**
     * Holds the same values as LEFT_FRAME_RECTS, row for row. Keep the two tables in step if
     * either one changes.
     */
    private static final int[][] RIGHT_FRAME_RECTS = {{0, 0, 5, 20}, {5, 0, 6, 20}, {11, 1, 9, 19}, {20, 3, 13, 17}, {33, 3, 15, 17},
            {48, 4, 15, 16}, {63, 6, 18, 13}, {81, 7, 19, 11}, {100, 10, 22, 9}};
    private Image goldIcon;
    private Image lifeIcon;
    private Image waveIcon;
    private Image timeIcon;
    private Image menuIcon;
    private Image pauseIcon;
    private Image speedIcon;
    private Image itemIcon;
    private Image researchIcon;
    private Image upgradeIcon;
    private Image sellIcon;
    private Image[] digitImages;
    private Image[] smallDigitImages;
    private Image hudBarImage;
    Image popupImage;
    private Image selectImage;
    private Image gridImage;
    private int mapCols;
    private int mapRows;
    private int[][] pathPoints;
    private int[][] demoTowerSites;
    private String[] mapNames;
    private int gold;
    private int lives;
    private int score;
    private int wave;
    private int maxWave;
    private int kills;
    private int bonus;
    private int interest;
    private int meteorCost;
    private int itemCost;
    private int researchLevel;
    private int researchCost;
    private int researchTime;
    private boolean researching;
    private boolean meteorReady;
    private boolean itemActive;
    private int itemTimer;
    private int itemType;
    private int meteorX;
    private int meteorY;
    private int meteorTimer;
    private int shakeTimer;
    private int shakeOffset;
    private int[][] towerStats;
    private Image upgradeImage;
    Image confirmImage;
    private int confirmIndex;
    int confirmResult;
    private int[][] enemyStats;
    private int[][] waveTable;
    private String[] enemyNames;
    private int[][] stageTable;
    private int viewX;
    private int viewY;
    private int targetX;
    private int targetY;
    private int moveSpeed;
    private Image mapImage;
    private boolean mapLoaded;
    private int mapX;
    private int mapY;
    int selectX;
    int selectY;
    int selectCol;
    int selectRow;
    private boolean keyUp;
    private boolean keyDown;
    private boolean keyLeft;
    private boolean keyRight;
    private boolean keyFire;
    private int[] effectX;
    private int[] effectY;
    private int[] effectType;
    private int[] effectTimer;
    private int[][] effectData;
    private int effectCount;
    private boolean gameOver;
    private int resultScore;
    private int resultBonus;
    private int resultTotal;
    private int resultTimer;
    private int resultStep;
    private int resultCount;
    private int rankPosition;
    private int rankTimer;
    private int endingTimer;
    private int endingStep;
    private int loadStep;
    private int loadProgress;
    private int loadTotal;
    private Image loadingImage;
    Image loadingBarImage;
    private int scrollTextX;
    private int scrollTextY;
    private int scrollTextLine;
    private int scrollTextCount;
    private String nameText;
    private String inputText;
    private boolean inputActive;
    private int inputIndex;
    private int inputChar;
    private int inputTimer;
    private int inputLength;
    private String[][] rankTexts;
    private int rankPage;
    int towerCount;
    int enemyTotal;
    Unit[] towers;
    
	//对话框动态位置
Enemy[] enemies = new Enemy[100];
    Shot[] bullets = new Shot[400];
    int enemyAlive;
    int bulletCount;
    int[][] mapCells;
    /**
     * Static and initially false. Switching it on affects every instance.
     */
    static boolean networkMode = false;
    int spawnTimer;
    int[] spawnQueue;
    int[] spawnDelays;
    int[] spawnTypes;
    private int saveSlot;
    private byte[] saveData;
    /**
     * There are 13 store names. Positions 1 to 10 share one pattern and differ only in a trailing
     * letter, a to j. Code that picks a store by index depends on this order.
     */
    private static final String[] RECORD_STORE_NAMES = {"td_info", "td_usemapa", "td_usemapb", "td_usemapc", "td_usemapd", "td_usemape",
            "td_usemapf", "td_usemapg", "td_usemaph", "td_usemapi", "td_usemapj", "td_story", "td_custom"};
    private RecordStore recordStore;
    private int storyProgress;
    private int challengeProgress;
    private int bestWave;
    
	/** 挑战模式分数 */
private int endlessRunScore;
    private int playCount;
    private int clearCount;
    private int[] unlockedStages;
    public static String publisherName = "Northwind";
    public static int connectionState = 0;
    InputStream streamIn;
    OutputStream streamOut;
    private static int retryCount;
    String url;
    boolean connecting;
    HttpConnection httpConnection;
    InputStream httpInput;
    OutputStream httpOutput;
    byte[] requestData;
    int responseCode;
    private byte[] responseData = new byte[1024];
    byte[] headerData;
    byte[] bodyData;
    String[] responseLines;
    int responseIndex;
    int responseCount;
    GameThread session;
    int sessionState;
    public String userId;
    public String userName;
    public String serverAddress;
    String errorText;
    String statusText = "";
    int networkError = 0;
    int networkTimer;

    /**
     * Always returns 0. The Graphics argument is never read; the three methods below behave the
     * same way.
     */
    public static final int getBlankWidth(Graphics graphics) {
        return 0;
    }

    public static final int getBlankHeight(Graphics graphics) {
        return 0;
    }

    public static final int getBlankOffset(Graphics graphics) {
        return 0;
    }

    public static final int getBlankCharSize(Graphics graphics) {
        return 0;
    }

    /**
     * Returns the second argument when the two are equal. For ints this gives the same value
     * either way.
     */
    public static final int min(int i, int i0) {
        return i < i0 ? i : i0;
    }

    public static final int max(int i, int i0) {
        return i > i0 ? i : i0;
    }

    // Clamps the clip origin to non-negative coordinates, shrinking the size to match
    public static final void setClipRect(Graphics graphics, int i, int i0, int i1, int i2) {
        int left = max(0, i);
        int top = max(0, i0);
        graphics.setClip(left, top, max(0, i + i1 - left), max(0, i0 + i2 - top));
    }

    /**
     * Returns the static currentState2, not the instance field leftKeyLabel. The argument is
     * ignored, and the result is -1 until something assigns currentState2.
     */
    public static final int getCurrentState(Graphics graphics) {
        return currentState2;
    }

    /**
     * Takes a 0xRRGGBB value, such as COLOR_WHITE or COLOR_RED. Graphics.setColor(int) ignores the
     * high byte, so alpha bits have no effect.
     */
    public static final void setDrawColor(Graphics graphics, int i) {
        graphics.setColor(i);
    }

    /**
     * 游戏屏幕类
     */

    Image backImage;
    Player music;

    int topUser = 0;
    int userCnt = 0;
    String topScore = "";
    int period = 300;
    protected boolean stateFlag;
    private int toggleState;

    Command backCommand;
    Command exitCommand;

    int keyState;
    int gameAction;

    public static final int MAX_RECORDS = 8;

    public static final void setRgb(Graphics g, final int r, final int green, final int b) {
        g.setColor(r, green, b);
    }

    public static final void drawTextAligned(Graphics g, final String _String, final int x, final int y,
            final int alignment) {

        // The text's top edge lands one font height below the aligned y. With height 16, VCENTER
        // and y = 100, it is drawn at 100 - 8 + 16 = 108.
        g.drawString(_String, alignOffset(x, alignment, Font.getDefaultFont().stringWidth(_String), 0),
                alignOffset(y, alignment, Font.getDefaultFont().getHeight(), 1) + Font.getDefaultFont().getHeight(),
                (Graphics.LEFT | Graphics.TOP));
    }

    public static final void drawCharArray(Graphics g, final char chars[], final int offset, final int length,
            final int x, final int y, final int align) {

        // The string passed on holds length + 1 chars, the last being '\0'. offset + length must
        // not exceed chars.length, or the copy throws.
        char[] buf = new char[length + 1];
        int i;
        for (i = 0; i < length; i++) {
            buf[i] = chars[offset + i];
        }
        buf[i] = '\0';
        drawTextAligned(g, new String(buf, 0, length + 1), x, y, align);
    }

    public static final void drawImage(Graphics g, final Image image, final int x, final int y,
            final int alignment) {

        g.drawImage(image, alignOffset(x, alignment, image.getWidth(), 0),
                alignOffset(y, alignment, image.getHeight(), 1), (Graphics.LEFT | Graphics.TOP));

    }

    /**
     * 根据区域对齐方式绘制图片
     * */
    public static final void drawImageAt(Graphics g, final Image image, final int x, final int y,
            final int alignment) {

        g.drawImage(image, alignOffsetAlt(x, alignment, image.getWidth(), 0),
                alignOffsetAlt(y, alignment, image.getHeight(), 1), (Graphics.LEFT | Graphics.TOP));
    }

    public void drawRecoloredImage(Graphics g, Image image, final int x, final int y, final int align) {

        int newX = alignOffset(x, align, image.getWidth(), 0);
        int newY = alignOffset(y, align, image.getHeight(), 1);
        // The recolored copy is kept in backImage and replaced on every call.
        backImage = recolorImage(image, 0xeeeeee);

        g.drawImage(backImage, newX, newY, (Graphics.LEFT | Graphics.TOP));
    }

    public static final void drawPlaceholder(Graphics g, final int offset_x, final int offset_y, final int w, final int h,
            final int x, final int y) {
    }

    public static final void drawPlaceholderAlt(Graphics g, final int offset_x, final int offset_y, final int w, final int h,
            final int x, final int y) {
    }

    private static final int alignOffsetAlt(final int x, final int alignment, final int dim, final int f) {

        switch (f) {
            case 0:
                if ((alignment & Graphics.RIGHT) != 0) {
                    return x - dim;
                }
                if ((alignment & Graphics.HCENTER) != 0) {
                    return x - dim / 2;
                }
                break;

            case 1:
                if ((alignment & Graphics.BOTTOM) != 0) {
                    return x - dim;
                }
                if ((alignment & Graphics.VCENTER) != 0) {
                    return x - dim / 2;
                }
                break;
        }
        return x;
    }

    /**
     * f = 0 aligns horizontally and f = 1 vertically. RIGHT wins over HCENTER and BOTTOM over
     * VCENTER. A width of 40 at x = 100 with HCENTER gives 80, and odd sizes round down. Any other
     * alignment leaves x as given.
     */
    private static final int alignOffset(final int x, final int alignment, final int dim, final int f) {

        switch (f) {
            case 0:
                if ((alignment & Graphics.RIGHT) != 0) {
                    return x - dim;
                }
                if ((alignment & Graphics.HCENTER) != 0) {
                    return x - dim / 2;
                }
                break;

            case 1:
                if ((alignment & Graphics.BOTTOM) != 0) {
                    return x - dim;
                }
                if ((alignment & Graphics.VCENTER) != 0) {
                    return x - dim / 2;
                }
                break;
        }
        return x;
    }

    private final Image loadResourceImage(final String fileName) {
        // Collect garbage before decoding so the image has as much heap as possible. On any
        // failure null is returned, so callers must check.
        System.gc();
        Image image = null;
        try {
            image = Image.createImage((getClass()).getResourceAsStream(fileName));
        } catch (Exception e) {

        }

        return image;
    }

    public void loadSound(int index) {
        try {
            music = Manager.createPlayer((getClass()).getResourceAsStream("/s" + index + ".mid"), "audio/midi");
        } catch (Exception e) {
            System.out.println("load sound = " + e);
        }
    }

    private void playSound(int index, boolean loop) {
        // Music plays only while toggleState is 0. Asking for the index that is already playing
        // does nothing, so a track is not restarted.
        if (toggleState == 0)
            try {
                if (playingTrack != index) {
                    stopSound();
                    loadSound(index);
                    // 254 loops keeps the tune repeating for a long time without using the endless
                    // setting.
                    music.setLoopCount(254);
                    System.out.println("播放声音" + index);
                    music.start();
                    playingTrack = index;
                }
            } catch (Exception e) {
                System.out.println("play sound : " + e);
            }
    }

    private void stopSound() {
        // playingTrack of -1 means no player is open. It is reset only after stop and close
        // succeed.
        if (playingTrack != -1) {
            try {
                System.out.println("停止声音");
                music.stop();
                music.close();
                playingTrack = -1;
            } catch (Exception e) {
                System.out.println("停止声音错误=" + e);
            }
        }
    }

    /**
     * Record layout: 1 is the eight-byte score text, 2 is topUser, 3 is userCnt and 4 is
     * toggleState. Only the first byte of each number is ever written, so records 2 to 4 hold
     * single digits.
     */
    private int loadProgress() {
        byte[] user = new byte[10];
        byte[] data = new byte[MAX_RECORDS];
        try {
            recordStore = RecordStore.openRecordStore("TowerDefence", false);

            recordStore.getNumRecords();

            byte[] bb = recordStore.getRecord(1);

            // A record 1 shorter than MAX_RECORDS bytes, or a non-numeric record, throws and lands
            // in the final catch. That returns 0 and leaves the fields as loaded so far.
            if (bb != null) {
                for (int i = 0; i < MAX_RECORDS; i++) {
                    data[i] = bb[i];
                }
                user = recordStore.getRecord(2);
                topUser = Integer.parseInt(new String(user));
                user = recordStore.getRecord(3);
                userCnt = Integer.parseInt(new String(user));

                System.out.println("user===" + topUser);
                System.out.println("userCnt===" + userCnt);

                user = recordStore.getRecord(4);
                toggleState = Integer.parseInt(new String(user));

                topScore = new String(data);
                soundOn = false;
            }
            recordStore.closeRecordStore();
            return topUser;
        } catch (RecordStoreNotFoundException e) {
            try {
                // first run: create the store with default records
                recordStore = RecordStore.openRecordStore("TowerDefence", true);
                recordStore
                        .addRecord(("00000000").getBytes(),
                                0, MAX_RECORDS);
                recordStore.addRecord(Integer.toString(0).getBytes(), 0, 1);

                recordStore.addRecord(Integer.toString(2).getBytes(), 0, 1);

                recordStore.addRecord(Integer.toString(0).getBytes(), 0, 1);

                recordStore.closeRecordStore();
                soundOn = true;

            } catch (RecordStoreFullException e1) {
                e.printStackTrace();
            } catch (RecordStoreException e1) {
                e.printStackTrace();
            }

            return 0;
        } catch (Exception e) {
            return 0;
        }

    }

    private void saveRecords(byte[] newRecord, int topScore, int userCnt) {
        new String(newRecord);

        try {
            recordStore = RecordStore.openRecordStore("TowerDefence", false);

            int num = recordStore.getNumRecords();
            // Adding in order makes IDs 1 to 3 line up with what loadProgress reads. Record 4 is
            // not created here.
            if (num == 0) {
                // newRecord should be MAX_RECORDS bytes long, or loadProgress cannot read it back.
                recordStore.addRecord(newRecord, 0, newRecord.length);

                recordStore.addRecord(Integer.toString(topScore).getBytes(), 0, 1);
                recordStore.addRecord(Integer.toString(userCnt).getBytes(), 0, 1);
            } else {

                recordStore.setRecord(1, newRecord, 0, newRecord.length);
                recordStore.setRecord(2, Integer.toString(topScore).getBytes(), 0, 1);
                recordStore.setRecord(3, Integer.toString(userCnt).getBytes(), 0, 1);

            }
            recordStore.closeRecordStore();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    private void saveCount(int count) {
        try {
            recordStore = RecordStore.openRecordStore("TowerDefence", false);
            int num = recordStore.getNumRecords();
            // Record 3 is written only when the store already has records. If the store is
            // missing, the error is printed and nothing is saved.
            if (num != 0) {
                recordStore.setRecord(3, Integer.toString(count).getBytes(), 0, 1);
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    private void saveToggle(int state) {
        try {
            recordStore = RecordStore.openRecordStore("TowerDefence", false);
            int num = recordStore.getNumRecords();
            if (num != 0) {
                // Record 4 must already exist. A store filled only by saveRecords lacks it, and
                // this throws InvalidRecordIDException.
                recordStore.setRecord(4, Integer.toString(state).getBytes(), 0, 1);
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public void commandAction(Command c, Displayable s) {
        if (c == backCommand) {
            // Only while the back command carries this label does it end the MIDlet instead of
            // queueing a key.
            if (backCommand.getLabel().equals("確認")) {
                midlet.notifyDestroyed();
            } else {
                // A soft key has no separate release, so a press (press flag true) and then a
                // release (flag false) are queued back to back.
                keyState = -6;

                // Ring buffer of 20 slots: advance the tail, and if it meets the head the buffer
                // is full, so the tail is rolled back and the event is dropped. One slot always
                // stays empty, so at most 19 events are queued.
                int tailPos = queueTail++;
                if (queueTail >= 20)
                    queueTail = 0;
                if (queueTail != queueHead) {
                    commandQueue[tailPos] = -6;
                    commandIsPress[tailPos] = true;
                } else
                    queueTail = tailPos;

                tailPos = queueTail++;
                if (queueTail >= 20)
                    queueTail = 0;
                if (queueTail != queueHead) {
                    commandQueue[tailPos] = -6;
                    commandIsPress[tailPos] = false;
                } else
                    queueTail = tailPos;
            }

        } else if (c == exitCommand) {
            keyState = -7;

            int tailPos = queueTail++;
            if (queueTail >= 20)
                queueTail = 0;
            if (queueTail != queueHead) {
                commandQueue[tailPos] = -7;
                commandIsPress[tailPos] = true;
            } else
                queueTail = tailPos;

            tailPos = queueTail++;
            if (queueTail >= 20)
                queueTail = 0;
            if (queueTail != queueHead) {
                commandQueue[tailPos] = -7;
                commandIsPress[tailPos] = false;
            } else
                queueTail = tailPos;
        }
    }

    public void keyReleased(int keyCode) {

        // Key codes -21 and -22 are never queued.
        if (keyCode != -21 && keyCode != -22) {

            int tailPos = queueTail++;
            if (queueTail >= 20)
                queueTail = 0;
            if (queueTail != queueHead) {
                commandQueue[tailPos] = keyCode;
                commandIsPress[tailPos] = false;
            } else
                queueTail = tailPos;
        }
    }

    public void keyPressed(int keyCode) {
        if (keyCode != -21 && keyCode != -22) {
            keyState = keyCode;

            gameAction = getGameAction(keyCode);

            int tailPos = queueTail++;
            if (queueTail >= 20)
                queueTail = 0;
            if (queueTail != queueHead) {
                commandQueue[tailPos] = keyCode;
                commandIsPress[tailPos] = true;
            } else
                queueTail = tailPos;
        }
    }

    public int queueTail;
    public int queueHead;
    public int[] commandQueue = new int[20];
    /**
     * This runs parallel to commandQueue. Both have 20 slots, so a size change must be made to
     * both.
     */
    public boolean[] commandIsPress = new boolean[20];

    private static final void reserved(final int _passes) {
    }

    public void tick() {
    }

    /**
     * This game canvas drives itself: it is the Runnable for its own thread and also serves as the
     * command listener and game callback.
     */
    /**
     * These are blank finals, so every constructor must assign each one exactly once. They are
     * fixed to a 240 by 320 layout rather than read from the device.
     */
    public final int screenWidth, screenHeight;
    public final int halfWidth, maxX, centerX, maxY;

    public boolean isBusy = false;
    public byte difficulty2 = 2;

    int contentHeight = 40;
    String message2 = "";
    public String[][] helpLines = new String[8][100];
    private int tickDelayMs = 100;
    public byte[] pageBuffer = new byte[4000];
    
    private int viewWidth=0;
    private int viewHeight=0;
    boolean showHelp = false;

    boolean busy = false;
    int waveNumber = 0;
    boolean blinkFlag = false;
    int blinkTimer = 0;
    private final int tileSize = 23;

    private final int[] offsets = new int[]{
            -110, 128,
            120, -75,
            93, 110,
            -36, 43,
            94, -9,
            16, 60,
            10, -5,
            33, 25,
            -21, 13
    };
    private int cursorX2 = 0;
    private int savedMapCount = 0;
    /**
     * This is read by index, and its nine entries must stay in this order.
     */
    private String[] editorHints = {
            "请选择开始位置", "请编辑侵略路径", "编辑完成",
            "请选择怪物种类", "请选择地图种类", "地图完成",
            "请选择存储空间", "空间容量不足", "顺利完成"
    };
    /**
     * The empty string keeps its slot, so the helpLines after it stay at their indices.
     */
    private String[] optionLabels = {
            "平地", "", "城", "森", "廃墟", "火山",
            "砂漠", "雪原", "地獄への扉", "地獄"
    };
    private int saveResult = 0;

    private Image[] buttonImages = new Image[2];
    private Image[] buttonImages2 = new Image[4];
    private int buttonIndex = 0;


    /**
     * The empty strings hold positions in the list. Removing one moves every later line to a new
     * index.
     */
    private String[] rewardTexts = new String[]{
            "你通过巧妙的利用魔法塔", "打败了魔王，赢得了和平", "", "",
            "人类再次受到魔界军队", "的威胁", "", "", "", "",
            "人们相信，凭借着睿智和忠",
            "诚，你终将打败一切敌人", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "感谢您对我们的支持", "" };
    private String[] chapterTitles = {
            "乌云", "战乱的前兆", "最终的坚守战", "森林的反击",
            "废墟上的血战", "熔岩地带的战斗", "沙漠宫殿", "极地英魂",
            "向地狱的进击", "决战"
    };
    private int stateTicks = 0;
    private int flashPhase = 0;
    private int digitIndex = 0;
    private int heldDirection = 0;
    private int repeatTicks = 0;
    
    
    /**
     * Indexed by researchCount. Index 9 is the base for all later prices.
     */
/**
     * researchCosts holds the price for each shared researchLevel. From level 10 onward, entry 9
     * is doubled for each level instead of reading the table.
     */
private int[] researchCosts = new int[10];
    private boolean messageShown = false;
    private String messageText = "";
    private int messageColor = 0;
    
	/** 确认状态 */
private boolean confirmPending = false;
    private int confirmSelection = 0;
    private int hintTimer = 0;
    private int activeUnit = 0;
    
	//地图象型
private Image[] iconImages = new Image[2];
    
	/** 单位图标序列 */
private Image[] icons = new Image[8];
    private Image[] itemImages = new Image[10];
    private int cellSize = 0;
    private int previewCellSize = 0;
    
    
    /**
     * Indexed [x][y] over 20 by 20 cells of 16 pixels. 12 marks a free buildable cell, and 51 plus
     * n marks the tower in units[n].
     */
/**
     * Indexed as grid[x][y]. With the cursor at most 18, the block reaches +1 and the look-ahead
     * reaches +3, so indices up to 20 are read on both axes. 12 marks cells not yet carved, 0 or 1
     * marks carved path cells, and 13 marks the two border cells beside a gate.
     */
private int[][] grid = new int[20][20];
    private int[][] cellGrid = new int[20][20];
    private String[] towerTypeNames = new String[] { "箭塔", "炮塔", "防空", "火焰塔", "冰冻塔", "大地之塔", "风暴之塔", "雷电之塔" };
    

	// 游戏数据
private int playSlot = 0;
    private int resumeFromSave = 0;

    private int cityHpMax = 0;
    private int cityHp = 0;
    private int currentScore = 0;
    
	/** 剧情关卡索引 */
private int stageIndex = 0;
    
	/** 挑战模式关卡索引 */
private int endlessIndex = 0;
    private int targetStage = 99;
    private int rewardBonus = 10;
    private int cityDamage = 0;
    
    /**
     * Number of research purchases so far, of any kind.
     */
private int researchCount = 0;
    private boolean fireResearched = false;
    private boolean iceResearched = false;
    private boolean earthResearched = false;
    private int builtTowerCount = 0;
    private int waveMonsterKind = 0;
    private int activeEntityCount = 0;
    private int enemiesLeft = 0;
    private int liveShotCount = 0;
    private int mode = 0;
    private int mapGroup = 0;
    /**
     * This has ten rows of 15 entries each, the same count as chapterTitles and optionLabels. Keep
     * the row counts in step when adding a row.
     */
    private int[][] tileTable = new int[][] {
            { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 },
            { 0, 1, 2, 3, 15, 16, 17, 18, 19, 20, 21, 22, 12, 23, 14 },
            { 24, 25, 26, 27, 4, 5, 6, 7, 8, 9, 10, 11, 12, 28, 29 },
            { 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 12, 13, 14 },
            { 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 13, 70 },
            { 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56 },
            { 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 13 },
            { 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 13, 14 },
            { 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 108, 83, 108, 70 },
            { 109, 110, 111, 112, 4, 5, 6, 7, 8, 9, 10, 11, 113, 114, 115 }
    };
    private int selectedMap = 0;
    int debugCounter = 0;
    
    /**
     * One row per tower type, read as type - 1. Column 1 is the build price, 2 the maximum level,
     * 3 to 14 the per-level stats and 15 to 17 the upgrade prices.
     */
/**
     * This has eight rows, matching the eight entries of towerTypeNames.
     */
    private int[][] unitStats = new int[8][25];
    /**
     * Names are read by position, so inserting or removing one shifts every later index.
     */
    private String[] monsterNames = new String[] {
            "小史莱姆","史莱姆","狂暴史莱姆","史莱姆战士","魔化史莱姆",
            "小精灵","精灵","狂暴精灵","精灵勇士","堕落精灵",
            "废墟石像鬼","残破石像鬼","石像鬼","巨岩石像鬼","黑暗石像鬼",
            "纳迦","丛林纳迦","纳迦战士","疯狂纳迦","黑暗纳迦",
            "虚弱的幽灵","幽灵","斯佩克特","幻影","黑暗幻影",
            "蚂蚁","蚂蚁卫兵","巨型蚂蚁","红蚂蚁","残暴蚂蚁",
            "温顺的熊","灰熊","暴熊","野熊","黑熊",
            "灰狼","恶狼","暴狼","野狼","魔狼",
            "堕落食尸鬼","复活食尸鬼","食尸鬼","强壮食尸鬼","狂暴食尸鬼",
            "幼年三头犬","三头犬","强壮三头犬","狂暴三头犬","地狱三头犬",
            "残破的骷髅","脆弱骷髅","骷髅","暴怒的骷髅","黑暗骷髅",
            "兽人","兽人战士","食人魔","狂暴兽人","魔化兽人",
            "废墟石人","残破石人","石人","巨岩石人","堕落石人",
            "半人马","半人马战士","野生半人马","堕落半人马","地狱半人马",
            "火焰人","火元素","大火元素","狂暴火元素","火魔",
            "天使","乌狄妮","水元素","巨型水元素","地狱水元素",
            "沙怪","泥浆怪","土元素","岩石怪","泰坦",
            "黄蜂","兵蜂","巨型蜜蜂","狂暴蜜蜂","邪恶蜜蜂",
            "幼生恶魔","恶魔","恶魔士兵","狂暴恶魔","邪魔",
            "灰色鸟妖","鸟妖","混乱鸟妖","狂暴鸟妖","黑暗鸟妖",
            "温顺的狮鹫","柔弱的狮鹫","狮鹫","狂暴狮鹫","堕落狮鹫",
            "小飞马","飞马","银飞马","狂暴飞马","堕落飞马",
            "牛头人","狮蝎","海妖","野牛王","凤凰",
            "巨龙","巫妖","魔王","圣使","尼奥曼泰格",
            "暴食海怪","黑暗巨兽","诺为巴茨","黑龙","大魔王","地狱火焰魔王",
            "门徒","邪恶之眼","轮回魔兽","巨型撒旦","淫魔",
            "银色恶魔","刽子手","轮回恶魔","噩梦","灾病之蝶"
    };
    /**
     * Every row holds six values. The last is 8 in every row, the fifth ranges from 1 to 4 and the
     * first from 0 to 69. Row position is the lookup index, so inserting or removing a row shifts
     * every later one.
     */
    private int[][] monsterTable = new int[][] {
            {0, -50, -50, -50, 2, 8}, {0, 0, 0, 0, 2, 8}, {0, 150, -150, -100, 1, 8},
            {35, -50, -100, 150, 2, 8}, {35, 0, -150, -50, 2, 8}, {1, -50, -50, -50, 2, 8},
            {1, 0, 0, 0, 2, 8}, {1, 100, -150, 0, 1, 8}, {36, -50, -100, 150, 2, 8},
            {36, 0, -150, -50, 1, 8}, {2, -50, -50, -50, 2, 8}, {2, 50, 50, 50, 2, 8},
            {2, 0, 0, 0, 2, 8}, {37, 0, -100, 0, 2, 8}, {37, -100, -100, -100, 2, 8},
            {3, 50, 50, 50, 2, 8}, {3, -30, -30, -30, 2, 8}, {3, 0, 0, 0, 2, 8},
            {38, 150, -150, 0, 1, 8}, {38, -30, -120, -50, 2, 8}, {4, 20, 20, 20, 2, 8},
            {4, 0, 0, 0, 2, 8}, {4, 50, 50, 0, 2, 8}, {39, 50, 50, 50, 2, 8},
            {39, 100, 100, 100, 2, 8}, {5, 100, 100, 100, 2, 8}, {5, 0, 0, 0, 2, 8},
            {5, 0, 50, 50, 2, 8}, {40, 100, 0, 0, 1, 8}, {40, 50, 50, 0, 2, 8},
            {6, 0, 50, 0, 2, 8}, {6, 50, 100, 100, 2, 8}, {6, 0, 0, 0, 2, 8},
            {41, 100, 0, 0, 1, 8}, {41, -130, -100, -100, 2, 8}, {7, 50, 50, 0, 2, 8},
            {7, 0, 0, 0, 2, 8}, {7, 50, 0, 0, 2, 8}, {42, 100, -20, -20, 1, 8},
            {42, -100, -100, -100, 2, 8}, {13, 0, 0, 100, 2, 8}, {13, -50, -50, -50, 2, 8},
            {13, 0, 0, 0, 2, 8}, {48, 80, 30, 0, 2, 8}, {48, 100, -100, -100, 1, 8},
            {9, -50, 30, 30, 2, 8}, {9, 0, 0, 0, 2, 8}, {9, 30, 0, 0, 1, 8},
            {44, 50, 0, 100, 2, 8}, {44, -80, -50, -50, 2, 8}, {8, 50, 50, 50, 4, 8},
            {8, 50, 50, 0, 4, 8}, {8, 0, 0, 0, 4, 8}, {43, 50, -50, -50, 3, 8},
            {43, -100, -100, -100, 4, 8}, {24, 50, 50, 50, 2, 8}, {24, 0, 0, 0, 2, 8},
            {24, -30, -30, -30, 2, 8}, {59, 100, -50, 0, 1, 8}, {59, -50, -50, -50, 2, 8},
            {18, 100, 100, 100, 2, 8}, {18, 100, 100, 0, 2, 8}, {18, 50, 50, 50, 2, 8},
            {53, 50, 0, 0, 2, 8}, {53, -50, -50, -50, 2, 8}, {19, 70, 70, 70, 2, 8},
            {19, 0, 0, 0, 2, 8}, {19, 80, 0, 0, 1, 8}, {54, -50, -50, -50, 2, 8},
            {54, -100, -100, 0, 2, 8}, {15, 0, 150, 150, 2, 8}, {15, 0, 80, 80, 2, 8},
            {15, 0, 0, 0, 2, 8}, {50, 60, -50, -50, 2, 8}, {50, 100, -100, -100, 2, 8},
            {16, 150, 150, 0, 2, 8}, {16, 80, 80, 0, 2, 8}, {16, 0, 0, 0, 2, 8},
            {51, -50, -50, 100, 2, 8}, {51, -50, -50, -90, 2, 8}, {17, 80, 80, 80, 2, 8},
            {17, 50, 50, 50, 2, 8}, {17, 0, 0, 0, 2, 8}, {52, -40, -40, -40, 2, 8},
            {52, -80, -80, -80, 2, 8}, {10, 50, 50, 50, 2, 8}, {10, -30, -30, 0, 2, 8},
            {10, 0, 0, 0, 2, 8}, {45, 100, 0, 0, 2, 8}, {45, -50, -50, -50, 2, 8},
            {11, -50, 0, -50, 2, 8}, {11, -30, 50, -30, 2, 8}, {11, 0, 0, 0, 2, 8},
            {46, 100, 0, -30, 2, 8}, {46, -100, -100, -100, 2, 8}, {12, 0, 80, 0, 2, 8},
            {12, 0, 0, 0, 2, 8}, {12, -50, 0, 50, 2, 8}, {47, 50, 0, -50, 2, 8},
            {47, -80, -50, -80, 2, 8}, {20, 80, 80, 80, 2, 8}, {20, 40, 40, 0, 2, 8},
            {20, 0, 0, 0, 2, 8}, {55, 80, 0, 0, 2, 8}, {55, -100, -100, -100, 2, 8},
            {25, -30, 0, -30, 2, 8}, {25, -50, -50, 0, 2, 8}, {25, 0, 0, 0, 2, 8},
            {60, 0, -100, -120, 2, 8}, {60, -100, -100, -100, 2, 8}, {21, 0, 0, 0, 2, 8},
            {14, 0, 0, 0, 2, 8}, {26, 0, 0, 0, 3, 8}, {22, 0, 0, 0, 2, 8},
            {27, 0, 0, 0, 2, 8}, {28, 0, 0, 0, 2, 8}, {23, 0, 0, 0, 2, 8},
            {29, 0, 0, 0, 3, 8}, {56, 0, 0, 0, 2, 8}, {49, 0, 0, 0, 2, 8},
            {61, 0, 0, 0, 3, 8}, {57, 0, 0, 0, 2, 8}, {62, 0, 0, 0, 2, 8},
            {63, 0, 0, 0, 2, 8}, {58, 0, 0, 0, 2, 8}, {64, 0, 0, 0, 3, 8},
            {30, 0, 0, 0, 2, 8}, {31, 0, 0, 0, 2, 8}, {32, 0, 0, 0, 3, 8},
            {33, 0, 0, 0, 2, 8}, {34, 0, 0, 0, 2, 8}, {65, 0, 0, 0, 2, 8},
            {66, 0, 0, 0, 2, 8}, {67, 0, 0, 0, 3, 8}, {68, 0, 0, 0, 2, 8},
            {69, 0, 0, 0, 2, 8}
    };
    private int anchorX = 0;
    private int anchorY = 0;
    private int exitX = 0;
    private int exitY = 0;
    private int spawnDirection = 0;
    private boolean enemiesLoop = true;
    private int gameTime = 0;
    private int meteorCount = 0;
    int itemEffectTicks = 0;
    int damageScale = 1;
    int killGoldMultiplier = 1;
    int hoverIndex = 0;
    private boolean meteorActive = false;
    private boolean petrifyActive = false;
    private boolean shieldActive = false;
    private boolean rageActive = false;
    private boolean greedActive = false;
    private int[] meteorPhase = null;
    private int[] meteorPosX = null;
    private int[] meteorPosY = null;
    private int[] meteorTargetRow = null;
    private int[][] cellCoords = new int[300][2];
    private int cellCount = 0;
    private boolean bonusWon = false;
    private int offsetX = 0;
    
	//地图位置
private int offsetY = 0;
    private int layoutHeight = 0;
    private int layoutTop = 0;
    
	//地图位置
private int boardX = 0;
    private int boardY = 0;
    private int cameraX = 0;
    private int cameraY = 0;
    private int baseLevel = 0;
    
    /**
     * While placing, this holds the chosen tower type 1 to 8; 0 means not placing.
     */
private int placingType = 0;
    private int lastBuiltType = 0;
    private int towerCardY = 0;
    private int dialogX = 0;
    private int dialogY = 0;
    private String waveTraitsText = "";
    private String waveImmunityText = "";
    private boolean waveResultOpen = false;
    private int tipPage = 0;
    /**
     * Rows 11 to 18 carry headings in the same order as the eight names in towerTypeNames. Reordering
     * either list breaks that pairing.
     */
    private String[][] helpText = {
            { "<玩法介绍>", " 2,4,6,8:", "移动选择框", "1,3:", "选择塔的种类", "", "" },
            { "<玩法介绍>", "建造塔楼", "然后开始游戏", "准备防御敌人", "", "", "" },
            { "<快速部队>", "", "在这一轮中，", "怪物的移动速", "度要超过以往", "的怪物．请建", "造更多的防御" },
            { "<空中部队>", "在这一轮中，", "将出现飞行怪", "物，注意建造", "可以攻击空中", "的防御", "" },
            { "<无休止的杀戮>", "", "在这张地图上", "怪物在冲出终", "点后会重新出", "现在起点", "" },
            { "<奖金>", "奖金会在每一", "轮敌人被消灭", "后发放．请有", "效的利用你手", "中的资金获取", "更高的奖金" },
            { "<出售>", "你随时可以出", "售一些防御塔", "来获取金币", "", "", "" },
            { "<魔法塔>", "现在你可以建", "造魔法塔．请", "先在菜单中进", "行各种魔法的", "研究．", "" },
            { "<毁灭之塔>", "你可以在研究", "完成冰火土三", "系魔法后选择", "建造毁灭之塔", "", "" },
            { "<流星火雨>", "你现在可以使", "用流星火雨了", "当有怪物出现", "的时候选择使", "用", "" },
            { "<研究>", "你现在拥有", "足够的金钱在", "菜单中选择魔", "法去研究", "", "" },
            { "<箭塔>", "低伤害", "高射速", "伤害很低", "但价格便宜", "空＋地", "" },
            { "<炮塔>", "溅射伤害", "只能进行", "溅射伤害", "对地攻击", "" },
            { "<防空>", "高伤害", "高射速", "强大的空中", "防御力量", "对空攻击", "" },
            { "<火焰>", "溅射伤害", "普通射速", "火焰捉烧", "敌人。", "空＋地", "" },
            { "<冰>", "低伤害", "高射速", "可以减缓", "敌人速度", "空＋地", "" },
            { "<大地>", "范围伤害", "低射速", "攻击在射程内", "的所有敌人", "对地攻击", "" },
            { "<风暴>", "穿刺伤害.", "低射速", "一次可攻击", "数个敌人", "空＋地", "" },
            { "<雷电>", "最强伤害", "低射速", "", "最强大的攻击", "空＋地", "" },
    };
    private int tutorialStep = 0;
    int rangePulseStep = 0;
    int rangeRingRadius = 0;
    
    /**
     * Slots 0..builtTowerCount-1 hold the built towers, at most 150.
     */
/**
     * These are fixed pools. Java arrays never grow, so these arrays hold at most 150 units, 100
     * enemies and 400 shots unless the lengths are changed here.
     */
    Unit[] units = new Unit[150];
    /**
     * This has eight rows, one per towerTypeNames entry by count. Only row 0 lists its frames in a
     * different order from the rest.
     */
    int[][] frameTable = new int[][]{
            {0, 4, 3, 2, 1},
            {0, 1, 2, 3, 4},
            {0, 1, 2, 3, 4},
            {0, 1, 2, 3, 4},
            {0, 1, 2, 3, 4},
            {0, 1, 2, 3, 4},
            {0, 1, 2, 3, 4},
            {0, 1, 2, 3, 4},
    };
    int frozenFrame = 0;

    /**
     * These three arrays run in parallel with 50 entries each, so their lengths must be changed
     * together.
     */
    int frozenX[] = new int[50];
    int frozenY[] = new int[50];
    int frozenDirection[] = new int[50];

    private byte[] saveBuffer = new byte[1624];

    private int chapter = 0;
    
	//汽车对象
private int clearedCount = 0;
    private int bestLevel = 0;
    private int storySlotSaved = 0;
    private int challengeSlotSaved = 0;
    private int[] bestScores = new int[20];
    InputStream inputStream = null;
    OutputStream outputStream = null;
    String serverUrl = "";
    HttpConnection connection = null;
    byte[] responseBuffer = null;
    int responseLength;
    private byte[] readBuffer = new byte[1024];
    private byte[] keyBuffer = new byte[50];
    String[] serverMessages = new String[5];
    int requestType = 0;
    int networkRetry = 0;
    public String serverName = null;
    public String authToken = null;
    public String deviceId = null;
    String primaryUrl = "月額コースに入り直すか、完全版を購入すると引き続き遊べます。無料版として遊ぶ場合はアプリを再ダウンロードしてください。（ただし、月額で進めた分はクリアされます）";
    String fallbackUrl = "これ以上プレイするには会員加入が必要です。サイトに接続しますか？";
    boolean hasName = false;
    int requestedTrack = 0;


    public GameScreen(Midlet midlet) {

        super(false);
        screenWidth = 240;
        screenHeight = 320;
        canvasWidth = 240;
        canvasHeight = 320;
        // These are derived from the fixed size: halfWidth is 240 / 2 = 120, maxX is 240 - 1 = 239
        // and maxY is 320 - 1 = 319.
        halfWidth = 120;
        maxX = 239;
        centerX = 160;
        maxY = 319;
        // The graphics field and its font are set before start(), and Java guarantees the new
        // thread sees every write made before start(). Fields written only after start() carry no
        // such guarantee.
        graphics = getGraphics();
        graphics.setFont(smallFont);
        this.midlet = midlet;

        hudImage = loadImage("softkey", -1, 0, ".png", 0, hudImage);

        // ゲームループ用スレッドを起動
        if (gameThread == null) {
            // Passing this to a thread lets run() begin before the constructor returns, so the
            // game loop may start before setFullScreenMode below has been called.
            gameThread = new Thread(this);
            gameThread.start();
        }

        // This is qualified with GameScreen.this. Inside the constructor that is the same object
        // as this, and the call runs only after the game thread is already started.
        GameScreen.this.setFullScreenMode(true);

    }
	boolean active = false;
	public static final int FLAG_ON = 1;
	int hudOffset = 0;
	int count = 0;
	private static int timerDelay;
	public static final int STATE_LOSE = 12;
	Image overlayImage;
	int counter;
	int index;
	public static int[] pageLengths = new int[8];
	private static int linesPerPage;
	private static int[] pageCounts = new int[8];
	int savedLeftKeyLabel;
	int savedRightKeyLabel;
	private static int highlightColor = 0;
	private static long lastTickMs;
	private static long idleSinceMs;
	public int currentCmd;
	private int animFrame2;
	private Image imgMenuSet;
	private Image frameCornerImage;
	Image headerImage;
	private Image buttonImage;
	GameThread gameThread2;

	// Current date as yyyyMMdd
	public String getDateString() {
		new Date();
		Calendar calendar = Calendar.getInstance();
		String year = padNumber(calendar.get(Calendar.YEAR), 4);
		// Calendar.MONTH counts from 0, hence the +1. The result is always 4+2+2 digits.
		String yearMonth = new StringBuffer().append(year).append(padNumber(calendar.get(Calendar.MONTH) + 1, 2)).toString();
		return new StringBuffer().append(yearMonth).append(padNumber(calendar.get(Calendar.DATE), 2)).toString();
	}

	// Left-pads the number with zeros up to the given width
	public String padNumber(int value, int width) {
		String text;
		// A value already at or beyond width comes back as is and is never cut. Example:
		// padNumber(7, 2) gives "07".
		for (int length = (text = new StringBuffer().append(value).append("").toString()).length(); length < width; length++) {
			text = new StringBuffer().append(0).append(text).toString();
		}
		return text;
	}

	public void startGame() {
		connecting = true;
		requestType = 0;
		// While busy is true, paint only draws the auth screen.
		busy = true;
		gameThread2 = null;
		gameThread2 = new GameThread(this, this);
		gameThread2.start();
		delayFrames = 25;
		setState(2, gameMode);
	}


	public void startLoading() {
		loadAssets();
	}

	public void loadAssets() {
		loadSavedProgress();
		TextRenderer.init(3);
		buttonImage = loadImage("stone", -1, 0, ".png", 0, buttonImage);

		imgMenuSet = loadImage("menu_set", -1, 0, ".png", 0, imgMenuSet);
		frameCornerImage = loadImage("popup", -1, 0, ".png", 0, frameCornerImage);
		headerImage = loadImage("under", -1, 0, ".png", 0, headerImage);
		initLayout();
		setState(3, gameMode);
		initSoftKeyLabels();
		buildTextPages();
		createShots();
		createTowers();
		createEnemies();
		resetKeys();
	}

	public void exitApp() {
		// Progress is saved before notifyDestroyed, since nothing in the MIDlet runs after that.
		saveProgress();
		midlet.notifyDestroyed();
	}


	public void setTimerDelay(int delayMs) {
		timerDelay = delayMs;
	}

	public void cancelTimer() {
		timerDelay = -1;
	}

	private void buildTextPages() {
		linesPerPage = 19;
		for (int i = 0; i < 8; i++) {
			// Texts 20 to 27 fill the 8 page slots. Both page arrays are static, so every instance
			// shares them.
			helpLines[i] = wrapText(gameTexts[20 + i], 190);
			pageLengths[i] = helpLines[i].length;
			// This is a ceiling division into pages of linesPerPage lines. Example: 40 lines gives
			// 2 full pages plus 1, so 3 pages.
			pageCounts[i] = pageLengths[i] / linesPerPage;
			if (pageLengths[i] % linesPerPage > 0) {
				pageCounts[i]++;
			}
		}
	}

	// Splits text into lines no wider than maxWidth; '&' forces a line break
	public static String[] wrapText(String text, int maxWidth) {
		// Each line takes a start/end byte pair, so at most 1000 lines fit. Bytes 0x00 to 0x7F
		// count as one character; any other byte starts a two-byte character. Empty text gives an
		// empty array.
		int[] lineBounds = new int[2 * 1000];
		byte[] bytes = text.getBytes();
		int n = bytes.length;

		int startIndex = 0;
		int lineCount = 0;
		int wrapStart = startIndex;
		byte current;
		String str;
		int incBytes;
		// A zero byte ends the text even before the array ends.
		while (0 < n && (current = bytes[startIndex]) != 0) {
			incBytes = (current >= 0x00 && current < 0x80) ? 1 : 2;
			str = new String(bytes, wrapStart, startIndex + incBytes - wrapStart);

			// On overflow the line ends before the current character, which then opens the next
			// line. '&' ends a line and is skipped, so it never shows. The last character ends its
			// line unless it is '&' or overflows it.
			if (current == '\0' || current == '&' || (Font.getFont(0, 0, 8).stringWidth(str) > maxWidth) || startIndex + incBytes >= n) {
				boolean last = current != '&' && Font.getFont(0, 0, 8).stringWidth(str) <= maxWidth;
				lineBounds[(lineCount << 1) + 0] = wrapStart;
				lineBounds[(lineCount << 1) + 1] = last ? startIndex + incBytes : startIndex;
				++lineCount;
				wrapStart = startIndex;
				if (current == '\0' || last || current == '&' && startIndex + incBytes >= n) {
					break;
				}
				if (current == '&') {
					++wrapStart;
				}
				if (bytes[wrapStart] == '&') {
					++wrapStart;
				}
				startIndex = wrapStart;
			} else {
				startIndex += incBytes;
			}
		}
		String[] currentText = new String[lineCount];
		for (int i = 0; i < lineCount; ++i) {
			str = new String(bytes, lineBounds[(i << 1) + 0], lineBounds[(i << 1) + 1] - lineBounds[(i << 1) + 0]);
			currentText[i] = str;
		}
		return currentText;
	}

	public void initSoftKeyLabels() {
		// stateId returns its argument, so each id equals its number. blankKeyLabel (-1) matches
		// no branch in paintSoftKeys, so its slot stays blank.
		blankKeyLabel = stateId(-1);
		selectLabel = stateId(16);
		exitLabel = stateId(15);
		confirmLabel = stateId(17);
		yesLabel = stateId(18);
		noLabel = stateId(19);
		commandLabel = stateId(31);
		startLabel = stateId(32);
		highScoreLabel = stateId(33);
		skipLabel = stateId(34);
		challengeLabel = stateId(8);
		linkLabel = stateId(7);
		stateEnding = stateId(29);
		stateSplash = stateId(28);
	}


	public int stateId(int type) {
		return type;
	}

	private void setSoftKeys(int left, int right) {
		// The previous pair is kept in savedLeftKeyLabel/savedRightKeyLabel, and delay goes back to -1 on every change.
		savedLeftKeyLabel = leftKeyLabel;
		savedRightKeyLabel = rightKeyLabel;
		leftKeyLabel = left;
		delay = -1;
		rightKeyLabel = right;
	}

	private void paintSoftKeys(Graphics graphics) {
		setClipRect(graphics, 0, 0, 240, 320);
		graphics.setColor(0);

		hudBottom = 203;
		hudLeft = 5;
		hudMid = 5;
		hudRight = 203;
		// hudImage is a column of 16-px icons on a 17-px pitch. Rows: 0 confirmLabel, 1 exitLabel, 2 selectLabel,
		// 3 startLabel, 4 commandLabel, 5 skipLabel. The current state usually takes x=5, but exitLabel and
		// startLabel go to x=203.
		if (leftKeyLabel == commandLabel) {
			drawClippedImage(graphics, hudImage, 0, 4 * 17, hudImage.getWidth(), 16, hudLeft, 300);
		} else if (leftKeyLabel == selectLabel) {
			drawClippedImage(graphics, hudImage, 0, 2 * 17, hudImage.getWidth(), 16, hudMid, 300);
		} else if (leftKeyLabel == confirmLabel) {
			drawClippedImage(graphics, hudImage, 0, 0, hudImage.getWidth(), 16, hudMid, 300);
		} else if (leftKeyLabel == exitLabel) {
			drawClippedImage(graphics, hudImage, 0, 17, hudImage.getWidth(), 16, hudRight, 300);
		} else if (leftKeyLabel == startLabel) {
			drawClippedImage(graphics, hudImage, 0, 3 * 17, hudImage.getWidth(), 16, hudBottom, 300);
		}

		// The next state uses the same rows. skipLabel is only checked here, so it can only be
		// drawn as the next state.
		if (rightKeyLabel == commandLabel) {
			drawClippedImage(graphics, hudImage, 0, 17 * 4, hudImage.getWidth(), 16, hudLeft, 300);
		} else if (rightKeyLabel == selectLabel) {
			drawClippedImage(graphics, hudImage, 0, 2 * 17, hudImage.getWidth(), 16, hudMid, 300);
		} else if (rightKeyLabel == confirmLabel) {
			drawClippedImage(graphics, hudImage, 0, 0, hudImage.getWidth(), 16, hudMid, 300);
		} else if (rightKeyLabel == exitLabel) {
			drawClippedImage(graphics, hudImage, 0, 17, hudImage.getWidth(), 16, hudRight, 300);
		} else if (rightKeyLabel == skipLabel) {
			drawClippedImage(graphics, hudImage, 0, 17 * 5, hudImage.getWidth(), 16, hudRight, 300);
		} else if (rightKeyLabel == startLabel) {
			drawClippedImage(graphics, hudImage, 0, 17 * 3, hudImage.getWidth(), 16, hudBottom, 300);
		}
	}

	int hudBottom, hudLeft, hudMid, hudRight;

	public void fillScreen(Graphics graphics, int color) {
		setDrawColor(graphics, color);
		graphics.fillRect(0, 0, 240, 360);
	}


	public Image loadImage(String name, int index, int indexMode, String suffix, int extra, Image image) {
		String path;
		// index is only used when indexMode is positive; otherwise the plain name is loaded.
		if (indexMode <= 0) {
			path = new StringBuffer().append("/").append(name).append(".png").toString();
		} else {
			path = new StringBuffer().append("/").append(name).append(index).append(".png").toString();
		}
		return loadResourceImage(path);
	}

	public Image freeImage(Image image) {
		return null;
	}


	public Image[] prepareImages(Image[] images, int mode) {
		return images;
	}

	public void drawClippedImage(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int destX, int destY) {
		// The clip limits drawing to the destination rect. The image is shifted so (srcX, srcY)
		// lands at (destX, destY), then the full-screen clip is restored.
		setClipRect(graphics, destX, destY, width, height);
		drawImage(graphics, image, destX - srcX, destY - srcY, 4);
		setClipRect(graphics, 0, 0, 240, 320);
	}

	public void drawImageWithClip(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int destX, int destY) {
		setClipRect(graphics, destX, destY, width, height);
		drawImage(graphics, image, destX - srcX, destY - srcY, 4);
		setClipRect(graphics, 0, 0, 240, 320);
	}


	public void drawImageRegion(Graphics graphics, int transform, Image image, int srcX, int srcY, int width, int height, int destX, int destY) {
		// 4 | 16 anchors at LEFT | TOP.
		graphics.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, 4 | 16);
	}

	public void drawImageClipped(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int destX, int destY) {
		setClipRect(graphics, destX, destY, width, height);
		drawImage(graphics, image, destX - srcX, destY - srcY, 4);
		setClipRect(graphics, 0, 0, 240, 320);
	}

	public void drawImageRect(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int destX, int destY) {
		setClipRect(graphics, destX, destY, width, height);
		drawImage(graphics, image, destX - srcX, destY - srcY, 4);
		setClipRect(graphics, 0, 0, 240, 320);
	}

	public void fillRectColor(Graphics graphics, int x, int y, int width, int height, int color) {
		setDrawColor(graphics, color);
		graphics.fillRect(x, y, width, height);
	}

	public int packRgb(int red, int green, int blue) {
		// Each channel must be 0 to 255, or it carries into the next one. Example: (255, 128, 0)
		// gives 0xFF8000.
		return (red << 16) + (green << 8) + blue;
	}


	public void setState(int stateId, int menuId) {
		// The outgoing state is kept in previousState before being overwritten.
		previousState = gameState;
		gameState = stateId;
		gameMode = menuId;
		stateTicks = 0;
		switch (gameState) {
			case 0:
			case 2:
			case 4:
			case 18:
				needsHud = false;
				setSoftKeys(blankKeyLabel, blankKeyLabel);
				break;
			case 5:
				needsHud = true;
				setSoftKeys(selectLabel, blankKeyLabel);
				break;
			case 6:
				needsHud = true;
				setSoftKeys(blankKeyLabel, exitLabel);
				break;
			case 7:
				needsHud = true;
				setSoftKeys(blankKeyLabel, exitLabel);
				break;
			case 8:
				needsHud = true;
				setSoftKeys(highScoreLabel, exitLabel);
				break;
			case 9:
				needsHud = true;
				setSoftKeys(linkLabel, exitLabel);
				break;
			case 10:
				subMenuIndex = 1;
				needsHud = true;
				setSoftKeys(selectLabel, exitLabel);
				break;
			case 11:
			case 12:
				needsHud = true;
				setSoftKeys(selectLabel, exitLabel);
				break;
			case 13:
				needsHud = true;
				setSoftKeys(selectLabel, challengeLabel);
				break;
			case 14:
			case 17:
				cameraY = 0;
				needsHud = true;
				setSoftKeys(blankKeyLabel, skipLabel);
				break;
			case 15:
				needsHud = true;
				setSoftKeys(confirmLabel, blankKeyLabel);
				break;
			case 16:
				needsHud = true;
				// In mode 1 the right slot shows startLabel; otherwise it stays empty.
				if (gameMode == 1) {
					setSoftKeys(commandLabel, startLabel);
					break;
				}
				setSoftKeys(commandLabel, blankKeyLabel);
				break;
			case 24:
				needsHud = true;
				setSoftKeys(yesLabel, noLabel);
				break;
			case 25:
				needsHud = false;
				setSoftKeys(blankKeyLabel, blankKeyLabel);
				break;
			case 26:
			case 28:
				needsHud = true;
				setSoftKeys(confirmLabel, blankKeyLabel);
				break;
			case 29:
			case 30:
				needsHud = true;
				setSoftKeys(yesLabel, noLabel);
				break;
			case 31:
				needsHud = true;
				String[] warningText = new String[]{"尝试游戏了么？",
						"购买完整版的话",
						"整个第10章的情景和各种控制",
						"魔法塔、灾害塔、流星等",
						"让我们展开战略性的战斗吧", "",
						"转向购买完整版的页面吗？"};
				setNoticeLines(warningText);
				setSoftKeys(yesLabel, noLabel);
				break;
			// This returns before setProgress and setTimerDelay(tickDelayMs), so only the 100 ms
			// delay is set.
			case 100:
				setTimerDelay(100);
				return;
			default:
				break;
		}
		stateTicks = 0;
		if (gameState == 2) {
			setProgress(0);
		}
		setTimerDelay(tickDelayMs);
	}


	private void drawText(Graphics graphics, String text, int x, int y, int anchor) {
		setDrawColor(graphics, 0xFFFF00);
		TextRenderer.drawString(graphics, text.trim(), x, y, anchor);
	}

	private int threeQuarters(int value) {
		// The arithmetic shift rounds down. Example: 100 gives 75, and -1 gives -1.
		return value * 3 >> 2;
	}

	// Fast approximation of the distance between two points
	private static int approxDistance(int x1, int y1, int x2, int y2) {
		int dx = Math.abs(x1 - x2);
		int dy = Math.abs(y1 - y2);
		int min = Math.min(dx, dy);
		return dx + dy - (min >> 1) - (min >> 2) + (min >> 4);
	}

	private void setHighlightColor() {
		highlightColor = 0xFF00FF;
	}

	/**
	 * sinTable covers only 0 to 90 degrees. Other quadrants reflect into it. Example: 200 gives
	 * -sinTable[20]. Negative angles are raised by 360 first.
	 */
	private static final int sin(int angle) {
		while (angle < 0) {
			angle += 360;
		}
		int a = angle % 360;
		if (a <= 90) {
			return sinTable[a];
		} else if (a <= 180) {
			return sinTable[180 - a];
		} else if (a <= 270) {
			return -sinTable[a - 180];
		} else {
			return -sinTable[360 - a];
		}
	}

	private static final int cos(int angle) {
		return sin(angle + 90);
	}

	/**
	 * A negative angle mirrors to 180 minus the entry for its magnitude. The magnitude must be
	 * within arcTable's length.
	 */
	private static final int acosDegrees(int angle) {
		if (angle < 0) {
			return 180 - arcTable[angle * -1];
		}
		return arcTable[angle];
	}


	public void updateState() {
		while (queueHead != queueTail) {
			// The flag is read at queueHead - 1 because the head was already advanced. This must
			// happen before the head wraps at 20, the size resetQueue gives both arrays.
			currentCmd = commandQueue[queueHead++];
			if (commandIsPress[queueHead - 1]) {
				dispatchKeyPress(currentCmd);
			} else {
				dispatchKeyRelease(currentCmd);
			}
			if (queueHead >= 20) {
				queueHead = 0;
			}
		}
		switch (gameState) {
			case 2:
				reloadImages();
				break;
			case 3:
				updateSplash();
				break;
			case 4:
				updateTitle();
				break;
			case 5:
				updateMainMenu();
				break;
			case 6:
				updateHelp();
				break;
			case 7:
				updateInfo();
				break;
			case 8:
				updateRecords();
				break;
			case 10:
				updateStoryMenu();
				break;
			case 11:
				updateChallengeMenu();
				break;
			case 12:
				updateMapSelect();
				break;
			case 13:
				updateEditor();
				break;
			case 14:
				updatePrologue();
				break;
			case 15:
				updateChapterTitle();
				break;
			case 16:
				updateInGame();
				break;
			case 17:
				updateEnding();
				break;
			case 100:
				animFrame2++;
				if (animFrame2 > 60) {
					stateTicks = 0;
					setState(3, gameMode);
				}
				setTimerDelay(50);
				paintState(graphics);
				stateTicks = (stateTicks + 1) % 100000000;
				if (flashPhase > 0 && (stateTicks & 2) == 0) {
					flashPhase = flashPhase + 1 & 4;
				}
				if (flashPhase == 4) {
					flashPhase = 0;
				}
				// Returning here skips setTimerDelay(tickDelayMs) below, so this state keeps its
				// 50 ms tick.
				return;
			default:
				break;
		}
		paintState(graphics);
		// The modulo keeps the frame counter from overflowing int.
		stateTicks = (stateTicks + 1) % 100000000;
		// '+' binds tighter than '&', so this is (flashPhase + 1) & 4, which is either 0 or 4. The
		// check below turns 4 into 0.
		if (flashPhase > 0 && (stateTicks & 2) == 0) {
			flashPhase = flashPhase + 1 & 4;
		}
		if (flashPhase == 4) {
			flashPhase = 0;
		}
		setTimerDelay(tickDelayMs);
	}

	public void run() {
		isBusy = false;
		timerDelay = -1;
		initDisplay();
		startLoading();
		lastTickMs = System.currentTimeMillis();
		while (true) {
			if (!isBusy && timerDelay >= 0) {
				long currentTimeMillis = System.currentTimeMillis();
				// Give up on the connection after 10 seconds without response
				if (connecting && idleSinceMs != 0L && currentTimeMillis - idleSinceMs > 10000L) {
					gameThread2.cancel();
					showStatus(null, false, null, 28);
				}
				// timerDelay is reset to -1 before updating, so each update must call
				// setTimerDelay again or the loop idles. The loop polls every 100 ms, so shorter
				// delays still wait about one poll.
				if (timerDelay <= currentTimeMillis - lastTickMs) {
					timerDelay = -1;
					lastTickMs = System.currentTimeMillis();
					updateState();
				}
			}
			try {
				Thread.sleep(100);
			} catch (Exception ex) {

			}
		}
	}

	// The first call of the game thread: show this canvas and read the stored licence and
	// sound records (records 1 to 4) before anything else runs.
	public void initDisplay() {
		display = Display.getDisplay(midlet);
		display.setCurrent(this);
		loadProgress();
	}

	// Images are dropped by the freeImage calls that follow; nothing else is held.
	public void releaseImages() {
	}

	// paintState already flushes every frame.
	public void refreshScreen() {
	}

	// The network code calls setState under this name.
	public void state(int stateId, int menuId) {
		setState(stateId, menuId);
	}


	private void drawBevel(Graphics graphics, int x, int y, int w, int h, int arcW, int arcH) {
		graphics.fillRoundRect(x, y, w, h, arcW, arcH);
	}

	public void paintInfo(Graphics graphics) {
		drawContactInfo(graphics);
	}

	public void paintRecords(Graphics graphics) {
		paintBestScores(graphics);
	}

	public void paintLevelInfo(Graphics graphics) {
		paintScore(graphics);
	}

	public void paintTrialDialog(Graphics graphics) {
		paintPurchase(graphics);
	}

	public void paintNetworkDialog(Graphics graphics) {
		paintError(graphics);
	}

	private int getPayloadFirst() {
		return sumScores();
	}

	private int getPayloadSecond() {
		return challengeScore();
	}

	// State 6, help: topic helpTopic (0..7), page helpPage of pageCounts[helpTopic].
	public void updateHelp() {
	}

	// A page is linesPerPage (19) rows of font height + 1 (14 px here), so it takes the screen
	// down to the soft-key bar, where the topic and page numbers go.
	public void paintHelpScreen(Graphics g) {
		fillScreen(g, 0x910000);
		drawImage(g, menuBgImage, 0, 0, 4);
		drawPanel(g, 5, 0, 230, 290, "");
		drawTextLines(g, 0, 290, helpLines[helpTopic], helpPage * linesPerPage, 22, 12, Graphics.LEFT);
		drawOutlinedText(g, (helpTopic + 1) + "/8  " + (helpPage + 1) + "/" + pageCounts[helpTopic], 0xffffff, 0, 120, 300, Graphics.HCENTER);
	}

	public void handleHelpKey(int key) {
		switch (key) {
		case -8:
		case -7:
			helpPage = 0;
			delayFrames = previousState;
			setState(2, gameMode);
			break;
		case -3:
		case -4:
			helpTopic = (helpTopic + (key == -3 ? 7 : 1)) % 8;
			helpPage = 0;
			break;
		case -1:
			if (helpPage > 0) {
				helpPage--;
			}
			break;
		case -2:
			if (helpPage < pageCounts[helpTopic] - 1) {
				helpPage++;
			}
			break;
		default:
		}
	}

	// State 14, the prologue: towers stand on the map's spawn markers, enemies walk in one by
	// one and the play tick of state 16 runs until the demo ends or is skipped.
	private void placeDemoTowers() {
		for (int i = 0; i < demoTowerSites.length && demoTowerSites[i][0] > 0; i++) {
			int kind = i % 8;
			grid[demoTowerSites[i][2]][demoTowerSites[i][3]] = 51 + builtTowerCount;
			initTower(builtTowerCount, kind, demoTowerSites[i][0], demoTowerSites[i][1], unitStats[kind][3], unitStats[kind][7], unitStats[kind][11], unitStats[kind][18], unitStats[kind][19], unitStats[kind][23], unitStats[kind][24], icons[kind].getWidth() >> 2, icons[kind].getHeight() / 5);
			builtTowerCount++;
		}
	}

	public void updatePrologue() {
		if (activeEntityCount < 10 && stateTicks % 15 == 0) {
			initEnemy(activeEntityCount, 0, 2, 10, anchorX, anchorY, 0, 0, spawnDirection, 30, 0, 0, activeEntityCount % 2, 0);
			activeEntityCount++;
			enemiesLeft++;
		}
		updateEnemies();
		applyShotEffects();
		updateShots();
		updateTowers();
		if (stateTicks > 600 || (activeEntityCount == 10 && enemiesLeft < 1)) {
			handlePrologueKey(-7);
		}
	}

	public void paintIntro(Graphics g) {
		paintFill(g, 0);
		drawMap(g);
		paintEntities(g);
		drawShots(g);
		drawHeader(g);
		drawStatusBar(g);
	}

	public void handlePrologueKey(int key) {
		if (key == -7) {
			stateTicks = 0;
			clearDemo();
			setSoftKeys(confirmLabel, blankKeyLabel);
			delayFrames = 15;
			setState(2, gameMode);
		}
	}

	// Leaving the prologue or the ending clears the entity counts and the level position.
	private void clearDemo() {
		liveShotCount = 0;
		builtTowerCount = 0;
		activeEntityCount = 0;
		enemiesLeft = 0;
		mapGroup = 0;
		mode = 0;
	}

	// State 15, the chapter title card; select starts the chapter, or the menu after the last.
	public void updateChapterTitle() {
	}

	public void paintChapterTitle(Graphics g) {
		fillScreen(g, 0);
		drawImage(g, hudSheet, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		drawOutlinedText(g, menuLabels[0], 0xffdb00, 0, 120, 130, Graphics.HCENTER);
		drawOutlinedText(g, chapter + " 章", 0xffffff, 0, 120, 160, Graphics.HCENTER);
	}

	public void handleChapterTitleKey(int key) {
		if (key != -6 && key != -5) {
			return;
		}
		delayFrames = 5;
		if (chapter != 11) {
			playSlot = 0;
			mapGroup = 0;
			mode = chapter - 1;
			resumeFromSave = storySlotSaved > 0 ? 1 : 0;
			delayFrames = 16;
		}
		setState(2, chapter != 11 ? 0 : gameMode);
	}

	// State 17, the story's ending after chapter 10; it stays until skipped.
	public void updateEnding() {
	}

	public void paintVictory(Graphics g) {
		fillScreen(g, 0);
		drawImage(g, uiTopImage, 0, 0, 4);
		drawOutlinedText(g, menuLabels[0], 0xffdb00, 0, 120, 130, Graphics.HCENTER);
		drawOutlinedText(g, (chapter - 1) + " 章" + " 通过!", 0xffffff, 0, 120, 160, Graphics.HCENTER);
	}

	public void handleKeyEnd(int key) {
		if (key == -7) {
			clearDemo();
			delayFrames = 5;
			setState(2, gameMode);
		}
	}

	// State 13, the map editor (no code enters it): every cell back to uncarved, no gate.
	private void resetGrid() {
		for (int i = 0; i < 20; i++) {
			for (int j = 0; j < 20; j++) {
				grid[i][j] = 12;
			}
		}
		gateX = -1;
		gateY = -1;
	}

	public void updateEditor() {
	}

	// The grid is the map that saveEditorMap writes; there is no separate built copy or preview.
	private void buildMap() {
	}

	private void clearMap() {
	}

	private void previewSlot(int slot) {
	}

	public void paintEditor(Graphics g) {
		paintFill(g, 0);
		for (int i = 0; i < 20; i++) {
			for (int j = 0; j < 20; j++) {
				setDrawColor(g, grid[i][j] < 12 ? 0xa08040 : (grid[i][j] == 12 ? 0x206020 : 0x404040));
				g.fillRect(i * 12, 40 + j * 12, 11, 11);
			}
		}
		setDrawColor(g, 0xffff00);
		g.drawRect(cursorX * 12, 40 + cursorY * 12, 23, 23);
	}

	public void sleepMs(int millis) {
		try {
			if (millis > 0) {
				Thread.sleep(millis);
			}
		} catch (Exception ex) {

		}
	}

	private void resetQueue() {
		queueTail = 0;
		queueHead = 0;
		commandQueue = null;
		commandIsPress = null;
		commandQueue = new int[20];
		commandIsPress = new boolean[20];
	}

	public void showNotify() {
		resetCounters();
	}

	public void hideNotify() {
		pauseGame();
	}

	public void pauseGame() {
		stopSound();
		// Only state 16 moves to pause. gameState is set directly, not through setState, so
		// previousState and the timer stay unchanged.
		if (gameState == 16) {
			gameState = 19;
			setSoftKeys(blankKeyLabel, exitLabel);
		}
	}

	public void paintPaused(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);

		graphics.setColor(255, 255, 255);
		graphics.setFont(smallFont);
		// 1 | 32 anchors at HCENTER | BOTTOM, so the text sits just above the vertical middle.
		graphics.drawString("暂停", 120, 160, 1 | 32);
	}

	public void resetCounters() {
		heldDirection = 0;
		repeatTicks = 0;
	}

	public void paint(Graphics graphics) {
		// States with no case here draw nothing more in paint; paintState does their drawing from
		// update loop.
		if (busy) {
			drawAuthScreen();
		} else {
			switch (gameState) {
				case 27:
				case 28:
					onHide();
					break;
				case 32:
					drawLines();
					break;
			}
		}
		super.paint(graphics);
	}


	public void paintState(Graphics graphics) {
		switch (gameState) {
			case 0:
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, 240, 380);
				break;
			case 2:
				drawLoading(graphics);
				break;
			case 3:
				drawSplash(graphics);
				break;
			case 4:
				drawTitle(graphics);
				break;
			case 5:
				paintMainMenu(graphics);
				break;
			case 6:
				paintHelpScreen(graphics);
				break;
			case 7:
				paintInfo(graphics);
				break;
			case 8:
				paintRecords(graphics);
				break;
			case 9:
				paintLevelInfo(graphics);
				break;
			case 10:
				paintSubMenu(graphics);
				break;
			case 11:
				paintChallengeMenu(graphics);
				break;
			case 12:
				paintMapSelect(graphics);
				break;
			case 13:
				paintEditor(graphics);
				break;
			case 14:
				paintIntro(graphics);
				break;
			case 15:
				paintChapterTitle(graphics);
				break;
			case 16:
				paintInGame(graphics);
				break;
			case 17:
				paintVictory(graphics);
				break;
			case 19:
				paintPaused(graphics);
				break;
			case 31:
				paintTrialDialog(graphics);
				break;
			case 24:
				drawSubmitPrompt(graphics);
				break;
			case 25:
				drawConnecting(graphics);
				break;
			case 26:
				paintNotice(graphics);
				break;
			case 28:
			case 29:
			case 30:
				paintNetworkDialog(graphics);
				break;
			case 100:
				drawOverlay(graphics);
				break;
			default:
				break;
		}
		if (gameState != 2) {
			paintSoftKeys(graphics);
		}
		flushGraphics();
	}

	public void paintDebugInfo(String label, Graphics graphics) {
		Runtime runtime = Runtime.getRuntime();
		long totalMem = runtime.totalMemory();
		long freeMem = runtime.freeMemory();
		long usedMem = totalMem - freeMem;
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 240, 50);
		graphics.setColor(255, 255, 255);
		graphics.drawString(new StringBuffer().append("total: ").append(totalMem / 1024).append("kb  use: ").append(usedMem / 1024).append("kb  free: ").append(freeMem / 1024).append("kb").toString(), 0, 10, 4 | 16);
		graphics.drawString(new StringBuffer().append("trace: ").append(message2).toString(), 10, 30, 4 | 16);
		graphics.drawString(new StringBuffer().append("user: ").append(topUser).toString(), 140, 30, 4 | 16);
	}

	public void paintFill(Graphics graphics, int color) {
		fillRectColor(graphics, 0, 0, 240, 320, color);
	}

	protected boolean insideRect(int x, int y, int rx, int ry, int width, int height) {
		// All edges are exclusive, so a point on the border counts as outside.
		if (x <= rx || x >= rx + width || y <= ry || y >= (ry + height)) {
			return false;
		} else {
			return true;
		}
	}

	private boolean inLeftButton(int x, int y) {
		// This is the 100x30 strip at the bottom-left of the 240x320 screen.
		if (insideRect(x, y, 0, 290, 100, 30)) {
			return true;
		} else {
			return false;
		}
	}

	private boolean inRightButton(int x, int y) {
		// This is the 100x30 strip at the bottom-right, starting at x=140.
		if (insideRect(x, y, 240 - 2 * 50, 290, 50 * 2, 30)) {
			return true;
		} else {
			return false;
		}
	}

	private boolean inRightButtonArea(int x, int y) {
		if (insideRect(x, y, 240 - 100, 290, 100, 30)) {
			return true;
		} else {
			return false;
		}
	}

	private boolean inLeftButtonArea(int x, int y) {
		if (insideRect(x, y, 0, 290, 100, 30)) {
			return true;
		} else {
			return false;
		}
	}

	public void pointerPressed(int x, int y) {
		handlePointer(x, y);
	}
    Graphics bufferGraphics;
    int tickCount = 0;
    /**
     * skillCost is the current price of any skill. It is shared by all skills, rises by 100 per
     * use and is capped at 999999.
     */
    int skillCost = 300;

    // 按钮

    public int returnState;
    private static int tabItemIndex; // 关于

    String infoText;
    private static int helpPage;
    Command menuCommand;

    int rule;
    int savedRightLayout;

    boolean netStarted;

    private int splashTimer;
    private int stateTimer;
    private boolean skipNextTap;
    private int confirmChoice;
    private int selectedUnit;
    /**
     * mapGrid is indexed [row][col] in 16-pixel tiles. A cell holding 51 + i belongs to units[i],
     * and a sold unit's cell is set back to 12.
     */
    private int[][] mapGrid;
    private int playMode;
    private int loadSaved;
    private int townMaxHp;
    private int townHp;
    private int endlessScore;
    private int endlessWave;
    private int bonusRate;
    private int upkeep;
    /**
     * unitCount is the number of live entries at the front of units. Slots at or past it may hold
     * stale copies.
     */
    private int unitCount;
    private int waveCountdown;
    private int spawnIndex;
    /**
     * levelIndex 10 selects endless play throughout this method. Other values are the zero-based
     * campaign or challenge level.
     */
    private int levelIndex;
    int skillTimer;
    int secondSkillLevel;
    int fourthSkillLevel;
    private boolean skillEffect;
    private boolean firstSkillActive;
    private boolean thirdSkillActive;
    private boolean secondSkillActive;
    private boolean fourthSkillActive;
    private boolean gameRunning;
    private int selectedRow;
    private int selectedCol;
    private int magicLevel;
    private int overlayState;
    private boolean waveCleared;
    private int waveTick;
    private int waveSpawned;
    private int getTutorialStep;

    private int currentLevel;
    private int levelsCleared;
    private int campaignSave;
    private int challengeSave;
    /**
     * highScores uses slots currentLevel - 1 in the campaign, chapter * 10 + levelIndex in
     * challenge chapters 0 and 1, and slot 10 for the best endless score.
     */
    private int[] highScores;
    boolean netFirstRun;
    int netIndex;
    GameThread worker;
    int musicIndex;

    /**
     * Routes a tap at (x, y) by gameState. The left and right soft-button hit tests decide what
     * happens. States 3, 4, 12, 13 and 24 ignore taps entirely. In this method delayFrames is
     * always assigned just before setState(2, ...), so the two must stay together whenever a
     * transition is added or moved.
     */
    protected void handlePointer(int x, int y)
    {
        switch (gameState)
        {
            case 3:
            case 4:
                return;
            case 5:
                // The site link, exit and map info dialogs are handled before the menu selection and
                // consume every tap. DIALOG_EXIT is the confirmation opened by MENU_QUIT, and its left
                // button quits.
                if (dialogType == DIALOG_SITE_LINK)
                {
                    if (inRightButton(x, y))
                    {
                        dialogType = DIALOG_NONE;
                        setSoftKeys(selectLabel, blankKeyLabel);
                        return;
                    }
                    return;
                }
                if (dialogType == DIALOG_EXIT)
                {
                    if (inLeftButton(x, y))
                    {
                        stopSound();
                        exitApp();
                    }
                    if (inRightButton(x, y))
                    {
                        dialogType = DIALOG_NONE;
                        setSoftKeys(selectLabel, blankKeyLabel);
                        return;
                    }
                    return;
                }
                if (dialogType == DIALOG_MAP_INFO)
                {
                    if (inLeftButton(x, y))
                    {
                        dialogType = DIALOG_NONE;
                        setSoftKeys(selectLabel, blankKeyLabel);
                        return;
                    }
                    return;
                }
                if (inLeftButton(x, y))
                {
                    if (dialogType != DIALOG_NONE)
                    {
                        dialogType = DIALOG_NONE;
                        setSoftKeys(selectLabel, blankKeyLabel);
                    } else
                    {
                        switch (menuSelection)
                        {
                            case MENU_STORY:
                                subMenuIndex = SUBMENU_CONTINUE;
                                System.out.println(new StringBuffer().append("g_nSubMenuIndex").append(subMenuIndex).toString());
                                setState(10, gameMode);
                                break;
                            case MENU_CHALLENGE:
                                // Endless needs chapter above 10, which means the campaign is
                                // finished. mode 10 selects endless everywhere in this
                                // method.
                                if (chapter > 10)
                                {
                                    resumeFromSave = 0;
                                    mapGroup = 0;
                                    mode = 10;
                                    delayFrames = 16;
                                    setState(2, gameMode);
                                    break;
                                }
                                dialogType = DIALOG_MODE_BLOCKED;
                                setSoftKeys(blankKeyLabel, exitLabel);
                                break;
                            case MENU_RANKING:
                                delayFrames = 8;
                                setState(2, gameMode);
                                break;
                            case MENU_MUSIC:
                                // The same toggle on the main menu uses track index 0 and is saved
                                // immediately, so the choice survives a restart.
                                toggleState = (toggleState + 1) % 2;
                                if (toggleState == 1)
                                {
                                    stopSound();
                                } else if (toggleState == 0)
                                {
                                    playMusic(0, 1000);
                                }
                                saveToggle(toggleState);
                                saveProgress();
                                break;
                            case MENU_HELP:
                                helpTopic = 0;
                                helpPage = 0;
                                setState(6, gameMode);
                                break;
                            case MENU_ABOUT:
                                setState(7, gameMode);
                                break;
                            case MENU_QUIT:
                                setSoftKeys(confirmLabel, exitLabel);
                                dialogType = DIALOG_EXIT;
                                break;
                            default:
                                break;
                        }
                    }
                }
                // The right button only has an effect here while a dialog is open. On the plain
                // menu it does nothing.
                if (inRightButton(x, y) && dialogType != DIALOG_NONE)
                {
                    dialogType = DIALOG_NONE;
                    setSoftKeys(selectLabel, blankKeyLabel);
                    return;
                }
                return;
            case 6:
                // helpPage is reset so that the next visit to this screen starts its count
                // from zero.
                if (inRightButton(x, y))
                {
                    helpPage = 0;
                    delayFrames = previousState;
                    setState(2, gameMode);
                    return;
                }
                return;
            case 7:
                if (inRightButton(x, y))
                {
                    // The about image is passed through freeImage() and the result is stored
                    // back, so the field reflects whatever that call returns before the screen
                    // closes.
                    aboutImage = freeImage(aboutImage);
                    delayFrames = previousState;
                    setState(2, gameMode);
                    return;
                }
                return;
            case 8:
                if (inRightButton(x, y))
                {
                    delayFrames = 5;
                    setState(2, gameMode);
                    return;
                }
                return;
            case 9:
                if (inRightButton(x, y))
                {
                    delayFrames = 5;
                    setState(2, gameMode);
                    return;
                }
                return;
            case 10:
                if (inLeftButton(x, y))
                {
                    switch (subMenuIndex)
                    {
                        case SUBMENU_CONTINUE:
                            if (dialogType == DIALOG_STORY_CLEARED)
                            {
                                dialogType = DIALOG_NONE;
                                setSoftKeys(selectLabel, exitLabel);
                                break;
                            }
                            // Once the campaign is finished, continuing shows DIALOG_STORY_CLEARED instead of
                            // starting a level. A second left tap closes it.
                            if (chapter > 10)
                            {
                                dialogType = DIALOG_STORY_CLEARED;
                                setSoftKeys(confirmLabel, blankKeyLabel);
                                break;
                            }
                            if (dialogType == DIALOG_RESUME)
                            {
                                dialogType = DIALOG_NONE;
                                resumeFromSave = 1;
                                setSoftKeys(confirmLabel, blankKeyLabel);
                                delayFrames = 15;
                                setState(2, gameMode);
                                break;
                            }
                            // When a campaign save exists, DIALOG_RESUME asks first. Left resumes with
                            // resumeFromSave = 1. Right, handled below, deletes the save and starts
                            // fresh.
                            if (storySlotSaved > 0)
                            {
                                dialogType = DIALOG_RESUME;
                                setSoftKeys(confirmLabel, exitLabel);
                                break;
                            }
                            resumeFromSave = 0;
                            setSoftKeys(confirmLabel, blankKeyLabel);
                            delayFrames = 15;
                            setState(2, gameMode);
                            break;
                        case SUBMENU_NEW_GAME:
                            // Starting over from beyond level 1 needs DIALOG_WARNING confirmed first.
                            // Confirming resets chapter to 1 and clears the save before
                            // anything starts.
                            if ((chapter > 1) && (dialogType == DIALOG_NONE))
                            {
                                dialogType = DIALOG_WARNING;
                                setSoftKeys(confirmLabel, exitLabel);
                                break;
                            }
                            if (dialogType == DIALOG_WARNING)
                            {
                                dialogType = DIALOG_NONE;
                                chapter = 1;
                                resumeFromSave = 0;
                                storySlotSaved = 0;
                                saveProgress();
                                delayFrames = 14;
                                setState(2, gameMode);
                                break;
                            }
                            resumeFromSave = 0;
                            mapGroup = 0;
                            chapter = 1;
                            storySlotSaved = 0;
                            saveProgress();
                            delayFrames = 14;
                            setState(2, gameMode);
                            break;
                        default:
                            break;
                    }
                }
                if (inRightButton(x, y))
                {
                    if (dialogType == DIALOG_WARNING)
                    {
                        dialogType = DIALOG_NONE;
                        setSoftKeys(selectLabel, exitLabel);
                        return;
                    }
                    // Declining the resume deletes the campaign save and saves that, so the prompt
                    // does not return.
                    if (dialogType == DIALOG_RESUME)
                    {
                        dialogType = DIALOG_NONE;
                        resumeFromSave = 0;
                        storySlotSaved = 0;
                        saveProgress();
                        setSoftKeys(confirmLabel, blankKeyLabel);
                        delayFrames = 15;
                        setState(2, gameMode);
                        return;
                    }
                    dialogType = DIALOG_NONE;
                    menuSelection = 0;
                    delayFrames = 5;
                    setState(2, gameMode);
                    return;
                }
                return;
            case 11:
                if (inLeftButton(x, y))
                {
                    if (dialogType != DIALOG_NONE)
                    {
                        dialogType = DIALOG_NONE;
                        setSoftKeys(selectLabel, exitLabel);
                    } else
                    {
                        switch (subMenuIndex)
                        {
                            case SUBMENU_CONTINUE:
                                // Challenge resume does nothing unless a challenge save exists.
                                if (challengeSlotSaved > 0)
                                {
                                    resumeFromSave = 1;
                                    playSlot = 1;
                                    delayFrames = 16;
                                    setState(2, gameMode);
                                }
                                break;
                            case SUBMENU_NEW_GAME:
                                if (chapter > 10)
                                {
                                    // An existing challenge save raises DIALOG_CONFIRM before a
                                    // new endless run can overwrite it.
                                    if (challengeSlotSaved == 1)
                                    {
                                        dialogType = DIALOG_CONFIRM;
                                        setSoftKeys(yesLabel, noLabel);
                                        break;
                                    }
                                    mapGroup = 0;
                                    mode = 10;
                                    delayFrames = 16;
                                    setState(2, gameMode);
                                    break;
                                }
                                dialogType = DIALOG_MODE_BLOCKED;
                                setSoftKeys(confirmLabel, blankKeyLabel);
                                break;
                            default:
                                break;
                        }
                    }
                }
                if (inRightButton(x, y))
                {
                    if (dialogType != DIALOG_NONE && dialogType != DIALOG_CONFIRM)
                    {
                        dialogType = DIALOG_NONE;
                        setSoftKeys(selectLabel, exitLabel);
                    }
                    if (dialogType == DIALOG_NONE)
                    {
                        menuSelection = 0;
                        delayFrames = 5;
                        setState(2, gameMode);
                        return;
                    }
                    if (dialogType == DIALOG_CONFIRM)
                    {
                        dialogType = DIALOG_NONE;
                        challengeSlotSaved = 0;
                        saveProgress();
                        mapGroup = 0;
                        mode = 0;
                        delayFrames = 12;
                        setState(2, gameMode);
                        return;
                    }
                }
                return;
            case 12:
            case 13:
                return;
            case 14:
                if (inRightButton(x, y))
                {
                    // Leaving clears the spawn and unit counters and the level position so that
                    // the next level starts from an empty field.
                    stateTicks = 0;
                    liveShotCount = 0;
                    builtTowerCount = 0;
                    activeEntityCount = 0;
                    enemiesLeft = 0;
                    mapGroup = 0;
                    mode = 0;
                    setSoftKeys(confirmLabel, blankKeyLabel);
                    delayFrames = 15;
                    setState(2, gameMode);
                    return;
                }
                return;
            case 15:
                if (inLeftButton(x, y))
                {
                    // currentLevel 11 has no next level, so continuing from here returns to the
                    // menu. Otherwise levelIndex is the zero-based form of currentLevel, and the
                    // left button resumes the save if one exists.
                    if (chapter == 11)
                    {
                        delayFrames = 5;
                        setState(2, gameMode);
                        return;
                    }
                    if (storySlotSaved > 0)
                    {
                        playSlot = 0;
                        mapGroup = 0;
                        mode = chapter - 1;
                        resumeFromSave = 1;
                        delayFrames = 16;
                        setState(2, 0);
                        return;
                    }
                    playSlot = 0;
                    mapGroup = 0;
                    mode = chapter - 1;
                    resumeFromSave = 0;
                    delayFrames = 16;
                    setState(2, 0);
                    return;
                }
                return;
            case 16:
                switch (gameMode)
                {
                    case 0:
                        return;
                    case 1:
                    case 2:
                        if (tutorialStep <= 0)
                        {
                            if (tipPage > 0)
                            {
                                if (inLeftButton(x, y))
                                {
                                    // Each left tap steps a tutorial chain. The chains are 1, 2,
                                    // 12, 13, 14; then 6, 7; then 8, 15, 16, 17; then 9, 18, 19.
                                    // States 3, 4, 5, 10 and 11 end alone. Every terminal state
                                    // resets tipPage to 0 and opens the in-game menu. Tutorial
                                    // steps take priority over every other tap in play, and any
                                    // tap off the left button is ignored.
                                    switch (tipPage)
                                    {
                                        case 1:
                                            tipPage = 2;
                                            return;
                                        case 2:
                                            tipPage = 12;
                                            return;
                                        case 3:
                                        case 4:
                                        case 5:
                                        case 7:
                                        case 10:
                                        case 11:
                                        case 14:
                                        case 17:
                                        case 19:
                                            tipPage = 0;
                                            dialogType = 7;
                                            setSoftKeys(confirmLabel, exitLabel);
                                            return;
                                        case 6:
                                            tipPage = 7;
                                            return;
                                        case 8:
                                            tipPage = 15;
                                            return;
                                        case 9:
                                            tipPage = 18;
                                            break;
                                        case 12:
                                        case 13:
                                        case 15:
                                        case 16:
                                        case 18:
                                            tipPage++;
                                            return;
                                        default:
                                            break;
                                    }
                                    return;
                                }
                                return;
                            }
                            // Swallows exactly one tap and then clears itself, so whatever set it
                            // blocks the next press only.
                            if (messageShown)
                            {
                                messageShown = false;
                                return;
                            }
                            if (waveResultOpen)
                            {
                                if (inLeftButton(x, y))
                                {
                                    // The wave flags are cleared before deciding whether the level
                                    // is over, so both outcomes start from the same reset state.
                                    waveResultOpen = false;
                                    killCount = 0;
                                    escapedCount = 0;
                                    int currentWave;
                                    if (mode != 10)
                                    {
                                        currentWave = stageIndex;
                                    } else
                                    {
                                        currentWave = endlessIndex;
                                    }
                                    // currentWave reaching waveCount ends the level. Campaign and
                                    // endless track their wave separately, and levelIndex 10
                                    // always selects the endless counter. The dialog and
                                    // confirmation state is cleared first so the result screen
                                    // opens clean.
                                    if (currentWave == targetStage)
                                    {
                                        placingType = 0;
                                        messageShown = false;
                                        confirmPending = false;
                                        currentTab = 0;
                                        dialogType = 0;
                                        switch (playSlot)
                                        {
                                            case 0:
                                                if (mode != 10)
                                                {
                                                    // Campaign high scores are indexed by currentLevel -
                                                    // 1, so levels 1 to 10 use slots 0 to 9. It must be
                                                    // read before currentLevel is incremented below, or
                                                    // the score would land in the next level's slot.
                                                    if (bestScores[chapter - 1] < currentScore)
                                                    {
                                                        bestScores[chapter - 1] = currentScore;
                                                    }
                                                    // currentLevel and levelsCleared only advance for
                                                    // campaign levels, not endless. The campaign save is
                                                    // dropped because the level has been finished.
                                                    chapter++;
                                                    clearedCount++;
                                                    storySlotSaved = 0;
                                                }
                                                saveProgress();
                                                stateTicks = 0;
                                                // stateTimer is reset here because the result screen
                                                // checks stateTimer > 10 before it accepts a tap.
                                                setState(16, 3);
                                                setSoftKeys(confirmLabel, blankKeyLabel);
                                                return;
                                            case 1:
                                                // In challenge play the slot is chapter * 10 +
                                                // levelIndex, and it is only written for chapters 0
                                                // and 1. The challenge save is cleared whether or
                                                // not a record was set.
                                                if (mapGroup < 2 && bestScores[mapGroup * 10 + mode] < currentScore)
                                                {
                                                    bestScores[mapGroup * 10 + mode] = currentScore;
                                                }
                                                challengeSlotSaved = 0;
                                                saveProgress();
                                                stateTicks = 0;
                                                setState(16, 3);
                                                setSoftKeys(confirmLabel, blankKeyLabel);
                                                break;
                                            default:
                                                break;
                                        }
                                        return;
                                    }
                                    if (mode != 10)
                                    {
                                        stageIndex++;
                                        // Waves are 1-based. After the increment, wave n reads its
                                        // row n - 1 from waveData. Column 0 of that row minus 2
                                        // becomes the countdown before the wave starts.
                                        waveMonsterKind = levelData[stageIndex - 1][0] - 2;
                                    } else
                                    {
                                        endlessIndex++;
                                        waveMonsterKind = levelData[endlessIndex - 1][0] - 2;
                                    }
                                    buildWaveInfo();
                                    if (mode != 10)
                                    {
                                        // These campaign tutorials fire on fixed waves: level 1
                                        // waves 6 and 8, and level 2 wave 10. On level 3 a
                                        // tutorial fires while no research is owned and the first
                                        // research is affordable. They are checked after
                                        // startNextWave(), so the message overlays the new wave.
                                        if (playSlot == 0 && chapter == 1 && stageIndex == 6)
                                        {
                                            tipPage = 3;
                                        }
                                        if (playSlot == 0 && chapter == 1 && stageIndex == 8)
                                        {
                                            tipPage = 4;
                                        }
                                        if (playSlot == 0 && chapter == 2 && stageIndex == 10)
                                        {
                                            tipPage = 6;
                                        }
                                        if (playSlot == 0 && chapter == 3 && researchCount < 1 && gold >= researchCosts[researchCount])
                                        {
                                            tipPage = 11;
                                        }
                                    }
                                    // When a tutorial message was raised, the in-game menu is not
                                    // opened. Otherwise the menu (dialogType 7) opens on tab 0
                                    // between waves.
                                    if (tipPage > 0)
                                    {
                                        setSoftKeys(confirmLabel, blankKeyLabel);
                                        return;
                                    }
                                    currentTab = 0;
                                    dialogType = 7;
                                    setSoftKeys(confirmLabel, exitLabel);
                                    return;
                                }
                                return;
                            }
                            if (dialogType == 7)
                            {
                                // While a confirmation is armed, the right button only disarms it.
                                // The left button acts only if confirmChoice is 1, and
                                // confirmChoice is always reset to 0, so every choice must be
                                // reselected for the next confirmation.
                                if (confirmPending)
                                {
                                    if (inRightButton(x, y))
                                    {
                                        confirmPending = false;
                                    }
                                    if (inLeftButton(x, y))
                                    {
                                        confirmPending = false;
                                        if (confirmSelection == 1)
                                        {
                                            delayFrames = 5;
                                            setState(2, 0);
                                            dialogType = 0;
                                            currentTab = 0;
                                        }
                                        confirmSelection = 0;
                                        return;
                                    }
                                    return;
                                }
                                if (inRightButton(x, y))
                                {
                                    System.out.println("4324234234");
                                    currentTab = 0;
                                    actionIndex = 0;
                                    dialogType = 0;
                                    if (gameMode == 1)
                                    {
                                        setSoftKeys(commandLabel, startLabel);
                                    } else
                                    {
                                        setSoftKeys(commandLabel, blankKeyLabel);
                                    }
                                }
                                if (inLeftButton(x, y))
                                {
                                    switch (currentTab)
                                    {
                                        case 0:
                                            currentTab = 0;
                                            actionIndex = 0;
                                            dialogType = 0;
                                            if (gameMode == 1)
                                            {
                                                setSoftKeys(commandLabel, startLabel);
                                                return;
                                            }
                                            setSoftKeys(commandLabel, blankKeyLabel);
                                            return;
                                        case 1:
                                            switch (actionIndex)
                                            {
                                                case 0:
                                                    // Campaign play refuses research on levels 1 and 2,
                                                    // except in endless (levelIndex 10), which is always
                                                    // allowed. The refusal is checked before the
                                                    // already-researched test, so it wins.
                                                    if (playSlot == 0 && chapter < 3 && mode != 10)
                                                    {
                                                        // setMessage takes an RGB colour. 16711680 is
                                                        // 0xFF0000 and is used for every refusal in this
                                                        // method, while 255 is 0x0000FF and marks success.
                                                        setMessage("\u73b0\u5728\u7814\u7a76\u65e0\u6cd5\u8fdb\u884c", 16711680);
                                                        return;
                                                    }
                                                    if (fireResearched)
                                                    {
                                                        setMessage("\u7814\u7a76\u5df2\u5b8c\u6210", 16711680);
                                                        return;
                                                    }
                                                    // Below the cutover the price is the table entry at
                                                    // the shared researchLevel, not a per-item price.
                                                    // Buying fire first makes ice cost researchCosts[1].
                                                    if (researchCount < 10)
                                                    {
                                                        if (gold >= researchCosts[researchCount])
                                                        {
                                                            spendGold(researchCosts[researchCount]);
                                                            fireResearched = true;
                                                            researchCount++;
                                                            baseLevel++;
                                                            // Owning fire, ice and earth together forces
                                                            // magicLevel to 8 instead of the running count. The
                                                            // check must follow the flag assignment so that the
                                                            // purchase just made is counted.
                                                            if (fireResearched && iceResearched && earthResearched)
                                                            {
                                                                baseLevel = 8;
                                                            }
                                                            setMessage("\u706b\u7130\u9b54\u6cd5\u5df2\u7814\u7a76\u5b8c\u6210",
                                                                    255);
                                                            return;
                                                        }
                                                        setMessage("\u8d44\u91d1\u4e0d\u8db3\u3002", 16711680);
                                                        return;
                                                    }
                                                    // From researchLevel 10 onward, prices stop reading
                                                    // the table and double from its last entry:
                                                    // researchCosts[9] * 2^(researchLevel - 9). Level 10
                                                    // costs twice researchCosts[9], and level 11 costs
                                                    // four times. researchLevel is shared by all
                                                    // research items, so any purchase raises the next
                                                    // price of every item.
                                                    if (gold >= researchCosts[9] * power(2, researchCount - 9))
                                                    {
                                                        spendGold(researchCosts[9] * power(2, researchCount - 9));
                                                        fireResearched = true;
                                                        researchCount++;
                                                        baseLevel++;
                                                        if (fireResearched && iceResearched && earthResearched)
                                                        {
                                                            baseLevel = 8;
                                                        }
                                                        setMessage("\u706b\u7130\u9b54\u6cd5\u5df2\u7814\u7a76\u5b8c\u6210", 255);
                                                        return;
                                                    }
                                                    setMessage("\u8d44\u91d1\u4e0d\u8db3\u3002", 16711680);
                                                    return;
                                                case 1:
                                                    if (playSlot == 0 && chapter < 3 && mode != 10)
                                                    {
                                                        setMessage("\u73b0\u5728\u7814\u7a76\u65e0\u6cd5\u8fdb\u884c", 16711680);
                                                        return;
                                                    }
                                                    if (iceResearched)
                                                    {
                                                        setMessage("\u7814\u7a76\u5df2\u5b8c\u6210", 16711680);
                                                        return;
                                                    }
                                                    if (researchCount < 10)
                                                    {
                                                        if (gold >= researchCosts[researchCount])
                                                        {
                                                            spendGold(researchCosts[researchCount]);
                                                            iceResearched = true;
                                                            researchCount++;
                                                            baseLevel++;
                                                            if (fireResearched && iceResearched && earthResearched)
                                                            {
                                                                baseLevel = 8;
                                                            }
                                                            setMessage("\u51b0\u51bb\u9b54\u6cd5\u5df2\u7814\u7a76\u5b8c\u6210",
                                                                    255);
                                                            return;
                                                        }
                                                        setMessage("\u8d44\u91d1\u4e0d\u8db3\u3002", 16711680);
                                                        return;
                                                    }
                                                    if (gold >= researchCosts[9] * power(2, researchCount - 9))
                                                    {
                                                        spendGold(researchCosts[9] * power(2, researchCount - 9));
                                                        iceResearched = true;
                                                        researchCount++;
                                                        baseLevel++;
                                                        if (fireResearched && iceResearched && earthResearched)
                                                        {
                                                            baseLevel = 8;
                                                        }
                                                        setMessage("\u51b0\u51bb\u9b54\u6cd5\u5df2\u7814\u7a76\u5b8c\u6210", 255);
                                                        return;
                                                    }
                                                    setMessage("\u8d44\u91d1\u4e0d\u8db3\u3002", 16711680);
                                                    return;
                                                case 2:
                                                    if (playSlot == 0 && chapter < 3 && mode != 10)
                                                    {
                                                        setMessage("\u73b0\u5728\u7814\u7a76\u65e0\u6cd5\u8fdb\u884c", 16711680);
                                                        return;
                                                    }
                                                    if (earthResearched)
                                                    {
                                                        setMessage("\u7814\u7a76\u5df2\u5b8c\u6210", 16711680);
                                                        return;
                                                    }
                                                    if (researchCount < 10)
                                                    {
                                                        if (gold >= researchCosts[researchCount])
                                                        {
                                                            spendGold(researchCosts[researchCount]);
                                                            earthResearched = true;
                                                            researchCount++;
                                                            baseLevel++;
                                                            if (fireResearched && iceResearched && earthResearched)
                                                            {
                                                                baseLevel = 8;
                                                            }
                                                            setMessage("\u5927\u5730\u9b54\u6cd5\u5df2\u7814\u7a76\u5b8c\u6210",
                                                                    255);
                                                            return;
                                                        }
                                                        setMessage("\u8d44\u91d1\u4e0d\u8db3\u3002", 16711680);
                                                        return;
                                                    }
                                                    if (gold >= researchCosts[9] * power(2, researchCount - 9))
                                                    {
                                                        spendGold(researchCosts[9] * power(2, researchCount - 9));
                                                        earthResearched = true;
                                                        researchCount++;
                                                        baseLevel++;
                                                        if (fireResearched && iceResearched && earthResearched)
                                                        {
                                                            baseLevel = 8;
                                                        }
                                                        setMessage("\u5927\u5730\u9b54\u6cd5\u5df2\u7814\u7a76\u5b8c\u6210", 255);
                                                        return;
                                                    }
                                                    setMessage("\u8d44\u91d1\u4e0d\u8db3\u3002", 16711680);
                                                    return;
                                                case 3:
                                                    if (researchCount < 10)
                                                    {
                                                        if (gold >= researchCosts[researchCount])
                                                        {
                                                            spendGold(researchCosts[researchCount]);
                                                            // Each bonus purchase adds 5 to bonusRate, with no
                                                            // upper limit, and advances the same shared
                                                            // researchLevel as the magic items.
                                                            rewardBonus += 5;
                                                            researchCount++;
                                                            setMessage("\u5956\u91d1\u989d\u5ea6\u63d0\u5347", 255);
                                                            return;
                                                        }
                                                        setMessage("\u8d44\u91d1\u4e0d\u8db3\u3002", 16711680);
                                                        return;
                                                    }
                                                    if (gold >= researchCosts[9] * power(2, researchCount - 9))
                                                    {
                                                        spendGold(researchCosts[9] * power(2, researchCount - 9));
                                                        rewardBonus += 5;
                                                        researchCount++;
                                                        setMessage("\u5956\u91d1\u989d\u5ea6\u63d0\u5347", 255);
                                                        return;
                                                    }
                                                    setMessage("\u8d44\u91d1\u4e0d\u8db3\u3002", 16711680);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            return;
                                        case 2:
                                            if (cityHp == cityHpMax)
                                            {
                                                setMessage("\u57ce\u9547\u4e0d\u9700\u8981\u7ef4\u62a4", 16711680);
                                                return;
                                            }
                                            // 每次最多修复上限的十分之一，费用为修复量的十分之一
                                            if (gold >= Math.min(cityHpMax - cityHp, cityHpMax / 10) / 10)
                                            {
                                                // The repair amount is min(missing hp, townMaxHp /
                                                // 10), and the price is that amount / 10, truncated.
                                                // With townMaxHp 1000 and townHp 950 it repairs 50
                                                // for 5 gold. At townHp 500 it repairs 100 for 10.
                                                // Any gap under 10 hp is repaired for 0 gold. The
                                                // expression is recomputed from townHp on every
                                                // line, so townHp must be raised last or the charge
                                                // and the upkeep change would be taken from the new
                                                // value.
                                                spendGold(Math.min(cityHpMax - cityHp, cityHpMax / 10) / 10);
                                                // upkeep is lowered by the same amount that was
                                                // charged, so repairs paid here reduce it one gold
                                                // for one gold.
                                                cityDamage -= Math.min(cityHpMax - cityHp, cityHpMax / 10) / 10;
                                                // The amount never exceeds the missing hp, so townHp
                                                // cannot pass townMaxHp. The equality check above
                                                // then keeps refusing once the town is full.
                                                cityHp += Math.min(cityHpMax - cityHp, cityHpMax / 10);
                                                setMessage("\u57ce\u9547\u7ef4\u62a4\u5b8c\u6210", 255);
                                                return;
                                            }
                                            setMessage("\u8d44\u91d1\u4e0d\u8db3", 16711680);
                                            return;
                                        case 3:
                                            switch (actionIndex)
                                            {
                                                case 0:
                                                    // In campaign play skills 0 to 3 unlock at level 5
                                                    // and skill 4 at level 7. Other play modes have no
                                                    // level requirement.
                                                    if (playSlot == 0 && chapter < 5)
                                                    {
                                                        setMessage("\u73b0\u5728\u4e0d\u80fd\u4f7f\u7528.", 16711680);
                                                        return;
                                                    }
                                                    // A skill can only be used while gameMode is 2. In
                                                    // any other mode the tap only shows a message and no
                                                    // gold is spent. isSkillBlocked() is checked before
                                                    // the price, so a blocked tap never charges.
                                                    if (gameMode == 2)
                                                    {
                                                        if (isItemUseBlocked())
                                                        {
                                                            setMessage("\u73b0\u5728\u4e0d\u80fd\u4f7f\u7528", 16711680);
                                                            return;
                                                        }
                                                        // All five skills share one price. It starts at 300,
                                                        // rises by 100 after each use and is clamped at
                                                        // 999999, so ten uses of any mix bring it to 1300.
                                                        if (gold >= itemPrice)
                                                        {
                                                            spendGold(itemPrice);
                                                            itemPrice += 100;
                                                            if (itemPrice > 999999)
                                                            {
                                                                itemPrice = 999999;
                                                            }
                                                            // skillTimer is reset on each use, so a new skill
                                                            // starts its timing from zero even if an earlier one
                                                            // was still running.
                                                            itemEffectTicks = 0;
                                                            petrifyActive = true;
                                                            dialogType = 0;
                                                            if (gameMode == 1)
                                                            {
                                                                setSoftKeys(commandLabel, startLabel);
                                                            } else
                                                            {
                                                                setSoftKeys(commandLabel, blankKeyLabel);
                                                            }
                                                            currentTab = 0;
                                                            return;
                                                        }
                                                        setMessage("\u8d44\u91d1\u4e0d\u8db3", 16711680);
                                                        return;
                                                    }
                                                    setMessage("\u6ca1\u6709\u602a\u7269\u5728\u8fdb\u653b\u3002", 16711680);
                                                    return;
                                                case 1:
                                                    if (playSlot == 0 && chapter < 5)
                                                    {
                                                        setMessage("\u73b0\u5728\u4e0d\u80fd\u4f7f\u7528", 16711680);
                                                        return;
                                                    }
                                                    if (gameMode == 2)
                                                    {
                                                        if (isItemUseBlocked())
                                                        {
                                                            setMessage("\u73b0\u5728\u4e0d\u80fd\u4f7f\u7528", 16711680);
                                                            return;
                                                        }
                                                        if (gold >= itemPrice)
                                                        {
                                                            spendGold(itemPrice);
                                                            itemPrice += 100;
                                                            if (itemPrice > 999999)
                                                            {
                                                                itemPrice = 999999;
                                                            }
                                                            rageActive = true;
                                                            damageScale = 2;
                                                            itemEffectTicks = 0;
                                                            dialogType = 0;
                                                            if (gameMode == 1)
                                                            {
                                                                setSoftKeys(commandLabel, startLabel);
                                                            } else
                                                            {
                                                                setSoftKeys(commandLabel, blankKeyLabel);
                                                            }
                                                            currentTab = 0;
                                                            return;
                                                        }
                                                        setMessage("\u8d44\u91d1\u4e0d\u8db3\u3002", 16711680);
                                                        return;
                                                    }
                                                    setMessage("\u6ca1\u6709\u602a\u7269\u5728\u8fdb\u653b\u3002", 16711680);
                                                    return;
                                                case 2:
                                                    if (playSlot == 0 && chapter < 5)
                                                    {
                                                        setMessage("\u73b0\u5728\u4e0d\u80fd\u4f7f\u7528", 16711680);
                                                        return;
                                                    }
                                                    if (gameMode == 2)
                                                    {
                                                        if (isItemUseBlocked())
                                                        {
                                                            setMessage("\u73b0\u5728\u4e0d\u80fd\u4f7f\u7528", 16711680);
                                                            return;
                                                        }
                                                        if (gold >= itemPrice)
                                                        {
                                                            spendGold(itemPrice);
                                                            itemPrice += 100;
                                                            if (itemPrice > 999999)
                                                            {
                                                                itemPrice = 999999;
                                                            }
                                                            shieldActive = true;
                                                            itemEffectTicks = 0;
                                                            dialogType = 0;
                                                            if (gameMode == 1)
                                                            {
                                                                setSoftKeys(commandLabel, startLabel);
                                                            } else
                                                            {
                                                                setSoftKeys(commandLabel, blankKeyLabel);
                                                            }
                                                            currentTab = 0;
                                                            return;
                                                        }
                                                        setMessage("\u8d44\u91d1\u4e0d\u8db3", 16711680);
                                                        return;
                                                    }
                                                    setMessage("\u6ca1\u6709\u602a\u7269\u5728\u8fdb\u653b\u3002", 16711680);
                                                    return;
                                                case 3:
                                                    if (playSlot == 0 && chapter < 5)
                                                    {
                                                        setMessage("\u73b0\u5728\u4e0d\u80fd\u4f7f\u7528", 16711680);
                                                        return;
                                                    }
                                                    if (gameMode == 2)
                                                    {
                                                        if (isItemUseBlocked())
                                                        {
                                                            setMessage("\u73b0\u5728\u4e0d\u80fd\u4f7f\u7528", 16711680);
                                                            return;
                                                        }
                                                        if (gold >= itemPrice)
                                                        {
                                                            spendGold(itemPrice);
                                                            itemPrice += 100;
                                                            if (itemPrice > 999999)
                                                            {
                                                                itemPrice = 999999;
                                                            }
                                                            greedActive = true;
                                                            itemEffectTicks = 0;
                                                            killGoldMultiplier = 3;
                                                            dialogType = 0;
                                                            if (gameMode == 1)
                                                            {
                                                                setSoftKeys(commandLabel, startLabel);
                                                            } else
                                                            {
                                                                setSoftKeys(commandLabel, blankKeyLabel);
                                                            }
                                                            currentTab = 0;
                                                            return;
                                                        }
                                                        setMessage("\u8d44\u91d1\u4e0d\u8db3", 16711680);
                                                        return;
                                                    }
                                                    setMessage("\u6ca1\u6709\u602a\u7269\u5728\u8fdb\u653b\u3002", 16711680);
                                                    return;
                                                case 4:
                                                    if (playSlot == 0 && chapter < 7)
                                                    {
                                                        setMessage("\u73b0\u5728\u4e0d\u80fd\u4f7f\u7528", 16711680);
                                                        return;
                                                    }
                                                    if (gameMode == 2)
                                                    {
                                                        if (isItemUseBlocked())
                                                        {
                                                            setMessage("\u73b0\u5728\u4e0d\u80fd\u4f7f\u7528", 16711680);
                                                            return;
                                                        }
                                                        if (gold >= itemPrice)
                                                        {
                                                            spendGold(itemPrice);
                                                            itemPrice += 100;
                                                            if (itemPrice > 999999)
                                                            {
                                                                itemPrice = 999999;
                                                            }
                                                            // This item applies its effect at once through
                                                            // applyGlobalSkill() instead of setting an active
                                                            // flag and a timer like skills 0 to 3.
                                                            initMeteors();
                                                            dialogType = 0;
                                                            if (gameMode == 1)
                                                            {
                                                                setSoftKeys(commandLabel, startLabel);
                                                            } else
                                                            {
                                                                setSoftKeys(commandLabel, blankKeyLabel);
                                                            }
                                                            currentTab = 0;
                                                            return;
                                                        }
                                                        setMessage("\u8d44\u91d1\u4e0d\u8db3", 16711680);
                                                        return;
                                                    }
                                                    setMessage("\u6ca1\u6709\u602a\u7269\u5728\u8fdb\u653b\u3002", 16711680);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            return;
                                        case 4:
                                            {
                                                int currentWave;
                                                if (mode != 10)
                                                {
                                                    currentWave = stageIndex;
                                                } else
                                                {
                                                    currentWave = endlessIndex;
                                                }
                                                switch (actionIndex)
                                                {
                                                    case 0:
                                                        if (gameMode == 1)
                                                        {
                                                            setSoftKeys(commandLabel, startLabel);
                                                        } else
                                                        {
                                                            setSoftKeys(commandLabel, blankKeyLabel);
                                                        }
                                                        dialogType = 0;
                                                        actionIndex = 0;
                                                        currentTab = 0;
                                                        return;
                                                    case 1:
                                                        // toggleState flips between 1 and 0. Switching to 1
                                                        // calls stopSound(). Switching to 0 restarts a track
                                                        // via playMusic(index, 1000). During a wave the
                                                        // track index comes from the current wave's row in
                                                        // waveData: 5 if column 3 is 1, otherwise 4 if
                                                        // column 7 is 1, otherwise 3 if column 6 is above 4,
                                                        // otherwise 2. Outside a wave it is 1. The setting
                                                        // is saved at once.
                                                        toggleState = (toggleState + 1) % 2;
                                                        if (toggleState == 1)
                                                        {
                                                            stopSound();
                                                        } else if (gameMode == 2)
                                                        {
                                                            // currentWave is 1-based, so row currentWave - 1 is
                                                            // the wave in progress.
                                                            if (levelData[currentWave - 1][3] == 1)
                                                            {
                                                                if (toggleState == 0)
                                                                {
                                                                    playMusic(5, 1000);
                                                                }
                                                            } else if (levelData[currentWave - 1][7] == 1)
                                                            {
                                                                if (toggleState == 0)
                                                                {
                                                                    playMusic(4, 1000);
                                                                }
                                                            } else if (levelData[currentWave - 1][6] > 4)
                                                            {
                                                                if (toggleState == 0)
                                                                {
                                                                    playMusic(3, 1000);
                                                                }
                                                            } else if (toggleState == 0)
                                                            {
                                                                playMusic(2, 1000);
                                                            }
                                                        } else if (toggleState == 0)
                                                        {
                                                            playMusic(1, 1000);
                                                        }
                                                        saveProgress();
                                                        return;
                                                    case 2:
                                                        dialogType = 0;
                                                        currentTab = 0;
                                                        actionIndex = 0;
                                                        helpTopic = 0;
                                                        helpPage = 0;
                                                        delayFrames = 6;
                                                        setState(2, gameMode);
                                                        return;
                                                    case 3:
                                                        // Arms the confirmation above instead of acting at
                                                        // once. The action is only taken on a later left tap
                                                        // with confirmChoice 1.
                                                        confirmPending = true;
                                                        return;
                                                    default:
                                                        return;
                                                }
                                            }
                                        default:
                                            break;
                                    }
                                    return;
                                }
                                return;
                            }
                            if (dialogType == 8)
                            {
                                if (confirmPending)
                                {
                                    if (inRightButton(x, y))
                                    {
                                        confirmPending = false;
                                    }
                                    if (inLeftButton(x, y))
                                    {
                                        confirmPending = false;
                                        // The sale only happens on confirmChoice 1. Any other
                                        // choice disarms the confirmation and keeps the unit.
                                        if (confirmSelection == 1)
                                        {
                                            // 出售单位，返还已投入费用的75%
                                            switch (units[activeUnit].level)
                                            {
                                                // The refund is 75% of everything paid into the
                                                // unit. Column 1 is the build price, and columns 15,
                                                // 16 and 17 are the prices of the upgrades to levels
                                                // 2, 3 and 4, matching the level + 14 price lookup
                                                // used when upgrading. Multiplying before dividing
                                                // keeps precision, and the result truncates. With a
                                                // build price of 100 and an upgrade of 60, a level 2
                                                // unit returns 160 * 75 / 100 = 120, while 150 would
                                                // return 112. A level outside 1 to 4 refunds
                                                // nothing, but the unit is still removed below.
                                                case 1:
                                                    addGold(unitStats[units[activeUnit].kind][1] * 75 / 100);
                                                    break;
                                                case 2:
                                                    addGold((unitStats[units[activeUnit].kind][1] + unitStats[units[activeUnit].kind][15]) * 75 / 100);
                                                    break;
                                                case 3:
                                                    addGold((unitStats[units[activeUnit].kind][1] + unitStats[units[activeUnit].kind][15]
                                                            + unitStats[units[activeUnit].kind][16]) * 75 / 100);
                                                    break;
                                                case 4:
                                                    addGold((unitStats[units[activeUnit].kind][1] + unitStats[units[activeUnit].kind][15]
                                                            + unitStats[units[activeUnit].kind][16] + unitStats[units[activeUnit].kind][17]) * 75
                                                            / 100);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // 移动军队列表指征
                                            for (int index = activeUnit; index < builtTowerCount - 1; index++)
                                            {
                                                // A grid cell holding 51 + i marks the cell of
                                                // units[i], so each unit that slides down one slot
                                                // gets its cell rewritten to its new index. The cell
                                                // is found from the pixel centre of a 16-pixel tile:
                                                // (posY - 8) >> 4, where the subtraction binds
                                                // before the shift. For example, posX 40 gives (40 -
                                                // 8) >> 4 = 2. The grid is updated from units[index
                                                // + 1] before that slot is copied, and that slot is
                                                // still unchanged at this point. Removing unit 2 of
                                                // 5 moves unit 3 into slot 2, and its cell becomes
                                                // 53.
                                                grid[units[index + 1].x - 8 >> 4][units[index + 1].y - 8 >> 4] = 51 + index;
                                                units[index].kind = units[index + 1].kind;
                                                units[index].x = units[index + 1].x;
                                                units[index].y = units[index + 1].y;
                                                units[index].damage = units[index + 1].damage;
                                                units[index].range = units[index + 1].range;
                                                units[index].speed = units[index + 1].speed;
                                                units[index].frame = units[index + 1].frame;
                                                units[index].counter = units[index + 1].counter;
                                                units[index].effect = units[index + 1].effect;
                                                units[index].target = units[index + 1].target;
                                                units[index].phase = units[index + 1].phase;
                                                units[index].level = units[index + 1].level;
                                                units[index].cooldown = units[index + 1].cooldown;
                                                units[index].facing = units[index + 1].facing;
                                            }
                                            // The selection is reset to slot 0 because the old
                                            // index now refers to a different unit, or to nothing
                                            // if the sold unit was the last one.
                                            activeUnit = 0;
                                            // 清除军队列表
                                            grid[cursorX][cursorY] = 12;
                                            // unitCount is only lowered after the shift loop,
                                            // because the loop bound unitCount - 1 needs the old
                                            // count. The last slot still holds a copy of the
                                            // previous last unit, and the lower count puts it out
                                            // of range. The sold unit's own cell is reset from
                                            // selectedRow/selectedCol, not from its position
                                            // fields, so those two must still point at the sold
                                            // unit here.
                                            builtTowerCount--;
                                            dialogType = 0;
                                            if (gameMode == 1)
                                            {
                                                setSoftKeys(commandLabel, startLabel);
                                            } else
                                            {
                                                setSoftKeys(commandLabel, blankKeyLabel);
                                            }
                                        }
                                        confirmSelection = 0;
                                        return;
                                    }
                                    return;
                                }
                                if (inRightButton(x, y))
                                {
                                    dialogType = 0;
                                    if (gameMode == 1)
                                    {
                                        setSoftKeys(commandLabel, startLabel);
                                    } else
                                    {
                                        setSoftKeys(commandLabel, blankKeyLabel);
                                    }
                                }
                                if (inLeftButton(x, y))
                                {
                                    // Column 2 is the unit type's maximum level. An upgrade is
                                    // only offered on tab 0. At max level, or on any other tab,
                                    // the left button instead arms the sell confirmation handled
                                    // above.
                                    if (units[activeUnit].level < unitStats[units[activeUnit].kind][2] && currentTab == 0)
                                    {
                                        // The price of the next upgrade is column level + 14, so a
                                        // level 1 unit pays column 15. The stats for the new level
                                        // are read only after level is incremented. For level 2
                                        // that means attack comes from column 4, range from 8,
                                        // speed from 12 and effect from 20. Reordering these lines
                                        // would load the stats of the old level.
                                        if (gold >= unitStats[units[activeUnit].kind][units[activeUnit].level + 14])
                                        {
                                            spendGold(unitStats[units[activeUnit].kind][units[activeUnit].level + 14]);
                                            units[activeUnit].level++;
                                            units[activeUnit].effect = unitStats[units[activeUnit].kind][units[activeUnit].level + 18];
                                            units[activeUnit].range = unitStats[units[activeUnit].kind][units[activeUnit].level + 6];
                                            units[activeUnit].damage = unitStats[units[activeUnit].kind][units[activeUnit].level + 2];
                                            units[activeUnit].speed = unitStats[units[activeUnit].kind][units[activeUnit].level + 10];
                                            dialogType = 0;
                                            if (gameMode == 1)
                                            {
                                                setSoftKeys(commandLabel, startLabel);
                                                return;
                                            }
                                            setSoftKeys(commandLabel, blankKeyLabel);
                                            return;
                                        }
                                        setMessage("\u91d1\u5e01\u4e0d\u8db3", 16711680);
                                        return;
                                    }
                                    confirmPending = true;
                                    return;
                                }
                                return;
                            }
                            if (placingType == 0)
                            {
                                // Only the first tap in gameMode 1 with tutorial step 0 plays the
                                // sound and advances the tutorial to step 1. The soft keys then
                                // switch to the default right layout.
                                if (inRightButtonArea(x, y))
                                {
                                    if (placingType == 0 && inRightButtonArea(x, y))
                                    {
                                        if (gameMode == 1 && tutorialStep == 0)
                                        {
                                            stopSound();
                                            tutorialStep = 1;
                                            setSoftKeys(commandLabel, blankKeyLabel);
                                        }
                                    } else
                                    {
                                        placingType = 0;
                                        if (gameMode == 1)
                                        {
                                            setSoftKeys(commandLabel, startLabel);
                                        } else
                                        {
                                            setSoftKeys(commandLabel, blankKeyLabel);
                                        }
                                    }
                                }
                                // The menu button opens the in-game menu (dialogType 7) in every
                                // game mode. Only modes 1 and 2 also switch the soft keys and
                                // reset the tab.
                                if (inLeftButtonArea(x, y) && placingType == 0)
                                {
                                    switch (gameMode)
                                    {
                                        case 1:
                                            setSoftKeys(confirmLabel, exitLabel);
                                            currentTab = 0;
                                            break;
                                        case 2:
                                            setSoftKeys(confirmLabel, exitLabel);
                                            currentTab = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                    dialogType = 7;
                                    return;
                                }
                                return;
                            }
                        }
                        return;
                    case 3:
                        // The result screen ignores taps until stateTimer passes 10. stateTimer is
                        // set to 0 when the screen opens, so a tap made just before it appears
                        // does not dismiss it.
                        if (inLeftButton(x, y) && stateTicks > 10)
                        {
                            switch (playSlot)
                            {
                                case 0:
                                    // currentLevel 11 means all ten campaign levels are done.
                                    // Outside endless this shows the ending. In endless, the run
                                    // is credited with a flat 100000 bonus before the best endless
                                    // score is updated.
                                    if (chapter == 11)
                                    {
                                        bonusWon = false;
                                        if (mode != 10)
                                        {
                                            delayFrames = 17;
                                            setState(2, 0);
                                            setSoftKeys(blankKeyLabel, skipLabel);
                                            return;
                                        }
                                        endlessRunScore += 100000;
                                        if (bestScores[10] < endlessRunScore)
                                        {
                                            bestScores[10] = endlessRunScore;
                                        }
                                        dialogType = 0;
                                        currentTab = 0;
                                        delayFrames = 5;
                                        menuSelection = 0;
                                        saveProgress();
                                        setState(2, 0);
                                        return;
                                    }
                                    bonusWon = false;
                                    delayFrames = 15;
                                    setState(2, 0);
                                    setSoftKeys(confirmLabel, blankKeyLabel);
                                    return;
                                case 1:
                                    bonusWon = false;
                                    delayFrames = 12;
                                    setState(2, 0);
                                    setSoftKeys(selectLabel, blankKeyLabel);
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        return;
                    case 4:
                        if (inLeftButton(x, y))
                        {
                            // This retry reloads a save only if one exists for the current play
                            // mode. Otherwise it restarts the level fresh, using the same
                            // transition.
                            switch (playSlot)
                            {
                                case 0:
                                    if (storySlotSaved > 0)
                                    {
                                        resumeFromSave = 1;
                                    }
                                    break;
                                case 1:
                                    if (challengeSlotSaved > 0)
                                    {
                                        resumeFromSave = 1;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            delayFrames = 16;
                            setState(2, 0);
                        }
                        // Leaving this screen still records the score. Campaign uses slot
                        // currentLevel - 1, and endless keeps its best at slot 10, before saving
                        // and returning to the menu.
                        if (inRightButton(x, y))
                        {
                            dialogType = 0;
                            currentTab = 0;
                            delayFrames = 5;
                            if (mode != 10)
                            {
                                if (bestScores[chapter - 1] < currentScore)
                                {
                                    bestScores[chapter - 1] = currentScore;
                                }
                            } else if (bestScores[10] < endlessRunScore)
                            {
                                bestScores[10] = endlessRunScore;
                            }
                            saveProgress();
                            setState(2, 0);
                        }
                        return;
                    default:
                        return;
                }
            case 17:
                if (inRightButton(x, y))
                {
                    // Leaving clears the same counters as state 14, but keeps stateTimer.
                    liveShotCount = 0;
                    builtTowerCount = 0;
                    activeEntityCount = 0;
                    enemiesLeft = 0;
                    mapGroup = 0;
                    mode = 0;
                    delayFrames = 5;
                    setState(2, gameMode);
                    return;
                }
                return;
            case 19:
                if (inRightButton(x, y))
                {
                    // Returns straight to play state 16. It restores the soft-key layouts saved in
                    // rule and savedRightLayout and restarts track musicIndex.
                    gameState = 16;
                    setSoftKeys(savedLeftKeyLabel, savedRightKeyLabel);
                    playMusic(requestedTrack, 1000);
                    return;
                }
                return;
            case 24:
                return;
            case 26:
                if (inLeftButton(x, y))
                {
                    // After startRun() control breaks out of the switch and the method ends, just
                    // as a return would.
                    resetToMenu();
                    break;
                }
                return;
            case 28:
            case 29:
                break;
            case 30:
                if (inLeftButton(x, y))
                {
                    if (requestType == 0)
                    {
                        connecting = true;
                        requestType = 0;
                        busy = true;
                    }
                    // Every left tap creates and starts a new GameThread and replaces the
                    // reference. The flags above are only set when netIndex is 0.
                    gameThread2 = null;
                    gameThread2 = new GameThread(this, this);
                    gameThread2.start();
                    delayFrames = 25;
                    setState(2, gameMode);
                }
                if (inRightButton(x, y))
                {
                    exitOrBack();
                    return;
                }
                return;
            case 31:
                if (inRightButton(x, y))
                {
                    delayFrames = 5;
                    setState(2, gameMode);
                }
                return;
            case 100:
                // The splash ignores taps until splashTimer passes 45. After that, a tap resets
                // stateTimer and moves to state 3.
                if (animFrame2 > 45)
                {
                    stateTicks = 0;
                    setState(3, gameMode);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Runs a single state machine: gameState picks the key handler and the screen, and reloadImages
     * moves from screen previousState to screen delayFrames.
     */

	public static int slotCount;

	int xPos = 50;
	boolean bPaused = true;
	int time = 300;
	private int initialCount = 0;

	
    
    /**
     * These are static, so they are shared by every GameScreen rather than reset per instance.
     */
/**
     * menuSelection, subMenuIndex, dialogType, helpPage and helpTopic are static, so their
     * values are shared by every instance and survive re-creating the screen.
     */
private static int menuSelection;
	private static Image moveImage;
	Image spriteSheet;

	InputStream dataStream;
	int keyCode;

	private Image titleBgImage;
	private Image titleSideImage;

	private Image pressKeyImage;
	private Image titleCloud;
	private Image titleSpark;
	private Image copyrightImage;

	private int titleX;
	private int titleY;

	private Image menuBgImage;
	private Image menuTextImage;
	private Image dotImage;
	private Image menuTileImage;
	private Image borderImage;
	private Image emptyImage;
	private Image mapBufferImage;
	private Image effectSheet;
	private Image mobMoneySheet;
	private Image explosionSheet;
	private Image stormSheet;
	private Image bombImage;
	private Image flameImage;
	private Image arrow0Image;
	private Image arrow1Image;
	private Image earthquakeImage;
	private Image efBombImage;
	private Image efFlameImage;
	private Image efIceImage;
	private Image cursorSheet;
	private Image startFireImage;
	

	// 图片

	/** HUD 图形条 */
private Image hudSheet;
	private Image popupGray0Image;
	private Image popupGray1Image;
	
	/** 数字图集 */
private Image digitSheet;
	
	/** 背景图 */
Image uiTopImage;

	private Image dragonImage;

	private Image bgTownImage;
	
	/** 关卡数据 */
private int[][] levelData;
	private Image statusSheet;
	private int killCount;
	private int escapedCount;

	/**
	 * The handlers below get the remapped key, while keyCode keeps the raw one. Keys not listed
	 * pass through unchanged.
	 */
	public void dispatchKeyPress(int key) {

		keyCode = key;
		// number keys are mapped to direction / fire key codes
		switch (key) {
		case Canvas.KEY_NUM6:
			key = -4;
			break;
		case Canvas.KEY_NUM4:
			key = -3;
			break;
		case Canvas.KEY_NUM2:
			key = -1;
			break;
		case Canvas.KEY_NUM8:
			key = -2;
			break;
		case Canvas.KEY_NUM5:
			key = -5;
			break;
		default:
		}

		// States not listed here, and state 0, ignore keys.
		switch (gameState) {
		case 3:
			handleSplashKey(key);
			break;
		case 4:
			startNewGame(key);
			break;
		case 5:
			handleMainMenuKey(key);
			break;
		case 6:
			handleHelpKey(key);
			break;
		case 8:
			onCloseCommand(key);
			break;
		case 9:
			handleLevelInfoKey(key);
			break;
		case 10:
			handleStoryMenuKey(key);
			break;
		case STATE_CHALLENGE_MENU:
			handleChallengeMenuKey(key);
			break;
		case 19:

			// This tests keyState, not the key passed in, so only a keyState of -7 leaves this
			// state.
			if (keyState == -7) {
				gameState = 16;
				setSoftKeys(savedLeftKeyLabel, savedRightKeyLabel);
				playMusic(requestedTrack, 1000);
			}

			break;

		case 24:
			handleSubmitPromptKey(key);
			break;
		case 31:
			onOkCommand(key);
			break;
		case 16:
			handleInGameKey(key);
			break;
		case 29:
			onLinkCommand(key);
			break;
		case 30:
			onRetryCommand(key);
			break;
		case 7:
			handleAboutKey(key);
			break;
		case 12:
			handleMapSelectKey(key);
			break;
		case 13:
			handleEditorKey(key);
			break;
		case 26:
			onBackCommand(key);
			break;
		case 17:
			handleKeyEnd(key);
			break;
		case 15:
			handleChapterTitleKey(key);
			break;
		case 14:
			handlePrologueKey(key);
			break;
		case 28:
			onBackKey(key);
			break;
		case 100:
			// Keys are ignored until animFrame2 passes 45. stateTicks is cleared so the next
			// animation starts from frame 0.
			if (animFrame2 > 45) {
				stateTicks = 0;
				setState(3, gameMode);
			}
			break;
		case 0:
		default:
		}

	}
	/**
	 * Only state 16 responds to this action.
	 */
	public void dispatchKeyRelease(int key) {

		if (gameState == 16) {
			resetMovement(key);
		}
	}
	public void onStart() {

	}

	public void drawSoundPrompt(Graphics graphics) {
		// The shift binds after the subtraction, so y is (320 - fontHeight) / 2. A 16-pixel font
		// gives 152.
		fillScreen(graphics, 0x910000);
		drawOutlinedText(graphics, "开启声音？", 0xffffff, 0, 120, 320
				- TextRenderer.getFontHeight() >> 1, 1);
	}

	/**
	 * Both answers lead to the title screen (delayFrames 4) via state 2. toggleState 0 is what
	 * enables the playMusic calls at the end of reloadImages; any other key does nothing.
	 */
	public void handleSoundChoice(int key) {
		switch (key) {
		case -7:
			toggleState = 1;
			delayFrames = 4;
			setState(2, gameMode);
			break;
		case -6:
			toggleState = 0;
			delayFrames = 4;
			setState(2, gameMode);
			break;
		default:
		}
	}
	public void updateTitle() {

	}

	/**
	 * Any key starts the licence check, which opens screen 5 when it passes.
	 */
	public void startNewGame(int key) {
		startGame();
	}
	public void drawTitle(Graphics graphics) {
		fillScreen(graphics, 0x000000);
		drawImage(graphics, titleBgImage, titleX, titleY, 4);

		// the "press any key" prompt blinks
		blinkTimer += 10;
		if (blinkTimer > 255) {
			blinkTimer = 0;
			blinkFlag = true;
		}
		if (blinkTimer > 120) {
			drawImage(graphics, pressKeyImage, 240 / 2, 320-80, 1);
		}

		drawImage(graphics, copyrightImage, 240/2, 320-5, 33);
	}
	/**
	 * Repaints at once so the bar moves while this thread is still loading. graphics must already be set.
	 */
	private void setProgress(int progress) {
		loadProgress = progress;
		paintState(graphics);
	}

	/**
	 * Callers set previousState to the screen being left and delayFrames to the one being entered
	 * before calling this. The first switch acts on previousState and the second on delayFrames.
	 */
	public void reloadImages() {
		setProgress(0);
		// release the images of the screen being left
		switch (previousState) {

		case 4:

			releaseImages();

			titleBgImage = freeImage(titleBgImage);
			titleSideImage = freeImage(titleSideImage);
			pressKeyImage = freeImage(pressKeyImage);
			titleCloud = freeImage(titleCloud);
			titleSpark = freeImage(titleSpark);
			copyrightImage = freeImage(copyrightImage);
			break;
		case 5:
		case 6:

			releaseImages();

			dragonImage = freeImage(dragonImage);
			menuBgImage = freeImage(menuBgImage);
			imgMenuSet = freeImage(imgMenuSet);
			menuTextImage = freeImage(menuTextImage);
			dotImage = freeImage(dotImage);
			menuTileImage = freeImage(menuTileImage);
			borderImage = freeImage(borderImage);
			break;
		case 7:

			aboutImage = freeImage(aboutImage);
			break;
		case 8:
			if (mapBufferImage != null) {
				mapBufferImage = freeImage(mapBufferImage);
			}
			imgMenuSet = freeImage(imgMenuSet);
			break;
		case 10:

			dragonImage = freeImage(dragonImage);
			menuBgImage = freeImage(menuBgImage);
			imgMenuSet = freeImage(imgMenuSet);
			menuTextImage = freeImage(menuTextImage);
			dotImage = freeImage(dotImage);
			menuTileImage = freeImage(menuTileImage);
			borderImage = freeImage(borderImage);
			break;
		case 11:

			dragonImage = freeImage(dragonImage);
			menuBgImage = freeImage(menuBgImage);
			imgMenuSet = freeImage(imgMenuSet);
			menuTextImage = freeImage(menuTextImage);
			dotImage = freeImage(dotImage);
			menuTileImage = freeImage(menuTileImage);
			borderImage = freeImage(borderImage);
			break;
		case 12:

			if (mapBufferImage != null) {

				mapBufferImage = freeImage(mapBufferImage);
			}
			iconImages[0] = freeImage(iconImages[0]);
			imgMenuSet = freeImage(imgMenuSet);
			break;
		case 13:

			dragonImage = freeImage(dragonImage);
			imgMenuSet = freeImage(imgMenuSet);
			menuTextImage = freeImage(menuTextImage);
			emptyImage = freeImage(emptyImage);
			dotImage = freeImage(dotImage);
			menuTileImage = freeImage(menuTileImage);
			borderImage = freeImage(borderImage);
			break;
		case 14:
		case 16:
		case 17:

			releaseImages();

			imgMenuSet = freeImage(imgMenuSet);

			statusSheet = freeImage(statusSheet);
			demoTowerSites = null;
			bgTownImage = freeImage(bgTownImage);

			icons[0] = freeImage(icons[0]);
			icons[1] = freeImage(icons[1]);
			icons[2] = freeImage(icons[2]);
			icons[3] = freeImage(icons[3]);
			icons[4] = freeImage(icons[4]);
			icons[5] = freeImage(icons[5]);
			icons[6] = freeImage(icons[6]);
			icons[7] = freeImage(icons[7]);

			meteorImage = freeImage(meteorImage);
			explosionSheet = freeImage(explosionSheet);

			stormSheet = freeImage(stormSheet);

			bombImage = freeImage(bombImage);
			flameImage = freeImage(flameImage);
			frameImage = freeImage(frameImage);
			arrow0Image = freeImage(arrow0Image);
			arrow1Image = freeImage(arrow1Image);
			earthquakeImage = freeImage(earthquakeImage);
			efBombImage = freeImage(efBombImage);
			efFlameImage = freeImage(efFlameImage);
			efIceImage = freeImage(efIceImage);
			cursorSheet = freeImage(cursorSheet);
			startFireImage = freeImage(startFireImage);

			effectSheet = freeImage(effectSheet);

			mobMoneySheet = freeImage(mobMoneySheet);
			if (mapBufferImage != null) {

				mapBufferImage = freeImage(mapBufferImage);
			}
			hudSheet = freeImage(hudSheet);
			popupGray0Image = freeImage(popupGray0Image);

			popupGray1Image = freeImage(popupGray1Image);

			for (int i = 0; i < itemImages.length; i++) {
				itemImages[i] = freeImage(itemImages[i]);
			}
			for (int i = 0; i < effectImages.length; i++) {
				effectImages[i] = freeImage(effectImages[i]);
			}
			startFireImage = freeImage(startFireImage);
			digitSheet = freeImage(digitSheet);

			uiTopImage = freeImage(uiTopImage);

			offsetY = layoutTop + 58;
			offsetY -= 6;
			break;
		case 15:

			hudSheet = freeImage(hudSheet);
			break;
		default:
		}

		setProgress(10);
		// The collector runs between releasing and loading so the old screen's images can be
		// reclaimed before the new ones are decoded.
		System.gc();
		setProgress(20);

		// load the images of the screen being entered
		switch (delayFrames) {

		case 4:

			clearCellGrid();
			loadVariables();
			loadTowerData();
			setProgress(30);
			loadSavedProgress();
			setProgress(60);
			setHighlightColor();

			titleBgImage = loadImage("title_bg", -1, 0, ".png", 0, titleBgImage);

			copyrightImage = loadImage("copyright", -1, 0, ".png", 0,
					copyrightImage);
			setProgress(70);
			pressKeyImage = loadImage("pressanykey", -1, 0, ".png", 0,
					pressKeyImage);

			setProgress(75);
			setProgress(80);

			setProgress(85);
			titleSpark = loadImage("title_spark", -1, 0, ".png", 0, titleSpark);
			setProgress(90);

			// This centres the title on the 240x320 screen; a 200-pixel-wide image gives titleX =
			// 20. titleBgImage must have loaded or this throws.
			titleX = (240 - titleBgImage.getWidth()) / 2;
			titleY = (320 - titleBgImage.getHeight()) / 2;
			blinkFlag = false;

			break;

		case 5:
		case 6:

			dragonImage = loadImage("dragon", -1, 0, ".png", 0, dragonImage);
			menuBgImage = loadImage("menu_bg", -1, 0, ".png", 0,
					menuBgImage);

			imgMenuSet = loadImage("menu_set", -1, 0, ".png", 0, imgMenuSet);

			setProgress(50);
			setProgress(80);

			setProgress(90);
			menuTextImage = loadImage("menuText", -1, 0, ".png", 0,
					menuTextImage);

			dotImage = loadImage("menubar", -1, 0, ".png", 0, dotImage);

			menuTileImage = loadImage("menuTile", -1, 0, ".png", 0,
					menuTileImage);

			borderImage = loadImage("menuUI", -1, 0, ".png", 0, borderImage);
			break;
		case 7:

			aboutImage = loadImage("about", -1, 0, ".png", 0, aboutImage);
			break;
		case 8:

			imgMenuSet = loadImage("menu_set", -1, 0, ".png", 0, imgMenuSet);

			menuTextImage = loadImage("menuText", -1, 0, ".png", 0,
					menuTextImage);

			setProgress(90);
			dotImage = loadImage("menubar", -1, 0, ".png", 0, dotImage);

			menuTileImage = loadImage("menuTile", -1, 0, ".png", 0,
					menuTileImage);

			borderImage = loadImage("menuUI", -1, 0, ".png", 0, borderImage);
			break;
		case 9:
			imgMenuSet = loadImage("menu_set", -1, 0, ".png", 0, imgMenuSet);

			setProgress(90);

			break;
		case 12:
			imgMenuSet = loadImage("menu_set", -1, 0, ".png", 0, imgMenuSet);

			setProgress(50);

			loadMap(0, 0);

			setProgress(60);
			waveMonsterKind = 0;
			updateEnemySheet();

			setProgress(70);
			createMapBuffer(previewCellSize);

			setProgress(90);
			spawnVehicles();

			break;
		case 13:

			dragonImage = loadImage("dragon", -1, 0, ".png", 0, dragonImage);
			imgMenuSet = loadImage("menu_set", -1, 0, ".png", 0, imgMenuSet);
			setProgress(40);

			setProgress(80);

			cursorX = 1;
			cursorY = 0;

			resetGrid();

			break;
		case 14:
		case 16:
		case 17:

			releaseImages();
			demoTowerSites = null;

			imgMenuSet = freeImage(imgMenuSet);
			// Screen 17 skips the tower and effect images and loads only the status bar, digits
			// and uiTop.
			if (delayFrames != 17) {

				icons[0] = loadImage("tower_0", -1, 0, ".png", 0, icons[0]);
				icons[1] = loadImage("tower_1", -1, 0, ".png", 0, icons[1]);
				icons[2] = loadImage("tower_2", -1, 0, ".png", 0, icons[2]);
				icons[3] = loadImage("tower_3", -1, 0, ".png", 0, icons[3]);
				icons[4] = loadImage("tower_4", -1, 0, ".png", 0, icons[4]);
				icons[5] = loadImage("tower_5", -1, 0, ".png", 0, icons[5]);
				icons[6] = loadImage("tower_6", -1, 0, ".png", 0, icons[6]);
				icons[7] = loadImage("tower_7", -1, 0, ".png", 0, icons[7]);

			}

			setProgress(40);
			// Modes 2, 3, 7 and 9 use the alternate status bar image.
			if (mode == 2 || mode ==3 || mode == 7 || mode == 9) {
				statusSheet = loadImage("top_town_1", -1, 0, ".png", 0, statusSheet);
			}else{
				statusSheet = loadImage("top_town_0", -1, 0, ".png", 0, statusSheet);
			}

			setProgress(50);

			if (delayFrames != 17) {

				meteorImage = loadImage("meteor", -1, 0, ".png", 0, meteorImage);
				explosionSheet = loadImage("meteor_hit", -1, 0, ".png", 0,
						explosionSheet);

				iconImage = loadImage("lightning", -1, 0, ".png", 0, iconImage);
				effectSprite = new Sprite(iconImage, 24, 32);

				stormSheet = loadImage("storm", -1, 0, ".png", 0, stormSheet);

				bombImage = loadImage("bomb", -1, 0, ".png", 0, bombImage);

				flameImage = loadImage("flame", -1, 0, ".png", 0, flameImage);

				frameImage = loadImage("ice", -1, 0, ".png", 0, frameImage);

				arrow0Image = loadImage("arrow0", -1, 0, ".png", 0, arrow0Image);

				arrow1Image = loadImage("arrow1", -1, 0, ".png", 0, arrow1Image);

				earthquakeImage = loadImage("earthquake", -1, 0, ".png", 0,
						earthquakeImage);

				setProgress(60);

				efBombImage = loadImage("ef_bomb", -1, 0, ".png", 0, efBombImage);

				efFlameImage = loadImage("ef_flame", -1, 0, ".png", 0, efFlameImage);

				efIceImage = loadImage("ef_ice", -1, 0, ".png", 0, efIceImage);

				effectSheet = loadImage("mob_dead", -1, 0, ".png", 0, effectSheet);

				mobMoneySheet = loadImage("mob_money", -1, 0, ".png", 0, mobMoneySheet);

				cursorSheet = loadImage("cursor", -1, 0, ".png", 0, cursorSheet);

				startFireImage = loadImage("start_fire", -1, 0, ".png", 0,
						startFireImage);

				hudSheet = loadImage("popup_set", -1, 0, ".png", 0, hudSheet);

				popupGray0Image = loadImage("popup_gray0", -1, 0, ".png", 0,
						popupGray0Image);

				popupGray1Image = loadImage("popup_gray1", -1, 0, ".png", 0,
						popupGray1Image);

				for (int i = 0; i < itemImages.length; i++) {
					itemImages[i] = loadImage("item", i + 1, 10, ".png", 0,
							itemImages[i]);
				}

				for (int i = 0; i < effectImages.length; i++) {
					effectImages[i] = loadImage("iconeffect", i + 1, 4, ".png", 0, effectImages[i]);
				}
				setProgress(70);
			}else{
				setProgress(70);
			}

			digitSheet = loadImage("top_numbers", -1, 0, ".png", 0, digitSheet);

			uiTopImage = loadImage("uiTop", -1, 0, ".png", 0, uiTopImage);

			switch (delayFrames) {
			case 14:

				loadMap(2, 0);
				mode = 8;
				createMapBuffer(cellSize);
				demoTowerSites = new int[60][4];

				// grid cells above 50 mark spawn points; they become plain cells
				for (int i = 0; i < 20; i++) {
					for (int j = 0; j < 20; j++) {
						if (grid[i][j] > 50) {
							demoTowerSites[grid[i][j] - 51][0] = (i << 4) + 8;
							demoTowerSites[grid[i][j] - 51][1] = (j << 4) + 8;
							demoTowerSites[grid[i][j] - 51][2] = i;
							demoTowerSites[grid[i][j] - 51][3] = j;
							grid[i][j] = 12;

						}
					}

				}
				builtTowerCount = 0;
				targetStage = 50;
				cityHpMax = 5000;
				cityHp = cityHpMax;
				waveMonsterKind = initialCount;
				stageIndex = 44;

				placeDemoTowers();
				resetEntities();
				updateEnemySheet();

				// This centres the 20-cell board vertically. A cellSize of 14 gives 20; from 16
				// upward it would be negative and is clamped to 0.
				offsetY = (320 - 20 * cellSize) / 2;

				if (offsetY < 0) {
					offsetY = 0;
				}

				break;

			case 16: {

				// Coming from screen 6 keeps the loaded map and every counter. resumeFromSave 0 builds a
				// new map and 1 restores slot playSlot.
				if (previousState != 6) {
					switch (resumeFromSave) {
					case 0:
						switch (mapGroup) {
						case 0:
							loadMap(mapGroup, mode);

							loadLevelData(mapGroup, mode);
							break;
						case 1:
							loadMap(mapGroup, mode);

							loadLevelData(mapGroup, mode);
							break;
						case 2:

							resetSlot(mode);
							loadLevelData(mapGroup, 0);
							break;
						default:

						}

						break;
					case 1:

						loadSlot(playSlot);
						break;
					default:
					}

				}
				setProgress(80);
				createMapBuffer(cellSize);

				setProgress(95);
				if (previousState != 6) {
					meteorActive = false;
					shieldActive = false;

					rageActive = false;

					greedActive = false;

					petrifyActive = false;

					damageScale = 1;
					killGoldMultiplier = 1;
					meteorPhase = null;

					meteorPosX = null;
					meteorPosY = null;
					meteorTargetRow = null;
					meteorCount = 0;

					resetEntities();
					liveShotCount = 0;
					cursorX = 0;
					cursorY = 0;
					placingType = 0;
					lastBuiltType = 0;

					activeEntityCount = 0;
					killCount = 0;
					escapedCount = 0;
					if (resumeFromSave == 0) {

						// Mode 10 has its own level counter and clears endlessRunScore; other modes
						// clear currentScore.
						if (mode == 10) {

							endlessIndex = 1;
							baseLevel = 3;
							cityHp = cityHpMax;
							gold = 50;
							rewardBonus = 10;
							researchCount = 0;
							endlessRunScore =0;
							cityDamage = 0;

						}else{

							stageIndex = 1;
							baseLevel = 3;
							cityHp = cityHpMax;
							gold = 50;
							rewardBonus = 10;
							researchCount = 0;
							currentScore =0;
							cityDamage = 0;

						}
						itemPrice = 300;
						iceResearched = false;
						fireResearched = false;

						earthResearched = false;

						builtTowerCount = 0;

						// A new game clears spawn-marker cells to 0, whereas screen 14 turns them
						// into 12.
						for (int i = 0; i < 20; i++) {
							for (int j = 0; j < 20; j++) {
								if (grid[i][j] >= 51) {
									grid[i][j] = 0;
								}
							}
						}

						if (mode != 10) {
							// The start state is preset only on a new game with playSlot 0, and
							// only for chapters 1, 3, 6 and 7.
							if (playSlot == 0 && chapter == 1) {
								tipPage = 1;
							}
							if (playSlot == 0 && chapter == 3) {
								tipPage = 8;
							}
							if (playSlot == 0 && chapter == 6) {
								tipPage = 9;
							}
							if (playSlot == 0 && chapter == 7) {
								tipPage = 10;
							}
						}
					}
				}

				// mode 10 uses its own level counter
				int levelIndex;
				if (mode != 10) {
					levelIndex = stageIndex;

				}else{
					levelIndex = endlessIndex;
				}

				// Levels are 1-based, so levelIndex must be at least 1 and no more than the number
				// of levelData rows.
				waveMonsterKind = levelData[levelIndex - 1][0] - 2;
				buildWaveInfo();

				resetQueue();
				break;
			}
			default:
			}
			break;
		case 15:
			hudSheet = loadImage("popup_set", -1, 0, ".png", 0, hudSheet);

			break;
		default:
		}

		setProgress(100);

		sleepMs(100);

		// gameState is set to the old screen first and then setState moves to delayFrames.
		gameState = previousState;
		setState(delayFrames, gameMode);

		setTimerDelay(tickDelayMs);
		refreshScreen();
		// This is recomputed here because the earlier levelIndex exists only inside case 16. It is
		// used only for screen 16.
		int levelIndex;
		if (mode != 10) {
			levelIndex = stageIndex;
		}else{

			levelIndex = endlessIndex;
		}
		switch (delayFrames) {
		case 4:

			if (toggleState == 0) {
				playMusic( 0, 1000);
			}
			return;
		case 5:
			if (toggleState == 0) {
				playMusic( 0, 1000);
			}
			if (previousState != 4) {
				break;
			}
			return;
		case 6:
			break;
		case 14:
		case 16:
		case 17:
			switch (delayFrames) {
			case 14:
				if (toggleState == 0) {
					playMusic( 5, 1000);
				}
				return;
			case 16:
				// With gameMode 2 the argument comes from the level row. Column 3 equal to 1 gives
				// 5, otherwise column 7 equal to 1 gives 4, otherwise column 6 above 4 gives 3,
				// and anything else gives 2. Other modes use 1. Every call needs toggleState 0.
				if (gameMode == 2) {

					if (levelData[levelIndex - 1][3] == 1) {

						if (toggleState == 0) {
							playMusic( 5, 1000);
						}
					}else{
						if (levelData[levelIndex - 1][7] == 1) {
							if (toggleState == 0) {
								playMusic( 4, 1000);
							}
						}else{
							if (levelData[levelIndex - 1][6] > 4) {
								if (toggleState == 0) {
									playMusic( 3, 1000);
								}
							}else{
								if (toggleState == 0) {
									playMusic( 2, 1000);
								}
							}
						}
					}
				}else{
					if (toggleState == 0) {
						playMusic( 1, 1000);
					}
				}
				return;
			case 17:
				if (toggleState == 0) {
					playMusic( 6, 1000);
				}
				return;
			default:
				return;
			}
		default:
			return;
		}
		// Only delayFrames 6, or 5 when previousState is not 4, reaches this.
		if (toggleState == 0) {
			playMusic( 0, 1000);
		}
	}
	public void drawLoading(Graphics g) {
		setClipRect(g, 0, 0, 240, 320);
		fillScreen(g, 0);
		drawText(g, "加载中", 120, 146, 1);
		setDrawColor(g, 0xffdb52);

		// progress bar frame
		g.drawLine(65, 175, 175, 175);
		g.drawLine(65, 181, 175, 181);
		g.drawLine(64, 176, 64,180);
		g.drawLine(176, 176, 176,180);
		setDrawColor(g, 0xdb0000);
		// The multiply comes before the divide so small values still show; 50 percent gives 54
		// pixels, and 100 fills all 109.
		g.fillRect(66, 177, 109 * loadProgress / 100, 3);
	}

	public void updateSplash() {
		// After 76 ticks the splash images are released and the title screen (delayFrames 4) is
		// entered via state 2.
		if (stateTicks > 75) {

			logoImage = freeImage(logoImage);
			moveImage = freeImage(moveImage);
			boxImage = freeImage(boxImage);

			System.gc();

			stateTicks = 0;

			delayFrames = 4;
			setState(2, gameMode);

		} else {
			stateTicks++;
		}

	 }

	private final void drawOverlay(Graphics g) {

	}
	public void drawSplash(Graphics g) {

		fillScreen(g, 0xffffff);
		// Images load on the first draw, when logoImage is still null.
		if (logoImage == null) {

			logoImage = loadImage("com2us", -1, 0, ".png", 0, logoImage);
			moveImage = loadImage("move", -1, 0, ".png", 0, moveImage);
			boxImage = loadImage("box", -1, 0, ".png", 0, boxImage);

		}
		// the three splash images are shown one after another
		if (logoImage != null) {
			// Ticks 0..24 show move, 25..49 show box, and 50 onward show the logo. Each is centred
			// with the same (320 - h) >> 1 rule.
			if (stateTicks < 25) {

				drawImage(g, moveImage, 120, 320 - moveImage.getHeight() >> 1, 1);
			} else if(stateTicks < 50){
				drawImage(g, boxImage, 120, 320 - boxImage.getHeight() >> 1, 1);
			}else{
				drawImage(g, logoImage, 120, 320 - logoImage.getHeight() >> 1, 1);
			}

		}

	}
	public void handleSplashKey(int key) {

	}

    /**
     * Canvas for the main menu and the mode sub-menu: painting, key handling and the modal dialogs
     * drawn over them. dialogType picks the overlay, and while it is not DIALOG_NONE most menu keys
     * only close the dialog.
     */
    public static final int MENU_STORY = 0;
    public static final int MENU_CHALLENGE = 1;
    public static final int MENU_RANKING = 2;
    public static final int MENU_MUSIC = 3;
    public static final int MENU_HELP = 4;
    public static final int MENU_ABOUT = 5;
    public static final int MENU_QUIT = 6;
    /**
     * Must equal the number of main-menu entries. Both the wrap-around in handleMainMenuKey and the
     * paint loop use it as the modulus and bound.
     */
    public static final int MENU_ITEM_COUNT = 7;

    public static final int SUBMENU_CONTINUE = 0;
    /**
     * Only 0 and 1 are valid, because subMenuIndex is always changed with "& 1".
     */
    public static final int SUBMENU_NEW_GAME = 1;

    public static final int DIALOG_NONE = 0;
    public static final int DIALOG_FAILED = 1;
    public static final int DIALOG_STORY_CLEARED = 2;
    public static final int DIALOG_WARNING = 3;
    public static final int DIALOG_RESUME = 4;
    public static final int DIALOG_MODE_BLOCKED = 5;
    public static final int DIALOG_CONFIRM = 6;
    public static final int DIALOG_SITE_LINK = 9;
    public static final int DIALOG_EXIT = 10;
    public static final int DIALOG_MAP_INFO = 11;
    Command command;
    private int unlockLevel;
    private int combo;

    public static int sharedState;
    
    /**
     * Main-menu keys. While the about, exit or map-info dialog is open, only that dialog's keys
     * act. Menu actions run only when no dialog is shown.
     */
    public void handleMainMenuKey(int key) {
        if (dialogType == DIALOG_SITE_LINK) {
            switch (key) {
                case -8:
                case -7:
                    dialogType = DIALOG_NONE;
                    setSoftKeys(selectLabel, blankKeyLabel);
                    break;
                default:
                    break;
            }
        }
        else if (dialogType == DIALOG_EXIT) {
            switch (key) {
                case -8:
                case -7:
                    dialogType = DIALOG_NONE;
                    setSoftKeys(selectLabel, blankKeyLabel);
                    break;
                case -6:
                    stopSound();
                    exitApp();
                    break;
                default:
                    break;
            }
        }
        else if (dialogType == DIALOG_MAP_INFO) {
            switch (key) {
                case -6:
                case -5:
                    dialogType = DIALOG_NONE;
                    setSoftKeys(selectLabel, blankKeyLabel);
                    break;
                default:
                    break;
            }
        }
        else {
            switch (key) {
                case -8:
                case -6:
                case -5:
                // 48 is the MIDP key code for '0', so the digit acts as an extra select key.
                case 48:
                    if (dialogType == DIALOG_NONE) {
                        switch (menuSelection) {
                            case MENU_STORY:
                                subMenuIndex = SUBMENU_CONTINUE;
                                System.out.println("g_nSubMenuIndex" + subMenuIndex);
                                setState(10, gameMode);
                                break;
                            case MENU_CHALLENGE:
                                // The unlock threshold is a chapter above 10. Chapter 10 still
                                // shows the blocked dialog, so of the two keys below only '*'
                                // (chapter 11) passes this test and '#' (chapter 10) does not.
                                // handleChallengeMenuKey uses the same threshold.
                                if (chapter > 10) {
                                    resumeFromSave = 0;
                                    mapGroup = 0;
                                    mode = 10;
                                    delayFrames = 16;
                                    setState(2, gameMode);
                                } else {
                                    dialogType = DIALOG_MODE_BLOCKED;
                                    setSoftKeys(blankKeyLabel, exitLabel);
                                }
                                break;
                            case MENU_RANKING:
                                delayFrames = 8;
                                setState(2, gameMode);
                                break;
                            case MENU_MUSIC:
                                // Alternates between 0 and 1. The side call runs first, then
                                // applyToggle, then saveProgress, so the stored value is the new
                                // one.
                                toggleState = (toggleState + 1) % 2;
                                if (toggleState == 1) {
                                    stopSound();
                                } else if (toggleState == 0) {
                                    playMusic(0, 1000);
                                }
                                saveToggle(toggleState);
                                saveProgress();
                                break;
                            case MENU_HELP:
                                // Both counters are cleared before entering state 6 so it starts
                                // from zero.
                                helpTopic = 0;
                                helpPage = 0;
                                setState(6, gameMode);
                                break;
                            case MENU_ABOUT:
                                setState(7, gameMode);
                                break;
                            case MENU_QUIT:
                                setSoftKeys(confirmLabel, exitLabel);
                                dialogType = DIALOG_EXIT;
                                break;
                        }
                    }
                    break;
                case -7:
                    if (dialogType != DIALOG_NONE) {
                        dialogType = DIALOG_NONE;
                        setSoftKeys(selectLabel, blankKeyLabel);
                        break;
                    }
                    break;
                case -2:
                    if (dialogType == DIALOG_NONE) {
                        // Moving down wraps from the last entry back to the first: (6 + 1) % 7 =
                        // 0.
                        menuSelection = (menuSelection + 1) % MENU_ITEM_COUNT;
                        break;
                    }
                    break;
                case -1:
                    if (dialogType == DIALOG_NONE) {
                        // MENU_ITEM_COUNT is added before the remainder because Java's % keeps the
                        // sign of a negative left operand. Moving up from entry 0 gives (0 + 7 -
                        // 1) % 7 = 6, the quit entry, instead of -1.
                        menuSelection = (menuSelection + MENU_ITEM_COUNT - 1) % MENU_ITEM_COUNT;
                        break;
                    }
                    break;
                // '#' and '*' set progress values directly while cheatsEnabled is set
                case 35:
                    if (cheatsEnabled) {
                        slotCount = 10;
                        unlockLevel = 10;
                        chapter = 10;
                        saveProgress();
                    }
                    break;
                case 42:
                    if (cheatsEnabled) {
                        slotCount = 11;
                        unlockLevel = 10;
                        chapter = 11;
                        saveProgress();
                        break;
                    }
                    break;
            }
        }
    }

    public boolean openPlatformUrl(String url) {
        boolean opened = false;
        try {
            // In MIDP, platformRequest returns true when the MIDlet must exit before the request
            // is served. On ConnectionNotFoundException this method returns false.
            opened = midlet.platformRequest(url);
        } catch (ConnectionNotFoundException ex) {
            ex.printStackTrace();
        }
        return opened;
    }
    
    public void updateMainMenu() {}

    public void paintMainMenu(Graphics graphics) {
        fillScreen(graphics, 0x910000);
        drawImage(graphics, menuBgImage, 0, 0, 4);
        // Everything up to the matching translate(0, 40) at the end is drawn 40 px higher.
        // Graphics translations accumulate, so an early return before the restore would shift
        // every later frame.
        graphics.translate(0, -40);
        drawPanel(graphics, 14, 120, 212, 212, "");
        for (int item = 0; item < MENU_ITEM_COUNT; item++) {
            if (menuSelection == item) {
                // 0x20 = 32 dots, 5 px apart, marking the selected row from x = 38 to x = 193.
                // Rows are 21 px apart from y = 152.
                for (int k = 0; k < 0x20; k++) {
                    drawImage(graphics, dotImage, k * 5 + 38, item * 21 + 152, 4);
                }
            }
            if (item == MENU_MUSIC) {
                // The music row puts its label at y 149 and the on/off sprite at y 151. Sprite 10
                // is shown when toggleState is 1 and sprite 11 otherwise.
                drawClippedImage(graphics, menuTextImage, GameCallback.spriteRects[item][0], GameCallback.spriteRects[item][1], GameCallback.spriteRects[item][2], GameCallback.spriteRects[item][3], (120 - GameCallback.spriteRects[item][2] / 2 - 18) + 5, 149 + 21 * item);
                if(toggleState == 1) {
                	drawClippedImage(graphics, menuTextImage, GameCallback.spriteRects[10][0], GameCallback.spriteRects[10][1], GameCallback.spriteRects[10][2], GameCallback.spriteRects[10][3], (120 - GameCallback.spriteRects[10][2] / 2 + 10) + 5, 151 + 21 * item);
                }
                else {
					drawClippedImage(graphics, menuTextImage, GameCallback.spriteRects[11][0], GameCallback.spriteRects[11][1], GameCallback.spriteRects[11][2], GameCallback.spriteRects[11][3], (120 - GameCallback.spriteRects[11][2] / 2 + 10) + 5, 151 + 21 * item);
                }
            }
            else if (item == MENU_STORY) {
                drawClippedImage(graphics, menuTextImage, GameCallback.spriteRects[7][0], GameCallback.spriteRects[7][1], GameCallback.spriteRects[7][2], GameCallback.spriteRects[7][3], 120 - GameCallback.spriteRects[7][2] / 2 + 5, 152 + 21 * item);
            }
            else if (item == MENU_RANKING) {
                drawClippedImage(graphics, menuTextImage, GameCallback.spriteRects[0][0], GameCallback.spriteRects[0][1], GameCallback.spriteRects[0][2], GameCallback.spriteRects[0][3], (120 - GameCallback.spriteRects[0][2] / 2 + 12) + 5, 152 + 21 * item);
            }
            else if(item == MENU_ABOUT) {
                // Fixed y 257 equals 152 + 21 * 5, the row formula used by the other entries.
                drawClippedImage(graphics, menuTextImage, GameCallback.spriteRects[5][0], GameCallback.spriteRects[5][1], GameCallback.spriteRects[5][2], GameCallback.spriteRects[5][3], (120 - GameCallback.spriteRects[5][2] / 2 - 10) + 5, 257);
            }
            else if(item == MENU_HELP) {
                // Fixed y 237 is one pixel below the row formula value 152 + 21 * 4 = 236.
                drawClippedImage(graphics, menuTextImage, GameCallback.spriteRects[4][0], GameCallback.spriteRects[4][1], GameCallback.spriteRects[4][2], GameCallback.spriteRects[4][3], (120 - GameCallback.spriteRects[4][2] / 2 - 10) + 5, 237);
            }
            else {
                drawClippedImage(graphics, menuTextImage, GameCallback.spriteRects[item][0], GameCallback.spriteRects[item][1], GameCallback.spriteRects[item][2], GameCallback.spriteRects[item][3], (120 - GameCallback.spriteRects[item][2] / 2 + 10) + 5, 152 + 21 * item);
            }
        }
        // Dialogs are drawn after the menu so they overlay it. Each one is placed relative to
        // dialogY.
        if (dialogType == DIALOG_FAILED) {
            drawPanelFrame(graphics, 50, dialogY, 140, 200, 0);
            setDrawColor(graphics, 0xffdb00);
            TextRenderer.drawText(graphics, "＜失敗＞", 120, dialogY + 5, 1);
            setDrawColor(graphics, 0xffffff);
        }
        if (dialogType == DIALOG_MODE_BLOCKED) {
            drawPanelFrame(graphics, 50, dialogY + 45, 140, 170, 0);
            setDrawColor(graphics, 0xffdb00);
            setDrawColor(graphics, 0xffffff);
            TextRenderer.drawText(graphics, "尚不能使用，",120, dialogY + 67, 1);
            TextRenderer.drawText(graphics, "＜情节模式＞",120, dialogY + 67 + lineSpacing, 1);
            TextRenderer.drawText(graphics, "通关后才可",120, dialogY + 67 + 2 * lineSpacing, 1);
            TextRenderer.drawText(graphics, "以进行游戏", 120, dialogY + 67 + 3 * lineSpacing, 1);
            TextRenderer.drawText(graphics, "", 120, dialogY + 75, 1);
        }
        
        if (dialogType == DIALOG_SITE_LINK) {
            drawPanelFrame(graphics, 60, dialogY, 120, 200, 0);
            setDrawColor(graphics, 0xffdb00);
            TextRenderer.drawText(graphics, "＜サイト接続＞", 120, dialogY + 5, 1);
            setDrawColor(graphics, 0xffffff);
            TextRenderer.drawText(graphics, "アプリを終了して", 120, dialogY + 27, 1);
            TextRenderer.drawText(graphics, "サイトに接続します。", 120, dialogY + 39, 1);
            TextRenderer.drawText(graphics, "www.mobilegames.example", 120, dialogY + 51, 1);
            TextRenderer.drawText(graphics, "Mobile Game Portal.", 120, dialogY + 63, 1);
            TextRenderer.drawText(graphics, "", 120, dialogY + 75, 1);
        }
        if (dialogType == DIALOG_EXIT) {
            drawPanelFrame(graphics, 50, dialogY, 140, 200, 0);
            setDrawColor(graphics, 0xffdb00);
            TextRenderer.drawText(graphics, "＜结束＞", 120, dialogY + 5, 1);
            setDrawColor(graphics, 0xffffff);
            TextRenderer.drawText(graphics, "是否退出应用", 120, dialogY+51, 1);
            TextRenderer.drawText(graphics, "程序？", 120, dialogY + 51 + lineSpacing, 1);
        }
        if (dialogType == DIALOG_MAP_INFO) {
            drawPanelFrame(graphics, 50, dialogY, 140, 200, 0);
            setDrawColor(graphics, 0xffdb00);
            TextRenderer.drawText(graphics, "＜地图编辑＞", 120, dialogY + 5, 1);
            setDrawColor(graphics, 0xffffff);
            TextRenderer.drawText(graphics, "玩家可以自由", 120, dialogY + 27, 1);
            TextRenderer.drawText(graphics, "编辑地图", 120, dialogY + 27 + lineSpacing, 1);
        }
        graphics.translate(0, 40);
    }

    /**
     * Framed box with a one-pixel border, an inner white rectangle inset by 8 px on each side,
     * shadow lines on the right and bottom, and 16-17 px corner sprites cut from frameCornerImage
     * at x = 0, 16, 34 and 50.
     */
    void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        setDrawColor(graphics, 14793007);
        graphics.drawRect(x, y, w - 1, h);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(x + 1 + 7, y + 1 + 7, w - 2 - 14, h - 2 - 14);
        setDrawColor(graphics, 5251858);
        graphics.drawLine(x + w, y + 5, x + w, y + h - 5);
        graphics.drawLine(x + 10, y + h + 1, x + w - 5, y + h + 1);
        setDrawColor(graphics, 16777215);
        graphics.drawRect(x + 1 + 7, y + 1 + 7, w - 2 - 14, h - 2 - 14);
        drawClippedImage(graphics, frameCornerImage, 0, 0, 16, 17, x - 2, y - 1);
        drawClippedImage(graphics, frameCornerImage, 16, 0, 17, 17, x - 1 + w - 13, y - 1);
        drawClippedImage(graphics, frameCornerImage, 34, 0, 16, 17, x - 2, y + h - 14);
        drawClippedImage(graphics, frameCornerImage, 50, 0, 17, 17, x - 1 + w - 13, y + h - 14);
    }

    /**
     * Tiled panel. Width above 220 adds one tile row (4 to 5) and one edge tile (11 to 12). Height
     * picks 9, 11 or 13 side segments at the 200 and 230 thresholds.
     */
    private void drawPanel(Graphics graphics, int x, int y, int w, int h, String title) {
        int cols = 3;
        int rows = 4;
        if (w > 220) {
            rows++;
        }
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                drawImage(graphics, menuTileImage, x + 13 + col * 62, y + 12 + row * 43, 4);
                // The right-hand strip sits at x + 13 + cols * 62, which is x + 199 for 3 columns,
                // just past the last full 62-px tile.
                drawClippedImage(graphics, menuTileImage, 0, 0, 15, 43, x + 13 + cols * 62, y + 12 + row * 43);
            }
        }
        int tiles;
        if (w > 220) {
            tiles = 12;
        } else {
            tiles = 11;
        }
        for (int t = 0; t < tiles; t++) {
            drawClippedImage(graphics, borderImage, 24, 0, 15, 22, x + 23 + t * 15, y);
            drawClippedImage(graphics, borderImage, 24, 49, 15, 21, x + 23 + t * 15, y + h - 27 + 4);
        }
        int sideCount;
        if (h > 230) {
            sideCount = 13;
        } else if (h > 200) {
            sideCount = 11;
        } else {
            sideCount = 9;
        }
        int side;
        for (side = 0; side < sideCount; side++) {
            // The last side segment is placed 7 px higher than the 15-px step would put it. For h
            // = 212 (11 segments) it lands at y + 170 instead of y + 177.
            if (side == sideCount - 1) {
                drawClippedImage(graphics, borderImage, 0, 28, 17, 15, x, y + 20 + 15 * side);
                drawClippedImage(graphics, borderImage, 46, 28, 21, 15, x + w - 22 + 1, y + 20 + 15 * side);
            } else {
                drawClippedImage(graphics, borderImage, 0, 28, 17, 15, x, y + 27 + 15 * side);
                drawClippedImage(graphics, borderImage, 46, 28, 21, 15, x + w - 22 + 1, y + 27 + 15 * side);
            }
        }
        // Uses side after the loop, where it equals sideCount. For h = 212 the 5-px caps go at y +
        // 187 on the left and y + 181 on the right.
        if (h > 200) {
            drawClippedImage(graphics, borderImage, 0, 28, 17, 5, x, y + 22 + 15 * side);
            drawClippedImage(graphics, borderImage, 46, 28, 21, 5, x + w - 22 + 1, y + 16 + 15 * side);
        }
        drawClippedImage(graphics, borderImage, 0, 0, 23, 27, x, y);
        drawClippedImage(graphics, borderImage, 40, 0, 27, 27, x + w - 27, y);
        drawClippedImage(graphics, borderImage, 0, 44, 23, 25, x, y + h - 28);
        drawClippedImage(graphics, borderImage, 40, 44, 27, 25, x + w - 27, y + h - 28);
        drawImage(graphics, dragonImage, x + 78, y + 20, 36);
    }

    private void drawTitleBar(Graphics graphics, int x, int y, int w) {
        setDrawColor(graphics, 6515638);
        graphics.fillRect(x, y, w, 23);
        setDrawColor(graphics, 0);
        graphics.drawRect(x + 1, y, w - 2, 23);
        setDrawColor(graphics, 14079702);
        graphics.drawRect(x + 2, y + 1, w - 4, 21);
        setDrawColor(graphics, 0);
        graphics.drawRect(x + 3, y + 2, w - 6, 19);
    }

    private void drawButton(Graphics graphics, int x, int y, int w, String label) {
        setDrawColor(graphics, 0);
        graphics.drawRect(x + 1, y, w - 2, 18);
        setDrawColor(graphics, 14079702);
        graphics.drawRect(x + 2, y + 1, w - 4, 16);
        setDrawColor(graphics, 0);
        graphics.drawRect(x + 3, y + 2, w - 6, 14);
        setClipRect(graphics, x + 4, y + 3, w - 8, 13);
        // (w - 8) / 20 + 1 tiles of 20 px cover the whole interior, and the clip set above trims
        // the overhang. For w = 100 that is 5 tiles spanning 100 px inside a 92-px clip.
        for (int col = 0; col < (w - 8) / 20 + 1; col++) {
            for (int row = 0; row < 1; row++) {
                drawImage(graphics, buttonImage, x + 4 + col * 20, y + 3 + row * 17, 4);
            }
        }
        // Clip is restored to the full 240x320 area before the end caps and label, which lie
        // outside the interior clip.
        setClipRect(graphics, 0, 0, 240, 320);
        imgMenuSet = loadImage("menu_set", -1, 0, ".png", 0, imgMenuSet);
        drawClippedImage(graphics, imgMenuSet, 80, 0, 12, 19, x, y);
        drawClippedImage(graphics, imgMenuSet, 80, 19, 12, 19, x + w - 12, y);
        // The label is centred within the button: x + (w - textWidth) / 2.
        drawOutlinedText(graphics, label, 0xffff00, 0, x + (w - TextRenderer.textWidth(label)) / 2, y + 3, 4);
    }

    /**
     * The outline is four one-pixel offset copies drawn first. The fill copy must come last so it
     * sits on top of them.
     */
    private void drawOutlinedText(Graphics graphics, String text, int fillColor, int outlineColor, int x, int y, int anchor) {
        setDrawColor(graphics, outlineColor);
        TextRenderer.drawText(graphics, text, x - 1, y, anchor);
        TextRenderer.drawText(graphics, text, x + 1, y, anchor);
        TextRenderer.drawText(graphics, text, x, y - 1, anchor);
        TextRenderer.drawText(graphics, text, x, y + 1, anchor);
        setDrawColor(graphics, fillColor);
        TextRenderer.drawText(graphics, text, x, y, anchor);
    }
    
    /**
     * Sub-menu keys. The back key closes the warning, resume or story-cleared dialog without other changes.
     * With no such dialog it returns to state 2 with the first menu entry selected.
     */
    public void handleStoryMenuKey(int key) {
        switch (key) {
            case -8:
                if (dialogType == DIALOG_WARNING) {
                    dialogType = DIALOG_NONE;
                    break;
                }
                if (dialogType == DIALOG_RESUME) {
                    dialogType = DIALOG_NONE;
                    break;
                }
                if (dialogType == DIALOG_STORY_CLEARED) {
                    dialogType = DIALOG_NONE;
                    break;
                }
                dialogType = DIALOG_NONE;
                menuSelection = 0;
                delayFrames = 5;
                setState(2, gameMode);
                break;
            case -7:
                if (dialogType == DIALOG_WARNING) {
                    dialogType = DIALOG_NONE;
                    setSoftKeys(selectLabel, exitLabel);
                    break;
                }
                // Declining the news prompt clears resumeFromSave and combo and saves before leaving, so
                // that progress is dropped.
                if (dialogType == DIALOG_RESUME) {
                    dialogType = DIALOG_NONE;
                    resumeFromSave = 0;
                    storySlotSaved = 0;
                    saveProgress();
                    setSoftKeys(confirmLabel, blankKeyLabel);
                    delayFrames = 15;
                    setState(2, gameMode);
                    break;
                }
                dialogType = DIALOG_NONE;
                menuSelection = 0;
                delayFrames = 5;
                setState(2, gameMode);
                break;
            case -6:
            case -5:
            // 53 is the MIDP key code for '5', an extra select key.
            case 53:
                switch (subMenuIndex) {
                    case SUBMENU_CONTINUE:
                        if (dialogType == DIALOG_STORY_CLEARED) {
                            dialogType = DIALOG_NONE;
                            setSoftKeys(selectLabel, exitLabel);
                        } 
                        else {
                            // With chapter above 10, the story entry only shows the story-cleared dialog
                            // and does not start a game.
                            if (chapter > 10) {
                                dialogType = DIALOG_STORY_CLEARED;
                                setSoftKeys(confirmLabel, blankKeyLabel);
                            } 
                            else {
                                // Confirming the news prompt continues with resumeFromSave 1. Without
                                // the prompt, a positive combo asks first, and zero combo starts
                                // with resumeFromSave 0.
                                if (dialogType == DIALOG_RESUME) {
                                    dialogType = DIALOG_NONE;
                                    resumeFromSave = 1;
                                    setSoftKeys(confirmLabel, blankKeyLabel);
                                    delayFrames = 15;
                                    setState(2, gameMode);
                                } 
                                else {
                                    if (storySlotSaved > 0) {
                                        dialogType = DIALOG_RESUME;
                                        setSoftKeys(confirmLabel, exitLabel);
                                    } 
                                    else {
                                        resumeFromSave = 0;
                                        setSoftKeys(confirmLabel, blankKeyLabel);
                                        delayFrames = 15;
                                        setState(2, gameMode);
                                    }
                                }
                            }
                        }
                        break;
                    case SUBMENU_NEW_GAME:
                        // With chapter above 1, the first press only shows the warning. A second
                        // press while it is shown resets chapter to 1, clears resumeFromSave and combo,
                        // and saves before the state change.
                        if (chapter > 1 && dialogType == DIALOG_NONE) {
                            dialogType = DIALOG_WARNING;
                            setSoftKeys(confirmLabel, exitLabel);
                        } 
                        else {
                            if (dialogType == DIALOG_WARNING) {
                                dialogType = DIALOG_NONE;
                                chapter = 1;
                                resumeFromSave = 0;
                                storySlotSaved = 0;
                                saveProgress();
                                delayFrames = 14;
                                setState(2, gameMode);
                            } 
                            else {
                                resumeFromSave = 0;
                                mapGroup = 0;
                                chapter = 1;
                                storySlotSaved = 0;
                                saveProgress();
                                delayFrames = 14;
                                setState(2, gameMode);
                            }
                        }
                        break;
                }
                break;
            // 50 and 56 are the MIDP key codes for '2' and '8', used as extra up and down keys.
            case 50:
            case -1:
                // Moving is allowed only once chapter is above 0. At chapter 0 the sub-menu draws
                // a single entry and the index stays put.
                if (chapter > 0 && dialogType == DIALOG_NONE) {
                    // Addition binds tighter than &, so this is (subMenuIndex + 1) & 1 and flips
                    // the index between 0 and 1. Up and down therefore both do the same thing,
                    // which only works while the sub-menu has exactly two entries.
                    subMenuIndex = subMenuIndex + 1 & 1;
                    System.out.println("g_nSubMenuIndex" + subMenuIndex);
                    break;
                }
                break;
            case 56:
            case -2:
                if (chapter > 0 && dialogType == DIALOG_NONE) {
                    subMenuIndex = subMenuIndex + 1 & 1;
                    System.out.println("g_nSubMenuIndex" + subMenuIndex);
                    break;
                }
                break;
        }
    }
    
    public void updateStoryMenu() {
    }
    
    public void paintSubMenu(Graphics graphics) {
        fillScreen(graphics, 0x910000);
        drawImage(graphics, menuBgImage, 0, 0, 4);
        graphics.translate(0, -40);
        drawPanel(graphics, 14, 120, 212, 212, "");
        if (chapter > 0) {
            // Two entries, 40 px apart at y 175 and 215, using sprites 8 and 9.
            for (int item = 0; item < 2; item++) {
                if (subMenuIndex == item) {
                    for (int k = 0; k < 0x20; k++) {
                        drawImage(graphics, dotImage, k * 5 + 38, 175 + 40 * item, 4);
                    }
                }
                drawClippedImage(graphics, menuTextImage, GameCallback.spriteRects[8 + item][0], GameCallback.spriteRects[8 + item][1], GameCallback.spriteRects[8 + item][2], GameCallback.spriteRects[8 + item][3], 120 - GameCallback.spriteRects[8 + item][2] / 2 + 10, 175 + 40 * item);
            }
        } 
        else {
            // At chapter 0 only sprite 9 is drawn, with its 32-dot marker at y 205.
            for (int item = 0; item < 0x20; item++) {
                drawImage(graphics, dotImage, item * 5 + 38, 205, 4);
            }
            drawClippedImage(graphics, menuTextImage, GameCallback.spriteRects[9][0], GameCallback.spriteRects[9][1], GameCallback.spriteRects[9][2], GameCallback.spriteRects[9][3], 120 - GameCallback.spriteRects[9][2] / 2 + 10, 205);
        }
        if (dialogType == DIALOG_STORY_CLEARED) {
            drawPanelFrame(graphics, 40, dialogY, 160, 200, 0);
            setDrawColor(graphics, 0xffdb00);
            TextRenderer.drawText(graphics, "＜通关＞", 120, dialogY + 5, 1);
            setDrawColor(graphics, 0xffffff);
            TextRenderer.drawText(graphics, "＜情景模式＞已", 120, dialogY+27, 1);
            TextRenderer.drawText(graphics, "通关。请尝试", 120, dialogY+49, 1);
            TextRenderer.drawText(graphics, "＜挑战模式＞", 120, dialogY+71, 1);
        }
        if (dialogType == DIALOG_WARNING) {
            drawPanelFrame(graphics, 40, dialogY, 160, 200, 0);
            setDrawColor(graphics, 0xffdb00);
            TextRenderer.drawText(graphics, "＜注意＞", 120, dialogY + 5, 1);
            setDrawColor(graphics, 0xffffff);
            TextRenderer.drawText(graphics, "选择＜新游戏", 120, dialogY+39, 1);
            TextRenderer.drawText(graphics, "＞后将覆盖您", 120, dialogY+61, 1);
            TextRenderer.drawText(graphics, "以前的游戏进", 120, dialogY+83, 1);
            TextRenderer.drawText(graphics, "度", 120, dialogY+105, 1);
        }
        if (dialogType == DIALOG_RESUME) {
            drawPanelFrame(graphics, 40, dialogY, 160, 200, 0);
            setDrawColor(graphics, 0xffdb00);
            TextRenderer.drawText(graphics, "＜更新记录＞", 120, dialogY + 5, 1);
            setDrawColor(graphics, 0xffffff);
            TextRenderer.drawText(graphics, "从上一轮怪开", 120, dialogY+27, 1);
            TextRenderer.drawText(graphics, "始吗？选择返", 120, dialogY+49, 1);
            TextRenderer.drawText(graphics, "回从初始状态", 120, dialogY+71, 1);
            TextRenderer.drawText(graphics, "开始游戏", 120, dialogY+93, 1);
        }
        graphics.translate(0, 40);
    }

    public void handleChallengeMenuKey(int key) {
        switch (key) {
            case -8:
                if (dialogType == DIALOG_NONE) {
                    menuSelection = 0;
                    delayFrames = 5;
                    setState(2, gameMode);
                } 
                else if (dialogType == DIALOG_CONFIRM) {
                    dialogType = DIALOG_NONE;
                }
                break;
            case -7:
                if (dialogType != DIALOG_NONE && dialogType != DIALOG_CONFIRM) {
                    dialogType = DIALOG_NONE;
                    setSoftKeys(selectLabel, exitLabel);
                }
                // Any other open dialog was closed just above, so this key ends in state 2 with
                // the first menu entry selected, or answers the confirm dialog.
                if (dialogType == DIALOG_NONE) {
                    menuSelection = 0;
                    delayFrames = 5;
                    setState(2, gameMode);
                } 
                else {
                    if (dialogType == DIALOG_CONFIRM) {
                        dialogType = DIALOG_NONE;
                        challengeSlotSaved = 0;
                        saveProgress();
                        mapGroup = 0;
                        mode = 0;
                        delayFrames = 12;
                        setState(2, gameMode);
                    }
                }
                break;
            case -6:
            case -5:
            case 53:
                if (dialogType == DIALOG_NONE) {
                    switch (subMenuIndex) {
                        case SUBMENU_CONTINUE:
                            // The story entry does nothing unless challengeSlotSaved is above 0. Starting it
                            // sets resumeFromSave and playSlot to 1.
                            if (challengeSlotSaved > 0) {
                                resumeFromSave = 1;
                                playSlot = 1;
                                delayFrames = 16;
                                setState(2, gameMode);
                            }
                            break;
                        case SUBMENU_NEW_GAME:
                            if (chapter > 10) {
                                // With challengeSlotSaved 1 a confirm dialog opens first. Otherwise the mode
                                // starts directly with mode 10.
                                if (challengeSlotSaved == 1) {
                                    dialogType = DIALOG_CONFIRM;
                                    setSoftKeys(yesLabel, noLabel);
                                } 
                                else {
                                    mapGroup = 0;
                                    mode = 10;
                                    delayFrames = 16;
                                    setState(2, gameMode);
                                }
                            } 
                            else {
                                dialogType = DIALOG_MODE_BLOCKED;
                                setSoftKeys(confirmLabel, blankKeyLabel);
                            }
                            break;
                    }
                }
                break;
            case 56:
            case -2:
                // The sub-menu index moves only while challengeSlotSaved is 1 and no dialog is open.
                if (dialogType == DIALOG_NONE && challengeSlotSaved == 1) {
                    subMenuIndex = subMenuIndex + 1 & 1;
                }
                break;
            case 50:
            case -1:
                if (dialogType == DIALOG_NONE && challengeSlotSaved == 1) {
                    subMenuIndex = subMenuIndex + 1 & 1;
                }
                break;
        }
    }

	public void updateChallengeMenu() {
	}

	public void paintChallengeMenu(Graphics g) {
		fillScreen(g, 145 << 16);
		drawImageAt(g, menuBgImage, 0, 0, Graphics.LEFT);
		drawPanel(g, 14, 120, 212, 190, "");
		drawOutlinedText(g, "", 0xffffff, 0, 225, 120, 40);
		//底栏按钮
		for (int i = 0; i < 2; i++) {
			if (subMenuIndex == i) {
				setDrawColor(g, 0x000000);
				g.fillRect(17, 175 + 40 * i, 206, 12);
				// stateTicks % 3 picks one of three 18-pixel cursor frames.
				drawClippedImage(g, imgMenuSet, 18 * (stateTicks % 3), 26, 18, 28, 18, 159 + 40 * i);
				// Option 0 is greyed while challengeSlotSaved is 0, and option 1 is greyed until
				// clearedCount reaches 1.
				if ((i == 0 && challengeSlotSaved == 0) || (i == 1 && clearedCount < 1)) {
					drawOutlinedText(g, texts[9 + i].trim(), 0x666666, 0, 120, 175 + 40 * i, 1);
				}
				else {
					drawOutlinedText(g, texts[9 + i].trim(), 0xffdb00, 0, 120, 175 + 40 * i, 1);
				}
			}
			else {
				if ((i == 0 && challengeSlotSaved == 0) || (i == 1 && clearedCount < 1)) {
					drawOutlinedText(g, texts[9 + i].trim(), 0x666666, 0, 120, 175 + 40 * i, 1);
				}
				else {
					drawOutlinedText(g, texts[9 + i].trim(), 0xffffff, 0, 120, 175 + 40 * i, 1);
				}
			}
		}

		//没有地图
		if (dialogType == 5) {
			drawPanelFrame(g, 40, dialogY, 160, 200, 0);
			setDrawColor(g, 0xffdb00);
			TextRenderer.drawText(g, "＜没有地图＞", 120, dialogY + 1 * 4 + 1, 1);
			setDrawColor(g, 0xffffff);
			TextRenderer.drawText(g, "没有可以使用", 120, dialogY + 27, 1);
			TextRenderer.drawText(g, "的地图。完成", 120, dialogY + 9 * 4 + 3, 1);
			TextRenderer.drawText(g, "＜情节模式＞来", 120, dialogY + 51, 1);
			TextRenderer.drawText(g, "开启地图。", 120, dialogY + 63, 1);
			TextRenderer.drawText(g, "", 120, dialogY + 75, 1);
		}

		//记录更新
		if (dialogType == 6) {
			drawPanelFrame(g, 60, dialogY, 120, 200, 0);
			setDrawColor(g, 0xffdb00);
			TextRenderer.drawText(g, "＜记录更新＞", 120, dialogY + 1 * 4 + 1, 1);
			setDrawColor(g, 0xffffff);
			TextRenderer.drawText(g, "选择新游戏", 120, dialogY + 27, 1);
			TextRenderer.drawText(g, "将会覆盖你", 120, dialogY + 39, 1);
			TextRenderer.drawText(g, "的记录", 120, dialogY + 51, 1);
		}
	}

	public void handleMapSelectKey(int Key) {
		// A key is accepted only after more than 5 updateMapSelect() calls since the last accepted key.
		// updateMapSelect() increments frameCount.
		if (frameCount > 5) {
			frameCount = 0;
			switch (Key) {
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				playSlot = 1;
				mapGroup = mapGroup;
				mode = mode;
				resumeFromSave = 0;
				delayFrames = 16;
				setState(2, 0);
				return;
			case Canvas.KEY_NUM8:
				//下移
			case -2:
				setProgress(5);
				// No vehicles are drawn while the map is rebuilt; spawnVehicles sets the count
				// back to 10.
				activeEntityCount = 0;
				if (savedMapCount > 0) {
					mapGroup = (mapGroup + 1) % 3;
					// When bestLevel is 0, the empty row 1 is passed over.
					if (bestLevel == 0 && mapGroup == 1) {
						mapGroup = (mapGroup + 1) % 3;
					}
				}
				else {
					mapGroup = (mapGroup + 1) % 2;
					if (bestLevel == 0) {
						mapGroup = (mapGroup + 1) % 2;
					}
				}
				switch (mapGroup) {
				case 0:
					// Switching rows can leave mode past the new row's count, so it falls back to
					// the first entry.
					mode = (mode < clearedCount) ? mode : 0;
					break;
				case 1:
					mode = (mode < bestLevel) ? mode : 0;
					break;
				case 2:
					mode = (savedMapCount > mode) ? mode : 0;
					break;
				}
				setProgress(10);
				if (mapGroup < 2) {
					loadMap(mapGroup, mode);
				}
				else {
					resetSlot(mode);
				}
				setProgress(20);
				updateEnemySheet();
				setProgress(30);
				createMapBuffer(previewCellSize);
				setProgress(95);
				spawnVehicles();
				setProgress(100);
				return;
			case Canvas.KEY_NUM2:
				//上移
			case -1:
				setProgress(5);
				activeEntityCount = 0;
				if (savedMapCount > 0) {
					// Adding 2 modulo 3 steps back by one row, so row 0 goes to row 2. With only
					// two rows, adding 1 modulo 2 is the same step.
					mapGroup = (mapGroup + 2) % 3;
					if (bestLevel == 0 && mapGroup == 1) {
						mapGroup = (mapGroup + 2) % 3;
					}
				}
				else {
					mapGroup = (mapGroup + 1) % 2;
					if (bestLevel == 0) {
						mapGroup = (mapGroup + 1) % 2;
					}
				}
				switch (mapGroup) {
				case 0:
					mode = (mode < clearedCount) ? mode : 0;
					break;
				case 1:
					mode = (mode < bestLevel) ? mode : 0;
					break;
				case 2:
					mode = (savedMapCount > mode) ? mode : 0;
					break;
				}
				setProgress(10);
				if (mapGroup < 2) {
					loadMap(mapGroup, mode);
				}
				else {
					resetSlot(mode);
				}
				setProgress(20);
				updateEnemySheet();
				setProgress(30);
				createMapBuffer(previewCellSize);
				setProgress(95);
				spawnVehicles();
				setProgress(100);
				return;

			case Canvas.KEY_NUM6:
				//右移
			case -4:

				setProgress(5);
				activeEntityCount = 0;

				switch (mapGroup) {
				case 0:
					// Steps forward and wraps within at most MAX_LEVEL + 1 entries. With a count
					// of 4, mode 3 becomes 0. The row's count must be at least 1, or the modulo
					// throws ArithmeticException.
					mode = (mode + 1) % Math.min(clearedCount, MAX_LEVEL + 1);
					break;
				case 1:
					mode = (mode + 1) % Math.min(bestLevel, MAX_LEVEL + 1);
					break;
				case 2:
					mode = (mode + 1) % Math.min(savedMapCount, MAX_LEVEL + 1);
					break;
				}
				setProgress(10);
				if (mapGroup < 2) {
					loadMap(mapGroup, mode);
				}
				else {
					resetSlot(mode);
				}
				setProgress(20);
				updateEnemySheet();
				setProgress(30);
				createMapBuffer(previewCellSize);
				setProgress(95);
				spawnVehicles();

				setProgress(100);
				return;
			case Canvas.KEY_NUM4:
				//左移
			case -3:
				setProgress(5);
				activeEntityCount = 0;

				switch (mapGroup) {
				case 0:
					// Adding n - 1 before the modulo steps back without going negative. With n =
					// 4, mode 0 becomes 3.
					mode = (mode + Math.min(clearedCount, MAX_LEVEL + 1) - 1) % Math.min(clearedCount, MAX_LEVEL + 1);
					break;
				case 1:
					mode = (mode + Math.min(bestLevel, MAX_LEVEL + 1) - 1) % Math.min(bestLevel, MAX_LEVEL + 1);
					break;
				case 2:
					mode = (mode + Math.min(savedMapCount, MAX_LEVEL + 1) - 1) % Math.min(savedMapCount, MAX_LEVEL + 1);
					break;
				}
				setProgress(10);
				if (mapGroup < 2) {
					loadMap(mapGroup, mode);
				}
				else {
					resetSlot(mode);
				}
				setProgress(20);
				updateEnemySheet();
				setProgress(30);
				createMapBuffer(previewCellSize);
				setProgress(95);
				spawnVehicles();

				setProgress(100);
				return;

			case -8:
			case -7:
				delayFrames = 5;
				// Back keys return to state 2 with the current gameMode.
				setState(2, gameMode);
				return;
			}
		}
	}

	public void updateMapSelect() {
		frameCount++;

		moveVehicles();
	}

	public void paintMapSelect(Graphics g) {
		fillScreen(g, 145 << 16);
		// The board preview replaces the loading bar only once loadProgress reaches 100.
		if (mapBufferImage != null && loadProgress >= 100) {
			drawImageAt(g, mapBufferImage, boardX, boardY, Graphics.LEFT);
			paintVehicles(g);
		}
		else {
			setDrawColor(g, 0x000000);
			// The board is a square of previewCellSize * 20 pixels.
			g.fillRect(boardX, boardY, previewCellSize * 20, previewCellSize * 20);
			drawText(g, "ローディング", boardX + previewCellSize * 10, boardY + previewCellSize * 10 - 10, 1);
			setDrawColor(g, 0xffdb52);
			g.drawLine(65, boardY + previewCellSize * 10 + 15, 175, boardY + previewCellSize * 10 + 15);
			g.drawLine(65, boardY + previewCellSize * 10 + 21, 175, boardY + previewCellSize * 10 + 21);
			g.drawLine(64, boardY + previewCellSize * 10 + 16, 64, boardY + previewCellSize * 10 + 20);
			g.drawLine(176, boardY + previewCellSize * 10 + 16, 176, boardY + previewCellSize * 10 + 20);
			setDrawColor(g, 14352384);
			// The bar fills 109 pixels at 100; for example, loadProgress 50 gives 54 pixels.
			g.fillRect(66, boardY + previewCellSize * 10 + 17, 109 * loadProgress / 100, 3);
		}
		setDrawColor(g, 0x808080);
		g.drawRect(boardX - 2, boardY - 2, previewCellSize * 20 + 3, previewCellSize * 20 + 3);
		setDrawColor(g, 0x000000);
		g.drawRect(boardX - 1, boardY - 1, previewCellSize * 20 + 1, previewCellSize * 20 + 1);

		setDrawColor(g, 0x910000);
		drawButton(g, 0x000000, 0, 240, "选择地图");
		//底栏系统
		switch (mapGroup) {
		case 0:
			drawOutlinedText(g, "没有情景", 0xffdb00, 0, 72, boardY + previewCellSize * 20 + 5, 4);
			drawOutlinedText(g, "地图" + (mode + 1), 0xffffff, 0, 132, boardY + previewCellSize * 20 + 5, 4);
			break;
		case 1:
			drawOutlinedText(g, "没有自定", 0xffdb00, 0, 66, boardY + previewCellSize * 20 + 5, 4);
			drawOutlinedText(g, "义地图" + (mode + 1), 0xffffff, 0, 132, boardY + previewCellSize * 20 + 5, 4);
			break;
		case 2:
			drawOutlinedText(g, "不能使用", 0xffdb00, 0, 78, boardY + previewCellSize * 20 + 5, 4);
			drawOutlinedText(g, "地图" + (mode + 1), 0xffffff, 0, 126, boardY + previewCellSize * 20 + 5, 4);
			break;
		}
		int index;
		for (index = 0; index < 10; index++) {
			// Three rows of 10 slots start at ((previewCellSize * 2) / 3) * 20 below the board;
			// previewCellSize 9 gives 120. A slot is filled green when its index is below that row's
			// count.
			drawClippedImage(g, imgMenuSet, 0 + 26, 0, 18, 18, 20 + 20 * index, boardY + ((previewCellSize << 1) / 3) * 20 + 20);
			if (clearedCount > index) {
				setDrawColor(g, 0x006600);
				g.fillRect(20 + 20 * index + 4, boardY + ((previewCellSize << 1) / 3) * 20 + 24, 10, 10);
			}
		}
		for (index = 0; index < 10; index++) {

			drawClippedImage(g, imgMenuSet, 44, 0, 18, 18, 20 + 20 * index, boardY + ((previewCellSize << 1) / 3) * 20 + 40);
			if (bestLevel > index) {
				setDrawColor(g, 0x006600);
				g.fillRect(20 + 20 * index + 4, boardY + ((previewCellSize << 1) / 3) * 20 + 44, 10, 10);
			}
		}
		for (index = 0; index < 10; index++) {
			drawClippedImage(g, imgMenuSet, 0 + 62, 0, 18, 18, 20 + 20 * index, boardY + ((previewCellSize << 1) / 3) * 20 + 60);

			if (savedMapCount > index) {
				setDrawColor(g, 0x006600);
				g.fillRect(20 + 20 * index + 4, boardY + ((previewCellSize << 1) / 3) * 20 + 64, 10, 10);
			}
		}
		// The 22x22 cursor sits 2 pixels outside the 18x18 slot picked by mode and mapGroup.
		drawClippedImage(
				g,
				imgMenuSet,
				54, 18,
				22, 22,
				18 + 20 * mode, boardY + ((previewCellSize << 1) / 3) * 20 + 18 + 20 * mapGroup);
	}

	private void paintVehicles(Graphics g) {
		setClipRect(g, boardX, boardY, previewCellSize * 20, previewCellSize * 20);
		for (int i = 0; i < activeEntityCount; i++) {
			// Vehicles are drawn only when phase > 0 and the sprite overlaps 0..320 on both axes.
			if ((enemies[i].x + enemies[i].offsetX + enemies[i].radius > 0)
					&& (enemies[i].x + enemies[i].offsetX - enemies[i].radius < 320)
					&& (enemies[i].y + enemies[i].offsetY + enemies[i].radius > 0)
					&& (enemies[i].y + enemies[i].offsetY - enemies[i].radius < 320)
					&& enemies[i].state > 0) {
				int headingColumn = -1;

				// sprite sheet column for each heading
				switch (enemies[i].direction) {
				case 0:
					headingColumn = 1;
					break;
				case 1:
					headingColumn = 3;
					break;
				case 2:
					headingColumn = 2;
					break;
				case 3:
					headingColumn = 0;
					break;
				}

				int frame;
				// An odd monsterTable[waveMonsterKind][4] halves the animation rate. Frame 3 is folded
				// back to 1, so the cycle runs 0, 1, 2, 1.
				frame = (stateTicks + enemies[i].offsetX) / (1 + (monsterTable[waveMonsterKind][4] % 2)) % 4;
				if (frame >= 3) {
					frame = 1;
				}
				switch (enemies[i].direction) {
				case 0:
					drawClippedImage(
							g,
							iconImages[0],
							6 * frame * iconImages[0].getWidth() / 36 + iconImages[0].getWidth() * headingColumn / 2, 0,
							iconImages[0].getWidth() / 6, iconImages[0].getHeight() / 2,
							cameraX + offsetX + threeQuarters(enemies[i].x + enemies[i].offsetX) - iconImages[0].getWidth() / 12,
							cameraY + offsetY + threeQuarters(enemies[i].y + enemies[i].offsetY) - iconImages[0].getHeight() / 2 + 5 - 30);
					break;
				case 1:
					// Headings 1 and 2 use the bottom row; headingColumn - 2 maps headingColumn = 3 to the right half and
					// headingColumn = 2 to the left half.
					drawClippedImage(
							g,
							iconImages[0],
							6 * frame * iconImages[0].getWidth() / 36 + iconImages[0].getWidth() * (headingColumn - 2) / 2, 6 * iconImages[0].getHeight() / 12,
							iconImages[0].getWidth() / 6, iconImages[0].getHeight() / 2,
							cameraX + offsetX + threeQuarters(enemies[i].x + enemies[i].offsetX) - iconImages[0].getWidth() / 12,
							cameraY + offsetY + threeQuarters(enemies[i].y + enemies[i].offsetY) - iconImages[0].getHeight() / 2 + 5 - 30);
					break;
				case 2:
					drawClippedImage(
							g,
							iconImages[0],
							6 * frame * iconImages[0].getWidth() / 36 + iconImages[0].getWidth() * (headingColumn - 2) / 2, 6 * iconImages[0].getHeight() / 12,
							iconImages[0].getWidth() / 6, iconImages[0].getHeight() / 2,
							cameraX + offsetX + threeQuarters(enemies[i].x + enemies[i].offsetX) - iconImages[0].getWidth() / 12,
							cameraY + offsetY + threeQuarters(enemies[i].y + enemies[i].offsetY) - iconImages[0].getHeight() / 2 + 5 - 30);
					break;
				case 3:
					drawClippedImage(
							g,
							iconImages[0],
							6 * frame * iconImages[0].getWidth() / 36 + iconImages[0].getWidth() * headingColumn / 2, 0,
							iconImages[0].getWidth() / 6, iconImages[0].getHeight() / 2,
							cameraX + offsetX + threeQuarters(enemies[i].x + enemies[i].offsetX) - iconImages[0].getWidth() / 12,
							cameraY + offsetY + threeQuarters(enemies[i].y + enemies[i].offsetY) - iconImages[0].getHeight() / 2 + 5 - 30);
					break;
				}
			}
		}
		// Restores the full 240x320 screen clip set for the board above.
		setClipRect(g, 0, 0, 240, 320);
	}

	private void spawnVehicles() {
		int x;
		int y;
		activeEntityCount = 10;
		enemiesLeft = 10;
		x = 0;
		y = 0;
		for (int i = 0; i < activeEntityCount; i++) {
			switch (spawnDirection) {
			case 0:
				x = anchorX;
				// Vehicles are queued 24 pixels apart, behind the anchor against the direction
				// they will move, so heading 0 (moving +y) spawns at decreasing y.
				y = anchorY - (1 << 3) * 3 * i;
				break;
			case 1:
				x = anchorX - (1 << 3) * 3 * i;
				y = anchorY;
				break;
			case 2:
				x = anchorX;
				y = anchorY + (1 << 3) * 3 * i;
				break;
			case 3:
				x = anchorX + (1 << 3) * 3 * i;
				y = anchorY;
				break;
			}
			initEnemy(
					i,
					0, 10, 10,
					x, y,
					0, 0,
					spawnDirection,
					100,
					0, 0,
					i % 2, 0);
		}
	}

	private void moveVehicles() {
		// Only the first two vehicles are stepped here.
		activeEntityCount = 2;
		for (int i = 0; i < activeEntityCount; i++) {
			int moveSteps = enemies[i].speed;
			for (int b = 0; b < moveSteps; b++) {
				// Only phase 0 and 1 move; phase 3 and above stay in place.
				if (enemies[i].state < 2) {
					checkTarget(i);
					switch (enemies[i].direction) {
					case 0:
						enemies[i].y++;
						if ((enemies[i].y & 15) == 0) {
							// Turns are only tested on a 16-pixel tile boundary. These guards keep
							// every grid index used below within 0..19.
							if (enemies[i].state > 0 && enemies[i].x >> 4 > 0 && enemies[i].y >> 4 > 0 && enemies[i].y >> 4 < 19) {
								// Cells above 11 block movement and cells below 12 are open. When
								// a blocked cell lies ahead, the vehicle turns toward a side whose
								// two cells are both open. If both sides are open, the later check
								// wins, so heading 1 overrides heading 3 here.
								if (grid[(enemies[i].x >> 4) - 1][(enemies[i].y >> 4) + 1] > 11 || grid[(enemies[i].x >> 4)][(enemies[i].y >> 4) + 1] > 11) {
									if (enemies[i].x >> 4 > 1) {
										if (grid[(enemies[i].x >> 4) - 2][(enemies[i].y >> 4) - 1] < 12 && grid[(enemies[i].x >> 4) - 2][(enemies[i].y >> 4)] < 12) {
											enemies[i].direction = 3;
										}
									}
									if (enemies[i].x >> 4 < 19) {
										if (grid[(enemies[i].x >> 4) + 1][(enemies[i].y >> 4) - 1] < 12 && grid[(enemies[i].x >> 4) + 1][(enemies[i].y >> 4)] < 12) {
											enemies[i].direction = 1;
										}
									}
								}
							}
						}
						break;
					case 1:
						enemies[i].x++;
						if ((enemies[i].x & 15) == 0) {
							if (enemies[i].state > 0 && enemies[i].x >> 4 > 1 && enemies[i].y >> 4 > 0 && enemies[i].x >> 4 < 19) {
								if (grid[(enemies[i].x >> 4) + 1][(enemies[i].y >> 4) - 1] > 11 || grid[(enemies[i].x >> 4) + 1][(enemies[i].y >> 4)] > 11) {

									if (enemies[i].y >> 4 < 19) {
										if (grid[(enemies[i].x >> 4) - 1][(enemies[i].y >> 4) + 1] < 12 && grid[(enemies[i].x >> 4)][(enemies[i].y >> 4) + 1] < 12) {
											enemies[i].direction = 0;
										}
									}
									if (enemies[i].y >> 4 > 1) {
										if (grid[(enemies[i].x >> 4) - 1][(enemies[i].y >> 4) - 2] < 12 && grid[(enemies[i].x >> 4)][(enemies[i].y >> 4) - 2] < 12) {
											enemies[i].direction = 2;
										}
									}
								}
							}
						}
						break;
					case 2:
						enemies[i].y--;
						if ((enemies[i].y & 15) == 0) {
							if (enemies[i].state > 0 && enemies[i].x >> 4 > 0 && enemies[i].y >> 4 > 1 && enemies[i].y >> 4 < 20) {
								if (grid[(enemies[i].x >> 4) - 1][(enemies[i].y >> 4) - 2] > 11 || grid[(enemies[i].x >> 4)][(enemies[i].y >> 4) - 2] > 11) {
									if (enemies[i].x >> 4 > 1) {
										if (grid[(enemies[i].x >> 4) - 2][(enemies[i].y >> 4) - 1] < 12 && grid[(enemies[i].x >> 4) - 2][(enemies[i].y >> 4)] < 12) {
											enemies[i].direction = 3;
										}
									}
									if (enemies[i].x >> 4 < 19) {
										if (grid[(enemies[i].x >> 4) + 1][(enemies[i].y >> 4) - 1] < 12 && grid[(enemies[i].x >> 4) + 1][(enemies[i].y >> 4)] < 12) {
											enemies[i].direction = 1;
										}
									}
								}
							}
						}
						break;
					case 3:
						enemies[i].x--;
						if ((enemies[i].x & 15) == 0) {
							if (enemies[i].state > 0 && enemies[i].x >> 4 > 1 && enemies[i].y >> 4 > 0 && enemies[i].x >> 4 < 20) {
								if (grid[(enemies[i].x >> 4) - 2][(enemies[i].y >> 4) - 1] > 11 || grid[(enemies[i].x >> 4) - 2][(enemies[i].y >> 4)] > 11) {

									if (enemies[i].y - 16 >> 4 < 18) {
										if (grid[(enemies[i].x >> 4) - 1][(enemies[i].y >> 4) + 1] < 12 && grid[(enemies[i].x >> 4)][(enemies[i].y >> 4) + 1] < 12) {
											enemies[i].direction = 0;
										}
									}
									if (enemies[i].y >> 4 > 1) {
										if (grid[(enemies[i].x >> 4) - 1][(enemies[i].y >> 4) - 2] < 12 && grid[(enemies[i].x >> 4)][(enemies[i].y >> 4) - 2] < 12) {
											enemies[i].direction = 2;
										}
									}
								}
							}
						}
						break;
					}
				}
			}
			// Phase counts up once per update after reaching the exit. When vehicle 0 passes 30,
			// the whole set respawns.
			if (enemies[i].state > 2) {
				enemies[i].state++;
			}
		}
		if (enemies[0].state > 30) {
			spawnVehicles();
		}
	}

	private void checkTarget(int i) {
		// A vehicle in phase 0 becomes visible and active when it reaches the anchor.
		if (enemies[i].x == anchorX
				&& enemies[i].y == anchorY
				&& enemies[i].state == 0) {
			enemies[i].state = 1;
		}
		if (enemies[i].x == exitX
				&& enemies[i].y == exitY) {
			// With enemiesLoop the vehicle loops back to the anchor and its spawn heading;
			// otherwise it stops in phase 3.
			if (enemiesLoop) {
				enemies[i].state = 1;
				enemies[i].x = anchorX;
				enemies[i].y = anchorY;
				enemies[i].direction = spawnDirection;
			}
			else {
				enemies[i].state = 3;
			}
		}
	}

	private void updatePath() {
		//更改地图的可行通道矩阵数据
		if (editorState == 1) {
			grid[cursorX][cursorY] = 0;
			grid[cursorX + 1][cursorY] = 0;
			grid[cursorX][cursorY + 1] = 0;
			grid[cursorX + 1][cursorY + 1] = 0;
		}
		else {
			grid[cursorX][cursorY] = 1;
			grid[cursorX + 1][cursorY] = 1;
			grid[cursorX][cursorY + 1] = 1;
			grid[cursorX + 1][cursorY + 1] = 1;
		}
		// The exit cell is set just outside the block on the edge it touches. Top and bottom are
		// tested before left and right, so a corner block uses the vertical edge. A block on no
		// edge leaves the exit unchanged.
		if (cursorY == 0) {
			exitX = cursorX + 1;
			exitY = cursorY - 1;
		}
		else if (cursorY == 18) {
			exitX = cursorX + 1;
			exitY = cursorY + 2;
		}
		else if (cursorX == 0) {
			exitX = cursorX - 1;
			exitY = cursorY + 1;
		}
		else if (cursorX == 18) {
			exitX = cursorX + 2;
			exitY = cursorY + 1;
		}
	}

    /**
     * Canvas that also runs the map editor. Every editor key goes through handleEditorKey, which
     * switches on editorState.
     */
    protected int softKeyOk;
    protected int softKeyBack;
    protected int softKeyDone;
    protected int softKeyExit;
    protected int softKeyPlace;
    public int screenOption;
    /**
     * Static and shared the same way. The option toggle, tile picker and slot browser all reuse
     * it, so each state change resets it to 0.
     */
    private static int selectionIndex;
    /**
     * Highest slot index. The slot browser uses the literal 9 when it wraps with slotCount == 10,
     * so keep the two in step.
     */
    public static final int MAX_SLOT = 9;
    /**
     * States handled below: 0, 11 and 12 pick a gate on the border ring. 1 and 10 carve a path. 2
     * means the path has reached the border. 3 is a two-way option, 4 picks a tile set, 5 follows
     * a save, 6 browses slots, and 7 and 8 only wait for confirm.
     */
    private int editorState;
    private Image[] tilePreviews;
    private Image previewImage;
    private int mapId;
    /**
     * Indexed by tileSetIndex, which runs 0..9. Each row needs at least two entries, one per
     * preview image.
     */
    private int[][] tileSets;
    /**
     * Set together with gateY to the cell just outside the grid next to the gate opening. One of
     * the pair is therefore -1 or 21.
     */
    private int gateX;
    private int gateY;
    private boolean optionEnabled;
    private int tileSetIndex;
    private boolean editMode;

    // Key handling for the map editor, dispatched on the current editor state
    private void handleEditorKey(int keyCode) {
        // Codes 50, 52, 54, 56 and 53 are the keypad digits 2, 4, 6, 8 and 5. They pair with -1,
        // -3, -4, -2 and -5 as decrease y, decrease x, increase x, increase y and confirm. -6 and
        // -5 confirm; -7 and -8 go back.
        switch (editorState) {
            case 0:
                switch (keyCode) {
                    // Back from gate selection leaves the editor for menu state 5.
                    case -8:
                    case -7:
                        menuSelection = 0;
                        delayFrames = 5;
                        setState(2, gameMode);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Open a gate on the border where the cursor sits
                        if (cursorY == 0) {
                            // Top edge. For cursorX = 5 the gate is recorded at (6, -1), and (4,
                            // 0) and (7, 0) become 13, one cell either side of the 2-wide opening.
                            gateX = cursorX + 1;
                            gateY = cursorY - 1;
                            grid[cursorX - 1][cursorY] = 13;
                            grid[cursorX + 2][cursorY] = 13;
                        } else if (cursorY == 18) {
                            // Bottom edge. The block covers rows 18 and 19, so the outside row is
                            // 21 and the flanking cells sit on row 19.
                            gateX = cursorX + 1;
                            gateY = cursorY + 3;
                            grid[cursorX - 1][cursorY + 1] = 13;
                            grid[cursorX + 2][cursorY + 1] = 13;
                        } else if (cursorX == 0) {
                            // Left edge: gateX = -1. The flanking cells sit above and below the
                            // block in column 0.
                            gateX = cursorX - 1;
                            gateY = cursorY + 1;
                            grid[cursorX][cursorY - 1] = 13;
                            grid[cursorX][cursorY + 2] = 13;
                        } else if (cursorX == 18) {
                            // Right edge: the block covers columns 18 and 19, so the outside
                            // column is 21 and the flanking cells sit in column 19.
                            gateX = cursorX + 3;
                            gateY = cursorY + 1;
                            grid[cursorX + 1][cursorY - 1] = 13;
                            grid[cursorX + 1][cursorY + 2] = 13;
                        }
                        // Whichever edge was chosen, the block itself becomes path value 0, which
                        // state 1 grows from and backs up over.
                        grid[cursorX][cursorY] = 0;
                        grid[cursorX + 1][cursorY] = 0;
                        grid[cursorX][cursorY + 1] = 0;
                        grid[cursorX + 1][cursorY + 1] = 0;
                        setSoftKeys(selectLabel, exitLabel);
                        editorState = 1;
                        return;
                    // On the ring, increasing x turns a corner diagonally. (0,1) goes to (1,0),
                    // (0,17) goes to (1,18), (17,0) goes to (18,1), and (17,18) goes to (18,17).
                    // Any other spot on a vertical edge does not move.
                    case -4:
                    case 54:
                        if (cursorX == 0) {
                            if (cursorY == 1) {
                                cursorY = 0;
                                cursorX = 1;
                                return;
                            }
                            if (cursorY == 17) {
                                cursorY = 18;
                                cursorX = 1;
                                return;
                            }
                            break;
                        }
                        if (cursorX == 17) {
                            if (cursorY == 0) {
                                cursorY = 1;
                                cursorX = 18;
                                return;
                            }
                            if (cursorY == 18) {
                                cursorY = 17;
                                cursorX = 18;
                                return;
                            }
                            break;
                        }
                        // Along the top or bottom edge x steps through 1..17. 17 is handled above,
                        // so this never reaches 18.
                        if (cursorX > 0 && cursorX < 17) {
                            cursorX++;
                            return;
                        }
                        break;
                    case -3:
                    case 52:
                        // Mirror of the increase-x case. From x == 1 the block turns down onto the
                        // left edge, and from x == 18 it turns onto the top or bottom edge at x ==
                        // 17.
                        if (cursorX == 1) {
                            if (cursorY == 0) {
                                cursorY = 1;
                                cursorX = 0;
                                return;
                            }
                            if (cursorY == 18) {
                                cursorY = 17;
                                cursorX = 0;
                                return;
                            }
                            break;
                        }
                        if (cursorX == 18) {
                            if (cursorY == 1) {
                                cursorY = 0;
                                cursorX = 17;
                                return;
                            }
                            if (cursorY == 17) {
                                cursorY = 18;
                                cursorX = 17;
                                return;
                            }
                            break;
                        }
                        // x stays within 1..17 on horizontal edges. The lower bound of 1 keeps
                        // grid[cursorX - 1] in range for a later gate.
                        if (cursorX > 1 && cursorX < 18) {
                            cursorX--;
                            return;
                        }
                        break;
                    case -2:
                    case 56:
                        // On the top edge only x == 1 and x == 17 can turn down onto a side edge.
                        // Elsewhere y stays 0.
                        if (cursorY == 0) {
                            if (cursorX == 1) {
                                cursorX = 0;
                                cursorY = 1;
                                return;
                            }
                            if (cursorX == 17) {
                                cursorX = 18;
                                cursorY = 1;
                                return;
                            }
                            break;
                        }
                        if (cursorY == 17) {
                            if (cursorX == 0) {
                                cursorX = 1;
                                cursorY = 18;
                                return;
                            }
                            if (cursorX == 18) {
                                cursorX = 17;
                                cursorY = 18;
                                return;
                            }
                            break;
                        }
                        // Along a side edge y moves within 1..17. Reaching 17 from 16 is allowed,
                        // and the next press is handled by the y == 17 branch.
                        if (cursorY > 0 && cursorY < 17) {
                            cursorY++;
                            return;
                        }
                        break;
                    case -1:
                    case 50:
                        // Mirror of the increase-y case. y == 1 on a side edge turns onto the top
                        // edge, and y == 18 turns back onto a side edge at y == 17.
                        if (cursorY == 1) {
                            if (cursorX == 0) {
                                cursorX = 1;
                                cursorY = 0;
                                return;
                            }
                            if (cursorX == 18) {
                                cursorX = 17;
                                cursorY = 0;
                                return;
                            }
                            break;
                        }
                        if (cursorY == 18) {
                            if (cursorX == 1) {
                                cursorX = 0;
                                cursorY = 17;
                                return;
                            }
                            if (cursorX == 17) {
                                cursorX = 18;
                                cursorY = 17;
                                return;
                            }
                            break;
                        }
                        if (cursorY > 0 && cursorY < 18) {
                            cursorY--;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            // Carving with path value 0. The block moves one cell per key, either into uncarved
            // cells or back over its own trail.
            case 1:
                switch (keyCode) {
                    case -8:
                    case -7:
                        // Back discards the carved grid and restarts gate selection at (1, 0), the
                        // first position on the top edge.
                        resetGrid();
                        cursorX = 1;
                        cursorY = 0;
                        editorState--;
                        setSoftKeys(selectLabel, exitLabel);
                        return;
                    case -5:
                    case 53:
                        // Only -5 and 53 confirm here; -6 does nothing. State 12 places a second
                        // gate whose path uses value 1.
                        setSoftKeys(selectLabel, exitLabel);
                        editorState = 12;
                        break;
                    case -4:
                    case 54:
                        // The look-ahead reads rows cursorY - 1 .. cursorY + 2 and columns up to
                        // cursorX + 3. These bounds keep all of them inside 0..20.
                        if (cursorY > 0 && cursorX < 17 && cursorY < 18) {
                            // Moves forward only if a 2-wide by 4-tall area ahead is all 12. That
                            // keeps a one-cell margin above and below, so a new path never touches
                            // an existing one. updatePath runs only on such forward steps.
                            if (grid[cursorX + 2][cursorY - 1] == 12 && grid[cursorX + 2][cursorY] == 12 && grid[cursorX + 2][cursorY + 1] == 12
                                    && grid[cursorX + 2][cursorY + 2] == 12 && grid[cursorX + 3][cursorY - 1] == 12 && grid[cursorX + 3][cursorY] == 12
                                    && grid[cursorX + 3][cursorY + 1] == 12 && grid[cursorX + 3][cursorY + 2] == 12) {
                                cursorX++;
                                updatePath();
                                return;
                            }
                            // If the two cells ahead are already path (0), the block is backing up
                            // along its trail. The column it leaves is reset to 12, so retracing
                            // erases the path.
                            if (grid[cursorX + 2][cursorY] == 0 && grid[cursorX + 2][cursorY + 1] == 0) {
                                grid[cursorX][cursorY] = 12;
                                grid[cursorX][cursorY + 1] = 12;
                                cursorX++;
                                return;
                            }
                            break;
                        }
                        // At x == 17 only column 19 is checked, because column 20 is never carved
                        // into. Stepping to x == 18 puts the block on the right border and
                        // completes the path.
                        if (cursorY > 0 && cursorX == 17 && cursorY < 18 && grid[cursorX + 2][cursorY - 1] == 12 && grid[cursorX + 2][cursorY] == 12
                                && grid[cursorX + 2][cursorY + 1] == 12 && grid[cursorX + 2][cursorY + 2] == 12) {
                            cursorX++;
                            updatePath();
                            setSoftKeys(selectLabel, exitLabel);
                            editorState = 2;
                            return;
                        }
                        break;
                    case -3:
                    case 52:
                        // Mirror of the increase-x case. It checks columns cursorX - 1 and cursorX
                        // - 2, and on retreat resets the trailing column cursorX + 1.
                        if (cursorX > 1 && cursorY > 0 && cursorY < 18) {
                            if (grid[cursorX - 1][cursorY - 1] == 12 && grid[cursorX - 1][cursorY] == 12 && grid[cursorX - 1][cursorY + 1] == 12
                                    && grid[cursorX - 1][cursorY + 2] == 12 && grid[cursorX - 2][cursorY - 1] == 12 && grid[cursorX - 2][cursorY] == 12
                                    && grid[cursorX - 2][cursorY + 1] == 12 && grid[cursorX - 2][cursorY + 2] == 12) {
                                cursorX--;
                                updatePath();
                                return;
                            }
                            if (grid[cursorX - 1][cursorY] == 0 && grid[cursorX - 1][cursorY + 1] == 0) {
                                grid[cursorX + 1][cursorY] = 12;
                                grid[cursorX + 1][cursorY + 1] = 12;
                                cursorX--;
                                return;
                            }
                            break;
                        }
                        // x == 1 finishes by stepping onto column 0, the left border.
                        if (cursorX == 1 && cursorY > 0 && cursorY < 18 && grid[cursorX - 1][cursorY - 1] == 12 && grid[cursorX - 1][cursorY] == 12
                                && grid[cursorX - 1][cursorY + 1] == 12 && grid[cursorX - 1][cursorY + 2] == 12) {
                            cursorX--;
                            updatePath();
                            setSoftKeys(selectLabel, exitLabel);
                            editorState = 2;
                            return;
                        }
                        break;
                    case -2:
                    case 56:
                        // The single & still evaluates both plain comparisons, so the result is
                        // the same as with &&.
                        if (cursorX > 0 && (cursorX < 18 & cursorY < 17)) {
                            // Vertical version of the look-ahead: 4 wide by 2 tall, on rows
                            // cursorY + 2 and cursorY + 3.
                            if (grid[cursorX - 1][cursorY + 2] == 12 && grid[cursorX][cursorY + 2] == 12 && grid[cursorX + 1][cursorY + 2] == 12
                                    && grid[cursorX + 2][cursorY + 2] == 12 && grid[cursorX - 1][cursorY + 3] == 12 && grid[cursorX][cursorY + 3] == 12
                                    && grid[cursorX + 1][cursorY + 3] == 12 && grid[cursorX + 2][cursorY + 3] == 12) {
                                cursorY++;
                                updatePath();
                                return;
                            }
                            if (grid[cursorX][cursorY + 2] == 0 && grid[cursorX + 1][cursorY + 2] == 0) {
                                grid[cursorX][cursorY] = 12;
                                grid[cursorX + 1][cursorY] = 12;
                                cursorY++;
                                return;
                            }
                            break;
                        }
                        if (cursorX > 0 && (cursorX < 18 & cursorY == 17) && grid[cursorX - 1][cursorY + 2] == 12
                                && grid[cursorX][cursorY + 2] == 12 && grid[cursorX + 1][cursorY + 2] == 12 && grid[cursorX + 2][cursorY + 2] == 12) {
                            cursorY++;
                            updatePath();
                            setSoftKeys(selectLabel, exitLabel);
                            editorState = 2;
                            return;
                        }
                        break;
                    case -1:
                    case 50:
                        // Decreasing y needs cursorY > 1 because rows cursorY - 1 and cursorY - 2
                        // are read. y == 1 is the finishing step onto row 0 below.
                        if (cursorX > 0 && cursorY > 1 && cursorX < 18) {
                            if (grid[cursorX - 1][cursorY - 1] == 12 && grid[cursorX][cursorY - 1] == 12 && grid[cursorX + 1][cursorY - 1] == 12
                                    && grid[cursorX + 2][cursorY - 1] == 12 && grid[cursorX - 1][cursorY - 2] == 12 && grid[cursorX][cursorY - 2] == 12
                                    && grid[cursorX + 1][cursorY - 2] == 12 && grid[cursorX + 2][cursorY - 2] == 12) {
                                cursorY--;
                                updatePath();
                                return;
                            }
                            if (grid[cursorX][cursorY - 1] == 0 && grid[cursorX + 1][cursorY - 1] == 0) {
                                // When backing up, the row the block leaves is cursorY + 1, the
                                // lower row of the block.
                                grid[cursorX][cursorY + 1] = 12;
                                grid[cursorX + 1][cursorY + 1] = 12;
                                cursorY--;
                                return;
                            }
                            break;
                        }
                        if (cursorX > 0 && cursorY == 1 && cursorX < 18 && grid[cursorX - 1][cursorY - 1] == 12 && grid[cursorX][cursorY - 1] == 12
                                && grid[cursorX + 1][cursorY - 1] == 12 && grid[cursorX + 2][cursorY - 1] == 12) {
                            cursorY--;
                            updatePath();
                            setSoftKeys(selectLabel, exitLabel);
                            editorState = 2;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            // Path complete. Back subtracts 2 to return straight to gate selection with a fresh
            // grid.
            case 2:
                switch (keyCode) {
                    case -8:
                    case -7:
                        resetGrid();
                        cursorX = 1;
                        cursorY = 0;
                        editorState -= 2;
                        setSoftKeys(selectLabel, exitLabel);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        setSoftKeys(selectLabel, exitLabel);
                        editorState = 3;
                        return;
                    default:
                        break;
                }
                return;
            case 3:
                switch (keyCode) {
                    case -8:
                    case -7:
                        // selectionIndex is cleared so the option toggle reopens on its first
                        // choice.
                        selectionIndex = 0;
                        editorState--;
                        setSoftKeys(selectLabel, exitLabel);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Choice 0 disables the option and choice 1 enables it.
                        if (selectionIndex == 0) {
                            optionEnabled = false;
                        } else {
                            optionEnabled = true;
                        }
                        selectionIndex = 0;
                        // Every entry into the tile picker starts at set 0, and its two preview
                        // images are reloaded to match.
                        tileSetIndex = 0;
                        tilePreviews[0] = loadImage("tile_", tileSets[tileSetIndex][0], 115, ".png", 0, tilePreviews[0]);
                        tilePreviews[1] = loadImage("tile_", tileSets[tileSetIndex][1], 115, ".png", 0, tilePreviews[1]);
                        setSoftKeys(selectLabel, exitLabel);
                        editorState = 4;
                        return;
                    case -2:
                    case -1:
                    case 50:
                    case 56:
                        // + binds tighter than &, so this is (selectionIndex + 1) & 1 and toggles
                        // between 0 and 1.
                        selectionIndex = selectionIndex + 1 & 1;
                        return;
                    default:
                        break;
                }
                return;
            case 4:
                switch (keyCode) {
                    case -8:
                    case -7:
                        selectionIndex = 0;
                        editorState--;
                        setSoftKeys(selectLabel, exitLabel);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // The map is built before saving, so saveMap writes the map just assembled
                        // from the grid.
                        buildMap();
                        saveEditorMap(mapId);
                        setSoftKeys(selectLabel, exitLabel);
                        editorState = 5;
                        return;
                    case -4:
                    case 54:
                        // Tile set 1 is skipped
                        tileSetIndex = (tileSetIndex + 1) % 10;
                        // Increasing from 0 lands on 1 and moves on to 2; from 9 it wraps to 0.
                        if (tileSetIndex == 1) {
                            tileSetIndex++;
                        }
                        tilePreviews[0] = loadImage("tile_", tileSets[tileSetIndex][0], 115, ".png", 0, tilePreviews[0]);
                        tilePreviews[1] = loadImage("tile_", tileSets[tileSetIndex][1], 115, ".png", 0, tilePreviews[1]);
                        return;
                    case -3:
                    case 52:
                        // Adding 9 mod 10 steps back by one without a negative remainder. 0 gives
                        // 9, and 2 gives 1, which is skipped to 0.
                        tileSetIndex = (tileSetIndex + 9) % 10;
                        if (tileSetIndex == 1) {
                            tileSetIndex--;
                        }
                        tilePreviews[0] = loadImage("tile_", tileSets[tileSetIndex][0], 115, ".png", 0, tilePreviews[0]);
                        tilePreviews[1] = loadImage("tile_", tileSets[tileSetIndex][1], 115, ".png", 0, tilePreviews[1]);
                        return;
                    default:
                        break;
                }
                return;
            case 5:
                switch (keyCode) {
                    case -8:
                    case -7:
                        selectionIndex = 0;
                        tileSetIndex = 0;
                        // Back from the saved state releases the preview image and clears the
                        // built map. It then reopens the tile picker on set 0.
                        if (previewImage != null) {
                            previewImage = freeImage(previewImage);
                        }
                        clearMap();
                        editorState--;
                        tilePreviews[0] = loadImage("tile_", tileSets[tileSetIndex][0], 115, ".png", 0, tilePreviews[0]);
                        tilePreviews[1] = loadImage("tile_", tileSets[tileSetIndex][1], 115, ".png", 0, tilePreviews[1]);
                        setSoftKeys(selectLabel, exitLabel);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Slot 0 is previewed only when at least one slot exists. The browser
                        // opens on index 0 either way.
                        if (savedMapCount > 0) {
                            previewSlot(0);
                        }
                        selectionIndex = 0;
                        setSoftKeys(selectLabel, exitLabel);
                        editorState = 6;
                        return;
                    default:
                        break;
                }
                return;
            case 6:
                switch (keyCode) {
                    case -8:
                    case -7:
                        selectionIndex = 0;
                        editorState--;
                        setSoftKeys(selectLabel, exitLabel);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // The chosen index is loaded, and the browser index is reset so it reopens
                        // at slot 0.
                        saveEditorMap(selectionIndex);
                        selectionIndex = 0;
                        return;
                    case -4:
                    case 54:
                        // The index can step to slotCount, one past the last slot, without a
                        // preview. With slotCount == 3, indices 0..2 show previews and 3 shows
                        // none.
                        if (selectionIndex < savedMapCount) {
                            selectionIndex++;
                            if (selectionIndex < savedMapCount) {
                                previewSlot(selectionIndex);
                                return;
                            }
                        }
                        break;
                    case -3:
                    case 52:
                        if (selectionIndex == 0) {
                            // Wrapping from 0 to 9 happens only when slotCount is 10. The index is
                            // moved without loading a preview.
                            if (savedMapCount == 10) {
                                selectionIndex = 9;
                                return;
                            }
                            break;
                        }
                        selectionIndex--;
                        previewSlot(selectionIndex);
                        return;
                    default:
                        break;
                }
                return;
            // These states react only to confirm. That returns to menu state 5 and leaves the
            // editor at state 0 for next time.
            case 7:
            case 8:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        editorState = 0;
                        delayFrames = 5;
                        setState(2, gameMode);
                        return;
                    default:
                        return;
                }
            // Same carving rules as state 1, but the path value is 1. It is entered from state 12
            // after a gate whose block was filled with 1.
            case 10:
                switch (keyCode) {
                    case -8:
                    case -7:
                        resetGrid();
                        cursorX = 1;
                        cursorY = 0;
                        editorState = 0;
                        setSoftKeys(selectLabel, exitLabel);
                        return;
                    case -5:
                    case 53:
                        setSoftKeys(selectLabel, exitLabel);
                        editorState = 11;
                        break;
                    case -4:
                    case 54:
                        if (cursorY > 0 && cursorX < 17 && cursorY < 18) {
                            // Here the look-ahead is a single column of four cells. The new path
                            // keeps a one-cell margin beside it but does not check two deep as
                            // state 1 does.
                            if (grid[cursorX + 2][cursorY - 1] == 12 && grid[cursorX + 2][cursorY] == 12 && grid[cursorX + 2][cursorY + 1] == 12
                                    && grid[cursorX + 2][cursorY + 2] == 12) {
                                cursorX++;
                                updatePath();
                                return;
                            }
                            // Backing up is recognised by path value 1 ahead instead of 0. The
                            // vacated column is still reset to 12.
                            if (grid[cursorX + 2][cursorY] == 1 && grid[cursorX + 2][cursorY + 1] == 1) {
                                grid[cursorX][cursorY] = 12;
                                grid[cursorX][cursorY + 1] = 12;
                                cursorX++;
                                return;
                            }
                            break;
                        }
                        if (cursorY > 0 && cursorX == 17 && cursorY < 18 && grid[cursorX + 2][cursorY - 1] == 12 && grid[cursorX + 2][cursorY] == 12
                                && grid[cursorX + 2][cursorY + 1] == 12 && grid[cursorX + 2][cursorY + 2] == 12) {
                            cursorX++;
                            updatePath();
                            setSoftKeys(selectLabel, exitLabel);
                            // Completing a path here also leads to state 2, the same as in state
                            // 1.
                            editorState = 2;
                            return;
                        }
                        break;
                    case -3:
                    case 52:
                        if (cursorX > 1 && cursorY > 0 && cursorY < 18) {
                            if (grid[cursorX - 1][cursorY - 1] == 12 && grid[cursorX - 1][cursorY] == 12 && grid[cursorX - 1][cursorY + 1] == 12
                                    && grid[cursorX - 1][cursorY + 2] == 12) {
                                cursorX--;
                                updatePath();
                                return;
                            }
                            if (grid[cursorX - 1][cursorY] == 1 && grid[cursorX - 1][cursorY + 1] == 1) {
                                grid[cursorX + 1][cursorY] = 12;
                                grid[cursorX + 1][cursorY + 1] = 12;
                                cursorX--;
                                return;
                            }
                            break;
                        }
                        if (cursorX == 1 && cursorY > 0 && cursorY < 18 && grid[cursorX - 1][cursorY - 1] == 12 && grid[cursorX - 1][cursorY] == 12
                                && grid[cursorX - 1][cursorY + 1] == 12 && grid[cursorX - 1][cursorY + 2] == 12) {
                            cursorX--;
                            updatePath();
                            setSoftKeys(selectLabel, exitLabel);
                            editorState = 2;
                            return;
                        }
                        break;
                    case -2:
                    case 56:
                        if (cursorX > 0 && (cursorX < 18 & cursorY < 17)) {
                            if (grid[cursorX - 1][cursorY + 2] == 12 && grid[cursorX][cursorY + 2] == 12 && grid[cursorX + 1][cursorY + 2] == 12
                                    && grid[cursorX + 2][cursorY + 2] == 12) {
                                cursorY++;
                                updatePath();
                                return;
                            }
                            if (grid[cursorX][cursorY + 2] == 1 && grid[cursorX + 1][cursorY + 2] == 1) {
                                grid[cursorX][cursorY] = 12;
                                grid[cursorX + 1][cursorY] = 12;
                                cursorY++;
                                return;
                            }
                            break;
                        }
                        if (cursorX > 0 && (cursorX < 18 & cursorY == 17) && grid[cursorX - 1][cursorY + 2] == 12
                                && grid[cursorX][cursorY + 2] == 12 && grid[cursorX + 1][cursorY + 2] == 12 && grid[cursorX + 2][cursorY + 2] == 12) {
                            cursorY++;
                            updatePath();
                            setSoftKeys(selectLabel, exitLabel);
                            editorState = 2;
                            return;
                        }
                        break;
                    case -1:
                    case 50:
                        if (cursorX > 0 && cursorY > 1 && cursorX < 18) {
                            if (grid[cursorX - 1][cursorY - 1] == 12 && grid[cursorX][cursorY - 1] == 12 && grid[cursorX + 1][cursorY - 1] == 12
                                    && grid[cursorX + 2][cursorY - 1] == 12) {
                                cursorY--;
                                updatePath();
                                return;
                            }
                            if (grid[cursorX][cursorY - 1] == 1 && grid[cursorX + 1][cursorY - 1] == 1) {
                                grid[cursorX][cursorY + 1] = 12;
                                grid[cursorX + 1][cursorY + 1] = 12;
                                cursorY--;
                                return;
                            }
                            break;
                        }
                        if (cursorX > 0 && cursorY == 1 && cursorX < 18 && grid[cursorX - 1][cursorY - 1] == 12 && grid[cursorX][cursorY - 1] == 12
                                && grid[cursorX + 1][cursorY - 1] == 12 && grid[cursorX + 2][cursorY - 1] == 12) {
                            cursorY--;
                            updatePath();
                            setSoftKeys(selectLabel, exitLabel);
                            editorState = 2;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            // Gate selection entered from confirm in state 10. The gate block is cleared to 0 and
            // carving continues in state 1.
            case 11:
                switch (keyCode) {
                    case -8:
                    case -7:
                        resetGrid();
                        cursorX = 1;
                        cursorY = 0;
                        editorState--;
                        setSoftKeys(selectLabel, exitLabel);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Gate geometry matches state 0: posts of 13 beside the opening and an
                        // outside coordinate of -1 or 21.
                        if (cursorY == 0) {
                            gateX = cursorX + 1;
                            gateY = cursorY - 1;
                            grid[cursorX - 1][cursorY] = 13;
                            grid[cursorX + 2][cursorY] = 13;
                        } else if (cursorY == 18) {
                            gateX = cursorX + 1;
                            gateY = cursorY + 3;
                            grid[cursorX - 1][cursorY + 1] = 13;
                            grid[cursorX + 2][cursorY + 1] = 13;
                        } else if (cursorX == 0) {
                            gateX = cursorX - 1;
                            gateY = cursorY + 1;
                            grid[cursorX][cursorY - 1] = 13;
                            grid[cursorX][cursorY + 2] = 13;
                        } else if (cursorX == 18) {
                            gateX = cursorX + 3;
                            gateY = cursorY + 1;
                            grid[cursorX + 1][cursorY - 1] = 13;
                            grid[cursorX + 1][cursorY + 2] = 13;
                        }
                        grid[cursorX][cursorY] = 0;
                        grid[cursorX + 1][cursorY] = 0;
                        grid[cursorX][cursorY + 1] = 0;
                        grid[cursorX + 1][cursorY + 1] = 0;
                        setSoftKeys(selectLabel, exitLabel);
                        editorState = 1;
                        return;
                    case -4:
                    case 54:
                        if (cursorX == 0) {
                            if (cursorY == 1) {
                                cursorY = 0;
                                cursorX = 1;
                                return;
                            }
                            if (cursorY == 17) {
                                cursorY = 18;
                                cursorX = 1;
                                return;
                            }
                            break;
                        }
                        if (cursorX == 17) {
                            if (cursorY == 0) {
                                cursorY = 1;
                                cursorX = 18;
                                return;
                            }
                            if (cursorY == 18) {
                                cursorY = 17;
                                cursorX = 18;
                                return;
                            }
                            break;
                        }
                        if (cursorX > 0 && cursorX < 17) {
                            cursorX++;
                            return;
                        }
                        break;
                    case -3:
                    case 52:
                        if (cursorX == 1) {
                            if (cursorY == 0) {
                                cursorY = 1;
                                cursorX = 0;
                                return;
                            }
                            if (cursorY == 18) {
                                cursorY = 17;
                                cursorX = 0;
                                return;
                            }
                            break;
                        }
                        if (cursorX == 18) {
                            if (cursorY == 1) {
                                cursorY = 0;
                                cursorX = 17;
                                return;
                            }
                            if (cursorY == 17) {
                                cursorY = 18;
                                cursorX = 17;
                                return;
                            }
                            break;
                        }
                        if (cursorX > 1 && cursorX < 18) {
                            cursorX--;
                            return;
                        }
                        break;
                    case -2:
                    case 56:
                        System.out.println(new StringBuffer().append("nCursorX::").append(cursorX).append("  nCursorY::")
                                .append(cursorY).toString());
                        // Down moves only along a side edge, so the block stays on the ring.
                        if (cursorY > 0 && cursorY < 17) {
                            cursorY++;
                        }
                        return;
                    case -1:
                    case 50:
                        if (cursorY == 1) {
                            if (cursorX == 0) {
                                cursorX = 1;
                                cursorY = 0;
                                return;
                            }
                            if (cursorX == 18) {
                                cursorX = 17;
                                cursorY = 0;
                                return;
                            }
                            break;
                        }
                        if (cursorY == 18) {
                            if (cursorX == 1) {
                                cursorX = 0;
                                cursorY = 17;
                                return;
                            }
                            if (cursorX == 17) {
                                cursorX = 18;
                                cursorY = 17;
                                return;
                            }
                            break;
                        }
                        if (cursorY > 0 && cursorY < 18) {
                            cursorY--;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            // Gate selection entered from confirm in state 1. It differs from state 0 in filling
            // the block with 1 and moving to state 10.
            case 12:
                switch (keyCode) {
                    case -8:
                    case -7:
                        resetGrid();
                        cursorX = 1;
                        cursorY = 0;
                        editorState--;
                        setSoftKeys(selectLabel, exitLabel);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        if (cursorY == 0) {
                            gateX = cursorX + 1;
                            gateY = cursorY - 1;
                            grid[cursorX - 1][cursorY] = 13;
                            grid[cursorX + 2][cursorY] = 13;
                        } else if (cursorY == 18) {
                            gateX = cursorX + 1;
                            gateY = cursorY + 3;
                            grid[cursorX - 1][cursorY + 1] = 13;
                            grid[cursorX + 2][cursorY + 1] = 13;
                        } else if (cursorX == 0) {
                            gateX = cursorX - 1;
                            gateY = cursorY + 1;
                            grid[cursorX][cursorY - 1] = 13;
                            grid[cursorX][cursorY + 2] = 13;
                        } else if (cursorX == 18) {
                            gateX = cursorX + 3;
                            gateY = cursorY + 1;
                            grid[cursorX + 1][cursorY - 1] = 13;
                            grid[cursorX + 1][cursorY + 2] = 13;
                        }
                        // Path value 1 marks this gate's block, which state 10 recognises as its
                        // own trail.
                        grid[cursorX][cursorY] = 1;
                        grid[cursorX + 1][cursorY] = 1;
                        grid[cursorX][cursorY + 1] = 1;
                        grid[cursorX + 1][cursorY + 1] = 1;
                        setSoftKeys(selectLabel, exitLabel);
                        editorState = 10;
                        return;
                    case -4:
                    case 54:
                        if (cursorX == 0) {
                            if (cursorY == 1) {
                                cursorY = 0;
                                cursorX = 1;
                                return;
                            }
                            if (cursorY == 17) {
                                cursorY = 18;
                                cursorX = 1;
                                return;
                            }
                            break;
                        }
                        if (cursorX == 17) {
                            if (cursorY == 0) {
                                cursorY = 1;
                                cursorX = 18;
                                return;
                            }
                            if (cursorY == 18) {
                                cursorY = 17;
                                cursorX = 18;
                                return;
                            }
                            break;
                        }
                        if (cursorX > 0 && cursorX < 17) {
                            cursorX++;
                            return;
                        }
                        break;
                    case -3:
                    case 52:
                        if (cursorX == 1) {
                            if (cursorY == 0) {
                                cursorY = 1;
                                cursorX = 0;
                                return;
                            }
                            if (cursorY == 18) {
                                cursorY = 17;
                                cursorX = 0;
                                return;
                            }
                            break;
                        }
                        if (cursorX == 18) {
                            if (cursorY == 1) {
                                cursorY = 0;
                                cursorX = 17;
                                return;
                            }
                            if (cursorY == 17) {
                                cursorY = 18;
                                cursorX = 17;
                                return;
                            }
                            break;
                        }
                        if (cursorX > 1 && cursorX < 18) {
                            cursorX--;
                            return;
                        }
                        break;
                    case -2:
                    case 56:
                        if (cursorY > 0 && cursorY < 17) {
                            cursorY++;
                        }
                        return;
                    case -1:
                    case 50:
                        if (cursorY == 1) {
                            if (cursorX == 0) {
                                cursorX = 1;
                                cursorY = 0;
                                return;
                            }
                            if (cursorX == 18) {
                                cursorX = 17;
                                cursorY = 0;
                                return;
                            }
                            break;
                        }
                        if (cursorY == 18) {
                            if (cursorX == 1) {
                                cursorX = 0;
                                cursorY = 17;
                                return;
                            }
                            if (cursorX == 17) {
                                cursorX = 18;
                                cursorY = 17;
                                return;
                            }
                            break;
                        }
                        if (cursorY > 0 && cursorY < 18) {
                            cursorY--;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

	int duration = 50;

	// Lines starting with "<" are drawn as centered headings.
	public void drawTextLines(Graphics graphics, int top, int bottom,
			String[] lines, int firstLine, int x, int y, int anchor) {
		int lineHeight = TextRenderer.getFontHeight() + 1;

		// Draws up to linesPerPage lines starting at firstLine. y advances for every line, so
		// lines outside top..bottom are skipped without shifting the rest. Rows at or past
		// pageLengths[helpTopic] draw nothing, and helpTopic must stay within 0..7.
		for (int i = firstLine; i < firstLine + linesPerPage; i++) {
			if (top <= y && y <= bottom - lineHeight
					&& i < pageLengths[helpTopic]) {
				if (lines[i].length() > 0) {
					// A heading ignores the x and anchor arguments and is always centered at x =
					// 120. An empty line draws nothing but still takes up a row.
					if (lines[i].substring(0, 1).equals("<")) {
						drawOutlinedText(graphics, lines[i], 0, 0xffdb00, 120,
								y, Graphics.HCENTER);
					} else {
						drawOutlinedText(graphics, lines[i], 0xa0a0a0, 0, x, y,
								anchor);
					}
				}
			}
			y = y + lineHeight;
		}
	}

	public void handleAboutKey(int keyCode) {
		switch (keyCode) {
		case -8:
		case -7:
			aboutImage = freeImage(aboutImage);
			delayFrames = previousState;
			setState(2, gameMode);
			break;
		case -6:
			return;
		}
	}

	public void updateInfo() {
	}

	public void drawContactInfo(Graphics graphics) {
		drawImageAt(graphics, menuBgImage, 0, 0, Graphics.LEFT);
		drawPanel(graphics, 5, 40, 230, 212, "");
		graphics.setColor(0xffffff);

		graphics.drawString("公司名称：", 120, 120, Graphics.HCENTER
				| Graphics.BOTTOM);
		graphics.drawString("示例游戏公司", 120, 140, Graphics.HCENTER
				| Graphics.BOTTOM);
		graphics.drawString("电话：", 120, 160, Graphics.HCENTER
				| Graphics.BOTTOM);
		graphics.drawString("000-00000000", 120, 180, Graphics.HCENTER
				| Graphics.BOTTOM);
		graphics.drawString("邮箱：", 120, 200, Graphics.HCENTER
				| Graphics.BOTTOM);
		graphics.drawString("support@publisher.example", 120, 220, Graphics.HCENTER
				| Graphics.BOTTOM);
	}

	public void handleSubmitPromptKey(int keyCode) {
		switch (keyCode) {
		case -8:
		case -7:
			delayFrames = 8;
			setState(2, gameMode);
			break;

		case -6:
			// Set before the thread starts, so the thread sees request type 1 and a later Back
			// goes to state 2 rather than quitting.
			requestType = 1;
			gameThread2 = null;
			gameThread2 = new GameThread(this, this);
			gameThread2.start();
			loadProgress = 2;
			delayFrames = 25;
			setState(2, gameMode);
			break;
		}
	}

	public void onBackCommand(int keyCode) {
		switch (keyCode) {
		case -8:
		case -6:
		case -5:
			resetToMenu();
			break;
		}
	}

	public void exitOrBack() {
		// With requestType 0 Back quits the whole MIDlet. After a request has been set up, it
		// returns to state 2 instead.
		if (requestType == 0) {
			midlet.notifyDestroyed();
		} else {
			delayFrames = 5;
			setState(2, gameMode);
		}
	}

	public void onBackKey(int i) {
		switch (i) {
		case -8:
		case -6:
		case -5:
			exitOrBack();
			break;
		}
	}

	public void onLinkCommand(int i) {
		switch (i) {
		case -8:
		case -7:
			exitOrBack();
			break;
		case -6:
			openPlatformUrl(deviceId);
			break;
		}
	}

	public void onRetryCommand(int i) {
		switch (i) {
		case -8:
		case -7:
			exitOrBack();
			break;
		case -6:
			// Connection flags are raised only for request type 0. Any other type restarts the
			// thread with its current requestType.
			if (requestType == 0) {
				connecting = true;
				requestType = 0;
				busy = true;
			}
			
			gameThread2 = null;
			gameThread2 = new GameThread(this, this);
			gameThread2.start();
			delayFrames = 25;
			setState(2, gameMode);
			break;
		}
	}

	public void onCloseCommand(int keyCode) {
		switch (keyCode) {
		case -8:
		case -7:
			delayFrames = 5;
			setState(2, gameMode);
			break;
		case -6:
			return;
		}
	}

	public void handleLevelInfoKey(int keyCode) {
		switch (keyCode) {
		case -8:
		case -7:
			delayFrames = 5;
			setState(2, gameMode);
			break;
		}
	}

	public void onOkCommand(int keyCode) {
		switch (keyCode) {
		case -8:
		case -7:
			delayFrames = 5;
			setState(2, gameMode);
			break;
		case -6:
			return;
		}
	}

	public void updateRecords() {
	}

	public void paintNotice(Graphics g) {
		fillScreen(g, 0x910000);

		drawButton(g, 0, 0, 240, "Notice");

		for (int i = 0; i < serverMessages.length; i++) {
			drawOutlinedText(g, serverMessages[i], 0xffffff, 0, 120, 120 + 20
					* i, Graphics.HCENTER);
		}
	}

	public void paintError(Graphics g) {
		fillScreen(g, 0x910000);

		drawButton(g, 0, 0, 240, "Error");

		for (int i = 0; i < serverMessages.length; i++) {
			drawOutlinedText(g, serverMessages[i], 0xffffff, 0, 120, 120 + 20
					* i, Graphics.HCENTER);
			System.out.println("error==" + serverMessages[i]);
		}
	}

	public void paintPurchase(Graphics g) {

		fillScreen(g, 0x910000);

		drawButton(g, 0, 0, 240, "完全版購入");

		for (int i = 0; i < serverMessages.length; i++) {
			drawOutlinedText(g, serverMessages[i], 0xffffff, 0, 120, 80 + 20
					* i, Graphics.HCENTER);
		}

	}

	public int setNoticeLines(String[] params) {

		String[] tmpParams = new String[params.length];
		serverMessages = new String[params.length];

		for (int i = 0; i < serverMessages.length; i++) {
			// Each line is trimmed, and every element must be non-null.
			serverMessages[i] = params[i].trim();
		}
		return (params.length);
	}

	public int showNetworkMessage(String str) {
		// split into lines that fit the given pixel width
		String[] vStr = new String[str.length()];

		str = str.trim();
		int row = 0;
		int startPos = 0;
		int nWidth = 230;

		// A row is cut once its width passes 230 px, and the last row is whatever remains. After
		// trimming, an empty string gives zero rows and an empty serverMessages.
		for (int i = 1; i < str.length() + 1; i++) {
			if (smallFont.stringWidth(str.substring(startPos, i)) > nWidth
					|| i == str.length()) {
				// A row that passes the width ends before the character that passed it.
				if (i > startPos + 1 && smallFont.stringWidth(str.substring(startPos, i)) > nWidth) {
					i--;
				}
				vStr[row] = str.substring(startPos, i);
				startPos = i;
				row++;
			}
		}

		serverMessages = new String[row];

		for (int i = 0; i < serverMessages.length; i++) {
			serverMessages[i] = vStr[i];
		}
		return row;
	}

	public int wrapBytes(byte[] params) {

		// split into lines that fit the given pixel width
		String[] vStr = new String[params.length];
		// The bytes are decoded with the platform default encoding.
		String str = new String(params);
		str = str.trim();
		int row = 0;
		int startPos = 0;
		int nWidth = 220;

		for (int i = 1; i < str.length() + 1; i++) {
			if (smallFont.stringWidth(str.substring(startPos, i)) > nWidth
					|| i == str.length()) {
				// A row that passes the width ends before the character that passed it.
				if (i > startPos + 1 && smallFont.stringWidth(str.substring(startPos, i)) > nWidth) {
					i--;
				}
				vStr[row] = str.substring(startPos, i);
				startPos = i;
				row++;
			}
		}

		serverMessages = new String[row];

		for (int i = 0; i < serverMessages.length; i++) {
			serverMessages[i] = vStr[i];
		}
		return row;
	}

	public void paintBestScores(Graphics g) {
		fillScreen(g, 0x000000);
		drawOutlinedText(g, "最高得分", 0xffffff, 0, 120, 80, Graphics.HCENTER);
		drawOutlinedText(g, "" + sumScores() + " 点", 0xffdb00, 0, 120, 120,
				Graphics.HCENTER);
		drawOutlinedText(g, "挑战模式得分记录", 0xffffff, 0, 120, 150,
				Graphics.HCENTER);
		drawOutlinedText(g, "" + challengeScore() + " 点", 0xffdb00, 0, 120,
				180, Graphics.HCENTER);
	}

	public void paintScore(Graphics g) {
		fillScreen(g, 0x000000);

		drawButton(g, 0, 0, 240, "スコア");

		drawOutlinedText(g, "最高スコア", 0xffffff, 0, 120, 80, Graphics.HCENTER);
		drawOutlinedText(g, "" + sumScores() + " 点", 0xffdb00, 0, 120, 120,
				Graphics.HCENTER);
		drawOutlinedText(g, "??????????スコア", 0xffffff, 0, 120, 150,
				Graphics.HCENTER);
		drawOutlinedText(g, "" + challengeScore() + " 点", 0xffdb00, 0, 120,
				180, Graphics.HCENTER);

	}

	private int sumScores() {
		// The first ten entries are summed as the best score, and entry 10 holds the challenge
		// score. bestScores therefore needs at least 11 entries.
		return bestScores[0] + bestScores[1] + bestScores[2] + bestScores[3]
				+ bestScores[4] + bestScores[5] + bestScores[6] + bestScores[7]
				+ bestScores[8] + bestScores[9];
	}

	private int challengeScore() {
		return bestScores[10];
	}

	public int randomRange(int start, int end) {
		// Both bounds are inclusive: randomRange(1, 6) takes a value mod 6, giving 0..5, and adds
		// 1 to give 1..6.
		return Math.abs((random.nextInt())) % (end - start + 1) + start;
	}
    String caption;

    /**
     * Handles one key press. Back keys are handled first. The rest depends on gameMode, and in
     * play on the topmost layer: tutorial page, drag, wave end, shop, tower overlay, then the map.
     * Positive codes are the MIDP KEY_NUM and KEY_STAR/KEY_POUND values; -1 to -4 move up, down,
     * left and right, and -5 and -6 select.
     */
    public void handleInGameKey(int pressedKey) {
        // Every key press clears the hint timer; only the placement keys set it again.
        hintTimer = 0;
        switch (pressedKey) {
            case -8:
            case 48:
                // Close whatever overlay is open
                if (messageShown) {
                    messageShown = false;
                } else if (dialogType == 7) {
                    dialogType = 0;
                    if (gameMode == 1) {
                        // Closing any layer picks the screen by gameMode: startLabel in gameMode 1
                        // and blankKeyLabel otherwise.
                        setSoftKeys(commandLabel, startLabel);
                    } else {
                        setSoftKeys(commandLabel, blankKeyLabel);
                    }
                    currentTab = 0;
                } else if (dialogType == 8) {
                    dialogType = 0;
                    if (gameMode == 1) {
                        setSoftKeys(commandLabel, startLabel);
                    } else {
                        setSoftKeys(commandLabel, blankKeyLabel);
                    }
                    // Closing the tower overlay also resets the selected tower index to 0.
                    currentTab = 0;
                    this.activeUnit = 0;
                } else if (placingType > 0) {
                    placingType = 0;
                    if (gameMode == 1) {
                        setSoftKeys(commandLabel, startLabel);
                    } else {
                        setSoftKeys(commandLabel, blankKeyLabel);
                    }
                }
                confirmPending = false;
                return;
            default:
                // gameMode 0 takes no keys here.
                switch (gameMode) {
                    case 0:
                        return;
                    case 1:
                    case 2:
                        // A positive tutorialStep makes this handler ignore every key in gameModes
                        // 1 and 2. The -7 key below sets it to 1.
                        if (tutorialStep <= 0) {
                            // Tutorial pages advance on the select keys
                            if (tipPage > 0) {
                                // Only -6 and -5 are read while a page is shown; every other key
                                // is swallowed.
                                switch (pressedKey) {
                                    case -6:
                                    case -5:
                                        // Each page leads to the next one, and the listed end
                                        // pages close the tutorial. The chains are 1, 2, 12, 13,
                                        // 14; 6, 7; 8, 15, 16, 17; and 9, 18, 19. Pages 3, 4, 5,
                                        // 10 and 11 close at once. Closing opens the shop.
                                        switch (tipPage) {
                                            case 1:
                                                tipPage = 2;
                                                return;
                                            case 2:
                                                tipPage = 12;
                                                return;
                                            case 3:
                                            case 4:
                                            case 5:
                                            case 7:
                                            case 10:
                                            case 11:
                                            case 14:
                                            case 17:
                                            case 19:
                                                tipPage = 0;
                                                dialogType = 7;
                                                setSoftKeys(confirmLabel, exitLabel);
                                                return;
                                            case 6:
                                                tipPage = 7;
                                                return;
                                            case 8:
                                                tipPage = 15;
                                                return;
                                            case 9:
                                                tipPage = 18;
                                                return;
                                            case 12:
                                            case 13:
                                            case 15:
                                            case 16:
                                            case 18:
                                                tipPage++;
                                                return;
                                            default:
                                                return;
                                        }
                                    default:
                                        break;
                                }
                                return;
                            }
                            if (messageShown) {
                                messageShown = false;
                                return;
                            }
                            // A wave has ended
                            if (waveResultOpen) {
                                switch (pressedKey) {
                                    case -8:
                                    case -6:
                                    case -5:
                                        {
                                            waveResultOpen = false;
                                            killCount = 0;
                                            escapedCount = 0;
                                            int currentStage;
                                            if (mode != 10) {
                                                currentStage = this.stageIndex;
                                            } else {
                                                currentStage = endlessIndex;
                                            }
                                            // The stage just finished is the last one, so the
                                            // level ends instead of the next wave starting.
                                            // Endless play (mode 10) counts endlessIndex, and
                                            // other play counts stageIndex.
                                            if (currentStage == targetStage) {
                                                placingType = 0;
                                                messageShown = false;
                                                confirmPending = false;
                                                currentTab = 0;
                                                dialogType = 0;
                                                switch (playSlot) {
                                                    case 0:
                                                        if (mode != 10) {
                                                            // In story play, slot chapter - 1 keeps the best
                                                            // score of that chapter, and the chapter moves on
                                                            // only outside endless mode. bestScores[10] holds
                                                            // the endless best.
                                                            if (bestScores[chapter - 1] < currentScore) {
                                                                bestScores[chapter - 1] = currentScore;
                                                            }
                                                            chapter++;
                                                            clearedCount++;
                                                            storySlotSaved = 0;
                                                        }
                                                        saveProgress();
                                                        // Starts the counter that gameMode 3 checks. The
                                                        // result screen ignores keys until it passes 10.
                                                        stateTicks = 0;
                                                        setState(16, 3);
                                                        setSoftKeys(confirmLabel, blankKeyLabel);
                                                        return;
                                                    case 1:
                                                        // Challenge scores are stored only for mapGroup
                                                        // 0 or 1, at mapGroup * 10 + mode. For example,
                                                        // mapGroup 1 and mode 3 write slot 13.
                                                        if (mapGroup < 2 && bestScores[mapGroup * 10 + mode] < currentScore) {
                                                            bestScores[mapGroup * 10 + mode] = currentScore;
                                                        }
                                                        challengeSlotSaved = 0;
                                                        saveProgress();
                                                        stateTicks = 0;
                                                        setState(16, 3);
                                                        setSoftKeys(confirmLabel, blankKeyLabel);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                return;
                                            }
                                            if (mode != 10) {
                                                this.stageIndex++;
                                                // The stage number goes up before the table read,
                                                // because levelData rows are indexed by stage - 1.
                                                // The new wave therefore takes its value from its
                                                // own row, minus 2.
                                                waveMonsterKind = levelData[this.stageIndex - 1][0] - 2;
                                            } else {
                                                endlessIndex++;
                                                waveMonsterKind = levelData[endlessIndex - 1][0] - 2;
                                            }
                                            buildWaveInfo();
                                            // Tutorial pages shown at fixed points of the first chapters
                                            if (mode != 10) {
                                                // At most one page is set here, since the chapter
                                                // checks don't overlap. They are chapter 1 at stages
                                                // 6 and 8, chapter 2 at stage 10, and chapter 3
                                                // before any research once the first research is
                                                // affordable.
                                                if (playSlot == 0 && chapter == 1 && this.stageIndex == 6) {
                                                    tipPage = 3;
                                                }
                                                if (playSlot == 0 && chapter == 1 && this.stageIndex == 8) {
                                                    tipPage = 4;
                                                }
                                                if (playSlot == 0 && chapter == 2 && this.stageIndex == 10) {
                                                    tipPage = 6;
                                                }
                                                if (playSlot == 0 && chapter == 3 && researchCount < 1 && gold >= researchCosts[researchCount]) {
                                                    tipPage = 11;
                                                }
                                            }
                                            // If a page was set, the shop stays closed. The page's
                                            // own close opens it later.
                                            if (tipPage > 0) {
                                                setSoftKeys(confirmLabel, blankKeyLabel);
                                                return;
                                            }
                                            currentTab = 0;
                                            dialogType = 7;
                                            setSoftKeys(confirmLabel, exitLabel);
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                return;
                            }
                            // Shop / menu overlay
                            if (dialogType == 7) {
                                if (confirmPending) {
                                    switch (pressedKey) {
                                        case -8:
                                        case -7:
                                        case 48:
                                            confirmPending = false;
                                            return;
                                        case -6:
                                        case -5:
                                            confirmPending = false;
                                            // Only choice 1 confirms; left and right flip
                                            // confirmSelection between 0 and 1. Leaving passes
                                            // delayFrames 5 to state 2, the same value the '#' key
                                            // and the quit from gameMode 4 use.
                                            if (confirmSelection == 1) {
                                                delayFrames = 5;
                                                setState(2, 0);
                                                dialogType = 0;
                                                currentTab = 0;
                                            }
                                            // Reset on every confirm, so each prompt opens on
                                            // choice 0.
                                            confirmSelection = 0;
                                            break;
                                        case -4:
                                        case 54:
                                            // Plus binds tighter than &, so this is (confirmSelection +
                                            // 1) & 1, a toggle between 0 and 1.
                                            confirmSelection = confirmSelection + 1 & 1;
                                            return;
                                        case -3:
                                        case 52:
                                            confirmSelection = confirmSelection + 1 & 1;
                                            return;
                                        default:
                                            break;
                                    }
                                    return;
                                }
                                switch (pressedKey) {
                                    case -8:
                                    case -7:
                                    case 48:
                                        currentTab = 0;
                                        actionIndex = 0;
                                        dialogType = 0;
                                        if (gameMode == 1) {
                                            setSoftKeys(commandLabel, startLabel);
                                            return;
                                        }
                                        setSoftKeys(commandLabel, blankKeyLabel);
                                        return;
                                    case -6:
                                    case -5:
                                        switch (currentTab) {
                                            case 0:
                                                currentTab = 0;
                                                actionIndex = 0;
                                                dialogType = 0;
                                                if (gameMode == 1) {
                                                    setSoftKeys(commandLabel, startLabel);
                                                    return;
                                                }
                                                setSoftKeys(commandLabel, blankKeyLabel);
                                                return;
                                            case 1:
                                                // Research; past the cost table the price scales with power(2, researchCount - 9)
                                                switch (actionIndex) {
                                                    case 0:
                                                        // In story play (playSlot 0), magic research is
                                                        // refused before chapter 3 unless mode is 10.
                                                        if (playSlot == 0 && chapter < 3 && mode != 10) {
                                                            setMessage("现在研究无法进行", 16711680);
                                                            return;
                                                        }
                                                        // Each magic research can be bought only once; its
                                                        // flag blocks a second purchase.
                                                        if (fireResearched) {
                                                            setMessage("研究已完成", 16711680);
                                                            return;
                                                        }
                                                        if (researchCount < 10) {
                                                            if (gold >= researchCosts[researchCount]) {
                                                                spendGold(researchCosts[researchCount]);
                                                                fireResearched = true;
                                                                // researchCount counts every research bought, including
                                                                // the reward bonus, and it indexes the price table.
                                                                // Buying any research raises the price of all the
                                                                // others.
                                                                researchCount++;
                                                                baseLevel++;
                                                                // Each magic research adds 1 to baseLevel, and
                                                                // completing all three sets it to 8 whatever the sum
                                                                // was.
                                                                if (fireResearched && iceResearched && earthResearched) {
                                                                    baseLevel = 8;
                                                                }
                                                                setMessage("火焰魔法已研究完成", 255);
                                                                return;
                                                            }
                                                            setMessage("资金不足。", 16711680);
                                                            return;
                                                        }
                                                        // Once past index 9, the price doubles with each
                                                        // further purchase. For example, researchCount 10 costs
                                                        // researchCosts[9] and researchCount 12 costs
                                                        // researchCosts[9] * 8.
                                                        if (gold >= researchCosts[9] * power(2, researchCount - 9)) {
                                                            spendGold(researchCosts[9] * power(2, researchCount - 9));
                                                            fireResearched = true;
                                                            researchCount++;
                                                            baseLevel++;
                                                            if (fireResearched && iceResearched && earthResearched) {
                                                                baseLevel = 8;
                                                            }
                                                            setMessage("火焰魔法已研究完成", 255);
                                                            return;
                                                        }
                                                        setMessage("资金不足。", 16711680);
                                                        return;
                                                    case 1:
                                                        if (playSlot == 0 && chapter < 3 && mode != 10) {
                                                            setMessage("现在研究无法进行", 16711680);
                                                            return;
                                                        }
                                                        if (iceResearched) {
                                                            setMessage("研究已完成", 16711680);
                                                            return;
                                                        }
                                                        if (researchCount < 10) {
                                                            if (gold >= researchCosts[researchCount]) {
                                                                spendGold(researchCosts[researchCount]);
                                                                iceResearched = true;
                                                                researchCount++;
                                                                baseLevel++;
                                                                if (fireResearched && iceResearched && earthResearched) {
                                                                    baseLevel = 8;
                                                                }
                                                                setMessage("冰冻魔法已研究完成", 255);
                                                                return;
                                                            }
                                                            setMessage("资金不足。", 16711680);
                                                            return;
                                                        }
                                                        if (gold >= researchCosts[9] * power(2, researchCount - 9)) {
                                                            spendGold(researchCosts[9] * power(2, researchCount - 9));
                                                            iceResearched = true;
                                                            researchCount++;
                                                            baseLevel++;
                                                            if (fireResearched && iceResearched && earthResearched) {
                                                                baseLevel = 8;
                                                            }
                                                            setMessage("冰冻魔法已研究完成", 255);
                                                            return;
                                                        }
                                                        setMessage("资金不足。", 16711680);
                                                        return;
                                                    case 2:
                                                        if (playSlot == 0 && chapter < 3 && mode != 10) {
                                                            setMessage("现在研究无法进行", 16711680);
                                                            return;
                                                        }
                                                        if (earthResearched) {
                                                            setMessage("研究已完成", 16711680);
                                                            return;
                                                        }
                                                        if (researchCount < 10) {
                                                            if (gold >= researchCosts[researchCount]) {
                                                                spendGold(researchCosts[researchCount]);
                                                                earthResearched = true;
                                                                researchCount++;
                                                                baseLevel++;
                                                                if (fireResearched && iceResearched && earthResearched) {
                                                                    baseLevel = 8;
                                                                }
                                                                setMessage("大地魔法已研究完成", 255);
                                                                return;
                                                            }
                                                            setMessage("资金不足。", 16711680);
                                                            return;
                                                        }
                                                        if (gold >= researchCosts[9] * power(2, researchCount - 9)) {
                                                            spendGold(researchCosts[9] * power(2, researchCount - 9));
                                                            earthResearched = true;
                                                            researchCount++;
                                                            baseLevel++;
                                                            if (fireResearched && iceResearched && earthResearched) {
                                                                baseLevel = 8;
                                                            }
                                                            setMessage("大地魔法已研究完成", 255);
                                                            return;
                                                        }
                                                        setMessage("资金不足。", 16711680);
                                                        return;
                                                    // The reward research has no once-only flag and no
                                                    // chapter lock. It can be bought repeatedly, adding
                                                    // 5 to rewardBonus each time while still raising
                                                    // researchCount.
                                                    case 3:
                                                        if (researchCount < 10) {
                                                            if (gold >= researchCosts[researchCount]) {
                                                                spendGold(researchCosts[researchCount]);
                                                                rewardBonus += 5;
                                                                researchCount++;
                                                                setMessage("奖金额度提升", 255);
                                                                return;
                                                            }
                                                            setMessage("资金不足。", 16711680);
                                                            return;
                                                        }
                                                        if (gold >= researchCosts[9] * power(2, researchCount - 9)) {
                                                            spendGold(researchCosts[9] * power(2, researchCount - 9));
                                                            rewardBonus += 5;
                                                            researchCount++;
                                                            setMessage("奖金额度提升", 255);
                                                            return;
                                                        }
                                                        setMessage("资金不足。", 16711680);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                return;
                                            case 2:
                                                // Town repair: restores up to a tenth of the maximum at a tenth of that in gold
                                                if (cityHp == cityHpMax) {
                                                    setMessage("城镇不需要维护", 16711680);
                                                    return;
                                                }
                                                if (gold >= Math.min(cityHpMax - cityHp, cityHpMax / 10) / 10) {
                                                    spendGold(Math.min(cityHpMax - cityHp, cityHpMax / 10) / 10);
                                                    // cityDamage drops by the gold paid, not by the HP
                                                    // restored.
                                                    cityDamage -= Math.min(cityHpMax - cityHp, cityHpMax / 10) / 10;
                                                    // This line must stay last. All three lines above
                                                    // recompute the same min from cityHp, and raising
                                                    // cityHp first would make them see a smaller gap.
                                                    // Example: max 1000 and hp 950 restore 50 HP for 5
                                                    // gold; hp 500 restores 100 HP for 10 gold.
                                                    cityHp += Math.min(cityHpMax - cityHp, cityHpMax / 10);
                                                    setMessage("城镇维护完成", 255);
                                                    return;
                                                }
                                                setMessage("资金不足", 16711680);
                                                return;
                                            case 3:
                                                // Battle items, only while monsters are attacking
                                                switch (actionIndex) {
                                                    case 0:
                                                        // In story play, items 0 to 3 unlock from chapter 5
                                                        // and item 4 from chapter 7. With playSlot set, all
                                                        // of them are open.
                                                        if (playSlot == 0 && chapter < 5) {
                                                            setMessage("现在不能使用.", 16711680);
                                                            return;
                                                        }
                                                        // Items work only in gameMode 2, the attacking
                                                        // phase, and not once isItemUseBlocked reports the level
                                                        // as lost.
                                                        if (gameMode == 2) {
                                                            if (isItemUseBlocked()) {
                                                                setMessage("现在不能使用", 16711680);
                                                                return;
                                                            }
                                                            // All five items share the single price in
                                                            // itemPrice, so buying any item raises the price of
                                                            // every item.
                                                            if (gold >= itemPrice) {
                                                                spendGold(itemPrice);
                                                                itemPrice += 100;
                                                                // 999999 is the cap, so the price stops growing once
                                                                // it gets there.
                                                                if (itemPrice > 999999) {
                                                                    itemPrice = 999999;
                                                                }
                                                                // Items 0 to 3 each set their own flag and reset
                                                                // itemEffectTicks to 0. Item 1 also sets damageScale to 2,
                                                                // and item 3 sets killGoldMultiplier to 3.
                                                                itemEffectTicks = 0;
                                                                petrifyActive = true;
                                                                dialogType = 0;
                                                                if (gameMode == 1) {
                                                                    setSoftKeys(commandLabel, startLabel);
                                                                } else {
                                                                    setSoftKeys(commandLabel, blankKeyLabel);
                                                                }
                                                                currentTab = 0;
                                                                return;
                                                            }
                                                            setMessage("资金不足", 16711680);
                                                            return;
                                                        }
                                                        setMessage("没有怪物在进攻。", 16711680);
                                                        return;
                                                    case 1:
                                                        if (playSlot == 0 && chapter < 5) {
                                                            setMessage("现在不能使用", 16711680);
                                                            return;
                                                        }
                                                        if (gameMode == 2) {
                                                            if (isItemUseBlocked()) {
                                                                setMessage("现在不能使用", 16711680);
                                                                return;
                                                            }
                                                            if (gold >= itemPrice) {
                                                                spendGold(itemPrice);
                                                                itemPrice += 100;
                                                                if (itemPrice > 999999) {
                                                                    itemPrice = 999999;
                                                                }
                                                                rageActive = true;
                                                                damageScale = 2;
                                                                itemEffectTicks = 0;
                                                                dialogType = 0;
                                                                if (gameMode == 1) {
                                                                    setSoftKeys(commandLabel, startLabel);
                                                                } else {
                                                                    setSoftKeys(commandLabel, blankKeyLabel);
                                                                }
                                                                currentTab = 0;
                                                                return;
                                                            }
                                                            setMessage("资金不足。", 16711680);
                                                            return;
                                                        }
                                                        setMessage("没有怪物在进攻。", 16711680);
                                                        return;
                                                    case 2:
                                                        if (playSlot == 0 && chapter < 5) {
                                                            setMessage("现在不能使用", 16711680);
                                                            return;
                                                        }
                                                        if (gameMode == 2) {
                                                            if (isItemUseBlocked()) {
                                                                setMessage("现在不能使用", 16711680);
                                                                return;
                                                            }
                                                            if (gold >= itemPrice) {
                                                                spendGold(itemPrice);
                                                                itemPrice += 100;
                                                                if (itemPrice > 999999) {
                                                                    itemPrice = 999999;
                                                                }
                                                                shieldActive = true;
                                                                itemEffectTicks = 0;
                                                                dialogType = 0;
                                                                if (gameMode == 1) {
                                                                    setSoftKeys(commandLabel, startLabel);
                                                                } else {
                                                                    setSoftKeys(commandLabel, blankKeyLabel);
                                                                }
                                                                currentTab = 0;
                                                                return;
                                                            }
                                                            setMessage("资金不足", 16711680);
                                                            return;
                                                        }
                                                        setMessage("没有怪物在进攻。", 16711680);
                                                        return;
                                                    case 3:
                                                        if (playSlot == 0 && chapter < 5) {
                                                            setMessage("现在不能使用", 16711680);
                                                            return;
                                                        }
                                                        if (gameMode == 2) {
                                                            if (isItemUseBlocked()) {
                                                                setMessage("现在不能使用", 16711680);
                                                                return;
                                                            }
                                                            if (gold >= itemPrice) {
                                                                spendGold(itemPrice);
                                                                itemPrice += 100;
                                                                if (itemPrice > 999999) {
                                                                    itemPrice = 999999;
                                                                }
                                                                greedActive = true;
                                                                itemEffectTicks = 0;
                                                                killGoldMultiplier = 3;
                                                                dialogType = 0;
                                                                if (gameMode == 1) {
                                                                    setSoftKeys(commandLabel, startLabel);
                                                                } else {
                                                                    setSoftKeys(commandLabel, blankKeyLabel);
                                                                }
                                                                currentTab = 0;
                                                                return;
                                                            }
                                                            setMessage("资金不足", 16711680);
                                                            return;
                                                        }
                                                        setMessage("没有怪物在进攻。", 16711680);
                                                        return;
                                                    case 4:
                                                        if (playSlot == 0 && chapter < 7) {
                                                            setMessage("现在不能使用", 16711680);
                                                            return;
                                                        }
                                                        if (gameMode == 2) {
                                                            if (isItemUseBlocked()) {
                                                                setMessage("现在不能使用", 16711680);
                                                                return;
                                                            }
                                                            if (gold >= itemPrice) {
                                                                spendGold(itemPrice);
                                                                itemPrice += 100;
                                                                if (itemPrice > 999999) {
                                                                    itemPrice = 999999;
                                                                }
                                                                // Item 4 calls initMeteors instead of setting a flag.
                                                                initMeteors();
                                                                dialogType = 0;
                                                                if (gameMode == 1) {
                                                                    setSoftKeys(commandLabel, startLabel);
                                                                } else {
                                                                    setSoftKeys(commandLabel, blankKeyLabel);
                                                                }
                                                                currentTab = 0;
                                                                return;
                                                            }
                                                            setMessage("资金不足", 16711680);
                                                            return;
                                                        }
                                                        setMessage("没有怪物在进攻。", 16711680);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                return;
                                            case 4:
                                                {
                                                    int currentStage;
                                                    if (mode != 10) {
                                                        currentStage = this.stageIndex;
                                                    } else {
                                                        currentStage = endlessIndex;
                                                    }
                                                    switch (actionIndex) {
                                                        case 0:
                                                            if (gameMode == 1) {
                                                                setSoftKeys(commandLabel, startLabel);
                                                            } else {
                                                                setSoftKeys(commandLabel, blankKeyLabel);
                                                            }
                                                            dialogType = 0;
                                                            actionIndex = 0;
                                                            currentTab = 0;
                                                            return;
                                                        case 1:
                                                            // Toggle the music; the track follows the current stage
                                                            toggleState = (toggleState + 1) % 2;
                                                            if (toggleState == 1) {
                                                                stopSound();
                                                            } else if (gameMode == 2) {
                                                                // Only a switch back to toggleState 0 picks a track.
                                                                // Column 3 equal to 1 gives 5, else column 7 equal
                                                                // to 1 gives 4, else column 6 above 4 gives 3, else
                                                                // 2. Outside gameMode 2 it is always 1. The row is
                                                                // currentStage - 1, so stage numbers are 1-based
                                                                // here.
                                                                if (levelData[currentStage - 1][3] == 1) {
                                                                    if (toggleState == 0) {
                                                                        playMusic(5, 1000);
                                                                    }
                                                                } else if (levelData[currentStage - 1][7] == 1) {
                                                                    if (toggleState == 0) {
                                                                        playMusic(4, 1000);
                                                                    }
                                                                } else if (levelData[currentStage - 1][6] > 4) {
                                                                    if (toggleState == 0) {
                                                                        playMusic(3, 1000);
                                                                    }
                                                                } else if (toggleState == 0) {
                                                                    playMusic(2, 1000);
                                                                }
                                                            } else if (toggleState == 0) {
                                                                playMusic(1, 1000);
                                                            }
                                                            // The toggle is stored with the progress, so the
                                                            // choice survives a restart.
                                                            saveProgress();
                                                            return;
                                                        case 2:
                                                            dialogType = 0;
                                                            currentTab = 0;
                                                            actionIndex = 0;
                                                            helpTopic = 0;
                                                            helpPage = 0;
                                                            delayFrames = 6;
                                                            // Restarting clears the shared timers and keeps the
                                                            // current gameMode in the state change, unlike the
                                                            // exits that pass 0.
                                                            setState(2, gameMode);
                                                            return;
                                                        case 3:
                                                            // Quitting goes through the shared confirm prompt
                                                            // handled at the top of this overlay.
                                                            confirmPending = true;
                                                            return;
                                                        default:
                                                            return;
                                                    }
                                                }
                                            default:
                                                return;
                                        }
                                    case -4:
                                    case 54:
                                        actionIndex = 0;
                                        // There are five tabs: 0 closes the shop, 1 is research, 2
                                        // repair, 3 battle items and 4 system. Adding 4 modulo 5
                                        // steps back one tab without a negative remainder. The
                                        // entry index restarts at 0 on each tab change.
                                        currentTab = (currentTab + 1) % 5;
                                        if (currentTab == 0) {
                                            if (gameMode == 1) {
                                                setSoftKeys(confirmLabel, exitLabel);
                                                return;
                                            }
                                            setSoftKeys(confirmLabel, exitLabel);
                                            return;
                                        }
                                        setSoftKeys(selectLabel, exitLabel);
                                        return;
                                    case -3:
                                    case 52:
                                        actionIndex = 0;
                                        currentTab = (currentTab + 4) % 5;
                                        if (currentTab == 0) {
                                            if (gameMode == 1) {
                                                setSoftKeys(confirmLabel, exitLabel);
                                                return;
                                            }
                                            setSoftKeys(confirmLabel, exitLabel);
                                            return;
                                        }
                                        setSoftKeys(selectLabel, exitLabel);
                                        return;
                                    case -2:
                                        // Tabs 1 and 4 have four entries, which wrap with & 3. Tab
                                        // 3 has five, which wrap modulo 5. Tabs 0 and 2 have no
                                        // entries, so up and down do nothing there.
                                        if (currentTab != 1 && currentTab != 4) {
                                            if (currentTab == 3) {
                                                actionIndex = (actionIndex + 1) % 5;
                                                return;
                                            }
                                            break;
                                        }
                                        actionIndex = actionIndex + 1 & 3;
                                        return;
                                    case -1:
                                        if (currentTab != 1 && currentTab != 4) {
                                            if (currentTab == 3) {
                                                actionIndex = (actionIndex + 4) % 5;
                                                return;
                                            }
                                            break;
                                        }
                                        // (actionIndex + 3) & 3 steps back by one modulo 4, so 0
                                        // becomes 3.
                                        actionIndex = actionIndex + 3 & 3;
                                        return;
                                    default:
                                        break;
                                }
                                return;
                            }
                            // Info / upgrade overlay of a built tower
                            if (dialogType == 8) {
                                if (confirmPending) {
                                    switch (pressedKey) {
                                        case -8:
                                        case -7:
                                        case 48:
                                            confirmPending = false;
                                            return;
                                        case -6:
                                        case -5:
                                            confirmPending = false;
                                            if (confirmSelection == 1) {
                                                // Sell the tower for 75% of what was paid for it
                                                switch (units[this.activeUnit].level) {
                                                    case 1:
                                                        addGold(unitStats[units[this.activeUnit].kind][1] * 75 / 100);
                                                        break;
                                                    case 2:
                                                        addGold((unitStats[units[this.activeUnit].kind][1] + unitStats[units[this.activeUnit].kind][15]) * 75
                                                                / 100);
                                                        break;
                                                    case 3:
                                                        addGold((unitStats[units[this.activeUnit].kind][1] + unitStats[units[this.activeUnit].kind][15]
                                                                + unitStats[units[this.activeUnit].kind][16]) * 75 / 100);
                                                        break;
                                                    case 4:
                                                        addGold((unitStats[units[this.activeUnit].kind][1] + unitStats[units[this.activeUnit].kind][15]
                                                                + unitStats[units[this.activeUnit].kind][16] + unitStats[units[this.activeUnit].kind][17])
                                                                * 75 / 100);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // Close the gap in the tower list and renumber the grid cells
                                                for (int activeUnit = this.activeUnit; activeUnit < builtTowerCount - 1; activeUnit++) {
                                                    // This must run before the copy lines below. It
                                                    // reads the coordinates of slot activeUnit + 1,
                                                    // which are still the moving tower's own. Minus
                                                    // binds tighter than >>, so this is (x - 8) >> 4,
                                                    // the inverse of (cell << 4) + 8. For example, x =
                                                    // 56 gives cell 3.
                                                    grid[units[activeUnit + 1].x - 8 >> 4][units[activeUnit + 1].y - 8 >> 4] = 51 + activeUnit;
                                                    units[activeUnit].kind = units[activeUnit + 1].kind;
                                                    units[activeUnit].x = units[activeUnit + 1].x;
                                                    units[activeUnit].y = units[activeUnit + 1].y;
                                                    units[activeUnit].damage = units[activeUnit + 1].damage;
                                                    units[activeUnit].range = units[activeUnit + 1].range;
                                                    units[activeUnit].speed = units[activeUnit + 1].speed;
                                                    units[activeUnit].state = units[activeUnit + 1].state;
                                                    units[activeUnit].timer = units[activeUnit + 1].timer;
                                                    units[activeUnit].effect = units[activeUnit + 1].effect;
                                                    units[activeUnit].targetIndex = units[activeUnit + 1].targetIndex;
                                                    units[activeUnit].angle = units[activeUnit + 1].angle;
                                                    units[activeUnit].level = units[activeUnit + 1].level;
                                                    units[activeUnit].frame = units[activeUnit + 1].frame;
                                                    units[activeUnit].cooldown = units[activeUnit + 1].cooldown;
                                                }
                                                this.activeUnit = 0;
                                                // The sold tower's cell is found from the cursor,
                                                // not from the tower. This works because the overlay
                                                // can only be opened by pressing select with the
                                                // cursor on that cell. The cell goes back to 12, the
                                                // value the build code accepts as a free cell.
                                                grid[cursorX][cursorY] = 12;
                                                // The count drops only after the shift. The loop
                                                // bound builtTowerCount - 1 has to include the last
                                                // tower so it gets moved down. The last slot still
                                                // holds a copy of that tower, but it now lies past
                                                // the count.
                                                builtTowerCount--;
                                                dialogType = 0;
                                                if (gameMode == 1) {
                                                    setSoftKeys(commandLabel, startLabel);
                                                } else {
                                                    setSoftKeys(commandLabel, blankKeyLabel);
                                                }
                                            }
                                            confirmSelection = 0;
                                            break;
                                        case -4:
                                        case 54:
                                            confirmSelection = confirmSelection + 1 & 1;
                                            return;
                                        case -3:
                                        case 52:
                                            confirmSelection = confirmSelection + 1 & 1;
                                            return;
                                        default:
                                            break;
                                    }
                                    return;
                                }
                                switch (pressedKey) {
                                    case -8:
                                    case -7:
                                    case 48:
                                        dialogType = 0;
                                        if (gameMode == 1) {
                                            setSoftKeys(commandLabel, startLabel);
                                            return;
                                        }
                                        setSoftKeys(commandLabel, blankKeyLabel);
                                        return;
                                    case -6:
                                    case -5:
                                    case 53:
                                        // Upgrade the tower, or ask whether to sell it
                                        if (units[this.activeUnit].level < unitStats[units[this.activeUnit].kind][2] && currentTab == 0) {
                                            // The price of the next level is in column level + 14.
                                            // Level 1 reads column 15, level 2 reads 16 and level
                                            // 3 reads 17, the same columns the sell refund adds
                                            // up.
                                            if (gold >= unitStats[units[this.activeUnit].kind][units[this.activeUnit].level + 14]) {
                                                spendGold(unitStats[units[this.activeUnit].kind][units[this.activeUnit].level + 14]);
                                                // The level is raised before the stats are read, so
                                                // each stat comes from the new level's column.
                                                // Damage is level + 2, range level + 6, speed level
                                                // + 10 and effect level + 18. For example, going to
                                                // level 2 reads columns 4, 8, 12 and 20.
                                                units[this.activeUnit].level++;
                                                units[this.activeUnit].effect = unitStats[units[this.activeUnit].kind][units[this.activeUnit].level + 18];
                                                units[this.activeUnit].range = unitStats[units[this.activeUnit].kind][units[this.activeUnit].level + 6];
                                                units[this.activeUnit].damage = unitStats[units[this.activeUnit].kind][units[this.activeUnit].level + 2];
                                                units[this.activeUnit].speed = unitStats[units[this.activeUnit].kind][units[this.activeUnit].level + 10];
                                                dialogType = 0;
                                                if (gameMode == 1) {
                                                    setSoftKeys(commandLabel, startLabel);
                                                    return;
                                                }
                                                setSoftKeys(commandLabel, blankKeyLabel);
                                                return;
                                            }
                                            setMessage("金币不足", 16711680);
                                            return;
                                        }
                                        // Here the shared prompt confirms a sale of
                                        // units[this.activeUnit].
                                        confirmPending = true;
                                        break;
                                    case -2:
                                    case -1:
                                    case 50:
                                    case 56:
                                        if (units[this.activeUnit].level < unitStats[units[this.activeUnit].kind][2]) {
                                            // Plus binds tighter than &, so this toggles between
                                            // tabs 0 and 1. At the maximum level the tab can't
                                            // change, so select always leads to the sell prompt.
                                            currentTab = currentTab + 1 & 1;
                                            return;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            }
                            int found = 0;
                            switch (pressedKey) {
                                case -8:
                                    if (placingType == 0) {
                                        switch (gameMode) {
                                            case 1:
                                                setSoftKeys(confirmLabel, exitLabel);
                                                currentTab = 0;
                                                break;
                                            case 2:
                                                setSoftKeys(blankKeyLabel, exitLabel);
                                                currentTab = 0;
                                                break;
                                            default:
                                                break;
                                        }
                                        dialogType = 7;
                                        return;
                                    }
                                    placingType = 0;
                                    if (gameMode == 1) {
                                        setSoftKeys(commandLabel, startLabel);
                                        return;
                                    }
                                    setSoftKeys(commandLabel, blankKeyLabel);
                                    break;
                                case -7:
                                    if (placingType == 0 && pressedKey == -7) {
                                        // Only in gameMode 1, and only while tutorialStep is 0,
                                        // does -7 stop the music and set tutorialStep to 1. After
                                        // that the handler ignores keys in play.
                                        if (gameMode == 1 && tutorialStep == 0) {
                                            stopSound();
                                            tutorialStep = 1;
                                            setSoftKeys(commandLabel, blankKeyLabel);
                                            return;
                                        }
                                        break;
                                    }
                                    placingType = 0;
                                    if (gameMode == 1) {
                                        setSoftKeys(commandLabel, startLabel);
                                        return;
                                    }
                                    setSoftKeys(commandLabel, blankKeyLabel);
                                    return;
                                case -6:
                                    // The shop opens only when not placing. While placing, -6 does
                                    // nothing.
                                    if (placingType == 0) {
                                        switch (gameMode) {
                                            case 1:
                                                setSoftKeys(confirmLabel, exitLabel);
                                                currentTab = 0;
                                                break;
                                            case 2:
                                                setSoftKeys(confirmLabel, exitLabel);
                                                currentTab = 0;
                                                break;
                                            default:
                                                break;
                                        }
                                        dialogType = 7;
                                        return;
                                    }
                                    break;
                                case -5:
                                case 53:
                                    // Build the chosen tower on a free cell (grid value 12)
                                    if (placingType > 0 && grid[cursorX][cursorY] == 12) {
                                        if (gold >= unitStats[placingType - 1][1]) {
                                            // At most 150 towers fit, so tower cell values stay
                                            // within 51..200 and never reach the free-cell value
                                            // 12 or the other low values.
                                            if (builtTowerCount < 150) {
                                                // Magic towers need their research first
                                                if (placingType >= 4 && (placingType != 4 || !fireResearched) && (placingType != 5 || !iceResearched) && (placingType != 6 || !earthResearched)
                                                        && (placingType != 7 || !fireResearched || !iceResearched || !earthResearched)
                                                        && (placingType != 8 || !fireResearched || !iceResearched || !earthResearched)) {
                                                    break;
                                                }
                                                spendGold(unitStats[placingType - 1][1]);
                                                // The new tower takes the next free index, and its
                                                // cell records 51 plus that index. It is placed at
                                                // the centre of its 16-pixel cell, so cell (3, 5)
                                                // gives pixel (56, 88). Its stats come from row
                                                // placingType - 1 of unitStats, the same row used for
                                                // its price.
                                                grid[cursorX][cursorY] = 51 + builtTowerCount;
                                                initTower(builtTowerCount, placingType - 1, (cursorX << 4) + 8, (cursorY << 4) + 8, unitStats[placingType - 1][3],
                                                        unitStats[placingType - 1][7], unitStats[placingType - 1][11], unitStats[placingType - 1][18], unitStats[placingType - 1][19],
                                                        unitStats[placingType - 1][23], unitStats[placingType - 1][24], icons[placingType - 1].getWidth(),
                                                        icons[placingType - 1].getHeight());
                                                builtTowerCount++;
                                                // Remembers the type just built, so the next select
                                                // on an empty cell starts placing the same type
                                                // again.
                                                lastBuiltType = placingType;
                                                placingType = 0;
                                                if (gameMode == 1) {
                                                    setSoftKeys(commandLabel, startLabel);
                                                    return;
                                                }
                                                setSoftKeys(commandLabel, blankKeyLabel);
                                                return;
                                            }
                                            setMessage("最多可以建150座塔。", 16711680);
                                            return;
                                        }
                                        setMessage("没有足够的钱", 16711680);
                                        return;
                                    }
                                    // A cell that is neither free nor a tower refuses the build
                                    // with a message.
                                    if (placingType > 0 && grid[cursorX][cursorY] != 12) {
                                        setMessage("该位置不能建塔", 16711680);
                                        return;
                                    }
                                    // Grid values from 51 on are indices of built towers
                                    if (placingType == 0 && grid[cursorX][cursorY] >= 51) {
                                        currentTab = 0;
                                        this.activeUnit = grid[cursorX][cursorY] - 51;
                                        dialogType = 8;
                                        return;
                                    }
                                    // An empty cell starts placing the type built last, or type 1
                                    // if none was built yet. hintTimer is set to 10 here and
                                    // cleared by every key press.
                                    if (lastBuiltType == 0) {
                                        placingType = 1;
                                    } else {
                                        placingType = lastBuiltType;
                                    }
                                    hintTimer = 10;
                                    setSoftKeys(blankKeyLabel, exitLabel);
                                    return;
                                case -4:
                                    // The animation restarts at index 1 only when the direction
                                    // changes. Holding the same direction doesn't reset it.
                                    if (heldDirection != 2) {
                                        repeatTicks = 1;
                                        heldDirection = 2;
                                    }
                                    // The cursor wraps on a 20 by 20 grid. Adding 20 before
                                    // subtracting 1 keeps the remainder non-negative, so 0 steps
                                    // back to 19.
                                    cursorX = (cursorX + 1) % 20;
                                    clampCamera();
                                    return;
                                case -3:
                                    if (heldDirection != 1) {
                                        repeatTicks = 1;
                                        heldDirection = 1;
                                    }
                                    cursorX = (cursorX + 20 - 1) % 20;
                                    clampCamera();
                                    return;
                                case -2:
                                    if (heldDirection != 4) {
                                        repeatTicks = 1;
                                        heldDirection = 4;
                                    }
                                    cursorY = (cursorY + 1) % 20;
                                    clampCamera();
                                    return;
                                case -1:
                                    if (heldDirection != 3) {
                                        repeatTicks = 1;
                                        heldDirection = 3;
                                    }
                                    cursorY = (cursorY + 20 - 1) % 20;
                                    clampCamera();
                                    return;
                                // '#' (35) works only while cheatsEnabled. It raises chapter,
                                // clearedCount and bestLevel by one each, stops each at 10, saves,
                                // and leaves to state 2.
                                case 35:
                                    if (cheatsEnabled) {
                                        if (chapter < 10) {
                                            chapter++;
                                        }
                                        if (clearedCount < 10) {
                                            clearedCount++;
                                        }
                                        if (bestLevel < 10) {
                                            bestLevel++;
                                        }
                                        saveProgress();
                                        delayFrames = 5;
                                        setState(2, 0);
                                        dialogType = 0;
                                        currentTab = 0;
                                        return;
                                    }
                                    break;
                                // '*' (42) adds 1000 gold with no cap, but only while cheatsEnabled.
                                case 42:
                                    if (cheatsEnabled) {
                                        gold += 1000;
                                        return;
                                    }
                                    break;
                                case 49:
                                    // Previous tower type that is available
                                    while (true) {
                                        if (found != 0) {
                                            hintTimer = 10;
                                            return;
                                        }
                                        placingType--;
                                        if (placingType < 1) {
                                            placingType = 8;
                                        }
                                        switch (placingType) {
                                            case 1:
                                            case 2:
                                            case 3:
                                                found = 1;
                                                continue;
                                            case 4:
                                                if (fireResearched) {
                                                    found = 1;
                                                    continue;
                                                }
                                                found = 0;
                                                continue;
                                            case 5:
                                                if (iceResearched) {
                                                    found = 1;
                                                    continue;
                                                }
                                                found = 0;
                                                continue;
                                            case 6:
                                                if (earthResearched) {
                                                    found = 1;
                                                    continue;
                                                }
                                                found = 0;
                                                continue;
                                            case 7:
                                            case 8:
                                                // In story play, types 7 and 8 are skipped before
                                                // chapter 6. They are also skipped until all three
                                                // magic researches are done.
                                                if (playSlot == 0 && chapter < 6) {
                                                    found = 0;
                                                    continue;
                                                }
                                                if (fireResearched && iceResearched && earthResearched) {
                                                    found = 1;
                                                    continue;
                                                }
                                                found = 0;
                                                continue;
                                            default:
                                                continue;
                                        }
                                    }
                                case 51:
                                    // Next tower type that is available
                                    while (true) {
                                        if (found != 0) {
                                            hintTimer = 10;
                                            return;
                                        }
                                        placingType++;
                                        if (placingType > 8) {
                                            placingType = 1;
                                        }
                                        switch (placingType) {
                                            case 1:
                                            case 2:
                                            case 3:
                                                found = 1;
                                                continue;
                                            case 4:
                                                if (fireResearched) {
                                                    found = 1;
                                                    continue;
                                                }
                                                found = 0;
                                                continue;
                                            case 5:
                                                if (iceResearched) {
                                                    found = 1;
                                                    continue;
                                                }
                                                found = 0;
                                                continue;
                                            case 6:
                                                if (earthResearched) {
                                                    found = 1;
                                                    continue;
                                                }
                                                found = 0;
                                                continue;
                                            case 7:
                                            case 8:
                                                if (playSlot == 0 && chapter < 6) {
                                                    found = 0;
                                                    continue;
                                                }
                                                if (fireResearched && iceResearched && earthResearched) {
                                                    found = 1;
                                                    continue;
                                                }
                                                found = 0;
                                                continue;
                                            default:
                                                continue;
                                        }
                                    }
                                default:
                                    break;
                            }
                            return;
                        }
                        break;
                    case 3:
                        switch (pressedKey) {
                            case -8:
                            case -6:
                            case -5:
                                // Keys are ignored until stateTicks passes 10, which guards
                                // against a key held from the previous screen.
                                if (stateTicks > 10) {
                                    switch (playSlot) {
                                        case 0:
                                            // chapter is 11 only after chapter 10 has been
                                            // cleared. In mode 10 this instead adds 100000 to
                                            // endlessRunScore, keeps it in bestScores[10] and saves.
                                            if (chapter == 11) {
                                                bonusWon = false;
                                                if (mode != 10) {
                                                    delayFrames = 17;
                                                    setState(2, 0);
                                                    setSoftKeys(blankKeyLabel, skipLabel);
                                                    return;
                                                }
                                                endlessRunScore += 100000;
                                                if (bestScores[10] < endlessRunScore) {
                                                    bestScores[10] = endlessRunScore;
                                                }
                                                dialogType = 0;
                                                currentTab = 0;
                                                delayFrames = 5;
                                                menuSelection = 0;
                                                saveProgress();
                                                setState(2, 0);
                                                return;
                                            }
                                            // Each ending passes its own delayFrames value to
                                            // state 2: 17 after the last chapter, 15 for other
                                            // story chapters and 12 for challenge play.
                                            bonusWon = false;
                                            delayFrames = 15;
                                            setState(2, 0);
                                            setSoftKeys(confirmLabel, blankKeyLabel);
                                            return;
                                        case 1:
                                            bonusWon = false;
                                            delayFrames = 12;
                                            setState(2, 0);
                                            setSoftKeys(selectLabel, blankKeyLabel);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    case 4:
                        switch (pressedKey) {
                            case -7:
                            case 51:
                                dialogType = 0;
                                currentTab = 0;
                                delayFrames = 5;
                                // Quitting from gameMode 4 stores the best score in the same slots
                                // used on clearing a level, then saves.
                                if (mode != 10) {
                                    if (bestScores[chapter - 1] < currentScore) {
                                        bestScores[chapter - 1] = currentScore;
                                    }
                                } else if (bestScores[10] < endlessRunScore) {
                                    bestScores[10] = endlessRunScore;
                                }
                                saveProgress();
                                setState(2, 0);
                                return;
                            case -6:
                            case 49:
                                switch (playSlot) {
                                    case 0:
                                        // Retry sets resumeFromSave to 1 only when storySlotSaved (story) or
                                        // challengeSlotSaved (challenge) is above 0. It leaves for state 2
                                        // with delayFrames 16.
                                        if (storySlotSaved > 0) {
                                            resumeFromSave = 1;
                                        }
                                        break;
                                    case 1:
                                        if (challengeSlotSaved > 0) {
                                            resumeFromSave = 1;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                delayFrames = 16;
                                setState(2, 0);
                                return;
                            default:
                                return;
                        }
                    default:
                        break;
                }
                return;
        }
    }
    int stepCount = 0;

    private int initialGold = 0;
    private int meteorsPerStrike = 0;
    private int meteorDamage = 0;

    protected int lastScreen;
    private int killCount2 = 0;
    private int endWave = 0;
    String resourceName;
    private Image monsterPortrait;
    private int mapStyle;

    public void resetMovement(int value) {
        switch (gameMode) {
            case 1:
            case 2:
                heldDirection = 0;
                repeatTicks = 0;
                clampCamera();
                break;
        }
    }

    public static final int MODE_EDIT = 1;

    private void drawMessageBar(Graphics graphics, int color) {
        setDrawColor(graphics, color);
        graphics.fillRect(0, 153, 240, 22);
        setRgb(graphics, 0, 0, 0);
        graphics.drawLine(0, 152, 240, 152);
        graphics.drawLine(0, 174, 240, 174);
        TextRenderer.drawText(graphics, messageText, 120, 152, 1);
    }

    private void drawConfirmDialog(Graphics graphics) {
        setDrawColor(graphics, 0);
        graphics.fillRect(0, 140, 240, 50);
        setDrawColor(graphics, 16777215);
        switch (dialogType) {
            case 7:
                TextRenderer.drawText(graphics, "结束游戏回到主菜单吗?", 120, 145, 1);
                break;
            case 8:
                TextRenderer.drawText(graphics, "是否进行出售?", 120, 145, 1);
                break;
        }
        // confirmSelection 1 highlights the left choice and 0 highlights the right. Dialog types other
        // than 7 and 8 draw no prompt.
        if (confirmSelection == 1) {
            setDrawColor(graphics, 16767744);
        } else {
            setDrawColor(graphics, 16777215);
        }
        TextRenderer.drawText(graphics, "是", 90, 165, 1);
        if (confirmSelection == 0) {
            setDrawColor(graphics, 16767744);
        } else {
            setDrawColor(graphics, 16777215);
        }
        TextRenderer.drawText(graphics, "否", 150, 165, 1);
    }

    private void setMessage(String text, int color) {
        messageText = text;
        messageColor = color;
        messageShown = true;
    }

    private void clearCellGrid() {
        for (int row = 0; row < 20; row++) {
            for (int col = 0; col < 20; col++) {
                // cellGrid must be at least 20 by 20.
                cellGrid[row][col] = 0;
            }
        }
    }

    private void loadLevelData(int type, int index) {
        InputStream stream = null;
        int offset = 0;
        try {
            // Any other type leaves stream null. The resulting exception is caught and printed,
            // and levelData keeps its previous contents.
            switch (type) {
                case 0:
                    stream = getClass().getResourceAsStream(
                            new StringBuffer().append("story_data_").append(index).append(".td").toString());
                    break;
                case 1:
                    stream = getClass().getResourceAsStream(
                            new StringBuffer().append("custom_data_").append(index).append(".td").toString());
                    break;
                case 2:
                    stream = getClass().getResourceAsStream("usemap_data.td");
                    break;
            }
            byte[] data = new byte[0x1000];
            // One read may return only part of the file, so it reads until the end.
            for (int got = 0, n; got < data.length && (n = stream.read(data, got, data.length - got)) > 0; got += n) {
            }
            stream.close();
            // The file layout is a 2-byte entry count, a 4-byte maximum city HP, then per entry 10
            // fields. Field 1 is 4 bytes and the others are 2 bytes, so each entry takes 22 bytes,
            // and the 4096-byte buffer holds up to 185 entries. Entries are used 1-based as
            // levelData[stage - 1].
            int entryCount = readShort(data[offset++], data[offset++]);
            targetStage = entryCount;
            cityHpMax = readInt(data[offset++], data[offset++], data[offset++], data[offset++]);
            // The current city HP is only refilled when resumeFromSave is 0. Otherwise it carries over.
            if (resumeFromSave == 0) {
                cityHp = cityHpMax;
            }
            levelData = new int[entryCount][10];
            for (int row = 0; row < entryCount; row++) {
                for (int col = 0; col < 10; col++) {
                    if (col == 1) {
                        levelData[row][col] = readInt(data[offset++], data[offset++], data[offset++], data[offset++]);
                    } else {
                        levelData[row][col] = readShort(data[offset++], data[offset++]);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadMap(int mapSet, int mapIndex) {
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream(
                    new StringBuffer().append("map_").append(mapSet).append("_").append(mapIndex).append(".td")
                            .toString());
            byte[] data = new byte[1000];
            for (int got = 0, n; got < data.length && (n = resourceAsStream.read(data, got, data.length - got)) > 0; got += n) {
            }
            resourceAsStream.close();

            // The map header is 7 bytes, followed by 400 tile bytes stored row by row. The tiles
            // are written into grid[x][y], so the first index is the column.
            mapStyle = readSignedByte(data[0]);
            enemiesLoop = readSignedByte(data[1]) == 0;
            anchorX = readSignedByte(data[2]);
            anchorY = readSignedByte(data[3]);
            exitX = readSignedByte(data[4]);
            exitY = readSignedByte(data[5]);
            spawnDirection = readSignedByte(data[6]);
            for (int y = 0; y < 20; y++) {
                for (int x = 0; x < 20; x++) {
                    grid[x][y] = readUnsignedByte(data[y * 20 + x + 7]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These run even when loading failed, and multiply the header values by 16, so an anchor
        // of 3 becomes 48.
        anchorX <<= 4;
        anchorY <<= 4;
        exitX <<= 4;
        exitY <<= 4;

        buildCellList();
    }

    Image backgroundImage;

    private void loadMapImage(int index) {
        backgroundImage = loadImage(
                new StringBuffer().append("map/map").append(index).toString(),
                -1, 0, ".png", 0, backgroundImage);
    }

    public Image loadImage(String path) {
        try {
            return loadResourceImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public void updateInGame() {
        switch (gameMode) {
            case 0:
                setState(16, 1);
                if (tipPage > 0) {
                    setSoftKeys(confirmLabel, blankKeyLabel);
                } else {
                    dialogType = 7;
                    setSoftKeys(confirmLabel, exitLabel);
                }

                for (int i = 0; i < builtTowerCount; i++) {
                    units[i].firing = false;
                    units[i].cooldown = 0;
                }
                break;
            case 1:
                if (repeatTicks > 0) {
                    repeatTicks++;
                }
                if (repeatTicks > 3) {
                    moveCursor();
                }

                for (int i = 0; i < activeEntityCount; i++) {
                    // lastBuiltType only advances inside 100 to 119 and stops at 120.
                    if (enemies[i].state > 99 && enemies[i].state < 120) {
                        enemies[i].state++;
                    }
                }
                break;
            case 2:
                try {
                    // Once repeatTicks is started it counts every tick. After three ticks the held
                    // direction repeats each tick.
                    if (repeatTicks > 0) {
                        repeatTicks++;
                    }
                    if (repeatTicks > 3) {
                        moveCursor();
                    }
                    // Dialog 7 stops the simulation for this tick. This break leaves the switch,
                    // not just the try block.
                    if (dialogType == 7) {
                        stateTicks = 0;
                        break;
                    }
                    if (hintTimer < 30) {
                        hintTimer++;
                    }
                    updateEnemies();
                    applyShotEffects();
                    updateShots();
                    updateTowers();
                    if (meteorActive) {
                        updateMeteors();
                    }
                    // Only one timed effect advances per tick, in this priority order, and they
                    // all share itemEffectTicks.
                    if (shieldActive) {
                        if (itemEffectTicks >= 50) {
                            shieldActive = false;
                        }
                        itemEffectTicks++;
                    } else if (petrifyActive) {
                        if (itemEffectTicks >= 50) {
                            petrifyActive = false;
                        }
                        itemEffectTicks++;
                    } else if (rageActive) {
                        if (itemEffectTicks >= 100) {
                            rageActive = false;
                            damageScale = 1;
                        }
                        itemEffectTicks++;
                    } else if (greedActive) {
                        if (itemEffectTicks >= 100) {
                            greedActive = false;
                            killGoldMultiplier = 1;
                        }
                        itemEffectTicks++;
                    }
                    startNextWave();
                } catch (Exception e) {
                    System.out.println(
                            new StringBuffer().append("debugCnt=").append(debugCounter).toString());
                    break;
                }
                break;
        }
    }

    private boolean hasNorthwestBase;

    /**
     * Returns true when any effect flag is set, or when field 3 of the current entry is at most 2.
     * Endless mode (mode 10) uses endlessIndex instead of stageIndex.
     */
    private boolean isItemUseBlocked() {
        boolean result = false;
        if (meteorActive) {
            result = true;
        }
        if (shieldActive) {
            result = true;
        }
        if (petrifyActive) {
            result = true;
        }
        if (rageActive) {
            result = true;
        }
        if (greedActive) {
            result = true;
        }
        if (mode != 10) {
            if (levelData[stageIndex - 1][3] <= 2) {
                result = true;
            }
        } else if (levelData[endlessIndex - 1][3] <= 2) {
            result = true;
        }

        return result;
    }

    private void moveCursor() {
        switch (heldDirection) {
            case 1:
                // Adding 20-1 before the modulo keeps the operand non-negative, so the cursor
                // wraps from 0 to 19 instead of going negative. Values 1 to 4 move left, right, up
                // and down.
                cursorX = (cursorX + 20 - 1) % 20;
                break;
            case 2:
                cursorX = (cursorX + 1) % 20;
                break;
            case 3:
                cursorY = (cursorY + 20 - 1) % 20;
                break;
            case 4:
                cursorY = (cursorY + 1) % 20;
                break;
        }
    }

    /**
     * Centres the cursor cell, then clamps so the 20-cell board always covers the view. With
     * cellSize 12 and a view of 240, both bounds are 0, so the camera stays at 0.
     */
    private void clampCamera() {
        cameraX = viewWidth / 2 - cursorX * cellSize;
        cameraY = viewHeight / 2 - cursorY * cellSize;
        if (cameraX > 0) {
            cameraX = 0;
        }
        if (cameraY > 0) {
            cameraY = 0;
        }
        if (cameraX < viewWidth - 20 * cellSize) {
            cameraX = viewWidth - 20 * cellSize;
        }
        if (cameraY < viewHeight - 20 * cellSize) {
            cameraY = viewHeight - 20 * cellSize;
        }
    }

    /**
     * Tests whether a circle of radius around (px,py) touches the segment. The first four checks
     * reject points outside the segment's bounding box widened by radius, and an axis where both
     * ends are equal gets no box check. The last test divides the absolute cross product by the
     * rounded segment length to get the perpendicular distance in whole units. For the segment
     * (0,0)-(10,0), the point (5,3) and radius 4, this is 30/10=3, which is below 4, so it returns
     * true.
     */
    private boolean intersectsLine(int x1, int y1, int x2, int y2, int px, int py, int radius) {
        if (x1 > x2 && (px + radius < x2 || px - radius > x1)) {
            return false;
        }
        if (x1 < x2 && (px - radius > x2 || px + radius < x1)) {
            return false;
        }
        if (y1 > y2 && (py + radius < y2 || py - radius > y1)) {
            return false;
        }
        if (y1 < y2 && (py - radius > y2 || py + radius < y1)) {
            return false;
        }
        if (Math.abs((y2 - y1) * px - (x2 - x1) * py - x1 * y2 + y1 * x2)
                / isqrt((y2 - y1) * (y2 - y1) + (x2 - x1) * (x2 - x1)) < radius) {
            return true;
        }
        return false;
    }

    /**
     * Returns the integer square root rounded to the nearest whole number, with ties going to the
     * lower root. The scan starts at 128 once value reaches 128 squared, because the root cannot
     * be smaller. For 20 the loop stops at 5, and 25-20=5 is not below 20-16=4, so it returns 4.
     * For 22 it returns 5. For 0 it returns 0.
     */
    private static final int isqrt(int value) {
        int root;
        if (value < 16384) { // value < 128^2
            root = 0;
        } else {
            root = 128;
        }

        while (root * root <= value) {
            root++;
        }

        if (root * root - value < value - (root - 1) * (root - 1)) {
            return root;
        } else {
            return root - 1;
        }
    }

    private void initLayout() {
        viewWidth = 240;
        viewHeight = 240;
        cellSize = 12;
        previewCellSize = 12;
        // The view is never larger than the 20-cell board. With the values set above,
        // layoutHeight=58+240+22=320, layoutTop=0, offsetX=0 and offsetY=52.
        if (viewWidth > 20 * cellSize) {
            viewWidth = 20 * cellSize;
        }
        if (viewHeight > 20 * cellSize) {
            viewHeight = 20 * cellSize;
        }
        layoutHeight = 58 + viewHeight + 22;
        layoutTop = ((320 - layoutHeight) >> 1);
        System.out.println(
                new StringBuffer().append("nGameScreenSizeY==").append(layoutHeight).toString());
        if (layoutTop < 0) {
            layoutTop = 0;
        }
        if (layoutHeight > 320) {
            layoutHeight = 320;
            viewHeight = 240;
        }
        offsetX = ((240 - viewWidth) >> 1);
        offsetY = layoutTop + 58;
        offsetY -= 6;

        if (viewWidth > 240) {
            viewWidth = 240;
            offsetX = 0;
        }
        dialogX = 42;
        dialogY = 60;
        boardX = offsetX;
        boardY = 20;
    }

    private void loadVariables() {
        try {
            InputStream resourceAsStream = getClass()
                    .getResourceAsStream("variables.td");
            byte[] data = new byte[1000];
            for (int got = 0, n; got < data.length && (n = resourceAsStream.read(data, got, data.length - got)) > 0; got += n) {
            }
            resourceAsStream.close();
            // Bytes 0 to 19 hold the ten research costs as shorts. The seven single values follow
            // at bytes 20 to 33.
            for (int i = 0; i < 10; i++) {
                researchCosts[i] = readShort(data[i << 1], data[(i << 1) + 1]);
            }
            initialGold = readShort(data[20], data[21]);
            meteorDamage = readShort(data[22], data[23]);
            meteorsPerStrike = readShort(data[24], data[25]);
            initialCount = readShort(data[26], data[27]);
            enemyCount = readShort(data[28], data[29]);
            killCount2 = readShort(data[30], data[31]);
            endWave = readShort(data[32], data[33]);
            initialCount = 128;
            enemyCount = 60000;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void loadTowerData() {
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream(
                    "tower.td");
            byte[] data = new byte[1000];
            for (int got = 0, n; got < data.length && (n = resourceAsStream.read(data, got, data.length - got)) > 0; got += n) {
            }
            resourceAsStream.close();

            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 25; j++) {
                    // Shift binds looser than + and *, so this is (i*25+j)*2. The table covers 8
                    // rows of 25 shorts, 400 bytes in all.
                    unitStats[i][j] = readShort(data[i * 25 + j << 1],
                            data[(i * 25 + j << 1) + 1]);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void buildWaveInfo() {
        int index;

        // Indexes of 35 or more are reduced by 35 once.
        if ((index = monsterTable[waveMonsterKind][0]) >= 35) {
            index -= 35;
        }
        monsterPortrait = loadImage("ma_/ma_", index, 34, ".png", 0, monsterPortrait);
        int stage;
        if (mode != 10) {
            stage = stageIndex;
        } else {
            stage = endlessIndex;
        }

        if (levelData[stage - 1][7] == 0) {
            waveTraitsText = "步兵";
        } else {
            waveTraitsText = "空军";
        }

        // A field 6 value of exactly 4 adds neither speed suffix.
        if (levelData[stage - 1][6] > 4) {
            waveTraitsText = new StringBuffer().append(waveTraitsText).append("/ 快速").toString();
        }

        if (levelData[stage - 1][6] < 4) {
            waveTraitsText = new StringBuffer().append(waveTraitsText).append("/ 迟缓").toString();
        }

        if (levelData[stage - 1][3] <= 2) {
            waveTraitsText = new StringBuffer().append(waveTraitsText).append("/ 首领").toString();
        }

        // Field 9 is a percentage. At 100 the fixed text is used, and a field 8 outside 0 to 6
        // keeps the previous title.
        switch (levelData[stage - 1][8]) {
            case 0:
                waveImmunityText = "属性 ： 无";
                break;
            case 1:
                if (levelData[stage - 1][9] == 100) {
                    waveImmunityText = "物理攻击无效";
                } else {
                    waveImmunityText = new StringBuffer().append("物理攻击")
                            .append(levelData[stage - 1][9])
                            .append("%无效").toString();
                }
                break;
            case 2:
                if (levelData[stage - 1][9] == 100) {
                    waveImmunityText = "火魔法攻击无效";
                } else {
                    waveImmunityText = new StringBuffer().append("火魔法")
                            .append(levelData[stage - 1][9])
                            .append("%无效")
                            .toString();
                }
                break;
            case 3:
                if (levelData[stage - 1][9] == 100) {
                    waveImmunityText = "冷冻魔法攻击无效";
                } else {
                    waveImmunityText = new StringBuffer().append("冷冻魔法")
                            .append(levelData[stage - 1][9]).append("%无效")
                            .toString();
                }
                break;
            case 4:
                if (levelData[stage - 1][9] == 100) {
                    waveImmunityText = "大地魔法攻击無効";
                } else {
                    waveImmunityText = new StringBuffer().append("大地魔法")
                            .append(levelData[stage - 1][9])
                            .append("%无效").toString();
                }
                break;
            case 5:
                if (levelData[stage - 1][9] == 100) {
                    waveImmunityText = "风魔法攻击无效無効";
                } else {
                    waveImmunityText = new StringBuffer().append("风魔法")
                            .append(levelData[stage - 1][9]).append("%无效")
                            .toString();
                }
                break;
            case 6:
                if (levelData[stage - 1][9] == 100) {
                    waveImmunityText = "雷魔法攻击无效";
                } else {
                    waveImmunityText = new StringBuffer().append("雷魔法")
                            .append(levelData[stage - 1][9]).append("%无效")
                            .toString();
                }
                break;
        }
    }

    /**
     * Bytes above 128 map to negative values, and 128 itself stays 128, so results range from -127
     * to 128.
     */
    private int readSignedByte(byte value) {
        if ((value & 0xff) > 128) {
            return -(256 - (value & 0xff));
        } else {
            return value & 0xff;
        }
    }

    private int readUnsignedByte(byte value) {
        return (value & 0xff);
    }

    /**
     * Reads a big-endian 16-bit value. A high byte above 128 gives a negative result, while a high
     * byte of exactly 128 stays positive. So 0xFF,0xFE gives -2, and 0x80,0x00 gives 32768.
     */
    private int readShort(byte high, byte low) {
        if ((high & 0xff) > 128) {
            return -(65536 - (((high & 0xff) << 8) + (low & 0xff)));
        } else {
            return ((high & 0xff) << 8) + (low & 0xff);
        }
    }

    private int readInt(byte b1, byte b2, byte b3, byte b4) {
        return ((b1 & 0xff) << 24) + ((b2 & 0xff) << 16) + ((b3 & 0xff) << 8)
                + (b4 & 0xff);
    }

    private void loadEnemySheet(int index) {
        // Index 67 becomes 32.
        if (index >= 35) {
            index -= 35;
        }
        iconImages[0] = loadImage("md_/md_", index, 34, ".png", 0, iconImages[0]);
        if (index >= 35) {
            index -= 35;
        }
        ImageUtil.setImage(iconImages[0]);
        ImageUtil.prepare(iconImages[0]);
    }

    private void updateEnemySheet() {
        switch (gameState) {
            case 12:
                loadEnemySheet(0);
                break;
            case 14:
                loadEnemySheet(67);
                break;
            default:
                loadEnemySheet(monsterTable[waveMonsterKind][0]);
                break;
        }

    }

    private void spawnEnemies() {
        int stage;
        if (mode != 10) {
            stage = stageIndex;
        } else {
            stage = endlessIndex;
        }

        activeEntityCount = (enemiesLeft = levelData[stage - 1][3]);

        int x = 0;
        int y = 0;
        int type = levelData[stage - 1][7];
        int armor = levelData[stage - 1][8];
        int immunePercent = levelData[stage - 1][9];
        int speed = levelData[stage - 1][6];

        // Unit i starts i random gaps from the anchor along spawnDirection, so unit 0 sits on the
        // anchor. Vertical gaps are 22 to 44 and horizontal gaps are 22 to 26. A spawnDirection
        // outside 0 to 3 leaves every unit at (0,0).
        for (int i = 0; i < activeEntityCount; i++) {
            int jitterX = randomRange(-4, 4);
            int jitterY = randomRange(-4, 4);
            switch (spawnDirection) {
                case 0:
                    x = anchorX;
                    y = anchorY - i * randomRange(22, 44);
                    break;
                case 1:
                    x = anchorX - i * randomRange(22, 26);
                    y = anchorY;
                    break;
                case 2:
                    x = anchorX;
                    y = anchorY + i * randomRange(22, 44);
                    break;
                case 3:
                    x = anchorX + i * randomRange(22, 26);
                    y = anchorY;
                    break;
            }

            // Field 0 minus 2 indexes monsterTable, so field 0 must be at least 2.
            initEnemy(i, levelData[stage - 1][0] - 2, speed, monsterTable[levelData[stage - 1][0] - 2][5], x, y, jitterX, jitterY, spawnDirection, levelData[stage - 1][1], type, armor, i % 2, immunePercent);
        }
    }

    /**
     * Finds the highest decimal digit, from 5 (hundred-thousands) downward, that the addition
     * changes. digitIndex ends at -1 when no digit changes. For gold 1234 plus 100, positions 5, 4
     * and 3 match and position 2 differs (13 vs 12), so digitIndex is 2. Gold is capped at 999999,
     * and a call made at the cap changes nothing.
     */
    private void addGold(int amount) {
        if (gold < 999999) {
            digitIndex = 5;
            while ((gold + amount) / power(10, digitIndex) == gold
                    / power(10, digitIndex)) {
                digitIndex--;
                if (digitIndex <= -1) {
                    break;
                }
            }
            flashPhase = 1;
            gold += amount;
            if (gold > 999999) {
                gold = 999999;
            }
        }
    }

    /**
     * This uses the same digit search as addGold, applied to the result before it is clamped.
     * Nothing happens when gold is already 0, and the result is floored at 0.
     */
    private void spendGold(int amount) {
        if (gold > 0) {
            digitIndex = 5;
            while ((gold - amount) / power(10, digitIndex) == gold
                    / power(10, digitIndex)) {
                digitIndex--;
                if (digitIndex <= -1) {
                    break;
                }
            }
            flashPhase = 1;
            gold -= amount;
            if (gold < 0) {
                gold = 0;
            }
        }
    }

    /**
     * An exponent of 0 returns 1. A negative exponent returns the base unchanged because the loop
     * never runs. power(10,3) is 1000. addGold and spendGold only call it with exponents 0 through
     * 5.
     */
    public int power(int powerBase, int exponent) {
        int result = powerBase;

        if (exponent == 0) {
            return 1;
        } else {
            for (int k = 1; k < exponent; k++) {
                result = result * powerBase;
            }
        }
        return result;
    }

    private static int readBigEndianInt(byte[] data, int offset) {
        return (data[offset + 0] & 0xFF) << 24
                | (data[offset + 1] & 0xFF) << 16
                | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
    }

    public static int findPaletteChunk(byte[] data) {
        int index = 8; // skip png signature

        // Walks the PNG chunks, each made of a 4-byte length, a 4-byte type, the data and a 4-byte
        // CRC, and stops at the chunk whose type bytes are PLTE. The data must contain a PLTE
        // chunk, because the loop has no end-of-array check.
        while (!(data[index + 4] == 80 && data[index + 5] == 76
                && data[index + 6] == 84 && data[index + 7] == 69)) {
            index += 8 + readBigEndianInt(data, index + 0) + 4;
        }

        return index;
    }

    public static int readColorCount(byte[] data, int offset) {
        // offset is the start of the chunk, so its length field divided by 3 bytes per entry gives
        // the colour count. A length of 48 gives 16 colours.
        return readBigEndianInt(data, offset) / 3;
    }

    /**
     * index and count are palette entries, not bytes. With index 2 and count 3, bytes cOffset+14
     * through cOffset+22 are copied.
     */
    public static void readPaletteEntries(byte[] src, int cOffset, int index,
            int count, byte[] dest) {
        // ((PLTE chunk)) size: 4, name: 4, data: 3 * colors.
        System.arraycopy(src, cOffset + 4 + 4 + 3 * index, dest, 0, 3 * count);
    }

    public static void writePaletteEntries(byte[] dest, int cOffset, int index,
            int count, byte[] src) {
        // ((PLTE chunk)) size: 4, name: 4, data: 3 * colors.
        System.arraycopy(src, 0, dest, cOffset + 4 + 4 + 3 * index, 3 * count);
    }
    private int incomePerWave;  

    /**
     * An enemy covers tile columns (x >> 4) - 1 and x >> 4 and rows (y >> 4) - 1 and y >> 4.
     * Directions are 0 down, 1 right, 2 up, 3 left. States 100 to 119 count up to 120, and only
     * states below 100 move.
     */
    private void updateEnemies() {
        for(int i = 0; i < activeEntityCount; i++) {
            if(enemies[i].state > 99 && enemies[i].state < 120) {
                enemies[i].state++;
            }
            if(enemies[i].state < 100) {
                int moveSteps;
                // positive timer slows the enemy, negative stops it
                if(enemies[i].statusEffect > 0) {
                    // Slowed enemies move two thirds of their speed, rounded down; speed 4 gives 2
                    // steps.
                    moveSteps = (enemies[i].speed << 1) / 3;
                    enemies[i].statusEffect++;
                } else
                if(enemies[i].statusEffect < 0) {
                    moveSteps = 0;
                    enemies[i].stunTimer--;
                    if(enemies[i].stunTimer <= 0) {
                        enemies[i].statusEffect = 0;
                    }
                } else {
                    moveSteps = enemies[i].speed;
                }
                // The slow ends when the counter climbs to slowDuration.
                if(enemies[i].statusEffect == enemies[i].slowCountDown) {
                    enemies[i].statusEffect = 0;
                }
                // Movement is applied one pixel per step, with checkEnemyArrival before each,
                // because arrival is an exact coordinate match that a multi-pixel jump could skip.
                for(int j = 0; j < moveSteps; j++) {
                    int leftOpen = 0;
                    int rightOpen = 0;
                    checkEnemyArrival(i);
                    // grid cells above 11 block the path; turn at tile boundaries
                    switch(enemies[i].direction) {
                    default:
                        break;

                    case 0:
                        enemies[i].y++;
                        // The bounds tests run before the array reads and keep every grid index
                        // inside 0..19, so they must stay ahead of the lookups.
                        if((enemies[i].y & 0xf) == 0 && enemies[i].state > 0 && enemies[i].x >> 4 > 0 && enemies[i].y >> 4 > 0 && enemies[i].y >> 4 < 19 && (grid[(enemies[i].x >> 4) - 1][(enemies[i].y >> 4) + 1] > 11 || grid[enemies[i].x >> 4][(enemies[i].y >> 4) + 1] > 11)) {
                            // Left is tried first, then right, so right wins when both are open.
                            if(enemies[i].x >> 4 > 1 && grid[(enemies[i].x >> 4) - 2][(enemies[i].y >> 4) - 1] < 12 && grid[(enemies[i].x >> 4) - 2][enemies[i].y >> 4] < 12) {
                                enemies[i].direction = 3;
                                leftOpen = 1;
                            }
                            if(enemies[i].x >> 4 < 19 && grid[(enemies[i].x >> 4) + 1][(enemies[i].y >> 4) - 1] < 12 && grid[(enemies[i].x >> 4) + 1][enemies[i].y >> 4] < 12) {
                                enemies[i].direction = 1;
                                rightOpen = 1;
                            }
                            if((mode == 2 || mode == 7) && leftOpen != 0 && rightOpen != 0) {
                                if(enemies[i].turnPreference == 1) {
                                    enemies[i].direction = 1;
                                } else {
                                    enemies[i].direction = 3;
                                }
                                // With a single active enemy, i is 0 and randomRange replaces
                                // turnPreference; a nonzero result picks left.
                                if(activeEntityCount == 1) {
                                    enemies[0].direction = randomRange(0, 1) != 0 ? 3 : 1;
                                }
                            }
                        }
                        break;

                    case 1:
                        enemies[i].x++;
                        if((enemies[i].x & 0xf) == 0 && enemies[i].state > 0 && enemies[i].x >> 4 > 1 && enemies[i].y >> 4 > 0 && enemies[i].x >> 4 < 19) {
                            // While the way right is still open, only modes 2 and 7 turn downward
                            // early.
                            if(grid[(enemies[i].x >> 4) + 1][(enemies[i].y >> 4) - 1] <= 11 && grid[(enemies[i].x >> 4) + 1][enemies[i].y >> 4] <= 11) {
                                if(enemies[i].y >> 4 < 19 && grid[(enemies[i].x >> 4) - 1][(enemies[i].y >> 4) + 1] < 12 && grid[enemies[i].x >> 4][(enemies[i].y >> 4) + 1] < 12 && (mode == 2 || mode == 7)) {
                                    enemies[i].direction = 0;
                                }
                            } else {
                                if(enemies[i].y >> 4 < 19 && grid[(enemies[i].x >> 4) - 1][(enemies[i].y >> 4) + 1] < 12 && grid[enemies[i].x >> 4][(enemies[i].y >> 4) + 1] < 12) {
                                    enemies[i].direction = 0;
                                }
                                // Up is tested after down, so it wins when both are open.
                                if(enemies[i].y >> 4 > 1 && grid[(enemies[i].x >> 4) - 1][(enemies[i].y >> 4) - 2] < 12 && grid[enemies[i].x >> 4][(enemies[i].y >> 4) - 2] < 12) {
                                    enemies[i].direction = 2;
                                }
                            }
                        }
                        break;

                    case 2:
                        enemies[i].y--;
                        if((enemies[i].y & 0xf) == 0 && enemies[i].state > 0 && enemies[i].x >> 4 > 0 && enemies[i].y >> 4 > 1 && enemies[i].y >> 4 < 20 && (grid[(enemies[i].x >> 4) - 1][(enemies[i].y >> 4) - 2] > 11 || grid[enemies[i].x >> 4][(enemies[i].y >> 4) - 2] > 11)) {
                            if(enemies[i].x >> 4 > 1 && grid[(enemies[i].x >> 4) - 2][(enemies[i].y >> 4) - 1] < 12 && grid[(enemies[i].x >> 4) - 2][enemies[i].y >> 4] < 12) {
                                enemies[i].direction = 3;
                            }
                            if(enemies[i].x >> 4 < 19 && grid[(enemies[i].x >> 4) + 1][(enemies[i].y >> 4) - 1] < 12 && grid[(enemies[i].x >> 4) + 1][enemies[i].y >> 4] < 12) {
                                enemies[i].direction = 1;
                            }
                        }
                        break;

                    case 3:
                        enemies[i].x--;
                        if((enemies[i].x & 0xf) == 0 && enemies[i].state > 0 && enemies[i].x >> 4 > 1 && enemies[i].y >> 4 > 0 && enemies[i].x >> 4 < 20) {
                            if(grid[(enemies[i].x >> 4) - 2][(enemies[i].y >> 4) - 1] <= 11 && grid[(enemies[i].x >> 4) - 2][enemies[i].y >> 4] <= 11) {
                                if(enemies[i].y >> 4 < 19 && grid[(enemies[i].x >> 4) - 1][(enemies[i].y >> 4) + 1] < 12 && grid[enemies[i].x >> 4][(enemies[i].y >> 4) + 1] < 12 && (mode == 2 || mode == 7)) {
                                    enemies[i].direction = 0;
                                }
                            } else {
                                // (y - 16) >> 4 equals (y >> 4) - 1, so this is the same row bound
                                // as y >> 4 < 19 in case 1.
                                if((enemies[i].y - 16) >> 4 < 18 && grid[(enemies[i].x >> 4) - 1][(enemies[i].y >> 4) + 1] < 12 && grid[enemies[i].x >> 4][(enemies[i].y >> 4) + 1] < 12) {
                                    enemies[i].direction = 0;
                                }
                                if(enemies[i].y >> 4 > 1 && grid[(enemies[i].x >> 4) - 1][(enemies[i].y >> 4) - 2] < 12 && grid[enemies[i].x >> 4][(enemies[i].y >> 4) - 2] < 12) {
                                    enemies[i].direction = 2;
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }

    }

    /**
     * levelData is read at stage - 1, so stageIndex or endlessIndex must be at least 1 here.
     * Column 2 is city damage, 4 is gold spent and 5 is the score penalty.
     */
    private void checkEnemyArrival(int i) {
        int stage;
        if(mode != 10) {
            stage = stageIndex;
        } else {
            stage = endlessIndex;
        }
        // An enemy gets state 1 only when it passes the anchor, and tile-boundary turning needs a
        // state above 0.
        if(enemies[i].x == anchorX && enemies[i].y == anchorY && enemies[i].state == 0) {
            enemies[i].state = 1;
        }
        if(enemies[i].x == exitX && enemies[i].y == exitY) {
            if(enemies[i].state < 100 && gameState == 16) {
                if(!shieldActive) {
                    cityHp -= levelData[stage - 1][2];
                    spendGold(levelData[stage - 1][4]);
                    // This uses integer division; cityHpMax 100 and cityHp 73 give 2.
                    cityDamage = (cityHpMax - cityHp) / 10;
                }
                // This returns before the score penalty and leaves the enemy where it is once the
                // city falls.
                if(cityHp <= 0) {
                    setState(16, 4);
                    setSoftKeys(confirmLabel, exitLabel);
                    return;
                }
                // With enemiesLoop, a leaking enemy is sent back to the anchor and loops.
                // Otherwise it is retired with state 120 and enemiesLeft drops.
                if(enemiesLoop) {
                    enemies[i].x = anchorX;
                    enemies[i].y = anchorY;
                    enemies[i].direction = spawnDirection;
                    if(mode != 10) {
                        currentScore -= levelData[stage - 1][5];
                    } else {
                        endlessRunScore -= levelData[stage - 1][5];
                    }
                    escapedCount++;
                } else {
                    enemies[i].state = 120;
                    enemiesLeft--;
                    if(mode != 10) {
                        currentScore -= levelData[stage - 1][5];
                    } else {
                        endlessRunScore -= levelData[stage - 1][5];
                    }
                    escapedCount++;
                }
            } else
            if(gameState == 14) {
                enemies[i].state = 120;
                enemiesLeft--;
            }
        }
    }

    /**
     * meteorPhase works as a phase counter. Below 100 it counts up as a delay, 100 is the strike phase,
     * 101 to 112 count up, and 113 is finished. meteorActive clears once every entry reaches 113,
     * which holds at once when meteorCount is 0.
     */
    private void updateMeteors() {
        int finishedCount = 0;
        for(int i = 0; i < meteorCount; i++) {
            if(meteorPhase[i] < 100) {
                meteorPhase[i]++;
                continue;
            }
            if(meteorPhase[i] > 100 && meteorPhase[i] < 113) {
                meteorPhase[i]++;
                continue;
            }
            if(meteorPhase[i] == 113) {
                finishedCount++;
                continue;
            }
            for(int j = 0; j < 4; j++) {
                meteorPosX[i] -= 2;
                meteorPosY[i] += 6;
                // Hits happen only once meteorPosY reaches meteorTargetRow * 16, and only at phase 100. The
                // increment after the first hit pass moves the entry to 101, so each entry strikes
                // once.
                if(meteorPosY[i] < (meteorTargetRow[i] << 4) || meteorPhase[i] != 100) {
                    continue;
                }
                for(int k = 0; k < activeEntityCount; k++) {
                    if(enemies[k].state < 100 && approxDistance(meteorPosX[i] + 16, meteorPosY[i] - 16, enemies[k].x + enemies[k].offsetX, enemies[k].y + enemies[k].offsetY) <= enemies[k].radius + 24) {
                        if(enemies[k].state > 0 && enemies[k].state < 100) {
                            if(playSlot == 0) {
                                enemies[k].hp -= meteorDamage;
                            } else {
                                // meteorDamage 50 deals 16 while playSlot is nonzero.
                                enemies[k].hp -= meteorDamage/3;
                            }
                        }
                        if(enemies[k].hp <= 0) {
                            enemies[k].hp = 0;
                            killEntity(k);
                        } else {
                            // This keeps the bits above the low three and sets the low three to 2,
                            // so 13 becomes 10.
                            enemies[k].state = (enemies[k].state >> 3 << 3) + 2;
                        }
                    }
                }

                meteorPhase[i]++;
            }

        }

        if(finishedCount >= meteorCount) {
            meteorActive = false;
        }
    }


    private void startNextWave() {
        // A new wave starts only in state 16 with no enemies left and liveShotCount below 1.
        if(gameState != 16 || enemiesLeft >= 1 || liveShotCount >= 1)
            return;
        resetRound();
        meteorActive = false;
        petrifyActive = false;
        shieldActive = false;
        rageActive = false;
        greedActive = false;
        damageScale = 1;
        killGoldMultiplier = 1;
        placingType = 0;
        // Income is taken from gold before addGold. Gold 250 with rewardBonus 8 gives 20, which is
        // worth 200 score.
        incomePerWave = (gold * rewardBonus) / 100;
        addGold(incomePerWave);
        for(int i = 0; i < units.length; i++) {
            units[i].cooldown = 0;
            units[i].firing = false;
        }

        if(mode != 10) {
            currentScore += incomePerWave * 10;
        } else {
            endlessRunScore += incomePerWave * 10;
        }
        liveShotCount = 0;
        clearCellGrid();
        dialogType = 0;
        confirmPending = false;
        setState(16, 1);
        setSoftKeys(confirmLabel, blankKeyLabel);
        
        waveResultOpen = true;
        int stageNumber;
        if(mode != 10) {
            stageNumber = stageIndex;
        } else {
            stageNumber = endlessIndex;
        }
        // auto-save every tenth stage
        if(targetStage > stageNumber && stageNumber % 10 == 0 && mode != 10) {
            setMessage("\u30bb\u30fc\u30d6\u4e2d???", 255);
            saveSlot(playSlot);
        }
        if(toggleState == 0) {
            playMusic(1, 1000);
        }
    }
    /**
     * This fills the bullets array with 400 zeroed shots, so the array must already have that many
     * slots.
     */
    private void createShots() {
        for(int i = 0; i < 400; i++) {
            bullets[i] = new Shot(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        }

    }

    /**
     * units needs 150 slots, matching initTower's limit.
     */
    private void createTowers() {
        for(int i = 0; i < 150; i++) {
            units[i] = new Unit(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, false);
        }
    }

    /**
     * enemies needs 100 slots.
     */
    private void createEnemies() {
        for(int i = 0; i < 100; i++) {
            enemies[i] = new Enemy(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        }
    }

    private void resetKeys() {
        for(int i = 0; i < 5; i++) {
            lastKeys[i] = -1;
        }
    }

private void initTower(int i, int kind, int x, int y, int damage, int range, int speed,
            int shotSpeed, int effect, int targetType, int shotStyle, int iconWidth, int iconHeight) {
        // The pool holds 150 units; once builtTowerCount reaches 150, the call writes nothing.
        // The stats are level 1's (columns 3, 7, 11, 18, 19, 23, 24); the icon size is not kept.
        if(builtTowerCount < 150) {
            units[i].kind = kind;
            units[i].level = 1;
            units[i].x = x;
            units[i].y = y;
            units[i].damage = damage;
            units[i].range = range;
            units[i].speed = speed;
            units[i].shotSpeed = shotSpeed;
            units[i].effect = effect;
            units[i].targetType = targetType;
            units[i].shotStyle = shotStyle;
            units[i].cooldown = 0;
            units[i].firing = false;
        }
    }

    /**
     * Each cell's centre is (i * 16 + 8, j * 16 + 8). Only ground enemies (flyHeight 0) within
     * radius + 8 are hit, and only on frames 4 to 7.
     */
    private void applyShotEffects() {
        for(int i = 0; i < 20; i++) {
            for(int j = 0; j < 20; j++) {
                if(cellGrid[i][j] > 0) {
                    // bits 13+ hold the effect kind, the low 3 bits its animation frame
                    if((cellGrid[i][j] & 7) > 3) {
                        if(cellGrid[i][j] >> 13 == 1) {
                            for(int l = 0; l < activeEntityCount; l++) {
                                if(enemies[l].state > 0 && enemies[l].state < 100 && enemies[l].isFly == 0 && approxDistance((i << 4) + 8, (j << 4) + 8, enemies[l].x + enemies[l].offsetX, enemies[l].y + enemies[l].offsetY) <= enemies[l].radius + 8) {
                                    // Power sits above bit 6 here. A value of 8192 + 40 * 64 gives
                                    // 40, which deals 50, one and a quarter times.
                                    int i1 = (cellGrid[i][j] - 8192) >> 6;
                                    if(enemies[l].monsterType != 4) {
                                        enemies[l].hp -= (i1 + i1 / 4) * damageScale;
                                    } else {
                                        // Kind 4 enemies take damagePercent of the raw power
                                        // instead; 40 at 50 percent gives 20.
                                        enemies[l].hp -= ((i1 * enemies[l].immune) / 100) * damageScale;
                                    }
                                    if(enemies[l].hp <= 0) {
                                        enemies[l].hp = 0;
                                        killEntity(l);
                                    } else {
                                        enemies[l].state = (enemies[l].state >> 3 << 3) + 2;
                                    }
                                }
                            }

                        } else
                        if(cellGrid[i][j] >> 13 == 2) {
                            for(int i2 = 0; i2 < activeEntityCount; i2++) {
                                if(enemies[i2].state > 0 && enemies[i2].state < 100 && enemies[i2].isFly == 0 && approxDistance((i << 4) + 8, (j << 4) + 8, enemies[i2].x + enemies[i2].offsetX, enemies[i2].y + enemies[i2].offsetY) <= enemies[i2].radius + 8) {
                                    // Power sits above bit 7 here and is dealt at three quarters,
                                    // so 40 gives 30.
                                    int j2 = (cellGrid[i][j] - 16384) >> 7;
                                    if(enemies[i2].monsterType != 4) {
                                        enemies[i2].hp -= (j2 - j2 / 4) * damageScale;
                                    } else {
                                        enemies[i2].hp -= ((j2 * enemies[i2].immune) / 100) * damageScale;
                                    }
                                    if(enemies[i2].hp <= 0) {
                                        enemies[i2].hp = 0;
                                        killEntity(i2);
                                    } else {
                                        enemies[i2].state = (enemies[i2].state >> 3 << 3) + 2;
                                    }
                                }
                            }

                        }
                    }
                    // The frame counts up each tick, and the cell is cleared once the frame wraps
                    // past 7.
                    cellGrid[i][j]++;
                    if((cellGrid[i][j] & 7) == 0) {
                        cellGrid[i][j] = 0;
                    }
                }

            }

        }

    }
	private int config = 0;
	private int monsterWaveIndex;
	private int currentWave;
	private int monsterActiveCount;
	private int shotCount;
	private int mapPositions[][];
	private int mapPositionCount;
	private int ParticleCount;

	private void updateShots()
	{
		int stageNumber;
		// stageNumber picks the levelData row that is read when a type 6 shot hits.
		if (mode != 10)
			stageNumber = stageIndex;
		else
			stageNumber = endlessIndex;
		int hitReach = 0;

		for (int i = 0; i < liveShotCount; i++) {
			// This is extra reach added to the monster's bound size. Shot types with no case keep
			// the value from the previous shot in this loop, or 0 for the first.
			switch (bullets[i].shotType) {
            case 0:
                hitReach = 2;
                break;
            case 1:
                hitReach = 10;
                break;
            case 2:
                hitReach = 2;
                break;
            case 3:
                hitReach = 10;
                break;
            case 4:
                hitReach = 2;
                break;
            case 6:
                hitReach = 16;
                break;
            }
			if (bullets[i].shotState <= 1)
			{	//test collision of the shot with monster
				for (int j = 0; j < activeEntityCount; j++) {
					if ((enemies[j].state > 0) && (enemies[j].state < 100)) {
						// Once this shot has hit, its state is 2 or more, so later monsters in
						// this loop are skipped.
						if (bullets[i].shotState < 2) {
							if (intersectsLine(
									bullets[i].x,
									bullets[i].y,
									bullets[i].x + bullets[i].vx,
									bullets[i].y + bullets[i].vy,
									enemies[j].x + enemies[j].offsetX,
									enemies[j].y + enemies[j].offsetY,
									enemies[j].radius
											+ hitReach)) {

								// Types 9 and above never change shotState on a hit, so such a
								// shot keeps flying and can damage every monster it crosses in one
								// frame. It deals damage / 5 without damageScale, and type 5
								// monsters take only immune percent of that.
								if (bullets[i].shotType >= 9)
								{
									if (enemies[j].monsterType != 5)
										enemies[j].hp -= (bullets[i].damage) / 5;
									else
										enemies[j].hp -= (bullets[i].damage
												* enemies[j].immune / 100) / 5;
								} else {
									switch (bullets[i].shotType) {
									case 0:
									case 1:
									case 2:
										if (enemies[j].monsterType != 1)
											enemies[j].hp -= (bullets[i].damage) * damageScale;
										else {
											// immune is a percentage. Resistant types take (100 -
											// immune)% and weak types take (100 + immune)%. With
											// damage 20, immune 25 and damageScale 1 these give 15
											// and 25. Multiplying before dividing keeps the
											// integer result exact here.
											enemies[j].hp -= (bullets[i].damage)
													* (100 - enemies[j].immune)
													/ 100 * damageScale;
										}
										break;
									case 4:
										if (enemies[j].monsterType != 3)
										{
											if (enemies[j].monsterType == 2)
											{
												enemies[j].hp -= (bullets[i].damage + bullets[i].damage
														* enemies[j].immune / 100)
														* damageScale;
											} else {
												enemies[j].hp -= (bullets[i].damage) * damageScale;
											}
										} else {
											enemies[j].hp -= (bullets[i].damage)
													* (100 - enemies[j].immune)
													/ 100 * damageScale;
										}
										break;
									case 3:
										if (enemies[j].monsterType != 2)
										{
											if (enemies[j].monsterType == 3)
											{
												enemies[j].hp -= (bullets[i].damage + bullets[i].damage
														* enemies[j].immune / 100)
														* damageScale;
											} else {
												enemies[j].hp -= (bullets[i].damage) * damageScale;
											}
										} else {
											enemies[j].hp -= (bullets[i].damage)
													* (100 - enemies[j].immune)
													/ 100 * damageScale;
										}
										break;
									case 6:
										if (enemies[j].monsterType != 5)
										{
											// The && order matters: levelData is read only when
											// gameState is not 14, and then stageNumber must be at least
											// 1.
											if ((gameState != 14)
													&& (levelData[stageNumber - 1][3] > 2))
											{
												enemies[j].statusEffect = -1;
												enemies[j].stunTimer = 10;
											}
											enemies[j].hp -= (bullets[i].damage) * damageScale;
										} else {
											enemies[j].hp -= (bullets[i].damage + bullets[i].damage
													* enemies[j].immune / 100)
													* damageScale;
										}
										break;
									}
									// Types 1, 3, 4 and 6 go to state 2 and age through five
									// frames before removal at 7. Other types go to 6 and are
									// removed on the next frame.
									if ((bullets[i].shotType == 1)
											|| (bullets[i].shotType == 3)
											|| (bullets[i].shotType == 4)
											|| (bullets[i].shotType == 6))
										bullets[i].shotState = 2;
									else
										bullets[i].shotState = 6;

									//shot goes to the hit target
									bullets[i].x = enemies[j].x
											+ enemies[j].offsetX;
									bullets[i].y = enemies[j].y
											+ enemies[j].offsetY;
								}

								if (enemies[j].hp <= 0) {
									enemies[j].hp = 0;
									killEntity(j);
								} else {
									if (bullets[i].shotType == 4)
									{
										// Clearing the low three bits keeps the upper part of
										// motionState and sets the low part to 2. For example, 13
										// becomes 8 + 2 = 10.
										enemies[j].state = (enemies[j].state >> 3 << 3) + 2;
										enemies[j].statusEffect = 1;
										// Only damage 15, 20, 25 or 30 sets slowCountDown, to 8,
										// 12, 16 or 20. Any other damage leaves it unchanged.
										switch (bullets[i].damage) {
										case 15:
											enemies[j].slowCountDown = 8;
											break;
										case 20:
											enemies[j].slowCountDown = 12;
											break;
										case 25:
											enemies[j].slowCountDown = 16;
											break;
										case 30:
											enemies[j].slowCountDown = 20;
											break;
										}

										if (enemies[j].monsterType == 3)
										{
											// immune is subtracted from the countdown. Immune 100,
											// or a result of 0 or less, cancels the slow.
											enemies[j].slowCountDown -= enemies[j].immune;
											if (enemies[j].immune == 100) {
												enemies[j].slowCountDown = 0;
												enemies[j].statusEffect = 0;
											} else if (enemies[j].slowCountDown <= 0) {
												enemies[j].slowCountDown = 0;
												enemies[j].statusEffect = 0;
											}
										}
									} else {
										enemies[j].state = (enemies[j].state >> 3 << 3) + 2;
									}

								}
								//splash damage to monsters near the hit one
								if (bullets[i].extraDamage > 0) {
									// Neighbours within approxDistance 32 of the hit monster take
									// extraDamage by the same type rules. Types 6 and 9+ have no
									// case below, so neighbours get only the hit motion state.
									for (int s = 0; s < activeEntityCount; s++) {
										if ((s != j)
												&& (enemies[s].state > 0)
												&& (enemies[s].state < 100)
												&& (approxDistance(enemies[s].x,
														enemies[s].y,
														enemies[j].x,
														enemies[j].y) < 32))
										{
											switch (bullets[i].shotType) {
											case 0:
											case 1:
											case 2:
												if (enemies[s].monsterType != 1)
													enemies[s].hp -= (bullets[i].extraDamage) * damageScale;
												else {
													enemies[s].hp -= (bullets[i].extraDamage)
															* (100 - enemies[s].immune)
															/ 100 * damageScale;
												}
												break;
											case 4:
												if (enemies[s].monsterType != 3)
												{
													if (enemies[s].monsterType == 2)
													{
														enemies[s].hp -= (bullets[i].extraDamage + bullets[i].extraDamage
																* enemies[s].immune / 100)
																* damageScale;
													} else {
														enemies[s].hp -= (bullets[i].extraDamage) * damageScale;
													}
												} else {
													enemies[s].hp -= (bullets[i].extraDamage)
															* (100 - enemies[s].immune)
															/ 100 * damageScale;
												}
												break;
											case 3:
												if (enemies[s].monsterType != 2)
												{
													if (enemies[s].monsterType == 3)
													{
														enemies[s].hp -= (bullets[i].extraDamage + bullets[i].extraDamage
																* enemies[s].immune / 100)
																* damageScale;
													} else {
														enemies[s].hp -= (bullets[i].extraDamage) * damageScale;
													}
												} else {
													enemies[s].hp -= (bullets[i].extraDamage)
															* (100 - enemies[s].immune)
															/ 100 * damageScale;
												}
												break;
											}

											if (enemies[s].hp <= 0) {
												enemies[s].hp = 0;
												killEntity(s);
											} else {
												if (bullets[i].shotType == 4 && enemies[s].monsterType != 3)
												{
													enemies[s].statusEffect = 1;
													enemies[s].state = (enemies[s].state >> 3 << 3) + 2;
													switch (bullets[i].damage) {
													case 15:
														enemies[s].slowCountDown = 8;
														break;
													case 20:
														enemies[s].slowCountDown = 12;
														break;
													case 25:
														enemies[s].slowCountDown = 16;
														break;
													case 30:
														enemies[s].slowCountDown = 20;
														break;
													}
													if (enemies[s].monsterType == 3)
													{
														enemies[s].slowCountDown -= enemies[s].immune;
														if (enemies[s].immune == 100) {
															enemies[s].slowCountDown = 0;
															enemies[s].statusEffect = 0;
														} else if (enemies[s].slowCountDown <= 0) {
															enemies[s].slowCountDown = 0;
															enemies[s].statusEffect = 0;
														}
													}
												} else {
													enemies[s].state = (enemies[s].state >> 3 << 3) + 2;
												}
											}
										}
									}
								}
							}
						}
					}
				} // end test collision monster

			}
			else {
				// bullets in states 2..6 only age one step per frame; they neither move nor hit.
				bullets[i].shotState++;
			}

			if (bullets[i].shotState < 2) {
				bullets[i].x += bullets[i].vx;
				bullets[i].y += bullets[i].vy;

				//counts the axes on which the shot has passed its target
				int oCount = 0;

				// With zero velocity on an axis, one of that axis's two tests is always true, so
				// it always counts. The shot ends once two counts are reached.
				if ((bullets[i].vx <= 0)
						&& bullets[i].x <= bullets[i].targetX) {
					oCount++;
				}
				if ((bullets[i].vx >= 0)
						&& bullets[i].x >= bullets[i].targetX) {
					oCount++;
				}

				if ((bullets[i].vy <= 0)
						&& bullets[i].y <= bullets[i].targetY) {
					oCount++;
				}
				if ((bullets[i].vy >= 0)
						&& bullets[i].y >= bullets[i].targetY) {
					oCount++;
				}

				if (oCount > 1) {
					bullets[i].shotState = 6;
				}
				// The playfield spans 0..320 pixels on both axes.
				if (bullets[i].x < 0 || bullets[i].x > 320 || bullets[i].y < 0
						|| bullets[i].y > 320) //out of screen
				{
					bullets[i].shotState = 6;
				}
			}

			if (bullets[i].shotState > 6) {
				//remove Shot[i] by shifting the following shots down
				for (int j = i; j < (liveShotCount - 1); j++) {
					bullets[j].shotType = bullets[j + 1].shotType;
					bullets[j].vx = bullets[j + 1].vx;
					bullets[j].vy = bullets[j + 1].vy;
					bullets[j].targetType = bullets[j + 1].targetType;
					bullets[j].angle = bullets[j + 1].angle;
					bullets[j].x = bullets[j + 1].x;
					bullets[j].y = bullets[j + 1].y;
					bullets[j].targetX = bullets[j + 1].targetX;
					bullets[j].targetY = bullets[j + 1].targetY;
					bullets[j].damage = bullets[j + 1].damage;
					bullets[j].extraDamage = bullets[j + 1].extraDamage;
					bullets[j].shotStyle = bullets[j + 1].shotStyle;
					bullets[j].shotState = bullets[j + 1].shotState;
					bullets[j].animationFrame = bullets[j + 1].animationFrame;
				}

				liveShotCount--;
				// The shot shifted into slot i moves on this frame too.
				i--;
			}
		} //end for shot
	}

	private void initMeteors() {
		meteorPhase = null;
		meteorPosX = null;
		meteorPosY = null;
		meteorTargetRow = null;

		meteorCount = meteorsPerStrike;	
		meteorPhase = new int[meteorCount];
		meteorPosX = new int[meteorCount];
		meteorPosY = new int[meteorCount];
		meteorTargetRow = new int[meteorCount];

		for (int p = 0; p < meteorCount; p++) {
			meteorPhase[p] = randomRange(0, 100);
			int map = randomRange(0, cellCount);
			meteorPosY[p] = -48;
			meteorTargetRow[p] = cellCoords[map][1];
			// Row 4 and type 5 give (4 + 1 + 5 / 3) * 16 = 96, since 5 / 3 is 1 in integer
			// division.
			meteorPosX[p] = (cellCoords[map][0] + 1 + meteorTargetRow[p] / 3) * 16;
		}
		meteorActive = true;
	}
	
	/**
	 * Returns degrees from (x1,y1) toward (x2,y2). atan alone gives only -90..90, so the quadrant
	 * picks the offset. dx -10, dy 10 gives 180 - 45 = 135, and dx 10, dy -10 gives 360 - 45 =
	 * 315. dy 0 with dx > 0 gives 360. The cast truncates toward zero.
	 */
	private int angleTo(int x1, int y1, int x2, int y2) {
		double dx = (double) (x2 - x1);
		double dy = (double) (y2 - y1);
		double r = MathUtil.atan(dy / dx);
		double degree = (r / 3.141592653589793) * 180.0;

		int base = (int) degree;
		int angle;
		if ((dx >= 0) && (dy > 0)) {
			angle = base;
		} else if ((dx < 0) && (dy > 0)) {
			angle = 180 + base;
		} else if ((dx < 0) && (dy <= 0)) {
			angle = 180 + base;
		} else {
			angle = 360 + base;
		}
		return angle;
	}
	
	private void updateTowers() {
		boolean hasTarget = false;
		int monsterTest = 0;

		// attackDelay counts up to firingSpeed and wraps to 0. A tower looks for targets only on
		// the frame it wraps, which also ends its attacking flag.
		for (int i = 0; i < builtTowerCount; i++) {
			units[i].cooldown++;
			if (units[i].cooldown >= units[i].speed) {
				units[i].cooldown = 0;
				if (units[i].firing)
				//change from attack to default (no attack)
				{
					units[i].firing = false;
				}
			}

			if (units[i].cooldown == 0)
			{
				if (units[i].kind == 5)
				{
					// The scan runs in list order and stops at the first match, so the first
					// monster in range is chosen, not the nearest.
					while (!hasTarget && (monsterTest < activeEntityCount)) {
						if ((enemies[monsterTest].x > 0)
								&& (enemies[monsterTest].x < 320)
								&& (enemies[monsterTest].y > 0)
								&& (enemies[monsterTest].y < 320)
								&& (enemies[monsterTest].state > 0)
								&& (enemies[monsterTest].state < 100)
								&& (enemies[monsterTest].isFly == 0)) {
							if (approxDistance(units[i].x,
									units[i].y, enemies[monsterTest].x,
									enemies[monsterTest].y) < units[i].range) {
								units[i].firing = true;
								hasTarget = true;
							}
						}
						monsterTest++;
					}
					if (hasTarget) {
						// Cells are 16 pixels with towers at cell centres, e.g. x 88 gives (88 -
						// 8) >> 4 = 5. The first index comes from x and the second from y. The 5x5
						// block is written first, the inner 3x3 overwrites it, and cells outside
						// 0..19 are skipped.
						for (int effectCellX = ((units[i].x - 8) >> 4) - 2; effectCellX < ((units[i].x - 8) >> 4) + 3; effectCellX++) {
							for (int effectCellY = ((units[i].y - 8) >> 4) - 2; effectCellY < ((units[i].y - 8) >> 4) + 3; effectCellY++) {
								if ((effectCellX > -1) && (effectCellX < 20)
										&& (effectCellY > -1) && (effectCellY < 20)) {
									// meteorDamage is shifted past the low three bits, which hold
									// the code added last: 0 outer, 3 inner.
									cellGrid[effectCellX][effectCellY] = 0x4000
											+ (units[i].damage << 3)
											+ 0;
								}
							}
						}

						for (int effectCellX = ((units[i].x - 8) >> 4) - 1; effectCellX < ((units[i].x - 8) >> 4) + 2; effectCellX++) {
							for (int effectCellY = ((units[i].y - 8) >> 4) - 1; effectCellY < ((units[i].y - 8) >> 4) + 2; effectCellY++) {
								if ((effectCellX > -1) && (effectCellX < 20)
										&& (effectCellY > -1) && (effectCellY < 20)) {
									cellGrid[effectCellX][effectCellY] = 0x2000
											+ (units[i].damage << 3)
											+ 3;
								}
							}
						}
					}
					// Unlike the loops above, this write relies on the tower's x and y lying in
					// 8..327.
					cellGrid[(units[i].x - 8) >> 4][(units[i].y - 8) >> 4] = 0; //tower
					hasTarget = false;
					monsterTest = 0;
				} else if (units[i].kind == 7)
				{
					// Type 7 ignores isFly and takes only monsters in motionState 1..7. Setting 8
					// moves that monster out of this range, so it is not picked again.
					while (!hasTarget && (monsterTest < activeEntityCount)) {
						if ((enemies[monsterTest].x > 0)
								&& (enemies[monsterTest].x < 320)
								&& (enemies[monsterTest].y > 0)
								&& (enemies[monsterTest].y < 320)
								&& (enemies[monsterTest].state > 0)
								&& (enemies[monsterTest].state < 8)) {
							if (approxDistance(units[i].x,
									units[i].y, enemies[monsterTest].x,
									enemies[monsterTest].y) < units[i].range) {
								units[i].firing = true;
								enemies[monsterTest].state = 8;
								enemies[monsterTest].damageTaken = units[i].damage;
								units[i].cooldown = 1;
								hasTarget = true;
							}
						}
						monsterTest++;
					}
					hasTarget = false;
					monsterTest = 0;
				} else {
					// 400 caps shotCount, so bullets must hold at least 400 entries.
					if (liveShotCount < 400)
					{
						while (!hasTarget && (monsterTest < activeEntityCount)) {
							if ((enemies[monsterTest].x > 0)
									&& (enemies[monsterTest].x < 320)
									&& (enemies[monsterTest].y > 0)
									&& (enemies[monsterTest].y < 320)
									&& (enemies[monsterTest].state > 0)
									&& (enemies[monsterTest].state < 100)
									&& ((enemies[monsterTest].isFly == 0) && ((units[i].targetType == 0) || (units[i].targetType == 2))
									|| ((enemies[monsterTest].isFly == 1) && ((units[i].targetType == 1) || (units[i].targetType == 2))))) {
								int distance = approxDistance(units[i].x,
										units[i].y,
										enemies[monsterTest].x,
										enemies[monsterTest].y);
								if (distance < units[i].range) {
									units[i].firing = true;
									// The angle is built from |dx| only, so the signs are restored
									// below from the relative position. sin and cos results are
									// divided by 100, e.g. shotSpeed 8 with cos 71 gives 5.
									int angle = acosDegrees((Math.abs(units[i].x
											- enemies[monsterTest].x) * 100)
											/ distance);
									int shot_speed_x = (units[i].shotSpeed
											* cos(angle) / 100);
									int shot_speed_y = (units[i].shotSpeed
											* sin(angle) / 100);
									int range_x = (units[i].range
											* cos(angle) / 100);
									int range_y = (units[i].range
											* sin(angle) / 100);
									if (units[i].x > enemies[monsterTest].x) {
										shot_speed_x *= -1;
										range_x *= -1;
									}
									if (units[i].y > enemies[monsterTest].y) {
										shot_speed_y *= -1;
										range_y *= -1;
									}
									int mtarget_X, mtarget_Y;
									// The target is the edge of the tower's range along the aim
									// line, so the shot flies until it reaches range or hits
									// something.
									mtarget_X = range_x
											+ units[i].x;
									mtarget_Y = range_y
											+ units[i].y;
									//create shot (projectile)
									bullets[liveShotCount].shotType = units[i].kind;
									bullets[liveShotCount].vx = shot_speed_x;
									bullets[liveShotCount].vy = shot_speed_y;
									bullets[liveShotCount].targetType = units[i].targetType;
									bullets[liveShotCount].angle = angle;
									bullets[liveShotCount].x = units[i].x;
									bullets[liveShotCount].y = units[i].y;
									bullets[liveShotCount].targetX = mtarget_X;
									bullets[liveShotCount].targetY = mtarget_Y;
									bullets[liveShotCount].damage = units[i].damage;
									bullets[liveShotCount].extraDamage = units[i].effect;
									bullets[liveShotCount].shotStyle = units[i].shotStyle;
									bullets[liveShotCount].shotState = 0;
									// animationFrame holds the angle from the monster back to the
									// tower, in degrees.
									bullets[liveShotCount].animationFrame = angleTo(
											enemies[monsterTest].x,
											enemies[monsterTest].y,
											units[i].x,
											units[i].y);
									units[i].cooldown = 1;
									hasTarget = true;
									liveShotCount++;
								}
							}
							monsterTest++;
						}
						hasTarget = false;
						monsterTest = 0;
					}
				}
			}
		}
	}
	int MaxProcessTime=300;

	public final static int EDITOR=1;
	String firstPixelHex;
	private boolean alternateEffect;
	private int digitCount;
	/** 画面 */
	public void paintInGame(javax.microedition.lcdui.Graphics g) {
		paintFill(g, 0);//背景色,黑色
		// mode 10 为挑战模式
		int stage=(mode!=10)?stageIndex:endlessIndex;
		switch(gameMode){
		case 0:
			return ;
		case 1:
			drawMap(g);

			paintEntities(g);

			drawCursorCell(g);
			if (placingType > 0) {
				// placingType is 1-based, and 0 means no unit is selected.
				drawUnitPreview(g, placingType-1);
			}

			drawHeader(g);
			drawStatusBar(g);
			if(placingType!=0)drawTowerCard(g);
			if(dialogType==8)drawUpgradePanel(g);


			if(dialogType==7)drawDialog(g);
			if (confirmPending) {
				drawConfirmDialog(g);
			}
			if(waveResultOpen){
				paintResult(g);
			}
			if (tipPage > 0) {
				paintHelp(g);
			}
			if(messageShown)drawMessageBar(g,messageColor);
			if(tutorialStep > 0){


				drawWaveBanner(g);
				// Counts paints, so the panel shows for 20 frames when started at 1. Then the
				// first matching levelData column (3, then 7, then 6 > 4) picks the key event.
				tutorialStep++;
				if(tutorialStep == 21){

					tutorialStep = 0;
					updateEnemySheet();
					spawnEnemies();
					setSoftKeys(commandLabel,blankKeyLabel);

					setState(16,2);
					if(levelData[stage-1][3] == 1){
						if(toggleState == 0) {
							playMusic(5,1000);
							return ;
						}
					}
					else if(levelData[stage-1][7] == 1){
						if(toggleState == 0){
							playMusic(4,1000);
							return ;
						}
					}
					else if(levelData[stage-1][6] > 4){
						if(toggleState == 0){
							playMusic(3,1000);
							return ;
						}
					}
					else {
						if(toggleState == 0){
							playMusic(2,1000);
							return ;
						}
					}


				}
			}


			break;
		case 2:
			drawMap(g);
			paintEntities(g);
			drawShots(g);
			if (meteorActive) paintMeteors(g);
			drawCursorCell(g);
			if(placingType>0) drawUnitPreview(g, placingType-1);
			drawHeader(g);
			drawStatusBar(g);
			if(placingType!=0)drawTowerCard(g);
			if(dialogType==8)drawUpgradePanel(g);
			if(dialogType==7)drawDialog(g);
			else drawItemEffect(g);

			if (messageShown) {
				drawMessageBar(g,messageColor);
			}
			if (confirmPending) {
				drawConfirmDialog(g);
			}
			break;
		case 3://通关结算

			paintFill(g, 0);//背景色

			switch (playSlot) {
			case 0:
				switch(stateTicks) {
				case 0:

					// Widths of 24, 120 and 160 all keep the bar centred on x 120 as it opens.
					drawTitleBar(g, 110-2, 100+1, 24);
					break;
				case 1:

					drawTitleBar(g, 60, 100+1, 120);
					break;

				default:

					drawTitleBar(g, 40,  100+1, 160);

				}

				// Lines appear one after another as stateTicks passes 2, 5 and 7.
				if(stateTicks>2) {

					setDrawColor(g, 0xffffff);
					if (mode != 10) {
						TextRenderer.drawText(g,(chapter - 1) + " 章" + " 通过!", 120, 100, Graphics.HCENTER );
					} else {
						TextRenderer.drawText(g,"挑战模式通关!", 120, 105, Graphics.HCENTER );
					}
				}
				if(stateTicks>5) {
					setDrawColor(g, 0xffffff);
					TextRenderer.drawText(g,"得分: ", 120, 140, Graphics.RIGHT );
					setDrawColor(g, 0xffde00);
					if (mode != 10) {
						TextRenderer.drawText(g,currentScore + "", 120, 140, Graphics.LEFT );
					} else {
						TextRenderer.drawText(g,endlessRunScore+"", 120, 140, Graphics.LEFT );
					}
				}
				if(stateTicks>7) {
					setDrawColor(g, 0xffffff);
					TextRenderer.drawText(g,"资金: ", 120, 163, Graphics.RIGHT );
					setDrawColor(g, 0xffde00);
					TextRenderer.drawText(g,gold + "", 120, 163, Graphics.LEFT );
				}

				if(bonusWon&&stateTicks>10) {
					setDrawColor(g, 0xffde00);
					setDrawColor(g, 0xffffff);
					return;
				}
				break;
			case 1:
				switch(stateTicks) {

				// This default always returns, so case 1 never falls into the outer default.
				default:
					if(stateTicks>2) {

						setDrawColor(g, 0xffffff);
						switch (mapGroup) {

							case 0:
								TextRenderer.drawText(g,"情景模式地图", 120, 130, Graphics.HCENTER );
								break;
							case 1:
								TextRenderer.drawText(g,"挑战模式地图", 120, 130, Graphics.HCENTER );
								break;
							case 2:
								TextRenderer.drawText(g,"使用地图", 120, 130, Graphics.HCENTER );
								break;
							default:
								break;
						}

					}
					if(stateTicks>5) {
						if (mode != 10) {
							TextRenderer.drawText(g,"得分:" + currentScore,
									120, 175, Graphics.HCENTER );
						} else {
							TextRenderer.drawText(g,"得分:" + endlessRunScore,
									120, 175, Graphics.HCENTER );
						}
					}
					if(stateTicks>7) {
						TextRenderer.drawText(g,"金 : " + gold, 120, 190, Graphics.HCENTER );
					}
					return;
				}
			default:
				break;
			}
			return;
		case 4:
			fillScreen(g, 0x910000);// 遮罩，深红色
			drawOutlinedText(g,"游戏结束!", 0xffffff, 0, 120,145, Graphics.HCENTER);
			drawOutlinedText(g,"是否重试?", 0xffffff, 0, 120, 167, Graphics.HCENTER);
			break;
		default:
			break;
		}
	}

	public void drawItemEffect(Graphics g) {

		// Each effect owns six consecutive frameRects rows: 0-5, 6-11, 12-17 and 18-23 for
		// effectImages 0 to 3. The frame is centred on (120,160), and the first true flag wins.
		int effectFrame=(itemEffectTicks%6);
		if(!meteorActive){
			if(petrifyActive){
				drawClippedImage(g, effectImages[0], GameCallback.frameRects[effectFrame][0],
						GameCallback.frameRects[effectFrame][1],
						GameCallback.frameRects[effectFrame][2],
						GameCallback.frameRects[effectFrame][3], 120-GameCallback.frameRects[effectFrame][2]/2, 160-GameCallback.frameRects[effectFrame][3]/2);
			}
			else if(this.shieldActive){
				effectFrame+=12;
				drawClippedImage(g, effectImages[2], GameCallback.frameRects[effectFrame][0],
						GameCallback.frameRects[effectFrame][1],
						GameCallback.frameRects[effectFrame][2],
						GameCallback.frameRects[effectFrame][3], 120-GameCallback.frameRects[effectFrame][2]/2, 160-GameCallback.frameRects[effectFrame][3]/2);
			} else if(this.rageActive){
				effectFrame+=6;
				drawClippedImage(g, effectImages[1], GameCallback.frameRects[effectFrame][0],
						GameCallback.frameRects[effectFrame][1],
						GameCallback.frameRects[effectFrame][2],
						GameCallback.frameRects[effectFrame][3], 120-GameCallback.frameRects[effectFrame][2]/2, 160-GameCallback.frameRects[effectFrame][3]/2);
			} else if(this.greedActive) {
				effectFrame+=18;
				drawClippedImage(g, effectImages[3], GameCallback.frameRects[effectFrame][0],
						GameCallback.frameRects[effectFrame][1],
						GameCallback.frameRects[effectFrame][2],
						GameCallback.frameRects[effectFrame][3], 120-GameCallback.frameRects[effectFrame][2]/2, 160-GameCallback.frameRects[effectFrame][3]/2);
			}
		}

	}
	public void drawSubmitPrompt(Graphics g) {
		fillScreen(g, 0x910000);// 遮罩，深红色

		drawOutlinedText(g,"サーバにスコアを送信します。", 0xffffff, 0, 120,145, Graphics.HCENTER);
		drawOutlinedText(g,"よろしいですか？", 0xffffff, 0, 120, 160, Graphics.HCENTER);
	}
	public void drawConnecting(Graphics g) {
		fillScreen(g, 0x910000);// 遮罩，深红色

		fillScreen(g, 0);
		drawText(g,"接続中...", 120, 160, Graphics.HCENTER);
		setDrawColor(g, 0xffdb52);
		g.drawLine(65, 175, 175, 175);
		g.drawLine(65, 181, 175, 181);
		g.drawLine(64, 176, 64, 180);
		g.drawLine(176, 176, 176, 180);
		setDrawColor( g, 0xdb0000);
		// With loadProgress from 0 to 100, the fill spans 0 to 109 pixels inside the frame (x 66
		// to 175). For example, 50 gives 54.
		g.fillRect(66, 177, 109*loadProgress/100 , 3);
	}
	private void drawStatusBar(Graphics g) {
		// Resets the clip to the full 240x320 screen before the background is drawn.
		setClipRect(g, 0, 0, 240, 320);
		drawImageAt(g, uiTopImage, 0, 0, Graphics.LEFT);
		if(mode!=10){
			int stage=stageIndex ;
			// Pads stages below 10 with a zero placed exactly one 14-pixel digit to the left of
			// the units digit.
			if (stage < 10) drawBigNumber(g,0, offsetX + 30, 26);
			drawBigNumber(g,stage, offsetX + 44, 26);
			drawSmallNumber(g,targetStage, offsetX + 74, 26+5);
		}else{
			int stage=endlessIndex ;
			if (stage < 10) drawBigNumber(g,0, offsetX + 40 , 26);
			drawBigNumber(g,stage, offsetX + 54 , 26);

		}

		// Above 2/3 HP uses row 0, above 1/3 uses row 30, otherwise row 60. Frames toggle every 8,
		// 4 or 1 ticks, so the flicker gets faster as HP drops.
		if (cityHp > 2 * cityHpMax / 3) {
			drawClippedImage(g, statusSheet,
					42 *((stateTicks&15)>>3), 0, 42, 30, offsetX + 188, 14);
		} else if (cityHp > cityHpMax / 3) {
			drawClippedImage(g, statusSheet,
					42 * ((stateTicks&7) >>2), 30, 42, 30, offsetX + 188, 14);
		} else {
			drawClippedImage(g, statusSheet, 42 * (stateTicks&1),
					60, 42, 30, offsetX + 188, 14);
		}
		setDrawColor(g, 0xFF0000);
		// Bar length is 116 * cityHp / cityHpMax, grown leftward from offsetX + 193 and drawn 11
		// pixels shorter, clamped at 0. For example, cityHp 50 of 100 gives 58, so x is offsetX +
		// 135 and the width is 47. cityHpMax must be nonzero.
		g.fillRect(offsetX + 193 - 116 * cityHp / cityHpMax, 10,
				( 116 * cityHp / cityHpMax - 11 < 0) ? 0
						: (116 * cityHp / cityHpMax - 11), 3);
		setDrawColor(g, 0xB60000);
		g.fillRect(offsetX + 193 - 116 * cityHp / cityHpMax, 13,
				(116 * cityHp / cityHpMax - 11 < 0) ? 0
						: (116 * cityHp / cityHpMax - 11), 1);

		drawDigits9(g,gold, offsetX + 152, 29);
		for (int i = 0; i < digitIndex + 1 && flashPhase > 0; i++) {
			drawClippedImage(g, digitSheet,
					142, 14 * (i + flashPhase & 1), 10,14,  offsetX + 158 - i * 16,30);

		}
	}

	private void drawPanelFrame(Graphics g,int x,int y,int w,int h,int c){
		drawFrame(g, x-4, y-5, w+8, h+10);
	}

	/** 将不透明且非 0xFF200000 的像素替换为指定颜色 */
	private Image recolorImage(Image source, int tintColor) {
		int imgW = source.getWidth();
		int imgH = source.getHeight();
		int[] pixels = new int[imgW * imgH];
		source.getRGB(pixels, 0, imgW, 0, 0, imgW, imgH);
		// Reads pixels[0] unconditionally, so the source image must be at least 1x1.
		firstPixelHex = Integer.toHexString(pixels[0]);

		for (int i = 0; i < pixels.length; i++) {
			// Pixels with any nonzero alpha become fully opaque tintColor, except the exact value
			// 0xFF200000 (-14680064). Fully transparent pixels stay transparent because the image
			// is rebuilt with alpha processing on.
			if ((pixels[i] & 0xff000000) != 0x00000000
					&& pixels[i] != -14680064)
				pixels[i] = tintColor | 0xff000000;
		}
		return Image.createRGBImage(pixels, imgW, imgH, true);
	}
	private void drawBigNumber(Graphics g, int n, int x, int y) {
		digitCount = 0;
		// The do/while draws a single "0" for n == 0. Digits go right to left: 123 at x=100 puts 3
		// at 86, 2 at 72 and 1 at 58. A negative n yields one negative cell offset.
		do {
			++digitCount;
			drawClippedImage(g, digitSheet, (n%10)*14, 0, 14, 19,  x-14 - (digitCount-1) * 14, y);

			n /= 10;
		} while (n > 0);
	}

	private void drawSmallNumber(Graphics g, int n, int x, int y) {
		digitCount = 0;
		do {
			++digitCount;
			drawClippedImage(g, digitSheet, (n%10)*10, 19, 10, 11,  x-12 - (digitCount-1) * 10, y);


			n /= 10;
		} while (n > 0);
	}

	private void drawDigits9(Graphics g, int n, int x, int y) {
		digitCount = 0;
		do {
			++digitCount;
			drawClippedImage(g, digitSheet, (n%10)*9, 30, 9, 12, x - digitCount * 9, y);

			n /= 10;
		} while (n > 0);
	}

	private void drawTinyNumber(Graphics g, int n, int x, int y) {
		digitCount = 0;
		do {
			++digitCount;
			// Glyphs are 7 wide but step 6, so neighbouring digits overlap by one pixel.
			drawClippedImage(g, hudSheet, (n%10)*7, 66, 7, 8, x - 7 - (digitCount-1) * 6, y);
			n /= 10;
		} while (n > 0);
	}

	private void drawMicroNumber(Graphics g, int n, int x, int y) {
		digitCount = 0;
		do {
			++digitCount;
			drawClippedImage(g, hudSheet, (n%10)*6, 74, 6, 8, x - 6 - (digitCount-1) * 5, y);
			n /= 10;
		} while (n > 0);
	}

	public void drawTowerCard(Graphics g) {
		// The card goes at the bottom of the view when cursorY is below 10, otherwise at the top.
		if(cursorY<10)towerCardY=offsetY+viewHeight-52;
		else towerCardY=offsetY+2;
		drawPanelFrame(g,60, towerCardY, 120, 65,0x4B4B4B);
		setDrawColor(g, 0x000000);
		g.fillRoundRect(65, towerCardY+7, 26, 26, 4, 4);
		// Takes the top-left cell of a 4x5 icon grid and centres it on (78, towerCardY + 20), the
		// middle of the 26x26 box.
		drawClippedImage(g, icons[placingType-1],
				0,
				0, icons[placingType-1].getWidth()>>2,icons[placingType-1].getHeight()/5,78-icons[placingType-1].getWidth()/8 , towerCardY+7+13-(icons[placingType-1].getHeight()/5/2));
		setDrawColor(g, 0xffffff);
		TextRenderer.drawText(g,towerTypeNames[placingType-1],
				94, towerCardY+4, Graphics.LEFT);

		drawClippedImage(g, hudSheet, 36, 126, 26, 14,122, towerCardY+22);
		// Adding length * 6 offsets the right-to-left drawer so the number starts near x 155.
		drawMicroNumber(g, unitStats[placingType-1][7], 155+Integer.toString(unitStats[placingType-1][7]).length()*6, towerCardY+24);


		drawTinyNumber(g, unitStats[placingType-1][1],  94+Integer.toString(unitStats[placingType-1][1]).length()*6,towerCardY+24);
		// The icon is placed right after the number drawn above, using the same length-based x.
		drawClippedImage(g,hudSheet ,77,53,14, 13,   94+Integer.toString(unitStats[placingType-1][1]).length()*6, towerCardY+20+ 2);





		setDrawColor(g, 0xffdb00);
		// Only values 0, 1 and 2 print a target label.
		switch(unitStats[placingType-1][23]){case 0:
			TextRenderer.drawText(g,"只对地", 94, towerCardY+20+15, Graphics.LEFT);
			break;
		case 1:
			TextRenderer.drawText(g,"只对空", 94, towerCardY+20+15, Graphics.LEFT);
			break;
		case 2:
			TextRenderer.drawText(g,"空+地", 94, towerCardY+20+15, Graphics.LEFT);
			break;
		default:
			break;
		}


		drawClippedImage(g,hudSheet,58,0, 20, 11,  65, towerCardY+49 );

		drawClippedImage(g,hudSheet,80 ,26, 20, 11, 155,  towerCardY+49);

	}

    /**
     * Game canvas that also paints the in-game level card, the result panel and the help pages.
     * Level-card panels are 156 px wide from dialogX, so dialogX + 78 is their centre column.
     */
   private Image iconSheet;

   /**
    * Draws the five-tab level card: level info, research, repair, items and settings. currentTab
    * (0..4) picks the tab and actionIndex the selected row inside it; both are static, so the
    * selection is shared by every instance.
    */
   public void drawDialog(Graphics g) {
      drawPanelFrame(g, this.dialogX, this.dialogY + 10, 156, 190, 0);
      drawClippedImage(g, this.hudSheet, 0, 140, 77, 14, this.dialogX + 10, this.dialogY - 9);

      // tab icons: highlighted for the selected tab, grey for the others
      for (int i = 0; i < 5; i++) {
         // Selected and grey icons use the same source rectangles from different sheets. Selected
         // icons 1 and 2 sit 2 px further left and 1 px higher than their grey versions.
         if (currentTab == i) {
            if (i == 0) {
               drawClippedImage(g, this.hudSheet, 0, 0, 12, 11, this.dialogX + 12, this.dialogY - 6);
            } else if (i == 1) {
               drawClippedImage(g, this.hudSheet, 12, 0, 13, 11, this.dialogX + 26, this.dialogY - 7);
            } else if (i == 2) {
               drawClippedImage(g, this.hudSheet, 37, 0, 12, 11, this.dialogX + 41, this.dialogY - 7);
            } else if (i == 3) {
               drawClippedImage(g, this.hudSheet, 25, 0, 12, 11, this.dialogX + 57, this.dialogY - 6);
            } else if (i == 4) {
               drawClippedImage(g, this.hudSheet, 50, 0, 11, 11, this.dialogX + 72, this.dialogY - 6);
            }
         } else if (i == 0) {
            drawClippedImage(g, this.popupGray0Image, 0, 0, 12, 11, this.dialogX + 12, this.dialogY - 6);
         } else if (i == 1) {
            drawClippedImage(g, this.popupGray0Image, 12, 0, 13, 11, this.dialogX + 28, this.dialogY - 6);
         } else if (i == 2) {
            drawClippedImage(g, this.popupGray0Image, 37, 0, 12, 11, this.dialogX + 43, this.dialogY - 6);
         } else if (i == 3) {
            drawClippedImage(g, this.popupGray0Image, 25, 0, 12, 11, this.dialogX + 57, this.dialogY - 6);
         } else if (i == 4) {
            drawClippedImage(g, this.popupGray0Image, 50, 0, 11, 11, this.dialogX + 72, this.dialogY - 6);
         }
      }

      // Mode 10 reads its row from endlessIndex, other modes from stageIndex. Both are 1-based
      // because the row is stage - 1, so a stage of 0 would go out of bounds.
      int stage = this.mode != 10 ? this.stageIndex : this.endlessIndex;
      switch (currentTab) {
         case 0:
            drawClippedImage(g, this.hudSheet, 54, 38, 62, 14, this.dialogX + 47 + 5, this.dialogY + 14);
            // Drawn at absolute x 120, not relative to dialogX like the rest of the card.
            drawImage(g, this.monsterPortrait, 120, this.dialogY + 30, 1);
            setDrawColor(g, 16777215);
            // Declared in case 0 but in scope for the whole switch. Every other case assigns them
            // before use, because only this case initialises them.
            int rowOffset = 75;
            int rowGap = 16;
            // Column 0 of the level row is offset by 2 into monsterNames, so it must be at least 2.
            TextRenderer.drawText(g, this.monsterNames[this.levelData[stage - 1][0] - 2], this.dialogX + 78, this.dialogY + rowOffset, 1);
            setDrawColor(g, 11974314);
            TextRenderer.drawText(g, this.waveImmunityText, this.dialogX + 78, this.dialogY + rowOffset + rowGap * 2 + 8, 1);
            setDrawColor(g, 16767744);
            // Left-anchored at the half width plus the digit-width difference of columns 1 and 4,
            // at 6 px a digit. For example, 120 and 50 give dialogX + (156 + 18 - 12) / 2 = dialogX
            // + 81.
            TextRenderer.drawText(
                    g,
                    Integer.toString(this.levelData[stage - 1][4]) + "\u91d1",
                    this.dialogX + (156 + Integer.toString(this.levelData[stage - 1][1]).length() * 6 - Integer.toString(this.levelData[stage - 1][4]).length() * 6) / 2,
                    this.dialogY + rowOffset + rowGap + 4,
                    4
            );
            TextRenderer.drawText(g, this.waveTraitsText, this.dialogX + 78, this.dialogY + rowOffset + rowGap * 3 + 12, 1);
            break;
         case 1:
            drawClippedImage(g, this.hudSheet, 0, 22, 23, 14, this.dialogX + 68, this.dialogY + 14);

            // Four research icons in rows 20 px apart. The 18x18 frame is drawn 3 px up and left
            // of the 12x12 icon, so it surrounds it.
            for (int i = 0; i < 4; i++) {
               drawClippedImage(g, this.popupGray1Image, 12 * i, 0, 12, 12, this.dialogX + 7, this.dialogY + 33 + 20 * i);
               if (actionIndex == i) {
                  drawClippedImage(g, this.hudSheet, 12 * i, 85, 12, 12, this.dialogX + 7, this.dialogY + 33 + 20 * i);
                  drawClippedImage(g, this.hudSheet, 63, 79, 18, 18, this.dialogX + 4, this.dialogY + 30 + 20 * i);
               }
            }

            // Reassigned here: research text starts at dialogY + 60 with 20 px rows.
            rowOffset = 60;
            rowGap = 20;
            switch (actionIndex) {
               case 0:
                  setDrawColor(g, 16777215);
                  TextRenderer.drawText(g, "研究火焰魔法", this.dialogX + 78 + 9, this.dialogY + rowOffset, 1);
                  // A research is open when playSlot is non-zero, from chapter 3 on, or in mode
                  // 10. Otherwise the "conditions not met" text is shown in red.
                  if (this.playSlot != 0 || this.chapter >= 3 || this.mode == 10) {
                     if (!this.fireResearched) {
                        setDrawColor(g, 16777215);
                        TextRenderer.drawText(g, "你可以建造", this.dialogX + 78 + 9, this.dialogY + rowOffset + rowGap, 1);
                        TextRenderer.drawText(g, "火焰魔法塔", this.dialogX + 78 + 9, this.dialogY + rowOffset + rowGap * 2, 1);
                     } else {
                        setDrawColor(g, 16711680);
                        TextRenderer.drawText(g, "研究完成", this.dialogX + 78 + 9, this.dialogY + rowOffset + rowGap, 1);
                     }
                  } else {
                     setDrawColor(g, 16711680);
                     TextRenderer.drawText(g, "現在研究条件", this.dialogX + 78 + 9, this.dialogY + rowOffset + rowGap, 1);
                     TextRenderer.drawText(g, "不足", this.dialogX + 78 + 9, this.dialogY + rowOffset + rowGap * 2, 1);
                  }
                  break;
               case 1:
                  setDrawColor(g, 16777215);
                  TextRenderer.drawText(g, "研究冷冻魔法", this.dialogX + 78 + 9, this.dialogY + rowOffset, 1);
                  if (this.playSlot != 0 || this.chapter >= 3 || this.mode == 10) {
                     if (!this.iceResearched) {
                        setDrawColor(g, 16777215);
                        TextRenderer.drawText(g, "你可以建造", this.dialogX + 78 + 9, this.dialogY + rowOffset + rowGap, 1);
                        TextRenderer.drawText(g, "冰冻魔法塔", this.dialogX + 78 + 9, this.dialogY + rowOffset + rowGap * 2, 1);
                     } else {
                        setDrawColor(g, 16711680);
                        TextRenderer.drawText(g, "研究完成", this.dialogX + 78 + 9, this.dialogY + rowOffset + rowGap, 1);
                     }
                  } else {
                     setDrawColor(g, 16711680);
                     TextRenderer.drawText(g, "現在研究条件", this.dialogX + 78 + 9, this.dialogY + rowOffset + rowGap, 1);
                     TextRenderer.drawText(g, "不足", this.dialogX + 78 + 9, this.dialogY + rowOffset + rowGap * 2, 1);
                  }
                  break;
               case 2:
                  setDrawColor(g, 16777215);
                  TextRenderer.drawText(g, "研究大地魔法", this.dialogX + 78 + 9, this.dialogY + rowOffset, 1);
                  if (this.playSlot != 0 || this.chapter >= 3 || this.mode == 10) {
                     if (!this.earthResearched) {
                        setDrawColor(g, 16777215);
                        TextRenderer.drawText(g, "你可以建造", this.dialogX + 78 + 9, this.dialogY + rowOffset + rowGap, 1);
                        TextRenderer.drawText(g, "大地之塔", this.dialogX + 78 + 9, this.dialogY + rowOffset + rowGap * 2, 1);
                     } else {
                        setDrawColor(g, 16711680);
                        TextRenderer.drawText(g, "研究完成", this.dialogX + 78 + 9, this.dialogY + rowOffset + rowGap, 1);
                     }
                  } else {
                     setDrawColor(g, 16711680);
                     TextRenderer.drawText(g, "現在研究条件", this.dialogX + 78 + 9, this.dialogY + rowOffset + rowGap, 1);
                     TextRenderer.drawText(g, "不足", this.dialogX + 78 + 9, this.dialogY + rowOffset + rowGap * 2, 1);
                  }
                  break;
               case 3:
                  setDrawColor(g, 16777215);
                  TextRenderer.drawText(g, "提升奖金额度", this.dialogX + 78 + 9, this.dialogY + rowOffset, 1);
                  TextRenderer.drawText(g, "奖金额度提升", this.dialogX + 78 + 9, this.dialogY + rowOffset + rowGap, 1);
                  // Shows the current bonus and the bonus after one more step of 5. For example,
                  // 10 gives "(10%->15%)".
                  TextRenderer.drawText(
                          g,
                          "("
                                  + Integer.toString(this.rewardBonus)
                                  + "%->"
                                  + Integer.toString(this.rewardBonus + 5)
                                  + "%)",
                          this.dialogX + 78,
                          this.dialogY + rowOffset + rowGap * 3 - 3,
                          1
                  );
            }

            // the research cost is only shown while the selected entry can still be researched
            if (actionIndex == 0 && !this.fireResearched && (this.playSlot == 1 || this.playSlot == 0 && this.chapter > 2 || this.mode == 10)
                    || actionIndex == 1 && !this.iceResearched && (this.playSlot == 1 || this.playSlot == 0 && this.chapter > 2 || this.mode == 10)
                    || actionIndex == 2 && !this.earthResearched && (this.playSlot == 1 || this.playSlot == 0 && this.chapter > 2 || this.mode == 10)
                    || actionIndex == 3) {
               // Difficulties 0..9 index researchCosts directly, so the array needs at least 10
               // entries. Beyond 9, entry 9 is scaled by power(2, researchCount - 9).
               if (this.researchCount < 10) {
                  // The cost is left-anchored at the centre plus half its width, with 6 px a digit
                  // plus 1. For example, 250 gives dialogX + (156 + 19) / 2 = dialogX + 87.
                  drawTinyNumber(
                          g,
                          this.researchCosts[this.researchCount],
                          this.dialogX
                                  + (
                                  156
                                          + (Integer.toString(this.researchCosts[this.researchCount]).length() * 6
                                          + 1)
                          )
                                  / 2,
                          this.dialogY + rowOffset + rowGap - 40
                  );
               } else {
                  drawTinyNumber(
                          g,
                          this.researchCosts[9] * power(2, this.researchCount - 9),
                          this.dialogX
                                  + (
                                  156
                                          + (
                                          Integer.toString(this.researchCosts[9] * power(2, this.researchCount - 9)).length() * 6
                                                  + 1
                                  )
                          )
                                  / 2,
                          this.dialogY + rowOffset + rowGap - 40
                  );
               }

               // The coin icon's x comes from the cost that was drawn.
               drawClippedImage(
                       g,
                       this.hudSheet,
                       77,
                       53,
                       14,
                       13,
                       this.dialogX
                               + (
                               156
                                       + (
                                       Integer.toString(this.researchCount < 10 ? this.researchCosts[this.researchCount] : this.researchCosts[9] * power(2, this.researchCount - 9)).length() * 6
                                               + 1
                               )
                       )
                               / 2,
                       this.dialogY + rowOffset + rowGap - 42
               );
            }

            // Current gold is drawn at a fixed spot 25 px inside the panel's right edge.
            drawTinyNumber(g, this.gold, this.dialogX + 156 - 25, this.dialogY + rowOffset + rowGap * 4 - 2);
            drawClippedImage(g, this.hudSheet, 77, 53, 14, 13, this.dialogX + 156 - 25, this.dialogY + rowOffset + rowGap * 4 - 5);
            break;
         case 2:
            drawClippedImage(g, this.hudSheet, 0, 36, 49, 14, this.dialogX + 56, this.dialogY + 15);
            // Larger picture for the repair tab. Item 4 on the item tab draws its own picture at
            // the same spot.
            drawClippedImage(g, this.hudSheet, 0, 97, 42, 29, this.dialogX + 57, this.dialogY + 35);
            rowOffset = 70;
            rowGap = 20;
            setDrawColor(g, 16777215);
            TextRenderer.drawText(g, "修复城镇", this.dialogX + 78, this.dialogY + rowOffset, 1);
            // Shows current and maximum city hp, e.g. "(950 /1000)".
            TextRenderer.drawText(g, "(" + this.cityHp + " /" + this.cityHpMax + ")", this.dialogX + 78, this.dialogY + rowOffset + rowGap, 1);
            // One repair restores at most a tenth of cityHpMax. The digit widths of that amount /
            // 10, of the same amount plus cityDamage, and of cityDamage set where the price goes.
            // For example, max 1000, hp 950 and cityDamage 20 give min(50, 100) = 50, then 5 and
            // 25. That is (156 - 13 - 28) / 2 = 57, plus 7, plus 6 + 13, so x = dialogX + 83.
            int costX = this.dialogX
                    + (
                    156
                            - (
                            Integer.toString(
                                            Math.min(this.cityHpMax - this.cityHp, this.cityHpMax / 10)
                                                    / 10
                                                    + this.cityDamage
                                    )
                                    .length()
                                    * 6
                                    + 1
                    )
                    - 28
            )
                    / 2
                    + (Integer.toString(Math.min(this.cityHpMax - this.cityHp, this.cityHpMax / 10) / 10).length() * 6 + 1)
                    + (6 + (Integer.toString(this.cityDamage).length() * 6 + 1));
            // Price and coin icon share costX; the icon is drawn 2 px higher.
            drawTinyNumber(g, this.cityDamage, costX, this.dialogY + rowOffset + rowGap * 2 + 4);
            drawClippedImage(g, this.hudSheet, 77, 53, 14, 13, costX, this.dialogY + rowOffset + rowGap * 2 + 2);
            costX += 10;
            drawTinyNumber(g, this.gold, this.dialogX + 156 - 25, this.dialogY + rowOffset + rowGap * 3 + 5);
            drawClippedImage(g, this.hudSheet, 77, 53, 14, 13, this.dialogX + 156 - 25, this.dialogY + rowOffset + rowGap * 3 + 5);
            break;
         case 3:
            drawClippedImage(g, this.hudSheet, 50, 53, 28, 14, this.dialogX + 10 + 56, this.dialogY + 15);

            // Item rows are 18 px apart here, not 20 as on the research tab.
            for (int i = 0; i < 5; i++) {
               if (actionIndex == i) {
                  drawClippedImage(g, this.hudSheet, 63, 79, 18, 18, this.dialogX + 4, this.dialogY + 28 + 18 * i);
               }
            }

            rowOffset = 70;
            rowGap = 20;

            // All five rows first get images 5..9. The selected row is then overdrawn with
            // itemImages[actionIndex], so itemImages needs at least 10 entries. The overdraw must
            // come after this loop or it would be hidden.
            for (int item = 5; item < 10; item++) {
               drawImage(g, this.itemImages[item], this.dialogX + 10 + 3, this.dialogY + rowOffset + 18 * (item - 5) - 38, 1);
            }

            drawImage(g, this.itemImages[actionIndex], this.dialogX + 10 + 3, this.dialogY + rowOffset + 18 * actionIndex - 38, 1);
            switch (actionIndex) {
               case 0:
                  setDrawColor(g, 16777215);
                  TextRenderer.drawText(g, "石化", this.dialogX + 78, this.dialogY + rowOffset - rowGap, 1);
                  TextRenderer.drawText(g, "一定时间内封", this.dialogX + 78, this.dialogY + rowOffset, 1);
                  TextRenderer.drawText(g, "印怪物活动", this.dialogX + 78, this.dialogY + rowOffset + rowGap, 1);
                  // Items 0..3 unlock at chapter 5 and item 4 at chapter 7. A non-zero playSlot
                  // or mode 10 lifts the limit.
                  if (this.playSlot != 0 || this.chapter >= 5 || this.mode == 10) {
                     // The number shown is itemPrice, but its x comes from the width of 500 +
                     // difficulty² × 500. For example, researchCount 2 gives 2500, four digits, so x
                     // = dialogX + (156 + 25) / 2 = dialogX + 90.
                     drawTinyNumber(
                             g,
                             this.itemPrice,
                             this.dialogX
                                     + (
                                     156 + (Integer.toString(500 + this.researchCount * this.researchCount * 500).length() * 6 + 1)
                             )
                                     / 2,
                             this.dialogY + rowOffset + rowGap * 2 + 12
                     );
                     drawClippedImage(
                             g,
                             this.hudSheet,
                             77,
                             53,
                             14,
                             13,
                             this.dialogX
                                     + (
                                     156
                                             + (Integer.toString(500 + this.researchCount * this.researchCount * 500).length() * 6 + 1)
                                     )
                                     / 2,
                             this.dialogY + rowOffset + rowGap * 2 + 10
                     );
                  } else {
                     setDrawColor(g, 16711680);
                     TextRenderer.drawText(g, "第5章后允许使用", this.dialogX + 78, this.dialogY + rowOffset + 8 + rowGap * 2, 1);
                  }
                  break;
               case 1:
                  setDrawColor(g, 16777215);
                  TextRenderer.drawText(g, "愤怒", this.dialogX + 78, this.dialogY + rowOffset - rowGap, 1);
                  TextRenderer.drawText(g, "一定时间内", this.dialogX + 78, this.dialogY + rowOffset, 1);
                  TextRenderer.drawText(g, "攻击力加倍", this.dialogX + 78, this.dialogY + rowOffset + rowGap, 1);
                  if (this.playSlot != 0 || this.chapter >= 5 || this.mode == 10) {
                     drawTinyNumber(
                             g,
                             this.itemPrice,
                             this.dialogX
                                     + (
                                     156 + (Integer.toString(500 + this.researchCount * this.researchCount * 500).length() * 6 + 1)
                             )
                                     / 2,
                             this.dialogY + rowOffset + rowGap * 2 + 12
                     );
                     drawClippedImage(
                             g,
                             this.hudSheet,
                             77,
                             53,
                             14,
                             13,
                             this.dialogX
                                     + (
                                     156
                                             + (Integer.toString(500 + this.researchCount * this.researchCount * 500).length() * 6 + 1)
                                     )
                                     / 2,
                             this.dialogY + rowOffset + rowGap * 2 + 10
                     );
                  } else {
                     setDrawColor(g, 16711680);
                     TextRenderer.drawText(g, "第5章后允许使用", this.dialogX + 78, this.dialogY + rowOffset + 8 + rowGap * 2, 1);
                  }
                  break;
               case 2:
                  setDrawColor(g, 16777215);
                  TextRenderer.drawText(g, "盾牌", this.dialogX + 78, this.dialogY + rowOffset - rowGap, 1);
                  TextRenderer.drawText(g, "一定时间内", this.dialogX + 78, this.dialogY + rowOffset, 1);
                  TextRenderer.drawText(g, "塔不会被攻击", this.dialogX + 78, this.dialogY + rowOffset + rowGap, 1);
                  if (this.playSlot != 0 || this.chapter >= 5 || this.mode == 10) {
                     drawTinyNumber(
                             g,
                             this.itemPrice,
                             this.dialogX
                                     + (
                                     156 + (Integer.toString(500 + this.researchCount * this.researchCount * 500).length() * 6 + 1)
                             )
                                     / 2,
                             this.dialogY + rowOffset + rowGap * 2 + 12
                     );
                     drawClippedImage(
                             g,
                             this.hudSheet,
                             77,
                             53,
                             14,
                             13,
                             this.dialogX
                                     + (
                                     156
                                             + (Integer.toString(500 + this.researchCount * this.researchCount * 500).length() * 6 + 1)
                                     )
                                     / 2,
                             this.dialogY + rowOffset + rowGap * 2 + 10
                     );
                  } else {
                     setDrawColor(g, 16711680);
                     TextRenderer.drawText(g, "第5章后允许使用", this.dialogX + 78, this.dialogY + rowOffset + 8 + rowGap * 2, 1);
                  }
                  break;
               case 3:
                  setDrawColor(g, 16777215);
                  // This description has four lines, so it starts one row higher than the others.
                  TextRenderer.drawText(g, "强势欲望", this.dialogX + 78, this.dialogY + rowOffset - rowGap * 2, 1);
                  TextRenderer.drawText(g, "一定时间内", this.dialogX + 78, this.dialogY + rowOffset - rowGap, 1);
                  TextRenderer.drawText(g, "消灭怪物获得", this.dialogX + 78, this.dialogY + rowOffset, 1);
                  TextRenderer.drawText(g, "3倍金币", this.dialogX + 78, this.dialogY + rowOffset + rowGap, 1);
                  if (this.playSlot != 0 || this.chapter >= 5 || this.mode == 10) {
                     drawTinyNumber(
                             g,
                             this.itemPrice,
                             this.dialogX
                                     + (
                                     156 + (Integer.toString(500 + this.researchCount * this.researchCount * 500).length() * 6 + 1)
                             )
                                     / 2,
                             this.dialogY + rowOffset + rowGap * 2 + 12
                     );
                     drawClippedImage(
                             g,
                             this.hudSheet,
                             77,
                             53,
                             14,
                             13,
                             this.dialogX
                                     + (
                                     156
                                             + (Integer.toString(500 + this.researchCount * this.researchCount * 500).length() * 6 + 1)
                                     )
                                     / 2,
                             this.dialogY + rowOffset + rowGap * 2 + 10
                     );
                  } else {
                     setDrawColor(g, 16711680);
                     TextRenderer.drawText(g, "第5章后允许使用", this.dialogX + 78, this.dialogY + rowOffset + 8 + rowGap * 2, 1);
                  }
                  break;
               case 4:
                  drawClippedImage(g, this.hudSheet, 42, 97, 43, 29, this.dialogX + 56, this.dialogY + 35);
                  rowOffset = 70;
                  rowGap = 20;
                  setDrawColor(g, 16777215);
                  TextRenderer.drawText(g, "召唤", this.dialogX + 78, this.dialogY + rowOffset, 1);
                  TextRenderer.drawText(g, "流星火雨", this.dialogX + 78, this.dialogY + rowOffset + rowGap, 1);
                  if (this.playSlot != 0 || this.chapter >= 7 || this.mode == 10) {
                     drawTinyNumber(
                             g,
                             this.itemPrice,
                             this.dialogX
                                     + (
                                     156 + (Integer.toString(500 + this.researchCount * this.researchCount * 500).length() * 6 + 1)
                             )
                                     / 2,
                             this.dialogY + rowOffset + rowGap * 2 + 12
                     );
                     drawClippedImage(
                             g,
                             this.hudSheet,
                             77,
                             53,
                             14,
                             13,
                             this.dialogX
                                     + (
                                     156
                                             + (Integer.toString(500 + this.researchCount * this.researchCount * 500).length() * 6 + 1)
                                     )
                                     / 2,
                             this.dialogY + rowOffset + rowGap * 2 + 10
                     );
                  } else {
                     setDrawColor(g, 16711680);
                     TextRenderer.drawText(g, "第7章后允许使用", this.dialogX + 78, this.dialogY + rowOffset + 8 + rowGap * 2, 1);
                  }
            }
            break;
         case 4:
            drawClippedImage(g, this.hudSheet, 0, 11, 26, 14, this.dialogX + 10 + 57, this.dialogY + 15);
            rowOffset = 50;
            rowGap = 20;
            // Menu rows are 20 px apart from dialogY + 50. The selected row uses colour 16767744
            // and the rest 16777215.
            if (actionIndex == 0) {
               setDrawColor(g, 16767744);
            } else {
               setDrawColor(g, 16777215);
            }

            TextRenderer.drawText(g, "继续游戏", this.dialogX + 78, this.dialogY + rowOffset, 1);
            if (actionIndex == 1) {
               setDrawColor(g, 16767744);
            } else {
               setDrawColor(g, 16777215);
            }

            // The label comes from soundNames[13 + toggleState], so toggleState must keep that
            // index inside the array. trim() drops any padding around the stored name.
            TextRenderer.drawText(g, "声音 " + soundNames[13 + this.toggleState].trim(), this.dialogX + 78, this.dialogY + rowOffset + rowGap, 1);
            if (actionIndex == 2) {
               setDrawColor(g, 16767744);
            } else {
               setDrawColor(g, 16777215);
            }

            TextRenderer.drawText(g, "帮助", this.dialogX + 78, this.dialogY + rowOffset + rowGap * 2, 1);
            if (actionIndex == 3) {
               setDrawColor(g, 16767744);
            } else {
               setDrawColor(g, 16777215);
            }

            TextRenderer.drawText(g, "主菜单", this.dialogX + 78, this.dialogY + rowOffset + rowGap * 3, 1);
      }
   }

   /**
    * End-of-level panel. Labels are drawn with anchor 8 at x = dialogX + 54 and values with anchor
    * 4 at x = dialogX + 74. Rows sit at dialogY + 50, 80 and 110.
    */
   public void paintResult(Graphics g) {
      drawPanelFrame(g, this.dialogX, this.dialogY, 156, 200, 0);
      drawTitleBar(g, this.dialogX - 1, this.dialogY, 159);
      setDrawColor(g, 16777215);
      TextRenderer.drawText(g, "结果", this.dialogX + 78, this.dialogY, 1);
      TextRenderer.drawText(g, "消灭:", this.dialogX + 104 - 50, this.dialogY + 50, 8);
      setDrawColor(g, 16767744);
      // The leading space pads the value away from its label.
      TextRenderer.drawText(g, " " + this.killCount, this.dialogX + 104 - 30, this.dialogY + 50, 4);
      setDrawColor(g, 16777215);
      TextRenderer.drawText(g, "逃跑:", this.dialogX + 104 - 50, this.dialogY + 80, 8);
      setDrawColor(g, 16767744);
      TextRenderer.drawText(g, " " + this.escapedCount, this.dialogX + 104 - 30, this.dialogY + 80, 4);
      setDrawColor(g, 16777215);
      TextRenderer.drawText(g, "报酬:", this.dialogX + 104 - 50, this.dialogY + 110, 8);
      setDrawColor(g, 16767744);
      TextRenderer.drawText(g, this.incomePerWave + " 金", this.dialogX + 104 - 30, this.dialogY + 110, 4);
   }

   /**
    * The help panel is 160 px wide from x 40, so x 120 is its centre. tipPage picks the page:
    * 1..11 are text only, 12..19 add a picture, and any other value leaves only the empty frame.
    * helpText needs at least 19 pages, each with its title at index 0.
    */
   private void paintHelp(Graphics g) {
      drawPanelFrame(g, 40, this.dialogY, 160, 200, 0);
      setDrawColor(g, 16767744);
      switch (this.tipPage) {
         case 1:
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
            TextRenderer.drawText(g, this.helpText[this.tipPage - 1][0], 120, this.dialogY + 5, 1);
            setDrawColor(g, 16777215);

            for (int line = 1; line < this.helpText[this.tipPage - 1].length; line++) {
               TextRenderer.drawText(g, this.helpText[this.tipPage - 1][line], 120, this.dialogY + 15 + this.lineSpacing * line, 1);
            }
            break;
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
            // pages with a picture: first frame of the sprite sheet above the text
            TextRenderer.drawText(g, this.helpText[this.tipPage - 1][0], 120, this.dialogY + 5, 1);
            // icons[tipPage - 12] needs 8 entries. Each is read as a sheet of 4 columns and 5
            // rows. Subtracting width / 8 (half a frame) centres the frame on x 120, and its y is
            // centred on dialogY + 28. For example, a 64x80 sheet gives a 16x16 frame at x 112, y
            // dialogY + 20.
            drawClippedImage(
                    g,
                    this.icons[this.tipPage - 12],
                    0,
                    0,
                    this.icons[this.tipPage - 12].getWidth() >> 2,
                    this.icons[this.tipPage - 12].getHeight() / 5,
                    120 - this.icons[this.tipPage - 12].getWidth() / 8,
                    this.dialogY + 20 + 8 - this.icons[this.tipPage - 12].getHeight() / 5 / 2
            );
            setDrawColor(g, 16777215);

            for (int line = 1; line < this.helpText[this.tipPage - 1].length; line++) {
               // Body text starts 22 px lower than on the text-only pages, to clear the picture.
               TextRenderer.drawText(g, this.helpText[this.tipPage - 1][line], 120, this.dialogY + 37 + this.lineSpacing * line, 1);
            }
      }
   }

    /**
     * Grid values above 50 mark a unit cell: value minus 51 is the index into units, so 51 maps to
     * units[0]. Value 12 marks a cell that gets its own cursor frames.
     */
	static final byte STATE_IN_GAME = 16;
	private static final byte GRID_COL = 20, GRID_ROW = 20;
	private static final byte T_MAX_LEVEL = 4;
	private Graphics mapBufferGraphics;

	private void drawWaveBanner(Graphics g) {
		setClipRect(g, offsetX, offsetY, viewWidth, viewHeight);
		// levelData is read at level - 1, so stageIndex and endlessIndex must be at least 1 when
		// this runs.
		int level = mode != 10 ? stageIndex : endlessIndex;
		// Steps 1-4 widen a black band centred on viewHeight / 2 (1, 14, 31, then 37 px tall), and
		// steps 18-20 narrow it again. From step 5 on, the band is contentHeight tall with the 37
		// px band still centred: for contentHeight 77, top = centre - 19 - 20 = centre - 39.
		switch (tutorialStep) {
			case 1:
			case 20: {
				this.setDrawColor(g, 0);
				g.fillRect(offsetX, offsetY + viewHeight / 2, viewWidth, 1);
			}
			;
			break;
			case 2:
			case 19: {
				this.setDrawColor(g, 0);
				g.fillRect(offsetX, offsetY + viewHeight / 2 - 7, viewWidth, 14);
			}
			;
			break;
			case 3: {
				this.setDrawColor(g, 0);
				g.fillRect(offsetX, offsetY + viewHeight / 2 - 16, viewWidth, 31);
			}
			;
			break;
			case 4:
			case 18: {
				this.setDrawColor(g, 0);
				g.fillRect(offsetX, offsetY + viewHeight / 2 - 19, viewWidth, 37);
			}
			;
			break;
			case 5: {
				this.setDrawColor(g, 0);
				g.fillRect(offsetX, offsetY + viewHeight / 2 - 19 - (contentHeight - 37) / 2, viewWidth, contentHeight);
				this.drawImageAt(g, monsterPortrait, offsetX - 2, offsetY + viewHeight / 2 - 19 - (contentHeight - 37) / 2, Graphics.LEFT);
			}
			;
			break;
			case 6:
			case 7: {
				this.setDrawColor(g, 0);
				g.fillRect(offsetX, offsetY + viewHeight / 2 - 19 - (contentHeight - 37) / 2, viewWidth, contentHeight);
				// 120 >> 1 is 60, so the image is drawn at horizontal centre - 40. The level text
				// further down starts 32 px to the right of it, at centre - 8.
				this.drawImageAt(g, monsterPortrait, offsetX + viewWidth / 2 - (120 >> 1) + 20, offsetY + viewHeight / 2 - 19 - (contentHeight - 37) / 2, Graphics.HCENTER);
			}
			;
			break;
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17: {
				int xOffs = 0;
				this.setDrawColor(g, 0);
				g.fillRect(offsetX, offsetY + viewHeight / 2 - 19 - (contentHeight - 37) / 2, viewWidth, contentHeight);
				this.drawImageAt(g, monsterPortrait, offsetX + viewWidth / 2 - (120 >> 1) + 20, offsetY + viewHeight / 2 - 19 - (contentHeight - 37) / 2, Graphics.HCENTER);
				this.setDrawColor(g, 0xffffff);
				// Column 0 of a levelData row must be at least 2, because monsterNames is indexed
				// from column 0 minus 2.
				TextRenderer.drawText(g, monsterNames[levelData[level - 1][0] - 2], offsetX + viewWidth / 2 - (120 >> 1) + 52, offsetY + viewHeight / 2 - 18, Graphics.LEFT);
				if (levelData[level - 1][7] == 0) {
					// Badges are laid out left to right in 30 px steps. Column 7 picks one of two
					// first badges. Column 6 shows one badge when above 4, another when below 4,
					// and none when exactly 4. Column 3 equal to 1 adds a last badge.
					drawClippedImage(g, hudSheet, 59, 154, 23, 13, offsetX + viewWidth / 2 - (120 >> 1) + 52, offsetY + viewHeight / 2 - 19 + 24);
					xOffs += 30;
				} else {
					drawClippedImage(g, hudSheet, 35, 154, 24, 13, offsetX + viewWidth / 2 - (120 >> 1) + 52, offsetY + viewHeight / 2 - 19 + 24);
					xOffs += 30;
				}
				if (levelData[level - 1][6] > 4) {
					drawClippedImage(g, hudSheet, 82, 154, 24, 13, offsetX + viewWidth / 2 - (120 >> 1) + 52 + xOffs, offsetY + viewHeight / 2 - 19 + 24);
					xOffs += 30;
				}

				if (levelData[level - 1][6] < 4) {
					drawClippedImage(g, hudSheet, 105, 154, 24, 13, offsetX + viewWidth / 2 - (120 >> 1) + 52 + xOffs, offsetY + viewHeight / 2 - 19 + 24);
					xOffs += 30;
				}
				if (levelData[level - 1][3] == 1) {
					drawClippedImage(g, hudSheet, 131, 154, 24, 13, offsetX + viewWidth / 2 - (120 >> 1) + 52 + xOffs, offsetY + viewHeight / 2 - 19 + 24);
				}
			}
			break;
		}
	}

	public void drawHeader(Graphics g) {
		// A 240x29 strip at y 291 ends exactly at y 320.
		drawClippedImage(g, headerImage, 0, 0, 240, 29, 0, 291);
	}


	public void drawMap(Graphics g) {

		drawImageAt(g, mapBufferImage, offsetX + cameraX, offsetY + cameraY, Graphics.LEFT);
		for (int i = 0; i < GRID_COL; i++) {
			for (int j = 0; j < GRID_ROW; j++) {
				// Bits 13 and up give the cell type, and the low 4 bits pick a 16 px wide frame.
				// Types 1 and 2 are drawn the same way. Cells sit 12 px apart, shifted 3 px up and
				// left.
				if ((cellGrid[i][j] >> 13) == 1) {
					drawClippedImage(g, earthquakeImage, (cellGrid[i][j] & 0x000f) * 16, 0, 16, 24, offsetX + i * 12 - 3, offsetY + j * 12 - 3 + cameraY);
				} else if ((cellGrid[i][j] >> 13) == 2) {
					drawClippedImage(g, earthquakeImage, (cellGrid[i][j] & 0x000f) * 16, 0, 16, 24, offsetX + i * 12 - 3, offsetY + j * 12 - 3 + cameraY);
				}
			}
		}
		// Two fire sprites flank the anchor, on the side set by spawnDirection. Bit 0 of
		// stateTicks alternates between the two halves of the sheet. Subtracting the image height
		// puts the sprite's bottom edge at the computed y.
		switch (spawnDirection) {
			case 0: {
				drawClippedImage(g, startFireImage, (stateTicks & 1) * (startFireImage.getWidth() / 2), 0,
					(startFireImage.getWidth() / 2), startFireImage.getHeight(),
					offsetX + threeQuarters(anchorX - 32), offsetY + threeQuarters(anchorY + 32) - startFireImage.getHeight() + cameraY);
				drawClippedImage(g, startFireImage, (stateTicks & 1) * (startFireImage.getWidth() / 2), 0,
					(startFireImage.getWidth() / 2), startFireImage.getHeight(),
					offsetX + threeQuarters(anchorX + 16), offsetY + threeQuarters(anchorY + 32) - startFireImage.getHeight() + cameraY);
				return;
			}
			case 1: {
				drawClippedImage(g, startFireImage, (stateTicks & 1) * (startFireImage.getWidth() / 2), 0,
					(startFireImage.getWidth() / 2), startFireImage.getHeight(),
					offsetX + threeQuarters(anchorX + 16), offsetY + threeQuarters(anchorY - 32) + cameraY);
				drawClippedImage(g, startFireImage, (stateTicks & 1) * (startFireImage.getWidth() / 2), 0,
					(startFireImage.getWidth() / 2), startFireImage.getHeight(),
					offsetX + threeQuarters(anchorX + 16), offsetY + threeQuarters(anchorY + 32) - startFireImage.getHeight() + cameraY);
				return;
			}
			case 2: {
				drawClippedImage(g, startFireImage, (stateTicks & 1) * (startFireImage.getWidth() / 2), 0,
					(startFireImage.getWidth() / 2), startFireImage.getHeight(),
					offsetX + threeQuarters(anchorX - 32), offsetY + threeQuarters(anchorY - 16) - startFireImage.getHeight() + cameraY);
				drawClippedImage(g, startFireImage, (stateTicks & 1) * (startFireImage.getWidth() / 2), 0,
					(startFireImage.getWidth() / 2), startFireImage.getHeight(),
					offsetX + threeQuarters(anchorX + 16), offsetY + threeQuarters(anchorY - 16) - startFireImage.getHeight() + cameraY);
				return;
			}
			case 3: {
				drawClippedImage(g, startFireImage, (stateTicks & 1) * (startFireImage.getWidth() / 2), 0,
					(startFireImage.getWidth() / 2), startFireImage.getHeight(),
					offsetX + threeQuarters(anchorX - 32), offsetY + threeQuarters(anchorY - 32) + cameraY);
				drawClippedImage(g, startFireImage, (stateTicks & 1) * (startFireImage.getWidth() / 2), 0,
					(startFireImage.getWidth() / 2), startFireImage.getHeight(),
					offsetX + threeQuarters(anchorX - 32), offsetY + threeQuarters(anchorY + 32) - startFireImage.getHeight() + cameraY);
			}
			break;
		}
	}

	/**
	 * stage is the pixel size of one cell, so the buffer is 20 * stage on each side. loadMapImage
	 * must run before backgroundImage is copied into the buffer.
	 */
	public void createMapBuffer(int cellPixels) {
		if (mapBufferImage != null) {
			mapBufferImage = null;
		}
		mapBufferImage = Image.createImage(GRID_COL * cellPixels, GRID_ROW * cellPixels);
		mapBufferGraphics = mapBufferImage.getGraphics();
		loadMapImage(mode + 1);
		drawImageAt(mapBufferGraphics, backgroundImage, 0, 0, Graphics.LEFT);
	}

	public void drawUnits(Graphics g) {
		for (int i = 0; i < GRID_COL; i++) {
			for (int j = 0; j < GRID_ROW; j++) {
				if (grid[i][j] > 50) {

					// Icon sheets have 4 columns, one per level 1-4, and 5 rows of frames.
					// Subtracting width / 8 centres one column on posX. Subtracting height / 5
					// puts the sprite's bottom at posY + 8.
					drawClippedImage(g, icons[units[grid[i][j] - 51].kind],
						(units[grid[i][j] - 51].level - 1) * (icons[units[grid[i][j] - 51].kind].getWidth() >> 2), 0, (icons[units[grid[i][j] - 51].kind].getWidth() >> 2),
						icons[units[grid[i][j] - 51].kind].getHeight() / 5,
						offsetX + cameraX + threeQuarters(units[grid[i][j] - 51].x) - icons[units[grid[i][j] - 51].kind].getWidth() / 8,
						offsetY + cameraY + threeQuarters((units[grid[i][j] - 51].y + 8)) - icons[units[grid[i][j] - 51].kind].getHeight() / 5);
				}
			}
		}
	}

	public void drawCursorCell(Graphics g) {
		// Row 0 of cursorSheet, frames 0-2, is the highlight for value 12 and for unit cells. Row 1
		// is used for any other cell, and for unit cells while placingType is non-zero.
		if (grid[cursorX][cursorY] == 12) {
			drawClippedImage(g, cursorSheet, (stateTicks % 3) * cellSize, 0, cellSize, cellSize, offsetX + cameraX + cursorX * cellSize, offsetY + cameraY + cursorY * cellSize);
		} else if (placingType == 0 && grid[cursorX][cursorY] >= 51) {
			// The unit icon is redrawn only on odd frames, so it blinks under the cursor.
			if (stateTicks % 2 != 0) {
				drawClippedImage(g, icons[units[grid[cursorX][cursorY] - 51].kind],
					(units[grid[cursorX][cursorY] - 51].level - 1) * (icons[units[grid[cursorX][cursorY] - 51].kind].getWidth() / 4), 0, (icons[units[grid[cursorX][cursorY] - 51].kind].getWidth() / 4),
					icons[units[grid[cursorX][cursorY] - 51].kind].getHeight() / 5,
					offsetX + cameraX + cursorX * cellSize + cellSize / 2 - icons[units[grid[cursorX][cursorY] - 51].kind].getWidth() / 8,
					offsetY + cameraY + cursorY * cellSize + cellSize - icons[units[grid[cursorX][cursorY] - 51].kind].getHeight() / 5);
			}
			drawClippedImage(g, cursorSheet, (stateTicks % 3) * cellSize, 0, cellSize, cellSize, offsetX + cameraX + cursorX * cellSize, offsetY + cameraY + cursorY * cellSize);
		} else {
			drawClippedImage(g, cursorSheet, (stateTicks % 3) * cellSize, cellSize, cellSize, cellSize, offsetX + cameraX + cursorX * cellSize, offsetY + cameraY + cursorY * cellSize);
		}

		if (placingType == 0 && grid[cursorX][cursorY] >= 51) {
			this.setRgb(g, 50, 50, 50);
			if (units[grid[cursorX][cursorY] - 51].kind == 5) {
				// Kind 5 covers a square of 5x5 cells centred on the cursor, not a circle.
				g.drawRect(offsetX + cameraX + cursorX * cellSize - 2 * cellSize, offsetY + cameraY + cursorY * cellSize - 2 * cellSize, 5 * cellSize, 5 * cellSize);
			} else if (units[activeUnit].level != T_MAX_LEVEL && dialogType == 8) {
				this.setRgb(g, 255, 50, 50);
				// This branch needs level below T_MAX_LEVEL, so level + 3 stays within 4..6. The
				// red circle uses that unitStats column; the black circle is the unit's current
				// range.
				g.drawArc(offsetX + cameraX + cursorX * cellSize + cellSize / 2 - threeQuarters(unitStats[units[activeUnit].kind][units[activeUnit].level + 3]),
					offsetY + cameraY + cursorY * cellSize + cellSize / 2 - threeQuarters(unitStats[units[activeUnit].kind][units[activeUnit].level + 3]),
					threeQuarters(unitStats[units[activeUnit].kind][units[activeUnit].level + 3]) << 1,
					threeQuarters(unitStats[units[activeUnit].kind][units[activeUnit].level + 3]) << 1, 0, 360);
				this.setRgb(g, 0, 0, 0);
				rangeRingRadius = units[grid[cursorX][cursorY] - 51].range;
				g.drawArc(offsetX + cameraX + cursorX * cellSize + cellSize / 2 - threeQuarters(rangeRingRadius),
					offsetY + cameraY + cursorY * cellSize + cellSize / 2 - threeQuarters(rangeRingRadius),
					threeQuarters(rangeRingRadius) << 1, threeQuarters(rangeRingRadius) << 1, 0, 360);
			} else {
				// rangePulseStep runs 1..11 and then back to 0, so the ring grows from 0 to 110% of
				// range. For range 40 that is 4, 8, ... 44.
				rangePulseStep = rangePulseStep > 10 ? 0 : ++rangePulseStep;
				rangeRingRadius = units[grid[cursorX][cursorY] - 51].range * rangePulseStep / 10;
				// Five arcs, each 1 smaller than the last, make the ring 5 px thick.
				for (int i = 0; i < 5; i++) {
					this.setRgb(g, 74, 185, 227);
					g.drawArc(offsetX + cameraX + cursorX * cellSize + cellSize / 2 - threeQuarters(rangeRingRadius - i),
						offsetY + cameraY + cursorY * cellSize + cellSize / 2 - threeQuarters(rangeRingRadius - i),
						threeQuarters(rangeRingRadius - i) << 1, threeQuarters(rangeRingRadius - i) << 1, 0, 360);
				}
			}
		}
	}

	public void drawUnitPreview(Graphics g, int sel) {
		this.setRgb(g, 50, 50, 50);
		if (sel == 5) {
			g.drawRect(offsetX + cameraX + cursorX * cellSize - 2 * cellSize, offsetY + cameraY + cursorY * cellSize - 2 * cellSize, 5 * cellSize, 5 * cellSize);
		} else {
			// A unit not yet placed uses unitStats column 3 and is drawn with the level-1 column
			// of its sheet.
			g.drawArc(offsetX + cameraX + cursorX * cellSize + cellSize / 2 - threeQuarters(unitStats[sel][3]), offsetY + cameraY + cursorY * cellSize + cellSize / 2 - threeQuarters(unitStats[sel][3]),
				threeQuarters(unitStats[sel][3]) << 1, threeQuarters(unitStats[sel][3]) << 1, 0, 360);
		}
		drawClippedImage(g, icons[sel], 0, 0, (icons[sel].getWidth() >> 2), icons[sel].getHeight() / 5,
			offsetX + cameraX + cursorX * cellSize + cellSize / 2 - icons[sel].getWidth() / 8,
			offsetY + cameraY + cursorY * cellSize + cellSize / 2 - icons[sel].getHeight() / 5);
	}

	/** Queues a draw entry for every unit on the grid and returns the updated entry count. */
	public int queueTowerSprites(int originalCount) {
		// Entries are keyed by the running number originalCount + count, written as a string. The
		// return value is the next free number.
		int count = 0;
		frameIndex = 0;
		int dy = 2;
		for (int i = 0; i < GRID_COL; i++) {
			for (int j = 0; j < GRID_ROW; j++) {
				if (grid[i][j] > 50) {
					// The two subtractions leave frameIndex equal to charge. Example: maxCharge
					// 10, charge 3 gives 7, then 3. It is reset to 0 when the unit is not ready,
					// when charge is 0, or when charge is 5 or more, because the sheets have only
					// 5 rows.
					frameIndex = units[grid[i][j] - 51].speed - (units[grid[i][j] - 51].cooldown);
					if (frameIndex < units[grid[i][j] - 51].speed && units[grid[i][j] - 51].firing) {
						frameIndex = (units[grid[i][j] - 51].speed) - frameIndex;
						frameIndex = (frameIndex >= 5) ? 0 : frameIndex;
					} else {
						frameIndex = 0;
					}
					// Only kind 4 gets a per-level vertical nudge, on frames 1 and 2.
					if (units[grid[i][j] - 51].kind == 4) {
						if (frameIndex == 1) {
							if (units[grid[i][j] - 51].level == 1) {
								dy = 2;
							} else if (units[grid[i][j] - 51].level == 2) {
								dy = 2;
							} else if (units[grid[i][j] - 51].level == 3) {
								dy = 3;
							} else if (units[grid[i][j] - 51].level == 4) {
								dy = 4;
							}
						} else if (frameIndex == 2) {
							if (units[grid[i][j] - 51].level == 1) {
								dy = 4;
							} else if (units[grid[i][j] - 51].level == 2) {
								dy = 2;
							} else if (units[grid[i][j] - 51].level == 3) {
								dy = 6;
							} else if (units[grid[i][j] - 51].level == 4) {
								dy = 5;
							}
						} else {
							dy = 0;
						}
					} else {
						dy = 0;
					}
					DrawQueue.queueCell(originalCount + count + "",
						icons[units[grid[i][j] - 51].kind], (units[grid[i][j] - 51].level - 1) * (icons[units[grid[i][j] - 51].kind].getWidth() >> 2), frameTable[units[grid[i][j] - 51].kind][frameIndex] * icons[units[grid[i][j] - 51].kind].getHeight() / 5,
						(icons[units[grid[i][j] - 51].kind].getWidth() >> 2), icons[units[grid[i][j] - 51].kind].getHeight() / 5,
						offsetX + cameraX + threeQuarters(units[grid[i][j] - 51].x) - icons[units[grid[i][j] - 51].kind].getWidth() / 8, offsetY + cameraY + threeQuarters((units[grid[i][j] - 51].y + 8)) - icons[units[grid[i][j] - 51].kind].getHeight() / 5 + dy);
					count++;
				}
			}
		}
		return originalCount + count;
	}

	/** Draws the queued entries, then the health bars and effect frames of visible enemies. */
	public void drawEffects(Graphics g, int originalCount) {
		int level = mode != 10 ? stageIndex : endlessIndex;
		// Only the originalCount entries queued before this call are drawn.
		DrawQueue.sortByDepth(originalCount);
		for (int i = 0; i < originalCount; i++) {
			DrawQueue.selectGlyph(i);
			drawClippedImage(g, DrawQueue.imageOf(i), DrawQueue.srcX(i), DrawQueue.srcY(i), DrawQueue.srcWidth(i), DrawQueue.srcHeight(i), (DrawQueue.dstX(i)), DrawQueue.dstY(i));
			DrawQueue.selectGlyph(i);
		}
		for (int i = 0; i < activeEntityCount; i++) {
			// Enemies whose extent, position plus or minus size, falls fully outside the 320x320
			// area are skipped.
			if (enemies[i].x + enemies[i].offsetX + enemies[i].radius > 0 && enemies[i].x + enemies[i].offsetX - enemies[i].radius < 320 &&
				enemies[i].y + enemies[i].offsetY + enemies[i].radius > 0 && enemies[i].y + enemies[i].offsetY - enemies[i].radius < 320) {
			} else {
				continue;
			}
			// Only phases 1..119 draw anything. The health bar is drawn below phase 100, and only
			// in STATE_IN_GAME.
			if (enemies[i].state > 0 && enemies[i].state < 120) {
				if (enemies[i].state < 100 && gameState == STATE_IN_GAME) {
					g.setColor(0, 0, 0);
					g.fillRect(cameraX + offsetX + threeQuarters(enemies[i].x + enemies[i].offsetX) - cellSize / 2,
						cameraY + offsetY + threeQuarters(enemies[i].y + enemies[i].offsetY) - iconImages[0].getHeight() / 2 + 5 - 1, 14, 4);
					g.setColor(255, 0, 0);
					// Bar width is cellSize * hp / levelData column 1. Example: 12 * 50 / 100 = 6
					// px inside a 14x4 black frame.
					g.fillRect(cameraX + offsetX + threeQuarters(enemies[i].x + enemies[i].offsetX) - cellSize / 2 + 1,
						cameraY + offsetY + threeQuarters(enemies[i].y + enemies[i].offsetY) - iconImages[0].getHeight() / 2 + 5, ((cellSize * enemies[i].hp) / levelData[level - 1][1]), 2);
				}
				// Both ranges use frame (phase - 8) / 4, so phases 8..48 map to frames 0..10. That
				// matches the 11 frames iconImage's width is divided into.
				if (enemies[i].state > 24 && enemies[i].state < 49) {
					effectSprite.setFrame((enemies[i].state + 3 - 11) / 4);
					effectSprite.setPosition(cameraX + offsetX + threeQuarters(enemies[i].x + enemies[i].offsetX) - iconImage.getWidth() / 11 / 2,
						cameraY + offsetY + threeQuarters(enemies[i].y + enemies[i].offsetY) - iconImage.getHeight() + 5);
					effectSprite.paint(g);
				} else if (enemies[i].state < 25 && enemies[i].state > 7) {
					effectSprite.setFrame((enemies[i].state + 3 - 11) / 4);
					effectSprite.setPosition(cameraX + offsetX + threeQuarters(enemies[i].x + enemies[i].offsetX) - iconImage.getWidth() / 11 / 2,
						cameraY + offsetY + threeQuarters(enemies[i].y + enemies[i].offsetY) - iconImage.getHeight() + 5);
					effectSprite.paint(g);
				}

			}
		}
	}
    /**
     * Each row is {x, y, w, h} of one cell in arrow0Image. The cells are packed edge to edge, so
     * each x equals the previous x + w: 0+5=5, 5+6=11, 11+9=20. Widths grow from 5 to 22 as
     * heights shrink from 20 to 9. Any change must keep this table matching the image.
     */
    private static final int[][] arrow0Rects = {
        {0, 0, 5, 20},
        {5, 0, 6, 20},
        {11, 1, 9, 19},
        {20, 3, 13, 17},
        {33, 3, 15, 17},
        {48, 4, 15, 16},
        {63, 6, 18, 13},
        {81, 7, 19, 11},
        {100, 10, 22, 9}
    };
    /**
     * The cell rectangles for arrow1Image, in the same {x, y, w, h} layout as arrow0Rects. They
     * must match that image.
     */
    private static final int[][] arrow1Rects = {
        {0, 0, 5, 20},
        {5, 0, 6, 20},
        {11, 1, 9, 19},
        {20, 3, 13, 17},
        {33, 3, 15, 17},
        {48, 4, 15, 16},
        {63, 6, 18, 13},
        {81, 7, 19, 11},
        {100, 10, 22, 9}
    };
    int entityDrawCount;

    public void paintEntities(Graphics g) {
        int spriteIndex = 0;
        int i;
        int mappedDir;
        int walkFrame;

        // While petrifyActive is false, the frame counter is copied into frozenFrame and each
        // entity's x, y and facing into frozenX, frozenY and frozenDirection. Once it is true, all four
        // are read back every frame, so entities are drawn frozen at the last recorded frame.
        // Their states still advance below, because state is not part of the record.
        if (!petrifyActive)
            frozenFrame = stateTicks;
        else
            stateTicks = frozenFrame;

        // Everything drawn below is clipped to the viewport at offsetX, offsetY.
        setClipRect(g, offsetX, offsetY, viewWidth, viewHeight);
        entityDrawCount = activeEntityCount;

        for (i = 0; i < activeEntityCount; i++) {
            // Record the position and facing, or restore them from the cache
            if (!petrifyActive) {
                frozenX[i] = enemies[i].x;
                frozenY[i] = enemies[i].y;
                frozenDirection[i] = enemies[i].direction;
            } else {
                enemies[i].x = frozenX[i];
                enemies[i].y = frozenY[i];
                enemies[i].direction = frozenDirection[i];
            }

            // The cull is tested in entity units against 0..320, with the radius widening the box,
            // before threeQuarters is applied. States outside 1..119 are never drawn.
            if (enemies[i].x + enemies[i].offsetX + enemies[i].radius > 0
                    && enemies[i].x + enemies[i].offsetX - enemies[i].radius < 320
                    && enemies[i].y + enemies[i].offsetY + enemies[i].radius > 0
                    && enemies[i].y + enemies[i].offsetY - enemies[i].radius < 320
                    && enemies[i].state > 0
                    && enemies[i].state < 120) {
                // States 100 and 101 are caught here before the state > 100 test. They use sprite
                // set "1", so only 102..119 reach the effect-sheet branches below.
                if (enemies[i].state == 2
                        || enemies[i].state == 3
                        || enemies[i].state == 4
                        || enemies[i].state == 100
                        || enemies[i].state == 101) {
                    // The facing is mapped to a cell block in iconImages[0]. Blocks 0 and 1 sit in
                    // the top half and 2 and 3 in the bottom half. Each block is half the image
                    // wide and holds three frames of width/6. Any other facing gives -1: nothing
                    // is drawn and spriteIndex does not advance.
                    switch (enemies[i].direction) {
                        case 0:
                            mappedDir = 1;
                            break;

                        case 1:
                            mappedDir = 3;
                            break;

                        case 2:
                            mappedDir = 2;
                            break;

                        case 3:
                            mappedDir = 0;
                            break;

                        default:
                            mappedDir = -1;
                            break;
                    }
                    // The divisor is 1 or 2, taken from monsterTable[waveMonsterKind][4], and slows the
                    // cycle to every other frame. Folding 3 back to 1 turns 0,1,2,3 into the
                    // ping-pong 0,1,2,1. For example, (7 + 0) / 2 = 3, 3 % 4 = 3, so the frame is
                    // 1.
                    walkFrame = ((stateTicks + enemies[i].offsetX)
                            / (monsterTable[waveMonsterKind][4] % 2 + 1))
                            % 4;
                    if (walkFrame >= 3)
                        walkFrame = 1;
                    if (mappedDir >= 0) {
                        // The destination is shifted left by width/12, half a cell, and up by one
                        // cell height (height/2). It is then moved down 5, so the bottom of the
                        // cell sits 5 pixels below the entity's point.
                        if (mappedDir == 0 || mappedDir == 1)
                            DrawQueue.setSprite((new StringBuffer()).append("").append(spriteIndex).toString(), "1", mappedDir * iconImages[0].getWidth()
                                    / 2
                                    + walkFrame * iconImages[0].getWidth()
                                    / 6, 0, iconImages[0].getWidth() / 6, iconImages[0].getHeight() / 2, cameraX
                                    + offsetX
                                    + threeQuarters(enemies[i].x + enemies[i].offsetX)
                                    - iconImages[0].getWidth() / 12, cameraY
                                    + offsetY
                                    + threeQuarters(enemies[i].y + enemies[i].offsetY)
                                    - iconImages[0].getHeight() / 2 + 5);
                        else
                            DrawQueue.setSprite((new StringBuffer()).append("").append(spriteIndex).toString(), "1", (mappedDir - 2)
                                    * iconImages[0].getWidth()
                                    / 2
                                    + walkFrame * iconImages[0].getWidth()
                                    / 6, iconImages[0].getHeight() / 2, iconImages[0].getWidth() / 6, iconImages[0].getHeight() / 2, cameraX
                                    + offsetX
                                    + threeQuarters(enemies[i].x + enemies[i].offsetX)
                                    - iconImages[0].getWidth() / 12, cameraY
                                    + offsetY
                                    + threeQuarters(enemies[i].y + enemies[i].offsetY)
                                    - iconImages[0].getHeight() / 2 + 5);
                        // spriteIndex counts only sprites actually set this frame. Each one gets
                        // the key "0", "1", ... in draw order, and the final count is passed to
                        // queueTowerSprites.
                        spriteIndex++;
                    }
                } else if (enemies[i].state > 111)
                    drawClippedImage(g, effectSheet, effectSheet.getWidth() >> 1, 0, effectSheet.getWidth() >> 1, effectSheet.getHeight(), cameraX
                            + offsetX
                            + threeQuarters(enemies[i].x + enemies[i].offsetX)
                            - (effectSheet.getWidth() >> 2), cameraY
                            + offsetY
                            + threeQuarters(enemies[i].y + enemies[i].offsetY));
                else if (enemies[i].state > 100) {
                    drawClippedImage(g, effectSheet, 0, 0, effectSheet.getWidth() >> 1, effectSheet.getHeight(), cameraX
                            + offsetX
                            + threeQuarters(enemies[i].x + enemies[i].offsetX)
                            - (effectSheet.getWidth() >> 2), cameraY
                            + offsetY
                            + threeQuarters(enemies[i].y + enemies[i].offsetY));
                    // States 102..103 use arrow cell 0, 104..106 cell 1 and 107..110 cell 2. State
                    // 111 shows the left effect half with no arrow, and 112..119 show the right
                    // half only.
                    if (enemies[i].state < 104)
                        drawClippedImage(g, mobMoneySheet, 0, 0, mobMoneySheet.getWidth() / 3, mobMoneySheet.getHeight(), cameraX
                                + offsetX
                                + threeQuarters(enemies[i].x + enemies[i].offsetX)
                                - mobMoneySheet.getWidth() / 6, cameraY
                                + offsetY
                                + threeQuarters(enemies[i].y + enemies[i].offsetY)
                                - mobMoneySheet.getHeight() / 2);
                    else if (enemies[i].state < 107)
                        drawClippedImage(g, mobMoneySheet, mobMoneySheet.getWidth() / 3, 0, mobMoneySheet.getWidth() / 3, mobMoneySheet.getHeight(), cameraX
                                + offsetX
                                + threeQuarters(enemies[i].x + enemies[i].offsetX)
                                - mobMoneySheet.getWidth() / 6, cameraY
                                + offsetY
                                + threeQuarters(enemies[i].y + enemies[i].offsetY)
                                - mobMoneySheet.getHeight() / 2);
                    else if (enemies[i].state < 111)
                        drawClippedImage(g, mobMoneySheet, (2 * mobMoneySheet.getWidth()) / 3, 0, mobMoneySheet.getWidth() / 3, mobMoneySheet.getHeight(), cameraX
                                + offsetX
                                + threeQuarters(enemies[i].x + enemies[i].offsetX)
                                - mobMoneySheet.getWidth() / 6, cameraY
                                + offsetY
                                + threeQuarters(enemies[i].y + enemies[i].offsetY)
                                - mobMoneySheet.getHeight() / 2);
                } else {
                    switch (enemies[i].direction) {
                        case 0:
                            mappedDir = 1;
                            break;

                        case 1:
                            mappedDir = 3;
                            break;

                        case 2:
                            mappedDir = 2;
                            break;

                        case 3:
                            mappedDir = 0;
                            break;

                        default:
                            mappedDir = -1;
                            break;
                    }
                    walkFrame = ((stateTicks + enemies[i].offsetX)
                            / (monsterTable[waveMonsterKind][4] % 2 + 1))
                            % 4;
                    if (walkFrame >= 3)
                        walkFrame = 1;
                    if (mappedDir >= 0) {
                        // Sprite set "2" is used while petrifyActive is true and "0" otherwise. Set
                        // "1" is used for the states matched above.
                        if (petrifyActive) {
                            if (mappedDir == 0 || mappedDir == 1)
                                DrawQueue.setSprite((new StringBuffer()).append("").append(spriteIndex).toString(), "2", mappedDir * iconImages[0].getWidth()
                                        / 2
                                        + walkFrame * iconImages[0].getWidth()
                                        / 6, 0, iconImages[0].getWidth() / 6, iconImages[0].getHeight() / 2, cameraX
                                        + offsetX
                                        + threeQuarters(enemies[i].x + enemies[i].offsetX)
                                        - iconImages[0].getWidth() / 12, cameraY
                                        + offsetY
                                        + threeQuarters(enemies[i].y + enemies[i].offsetY)
                                        - iconImages[0].getHeight() / 2 + 5);
                            else
                                DrawQueue.setSprite((new StringBuffer()).append("").append(spriteIndex).toString(), "2", (mappedDir - 2)
                                        * iconImages[0].getWidth()
                                        / 2
                                        + walkFrame * iconImages[0].getWidth()
                                        / 6, iconImages[0].getHeight() / 2, iconImages[0].getWidth() / 6, iconImages[0].getHeight() / 2, cameraX
                                        + offsetX
                                        + threeQuarters(enemies[i].x + enemies[i].offsetX)
                                        - iconImages[0].getWidth() / 12, cameraY
                                        + offsetY
                                        + threeQuarters(enemies[i].y + enemies[i].offsetY)
                                        - iconImages[0].getHeight() / 2 + 5);
                        } else if (mappedDir == 0 || mappedDir == 1)
                            DrawQueue.setSprite((new StringBuffer()).append("").append(spriteIndex).toString(), "0", mappedDir * iconImages[0].getWidth()
                                    / 2
                                    + walkFrame * iconImages[0].getWidth()
                                    / 6, 0, iconImages[0].getWidth() / 6, iconImages[0].getHeight() / 2, cameraX
                                    + offsetX
                                    + threeQuarters(enemies[i].x + enemies[i].offsetX)
                                    - iconImages[0].getWidth() / 12, cameraY
                                    + offsetY
                                    + threeQuarters(enemies[i].y + enemies[i].offsetY)
                                    - iconImages[0].getHeight() / 2 + 5);
                        else
                            DrawQueue.setSprite((new StringBuffer()).append("").append(spriteIndex).toString(), "0", (mappedDir - 2)
                                    * iconImages[0].getWidth()
                                    / 2
                                    + walkFrame * iconImages[0].getWidth()
                                    / 6, iconImages[0].getHeight() / 2, iconImages[0].getWidth() / 6, iconImages[0].getHeight() / 2, cameraX
                                    + offsetX
                                    + threeQuarters(enemies[i].x + enemies[i].offsetX)
                                    - iconImages[0].getWidth() / 12, cameraY
                                    + offsetY
                                    + threeQuarters(enemies[i].y + enemies[i].offsetY)
                                    - iconImages[0].getHeight() / 2 + 5);
                        spriteIndex++;
                    }
                }
            }
            // These state steps run for every entity, drawn or culled. The check for 4 must come
            // before the increment: 2 becomes 3, then 4, then 1 over three frames. If the two were
            // swapped, 3 would reach 1 in a single frame.
            if (enemies[i].state == 4)
                enemies[i].state = 1;
            if (enemies[i].state == 2 || enemies[i].state == 3)
                enemies[i].state++;
            // States 48..55 apply the pending damage
            if (enemies[i].state >> 3 == 6) {
                if (enemies[i].monsterType != 6) {
                    enemies[i].hp -= enemies[i].damageTaken * damageScale;
                } else {
                    // Integer division happens before damageScale is applied, so the percentage
                    // truncates first. For example, 15 * 50 / 100 gives 7, and 7 * 2 gives 14, not
                    // 15.
                    enemies[i].hp -= enemies[i].damageTaken
                            * enemies[i].immune
                            / 100
                            * damageScale;
                }
                // The pending damage is cleared once applied. The hp is floored at 0. A survivor
                // goes back to state 2 to replay the 2, 3, 4, 1 sequence.
                enemies[i].damageTaken = 0;
                if (enemies[i].hp <= 0) {
                    enemies[i].hp = 0;
                    killEntity(i);
                } else {
                    enemies[i].state = 2;
                }
            } else if (enemies[i].state >> 3 > 0 && enemies[i].state >> 3 < 6)
                enemies[i].state += 4;
        }

        drawEffects(g, queueTowerSprites(spriteIndex));
    }

    /**
     * Sets state 100, which the entity paint draws as the dying branch. The state also leaves the
     * 48..55 band, so the damage step cannot call this again for the same entity. enemiesLeft is
     * always decremented, but score and gold are added only when gameState is 16.
     */
    private void killEntity(int index) {
        int level;
        // Mode 10 uses endlessIndex and other modes use stageIndex. The level is 1-based as a row
        // of levelData, so it must be at least 1. Column 5 gives the score and column 4 the gold,
        // multiplied by killGoldMultiplier.
        if (mode != 10)
            level = stageIndex;
        else
            level = endlessIndex;
        enemiesLeft--;

        enemies[index].state = 100;
        if (gameState == 16) {
              killCount++;
              if (mode != 10) {
                // In mode 10 the kill score goes to endlessRunScore instead of currentScore.
                currentScore += levelData[level - 1][5];
            } else {
                 endlessRunScore += levelData[level - 1][5];
               }
              addGold(levelData[level - 1][4] * killGoldMultiplier);
        }
    }

    private void paintMeteors(Graphics g) {
        // For entry i, meteorPhase[i] holds the state and meteorPosX[i], meteorPosY[i] the x, y position.
        // State 100 cycles three 32-pixel meteor cells with stateTicks.
        for (int i = 0; i < meteorCount; i++)
            if (meteorPhase[i] == 100) {
                drawClippedImage(g, meteorImage, 0 + 32 * (stateTicks % 3), 0, 32, meteorImage.getHeight(), offsetX
                        + cameraX
                        + threeQuarters(meteorPosX[i])
                        - 16, offsetY
                        + cameraY
                        + threeQuarters(meteorPosY[i])
                        - meteorImage.getHeight());
            } else if (meteorPhase[i] > 100 && meteorPhase[i] < 113) {
                // States 101..106 use the top row of explosionSheet and 107..112 the second row,
                // 32 pixels down. (state + 1) % 6 steps each row through columns 0..5 in order.
                // For example, 101 gives 0, 106 gives 5 and 107 gives 0 again. Both rows subtract
                // the meteor's height so the blast lines up with the meteor's anchor.
                if (meteorPhase[i] > 106)
                    drawClippedImage(g, explosionSheet, 0 + 32 * ((meteorPhase[i] + 1) % 6), 32, 32, 32, offsetX
                            + cameraX
                            + threeQuarters(meteorPosX[i])
                            - 16, offsetY
                            + cameraY
                            + threeQuarters(meteorPosY[i])
                            - meteorImage.getHeight());
                else
                    drawClippedImage(g, explosionSheet, 0 + 32 * ((meteorPhase[i] + 1) % 6), 0, 32, 32, offsetX
                            + cameraX
                            + threeQuarters(meteorPosX[i])
                            - 16, offsetY
                            + cameraY
                            + threeQuarters(meteorPosY[i])
                            - meteorImage.getHeight());
            }
    }

    public void drawShots(Graphics g) {
        for (int i = 0; i < liveShotCount; i++)
            switch (bullets[i].shotState) {
                default:
                    if (bullets[i].shotState >= 2 && bullets[i].shotState <= 8) {
                        // Phases 2..8 play the impact strip. Kind 3 has 7 cells and the others 6.
                        // min holds the last cell once the strip runs out: kind 1 at phase 8 gives
                        // min(6, 5) = 5. Phases outside 0..8 draw nothing.
                        int n = bullets[i].shotType != 3 ? 6 : 7;
                        int j = min(bullets[i].shotState - 2, n - 1);
                        switch (bullets[i].shotType) {
                            case 1:
                                if (j < 6)
                                    drawClippedImage(g, efBombImage, (efBombImage.getWidth() * j) / n, 0, efBombImage.getWidth() / n, efBombImage.getHeight(), cameraX
                                            + offsetX
                                            + threeQuarters(bullets[i].x)
                                            - efBombImage.getWidth() / 12, cameraY
                                            + offsetY
                                            + threeQuarters(bullets[i].y)
                                            - efBombImage.getHeight() / 2 - 5);
                                break;

                            case 4:
                                if (j < 6)
                                    drawClippedImage(g, efIceImage, (efIceImage.getWidth() * j) / n, 0, efIceImage.getWidth() / n, efIceImage.getHeight(), cameraX
                                            + offsetX
                                            + threeQuarters(bullets[i].x)
                                            - efIceImage.getWidth() / 12, cameraY
                                            + offsetY
                                            + threeQuarters(bullets[i].y)
                                            - efIceImage.getHeight() / 2);
                                break;

                            case 3:
                                if (j < 7)
                                    drawClippedImage(g, efFlameImage, (efFlameImage.getWidth() * j) / n, 0, efFlameImage.getWidth() / n, efFlameImage.getHeight(), cameraX
                                            + offsetX
                                            + threeQuarters(bullets[i].x)
                                            - efFlameImage.getWidth() / 14, cameraY
                                            + offsetY
                                            + threeQuarters(bullets[i].y)
                                            - efFlameImage.getHeight() / 2 - 15);
                                break;

                            case 6:
                                if (j < 10)
                                    drawClippedImage(g, stormSheet, (stormSheet.getWidth() * j) / n, 0, stormSheet.getWidth() / n, stormSheet.getHeight(), cameraX
                                            + offsetX
                                            + threeQuarters(bullets[i].x)
                                            - stormSheet.getWidth() / 12, cameraY
                                            + offsetY
                                            + threeQuarters(bullets[i].y)
                                            - stormSheet.getHeight() / 2);
                                break;
                        }
                    }
                    break;
                case 0:
                case 1:
                    // A shot in phase 0 with a negative delay only moves to phase 1 and is not
                    // drawn this frame. Otherwise phase 0 moves to 1 and is drawn at once.
                    if (bullets[i].shotState == 0 && bullets[i].delay < 0) {
                        bullets[i].shotState++;
                        break;
                    }
                    if (bullets[i].shotState == 0)
                        bullets[i].shotState++;
                    switch (bullets[i].shotType) {
                        case 1:
                            drawImageAt(g, bombImage, (cameraX
                                            + offsetX + threeQuarters(bullets[i].x))
                                            - 1,
                                    (cameraY
                                            + offsetY + threeQuarters(bullets[i].y))
                                            - 1, 4);
                            break;

                        case 3:
                            drawImageAt(g, flameImage, (cameraX
                                            + offsetX + threeQuarters(bullets[i].x))
                                            - 1,
                                    (cameraY
                                            + offsetY + threeQuarters(bullets[i].y))
                                            - 1, 4);
                            break;

                        case 4:
                            drawImageAt(g, frameImage, (cameraX
                                            + offsetX + threeQuarters(bullets[i].x))
                                            - 1,
                                    (cameraY
                                            + offsetY + threeQuarters(bullets[i].y))
                                            - 1, 4);
                            break;

                        case 6:
                            // In flight, kind 6 cycles six stormSheet cells with stateTicks and is
                            // anchored one full image height above its point.
                            drawClippedImage(g, stormSheet, (stormSheet.getWidth() / 6) * (stateTicks % 6), 0, stormSheet.getWidth() / 6, stormSheet.getHeight(), cameraX
                                    + offsetX
                                    + threeQuarters(bullets[i].x)
                                    - stormSheet.getWidth() / 12, cameraY
                                    + offsetY
                                    + threeQuarters(bullets[i].y)
                                    - stormSheet.getHeight());
                            break;

                        case 0:
                        case 2:
                            // The cell changes every 10 age units and the cycle repeats every 360.
                            // k selects one of four 9-frame bands, each drawn through a different
                            // call, and k % 9 picks the rectangle. For example, age 235 gives k
                            // 23: the third band, rectangle 5 = {48, 4, 15, 16}.
                            int k = (bullets[i].animationFrame / 10) % 36;
                            // Kind 2 draws from arrow1Image with arrow1Rects, and kind 0 from
                            // arrow0Image with arrow0Rects. Each band subtracts the cell's width,
                            // its height, both or neither, so a different corner of the cell lands
                            // on the shot's point.
                            if (bullets[i].shotType != 0)
                                if (k < 9 && k >= 0)
                                    drawImageRegion(g, 6, arrow1Image, arrow1Rects[k % 9][0], arrow1Rects[k % 9][1], arrow1Rects[k % 9][2], arrow1Rects[k % 9][3], cameraX
                                            + offsetX
                                            + threeQuarters(bullets[i].x)
                                            - arrow1Rects[k % 9][2], cameraY
                                            + offsetY
                                            + threeQuarters(bullets[i].y)
                                            - arrow1Rects[k % 9][3]);
                                else if (k < 18 && k >= 9)
                                    drawClippedImage(g, arrow1Image, arrow1Rects[k % 9][0], arrow1Rects[k % 9][1], arrow1Rects[k % 9][2], arrow1Rects[k % 9][3], cameraX
                                            + offsetX
                                            + threeQuarters(bullets[i].x), cameraY
                                            + offsetY
                                            + threeQuarters(bullets[i].y)
                                            - arrow1Rects[k % 9][3]);
                                else if (k < 27 && k >= 18)
                                    drawImageRegion(g, 5, arrow1Image, arrow1Rects[k % 9][0], arrow1Rects[k % 9][1], arrow1Rects[k % 9][2], arrow1Rects[k % 9][3], cameraX
                                            + offsetX
                                            + threeQuarters(bullets[i].x), cameraY
                                            + offsetY
                                            + threeQuarters(bullets[i].y));
                                else
                                    drawImageRegion(g, 3, arrow1Image, arrow1Rects[k % 9][0], arrow1Rects[k % 9][1], arrow1Rects[k % 9][2], arrow1Rects[k % 9][3], cameraX
                                            + offsetX
                                            + threeQuarters(bullets[i].x)
                                            - arrow1Rects[k % 9][2], cameraY
                                            + offsetY
                                            + threeQuarters(bullets[i].y));
                            else if (k < 9 && k >= 0)
                                drawImageRegion(g, 6, arrow0Image, arrow0Rects[k % 9][0], arrow0Rects[k % 9][1], arrow0Rects[k % 9][2], arrow0Rects[k % 9][3], cameraX
                                        + offsetX
                                        + threeQuarters(bullets[i].x)
                                        - arrow0Rects[k % 9][2], cameraY
                                        + offsetY
                                        + threeQuarters(bullets[i].y)
                                        - arrow0Rects[k % 9][3]);
                            else if (k < 18 && k >= 9)
                                drawClippedImage(g, arrow0Image, arrow0Rects[k % 9][0], arrow0Rects[k % 9][1], arrow0Rects[k % 9][2], arrow0Rects[k % 9][3], cameraX
                                        + offsetX
                                        + threeQuarters(bullets[i].x), cameraY
                                        + offsetY
                                        + threeQuarters(bullets[i].y)
                                        - arrow0Rects[k % 9][3]);
                            else if (k < 27 && k >= 18)
                                drawImageRegion(g, 5, arrow0Image, arrow0Rects[k % 9][0], arrow0Rects[k % 9][1], arrow0Rects[k % 9][2], arrow0Rects[k % 9][3], cameraX
                                        + offsetX
                                        + threeQuarters(bullets[i].x), cameraY
                                        + offsetY
                                        + threeQuarters(bullets[i].y));
                            else
                                drawImageRegion(g, 3, arrow0Image, arrow0Rects[k % 9][0], arrow0Rects[k % 9][1], arrow0Rects[k % 9][2], arrow0Rects[k % 9][3], cameraX
                                        + offsetX
                                        + threeQuarters(bullets[i].x)
                                        - arrow0Rects[k % 9][2], cameraY
                                        + offsetY
                                        + threeQuarters(bullets[i].y));
                            break;
                    }
                    break;

            }
    }
    int STATUS_DELAY = 80;
    int FRAME_DELAY = 50;
    protected int screenMode;
    public static final int TOTAL_ITEMS = 3;
    private int bufferPos;
    public static String GAME_VERSION_NAME = "BrightApps";
    private static int lastOpenResult;

    private void drawUpgradePanel(Graphics graphics) {
		// The upgrade panel shows only while level is below the maximum in column 2; at the
		// maximum, only the shorter sell panel is drawn.
		if(units[activeUnit].level<unitStats[units[activeUnit].kind][2]){
			drawPanelFrame(graphics, 70, 105, 100, 140, 0x4b4b4b);	
			graphics.setColor(0, 0, 0);
			drawBevel(graphics, 107, 113, 26, 26, 4, 4);
			// The icon sheet has 4 columns, one per level, and 5 rows; row 0 is used. Centring
			// subtracts half a frame width, so a 64-pixel-wide sheet gives x = 120 - 8 = 112.
			drawClippedImage(graphics, icons[units[activeUnit].kind], ((units[activeUnit].level-1)*(icons[units[activeUnit].kind].getWidth()>>2)), 0, icons[units[activeUnit].kind].getWidth()>>2, icons[units[activeUnit].kind].getHeight()/5, 120-icons[units[activeUnit].kind].getWidth()/8, 126-icons[units[activeUnit].kind].getHeight()/5/2);
			drawClippedImage(graphics, hudSheet, 92, 54, 13, 11, 107, 143);	
			drawTinyNumber(graphics, units[activeUnit].level, 129, 146);
			drawClippedImage(graphics, hudSheet, 36, 126, 26, 14, 75, 155);
			drawMicroNumber(graphics, units[activeUnit].range, 128, 157);
			drawClippedImage(graphics, hudSheet, 84, 66, 6, 5, 131, 159);
			drawMicroNumber(graphics, unitStats[units[activeUnit].kind][units[activeUnit].level+7], 161, 157);
			drawClippedImage(graphics, hudSheet, 63, 126, 25, 12, 77, 169);
			// A higher next-level value (column level+3) than the current hp selects the arrow
			// icon; otherwise the flat icon is drawn.
			if(unitStats[units[activeUnit].kind][units[activeUnit].level+3]>units[activeUnit].damage){
				drawClippedImage(graphics, hudSheet, 90, 66, 8, 6, 135, 173);
			}else{
				drawClippedImage(graphics, hudSheet, 90, 72, 8, 2, 135, 175);
			}
			drawClippedImage(graphics, hudSheet, 87, 126, 25, 12, 77, 185);
			// This comparison is reversed: a smaller next-level value in column level+19 selects
			// the same arrow icon.
			if(unitStats[units[activeUnit].kind][units[activeUnit].level+19]<units[activeUnit].effect){
				drawClippedImage(graphics, hudSheet, 90, 66, 8, 6, 135, 189);
			}else{
				drawClippedImage(graphics, hudSheet, 90, 72, 8, 2, 135, 191);
			}
			graphics.setColor(0, 0, 0);
			// currentTab moves the highlight 15 pixels per row: row 0 is upgrade, row 1 is sell.
			graphics.drawRect(70, 205+(15*currentTab), 100, 16);
			graphics.setColor(255,219,0);
			graphics.drawRect(71, 206+(15*currentTab), 98, 14);
			graphics.setColor(0x910000);
			graphics.fillRect(72,207+(15*currentTab), 97, 13);
			drawClippedImage(graphics, hudSheet, 28, 25, 25, 13, 78, 207);
			// The upgrade cost for the next level is read from column level+14, so level 1 reads
			// column 15.
			drawMicroNumber(graphics, unitStats[units[activeUnit].kind][units[activeUnit].level+14], 151, 209);
			drawClippedImage(graphics, hudSheet, 77, 53, 13, 12, 152, 208);

			drawClippedImage(graphics, hudSheet, 53, 25, 25, 13, 76, 223);
			switch(units[activeUnit].level){
			case 1:
				// The sell value is 75% of the base cost (column 1) plus the upgrade costs paid so
				// far (columns 15 onward). With a base of 100 and an upgrade of 50 at level 2, it
				// is 150*75/100 = 112, because integer division drops the half.
				drawMicroNumber(graphics,((((unitStats[units[activeUnit].kind][1])*75)/100)), 151, 225);
				break;
			case 2:
				drawMicroNumber(graphics,(((unitStats[units[activeUnit].kind][1]+unitStats[units[activeUnit].kind][15])*75)/100), 151, 225);
				break;
			case 3:
				drawMicroNumber(graphics,(((unitStats[units[activeUnit].kind][1]+unitStats[units[activeUnit].kind][15]+unitStats[units[activeUnit].kind][16])*75)/100), 151, 225);
				break;
			case 4:
				drawMicroNumber(graphics,(((unitStats[units[activeUnit].kind][1]+unitStats[units[activeUnit].kind][15]+unitStats[units[activeUnit].kind][16]+unitStats[units[activeUnit].kind][17])*75)/100), 151, 225);
				break;
			// Levels outside 1-4 print no sell value.
			default:
				break;
			
			}

			drawClippedImage(graphics, hudSheet, 77, 53, 13, 12, 152, 224);
		}else{
			
			drawPanelFrame(graphics, 70, 105, 100, 130, 0x4b4b4b);	
			graphics.setColor(0, 0, 0);
			drawBevel(graphics, 107, 121, 26, 26, 4, 4);
			drawClippedImage(graphics, icons[units[activeUnit].kind], ((units[activeUnit].level-1)*(icons[units[activeUnit].kind].getWidth()>>2)), 0, icons[units[activeUnit].kind].getWidth()>>2, icons[units[activeUnit].kind].getHeight()/5, 120-icons[units[activeUnit].kind].getWidth()/8, 131-icons[units[activeUnit].kind].getHeight()/5/2);
			drawClippedImage(graphics, hudSheet, 92, 54, 13, 11, 107, 153);	
			drawTinyNumber(graphics, units[activeUnit].level, 129, 156);
			drawClippedImage(graphics, hudSheet, 36, 126, 26, 14, 85, 170);
			drawMicroNumber(graphics, units[activeUnit].range, 138, 172);


			graphics.setColor(0, 0, 0);
			// At max level only the sell row exists, so the highlight stays fixed on it.
			graphics.drawRect(70, 205, 100, 16);
			graphics.setColor(255,219,0);
			graphics.drawRect(71, 206, 98, 14);
			graphics.setColor(0x910000);
			graphics.fillRect(72,207, 97, 13);
			
			drawClippedImage(graphics, hudSheet, 53, 25, 25, 13, 76, 207);
			switch(units[activeUnit].level){
			case 1:
				drawMicroNumber(graphics,((((unitStats[units[activeUnit].kind][1])*75)/100)), 151, 209);
				break;
			case 2:
				drawMicroNumber(graphics,(((unitStats[units[activeUnit].kind][1]+unitStats[units[activeUnit].kind][15])*75)/100), 151, 209);
				break;
			case 3:
				drawMicroNumber(graphics,(((unitStats[units[activeUnit].kind][1]+unitStats[units[activeUnit].kind][15]+unitStats[units[activeUnit].kind][16])*75)/100), 151, 209);
				break;
			case 4:
				drawMicroNumber(graphics,(((unitStats[units[activeUnit].kind][1]+unitStats[units[activeUnit].kind][15]+unitStats[units[activeUnit].kind][16]+unitStats[units[activeUnit].kind][17])*75)/100), 151, 209);
				break;
			default:
				break;
			
			}
			
			drawClippedImage(graphics, hudSheet, 77, 53, 13, 12, 152, 209);
		}
	}

    public void loadSavedProgress() {
        bufferPos = 0;

        boolean noError = openRecordStore(0);

        if (noError) {
            readRecord(5);
            // Bytes 0-3 are skipped to match saveProgress, which also starts writing at offset 4.
            bufferPos += 4;
            closeStore();
            chapter = readInt();
            clearedCount = readInt();
            bestLevel = readInt();
            storySlotSaved = readInt();
            challengeSlotSaved = readInt();
            for (int ii = 0; ii < 20; ii++) {
                bestScores[ii] = readInt();
            }
            // saveProgress keeps toggleState in bestScores[11], so it is restored from there
            // rather than from its own field.
            toggleState = bestScores[11];
            savedMapCount = readInt();
            // Moves past trailing bytes this loader does not read.
            bufferPos += 4;
            bufferPos += 4;
            bufferPos += 6;

            // After a successful load the progress is written straight back with saveProgress.
            GAME_VERSION_NAME = "Brightapps";
            saveProgress();
            return;
        } else {
            // no saved data yet: create the progress record
            createProgressRecord();
        }
        closeStore();
        saveProgress();

        // The map record is appended after the progress record.
        openRecordStore(12);
        createMapRecord();
        closeStore();
    }

    public void saveScores() {
        bufferPos = 0;
        // Writes the progress ahead of the scores as saveProgress does, so the scores land at
        // bytes 24-103 of the progress layout and savedMapCount follows them.
        bufferPos += 4;
        writeInt(chapter);
        writeInt(clearedCount);
        writeInt(bestLevel);
        writeInt(storySlotSaved);
        writeInt(challengeSlotSaved);
        for (int i = 0; i < 20; i++) {
            writeInt(bestScores[i]);
        }
        writeInt(savedMapCount);
        openRecordStore(0);
        writeProgressRecord();
        closeStore();
    }

    public void saveProgress() {
        bufferPos = 0;
        bufferPos += 4;
        writeInt(chapter);
        writeInt(clearedCount);
        writeInt(bestLevel);
        writeInt(storySlotSaved);
        writeInt(challengeSlotSaved);
        // Copies toggleState into score slot 11 before the scores are written; loadSavedProgress reads it
        // back from that slot.
        bestScores[11] = toggleState;
        for (int i = 0; i < 20; i++) {
            writeInt(bestScores[i]);
        }
        writeInt(savedMapCount);

        openRecordStore(0);
        lastOpenResult = 0;

        writeProgressRecord();
        closeStore();
    }

    public void loadSlot(int slotIndex) {
        bufferPos = 0;

        if (openRecordStore(11 + slotIndex)) {
            readRecord(6);
            closeStore();
            // The read order must match the write order in saveSlot exactly.
            mapGroup = readInt();
            mode = readInt();
            stageIndex = readInt();
            baseLevel = readInt();
            cityHp = readInt();
            gold = readInt();
            rewardBonus = readInt();
            researchCount = readInt();
            currentScore = readInt();
            cityDamage = readInt();
            if (readInt() == 1) {
                fireResearched = true;
            } else {
                fireResearched = false;
            }
            if (readInt() == 1) {
                iceResearched = true;
            } else {
                iceResearched = false;
            }
            if (readInt() == 1) {
                earthResearched = true;
            } else {
                earthResearched = false;
            }

            builtTowerCount = readInt();
            // Mode 2 resets through resetSlot and builds map 0 instead of initialising a stage.
            switch (mapGroup) {
                case 0:
                    loadMap(mapGroup, mode);
                    loadLevelData(mapGroup, mode);
                    break;
                case 1:
                    loadMap(mapGroup, mode);
                    loadLevelData(mapGroup, mode);
                    break;
                case 2:
                    resetSlot(mode);
                    loadLevelData(mapGroup, 0);
                    break;
                default:
                    break;
            }

            // packed unit: type in bits 0-2, level in bits 3-5, x in bits 6-14, y from bit 15
            for (int j = 0; j < this.builtTowerCount; j++) {
                int inForm = readInt();
                initTower(j,
                        (inForm & 7),
                        (inForm >> 6) & 0x01FF,
                        (inForm >> 15),
                        unitStats[(inForm & 7)][3],
                        unitStats[(inForm & 7)][7],
                        unitStats[(inForm & 7)][11],
                        unitStats[(inForm & 7)][18],
                        unitStats[(inForm & 7)][19],
                        unitStats[(inForm & 7)][23],
                        unitStats[(inForm & 7)][24],
                        this.icons[(inForm & 7)].getWidth(),
                        this.icons[(inForm & 7)].getHeight()
                );
                // Level is set after initTower, then per-level stats come from columns offset by
                // level, e.g. level 2 reads hp from column 4 and attack from column 8.
                units[j].level = (inForm >> 3) & 7;
                units[j].range = unitStats[units[j].kind][units[j].level + 6];
                units[j].damage = unitStats[units[j].kind][units[j].level + 2];
                units[j].speed = unitStats[units[j].kind][units[j].level + 10];
                units[j].effect = unitStats[units[j].kind][units[j].level + 18];

                // Pixel position to 16-pixel cell with an 8-pixel margin; subtraction binds before
                // the shift, so x 40 gives (40-8)>>4 = 2. The cell stores j+51, so the unit index
                // is the value minus 51.
                grid[((inForm >> 6) & 0x01FF) - 8 >> 4][(inForm >> 15) - 8 >> 4] = j + 51;
            }
            itemPrice = readInt();
            // Saved time limits below 300 are raised to 300.
            if (itemPrice < 300) {
                itemPrice = 300;
            }
            return;
        }
        closeStore();
    }

    public void saveSlot(int slotIndex) {
        bufferPos = 0;

        // Only slot 1 stores the current mode; any other slot stores mode 0 and the chapter before
        // the current one.
        if (slotIndex == 1) {
            writeInt(mapGroup);
            writeInt(mode);
        } else {
            writeInt(0);
            writeInt(chapter - 1);
        }

        // Stored one ahead, so loading resumes at the following stage.
        writeInt(stageIndex + 1);
        writeInt(baseLevel);
        writeInt(cityHp);
        writeInt(gold);
        writeInt(rewardBonus);
        writeInt(researchCount);
        writeInt(currentScore);
        writeInt(cityDamage);
        if (fireResearched) {
            writeInt(1);
        } else {
            writeInt(0);
        }
        if (iceResearched) {
            writeInt(1);
        } else {
            writeInt(0);
        }
        if (earthResearched) {
            writeInt(1);
        } else {
            writeInt(0);
        }

        writeInt(builtTowerCount);
        for (int i = 0; i < builtTowerCount; ++i) {
            // The fields are joined with + rather than |, so each must fit its bit width (type and
            // level 0-7, x 0-511) or the carry corrupts the next field. For example, type 2, level
            // 3, x 40, y 72 packs as 2 + 24 + 2560 + 2359296 = 2361882.
            writeInt((units[i].kind + (units[i].level << 3)) + (units[i].x << 6) + (units[i].y << 15));
        }
        writeInt(itemPrice);


        // Both slot numbers open the same store and write record 6.
        if (openRecordStore(11 + slotIndex)) {
            try {
                writeMapRecord();
            } catch (RecordStoreException f) {
                closeStore();
                setMessage("保存时发生错误", 16711680);
                return;
            }
            closeStore();

            // A successful save marks slot 0 in storySlotSaved or slot 1 in challengeSlotSaved; saveProgress
            // then persists that flag.
            switch (slotIndex) {
                case 0:
                    storySlotSaved = 1;
                    break;
                case 1:
                    challengeSlotSaved = 1;
                    break;
                default:
                    break;
            }
            saveProgress();
            setMessage("您已成功保存。", 255);
            return;
        }


        // Reached when the store holds fewer than 5 records and is left open; the map record is
        // added first, then written.
        try {
            createMapRecord();
            writeMapRecord();
            closeStore();

            switch (slotIndex) {
                case 0:
                    storySlotSaved = 1;
                    break;
                case 1:
                    challengeSlotSaved = 1;
                    break;
                default:
                    break;
            }
            saveProgress();

            setMessage("您已成功保存", 255);
            return;
        } catch (Exception f) {
            closeStore();
            setMessage("保存时发生错误", 16711680);
            return;
        }
    }


    public void resetSlot(int slotIndex) {
    }


    public void saveEditorMap(int mapSlot) {
        bufferPos = 0;

        writeInt(gameTime);
        // Stored inverted: 0 means enabled, 1 means disabled.
        if (this.enemiesLoop) {
            writeInt(0);
        } else {
            writeInt(1);
        }
        writeInt(this.anchorX);
        writeInt(this.anchorY);
        writeInt(this.exitX);
        writeInt(this.exitY);
        // 6 header ints plus a 20x20 grid make 406 ints, so saveBuffer needs at least 1624 bytes
        // here.
        for (int j = 0; j < 20; j++) {
            for (int k = 0; k < 20; k++) {
                writeInt(grid[j][k]);
            }
        }

        if (openRecordStore(mapSlot + 1)) {
            commitWrite();
            closeStore();
            // Saving into the first unused slot grows savedMapCount, and the new savedMapCount is persisted
            // with saveProgress.
            if (currentTab == this.savedMapCount) {
                this.savedMapCount += 1;
                saveProgress();
            }

            setSoftKeys(confirmLabel, blankKeyLabel);
            editorState = 8;

            return;
        }

        try {
            commitWrite();
            closeStore();
            if (currentTab == this.savedMapCount) {
                this.savedMapCount += 1;
                saveProgress();
            }
            setSoftKeys(confirmLabel, blankKeyLabel);
            // 8 reports success and 7 reports failure through editorState.
            editorState = 8;
            return;
        } catch (Exception ee) {
            setSoftKeys(confirmLabel, blankKeyLabel);
            editorState = 7;
            return;
        }
    }

    public boolean openRecordStore(int slotNumber) {
        lastOpenResult = 0;
        boolean q = false;
        // Arguments of 13 or more are refused without touching storage; lastOpenResult records 1
        // plus the argument.
        if (slotNumber < 13) {
            lastOpenResult = 1 + slotNumber;
            try {
                // Every slot number opens the same store, which is created if it does not exist.
                recordStore = RecordStore.openRecordStore("TowerDefence", true);
                // With fewer than 5 records this returns false while the store stays open, so
                // callers still have to close it.
                if (recordStore.getNumRecords() < 5) {
                    return false;
                }
                return true;
            } catch (RecordStoreFullException rsfe) {
                return false;
            } catch (RecordStoreNotFoundException rsnfe) {
                return false;
            } catch (RecordStoreNotOpenException rsnoe) {
                return false;
            } catch (RecordStoreException rse) {
                return false;
            }
        } else {
            q = false;
        }
        return q;
    }


    public void writeProgressRecord() {
        try {
            // The progress record is always record 5 and 116 bytes long; failures are swallowed,
            // so callers get no signal.
            this.recordStore.setRecord(5, this.saveBuffer, 0, 116);
        } catch (Exception f) {
        }
    }

    public void commitWrite() {
    }

    public void writeMapRecord() throws RecordStoreException {
        recordStore.setRecord(6, saveBuffer, 0, 624);
    }

    public void closeStore() {
        try {
            // MIDP counts opens, so every openRecordStore needs exactly one closeStore before the
            // store really closes.
            recordStore.closeRecordStore();
        } catch (Exception hReei) {
            hReei.printStackTrace();
        }
    }

    public void readRecord(int recordId) {
        try {
            // Copies the record into saveBuffer at offset 0, so the buffer must be at least as
            // long as the record (624 for record 6).
            recordStore.getRecord(recordId, saveBuffer, 0);
        } catch (Exception hReei) {
            hReei.printStackTrace();
        }
    }

    public void createProgressRecord() {
        // Adds a zeroed 116-byte record at the next id and clears the in-memory scores to match.
        byte[] save = new byte[116];

        try {
            recordStore.addRecord(save, 0, 116);
        } catch (Exception ee) {
        }
        for (int j = 0; j < 20; j++) {
            bestScores[j] = 0;
        }
    }

    public void createMapRecord() {
        byte[] save = new byte[624];

        try {
            recordStore.addRecord(save, 0, 624);
        } catch (Exception ee) {}
    }

    public void reset() {}

    public void releaseBuffer() {
        saveBuffer = null;
    }

    /**
     * True after releaseBuffer, or if no buffer was ever set.
     */
    public boolean isBufferEmpty() {
        boolean isClean;
        if (saveBuffer == null) {
            isClean = true;
        } else {
            isClean = false;
        }
        return isClean;
    }

    // big-endian int at the current buffer position
    public void writeInt(int hData) {
        saveBuffer[bufferPos + 0] = (byte) (hData >> 24 & 0xFF);
        saveBuffer[bufferPos + 1] = (byte) (hData >> 16 & 0xFF);
        saveBuffer[bufferPos + 2] = (byte) (hData >> 8 & 0xFF);
        saveBuffer[bufferPos + 3] = (byte) (hData >> 0 & 0xFF);
        bufferPos += 4;
    }

    public int readInt() {
        bufferPos += 4;
        // The position advances first and the 4 bytes behind it are read. Each byte is masked so
        // sign bits do not spread: FF FF FF FE reads as -2.
        return (saveBuffer[(bufferPos + 0 - 4)] & 0xFF) << 24 | (saveBuffer[(bufferPos + 1 - 4)] & 0xFF) << 16 | (saveBuffer[(bufferPos + 2 - 4)] & 0xFF) << 8 | saveBuffer[(bufferPos + 3 - 4)] & 0xFF;
    }

    public void writeString(String hStr) {
        // Length-prefixed bytes in the platform default encoding; readString must run on the same
        // encoding to get the same text back.
        byte[] hData = hStr.getBytes();

        int len = hStr.getBytes().length;

        writeInt(len);

        for (int jj = 0; jj < len; jj++) {
            saveBuffer[bufferPos] = hData[jj];
            bufferPos += 1;
        }

    }

    public String readString(){
        int len = readInt();
        String ret = new String(saveBuffer, bufferPos, len);
        bufferPos += len;
        return ret;
    }

    /**
     * Same big-endian decode as readInt, but bufferPos does not move.
     */
    public int readIntFrom(byte[] buf, int pos) {
        return (buf[(pos + 0)] & 0xFF) << 24 | (buf[(pos + 1)] & 0xFF) << 16 | (buf[(pos + 2)] & 0xFF) << 8 | buf[(pos + 3)] & 0xFF;
    }

    /**
     * Returns its argument so the call can be used inline.
     */
    static long setTimestamp(long now) {
        idleSinceMs = now;
        return now;
    }

    public void resetToMenu() {
        delayFrames = 5;
        menuSelection = 0;
        state(2, gameMode);
    }


    public void showStatus(String name, boolean namePrompt, String url, int state)
    {
            connecting = false;
            busy = false;
            // A null message becomes a communication-failure text; state 30 picks the variant that
            // asks whether to retry.
            if(name == null){
                if(state == 30){
                    name = "サーバとの通信に失敗しました。リトライしますか？";
                }else{
                    name = "サーバとの通信に失敗しました。";
                }
            }

            authToken = name;
            showNetworkMessage(authToken);
            hasName = namePrompt;
            deviceId = url;
            // The state code is also kept in delayFrames before the switch.
            delayFrames = state;
            state(this.delayFrames, gameMode);
    }

    public void drawAuthScreen() {
        graphics.setColor(0,0,0);
        // Clears the full 240x320 screen; paint shows the frame.
        graphics.fillRect(0,0,240,320);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("认证中．．．", 120, 140, Graphics.HCENTER | Graphics.TOP);
    }


    public void onHide() {
    }

    public void drawLines() {
        graphics.setColor(0,0,0);
        graphics.fillRect(0,0,240,320);
        graphics.setColor(0xffffff);
        for(int i=0; i <serverMessages.length;i++){
            // Lines are drawn 20 pixels apart starting at y 120.
            graphics.drawString(serverMessages[i], 120, 120+(i*20), Graphics.HCENTER | Graphics.TOP);
        }
    }

    public void writeIntAt(int posi, int num){
        // Writes into readBuffer, which is the outgoing request, not saveBuffer. The byte cast
        // keeps only the low 8 bits, so the arithmetic shift is harmless.
        readBuffer[posi+0] = (byte) ((num & 0xff000000) >> 24);
        readBuffer[posi+1] = (byte) ((num & 0x00ff0000) >> 16);
        readBuffer[posi+2] = (byte) ((num & 0x0000ff00) >> 8);
        readBuffer[posi+3] = (byte) ((num & 0x000000ff) >> 0);
    }

    public void writeShortAt(int posi, short num){
        readBuffer[posi+0] = (byte) ((num & 0xff00) >> 8);
        readBuffer[posi+1] = (byte) ((num & 0x00ff) >> 0);
    }

    // copies data into request at p, padding with zeros up to length
    private void copyBytes(byte[] request, int p, byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            if (i >= data.length) {
                request[i + p] = 0;
                continue;
            }
            request[i + p] = data[i];
        }
    }

    public short readShort(byte[] data, int offset){
        short num = 0;
        // Signed result: bytes FF FE read as -2. readUnsignedShort gives 65534 for the same bytes.
        num |= ((short)data[offset+0]<<8)&0xff00;
        num |=((short)data[offset+1]<<0)&0xff;
        return num;
    }

    private byte[] copyRange(byte[] data, int offset, int length) {
        // A negative length yields an empty array, and positions outside data become 0, so bad
        // offsets never throw.
        if (length < 0) {
            length = 0;
        }
        byte[] l = new byte[length];
        for (int i = 0; i < length; i++) {
            if (i + offset < 0 || i + offset >= data.length) {
                l[i] = 0;
                continue;
            }
            l[i] = data[i + offset];
        }
        return l;
    }

    int buildHeader(int length, int requestId)
    {
        // Header layout: bytes 0-1 total length, byte 2 zero, bytes 3-4 the value 19, bytes 5-12
        // the MIDlet-Version padded or cut to 8 bytes, byte 13 the request id. The return value 14
        // is where the payload starts.
        this.writeShortAt(0, (short) length);
        this.readBuffer[2] = 0;
        this.writeShortAt(3, (short) 19);
        String version = ((MIDlet) midlet).getAppProperty("MIDlet-Version");
        copyBytes(readBuffer, 5, version.getBytes(), 8);
        this.readBuffer[13] = (byte)requestId;
        return 14;
    }


    private final int buildRequest() {
        int siz = 0;
        // Request types other than 0 and 1 build nothing and return size 0.
        this.networkError = 0;
        switch (requestType) {
            case 0:
                siz = buildFirstRequest();
                break;
            case 1:
                siz = buildSecondRequest();
                break;
        }
        return siz;
    }

    int buildSecondRequest()
    {
        // 14-byte header plus two ints gives 22 bytes; networkError holds the payload offset 14
        // returned by the header.
        int siz = 14;
        siz += 4;
        siz += 4;
        this.networkError = buildHeader(siz, 0x01);

        this.writeIntAt(this.networkError, getPayloadFirst());
        this.writeIntAt(this.networkError + 4, getPayloadSecond());
        return siz;
    }

    int buildFirstRequest()
    {
        int siz = 0;
        networkError = buildHeader(14, 0);
        siz = 14;
        return siz;
    }

    void handleResponse() {
        // Any response resets the idle timestamp.
        idleSinceMs = 0L;

        // Byte 2 of the response selects its type.
        switch (responseData[2]) {

            case 2:
                // Type 2: byte 3 is a flag, bytes 4-5 the token length, and the token starts at
                // byte 6.
                short tokenLength = readShort(responseData, 4);
                hasName = responseData[3] == 1;

                keyBuffer = copyRange(responseData, 6, tokenLength);

                // The second length is read only if the flag is set and its 2 bytes lie inside the
                // response; copyRange pads a string that runs past the end.
                if (hasName && tokenLength >= 0 && 6 + tokenLength + 2 <= responseData.length) {
                    short archiveLength = readShort(responseData, 6 + tokenLength);
                    serverUrl = new String(copyRange(responseData, 6 + tokenLength + 2, archiveLength)).trim();
                } else {
                    serverUrl = null;
                }
                showStatus(new String(keyBuffer).trim(), hasName, serverUrl, hasName ? 29 : 28);
                break;
            case 3:
                short msgLength = readShort(responseData, 0);
                // Bytes 0-1 hold the total length, so the message runs from byte 3 to the end.
                serverName = new String(copyRange(responseData, 3,msgLength-3)).trim();
                showNetworkMessage(serverName);
                delayFrames = 26;
                state(2, gameMode);
                break;
            case 4:
                delayFrames = 9;
                state(2, gameMode);
                break;
            case 1:
                busy = false;
                int previous = topUser;
                topUser = responseData[3];
                // Leaving state 2 shows the status screen for primaryUrl instead of continuing.
                if (previous == 2 && topUser != 2) {
                    showStatus(primaryUrl, true, "http://games.example/rpg/", 29);
                    break;
                }

                // A nonzero value sends another request; the menu is reset only once networkRetry
                // reaches the length of responseBuffer.
                if ( topUser != 0) {

                    saveRecords(getDateString().getBytes(), topUser, 0);
                    soundOn = false;
                    if(networkRetry < this.responseBuffer.length)
                        break;

                    resetToMenu();
                    break;
                }

                // When count reaches 0, the first pass sends a final request; later passes show
                // the fallback status screen.
                if (userCnt == 0) {
                    if (soundOn)
                    {
                        saveRecords(getDateString().getBytes(), topUser, 1);
                        soundOn = false;
                        resetToMenu();
                        break;
                    }
                    showStatus(fallbackUrl, true, "http://games.example/rpg/", 29);
                    break;
                }
                userCnt--;
                saveCount(userCnt);
                soundOn = false;
                resetToMenu();
                break;


            default:
                break;
        }

    }

    private int readUnsignedShort(byte[] buf, int pos) {
        int data = 0;
        for (int i = 0; i < 2; i++) {
            int b;
            if ((b = buf[pos + i]) < 0) {
                b += 256;
            }
            data = (data << 8) | b;
        }
        return data;
    }

    public void playMusic(int track, int duration) {
        // -1 is treated as 1000 ms, so the track loops.
        if (duration == -1) {
            duration = 1000;
        }
        
        stopSound();
        // The music stops first, and no track starts while difficulty2 is 0 or toggleState is 1.
        if(this.difficulty2==0||this.toggleState==1 )
        {
            return;
        }

        // A duration over 100 ms loops the track.
        playSound(track, (duration > 100));
        this.requestedTrack = track;
    }

    public void onCancel() {
        gameThread2.cancel();
    }

    /**
     * Static access to private request and parsing helpers.
     */
    static int getBuiltRequest(GameScreen screen) {
        return screen.buildRequest();
    }

    static int readShortFrom(GameScreen screen, byte[] buf, int pos) {
        return screen.readUnsignedShort(buf, pos);
    }

    // ---- entities ----

    /**
     * Sets up enemies[i] for a wave: it waits (state 0) at (x, y) until it walks onto the anchor.
     * The other five fields are cleared. row, the enemy's table row, is not kept.
     */
    private void initEnemy(int i, int row, int speed, int radius, int x, int y, int offsetX,
            int offsetY, int direction, int hp, int flyHeight, int kind, int turnPreference,
            int damagePercent) {
        enemies[i].speed = speed;
        enemies[i].radius = radius;
        enemies[i].x = x;
        enemies[i].y = y;
        enemies[i].offsetX = offsetX;
        enemies[i].offsetY = offsetY;
        enemies[i].direction = direction;
        enemies[i].hp = hp;
        enemies[i].isFly = flyHeight;
        enemies[i].monsterType = kind;
        enemies[i].turnPreference = turnPreference;
        enemies[i].immune = damagePercent;
        enemies[i].state = 0;
        enemies[i].damageTaken = 0;
        enemies[i].statusEffect = 0;
        enemies[i].stunTimer = 0;
        enemies[i].slowCountDown = 0;
    }

    /** Clears the enemies, the shots and the effect grid. The towers stay. */
    private void resetEntities() {
        activeEntityCount = 0;
        enemiesLeft = 0;
        liveShotCount = 0;
        clearCellGrid();
    }

    /**
     * Lists the walkable cells (below 12) as {x, y} for the meteors. initMeteors picks an index with
     * randomRange(0, cellCount), which includes cellCount, so at most 299 are listed.
     */
    private void buildCellList() {
        cellCount = 0;
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 20; y++) {
                if (grid[x][y] < 12 && cellCount < 299) {
                    cellCoords[cellCount][0] = x;
                    cellCoords[cellCount][1] = y;
                    cellCount++;
                }
            }
        }
    }

    /**
     * Called when a wave ends. startNextWave clears the shots, flags, towers and effect grid itself
     * and spawnEnemies rewrites the enemies, so nothing is left to do. The enemies stay counted so
     * that build mode can finish the dying ones.
     */
    private void resetRound() {
    }

    /**
     * One request to the licence server. GameScreen starts a new one for each request: the start-up
     * check (requestType 0, from startGame), the score upload (requestType 1, state 24) and a retry
     * (state 30). The thread posts the request that buildRequest writes into readBuffer, reads the
     * reply into responseData and lets handleResponse act on it.
     */
    static class GameThread extends Thread {

        /** The screen whose request is sent and whose handleResponse reads the reply. */
        GameScreen session;
        /** Set by cancel(); a request cancelled by the 10 s timeout reports no error of its own. */
        boolean cancelled;

        /** Both arguments are the same screen: the one that starts the thread and the one it serves. */
        GameThread(GameScreen screen, GameScreen s) {
            session = s;
        }

        public void run() {
            GameScreen s = session;
            // The timeout in the game loop counts from here.
            GameScreen.setTimestamp(System.currentTimeMillis());
            try {
                // The reply is acted on from the connecting screen (25), which the caller loads
                // after starting this thread; a reply handled before then is lost to that load.
                while (s.gameState != 25 && !cancelled) {
                    Thread.sleep(50);
                }
                int n = GameScreen.getBuiltRequest(s);
                // The address is the descriptor setting Licence-Server-URL.
                s.url = s.midlet.getAppProperty("Licence-Server-URL");
                s.connection = (HttpConnection) Connector.open(s.url);
                s.connection.setRequestMethod(HttpConnection.POST);
                s.connection.setRequestProperty("Content-Type", "application/octet-stream");
                s.outputStream = s.connection.openOutputStream();
                s.outputStream.write(s.readBuffer, 0, n);
                s.outputStream.close();

                // Bytes 0-1 of the reply are its total length, these two bytes included.
                s.inputStream = s.connection.openInputStream();
                readFully(s.responseData, 0, 2);
                s.responseLength = GameScreen.readShortFrom(s, s.responseData, 0);
                readFully(s.responseData, 2, s.responseLength - 2);
                s.inputStream.close();
                s.connection.close();

                // handleResponse reads the length of responseBuffer when the status is not 0.
                s.responseBuffer = new byte[0];
                if (!cancelled) {
                    s.handleResponse();
                }
            } catch (InterruptedException e) {
            } catch (IOException e) {
                if (!cancelled) {
                    s.showStatus(null, false, null, 30);
                }
            }
        }

        private void readFully(byte[] buf, int off, int len) throws IOException {
            while (len > 0) {
                int got = session.inputStream.read(buf, off, len);
                if (got < 0) {
                    throw new IOException("short reply");
                }
                off += got;
                len -= got;
            }
        }

        /** Called by the game loop's 10 s timeout. */
        public void cancel() {
            cancelled = true;
            try {
                if (session.connection != null) {
                    session.connection.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
