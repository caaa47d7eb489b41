/*
 * Connects to a Bluetooth LE measuring unit over GATT and carries its text command protocol,
 * spectrum reads and file uploads behind the ISvanDevice interface. Connecting runs in a fixed
 * order: bond, connectGatt, request MTU, discover services, then a worker thread enables
 * indications on the result and command characteristics, writes the PIN and reports the link to
 * aManager. Incoming notifications pass through a staging buffer and are sorted by characteristic
 * UUID into byte queues; command replies are taken from myInputList. Command sends write and then
 * collect the reply while holding connectionLock, so those exchanges run one at a time. Each GATT
 * write blocks on a volatile flag that the write callbacks clear, with a poll-count timeout.
 */
package lantedor.ba.bluetoothLE;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lantedor.ba.AssManager;
import lantedor.ba.bt.ISvanDevice;
import lantedor.ba.bt.SvanDevice;
import lantedor.ba.common.ByteArray;
import lantedor.ba.common.DoubleArray;
import lantedor.ba.common.IStringResult;
import lantedor.ba.common.Labels;
import lantedor.ba.common.MyByteList;
import lantedor.ba.common.Time;
import lantedor.ba.common.UnitInfo;

/**
 * Keeps one GATT client at a time in mGatt; the characteristic fields below are null until service
 * discovery finds them and are nulled again by Disconnect.
 */
public class bleDevice extends SvanDevice  implements ISvanDevice {



    public bleDevice(AssManager aManager) {
        super(aManager);
    }

    public int RSSI;
    public BluetoothDevice mDevice ;
    /**
     * Capacity of the staging buffer for incoming notification chunks; a chunk that would run past
     * it is written from offset 0 instead.
     */
    private final int tmpBuferSize=8192;

    /**
     * Any previous client is closed and replaced in _connectToDevice; Disconnect sets this to
     * null.
     */
    BluetoothGatt mGatt;
    /**
     * Counts consecutive replies that hit their timeout in read; it is reset by any reply finished
     * in time and by a new connection.
     */
    int timeOutCounter = 0;
    /**
     * Replies to commands arrive as indications on the same characteristic that commands are
     * written to.
     */
    BluetoothGattCharacteristic mCharacteristicForCommand;
    BluetoothGattCharacteristic mCharacteristicForResultP1;
    BluetoothGattCharacteristic mCharacteristicForResultP2;
    BluetoothGattCharacteristic mCharacteristicForResultP3;
    /**
     * Only kept when IsSwitchOn is false, for the power-on write in onDevice.
     */
    BluetoothGattCharacteristic mCharacteristicForOnOff;
    BluetoothGattCharacteristic mCharacteristicForPassword;
    /**
     * Reply bytes from the command characteristic, consumed one byte at a time by read,
     * readForSpectrum and SendForLength; write(String) clears it before each text command so older
     * bytes are not taken as the new reply.
     */
    MyByteList myInputList = new MyByteList();
    /**
     * Bytes from the three result characteristics, filled by addData in arrival order.
     */
    MyByteList myInputListResultP1 = new MyByteList();
    MyByteList myInputListResultP2 = new MyByteList();
    MyByteList myInputListResultP3 = new MyByteList();


    /**
     * Set by the connection state callback and cleared by Disconnect.
     */
    boolean connected = false;
    /**
     * When false and the on/off characteristic exists, service discovery only sends the power-on
     * write and then disconnects, skipping the rest of setup.
     */
    boolean IsSwitchOn = true;

    private byte[] tmpBufer = new byte[tmpBuferSize];
    private int tmpBuferIndex=0;
    private int repetition=0;
    /**
     * Monitor that serialises command exchanges; WaitForReady blocks on it until no exchange is
     * running.
     */
    Boolean connectionLock = new Boolean(true);
    /**
     * Set true just before each writeDescriptor and cleared by onDescriptorWrite; waiters give up
     * after 16 polls of 100 ms, about 1.6 s.
     */
    private volatile Boolean lockNotyficationCallback = false;
    /**
     * Set true before each writeCharacteristic and cleared by onCharacteristicWrite for any
     * characteristic; write() waits at most 151 polls of 10 ms, about 1.5 s.
     */
    private volatile Boolean lockSendCharacteristic = false;
    /**
     * Default used until onMtuChanged reports the negotiated value; file upload derives its chunk
     * size from it.
     */
    private int myMTU=247;


    /**
     * Callbacks arrive on a Bluetooth callback thread, not on the threads that wait for the lock
     * flags.
     */
    private final BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    super.onConnectionStateChange(gatt, status, newState);

