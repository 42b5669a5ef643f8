import com.alcatelonetouchx.JavaMagicGameCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends JavaMagicGameCanvas implements Runnable, CommandListener, GameCallback {
    boolean stateFlag = false;
    Graphics graphics;
    protected int spawnX, defaultScreen;
    int frameDelay = 50;
    public int gameState;
    public static final int MODE_EDIT = 1;
    public static final int LANES = 4;
    String text;
    private int[][] grid;
    private int[][] cellGrid;
    private int[][] levelData;
    private int activeEntityCount;
    private int mode;
    private int anchorX;
    private int anchorY;
    private int gold;
    private int currentScore;
    private int rewardBonus;
    private int cityDamage;
    private int enemyCount2;
    private int bestScore;
    private int endlessIndex;
    private int comboCount2;
    private int comboTimer;
    private int spawnDirection;
    private boolean flagEnabled;
    private int lastMonsterIndex;
    protected int baseY;
    int damageScale;
    int eliteDefeated;
    private boolean bossActive;
    private boolean bossSpawned;
    private boolean hasWater;
    private boolean bossFlag;
    private boolean eliteFlag;
    private int[] enemyX;
    private int[] enemyY;
    private int[] enemyHp;
    private int[] enemyType;
    private int animating;
    private boolean buildMode;
    private int cursorRow;
    private int incomePerWave;
    private int stageIndex;
    private int cursorRow2;
    private int bossTimer;
    private static int dialogType;
    private boolean confirmPending;
    private int attackPower = 0;
    private int targetStage;
    private int cityHpMax;
    private int cityHp;
    private int coinBonus;  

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
                int mod;
                // positive timer slows the enemy, negative stops it
                if(enemies[i].slowTimer > 0) {
                    // Slowed enemies move two thirds of their speed, rounded down; speed 4 gives 2
                    // steps.
                    mod = (enemies[i].speed << 1) / 3;
                    enemies[i].slowTimer++;
                } else
                if(enemies[i].slowTimer < 0) {
                    mod = 0;
                    enemies[i].stunTimer--;
                    if(enemies[i].stunTimer <= 0) {
                        enemies[i].slowTimer = 0;
                    }
                } else {
                    mod = enemies[i].speed;
                }
                // The slow ends when the counter climbs to slowDuration.
                if(enemies[i].slowTimer == enemies[i].slowDuration) {
                    enemies[i].slowTimer = 0;
                }
                // Movement is applied one pixel per step, with checkEnemyArrival before each,
                // because arrival is an exact coordinate match that a multi-pixel jump could skip.
                for(int j = 0; j < mod; j++) {
                    int flag = 0;
                    int flag2 = 0;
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
                                flag = 1;
                            }
                            if(enemies[i].x >> 4 < 19 && grid[(enemies[i].x >> 4) + 1][(enemies[i].y >> 4) - 1] < 12 && grid[(enemies[i].x >> 4) + 1][enemies[i].y >> 4] < 12) {
                                enemies[i].direction = 1;
                                flag2 = 1;
                            }
                            if((mode == 2 || mode == 7) && flag != 0 && flag2 != 0) {
                                if(enemies[i].turnPreference == 1) {
                                    enemies[i].direction = 1;
                                } else {
                                    enemies[i].direction = 3;
                                }
                                // With a single active enemy, i is 0 and pickDirection replaces
                                // turnPreference; a nonzero result picks left.
                                if(activeEntityCount == 1) {
                                    int k = pickDirection(0, 1);
                                    enemies[0].direction = k != 0 ? 3 : 1;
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
                                if(grid[(enemies[i].x >> 4) - 1][(enemies[i].y >> 4) + 1] < 12 && grid[enemies[i].x >> 4][(enemies[i].y >> 4) + 1] < 12 && (mode == 2 || mode == 7) && enemies[i].y >> 4 < 19) {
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
                                if(grid[(enemies[i].x >> 4) - 1][(enemies[i].y >> 4) + 1] < 12 && grid[enemies[i].x >> 4][(enemies[i].y >> 4) + 1] < 12 && (mode == 2 || mode == 7)) {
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
        if(enemies[i].x == comboCount2 && enemies[i].y == comboTimer) {
            if(enemies[i].state < 100 && gameState == 16) {
                if(!hasWater) {
                    cityHp -= levelData[stage - 1][2];
                    spendGold(levelData[stage - 1][4]);
                    // This uses integer division; cityHpMax 100 and cityHp 73 give 2.
                    cityDamage = (cityHpMax - cityHp) / 10;
                }
                // This returns before the score penalty and leaves the enemy where it is once the
                // city falls.
                if(cityHp <= 0) {
                    setState(16, 4);
                    setScreenStates(spawnX, baseY);
                    return;
                }
                // With flagEnabled, a leaking enemy is sent back to the anchor and loops.
                // Otherwise it is retired with state 120 and cursorRow2 drops.
                if(flagEnabled) {
                    enemies[i].x = anchorX;
                    enemies[i].y = anchorY;
                    enemies[i].direction = spawnDirection;
                    if(mode != 10) {
                        currentScore -= levelData[stage - 1][5];
                    } else {
                        bestScore -= levelData[stage - 1][5];
                    }
                    cursorRow++;
                } else {
                    enemies[i].state = 120;
                    cursorRow2--;
                    if(mode != 10) {
                        currentScore -= levelData[stage - 1][5];
                    } else {
                        bestScore -= levelData[stage - 1][5];
                    }
                    cursorRow++;
                }
            } else
            if(gameState == 14) {
                enemies[i].state = 120;
                cursorRow2--;
            }
        }
    }

    /**
     * enemyX works as a phase counter. Below 100 it counts up as a delay, 100 is the strike phase,
     * 101 to 112 count up, and 113 is finished. bossActive clears once every entry reaches 113,
     * which holds at once when lastMonsterIndex is 0.
     */
    private void updateTowers2() {
        int z = 0;
        for(int i = 0; i < lastMonsterIndex; i++) {
            if(enemyX[i] < 100) {
                enemyX[i]++;
                continue;
            }
            if(enemyX[i] > 100 && enemyX[i] < 113) {
                enemyX[i]++;
                continue;
            }
            if(enemyX[i] == 113) {
                z++;
                continue;
            }
            for(int j = 0; j < 4; j++) {
                enemyY[i] -= 2;
                enemyHp[i] += 6;
                // Hits happen only once enemyHp reaches enemyType * 16, and only at phase 100. The
                // increment after the first hit pass moves the entry to 101, so each entry strikes
                // once.
                if(enemyHp[i] < (enemyType[i] << 4) || enemyX[i] != 100) {
                    continue;
                }
                for(int k = 0; k < activeEntityCount; k++) {
                    if(enemies[k].state < 100 && approxDistance(enemyY[i] + 16, enemyHp[i] - 16, enemies[k].x + enemies[k].offsetX, enemies[k].y + enemies[k].offsetY) <= enemies[k].radius + 24) {
                        if(enemies[k].state > 0 && enemies[k].state < 100) {
                            if(coinBonus == 0) {
                                enemies[k].hp -= attackPower;
                            } else {
                                // attackPower 50 deals 16 while coinBonus is nonzero.
                                enemies[k].hp -= attackPower/3;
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

                enemyX[i]++;
            }

        }

        if(z >= lastMonsterIndex) {
            bossActive = false;
        }
    }


    private void startNextWave() {
        // A new wave starts only in state 16 with no enemies left and bossTimer below 1.
        if(gameState != 16 || cursorRow2 >= 1 || bossTimer >= 1)
            return;
        resetRound();
        bossActive = false;
        bossSpawned = false;
        hasWater = false;
        bossFlag = false;
        eliteFlag = false;
        damageScale = 1;
        eliteDefeated = 1;
        animating = 0;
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
            bestScore += incomePerWave * 10;
        }
        bossTimer = 0;
        clearGrid();
        dialogType = 0;
        confirmPending = false;
        setState(16, 1);
        setScreenStates(spawnX, defaultScreen);
        
        buildMode = true;
        int l;
        if(mode != 10) {
            l = stageIndex;
        } else {
            l = endlessIndex;
        }
        // auto-save every tenth stage
        if(targetStage > l && l % 10 == 0 && mode != 10) {
            setMessage("\u30bb\u30fc\u30d6\u4e2d???", 255);
            saveSlot(coinBonus);
        }
        if(toggleState == 0) {
            handleKeyInput(1, 1000);
        }
    }

    private int toggleState;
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
     * units needs 150 slots, matching initMissile's limit.
     */
    private void createMissiles() {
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

private void initMissile(int i, int kind, int level, int range, int x, int y, int damage, 
            int interval, int cost, int upgradeCost, int sellValue, int effect, int effectValue) {
        // The pool holds 150 units; once enemyCount2 reaches 150, the call writes nothing.
        if(enemyCount2 < 150) {
            units[i].kind = kind;
            units[i].level = level;
            units[i].range = range;
            units[i].x = x;
            units[i].y = y;
            units[i].damage = damage;
            units[i].interval = interval;
            units[i].cooldown = 0;
            units[i].cost = cost;
            units[i].upgradeCost = upgradeCost;
            units[i].sellValue = sellValue;
            // Every call resets count to 1 and cooldown to 0.
            units[i].count = 1;
            units[i].effect = effect;
            units[i].effectValue = effectValue;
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
                                if(enemies[l].state > 0 && enemies[l].state < 100 && enemies[l].flyHeight == 0 && approxDistance((i << 4) + 8, (j << 4) + 8, enemies[l].x + enemies[l].offsetX, enemies[l].y + enemies[l].offsetY) <= enemies[l].radius + 8) {
                                    // Power sits above bit 6 here. A value of 8192 + 40 * 64 gives
                                    // 40, which deals 50, one and a quarter times.
                                    int i1 = (cellGrid[i][j] - 8192) >> 6;
                                    if(enemies[l].kind != 4) {
                                        enemies[l].hp -= (i1 + i1 / 4) * damageScale;
                                    } else {
                                        // Kind 4 enemies take damagePercent of the raw power
                                        // instead; 40 at 50 percent gives 20.
                                        enemies[l].hp -= ((i1 * enemies[l].damagePercent) / 100) * damageScale;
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
                                if(enemies[i2].state > 0 && enemies[i2].state < 100 && enemies[i2].flyHeight == 0 && approxDistance((i << 4) + 8, (j << 4) + 8, enemies[i2].x, enemies[i2].y) <= enemies[i2].radius + 8) {
                                    // Power sits above bit 7 here and is dealt at three quarters,
                                    // so 40 gives 30.
                                    int j2 = (cellGrid[i][j] - 16384) >> 7;
                                    if(enemies[i2].kind != 4) {
                                        enemies[i2].hp -= (j2 - j2 / 4) * damageScale;
                                    } else {
                                        enemies[i2].hp -= ((j2 * enemies[i2].damagePercent) / 100) * damageScale;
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

    Unit[] units;
    Enemy[] enemies;
    Shot[] bullets;
    public int[] lastKeys = new int[5];
}
