package com.torvetia.mqcp.mqttsn_gateway;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import com.torvetia.odm.companion.model.gateway.Device;

import org.eclipse.paho.mqttsn.gateway.GatewayController;
import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;
import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.MeterSdkParams;

/**
 * The app's way into the MQTT-SN gateway ({@link GatewayController}). It hands the gateway its
 * configuration (the JSON form of the app's GatewayConfig), keeps the last configuration applied
 * so that the gateway can be started again after the process restarts, and passes on the finder
 * (find-a-meter) setting.
 */
public class GatewayAdapter {
    private static final String TAG = "GatewayAdapter";

    /**
     * Broadcast to this app when the gateway is disabled: when it is given a configuration without
     * a gateway id (also an empty or unreadable one), and when the adapter is disposed.
     */
    public static final String ACTION_GATEWAY_DISABLED = "com.torvetia.mqttsn.gateway_disabled";

    /**
     * Whether the finder is on, as last set by {@link #setFinderEnabled(boolean, String)}.
     */
    public static volatile boolean findAMeterEnabled = false;

    private static final String ACTION_GATEWAY_WAKE_UP = "com.torvetia.mqttsn.gateway_wakeup";
    private static final int WAKE_UP_REQUEST_CODE = 24311;
    private static final long WAKE_UP_INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    private static final String PREFS_NAME = "mqttsn_gateway";
    private static final String PREF_LAST_CONFIG = "lastConfig";
    /** The meter flow's gateway configuration, a MeterSdk parameter. */
    private static final String PARAM_GATEWAY_CONFIG = "gatewayConfig";

    private static final String KEY_GATEWAY_ID = "gatewayId";
    private static final String KEY_DEVICE_LIST = "deviceList";
    private static final String KEY_DEVICE_ADDRESS = "deviceAddress";
    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_DEVICE_KEY = "deviceKey";
    private static final String KEY_DEVICE_KEY_TIME = "deviceKeyTime";
    private static final String KEY_FIND_ENABLE = "findEnable";
    private static final String KEY_FINDER_ENABLED = "finderEnabled";
    private static final String KEY_FINDER_ID = "finderId";

    private static GatewayAdapter instance = null;

    /**
     * The mesh devices of the configuration last applied. The web bridge fills it from the stored
     * device list while it is empty.
     */
    public final List<GatewayActivity.MeshDevice> deviceList =
            Collections.synchronizedList(new ArrayList<GatewayActivity.MeshDevice>());

    private final Context context;
    private volatile boolean started = false;
    private WakeUpReceiver wakeUpReceiver = null;

    private GatewayAdapter(Context context) {
        this.context = context;
    }

