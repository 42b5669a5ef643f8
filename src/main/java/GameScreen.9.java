import com.alcatelonetouchx.JavaMagicGameCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 * Canvas that also runs the map editor. Every editor key goes through handleEditorKey, which
 * switches on editorState.
 */
public class GameScreen extends JavaMagicGameCanvas implements Runnable, CommandListener, GameCallback {
    boolean running = false;
    int frameDelay = 50;
    protected int softKeyOk;
    protected int softKeyBack;
    protected int softKeyDone;
    protected int softKeyExit;
    protected int softKeyPlace;
    public int menuState;
    public int screenOption;
    /**
     * Static, so the value is shared by every GameScreen instance and kept across screen switches.
     */
    private static int menuIndex;
    /**
     * Static and shared the same way. The option toggle, tile picker and slot browser all reuse
     * it, so each state change resets it to 0.
     */
    private static int selectionIndex;
    /**
     * Highest slot index. The slot browser uses the literal 9 when it wraps with slotCount == 10,
     * so keep the two in step.
     */
    public static final int MAX_SLOT = 9;
    private int slotCount;
    /**
     * States handled below: 0, 11 and 12 pick a gate on the border ring. 1 and 10 carve a path. 2
     * means the path has reached the border. 3 is a two-way option, 4 picks a tile set, 5 follows
     * a save, 6 browses slots, and 7 and 8 only wait for confirm.
     */
    private int editorState;
    private Image[] tilePreviews;
    private Image previewImage;
    private int mapId;
    /**
     * Indexed as grid[x][y]. With the cursor at most 18, the block reaches +1 and the look-ahead
     * reaches +3, so indices up to 20 are read on both axes. 12 marks cells not yet carved, 0 or 1
     * marks carved path cells, and 13 marks the two border cells beside a gate.
     */
    private int[][] grid;
    /**
     * Indexed by tileSetIndex, which runs 0..9. Each row needs at least two entries, one per
     * preview image.
     */
    private int[][] tileSets;
    /**
     * Set together with gateCol to the cell just outside the grid next to the gate opening. One of
     * the pair is therefore -1 or 21.
     */
    private int gateRow;
    private int gateCol;
    private boolean optionEnabled;
    private int tileSetIndex;
    private boolean editMode;
    /**
     * cursorX and cursorY are the top-left cell of a 2x2 block. While a gate is being chosen, the
     * block stays on the border ring: y == 0 or y == 18 with x in 1..17, or x == 0 or x == 18 with
     * y in 1..17. The four corner positions are never used.
     */
    private int cursorX;
    private int cursorY;

