/*
 * Checks the start-up sequence of GameScreen: it stays in its loading state for ten painted
 * frames, then links itself as Sprite.screen, and after 25 more frames it plays an intro. The
 * intro flag must be clear after key -5 is held for one frame and 30 more frames are painted.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void loadsThenIntroThenPlay() throws Exception
    {
        Play.device();
        SoundManager.instance = new SoundManager();
        GameScreen s = new GameScreen();
        for (int i = 0; i < 10; i++)
        {
            assertTrue(s.loading);
            s.paintScene(Play.g);
        }
        assertFalse(s.loading);
        assertSame(s, Sprite.screen);
        for (int i = 0; i < 25; i++)
        {
            s.paintScene(Play.g);
        }
        assertTrue(((Boolean) Play.get(s, "introPlaying")).booleanValue());
        s.keyPressed(-5);
        s.paintScene(Play.g);
        s.keyReleased(-5);
        for (int i = 0; i < 30; i++)
        {
            s.paintScene(Play.g);
        }
        assertFalse(((Boolean) Play.get(s, "introPlaying")).booleanValue());
    }
}
