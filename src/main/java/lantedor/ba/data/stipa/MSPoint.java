/*
 * Groups the STI results taken at one point and reduces them to per-band arrays and a six-slot
 * summary. Each reduction walks mResults and uses only the results whose UseForCalculations flag
 * is set, so toggling that flag changes every output. The band methods return seven-entry
 * DoubleArrays. GetAVG and GetDEL fill a SoundLevelResult with the slots 0 STI, 1 LAeq, 2 LCeq, 3
 * LAS, 4 error bits and 5 CIS. Stipa reads slots 0, 1, 2 and 5 of GetAVG to summarise across
 * points.
 */
package lantedor.ba.data.stipa;

import java.util.ArrayList;

import lantedor.ba.calculation.Averager;
import lantedor.ba.common.DoubleArray;
import lantedor.ba.data.BResult;
import lantedor.ba.data.SoundLevelResult;

public class MSPoint extends BResult{

    public ArrayList<StiResult> mResults = new ArrayList<>();
    public boolean isDone = false;
    public boolean isEnable = true;
    public String uLabel = "";
    public String dLabel = "";
    public double sourceCalibrationParam;
    public AmbientNoiseResult ambientNoise;


    /**
     * Per band, sums the modulation values of the used results, then divides by the number of
     * used results.
     */
    public DoubleArray GetAVGStiMf1() {
        double temp0[] = new double[7];
        for (int i = 0; i < 7; i++)
            temp0[i] = 0;
        int size = 0;

        for (StiResult rit : mResults) {
            if (rit.UseForCalculations) {
                size++;
                for (int i = 0; i < 7; i++)
                    temp0[i] = temp0[i] + rit.tMf1[i];
            }
        }
        // average value
        DoubleArray temp = new DoubleArray();
        for (int i = 0; i < 7; i++) {
            // With no used results each band gets -100 instead of a division by zero. For example,
            // two used results with band values 0.6 and 0.8 give 0.7.
            temp.Array[i] = size > 0 ? temp0[i] / size : -100;
        }
        temp.Size = 7;
        return temp;
    }

    /**
     * A band flag comes out true if any used result flags that band. With no used results, all
     * seven flags stay false.
     */
    public boolean[] GetAVGStiErr() {
        boolean temp[] = new boolean[7];
        for (int i = 0; i < 7; i++)
            temp[i] = false;

        for (StiResult rit : mResults) {
            if (rit.UseForCalculations)
                for (int i = 0; i < 7; i++) {
                    temp[i] = temp[i] | rit.tErr[i];
                }
        }
        return temp;
    }

    /**
     * Works like GetAVGStiMf1 but over tMf2, again giving -100 per band when no result is used.
     */
    public DoubleArray GetAVGStiMf2() {
        double temp0[] = new double[7];
        for (int i = 0; i < 7; i++)
            temp0[i] = 0;
        int size = 0;

        for (StiResult rit : mResults) {
            if (rit.UseForCalculations) {
                size++;
                for (int i = 0; i < 7; i++)
                    temp0[i] = temp0[i] + rit.tMf2[i];
            }
        }
        // average value
        DoubleArray temp = new DoubleArray();
        for (int i = 0; i < 7; i++) {
            temp.Array[i] = size > 0 ? temp0[i] / size : -100;
        }
        temp.Size = 7;
        return temp;
    }

    /**
     * Feeds each used result's per-band tLZeq into that band's own Averager and returns the seven
     * averages. Unlike the modulation averages, there is no size check here, so the empty case is
     * whatever the Averager yields.
     */
    public DoubleArray GetAVGStiLAZ() {
        Averager[] temp0 = new Averager[7];

        for (int i = 0; i < 7; i++)
            temp0[i] = new Averager();

        for (StiResult rit : mResults) {
            if (rit.UseForCalculations)
                for (int i = 0; i < 7; i++)
                    temp0[i].addValue(rit.tLZeq[i]);
        }

        DoubleArray temp = new DoubleArray();
        for (int i = 0; i < 7; i++)
            temp.Array[i] = temp0[i].avgValue();
        temp.Size = 7;
        return temp;
    }

