import com.alcatelonetouchx.JavaMagicGameCanvas;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * This game canvas drives itself: it is the Runnable for its own thread and also serves as the
 * command listener and game callback.
 */
public class GameScreen extends JavaMagicGameCanvas implements Runnable, CommandListener, GameCallback {

    boolean running = false;

    public static final int LANES = 4;
    Graphics graphics;
    int frameDelay = 50;

    /**
     * Being static, one image is shared by every GameScreen, and each constructor call assigns it
     * again.
     */
    private static Image hudImage;
    /**
     * These are blank finals, so every constructor must assign each one exactly once. They are
     * fixed to a 240 by 320 layout rather than read from the device.
     */
    public final int screenWidth, screenHeight;
    public final int canvasWidth, canvasHeight;
    public final int halfWidth, maxX, centerX, maxY;
    /**
     * In MIDP terms, Font.getFont(0, 0, 8) is the system face, plain style, small size. Being
     * static, it is built once at class load and shared by every instance.
     */
    public static final Font smallFont = Font.getFont(0, 0, 8);

    public Thread gameThread;
    public Midlet midlet;

    public boolean isBusy = false;
    public byte difficulty2 = 2;

    int contentHeight = 40;
    String message2 = "";

    int menuIndex = 0;
    public String[][] labels = new String[8][100];
    private int cursorIndex = 100;
    public byte[] pageBuffer = new byte[4000];
    
    private int viewWidth=0;
    private int viewHeight=0;

    public int queueTail = 0;
    public int queueHead = 0;
    public int[] commandQueue = new int[20];
    /**
     * This runs parallel to commandQueue. Both have 20 slots, so a size change must be made to
     * both.
     */
    public boolean[] commandIsMenu = new boolean[20];
    boolean showHelp = false;

    boolean busy = false;
    int waveNumber = 0;
    boolean blinkFlag = false;
    int blinkTimer = 0;

