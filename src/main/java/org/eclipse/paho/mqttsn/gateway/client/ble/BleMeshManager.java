package org.eclipse.paho.mqttsn.gateway.client.ble;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;

/**
 * The GATT connection to a mesh node: its mesh provisioning (0x1827) or mesh proxy (0x1828)
 * service. A node whose composition changed asks for the device's GATT cache to be cleared on the
 * next connection.
 */
public class BleMeshManager extends BleManager {
    public static final UUID MESH_PROVISIONING_UUID = UUID.fromString("00001827-0000-1000-8000-00805f9b34fb");
    public static final UUID MESH_PROXY_UUID = UUID.fromString("00001828-0000-1000-8000-00805f9b34fb");

    private boolean clearCacheRequired;

    public BleMeshManager(Context context) {
        super(context);
    }

    public void setClearCacheRequired() {
        clearCacheRequired = true;
    }

    @Override
    protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
        return gatt.getService(MESH_PROVISIONING_UUID) != null || gatt.getService(MESH_PROXY_UUID) != null;
    }

    @Override
    protected void initialize() {
        if (clearCacheRequired) {
            clearCacheRequired = false;
            refreshDeviceCache().enqueue();
        }
    }

    @Override
    protected void onServicesInvalidated() {
    }
}
