/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * Config Composition Data Get: asks a node for its composition data (page 0).
 */
package no.nordicsemi.android.meshprovisioner.transport;

public class ConfigCompositionDataGet extends MeshMessage {

    public ConfigCompositionDataGet() {
    }
}
