import com.alcatelonetouchx.JavaMagicGameCanvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * 游戏屏幕类
 */
public class GameScreen extends JavaMagicGameCanvas implements Runnable, CommandListener, GameCallback {

    boolean running = false;

    Graphics graphics;
    int frameDelay = 50;

    Image backImage;

    int selectedIndex = -1;
    Player music;

    int topUser = 0;
    int userCnt = 0;
    String topScore = "";
    int period = 300;

    protected int currentState;
    protected boolean stateFlag;

    private RecordStore recordStore;
    private int toggleState;

    Command backCommand;
    Command exitCommand;

    int keyState;
    int gameAction;

    public static final int MAX_RECORDS = 8;
    public Midlet midlet;

    public static final void setColor(Graphics g, final int r, final int green, final int b) {
        g.setColor(r, green, b);
    }

    public static final void drawText(Graphics g, final String _String, final int x, final int y,
            final int alignment) {

        // The text's top edge lands one font height below the aligned y. With height 16, VCENTER
        // and y = 100, it is drawn at 100 - 8 + 16 = 108.
        g.drawString(_String, alignOffset(x, alignment, Font.getDefaultFont().stringWidth(_String), 0),
                alignOffset(y, alignment, Font.getDefaultFont().getHeight(), 1) + Font.getDefaultFont().getHeight(),
                (Graphics.LEFT | Graphics.TOP));
    }

    public static final void drawCharArray(Graphics g, final char chars[], final int offset, final int length,
            final int x, final int y, final int align) {

        // The string passed on holds length + 1 chars, the last being '\0'. offset + length must
        // not exceed chars.length, or the copy throws.
        char[] buf = new char[length + 1];
        int i;
        for (i = 0; i < length; i++) {
            buf[i] = chars[offset + i];
        }
        buf[i] = '\0';
        drawText(g, new String(buf, 0, length + 1), x, y, align);
    }

    public static final void drawImageAligned(Graphics g, final Image image, final int x, final int y,
            final int alignment) {

        g.drawImage(image, alignOffset(x, alignment, image.getWidth(), 0),
                alignOffset(y, alignment, image.getHeight(), 1), (Graphics.LEFT | Graphics.TOP));

    }

    /**
     * 根据区域对齐方式绘制图片
     * */
    public static final void drawImageAlignedAlt(Graphics g, final Image image, final int x, final int y,
            final int alignment) {

        g.drawImage(image, alignOffsetAlt(x, alignment, image.getWidth(), 0),
                alignOffsetAlt(y, alignment, image.getHeight(), 1), (Graphics.LEFT | Graphics.TOP));
    }

    public void drawRecoloredImage(Graphics g, Image image, final int x, final int y, final int align) {

        int newX = alignOffset(x, align, image.getWidth(), 0);
        int newY = alignOffset(y, align, image.getHeight(), 1);
        // The recolored copy is kept in backImage and replaced on every call.
        backImage = recolorImage(image, 0xeeeeee);

        g.drawImage(backImage, newX, newY, (Graphics.LEFT | Graphics.TOP));
    }

    public static final void drawPlaceholder(Graphics g, final int offset_x, final int offset_y, final int w, final int h,
            final int x, final int y) {
    }

    public static final void drawPlaceholderAlt(Graphics g, final int offset_x, final int offset_y, final int w, final int h,
            final int x, final int y) {
    }

    private static final int alignOffsetAlt(final int x, final int alignment, final int dim, final int f) {

        switch (f) {
            case 0:
                if ((alignment & Graphics.RIGHT) != 0) {
                    return x - dim;
                }
                if ((alignment & Graphics.HCENTER) != 0) {
                    return x - dim / 2;
                }
                break;

            case 1:
                if ((alignment & Graphics.BOTTOM) != 0) {
                    return x - dim;
                }
                if ((alignment & Graphics.VCENTER) != 0) {
                    return x - dim / 2;
                }
                break;
        }
        return x;
    }

    /**
     * f = 0 aligns horizontally and f = 1 vertically. RIGHT wins over HCENTER and BOTTOM over
     * VCENTER. A width of 40 at x = 100 with HCENTER gives 80, and odd sizes round down. Any other
     * alignment leaves x as given.
     */
    private static final int alignOffset(final int x, final int alignment, final int dim, final int f) {

        switch (f) {
            case 0:
                if ((alignment & Graphics.RIGHT) != 0) {
                    return x - dim;
                }
                if ((alignment & Graphics.HCENTER) != 0) {
                    return x - dim / 2;
                }
                break;

            case 1:
                if ((alignment & Graphics.BOTTOM) != 0) {
                    return x - dim;
                }
                if ((alignment & Graphics.VCENTER) != 0) {
                    return x - dim / 2;
                }
                break;
        }
        return x;
    }

