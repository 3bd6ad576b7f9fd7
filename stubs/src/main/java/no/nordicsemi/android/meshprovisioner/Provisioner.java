/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * The provisioner of the mesh network (the gateway) and its unicast address.
 */
package no.nordicsemi.android.meshprovisioner;

public class Provisioner {

    private Integer provisionerAddress;

    Provisioner() {
    }

    /** The provisioner's unicast address, or null while none is assigned. */
    public Integer getProvisionerAddress() {
        return provisionerAddress;
    }

    /** Assigns the unicast address, or clears it with null. */
    public void setProvisionerAddress(final Integer provisionerAddress) {
        this.provisionerAddress = provisionerAddress;
    }
}
