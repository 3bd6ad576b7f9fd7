/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * Config SIG Model App Get: asks which application keys are bound to a SIG model of an element.
 */
package no.nordicsemi.android.meshprovisioner.transport;

public class ConfigSigModelAppGet extends MeshMessage {

    final int elementAddress;
    final int modelIdentifier;

    /**
     * @throws IllegalArgumentException when the model identifier is not a 16-bit SIG model id
     */
    public ConfigSigModelAppGet(final int elementAddress, final int modelIdentifier) {
        if (modelIdentifier < 0 || modelIdentifier > 0xFFFF)
            throw new IllegalArgumentException("Not a SIG model identifier: " + modelIdentifier);
        this.elementAddress = elementAddress;
        this.modelIdentifier = modelIdentifier;
    }
}
