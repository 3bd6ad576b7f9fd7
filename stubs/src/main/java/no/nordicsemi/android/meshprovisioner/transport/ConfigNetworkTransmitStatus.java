/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * Config Network Transmit Status: the answer to ConfigNetworkTransmitSet.
 */
package no.nordicsemi.android.meshprovisioner.transport;

public class ConfigNetworkTransmitStatus extends MeshMessage {

    ConfigNetworkTransmitStatus() {
    }
}
