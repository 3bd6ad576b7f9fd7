/*
 * Stand-in for the Bluetooth mesh library, written for this project from its callers.
 * A plain stand-in for a mesh node (the device): it keeps the little state the gateway's messages
 * touch and answers each with the matching status, as a node on the radio would. Its composition
 * is one primary element, at the node's unicast address, with the Configuration Server (0x0000)
 * and the Generic OnOff Server (0x1000).
 */
package no.nordicsemi.android.meshprovisioner.transport;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import no.nordicsemi.android.meshprovisioner.ApplicationKey;
import no.nordicsemi.android.meshprovisioner.MeshStatusCallbacks;
import no.nordicsemi.android.meshprovisioner.NodeKey;

public final class MeshNodeStandIn {

    private static final int CONFIGURATION_SERVER = 0x0000;
    private static final int GENERIC_ON_OFF_SERVER = 0x1000;

    private final int address;
    private final Set<Integer> netKeyIndexes = new HashSet<>();
    /** Application keys by index; the value is null when only the index is known. */
    private final Map<Integer, byte[]> appKeys = new HashMap<>();
    /** Bound application key indexes by model identifier, all on the primary element. */
    private final Map<Integer, Set<Integer>> bindings = new HashMap<>();
    private boolean onOff;

    /**
     * A node in the state its record shows: its added network keys, and its added application
     * keys (values taken from the network's keys of the same index) bound to its Generic OnOff
     * Server, as the gateway configures every node.
     */
    private MeshNodeStandIn(final ProvisionedMeshNode node, final List<ApplicationKey> networkAppKeys) {
        address = node.getUnicastAddress();
        bindings.put(CONFIGURATION_SERVER, new TreeSet<>());
        bindings.put(GENERIC_ON_OFF_SERVER, new TreeSet<>());
        for (NodeKey key : node.getAddedNetKeys())
            netKeyIndexes.add(key.getIndex());
        if (node.getAddedAppKeys() != null) {
            for (NodeKey key : node.getAddedAppKeys()) {
                appKeys.put(key.getIndex(), keyValue(networkAppKeys, key.getIndex()));
                bindings.get(GENERIC_ON_OFF_SERVER).add(key.getIndex());
            }
        }
    }

    /**
     * Hands a message to the node of this record. When the node answers, the answer is posted to
     * replies, where it updates the record (sequence number, elements from composition data,
     * added application keys) and then reaches callbacks.onMeshMessageReceived from the node's
     * unicast address.
     */
    public static void send(final ProvisionedMeshNode node, final List<ApplicationKey> networkAppKeys,
                            final MeshMessage message, final Handler replies,
                            final MeshStatusCallbacks callbacks) {
        final MeshMessage answer;
        synchronized (node) {
            if (node.standIn == null)
                node.standIn = new MeshNodeStandIn(node, networkAppKeys);
            answer = node.standIn.answer(message);
        }
        if (answer == null)
            return;
        replies.post(() -> {
            synchronized (node) {
                record(node, answer);
            }
            if (callbacks != null)
                callbacks.onMeshMessageReceived(node.getUnicastAddress(), answer);
        });
    }

    /** The node's answer to a message, or null when it gives none. */
    private MeshMessage answer(final MeshMessage message) {
        if (message instanceof ConfigCompositionDataGet)
            return new ConfigCompositionDataStatus(composition());
        if (message instanceof ConfigDefaultTtlGet)
            return new ConfigDefaultTtlStatus();
        if (message instanceof ConfigNetworkTransmitSet)
            return new ConfigNetworkTransmitStatus();
        if (message instanceof ConfigSigModelAppGet) {
            final ConfigSigModelAppGet get = (ConfigSigModelAppGet) message;
            final int status = modelStatus(get.elementAddress, get.modelIdentifier);
            final List<Integer> bound = status == ConfigStatusMessage.SUCCESS
                    ? new ArrayList<>(bindings.get(get.modelIdentifier)) : Collections.emptyList();
            return new ConfigSigModelAppList(status, get.elementAddress, get.modelIdentifier, bound);
        }
        if (message instanceof ConfigAppKeyAdd)
            return addAppKey((ConfigAppKeyAdd) message);
        if (message instanceof ConfigModelAppBind)
            return bind((ConfigModelAppBind) message);
        if (message instanceof GenericOnOffSet)
            return setOnOff((GenericOnOffSet) message);
        return null;
    }

