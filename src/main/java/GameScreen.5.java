import com.alcatelonetouchx.JavaMagicGameCanvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen
        extends JavaMagicGameCanvas
        implements Runnable , CommandListener, GameCallback
{
    boolean active = false;
    Graphics bufferGraphics;
    int frameDelay = 50;
    int tickCount = 0;
    /**
     * skillCost is the current price of any skill. It is shared by all skills, rises by 100 per
     * use and is capped at 999999.
     */
    int skillCost = 300;

    // 按钮
    protected int keyLayoutMenu;
    protected int keyLayoutDialog;
    protected int keyLayoutConfirm;
    protected int keyLayoutWarning;
    protected int keyLayoutWarningAlt;
    protected int keyLayoutPlay;
    protected int keyLayoutPlayAlt;
    protected int keyLayoutEnding;
    protected int keyLayoutReturn;
    protected int keyLayoutDefault;

    public int returnState;
    public int gameState;
    public int delayFrames;
    public int gameMode;

    private static int menuIndex; // 主界面选中
    private static int subMenuIndex;
    private static int dialogType;
    private static int currentTab;
    private static int tabItemIndex;

    private static Image aboutImage; // 关于

    String infoText;
    private static int frameCounter;
    private static int elapsedTime;
    Command menuCommand;

    int rule;
    int savedRightLayout;

    boolean netStarted;

    private int splashTimer;
    private int stateTimer;
    /**
     * researchCosts holds the price for each shared researchLevel. From level 10 onward, entry 9
     * is doubled for each level instead of reading the table.
     */
    private int[] researchCosts;
    private boolean skipNextTap;
    private boolean confirmPending;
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
    private int gold;
    private int score;
    private int endlessScore;
    private int wave;
    private int endlessWave;
    private int waveCount;
    private int bonusRate;
    private int upkeep;
    private int researchLevel;
    private boolean fireResearched;
    private boolean iceResearched;
    private boolean earthResearched;
    /**
     * unitCount is the number of live entries at the front of units. Slots at or past it may hold
     * stale copies.
     */
    private int unitCount;
    private int waveCountdown;
    private int spawnIndex;
    private int spawnTimer;
    private int enemyCount;
    /**
     * levelIndex 10 selects endless play throughout this method. Other values are the zero-based
     * campaign or challenge level.
     */
    private int levelIndex;
    private int chapter;
    private int[][] unitStats;
    private int[][] waveData;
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
    private int comboState;
    private int getTutorialStep;
    Unit[] units;

    private int toggleState;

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
                // Dialogs 9, 10 and 11 are handled before the menu selection and consume every
                // tap. Dialog 10 is the confirmation opened by menu item 6, and its left button
                // quits.
                if (dialogType == 9)
                {
                    if (inRightButton(x, y))
                    {
                        dialogType = 0;
                        setScreenStates(keyLayoutMenu, keyLayoutDefault);
                        return;
                    }
                    return;
                }
                if (dialogType == 10)
                {
                    if (inLeftButton(x, y))
                    {
                        playSound();
                        exitGame();
                    }
                    if (inRightButton(x, y))
                    {
                        dialogType = 0;
                        setScreenStates(keyLayoutMenu, keyLayoutDefault);
                        return;
                    }
                    return;
                }
                if (dialogType == 11)
                {
                    if (inLeftButton(x, y))
                    {
                        dialogType = 0;
                        setScreenStates(keyLayoutMenu, keyLayoutDefault);
                        return;
                    }
                    return;
                }
                if (inLeftButton(x, y))
                {
                    if (dialogType != 0)
                    {
                        dialogType = 0;
                        setScreenStates(keyLayoutReturn, keyLayoutDefault);
                    } else
                    {
                        switch (menuIndex)
                        {
                            case 0:
                                subMenuIndex = 0;
                                System.out.println(new StringBuffer().append("g_nSubMenuIndex").append(subMenuIndex).toString());
                                setState(10, gameMode);
                                break;
                            case 1:
                                // Endless needs currentLevel above 10, which means the campaign is
                                // finished. levelIndex 10 selects endless everywhere in this
                                // method.
                                if (currentLevel > 10)
                                {
                                    loadSaved = 0;
                                    chapter = 0;
                                    levelIndex = 10;
                                    delayFrames = 16;
                                    setState(2, gameMode);
                                    break;
                                }
                                dialogType = 5;
                                setScreenStates(keyLayoutDefault, keyLayoutDialog);
                                break;
                            case 2:
                                delayFrames = 8;
                                setState(2, gameMode);
                                break;
                            case 3:
                                // The same toggle on the main menu uses track index 0 and is saved
                                // immediately, so the choice survives a restart.
                                toggleState = (toggleState + 1) % 2;
                                if (toggleState == 1)
                                {
                                    playSound();
                                } else if (toggleState == 0)
                                {
                                    handleKeyInput(0, 1000);
                                }
                                applyToggle(toggleState);
                                saveProgress();
                                break;
                            case 4:
                                elapsedTime = 0;
                                frameCounter = 0;
                                setState(6, gameMode);
                                break;
                            case 5:
                                setState(7, gameMode);
                                break;
                            case 6:
                                setScreenStates(keyLayoutConfirm, keyLayoutDialog);
                                dialogType = 10;
                                break;
                            default:
                                break;
                        }
                    }
                }
                // The right button only has an effect here while a dialog is open. On the plain
                // menu it does nothing.
                if (inRightButton(x, y) && dialogType != 0)
                {
                    dialogType = 0;
                    setScreenStates(keyLayoutMenu, keyLayoutDefault);
                    return;
                }
                return;
            case 6:
                // frameCounter is reset so that the next visit to this screen starts its count
                // from zero.
                if (inRightButton(x, y))
                {
                    frameCounter = 0;
                    delayFrames = returnState;
                    setState(2, gameMode);
                    return;
                }
                return;
            case 7:
                if (inRightButton(x, y))
                {
                    // The about image is passed through prepareImage() and the result is stored
                    // back, so the field reflects whatever that call returns before the screen
                    // closes.
                    aboutImage = prepareImage(aboutImage);
                    delayFrames = returnState;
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
                        case 0:
                            if (dialogType == 2)
                            {
                                dialogType = 0;
                                setScreenStates(keyLayoutMenu, keyLayoutDialog);
                                break;
                            }
                            // Once the campaign is finished, continuing shows dialog 2 instead of
                            // starting a level. A second left tap closes it.
                            if (currentLevel > 10)
                            {
                                dialogType = 2;
                                setScreenStates(keyLayoutConfirm, keyLayoutDefault);
                                break;
                            }
                            if (dialogType == 4)
                            {
                                loadSaved = 1;
                                setScreenStates(keyLayoutConfirm, keyLayoutDefault);
                                delayFrames = 15;
                                setState(2, gameMode);
                                break;
                            }
                            // When a campaign save exists, dialog 4 asks first. Left resumes with
                            // loadSaved = 1. Right, handled below, deletes the save and starts
                            // fresh.
                            if (campaignSave > 0)
                            {
                                dialogType = 4;
                                setScreenStates(keyLayoutConfirm, keyLayoutDialog);
                                break;
                            }
                            loadSaved = 0;
                            setScreenStates(keyLayoutConfirm, keyLayoutDefault);
                            delayFrames = 15;
                            setState(2, gameMode);
                            break;
                        case 1:
                            // Starting over from beyond level 1 needs dialog 3 confirmed first.
                            // Confirming resets currentLevel to 1 and clears the save before
                            // anything starts.
                            if ((currentLevel > 1) && (dialogType == 0))
                            {
                                dialogType = 3;
                                setScreenStates(keyLayoutConfirm, keyLayoutDialog);
                                break;
                            }
                            if (dialogType == 3)
                            {
                                dialogType = 0;
                                currentLevel = 1;
                                loadSaved = 0;
                                campaignSave = 0;
                                saveProgress();
                                delayFrames = 14;
                                setState(2, gameMode);
                                break;
                            }
                            loadSaved = 0;
                            chapter = 0;
                            currentLevel = 1;
                            campaignSave = 0;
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
                    if (dialogType == 3)
                    {
                        dialogType = 0;
                        setScreenStates(keyLayoutMenu, keyLayoutDialog);
                        return;
                    }
                    // Declining the resume deletes the campaign save and saves that, so the prompt
                    // does not return.
                    if (dialogType == 4)
                    {
                        loadSaved = 0;
                        campaignSave = 0;
                        saveProgress();
                        setScreenStates(keyLayoutConfirm, keyLayoutDefault);
                        delayFrames = 15;
                        setState(2, gameMode);
                        return;
                    }
                    menuIndex = 0;
                    delayFrames = 5;
                    setState(2, gameMode);
                    return;
                }
                return;
            case 11:
                if (inLeftButton(x, y))
                {
                    if (dialogType != 0)
                    {
                        dialogType = 0;
                        setScreenStates(keyLayoutMenu, keyLayoutDialog);
                    } else
                    {
                        switch (subMenuIndex)
                        {
                            case 0:
                                // Challenge resume does nothing unless a challenge save exists.
                                if (challengeSave > 0)
                                {
                                    loadSaved = 1;
                                    playMode = 1;
                                    delayFrames = 16;
                                    setState(2, gameMode);
                                }
                                break;
                            case 1:
                                if (currentLevel > 10)
                                {
                                    // An existing challenge save raises warning dialog 6 before a
                                    // new endless run can overwrite it.
                                    if (challengeSave == 1)
                                    {
                                        dialogType = 6;
                                        setScreenStates(keyLayoutWarning, keyLayoutWarningAlt);
                                        break;
                                    }
                                    chapter = 0;
                                    levelIndex = 10;
                                    delayFrames = 16;
                                    setState(2, gameMode);
                                    break;
                                }
                                dialogType = 5;
                                setScreenStates(keyLayoutConfirm, keyLayoutDefault);
                                break;
                            default:
                                break;
                        }
                    }
                }
                if (inRightButton(x, y))
                {
                    if (dialogType != 0)
                    {
                        dialogType = 0;
                        setScreenStates(keyLayoutMenu, keyLayoutDialog);
                    }
                    if (dialogType == 0)
                    {
                        menuIndex = 0;
                        delayFrames = 5;
                        setState(2, gameMode);
                        return;
                    }
                    if (dialogType == 6)
                    {
                        dialogType = 0;
                        challengeSave = 0;
                        saveProgress();
                        chapter = 0;
                        levelIndex = 0;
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
                    stateTimer = 0;
                    enemyCount = 0;
                    unitCount = 0;
                    spawnIndex = 0;
                    spawnTimer = 0;
                    chapter = 0;
                    levelIndex = 0;
                    setScreenStates(keyLayoutConfirm, keyLayoutDefault);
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
                    if (currentLevel == 11)
                    {
                        delayFrames = 5;
                        setState(2, gameMode);
                        return;
                    }
                    if (campaignSave > 0)
                    {
                        playMode = 0;
                        chapter = 0;
                        levelIndex = currentLevel - 1;
                        loadSaved = 1;
                        delayFrames = 16;
                        setState(2, 0);
                        return;
                    }
                    playMode = 0;
                    chapter = 0;
                    levelIndex = currentLevel - 1;
                    loadSaved = 0;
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
                        if (getTutorialStep <= 0)
                        {
                            if (comboState > 0)
                            {
                                if (inLeftButton(x, y))
                                {
                                    // Each left tap steps a tutorial chain. The chains are 1, 2,
                                    // 12, 13, 14; then 6, 7; then 8, 15, 16, 17; then 9, 18, 19.
                                    // States 3, 4, 5, 10 and 11 end alone. Every terminal state
                                    // resets comboState to 0 and opens the in-game menu. Tutorial
                                    // steps take priority over every other tap in play, and any
                                    // tap off the left button is ignored.
                                    switch (comboState)
                                    {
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
                                            setScreenStates(keyLayoutConfirm, keyLayoutDialog);
                                            return;
                                        case 6:
                                            comboState = 7;
                                            return;
                                        case 8:
                                            comboState = 15;
                                            return;
                                        case 9:
                                            comboState = 18;
                                            break;
                                        case 12:
                                        case 13:
                                        case 15:
                                        case 16:
                                        case 18:
                                            comboState++;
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
                            if (skipNextTap)
                            {
                                skipNextTap = false;
                                return;
                            }
                            if (waveCleared)
                            {
                                if (inLeftButton(x, y))
                                {
                                    // The wave flags are cleared before deciding whether the level
                                    // is over, so both outcomes start from the same reset state.
                                    waveCleared = false;
                                    waveTick = 0;
                                    waveSpawned = 0;
                                    int currentWave;
                                    if (levelIndex != 10)
                                    {
                                        currentWave = wave;
                                    } else
                                    {
                                        currentWave = endlessWave;
                                    }
                                    // currentWave reaching waveCount ends the level. Campaign and
                                    // endless track their wave separately, and levelIndex 10
                                    // always selects the endless counter. The dialog and
                                    // confirmation state is cleared first so the result screen
                                    // opens clean.
                                    if (currentWave == waveCount)
                                    {
                                        overlayState = 0;
                                        skipNextTap = false;
                                        confirmPending = false;
                                        currentTab = 0;
                                        dialogType = 0;
                                        switch (playMode)
                                        {
                                            case 0:
                                                if (levelIndex != 10)
                                                {
                                                    // Campaign high scores are indexed by currentLevel -
                                                    // 1, so levels 1 to 10 use slots 0 to 9. It must be
                                                    // read before currentLevel is incremented below, or
                                                    // the score would land in the next level's slot.
                                                    if (highScores[currentLevel - 1] < score)
                                                    {
                                                        highScores[currentLevel - 1] = score;
                                                    }
                                                    // currentLevel and levelsCleared only advance for
                                                    // campaign levels, not endless. The campaign save is
                                                    // dropped because the level has been finished.
                                                    currentLevel++;
                                                    levelsCleared++;
                                                    campaignSave = 0;
                                                }
                                                saveProgress();
                                                stateTimer = 0;
                                                // stateTimer is reset here because the result screen
                                                // checks stateTimer > 10 before it accepts a tap.
                                                setState(16, 3);
                                                setScreenStates(keyLayoutConfirm, keyLayoutDefault);
                                                return;
                                            case 1:
                                                // In challenge play the slot is chapter * 10 +
                                                // levelIndex, and it is only written for chapters 0
                                                // and 1. The challenge save is cleared whether or
                                                // not a record was set.
                                                if (chapter < 2 && highScores[chapter * 10 + levelIndex] < score)
                                                {
                                                    highScores[chapter * 10 + levelIndex] = score;
                                                }
                                                challengeSave = 0;
                                                saveProgress();
                                                stateTimer = 0;
                                                setState(16, 3);
                                                setScreenStates(keyLayoutConfirm, keyLayoutDefault);
                                                break;
                                            default:
                                                break;
                                        }
                                        return;
                                    }
                                    if (levelIndex != 10)
                                    {
                                        wave++;
                                        // Waves are 1-based. After the increment, wave n reads its
                                        // row n - 1 from waveData. Column 0 of that row minus 2
                                        // becomes the countdown before the wave starts.
                                        waveCountdown = waveData[wave - 1][0] - 2;
                                    } else
                                    {
                                        endlessWave++;
                                        waveCountdown = waveData[endlessWave - 1][0] - 2;
                                    }
                                    startNextWave();
                                    if (levelIndex != 10)
                                    {
                                        // These campaign tutorials fire on fixed waves: level 1
                                        // waves 6 and 8, and level 2 wave 10. On level 3 a
                                        // tutorial fires while no research is owned and the first
                                        // research is affordable. They are checked after
                                        // startNextWave(), so the message overlays the new wave.
                                        if (playMode == 0 && currentLevel == 1 && wave == 6)
                                        {
                                            comboState = 3;
                                        }
                                        if (playMode == 0 && currentLevel == 1 && wave == 8)
                                        {
                                            comboState = 4;
                                        }
                                        if (playMode == 0 && currentLevel == 2 && wave == 10)
                                        {
                                            comboState = 6;
                                        }
                                        if (playMode == 0 && currentLevel == 3 && researchLevel < 1 && gold >= researchCosts[researchLevel])
                                        {
                                            comboState = 11;
                                        }
                                    }
                                    // When a tutorial message was raised, the in-game menu is not
                                    // opened. Otherwise the menu (dialogType 7) opens on tab 0
                                    // between waves.
                                    if (comboState > 0)
                                    {
                                        setScreenStates(keyLayoutConfirm, keyLayoutDefault);
                                        return;
                                    }
                                    currentTab = 0;
                                    dialogType = 7;
                                    setScreenStates(keyLayoutConfirm, keyLayoutDialog);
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
                                        if (confirmChoice == 1)
                                        {
                                            delayFrames = 5;
                                            setState(2, 0);
                                            dialogType = 0;
                                            currentTab = 0;
                                        }
                                        confirmChoice = 0;
                                        return;
                                    }
                                    return;
                                }
                                if (inRightButton(x, y))
                                {
                                    System.out.println("4324234234");
                                    currentTab = 0;
                                    tabItemIndex = 0;
                                    dialogType = 0;
                                    if (gameMode == 1)
                                    {
                                        setScreenStates(keyLayoutPlay, keyLayoutPlayAlt);
                                    } else
                                    {
                                        setScreenStates(keyLayoutPlay, keyLayoutDefault);
                                    }
                                }
                                if (inLeftButton(x, y))
                                {
                                    switch (currentTab)
                                    {
                                        case 0:
                                            currentTab = 0;
                                            tabItemIndex = 0;
                                            dialogType = 0;
                                            if (gameMode == 1)
                                            {
                                                setScreenStates(keyLayoutPlay, keyLayoutPlayAlt);
                                                return;
                                            }
                                            setScreenStates(keyLayoutPlay, keyLayoutDefault);
                                            return;
                                        case 1:
                                            switch (tabItemIndex)
                                            {
                                                case 0:
                                                    // Campaign play refuses research on levels 1 and 2,
                                                    // except in endless (levelIndex 10), which is always
                                                    // allowed. The refusal is checked before the
                                                    // already-researched test, so it wins.
                                                    if (playMode == 0 && currentLevel < 3 && levelIndex != 10)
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
                                                    if (researchLevel < 10)
                                                    {
                                                        if (gold >= researchCosts[researchLevel])
                                                        {
                                                            spendGold(researchCosts[researchLevel]);
                                                            fireResearched = true;
                                                            researchLevel++;
                                                            magicLevel++;
                                                            // Owning fire, ice and earth together forces
                                                            // magicLevel to 8 instead of the running count. The
                                                            // check must follow the flag assignment so that the
                                                            // purchase just made is counted.
                                                            if (fireResearched && iceResearched && earthResearched)
                                                            {
                                                                magicLevel = 8;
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
                                                    if (gold >= researchCosts[9] * power(2, researchLevel - 9))
                                                    {
                                                        spendGold(researchCosts[9] * power(2, researchLevel - 9));
                                                        fireResearched = true;
                                                        researchLevel++;
                                                        magicLevel++;
                                                        if (fireResearched && iceResearched && earthResearched)
                                                        {
                                                            magicLevel = 8;
                                                        }
                                                        setMessage("\u706b\u7130\u9b54\u6cd5\u5df2\u7814\u7a76\u5b8c\u6210", 255);
                                                        return;
                                                    }
                                                    setMessage("\u8d44\u91d1\u4e0d\u8db3\u3002", 16711680);
                                                    return;
                                                case 1:
                                                    if (playMode == 0 && currentLevel < 3 && levelIndex != 10)
                                                    {
                                                        setMessage("\u73b0\u5728\u7814\u7a76\u65e0\u6cd5\u8fdb\u884c", 16711680);
                                                        return;
                                                    }
                                                    if (iceResearched)
                                                    {
                                                        setMessage("\u7814\u7a76\u5df2\u5b8c\u6210", 16711680);
                                                        return;
                                                    }
                                                    if (researchLevel < 10)
                                                    {
                                                        if (gold >= researchCosts[researchLevel])
                                                        {
                                                            spendGold(researchCosts[researchLevel]);
                                                            iceResearched = true;
                                                            researchLevel++;
                                                            magicLevel++;
                                                            if (fireResearched && iceResearched && earthResearched)
                                                            {
                                                                magicLevel = 8;
                                                            }
                                                            setMessage("\u51b0\u51bb\u9b54\u6cd5\u5df2\u7814\u7a76\u5b8c\u6210",
                                                                    255);
                                                            return;
                                                        }
                                                        setMessage("\u8d44\u91d1\u4e0d\u8db3\u3002", 16711680);
                                                        return;
                                                    }
                                                    if (gold >= researchCosts[9] * power(2, researchLevel - 9))
                                                    {
                                                        spendGold(researchCosts[9] * power(2, researchLevel - 9));
                                                        iceResearched = true;
                                                        researchLevel++;
                                                        magicLevel++;
                                                        if (fireResearched && iceResearched && earthResearched)
                                                        {
                                                            magicLevel = 8;
                                                        }
                                                        setMessage("\u51b0\u51bb\u9b54\u6cd5\u5df2\u7814\u7a76\u5b8c\u6210", 255);
                                                        return;
                                                    }
                                                    setMessage("\u8d44\u91d1\u4e0d\u8db3\u3002", 16711680);
                                                    return;
                                                case 2:
                                                    if (playMode == 0 && currentLevel < 3 && levelIndex != 10)
                                                    {
                                                        setMessage("\u73b0\u5728\u7814\u7a76\u65e0\u6cd5\u8fdb\u884c", 16711680);
                                                        return;
                                                    }
                                                    if (earthResearched)
                                                    {
                                                        setMessage("\u7814\u7a76\u5df2\u5b8c\u6210", 16711680);
                                                        return;
                                                    }
                                                    if (researchLevel < 7)
                                                    {
                                                        if (gold >= researchCosts[researchLevel])
                                                        {
                                                            spendGold(researchCosts[researchLevel]);
                                                            earthResearched = true;
                                                            researchLevel++;
                                                            magicLevel++;
                                                            if (fireResearched && iceResearched && earthResearched)
                                                            {
                                                                magicLevel = 8;
                                                            }
                                                            setMessage("\u5927\u5730\u9b54\u6cd5\u5df2\u7814\u7a76\u5b8c\u6210",
                                                                    255);
                                                            return;
                                                        }
                                                        setMessage("\u8d44\u91d1\u4e0d\u8db3\u3002", 16711680);
                                                        return;
                                                    }
                                                    if (gold >= researchCosts[9] * power(2, researchLevel - 9))
                                                    {
                                                        spendGold(researchCosts[9] * power(2, researchLevel - 9));
                                                        earthResearched = true;
                                                        researchLevel++;
                                                        magicLevel++;
                                                        if (fireResearched && iceResearched && earthResearched)
                                                        {
                                                            magicLevel = 8;
                                                        }
                                                        setMessage("\u5927\u5730\u9b54\u6cd5\u5df2\u7814\u7a76\u5b8c\u6210", 255);
                                                        return;
                                                    }
                                                    setMessage("\u8d44\u91d1\u4e0d\u8db3\u3002", 16711680);
                                                    return;
                                                case 3:
                                                    if (researchLevel < 10)
                                                    {
                                                        if (gold >= researchCosts[researchLevel])
                                                        {
                                                            spendGold(researchCosts[researchLevel]);
                                                            // Each bonus purchase adds 5 to bonusRate, with no
                                                            // upper limit, and advances the same shared
                                                            // researchLevel as the magic items.
                                                            bonusRate += 5;
                                                            researchLevel++;
                                                            setMessage("\u5956\u91d1\u989d\u5ea6\u63d0\u5347", 255);
                                                            return;
                                                        }
                                                        setMessage("\u8d44\u91d1\u4e0d\u8db3\u3002", 16711680);
                                                        return;
                                                    }
                                                    if (gold >= researchCosts[9] * power(2, researchLevel - 9))
                                                    {
                                                        spendGold(researchCosts[9] * power(2, researchLevel - 9));
                                                        bonusRate += 5;
                                                        researchLevel++;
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
                                            if (townHp == townMaxHp)
                                            {
                                                setMessage("\u57ce\u9547\u4e0d\u9700\u8981\u7ef4\u62a4", 16711680);
                                                return;
                                            }
                                            // 每次最多修复上限的十分之一，费用为修复量的十分之一
                                            if (gold >= Math.min(townMaxHp - townHp, townMaxHp / 10) / 10)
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
                                                spendGold(Math.min(townMaxHp - townHp, townMaxHp / 10) / 10);
                                                // upkeep is lowered by the same amount that was
                                                // charged, so repairs paid here reduce it one gold
                                                // for one gold.
                                                upkeep -= Math.min(townMaxHp - townHp, townMaxHp / 10) / 10;
                                                // The amount never exceeds the missing hp, so townHp
                                                // cannot pass townMaxHp. The equality check above
                                                // then keeps refusing once the town is full.
                                                townHp += Math.min(townMaxHp - townHp, townMaxHp / 10);
                                                setMessage("\u57ce\u9547\u7ef4\u62a4\u5b8c\u6210", 255);
                                                return;
                                            }
                                            setMessage("\u8d44\u91d1\u4e0d\u8db3", 16711680);
                                            return;
                                        case 3:
                                            switch (tabItemIndex)
                                            {
                                                case 0:
                                                    // In campaign play skills 0 to 3 unlock at level 5
                                                    // and skill 4 at level 7. Other play modes have no
                                                    // level requirement.
                                                    if (playMode == 0 && currentLevel < 5)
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
                                                        if (isSkillBlocked())
                                                        {
                                                            setMessage("\u73b0\u5728\u4e0d\u80fd\u4f7f\u7528", 16711680);
                                                            return;
                                                        }
                                                        // All five skills share one price. It starts at 300,
                                                        // rises by 100 after each use and is clamped at
                                                        // 999999, so ten uses of any mix bring it to 1300.
                                                        if (gold >= skillCost)
                                                        {
                                                            spendGold(skillCost);
                                                            skillCost += 100;
                                                            if (skillCost > 999999)
                                                            {
                                                                skillCost = 999999;
                                                            }
                                                            // skillTimer is reset on each use, so a new skill
                                                            // starts its timing from zero even if an earlier one
                                                            // was still running.
                                                            skillTimer = 0;
                                                            firstSkillActive = true;
                                                            dialogType = 0;
                                                            if (gameMode == 1)
                                                            {
                                                                setScreenStates(keyLayoutPlay, keyLayoutPlayAlt);
                                                            } else
                                                            {
                                                                setScreenStates(keyLayoutPlay, keyLayoutDefault);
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
                                                    if (playMode == 0 && currentLevel < 5)
                                                    {
                                                        setMessage("\u73b0\u5728\u4e0d\u80fd\u4f7f\u7528", 16711680);
                                                        return;
                                                    }
                                                    if (gameMode == 2)
                                                    {
                                                        if (isSkillBlocked())
                                                        {
                                                            setMessage("\u73b0\u5728\u4e0d\u80fd\u4f7f\u7528", 16711680);
                                                            return;
                                                        }
                                                        if (gold >= skillCost)
                                                        {
                                                            spendGold(skillCost);
                                                            skillCost += 100;
                                                            if (skillCost > 999999)
                                                            {
                                                                skillCost = 999999;
                                                            }
                                                            secondSkillActive = true;
                                                            secondSkillLevel = 2;
                                                            skillTimer = 0;
                                                            dialogType = 0;
                                                            if (gameMode == 1)
                                                            {
                                                                setScreenStates(keyLayoutPlay, keyLayoutPlayAlt);
                                                            } else
                                                            {
                                                                setScreenStates(keyLayoutPlay, keyLayoutDefault);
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
                                                    if (playMode == 0 && currentLevel < 5)
                                                    {
                                                        setMessage("\u73b0\u5728\u4e0d\u80fd\u4f7f\u7528", 16711680);
                                                        return;
                                                    }
                                                    if (gameMode == 2)
                                                    {
                                                        if (isSkillBlocked())
                                                        {
                                                            setMessage("\u73b0\u5728\u4e0d\u80fd\u4f7f\u7528", 16711680);
                                                            return;
                                                        }
                                                        if (gold >= skillCost)
                                                        {
                                                            spendGold(skillCost);
                                                            skillCost += 100;
                                                            if (skillCost > 999999)
                                                            {
                                                                skillCost = 999999;
                                                            }
                                                            thirdSkillActive = true;
                                                            skillTimer = 0;
                                                            dialogType = 0;
                                                            if (gameMode == 1)
                                                            {
                                                                setScreenStates(keyLayoutPlay, keyLayoutPlayAlt);
                                                            } else
                                                            {
                                                                setScreenStates(keyLayoutPlay, keyLayoutDefault);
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
                                                    if (playMode == 0 && currentLevel < 5)
                                                    {
                                                        setMessage("\u73b0\u5728\u4e0d\u80fd\u4f7f\u7528", 16711680);
                                                        return;
                                                    }
                                                    if (gameMode == 2)
                                                    {
                                                        if (isSkillBlocked())
                                                        {
                                                            setMessage("\u73b0\u5728\u4e0d\u80fd\u4f7f\u7528", 16711680);
                                                            return;
                                                        }
                                                        if (gold >= skillCost)
                                                        {
                                                            spendGold(skillCost);
                                                            skillCost += 100;
                                                            if (skillCost > 999999)
                                                            {
                                                                skillCost = 999999;
                                                            }
                                                            fourthSkillActive = true;
                                                            skillTimer = 0;
                                                            fourthSkillLevel = 3;
                                                            dialogType = 0;
                                                            if (gameMode == 1)
                                                            {
                                                                setScreenStates(keyLayoutPlay, keyLayoutPlayAlt);
                                                            } else
                                                            {
                                                                setScreenStates(keyLayoutPlay, keyLayoutDefault);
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
                                                    if (playMode == 0 && currentLevel < 7)
                                                    {
                                                        setMessage("\u73b0\u5728\u4e0d\u80fd\u4f7f\u7528", 16711680);
                                                        return;
                                                    }
                                                    if (gameMode == 2)
                                                    {
                                                        if (isSkillBlocked())
                                                        {
                                                            setMessage("\u73b0\u5728\u4e0d\u80fd\u4f7f\u7528", 16711680);
                                                            return;
                                                        }
                                                        if (gold >= skillCost)
                                                        {
                                                            spendGold(skillCost);
                                                            skillCost += 100;
                                                            if (skillCost > 999999)
                                                            {
                                                                skillCost = 999999;
                                                            }
                                                            // This item applies its effect at once through
                                                            // applyGlobalSkill() instead of setting an active
                                                            // flag and a timer like skills 0 to 3.
                                                            applyGlobalSkill();
                                                            dialogType = 0;
                                                            if (gameMode == 1)
                                                            {
                                                                setScreenStates(keyLayoutPlay, keyLayoutPlayAlt);
                                                            } else
                                                            {
                                                                setScreenStates(keyLayoutPlay, keyLayoutDefault);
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
                                                if (levelIndex != 10)
                                                {
                                                    currentWave = wave;
                                                } else
                                                {
                                                    currentWave = endlessWave;
                                                }
                                                switch (tabItemIndex)
                                                {
                                                    case 0:
                                                        if (gameMode == 1)
                                                        {
                                                            setScreenStates(keyLayoutPlay, keyLayoutPlayAlt);
                                                        } else
                                                        {
                                                            setScreenStates(keyLayoutPlay, keyLayoutDefault);
                                                        }
                                                        dialogType = 0;
                                                        tabItemIndex = 0;
                                                        currentTab = 0;
                                                        return;
                                                    case 1:
                                                        // toggleState flips between 1 and 0. Switching to 1
                                                        // calls playSound(). Switching to 0 restarts a track
                                                        // via handleKeyInput(index, 1000). During a wave the
                                                        // track index comes from the current wave's row in
                                                        // waveData: 5 if column 3 is 1, otherwise 4 if
                                                        // column 7 is 1, otherwise 3 if column 6 is above 4,
                                                        // otherwise 2. Outside a wave it is 1. The setting
                                                        // is saved at once.
                                                        toggleState = (toggleState + 1) % 2;
                                                        if (toggleState == 1)
                                                        {
                                                            playSound();
                                                        } else if (gameMode == 2)
                                                        {
                                                            // currentWave is 1-based, so row currentWave - 1 is
                                                            // the wave in progress.
                                                            if (waveData[currentWave - 1][3] == 1)
                                                            {
                                                                if (toggleState == 0)
                                                                {
                                                                    handleKeyInput(5, 1000);
                                                                }
                                                            } else if (waveData[currentWave - 1][7] == 1)
                                                            {
                                                                if (toggleState == 0)
                                                                {
                                                                    handleKeyInput(4, 1000);
                                                                }
                                                            } else if (waveData[currentWave - 1][6] > 4)
                                                            {
                                                                if (toggleState == 0)
                                                                {
                                                                    handleKeyInput(3, 1000);
                                                                }
                                                            } else if (toggleState == 0)
                                                            {
                                                                handleKeyInput(2, 1000);
                                                            }
                                                        } else if (toggleState == 0)
                                                        {
                                                            handleKeyInput(1, 1000);
                                                        }
                                                        saveProgress();
                                                        return;
                                                    case 2:
                                                        dialogType = 0;
                                                        currentTab = 0;
                                                        tabItemIndex = 0;
                                                        elapsedTime = 0;
                                                        frameCounter = 0;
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
                                        if (confirmChoice == 1)
                                        {
                                            // 出售单位，返还已投入费用的75%
                                            switch (units[selectedUnit].level)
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
                                                    addGold(unitStats[units[selectedUnit].type][1] * 75 / 100);
                                                    break;
                                                case 2:
                                                    addGold((unitStats[units[selectedUnit].type][1] + unitStats[units[selectedUnit].type][15]) * 75 / 100);
                                                    break;
                                                case 3:
                                                    addGold((unitStats[units[selectedUnit].type][1] + unitStats[units[selectedUnit].type][15]
                                                            + unitStats[units[selectedUnit].type][16]) * 75 / 100);
                                                    break;
                                                case 4:
                                                    addGold((unitStats[units[selectedUnit].type][1] + unitStats[units[selectedUnit].type][15]
                                                            + unitStats[units[selectedUnit].type][16] + unitStats[units[selectedUnit].type][17]) * 75
                                                            / 100);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            // 移动军队列表指征
                                            for (int index = selectedUnit; index < unitCount - 1; index++)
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
                                                mapGrid[units[index + 1].posY - 8 >> 4][units[index + 1].posX - 8 >> 4] = 51 + index;
                                                units[index].type = units[index + 1].type;
                                                units[index].posY = units[index + 1].posY;
                                                units[index].posX = units[index + 1].posX;
                                                units[index].attack = units[index + 1].attack;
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
                                            selectedUnit = 0;
                                            // 清除军队列表
                                            mapGrid[selectedRow][selectedCol] = 12;
                                            // unitCount is only lowered after the shift loop,
                                            // because the loop bound unitCount - 1 needs the old
                                            // count. The last slot still holds a copy of the
                                            // previous last unit, and the lower count puts it out
                                            // of range. The sold unit's own cell is reset from
                                            // selectedRow/selectedCol, not from its position
                                            // fields, so those two must still point at the sold
                                            // unit here.
                                            unitCount--;
                                            dialogType = 0;
                                            if (gameMode == 1)
                                            {
                                                setScreenStates(keyLayoutPlay, keyLayoutPlayAlt);
                                            } else
                                            {
                                                setScreenStates(keyLayoutPlay, keyLayoutDefault);
                                            }
                                        }
                                        confirmChoice = 0;
                                        return;
                                    }
                                    return;
                                }
                                if (inRightButton(x, y))
                                {
                                    dialogType = 0;
                                    if (gameMode == 1)
                                    {
                                        setScreenStates(keyLayoutPlay, keyLayoutPlayAlt);
                                    } else
                                    {
                                        setScreenStates(keyLayoutPlay, keyLayoutDefault);
                                    }
                                }
                                if (inLeftButton(x, y))
                                {
                                    // Column 2 is the unit type's maximum level. An upgrade is
                                    // only offered on tab 0. At max level, or on any other tab,
                                    // the left button instead arms the sell confirmation handled
                                    // above.
                                    if (units[selectedUnit].level < unitStats[units[selectedUnit].type][2] && currentTab == 0)
                                    {
                                        // The price of the next upgrade is column level + 14, so a
                                        // level 1 unit pays column 15. The stats for the new level
                                        // are read only after level is incremented. For level 2
                                        // that means attack comes from column 4, range from 8,
                                        // speed from 12 and effect from 20. Reordering these lines
                                        // would load the stats of the old level.
                                        if (gold >= unitStats[units[selectedUnit].type][units[selectedUnit].level + 14])
                                        {
                                            spendGold(unitStats[units[selectedUnit].type][units[selectedUnit].level + 14]);
                                            units[selectedUnit].level++;
                                            units[selectedUnit].effect = unitStats[units[selectedUnit].type][units[selectedUnit].level + 18];
                                            units[selectedUnit].range = unitStats[units[selectedUnit].type][units[selectedUnit].level + 6];
                                            units[selectedUnit].attack = unitStats[units[selectedUnit].type][units[selectedUnit].level + 2];
                                            units[selectedUnit].speed = unitStats[units[selectedUnit].type][units[selectedUnit].level + 10];
                                            dialogType = 0;
                                            if (gameMode == 1)
                                            {
                                                setScreenStates(keyLayoutPlay, keyLayoutPlayAlt);
                                                return;
                                            }
                                            setScreenStates(keyLayoutPlay, keyLayoutDefault);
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
                            if (overlayState == 0)
                            {
                                // Only the first tap in gameMode 1 with tutorial step 0 plays the
                                // sound and advances the tutorial to step 1. The soft keys then
                                // switch to the default right layout.
                                if (inRightButtonArea(x, y))
                                {
                                    if (overlayState == 0 && inRightButtonArea(x, y))
                                    {
                                        if (gameMode == 1 && getTutorialStep == 0)
                                        {
                                            playSound();
                                            getTutorialStep = 1;
                                            setScreenStates(keyLayoutPlay, keyLayoutDefault);
                                        }
                                    } else
                                    {
                                        overlayState = 0;
                                        if (gameMode == 1)
                                        {
                                            setScreenStates(keyLayoutPlay, keyLayoutPlayAlt);
                                        } else
                                        {
                                            setScreenStates(keyLayoutPlay, keyLayoutDefault);
                                        }
                                    }
                                }
                                // The menu button opens the in-game menu (dialogType 7) in every
                                // game mode. Only modes 1 and 2 also switch the soft keys and
                                // reset the tab.
                                if (inMenuButton(x, y) && overlayState == 0)
                                {
                                    switch (gameMode)
                                    {
                                        case 1:
                                            setScreenStates(keyLayoutConfirm, keyLayoutDialog);
                                            currentTab = 0;
                                            break;
                                        case 2:
                                            setScreenStates(keyLayoutConfirm, keyLayoutDialog);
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
                        if (inLeftButton(x, y) && stateTimer > 10)
                        {
                            switch (playMode)
                            {
                                case 0:
                                    // currentLevel 11 means all ten campaign levels are done.
                                    // Outside endless this shows the ending. In endless, the run
                                    // is credited with a flat 100000 bonus before the best endless
                                    // score is updated.
                                    if (currentLevel == 11)
                                    {
                                        gameRunning = false;
                                        if (levelIndex != 10)
                                        {
                                            delayFrames = 17;
                                            setState(2, 0);
                                            setScreenStates(keyLayoutDefault, keyLayoutEnding);
                                            return;
                                        }
                                        endlessScore += 100000;
                                        if (highScores[10] < endlessScore)
                                        {
                                            highScores[10] = endlessScore;
                                        }
                                        dialogType = 0;
                                        currentTab = 0;
                                        delayFrames = 5;
                                        menuIndex = 0;
                                        saveProgress();
                                        setState(2, 0);
                                        return;
                                    }
                                    gameRunning = false;
                                    delayFrames = 15;
                                    setState(2, 0);
                                    setScreenStates(keyLayoutConfirm, keyLayoutDefault);
                                    return;
                                case 1:
                                    gameRunning = false;
                                    delayFrames = 12;
                                    setState(2, 0);
                                    setScreenStates(keyLayoutMenu, keyLayoutDefault);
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
                            switch (playMode)
                            {
                                case 0:
                                    if (campaignSave > 0)
                                    {
                                        loadSaved = 1;
                                    }
                                    break;
                                case 1:
                                    if (challengeSave > 0)
                                    {
                                        loadSaved = 1;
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
                            if (levelIndex != 10)
                            {
                                if (highScores[currentLevel - 1] < score)
                                {
                                    highScores[currentLevel - 1] = score;
                                }
                            } else if (highScores[10] < endlessScore)
                            {
                                highScores[10] = endlessScore;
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
                    enemyCount = 0;
                    unitCount = 0;
                    spawnIndex = 0;
                    spawnTimer = 0;
                    chapter = 0;
                    levelIndex = 0;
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
                    setScreenStates(rule, savedRightLayout);
                    handleKeyInput(musicIndex, 1000);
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
                    startRun();
                    break;
                }
                return;
            case 28:
            case 29:
                break;
            case 30:
                if (inLeftButton(x, y))
                {
                    if (netIndex == 0)
                    {
                        netFirstRun = true;
                        netIndex = 0;
                        netStarted = true;
                    }
                    // Every left tap creates and starts a new GameThread and replaces the
                    // reference. The flags above are only set when netIndex is 0.
                    worker = null;
                    worker = new GameThread(this, this);
                    worker.start();
                    delayFrames = 25;
                    setState(2, gameMode);
                }
                if (inRightButton(x, y))
                {
                    goBack();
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
                if (splashTimer > 45)
                {
                    stateTimer = 0;
                    setState(3, gameMode);
                    return;
                }
                return;
            default:
                return;
        }
    }
}
