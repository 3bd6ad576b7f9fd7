/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * Config SIG Model App List: the answer to ConfigSigModelAppGet, with the bound key indexes.
 */
package no.nordicsemi.android.meshprovisioner.transport;

import java.util.Collections;
import java.util.List;

public class ConfigSigModelAppList extends ConfigStatusMessage {

    private final int elementAddress;
    private final int modelIdentifier;
    private final List<Integer> keyIndexes;

    ConfigSigModelAppList(final int statusCode, final int elementAddress, final int modelIdentifier,
                          final List<Integer> keyIndexes) {
        super(statusCode);
        this.elementAddress = elementAddress;
        this.modelIdentifier = modelIdentifier;
        this.keyIndexes = Collections.unmodifiableList(keyIndexes);
    }

    public int getElementAddress() {
        return elementAddress;
    }

    public int getModelIdentifier() {
        return modelIdentifier;
    }

    /** The application key indexes bound to the model; empty when none are or on failure. */
    public List<Integer> getKeyIndexes() {
        return keyIndexes;
    }
}
