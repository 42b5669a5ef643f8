import com.alcatelonetouchx.JavaMagicGameCanvas;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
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

/**
 * Game canvas that also serves as the thread body (Runnable), the command handler and the
 * GameCallback. Many fields are static, so their values are shared by every instance and outlive
 * any one screen.
 */
public class GameScreen extends JavaMagicGameCanvas implements Runnable, CommandListener, GameCallback
{
    boolean running = false;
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
    int selectedIndex = -1;
    Player player;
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
    int timeLimit = 300;
    public static final int CURSOR_MOVE = 1;
    protected int leftX;
    protected int baseY;
    protected int screenWidth2;
    protected int spawnX;
    protected int mapScreen;
    protected int shopIndex;
    protected int homeX;
    protected int homeYAlt;
    protected int stateTransition;
    protected int alternateY;
    protected int spawnY;
    protected int stateIntro;
    protected int stateEnding;
    protected int stateSplash;
    protected int defaultScreen;
    protected int currentState;
    protected int delay;
    protected int nextState;
    protected boolean needsHud;
    public int defaultMode;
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
    private static int subMenuIndex;
    public static final int ITEM_LIMIT = 10;
    private static int dialogType;
    private static int currentTab;
    private static int actionIndex;
    private static Image aboutImage;
    private static Image logoImage;
    private static Image menuBackImage;
    private static Image boxImage;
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
    public static final int MAX_LEVEL = 9;
    public static final int MODE_10 = 10;
    public static final int MODE_PLAY = 11;
    public static final int MODE_12 = 12;
    /**
     * Other code refers to these entries by position, as the trailing numbers show. Inserting or
     * removing an entry shifts every later index, so new labels go at the end. Entries 20 to 26
     * are long texts with '&' markers rather than short labels.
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
    public final int centerX;
    public final int centerY;
    public static int viewOffset;
    public final int mapWidth;
    public final int mapHeight;
    public static int cursorFrame;
    public final int panelX;
    public final int panelY;
    public int cursorX;
    public int cursorY;
    /**
     * Created once when the class loads. smallFont2 requests exactly the same face, style and size
     * as smallFont.
     */
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font smallFont2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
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
    private static int[] slopeTable = {90, 89, 89, 88, 88, 87, 87, 86, 85, 85, 84, 84, 83, 83, 82, 81, 81, 80, 80, 79, 78, 78,
            77, 77, 76, 76, 75, 74, 74, 73, 73, 72, 71, 71, 70, 70, 69, 68, 68, 67, 66, 66, 65, 65, 64, 63, 63, 62, 61,
            61, 60, 59, 59, 58, 57, 57, 56, 55, 55, 54, 53, 52, 52, 51, 50, 49, 49, 48, 47, 46, 46, 45, 44, 43, 42, 41,
            41, 40, 39, 38, 37, 36, 35, 34, 33, 32, 31, 30, 28, 27, 26, 24, 23, 22, 20, 18, 16, 14, 11, 8, 0};
    private static long startTime;
    private static long elapsedTime;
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
    private final int listTop;
    private long lastTick;
    private int fps;
    private final int[] layout;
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
    private Image[] towerImages;
    private Image rangeImage;
    private int towerType;
    private String[] towerNames;
    private String[] towerDescriptions;
    private int towerCost;
    private int towerLevel;
    private int towerRange;
    Random random;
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
    private Image[] effectImages;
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
    private int[][] spawnPoints;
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
    Tower[] towers;
    Enemy[] enemies;
    Bullet[] bullets;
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
    private int bestScore;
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
    byte[] responseData;
    byte[] headerData;
    byte[] bodyData;
    String[] responseLines;
    int responseIndex;
    int responseCount;
    NetSession session;
    int sessionState;
    public String userId;
    public String userName;
    public String serverAddress;
    String errorText;
    String statusText;
    boolean networkError;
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
     * Returns the static currentState2, not the instance field currentState. The argument is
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
}
