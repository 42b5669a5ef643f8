import com.alcatelonetouchx.JavaMagicGameCanvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class GameScreen extends JavaMagicGameCanvas implements Runnable, CommandListener, GameCallback {

    boolean running = false;
	public static final int LANES = 4;
    public static int slotCount;
    Graphics graphics;
    int STATUS_DELAY = 80;
    int FRAME_DELAY = 50;
    Player player;
    int hudOffset = 0;
    int count = 0;
    boolean soundOn = true;
    int timeLimit = 300;
    protected int screenMode;
    protected int spawnX;
    protected int defaultScreen;
    public int delayFrames;
    public int gameMode;
    static int counter;
    private static int menuSelection;
    private static int currentTab;
    public static final int TOTAL_ITEMS = 3;
    Image spriteSheet;
    public Midlet midlet;
    public byte difficulty2;
    String message;
    Command backCommand;
    private static long idleSinceMs;
    boolean busy;
    private int capacity;
    private int saveResult;
    private int activeUnit;
    private Image[] icons;
    private Image frameImage;
    private Image hudSheet;
    private int[][] grid;
    private int cityHp;
    private int gold;
    private int currentScore;
    private int stageIndex;
    private int rewardBonus;
    private int cityDamage;
    private int difficulty;
    private boolean fireResearched;
    private boolean iceResearched;
    private boolean earthResearched;
    private int enemyCount2;
    private int activeEntityCount;
    private int battleSubMode;
    private int mode;
    private int[][] unitStats;
    private int anchorX;
    private int anchorY;
    private int comboCount2;
    private int comboTimer;
    private boolean flagEnabled;
    private int gameTime;
    private boolean bossActive;
    private int baseLevel;
    Unit[] units;
    private int bufferPos;
    private byte[] saveBuffer;
    private RecordStore recordStore;
    private int toggleState;
    private int chapter;
    private int clearedCount;
    private int bestLevel;
    private int comboCount;
    private int mapState;
    private int[] bestScores;
    public static String GAME_VERSION_NAME = "BrightApps";
    private static int lastOpenResult;
    String serverUrl;
    boolean connecting;
    byte[] responseBuffer;
    byte[] readBuffer;
    byte[] responseData;
    byte[] keyBuffer;
    String[] serverMessages;
    int requestType;
    int networkError;
    int networkRetry;
    public String serverName;
    public String authToken;
    public String deviceId;
    String primaryUrl;
    String fallbackUrl;
    boolean hasName;
    int exitCode;

    private void drawUpgradePanel(Graphics graphics) {
		// The upgrade panel shows only while level is below the maximum in column 2; at the
		// maximum, only the shorter sell panel is drawn.
		if(units[activeUnit].level<unitStats[units[activeUnit].typeId][2]){
			drawPanelFrame(graphics, 70, 105, 100, 140, 0x4b4b4b);	
			graphics.setColor(0, 0, 0);
			drawBevel(graphics, 107, 113, 26, 26, 4, 4);
			// The icon sheet has 4 columns, one per level, and 5 rows; row 0 is used. Centring
			// subtracts half a frame width, so a 64-pixel-wide sheet gives x = 120 - 8 = 112.
			drawClippedImage(graphics, icons[units[activeUnit].typeId], ((units[activeUnit].level-1)*(icons[units[activeUnit].typeId].getWidth()>>2)), 0, icons[units[activeUnit].typeId].getWidth()>>2, icons[units[activeUnit].typeId].getHeight()/5, 120-icons[units[activeUnit].typeId].getWidth()/8, 126-icons[units[activeUnit].typeId].getHeight()/5/2);
			drawClippedImage(graphics, hudSheet, 92, 54, 13, 11, 107, 143);	
			drawTinyNumber(graphics, units[activeUnit].level, 129, 146);
			drawClippedImage(graphics, hudSheet, 36, 126, 26, 14, 75, 155);
			drawMicroNumber(graphics, units[activeUnit].attack, 128, 157);
			drawClippedImage(graphics, hudSheet, 84, 66, 6, 5, 131, 159);
			drawMicroNumber(graphics, unitStats[units[activeUnit].typeId][units[activeUnit].level+7], 161, 157);
			drawClippedImage(graphics, hudSheet, 63, 126, 25, 12, 77, 169);
			// A higher next-level value (column level+3) than the current hp selects the arrow
			// icon; otherwise the flat icon is drawn.
			if(unitStats[units[activeUnit].typeId][units[activeUnit].level+3]>units[activeUnit].hp){
				drawClippedImage(graphics, hudSheet, 90, 66, 8, 6, 135, 173);
			}else{
				drawClippedImage(graphics, hudSheet, 90, 72, 8, 2, 135, 175);
			}
			drawClippedImage(graphics, hudSheet, 87, 126, 25, 12, 77, 185);
			// This comparison is reversed: a smaller next-level value in column level+19 selects
			// the same arrow icon.
			if(unitStats[units[activeUnit].typeId][units[activeUnit].level+19]<units[activeUnit].ammo){
				drawClippedImage(graphics, hudSheet, 90, 66, 8, 6, 135, 189);
			}else{
				drawClippedImage(graphics, hudSheet, 90, 72, 8, 2, 135, 191);
			}
			graphics.setColor(0, 0, 0);
			// currentTab moves the highlight 15 pixels per row: row 0 is upgrade, row 1 is sell.
			graphics.drawRect(70, 205+(15*currentTab), 100, 16);
			graphics.setColor(255,219,0);
			graphics.drawRect(71, 206+(15*currentTab), 98, 14);
			graphics.setColor(0x910000);
			graphics.fillRect(72,207+(15*currentTab), 97, 13);
			drawClippedImage(graphics, hudSheet, 28, 25, 25, 13, 78, 207);
			// The upgrade cost for the next level is read from column level+14, so level 1 reads
			// column 15.
			drawMicroNumber(graphics, unitStats[units[activeUnit].typeId][units[activeUnit].level+14], 151, 209);
			drawClippedImage(graphics, hudSheet, 77, 53, 13, 12, 152, 208);

			drawClippedImage(graphics, hudSheet, 53, 25, 25, 13, 76, 223);
			switch(units[activeUnit].level){
			case 1:
				// The sell value is 75% of the base cost (column 1) plus the upgrade costs paid so
				// far (columns 15 onward). With a base of 100 and an upgrade of 50 at level 2, it
				// is 150*75/100 = 112, because integer division drops the half.
				drawMicroNumber(graphics,((((unitStats[units[activeUnit].typeId][1])*75)/100)), 151, 225);
				break;
			case 2:
				drawMicroNumber(graphics,(((unitStats[units[activeUnit].typeId][1]+unitStats[units[activeUnit].typeId][15])*75)/100), 151, 225);
				break;
			case 3:
				drawMicroNumber(graphics,(((unitStats[units[activeUnit].typeId][1]+unitStats[units[activeUnit].typeId][15]+unitStats[units[activeUnit].typeId][16])*75)/100), 151, 225);
				break;
			case 4:
				drawMicroNumber(graphics,(((unitStats[units[activeUnit].typeId][1]+unitStats[units[activeUnit].typeId][15]+unitStats[units[activeUnit].typeId][16]+unitStats[units[activeUnit].typeId][17])*75)/100), 151, 225);
				break;
			// Levels outside 1-4 print no sell value.
			default:
				break;
			
			}

			drawClippedImage(graphics, hudSheet, 77, 53, 13, 12, 152, 224);
		}else{
			
			drawPanelFrame(graphics, 70, 105, 100, 130, 0x4b4b4b);	
			graphics.setColor(0, 0, 0);
			drawBevel(graphics, 107, 121, 26, 26, 4, 4);
			drawClippedImage(graphics, icons[units[activeUnit].typeId], ((units[activeUnit].level-1)*(icons[units[activeUnit].typeId].getWidth()>>2)), 0, icons[units[activeUnit].typeId].getWidth()>>2, icons[units[activeUnit].typeId].getHeight()/5, 120-icons[units[activeUnit].typeId].getWidth()/8, 131-icons[units[activeUnit].typeId].getHeight()/5/2);
			drawClippedImage(graphics, hudSheet, 92, 54, 13, 11, 107, 153);	
			drawTinyNumber(graphics, units[activeUnit].level, 129, 156);
			drawClippedImage(graphics, hudSheet, 36, 126, 26, 14, 85, 170);
			drawMicroNumber(graphics, units[activeUnit].attack, 138, 172);


			graphics.setColor(0, 0, 0);
			// At max level only the sell row exists, so the highlight stays fixed on it.
			graphics.drawRect(70, 205, 100, 16);
			graphics.setColor(255,219,0);
			graphics.drawRect(71, 206, 98, 14);
			graphics.setColor(0x910000);
			graphics.fillRect(72,207, 97, 13);
			
			drawClippedImage(graphics, hudSheet, 53, 25, 25, 13, 76, 207);
			switch(units[activeUnit].level){
			case 1:
				drawMicroNumber(graphics,((((unitStats[units[activeUnit].typeId][1])*75)/100)), 151, 209);
				break;
			case 2:
				drawMicroNumber(graphics,(((unitStats[units[activeUnit].typeId][1]+unitStats[units[activeUnit].typeId][15])*75)/100), 151, 209);
				break;
			case 3:
				drawMicroNumber(graphics,(((unitStats[units[activeUnit].typeId][1]+unitStats[units[activeUnit].typeId][15]+unitStats[units[activeUnit].typeId][16])*75)/100), 151, 209);
				break;
			case 4:
				drawMicroNumber(graphics,(((unitStats[units[activeUnit].typeId][1]+unitStats[units[activeUnit].typeId][15]+unitStats[units[activeUnit].typeId][16]+unitStats[units[activeUnit].typeId][17])*75)/100), 151, 209);
				break;
			default:
				break;
			
			}
			
			drawClippedImage(graphics, hudSheet, 77, 53, 13, 12, 152, 209);
		}
	}

    public void loadGame() {
        bufferPos = 0;

        boolean noError = openRecordStore(0);

        if (noError) {
            readRecord(5);
            // Bytes 0-3 are skipped to match saveProgress, which also starts writing at offset 4.
            bufferPos += 4;
            closeStore();
            chapter = readInt();
            clearedCount = readInt();
            bestLevel = readInt();
            comboCount = readInt();
            mapState = readInt();
            for (int ii = 0; ii < 20; ii++) {
                bestScores[ii] = readInt();
            }
            // saveProgress keeps toggleState in bestScores[11], so it is restored from there
            // rather than from its own field.
            toggleState = bestScores[11];
            capacity = readInt();
            // Moves past trailing bytes this loader does not read.
            bufferPos += 4;
            bufferPos += 4;
            bufferPos += 6;

            // After a successful load the progress is written straight back with saveProgress.
            GAME_VERSION_NAME = "Brightapps";
            saveProgress();
            return;
        } else {
            // no saved data yet: create the progress record
            createProgressRecord();
        }
        closeStore();
        saveProgress();

        // The map record is appended after the progress record.
        openRecordStore(12);
        createMapRecord();
        closeStore();
    }

    public void saveScores() {
        bufferPos = 0;
        // Skips the 24 bytes that saveProgress writes ahead of the scores, so the scores land at
        // bytes 24-103 of the progress layout.
        bufferPos += 24;
        for (int i = 0; i < 20; i++) {
            writeInt(bestScores[i]);
        }
        // All 116 bytes are written back, so bytes 0-23 and 104-115 must still hold the last
        // loaded or saved progress in saveBuffer.
        bufferPos += 12;
        openRecordStore(0);
        writeProgressRecord();
        closeStore();
    }

    public void saveProgress() {
        bufferPos = 0;
        bufferPos += 4;
        writeInt(chapter);
        writeInt(clearedCount);
        writeInt(bestLevel);
        writeInt(comboCount);
        writeInt(mapState);
        // Copies toggleState into score slot 11 before the scores are written; loadGame reads it
        // back from that slot.
        bestScores[11] = toggleState;
        for (int i = 0; i < 20; i++) {
            writeInt(bestScores[i]);
        }
        writeInt(capacity);

        openRecordStore(0);
        lastOpenResult = 0;

        writeProgressRecord();
        closeStore();
    }

    public void loadSlot(int hCancel) {
        bufferPos = 0;

        if (openRecordStore(11 + hCancel)) {
            readRecord(6);
            closeStore();
            // The read order must match the write order in saveSlot exactly.
            mode = readInt();
            battleSubMode = readInt();
            stageIndex = readInt();
            baseLevel = readInt();
            cityHp = readInt();
            gold = readInt();
            rewardBonus = readInt();
            difficulty = readInt();
            currentScore = readInt();
            cityDamage = readInt();
            if (readInt() == 1) {
                fireResearched = true;
            } else {
                fireResearched = false;
            }
            if (readInt() == 1) {
                iceResearched = true;
            } else {
                iceResearched = false;
            }
            if (readInt() == 1) {
                earthResearched = true;
            } else {
                earthResearched = false;
            }

            enemyCount2 = readInt();
            // Mode 2 resets through resetSlot and builds map 0 instead of initialising a stage.
            switch (mode) {
                case 0:
                    initStage(mode, battleSubMode);
                    initStageMap(mode, battleSubMode);
                    break;
                case 1:
                    initStage(mode, battleSubMode);
                    initStageMap(mode, battleSubMode);
                    break;
                case 2:
                    resetSlot(battleSubMode);
                    initStageMap(mode, 0);
                    break;
                default:
                    break;
            }

            // packed unit: type in bits 0-2, level in bits 3-5, x in bits 6-14, y from bit 15
            for (int j = 0; j < this.enemyCount2; j++) {
                int inForm = readInt();
                initMissile(j,
                        (inForm & 7),
                        (inForm >> 6) & 0x01FF,
                        (inForm >> 15),
                        unitStats[(inForm & 7)][3],
                        unitStats[(inForm & 7)][7],
                        unitStats[(inForm & 7)][11],
                        unitStats[(inForm & 7)][18],
                        unitStats[(inForm & 7)][19],
                        unitStats[(inForm & 7)][23],
                        unitStats[(inForm & 7)][24],
                        this.icons[(inForm & 7)].getWidth(),
                        this.icons[(inForm & 7)].getHeight()
                );
                // Level is set after initMissile, then per-level stats come from columns offset by
                // level, e.g. level 2 reads hp from column 4 and attack from column 8.
                units[j].level = (inForm >> 3) & 7;
                units[j].attack = unitStats[units[j].typeId][units[j].level + 6];
                units[j].hp = unitStats[units[j].typeId][units[j].level + 2];
                units[j].range = unitStats[units[j].typeId][units[j].level + 10];
                units[j].ammo = unitStats[units[j].typeId][units[j].level + 18];

                // Pixel position to 16-pixel cell with an 8-pixel margin; subtraction binds before
                // the shift, so x 40 gives (40-8)>>4 = 2. The cell stores j+51, so the unit index
                // is the value minus 51.
                grid[((inForm >> 6) & 0x01FF) - 8 >> 4][(inForm >> 15) - 8 >> 4] = j + 51;
            }
            timeLimit = readInt();
            // Saved time limits below 300 are raised to 300.
            if (timeLimit < 300) {
                timeLimit = 300;
            }
            return;
        }
    }

    public void saveSlot(int hMsgIdx) {
        bufferPos = 0;

        // Only slot 1 stores the current mode; any other slot stores mode 0 and the chapter before
        // the current one.
        if (hMsgIdx == 1) {
            writeInt(mode);
            writeInt(battleSubMode);
        } else {
            writeInt(0);
            writeInt(chapter - 1);
        }

        // Stored one ahead, so loading resumes at the following stage.
        writeInt(stageIndex + 1);
        writeInt(baseLevel);
        writeInt(cityHp);
        writeInt(gold);
        writeInt(rewardBonus);
        writeInt(difficulty);
        writeInt(currentScore);
        writeInt(cityDamage);
        if (fireResearched) {
            writeInt(1);
        } else {
            writeInt(0);
        }
        if (iceResearched) {
            writeInt(1);
        } else {
            writeInt(0);
        }
        if (earthResearched) {
            writeInt(1);
        } else {
            writeInt(0);
        }

        writeInt(enemyCount2);
        for (int i = 0; i < enemyCount2; ++i) {
            // The fields are joined with + rather than |, so each must fit its bit width (type and
            // level 0-7, x 0-511) or the carry corrupts the next field. For example, type 2, level
            // 3, x 40, y 72 packs as 2 + 24 + 2560 + 2359296 = 2361882.
            writeInt((units[i].typeId + (units[i].level << 3)) + (units[i].gridX << 6) + (units[i].gridY << 15));
        }
        writeInt(timeLimit);


        // Both slot numbers open the same store and write record 6.
        if (openRecordStore(11 + hMsgIdx)) {
            writeMapRecord();
            closeStore();

            // A successful save marks slot 0 in comboCount or slot 1 in mapState; saveProgress
            // then persists that flag.
            switch (hMsgIdx) {
                case 0:
                    comboCount = 1;
                    break;
                case 1:
                    mapState = 1;
                    break;
                default:
                    break;
            }
            saveProgress();
            setMessage("您已成功保存。", 255);
            return;
        }


        // Reached when the store holds fewer than 5 records and is left open; the map record is
        // added first, then written.
        try {
            createMapRecord();
            writeMapRecord();
            closeStore();

            switch (hMsgIdx) {
                case 0:
                    comboCount = 1;
                    break;
                case 1:
                    mapState = 1;
                    break;
                default:
                    break;
            }
            saveProgress();

            setMessage("您已成功保存", 255);
            return;
        } catch (Exception f) {
            setMessage("保存时发生错误", 16711680);
            return;
        }
    }


    public void resetSlot(int hMsgIdx) {
    }


    public void saveState(int paramInt) {
        bufferPos = 0;

        writeInt(gameTime);
        // Stored inverted: 0 means enabled, 1 means disabled.
        if (this.flagEnabled) {
            writeInt(0);
        } else {
            writeInt(1);
        }
        writeInt(this.anchorX);
        writeInt(this.anchorY);
        writeInt(this.comboCount2);
        writeInt(this.comboTimer);
        // 6 header ints plus a 20x20 grid make 406 ints, so saveBuffer needs at least 1624 bytes
        // here.
        for (int j = 0; j < 20; j++) {
            for (int k = 0; k < 20; k++) {
                writeInt(grid[j][k]);
            }
        }

        if (openRecordStore(paramInt + 1)) {
            commitWrite();
            closeStore();
            // Saving into the first unused slot grows capacity, and the new capacity is persisted
            // with saveProgress.
            if (currentTab == this.capacity) {
                this.capacity += 1;
                saveProgress();
            }

            setScreenStates(spawnX, defaultScreen);
            saveResult = 8;

            return;
        }

        try {
            commitWrite();
            closeStore();
            if (currentTab == this.capacity) {
                this.capacity += 1;
                saveProgress();
            }
            setScreenStates(spawnX, defaultScreen);
            // 8 reports success and 7 reports failure through saveResult.
            saveResult = 8;
            return;
        } catch (Exception ee) {
            setScreenStates(spawnX, defaultScreen);
            saveResult = 7;
            return;
        }
    }

    public boolean openRecordStore(int hSize) {
        lastOpenResult = 0;
        boolean q = false;
        // Arguments of 13 or more are refused without touching storage; lastOpenResult records 1
        // plus the argument.
        if (hSize < 13) {
            lastOpenResult = 1 + hSize;
            try {
                // Every slot number opens the same store, which is created if it does not exist.
                recordStore = RecordStore.openRecordStore("TowerDefence", true);
                // With fewer than 5 records this returns false while the store stays open, so
                // callers still have to close it.
                if (recordStore.getNumRecords() < 5) {
                    return false;
                }
                return true;
            } catch (RecordStoreFullException rsfe) {
                return false;
            } catch (RecordStoreNotFoundException rsnfe) {
                return false;
            } catch (RecordStoreNotOpenException rsnoe) {
                return false;
            } catch (RecordStoreException rse) {
                return false;
            }
        } else {
            q = false;
        }
        return q;
    }


    public void writeProgressRecord() {
        try {
            // The progress record is always record 5 and 116 bytes long; failures are swallowed,
            // so callers get no signal.
            this.recordStore.setRecord(5, this.saveBuffer, 0, 116);
        } catch (Exception f) {
        }
    }

    public void commitWrite() {
    }

    public void writeMapRecord() {
        try {
            recordStore.setRecord(6, saveBuffer, 0, 624);
        } catch (Exception hRsnfe) {
        }
    }

    public void closeStore() {
        try {
            // MIDP counts opens, so every openRecordStore needs exactly one closeStore before the
            // store really closes.
            recordStore.closeRecordStore();
        } catch (Exception hReei) {
            hReei.printStackTrace();
        }
    }

    public void readRecord(int hKnumPurpose) {
        try {
            // Copies the record into saveBuffer at offset 0, so the buffer must be at least as
            // long as the record (624 for record 6).
            recordStore.getRecord(hKnumPurpose, saveBuffer, 0);
        } catch (Exception hReei) {
            hReei.printStackTrace();
        }
    }

    public void createProgressRecord() {
        // Adds a zeroed 116-byte record at the next id and clears the in-memory scores to match.
        byte[] save = new byte[116];

        try {
            recordStore.addRecord(save, 0, 116);
        } catch (Exception ee) {
        }
        for (int j = 0; j < 20; j++) {
            bestScores[j] = 0;
        }
    }

    public void createMapRecord() {
        byte[] save = new byte[624];

        try {
            recordStore.addRecord(save, 0, 624);
        } catch (Exception ee) {}
    }

    public void reset() {}

    public void releaseBuffer() {
        saveBuffer = null;
    }

    /**
     * True after releaseBuffer, or if no buffer was ever set.
     */
    public boolean isBufferEmpty() {
        boolean isClean;
        if (saveBuffer == null) {
            isClean = true;
        } else {
            isClean = false;
        }
        return isClean;
    }

    // big-endian int at the current buffer position
    public void writeInt(int hData) {
        saveBuffer[bufferPos + 0] = (byte) (hData >> 24 & 0xFF);
        saveBuffer[bufferPos + 1] = (byte) (hData >> 16 & 0xFF);
        saveBuffer[bufferPos + 2] = (byte) (hData >> 8 & 0xFF);
        saveBuffer[bufferPos + 3] = (byte) (hData >> 0 & 0xFF);
        bufferPos += 4;
    }

    public int readInt() {
        bufferPos += 4;
        // The position advances first and the 4 bytes behind it are read. Each byte is masked so
        // sign bits do not spread: FF FF FF FE reads as -2.
        return (saveBuffer[(bufferPos + 0 - 4)] & 0xFF) << 24 | (saveBuffer[(bufferPos + 1 - 4)] & 0xFF) << 16 | (saveBuffer[(bufferPos + 2 - 4)] & 0xFF) << 8 | saveBuffer[(bufferPos + 3 - 4)] & 0xFF;
    }

    public void writeString(String hStr) {
        // Length-prefixed bytes in the platform default encoding; readString must run on the same
        // encoding to get the same text back.
        byte[] hData = hStr.getBytes();

        int len = hStr.getBytes().length;

        writeInt(len);

        for (int jj = 0; jj < len; jj++) {
            saveBuffer[bufferPos] = hData[jj];
            bufferPos += 1;
        }

    }

    public String readString(){
        int len = readInt();
        String ret = new String(saveBuffer, bufferPos, len);
        bufferPos += len;
        return ret;
    }

    /**
     * Same big-endian decode as readInt, but bufferPos does not move.
     */
    public int readIntFrom(byte[] buf, int pos) {
        return (buf[(pos + 0)] & 0xFF) << 24 | (buf[(pos + 1)] & 0xFF) << 16 | (buf[(pos + 2)] & 0xFF) << 8 | buf[(pos + 3)] & 0xFF;
    }

    /**
     * Returns its argument so the call can be used inline.
     */
    static long setTimestamp(long now) {
        idleSinceMs = now;
        return now;
    }

    public void resetToMenu() {
        delayFrames = 5;
        menuSelection = 0;
        state(2, gameMode);
    }


    public void showStatus(String name, boolean namePrompt, String url, int state)
    {
            connecting = false;
            // A null message becomes a communication-failure text; state 30 picks the variant that
            // asks whether to retry.
            if(name == null){
                if(state == 30){
                    name = "サーバとの通信に失敗しました。リトライしますか？";
                }else{
                    name = "サーバとの通信に失敗しました。";
                }
            }

            authToken = name;
            showNetworkMessage(authToken);
            hasName = namePrompt;
            deviceId = url;
            // The state code is also kept in delayFrames before the switch.
            delayFrames = state;
            state(this.delayFrames, gameMode);
    }

    public void drawAuthScreen() {
        graphics.setColor(0,0,0);
        // Clears the full 240x320 screen; flushGraphics is required for the frame to appear.
        graphics.fillRect(0,0,240,320);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("认证中．．．", 120, 140, Graphics.HCENTER | Graphics.TOP);
        flushGraphics();
    }


    public void onHide() {
    }

    public void drawLines() {
        graphics.setColor(0,0,0);
        graphics.fillRect(0,0,240,320);
        graphics.setColor(0xffffff);
        for(int i=0; i <serverMessages.length;i++){
            // Lines are drawn 20 pixels apart starting at y 120.
            graphics.drawString(serverMessages[i], 120, 120+(i*20), Graphics.HCENTER | Graphics.TOP);
        }
        flushGraphics();
    }

    public void writeIntAt(int posi, int num){
        // Writes into readBuffer, which is the outgoing request, not saveBuffer. The byte cast
        // keeps only the low 8 bits, so the arithmetic shift is harmless.
        readBuffer[posi+0] = (byte) ((num & 0xff000000) >> 24);
        readBuffer[posi+1] = (byte) ((num & 0x00ff0000) >> 16);
        readBuffer[posi+2] = (byte) ((num & 0x0000ff00) >> 8);
        readBuffer[posi+3] = (byte) ((num & 0x000000ff) >> 0);
    }

    public void writeShortAt(int posi, short num){
        readBuffer[posi+0] = (byte) ((num & 0xff00) >> 8);
        readBuffer[posi+1] = (byte) ((num & 0x00ff) >> 0);
    }

    // copies data into request at p, padding with zeros up to length
    private void copyBytes(byte[] request, int p, byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            if (i >= data.length) {
                request[i + p] = 0;
                continue;
            }
            request[i + p] = data[i];
        }
    }

    public short readShort(byte[] data, int offset){
        short num = 0;
        // Signed result: bytes FF FE read as -2. readUnsignedShort gives 65534 for the same bytes.
        num |= ((short)data[offset+0]<<8)&0xff00;
        num |=((short)data[offset+1]<<0)&0xff;
        return num;
    }

    private byte[] copyRange(byte[] data, int offset, int length) {
        // A negative length yields an empty array, and positions outside data become 0, so bad
        // offsets never throw.
        if (length < 0) {
            length = 0;
        }
        byte[] l = new byte[length];
        for (int i = 0; i < length; i++) {
            if (i + offset < 0 || i + offset >= data.length) {
                l[i] = 0;
                continue;
            }
            l[i] = data[i + offset];
        }
        return l;
    }

    int buildHeader(int length, int requestId)
    {
        // Header layout: bytes 0-1 total length, byte 2 zero, bytes 3-4 the value 19, bytes 5-12
        // the MIDlet-Version padded or cut to 8 bytes, byte 13 the request id. The return value 14
        // is where the payload starts.
        this.writeShortAt(0, (short) length);
        this.readBuffer[2] = 0;
        this.writeShortAt(3, (short) 19);
        String version = ((MIDlet) midlet).getAppProperty("MIDlet-Version");
        copyBytes(readBuffer, 5, version.getBytes(), 8);
        this.readBuffer[13] = (byte)requestId;
        return 14;
    }


    private final int buildRequest() {
        int siz = 0;
        // Request types other than 0 and 1 build nothing and return size 0.
        this.networkError = 0;
        switch (requestType) {
            case 0:
                siz = buildFirstRequest();
                break;
            case 1:
                siz = buildSecondRequest();
                break;
        }
        return siz;
    }

    int buildSecondRequest()
    {
        // 14-byte header plus two ints gives 22 bytes; networkError holds the payload offset 14
        // returned by the header.
        int siz = 14;
        siz += 4;
        siz += 4;
        this.networkError = buildHeader(siz, 0x01);

        this.writeIntAt(this.networkError, getPayloadFirst());
        this.writeIntAt(this.networkError + 4, getPayloadSecond());
        return siz;
    }

    int buildFirstRequest()
    {
        int siz = 0;
        networkError = buildHeader(14, 0);
        siz = 14;
        return siz;
    }

    void handleResponse() {
        // Any response resets the idle timestamp.
        idleSinceMs = 0L;

        // Byte 2 of the response selects its type.
        switch (responseData[2]) {

            case 2:
                // Type 2: byte 3 is a flag, bytes 4-5 the token length, and the token starts at
                // byte 6.
                short tokenLength = readShort(responseData, 4);
                hasName = responseData[3] == 1;

                keyBuffer = copyRange(responseData, 6, tokenLength);

                // The second length is read only if the flag is set and its 2 bytes lie inside the
                // response; copyRange pads a string that runs past the end.
                if (hasName && tokenLength >= 0 && 6 + tokenLength + 2 <= responseData.length) {
                    short archiveLength = readShort(responseData, 6 + tokenLength);
                    serverUrl = new String(copyRange(responseData, 6 + tokenLength + 2, archiveLength)).trim();
                } else {
                    serverUrl = null;
                }
                showStatus(new String(keyBuffer).trim(), hasName, serverUrl, hasName ? 29 : 28);
                break;
            case 3:
                short msgLength = readShort(responseData, 0);
                // Bytes 0-1 hold the total length, so the message runs from byte 3 to the end.
                serverName = new String(copyRange(responseData, 3,msgLength-3)).trim();
                showNetworkMessage(serverName);
                delayFrames = 26;
                state(2, gameMode);
                break;
            case 4:
                delayFrames = 9;
                state(2, gameMode);
                break;
            case 1:
                busy = false;
                int previous = hudOffset;
                hudOffset = responseData[3];
                // Leaving state 2 shows the status screen for primaryUrl instead of continuing.
                if (previous == 2 && hudOffset != 2) {
                    showStatus(primaryUrl, true, "http://games.example/rpg/", 29);
                    break;
                }

                // A nonzero value sends another request; the menu is reset only once networkRetry
                // reaches the length of responseBuffer.
                if ( hudOffset != 0) {

                    sendRequest(dateStamp().getBytes(), hudOffset, 0);
                    soundOn = false;
                    if(networkRetry < this.responseBuffer.length)
                        break;

                    resetToMenu();
                    break;
                }

                // When count reaches 0, the first pass sends a final request; later passes show
                // the fallback status screen.
                if (count == 0) {
                    if (soundOn)
                    {
                        sendRequest(dateStamp().getBytes(), hudOffset, 1);
                        soundOn = false;
                        resetToMenu();
                        break;
                    }
                    showStatus(fallbackUrl, true, "http://games.example/rpg/", 29);
                    break;
                }
                count--;
                advanceSlot(count);
                soundOn = false;
                resetToMenu();
                break;


            default:
                break;
        }

    }

    private int readUnsignedShort(byte[] buf, int pos) {
        int data = 0;
        for (int i = 0; i < 2; i++) {
            int b;
            if ((b = buf[pos + i]) < 0) {
                b += 256;
            }
            data = (data << 8) | b;
        }
        return data;
    }

    public void handleKeyInput(int keyCode, int keyDuration) {
        // -1 is treated as a 1000 ms press, so it counts as held.
        if (keyDuration == -1) {
            keyDuration = 1000;
        }
        
        pollInput();
        // Input is polled first but ignored while difficulty2 is 0 or toggleState is 1.
        if(this.difficulty2==0||this.toggleState==1 )
        {
            return;
        }

        // Presses longer than 100 ms count as held.
        this.setKeyDown(keyCode, (keyDuration > 100));
        this.exitCode = keyCode;
    }

    public void onCancel() {
        cancelRequest(0);
    }

    /**
     * Static access to private request and parsing helpers.
     */
    static int getBuiltRequest(GameScreen screen) {
        return screen.buildRequest();
    }

    static int readShortFrom(GameScreen screen, byte[] buf, int pos) {
        return screen.readUnsignedShort(buf, pos);
    }
}
