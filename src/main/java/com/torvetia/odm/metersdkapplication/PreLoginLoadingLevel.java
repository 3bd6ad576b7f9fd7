package com.torvetia.odm.metersdkapplication;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.torvetia.meter.MeterSdkWrapper;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.MeterSdkParams;

/**
 * The level that runs from the service's start: it creates and starts the meter SDK wrapper and
 * its engine, so that the sign-in, EULA and commands are handled, marks the service initialized
 * (pref main_foreground_service_initialized, which the EULA screen waits for) and tells the app
 * (PRE_LOGIN_LOADING_LEVEL_INITIALIZED).
 */
public class PreLoginLoadingLevel extends LoadingLevel {

    public PreLoginLoadingLevel(Context context, MeterSdkWrapper meterSdkWrapper) {
        super(context, meterSdkWrapper);
    }

    @Override
    public void onCreate() {
        FDL.d(LOG_TAG, "onCreate");
        // The app adds nothing of its own to the heartbeat.
        meterSdkWrapper.onCreate((jo, isTestMsg, reason) -> { }, MeterSdk.getBusinessUnit(context));
        meterSdkWrapper.onCreate();
        meterSdkWrapper.onStart(context);
        meterSdkWrapper.startMeterEngineComponents();
        MainForegroundService.initialized = true;
        MeterSdkParams.getInstance().putBoolPref(context, "main_foreground_service_initialized", true);
        // Sent once the service's onCreate has registered its loading-level receiver, which
        // follows this call.
        new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(
                new Intent("com.torvetia.intent.PRE_LOGIN_LOADING_LEVEL_INITIALIZED").setPackage(context.getPackageName())));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MeterSdkParams.getInstance().putBoolPref(context, "main_foreground_service_initialized", false);
        meterSdkWrapper.stopMeterEngineComponents(false);
        meterSdkWrapper.onDestroy();
    }
}
