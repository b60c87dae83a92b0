/**
 * Settings and shared state of the game: the screen size the layout is worked out for, the keys
 * held down, and the billing products.
 */
public final class GameConfig
{
    /**
     * The layout is worked out for portrait 240 by 320; the menus draw landscape into a buffer of
     * the swapped size, 320 by 240.
     */
    public static final int screenWidth = 240;
    public static final int screenHeight = 320;
    /**
     * Bits of the keys held down, set by MenuScreen.keyPressed and cleared on release or once a
     * key has been handled: 2 up, 4 down, 8 left, 0x10 right, 0x20 fire, 0x40 right soft key,
     * 0x80 left soft key, 0x1000 time item, 0x4000 laser item.
     */
    public static int keys;
    /**
     * Set by any key press and cleared by any release, even while another key is still held.
     */
    public static boolean continueKey;
    public static boolean demoMode;
    public static int mode;
    public static int loadProgress, loadTotal;
    public static int shotCount;
    /**
     * The full version, asked for when the trial ends, the double-score product, and the shop's
     * items.
     */
    public static Billing session = new Billing();
    public static Billing doubleScore = new Billing();
    public static Billing items = new Billing();
}
