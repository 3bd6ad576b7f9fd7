package org.eclipse.paho.mqttsn.gateway.utils;

import android.content.Context;

import org.eclipse.paho.mqttsn.gateway.client.ClientInterface;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import no.nordicsemi.android.meshprovisioner.utils.MeshParserUtils;

/**
 * The gateway's settings. setConfiguration hands in the app's gateway configuration (the keys of
 * its GatewayConfig: gatewayId, householdId, brokerHost, brokerPort, keepAlive, meshAddress,
 * networkKey, appKeyList, deviceList, rootCert, clientCert, clientKey, renewWindow, and optionally
 * username and password); the rest keep the defaults below.
 */
public class GWParameters {
    private static final String GATEWAY_ID = "gatewayId";
    private static final String HOUSEHOLD_ID = "householdId";
    private static final String BROKER_HOST = "brokerHost";
    private static final String BROKER_PORT = "brokerPort";
    private static final String KEEP_ALIVE = "keepAlive";
    private static final String MESH_ADDRESS = "meshAddress";
    private static final String NETWORK_KEY = "networkKey";
    private static final String ROOT_CERT = "rootCert";
    private static final String CLIENT_CERT = "clientCert";
    private static final String CLIENT_KEY = "clientKey";
    private static final String RENEW_WINDOW = "renewWindow";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String FINDER_ENABLED = "finderEnabled";
    private static final String FINDER_ID = "finderId";
    private static final String APP_KEY_LIST = "appKeyList";
    private static final String DEVICE_LIST = "deviceList";
    private static final String DEVICE_ID = "deviceId";
    private static final String DEVICE_ADDRESS = "deviceAddress";
    private static final String DEVICE_KEY = "deviceKey";
    private static final String DEVICE_KEY_TIME = "deviceKeyTime";
    private static final String FIND_ENABLE = "findEnable";

    private static JSONObject config = new JSONObject();
    private static boolean customConfig;
    private static GatewayAddress gatewayAddress;
    private static String willTopic;
    private static byte[] willMessage;
    private static byte[] clientCert;
    private static int renewWindow;
    private static boolean finderEnabled;
    private static String finderId;
    private static Vector<ClientInterface> clientInterfaces;

    /**
     * Takes the app's configuration; a later call replaces it.
     */
    public static synchronized void initFromConfig(Context context, JSONObject configuration) {
        config = configuration;
        customConfig = true;
        String cert = configuration.optString(CLIENT_CERT, null);
        clientCert = cert == null ? null : cert.getBytes(StandardCharsets.UTF_8);
        renewWindow = configuration.optInt(RENEW_WINDOW, 30);
    }

    /**
     * Takes the finder settings (finderEnabled, finderId); true when they changed.
     */
    public static synchronized boolean configFinder(Context context, JSONObject finderConfig) {
        boolean enabled = finderConfig.optBoolean(FINDER_ENABLED, false);
        String id = finderConfig.optString(FINDER_ID, null);
        boolean changed = enabled != finderEnabled || (id == null ? finderId != null : !id.equals(finderId));
        finderEnabled = enabled;
        finderId = id;
        return changed;
    }

    public static synchronized boolean isFinderEnabled() {
        return finderEnabled;
    }

    public static synchronized String getFinderId() {
        return finderId;
    }

    /**
     * Writes the configuration in use, with the renewed certificate and window, into jo.
     */
    public static synchronized void readGatewayConfigParams(JSONObject jo) {
        try {
            for (java.util.Iterator<String> keys = config.keys(); keys.hasNext(); ) {
                String key = keys.next();
                jo.put(key, config.get(key));
            }
            if (clientCert != null) {
                jo.put(CLIENT_CERT, new String(clientCert, StandardCharsets.UTF_8));
            }
            jo.put(RENEW_WINDOW, renewWindow);
        } catch (JSONException e) {
            // Not reached: every value comes from a JSONObject already.
            GatewayLogger.log(5, "GWP readGatewayConfigParams: " + e);
        }
    }

    public static synchronized boolean isCustomConfigAvailable() {
        return customConfig;
    }

    public static synchronized String getGwId() {
        return config.optString(GATEWAY_ID, null);
    }

    public static synchronized String gethouseholdId() {
        return config.optString(HOUSEHOLD_ID, null);
    }

    public static synchronized int getMeshAddress() {
        return config.optInt(MESH_ADDRESS, 0);
    }

    public static synchronized String getNetworkKey() {
        return config.optString(NETWORK_KEY, null);
    }