    /**
     * Collects the same values as GetAVGStiLAZ, but each band reports its Averager's delta instead
     * of its average.
     */
    public DoubleArray GetDELTAStiLAZ() {

        Averager[] temp0 = new Averager[7];

        for (int i = 0; i < 7; i++)
            temp0[i] = new Averager();

        for (StiResult rit : mResults) {
            if (rit.UseForCalculations)
                for (int i = 0; i < 7; i++)
                    temp0[i].addValue(rit.tLZeq[i]);
        }

        DoubleArray temp = new DoubleArray();
        for (int i = 0; i < 7; i++)
            temp.Array[i] = temp0[i].delta();
        temp.Size = 7;
        return temp;
    }


    /**
     * The sound levels go through Averagers, while STI is averaged as a plain sum divided by the
     * number of used results.
     */
    public SoundLevelResult GetAVG() {
        SoundLevelResult temp = new SoundLevelResult();

        Averager LAeq_AVR = new Averager();
        Averager LAS_AVR = new Averager();
        Averager LCeq_AVR = new Averager();

        double STI_SUM = 0;
        int size = 0;

        int Error = 0;
        for (StiResult rit : mResults) {
            if (rit.UseForCalculations) {
                size++;
                LAeq_AVR.addValue(rit.LAeq);
                LAS_AVR.addValue(rit.LAS);
                LCeq_AVR.addValue(rit.LCeq);
                STI_SUM = STI_SUM + rit.STI;
                // Error codes are ORed together, so a bit set by any used result survives in slot
                // 4.
                Error = Error | rit.Error;
            }
        }

        // With no used results, the fresh result is returned without any slot set.
        if (size == 0) return temp;

        double STI_AVERAGED = STI_SUM / size;

        temp.SetVal(STI_AVERAGED, 0);
        temp.SetVal(LAeq_AVR.avgValue(), 1);
        temp.SetVal(LCeq_AVR.avgValue(), 2);
        temp.SetVal(LAS_AVR.avgValue(), 3);
        temp.SetVal(Error, 4);

        // Slot 0 first gets the raw mean, which is then replaced by the mean rounded to two
        // decimals. The 1e-10 nudge keeps a value stored just under a half step from rounding
        // down. For example, 0.6749 becomes 67.49, rounds to 67 and gives 0.67.
        double CIS = (Math.round(((STI_AVERAGED + 1e-10) * 100)) / (double) 100);

        temp.SetVal(CIS, 0);

        // CIS is log10 of the rounded STI plus one, rounded again to two decimals. For example,
        // STI 0.50 gives -0.30103 + 1 = 0.69897, stored as 0.70.
        CIS = (Math.log10(CIS)) + 1;
        CIS = (Math.round(((CIS + 1e-10) * 100)) / (double) 100);

        // CIS is stored only when above -1 and at most 1. An STI of 1.00 gives CIS 1, which is
        // stored; an STI of 0 gives a log far below -1, so it leaves slot 5 unset.
        if ((CIS > -1) && (CIS <= 1)) {
            temp.SetVal(CIS, 5);
        }

        return temp;
    }

    /**
     * Spread counterpart of GetAVG with the same slot layout. Slot 4 is fixed at -100, and slot 5
     * is the delta of each used result's own CIS rather than a value derived from the averaged
     * STI.
     */
    public SoundLevelResult GetDEL() {
        SoundLevelResult temp = new SoundLevelResult();

        Averager STI_AVR = new Averager();
        Averager LAeq_AVR = new Averager();
        Averager LCeq_AVR = new Averager();
        Averager LAS_AVR = new Averager();
        Averager CIS_AVR = new Averager();

        int size = 0;

        for (StiResult rit : mResults) {
            if (rit.UseForCalculations) {
                size++;
                LAeq_AVR.addValue(rit.LAeq);
                LAS_AVR.addValue(rit.LAS);
                LCeq_AVR.addValue(rit.LCeq);
                STI_AVR.addValue(rit.STI);
                // StiResult.CIS returns 0 for an STI of 0, so such a result adds 0 here rather
                // than the log of zero.
                CIS_AVR.addValue(rit.CIS());
            }
        }

        if (size == 0) return temp;

        temp.SetVal(STI_AVR.delta(), 0);
        temp.SetVal(LAeq_AVR.delta(), 1);
        temp.SetVal(LCeq_AVR.delta(), 2);
        temp.SetVal(LAS_AVR.delta(), 3);
        temp.SetVal(-100, 4);
        temp.SetVal(CIS_AVR.delta(), 5);

        return temp;
    }

}
