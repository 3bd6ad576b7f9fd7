/*
 * Configures a Bluetooth mesh node after it connects, then sends it a Generic OnOff command that
 * tells the node whether it is the finder. When setup is requested, onDeviceReady asks which app
 * keys are bound to the Generic OnOff Server model. onMeshMessageReceived then answers each reply
 * with the next delayed request: composition data, default TTL, app key add, model app bind and
 * network transmit set, ending in modelProcess. modelProcess sends the command, arms a resend
 * timeout and schedules a disconnect for non-finder nodes. All delayed work shares one Handler and
 * the mProvisionedMeshNode field, and removeCallbacks or onDeviceDisconnected drop it.
 */
package org.eclipse.paho.mqttsn.gateway.client.mesh;

import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.meshprovisioner.ApplicationKey;
import no.nordicsemi.android.meshprovisioner.MeshManagerApi;
import no.nordicsemi.android.meshprovisioner.MeshNetwork;
import no.nordicsemi.android.meshprovisioner.NetworkKey;
import no.nordicsemi.android.meshprovisioner.NodeKey;
import no.nordicsemi.android.meshprovisioner.transport.ConfigAppKeyAdd;
import no.nordicsemi.android.meshprovisioner.transport.ConfigAppKeyStatus;
import no.nordicsemi.android.meshprovisioner.transport.ConfigCompositionDataGet;
import no.nordicsemi.android.meshprovisioner.transport.ConfigCompositionDataStatus;
import no.nordicsemi.android.meshprovisioner.transport.ConfigDefaultTtlGet;
import no.nordicsemi.android.meshprovisioner.transport.ConfigDefaultTtlStatus;
import no.nordicsemi.android.meshprovisioner.transport.ConfigModelAppBind;
import no.nordicsemi.android.meshprovisioner.transport.ConfigModelAppStatus;
import no.nordicsemi.android.meshprovisioner.transport.ConfigModelPublicationStatus;
import no.nordicsemi.android.meshprovisioner.transport.ConfigModelSubscriptionStatus;
import no.nordicsemi.android.meshprovisioner.transport.ConfigNetworkTransmitSet;
import no.nordicsemi.android.meshprovisioner.transport.ConfigNetworkTransmitStatus;
import no.nordicsemi.android.meshprovisioner.transport.ConfigNodeResetStatus;
import no.nordicsemi.android.meshprovisioner.transport.ConfigProxyStatus;
import no.nordicsemi.android.meshprovisioner.transport.ConfigRelayStatus;
import no.nordicsemi.android.meshprovisioner.transport.ConfigSigModelAppGet;
import no.nordicsemi.android.meshprovisioner.transport.ConfigSigModelAppList;
import no.nordicsemi.android.meshprovisioner.transport.Element;
import no.nordicsemi.android.meshprovisioner.transport.GenericLevelStatus;
import no.nordicsemi.android.meshprovisioner.transport.GenericOnOffSet;
import no.nordicsemi.android.meshprovisioner.transport.GenericOnOffStatus;
import no.nordicsemi.android.meshprovisioner.transport.MeshMessage;
import no.nordicsemi.android.meshprovisioner.transport.MeshModel;
import no.nordicsemi.android.meshprovisioner.transport.ProvisionedMeshNode;
import no.nordicsemi.android.meshprovisioner.transport.ProxyConfigFilterStatus;
import no.nordicsemi.android.meshprovisioner.transport.VendorModelMessageStatus;
import no.nordicsemi.android.meshprovisioner.utils.MeshAddress;

import org.eclipse.paho.mqttsn.gateway.client.utils.ProvisionerStates;
import org.eclipse.paho.mqttsn.gateway.client.viewmodels.ProvisioningStatusLiveData;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;

public class MeshModelServer {
    private static final String TAG = MeshModelServer.class.getSimpleName();

    /**
     * Milliseconds to wait for a matching GenericOnOffStatus after a GenericOnOffSet is sent; if
     * none cancels it, modelProcess(false) sends the command again.
     */
    private static final long MODEL_PROCESS_TIME_OUT = 4000L;

    private Handler mHandler;

    private boolean mIsCompositionDataReceived;
    private boolean mIsAppKeyAddCompleted;
    private boolean mIsModelAppBindCompleted;
    private boolean mIsNetworkRetransmitSetCompleted;
    private boolean mIsDefaultTtlReceived;
    /**
     * While true, configuration replies move the setup chain forward; while false, most of them
     * only refresh the stored node through updateNode. It is cleared on disconnect, when the
     * provisioner has no address, and once ConfigNetworkTransmitStatus ends the chain.
     */
    private boolean mSetupProvisionedNode;

