import com.alcatelonetouchx.JavaMagicGameCanvas;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas for the main menu and the mode sub-menu: painting, key handling and the modal dialogs
 * drawn over them. dialogType picks the overlay, and while it is not DIALOG_NONE most menu keys
 * only close the dialog.
 */
public class GameScreen extends JavaMagicGameCanvas implements Runnable, CommandListener, GameCallback {
    public static final int MENU_NEW_GAME = 0;
    public static final int MENU_STORY = 1;
    public static final int MENU_OPTIONS = 2;
    public static final int MENU_MUSIC = 3;
    public static final int MENU_EXTRA = 4;
    public static final int MENU_HIGH_SCORE = 5;
    public static final int MENU_QUIT = 6;
    /**
     * Must equal the number of main-menu entries. Both the wrap-around in handleKeyInput and the
     * paint loop use it as the modulus and bound.
     */
    public static final int MENU_ITEM_COUNT = 7;

    public static final int SUBMENU_STORY = 0;
    /**
     * Only 0 and 1 are valid, because subMenuIndex is always changed with "& 1".
     */
    public static final int SUBMENU_ITEMS = 1;

    public static final int MENUITEM_NEW_GAME = 0;

    public static final int DIALOG_NONE = 0;
    public static final int DIALOG_FAILED = 1;
    public static final int DIALOG_USAGE = 2;
    public static final int DIALOG_WARNING = 3;
    public static final int DIALOG_NEWS = 4;
    public static final int DIALOG_MODE_BLOCKED = 5;
    public static final int DIALOG_CONFIRM = 6;
    public static final int DIALOG_ABOUT = 9;
    public static final int DIALOG_EXIT = 10;
    public static final int DIALOG_MAP_INFO = 11;

    boolean running = false;

    protected int leftX;
    protected int baseY;
    protected int spawnX;
    protected int mapScreen;
    protected int shopIndex;
    protected int defaultScreen;
    public int delayFrames;
    public int gameMode;
    /**
     * menuSelection, subMenuIndex, dialogType, frameCounter and elapsedTime are static, so their
     * values are shared by every instance and survive re-creating the screen.
     */
    private static int menuSelection;
    private static int subMenuIndex;
    private static int dialogType;
    public Midlet midlet;

    private static int frameCounter;
    private static int elapsedTime;
    Command command;

    private Image backgroundImage3;
    private Image imgMenuSet;
    private Image menuTextImage;
    private Image frameCornerImage;
    private Image dotImage;
    private Image menuTileImage;
    private Image borderImage;
    private Image buttonImage;
    private Image dragonImage;
    private int coinBonus;
    private int subState;
    private int toggleState;
    private int chapter;
    private int slotCount;
    private int unlockLevel;
    private int mapState;
    private int combo;

    public static int sharedState;
    int lineSpacing = 22;
    Graphics graphics;
    int frameDelay = 50;
    int timeLimit = 300;
    private int mode;
    private int battleSubMode;
    private boolean bossActive;
    private int dialogY;
    
