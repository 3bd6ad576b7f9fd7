package nielsen.metersdk.utilities;

import android.content.Context;
import android.os.Build;

import java.net.HttpURLConnection;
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
}
