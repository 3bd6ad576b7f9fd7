/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * The base of every mesh message the gateway sends to a node or receives from one.
 */
package no.nordicsemi.android.meshprovisioner.transport;

public abstract class MeshMessage {

    MeshMessage() {
    }
}
