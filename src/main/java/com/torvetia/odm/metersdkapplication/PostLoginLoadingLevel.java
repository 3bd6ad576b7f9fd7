package com.torvetia.odm.metersdkapplication;

import android.content.Context;
import android.content.Intent;

import com.torvetia.meter.MeterSdkWrapper;

import nielsen.metersdk.fdl.FDL;

/**
 * The level added once the panelist has signed in (POST_LOGIN_LOADING_LEVEL, or at start when the EULA
 * is already accepted): it is handed the service's last start command.
 */
public class PostLoginLoadingLevel extends LoadingLevel {
    private static final String LOG_TAG = "NMS:PostLoginLoadingLevel";

    public PostLoginLoadingLevel(Context context, MeterSdkWrapper meterSdkWrapper) {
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
