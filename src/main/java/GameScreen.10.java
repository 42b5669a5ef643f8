import com.alcatelonetouchx.JavaMagicGameCanvas;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends JavaMagicGameCanvas implements Runnable,
		CommandListener, GameCallback {

	boolean running = false;

	public static final int FLAG_ON = 1;

	int boxWidth = 80;

	int duration = 50;

	int count = 0;

	public int defaultMode;

	public int delayFrames;

	public int gameMode;

	private static Image aboutImage;

	public static final Font smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);

	public Midlet midlet;

	int contentHeight;

	String message2;

	int menuIndex;

	public static int[] pageLengths = new int[8];

	private static int elapsedTime;

	private static int charsPerLine;

	boolean busy;

	private int loadProgress;

	private Image backgroundImage3;

	Random random;

	private int[] bestScores;

	boolean connecting;

	String[] serverMessages;

	int requestType;

	GameThread gameThread2;

	public String deviceId;

	// Lines starting with "<" are drawn as centered headings.
	public void drawTextLines(Graphics graphics, int top, int bottom,
			String[] lines, int firstLine, int x, int y, int anchor) {
		int lineHeight = TextRenderer.getFontHeight() + 1;

		// Draws up to charsPerLine lines starting at firstLine. y advances for every line, so
		// lines outside top..bottom are skipped without shifting the rest. Rows at or past
		// pageLengths[elapsedTime] draw nothing, and elapsedTime must stay within 0..7.
		for (int i = firstLine; i < firstLine + charsPerLine; i++) {
			if (top <= y && y <= bottom - lineHeight
					&& i < pageLengths[elapsedTime]) {
				if (lines[i].length() > 0) {
					// A heading ignores the x and anchor arguments and is always centered at x =
					// 120. An empty line draws nothing but still takes up a row.
					if (lines[i].substring(0, 1).equals("<")) {
						drawOutlinedText(graphics, lines[i], 0, 0xffdb00, 120,
								y, Graphics.HCENTER);
					} else {
						drawOutlinedText(graphics, lines[i], 0xa0a0a0, 0, x, y,
								anchor);
					}
				}
			}
			y = y + lineHeight;
		}
	}

	public void onCommand(int keyCode) {
		switch (keyCode) {
		case -8:
		case -7:
			aboutImage = prepareImage(aboutImage);
			delayFrames = defaultMode;
			setState(2, gameMode);
			break;
		case -6:
			return;
		}
	}

	public void onPause() {
	}

	public void drawContactInfo(Graphics graphics) {
		drawImageAt(graphics, backgroundImage3, 0, 0, Graphics.LEFT);
		drawPanel(graphics, 5, 40, 230, 212, "");
		graphics.setColor(0xffffff);

		graphics.drawString("公司名称：", 120, 120, Graphics.HCENTER
				| Graphics.BOTTOM);
		graphics.drawString("示例游戏公司", 120, 140, Graphics.HCENTER
				| Graphics.BOTTOM);
		graphics.drawString("电话：", 120, 160, Graphics.HCENTER
				| Graphics.BOTTOM);
		graphics.drawString("000-00000000", 120, 180, Graphics.HCENTER
				| Graphics.BOTTOM);
		graphics.drawString("邮箱：", 120, 200, Graphics.HCENTER
				| Graphics.BOTTOM);
		graphics.drawString("support@publisher.example", 120, 220, Graphics.HCENTER
				| Graphics.BOTTOM);
	}

	public void onStartCommand(int keyCode) {
		switch (keyCode) {
		case -8:
		case -7:
			delayFrames = 8;
			setState(2, gameMode);
			break;

		case -6:
			// Set before the thread starts, so the thread sees request type 1 and a later Back
			// goes to state 2 rather than quitting.
			requestType = 1;
			gameThread2 = null;
			gameThread2 = new GameThread(this, this);
			gameThread2.start();
			loadProgress = 2;
			delayFrames = 25;
			setState(2, gameMode);
			break;
		}
	}

	public void onBackCommand(int keyCode) {
		switch (keyCode) {
		case -8:
		case -6:
		case -5:
			resetToMenu();
			break;
		}
	}

	public void exitOrBack() {
		// With requestType 0 Back quits the whole MIDlet. After a request has been set up, it
		// returns to state 2 instead.
		if (requestType == 0) {
			((MIDlet) midlet).notifyDestroyed();
		} else {
			delayFrames = 5;
			setState(2, gameMode);
		}
	}

	public void onBackKey(int i) {
		switch (i) {
		case -8:
		case -6:
		case -5:
			exitOrBack();
			break;
		}
	}

	public void onLinkCommand(int i) {
		switch (i) {
		case -8:
		case -7:
			exitOrBack();
			break;
		case -6:
			openPlatformUrl(deviceId);
			break;
		}
	}

	public void onRetryCommand(int i) {
		switch (i) {
		case -8:
		case -7:
			exitOrBack();
			break;
		case -6:
			// Connection flags are raised only for request type 0. Any other type restarts the
			// thread with its current requestType.
			if (requestType == 0) {
				connecting = true;
				requestType = 0;
				busy = true;
			}
			
			gameThread2 = null;
			gameThread2 = new GameThread(this, this);
			gameThread2.start();
			delayFrames = 25;
			setState(2, gameMode);
			break;
		}
	}

	public void onCloseCommand(int keyCode) {
		switch (keyCode) {
		case -8:
		case -7:
			delayFrames = 5;
			setState(2, gameMode);
			break;
		case -6:
			return;
		}
	}

	public void onNextCommand(int keyCode) {
		switch (keyCode) {
		case -8:
		case -7:
			delayFrames = 5;
			setState(2, gameMode);
			break;
		}
	}

	public void onOkCommand(int keyCode) {
		switch (keyCode) {
		case -8:
		case -7:
			delayFrames = 5;
			setState(2, gameMode);
			break;
		case -6:
			return;
		}
	}

	public void onResume() {
	}

	public void paintNotice(Graphics g) {
		paintFade(g, 0x910000);

		drawButton(g, 0, 0, 240, "Notice");

		for (int i = 0; i < serverMessages.length; i++) {
			drawOutlinedText(g, serverMessages[i], 0xffffff, 0, 120, 120 + 20
					* i, Graphics.HCENTER);
		}
	}

	public void paintError(Graphics g) {
		paintFade(g, 0x910000);

		drawButton(g, 0, 0, 240, "Error");

		for (int i = 0; i < serverMessages.length; i++) {
			drawOutlinedText(g, serverMessages[i], 0xffffff, 0, 120, 120 + 20
					* i, Graphics.HCENTER);
			System.out.println("error==" + serverMessages[i]);
		}
	}

	public void paintPurchase(Graphics g) {

		paintFade(g, 0x910000);

		drawButton(g, 0, 0, 240, "完全版購入");

		for (int i = 0; i < serverMessages.length; i++) {
			drawOutlinedText(g, serverMessages[i], 0xffffff, 0, 120, 80 + 20
					* i, Graphics.HCENTER);
		}

	}

	public int setNoticeLines(String[] params) {

		String[] tmpParams = new String[params.length];
		serverMessages = new String[params.length];

		for (int i = 0; i < serverMessages.length; i++) {
			// Each line is trimmed, and every element must be non-null.
			serverMessages[i] = params[i].trim();
		}
		return (params.length);
	}

	public int wrapText(String str) {
		// split into lines that fit the given pixel width
		String[] vStr = new String[10];

		str = str.trim();
		int row = 0;
		int startPos = 0;
		int nWidth = 230;

		// A row is cut once its width passes 230 px, and the last row is whatever remains. After
		// trimming, an empty string gives zero rows and an empty serverMessages.
		for (int i = 1; i < str.length() + 1; i++) {
			if (smallFont.stringWidth(str.substring(startPos, i)) > nWidth
					|| i == str.length()) {
				vStr[row] = str.substring(startPos, i);
				startPos = i;
				row++;
			}
		}

		serverMessages = new String[row];

		for (int i = 0; i < serverMessages.length; i++) {
			serverMessages[i] = vStr[i];
		}
		return row;
	}

	public int wrapBytes(byte[] params) {

		// split into lines that fit the given pixel width
		String[] vStr = new String[5];
		// The bytes are decoded with the platform default encoding.
		String str = new String(params);
		str = str.trim();
		int row = 0;
		int startPos = 0;
		int nWidth = 220;

		for (int i = 1; i < str.length() + 1; i++) {
			if (smallFont.stringWidth(str.substring(startPos, i)) > nWidth
					|| i == str.length()) {
				vStr[row] = str.substring(startPos, i);
				startPos = i;
				row++;
			}
		}

		serverMessages = new String[row];

		for (int i = 0; i < serverMessages.length; i++) {
			serverMessages[i] = vStr[i];
		}
		return row;
	}

	public void paintBestScores(Graphics g) {
		paintFade(g, 0x000000);
		drawOutlinedText(g, "最高得分", 0xffffff, 0, 120, 80, Graphics.HCENTER);
		drawOutlinedText(g, "" + sumScores() + " 点", 0xffdb00, 0, 120, 120,
				Graphics.HCENTER);
		drawOutlinedText(g, "挑战模式得分记录", 0xffffff, 0, 120, 150,
				Graphics.HCENTER);
		drawOutlinedText(g, "" + challengeScore() + " 点", 0xffdb00, 0, 120,
				180, Graphics.HCENTER);
	}

	public void paintScore(Graphics g) {
		paintFade(g, 0x000000);

		drawButton(g, 0, 0, 240, "スコア");

		drawOutlinedText(g, "最高スコア", 0xffffff, 0, 120, 80, Graphics.HCENTER);
		drawOutlinedText(g, "" + sumScores() + " 点", 0xffdb00, 0, 120, 120,
				Graphics.HCENTER);
		drawOutlinedText(g, "??????????スコア", 0xffffff, 0, 120, 150,
				Graphics.HCENTER);
		drawOutlinedText(g, "" + challengeScore() + " 点", 0xffdb00, 0, 120,
				180, Graphics.HCENTER);

	}

	private int sumScores() {
		// The first ten entries are summed as the best score, and entry 10 holds the challenge
		// score. bestScores therefore needs at least 11 entries.
		return bestScores[0] + bestScores[1] + bestScores[2] + bestScores[3]
				+ bestScores[4] + bestScores[5] + bestScores[6] + bestScores[7]
				+ bestScores[8] + bestScores[9];
	}

	private int challengeScore() {
		return bestScores[10];
	}

	public int randomRange(int start, int end) {
		// Both bounds are inclusive: randomRange(1, 6) takes a value mod 6, giving 0..5, and adds
		// 1 to give 1..6.
		return Math.abs((random.nextInt())) % (end - start + 1) + start;
	}

}
