/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * Owns the mesh network and sends messages to its nodes. There is no radio: each node of the
 * network is answered for by a plain node stand-in (transport.MeshNodeStandIn), and the answers
 * come back through MeshStatusCallbacks. It also keeps the gateway's finder node and finder flag.
 */
package no.nordicsemi.android.meshprovisioner;

import android.os.Handler;
import android.os.Looper;

import no.nordicsemi.android.meshprovisioner.transport.MeshMessage;
import no.nordicsemi.android.meshprovisioner.transport.MeshNodeStandIn;
import no.nordicsemi.android.meshprovisioner.transport.ProvisionedMeshNode;
import no.nordicsemi.android.meshprovisioner.utils.MeshParserUtils;

public class MeshManagerApi {

    private final MeshNetwork meshNetwork = new MeshNetwork();
    private volatile MeshStatusCallbacks statusCallbacks;
    private volatile String finderImei;
    private volatile boolean finderEnabled;

    public MeshManagerApi() {
    }

    public MeshNetwork getMeshNetwork() {
        return meshNetwork;
    }

    /** Where sent messages and the nodes' answers are reported; null to stop reporting. */
    public void setMeshStatusCallbacks(final MeshStatusCallbacks callbacks) {
        statusCallbacks = callbacks;
    }

    /**
     * Sets the finder: the node whose device UUID carries this IMEI (null for none), and whether
     * finding is switched on.
     */
    public void setFinder(final String imei, final boolean enabled) {
        finderImei = imei;
        finderEnabled = enabled;
    }

    /** The network's node whose device UUID carries the finder IMEI, or null. */
    public ProvisionedMeshNode getFinderNode() {
        final String imei = finderImei;
        if (imei == null)
            return null;
        for (ProvisionedMeshNode node : meshNetwork.getNodes()) {
            if (MeshParserUtils.uuidCompareByIMEI(node.getUuid(), imei))
                return node;
        }
        return null;
    }

    public boolean getFinderEnabled() {
        return finderEnabled;
    }

    /**
     * Sends a message to the node that owns address dst. onMeshMessageProcessed is called at once;
     * the node's answer, if it gives one, reaches onMeshMessageReceived later, posted to the
     * calling thread's Looper (the main Looper when the caller has none). A dst that no node owns
     * gets no answer.
     */
    public void createMeshPdu(final int dst, final MeshMessage meshMessage) {
        final MeshStatusCallbacks callbacks = statusCallbacks;
        if (callbacks != null)
            callbacks.onMeshMessageProcessed(dst, meshMessage);

        final ProvisionedMeshNode node = meshNetwork.getNode(dst);
        if (node == null)
            return;
        final Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        MeshNodeStandIn.send(node, meshNetwork.getAppKeys(), meshMessage, new Handler(looper),
                callbacks);
    }
}
