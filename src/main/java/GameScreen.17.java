import com.alcatelonetouchx.JavaMagicGameCanvas;

import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Grid values above 50 mark a unit cell: value minus 51 is the index into units, so 51 maps to
 * units[0]. Value 12 marks a cell that gets its own cursor frames.
 */
public class GameScreen extends JavaMagicGameCanvas implements Runnable, CommandListener, GameCallback {
	static final byte GAME_BUILD = 16;
	private static final byte GRID_COL = 20, GRID_ROW = 20;
	private static final byte T_MAX_LEVEL = 4;

	boolean running = false;
	int frameDelay = 50;
	int selectedIndex = -1;
	int count = 0;
	public int gameState;
	static int sharedState;
	private static int dialogType;
	InputStream dataStream;
	int contentHeight;
	private int viewWidth;
	private int viewHeight;
	private int animFrame3;
	private int activeUnit;
	private Image backgroundImage2;
	private Graphics mapBufferGraphics;
	Image backgroundImage;
	private Image[] iconImages;
	private Image[] icons;
	Image headerImage;
	private Image iconImage;
	Sprite effectSprite;
	private Image earthquakeImage;
	private Image cellSheet;
	private Image startFireImage;
	private Image hudSheet;
	private int cellSize;
	private int[][] grid;
	private int[][] cellGrid;
	private int stageIndex;
	private int endlessIndex;
	private int activeEntityCount;
	private int mode;
	private int[][] unitStats;
	private int[][] levelData;
	private String[] itemNames;
	private int anchorX;
	private int anchorY;
	private int spawnDirection;
	private Image cityImage;
	private int offsetX;
	private int offsetY;
	private int cameraX;
	private int cameraY;
	private int cursorX;
	private int cursorY;
	private int animating;
	private int tutorialStep;
	int dialogIndex;
	int blastRadius;
	Unit[] units;
	Enemy[] enemies;
	int frameIndex;
	int[][] frameTable;