    private MeshManagerApi mMeshManagerApi;
    private MeshNodeServer mMeshNodeServer;
    private MeshNetwork mMeshNetwork;
    /**
     * The node currently being handled, overwritten by onDeviceReady, modelProcess,
     * onMeshMessageProcessed and ProxyConfigFilterStatus. Delayed lambdas read it when they run,
     * not when they are posted, so they act on whichever node is current at that moment.
     */
    private ProvisionedMeshNode mProvisionedMeshNode;

    private ProvisioningStatusLiveData mProvisioningStateLiveData;
    private MutableLiveData<ProvisionedMeshNode> mProvisionedMeshNodeLiveData;

    /**
     * Both live data objects come from the node server, so progress posted here is seen by that
     * server's observers.
     */
    public MeshModelServer(final MeshNodeServer srv, final MeshManagerApi api) {
        mMeshNodeServer = srv;
        mMeshManagerApi = api;

        mProvisionedMeshNodeLiveData = srv.getProvisionedMeshNodeLiveData();
        mProvisioningStateLiveData = mMeshNodeServer.getProvisioningState();

        // The no-argument Handler binds to the calling thread's Looper, so the constructor must
        // run on a thread that has one, and every posted step later runs on that thread.
        mHandler = new Handler();
    }

    public void setMeshNetwork(MeshNetwork netw)
    {
        mMeshNetwork = netw;
    }

    public void setSetupProvisionedNode(boolean bSetup)
    {
        mSetupProvisionedNode = bSetup;
    }

    /**
     * Called once the connected device is ready: with setup requested it starts the configuration
     * check, otherwise it goes straight to the finder command with the default one-second delay.
     */
    public void onDeviceReady() {
        mProvisionedMeshNode = mMeshNodeServer.getProvisionedMeshNode();
        if (mSetupProvisionedNode) {
            // Without a provisioner address the setup is dropped: the flag is cleared,
            // PROVISIONER_UNASSIGNED is reported and the extended node is cleared, and no finder
            // command is sent on this path.
            if (mMeshNetwork.getSelectedProvisioner().getProvisionerAddress() != null) {
                GatewayLogger.log(3, "MMS model cfg verifying "+mProvisionedMeshNode.getUuid());
                // The first request waits one second; its ConfigSigModelAppList reply decides
                // between the full chain and the shortcut straight to modelProcess.
                mHandler.postDelayed(() -> {
                    // 4096 (0x1000): Generic OnOff Server model
                    final ConfigSigModelAppGet configSigModelAppGet = new ConfigSigModelAppGet(mProvisionedMeshNode.getUnicastAddress(), 4096);
                    mMeshManagerApi.createMeshPdu(mProvisionedMeshNode.getUnicastAddress(), configSigModelAppGet);
                }, 1000);
            } else {
                mSetupProvisionedNode = false;
                mMeshNodeServer.getProvisioningState().onMeshNodeStateUpdated(ProvisionerStates.PROVISIONER_UNASSIGNED);
                mMeshNodeServer.clearExtendedMeshNode();
            }
        } else {
            modelProcess(true);
        }
    }

