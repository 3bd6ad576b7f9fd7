/*
 * Builds the JSON payloads the meter sends. addMeterSdkCommandElement is the main entry point: it
 * wraps a device-info object and, for the heartbeat command only, a heartbeat object under
 * mNames.XML_TAG_TDCP. getJSONHeartbeatElement assembles the heartbeat from stored preferences,
 * emulator-detection results, the installer name, VPN state, runtime permissions, device info,
 * status, reason and find-meter state, each through a private add/get helper. Most add helpers
 * write into a JSONObject the caller supplies and do nothing when it is null. The class keeps no
 * data of its own beyond references to shared singletons, which are fetched once when the static
 * instance is built.
 */
package nielsen.metersdk.utilities;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.MeterStatus;
import nielsen.metersdk.Vpn;
import nielsen.metersdk.collector.MeterSdkCollector;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.localvpn.net.NetworkState;
import nielsen.metersdk.meters.DeviceInfoMeter;
import nielsen.metersdk.models.DeviceInfo;
import nielsen.metersdk.models.TelephonyConstants;
import nielsen.metersdk.utilities.emulator.EmulatorDetectionUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeterSdkJsonUtility {
    private final String LOG_TAG = "NMS:MeterSdkJsonUtility";
    /**
     * Created eagerly when the class loads, so every singleton captured by the field initializers
     * below is fetched at that moment.
     */
    private static MeterSdkJsonUtility instance = new MeterSdkJsonUtility();
    private final MeterSdkParams mParams = MeterSdkParams.getInstance();
    private final MeterSdkCommand mMeterSdkCommand = MeterSdkCommand.getInstance();
    private final MeterSdkNames mNames = MeterSdkNames.getInstance();
    private final CommonStrings commonStrings = CommonStrings.getInstance();
    private final EulaNames eulaNames = EulaNames.getInstance();
    private final LocaleUtils mLocaleUtils = LocaleUtils.getInstance();
    private final PermissionsUtility permissionsUtility = PermissionsUtility.getInstance();
    private final PackageManagerUtilBase packageManagerUtil = PackagerManagerUtilFactory.getInstance().get();

    public MeterSdkJsonUtility() {
    }

    public static MeterSdkJsonUtility getInstance() {
        return instance;
    }

    /**
     * Selects what getDeviceInfoElement returns: JSON gives a JSONObject, and CSV gives a
     * StringBuilder of key=value pairs.
     */
    public enum DEVINFO_CONTAINER_TYPE {JSON, CSV}

    /**
     * When DeviceInfoMeter yields no DeviceInfo, the element is null, and org.json's put with a
     * null value removes XML_TAG_DEVICE instead of adding it.
     */
    public void addJSONDeviceInfoElement(JSONObject jo, Context ctx, String packageName) throws JSONException {
        if (jo != null) {
            jo.put(mNames.XML_TAG_DEVICE, getDeviceInfoElement(ctx, DEVINFO_CONTAINER_TYPE.JSON, packageName));
        }
    }

    /**
     * The collector appends wrapper data to jo first; the country code is then written both here
     * at top level and again inside the heartbeat element.
     */
    public void addJSONHeartbeatElement(JSONObject jo, Context ctx, String packageName, boolean isTestMsg, String reason) throws JSONException {
        if (jo != null) {
            MeterSdkCollector.getInstance(ctx).appendWrapperDataForHeartbeat(jo, isTestMsg, reason);
            jo.put("x-odm-country-code", mLocaleUtils.getCountryCode(ctx));
            jo.put(mMeterSdkCommand.METER_COMMAND_HEARTBEAT, getJSONHeartbeatElement(ctx, packageName, reason));
        }
    }

    /**
     * Adds the runtime permission states under the runtime_permissions key.
     */
    private void addJSONRuntimePermissionElement(JSONObject jo, Context ctx) throws JSONException {
        if (jo != null) {
            jo.put(mNames.XML_TAG_RUNTIMEPERMISSIONS, getJSONRuntimePermissionElement(ctx));
        }
    }

    private void addJSONStatusMessageElement(JSONObject jo, Context ctx) throws JSONException {
        if (jo != null) {
            jo.put(mNames.XML_TAG_STATUSMSG, MeterStatus.getInstance().getJSONStatusMessageElement(ctx, false, false, false, false));
            jo.put(mNames.GW_HEALTH_BAD_TIMESTAMP, MeterSdkParams.getInstance().getStringPref(ctx, mNames.GW_HEALTH_BAD_TIMESTAMP));
            jo.put(mNames.GW_HEALTH_GOOD_TIMESTAMP, MeterSdkParams.getInstance().getStringPref(ctx, mNames.GW_HEALTH_GOOD_TIMESTAMP));
            // Only the health status falls back to "notStarted"; the two timestamps are written as
            // whatever getStringPref returns when unset.
            jo.put(mNames.GW_HEALTH_STATUS, MeterSdkParams.getInstance().getStringPref(ctx, mNames.GW_HEALTH_STATUS,"notStarted"));
        }
    }

    /**
     * Does nothing when reason is null, so neither REASON nor SENTFROM is written.
     */
    private void addJSONReasonMessageElement(JSONObject jo, Context ctx, String reason) throws JSONException {
        if (jo != null && reason != null) {
            jo.put(mNames.REASON, reason);
            String sentFromForeground = "Foreground";
            if (reason.equals(mNames.LOGIN) || reason.equals(mNames.APP_LAUNCH) || reason.equals(mNames.ACCEPT_EULA)
                    || reason.equals(mNames.VPN_PERMISSION) || reason.equals(mNames.NLS_PERMISSION) || reason.equals(mNames.APP_USAGE)
                    || reason.equals(mNames.EULA_ONE) || reason.equals(mNames.EULA_TWO) || reason.equals(mNames.DEVICE_SELECTION)) {
                //These reasons are always reported as sent from the foreground; others use the stored value.
                jo.put(mNames.SENTFROM, sentFromForeground);
            } else {
                // For any other reason, such as a background trigger, the sender location comes
                // from the SENTFROM preference.
                jo.put(mNames.SENTFROM, mParams.getStringPref(ctx, mNames.SENTFROM));
            }
        }
    }

    private void addJSONFindMeterMessageElement(JSONObject jo, Context ctx) throws JSONException {
        if (jo != null) {
            // Each stored value must be JSON object text; anything else makes new JSONObject
            // throw, which escapes through getJSONHeartbeatElement and drops the whole payload. An
            // empty list yields an empty array.
            List<String> params = mParams.getParamValues(ctx, mNames.FIND_METER);
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < params.size(); i++) {
                JSONObject obj = new JSONObject(params.get(i));
                jsonArray.put(obj);
            }
            jo.put(mNames.FIND_METER_STATE, jsonArray);
        }
    }

    /**
     * command must be non-null; a null command throws inside the try and is only logged. Only the
     * heartbeat command adds XML_TAG_CMD, so other commands carry device info alone. A heartbeat
     * therefore includes device info twice: here and inside the heartbeat element.
     */
    public void addMeterSdkCommandElement(JSONObject jo, Context ctx, String packageName, String command, String reason) {
        if (jo != null) {
            try {
                JSONObject tdcpObj = new JSONObject();
                JSONObject devObj = new JSONObject();
                addJSONDeviceInfoElement(devObj, ctx, packageName);
                tdcpObj.put(mNames.XML_TAG_DATAOBJECT, devObj);

                if (command.equals(mMeterSdkCommand.METER_COMMAND_HEARTBEAT)) {
                    JSONObject heartbeatJO = new JSONObject();
                    addJSONHeartbeatElement(heartbeatJO, ctx, packageName, false, reason);
                    tdcpObj.put(mNames.XML_TAG_CMD, heartbeatJO);
                }
                // tdcpObj is attached only as the last step, so any exception above leaves jo
                // untouched.
                jo.put(mNames.XML_TAG_TDCP, tdcpObj);
            } catch (Exception e) {
                FDL.e(LOG_TAG, "Exception", e);
            }
        }
    }

    private void addJSONVPNElement(Context ctx, JSONObject jo) throws JSONException {
        if (jo != null) {
            jo.put(mNames.XML_TAG_VPN, getJSONVPNElement(ctx));
        }
    }

    /**
     * Returns null when DeviceInfoMeter yields nothing or the container type is unknown, so
     * callers must accept a null element.
     */
    private Object getDeviceInfoElement(Context ctx, DEVINFO_CONTAINER_TYPE containerType, String packageName) throws JSONException {
        DeviceInfo di = DeviceInfoMeter.getInstance().retrieveDeviceInfo(ctx, packageName,false);

        if (di != null) {
            //Key-value pairs are collected in a map first, then written out as CSV or as a JSON object
            Map<String, String> keyValueMap = new HashMap<>();

            // Fields with a fallback become commonStrings.EMPTY when null. Fields stored raw, such
            // as msid and android_id, stay null and are skipped at output, so they are omitted
            // rather than written blank.
            keyValueMap.put("hardware_id", di.getHardwareId() != null ? di.getHardwareId() : commonStrings.EMPTY);
            keyValueMap.put("manufacturer", di.getManufacturer() != null ? di.getManufacturer() : commonStrings.EMPTY);
            keyValueMap.put("model", di.getModel() != null ? di.getModel() : commonStrings.EMPTY);
            // For example, an OS version of "13" is stored as "Android-OS-13".
            keyValueMap.put("os", di.getOsVersion() != null ? "Android-OS-" + di.getOsVersion() : commonStrings.EMPTY);
            keyValueMap.put("msid", di.getSubscriberId());
            keyValueMap.put("meter_version", di.getMeterVersion() != null ? di.getMeterVersion() : commonStrings.EMPTY);
            keyValueMap.put("panelist_id", di.getPanelistId() != null ? di.getPanelistId() : commonStrings.EMPTY);

            String businessUnit = MeterSdk.getBusinessUnit(ctx);
            // Only when the business unit equals "iTAM" are the two IDs added, and missing values
            // are sent as "-999" rather than empty.
            if ("iTAM".equals(businessUnit)) {
                keyValueMap.put("device_id", di.getItamDeviceId() != null ? di.getItamDeviceId() : "-999");
                keyValueMap.put("household_id", di.getItamHouseholdId() != null ? di.getItamHouseholdId() : "-999");
            }

            keyValueMap.put("locale", di.getCountry() != null ? di.getCountry() : commonStrings.EMPTY);
            keyValueMap.put("android_id", di.getAndroidId());
            keyValueMap.put("serial_number", di.getSerialNumber());
            keyValueMap.put("mobile_id", di.getMobileId());
            keyValueMap.put("web_id", di.getWebId());
            keyValueMap.put("build_number", di.getBuildNumber());
            keyValueMap.put("build_time", di.getBuildTime());

            // Booleans are stored as the strings "true" and "false", because the map holds String
            // values only.
            keyValueMap.put("is_rooted", String.valueOf(di.getIsRooted()));
            keyValueMap.put("are_notifications_enabled", String.valueOf(mParams.getBoolPref(ctx, mNames.ARE_NOTIFICATIONS_ENABLED, false)));

            // HashMap iteration order is unspecified, so key order in both the CSV and the JSON
            // output can vary between runs.
            switch (containerType) {
                case CSV:
                    // The network operator name is added only to the CSV form, never to the JSON
                    // form.
                    keyValueMap.put("network_operator_name", di.getNetworkOperatorName());
                    StringBuilder csvData = new StringBuilder();
                    for (Map.Entry<String, String> entry : keyValueMap.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        if (value != null) { // Note the check for null
                            csvData.append(key).append('=').append(value).append(',');
                        }
                    }
                    // Removes the trailing comma left by the loop; for example,
                    // "model=X,os=Android-OS-13," becomes "model=X,os=Android-OS-13".
                    csvData.deleteCharAt(csvData.length() - 1);
                    return csvData;
                case JSON:
                    JSONObject jsonObject = new JSONObject();
                    for (Map.Entry<String, String> entry : keyValueMap.entrySet()) {
                        String key = entry.getKey();
                        String value = entry.getValue();
                        if (value != null) { // Note the check for null
                            jsonObject.put(key, value);
                        }
                    }
                    return jsonObject;
                default:
                    FDL.e(LOG_TAG, "getDeviceInfo: Unknown devinfo container type specified");
                    return null;
            }
        }
        return null;
    }

    private JSONObject getJSONHeartbeatElement(Context ctx, String packageName, String reason) throws JSONException {
        JSONObject jo = new JSONObject();
        // Meter state, EULA status and EULA version are copied unchanged from preferences written
        // elsewhere.
        String tempData = mParams.getStringPref(ctx, mNames.METER_STATE_OUTPUT_STRING);
        jo.put(mNames.XML_TAG_METERSTATE, tempData);
        jo.put(mNames.XML_TAG_USAGESTATUS, permissionsUtility.getUsageAccessString(ctx));
        tempData = mParams.getStringPref(ctx, "eula.full.status");
        String eulaVersion = mParams.getStringPref(ctx, "eula.version");
        jo.put(mNames.XML_TAG_EULASTATUS, tempData);
        jo.put(mNames.XML_TAG_EULAVERSION, eulaVersion);

        JSONArray emulatorArray = EmulatorDetectionUtils.getInstance().detectEmulator(ctx);
        // With no detections, the emulator field is the string "0" and the detail array is left
        // out.
        if (emulatorArray.length() == 0) {
            jo.put(mNames.XML_TAG_EMULATOR, "0");
        } else {
            // The score is read from the last array entry only. For example, if three entries end
            // with one whose TOTAL_SCORE is 7, the field becomes the int 7. If that entry has no
            // score, the field is the string "0", yet the full array is still attached.
            JSONObject emulatorJo = emulatorArray.getJSONObject(emulatorArray.length() - 1);
            if (emulatorJo.has(mNames.TOTAL_SCORE)) {
                jo.put(mNames.XML_TAG_EMULATOR, emulatorJo.getInt(mNames.TOTAL_SCORE));
            } else {
                jo.put(mNames.XML_TAG_EMULATOR, "0");
            }
            jo.put(mNames.XML_TAG_EMULATOR_JSON, emulatorArray);
        }

        // The three verdicts default to commonStrings.EMPTY when they have not been stored.
        jo.put(mNames.VERDICT_APP_LICENSING, mParams.getStringPref(ctx, mNames.VERDICT_APP_LICENSING, commonStrings.EMPTY));
        jo.put(mNames.VERDICT_APP_RECOGNITION, mParams.getStringPref(ctx, mNames.VERDICT_APP_RECOGNITION, commonStrings.EMPTY));
        jo.put(mNames.VERDICT_DEVICE_RECOGNITION, mParams.getStringPref(ctx, mNames.VERDICT_DEVICE_RECOGNITION, commonStrings.EMPTY));
        tempData = packageManagerUtil.getInstallerPackageName(ctx, packageName);
        // A missing installer package is sent as commonStrings.NULL, so the key is always present.
        if (tempData == null) {
            tempData = commonStrings.NULL;
        }
        jo.put(mNames.INSTALLER_PACKAGE_NAME, tempData);
        addJSONVPNElement(ctx, jo);

        addJSONRuntimePermissionElement(jo, ctx);
        JSONObject devObj = new JSONObject();
        addJSONDeviceInfoElement(devObj, ctx, packageName);
        jo.put(mNames.XML_TAG_DATAOBJECT, devObj);
        addJSONStatusMessageElement(jo, ctx);
        // Reason handling also decides SENTFROM, so the reason passed in affects two keys.
        addJSONReasonMessageElement(jo, ctx, reason);
        addJSONFindMeterMessageElement(jo, ctx);
        // Missing values default to an empty gateway ID and to "logged_out".
        jo.put(mNames.GATEWAY_ID, mParams.getStringPref(ctx, mNames.GATEWAY_ID, ""));
        jo.put(mNames.APP_LOGIN_STATE, mParams.getStringPref(ctx, mNames.APP_LOGIN_STATE, "logged_out"));
        jo.put("x-odm-country-code", mLocaleUtils.getCountryCode(ctx));
        jo.put("x-odm-country-code", mLocaleUtils.getCountryCode(ctx));
        return jo;
    }

    /**
     * Returns json with the runtime permission and related service states
     */
    private JSONObject getJSONRuntimePermissionElement
    (Context ctx) throws JSONException {
        JSONObject jo = new JSONObject();
        // Permission checks are encoded as 1 or 0, while the Bluetooth service is encoded as "on"
        // or "off".
        jo.put(mNames.PHONE_PERMISSION, permissionsUtility.isPhonePermissionOn(ctx) ? 1 : 0);
        jo.put(mNames.APP_USAGE_ACCESS, permissionsUtility.isAppUsageAccess(ctx) ? 1 : 0);
        jo.put(mNames.APP_USAGE_PERMITTED, permissionsUtility.isAppUsagePermitted(ctx) ? 1 : 0);
        jo.put(mNames.BLUETOOTH_SERVICE, permissionsUtility.isBluetoothEnabled(ctx) ? "on" : "off");
        // Android 12 (API 31) introduced the runtime Bluetooth permissions; on older versions the
        // field is sent as "na".
        if (Build.VERSION.SDK_INT >= 31) {
            jo.put(mNames.BLUETOOTH_PERMISSION, permissionsUtility.getBluetoothAppString(ctx));
        } else {
            jo.put(mNames.BLUETOOTH_PERMISSION, "na");
        }
        jo.put(mNames.LOCATION_PERMISSION, permissionsUtility.getLocationPermission(ctx, mNames));
        jo.put(mNames.LOCATION_SERVICE, permissionsUtility.getLocationService(ctx, mNames));
        jo.put(mNames.LOCATION_ACCURACY, permissionsUtility.getLocationAccuracyPermission(ctx, mNames));
        jo.put(mNames.NOTIFICATIONS_PERMISSION, permissionsUtility.getNotificationsPermissionJson(ctx, mNames));
        jo.put(mNames.IGNORE_BATTERY_OPTIMIZATION, permissionsUtility.ignoreBatteryOpt(ctx));
        // The listener service's class name serves both as the JSON key and as the argument to the
        // enablement check.
        jo.put("nielsen.metersdk.meters.media.session.MeterNotificationListenerService", permissionsUtility.isNotificationListenerServiceEnabled(ctx, "nielsen.metersdk.meters.media.session.MeterNotificationListenerService") ? 1 : 0);

        XiaomiUtil xiaomiUtil = XiaomiUtil.getInstance();
        // The auto-start key appears only when xiaomiUtil's device check passes; on other devices
        // the key is absent.
        if (xiaomiUtil.isXiaomi()) {
            jo.put("miui.intent.action.OP_AUTO_START", xiaomiUtil.getApplicationAutoStart(ctx));
        }
        return jo;
    }

    /**
     * Returns JSON with the VPN connection state, the VPN type and, when not connected, why it is disabled
     */
    private JSONObject getJSONVPNElement(Context ctx) throws JSONException {
        JSONObject jo = new JSONObject();
        // Read outside the try. If it is null, the first use at isConnected throws inside the try,
        // and the catch reports connected as 0.
        Vpn.Status vpnStatus = MeterSdk.getVpnStatus();

        try {
            jo.put(mNames.XML_TAG_CONNECTED, vpnStatus.isConnected() ? 1 : 0);
            // When the vpn_type preference is unset or "legacy_vpn", the vpn_class preference is
            // reported; any other value reports vpn_dns_class.
            if (Utility.getStringPreference(ctx, "vpn_type", "legacy_vpn").equals("legacy_vpn")) {
                jo.put(mNames.XML_TAG_VPN_TYPE, mParams.getStringPref(ctx, "vpn_class"));
            } else {
                jo.put(mNames.XML_TAG_VPN_TYPE, mParams.getStringPref(ctx, "vpn_dns_class"));
            }

            // A disabled reason is written only while disconnected, with proxy taking precedence.
            // An unknown network state gives "default", and an enabled network state adds no
            // disabled key at all.
            if (!vpnStatus.isConnected()) {
                if (vpnStatus.isProxyEnabled()) {
                    jo.put(mNames.XML_TAG_DISABLED, mNames.VPN_PROXY);
                } else {
                    NetworkState ns = vpnStatus.getCurrentNetworkState();
                    if (ns == NetworkState.UNKNOWN_NETWORK_STATE) {
                        jo.put(mNames.XML_TAG_DISABLED, "default");
                    } else if (!ns.isEnabled()) {
                        jo.put(mNames.XML_TAG_DISABLED, mNames.VPN_CONFIG);
                        jo.put(mNames.INTERFACE_NAME, ns.name);
                        jo.put(mNames.TYPE_NAME, ns.typeName);
                        // Index 0 of each array holds the IPv4 value and index 1 holds the IPv6
                        // value.
                        jo.put("vpn_status_ipv4_enabled", ns.isIPvXEnabledArray[0]);
                        jo.put("vpn_status_ipv6_enabled", ns.isIPvXEnabledArray[1]);
                        jo.put(mNames.IPV4_ip, ns.isIPvXAddressArray[0]);
                        jo.put(mNames.IPV6_ip, ns.isIPvXAddressArray[1]);
                        jo.put(mNames.IPV4_route, ns.isIPvXRouteArray[0]);
                        jo.put(mNames.IPV6_route, ns.isIPvXRouteArray[1]);
                        jo.put(mNames.IPV4_dns, ns.isIPvXDnsArray[0]);
                        jo.put(mNames.IPV6_dns, ns.isIPvXDnsArray[1]);

                        jo.put(mNames.DEVICE_NOT_EXCLUDED, ns.isDeviceNotExcluded);
                        jo.put(mNames.REQUIRES_RESTART, ns.isRestartRequired);
                        jo.put(mNames.PRIVATE_DNS, ns.isPrivateDnsActive);
                    }
                }
            }
        } catch (Exception e) {
            // Overwrites the connected flag with 0 after any failure; keys already put before the
            // failure stay in jo.
            jo.put(mNames.XML_TAG_CONNECTED, 0); //false
        }
        return jo;
    }
}
