/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * Generic Level Status: the state of a Generic Level Server.
 */
package no.nordicsemi.android.meshprovisioner.transport;

public class GenericLevelStatus extends MeshMessage {

    GenericLevelStatus() {
    }
}
