/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * Config Model App Bind: binds an application key of the node to a SIG model of an element.
 */
package no.nordicsemi.android.meshprovisioner.transport;

public class ConfigModelAppBind extends MeshMessage {

    final int elementAddress;
    final int modelIdentifier;
    final int appKeyIndex;

    /**
     * @throws IllegalArgumentException when the model identifier is not a 16-bit SIG model id
     */
    public ConfigModelAppBind(final int elementAddress, final int modelIdentifier, final int appKeyIndex) {
        if (modelIdentifier < 0 || modelIdentifier > 0xFFFF)
            throw new IllegalArgumentException("Not a SIG model identifier: " + modelIdentifier);
        this.elementAddress = elementAddress;
        this.modelIdentifier = modelIdentifier;
        this.appKeyIndex = appKeyIndex;
    }
}
