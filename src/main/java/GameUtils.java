import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class GameUtils
{
    private static final Random random = new Random();
    /**
     * Characters that split drops from the text, so lines of a file saved with CR LF read alike.
     */
    public static final String splitChars = "\r";
    /**
     * sin(i * 10 degrees) for i = 0..18 in FixedMath's format shifted right by 2: entries 0..9
     * rise to 1024, entries 9..18 fall back to 0.
     */
    public static final int[] angleTable = {0, 178, 350, 512, 658, 784, 887, 962, 1008, 1024, 1008, 962, 887, 784, 658, 512, 350, 178, 0};

    /**
     * 0 .. n - 1.
     */
    public static int randomBelow(int n)
    {
        return random.nextInt(n);
    }

    /**
     * a .. b, both ends included.
     */
    public static int randomRange(int a, int b)
    {
        // b - a + 1 must be positive: randomRange(3, 5) draws 0..2 and gives 3..5, while b < a
        // makes nextInt throw IllegalArgumentException.
        return a + randomBelow(b - a + 1);
    }

    /**
     * -n .. n.
     */
    public static int randomSigned(int n)
    {
        return randomRange(-n, n);
    }

    public static int abs(int n)
    {
        return n < 0 ? -n : n;
    }

    /**
     * Whether the rectangles (x, y, w, h) and (x2, y2, w2, h2) overlap.
     */
    public static boolean intersects(int x, int y, int w, int h, int x2, int y2, int w2, int h2)
    {
        // The comparisons are strict, so rectangles that only touch along an edge do not overlap.
        return x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h;
    }

    /**
     * Adds ".png" where the name has none; null where the resource is missing.
     */
    public static Image loadImage(String path)
    {
        if (!path.endsWith(".png"))
        {
            path = new StringBuffer().append(path).append(".png").toString();
        }
        try
        {
            // A leading slash, as in "/bg0", makes the path absolute in the jar.
            InputStream in = "".getClass().getResourceAsStream(path);
            Image image = Image.createImage(in);
            in.close();
            return image;
        }
        catch (Exception e)
        {
            // Any failure to open or decode the image gives null, which callers must check.
            return null;
        }
    }

    /**
     * The pieces of text between delimiters, at most max of them, without the characters in
     * dropChars.
     */
    public static String[] split(String text, int max, String dropChars, char delimiter)
    {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        // One step past the end acts as a last delimiter, so the final piece is kept: "a,b" gives
        // {"a", "b"}, "a," gives {"a", ""} and "" gives {""}.
        for (int i = 0; i <= text.length() && lines.size() < max; i++)
        {
            char c = i < text.length() ? text.charAt(i) : delimiter;
            if (c == delimiter)
            {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            else if (dropChars.indexOf(c) < 0)
            {
                line.append(c);
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