	private void drawPanel(Graphics g) {
		setClip(g, offsetX, offsetY, viewWidth, viewHeight);
		// levelData is read at level - 1, so stageIndex and endlessIndex must be at least 1 when
		// this runs.
		int level = mode != 10 ? stageIndex : endlessIndex;
		// Steps 1-4 widen a black band centred on viewHeight / 2 (1, 14, 31, then 37 px tall), and
		// steps 18-20 narrow it again. From step 5 on, the band is contentHeight tall with the 37
		// px band still centred: for contentHeight 77, top = centre - 19 - 20 = centre - 39.
		switch (tutorialStep) {
			case 1:
			case 20: {
				this.setDrawColor(g, 0);
				g.fillRect(offsetX, offsetY + viewHeight / 2, viewWidth, 1);
			}
			;
			break;
			case 2:
			case 19: {
				this.setDrawColor(g, 0);
				g.fillRect(offsetX, offsetY + viewHeight / 2 - 7, viewWidth, 14);
			}
			;
			break;
			case 3: {
				this.setDrawColor(g, 0);
				g.fillRect(offsetX, offsetY + viewHeight / 2 - 16, viewWidth, 31);
			}
			;
			break;
			case 4:
			case 18: {
				this.setDrawColor(g, 0);
				g.fillRect(offsetX, offsetY + viewHeight / 2 - 19, viewWidth, 37);
			}
			;
			break;
			case 5: {
				this.setDrawColor(g, 0);
				g.fillRect(offsetX, offsetY + viewHeight / 2 - 19 - (contentHeight - 37) / 2, viewWidth, contentHeight);
				this.drawImageAt(g, cityImage, offsetX - 2, offsetY + viewHeight / 2 - 19 - (contentHeight - 37) / 2, Graphics.LEFT);
			}
			;
			break;
			case 6:
			case 7: {
				this.setDrawColor(g, 0);
				g.fillRect(offsetX, offsetY + viewHeight / 2 - 19 - (contentHeight - 37) / 2, viewWidth, contentHeight);
				// 120 >> 1 is 60, so the image is drawn at horizontal centre - 40. The level text
				// further down starts 32 px to the right of it, at centre - 8.
				this.drawImageAt(g, cityImage, offsetX + viewWidth / 2 - (120 >> 1) + 20, offsetY + viewHeight / 2 - 19 - (contentHeight - 37) / 2, Graphics.HCENTER);
			}
			;
			break;
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17: {
				int xOffs = 0;
				this.setDrawColor(g, 0);
				g.fillRect(offsetX, offsetY + viewHeight / 2 - 19 - (contentHeight - 37) / 2, viewWidth, contentHeight);
				this.drawImageAt(g, cityImage, offsetX + viewWidth / 2 - (120 >> 1) + 20, offsetY + viewHeight / 2 - 19 - (contentHeight - 37) / 2, Graphics.HCENTER);
				this.setDrawColor(g, 0xffffff);
				// Column 0 of a levelData row must be at least 2, because itemNames is indexed
				// from column 0 minus 2.
				TextRenderer.drawText(g, itemNames[levelData[level - 1][0] - 2], offsetX + viewWidth / 2 - (120 >> 1) + 52, offsetY + viewHeight / 2 - 18, Graphics.LEFT);
				if (levelData[level - 1][7] == 0) {
					// Badges are laid out left to right in 30 px steps. Column 7 picks one of two
					// first badges. Column 6 shows one badge when above 4, another when below 4,
					// and none when exactly 4. Column 3 equal to 1 adds a last badge.
					drawClippedImage(g, hudSheet, 59, 154, 23, 13, offsetX + viewWidth / 2 - (120 >> 1) + 52, offsetY + viewHeight / 2 - 19 + 24);
					xOffs += 30;
				} else {
					drawClippedImage(g, hudSheet, 35, 154, 24, 13, offsetX + viewWidth / 2 - (120 >> 1) + 52, offsetY + viewHeight / 2 - 19 + 24);
					xOffs += 30;
				}
				if (levelData[level - 1][6] > 4) {
					drawClippedImage(g, hudSheet, 82, 154, 24, 13, offsetX + viewWidth / 2 - (120 >> 1) + 52 + xOffs, offsetY + viewHeight / 2 - 19 + 24);
					xOffs += 30;
				}

				if (levelData[level - 1][6] < 4) {
					drawClippedImage(g, hudSheet, 105, 154, 24, 13, offsetX + viewWidth / 2 - (120 >> 1) + 52 + xOffs, offsetY + viewHeight / 2 - 19 + 24);
					xOffs += 30;
				}
				if (levelData[level - 1][3] == 1) {
					drawClippedImage(g, hudSheet, 131, 154, 24, 13, offsetX + viewWidth / 2 - (120 >> 1) + 52 + xOffs, offsetY + viewHeight / 2 - 19 + 24);
				}
			}
			break;
		}
	}

	public void drawHeader(Graphics g) {
		// A 240x29 strip at y 291 ends exactly at y 320.
		drawClippedImage(g, headerImage, 0, 0, 240, 29, 0, 291);
	}


