/*
 * Robolectric tests of STIPA and Distortion tasks measured through a meter that Meters.announce
 * registers over shadowed Bluetooth socket and GATT classes. connect must run first, since it sets
 * the activity and meter fields that every helper uses. The tests define tasks in the form, record
 * through the UI, then check three things: the meter's own state with protocol requests sent
 * through ask, the task files parsed back with the app's Gson, and the shown views. Several
 * helpers read the app's manager and its command queue by reflection, so that recording starts
 * only after the app's set-up commands to the meter are through.
 */
package lantedor.ba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.poi.xssf.usermodel.XSSFWorkbookType;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import lantedor.ba.calculation.ReportTest;
import lantedor.ba.commands.Command;
import lantedor.ba.common.Labels;
import lantedor.ba.common.SynchronizedLinkedList;
import lantedor.ba.data.Project;
import lantedor.ba.data.stipa.AmbientNoiseResult;
import lantedor.ba.data.stipa.StiResult;
import lantedor.ba.host.Host;
import lantedor.ba.host.Meter;
import lantedor.ba.host.MeterGattShadow;
import lantedor.ba.host.MeterSocketShadow;
import lantedor.ba.host.Meters;
import lantedor.ba.windows.BarChartView;
import lantedor.ba.windows.SoundLevel.SoundLevelType;

