import com.alcatelonetouchx.JavaMagicGameCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends JavaMagicGameCanvas
        implements Runnable, CommandListener, GameCallback {
    boolean running = false;
    int frameDelay = 50;

    int selectedIndex = -1;
    int count = 0;

    public int gameState;
    int menuIndex;
    private int viewWidth;
    private int viewHeight;
    private int animFrame3;
    private Image[] iconImages;
    private Image effectSheet;
    private Image arrowSheet;
    private Image meteorImage;
    private Image explosionSheet;
    private Image itemSheet;
    private Image bombImage;
    private Image flameImage;
    private Image frameImage;
    /**
     * Each row is {x, y, w, h} of one cell in arrow0Image. The cells are packed edge to edge, so
     * each x equals the previous x + w: 0+5=5, 5+6=11, 11+9=20. Widths grow from 5 to 22 as
     * heights shrink from 20 to 9. Any change must keep this table matching the image.
     */
    private static final int[][] frameRectsA = {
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
     * The cell rectangles for arrow1Image, in the same {x, y, w, h} layout as frameRectsA. They
     * must match that image.
     */
    private static final int[][] frameRectsB = {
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
    private Image arrow0Image;
    private Image arrow1Image;
    private Image efBombImage;
    private Image efFlameImage;
    private Image efIceImage;

    private int currentScore;
    private int bestScore;
    private int stageIndex;
    private int endlessIndex;
    private int bulletSpeed;
    private int activeEntityCount;
    private int cursorRow2;
    private int bossTimer;
    private int mode;

    private int[][] levelData;
    private int[][] levelData2;
    private int lastMonsterIndex;
    int damageScale;
    int eliteDefeated;

    private boolean bossSpawned;
    private int[] enemyX;
    private int[] enemyY;
    private int[] enemyHp;
    private int offsetX;
    private int offsetY;
    private int cameraX;
    private int cameraY;
    private int killCount;
    Enemy[] enemies;
    Shot[] bullets;
    int entityDrawCount;
    int monsterTotal;
    int[] ammoLeft;
    int[] ammoMax;
    int[] ammoRate;

    public void paintEntities(Graphics g) {
        int spriteIndex = 0;
        int i;
        int mappedDir;
        int walkFrame;

        // While bossSpawned is false, the frame counter is copied into monsterTotal and each
        // entity's x, y and facing into ammoLeft, ammoMax and ammoRate. Once it is true, all four
        // are read back every frame, so entities are drawn frozen at the last recorded frame.
        // Their states still advance below, because state is not part of the record.
        if (!bossSpawned)
            monsterTotal = animFrame3;
        else
            animFrame3 = monsterTotal;

        // Everything drawn below is clipped to the viewport at offsetX, offsetY.
        setClipRect(g, offsetX, offsetY, viewWidth, viewHeight);
        entityDrawCount = activeEntityCount;

        for (i = 0; i < activeEntityCount; i++) {
            // Record the position and facing, or restore them from the cache
            if (!bossSpawned) {
                ammoLeft[i] = enemies[i].x;
                ammoMax[i] = enemies[i].y;
                ammoRate[i] = enemies[i].facing;
            } else {
                enemies[i].x = ammoLeft[i];
                enemies[i].y = ammoMax[i];
                enemies[i].facing = ammoRate[i];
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
                        || enemies[i].state == 3
                        || enemies[i].state == 100
                        || enemies[i].state == 101) {
                    // The facing is mapped to a cell block in iconImages[0]. Blocks 0 and 1 sit in
                    // the top half and 2 and 3 in the bottom half. Each block is half the image
                    // wide and holds three frames of width/6. Any other facing gives -1: nothing
                    // is drawn and spriteIndex does not advance.
                    switch (enemies[i].facing) {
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
                    // The divisor is 1 or 2, taken from levelData2[bulletSpeed][4], and slows the
                    // cycle to every other frame. Folding 3 back to 1 turns 0,1,2,3 into the
                    // ping-pong 0,1,2,1. For example, (7 + 0) / 2 = 3, 3 % 4 = 3, so the frame is
                    // 1.
                    walkFrame = ((animFrame3 + enemies[i].offsetX)
                            / (levelData2[bulletSpeed][4] % 2 + 1))
                            % 4;
                    if (walkFrame >= 3)
                        walkFrame = 1;
                    if (mappedDir >= 0) {
                        // The destination is shifted left by width/12, half a cell, and up by one
                        // cell height (height/2). It is then moved down 5, so the bottom of the
                        // cell sits 5 pixels below the entity's point.
                        if (mappedDir == 0 || mappedDir == 1)
                            FontRenderer.setSprite((new StringBuffer()).append("").append(spriteIndex).toString(), "1", mappedDir * iconImages[0].getWidth()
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
                            FontRenderer.setSprite((new StringBuffer()).append("").append(spriteIndex).toString(), "1", (mappedDir - 2)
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
                        // drawUnitLabels.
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
                        drawClippedImage(g, arrowSheet, 0, 0, arrowSheet.getWidth() / 3, arrowSheet.getHeight(), cameraX
                                + offsetX
                                + threeQuarters(enemies[i].x + enemies[i].offsetX)
                                - arrowSheet.getWidth() / 6, cameraY
                                + offsetY
                                + threeQuarters(enemies[i].y + enemies[i].offsetY)
                                - arrowSheet.getHeight() / 2);
                    else if (enemies[i].state < 107)
                        drawClippedImage(g, arrowSheet, arrowSheet.getWidth() / 3, 0, arrowSheet.getWidth() / 3, arrowSheet.getHeight(), cameraX
                                + offsetX
                                + threeQuarters(enemies[i].x + enemies[i].offsetX)
                                - arrowSheet.getWidth() / 6, cameraY
                                + offsetY
                                + threeQuarters(enemies[i].y + enemies[i].offsetY)
                                - arrowSheet.getHeight() / 2);
                    else if (enemies[i].state < 111)
                        drawClippedImage(g, arrowSheet, (2 * arrowSheet.getWidth()) / 3, 0, arrowSheet.getWidth() / 3, arrowSheet.getHeight(), cameraX
                                + offsetX
                                + threeQuarters(enemies[i].x + enemies[i].offsetX)
                                - arrowSheet.getWidth() / 6, cameraY
                                + offsetY
                                + threeQuarters(enemies[i].y + enemies[i].offsetY)
                                - arrowSheet.getHeight() / 2);
                } else {
                    switch (enemies[i].facing) {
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
                    walkFrame = ((animFrame3 + enemies[i].offsetX)
                            / (levelData2[bulletSpeed][4] % 2 + 1))
                            % 4;
                    if (walkFrame >= 3)
                        walkFrame = 1;
                    if (mappedDir >= 0) {
                        // Sprite set "2" is used while bossSpawned is true and "0" otherwise. Set
                        // "1" is used for the states matched above.
                        if (bossSpawned) {
                            if (mappedDir == 0 || mappedDir == 1)
                                FontRenderer.setSprite((new StringBuffer()).append("").append(spriteIndex).toString(), "2", mappedDir * iconImages[0].getWidth()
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
                                FontRenderer.setSprite((new StringBuffer()).append("").append(spriteIndex).toString(), "2", (mappedDir - 2)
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
                            FontRenderer.setSprite((new StringBuffer()).append("").append(spriteIndex).toString(), "0", mappedDir * iconImages[0].getWidth()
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
                            FontRenderer.setSprite((new StringBuffer()).append("").append(spriteIndex).toString(), "0", (mappedDir - 2)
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
                if (enemies[i].type != 6) {
                    enemies[i].hp -= enemies[i].damageTaken * damageScale;
                } else {
                    // Integer division happens before damageScale is applied, so the percentage
                    // truncates first. For example, 15 * 50 / 100 gives 7, and 7 * 2 gives 14, not
                    // 15.
                    enemies[i].hp -= enemies[i].damageTaken
                            * enemies[i].damagePercent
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

        drawEffects(g, drawUnitLabels(spriteIndex));
    }

    /**
     * Sets state 100, which the entity paint draws as the dying branch. The state also leaves the
     * 48..55 band, so the damage step cannot call this again for the same entity. cursorRow2 is
     * always decremented, but score and gold are added only when gameState is 16.
     */
    private void killEntity(int index) {
        int level;
        // Mode 10 uses endlessIndex and other modes use stageIndex. The level is 1-based as a row
        // of levelData, so it must be at least 1. Column 5 gives the score and column 4 the gold,
        // multiplied by eliteDefeated.
        if (mode != 10)
            level = stageIndex;
        else
            level = endlessIndex;
        cursorRow2--;

        enemies[index].state = 100;
        if (gameState == 16) {
              killCount++;
              if (mode != 10) {
                // In mode 10 the kill score goes to bestScore instead of currentScore.
                currentScore += levelData[level - 1][5];
            } else {
                 bestScore += levelData[level - 1][5];
               }
              addGold(levelData[level - 1][4] * eliteDefeated);
        }
    }

    private void paintPickups(Graphics g) {
        // For entry i, enemyX[i] holds the state and enemyY[i], enemyHp[i] the x, y position.
        // State 100 cycles three 32-pixel meteor cells with animFrame3.
        for (int i = 0; i < lastMonsterIndex; i++)
            if (enemyX[i] == 100) {
                drawClippedImage(g, meteorImage, 0 + 32 * (animFrame3 % 3), 0, 32, meteorImage.getHeight(), offsetX
                        + cameraX
                        + threeQuarters(enemyY[i])
                        - 16, offsetY
                        + cameraY
                        + threeQuarters(enemyHp[i])
                        - meteorImage.getHeight());
            } else if (enemyX[i] > 100 && enemyX[i] < 113) {
                // States 101..106 use the top row of explosionSheet and 107..112 the second row,
                // 32 pixels down. (state + 1) % 6 steps each row through columns 0..5 in order.
                // For example, 101 gives 0, 106 gives 5 and 107 gives 0 again. Both rows subtract
                // the meteor's height so the blast lines up with the meteor's anchor.
                if (enemyX[i] > 106)
                    drawClippedImage(g, explosionSheet, 0 + 32 * ((enemyX[i] + 1) % 6), 32, 32, 32, offsetX
                            + cameraX
                            + threeQuarters(enemyY[i])
                            - 16, offsetY
                            + cameraY
                            + threeQuarters(enemyHp[i])
                            - meteorImage.getHeight());
                else
                    drawClippedImage(g, explosionSheet, 0 + 32 * ((enemyX[i] + 1) % 6), 0, 32, 32, offsetX
                            + cameraX
                            + threeQuarters(enemyY[i])
                            - 16, offsetY
                            + cameraY
                            + threeQuarters(enemyHp[i])
                            - meteorImage.getHeight());
            }
    }

    public void drawShots(Graphics g) {
        for (int i = 0; i < bossTimer; i++)
            switch (bullets[i].phase) {
                default:
                    if (bullets[i].phase >= 2 && bullets[i].phase <= 8) {
                        // Phases 2..8 play the impact strip. Kind 3 has 7 cells and the others 6.
                        // min holds the last cell once the strip runs out: kind 1 at phase 8 gives
                        // min(6, 5) = 5. Phases outside 0..8 draw nothing.
                        int n = bullets[i].kind != 3 ? 6 : 7;
                        int j = min(bullets[i].phase - 2, n - 1);
                        switch (bullets[i].kind) {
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
                                    drawClippedImage(g, itemSheet, (itemSheet.getWidth() * j) / n, 0, itemSheet.getWidth() / n, itemSheet.getHeight(), cameraX
                                            + offsetX
                                            + threeQuarters(bullets[i].x)
                                            - itemSheet.getWidth() / 12, cameraY
                                            + offsetY
                                            + threeQuarters(bullets[i].y)
                                            - itemSheet.getHeight() / 2);
                                break;
                        }
                    }
                    break;
                case 0:
                case 1:
                    // A shot in phase 0 with a negative delay only moves to phase 1 and is not
                    // drawn this frame. Otherwise phase 0 moves to 1 and is drawn at once.
                    if (bullets[i].phase == 0 && bullets[i].delay < 0) {
                        bullets[i].phase++;
                        break;
                    }
                    if (bullets[i].phase == 0)
                        bullets[i].phase++;
                    switch (bullets[i].kind) {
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
                            // In flight, kind 6 cycles six itemSheet cells with animFrame3 and is
                            // anchored one full image height above its point.
                            drawClippedImage(g, itemSheet, (itemSheet.getWidth() / 6) * (animFrame3 % 6), 0, itemSheet.getWidth() / 6, itemSheet.getHeight(), cameraX
                                    + offsetX
                                    + threeQuarters(bullets[i].x)
                                    - itemSheet.getWidth() / 12, cameraY
                                    + offsetY
                                    + threeQuarters(bullets[i].y)
                                    - itemSheet.getHeight());
                            break;

                        case 0:
                        case 2:
                            // The cell changes every 10 age units and the cycle repeats every 360.
                            // k selects one of four 9-frame bands, each drawn through a different
                            // call, and k % 9 picks the rectangle. For example, age 235 gives k
                            // 23: the third band, rectangle 5 = {48, 4, 15, 16}.
                            int k = (bullets[i].age / 10) % 36;
                            // Kind 2 draws from arrow1Image with frameRectsB, and kind 0 from
                            // arrow0Image with frameRectsA. Each band subtracts the cell's width,
                            // its height, both or neither, so a different corner of the cell lands
                            // on the shot's point.
                            if (bullets[i].kind != 0)
                                if (k < 9 && k >= 0)
                                    a(g, 6, arrow1Image, frameRectsB[k % 9][0], frameRectsB[k % 9][1], frameRectsB[k % 9][2], frameRectsB[k % 9][3], cameraX
                                            + offsetX
                                            + threeQuarters(bullets[i].x)
                                            - frameRectsB[k % 9][2], cameraY
                                            + offsetY
                                            + threeQuarters(bullets[i].y)
                                            - frameRectsB[k % 9][3]);
                                else if (k < 18 && k >= 9)
                                    drawClippedImage(g, arrow1Image, frameRectsB[k % 9][0], frameRectsB[k % 9][1], frameRectsB[k % 9][2], frameRectsB[k % 9][3], cameraX
                                            + offsetX
                                            + threeQuarters(bullets[i].x), cameraY
                                            + offsetY
                                            + threeQuarters(bullets[i].y)
                                            - frameRectsB[k % 9][3]);
                                else if (k < 27 && k >= 18)
                                    a(g, 5, arrow1Image, frameRectsB[k % 9][0], frameRectsB[k % 9][1], frameRectsB[k % 9][2], frameRectsB[k % 9][3], cameraX
                                            + offsetX
                                            + threeQuarters(bullets[i].x), cameraY
                                            + offsetY
                                            + threeQuarters(bullets[i].y));
                                else
                                    a(g, 3, arrow1Image, frameRectsB[k % 9][0], frameRectsB[k % 9][1], frameRectsB[k % 9][2], frameRectsB[k % 9][3], cameraX
                                            + offsetX
                                            + threeQuarters(bullets[i].x)
                                            - frameRectsB[k % 9][2], cameraY
                                            + offsetY
                                            + threeQuarters(bullets[i].y));
                            else if (k < 9 && k >= 0)
                                a(g, 6, arrow0Image, frameRectsA[k % 9][0], frameRectsA[k % 9][1], frameRectsA[k % 9][2], frameRectsA[k % 9][3], cameraX
                                        + offsetX
                                        + threeQuarters(bullets[i].x), cameraY
                                        + offsetY
                                        + threeQuarters(bullets[i].y)
                                        - frameRectsA[k % 9][3]);
                            else if (k < 18 && k >= 9)
                                drawClippedImage(g, arrow0Image, frameRectsA[k % 9][0], frameRectsA[k % 9][1], frameRectsA[k % 9][2], frameRectsA[k % 9][3], cameraX
                                        + offsetX
                                        + threeQuarters(bullets[i].x), cameraY
                                        + offsetY
                                        + threeQuarters(bullets[i].y)
                                        - frameRectsA[k % 9][3]);
                            else if (k < 27 && k >= 18)
                                a(g, 5, arrow0Image, frameRectsA[k % 9][0], frameRectsA[k % 9][1], frameRectsA[k % 9][2], frameRectsA[k % 9][3], cameraX
                                        + offsetX
                                        + threeQuarters(bullets[i].x), cameraY
                                        + offsetY
                                        + threeQuarters(bullets[i].y));
                            else
                                a(g, 3, arrow0Image, frameRectsA[k % 9][0], frameRectsA[k % 9][1], frameRectsA[k % 9][2], frameRectsA[k % 9][3], cameraX
                                        + offsetX
                                        + threeQuarters(bullets[i].x)
                                        - frameRectsA[k % 9][2], cameraY
                                        + offsetY
                                        + threeQuarters(bullets[i].y));
                            break;
                    }
                    break;

            }
    }
}