	public void drawMap(Graphics g) {

		drawImageAt(g, backgroundImage2, offsetX + cameraX, offsetY + cameraY, Graphics.LEFT);
		for (int i = 0; i < GRID_COL; i++) {
			for (int j = 0; j < GRID_ROW; j++) {
				// Bits 13 and up give the cell type, and the low 4 bits pick a 16 px wide frame.
				// Types 1 and 2 are drawn the same way. Cells sit 12 px apart, shifted 3 px up and
				// left.
				if ((cellGrid[i][j] >> 13) == 1) {
					drawClippedImage(g, earthquakeImage, (cellGrid[i][j] & 0x000f) * 16, 0, 16, 24, offsetX + i * 12 - 3, offsetY + j * 12 - 3 + cameraY);
				} else if ((cellGrid[i][j] >> 13) == 2) {
					drawClippedImage(g, earthquakeImage, (cellGrid[i][j] & 0x000f) * 16, 0, 16, 24, offsetX + i * 12 - 3, offsetY + j * 12 - 3 + cameraY);
				}
			}
		}
		// Two fire sprites flank the anchor, on the side set by spawnDirection. Bit 0 of
		// animFrame3 alternates between the two halves of the sheet. Subtracting the image height
		// puts the sprite's bottom edge at the computed y.
		switch (spawnDirection) {
			case 0: {
				drawClippedImage(g, startFireImage, (animFrame3 & 1) * (startFireImage.getWidth() / 2), 0,
					(startFireImage.getWidth() / 2), startFireImage.getHeight(),
					offsetX + threeQuarters(anchorX - 32), offsetY + threeQuarters(anchorY + 32) - startFireImage.getHeight() + cameraY);
				drawClippedImage(g, startFireImage, (animFrame3 & 1) * (startFireImage.getWidth() / 2), 0,
					(startFireImage.getWidth() / 2), startFireImage.getHeight(),
					offsetX + threeQuarters(anchorX + 16), offsetY + threeQuarters(anchorY + 32) - startFireImage.getHeight() + cameraY);
				return;
			}
			case 1: {
				drawClippedImage(g, startFireImage, (animFrame3 & 1) * (startFireImage.getWidth() / 2), 0,
					(startFireImage.getWidth() / 2), startFireImage.getHeight(),
					offsetX + threeQuarters(anchorX + 16), offsetY + threeQuarters(anchorY - 32) + cameraY);
				drawClippedImage(g, startFireImage, (animFrame3 & 1) * (startFireImage.getWidth() / 2), 0,
					(startFireImage.getWidth() / 2), startFireImage.getHeight(),
					offsetX + threeQuarters(anchorX + 16), offsetY + threeQuarters(anchorY + 32) - startFireImage.getHeight() + cameraY);
				return;
			}
			case 2: {
				drawClippedImage(g, startFireImage, (animFrame3 & 1) * (startFireImage.getWidth() / 2), 0,
					(startFireImage.getWidth() / 2), startFireImage.getHeight(),
					offsetX + threeQuarters(anchorX - 32), offsetY + threeQuarters(anchorY - 16) - startFireImage.getHeight() + cameraY);
				drawClippedImage(g, startFireImage, (animFrame3 & 1) * (startFireImage.getWidth() / 2), 0,
					(startFireImage.getWidth() / 2), startFireImage.getHeight(),
					offsetX + threeQuarters(anchorX + 16), offsetY + threeQuarters(anchorY - 16) - startFireImage.getHeight() + cameraY);
				return;
			}
			case 3: {
				drawClippedImage(g, startFireImage, (animFrame3 & 1) * (startFireImage.getWidth() / 2), 0,
					(startFireImage.getWidth() / 2), startFireImage.getHeight(),
					offsetX + threeQuarters(anchorX - 32), offsetY + threeQuarters(anchorY - 32) + cameraY);
				drawClippedImage(g, startFireImage, (animFrame3 & 1) * (startFireImage.getWidth() / 2), 0,
					(startFireImage.getWidth() / 2), startFireImage.getHeight(),
					offsetX + threeQuarters(anchorX - 32), offsetY + threeQuarters(anchorY + 32) - startFireImage.getHeight() + cameraY);
			}
			break;
		}
	}

	/**
	 * stage is the pixel size of one cell, so the buffer is 20 * stage on each side. loadMapImage
	 * must run before backgroundImage is copied into the buffer.
	 */
	public void createMapBuffer(int stage) {
		if (backgroundImage2 != null) {
			backgroundImage2 = null;
		}
		backgroundImage2 = Image.createImage(GRID_COL * stage, GRID_ROW * stage);
		mapBufferGraphics = backgroundImage2.getGraphics();
		loadMapImage(mode + 1);
		drawImageAt(mapBufferGraphics, backgroundImage, 0, 0, Graphics.LEFT);
	}

	public void drawUnits(Graphics g) {
		for (int i = 0; i < GRID_COL; i++) {
			for (int j = 0; j < GRID_ROW; j++) {
				if (grid[i][j] > 50) {

					// Icon sheets have 4 columns, one per level 1-4, and 5 rows of frames.
					// Subtracting width / 8 centres one column on posX. Subtracting height / 5
					// puts the sprite's bottom at posY + 8.
					drawClippedImage(g, icons[units[grid[i][j] - 51].kind],
						(units[grid[i][j] - 51].level - 1) * (icons[units[grid[i][j] - 51].kind].getWidth() >> 2), 0, (icons[units[grid[i][j] - 51].kind].getWidth() >> 2),
						icons[units[grid[i][j] - 51].kind].getHeight() / 5,
						offsetX + cameraX + threeQuarters(units[grid[i][j] - 51].posX) - icons[units[grid[i][j] - 51].kind].getWidth() / 8,
						offsetY + cameraY + threeQuarters((units[grid[i][j] - 51].posY + 8)) - icons[units[grid[i][j] - 51].kind].getHeight() / 5);
				}
			}
		}
	}

