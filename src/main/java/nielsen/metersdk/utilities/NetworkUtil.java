package nielsen.metersdk.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.fdl.FDL;

/**
 * The headers that identify this device to the servers.
 */
public class NetworkUtil {
    private static final String TAG = "NMS:NetworkUtil";
    private static final NetworkUtil instance = new NetworkUtil();

    public static NetworkUtil getInstance() {
        return instance;
    }

    /**
     * Whether the active network reaches the internet.
     */
    public boolean isNetworkAvailable(ConnectivityManager connectivityManager) {
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Whether the device has a network that reaches the internet.
     */
    public boolean isConnected(Context context) {
        return isNetworkAvailable((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /**
     * The name of a TelephonyManager network type, "UNKNOWN" for one not listed.
     */
    public static String getNetworkTypeString(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
            case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
            case TelephonyManager.NETWORK_TYPE_CDMA: return "CDMA";
            case TelephonyManager.NETWORK_TYPE_EVDO_0: return "EVDO_0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A: return "EVDO_A";
            case TelephonyManager.NETWORK_TYPE_1xRTT: return "1xRTT";
            case TelephonyManager.NETWORK_TYPE_HSDPA: return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA: return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
            case TelephonyManager.NETWORK_TYPE_IDEN: return "IDEN";
            case TelephonyManager.NETWORK_TYPE_EVDO_B: return "EVDO_B";
            case TelephonyManager.NETWORK_TYPE_LTE: return "LTE";
            case TelephonyManager.NETWORK_TYPE_EHRPD: return "EHRPD";
            case TelephonyManager.NETWORK_TYPE_HSPAP: return "HSPAP";
            case TelephonyManager.NETWORK_TYPE_GSM: return "GSM";
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA: return "TD_SCDMA";
            case TelephonyManager.NETWORK_TYPE_IWLAN: return "IWLAN";
            case TelephonyManager.NETWORK_TYPE_NR: return "NR";
            default: return "UNKNOWN";
        }
    }

    public void addHeaderInfo(Context context, HttpURLConnection connection) {
        String hardwareId = Utility.getHardwareID(context);
        MeterSdkParams params = MeterSdkParams.getInstance();
        connection.setRequestProperty("x-odm-hardware-id", hardwareId);
        connection.setRequestProperty("x-odm-mobile-id", params.getStringPref(context, "mobile_id", hardwareId));
        connection.setRequestProperty("x-odm-panelist-id", params.getStringPref(context, "panelist_id", ""));
        connection.setRequestProperty("x-odm-country-code", LocaleUtils.getInstance().getCountryCode(context));
        String businessUnit = params.getStringPref(context, "x-odm-business-unit", MeterSdk.getBusinessUnit(context));
        if (businessUnit != null) {
            connection.setRequestProperty("x-odm-business-unit", businessUnit);
        }
        connection.setRequestProperty("x-odm-os", "Android OS " + Build.VERSION.RELEASE);
    }

    /**
     * The identifying headers and the access and refresher tokens.
     */
    public void addSecureHeaderInfo(Context context, HttpURLConnection connection, String accessToken) {
        addHeaderInfo(context, connection);
        connection.setRequestProperty("x-odm-authorization-token", accessToken);
        connection.setRequestProperty("x-odm-refresher-token", MeterSdkPreferences.getString(context, MeterSdkPreferences.PK_RT, ""));
    }

    /**
     * Logs the headers. Call it before the request is sent.
     */
    public void logRequestHeaders(HttpURLConnection connection) {
        StringBuilder sb = new StringBuilder("Request headers:");
        for (Map.Entry<String, List<String>> header : connection.getRequestProperties().entrySet()) {
            sb.append(' ').append(header.getKey()).append('=').append(header.getValue());
        }
        FDL.d(TAG, sb.toString());
    }

    public boolean isConnectionAvailable(Context context) {
        return isConnected(context);
    }

    /**
     * The server's address, or null when its name does not resolve.
     */
    public InetAddress lookupHost(URL url) {
        try {
            return InetAddress.getByName(url.getHost());
        } catch (UnknownHostException e) {
            FDL.e(TAG, "lookupHost " + url.getHost(), e);
            return null;
        }
    }

    /**
     * The device's make and model and the meter's version.
     */
    public void addDeviceInfoHeaders(Context context, HttpURLConnection connection) {
        connection.setRequestProperty("x-odm-manufacturer", Build.MANUFACTURER);
        connection.setRequestProperty("x-odm-model", Build.MODEL);
        connection.setRequestProperty("x-odm-meter-version", MeterSdkParams.getInstance().getStringPref(context, "meter_version", ""));
    }

    /**
     * The headers of a request that identifies no panelist yet: the device and its country.
     */
    public void addBasicHeaderInfo(Context context, HttpURLConnection connection) {
        connection.setRequestProperty("x-odm-hardware-id", Utility.getHardwareID(context));
        connection.setRequestProperty("x-odm-country-code", LocaleUtils.getInstance().getCountryCode(context));
        connection.setRequestProperty("x-odm-os", "Android OS " + Build.VERSION.RELEASE);
    }

    public void addConfigHeaderInfo(Context context, HttpURLConnection connection, String countryCode, String panelistId,
                                    String mobileId, String oldHardwareId, String newHardwareId, String os) {
        connection.setRequestProperty("x-odm-country-code", countryCode);
        connection.setRequestProperty("x-odm-panelist-id", panelistId);
        connection.setRequestProperty("x-odm-mobile-id", mobileId);
        connection.setRequestProperty("x-odm-old-hardware-id", oldHardwareId);
        connection.setRequestProperty("x-odm-hardware-id", newHardwareId);
        connection.setRequestProperty("x-odm-os", os);
    }

    public void addToken(Context context, HttpURLConnection connection, String accessToken) {
        connection.setRequestProperty("x-odm-authorization-token", accessToken);
    }

    public void addUpgradeHeaderInfo(HttpURLConnection connection, String businessUnit, String countryCallingCode,
                                     String panelistId, String oldHardwareId, String newHardwareId, String os,
                                     String revision, String buildNumber) {
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("x-odm-business-unit", businessUnit);
        connection.setRequestProperty("x-odm-country-calling-code", countryCallingCode);
        connection.setRequestProperty("x-odm-panelist-id", panelistId);
        connection.setRequestProperty("x-odm-old-hardware-id", oldHardwareId);
        connection.setRequestProperty("x-odm-hardware-id", newHardwareId);
        connection.setRequestProperty("x-odm-os", os);
        connection.setRequestProperty("x-odm-revision", revision);
        connection.setRequestProperty("x-odm-build-number", buildNumber);
    }

    /**
     * Logs the answer's headers. Call it once the answer has come.
     */
    public void logResponseHeaders(HttpURLConnection connection) {
        FDL.d(TAG, "Response headers: " + connection.getHeaderFields());
    }

    public void logResponseHeadersOnError(HttpURLConnection connection) {
        FDL.e(TAG, "Response headers: " + connection.getHeaderFields());
    }
}
