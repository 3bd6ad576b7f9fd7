/*
 * Wraps a scanned Bluetooth LE device with its scan result, display name, signal strength and
 * optional mesh beacon, and pulls an identifier string and a UUID out of mesh provisioning service
 * data. The scan-result constructor picks the first mesh provisioning or proxy service data entry
 * it meets and, for provisioning, derives both identifiers from it at once. Identity for equality
 * and hashing is the MAC address, and a connect timestamp supports a 20-second timeout check
 * guarded by the object's own lock. Only the device, scan result, name, RSSI and beacon survive
 * parceling.
 */
package org.eclipse.paho.mqttsn.gateway.client.adapter;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;

import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.meshprovisioner.MeshBeacon;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

import org.eclipse.paho.mqttsn.gateway.client.ble.BleMeshManager;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;

public class ExtendedBluetoothDevice implements Parcelable {

    private final BluetoothDevice device;
    private MeshBeacon beacon;
    private String name = "Unknown";
    private int rssi;
    private final ScanResult scanResult;
    /**
     * Set only by the single-argument constructor when provisioning service data is found; stays
     * null otherwise.
     */
    private UUID deviceUUID;
    private String deviceIMEI;
    private byte[] serviceData;
    /**
     * Null for objects built from a parcel or with a beacon, which makes isTimeout report false
     * for them.
     */
    private Long tmConnect;

    /**
     * Reads fields in exactly the order writeToParcel writes them; the identifiers, service data
     * and timestamp are not restored, so they are null afterwards.
     */
    protected ExtendedBluetoothDevice(Parcel in) {
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        scanResult = in.readParcelable(ScanResult.class.getClassLoader());
        name = in.readString();
        rssi = in.readInt();
        beacon = in.readParcelable(MeshBeacon.class.getClassLoader());
    }

    public static final Creator<ExtendedBluetoothDevice> CREATOR = new Creator<ExtendedBluetoothDevice>() {
        @Override
        public ExtendedBluetoothDevice createFromParcel(Parcel in) {
            return new ExtendedBluetoothDevice(in);
        }

        @Override
        public ExtendedBluetoothDevice[] newArray(int size) {
            return new ExtendedBluetoothDevice[size];
        }
    };

    public ExtendedBluetoothDevice(final ScanResult scanResult) {
        this.scanResult = scanResult;
        this.device = scanResult.getDevice();
        final ScanRecord scanRecord = scanResult.getScanRecord();
        if (scanRecord != null)
            name = scanRecord.getDeviceName();
        rssi = scanResult.getRssi();
        this.device.getUuids();
        tmConnect = System.currentTimeMillis();
        // Keep the service data of the mesh provisioning or proxy service.
        if (scanRecord != null) {
            // Stops at the first key matching either mesh UUID, so if both are present the map's
            // iteration order decides which service data is kept.
            for (ParcelUuid key : scanResult.getScanRecord().getServiceData().keySet()) {
                if (key.getUuid().equals(BleMeshManager.MESH_PROVISIONING_UUID)) {
                    serviceData = scanResult.getScanRecord().getServiceData(key);
                    // serviceData must be assigned first because both conversion methods read the
                    // field rather than taking a parameter.
                    deviceIMEI = convertDeviceIMEI();
                    deviceUUID = convertDeviceUUID();
                    break;
                } else if (key.getUuid().equals(BleMeshManager.MESH_PROXY_UUID)) {
                    serviceData = scanResult.getScanRecord().getServiceData(key);
                    break;
                }
            }
        }
    }

