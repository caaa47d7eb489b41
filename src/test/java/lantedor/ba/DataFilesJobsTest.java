/*
 * Runs under Robolectric the jobs that depend on the data files shipped with the app: switching
 * languages and keeping the choice over a restart, showing the version history, sending and
 * importing Excel templates, exporting measured rows to Excel, creating the default tasks,
 * importing an older version's data, and restoring a broken task file from its .back copy. Each
 * test starts the app through start or startPastHistory and leaves the shared state in the field
 * a. The @After method stops the host. The helpers look up views in the page the ViewAnimator
 * shows and read the latest alert dialog or the HTML of the history dialog.
 */
package lantedor.ba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;


import com.google.android.material.navigation.NavigationView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import lantedor.ba.common.Labels;
import lantedor.ba.data.Project;
import lantedor.ba.host.Host;
import lantedor.ba.windows.SoundLevel.SoundLevelType;

/** Jobs that rest on the shipped data files: labels, version history, templates, default and old data base. */
@RunWith(RobolectricTestRunner.class)
public class DataFilesJobsTest {

    /**
     * GUIDs of the two tasks that the first start creates. WALL is also the task exported to
     * Excel.
     */
    private static final String WALL = "4dfeb409-07e7-4a17-841c-a3b6d35b9239", FLOOR = "868f6e2f-0f3e-4d3c-a841-251be1bdbdd3";
    private HomeActivity a;

    @After
    public void stop() throws Exception {
        Host.stop();
    }

    private View v(int id) {
        return ((ViewAnimator) a.findViewById(R.id.ViewAnimator)).getCurrentView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    /**
     * Keeps the started activity in a, which v, text and the file checks use.
     */
    private void start() throws Exception {
        a = (HomeActivity) Host.start();
    }

    private void startPastHistory() throws Exception {
        start();
        // Cancels the version history dialog, so the rest of the test works on the start screen.
        Host.versionHistory().cancel();
    }

    /** The message of the last message box, which closes itself after a few seconds. */
    private static String message() {
        // getLatestAlertDialog returns the last dialog created, even after it has closed itself,
        // so its message can still be read. Before any dialog, the result is "".
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    private AssManager manager() {
        return ReflectionHelpers.getStaticField(HomeActivity.class, "aManager");
    }

    @Test
    public void languageRelabelsScreensAndSurvivesRestart() throws Exception {
        startPastHistory();
        v(R.id.imageSystem).performClick();
        // Switches through languages 1 to 4, each one awaited, and ends on 4, whose System title
        // is 系统. After the restart, the start screen's title 任务 shows that the choice was kept.
        // choose(0) then switches back to the first language.
        for (int lang : new int[] {1, 2, 3, 4}) choose(lang);
        assertEquals("系统", text(R.id.textView));
        Host.stop();
        start();
        Host.run(1500);
        assertEquals("任务", text(R.id.textView));
        v(R.id.imageSystem).performClick();
        choose(0);
    }

    /** Picks a language on the System screen, which then shows its "parameters" button in it. */
    private void choose(int lang) {
        // Indexed by the spinner position: the text that textParameters must show once that
        // language is active.
        String[] parameters = {"parameters", "Parameter", "parametri", "parametry", "参数"};
        Host.run(500); // the screen is laid out before the user can pick
        ((Spinner) v(R.id.spinnerFlag)).setSelection(lang);
        // Polls up to 5000 ms until the button shows the chosen language's word.
        Host.await(() -> text(R.id.textParameters).equals(parameters[lang]), 5000);
    }

    private static String history() {
        // Reads the HTML last loaded into the dialog's WebView. It checks the page frame, which
        // ends with the platform line separator, the version history heading, the 2.2.35 entry and
        // its first item, and returns the HTML for comparison.
        String html = shadowOf((WebView) Host.dialog().findViewById(R.id.textMessage)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.startsWith("<html><head>") && html.endsWith("</body>" + System.lineSeparator() + "</html>"));
        assertTrue(html.contains("<h3>" + Labels.VersionHistory + "</h3>") && html.contains("2.2.35</cite>")
                && html.contains("<td>" + Labels.h_2_2_35_1 + "</td>"));
        return html;
    }

    @Test
    public void versionHistoryOnceAfterFirstSplashAndFromDrawer() throws Exception {
        start();
        Host.versionHistory();
        String first = history();
        Host.dialog().cancel();
        Host.stop();
        start();
        // After the restart, 9000 ms pass and no dialog appears, so the history shows only after
        // the first start. The drawer item must then load exactly the same HTML.
        Host.run(9000);
        assertNull(Host.dialog());
        NavigationView nav = a.findViewById(R.id.nav_view_projects);
        a.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_version_history));
        assertEquals(first, history());
    }

