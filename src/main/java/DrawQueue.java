import java.util.Hashtable;
import javax.microedition.lcdui.Image;

/**
 * The play field's draw list. Each frame the enemies (setSprite) and then the towers (queueCell)
 * are queued under the keys "0", "1", ... in queue order, and an entry queued again under its key
 * replaces the old one. sortByDepth(n) sorts the entries "0" to n - 1 by the bottom edge of their
 * destination, so what stands lower on the screen is drawn over what stands higher; entries at
 * the same depth keep queue order. imageOf and srcX .. dstY then give entry i of that order for
 * drawClippedImage.
 */
public class DrawQueue {

	private static Hashtable entries = new Hashtable();
	private static Image[] images = new Image[0];
	private static int[][] rects = new int[0][];

	/** Queues a cell of enemy sprite set "0", "1" or "2" (ImageUtil.sets). */
	public static void setSprite(String key, String set, int srcX, int srcY, int width, int height,
			int dstX, int dstY) {
		queueCell(key, ImageUtil.sets[Integer.parseInt(set)], srcX, srcY, width, height, dstX, dstY);
	}

	/** Queues the cell (srcX, srcY, width, height) of image to be drawn at (dstX, dstY). */
	public static void queueCell(String key, Image image, int srcX, int srcY, int width, int height,
			int dstX, int dstY) {
		Object[] entry = (Object[]) entries.get(key);
		if (entry == null) {
			entry = new Object[] { null, new int[6] };
			entries.put(key, entry);
		}
		entry[0] = image;
		int[] r = (int[]) entry[1];
		r[0] = srcX;
		r[1] = srcY;
		r[2] = width;
		r[3] = height;
		r[4] = dstX;
		r[5] = dstY;
	}

	public static void sortByDepth(int count) {
		if (images.length < count) {
			images = new Image[count];
			rects = new int[count][];
		}
		for (int i = 0; i < count; i++) {
			Object[] entry = (Object[]) entries.get(Integer.toString(i));
			int[] r = (int[]) entry[1];
			int j = i;
			while (j > 0 && rects[j - 1][5] + rects[j - 1][3] > r[5] + r[3]) {
				images[j] = images[j - 1];
				rects[j] = rects[j - 1];
				j--;
			}
			images[j] = (Image) entry[0];
			rects[j] = r;
		}
	}

	/**
	 * drawEffects calls this before and after drawing entry i. The accessors take the index
	 * themselves, so there is nothing to select.
	 */
	public static void selectGlyph(int i) {
	}

	public static Image imageOf(int i) {
		return images[i];
	}

	public static int srcX(int i) {
		return rects[i][0];
	}

	public static int srcY(int i) {
		return rects[i][1];
	}

	public static int srcWidth(int i) {
		return rects[i][2];
	}

	public static int srcHeight(int i) {
		return rects[i][3];
	}

	public static int dstX(int i) {
		return rects[i][4];
	}

	public static int dstY(int i) {
		return rects[i][5];
	}
}
