import com.alcatelonetouchx.JavaMagicGameCanvas;

import java.io.InputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends JavaMagicGameCanvas implements Runnable, CommandListener,GameCallback {	

	boolean running=false;
	Graphics graphics;
	int frameDelay=50;
	int count=0;
	int MaxProcessTime=300;
	protected int homeX;
	protected int defaultScreen;
	public int gameMode;

	/**
	 * Static, so the value is shared by every GameScreen instance.
	 */
	private static int dialogType;

	public final static int EDITOR=1;

	InputStream dataStream;
	int menuIndex;
	Command backCommand;
	int hudMid;
	private int viewHeight;
	String firstPixelHex;
	private int loadProgress;
	private int animFrame3;
	private int flashPhase;
	private int digitIndex;
	private boolean dragging;
	private int messageDuration;
	/** 确认状态 */
	private boolean confirmPending;
	/** 单位图标序列 */
	private Image[] icons;

	// 图片

	/** HUD 图形条 */
	private Image hudSheet;

	/** 特效图集 */
	private Image[] effectImages;
	/** 数字图集 */
	private Image digitSheet;
	/** 背景图 */
	Image background;
	private String[] levelNames;

	// 游戏数据

	private int coinBonus;
	private int cityHpMax;
	private int cityHp;
	private int gold;
	private int currentScore;
	/** 挑战模式分数 */
	private int bestScore;
	/** 剧情关卡索引 */
	private int stageIndex;
	/** 挑战模式关卡索引 */
	private int endlessIndex;
	private int targetStage;
	private int mode;
	private int battleSubMode;
	private int[][] unitStats;
	/** 关卡数据 */
	private int[][] levelData;
	int animTick;
	private boolean bossFlag;
	private boolean hasWater;
	private boolean bossSpawned;
	private boolean alternateEffect;
	private boolean eliteFlag;
	private boolean bonusWon;
	private int offsetX;
	private int offsetY;
	private int cursorY;
	private int animating;
	private Image statusSheet;
	private int digitCount;
	private int flashIndex;
	private boolean buildMode;
	private int comboState;
	private int tutorialStep;
	private int toggleState;
	private int chapter;
	/** 画面 */
	public void paint2(javax.microedition.lcdui.Graphics g) {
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
			if (animating > 0) {
				// animating is 1-based, and 0 means no unit is selected.
				drawUnitPreview(g, animating-1);
			}

			drawHeader(g);
			drawStatusBar(g);
			if(animating!=0)drawLevelCard(g);
			if(dialogType==8)drawUpgradePanel(g);


			if(dialogType==7)drawDialog(g);
			if (confirmPending) {
				drawConfirmDialog(g);
			}
			if(buildMode){
				paintResult(g);
			}
			if (comboState > 0) {
				paintHelp(g);
			}
			if(dragging)drawStatusBar(g,messageDuration);
			if(tutorialStep > 0){


				drawPanel(g);
				// Counts paints, so the panel shows for 20 frames when started at 1. Then the
				// first matching levelData column (3, then 7, then 6 > 4) picks the key event.
				tutorialStep++;
				if(tutorialStep == 21){

					tutorialStep = 0;
					updateIcon();
					spawnUnits();
					setScreenStates(homeX,defaultScreen);

					setState(16,2);
					if(levelData[stage-1][3] == 1){
						if(toggleState == 0) {
							handleKeyInput(5,1000);
							return ;
						}
					}
					else if(levelData[stage-1][7] == 1){
						if(toggleState == 0){
							handleKeyInput(4,1000);
							return ;
						}
					}
					else if(levelData[stage-1][6] > 4){
						if(toggleState == 0){
							handleKeyInput(3,1000);
							return ;
						}
					}
					else {
						if(toggleState == 0){
							handleKeyInput(2,1000);
							return ;
						}
					}


				}
			}


			break;
		case 2:
			drawMap(g);
			paintEntities(g);
			drawEnemies(g);
			if (bossFlag) paintPickups(g);
			drawCursorCell(g);
			if(animating>0) drawUnitPreview(g, animating-1);
			drawHeader(g);
			drawStatusBar(g);
			if(animating!=0)drawLevelCard(g);
			if(dialogType==8)drawUpgradePanel(g);
			if(dialogType==7)drawDialog(g);
			else drawPieceIcon(g);

			if (dragging) {
				drawStatusBar(g,messageDuration);
			}
			if (confirmPending) {
				drawConfirmDialog(g);
			}
			break;
		case 3://通关结算

			paintFill(g, 0);//背景色

			switch (coinBonus) {
			case 0:
				switch(animFrame3) {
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

				// Lines appear one after another as animFrame3 passes 2, 5 and 7.
				if(animFrame3>2) {

					setDrawColor(g, 0xffffff);
					if (mode != 10) {
						TextUtil.drawText(g,(chapter - 1) + " 章" + " 通过!", 120, 100, Graphics.HCENTER );
					} else {
						TextUtil.drawText(g,"挑战模式通关!", 120, 105, Graphics.HCENTER );
					}
				}
				if(animFrame3>5) {
					setDrawColor(g, 0xffffff);
					TextUtil.drawText(g,"得分: ", 120, 140, Graphics.RIGHT );
					setDrawColor(g, 0xffde00);
					if (mode != 10) {
						TextUtil.drawText(g,currentScore + "", 120, 140, Graphics.LEFT );
					} else {
						TextUtil.drawText(g,bestScore+"", 120, 140, Graphics.LEFT );
					}
				}
				if(animFrame3>7) {
					setDrawColor(g, 0xffffff);
					TextUtil.drawText(g,"资金: ", 120, 163, Graphics.RIGHT );
					setDrawColor(g, 0xffde00);
					TextUtil.drawText(g,gold + "", 120, 163, Graphics.LEFT );
				}

				if(bonusWon&&animFrame3>10) {
					setDrawColor(g, 0xffde00);
					setDrawColor(g, 0xffffff);
					return;
				}
				break;
			case 1:
				switch(animFrame3) {

				// This default always returns, so case 1 never falls into the outer default.
				default:
					if(animFrame3>2) {

						setDrawColor(g, 0xffffff);
						switch (battleSubMode) {

							case 0:
								TextUtil.drawText(g,"情景模式地图", 120, 130, Graphics.HCENTER );
								break;
							case 1:
								TextUtil.drawText(g,"挑战模式地图", 120, 130, Graphics.HCENTER );
								break;
							case 2:
								TextUtil.drawText(g,"使用地图", 120, 130, Graphics.HCENTER );
								break;
							default:
								break;
						}

					}
					if(animFrame3>5) {
						if (mode != 10) {
							TextUtil.drawText(g,"得分:" + currentScore,
									120, 175, Graphics.HCENTER );
						} else {
							TextUtil.drawText(g,"得分:" + bestScore,
									120, 175, Graphics.HCENTER );
						}
					}
					if(animFrame3>7) {
						TextUtil.drawText(g,"金 : " + gold, 120, 190, Graphics.HCENTER );
					}
					return;
				}
			default:
				break;
			}
			return;
		case 4:
			paintFade(g, 0x910000);// 遮罩，深红色
			drawOutlinedText(g,"游戏结束!", 0xffffff, 0, 120,145, Graphics.HCENTER);
			drawOutlinedText(g,"是否重试?", 0xffffff, 0, 120, 167, Graphics.HCENTER);
			break;
		default:
			break;
		}
	}

	public void drawPieceIcon(Graphics g) {

		// Each effect owns six consecutive frameRects rows: 0-5, 6-11, 12-17 and 18-23 for
		// effectImages 0 to 3. The frame is centred on (120,160), and the first true flag wins.
		int zz=(animTick%6);
		if(!bossFlag){
			if(bossSpawned){
				drawClippedImage(g, effectImages[0], GameCallback.frameRects[zz][0],
						GameCallback.frameRects[zz][1],
						GameCallback.frameRects[zz][2],
						GameCallback.frameRects[zz][3], 120-GameCallback.frameRects[zz][2]/2, 160-GameCallback.frameRects[zz][3]/2);
			}
			else if(this.hasWater){
				zz+=12;
				drawClippedImage(g, effectImages[2], GameCallback.frameRects[zz][0],
						GameCallback.frameRects[zz][1],
						GameCallback.frameRects[zz][2],
						GameCallback.frameRects[zz][3], 120-GameCallback.frameRects[zz][2]/2, 160-GameCallback.frameRects[zz][3]/2);
			} else if(this.alternateEffect){
				zz+=6;
				drawClippedImage(g, effectImages[1], GameCallback.frameRects[zz][0],
						GameCallback.frameRects[zz][1],
						GameCallback.frameRects[zz][2],
						GameCallback.frameRects[zz][3], 120-GameCallback.frameRects[zz][2]/2, 160-GameCallback.frameRects[zz][3]/2);
			} else if(this.eliteFlag) {
				zz+=18;
				drawClippedImage(g, effectImages[3], GameCallback.frameRects[zz][0],
						GameCallback.frameRects[zz][1],
						GameCallback.frameRects[zz][2],
						GameCallback.frameRects[zz][3], 120-GameCallback.frameRects[zz][2]/2, 160-GameCallback.frameRects[zz][3]/2);
			}
		}

	}
	public void drawSubmitPrompt(Graphics g) {
		paintFade(g, 0x910000);// 遮罩，深红色

		drawOutlinedText(g,"サーバにスコアを送信します。", 0xffffff, 0, 120,145, Graphics.HCENTER);
		drawOutlinedText(g,"よろしいですか？", 0xffffff, 0, 120, 160, Graphics.HCENTER);
	}
	public void drawConnecting(Graphics g) {
		paintFade(g, 0x910000);// 遮罩，深红色

		paintFade(g, 0);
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
		drawImageAt(g, background, 0, 0, Graphics.LEFT);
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
					42 *((animFrame3&15)>>3), 0, 42, 30, offsetX + 188, 14);
		} else if (cityHp > cityHpMax / 3) {
			drawClippedImage(g, statusSheet,
					42 * ((animFrame3&7) >>2), 30, 42, 30, offsetX + 188, 14);
		} else {
			drawClippedImage(g, statusSheet, 42 * (animFrame3&1),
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
	private Image recolorImage(Image source, int colorMask) {
		int imgW = source.getWidth();
		int imgH = source.getHeight();
		int[] pixels = new int[imgW * imgH];
		source.getRGB(pixels, 0, imgW, 0, 0, imgW, imgH);
		// Reads pixels[0] unconditionally, so the source image must be at least 1x1.
		firstPixelHex = Integer.toHexString(pixels[0]);

		for (int i = 0; i < pixels.length; i++) {
			// Pixels with any nonzero alpha become fully opaque colorMask, except the exact value
			// 0xFF200000 (-14680064). Fully transparent pixels stay transparent because the image
			// is rebuilt with alpha processing on.
			if ((pixels[i] & 0xff000000) != 0x00000000
					&& pixels[i] != -14680064)
				pixels[i] = colorMask | 0xff000000;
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

	public void drawLevelCard(Graphics g) {
		// The card goes at the bottom of the view when cursorY is below 10, otherwise at the top.
		if(cursorY<10)flashIndex=offsetY+viewHeight-52;
		else flashIndex=offsetY+2;
		drawPanelFrame(g,60, flashIndex, 120, 65,0x4B4B4B);
		setDrawColor(g, 0x000000);
		fillRoundRect(g, 65, flashIndex+7, 26, 26, 4, 4);
		// Takes the top-left cell of a 4x5 icon grid and centres it on (78, flashIndex + 20), the
		// middle of the 26x26 box.
		drawClippedImage(g, icons[animating-1],
				0,
				0, icons[animating-1].getWidth()>>2,icons[animating-1].getHeight()/5,78-icons[animating-1].getWidth()/8 , flashIndex+7+13-(icons[animating-1].getHeight()/5/2));
		setDrawColor(g, 0xffffff);
		TextUtil.drawText(g,levelNames[animating-1],
				94, flashIndex+4, Graphics.LEFT);

		drawClippedImage(g, hudSheet, 36, 126, 26, 14,122, flashIndex+22);
		// Adding length * 6 offsets the right-to-left drawer so the number starts near x 155.
		drawMicroNumber(g, unitStats[animating-1][7], 155+Integer.toString(unitStats[animating-1][7]).length()*6, flashIndex+24);


		drawTinyNumber(g, unitStats[animating-1][1],  94+Integer.toString(unitStats[animating-1][1]).length()*6,flashIndex+24);
		// The icon is placed right after the number drawn above, using the same length-based x.
		drawClippedImage(g,hudSheet ,77,53,14, 13,   94+Integer.toString(unitStats[animating-1][1]).length()*6, flashIndex+20+ 2);





		setDrawColor(g, 0xffdb00);
		// Only values 0, 1 and 2 print a target label.
		switch(unitStats[animating-1][23]){case 0:
			TextUtil.drawText(g,"只对地", 94, flashIndex+20+15, Graphics.LEFT);
			break;
		case 1:
			TextUtil.drawText(g,"只对空", 94, flashIndex+20+15, Graphics.LEFT);
			break;
		case 2:
			TextUtil.drawText(g,"空+地", 94, flashIndex+20+15, Graphics.LEFT);
			break;
		default:
			break;
		}


		drawClippedImage(g,hudSheet,58,0, 20, 11,  65, flashIndex+49 );

		drawClippedImage(g,hudSheet,80 ,26, 20, 11, 155,  flashIndex+49);

	}

}
