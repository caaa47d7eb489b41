/*
 * Robolectric tests that drive HomeActivity from its start screen through the Host helper, then
 * check both the shown views and the task files the app writes. Each test calls startApp, then
 * steps through screens of the ViewAnimator by clicking views on the current screen only. After
 * each step it runs the host for a while so posted work finishes. The tests cover the projects
 * list (open, add, export, archive, find, delete, select), the task form and its expression
 * fields, importing .spr and .svz task files, and the photo gallery. Where the app writes
 * asynchronously, a test polls the JSON text of a task's DATA/<name>.spr file with Host.await.
 */
package lantedor.ba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.core.content.FileProvider;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lantedor.ba.common.Labels;
import lantedor.ba.data.Project;
import lantedor.ba.host.Host;

/** Jobs of the projects list, the task definition, the task-file import and the photo gallery, run from the start. */
@RunWith(RobolectricTestRunner.class)
public class ProjectsJobsTest {

    /**
     * JUnit runs this even when a test throws, so the app started by startApp is stopped after
     * every test.
     */
    @After public void stop() throws Exception { Host.stop(); }

    /**
     * Cancels the version-history dialog that appears at start and runs the host for 1500 ms, so
     * the list rows exist before a test reads them.
     */
    private static HomeActivity startApp() throws Exception {
        HomeActivity a = (HomeActivity) Host.start();
        Host.versionHistory().cancel();
        Host.run(1500);
        return a;
    }

    /**
     * The other helpers look ids up only inside this view, so a view with the same id on a hidden
     * screen is never found.
     */
    private static View screen(HomeActivity a) {
        return ((ViewAnimator) a.findViewById(R.id.ViewAnimator)).getCurrentView();
    }

    /**
     * Tests use this index to tell which screen is shown: 5 is the task form after pAdd, 8 the
     * task window after OK on a new task, 9 the window of the impact sample, 2 the photo gallery.
     */
    private static int child(HomeActivity a) {
        return ((ViewAnimator) a.findViewById(R.id.ViewAnimator)).getDisplayedChild();
    }