    /**
     * The mesh application keys (hex) of appKeyList; a key's position is its key index, so an
     * entry that is null stays in the list as null. Empty when the configuration has none.
     */
    public static synchronized List<String> getAppKeyList() {
        List<String> keys = new ArrayList<>();
        JSONArray array = config.optJSONArray(APP_KEY_LIST);
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                keys.add(array.isNull(i) ? null : array.optString(i));
            }
        }
        return keys;
    }

    /**
     * The mesh devices of deviceList (deviceId is the IMEI, deviceKey hex). An entry whose IMEI,
     * address or key MeshDevice rejects is left out and logged; a missing deviceAddress or
     * deviceKeyTime is 0.
     */
    public static synchronized List<MeshDevice> getDeviceList() {
        List<MeshDevice> devices = new ArrayList<>();
        JSONArray array = config.optJSONArray(DEVICE_LIST);
        if (array == null) {
            return devices;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            String key = entry.isNull(DEVICE_KEY) ? "" : entry.optString(DEVICE_KEY);
            // The key is checked here so that the log never shows it.
            if (!key.matches("[0-9a-fA-F]{32}")) {
                GatewayLogger.log(4, "GWP deviceList entry " + i + " left out: the key is not 16 octets of hex");
                continue;
            }
            try {
                devices.add(new MeshDevice(entry.isNull(DEVICE_ID) ? "" : entry.optString(DEVICE_ID),
                        entry.isNull(DEVICE_ADDRESS) ? 0 : entry.optInt(DEVICE_ADDRESS, 0),
                        MeshParserUtils.toByteArray(key),
                        entry.isNull(DEVICE_KEY_TIME) ? 0 : entry.optLong(DEVICE_KEY_TIME, 0),
                        entry.optBoolean(FIND_ENABLE, false)));
            } catch (IllegalArgumentException e) {
                GatewayLogger.log(4, "GWP deviceList entry " + i + " left out: " + e.getMessage());
            }
        }
        return devices;
    }

    public static synchronized void setGatewayAddress(Address address) {
        gatewayAddress = (GatewayAddress) address;
    }

    public static synchronized GatewayAddress getGatewayAddress() {
        return gatewayAddress;
    }

    /**
     * Only labels the gateway's address: the client side is Bluetooth, not UDP.
     */
    public static int getUdpPort() {
        return 0;
    }

    public static synchronized String getBrokerURL() {
        return config.optString(BROKER_HOST, null);
    }

    public static synchronized int getBrokerTcpPort() {
        return config.optInt(BROKER_PORT, 8883);
    }

    /**
     * Seconds.
     */
    public static synchronized int getKeepAlivePeriod() {
        return config.optInt(KEEP_ALIVE, 60);
    }

    public static String getProtocolName() {
        return "MQTT";
    }

    public static int getProtocolVersion() {
        return 4;
    }

    public static boolean isCleanSession() {
        return true;
    }

    public static synchronized String getUserName() {
        return config.optString(USERNAME, null);
    }

    public static synchronized boolean isUserNameFlag() {
        return getUserName() != null;
    }

    public static synchronized String getPassword() {
        return config.optString(PASSWORD, null);
    }

    public static synchronized boolean isPasswordFlag() {
        return getPassword() != null;
    }

    public static int getWillQoS() {
        return 1;
    }

    public static boolean isWillFlag() {
        return true;
    }

    public static boolean isRetain() {
        return false;
    }

    public static synchronized String getWillTopic() {
        return willTopic;
    }

    public static synchronized void setWillTopic(String topic) {
        willTopic = topic;
    }

    public static synchronized byte[] getWillMessage() {
        return willMessage;
    }

    public static synchronized void setWillMessage(byte[] message) {
        willMessage = message;
    }

    /**
     * The client certificate chain (PEM), the renewed one once a renewal came.
     */
    public static synchronized byte[] getCert() {
        return clientCert;
    }

    public static synchronized void setClientCert(byte[] cert) {
        clientCert = cert;
    }

    /**
     * The client's private key (PEM).
     */
    public static synchronized byte[] getKey() {
        String key = config.optString(CLIENT_KEY, null);
        return key == null ? null : key.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The root certificate (PEM) that the broker's certificate must chain to; null trusts the
     * system's roots.
     */
    public static synchronized String getRootCert() {
        return config.optString(ROOT_CERT, null);
    }

    /**
     * Days before a certificate's expiry that its renewal is asked for.
     */
    public static synchronized int getRenewWindow() {
        return renewWindow;
    }

    public static synchronized void setRenewWindow(int days) {
        renewWindow = days;
    }

    /**
     * Seconds between advertisements.
     */
    public static long getAdvPeriod() {
        return 900;
    }

    /**
     * Seconds between inactivity checks.
     */
    public static long getCkeckingPeriod() {
        return 7200;
    }

    /**
     * Seconds that the Bluetooth scan runs, then rests.
     */
    public static int getBtScanOnDuration() {
        return 30;
    }

    public static int getBtScanOffDuration() {
        return 30;
    }

    /**
     * The client interfaces, each wrapped in one character at each end, comma separated.
     */
    public static String getClientIntString() {
        return "[org.eclipse.paho.mqttsn.gateway.client.mesh.MeshClientInterface]";
    }

    public static synchronized Vector<ClientInterface> getClientInterfaces() {
        return clientInterfaces;
    }

    public static synchronized void setClientInterfacesVector(Vector<ClientInterface> interfaces) {
        clientInterfaces = interfaces;
    }

    /**
     * No topic ids are predefined.
     */
    public static int getPredfTopicIdSize() {
        return 0;
    }

    public static boolean getConsole() {
        return false;
    }

    /**
     * The service UUID that the Bluetooth scan filters on; null for the mesh services.
     */
    public static String getSnUuidFilter() {
        return null;
    }
}
