package org.eclipse.paho.mqttsn.gateway.client.mesh;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.ParcelUuid;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.ble.observer.ConnectionObserver;
import no.nordicsemi.android.meshprovisioner.ApplicationKey;
import no.nordicsemi.android.meshprovisioner.MeshManagerApi;
import no.nordicsemi.android.meshprovisioner.MeshNetwork;
import no.nordicsemi.android.meshprovisioner.MeshStatusCallbacks;
import no.nordicsemi.android.meshprovisioner.NetworkKey;
import no.nordicsemi.android.meshprovisioner.NodeKey;
import no.nordicsemi.android.meshprovisioner.transport.ConfigNetworkTransmitStatus;
import no.nordicsemi.android.meshprovisioner.transport.ConfigSigModelAppList;
import no.nordicsemi.android.meshprovisioner.transport.MeshMessage;
import no.nordicsemi.android.meshprovisioner.transport.ProvisionedMeshNode;
import no.nordicsemi.android.meshprovisioner.utils.MeshParserUtils;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

import org.eclipse.paho.mqttsn.gateway.client.adapter.ExtendedBluetoothDevice;
import org.eclipse.paho.mqttsn.gateway.client.ble.BleMeshManager;
import org.eclipse.paho.mqttsn.gateway.client.ble.BleMovementCallback;
import org.eclipse.paho.mqttsn.gateway.client.ble.BleRange;
import org.eclipse.paho.mqttsn.gateway.client.viewmodels.ProvisioningStatusLiveData;
import org.eclipse.paho.mqttsn.gateway.core.GatewayMsgHandler;
import org.eclipse.paho.mqttsn.gateway.messages.pi.PiMessage;
import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.eclipse.paho.mqttsn.gateway.utils.MeshDevice;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.macs.CMac;
import org.spongycastle.crypto.params.KeyParameter;

/**
 * Serves one mesh device for MeshNodeControl. The standby server takes a device that advertises
 * the mesh provisioning service (PI authorizes it, the node joins the network and is configured)
 * or a node's proxy service (a GATT connection, then the finder command); every server turns
 * sightings of the finder into the app's movement broadcasts. It owns the mesh network model and
 * hands the mesh messages to its MeshModelServer. It runs on the Looper thread it is built on (the
 * main thread, where the scan results and broadcasts arrive).
 */
public class MeshNodeServer implements MeshStatusCallbacks {

    private static final String ACTION_BLUETOOTH = "com.torvetia.mqttsn.bluetooth";
    private static final String EXTRA_DEVICE_ID = "com.torvetia.mqttsn.bluetooth.deviceid";
    private static final String EXTRA_MOVEMENT = "com.torvetia.mqttsn.bluetooth.movement";
    private static final String EXTRA_CONNECTED = "com.torvetia.mqttsn.bluetooth.connected";

    private static final String NODE_AUTHORIZED_BY_PI = "NODE_AUTHORIZED_BY_PI";
    private static final String NODE_DENIED_BY_PI = "NODE_DENIED_BY_PI";
    private static final String EXTRA_DEVICE = "EXTRA_DEVICE";
    private static final String EXTRA_DATA = "EXTRA_DATA";

    /** A device that PI denied is not offered for provisioning again for this long. */
    private static final long DENIED_LOCKOUT_SECONDS = 10 * 60;
    /** The longest wait for PI's verdict, for a link to be ready, or for a node's configuration. */
    private static final long TAKE_TIMEOUT_MS = 60 * 1000L;

    private static final int NET_KEY_INDEX = 0;
    private static final int GENERIC_ON_OFF_SERVER = 0x1000;
    /** Proxy service data of a node identity advertisement: type 0x01, hash (8), random (8). */
    private static final int NODE_IDENTITY_LENGTH = 17;
    private static final byte NODE_IDENTITY_TYPE = 0x01;