    private int loadProgress = 0;
    private final int tileSize = 23;
    private long startTime = 0;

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
    private int capacity = 0;
    private int frameCount = 0;
    /**
     * This is read by index, and its nine entries must stay in this order.
     */
    private String[] editorHints = {
            "请选择开始位置", "请编辑侵略路径", "编辑完成",
            "请选择怪物种类", "请选择地图种类", "地图完成",
            "请选择存储空间", "空间容量不足", "顺利完成"
    };
    /**
     * The empty string keeps its slot, so the labels after it stay at their indices.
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
    private int animFrame3 = 0;
    private int flashPhase = 0;
    private int digitIndex = 0;
    Random random = new Random();
    private int animFrame = 0;
    private int animIndex = 0;
    private int[] researchCosts = new int[10];
    private boolean dragging = false;
    private String messageText = "";
    private int messageDuration = 0;
    private boolean confirmPending = false;
    private int clickCount = 0;
    private int hintTimer = 0;
    private int activeUnit = 0;
    private Image[] towerImages = new Image[15];
    private Image[] iconImages = new Image[2];
    private Image[] icons = new Image[8];
    private Image[] itemImages = new Image[10];
    private Image[] effectImages = new Image[4];
    private int cellSize = 0;
    private int buildingMode = 0;
    private int[][] grid = new int[20][20];
    private int[][] cellGrid = new int[20][20];
    private String[] levelNames = new String[] { "箭塔", "炮塔", "防空", "火焰塔", "冰冻塔", "大地之塔", "风暴之塔", "雷电之塔" };
    private int coinBonus = 0;
    private int subState = 0;

    private int cityHpMax = 0;
    private int cityHp = 0;
    private int gold = 0;
    private int currentScore = 0;
    private int bestScore = 0;
    private int stageIndex = 0;
    private int endlessIndex = 0;
    private int targetStage = 99;
    private int rewardBonus = 10;
    private int cityDamage = 0;
    private int difficulty = 0;
    private boolean fireResearched = false;
    private boolean iceResearched = false;
    private boolean earthResearched = false;
    private int enemyCount2 = 0;
    private int bulletSpeed = 0;
    private int activeEntityCount = 0;
    private int cursorRow2 = 0;
    private int bossTimer = 0;
    private int mode = 0;
    private int battleSubMode = 0;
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
     * This has eight rows, matching the eight entries of levelNames.
     */
    private int[][] unitStats = new int[8][25];
    /**
     * Names are read by position, so inserting or removing one shifts every later index.
     */
    private String[] itemNames = new String[] {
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
    private int[][] levelData2 = new int[][] {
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
    private int comboCount2 = 0;
    private int comboTimer = 0;
    private int spawnDirection = 0;
    private boolean flagEnabled = true;
    private int gameTime = 0;
    private int lastMonsterIndex = 0;
    int animTick = 0;
    int damageScale = 1;
    int eliteDefeated = 1;
    int hoverIndex = 0;
    private boolean bossActive = false;
    private boolean bossSpawned = false;
    private boolean hasWater = false;
    private boolean bossFlag = false;
    private boolean eliteFlag = false;
    private int[] enemyX = null;
    private int[] enemyY = null;
    private int[] enemyHp = null;
    private int[] enemyType = null;
    private int[][] cellCoords = new int[300][2];
    private int cellCount = 0;
    private boolean bonusWon = false;
    private int offsetX = 0;
    private int offsetY = 0;
    private int dragX = 0;
    private int dragY = 0;
    private int boardX = 0;
    private int boardY = 0;
    private int cameraX = 0;
    private int cameraY = 0;
    private int cursorX = 0;
    private int cursorY = 0;
    private int baseLevel = 0;
    private int animating = 0;
    private int flashTimer = 0;
    private int flashIndex = 0;
    private int hudTop = 0;
    private int dialogY = 0;
    private String playerName = "";
    private String playerTitle = "";
    private boolean buildMode = false;
    private int comboState = 0;
    /**
     * Rows 11 to 18 carry headings in the same order as the eight names in levelNames. Reordering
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
    int dialogIndex = 0;
    int blastRadius = 0;
    /**
     * These are fixed pools. Java arrays never grow, so these arrays hold at most 150 units, 100
     * enemies and 400 shots unless the lengths are changed here.
     */
    Unit[] units = new Unit[150];
    Enemy[] enemies = new Enemy[100];
    Shot[] bullets = new Shot[400];
    int frameIndex = 0;
    /**
     * This has eight rows, one per levelNames entry by count. Only row 0 lists its frames in a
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
    int monsterTotal = 0;

    /**
     * These three arrays run in parallel with 50 entries each, so their lengths must be changed
     * together.
     */
    int ammoLeft[] = new int[50];
    int ammoMax[] = new int[50];
    int ammoRate[] = new int[50];

    private byte[] saveBuffer = new byte[1624];
    private RecordStore recordStore = null;
    private int toggleState = 0;

    private int chapter = 0;
    private int clearedCount = 0;
    private int bestLevel = 0;
    private int comboCount = 0;
    private int mapState = 0;
    private int[] bestScores = new int[20];
    InputStream inputStream = null;
    OutputStream outputStream = null;
    String serverUrl = "";
    HttpConnection connection = null;
    byte[] responseBuffer = null;
    int responseLength;
    private byte[] readBuffer = new byte[1024];
    private byte[] responseData = new byte[1024];
    private byte[] keyBuffer = new byte[50];
    String[] serverMessages = new String[5];
    int requestType = 0;
    int networkError = 0;
    int networkRetry = 0;
    public String serverName = null;
    public String authToken = null;
    public String deviceId = null;
    String primaryUrl = "月額コースに入り直すか、完全版を購入すると引き続き遊べます。無料版として遊ぶ場合はアプリを再ダウンロードしてください。（ただし、月額で進めた分はクリアされます）";
    String fallbackUrl = "これ以上プレイするには会員加入が必要です。サイトに接続しますか？";
    boolean hasName = false;
    int exitCode = 0;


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

}
