package com.torvetia.odm.metersdkapplication;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nielsen.metersdk.fdl.FDL;
import nielsen.metersdk.utilities.MeterSdkParams;

/**
 * Keeps the login progress on screen while a login that a screen started runs (pref SigningIn):
 * every 250 ms while the screen is resumed it shows the sign-in screen's progress dialog again,
 * or, for a screen that asks for it, opens ProgressActivity. It ends when setStopped is called
 * with its screen's tag (the login went on to the EULA or the device list) or the screen finishes.
 */
public class LoginProgressRunnable implements Runnable {
    private static final long PERIOD_MS = 250;
    private static final Map<String, Boolean> stopped = new ConcurrentHashMap<>();

    private final String tag;
    private final Activity activity;
    private final boolean showProgressActivity;
    private volatile boolean resumed;
    private boolean progressActivityShown;

    public LoginProgressRunnable(String tag, Activity activity, boolean showProgressActivity) {
        this.tag = tag;
        this.activity = activity;
        this.showProgressActivity = showProgressActivity;
        stopped.put(tag, false);
    }

    public static void setStopped(String tag) {
        stopped.put(tag, true);
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    @Override
    public void run() {
        try {
            while (!Boolean.TRUE.equals(stopped.get(tag)) && !activity.isDestroyed()) {
                boolean signingIn = MeterSdkParams.getInstance().getBoolPref(activity, "SigningIn", false);
                if (!signingIn) {
                    progressActivityShown = false;
                } else if (resumed) {
                    if (showProgressActivity) {
                        if (!progressActivityShown) {
                            progressActivityShown = true;
                            activity.startActivity(new Intent(activity, ProgressActivity.class));
                        }
                    } else if (activity instanceof SignInActivity) {
                        activity.runOnUiThread(((SignInActivity) activity)::updateProgress);
                    }
                }
                Thread.sleep(PERIOD_MS);
            }
        } catch (InterruptedException e) {
            FDL.w(tag, "LoginProgressRunnable interrupted");
        }
    }
}
