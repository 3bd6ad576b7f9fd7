package com.torvetia.meter.utilities;

import android.content.Context;

import java.util.Objects;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.utilities.MeterSdkParams;

/**
 * The meter version the app last ran, to tell an update of the app.
 */
public class MeterVersionUtil {

    private static final MeterVersionUtil instance = new MeterVersionUtil();
    private final MeterSdkParams params = MeterSdkParams.getInstance();

    public static MeterVersionUtil getInstance() {
        return instance;
    }

    /**
     * Records the running version as the last one.
     */
    public void saveNewVersion(Context context, String appId) {
        params.putStringPref(context, "saved_meter_version", MeterSdk.getMeterVersion(context, appId));
    }

    /**
     * Whether the running version differs from the one last recorded.
     */
    public boolean hasMeterBeenUpdated(Context context, String appId) {
        return !Objects.equals(MeterSdk.getMeterVersion(context, appId), params.getStringPref(context, "saved_meter_version"));
    }
}
