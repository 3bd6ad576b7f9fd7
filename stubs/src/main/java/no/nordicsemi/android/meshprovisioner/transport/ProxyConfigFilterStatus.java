/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * Proxy configuration Filter Status: sent by the proxy node the gateway is connected to.
 */
package no.nordicsemi.android.meshprovisioner.transport;

public class ProxyConfigFilterStatus extends MeshMessage {

    private final int src;

    ProxyConfigFilterStatus(final int src) {
        this.src = src;
    }

    /** The unicast address of the proxy node that sent the status. */
    public int getSrc() {
        return src;
    }
}
