package com.torvetia.odm.metersdkapplication;

import android.content.Context;
import android.content.Intent;

import com.torvetia.meter.MeterSdkWrapper;

import nielsen.metersdk.fdl.FDL;

/**
 * A stage of MainForegroundService: pre-login, post-login and post-EULA. The service keeps them
 * in a list, hands the start command to the first and replays it into the post-login level, and
 * destroys them in order.
 */
public class LoadingLevel {
    protected final String LOG_TAG = "NMS:" + getClass().getSimpleName();
    protected final Context context;
    protected final MeterSdkWrapper meterSdkWrapper;

    public LoadingLevel(Context context, MeterSdkWrapper meterSdkWrapper) {
        this.context = context;
        this.meterSdkWrapper = meterSdkWrapper;
    }

    public void onCreate() {
    }

    /**
     * @param intent the service's start intent; null after a sticky restart
     */
    public void onStartCommand(Intent intent) {
        FDL.d(LOG_TAG, "onStartCommand - intent: " + intent);
    }

    public void onDestroy() {
        FDL.d(LOG_TAG, "onDestroy");
    }
}
