package lantedor.ba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import lantedor.ba.common.Labels;
import lantedor.ba.data.Project;
import lantedor.ba.host.Host;
import lantedor.ba.host.Meter;
import lantedor.ba.host.MeterGattShadow;
import lantedor.ba.host.MeterSocketShadow;
import lantedor.ba.host.Meters;
import lantedor.ba.windows.SoundLevel.SoundLevelType;

/** Meter jobs run from the start through the stand-in meters: reverberation time, contribution, storing a task. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {MeterSocketShadow.class, MeterGattShadow.class})
public class MeterRtJobsTest {

    private static final String PARTY_WALL = "4dfeb409-07e7-4a17-841c-a3b6d35b9239";
    private static final String FLOOR = "868f6e2f-0f3e-4d3c-a841-251be1bdbdd3";
    private HomeActivity a;
    private long started;

    @After
    public void stop() throws Exception {
        Host.stop();
        Meters.reset();
    }

    private void start() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        a = (HomeActivity) Host.start();
        started = System.currentTimeMillis();
        Host.versionHistory().cancel();
    }

    /** Announces a meter and waits until the app has connected it as unit number n (1 or 2). */
    private Meter connect(String name, int n) {
        Meter m = Meters.announce(a, name).timeScale(10);
        Host.await(() -> manager().IsConnectedDevice() && manager().IsMulticonnected() == (n == 2), 30000);
        return m;
    }

    private AssManager manager() {
        return ReflectionHelpers.getStaticField(HomeActivity.class, "aManager");
    }

    private View screen() {
        return ((ViewAnimator) a.findViewById(R.id.ViewAnimator)).getCurrentView();
    }

    private int child() {
        return ((ViewAnimator) a.findViewById(R.id.ViewAnimator)).getDisplayedChild();
    }

    private void click(int id) {
        screen().findViewById(R.id.spaceRight).findViewById(id).performClick();
        Host.run(500);
    }

    private void back() {
        screen().findViewById(R.id.spaceTop).findViewById(R.id.imageBack).performClick();
        Host.run(500);
    }

    private String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    private void openTask(String guid) {
        ListView list = screen().findViewById(R.id.listView);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).toString().equals(guid)) list.performItemClick(null, i, 0);
        Host.run(500);
    }

    private static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(item)) spinner.setSelection(i);
        Host.run(300);
    }

    /** Defines a task in the example building, receiving room Bedroom 2.04; returns its guid. */
    private String newTask(String name, String type) {
        click(R.id.pAdd);
        View d = screen();
        select(d.findViewById(R.id.spinerObject), "Example: residential building");
        ((EditText) d.findViewById(R.id.textEditTaskName)).setText(name);
        select(d.findViewById(R.id.spinerType), type);
        select(d.findViewById(R.id.spinerNorm), Project.Norm.ISO16283.GetFullName());
        select(d.findViewById(R.id.spinerNameR), "Bedroom 2.04");
        click(R.id.pOk);
        if (Host.dialog() != null) Host.dialog().cancel();
        return ReflectionHelpers.getField(a, "activeProjGuid");
    }

    /** True once a dialog with this message has been shown (the app closes its messages by itself). */
    private static boolean shown(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(android.R.id.message);
            if (t != null && message.contentEquals(t.getText())) return true;
        }
        return false;
    }

    /** The task as the app saved it in its data folder (an empty task while the file is being written). */
    private Project saved(Project p) {
        try {
            File f = new File(a.GetWorkingFolder() + "DATA", p.GetFileName() + ".spr");
            Project s = manager().mBase().Gson().fromJson(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), Project.class);
            return s != null ? s : new Project();
        } catch (Exception e) {
            return new Project(); // not yet, or just being, written
        }
    }

    private static int size(Project p, SoundLevelType t) {
        return p.GetSoundLevelSize(t, 0, 0);
    }

    /** Records in the two-meter window and waits until the results of type t number n, saved. */
    private void record(Project p, SoundLevelType t, int n) {
        assertEquals(13, child());
        click(R.id.pRecord);
        Host.await(() -> size(p, t) == n && shown(Labels.MeasurementCompleted), 60000);
        Host.await(() -> size(saved(p), t) == n, 10000);
        ShadowDialog.reset();
    }

    /** Each reverberation time from result k on is a plausible T30 in every band, saved as shown. */
    private boolean reverberationTimesSaved(Project p, int from) {
        Project s = saved(p);
        if (size(s, SoundLevelType.ReverberationTime) != size(p, SoundLevelType.ReverberationTime)) return false;
        for (int k = from; k < size(p, SoundLevelType.ReverberationTime); k++) {
            for (int i = 0; i < 21; i++) {
                double v = p.GetSoundLevel(k, 0, 0, SoundLevelType.ReverberationTime).GetVal(i);
                if (!(v > 0.3 && v < 1.5) || v != s.GetSoundLevel(k, 0, 0, SoundLevelType.ReverberationTime).GetVal(i)) return false;
            }
        }
        return true;
    }

    @Test
    public void reverberationTimeWithOneAndTwoMeters() throws Exception {
        start();
        connect("SVAN 979 #12345", 1);

        // one meter: the RT tile of the airborne task shows the stored results; unlock, measure
        openTask(PARTY_WALL);
        Project wall = a.GetProject(PARTY_WALL);
        int n = size(wall, SoundLevelType.ReverberationTime);
        TableLayout table = screen().findViewById(R.id.tableLay);
        table.getChildAt(table.getChildCount() - 2).findViewById(R.id.panelSource).performClick();
        Host.run(500);
        assertEquals(4, child());
        click(R.id.pDone);
        click(R.id.pRecord);
        record(wall, SoundLevelType.ReverberationTime, n + 1);
        assertEquals((n + 1) + "/" + (n + 1), text(R.id.measIndex));
        Host.await(() -> reverberationTimesSaved(wall, n), 20000);

        // two meters: a new reverberation task, opened from the list, measured by both units
        connect("SV 973 #23456", 2);
        a.OpenProjectsWindow();
        Host.run(500);
        String guid = newTask("Reverberation 2.04", Project.TaskType.ReverberationTime.GetFullName());
        back();
        assertEquals(2, child());
        openTask(guid);
        ((CheckBox) screen().findViewById(R.id.checkBox1)).setChecked(true);
        Project rt = a.GetProject(guid);
        record(rt, SoundLevelType.ReverberationTime, 2);
        assertEquals("1&2", text(R.id.measIndex));
        Host.await(() -> reverberationTimesSaved(rt, 0), 30000);
        assertTrue(saved(rt).GetSoundLevel(0, 0, 0, SoundLevelType.ReverberationTime).GetUnitNumber().contains("U973,N23456"));
        assertTrue(saved(rt).GetSoundLevel(1, 0, 0, SoundLevelType.ReverberationTime).GetUnitNumber().contains("U979,N12345"));
    }

    /** Ticks which units take part: unit 1 is the second connection (source room), unit 2 the first. */
    private void units(boolean unit1, boolean unit2) {
        ((CheckBox) screen().findViewById(R.id.checkBox1)).setChecked(true);
        ((CheckBox) screen().findViewById(R.id.checkBox2)).setChecked(true);
        ((CheckBox) screen().findViewById(R.id.checkBox1)).setChecked(unit1);
        ((CheckBox) screen().findViewById(R.id.checkBox2)).setChecked(unit2);
    }

    @Test
    public void contributionOfATappingMachineTask() throws Exception {
        start();
        connect("SVAN 979 #12345", 1).scene(Meter.Scene.RECEIVING);
        Meter source = connect("SVAN 977 #23456", 2);
        String guid = newTask("Floor 2.04 tapping", Project.TaskType.Imp.GetFullName());
        Project p = a.GetProject(guid);
        assertEquals(8, child());

        // contribution window: the loudspeaker in the source room, heard by both meters at once
        screen().findViewById(R.id.tableLay).findViewById(R.id.panelContribution).performClick();
        Host.run(500);
        assertEquals(11, child());
        screen().findViewById(R.id.tableTitle2).performClick();
        Host.run(500);
        record(p, SoundLevelType.ContributionAirbornReceiving, 1);
        assertEquals(1, size(p, SoundLevelType.ContributionAirbornSource));
        click(R.id.pDone);
        back();

        // the tapping machine in the source room, by the source-room meter alone
        source.scene(Meter.Scene.IMPACT);
        screen().findViewById(R.id.tableTitle1).performClick();
        Host.run(500);
        units(true, false);
        record(p, SoundLevelType.ContributionImpactSource, 1);
        click(R.id.pDone);
        back();
        assertEquals(11, child());

        // the tapping machine heard in the receiving room (task window), by the receiving-room meter
        back();
        ((TableLayout) screen().findViewById(R.id.tableLay)).getChildAt(0).findViewById(R.id.panelReceiv).performClick();
        Host.run(500);
        units(false, true);
        record(p, SoundLevelType.Receiving, 1);
        click(R.id.pDone);
        back();
        screen().findViewById(R.id.tableLay).findViewById(R.id.panelContribution).performClick();
        Host.run(500);

        // the chart of receiving level minus airborne contribution shows; the task keeps it all
        assertEquals(11, child());
        View chart = screen().findViewById(R.id.wykres);
        assertTrue(chart.getLayoutParams().height > 0 && ((ViewGroup) chart).getChildCount() > 0);
        assertTrue(p.IsContributionDone(0));
        Host.await(() -> saved(p).IsContributionDone(0), 10000);
        Project s = saved(p);
        for (SoundLevelType t : new SoundLevelType[] {SoundLevelType.Receiving, SoundLevelType.ContributionAirbornReceiving})
            assertTrue(s.GetSoundLevel(0, 0, 0, t).GetUnitNumber().contains("N12345"));
        for (SoundLevelType t : new SoundLevelType[] {SoundLevelType.ContributionImpactSource, SoundLevelType.ContributionAirbornSource})
            assertTrue(s.GetSoundLevel(0, 0, 0, t).GetUnitNumber().contains("N23456"));
        for (int i = 0; i < 21; i++) {
            assertEquals(p.GetSoundLevel(0, 0, 0, SoundLevelType.ContributionImpactSource).GetVal(i),
                    s.GetSoundLevel(0, 0, 0, SoundLevelType.ContributionImpactSource).GetVal(i), 0);
            double sent = s.GetSoundLevel(0, 0, 0, SoundLevelType.ContributionAirbornSource).GetVal(i);
            double received = s.GetSoundLevel(0, 0, 0, SoundLevelType.ContributionAirbornReceiving).GetVal(i);
            assertTrue(sent > received + 20);
        }
    }

    /** The task file inside an uploaded archive. */
    private static String sprIn(byte[] svz) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(svz))) {
            ZipEntry e = zip.getNextEntry();
            assertTrue(e.getName().endsWith(".spr") && !e.getName().contains("/"));
            String spr = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(null, zip.getNextEntry());
            return spr;
        }
    }

    /** Both meters received <name>.svz holding the task file just written in the working folder. */
    private void assertStored(Meter[] meters, String name, String guid) throws Exception {
        String file = name + ".svz";
        for (Meter m : meters) Host.await(() -> m.files().containsKey(file), 20000);
        String spr = new String(Files.readAllBytes(new File(a.GetWorkingFolder() + name + ".spr").toPath()), StandardCharsets.UTF_8);
        assertEquals(guid, manager().mBase().Gson().fromJson(spr, Project.class).GetGuid());
        for (Meter m : meters) assertEquals(spr, sprIn(m.files().get(file)));
        Host.await(() -> ShadowToast.showedToast(Labels.FileHasBeenUploaded + " " + file), 10000);
    }

    @Test
    public void storingATaskInTheMeter() throws Exception {
        start();
        Meter[] meters = {connect("SVAN 979 #12345", 1), connect("SV 973 #23456", 2)};

        // the report dialog of a finished task offers to store it in the instruments
        openTask(FLOOR);
        click(R.id.pReport);
        CheckBox store = Host.dialog().findViewById(R.id.checkBox);
        assertEquals(Labels.StoreDataInInstrument, store.getText().toString());
        assertTrue(store.isShown());
        store.setChecked(true);
        Host.run(Math.max(0, started + 31000 - System.currentTimeMillis()));
        long stored = System.currentTimeMillis();
        ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertStored(meters, "Floor_2_", FLOOR);

        // Done on a measurement set stores the task again, at most once in 30 s
        back();
        openTask(PARTY_WALL);
        TableLayout table = screen().findViewById(R.id.tableLay);
        table.getChildAt(table.getChildCount() - 2).findViewById(R.id.panelSource).performClick();
        Host.run(500);
        click(R.id.pDone);
        Host.run(Math.max(0, stored + 31000 - System.currentTimeMillis()));
        click(R.id.pDone);
        assertStored(meters, "Party_wa", PARTY_WALL);
    }
}