	public void drawCursorCell(Graphics g) {
		// Row 0 of cellSheet, frames 0-2, is the highlight for value 12 and for unit cells. Row 1
		// is used for any other cell, and for unit cells while animating is non-zero.
		if (grid[cursorX][cursorY] == 12) {
			drawClippedImage(g, cellSheet, (animFrame3 % 3) * cellSize, 0, cellSize, cellSize, offsetX + cameraX + cursorX * cellSize, offsetY + cameraY + cursorY * cellSize);
		} else if (animating == 0 && grid[cursorX][cursorY] >= 51) {
			// The unit icon is redrawn only on odd frames, so it blinks under the cursor.
			if (animFrame3 % 2 != 0) {
				drawClippedImage(g, icons[units[grid[cursorX][cursorY] - 51].kind],
					(units[grid[cursorX][cursorY] - 51].level - 1) * (icons[units[grid[cursorX][cursorY] - 51].kind].getWidth() / 4), 0, (icons[units[grid[cursorX][cursorY] - 51].kind].getWidth() / 4),
					icons[units[grid[cursorX][cursorY] - 51].kind].getHeight() / 5,
					offsetX + cameraX + cursorX * cellSize + cellSize / 2 - icons[units[grid[cursorX][cursorY] - 51].kind].getWidth() / 8,
					offsetY + cameraY + cursorY * cellSize + cellSize - icons[units[grid[cursorX][cursorY] - 51].kind].getHeight() / 5);
			}
			drawClippedImage(g, cellSheet, (animFrame3 % 3) * cellSize, 0, cellSize, cellSize, offsetX + cameraX + cursorX * cellSize, offsetY + cameraY + cursorY * cellSize);
		} else {
			drawClippedImage(g, cellSheet, (animFrame3 % 3) * cellSize, cellSize, cellSize, cellSize, offsetX + cameraX + cursorX * cellSize, offsetY + cameraY + cursorY * cellSize);
		}

		if (animating == 0 && grid[cursorX][cursorY] >= 51) {
			this.setRgb(g, 50, 50, 50);
			if (units[grid[cursorX][cursorY] - 51].kind == 5) {
				// Kind 5 covers a square of 5x5 cells centred on the cursor, not a circle.
				g.drawRect(offsetX + cameraX + cursorX * cellSize - 2 * cellSize, offsetY + cameraY + cursorY * cellSize - 2 * cellSize, 5 * cellSize, 5 * cellSize);
			} else if (units[activeUnit].level != T_MAX_LEVEL && dialogType == 8) {
				this.setRgb(g, 255, 50, 50);
				// This branch needs level below T_MAX_LEVEL, so level + 3 stays within 4..6. The
				// red circle uses that unitStats column; the black circle is the unit's current
				// range.
				g.drawArc(offsetX + cameraX + cursorX * cellSize + cellSize / 2 - threeQuarters(unitStats[units[activeUnit].kind][units[activeUnit].level + 3]),
					offsetY + cameraY + cursorY * cellSize + cellSize / 2 - threeQuarters(unitStats[units[activeUnit].kind][units[activeUnit].level + 3]),
					threeQuarters(unitStats[units[activeUnit].kind][units[activeUnit].level + 3]) << 1,
					threeQuarters(unitStats[units[activeUnit].kind][units[activeUnit].level + 3]) << 1, 0, 360);
				this.setRgb(g, 0, 0, 0);
				blastRadius = units[grid[cursorX][cursorY] - 51].range;
				g.drawArc(offsetX + cameraX + cursorX * cellSize + cellSize / 2 - threeQuarters(blastRadius),
					offsetY + cameraY + cursorY * cellSize + cellSize / 2 - threeQuarters(blastRadius),
					threeQuarters(blastRadius) << 1, threeQuarters(blastRadius) << 1, 0, 360);
			} else {
				// dialogIndex runs 1..11 and then back to 0, so the ring grows from 0 to 110% of
				// range. For range 40 that is 4, 8, ... 44.
				dialogIndex = dialogIndex > 10 ? 0 : ++dialogIndex;
				blastRadius = units[grid[cursorX][cursorY] - 51].range * dialogIndex / 10;
				// Five arcs, each 1 smaller than the last, make the ring 5 px thick.
				for (int i = 0; i < 5; i++) {
					this.setRgb(g, 74, 185, 227);
					g.drawArc(offsetX + cameraX + cursorX * cellSize + cellSize / 2 - threeQuarters(blastRadius - i),
						offsetY + cameraY + cursorY * cellSize + cellSize / 2 - threeQuarters(blastRadius - i),
						threeQuarters(blastRadius - i) << 1, threeQuarters(blastRadius - i) << 1, 0, 360);
				}
			}
		}
	}

