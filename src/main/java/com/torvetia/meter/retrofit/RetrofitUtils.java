/*
 * Builds the map of HTTP headers for meter API calls from SDK preferences, locale, the stored
 * device info row and build data. Because HashMap.put replaces an existing key, the explicit puts
 * at the end override any value that the token block or the device details loop set for the same
 * key. The device details loop depends on MeterSdkConstants.DEVICE_DETAILS lining up with the
 * values array by position.
 */
package com.torvetia.meter.retrofit;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.db.DbAdapter;
import nielsen.metersdk.models.DeviceInfo;
import nielsen.metersdk.networkops.WebserviceConstants;
import nielsen.metersdk.utilities.LocaleUtils;
import nielsen.metersdk.utilities.MeterSdkConstants;
import nielsen.metersdk.utilities.MeterSdkParams;
import nielsen.metersdk.utilities.MeterSdkPreferences;
import nielsen.metersdk.utilities.TokenUtil;
import nielsen.metersdk.utilities.Utility;

public class RetrofitUtils {

    private static final String X_DASH_ODM_DASH = "x-odm-";

    public static Map<String, String> getHeaders(Context context) {
        Map<String, String> customHeaders = new HashMap<>();
        customHeaders.put("Content-Type", "application/json");

        // An empty string is the default here, and this is the panelist id sent in the final
        // x-odm-panelist-id header.
        String panelistId = MeterSdkParams.getInstance().getStringPref(context, "panelist_id", "");
        String countryCode = LocaleUtils.getInstance().getCountryCode(context);
        String hardwareId = Utility.getHardwareID(context);
        String businessUnit = MeterSdk.getBusinessUnit(context);

        // Falls back to the hardware id when no mobile id has been stored.
        String mobileId = MeterSdkParams.getInstance()
                .getStringPref(context, "mobile_id", hardwareId);
        String osVersion = Build.VERSION.RELEASE;
        String meterVersionNumber = MeterSdkParams.getInstance().getStringPref(context, "meter_version");

        String authorizationToken = TokenUtil.getInstance().getAccessTokenString(context);
        // Token headers are added only when an access token exists; the refresh token defaults to
        // an empty string.
        if (authorizationToken != null) {
            String selectedCountry = LocaleUtils.getInstance().getCountryCode(context);

            customHeaders.put("x-odm-authorization-token", authorizationToken);
            customHeaders.put("x-odm-refresher-token",
                    MeterSdkPreferences.getString(context, "prefKey_refreshToken", ""));
            // The later put of countryCode near the end replaces this value with one read from the
            // same LocaleUtils call.
            customHeaders.put("x-odm-country-code", selectedCountry);

        }

        DeviceInfo deviceInfo = DbAdapter.getDbAdapter(context).getDeviceInfoEntries();
        String mPanelistId = MeterSdkParams.getInstance().getStringPref(context, "panelist_id");
        // Each position matches the same index in DEVICE_DETAILS. Two slots are empty strings, and
        // the meter version falls back to the stored preference when the device info row has none.
        String[] values = {deviceInfo.getHardwareId(), deviceInfo.getManufacturer(),
                deviceInfo.getModel(), deviceInfo.getOs(),
                "", deviceInfo.getMeterVersion() != null ? deviceInfo.getMeterVersion() : meterVersionNumber,
                mPanelistId, "",
                deviceInfo.getCountry(), deviceInfo.getAndroidId(), Build.SERIAL, deviceInfo.getMobileId()};

        // The fixed count of 12 needs both arrays to have at least 12 entries, or an
        // ArrayIndexOutOfBoundsException is thrown. Each detail is put twice: once with
        // underscores turned into hyphens and once as is. For example, a name "hardware_id" gives
        // both "x-odm-hardware-id" and "x-odm-hardware_id". A name with no underscore gives one
        // key, written twice.
        for (int i = 0; i < 12; i++) {
            customHeaders.put((X_DASH_ODM_DASH + MeterSdkConstants.DEVICE_DETAILS[i]).replace('_', '-'), values[i]);
            customHeaders.put(X_DASH_ODM_DASH + MeterSdkConstants.DEVICE_DETAILS[i], values[i]);
        }

        // Uses a stored preference under the header's own name when present, otherwise the SDK
        // business unit.
        String ssoBusinessUnit = MeterSdkParams.getInstance().getStringPref(context, "x-odm-business-unit", MeterSdk.getBusinessUnit(context));
        // The authorization id is derived from the SDK business unit, not from the
        // preference-based value sent in x-odm-business-unit.
        String odmAuthId = WebserviceConstants.RequestParam.getBusinessUnitAuthId(context, businessUnit);
        customHeaders.put("x-odm-business-unit", ssoBusinessUnit);
        customHeaders.put("x-odm-authorization-id", odmAuthId);
        customHeaders.put("x-odm-hardware-id", hardwareId);
        // The same current hardware id is sent under both the current and the old hardware id
        // keys.
        customHeaders.put("x-odm-old-hardware-id", hardwareId);
        customHeaders.put("x-odm-country-code", countryCode);
        customHeaders.put("x-odm-mobile-id", mobileId);
        customHeaders.put("x-odm-panelist-id", panelistId);
        // The release string is prefixed, so a release of "13" is sent as "Android OS 13".
        customHeaders.put("x-odm-os", "Android OS " + osVersion);

        return customHeaders;
    }
}