    /**
     * Nodes added to the mesh since start-up that the configuration does not list yet. Every
     * server's network holds them, as the mesh library keeps one network for all its users.
     */
    private static final List<ProvisionedMeshNode> sAddedNodes = new ArrayList<>();

    private enum State { IDLE, AUTHORIZING, CONFIGURING, CONNECTING, READY, CLOSED }

    private final Context mContext;
    private final MeshNodeControl mControl;
    private final boolean mIsNetworkId;
    private final Handler mHandler;
    private final MeshManagerApi mMeshManagerApi;
    private final MeshModelServer mMeshModelServer;
    private final MutableLiveData<ProvisionedMeshNode> mProvisionedMeshNodeLiveData;
    private final ProvisioningStatusLiveData mProvisioningState;
    private final BleRange mBleRange;
    private BleMeshManager mBleMeshManager;

    private State mState = State.IDLE;
    private ExtendedBluetoothDevice mDevice;
    private ProvisionedMeshNode mProvisionedMeshNode;
    private byte[] mIdentityKey;
    private String mFinderImei;
    /** The finder id last reported connected, or null. */
    private String mConnectedFinderId;
    private boolean mPiReceiverRegistered;
    private boolean mConnectionCounted;

    public MeshNodeServer(Context context, MeshNodeControl control, boolean isNetworkId) {
        mContext = context;
        mControl = control;
        mIsNetworkId = isNetworkId;
        mHandler = new Handler();
        mProvisionedMeshNodeLiveData = new MutableLiveData<>();
        mProvisioningState = new ProvisioningStatusLiveData();
        mMeshManagerApi = new MeshManagerApi();
        mMeshManagerApi.setMeshStatusCallbacks(this);
        mMeshModelServer = new MeshModelServer(this, mMeshManagerApi);
        mBleRange = new BleRange(mMovementCallback);
        loadNodes();
    }

    /**
     * Takes the finder settings into the mesh network and, while a node is served, sends it the
     * finder command again. Returns the finder IMEI while the finder is enabled, else null.
     */
    public String deviceUpdate() {
        applyFinder();
        if (mState == State.READY && mProvisionedMeshNode != null) {
            mMeshModelServer.modelProcess(true);
        }
        return mMeshManagerApi.getFinderEnabled() ? mFinderImei : null;
    }

    public void resetMovement() {
        mBleRange.reset();
    }

    public void onScanResult(ScanResult result) {
        mBleRange.onScanResult(result);
    }

    /** True while the server can take a device. */
    public boolean isReady() {
        return mState == State.IDLE;
    }

    /** True once the server has let its device go; it takes no other. */
    public boolean isUnusable() {
        return mState == State.CLOSED;
    }

    /**
     * Takes the device if this server is free: for the provisioning service PI is asked to
     * authorize it, for the proxy service a link is made (to the node whose node identity it
     * advertises, or for a network id server to any proxy of the network). False when the server
     * is busy or the device cannot be served now.
     */
    public boolean serviceMeshUUID(UUID meshUUID, ExtendedBluetoothDevice device) {
        if (mState != State.IDLE || device == null) {
            return false;
        }
        if (BleMeshManager.MESH_PROVISIONING_UUID.equals(meshUUID)) {
            return takeForProvisioning(device);
        }
        if (BleMeshManager.MESH_PROXY_UUID.equals(meshUUID)) {
            return takeForProxy(device);
        }
        return false;
    }

