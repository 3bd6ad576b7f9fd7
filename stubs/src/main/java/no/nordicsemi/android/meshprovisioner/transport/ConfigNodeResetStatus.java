/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * Config Node Reset Status: a node confirms it has left the network.
 */
package no.nordicsemi.android.meshprovisioner.transport;

public class ConfigNodeResetStatus extends MeshMessage {

    ConfigNodeResetStatus() {
    }
}
