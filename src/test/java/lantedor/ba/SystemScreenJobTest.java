/*
 * Drives the home activity through the system screen with the Bluetooth adapter switched off,
 * checking a chain of screen changes, prompts and outgoing intents in one test. Each step clicks a
 * view found in the ViewAnimator's current child, lets Host.run or Host.await process the result,
 * and then checks one of three things: the displayed child index, the message of Host.dialog(), or
 * the next intent recorded by the Robolectric shadow of the activity. The steps depend on each
 * other, since every click expects the screen the previous step reached. The last part reads the
 * recreated activity through the static aManager field.
 */
package lantedor.ba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import lantedor.ba.common.Labels;
import lantedor.ba.host.Host;

@RunWith(RobolectricTestRunner.class)
public class SystemScreenJobTest {

    /**
     * Runs after the test even when an assertion fails, so Host.stop is reached whatever step
     * failed.
     */
    @After
    public void stop() throws Exception {
        Host.stop();
    }

    /**
     * Reads the current child anew on each call, because clicks switch the animator's child and a
     * view found earlier may belong to a screen no longer shown.
     */
    private static View screen(HomeActivity a) {
        return ((ViewAnimator) a.findViewById(R.id.ViewAnimator)).getCurrentView();
    }

    /**
     * The test compares this index with fixed numbers such as 1 and 4, so it depends on the order
     * of the animator's children in the layout.
     */
    private static int child(HomeActivity a) {
        return ((ViewAnimator) a.findViewById(R.id.ViewAnimator)).getDisplayedChild();
    }

    /**
     * Returns an empty string instead of null when no dialog shows or it has no message view, so
     * assertEquals against a label fails with a readable difference rather than a
     * NullPointerException.
     */
    private static String message() {
        TextView t = Host.dialog() == null ? null : Host.dialog().findViewById(android.R.id.message);
        return t == null ? "" : t.getText().toString();
    }

    @Test
    public void bluetoothPromptTroubleshootingBackAndRotation() throws Exception {
        // The shadow adapter reports Bluetooth as off before the activity starts, so the scan text
        // later leads to the turn-on prompt.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        HomeActivity a = (HomeActivity) Host.start();
        // Cancels the version history dialog so it does not stay in front of the screens clicked
        // next.
        Host.versionHistory().cancel();
        ListView list = screen(a).findViewById(R.id.listView);
        // Clicks position 1 of the list without a row view; the item click listener gets the
        // position and a null view.
        list.performItemClick(null, 1, 0);
        Host.run(300);
        TableLayout rows = screen(a).findViewById(R.id.tableLay);
        // The third table row holds the receiving panel, whose click leads to child 4.
        rows.getChildAt(2).findViewById(R.id.panelReceiv).performClick();
        Host.run(300);
        assertEquals(4, child(a));
        // imageSystem switches to the system screen, child 1.
        screen(a).findViewById(R.id.imageSystem).performClick();
        Host.run(300);
        assertEquals(1, child(a));
        // With Bluetooth off, tapping the scan text opens a dialog asking whether to turn
        // Bluetooth on.
        screen(a).findViewById(R.id.textViewScanInProgress).performClick();
        assertEquals(Labels.DoYouWantTurnBluetooth, message());
        ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(100);
        // Confirming the first prompt leads to a second dialog that tells the user to turn
        // Bluetooth on and return.
        assertEquals(Labels.TurnOnBluetoothAndReturn, message());
        // Clears the intents recorded so far, so getNextStartedActivityForResult returns the one
        // this click starts.
        shadowOf(a).clearNextStartedActivities();
        ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(100);
        // The second confirmation starts the Bluetooth settings screen for a result, with request
        // code 100.
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.intent.getAction());
        assertEquals(100, settings.requestCode);

        // Clears the queue again so the settings intent does not come ahead of the mail intent.
        shadowOf(a).clearNextStartedActivities();
        screen(a).findViewById(R.id.pTroubleshooting).performClick();
        Intent[] mail = new Intent[1];
        // The mail intent may start after background work, so Host.await polls for up to 10000 ms;
        // the one-element array lets the lambda hand the intent out, because a lambda can only
        // capture effectively final locals.
        Host.await(() -> (mail[0] = shadowOf(a).getNextStartedActivity()) != null, 10000);
        assertEquals(Intent.ACTION_SEND, mail[0].getAction());
        assertArrayEquals(new String[] {"support@vendor.example"}, mail[0].getStringArrayExtra(Intent.EXTRA_EMAIL));

        // The back arrow sits inside the spaceTop bar; from the system screen it returns to child
        // 4, the screen that opened it.
        screen(a).findViewById(R.id.spaceTop).findViewById(R.id.imageBack).performClick();
        Host.run(300);
        assertEquals(4, child(a));

        screen(a).findViewById(R.id.imageSystem).performClick();
        // pScreen locks the orientation to landscape, which the shadow records as the requested
        // orientation.
        screen(a).findViewById(R.id.pScreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        // The orientation lock changes the configuration, and Android creates the activity anew.
        RuntimeEnvironment.setQualifiers("+land");
        // recreate replaces a with a new instance; a is not used after this, because its views
        // belong to the old instance.
        a.recreate();
        Host.run(300);
        // recreate returns nothing, so the new instance is fetched through the static aManager
        // field.
        HomeActivity b = ReflectionHelpers.<AssManager>getStaticField(HomeActivity.class, "aManager").GetStartActivity();
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, b.getResources().getConfiguration().orientation);
        // The recreated activity opens on the system screen, child 1, and shows the System title
        // in its top bar.
        assertEquals(1, child(b));
        assertEquals(Labels.System, ((TextView) screen(b).findViewById(R.id.spaceTop).findViewById(R.id.textView)).getText().toString());
    }
}
