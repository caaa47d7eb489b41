/*
 * Exercises the task windows of the home activity on the example building data: opening stored
 * tasks by guid, defining new tasks, adding and closing source positions, the warnings and
 * calculator dialogs, the import screen and the contribution window. A fresh activity is started
 * before each test and stopped after it, so each test begins at the task list with the version
 * history dialog cancelled. The helpers find views in the ViewAnimator's current child, click them
 * and let Host.run process the result. They then read back either the displayed child index or the
 * message of Host.dialog(). Child indexes such as 4, 6, 8, 9 and 11 stand for the screens reached,
 * so they depend on the order of the animator's children.
 */
package lantedor.ba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import lantedor.ba.common.Labels;
import lantedor.ba.data.Base;
import lantedor.ba.data.Project;
import lantedor.ba.host.Host;
import lantedor.ba.windows.BarChartView;
import lantedor.ba.windows.SoundLevel.SoundLevelType;

@RunWith(RobolectricTestRunner.class)
public class TaskWindowJobsTest {

    /**
     * Guid of the example wall task; openTask matches it against the string of each list item.
     */
    private static final String PARTY_WALL = "4dfeb409-07e7-4a17-841c-a3b6d35b9239";
    /**
     * Guid of the example floor task, opened by the ISO 140 and the import tests.
     */
    private static final String FLOOR = "868f6e2f-0f3e-4d3c-a841-251be1bdbdd3";
    /**
     * Set anew by start before every test; the helpers read all views through it.
     */
    private HomeActivity a;

    @Before
    public void start() throws Exception {
        a = (HomeActivity) Host.start();
        Host.versionHistory().cancel();
    }

    @After
    public void stop() throws Exception {
        Host.stop();
    }

    /**
     * Looked up on each call, because the current child changes with every screen switch.
     */
    private View screen() {
        return ((ViewAnimator) a.findViewById(R.id.ViewAnimator)).getCurrentView();
    }

    private int child() {
        return ((ViewAnimator) a.findViewById(R.id.ViewAnimator)).getDisplayedChild();
    }

    private static String message() {
        TextView t = Host.dialog() == null ? null : Host.dialog().findViewById(android.R.id.message);
        return t == null ? "" : t.getText().toString();
    }

    /**
     * Assumes a dialog is showing and is an AlertDialog; otherwise the cast or the call fails.
     */
    private static void yes() {
        ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(300);
    }

