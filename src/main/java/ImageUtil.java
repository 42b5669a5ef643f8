import javax.microedition.lcdui.Image;

/**
 * Holds the three sprite sets of the enemy sheet that DrawQueue.setSprite names "0", "1" and
 * "2": the sheet itself, its hit flash and its frozen tint. loadEnemySheet calls setImage and then
 * prepare each time it loads a new sheet into iconImages[0].
 */
public class ImageUtil {

	static Image[] sets = new Image[3];

	/** Set "0" is the sheet as loaded. */
	public static void setImage(Image image) {
		sets[0] = image;
	}

	/**
	 * Builds set "1", every visible pixel white (the flash after a hit and while dying), and set
	 * "2", the pixels halved and shifted towards ice blue (enemies held by the freeze item).
	 * Transparency is kept in both.
	 */
	public static void prepare(Image image) {
		int w = image.getWidth();
		int h = image.getHeight();
		int[] hit = new int[w * h];
		int[] frozen = new int[w * h];
		image.getRGB(hit, 0, w, 0, 0, w, h);
		for (int i = 0; i < hit.length; i++) {
			int p = hit[i];
			int alpha = p & 0xff000000;
			frozen[i] = alpha | (((p >> 16) & 0xff) >> 1) << 16
					| ((((p >> 8) & 0xff) >> 1) + 0x40) << 8 | (((p & 0xff) >> 1) + 0x7f);
			if (alpha != 0) {
				hit[i] = alpha | 0xffffff;
			}
		}
		sets[1] = Image.createRGBImage(hit, w, h, true);
		sets[2] = Image.createRGBImage(frozen, w, h, true);
	}
}