    private static ListView list(HomeActivity a) {
        return screen(a).findViewById(R.id.listView);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * The 300 ms host run lets the handlers posted by the click finish before the caller asserts.
     */
    private static void click(HomeActivity a, int id) {
        screen(a).findViewById(id).performClick();
        Host.run(300);
    }

    /** Types into a field and leaves it, as the focus listeners expect. */
    private static void type(HomeActivity a, int id, String text) {
        // setText alone fires no focus change, so the listener is called with hasFocus false.
        // Leaving the field is what evaluates an expression such as "3*4.5" into 13.5; fields
        // without a listener are only set.
        EditText e = screen(a).findViewById(id);
        e.setText(text);
        if (e.getOnFocusChangeListener() != null) e.getOnFocusChangeListener().onFocusChange(e, false);
        Host.run(200);
    }

    /**
     * Calls the listener directly, with pos as both position and id; the row must be laid out,
     * because getChildAt returns only visible rows.
     */
    private static void longClick(ListView list, int pos) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(pos), pos, pos);
        Host.run(300);
    }

    /**
     * Expects a dialog to be shown and reads its standard message text view.
     */
    private static String message() {
        return ((TextView) Host.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void button(int which) {
        ((AlertDialog) Host.dialog()).getButton(which).performClick();
        Host.run(500);
    }

    /**
     * A missing or unreadable file reads as "", so await predicates can poll a file that is not
     * written yet.
     */
    private static String read(File f) {
        try {
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The folder name is concatenated without a separator, so GetWorkingFolder must end with one;
     * the result is <working folder>DATA/<fileName>.spr.
     */
    private static File data(HomeActivity a, String fileName) {
        return new File(a.GetWorkingFolder() + "DATA", fileName + ".spr");
    }

    @Test
    public void projectsList() throws Exception {
        // The start list holds two tasks: row 0 is the floor (file Floor_2_) and row 1 is the
        // party wall (file Party_wa).
        HomeActivity a = startApp();
        ListView list = list(a);
        assertEquals(2, list.getCount());

        // open a task (the impact sample opens the ISO 140 window), add a task; Back returns each time
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(9, child(a));
        a.onBackPressed();
        click(a, R.id.pAdd);
        assertEquals(5, child(a));
        a.onBackPressed();
        Host.run(300);

        // long-press selects the party wall; Export shares its .svz and leaves export mode
        View bar = screen(a).findViewById(R.id.rlExport);
        longClick(list(a), 1);
        assertEquals(View.VISIBLE, bar.getVisibility());
        click(a, R.id.pExport);
        // Export finishes off the UI thread, so the test waits for the bar to hide rather than
        // checking right after the click.
        Host.await(() -> bar.getVisibility() != View.VISIBLE, 10000);
        // The app starts a chooser; the wrapped share intent in EXTRA_INTENT carries the list of
        // file URIs.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> sent = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(sent.get(0).getPath().endsWith("/Party_wa.svz"));
        assertTrue(new File(a.GetWorkingFolder() + "Party_wa.svz").length() > 0);

        // archive the floor: it leaves the list, and its file says so
        longClick(list(a), 0);
        click(a, R.id.pArchive);
        // Confirms the archive question; the archived task then drops out of the default list,
        // leaving one row.
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, list(a).getCount());
        Host.await(() -> read(data(a, "Floor_2_")).contains("\"Archive\": true"), 5000);

        // find "floor": nothing, until archived tasks are included; OK keeps the filter
        click(a, R.id.pFind);
        AlertDialog find = (AlertDialog) Host.dialog();
        ((EditText) find.findViewById(R.id.textEditProject)).setText("floor");
        // The list filters while the text is typed, before OK. No row matches "floor" until
        // archived tasks are included.
        Host.await(() -> list(a).getCount() == 0, 5000);
        find.findViewById(R.id.checkBoxArchive).performClick();
        Host.run(300);
        assertEquals(1, list(a).getCount());
        find.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(300);
        // OK keeps both the filter and the archive checkbox, so the one row shown is the archived
        // floor, with Labels.Archive as its status.
        assertEquals(Labels.Archive, text(list(a).getChildAt(0), R.id.textViewStatus));

        // delete it: its file goes, the filtered list is empty
        longClick(list(a), 0);
        click(a, R.id.pDelete);
        button(AlertDialog.BUTTON_POSITIVE);
        // Unlike archiving, the file is gone as soon as the confirm click has run, so no wait is
        // needed.
        assertFalse(data(a, "Floor_2_").exists());
        assertEquals(0, list(a).getCount());

        // Select switches export mode on and off; Back also leaves it, without asking to close
        click(a, R.id.pSelect);
        assertEquals(View.VISIBLE, bar.getVisibility());
        click(a, R.id.pSelect);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        // Turned on a third time so that Back, not Select, is what turns it off; no close question
        // may appear.
        click(a, R.id.pSelect);
        a.onBackPressed();
        Host.run(300);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        assertNull(Host.dialog());
    }

    @Test
    public void taskDefinition() throws Exception {
        HomeActivity a = startApp();
        click(a, R.id.pAdd);
        type(a, R.id.textEditObject, "Flat 12");
        type(a, R.id.textEditTaskName, "Bedroom wall");
        // The file name is derived from the task name: "Bedroom wall" gives "Bedroom_", as "Party
        // wall" gave "Party_wa".
        assertEquals("Bedroom_", text(screen(a), R.id.textEditFileName));
        ((Spinner) screen(a).findViewById(R.id.spinerNorm)).setSelection(0);
        Host.run(300);
        // Spinner position 0 fills the norm field with "ISO-140".
        assertEquals("ISO-140", text(screen(a), R.id.textEditNorm));
        type(a, R.id.textEditArea, "3*4.5");
        assertEquals("13.5", text(screen(a), R.id.textEditArea));
        type(a, R.id.textEditNameS, "Kitchen");
        type(a, R.id.textEditNameR, "Bedroom");
        // "3*" cannot be evaluated, so a message dialog opens; it is cancelled before the field is
        // retyped.
        type(a, R.id.textEditVolumeS, "3*");
        assertEquals("Incomplete expression: 3*", message());
        Host.dialog().cancel();
        // 2.5*4*4 = 40, shown later as "40.0" when the task is reopened; 2.5*(3+1)*3 = 30.
        type(a, R.id.textEditVolumeS, "2.5*4*4");
        type(a, R.id.textEditVolumeR, "2.5*(3+1)*3");
        Host.run(2500);  // the room-name watchers (2 s after typing) are done
        click(a, R.id.pOk);
        assertEquals(8, child(a));
        Host.await(() -> data(a, "Bedroom_").exists(), 5000);
        a.onBackPressed();
        Host.run(300);
        assertEquals("Bedroom wall", text(list(a).getChildAt(0), R.id.textView));
        // The list item's toString is the task's guid, which is later looked for in the saved
        // JSON.
        String guid = list(a).getItemAtPosition(0).toString();

        // edit it: the form shows what was saved, the area icon shows its expression
        list(a).performItemClick(list(a).getChildAt(0), 0, 0);
        click(a, R.id.imageTaskEdit);
        assertEquals("Flat 12", text(screen(a), R.id.textEditObject));
        assertEquals("40.0", text(screen(a), R.id.textEditVolumeS));
        // The area icon swaps the stored value (13.5) for the expression it came from ("3*4.5").
        screen(a).findViewById(R.id.imageArea).performClick();
        assertEquals("3*4.5", text(screen(a), R.id.textEditArea));
        type(a, R.id.textEditArea, "2*5");
        // an existing task switched to STIPA is not offered a new ambient-noise measurement
        Spinner typeSpinner = screen(a).findViewById(R.id.spinerType);
        // Position 6 of the type spinner is STIPA here. The method spinner is refilled for that
        // type, and the type is set back to position 0 before saving.
        typeSpinner.setSelection(6);
        Host.run(300);
        Spinner method = screen(a).findViewById(R.id.spinerMethod);
        for (int i = 0; i < method.getCount(); i++) assertFalse(method.getItemAtPosition(i).toString().contains(Labels.Measure));
        typeSpinner.setSelection(0);
        Host.run(300);
        click(a, R.id.pOk);
        // 2*5 is stored both as the expression and as "Area": 10.0, while the receiving-room
        // volume expression typed earlier is kept.
        Host.await(() -> read(data(a, "Bedroom_")).contains("\"AreaCalculation\": \"2*5\""), 5000);
        String json = read(data(a, "Bedroom_"));
        assertTrue(json.contains(guid) && json.contains("\"Area\": 10.0") && json.contains("\"VolumeCalculation\": \"2.5*(3+1)*3\""));
    }

    /** Lets the file picker resolve, taps Import and returns the picked file as a content URI. */
    private static void importFile(HomeActivity a, File picked) throws Exception {
        ComponentName picker = new ComponentName("org.files", "org.files.Pick");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(picker, filter);
        click(a, R.id.pImport);
        // Answers the pick with a content URI from the app's FileProvider authority, so the picked
        // file must lie in a folder the provider exposes.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(a, "lantedor.ba.provider", picked)));
        // Progress dialogs are skipped; the first other dialog is the import's result message.
        Host.await(() -> Host.dialog() != null && !(Host.dialog() instanceof ProgressDialog), 10000);
    }

    @Test
    public void importTaskFiles() throws Exception {
        HomeActivity a = startApp();
        // Row 1 is the party wall; its guid and file text are the base for both imported files.
        String wallGuid = list(a).getItemAtPosition(1).toString();
        String wall = read(data(a, "Party_wa"));
        File downloads = new File(a.getExternalFilesDir(null), "Download");
        downloads.mkdirs();

        // a task from another device whose file name is taken here: imported beside the party wall
        File other = new File(downloads, "Party_wa.spr");
        // A new guid and task name with the same file name make this a different task, so it is
        // added as a third task and the party wall keeps its name.
        Files.write(other.toPath(), wall.replace(wallGuid, "0b5c3f7e-2a41-4d8e-9c6b-7f1e2d3a4b5c")
                .replace("Party wall", "Other wall").getBytes(StandardCharsets.UTF_8));
        importFile(a, other);
        assertEquals(Labels.FileWasImported, message());
        Host.dialog().cancel();
        assertEquals(3, list(a).getCount());
        assertEquals("Party wall 2.03 / 2.04", a.GetProject(wallGuid).GetTaskName());

        // an older export of the party wall, from before its file was renamed: Overwrite replaces it
        File svz = new File(downloads, "Party.svz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(svz))) {
            zip.putNextEntry(new ZipEntry("Party_ol.spr"));
            zip.write(wall.replace("\"Party_wa\"", "\"Party_ol\"").replace("Party wall", "Party wall old").getBytes(StandardCharsets.UTF_8));
        }
        importFile(a, svz);
        assertEquals("Party wall old 2.03 / 2.04 " + Labels.OlreadyExists, message());
        // Overwrite matches by guid: the content lands in Party_wa.spr, no Party_ol.spr is made,
        // and the list still counts three.
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, list(a).getCount());
        assertEquals("Party wall old 2.03 / 2.04", a.GetProject(wallGuid).GetTaskName());
        assertTrue(read(data(a, "Party_wa")).contains("Party wall old"));
        assertFalse(data(a, "Party_ol").exists());
        if (Host.dialog() != null) Host.dialog().cancel();  // the "imported" message; its timer ends with it
        Host.run(1500);
    }

    /** Answers the camera request: writes a picture through the FileProvider URI that the app handed over. */
    private static void takePicture(HomeActivity a, int color) throws Exception {
        // The "output" extra is the URI that MediaStore.EXTRA_OUTPUT names; writing a 400 x 300
        // JPEG of one colour through it stands for the photo, and the result carries no data.
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        Bitmap bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        try (OutputStream out = a.getContentResolver().openOutputStream(camera.getParcelableExtra("output"))) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        Host.run(500);
    }

    /** Long-presses a gallery row and picks an entry of its context menu. */
    private static void contextMenu(HomeActivity a, int row, String entry) {
        // If no menu entry equals the given text, nothing is clicked.
        list(a).getChildAt(row).performLongClick();
        Host.run(300);
        ListView menu = ((AlertDialog) Host.dialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++)
            if (menu.getItemAtPosition(i).toString().equals(entry)) menu.performItemClick(menu.getChildAt(i), i, i);
        Host.run(300);
    }

    @Test
    public void photoGallery() throws Exception {
        HomeActivity a = startApp();
        String guid = list(a).getItemAtPosition(0).toString();
        // The same Project object is read after the app acts, so changes to its photo list show up
        // here without reloading.
        Project floor = a.GetProject(guid);
        list(a).performItemClick(list(a).getChildAt(0), 0, 0);
        click(a, R.id.imageTaskEdit);
        click(a, R.id.imagePhoto);

        // no photos yet: the camera opens at once, then the description dialog
        takePicture(a, 0xff3366cc);
        AlertDialog d = (AlertDialog) Host.dialog();
        ((EditText) d.findViewById(R.id.textName)).setText("North wall");
        ((EditText) d.findViewById(R.id.textDescription)).setText("crack near the socket");
        button(AlertDialog.BUTTON_POSITIVE);
        // Saving the description returns to the gallery, child 2.
        assertEquals(2, child(a));
        assertEquals("crack near the socket", text(list(a).getChildAt(0), R.id.textView1));
        // Each photo id is stored in GetPhotos and names a <id>.jpg file in the photo folder.
        String first = floor.GetPhotos()[0];
        assertTrue(new File(a.GetPhotoFolder() + first + ".jpg").length() > 0);

        // the drawer's "take photo" entry takes a second one; the drawer keeps its System entry
        Menu drawer = ((NavigationView) a.findViewById(R.id.nav_view_projects)).getMenu().getItem(0).getSubMenu();
        assertTrue(drawer.getItem(0).isVisible());
        a.onNavigationItemSelected(drawer.getItem(2));
        takePicture(a, 0xffcc6633);
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, list(a).getCount());
        String second = floor.GetPhotos()[1];

        // view, set as representative, edit
        list(a).performItemClick(list(a).getChildAt(0), 0, 0);
        assertEquals("image/*", shadowOf(a).getNextStartedActivity().getType());
        // Gallery rows follow the GetPhotos order: row 1 is the second photo, which then moves to
        // the front. After that, row 1 is the first photo, so the edit and the delete below both
        // act on it.
        contextMenu(a, 1, Labels.SetAsRepresentative);
        assertEquals(second, floor.GetPhotos()[0]);
        contextMenu(a, 1, Labels.Edit);
        ((EditText) Host.dialog().findViewById(R.id.textName)).setText("North wall, left");
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("North wall, left", text(list(a).getChildAt(1), R.id.textView));

        // delete the first photo: its file goes and the saved task keeps only the second
        contextMenu(a, 1, Labels.Delete);
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, list(a).getCount());
        assertFalse(new File(a.GetPhotoFolder() + first + ".jpg").exists());
        Host.await(() -> read(data(a, "Floor_2_")).contains(second) && !read(data(a, "Floor_2_")).contains(first), 5000);

        a.onBackPressed();
        Host.run(300);
        // Back from the gallery returns to the task form, child 5.
        assertEquals(5, child(a));
    }
}
