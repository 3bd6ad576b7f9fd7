package standin.nano;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Robolectric shadow (stand-in for the radio link): the app's GATT client, as Robolectric's, but
 * writes to a NanoDevice's characteristics reach that device, and a disconnect reaches it too.
 */
@Implements(BluetoothGatt.class)
public class ShadowNanoGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt real;

    @Implementation
    @Override
    protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        int status = super.writeCharacteristic(characteristic, value, writeType);
        NanoDevice device = NanoDevice.connections.get(real);
        if (device != null && status == BluetoothGatt.GATT_SUCCESS) {
            device.written(characteristic, value);
        }
        return status;
    }

    @Implementation
    @Override
    protected void disconnect() {
        super.disconnect();
        NanoDevice device = NanoDevice.connections.get(real);
        if (device != null) {
            device.disconnected(real);
        }
    }
}
