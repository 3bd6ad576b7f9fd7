/*
 * Reports the device's current network link and Wi-Fi state. getNetworkDetails builds a string map
 * with the keys apn, sub_type, network_interface, network_type, sim_id and operator_name. It draws
 * on ConnectivityManager, TelephonyManager, subscription data and DualSimDetails, and Wi-Fi wins
 * over mobile. The smaller Wi-Fi methods query WifiManager directly. The context and the two SIM
 * operator names read in the constructor are shared by these methods, and caught exceptions are
 * logged through FDL and end as missing keys or fallback values instead of being thrown.
 */
package nielsen.metersdk.models;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.SubscriptionInfo;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import nielsen.metersdk.dualsim.DualSimDetails;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.localvpn.net.NetworkTracker;
import nielsen.metersdk.utilities.BooleanUtil;
import nielsen.metersdk.utilities.CommonStrings;
import nielsen.metersdk.utilities.ExceptionUtil;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.NetworkUtil;
import nielsen.metersdk.utilities.PermissionsUtility;
import nielsen.metersdk.utilities.SimUtils;

public class ConnectivityInfo {
    private static final String TAG = "NMS:ConnectivityInfo";
    private final CommonStrings commonStrings = CommonStrings.getInstance();
    private final PermissionsUtility permissionsUtility = PermissionsUtility.getInstance();
    private final BooleanUtil booleanUtil = BooleanUtil.getInstance();
    private final NetworkUtil networkUtil = NetworkUtil.getInstance();
    private final NetworkTracker networkTracker = NetworkTracker.getInstance();
    /**
     * Operator names for SIM slots 0 and 1, read from preferences at construction. They are used
     * when no network is available or when the SIM is picked through DualSimDetails.
     */
    private String operator1;
    private String operator2;
    private static final String NOT_APPLICABLE = "NA";
    private static final String SIM_ID_CAMEL = "simId";
    private static final String SIM_ID_COLON = "simId:";
    private static final String COMMA = ",";
    private static final String WWW = "www";
    private static final String QUOTE = "\"";
    private static final String UNKNOWN = "UNKNOWN";
    private static final String IS_HIDDEN = "is hidden";

    /**
     * The system-service lookups in every method except isWifiConnected use this context;
     * isWifiConnected takes its own.
     */
    Context mContext;

    public ConnectivityInfo(Context context) {
        // mContext is assigned first, so it is set even when a preference read throws. In that
        // case the error is logged and the operator names stay null.
        try {
            mContext = context;
            MeterSdkParams meterSdkParams = MeterSdkParams.getInstance();
            operator1 = meterSdkParams.getStringPref(context, "sim_operator_1");
            operator2 = meterSdkParams.getStringPref(context, "sim_operator_2");
        } catch (Exception e) {
            Objects.requireNonNull(ExceptionUtil.getInstance());
            FDL.e(TAG, "Exception", e);
        }
    }

