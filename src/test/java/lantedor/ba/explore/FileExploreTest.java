/*
 * Runs FileExplore under Robolectric against the emulated external storage: a .zip file is created
 * there, the folder is loaded with a .zip filter, the dialog is built and its first item clicked,
 * and both registered listeners must hear the pick.
 */
package lantedor.ba.explore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileExploreTest {

    /** Picking a file in the dialog reaches the listener, which reads the path back. */
    @Test
    public void pickedFileReachesListener() throws Exception
    {
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        // The test expects this file as item 0 of the dialog's list.
        new File(dir, "backup.zip").createNewFile();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        final FileExplore fileExplore = new FileExplore();
        final ArrayList<String> paths = new ArrayList<String>();
        FileExploreEventListener listener = new FileExploreEventListener(null, fileExplore);
        listener.SetIFileExploreReturn(new IFileExploreReturn() {
            @Override
            public void Path(String desc) {
                paths.add(desc);
            }
        });
        fileExplore.AddCustomListener(listener);
        // Records whether the event's source is the FileExplore instance itself.
        fileExplore.AddCustomListener(new CustomListener() {
            @Override
            public void CustomEventOccurred(CustomEvent evt) {
                paths.add(evt.getSource() == fileExplore ? "source" : "other");
            }
        });
        fileExplore.SetFileFilter(".zip");
        fileExplore.LoadPath(activity);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        fileExplore.CreateDialog(builder);
        AlertDialog dialog = builder.show();
        shadowOf(dialog).clickOnItem(0);

        // One entry per listener, in the order they were added: the path from the first, then the
        // source check from the second.
        assertEquals(2, paths.size());
        assertEquals(dir.getAbsolutePath() + "/backup.zip", paths.get(0));
        assertEquals("source", paths.get(1));
    }
}
