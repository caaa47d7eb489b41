/*
 * Fills MSPoint.mResults with hand-made StiResult entries and checks what the averages read: -100
 * while the point is empty, results flagged UseForCalculations = false left out, and 1 for an STI
 * of 1.
 */
package lantedor.ba.data.stipa;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A STIPA point's averages, as the averaged STIPA table and the STI summary read them: only the
 * results used for calculations count.
 */
public class MSPointTest {

    /**
     * Same values in all 7 bands, so any band index reads them.
     */
    private static StiResult result(double sti, double mf1, double mf2) {
        StiResult r = new StiResult();
        r.STI = sti;
        for (int i = 0; i < 7; i++) {
            r.tMf1[i] = mf1;
            r.tMf2[i] = mf2;
        }
        return r;
    }

    @Test
    public void modulationAveragesLeaveOutExcludedResultsAndAnEmptyPointHasNoValue() {
        MSPoint point = new MSPoint();
        assertEquals(-100, point.GetAVGStiMf1().Array[0], 0);
        assertEquals(-100, point.GetAVGStiMf2().Array[6], 0);

        point.mResults.add(result(0.6, 0.8, 0.7));
        StiResult excluded = result(0.6, 0.4, 0.3);
        excluded.UseForCalculations = false;
        point.mResults.add(excluded);
        // Only the 0.8 entry counts; had the excluded 0.4 been averaged in, 0.6 would appear.
        assertEquals(0.8, point.GetAVGStiMf1().Array[3], 1e-9);
        assertEquals(0.7, point.GetAVGStiMf2().Array[3], 1e-9);
    }

    @Test
    public void stiOfOneGivesCisOfOne() {
        MSPoint point = new MSPoint();
        point.mResults.add(result(1.0, 0.9, 0.9));
        assertEquals(1.0, point.GetAVG().GetVal(0), 0);
        assertEquals(1.0, point.GetAVG().GetVal(5), 0);
    }
}
