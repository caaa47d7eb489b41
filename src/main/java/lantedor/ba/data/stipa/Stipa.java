/*
 * Summarises a list of measurement points into overall STI and CIS figures: average, minimum,
 * delta, standard deviation, and mean LAeq and LCeq. Each method walks pointsList, keeps only
 * points with isEnable set and reads slots of each point's MSPoint.GetAVG, which recomputes the
 * point's summary on every call. The STI and CIS methods also skip points whose checked slot
 * equals -100 or -122.88 and round each value to two decimals before using it. They return -100
 * when no point is left. The constructor seeds the list with one point.
 */
package lantedor.ba.data.stipa;

import java.util.ArrayList;

import lantedor.ba.calculation.Averager;

public class Stipa {
    public String uLabel;
    public String sLabel;
    public String ProjectLabel;
    public ArrayList<MSPoint> pointsList;
    public boolean CalibrationIsDone = false;
    public double RealSignal = -100;
    public double StipaSignal = -100;


    public Stipa() {

        pointsList = new ArrayList<>();
        pointsList.add(new MSPoint());
    }

    /**
     * Counts enabled points whether or not they hold usable STI data, and returns the count as a
     * double.
     */
    public double Points() {
        int count = 0;
        for (MSPoint pit : pointsList) {
            if (pit.isEnable)
                count++;
        }
        return count;
    }

    public double Aver() {
        double STI_SUM = 0;
        double STI_AVERAGE = 0;
        int size = 0;
        for (MSPoint pit : pointsList) {
            if (pit.isEnable) {
                // GetAVG is called up to three times per point here, and each call reruns the
                // whole reduction over that point's results.
                if ((-100 != pit.GetAVG().GetVal(0)) && (pit.GetAVG().GetVal(0) != -122.88))
                {
                    size++;
                    // Each point's STI is rounded before summing. For example, 0.614 and 0.627
                    // become 0.61 and 0.63, which sum to 1.24 and give a mean of 0.62.
                    STI_SUM = STI_SUM + (Math.round(((pit.GetAVG().GetVal(0) + 1e-10) * 100)) / (double) 100);
                }
            }
        }

        if (size == 0)
            return -100;

        STI_AVERAGE = STI_SUM / size;
        STI_AVERAGE = (Math.round(((STI_AVERAGE + 1e-10) * 100)) / (double) 100);
        return STI_AVERAGE;
    }

    /**
     * Derives CIS from the overall average instead of averaging per-point CIS values. Aver runs
     * twice, once for the -100 check and once for the value.
     */
    public double CIS() {
        if (Aver() == -100)
            return -100;
        double CIS = Aver();
        CIS = (Math.round(((CIS + 1e-10) * 100)) / (double) 100); // round
        // For example, an average of 0.62 gives log10(0.62) = -0.2076, plus one is 0.7924, rounded
        // to 0.79.
        CIS = (Math.log10(CIS)) + 1;
        CIS = (Math.round(((CIS + 1e-10) * 100)) / (double) 100);
       // A negative CIS is reported as -100. This happens for an average below 0.1, such as 0.05,
       // which gives -0.30. It also happens for an average of 0, whose log is negative infinity.
       // An average of exactly 0.1 gives 0 and is kept.
       if(CIS<0) return -100;
       return CIS;
    }


    /**
     * The filter checks the STI in slot 0, but the value collected is the CIS in slot 5. The
     * result is the Averager's MinVal over those rounded values.
     */
    public double CISmin() {
        Averager temp = new Averager();
        int size = 0;

        for (MSPoint pit : pointsList) {
            if (pit.isEnable) {
                if ((-100 != pit.GetAVG().GetVal(0)) && (pit.GetAVG().GetVal(0) != -122.88))
                {
                    size++;
                    double CIS = pit.GetAVG().GetVal(5);
                    CIS = (Math.round(((CIS + 1e-10) * 100)) / (double) 100); // round
                    temp.addValue(CIS);
                }
            }
        }
        if (size == 0)
            return -100;
        return temp.MinVal();
    }

    /**
     * Collects the rounded STI of each usable enabled point and returns the Averager's MinVal over
     * them.
     */
    public double STImin() {
        Averager temp = new Averager();
        int size = 0;

        for (MSPoint pit : pointsList) {
            if (pit.isEnable) {
                if ((-100 != pit.GetAVG().GetVal(0)) && (pit.GetAVG().GetVal(0) != -122.88))
                {
                    size++;
                    double STI = pit.GetAVG().GetVal(0);
                    STI = (Math.round(((STI + 1e-10) * 100)) / (double) 100); // round
                    temp.addValue(STI);
                }
            }
        }
        if (size == 0)
            return -100;
        return temp.MinVal();
    }

    /**
     * Collects the same rounded STI values as STImin and returns the Averager's delta over them.
     */
    public double Delta() {
        Averager temp = new Averager();
        int size = 0;

        for (MSPoint pit : pointsList) {
            if (pit.isEnable) {
                if ((-100 != pit.GetAVG().GetVal(0)) && (pit.GetAVG().GetVal(0) != -122.88))
                {
                    size++;
                    double STI = pit.GetAVG().GetVal(0);
                    STI = (Math.round(((STI + 1e-10) * 100)) / (double) 100); // round
                    temp.addValue(STI);
                }
            }
        }

        if (size == 0)
            return -100;

        return temp.delta();
    }

