/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * Config Model App Status: the answer to ConfigModelAppBind.
 */
package no.nordicsemi.android.meshprovisioner.transport;

public class ConfigModelAppStatus extends ConfigStatusMessage {

    private final int elementAddress;

    ConfigModelAppStatus(final int statusCode, final int elementAddress) {
        super(statusCode);
        this.elementAddress = elementAddress;
    }

    public int getElementAddress() {
        return elementAddress;
    }
}
