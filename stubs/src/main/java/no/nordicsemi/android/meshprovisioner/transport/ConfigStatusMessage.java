/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * The common part of the configuration status messages that carry a status code (Mesh Profile
 * specification, summary of status codes).
 */
package no.nordicsemi.android.meshprovisioner.transport;

abstract class ConfigStatusMessage extends MeshMessage {

    static final int SUCCESS = 0x00;
    static final int INVALID_ADDRESS = 0x01;
    static final int INVALID_MODEL = 0x02;
    static final int INVALID_APPKEY_INDEX = 0x03;
    static final int INVALID_NETKEY_INDEX = 0x04;
    static final int KEY_INDEX_ALREADY_STORED = 0x06;
    static final int CANNOT_BIND = 0x0D;

    private static final String[] STATUS_NAMES = {
            "Success", "Invalid Address", "Invalid Model", "Invalid AppKey Index",
            "Invalid NetKey Index", "Insufficient Resources", "Key Index Already Stored",
            "Invalid Publish Parameters", "Not a Subscribe Model", "Storage Failure",
            "Feature Not Supported", "Cannot Update", "Cannot Remove", "Cannot Bind",
            "Temporarily Unable to Change State", "Cannot Set", "Unspecified Error",
            "Invalid Binding"
    };

    private final int statusCode;

    ConfigStatusMessage(final int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccessful() {
        return statusCode == SUCCESS;
    }

    /** The specification's name of the status code, "RFU" for a reserved one. */
    public String getStatusCodeName() {
        return statusCode >= 0 && statusCode < STATUS_NAMES.length ? STATUS_NAMES[statusCode] : "RFU";
    }
}
