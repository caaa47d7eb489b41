/*
 * Checks that the choices on the Parameters screen persist across a restart. The test toggles
 * every checkbox in BOXES, confirms saving when leaving the screen and checks that parameters.obj
 * exists in the working folder. It then starts a second activity and compares each box with the
 * state recorded before the restart. The Parameters screen is reached from the projects list
 * through window 1 and is window 7.
 */
package lantedor.ba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lantedor.ba.common.Labels;
import lantedor.ba.host.Host;

@RunWith(RobolectricTestRunner.class)
public class ParametersJobTest {

    /**
     * Every option box of the Parameters screen that the test toggles; the two arrays are indexed
     * alike.
     */
    private static final int[] BOXES = {R.id.checkExportAllData, R.id.checkConfirmOnStop, R.id.checkConfirmOnStart,
            R.id.checkMessageOnMeasurementComplete, R.id.checkRemindAboutImport, R.id.checkAutoConnect,
            R.id.checkUseTwoInOneRoom, R.id.checkCanZipFile, R.id.checkAddPhotoToExport, R.id.checkCompressPhotos,
            R.id.checkExcelMacro};

    @After
    public void stop() throws Exception {
        Host.stop();
    }

    /** Opens the Parameters screen from the projects list: System icon, then Parameters. */
    private static ViewAnimator openParameters(HomeActivity a) {
        ViewAnimator va = a.findViewById(R.id.ViewAnimator);
        va.getCurrentView().findViewById(R.id.imageSystem).performClick();
        assertEquals(1, va.getDisplayedChild());
        va.getCurrentView().findViewById(R.id.pParameters).performClick();
        Host.run(100);
        // Index 7 of the ViewAnimator is the Parameters screen.
        assertEquals(7, va.getDisplayedChild());
        return va;
    }

    @Test
    public void eachOptionIsSavedAndReadBackOnTheNextStart() throws Exception {
        HomeActivity a = (HomeActivity) Host.start();
        Host.versionHistory().cancel();
        ViewAnimator va = openParameters(a);
        boolean[] chosen = new boolean[BOXES.length];
        for (int i = 0; i < BOXES.length; i++) {
            CheckBox box = va.getCurrentView().findViewById(BOXES[i]);
            box.performClick();
            // The state is read after the click rather than assumed, so the test does not depend
            // on the default values.
            chosen[i] = box.isChecked();
        }
        va.getCurrentView().findViewById(R.id.spaceTop).findViewById(R.id.imageBack).performClick();
        Host.run(100);
        AlertDialog ask = (AlertDialog) Host.dialog();
        // Leaving with changes asks Labels.DoSave; the positive button saves and returns to window
        // 1.
        assertEquals(Labels.DoSave, ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(100);
        assertEquals(1, va.getDisplayedChild());
        assertTrue(new File(a.GetWorkingFolder() + "parameters.obj").isFile());

        // A full stop and restart makes the second activity read parameters.obj.
        Host.stop();
        HomeActivity b = (HomeActivity) Host.start();
        View splash = ((ViewAnimator) b.findViewById(R.id.ViewAnimator)).getCurrentView().findViewById(R.id.splashLayout);
        // The splash thread shows the splash and hides it again; a slow start may do both before the first look.
        Host.await(() -> splash.getVisibility() != View.VISIBLE && Host.appThreadsEnded(), 20000);
        va = openParameters(b);
        for (int i = 0; i < BOXES.length; i++)
            assertEquals("box " + i, chosen[i], ((CheckBox) va.getCurrentView().findViewById(BOXES[i])).isChecked());
        va.getCurrentView().findViewById(R.id.spaceTop).findViewById(R.id.imageBack).performClick();
        Host.run(100);
        assertEquals(1, va.getDisplayedChild());
    }
}