	public void drawUnitPreview(Graphics g, int sel) {
		this.setRgb(g, 50, 50, 50);
		if (sel == 5) {
			g.drawRect(offsetX + cameraX + cursorX * cellSize - 2 * cellSize, offsetY + cameraY + cursorY * cellSize - 2 * cellSize, 5 * cellSize, 5 * cellSize);
		} else {
			// A unit not yet placed uses unitStats column 3 and is drawn with the level-1 column
			// of its sheet.
			g.drawArc(offsetX + cameraX + cursorX * cellSize + cellSize / 2 - threeQuarters(unitStats[sel][3]), offsetY + cameraY + cursorY * cellSize + cellSize / 2 - threeQuarters(unitStats[sel][3]),
				threeQuarters(unitStats[sel][3]) << 1, threeQuarters(unitStats[sel][3]) << 1, 0, 360);
		}
		drawClippedImage(g, icons[sel], 0, 0, (icons[sel].getWidth() >> 2), icons[sel].getHeight() / 5,
			offsetX + cameraX + cursorX * cellSize + cellSize / 2 - icons[sel].getWidth() / 8,
			offsetY + cameraY + cursorY * cellSize + cellSize / 2 - icons[sel].getHeight() / 5);
	}

	/** Queues a draw entry for every unit on the grid and returns the updated entry count. */
	public int drawUnitLabels(int originalCount) {
		// Entries are keyed by the running number originalCount + count, written as a string. The
		// return value is the next free number.
		int count = 0;
		frameIndex = 0;
		int dy = 2;
		for (int i = 0; i < GRID_COL; i++) {
			for (int j = 0; j < GRID_ROW; j++) {
				if (grid[i][j] > 50) {
					// The two subtractions leave frameIndex equal to charge. Example: maxCharge
					// 10, charge 3 gives 7, then 3. It is reset to 0 when the unit is not ready,
					// when charge is 0, or when charge is 5 or more, because the sheets have only
					// 5 rows.
					frameIndex = units[grid[i][j] - 51].maxCharge - (units[grid[i][j] - 51].charge);
					if (frameIndex < units[grid[i][j] - 51].maxCharge && units[grid[i][j] - 51].ready) {
						frameIndex = (units[grid[i][j] - 51].maxCharge) - frameIndex;
						frameIndex = (frameIndex >= 5) ? 0 : frameIndex;
					} else {
						frameIndex = 0;
					}
					// Only kind 4 gets a per-level vertical nudge, on frames 1 and 2.
					if (units[grid[i][j] - 51].kind == 4) {
						if (frameIndex == 1) {
							if (units[grid[i][j] - 51].level == 1) {
								dy = 2;
							} else if (units[grid[i][j] - 51].level == 2) {
								dy = 2;
							} else if (units[grid[i][j] - 51].level == 3) {
								dy = 3;
							} else if (units[grid[i][j] - 51].level == 4) {
								dy = 4;
							}
						} else if (frameIndex == 2) {
							if (units[grid[i][j] - 51].level == 1) {
								dy = 4;
							} else if (units[grid[i][j] - 51].level == 2) {
								dy = 2;
							} else if (units[grid[i][j] - 51].level == 3) {
								dy = 6;
							} else if (units[grid[i][j] - 51].level == 4) {
								dy = 5;
							}
						} else {
							dy = 0;
						}
					} else {
						dy = 0;
					}
					DrawQueue.drawNumber(originalCount + count + "",
						icons[units[grid[i][j] - 51].kind], (units[grid[i][j] - 51].level - 1) * (icons[units[grid[i][j] - 51].kind].getWidth() >> 2), frameTable[units[grid[i][j] - 51].kind][frameIndex] * icons[units[grid[i][j] - 51].kind].getHeight() / 5,
						(icons[units[grid[i][j] - 51].kind].getWidth() >> 2), icons[units[grid[i][j] - 51].kind].getHeight() / 5,
						offsetX + cameraX + threeQuarters(units[grid[i][j] - 51].posX) - icons[units[grid[i][j] - 51].kind].getWidth() / 8, offsetY + cameraY + threeQuarters((units[grid[i][j] - 51].posY + 8)) - icons[units[grid[i][j] - 51].kind].getHeight() / 5 + dy);
					count++;
				}
			}
		}
		return originalCount + count;
	}

