/*
 * startApp does the setup on the first start only: the Demo-Mode flag, the saved record, the
 * sounds and the screen. Every start then begins a new loop thread. pauseApp and destroyApp null
 * the loop field, which run checks before each tick, so the thread ends after its current tick.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the GameScreen and runs the game loop, about 20 ticks a second, while the
 * MIDlet is active.
 */
public final class GameMIDlet extends MIDlet implements Runnable
{
    static GameMIDlet instance;
    private GameScreen screen;
    /**
     * Volatile, so the running loop sees the null or the newer thread that the lifecycle methods
     * write.
     */
    private volatile Thread loop;

    protected void startApp()
    {
        if (screen == null)
        {
            instance = this;
            GameConfig.demoMode = "true".equals(getAppProperty("Demo-Mode"));
            MenuScreen.loadRecord();
            SoundManager.instance = new SoundManager();
            screen = new GameScreen();
        }
        Display.getDisplay(this).setCurrent(screen);
        loop = new Thread(this);
        loop.start();
    }

    protected void pauseApp()
    {
        loop = null;
    }

    protected void destroyApp(boolean unconditional)
    {
        loop = null;
    }

    public void run()
    {
        while (loop == Thread.currentThread())
        {
            long start = System.currentTimeMillis();
            screen.updateScene();
            screen.repaint();
            screen.serviceRepaints();
            // A tick taking 30 ms sleeps 20; one taking 50 ms or more skips the sleep.
            long wait = 50 - (System.currentTimeMillis() - start);
            if (wait > 0)
            {
                try
                {
                    Thread.sleep(wait);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }
}
