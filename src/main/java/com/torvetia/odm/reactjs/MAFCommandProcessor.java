/*
 * Turns JSON commands from the embedded web app into native actions and keeps the results in
 * public fields of one shared instance. processCommand reads the "cmd" string, stores data in
 * MeterSdkParams preferences, starts Bluetooth, Wi‑Fi or permission work, and sets flag and value
 * fields. It then calls callWebJSInterface on MAFWebAppUtil's webViewClientVisitor. The BLE, Wi‑Fi
 * and find‑a‑meter callbacks and the public send/set methods use the same path later: update a
 * field, then call the visitor. Every command that has a "cmd" key ends with an UPDATE_WEB
 * broadcast, unless an exception is thrown first.
 */
package com.torvetia.odm.reactjs;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.torvetia.meter.ITAMHeartbeatUtil;
import com.torvetia.meter.tdcp.aws.TdcpCmdProcessor;
import com.torvetia.meter.tdcp.aws.TdcpCmdProcessorVisitor;
import com.torvetia.mqcp.mqttsn_gateway.GatewayActivity;
import com.torvetia.mqcp.mqttsn_gateway.GatewayAdapter;
import com.torvetia.odm.metersdkapplication.FullWebViewActivity;
import com.torvetia.odm.metersdkapplication.MAFWebAppUtil;
import com.torvetia.odm.metersdkapplication.PanelTools;
import com.torvetia.odm.metersdkapplication.PermissionCheckReceiver;
import com.torvetia.odm.nit.BLEBaseActivity;
import com.torvetia.odm.nit.ble.interfaces.DeviceConnectCallback;
import com.torvetia.odm.nit.ble.interfaces.WiFiDeviceScanResultCallback;
import com.torvetia.odm.nit.ble.interfaces.WifiDeviceConnectionCallback;
import com.torvetia.odm.nit.ble.models.DeviceWifiListModel;

import java.util.ArrayList;
import java.util.List;

