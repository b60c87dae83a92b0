import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The base of GameScreen: a full-screen canvas that turns key presses into GameConfig.keys, draws
 * the loading screen and holds the menu states that play leaves for.
 */
public abstract class MenuScreen extends Canvas
{
    public boolean loading;
    public int loadingFrame;
    public Image loadingImage0, loadingImage1, background;
    public boolean fullVersion, fromGame, tutorialDone;
    /**
     * The menu buffer, screenHeight wide and screenWidth tall, that bufferGraphics draws into.
     */
    public Image overlayImage;
    public static Graphics bufferGraphics;
    public int scrollOffset;
    /**
     * Items bought: time items and laser items.
     */
    public static int timeItems, laserItems;
    public int demoFrames;
    /**
     * The menu state: 99 the shop, 5 the leave screen, 100 the end of the trial.
     */
    private int state;
    private int selection;
    private String message;
    private static final String RECORD = "record";

    public MenuScreen()
    {
        setFullScreenMode(true);
    }

    public abstract void paintScene(Graphics g);

    protected void paint(Graphics g)
    {
        paintScene(g);
    }

    /**
     * A key's bit stays set while the key is held, unless updateScene clears it first.
     */
    protected void keyPressed(int keyCode)
    {
        // OR keeps the bits of other keys still held; a key with no bit adds 0 but still sets
        // continueKey.
        GameConfig.keys |= keyBit(keyCode);
        GameConfig.continueKey = true;
    }

    protected void keyReleased(int keyCode)
    {
        GameConfig.keys &= ~keyBit(keyCode);
        GameConfig.continueKey = false;
    }

    private int keyBit(int keyCode)
    {
        // Raw codes are checked before game actions: -6 gives the left soft key bit and -7 the
        // right, as GameConfig.keys lists them.
        switch (keyCode)
        {
            case -6:
                return 0x80;
            case -7:
                return 0x40;
            case KEY_STAR:
                return 0x1000;
            case KEY_POUND:
                return 0x4000;
        }
        switch (getGameAction(keyCode))
        {
            case UP:
                return 2;
            case DOWN:
                return 4;
            case LEFT:
                return 8;
            case RIGHT:
                return 0x10;
            case FIRE:
                return 0x20;
        }
        // A key with no bit gives 0 and so leaves GameConfig.keys as it is.
        return 0;
    }

