package com.torvetia.odm.metersdkapplication;

import android.content.Context;
import android.content.Intent;

import nielsen.metersdk.fdl.FDL;

/**
 * Handles the package broadcasts (added, removed, replaced) that MainForegroundService receives
 * before sign-in: each is written to the diagnostic log.
 */
public class PackageProcessor {
    protected final String LOG_TAG = "NMS:" + getClass().getSimpleName();

    public void process(Context context, Intent intent) {
        String packageName = intent.getData() == null ? null : intent.getData().getSchemeSpecificPart();
        FDL.d(LOG_TAG, "process - action: " + intent.getAction() + " package: " + packageName);
    }
}
