package com.torvetia.odm.metersdkapplication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import nielsen.metersdk.fdl.FDL;

/**
 * Gets the lifecycle events of the web app screen (WebAppWebViewActivity) through
 * {@link MAFWebAppUtil#webAppActivityVisitor}. This base only logs them; a market's visitor
 * (ITAMDenmarkWebAppActivityVisitor) adds its own handling.
 */
public class WebAppActivityVisitor {

    private static final String LOG_TAG = "NMS:WebAppActivityVisitor";

    protected void onCreate(final Activity pActivity, final Bundle pSavedInstanceState) {
        FDL.d(LOG_TAG, "onCreate");
    }

    protected void onStart(final Activity pActivity) {
        FDL.d(LOG_TAG, "onStart");
    }

    /**
     * @param pUrl the web app state (the page the web app is meant to show)
     */
    protected void onResume(final Activity pActivity, final String pUrl) {
        FDL.d(LOG_TAG, "onResume - url: " + pUrl);
    }

    protected void onPause(final Activity pActivity) {
        FDL.d(LOG_TAG, "onPause");
    }

    protected void onStop(final Activity pActivity) {
        FDL.d(LOG_TAG, "onStop");
    }

    protected void onDestroy(final Activity pActivity) {
        FDL.d(LOG_TAG, "onDestroy");
    }

    /**
     * True when the visitor has handled the back key.
     */
    public boolean onBackPressed(final Activity pActivity) {
        FDL.d(LOG_TAG, "onBackPressed");
        return false;
    }

    protected void handleIntent(final Activity pActivity, final Intent pIntent) {
        FDL.d(LOG_TAG, "handleIntent - intent: " + pIntent);
    }

    protected void onActivityResult(final Activity pActivity, final int pRequestCode, final int pResultCode,
                                    final Intent pData) {
        FDL.d(LOG_TAG, "onActivityResult - requestCode: " + pRequestCode + ", resultCode: " + pResultCode);
    }

    protected void onRequestPermissionsResult(final Activity pActivity, final int pRequestCode,
                                              final String[] pPermissions, final int[] pGrantResults) {
        FDL.d(LOG_TAG, "onRequestPermissionsResult - requestCode: " + pRequestCode);
    }
}
