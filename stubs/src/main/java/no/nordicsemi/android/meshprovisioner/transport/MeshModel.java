/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * A model of a node's element, known by its model identifier (e.g. 0x1000 Generic OnOff Server).
 */
package no.nordicsemi.android.meshprovisioner.transport;

public class MeshModel {

    private final int modelId;

    MeshModel(final int modelId) {
        this.modelId = modelId;
    }

    public int getModelId() {
        return modelId;
    }
}