    /**
     * loadingImage0 in the middle and loadingImage1 beside it, uncovered a tenth for each of the
     * stages 0..9. Both are dropped after the first load, so a later load shows a plain screen.
     */
    protected void drawLoading(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        if (loadingImage0 != null)
        {
            g.drawImage(loadingImage0, GameConfig.screenWidth / 2, GameConfig.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            // loadingImage1 sits centred vertically at x 20; the clip uncovers its top
            // (loadingFrame + 1) tenths, so stage 4 of a 100-pixel image shows 50 rows.
            int y = (GameConfig.screenHeight - loadingImage1.getHeight()) / 2;
            g.setClip(0, y, GameConfig.screenWidth, loadingImage1.getHeight() * (loadingFrame + 1) / 10);
            g.drawImage(loadingImage1, 20, y, 0);
            // The full-screen clip is restored so later drawing is not cut to the bar.
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        }
    }

    /**
     * GameScreen makes the buffer before the shop and the trial end; the leave screen gets one
     * here.
     */
    protected void setState(int state)
    {
        this.state = state;
        selection = 0;
        message = null;
        if (state == 5)
        {
            // 0 starts the slide with the buffer wholly off the right edge.
            scrollOffset = 0;
            // Width and height are swapped: the leave screen is drawn landscape, 320 wide and 240
            // tall.
            overlayImage = Image.createImage(GameConfig.screenHeight, GameConfig.screenWidth);
            bufferGraphics = overlayImage.getGraphics();
        }
    }

    /**
     * Draws the state the landscape way up into the buffer over the background, and the buffer
     * turned a quarter onto the screen, sliding in from the right as scrollOffset grows.
     */
    protected void drawScene(Graphics g)
    {
        int w = GameConfig.screenHeight;
        int h = GameConfig.screenWidth;
        Graphics b = bufferGraphics;
        // Turned 270 degrees, the portrait background fits the landscape buffer; it is drawn first
        // so the text goes over it.
        b.drawRegion(background, 0, 0, background.getWidth(), background.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_ROT270, 0, 0, 0);
        b.setColor(0xffffff);
        int anchor = Graphics.TOP | Graphics.HCENTER;
        if (state == 99)
        {
            b.drawImage(GameScreen.shopImage, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
            // The frame marks selection 0 at y 80 and selection 1 at y 130, beside the two item
            // lines.
            b.drawImage(GameScreen.shopFrameImage, w / 2, 80 + selection * 50, Graphics.HCENTER | Graphics.VCENTER);
            b.drawString("Time item: " + timeItems, w / 2, 70, anchor);
            b.drawString("Laser item: " + laserItems, w / 2, 120, anchor);
            b.drawString("FIRE buys, a soft key returns", w / 2, 200, anchor);
        }
        else if (state == 5)
        {
            b.drawString("Leave the game?", w / 2, 80, anchor);
            b.drawString("FIRE returns, right soft key leaves", w / 2, 120, anchor);
        }
        else
        {
            b.drawString("The trial is over", w / 2, 60, anchor);
            b.drawString("FIRE activates, right soft key leaves", w / 2, 100, anchor);
        }
        if (message != null)
        {
            b.drawString(message, w / 2, 160, anchor);
        }
        // Turned 90 degrees, the buffer is 240 wide again; at x 240 - scrollOffset it starts off
        // the right edge and reaches x 0 once scrollOffset is 240.
        g.drawRegion(overlayImage, 0, 0, w, h, javax.microedition.lcdui.game.Sprite.TRANS_ROT90, GameConfig.screenWidth - scrollOffset, 0, 0);
    }

    protected void handleInput()
    {
        // 30 pixels a tick: from 0 it takes 8 ticks to reach 240, where it stops.
        if (scrollOffset < GameConfig.screenWidth)
        {
            scrollOffset += 30;
        }
        int keys = GameConfig.keys;
        // Clearing every bit here makes each press act once, even while the key is held.
        GameConfig.keys = 0;
        if (state == 99)
        {
            // 6 is up or down: with two items either key toggles the selection between 0 and 1.
            if ((keys & 6) != 0)
            {
                selection = 1 - selection;
            }
            else if ((keys & 0x20) != 0)
            {
                // Only a purchase that succeeds adds an item and writes the record.
                if (GameConfig.items.purchase())
                {
                    if (selection == 0)
                    {
                        timeItems++;
                    }
                    else
                    {
                        laserItems++;
                    }
                    saveRecord();
                    message = "Bought";
                }
                else
                {
                    message = "Not bought: the purchase was refused";
                }
            }
            else if ((keys & 0xc0) != 0)
            {
                // 0xc0 is either soft key: both return from the shop.
                returnToGame();
            }
        }
        else if ((keys & 0x40) != 0)
        {
            // Outside the shop the right soft key ends the MIDlet, from both the leave screen and
            // the trial end.
            GameMIDlet.instance.destroyApp(true);
            GameMIDlet.instance.notifyDestroyed();
        }
        else if ((keys & 0x20) != 0)
        {
            // The leave screen returns on FIRE without any purchase; the trial end returns only
            // once the session purchase succeeds.
            if (state == 5 || GameConfig.session.purchase())
            {
                returnToGame();
            }
            else
            {
                message = "Not activated: the purchase was refused";
            }
        }
    }

    /**
     * Loading starts over from stage 0 and loads again the fish frames released on the way out.
     */
    private void returnToGame()
    {
        ((GameScreen) this).inTransition = false;
        background = GameUtils.loadImage("/bg0");
        loading = true;
        loadingFrame = 0;
    }

    /**
     * Money, level and the items bought, in one record.
     */
    protected void saveRecord()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The order must match loadRecord: money, level, time items, laser items, four ints.
            out.writeInt(GameScreen.money);
            out.writeInt(GameScreen.level);
            out.writeInt(timeItems);
            out.writeInt(laserItems);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(RECORD, true);
            // The store keeps a single record: the first save adds it, later saves overwrite
            // record 1.
            if (store.getNumRecords() == 0)
            {
                store.addRecord(data, 0, data.length);
            }
            else
            {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            // A failed save is printed and play goes on with the counts held in memory.
            e.printStackTrace();
        }
    }

    /**
     * Reads back what saveRecord wrote, if anything.
     */
    static void loadRecord()
    {
        try
        {
            // true creates the store on a first start; an empty store leaves the current values
            // unchanged.
            RecordStore store = RecordStore.openRecordStore(RECORD, true);
            if (store.getNumRecords() > 0)
            {
                // A record shorter than four ints makes readInt throw, leaving the fields read so
                // far set.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                GameScreen.money = in.readInt();
                GameScreen.level = in.readInt();
                timeItems = in.readInt();
                laserItems = in.readInt();
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
