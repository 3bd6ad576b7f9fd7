/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * Config Default TTL Status: the answer to ConfigDefaultTtlGet.
 */
package no.nordicsemi.android.meshprovisioner.transport;

public class ConfigDefaultTtlStatus extends MeshMessage {

    ConfigDefaultTtlStatus() {
    }
}
