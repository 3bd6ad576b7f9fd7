/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * The network's record of a provisioned node: device UUID, unicast address, the keys it has been
 * given, its elements (learnt from its composition data) and its sequence number. The node
 * itself, which answers messages, is its MeshNodeStandIn.
 */
package no.nordicsemi.android.meshprovisioner.transport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.nordicsemi.android.meshprovisioner.NodeKey;

public class ProvisionedMeshNode {

    private final String uuid;
    private final int unicastAddress;
    private final List<NodeKey> addedNetKeys = new ArrayList<>();
    private List<NodeKey> addedAppKeys = new ArrayList<>();
    private final Map<Integer, Element> elements = new LinkedHashMap<>();
    private int sequenceNumber;

    /** The node this record stands for, made when the first message is sent to it. */
    MeshNodeStandIn standIn;

    /**
     * A node provisioned with the network key at netKeyIndex; it has no application keys and no
     * known elements yet.
     *
     * @throws IllegalArgumentException when the address is not a unicast address (0x0001..0x7FFF)
     */
    public ProvisionedMeshNode(final String uuid, final int unicastAddress, final int netKeyIndex) {
        if (unicastAddress < 0x0001 || unicastAddress > 0x7FFF)
            throw new IllegalArgumentException("Not a unicast address: " + unicastAddress);
        this.uuid = uuid;
        this.unicastAddress = unicastAddress;
        addedNetKeys.add(new NodeKey(netKeyIndex, false));
    }

    public String getUuid() {
        return uuid;
    }

    /** The address of the node's primary element. */
    public int getUnicastAddress() {
        return unicastAddress;
    }

    public List<NodeKey> getAddedAppKeys() {
        return addedAppKeys;
    }

    public void setAddedAppKeys(final List<NodeKey> addedAppKeys) {
        this.addedAppKeys = addedAppKeys;
    }

    public List<NodeKey> getAddedNetKeys() {
        return addedNetKeys;
    }

    /** The node's elements keyed by element address; empty until composition data arrives. */
    public Map<Integer, Element> getElements() {
        return elements;
    }

    /** The number of messages received from this node, as a 24-bit mesh sequence number. */
    public int getSequenceNumber() {
        return sequenceNumber;
    }

    void incrementSequenceNumber() {
        sequenceNumber = (sequenceNumber + 1) & 0xFFFFFF;
    }
}
