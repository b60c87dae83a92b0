/**
 * Fixed-point numbers with 12 fraction bits: 4096 is 1.0. Twelve bits keep the sums of squares
 * of screen distances (up to 240 * 240 + 320 * 320) inside an int.
 */
public final class FixedMath
{
    private static final int FRACTION_BITS = 12;
    private static final int ONE = 1 << FRACTION_BITS;
    /**
     * pi in this format: 3.14159 * 4096 is about 12868.
     */
    public static final int piFixed = 12868;

    public static int toFixed(int n)
    {
        return n << FRACTION_BITS;
    }

    public static int toInt(int f)
    {
        return f >> FRACTION_BITS;
    }

    public static int add(int a, int b)
    {
        return a + b;
    }

    public static int multiply(int a, int b)
    {
        // The product carries 24 fraction bits, so it is formed in a long and shifted back: 1.5 *
        // 2.0 is 6144 * 8192 >> 12 = 12288.
        return (int) (((long) a * b) >> FRACTION_BITS);
    }

    public static int divide(int a, int b)
    {
        return (int) (((long) a << FRACTION_BITS) / b);
    }

    public static int sqrt(int f)
    {
        // sqrt(f / 4096) * 4096 equals sqrt(f * 4096), so sqrt of 4.0 (16384) gives 8192, that is
        // 2.0.
        return (int) Math.sqrt((double) f * ONE);
    }

    /**
     * The angle is in fixed-point radians.
     */
    public static int sinFixed(int angle)
    {
        return (int) (Math.sin((double) angle / ONE) * ONE);
    }

    public static int cosFixed(int angle)
    {
        return (int) (Math.cos((double) angle / ONE) * ONE);
    }
}