import nielsen.metersdk.FirebaseEventsUtil;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.Base64;
import nielsen.metersdk.utilities.MeterSdkNames;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.PermissionsUtility;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MAFCommandProcessor {

    private final String TAG = "NMS:MAFCommandProcessor";
    private final MeterSdkNames meterSdkNames = MeterSdkNames.getInstance();
    private final MeterSdkParams meterSdkParams = MeterSdkParams.getInstance();
    private final PermissionsUtility permissionsUtility = PermissionsUtility.getInstance();
    public final String INIT_BRIDGE = "initBridge";
    public final String MAP_DEVICE = "setDeviceId";
    public final String SET_APP_CONFIG = "setAppConfig";
    public static final String START_WIFI_SCAN = "startWiFiScan";
    public static final String ENABLE_BT_SCAN_MODE = "enableBTScanMode";
    public static final String SHARE_WIFI_CREDENTIALS = "shareWifiCrendentials";
    public final String END_NANO_WIFI_PASSWORD_UPDATE_PROCESS = "endNanoWifiPasswordUpdateProcess";
    private static final long TIMEOUT = 180000L;
    public final String GET_DEVICE_CHARACTERISTICS = "getDeviceCharacteristics";
    public final String GET_PERMISSION_STATUS = "getPermissionStatus";
    public final String SET_PERMISSION_STATUS = "setPermissionStatus";
    public final String REQUEST_USER_FOR_PERMISSION = "requestUserForPermission";
    public final String REQUEST_FOR_FIND_METER = "requestForFindAMeter";
    public final String SET_DEVICE_USER = "setDeviceUser";
    public final String GET_DEVICE_LIST = "getDeviceList";
    public final String SET_ON_BOARDING = "setOnboarding";
    public final String SET_FIND_METER_ENABLED = "setFindMeterEnabled";
    public final String SET_METER_FOUND = "setMeterFound";
    public final String METER_SOUND_EXAMPLE = "meterSoundExample";
    public final String GET_NETWORK_INFO = "getNetworkInfo";
    private final String DATA = "data";
    private final String SSID = "ssid";
    private final String PASSWORD = "password";
    private final String WIFI_SEC = "securityMode";
    private final String WIFI_MODE = "mode";
    private final String WIFI_CIPHER = "cipherMode";
    private final String FOUND_WEB_COMMAND = "Found Web Command: ";
    private final String FOUND_DATA = "Found data: ";
    private final String UPDATED_CONFIG_FROM_WEB = "Updated Config from Web: ";
    private final String SCHEDULE_PERMISSION_CHECK = "Schedule permissions check...";
    private final String BODY = "body";
    private final String FIND_METER_REQUESTED = "FindAMeterRequested";
    /**
     * One Intent, built once in the constructor, that is broadcast again at the end of every
     * command that has a "cmd" key.
     */
    private final Intent intent;
    public boolean passcodePageLoaded = false;
    /**
     * Only the callbacks and commands in this class set these flag fields, and nothing in this
     * class sets any of them back to false.
     */
    public boolean getDeviceCharacteristics = false;
    public boolean getPermissionStatus = false;
    public boolean bridgeInitialized = false;

    /**
     * Holds the last permissionName received, even after the request has been handled; while it is
     * non-empty, a selectedMeterID request does not set selectedFindAMeter or notify the web side.
     */
    public String requestUserForPermission = "";
    public boolean setUserActionForPermission = false;
    public Boolean setFindMeterEnabled = false;
    /**
     * Stays null until a setMeterFound command with data arrives, so null means "not reported
     * yet", which is different from false.
     */
    public Boolean setMeterFound = null;
    public String selectedFindAMeter = "";
    public String selectedFindAMeterStatus = "";
    public String selectedFindAMeterState = "";
    public String selectedFindAMeterSingle = "";
    public boolean getDeviceList = false;
    public boolean getNetworkInfo = false;
    /**
     * The last Wi‑Fi list handed to the web side; onNoWifiDevicesFound sends this stored value
     * again.
     */
    public DeviceWifiListModel deviceWifiListModel = null;
    public boolean setWifiScanResult = false;
    public boolean setBTConnectionStatus = false;
    public boolean updateBLEStateFlag = false;
    public String updateBLEState = "";
    public Boolean btConnectionStatus = false;
    public boolean wifiConnectionStatusFlag= false;
    public Boolean wifiConnectionStatus = false;
    final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Created eagerly when the class loads; the constructor is private, so getInstance is the only
     * way to get the instance, and all callers share its public state.
     */
    private static final MAFCommandProcessor instance = new MAFCommandProcessor();
    public static MAFCommandProcessor getInstance() {
        return instance;
    }

    private MAFCommandProcessor() {
        intent = new Intent();
        // Each command ends by broadcasting this action.
        intent.setAction("com.torvetia.intent.UPDATE_WEB");
    }

    /**
     * A JSONException from a getString, getJSONObject or getBoolean on a missing or mistyped key
     * ends the call before the final broadcast, and it is passed up to the caller.
     */
    public void processCommand(final Context context, final JSONObject jsonObject)
            throws JSONException
    {
        // For shareWifiCrendentials the log holds only the command name, so the SSID and password
        // in its data are never written to the log; every other payload is logged in full.
        FDL.d(TAG, "processCommand, jsonObject=" + (SHARE_WIFI_CREDENTIALS.equals(jsonObject.optString("cmd")) ? "{cmd=" + SHARE_WIFI_CREDENTIALS + "}" : jsonObject));

        // A message without "cmd" does nothing at all, and no broadcast is sent.
        if (jsonObject.has("cmd"))
        {
            String command = jsonObject.getString("cmd");

            FDL.d(TAG, FOUND_WEB_COMMAND + command);

            // compareTo == 0 is an exact, case-sensitive match, so each command is handled by the
            // first branch whose name matches; an unknown name matches none and only reaches the
            // broadcast.
            if (command.compareTo(INIT_BRIDGE) == 0)
            {
                // Records that initBridge has arrived at least once, whatever happens next in this
                // branch.
                meterSdkParams.putBoolPref(context, "init_bridge_processed", true);

                // initialize app config if not done already
                boolean appConfigProcessed = meterSdkParams.getBoolPref(context, "appConfigProcessed", false);
                FDL.d(TAG, "appConfigProcessed" + ":" + appConfigProcessed);
                // appConfigProcessed becomes true only after processAppConfigParam succeeds, so
                // the visitor's processAppConfig runs on every initBridge until a setAppConfig
                // body has been accepted.
                if (!appConfigProcessed) {
                    MAFWebAppUtil.getInstance().webViewClientVisitor.processAppConfig(context);
                }

                bridgeInitialized = true;
                // The visitor is called twice: first with bridgeInitialized set, then again after
                // getPermissionStatus is set. Both flags stay true afterwards.
                MAFWebAppUtil.getInstance().webViewClientVisitor.callWebJSInterface();

                getPermissionStatus = true;
                MAFWebAppUtil.getInstance().webViewClientVisitor.callWebJSInterface();

            }

            else if (command.compareTo(MAP_DEVICE) == 0)
            {
                // setDeviceId without a "data" object changes nothing but still reaches the
                // broadcast.
                if (jsonObject.has(DATA))
                {
                    JSONObject dataObject = jsonObject.getJSONObject(DATA);
                    FDL.d(TAG, FOUND_DATA + dataObject);
                    processMapDeviceParams(context, dataObject);
                }
            }

            else if (command.compareTo(GET_DEVICE_CHARACTERISTICS) == 0)
            {
                getDeviceCharacteristics = true;
            }

            else if (command.compareTo(GET_NETWORK_INFO) == 0)
            {
                getNetworkInfo = true;
            }

            else if (command.compareTo(GET_PERMISSION_STATUS) == 0)
            {
                getPermissionStatus = true;
                // When no visitor is set yet, the flag is still raised and stays set for a later
                // call.
                if(MAFWebAppUtil.getInstance().webViewClientVisitor != null) {
                    MAFWebAppUtil.getInstance().webViewClientVisitor.callWebJSInterface();
                }
            }

            else if (command.compareTo(REQUEST_USER_FOR_PERMISSION) == 0)
            {
                if (jsonObject.has(DATA))
                {
                    JSONObject dataObject = jsonObject.getJSONObject(DATA);
                    FDL.d(TAG, FOUND_DATA + dataObject);
                    processRequestUserForPermission(context, dataObject);
                }
            }

            else if (command.compareTo(REQUEST_FOR_FIND_METER) == 0)
            {
                if (jsonObject.has(DATA))
                {
                    JSONObject dataObject = jsonObject.getJSONObject(DATA);
                    FDL.d(TAG, FOUND_DATA + dataObject);
                    processRequestForFindAMeter(context, dataObject);
                }
            }

            else if (command.compareTo(SET_DEVICE_USER) == 0)
            {
                if (jsonObject.has(DATA))
                {
                    JSONObject dataObject = jsonObject.getJSONObject(DATA);
                    FDL.d(TAG, FOUND_DATA + dataObject);
                    processRequestSetDeviceUser(context, dataObject);
                }
            }

            else if(command.compareTo(SET_APP_CONFIG) == 0)
            {
                if (jsonObject.has(DATA))
                {
                    JSONObject dataObject = jsonObject.getJSONObject(DATA);
                    FDL.d(TAG, FOUND_DATA + dataObject);
                    processAppConfigParam(context, dataObject);
                }
            }

            else if(command.compareTo(GET_DEVICE_LIST) == 0)
            {
                // The list request is started before the flag is raised; whether it has finished
                // by the time the flag is read depends on PanelTools.
                PanelTools.getInstance().getDeviceList(context);
                getDeviceList = true;
            }

            else if (command.compareTo(SET_ON_BOARDING) == 0)
            {
                if (jsonObject.has(DATA))
                {
                    JSONObject dataObject = jsonObject.getJSONObject(DATA);
                    FDL.d(TAG, FOUND_DATA + dataObject);
                    processRequestSetOnBoarding(context, dataObject);
                }
            }
            else if (command.compareTo(METER_SOUND_EXAMPLE) == 0)
            {
                // The beep is toggled only when the context is a FullWebViewActivity; from any
                // other context the command only leads to the broadcast.
                if(context instanceof  FullWebViewActivity) {
                    ((FullWebViewActivity)context).toggleBeepSound();
                }
            }
            else if (command.compareTo(SET_FIND_METER_ENABLED) == 0)
            {
                if (jsonObject.has(DATA))
                {
                    JSONObject dataObject = jsonObject.getJSONObject(DATA);
                    // getBoolean throws JSONException if "value" is missing or not a boolean, so a
                    // bad payload stops before the gateway call and before the broadcast.
                    Boolean isEnabled = dataObject.getBoolean("value");
                    setFindMeterEnabled = isEnabled;
                    // Uses the meter ID saved by an earlier requestForFindAMeter command; this
                    // line passes no default value.
                    String id = MeterSdkParams.getInstance().getStringPref(context,"selectedMeterID");
                    GatewayAdapter.getInstanceBridge(context).setFinderEnabled(isEnabled,id);
                }

                // The visitor is called whether or not "data" was present, so without data the web
                // side is notified with the previous setFindMeterEnabled value.
                MAFWebAppUtil.getInstance().webViewClientVisitor.callWebJSInterface();
            }

            else if (command.compareTo(SET_METER_FOUND) == 0)
            {
                if (jsonObject.has(DATA))
                {
                    JSONObject dataObject = jsonObject.getJSONObject(DATA);
                    // Once this is stored, setMeterFound is no longer null; without data it keeps
                    // its earlier value, which starts as null.
                    Boolean isEnabled = dataObject.getBoolean("value");
                    setMeterFound = isEnabled;
                }

                MAFWebAppUtil.getInstance().webViewClientVisitor.callWebJSInterface();
            }
            else if (command.compareTo(ENABLE_BT_SCAN_MODE) == 0)
            {
                FDL.d(TAG,"Enable BT scan");
                // Scanning starts only when the context is a BLEBaseActivity; otherwise nothing is
                // scanned, but the broadcast is still sent.
                if(context instanceof  BLEBaseActivity) {
                    BLEBaseActivity baseActivity = ((BLEBaseActivity)context);
                    // Each of the three connection outcomes sets setBTConnectionStatus to true and
                    // btConnectionStatus to the result: true only for connectSuccess, false for a
                    // disconnect or a failed connection.
                    baseActivity.startScanning(new DeviceConnectCallback() {
                        @Override
                        public void bleDeviceDisconnected() {
                            setBTConnectionStatus = true;
                            btConnectionStatus = false;

                            if(MAFWebAppUtil.getInstance().webViewClientVisitor != null) {
                                MAFWebAppUtil.getInstance().webViewClientVisitor.callWebJSInterface();
                            }
                        }

                        @Override
                        public void updateBLEState(@NotNull String stateInfo) {
                            // BLE state text goes through callWebJsUpdateBLEState, which stores
                            // the text and sets updateBLEStateFlag.
                            callWebJsUpdateBLEState(stateInfo);
                        }

                        @Override
                        public void connectSuccess() {
                            setBTConnectionStatus = true;
                            btConnectionStatus = true;

                            if(MAFWebAppUtil.getInstance().webViewClientVisitor != null) {
                                MAFWebAppUtil.getInstance().webViewClientVisitor.callWebJSInterface();
                            }
                        }

                        @Override
                        public void connectFailed() {
                            setBTConnectionStatus = true;
                            btConnectionStatus = false;
                            if(MAFWebAppUtil.getInstance().webViewClientVisitor != null) {
                                MAFWebAppUtil.getInstance().webViewClientVisitor.callWebJSInterface();
                            }
                        }
                    });
                    FDL.d(TAG,"Started scanning");
                }
            }
            else if(command.compareTo(START_WIFI_SCAN) == 0)
            {
                FDL.d(TAG,"Start WIFI Scan");
                // Like the BT scan, the Wi‑Fi list is requested only from a BLEBaseActivity
                // context.
                if(context instanceof  BLEBaseActivity) {
                    BLEBaseActivity baseActivity = ((BLEBaseActivity)context);
                    baseActivity.getWiFiList(new WiFiDeviceScanResultCallback() {
                        @Override
                        public void onSuccess(@NotNull DeviceWifiListModel model) {
                            // An empty list from onSuccess is dropped without notifying the web
                            // side, and onFailure below also reports nothing.
                            if (!model.getWifiList().isEmpty()) {
                                callWebJsSetWiFiScanResults(model);
                            }
                        }

                        @Override
                        public void onFailure() {
                        }

                        @Override
                        public void onNoWifiDevicesFound() {
                            // Sends again whatever model is already stored; this is null if no
                            // scan has been delivered before.
                            callWebJsSetWiFiScanResults(deviceWifiListModel);
                        }
                    });
                }
            }
            else if(command.compareTo(SHARE_WIFI_CREDENTIALS) == 0)
            {
                FDL.d(TAG,"Share WiFi Credentials");
                // Without "data" no connection is tried; with "data", a missing ssid or password
                // makes getString throw before the activity is reached.
                if (jsonObject.has(DATA)) {
                    JSONObject dataObject = jsonObject.getJSONObject(DATA);
                    String ssid = dataObject.getString("ssid");
                    String password = dataObject.getString("password");
                    if(context instanceof  BLEBaseActivity) {
                        BLEBaseActivity baseActivity = ((BLEBaseActivity) context);
                        // The web side gets a true status only from wifiConnectionSuccess; either
                        // failure callback reports false, and credentialsShareSuccess only logs
                        // while it waits for the connection result.
                        baseActivity.connectToWifi(ssid, password, new WifiDeviceConnectionCallback() {
                            @Override
                            public void wifiConnectionFailed(@NotNull String message) {
                                FDL.d("wifistatus", "Wifi connection failed : " + message);
                                callWebJsSetWiFiConnectionStatus(false);
                            }

                            @Override
                            public void wifiConnectionSuccess() {
                                FDL.d("wifistatus", "Wifi connection success");
                                callWebJsSetWiFiConnectionStatus(true);
                                // A successful credential update also sends an ITAM heartbeat with
                                // reason PASSWORD_UPDATE, after the web side has been notified.
                                ITAMHeartbeatUtil.getInstance().sendITAMHeartbeat(context, ITAMHeartbeatUtil.EMMHeartbeatReason.PASSWORD_UPDATE);
                            }

                            @Override
                            public void credentialsShareFailed() {
                                FDL.d("shareWifiCredentials : ", "Failed" );
                                callWebJsSetWiFiConnectionStatus(false);
                            }

                            @Override
                            public void credentialsShareSuccess() {
                                FDL.d("shareWifiCredentials : ", "Success" );
                            }
                        });
                    }
                }
            }
            else if(command.compareTo(END_NANO_WIFI_PASSWORD_UPDATE_PROCESS) == 0)
            {
                FDL.d(TAG,"endNanoWifiPasswordUpdateProcess");
                if(context instanceof  BLEBaseActivity) {
                    BLEBaseActivity baseActivity = ((BLEBaseActivity)context);
                    baseActivity.disConnectFromBLE();
                }
            }
            // The broadcast also runs for unknown commands and for branches skipped because the
            // context type did not match.
            context.sendBroadcast(intent);
        }
    }

    /**
     * Stores the BLE state text and raises its flag before the visitor call, so both are already
     * set when the visitor is invoked; with no visitor they stay set.
     */
    private void callWebJsUpdateBLEState(String message) {
        updateBLEState = message;
        updateBLEStateFlag = true;
        if(MAFWebAppUtil.getInstance().webViewClientVisitor != null) {
            MAFWebAppUtil.getInstance().webViewClientVisitor.callWebJSInterface();
        }
    }

    /**
     * Sets the flag before storing the model; the visitor call comes after both, so it sees the
     * two together.
     */
    private void callWebJsSetWiFiScanResults(DeviceWifiListModel model) {
        setWifiScanResult = true;
        deviceWifiListModel = model;
        if(MAFWebAppUtil.getInstance().webViewClientVisitor != null) {
            MAFWebAppUtil.getInstance().webViewClientVisitor.callWebJSInterface();
        }
    }

    /**
     * Sets wifiConnectionStatusFlag and the result; calling this again with a new result replaces
     * the stored value.
     */
    private void callWebJsSetWiFiConnectionStatus(boolean isConnected) {
        wifiConnectionStatusFlag = true;
        wifiConnectionStatus = isConnected;
        if(MAFWebAppUtil.getInstance().webViewClientVisitor != null) {
            MAFWebAppUtil.getInstance().webViewClientVisitor.callWebJSInterface();
        }
    }

    private void processMapDeviceParams(final Context context, final JSONObject jsonObject)
            throws JSONException
    {
        FDL.d(TAG, "processMapDeviceParams");

        // Without "device_id" the stored preference keeps its old value; an empty string is stored
        // as it is.
        if (jsonObject.has("device_id"))
        {
            String deviceID = jsonObject.getString("device_id");
            meterSdkParams.putStringPref(context, "device_id", deviceID);
        }
    }

    /**
     * Expects data.app_config to be Base64 text of a JSON object that holds a string "body"; the
     * body is handed to TdcpCmdProcessor, and the result decides whether the config counts as
     * applied.
     */
    private void processAppConfigParam(final Context context, final JSONObject jsonObject)
            throws JSONException
    {
        FDL.d(TAG, "processAppConfigParam");

        if (jsonObject.has("app_config"))
        {
            String app_config = jsonObject.getString("app_config");

            byte[] data = Base64.decode(app_config);
            // new String(byte[]) decodes with the platform default charset; the decoded text is
            // logged in full.
            String decoded = new String(data);
            FDL.d(TAG, "Decoded: " + decoded);

            // If the decoded text is not a JSON object, the JSONException goes up through
            // processCommand and the UPDATE_WEB broadcast is skipped.
            JSONObject bodyJSONObject = new JSONObject(decoded);
            if (bodyJSONObject.has(BODY))
            {
                String body = bodyJSONObject.getString(BODY);
                boolean processResponse = TdcpCmdProcessor.getInstance().processResponse(context, new TdcpCmdProcessorVisitor(), body);
                // Only an accepted response sets appConfigProcessed; after that, initBridge stops
                // calling processAppConfig.
                if(processResponse){
                    meterSdkParams.putBoolPref(context, "appConfigProcessed", true);
                    FDL.d(TAG, SCHEDULE_PERMISSION_CHECK);

                    // The explicit Intent names PermissionCheckReceiver, so the permission check
                    // runs in that receiver in this app, right after the config is stored.
                    Intent permission_check_receiver = new Intent(context, PermissionCheckReceiver.class);
                    permission_check_receiver.setAction("com.torvetia.PERMISSION_CHECK_ACTION");
                    context.sendBroadcast(permission_check_receiver);
                }

                FDL.d(TAG, UPDATED_CONFIG_FROM_WEB + processResponse);
            }
        }
    }
    /**
     * Lint's MissingPermission check is suppressed for the Bluetooth adapter calls below.
     */
    @SuppressLint("MissingPermission")
    private void processRequestUserForPermission(final Context context, final JSONObject jsonObject)
            throws JSONException
    {
        FDL.d(TAG, "processRequestUserForPermission");

        if (jsonObject.has("permissionName"))
        {
            // The name is kept in the field before any check, so sending an empty permissionName
            // clears it; this lets a later selectedMeterID request notify the web side again.
            requestUserForPermission = jsonObject.getString("permissionName");
            if (!requestUserForPermission.isEmpty())
            {
                if ( requestUserForPermission.equals("bluetooth"))
                {
                    final Object bluetoothService = context.getSystemService(
                            Context.BLUETOOTH_SERVICE);
                    // If the system service is not a BluetoothManager, no Bluetooth action is
                    // taken, but the setUserActionForPermission step below still runs.
                    if (bluetoothService instanceof BluetoothManager) {
                        // With Bluetooth on, only API 31 (S) and above asks for the runtime
                        // Bluetooth permission; below S this case does nothing.
                        if (((BluetoothManager) bluetoothService).getAdapter().isEnabled()) {
                            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.S) {
                                final Intent IntentString = new Intent();
                                IntentString.setAction("com.torvetia.intent.REQUEST_BLUETOOTH_PERMISSION");
                                context.sendBroadcast(IntentString);
                            }
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // On S and above, with Bluetooth off, the enable prompt is shown only
                            // if the app already holds the Bluetooth permission; otherwise the
                            // permission is requested first.
                            if(permissionsUtility.isBluetoothAppGranted(context)){
                                context.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                            } else {
                                final Intent IntentString = new Intent();
                                IntentString.setAction("com.torvetia.intent.REQUEST_BLUETOOTH_PERMISSION");
                                context.sendBroadcast(IntentString);
                            }
                        } else {
                            // Below S, with the adapter off, the system enable prompt is opened
                            // right away.
                            context.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                        }
                    }
                } else if ( requestUserForPermission.equals("location") )
                {
                    boolean isLocationEnabled = permissionsUtility.isLocationServiceEnabled(context);
                    boolean isLocationPermissionEnabled = permissionsUtility.isLocationFullPermissionGranted(context);
                    // Location services are checked first: if they are off, the settings screen
                    // opens and the permission is not requested in this call. If they are on and
                    // full permission is granted, nothing is sent.
                    if (!isLocationEnabled)
                    {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                    else if(!isLocationPermissionEnabled)
                    {
                        final Intent IntentString = new Intent();
                        IntentString.setAction("com.torvetia.intent.REQUEST_LOCATION_PERMISSION");
                        context.sendBroadcast(IntentString);
                    }
                } else if ( requestUserForPermission.equals("pushNotification"))
                {
                    final Intent IntentString = new Intent();
                    IntentString.setAction("com.torvetia.intent.REQUEST_POST_NOTIFICATION_PERMISSION");
                    context.sendBroadcast(IntentString);
                } else if ( requestUserForPermission.equals("ignoreBatteryOptimization"))
                {
                    final Intent IntentString = new Intent();
                    IntentString.setAction("com.torvetia.intent.IGNORE_BATTERY_OPTIMIZATION_PERMISSION");
                    context.sendBroadcast(IntentString);
                }
                // This is true for any non-empty name, including names not matched above, so even
                // an unknown permission sets setUserActionForPermission and calls the visitor.
                if (!requestUserForPermission.isEmpty())
                {
                    setUserActionForPermission = true;
                    MAFWebAppUtil.getInstance().webViewClientVisitor.callWebJSInterface();
                }
            }
        }
    }

    /**
     * Saves the target meter's details as string preferences; only a non-empty selectedMeterID
     * triggers the device-list load, the web update, the Firebase event and the FIND_METER
     * heartbeat.
     */
    public void processRequestForFindAMeter(final Context context, final JSONObject jsonObject)
            throws JSONException
    {
        FDL.d(TAG, "processRequestForFindAMeter, jsonObject=" + jsonObject);

        if (jsonObject.has("deviceAddress"))
        {
            String deviceAddress = jsonObject.getString("deviceAddress");
            // An empty value is ignored rather than stored, so the previously saved deviceAddress
            // remains; the same rule applies to deviceKey and deviceKeyTime.
            if (!deviceAddress.isEmpty()) {
                meterSdkParams.putStringPref(context, "deviceAddress", deviceAddress);
            }
        }

        if (jsonObject.has("deviceKey"))
        {
            String deviceKey = jsonObject.getString("deviceKey");
            if (!deviceKey.isEmpty()) {
                meterSdkParams.putStringPref(context, "deviceKey", deviceKey);
            }
        }

        if (jsonObject.has("deviceKeyTime"))
        {
            String deviceKeyTime = jsonObject.getString("deviceKeyTime");
            if (!deviceKeyTime.isEmpty()) {
                meterSdkParams.putStringPref(context, "deviceKeyTime", deviceKeyTime);
            }
        }

        if (jsonObject.has("selectedMeterID"))
        {
            String selectedMeterId = jsonObject.getString("selectedMeterID");
            if (!selectedMeterId.isEmpty())
            {
                meterSdkParams.putStringPref(context, "selectedMeterID", selectedMeterId);
                // Fills the gateway's device list from the saved "deviceList" preference if it is
                // empty, before the visitor call and the events.
                loadDeviceListIfEmpty(context);
                // While a permission request name is still stored, the meter ID is saved and the
                // events are sent, but selectedFindAMeter is not changed and the visitor is not
                // called.
                if(requestUserForPermission.isEmpty()) {
                    selectedFindAMeter = selectedMeterId;
                    MAFWebAppUtil.getInstance().webViewClientVisitor.callWebJSInterface();
                }
                // household_id comes from setDeviceUser and defaults to an empty string, as
                // gatewayId does, so the event is logged even if neither has been saved.
                String household_id = meterSdkParams.getStringPref(context,"household_id", "");
                String gatewayId = meterSdkParams.getStringPref(context,"gatewayId", "");
                FirebaseEventsUtil.getInstance().logGatewayEvent(context, TAG, FIND_METER_REQUESTED, household_id, gatewayId, selectedMeterId, null);
                ITAMHeartbeatUtil.getInstance().sendITAMHeartbeat(context, ITAMHeartbeatUtil.EMMHeartbeatReason.FIND_METER);
            }
        }
    }

    /**
     * If the device list in the GatewayAdapter is empty, load it from preferences
     */
    private void loadDeviceListIfEmpty(Context context) {
        GatewayAdapter gatewayAdapter = GatewayAdapter.getInstanceBridge(context);
        // A list that already has entries is never reloaded or merged, so changes to the
        // preference have no effect until the list is empty.
        if (gatewayAdapter.deviceList.isEmpty()) {
            String deviceListString = meterSdkParams.getStringPref(context, "deviceList", "");
            List<GatewayActivity.MeshDevice> deviceList = new ArrayList<>();
            try {
                // With no saved list the default "" is not a valid JSONArray, so the constructor
                // throws, the error is logged and an empty list is added.
                JSONArray jsonArray = new JSONArray(deviceListString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    // A null deviceAddress or deviceKeyTime becomes 0; a missing deviceId or
                    // deviceKey, or a non-numeric address, throws and stops the loop at that
                    // element.
                    GatewayActivity.MeshDevice meshDevice = new GatewayActivity.MeshDevice(
                            object.getString("deviceId"),
                            object.isNull("deviceAddress") ? 0 : object.getInt("deviceAddress"),
                            object.getString("deviceKey"),
                            object.isNull("deviceKeyTime") ? 0 : object.getInt("deviceKeyTime"),
                            false);
                    deviceList.add(meshDevice);
                }
            } catch (JSONException e) {
                FDL.e(TAG, "Exception", e);
            }
            // Devices parsed before a failure are still added: if the third of three entries is
            // missing deviceKey, the first two reach the adapter.
            gatewayAdapter.deviceList.addAll(deviceList);
        }
    }

    /**
     * The given status string replaces selectedFindAMeter, which otherwise holds the selected
     * meter ID, and selectedFindAMeterStatus is always set to "found" whatever is passed.
     */
    public void sendFAMStatus(String status) {
        selectedFindAMeter = status;
        selectedFindAMeterStatus = "found";
        MAFWebAppUtil.getInstance().webViewClientVisitor.callWebJSInterface();
    }

    /**
     * Replaces the find-a-meter state and calls the visitor; the status and signal fields keep
     * their values.
     */
    public void sendFAMState(String state) {
        selectedFindAMeterState = state;
        MAFWebAppUtil.getInstance().webViewClientVisitor.callWebJSInterface();
    }

    /**
     * The value goes into selectedFindAMeterSingle; only that field changes before the visitor is
     * called.
     */
    public void sendFAMSignal(String signal) {
        selectedFindAMeterSingle = signal;
        MAFWebAppUtil.getInstance().webViewClientVisitor.callWebJSInterface();
    }

    /**
     * Unlike the BT scan callbacks, this sets only btConnectionStatus and leaves the
     * setBTConnectionStatus flag field as it is.
     */
    public void setBTConnectionStatus(Boolean connectionStatus) {
        btConnectionStatus = connectionStatus;
        MAFWebAppUtil.getInstance().webViewClientVisitor.callWebJSInterface();
    }

    public void processRequestSetDeviceUser(final Context context, final JSONObject jsonObject)
            throws JSONException
    {
        FDL.d(TAG, "processRequestSetDeviceUser");

        // This local variable hides the field of the same name, but both come from
        // MeterSdkParams.getInstance().
        MeterSdkParams meterSdkParams = MeterSdkParams.getInstance();

        // Each of username, panelistid and household_id is saved only when present and non-empty;
        // missing or empty keys leave the earlier values in place.
        if (jsonObject.has("username"))
        {
            String userName = jsonObject.getString("username");
            if (!userName.isEmpty()) {
                meterSdkParams.putStringPref(context, "username", userName);
            }
        }

        if (jsonObject.has("panelistid"))
        {
            String panelistid = jsonObject.getString("panelistid");
            if (!panelistid.isEmpty()) {
                meterSdkParams.putStringPref(context, "panelistid", panelistid);
            }
        }

        if (jsonObject.has("household_id"))
        {
            String household_id = jsonObject.getString("household_id");
            if (!household_id.isEmpty()) {
                meterSdkParams.putStringPref(context, "household_id", household_id);
            }
        }
    }

    public void processRequestSetOnBoarding(final Context context, final JSONObject jsonObject)
            throws JSONException
    {
        FDL.d(TAG, "processRequestSetOnBoarding");

        // Only the first key found, in the order bluetooth, location,
        // notifications_post_permission, ignoreBatteryOptimization, is handled:
        // {"location":"x","bluetooth":"y"} records only bluetooth.
        if(jsonObject.has("bluetooth")) {
            if(!jsonObject.getString("bluetooth").isEmpty()) {
                String service = Context.BLUETOOTH_SERVICE;
                final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(service);
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                // Below S, Bluetooth counts as enabled for onboarding no matter what state the
                // adapter is in; from S on, the adapter's current state is stored.
                if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
                    meterSdkParams.putBoolPref(context, "onBoardingServiceBluetooth", true);
                } else {
                    meterSdkParams.putBoolPref(context, "onBoardingServiceBluetooth", bluetoothAdapter.isEnabled());
                }
                meterSdkParams.putBoolPref(context, "onBoardingBluetooth", true);
            }
        } else if(jsonObject.has("location")) {
            if(!jsonObject.getString("location").isEmpty()) {
                meterSdkParams.putBoolPref(context, "onBoardingLocation", true);
            }
        }else if(jsonObject.has("notifications_post_permission")) {
            if(!jsonObject.getString("notifications_post_permission").isEmpty()) {
                meterSdkParams.putBoolPref(context, "notifications_post_permission", true);
            }
        }else if(jsonObject.has("ignoreBatteryOptimization")) {
            if(!jsonObject.getString("ignoreBatteryOptimization").isEmpty()) {
                meterSdkParams.putBoolPref(context, "onBoardingIgnoreBatteryOpt", true);
            }
        }
        // Runs even when no key matched or the value was empty, so every setOnboarding call asks
        // the web side to read the permission status again.
        getPermissionStatus = true;
        MAFWebAppUtil.getInstance().webViewClientVisitor.callWebJSInterface();
    }
}
