import com.alcatelonetouchx.JavaMagicGameCanvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas that also paints the in-game level card, the result panel and the help pages.
 * Level-card panels are 156 px wide from hudTop, so hudTop + 78 is their centre column.
 */
public class GameScreen extends JavaMagicGameCanvas implements Runnable, CommandListener, GameCallback {
   boolean running = false;
   int lineSpacing = 22;
   int frameDelay = 50;
   int timeLimit = 300;
   private static int currentTab;
   private static int actionIndex;
   Command backCommand;
   private int[] researchCosts;
   private Image[] icons;
   private Image hudSheet;
   private Image popupGray0Image;
   private Image iconSheet;
   private Image[] itemImages;
   private int coinBonus;
   private int cityHpMax;
   private int cityHp;
   private int gold;
   private int stageIndex;
   private int endlessIndex;
   private int rewardBonus;
   private int cityDamage;
   private int difficulty;
   private boolean fireResearched;
   private boolean iceResearched;
   private boolean earthResearched;
   private int mode;
   private int[][] levelData;
   private String[] itemNames;
   private Image cityImage;
   private int hudTop;
   private int dialogY;
   private String playerName;
   private String playerTitle;
   private int killCount;
   private int cursorRow;
   private int incomePerWave;
   private int comboState;
   private String[][] helpText;
   private int toggleState;
   private int chapter;

