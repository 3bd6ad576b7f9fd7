/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * Config AppKey Add: gives a node an application key, bound to one of its network keys.
 */
package no.nordicsemi.android.meshprovisioner.transport;

import no.nordicsemi.android.meshprovisioner.ApplicationKey;
import no.nordicsemi.android.meshprovisioner.NetworkKey;

public class ConfigAppKeyAdd extends MeshMessage {

    final NetworkKey networkKey;
    final ApplicationKey applicationKey;

    public ConfigAppKeyAdd(final NetworkKey networkKey, final ApplicationKey applicationKey) {
        this.networkKey = networkKey;
        this.applicationKey = applicationKey;
    }
}
