/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * An element of a node: its unicast address and its models, keyed by model identifier.
 */
package no.nordicsemi.android.meshprovisioner.transport;

import java.util.Collections;
import java.util.Map;

public class Element {

    private final int elementAddress;
    private final Map<Integer, MeshModel> meshModels;

    Element(final int elementAddress, final Map<Integer, MeshModel> meshModels) {
        this.elementAddress = elementAddress;
        this.meshModels = Collections.unmodifiableMap(meshModels);
    }

    public int getElementAddress() {
        return elementAddress;
    }

    /** The element's models keyed by model identifier. */
    public Map<Integer, MeshModel> getMeshModels() {
        return meshModels;
    }
}
