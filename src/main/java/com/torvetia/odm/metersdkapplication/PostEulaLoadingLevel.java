package com.torvetia.odm.metersdkapplication;

import android.content.Context;
import android.content.Intent;

import com.torvetia.meter.MeterSdkWrapper;

import nielsen.metersdk.fdl.FDL;

/**
 * The level added once the EULA is accepted (POST_EULA_LOADING_LEVEL), when the meter runs fully.
 */
public class PostEulaLoadingLevel extends LoadingLevel {
    private static final String LOG_TAG = "NMS:PostEulaLoadingLevel";

    public PostEulaLoadingLevel(Context context, MeterSdkWrapper meterSdkWrapper) {
        super(context, meterSdkWrapper);
    }

    @Override
    public void onStartCommand(Intent intent) {
        FDL.d(LOG_TAG, "onStartCommand - intent: " + intent);
    }

    @Override
    public void onDestroy() {
        FDL.d(LOG_TAG, "onDestroy");
    }
}