    /**
     * Like Delta but on slot 5, and here the -100 and -122.88 exclusion is checked on the CIS slot
     * itself.
     */
    public double DeltaCis() {
        Averager temp = new Averager();
        int size = 0;

        for (MSPoint pit : pointsList) {
            if (pit.isEnable) {
                if ((-100 != pit.GetAVG().GetVal(5)) && (pit.GetAVG().GetVal(5) != -122.88))
                {
                    size++;
                    double CIS = pit.GetAVG().GetVal(5);
                    CIS = (Math.round(((CIS + 1e-10) * 100)) / (double) 100); // round
                    temp.addValue(CIS);
                }
            }
        }

        if (size == 0)
            return -100;

        return temp.delta();
    }

    /**
     * Averages slot 2 of every enabled point with no exclusion check, so a point holding -100
     * still counts. Each value is rounded to one decimal first. For example, 72.346 becomes
     * 723.46, rounds to 723 and gives 72.3.
     */
    public double LCEQ() {
        Averager temp = new Averager();
        int size = 0;

        for (MSPoint pit : pointsList) {
            if (pit.isEnable) {
                size++;
                double LCeq = pit.GetAVG().GetVal(2);
                LCeq = (Math.round(((LCeq + 1e-10) * 10)) / (double) 10); // round
                temp.addValue(LCeq);
            }
        }

        if (size == 0)
            return -100;

        return temp.avgValue();
    }

    /**
     * Same as LCEQ but on slot 1, again without excluding any value.
     */
    public double LAEQ() {
        Averager temp = new Averager();
        int size = 0;

        for (MSPoint pit : pointsList) {
            if (pit.isEnable) {
                size++;
                double LAeq = pit.GetAVG().GetVal(1);
                LAeq = (Math.round(((LAeq + 1e-10) * 10)) / (double) 10); // round
                temp.addValue(LAeq);
            }
        }

        if (size == 0)
            return -100;

        return temp.avgValue();
    }

    /**
     * Population standard deviation, divided by size rather than size minus one, of the rounded
     * per-point STI values, itself rounded to two decimals. For example, 0.60 and 0.70 give a mean
     * of 0.65 and squared deviations of 0.0025 each. Their sum of 0.005 divided by 2 is 0.0025,
     * whose square root is 0.05.
     */
    public double Deviation() {
        double STI_SUM = 0;
        double STI_AVERAGE = 0;
        int size = 0;
        for (MSPoint pit : pointsList) {
            if (pit.isEnable) {
                if ((-100 != pit.GetAVG().GetVal(0)) && (pit.GetAVG().GetVal(0) != -122.88))
                {
                    size++;
                    STI_SUM = STI_SUM + (Math.round(((pit.GetAVG().GetVal(0) + 1e-10) * 100)) / (double) 100);
                }
            }
        }

        if (size == 0)
            return -100;

        // Unlike DeviationCIS, the mean used for the deviations is left unrounded.
        STI_AVERAGE = STI_SUM / size;
        // The sum is reused, so it must be cleared before the second pass adds squared deviations
        // over the same filtered points.
        STI_SUM = 0;

        for (MSPoint pit : pointsList) {
            if (pit.isEnable) {
                if ((-100 != pit.GetAVG().GetVal(0)) && (pit.GetAVG().GetVal(0) != -122.88))
                {
                    double sti = (Math.round(((pit.GetAVG().GetVal(0) + 1e-10) * 100)) / (double) 100);
                    STI_SUM = STI_SUM + ((sti - STI_AVERAGE) * (sti - STI_AVERAGE));
                }
            }
        }
        STI_SUM = STI_SUM / size;
        STI_SUM = Math.sqrt(STI_SUM);
        STI_SUM = (Math.round(((STI_SUM + 1e-10) * 100)) / (double) 100);

        return STI_SUM;
    }

    /**
     * Same deviation over slot 5, filtering on slot 5 as well. Here the mean is rounded to two
     * decimals before the squared deviations are taken.
     */
    public double DeviationCIS() {
        double STI_SUM = 0;
        double STI_AVERAGE = 0;
        int size = 0;

        for (MSPoint pit : pointsList) {
            if (pit.isEnable) {
                if ((-100 != pit.GetAVG().GetVal(5)) && (pit.GetAVG().GetVal(5) != -122.88)) {
                    size++;
                    STI_SUM = STI_SUM + (Math.round(((pit.GetAVG().GetVal(5) + 1e-10) * 100)) / (double) 100);
                }
            }
        }

        if (size == 0)
            return -100;

        STI_AVERAGE = STI_SUM / size;
        STI_AVERAGE = (Math.round(((STI_AVERAGE + 1e-10) * 100)) / (double) 100);
        STI_SUM = 0;

        for (MSPoint pit : pointsList) {
            if (pit.isEnable) {
                if ((-100 != pit.GetAVG().GetVal(5)) && (pit.GetAVG().GetVal(5) != -122.88))
                {
                    double sti = (Math.round(((pit.GetAVG().GetVal(5) + 1e-10) * 100)) / (double) 100);
                    STI_SUM = STI_SUM + ((sti - STI_AVERAGE) * (sti - STI_AVERAGE));
                }
            }
        }
        STI_SUM = STI_SUM / size;
        STI_SUM = Math.sqrt(STI_SUM);
        STI_SUM = (Math.round(((STI_SUM + 1e-10) * 100)) / (double) 100);

        return STI_SUM;
    }
}
