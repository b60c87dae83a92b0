import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: MicroEmulator's device without a window, and a GameScreen joined as GameMIDlet
 * joins it, taken through loading and the intro.
 */
final class Play
{
    static Image frame;
    static Graphics g;
    static Common emulator;

    static void device() throws Exception
    {
        // The emulator is set up once a JVM; later calls reuse it.
        if (frame != null)
        {
            return;
        }
        // Headless builds an emulator without a window; its private field is taken by reflection.
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        emulator = (Common) f.get(new Headless());
        List args = new ArrayList();
        args.add("--rms");
        args.add("memory");
        // The device matches screenWidth by screenHeight.
        args.add("--resizableDevice");
        args.add("240");
        args.add("320");
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // An off-screen frame that paintScene draws into and rgb reads pixels from.
        frame = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
        g = frame.getGraphics();
    }

    /**
     * A new game: statics as at a first start, loading done, intro sent away with FIRE, no fish
     * spawning (maxFish -1, a bonus sprite that never comes on screen).
     */
    static GameScreen start() throws Exception
    {
        device();
        // Statics outlive a test, so each start resets them to first-start values.
        GameScreen.money = 4000;
        GameScreen.level = GameScreen.progress = GameScreen.laserGauge = 0;
        GameScreen.freezeActive = false;
        MenuScreen.timeItems = MenuScreen.laserItems = 0;
        GameConfig.keys = 0;
        GameConfig.demoMode = false;
        GameConfig.session.setPaid(false);
        GameConfig.doubleScore.setPaid(false);
        SoundManager.instance = new SoundManager();
        GameScreen s = new GameScreen();
        // At most 20 paints to finish loading, then 20 more before the intro is sent away.
        for (int i = 0; s.loading && i < 20; i++)
        {
            s.paintScene(g);
        }
        for (int i = 0; i < 20; i++)
        {
            s.paintScene(g);
        }
        // The key is held across one paint so the intro sees FIRE.
        s.keyPressed(-5);
        s.paintScene(g);
        s.keyReleased(-5);
        for (int i = 0; ((Boolean) get(s, "introPlaying")).booleanValue() && i < 40; i++)
        {
            s.paintScene(g);
        }
        set(s, "maxFish", new Integer(-1));
        // updateScene only spawns a bonus while bonusSprite is null, so this keeps one from
        // spawning.
        s.bonusSprite = new Sprite(0, 0);
        return s;
    }

    /**
     * Sets an app property, as a JAD line handed to MicroEmulator does.
     */
    static void appProperty(String key, String value) throws Exception
    {
        device();
        // The jad field holds a Manifest whose main attributes getAppProperty reads.
        Field f = Common.class.getDeclaredField("jad");
        f.setAccessible(true);
        ((java.util.jar.Manifest) f.get(emulator)).getMainAttributes().putValue(key, value);
    }

    /**
     * n game ticks as GameMIDlet runs them.
     */
    static void tick(GameScreen s, int n)
    {
        for (int i = 0; i < n; i++)
        {
            s.updateScene();
            s.paintScene(g);
        }
    }

    /**
     * Holds a key for one tick.
     */
    static void press(GameScreen s, int keyCode)
    {
        s.keyPressed(keyCode);
        // The key is down for one tick; the release afterwards clears its bit if updateScene has
        // not.
        tick(s, 1);
        s.keyReleased(keyCode);
    }

    static Object get(Object o, String name) throws Exception
    {
        return field(name).get(o);
    }

    static void set(Object o, String name, Object value) throws Exception
    {
        field(name).set(o, value);
    }

    static Field field(String name) throws Exception
    {
        return field(GameScreen.class, name);
    }

    static Field field(Class c, String name) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * A fish standing still at (x, y) in pixels, as updateScene spawns one.
     */
    static Sprite fish(GameScreen s, int type, int x, int y)
    {
        Sprite fish = new Sprite((byte) type, x, y, Sprite.FISHES[type]);
        // Zeroed after construction, which sets a velocity from the spawn position.
        fish.velocityX = fish.velocityY = 0;
        // Counted as updateScene counts a spawn, so removing the fish brings the count back down.
        s.countPerType[type]++;
        s.fishes.add(fish);
        return fish;
    }

    /**
     * The colour of a placeholder image.
     */
    static int colour(String image)
    {
        int[] p = new int[1];
        GameUtils.loadImage(image).getRGB(p, 0, 1, 0, 0, 1, 1);
        // Alpha is dropped so colours compare as RGB.
        return p[0] & 0xffffff;
    }

    static int rgb(int x, int y)
    {
        int[] p = new int[1];
        frame.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xffffff;
    }
}