    public HashMap<String, String> getNetworkDetails() {

        HashMap<String, String> map = new HashMap<>();
        try {
            final ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            // With no usable network the map still gets fixed placeholders: sim_id 0, NA for apn,
            // sub_type and network_interface, and the slot-0 operator name. network_type is left
            // out.
            if (!networkUtil.isNetworkAvailable(connectivityManager)) {
                Objects.requireNonNull(BooleanUtil.getInstance());
                map.put("sim_id", Integer.toString(0));
                map.put("apn", NOT_APPLICABLE);
                map.put("sub_type", NOT_APPLICABLE);
                map.put("operator_name", operator1);
                map.put("network_interface", NOT_APPLICABLE);
            } else {     // Parse out the relevant data from the Network Info
                NetworkInfo mbMobile = null;
                NetworkInfo mbWifi = null;
                // isConnectedMobile is assigned in both the try and the catch. isConnectedWiFi
                // starts false and stays false if its lookup throws.
                boolean isConnectedMobile;
                boolean isConnectedWiFi = false;

                try { // Look for Mobile
                    mbMobile = networkTracker.getNetworkInfo(connectivityManager, ConnectivityManager.TYPE_MOBILE);
                    isConnectedMobile = mbMobile != null && mbMobile.isConnectedOrConnecting();

                } catch (Exception e) {
                    Objects.requireNonNull(ExceptionUtil.getInstance());
                    FDL.e(TAG, "Exception", e);
                    isConnectedMobile = false;
                }

                try { // Look for Wi-Fi, and it takes priority over mobile
                    mbWifi = networkTracker.getNetworkInfo(connectivityManager, ConnectivityManager.TYPE_WIFI);
                    isConnectedWiFi = mbWifi != null && mbWifi.isConnectedOrConnecting();

                } catch (Exception e) {
                    Objects.requireNonNull(ExceptionUtil.getInstance());
                    FDL.e(TAG, "Exception", e);
                }

                try {
                    // When both links are up only this Wi-Fi branch runs, so sim_id and
                    // operator_name are not filled here.
                    if (isConnectedWiFi) {
                        if (mbWifi != null) {
                            String apn = mbWifi.getExtraInfo();

                            // Quotes are stripped, e.g. "HomeNet" becomes HomeNet. A null extra
                            // info is stored as a null apn.
                            if (apn != null && apn.contains(QUOTE)) {
                                Objects.requireNonNull(commonStrings);
                                apn = apn.replace(QUOTE, "");
                            } else {
                                FDL.w(TAG, "apn");
                            }

                            map.put("apn", apn);

                            // A type name of UNKNOWN, in any case, is reported as WIFI.
                            if (mbWifi.getTypeName().equalsIgnoreCase(UNKNOWN)) {
                                map.put("sub_type", "WIFI");
                            } else {
                                map.put("sub_type", mbWifi.getTypeName());
                            }

                            map.put("network_interface", "WIFI");
                            map.put("network_type", Integer.toString(mbWifi.getType()));
                        } else {
                            FDL.w(TAG, "WiFi");
                        }
                    } else if (isConnectedMobile) {
                        // The mobile APN is stored as reported, without quote stripping.
                        map.put("apn", mbMobile.getExtraInfo());

                        String networkType = NetworkUtil.getNetworkTypeString(mbMobile.getSubtype()); // can return UNKNOWN
                        String networkInterface = mbMobile.getSubtypeName();

                        // When the subtype code maps to UNKNOWN, the raw subtype name is used as
                        // networkType instead.
                        if (networkType.equalsIgnoreCase(UNKNOWN)) {
                            networkType = mbMobile.getSubtypeName();
                        }

                        // slotId defaults to NA. simId gets the slot parsed from the NetworkInfo
                        // text, or -1 when that text has no simId.
                        String slotId = NOT_APPLICABLE;
                        int simId;
                        try {
                            String strNetworkInfo = mbMobile.toString();

                            if (strNetworkInfo.contains(SIM_ID_CAMEL)) {
                                // The 6 skips the length of "simId:". For example, text ending
                                // "simId: 1, extra" gives " 1, extra", which is cut at the comma
                                // to " 1" and trimmed to 1. A non-numeric value throws into the
                                // catch below, leaving sim_id unset.
                                int index = strNetworkInfo.indexOf(SIM_ID_COLON) + 6;
                                slotId = strNetworkInfo.substring(index, strNetworkInfo.length());
                                if (slotId.contains(COMMA)) {
                                    index = slotId.indexOf(COMMA);
                                    slotId = slotId.substring(0, index);
                                }
                                simId = Integer.parseInt(slotId.trim());
                            } else {
                                simId = -1;
                            }

                            // With READ_PHONE_STATE granted, per-subscription TelephonyManagers
                            // are queried. Without it, the default TelephonyManager or
                            // DualSimDetails is used.
                            if (permissionsUtility.isPermissionGranted(mContext, Manifest.permission.READ_PHONE_STATE)) {
                                // With no parsed slot, subscriptions are scanned in list order.
                                // The first whose data state is DATA_CONNECTED supplies sim_id
                                // (its slot index), operator_name and networkInterface. If none is
                                // connected these stay unset.
                                if (simId == -1) {
                                    List<SubscriptionInfo> subscriptionList = SimUtils.getInstance(mContext).getSubscriptionList();
                                    for (int i = 0; i < subscriptionList.size(); i++) {
                                        TelephonyManager telephonyManager = SimUtils.getInstance(mContext).getTelephonyManager(subscriptionList.get(i).getSubscriptionId());
                                        if (telephonyManager != null && telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED) {
                                            map.put("sim_id", String.valueOf(subscriptionList.get(i).getSimSlotIndex()));
                                            map.put("operator_name", telephonyManager.getSimOperatorName());
                                            networkInterface = NetworkUtil.getNetworkTypeString(telephonyManager.getNetworkType());
                                            break;
                                        }
                                    }
                                } else {
                                    // A parsed slot is used directly. Its data must be
                                    // DATA_CONNECTED, or sim_id and operator_name stay unset.
                                    TelephonyManager telephonyManager = SimUtils.getInstance(mContext).getTelephonyManager(simId);
                                    if (telephonyManager != null && telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED) {
                                        map.put("sim_id", String.valueOf(simId));
                                        map.put("operator_name", telephonyManager.getSimOperatorName());
                                        networkInterface = NetworkUtil.getNetworkTypeString(telephonyManager.getNetworkType());
                                    }

                                }
                            } else {
                                final TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

                                if (null != telephonyManager) {
                                    if (telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED) {
                                        // Without the permission, sim_id is the parsed value,
                                        // which is -1 when the NetworkInfo text had no simId.
                                        map.put("sim_id", String.valueOf(simId));
                                        map.put("operator_name", telephonyManager.getSimOperatorName());
                                        networkInterface = NetworkUtil.getNetworkTypeString(telephonyManager.getNetworkType());
                                    }

                                } else {
                                    // Fallback when no default TelephonyManager is returned. Slot
                                    // 0 is chosen if it reports a non-empty, non-UNKNOWN type or
                                    // was the parsed slot; otherwise slot 1 is tested the same
                                    // way. The stored operator names supply operator_name.
                                    DualSimDetails dualSimDetails = new DualSimDetails(mContext);
                                    if (!dualSimDetails.getNetworkTypeFromSlot(0).equalsIgnoreCase("") && !dualSimDetails.getNetworkTypeFromSlot(0).equalsIgnoreCase(UNKNOWN) || simId == 0) {
                                        Objects.requireNonNull(booleanUtil);
                                        map.put("sim_id", "0");
                                        map.put("operator_name", operator1);

                                        // Only UNKNOWN values are replaced with the slot's type;
                                        // values already known are kept.
                                        if (networkType.equalsIgnoreCase(UNKNOWN)) {
                                            networkType = dualSimDetails.getNetworkTypeFromSlot(0);
                                        }

                                        if (networkInterface.equalsIgnoreCase(UNKNOWN)) {
                                            networkInterface = dualSimDetails.getNetworkTypeFromSlot(0);
                                        }
                                    } else if (!dualSimDetails.getNetworkTypeFromSlot(1).equalsIgnoreCase("") && !dualSimDetails.getNetworkTypeFromSlot(1).equalsIgnoreCase(UNKNOWN) || simId == 1) {
                                        Objects.requireNonNull(booleanUtil);
                                        map.put("sim_id", "1");
                                        map.put("operator_name", operator2);

                                        if (networkType.equalsIgnoreCase(UNKNOWN)) {
                                            networkType = dualSimDetails.getNetworkTypeFromSlot(1);
                                        }

                                        if (networkInterface.equalsIgnoreCase(UNKNOWN)) {
                                            networkInterface = dualSimDetails.getNetworkTypeFromSlot(1);
                                        }
                                    }
                                }
                            }

                        } catch (Exception e) {
                            Objects.requireNonNull(ExceptionUtil.getInstance());
                            // A failure in the SIM lookup is only logged as a warning, and
                            // sub_type, network_interface and network_type below are still written
                            // from what was gathered.
                            FDL.w(TAG, "Exception", e);
                        }

                        // sub_type takes the interface name, e.g. LTE, but falls back to
                        // networkType when that name is UNKNOWN or WIFI. network_interface
                        // receives networkType.
                        map.put("sub_type", (networkInterface.equalsIgnoreCase(UNKNOWN)
                                || networkInterface.equalsIgnoreCase("WIFI"))
                                ? networkType : networkInterface);

                        map.put("network_interface", networkType);
                        map.put("network_type", Integer.toString(mbMobile.getType()));
                    }
                } catch (Exception e) {
                    Objects.requireNonNull(ExceptionUtil.getInstance());
                    FDL.e(TAG, "Exception", e);
                    // A failure while filling the map returns it as it stands and skips the www
                    // rewrite below.
                    return map;
                }
            }

            // A bare "www" APN gets the operator name appended
            String apnMeta = map.get("apn");

            // The match ignores case. For example, WWW with operator_name Op becomes wwwOp, with
            // the prefix written in lower case.
            if (apnMeta != null && apnMeta.equalsIgnoreCase(WWW)) {
                apnMeta = WWW + map.get("operator_name");
                map.put("apn", apnMeta);
            }

        } catch (Exception e) {
            Objects.requireNonNull(ExceptionUtil.getInstance());
            FDL.e(TAG, "Exception", e);
        }

        return map;
    }