    /**
     * Main-menu keys. While the about, exit or map-info dialog is open, only that dialog's keys
     * act. Menu actions run only when no dialog is shown.
     */
    public void handleKeyInput(int key) {
        if (dialogType == DIALOG_ABOUT) {
            switch (key) {
                case -8:
                case -7:
                    dialogType = DIALOG_NONE;
                    setScreenStates(leftX, defaultScreen);
                    break;
                default:
                    break;
            }
        }
        else if (dialogType == DIALOG_EXIT) {
            switch (key) {
                case -8:
                case -7:
                    dialogType = DIALOG_NONE;
                    setScreenStates(leftX, defaultScreen);
                    break;
                case -6:
                    prepareMapState();
                    exitApp();
                    break;
                default:
                    break;
            }
        }
        else if (dialogType == DIALOG_MAP_INFO) {
            switch (key) {
                case -6:
                case -5:
                    dialogType = DIALOG_NONE;
                    setScreenStates(leftX, defaultScreen);
                    break;
                default:
                    break;
            }
        }
        else {
            switch (key) {
                case -8:
                case -6:
                case -5:
                // 48 is the MIDP key code for '0', so the digit acts as an extra select key.
                case 48:
                    if (dialogType == DIALOG_NONE) {
                        switch (menuSelection) {
                            case MENU_NEW_GAME:
                                subMenuIndex = MENUITEM_NEW_GAME;
                                System.out.println("g_nSubMenuIndex" + subMenuIndex);
                                setState(10, gameMode);
                                break;
                            case MENU_STORY:
                                // The unlock threshold is a chapter above 10. Chapter 10 still
                                // shows the blocked dialog, so of the two keys below only '*'
                                // (chapter 11) passes this test and '#' (chapter 10) does not.
                                // handleSubMenuKey uses the same threshold.
                                if (chapter > 10) {
                                    subState = 0;
                                    battleSubMode = 0;
                                    mode = 10;
                                    delayFrames = 16;
                                    setState(2, gameMode);
                                } else {
                                    dialogType = DIALOG_MODE_BLOCKED;
                                    setScreenStates(defaultScreen, baseY);
                                }
                                break;
                            case MENU_OPTIONS:
                                delayFrames = 8;
                                setState(2, gameMode);
                                break;
                            case MENU_MUSIC:
                                // Alternates between 0 and 1. The side call runs first, then
                                // applyToggle, then saveProgress, so the stored value is the new
                                // one.
                                toggleState = (toggleState + 1) % 2;
                                if (toggleState == 1) {
                                    prepareMapState();
                                } else if (toggleState == 0) {
                                    handleKeyInput(0, 1000);
                                }
                                applyToggle(toggleState);
                                saveProgress();
                                break;
                            case MENU_EXTRA:
                                // Both counters are cleared before entering state 6 so it starts
                                // from zero.
                                elapsedTime = 0;
                                frameCounter = 0;
                                setState(6, gameMode);
                                break;
                            case MENU_HIGH_SCORE:
                                setState(7, gameMode);
                                break;
                            case MENU_QUIT:
                                setScreenStates(spawnX, baseY);
                                dialogType = DIALOG_EXIT;
                                break;
                        }
                    }
                    break;
                case -7:
                    if (dialogType != DIALOG_NONE) {
                        dialogType = DIALOG_NONE;
                        setScreenStates(leftX, defaultScreen);
                        break;
                    }
                    break;
                case -2:
                    if (dialogType == DIALOG_NONE) {
                        // Moving down wraps from the last entry back to the first: (6 + 1) % 7 =
                        // 0.
                        menuSelection = (menuSelection + 1) % MENU_ITEM_COUNT;
                        break;
                    }
                    break;
                case -1:
                    if (dialogType == DIALOG_NONE) {
                        // MENU_ITEM_COUNT is added before the remainder because Java's % keeps the
                        // sign of a negative left operand. Moving up from entry 0 gives (0 + 7 -
                        // 1) % 7 = 6, the quit entry, instead of -1.
                        menuSelection = (menuSelection + MENU_ITEM_COUNT - 1) % MENU_ITEM_COUNT;
                        break;
                    }
                    break;
                // '#' and '*' set progress values directly while running is set
                case 35:
                    if (running) {
                        slotCount = 10;
                        unlockLevel = 10;
                        chapter = 10;
                        saveProgress();
                    }
                    break;
                case 42:
                    if (running) {
                        slotCount = 11;
                        unlockLevel = 10;
                        chapter = 11;
                        saveProgress();
                        break;
                    }
                    break;
            }
        }
    }

    public boolean openPlatformUrl(String url) {
        boolean opened = false;
        try {
            // In MIDP, platformRequest returns true when the MIDlet must exit before the request
            // is served. On ConnectionNotFoundException this method returns false.
            opened = ((MIDlet)midlet).platformRequest(url);
        } catch (ConnectionNotFoundException ex) {
            ex.printStackTrace();
        }
        return opened;
    }
    
    public void onPause() {}

