/*
 * Each test starts from Play.start and adds fish with Play.fish, with a catch rate of 10000 where
 * a catch must happen. It then drives the game with key presses and ticks and checks money,
 * gauges, lists and screen pixels. The game's statics carry across tests, and Play.start resets
 * them.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The jobs of play, each through GameScreen as GameMIDlet runs it: keys, ticks and paints.
 */
public class PlayTest
{
    /**
     * These are the key codes the emulator reports; keyBit maps them through getGameAction to the
     * bits 2, 4, 8, 0x10 and 0x20.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private static Sprite cannon(GameScreen s) throws Exception
    {
        return (Sprite) Play.get(s, "cannon");
    }

    @Test
    public void upAndDownMoveTheAimAlongTheArcAndTheCannonFollows() throws Exception
    {
        GameScreen s = Play.start();
        s.keyPressed(UP);
        Play.tick(s, 5);
        s.keyReleased(UP);
        // 80 degrees: (sin 80, cos 80) * 160 from the screen middle, ahead of the cannon
        assertEquals(157, s.aimX);
        assertEquals(133, s.aimY, 1);
        Play.press(s, FIRE);
        assertEquals(6, cannon(s).currentAnimation());
        // aimY 214 is 110 degrees, since 160 - cos 110 * 160 ≈ 214.7: that is 30 degrees on from
        // 80 in 15 ticks.
        s.keyPressed(DOWN);
        Play.tick(s, 15);
        s.keyReleased(DOWN);
        assertEquals(214, s.aimY, 1);
        Play.press(s, FIRE);
        assertEquals(4, cannon(s).currentAnimation());
    }

    @Test
    public void leftAndRightSwitchTheCannonAndItsCost() throws Exception
    {
        GameScreen s = Play.start();
        // LEFT from slot 0 wraps to 6, whose shot costs 15; RIGHT from 6 wraps back to 0.
        Play.press(s, LEFT);
        assertEquals(6, s.selectedSlot);
        assertSame(Sprite.CANNONS[6], cannon(s).resources);
        Play.press(s, FIRE);
        assertEquals(4000 - 15, GameScreen.money);
        Play.press(s, RIGHT);
        assertEquals(0, s.selectedSlot);
        Play.press(s, RIGHT);
        assertSame(Sprite.CANNONS[1], cannon(s).resources);
    }

    @Test
    public void aShotOpensIntoANetAndTheCatchPays() throws Exception
    {
        GameScreen s = Play.start();
        // The rate is raised for slot 0 and fish type 7, as each test here does for the type it
        // needs caught.
        s.rates[0][7] = 10000;
        Sprite fish = Play.fish(s, 7, 100, 167);
        Play.press(s, FIRE);
        assertEquals(4000 - 3, GameScreen.money);
        assertEquals(1, s.bullets.size());
        Sprite ball = (Sprite) s.bullets.get(0);
        int x = ball.posX;
        Play.tick(s, 1);
        assertEquals(x + 10, ball.posX);
        // Eight ticks on, the ball is the net (type 1) and the catch is paid. The shot costs 3 and
        // the fish pays 40, progress rises by 7 and the laser gauge by 1.
        Play.tick(s, 8);
        assertEquals(1, ball.type);
        assertEquals(4000 - 3 + 40, GameScreen.money);
        assertEquals(7, GameScreen.progress);
        assertEquals(1, GameScreen.laserGauge);
        // the score popup, the rainbow and the shield
        assertEquals(3, s.effects.size());
        // After 25 ticks the net and the caught fish are gone and the type count is back to 0; 30
        // more ticks clear the effects.
        Play.tick(s, 25);
        assertEquals(0, s.bullets.size());
        assertEquals(-1, indexOf(s, fish));
        assertEquals(0, s.countPerType[7]);
        Play.tick(s, 30);
        assertEquals(0, s.effects.size());
    }

    @Test
    public void doubleScorePaysTwice() throws Exception
    {
        GameScreen s = Play.start();
        // Play.start resets doubleScore. A type-0 catch then pays 2 against the shot's 3.
        GameConfig.doubleScore.setPaid(true);
        s.rates[0][0] = 10000;
        Play.fish(s, 0, 100, 167);
        Play.press(s, FIRE);
        Play.tick(s, 10);
        assertEquals(4000 - 3 + 2, GameScreen.money);
    }

    @Test
    public void catchesRaiseTheLevel() throws Exception
    {
        GameScreen s = Play.start();
        // A type-1 catch adds 1 progress, so 199 + 1 reaches 200, which raises the level, resets
        // progress and builds a new level number image.
        GameScreen.progress = 199;
        s.rates[0][1] = 10000;
        Play.fish(s, 1, 100, 167);
        Image before = (Image) Play.get(s, "levelNumberImage");
        Play.press(s, FIRE);
        Play.tick(s, 10);
        assertEquals(1, GameScreen.level);
        assertEquals(0, GameScreen.progress);
        assertNotSame(before, Play.get(s, "levelNumberImage"));
    }

    @Test
    public void aFullLaserGaugeMakesTheNextShotAFreeLaser() throws Exception
    {
        GameScreen s = Play.start();
        // 499 + 1 for the catch fills the gauge at 500, which brings in the slot 7 cannon and the
        // glow.
        GameScreen.laserGauge = 499;
        s.rates[0][0] = 10000;
        Play.fish(s, 0, 100, 167);
        Play.press(s, FIRE);
        Play.tick(s, 30);
        assertEquals(500, GameScreen.laserGauge);
        assertSame(Sprite.CANNONS[7], cannon(s).resources);
        assertNotNull(s.glowSprite);
        // 44 degrees, the least while the glow sprite shows: the beam runs from the aim point
        // (111, 45) through (30, 160)
        s.keyPressed(UP);
        Play.tick(s, 30);
        s.keyReleased(UP);
        assertEquals(111, s.aimX);
        // At x 60 the beam is at y 45 + (111 - 60) / 81 * 115 ≈ 117, so the first fish is on it
        // and the second, 103 below, is not.
        Sprite onBeam = Play.fish(s, 2, 60, 117);
        Sprite offBeam = Play.fish(s, 2, 60, 220);
        int money = GameScreen.money;
        // The laser costs nothing and empties the gauge. Two ticks later the fish on the beam has
        // paid 4, and after 60 more the laser, the glow and the slot 7 cannon are gone.
        Play.press(s, FIRE);
        assertNotNull(s.laserSprite);
        assertEquals(0, GameScreen.laserGauge);
        Play.tick(s, 2);
        assertEquals(money + 4, GameScreen.money);
        Play.tick(s, 60);
        assertNull(s.laserSprite);
        assertNull(s.glowSprite);
        assertSame(Sprite.CANNONS[0], cannon(s).resources);
        assertEquals(-1, indexOf(s, onBeam));
        assertTrue(indexOf(s, offBeam) >= 0);
    }

    @Test
    public void itemKeysSpendItemsAndTimeStopsTheFish() throws Exception
    {
        GameScreen s = Play.start();
        // The char '*' is 42, KEY_STAR, the time item key; with no items it does nothing.
        Play.press(s, '*');
        assertFalse(GameScreen.freezeActive);
        MenuScreen.timeItems = 1;
        MenuScreen.laserItems = 2;
        Sprite fish = Play.fish(s, 0, 100, 100);
        fish.velocityX = 1024;
        Play.press(s, '*');
        assertEquals(0, MenuScreen.timeItems);
        assertTrue(GameScreen.freezeActive);
        int x = fish.posX;
        Play.tick(s, 5);
        assertEquals(x, fish.posX);
        // '#' is KEY_POUND: it spends a laser item and fills the gauge to 500.
        Play.press(s, '#');
        assertEquals(1, MenuScreen.laserItems);
        assertEquals(500, GameScreen.laserGauge);
        // nothing is spent while the gauge is full
        Play.press(s, '#');
        assertEquals(1, MenuScreen.laserItems);
    }

    @Test
    public void fishSpawnInGroupsUnderTheCapsAndLeave() throws Exception
    {
        GameScreen s = Play.start();
        // one spawned above the screen swims straight down; one off the top left corner is drawn
        // mirrored and hit with the mirrored rects
        Sprite fromTop = new Sprite((byte) 0, 100, -20, Sprite.FISHES[0]);
        assertEquals(8, fromTop.orientation);
        assertEquals(0, fromTop.velocityX);
        Sprite fromTopLeft = new Sprite((byte) 0, -10, -10, Sprite.FISHES[0]);
        assertEquals(10, fromTopLeft.orientation);
        assertSame(((SpriteData) Sprite.resourceCache[Sprite.FISHES[0][1]]).rects2Flipped, Play.field(Sprite.class, "frameRects").get(fromTopLeft));
        // maxFish 60 and no bonus sprite let spawning run. Each of the 400 ticks checks every
        // type's count against its cap.
        Play.set(s, "maxFish", new Integer(60));
        s.bonusSprite = null;
        int[] caps = (int[]) Play.get(s, "maxPerType");
        for (int t = 0; t < 400; t++)
        {
            Play.tick(s, 1);
            for (int type = 0; type < 10; type++)
            {
                assertTrue(s.countPerType[type] <= caps[type]);
            }
        }
        assertTrue(s.fishes.size() > 20);
        assertTrue(s.bubbles.size() > 5);
        int used = 0;
        for (int i = 0; i < s.slotUsed.length; i++)
        {
            used += s.slotUsed[i] ? 1 : 0;
        }
        assertTrue(used > 0);
        // stop spawning: every fish swims off and is removed, and its slot is freed
        Play.set(s, "maxFish", new Integer(-1));
        for (int t = 0; t < 3000 && s.fishes.size() > 0; t++)
        {
            Play.tick(s, 1);
            s.bonusSprite = s.bonusSprite == null ? new Sprite(0, 0) : s.bonusSprite;
        }
        assertEquals(0, s.fishes.size());
        assertEquals(0, s.activeSlots);
    }

    @Test
    public void theBonusSpriteCrossesAndLeavesTheFishList() throws Exception
    {
        GameScreen s = Play.start();
        s.bonusSprite = null;
        // The loop waits up to 5000 ticks for the bonus sprite to appear. It is type 10 and sits
        // in the fish list, and once the game drops it, within 1000 ticks, it has left that list.
        for (int t = 0; t < 5000 && s.bonusSprite == null; t++)
        {
            Play.tick(s, 1);
        }
        Sprite bonus = s.bonusSprite;
        assertEquals(10, bonus.type);
        assertTrue(indexOf(s, bonus) >= 0);
        for (int t = 0; t < 1000 && s.bonusSprite == bonus; t++)
        {
            Play.tick(s, 1);
        }
        assertEquals(-1, indexOf(s, bonus));
    }

    @Test
    public void theHudShowsMoneyGaugesAndItemCounts() throws Exception
    {
        GameScreen s = Play.start();
        MenuScreen.laserItems = 1;
        Play.tick(s, 1);
        // The pixel at (5, 112), that is 20 + 5 * 18 + 2, has that image's colour. The other three
        // points show their images only after the values below are set.
        assertEquals(Play.colour("/jinbshuz.png"), Play.rgb(5, 20 + 5 * 18 + 2));
        assertFalse(Play.colour("/l-1.png") == Play.rgb(220, 254));
        assertFalse(Play.colour("/l-2.png") == Play.rgb(8, 270));
        assertFalse(Play.colour("/num2") == Play.rgb(37, 308));
        // Progress 100 is half of the 200 a level needs, and 250 is half of the 500 a full gauge
        // holds.
        GameScreen.progress = 100;
        GameScreen.laserGauge = 250;
        MenuScreen.laserItems = 12;
        Play.tick(s, 1);
        assertEquals(Play.colour("/l-1.png"), Play.rgb(220, 254));
        assertEquals(Play.colour("/l-2.png"), Play.rgb(8, 270));
        assertEquals(Play.colour("/num2"), Play.rgb(37, 308));
    }

    @Test
    public void anActivatedSessionShowsTheHintAndThePrompt() throws Exception
    {
        GameScreen s = Play.start();
        Play.tick(s, 1);
        // With hintStart 181 s back the hint shows, and with promptStart 321 s back the prompt,
        // both at the screen middle, once the session is paid.
        assertFalse(Play.colour("/menu/tsdj") == Play.rgb(120, 160));
        GameConfig.session.setPaid(true);
        Play.tick(s, 1);
        Play.set(null, "hintStart", new Long(System.currentTimeMillis() - 181000));
        Play.tick(s, 1);
        assertEquals(Play.colour("/menu/tsdj"), Play.rgb(120, 160));
        Play.set(null, "promptStart", new Long(System.currentTimeMillis() - 321000));
        Play.tick(s, 1);
        assertEquals(Play.colour("/menu/dj"), Play.rgb(120, 160));
        // the right soft key opens the shop while the prompt shows
        Play.press(s, -7);
        assertTrue(s.inTransition);
    }

    /**
     * Searches by identity and returns -1 once the fish has left the list.
     */
    private static int indexOf(GameScreen s, Sprite fish)
    {
        for (int i = 0; i < s.fishes.size(); i++)
        {
            if (s.fishes.get(i) == fish)
            {
                return i;
            }
        }
        return -1;
    }
}
