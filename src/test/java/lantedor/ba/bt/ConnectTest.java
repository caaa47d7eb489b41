/*
 * Runs one scenario on SDK 35 with MeterSocketShadow and MeterGattShadow installed, so the app's
 * socket and GATT calls reach the meters that Meters.announce registers. The list rows are read
 * through rows, which refreshes the list and builds every row from the adapter. Host.await polls
 * these reads because connecting and disconnecting finish in the background. tearDown stops the
 * host and then calls Meters.reset, so announced meters do not carry into another test.
 */
package lantedor.ba.bt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import lantedor.ba.HomeActivity;
import lantedor.ba.R;
import lantedor.ba.common.Labels;
import lantedor.ba.host.Host;
import lantedor.ba.host.MeterGattShadow;
import lantedor.ba.host.MeterSocketShadow;
import lantedor.ba.host.Meters;

/**
 * System screen: a classic and a Bluetooth LE meter are found by the scans, connected
 * automatically through the app's own Bluetooth code and listed with their live level; a tap
 * disconnects the classic one, which is then listed with its signal, and a second tap connects
 * it again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {MeterSocketShadow.class, MeterGattShadow.class})
public class ConnectTest {

    @After
    public void tearDown() throws Exception {
        Host.stop();
        Meters.reset();
    }

    @Test
    public void systemScreenScansConnectsAndDisconnects() throws Exception {
        // Bluetooth is on, so the scans can find the announced meters.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        HomeActivity activity = (HomeActivity) Host.start();
        Host.versionHistory().cancel();
        ((ViewAnimator) activity.findViewById(R.id.ViewAnimator)).getCurrentView().findViewById(R.id.imageSystem).performClick();
        Host.run(300);

        Meters.announce(activity, "SVAN 979 #12345");
        Meters.announce(activity, "SV 973 #23456");
        // Waits up to 30 s until exactly two rows exist and both show Connected with a level.
        Host.await(() -> rows(activity).length == 2
                && isLive(rows(activity)[0]) && isLive(rows(activity)[1]), 30000);
        assertEquals("SVAN 979 #12345", rows(activity)[0][0]);
        assertEquals("SV 973 #23456", rows(activity)[1][0]);
        // While connected, the fourth column shows a unit label per row, in announce order.
        assertEquals("UNIT 1", rows(activity)[0][3]);
        assertEquals("UNIT 2", rows(activity)[1][3]);
        // The meter announced second has received 1234 as its PIN from the app's connect code.
        assertEquals("1234", Meters.get("SV 973 #23456").pinReceived());

        ListView list = activity.findViewById(R.id.listViewSystem);
        // Tapping the first row, the classic meter, asks whether to disconnect it.
        list.performItemClick(null, 0, 0);
        Host.run(300);
        assertEquals(Labels.DoYouWantDisconnectInstrument, message());
        ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.await(() -> message().equals(Labels.Disconnected + " SVAN 979 #12345"), 10000);
        // Once disconnected, the row status becomes Disconnected and the fourth column shows the
        // signal, 90%.
        Host.await(() -> Labels.Disconnected.equals(rows(activity)[0][1]) && "90%".equals(rows(activity)[0][3]), 10000);

        // This second tap is not followed by any confirmation click; the test only waits for both
        // rows to become live again.
        list.performItemClick(null, 0, 0);
        Host.await(() -> isLive(rows(activity)[0]) && isLive(rows(activity)[1]), 30000);
    }

    private static String message() {
        TextView t = Host.dialog() == null ? null : Host.dialog().findViewById(android.R.id.message);
        return t == null ? "" : t.getText().toString();
    }

    /** Name, status, level and signal (or unit label) of each row the system list shows. */
    private static String[][] rows(HomeActivity activity) {
        // RefreshListView runs first, so the adapter reflects the current meter state before the
        // rows are built.
        activity.RefreshListView();
        ListView list = activity.findViewById(R.id.listViewSystem);
        String[][] rows = new String[list.getAdapter().getCount()][];
        for (int i = 0; i < rows.length; i++) {
            // getView with a null convertView builds a new row each time, so the texts come
            // straight from the adapter's binding.
            View row = list.getAdapter().getView(i, null, list);
            rows[i] = new String[] {text(row, R.id.textView), text(row, R.id.textView1), text(row, R.id.textViewResult),
                    text(row, R.id.textViewRssi)};
        }
        return rows;
    }

    private static boolean isLive(String[] row) {
        // Live means the status is Connected and the level reads like 45.3 dB; a comma is also
        // accepted as the decimal separator.
        return Labels.Connected.equals(row[1]) && row[2].matches("[0-9]+[.,][0-9] dB");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
