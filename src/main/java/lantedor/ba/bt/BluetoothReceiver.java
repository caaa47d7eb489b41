/*
 * Scans for nearby Bluetooth devices whose name contains "SVAN" and keeps them in a list that
 * connection code later searches by name. Connect registers a broadcast receiver on the start
 * activity for found-device and discovery-finished events, then starts discovery on a background
 * thread. Each matching device is stored once and reported with its signal strength to the
 * listener. When a discovery pass finishes, the receiver either unregisters itself in
 * multi-connected mode or restarts discovery and replays the whole list. Scanning keeps looping
 * this way until Close cancels discovery and unregisters the receiver.
 */
package lantedor.ba.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;

import lantedor.ba.AssManager;
import lantedor.ba.common.IConnectionListener;

public class BluetoothReceiver {

    public static final int BlUETOOTH_SETTINGS_REQUEST_CODE = 100;
    final int RESULT_CANCELED = 0;
    private AssManager aManager;
    private ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    private BroadcastReceiver mReceiver = null;

    public BluetoothReceiver(AssManager aManager) {
        this.aManager= aManager;
    }

    /**
     * Returns true for a null device or one with no name, so those are skipped. Any other device
     * is first passed to aManager.checkBluetoothAddress, and then its name is tested for "SVAN",
     * case-sensitively.
     */
    private boolean isNotSvan(BluetoothDevice dev) {

        if (dev == null)
            return true;
        aManager.checkBluetoothAddress(dev);

        if (dev.getName() == null)
            return true;
        return !dev.getName().contains("SVAN");
    }

    private void bluetoothEnable()
    {
        aManager.GetStartActivity().bluetoothEnable();
    }


    /**
     * Returns at once when the start activity reports IsRegistred, so a second call does not
     * register another receiver. The device list is cleared before each new scan.
     */
    public void Connect(final IConnectionListener listener) {

        if (aManager.GetStartActivity().IsRegistred())
            return;

        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        devices.clear();

        // th lets the anonymous receiver reach this instance's device list.
        final BluetoothReceiver th = this;
        mReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                try {
                    // Broadcasts that arrive while aManager is closing are ignored.
                    if (aManager.IsClosing())
                        return;
                    String action = intent.getAction();
                    // When discovery finds a device
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                        BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if(isNotSvan(dev))
                            return;

                        // If the intent carries no RSSI extra, Short.MIN_VALUE is what reaches
                        // ItemFound.
                        short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                        // A device seen in several discovery passes is stored once, but it is
                        // reported to ItemFound on every pass.
                        if (!devices.contains(dev))
                            devices.add(dev);
                        listener.ItemFound(dev.getName(), rssi);

                    }
                    if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                        // In multi-connected mode scanning stops here: the receiver is
                        // unregistered, the registration flag is cleared and discovery is not
                        // restarted.
                        if(aManager.IsMulticonnected()) {
                            if (mReceiver != null) {
                                aManager.GetStartActivity().unregisterReceiver(mReceiver);
                                mReceiver = null;
                            }
                            aManager.GetStartActivity().ClearRegistred();

                            return;
                        }
                        // Restarting discovery produces another DISCOVERY_FINISHED later, so
                        // scanning continues until Close. The accumulated list is then replayed to
                        // ItemList.
                        startDiscovery(adapter, listener);

                        for (BluetoothDevice dev : th.devices) {
                            listener.ItemList(dev.getName());
                        }

                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        };

        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registering before discovery starts ensures that no ACTION_FOUND broadcast of the first
        // pass is missed.
        aManager.GetStartActivity().registerReceiver(mReceiver, filter);

        startDiscovery(adapter, listener);
    }



    /**
     * On a new thread, retries adapter.startDiscovery every 5 seconds until it succeeds, then sets
     * the listener's scanning status to true. The enable request is made only after the first
     * failure (i == 1) and only if the adapter is off. If aManager starts closing, the loop exits
     * without setting the status.
     */
    private void startDiscovery(final BluetoothAdapter adapter, final IConnectionListener listener) {



        new Thread()
        {

            @Override
            public void run() {
                super.run();
                int i=0;
                while (!adapter.startDiscovery()) {
                    i++;
                    try {
                        if(i<2 && !adapter.isEnabled())
                        {
                            bluetoothEnable();
                        }
                        Thread.sleep(5000);
                        if (aManager.IsClosing())
                            return;
                    } catch (Exception ex) {
                        Log.e("startDiscovery", String.valueOf(ex.getMessage()));
                    }
                }

                listener.SetScanningStatus(true);
            }
        }.start();

    }

    public ArrayList<BluetoothDevice> GetDevices()
    {
        return devices;
    }

    /**
     * Clears the list, cancels any running discovery and unregisters the receiver. If Bluetooth is
     * off and aManager is not closing, enabling is requested. Any exception, such as one thrown
     * for a receiver that is no longer registered, only drops the mReceiver reference.
     */
    public void Close()
    {
        try {
            devices.clear();

            BluetoothAdapter adap = BluetoothAdapter.getDefaultAdapter();
            if (!adap.isEnabled()) {
                if(!aManager.IsClosing())
                    bluetoothEnable();
            }

            if (adap.isDiscovering())
                adap.cancelDiscovery();

            if (mReceiver != null) {
                aManager.GetStartActivity().unregisterReceiver(mReceiver);
                mReceiver = null;
            }

        } catch (Exception ex) {
            mReceiver = null;
        }
    }
}