    private boolean takeForProvisioning(ExtendedBluetoothDevice device) {
        final String imei = device.getDeviceIMEI();
        if (imei == null) {
            return false;
        }
        final MeshNetwork network = mMeshManagerApi.getMeshNetwork();
        if (network.getNetKeys().isEmpty() || network.getAppKeys().isEmpty()
                || network.getSelectedProvisioner().getProvisionerAddress() == null) {
            GatewayLogger.log(4, "MNS cannot provision " + imei + ": no network key, app key or gateway mesh address");
            return false;
        }
        final GatewayMsgHandler handler = gatewayMsgHandler();
        if (handler == null) {
            GatewayLogger.log(4, "MNS cannot provision " + imei + ": the broker side is not started");
            return false;
        }
        mDevice = device;
        mControl.registerNodeServer(device, this);

        // PI authorized this node before, but its configuration did not finish.
        if (mControl.checkAppKeyBoundFromStandbyServer(this)) {
            final ProvisionedMeshNode node = findNodeByImei(imei);
            if (node != null) {
                GatewayLogger.log(3, "MNS configuring authorized node " + imei);
                startConfiguration(node);
                return true;
            }
        }

        final String request;
        try {
            request = new JSONObject()
                    .put(PiMessage.DEVICE_PROV_DEVICE_ID, imei)
                    .put(PiMessage.DEVICE_MAC_ADDRESS, device.getAddress())
                    .toString();
        } catch (JSONException e) {
            GatewayLogger.log(5, "MNS provisioning request: " + e);
            disconnect();
            return false;
        }
        final IntentFilter filter = new IntentFilter(NODE_AUTHORIZED_BY_PI);
        filter.addAction(NODE_DENIED_BY_PI);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mPiReceiver, filter);
        mPiReceiverRegistered = true;
        mState = State.AUTHORIZING;
        armTimeout();
        GatewayLogger.log(3, "MNS asking PI to provision " + imei);
        handler.sendProvisioningRequestToPi(request);
        return true;
    }

    private boolean takeForProxy(ExtendedBluetoothDevice device) {
        ProvisionedMeshNode node = null;
        if (!mIsNetworkId) {
            node = findNodeByIdentity(device.getServiceData());
            if (node == null) {
                return false;
            }
        }
        if (!mControl.isConnectionAllowed()) {
            return false;
        }
        mDevice = device;
        mControl.registerNodeServer(device, this);
        if (node != null) {
            setSelectedMeshNode(node);
        }
        mState = State.CONNECTING;
        mControl.connectionAdded();
        mConnectionCounted = true;
        armTimeout();
        GatewayLogger.log(3, "MNS connecting " + device.getLogID());
        try {
            final BleMeshManager manager = getBleMeshManager();
            manager.setConnectionObserver(mConnectionObserver);
            manager.connect(device.getDevice()).retry(2, 200).useAutoConnect(false).enqueue();
        } catch (RuntimeException e) {
            GatewayLogger.log(5, "MNS connect " + device.getLogID() + " failed: " + e);
            disconnect();
        }
        return mState != State.CLOSED;
    }

    /**
     * The link is ready: a node that has no application key yet is configured first, any other
     * gets the finder command from the MeshModelServer.
     */
    private void onLinkReady() {
        if (mState != State.CONNECTING) {
            return;
        }
        mHandler.removeCallbacks(mTimeout);
        mDevice.updateTimer();
        final ProvisionedMeshNode node = mProvisionedMeshNode;
        if (node != null && (node.getAddedAppKeys() == null || node.getAddedAppKeys().isEmpty())
                && !mMeshManagerApi.getMeshNetwork().getAppKeys().isEmpty()) {
            startConfiguration(node);
            return;
        }
        mState = State.READY;
        mMeshModelServer.setSetupProvisionedNode(false);
        mMeshModelServer.onDeviceReady();
    }

    private void startConfiguration(ProvisionedMeshNode node) {
        mState = State.CONFIGURING;
        armTimeout();
        setSelectedMeshNode(node);
        mMeshModelServer.setSetupProvisionedNode(true);
        mMeshModelServer.onDeviceReady();
    }

    /**
     * PI authorized the device at this unicast address: it joins the network as a node (the
     * provisioning itself is the mesh library's) and is configured.
     */
    private void onAuthorized(int address) {
        unregisterPiReceiver();
        final String imei = mDevice.getDeviceIMEI();
        if (address < 0x0001 || address > 0x7FFF) {
            GatewayLogger.log(5, "MNS PI gave " + imei + " no unicast address: " + address);
            disconnect();
            return;
        }
        final String uuid = mDevice.getDeviceUUID() != null
                ? mDevice.getDeviceUUID().toString() : MeshParserUtils.uuidFromIMEI(imei);
        final ProvisionedMeshNode node = new ProvisionedMeshNode(uuid, address, NET_KEY_INDEX);
        synchronized (sAddedNodes) {
            removeSameNode(sAddedNodes, node);
            sAddedNodes.add(node);
        }
        final List<ProvisionedMeshNode> nodes = mMeshManagerApi.getMeshNetwork().getNodes();
        removeSameNode(nodes, node);
        nodes.add(node);
        GatewayLogger.log(3, "MNS PI authorized " + imei + " at " + address);
        startConfiguration(node);
    }

    private void onDenied() {
        final String imei = mDevice.getDeviceIMEI();
        final long until = System.currentTimeMillis() / 1000 + DENIED_LOCKOUT_SECONDS;
        mControl.getDeniedProvisioningDevices().put(imei, until);
        GatewayLogger.log(3, "MNS PI denied " + imei + ", locked out until " + until);
        disconnect();
    }

    /** The node's configuration ended well: PI learns that it joined the household. */
    private void onConfigured() {
        mHandler.removeCallbacks(mTimeout);
        mState = State.READY;
        GatewayLogger.log(3, "MNS configured " + mDevice.getLogID());
        sendHouseholdAck(true);
    }

    private static boolean isConfigurationDone(int src, MeshMessage message) {
        if (message instanceof ConfigNetworkTransmitStatus) {
            return true;
        }
        if (message instanceof ConfigSigModelAppList) {
            // the short path of MeshModelServer: the OnOff server has a key bound already
            final ConfigSigModelAppList list = (ConfigSigModelAppList) message;
            return list.isSuccessful() && list.getElementAddress() == src
                    && list.getModelIdentifier() == GENERIC_ON_OFF_SERVER && !list.getKeyIndexes().isEmpty();
        }
        return false;
    }

    /**
     * The household acknowledgement: the device (IMEI and MAC address) and whether it joined.
     */
    private void sendHouseholdAck(boolean accepted) {
        final GatewayMsgHandler handler = gatewayMsgHandler();
        if (handler == null || mDevice == null || mDevice.getDeviceIMEI() == null) {
            return;
        }
        handler.sendHouseholdAckToPi(mDevice.getDeviceIMEI(), mDevice.getAddress(),
                accepted ? "provisioned" : "failed", 0, accepted ? 1 : 0,
                System.currentTimeMillis() / 1000);
    }

    public ExtendedBluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * Lets the device go: ends the link or the wait for PI, reports a configuration that did not
     * finish, and takes the server out of MeshNodeControl. The server takes no other device.
     */
    public void disconnect() {
        if (mState == State.CLOSED) {
            return;
        }
        final State state = mState;
        mState = State.CLOSED;
        mHandler.removeCallbacks(mTimeout);
        unregisterPiReceiver();
        mMeshModelServer.onDeviceDisconnected();
        if (state == State.CONFIGURING) {
            sendHouseholdAck(false);
        }
        if (mConnectedFinderId != null) {
            sendFinderConnected(false);
        }
        closeLink();
        if (mConnectionCounted) {
            mConnectionCounted = false;
            mControl.connectionRemoved();
        }
        if (mDevice != null) {
            GatewayLogger.log(2, "MNS released " + mDevice.getLogID() + " in " + state);
            mControl.deleteNodeServer(this);
        }
    }

    private void closeLink() {
        final BleMeshManager manager = mBleMeshManager;
        if (manager == null) {
            return;
        }
        if (manager.isConnected()) {
            manager.disconnect().then(device -> manager.close()).enqueue();
        } else {
            manager.close();
        }
    }

    public MeshManagerApi getMeshManagerApi() {
        return mMeshManagerApi;
    }

    public MutableLiveData<ProvisionedMeshNode> getProvisionedMeshNodeLiveData() {
        return mProvisionedMeshNodeLiveData;
    }

    public ProvisioningStatusLiveData getProvisioningState() {
        return mProvisioningState;
    }

    /** The node this server serves, or null. */
    public ProvisionedMeshNode getProvisionedMeshNode() {
        return mProvisionedMeshNode;
    }

    public void clearExtendedMeshNode() {
        mProvisionedMeshNode = null;
        mProvisionedMeshNodeLiveData.postValue(null);
    }

    public boolean isNetworkID() {
        return mIsNetworkId;
    }

    /**
     * Takes a node's new state if it is the node this server serves; the device's activity timer
     * restarts. False for any other node.
     */
    public boolean updateNode(ProvisionedMeshNode node) {
        if (node == null || mProvisionedMeshNode == null
                || node.getUnicastAddress() != mProvisionedMeshNode.getUnicastAddress()) {
            return false;
        }
        mProvisionedMeshNode = node;
        mProvisionedMeshNodeLiveData.postValue(node);
        if (mDevice != null) {
            mDevice.updateTimer();
        }
        return true;
    }

    /** The GATT link to the device, made on first use. */
    public BleMeshManager getBleMeshManager() {
        if (mBleMeshManager == null) {
            mBleMeshManager = new BleMeshManager(mContext);
        }
        return mBleMeshManager;
    }

    /**
     * Loads the gateway's mesh network from its configuration: network key 0, the application
     * keys in key index order, a node for each configured device that has a unicast address
     * (holding every application key), the nodes added since start-up, the gateway's mesh address
     * as the provisioner's, and the finder settings.
     */
    public void loadNodes() {
        final MeshNetwork network = mMeshManagerApi.getMeshNetwork();
        network.getNetKeys().clear();
        network.getAppKeys().clear();
        network.getNodes().clear();

        mIdentityKey = null;
        final String networkKey = GWParameters.getNetworkKey();
        if (networkKey != null) {
            try {
                final byte[] key = MeshParserUtils.toByteArray(networkKey);
                network.getNetKeys().add(new NetworkKey(NET_KEY_INDEX, key));
                mIdentityKey = identityKey(key);
            } catch (IllegalArgumentException e) {
                GatewayLogger.log(5, "MNS the network key is not 16 octets of hex");
            }
        }

        final List<String> appKeys = GWParameters.getAppKeyList();
        final List<NodeKey> nodeAppKeys = new ArrayList<>();
        for (int index = 0; index < appKeys.size(); index++) {
            if (appKeys.get(index) == null) {
                continue;
            }
            try {
                network.getAppKeys().add(new ApplicationKey(index, MeshParserUtils.toByteArray(appKeys.get(index))));
                nodeAppKeys.add(new NodeKey(index, false));
            } catch (IllegalArgumentException e) {
                GatewayLogger.log(4, "MNS app key " + index + " left out: not 16 octets of hex");
            }
        }

        final List<ProvisionedMeshNode> nodes = network.getNodes();
        for (MeshDevice device : GWParameters.getDeviceList()) {
            // A device without a unicast address has not been provisioned.
            if (device.getAddress() < 0x0001) {
                continue;
            }
            final ProvisionedMeshNode node = new ProvisionedMeshNode(device.getUUID(), device.getAddress(), NET_KEY_INDEX);
            node.setAddedAppKeys(new ArrayList<>(nodeAppKeys));
            nodes.add(node);
        }
        synchronized (sAddedNodes) {
            for (Iterator<ProvisionedMeshNode> it = sAddedNodes.iterator(); it.hasNext(); ) {
                final ProvisionedMeshNode added = it.next();
                if (containsSameNode(nodes, added)) {
                    // the configuration lists it now
                    it.remove();
                } else {
                    nodes.add(added);
                }
            }
        }

        final int gatewayAddress = GWParameters.getMeshAddress();
        network.getSelectedProvisioner().setProvisionerAddress(
                gatewayAddress >= 0x0001 && gatewayAddress <= 0x7FFF ? gatewayAddress : null);
        applyFinder();
        mMeshModelServer.setMeshNetwork(network);

        if (mProvisionedMeshNode != null) {
            setSelectedMeshNode(network.getNode(mProvisionedMeshNode.getUnicastAddress()));
        }
    }

    /**
     * Tells the app whether the finder node is connected (broadcast com.torvetia.mqttsn.bluetooth
     * with the finder's device id and "connected").
     */
    public void sendFinderConnected(boolean connected) {
        final String deviceId = connected ? mFinderImei : mConnectedFinderId;
        mConnectedFinderId = connected ? deviceId : null;
        sendAppBroadcast(new Intent(ACTION_BLUETOOTH)
                .putExtra(EXTRA_DEVICE_ID, deviceId)
                .putExtra(EXTRA_CONNECTED, connected));
    }

    public void setSelectedMeshNode(ProvisionedMeshNode node) {
        mProvisionedMeshNode = node;
        mProvisionedMeshNodeLiveData.postValue(node);
    }

    @Override
    public void onMeshMessageProcessed(int dst, @NonNull MeshMessage meshMessage) {
        if (mState == State.CLOSED) {
            return;
        }
        mMeshModelServer.onMeshMessageProcessed(dst, meshMessage);
    }

    @Override
    public void onMeshMessageReceived(int src, @NonNull MeshMessage meshMessage) {
        // answers still under way when the device was let go are dropped
        if (mState == State.CLOSED) {
            return;
        }
        mMeshModelServer.onMeshMessageReceived(src, meshMessage);
        if (mState == State.CONFIGURING && mProvisionedMeshNode != null
                && src == mProvisionedMeshNode.getUnicastAddress() && isConfigurationDone(src, meshMessage)) {
            onConfigured();
        }
    }

    private void applyFinder() {
        mFinderImei = GWParameters.getFinderId();
        mMeshManagerApi.setFinder(mFinderImei, GWParameters.isFinderEnabled());
    }

    private void armTimeout() {
        mHandler.removeCallbacks(mTimeout);
        mHandler.postDelayed(mTimeout, TAKE_TIMEOUT_MS);
    }

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            GatewayLogger.log(4, "MNS " + (mDevice != null ? mDevice.getLogID() : "") + " timed out in " + mState);
            disconnect();
        }
    };

    private void unregisterPiReceiver() {
        if (mPiReceiverRegistered) {
            mPiReceiverRegistered = false;
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mPiReceiver);
        }
    }

    /** PI's verdict on the device this server asked about; verdicts on other devices are skipped. */
    private final BroadcastReceiver mPiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mState != State.AUTHORIZING || !isRequestedDevice(intent.getStringExtra(EXTRA_DEVICE))) {
                return;
            }
            if (NODE_AUTHORIZED_BY_PI.equals(intent.getAction())) {
                onAuthorized(intent.getIntExtra(EXTRA_DATA, 0));
            } else {
                onDenied();
            }
        }
    };

    /**
     * PI names the device by its IMEI or device UUID, or returns the request's JSON, whose
     * device_id is the IMEI.
     */
    private boolean isRequestedDevice(String deviceId) {
        final String imei = mDevice != null ? mDevice.getDeviceIMEI() : null;
        if (deviceId == null || imei == null) {
            return false;
        }
        if (deviceId.equals(imei) || MeshParserUtils.uuidCompareByIMEI(deviceId, imei)) {
            return true;
        }
        try {
            return imei.equals(new JSONObject(deviceId).optString(PiMessage.DEVICE_PROV_DEVICE_ID, null));
        } catch (JSONException e) {
            return false;
        }
    }

    private final ConnectionObserver mConnectionObserver = new ConnectionObserver() {
        @Override
        public void onDeviceConnecting(@NonNull BluetoothDevice device) {
            GatewayLogger.log(2, "MNS connecting " + device.getAddress());
        }

        @Override
        public void onDeviceConnected(@NonNull BluetoothDevice device) {
            GatewayLogger.log(2, "MNS connected " + device.getAddress());
        }

        @Override
        public void onDeviceFailedToConnect(@NonNull BluetoothDevice device, int reason) {
            GatewayLogger.log(4, "MNS failed to connect " + device.getAddress() + ": " + reason);
            disconnect();
        }

        @Override
        public void onDeviceReady(@NonNull BluetoothDevice device) {
            GatewayLogger.log(3, "MNS ready " + device.getAddress());
            onLinkReady();
        }

        @Override
        public void onDeviceDisconnecting(@NonNull BluetoothDevice device) {
            GatewayLogger.log(2, "MNS disconnecting " + device.getAddress());
        }

        @Override
        public void onDeviceDisconnected(@NonNull BluetoothDevice device, int reason) {
            GatewayLogger.log(3, "MNS disconnected " + device.getAddress() + ": " + reason);
            disconnect();
        }
    };

    private final BleMovementCallback mMovementCallback = new BleMovementCallback() {
        @Override
        public boolean matchFinderNodeId(ScanResult result) {
            if (!mMeshManagerApi.getFinderEnabled()) {
                return false;
            }
            final ProvisionedMeshNode finder = mMeshManagerApi.getFinderNode();
            return finder != null && isNodeIdentityOf(proxyServiceData(result), finder.getUnicastAddress());
        }

        @Override
        public boolean matchFinderIBeacon(ScanResult result) {
            return mMeshManagerApi.getFinderEnabled() && isIBeaconOf(result, mFinderImei);
        }

        @Override
        public void onMovementDetected(int movement) {
            sendAppBroadcast(new Intent(ACTION_BLUETOOTH)
                    .putExtra(EXTRA_DEVICE_ID, mFinderImei)
                    .putExtra(EXTRA_MOVEMENT, movement));
        }
    };

    /** The app's own receivers only: the broadcast tells where a meter is. */
    private void sendAppBroadcast(Intent intent) {
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    private static GatewayMsgHandler gatewayMsgHandler() {
        if (GWParameters.getGatewayAddress() == null) {
            return null;
        }
        final GatewayMsgHandler handler = GatewayMsgHandler.getInstance(GWParameters.getGatewayAddress());
        // The broker interface is set by initialize, together with the MQCP handler.
        return handler.getBrokerInterface() != null ? handler : null;
    }

    private ProvisionedMeshNode findNodeByImei(String imei) {
        for (ProvisionedMeshNode node : mMeshManagerApi.getMeshNetwork().getNodes()) {
            if (MeshParserUtils.uuidCompareByIMEI(node.getUuid(), imei)) {
                return node;
            }
        }
        return null;
    }

    private ProvisionedMeshNode findNodeByIdentity(byte[] serviceData) {
        for (ProvisionedMeshNode node : mMeshManagerApi.getMeshNetwork().getNodes()) {
            if (isNodeIdentityOf(serviceData, node.getUnicastAddress())) {
                return node;
            }
        }
        return null;
    }

    private static boolean isSameNode(ProvisionedMeshNode a, ProvisionedMeshNode b) {
        return a.getUnicastAddress() == b.getUnicastAddress() || MeshParserUtils.uuidCompareByIMEI(a.getUuid(), b.getUuid());
    }

    private static boolean containsSameNode(List<ProvisionedMeshNode> nodes, ProvisionedMeshNode node) {
        for (ProvisionedMeshNode n : nodes) {
            if (isSameNode(n, node)) {
                return true;
            }
        }
        return false;
    }

    private static void removeSameNode(List<ProvisionedMeshNode> nodes, ProvisionedMeshNode node) {
        for (Iterator<ProvisionedMeshNode> it = nodes.iterator(); it.hasNext(); ) {
            if (isSameNode(it.next(), node)) {
                it.remove();
            }
        }
    }

    private static byte[] proxyServiceData(ScanResult result) {
        final ScanRecord record = result.getScanRecord();
        return record == null ? null : record.getServiceData(new ParcelUuid(BleMeshManager.MESH_PROXY_UUID));
    }

    /**
     * The finder's iBeacon manufacturer data for a 15-character IMEI, as MeshNodeControl filters
     * the scan with it: the fixed prefix, then the big-endian int of IMEI digits 8 to 13 (the
     * major and minor).
     * @throws NumberFormatException if those six characters are not a number
     */
    static byte[] iBeaconData(String imei) {
        final int id = Integer.parseInt(imei.substring(8, 14));
        final byte[] prefix = MeshNodeControl.I_BEACON_MANUFACTURE_DATA;
        final byte[] data = Arrays.copyOf(prefix, prefix.length + 4);
        for (int i = 0; i < 4; i++) {
            data[prefix.length + i] = (byte) (id >> (24 - 8 * i));
        }
        return data;
    }

    /**
     * Whether the advertisement starts with the finder's iBeacon data of this IMEI
     * ({@link #iBeaconData(String)}).
     */
    private static boolean isIBeaconOf(ScanResult result, String imei) {
        final ScanRecord record = result.getScanRecord();
        if (imei == null || imei.length() != 15 || record == null) {
            return false;
        }
        final byte[] data = record.getManufacturerSpecificData(MeshNodeControl.I_BEACON_MANUFACTURE_ID);
        final byte[] expected;
        try {
            expected = iBeaconData(imei);
        } catch (NumberFormatException e) {
            return false;
        }
        if (data == null || data.length < expected.length) {
            return false;
        }
        for (int i = 0; i < expected.length; i++) {
            if (data[i] != expected[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether proxy service data is the node identity of this unicast address (Mesh Profile
     * 7.2.2.2.4): Hash = e(IdentityKey, 48 zero bits || Random || Address) mod 2^64.
     */
    private boolean isNodeIdentityOf(byte[] serviceData, int address) {
        if (mIdentityKey == null || serviceData == null || serviceData.length != NODE_IDENTITY_LENGTH
                || serviceData[0] != NODE_IDENTITY_TYPE) {
            return false;
        }
        final byte[] block = new byte[16];
        System.arraycopy(serviceData, 9, block, 6, 8);
        block[14] = (byte) (address >> 8);
        block[15] = (byte) address;
        final AESEngine aes = new AESEngine();
        aes.init(true, new KeyParameter(mIdentityKey));
        final byte[] hash = new byte[16];
        aes.processBlock(block, 0, hash, 0);
        for (int i = 0; i < 8; i++) {
            if (hash[8 + i] != serviceData[1 + i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * IdentityKey = k1(NetKey, s1("nkik"), "id128" || 0x01) (Mesh Profile 3.8.6.3.6), where
     * k1(N, SALT, P) = AES-CMAC_T(P) with T = AES-CMAC_SALT(N), and s1(M) = AES-CMAC_0(M).
     */
    private static byte[] identityKey(byte[] networkKey) {
        final byte[] salt = aesCmac(new byte[16], "nkik".getBytes(StandardCharsets.US_ASCII));
        final byte[] t = aesCmac(salt, networkKey);
        return aesCmac(t, new byte[] {'i', 'd', '1', '2', '8', 0x01});
    }

    private static byte[] aesCmac(byte[] key, byte[] message) {
        final CMac mac = new CMac(new AESEngine());
        mac.init(new KeyParameter(key));
        mac.update(message, 0, message.length);
        final byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }
}
