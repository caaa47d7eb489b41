// Stand-in for the sound level meter, not the device: the seeded signal model behind its
// measured numbers (band levels per 100 ms frame, reverberation times, STIPA modulation).
package lantedor.ba.host;

import java.util.Random;

/**
 * One-third-octave bands 20 Hz to 20 kHz (31 bands, index 17 = 1 kHz). Every number the stand-in
 * reports comes from here: a scene gives base levels, a per-meter random walk and frame noise
 * are added per 100 ms frame.
 */
final class Signal {

    static final int BANDS = 31;
    static final double[] A = new double[BANDS];
    static final double[] C = new double[BANDS];
    static final double[] Z = new double[BANDS];

    /** Octave centres 125 Hz .. 8 kHz as band indexes, and the two STIPA modulation frequencies. */
    static final int[] OCT7 = {8, 11, 14, 17, 20, 23, 26};
    static final String[] NOMINAL = ("20 25 31.5 40 50 63 80 100 125 160 200 250 315 400 500 630 800 1k 1.25k"
            + " 1.6k 2k 2.5k 3.15k 4k 5k 6.3k 8k 10k 12.5k 16k 20k").split(" ");
    static final double[][] MOD = {{1.6, 8}, {1, 5}, {0.63, 3.15}, {2, 10}, {1.25, 6.25}, {0.8, 4}, {2.5, 12.5}};
    private static final double[] ALPHA = {0.085, 0.127, 0.230, 0.233, 0.309, 0.224, 0.173};
    private static final double[] BETA = {0.085, 0.078, 0.065, 0.011, 0.047, 0.095};

    static {
        for (int i = 0; i < BANDS; i++) {
            double f2 = freq(i) * freq(i), k = 12194.0 * 12194.0;
            double ra = k * f2 * f2 / ((f2 + 20.6 * 20.6) * Math.sqrt((f2 + 107.7 * 107.7) * (f2 + 737.9 * 737.9)) * (f2 + k));
            double rc = k * f2 / ((f2 + 20.6 * 20.6) * (f2 + k));
            A[i] = 20 * Math.log10(ra) + 2.0;
            C[i] = 20 * Math.log10(rc) + 0.06;
        }
    }

    static double freq(int band) {
        return 1000 * Math.pow(10, (band - 17) / 10.0);
    }

    static double octaves(int band, double hz) {
        return Math.log(freq(band) / hz) / Math.log(2);
    }

    /** Base level of one band for a scene, dB. */
    static double base(Meter.Scene s, int i) {
        switch (s) {
            case SOURCE:
                return 88 - 1.5 * Math.max(0, Math.abs(octaves(i, 700)) - 3);
            case RECEIVING:
                double r = Math.min(70, Math.max(15, 30 + 5 * octaves(i, 100)));
                return add(base(Meter.Scene.SOURCE, i) - r, base(Meter.Scene.BACKGROUND, i));
            case IMPACT:
                return add(68 - 2 * octaves(i, 50), base(Meter.Scene.BACKGROUND, i));
            case STIPA:
                return add(speech(i), base(Meter.Scene.BACKGROUND, i));
            case CALIBRATION:
                return i == 17 ? 94 : base(Meter.Scene.BACKGROUND, i);
            default:
                return 35 - 10 * Math.log10(freq(i) / 50);
        }
    }

    /** Speech-shaped STIPA test signal, about 68 dBA in total. */
    static double speech(int i) {
        double l = 58 - 2.5 * Math.abs(octaves(i, 500));
        return freq(i) < 100 || freq(i) > 10000 ? l - 10 : l;
    }

    static double add(double a, double b) {
        return 10 * Math.log10(Math.pow(10, a / 10) + Math.pow(10, b / 10));
    }

    /** Energetic sum of bands lo..hi with a weighting (A, C or Z). */
    static double sum(double[] l, double[] w, int lo, int hi) {
        double e = 0;
        for (int i = lo; i <= hi; i++) e += Math.pow(10, (l[i] + w[i]) / 10);
        return 10 * Math.log10(e);
    }

    static double sum(double[] l, double[] w) {
        return sum(l, w, 0, BANDS - 1);
    }

    private final Random rnd;
    private final double[] walk = new double[BANDS];

    Signal(long seed) {
        rnd = new Random(seed);
    }

    /** Next 100 ms frame: base + slow walk (within 1 dB) + frame noise, kept in 1..140 dB. */
    double[] frame(double[] base) {
        double[] l = new double[BANDS];
        for (int i = 0; i < BANDS; i++) {
            walk[i] = Math.max(-1, Math.min(1, walk[i] + rnd.nextGaussian() * 0.1));
            l[i] = Math.max(1, Math.min(140, base[i] + walk[i] + rnd.nextGaussian() * 0.5));
        }
        return l;
    }

    /** Room reverberation time of a band: 1.2 s at 50 Hz falling to 0.4 s at 10 kHz, seeded. */
    static double reverb(long seed, int band) {
        double t = 1.2 - 0.8 * Math.log(freq(band) / 50) / Math.log(200);
        return Math.max(0.4, Math.min(1.2, t)) * (1 + 0.08 * new Random(seed * 31 + band).nextGaussian());
    }

    /** Modulation transfer of a room with reverberation time t and signal-to-noise ratio snr. */
    static double m(double f, double t, double snr) {
        double x = 2 * Math.PI * f * t / 13.8;
        return 1 / Math.sqrt(1 + x * x) / (1 + Math.pow(10, -snr / 10));
    }

    /** STI from the 7 x 2 modulation indexes (IEC 60268-16, male weighting). */
    static double sti(double[][] m) {
        double[] mti = new double[7];
        for (int k = 0; k < 7; k++) {
            for (double v : m[k]) {
                double snr = 10 * Math.log10(v / (1 - v));
                mti[k] += (Math.max(-15, Math.min(15, snr)) + 15) / 30 / 2;
            }
        }
        double s = 0;
        for (int k = 0; k < 7; k++) s += ALPHA[k] * mti[k];
        for (int k = 0; k < 6; k++) s -= BETA[k] * Math.sqrt(mti[k] * mti[k + 1]);
        return Math.max(0, Math.min(1, s));
    }
}