    /**
     * The adapter, created on first use; it keeps the application context. Creating it starts
     * nothing.
     */
    public static synchronized GatewayAdapter getInstance(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            instance = new GatewayAdapter(appContext != null ? appContext : context);
        }
        return instance;
    }

    /**
     * The same adapter as {@link #getInstance(Context)}, under the name the companion screens and
     * the web bridge use.
     */
    public static GatewayAdapter getInstanceBridge(Context context) {
        return getInstance(context);
    }

    /**
     * Shuts the gateway down: stops it, cancels the wake-up alarm, forgets the stored
     * configuration, broadcasts {@link #ACTION_GATEWAY_DISABLED} and drops the adapter. The next
     * getInstance builds a new one.
     */
    public static void disposeInstance() {
        GatewayAdapter adapter;
        synchronized (GatewayAdapter.class) {
            adapter = instance;
            instance = null;
        }
        if (adapter != null) {
            adapter.dispose();
        }
    }

    /**
     * Starts the gateway with the last configuration applied, unless it runs already (after the
     * process was restarted: from the wake-up alarm, a push message or the service start). Does
     * nothing when no configuration was stored.
     */
    public synchronized void coldStartGateway() {
        if (isGatewayServiceRunning()) {
            FDL.d(TAG, "Cold start: gateway already running");
            return;
        }
        String stored = prefs().getString(PREF_LAST_CONFIG, null);
        if (stored == null || stored.trim().isEmpty()) {
            FDL.d(TAG, "Cold start: no gateway configuration stored");
            return;
        }
        FDL.d(TAG, "Cold start");
        apply(parse(stored));
    }

    /**
     * Sets an inexact repeating alarm, every fifteen minutes, that cold-starts the gateway when it
     * is not running. Setting it again replaces it. The alarm's receiver is registered at run time,
     * so it wakes the gateway only while the app's process lives.
     */
    public synchronized void setupWakeUpAlarm() {
        if (wakeUpReceiver == null) {
            wakeUpReceiver = new WakeUpReceiver();
            IntentFilter filter = new IntentFilter(ACTION_GATEWAY_WAKE_UP);
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(wakeUpReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(wakeUpReceiver, filter);
            }
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            FDL.w(TAG, "No alarm manager; no wake-up alarm");
            return;
        }
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + WAKE_UP_INTERVAL, WAKE_UP_INTERVAL, wakeUpIntent());
        FDL.d(TAG, "Wake-up alarm set");
    }

    /**
     * Whether this adapter has configured and started the gateway and not stopped it since.
     */
    public boolean isGatewayServiceRunning() {
        return started && GatewayController.getInstance() != null;
    }

    /**
     * Turns the finder (find-a-meter) on or off for the meter with this id, and sets
     * {@link #findAMeterEnabled}. Before the gateway exists the setting is only kept for it.
     */
    public synchronized void setFinderEnabled(boolean enabled, String meterId) {
        findAMeterEnabled = enabled;
        JSONObject finder = new JSONObject();
        try {
            finder.put(KEY_FINDER_ENABLED, enabled);
            finder.put(KEY_FINDER_ID, meterId);
        } catch (JSONException e) {
            FDL.e(TAG, "Exception", e);
        }
        GatewayController controller = GatewayController.getInstance();
        if (controller != null) {
            controller.setFinderConfiguration(context, finder);
        } else {
            GWParameters.configFinder(context, finder);
        }
        FDL.d(TAG, "Finder " + (enabled ? "enabled" : "disabled") + " for " + meterId);
    }

    /**
     * As {@link #setFinderEnabled(boolean, String)}, for this device's id.
     */
    public void setFinderEnabled(boolean enabled, Device device) {
        setFinderEnabled(enabled, device.getDeviceId());
    }

    /**
     * Hands the gateway these mesh devices: they become the deviceList of the gateway
     * configuration (the MeterSdk parameter gatewayConfig, else the configuration last applied),
     * which is then applied as by {@link #initializeGWWithConfig(String)}.
     */
    public synchronized void initializeGW(List<GatewayActivity.MeshDevice> devices) {
        JSONObject config = parse(MeterSdkParams.getInstance().getStringPref(context, PARAM_GATEWAY_CONFIG, ""));
        if (config == null) {
            config = parse(prefs().getString(PREF_LAST_CONFIG, null));
        }
        if (config == null) {
            config = new JSONObject();
        }
        JSONArray array = new JSONArray();
        for (GatewayActivity.MeshDevice device : devices) {
            array.put(toJson(device));
        }
        try {
            config.put(KEY_DEVICE_LIST, array);
        } catch (JSONException e) {
            FDL.e(TAG, "Exception", e);
        }
        apply(config);
    }

    /**
     * Applies a gateway configuration, the JSON form of the app's GatewayConfig (gatewayId,
     * brokerHost, brokerPort, certificates, deviceList, ...). The first one starts the gateway; a
     * later one restarts it with the new settings. One without a gateway id (also an empty or
     * unreadable one) stops the gateway and broadcasts {@link #ACTION_GATEWAY_DISABLED}.
     */
    public synchronized void initializeGWWithConfig(String json) {
        apply(parse(json));
    }

    private void apply(JSONObject config) {
        if (config == null || config.isNull(KEY_GATEWAY_ID)
                || config.optString(KEY_GATEWAY_ID).trim().isEmpty()) {
            FDL.w(TAG, "Gateway configuration without a gateway id; gateway disabled");
            disable();
            return;
        }
        prefs().edit().putString(PREF_LAST_CONFIG, config.toString()).apply();
        List<GatewayActivity.MeshDevice> devices = toDevices(config.optJSONArray(KEY_DEVICE_LIST));
        synchronized (deviceList) {
            deviceList.clear();
            deviceList.addAll(devices);
        }
        if (GatewayController.getInstance(context).setConfiguration(context, config)) {
            try {
                // The connection reports of this gateway id are kept in the app's files.
                GatewayLogger.setRptFile(context.getFilesDir().getPath());
            } catch (MqttsException e) {
                FDL.e(TAG, "Gateway report file", e);
            }
            started = true;
            FDL.d(TAG, "Gateway configured: " + config.optString(KEY_GATEWAY_ID) + ", "
                    + devices.size() + " devices");
        } else {
            FDL.w(TAG, "Gateway configuration interrupted");
        }
    }

    private synchronized void dispose() {
        cancelWakeUpAlarm();
        disable();
        FDL.d(TAG, "Gateway disposed");
    }

    /**
     * Stops the gateway, forgets the configuration last applied and its devices, and broadcasts
     * {@link #ACTION_GATEWAY_DISABLED}.
     */
    private void disable() {
        stopGateway();
        prefs().edit().remove(PREF_LAST_CONFIG).apply();
        deviceList.clear();
        sendDisabled();
    }

    private void stopGateway() {
        GatewayController controller = GatewayController.getInstance();
        if (started && controller != null) {
            controller.stop();
        }
        started = false;
    }

    private void cancelWakeUpAlarm() {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            PendingIntent pendingIntent = wakeUpIntent();
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }
        if (wakeUpReceiver != null) {
            try {
                context.unregisterReceiver(wakeUpReceiver);
            } catch (IllegalArgumentException e) {
                FDL.e(TAG, "Exception", e);
            }
            wakeUpReceiver = null;
        }
    }

    private PendingIntent wakeUpIntent() {
        Intent intent = new Intent(ACTION_GATEWAY_WAKE_UP).setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, WAKE_UP_REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void sendDisabled() {
        context.sendBroadcast(new Intent(ACTION_GATEWAY_DISABLED).setPackage(context.getPackageName()));
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Null for null, blank or unreadable text.
     */
    private static JSONObject parse(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            FDL.e(TAG, "Exception", e);
            return null;
        }
    }

    /**
     * A device in the configuration's deviceList form (the app's Device).
     */
    private static JSONObject toJson(GatewayActivity.MeshDevice device) {
        JSONObject object = new JSONObject();
        try {
            object.put(KEY_DEVICE_ADDRESS, device.getDeviceAddress());
            object.put(KEY_DEVICE_ID, device.getDeviceId());
            object.put(KEY_DEVICE_KEY, device.getDeviceKey());
            object.put(KEY_DEVICE_KEY_TIME, device.getDeviceKeyTime());
            object.put(KEY_FIND_ENABLE, device.isFinder());
        } catch (JSONException e) {
            FDL.e(TAG, "Exception", e);
        }
        return object;
    }

    /**
     * The devices of a deviceList; entries without a device id are left out.
     */
    private static List<GatewayActivity.MeshDevice> toDevices(JSONArray array) {
        List<GatewayActivity.MeshDevice> devices = new ArrayList<>();
        if (array == null) {
            return devices;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null || object.isNull(KEY_DEVICE_ID)) {
                continue;
            }
            devices.add(new GatewayActivity.MeshDevice(
                    object.optString(KEY_DEVICE_ID),
                    object.optInt(KEY_DEVICE_ADDRESS, 0),
                    object.isNull(KEY_DEVICE_KEY) ? null : object.optString(KEY_DEVICE_KEY),
                    object.optInt(KEY_DEVICE_KEY_TIME, 0),
                    object.optBoolean(KEY_FIND_ENABLE, false)));
        }
        return devices;
    }

    /**
     * Receives the wake-up alarm and cold-starts the gateway when it is not running.
     * setupWakeUpAlarm registers it at run time; a manifest entry for it (action
     * com.torvetia.mqttsn.gateway_wakeup) lets the alarm also start the gateway after the
     * process has ended.
     */
    public static final class WakeUpReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_GATEWAY_WAKE_UP.equals(intent.getAction())) {
                GatewayAdapter.getInstance(context).coldStartGateway();
            }
        }
    }
}
