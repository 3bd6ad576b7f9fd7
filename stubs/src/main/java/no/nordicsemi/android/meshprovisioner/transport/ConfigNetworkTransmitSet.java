/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * Config Network Transmit Set: how many extra times a node sends each network PDU, and the
 * interval steps between them (interval = (steps + 1) * 10 ms).
 */
package no.nordicsemi.android.meshprovisioner.transport;

public class ConfigNetworkTransmitSet extends MeshMessage {

    /**
     * @throws IllegalArgumentException when the count is outside 0..7 (3 bits) or the steps
     *                                  outside 0..31 (5 bits)
     */
    public ConfigNetworkTransmitSet(final int networkTransmitCount, final int networkTransmitIntervalSteps) {
        if (networkTransmitCount < 0 || networkTransmitCount > 7)
            throw new IllegalArgumentException("Network transmit count must be 0..7");
        if (networkTransmitIntervalSteps < 0 || networkTransmitIntervalSteps > 31)
            throw new IllegalArgumentException("Network transmit interval steps must be 0..31");
    }
}