	/** Draws the queued entries, then the health bars and effect frames of visible enemies. */
	public void drawEffects(Graphics g, int originalCount) {
		int level = mode != 10 ? stageIndex : endlessIndex;
		// Only the originalCount entries queued before this call are drawn.
		DrawQueue.begin(originalCount);
		for (int i = 0; i < originalCount; i++) {
			DrawQueue.selectGlyph(i);
			drawClippedImage(g, DrawQueue.imageOf(i), DrawQueue.srcX(i), DrawQueue.srcY(i), DrawQueue.srcWidth(i), DrawQueue.srcHeight(i), (DrawQueue.dstX(i)), DrawQueue.dstY(i));
			DrawQueue.selectGlyph(i);
		}
		for (int i = 0; i < activeEntityCount; i++) {
			// Enemies whose extent, position plus or minus size, falls fully outside the 320x320
			// area are skipped.
			if (enemies[i].x + enemies[i].offsetX + enemies[i].size > 0 && enemies[i].x + enemies[i].offsetX - enemies[i].size < 320 &&
				enemies[i].y + enemies[i].offsetY + enemies[i].size > 0 && enemies[i].y + enemies[i].offsetY - enemies[i].size < 320) {
			} else {
				continue;
			}
			// Only phases 1..119 draw anything. The health bar is drawn below phase 100, and only
			// in GAME_BUILD.
			if (enemies[i].phase > 0 && enemies[i].phase < 120) {
				if (enemies[i].phase < 100 && gameState == GAME_BUILD) {
					g.setColor(0, 0, 0);
					g.fillRect(cameraX + offsetX + threeQuarters(enemies[i].x + enemies[i].offsetX) - cellSize / 2,
						cameraY + offsetY + threeQuarters(enemies[i].y + enemies[i].offsetY) - iconImages[0].getHeight() / 2 + 5 - 1, 14, 4);
					g.setColor(255, 0, 0);
					// Bar width is cellSize * hp / levelData column 1. Example: 12 * 50 / 100 = 6
					// px inside a 14x4 black frame.
					g.fillRect(cameraX + offsetX + threeQuarters(enemies[i].x + enemies[i].offsetX) - cellSize / 2 + 1,
						cameraY + offsetY + threeQuarters(enemies[i].y + enemies[i].offsetY) - iconImages[0].getHeight() / 2 + 5, ((cellSize * enemies[i].hp) / levelData[level - 1][1]), 2);
				}
				// Both ranges use frame (phase - 8) / 4, so phases 8..48 map to frames 0..10. That
				// matches the 11 frames iconImage's width is divided into.
				if (enemies[i].phase > 24 && enemies[i].phase < 49) {
					effectSprite.setFrame((enemies[i].phase + 3 - 11) / 4);
					effectSprite.setPosition(cameraX + offsetX + threeQuarters(enemies[i].x + enemies[i].offsetX) - iconImage.getWidth() / 11 / 2,
						cameraY + offsetY + threeQuarters(enemies[i].y + enemies[i].offsetY) - iconImage.getHeight() + 5);
					effectSprite.paint(g);
				} else if (enemies[i].phase < 25 && enemies[i].phase > 7) {
					effectSprite.setFrame((enemies[i].phase + 3 - 11) / 4);
					effectSprite.setPosition(cameraX + offsetX + threeQuarters(enemies[i].x + enemies[i].offsetX) - iconImage.getWidth() / 11 / 2,
						cameraY + offsetY + threeQuarters(enemies[i].y + enemies[i].offsetY) - iconImage.getHeight() + 5);
					effectSprite.paint(g);
				}

			}
		}
	}

}
