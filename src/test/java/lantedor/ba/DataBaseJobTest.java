/*
 * Drives HomeActivity under Robolectric through the data base page: sending the data base as a
 * zip, writing a backup, deleting a task, restoring the backup, and checking that a second message
 * box replaces the first one at once. Each test starts the app through Host.start and cancels the
 * version history dialog before working, and the @After method stops the host after every test.
 * The helpers look up views in the page the ViewAnimator shows and read the text of Host's current
 * dialog.
 */
package lantedor.ba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import lantedor.ba.common.Labels;
import lantedor.ba.host.Host;

@RunWith(RobolectricTestRunner.class)
public class DataBaseJobTest {

    @After
    public void stop() throws Exception {
        Host.stop();
    }

    /**
     * Ids are looked up in the shown page only, so a view with the same id on another page of the
     * ViewAnimator is not found instead.
     */
    private static View screen(HomeActivity a) {
        return ((ViewAnimator) a.findViewById(R.id.ViewAnimator)).getCurrentView();
    }

    /**
     * Returns "" when there is no dialog or it has no message view, so the awaits that compare
     * against a label keep polling instead of throwing.
     */
    private static String message() {
        TextView t = Host.dialog() == null ? null : Host.dialog().findViewById(android.R.id.message);
        return t == null ? "" : t.getText().toString();
    }

    /**
     * The data base page is reached from the System image, and it is child 10 of the ViewAnimator.
     */
    private static void openDataBase(HomeActivity a) {
        screen(a).findViewById(R.id.imageSystem).performClick();
        screen(a).findViewById(R.id.pDataBase).performClick();
        Host.run(100);
        assertEquals(10, ((ViewAnimator) a.findViewById(R.id.ViewAnimator)).getDisplayedChild());
    }

    @Test
    public void sendBackUpDeleteAndRestore() throws Exception {
        HomeActivity a = (HomeActivity) Host.start();
        Host.versionHistory().cancel();
        ListView list = screen(a).findViewById(R.id.listView);
        // The start state has two tasks; the later counts of 1 and 2 are measured against it.
        assertEquals(2, list.getCount());
        openDataBase(a);

        // Clearing first makes the next started activity the one the send button starts. The array
        // lets the lambda hand that intent out, since a lambda cannot assign a local.
        shadowOf(a).clearNextStartedActivities();
        screen(a).findViewById(R.id.button1).performClick();
        Intent[] sent = new Intent[1];
        Host.await(() -> (sent[0] = shadowOf(a).getNextStartedActivity()) != null, 10000);
        // The started intent carries the actual send intent as its EXTRA_INTENT.
        Intent send = sent[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("BAdataBase.zip", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // Writing the backup asks twice: the first dialog is answered with its negative button
        // and, after Host.run, the next with its positive one. Only then is CopyWasCreated
        // awaited.
        screen(a).findViewById(R.id.button2).performClick();
        ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.run(100);
        ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.await(() -> Labels.CopyWasCreated.equals(message()), 10000);
        File backup = new File(Environment.getExternalStorageDirectory(), "DataBase_back.zip");
        assertTrue(backup.length() > 0);
        // Besides the non-empty DataBase_back.zip in external storage, the photo folder must list
        // no files at this point.
        assertEquals("[]", Arrays.toString(new File(a.photoFolder()).list()));
        Host.dialog().cancel();

        // Two back clicks return to the task list, where the first row is long-clicked, deleted
        // and confirmed, leaving one task.
        screen(a).findViewById(R.id.spaceTop).findViewById(R.id.imageBack).performClick();
        screen(a).findViewById(R.id.spaceTop).findViewById(R.id.imageBack).performClick();
        list = screen(a).findViewById(R.id.listView);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        screen(a).findViewById(R.id.pDelete).performClick();
        ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(500);
        list = screen(a).findViewById(R.id.listView);
        assertEquals(1, list.getCount());

        openDataBase(a);
        // button3 opens a file list dialog. The loop walks its rows to the backup's file name and
        // runs past the end if that file is not listed.
        screen(a).findViewById(R.id.button3).performClick();
        AlertDialog explorer = (AlertDialog) Host.dialog();
        int row = 0;
        while (!explorer.getListView().getAdapter().getItem(row).toString().equals(backup.getName())) row++;
        shadowOf(explorer).clickOnItem(row);
        Host.run(100);
        assertEquals(Labels.DoYouWantReplaceDataBase, message());
        ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.await(() -> Labels.DataBaseWasImported.equals(message()), 10000);
        // After the import the working folder holds a photos1 folder, and going back shows two
        // tasks again.
        assertTrue(new File(a.GetWorkingFolder(), "photos1").isDirectory());
        screen(a).findViewById(R.id.spaceTop).findViewById(R.id.imageBack).performClick();
        screen(a).findViewById(R.id.spaceTop).findViewById(R.id.imageBack).performClick();
        list = screen(a).findViewById(R.id.listView);
        assertEquals(2, list.getCount());
    }

    /** A message shown while another one's time runs replaces it at once and keeps its own time. */
    @Test
    public void aNewMessageReplacesTheShownOneAtOnce() throws Exception {
        Host.start();
        Host.versionHistory().cancel();
        // aManager is a static field of HomeActivity, read by reflection.
        AssManager manager = ReflectionHelpers.getStaticField(HomeActivity.class, "aManager");
        manager.ShowDialog(Labels.CopyWasCreated, 3);
        Host.run(1000);
        long start = System.currentTimeMillis();
        // The second call must return within 1000 ms of wall time. Host.run then brings the total
        // to 3500 after the first call, and the second text must still be shown, so its time was
        // not cut to what remained of the first message's time.
        manager.ShowDialog(Labels.DataBaseWasImported, 4);
        assertTrue(System.currentTimeMillis() - start < 1000);
        Host.run(2500);
        assertEquals(Labels.DataBaseWasImported, message());
    }
}
