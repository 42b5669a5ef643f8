import com.alcatelonetouchx.JavaMagicGameCanvas;

import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends JavaMagicGameCanvas implements Runnable, CommandListener, GameConstants {
    boolean running = false;
    public static final int FLAG_ON = 1;
    Graphics graphics;
    int frameDelay = 50;
    int tickCount = 0;
    int stepCount = 0;
    String statusText = "";

    private int initialGold = 0;
    private int initialLives = 0;
    private int attackPower = 0;

    protected int lastScreen;
    public int gameState;
    public int gameMode;
    private int initialCount = 0;
    private int enemyCount = 0;
    private int killCount2 = 0;
    private int endWave = 0;
    private static int dialogType;
    String resourceName;
    private int viewWidth;
    private int viewHeight;
    private int animFrame3;
    private int flashPhase;
    private int digitIndex;
    private int animFrame;
    private int animIndex;
    private int[] researchCosts;
    private boolean dragging;
    private String messageText;
    private int messageDuration;
    private int clickCount;
    private int hintTimer;
    private int cellSize;
    private int buildingMode;
    private int[][] grid;
    private int[][] cellGrid;
    private int subState;
    private int cityHpMax;
    private int cityHp;
    private int gold;
    private int stageIndex;
    private int endlessIndex;
    private int targetStage;
    private int enemyCount2;
    private int bulletSpeed;
    private int activeEntityCount;
    private int killCount;
    private int mode;
    int debugCounter;
    private int[][] unitStats;
    private int[][] levelData;
    private int[][] levelData2;
    private int anchorX;
    private int anchorY;
    private int comboCount2;
    private int comboTimer;
    private int spawnDirection;
    private Image cityImage;
    private int mapStyle;
    private boolean hasWater;
    private int offsetX;
    private int offsetY;
    private int dragX;
    private int dragY;
    private int boardX;
    private int boardY;
    private int cameraX;
    private int cameraY;
    private int cursorX;
    private int cursorY;
    private int hudTop;
    private int dialogY;
    private String playerName;
    private String playerTitle;
    private int comboState;
    Unit[] units;
    Enemy[] enemies;

    public void resetMovement(int value) {
        switch (gameMode) {
            case 1:
            case 2:
                animFrame = 0;
                animIndex = 0;
                clampCamera();
                break;
        }
    }

    protected int baseY;

    protected int spawnX;

    protected int defaultScreen;

    public static final int MODE_EDIT = 1;

    private void drawStatusBar(Graphics graphics, int color) {
        setDrawColor(graphics, color);
        graphics.fillRect(0, 153, 240, 22);
        setColor(graphics, 0, 0, 0);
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
        // clickCount 1 highlights the left choice and 0 highlights the right. Dialog types other
        // than 7 and 8 draw no prompt.
        if (clickCount == 1) {
            setDrawColor(graphics, 16767744);
        } else {
            setDrawColor(graphics, 16777215);
        }
        TextRenderer.drawText(graphics, "是", 90, 165, 1);
        if (clickCount == 0) {
            setDrawColor(graphics, 16767744);
        } else {
            setDrawColor(graphics, 16777215);
        }
        TextRenderer.drawText(graphics, "否", 150, 165, 1);
    }

    private void setMessage(String text, int duration) {
        messageText = text;
        messageDuration = duration;
        dragging = true;
    }

    private void clearGrid() {
        for (int row = 0; row < 20; row++) {
            for (int col = 0; col < 20; col++) {
                // cellGrid must be at least 20 by 20.
                cellGrid[row][col] = 0;
            }
        }
    }

    InputStream dataStream;

    int contentHeight;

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
            stream.read(data);
            // The file layout is a 2-byte entry count, a 4-byte maximum city HP, then per entry 10
            // fields. Field 1 is 4 bytes and the others are 2 bytes, so each entry takes 22 bytes,
            // and the 4096-byte buffer holds up to 185 entries. Entries are used 1-based as
            // levelData[stage - 1].
            int entryCount = readShort(data[offset++], data[offset++]);
            targetStage = entryCount;
            cityHpMax = readInt(data[offset++], data[offset++], data[offset++], data[offset++]);
            // The current city HP is only refilled when subState is 0. Otherwise it carries over.
            if (subState == 0) {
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
            resourceAsStream.read(data);

            // The map header is 7 bytes, followed by 400 tile bytes stored row by row. The tiles
            // are written into grid[x][y], so the first index is the column.
            mapStyle = readSignedByte(data[0]);
            hasNorthwestBase = readSignedByte(data[1]) == 0;
            anchorX = readSignedByte(data[2]);
            anchorY = readSignedByte(data[3]);
            comboCount2 = readSignedByte(data[4]);
            comboTimer = readSignedByte(data[5]);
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
        comboCount2 <<= 4;
        comboTimer <<= 4;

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
            return decodeImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    public void update2() {
        switch (gameMode) {
            case 0:
                setState(16, 1);
                if (comboState > 0) {
                    setScreenStates(spawnX, defaultScreen);
                } else {
                    dialogType = 7;
                    setScreenStates(spawnX, baseY);
                }

                for (int i = 0; i < enemyCount2; i++) {
                    units[i].active = false;
                    units[i].pathStep = 0;
                }
                break;
            case 1:
                if (animIndex > 0) {
                    animIndex++;
                }
                if (animIndex > 3) {
                    moveCursor();
                }

                for (int i = 0; i < activeEntityCount; i++) {
                    // flashTimer only advances inside 100 to 119 and stops at 120.
                    if (enemies[i].flashTimer > 99 && enemies[i].flashTimer < 120) {
                        enemies[i].flashTimer++;
                    }
                }
                break;
            case 2:
                try {
                    // Once animIndex is started it counts every tick. After three ticks the held
                    // direction repeats each tick.
                    if (animIndex > 0) {
                        animIndex++;
                    }
                    if (animIndex > 3) {
                        moveCursor();
                    }
                    // Dialog 7 stops the simulation for this tick. This break leaves the switch,
                    // not just the try block.
                    if (dialogType == 7) {
                        animFrame3 = 0;
                        break;
                    }
                    if (hintTimer < 30) {
                        hintTimer++;
                    }
                    updateEnemies();
                    applyShotEffects();
                    updateShots();
                    updateTowers();
                    if (bossActive) {
                        updateTowers2();
                    }
                    // Only one timed effect advances per tick, in this priority order, and they
                    // all share animTick.
                    if (hasWater) {
                        if (animTick >= 50) {
                            hasWater = false;
                        }
                        animTick++;
                    } else if (bossSpawned) {
                        if (animTick >= 50) {
                            bossSpawned = false;
                        }
                        animTick++;
                    } else if (bossFlag) {
                        if (animTick >= 100) {
                            bossFlag = false;
                            damageScale = 1;
                        }
                        animTick++;
                    } else if (eliteFlag) {
                        if (animTick >= 100) {
                            eliteFlag = false;
                            eliteDefeated = 1;
                        }
                        animTick++;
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

    int animTick;

    int damageScale;

    int eliteDefeated;

    private boolean bossActive;

    private boolean bossSpawned;

    private boolean hasNorthwestBase;

    private boolean bossFlag;

    private boolean eliteFlag;

    /**
     * Returns true when any effect flag is set, or when field 3 of the current entry is at most 2.
     * Endless mode (mode 10) uses endlessIndex instead of stageIndex.
     */
    private boolean isLevelLost() {
        boolean result = false;
        if (bossActive) {
            result = true;
        }
        if (hasWater) {
            result = true;
        }
        if (bossSpawned) {
            result = true;
        }
        if (bossFlag) {
            result = true;
        }
        if (eliteFlag) {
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
        switch (animFrame) {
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
        buildingMode = 12;
        // The view is never larger than the 20-cell board. With the values set above,
        // dragX=58+240+22=320, dragY=0, offsetX=0 and offsetY=52.
        if (viewWidth > 20 * cellSize) {
            viewWidth = 20 * cellSize;
        }
        if (viewHeight > 20 * cellSize) {
            viewHeight = 20 * cellSize;
        }
        dragX = 58 + viewHeight + 22;
        dragY = ((320 - dragX) >> 1);
        System.out.println(
                new StringBuffer().append("nGameScreenSizeY==").append(dragX).toString());
        if (dragY < 0) {
            dragY = 0;
        }
        if (dragX > 320) {
            dragX = 320;
            viewHeight = 240;
        }
        offsetX = ((240 - viewWidth) >> 1);
        offsetY = dragY + 58;
        offsetY -= 6;

        if (viewWidth > 240) {
            viewWidth = 240;
            offsetX = 0;
        }
        hudTop = 42;
        dialogY = 60;
        boardX = offsetX;
        boardY = 20;
    }

    private void loadVariables() {
        try {
            InputStream resourceAsStream = getClass()
                    .getResourceAsStream("variables.td");
            byte[] data = new byte[1000];
            resourceAsStream.read(data);
            // Bytes 0 to 19 hold the ten research costs as shorts. The seven single values follow
            // at bytes 20 to 33.
            for (int i = 0; i < 10; i++) {
                researchCosts[i] = readShort(data[i << 1], data[(i << 1) + 1]);
            }
            initialGold = readShort(data[20], data[21]);
            attackPower = readShort(data[22], data[23]);
            initialLives = readShort(data[24], data[25]);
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
            resourceAsStream.read(data);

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

    private void buildUnitInfo() {
        int index;

        // Indexes of 35 or more are reduced by 35 once.
        if ((index = levelData2[bulletSpeed][0]) >= 35) {
            index -= 35;
        }
        cityImage = loadImage("ma_/ma_", index, 34, ".png", 0, cityImage);
        int stage;
        if (mode != 10) {
            stage = stageIndex;
        } else {
            stage = endlessIndex;
        }

        if (levelData[stage - 1][7] == 0) {
            playerName = "步兵";
        } else {
            playerName = "空军";
        }

        // A field 6 value of exactly 4 adds neither speed suffix.
        if (levelData[stage - 1][6] > 4) {
            playerName = new StringBuffer().append(playerName).append("/ 快速").toString();
        }

        if (levelData[stage - 1][6] < 4) {
            playerName = new StringBuffer().append(playerName).append("/ 迟缓").toString();
        }

        if (levelData[stage - 1][3] <= 2) {
            playerName = new StringBuffer().append(playerName).append("/ 首领").toString();
        }

        // Field 9 is a percentage. At 100 the fixed text is used, and a field 8 outside 0 to 6
        // keeps the previous title.
        switch (levelData[stage - 1][8]) {
            case 0:
                playerTitle = "属性 ： 无";
                break;
            case 1:
                if (levelData[stage - 1][9] == 100) {
                    playerTitle = "物理攻击无效";
                } else {
                    playerTitle = new StringBuffer().append("物理攻击")
                            .append(levelData[stage - 1][9])
                            .append("%无效").toString();
                }
                break;
            case 2:
                if (levelData[stage - 1][9] == 100) {
                    playerTitle = "火魔法攻击无效";
                } else {
                    playerTitle = new StringBuffer().append("火魔法")
                            .append(levelData[stage - 1][9])
                            .append("%无效")
                            .toString();
                }
                break;
            case 3:
                if (levelData[stage - 1][9] == 100) {
                    playerTitle = "冷冻魔法攻击无效";
                } else {
                    playerTitle = new StringBuffer().append("冷冻魔法")
                            .append(levelData[stage - 1][9]).append("%无效")
                            .toString();
                }
                break;
            case 4:
                if (levelData[stage - 1][9] == 100) {
                    playerTitle = "大地魔法攻击無効";
                } else {
                    playerTitle = new StringBuffer().append("大地魔法")
                            .append(levelData[stage - 1][9])
                            .append("%无效").toString();
                }
                break;
            case 5:
                if (levelData[stage - 1][9] == 100) {
                    playerTitle = "风魔法攻击无效無効";
                } else {
                    playerTitle = new StringBuffer().append("风魔法")
                            .append(levelData[stage - 1][9]).append("%无效")
                            .toString();
                }
                break;
            case 6:
                if (levelData[stage - 1][9] == 100) {
                    playerTitle = "雷魔法攻击无效";
                } else {
                    playerTitle = new StringBuffer().append("雷魔法")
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

    private Image[] iconImages;

    private void loadIcon(int index) {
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

    private void updateIcon() {
        switch (gameState) {
            case 12:
                loadIcon(0);
                break;
            case 14:
                loadIcon(67);
                break;
            default:
                loadIcon(levelData2[bulletSpeed][0]);
                break;
        }

    }

    private void spawnUnits() {
        int stage;
        if (mode != 10) {
            stage = stageIndex;
        } else {
            stage = endlessIndex;
        }

        activeEntityCount = (killCount = levelData[stage - 1][3]);

        int x = 0;
        int y = 0;
        int type = levelData[stage - 1][7];
        int armor = levelData[stage - 1][8];
        int power = levelData[stage - 1][9];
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

            // Field 0 minus 2 indexes levelData2, so field 0 must be at least 2.
            setSpriteFields(i, levelData[stage - 1][0] - 2, speed, levelData2[levelData[stage - 1][0] - 2][5], x, y, jitterX, jitterY, spawnDirection, levelData[stage - 1][1], type, armor, i % 2, power);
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
    public int power(int базе, int exponent) {
        int result = базе;

        if (exponent == 0) {
            return 1;
        } else {
            for (int k = 1; k < exponent; k++) {
                result = result * базе;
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
}