    private ConfigAppKeyStatus addAppKey(final ConfigAppKeyAdd add) {
        final int appKeyIndex = add.applicationKey.getKeyIndex();
        final byte[] value = add.applicationKey.getKey();
        final int status;
        if (!netKeyIndexes.contains(add.networkKey.getKeyIndex())) {
            status = ConfigStatusMessage.INVALID_NETKEY_INDEX;
        } else if (appKeys.containsKey(appKeyIndex)) {
            // Adding the same key again succeeds; another key under a stored index does not.
            final byte[] stored = appKeys.get(appKeyIndex);
            if (stored == null || Arrays.equals(stored, value)) {
                appKeys.put(appKeyIndex, value);
                status = ConfigStatusMessage.SUCCESS;
            } else {
                status = ConfigStatusMessage.KEY_INDEX_ALREADY_STORED;
            }
        } else {
            appKeys.put(appKeyIndex, value);
            status = ConfigStatusMessage.SUCCESS;
        }
        return new ConfigAppKeyStatus(status, appKeyIndex);
    }

    private ConfigModelAppStatus bind(final ConfigModelAppBind bind) {
        int status = modelStatus(bind.elementAddress, bind.modelIdentifier);
        if (status == ConfigStatusMessage.SUCCESS) {
            if (!appKeys.containsKey(bind.appKeyIndex)) {
                status = ConfigStatusMessage.INVALID_APPKEY_INDEX;
            } else if (bind.modelIdentifier == CONFIGURATION_SERVER) {
                // The Configuration Server works with the device key only.
                status = ConfigStatusMessage.CANNOT_BIND;
            } else {
                bindings.get(bind.modelIdentifier).add(bind.appKeyIndex);
            }
        }
        return new ConfigModelAppStatus(status, bind.elementAddress);
    }

    /**
     * A set encrypted with a key not bound to the Generic OnOff Server, or with another value
     * than the node holds under that index, is not understood and gets no answer.
     */
    private GenericOnOffStatus setOnOff(final GenericOnOffSet set) {
        final int index = set.appKey.getKeyIndex();
        if (!bindings.get(GENERIC_ON_OFF_SERVER).contains(index))
            return null;
        final byte[] stored = appKeys.get(index);
        if (stored != null && !Arrays.equals(stored, set.appKey.getKey()))
            return null;
        onOff = set.state;
        return new GenericOnOffStatus(onOff);
    }

    private int modelStatus(final int elementAddress, final int modelIdentifier) {
        if (elementAddress != address)
            return ConfigStatusMessage.INVALID_ADDRESS;
        if (!bindings.containsKey(modelIdentifier))
            return ConfigStatusMessage.INVALID_MODEL;
        return ConfigStatusMessage.SUCCESS;
    }

    private Map<Integer, Element> composition() {
        final Map<Integer, MeshModel> models = new LinkedHashMap<>();
        models.put(CONFIGURATION_SERVER, new MeshModel(CONFIGURATION_SERVER));
        models.put(GENERIC_ON_OFF_SERVER, new MeshModel(GENERIC_ON_OFF_SERVER));
        final Map<Integer, Element> elements = new LinkedHashMap<>();
        elements.put(address, new Element(address, models));
        return elements;
    }

    /** What the network learns from an answer, kept in the node's record. */
    private static void record(final ProvisionedMeshNode node, final MeshMessage answer) {
        node.incrementSequenceNumber();
        if (answer instanceof ConfigCompositionDataStatus) {
            node.getElements().clear();
            node.getElements().putAll(((ConfigCompositionDataStatus) answer).elements);
        } else if (answer instanceof ConfigAppKeyStatus && ((ConfigAppKeyStatus) answer).isSuccessful()) {
            final int index = ((ConfigAppKeyStatus) answer).appKeyIndex;
            final List<NodeKey> added = node.getAddedAppKeys() != null
                    ? new ArrayList<>(node.getAddedAppKeys()) : new ArrayList<>();
            for (NodeKey key : added) {
                if (key.getIndex() == index)
                    return;
            }
            added.add(new NodeKey(index, false));
            node.setAddedAppKeys(added);
        }
    }

    private static byte[] keyValue(final List<ApplicationKey> networkAppKeys, final int index) {
        if (networkAppKeys != null) {
            for (ApplicationKey key : networkAppKeys) {
                if (key.getKeyIndex() == index)
                    return key.getKey();
            }
        }
        return null;
    }
}
