/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * Config Relay Status: a node's relay state.
 */
package no.nordicsemi.android.meshprovisioner.transport;

public class ConfigRelayStatus extends MeshMessage {

    ConfigRelayStatus() {
    }
}
