import com.alcatelonetouchx.JavaMagicGameCanvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends JavaMagicGameCanvas implements Runnable, CommandListener, GameCallback {
    boolean running = false;
    Graphics graphics;
    int frameDelay = 50;
    String statusText = "";
    /* Price of the next battle item; grows by 100 with each purchase */
    int timeLimit = 300;
    protected int leftX;
    protected int baseY;
    protected int spawnX;
    protected int homeX;
    protected int homeYAlt;
    protected int alternateY;
    protected int defaultScreen;
    public int delayFrames;
    public int gameMode;
    /**
     * These are static, so they are shared by every GameScreen rather than reset per instance.
     */
    private static int menuSelection;
    /**
     * 0 means no overlay, 7 the shop and 8 the overlay of a built tower.
     */
    private static int dialogType;
    private static int currentTab;
    private static int actionIndex;
    String caption;
    private static int frameCounter;
    private static int elapsedTime;
    Command command;
    private int animFrame3;
    private int animFrame;
    private int animIndex;
    /**
     * Indexed by difficulty. Index 9 is the base for all later prices.
     */
    private int[] researchCosts;
    private boolean dragging;
    private boolean confirmPending;
    private int clickCount;
    private int hintTimer;
    private int activeUnit;
    private Image[] icons;
    /**
     * Indexed [x][y] over 20 by 20 cells of 16 pixels. 12 marks a free buildable cell, and 51 plus
     * n marks the tower in units[n].
     */
    private int[][] grid;
    private int coinBonus;
    private int subState;
    private int cityHpMax;
    private int cityHp;
    private int gold;
    private int currentScore;
    private int bestScore;
    private int stageIndex;
    private int endlessIndex;
    private int targetStage;
    private int rewardBonus;
    private int cityDamage;
    /**
     * Number of research purchases so far, of any kind.
     */
    private int difficulty;
    private boolean fireResearched;
    private boolean iceResearched;
    private boolean earthResearched;
    private int enemyCount2;
    private int bulletSpeed;
    private int mode;
    private int battleSubMode;
    /**
     * One row per tower type, read as type - 1. Column 1 is the build price, 2 the maximum level,
     * 3 to 14 the per-level stats and 15 to 17 the upgrade prices.
     */
    private int[][] unitStats;
    private int[][] levelData;
    int animTick;
    int damageScale;
    int eliteDefeated;
    private boolean bossActive;
    private boolean bossSpawned;
    private boolean hasWater;
    private boolean bossFlag;
    private boolean eliteFlag;
    private boolean bonusWon;
    private int cursorX;
    private int cursorY;
    private int baseLevel;
    /**
     * While placing, this holds the chosen tower type 1 to 8; 0 means not placing.
     */
    private int animating;
    private int flashTimer;
    private boolean buildMode;
    private int killCount;
    private int cursorRow;
    private int comboState;
    private int tutorialStep;
    /**
     * Slots 0..enemyCount2-1 hold the built towers, at most 150.
     */
    Unit[] units;
    private int toggleState;
    private int chapter;
    private int clearedCount;
    private int bestLevel;
    private int comboCount;
    private int mapState;
    private int[] bestScores;

    /**
     * Handles one key press. Back keys are handled first. The rest depends on gameMode, and in
     * play on the topmost layer: tutorial page, drag, wave end, shop, tower overlay, then the map.
     * Positive codes are the MIDP KEY_NUM and KEY_STAR/KEY_POUND values; -1 to -4 move up, down,
     * left and right, and -5 and -6 select.
     */
    public void onKeyPressed(int k) {
        // Every key press clears the hint timer; only the placement keys set it again.
        hintTimer = 0;
        switch (k) {
            case -8:
            case 48:
                // Close whatever overlay is open
                if (dragging) {
                    dragging = false;
                } else if (dialogType == 7) {
                    dialogType = 0;
                    if (gameMode == 1) {
                        // Closing any layer picks the screen by gameMode: homeYAlt in gameMode 1
                        // and defaultScreen otherwise.
                        setScreenStates(homeX, homeYAlt);
                    } else {
                        setScreenStates(homeX, defaultScreen);
                    }
                    currentTab = 0;
                } else if (dialogType == 8) {
                    dialogType = 0;
                    if (gameMode == 1) {
                        setScreenStates(homeX, homeYAlt);
                    } else {
                        setScreenStates(homeX, defaultScreen);
                    }
                    // Closing the tower overlay also resets the selected tower index to 0.
                    currentTab = 0;
                    this.activeUnit = 0;
                } else if (animating > 0) {
                    animating = 0;
                    if (gameMode == 1) {
                        setScreenStates(homeX, homeYAlt);
                    } else {
                        setScreenStates(homeX, defaultScreen);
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
                            if (comboState > 0) {
                                // Only -6 and -5 are read while a page is shown; every other key
                                // is swallowed.
                                switch (k) {
                                    case -6:
                                    case -5:
                                        // Each page leads to the next one, and the listed end
                                        // pages close the tutorial. The chains are 1, 2, 12, 13,
                                        // 14; 6, 7; 8, 15, 16, 17; and 9, 18, 19. Pages 3, 4, 5,
                                        // 10 and 11 close at once. Closing opens the shop.
                                        switch (comboState) {
                                            case 1:
                                                comboState = 2;
                                                return;
                                            case 2:
                                                comboState = 12;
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
                                                comboState = 0;
                                                dialogType = 7;
                                                setScreenStates(spawnX, baseY);
                                                return;
                                            case 6:
                                                comboState = 7;
                                                return;
                                            case 8:
                                                comboState = 15;
                                                return;
                                            case 9:
                                                comboState = 18;
                                                return;
                                            case 12:
                                            case 13:
                                            case 15:
                                            case 16:
                                            case 18:
                                                comboState++;
                                                return;
                                            default:
                                                return;
                                        }
                                    default:
                                        break;
                                }
                                return;
                            }
                            if (dragging) {
                                dragging = false;
                                return;
                            }
                            // A wave has ended
                            if (buildMode) {
                                switch (k) {
                                    case -8:
                                    case -6:
                                    case -5:
                                        {
                                            buildMode = false;
                                            killCount = 0;
                                            cursorRow = 0;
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
                                                animating = 0;
                                                dragging = false;
                                                confirmPending = false;
                                                currentTab = 0;
                                                dialogType = 0;
                                                switch (coinBonus) {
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
                                                            comboCount = 0;
                                                        }
                                                        saveProgress();
                                                        // Starts the counter that gameMode 3 checks. The
                                                        // result screen ignores keys until it passes 10.
                                                        animFrame3 = 0;
                                                        setState(16, 3);
                                                        setScreenStates(spawnX, defaultScreen);
                                                        return;
                                                    case 1:
                                                        // Challenge scores are stored only for battleSubMode
                                                        // 0 or 1, at battleSubMode * 10 + mode. For example,
                                                        // battleSubMode 1 and mode 3 write slot 13.
                                                        if (battleSubMode < 2 && bestScores[battleSubMode * 10 + mode] < currentScore) {
                                                            bestScores[battleSubMode * 10 + mode] = currentScore;
                                                        }
                                                        mapState = 0;
                                                        saveProgress();
                                                        animFrame3 = 0;
                                                        setState(16, 3);
                                                        setScreenStates(spawnX, defaultScreen);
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
                                                bulletSpeed = levelData[this.stageIndex - 1][0] - 2;
                                            } else {
                                                endlessIndex++;
                                                bulletSpeed = levelData[endlessIndex - 1][0] - 2;
                                            }
                                            buildUnitInfo();
                                            // Tutorial pages shown at fixed points of the first chapters
                                            if (mode != 10) {
                                                // At most one page is set here, since the chapter
                                                // checks don't overlap. They are chapter 1 at stages
                                                // 6 and 8, chapter 2 at stage 10, and chapter 3
                                                // before any research once the first research is
                                                // affordable.
                                                if (coinBonus == 0 && chapter == 1 && this.stageIndex == 6) {
                                                    comboState = 3;
                                                }
                                                if (coinBonus == 0 && chapter == 1 && this.stageIndex == 8) {
                                                    comboState = 4;
                                                }
                                                if (coinBonus == 0 && chapter == 2 && this.stageIndex == 10) {
                                                    comboState = 6;
                                                }
                                                if (coinBonus == 0 && chapter == 3 && difficulty < 1 && gold >= researchCosts[difficulty]) {
                                                    comboState = 11;
                                                }
                                            }
                                            // If a page was set, the shop stays closed. The page's
                                            // own close opens it later.
                                            if (comboState > 0) {
                                                setScreenStates(spawnX, defaultScreen);
                                                return;
                                            }
                                            currentTab = 0;
                                            dialogType = 7;
                                            setScreenStates(spawnX, baseY);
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
                                    switch (k) {
                                        case -8:
                                        case -7:
                                        case 48:
                                            confirmPending = false;
                                            return;
                                        case -6:
                                        case -5:
                                            confirmPending = false;
                                            // Only choice 1 confirms; left and right flip
                                            // clickCount between 0 and 1. Leaving passes
                                            // delayFrames 5 to state 2, the same value the '#' key
                                            // and the quit from gameMode 4 use.
                                            if (clickCount == 1) {
                                                delayFrames = 5;
                                                setState(2, 0);
                                                dialogType = 0;
                                                currentTab = 0;
                                            }
                                            // Reset on every confirm, so each prompt opens on
                                            // choice 0.
                                            clickCount = 0;
                                            break;
                                        case -4:
                                        case 54:
                                            // Plus binds tighter than &, so this is (clickCount +
                                            // 1) & 1, a toggle between 0 and 1.
                                            clickCount = clickCount + 1 & 1;
                                            return;
                                        case -3:
                                        case 52:
                                            clickCount = clickCount + 1 & 1;
                                            return;
                                        default:
                                            break;
                                    }
                                    return;
                                }
                                switch (k) {
                                    case -8:
                                    case -7:
                                    case 48:
                                        currentTab = 0;
                                        actionIndex = 0;
                                        dialogType = 0;
                                        if (gameMode == 1) {
                                            setScreenStates(homeX, homeYAlt);
                                            return;
                                        }
                                        setScreenStates(homeX, defaultScreen);
                                        return;
                                    case -6:
                                    case -5:
                                        switch (currentTab) {
                                            case 0:
                                                currentTab = 0;
                                                actionIndex = 0;
                                                dialogType = 0;
                                                if (gameMode == 1) {
                                                    setScreenStates(homeX, homeYAlt);
                                                    return;
                                                }
                                                setScreenStates(homeX, defaultScreen);
                                                return;
                                            case 1:
                                                // Research; past the cost table the price scales with power(2, difficulty - 9)
                                                switch (actionIndex) {
                                                    case 0:
                                                        // In story play (coinBonus 0), magic research is
                                                        // refused before chapter 3 unless mode is 10.
                                                        if (coinBonus == 0 && chapter < 3 && mode != 10) {
                                                            setMessage("现在研究无法进行", 16711680);
                                                            return;
                                                        }
                                                        // Each magic research can be bought only once; its
                                                        // flag blocks a second purchase.
                                                        if (fireResearched) {
                                                            setMessage("研究已完成", 16711680);
                                                            return;
                                                        }
                                                        if (difficulty < 10) {
                                                            if (gold >= researchCosts[difficulty]) {
                                                                spendGold(researchCosts[difficulty]);
                                                                fireResearched = true;
                                                                // difficulty counts every research bought, including
                                                                // the reward bonus, and it indexes the price table.
                                                                // Buying any research raises the price of all the
                                                                // others.
                                                                difficulty++;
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
                                                        // further purchase. For example, difficulty 10 costs
                                                        // researchCosts[9] and difficulty 12 costs
                                                        // researchCosts[9] * 8.
                                                        if (gold >= researchCosts[9] * power(2, difficulty - 9)) {
                                                            spendGold(researchCosts[9] * power(2, difficulty - 9));
                                                            fireResearched = true;
                                                            difficulty++;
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
                                                        if (coinBonus == 0 && chapter < 3 && mode != 10) {
                                                            setMessage("现在研究无法进行", 16711680);
                                                            return;
                                                        }
                                                        if (iceResearched) {
                                                            setMessage("研究已完成", 16711680);
                                                            return;
                                                        }
                                                        if (difficulty < 10) {
                                                            if (gold >= researchCosts[difficulty]) {
                                                                spendGold(researchCosts[difficulty]);
                                                                iceResearched = true;
                                                                difficulty++;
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
                                                        if (gold >= researchCosts[9] * power(2, difficulty - 9)) {
                                                            spendGold(researchCosts[9] * power(2, difficulty - 9));
                                                            iceResearched = true;
                                                            difficulty++;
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
                                                        if (coinBonus == 0 && chapter < 3 && mode != 10) {
                                                            setMessage("现在研究无法进行", 16711680);
                                                            return;
                                                        }
                                                        if (earthResearched) {
                                                            setMessage("研究已完成", 16711680);
                                                            return;
                                                        }
                                                        if (difficulty < 7) {
                                                            if (gold >= researchCosts[difficulty]) {
                                                                spendGold(researchCosts[difficulty]);
                                                                earthResearched = true;
                                                                difficulty++;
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
                                                        if (gold >= researchCosts[9] * power(2, difficulty - 9)) {
                                                            spendGold(researchCosts[9] * power(2, difficulty - 9));
                                                            earthResearched = true;
                                                            difficulty++;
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
                                                    // difficulty.
                                                    case 3:
                                                        if (difficulty < 10) {
                                                            if (gold >= researchCosts[difficulty]) {
                                                                spendGold(researchCosts[difficulty]);
                                                                rewardBonus += 5;
                                                                difficulty++;
                                                                setMessage("奖金额度提升", 255);
                                                                return;
                                                            }
                                                            setMessage("资金不足。", 16711680);
                                                            return;
                                                        }
                                                        if (gold >= researchCosts[9] * power(2, difficulty - 9)) {
                                                            spendGold(researchCosts[9] * power(2, difficulty - 9));
                                                            rewardBonus += 5;
                                                            difficulty++;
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
                                                        // and item 4 from chapter 7. With coinBonus set, all
                                                        // of them are open.
                                                        if (coinBonus == 0 && chapter < 5) {
                                                            setMessage("现在不能使用.", 16711680);
                                                            return;
                                                        }
                                                        // Items work only in gameMode 2, the attacking
                                                        // phase, and not once isLevelLost reports the level
                                                        // as lost.
                                                        if (gameMode == 2) {
                                                            if (isLevelLost()) {
                                                                setMessage("现在不能使用", 16711680);
                                                                return;
                                                            }
                                                            // All five items share the single price in
                                                            // timeLimit, so buying any item raises the price of
                                                            // every item.
                                                            if (gold >= timeLimit) {
                                                                spendGold(timeLimit);
                                                                timeLimit += 100;
                                                                // 999999 is the cap, so the price stops growing once
                                                                // it gets there.
                                                                if (timeLimit > 999999) {
                                                                    timeLimit = 999999;
                                                                }
                                                                // Items 0 to 3 each set their own flag and reset
                                                                // animTick to 0. Item 1 also sets damageScale to 2,
                                                                // and item 3 sets eliteDefeated to 3.
                                                                animTick = 0;
                                                                bossSpawned = true;
                                                                dialogType = 0;
                                                                if (gameMode == 1) {
                                                                    setScreenStates(homeX, homeYAlt);
                                                                } else {
                                                                    setScreenStates(homeX, defaultScreen);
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
                                                        if (coinBonus == 0 && chapter < 5) {
                                                            setMessage("现在不能使用", 16711680);
                                                            return;
                                                        }
                                                        if (gameMode == 2) {
                                                            if (isLevelLost()) {
                                                                setMessage("现在不能使用", 16711680);
                                                                return;
                                                            }
                                                            if (gold >= timeLimit) {
                                                                spendGold(timeLimit);
                                                                timeLimit += 100;
                                                                if (timeLimit > 999999) {
                                                                    timeLimit = 999999;
                                                                }
                                                                bossFlag = true;
                                                                damageScale = 2;
                                                                animTick = 0;
                                                                dialogType = 0;
                                                                if (gameMode == 1) {
                                                                    setScreenStates(homeX, homeYAlt);
                                                                } else {
                                                                    setScreenStates(homeX, defaultScreen);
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
                                                        if (coinBonus == 0 && chapter < 5) {
                                                            setMessage("现在不能使用", 16711680);
                                                            return;
                                                        }
                                                        if (gameMode == 2) {
                                                            if (isLevelLost()) {
                                                                setMessage("现在不能使用", 16711680);
                                                                return;
                                                            }
                                                            if (gold >= timeLimit) {
                                                                spendGold(timeLimit);
                                                                timeLimit += 100;
                                                                if (timeLimit > 999999) {
                                                                    timeLimit = 999999;
                                                                }
                                                                hasWater = true;
                                                                animTick = 0;
                                                                dialogType = 0;
                                                                if (gameMode == 1) {
                                                                    setScreenStates(homeX, homeYAlt);
                                                                } else {
                                                                    setScreenStates(homeX, defaultScreen);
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
                                                        if (coinBonus == 0 && chapter < 5) {
                                                            setMessage("现在不能使用", 16711680);
                                                            return;
                                                        }
                                                        if (gameMode == 2) {
                                                            if (isLevelLost()) {
                                                                setMessage("现在不能使用", 16711680);
                                                                return;
                                                            }
                                                            if (gold >= timeLimit) {
                                                                spendGold(timeLimit);
                                                                timeLimit += 100;
                                                                if (timeLimit > 999999) {
                                                                    timeLimit = 999999;
                                                                }
                                                                eliteFlag = true;
                                                                animTick = 0;
                                                                eliteDefeated = 3;
                                                                dialogType = 0;
                                                                if (gameMode == 1) {
                                                                    setScreenStates(homeX, homeYAlt);
                                                                } else {
                                                                    setScreenStates(homeX, defaultScreen);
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
                                                        if (coinBonus == 0 && chapter < 7) {
                                                            setMessage("现在不能使用", 16711680);
                                                            return;
                                                        }
                                                        if (gameMode == 2) {
                                                            if (isLevelLost()) {
                                                                setMessage("现在不能使用", 16711680);
                                                                return;
                                                            }
                                                            if (gold >= timeLimit) {
                                                                spendGold(timeLimit);
                                                                timeLimit += 100;
                                                                if (timeLimit > 999999) {
                                                                    timeLimit = 999999;
                                                                }
                                                                // Item 4 calls initUnits instead of setting a flag.
                                                                initUnits();
                                                                dialogType = 0;
                                                                if (gameMode == 1) {
                                                                    setScreenStates(homeX, homeYAlt);
                                                                } else {
                                                                    setScreenStates(homeX, defaultScreen);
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
                                                                setScreenStates(homeX, homeYAlt);
                                                            } else {
                                                                setScreenStates(homeX, defaultScreen);
                                                            }
                                                            dialogType = 0;
                                                            actionIndex = 0;
                                                            currentTab = 0;
                                                            return;
                                                        case 1:
                                                            // Toggle the music; the track follows the current stage
                                                            toggleState = (toggleState + 1) % 2;
                                                            if (toggleState == 1) {
                                                                closeStore();
                                                            } else if (gameMode == 2) {
                                                                // Only a switch back to toggleState 0 picks a track.
                                                                // Column 3 equal to 1 gives 5, else column 7 equal
                                                                // to 1 gives 4, else column 6 above 4 gives 3, else
                                                                // 2. Outside gameMode 2 it is always 1. The row is
                                                                // currentStage - 1, so stage numbers are 1-based
                                                                // here.
                                                                if (levelData[currentStage - 1][3] == 1) {
                                                                    if (toggleState == 0) {
                                                                        handleKeyInput(5, 1000);
                                                                    }
                                                                } else if (levelData[currentStage - 1][7] == 1) {
                                                                    if (toggleState == 0) {
                                                                        handleKeyInput(4, 1000);
                                                                    }
                                                                } else if (levelData[currentStage - 1][6] > 4) {
                                                                    if (toggleState == 0) {
                                                                        handleKeyInput(3, 1000);
                                                                    }
                                                                } else if (toggleState == 0) {
                                                                    handleKeyInput(2, 1000);
                                                                }
                                                            } else if (toggleState == 0) {
                                                                handleKeyInput(1, 1000);
                                                            }
                                                            // The toggle is stored with the progress, so the
                                                            // choice survives a restart.
                                                            saveProgress();
                                                            return;
                                                        case 2:
                                                            dialogType = 0;
                                                            currentTab = 0;
                                                            actionIndex = 0;
                                                            elapsedTime = 0;
                                                            frameCounter = 0;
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
                                                setScreenStates(spawnX, baseY);
                                                return;
                                            }
                                            setScreenStates(spawnX, baseY);
                                            return;
                                        }
                                        setScreenStates(leftX, baseY);
                                        return;
                                    case -3:
                                    case 52:
                                        actionIndex = 0;
                                        currentTab = (currentTab + 4) % 5;
                                        if (currentTab == 0) {
                                            if (gameMode == 1) {
                                                setScreenStates(spawnX, baseY);
                                                return;
                                            }
                                            setScreenStates(spawnX, baseY);
                                            return;
                                        }
                                        setScreenStates(leftX, baseY);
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
                                    switch (k) {
                                        case -8:
                                        case -7:
                                        case 48:
                                            confirmPending = false;
                                            return;
                                        case -6:
                                        case -5:
                                            confirmPending = false;
                                            if (clickCount == 1) {
                                                // Sell the tower for 75% of what was paid for it
                                                switch (units[this.activeUnit].level) {
                                                    case 1:
                                                        refundGold(unitStats[units[this.activeUnit].type][1] * 75 / 100);
                                                        break;
                                                    case 2:
                                                        refundGold((unitStats[units[this.activeUnit].type][1] + unitStats[units[this.activeUnit].type][15]) * 75
                                                                / 100);
                                                        break;
                                                    case 3:
                                                        refundGold((unitStats[units[this.activeUnit].type][1] + unitStats[units[this.activeUnit].type][15]
                                                                + unitStats[units[this.activeUnit].type][16]) * 75 / 100);
                                                        break;
                                                    case 4:
                                                        refundGold((unitStats[units[this.activeUnit].type][1] + unitStats[units[this.activeUnit].type][15]
                                                                + unitStats[units[this.activeUnit].type][16] + unitStats[units[this.activeUnit].type][17])
                                                                * 75 / 100);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // Close the gap in the tower list and renumber the grid cells
                                                for (int activeUnit = this.activeUnit; activeUnit < enemyCount2 - 1; activeUnit++) {
                                                    // This must run before the copy lines below. It
                                                    // reads the coordinates of slot activeUnit + 1,
                                                    // which are still the moving tower's own. Minus
                                                    // binds tighter than >>, so this is (x - 8) >> 4,
                                                    // the inverse of (cell << 4) + 8. For example, x =
                                                    // 56 gives cell 3.
                                                    grid[units[activeUnit + 1].x - 8 >> 4][units[activeUnit + 1].y - 8 >> 4] = 51 + activeUnit;
                                                    units[activeUnit].type = units[activeUnit + 1].type;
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
                                                // bound enemyCount2 - 1 has to include the last
                                                // tower so it gets moved down. The last slot still
                                                // holds a copy of that tower, but it now lies past
                                                // the count.
                                                enemyCount2--;
                                                dialogType = 0;
                                                if (gameMode == 1) {
                                                    setScreenStates(homeX, homeYAlt);
                                                } else {
                                                    setScreenStates(homeX, defaultScreen);
                                                }
                                            }
                                            clickCount = 0;
                                            break;
                                        case -4:
                                        case 54:
                                            clickCount = clickCount + 1 & 1;
                                            return;
                                        case -3:
                                        case 52:
                                            clickCount = clickCount + 1 & 1;
                                            return;
                                        default:
                                            break;
                                    }
                                    return;
                                }
                                switch (k) {
                                    case -8:
                                    case -7:
                                    case 48:
                                        dialogType = 0;
                                        if (gameMode == 1) {
                                            setScreenStates(homeX, homeYAlt);
                                            return;
                                        }
                                        setScreenStates(homeX, defaultScreen);
                                        return;
                                    case -6:
                                    case -5:
                                    case 53:
                                        // Upgrade the tower, or ask whether to sell it
                                        if (units[this.activeUnit].level < unitStats[units[this.activeUnit].type][2] && currentTab == 0) {
                                            // The price of the next level is in column level + 14.
                                            // Level 1 reads column 15, level 2 reads 16 and level
                                            // 3 reads 17, the same columns the sell refund adds
                                            // up.
                                            if (gold >= unitStats[units[this.activeUnit].type][units[this.activeUnit].level + 14]) {
                                                spendGold(unitStats[units[this.activeUnit].type][units[this.activeUnit].level + 14]);
                                                // The level is raised before the stats are read, so
                                                // each stat comes from the new level's column.
                                                // Damage is level + 2, range level + 6, speed level
                                                // + 10 and effect level + 18. For example, going to
                                                // level 2 reads columns 4, 8, 12 and 20.
                                                units[this.activeUnit].level++;
                                                units[this.activeUnit].effect = unitStats[units[this.activeUnit].type][units[this.activeUnit].level + 18];
                                                units[this.activeUnit].range = unitStats[units[this.activeUnit].type][units[this.activeUnit].level + 6];
                                                units[this.activeUnit].damage = unitStats[units[this.activeUnit].type][units[this.activeUnit].level + 2];
                                                units[this.activeUnit].speed = unitStats[units[this.activeUnit].type][units[this.activeUnit].level + 10];
                                                dialogType = 0;
                                                if (gameMode == 1) {
                                                    setScreenStates(homeX, homeYAlt);
                                                    return;
                                                }
                                                setScreenStates(homeX, defaultScreen);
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
                                        if (units[this.activeUnit].level < unitStats[units[this.activeUnit].type][2]) {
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
                            switch (k) {
                                case -8:
                                    if (animating == 0) {
                                        switch (gameMode) {
                                            case 1:
                                                setScreenStates(spawnX, baseY);
                                                currentTab = 0;
                                                break;
                                            case 2:
                                                setScreenStates(defaultScreen, baseY);
                                                currentTab = 0;
                                                break;
                                            default:
                                                break;
                                        }
                                        dialogType = 7;
                                        return;
                                    }
                                    animating = 0;
                                    if (gameMode == 1) {
                                        setScreenStates(homeX, homeYAlt);
                                        return;
                                    }
                                    setScreenStates(homeX, defaultScreen);
                                    break;
                                case -7:
                                    if (animating == 0 && k == -7) {
                                        // Only in gameMode 1, and only while tutorialStep is 0,
                                        // does -7 call closeStore and set tutorialStep to 1. After
                                        // that the handler ignores keys in play.
                                        if (gameMode == 1 && tutorialStep == 0) {
                                            closeStore();
                                            tutorialStep = 1;
                                            setScreenStates(homeX, defaultScreen);
                                            return;
                                        }
                                        break;
                                    }
                                    animating = 0;
                                    if (gameMode == 1) {
                                        setScreenStates(homeX, homeYAlt);
                                        return;
                                    }
                                    setScreenStates(homeX, defaultScreen);
                                    return;
                                case -6:
                                    // The shop opens only when not placing. While placing, -6 does
                                    // nothing.
                                    if (animating == 0) {
                                        switch (gameMode) {
                                            case 1:
                                                setScreenStates(spawnX, baseY);
                                                currentTab = 0;
                                                break;
                                            case 2:
                                                setScreenStates(spawnX, baseY);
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
                                    if (animating > 0 && grid[cursorX][cursorY] == 12) {
                                        if (gold >= unitStats[animating - 1][1]) {
                                            // At most 150 towers fit, so tower cell values stay
                                            // within 51..200 and never reach the free-cell value
                                            // 12 or the other low values.
                                            if (enemyCount2 < 150) {
                                                // Magic towers need their research first
                                                if (animating >= 4 && (animating != 4 || !fireResearched) && (animating != 5 || !iceResearched) && (animating != 6 || !earthResearched)
                                                        && (animating != 7 || !fireResearched || !iceResearched || !earthResearched)
                                                        && (animating != 8 || !fireResearched || !iceResearched || !earthResearched)) {
                                                    break;
                                                }
                                                spendGold(unitStats[animating - 1][1]);
                                                // The new tower takes the next free index, and its
                                                // cell records 51 plus that index. It is placed at
                                                // the centre of its 16-pixel cell, so cell (3, 5)
                                                // gives pixel (56, 88). Its stats come from row
                                                // animating - 1 of unitStats, the same row used for
                                                // its price.
                                                grid[cursorX][cursorY] = 51 + enemyCount2;
                                                initMissile(enemyCount2, animating - 1, (cursorX << 4) + 8, (cursorY << 4) + 8, unitStats[animating - 1][3],
                                                        unitStats[animating - 1][7], unitStats[animating - 1][11], unitStats[animating - 1][18], unitStats[animating - 1][19],
                                                        unitStats[animating - 1][23], unitStats[animating - 1][24], icons[animating - 1].getWidth(),
                                                        icons[animating - 1].getHeight());
                                                enemyCount2++;
                                                // Remembers the type just built, so the next select
                                                // on an empty cell starts placing the same type
                                                // again.
                                                flashTimer = animating;
                                                animating = 0;
                                                if (gameMode == 1) {
                                                    setScreenStates(homeX, homeYAlt);
                                                    return;
                                                }
                                                setScreenStates(homeX, defaultScreen);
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
                                    if (animating > 0 && grid[cursorX][cursorY] != 12) {
                                        setMessage("该位置不能建塔", 16711680);
                                        return;
                                    }
                                    // Grid values from 51 on are indices of built towers
                                    if (animating == 0 && grid[cursorX][cursorY] >= 51) {
                                        currentTab = 0;
                                        this.activeUnit = grid[cursorX][cursorY] - 51;
                                        dialogType = 8;
                                        return;
                                    }
                                    // An empty cell starts placing the type built last, or type 1
                                    // if none was built yet. hintTimer is set to 10 here and
                                    // cleared by every key press.
                                    if (flashTimer == 0) {
                                        animating = 1;
                                    } else {
                                        animating = flashTimer;
                                    }
                                    hintTimer = 10;
                                    setScreenStates(defaultScreen, baseY);
                                    return;
                                case -4:
                                    // The animation restarts at index 1 only when the direction
                                    // changes. Holding the same direction doesn't reset it.
                                    if (animFrame != 2) {
                                        animIndex = 1;
                                        animFrame = 2;
                                    }
                                    // The cursor wraps on a 20 by 20 grid. Adding 20 before
                                    // subtracting 1 keeps the remainder non-negative, so 0 steps
                                    // back to 19.
                                    cursorX = (cursorX + 1) % 20;
                                    clampCamera();
                                    return;
                                case -3:
                                    if (animFrame != 1) {
                                        animIndex = 1;
                                        animFrame = 1;
                                    }
                                    cursorX = (cursorX + 20 - 1) % 20;
                                    clampCamera();
                                    return;
                                case -2:
                                    if (animFrame != 4) {
                                        animIndex = 1;
                                        animFrame = 4;
                                    }
                                    cursorY = (cursorY + 1) % 20;
                                    clampCamera();
                                    return;
                                case -1:
                                    if (animFrame != 3) {
                                        animIndex = 1;
                                        animFrame = 3;
                                    }
                                    cursorY = (cursorY + 20 - 1) % 20;
                                    clampCamera();
                                    return;
                                // '#' (35) works only while running. It raises chapter,
                                // clearedCount and bestLevel by one each, stops each at 10, saves,
                                // and leaves to state 2.
                                case 35:
                                    if (running) {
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
                                // '*' (42) adds 1000 gold with no cap, but only while running.
                                case 42:
                                    if (running) {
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
                                        animating--;
                                        if (animating < 1) {
                                            animating = 8;
                                        }
                                        switch (animating) {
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
                                                if (coinBonus == 0 && chapter < 6) {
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
                                        animating++;
                                        if (animating > 8) {
                                            animating = 1;
                                        }
                                        switch (animating) {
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
                                                if (coinBonus == 0 && chapter < 6) {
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
                        switch (k) {
                            case -8:
                            case -6:
                            case -5:
                                // Keys are ignored until animFrame3 passes 10, which guards
                                // against a key held from the previous screen.
                                if (animFrame3 > 10) {
                                    switch (coinBonus) {
                                        case 0:
                                            // chapter is 11 only after chapter 10 has been
                                            // cleared. In mode 10 this instead adds 100000 to
                                            // bestScore, keeps it in bestScores[10] and saves.
                                            if (chapter == 11) {
                                                bonusWon = false;
                                                if (mode != 10) {
                                                    delayFrames = 17;
                                                    setState(2, 0);
                                                    setScreenStates(defaultScreen, alternateY);
                                                    return;
                                                }
                                                bestScore += 100000;
                                                if (bestScores[10] < bestScore) {
                                                    bestScores[10] = bestScore;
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
                                            setScreenStates(spawnX, defaultScreen);
                                            return;
                                        case 1:
                                            bonusWon = false;
                                            delayFrames = 12;
                                            setState(2, 0);
                                            setScreenStates(leftX, defaultScreen);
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
                        switch (k) {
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
                                } else if (bestScores[10] < bestScore) {
                                    bestScores[10] = bestScore;
                                }
                                saveProgress();
                                setState(2, 0);
                                return;
                            case -6:
                            case 49:
                                switch (coinBonus) {
                                    case 0:
                                        // Retry sets subState to 1 only when comboCount (story) or
                                        // mapState (challenge) is above 0. It leaves for state 2
                                        // with delayFrames 16.
                                        if (comboCount > 0) {
                                            subState = 1;
                                        }
                                        break;
                                    case 1:
                                        if (mapState > 0) {
                                            subState = 1;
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
}
