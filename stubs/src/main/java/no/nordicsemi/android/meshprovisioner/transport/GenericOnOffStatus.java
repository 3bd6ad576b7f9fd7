/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * Generic OnOff Status: the present Generic OnOff state of a node.
 */
package no.nordicsemi.android.meshprovisioner.transport;

public class GenericOnOffStatus extends MeshMessage {

    private final boolean presentState;

    GenericOnOffStatus(final boolean presentState) {
        this.presentState = presentState;
    }

    public boolean getPresentState() {
        return presentState;
    }
}