    public void paintMainMenu(Graphics graphics) {
        paintFade(graphics, 0x910000);
        drawImage(graphics, backgroundImage3, 0, 0, 4);
        // Everything up to the matching translate(0, 40) at the end is drawn 40 px higher.
        // Graphics translations accumulate, so an early return before the restore would shift
        // every later frame.
        graphics.translate(0, -40);
        drawPanel(graphics, 14, 120, 212, 212, "");
        for (int item = 0; item < MENU_ITEM_COUNT; item++) {
            if (menuSelection == item) {
                // 0x20 = 32 dots, 5 px apart, marking the selected row from x = 38 to x = 193.
                // Rows are 21 px apart from y = 152.
                for (int k = 0; k < 0x20; k++) {
                    drawImage(graphics, dotImage, k * 5 + 38, item * 21 + 152, 4);
                }
            }
            if (item == MENU_MUSIC) {
                // The music row puts its label at y 149 and the on/off sprite at y 151. Sprite 10
                // is shown when toggleState is 1 and sprite 11 otherwise.
                drawClippedImage(graphics, menuTextImage, GameCallback.spriteRects[item][0], GameCallback.spriteRects[item][1], GameCallback.spriteRects[item][2], GameCallback.spriteRects[item][3], (120 - GameCallback.spriteRects[item][2] / 2 - 18) + 5, 149 + 21 * item);
                if(toggleState == 1) {
                	drawClippedImage(graphics, menuTextImage, GameCallback.spriteRects[10][0], GameCallback.spriteRects[10][1], GameCallback.spriteRects[10][2], GameCallback.spriteRects[10][3], (120 - GameCallback.spriteRects[10][2] / 2 + 10) + 5, 151 + 21 * item);
                }
                else {
					drawClippedImage(graphics, menuTextImage, GameCallback.spriteRects[11][0], GameCallback.spriteRects[11][1], GameCallback.spriteRects[11][2], GameCallback.spriteRects[11][3], (120 - GameCallback.spriteRects[11][2] / 2 + 10) + 5, 151 + 21 * item);
                }
            }
            else if (item == MENU_NEW_GAME) {
                drawClippedImage(graphics, menuTextImage, GameCallback.spriteRects[7][0], GameCallback.spriteRects[7][1], GameCallback.spriteRects[7][2], GameCallback.spriteRects[7][3], 120 - GameCallback.spriteRects[7][2] / 2 + 5, 152 + 21 * item);
            }
            else if (item == MENU_OPTIONS) {
                drawClippedImage(graphics, menuTextImage, GameCallback.spriteRects[0][0], GameCallback.spriteRects[0][1], GameCallback.spriteRects[0][2], GameCallback.spriteRects[0][3], (120 - GameCallback.spriteRects[0][2] / 2 + 12) + 5, 152 + 21 * item);
            }
            else if(item == MENU_HIGH_SCORE) {
                // Fixed y 257 equals 152 + 21 * 5, the row formula used by the other entries.
                drawClippedImage(graphics, menuTextImage, GameCallback.spriteRects[5][0], GameCallback.spriteRects[5][1], GameCallback.spriteRects[5][2], GameCallback.spriteRects[5][3], (120 - GameCallback.spriteRects[5][2] / 2 - 10) + 5, 257);
            }
            else if(item == MENU_EXTRA) {
                // Fixed y 237 is one pixel below the row formula value 152 + 21 * 4 = 236.
                drawClippedImage(graphics, menuTextImage, GameCallback.spriteRects[4][0], GameCallback.spriteRects[4][1], GameCallback.spriteRects[4][2], GameCallback.spriteRects[4][3], (120 - GameCallback.spriteRects[4][2] / 2 - 10) + 5, 237);
            }
            else {
                drawClippedImage(graphics, menuTextImage, GameCallback.spriteRects[item][0], GameCallback.spriteRects[item][1], GameCallback.spriteRects[item][2], GameCallback.spriteRects[item][3], (120 - GameCallback.spriteRects[item][2] / 2 + 10) + 5, 152 + 21 * item);
            }
        }
        // Dialogs are drawn after the menu so they overlay it. Each one is placed relative to
        // dialogY.
        if (dialogType == DIALOG_FAILED) {
            drawPanelFrame(graphics, 50, dialogY, 140, 200, 0);
            setDrawColor(graphics, 0xffdb00);
            TextRenderer.drawText(graphics, "＜失敗＞", 120, dialogY + 5, 1);
            setDrawColor(graphics, 0xffffff);
        }
        if (dialogType == DIALOG_MODE_BLOCKED) {
            drawPanelFrame(graphics, 50, dialogY + 45, 140, 170, 0);
            setDrawColor(graphics, 0xffdb00);
            setDrawColor(graphics, 0xffffff);
            TextRenderer.drawText(graphics, "尚不能使用，",120, dialogY + 67, 1);
            TextRenderer.drawText(graphics, "＜情节模式＞",120, dialogY + 67 + lineSpacing, 1);
            TextRenderer.drawText(graphics, "通关后才可",120, dialogY + 67 + 2 * lineSpacing, 1);
            TextRenderer.drawText(graphics, "以进行游戏", 120, dialogY + 67 + 3 * lineSpacing, 1);
            TextRenderer.drawText(graphics, "", 120, dialogY + 75, 1);
        }
        
        if (dialogType == DIALOG_ABOUT) {
            drawPanelFrame(graphics, 60, dialogY, 120, 200, 0);
            setDrawColor(graphics, 0xffdb00);
            TextRenderer.drawText(graphics, "＜サイト接続＞", 120, dialogY + 5, 1);
            setDrawColor(graphics, 0xffffff);
            TextRenderer.drawText(graphics, "アプリを終了して", 120, dialogY + 27, 1);
            TextRenderer.drawText(graphics, "サイトに接続します。", 120, dialogY + 39, 1);
            TextRenderer.drawText(graphics, "www.mobilegames.example", 120, dialogY + 51, 1);
            TextRenderer.drawText(graphics, "Mobile Game Portal.", 120, dialogY + 63, 1);
            TextRenderer.drawText(graphics, "", 120, dialogY + 75, 1);
        }
        if (dialogType == DIALOG_EXIT) {
            drawPanelFrame(graphics, 50, dialogY, 140, 200, 0);
            setDrawColor(graphics, 0xffdb00);
            TextRenderer.drawText(graphics, "＜结束＞", 120, dialogY + 5, 1);
            setDrawColor(graphics, 0xffffff);
            TextRenderer.drawText(graphics, "是否退出应用", 120, dialogY+51, 1);
            TextRenderer.drawText(graphics, "程序？", 120, dialogY + 51 + lineSpacing, 1);
        }
        if (dialogType == DIALOG_MAP_INFO) {
            drawPanelFrame(graphics, 50, dialogY, 140, 200, 0);
            setDrawColor(graphics, 0xffdb00);
            TextRenderer.drawText(graphics, "＜地图编辑＞", 120, dialogY + 5, 1);
            setDrawColor(graphics, 0xffffff);
            TextRenderer.drawText(graphics, "玩家可以自由", 120, dialogY + 27, 1);
            TextRenderer.drawText(graphics, "编辑地图", 120, dialogY + 27 + lineSpacing, 1);
        }
        graphics.translate(0, 40);
    }

