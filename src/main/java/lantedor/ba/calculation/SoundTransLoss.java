package lantedor.ba.calculation;

import lantedor.ba.data.Project;

/**
 * Sound insulation of one third-octave band (ISO 140-4/-5/-7, ISO 16283-1/-2/-3). Excel sets the
 * inputs, then Background, then calls ACalculation before RCalculation or DCalculation. Every
 * input starts at -100, "no value", and every result is -100 when the band lacks what it needs.
 *
 * RCalculation gives R' (STL), R'45 (Fac, with Correction -1.5) or L'n (Imp); DCalculation gives
 * DnT (STL, Fac) or L'nT (Imp). Rubber-ball tasks (ImpRub) have only Lmax.
 */
class SoundTransLoss {

    /** Reference reverberation time T0 for DnT and L'nT, in s. */
    private static final double T0 = 0.5;
    /** Reference absorption area A0 for L'n, in m². */
    private static final double A0 = 10;
    /** Reference volume for the rubber-ball Lmax, in m³. */
    private static final double V0 = 50;

    private static final double[] ISO717_1 = { 33, 36, 39, 42, 45, 48, 51, 52, 53, 54, 55, 56, 56, 56, 56, 56 };
    private static final double[] ISO717_2 = { 62, 62, 62, 62, 62, 62, 61, 60, 59, 58, 57, 54, 51, 48, 45, 42 };

    double Volume = 0;
    double Area = 0;
    double Correction = 0;
    double RT = -100;
    double Background = -100;

    double[] LSource;
    double[] LReceiv;
    double[] LReceivMax;
    double[] Contribution;

    private Project.TaskType type;
    private Project.Norm norm;

    SoundTransLoss(int positions, Project.TaskType type, Project.Norm norm)
    {
        this.type = type;
        this.norm = norm;
        LSource = empty(positions);
        LReceiv = empty(positions);
        LReceivMax = empty(positions);
        Contribution = empty(positions);
    }

    private static double[] empty(int size)
    {
        double[] array = new double[size];
        for (int i = 0; i < size; i++)
            array[i] = -100;
        return array;
    }

    /**
     * Equivalent absorption area of the receiving room, A = 0.16·V/T (Sabine), or -100 without a
     * volume. R and D compute from the current fields themselves, so nothing is cached here.
     */
    double ACalculation()
    {
        if (Volume <= 0)
            return -100;
        return 0.16 * Volume / reverberationTime();
    }

    /** R' = D + 10·lg(S/A) + Correction, or L'n = Li + 10·lg(A/A0) for impact. */
    double RCalculation()
    {
        return rFrom(level(-1));
    }

    double RCalculation(int pos)
    {
        return rFrom(level(pos));
    }

    /** DnT = D + 10·lg(T/T0), or L'nT = Li - 10·lg(T/T0) for impact. */
    double DCalculation()
    {
        return dFrom(level(-1));
    }

    double DCalculation(int pos)
    {
        return dFrom(level(pos));
    }

    /**
     * Rubber ball: the mean maximum level Li,Fmax of the positions, energetically averaged and
     * standardized to the reference reverberation time and volume (ISO 16283-2):
     * Li,Fmax - 10·lg(T/T0) + 10·lg(V/V0). No background correction: this is a peak level, and the
     * report path never sets Background, so screen and report agree.
     */
    double Lmax()
    {
        if (Volume <= 0 || LReceivMax.length == 0)
            return -100;
        Averager averager = new Averager();
        for (double l : LReceivMax) {
            if (l == -100)
                return -100;
            averager.addValue(l);
        }
        return averager.avgValue() - 10 * Math.log10(reverberationTime() / T0) + 10 * Math.log10(Volume / V0);
    }

    /**
     * ISO 717-1 (airborne, facade) or ISO 717-2 (impact) curve for 100 Hz ... 3150 Hz; entry f
     * belongs to band f + 3.
     */
    double[] referenceValues()
    {
        return isImpact() ? ISO717_2.clone() : ISO717_1.clone();
    }

    private boolean isImpact()
    {
        return type == Project.TaskType.Imp || type == Project.TaskType.ImpRub;
    }

    /** Without a measured reverberation time 0.5 s is used, as the task warning announces. */
    private double reverberationTime()
    {
        return RT > 0 ? RT : 0.5;
    }

    private double rFrom(double level)
    {
        double a = ACalculation();
        if (level == -100 || a == -100)
            return -100;
        if (isImpact())
            return level + 10 * Math.log10(a / A0);
        if (Area <= 0)
            return -100;
        return level + 10 * Math.log10(Area / a) + Correction;
    }

    private double dFrom(double level)
    {
        if (level == -100)
            return -100;
        double t = 10 * Math.log10(reverberationTime() / T0);
        // Facade D keeps the DnT form: Correction belongs to the R'45 formula only.
        return isImpact() ? level - t : level + t;
    }

    /**
     * The level difference L1 - L2 (airborne) or the level Li (impact) of position pos, or, for
     * pos -1, of all positions. A position without data makes the band -100. Across positions
     * ISO 140 UK takes the arithmetic mean of the per-position values, like the report's D row;
     * the other norms take the energetic means of L1 and L2 (for ISO 140 and GB/T 19889 the
     * positions hold the same average anyway). Rubber-ball tasks have no R or D.
     */
    private double level(int pos)
    {
        if (type == Project.TaskType.ImpRub || LReceiv.length == 0)
            return -100;
        if (pos >= 0)
            return positionLevel(pos);

        if (norm == Project.Norm.ISO140UK) {
            double sum = 0;
            for (int p = 0; p < LReceiv.length; p++) {
                double v = positionLevel(p);
                if (v == -100)
                    return -100;
                sum += v;
            }
            return sum / LReceiv.length;
        }

        Averager source = new Averager();
        Averager receiving = new Averager();
        for (int p = 0; p < LReceiv.length; p++) {
            if (positionLevel(p) == -100)
                return -100;
            source.addValue(LSource[p]);
            receiving.addValue(receivingLevel(p));
        }
        return isImpact() ? receiving.avgValue() : source.avgValue() - receiving.avgValue();
    }

    private double positionLevel(int pos)
    {
        double l2 = receivingLevel(pos);
        if (l2 == -100)
            return -100;
        if (isImpact())
            return l2;
        if (LSource[pos] == -100)
            return -100;
        return LSource[pos] - l2;
    }

    /**
     * L2 (Li) corrected first for the background and then, for impact tasks, for the airborne part
     * of the tapping machine that Excel found for the position (Contribution, set only where it
     * lies less than 10 dB below L2). Both are removed the same way.
     */
    private double receivingLevel(int pos)
    {
        if (LReceiv[pos] == -100)
            return -100;
        return subtract(subtract(LReceiv[pos], Background), Contribution[pos]);
    }

    /**
     * Removes an extraneous level from a measured one as ISO 140-4 / ISO 16283-1 do for
     * background: no correction from 10 dB difference up, energetic subtraction above 6 dB, and
     * the 1.3 dB of a 6 dB difference below that. -100 means nothing to remove.
     */
    private static double subtract(double level, double extraneous)
    {
        if (extraneous == -100)
            return level;
        double difference = level - extraneous;
        if (difference >= 10)
            return level;
        if (difference <= 6)
            return level - 1.3;
        return 10 * Math.log10(Math.pow(10, level / 10) - Math.pow(10, extraneous / 10));
    }
}
