import com.alcatelonetouchx.JavaMagicGameCanvas;
import java.util.Calendar;
import java.util.Date;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends JavaMagicGameCanvas implements Runnable, CommandListener, GameCallback {
	boolean active = false;
	public static final int FLAG_ON = 1;
	Graphics graphics;
	int boxWidth = 80;
	int frameDelay = 50;
	int selectedIndex = -1;
	Player music;
	int hudOffset = 0;
	int count = 0;
	String message = "";
	boolean soundOn = true;
	int timeLimit = 300;
	protected int leftX;
	protected int baseY;
	protected int spawnX;
	protected int mapScreen;
	protected int shopIndex;
	protected int homeX;
	protected int homeYAlt;
	protected int stateTransition;
	protected int alternateY;
	protected int spawnY;
	protected int stateIntro;
	protected int stateEnding;
	protected int stateSplash;
	protected int defaultScreen;
	protected int currentState;
	protected int delay;
	protected int nextState;
	protected boolean needsHud;
	public int defaultMode;
	public int gameState;
	public int delayFrames;
	public int gameMode;
	private static int timerDelay;
	private static int subMenuIndex;
	private static Image hudImage;
	public static final int MODE_PLAY = 11;
	public static final int STATE_LOSE = 12;
	public static final Font smallFont2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	Image bufferImage;
	Image overlayImage;
	public Midlet midlet;
	public boolean isBusy;
	int counter;
	String message2;
	int index;
	public String[][] labels;
	public static int[] pageLengths = new int[8];
	private static int charsPerLine;
	private static int[] pageCounts = new int[8];
	Command backCommand;
	int lastX;
	int lastY;
	private int cursorIndex;
	private static int highlightColor = 0;
	private static long lastTickMs;
	private static long idleSinceMs;
	public int currentCmd;
	public int queueTail;
	public int queueHead;
	public int[] commandQueue;
	public boolean[] commandIsMenu;
	boolean busy;
	private int animFrame2;
	private Image imgMenuSet;
	private Image frameCornerImage;
	private int animFrame3;
	private int flashPhase;
	private int animFrame;
	private int animIndex;
	Image headerImage;
	private Image buttonImage;
	private boolean bossActive;
	private int cameraY;
	boolean connecting;
	int requestType;
	GameThread gameThread2;

	// Current date as yyyyMMdd
	public String getDateString() {
		new Date();
		Calendar calendar = Calendar.getInstance();
		String year = padNumber(calendar.get(Calendar.YEAR), 4);
		// Calendar.MONTH counts from 0, hence the +1. The result is always 4+2+2 digits.
		String yearMonth = new StringBuffer().append(year).append(padNumber(calendar.get(Calendar.MONTH) + 1, 2)).toString();
		return new StringBuffer().append(yearMonth).append(padNumber(calendar.get(Calendar.DATE), 2)).toString();
	}

	// Left-pads the number with zeros up to the given width
	public String padNumber(int value, int width) {
		String text;
		// A value already at or beyond width comes back as is and is never cut. Example:
		// padNumber(7, 2) gives "07".
		for (int length = (text = new StringBuffer().append(value).append("").toString()).length(); length < width; length++) {
			text = new StringBuffer().append(0).append(text).toString();
		}
		return text;
	}

	public void startGame() {
		connecting = true;
		requestType = 0;
		// While busy is true, paint only draws the auth screen.
		busy = true;
		gameThread2 = null;
		gameThread2 = new GameThread(this, this);
		gameThread2.start();
		delayFrames = 25;
		setState(2, gameMode);
	}


	public void startLoading() {
		loadAssets();
	}

	public void loadAssets() {
		loadGame();
		TextRenderer.init(3);
		buttonImage = loadImage("stone", -1, 0, ".png", 0, buttonImage);

		imgMenuSet = loadImage("menu_set", -1, 0, ".png", 0, imgMenuSet);
		frameCornerImage = loadImage("popup", -1, 0, ".png", 0, frameCornerImage);
		headerImage = loadImage("under", -1, 0, ".png", 0, headerImage);
		initLayout();
		setState(3, gameMode);
		initStateIds();
		buildTextPages();
		createShots();
		createMissiles();
		createEnemies();
		resetKeys();
	}

	public void exitApp() {
		// Progress is saved before notifyDestroyed, since nothing in the MIDlet runs after that.
		saveProgress();
		((MIDlet) midlet).notifyDestroyed();
	}


	public void setTimerDelay(int delayMs) {
		timerDelay = delayMs;
	}

	public void cancelTimer() {
		timerDelay = -1;
	}

	private void buildTextPages() {
		charsPerLine = 19;
		for (int i = 0; i < 8; i++) {
			// Texts 20 to 27 fill the 8 page slots. Both page arrays are static, so every instance
			// shares them.
			labels[i] = wrapText(gameTexts[20 + i], 190);
			pageLengths[i] = labels[i].length;
			// This is a ceiling division into pages of charsPerLine lines. Example: 40 lines gives
			// 2 full pages plus 1, so 3 pages.
			pageCounts[i] = pageLengths[i] / charsPerLine;
			if (pageLengths[i] % charsPerLine > 0) {
				pageCounts[i]++;
			}
		}
	}

	// Splits text into lines no wider than maxWidth; '&' forces a line break
	public static String[] wrapText(String text, int maxWidth) {
		// Each line takes a start/end byte pair, so at most 1000 lines fit. Bytes 0x00 to 0x7F
		// count as one character; any other byte starts a two-byte character. Empty text gives an
		// empty array.
		int[] lineBounds = new int[2 * 1000];
		byte[] bytes = text.getBytes();
		int n = bytes.length;

		int startIndex = 0;
		int lineCount = 0;
		int wrapStart = startIndex;
		byte current;
		String str;
		int incBytes;
		// A zero byte ends the text even before the array ends.
		while (0 < n && (current = bytes[startIndex]) != 0) {
			incBytes = (current >= 0x00 && current < 0x80) ? 1 : 2;
			str = new String(bytes, wrapStart, startIndex + incBytes - wrapStart);

			// On overflow the line ends before the current character, which then opens the next
			// line. '&' ends a line and is skipped, so it never shows.
			if (current == '\0' || current == '&' || (Font.getFont(0, 0, 8).stringWidth(str) > maxWidth) || startIndex + incBytes >= n) {
				lineBounds[(lineCount << 1) + 0] = wrapStart;
				lineBounds[(lineCount << 1) + 1] = startIndex;
				++lineCount;
				wrapStart = startIndex;
				if (current == '\0' || startIndex + incBytes >= n) {
					break;
				}
				if (current == '&') {
					++wrapStart;
				}
				if (bytes[wrapStart] == '&') {
					++wrapStart;
				}
				startIndex = wrapStart;
			} else {
				startIndex += incBytes;
			}
		}
		String[] currentText = new String[lineCount];
		for (int i = 0; i < lineCount; ++i) {
			str = new String(bytes, lineBounds[(i << 1) + 0], lineBounds[(i << 1) + 1] - lineBounds[(i << 1) + 0]);
			currentText[i] = str;
		}
		return currentText;
	}

	public void initStateIds() {
		// stateId returns its argument, so each id equals its number. defaultScreen (-1) matches
		// no branch in paintStateBar, so its slot stays blank.
		defaultScreen = stateId(-1);
		leftX = stateId(16);
		baseY = stateId(15);
		spawnX = stateId(17);
		mapScreen = stateId(18);
		shopIndex = stateId(19);
		homeX = stateId(31);
		homeYAlt = stateId(32);
		stateTransition = stateId(33);
		alternateY = stateId(34);
		spawnY = stateId(8);
		stateIntro = stateId(7);
		stateEnding = stateId(29);
		stateSplash = stateId(28);
	}


	public int stateId(int type) {
		return type;
	}

	private void setScreenStates(int x, int y) {
		// The previous pair is kept in lastX/lastY, and delay goes back to -1 on every change.
		lastX = currentState;
		lastY = nextState;
		currentState = x;
		delay = -1;
		nextState = y;
	}

	private void paintStateBar(Graphics graphics) {
		setClipRect(graphics, 0, 0, 240, 320);
		graphics.setColor(0);

		hudBottom = 203;
		hudLeft = 5;
		hudMid = 5;
		hudRight = 203;
		// hudImage is a column of 16-px icons on a 17-px pitch. Rows: 0 spawnX, 1 baseY, 2 leftX,
		// 3 homeYAlt, 4 homeX, 5 alternateY. The current state usually takes x=5, but baseY and
		// homeYAlt go to x=203.
		if (currentState == homeX) {
			drawClippedImage(graphics, hudImage, 0, 4 * 17, hudImage.getWidth(), 16, hudLeft, 300);
		} else if (currentState == leftX) {
			drawClippedImage(graphics, hudImage, 0, 2 * 17, hudImage.getWidth(), 16, hudMid, 300);
		} else if (currentState == spawnX) {
			drawClippedImage(graphics, hudImage, 0, 0, hudImage.getWidth(), 16, hudMid, 300);
		} else if (currentState == baseY) {
			drawClippedImage(graphics, hudImage, 0, 17, hudImage.getWidth(), 16, hudRight, 300);
		} else if (currentState == homeYAlt) {
			drawClippedImage(graphics, hudImage, 0, 3 * 17, hudImage.getWidth(), 16, hudBottom, 300);
		}

		// The next state uses the same rows. alternateY is only checked here, so it can only be
		// drawn as the next state.
		if (nextState == homeX) {
			drawClippedImage(graphics, hudImage, 0, 17 * 4, hudImage.getWidth(), 16, hudLeft, 300);
		} else if (nextState == leftX) {
			drawClippedImage(graphics, hudImage, 0, 2 * 17, hudImage.getWidth(), 16, hudMid, 300);
		} else if (nextState == spawnX) {
			drawClippedImage(graphics, hudImage, 0, 0, hudImage.getWidth(), 16, hudMid, 300);
		} else if (nextState == baseY) {
			drawClippedImage(graphics, hudImage, 0, 17, hudImage.getWidth(), 16, hudRight, 300);
		} else if (nextState == alternateY) {
			drawClippedImage(graphics, hudImage, 0, 17 * 5, hudImage.getWidth(), 16, hudRight, 300);
		} else if (nextState == homeYAlt) {
			drawClippedImage(graphics, hudImage, 0, 17 * 3, hudImage.getWidth(), 16, hudBottom, 300);
		}
	}

	int hudBottom, hudLeft, hudMid, hudRight;

	public void paintFade(Graphics graphics, int color) {
		setDrawColor(graphics, color);
		graphics.fillRect(0, 0, 240, 360);
	}


	public Image loadImage(String name, int index, int indexMode, String suffix, int extra, Image image) {
		String path;
		// index is only used when indexMode is positive; otherwise the plain name is loaded.
		if (indexMode <= 0) {
			path = new StringBuffer().append("/").append(name).append(".png").toString();
		} else {
			path = new StringBuffer().append("/").append(name).append(index).append(".png").toString();
		}
		return loadImageFile(path);
	}

	public Image prepareImage(Image image) {
		return null;
	}


	public Image[] prepareImages(Image[] images, int mode) {
		return images;
	}

	public void drawClippedImage(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int destX, int destY) {
		// The clip limits drawing to the destination rect. The image is shifted so (srcX, srcY)
		// lands at (destX, destY), then the full-screen clip is restored.
		setClipRect(graphics, destX, destY, width, height);
		drawImage(graphics, image, destX - srcX, destY - srcY, 4);
		setClipRect(graphics, 0, 0, 240, 320);
	}

	public void drawImageWithClip(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int destX, int destY) {
		setClipRect(graphics, destX, destY, width, height);
		drawImageMirrored(graphics, image, destX - srcX, destY - srcY, 4);
		setClipRect(graphics, 0, 0, 240, 320);
	}


	public void drawImageRegion(Graphics graphics, int transform, Image image, int srcX, int srcY, int width, int height, int destX, int destY) {
		// 4 | 16 anchors at LEFT | TOP.
		graphics.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, 4 | 16);
	}

	public void drawImageClipped(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int destX, int destY) {
		setClipRect(graphics, destX, destY, width, height);
		drawImageRotated(graphics, image, destX - srcX, destY - srcY, 4);
		setClipRect(graphics, 0, 0, 240, 320);
	}

	public void drawImageRect(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int destX, int destY) {
		setClipRect(graphics, destX, destY, width, height);
		drawImage(graphics, image, destX - srcX, destY - srcY, 4);
		setClipRect(graphics, 0, 0, 240, 320);
	}

	public void fillRectColor(Graphics graphics, int x, int y, int width, int height, int color) {
		setDrawColor(graphics, color);
		graphics.fillRect(x, y, width, height);
	}

	public int packRgb(int red, int green, int blue) {
		// Each channel must be 0 to 255, or it carries into the next one. Example: (255, 128, 0)
		// gives 0xFF8000.
		return (red << 16) + (green << 8) + blue;
	}


	public void setState(int stateId, int menuId) {
		// The outgoing state is kept in defaultMode before being overwritten.
		defaultMode = gameState;
		gameState = stateId;
		gameMode = menuId;
		animFrame3 = 0;
		switch (gameState) {
			case 0:
			case 2:
			case 4:
			case 18:
				needsHud = false;
				setScreenStates(defaultScreen, defaultScreen);
				break;
			case 5:
				needsHud = true;
				setScreenStates(leftX, defaultScreen);
				break;
			case 6:
				needsHud = true;
				setScreenStates(defaultScreen, baseY);
				break;
			case 7:
				needsHud = true;
				setScreenStates(defaultScreen, baseY);
				break;
			case 8:
				needsHud = true;
				setScreenStates(stateTransition, baseY);
				break;
			case 9:
				needsHud = true;
				setScreenStates(stateIntro, baseY);
				break;
			case 10:
				subMenuIndex = 1;
				needsHud = true;
				setScreenStates(leftX, baseY);
				break;
			case 11:
			case 12:
				needsHud = true;
				setScreenStates(leftX, baseY);
				break;
			case 13:
				needsHud = true;
				setScreenStates(leftX, spawnY);
				break;
			case 14:
			case 17:
				cameraY = 0;
				needsHud = true;
				setScreenStates(defaultScreen, alternateY);
				break;
			case 15:
				needsHud = true;
				setScreenStates(spawnX, defaultScreen);
				break;
			case 16:
				needsHud = true;
				// In mode 1 the right slot shows homeYAlt; otherwise it stays empty.
				if (gameMode == 1) {
					setScreenStates(homeX, homeYAlt);
					break;
				}
				setScreenStates(homeX, defaultScreen);
				break;
			case 24:
				needsHud = true;
				setScreenStates(mapScreen, shopIndex);
				break;
			case 25:
				needsHud = false;
				setScreenStates(defaultScreen, defaultScreen);
				break;
			case 26:
			case 28:
				needsHud = true;
				setScreenStates(spawnX, defaultScreen);
				break;
			case 29:
			case 30:
				needsHud = true;
				setScreenStates(mapScreen, shopIndex);
				break;
			case 31:
				needsHud = true;
				String[] warningText = new String[]{"尝试游戏了么？",
						"购买完整版的话",
						"整个第10章的情景和各种控制",
						"魔法塔、灾害塔、流星等",
						"让我们展开战略性的战斗吧", "",
						"转向购买完整版的页面吗？"};
				showPopup(warningText);
				setScreenStates(mapScreen, shopIndex);
				break;
			// This returns before setProgress and setTimerDelay(cursorIndex), so only the 100 ms
			// delay is set.
			case 100:
				setTimerDelay(100);
				return;
			default:
				break;
		}
		animFrame3 = 0;
		if (gameState == 2) {
			setProgress(0);
		}
		setTimerDelay(cursorIndex);
	}


	private void drawText(Graphics graphics, String text, int x, int y, int anchor) {
		setDrawColor(graphics, 0xFFFF00);
		TextRenderer.drawString(graphics, text.trim(), x, y, anchor);
	}

	private int threeQuarters(int value) {
		// The arithmetic shift rounds down. Example: 100 gives 75, and -1 gives -1.
		return value * 3 >> 2;
	}

	// Fast approximation of the distance between two points
	private static int approxDistance(int x1, int y1, int x2, int y2) {
		int dx = Math.abs(x1 - x2);
		int dy = Math.abs(y1 - y2);
		int min = Math.min(dx, dy);
		int sum = dx + dy - (min >> 1) - (min >> 2) + (min >> 4);
		return sum;
	}

	private void setHighlightColor() {
		highlightColor = 0xFF00FF;
	}

	/**
	 * sinTable covers only 0 to 90 degrees. Other quadrants reflect into it. Example: 200 gives
	 * -sinTable[20]. Negative angles are raised by 360 first.
	 */
	private static final int sin(int angle) {
		while (angle < 0) {
			angle += 360;
		}
		int a = angle % 360;
		if (a <= 90) {
			return sinTable[a];
		} else if (a <= 180) {
			return sinTable[180 - a];
		} else if (a <= 270) {
			return -sinTable[a - 180];
		} else {
			return -sinTable[360 - a];
		}
	}

	private static final int cos(int angle) {
		return sin(angle + 90);
	}

	/**
	 * A negative angle mirrors to 180 minus the entry for its magnitude. The magnitude must be
	 * within arcTable's length.
	 */
	private static final int tanTable(int angle) {
		if (angle < 0) {
			return 180 - arcTable[angle * -1];
		}
		return arcTable[angle];
	}


	public void updateState() {
		while (queueHead != queueTail) {
			// The flag is read at queueHead - 1 because the head was already advanced. This must
			// happen before the head wraps at 20, the size resetQueue gives both arrays.
			currentCmd = commandQueue[queueHead++];
			if (commandIsMenu[queueHead - 1]) {
				handleKey4(currentCmd);
			} else {
				handleAction(currentCmd);
			}
			if (queueHead >= 20) {
				queueHead = 0;
			}
		}
		switch (gameState) {
			case 2:
				reloadImages();
				break;
			case 3:
				updateSplash();
				break;
			case 4:
				onStop();
				break;
			case 5:
				onPause();
				break;
			case 6:
				onDestroy();
				break;
			case 7:
				updateInfo();
				break;
			case 8:
				updateRecords();
				break;
			case 10:
				onResume();
				break;
			case 11:
				onInit();
				break;
			case 12:
				update();
				break;
			case 13:
				onShow();
				break;
			case 14:
				updateGame();
				break;
			case 15:
				onHide2();
				break;
			case 16:
				update2();
				break;
			case 17:
				checkStoryEnd();
				break;
			case 100:
				if (animFrame2 > 60) {
					animFrame3 = 0;
					setState(3, gameMode);
				}
				setTimerDelay(50);
				paintState(graphics);
				animFrame3 = (animFrame3 + 1) % 100000000;
				if (flashPhase > 0 && (animFrame3 & 2) == 0) {
					flashPhase = flashPhase + 1 & 4;
				}
				if (flashPhase == 4) {
					flashPhase = 0;
				}
				// Returning here skips setTimerDelay(cursorIndex) below, so this state keeps its
				// 50 ms tick.
				return;
			default:
				break;
		}
		paintState(graphics);
		// The modulo keeps the frame counter from overflowing int.
		animFrame3 = (animFrame3 + 1) % 100000000;
		// '+' binds tighter than '&', so this is (flashPhase + 1) & 4, which is either 0 or 4. The
		// check below turns 4 into 0.
		if (flashPhase > 0 && (animFrame3 & 2) == 0) {
			flashPhase = flashPhase + 1 & 4;
		}
		if (flashPhase == 4) {
			flashPhase = 0;
		}
		setTimerDelay(cursorIndex);
	}

	public void run() {
		isBusy = false;
		timerDelay = -1;
		initDisplay();
		startLoading();
		lastTickMs = System.currentTimeMillis();
		while (true) {
			if (!isBusy && timerDelay >= 0) {
				long currentTimeMillis = System.currentTimeMillis();
				// Give up on the connection after 10 seconds without response
				if (connecting && idleSinceMs != 0L && currentTimeMillis - idleSinceMs > 10000L) {
					gameThread2.cancel();
					showStatus(null, false, null, 28);
				}
				// timerDelay is reset to -1 before updating, so each update must call
				// setTimerDelay again or the loop idles. The loop polls every 100 ms, so shorter
				// delays still wait about one poll.
				if (timerDelay <= currentTimeMillis - lastTickMs) {
					timerDelay = -1;
					lastTickMs = System.currentTimeMillis();
					updateState();
				}
			}
			try {
				Thread.sleep(100);
			} catch (Exception ex) {

			}
		}
	}

	public void sleepMs(int millis) {
		try {
			if (millis > 0) {
				Thread.sleep(millis);
			}
		} catch (Exception ex) {

		}
	}

	private void resetQueue() {
		queueTail = 0;
		queueHead = 0;
		commandQueue = null;
		commandIsMenu = null;
		commandQueue = new int[20];
		commandIsMenu = new boolean[20];
	}

	public void showNotify() {
		resetCounters();
	}

	public void hideNotify() {
		pauseGame();
	}

	public void pauseGame() {
		pauseSound();
		// Only state 16 moves to pause. gameState is set directly, not through setState, so
		// defaultMode and the timer stay unchanged.
		if (gameState == 16) {
			gameState = 19;
			setScreenStates(defaultScreen, baseY);
		}
	}

	public void paintPaused(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);

		graphics.setColor(255, 255, 255);
		graphics.setFont(smallFont2);
		// 1 | 32 anchors at HCENTER | BOTTOM, so the text sits just above the vertical middle.
		graphics.drawString("暂停", 120, 160, 1 | 32);
	}

	public void resetCounters() {
		animFrame = 0;
		animIndex = 0;
	}

	public void paint(Graphics graphics) {
		// States with no case here draw nothing in paint; paintState does their drawing from the
		// update loop.
		if (busy) {
			drawAuthScreen();
			return;
		}
		switch (gameState) {
			case 27:
			case 28:
				onHide();
				return;
			case 32:
				drawLines();
				return;
		}
	}


	public void paintState(Graphics graphics) {
		switch (gameState) {
			case 0:
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, 240, 380);
				break;
			case 2:
				drawLoading(graphics);
				break;
			case 3:
				drawSplash(graphics);
				break;
			case 4:
				drawTitle(graphics);
				break;
			case 5:
				paintMainMenu(graphics);
				break;
			case 6:
				paintChapterSelect(graphics);
				break;
			case 7:
				paintInfo(graphics);
				break;
			case 8:
				paintRecords(graphics);
				break;
			case 9:
				paintLevelInfo(graphics);
				break;
			case 10:
				paintSubMenu(graphics);
				break;
			case 11:
				paintMenu(graphics);
				break;
			case 12:
				paintMapSelect(graphics);
				break;
			case 13:
				paintEditor(graphics);
				break;
			case 14:
				paintIntro(graphics);
				break;
			case 15:
				paintChapterTitle(graphics);
				break;
			case 16:
				paint2(graphics);
				break;
			case 17:
				paintVictory(graphics);
				break;
			case 19:
				paintPaused(graphics);
				break;
			case 31:
				paintTrialDialog(graphics);
				break;
			case 24:
				drawSubmitPrompt(graphics);
				break;
			case 25:
				drawConnecting(graphics);
				break;
			case 26:
				paintNotice(graphics);
				break;
			case 28:
			case 29:
			case 30:
				paintNetworkDialog(graphics);
				break;
			case 100:
				drawOverlay(graphics);
				break;
			default:
				break;
		}
		if (gameState != 2) {
			paintStateBar(graphics);
		}
		flushGraphics();
	}

	public void paintDebugInfo(String label, Graphics graphics) {
		Runtime runtime = Runtime.getRuntime();
		long totalMem = runtime.totalMemory();
		long freeMem = runtime.freeMemory();
		long usedMem = totalMem - freeMem;
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, 240, 50);
		graphics.setColor(255, 255, 255);
		graphics.drawString(new StringBuffer().append("total: ").append(totalMem / 1024).append("kb  use: ").append(usedMem / 1024).append("kb  free: ").append(freeMem / 1024).append("kb").toString(), 0, 10, 4 | 16);
		graphics.drawString(new StringBuffer().append("trace: ").append(message2).toString(), 10, 30, 4 | 16);
		graphics.drawString(new StringBuffer().append("user: ").append(hudOffset).toString(), 140, 30, 4 | 16);
	}

	public void paintFill(Graphics graphics, int color) {
		fillRectColor(graphics, 0, 0, 240, 320, color);
	}

	protected boolean insideRect(int x, int y, int rx, int ry, int width, int height) {
		// All edges are exclusive, so a point on the border counts as outside.
		if (x <= rx || x >= rx + width || y <= ry || y >= (ry + height)) {
			return false;
		} else {
			return true;
		}
	}

	private boolean inLeftButton(int x, int y) {
		// This is the 100x30 strip at the bottom-left of the 240x320 screen.
		if (insideRect(x, y, 0, 290, 100, 30)) {
			return true;
		} else {
			return false;
		}
	}

	private boolean inRightButton(int x, int y) {
		// This is the 100x30 strip at the bottom-right, starting at x=140.
		if (insideRect(x, y, 240 - 2 * 50, 290, 50 * 2, 30)) {
			return true;
		} else {
			return false;
		}
	}

	private boolean inRightButtonArea(int x, int y) {
		if (insideRect(x, y, 240 - 100, 290, 100, 30)) {
			return true;
		} else {
			return false;
		}
	}

	private boolean inLeftButtonArea(int x, int y) {
		if (insideRect(x, y, 0, 290, 100, 30)) {
			return true;
		} else {
			return false;
		}
	}

	public void pointerPressed(int x, int y) {
		handlePointer(x, y);
	}

}
