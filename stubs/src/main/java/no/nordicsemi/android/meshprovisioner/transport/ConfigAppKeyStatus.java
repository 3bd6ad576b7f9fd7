/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * Config AppKey Status: the answer to ConfigAppKeyAdd.
 */
package no.nordicsemi.android.meshprovisioner.transport;

public class ConfigAppKeyStatus extends ConfigStatusMessage {

    final int appKeyIndex;

    ConfigAppKeyStatus(final int statusCode, final int appKeyIndex) {
        super(statusCode);
        this.appKeyIndex = appKeyIndex;
    }
}
