/*
 * Checks the building acoustics figures against formulas written out in the assertions. The first
 * test fills a Project, built through SystemData, with per-band levels and lets Excel compute the
 * R' table and the rating text. The second sets SoundTransLoss fields by hand and checks D, R and
 * Lmax for airborne, tapping-machine and rubber-ball measurements.
 */
package lantedor.ba.calculation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import lantedor.ba.data.Project;
import lantedor.ba.data.SoundLevelResult;
import lantedor.ba.data.SystemData;
import lantedor.ba.windows.SoundLevel.SoundLevelType;

public class SoundTransLossTest {

    private static double lg(double x)
    {
        return Math.log10(x);
    }

    /**
     * Writes v into every band from 0 to SoundLevelResult.Size - 1, so a test then only overwrites
     * the bands that are meant to differ.
     */
    private static void fill(SoundLevelResult r, double v)
    {
        for (int f = 0; f < SoundLevelResult.Size; f++)
            r.SetVal(v, f);
    }

    /** R' per band through Excel, as the task window's chart gets it. S = 10 m², V = 25 m². */
    @Test
    public void excelGivesApparentReductionIndexWithBackgroundCorrection()
    {
        SystemData sd = new SystemData();
        Project p = sd.GetProjObject("Object").GetProject(sd, "Task", Project.TaskType.STL.GetFullName(),
                Project.Norm.ISO140.GetFullName(), "guid");
        fill(p.CreateSoundLevelResult(SoundLevelType.Source, 0, 0), 90);
        fill(p.CreateSoundLevelResult(SoundLevelType.Receiving, 0, 0), 50);
        SoundLevelResult rt = p.CreateSoundLevelResult(SoundLevelType.ReverberationTime, 0, 0);
        fill(rt, 1.0);
        // Band 12 gets -100, which the assertion below treats as no reverberation time, expecting
        // 0.5 s in its place.
        rt.SetVal(-100, 12);
        SoundLevelResult bg = p.CreateSoundLevelResult(SoundLevelType.Background, 0, 0);
        // Only bands 5 and 6 get a background: 42 dB lies 8 dB under the 50 dB receiving level and
        // 47 dB only 3 dB under.
        bg.SetVal(42, 5);
        bg.SetVal(47, 6);
        Excel excel = new Excel(null, "", Project.Norm.ISO140.GetFullName(), Project.TaskType.STL.GetFullName(), true);

        double[] r = excel.CalculateRTable(p, true);
        // A = 0.16 · 25 / 1.0 = 4 m², so an uncorrected band gives 40 + 10·lg(10/4) ≈ 43.98 dB.
        double a = 0.16 * 25 / 1.0;
        assertEquals(90 - 50 + 10 * lg(10 / a), r[10], 1e-9);
        // no reverberation time: T = 0.5 s
        assertEquals(90 - 50 + 10 * lg(10 / (0.16 * 25 / 0.5)), r[12], 1e-9);
        // background 8 dB below: energetic subtraction; 3 dB below: 1.3 dB
        assertEquals(90 - 10 * lg(Math.pow(10, 5.0) - Math.pow(10, 4.2)) + 10 * lg(10 / a), r[5], 1e-9);
        // Band 5 used 10·lg(10^5 − 10^4.2) ≈ 49.25 dB in place of 50, while band 6 uses 50 − 1.3 =
        // 48.7 dB.
        assertEquals(90 - (50 - 1.3) + 10 * lg(10 / a), r[6], 1e-9);

        // a band without receiving level: no table, no rating
        p.GetSoundLevel(0, 0, 0, SoundLevelType.Receiving).SetVal(-100, 8);
        assertNull(excel.CalculateRTable(p, true));
        assertEquals("-- (--; --)dB", excel.CalculateResult(p, false));
    }

    @Test
    public void standardizedDifferenceAndImpactLevels()
    {
        // ISO 16283, two loudspeaker positions: energetic means of L1 and L2
        SoundTransLoss stl = new SoundTransLoss(2, Project.TaskType.STL, Project.Norm.ISO16283);
        stl.Volume = 50;
        stl.RT = 1.0;
        stl.LSource[0] = 90;
        stl.LSource[1] = 92;
        stl.LReceiv[0] = 50;
        stl.LReceiv[1] = 50;
        // 10·lg((10^9 + 10^9.2)/2) ≈ 91.11 dB, so D ≈ 91.11 − 50 + 3.01 = 44.12 dB; the indexed
        // call below takes position 1 alone, giving 45.01 dB.
        double l1 = 10 * lg((Math.pow(10, 9.0) + Math.pow(10, 9.2)) / 2);
        assertEquals(l1 - 50 + 10 * lg(1.0 / 0.5), stl.DCalculation(), 1e-9);
        assertEquals(92 - 50 + 10 * lg(1.0 / 0.5), stl.DCalculation(1), 1e-9);

        // tapping machine, A = 0.16 * 50 / 1 = 8 m²; airborne part 8 dB below Li is removed
        SoundTransLoss imp = new SoundTransLoss(1, Project.TaskType.Imp, Project.Norm.ISO140);
        imp.Volume = 50;
        imp.RT = 1.0;
        imp.LReceiv[0] = 60;
        // R normalizes Li to 10 m² absorption, 60 + 10·lg(0.8) ≈ 59.03 dB, while D standardizes to
        // 0.5 s, 60 − 3.01 ≈ 56.99 dB.
        assertEquals(60 + 10 * lg(8 / 10.0), imp.RCalculation(), 1e-9);
        assertEquals(60 - 10 * lg(1.0 / 0.5), imp.DCalculation(), 1e-9);
        imp.Contribution[0] = 52;
        // Removing 52 dB from 60 dB energetically leaves 10·lg(10^6 − 10^5.2) ≈ 59.25 dB, so D
        // falls to about 56.24 dB.
        double li = 10 * lg(Math.pow(10, 6.0) - Math.pow(10, 5.2));
        assertEquals(li - 10 * lg(1.0 / 0.5), imp.DCalculation(), 1e-9);

        // rubber ball: Li,Fmax standardized to T0 = 0.5 s and V0 = 50 m³
        SoundTransLoss rub = new SoundTransLoss(1, Project.TaskType.ImpRub, Project.Norm.ISO16283);
        rub.Volume = 100;
        rub.RT = 1.0;
        rub.LReceivMax[0] = 70;
        // With T = 1 s and V = 100 m³ the two corrections, −3.01 and +3.01 dB, cancel, so Lmax
        // equals 70 dB.
        assertEquals(70 - 10 * lg(1.0 / 0.5) + 10 * lg(100 / 50.0), rub.Lmax(), 1e-9);
    }
}