    public boolean isWifiEnabled() {
        int wifiState = getWifiState();
        // ENABLING counts as enabled. WIFI_STATE_UNKNOWN, returned when there is no WifiManager,
        // counts as disabled.
        return wifiState == WifiManager.WIFI_STATE_ENABLING || wifiState == WifiManager.WIFI_STATE_ENABLED;
    }

    /**
     * Uses the caller's context and requires a fully connected Wi-Fi link, unlike
     * getNetworkDetails, which also accepts a link that is still connecting.
     */
    public boolean isWifiConnected(Context context){
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = networkTracker.getNetworkInfo(cm, ConnectivityManager.TYPE_WIFI);

        return info != null && info.isConnected();
    }

    public int getWifiRssi() {
        final WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();

        // Returns -1 when there is no WifiManager or no connection info; getWifiLinkSpeed uses the
        // same fallback.
        return wifiInfo == null ? -1 : wifiInfo.getRssi();
    }

    public int getWifiLinkSpeed() {
        final WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();

        return wifiInfo == null ? -1 : wifiInfo.getLinkSpeed();
    }

    /**
     * Returns an empty string when the manager, the connection info or the SSID is missing. A
     * hidden network gives the fixed text is hidden; otherwise the SSID is returned exactly as
     * WifiInfo reports it.
     */
    public String getWifiSsid() {
        String ssidString;
        final WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiManager == null) {
            Objects.requireNonNull(commonStrings);
            return "";
        } else {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            if (wifiInfo == null) {
                Objects.requireNonNull(commonStrings);
                return "";
            } else {
                ssidString = wifiInfo.getSSID();

                if (ssidString == null) {
                    Objects.requireNonNull(commonStrings);
                    return "";
                } else {
                    if (wifiInfo.getHiddenSSID()) {
                        ssidString = IS_HIDDEN;
                    }

                    return ssidString;
                }
            }
        }
    }

    /**
     * Used by isWifiEnabled; a missing WifiManager yields WIFI_STATE_UNKNOWN.
     */
    private int getWifiState(){
        final WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        return wifiManager == null ? WifiManager.WIFI_STATE_UNKNOWN : wifiManager.getWifiState();
    }
}
