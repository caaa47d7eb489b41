// Start runner: starts this Android app on the JVM (there is no device here) through Host:
// Robolectric creates the launcher activity of the manifest, its main looper and its own threads
// run in real time, and PNG screenshots of the screen (and of a dialog over it) are written.
//   mvn -B -ntp test -Dtest=StartApp [-Dstart.seconds=15] [-Dstart.qualifiers=land]
//       [-Dstart.meters="SVAN 979 #12345,SV 973 #23456"]
// Bluetooth is on, as on a phone; start.meters makes stand-in meters (Meters) discoverable, found
// by the app's scans a few seconds after the start. Run only on request: the name matches none of
// surefire's test patterns.
package lantedor.ba.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MeterSocketShadow.class, MeterGattShadow.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        long seconds = Long.getLong("start.seconds", 15);
        File shots = new File(System.getProperty("start.screenshots", "target/screenshots"));
        String qualifiers = System.getProperty("start.qualifiers");
        if (qualifiers != null) RuntimeEnvironment.setQualifiers(qualifiers);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        Activity activity = Host.start();
        System.out.println("started " + activity.getClass().getName());
        for (String name : System.getProperty("start.meters", "").split(",")) {
            if (!name.trim().isEmpty()) System.out.println("meter " + Meters.announce(activity, name.trim()).name);
        }
        for (long s = 0; s < seconds; s += 5) {
            Host.screenshot(activity, new File(shots, String.format("start-%02ds.png", s)));
            Host.run(Math.min(5, seconds - s) * 1000);
        }
        Host.screenshot(activity, new File(shots, "start-end.png"));
    }

    @After
    public void stop() throws Exception {
        Host.stop();
        Meters.reset();
    }
}
