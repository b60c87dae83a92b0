/*
 * Exercises the game's rules through a started GameScreen, using the Play helper to start a game,
 * advance ticks, press keys and read or set members by name. The tests cover loaded tables and
 * sprite data, the FixedMath routines, how far the aim can turn and which cannon frame each limit
 * shows, and how fish that share a group slot turn together.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules play rests on: the tables and frame data it loads, fixed-point math, the aim's
 * limits and buckets, and the group slots.
 */
public class RulesTest
{
    @Test
    public void rateTableAndFishCapsLoadFromTheirFiles() throws Exception
    {
        GameScreen s = Play.start();
        assertEquals(6000, s.rates[0][0]);
        assertEquals(1250, s.rates[3][5]);
        assertEquals(818, s.rates[6][10]);
        // The cap table is read by member name because the test has no other access to it; eleven
        // entries run from index 0 to 10.
        int[] caps = (int[]) Play.get(s, "maxPerType");
        assertEquals(11, caps.length);
        assertEquals(20, caps[0]);
        assertEquals(1, caps[10]);
    }

    @Test
    public void frameDataLoadsWithMirroredRects() throws Exception
    {
        Play.start();
        SpriteData fish = (SpriteData) Sprite.resourceCache[Sprite.FISHES[9][1]];
        assertEquals(10, fish.frameCounts.length);
        assertEquals(1, fish.partLists.length);
        assertEquals(68, fish.parts[3]);
        assertEquals(-34, fish.rects2[0][0]);
        assertEquals(22, fish.rects2[0][3]);
        // Mirroring about x=0 makes the flipped rect's first value the negation of the original's
        // third value, so the third value acts as the opposite edge.
        assertEquals(-fish.rects2[0][2], fish.rects2Flipped[0][0]);
        assertEquals(3, ((SpriteData) Sprite.resourceCache[Sprite.SHIELD[1]]).animData.length);
        assertEquals(11, ((SpriteData) Sprite.resourceCache[Sprite.CANNONS[7][1]]).animData.length);
    }

    @Test
    public void fixedPointMath()
    {
        // 240 and 320 form a 3-4-5 triangle scaled by 80, so the root of 57600 + 102400 = 160000
        // comes back as 400 once converted.
        int d = FixedMath.sqrt(FixedMath.add(FixedMath.multiply(FixedMath.toFixed(240), FixedMath.toFixed(240)), FixedMath.multiply(FixedMath.toFixed(320), FixedMath.toFixed(320))));
        assertEquals(400, FixedMath.toInt(d));
        // Three quarters in fixed point must equal the plain integer quotient of fixed 3 by 4.
        assertEquals(FixedMath.toFixed(3) / 4, FixedMath.divide(FixedMath.toFixed(3), FixedMath.toFixed(4)));
        int right = FixedMath.divide(FixedMath.piFixed, FixedMath.toFixed(2));
        // Sine of pi/2 coming back as 4096 shows that fixed-point one is 4096; the tolerance of 2
        // allows for rounding.
        assertEquals(4096, FixedMath.sinFixed(right), 2);
        assertEquals(0, FixedMath.cosFixed(right), 2);
        assertEquals(-4096, FixedMath.cosFixed(FixedMath.piFixed), 2);
        // Fixed -3 halved is -1.5, and toInt must give -2, so it rounds down rather than toward
        // zero.
        assertEquals(-2, FixedMath.toInt(FixedMath.toFixed(-3) / 2));
    }

    @Test
    public void aimStopsAtItsLimitsInFrontOfTheCannon() throws Exception
    {
        GameScreen s = Play.start();
        s.keyPressed(-1);
        Play.tick(s, 100);
        s.keyReleased(-1);
        // The limits are 14 and 166, which add up to 180 and so sit symmetric about 90.
        assertEquals(14, ((Integer) Play.get(s, "aimAngle")).intValue());
        assertTrue(s.aimX >= 38 && s.aimY >= 0);
        Play.press(s, -5);
        assertEquals(10, ((Sprite) Play.get(s, "cannon")).currentAnimation());
        // aimed up, the ball opens into a net near the top edge
        Sprite ball = (Sprite) s.bullets.get(0);
        // The ball counts as a net once its type leaves 0; the 40-tick bound stops the loop if it
        // never does.
        for (int t = 0; t < 40 && ball.type == 0; t++)
        {
            Play.tick(s, 1);
        }
        assertEquals(1, ball.type);
        assertTrue(ball.posY < 20 + 14);
        s.keyPressed(-2);
        Play.tick(s, 100);
        s.keyReleased(-2);
        assertEquals(166, ((Integer) Play.get(s, "aimAngle")).intValue());
        assertTrue(s.aimX >= 38 && s.aimY <= GameConfig.screenHeight);
        Play.press(s, -5);
        assertEquals(0, ((Sprite) Play.get(s, "cannon")).currentAnimation());
    }

    @Test
    public void aGroupSharesItsSlotAndTurnsTogether() throws Exception
    {
        GameScreen s = Play.start();
        // Slot 0 is treated as no group, since only a fish with slot > 0 is picked.
        Play.set(s, "maxFish", new Integer(60));
        Sprite first = null, second = null;
        for (int t = 0; t < 500 && second == null; t++)
        {
            Play.tick(s, 1);
            for (int i = 0; i < s.fishes.size() && second == null; i++)
            {
                Sprite fish = (Sprite) s.fishes.get(i);
                if (first == null && fish.slot > 0)
                {
                    first = fish;
                }
                else if (first != null && fish != first && fish.slot == first.slot)
                {
                    second = fish;
                }
            }
        }
        assertTrue(s.slotUsed[first.slot]);
        Play.set(s, "maxFish", new Integer(-1));
        // Positions are held scaled by 1024 (<<10), which puts both fish on the same point,
        // 120,160.
        first.posX = second.posX = 120 << 10;
        first.posY = second.posY = 160 << 10;
        // The first fish is due to turn at once and the second is not, so any turn the second
        // makes must come from its shared slot.
        Play.field(Sprite.class, "turnTimer").set(first, new Integer(0));
        Play.field(Sprite.class, "turnTimer").set(second, new Integer(50));
        Play.tick(s, 2);
        assertTrue(s.slotLocked[first.slot] || ((Boolean) Play.field(Sprite.class, "turning").get(first)).booleanValue());
        // The second fish's target must match the slot's shared target even though its own timer
        // has not run out.
        assertEquals(s.slotTargets[first.slot], ((Integer) Play.field(Sprite.class, "targetDirection").get(second)).intValue());
    }
}