    /**
     * Clearing the flag and every pending Handler message stops delayed requests, the resend
     * timeout and scheduled disconnects from firing for a node that is gone.
     */
    public void onDeviceDisconnected() {
        Log.v(TAG, "Disconnected");
        setSetupProvisionedNode(false);
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Calls modelProcess(false), so the command is resent at once; that call posts this runnable
     * again, so resends repeat every four seconds until a matching status arrives or the callbacks
     * are removed.
     */
    private final Runnable mModelProcessTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            GatewayLogger.log(4, "MMS model process timeout");
            modelProcess(false);
        }
    };

    /**
     * The delay is 1000 ms for the first attempt and 0 ms for a timeout resend. With true, the
     * command goes out at 1000 ms and a non-finder node is disconnected at 1500 ms; with false, at
     * 0 ms and 500 ms. Nothing happens when there is no node or isNetworkID() is true.
     */
    public void modelProcess(boolean isDefaultModel){
        int delay = !isDefaultModel?0:1000;
        mProvisionedMeshNode = mMeshNodeServer.getProvisionedMeshNode();
        if(mProvisionedMeshNode != null && !mMeshNodeServer.isNetworkID()) {
            // Only the node's first added app key is used; if the node lists none or the network
            // has no key with that index, the device is disconnected instead of sending anything.
            ApplicationKey appKey = getAppKey(mProvisionedMeshNode, 0);
            if(appKey == null){
                GatewayLogger.log(2, "MMS modelProcess: no node app key found, disconnect");
                mMeshNodeServer.disconnect();
                return;
            } else {
                mHandler.postDelayed(() -> {
                    // Decided when the lambda runs, by reference comparison: the OnOff state is
                    // true only if the current node is the finder node and finder mode is enabled,
                    // otherwise false.
                    boolean finderProcess = mProvisionedMeshNode == mMeshManagerApi.getFinderNode() &&
                            mMeshManagerApi.getFinderEnabled();
                    final GenericOnOffSet onOffSet = new GenericOnOffSet(appKey,
                            finderProcess, mProvisionedMeshNode.getSequenceNumber(),
                            0, 0, 0);
                    final int address = mProvisionedMeshNode.getUnicastAddress();
                    GatewayLogger.log(3, "MMS finder cmd "+finderProcess+" to "+mProvisionedMeshNode.getUuid());
                    mMeshManagerApi.createMeshPdu(address, onOffSet);
                    // Removing before posting keeps at most one timeout pending, so repeated sends
                    // do not pile up timeouts.
                    mHandler.removeCallbacks(mModelProcessTimeoutRunnable);
                    mHandler.postDelayed(mModelProcessTimeoutRunnable, MODEL_PROCESS_TIME_OUT);
                }, delay);
            }
            // This check runs when modelProcess is called, not when the command is sent: a finder
            // node stays connected, and any other node is disconnected 500 ms after its command is
            // scheduled.
            if(mProvisionedMeshNode != mMeshManagerApi.getFinderNode() ||
                    !mMeshManagerApi.getFinderEnabled()) {
                mHandler.postDelayed(() -> {
                    GatewayLogger.log(2, "MMS modelProcess: disconnect");
                    mMeshNodeServer.disconnect();
                }, delay+500);
            }
        }
    }

    /**
     * Runs for outgoing messages to dst. During setup, each configuration request posts the node
     * and reports the matching "sent" state; outside setup, only the current node is switched. An
     * unknown dst is ignored.
     */
    public void onMeshMessageProcessed(final int dst, final @NonNull MeshMessage meshMessage) {
        final ProvisionedMeshNode node = mMeshNetwork.getNode(dst);
        if (node == null) return;
        // The current node is switched even for message types that match no branch below.
        mProvisionedMeshNode = node;
        if (meshMessage instanceof ConfigCompositionDataGet) {
            if (mSetupProvisionedNode) {
                mProvisionedMeshNodeLiveData.postValue(node);
                mProvisioningStateLiveData.onMeshNodeStateUpdated(ProvisionerStates.COMPOSITION_DATA_GET_SENT);
            }
            return;
        }

        if (meshMessage instanceof ConfigDefaultTtlGet) {
            if (mSetupProvisionedNode) {
                mProvisionedMeshNodeLiveData.postValue(node);
                mProvisioningStateLiveData.onMeshNodeStateUpdated(ProvisionerStates.SENDING_DEFAULT_TTL_GET);
            }
            return;
        }

        if (meshMessage instanceof ConfigAppKeyAdd) {
            if (mSetupProvisionedNode) {
                mProvisionedMeshNodeLiveData.postValue(node);
                mProvisioningStateLiveData.onMeshNodeStateUpdated(ProvisionerStates.SENDING_APP_KEY_ADD);
            }
            return;
        }

        if (meshMessage instanceof ConfigModelAppBind) {
            if (mSetupProvisionedNode) {
                mProvisionedMeshNodeLiveData.postValue(node);
                mProvisioningStateLiveData.onMeshNodeStateUpdated(ProvisionerStates.SENDING_MODEL_APP_BIND);
            }
            return;
        }

        if (meshMessage instanceof ConfigNetworkTransmitSet) {
            if (mSetupProvisionedNode) {
                mProvisionedMeshNodeLiveData.postValue(node);
                mProvisioningStateLiveData.onMeshNodeStateUpdated(ProvisionerStates.SENDING_NETWORK_TRANSMIT_SET);
            }
        }
    }

    /**
     * Dispatches on the reply type from src; replies from an address with no known node are
     * dropped before any state changes.
     */
    public void onMeshMessageReceived(int src, @NonNull MeshMessage meshMessage) {
        final ProvisionedMeshNode node = mMeshNetwork.getNode(src);
        if (node == null) return;

        // A proxy filter status makes the sending node both the current node here and the selected
        // node in the node server.
        if (meshMessage instanceof ProxyConfigFilterStatus) {
            mProvisionedMeshNode = node;
            setSelectedMeshNode(node);
            final int srcAdd = ((ProxyConfigFilterStatus) meshMessage).getSrc();
            Log.v(TAG, "Proxy configuration source: " + MeshAddress.formatAddress(((ProxyConfigFilterStatus) meshMessage).getSrc(), false));
        } else if (meshMessage instanceof ConfigSigModelAppList) {
            final ConfigSigModelAppList statusMessage = (ConfigSigModelAppList) meshMessage;
            if (mSetupProvisionedNode) {
                GatewayLogger.log(3, "MMS model cfg:"+node.getUuid()+" stat:"+statusMessage.getStatusCodeName()+" idx:"+statusMessage.getKeyIndexes());
                final boolean isBound = !statusMessage.getKeyIndexes().isEmpty();
                // The shortcut needs all four: success, the primary element (address equal to the
                // node's unicast address), model 4096 and at least one bound key index; otherwise
                // the full chain starts.
                if(statusMessage.isSuccessful() && statusMessage.getElementAddress() == node.getUnicastAddress() && statusMessage.getModelIdentifier() == 4096 && isBound) {
                    // App keys already bound to the Generic OnOff Server model, no full configuration needed
                    List<NodeKey> appKeys = new ArrayList<>();
                    for (Integer keyIndex : statusMessage.getKeyIndexes())
                        appKeys.add(new NodeKey(keyIndex, false));
                    // Storing the bound indexes as the node's added app keys lets getAppKey in
                    // modelProcess resolve position 0; without them modelProcess would find no key
                    // and disconnect.
                    node.setAddedAppKeys(appKeys);
                    modelProcess(true);
                } else {
                    Log.d(TAG, "ConfigSigModelAppList status: " + statusMessage.getStatusCodeName() + " app key bind is " + !statusMessage.getKeyIndexes().isEmpty());
                    // The full chain starts 500 ms later with a composition data request to the
                    // current node's unicast address.
                    mHandler.postDelayed(() -> {
                        final ConfigCompositionDataGet compositionDataGet = new ConfigCompositionDataGet();
                        mMeshManagerApi.createMeshPdu(mProvisionedMeshNode.getUnicastAddress(), compositionDataGet);
                    }, 500);
                }
            } else {
                mMeshNodeServer.updateNode(node);
            }
        } else if (meshMessage instanceof ConfigCompositionDataStatus) {

            // Composition data is recorded, then default TTL is requested after 500 ms; the two
            // sends go out in this order.
            if (mSetupProvisionedNode) {
                mIsCompositionDataReceived = true;
                mProvisionedMeshNodeLiveData.postValue(node);
                mProvisioningStateLiveData.onMeshNodeStateUpdated(ProvisionerStates.COMPOSITION_DATA_STATUS_RECEIVED);
                mHandler.postDelayed(() -> {
                    final ConfigDefaultTtlGet configDefaultTtlGet = new ConfigDefaultTtlGet();
                    mMeshManagerApi.createMeshPdu(node.getUnicastAddress(), configDefaultTtlGet);
                }, 500);
            } else {
                mMeshNodeServer.updateNode(node);
            }
        } else if (meshMessage instanceof ConfigDefaultTtlStatus) {
            if (mSetupProvisionedNode) {
                mIsDefaultTtlReceived = true;
                mProvisionedMeshNodeLiveData.postValue(node);
                mProvisioningStateLiveData.onMeshNodeStateUpdated(ProvisionerStates.DEFAULT_TTL_STATUS_RECEIVED);
                mHandler.postDelayed(() -> {
                    // Needs at least one app key in the network and one net key on the node; the
                    // net key is fetched from the network list using the node key's index as the
                    // list position, and the network's first app key is added.
                    final ApplicationKey appKey = mMeshNetwork.getAppKeys().get(0);
                    final NodeKey nodeKey = node.getAddedNetKeys().get(0);
                    final NetworkKey netKey = mMeshNetwork.getNetKeys().get(nodeKey.getIndex());
                    final ConfigAppKeyAdd configAppKeyAdd = new ConfigAppKeyAdd(netKey, appKey);
                    mMeshManagerApi.createMeshPdu(node.getUnicastAddress(), configAppKeyAdd);
                }, 1500);
            } else {
                mMeshNodeServer.updateNode(node);
            }
        } else if (meshMessage instanceof ConfigAppKeyStatus) {
            final ConfigAppKeyStatus status = (ConfigAppKeyStatus) meshMessage;
            if (mSetupProvisionedNode) {
                if (status.isSuccessful()) {
                    mIsAppKeyAddCompleted = true;
                    mProvisionedMeshNodeLiveData.postValue(node);
                    mProvisioningStateLiveData.onMeshNodeStateUpdated(ProvisionerStates.APP_KEY_STATUS_RECEIVED);

                    // Elements are keyed by address, so this gets the primary element; if it has
                    // model 4096, the network's first app key is bound to it and the return skips
                    // the fallback below.
                    final Element element = node.getElements().get(node.getUnicastAddress());
                    if (element != null) {
                        final MeshModel model = element.getMeshModels().get(4096);
                        if (model != null) {
                            mHandler.postDelayed(() -> {
                                //Bind the first app key to the Generic OnOff Server model
                                final ConfigModelAppBind configModelAppBind = new ConfigModelAppBind(element.getElementAddress(), model.getModelId(), mMeshNetwork.getAppKeys().get(0).getKeyIndex());
                                mMeshManagerApi.createMeshPdu(node.getUnicastAddress(), configModelAppBind);
                            }, 1500);
                            return;
                        }
                    }
                    GatewayLogger.log(4, "MMS : no GenericOnOff model found");
                    // With no element or no Generic OnOff model, binding is skipped and the same
                    // transmit set as after a successful bind is sent, so the chain still ends at
                    // ConfigNetworkTransmitStatus.
                    mHandler.postDelayed(() -> {
                        final ConfigNetworkTransmitSet configNetworkTransmitSet = new ConfigNetworkTransmitSet(2, 1);
                        mMeshManagerApi.createMeshPdu(node.getUnicastAddress(), configNetworkTransmitSet);
                    }, 1500);

                } else {
                    // On failure only a log is written; no next request is sent and the setup flag
                    // stays set, so the chain stops here.
                    GatewayLogger.log(5, "MMS ConfigAppKeyStatus:"+status.getStatusCodeName());
                }
            } else {
                mMeshNodeServer.updateNode(node);
            }
        } else if(meshMessage instanceof ConfigModelAppStatus){
            final ConfigModelAppStatus statusMessage = (ConfigModelAppStatus) meshMessage;
            if (mSetupProvisionedNode) {
                // During setup, a successful bind leads to the network transmit set after 1500 ms;
                // a failed bind is only logged and ends the chain.
                GatewayLogger.log(3, "MMS model cfg finished "+node.getUuid()+" stat:"+statusMessage.getStatusCodeName());
                if (statusMessage.isSuccessful()) {
                    mIsModelAppBindCompleted = true;
                    mProvisionedMeshNodeLiveData.postValue(node);
                    mProvisioningStateLiveData.onMeshNodeStateUpdated(ProvisionerStates.MODEL_APP_STATUS_RECEIVED);
                    mHandler.postDelayed(() -> {
                        final ConfigNetworkTransmitSet configNetworkTransmitSet = new ConfigNetworkTransmitSet(2, 1);
                        mMeshManagerApi.createMeshPdu(node.getUnicastAddress(), configNetworkTransmitSet);
                    }, 1500);
                } else {
                    GatewayLogger.log(5, "MMS ConfigModelAppStatus:"+statusMessage.getStatusCodeName());
                }
            } else {
                mMeshNodeServer.updateNode(node);
            }

        } else if (meshMessage instanceof ConfigNetworkTransmitStatus) {
            if (mSetupProvisionedNode) {
                // The flag is cleared before modelProcess so that later configuration replies take
                // the updateNode path instead of restarting steps.
                mSetupProvisionedNode = false;
                mIsNetworkRetransmitSetCompleted = true;
                mProvisioningStateLiveData.onMeshNodeStateUpdated(ProvisionerStates.NETWORK_TRANSMIT_STATUS_RECEIVED);
                modelProcess(true);
            } else {
                mMeshNodeServer.updateNode(node);
                final ConfigNetworkTransmitStatus status = (ConfigNetworkTransmitStatus) meshMessage;
            }
        } else if (meshMessage instanceof ConfigModelAppStatus) {
            if (mMeshNodeServer.updateNode(node)) {
                ConfigModelAppStatus status = (ConfigModelAppStatus) meshMessage;
                Element element = node.getElements().get(status.getElementAddress());
                node.getElements().containsKey(status.getElementAddress());
            }
        } else if (meshMessage instanceof ConfigModelPublicationStatus) {
            if (mMeshNodeServer.updateNode(node)) {
                ConfigModelPublicationStatus status = (ConfigModelPublicationStatus) meshMessage;
                node.getElements().containsKey(status.getElementAddress());
            }
        } else if (meshMessage instanceof ConfigModelSubscriptionStatus) {
            if (mMeshNodeServer.updateNode(node)) {
                ConfigModelSubscriptionStatus status = (ConfigModelSubscriptionStatus) meshMessage;
                node.getElements().containsKey(status.getElementAddress());
            }
        } else if (meshMessage instanceof ConfigNodeResetStatus) {
            // After a node reset, the BLE manager is told to clear its cache and the node list is
            // reloaded.
            mMeshNodeServer.getBleMeshManager().setClearCacheRequired();
            ConfigNodeResetStatus status = (ConfigNodeResetStatus) meshMessage;
            mMeshNodeServer.loadNodes();
        } else if (meshMessage instanceof ConfigRelayStatus) {
            mMeshNodeServer.updateNode(node);
        } else if (meshMessage instanceof ConfigProxyStatus) {
            mMeshNodeServer.updateNode(node);
        } else if (meshMessage instanceof GenericOnOffStatus) {
            // The reply only counts when updateNode returns true; the expected state is recomputed
            // from the finder settings. For example, a finder node with finder enabled expects
            // true, so a true present state cancels the timeout and reports the finder as
            // connected; a non-finder node expects false.
            if (mMeshNodeServer.updateNode(node)) {
                GenericOnOffStatus status = (GenericOnOffStatus) meshMessage;
                GatewayLogger.log(3, "MMS finder cmd ack "+status.getPresentState()+" from "+mProvisionedMeshNode.getUuid());
                boolean finderProcess = mProvisionedMeshNode == mMeshManagerApi.getFinderNode() &&
                        mMeshManagerApi.getFinderEnabled();
                if(status.getPresentState() == finderProcess) {
                    mHandler.removeCallbacks(mModelProcessTimeoutRunnable);
                    if(finderProcess)
                        mMeshNodeServer.sendFinderConnected(true);
                } else {
                    // On a mismatch the timeout stays armed, so modelProcess(false) will send the
                    // command again.
                    GatewayLogger.log(4, "MMS finder cmd ack mismatch "+mProvisionedMeshNode.getUuid() +" "+mMeshManagerApi.getFinderNode().getUuid()+" "+mMeshManagerApi.getFinderEnabled());
                }
            }
        } else if (meshMessage instanceof GenericLevelStatus) {
            mMeshNodeServer.updateNode(node);
        } else if (meshMessage instanceof VendorModelMessageStatus) {
            mMeshNodeServer.updateNode(node);
        }
    }

    /**
     * Takes the key index at the given position in the node's added app keys and searches the
     * network's keys by key index. For example, added keys [index 3] with position 0 returns the
     * network key whose key index is 3. It returns null when the list is missing or too short, or
     * when no key matches.
     */
    private ApplicationKey getAppKey(ProvisionedMeshNode node, int position) {

        List<NodeKey> appKeys = node.getAddedAppKeys();
        if (appKeys == null || appKeys.size() < (position + 1))
            return null;

        int index = appKeys.get(position).getIndex();
        List<ApplicationKey> applicationKeys = mMeshNetwork.getAppKeys();
        if (applicationKeys == null)
            return null;

        for (ApplicationKey appKey : applicationKeys) {
            if (appKey.getKeyIndex() == index)
                return appKey;
        }
        return null;
    }

    /**
     * Delegates to the node server, which holds the selected node.
     */
    void setSelectedMeshNode(ProvisionedMeshNode provisionedMeshNode) {
        mMeshNodeServer.setSelectedMeshNode(provisionedMeshNode);
    }

    /**
     * Drops every pending send, timeout and disconnect, but unlike onDeviceDisconnected it leaves
     * the setup flag as it is.
     */
    public void removeCallbacks(){
        mHandler.removeCallbacksAndMessages(null);
    }
}
