// Stand-in for the sound level meter, not the device: a Robolectric shadow of BluetoothSocket
// that hands the socket's pipes to the stand-in meter registered for the remote address.
package lantedor.ba.host;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * A connect to an address without a meter fails like an unreachable device. The app's output
 * pipe is swapped for one that flushes every write: a plain pipe wakes its reader only once a
 * second, and a real socket delivers at once.
 */
@Implements(BluetoothSocket.class)
public class MeterSocketShadow extends ShadowBluetoothSocket {

    @RealObject
    private BluetoothSocket real;

    @Implementation
    @Override
    protected void connect() throws IOException {
        Meter meter = Meters.at(real.getRemoteDevice().getAddress());
        if (meter == null) {
            throw new IOException("no meter at " + real.getRemoteDevice().getAddress());
        }
        super.connect();
        PipedInputStream fromApp = new PipedInputStream(4096);
        setOutputStream(new PipedOutputStream(fromApp) {
            @Override
            public void write(int b) throws IOException {
                super.write(b);
                flush();
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                super.write(b, off, len);
                flush();
            }
        });
        Meters.link(new RfcommLink(meter, fromApp, getInputStreamFeeder()));
    }
}
