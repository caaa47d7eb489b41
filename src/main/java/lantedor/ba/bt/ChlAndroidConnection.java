/*
 * Opens an RFCOMM link to an already discovered device, chosen by name, and hands the resulting
 * streams to aManager. Connect(listener) only delegates scanning to the shared BluetoothReceiver.
 * Connect(devName) searches that receiver's device list, so a scan must have found the device
 * first. The connection is retried on a background thread, and aManager.ConnectionFail is called
 * if every attempt fails, unless the manager is closing. A successful attempt wraps the socket
 * streams in an aDevice and passes it to aManager.Connected.
 */
package lantedor.ba.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.UUID;

import lantedor.ba.AssManager;
import lantedor.ba.common.IConnectionListener;
import lantedor.ba.common.MyInpStream;
import lantedor.ba.common.MyOutStream;

public class ChlAndroidConnection {

    private final byte SVNHeader[] = new byte[]{0x53, 0x76, 0x61, 0x6E, 0x50, 0x43, 0x1A, 0, (byte) 0x20, 0, 0x31, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};


    /**
     * Standard SPP UUID
     */
    private UUID DEFAULT_SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private AssManager aManager;

    public ChlAndroidConnection(AssManager aManager) {

        this.aManager = aManager;
    }

    public void Connect(IConnectionListener listener) {
        aManager.GetBtReceiver().Connect(listener);
    }

    public void Connect(final String devName) {
        final ChlAndroidConnection ac = this;
        new Thread() {
            @Override
            public void run() {
                try {
                    super.run();
                    int i = 0;
                    while (true) {
                        if (ac.connect_(devName)) {
                            return;
                        }
                        sleep(2000);
                        i++;
                        if (aManager.IsClosing())
                            return;

                        // Trace: i counts failed attempts. After the sixth failure and its
                        // 2-second wait, i becomes 6 and the loop breaks, so ConnectionFail comes
                        // about 12 seconds after the first try.
                        if (i > 5)
                            break;
                    }
                    aManager.ConnectionFail();
                } catch (Exception ex) {

                }
            }
        }.start();
    }

    /**
     * Being synchronized, this method lets only one thread at a time connect through this
     * instance. Only the first device whose name exactly equals the requested name is tried. It
     * returns false when no name matches, when the socket cannot be created or when connecting
     * fails; in the last case the socket is closed.
     */
    private synchronized boolean connect_(String curentConnectionName) throws Exception {

        for (BluetoothDevice dev : aManager.GetBtReceiver().GetDevices()) {
            if (dev.getName() != null && curentConnectionName.compareTo(dev.getName()) == 0) {
                BluetoothSocket soc = null;
                try {
                    try {

                        aManager.AddToLog("Connect to: " + dev.getName());

                        // Above Android M, the public insecure SPP socket call is used. On M and
                        // older, createInsecureRfcommSocket(int) is called through reflection with
                        // channel 1.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            soc = dev.createInsecureRfcommSocketToServiceRecord(DEFAULT_SPP_UUID);
                        } else {
                            Method m = dev.getClass().getMethod("createInsecureRfcommSocket", int.class);
                            soc = (BluetoothSocket) m.invoke(dev, 1);
                        }
                    } catch (Exception ex) {
                        aManager.AddToLog("Connection Error:[" + dev.getName() + "]: " + ex.getMessage());
                        return false;
                    }

                    Log.i("CHL", "Conecting....");
                    // connect blocks until the link is up or throws, and a throw falls to the
                    // outer catch, which closes the socket.
                    soc.connect();

                    // The new aDevice gets the socket streams wrapped in MyInpStream and
                    // MyOutStream, plus the requested name, before aManager.Connected receives it.
                    aDevice dev_ = new aDevice(aManager);


                    dev_.inpStream = new MyInpStream(soc.getInputStream());
                    dev_.outStream = new MyOutStream(soc.getOutputStream());
                    dev_.curentConnectionName = curentConnectionName;

                    Log.i("CHL", "Conected: " + curentConnectionName);
                    aManager.AddToLog("Connected to " + curentConnectionName);
                    aManager.Connected(curentConnectionName, dev_);
                    return true;
                } catch (Exception ex) {
                    aManager.AddToLog("Connection Error2:[" + curentConnectionName + "]: " + ex.getMessage());
                    if (soc != null) {
                        try {
                            soc.close();
                        } catch (Exception closeEx) {
                            Log.e("CHL", "Socket close failed: " + closeEx.getMessage());
                        }
                    }
                    return false;
                }
            }
        }
        return false;
    }


    /**
     * A null device is ignored.
     */
    public void Disconnect(ISvanDevice dev) {
        if (dev == null)
            return;

        dev.Disconnect();
    }

    /**
     * Delegates to the receiver's Close; any failure there is only logged.
     */
    public void Close() {

        try {
            aManager.GetBtReceiver().Close();
        } catch (Exception ex) {
            Log.e("Disconnect", String.valueOf(ex.getMessage()));
        }

    }


}
