/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * Config Model Publication Status: a model's publication settings on an element.
 */
package no.nordicsemi.android.meshprovisioner.transport;

public class ConfigModelPublicationStatus extends MeshMessage {

    private final int elementAddress;

    ConfigModelPublicationStatus(final int elementAddress) {
        this.elementAddress = elementAddress;
    }

    public int getElementAddress() {
        return elementAddress;
    }
}