    @Test
    public void sendEditAndImportExcelTemplates() throws Exception {
        startPastHistory();
        v(R.id.imageSystem).performClick();
        v(R.id.pParameters).performClick();
        v(R.id.buttonTemplates).performClick();
        // The template button starts an intent whose EXTRA_INTENT is the send intent. Its
        // EXTRA_STREAM is the zip that is rewritten below.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // on a computer: open the sent zip, edit the STIPA template, zip the templates flat again
        File edited = new File(Environment.getExternalStorageDirectory(), "edited.zip");
        int templates = 0;
        try (ZipInputStream in = new ZipInputStream(a.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM)));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(edited))) {
            // templates counts the entries, and every name must match one of the template file
            // patterns; 26 are expected in all.
            for (ZipEntry e; (e = in.getNextEntry()) != null; templates++) {
                assertTrue(e.getName(), e.getName().matches("(ISO140_(Rw|DnTw|R45|Ln|LnT)|ISO16283_(Rw|DnTw|R45|Ln|LnT|LiFmax)|stipa|undefined)\\.xls[xm]"));
                out.putNextEntry(new ZipEntry(e.getName()));
                byte[] bytes = in.readAllBytes();
                // Only stipa.xlsx changes: cell A41 (row index 40) gets "edited" and the workbook
                // is written as this entry's data. Every other entry is copied byte for byte.
                if (e.getName().equals("stipa.xlsx")) {
                    XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(bytes));
                    wb.getSheetAt(0).createRow(40).createCell(0).setCellValue("edited");
                    wb.write(out);
                } else {
                    out.write(bytes);
                }
            }
        }
        assertEquals(26, templates);

        v(R.id.buttonTemplatesImport).performClick();
        AlertDialog explorer = (AlertDialog) Host.dialog();
        int row = 0;
        while (!explorer.getListView().getAdapter().getItem(row).toString().equals("edited.zip")) row++;
        shadowOf(explorer).clickOnItem(row);
        Host.await(() -> message().equals(Labels.ImportSucceeded), 5000);
        // The imported stipa.xlsx lands in the working folder and must hold the edit.
        try (XSSFWorkbook wb = new XSSFWorkbook(new File(a.GetWorkingFolder(), "stipa.xlsx"))) {
            assertEquals("edited", wb.getSheetAt(0).getRow(40).getCell(0).getStringCellValue());
        }
    }

    @Test
    public void measuredRowsToExcelTable() throws Exception {
        startPastHistory();
        ListView list = (ListView) v(R.id.listView);
        int row = 0;
        while (!WALL.equals(list.getAdapter().getItem(row))) row++;
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        TableLayout rows = (TableLayout) v(R.id.tableLay);
        View room = rows.getChildAt(0);
        // Advances through the table rows until a title starts with the Receiving label and " (",
        // then opens that room's receiving panel.
        for (int i = 0; !((TextView) room.findViewById(R.id.panelTitle1)).getText().toString().startsWith(Labels.Receiving + " ("); ) room = rows.getChildAt(++i);
        room.findViewById(R.id.panelReceiv).performClick();
        v(R.id.pExcel).performClick();
        // The export is awaited for up to 20000 ms as an ACTION_VIEW with the type
        // application/vnd.ms-excel.
        Host.await(() -> shadowOf(a).peekNextStartedActivity().getAction().equals(Intent.ACTION_VIEW), 20000);
        assertEquals("application/vnd.ms-excel", shadowOf(a).getNextStartedActivity().getType());
        // the table of the screen, in the STIPA template, under the task's name
        Project wall = manager().mBase().GetProject(WALL);
        // The file is named after the task. Sheet 1 holds a header row from No\Hz to 5.0k in
        // column 21, and then, for positions 0 and 1, the 21 background band values written with
        // one decimal in Locale.US. The DEL and AVG rows follow.
        try (XSSFWorkbook wb = new XSSFWorkbook(new File(a.GetWorkingFolder(), "Party wall 2_03 _ 2_04.xlsx"))) {
            Sheet table = wb.getSheetAt(1);
            assertEquals("No\\Hz", table.getRow(0).getCell(0).getStringCellValue());
            assertEquals("5.0k", table.getRow(0).getCell(21).getStringCellValue());
            for (int i = 0; i < 2; i++)
                for (int f = 0; f < 21; f++)
                    assertEquals(String.format(Locale.US, "%.1f", wall.GetSoundLevel(i, 0, 0, SoundLevelType.Background).GetVal(f)),
                            table.getRow(1 + i).getCell(1 + f).getStringCellValue());
            assertEquals("DEL", table.getRow(3).getCell(0).getStringCellValue());
            assertEquals("AVG", table.getRow(4).getCell(0).getStringCellValue());
        }
    }

    @Test
    public void defaultTasksOnFirstStartThenPreviousVersionImported() throws Exception {
        start();
        ListView list = (ListView) v(R.id.listView);
        // The first start must yield the two default tasks and two files in DATA, in either order.
        Host.await(() -> list.getAdapter().getCount() == 2 && new File(a.GetWorkingFolder(), "DATA").list().length == 2, 10000);
        assertEquals(new HashSet<>(Arrays.asList(WALL, FLOOR)), new HashSet<>(Arrays.asList(list.getAdapter().getItem(0), list.getAdapter().getItem(1))));
        Host.stop();
        // that was version 2.2.34, with one more task and its photo; a task-file import left CertCache
        File files = new File(a.GetWorkingFolder()).getParentFile(), old = new File(files, "2.2.34");
        assertTrue(new File(a.GetWorkingFolder()).renameTo(old));
        new File(files, HomeActivity.FILE_BROWSER_CACHE_DIR).mkdirs();
        String guid = "0f1e2d3c-0000-4000-8000-000000000001", photo = "0f1e2d3c-0000-4000-8000-000000000002";
        Files.write(new File(old, "photos/" + photo + ".jpg").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(old, "DATA/Old_wall.spr").toPath(), ("{\"pTaskName\": \"Old wall\", \"ObjectName\": \"Old building\", \"pType\": \"STL\", "
                + "\"GUID\": \"" + guid + "\", \"pFileName\": \"Old_wall\", \"pPhotos\": [{\"Name\": \"" + photo + "\"}]}").getBytes());

        // The next start must report DataBaseWasImported with three tasks, and copy the old photo
        // into the photo folder.
        start(); // the first start of 2.2.35
        ListView tasks = (ListView) v(R.id.listView);
        Host.await(() -> message().equals(Labels.DataBaseWasImported) && tasks.getAdapter().getCount() == 3, 20000);
        assertEquals("Old wall", manager().mBase().GetProject(guid).GetTaskName());
        assertTrue(new File(a.GetPhotoFolder(), photo + ".jpg").exists());
    }

    /** A broken task file is restored from its .back copy, also when that copy has no object short label. */
    @Test
    public void brokenTaskFileRestoredFromItsBackup() throws Exception {
        start();
        File data = new File(a.GetWorkingFolder(), "DATA");
        Host.await(() -> data.list() != null && data.list().length == 2, 10000);
        Host.stop();
        String guid = "0f1e2d3c-0000-4000-8000-000000000003";
        // The task file holds only "{", while its .back copy is valid JSON whose ObjectShortLabel
        // is null.
        Files.write(new File(data, "Hall_wall.spr").toPath(), "{".getBytes());
        Files.write(new File(data, "Hall_wall.back").toPath(), ("{\"pTaskName\": \"Hall wall\", \"ObjectName\": \"Example: residential building\", "
                + "\"ObjectShortLabel\": null, \"pType\": \"STL\", \"GUID\": \"" + guid + "\", \"pFileName\": \"Hall_wall\"}").getBytes());

        start();
        // mBase() is checked before GetProject, so the poll does not throw while the base is still
        // null.
        Host.await(() -> manager().mBase() != null && manager().mBase().GetProject(guid) != null, 20000);
        assertEquals("Hall wall", manager().mBase().GetProject(guid).GetTaskName());
        // A length above one byte shows that the .spr was rewritten, replacing the broken "{".
        assertTrue(new File(data, "Hall_wall.spr").length() > 1);
    }
}