    // Key handling for the map editor, dispatched on the current editor state
    private void handleEditorKey(int keyCode) {
        // Codes 50, 52, 54, 56 and 53 are the keypad digits 2, 4, 6, 8 and 5. They pair with -1,
        // -3, -4, -2 and -5 as decrease y, decrease x, increase x, increase y and confirm. -6 and
        // -5 confirm; -7 and -8 go back.
        switch (editorState) {
            case 0:
                switch (keyCode) {
                    // Back from gate selection leaves the editor for menu state 5.
                    case -8:
                    case -7:
                        menuIndex = 0;
                        menuState = 5;
                        switchScreen(2, screenOption);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Open a gate on the border where the cursor sits
                        if (cursorY == 0) {
                            // Top edge. For cursorX = 5 the gate is recorded at (6, -1), and (4,
                            // 0) and (7, 0) become 13, one cell either side of the 2-wide opening.
                            gateRow = cursorX + 1;
                            gateCol = cursorY - 1;
                            grid[cursorX - 1][cursorY] = 13;
                            grid[cursorX + 2][cursorY] = 13;
                        } else if (cursorY == 18) {
                            // Bottom edge. The block covers rows 18 and 19, so the outside row is
                            // 21 and the flanking cells sit on row 19.
                            gateRow = cursorX + 1;
                            gateCol = cursorY + 3;
                            grid[cursorX - 1][cursorY + 1] = 13;
                            grid[cursorX + 2][cursorY + 1] = 13;
                        } else if (cursorX == 0) {
                            // Left edge: gateRow = -1. The flanking cells sit above and below the
                            // block in column 0.
                            gateRow = cursorX - 1;
                            gateCol = cursorY + 1;
                            grid[cursorX][cursorY - 1] = 13;
                            grid[cursorX][cursorY + 2] = 13;
                        } else if (cursorX == 18) {
                            // Right edge: the block covers columns 18 and 19, so the outside
                            // column is 21 and the flanking cells sit in column 19.
                            gateRow = cursorX + 3;
                            gateCol = cursorY + 1;
                            grid[cursorX + 1][cursorY - 1] = 13;
                            grid[cursorX + 1][cursorY + 2] = 13;
                        }
                        // Whichever edge was chosen, the block itself becomes path value 0, which
                        // state 1 grows from and backs up over.
                        grid[cursorX][cursorY] = 0;
                        grid[cursorX + 1][cursorY] = 0;
                        grid[cursorX][cursorY + 1] = 0;
                        grid[cursorX + 1][cursorY + 1] = 0;
                        setSoftKeys(softKeyPlace, softKeyBack);
                        editorState = 1;
                        return;
                    // On the ring, increasing x turns a corner diagonally. (0,1) goes to (1,0),
                    // (0,17) goes to (1,18), (17,0) goes to (18,1), and (17,18) goes to (18,17).
                    // Any other spot on a vertical edge does not move.
                    case -4:
                    case 54:
                        if (cursorX == 0) {
                            if (cursorY == 1) {
                                cursorY = 0;
                                cursorX = 1;
                                return;
                            }
                            if (cursorY == 17) {
                                cursorY = 18;
                                cursorX = 1;
                                return;
                            }
                            break;
                        }
                        if (cursorX == 17) {
                            if (cursorY == 0) {
                                cursorY = 1;
                                cursorX = 18;
                                return;
                            }
                            if (cursorY == 18) {
                                cursorY = 17;
                                cursorX = 18;
                                return;
                            }
                            break;
                        }
                        // Along the top or bottom edge x steps through 1..17. 17 is handled above,
                        // so this never reaches 18.
                        if (cursorX > 0 && cursorX < 17) {
                            cursorX++;
                            return;
                        }
                        break;
                    case -3:
                    case 52:
                        // Mirror of the increase-x case. From x == 1 the block turns down onto the
                        // left edge, and from x == 18 it turns onto the top or bottom edge at x ==
                        // 17.
                        if (cursorX == 1) {
                            if (cursorY == 0) {
                                cursorY = 1;
                                cursorX = 0;
                                return;
                            }
                            if (cursorY == 18) {
                                cursorY = 17;
                                cursorX = 0;
                                return;
                            }
                            break;
                        }
                        if (cursorX == 18) {
                            if (cursorY == 1) {
                                cursorY = 0;
                                cursorX = 17;
                                return;
                            }
                            if (cursorY == 17) {
                                cursorY = 18;
                                cursorX = 17;
                                return;
                            }
                            break;
                        }
                        // x stays within 1..17 on horizontal edges. The lower bound of 1 keeps
                        // grid[cursorX - 1] in range for a later gate.
                        if (cursorX > 1 && cursorX < 18) {
                            cursorX--;
                            return;
                        }
                        break;
                    case -2:
                    case 56:
                        // On the top edge only x == 1 and x == 17 can turn down onto a side edge.
                        // Elsewhere y stays 0.
                        if (cursorY == 0) {
                            if (cursorX == 1) {
                                cursorX = 0;
                                cursorY = 1;
                                return;
                            }
                            if (cursorX == 17) {
                                cursorX = 18;
                                cursorY = 1;
                                return;
                            }
                            break;
                        }
                        if (cursorY == 17) {
                            if (cursorX == 0) {
                                cursorX = 1;
                                cursorY = 18;
                                return;
                            }
                            if (cursorX == 18) {
                                cursorX = 17;
                                cursorY = 18;
                                return;
                            }
                            break;
                        }
                        // Along a side edge y moves within 1..17. Reaching 17 from 16 is allowed,
                        // and the next press is handled by the y == 17 branch.
                        if (cursorY > 0 && cursorY < 17) {
                            cursorY++;
                            return;
                        }
                        break;
                    case -1:
                    case 50:
                        // Mirror of the increase-y case. y == 1 on a side edge turns onto the top
                        // edge, and y == 18 turns back onto a side edge at y == 17.
                        if (cursorY == 1) {
                            if (cursorX == 0) {
                                cursorX = 1;
                                cursorY = 0;
                                return;
                            }
                            if (cursorX == 18) {
                                cursorX = 17;
                                cursorY = 0;
                                return;
                            }
                            break;
                        }
                        if (cursorY == 18) {
                            if (cursorX == 1) {
                                cursorX = 0;
                                cursorY = 17;
                                return;
                            }
                            if (cursorX == 17) {
                                cursorX = 18;
                                cursorY = 17;
                                return;
                            }
                            break;
                        }
                        if (cursorY > 0 && cursorY < 18) {
                            cursorY--;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            // Carving with path value 0. The block moves one cell per key, either into uncarved
            // cells or back over its own trail.
            case 1:
                switch (keyCode) {
                    case -8:
                    case -7:
                        // Back discards the carved grid and restarts gate selection at (1, 0), the
                        // first position on the top edge.
                        resetGrid();
                        cursorX = 1;
                        cursorY = 0;
                        editorState--;
                        setSoftKeys(softKeyOk, softKeyExit);
                        return;
                    case -5:
                    case 53:
                        // Only -5 and 53 confirm here; -6 does nothing. State 12 places a second
                        // gate whose path uses value 1.
                        setSoftKeys(softKeyDone, softKeyBack);
                        editorState = 12;
                        break;
                    case -4:
                    case 54:
                        // The look-ahead reads rows cursorY - 1 .. cursorY + 2 and columns up to
                        // cursorX + 3. These bounds keep all of them inside 0..20.
                        if (cursorY > 0 && cursorX < 17 && cursorY < 18) {
                            // Moves forward only if a 2-wide by 4-tall area ahead is all 12. That
                            // keeps a one-cell margin above and below, so a new path never touches
                            // an existing one. updatePath runs only on such forward steps.
                            if (grid[cursorX + 2][cursorY - 1] == 12 && grid[cursorX + 2][cursorY] == 12 && grid[cursorX + 2][cursorY + 1] == 12
                                    && grid[cursorX + 2][cursorY + 2] == 12 && grid[cursorX + 3][cursorY - 1] == 12 && grid[cursorX + 3][cursorY] == 12
                                    && grid[cursorX + 3][cursorY + 1] == 12 && grid[cursorX + 3][cursorY + 2] == 12) {
                                cursorX++;
                                updatePath();
                                return;
                            }
                            // If the two cells ahead are already path (0), the block is backing up
                            // along its trail. The column it leaves is reset to 12, so retracing
                            // erases the path.
                            if (grid[cursorX + 2][cursorY] == 0 && grid[cursorX + 2][cursorY + 1] == 0) {
                                grid[cursorX][cursorY] = 12;
                                grid[cursorX][cursorY + 1] = 12;
                                cursorX++;
                                return;
                            }
                            break;
                        }
                        // At x == 17 only column 19 is checked, because column 20 is never carved
                        // into. Stepping to x == 18 puts the block on the right border and
                        // completes the path.
                        if (cursorY > 0 && cursorX == 17 && cursorY < 18 && grid[cursorX + 2][cursorY - 1] == 12 && grid[cursorX + 2][cursorY] == 12
                                && grid[cursorX + 2][cursorY + 1] == 12 && grid[cursorX + 2][cursorY + 2] == 12) {
                            cursorX++;
                            updatePath();
                            setSoftKeys(softKeyDone, softKeyBack);
                            editorState = 2;
                            return;
                        }
                        break;
                    case -3:
                    case 52:
                        // Mirror of the increase-x case. It checks columns cursorX - 1 and cursorX
                        // - 2, and on retreat resets the trailing column cursorX + 1.
                        if (cursorX > 1 && cursorY > 0 && cursorY < 18) {
                            if (grid[cursorX - 1][cursorY - 1] == 12 && grid[cursorX - 1][cursorY] == 12 && grid[cursorX - 1][cursorY + 1] == 12
                                    && grid[cursorX - 1][cursorY + 2] == 12 && grid[cursorX - 2][cursorY - 1] == 12 && grid[cursorX - 2][cursorY] == 12
                                    && grid[cursorX - 2][cursorY + 1] == 12 && grid[cursorX - 2][cursorY + 2] == 12) {
                                cursorX--;
                                updatePath();
                                return;
                            }
                            if (grid[cursorX - 1][cursorY] == 0 && grid[cursorX - 1][cursorY + 1] == 0) {
                                grid[cursorX + 1][cursorY] = 12;
                                grid[cursorX + 1][cursorY + 1] = 12;
                                cursorX--;
                                return;
                            }
                            break;
                        }
                        // x == 1 finishes by stepping onto column 0, the left border.
                        if (cursorX == 1 && cursorY > 0 && cursorY < 18 && grid[cursorX - 1][cursorY - 1] == 12 && grid[cursorX - 1][cursorY] == 12
                                && grid[cursorX - 1][cursorY + 1] == 12 && grid[cursorX - 1][cursorY + 2] == 12) {
                            cursorX--;
                            updatePath();
                            setSoftKeys(softKeyDone, softKeyBack);
                            editorState = 2;
                            return;
                        }
                        break;
                    case -2:
                    case 56:
                        // The single & still evaluates both plain comparisons, so the result is
                        // the same as with &&.
                        if (cursorX > 0 && (cursorX < 18 & cursorY < 17)) {
                            // Vertical version of the look-ahead: 4 wide by 2 tall, on rows
                            // cursorY + 2 and cursorY + 3.
                            if (grid[cursorX - 1][cursorY + 2] == 12 && grid[cursorX][cursorY + 2] == 12 && grid[cursorX + 1][cursorY + 2] == 12
                                    && grid[cursorX + 2][cursorY + 2] == 12 && grid[cursorX - 1][cursorY + 3] == 12 && grid[cursorX][cursorY + 3] == 12
                                    && grid[cursorX + 1][cursorY + 3] == 12 && grid[cursorX + 2][cursorY + 3] == 12) {
                                cursorY++;
                                updatePath();
                                return;
                            }
                            if (grid[cursorX][cursorY + 2] == 0 && grid[cursorX + 1][cursorY + 2] == 0) {
                                grid[cursorX][cursorY] = 12;
                                grid[cursorX + 1][cursorY] = 12;
                                cursorY++;
                                return;
                            }
                            break;
                        }
                        if (cursorX > 0 && (cursorX < 18 & cursorY == 17) && grid[cursorX - 1][cursorY + 2] == 12
                                && grid[cursorX][cursorY + 2] == 12 && grid[cursorX + 1][cursorY + 2] == 12 && grid[cursorX + 2][cursorY + 2] == 12) {
                            cursorY++;
                            updatePath();
                            setSoftKeys(softKeyDone, softKeyBack);
                            editorState = 2;
                            return;
                        }
                        break;
                    case -1:
                    case 50:
                        // Decreasing y needs cursorY > 1 because rows cursorY - 1 and cursorY - 2
                        // are read. y == 1 is the finishing step onto row 0 below.
                        if (cursorX > 0 && cursorY > 1 && cursorX < 18) {
                            if (grid[cursorX - 1][cursorY - 1] == 12 && grid[cursorX][cursorY - 1] == 12 && grid[cursorX + 1][cursorY - 1] == 12
                                    && grid[cursorX + 2][cursorY - 1] == 12 && grid[cursorX - 1][cursorY - 2] == 12 && grid[cursorX][cursorY - 2] == 12
                                    && grid[cursorX + 1][cursorY - 2] == 12 && grid[cursorX + 2][cursorY - 2] == 12) {
                                cursorY--;
                                updatePath();
                                return;
                            }
                            if (grid[cursorX][cursorY - 1] == 0 && grid[cursorX + 1][cursorY - 1] == 0) {
                                // When backing up, the row the block leaves is cursorY + 1, the
                                // lower row of the block.
                                grid[cursorX][cursorY + 1] = 12;
                                grid[cursorX + 1][cursorY + 1] = 12;
                                cursorY--;
                                return;
                            }
                            break;
                        }
                        if (cursorX > 0 && cursorY == 1 && cursorX < 18 && grid[cursorX - 1][cursorY - 1] == 12 && grid[cursorX][cursorY - 1] == 12
                                && grid[cursorX + 1][cursorY - 1] == 12 && grid[cursorX + 2][cursorY - 1] == 12) {
                            cursorY--;
                            updatePath();
                            setSoftKeys(softKeyDone, softKeyBack);
                            editorState = 2;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            // Path complete. Back subtracts 2 to return straight to gate selection with a fresh
            // grid.
            case 2:
                switch (keyCode) {
                    case -8:
                    case -7:
                        resetGrid();
                        cursorX = 1;
                        cursorY = 0;
                        editorState -= 2;
                        setSoftKeys(softKeyOk, softKeyExit);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        setSoftKeys(softKeyOk, softKeyBack);
                        editorState = 3;
                        return;
                    default:
                        break;
                }
                return;
            case 3:
                switch (keyCode) {
                    case -8:
                    case -7:
                        // selectionIndex is cleared so the option toggle reopens on its first
                        // choice.
                        selectionIndex = 0;
                        editorState--;
                        setSoftKeys(softKeyDone, softKeyBack);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Choice 0 disables the option and choice 1 enables it.
                        if (selectionIndex == 0) {
                            optionEnabled = false;
                        } else {
                            optionEnabled = true;
                        }
                        selectionIndex = 0;
                        // Every entry into the tile picker starts at set 0, and its two preview
                        // images are reloaded to match.
                        tileSetIndex = 0;
                        tilePreviews[0] = loadImage("tile_", tileSets[tileSetIndex][0], 115, ".png", 0, tilePreviews[0]);
                        tilePreviews[1] = loadImage("tile_", tileSets[tileSetIndex][1], 115, ".png", 0, tilePreviews[1]);
                        setSoftKeys(softKeyOk, softKeyBack);
                        editorState = 4;
                        return;
                    case -2:
                    case -1:
                    case 50:
                    case 56:
                        // + binds tighter than &, so this is (selectionIndex + 1) & 1 and toggles
                        // between 0 and 1.
                        selectionIndex = selectionIndex + 1 & 1;
                        return;
                    default:
                        break;
                }
                return;
            case 4:
                switch (keyCode) {
                    case -8:
                    case -7:
                        selectionIndex = 0;
                        editorState--;
                        setSoftKeys(softKeyOk, softKeyBack);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // The map is built before saving, so saveMap writes the map just assembled
                        // from the grid.
                        buildMap();
                        saveMap(mapId);
                        setSoftKeys(softKeyDone, softKeyBack);
                        editorState = 5;
                        return;
                    case -4:
                    case 54:
                        // Tile set 1 is skipped
                        tileSetIndex = (tileSetIndex + 1) % 10;
                        // Increasing from 0 lands on 1 and moves on to 2; from 9 it wraps to 0.
                        if (tileSetIndex == 1) {
                            tileSetIndex++;
                        }
                        tilePreviews[0] = loadImage("tile_", tileSets[tileSetIndex][0], 115, ".png", 0, tilePreviews[0]);
                        tilePreviews[1] = loadImage("tile_", tileSets[tileSetIndex][1], 115, ".png", 0, tilePreviews[1]);
                        return;
                    case -3:
                    case 52:
                        // Adding 9 mod 10 steps back by one without a negative remainder. 0 gives
                        // 9, and 2 gives 1, which is skipped to 0.
                        tileSetIndex = (tileSetIndex + 9) % 10;
                        if (tileSetIndex == 1) {
                            tileSetIndex--;
                        }
                        tilePreviews[0] = loadImage("tile_", tileSets[tileSetIndex][0], 115, ".png", 0, tilePreviews[0]);
                        tilePreviews[1] = loadImage("tile_", tileSets[tileSetIndex][1], 115, ".png", 0, tilePreviews[1]);
                        return;
                    default:
                        break;
                }
                return;
            case 5:
                switch (keyCode) {
                    case -8:
                    case -7:
                        selectionIndex = 0;
                        tileSetIndex = 0;
                        // Back from the saved state releases the preview image and clears the
                        // built map. It then reopens the tile picker on set 0.
                        if (previewImage != null) {
                            previewImage = releaseImage(previewImage);
                        }
                        clearMap();
                        editorState--;
                        tilePreviews[0] = loadImage("tile_", tileSets[tileSetIndex][0], 115, ".png", 0, tilePreviews[0]);
                        tilePreviews[1] = loadImage("tile_", tileSets[tileSetIndex][1], 115, ".png", 0, tilePreviews[1]);
                        setSoftKeys(softKeyOk, softKeyBack);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Slot 0 is previewed only when at least one slot exists. The browser
                        // opens on index 0 either way.
                        if (slotCount > 0) {
                            previewSlot(0);
                        }
                        selectionIndex = 0;
                        setSoftKeys(softKeyOk, softKeyBack);
                        editorState = 6;
                        return;
                    default:
                        break;
                }
                return;
            case 6:
                switch (keyCode) {
                    case -8:
                    case -7:
                        selectionIndex = 0;
                        editorState--;
                        setSoftKeys(softKeyDone, softKeyBack);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // The chosen index is loaded, and the browser index is reset so it reopens
                        // at slot 0.
                        loadSlot(selectionIndex);
                        selectionIndex = 0;
                        return;
                    case -4:
                    case 54:
                        // The index can step to slotCount, one past the last slot, without a
                        // preview. With slotCount == 3, indices 0..2 show previews and 3 shows
                        // none.
                        if (selectionIndex < slotCount) {
                            selectionIndex++;
                            if (selectionIndex < slotCount) {
                                previewSlot(selectionIndex);
                                return;
                            }
                        }
                        break;
                    case -3:
                    case 52:
                        if (selectionIndex == 0) {
                            // Wrapping from 0 to 9 happens only when slotCount is 10. The index is
                            // moved without loading a preview.
                            if (slotCount == 10) {
                                selectionIndex = 9;
                                return;
                            }
                            break;
                        }
                        selectionIndex--;
                        previewSlot(selectionIndex);
                        return;
                    default:
                        break;
                }
                return;
            // These states react only to confirm. That returns to menu state 5 and leaves the
            // editor at state 0 for next time.
            case 7:
            case 8:
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        editorState = 0;
                        menuState = 5;
                        switchScreen(2, screenOption);
                        return;
                    default:
                        return;
                }
            // Same carving rules as state 1, but the path value is 1. It is entered from state 12
            // after a gate whose block was filled with 1.
            case 10:
                switch (keyCode) {
                    case -8:
                    case -7:
                        resetGrid();
                        cursorX = 1;
                        cursorY = 0;
                        editorState--;
                        setSoftKeys(softKeyOk, softKeyExit);
                        return;
                    case -5:
                    case 53:
                        setSoftKeys(softKeyDone, softKeyBack);
                        editorState = 11;
                        break;
                    case -4:
                    case 54:
                        if (cursorY > 0 && cursorX < 17 && cursorY < 18) {
                            // Here the look-ahead is a single column of four cells. The new path
                            // keeps a one-cell margin beside it but does not check two deep as
                            // state 1 does.
                            if (grid[cursorX + 2][cursorY - 1] == 12 && grid[cursorX + 2][cursorY] == 12 && grid[cursorX + 2][cursorY + 1] == 12
                                    && grid[cursorX + 2][cursorY + 2] == 12) {
                                cursorX++;
                                updatePath();
                                return;
                            }
                            // Backing up is recognised by path value 1 ahead instead of 0. The
                            // vacated column is still reset to 12.
                            if (grid[cursorX + 2][cursorY] == 1 && grid[cursorX + 2][cursorY + 1] == 1) {
                                grid[cursorX][cursorY] = 12;
                                grid[cursorX][cursorY + 1] = 12;
                                cursorX++;
                                return;
                            }
                            break;
                        }
                        if (cursorY > 0 && cursorX == 17 && cursorY < 18 && grid[cursorX + 2][cursorY - 1] == 12 && grid[cursorX + 2][cursorY] == 12
                                && grid[cursorX + 2][cursorY + 1] == 12 && grid[cursorX + 2][cursorY + 2] == 12) {
                            cursorX++;
                            updatePath();
                            setSoftKeys(softKeyDone, softKeyBack);
                            // Completing a path here also leads to state 2, the same as in state
                            // 1.
                            editorState = 2;
                            return;
                        }
                        break;
                    case -3:
                    case 52:
                        if (cursorX > 1 && cursorY > 0 && cursorY < 18) {
                            if (grid[cursorX - 1][cursorY - 1] == 12 && grid[cursorX - 1][cursorY] == 12 && grid[cursorX - 1][cursorY + 1] == 12
                                    && grid[cursorX - 1][cursorY + 2] == 12) {
                                cursorX--;
                                updatePath();
                                return;
                            }
                            if (grid[cursorX - 1][cursorY] == 1 && grid[cursorX - 1][cursorY + 1] == 1) {
                                grid[cursorX + 1][cursorY] = 12;
                                grid[cursorX + 1][cursorY + 1] = 12;
                                cursorX--;
                                return;
                            }
                            break;
                        }
                        if (cursorX == 1 && cursorY > 0 && cursorY < 18 && grid[cursorX - 1][cursorY - 1] == 12 && grid[cursorX - 1][cursorY] == 12
                                && grid[cursorX - 1][cursorY + 1] == 12 && grid[cursorX - 1][cursorY + 2] == 12) {
                            cursorX--;
                            updatePath();
                            setSoftKeys(softKeyDone, softKeyBack);
                            editorState = 2;
                            return;
                        }
                        break;
                    case -2:
                    case 56:
                        if (cursorX > 0 && (cursorX < 18 & cursorY < 17)) {
                            if (grid[cursorX - 1][cursorY + 2] == 12 && grid[cursorX][cursorY + 2] == 12 && grid[cursorX + 1][cursorY + 2] == 12
                                    && grid[cursorX + 2][cursorY + 2] == 12) {
                                cursorY++;
                                updatePath();
                                return;
                            }
                            if (grid[cursorX][cursorY + 2] == 1 && grid[cursorX + 1][cursorY + 2] == 1) {
                                grid[cursorX][cursorY] = 12;
                                grid[cursorX + 1][cursorY] = 12;
                                cursorY++;
                                return;
                            }
                            break;
                        }
                        if (cursorX > 0 && (cursorX < 18 & cursorY == 17) && grid[cursorX - 1][cursorY + 2] == 12
                                && grid[cursorX][cursorY + 2] == 12 && grid[cursorX + 1][cursorY + 2] == 12 && grid[cursorX + 2][cursorY + 2] == 12) {
                            cursorY++;
                            updatePath();
                            setSoftKeys(softKeyDone, softKeyBack);
                            editorState = 2;
                            return;
                        }
                        break;
                    case -1:
                    case 50:
                        if (cursorX > 0 && cursorY > 1 && cursorX < 18) {
                            if (grid[cursorX - 1][cursorY - 1] == 12 && grid[cursorX][cursorY - 1] == 12 && grid[cursorX + 1][cursorY - 1] == 12
                                    && grid[cursorX + 2][cursorY - 1] == 12) {
                                cursorY--;
                                updatePath();
                                return;
                            }
                            if (grid[cursorX][cursorY - 1] == 1 && grid[cursorX + 1][cursorY - 1] == 1) {
                                grid[cursorX][cursorY + 1] = 12;
                                grid[cursorX + 1][cursorY + 1] = 12;
                                cursorY--;
                                return;
                            }
                            break;
                        }
                        if (cursorX > 0 && cursorY == 1 && cursorX < 18 && grid[cursorX - 1][cursorY - 1] == 12 && grid[cursorX][cursorY - 1] == 12
                                && grid[cursorX + 1][cursorY - 1] == 12 && grid[cursorX + 2][cursorY - 1] == 12) {
                            cursorY--;
                            updatePath();
                            setSoftKeys(softKeyDone, softKeyBack);
                            editorState = 2;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            // Gate selection entered from confirm in state 10. The gate block is cleared to 0 and
            // carving continues in state 1.
            case 11:
                switch (keyCode) {
                    case -8:
                    case -7:
                        resetGrid();
                        cursorX = 1;
                        cursorY = 0;
                        editorState--;
                        setSoftKeys(softKeyOk, softKeyExit);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Gate geometry matches state 0: posts of 13 beside the opening and an
                        // outside coordinate of -1 or 21.
                        if (cursorY == 0) {
                            gateRow = cursorX + 1;
                            gateCol = cursorY - 1;
                            grid[cursorX - 1][cursorY] = 13;
                            grid[cursorX + 2][cursorY] = 13;
                        } else if (cursorY == 18) {
                            gateRow = cursorX + 1;
                            gateCol = cursorY + 3;
                            grid[cursorX - 1][cursorY + 1] = 13;
                            grid[cursorX + 2][cursorY + 1] = 13;
                        } else if (cursorX == 0) {
                            gateRow = cursorX - 1;
                            gateCol = cursorY + 1;
                            grid[cursorX][cursorY - 1] = 13;
                            grid[cursorX][cursorY + 2] = 13;
                        } else if (cursorX == 18) {
                            gateRow = cursorX + 3;
                            gateCol = cursorY + 1;
                            grid[cursorX + 1][cursorY - 1] = 13;
                            grid[cursorX + 1][cursorY + 2] = 13;
                        }
                        grid[cursorX][cursorY] = 0;
                        grid[cursorX + 1][cursorY] = 0;
                        grid[cursorX][cursorY + 1] = 0;
                        grid[cursorX + 1][cursorY + 1] = 0;
                        setSoftKeys(softKeyPlace, softKeyBack);
                        editorState = 1;
                        return;
                    case -4:
                    case 54:
                        if (cursorX == 0) {
                            if (cursorY == 1) {
                                cursorY = 0;
                                cursorX = 1;
                                return;
                            }
                            if (cursorY == 17) {
                                cursorY = 18;
                                cursorX = 1;
                                return;
                            }
                            break;
                        }
                        if (cursorX == 17) {
                            if (cursorY == 0) {
                                cursorY = 1;
                                cursorX = 18;
                                return;
                            }
                            if (cursorY == 18) {
                                cursorY = 17;
                                cursorX = 18;
                                return;
                            }
                            break;
                        }
                        if (cursorX > 0 && cursorX < 17) {
                            cursorX++;
                            return;
                        }
                        break;
                    case -3:
                    case 52:
                        if (cursorX == 1) {
                            if (cursorY == 0) {
                                cursorY = 1;
                                cursorX = 0;
                                return;
                            }
                            if (cursorY == 18) {
                                cursorY = 17;
                                cursorX = 0;
                                return;
                            }
                            break;
                        }
                        if (cursorX == 18) {
                            if (cursorY == 1) {
                                cursorY = 0;
                                cursorX = 17;
                                return;
                            }
                            if (cursorY == 17) {
                                cursorY = 18;
                                cursorX = 17;
                                return;
                            }
                            break;
                        }
                        if (cursorX > 1 && cursorX < 18) {
                            cursorX--;
                            return;
                        }
                        break;
                    case -2:
                    case 56:
                        System.out.println(new StringBuffer().append("nCursorX::").append(cursorX).append("  nCursorY::")
                                .append(cursorY).toString());
                        cursorY++;
                        return;
                    case -1:
                    case 50:
                        if (cursorY == 1) {
                            if (cursorX == 0) {
                                cursorX = 1;
                                cursorY = 0;
                                return;
                            }
                            if (cursorX == 18) {
                                cursorX = 17;
                                cursorY = 0;
                                return;
                            }
                            break;
                        }
                        if (cursorY == 18) {
                            if (cursorX == 1) {
                                cursorX = 0;
                                cursorY = 17;
                                return;
                            }
                            if (cursorX == 17) {
                                cursorX = 18;
                                cursorY = 17;
                                return;
                            }
                            break;
                        }
                        if (cursorY > 0 && cursorY < 18) {
                            cursorY--;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            // Gate selection entered from confirm in state 1. It differs from state 0 in filling
            // the block with 1 and moving to state 10.
            case 12:
                switch (keyCode) {
                    case -8:
                    case -7:
                        resetGrid();
                        cursorX = 1;
                        cursorY = 0;
                        editorState--;
                        setSoftKeys(softKeyOk, softKeyExit);
                        break;
                    case -6:
                    case -5:
                    case 53:
                        if (cursorY == 0) {
                            gateRow = cursorX + 1;
                            gateCol = cursorY - 1;
                            grid[cursorX - 1][cursorY] = 13;
                            grid[cursorX + 2][cursorY] = 13;
                        } else if (cursorY == 18) {
                            gateRow = cursorX + 1;
                            gateCol = cursorY + 3;
                            grid[cursorX - 1][cursorY + 1] = 13;
                            grid[cursorX + 2][cursorY + 1] = 13;
                        } else if (cursorX == 0) {
                            gateRow = cursorX - 1;
                            gateCol = cursorY + 1;
                            grid[cursorX][cursorY - 1] = 13;
                            grid[cursorX][cursorY + 2] = 13;
                        } else if (cursorX == 18) {
                            gateRow = cursorX + 3;
                            gateCol = cursorY + 1;
                            grid[cursorX + 1][cursorY - 1] = 13;
                            grid[cursorX + 1][cursorY + 2] = 13;
                        }
                        // Path value 1 marks this gate's block, which state 10 recognises as its
                        // own trail.
                        grid[cursorX][cursorY] = 1;
                        grid[cursorX + 1][cursorY] = 1;
                        grid[cursorX][cursorY + 1] = 1;
                        grid[cursorX + 1][cursorY + 1] = 1;
                        setSoftKeys(softKeyPlace, softKeyBack);
                        editorState = 10;
                        return;
                    case -4:
                    case 54:
                        if (cursorX == 0) {
                            if (cursorY == 1) {
                                cursorY = 0;
                                cursorX = 1;
                                return;
                            }
                            if (cursorY == 17) {
                                cursorY = 18;
                                cursorX = 1;
                                return;
                            }
                            break;
                        }
                        if (cursorX == 17) {
                            if (cursorY == 0) {
                                cursorY = 1;
                                cursorX = 18;
                                return;
                            }
                            if (cursorY == 18) {
                                cursorY = 17;
                                cursorX = 18;
                                return;
                            }
                            break;
                        }
                        if (cursorX > 0 && cursorX < 17) {
                            cursorX++;
                            return;
                        }
                        break;
                    case -3:
                    case 52:
                        if (cursorX == 1) {
                            if (cursorY == 0) {
                                cursorY = 1;
                                cursorX = 0;
                                return;
                            }
                            if (cursorY == 18) {
                                cursorY = 17;
                                cursorX = 0;
                                return;
                            }
                            break;
                        }
                        if (cursorX == 18) {
                            if (cursorY == 1) {
                                cursorY = 0;
                                cursorX = 17;
                                return;
                            }
                            if (cursorY == 17) {
                                cursorY = 18;
                                cursorX = 17;
                                return;
                            }
                            break;
                        }
                        if (cursorX > 1 && cursorX < 18) {
                            cursorX--;
                            return;
                        }
                        break;
                    case -2:
                    case 56:
                        cursorY++;
                        return;
                    case -1:
                    case 50:
                        if (cursorY == 1) {
                            if (cursorX == 0) {
                                cursorX = 1;
                                cursorY = 0;
                                return;
                            }
                            if (cursorX == 18) {
                                cursorX = 17;
                                cursorY = 0;
                                return;
                            }
                            break;
                        }
                        if (cursorY == 18) {
                            if (cursorX == 1) {
                                cursorX = 0;
                                cursorY = 17;
                                return;
                            }
                            if (cursorX == 17) {
                                cursorX = 18;
                                cursorY = 17;
                                return;
                            }
                            break;
                        }
                        if (cursorY > 0 && cursorY < 18) {
                            cursorY--;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }
}
