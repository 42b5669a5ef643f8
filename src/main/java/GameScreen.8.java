import com.alcatelonetouchx.JavaMagicGameCanvas;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends JavaMagicGameCanvas implements Runnable, CommandListener, GameCallback {

	boolean running = false;
	int frameDelay = 50;
	int selectedIndex = -1;
	int hudOffset = 0;
	Image bufferImage;
	String message = "";
	protected int delay;
	public int delayFrames;
	public int gameMode;
	public String[][] labels;
	private static int subMenuIndex;
	private static int dialogType;
	//对话框类型
	public static final int MAX_LEVEL = 9;
	private int loadProgress;
	private Image backgroundImage3;
	private Image imgMenuSet;
	private int capacity;
	//地图数量
	private int frameCount;
	private int saveResult;
	private int animFrame3;
	private Image backgroundImage2;
	//地图象型
	private Image[] iconImages;
	private int buildingMode;
	private int[][] grid;
	private int coinBonus;
	private int subState;
	private int bulletSpeed;
	private int activeEntityCount;
	private int cursorRow2;
	private int mode;
	private int battleSubMode;
	private int[][] levelData2;
	private int anchorX;
	private int anchorY;
	private int comboCount2;
	private int comboTimer;
	private int spawnDirection;
	private boolean flagEnabled;
	private int offsetX;
	//地图位置
	private int offsetY;
	//地图位置
	private int boardX;
	private int boardY;
	private int cameraX,
			cameraY;
	private int cursorX,
			cursorY;
	private int dialogY;
	//对话框动态位置
	Enemy[] enemies;
	//汽车对象
	private int clearedCount;
	private int bestLevel;
	private int mapState;

	public void onInit() {
	}

	public void paintMenu(Graphics g) {
		paintFade(g, 145 << 16);
		drawImageAt(g, backgroundImage3, 0, 0, Graphics.LEFT);
		drawPanel(g, 14, 120, 212, 190, "");
		drawOutlinedText(g, "", 0xffffff, 0, 225, 120, 40);
		//底栏按钮
		for (int i = 0; i < 2; i++) {
			if (subMenuIndex == i) {
				setDrawColor(g, 0x000000);
				g.fillRect(17, 175 + 40 * i, 206, 12);
				// animFrame3 % 3 picks one of three 18-pixel cursor frames.
				drawClippedImage(g, imgMenuSet, 18 * (animFrame3 % 3), 26, 18, 28, 18, 159 + 40 * i);
				// Option 0 is greyed while mapState is 0, and option 1 is greyed until
				// clearedCount reaches 1.
				if ((i == 0 && mapState == 0) || (i == 1 && clearedCount < 1)) {
					drawOutlinedText(g, texts[9 + i].trim(), 0x666666, 0, 120, 175 + 40 * i, 1);
				}
				else {
					drawOutlinedText(g, texts[9 + i].trim(), 0xffdb00, 0, 120, 175 + 40 * i, 1);
				}
			}
			else {
				if ((i == 0 && mapState == 0) || (i == 1 && clearedCount < 1)) {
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
			TextPainter.drawText(g, "＜没有地图＞", 120, dialogY + 1 * 4 + 1, 1);
			setDrawColor(g, 0xffffff);
			TextPainter.drawText(g, "没有可以使用", 120, dialogY + 27, 1);
			TextPainter.drawText(g, "的地图。完成", 120, dialogY + 9 * 4 + 3, 1);
			TextPainter.drawText(g, "＜情节模式＞来", 120, dialogY + 51, 1);
			TextPainter.drawText(g, "开启地图。", 120, dialogY + 63, 1);
			TextPainter.drawText(g, "", 120, dialogY + 75, 1);
		}

		//记录更新
		if (dialogType == 6) {
			drawPanelFrame(g, 60, dialogY, 120, 200, 0);
			setDrawColor(g, 0xffdb00);
			TextPainter.drawText(g, "＜记录更新＞", 120, dialogY + 1 * 4 + 1, 1);
			setDrawColor(g, 0xffffff);
			TextPainter.drawText(g, "选择新游戏", 120, dialogY + 27, 1);
			TextPainter.drawText(g, "将会覆盖你", 120, dialogY + 39, 1);
			TextPainter.drawText(g, "的记录", 120, dialogY + 51, 1);
		}
	}

	public void handleKey2(int Key) {
		// A key is accepted only after more than 5 update() calls since the last accepted key.
		// update() increments frameCount.
		if (frameCount > 5) {
			frameCount = 0;
			switch (Key) {
			case -6:
			case -5:
			case Canvas.KEY_NUM5:
				coinBonus = 1;
				battleSubMode = battleSubMode;
				mode = mode;
				subState = 0;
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
				if (capacity > 0) {
					battleSubMode = (battleSubMode + 1) % 3;
					// When bestLevel is 0, the row index is advanced a second time.
					if (bestLevel == 0) {
						battleSubMode = (battleSubMode + 1) % 3;
					}
				}
				else {
					battleSubMode = (battleSubMode + 1) % 2;
					if (bestLevel == 0) {
						battleSubMode = (battleSubMode + 1) % 2;
					}
				}
				switch (battleSubMode) {
				case 0:
					// Switching rows can leave mode past the new row's count, so it falls back to
					// the first entry.
					mode = (mode <= clearedCount) ? mode : 0;
					break;
				case 1:
					mode = (mode <= bestLevel) ? mode : 0;
					break;
				case 2:
					mode = (capacity > mode) ? mode : 0;
					break;
				}
				setProgress(10);
				if (battleSubMode < 2) {
					loadMap(battleSubMode, mode);
				}
				else {
					resetSlot(mode);
				}
				setProgress(20);
				updateIcon();
				setProgress(30);
				createMapBuffer(buildingMode);
				setProgress(95);
				spawnVehicles();
				setProgress(100);
				return;
			case Canvas.KEY_NUM2:
				//上移
			case -1:
				setProgress(5);
				activeEntityCount = 0;
				if (capacity > 0) {
					// Adding 2 modulo 3 steps back by one row, so row 0 goes to row 2. With only
					// two rows, adding 1 modulo 2 is the same step.
					battleSubMode = (battleSubMode + 2) % 3;
					if (bestLevel == 0) {
						battleSubMode = (battleSubMode + 2) % 3;
					}
				}
				else {
					battleSubMode = (battleSubMode + 1) % 2;
					if (bestLevel == 0) {
						battleSubMode = (battleSubMode + 1) % 2;
					}
				}
				switch (battleSubMode) {
				case 0:
					mode = (mode <= clearedCount) ? mode : 0;
					break;
				case 1:
					mode = (mode <= bestLevel) ? mode : 0;
					break;
				case 2:
					mode = (capacity > mode) ? mode : 0;
					break;
				}
				setProgress(10);
				if (battleSubMode < 2) {
					loadMap(battleSubMode, mode);
				}
				else {
					resetSlot(mode);
				}
				setProgress(20);
				updateIcon();
				setProgress(30);
				createMapBuffer(buildingMode);
				setProgress(95);
				spawnVehicles();
				setProgress(100);
				return;

			case Canvas.KEY_NUM6:
				//右移
			case -4:

				setProgress(5);
				activeEntityCount = 0;

				switch (battleSubMode) {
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
					mode = (mode + 1) % Math.min(capacity, MAX_LEVEL + 1);
					break;
				}
				setProgress(10);
				if (battleSubMode < 2) {
					loadMap(battleSubMode, mode);
				}
				else {
					resetSlot(mode);
				}
				setProgress(20);
				updateIcon();
				setProgress(30);
				createMapBuffer(buildingMode);
				setProgress(95);
				spawnVehicles();

				setProgress(100);
				return;
			case Canvas.KEY_NUM4:
				//左移
			case -3:
				setProgress(5);
				activeEntityCount = 0;

				switch (battleSubMode) {
				case 0:
					// Adding n - 1 before the modulo steps back without going negative. With n =
					// 4, mode 0 becomes 3.
					mode = (mode + Math.min(clearedCount, MAX_LEVEL + 1) - 1) % Math.min(clearedCount, MAX_LEVEL + 1);
					break;
				case 1:
					mode = (mode + Math.min(bestLevel, MAX_LEVEL + 1) - 1) % Math.min(bestLevel, MAX_LEVEL + 1);
					break;
				case 2:
					mode = (mode + Math.min(capacity, MAX_LEVEL + 1) - 1) % Math.min(capacity, MAX_LEVEL + 1);
					break;
				}
				setProgress(10);
				if (battleSubMode < 2) {
					loadMap(battleSubMode, mode);
				}
				else {
					resetSlot(mode);
				}
				setProgress(20);
				updateIcon();
				setProgress(30);
				createMapBuffer(buildingMode);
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

	public void update() {
		frameCount++;

		moveVehicles();
	}

	public void paintMapSelect(Graphics g) {
		paintFade(g, 145 << 16);
		// The board preview replaces the loading bar only once loadProgress reaches 100.
		if (backgroundImage2 != null && loadProgress >= 100) {
			drawImageAt(g, backgroundImage2, boardX, boardY, Graphics.LEFT);
			paintVehicles(g);
		}
		else {
			setDrawColor(g, 0x000000);
			// The board is a square of buildingMode * 20 pixels.
			g.fillRect(boardX, boardY, buildingMode * 20, buildingMode * 20);
			drawText(g, "ローディング", boardX + buildingMode * 10, boardY + buildingMode * 10 - 10, 1);
			setDrawColor(g, 0xffdb52);
			g.drawLine(65, boardY + buildingMode * 10 + 15, 175, boardY + buildingMode * 10 + 15);
			g.drawLine(65, boardY + buildingMode * 10 + 21, 175, boardY + buildingMode * 10 + 21);
			g.drawLine(64, boardY + buildingMode * 10 + 16, 64, boardY + buildingMode * 10 + 20);
			g.drawLine(176, boardY + buildingMode * 10 + 16, 176, boardY + buildingMode * 10 + 20);
			setDrawColor(g, 14352384);
			// The bar fills 109 pixels at 100; for example, loadProgress 50 gives 54 pixels.
			g.fillRect(66, boardY + buildingMode * 10 + 17, 109 * loadProgress / 100, 3);
		}
		setDrawColor(g, 0x808080);
		g.drawRect(boardX - 2, boardY - 2, buildingMode * 20 + 3, buildingMode * 20 + 3);
		setDrawColor(g, 0x000000);
		g.drawRect(boardX - 1, boardY - 1, buildingMode * 20 + 1, buildingMode * 20 + 1);

		setDrawColor(g, 0x910000);
		drawButton(g, 0x000000, 0, 240, "选择地图");
		//底栏系统
		switch (battleSubMode) {
		case 0:
			drawOutlinedText(g, "没有情景", 0xffdb00, 0, 72, boardY + buildingMode * 20 + 5, 4);
			drawOutlinedText(g, "地图" + (mode + 1), 0xffffff, 0, 132, boardY + buildingMode * 20 + 5, 4);
			break;
		case 1:
			drawOutlinedText(g, "没有自定", 0xffdb00, 0, 66, boardY + buildingMode * 20 + 5, 4);
			drawOutlinedText(g, "义地图" + (mode + 1), 0xffffff, 0, 132, boardY + buildingMode * 20 + 5, 4);
			break;
		case 2:
			drawOutlinedText(g, "不能使用", 0xffdb00, 0, 78, boardY + buildingMode * 20 + 5, 4);
			drawOutlinedText(g, "地图" + (mode + 1), 0xffffff, 0, 126, boardY + buildingMode * 20 + 5, 4);
			break;
		}
		int index;
		for (index = 0; index < 10; index++) {
			// Three rows of 10 slots start at ((buildingMode * 2) / 3) * 20 below the board;
			// buildingMode 9 gives 120. A slot is filled green when its index is below that row's
			// count.
			drawClippedImage(g, imgMenuSet, 0 + 26, 0, 18, 18, 20 + 20 * index, boardY + ((buildingMode << 1) / 3) * 20 + 20);
			if (clearedCount > index) {
				setDrawColor(g, 0x006600);
				g.fillRect(20 + 20 * index + 4, boardY + ((buildingMode << 1) / 3) * 20 + 24, 10, 10);
			}
		}
		for (index = 0; index < 10; index++) {

			drawClippedImage(g, imgMenuSet, 44, 0, 18, 18, 20 + 20 * index, boardY + ((buildingMode << 1) / 3) * 20 + 40);
			if (bestLevel > index) {
				setDrawColor(g, 0x006600);
				g.fillRect(20 + 20 * index + 4, boardY + ((buildingMode << 1) / 3) * 20 + 44, 10, 10);
			}
		}
		for (index = 0; index < 10; index++) {
			drawClippedImage(g, imgMenuSet, 0 + 62, 0, 18, 18, 20 + 20 * index, boardY + ((buildingMode << 1) / 3) * 20 + 60);

			if (capacity > index) {
				setDrawColor(g, 0x006600);
				g.fillRect(20 + 20 * index + 4, boardY + ((buildingMode << 1) / 3) * 20 + 64, 10, 10);
			}
		}
		// The 22x22 cursor sits 2 pixels outside the 18x18 slot picked by mode and battleSubMode.
		drawClippedImage(
				g,
				imgMenuSet,
				54, 18,
				22, 22,
				18 + 20 * mode, boardY + ((buildingMode << 1) / 3) * 20 + 18 + 20 * battleSubMode);
	}

	private void paintVehicles(Graphics g) {
		setClipRect(g, boardX, boardY, buildingMode * 20, buildingMode * 20);
		for (int i = 0; i < activeEntityCount; i++) {
			// Vehicles are drawn only when phase > 0 and the sprite overlaps 0..320 on both axes.
			if ((enemies[i].pixelX + enemies[i].offsetX + enemies[i].halfSize > 0)
					&& (enemies[i].pixelX + enemies[i].offsetX - enemies[i].halfSize < 320)
					&& (enemies[i].pixelY + enemies[i].offsetY + enemies[i].halfSize > 0)
					&& (enemies[i].pixelY + enemies[i].offsetY - enemies[i].halfSize < 320)
					&& enemies[i].phase > 0) {
				int I = -1;

				// sprite sheet column for each heading
				switch (enemies[i].heading) {
				case 0:
					I = 1;
					break;
				case 1:
					I = 3;
					break;
				case 2:
					I = 2;
					break;
				case 3:
					I = 0;
					break;
				}

				int frame;
				// An odd levelData2[bulletSpeed][4] halves the animation rate. Frame 3 is folded
				// back to 1, so the cycle runs 0, 1, 2, 1.
				frame = (animFrame3 + enemies[i].offsetX) / (1 + (levelData2[bulletSpeed][4] % 2)) % 4;
				if (frame >= 3) {
					frame = 1;
				}
				switch (enemies[i].heading) {
				case 0:
					drawClippedImage(
							g,
							iconImages[0],
							6 * frame * iconImages[0].getWidth() / 36 + iconImages[0].getWidth() * I / 2, 0,
							iconImages[0].getWidth() / 6, iconImages[0].getHeight() / 2,
							cameraX + offsetX + threeQuarters(enemies[i].pixelX + enemies[i].offsetX) - iconImages[0].getWidth() / 12,
							cameraY + offsetY + threeQuarters(enemies[i].pixelY + enemies[i].offsetY) - iconImages[0].getHeight() / 2 + 5 - 30);
					break;
				case 1:
					// Headings 1 and 2 use the bottom row; I - 2 maps I = 3 to the right half and
					// I = 2 to the left half.
					drawClippedImage(
							g,
							iconImages[0],
							6 * frame * iconImages[0].getWidth() / 36 + iconImages[0].getWidth() * (I - 2) / 2, 6 * iconImages[0].getHeight() / 12,
							iconImages[0].getWidth() / 6, iconImages[0].getHeight() / 2,
							cameraX + offsetX + threeQuarters(enemies[i].pixelX + enemies[i].offsetX) - iconImages[0].getWidth() / 12,
							cameraY + offsetY + threeQuarters(enemies[i].pixelY + enemies[i].offsetY) - iconImages[0].getHeight() / 2 + 5 - 30);
					break;
				case 2:
					drawClippedImage(
							g,
							iconImages[0],
							6 * frame * iconImages[0].getWidth() / 36 + iconImages[0].getWidth() * (I - 2) / 2, 6 * iconImages[0].getHeight() / 12,
							iconImages[0].getWidth() / 6, iconImages[0].getHeight() / 2,
							cameraX + offsetX + threeQuarters(enemies[i].pixelX + enemies[i].offsetX) - iconImages[0].getWidth() / 12,
							cameraY + offsetY + threeQuarters(enemies[i].pixelY + enemies[i].offsetY) - iconImages[0].getHeight() / 2 + 5 - 30);
					break;
				case 3:
					drawClippedImage(
							g,
							iconImages[0],
							6 * frame * iconImages[0].getWidth() / 36 + iconImages[0].getWidth() * I / 2, 0,
							iconImages[0].getWidth() / 6, iconImages[0].getHeight() / 2,
							cameraX + offsetX + threeQuarters(enemies[i].pixelX + enemies[i].offsetX) - iconImages[0].getWidth() / 12,
							cameraY + offsetY + threeQuarters(enemies[i].pixelY + enemies[i].offsetY) - iconImages[0].getHeight() / 2 + 5 - 30);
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
		cursorRow2 = 10;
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
			setSpriteFields(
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
			int a = enemies[i].steps;
			for (int b = 0; b < a; b++) {
				// Only phase 0 and 1 move; phase 3 and above stay in place.
				if (enemies[i].phase < 2) {
					checkTarget(i);
					switch (enemies[i].heading) {
					case 0:
						enemies[i].pixelY++;
						if ((enemies[i].pixelY & 15) == 0) {
							// Turns are only tested on a 16-pixel tile boundary. These guards keep
							// every grid index used below within 0..19.
							if (enemies[i].phase > 0 && enemies[i].pixelX >> 4 > 0 && enemies[i].pixelY >> 4 > 0 && enemies[i].pixelY >> 4 < 19) {
								// Cells above 11 block movement and cells below 12 are open. When
								// a blocked cell lies ahead, the vehicle turns toward a side whose
								// two cells are both open. If both sides are open, the later check
								// wins, so heading 1 overrides heading 3 here.
								if (grid[(enemies[i].pixelX >> 4) - 1][(enemies[i].pixelY >> 4) + 1] > 11 || grid[(enemies[i].pixelX >> 4)][(enemies[i].pixelY >> 4) + 1] > 11) {
									if (enemies[i].pixelX >> 4 > 1) {
										if (grid[(enemies[i].pixelX >> 4) - 2][(enemies[i].pixelY >> 4) - 1] < 12 && grid[(enemies[i].pixelX >> 4) - 2][(enemies[i].pixelY >> 4)] < 12) {
											enemies[i].heading = 3;
										}
									}
									if (enemies[i].pixelX >> 4 < 19) {
										if (grid[(enemies[i].pixelX >> 4) + 1][(enemies[i].pixelY >> 4) - 1] < 12 && grid[(enemies[i].pixelX >> 4) + 1][(enemies[i].pixelY >> 4)] < 12) {
											enemies[i].heading = 1;
										}
									}
								}
							}
						}
						break;
					case 1:
						enemies[i].pixelX++;
						if ((enemies[i].pixelX & 15) == 0) {
							if (enemies[i].phase > 0 && enemies[i].pixelX >> 4 > 1 && enemies[i].pixelY >> 4 > 0 && enemies[i].pixelX >> 4 < 19) {
								if (grid[(enemies[i].pixelX >> 4) + 1][(enemies[i].pixelY >> 4) - 1] > 11 || grid[(enemies[i].pixelX >> 4) + 1][(enemies[i].pixelY >> 4)] > 11) {

									if (enemies[i].pixelY >> 4 < 19) {
										if (grid[(enemies[i].pixelX >> 4) - 1][(enemies[i].pixelY >> 4) + 1] < 12 && grid[(enemies[i].pixelX >> 4)][(enemies[i].pixelY >> 4) + 1] < 12) {
											enemies[i].heading = 0;
										}
									}
									if (enemies[i].pixelY >> 4 > 1) {
										if (grid[(enemies[i].pixelX >> 4) - 1][(enemies[i].pixelY >> 4) - 2] < 12 && grid[(enemies[i].pixelX >> 4)][(enemies[i].pixelY >> 4) - 2] < 12) {
											enemies[i].heading = 2;
										}
									}
								}
							}
						}
						break;
					case 2:
						enemies[i].pixelY--;
						if ((enemies[i].pixelY & 15) == 0) {
							if (enemies[i].phase > 0 && enemies[i].pixelX >> 4 > 0 && enemies[i].pixelY >> 4 > 1 && enemies[i].pixelY >> 4 < 20) {
								if (grid[(enemies[i].pixelX >> 4) - 1][(enemies[i].pixelY >> 4) - 2] > 11 || grid[(enemies[i].pixelX >> 4)][(enemies[i].pixelY >> 4) - 2] > 11) {
									if (enemies[i].pixelX >> 4 > 1) {
										if (grid[(enemies[i].pixelX >> 4) - 2][(enemies[i].pixelY >> 4) - 1] < 12 && grid[(enemies[i].pixelX >> 4) - 2][(enemies[i].pixelY >> 4)] < 12) {
											enemies[i].heading = 3;
										}
									}
									if (enemies[i].pixelX >> 4 < 19) {
										if (grid[(enemies[i].pixelX >> 4) + 1][(enemies[i].pixelY >> 4) - 1] < 12 && grid[(enemies[i].pixelX >> 4) + 1][(enemies[i].pixelY >> 4)] < 12) {
											enemies[i].heading = 1;
										}
									}
								}
							}
						}
						break;
					case 3:
						enemies[i].pixelX--;
						if ((enemies[i].pixelX & 15) == 0) {
							if (enemies[i].phase > 0 && enemies[i].pixelX >> 4 > 1 && enemies[i].pixelY >> 4 > 0 && enemies[i].pixelX >> 4 < 20) {
								if (grid[(enemies[i].pixelX >> 4) - 2][(enemies[i].pixelY >> 4) - 1] > 11 || grid[(enemies[i].pixelX >> 4) - 2][(enemies[i].pixelY >> 4)] > 11) {

									if (enemies[i].pixelY - 16 >> 4 < 19) {
										if (grid[(enemies[i].pixelX >> 4) - 1][(enemies[i].pixelY >> 4) + 1] < 12 && grid[(enemies[i].pixelX >> 4)][(enemies[i].pixelY >> 4) + 1] < 12) {
											enemies[i].heading = 0;
										}
									}
									if (enemies[i].pixelY >> 4 > 1) {
										if (grid[(enemies[i].pixelX >> 4) - 1][(enemies[i].pixelY >> 4) - 2] < 12 && grid[(enemies[i].pixelX >> 4)][(enemies[i].pixelY >> 4) - 2] < 12) {
											enemies[i].heading = 2;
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
			if (enemies[i].phase > 2) {
				enemies[i].phase++;
			}
		}
		if (enemies[0].phase > 30) {
			spawnVehicles();
		}
	}

	private void checkTarget(int i) {
		// A vehicle in phase 0 becomes visible and active when it reaches the anchor.
		if (enemies[i].pixelX == anchorX
				&& enemies[i].pixelY == anchorY
				&& enemies[i].phase == 0) {
			enemies[i].phase = 1;
		}
		if (enemies[i].pixelX == comboCount2
				&& enemies[i].pixelY == comboTimer) {
			// With flagEnabled the vehicle loops back to the anchor and its spawn heading;
			// otherwise it stops in phase 3.
			if (flagEnabled) {
				enemies[i].phase = 1;
				enemies[i].pixelX = anchorX;
				enemies[i].pixelY = anchorY;
				enemies[i].heading = spawnDirection;
			}
			else {
				enemies[i].phase = 3;
			}
		}
	}

	private void updateCellBlock() {
		//更改地图的可行通道矩阵数据
		if (saveResult == 1) {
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
			comboCount2 = cursorX + 1;
			comboTimer = cursorY - 1;
		}
		else if (cursorY == 18) {
			comboCount2 = cursorX + 1;
			comboTimer = cursorY + 2;
		}
		else if (cursorX == 0) {
			comboCount2 = cursorX - 1;
			comboTimer = cursorY + 1;
		}
		else if (cursorX == 18) {
			comboCount2 = cursorX + 2;
			comboTimer = cursorY + 1;
		}
	}

}
