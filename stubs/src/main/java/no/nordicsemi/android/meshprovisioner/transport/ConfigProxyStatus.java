/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * Config GATT Proxy Status: a node's proxy state.
 */
package no.nordicsemi.android.meshprovisioner.transport;

public class ConfigProxyStatus extends MeshMessage {

    ConfigProxyStatus() {
    }
}
