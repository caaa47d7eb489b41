/*
 * A fixed buffer of 32768 doubles with a public Size count starting at zero.
 */
package lantedor.ba.common;

public class DoubleArray
{
    private static final int maxSize = 1024 * 32;
    public double[] Array = new double[maxSize];
    public int Size = 0;
}
