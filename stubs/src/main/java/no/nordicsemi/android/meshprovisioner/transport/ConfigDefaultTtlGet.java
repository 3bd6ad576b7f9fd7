/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * Config Default TTL Get.
 */
package no.nordicsemi.android.meshprovisioner.transport;

public class ConfigDefaultTtlGet extends MeshMessage {

    public ConfigDefaultTtlGet() {
    }
}
