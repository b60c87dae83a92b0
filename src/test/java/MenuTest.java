/*
 * Each test starts from Play.start, drives the screen with Play.press and Play.tick, and reads
 * MenuScreen's private fields by reflection. The statics are shared across tests. Tests that pay
 * the items product or turn on demo mode turn it off again in a finally block.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * The menu states that play leaves for, the saved record and demo mode, through GameScreen and
 * GameMIDlet as the emulator runs them.
 */
public class MenuTest
{
    private static int state(GameScreen s) throws Exception
    {
        return ((Integer) Play.field(MenuScreen.class, "state").get(s)).intValue();
    }

    /**
     * Reads the private destroyed field of the MIDlet class on the classpath; the tests expect it
     * set once the menu has left.
     */
    private static boolean ended(MIDlet midlet) throws Exception
    {
        Field f = MIDlet.class.getDeclaredField("destroyed");
        f.setAccessible(true);
        return ((Boolean) f.get(midlet)).booleanValue();
    }

    @Test
    public void theShopRefusesThenReturnsToPlayAndReloadsTheFish() throws Exception
    {
        GameScreen s = Play.start();
        // -6 is the left soft key, bit 0x80.
        Play.press(s, -6);
        assertTrue(s.inTransition);
        assertEquals(99, state(s));
        assertNull(Sprite.resourceCache[Sprite.FISHES[0][1]]);
        // -2 is DOWN: up or down flips the selection between 0 and 1. FIRE with the unpaid items
        // product then buys nothing but sets a message.
        Play.press(s, -2);
        assertEquals(1, ((Integer) Play.field(MenuScreen.class, "selection").get(s)).intValue());
        Play.press(s, -5);
        assertEquals(0, MenuScreen.laserItems);
        assertNotNull(Play.field(MenuScreen.class, "message").get(s));
        // -7, the right soft key, is one of the 0xc0 keys that leave the shop through
        // returnToGame.
        Play.press(s, -7);
        assertFalse(s.inTransition);
        // loading started over: this tick's paint ran stage 0
        assertTrue(s.loading);
        assertEquals(1, s.loadingFrame);
        // Nine more paints run stages 1..9, after which loading has ended and the fish frames are
        // cached again.
        Play.tick(s, 9);
        assertFalse(s.loading);
        assertNotNull(Sprite.resourceCache[Sprite.FISHES[0][1]]);
        Play.fish(s, 0, 100, 100);
        Play.tick(s, 1);
    }

    @Test
    public void backFromTheShopTheCannonAndAimAreTheSlotAndAngleInUse() throws Exception
    {
        GameScreen s = Play.start();
        Play.press(s, -1);
        int x88 = s.aimX, y88 = s.aimY;
        // Three RIGHT presses go from slot 0 to slot 3, the cannon the reload must keep.
        Play.press(s, -4);
        Play.press(s, -4);
        Play.press(s, -4);
        s.keyPressed(-1);
        Play.tick(s, 17);
        s.keyReleased(-1);
        // The first left soft key opens the shop, and the second leaves it and starts loading.
        Play.press(s, -6);
        Play.press(s, -6);
        Play.tick(s, 9);
        assertFalse(s.loading);
        assertSame(Sprite.CANNONS[3], ((Sprite) Play.get(s, "cannon")).resources);
        Play.press(s, -1);
        assertEquals(x88, s.aimX);
        assertEquals(y88, s.aimY);
    }

    @Test
    public void aPaidItemCountsAndIsSaved() throws Exception
    {
        GameScreen s = Play.start();
        GameConfig.items.setPaid(true);
        try
        {
            Play.press(s, -6);
            // FIRE with selection 0 buys a time item, which saveRecord writes to the in-memory
            // record store that Play.device asks for, so loadRecord reads the 1 back.
            Play.press(s, -5);
            assertEquals(1, MenuScreen.timeItems);
            MenuScreen.timeItems = 0;
            MenuScreen.loadRecord();
            assertEquals(1, MenuScreen.timeItems);
        }
        finally
        {
            GameConfig.items.setPaid(false);
        }
    }

    @Test
    public void withoutCoinsFireOpensTheShop() throws Exception
    {
        GameScreen s = Play.start();
        // 2 is below the 3 a shot costs at slot 0, so FIRE fires nothing and the shop opens on the
        // next tick.
        GameScreen.money = 2;
        Play.press(s, -5);
        assertEquals(0, s.bullets.size());
        Play.tick(s, 1);
        assertTrue(s.inTransition);
        assertEquals(99, state(s));
    }

