/*
 * Starts the app before each test and waits until the base holds the example wall task. Reports
 * are then produced either by clicking Report in a task window or by calling Excel.FillFile
 * directly through fill. Both paths end in awaitView, which takes the VIEW intent the activity
 * starts and checks that it names the expected file. report then reopens the workbook with Apache
 * POI, recomputes its formulas and flattens the first sheet into strings, in which the tests look
 * for expected lines. Several tests add new tasks to the example object, fill their measurement
 * tables and mark them done before the report is made.
 */
package lantedor.ba.calculation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ViewAnimator;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import lantedor.ba.AssManager;
import lantedor.ba.HomeActivity;
import lantedor.ba.R;
import lantedor.ba.common.Labels;
import lantedor.ba.data.Project;
import lantedor.ba.data.SoundLevelResult;
import lantedor.ba.data.stipa.StiResult;
import lantedor.ba.host.Host;
import lantedor.ba.windows.SoundLevel.SoundLevelType;

/**
 * Report job: Excel.FillFile fills the template of the task's report type, and the first sheet of
 * the saved workbook shows the task and the rating that the template computes.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    /** The two example tasks of DataBase.dat. */
    private static final String WALL = "4dfeb409-07e7-4a17-841c-a3b6d35b9239";
    private static final String FLOOR = "868f6e2f-0f3e-4d3c-a841-251be1bdbdd3";

    private HomeActivity activity;
    /**
     * The static aManager of HomeActivity, read by reflection; it gives access to the base holding
     * the projects.
     */
    private AssManager manager;

    @Before
    public void startApp() throws Exception {
        activity = (HomeActivity) Host.start();
        manager = ReflectionHelpers.getStaticField(HomeActivity.class, "aManager");
        // The tests read projects only after this wait sees the wall task in the base, for up to
        // 15 s.
        Host.await(() -> manager.mBase() != null && manager.mBase().GetProject(WALL) != null, 15000);
    }

    @After
    public void stopApp() throws Exception {
        Host.stop();
    }

    private File output(Project p, String ext) {
        // The file name is the task name with slashes and dots turned into underscores, plus ext;
        // for example, Party wall 2.03 / 2.04 becomes Party wall 2_03 _ 2_04.xlsx in the working
        // folder.
        return new File(activity.GetWorkingFolder(), p.GetTaskName().replace("/", "_").replace(".", "_") + ext);
    }

    /** Display: the report is written and opened in a viewer. */
    private File fill(Project p, boolean useR, boolean macro) {
        // Both flags are set before FillFile; the floor tests show useR choosing between the
        // normalized and the standardized impact report.
        activity.myParameters.useR = useR;
        activity.myParameters.excelWithMacro = macro;
        new Excel(activity, activity.GetWorkingFolder(), p.GetNormFullName(), p.GetTypeFullName(), macro).FillFile(manager, p, false);
        // macro decides the extension the file is expected under: .xlsm for a macro workbook,
        // .xlsx otherwise.
        return awaitView(activity, output(p, macro ? ".xlsm" : ".xlsx"), 15000);
    }

    /** Waits until the activity opens the report in a viewer through the app's file provider. */
    public static File awaitView(Activity activity, File report, long timeoutMs) {
        Intent[] view = new Intent[1];
        // Each poll takes one intent off the shadow's queue, so intents other than ACTION_VIEW are
        // skipped until a VIEW intent appears or the timeout ends.
        Host.await(() -> (view[0] = shadowOf(activity).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(view[0].getAction()), timeoutMs);
        // The content URI must use the app's provider authority and end with the report's file
        // name.
        assertEquals("lantedor.ba.provider", view[0].getData().getAuthority());
        assertEquals(report.getName(), view[0].getData().getLastPathSegment());
        return report;
    }

    /** The first sheet, recalculated, one string per row: the non-empty cells joined by "|". */
    public static List<String> report(File file, XSSFWorkbookType type) throws Exception {
        List<String> rows = new ArrayList<>();
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(file))) {
            // The saved workbook kind, XLSX or XLSM, must match the one expected.
            assertEquals(type, wb.getWorkbookType());
            FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();
            // Evaluating all formulas first lets formula cells show the rating computed from the
            // filled data rather than their cached values.
            evaluator.evaluateAll();
            // US formatting gives a dot as the decimal separator whatever the machine's locale, so
            // the expected strings match.
            DataFormatter formatter = new DataFormatter(Locale.US);
            for (Row row : wb.getSheetAt(0)) {
                StringBuilder line = new StringBuilder();
                for (Cell cell : row) {
                    String text = formatter.formatCellValue(cell, evaluator);
                    // Empty cells and cells in hidden columns are dropped; for example, a row of
                    // Task:, a blank cell and the name gives Task:|name.
                    if (text.length() > 0 && !wb.getSheetAt(0).isColumnHidden(cell.getColumnIndex()))
                        line.append(line.length() > 0 ? "|" : "").append(text);
                }
                // A row with nothing visible still adds an empty string, so the list keeps one
                // entry for each row the sheet iterates.
                rows.add(line.toString());
            }
        }
        return rows;
    }

    /** The Report button of the task window; returns the report dialog, or null when none opened. */
    private AlertDialog clickReport() {
        ((ViewAnimator) activity.findViewById(R.id.ViewAnimator)).getCurrentView().findViewById(R.id.pReport).performClick();
        // The short run lets the dialog appear before the latest one is looked up.
        Host.run(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog with the YouWantToDisplayOrSend title counts; any other latest dialog, or
        // none, gives null, which the unfinished-task test relies on.
        return dialog != null && Labels.YouWantToDisplayOrSend.equals(String.valueOf(shadowOf(dialog).getTitle())) ? dialog : null;
    }

    /**
     * Sets band f to values[f] for f from 0 upward; bands past values.length keep what they had.
     */
    private static void fill(SoundLevelResult r, double[] values) {
        for (int f = 0; f < values.length; f++)
            r.SetVal(values[f], f);
    }

    /** ISO 16283-1 example task, from the task window: Report, Display. */
    @Test
    public void airborneReportFromTheTaskWindowShowsTheRatingOfTheTaskWindow() throws Exception {
        Project wall = manager.mBase().GetProject(WALL);
        // The example wall task must be Done for the Report button to open its dialog.
        assertEquals(Project.ProjectStatus.Done, wall.IsDone());
        activity.OpenProjTaskWindow(WALL);
        AlertDialog dialog = clickReport();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Display writes the report as .xlsx and opens it, which awaitView waits for.
        File out = awaitView(activity, output(wall, ".xlsx"), 15000);

        List<String> rows = report(out, XSSFWorkbookType.XLSX);
        assertEquals(Project.ReportType.ISO16283_Rw, wall.pReportType);
        assertTrue(rows.contains("Task:|" + wall.GetTaskName()));
        Excel excel = new Excel(activity, activity.GetWorkingFolder(), wall.GetNormFullName(), wall.GetTypeFullName(), false);
        // The expected rating comes from CalculateResult of a separate Excel instance, so the
        // sheet must agree with the app's own calculation.
        assertTrue(rows.toString(), rows.contains("R'w (C; Ctr) = " + excel.CalculateResult(wall, true)));
    }

    /** A band within 6 dB of the background is marked when any position, not only the last, shows it. */
    @Test
    public void backgroundMarkFromEveryPosition() throws Exception {
        Project wall = manager.mBase().GetProject(WALL);
        // Background level of band 0 at position 0, index 0.
        double background = wall.GetSoundLevelAVG(SoundLevelType.Background, 0, 0).GetVal(0);
        // Condition: position 1's receiving level in band 0 is at least 6 dB above the background,
        // so position 1 alone would not mark the band.
        assertTrue(wall.GetSoundLevelAVG(SoundLevelType.Receiving, 1, 0).GetVal(0) - background >= 6);
        // Every receiving measurement of position 0 is set to 1 dB above the background in band 0,
        // so only position 0 is within 6 dB.
        for (int i = 0; i < wall.GetSoundLevelSize(SoundLevelType.Receiving, 0, 0); i++)
            wall.GetSoundLevel(i, 0, 0, SoundLevelType.Receiving).SetVal(background + 1, 0);
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(fill(wall, true, false)))) {
            // The mark is expected as the string * in the second sheet, row 17, column 3, all
            // zero-based.
            assertEquals("*", wb.getSheetAt(1).getRow(17).getCell(3).getStringCellValue());
        }
    }

    /** ISO 140-7 example task, L'nT,w, macro-enabled workbook. */
    @Test
    public void impactReportGivesStandardizedLevelInTheMacroWorkbook() throws Exception {
        Project floor = manager.mBase().GetProject(FLOOR);
        // With useR off and macro on, the report type becomes ISO140_LnT and the file .xlsm.
        File out = fill(floor, false, true);

        List<String> rows = report(out, XSSFWorkbookType.XLSM);
        assertEquals(Project.ReportType.ISO140_LnT, floor.pReportType);
        assertTrue(rows.contains("Task:|" + floor.GetTaskName()));
        Excel excel = new Excel(activity, activity.GetWorkingFolder(), floor.GetNormFullName(), floor.GetTypeFullName(), true);
        // CalculateResult with false gives the standardized value that follows the CI label.
        assertTrue(rows.toString(), rows.contains("L'nT,w (CI) = " + excel.CalculateResult(floor, false)));
    }

    /** ISO 140-7 example task with R chosen, normalized L'n,w: the rating cites ISO 717-2, the impact standard. */
    @Test
    public void normalizedImpactReportCitesTheImpactRatingStandard() throws Exception {
        Project floor = manager.mBase().GetProject(FLOOR);
        // With useR on, the same floor task gives ISO140_Ln.
        List<String> rows = report(fill(floor, true, false), XSSFWorkbookType.XLSX);
        assertEquals(Project.ReportType.ISO140_Ln, floor.pReportType);
        assertTrue(rows.toString(), rows.contains("Rating according to ISO 717-2"));
    }

    /** Rubber ball: the template rates the standardized maximum levels 50-630 Hz, A-weighted. */
    @Test
    public void rubberBallReportRatesTheMaximumLevels() throws Exception {
        Project p = manager.mBase().GetProject("Example: residential building", "Ball", Project.TaskType.ImpRub.GetFullName(),
                Project.Norm.ISO16283.GetFullName(), "ball");
        // Twelve band values serve as the measured levels and, raised by the position index, as
        // the maximum levels: position 0 uses them as they are, position 1 adds 1 dB.
        double[] lmax = { 72, 75, 78, 80, 79, 76, 72, 68, 63, 58, 54, 50 };
        for (int pos = 0; pos < 2; pos++) {
            SoundLevelResult r = p.CreateSoundLevelResult(SoundLevelType.Receiving, pos, 0);
            fill(r, lmax);
            for (int f = 0; f < lmax.length; f++)
                r.SetMax(lmax[f] + pos, f);
            // Each position is marked done, so the report sees two measured positions.
            p.Done(manager, SoundLevelType.Receiving, pos, 0, true);
        }
        // Reverberation times for the same twelve bands are stored at position 0 and marked done.
        fill(p.CreateSoundLevelResult(SoundLevelType.ReverberationTime, 0, 0), new double[] { 0.8, 0.8, 0.7, 0.7, 0.6, 0.6, 0.6, 0.5, 0.5, 0.5, 0.5, 0.5 });
        p.Done(manager, SoundLevelType.ReverberationTime, 0, 0, true);
        File out = fill(p, true, false);

        // A-weighting corrections, one per band of lmax.
        double[] a = { -30.2, -26.2, -22.5, -19.1, -16.1, -13.4, -10.9, -8.6, -6.6, -4.8, -3.2, -1.9 };
        // CalculateRTable(p, true) gives the per-band levels to which the A-weighting is applied.
        double[] l = new Excel(activity, "", p.GetNormFullName(), p.GetTypeFullName(), false).CalculateRTable(p, true);
        double sum = 0;
        for (int f = 0; f < a.length; f++)
            sum += Math.pow(10, (l[f] + a[f]) / 10);
        assertEquals(Project.ReportType.ISO16283_LiFmax, p.pReportType);
        List<String> rows = report(out, XSSFWorkbookType.XLSX);
        // The rating is 10 log10 of the sum, rounded to a whole number and printed between its
        // label and dB.
        assertTrue(rows.toString(), rows.contains("L'iA,Fmax,V,T|" + Math.round(10 * Math.log10(sum)) + "|dB"));
    }

    /** STIPA: the report shows the STI of the source and its category. */
    @Test
    public void stipaReportShowsTheSti() throws Exception {
        Project p = manager.mBase().GetProject("Example: residential building", "Hall", Project.TaskType.STIPA.GetFullName(),
                Project.Norm.ISO60268x2.GetFullName(), "sti");
        // Adds a point before points 0 and 1 are filled below.
        p.AddStiProjPoint(0);
        double[] sti = { 0.61, 0.66 };
        for (int point = 0; point < 2; point++) {
            // The Stipa result is cast to StiResult so that STI, the levels and the seven-band
            // tables can be set directly.
            StiResult r = (StiResult) p.CreateSoundLevelResult(SoundLevelType.Stipa, point, 0);
            r.STI = sti[point];
            r.LAeq = 70;
            r.LCeq = 73;
            // Seven bands, with the same level and modulation values in every band.
            for (int b = 0; b < 7; b++) {
                r.tLZeq[b] = 65.0;
                r.tMf1[b] = 0.8;
                r.tMf2[b] = 0.7;
            }
            p.Done(manager, SoundLevelType.Stipa, point, 0, true);
        }
        File out = fill(p, true, false);

        assertEquals(Project.ReportType.stipa, p.pReportType);
        List<String> rows = report(out, XSSFWorkbookType.XLSX);
        // The expected STI text comes from the project itself, and its category is computed from
        // that text parsed as a number.
        String value = p.GetSTIResult(Labels.SSTI, false, 0, true);
        assertTrue(rows.toString(), rows.contains(Labels.SSTI + "|" + value + "|" + StiResult.Category(Double.valueOf(value))));
    }

    /** Background noise: the report shows the area average of the points. */
    @Test
    public void distortionReportShowsTheAreaAverage() throws Exception {
        Project p = manager.mBase().GetProject("Example: residential building", "Noise", Project.TaskType.Distortion.GetFullName(),
                Project.Norm.ISO60268x2.GetFullName(), "noise");
        p.AddStiProjPoint(0);
        for (int point = 0; point < 2; point++) {
            // Seven band values per point; the two points differ only in band 0, 50 and 51.
            fill(p.CreateSoundLevelResult(SoundLevelType.Distortion, point, 0), new double[] { 50 + point, 46, 42, 40, 37, 33, 30 });
            p.Done(manager, SoundLevelType.Distortion, point, 0, true);
        }
        File out = fill(p, true, false);

        // The expected row is the seven per-band averages of the points, each with one decimal and
        // a dot separator, joined by |.
        Double[] avg = p.GetStiProjAVG();
        StringBuilder expected = new StringBuilder();
        for (int b = 0; b < 7; b++)
            expected.append(b > 0 ? "|" : "").append(String.format(Locale.US, "%.1f", avg[b]));
        List<String> rows = report(out, XSSFWorkbookType.XLSX);
        assertTrue(rows.toString(), rows.contains(expected.toString()));
    }

    /** A task that is not Done: the Report button of the task window does nothing. */
    @Test
    public void unfinishedTaskGetsNoReport() throws Exception {
        Project p = manager.mBase().GetProject("Example: residential building", "Wall 3", Project.TaskType.STL.GetFullName(),
                Project.Norm.ISO16283.GetFullName(), "unfinished");
        fill(p.CreateSoundLevelResult(SoundLevelType.Source, 0, 0), new double[] { 90, 90, 90 });
        // Only a source measurement is marked done, so the task stays InProgress.
        p.Done(manager, SoundLevelType.Source, 0, 0, true);
        assertEquals(Project.ProjectStatus.InProgress, p.IsDone());

        activity.OpenProjTaskWindow(p.GetGuid());
        // No report dialog appears, and no file exists under the name the report would get.
        assertNull(clickReport());
        assertFalse(output(p, ".xlsx").exists());
    }
}