    /**
     * Leaves the service data, identifiers and timestamp unset, so getLogID falls back to the MAC
     * address.
     */
    public ExtendedBluetoothDevice(final ScanResult scanResult, final MeshBeacon beacon) {
        this.scanResult = scanResult;
        this.device = scanResult.getDevice();
        final ScanRecord scanRecord = scanResult.getScanRecord();
        if (scanRecord != null) {
            name = scanRecord.getDeviceName();
        }
        rssi = scanResult.getRssi();
        this.beacon = beacon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here and the read order in the parcel constructor must stay identical,
        // or fields are read into the wrong slots.
        dest.writeParcelable(device, flags);
        dest.writeParcelable(scanResult, flags);
        dest.writeString(name);
        dest.writeInt(rssi);
        dest.writeParcelable(beacon, flags);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public MeshBeacon getBeacon() {
        return beacon;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(final int rssi) {
        this.rssi = rssi;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }


    /**
     * Returns true if this device represents the same physical device as the given {@link ScanResult}.
     *
     * @param result scan result
     * @return true if both device represents the same device, false otherwise.
     */
    public boolean matches(final ScanResult result) {
        return device.getAddress().equals(result.getDevice().getAddress());
    }

    /**
     * Two {@link ExtendedBluetoothDevice}s are equal if they have the same MAC address.
     *
     * @param o object to compare
     * @return true if objects have the same address, false otherwise.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ExtendedBluetoothDevice) {
            ExtendedBluetoothDevice that = (ExtendedBluetoothDevice) o;
            return this.device.getAddress().equals(that.device.getAddress());
        }
        // Non-matching types fall back to Object identity comparison.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Hashes the same address that equals compares, keeping the two consistent.
        return device.getAddress().hashCode();
    }

    public UUID getDeviceUUID() {
        return deviceUUID;
    }

    public String getDeviceIMEI() {
        return deviceIMEI;
    }

    public byte[] getServiceData() {
        return this.serviceData;
    }

    public void setDeviceIMEI(String deviceIMEI) {
        this.deviceIMEI = deviceIMEI;
    }

    /**
     * Prefers the derived identifier string, then the UUID, then the MAC address.
     */
    public String getLogID() {
        if (this.deviceIMEI != null) {
            return this.deviceIMEI;
        } else if (this.deviceUUID != null) {
            return this.deviceUUID.toString();
        } else {
            return this.device.getAddress();
        }
    }

    public String convertDeviceIMEI() {
        if ((this.serviceData == null) ||
                (this.serviceData.length < 8)) {
            GatewayLogger.log(5, "Service data cannot be null or less than 8 bytes");
            return null;
        }
        // Each of the first 8 bytes yields two characters, high nibble first, by ORing the nibble
        // into 0x30; for example 0x49 becomes "49".
        byte[] imeiBytes = new byte[16];
        for (int i = 0; i < 8; i++) {
            imeiBytes[i * 2] = (byte) (0x30 | ((serviceData[i] & 0xf0) >> 4));
            imeiBytes[i * 2 + 1] = (byte) (0x30 | (serviceData[i] & 0x0f));
        }
        // Only 15 of the 16 produced characters are kept, dropping the low nibble of the eighth
        // byte.
        return new String(imeiBytes, 0, 15);

    }

    public UUID convertDeviceUUID() {
        UUID deviceUUID = null;
        if ((this.serviceData != null) &&
                (this.serviceData.length >= 18)) {
            // ByteBuffer reads big-endian, so bytes 0 to 7 form the most significant half and
            // bytes 8 to 15 the least significant half of the UUID.
            ByteBuffer bb = ByteBuffer.wrap(this.serviceData);
            long high = bb.getLong();
            long low = bb.getLong();
            deviceUUID = new UUID(high, low);
        } else {
            GatewayLogger.log(5, "Service data cannot be null or less than 18 bytes");
        }
        return deviceUUID;
    }

    public boolean isTimeout() {
        synchronized (this) {
            if (tmConnect == null) {
                return false;
            }
            long mElapsedTime = (System.currentTimeMillis() - tmConnect);
            // Truncates to whole seconds: 20999 ms gives 20 and does not time out, while 21000 ms
            // gives 21 and does.
            long mElapsedSeconds = TimeUnit.MILLISECONDS.toSeconds(mElapsedTime);
            if (mElapsedSeconds > 20) {
                return true;
            }
        }
        return false;
    }

    public void updateTimer() {
        synchronized (this) {
            // Restarts the 20-second window checked by isTimeout, under the same lock.
            tmConnect = System.currentTimeMillis();
        }
    }
}