    private String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    /**
     * Clicks every item whose string equals guid. With no match nothing is clicked and the
     * caller's child check fails; a duplicate would be clicked twice.
     */
    private void openTask(String guid) {
        ListView list = screen().findViewById(R.id.listView);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).toString().equals(guid)) list.performItemClick(null, i, 0);
        Host.run(300);
    }

    /**
     * Selects the last item whose string equals item, and with no match leaves the selection
     * unchanged. The Host.run after it lets the next select call see the screen after this
     * selection has taken effect.
     */
    private static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).toString().equals(item)) spinner.setSelection(i);
        Host.run(300);
    }

    /** Defines a task in the example building, receiving room Bedroom 2.04, as in the task definition screen. */
    private void newTask(String name, String type, String norm) {
        screen().findViewById(R.id.pAdd).performClick();
        Host.run(300);
        View d = screen();
        // The object is set first and the room last, each followed by its own Host.run through
        // select.
        select(d.findViewById(R.id.spinerObject), "Example: residential building");
        ((EditText) d.findViewById(R.id.textEditTaskName)).setText(name);
        select(d.findViewById(R.id.spinerType), type);
        select(d.findViewById(R.id.spinerNorm), norm);
        select(d.findViewById(R.id.spinerNameR), "Bedroom 2.04");
        // The OK button sits inside spaceRight; the run of 500 is longer than the usual 300 before
        // the caller checks the resulting screen.
        d.findViewById(R.id.spaceRight).findViewById(R.id.pOk).performClick();
        Host.run(500);
    }

    @Test
    public void iso16283PositionsResultsChartAndWarnings() throws Exception {
        // The ISO 16283 wall task opens on child 8.
        openTask(PARTY_WALL);
        assertEquals(8, child());
        TableLayout table = screen().findViewById(R.id.tableLay);
        // Four table rows; row 3 holds the results with the rating text and the chart.
        assertEquals(4, table.getChildCount());
        View results = table.getChildAt(3);
        // The pattern requires a whole-number rating and two signed terms, for example R'w(C;Ctr)
        // = 52 (-1; -4) dB.
        assertTrue(text(results, R.id.textR).matches("R'w\\(C;Ctr\\) = \\d+ \\(-?\\d+; -?\\d+\\) dB"));
        ViewGroup chart = results.findViewById(R.id.wykres);
        // The first child of the chart panel must be a BarChartView, and the panel must have a
        // positive height so the chart is visible.
        assertTrue(chart.getChildAt(0) instanceof BarChartView && chart.getLayoutParams().height > 0);
        // The example task has no warnings, so the alert icon shows the NoWarnings message.
        results.findViewById(R.id.imageAlert).performClick();
        Host.run(300);
        assertEquals(Labels.NoWarnings, message());
        Host.dialog().cancel();

        // Adding a position asks for confirmation first, and yes() confirms it.
        screen().findViewById(R.id.pAddPosition).performClick();
        assertEquals(Labels.AreYouSureYouWantToAddSourcePosition, message());
        yes();
        Project p = a.GetProject(PARTY_WALL);
        // The count goes from 2 to 3, and the new position appears as table row 2 titled Source
        // position 3.
        assertEquals(3, p.GetSourcePositionNumber());
        table = screen().findViewById(R.id.tableLay);
        assertEquals("Source position 3", text(table.getChildAt(2), R.id.panelTitle1));
        // A dialog is still showing after the add and is cancelled, so the close confirmation
        // becomes Host.dialog().
        Host.dialog().cancel();
        table.getChildAt(2).findViewById(R.id.panelClose).performClick();
        // The close prompt appends the position number, 3, and a question mark to the label.
        assertEquals(Labels.AreYouSureYouWantToCloseSourcePosition + " 3?", message());
        yes();
        assertEquals(2, p.GetSourcePositionNumber());
        // After closing, the table is back to the four rows it had at the start.
        assertEquals(4, ((TableLayout) screen().findViewById(R.id.tableLay)).getChildCount());
    }

    @Test
    public void facadeCalculatorReminderAndImport() throws Exception {
        // The new facade task uses receiving room Bedroom 2.04, which other tasks have measured,
        // so a message says the room has measurements.
        newTask("Facade 2.04", Project.TaskType.Fac.GetFullName(), Project.Norm.ISO16283.GetFullName());
        assertEquals(8, child());
        assertEquals("Bedroom 2.04 " + Labels.HasMeasurementsTaken, message());
        Host.dialog().cancel();
        // The calculation view is searched for in the whole table, whatever row holds it.
        screen().findViewById(R.id.tableLay).findViewById(R.id.calculation).performClick();
        // The calculator is a dialog, so its fields come from the dialog window's decor view and
        // not from the screen.
        View calc = Host.dialog().getWindow().getDecorView();
        ((EditText) calc.findViewById(R.id.textZ)).setText("3");
        ((EditText) calc.findViewById(R.id.textD)).setText("5");
        calc.findViewById(R.id.button4).performClick();
        // The inputs 3 and 5 give 4.00 in textY, printed with two decimals.
        assertEquals("4.00", text(calc, R.id.textY));
        Host.dialog().cancel();

        screen().findViewById(R.id.pImport).performClick();
        // The import screen gets 1500 ms, longer than other screen switches, before child 6 is
        // checked.
        Host.run(1500);
        assertEquals(6, child());
        View imp = screen();
        select(imp.findViewById(R.id.spinerType), Project.TaskType.ReverberationTime.GetFullName());
        // With reverberation time as the type, the background checkbox is disabled.
        assertFalse(imp.findViewById(R.id.checkBoxBackground).isEnabled());
        select(imp.findViewById(R.id.spinerType), Project.TaskType.STL.GetFullName());
        // The import source is the STL example task, with both the RT60 and the background boxes
        // checked.
        select(imp.findViewById(R.id.spinerTaskName), "Party wall 2.03 / 2.04");
        ((CheckBox) imp.findViewById(R.id.checkBoxRT60)).setChecked(true);
        ((CheckBox) imp.findViewById(R.id.checkBoxBackground)).setChecked(true);
        imp.findViewById(R.id.pChange).performClick();
        Host.run(300);
        assertEquals(Labels.ImportSucceeded, message());
        // After the success message the screen is child 4.
        assertEquals(4, child());
        // The base is read through the static aManager field; index 0 of its project list is taken
        // to be the new facade task, which the name check confirms.
        Base base = ReflectionHelpers.<AssManager>getStaticField(HomeActivity.class, "aManager").mBase();
        Project facade = a.GetProject(base.GetProjectsList()[0]);
        assertEquals("Facade 2.04", facade.GetTaskName());
        // Both imported measurements count as done at position 0, index 0.
        assertTrue(facade.IsDone(SoundLevelType.ReverberationTime, 0, 0) && facade.IsDone(SoundLevelType.Background, 0, 0));
    }

    /** No other task measured the floor's receiving room: Import still lists the tasks of its object. */
    @Test
    public void importListsTheObjectsTasksWhenNoTaskSharesTheRoom() throws Exception {
        openTask(FLOOR);
        screen().findViewById(R.id.pImport).performClick();
        Host.run(1500);
        // Child 6 is the import screen, and its object field shows the object of the floor task.
        assertEquals(6, child());
        assertEquals("Example: residential building", text(screen(), R.id.textEditObject));
        Spinner tasks = screen().findViewById(R.id.spinerTaskName);
        // The task spinner must hold more than one entry.
        assertTrue(tasks.getCount() > 1);
    }

    @Test
    public void iso140ImpactResultsAndTiles() throws Exception {
        openTask(FLOOR);
        // The ISO 140 floor task opens on child 9 and not on child 8 like the ISO 16283 window.
        assertEquals(9, child());
        // Impact rating with one signed term, for example L'n,w(C1) = 58 (-2) dB.
        assertTrue(text(screen(), R.id.textR).matches("L'n,w\\(C1\\) = \\d+ \\(-?\\d+\\) dB"));
        assertTrue(text(screen(), R.id.textLn).startsWith("L'nT,w(C1) = "));
        ViewGroup chart = screen().findViewById(R.id.panelWykres);
        // Here the chart is the last child of panelWykres and must have a positive height.
        assertTrue(chart.getChildAt(chart.getChildCount() - 1) instanceof BarChartView && chart.getLayoutParams().height > 0);
        screen().findViewById(R.id.imageAlert).performClick();
        Host.run(300);
        assertEquals(Labels.NoWarnings, message());
        Host.dialog().cancel();
        // tableTitle2 leads to child 4, and the back arrow returns to the task window, child 9.
        screen().findViewById(R.id.tableTitle2).performClick();
        Host.run(300);
        assertEquals(4, child());
        screen().findViewById(R.id.spaceTop).findViewById(R.id.imageBack).performClick();
        Host.run(300);
        assertEquals(9, child());
    }

    @Test
    public void contributionWindowOfATappingMachineTask() throws Exception {
        newTask("Floor 2.04 tapping", Project.TaskType.Imp.GetFullName(), Project.Norm.ISO16283.GetFullName());
        assertEquals(8, child());
        // A dialog may or may not show after creation, so it is cancelled only when present.
        if (Host.dialog() != null) Host.dialog().cancel();
        screen().findViewById(R.id.tableLay).findViewById(R.id.panelContribution).performClick();
        Host.run(300);
        // panelContribution opens child 11, whose title is the task name followed by the
        // contribution label.
        assertEquals(11, child());
        assertEquals("Floor 2.04 tapping " + Labels.ContributionTitle, text(screen().findViewById(R.id.spaceTop), R.id.textView));
        assertEquals(Labels.SourceImpactSoundLevel, text(screen(), R.id.sourceTV));
        // The new task has no measurements, and the chart panel has zero height.
        assertEquals(0, screen().findViewById(R.id.wykres).getLayoutParams().height);
        screen().findViewById(R.id.tableTitle3).performClick();
        Host.run(300);
        assertEquals(4, child());
        screen().findViewById(R.id.spaceTop).findViewById(R.id.imageBack).performClick();
        Host.run(300);
        assertEquals(11, child());
        // OK closes the contribution window and returns to the task window, child 8.
        screen().findViewById(R.id.spaceRight).findViewById(R.id.pOk).performClick();
        Host.run(300);
        assertEquals(8, child());
    }
}