   /**
    * Draws the five-tab level card: level info, research, repair, items and settings. currentTab
    * (0..4) picks the tab and actionIndex the selected row inside it; both are static, so the
    * selection is shared by every instance.
    */
   public void drawLevelCard(Graphics g) {
      drawPanelFrame(g, this.hudTop, this.dialogY + 10, 156, 190, 0);
      drawClippedImage(g, this.hudSheet, 0, 140, 77, 14, this.hudTop + 10, this.dialogY - 9);

      // tab icons: highlighted for the selected tab, grey for the others
      for (int i = 0; i < 5; i++) {
         // Selected and grey icons use the same source rectangles from different sheets. Selected
         // icons 1 and 2 sit 2 px further left and 1 px higher than their grey versions.
         if (currentTab == i) {
            if (i == 0) {
               drawClippedImage(g, this.hudSheet, 0, 0, 12, 11, this.hudTop + 12, this.dialogY - 6);
            } else if (i == 1) {
               drawClippedImage(g, this.hudSheet, 12, 0, 13, 11, this.hudTop + 26, this.dialogY - 7);
            } else if (i == 2) {
               drawClippedImage(g, this.hudSheet, 37, 0, 12, 11, this.hudTop + 41, this.dialogY - 7);
            } else if (i == 3) {
               drawClippedImage(g, this.hudSheet, 25, 0, 12, 11, this.hudTop + 57, this.dialogY - 6);
            } else if (i == 4) {
               drawClippedImage(g, this.hudSheet, 50, 0, 11, 11, this.hudTop + 72, this.dialogY - 6);
            }
         } else if (i == 0) {
            drawClippedImage(g, this.popupGray0Image, 0, 0, 12, 11, this.hudTop + 12, this.dialogY - 6);
         } else if (i == 1) {
            drawClippedImage(g, this.popupGray0Image, 12, 0, 13, 11, this.hudTop + 28, this.dialogY - 6);
         } else if (i == 2) {
            drawClippedImage(g, this.popupGray0Image, 37, 0, 12, 11, this.hudTop + 43, this.dialogY - 6);
         } else if (i == 3) {
            drawClippedImage(g, this.popupGray0Image, 25, 0, 12, 11, this.hudTop + 57, this.dialogY - 6);
         } else if (i == 4) {
            drawClippedImage(g, this.popupGray0Image, 50, 0, 11, 11, this.hudTop + 72, this.dialogY - 6);
         }
      }

      // Mode 10 reads its row from endlessIndex, other modes from stageIndex. Both are 1-based
      // because the row is stage - 1, so a stage of 0 would go out of bounds.
      int stage = this.mode != 10 ? this.stageIndex : this.endlessIndex;
      switch (currentTab) {
         case 0:
            drawClippedImage(g, this.hudSheet, 54, 38, 62, 14, this.hudTop + 47 + 5, this.dialogY + 14);
            // Drawn at absolute x 120, not relative to hudTop like the rest of the card.
            drawImage(g, this.cityImage, 120, this.dialogY + 30, 1);
            setDrawColor(g, 16777215);
            // Declared in case 0 but in scope for the whole switch. Every other case assigns them
            // before use, because only this case initialises them.
            int rowOffset = 75;
            int rowGap = 16;
            // Column 0 of the level row is offset by 2 into itemNames, so it must be at least 2.
            TextRenderer.drawText(g, this.itemNames[this.levelData[stage - 1][0] - 2], this.hudTop + 78, this.dialogY + rowOffset, 1);
            setDrawColor(g, 11974314);
            TextRenderer.drawText(g, this.playerTitle, this.hudTop + 78, this.dialogY + rowOffset + rowGap * 2 + 8, 1);
            setDrawColor(g, 16767744);
            // Left-anchored at the half width plus the digit-width difference of columns 1 and 4,
            // at 6 px a digit. For example, 120 and 50 give hudTop + (156 + 18 - 12) / 2 = hudTop
            // + 81.
            TextRenderer.drawText(
                    g,
                    Integer.toString(this.levelData[stage - 1][4]) + "\u91d1",
                    this.hudTop + (156 + Integer.toString(this.levelData[stage - 1][1]).length() * 6 - Integer.toString(this.levelData[stage - 1][4]).length() * 6) / 2,
                    this.dialogY + rowOffset + rowGap + 4,
                    4
            );
            TextRenderer.drawText(g, this.playerName, this.hudTop + 78, this.dialogY + rowOffset + rowGap * 3 + 12, 1);
            break;
         case 1:
            drawClippedImage(g, this.hudSheet, 0, 22, 23, 14, this.hudTop + 68, this.dialogY + 14);

            // Four research icons in rows 20 px apart. The 18x18 frame is drawn 3 px up and left
            // of the 12x12 icon, so it surrounds it.
            for (int i = 0; i < 4; i++) {
               drawClippedImage(g, this.iconSheet, 12 * i, 0, 12, 12, this.hudTop + 7, this.dialogY + 33 + 20 * i);
               if (actionIndex == i) {
                  drawClippedImage(g, this.hudSheet, 12 * i, 85, 12, 12, this.hudTop + 7, this.dialogY + 33 + 20 * i);
                  drawClippedImage(g, this.hudSheet, 63, 79, 18, 18, this.hudTop + 4, this.dialogY + 30 + 20 * i);
               }
            }

            // Reassigned here: research text starts at dialogY + 60 with 20 px rows.
            rowOffset = 60;
            rowGap = 20;
            switch (actionIndex) {
               case 0:
                  setDrawColor(g, 16777215);
                  TextRenderer.drawText(g, "研究火焰魔法", this.hudTop + 78 + 9, this.dialogY + rowOffset, 1);
                  // A research is open when coinBonus is non-zero, from chapter 3 on, or in mode
                  // 10. Otherwise the "conditions not met" text is shown in red.
                  if (this.coinBonus != 0 || this.chapter >= 3 || this.mode == 10) {
                     if (!this.fireResearched) {
                        setDrawColor(g, 16777215);
                        TextRenderer.drawText(g, "你可以建造", this.hudTop + 78 + 9, this.dialogY + rowOffset + rowGap, 1);
                        TextRenderer.drawText(g, "火焰魔法塔", this.hudTop + 78 + 9, this.dialogY + rowOffset + rowGap * 2, 1);
                     } else {
                        setDrawColor(g, 16711680);
                        TextRenderer.drawText(g, "研究完成", this.hudTop + 78 + 9, this.dialogY + rowOffset + rowGap, 1);
                     }
                  } else {
                     setDrawColor(g, 16711680);
                     TextRenderer.drawText(g, "現在研究条件", this.hudTop + 78 + 9, this.dialogY + rowOffset + rowGap, 1);
                     TextRenderer.drawText(g, "不足", this.hudTop + 78 + 9, this.dialogY + rowOffset + rowGap * 2, 1);
                  }
                  break;
               case 1:
                  setDrawColor(g, 16777215);
                  TextRenderer.drawText(g, "研究冷冻魔法", this.hudTop + 78 + 9, this.dialogY + rowOffset, 1);
                  if (this.coinBonus != 0 || this.chapter >= 3 || this.mode == 10) {
                     if (!this.iceResearched) {
                        setDrawColor(g, 16777215);
                        TextRenderer.drawText(g, "你可以建造", this.hudTop + 78 + 9, this.dialogY + rowOffset + rowGap, 1);
                        TextRenderer.drawText(g, "冰冻魔法塔", this.hudTop + 78 + 9, this.dialogY + rowOffset + rowGap * 2, 1);
                     } else {
                        setDrawColor(g, 16711680);
                        TextRenderer.drawText(g, "研究完成", this.hudTop + 78 + 9, this.dialogY + rowOffset + rowGap, 1);
                     }
                  } else {
                     setDrawColor(g, 16711680);
                     TextRenderer.drawText(g, "現在研究条件", this.hudTop + 78 + 9, this.dialogY + rowOffset + rowGap, 1);
                     TextRenderer.drawText(g, "不足", this.hudTop + 78 + 9, this.dialogY + rowOffset + rowGap * 2, 1);
                  }
                  break;
               case 2:
                  setDrawColor(g, 16777215);
                  TextRenderer.drawText(g, "研究大地魔法", this.hudTop + 78 + 9, this.dialogY + rowOffset, 1);
                  if (this.coinBonus != 0 || this.chapter >= 3 || this.mode == 10) {
                     if (!this.earthResearched) {
                        setDrawColor(g, 16777215);
                        TextRenderer.drawText(g, "你可以建造", this.hudTop + 78 + 9, this.dialogY + rowOffset + rowGap, 1);
                        TextRenderer.drawText(g, "大地之塔", this.hudTop + 78 + 9, this.dialogY + rowOffset + rowGap * 2, 1);
                     } else {
                        setDrawColor(g, 16711680);
                        TextRenderer.drawText(g, "研究完成", this.hudTop + 78 + 9, this.dialogY + rowOffset + rowGap, 1);
                     }
                  } else {
                     setDrawColor(g, 16711680);
                     TextRenderer.drawText(g, "現在研究条件", this.hudTop + 78 + 9, this.dialogY + rowOffset + rowGap, 1);
                     TextRenderer.drawText(g, "不足", this.hudTop + 78 + 9, this.dialogY + rowOffset + rowGap * 2, 1);
                  }
                  break;
               case 3:
                  setDrawColor(g, 16777215);
                  TextRenderer.drawText(g, "提升奖金额度", this.hudTop + 78 + 9, this.dialogY + rowOffset, 1);
                  TextRenderer.drawText(g, "奖金额度提升", this.hudTop + 78 + 9, this.dialogY + rowOffset + rowGap, 1);
                  // Shows the current bonus and the bonus after one more step of 5. For example,
                  // 10 gives "(10%->15%)".
                  TextRenderer.drawText(
                          g,
                          "("
                                  + Integer.toString(this.rewardBonus)
                                  + "%->"
                                  + Integer.toString(this.rewardBonus + 5)
                                  + "%)",
                          this.hudTop + 78,
                          this.dialogY + rowOffset + rowGap * 3 - 3,
                          1
                  );
            }

            // the research cost is only shown while the selected entry can still be researched
            if (actionIndex == 0 && !this.fireResearched && (this.coinBonus == 1 || this.coinBonus == 0 && this.chapter > 2)
                    || actionIndex == 1 && !this.iceResearched && (this.coinBonus == 1 || this.coinBonus == 0 && this.chapter > 2)
                    || actionIndex == 2 && !this.earthResearched && (this.coinBonus == 1 || this.coinBonus == 0 && this.chapter > 2)
                    || actionIndex == 3) {
               // Difficulties 0..9 index researchCosts directly, so the array needs at least 10
               // entries. Beyond 9, entry 9 is scaled by power(2, difficulty - 9).
               if (this.difficulty < 10) {
                  // The cost is left-anchored at the centre plus half its width, with 6 px a digit
                  // plus 1. For example, 250 gives hudTop + (156 + 19) / 2 = hudTop + 87.
                  drawTinyNumber(
                          g,
                          this.researchCosts[this.difficulty],
                          this.hudTop
                                  + (
                                  156
                                          + (Integer.toString(this.researchCosts[this.difficulty]).length() * 6
                                          + 1)
                          )
                                  / 2,
                          this.dialogY + rowOffset + rowGap - 40
                  );
               } else {
                  drawTinyNumber(
                          g,
                          this.researchCosts[9] * power(2, this.difficulty - 9),
                          this.hudTop
                                  + (
                                  156
                                          + (
                                          Integer.toString(this.researchCosts[9] * power(2, this.difficulty - 9)).length() * 6
                                                  + 1
                                  )
                          )
                                  / 2,
                          this.dialogY + rowOffset + rowGap - 40
                  );
               }

               // This coin icon's x always comes from the scaled entry-9 value, whichever branch
               // drew the number.
               drawClippedImage(
                       g,
                       this.hudSheet,
                       77,
                       53,
                       14,
                       13,
                       this.hudTop
                               + (
                               156
                                       + (
                                       Integer.toString(this.researchCosts[9] * power(2, this.difficulty - 9)).length() * 6
                                               + 1
                               )
                       )
                               / 2,
                       this.dialogY + rowOffset + rowGap - 42
               );
            }

            // Current gold is drawn at a fixed spot 25 px inside the panel's right edge.
            drawTinyNumber(g, this.gold, this.hudTop + 156 - 25, this.dialogY + rowOffset + rowGap * 4 - 2);
            drawClippedImage(g, this.hudSheet, 77, 53, 14, 13, this.hudTop + 156 - 25, this.dialogY + rowOffset + rowGap * 4 - 5);
            break;
         case 2:
            drawClippedImage(g, this.hudSheet, 0, 36, 49, 14, this.hudTop + 56, this.dialogY + 15);
            // Larger picture for the repair tab. Item 4 on the item tab draws its own picture at
            // the same spot.
            drawClippedImage(g, this.hudSheet, 0, 97, 42, 29, this.hudTop + 57, this.dialogY + 35);
            rowOffset = 70;
            rowGap = 20;
            setDrawColor(g, 16777215);
            TextRenderer.drawText(g, "修复城镇", this.hudTop + 78, this.dialogY + rowOffset, 1);
            // Shows current and maximum city hp, e.g. "(950 /1000)".
            TextRenderer.drawText(g, "(" + this.cityHp + " /" + this.cityHpMax + ")", this.hudTop + 78, this.dialogY + rowOffset + rowGap, 1);
            // One repair restores at most a tenth of cityHpMax. The digit widths of that amount /
            // 10, of the same amount plus cityDamage, and of cityDamage set where the price goes.
            // For example, max 1000, hp 950 and cityDamage 20 give min(50, 100) = 50, then 5 and
            // 25. That is (156 - 13 - 28) / 2 = 57, plus 7, plus 6 + 13, so x = hudTop + 83.
            int costX = this.hudTop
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
            drawTinyNumber(g, this.gold, this.hudTop + 156 - 25, this.dialogY + rowOffset + rowGap * 3 + 5);
            drawClippedImage(g, this.hudSheet, 77, 53, 14, 13, this.hudTop + 156 - 25, this.dialogY + rowOffset + rowGap * 3 + 5);
            break;
         case 3:
            drawClippedImage(g, this.hudSheet, 50, 53, 28, 14, this.hudTop + 10 + 56, this.dialogY + 15);

            // Item rows are 18 px apart here, not 20 as on the research tab.
            for (int i = 0; i < 5; i++) {
               if (actionIndex == i) {
                  drawClippedImage(g, this.hudSheet, 63, 79, 18, 18, this.hudTop + 4, this.dialogY + 28 + 18 * i);
               }
            }

            rowOffset = 70;
            rowGap = 20;

            // All five rows first get images 5..9. The selected row is then overdrawn with
            // itemImages[actionIndex], so itemImages needs at least 10 entries. The overdraw must
            // come after this loop or it would be hidden.
            for (int item = 5; item < 10; item++) {
               drawImage(g, this.itemImages[item], this.hudTop + 10 + 3, this.dialogY + rowOffset + 18 * (item - 5) - 38, 1);
            }

            drawImage(g, this.itemImages[actionIndex], this.hudTop + 10 + 3, this.dialogY + rowOffset + 18 * actionIndex - 38, 1);
            switch (actionIndex) {
               case 0:
                  setDrawColor(g, 16777215);
                  TextRenderer.drawText(g, "石化", this.hudTop + 78, this.dialogY + rowOffset - rowGap, 1);
                  TextRenderer.drawText(g, "一定时间内封", this.hudTop + 78, this.dialogY + rowOffset, 1);
                  TextRenderer.drawText(g, "印怪物活动", this.hudTop + 78, this.dialogY + rowOffset + rowGap, 1);
                  // Items 0..3 unlock at chapter 5 and item 4 at chapter 7. A non-zero coinBonus
                  // or mode 10 lifts the limit.
                  if (this.coinBonus != 0 || this.chapter >= 5 || this.mode == 10) {
                     // The number shown is timeLimit, but its x comes from the width of 500 +
                     // difficulty² × 500. For example, difficulty 2 gives 2500, four digits, so x
                     // = hudTop + (156 + 25) / 2 = hudTop + 90.
                     drawTinyNumber(
                             g,
                             this.timeLimit,
                             this.hudTop
                                     + (
                                     156 + (Integer.toString(500 + this.difficulty * this.difficulty * 500).length() * 6 + 1)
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
                             this.hudTop
                                     + (
                                     156
                                             + (Integer.toString(500 + this.difficulty * this.difficulty * 500).length() * 6 + 1)
                                     )
                                     / 2,
                             this.dialogY + rowOffset + rowGap * 2 + 10
                     );
                  } else {
                     setDrawColor(g, 16711680);
                     TextRenderer.drawText(g, "第5章后允许使用", this.hudTop + 78, this.dialogY + rowOffset + 8 + rowGap * 2, 1);
                  }
                  break;
               case 1:
                  setDrawColor(g, 16777215);
                  TextRenderer.drawText(g, "愤怒", this.hudTop + 78, this.dialogY + rowOffset - rowGap, 1);
                  TextRenderer.drawText(g, "一定时间内", this.hudTop + 78, this.dialogY + rowOffset, 1);
                  TextRenderer.drawText(g, "攻击力加倍", this.hudTop + 78, this.dialogY + rowOffset + rowGap, 1);
                  if (this.coinBonus != 0 || this.chapter >= 5 || this.mode == 10) {
                     drawTinyNumber(
                             g,
                             this.timeLimit,
                             this.hudTop
                                     + (
                                     156 + (Integer.toString(500 + this.difficulty * this.difficulty * 500).length() * 6 + 1)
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
                             this.hudTop
                                     + (
                                     156
                                             + (Integer.toString(500 + this.difficulty * this.difficulty * 500).length() * 6 + 1)
                                     )
                                     / 2,
                             this.dialogY + rowOffset + rowGap * 2 + 10
                     );
                  } else {
                     setDrawColor(g, 16711680);
                     TextRenderer.drawText(g, "第5章后允许使用", this.hudTop + 78, this.dialogY + rowOffset + 8 + rowGap * 2, 1);
                  }
                  break;
               case 2:
                  setDrawColor(g, 16777215);
                  TextRenderer.drawText(g, "盾牌", this.hudTop + 78, this.dialogY + rowOffset - rowGap, 1);
                  TextRenderer.drawText(g, "一定时间内", this.hudTop + 78, this.dialogY + rowOffset, 1);
                  TextRenderer.drawText(g, "塔不会被攻击", this.hudTop + 78, this.dialogY + rowOffset + rowGap, 1);
                  if (this.coinBonus != 0 || this.chapter >= 5 || this.mode == 10) {
                     drawTinyNumber(
                             g,
                             this.timeLimit,
                             this.hudTop
                                     + (
                                     156 + (Integer.toString(500 + this.difficulty * this.difficulty * 500).length() * 6 + 1)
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
                             this.hudTop
                                     + (
                                     156
                                             + (Integer.toString(500 + this.difficulty * this.difficulty * 500).length() * 6 + 1)
                                     )
                                     / 2,
                             this.dialogY + rowOffset + rowGap * 2 + 10
                     );
                  } else {
                     setDrawColor(g, 16711680);
                     TextRenderer.drawText(g, "第5章后允许使用", this.hudTop + 78, this.dialogY + rowOffset + 8 + rowGap * 2, 1);
                  }
                  break;
               case 3:
                  setDrawColor(g, 16777215);
                  // This description has four lines, so it starts one row higher than the others.
                  TextRenderer.drawText(g, "强势欲望", this.hudTop + 78, this.dialogY + rowOffset - rowGap * 2, 1);
                  TextRenderer.drawText(g, "一定时间内", this.hudTop + 78, this.dialogY + rowOffset - rowGap, 1);
                  TextRenderer.drawText(g, "消灭怪物获得", this.hudTop + 78, this.dialogY + rowOffset, 1);
                  TextRenderer.drawText(g, "3倍金币", this.hudTop + 78, this.dialogY + rowOffset + rowGap, 1);
                  if (this.coinBonus != 0 || this.chapter >= 5 || this.mode == 10) {
                     drawTinyNumber(
                             g,
                             this.timeLimit,
                             this.hudTop
                                     + (
                                     156 + (Integer.toString(500 + this.difficulty * this.difficulty * 500).length() * 6 + 1)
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
                             this.hudTop
                                     + (
                                     156
                                             + (Integer.toString(500 + this.difficulty * this.difficulty * 500).length() * 6 + 1)
                                     )
                                     / 2,
                             this.dialogY + rowOffset + rowGap * 2 + 10
                     );
                  } else {
                     setDrawColor(g, 16711680);
                     TextRenderer.drawText(g, "第5章后允许使用", this.hudTop + 78, this.dialogY + rowOffset + 8 + rowGap * 2, 1);
                  }
                  break;
               case 4:
                  drawClippedImage(g, this.hudSheet, 42, 97, 43, 29, this.hudTop + 56, this.dialogY + 35);
                  rowOffset = 70;
                  rowGap = 20;
                  setDrawColor(g, 16777215);
                  TextRenderer.drawText(g, "召唤", this.hudTop + 78, this.dialogY + rowOffset, 1);
                  TextRenderer.drawText(g, "流星火雨", this.hudTop + 78, this.dialogY + rowOffset + rowGap, 1);
                  if (this.coinBonus != 0 || this.chapter >= 7 || this.mode == 10) {
                     drawTinyNumber(
                             g,
                             this.timeLimit,
                             this.hudTop
                                     + (
                                     156 + (Integer.toString(500 + this.difficulty * this.difficulty * 500).length() * 6 + 1)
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
                             this.hudTop
                                     + (
                                     156
                                             + (Integer.toString(500 + this.difficulty * this.difficulty * 500).length() * 6 + 1)
                                     )
                                     / 2,
                             this.dialogY + rowOffset + rowGap * 2 + 10
                     );
                  } else {
                     setDrawColor(g, 16711680);
                     TextRenderer.drawText(g, "第7章后允许使用", this.hudTop + 78, this.dialogY + rowOffset + 8 + rowGap * 2, 1);
                  }
            }
            break;
         case 4:
            drawClippedImage(g, this.hudSheet, 0, 11, 26, 14, this.hudTop + 10 + 57, this.dialogY + 15);
            rowOffset = 50;
            rowGap = 20;
            // Menu rows are 20 px apart from dialogY + 50. The selected row uses colour 16767744
            // and the rest 16777215.
            if (actionIndex == 0) {
               setDrawColor(g, 16767744);
            } else {
               setDrawColor(g, 16777215);
            }

            TextRenderer.drawText(g, "继续游戏", this.hudTop + 78, this.dialogY + rowOffset, 1);
            if (actionIndex == 1) {
               setDrawColor(g, 16767744);
            } else {
               setDrawColor(g, 16777215);
            }

            // The label comes from soundNames[13 + toggleState], so toggleState must keep that
            // index inside the array. trim() drops any padding around the stored name.
            TextRenderer.drawText(g, "声音 " + soundNames[13 + this.toggleState].trim(), this.hudTop + 78, this.dialogY + rowOffset + rowGap, 1);
            if (actionIndex == 2) {
               setDrawColor(g, 16767744);
            } else {
               setDrawColor(g, 16777215);
            }

            TextRenderer.drawText(g, "帮助", this.hudTop + 78, this.dialogY + rowOffset + rowGap * 2, 1);
            if (actionIndex == 3) {
               setDrawColor(g, 16767744);
            } else {
               setDrawColor(g, 16777215);
            }

            TextRenderer.drawText(g, "主菜单", this.hudTop + 78, this.dialogY + rowOffset + rowGap * 3, 1);
      }
   }

   /**
    * End-of-level panel. Labels are drawn with anchor 8 at x = hudTop + 54 and values with anchor
    * 4 at x = hudTop + 74. Rows sit at dialogY + 50, 80 and 110.
    */
   public void paintResult(Graphics g) {
      drawPanelFrame(g, this.hudTop, this.dialogY, 156, 200, 0);
      drawTitleBar(g, this.hudTop - 1, this.dialogY, 159);
      setDrawColor(g, 16777215);
      TextRenderer.drawText(g, "结果", this.hudTop + 78, this.dialogY, 1);
      TextRenderer.drawText(g, "消灭:", this.hudTop + 104 - 50, this.dialogY + 50, 8);
      setDrawColor(g, 16767744);
      // The leading space pads the value away from its label.
      TextRenderer.drawText(g, " " + this.killCount, this.hudTop + 104 - 30, this.dialogY + 50, 4);
      setDrawColor(g, 16777215);
      TextRenderer.drawText(g, "逃跑:", this.hudTop + 104 - 50, this.dialogY + 80, 8);
      setDrawColor(g, 16767744);
      TextRenderer.drawText(g, " " + this.cursorRow, this.hudTop + 104 - 30, this.dialogY + 80, 4);
      setDrawColor(g, 16777215);
      TextRenderer.drawText(g, "报酬:", this.hudTop + 104 - 50, this.dialogY + 110, 8);
      setDrawColor(g, 16767744);
      TextRenderer.drawText(g, this.incomePerWave + " 金", this.hudTop + 104 - 30, this.dialogY + 110, 4);
   }

   /**
    * The help panel is 160 px wide from x 40, so x 120 is its centre. comboState picks the page:
    * 1..11 are text only, 12..19 add a picture, and any other value leaves only the empty frame.
    * helpText needs at least 19 pages, each with its title at index 0.
    */
   private void paintHelp(Graphics g) {
      drawPanelFrame(g, 40, this.dialogY, 160, 200, 0);
      setDrawColor(g, 16767744);
      switch (this.comboState) {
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
            TextRenderer.drawText(g, this.helpText[this.comboState - 1][0], 120, this.dialogY + 5, 1);
            setDrawColor(g, 16777215);

            for (int line = 1; line < this.helpText[this.comboState - 1].length; line++) {
               TextRenderer.drawText(g, this.helpText[this.comboState - 1][line], 120, this.dialogY + 15 + this.lineSpacing * line, 1);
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
            TextRenderer.drawText(g, this.helpText[this.comboState - 1][0], 120, this.dialogY + 5, 1);
            // icons[comboState - 12] needs 8 entries. Each is read as a sheet of 4 columns and 5
            // rows. Subtracting width / 8 (half a frame) centres the frame on x 120, and its y is
            // centred on dialogY + 28. For example, a 64x80 sheet gives a 16x16 frame at x 112, y
            // dialogY + 20.
            drawClippedImage(
                    g,
                    this.icons[this.comboState - 12],
                    0,
                    0,
                    this.icons[this.comboState - 12].getWidth() >> 2,
                    this.icons[this.comboState - 12].getHeight() / 5,
                    120 - this.icons[this.comboState - 12].getWidth() / 8,
                    this.dialogY + 20 + 8 - this.icons[this.comboState - 12].getHeight() / 5 / 2
            );
            setDrawColor(g, 16777215);

            for (int line = 1; line < this.helpText[this.comboState - 1].length; line++) {
               // Body text starts 22 px lower than on the text-only pages, to clear the picture.
               TextRenderer.drawText(g, this.helpText[this.comboState - 1][line], 120, this.dialogY + 37 + this.lineSpacing * line, 1);
            }
      }
   }
}
