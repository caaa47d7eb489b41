package lantedor.ba.calculation;

/**
 * Collects values for one cell of a result table. avgValue is the energetic (level) mean
 * 10·log10 of the mean of 10^(L/10), delta the spread max - min and MinVal the smallest value.
 * With nothing collected, all three return exactly -100, the "no value" mark.
 */
public class Averager {

    private double energySum = 0;
    private double min = 0;
    private double max = 0;
    private int count = 0;

    /**
     * A value of -100 is the empty-cell marker of SoundLevelResult and is not counted. Callers pass
     * such cells unfiltered (BResult.GetAVG, Stipa.LAEQ), and Results.GetAVG averages over both
     * position slots even when only one was measured, so counting them would pull a mean about
     * 3 dB low and give a spread of 100 or more.
     */
    public void addValue(double v)
    {
        if (v == -100)
            return;

        energySum += Math.pow(10, v / 10);
        if (count == 0 || v < min)
            min = v;
        if (count == 0 || v > max)
            max = v;
        count++;
    }

    public double avgValue()
    {
        if (count == 0)
            return -100.0;
        return 10 * Math.log10(energySum / count);
    }

    public double delta()
    {
        if (count == 0)
            return -100.0;
        return max - min;
    }

    public double MinVal()
    {
        if (count == 0)
            return -100.0;
        return min;
    }
}