    @Test
    public void theRightSoftKeyAsksToLeaveAndEndsTheMidlet() throws Exception
    {
        GameScreen s = Play.start();
        GameMIDlet.instance = new GameMIDlet();
        Play.press(s, -7);
        assertEquals(5, state(s));
        // handleInput raises scrollOffset by 30 a call, so 8 calls take it from 0 to 240. After
        // ten ticks the buffer covers the screen.
        Play.tick(s, 10);
        assertEquals(Play.colour("/menu/menubg"), Play.rgb(5, 5));
        Play.press(s, -5);
        assertFalse(s.inTransition);
        Play.tick(s, 10);
        // The first right soft key asks to leave; the second, in state 5, ends the MIDlet.
        Play.press(s, -7);
        Play.press(s, -7);
        assertTrue(ended(GameMIDlet.instance));
    }

    @Test
    public void theTrialEndsAfterTenMinutesAndOnlyActivationGoesOn() throws Exception
    {
        GameScreen s = Play.start();
        GameMIDlet.instance = new GameMIDlet();
        Play.tick(s, 1);
        Play.set(null, "idleStart", new Long(System.currentTimeMillis() - 600001));
        Play.tick(s, 1);
        assertEquals(100, state(s));
        // FIRE is refused while the session is unpaid, and the left soft key and UP have no branch
        // outside the shop, so the trial screen stays.
        Play.press(s, -5);
        Play.press(s, -6);
        Play.press(s, -1);
        assertTrue(s.inTransition);
        assertNotNull(Play.field(MenuScreen.class, "message").get(s));
        GameConfig.session.setPaid(true);
        Play.press(s, -5);
        assertFalse(s.inTransition);
        // While paid, twelve ticks pass without the trial end; once unpaid again, one tick brings
        // it back.
        Play.tick(s, 12);
        assertFalse(s.inTransition);
        GameConfig.session.setPaid(false);
        Play.tick(s, 1);
        assertEquals(100, state(s));
        Play.press(s, -7);
        assertTrue(ended(GameMIDlet.instance));
    }

    @Test
    public void aRestartReadsTheSavedRecordAndDemoModeFromTheAppProperty() throws Exception
    {
        GameScreen s = Play.start();
        GameScreen.money = 1234;
        GameScreen.level = 3;
        MenuScreen.timeItems = 2;
        MenuScreen.laserItems = 5;
        s.saveRecord();
        GameScreen.money = GameScreen.level = MenuScreen.timeItems = MenuScreen.laserItems = 0;
        // The property goes into the emulator's JAD attributes, which startApp reads through
        // getAppProperty. The new MIDlet's screen is null, so startApp runs loadRecord, and
        // destroyApp stops its thread.
        Play.appProperty("Demo-Mode", "true");
        GameMIDlet midlet = new GameMIDlet();
        midlet.startApp();
        midlet.destroyApp(true);
        Play.appProperty("Demo-Mode", "false");
        assertEquals(1234, GameScreen.money);
        assertEquals(3, GameScreen.level);
        assertEquals(2, MenuScreen.timeItems);
        assertEquals(5, MenuScreen.laserItems);
        assertTrue(GameConfig.demoMode);
    }

    @Test
    public void demoModeShootsWithoutTheShopTogglesTheHudAndGrantsCoins() throws Exception
    {
        GameScreen s = Play.start();
        GameConfig.demoMode = true;
        try
        {
            GameScreen.money = 2;
            // In demo mode FIRE with 2 coins still shoots instead of opening the shop.
            Play.press(s, -5);
            assertFalse(s.inTransition);
            assertEquals(1, s.bullets.size());
            assertEquals(0, GameScreen.money);
            Play.press(s, -6);
            assertFalse(s.inTransition);
            assertFalse(((Boolean) Play.get(s, "cannonVisible")).booleanValue());
            // 3999 leaves demoFrames one tick short of the grant. loadRecord after zeroing money
            // shows the 200 was saved too.
            s.demoFrames = 3999;
            Play.tick(s, 1);
            assertEquals(200, GameScreen.money);
            GameScreen.money = 0;
            MenuScreen.loadRecord();
            assertEquals(200, GameScreen.money);
        }
        finally
        {
            GameConfig.demoMode = false;
        }
    }
}
