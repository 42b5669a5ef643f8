import javax.microedition.lcdui.Graphics;

/**
 * Draws text in GameScreen.smallFont with the colour already set on the Graphics. y is the top of
 * the text unless the anchor names BOTTOM or BASELINE: anchors with only a horizontal bit (1, 4,
 * 8), which Graphics.drawString rejects, get TOP added.
 */
public class TextRenderer {

	/**
	 * loadAssets calls init(3) before any text is drawn. The font is the fixed smallFont, so
	 * nothing needs setting up and the argument is not used.
	 */
	public static void init(int mode) {
	}

	public static void drawText(Graphics g, String text, int x, int y, int anchor) {
		if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
			anchor |= Graphics.TOP;
		}
		g.setFont(GameScreen.smallFont);
		g.drawString(text, x, y, anchor);
	}

	public static void drawString(Graphics g, String text, int x, int y, int anchor) {
		drawText(g, text, x, y, anchor);
	}

	public static int getFontHeight() {
		return GameScreen.smallFont.getHeight();
	}

	public static int textWidth(String text) {
		return GameScreen.smallFont.stringWidth(text);
	}
}
