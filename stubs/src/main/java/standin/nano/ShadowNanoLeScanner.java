package standin.nano;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric shadow (stand-in for the radio): an LE scan, as Robolectric's, that also hears the
 * advertisements of the NanoDevices that are powered on and not connected.
 */
@Implements(BluetoothLeScanner.class)
public class ShadowNanoLeScanner extends ShadowBluetoothLeScanner {
    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters, settings, callback);
        List<NanoDevice> devices;
        synchronized (NanoDevice.advertising) {
            devices = new ArrayList<>(NanoDevice.advertising);
        }
        for (NanoDevice device : devices) {
            device.advertiseTo(callback);
        }
    }
}
