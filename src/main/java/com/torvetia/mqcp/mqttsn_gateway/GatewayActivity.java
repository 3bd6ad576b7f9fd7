package com.torvetia.mqcp.mqttsn_gateway;

/**
 * Holds {@link MeshDevice}, the app's form of a mesh device. The app opens no gateway screen, so
 * this is a plain holder class, not an Activity.
 */
public final class GatewayActivity {

    private GatewayActivity() {
    }

    /**
     * A mesh device as the app's device list gives it: the device id (the meter's IMEI), its mesh
     * unicast address, its device key as text, the key's time, and whether the finder is on for it.
     */
    public static final class MeshDevice {
        private final String deviceId;
        private final int deviceAddress;
        private final String deviceKey;
        private final int deviceKeyTime;
        private final boolean finder;

        public MeshDevice(String deviceId, int deviceAddress, String deviceKey, int deviceKeyTime,
                          boolean finder) {
            this.deviceId = deviceId;
            this.deviceAddress = deviceAddress;
            this.deviceKey = deviceKey;
            this.deviceKeyTime = deviceKeyTime;
            this.finder = finder;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public int getDeviceAddress() {
            return deviceAddress;
        }

        public String getDeviceKey() {
            return deviceKey;
        }

        public int getDeviceKeyTime() {
            return deviceKeyTime;
        }

        /**
         * Whether the finder (find-a-meter) is on for this device.
         */
        public boolean isFinder() {
            return finder;
        }
    }
}