    /**
     * Framed box with a one-pixel border, an inner white rectangle inset by 8 px on each side,
     * shadow lines on the right and bottom, and 16-17 px corner sprites cut from frameCornerImage
     * at x = 0, 16, 34 and 50.
     */
    void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        setDrawColor(graphics, 14793007);
        graphics.drawRect(x, y, w - 1, h);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(x + 1 + 7, y + 1 + 7, w - 2 - 14, h - 2 - 14);
        setDrawColor(graphics, 5251858);
        graphics.drawLine(x + w, y + 5, x + w, y + h - 5);
        graphics.drawLine(x + 10, y + h + 1, x + w - 5, y + h + 1);
        setDrawColor(graphics, 16777215);
        graphics.drawRect(x + 1 + 7, y + 1 + 7, w - 2 - 14, h - 2 - 14);
        drawClippedImage(graphics, frameCornerImage, 0, 0, 16, 17, x - 2, y - 1);
        drawClippedImage(graphics, frameCornerImage, 16, 0, 17, 17, x - 1 + w - 13, y - 1);
        drawClippedImage(graphics, frameCornerImage, 34, 0, 16, 17, x - 2, y + h - 14);
        drawClippedImage(graphics, frameCornerImage, 50, 0, 17, 17, x - 1 + w - 13, y + h - 14);
    }

    /**
     * Tiled panel. Width above 220 adds one tile row (4 to 5) and one edge tile (11 to 12). Height
     * picks 9, 11 or 13 side segments at the 200 and 230 thresholds.
     */
    private void drawPanel(Graphics graphics, int x, int y, int w, int h, String title) {
        int cols = 3;
        int rows = 4;
        if (w > 220) {
            rows++;
        }
        for (int col = 0; col < cols; col++) {
            for (int row = 0; row < rows; row++) {
                drawImage(graphics, menuTileImage, x + 13 + col * 62, y + 12 + row * 43, 4);
                // The right-hand strip sits at x + 13 + cols * 62, which is x + 199 for 3 columns,
                // just past the last full 62-px tile.
                drawClippedImage(graphics, menuTileImage, 0, 0, 15, 43, x + 13 + cols * 62, y + 12 + row * 43);
            }
        }
        int tiles;
        if (w > 220) {
            tiles = 12;
        } else {
            tiles = 11;
        }
        for (int t = 0; t < tiles; t++) {
            drawClippedImage(graphics, borderImage, 24, 0, 15, 22, x + 23 + t * 15, y);
            drawClippedImage(graphics, borderImage, 24, 49, 15, 21, x + 23 + t * 15, y + h - 27 + 4);
        }
        int sideCount;
        if (h > 230) {
            sideCount = 13;
        } else if (h > 200) {
            sideCount = 11;
        } else {
            sideCount = 9;
        }
        int side;
        for (side = 0; side < sideCount; side++) {
            // The last side segment is placed 7 px higher than the 15-px step would put it. For h
            // = 212 (11 segments) it lands at y + 170 instead of y + 177.
            if (side == sideCount - 1) {
                drawClippedImage(graphics, borderImage, 0, 28, 17, 15, x, y + 20 + 15 * side);
                drawClippedImage(graphics, borderImage, 46, 28, 21, 15, x + w - 22 + 1, y + 20 + 15 * side);
            } else {
                drawClippedImage(graphics, borderImage, 0, 28, 17, 15, x, y + 27 + 15 * side);
                drawClippedImage(graphics, borderImage, 46, 28, 21, 15, x + w - 22 + 1, y + 27 + 15 * side);
            }
        }
        // Uses side after the loop, where it equals sideCount. For h = 212 the 5-px caps go at y +
        // 187 on the left and y + 181 on the right.
        if (h > 200) {
            drawClippedImage(graphics, borderImage, 0, 28, 17, 5, x, y + 22 + 15 * side);
            drawClippedImage(graphics, borderImage, 46, 28, 21, 5, x + w - 22 + 1, y + 16 + 15 * side);
        }
        drawClippedImage(graphics, borderImage, 0, 0, 23, 27, x, y);
        drawClippedImage(graphics, borderImage, 40, 0, 27, 27, x + w - 27, y);
        drawClippedImage(graphics, borderImage, 0, 44, 23, 25, x, y + h - 28);
        drawClippedImage(graphics, borderImage, 40, 44, 27, 25, x + w - 27, y + h - 28);
        drawImage(graphics, dragonImage, x + 78, y + 20, 36);
    }

    private void drawTitleBar(Graphics graphics, int x, int y, int w) {
        setDrawColor(graphics, 6515638);
        graphics.fillRect(x, y, w, 23);
        setDrawColor(graphics, 0);
        graphics.drawRect(x + 1, y, w - 2, 23);
        setDrawColor(graphics, 14079702);
        graphics.drawRect(x + 2, y + 1, w - 4, 21);
        setDrawColor(graphics, 0);
        graphics.drawRect(x + 3, y + 2, w - 6, 19);
    }

    private void drawButton(Graphics graphics, int x, int y, int w, String label) {
        setDrawColor(graphics, 0);
        graphics.drawRect(x + 1, y, w - 2, 18);
        setDrawColor(graphics, 14079702);
        graphics.drawRect(x + 2, y + 1, w - 4, 16);
        setDrawColor(graphics, 0);
        graphics.drawRect(x + 3, y + 2, w - 6, 14);
        setClipRect(graphics, x + 4, y + 3, w - 8, 13);
        // (w - 8) / 20 + 1 tiles of 20 px cover the whole interior, and the clip set above trims
        // the overhang. For w = 100 that is 5 tiles spanning 100 px inside a 92-px clip.
        for (int col = 0; col < (w - 8) / 20 + 1; col++) {
            for (int row = 0; row < 1; row++) {
                drawImage(graphics, buttonImage, x + 4 + col * 20, y + 3 + row * 17, 4);
            }
        }
        // Clip is restored to the full 240x320 area before the end caps and label, which lie
        // outside the interior clip.
        setClipRect(graphics, 0, 0, 240, 320);
        imgMenuSet = loadImage("menu_set", -1, 0, ".png", 0, imgMenuSet);
        drawClippedImage(graphics, imgMenuSet, 80, 0, 12, 19, x, y);
        drawClippedImage(graphics, imgMenuSet, 80, 19, 12, 19, x + w - 12, y);
        // The label is centred within the button: x + (w - textWidth) / 2.
        drawOutlinedText(graphics, label, 0xffff00, 0, x + (w - TextRenderer.textWidth(label)) / 2, y + 3, 4);
    }

    /**
     * The outline is four one-pixel offset copies drawn first. The fill copy must come last so it
     * sits on top of them.
     */
    private void drawOutlinedText(Graphics graphics, String text, int fillColor, int outlineColor, int x, int y, int anchor) {
        setDrawColor(graphics, outlineColor);
        TextRenderer.drawText(graphics, text, x - 1, y, anchor);
        TextRenderer.drawText(graphics, text, x + 1, y, anchor);
        TextRenderer.drawText(graphics, text, x, y - 1, anchor);
        TextRenderer.drawText(graphics, text, x, y + 1, anchor);
        setDrawColor(graphics, fillColor);
        TextRenderer.drawText(graphics, text, x, y, anchor);
    }
    
    /**
     * Sub-menu keys. The back key closes the warning, news or usage dialog without other changes.
     * With no such dialog it returns to state 2 with the first menu entry selected.
     */
    public void onKeyPressed(int key) {
        switch (key) {
            case -8:
                if (dialogType == DIALOG_WARNING) {
                    dialogType = DIALOG_NONE;
                    break;
                }
                if (dialogType == DIALOG_NEWS) {
                    dialogType = DIALOG_NONE;
                    break;
                }
                if (dialogType == DIALOG_USAGE) {
                    dialogType = DIALOG_NONE;
                    break;
                }
                dialogType = DIALOG_NONE;
                menuSelection = 0;
                delayFrames = 5;
                setState(2, gameMode);
                break;
            case -7:
                if (dialogType == DIALOG_WARNING) {
                    dialogType = DIALOG_NONE;
                    setScreenStates(leftX, baseY);
                    break;
                }
                // Declining the news prompt clears subState and combo and saves before leaving, so
                // that progress is dropped.
                if (dialogType == DIALOG_NEWS) {
                    subState = 0;
                    combo = 0;
                    saveProgress();
                    setScreenStates(spawnX, defaultScreen);
                    delayFrames = 15;
                    setState(2, gameMode);
                    break;
                }
                menuSelection = 0;
                delayFrames = 5;
                setState(2, gameMode);
                break;
            case -6:
            case -5:
            // 53 is the MIDP key code for '5', an extra select key.
            case 53:
                switch (subMenuIndex) {
                    case SUBMENU_STORY:
                        if (dialogType == DIALOG_USAGE) {
                            dialogType = DIALOG_NONE;
                            setScreenStates(leftX, baseY);
                        } 
                        else {
                            // With chapter above 10, the story entry only shows the usage dialog
                            // and does not start a game.
                            if (chapter > 10) {
                                dialogType = DIALOG_USAGE;
                                setScreenStates(spawnX, defaultScreen);
                            } 
                            else {
                                // Confirming the news prompt continues with subState 1. Without
                                // the prompt, a positive combo asks first, and zero combo starts
                                // with subState 0.
                                if (dialogType == DIALOG_NEWS) {
                                    subState = 1;
                                    setScreenStates(spawnX, defaultScreen);
                                    delayFrames = 15;
                                    setState(2, gameMode);
                                } 
                                else {
                                    if (combo > 0) {
                                        dialogType = DIALOG_NEWS;
                                        setScreenStates(spawnX, baseY);
                                    } 
                                    else {
                                        subState = 0;
                                        setScreenStates(spawnX, defaultScreen);
                                        delayFrames = 15;
                                        setState(2, gameMode);
                                    }
                                }
                            }
                        }
                        break;
                    case SUBMENU_ITEMS:
                        // With chapter above 1, the first press only shows the warning. A second
                        // press while it is shown resets chapter to 1, clears subState and combo,
                        // and saves before the state change.
                        if (chapter > 1 && dialogType == DIALOG_NONE) {
                            dialogType = DIALOG_WARNING;
                            setScreenStates(spawnX, baseY);
                        } 
                        else {
                            if (dialogType == DIALOG_WARNING) {
                                dialogType = DIALOG_NONE;
                                chapter = 1;
                                subState = 0;
                                combo = 0;
                                saveProgress();
                                delayFrames = 14;
                                setState(2, gameMode);
                            } 
                            else {
                                subState = 0;
                                battleSubMode = 0;
                                chapter = 1;
                                combo = 0;
                                saveProgress();
                                delayFrames = 14;
                                setState(2, gameMode);
                            }
                        }
                        break;
                }
                break;
            // 50 and 56 are the MIDP key codes for '2' and '8', used as extra up and down keys.
            case 50:
            case -1:
                // Moving is allowed only once chapter is above 0. At chapter 0 the sub-menu draws
                // a single entry and the index stays put.
                if (chapter > 0 && dialogType == DIALOG_NONE) {
                    // Addition binds tighter than &, so this is (subMenuIndex + 1) & 1 and flips
                    // the index between 0 and 1. Up and down therefore both do the same thing,
                    // which only works while the sub-menu has exactly two entries.
                    subMenuIndex = subMenuIndex + 1 & 1;
                    System.out.println("g_nSubMenuIndex" + subMenuIndex);
                    break;
                }
                break;
            case 56:
            case -2:
                if (chapter > 0 && dialogType == DIALOG_NONE) {
                    subMenuIndex = subMenuIndex + 1 & 1;
                    System.out.println("g_nSubMenuIndex" + subMenuIndex);
                    break;
                }
                break;
        }
    }
    
    public void onResume() {
    }
    
    public void paintSubMenu(Graphics graphics) {
        paintFade(graphics, 0x910000);
        drawImage(graphics, backgroundImage3, 0, 0, 4);
        graphics.translate(0, -40);
        drawPanel(graphics, 14, 120, 212, 212, "");
        if (chapter > 0) {
            // Two entries, 40 px apart at y 175 and 215, using sprites 8 and 9.
            for (int item = 0; item < 2; item++) {
                if (subMenuIndex == item) {
                    for (int k = 0; k < 0x20; k++) {
                        drawImage(graphics, dotImage, k * 5 + 38, 175 + 40 * item, 4);
                    }
                }
                drawClippedImage(graphics, menuTextImage, GameCallback.spriteRects[8 + item][0], GameCallback.spriteRects[8 + item][1], GameCallback.spriteRects[8 + item][2], GameCallback.spriteRects[8 + item][3], 120 - GameCallback.spriteRects[8 + item][2] / 2 + 10, 175 + 40 * item);
            }
        } 
        else {
            // At chapter 0 only sprite 9 is drawn, with its 32-dot marker at y 205.
            for (int item = 0; item < 0x20; item++) {
                drawImage(graphics, dotImage, item * 5 + 38, 205, 4);
            }
            drawClippedImage(graphics, menuTextImage, GameCallback.spriteRects[9][0], GameCallback.spriteRects[9][1], GameCallback.spriteRects[9][2], GameCallback.spriteRects[9][3], 120 - GameCallback.spriteRects[9][2] / 2 + 10, 205);
        }
        if (dialogType == DIALOG_USAGE) {
            drawPanelFrame(graphics, 40, dialogY, 160, 200, 0);
            setDrawColor(graphics, 0xffdb00);
            TextRenderer.drawText(graphics, "＜通关＞", 120, dialogY + 5, 1);
            setDrawColor(graphics, 0xffffff);
            TextRenderer.drawText(graphics, "＜情景模式＞已", 120, dialogY+27, 1);
            TextRenderer.drawText(graphics, "通关。请尝试", 120, dialogY+49, 1);
            TextRenderer.drawText(graphics, "＜挑战模式＞", 120, dialogY+71, 1);
        }
        if (dialogType == DIALOG_WARNING) {
            drawPanelFrame(graphics, 40, dialogY, 160, 200, 0);
            setDrawColor(graphics, 0xffdb00);
            TextRenderer.drawText(graphics, "＜注意＞", 120, dialogY + 5, 1);
            setDrawColor(graphics, 0xffffff);
            TextRenderer.drawText(graphics, "选择＜新游戏", 120, dialogY+39, 1);
            TextRenderer.drawText(graphics, "＞后将覆盖您", 120, dialogY+61, 1);
            TextRenderer.drawText(graphics, "以前的游戏进", 120, dialogY+83, 1);
            TextRenderer.drawText(graphics, "度", 120, dialogY+105, 1);
        }
        if (dialogType == DIALOG_NEWS) {
            drawPanelFrame(graphics, 40, dialogY, 160, 200, 0);
            setDrawColor(graphics, 0xffdb00);
            TextRenderer.drawText(graphics, "＜更新记录＞", 120, dialogY + 5, 1);
            setDrawColor(graphics, 0xffffff);
            TextRenderer.drawText(graphics, "从上一轮怪开", 120, dialogY+27, 1);
            TextRenderer.drawText(graphics, "始吗？选择返", 120, dialogY+49, 1);
            TextRenderer.drawText(graphics, "回从初始状态", 120, dialogY+71, 1);
            TextRenderer.drawText(graphics, "开始游戏", 120, dialogY+93, 1);
        }
        graphics.translate(0, 40);
    }

    public void handleSubMenuKey(int key) {
        switch (key) {
            case -8:
                if (dialogType == DIALOG_NONE) {
                    menuSelection = 0;
                    delayFrames = 5;
                    setState(2, gameMode);
                } 
                else if (dialogType == DIALOG_CONFIRM) {
                    dialogType = DIALOG_NONE;
                }
                break;
            case -7:
                if (dialogType != DIALOG_NONE) {
                    dialogType = DIALOG_NONE;
                    setScreenStates(leftX, baseY);
                }
                // Any open dialog was closed just above, so this key always ends in state 2 with
                // the first menu entry selected.
                if (dialogType == DIALOG_NONE) {
                    menuSelection = 0;
                    delayFrames = 5;
                    setState(2, gameMode);
                } 
                else {
                    if (dialogType == DIALOG_CONFIRM) {
                        dialogType = DIALOG_NONE;
                        mapState = 0;
                        saveProgress();
                        battleSubMode = 0;
                        mode = 0;
                        delayFrames = 12;
                        setState(2, gameMode);
                    }
                }
                break;
            case -6:
            case -5:
            case 53:
                if (dialogType == DIALOG_NONE) {
                    switch (subMenuIndex) {
                        case SUBMENU_STORY:
                            // The story entry does nothing unless mapState is above 0. Starting it
                            // sets subState and coinBonus to 1.
                            if (mapState > 0) {
                                subState = 1;
                                coinBonus = 1;
                                delayFrames = 16;
                                setState(2, gameMode);
                            }
                            break;
                        case SUBMENU_ITEMS:
                            if (chapter > 10) {
                                // With mapState 1 a confirm dialog opens first. Otherwise the mode
                                // starts directly with mode 10.
                                if (mapState == 1) {
                                    dialogType = DIALOG_CONFIRM;
                                    setScreenStates(mapScreen, shopIndex);
                                } 
                                else {
                                    battleSubMode = 0;
                                    mode = 10;
                                    delayFrames = 16;
                                    setState(2, gameMode);
                                }
                            } 
                            else {
                                dialogType = DIALOG_MODE_BLOCKED;
                                setScreenStates(spawnX, defaultScreen);
                            }
                            break;
                    }
                }
                break;
            case 56:
            case -2:
                // The sub-menu index moves only while mapState is 1 and no dialog is open.
                if (dialogType == DIALOG_NONE && mapState == 1) {
                    subMenuIndex = subMenuIndex + 1 & 1;
                }
                break;
            case 50:
            case -1:
                if (dialogType == DIALOG_NONE && mapState == 1) {
                    subMenuIndex = subMenuIndex + 1 & 1;
                }
                break;
        }
    }

}