/** STIPA and Distortion (ambient noise) tasks measured through the stand-in meter. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {MeterSocketShadow.class, MeterGattShadow.class})
public class StipaJobsTest {

    // Both fields are set by connect; the meter answers the raw requests sent through ask.
    private HomeActivity a;
    private Meter m;

    @After
    public void stop() throws Exception {
        Host.stop();
        // Clears the meters announced during the test, after the app is stopped.
        Meters.reset();
    }

    @Test
    public void stipaTaskCalibrationPointsAndReload() throws Exception {
        connect();
        // task definition: ambient noise included, 30 dB typed into the 125 Hz band
        define("Area A", Project.MeasMethod.Include.GetFullName());
        // Exactly one dialog is showing at this point: the ambient-noise table of the new task.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        TableRow noise = Host.dialog().findViewById(R.id.Row1);
        AlertDialog noiseDialog = (AlertDialog) Host.dialog();
        noise.getChildAt(1).performClick();
        Host.run(300);
        ((EditText) Host.dialog().findViewById(R.id.textSetValue)).setText("30");
        yes();
        noiseDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        right(R.id.pOk);
        assertEquals(8, child());
        // The task is found by name through the manager's base; later assertions read this object,
        // which the app keeps changing.
        Project p = a.GetProject(manager().mBase().GetProjectGuidByName("Area A"));

        // source calibration: real signal, then STIPA signal, then the correction to the meter
        source().findViewById(R.id.tableLayCalibration).findViewById(R.id.panelP1).performClick();
        Host.run(300);
        assertEquals(12, child());
        assertEquals(Labels.StipaCalibrationInstruction, message());
        Host.dialog().cancel();
        click(R.id.textRealSignalValue);
        right(R.id.pRecord);
        // The real-signal level is expected in the 90s ("9\d.\d dB", either decimal mark), and
        // recording is over once no dialog is showing.
        Host.await(() -> text(screen(), R.id.textRealSignalValue).matches("9\\d[.,]\\d dB") && !showing(Dialog.class), 60000);
        right(R.id.pRecord);
        Host.await(() -> message().equals(Labels.StipaCalibrationInfo), 60000);
        Host.dialog().cancel();
        // The shown correction is the real signal minus the STIPA signal, formatted to one
        // decimal.
        assertEquals(String.format("%.1f dB", p.GetStipaRealSignal(0) - p.GetStipaStipaSignal(0)), text(screen(), R.id.textCalibrationValue));
        click(R.id.buttonParam);
        yes();
        // The stored parameter is that difference plus 3. The 0.051 tolerance covers one-decimal
        // rounding: real 94.0 and STIPA 91.5 give 2.5 dB shown and 5.5 stored.
        assertEquals(p.GetStipaRealSignal(0) - p.GetStipaStipaSignal(0) + 3, p.GetStipaSourceCalibrationParam(), 0.051);
        // The meter holds the parameter times ten as an integer: 5.5 is read back as "#S,QZ:55;".
        // The app sends it asynchronously, so the test polls.
        Host.await(() -> ask("#S,QZ;").equals("#S,QZ:" + (int) (p.GetStipaSourceCalibrationParam() * 10) + ";"), 10000);
        back();

        // point 1 measured twice; row 2 left out of the calculation, row 1 deleted
        points().getChildAt(0).findViewById(R.id.panelP1).performClick();
        record(p, SoundLevelType.Stipa, 0, 0, 1);
        record(p, SoundLevelType.Stipa, 0, 0, 2);
        ((ViewGroup) ((ViewGroup) screen().findViewById(R.id.table123)).getChildAt(1)).getChildAt(0).performClick();
        assertEquals(Labels.Row + " 2 " + Labels.WillNotParticipate, message());
        Host.await(() -> ask("#2,STI,AM,0,1;").equals("#2,STI,AM,0,1,0;"), 10000);
        Host.dialog().cancel();
        // Row 0 of the results table, table123_, is picked for deletion; the confirmation names
        // record 1.
        row(0).getChildAt(0).performClick();
        right(R.id.pDelete);
        assertEquals(Labels.AreYouSureYouWantToDeleteRecord + " 1", message());
        yes();
        awaitSetup();
        // One measurement is left on the meter and in the task: the one excluded earlier, now at
        // index 0 and still not used for calculations.
        assertEquals("#2,STI,MC,0,1;", ask("#2,STI,MC,0;"));
        assertEquals(1, p.GetSoundLevelSize(SoundLevelType.Stipa, 0, 0));
        assertFalse(p.GetSoundLevel(0, 0, 0, SoundLevelType.Stipa).UseForCalculations);
        back();
        // With no result used, point 1 shows "--" for its STI.
        assertEquals("Point 1 (STI: --)", text(points().getChildAt(0), R.id.textP1));

        // point 2 added, measured and excluded
        source().findViewById(R.id.pAdd).performClick();
        // The meter reports two points once the add has gone through and the progress dialog has
        // closed.
        Host.await(() -> ask("#2,STI,PC;").startsWith("#2,STI,PC,2,") && !showing(ProgressDialog.class), 30000);
        record(p, SoundLevelType.Stipa, 0, 1, 1);
        String sti = cell(row(0), 0);
        back();
        assertTrue(text(points().getChildAt(1), R.id.textP1).startsWith("Point 2 (STI: " + sti + " "));
        points().getChildAt(1).findViewById(R.id.panelCut).performClick();
        assertEquals(Labels.Point + " 2 " + Labels.WillNotParticipate, message());
        Host.await(() -> ask("#2,STI,AP,1;").equals("#2,STI,AP,1,0;"), 10000);
        Host.dialog().cancel();

        // a run started on the meter itself, then the task reloaded from the meter
        ask("#1,S1;");
        Host.await(() -> !m.isRunning(), 30000);
        right(R.id.pRefresh);
        assertEquals(Labels.ReLoadStipaProject, message());
        yes();
        awaitSetup();
        // After the reload, the saved file holds two results at point 2 (index 1): the app's run
        // and the meter's own.
        Host.await(() -> size(saved(p.GetFileName()), SoundLevelType.Stipa, 0, 1) == 2, 20000);
        Project s = saved(p.GetFileName());
        Project now = a.GetProject(p.GetGuid());
        assertFalse(s.IsEnableStipaPoint(1, 0) || now.IsEnableStipaPoint(1, 0));
        assertEquals(1, s.GetSoundLevelSize(SoundLevelType.Stipa, 0, 0));
        assertFalse(s.GetSoundLevel(0, 0, 0, SoundLevelType.Stipa).UseForCalculations);
        // Band index 0 is the 125 Hz value typed as 30 dB at definition; the reload keeps it, and
        // the calibration parameter too.
        assertEquals(30, s.GetStipaAmbientNoise().Values[0], 0);
        assertEquals(p.GetStipaSourceCalibrationParam(), s.GetStipaSourceCalibrationParam(), 0);
        TextView point2 = points().getChildAt(1).findViewById(R.id.textP1);
        assertEquals("Point 1 (STI: --)", text(points().getChildAt(0), R.id.textP1));
        assertTrue(point2.getText().toString().startsWith("Point 2 (STI: 0."));
        // The excluded point 2 is drawn struck through.
        assertTrue((point2.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
    }

    /** Two STIPA sources are two sources on the meter, each with its own results and STI. */
    @Test
    public void eachSourceKeepsItsOwnResultsAndSti() throws Exception {
        connect();
        define("Area C", Project.MeasMethod.None.GetFullName());
        right(R.id.pOk);
        // After OK the task has one source; pAddPosition adds the second, so both rows of the
        // source table exist.
        right(R.id.pAddPosition);
        Project p = a.GetProject(manager().mBase().GetProjectGuidByName("Area C"));
        // source 1 measured twice at its point, source 2 once, each point then marked Done
        for (int source = 0; source < 2; source++) {
            ViewGroup sourceRow = (ViewGroup) ((ViewGroup) screen().findViewById(R.id.tableLay)).getChildAt(source);
            ((ViewGroup) sourceRow.findViewById(R.id.tableLay)).getChildAt(0).findViewById(R.id.panelP1).performClick();
            // Source 0 records runs 1 and 2, source 1 only run 1; record waits for each count in
            // turn.
            for (int run = 1; run <= 2 - source; run++) record(p, SoundLevelType.Stipa, source, 0, run);
            right(R.id.pDone);
            back();
        }
        assertEquals("#2,STI,SL,2,S1,S2;", ask("#2,STI,SL;"));
        for (int source = 0; source < 2; source++) {
            assertEquals("S" + (source + 1), p.GetStipaSourceName(source));
            // Selecting source S1 or S2 on the meter with QX makes the next MC and MR requests
            // answer for that source.
            assertEquals("#S,QX:S" + (source + 1) + ";", ask("#S,QX:S" + (source + 1) + ";"));
            assertEquals("#2,STI,MC,0," + (2 - source) + ";", ask("#2,STI,MC,0;"));
            for (int run = 0; run < 2 - source; run++)
                assertEquals(String.format(Locale.US, "#2,STI,MR,0,%d,%.2f;", run, ((StiResult) p.GetSoundLevel(run, 0, source, SoundLevelType.Stipa)).STI),
                        ask("#2,STI,MR,0," + run + ",STI;"));
        }

        // the report lists each source with its own STI
        right(R.id.pReport);
        ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The report file is named after the task; each row is read as "label|value", and the
        // values of the SSTI rows are collected in order.
        File report = ReportTest.awaitView(a, new File(a.GetWorkingFolder(), "Area C.xlsx"), 30000);
        List<String> sti = new ArrayList<>();
        for (String row : ReportTest.report(report, XSSFWorkbookType.XLSX))
            if (row.startsWith(Labels.SSTI + "|")) sti.add(row.split("\\|")[1]);
        assertEquals(Arrays.asList(p.GetSTIResult(Labels.SSTI, false, 0, true), p.GetSTIResult(Labels.SSTI, false, 1, true)), sti);
    }

    @Test
    public void distortionPointsGiveTheAmbientNoiseOfAStipaTask() throws Exception {
        connect();
        // "[Measure]" turns the new STIPA task into a Distortion (background noise) task
        define("Noise A", "[" + Labels.Measure + "]");
        assertEquals(Labels.NewAmbientMessage, message());
        Host.dialog().cancel();
        assertEquals(Project.TaskType.Distortion.GetFullName(), text(screen(), R.id.textEditType));
        right(R.id.pOk);
        assertEquals(8, child());
        right(R.id.pAddPosition);
        Project p = a.GetProject(manager().mBase().GetProjectGuidByName("Noise A"));
        // A Distortion task starts with two points.
        assertEquals(2, p.GetDistortionPointsNumber());
        for (int point = 0; point < 2; point++) {
            points().getChildAt(point).findViewById(R.id.panelP1).performClick();
            // Recording waits until the app has set the meter's M setting to "2".
            Host.await(() -> "2".equals(m.setting("M")), 20000);
            record(p, SoundLevelType.Distortion, 0, point, 1);
            assertEquals(7, row(0).getChildCount());
            for (int band = 0; band < 7; band++) {
                // Each of the seven band cells shows the saved value with one decimal.
                assertEquals(String.format("%.1f", p.GetSoundLevel(0, point, 0, SoundLevelType.Distortion).GetVal(band)), cell(row(0), band));
            }
            back();
        }
        // The second row of the task window holds the area average, with its label and a bar
        // chart.
        ViewGroup results = (ViewGroup) ((ViewGroup) screen().findViewById(R.id.tableLay)).getChildAt(1);
        assertEquals(Labels.AveragerForArea, text(results, R.id.textLn));
        assertTrue(((ViewGroup) results.findViewById(R.id.wykres)).getChildAt(0) instanceof BarChartView);

        // a new STIPA task takes the average of both points as its ambient noise
        a.onBackPressed();
        Host.run(300);
        // Picking the Distortion task's name as the method fills the ambient noise with its
        // average.
        define("Area B", "Noise A");
        AmbientNoiseResult avg = manager().mBase().DistortionAverage("Noise A");
        double first = p.GetSoundLevel(0, 0, 0, SoundLevelType.Distortion).GetVal(0);
        double second = p.GetSoundLevel(0, 1, 0, SoundLevelType.Distortion).GetVal(0);
        // The average of a band lies between the two points' values for that band, within 0.01.
        assertTrue(avg.Values[0] > Math.min(first, second) - 0.01 && avg.Values[0] < Math.max(first, second) + 0.01);
        Dialog noiseDialog = Host.dialog();
        ViewGroup values = noiseDialog.findViewById(R.id.Row1);
        // The cell shows the average rounded to one decimal: 41.26 becomes 412.6, rounds to 413,
        // and shows "41.3".
        assertEquals(String.valueOf(Math.round(avg.Values[0] * 10) / 10.0), cell(values, 1));
        // a cleared value is refused with a message; the shown and the kept value stay as they were
        values.getChildAt(1).performClick();
        Host.run(300);
        ((EditText) Host.dialog().findViewById(R.id.textSetValue)).setText("");
        // An empty value is refused with a message; the cell and the kept average stay as they
        // were.
        yes();
        assertFalse(message().isEmpty());
        Host.dialog().cancel();
        assertEquals(String.valueOf(Math.round(avg.Values[0] * 10) / 10.0), cell(values, 1));
        ((AlertDialog) noiseDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(300);
        right(R.id.pOk);
        AmbientNoiseResult noise = a.GetProject(manager().mBase().GetProjectGuidByName("Area B")).GetStipaAmbientNoise();
        // The saved ambient noise carries the Distortion task's name as its label, is enabled, and
        // keeps the averaged bands 0 and 6 exactly.
        assertEquals("Noise A", noise.label);
        assertTrue(noise.enabled);
        assertEquals(avg.Values[0], noise.Values[0], 0);
        assertEquals(avg.Values[6], noise.Values[6], 0);
    }

    private void connect() throws Exception {
        // Bluetooth is enabled before the app starts, then the meter is announced and the test
        // waits for the manager to report a connection.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        a = (HomeActivity) Host.start();
        Host.versionHistory().cancel();
        m = Meters.announce(a, "SVAN 979 #12345").timeScale(20);
        Host.await(() -> manager().IsConnectedDevice(), 30000);
    }

    /** A new STIPA task in the object Hall, with the given ambient-noise choice picked last. */
    private void define(String name, String method) {
        // The type is picked before the method because the method spinner's entries change with
        // the task type.
        click(R.id.pAdd);
        ((EditText) screen().findViewById(R.id.textEditObject)).setText("Hall");
        ((EditText) screen().findViewById(R.id.textEditTaskName)).setText(name);
        select(screen().findViewById(R.id.spinerType), Project.TaskType.STIPA.GetFullName());
        select(screen().findViewById(R.id.spinerMethod), method);
    }

    /**
     * Reopening a STIPA point or reloading the task talks to the meter behind a "Wait" spinner; the
     * window's own meter set-up follows it.
     */
    private static void awaitSetup() {
        // Waits first for the progress dialog to appear, then for it to close, and only then for
        // the command queue to go quiet.
        Host.await(() -> showing(ProgressDialog.class), 20000);
        Host.await(() -> !showing(ProgressDialog.class), 30000);
        settle();
    }

    /**
     * Record once the app has set up the meter, then wait until the run is saved with the task and
     * its dialogs have closed.
     */
    private void record(Project p, SoundLevelType type, int source, int point, int results) {
        // settle runs first so that no queued check is still pending when the run starts.
        settle();
        right(R.id.pRecord);
        Host.await(() -> !showing(Dialog.class) && size(saved(p.GetFileName()), type, source, point) == results, 60000);
    }

    /**
     * Waits until the app's set-up commands are through: for a second, nothing but the level poll
     * is queued for the meter or waiting for its answer (a check still queued would compare its
     * count with a run made after it was queued).
     */
    private static void settle() {
        // The app's comm manager of the first connected device, with its command queue, is read by
        // reflection.
        Object commands = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(manager(), "mConDevice1"), "GetCommManager");
        SynchronizedLinkedList<Command> queue = ReflectionHelpers.getField(commands, "commandsList");
        // Held in an array so the lambda can update it. Each poll that finds a non-poll command
        // resets it, and the wait ends after 1000 ms with none.
        long[] quiet = {System.currentTimeMillis()};
        Host.await(() -> {
            // Busy means either a command other than the level poll "#7,LL;" is awaiting its
            // answer, or any such command is still queued.
            boolean busy = (Boolean) ReflectionHelpers.getField(commands, "reading")
                    && !"#7,LL;".equals(ReflectionHelpers.getField(commands, "currentCommand"));
            for (int i = 0; i < queue.size(); i++) {
                Command c = queue.get(i);
                busy |= c != null && !"#7,LL;".equals(ReflectionHelpers.getField(c, "order"));
            }
            if (busy) quiet[0] = System.currentTimeMillis();
            return System.currentTimeMillis() - quiet[0] > 1000;
        }, 30000);
    }

    /** Results at a point of a source of a saved task, -1 while the file or the point is not there yet. */
    private static int size(Project saved, SoundLevelType type, int source, int point) {
        // A null saved task or a missing point throws, which is reported as -1.
        try {
            return saved.GetSoundLevelSize(type, point, source);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static boolean showing(Class<? extends Dialog> type) {
        // Only dialogs still showing count; getShownDialogs also lists dialogs that have been
        // closed.
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> type.isInstance(d) && d.isShowing());
    }

    private static AssManager manager() {
        // The activity keeps its manager in a static field named aManager.
        return ReflectionHelpers.getStaticField(HomeActivity.class, "aManager");
    }

    private String ask(String request) {
        // Turns the meter's byte answer into text with the platform's default charset.
        return new String(m.request(request));
    }

    private Project saved(String fileName) {
        // Parses the task file with the app's own Gson. A missing or half-written file gives null,
        // which size turns into -1.
        try (FileReader r = new FileReader(new File(manager().mBase().dataFolder(), fileName + ".spr"))) {
            return manager().mBase().Gson().fromJson(r, Project.class);
        } catch (Exception e) {
            return null;
        }
    }

    private View screen() {
        return ((ViewAnimator) a.findViewById(R.id.ViewAnimator)).getCurrentView();
    }

    private int child() {
        return ((ViewAnimator) a.findViewById(R.id.ViewAnimator)).getDisplayedChild();
    }

    private View source() {
        // The first row of the source table is source 1; its nested table lists that source's
        // points.
        return ((ViewGroup) screen().findViewById(R.id.tableLay)).getChildAt(0);
    }

    private ViewGroup points() {
        return source().findViewById(R.id.tableLay);
    }

    private ViewGroup row(int r) {
        // The results table, table123_, is a different table from table123, whose cells mark a
        // measurement as excluded.
        return (ViewGroup) ((ViewGroup) screen().findViewById(R.id.table123_)).getChildAt(r);
    }

    private void click(int id) {
        screen().findViewById(id).performClick();
        Host.run(300);
    }

    private void right(int id) {
        // The action buttons sit in the right-hand pane, so they are looked up inside spaceRight.
        screen().findViewById(R.id.spaceRight).findViewById(id).performClick();
        Host.run(300);
    }

    private void back() {
        // Back uses the window's own back icon in spaceTop, not the activity's onBackPressed.
        screen().findViewById(R.id.spaceTop).findViewById(R.id.imageBack).performClick();
        Host.run(300);
    }

    private static void yes() {
        ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(300);
    }

    private static String message() {
        // Returns "" when no dialog or no message view is shown, so await predicates can poll it
        // safely.
        TextView t = Host.dialog() == null ? null : Host.dialog().findViewById(android.R.id.message);
        return t == null ? "" : t.getText().toString();
    }

    private static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    private static String cell(ViewGroup row, int c) {
        return ((TextView) row.getChildAt(c)).getText().toString();
    }

    // Matches items by their text. A missing item leaves the selection as it was; if several
    // match, the last one is selected.
    private static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(item)) spinner.setSelection(i);
        Host.run(300);
    }
}
