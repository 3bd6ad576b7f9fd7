/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * The mesh network as the provisioner knows it: its nodes, network and application keys and the
 * selected provisioner. The lists are the network's own, so the owner fills them in place.
 */
package no.nordicsemi.android.meshprovisioner;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.meshprovisioner.transport.ProvisionedMeshNode;

public class MeshNetwork {

    private final List<ProvisionedMeshNode> nodes = new ArrayList<>();
    private final List<NetworkKey> netKeys = new ArrayList<>();
    private final List<ApplicationKey> appKeys = new ArrayList<>();
    private final Provisioner provisioner = new Provisioner();

    MeshNetwork() {
    }

    /** The nodes of the network; the list itself, so nodes are added and removed through it. */
    public List<ProvisionedMeshNode> getNodes() {
        return nodes;
    }

    /**
     * The node that owns this address: its unicast address or the address of one of its elements.
     * Null when no node does.
     */
    public ProvisionedMeshNode getNode(final int address) {
        for (ProvisionedMeshNode node : nodes) {
            if (node.getUnicastAddress() == address || node.getElements().containsKey(address))
                return node;
        }
        return null;
    }

    public Provisioner getSelectedProvisioner() {
        return provisioner;
    }

    /** The application keys; the list itself. */
    public List<ApplicationKey> getAppKeys() {
        return appKeys;
    }

    /** The network keys; the list itself. */
    public List<NetworkKey> getNetKeys() {
        return netKeys;
    }
}
