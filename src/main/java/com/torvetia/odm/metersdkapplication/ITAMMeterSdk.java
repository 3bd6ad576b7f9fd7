package com.torvetia.odm.metersdkapplication;

import android.app.Activity;
import android.content.Intent;

import com.torvetia.meter.utilities.PLVUtil;
import com.torvetia.odm.metersdkapplication.app.NielsenMobileApp;

import nielsen.metersdk.MeterSdk;
import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.AndroidConstants;

/**
 * The meter's side of the web app screen (ITAM markets): while the screen is shown with a
 * validated panelist, the meter service (MainForegroundService) runs.
 */
public class ITAMMeterSdk {

    private static final String TAG = "NMS:ITAMMeterSdk";

    private final Activity activity;

    public ITAMMeterSdk(final Activity activity) {
        this.activity = activity;
    }

    /**
     * Starts the meter service when the panelist is validated and the service is not running;
     * without a validated panelist the app starts it while the page is on the login host, so that
     * the credentials the page hands over (SignIn) reach the meter.
     */
    public void onResume() {
        FDL.d(TAG, "onResume");
        // validatePanelist is false for a validated panelist.
        if (PLVUtil.getInstance().validatePanelist(activity, TAG)) {
            NielsenMobileApp.getInstance().onSignInActivity(activity);
        } else if (!MeterSdk.isServiceRunning(activity, MainForegroundService.class.getName())) {
            FDL.d(TAG, "startService - name: " + MainForegroundService.class.getName());
            AndroidConstants.getInstance().startService(activity.getApplicationContext(),
                    new Intent(activity.getApplicationContext(), MainForegroundService.class));
        }
    }

    public void onResume2() {
        FDL.d(TAG, "onResume2");
    }

    public void onPause() {
        FDL.d(TAG, "onPause");
    }

    public void onDestroy() {
        FDL.d(TAG, "onDestroy");
    }
}
