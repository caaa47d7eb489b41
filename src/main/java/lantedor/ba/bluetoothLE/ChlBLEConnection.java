/*
 * Scans for Bluetooth LE devices whose advertised names match a fixed set of patterns, keeps each
 * match in a shared list and reports it to a listener, and connects to one by name on request.
 * StartBLEScanning runs on a background thread that checks once a second until the adapter exists
 * and is enabled, then sets up the LE scanner and starts a scan. Each scan lasts SCAN_PERIOD. When
 * it ends, scanStopped reports every listed device and starts the next scan, so scanning repeats
 * until the manager reports closing. StartBLEScanning must run before Rescan or Connect, because
 * it sets the scanner and listener they use.
 */
package lantedor.ba.bluetoothLE;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lantedor.ba.AssManager;
import lantedor.ba.common.IConnectionListener;

public class ChlBLEConnection {

    // Service UUID
    public static final String btService = "0BD51666-E7CB-469B-8E4D-2742F1BA77CC";

    // Characteristic to get access password
    public static final String charactForPassword = "15DA06A2-C25F-4F20-AD8F-5C2E992FBA76";

    // Characteristic to send commands
    public static final String charactForCommand = "E7ADD780-B042-4876-AAE1-112855353CC1";


    // Characteristic to turn on/off measurement
    public static final String charactOnOffUuid = "014E3C91-3326-488D-A20A-A2963D5984CC";


    public static final String charactForResultP1 = "1E7D1D51-482F-4710-84B8-4C9DB3199F83";
    public static final String charactForResultP2 = "C578A0A6-557F-4B62-A291-30D764375380";
    public static final String charactForResultP3 = "51452954-B021-4C8C-867E-96129CCDDD37";


    /**
     * List of characteristics UUID to curent device
     */

    public enum characteristicIndex {

        /**
         * Each constant carries a fixed position from 0 to 5, returned by index(). Declaration
         * order matches, so ordinal() gives the same numbers.
         */
        forPassword(0),
        forCommand(1),
        forOnOff(2),
        forResultsP1(3),
        forResultsP2(4),
        forResultsP3(5);

        private int index;

        private characteristicIndex(int i){
            this.index = i;
        }

        public int index(){
            return index;
        }

    }

    /**
     * Milliseconds, since it is passed to postDelayed, so one scan lasts 10 s.
     */
    private static final long SCAN_PERIOD = 10000;

    private AssManager aManager;

    /**
     * A set connected flag is not enough: with timeOutCounter at 4 or more, the result is false.
     */
    public boolean IsConnected(bleDevice deviceChl) {
        if (deviceChl.mDevice == null) return false;
        if (deviceChl.timeOutCounter > 3) return false;
        return deviceChl.connected;
    }

    /**
     * Returns true to reject a device. A name passes only if it contains one of four prefixes, so
     * "SV 973 #12" is accepted. A null device or null name is rejected. checkBluetoothAddress runs
     * for every non-null device before the name is read.
     */
    private boolean isNotSvan(BluetoothDevice device) {
        if (device == null) return true;
        aManager.checkBluetoothAddress(device);
        String name = device.getName();
        if (name == null) return true;
        if (name.contains("SV 973 #") == true) return false;
        if (name.contains("SV 971A #") == true) return false;
        if (name.contains("SV 977D #") == true) return false;
        if (name.contains("SVAN977CE #") == true) return false;
        return true;
    }

