package com.torvetia.meter.utilities;

import android.content.Context;

import com.torvetia.meter.MeterSdkWrapperConstants;

import nielsen.metersdk.utilities.MeterSdkParams;

/**
 * Whether the meter has ever been registered, and whether the server reset it.
 */
public class MeterStateUtil {

    private static final MeterStateUtil instance = new MeterStateUtil();
    private final MeterSdkParams params = MeterSdkParams.getInstance();
    private final MeterSdkWrapperConstants constants = MeterSdkWrapperConstants.getInstance();

    public static MeterStateUtil getInstance() {
        return instance;
    }

    public void setMeterWasRegistered(Context context) {
        params.putBoolPref(context, constants.METER_WAS_REGISTERED, true);
    }

    public boolean meterWasRegistered(Context context) {
        return params.getBoolPref(context, constants.METER_WAS_REGISTERED, false);
    }

    public void setMeterWasReset(Context context, boolean wasReset) {
        params.putBoolPref(context, constants.METER_WAS_RESET, wasReset);
    }

    public boolean meterWasReset(Context context) {
        return params.getBoolPref(context, constants.METER_WAS_RESET, false);
    }
}