    private final Image loadResourceImage(final String fileName) {
        // Collect garbage before decoding so the image has as much heap as possible. On any
        // failure null is returned, so callers must check.
        System.gc();
        Image sprite3 = null;
        try {
            sprite3 = Image.createImage((getClass()).getResourceAsStream(fileName));
        } catch (Exception e) {

        }

        return sprite3;
    }

    public void loadSound(int index) {
        try {
            music = Manager.createPlayer((getClass()).getResourceAsStream("/s" + index + ".mid"), "audio/midi");
        } catch (Exception e) {
            System.out.println("load sound = " + e);
        }
    }

    private void playSound(int index, boolean loop) {
        // Music plays only while toggleState is 0. Asking for the index that is already playing
        // does nothing, so a track is not restarted.
        if (toggleState == 0)
            try {
                if (selectedIndex != index) {
                    stopSound();
                    loadSound(index);
                    int loopCount = 254;
                    // 254 loops keeps the tune repeating for a long time without using the endless
                    // setting.
                    music.setLoopCount(loopCount);
                    System.out.println("播放声音" + index);
                    music.start();
                    selectedIndex = index;
                }
            } catch (Exception e) {
                System.out.println("play sound : " + e);
            }
    }

    private void stopSound() {
        // selectedIndex of -1 means no player is open. It is reset only after stop and close
        // succeed.
        if (selectedIndex != -1) {
            try {
                System.out.println("停止声音");
                music.stop();
                music.close();
                selectedIndex = -1;
            } catch (Exception e) {
                System.out.println("停止声音错误=" + e);
            }
        }
    }

    boolean soundOn = true;

    /**
     * Record layout: 1 is the eight-byte score text, 2 is topUser, 3 is userCnt and 4 is
     * toggleState. Only the first byte of each number is ever written, so records 2 to 4 hold
     * single digits.
     */
    private int loadProgress() {
        byte[] user = new byte[10];
        byte[] data = new byte[MAX_RECORDS];
        try {
            recordStore = RecordStore.openRecordStore("TowerDefence", false);

            recordStore.getNumRecords();

            byte[] bb = recordStore.getRecord(1);

            // A record 1 shorter than MAX_RECORDS bytes, or a non-numeric record, throws and lands
            // in the final catch. That returns 0 and leaves the fields as loaded so far.
            if (bb != null) {
                for (int i = 0; i < MAX_RECORDS; i++) {
                    data[i] = bb[i];
                }
                user = recordStore.getRecord(2);
                topUser = Integer.parseInt(new String(user));
                user = recordStore.getRecord(3);
                userCnt = Integer.parseInt(new String(user));

                System.out.println("user===" + topUser);
                System.out.println("userCnt===" + userCnt);

                user = recordStore.getRecord(4);
                toggleState = Integer.parseInt(new String(user));

                topScore = new String(data);
                soundOn = false;
            }
            recordStore.closeRecordStore();
            return topUser;
        } catch (RecordStoreNotFoundException e) {
            try {
                // first run: create the store with default records
                recordStore = RecordStore.openRecordStore("TowerDefence", true);
                recordStore
                        .addRecord(("00000000").getBytes(),
                                0, MAX_RECORDS);
                recordStore.addRecord(Integer.toString(0).getBytes(), 0, 1);

                recordStore.addRecord(Integer.toString(2).getBytes(), 0, 1);

                recordStore.addRecord(Integer.toString(0).getBytes(), 0, 1);

                recordStore.closeRecordStore();
                soundOn = true;

            } catch (RecordStoreFullException e1) {
                e.printStackTrace();
            } catch (RecordStoreException e1) {
                e.printStackTrace();
            }

            return 0;
        } catch (Exception e) {
            return 0;
        }

    }

