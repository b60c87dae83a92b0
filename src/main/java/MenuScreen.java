import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
    public static int purchasedCount1, purchasedCount2;
    public int sessionSeconds;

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
            int y = (GameConfig.screenHeight - loadingImage1.getHeight()) / 2;
            g.setClip(0, y, GameConfig.screenWidth, loadingImage1.getHeight() * (loadingFrame + 1) / 10);
            g.drawImage(loadingImage1, 20, y, 0);
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        }
    }

    protected void setState(int state)
    {
    }

    protected void drawScene(Graphics g)
    {
    }

    protected void handleInput()
    {
    }

    protected void saveRecord()
    {
    }
}
