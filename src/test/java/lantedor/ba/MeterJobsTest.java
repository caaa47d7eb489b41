/*
 * Drives HomeActivity under Robolectric with meters announced through Meters, following which
 * window is open by the ViewAnimator's displayed child. Each test first waits for the meter
 * connection. It then defines a new ISO 16283 task with newTask, opens a panel with task, records
 * with record and reads the task's .spr file back through the app's Gson to check the levels.
 * start sets a and am before every test, and stop shuts the host and resets Meters after it, so no
 * activity or meter carries over between tests.
 */
package lantedor.ba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.io.FileReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import lantedor.ba.common.Labels;
import lantedor.ba.data.Project;
import lantedor.ba.host.Host;
import lantedor.ba.host.Meter;
import lantedor.ba.host.MeterGattShadow;
import lantedor.ba.host.MeterSocketShadow;
import lantedor.ba.host.Meters;
import lantedor.ba.windows.SoundLevel.SoundLevelType;

/** Sound levels of an ISO 16283 task measured through the stand-in meters, with one meter and with two. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {MeterSocketShadow.class, MeterGattShadow.class})
public class MeterJobsTest {

    // Activity returned by Host.start; every view lookup goes through its ViewAnimator.
    private HomeActivity a;
    // Read by reflection from the static field aManager; gives the connection state and the data
    // base with its folder and Gson.
    private AssManager am;

    @After
    public void stop() throws Exception {
        // Host goes first, then Meters.reset, so the next test announces its meters from an empty
        // set.
        Host.stop();
        Meters.reset();
    }

    @Before
    public void start() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        a = (HomeActivity) Host.start();
        // aManager is static in HomeActivity, so it is read once the activity has started.
        am = ReflectionHelpers.getStaticField(HomeActivity.class, "aManager");
        // Closes the version history dialog that appears after start; otherwise Host.dialog()
        // would return it instead of the app's own dialogs.
        Host.versionHistory().cancel();
    }

    // The window now shown; click and the view lookups search only inside it.
    private View screen() {
        return ((ViewAnimator) a.findViewById(R.id.ViewAnimator)).getCurrentView();
    }

    // Index of the shown window: the tests expect 13 for the measurement window and 4 for the
    // table of stored levels.
    private int child() {
        return ((ViewAnimator) a.findViewById(R.id.ViewAnimator)).getDisplayedChild();
    }

    private void click(int id) {
        screen().findViewById(id).performClick();
        Host.run(300);
    }

    // Returns "" both when no dialog is open and when the dialog has no message view, so the waits
    // can compare strings without a null check.
    private static String message() {
        TextView t = Host.dialog() == null ? null : Host.dialog().findViewById(android.R.id.message);
        return t == null ? "" : t.getText().toString();
    }

    // Selects the matching item; if none matches the selection stays as it was, and with
    // duplicates the last match is taken.
    private static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(item)) spinner.setSelection(i);
        Host.run(300);
    }

    /** Defines an ISO 16283 airborne task in the example building through the task definition screen. */
    private Project newTask(String name) {
        click(R.id.pAdd);
        View d = screen();
        select(d.findViewById(R.id.spinerObject), "Example: residential building");
        ((EditText) d.findViewById(R.id.textEditTaskName)).setText(name);
        select(d.findViewById(R.id.spinerType), Project.TaskType.STL.GetFullName());
        select(d.findViewById(R.id.spinerNorm), Project.Norm.ISO16283.GetFullName());
        select(d.findViewById(R.id.spinerNameR), "Bedroom 2.04");
        d.findViewById(R.id.spaceRight).findViewById(R.id.pOk).performClick();
        Host.run(500);
        // Closes any dialog left after OK so the next click reaches the task window.
        if (Host.dialog() != null) Host.dialog().cancel();
        // Takes the first entry of the projects list as the task just defined.
        return a.GetProject(am.mBase().GetProjectsList()[0]);
    }

    /** The task as the app last saved it to its data file; null while the file is being written. */
    private Project saved(Project p) {
        try (FileReader r = new FileReader(am.mBase().dataFolder() + "/" + p.GetFileName() + ".spr")) {
            return am.mBase().Gson().fromJson(r, Project.class);
        } catch (Exception e) {
            // Any failure, including a file only partly written, gives null; the callers keep
            // waiting until it parses.
            return null;
        }
    }

    private double number(int id) {
        // Commas become dots so a decimal comma parses, e.g. "85,3" gives 85.3.
        return Double.parseDouble(text(screen().findViewById(id)).replace(',', '.'));
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** Taps a panel of a row of the task window; the receiving room is the row before the results. */
    private void task(boolean receivingRoom, int panel) {
        TableLayout rows = screen().findViewById(R.id.tableLay);
        // Row 0 is the source-room row; the receiving-room row is second from the end, counted
        // from getChildCount().
        rows.getChildAt(receivingRoom ? rows.getChildCount() - 2 : 0).findViewById(panel).performClick();
        Host.run(300);
        assertEquals(13, child());
    }

    // Closes a dialog left open by going back, so later clicks reach the previous window.
    private void back() {
        screen().findViewById(R.id.spaceTop).findViewById(R.id.imageBack).performClick();
        Host.run(300);
        if (Host.dialog() != null) Host.dialog().cancel();
    }

    // The current dialog must be an AlertDialog; its positive button confirms it.
    private static void yes() {
        ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(300);
    }

    /** Records with the record button until the app reports the run completed. */
    private void record() {
        click(R.id.pRecord);
        Host.await(() -> message().equals(Labels.MeasurementCompleted), 40000);
    }

    /**
     * One classic meter in a new ISO 16283 task: source levels (one run to its end, one stopped),
     * the table with its average, a value edited and a row deleted; receiving levels after the
     * settings dialog, and background levels. All three end in the task's data file.
     */
    @Test
    public void singleMeterSourceReceivingAndBackground() throws Exception {
        Meter m = Meters.announce(a, "SVAN 979 #12345").timeScale(10);
        Host.await(am::IsConnectedDevice, 30000);
        Project p = newTask("Party wall 2.04 new");
        task(false, R.id.panelSource);
        // Opening the source panel puts setting R of the meter at "2"; recording before that would
        // use the old range.
        Host.await(() -> "2".equals(m.setting("R")), 30000);
        record();
        assertEquals("1/1", text(screen().findViewById(R.id.measIndex)));
        // The run with timeScale 1 is the one stopped by hand; 10 is restored after it for the
        // later runs.
        m.timeScale(1);
        click(R.id.pRecord);
        View stop = Host.dialog().findViewById(R.id.pRecord);
        TextView progress = Host.dialog().findViewById(R.id.textTitle);
        // The stop button only appears once the run is under way, so the click waits for it.
        Host.await(() -> stop.getVisibility() == View.VISIBLE, 30000);
        stop.performClick();
        Host.run(100);
        // The dialog title reads Labels.Stoping right after the click, before the meter has
        // stopped.
        assertEquals(Labels.Stoping, text(progress));
        Host.await(() -> !m.isRunning(), 3000);
        Host.await(() -> message().equals(Labels.MeasurementCompleted), 20000);
        m.timeScale(10);

        back();
        // Going back from the measurement window leads to window 4, the table of the stored source
        // levels.
        assertEquals(4, child());
        TableLayout values = screen().findViewById(R.id.table123_);
        TableRow row1 = (TableRow) values.getChildAt(0), row2 = (TableRow) values.getChildAt(1);
        TableRow avg = (TableRow) ((ViewGroup) screen().findViewById(R.id.HSCR3)).getChildAt(0);
        // Column 10 of each row holds one level; both runs must be above 80.
        double l1 = Double.parseDouble(text(row1.getChildAt(10))), l2 = Double.parseDouble(text(row2.getChildAt(10)));
        assertTrue(l1 > 80 && l2 > 80);
        // The average is energetic, not arithmetic: for 80 and 90 dB, (10^8 + 10^9) / 2 =
        // 5.5·10^8, giving about 87.4 dB.
        assertEquals(10 * Math.log10((Math.pow(10, l1 / 10) + Math.pow(10, l2 / 10)) / 2), Double.parseDouble(text(avg.getChildAt(10))), 0.1);
        row1.getChildAt(10).performLongClick();
        Host.run(300);
        ((EditText) Host.dialog().findViewById(R.id.textSetValue)).setText("70.5");
        yes();
        // After the edit, row 1 counts as 70.5: with l2 = 90, (10^7.05 + 10^9) / 2 ≈ 5.06·10^8,
        // giving about 87.0 dB.
        assertEquals(10 * Math.log10((Math.pow(10, 7.05) + Math.pow(10, l2 / 10)) / 2), Double.parseDouble(text(avg.getChildAt(10))), 0.1);
        // Clicking column 3 selects row 2; the delete button is enabled only after that.
        row2.getChildAt(3).performClick();
        View delete = screen().findViewById(R.id.pDelete);
        Host.await(delete::isEnabled, 30000);
        delete.performClick();
        Host.run(300);
        // The confirmation names the record number, here 2.
        assertEquals(Labels.AreYouSureYouWantToDeleteRecord + " 2", message());
        yes();
        values = screen().findViewById(R.id.table123_);
        assertEquals("70.5", text(((TableRow) values.getChildAt(0)).getChildAt(10)));
        // After the delete only the edited row keeps a value; row 2 shows an empty cell.
        assertEquals("", text(((TableRow) values.getChildAt(1)).getChildAt(10)));
        click(R.id.pDone);
        back();

        task(false, R.id.panelReceiv);
        // The receiving panel puts setting R at "1", against "2" for the source panel.
        Host.await(() -> "1".equals(m.setting("R")), 30000);
        click(R.id.pSettings);
        Spinner period = Host.dialog().findViewById(R.id.spinerIntegPeriod);
        // The dialog first loads the meter's current setting D; selecting before that could be
        // overwritten.
        Host.await(() -> period.getSelectedItem().equals(m.setting("D")), 30000);
        select(period, "5s");
        yes();
        Host.await(() -> "5s".equals(m.setting("D")), 30000);
        record();
        back();
        back();
        // With the source off, the receiving-room row's receiving panel records background levels.
        m.source(false);
        task(true, R.id.panelReceiv);
        record();

        Project[] s = new Project[1];
        // s keeps the last parsed file for the asserts after the wait; one background result shows
        // the save is complete.
        Host.await(() -> (s[0] = saved(p)) != null && s[0].GetSoundLevelSize(SoundLevelType.Background, 0, 0) == 1, 30000);
        assertTrue(s[0].IsDone(SoundLevelType.Source, 0, 0));
        assertEquals(1, s[0].GetSoundLevelSize(SoundLevelType.Source, 0, 0));
        assertEquals(70.5, s[0].GetSoundLevel(0, 0, 0, SoundLevelType.Source).GetVal(10), 0);
        assertTrue(s[0].GetSoundLevel(0, 0, 0, SoundLevelType.Receiving).GetSettings().contains("D5s"));
        double source = s[0].GetSoundLevel(0, 0, 0, SoundLevelType.Source).GetVal(9);
        double receiving = s[0].GetSoundLevel(0, 0, 0, SoundLevelType.Receiving).GetVal(9);
        double background = s[0].GetSoundLevel(0, 0, 0, SoundLevelType.Background).GetVal(9);
        // Levels at column 9 must fall in order: source more than 20 dB above receiving, receiving
        // more than 10 above background.
        assertTrue(source > receiving + 20 && receiving > background + 10 && background > 0);
    }

    /**
     * Two classic meters, the first connected in the receiving room: the two-meter window sets
     * both up (the settings dialog gives the receiving meter the low range and the source meter
     * the high one), measures source and receiving at once with live LAeq, then background with
     * both meters.
     */
    @Test
    public void twoMetersSourceAndReceivingAtOnceThenBackground() throws Exception {
        // The first meter announced is the one in the receiving room; the second follows only once
        // the first is connected.
        Meter receiving = Meters.announce(a, "SVAN 979 #12345").timeScale(5).scene(Meter.Scene.RECEIVING);
        Host.await(am::IsConnectedDevice, 30000);
        Meter source = Meters.announce(a, "SVAN 979 #23456").timeScale(5);
        Host.await(am::IsMulticonnected, 30000);
        Project p = newTask("Party wall 2.04 pair");
        task(false, R.id.panelSource);
        Host.await(() -> "2".equals(receiving.setting("R")) && "2".equals(source.setting("R")), 30000);
        click(R.id.pSettings);
        Spinner range = Host.dialog().findViewById(R.id.spinerRange);
        Spinner period = Host.dialog().findViewById(R.id.spinerIntegPeriod);
        // Waits until the dialog shows range position 1 and the meter's period before changing
        // them.
        Host.await(() -> range.getSelectedItemPosition() == 1 && period.getSelectedItem().equals(receiving.setting("D")), 30000);
        select(range, "Low");
        select(period, "20s");
        yes();
        Host.await(() -> "20s".equals(receiving.setting("D")) && "20s".equals(source.setting("D")), 30000);
        // Choosing Low in the dialog sets R to "1" only on the receiving meter; the source meter
        // keeps "2".
        assertEquals("1", receiving.setting("R"));
        assertEquals("2", source.setting("R"));

        click(R.id.pRecord);
        // The regex needs two readings with one decimal each: "85.3" + "42,1" gives "85.342,1",
        // which matches.
        Host.await(() -> text(screen().findViewById(R.id.result1_db)).equals("LAeq [dB]")
                && (text(screen().findViewById(R.id.result1)) + text(screen().findViewById(R.id.result2))).matches("([0-9]+[.,][0-9]){2}"), 30000);
        // Both meters report at once; the first reading is more than 20 dB above the second.
        assertTrue(number(R.id.result1) > number(R.id.result2) + 20);
        Host.await(() -> message().equals(Labels.MeasurementCompleted), 40000);
        Project[] s = new Project[1];
        Host.await(() -> (s[0] = saved(p)) != null && s[0].GetSoundLevelSize(SoundLevelType.Receiving, 0, 0) == 1
                && s[0].GetSoundLevelSize(SoundLevelType.Source, 0, 0) == 1, 30000);
        double levelR = s[0].GetSoundLevel(0, 0, 0, SoundLevelType.Receiving).GetVal(9);
        assertTrue(s[0].GetSoundLevel(0, 0, 0, SoundLevelType.Source).GetVal(9) > levelR + 20 && levelR > 0);

        back();
        back();
        // scene(null) clears the receiving scene, and both sources go off for the background run.
        receiving.scene(null).source(false);
        source.source(false);
        task(true, R.id.panelReceiv);
        Host.await(() -> "1".equals(source.setting("R")), 30000);
        record();
        // "1&2" shows that both units recorded this run.
        assertEquals("1&2", text(screen().findViewById(R.id.measIndex)));
        // Background is complete when the file holds two results, one per meter at index 0 and 1.
        Host.await(() -> (s[0] = saved(p)) != null && s[0].GetSoundLevelSize(SoundLevelType.Background, 0, 0) == 2, 30000);
        for (int i = 0; i < 2; i++) {
            double level = s[0].GetSoundLevel(i, 0, 0, SoundLevelType.Background).GetVal(9);
            // Each background level lies more than 10 dB below the receiving level levelR.
            assertTrue(level > 0 && level < levelR - 10);
        }
    }
}
