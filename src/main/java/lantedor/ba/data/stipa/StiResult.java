/*
 * Holds one STI measurement with its sound levels, error code, indexes and seven-band arrays. It
 * derives CIS and a letter category from either STI or STIMeas. CIS and CISMeasure share one
 * formula, and CategorySti and CategoryStiMeas share the static Category.
 */
package lantedor.ba.data.stipa;

import lantedor.ba.data.SoundLevelResult;

public class StiResult extends SoundLevelResult {

    public double STIMeas;
    public double STI;
    public double LCeq;
    public double LAeq;
    public double LAS;
    public int Error;

    public int PointIndex;
    public int MeasurementIndex;

    public Double[] tLZeq;
    public Double[] tMf1;
    public Double[] tMf2;
    public boolean[] tErr;

    public double CIS() {

        // log10(0) is negative infinity, so zero short-circuits to 0. Otherwise STI 0.5 gives
        // log10(0.5) + 1 = 0.69897, rounded to 0.70.
        if (STI == 0) return 0;

        double CIS = (Math.log10(STI)) + 1;
        CIS = (Math.round(((CIS + 1e-10) * 100)) / (double) 100);
        return CIS;
    }

    public double CISMeasure(){
        // Same zero guard and rounding as CIS, applied to STIMeas.
        if (STIMeas == 0) return 0;

        double CIS = (Math.log10(STIMeas)) + 1;
        CIS = (Math.round(((CIS + 1e-10) * 100)) / (double) 100);
        return CIS;
    }

    public String CategorySti() {
        return Category(STI);
    }

    public String CategoryStiMeas(){
        return Category(STIMeas);
    }

    public static String Category(double sti) {
        String cat = "--";
        // The range check runs on the unrounded value, so 1.004 yields "--" even though it would
        // round to 1.00.
        if (sti > 1)
            return cat;
        if (sti < 0)
            return cat;

        // Thresholds step by 0.04 from 0.36 up to 0.76 and apply to the value rounded to two
        // decimals. For example, 0.757 rounds to 0.76 and gets "A+", 0.357 rounds to 0.36 and gets
        // "J", and anything below 0.36 gets "U".
        sti = (Math.round(((sti + 1e-10) * 100)) / (double) 100); // round

        if (sti >= 0.76)
            return "A+";
        if (sti >= 0.72)
            return "A";
        if (sti >= 0.68)
            return "B";
        if (sti >= 0.64)
            return "C";
        if (sti >= 0.6)
            return "D";
        if (sti >= 0.56)
            return "E";
        if (sti >= 0.52)
            return "F";
        if (sti >= 0.48)
            return "G";
        if (sti >= 0.44)
            return "H";
        if (sti >= 0.4)
            return "I";
        if (sti >= 0.36)
            return "J";

        return "U";
    }

    public StiResult() {
        STI = 0;
        tLZeq = new Double[7];
        tMf1 = new Double[7];
        tMf2 = new Double[7];
        tErr = new boolean[7];
        MeasurementIndex = PointIndex = 0;

        // Every band starts at -100 with no error flag, so a fresh result has no null entries in
        // its boxed band arrays.
        for (int i = 0; i < 7; i++) {
            tLZeq[i] = -100.0;
            tMf1[i] = -100.0;
            tMf2[i] = -100.0;
            tErr[i] = false;
        }
    }
}
