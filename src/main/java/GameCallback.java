public interface GameCallback {

	/**
	 * Source rectangles {x, y, w, h} in menuTextImage (/menuText.png, 80x192). Rows 0-9 are the
	 * menu labels, stacked 16 px apart (the main menu uses rows 0-7, the story sub-menu rows 8
	 * and 9). Rows 10 and 11 are the music on and off marks, 32 px wide.
	 */
	int[][] spriteRects = {
		{0, 0, 80, 16},
		{0, 16, 80, 16},
		{0, 32, 80, 16},
		{0, 48, 80, 16},
		{0, 64, 80, 16},
		{0, 80, 80, 16},
		{0, 96, 80, 16},
		{0, 112, 80, 16},
		{0, 128, 80, 16},
		{0, 144, 80, 16},
		{0, 160, 32, 16},
		{0, 176, 32, 16}
	};

	/**
	 * Source rectangles {x, y, w, h} of the item effect frames. Rows 6k to 6k+5 are the six
	 * frames of effectImages[k] (/iconeffect{k+1}.png, 384x64), 64x64 each, left to right.
	 */
	int[][] frameRects = {
		{0, 0, 64, 64}, {64, 0, 64, 64}, {128, 0, 64, 64},
		{192, 0, 64, 64}, {256, 0, 64, 64}, {320, 0, 64, 64},
		{0, 0, 64, 64}, {64, 0, 64, 64}, {128, 0, 64, 64},
		{192, 0, 64, 64}, {256, 0, 64, 64}, {320, 0, 64, 64},
		{0, 0, 64, 64}, {64, 0, 64, 64}, {128, 0, 64, 64},
		{192, 0, 64, 64}, {256, 0, 64, 64}, {320, 0, 64, 64},
		{0, 0, 64, 64}, {64, 0, 64, 64}, {128, 0, 64, 64},
		{192, 0, 64, 64}, {256, 0, 64, 64}, {320, 0, 64, 64}
	};
}
