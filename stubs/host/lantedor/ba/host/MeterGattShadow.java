// Stand-in for the sound level meter, not the device: a Robolectric shadow of BluetoothGatt that
// passes the app's characteristic writes to the stand-in meter and returns its replies as
// notifications on the command characteristic.
package lantedor.ba.host;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class MeterGattShadow extends ShadowBluetoothGatt {

    /** The meter's GATT service and characteristics. */
    static final UUID SERVICE = UUID.fromString("0BD51666-E7CB-469B-8E4D-2742F1BA77CC");
    static final UUID PASSWORD = UUID.fromString("15DA06A2-C25F-4F20-AD8F-5C2E992FBA76");
    static final UUID COMMAND = UUID.fromString("E7ADD780-B042-4876-AAE1-112855353CC1");
    static final UUID ON_OFF = UUID.fromString("014E3C91-3326-488D-A20A-A2963D5984CC");
    static final UUID[] RESULTS = {UUID.fromString("1E7D1D51-482F-4710-84B8-4C9DB3199F83"),
            UUID.fromString("C578A0A6-557F-4B62-A291-30D764375380"), UUID.fromString("51452954-B021-4C8C-867E-96129CCDDD37")};
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int CHUNK = 244;

    @RealObject
    private BluetoothGatt gatt;

    static BluetoothGattService service() {
        BluetoothGattService s = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE, notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        for (UUID r : RESULTS) s.addCharacteristic(characteristic(r, notify));
        s.addCharacteristic(characteristic(PASSWORD, write));
        s.addCharacteristic(characteristic(COMMAND, write | notify));
        s.addCharacteristic(characteristic(ON_OFF, write));
        return s;
    }

    private static BluetoothGattCharacteristic characteristic(UUID id, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id, properties, BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return c;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic ch) {
        boolean ok = super.writeCharacteristic(ch);
        Meter meter = Meters.at(gatt.getDevice().getAddress());
        if (!ok || meter == null) return ok;
        if (ch.getUuid().equals(PASSWORD)) meter.password(ch.getValue());
        if (!ch.getUuid().equals(COMMAND)) return ok;
        byte[] reply = meter.write(ch.getValue());
        for (int i = 0; reply != null && i < reply.length; i += CHUNK) {
            ch.setValue(Arrays.copyOfRange(reply, i, Math.min(reply.length, i + CHUNK)));
            getGattCallback().onCharacteristicChanged(gatt, ch);
        }
        return ok;
    }
}
