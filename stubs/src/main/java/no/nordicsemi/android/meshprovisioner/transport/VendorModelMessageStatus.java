/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * A status message of a vendor model.
 */
package no.nordicsemi.android.meshprovisioner.transport;

public class VendorModelMessageStatus extends MeshMessage {

    VendorModelMessageStatus() {
    }
}