                    switch (newState){
                        case BluetoothProfile.STATE_CONNECTED:
                            // Service discovery is started only from onMtuChanged, so this MTU
                            // request is what moves setup on to the next step.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                mGatt.requestMtu(255);
                            Log.i("CHLBLEStateChange","STATE_CONNECTED");
                            boolean debug_flag = connected;
                            connected = true;
                            repetition=0;
                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            Log.i("CHLBLEStateChange", "STATE_DISCONNECTED");
                            connected = false;
                            break;
                        default:
                            Log.i("CHLBLEStateChange", "onConnectionStateChange  STATE_OTHER");
                            break;
                    }

                }

                @Override
                public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    super.onMtuChanged(gatt, mtu, status);
                    // Stored for the file upload, which sends chunks of myMTU - 5 bytes.
                    myMTU=mtu;
                    Log.i("CHLBLEMtuChanged", "MTU="+mtu);
                    // Discovery follows the MTU exchange so the two GATT operations do not
                    // overlap.
                    gatt.discoverServices();
                }

                @Override
                public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
                    super.onServicesDiscovered(gatt, status);
                    // Raises connection priority ahead of the setup writes and the data transfers.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        gatt.requestConnectionPriority(gatt.CONNECTION_PRIORITY_HIGH);

                    // Setup runs on its own thread because it sleeps in loops waiting for
                    // onDescriptorWrite and onCharacteristicWrite; doing that on the callback
                    // thread would hold up the very callbacks that end the waits.
                    Thread t = new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            try {
                                Log.i("CHLBLEStateChange", "onServicesDiscovered");


                                // getService returns null when the service is absent, so chaining
                                // getCharacteristic then throws and the outer catch logs it,
                                // ending setup without ConnectedBLE.
                                BluetoothGattCharacteristic _characteristicForOnOff = gatt.getService(UUID.fromString("0BD51666-E7CB-469B-8E4D-2742F1BA77CC")).getCharacteristic(UUID.fromString("014E3C91-3326-488D-A20A-A2963D5984CC"));
                                if (_characteristicForOnOff != null && mDevice!=null) {
                                    // Power-on mode: write to the on/off characteristic and leave,
                                    // so no indications, PIN or command setup happen on this
                                    // connection.
                                    if(!IsSwitchOn) {
                                        mCharacteristicForOnOff = _characteristicForOnOff;
                                        onDevice();
                                        return;
                                    }
                                }

                                // setCharacteristicNotification only turns on local delivery; the
                                // device starts sending once the descriptor below is written with
                                // the indication value.
                                BluetoothGattCharacteristic _characteristicForResultP1 = gatt.getService(UUID.fromString("0BD51666-E7CB-469B-8E4D-2742F1BA77CC")).getCharacteristic(UUID.fromString("1E7D1D51-482F-4710-84B8-4C9DB3199F83"));
                                if (_characteristicForResultP1 != null) {
                                    mCharacteristicForResultP1 = _characteristicForResultP1;
                                    Log.i("Find", " for Result P1");
                                    gatt.setCharacteristicNotification(_characteristicForResultP1, true);

                                    for (BluetoothGattDescriptor dp : _characteristicForResultP1.getDescriptors()) {
                                        Log.i("Descriptor to write", dp.getUuid().toString());
                                        dp.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                        // The flag is raised before writeDescriptor so a callback
                                        // that arrives before the loop starts still clears it.
                                        lockNotyficationCallback = true;
                                        gatt.writeDescriptor(dp);
                                        int wait = 0;
                                        // One descriptor write is finished before the next GATT
                                        // operation is issued, because a new request sent while
                                        // one is still pending can be rejected.
                                        while (lockNotyficationCallback) {
                                            try {
                                                Thread.sleep(100);
                                                Log.i("lockNotyfCallback", " for Result P1");

                                                // After 16 sleeps of 100 ms the flag is dropped and
                                                // setup moves on whether or not the callback came.
                                                if (++wait > 15)
                                                    lockNotyficationCallback = false;
                                                // Leaving here abandons setup, so the link is never
                                                // reported to aManager.
                                                if (aManager.IsClosing())
                                                    return;

                                            } catch (Exception ex) {
                                            }
                                        }
                                    }
                                    Log.i("Notyf. for ReadP1", "OK");
                                }

                                // Same enable-and-wait sequence as for the first result
                                // characteristic.
                                BluetoothGattCharacteristic _characteristicForResultP2 = gatt.getService(UUID.fromString("0BD51666-E7CB-469B-8E4D-2742F1BA77CC")).getCharacteristic(UUID.fromString("C578A0A6-557F-4B62-A291-30D764375380"));
                                if (_characteristicForResultP2 != null) {
                                    mCharacteristicForResultP2 = _characteristicForResultP2;
                                    Log.i("Find", " for Result P2");
                                    gatt.setCharacteristicNotification(_characteristicForResultP2, true);

                                    for (BluetoothGattDescriptor dp : _characteristicForResultP2.getDescriptors()) {
                                        Log.i("Descriptor to write", dp.getUuid().toString());
                                        dp.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                        lockNotyficationCallback = true;
                                        gatt.writeDescriptor(dp);
                                        int wait = 0;
                                        while (lockNotyficationCallback) {
                                            try {
                                                Thread.sleep(100);
                                                Log.i("lockNotyfCallback", " for Result P2");

                                                if (++wait > 15)
                                                    lockNotyficationCallback = false;
                                                if (aManager.IsClosing())
                                                    return;
                                            } catch (Exception ex) {
                                            }
                                        }
                                        Log.i("Notyf. for ReadP2", "OK");
                                    }
                                    Log.i("Notyf. for ReadP2", "OK");
                                }

                                // Same enable-and-wait sequence for the third result
                                // characteristic.
                                BluetoothGattCharacteristic _characteristicForResultP3 = gatt.getService(UUID.fromString("0BD51666-E7CB-469B-8E4D-2742F1BA77CC")).getCharacteristic(UUID.fromString("51452954-B021-4C8C-867E-96129CCDDD37"));
                                if (_characteristicForResultP3 != null) {
                                    mCharacteristicForResultP3 = _characteristicForResultP3;
                                    Log.i("Find", " for Result P3");
                                    gatt.setCharacteristicNotification(_characteristicForResultP3, true);

                                    for (BluetoothGattDescriptor dp : _characteristicForResultP3.getDescriptors()) {
                                        Log.i("Descriptor to write", dp.getUuid().toString());
                                        dp.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                        lockNotyficationCallback = true;
                                        gatt.writeDescriptor(dp);
                                        int wait = 0;
                                        while (lockNotyficationCallback) {
                                            try {
                                                Thread.sleep(100);
                                                Log.i("lockNotyfCallback", " for Result P3");

                                                if (++wait > 15)
                                                    lockNotyficationCallback = false;
                                                if (aManager.IsClosing())
                                                    return;
                                            } catch (Exception ex) {
                                            }
                                        }
                                    }
                                    Log.i("Notyf. for ReadP3", "OK");
                                }


                                // The PIN write must be confirmed (or time out after 1.6 s) before
                                // the command characteristic is set up.
                                BluetoothGattCharacteristic _characteristicForPassword = gatt.getService(UUID.fromString("0BD51666-E7CB-469B-8E4D-2742F1BA77CC")).getCharacteristic(UUID.fromString("15DA06A2-C25F-4F20-AD8F-5C2E992FBA76"));
                                if (_characteristicForPassword != null) {
                                    mCharacteristicForPassword = _characteristicForPassword;
                                    Log.i("Find", " for Password");

                                    // Raised before setPassword, whose writeCharacteristic
                                    // completion clears it in onCharacteristicWrite.
                                    lockSendCharacteristic = true;
                                    setPassword();
                                    int wait = 0;
                                    while (lockSendCharacteristic) {
                                        try {
                                            Thread.sleep(100);
                                            Log.i("lockSendCharacteristic", " for Password");

                                            if (++wait > 15)
                                                lockSendCharacteristic = false;
                                            if (aManager.IsClosing())
                                                return;
                                        } catch (Exception ex) {
                                        }
                                    }
                                }


                                // Set up last: only after its indications are enabled is the link
                                // reported via ConnectedBLE, so without this characteristic the
                                // connection is never reported.
                                BluetoothGattCharacteristic _characteristicForCommand = gatt.getService(UUID.fromString("0BD51666-E7CB-469B-8E4D-2742F1BA77CC")).getCharacteristic(UUID.fromString("E7ADD780-B042-4876-AAE1-112855353CC1"));
                                if (_characteristicForCommand != null) {
                                    Log.i("Find", " for Command");

                                    mCharacteristicForCommand = _characteristicForCommand;

                                    Log.i("setChNotification ", "ForCommand");
                                    gatt.setCharacteristicNotification(_characteristicForCommand, true);

                                    for (BluetoothGattDescriptor dp : _characteristicForCommand.getDescriptors()) {
                                        Log.i("Descriptor to write", dp.getUuid().toString());
                                        dp.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                        lockNotyficationCallback = true;
                                        gatt.writeDescriptor(dp);
                                        int wait = 0;
                                        while (lockNotyficationCallback) {
                                            try {
                                                Thread.sleep(100);
                                                Log.i("lockNotyfCallback", " for Command");

                                                if (++wait > 15)
                                                    lockNotyficationCallback = false;
                                                if (aManager.IsClosing())
                                                    return;
                                            } catch (Exception ex) {
                                            }
                                        }
                                    }
                                    Log.i("Notyf. for Command", "OK");
                                    // This name prefixes every log line written by the send and
                                    // read methods.
                                    curentConnectionName = mDevice.getName();
                                    aManager.ConnectedBLE(bleDevice.this);
                                }


                            }catch (Exception e){
                                Log.e("Notyfication Error",String.valueOf(e.getMessage()));
                            }
                        }
                    };
                    t.start();
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicRead(gatt, characteristic, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    super.onCharacteristicWrite(gatt, characteristic, status);

                    // Releases whichever wait loop is pending (write, write(byte[]) or the PIN
                    // wait), since all share one flag.
                    lockSendCharacteristic = false;

                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    super.onDescriptorWrite(gatt, descriptor, status);
                    Log.i("onDescriptorWrite", descriptor.getUuid().toString()+"..."+status);

                    // Releases the descriptor wait loops in setup and Disconnect.
                    lockNotyficationCallback = false;
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    try {
                        // Upper-cased so it matches the upper-case UUID constants compared in
                        // addData.
                        String szData = characteristic.getUuid().toString().toUpperCase();

                        byte[] data = characteristic.getValue();

                        // Example: with the index at 8000 a 247-byte chunk would need 8247 > 8192
                        // bytes, so it is written at 0 and the index becomes 247; addData has
                        // already copied earlier chunks into their queues, so overwriting them
                        // loses nothing.
                        if (tmpBuferIndex + data.length > tmpBuferSize)
                            tmpBuferIndex = 0;

                        System.arraycopy(data, 0, tmpBufer, tmpBuferIndex, data.length);
                        tmpBuferIndex += data.length;
                        // Passes the end offset; addData recovers the chunk start as end minus
                        // length, 247 - 247 = 0 in the example above.
                        addData(szData, tmpBuferIndex, data.length);

                        super.onCharacteristicChanged(gatt, characteristic);
                    } catch (Exception ex){
                        Log.i("CHLERR", "onCharacteristicChange "+ex.getMessage());
                        // Resetting the index after an error makes the next chunk start at the
                        // buffer's beginning.
                        tmpBuferIndex = 0;
                    }

                }
            };

    /**
     * Set while a connect thread is running; a connectToDevice call whose thread starts while it
     * is set returns without connecting.
     */
    private Boolean connectionLocker=false;
    /**
     * Runs the connection on a new thread because bonding can block for about 12 s.
     */
    public void connectToDevice(final BluetoothDevice  device) {
        Thread t = new Thread(){
            @Override
            public void run() {
                try{
                    if(connectionLocker)return;
                    connectionLocker=true;
                    super.run();
                    _connectToDevice(device);
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                connectionLocker=false;
            }
        };

        t.start();


    }

    /**
     * Locking on the device object makes overlapping connects to the same device run one after
     * another.
     */
    public void _connectToDevice(final BluetoothDevice  device) {

        synchronized (device) {

            // The old client is closed so its callbacks stop before a new client takes over mGatt.
            if (mGatt != null) {
                mGatt.close();
            }


            timeOutCounter = 0;
            this.mDevice = device;

            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            String device1 = Build.DEVICE;
            String type = Build.TYPE;
            String name = Build.HARDWARE;

            // create bond
            try {
                // Bonding starts only when not already bonded; the state is then polled every 400
                // ms.
                if (!isBonded()) {
                    mDevice.createBond();
                }
                int wait = 0;
                while (!isBonded()) {
                    Log.i("CHLBLE", "createBound.....");
                    // After 30 polls, about 12 s, bonding is cancelled through a method looked up
                    // by name, the waiting indicator is stopped and no GATT connection is made.
                    if (++wait > 30){
                        Log.i("CHLBLE", "createBound..... RETURN");
                        aManager.AddToLog("["+curentConnectionName+"] CreateBound..... RETURN");
                        Method m = mDevice.getClass().getMethod("cancelBondProcess", (Class[]) null);
                        m.invoke(mDevice, (Object[]) null);
                        aManager.StopWaiting();
                        return;
                    }
                    Thread.sleep(400);
                }
                Log.i("CHLBLE", "Pair");
            } catch (Exception ex) {
                Log.e("pair", String.valueOf(ex.getMessage()));
            }

            // From API 23 the LE transport is requested explicitly; autoConnect false makes this a
            // direct connect attempt.
            if (Build.VERSION.SDK_INT >= 23) {
                mGatt = mDevice.connectGatt(aManager.GetStartActivity(), false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            }
            else {
                mGatt = mDevice.connectGatt(aManager.GetStartActivity(), false, mGattCallback);
            }
        }
    }

    /**
     * Returns false when no device is set, so the bonding loop keeps waiting until it times out.
     */
    protected final boolean isBonded() {
        if (mDevice != null)
            return (mDevice.getBondState() == BluetoothDevice.BOND_BONDED);
        return false;
    }

    /**
     * Sorts a chunk into the queue for the characteristic whose UUID matches; chunks from any
     * other UUID are dropped. The tmpBuferIndex parameter hides the field and holds the end offset
     * of the chunk.
     */
    private void addData(String szData, int tmpBuferIndex, int length) {

        if (szData.compareTo("E7ADD780-B042-4876-AAE1-112855353CC1") == 0) {
            myInputList.add(tmpBufer, tmpBuferIndex - length, length);
        } else if (szData.compareTo("1E7D1D51-482F-4710-84B8-4C9DB3199F83") == 0) {
            myInputListResultP1.add(tmpBufer, tmpBuferIndex - length, length);
            int s1 = myInputListResultP1.size();
        } else if (szData.compareTo("C578A0A6-557F-4B62-A291-30D764375380") == 0) {
            myInputListResultP2.add(tmpBufer, tmpBuferIndex - length, length);
            int s2 = myInputListResultP2.size();
        } else if (szData.compareTo("51452954-B021-4C8C-867E-96129CCDDD37") == 0) {
            myInputListResultP3.add(tmpBufer, tmpBuferIndex - length, length);
            int s3 = myInputListResultP3.size();
        }

    }

    /**
     * The unit record is looked up by the advertised name with every '*' removed, and its PIN
     * bytes are written to the password characteristic; on failure the flag stays raised until the
     * caller's 1.6 s wait ends.
     */
    private void setPassword() {
        {
            String name=mDevice.getName();
            name=name.replace("*","");
            UnitInfo info = aManager.GetUnitInfo(name);
            try{
                byte[] pin =info.GetPin();

                Log.i("CHLBLEStateChange", "WriteCharacteristic for password");
                mCharacteristicForPassword.setValue(pin);
                boolean result =   mGatt.writeCharacteristic(mCharacteristicForPassword);
                aManager.AddToLog("["+curentConnectionName+"] SetPassword:"+name+" "+result);
            }catch (Exception ex){
                aManager.Exception(this , ex);
            }
        }
    }

    /**
     * Sends a text command as bytes in the platform default charset and blocks until the write
     * callback or about 1.5 s pass; errors are swallowed, and on app closing it returns without
     * logging.
     */
    private void write(String cmd) {
        try{
            myInputList.clear();

            lockSendCharacteristic = true;
            mCharacteristicForCommand.setValue(cmd.getBytes());
            boolean b = mGatt.writeCharacteristic(mCharacteristicForCommand);

            int wait=0;
            while (lockSendCharacteristic) {

                try {
                    Thread.sleep(10);

                    if (++wait>150)lockSendCharacteristic = false;
                    if (aManager.IsClosing())return;
                }catch (Exception t){}
            }
            aManager.AddToLog("["+curentConnectionName+"] Write: "+ cmd);
            Log.i("CHLBLE Write ["+ curentConnectionName +"]", cmd);
        }catch (Exception ex){

        }
    }

    /**
     * Unlike the text overload this does not clear myInputList, so a reply that follows a series
     * of raw chunks is kept.
     */
    private void write(byte[] cmd) {
        try{

            lockSendCharacteristic = true;
            mCharacteristicForCommand.setValue(cmd);
            boolean b = mGatt.writeCharacteristic(mCharacteristicForCommand);

            int wait=0;
            while (lockSendCharacteristic) {

                try {
                    Thread.sleep(10);

                    if (++wait>150)lockSendCharacteristic = false;
                    if (aManager.IsClosing())return;
                }catch (Exception t){}
            }
            Log.i("CHLBLE Write ["+ curentConnectionName +"]", "write "+cmd.length+" [B]");
        }catch (Exception ex){

        }
    }

    /**
     * Reads a spectrum frame from myInputList on a new thread: skip to the marker "#3;", take 3
     * header bytes, then the payload of 16-bit little-endian values, each stored divided by 100.
     * Each step uses its own timeout window.
     */
    private void readForSpectrum(final IStringResult r ,final DoubleArray array, final int timeout) {

        Thread t = new Thread() {
            // Collects exactly size bytes or returns null on timeout or app closing; the time
            // window restarts at each call.
            private byte[] read(int size){
                try {
                    long start = Time.GetTime();
                    long time =0;

                    byte[] result=new byte[size];
                    int iResult=0;

                    while (time < timeout) {

                        if (!myInputList.isEmpty()) {
                            result[iResult]=myInputList.removeFirst();
                            iResult++;
                        } else {
                            sleep(5);
                        }
                        time=Time.GetTime()-start;

                        // Checked after each byte, so the call returns as soon as the last
                        // requested byte arrives.
                        if (iResult==size) {
                            aManager.AddToLog("["+curentConnectionName+"] Read SPECTRUM:" + size + "[bytes]   L=" + myInputList.size() + "  in " + time);
                            return result;
                        }

                        if(aManager.IsClosing())return null;
                    }

                    aManager.AddToLog("["+curentConnectionName+"] Read SPECTRUM: 0[bytes] in " + time);
                    return null;

                }catch (Exception ex){
                    if(r!=null)r.Warning("Exception:"+ex.getMessage());
                    return null;
                }
            }

            // Discards input until the bytes read in a row equal str, or the timeout ends. Example
            // with "#3;" and input "x#3;": 'x' fails and resets, then '#', '3', ';' match at
            // lengths 1, 2, 3 and it returns true.
            private boolean find(String str){
                try {
                    long start = Time.GetTime();
                    long time =0;

                    String all="";
                    int iResult=0;

                    while (time < timeout) {

                        if (!myInputList.isEmpty()) {
                            byte arr[]={myInputList.removeFirst()};
                            String result=new String(arr);

                            all+=result;
                            iResult++;

                            // The accumulated text is compared with the marker prefix of the same
                            // length, so a mismatch is seen as soon as the byte arrives.
                            if(all.substring(0,iResult).compareTo(str.substring(0,iResult)) == 0) {
                                if (iResult == str.length()) {
                                    return true;
                                }
                            }else{
                                // restart matching from the next byte
                                all="";
                                iResult=0;
                            }
                        } else {
                            sleep(5);}
                            time = Time.GetTime() - start;

                            if (aManager.IsClosing()) return false;
                        }
                        return false;
                }catch (Exception ex){
                    if(r!=null)r.Warning("Exception:"+ex.getMessage());
                }
                return false;
            }

            @Override
            public void run() {

                try {
                    if (find("#3;")){
                        byte[] sizes=read(3);

                        if (sizes!=null) {
                            // Little-endian length from header bytes 1 and 2; the first header
                            // byte is consumed but not used. Example: 0x10 and 0x02 give 16 + 2 *
                            // 256 = 528 bytes, i.e. 264 values.
                            int the_size = (sizes[1] & 0xff) + (sizes[2] &0xff) * 256;

                            byte[] s = read(the_size);
                            // The array must hold one element per byte pair, rounded up: 528 bytes
                            // need 264 slots and 5 bytes would need 3.
                            if (s != null && (the_size + 1) / 2 <= array.Array.length) {
                                array.Size = the_size / 2;

                                // i1 advances twice per pass, once in the body and once in the
                                // header, so each element joins a low and a high byte; bytes 0x34,
                                // 0x12 give 0x1234 = 4660.
                                for (int i1 = 0, i2 = 0; i1 <the_size; i1++, i2++) {
                                    array.Array[i2] = (s[i1++] & 0xff);
                                    array.Array[i2] += ((s[i1] & 0xff) * 256);
                                }
                                // Scaling is a second pass over the first the_size / 2 elements.
                                for (int i2 = 0; i2 < the_size / 2; i2++) {
                                    array.Array[i2] = array.Array[i2] / 100;
                                }

                                if (r != null) {
                                    r.Loaded(String.valueOf(array.Size));
                                }
                                return;
                            }
                        }
                    }
                    // Reports "0" when the marker, header or payload did not arrive in time or the
                    // payload did not fit.
                    r.Loaded(String.valueOf(0));
                }catch (Exception ex){
                    if(r!=null)r.Warning("Exception:"+ex.getMessage());
                }
            }

        };
        t.start();

    }

    /**
     * Runs the exchange on a new thread and holds connectionLock until the spectrum reader
     * reports, so other commands cannot consume its bytes; timeOut applies to the marker search
     * and to each read separately.
     */
    @Override
    public void SendForSpectrum(final String cmd, final DoubleArray array, final IStringResult r, final int timeOut)
    {
        Thread t=new Thread(){
            @Override
            public void run() {
                super.run();
                try{
                    synchronized (connectionLock) {
                        write(cmd);

                        CountDownLatch done = new CountDownLatch(1);
                        // readForSpectrum starts its own thread, so the latch keeps this thread
                        // inside the lock until that reader calls Loaded or Warning.
                        readForSpectrum(releaseOnReply(r, done), array, timeOut);
                        awaitReply(done);
                    }

                }catch (Exception ex){
                    aManager.Exception(this , ex);
                    // A failure still answers the caller, with an empty result.
                    r.Loaded("");
                }
            }

            @Override
            public String toString() {
                return "ChlBLEConnection.SendForSpectrum";
            }
        };
        t.start();

    }

    /**
     * Same exchange as the overload above, with each step limited to 5000 ms.
     */
    @Override
    public void SendForSpectrum(final String cmd, final DoubleArray array, final IStringResult r)
    {
        Thread t=new Thread(){
            @Override
            public void run() {
                super.run();
                try{
                    synchronized (connectionLock) {
                        write(cmd);

                        CountDownLatch done = new CountDownLatch(1);
                        readForSpectrum(releaseOnReply(r, done), array, 5000);
                        awaitReply(done);
                    }

                }catch (Exception ex){
                    aManager.Exception(this , ex);
                    r.Loaded("");
                }
            }

            @Override
            public String toString() {
                return "ChlBLEConnection.SendForSpectrum";
            }
        };
        t.start();

    }

    /**
     * Wraps r so that any Loaded or Warning releases the latch before it is forwarded; a null r is
     * allowed. Counting down more than once is harmless, because a latch stops at zero.
     */
    private IStringResult releaseOnReply(final IStringResult r, final CountDownLatch done) {
        return new IStringResult() {
            @Override
            public void Loaded(String str) {
                done.countDown();
                if (r != null) r.Loaded(str);
            }
            @Override
            public void Warning(String str) {
                done.countDown();
                if (r != null) r.Warning(str);
            }
        };
    }

    /**
     * Polls every 5 ms so the wait ends when the app closes; otherwise it relies on the reader's
     * own timeout to report.
     */
    private void awaitReply(CountDownLatch done) throws InterruptedException {
        while (!done.await(5, TimeUnit.MILLISECONDS)) {
            if (aManager.IsClosing()) return;
        }
    }

    /**
     * Uses a 5000 ms reply timeout.
     */
    @Override
    public void Send(String s, IStringResult r) {
        Send(s,r ,5000);
    }

    /**
     * Writes a text command and hands back the reply text up to and including ';', with
     * connectionLock held for the whole exchange.
     */
    @Override
    public void Send(final String cmd, final IStringResult r,final int timeOut)
    {
        Thread t=new Thread(){
            @Override
            public void run() {
                super.run();
                try{
                    synchronized (connectionLock) {
                        write(cmd);
                        // read starts its own thread, so the lock is held here until the reply
                        // has been collected.
                        CountDownLatch done = new CountDownLatch(1);
                        read(releaseOnReply(r, done), timeOut);
                        awaitReply(done);
                    }

                }catch (Exception ex){
                    aManager.Exception(this , ex);
                    r.Loaded("");
                }
            }

            @Override
            public String toString() {
                return "ChlBLConnection.Send";
            }
        };
        t.start();

    }

    /**
     * Writes cmd and copies exactly length reply bytes into array on this same thread under
     * connectionLock; array.Size grows with each byte, and Loaded gets the byte count on success
     * or timeout. An array shorter than length ends in Warning.
     */
    public void SendForLength(final String cmd, final ByteArray array, final IStringResult r, final int timeOut, final int length)
    {
        Thread t=new Thread(){
            private byte[] read(){
                try {
                    long start = Time.GetTime();
                    long time =0;

                    int iResult=0;

                    while (time < timeOut) {

                        if (!myInputList.isEmpty()) {
                            array.Array[iResult]=myInputList.removeFirst();
                            iResult++;
                            array.Size=iResult;
                        } else {
                            sleep(5);
                            // Logged on every empty 5 ms poll while waiting.
                            Log.d("CHLBLE","["+curentConnectionName+"]SendForLength:" + iResult + "/"+length+"[bytes] ");
                        }
                        time=Time.GetTime()-start;

                        // Bytes past length stay in myInputList; their count is the L value that
                        // is logged.
                        if (iResult>=length) {
                            Log.d("CHLBLE","["+curentConnectionName+"] SendForLength:" + iResult + "[bytes]   L=" + myInputList.size() + "  in " + time+"ms");
                            aManager.AddToLog("["+curentConnectionName+"] SendForLength:" + iResult + "[bytes]   L=" + myInputList.size() + "  in " + time+"ms");
                            aManager.ShowMessage("["+curentConnectionName+"] SendForLength:" + iResult + "[bytes]   L=" + myInputList.size() + "  in " + time+"ms");
                            r.Loaded(""+iResult);
                            return null;
                        }

                        if(aManager.IsClosing())return null;
                    }

                    Log.d("CHLBLE","["+curentConnectionName+"]SendForLength: " + iResult + "[bytes] in " + time);

                    aManager.AddToLog("["+curentConnectionName+"]SendForLength: " + iResult + "[bytes] in " + time);
                    r.Loaded(""+iResult);
                    return null;

                }catch (Exception ex){
                    if(r!=null)r.Warning("Exception:"+ex.getMessage());
                    return null;
                }
            }

            @Override
            public void run() {

                try {

                    synchronized (connectionLock) {
                        write(cmd);

                        read();
                    }

                }catch (Exception ex){
                    if(r!=null)r.Warning("Exception:"+ex.getMessage());
                }
            }

            @Override
            public String toString() {
                return "ChlBLEConnection.read";
            }
        };
        t.start();

    }

    /**
     * Builds the reply one byte at a time until ';' (kept in the text), timeout or closing. On
     * timeout the partial text, possibly empty, is still passed to Loaded.
     */
    private void read(final IStringResult r, final int timeOut){

        Thread t = new Thread() {

            @Override
            public void run() {

                try {
                    String command = "";

                    long start = Time.GetTime();
                    long time =0;

                    while (time < timeOut) {

                        if (!myInputList.isEmpty()) {
                            String str=new String(new byte[]{myInputList.removeFirst()});
                            command += str;
                            if(str.compareTo(";")==0)break;
                        } else
                        {sleep(5);}

                        time=Time.GetTime()-start;
                        if(aManager.IsClosing())return;
                    }

                    // On closing no result is delivered; the caller's awaitReply also stops on
                    // closing, so it does not hang.
                    if(aManager.IsClosing())return;

                    Log.i("CHLBLE Read  [" + curentConnectionName + "]", command+" in "+time);

                    aManager.AddToLog("[" + curentConnectionName + "] Read:" + command+"  in "+time);

                    // Example: three timed-out replies in a row leave 3, and the next reply that
                    // ends in time resets it to 0.
                    if (time >= timeOut) timeOutCounter++; else timeOutCounter=0;
                    if(r!=null)r.Loaded(command);

                }catch (Exception ex){
                    if(r!=null)r.Warning("Exception:"+ex.getMessage());
                }
            }

            @Override
            public String toString() {
                return "ChlBLEConnection.read";
            }
        };
        t.start();
    }

    /**
     * Writes "1" to the on/off characteristic on a new thread and disconnects 2 s later;
     * Disconnect does not wait for the write callback.
     */
    private void onDevice() {

        Thread t = new Thread() {

            @Override
            public void run() {

                try {
                    super.run();

                    // myInputList is used here only as the lock object around the write.
                    synchronized (myInputList) {

                        {
                            byte[] cmd = "1".getBytes();
                            mCharacteristicForOnOff.setValue(cmd);
                            boolean result = mGatt.writeCharacteristic(mCharacteristicForOnOff);
                            Log.i("OnDevice ", " " + result);
                        }
                    }
                    aManager.AddToLog("[" + curentConnectionName + "] OnDevice: ");
                    sleep(2000);
                    Disconnect();

                }catch (Exception ex){
                }
            }
        };
        t.start();

    }

    /**
     * Flags only stored and returned for callers; nothing else in this class reads them.
     */
    private boolean canUseStipa=false;
    @Override
    public boolean CanUseStipa(){return canUseStipa;}

    private boolean useSleepForUlouad=false;
    @Override
    public boolean UseSleepForUlouad(){return useSleepForUlouad;}
    @Override
    public void SetUseSleepForUpload(boolean b){useSleepForUlouad=b;}
    @Override
    public void CanUseStipa(boolean b){canUseStipa=b;}

    /**
     * Teardown order: stop cManager, drop the bond, turn off local notification delivery,
     * disconnect and close the client, clear every characteristic reference, then tell aManager.
     */
    @Override
    public void Disconnect() {
        cManager.Stop() ;
        connected = false;

        // With no client only the flags are reset; the bond is left in place.
        if (mGatt == null) {
            return;
        }

        try {

            if (mDevice != null) {
                try {
                    // The bond is removed through a method looked up by name, so the next connect
                    // goes through createBond again.
                    Method m = mDevice.getClass().getMethod("removeBond", (Class[]) null);
                    m.invoke(mDevice, (Object[]) null);
                    Log.i("CHLBLE", "Unpair");

                } catch (Exception ex) {
                    Log.e("Unpair", String.valueOf(ex.getMessage()));

                }
            }

            if (mCharacteristicForCommand != null) {
                // setCharacteristicNotification changes only local delivery and writes no
                // descriptor, so the wait below only runs while a descriptor write from setup is
                // still pending.
                mGatt.setCharacteristicNotification(mCharacteristicForCommand, false);

                int wait = 0;
                while (lockNotyficationCallback) {
                    try {
                        Thread.sleep(100);
                        Log.i("lockNotyfCallback", " for mCharacteristicForCommand");

                        if (++wait > 15)
                            lockNotyficationCallback = false;
                    } catch (Exception ex) {
                    }
                }
            }

            if(mCharacteristicForResultP1!=null) {
                mGatt.setCharacteristicNotification(mCharacteristicForResultP1, false);
                int wait = 0;
                while (lockNotyficationCallback) {
                    try {
                        Thread.sleep(100);
                        Log.i("lockNotyfCallback", " for mCharacteristicForResultP1");

                        if (++wait > 15)
                            lockNotyficationCallback = false;
                    } catch (Exception ex) {
                    }

                }
            }

            if (mCharacteristicForResultP2 != null) {
                mGatt.setCharacteristicNotification(mCharacteristicForResultP2, false);

                int wait = 0;
                while (lockNotyficationCallback) {
                    try {
                        Thread.sleep(100);
                        Log.i("lockNotyfCallback", " for mCharacteristicForResultP2");

                        if (++wait > 15)
                            lockNotyficationCallback = false;
                    } catch (Exception ex) {
                    }
                }
            }
            if (mCharacteristicForResultP3 != null) {
                mGatt.setCharacteristicNotification(mCharacteristicForResultP3, false);
                int wait = 0;
                while (lockNotyficationCallback) {
                    try {
                        Thread.sleep(100);
                        Log.i("lockNotyfCallback", " for mCharacteristicForResultP3");

                        if (++wait > 15)
                            lockNotyficationCallback = false;
                    } catch (Exception ex) {
                    }
                }
            }


            // close releases the client, after which no STATE_DISCONNECTED callback may arrive;
            // connected was already cleared above.
            mGatt.disconnect();
            mGatt.close();
            Log.i("CHLBLE", "Disconnect "+ curentConnectionName);

            mDevice = null;
            mCharacteristicForCommand = null;
            mCharacteristicForResultP1 = null;
            mCharacteristicForResultP2 = null;
            mCharacteristicForResultP3 = null;
            mCharacteristicForOnOff = null;
            mCharacteristicForPassword = null;

            mGatt = null;
            aManager.Disconnected(curentConnectionName,false);
        } catch (Exception ex) {
            Log.e("Disconnect",String.valueOf(ex.getMessage()));

        }
    }

    /**
     * Returns once no command exchange holds connectionLock; the empty block only acquires and
     * releases it.
     */
    @Override
    public void WaitForReady() {
        synchronized (connectionLock){

        }
    }

    @Override
    public boolean IsLBLE() {
        return true;
    }



    /**
     * Uploads a file in steps: send "#D,e,name;", and on any reply send "#D,w,name,size;", stream
     * the bytes in MTU-sized chunks, end with one zero byte, then wait for "#D,w;". Results go to
     * r as text with the file name.
     */
    @Override
    public void Send(final File f, final IStringResult r) {

        Thread t=new Thread(){
            private boolean end = false;

            @Override
            public void run() {
                super.run();
                try{
                    aManager.AddToLog("SEND FILE:"+f.getName());

                    FileInputStream fis = new FileInputStream(f);
                    // The size comes from available() and the file is read in a single call; a
                    // short read is only shown as a message, and readCount still sets the declared
                    // size.
                    final int l = fis.available();
                    final byte[] fileBytes = new byte[l];
                    final int readCount = fis.read(fileBytes, 0, l);
                    fis.close();
                    if(readCount!=l) {
                        aManager.ShowMessage("The entire file was not loaded");
                    }

                    String cmd="#D,e,"+f.getName()+";";
                    // Loaded runs for any reply, including an empty one after the 3 s timeout, so
                    // the upload goes ahead either way; warnings are ignored.
                    Send(cmd, new IStringResult() {
                        @Override
                        public void Loaded(String str) {
                            try {
                                int s = readCount;

                                // The declared size is rounded up to even, so 601 is sent as 602,
                                // while only the 601 file bytes are streamed.
                                if (s % 2 != 0) s++;

                                String cmd = "#D,w," + f.getName() + "," + s + ";";

                                // Taking the lock here does not deadlock: releaseOnReply counts
                                // down before calling Loaded, so the outer Send thread leaves its
                                // synchronized block within about 5 ms.
                                synchronized (connectionLock) {
                                    write(cmd);

                                    // chunk size: negotiated MTU minus protocol overhead
                                    int GATTsize = myMTU - 5;

                                    // A file shorter than one chunk goes in a single write of its
                                    // own length; an empty file gives a zero chunk size and the
                                    // loop never runs.
                                    int le_to_send_ = fileBytes.length;
                                    if (le_to_send_ < GATTsize) {
                                        GATTsize = le_to_send_;
                                    }
                                    byte[] s_myByte = new byte[GATTsize];
                                    int index_pom = 0;

                                    // Example with MTU 247 and 600 bytes: chunks of 242 and 242,
                                    // then the size shrinks to 600 - 484 = 116 for the last one.
                                    while (index_pom < le_to_send_) {
                                        if(aManager.IsClosing())return;
                                        System.arraycopy(fileBytes, index_pom, s_myByte, 0, GATTsize);

                                        write(s_myByte);

                                        index_pom = index_pom + GATTsize;
                                        if (le_to_send_ < (index_pom + GATTsize)) {
                                            GATTsize = (le_to_send_ - index_pom);
                                            s_myByte = new byte[GATTsize];
                                        }
                                    }
                                    // A single zero byte follows the data.
                                    byte[] a={0};
                                    write(a);

                                    // Set by whichever reply handler finishes; the loop below
                                    // polls it.
                                    end = false;

                                    read(new IStringResult() {
                                        @Override
                                        public void Loaded(String str) {
                                            // A first reply without ';' (a timeout) is dropped,
                                            // and a second 3 s read is compared instead.
                                            if(!str.contains(";")){
                                                read(new IStringResult() {
                                                    @Override
                                                    public void Loaded(String str) {
                                                        if(str.compareTo("#D,w;")==0){
                                                            r.Loaded(Labels.FileHasBeenUploaded + " "+f.getName());
                                                            aManager.AddToLog(Labels.FileHasBeenUploaded + " "+f.getName());
                                                        }else{
                                                            r.Loaded(Labels.UploadingFileFailed + " " + f.getName()+ "  :"+str);
                                                            aManager.AddToLog(Labels.UploadingFileFailed + " "+f.getName()+ "  :"+str);
                                                        }
                                                        end = true;
                                                    }
                                                    @Override
                                                    public void Warning(String str) {
                                                    }
                                                },3000);
                                            }
                                            else {
                                                if(str.compareTo("#D,w;")==0){
                                                    r.Loaded(Labels.FileHasBeenUploaded+ " "+f.getName());
                                                    aManager.AddToLog(Labels.FileHasBeenUploaded+ " "+f.getName());
                                                }else{
                                                    r.Loaded(Labels.UploadingFileFailed + " " + f.getName()+"  :"+str);
                                                    aManager.AddToLog(Labels.UploadingFileFailed + " "+f.getName()+"  :"+str);}

                                                end = true;
                                            }
                                        }
                                        @Override
                                        public void Warning(String warning) {
                                        }
                                    }, 3000);


                                    // Waits up to 60 polls of 100 ms, about 6 s, which covers both
                                    // 3 s reads, while still holding connectionLock so no other
                                    // command takes the reply.
                                    int wait = 0;
                                    while (!end) {
                                        Thread.sleep(100);
                                        if (++wait > 60)
                                            end = true;
                                    }
                                }

                            } catch (Exception e) {
                                // Failures after the first reply are passed to r as a warning.
                                r.Warning(e.getMessage());
                            }

                        }
                        @Override
                        public void Warning(String str) {
                        }
                    },3000);

                }catch (Exception ex){
                    // Failures while reading the file or sending the first command are passed both
                    // to aManager and to r.
                    aManager.Exception(this,ex);
                    r.Warning(ex.getMessage());
                }

            }
            @Override
            public String toString() {
                return "ChlBLEConnection.Send";
            }
        };
        t.start();

    }

}
