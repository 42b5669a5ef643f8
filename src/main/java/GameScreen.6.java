import com.alcatelonetouchx.JavaMagicGameCanvas;

import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Runs a single state machine: gameState picks the key handler and the screen, and reloadImages
 * moves from screen defaultMode to screen delayFrames.
 */
public class GameScreen extends JavaMagicGameCanvas implements Runnable,
		CommandListener, GameCallback {

	boolean running = false;

	public static final int LANES = 4;
	public static final int FLAG_ON = 1;

	public static int slotCount;

	Graphics g;
	int xPos = 50;
	int count = 0;

	String statusText = "";
	boolean bPaused = true;
	int time = 300;

	protected int delay;

	public int defaultMode;

	/**
	 * 遊戲跑的狀態
	 */
	public int gameState;

	public int delayFrames;

	public int gameMode;

	static int counter;
	private int initialCount = 0;

	private static int menuSelection;

	private static Image aboutImage;
	private static Image logoImage;
	private static Image moveImage;

	private static Image boxImage;

	public static final int MODE_PLAY = 11;

	Image bufferImage;
	Image spriteSheet;

	InputStream dataStream;
	public String[][] labels;

	Command backCommand;

	int lastX;
	int lastY;
	private int cursorIndex;

	int keyState;
	int keyCode;

	private Image titleBgImage;
	private Image titleSideImage;

	private Image pressKeyImage;
	private Image titleCloud;
	private Image titleSpark;
	private Image copyrightImage;

	private int titleX;
	private int titleY;
	boolean blinkFlag;
	int blinkTimer;

	private int[][] spawnPoints;
	private int loadProgress;

	private int animFrame2;

	private Image backgroundImage3;
	private Image imgMenuSet;
	private Image menuTextImage;
	private Image dotImage;
	private Image menuTileImage;
	private Image borderImage;
	private Image emptyImage;
	private int animFrame3;
	private Image backgroundImage2;
	private Image[] iconImages;
	private Image effectSheet;
	private Image arrowSheet;
	private Image[] icons;
	private Image meteorImage;
	private Image explosionSheet;
	private Image iconImage;
	Sprite effectSprite;
	private Image itemSheet;
	private Image bombImage;
	private Image flameImage;
	private Image frameImage;
	private Image arrow0Image;
	private Image arrow1Image;
	private Image earthquakeImage;
	private Image efBombImage;
	private Image efFlameImage;
	private Image efIceImage;
	private Image cellSheet;
	private Image startFireImage;
	private Image hudSheet;
	private Image popupGray0Image;
	private Image popupGray1Image;
	private Image[] itemImages;
	private Image[] effectImages;
	private Image digitSheet;
	Image background;

	private Image dragonImage;

	private int cellSize;
	private int buildingMode;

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

	private int difficulty;
	private boolean fireResearched;
	private boolean iceResearched;

	private boolean earthResearched;
	private int enemyCount2;
	private int bulletSpeed;
	private int activeEntityCount;

	private int bossTimer;
	private int mode;
	private int battleSubMode;

	private Image bgTownImage;
	private int[][] levelData;
	private int lastMonsterIndex;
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
	private int offsetY;

	private int dragY;
	private int cursorX;
	private int cursorY;
	private int baseLevel;
	private int animating;
	private int flashTimer;
	private Image statusSheet;
	private int killCount;
	private int cursorRow;
	private int comboState;
	private int toggleState;
	private int chapter;

	int exitCode;

	/**
	 * The handlers below get the remapped key, while keyCode keeps the raw one. Keys not listed
	 * pass through unchanged.
	 */
	public void handleKey4(int key) {

		keyCode = key;
		// number keys are mapped to direction / fire key codes
		switch (key) {
		case Canvas.KEY_NUM6:
			key = -4;
			break;
		case Canvas.KEY_NUM4:
			key = -3;
			break;
		case Canvas.KEY_NUM2:
			key = -1;
			break;
		case Canvas.KEY_NUM8:
			key = -2;
			break;
		case Canvas.KEY_NUM5:
			key = -5;
			break;
		default:
		}

		// States not listed here, and state 0, ignore keys.
		switch (gameState) {
		case 3:
			onTick(key);
			break;
		case 4:
			startNewGame(key);
			break;
		case 5:
			handleState5Key(key);
			break;
		case 6:
			handleMenuKey2(key);
			break;
		case 8:
			handleKeyI(key);
			break;
		case 9:
			handleKeyL(key);
			break;
		case 10:
			handleState10Key(key);
			break;
		case MODE_PLAY:
			handleSubMenuKey(key);
			break;
		case 19:

			// This tests keyState, not the key passed in, so only a keyState of -7 leaves this
			// state.
			if (keyState == -7) {
				gameState = 16;
				setScreenStates(lastX, lastY);
				handleKeyInput(exitCode, 1000);
			}

			break;

		case 24:
			handleKeyE(key);
			break;
		case 31:
			handleKeyA(key);
			break;
		case 16:
			onKeyPressed(key);
			break;
		case 29:
			handleKeyByte(key);
			break;
		case 30:
			handleKeyK(key);
			break;
		case 7:
			handleKeyF(key);
			break;
		case 12:
			handleKey2(key);
			break;
		case 13:
			handleKey(key);
			break;
		case 26:
			handleKeyDo(key);
			break;
		case 17:
			handleKeyEnd(key);
			break;
		case 15:
			handleKeyNext(key);
			break;
		case 14:
			handleKey3(key);
			break;
		case 28:
			handleKeyIf(key);
			break;
		case 100:
			// Keys are ignored until animFrame2 passes 45. animFrame3 is cleared so the next
			// animation starts from frame 0.
			if (animFrame2 > 45) {
				animFrame3 = 0;
				setState(3, gameMode);
			}
			break;
		case 0:
		default:
		}

	}
	/**
	 * Only state 16 responds to this action.
	 */
	public void handleAction(int key) {

		if (gameState == 16) {
			resetMovement(key);
		}
	}
	public void onStart() {

	}

	public void drawSoundPrompt(Graphics graphics) {
		// The shift binds after the subtraction, so y is (320 - fontHeight) / 2. A 16-pixel font
		// gives 152.
		paintFade(graphics, 0x910000);
		drawOutlinedText(graphics, "开启声音？", 0xffffff, 0, 120, 320
				- TextUtil.getFontHeight() >> 1, 1);
	}

	/**
	 * Both answers lead to the title screen (delayFrames 4) via state 2. toggleState 0 is what
	 * enables the handleKeyInput calls at the end of reloadImages; any other key does nothing.
	 */
	public void handleSoundChoice(int key) {
		switch (key) {
		case -7:
			toggleState = 1;
			delayFrames = 4;
			setState(2, gameMode);
			break;
		case -6:
			toggleState = 0;
			delayFrames = 4;
			setState(2, gameMode);
			break;
		default:
		}
	}
	public void onStop() {

	}

	/**
	 * Any key opens screen 5 and resets the menu cursor to the first entry.
	 */
	public void startNewGame(int key) {

		delayFrames = 5;
		menuSelection = 0;
		setState(2, gameMode);
	}
	public void drawTitle(Graphics graphics) {
		paintFade(graphics, 0x000000);
		drawImage(graphics, titleBgImage, titleX, titleY, 4);

		// the "press any key" prompt blinks
		blinkTimer += 10;
		if (blinkTimer > 255) {
			blinkTimer = 0;
			blinkFlag = true;
		}
		if (blinkTimer > 120) {
			drawImage(graphics, pressKeyImage, 240 / 2, 320-80, 1);
		}

		drawImage(graphics, copyrightImage, 240/2, 320-5, 33);
	}
	/**
	 * Repaints at once so the bar moves while this thread is still loading. g must already be set.
	 */
	private void setProgress(int progress) {
		loadProgress = progress;
		paintState(g);
	}

	/**
	 * Callers set defaultMode to the screen being left and delayFrames to the one being entered
	 * before calling this. The first switch acts on defaultMode and the second on delayFrames.
	 */
	public void reloadImages() {
		setProgress(0);
		// release the images of the screen being left
		switch (defaultMode) {

		case 4:

			releaseImages();

			titleBgImage = prepareImage(titleBgImage);
			titleSideImage = prepareImage(titleSideImage);
			pressKeyImage = prepareImage(pressKeyImage);
			titleCloud = prepareImage(titleCloud);
			titleSpark = prepareImage(titleSpark);
			copyrightImage = prepareImage(copyrightImage);
			break;
		case 5:
		case 6:

			releaseImages();

			dragonImage = prepareImage(dragonImage);
			backgroundImage3 = prepareImage(backgroundImage3);
			imgMenuSet = prepareImage(imgMenuSet);
			menuTextImage = prepareImage(menuTextImage);
			dotImage = prepareImage(dotImage);
			menuTileImage = prepareImage(menuTileImage);
			borderImage = prepareImage(borderImage);
			break;
		case 7:

			aboutImage = prepareImage(aboutImage);
			break;
		case 8:
			if (backgroundImage2 != null) {
				backgroundImage2 = prepareImage(backgroundImage2);
			}
			imgMenuSet = prepareImage(imgMenuSet);
			break;
		case 10:

			dragonImage = prepareImage(dragonImage);
			backgroundImage3 = prepareImage(backgroundImage3);
			imgMenuSet = prepareImage(imgMenuSet);
			menuTextImage = prepareImage(menuTextImage);
			dotImage = prepareImage(dotImage);
			menuTileImage = prepareImage(menuTileImage);
			borderImage = prepareImage(borderImage);
			break;
		case 11:

			dragonImage = prepareImage(dragonImage);
			backgroundImage3 = prepareImage(backgroundImage3);
			imgMenuSet = prepareImage(imgMenuSet);
			menuTextImage = prepareImage(menuTextImage);
			dotImage = prepareImage(dotImage);
			menuTileImage = prepareImage(menuTileImage);
			borderImage = prepareImage(borderImage);
			break;
		case 12:

			if (backgroundImage2 != null) {

				backgroundImage2 = prepareImage(backgroundImage2);
			}
			iconImages[0] = prepareImage(iconImages[0]);
			imgMenuSet = prepareImage(imgMenuSet);
			break;
		case 13:

			dragonImage = prepareImage(dragonImage);
			imgMenuSet = prepareImage(imgMenuSet);
			menuTextImage = prepareImage(menuTextImage);
			emptyImage = prepareImage(emptyImage);
			dotImage = prepareImage(dotImage);
			menuTileImage = prepareImage(menuTileImage);
			borderImage = prepareImage(borderImage);
			break;
		case 14:
		case 16:
		case 17:

			releaseImages();

			imgMenuSet = prepareImage(imgMenuSet);

			statusSheet = prepareImage(statusSheet);
			spawnPoints = null;
			bgTownImage = prepareImage(bgTownImage);

			icons[0] = prepareImage(icons[0]);
			icons[1] = prepareImage(icons[1]);
			icons[2] = prepareImage(icons[2]);
			icons[3] = prepareImage(icons[3]);
			icons[4] = prepareImage(icons[4]);
			icons[5] = prepareImage(icons[5]);
			icons[6] = prepareImage(icons[6]);
			icons[7] = prepareImage(icons[7]);

			meteorImage = prepareImage(meteorImage);
			explosionSheet = prepareImage(explosionSheet);

			itemSheet = prepareImage(itemSheet);

			bombImage = prepareImage(bombImage);
			flameImage = prepareImage(flameImage);
			frameImage = prepareImage(frameImage);
			arrow0Image = prepareImage(arrow0Image);
			arrow1Image = prepareImage(arrow1Image);
			earthquakeImage = prepareImage(earthquakeImage);
			efBombImage = prepareImage(efBombImage);
			efFlameImage = prepareImage(efFlameImage);
			efIceImage = prepareImage(efIceImage);
			cellSheet = prepareImage(cellSheet);
			startFireImage = prepareImage(startFireImage);

			effectSheet = prepareImage(effectSheet);

			arrowSheet = prepareImage(arrowSheet);
			if (backgroundImage2 != null) {

				backgroundImage2 = prepareImage(backgroundImage2);
			}
			hudSheet = prepareImage(hudSheet);
			popupGray0Image = prepareImage(popupGray0Image);

			popupGray1Image = prepareImage(popupGray1Image);

			for (int i = 0; i < itemImages.length; i++) {
				itemImages[i] = prepareImage(itemImages[i]);
			}
			for (int i = 0; i < effectImages.length; i++) {
				effectImages[i] = prepareImage(effectImages[i]);
			}
			startFireImage = prepareImage(startFireImage);
			digitSheet = prepareImage(digitSheet);

			background = prepareImage(background);

			offsetY = dragY + 58;
			offsetY -= 6;
			break;
		case 15:

			hudSheet = prepareImage(hudSheet);
			break;
		default:
		}

		setProgress(10);
		// The collector runs between releasing and loading so the old screen's images can be
		// reclaimed before the new ones are decoded.
		System.gc();
		setProgress(20);

		// load the images of the screen being entered
		switch (delayFrames) {

		case 4:

			clearGrid();
			loadVariables();
			setProgress(30);
			loadGame();
			setProgress(60);
			setHighlightColor();

			titleBgImage = loadImage("title_bg", -1, 0, ".png", 0, titleBgImage);

			copyrightImage = loadImage("copyright", -1, 0, ".png", 0,
					copyrightImage);
			setProgress(70);
			pressKeyImage = loadImage("pressanykey", -1, 0, ".png", 0,
					pressKeyImage);

			setProgress(75);
			setProgress(80);

			setProgress(85);
			titleSpark = loadImage("title_spark", -1, 0, ".png", 0, titleSpark);
			setProgress(90);

			// This centres the title on the 240x320 screen; a 200-pixel-wide image gives titleX =
			// 20. titleBgImage must have loaded or this throws.
			titleX = (240 - titleBgImage.getWidth()) / 2;
			titleY = (320 - titleBgImage.getHeight()) / 2;
			blinkFlag = false;

			break;

		case 5:
		case 6:

			dragonImage = loadImage("dragon", -1, 0, ".png", 0, dragonImage);
			backgroundImage3 = loadImage("menu_bg", -1, 0, ".png", 0,
					backgroundImage3);

			imgMenuSet = loadImage("menu_set", -1, 0, ".png", 0, imgMenuSet);

			setProgress(50);
			setProgress(80);

			setProgress(90);
			menuTextImage = loadImage("menuText", -1, 0, ".png", 0,
					menuTextImage);

			dotImage = loadImage("menubar", -1, 0, ".png", 0, dotImage);

			menuTileImage = loadImage("menuTile", -1, 0, ".png", 0,
					menuTileImage);

			borderImage = loadImage("menuUI", -1, 0, ".png", 0, borderImage);
			break;
		case 7:

			aboutImage = loadImage("about", -1, 0, ".png", 0, aboutImage);
			break;
		case 8:

			imgMenuSet = loadImage("menu_set", -1, 0, ".png", 0, imgMenuSet);

			menuTextImage = loadImage("menuText", -1, 0, ".png", 0,
					menuTextImage);

			setProgress(90);
			dotImage = loadImage("menubar", -1, 0, ".png", 0, dotImage);

			menuTileImage = loadImage("menuTile", -1, 0, ".png", 0,
					menuTileImage);

			borderImage = loadImage("menuUI", -1, 0, ".png", 0, borderImage);
			break;
		case 9:
			imgMenuSet = loadImage("menu_set", -1, 0, ".png", 0, imgMenuSet);

			setProgress(90);

			break;
		case 12:
			imgMenuSet = loadImage("menu_set", -1, 0, ".png", 0, imgMenuSet);

			setProgress(50);

			loadMap(0, 0);

			setProgress(60);
			bulletSpeed = 0;
			updateIcon();

			setProgress(70);
			createMapBuffer(buildingMode);

			setProgress(90);
			spawnVehicles();

			break;
		case 13:

			dragonImage = loadImage("dragon", -1, 0, ".png", 0, dragonImage);
			imgMenuSet = loadImage("menu_set", -1, 0, ".png", 0, imgMenuSet);
			setProgress(40);

			setProgress(80);

			cursorX = 1;
			cursorY = 0;

			resetGrid();

			break;
		case 14:
		case 16:
		case 17:

			releaseImages();
			spawnPoints = null;

			imgMenuSet = prepareImage(imgMenuSet);
			// Screen 17 skips the tower and effect images and loads only the status bar, digits
			// and uiTop.
			if (delayFrames != 17) {

				icons[0] = loadImage("tower_0", -1, 0, ".png", 0, icons[0]);
				icons[1] = loadImage("tower_1", -1, 0, ".png", 0, icons[1]);
				icons[2] = loadImage("tower_2", -1, 0, ".png", 0, icons[2]);
				icons[3] = loadImage("tower_3", -1, 0, ".png", 0, icons[3]);
				icons[4] = loadImage("tower_4", -1, 0, ".png", 0, icons[4]);
				icons[5] = loadImage("tower_5", -1, 0, ".png", 0, icons[5]);
				icons[6] = loadImage("tower_6", -1, 0, ".png", 0, icons[6]);
				icons[7] = loadImage("tower_7", -1, 0, ".png", 0, icons[7]);

			}

			setProgress(40);
			// Modes 2, 3, 7 and 9 use the alternate status bar image.
			if (mode == 2 || mode ==3 || mode == 7 || mode == 9) {
				statusSheet = loadImage("top_town_1", -1, 0, ".png", 0, statusSheet);
			}else{
				statusSheet = loadImage("top_town_0", -1, 0, ".png", 0, statusSheet);
			}

			setProgress(50);

			if (delayFrames != 17) {

				meteorImage = loadImage("meteor", -1, 0, ".png", 0, meteorImage);
				explosionSheet = loadImage("meteor_hit", -1, 0, ".png", 0,
						explosionSheet);

				iconImage = loadImage("lightning", -1, 0, ".png", 0, iconImage);
				effectSprite = new Sprite(iconImage, 24, 32);

				itemSheet = loadImage("storm", -1, 0, ".png", 0, itemSheet);

				bombImage = loadImage("bomb", -1, 0, ".png", 0, bombImage);

				flameImage = loadImage("flame", -1, 0, ".png", 0, flameImage);

				frameImage = loadImage("ice", -1, 0, ".png", 0, frameImage);

				arrow0Image = loadImage("arrow0", -1, 0, ".png", 0, arrow0Image);

				arrow1Image = loadImage("arrow1", -1, 0, ".png", 0, arrow1Image);

				earthquakeImage = loadImage("earthquake", -1, 0, ".png", 0,
						earthquakeImage);

				setProgress(60);

				efBombImage = loadImage("ef_bomb", -1, 0, ".png", 0, efBombImage);

				efFlameImage = loadImage("ef_flame", -1, 0, ".png", 0, efFlameImage);

				efIceImage = loadImage("ef_ice", -1, 0, ".png", 0, efIceImage);

				effectSheet = loadImage("mob_dead", -1, 0, ".png", 0, effectSheet);

				arrowSheet = loadImage("mob_money", -1, 0, ".png", 0, arrowSheet);

				cellSheet = loadImage("cursor", -1, 0, ".png", 0, cellSheet);

				startFireImage = loadImage("start_fire", -1, 0, ".png", 0,
						startFireImage);

				hudSheet = loadImage("popup_set", -1, 0, ".png", 0, hudSheet);

				popupGray0Image = loadImage("popup_gray0", -1, 0, ".png", 0,
						popupGray0Image);

				popupGray1Image = loadImage("popup_gray1", -1, 0, ".png", 0,
						popupGray1Image);

				for (int i = 0; i < itemImages.length; i++) {
					itemImages[i] = loadImage("item", i + 1, 10, ".png", 0,
							itemImages[i]);
				}

				for (int i = 0; i < effectImages.length; i++) {
					effectImages[i] = loadImage("iconeffect", i + 1, 4, ".png", 0, effectImages[i]);
				}
				setProgress(70);
			}else{
				setProgress(70);
			}

			digitSheet = loadImage("top_numbers", -1, 0, ".png", 0, digitSheet);

			background = loadImage("uiTop", -1, 0, ".png", 0, background);

			switch (delayFrames) {
			case 14:

				loadMap(2, 0);
				mode = 8;
				createMapBuffer(cellSize);
				spawnPoints = new int[60][4];

				// grid cells above 50 mark spawn points; they become plain cells
				for (int i = 0; i < 20; i++) {
					for (int j = 0; j < 20; j++) {
						if (grid[i][j] > 50) {
							spawnPoints[grid[i][j] - 51][0] = (i << 4) + 8;
							spawnPoints[grid[i][j] - 51][1] = (j << 4) + 8;
							spawnPoints[grid[i][j] - 51][2] = i;
							spawnPoints[grid[i][j] - 51][3] = j;
							grid[i][j] = 12;

						}
					}

				}
				enemyCount2 = 0;
				targetStage = 50;
				cityHpMax = 5000;
				cityHp = cityHpMax;
				bulletSpeed = initialCount;
				stageIndex = 44;

				spawnWave();
				resetEntities();
				updateIcon();

				// This centres the 20-cell board vertically. A cellSize of 14 gives 20; from 16
				// upward it would be negative and is clamped to 0.
				offsetY = (320 - 20 * cellSize) / 2;

				if (offsetY < 0) {
					offsetY = 0;
				}

				break;

			case 16: {

				// Coming from screen 6 keeps the loaded map and every counter. subState 0 builds a
				// new map and 1 restores slot coinBonus.
				if (defaultMode != 6) {
					switch (subState) {
					case 0:
						switch (battleSubMode) {
						case 0:
							loadMap(battleSubMode, mode);

							loadLevelData(battleSubMode, mode);
							break;
						case 1:
							loadMap(battleSubMode, mode);

							loadLevelData(battleSubMode, mode);
							break;
						case 2:

							resetSlot(mode);
							loadLevelData(battleSubMode, 0);
							break;
						default:

						}

						break;
					case 1:

						loadSlot(coinBonus);
						break;
					default:
					}

				}
				setProgress(80);
				createMapBuffer(cellSize);

				setProgress(95);
				if (defaultMode != 6) {
					bossActive = false;
					hasWater = false;

					bossFlag = false;

					eliteFlag = false;

					bossSpawned = false;

					damageScale = 1;
					eliteDefeated = 1;
					enemyX = null;

					enemyY = null;
					enemyHp = null;
					enemyType = null;
					lastMonsterIndex = 0;

					resetEntities();
					bossTimer = 0;
					cursorX = 0;
					cursorY = 0;
					animating = 0;
					flashTimer = 0;

					activeEntityCount = 0;
					killCount = 0;
					cursorRow = 0;
					if (subState == 0) {

						// Mode 10 has its own level counter and clears bestScore; other modes
						// clear currentScore.
						if (mode == 10) {

							endlessIndex = 1;
							baseLevel = 3;
							cityHp = cityHpMax;
							gold = 50;
							rewardBonus = 10;
							difficulty = 0;
							bestScore =0;
							cityDamage = 0;

						}else{

							stageIndex = 1;
							baseLevel = 3;
							cityHp = cityHpMax;
							gold = 50;
							rewardBonus = 10;
							difficulty = 0;
							currentScore =0;
							cityDamage = 0;

						}
						time = 300;
						iceResearched = false;
						fireResearched = false;

						earthResearched = false;

						enemyCount2 = 0;

						// A new game clears spawn-marker cells to 0, whereas screen 14 turns them
						// into 12.
						for (int i = 0; i < 20; i++) {
							for (int j = 0; j < 20; j++) {
								if (grid[i][j] >= 51) {
									grid[i][j] = 0;
								}
							}
						}

						if (mode != 10) {
							// The start state is preset only on a new game with coinBonus 0, and
							// only for chapters 1, 3, 6 and 7.
							if (coinBonus == 0 && chapter == 1) {
								comboState = 1;
							}
							if (coinBonus == 0 && chapter == 3) {
								comboState = 8;
							}
							if (coinBonus == 0 && chapter == 6) {
								comboState = 9;
							}
							if (coinBonus == 0 && chapter == 7) {
								comboState = 10;
							}
						}
					}
				}

				// mode 10 uses its own level counter
				int levelIndex;
				if (mode != 10) {
					levelIndex = stageIndex;

				}else{
					levelIndex = endlessIndex;
				}

				// Levels are 1-based, so levelIndex must be at least 1 and no more than the number
				// of levelData rows.
				bulletSpeed = levelData[levelIndex - 1][0] - 2;

				resetQueue();
				break;
			}
			default:
			}
			break;
		case 15:
			hudSheet = loadImage("popup_set", -1, 0, ".png", 0, hudSheet);

			break;
		default:
		}

		setProgress(100);

		sleepMs(100);

		// gameState is set to the old screen first and then setState moves to delayFrames.
		gameState = defaultMode;
		setState(delayFrames, gameMode);

		setTimerDelay(cursorIndex);
		refreshScreen();
		// This is recomputed here because the earlier levelIndex exists only inside case 16. It is
		// used only for screen 16.
		int levelIndex;
		if (mode != 10) {
			levelIndex = stageIndex;
		}else{

			levelIndex = endlessIndex;
		}
		switch (delayFrames) {
		case 4:

			if (toggleState == 0) {
				handleKeyInput( 0, 1000);
			}
			return;
		case 5:
			if (toggleState == 0) {
				handleKeyInput( 0, 1000);
			}
			if (defaultMode != 4) {
				break;
			}
			return;
		case 6:
			break;
		case 14:
		case 16:
		case 17:
			switch (delayFrames) {
			case 14:
				if (toggleState == 0) {
					handleKeyInput( 5, 1000);
				}
				return;
			case 16:
				// With gameMode 2 the argument comes from the level row. Column 3 equal to 1 gives
				// 5, otherwise column 7 equal to 1 gives 4, otherwise column 6 above 4 gives 3,
				// and anything else gives 2. Other modes use 1. Every call needs toggleState 0.
				if (gameMode == 2) {

					if (levelData[levelIndex - 1][3] == 1) {

						if (toggleState == 0) {
							handleKeyInput( 5, 1000);
						}
					}else{
						if (levelData[levelIndex - 1][7] == 1) {
							if (toggleState == 0) {
								handleKeyInput( 4, 1000);
							}
						}else{
							if (levelData[levelIndex - 1][6] > 4) {
								if (toggleState == 0) {
									handleKeyInput( 3, 1000);
								}
							}else{
								if (toggleState == 0) {
									handleKeyInput( 2, 1000);
								}
							}
						}
					}
				}else{
					if (toggleState == 0) {
						handleKeyInput( 1, 1000);
					}
				}
				return;
			case 17:
				if (toggleState == 0) {
					handleKeyInput( 6, 1000);
				}
				return;
			default:
				return;
			}
		default:
			return;
		}
		// Only delayFrames 6, or 5 when defaultMode is not 4, reaches this.
		if (toggleState == 0) {
			handleKeyInput( 0, 1000);
		}
	}
	public void drawLoading(Graphics graphics) {
		Graphics g = graphics;
		setClipRect(g, 0, 0, 240, 320);
		paintFade(g, 0);
		int x = 120;
		int y = 146;
		drawText(g, "加载中", x, y, 1);
		setDrawColor(g, 0xffdb52);

		// progress bar frame
		g.drawLine(65, 175, 175, 175);
		g.drawLine(65, 181, 175, 181);
		g.drawLine(64, 176, 64,180);
		g.drawLine(176, 176, 176,180);
		setDrawColor(g, 0xdb0000);
		// The multiply comes before the divide so small values still show; 50 percent gives 54
		// pixels, and 100 fills all 109.
		g.fillRect(66, 177, 109 * loadProgress / 100, 3);
	}

	public void updateSplash() {
		// After 76 ticks the splash images are released and the title screen (delayFrames 4) is
		// entered via state 2.
		if (animFrame3 > 75) {

			logoImage = prepareImage(logoImage);
			moveImage = prepareImage(moveImage);
			boxImage = prepareImage(boxImage);

			System.gc();

			animFrame3 = 0;

			delayFrames = 4;
			setState(2, gameMode);

		} else {
			animFrame3++;
		}

	 }

	private final void drawOverlay(Graphics g) {

	}
	public void drawSplash(Graphics graphics) {
		Graphics g = graphics;

		paintFade(g, 0xffffff);
		// Images load on the first draw, when logoImage is still null.
		if (logoImage == null) {

			logoImage = loadImage("com2us", -1, 0, ".png", 0, logoImage);
			moveImage = loadImage("move", -1, 0, ".png", 0, moveImage);
			boxImage = loadImage("box", -1, 0, ".png", 0, boxImage);

		}
		// the three splash images are shown one after another
		if (logoImage != null) {
			// Ticks 0..24 show move, 25..49 show box, and 50 onward show the logo. Each is centred
			// with the same (320 - h) >> 1 rule.
			if (animFrame3 < 25) {

				drawImage(g, moveImage, 120, 320 - moveImage.getHeight() >> 1, 1);
			} else if(animFrame3 < 50){
				drawImage(g, boxImage, 120, 320 - boxImage.getHeight() >> 1, 1);
			}else{
				drawImage(g, logoImage, 120, 320 - logoImage.getHeight() >> 1, 1);
			}

		}

	}
	public void onTick(int key) {

	}


}