    private void saveRecords(byte[] newRecord, int topScore, int userCnt) {
        new String(newRecord);

        try {
            recordStore = RecordStore.openRecordStore("TowerDefence", false);

            int num = recordStore.getNumRecords();
            // Adding in order makes IDs 1 to 3 line up with what loadProgress reads. Record 4 is
            // not created here.
            if (num == 0) {
                // newRecord should be MAX_RECORDS bytes long, or loadProgress cannot read it back.
                recordStore.addRecord(newRecord, 0, newRecord.length);

                recordStore.addRecord(Integer.toString(topScore).getBytes(), 0, 1);
                recordStore.addRecord(Integer.toString(userCnt).getBytes(), 0, 1);
            } else {

                recordStore.setRecord(1, newRecord, 0, newRecord.length);
                recordStore.setRecord(2, Integer.toString(topScore).getBytes(), 0, 1);
                recordStore.setRecord(3, Integer.toString(userCnt).getBytes(), 0, 1);

            }
            recordStore.closeRecordStore();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    private void saveCount(int count) {
        try {
            recordStore = RecordStore.openRecordStore("TowerDefence", false);
            int num = recordStore.getNumRecords();
            // Record 3 is written only when the store already has records. If the store is
            // missing, the error is printed and nothing is saved.
            if (num != 0) {
                recordStore.setRecord(3, Integer.toString(count).getBytes(), 0, 1);
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    private void saveToggle(int state) {
        try {
            recordStore = RecordStore.openRecordStore("TowerDefence", false);
            int num = recordStore.getNumRecords();
            if (num != 0) {
                // Record 4 must already exist. A store filled only by saveRecords lacks it, and
                // this throws InvalidRecordIDException.
                recordStore.setRecord(4, Integer.toString(state).getBytes(), 0, 1);
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public void commandAction(Command c, Displayable s) {
        if (c == backCommand) {
            // Only while the back command carries this label does it end the MIDlet instead of
            // queueing a key.
            if (backCommand.getLabel().equals("確認")) {
                ((MIDlet) midlet).notifyDestroyed();
            } else {
                // A soft key has no separate release, so a press (menu flag true) and then a
                // release (flag false) are queued back to back.
                keyState = -6;

                // Ring buffer of 20 slots: advance the tail, and if it meets the head the buffer
                // is full, so the tail is rolled back and the event is dropped. One slot always
                // stays empty, so at most 19 events are queued.
                int tailPos = queueTail++;
                if (queueTail >= 20)
                    queueTail = 0;
                if (queueTail != queueHead) {
                    commandQueue[tailPos] = -6;
                    commandIsMenu[tailPos] = true;
                } else
                    queueTail = tailPos;

                tailPos = queueTail++;
                if (queueTail >= 20)
                    queueTail = 0;
                if (queueTail != queueHead) {
                    commandQueue[tailPos] = -6;
                    commandIsMenu[tailPos] = false;
                } else
                    queueTail = tailPos;
            }

        } else if (c == exitCommand) {
            keyState = -7;

            int tailPos = queueTail++;
            if (queueTail >= 20)
                queueTail = 0;
            if (queueTail != queueHead) {
                commandQueue[tailPos] = -7;
                commandIsMenu[tailPos] = true;
            } else
                queueTail = tailPos;

            tailPos = queueTail++;
            if (queueTail >= 20)
                queueTail = 0;
            if (queueTail != queueHead) {
                commandQueue[tailPos] = -7;
                commandIsMenu[tailPos] = false;
            } else
                queueTail = tailPos;
        }
    }

    public void keyReleasee(int keyCode) {

        // Key codes -21 and -22 are never queued.
        if (keyCode != -21 && keyCode != -22) {

            int tailPos = queueTail++;
            if (queueTail >= 20)
                queueTail = 0;
            if (queueTail != queueHead) {
                commandQueue[tailPos] = keyCode;
                commandIsMenu[tailPos] = false;
            } else
                queueTail = tailPos;
        }
    }

    public void keyPressee(int keyCode) {
        if (keyCode != -21 && keyCode != -22) {
            keyState = keyCode;

            gameAction = getGameAction(keyCode);

            int tailPos = queueTail++;
            if (queueTail >= 20)
                queueTail = 0;
            if (queueTail != queueHead) {
                commandQueue[tailPos] = keyCode;
                commandIsMenu[tailPos] = true;
            } else
                queueTail = tailPos;
        }
    }

    public int queueTail;
    public int queueHead;
    public int[] commandQueue;
    public boolean[] commandIsMenu;

    private static final void reserved(final int _passes) {
    }

    public void tick() {
    }
}