    /**
     * Any exception is printed and null returned, the same result as when no device matches.
     */
    public bleDevice Connect(String deviceName) {

        try {
            return connect(deviceName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // **************************************************** LOCAL **********************************************************
    private int REQUEST_ENABLE_BT = 1;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;

    private Handler mHandler;
    private IConnectionListener cListener;

    /**
     * Shared list: the scan callback adds to it, connect and Disconnect remove from it, and
     * scanStopped iterates it.
     */
    private ArrayList<BluetoothDevice> devList;

    private ScanCallback mScanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            try {
                BluetoothDevice btDevice = result.getDevice();

                // Non-matching devices are dropped before they are stored or reported.
                if (isNotSvan(btDevice)) return;

                int rssi = result.getRssi();

                if (contains(devList, btDevice) == false) devList.add(btDevice);

                // While closing, the device is still stored but the listener is not told.
                if (aManager.IsClosing()) return;

                cListener.ItemFound(btDevice.getName(), rssi);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Returns true if a listed item has the same address or name. The checks against the five
        // bare names sit inside the loop, so they only apply when the list has at least one entry;
        // with an empty list the result is always false.
        private boolean contains(ArrayList<BluetoothDevice> devList, BluetoothDevice btDevice) {

            for (int i = 0; i < devList.size(); i++) {
                BluetoothDevice item = devList.get(i);
                if (item.getAddress().compareTo(btDevice.getAddress()) == 0) return true;
                if (item.getName().compareTo(btDevice.getName()) == 0) return true;
                if (btDevice.getName().compareTo("SV 971A") == 0) return true;
                if (btDevice.getName().compareTo("SV 973") == 0) return true;
                if (btDevice.getName().compareTo("SV 104A") == 0) return true;
                if (btDevice.getName().compareTo("SV 977D") == 0) return true;
                if (btDevice.getName().compareTo("SVAN977CE") == 0) return true;
            }

            return false;
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {

            // Batch results are only logged and are never added to devList.
            for (ScanResult sr : results) {
                Log.i("ScanResult - Results", sr.toString());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e("Scan Failed", "Error Code: " + errorCode);
        }

    };

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this constructor must run
     * on a thread that has one. The adapter may be null; StartBLEScanning waits in that case.
     */
    public ChlBLEConnection(AssManager assManager) {

        aManager = assManager;

        devList =  new ArrayList<BluetoothDevice>();

        mHandler = new Handler();

        BluetoothManager bluetoothManager = (BluetoothManager) aManager.GetStartActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        this.mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    public void StartBLEScanning(final IConnectionListener _listener) {

        Thread stThread = new Thread() {
            @Override
            public void run() {
                super.run();

                try {
                    // The listener is assigned on the background thread, just before waiting for
                    // the adapter.
                    cListener = _listener;

                    // If the adapter stays null or disabled, this loop keeps polling until the
                    // manager reports closing.
                    while (true) {
                        if (mBluetoothAdapter == null || mBluetoothAdapter.isEnabled() == false) {
                            Thread.sleep(1000);
                            if (aManager.IsClosing()) return;
                        } else break;
                    }

                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() == true) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();

                            // Low-latency mode is used. The filter list is left empty, so every
                            // advertisement reaches the callback, where isNotSvan does the
                            // filtering by name.
                            settings = new ScanSettings.Builder()
                                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

                            filters = new ArrayList<ScanFilter>();
                        }

                        scanLeDevice(true);
                    }
                } catch (Exception e) {
                    // Any exception, including an interrupt during sleep, is passed to the manager
                    // together with this thread.
                    aManager.Exception(this, e);
                }
            }
        };
        stThread.start();
    }

    /**
     * This method scan BLE device
     *
     * @param enable specify if scanning will start or stop, it accepts the following values
     *               true or false
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {

            // Scanning starts at once and is stopped SCAN_PERIOD (10 s) later, on the Handler's
            // thread. Any pending stop and any running scan are cleared first.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanLeDevice(false);
                }
            }, SCAN_PERIOD);
            mLEScanner.stopScan(mScanCallback);
            mLEScanner.startScan(filters, settings, mScanCallback);

        } else {
            // The delayed stop lands here; scanStopped then starts the next scan.
            mLEScanner.stopScan(mScanCallback);
            scanStopped();
        }
    }

    private int connectionIterator = 0;

    /**
     * Names are compared with all asterisks removed, so a listed "SV 973 #1*" matches a request
     * for "SV 973 #1".
     */
    private bleDevice connect(String name) {

        BluetoothDevice btDevice;

        Iterator iterator = devList.iterator();

        while (iterator.hasNext()) {

            btDevice = (BluetoothDevice) iterator.next();

            if (btDevice.getName() != null && btDevice.getName().replace("*", "").compareTo(name.replace("*", "")) == 0) {

                // The method returns right after removing the device and never calls next() again,
                // so the iterator does not hit a concurrent-modification error.
                devList.remove(btDevice);

                bleDevice item = new bleDevice(aManager);

                item.connectToDevice(btDevice);

                return item;
            }
        }

        // If nothing matches, the listener is told to drop the name. A null name throws, and
        // Connect turns that into null.
        cListener.ItemRemove(name);
        return null;
    }

    public void Rescan() {
        // Cancels the pending stop and restarts the full 10 s window at once.
        scanLeDevice(true);
    }

    public String GetCurentConnectionName() {
        return curentConnectionName;
    }

    /**
     * Stays empty until connected stores a device name.
     */
    private String curentConnectionName = "";
    private String lastIntTime = "";

    // **************************************************** LOCAL **********************************************************


    private void scanStopped() {
        // Returning here without restarting is what ends the scan cycle.
        if (aManager.IsClosing()) return;

        // Every stored device is reported on each cycle, not only the ones found in this scan.
        for (BluetoothDevice btDevice : devList) {
            cListener.ItemList(btDevice.getName());
        }

        scanLeDevice(true);
    }

    private void connected(bleDevice item) {
        Log.i("connected", "CHL BLEConnection connected");
        this.connectionIterator = 0;

        curentConnectionName = item.mDevice.getName();

        aManager.ConnectedBLE(item);
    }

    /**
     * The device leaves the list, so a later scan must find it again before it is reported.
     */
    public void Disconnect(bleDevice item) {
        devList.remove(item.mDevice);
        item.Disconnect();
    }

    public boolean IsLBLE() {
        return true;
    }

    /**
     * Bit masks for GATT characteristic properties. Each value is 1 shifted left by its ordinal;
     * for example, NOTIFY has ordinal 4, which gives 0x10.
     */
    private enum PropertyType {
        BROADCAST(0x01),
        READ(0x02),
        WRITE_NO_RESPONSE(0x04),
        WRITE(0x08),
        NOTIFY(0x10),
        INDICATE(0x20),
        SIGNED_WRITE(0x40),
        EXTENDED_PROPS(0x80);

        private final int value;

        private PropertyType(final int value) {
            this.value = value;
        }

        /**
         * @return the value for the property
         */
        public int getValue() {
            return value;
        }

    }

    /**
     * Shifting right by the ordinal and testing the low bit gives the same result as value &
     * getValue(). For example, with value 0x12, READ (ordinal 1) gives 0x09, low bit 1, so true;
     * WRITE (ordinal 3) gives 0x02, low bit 0, so false.
     */
    private static boolean isSetProperty(final PropertyType property, final int value) {
        return (((value >> property.ordinal()) & 1) == 0) ? false : true;
    }

}
