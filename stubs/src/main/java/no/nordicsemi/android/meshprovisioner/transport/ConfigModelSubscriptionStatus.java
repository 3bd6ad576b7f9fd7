/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * Config Model Subscription Status: the outcome of a subscription change on an element's model.
 */
package no.nordicsemi.android.meshprovisioner.transport;

public class ConfigModelSubscriptionStatus extends MeshMessage {

    private final int elementAddress;

    ConfigModelSubscriptionStatus(final int elementAddress) {
        this.elementAddress = elementAddress;
    }

    public int getElementAddress() {
        return elementAddress;
    }
}
